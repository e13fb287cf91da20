/*
 * Storage contract for beacon records. It covers inserting, with or without a limit argument, and
 * reading beacons or raw rows: all, valid, sync-pending, by table and where clause, or seen since
 * a cutoff. It also covers counting, deleting, and moving rows between valid, sending and sent
 * states around a sync.
 */
package com.braterel.travelsense.data;

import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.BeaconRow;

import java.util.Collection;

public interface BeaconDAO {

    Long persistBeacon(BeaconData beacon);
    Long persistBeaconWithLimit(BeaconData beacon, Integer limit);

    Collection<BeaconData> getAllBeacons();
    Collection<BeaconData> getValidBeacons();
    Collection<BeaconRow> getAllBeaconRows();
    Collection<BeaconRow> getBeaconRows(String table, String where[]);
    Collection<BeaconRow> getBeaconsForSync();

    boolean mayContainTripChain();
    /**
     * Beacons last seen at or after oldestBeaconTimeMillis, milliseconds since the epoch.
     */
    Collection<BeaconRow> getLatestBeaconReport(long oldestBeaconTimeMillis);

    int beaconsCount();

    void deleteBeacon(Long id);
    boolean deleteAllBeacons();
    boolean deleteOlderThan(long timestamp);

    Boolean markBeaconsSent();
    Boolean deleteSendingAndSentBeacons();
    Boolean restoreSendingBeaconsToValid();
}
