/*
 * Callback surface through which background code reports to the plugin host: location, activity
 * and beacon updates with their stored counts, plus connectivity, authorization, mobility and
 * service state. It also carries status and debug messages, threshold changes, start completion
 * and errors. It hands out the Android Context and Activity, and returns replies to bridge
 * requests as React Native maps and arrays.
 */
package com.braterel.travelsense.bgloc;

import android.app.Activity;
import android.content.Context;

import com.braterel.travelsense.data.BackgroundLocation;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.TSServiceState;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public interface PluginDelegate {
    void onLocationPause();
    void onLocationResume();
    void onConnectivityChanged(int connectivity);
    void onAuthorizationChanged(int authorizationStatus);
    void onLocationChanged(BackgroundLocation location);
    void onLocationsCountChanged(int locationsCount);
    void onActivityChanged(ActivityData activity);
    void onActivitiesCountChanged(int activitiesCount);
    void onBeaconChanged(BeaconData beacon);
    void onBeaconsCountChanged(int beaconsCount);
    void onMobilityStateChanged(int mobilityState);
    void onTaViUserIdUpdated(String userId);
    void onServiceStateChanged(TSServiceState state);
    void onStatusMsgUpdated(String msg);
    void onTaViDebugMsgUpdated(String msg);
    void onCurrSyncThresholdChanged(int newValue);
    void onCurrBeaconThresholdChanged(int newValue);
    void onStartComplete();
    void onError(PluginError error);
    Context getContext();
    Activity getActivity();

    /**
     * Takes no arguments, so the implementer supplies the statistics from its own state.
     */
    void sendTripChainStatistics();

    /**
     * Both reply methods take the error map first, null on success, and the payload to send back
     * second.
     */
    void replyTSConnection(WritableMap error, WritableMap connection);
    void replyNearby(WritableMap error, WritableArray contexts);
}
