/*
 * Checks the storage and upload layer directly, without the running service. It covers row limits
 * and sync states in the location and activity DAOs, the raw batch upload, the processed
 * trip-chain upload with its areas and pruning, and log entries read back through the facade.
 * Locations and activities are built by local helpers with fixed accuracy and confidence, so only
 * time, position and activity type vary between rows.
 */
package com.braterel.travelsense.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.braterel.travelsense.BackgroundGeolocationFacade;
import com.braterel.travelsense.TravelSenseTestBase;
import com.braterel.travelsense.logging.LogEntry;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.uploader.LocationSync;
import com.braterel.travelsense.uploader.ProcessedDataSync;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.TSConnectivityState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Storage, raw and processed uploads and the log, through DAOFactory's DAOs. */
public class StorageAndUploadTest extends TravelSenseTestBase {

    /**
     * Builds a fused fix with 10 m accuracy, which the first test reads back, and converts it with
     * BackgroundLocation.fromLocation, passing 0 as the first argument.
     */
    private static BackgroundLocation location(double latitude, double longitude, long time) {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        fix.setTime(time);
        return BackgroundLocation.fromLocation(0, fix);
    }

    /** Types as the activity sensor stores them: 1 in a vehicle, 5 still. */
    private static ActivityData activity(int type, long time) {
        // Each activity holds a single type at confidence 90.
        ActivityData activity = new ActivityData(time);
        activity.add(type, 90);
        return activity;
    }

    @Test
    public void rowsAreKeptWithinTheirLimitsAndMoveThroughSyncStates() {
        LocationDAO locations = DAOFactory.createLocationDAO(host.app);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // With a limit of 2, the third insert still leaves only two rows.
            locations.persistLocationWithLimit(location(60.17, 24.94 + i / 100.0, now + i), 2);
        }
        List<BackgroundLocation> kept = new ArrayList<>(locations.getAllLocations());
        assertEquals(2, kept.size());
        assertEquals(10f, kept.get(0).getAccuracy(), 0f);
        assertTrue(kept.get(0).hasAccuracy());

        // getLocationsForSync hands out both rows, after which none count as ready to sync. A new
        // row then makes one ready row, and restoring the handed-out rows to valid brings the
        // count to 3.
        assertEquals(2, locations.getLocationsForSync().size());
        assertEquals(0, locations.locationsForSyncCount());
        locations.persistLocationWithLimit(location(60.18, 24.95, now + 10), 10);
        assertEquals(1, locations.locationsForSyncCount());
        locations.restoreSendingLocationsToValid();
        assertEquals(3, locations.locationsForSyncCount());
        // Taking the rows, marking them sent, then deleting sending and sent rows empties the
        // table.
        locations.getLocationsForSync();
        locations.markLocationsSent();
        locations.deleteSendingAndSentLocations();
        assertEquals(0, locations.getAllLocations().size());

