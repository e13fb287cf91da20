package com.braterel.travelsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.braterel.travelsense.data.DAOFactory;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

/** Uploads the running service makes when the synchronization job asks. */
public class TrackingUploadsTest extends TravelSenseTestBase {

    /** A tram trip three hours ago across two areas, an hour at its end, then a tram beacon. */
    private void travel() {
        long start = System.currentTimeMillis() - 3 * 3600 * 1000;
        double[][] trip = {{60.1699, 24.9384, 0}, {60.1795, 24.9420, 120}, {60.1900, 24.9400, 240},
                {60.1950, 24.9380, 360}, {60.1951, 24.9381, 4060}};
        for (double[] fix : trip) {
            long time = start + (long) fix[2] * 1000;
            host.deliverActivity(fix[2] < 400 ? DetectedActivity.IN_VEHICLE : DetectedActivity.STILL, 90, time);
            host.deliverLocation(fix[0], fix[1], 10f, fix[2] < 400 ? 12f : 0f, time);
        }
        host.deliverBeacon(TRANSIT_UUID, 2, 1234, -60);
    }

    @Test
    public void beaconsAndTripChainsAreUploadedOncePerInterval() throws InterruptedException {
        startTracking();
        travel();
        host.runSyncJob();
        assertNotNull(host.await(host.events, "tripcounter {\"counter\":1"));
        assertEquals(1, server.received("/beacon/v0.1").size());
        assertEquals(1, server.received("/data/v0.1").size());
        assertEquals("connectivity_status 3", last("connectivity_status"));
        assertEquals("loc_buffer 1", last("loc_buffer"));
        module.getTripChainStatistics(host.callback("statistics"));
        assertTrue(last("statistics").startsWith("statistics -> [null, {\"counter\":1,"));

        // Within tripChainProcessMinInterval only the beacons go again.
        host.events.clear();
        host.runSyncJob();
        assertNotNull(host.await(host.events, "connectivity_status"));
        assertEquals(2, server.received("/beacon/v0.1").size());
        assertEquals(1, server.received("/data/v0.1").size());
    }

    @Test
    public void failedUploadKeepsTheRows() throws InterruptedException {
        startTracking();
        travel();
        server.setFailure("/data/v0.1", "500");
        host.runSyncJob();
        assertEquals("connectivity_status 2", host.await(host.events, "connectivity_status"));
        assertEquals(5, DAOFactory.createLocationDAO(host.app).getAllLocations().size());
        module.getTripChainStatistics(host.callback("statistics"));
        assertEquals("statistics -> [null, {\"counter\":0,\"time\":0.0}]", last("statistics"));
    }
}
