/*
 * Builds and refreshes one ticket's ongoing notification, using a big and a small custom layout
 * whose countdown chronometers run on the system clock. The constructor takes a builder from the
 * shared TicketLiveActivityService and snapshots the time left. show cancels any older
 * notification for the ticket, fills the layouts, and hands the built notification and a countdown
 * timer to that service, which cancels the ticket when the timer ends. The update service calls
 * updateNotification again on each pass and posts the builder itself.
 */
package fi.telberix.ticketliveactivity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

public class TicketLiveActivityNotification {
    private final Context context;
    private final TicketLiveActivityService ticketLiveActivityService;
    private final TicketLiveActivityParams activity;
    private final NotificationCompat.Builder builder;
    private final RemoteViews bigNotificationLayout;
    private final RemoteViews smallNotificationLayout;
    /**
     * Milliseconds left, first measured in the constructor and then lowered each second by the
     * timer from show; the timer is started with this length.
     */
    private long remainingMilliseconds;

    public TicketLiveActivityNotification(
            Context context,
            TicketLiveActivityParams activity,
            TicketLiveActivityService service
    ) {
        this.context = context;
        this.activity = activity;
        // Font scales above the default get the layout made for larger text; the small layout is
        // the same at every scale.
        this.bigNotificationLayout = context.getResources().getConfiguration().fontScale <= 1.0f
                ? new RemoteViews(context.getPackageName(), R.layout.ticket_live_activity_notification_layout)
                : new RemoteViews(context.getPackageName(), R.layout.ticket_live_activity_font_scaling_notification_layout);
        this.smallNotificationLayout = new RemoteViews(context.getPackageName(), R.layout.ticket_live_activity_small_notification_layout);
        this.ticketLiveActivityService = service;
        this.remainingMilliseconds = this.getRemainingMilliseconds();
        this.builder = this.ticketLiveActivityService.createNotificationBuilder();
    }

    /**
     * Looks up the app's launcher activity class by name and returns null if that class cannot be
     * loaded.
     */
    public Class getMainActivityClass() {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            return Class.forName(launchIntent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public void addPendingIntent() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);

        // Tapping the notification opens the shared notification URL in whatever app handles it,
        // not a fixed activity.
        myIntent.setData(Uri.parse(this.ticketLiveActivityService.notificationUrl));

        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is only defined from API 23; every ticket shares the one URL intent
            // with request code 0, so FLAG_UPDATE_CURRENT keeps earlier tickets' taps working.
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent intent = PendingIntent.getActivity(context, 0, myIntent, flags);

        if (intent != null) {
            this.builder.setContentIntent(intent);
        }
    }