        ActivityDAO activities = DAOFactory.createActivityDAO(host.app);
        for (int i = 0; i < 3; i++) {
            activities.persistActivityWithLimit(activity(1, now + i), 2);
        }
        assertEquals(2, activities.activitiesCount());
        // Activities follow the same limit and sync-state rules, so taking two for sync and
        // deleting them leaves none.
        assertEquals(2, activities.getActivitiesForSync().size());
        activities.deleteSendingAndSentActivities();
        assertEquals(0, activities.activitiesCount());
    }

    @Test
    public void rawBatchIsDeletedWhenAcceptedAndRestoredWhenNot() {
        String syncPath = "/api/datav2";
        // The raw upload goes to whatever URL setSyncUrl stored, here a path on the stub server.
        module.setSyncUrl(server.getUrl() + syncPath);
        host.settle();
        LocationDAO locations = DAOFactory.createLocationDAO(host.app);
        long now = System.currentTimeMillis();
        locations.persistLocation(location(60.17, 24.94, now));
        DAOFactory.createActivityDAO(host.app).persistActivity(activity(1, now));

        server.setFailure(syncPath, "500");
        // A 500 answer gives ERROR_FROM_SERVER and puts the location back as ready to sync.
        assertEquals(TSConnectivityState.ERROR_FROM_SERVER, new LocationSync(host.app).performSync());
        assertEquals(1, locations.locationsForSyncCount());

        server.setFailure(syncPath, null);
        assertEquals(TSConnectivityState.CONNECTED, new LocationSync(host.app).performSync());
        assertEquals(0, locations.getAllLocations().size());
        // The stub server keeps each posted JSON body as parsed maps and lists.
        Map<?, ?> batch = (Map<?, ?>) server.received(syncPath).get(0);
        Map<?, ?> sent = (Map<?, ?>) ((List<?>) batch.get("locations")).get(0);
        assertEquals(60.17, ((Number) sent.get("latitude")).doubleValue(), 1e-9);
        assertEquals(1, ((List<?>) batch.get("activityEntries")).size());
        // With nothing left to send, a further run returns UNKNOWN.
        assertEquals(TSConnectivityState.UNKNOWN, new LocationSync(host.app).performSync());
    }

    @Test
    public void tripChainWithItsAreasIsPostedAndPruned() {
        connect();
        LocationDAO locations = DAOFactory.createLocationDAO(host.app);
        ActivityDAO activities = DAOFactory.createActivityDAO(host.app);
        // The trip starts three hours ago. Fixes at 0, 120, 240 and 360 s are in a vehicle (type
        // 1, below 400 s); the last one comes at 4060 s, 3700 s later, and is still (type 5).
        long start = System.currentTimeMillis() - 3 * 3600 * 1000;
        double[][] trip = {{60.1699, 24.9384, 0}, {60.1795, 24.9420, 120}, {60.1900, 24.9400, 240},
                {60.1950, 24.9380, 360}, {60.1951, 24.9381, 4060}};
        for (double[] fix : trip) {
            long time = start + (long) fix[2] * 1000;
            locations.persistLocation(location(fix[0], fix[1], time));
            activities.persistActivity(activity(fix[2] < 400 ? 1 : 5, time));
        }

        server.setFailure("/data/v0.1", "403");
        // A 403 answer gives AUTHORIZATION_FAILURE and deletes none of the five fixes.
        assertEquals(TSConnectivityState.AUTHORIZATION_FAILURE,
                new ProcessedDataSync(host.app).performSync(null).getConnectivityResult());
        assertEquals(5, locations.getAllLocations().size());

        server.setFailure("/data/v0.1", null);
        assertEquals(TSConnectivityState.CONNECTED,
                new ProcessedDataSync(host.app).performSync(null).getConnectivityResult());
        Map<?, ?> packet = (Map<?, ?>) server.received("/data/v0.1").get(0);
        Map<?, ?> chain = (Map<?, ?>) ((List<?>) packet.get("trip_chains")).get(0);
        Map<?, ?> area = (Map<?, ?>) ((List<?>) chain.get("areas")).get(0);
        // Whole numbers in the parsed body come back as Long, hence the L suffixes.
        assertEquals(102L, area.get("area_id"));
        Map<?, ?> leg = (Map<?, ?>) ((List<?>) chain.get("distances")).get(0);
        assertEquals(1L, leg.get("activity"));
        // The chain ends before the hour-long gap; the fix after it waits for the next chain.
        assertEquals(1, locations.getAllLocations().size());
        // The stored counter of sent trip chains rises to 1 after the accepted post.
        assertEquals(1, JSONConfig.getInstance(host.app).getIntConfig("sentTripChainCounter"));
    }

    @Test
    public void logEntriesComeNewestFirst() throws InterruptedException {
        // The facade is built over the module only to read the log back.
        BackgroundGeolocationFacade facade = new BackgroundGeolocationFacade(module);
        for (int i = 1; i <= 3; i++) {
            // Entries are ordered by their time, in milliseconds.
            Thread.sleep(5);
            LoggerManager.getLogger(StorageAndUploadTest.class).info("entry {}", i);
        }
        // Asking for 2 entries after writing 3 returns the two newest, newest first, with the
        // level as text.
        List<LogEntry> entries = new ArrayList<>(facade.getLogEntries(2));
        assertEquals(2, entries.size());
        assertEquals("entry 3", entries.get(0).getMessage());
        assertEquals("entry 2", entries.get(1).getMessage());
        assertEquals("INFO", entries.get(0).getLevel());
    }
}
