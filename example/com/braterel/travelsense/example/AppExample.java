package com.braterel.travelsense.example;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.braterel.travelsense.RNTravelSensePackage;
import com.braterel.travelsense.RNTravelSenseServiceModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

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
    private static final String[] EVENTS = {"location", "activity", "beacon", "error", "service_state",
            "start", "stop", "status_msg", "authorization", "background", "foreground", "loc_pause",
            "loc_resume", "loc_buffer", "act_buffer", "bcn_buffer", "curr_sync_threshold",
            "curr_bcn_sync_threshold", "connectivity_status", "mobility_status", "tripcounter",
            "tavi_debug_msg"};

    private final Host host = new Host(true);

    private void printNotifications() {
        for (StatusBarNotification shown : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("  notification " + shown.getId() + ": "
                    + shown.getNotification().extras.getString(Notification.EXTRA_TITLE)
                    + " / " + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static WritableMap ticket(String id, String type, long secondsLeft) {
        WritableMap params = Arguments.createMap();
        params.putString("ticketId", id);
        params.putString("ticketType", type);
        params.putString("ticketCategory", "Adult");
        params.putString("travelZone", "ABC");
        params.putDouble("validTo", System.currentTimeMillis() / 1000 + secondsLeft);
        params.putString("validToLabel", "Valid until");
        params.putString("validToText", "18:30");
        return params;
    }

    @Test
    public void run() throws Exception {
        StubServer stub = null;
        String server = System.getProperty("travelsense.url");
        if (server == null) {
            stub = new StubServer(0, Paths.get("stubs/server/data"));
            server = stub.getUrl();
        }
        System.out.println("== RNTravelSenseService");
        RNTravelSenseServiceModule travelSense = host.module(new RNTravelSensePackage());
        for (String event : EVENTS) {
            travelSense.addEventListener(event);
        }
        host.reactContext.onHostResume(host.activity);
        WritableMap config = Arguments.createMap();
        config.putString("TRAVELSENSE_URL", server);
        config.putString("VIKOPA_URL", System.getProperty("vikopa.url", server + "/tavi"));
        config.putString("MOVEMENT_DATA_SETTINGS_URL", "exampleapp://movement-data/settings");
        travelSense.connectTSService(config, "1.0.0", host.callback("connectTSService"));
        host.settle();
        travelSense.setPermission("history", true, host.callback("setPermission history on"));
        host.settle();
        travelSense.requestStatus();
        host.settle();
        travelSense.setNotification("Tracking is on", "Collecting travel data");
        host.settle();
        printNotifications();

        long now = System.currentTimeMillis();
        host.deliverActivity(DetectedActivity.IN_VEHICLE, 90, now - 60000);
        host.deliverLocation(60.1699, 24.9384, 10f, 12f, now - 60000);
        host.deliverLocation(60.1795, 24.9420, 10f, 12f, now - 30000);
        host.deliverBeacon("dfff7ada-a48a-4f77-aa9a-3a7943641e6c", 2, 1234, -60);
        travelSense.isLocationEnabled(host.callback("isLocationEnabled"));
        travelSense.isActivityAvailable(host.callback("isActivityAvailable"));
        travelSense.getTripChainStatistics(host.callback("getTripChainStatistics"));
        travelSense.checkPermission("history", host.callback("checkPermission history"));
        host.settle();
        host.reactContext.onHostPause();
        host.settle();
        travelSense.setPermission("history", false, host.callback("setPermission history off"));
        host.settle();

        System.out.println("== TicketLiveActivity");
        TicketLiveActivityModule tickets = host.module(new TicketLiveActivityPackage());
        tickets.initModule("tickets", "#00508F", "myapp://tickets", "Tickets", host.promise("initModule"));
        tickets.startActivity(ticket("ticket-1", "Single ticket", 80 * 60), host.promise("startActivity"));
        host.settle();
        tickets.startActivity(ticket("ticket-2", "Day ticket", 24 * 3600), host.promise("startActivity"));
        host.settle();
        Thread.sleep(500);
        printNotifications();
        tickets.listAllActivities(host.promise("listAllActivities"));
        tickets.endActivity("ticket-2", host.promise("endActivity"));
        printNotifications();
        tickets.endAllActivities(host.promise("endAllActivities"));
        host.settle();
        Thread.sleep(500);
        printNotifications();
        if (stub != null) {
            stub.stop();
        }
    }
}
