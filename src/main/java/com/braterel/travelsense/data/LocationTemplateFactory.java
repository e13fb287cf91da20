package com.braterel.travelsense.data;

import java.util.LinkedHashMap;

public class LocationTemplateFactory {
    /**
     * The template a raw batch is written with: one JSON object per location, each key filled
     * from its placeholder by BatchManager.
     */
    public static LocationTemplate getDefault() {
        // LinkedHashMap keeps insertion order, so the keys appear in each JSON object in this
        // order.
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        // Every value must be a placeholder that BackgroundLocation.getValueForKey knows. A new
        // placeholder needs a case there too.
        attributes.put("id", "@id");
        attributes.put("provider", "@provider");
        attributes.put("locationProvider", "@locationProvider");
        attributes.put("time", "@time");
        attributes.put("latitude", "@latitude");
        attributes.put("longitude", "@longitude");
        attributes.put("accuracy", "@accuracy");
        attributes.put("speed", "@speed");
        attributes.put("bearing", "@bearing");
        attributes.put("altitude", "@altitude");
        attributes.put("radius", "@radius");
        return new HashMapLocationTemplate(attributes);
    }
}
