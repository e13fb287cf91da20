/*
 * Builds one trip chain from stored phone locations and activities, optionally merged with
 * vehicle-beacon data parsed from JSON, and holds the result in Gson-annotated fields. populate
 * drives the sequence: getLocations merges OS and beacon fixes and appends a current-time copy of
 * the last fix, findTripChain picks start and end indices, findAreas maps the fixes between them
 * to visited areas, getActivities merges phone and beacon activities around the chain, and
 * calculateDistances splits the movement into transport-typed legs that addDistanceLegsToAreas
 * links to areas. The steps share state through fields (locations, activities, indices, areas,
 * distances, beaconLegs), so each expects the earlier ones to have run on the same instance.
 * setBeacons must come before the first fetch for beacon data to be used.
 */
package com.braterel.travelsense.local_tripchain;

import android.content.Context;
import android.location.Location;

import com.braterel.travelsense.data.ActivityDAO;
import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.data.LocationDAO;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.LocationData;
import com.braterel.travelsense.util.SensedActivity;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * TripChain-class for deciding and storing a possible trip chain, when enough location and activity data exists.
 */

public class TripChain {
    /**
     * Serialized by Gson under tripchain_id; it is only set through setTripChainId.
     */
    @SerializedName("tripchain_id")
    private int tripChainId;
    /**
     * Transport legs in time order, with distances in kilometres (metres from Location.distanceTo
     * divided by 1000 in addDistanceEntry); rebuilt on each calculateDistances run.
     */
    @SerializedName("distances")
    private List<DistanceEntry> distances;
    /**
     * Visited areas in time order; created on the first findAreas run and cleared on later runs.
     */
    @SerializedName("areas")
    private List<AreaEntry> areas;
    /**
     * Set by setTempDevice from the chain start time.
     */
    @SerializedName("temp_device")
    private String tempDevice;
    /**
     * Gson skips transient fields, so from here on the fields are working state, not part of the
     * serialized chain. hasBeacons is turned on only by a successful setBeacons, and both merge
     * methods and both beacon parsers check it.
     */
    private transient boolean hasBeacons = false;
    private transient Context ctx;
    private transient JSONConfig mJsonConfig;
    private transient TempIdGenerator mTempIdGenerator;
    /**
     * Chain start and end times (ms) and their indices into locations; -1 means not found yet.
     */
    private transient long startTime;
    private transient long endTime;
    private transient int startLocIdx;
    private transient int endLocIdx;
    private transient List<Location> locations;
    private transient List<ActivityData> activities;
    private transient JSONArray beaconJson = null;
    /**
     * Closed beacon legs from the latest getBeaconActivities call; null until that runs with
     * beacons enabled.
     */
    private transient List<BeaconLeg> beaconLegs;
    /**
     * Fetched lazily by the first findAreas call that has valid indices.
     */
    private transient AreaFinder mAreaFinder = null;

    private transient Logger logger;

    /**
     * Constructor for TripChain
     *
     * @param ctx Context used for configuration and database access
     */
    public TripChain(Context ctx) {
        this.ctx = ctx;
        this.mJsonConfig = JSONConfig.getInstance(ctx);
        this.mTempIdGenerator = TempIdGenerator.getInstance(this.ctx);

        // Indices start at -1, so findAreas rejects an instance whose chain was never found.
        resetIndices();
        this.hasBeacons = false;
        this.beaconLegs = null;

        logger = LoggerManager.getLogger(TripChain.class);
    }

    /**
     * Set the beacon data for possible beacon legs. Beacon data will be used only if this is called before TripChain's database-dependent methods.
     *
     * @param beacons JSONObject containing a beacon_installations array
     * @return true if beacons contained a beacon_installations array, false otherwise
     */
    public boolean setBeacons(JSONObject beacons) {
        // Cleared first, so a null argument or a missing array leaves beacons off even if an
        // earlier call enabled them; beaconJson may keep an older array, but it is not read while
        // hasBeacons is false.
        this.hasBeacons = false;
        if (beacons != null) {
            try {
                this.beaconJson = beacons.getJSONArray("beacon_installations");
                this.hasBeacons = true;
            } catch (JSONException ex) {
                logger.error("Malformed beacons passed to TripChain: {}, exception: {}", beacons.toString(), ex.toString());
            }
        }
        return hasBeacons;
    }

    public List<BeaconLeg> getBeaconLegs() {
        // Null until getBeaconActivities runs with beacons enabled; this returns the internal list
        // itself.
        return beaconLegs;
    }

    public List<Location> testGetLocations() {
        // Returns the live list, which populate clears before it returns, so it holds data only
        // between the individual steps.
        return this.locations;
    }


    /**
     * Returns the live list; populate clears it after distances are computed.
     */
    public List<ActivityData> testGetActivities() {
        return this.activities;
    }

    public void setTripChainId(int id) {
        this.tripChainId = id;
    }

    private void resetIndices() {
        // -1 marks not found: populate treats endLocIdx <= 0 as no chain, and findAreas needs
        // startLocIdx > -1.
        this.startTime = -1L;
        this.endTime = -1L;
        this.startLocIdx = -1;
        this.endLocIdx = -1;
    }

    /**
     * Set starting index and time for the tripChain.
     *
     * @param startLocIdx index of Location in the locations list, that was chosen as TripChain start
     * @param startTime   time of selected start Location (ms from epoch)
     */
    public void setStart(int startLocIdx, long startTime) {
        this.startLocIdx = startLocIdx;
        this.startTime = startTime;
    }

    /**
     * Set ending index and time for the TripChain
     *
     * @param endLocIdx index of Location in the locations list, that was chosen as TripChain end
     * @param endTime   time of selected end Location (ms from epoch)
     */
    public void setEnd(int endLocIdx, long endTime) {
        this.endLocIdx = endLocIdx;
        this.endTime = endTime;
    }

