/*
 * Checks the TaVi campaign client against the stub campaign server. Polled campaigns become
 * localised survey notifications, taps and deletions post events back, and campaigns keep running
 * once tracking takes TaVi over, including reacting to a transit beacon. User ids and permissions
 * reach the server's panelist record. Work finishes on other threads and the main looper, so the
 * helpers settle the host and sleep 25 ms for up to 200 rounds, returning null if nothing arrives
 * by then.
 */
package fi.telberix.tavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.braterel.travelsense.TravelSenseTestBase;
import com.braterel.travelsense.util.JSONConfig;

import org.junit.Test;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

/** Campaigns from the stub campaign server, the TaVi user and its permissions. */
public class TaViTest extends TravelSenseTestBase {

    /** The newest survey notification once the given number of them is shown. */
    private Notification surveyNotification(int shownCount) throws InterruptedException {
        // Among notifications titled "How was your trip?", the one with the highest id counts as
        // newest. null comes back if fewer than shownCount appear within the 200 rounds.
        for (int i = 0; i < 200; i++) {
            host.settle();
            android.service.notification.StatusBarNotification newest = null;
            int count = 0;
            for (android.service.notification.StatusBarNotification shown
                    : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if ("How was your trip?".equals(shown.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                    count++;
                    newest = newest == null || shown.getId() > newest.getId() ? shown : newest;
                }
            }
            if (count >= shownCount) {
                return newest.getNotification();
            }
            Thread.sleep(25);
        }
        return null;
    }

    private Notification surveyNotification() throws InterruptedException {
        return surveyNotification(1);
    }

    /** The first body posted to the campaign server's path that contains the text, once it came. */
    private String posted(String path, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Campaign paths take the form /tavi/client/<path>/v0.1, and each body is matched by
            // its string form.
            for (Object body : server.received("/tavi/client/" + path + "/v0.1")) {
                if (body.toString().contains(text)) {
                    return body.toString();
                }
            }
            host.settle();
            Thread.sleep(25);
        }
        return null;
    }

    private String event(String type) throws InterruptedException {
        // An event type counts as posted when it appears anywhere in an event-update body.
        return posted("event-update", type);
    }

    private String taViId() {
        return JSONConfig.getInstance(host.app).getStringConfig("taViId");
    }

