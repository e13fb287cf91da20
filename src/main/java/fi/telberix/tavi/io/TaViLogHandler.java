package fi.telberix.tavi.io;

import android.content.Context;
import android.os.AsyncTask;

import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;

import fi.telberix.tavi.TaViControl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * TaViLogHandler collects TaVi logs and uploads them to the server.
 */
public class TaViLogHandler {
    /**
     * Shared by every handler instance and touched from both the static add path and the sync
     * callback; each sync works on a snapshot copy, so entries added during an upload stay in this
     * list.
     */
    private static List<TaViLog> taViLogs = new ArrayList<>();
    private Context mContext;
    private Logger logger;

    public TaViLogHandler(Context c) {
        mContext = c;
        logger = LoggerManager.getLogger(TaViLogHandler.class);
    }


    /**
     * Add TaVi log
     * @param taViLog log to add
     */
    public static void addTaViLog(TaViLog taViLog) {

        // Remove oldest log if limit reached
        if (taViLogs.size() > 10000) {
            // The check runs before the add, so the list can reach 10002 entries; each call drops
            // at most one entry from the front, the oldest.
            LoggerManager.getLogger(TaViControl.class).info("TaVi logs full, remove first item.");
            taViLogs.remove(0);
        }

        // Add the new log
        LoggerManager.getLogger(TaViControl.class).debug("Add TaVi log (total {}): {}",taViLogs.size(),taViLog.getData());
        taViLogs.add(taViLog);
    }

    /**
     * Checks for ongoing debug logs and the possibility to sync them.
     */
    public void processDebugLogs() {
        try {
            if (isTaViLogEnabled()) {

                logger.debug("Process TaVi debug logs");

                // Check sync
                if (!taViLogs.isEmpty()) {
                    // Copy the pending logs so the background task serializes a fixed set while
                    // new logs keep arriving in the shared list.
                    List<TaViLog> logs = new ArrayList<>(taViLogs);
                    // Runs on the shared thread pool, so uploads from successive calls can overlap
                    // and carry overlapping snapshots.
                    new SyncLogTask(mContext, logs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception exception) {
            // NOTE: We want to catch all.
            logger.info("Failed processing TaVi debug logs and polling TaVi rules: {}", exception.getLocalizedMessage());
        }
        catch (Error error) {
            // NOTE: We want to catch all.
            logger.info("Failed processing TaVi debug logs and polling TaVi rules: {}", error.getLocalizedMessage());
        }
    }

    /**
     * Creates TaVi log batch as JSONArray
     * @param list List of TaViLog objects to create into batch
     * @return returns JSONArray of the log items
     */
    public JSONArray createLogBatch(String taViUserId, List<TaViLog> list) {

        // An empty input gives null rather than an empty array; the sync task treats null as
        // nothing to send and reports success.
        if (!list.isEmpty()) {
            JSONArray returnArray = new JSONArray();

            for (TaViLog log : list) {
                try {
                    JSONObject jsonObject = log.toJSON();
                    // Every entry in the batch is stamped with the same user id, overwriting any
                    // "taviId" key the log already carries.
                    jsonObject.put("taviId", taViUserId);
                    returnArray.put(jsonObject);
                }
                catch (JSONException exception) {
                    // Skip logs that cannot be serialized
                }
            }
            return returnArray;
        }
        else {
            return null;
        }
    }

    /**
     * @return Returns true is the logging to TaVi server is set on (determined by JSONConfig)
     */
    public boolean isTaViLogEnabled() {
        return isTaViLogEnabled(mContext);
    }

    /**
     * @return Returns true is the logging to TaVi server is set on (determined by JSONConfig)
     */
    public static boolean isTaViLogEnabled(Context mContext) {
        JSONConfig jsonConf = JSONConfig.getInstance(mContext);
        // Both the URL and the user id must exist and be at least 3 characters long; any shorter
        // value counts as logging switched off.
        if (jsonConf.hasParameter("taViLogUrl") != JSONConfig.CONFIG_NOT_FOUND && jsonConf.hasParameter("taViUserId") != JSONConfig.CONFIG_NOT_FOUND && jsonConf.getStringConfig("taViUserId").length() > 2 && jsonConf.getStringConfig("taViLogUrl").length() > 2) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Private class for synchronizing logs in a lazy manner
     */
    private class SyncLogTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private List<TaViLog> logs;

        private SyncLogTask(Context context, List<TaViLog> logs) {
            this.mContext = context;
            this.logs = logs;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            logger.debug("Executing SyncLogTask#doInBackground");

            // Get config
            JSONConfig jsonConfig = JSONConfig.getInstance(mContext);
            String taViUserId = jsonConfig.getStringConfig("taViUserId");
            String taViLoggingUrl = jsonConfig.getStringConfig("taViLogUrl");

            // Reads the config at upload time, so a user id or URL changed after the snapshot
            // applies to this batch.
            JSONArray logJSONArray = createLogBatch(taViUserId, logs);
            if (logJSONArray != null) {
                boolean result = TaViNetwork.postJSONSync(taViLoggingUrl, logJSONArray.toString());
                return result;
            }
            else {
                // No serializable batch counts as success, so the snapshot is still removed from
                // the shared list in onPostExecute.
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean successful) {

            logger.debug("SyncLogTask returned.");


            // Check operation result and remove logs that are in this sync set
            if (successful) {
                logger.info("Log sync successful");
                // Runs on the main thread after the upload and removes only the entries in this
                // snapshot; logs added meanwhile stay queued. On failure nothing is removed and
                // the next call resends the whole list.
                taViLogs.removeAll(logs);
            }
            else {
                logger.warn("Log sync failed due to server error");
            }
        }

    }
}
