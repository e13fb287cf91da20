/*
 * Builds an axis-aligned latitude/longitude bounding box around a list of [longitude, latitude]
 * points and tags it with an area id and a criteria value. The points are read either from a
 * streaming JsonReader or from a JSONArray. Both constructors and extendWithRectangle grow the box
 * through extendBounds, and isIn tests a point against it.
 */
package com.braterel.travelsense.util;

import android.util.JsonReader;

import com.braterel.travelsense.logging.LoggerManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;

public class Rectangle {

    private final static int I_LAT = 1;
    private final static int I_LNG = 0;

    /**
     * The starting bounds are inverted, with each min above its max, so the box starts empty. The
     * first point replaces all four values, and until then isIn is false for every point.
     */
    private double latMin = 100;
    private double latMax = -100;
    private double longMin = 200;
    private double longMax = -200;

    private int areaId = -1;
    private int criteria = -1;

    public Rectangle() {

    }

    /**
     * The reader must already be inside the outer array. This constructor reads points until that
     * array is exhausted and leaves closing it to the caller. On an IOException the points read so
     * far are kept, and the ids are still set.
     */
    public Rectangle(JsonReader reader, int areaId, int criteria) {
        Logger logger = LoggerManager.getLogger(Rectangle.class);

        try {
            // Read array
            while (reader.hasNext()) {
                // Read point
                reader.beginArray();
                double lng = reader.nextDouble();
                double lat = reader.nextDouble();
                extendBounds(lat, lat, lng, lng);
                reader.endArray();
            }
        } catch (IOException e) {
            logger.error("Exception while trying to retrieve area coordinates: {}", e.toString());
        }

        this.areaId = areaId;
        this.criteria = criteria;
    }

    public Rectangle(JSONArray jsonArray, int areaId, int criteria) {
        Logger logger = LoggerManager.getLogger(Rectangle.class);

        double lat, lng;
        int count = jsonArray.length();

        for (int i = 0; i < count; i++) {
            try {
                JSONArray point = jsonArray.getJSONArray(i);
                // Each point is [lng, lat], read at index 0 and then index 1. A malformed point is
                // logged and skipped, and later points are still read.
                lat = point.getDouble(I_LAT);
                lng = point.getDouble(I_LNG);
                extendBounds(lat, lat, lng, lng);
            } catch (JSONException e) {
                logger.error("Exception while trying to retrieve area coordinates: {} from an array length: {}",
                        e.toString(), jsonArray.length());
            }
        }

        this.areaId = areaId;
        this.criteria = criteria;
    }

    public void extendWithRectangle(Rectangle rectangle) {
        extendBounds(rectangle.getLatMin(), rectangle.getLatMax(), rectangle.getLongMin(), rectangle.getLongMax());
    }

    public boolean isIn(double lat, double lng) {
        // Bounds are half-open. For points (60.1, 24.9) and (60.2, 25.0) given as (lat, lng),
        // isIn(60.15, 24.95) is true, but isIn(60.2, 25.0) is false even though that point helped
        // build the box.
        return lat >= latMin && lat < latMax && lng >= longMin && lng < longMax;
    }

    public double getLatMin() {
        return this.latMin;
    }

    public double getLatMax() {
        return this.latMax;
    }

    public double getLongMin() {
        return this.longMin;
    }

    public double getLongMax() {
        return this.longMax;
    }

    public int getAreaId() {
        return this.areaId;
    }

    public int getCriteria() {
        return this.criteria;
    }

    private void extendBounds(double latMin, double latMax, double longMin, double longMax) {
        this.latMin = Math.min(this.latMin, latMin);
        this.latMax = Math.max(this.latMax, latMax);
        this.longMin = Math.min(this.longMin, longMin);
        this.longMax = Math.max(this.longMax, longMax);
    }

    @Override
    public String toString() {
        return "{ " + "(" + latMin + "," + latMax + ")" + "-" +
                "(" + longMin + "," + longMax + ")" + "  areaId=" + areaId + " criteria=" + criteria + " }";
    }
}
