/*
 * A plain value that Gson writes under the SerializedName keys; it has no getters, so its fields
 * are read only by Gson's reflection and by toString.
 */
package com.braterel.travelsense.util;

import com.google.gson.annotations.SerializedName;

/**
 * One point of a vehicle leg as sent to the server inside the processed-data packet.
 */
public class LocationData {
    /**
     * Each SerializedName fixes the JSON key the server receives, so renaming a field in Java
     * leaves the key unchanged.
     */
    @SerializedName("accuracy")
    private float accuracy;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("time")
    private long time;

    public LocationData(float accuracy, double latitude, double longitude, long time) {
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    @Override
    public String toString() {
        return "LocationData{" + latitude + "," + longitude + " acc=" + accuracy + " time=" + time + "}";
    }
}
