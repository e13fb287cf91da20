/*
 * Uploads every stored beacon row to the server's beacon endpoint and turns the HTTP result into
 * an UploadResponse. performSync asks BatchManager.createBeaconBatch for the JSON and builds the
 * URL and headers from JSONConfig. It then posts through HttpPostService and maps the status code,
 * and for success responses also the body, to a TSConnectivityState. The beacon DAO is never
 * called here, so no rows are deleted or restored after an upload.
 */
package com.braterel.travelsense.uploader;

import android.content.Context;

import com.braterel.travelsense.bgloc.HttpPostService;
import com.braterel.travelsense.bgloc.UploadingCallback;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.TSConnectivityState;
import com.braterel.travelsense.util.UploadResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class BeaconSync implements UploadingCallback {
    private BatchManager batchManager;
    private JSONConfig mJsonConfig;
    private Logger logger;

    public BeaconSync(Context context) {
        mJsonConfig = JSONConfig.getInstance(context);
        batchManager = new BatchManager(context);
        logger = LoggerManager.getLogger(BeaconSync.class);
    }
    /**
     * Always returns a non-null response: a batch build failure, an empty batch and an unparsable
     * server body all end as UNKNOWN.
     */
    public UploadResponse performSync() {
        String batchString;
        UploadResponse response = null;

        try {
            batchString = batchManager.createBeaconBatch();
        } catch (IOException e) {
            logger.error("Failed to create Beacon Batch: {}", e.getMessage());
            // An IOException while building the JSON stops the sync before any network call.
            return new UploadResponse(TSConnectivityState.UNKNOWN);
        }

        if (batchString.isEmpty()) {
            logger.info("Nothing to sync");
        } else {
            // The endpoint is serverAddress + "/beacon/v" + serverDataApiVersion, so the values
            // "X" and "2" give "X/beacon/v2".
            String beaconsPath = mJsonConfig.getStringConfig("serverAddress") + "/beacon/v"
                               + mJsonConfig.getStringConfig("serverDataApiVersion");
            HashMap headerMap = new HashMap();
            JSONObject httpHeaderMap = mJsonConfig.getObjectConfig("httpHeader");
            if (httpHeaderMap != null){
                try {
                    // Copies every key of the configured httpHeader object as a string header; if
                    // getString fails on a key, the loop stops there but headers already copied
                    // are kept.
                    for (Iterator<String> iterator = httpHeaderMap.keys(); iterator.hasNext();) {
                        String key = iterator.next();
                        headerMap.put(key, httpHeaderMap.getString(key));
                    }
                } catch (JSONException e) {
                    logger.error("JSONException in parsing httpHeader from config: {}", e.getLocalizedMessage());
                }
            }
            // Put after the configured headers, so it replaces any x-batch-id given in the config;
            // the value is the current time in millis.
            headerMap.put("x-batch-id", String.valueOf(System.currentTimeMillis()));
            response = uploadBatch(batchString, beaconsPath, headerMap);
        }
        // Covers both the empty batch and the null that uploadBatch returns when the body is not
        // valid JSON.
        if (response == null) {
            response = new UploadResponse(TSConnectivityState.UNKNOWN);
        }
        return response;
    }

    /**
     * Posts the batch and maps the status: 200 and 201 give CONNECTED, 403 gives
     * AUTHORIZATION_FAILURE, any other code gives ERROR_FROM_SERVER, and an IOException gives
     * NO_RESPONSE. It returns null only when a success body fails to parse as JSON.
     */
    private UploadResponse uploadBatch(String batchString, String urlString, HashMap header) {
        UploadResponse response = null;
        StringBuilder sb = new StringBuilder();
        HttpURLConnection con = null;
        try {
            con = HttpPostService.postJsonString(urlString, batchString, header);
            int responseCode = con.getResponseCode();
            logger.info("uploadBatch responseCode: {}", responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_OK:
                    // Lines are joined without separators, which is fine for JSON text; sb is
                    // declared outside the try so the JSON error log can show what was received.
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    JSONObject jsonObject = new JSONObject(sb.toString());
                    // The parsed body goes into the response only when it has
                    // "beacon_installations"; otherwise the success carries no payload.
                    if (jsonObject.has("beacon_installations")) {
                        response = new UploadResponse(TSConnectivityState.CONNECTED, jsonObject);
                    } else {
                        response = new UploadResponse(TSConnectivityState.CONNECTED);
                    }
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    response = new UploadResponse(TSConnectivityState.AUTHORIZATION_FAILURE);
                    break;
                default:
                    response = new UploadResponse(TSConnectivityState.ERROR_FROM_SERVER);
            }
        } catch (java.io.IOException e) {
            logger.warn("Error uploading beacons: {}", e.getMessage());
            response = new UploadResponse(TSConnectivityState.NO_RESPONSE);
        } catch (JSONException e) {
            logger.warn("JSON exception: {} for object: {}", e.getMessage(), sb);
            response = null;
        } finally {
            // Runs on every path, so the connection is released even after an exception.
            if (con != null) {
                con.disconnect();
            }
            logger.info("Syncing endAt: {}", System.currentTimeMillis());
        }
        return response;
    }

    @Override
    public void uploadListener(int progress) {
        logger.debug("Syncing progress: {} updatedAt: {}", progress, System.currentTimeMillis());
    }
}
