package fi.telberix.ticketliveactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.braterel.travelsense.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketLiveActivityModuleTest {
    private Host host;
    private NotificationManager notificationManager;
    private TicketLiveActivityModule module;

    @Before
    public void setUp() {
        host = new Host(false);
        notificationManager = host.app.getSystemService(NotificationManager.class);
        module = host.module(new TicketLiveActivityPackage());
        module.initModule("tickets", "#006400", "https://example.org/tickets", "Tickets", host.promise("init"));
    }

    private void startActivity(String id, String type, long secondsLeft) {
        module.startActivity(Host.ticket(id, type, secondsLeft), host.promise("start"));
        host.settle();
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
        assertEquals("[init -> null]", host.replies.toString());
    }

    @Test
    public void startActivityShowsTheCountdownNotification() {
        startActivity("t1", "Single", 3600);

        Notification notification = shown(161);
        assertNotNull(notification);
        assertEquals("Single, Adult, ABC ", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("t1", notification.extras.getString("ticketId"));
        assertEquals("tickets", notification.getChannelId());
    }

    @Test
    public void listAllActivitiesGivesTheShownTickets() {
        startActivity("t1", "Single", 3600);

        module.listAllActivities(host.promise("list"));
        String list = host.replies.get(host.replies.size() - 1);
        assertTrue(list, list.contains("\"ticketType\":\"Single\",\"ticketCategory\":\"Adult\",\"ticketId\":\"t1\""));
        // The group summary shown beside the ticket is no activity.
        assertEquals(list, 1, list.split("ticketId").length - 1);
    }

    @Test
    public void everyTicketKeepsItsTapIntent() throws InterruptedException {
        startActivity("t1", "Single", 3600);
        startActivity("t2", "Day", 7200);
        waitFor(() -> shown("t2".hashCode()) != null);

        assertFalse(shadowOf(shown(161).contentIntent).isCanceled());
        assertFalse(shadowOf(shown("t2".hashCode()).contentIntent).isCanceled());
    }

    @Test
    public void stickyRestartWithoutTicketsStops() {
        TicketLiveActivityUpdateService service = Robolectric.buildService(TicketLiveActivityUpdateService.class).create().get();
        // What the system hands a sticky service it restarts after the process died.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void endActivityRemovesTheTicketAndTheSummary() throws InterruptedException {
        startActivity("t1", "Single", 3600);
        startActivity("t2", "Day", 7200);
        waitFor(() -> shown("t2".hashCode()) != null);

        module.endActivity("t2", host.promise("end"));

        assertNull(shown("t2".hashCode()));
        assertNull(shadowOf(notificationManager).getNotification(TicketLiveActivityService.SUMMARY_NOTIFICATION_TAG, 1));
    }

    @Test
    public void endAllActivitiesStopsTheService() throws InterruptedException {
        startActivity("t1", "Single", 3600);

        module.endAllActivities(host.promise("end all"));
        host.settle();

        waitFor(() -> shadowOf(host.ticketService()).isStoppedBySelf());
        assertNull(shown(161));
    }
}