    /**
     * Sets tempDevice field using the TempIdGenerator.
     *
     * @param tripStartTime time of trip/TripChain start (ms from epoch)
     */
    public void setTempDevice(long tripStartTime) {
        // TempIdGenerator derives the id from the given time; populate passes the chain's
        // startTime.
        this.tempDevice = this.mTempIdGenerator.getTempDeviceId(tripStartTime);
    }

    /**
     * Round time and double/float -values for storing
     */
    public void roundValues() {
        // The first leg gets true as its first flag and the last leg true as its second; a single
        // leg gets both, and middle legs get neither. For 4 legs: (true,false), (false,false),
        // (false,false), (false,true).
        if (distances != null) {
            int distLegs = distances.size();
            if (distLegs > 0) {
                DistanceEntry dEntry = distances.get(0);
                if (distLegs == 1) {
                    dEntry.roundValues(true, true);
                } else {
                    dEntry.roundValues(true, false);
                    if (distLegs > 2) {
                        for (int entryIdx = 1; entryIdx < distLegs - 1; entryIdx++) {
                            distances.get(entryIdx).roundValues(false, false);
                        }
                    }
                    distances.get(distLegs - 1).roundValues(false, true);
                }
            }
        }
        // Areas are rounded without any position flags.
        if ((areas != null) && (areas.size() > 0)) {
            for (AreaEntry area : areas) {
                area.roundValues();
            }
        }
    }

    /**
     * Populates trip-chain using locations and activities. Will call findTripChain and findAreas.
     *
     * @param fromTime time (ms from epoch) from which locations will be fetched
     * @return time of latest used location in trip chain (ms from epoch). Can be used as new fromTime.
     */
    public long populate(long fromTime) {
        // Each pass refetches from fromTime. A pass repeats only when a chain was found but
        // touched no area, and then fromTime has moved past that chain.
        while (getLocations(fromTime) > 0) {
            findTripChain();
            // An end index of 0 or -1 counts as no chain: the fixes are dropped and the current
            // endTime is returned, which is -1 after resetIndices.
            if (endLocIdx <= 0) {
                locations.clear();
                return endTime;
            } else {
                findAreas();
                // A chain with no areas is discarded: stored locations, activities and beacon
                // records up to its end are deleted, and the search restarts at endTime + 1 ms so
                // the same fixes are not found again.
                if (areas.size() == 0) {
                    fromTime = endTime + 1;
                    DAOFactory.createLocationDAO(ctx).deleteOlderThan(endTime);
                    DAOFactory.createActivityDAO(ctx).deleteOlderThan(endTime);
                    DAOFactory.createBeaconDAO(ctx).deleteOlderThan(endTime);
                    // Runs after fromTime has been computed, because it overwrites endTime with
                    // -1.
                    resetIndices();
                }
            }
            if (areas.size() != 0) {
                // Activities are fetched with a margin on both sides of the chain; the config
                // value is in seconds, so 120 gives a window from startTime - 120000 ms to endTime
                // + 120000 ms.
                long actFrom = startTime - (1000L * mJsonConfig.getLongConfig("maxActivityTimeOutsideLocations"));
                long actTo = endTime + (1000L * mJsonConfig.getLongConfig("maxActivityTimeOutsideLocations"));
                // Distances and area legs are computed only when the window holds at least one
                // activity; the temp device id is set either way.
                if (getActivities(actFrom, actTo) > 0) {
                    calculateDistances();
                    addDistanceLegsToAreas();
                    activities.clear();
                }
                setTempDevice(startTime);
                locations.clear();
                return endTime;
            }
        }
        // Reached once getLocations finds no fixes from fromTime onward.
        return endTime;
    }

    /**
     * Populates the List locations with all Locations between fromTime and current time.
     *
     * @param fromTime time (ms from epoch) from which locations will be fetched
     * @return size of locations
     */
    public int getLocations(long fromTime) {
        LocationDAO locationDAO = DAOFactory.createLocationDAO(ctx);
        // With beacons, OS fixes and beacon fixes are merged by time; the merge relies on both
        // lists being in ascending time, and getBeaconLocations sorts its list.
        if (hasBeacons) {
            List<Location> osLocations = locationDAO.getOsLocations(fromTime);
            List<Location> bcnLocations = getBeaconLocations(fromTime);
            this.locations = new ArrayList<>();

            // An OS fix is dropped when it lies within this many ms of the pending beacon fix; the
            // config value is in seconds.
            long minDiffToBeaconLocation = 1000L * mJsonConfig.getLongConfig("minDiffToBeaconLocation");
            boolean dbDone = false;
            boolean bcnDone = false;
            int dbIdx = 0;
            int bcnIdx = 0;
            int dbSize = osLocations.size();
            int bcnSize = bcnLocations.size();

            Location dbLocation = null;
            Location bcnLocation = null;
            long dbTime = 0L;
            long bcnTime = 0L;

            // An empty source starts as done, so the loop only drains the other one.
            if (dbSize == 0) {
                dbDone = true;
            } else {
                dbLocation = osLocations.get(dbIdx);
                dbTime = dbLocation.getTime();
            }

            if (bcnSize == 0) {
                bcnDone = true;
            } else {
                bcnLocation = bcnLocations.get(bcnIdx);
                bcnTime = bcnLocation.getTime();
            }

            while (!dbDone || !bcnDone) {
                // The OS fix is taken when it is earlier than the pending beacon fix or the beacon
                // list is exhausted; on equal times the beacon fix goes first.
                if ((dbTime < bcnTime && !dbDone) || bcnDone) {
                    // Once beacons are exhausted, bcnTime keeps the last beacon fix's time (0 if
                    // there was none). Example with a 30 s limit: against a beacon fix at 100000
                    // ms, an OS fix at 95000 ms differs by 5000 ms and is dropped, while one at
                    // 20000 ms is kept.
                    long timeDiff = Math.abs(dbTime - bcnTime);
                    if (timeDiff > minDiffToBeaconLocation) {
                        this.locations.add(dbLocation);
                    }
                    if (dbIdx < dbSize) {
                        dbIdx++;
                    }
                    if (dbIdx != dbSize) {
                        dbLocation = osLocations.get(dbIdx);
                        dbTime = dbLocation.getTime();
                        continue;
                    } else {
                        dbDone = true;
                    }
                } else {
                    // Beacon fixes are always kept.
                    this.locations.add(bcnLocation);
                    if (bcnIdx < bcnSize) {
                        bcnIdx++;
                    }
                    if (bcnIdx != bcnSize) {
                        bcnLocation = bcnLocations.get(bcnIdx);
                        bcnTime = bcnLocation.getTime();
                        continue;
                    } else {
                        bcnDone = true;
                    }
                }
            }

        } else {
            // Without beacons the DAO list is used as returned.
            this.locations = locationDAO.getOsLocations(fromTime);
        }

        // A copy of the last fix stamped with the current time is appended, so findTripChain can
        // see how long the device has stayed at its last position. With no real fixes nothing is
        // added and 0 is returned.
        if (this.locations.size() > 0) {
            Location last = this.locations.get(this.locations.size() - 1);
            // The Location copy constructor copies all fields, so only the time differs from the
            // last real fix.
            Location artificial = new Location(last);
            artificial.setTime(System.currentTimeMillis());
            this.locations.add(artificial);
        }
        return this.locations.size();
    }

