/*
 * Runs one full upload of pending locations, activities and beacons and then settles their stored
 * state by the result. performSync gets the JSON from BatchManager.createBatch with the default
 * template and posts it to the configured syncUrl with the configured headers plus an x-batch-id.
 * On CONNECTED it calls the delete-sending-and-sent method of all three DAOs, and on any other
 * upload result or a batch build error it calls their restore-sending-to-valid methods. Only the
 * HTTP status is used; the response body is not read.
 */
package com.braterel.travelsense.uploader;

import android.content.Context;

import com.braterel.travelsense.bgloc.HttpPostService;
import com.braterel.travelsense.bgloc.UploadingCallback;
import com.braterel.travelsense.data.ActivityDAO;
import com.braterel.travelsense.data.BeaconDAO;
import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.data.LocationDAO;
import com.braterel.travelsense.data.LocationTemplateFactory;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.TSConnectivityState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class LocationSync implements UploadingCallback {
    private Context mContext;
    private BatchManager batchManager;
    private JSONConfig mJsonConfig;
    private Logger logger;

    public LocationSync(Context context) {
        mContext = context;
        logger = LoggerManager.getLogger(LocationSync.class);
        batchManager = new BatchManager(mContext);
        mJsonConfig = JSONConfig.getInstance(mContext);
    }

    /**
     * Returns UNKNOWN without any upload when the batch cannot be built or is empty; otherwise it
     * returns the state from uploadBatch after the DAO follow-up.
     */
    public TSConnectivityState performSync(){
        // Taken before the batch is built and used both as the x-batch-id header and in the start
        // log line.
        Long batchStartMillis = System.currentTimeMillis();
        String batchString;
        LocationDAO locationDAO = DAOFactory.createLocationDAO(mContext);
        ActivityDAO activityDAO = DAOFactory.createActivityDAO(mContext);
        BeaconDAO beaconDAO = DAOFactory.createBeaconDAO(mContext);

        try {
            batchString = batchManager.createBatch(LocationTemplateFactory.getDefault());
        } catch (IOException e) {
            logger.error("Failed to create batch: {}", e.getMessage());
            // All three restore calls run on a build failure, since the JSON error gives no hint
            // of which section failed.
            locationDAO.restoreSendingLocationsToValid();
            activityDAO.restoreSendingActivitiesToValid();
            beaconDAO.restoreSendingBeaconsToValid();
            return TSConnectivityState.UNKNOWN;
        }

        // On an empty batch no DAO delete or restore call is made.
        if (batchString.isEmpty()) {
            logger.info("Nothing to sync");
            return TSConnectivityState.UNKNOWN;
        }

        logger.info("Syncing startAt: {}", batchStartMillis);

        // The sync URL is taken from config as is, unlike BeaconSync, which builds its path from
        // serverAddress and the API version.
        String syncUrl = mJsonConfig.getStringConfig("syncUrl");
        HashMap headerMap = new HashMap();
        JSONObject httpHeaderMap = mJsonConfig.getObjectConfig("httpHeader");
        if (httpHeaderMap != null){
            try {
                // Same header copy as BeaconSync: each key of httpHeader becomes a header, and a
                // JSONException ends the loop while keeping what was already added.
                for (Iterator<String> iterator = httpHeaderMap.keys(); iterator.hasNext();) {
                    String key = iterator.next();
                    headerMap.put(key, httpHeaderMap.getString(key));
                }
            } catch (JSONException e) {
                logger.error("JSONException in parsing httpHeader from config: {}", e);
            }
        }
        // Overrides any configured x-batch-id with the batch start millis taken at the top of this
        // method.
        headerMap.put("x-batch-id", String.valueOf(batchStartMillis));
        TSConnectivityState state = uploadBatch(batchString, syncUrl, headerMap);
        // Only CONNECTED, meaning HTTP 200 or 201, leads to the deletes; all three DAOs are
        // cleared together.
        if (state == TSConnectivityState.CONNECTED) {
            logger.info("Batch sync successful");
            locationDAO.deleteSendingAndSentLocations();
            activityDAO.deleteSendingAndSentActivities();
            beaconDAO.deleteSendingAndSentBeacons();
        } else {
            // Also reached for AUTHORIZATION_FAILURE and NO_RESPONSE, not only server errors, and
            // in each case all three DAOs are restored.
            logger.warn("Batch sync failed due to server error");
            locationDAO.restoreSendingLocationsToValid();
            activityDAO.restoreSendingActivitiesToValid();
            beaconDAO.restoreSendingBeaconsToValid();
        }
        return state;
    }

    /**
     * Maps the status code to a state without reading the body: 200 and 201 give CONNECTED, 403
     * gives AUTHORIZATION_FAILURE, any other code gives ERROR_FROM_SERVER, and an IOException
     * gives NO_RESPONSE.
     */
    private TSConnectivityState uploadBatch(String batchString, String urlString, HashMap header) {
        TSConnectivityState state = TSConnectivityState.UNKNOWN;
        HttpURLConnection con = null;
        try {
            con = HttpPostService.postJsonString(urlString, batchString, header);
            int responseCode = con.getResponseCode();
            logger.debug("uploadBatch responseCode: {}", responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_OK:
                    state = TSConnectivityState.CONNECTED;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    state = TSConnectivityState.AUTHORIZATION_FAILURE;
                    break;
                default:
                    state = TSConnectivityState.ERROR_FROM_SERVER;
            }
        } catch (java.io.IOException e) {
            logger.warn("Error uploading locations: {}", e.getMessage());
            state = TSConnectivityState.NO_RESPONSE;
        } finally {
            // Disconnects on every path, including after an IOException thrown once the connection
            // exists.
            if (con != null) {
                con.disconnect();
            }
            logger.info("Syncing endAt: {}", System.currentTimeMillis());
        }
        return state;
    }

    @Override
    public void uploadListener(int progress) {
        logger.debug("Syncing progress: {} updatedAt: {}", progress, System.currentTimeMillis());
    }
}
