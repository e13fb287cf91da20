/*
 * Holds one temporary device ID and its start time, which Gson serialises under the keys "id" and
 * "time_start" for a poll request.
 */
package fi.telberix.tavi.data;

import com.google.gson.annotations.SerializedName;

public class TempDeviceForPoll {
    @SerializedName("id")
    private String tempDevice;

    @SerializedName("time_start")
    private long timeStart;

    public TempDeviceForPoll(String tempDevice, long timeStart) {
        this.tempDevice = tempDevice;
        this.timeStart = timeStart;
    }
}
