/*
 * Pairs the connectivity outcome of an upload with an optional JSON body. The one-argument
 * constructor leaves the body null, and toString then reports "no message" instead of printing it.
 */
package com.braterel.travelsense.util;

import org.json.JSONObject;

public class UploadResponse {
    /**
     * Stays null unless the two-argument constructor supplied a body, so getResponseObject can
     * return null.
     */
    private JSONObject responseObject = null;
    private final TSConnectivityState responseConnectivity;

    public UploadResponse(TSConnectivityState connectivityState) {
        this.responseConnectivity = connectivityState;
    }

    public UploadResponse(TSConnectivityState connectivityState, JSONObject o) {
        this.responseConnectivity = connectivityState;
        this.responseObject = o;
    }

    public TSConnectivityState getConnectivityResult() {
        return this.responseConnectivity;
    }

    public JSONObject getResponseObject() {
        return this.responseObject;
    }

    @Override
    public String toString() {
        if (responseObject == null) {
            return "UploadResponse connectivity={" + responseConnectivity.toString() + "} no message";
        }
        else {
            return "UploadResponse connectivity={" + responseConnectivity.toString() + "} "
                    + "message={" + this.responseObject + "}";
        }
    }
}