    /**
     * Populates the List activities with all ActivityData between fromTime and toTime.
     *
     * @param fromTime time (ms from epoch) from which activities will be fetched
     * @param toTime   time (ms from epoch) to which activities will be fetched
     * @return size of activities
     */
    public int getActivities(long fromTime, long toTime) {
        ActivityDAO activityDAO = DAOFactory.createActivityDAO(ctx);
        // Phone activities and beacon start/end marker pairs are merged by time; both lists must
        // be in ascending time.
        if (hasBeacons) {
            List<ActivityData> dbActivities = activityDAO.getActivitySegment(fromTime, toTime);
            List<ActivityData> bcnActivities = getBeaconActivities(fromTime, toTime);
            this.activities = new ArrayList<>();

            boolean dbDone = false;
            boolean bcnDone = false;
            int actIdx = 0;
            int bcnIdx = 0;
            int dbSize = dbActivities.size();
            int bcnSize = bcnActivities.size();

            ActivityData dbActivity = null;
            ActivityData bcnActivity = null;
            long actTime = 0L;
            long bcnTime = 0L;

            if (dbSize == 0) {
                dbDone = true;
            } else {
                dbActivity = dbActivities.get(actIdx);
                actTime = dbActivity.getTime();
            }

            if (bcnSize == 0) {
                bcnDone = true;
            } else {
                bcnActivity = bcnActivities.get(bcnIdx);
                bcnTime = bcnActivity.getTime();
            }

            // Main logic for merging activities from phone and beacon sources
            // bcnActivities comes as #bcnSegments x {startTime, endTime}
            while (!dbDone || !bcnDone) {
                // A phone activity goes first only when it is strictly earlier than the pending
                // beacon start marker.
                if ((actTime < bcnTime && !dbDone) || bcnDone) {
                    this.activities.add(dbActivity);
                    if (actIdx < dbSize) {
                        actIdx++;
                    }
                    if (actIdx != dbSize) {
                        dbActivity = dbActivities.get(actIdx);
                        actTime = dbActivity.getTime();
                        continue;
                    } else {
                        dbDone = true;
                    }
                } else {
                    // bcnIdx now points at the end marker of the pair whose start is held in
                    // bcnActivity.
                    bcnIdx++;
                    if (bcnIdx < bcnSize) {
                        // Add segment start
                        this.activities.add(bcnActivity);
                        // and immediately add the segment end, skipping phone activities inside the segment
                        bcnActivity = bcnActivities.get(bcnIdx);
                        bcnTime = bcnActivity.getTime();
                        this.activities.add(bcnActivity);
                        // Phone activities timed before the end marker are dropped. Example:
                        // markers at 1000 and 5000 ms with phone activities at 2000, 4000 and 6000
                        // ms give 1000, 5000, 6000.
                        while (actTime < bcnTime && !dbDone) {
                            actIdx++;
                            if (actIdx < dbSize) {
                                dbActivity = dbActivities.get(actIdx);
                                actTime = dbActivity.getTime();
                            } else {
                                dbDone = true;
                            }
                        }
                        // now pick next segment
                        bcnIdx++;
                        if (bcnIdx < bcnSize) {
                            bcnActivity = bcnActivities.get(bcnIdx);
                            bcnTime = bcnActivity.getTime();
                            continue;
                        } else {
                            bcnDone = true;
                        }
                    } else {
                        // A start marker with no end marker is not added, and beacon merging
                        // stops; the remaining phone activities still come through the first
                        // branch.
                        logger.error("Odd number of bcnActivities! bcnIdx: {}", bcnIdx);
                        bcnDone = true;
                    }
                }
            }

        } else {
            this.activities = activityDAO.getActivitySegment(fromTime, toTime);
        }
        return this.activities.size();
    }

