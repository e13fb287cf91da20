/*
 * Checks what the running tracking service uploads when the synchronization job runs after a tram
 * trip. Beacons go up on every run, the trip-chain data only once within the processing interval,
 * and a failed data upload keeps the stored rows. Progress is read from the events sent to
 * JavaScript and from the bodies the stub server received.
 */
package com.braterel.travelsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.braterel.travelsense.data.DAOFactory;

import org.junit.Test;

/** Uploads the running service makes when the synchronization job asks. */
public class TrackingUploadsTest extends TravelSenseTestBase {

    @Test
    public void beaconsAndTripChainsAreUploadedOncePerInterval() throws InterruptedException {
        startTracking();
        host.travelByTram();
        host.runSyncJob();
        // Waiting for the trip counter event makes sure the trip chain has been posted before the
        // server's bodies are counted.
        assertNotNull(host.await(host.events, "tripcounter {\"counter\":1"));
        assertEquals(1, server.received("/beacon/v0.1").size());
        assertEquals(1, server.received("/data/v0.1").size());
        // A successful run reports connectivity status 3; the failing run below reports 2.
        assertEquals("connectivity_status 3", last("connectivity_status"));
        assertEquals("loc_buffer 1", last("loc_buffer"));
        module.getTripChainStatistics(host.callback("statistics"));
        assertTrue(last("statistics").startsWith("statistics -> [null, {\"counter\":1,"));

        // Within tripChainProcessMinInterval only the beacons go again.
        host.events.clear();
        host.runSyncJob();
        // No trip counter event comes on the second run, so the wait is on the connectivity status
        // instead.
        assertNotNull(host.await(host.events, "connectivity_status"));
        assertEquals(2, server.received("/beacon/v0.1").size());
        assertEquals(1, server.received("/data/v0.1").size());
    }

    @Test
    public void failedUploadKeepsTheRows() throws InterruptedException {
        startTracking();
        host.travelByTram();
        server.setFailure("/data/v0.1", "500");
        host.runSyncJob();
        assertEquals("connectivity_status 2", host.await(host.events, "connectivity_status"));
        // All five fixes of the tram trip stay stored, and the statistics still show no trips and
        // zero time.
        assertEquals(5, DAOFactory.createLocationDAO(host.app).getAllLocations().size());
        module.getTripChainStatistics(host.callback("statistics"));
        assertEquals("statistics -> [null, {\"counter\":0,\"time\":0.0}]", last("statistics"));
    }
}
