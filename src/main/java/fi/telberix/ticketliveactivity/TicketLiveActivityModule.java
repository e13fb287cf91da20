/*
 * Bridges a JavaScript API to Android ongoing ticket notifications. initModule stores the channel,
 * colour and link settings, creates the notification channel and builds a
 * TicketLiveActivityService, so it has to run before the listing and single-ticket end calls that
 * use that service. Starting a ticket and ending all tickets are handed to
 * TicketLiveActivityUpdateService through intents. The stored settings are copied into the intent
 * extras because that service builds its own TicketLiveActivityService. Every bridge method
 * resolves its promise with null or an array and never rejects.
 */
package fi.telberix.ticketliveactivity;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

public class TicketLiveActivityModule extends ReactContextBaseJavaModule {
    final ReactApplicationContext context;

    /**
     * The name under which JavaScript reaches this module.
     */
    @Override
    public String getName() {
        return "TicketLiveActivity";
    }

    /**
     * Set by initModule and null until then; startActivity copies these three values into the
     * service intent as they are.
     */
    private String channelId;

    private String color;

    private String notificationUrl;

    TicketLiveActivityService ticketLiveActivityService;

    TicketLiveActivityUpdateService ticketLiveActivityUpdateService;

    TicketLiveActivityModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Calling it again replaces the settings and the service instance. Creating a channel whose id
     * already exists keeps that channel and at most updates its name.
     */
    @ReactMethod
    public void initModule(
            String channelId,
            String color,
            String notificationUrl,
            String notificationChannelName,
            Promise promise) {

        this.channelId = channelId;
        this.color = color;
        this.notificationUrl = notificationUrl;
        this.ticketLiveActivityService = new TicketLiveActivityService(this.context, channelId, color, notificationUrl);

        this.createNotificationChannel(channelId, notificationChannelName);
        promise.resolve(null);
    }



    /**
     * The ticket fields are copied into TicketLiveActivityParams and then carried as a Bundle
     * extra, because an intent cannot hold a ReadableMap. startForegroundService needs API 26 or
     * later, and the service it starts calls startForeground with the ticket's notification.
     */
    @ReactMethod
    public void startActivity(
        ReadableMap params,
        Promise promise
    ) {
        TicketLiveActivityParams ticketLiveActivityParams = new TicketLiveActivityParams(params);
        Bundle activityParamsBundle = ticketLiveActivityParams.toBundle();

        Intent myIntent = new Intent(this.context, TicketLiveActivityUpdateService.class);
        myIntent.putExtra("channelId", this.channelId);
        myIntent.putExtra("color", this.color);
        myIntent.putExtra("notificationUrl", this.notificationUrl);
        myIntent.putExtra("activityParams", activityParamsBundle);

        context.startForegroundService(myIntent);

        promise.resolve(null);
    }

    @ReactMethod
    public void listAllActivities(Promise promise) {
        WritableArray activities = Arguments.createArray();
        // Tickets are read back from the extras of the active notifications on the stored channel,
        // so tickets posted by the update service are listed too. Before initModule the service
        // field is null.
        for(TicketLiveActivityParams params : this.ticketLiveActivityService.listAllActivities()) {
            activities.pushMap(params.toWritableMap());
        }
        promise.resolve(activities);
    }

    /**
     * Cancels the ticket's notification, which is posted under the hash code of its id, and its
     * countdown timer if this service instance holds one.
     */
    @ReactMethod
    public void endActivity(String ticketId, Promise promise) {
        this.ticketLiveActivityService.cancelNotification(ticketId);
        promise.resolve(null);
    }

    /**
     * The END_ALL_NOTIFICATIONS action makes the running update service cancel its other tickets
     * and stop, which removes the foreground notification as well.
     */
    @ReactMethod
    public void endAllActivities(Promise promise) {
        Intent myIntent = new Intent(this.context, TicketLiveActivityUpdateService.class);
        myIntent.setAction(TicketLiveActivityUpdateService.END_ALL_NOTIFICATIONS);
        context.startForegroundService(myIntent);

        promise.resolve(null);
    }

    /**
     * Compares the class name against every running service the ActivityManager reports; newer
     * Android versions report only the app's own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void createNotificationChannel(
            String channelId,
            String channelName
    ) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }




}
