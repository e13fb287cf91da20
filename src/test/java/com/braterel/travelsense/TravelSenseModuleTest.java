/*
 * Drives the module's public calls the way the app's JavaScript does, and checks the replies,
 * events, stored configuration, notifications and service state that follow. Each test starts from
 * the base class's resumed module, which listens to every event. Most tests connect or start
 * tracking first, since permissions, location reporting and the notification all act on a
 * connected module with the history permission on. Replies and events are read back with last,
 * which returns the newest line starting with a given label.
 */
package com.braterel.travelsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.example.Host;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.TSBroadcastReceiver;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

public class TravelSenseModuleTest extends TravelSenseTestBase {

    /**
     * Reads one extra from the foreground notification posted under id 5531, or returns null when
     * that notification is not shown.
     */
    private CharSequence notificationText(String extra) {
        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(5531);
        return notification == null ? null : notification.extras.getCharSequence(extra);
    }

    @Test
    public void connectRepliesWithStateAndStoresTheUrls() {
        connect();
        // Connected but not tracking, the service state is 3 and history consent is false.
        assertEquals("connect -> [null, {\"serviceState\":3,\"updateHistoryConsent\":false}]", last("connect"));
        assertEquals(server.getUrl(), JSONConfig.getInstance(host.app).getStringConfig("serverAddress"));

        // A TRAVELSENSE_URL with an ftp scheme and a missing VIKOPA_URL are each rejected with
        // code 1.
        module.connectTSService(config("ftp://x", server.getUrl()), null, host.callback("bad url"));
        assertTrue(last("bad url").startsWith("bad url -> [{\"code\":1,\"message\":\"TRAVELSENSE_URL not an URL"));
        module.connectTSService(config(server.getUrl(), null), null, host.callback("no vikopa"));
        assertTrue(last("no vikopa").startsWith("no vikopa -> [{\"code\":1"));
    }

    @Test
    public void historyConsentStartsAndStopsTracking() {
        startTracking();
        assertTrue(LocationService.isRunning());
        assertEquals("service_state 1", last("service_state"));
        assertNotNull(last("start"));
        assertEquals("Travel data collection is on", notificationText(Notification.EXTRA_TITLE));

        // Turning history off stops the service, moves the state from 1 back to 3 and sends
        // loc_pause.
        module.setPermission("history", false, host.callback("history off"));
        host.settle();
        assertFalse(LocationService.isRunning());
        assertEquals("service_state 3", last("service_state"));
        assertNotNull(last("loc_pause"));

        // TaVi went on standalone meanwhile; tracking takes it over again.
        module.setPermission("history", true, host.callback("history on again"));
        host.settle();
        assertEquals("history on again -> [null]", last("history on again"));
        assertTrue(LocationService.isRunning());
    }

    @Test
    public void permissionsAnswerWithTheirCodes() {
        connect();
        JSONConfig config = JSONConfig.getInstance(host.app);
        // An accepted consent version of 0 makes the next setPermission demand renewal with code
        // 3, and the service stays off until updatePermission is called.
        config.putConfig("acceptedHistoryConsentVersion", 0);
        module.setPermission("history", true, host.callback("renewal"));
        host.settle();
        assertEquals("renewal -> [{\"code\":3,\"message\":\"Renewed history consent required.\"}]", last("renewal"));
        assertFalse(LocationService.isRunning());
        module.checkPermission("history", host.callback("check"));
        assertTrue(last("check").startsWith("check -> [{\"code\":3"));

        module.updatePermission("history", host.callback("update"));
        host.settle();
        assertEquals("update -> [null]", last("update"));
        assertTrue(LocationService.isRunning());
        module.checkPermission("history", host.callback("check"));
        assertEquals("check -> [null, true]", last("check"));

        // Unknown permission names answer code 1; checkPermission also returns false alongside the
        // error.
        module.checkPermission("camera", host.callback("unknown"));
        assertEquals("unknown -> [{\"code\":1,\"message\":\"Permission not recognized.\"}, false]", last("unknown"));
        module.setPermission("camera", true, host.callback("unknown set"));
        assertTrue(last("unknown set").startsWith("unknown set -> [{\"code\":1"));
    }

