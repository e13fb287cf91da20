/*
 * Drives one scripted session under Robolectric, using Host as both the React Native host and the
 * Android system. It builds the tracking module and then the ticket module through their packages,
 * and calls their bridge methods in the order an app's JavaScript would. Between calls,
 * Host.settle starts or stops the services that were asked for and drains the main looper, so the
 * replies and events Host prints appear in call order. When no travelsense.url property is set, a
 * StubServer is started here and stopped at the end. The tracking part is torn down before the
 * ticket part begins, and both use the same Host.
 */
package com.braterel.travelsense.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.braterel.travelsense.RNTravelSensePackage;
import com.braterel.travelsense.RNTravelSenseServiceModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;

import fi.telberix.ticketliveactivity.TicketLiveActivityModule;
import fi.telberix.ticketliveactivity.TicketLiveActivityPackage;
import stubs.server.StubServer;

/**
 * The start: plays the React Native host under Robolectric (see Host). It creates the modules
 * from their packages, calls their methods as the app's JavaScript would and prints every
 * callback, promise result and event. The servers are the ones named by the system properties
 * travelsense.url and vikopa.url; without them stubs/server runs here for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Each name is passed to addEventListener before the host resumes and connectTSService is
     * called.
     */
    private static final String[] EVENTS = {"location", "activity", "beacon", "error", "service_state",
            "start", "stop", "status_msg", "authorization", "background", "foreground", "loc_pause",
            "loc_resume", "loc_buffer", "act_buffer", "bcn_buffer", "curr_sync_threshold",
            "curr_bcn_sync_threshold", "connectivity_status", "mobility_status", "tripcounter",
            "tavi_debug_msg"};

    /**
     * Passing true makes Host print each recorded event and reply as it arrives; building a Host
     * also resets the static state the code keeps.
     */
    private final Host host = new Host(true);

    /**
     * Lists what the shadow NotificationManager holds as active at this moment, one line each with
     * id, title and text.
     */
    private void printNotifications() {
        for (StatusBarNotification shown : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("  notification " + shown.getId() + ": "
                    + shown.getNotification().extras.getString(Notification.EXTRA_TITLE)
                    + " / " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }


    @Test
    public void run() throws Exception {
        // Stays null when a server is named, so only a stub started here is stopped at the end.
        StubServer stub = null;
        String server = System.getProperty("travelsense.url");
        if (server == null) {
            // Port 0 and the data directory are passed to the stub; the URL actually used comes
            // back from getUrl.
            stub = new StubServer(0, Paths.get("stubs/server/data"));
            server = stub.getUrl();
        }
        System.out.println("== RNTravelSenseService");
        RNTravelSenseServiceModule travelSense = host.module(new RNTravelSensePackage());
        for (String event : EVENTS) {
            travelSense.addEventListener(event);
        }
        // The activity is resumed before connecting, as the app would be in the foreground when
        // JavaScript calls in.
        host.reactContext.onHostResume(host.activity);
        WritableMap config = Arguments.createMap();
        config.putString("TRAVELSENSE_URL", server);
        // Unless vikopa.url is set, the campaign URL is the same server plus /tavi.
        config.putString("VIKOPA_URL", System.getProperty("vikopa.url", server + "/tavi"));
        config.putString("MOVEMENT_DATA_SETTINGS_URL", "exampleapp://movement-data/settings");
        travelSense.setLanguage("en", "Travel data collection is on", "");
        travelSense.setSyncUrl(server + "/api/datav2");
        // The callback records its arguments as a "connectTSService -> [...]" line in
        // host.replies.
        travelSense.connectTSService(config, "1.0.0", host.callback("connectTSService"));
        // Standalone TaVi polls the campaign server and shows what is due.
        host.await(host.events, "tavi_debug_msg");
        // Background threads get half a second more, then settle runs whatever they posted to the
        // main looper.
        Thread.sleep(500);
        host.settle();
        printNotifications();
        travelSense.setPermission("history", true, host.callback("setPermission history on"));
        host.settle();
        travelSense.requestStatus();
        host.settle();
        travelSense.setNotification("Tracking is on", "Collecting travel data");
        host.settle();
        printNotifications();

        // travelByTram settles after each broadcast and after the beacon, so the provider sees
        // every report in order.
        host.travelByTram();
        travelSense.nearby(host.callback("nearby"));
        // Waits until the nearby reply shows up in host.replies, for at most about five seconds;
        // the returned line is not used.
        host.await(host.replies, "nearby");
        // The system runs the synchronization job: beacons and trip chains go to the server.
        host.runSyncJob();
        // Matches the first tripcounter event whose payload begins with a counter of 1.
        host.await(host.events, "tripcounter {\"counter\":1");
        travelSense.isLocationEnabled(host.callback("isLocationEnabled"));
        travelSense.isActivityAvailable(host.callback("isActivityAvailable"));
        travelSense.getTripChainStatistics(host.callback("getTripChainStatistics"));
        travelSense.checkPermission("history", host.callback("checkPermission history"));
        host.settle();

        // TaVi inside tracking: a poll, the sample campaign, a tram beacon, the status.
        travelSense.pollNotifications();
        host.await(host.events, "tavi_debug_msg");
        Thread.sleep(500);
        travelSense.loadSampleNotification();
        // Same beacon id, major and minor as the one in travelByTram, with RSSI -55 instead of
        // -60.
        host.deliverBeacon("dfff7ada-a48a-4f77-aa9a-3a7943641e6c", 2, 1234, -55);
        Thread.sleep(500);
        travelSense.requestTaViStatus();
        host.settle();
        printNotifications();

        // The TaVi user and permissions; the campaign server hears of them after five seconds.
        travelSense.setTaViUser("user-123");
        travelSense.getTaViUser(host.callback("getTaViUser"));
        travelSense.setTaViLogUrl(server + "/tavi-log");
        travelSense.setPermission("research", true, host.callback("setPermission research"));
        travelSense.setPermission("under15", false, host.callback("setPermission under15"));
        travelSense.checkPermission("under15", host.callback("checkPermission under15"));
        host.settle();
        // Moves the main looper's clock ahead six seconds, past the five-second delay, so work
        // posted with that delay runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        travelSense.resetTaVi();
        travelSense.getTaViUser(host.callback("getTaViUser"));
        host.settle();
        // Pause and later destroy follow the app going to the background and then closing;
        // listeners are removed before the destroy.
        host.reactContext.onHostPause();
        host.settle();
        travelSense.setPermission("history", false, host.callback("setPermission history off"));
        host.settle();
        travelSense.updatePermission("history", host.callback("updatePermission history"));
        host.settle();
        travelSense.removeAllListeners();
        host.reactContext.onHostDestroy();
        host.settle();

        // The ticket module shares the same Host; settle builds its update service on the first
        // start.
        System.out.println("== TicketLiveActivity");
        TicketLiveActivityModule tickets = host.module(new TicketLiveActivityPackage());
        tickets.initModule("tickets", "#00508F", "myapp://tickets", "Tickets", host.promise("initModule"));
        // 80 * 60 is 4800 seconds, so validTo is set 80 minutes ahead of now.
        tickets.startActivity(Host.ticket("ticket-1", "Single ticket", 80 * 60), host.promise("startActivity"));
        host.settle();
        tickets.startActivity(Host.ticket("ticket-2", "Day ticket", 24 * 3600), host.promise("startActivity"));
        host.settle();
        Thread.sleep(500);
        printNotifications();
        tickets.listAllActivities(host.promise("listAllActivities"));
        // No settle runs between this call and the next listing, so it shows the notifications
        // before the main looper handles the end.
        tickets.endActivity("ticket-2", host.promise("endActivity"));
        printNotifications();
        tickets.endAllActivities(host.promise("endAllActivities"));
        host.settle();
        Thread.sleep(500);
        printNotifications();
        // A server named by the property is left alone.
        if (stub != null) {
            stub.stop();
        }
    }
}
