/*
 * Tracks one detected beacon's identity and a confidence score that rises and falls with its
 * signal and absence. The location-service constructor turns the first signal strength into a
 * score and reads the tuning settings from JSONConfig. After that, updateConfidence blends each
 * new reading into the score, and beaconNotSeen lowers it once the beacon has been silent too
 * long. compareTo ranks beacons, toMap exports one to React Native, and the Parcelable members
 * carry the five identity and state fields between components.
 */
package com.braterel.travelsense.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.braterel.travelsense.bgloc.LocationService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.seltavo.backgroundbeacon.beacon.Beacon;

public class DetectedBeacon implements Parcelable, Comparable<DetectedBeacon> {

    private String identifier;
    private Integer major;
    private Integer minor;
    /**
     * Score kept between CONFIDENCE_MIN and CONFIDENCE_MAX by rssiToConfidence and by the clamp in
     * beaconNotSeen.
     */
    private Integer confidence = 0;
    private Long lastDetectedAt = 0L;

    private final int CONFIDENCE_MIN = 0;
    private final int CONFIDENCE_MAX = 100;

    /**
     * These defaults apply only to objects built by the five-argument constructor, which includes
     * every object recreated from a Parcel, because only the service constructor reads the
     * settings.
     */
    private int beaconNotFoundDeduction = 20;
    private int beaconConfidenceAvgRatio = 2;
    private Long halfReportingInterval = 15000L;
    private int rssiToConfidenceDelta = 120;

    public static final Parcelable.Creator<DetectedBeacon> CREATOR = new Parcelable.Creator<DetectedBeacon>() {
        public DetectedBeacon createFromParcel(Parcel in) {
            return new DetectedBeacon(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readLong());
        }

        public DetectedBeacon[] newArray(int size) {
            return new DetectedBeacon[size];
        }
    };

    public DetectedBeacon(LocationService context, String identifier, Beacon beacon, int rssi) {
        this.identifier = identifier;
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.confidence = rssiToConfidence(rssi);
        this.lastDetectedAt = System.currentTimeMillis();

        //Settings for updating the confidence
        JSONConfig conf = JSONConfig.getInstance(context);
        this.beaconNotFoundDeduction = conf.getIntConfig("beaconNotFoundDeduction");
        this.beaconConfidenceAvgRatio = conf.getIntConfig("beaconConfidenceAvgRatio");
        // A configured value of 30 gives 15000, the same as the default, and it is compared
        // against millisecond clock differences.
        this.halfReportingInterval = conf.getLongConfig("beaconReportingTimerInterval") * 500;
        this.rssiToConfidenceDelta = conf.getIntConfig("rssiToConfidenceDelta");
    }

    public DetectedBeacon(String identifier, Integer major, Integer minor, Integer confidence, Long lastDetectedAt) {
        this.identifier = identifier;
        this.major = major;
        this.minor = minor;
        this.confidence = confidence;
        this.lastDetectedAt = lastDetectedAt;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public Integer getConfidence() {
        return confidence;
    }

    public void setConfidence(Integer confidence) {
        this.confidence = confidence;
    }

    public Integer updateConfidence(int rssi) {
        // Weighted average in tenths with integer division: with ratio 2, an old score of 50 and a
        // new reading worth 80 give (160 + 400) / 10 = 56.
        confidence = ((beaconConfidenceAvgRatio * rssiToConfidence(rssi)) + ((10 - beaconConfidenceAvgRatio) * confidence)) / 10;
        lastDetectedAt = System.currentTimeMillis();
        return confidence;
    }

    public Long getLastDetectedAt() {
        return lastDetectedAt;
    }

    public void setLastDetectedAt(Long lastDetectedAt) {
        this.lastDetectedAt = lastDetectedAt;
    }

    public Integer beaconNotSeen() {
        // Nothing is deducted until this much time has passed since the last detection.
        if ((System.currentTimeMillis() - lastDetectedAt) > halfReportingInterval) {
            confidence -= beaconNotFoundDeduction;
            if (confidence < CONFIDENCE_MIN) { confidence = CONFIDENCE_MIN; }
        }
        return confidence;
    }

    /**
     * Orders by confidence from high to low, then by major and minor from low to high, so the
     * strongest beacon sorts first.
     */
    @Override
    public int compareTo(DetectedBeacon beacon) {
        if (!beacon.confidence.equals(confidence)) {
            return (beacon.confidence - confidence);
        } else {
            if (!beacon.major.equals(major)) {
                return (major - beacon.major);
            } else {
                return (minor - beacon.minor);
            }
        }
    }

    public WritableMap toMap() {
        WritableMap bdm = Arguments.createMap();
        bdm.putString("identifier", identifier);
        bdm.putInt("major", major);
        bdm.putInt("minor", minor);
        bdm.putInt("confidence", confidence);
        // WritableMap has no long setter, so the millisecond timestamp is passed as a double.
        bdm.putDouble("time", lastDetectedAt);
        return bdm;
    }

    /**
     * Shifts RSSI by the delta and clamps the result to 1 to 100. For example, -70 with delta 120
     * gives 50, and -130 gives 1. A reading of 0 also maps to 1, so a known beacon never scores 0.
     */
    private int rssiToConfidence(int rssi) {
        if (rssi == 0) {
            rssi = CONFIDENCE_MIN + 1;
        } else {
            rssi = Math.max(rssi + rssiToConfidenceDelta, CONFIDENCE_MIN + 1);
        }
        return Math.min(rssi, CONFIDENCE_MAX);
    }

    public String toString() {
        return identifier + "-" + major.toString() + "-" + minor.toString() + " (" + confidence + "%)";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order in CREATOR: string, three ints, then a long.
        parcel.writeString(this.identifier);
        parcel.writeInt(this.major);
        parcel.writeInt(this.minor);
        parcel.writeInt(this.confidence);
        parcel.writeLong(this.lastDetectedAt);
    }
}
