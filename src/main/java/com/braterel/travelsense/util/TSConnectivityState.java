/*
 * Connection states reported around uploads, each with a display label that toString returns in
 * place of the constant name.
 */
package com.braterel.travelsense.util;

public enum TSConnectivityState {
    UNKNOWN ("Unknown"),
    NO_RESPONSE ("No response"),
    ERROR_FROM_SERVER ("Error from Server"),
    CONNECTED("Connected"),
    UPLOADING("Uploading"),
    AUTHORIZATION_FAILURE ("Authorization failure");

    /**
     * The number is the declaration position, so UNKNOWN is 0 and AUTHORIZATION_FAILURE is 5;
     * reordering the constants changes every value.
     */
    public static int getConnectivityStateInt(TSConnectivityState c) {
        return c.ordinal();
    }

    private String label;

    private TSConnectivityState(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
