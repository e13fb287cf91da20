/*
 * Declares the operations a location store offers: reading rows, counting those due for sync,
 * inserting (one variant also takes an Integer limit), moving rows between sync states and
 * deleting them. getOsLocations returns Android Location objects rather than BackgroundLocation.
 */
package com.braterel.travelsense.data;

import android.location.Location;

import java.util.Collection;
import java.util.List;

/**
 * Storage for locations; each row's valid column carries its sync state (valid, sending, sent).
 */
public interface LocationDAO {

    Collection<BackgroundLocation> getAllLocations();
    Collection<BackgroundLocation> getValidLocations();
    Collection<BackgroundLocation> getLocationsForSync();
    List<Location> getOsLocations(long minTime);

    int locationsForSyncCount();
    Long locationsForSyncCount(Long lastSyncMillis);

    Long persistLocation(BackgroundLocation l);
    Long persistLocationWithLimit(BackgroundLocation l, Integer limit);

    Boolean markLocationsSent();
    Boolean restoreSendingLocationsToValid();
    Boolean deleteSendingAndSentLocations();

    void deleteLocation(Long locationId);
    boolean deleteAllLocations();
    boolean deleteOlderThan(long daysToKeep);

    boolean mayContainTripChain();
}