    /**
     * Get the possible locations from VehicleBeacons, parsed from the beacon JSON and sorted by time.
     *
     * @param minTimeMillis locations at or after this time (millis from epoch) are accepted
     */
    public ArrayList<Location> getBeaconLocations(long minTimeMillis) {
        ArrayList<Location> retList = new ArrayList<>();
        if (hasBeacons) {
            // All installations are read, whatever their vehicle_ref. A JSON error ends only the
            // current installation, and its fixes parsed so far are kept.
            for (int j = 0; j < beaconJson.length(); j++) {
                try {
                    JSONObject beacon = beaconJson.getJSONObject(j);
                    JSONArray beaconLocations = beacon.getJSONArray("beacon_locations");
                    for (int i = 0; i < beaconLocations.length(); i++) {
                        JSONObject beaconLoc = beaconLocations.getJSONObject(i);
                        long locTime = beaconLoc.getLong("time");
                        if (locTime >= minTimeMillis) {
                            // Built with an empty provider name; only latitude, longitude and time
                            // come from the JSON.
                            Location loc = new Location("");
                            loc.setLatitude(beaconLoc.getDouble("lat"));
                            loc.setLongitude(beaconLoc.getDouble("long"));
                            loc.setTime(locTime);
                            retList.add(loc);
                        }
                    }
                } catch (JSONException ex) {
                    logger.error("Error in getBeaconLocations parsing JSON: {}", ex.toString());
                }
            }
            // Sorted by time because fixes are appended one installation after another.
            if (retList.size() > 1) {
                Collections.sort(retList, new Comparator<Location>() {
                    @Override
                    public int compare(Location o1, Location o2) {
                        return Long.compare(o1.getTime(), o2.getTime());
                    }
                });
            }
        }
        return retList;
    }

    /**
     * Get the possible activities from VehicleBeacons, as consecutive pairs: {start_time, end_time}
     * That is, index 0 == start, index 1 == end, index 2 == start, ... as one just cannot find a new leg while existing one is ongoing.
     *
     * @param fromTimeMillis all activities, starting this early (millis from epoch), accepted
     * @param toTimeMillis     all activities, ending this late/latest (millis from epoch), accepted
     */
    public ArrayList<ActivityData> getBeaconActivities(long fromTimeMillis, long toTimeMillis) {
        ArrayList<ActivityData> retList = new ArrayList<>();
        if (hasBeacons) {
            // beaconLegs is rebuilt on every call. addVehicleAndBeaconLegs then matches
            // beacon DistanceEntries against the legs from the latest call only.
            beaconLegs = new ArrayList<BeaconLeg>();
            for (int j = 0; j < beaconJson.length(); j++) {
                try {
                    JSONObject beacon = beaconJson.getJSONObject(j);
                    String vehicleRef = beacon.getString("vehicle_ref");
                    // Only installations whose vehicle_ref contains a slash produce legs.
                    if (vehicleRef.contains("/")) {
                        JSONArray beaconLocations = beacon.getJSONArray("beacon_locations");
                        List<Long> legTimes = new ArrayList<>();
                        for (int i = 0; i < beaconLocations.length(); i++) {
                            JSONObject beaconLoc = beaconLocations.getJSONObject(i);
                            long locTime = beaconLoc.getLong("time");
                            // The window is inclusive at both ends.
                            if ((locTime >= fromTimeMillis) && (locTime <= toTimeMillis)) {
                                legTimes.add(locTime);
                            }
                        }
                        // A leg spans the earliest to the latest in-window time; fewer than two
                        // times, or all times equal, give no leg.
                        if (legTimes.size() > 1) {
                            Collections.sort(legTimes);
                            long tmpStart = legTimes.get(0);
                            long tmpEnd = legTimes.get(legTimes.size() - 1);
                            if (tmpEnd > tmpStart) {
                                // Closed leg
                                beaconLegs.add(new BeaconLeg(tmpStart, tmpEnd, vehicleRef));
                            }
                        }
                    }
                } catch (JSONException ex) {
                    logger.error("Error in getBeaconActivities parsing JSON: {}", ex.toString());
                }
            }
            // Sorted with BeaconLeg's natural ordering before any markers are emitted.
            if (beaconLegs.size() > 0) {
                Collections.sort(beaconLegs);
                long tmpEnd = 0L;
                for (BeaconLeg leg : beaconLegs) {
                    // A leg that starts at or before the end of the last emitted leg gets no
                    // markers, though it stays in beaconLegs. Example: legs 1000–5000, 3000–8000
                    // and 9000–9500 give markers 1000, 5000, 9000, 9500.
                    if ((tmpEnd == 0) || (tmpEnd < leg.getTimeStart())) {
                        ActivityData actStart = new ActivityData(leg.getTimeStart());
                        // Both markers carry ACT_BEACON, which calculateDistances detects through
                        // getTypeOfSensedActivity(0).
                        actStart.add(SensedActivity.ACT_BEACON, 0);
                        retList.add(actStart);
                        ActivityData actEnd = new ActivityData(leg.getTimeEnd());
                        actEnd.add(SensedActivity.ACT_BEACON, 0);
                        retList.add(actEnd);
                        tmpEnd = leg.getTimeEnd();
                    }
                }
            }
        }
        return retList;
    }

