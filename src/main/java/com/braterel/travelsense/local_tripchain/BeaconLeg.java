/*
 * Holds one time interval tied to a vehicle beacon reference, and Gson serializes it with
 * snake_case names. compareTo orders legs by start time only, so sorting a list arranges the legs
 * chronologically. Two legs with equal starts compare as 0 whatever their end times or vehicles.
 */
package com.braterel.travelsense.local_tripchain;

import com.braterel.travelsense.util.TimeUtil;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a time interval associated with a vehicle beacon.
 */
public class BeaconLeg implements Comparable<BeaconLeg> {
    @SerializedName("time_start")
    private long timeStart;
    @SerializedName("time_end")
    private long timeEnd;
    @SerializedName("vehicle_ref")
    private String vehicleRef;

    public BeaconLeg(long timeStart, long timeEnd, String vehicleRef) {
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.vehicleRef = vehicleRef;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public String getVehicleRef() {
        return vehicleRef;
    }

    @Override
    public int compareTo(BeaconLeg leg) {
        return Long.compare(this.timeStart, leg.timeStart);
    }

    @Override
    public String toString() {
        // Formats both times with TimeUtil for readable logs; the vehicle reference is printed as
        // is, which shows "null" when it is absent.
        return "{" +
                "from: " + TimeUtil.msSinceEpochToString(timeStart) +
                " to: " + TimeUtil.msSinceEpochToString(timeEnd) +
                " vehicle: " + vehicleRef +
                "}";
    }
}
