/*
 * Collects locally stored trip chains into one packet, uploads it as JSON to the configured server
 * and prunes local tables based on the outcome. performSync builds chains one after another, each
 * starting just after the end of the previous one, then adds the power report, optionally rounds
 * values, serializes with Gson and passes the string to uploadBatch. uploadBatch maps the HTTP
 * status and body to an UploadResponse. Only a CONNECTED result lets performSync delete the
 * uploaded range, reset the power counters and raise the sent counter. When no chain is found,
 * only data older than a day is deleted.
 */
package com.braterel.travelsense.uploader;

import android.content.Context;

import com.braterel.travelsense.bgloc.HttpPostService;
import com.braterel.travelsense.bgloc.UploadingCallback;
import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.local_tripchain.ProcessedDataPacket;
import com.braterel.travelsense.local_tripchain.TripChain;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.PowerUtil;
import com.braterel.travelsense.util.TSConnectivityState;
import com.braterel.travelsense.util.UploadResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class ProcessedDataSync implements UploadingCallback {

    private Context mContext;
    private Logger logger;
    private JSONConfig mJsonConfig;
    private PowerUtil mPowerUtil;

    public ProcessedDataSync(Context ctx) {
        mContext = ctx;
        mJsonConfig = JSONConfig.getInstance(ctx);
        mPowerUtil = PowerUtil.getInstance(mContext);
        this.logger = LoggerManager.getLogger(ProcessedDataSync.class);
    }

    /**
     * prevBeaconData, when given, is set on every chain before it is populated. The result is the
     * upload response, or a new UploadResponse carrying UNKNOWN when nothing was uploaded.
     */
    public UploadResponse performSync(JSONObject prevBeaconData) {

        UploadResponse response = null;
        TSConnectivityState connResult = TSConnectivityState.UNKNOWN;

        ProcessedDataPacket packet = new ProcessedDataPacket(mContext);
        int tripChainCount = 0;
        // maxTimestamp stays -1 until the first chain is found. It then tracks the end of the
        // latest chain and decides both whether to upload and the cutoff for deletion.
        long maxTimestamp = -1;
        long tripChainEnd = System.currentTimeMillis();
        do {
            TripChain tripChain = new TripChain(mContext);
            if (prevBeaconData !=null) {
                tripChain.setBeacons(prevBeaconData);
            }
            // Each chain starts one millisecond after the previous chain's end, and populate
            // returns the end time or -1 when no chain follows. Example: the first call starts at
            // 0; a chain ending at 5000 makes the next call start at 5001; a -1 stops the loop.
            tripChainEnd = tripChain.populate(maxTimestamp+1);
            if (tripChainEnd > -1) {
                // Ids follow the chain's position in the packet: 0, 1, 2 and so on.
                tripChain.setTripChainId(tripChainCount);
            }
            if (tripChainEnd > -1) {
                packet.add(tripChain);
                tripChainCount++;
                maxTimestamp = tripChainEnd;
            }
        } while (tripChainEnd > -1);


        if (maxTimestamp > -1) {

            if (mPowerUtil.hasPowerReport()) {
                packet.addPowerReport(mPowerUtil.getPowerReport());
            }

            if (mJsonConfig.getBooleanConfig("roundProcessedValues"))
                packet.roundValues();

            Gson gson = new GsonBuilder().create();
            String jsonPacket = gson.toJson(packet);


            HashMap httpHeaders = new HashMap();

            JSONObject headers = mJsonConfig.getObjectConfig("httpHeader");
            if (headers != null) {
                try {
                    Iterator<String> keys = headers.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        httpHeaders.put(k, headers.getString(k));
                    }
                } catch (JSONException e) {
                    // A failing header entry stops copying the rest, but the upload still goes
                    // ahead with the headers already copied.
                    logger.error("JSONException in parsing httpHeader from config: {}", e.getLocalizedMessage());
                }
            }
            final String batchId = String.valueOf(System.currentTimeMillis());
            // Configured headers are copied first, so a configured x-batch-id is replaced by this
            // one, the current time in milliseconds.
            httpHeaders.put("x-batch-id", batchId);
            // For example, a version value of 2 gives the server address followed by /data/v2.
            String syncUrl = mJsonConfig.getStringConfig("serverAddress") + "/data/v" + mJsonConfig.getStringConfig("serverDataApiVersion");
            response = this.uploadBatch(jsonPacket, syncUrl, httpHeaders);
            connResult = response.getConnectivityResult();
            if (connResult == TSConnectivityState.CONNECTED) {
                logger.info("Batch sync successful");
                // Local data is deleted only after the server accepted the batch, using the end of
                // the last uploaded chain as the cutoff. Any other result leaves the data in place
                // for the next sync.
                deleteOlderThan(maxTimestamp);
                mPowerUtil.resetCounters();

                // The counter grows by the number of chains in this batch.
                mJsonConfig.putConfig("sentTripChainCounter", mJsonConfig.getIntConfig("sentTripChainCounter")+tripChainCount);
            }
            else {
                logger.warn("Batch sync failed due to server error");
            }
        } else {
            // Nothing to send: drop data older than one day
            long cutOff = System.currentTimeMillis() - 86400000L;
            deleteOlderThan(cutOff);
        }

        if (response == null) {
            return new UploadResponse(connResult);
        }

        return response;
    }

    /**
     * Status 200 or 201 gives CONNECTED, 403 gives AUTHORIZATION_FAILURE and any other status
     * gives ERROR_FROM_SERVER. An IOException or an unparsable body gives NO_RESPONSE.
     */
    private UploadResponse uploadBatch(String jsonPacket, String syncUrl, HashMap httpHeaders) {

        HttpURLConnection urlConnection = null;

        UploadResponse response = null;
        StringBuilder sb = new StringBuilder();
        try {
            urlConnection = HttpPostService.postJsonString(syncUrl, jsonPacket, httpHeaders);
            int statusCode = urlConnection.getResponseCode();
            logger.info("uploadBatch responseCode: {}", statusCode);
            if (statusCode == 200 || statusCode == 201) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                // A body of five characters or fewer, such as an empty body or {}, yields
                // CONNECTED without a JSON payload. Longer bodies must parse as a JSON object;
                // otherwise the JSONException branch returns NO_RESPONSE, and performSync keeps
                // the local data.
                if (sb.length() > 5) {
                    JSONObject ret = new JSONObject(sb.toString());
                    response = new UploadResponse(TSConnectivityState.CONNECTED, ret);
                } else {
                    response = new UploadResponse(TSConnectivityState.CONNECTED);
                }
            } else if (statusCode == 403) {
                response = new UploadResponse(TSConnectivityState.AUTHORIZATION_FAILURE);
            } else {
                response = new UploadResponse(TSConnectivityState.ERROR_FROM_SERVER);
            }


        } catch (IOException e) {
            logger.warn("Error uploading tripChain: {}", e.getMessage());
            response = new UploadResponse(TSConnectivityState.NO_RESPONSE);
        } catch (JSONException e) {
            logger.warn("JSON exception uploading tripChain: {} for object: {}", e.getMessage(), sb);
            response = new UploadResponse(TSConnectivityState.NO_RESPONSE);
        } finally {
            // Releases the connection and logs the end time; it does not change the result.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            logger.info("Syncing endAt: {}", System.currentTimeMillis());
        }

        return response;
    }


    /**
     * Progress callback from the upload side; it only logs the count and the time.
     */
    @Override
    public void uploadListener(int uploaded) {
        logger.debug("Syncing progress: {} updatedAt: {}", uploaded, System.currentTimeMillis());
    }

    /**
     * The cutoff applies to every table. The temp-device table also gets a send-count limit, which
     * is 0 when longHistory is off.
     */
    private void deleteOlderThan(long cutOff) {
        DAOFactory.createLocationDAO(mContext).deleteOlderThan(cutOff);
        DAOFactory.createActivityDAO(mContext).deleteOlderThan(cutOff);
        DAOFactory.createBeaconDAO(mContext).deleteOlderThan(cutOff);
        DAOFactory.createTempDeviceDAO(mContext).deleteOlderThan(cutOff, mJsonConfig.getBooleanConfig("longHistory") ? mJsonConfig.getIntConfig("tempDeviceMaxSendTimes") : 0);
    }

}