    /**
     * Find a possible TripChain using this TripChain's locations-list.
     */
    public void findTripChain() {
        if (locations.size() > 0) {
            float tripChainStartMinDist = (float) mJsonConfig.getDoubleConfig("tripChainStartMinDist");
            long tripChainStartMaxTime = 1000L * mJsonConfig.getLongConfig("tripChainStartMaxTime");
            // Start search: the first fix from which another fix within tripChainStartMaxTime lies
            // at least tripChainStartMinDist away.
            int listIdx1 = 0;
            // listIdx2 is never reset, so both indices only move forward and the scan stays
            // linear.
            int listIdx2 = 1;
            boolean stillSearching = true;
            while ((listIdx1 < locations.size()) && stillSearching) {
                Location location1 = locations.get(listIdx1);
                boolean stillInnerLoop = true;
                while ((listIdx2 < locations.size()) && stillInnerLoop) {
                    Location location2 = locations.get(listIdx2);
                    // A fix beyond the time window ends the inner scan without advancing listIdx2,
                    // so it is rechecked against the next listIdx1. Example with 300 s and 200 m:
                    // fixes at 0 s/0 m, 60 s/50 m and 120 s/250 m start the chain at index 0.
                    if ((location2.getTime() - location1.getTime()) <= tripChainStartMaxTime) {
                        if (location1.distanceTo(location2) >= tripChainStartMinDist) {
                            setStart(listIdx1, location1.getTime());
                            stillSearching = false;
                        } else {
                            listIdx2++;
                            continue;
                        }
                    }
                    stillInnerLoop = false;
                }
                listIdx1++;
            }
            // The end search starts two fixes after the one that confirmed movement, and it also
            // runs when no start was found.
            listIdx1 = listIdx2 + 1;
            listIdx2 = listIdx1 + 1;
            float tripChainEndMaxDist = (float) mJsonConfig.getDoubleConfig("tripChainEndMaxDist");
            long tripChainEndMinTime = 1000L * mJsonConfig.getLongConfig("tripChainEndMinTime");
            stillSearching = true;
            // End search: a fix ends the chain when the next fix is at least tripChainEndMinTime
            // later, or when the first fix that much later lies within tripChainEndMaxDist of it.
            while ((listIdx1 < locations.size()) && stillSearching) {
                Location location1 = locations.get(listIdx1);
                listIdx1++;
                // Example with 600 s: a fix at 1000 s followed by one at 1700 s ends the chain at
                // the 1000 s fix. The appended current-time fix lets this hold for a device that
                // has stopped reporting.
                if ((listIdx1 < locations.size()) && ((locations.get(listIdx1).getTime() - location1.getTime()) >= tripChainEndMinTime)) {
                    setEnd(listIdx1 - 1, location1.getTime());
                    stillSearching = false;
                } else {
                    boolean stillInnerLoop = true;
                    while ((listIdx2 < locations.size()) && stillInnerLoop) {
                        Location location2 = locations.get(listIdx2);
                        if ((location2.getTime() - location1.getTime()) >= tripChainEndMinTime) {
                            if (location1.distanceTo(location2) <= tripChainEndMaxDist) {
                                // In this case the end is the later fix listIdx2, not location1.
                                setEnd(listIdx2, location2.getTime());
                                stillSearching = false;
                            }
                            // Whether or not it was near enough, the outer loop moves to the next
                            // location1, and listIdx2 keeps its position.
                            stillInnerLoop = false;
                        } else {
                            listIdx2++;
                        }
                    }
                }
            }
        } else {
            logger.error("findTripChain called with empty locations-array - getLocations not called?");
        }
    }

    /**
     * Finds all areas the test subject has been at. Will use this TripChain's locations, and start- and endLocIdx's
     */
    public void findAreas() {
        // Requires a start index that lies before the end index.
        if ((startLocIdx > -1) && (endLocIdx > startLocIdx)) {
            if (this.mAreaFinder == null) {
                this.mAreaFinder = AreaFinder.getInstance(this.ctx);
            }
            if (areas == null) {
                areas = new ArrayList<>();
            } else {
                areas.clear();
            }
            AreaEntry aEntry = null;
            int areaId = -1;
            AreaResult aResult;
            int aCriteriaId = -1;
            int verCriteriaId;
            int blurCount = 0;
            int blurMax = mJsonConfig.getIntConfig("maxAreasBlurred");
            long tmpTime = 0L;
            // Consecutive fixes with the same area id form one AreaEntry, running from its first
            // fix to the last fix before the id changes; id -1 means no area and creates no entry.
            for (int listIdx = startLocIdx; listIdx <= endLocIdx; listIdx++) {
                Location location = locations.get(listIdx);
                aResult = mAreaFinder.getArea(location.getLatitude(), location.getLongitude());
                int resultId = aResult.getId();
                if (resultId != areaId) {
                    // New area
                    if (areaId != -1) {
                        // old AreaEntry is done
                        aEntry.setEndTime(tmpTime);
                        // Among the first maxAreasBlurred areas closed here, those with criteria 1
                        // are dropped; blurCount counts closed areas whether they are kept or not.
                        boolean blurness = false;
                        if (blurCount < blurMax) {
                            blurCount++;
                            if (aCriteriaId == 1) {
                                blurness = true;
                            }
                        }
                        if (!blurness) {
                            areas.add(aEntry);
                        }
                    }
                    // Criteria is taken even for id -1, but it is replaced as soon as the next
                    // real area starts, before that area is closed.
                    aCriteriaId = aResult.getCriteria();
                    if (resultId != -1) {
                        aEntry = new AreaEntry(location.getTime(), resultId, aCriteriaId);
                    }
                    areaId = resultId;
                }
                tmpTime = location.getTime();
            }
            // The area still open at the chain end is always added here; the trailing pass below
            // may remove it.
            if (areaId != -1) {
                aEntry.setEndTime(tmpTime);
                areas.add(aEntry);
            }
            int idx;
            int verCount = 0;
            int areaSize = areas.size();
            // Trailing pass: the last maxAreasBlurred entries are checked from the end backwards
            // and removed when criteria is 1, and going backwards keeps the unchecked indices
            // valid after a removal. Example with 2: [A(0), B(1), C(1)] becomes [A].
            while (verCount < blurMax) {
                verCount++;
                idx = areaSize - verCount;
                if (idx >= 0) {
                    aEntry = areas.get(idx);
                    verCriteriaId = aEntry.getCriteria();
                    if (verCriteriaId == 1) {
                        areas.remove(idx);
                    }
                }
            }
        } else {
            logger.error("findAreas called without startLocIdx and endLocIdx - findTripChain not called?");
        }
    }

