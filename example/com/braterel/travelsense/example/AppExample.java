package com.braterel.travelsense.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import fi.telberix.ticketliveactivity.TicketLiveActivityPackage;
import fi.telberix.ticketliveactivity.TicketLiveActivityUpdateService;

/**
 * The start: plays the React Native host under Robolectric. It creates the modules from their
 * packages, calls their methods as the app's JavaScript would, prints every callback, promise
 * result and event, and does the system's part where the code asks Android for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    private ServiceController<TicketLiveActivityUpdateService> ticketService;

    private static Promise promise(String call) {
        return value -> System.out.println(call + " -> resolved " + value);
    }

    private NativeModule module(java.util.List<NativeModule> modules) {
        NativeModule module = modules.get(0);
        System.out.println("module " + module.getName());
        return module;
    }

    /** Android's part for startForegroundService: the one service instance gets each intent. */
    private void startTicketService() {
        Intent intent = shadowOf(app).getNextStartedService();
        ticketService = ticketService == null
                ? Robolectric.buildService(TicketLiveActivityUpdateService.class, intent).create().startCommand(0, 1)
                : ticketService.withIntent(intent).startCommand(0, 2);
    }

    private void printNotifications() {
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("  notification " + shown.getId() + ": "
                    + shown.getNotification().extras.getString(Notification.EXTRA_TITLE));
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
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        System.out.println("== TicketLiveActivity");
        fi.telberix.ticketliveactivity.TicketLiveActivityModule tickets =
                (fi.telberix.ticketliveactivity.TicketLiveActivityModule) module(new TicketLiveActivityPackage().createNativeModules(reactContext));
        tickets.initModule("tickets", "#00508F", "myapp://tickets", "Tickets", promise("initModule"));
        tickets.startActivity(ticket("ticket-1", "Single ticket", 80 * 60), promise("startActivity"));
        startTicketService();
        tickets.startActivity(ticket("ticket-2", "Day ticket", 24 * 3600), promise("startActivity"));
        startTicketService();
        Thread.sleep(500);
        printNotifications();
        tickets.listAllActivities(promise("listAllActivities"));
        tickets.endActivity("ticket-2", promise("endActivity"));
        printNotifications();
        tickets.endAllActivities(promise("endAllActivities"));
        startTicketService();
        Thread.sleep(500);
        System.out.println("  service stopped: " + shadowOf(ticketService.get()).isStoppedBySelf());
        printNotifications();
    }
}
