/*
 * Holds one leg of movement for Gson to serialize under the snake_case keys given by
 * @SerializedName. A leg has a start and end time in epoch milliseconds, an activity code and a
 * distance in kilometres. It may also carry a vehicle point list and a beacon leg, which are
 * attached after construction and are null until then. mergeLeg lets a caller fold a following leg
 * into this one, and roundValues coarsens times and distance before the entry is reported.
 */
package com.braterel.travelsense.local_tripchain;

import com.braterel.travelsense.util.LocationData;
import com.braterel.travelsense.util.RoundTime;
import com.braterel.travelsense.util.TimeUtil;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DistanceEntry {

    /**
     * Marked transient so Gson leaves the rounding helper out of the JSON output.
     */
    private transient RoundTime mRoundTime;

    @SerializedName("time_start")
    private long timeStart;
    @SerializedName("time_end")
    private long timeEnd;
    @SerializedName("activity")
    private int activity;
    @SerializedName("km")
    private double km;
    @SerializedName("vehicle_leg")
    private List<LocationData> vehiclePoints;
    @SerializedName("beacon_leg")
    private BeaconLeg beaconLeg;

    public DistanceEntry(long timeStart, long timeEnd, int activity, double km) {
        mRoundTime = new RoundTime();
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.activity = activity;
        this.km = km;
        this.vehiclePoints = null;
        this.beaconLeg = null;
    }

    public void addVehicleLeg(List<LocationData> vehicleLeg) {
        this.vehiclePoints = vehicleLeg;
    }

    public void addBeaconLeg(BeaconLeg beaconLeg) {
        this.beaconLeg = beaconLeg;
    }

    /**
     * Each time is rounded only when its flag is set, so a caller can keep a boundary exact.
     * Distance is always rounded to one decimal, and anything under 1 km is reported as 0.5. For
     * example, 2.46 becomes 2.5, while 0.04 becomes 0.0 and then 0.5.
     */
    public void roundValues(boolean roundTimeStart, boolean roundTimeEnd) {
        if (roundTimeStart) {
            this.timeStart = mRoundTime.roundQuarter(this.timeStart);
        }
        if (roundTimeEnd) {
            this.timeEnd = mRoundTime.roundQuarter(this.timeEnd);
        }

        this.km = Math.round(this.km * 10d) / 10d;
        if (this.km < 1) this.km = 0.5;
    }

    public int getActivity() { return this.activity; }

    public long getTimeEnd() { return this.timeEnd; }

    public long getTimeStart() { return this.timeStart; }

    public boolean hasBeaconLeg() { return this.beaconLeg != null; }

    /**
     * Extends this leg to endTime and adds the distance; start time, activity and any attached
     * legs stay as they were.
     */
    public void mergeLeg(long endTime, double kilometers) {
        this.timeEnd = endTime;
        this.km += kilometers;
    }

    public List<LocationData> getVehiclePoints() { return this.vehiclePoints; }

    /**
     * Times are printed through TimeUtil, and the optional legs appear only when set.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{ timeStart=");
        buf.append(TimeUtil.msSinceEpochToString(this.timeStart));
        buf.append(" timeEnd=");
        buf.append(TimeUtil.msSinceEpochToString(this.timeEnd));
        buf.append(" activity=");
        buf.append(this.activity);
        buf.append(" km=");
        buf.append(this.km);
        if (this.vehiclePoints != null) {
            buf.append(" vehicle points=");
            buf.append(this.vehiclePoints);
        }
        if (this.beaconLeg != null) {
            buf.append(" beacon leg=");
            buf.append(this.beaconLeg);
        }
        buf.append(" }");
        return buf.toString();
    }

}