    /** The permission updates wait five seconds for more changes before they are posted. */
    private Map<String, Object> panelistAfterDelay(String taViId) throws InterruptedException {
        // Advancing the main looper by six seconds gets past the five-second wait; the server is
        // then checked until the panelist record appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (int i = 0; i < 200 && server.panelist(taViId) == null; i++) {
            Thread.sleep(25);
        }
        return server.panelist(taViId);
    }

    @Test
    public void polledCampaignPostsItsLocalisedNotificationAndRefusesForeignLinks() throws InterruptedException {
        // The language is set before connecting, so the first poll's notification already uses the
        // English text.
        module.setLanguage("en", "Tracking", "");
        connect();
        Notification notification = surveyNotification();
        assertNotNull(notification);
        assertEquals("Answer a short survey", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(event("SHOW").contains("trip-survey-2026"));
        assertTrue(last("tavi_debug_msg").contains("trip-survey-2026"));

        // The campaign with the offsite link is reported as an issue, and its "Special offer"
        // notification is never shown.
        assertTrue(posted("issue", "offsite-link").contains("not allowed"));
        for (android.service.notification.StatusBarNotification shown
                : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            assertNotEquals("Special offer", shown.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
    }

    /** Asks the running TaVi to poll now, as the app's own TaVi message does. */
    private void poll() {
        // The broadcast is limited to the app's own package and carries a poll action as its JSON
        // message.
        host.app.sendBroadcast(new Intent(host.app.getPackageName() + ".TAVI_MESSAGE")
                .setPackage(host.app.getPackageName()).putExtra("message", "{\"action\": \"poll\"}"));
        host.settle();
    }

    @Test
    public void tapAndDeleteGoBackIntoTheCampaign() throws Exception {
        connect();
        Notification notification = surveyNotification();
        // The user taps: the browser opens the campaign server's select address.
        String select = shadowOf(notification.contentIntent).getSavedIntent().getDataString();
        assertTrue(select, select.contains("/client/notification-select/v0.1?id=" + taViId()));
        HttpURLConnection browser = (HttpURLConnection) new URL(select).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be checked
        // directly.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        assertEquals("https://survey.customer.example/trip", browser.getHeaderField("Location"));
        // The SELECT event is posted only after the next poll, so the poll is forced here.
        poll();
        assertNotNull(event("SELECT"));
        // The NETWORK step after the notification posts its own event, and the campaign starts
        // its second round.
        assertNotNull(event("answered"));

        // The second round's notification has the higher id; sending its delete intent posts
        // DELETE.
        surveyNotification(2).deleteIntent.send();
        assertNotNull(event("DELETE"));
    }

    @Test
    public void campaignsRunInsideTrackingAndFollowATramBeacon() throws InterruptedException {
        // Standalone TaVi's first poll is done before tracking takes TaVi over with the stored
        // campaigns.
        connect();
        assertNotNull(event("SHOW"));
        // Waiting until taViProcessing turns false lets the standalone poll finish before the
        // history permission hands TaVi over to tracking.
        for (int i = 0; i < 200 && JSONConfig.getInstance(host.app).getBooleanConfig("taViProcessing"); i++) {
            Thread.sleep(25);
        }
        module.setPermission("history", true, host.callback("history on"));
        host.settle();
        module.loadSampleNotification();
        host.settle();
        // The sample's survey link is outside taViCampaignDomains, so it is reported, not run.
        assertNotNull(posted("issue", "Change_Survey_TimeStep"));
        host.events.clear();
        // The status message lists the stored tram-ride campaign, showing that tracking kept the
        // campaigns from the standalone poll.
        module.requestTaViStatus();
        String status = host.await(host.events, "tavi_debug_msg");
        assertTrue(status.contains("tram-ride"));

        host.deliverBeacon(TRANSIT_UUID, 2, 1234, -60);
        // The server tells which line the beacon rides on; the NETWORK step reports it.
        assertTrue(event("ride").contains("\"ride\": \"4\""));
        // The dynamic check names the beacon by its identifier, major and minor joined with
        // dashes, taken from the beacon delivered above.
        assertTrue(server.received("/tavi/dynamic-check/v0.1").get(0).toString().contains("TRANSIT-2-1234"));

        // The poll count is recorded first, and the loop waits until exactly one more
        // campaign-update request arrives.
        int polls = server.received("/tavi/client/campaign-update/v0.1").size();
        module.pollNotifications();
        for (int i = 0; i < 200 && server.received("/tavi/client/campaign-update/v0.1").size() == polls; i++) {
            host.settle();
            Thread.sleep(25);
        }
        assertEquals(polls + 1, server.received("/tavi/client/campaign-update/v0.1").size());
    }

    @Test
    public void newUserGetsANewTaViIdAndItsProfileReachesTheServer() throws Exception {
        connect();
        String firstId = taViId();
        // A new user id replaces the TaVi id, and the delayed profile update carries the user id
        // as profileId.
        module.setTaViUser("user-123");
        String secondId = taViId();
        assertNotEquals(firstId, secondId);
        assertEquals("user-123", panelistAfterDelay(secondId).get("profileId"));

        // Setting the 64-hex-digit SHA-256 of the same user id keeps the TaVi id, and getTaViUser
        // then answers with the hash.
        String hash = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest("user-123".getBytes(StandardCharsets.UTF_8))));
        module.setTaViUser(hash);
        assertEquals(secondId, taViId());
        module.getTaViUser(host.callback("user"));
        assertEquals("user -> [null, " + hash + "]", last("user"));

        // Resetting issues a new TaVi id and an empty user, and the old panelist record's
        // profileId becomes DETACH.
        module.resetTaVi();
        assertNotEquals(secondId, taViId());
        module.getTaViUser(host.callback("user"));
        assertEquals("user -> [null, ]", last("user"));
        for (int i = 0; i < 200 && !"DETACH".equals(server.panelist(secondId).get("profileId")); i++) {
            Thread.sleep(25);
        }
        assertEquals("DETACH", server.panelist(secondId).get("profileId"));
    }

    @Test
    public void researchAndUnder15PermissionsReachTheServer() throws InterruptedException {
        connect();
        // Both permission changes fall within one five-second wait, so a single panelist record
        // shows research false and under15 true, without any profileId.
        module.setPermission("research", false, host.callback("research"));
        module.setPermission("under15", true, host.callback("under15"));
        host.settle();
        assertEquals("research -> [null]", last("research"));
        Map<String, Object> panelist = panelistAfterDelay(taViId());
        assertEquals(false, panelist.get("research"));
        assertEquals(true, panelist.get("under15"));
        assertNull(panelist.get("profileId"));
    }
}
