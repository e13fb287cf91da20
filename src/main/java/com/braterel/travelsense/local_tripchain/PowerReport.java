/*
 * Carries power and time figures for the still and active states, plus an operating system code,
 * serialized by Gson under the keys given by @SerializedName. All values are fixed at construction
 * and there are no setters.
 */
package com.braterel.travelsense.local_tripchain;

import com.google.gson.annotations.SerializedName;

public class PowerReport {
    @SerializedName("operating_system")
    private int operatingSystem;
    @SerializedName("still_power")
    private long stillPower;
    @SerializedName("still_time")
    private long stillTime;
    @SerializedName("active_power")
    private long activePower;
    @SerializedName("active_time")
    private long activeTime;

    /**
     * Watch the argument order: the operating system code comes last here, while its field comes
     * first.
     */
    public PowerReport(long stillPower, long stillTime, long activePower, long activeTime, int operatingSystem) {
        this.operatingSystem = operatingSystem;
        this.stillPower = stillPower;
        this.stillTime = stillTime;
        this.activePower = activePower;
        this.activeTime = activeTime;
    }

    public long getStillPower() { return this.stillPower; }
    public long getStillTime() { return this.stillTime; }
    public long getActivePower() { return this.activePower; }
    public long getActiveTime() { return this.activeTime; }

    /**
     * Builds a debug string of the four power and time values only; the operating system code is
     * not printed.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{ ");
        buf.append("stillPower=");
        buf.append(this.stillPower);
        buf.append(" stillTime=");
        buf.append(this.stillTime);
        buf.append(" activePower=");
        buf.append(this.activePower);
        buf.append(" activeTime=");
        buf.append(this.activeTime);
        buf.append(" }");
        return buf.toString();
    }
}
