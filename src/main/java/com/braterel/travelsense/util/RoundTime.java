package com.braterel.travelsense.util;

public class RoundTime {
    public RoundTime() {
    }

    /**
     * Rounds the time to the nearest quarter
     * @param timeStamp the time in milliseconds
     * @return the timeStamp of the nearest quarter of that hour
     */
    public long roundQuarter(long timeStamp) {
        long quarterInMillis = 15 * 60 * 1000;
        long rounded = timeStamp - (timeStamp % quarterInMillis);
        // Rounds up from 8 whole minutes into the quarter; for example 7:59.999 past the quarter
        // rounds down, and 8:00 rounds up to the next quarter.
        if ((timeStamp % quarterInMillis) / (60 * 1000) >= 8) {
            rounded += quarterInMillis;
        }
        return rounded;
    }

}