    /**
     * Add all DistanceEntry-indexes as new DistanceLegs in corresponding AreaEntries
     */
    public void addDistanceLegsToAreas() {
        // Both lists must be in time order; distIdx is shared across areas, giving a single
        // forward pass.
        if ((areas.size() > 0) && (distances.size() > 0)) {
            int distIdx = 0;
            long aStart;
            long aEnd;
            long dStart;
            long dEnd;
            for (AreaEntry area : areas) {
                aStart = area.getTimeStart();
                aEnd = area.getTimeEnd();
                boolean stillSearching = true;
                while ((distIdx < distances.size()) && stillSearching) {
                    DistanceEntry distEntry = distances.get(distIdx);
                    dStart = distEntry.getTimeStart();
                    dEnd = distEntry.getTimeEnd();
                    // Overlap test: the leg covers the area, or starts or ends inside it. Example:
                    // area 100–200 s and leg 150–300 s overlap through the leg's start.
                    if (((dStart <= aStart) && (dEnd >= aEnd)) || ((dStart >= aStart) && (dStart <= aEnd)) || ((dEnd >= aStart) && (dEnd <= aEnd))) {
                        area.addDistanceLeg(distIdx);
                    }
                    // Example: leg 150–300 s ends after area 100–200 s, so it stays current and is
                    // also tested against a following area 250–400 s.
                    if (dEnd < aEnd) {
                        // also other DistanceLegs *could* be between the current one and next AreaEntry!
                        distIdx++;
                    } else {
                        // the latest DistanceLeg that *can* be in this or following AreaEntries
                        stillSearching = false;
                    }
                }
            }
        }
    }

