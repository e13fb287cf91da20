/*
 * Foreground service that keeps every started ticket on screen and counts them down. Each start
 * intent builds a notification, shows it in the foreground slot and adds it to the notifications
 * list. The list's first entry is the primary ticket under PRIMARY_NOTIFICATION_ID, and the rest
 * are posted under their ticket ids' hash codes. A loop thread wakes every ten seconds under the
 * service's lock, drops expired tickets, promotes the next one to the primary slot and reposts all
 * of them. Interrupting the loop ends the service and removes the foreground notification; the
 * END_ALL_NOTIFICATIONS action does this after cancelling the others.
 */
package fi.telberix.ticketliveactivity;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class TicketLiveActivityUpdateService extends Service implements Runnable {

    private final int PRIMARY_NOTIFICATION_ID = 161;
    public static final String END_ALL_NOTIFICATIONS = "END_ALL_NOTIFICATIONS";
    /**
     * Read by the loop threads without the lock, so it is volatile. It is false until the first
     * ticket is added, and false again once a loop is interrupted.
     */
    private volatile boolean serviceRunning = false;

    private NotificationManager notificationManager;

    private Thread thread;

    private TicketLiveActivityService ticketLiveActivityService;

    /**
     * Index 0 is the primary ticket; access is guarded by the service's lock.
     */
    private ArrayList<TicketLiveActivityNotification> notifications;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart after the process died brings no intent, and no ticket is known.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // if intent has action, perform action

        if(intent.getAction() != null) {
            if(END_ALL_NOTIFICATIONS.equals(intent.getAction())) {
                endAllNotifications();
            }
        } else {
            // Every start without an action replaces the notification manager and the ticket
            // service with new ones built from this intent's extras.
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Bundle extras = intent.getExtras();

            String channelId = extras.getString("channelId");
            String color = extras.getString("color");
            String notificationUrl = extras.getString("notificationUrl");

            Bundle activityParamsBundle = intent.getParcelableExtra("activityParams");

            this.ticketLiveActivityService = new TicketLiveActivityService(this, channelId, color, notificationUrl);

            // The first ticket of a run is shown as primary with white text. show records the
            // ticket and starts its timer but posts nothing; the startForeground call below puts
            // it on screen.
            TicketLiveActivityNotification newNotification = new TicketLiveActivityNotification(
                    getApplicationContext(),
                    new TicketLiveActivityParams(activityParamsBundle),
                    ticketLiveActivityService
            ).show(serviceRunning == false);

            try {
                // Each start puts the newest ticket in the foreground slot; the loop's next pass
                // puts the list's first ticket back there.
                startForeground(PRIMARY_NOTIFICATION_ID, newNotification.getBuilder().build());

                // The loop thread reads and changes the list too.
                synchronized (this) {
                    if (serviceRunning == false) {
                        serviceRunning = true;
                        notifications = new ArrayList<>();
                        notifications.add(newNotification);
                    } else {
                        // A ticket id already in the list is not added again, so starting the same
                        // ticket twice keeps one entry.
                        if (notificationExists(newNotification.getTicketId()) == false) {
                            notifications.add(newNotification);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A new loop thread is started on every start command, once the ticket is in the list
            // and serviceRunning is set, so its first pass sees it; earlier threads keep running
            // until the service ends, each pass holding the service's lock.
            thread = new Thread(this);
            thread.start();

        }


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Interrupts only the latest loop thread. Its InterruptedException handler stops the loop,
     * removes the foreground notification and stops the service.
     */
    private void killService() {
        thread.interrupt();
    }
    private void updateNotification(int notificationId, TicketLiveActivityNotification notification) {
        notificationManager.notify(
                notificationId,
                notification.getBuilder().build()
        );
    }

    /**
     * Requires a non-empty list.
     */
    private void updatePrimaryNotification() {
        this.updateNotification(PRIMARY_NOTIFICATION_ID, this.notifications.get(0));
    }

    private boolean notificationExists(String ticketId) {
        for (TicketLiveActivityNotification notification : notifications) {
            if (notification.getTicketId().equals(ticketId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void endAllNotifications() {
        // Walk backwards so removals don't skip entries; the primary one goes with the foreground service
        for (int i = notifications.size() - 1; i >= 1; i--) {

            TicketLiveActivityNotification nextNotification = notifications.get(i);
            this.notifications.remove(i);

            notificationManager.cancel(nextNotification.getTicketId().hashCode());
        }
        killService();

    }

    /**
     * Called only when the list holds at least two tickets. The next ticket takes over the primary
     * slot, and its own hash-code notification is cancelled so it is not shown twice.
     */
    private void removeTopMostNotification() {
        this.notifications.remove(0);
        updatePrimaryNotification();
        // Remove next notification
        notificationManager.cancel(notifications.get(0).getTicketId().hashCode());
    }

    @Override
    public void run() {
        while(serviceRunning) {
            try {
                synchronized (this) {
                    if (notifications.size() > 0) {
                        if (notifications.get(0).getRemainingMilliseconds() <= 0) {
                            if (notifications.size() == 1) {
                                // With one ticket left and expired, the service ends instead of
                                // promoting; the interrupt set here is picked up at the sleep
                                // below.
                                killService();
                            } else {
                                removeTopMostNotification();
                            }
                        }
                        if (notifications.size() > 0) {
                            for (int i = 0; i < notifications.size(); i++) {
                                // An expired entry is cancelled and removed, and the entry that
                                // moves into index i is refreshed in its place.
                                if (notifications.get(i).getRemainingMilliseconds() <= 0) {
                                    notificationManager.cancel(notifications.get(i).getTicketId().hashCode());
                                    notifications.remove(i);
                                }

                                // Index 0 is refreshed with white text and posted under the
                                // primary id; the others keep the default colours and use their
                                // own hash-code ids.
                                if (i == 0) {
                                    TicketLiveActivityNotification topMostNotification = notifications.get(i);

                                    topMostNotification.updateNotification(true);

                                    this.updatePrimaryNotification();
                                } else {
                                    // Skips the update when the removed entry was the last one.
                                    if(notifications.size() > i) {
                                        notifications.get(i).updateNotification(false);
                                        updateNotification(notifications.get(i).getTicketId().hashCode(), notifications.get(i));
                                    }
                                }
                            }
                        }
                    } else {
                        killService();
                    }
                }

                // Sleeping outside the lock lets start commands and endAllNotifications take it
                // between passes. An interrupt raised while the lock was held leaves the flag set,
                // so this sleep throws at once.
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                serviceRunning = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                e.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

    }
}
