/*
 * Tracks the beacons seen during ranging, with a confidence per beacon and a time of last change,
 * and exports them for the React Native bridge and Android parcels. scannedBeacon matches a scan
 * result by layout, major and minor. It raises the matching entry and marks every other entry as
 * not seen, or appends a new DetectedBeacon. rangingFinished zeroes all confidences,
 * clearObsoleteBeacons drops zero-confidence entries, and topSorted returns a copy limited to the
 * best maxReportedBeacons. Each mutating method is synchronized on the instance.
 */
package com.braterel.travelsense.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.logging.LoggerManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.seltavo.backgroundbeacon.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class BeaconData implements Parcelable {

    private Long lastUpdated = 0L;
    private ArrayList<DetectedBeacon> beacons = new ArrayList();
    private Logger logger;
    private LocationService mLocationService = null;
    /**
     * Defaults to 3. Only the LocationService constructor reads it from config, so the other
     * constructors, topSorted copies and parcel restores keep 3.
     */
    private int maxReportedBeacons = 3;

    /**
     * Only this constructor sets the location service, the config limit and the logger;
     * lastUpdated starts at the current time.
     */
    public BeaconData(LocationService locationService) {
        this.mLocationService = locationService;
        JSONConfig configs = JSONConfig.getInstance(locationService);
        this.maxReportedBeacons = configs.getIntConfig("maxReportedBeacons");
        this.lastUpdated = System.currentTimeMillis();
        this.logger = LoggerManager.getLogger(BeaconData.class);
    }

    public BeaconData(Long timestamp) {
        this.lastUpdated = timestamp;
    }

    public BeaconData(Long timestamp, ArrayList<DetectedBeacon> detectedBeacons) {
        this.lastUpdated = timestamp;
        // The given list is kept, not copied, so later add calls also change the caller's list.
        this.beacons = detectedBeacons;
    }

    public synchronized void add(DetectedBeacon detectedBeacon) {
        beacons.add(detectedBeacon);
    }

    /**
     * Sorting uses DetectedBeacon's natural ordering on a copy, so this instance's list order is
     * unchanged. Example: with five beacons and a limit of 3, the first three after sorting are
     * returned, with the same lastUpdated.
     */
    public BeaconData topSorted() {
        this.logger = LoggerManager.getLogger(BeaconData.class);
        ArrayList<DetectedBeacon> sortedBeaconList = new ArrayList<DetectedBeacon>(this.beacons);
        Collections.sort(sortedBeaconList);
        ArrayList<DetectedBeacon> sortedArray = new ArrayList<DetectedBeacon>();
        for (int i = 0; i < Math.min(sortedBeaconList.size(), maxReportedBeacons); i++) {
            sortedArray.add(sortedBeaconList.get(i));
        }
        return new BeaconData(this.lastUpdated, sortedArray);
    }

    /**
     * Returns true only when a new entry was appended. A null beacon or layout returns false and
     * changes nothing, including lastUpdated.
     */
    public synchronized boolean scannedBeacon(Beacon beacon, String beaconLayout, int confidence) {
        if (beacon != null && beaconLayout != null) {
            boolean isNew = true;
            lastUpdated = System.currentTimeMillis();
            Integer major = beacon.getMajor();
            Integer minor = beacon.getMinor();

            for (DetectedBeacon b : this.beacons) {
                // An entry must match on layout identifier, major and minor together. The loop
                // does not stop at a match, so every entry with those values is updated and all
                // others are marked as not seen.
                if (b.getIdentifier().equals(beaconLayout) && b.getMajor().equals(major) && b.getMinor().equals(minor)) {
                    isNew = false;
                    b.updateConfidence(confidence);
                } else {
                    b.beaconNotSeen();
                }
            }
            if (isNew) {
                DetectedBeacon newBeacon = new DetectedBeacon(mLocationService, beaconLayout, beacon, confidence);
                this.beacons.add(newBeacon);
            }
            return isNew;
        }
        return false;
    }

    /**
     * Sets every confidence to 0 without removing entries. After this, isEmpty is true, and a
     * following clearObsoleteBeacons removes every entry still at 0.
     */
    public synchronized void rangingFinished() {

        lastUpdated = System.currentTimeMillis();
        for (DetectedBeacon b : this.beacons) {
            b.setConfidence(0);
        }
    }

    public synchronized void clearObsoleteBeacons() {
        // Walks from the end so that remove(i) only shifts entries already visited. lastUpdated
        // changes only when at least one entry is removed.
        for (int i = this.beacons.size() - 1; i >= 0; i--) {
            DetectedBeacon beacon = this.beacons.get(i);
            if (beacon.getConfidence() == 0) {
                this.beacons.remove(i);
                lastUpdated = System.currentTimeMillis();
            }
        }
    }

    public boolean isEmpty() {
        // A list where every entry has confidence 0 or less counts as empty even though
        // numOfDataEntries is above zero.
        if (this.beacons.size() < 1) return true;
        for (DetectedBeacon beacon : this.beacons) {
            if (beacon.getConfidence() > 0) return false;
        }
        return true;
    }

    public int numOfDataEntries() {
        return beacons != null ? beacons.size() : 0;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public DetectedBeacon getDetectedBeacon(int entryNum) {

        if (entryNum > -1 && entryNum < numOfDataEntries()) {
            return beacons.get(entryNum);
        } else {
            return null;
        }
    }

    public List<DetectedBeacon> getAll() {
        return beacons;
    }

    /**
     * Moves lastUpdated and each entry's lastDetectedAt by the same offset; a negative offset
     * moves them back.
     */
    public synchronized void shiftTimes(long offset) {
        this.lastUpdated += offset;
        for (DetectedBeacon beacon : beacons) {
            beacon.setLastDetectedAt(beacon.getLastDetectedAt() + offset);
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < this.numOfDataEntries(); i++) {
            DetectedBeacon beacon = this.getDetectedBeacon(i);
            if (i > 0) str.append("\n");
            str.append(beacon.toString());
        }
        return str.toString();
    }

    public WritableMap toMap() {
        WritableMap obj = Arguments.createMap();
        // Sent as a double, like the activity time. The beacons key appears only when there is at
        // least one entry.
        obj.putDouble("time", lastUpdated);
        if (this.numOfDataEntries() > 0) {
            WritableArray beaconArray = Arguments.createArray();
            for (int i = 0; i < this.numOfDataEntries(); i++) {
                beaconArray.pushMap(getDetectedBeacon(i).toMap());
            }
            obj.putArray("beacons", beaconArray);
        }
        return obj;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconData other = (BeaconData) o;

        if (this.beacons.size() != other.beacons.size()) return false;
        List<DetectedBeacon> beacons = this.getAll();
        List<DetectedBeacon> otherBeacons = other.getAll();

        for (int i = 0; i<beacons.size(); i++){
          DetectedBeacon beacon = beacons.get(i);
          if (!beacon.equals(otherBeacons.get(i)))
              return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        List<DetectedBeacon> beacons = this.getAll();
        int result = 0;
        for (int i = 0; i<beacons.size(); i++){
            DetectedBeacon beacon = beacons.get(i);
            long temp = beacon.hashCode();
            // Entries are combined in list order, matching equals, which also compares by
            // position.
            result = 31 * result + (int) (temp ^ (temp >>> 32));
        }

        return result;
    }

    public static final Parcelable.Creator<BeaconData> CREATOR = new Parcelable.Creator<BeaconData>() {
        @Override
        public BeaconData createFromParcel(Parcel in) {
            // Only the timestamp and the list cross the parcel, in the order writeToParcel writes
            // them. The restored instance has no logger or location service.
            BeaconData instance = new BeaconData(in.readLong());
            instance.beacons = in.createTypedArrayList(DetectedBeacon.CREATOR);
            return instance;
        }

        @Override
        public BeaconData[] newArray(int size) {
            return new BeaconData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lastUpdated);
        dest.writeTypedList(beacons);
    }
}