    /**
     * Calculate all distances from locations/activities, and populate this TripChain's distances-list.
     */
    public void calculateDistances() {
        // Walks consecutive fix pairs from startLocIdx to endLocIdx. distSum collects metres since
        // startTimeA, and a leg goes to addDistanceEntry when the transport type changes, a gap or
        // speed limit is hit, a non-moving type appears or a beacon segment begins.
        if ((locations.size() > 0) && (activities.size() > 0)) {
            this.distances = new ArrayList<>();
            long distMaxGap = 1000L * mJsonConfig.getLongConfig("maxGapForDistance");
            // Example: 50 m/s becomes 0.05 m/ms, matching the speed below, which is computed as
            // metres over milliseconds.
            double distMaxSpeed = mJsonConfig.getDoubleConfig("maxSpeedForDistance") / 1000.0; // m/s to m/ms
            long maxActivityTimeOutsideLocs = 1000L * mJsonConfig.getLongConfig("maxActivityTimeOutsideLocations");
            int targetActivitySamples = mJsonConfig.getIntConfig("targetActivitySamples");
            double minTripLength = mJsonConfig.getDoubleConfig("minTripLength");
            Location loc1, loc2;
            int locationTransportType, previousTransport;
            double dist, speed, distSum;
            long timeDiff;
            ActivityData actData;
            ActivitySum aSum = new ActivitySum();
            // actIdx advances through activities in step with the fixes, so activities must be in
            // ascending time.
            int actIdx = 0, locIdx, actIdxSearch;
            long startTimeA = 0L, endTimeB;
            locIdx = this.startLocIdx + 1;
            loc1 = null;
            distSum = 0.0;
            previousTransport = -1;
            locationTransportType = -1;
            int beaconLegStartIdx, beaconLegEndIdx;
            // beaconLegEndIdx keeps an end marker already used from being taken as a new segment
            // start.
            beaconLegEndIdx = -1;
            for (; locIdx <= this.endLocIdx; locIdx++) {
                loc1 = locations.get(locIdx - 1);
                loc2 = locations.get(locIdx);
                timeDiff = loc2.getTime() - loc1.getTime();
                dist = loc1.distanceTo(loc2);
                // A zero timeDiff gives Infinity, or NaN when the distance is also 0; the test
                // below uses !(speed > max), so a NaN pair passes.
                speed = dist / timeDiff;
                // Only use location pairs within the gap and speed limits
                if ((timeDiff <= distMaxGap) && !(speed > distMaxSpeed)) {
                    // Skip activities before loc1, looking for a beacon leg start
                    beaconLegStartIdx = -1;
                    while ((beaconLegStartIdx == -1) && (actIdx < activities.size())) {
                        actData = activities.get(actIdx);
                        if (actData.getTime() >= loc1.getTime()) {
                            break;
                        } else if (hasBeacons && (actIdx > beaconLegEndIdx) && (actData.getTypeOfSensedActivity(0) == SensedActivity.ACT_BEACON)) {
                            // The loop ends after this step, leaving actIdx one past the start
                            // marker.
                            beaconLegStartIdx = actIdx;
                        }
                        actIdx++;
                    }
                    // Without a beacon start, actIdx is the first activity at or after loc1, and
                    // the search below runs from there up to loc2.
                    actIdxSearch = actIdx;
                    if (beaconLegStartIdx == -1) {
                        // Sum the activities between both Locations
                        while (actIdxSearch < activities.size()) {
                            actData = activities.get(actIdxSearch);
                            if (actData.getTime() >= loc2.getTime()) {
                                break;
                            } else if (hasBeacons && (beaconLegStartIdx < 0) && (actIdxSearch > beaconLegEndIdx) && (actData.getTypeOfSensedActivity(0) == SensedActivity.ACT_BEACON)) {
                                beaconLegStartIdx = actIdxSearch;
                            }
                            // Activities in [loc1, loc2) are counted into aSum, including a beacon
                            // marker found in that range.
                            aSum.add(actData);
                            actIdxSearch++;
                        }
                    }
                    // A start marker that is the last activity has no end partner, so that case
                    // falls to the normal path.
                    if ((beaconLegStartIdx > -1) && (beaconLegStartIdx < activities.size() - 1)) {
                        // In a beacon leg!
                        if (distSum > minTripLength) {
                            // The leg before the segment keeps the previous locationTransportType
                            // unless aSum holds enough samples to choose a new one.
                            if (aSum.getCount() >= targetActivitySamples) {
                                locationTransportType = aSum.getTopActivity();
                            }
                            addDistanceEntry(startTimeA, loc1.getTime(), locationTransportType, distSum);
                        }
                        distSum = 0.0;
                        aSum.reset();
                        startTimeA = activities.get(beaconLegStartIdx).getTime();
                        // The end marker is taken to be the very next activity, as
                        // getBeaconActivities emits markers in start/end pairs.
                        beaconLegEndIdx = beaconLegStartIdx + 1;
                        actData = activities.get(beaconLegEndIdx);
                        if (actData.getTypeOfSensedActivity(0) != SensedActivity.ACT_BEACON) {
                            logger.error("Beacon-segment end missing! Start index: {}", beaconLegStartIdx);
                        }
                        endTimeB = actData.getTime();
                        distSum = 0.0;
                        // From here locIdx advances inside the segment: each pair up to and
                        // including the first whose loc2 reaches endTimeB adds its distance once,
                        // without the gap and speed checks. If endTimeB is not after startTimeA,
                        // distSum stays 0 and no entry is made.
                        if (endTimeB > startTimeA) {
                            boolean segLoop = true;
                            while (segLoop) {
                                distSum += loc1.distanceTo(loc2);
                                locIdx++;
                                if (locIdx <= this.endLocIdx) {
                                    loc1 = locations.get(locIdx - 1);
                                    loc2 = locations.get(locIdx);
                                    if (loc2.getTime() >= endTimeB) {
                                        distSum += loc1.distanceTo(loc2);
                                        segLoop = false;
                                    }
                                } else {
                                    segLoop = false;
                                    logger.error("Beacon-segment distance calculation escaped! Start activity idx: {}", beaconLegStartIdx);
                                }
                            }
                        }
                        if (distSum > minTripLength) {
                            addDistanceEntry(startTimeA, endTimeB, SensedActivity.ACT_BEACON, distSum);
                        }
                        distSum = 0.0;
                        // Skips past the end marker; the for loop's increment then moves to the
                        // pair after the segment.
                        actIdx = beaconLegStartIdx + 2;
                    } else {
                        // Normal Activities present between Locations.
                        boolean prevDone = false;
                        boolean nextDone = false;
                        boolean keepSearching = true;
                        // With too few samples the window widens alternately, one activity before
                        // actIdx near loc1 and one after actIdxSearch near loc2, until enough are
                        // counted or both sides leave maxActivityTimeOutsideLocs or the list.
                        while ((aSum.getCount() < targetActivitySamples) && keepSearching) {
                            if (!prevDone) {
                                actIdx -= 1;
                            }
                            if (actIdx > -1) {
                                actData = activities.get(actIdx);
                                if (Math.abs(loc1.getTime() - actData.getTime()) <= maxActivityTimeOutsideLocs) {
                                    aSum.add(actData);
                                } else {
                                    prevDone = true;
                                }
                            } else {
                                prevDone = true;
                            }
                            actIdxSearch++;
                            if (actIdxSearch < activities.size()) {
                                actData = activities.get(actIdxSearch);
                                if (Math.abs(actData.getTime() - loc2.getTime()) <= maxActivityTimeOutsideLocs) {
                                    aSum.add(actData);
                                } else {
                                    nextDone = true;
                                }
                            } else {
                                nextDone = true;
                            }
                            if (prevDone && nextDone) {
                                keepSearching = false;
                            }
                        }
                        // The backward step can leave actIdx at -1, so it is clamped before the
                        // next pair reads it.
                        if (actIdx < 0) {
                            actIdx = 0;
                        }
                        locationTransportType = aSum.getTopActivity();
                        aSum.reset();
                        // The range test treats every type constant valued from ACT_STILL to
                        // ACT_UNKNOWN as not moving.
                        if ((locationTransportType >= SensedActivity.ACT_STILL) && (locationTransportType <= SensedActivity.ACT_UNKNOWN)) {
                            // Still, tilting and unknown are filtered out
                            if (distSum > minTripLength) {
                                // The open leg is closed with the type it was built with.
                                addDistanceEntry(startTimeA, loc1.getTime(), previousTransport, distSum);
                            }
                            distSum = 0.0;
                        } else {
                            if (distSum < 0.01) {
                                // No distance collected yet, a new leg starts here
                                startTimeA = loc1.getTime();
                            } else if (locationTransportType != previousTransport) {
                                // Example: walk pairs build distSum with previousTransport set to
                                // walk; a following vehicle pair emits the walk leg ending at loc1
                                // and starts a vehicle leg at loc1.
                                if (distSum > minTripLength) {
                                    addDistanceEntry(startTimeA, loc1.getTime(), previousTransport, distSum);
                                }
                                startTimeA = loc1.getTime();
                                distSum = 0.0;
                            }
                            distSum += loc1.distanceTo(loc2);
                            previousTransport = locationTransportType;
                            // continue skips the reset below, so previousTransport carries into
                            // the next pair only on this path. Gaps, beacon legs and still, tilting
                            // or unknown all clear it.
                            continue;
                        }
                    }
                } else {
                    // Distance is interrupted from maximums
                    if (distSum > minTripLength) {
                        // A gap or speed break closes the open leg at loc1, so the distance across
                        // the jump is never counted.
                        addDistanceEntry(startTimeA, loc1.getTime(), locationTransportType, distSum);
                    }
                    aSum.reset();
                    distSum = 0.0;
                }
                previousTransport = -1;
            }
            // The trailing leg is emitted only with a known transport type other than still,
            // tilting or unknown. Beacon legs were already emitted inside the loop.
            if ((distSum > minTripLength) && (locationTransportType > -1) && ((locationTransportType < SensedActivity.ACT_STILL) || (locationTransportType > SensedActivity.ACT_UNKNOWN))) {
                addDistanceEntry(startTimeA, loc1.getTime(), locationTransportType, distSum);
            }
            // We now have distances, let's add VehicleLegs and BeaconLegs to them
            addVehicleAndBeaconLegs();
        } else {
            logger.error("calculateDistances called with empty locations or activities - getLocations or getActivities not called?");
        }
    }

