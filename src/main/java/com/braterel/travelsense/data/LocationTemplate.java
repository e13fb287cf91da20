/*
 * Contract for turning a location into JSON, plus an emptiness check.
 */
package com.braterel.travelsense.data;

import org.json.JSONException;

public interface LocationTemplate {

    boolean isEmpty();

    Object locationToJson(BackgroundLocation l) throws JSONException;
}
