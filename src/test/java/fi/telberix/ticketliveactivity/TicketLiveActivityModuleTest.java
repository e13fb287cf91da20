package fi.telberix.ticketliveactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketLiveActivityModuleTest {
    private Application app;
    private NotificationManager notificationManager;
    private TicketLiveActivityModule module;
    private ServiceController<TicketLiveActivityUpdateService> service;
    private final List<Object> resolved = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notificationManager = app.getSystemService(NotificationManager.class);
        module = (TicketLiveActivityModule) new TicketLiveActivityPackage()
                .createNativeModules(new ReactApplicationContext(app)).get(0);
        module.initModule("tickets", "#006400", "https://example.org/tickets", "Tickets", resolved::add);
    }

    private WritableMap ticket(String id, String type, long secondsLeft) {
        WritableMap params = Arguments.createMap();
        params.putString("ticketId", id);
        params.putString("ticketType", type);
        params.putString("ticketCategory", "Adult");
        params.putString("travelZone", "AB");
        params.putDouble("validTo", System.currentTimeMillis() / 1000 + secondsLeft);
        params.putString("validToLabel", "Valid until");
        params.putString("validToText", "12:00");
        return params;
    }

    /** Does the system's part for startForegroundService: one service, started with each intent. */
    private void startActivity(WritableMap params) {
        module.startActivity(params, resolved::add);
        Intent intent = shadowOf(app).getNextStartedService();
        service = service == null
                ? Robolectric.buildService(TicketLiveActivityUpdateService.class, intent).create().startCommand(0, 1)
                : service.withIntent(intent).startCommand(0, 2);
    }

    private Notification shown(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void initModuleCreatesTheChannel() {
        assertNotNull(notificationManager.getNotificationChannel("tickets"));
        assertEquals(1, resolved.size());
        assertNull(resolved.get(0));
    }

    @Test
    public void startActivityShowsTheCountdownNotification() {
        startActivity(ticket("t1", "Single", 3600));

        Notification notification = shown(161);
        assertNotNull(notification);
        assertEquals("Single, Adult, AB ", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("t1", notification.extras.getString("ticketId"));
        assertEquals("tickets", notification.getChannelId());
    }

    @Test
    public void listAllActivitiesGivesTheShownTickets() {
        startActivity(ticket("t1", "Single", 3600));

        module.listAllActivities(resolved::add);
        ReadableArray activities = (ReadableArray) resolved.get(resolved.size() - 1);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < activities.size(); i++) {
            ids.add(activities.getMap(i).getString("ticketId"));
        }
        assertTrue(ids.contains("t1"));
    }

    @Test
    public void endActivityRemovesTheTicketAndTheSummary() throws InterruptedException {
        startActivity(ticket("t1", "Single", 3600));
        startActivity(ticket("t2", "Day", 7200));
        waitFor(() -> shown("t2".hashCode()) != null);

        module.endActivity("t2", resolved::add);

        assertNull(shown("t2".hashCode()));
        assertNull(shadowOf(notificationManager).getNotification(TicketLiveActivityService.SUMMARY_NOTIFICATION_TAG, 1));
    }

    @Test
    public void endAllActivitiesStopsTheService() throws InterruptedException {
        startActivity(ticket("t1", "Single", 3600));

        module.endAllActivities(resolved::add);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);

        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(shown(161));
    }
}
