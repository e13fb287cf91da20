/*
 * Records one stay in a single area: its start time, a later end time, a fixed layer, the area id
 * and the indexes of distance legs. Gson serializes these under snake_case names. The criteria and
 * the rounding helper are transient, so they are left out of the JSON. timeEnd stays 0 until
 * setEndTime is called, so roundValues, which rounds both times to a quarter, belongs after that
 * call.
 */
package com.braterel.travelsense.local_tripchain;

import com.braterel.travelsense.util.RoundTime;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents intervals during which the traveller was in single area
 */
public class AreaEntry {
    @SerializedName("time_start")
    private long timeStart;
    @SerializedName("time_end")
    private long timeEnd;
    @SerializedName("layer")
    private int layer;
    @SerializedName("area_id")
    private int areaId;
    private transient RoundTime mRoundTime = new RoundTime();
    @SerializedName("distance_legs")
    private List<Integer> distanceLegs;
    private transient int areaCriteria;

    public AreaEntry(long timeStart, int areaId, int areaCriteria) {
        this.timeStart = timeStart;
        // Layer is not a parameter; every entry takes AreaFinder.LAYER_ID, which is 100.
        this.layer = AreaFinder.LAYER_ID;
        this.areaId = areaId;
        this.areaCriteria = areaCriteria;
        this.distanceLegs = new ArrayList<>();
    }

    public void setEndTime(long endTime) {
        this.timeEnd = endTime;
    }

    public void addDistanceLeg(int distanceIndex) {
        distanceLegs.add(distanceIndex);
    }

    public long getTimeStart() {
        return timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public int getAreaId() {
        return areaId;
    }

    public int getCriteria() {
        return areaCriteria;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this entry.
     */
    public List<Integer> getDistanceLegs() {
        return distanceLegs;
    }

    public void roundValues() {
        this.timeStart = mRoundTime.roundQuarter(this.timeStart);
        this.timeEnd = mRoundTime.roundQuarter(this.timeEnd);
    }

    @Override
    public String toString() {
        return "{ " +
                "timeStart=" + timeStart +
                " timeEnd=" + timeEnd +
                " layer=" + layer +
                " areaId=" + areaId +
                " distanceLegs=" + distanceLegs +
                " areaCriteria=" + areaCriteria +
                " }";
    }
}