    /**
     * Splits the remaining time into fields. For example, 3,725,000 ms gives 1 hour, 2 minutes and
     * 5 seconds, so "01:02:05". 65,000 ms drops the hour field and gives "01:05".
     */
    private String getRemainingTime() {
        long hours = TimeUnit.MILLISECONDS.toHours(this.remainingMilliseconds);
        long minutes = (TimeUnit.MILLISECONDS.toMinutes(this.remainingMilliseconds) % TimeUnit.HOURS.toMinutes(1));
        long seconds = (TimeUnit.MILLISECONDS.toSeconds(this.remainingMilliseconds) % TimeUnit.MINUTES.toSeconds(1));

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * validTo is taken as seconds since the epoch and compared with the wall clock in
     * milliseconds. For example, validTo 2,000 at a clock of 1,990,000 ms gives 10,000. The result
     * is zero or negative once the ticket has expired.
     */
    public int getRemainingMilliseconds() {
        long currentMilliseconds = System.currentTimeMillis();

        return Math.round((this.activity.validTo * 1000) - currentMilliseconds);
    }

    private String getNotificationTitle() {
        // Joins type, category and zone with commas and ends with a space, for example "Single,
        // Adult, AB ".
        return String.format("%s, %s, %s ", activity.ticketType, activity.ticketCategory, activity.travelZone);
    }

    /**
     * Rebuilds the layouts and builder settings from the ticket but posts nothing, so the caller
     * must build and notify afterwards. doSetColors turns the text white; the update service asks
     * for this only on the ticket in its foreground slot.
     */
    public void updateNotification(boolean doSetColors) {

        // The group summary is posted again on every refresh, so the ticket notifications stay
        // grouped under it.
        ticketLiveActivityService.showGroupNotification();

        if(doSetColors) {
            bigNotificationLayout.setTextColor(R.id.ticketLiveActivityNotificationTicketType, Color.WHITE);
            bigNotificationLayout.setTextColor(R.id.ticketLiveActivityNotificationTicketCategory, Color.WHITE);
            bigNotificationLayout.setTextColor(R.id.ticketLiveActivityNotificationTravelZones, Color.WHITE);
            bigNotificationLayout.setTextColor(R.id.ticketLiveActivityNotificationRemainingTime, Color.WHITE);
            bigNotificationLayout.setTextColor(R.id.ticketLiveActivityNotificationEndingAt, Color.WHITE);

            smallNotificationLayout.setTextColor(R.id.ticketLiveActivitySmallNotificationTitle, Color.WHITE);
            smallNotificationLayout.setTextColor(R.id.ticketLiveActivitySmallNotificationRemainingTime, Color.WHITE);
        }

        bigNotificationLayout.setTextViewText(R.id.ticketLiveActivityNotificationTicketType, activity.ticketType);
        bigNotificationLayout.setTextViewText(R.id.ticketLiveActivityNotificationTicketCategory, activity.ticketCategory);
        bigNotificationLayout.setTextViewText(R.id.ticketLiveActivityNotificationTravelZones, activity.travelZone);

        bigNotificationLayout.setTextViewText(R.id.ticketLiveActivityNotificationEndingAt, activity.validToLabel + " " + activity.validToText);
        // The chronometer base is the expiry time on the elapsed-realtime clock, so the countdown
        // keeps ticking on its own between refreshes. For example, 10,000 ms left at an elapsed
        // time of 50,000 gives a base of 60,000.
        bigNotificationLayout.setChronometer(R.id.ticketLiveActivityNotificationRemainingTime, SystemClock.elapsedRealtime() + this.getRemainingMilliseconds(), null, true);
        bigNotificationLayout.setChronometerCountDown(R.id.ticketLiveActivityNotificationRemainingTime, true);
        bigNotificationLayout.setTextViewText(R.id.ticketLiveActivityNotificationEndingAt, activity.validToLabel + " " + activity.validToText);

        smallNotificationLayout.setChronometer(R.id.ticketLiveActivitySmallNotificationRemainingTime, SystemClock.elapsedRealtime() + this.getRemainingMilliseconds(), null, true);
        smallNotificationLayout.setChronometerCountDown(R.id.ticketLiveActivitySmallNotificationRemainingTime, true);

        this.builder.setCustomBigContentView(bigNotificationLayout);
        this.builder.setCustomContentView(smallNotificationLayout);
        // The ticket fields go into the notification extras, which is how the service later reads
        // ticket ids and whole tickets back from active notifications.
        this.builder.setExtras(activity.toBundle());
        this.addPendingIntent();

        String notificationTitle = getNotificationTitle();
        smallNotificationLayout.setTextViewText(R.id.ticketLiveActivitySmallNotificationTitle, notificationTitle);
        this.builder.setContentTitle(notificationTitle);
    }

    /**
     * Cancelling first drops any notification and timer already held for this ticket id, so
     * showing a ticket twice keeps one timer. isPrimary is passed on as doSetColors.
     */
    public TicketLiveActivityNotification show(boolean isPrimary) {
        ticketLiveActivityService.cancelNotification(this.activity.ticketId);

        this.updateNotification(isPrimary);

        // Ticks once a second over the time measured at construction. When it ends, the ticket's
        // notification is cancelled, and so is the summary if this was the last tracked ticket.
        CountDownTimer timer = new CountDownTimer(this.remainingMilliseconds, 1000) {
            public void onTick(long millisUntilFinished) {
                remainingMilliseconds = millisUntilFinished;
            }

            public void onFinish() {
                ticketLiveActivityService.cancelNotification(activity.ticketId);
            }
        };

        // The timer is registered before it starts, so a cancelNotification for this ticket can
        // stop it. The service only records the notification here; the update service posts it
        // through startForeground.
        ticketLiveActivityService.showNotification(this.activity.ticketId, builder.build(), timer);
        timer.start();

        return this;
    }

    public NotificationCompat.Builder getBuilder() {
        return this.builder;
    }

    public String getTicketId() {
        return this.activity.ticketId;
    }

}
