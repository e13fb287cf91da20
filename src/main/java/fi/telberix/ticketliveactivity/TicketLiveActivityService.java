/*
 * Owns the ticket notifications on one channel: it makes the shared builder, lists and cancels
 * active ticket notifications, and posts or cancels the group summary. It tracks ticket ids in
 * shownActivities, seeded from the notifications already active when it is created, and keeps one
 * countdown timer per ticket. Cancelling a ticket stops its timer and removes the summary once no
 * tracked ticket is left. Ticket notifications are found by channel id and read back through the
 * ticketId extra that the notification code stores.
 */
package fi.telberix.ticketliveactivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class TicketLiveActivityService {

    /**
     * The summary is posted with this id together with the summary tag, so it never clashes with
     * the untagged ticket notifications posted under a ticket id's hash code.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_GROUP = "TicketLiveActivity";
    public static final String SUMMARY_NOTIFICATION_TAG =
            "TicketLiveActivitySummaryNotification";

    private final Context context;
    private final NotificationManager notificationManager;
    public final String channelId;
    public final String color;
    public final String notificationUrl;

    /**
     * Ticket ids currently shown; the summary is cancelled when this becomes empty.
     */
    private final ArrayList<String> shownActivities = new ArrayList<>();
    private final HashMap<String, CountDownTimer> timers = new HashMap<>();

    private Notification notification;


    public TicketLiveActivityService (
            Context context,
            String channelId,
            String color,
            String notificationUrl
    ) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.channelId = channelId;
        this.color = color;
        this.notificationUrl = notificationUrl;

        // Picks up tickets already shown by another instance or an earlier run, so cancelling one
        // of them does not drop the summary while others remain.
        this.updateShownActivities();
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a colour string it cannot read, so a bad
     * colour from initModule fails here. The notification is ongoing, is not cancelled by a tap,
     * is grouped, and alerts only on its first post.
     */
    public NotificationCompat.Builder createNotificationBuilder() {
        int resolvedColor = Color.parseColor(color);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, this.channelId);
        builder.setSmallIcon(R.drawable.ic_ticket_live_notification);
        builder.setSound(null);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory("progress");
        builder.setColorized(true);
        builder.setAutoCancel(false);
        builder.setColor(resolvedColor);
        builder.setGroup(TicketLiveActivityService.NOTIFICATION_GROUP);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        return builder;
    }
    public void updateShownActivities() {

        for(StatusBarNotification notification: this.listLiveActivityNotifications()) {
            this.shownActivities.add(TicketLiveActivityService.getNotificationTicketId(notification));
        }

    }

    public static String getNotificationTicketId(StatusBarNotification notification) {
        // A notification without the extra gives an empty id, which matches no real ticket.
        return notification.getNotification().extras.getString("ticketId", "");
    }

    /**
     * getActiveNotifications returns only this app's notifications; below API 24 the list is
     * always empty.
     */
    public ArrayList<StatusBarNotification> listLiveActivityNotifications(){
        ArrayList<StatusBarNotification> activities = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            final StatusBarNotification[] sbns = notificationManager.getActiveNotifications();

            for (final StatusBarNotification sbn : sbns) {
                // Filters by channel and leaves out the group summary, which holds no ticket.
                // Below API 26 there are no channels, so nothing matches.
                if (Objects.equals(NotificationCompat.getChannelId(sbn.getNotification()), channelId)
                        && !SUMMARY_NOTIFICATION_TAG.equals(sbn.getTag())) {
                    activities.add(sbn);
                }
            }
        }
        return activities;
    }

    public boolean isNotificationShown(String ticketId) {
        for(StatusBarNotification notification: this.listLiveActivityNotifications()) {
            if (ticketId.equals(TicketLiveActivityService.getNotificationTicketId(notification))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each notification is parsed on its own, so one with broken extras is logged and skipped
     * instead of failing the whole list.
     */
    public ArrayList<TicketLiveActivityParams> listAllActivities() {
        ArrayList<TicketLiveActivityParams> activities = new ArrayList<>();

        for(StatusBarNotification notification: this.listLiveActivityNotifications()) {
            try {
                Bundle params = notification.getNotification().extras;

                activities.add(new TicketLiveActivityParams(params));
            } catch (Exception e) {
                Log.e(NOTIFICATION_GROUP, "Unable to parse activity from notification");
            }
        }

        return activities;
    }

    public void endAllActivities() {
        for(StatusBarNotification notification: this.listLiveActivityNotifications()) {
            String ticketId = TicketLiveActivityService.getNotificationTicketId(notification);
            this.cancelNotification(ticketId);
        }
    }

    /**
     * Reposting with the same tag and id replaces the previous summary instead of adding another.
     */
    public void showGroupNotification() {
        NotificationCompat.Builder builder = createNotificationBuilder();
        builder.setGroupSummary(true);

        this.notificationManager.notify(
                SUMMARY_NOTIFICATION_TAG,
                NOTIFICATION_ID,
                builder.build()
        );

    }
    /**
     * Keeps the last notification and records the ticket id once; nothing is posted here.
     */
    public void showNotification(
        String ticketId,
        Notification notification
    ) {
        this.notification = notification;
        if (!shownActivities.contains(ticketId)) {
            shownActivities.add(ticketId);
        }
    }

    public void showNotification(
        String ticketId,
        Notification notification,
        CountDownTimer timer
    ) {
        this.timers.put(ticketId, timer);
        this.showNotification(ticketId, notification);
    }

    /**
     * Ticket notifications live under the hash code of the ticket id with no tag, which matches
     * how the update service posts the non-primary ones. An id that was never shown is harmless:
     * the cancels do nothing and the list is unchanged.
     */
    public void cancelNotification(
            String ticketId
    ) {
        this.notificationManager.cancel(ticketId.hashCode());

        CountDownTimer timer = timers.get(ticketId);

        if (timer != null) {
            timer.cancel();
        }

        shownActivities.remove(ticketId);

        if (shownActivities.isEmpty()) {
            this.notificationManager.cancel(SUMMARY_NOTIFICATION_TAG, NOTIFICATION_ID);
        }
    }

    public Notification getNotification() {
        return this.notification;
    }

}