    /**
     * @return start time of TripChain, in ms from epoch
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return end time of TripChain, in ms from epoch
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @return tempDevice -id of the most recent TripChain
     */
    public String getTempDevice() {
        return tempDevice;
    }

    /**
     * @return Areas visited during the TripChain, if any
     */
    public List<AreaEntry> getAreaList() {
        return areas;
    }

    /**
     * @return Distances detected in the trip-chain, if any
     */
    public List<DistanceEntry> getDistanceList() {
        return distances;
    }

    /**
     * distances must already exist, as calculateDistances creates it before any call; the first
     * entry is always appended.
     */
    private void addDistanceEntry(long startTime, long endTime, int locTransportType, double distance) {
        if (!distances.isEmpty()) {
            if (locTransportType != SensedActivity.ACT_BEACON) {
                // Check if the earlier one is of same type -> merge them
                DistanceEntry latest = distances.get(distances.size() - 1);
                // Only the most recent entry can be a merge candidate.
                if (latest.getActivity() == locTransportType) {
                    long aLength = endTime - startTime;
                    long bLength = latest.getTimeEnd() - latest.getTimeStart();
                    long maxOtherLegLengthForLegMerge = 1000L * mJsonConfig.getLongConfig("maxOtherLegLengthForLegMerge");
                    // Two same-type legs merge when the shorter one is within
                    // maxOtherLegLengthForLegMerge and the gap between them is within
                    // maxGapForLegMerge. Beacon legs are never merged, so
                    // addVehicleAndBeaconLegs can match them by start time.
                    if (Math.min(aLength, bLength) <= maxOtherLegLengthForLegMerge) {
                        // Example with 60 s and 120 s: a walk leg 0–600 s followed by a walk leg
                        // 650–700 s has a shorter length of 50 s and a gap of 50 s, so it merges,
                        // passing end 700 s and its kilometres to mergeLeg.
                        long maxGapForLegMerge = 1000L * mJsonConfig.getLongConfig("maxGapForLegMerge");
                        if ((startTime - latest.getTimeEnd()) <= maxGapForLegMerge) {
                            latest.mergeLeg(endTime, distance / 1000.0);
                            return;
                        }
                    }
                }
            }
        }
        // The stored distance is in kilometres; a same-type leg that fails either limit is
        // appended as a separate entry.
        distances.add((new DistanceEntry(startTime, endTime, locTransportType, distance / 1000.0)));
    }

    private void addVehicleAndBeaconLegs() {
        // A vehicle entry gets a vehicle leg of its locations, a beacon entry its matching beacon leg
        int locIdx = 0;
        for (DistanceEntry de : distances) {
            if ((de.getActivity() == SensedActivity.ACT_IN_VEHICLE) && (locIdx < locations.size())) {
                List<LocationData> vLocs = new ArrayList<>();
                long locTime;
                long endCalcTime;
                // The do-while reads at least one fix and stops after the first fix at or past the
                // entry end; that fix is consumed, so the next vehicle entry starts after it.
                do {
                    Location tmpLoc = locations.get(locIdx);
                    locTime = tmpLoc.getTime();
                    endCalcTime = de.getTimeEnd();
                    if ((locTime >= de.getTimeStart()) && (locTime <= endCalcTime)) {
                        vLocs.add(new LocationData(tmpLoc.getAccuracy(), tmpLoc.getLatitude(), tmpLoc.getLongitude(), locTime));
                    }
                    locIdx++;
                } while ((locTime < endCalcTime) && (locIdx < locations.size()));
                // An entry with no fix inside its times gets no vehicle leg.
                if (!vLocs.isEmpty()) {
                    de.addVehicleLeg(vLocs);
                }
            } else if (de.getActivity() == SensedActivity.ACT_BEACON) {
                int beaconLegIdx = 0;
                boolean stillSearching = true;
                do {
                    // A beacon entry assumes beaconLegs is non-empty. Its start time equals a
                    // BeaconLeg start, because startTimeA came from that leg's start marker.
                    BeaconLeg tmpLeg = beaconLegs.get(beaconLegIdx);
                    // Matching is by exact start time; an entry with no matching leg gets no
                    // beacon leg.
                    if (tmpLeg.getTimeStart() == de.getTimeStart()) {
                        de.addBeaconLeg(tmpLeg);
                        stillSearching = false;
                    } else {
                        beaconLegIdx++;
                        if (beaconLegIdx >= beaconLegs.size()) {
                            stillSearching = false;
                        }
                    }
                } while (stillSearching);
            }
        }
    }

    @Override
    public String toString() {
        // Reports only the indices and times; the Gson fields are not included.
        return "{ startLocIdx=" + this.startLocIdx + " endLocIdx=" + endLocIdx + " startTime=" + this.startTime + " endTime=" + this.endTime + " }";
    }

}