    @Test
    public void fixesAndActivitiesReachJavaScriptAndStorage() {
        startTracking();
        // Before any fix, requestStatus reports an empty location buffer and mobility status 1.
        module.requestStatus();
        host.settle();
        assertEquals("loc_buffer 0", last("loc_buffer"));
        assertEquals("mobility_status 1", last("mobility_status"));

        long now = System.currentTimeMillis();
        // IN_VEHICLE at confidence 80 is reported as activity 1, and both the fix and the activity
        // are counted in their buffers.
        host.deliverActivity(DetectedActivity.IN_VEHICLE, 80, now);
        host.deliverLocation(60.1699, 24.9384, 15f, 12f, now);

        assertTrue(last("activity").contains("\"activity\":1,\"confidence\":80"));
        assertTrue(last("location").contains("\"latitude\":60.1699,\"longitude\":24.9384"));
        assertEquals("loc_buffer 1", last("loc_buffer"));
        assertEquals("act_buffer 1", last("act_buffer"));
        assertEquals(1, DAOFactory.createLocationDAO(host.app).getAllLocations().size());
        // Waking on the vehicle activity, then fast at 12 m/s.
        assertEquals("mobility_status 4", last("mobility_status"));
        // Compared with the activity-only case in the beacon test, which gave a 60 s interval, the
        // 12 m/s fix shortens the interval to 10 s.
        assertEquals("status_msg LocationRequest: Awake int:10s", last("status_msg"));

        // A fix too inaccurate for the filter is neither stored nor sent.
        host.deliverLocation(60.18, 24.94, 500f, 12f, now + 10000);
        assertEquals(1, DAOFactory.createLocationDAO(host.app).getAllLocations().size());
    }

    @Test
    public void fixesWithoutSpeedAreTimedByTheirDistance() {
        startTracking();
        long now = System.currentTimeMillis();
        host.deliverLocation(60.1699, 24.9384, 10f, 0f, now);
        // About 100 m north 20 s later: 5 m/s.
        host.deliverLocation(60.1708, 24.9384, 10f, 0f, now + 20000);
        // 5 m/s gives mobility status 3, one step below the 12 m/s case.
        assertEquals("mobility_status 3", last("mobility_status"));
    }

    @Test
    public void olderStoredConfigurationGetsTheNewDefaults() {
        connect();
        JSONConfig config = JSONConfig.getInstance(host.app);
        // Lowering the stored configVersion to 6 and removing notificationTitle leaves an older
        // stored configuration. A fresh Host then restores the default title and raises the
        // version to 7 while keeping the stored server address.
        config.putConfig("configVersion", 6);
        config.removeRWConfigParameter("notificationTitle");

        // The app starts again with the stored configuration.
        Host restarted = new Host(false);
        config = JSONConfig.getInstance(restarted.app);
        assertEquals("Travel data collection is on", config.getStringConfig("notificationTitle"));
        assertEquals(7, config.getIntConfig("configVersion"));
        assertEquals(server.getUrl(), config.getStringConfig("serverAddress"));
    }

    @Test
    public void listenersDecideWhichEventsArrive() {
        // The resume in setUp already delivered one foreground event. After removeListener, this
        // second resume adds none, so the count stays at 1; adding an unknown event name has no
        // effect on it.
        module.removeListener("foreground");
        module.addEventListener("no_such_event");
        host.reactContext.onHostResume(host.activity);
        assertEquals(1, host.events.stream().filter(e -> e.startsWith("foreground")).count());

        // After removeAllListeners, starting tracking sends no event of any kind.
        module.removeAllListeners();
        host.events.clear();
        startTracking();
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void locationSettingAndHostLifecycleAreReported() {
        connect();
        module.isLocationEnabled(host.callback("enabled"));
        assertEquals("enabled -> [null, true]", last("enabled"));

        startTracking();
        // Switching the location mode off and broadcasting the mode change reports authorization
        // 0, and isLocationEnabled then answers false.
        Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        host.app.sendBroadcast(new Intent("android.location.MODE_CHANGED"));
        host.settle();
        assertEquals("authorization 0", last("authorization"));
        module.isLocationEnabled(host.callback("enabled"));
        assertEquals("enabled -> [null, false]", last("enabled"));

        // Pausing the host sends the background event with a null payload.
        host.reactContext.onHostPause();
        host.settle();
        assertEquals("background null", last("background"));
    }

    @Test
    public void notificationTextFollowsSettingsAndLanguage() {
        startTracking();
        module.setNotification("Tracking", "Trips are being recorded");
        host.settle();
        assertEquals("Tracking", notificationText(Notification.EXTRA_TITLE));
        assertEquals("Trips are being recorded", notificationText(Notification.EXTRA_TEXT));

        // setLanguage stores the language code and replaces the title of the notification that is
        // already shown.
        module.setLanguage("sv", "Spårning", "Resor registreras");
        host.settle();
        assertEquals("Spårning", notificationText(Notification.EXTRA_TITLE));
        assertEquals("sv", JSONConfig.getInstance(host.app).getStringConfig("languageCode"));
    }

    @Test
    public void bootRestartsTrackingWhenSwitchedOn() {
        startTracking();
        // Stopping the service directly leaves serviceSwitchedOn as it was, so the boot broadcast
        // starts tracking again. Once the flag is false, the same broadcast leaves the service
        // stopped and no service instance exists.
        host.app.stopService(new Intent(host.app, LocationService.class));
        host.settle();
        assertFalse(LocationService.isRunning());

        new TSBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertTrue(LocationService.isRunning());

        JSONConfig.getInstance(host.app).putConfig("serviceSwitchedOn", false);
        host.app.stopService(new Intent(host.app, LocationService.class));
        host.settle();
        new TSBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertFalse(LocationService.isRunning());
        assertNull(host.locationService());
    }
}
