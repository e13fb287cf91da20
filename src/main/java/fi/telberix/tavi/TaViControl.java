/*
 * Runs a campaign engine as a singleton. `getInstance` builds it, and `start` registers three
 * app-private broadcast receivers (incoming messages, notification steps and a timer alarm) and
 * restores the campaigns stored in the database. Beacons, locations and activities arrive through
 * the `match` methods. When the current `ExpectedInputSpec` says that kind of input is awaited,
 * they pass it to `processCampaigns`, keep the returned spec and re-arm a single `AlarmManager`
 * wake-up from its `getWhen` time. Each of these calls also drives the periodic tasks, which poll
 * the campaign-update endpoint and process debug logs, gated by a minimum interval. `start` must
 * run before the match and poll-result methods, because they use objects that `start` creates.
 */
package fi.telberix.tavi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.braterel.travelsense.BackgroundGeolocationFacade;
import com.braterel.travelsense.data.BackgroundLocation;
import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.data.sqlite.SQLiteTempDeviceDAO;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.DetectedBeacon;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.SensedActivity;
import com.braterel.travelsense.util.TimeUtil;
import com.google.gson.Gson;

import fi.telberix.tavi.data.CampaignDAO;
import fi.telberix.tavi.data.ContextBeaconDynamic;
import fi.telberix.tavi.data.ContextBeaconList;
import fi.telberix.tavi.data.ExpectedInputSpec;
import fi.telberix.tavi.data.TaViCampaignHandler;
import fi.telberix.tavi.data.TempDevices;
import fi.telberix.tavi.io.TaViLog;
import fi.telberix.tavi.io.TaViLogHandler;
import fi.telberix.tavi.io.TaViNetwork;
import fi.telberix.tavi.utility.DynamicContextCache;
import fi.telberix.tavi.utility.EnvironmentInput;
import fi.telberix.tavi.utility.IssueCodes;
import fi.telberix.tavi.utility.TaViCallback;
import fi.telberix.tavi.utility.TaViHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class TaViControl {

    /**
     * Empty until `start` sets it to the package name plus ".TAVI_NOTIFIER". Until then,
     * `getNotifyAction` returns the empty string.
     */
    private static String NOTIFY_ACTION = "";

    public static final String VIKOPA_API_VERSION = "0.1";

    /**
     * Filled from the "viKoPaAddress" config entry only when that entry is read-write, otherwise
     * null. Both network paths re-read it when it is null before sending.
     */
    public static String viKoPaAddress;

    /**
     * Default scheme. `setDeepLinkScheme` replaces it with the part of the configured
     * "notificationUrl" up to and including "://".
     */
    public static String deepLinkScheme = "hslapp";

    private static TaViControl _instance = null;

    private Logger logger;

    /**
     * The application context is kept, so the long-lived singleton does not hold on to whichever
     * context the first caller passed.
     */
    private final Context mContext;
    private BackgroundGeolocationFacade mFacade;
    private CampaignDAO cmpgnDAO;
    private TaViCampaignHandler mCampaignHandler;
    private TaViLogHandler mLogHandler;
    /**
     * The latest answer from `processCampaigns` about which inputs the campaigns wait for and when
     * they next need time-based processing. Every `processCampaigns` call overwrites it.
     */
    private ExpectedInputSpec mExpectedInput;
    private boolean taViRunning;
    /**
     * Zero at init, so the first `processPeriodicalTasks` call always passes the interval gate.
     */
    private long periodicalTasksLastDate;
    private long taViStartTime;
    /**
     * Read from config in seconds and held in milliseconds.
     */
    private long taViPeriodicalTasksMinInterval;
    private JSONConfig mJsonConfig;
    private DynamicContextCache mDynamicContextCache;
    private AlarmManager mAlarmManager;
    private PendingIntent mAlarmIntent;
    /**
     * Epoch milliseconds of the armed alarm, or -1 when none is recorded. `processPeriodicalTasks`
     * uses it to catch up on a missed alarm.
     */
    private long nextWakeUp;

    /**
     * Receives the alarm set by `setNextWakeup`. It re-processes campaigns for the current time
     * and may also run the periodic tasks.
     */
    final private BroadcastReceiver timerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("TaVi timer triggered");
            wakeUpTimerElapsed(true);
        }

    };

    /**
     * A broadcast receiver for messages coming from notification bar step.
     */
    private BroadcastReceiver notificationStepReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.debug("notificationStepReceiver received action: {}", action);
            if (action != null && action.equals(getNotifyAction())) {
                if (intent.getBooleanExtra("show", false)) {
                    // Pulls `periodicalTasksLastDate` back so the next gate check passes after
                    // only the short interval. For example, with a 900 s minimum and a 60 s short
                    // interval, last = now − 900000 + 60000, and `now' − last > 900000` becomes
                    // true once 60 s have passed.
                    long intervalDiff = mJsonConfig.getLongConfig("taViPeriodicalTasksShortInterval") * 1000;
                    periodicalTasksLastDate = System.currentTimeMillis() - taViPeriodicalTasksMinInterval + intervalDiff;
                    logger.debug("Accelerated poll opportunity; periodicalTasksLastDate: {}", TimeUtil.msSinceEpochToDateTimeString(periodicalTasksLastDate));
                } else {
                    // -1 is the default when the extra is absent, and in that case nothing is
                    // processed.
                    int stepId = intent.getIntExtra("notificationId", -1);
                    if (stepId > -1) {
                        logger.debug("Processing campaigns for notification {}", stepId);
                        // The "delete" extra tells the campaign handler whether the notification
                        // was dismissed rather than acted on.
                        mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(System.currentTimeMillis(), stepId, intent.getBooleanExtra("delete", false)));
                        setNextWakeup(mExpectedInput.getWhen());
                    }
                }
            }
        }
    };

    /**
     * A broadcast receiver for TaVi messages.
     */
    private BroadcastReceiver taviReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");
            logger.debug("Process TAVI message: " + msg);
            // Only strings longer than 10 characters that start with "{" are parsed. An "action"
            // key takes precedence over "campaigns", and only the action "poll" does anything. A
            // "campaigns" key sends the whole message through the same path as a server poll
            // response.
            if (msg != null && msg.length() > 10 && msg.startsWith("{")) {
                try {
                    JSONObject msgJson = new JSONObject(msg);
                    if (msgJson.has("action")) {
                        if ("poll".equals(msgJson.getString("action"))) {
                            pollNotificationsRequest();
                        }
                    } else if (msgJson.has("campaigns")) {
                        processPollResult(msg);
                    }
                } catch (JSONException e) {
                    logger.debug("JSONException in parsing demo notifications: {}", e.getLocalizedMessage());
                }
            }
        }
    };

    /**
     * Constructor for control of TaViControl singleton
     *
     * @param context
     */
    private TaViControl(Context context) {
        mContext = context.getApplicationContext();
        mJsonConfig = JSONConfig.getInstance(mContext);
    }

    /**
     *
     * Get singleton instance of the TaViControl object
     *
     * @param context the context associated with the caller
     * @return an initialised TaViControl
     */
    public static TaViControl getInstance(Context context) {
        // The first call creates and initialises the instance. Later calls return it and ignore
        // their context argument.
        if (_instance == null) {
            _instance = new TaViControl(context);
            _instance.init();
        }
        return _instance;
    }

    /**
     * Reads the config once at creation, so a later change to `taViPeriodicalTasksMinInterval` or
     * "notificationUrl" is not seen by this instance.
     */
    private void init() {
        logger = LoggerManager.getLogger(TaViControl.class);
        mFacade = null;
        taViRunning = false;
        setViKoPaAddress();
        setDeepLinkScheme();
        periodicalTasksLastDate = 0l;
        taViPeriodicalTasksMinInterval = mJsonConfig.getLongConfig("taViPeriodicalTasksMinInterval") * 1000;
    }

    /**
     * The facade is where debug messages go. While it is null, `sendTaViDebugMsg` drops them.
     */
    public void registerFacade(BackgroundGeolocationFacade facade) {
        mFacade = facade;
    }

    /**
     * Starts up TaVi.
     */
    public void start() {

        // The setup body runs only on the first start after construction or `stop`. The
        // periodic-task check at the end runs on every call.
        if (!taViRunning) {
            String taviPackage = mContext.getPackageName();
            // Must be set before `notificationStepReceiver` is registered below, because its
            // filter and its `onReceive` check both read this action.
            NOTIFY_ACTION = taviPackage + ".TAVI_NOTIFIER";
            final IntentFilter intentFilter = new IntentFilter(taviPackage + ".TAVI_MESSAGE");
            registerAppReceiver(taviReceiver, intentFilter);
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            String taviAction = taviPackage + ".TAVI_TIMER";
            Intent timerIntent = new Intent(taviAction);
            // `FLAG_UPDATE_CURRENT` with the same request code and intent reuses one
            // `PendingIntent`. A later `AlarmManager.set` with it therefore replaces the pending
            // alarm instead of adding another. From API 23 the intent is also marked immutable.
            int pFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pFlag |= PendingIntent.FLAG_IMMUTABLE;
            }
            mAlarmIntent = PendingIntent.getBroadcast(mContext, 9003, timerIntent, pFlag);
            registerAppReceiver(timerReceiver, new IntentFilter(taviAction));
            nextWakeUp = -1;

            registerAppReceiver(notificationStepReceiver, new IntentFilter(getNotifyAction()));
            mDynamicContextCache = new DynamicContextCache();
            cmpgnDAO = DAOFactory.createCampaignDAO(mContext);
            mCampaignHandler = new TaViCampaignHandler(mContext);
            mLogHandler = new TaViLogHandler(mContext);
            mExpectedInput = new ExpectedInputSpec(0L);
            // "taViProcessing" acts as a marker that is true while campaigns are being processed.
            // If it is still true at start, the previous run stopped mid-processing. Stored
            // campaigns are then dropped and an issue is reported instead of restoring them. The
            // check applies only when the entry is read-write.
            if (mJsonConfig.hasParameter("taViProcessing") == JSONConfig.CONFIG_READ_WRITE && mJsonConfig.getBooleanConfig("taViProcessing")) {
                // if processing was already running at start, clear DB
                cmpgnDAO.clearCampaigns();
                mJsonConfig.putConfig("taViProcessing", false);
                // Null when no "taViId" is configured.
                String taViId = mJsonConfig.hasParameter("taViId") != JSONConfig.CONFIG_NOT_FOUND ? mJsonConfig.getStringConfig("taViId") : null;
                TaViNetwork.registerIssue(null, null, taViId, IssueCodes.ERROR_TAVI_CRASHED, true, "TaVi may have crashed - clearing all campaigns at start.");
            } else {
                mJsonConfig.putConfig("taViProcessing", true);
                // Only a result with a "statics" key counts as stored campaigns. After restoring,
                // they are processed at once so the expected input and the alarm reflect them.
                JSONObject storedCmpgns = cmpgnDAO.retrieveCampaigns();
                if (storedCmpgns.has("statics")) {
                    logger.debug("Retrieved saved campaigns: {}", storedCmpgns);
                    mCampaignHandler.addRetrieved(storedCmpgns);
                    mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(System.currentTimeMillis()));
                    setNextWakeup(mExpectedInput.getWhen());
                }
                mJsonConfig.putConfig("taViProcessing", false);
            }
            taViRunning = true;
            taViStartTime = System.currentTimeMillis();
            logger.debug("TaVi started.");
        }
        // With `periodicalTasksLastDate` still 0, the first start polls the server immediately.
        processPeriodicalTasks();
    }

    /**
     * Stops TaVi.
     */
    public void stop() {
        // Cancels the alarm, clears the in-memory campaigns and unregisters the three receivers.
        // Campaigns persisted in the database are left for the next start to restore.
        if (mAlarmManager != null && mAlarmIntent != null) {
            mAlarmManager.cancel(mAlarmIntent);
        }
        if (mCampaignHandler != null) {
            mCampaignHandler.clear(); // TODO: clean also db campaigns?
        }
        if (mContext != null) {
            if (notificationStepReceiver != null) {
                mContext.unregisterReceiver(notificationStepReceiver);
            }
            if (timerReceiver != null) {
                mContext.unregisterReceiver(timerReceiver);
            }
            if (taviReceiver != null) {
                mContext.unregisterReceiver(taviReceiver);
            }
        }
        taViRunning = false;
        logger.debug("TaVi stopped.");
    }

    /**
     * Works before `start` as well, by creating the DAO on demand. It clears both the in-memory
     * handler and the database.
     */
    public void deleteAll() {
        if (mCampaignHandler != null) {
            mCampaignHandler.clear();
        }
        // TODO: query "clear all" not to clear log:
        if (cmpgnDAO == null) {
            cmpgnDAO = DAOFactory.createCampaignDAO(mContext);
        }
        cmpgnDAO.clearCampaigns();
        logger.debug("TaVi cleared.");
    }

    /**
     * Sends nothing unless a "taViId" longer than 2 characters is configured. The request body is
     * the temporary-device data serialised by Gson, or an empty object, with "taViId" added in
     * either case. The response is handled asynchronously in the callback.
     */
    public void pollNotificationsRequest() {
        logger.debug("pollNotificationRequest received");
        if (mJsonConfig.hasParameter("taViId") != JSONConfig.CONFIG_NOT_FOUND) {
            String taViId = mJsonConfig.getStringConfig("taViId");
            if (taViId.length() > 2) {
                try {
                    JSONObject networkRequest = null;
                    int devsSize = 0;
                    // Device data is attached only when both "longHistory" and "serviceSwitchedOn"
                    // are true and at least one device is stored.
                    if (mJsonConfig.getBooleanConfig("longHistory") && mJsonConfig.getBooleanConfig("serviceSwitchedOn")) {
                        TempDevices devs = new TempDevices(mContext);
                        devsSize = devs.getSize();
                        if (devsSize > 0) {
                            String jsonStr = new Gson().toJson(devs);
                            networkRequest = new JSONObject(jsonStr);
                        }
                    }
                    if (networkRequest == null) {
                        networkRequest = new JSONObject();
                    }
                    networkRequest.put("taViId", taViId);
                    if (viKoPaAddress == null) {
                        setViKoPaAddress();
                    }
                    // Copied into a final local because the anonymous callback can capture only
                    // effectively final values.
                    final int finalDevsSize = devsSize;

                    TaViNetwork.viKoPaRequest("client/campaign-update", null, networkRequest.toString(), new TaViCallback<String>() {

                        @Override
                        public void run(String entity, RuntimeException error) {
                            if (error == null && finalDevsSize > 0) {
                                // TODO: should actually check if updates were received instead of just the response...
                                SQLiteTempDeviceDAO devDAO = new SQLiteTempDeviceDAO(mContext);
                                // Counted as sent after any error-free response, whatever the
                                // response contains.
                                devDAO.incrementSendCount();
                            }
                            // A non-null entity is handled even when an error is reported.
                            if (entity != null) {
                                processPollResult(entity);
                            }
                        }
                    });
                } catch (JSONException e) {
                    logger.error("JSONException in pollNotificationsRequest: {}", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Tasks that are done periodically.
     * 
     * Controller calls this method whenever TaVi receives things to do.
     * 
     */
    public void processPeriodicalTasks() {
        // First catches up on an alarm whose time has passed without the timer firing, then runs
        // the poll and log tasks if more than the minimum interval has passed. For example, with a
        // 900 s interval and the last run at t, a call at t + 600 s does nothing and a call at t +
        // 901 s runs both tasks.
        long now = System.currentTimeMillis();
        if (nextWakeUp > 0 && now > nextWakeUp) {
            // Passes false so `wakeUpTimerElapsed` does not call back into this method.
            wakeUpTimerElapsed(false);
        }
        if (now - periodicalTasksLastDate > taViPeriodicalTasksMinInterval) {
            logger.debug("taViStartTime: {} periodicalTasksLastDate: {} taViPeriodicalTasksMinInterval: {} context: {}", taViStartTime, periodicalTasksLastDate, taViPeriodicalTasksMinInterval, mContext);
            // Updated before the poll is sent, so calls that arrive within the interval do not
            // send another request while the response is still pending.
            periodicalTasksLastDate = now;

            // process ViKoPa messages
            logger.debug("Poll ViKoPa campaigns");
            pollNotificationsRequest();

            // process debug log
            logger.debug("Process debug logs");
            mLogHandler.processDebugLogs();
        }
    }

    /**
     *
     * Process response JSON from ViKoPa campaign-update request
     *
     * @param entity JSON string in String format
     *
     */
    public void processPollResult(String entity) {
        logger.debug("Processing campaign-update response");
        // A response of 10 characters or fewer is treated as empty.
        if (entity.length() > 10) {
            try {
                // Marks processing in progress for the crash check in `start`. If a
                // `JSONException` escapes, the reset at the end is skipped. The marker then stays
                // true, and the next start clears the stored campaigns.
                mJsonConfig.putConfig("taViProcessing", true);
                JSONObject taviMsg = new JSONObject(entity);
                sendTaViDebugMsg(taviMsg.toString());
                // Each select names a notification step and an event time. Only those whose time
                // is already past are applied, one `processCampaigns` call each, with the last
                // call's result kept in `mExpectedInput`.
                if (taviMsg.has("selects")) {
                    JSONArray selects = taviMsg.getJSONArray("selects");
                    int selSize = selects.length();
                    if (selSize > 0) {
                        long now = System.currentTimeMillis();
                        for (int s = 0; s < selSize; s++) {
                            JSONObject aSelectedOp = selects.getJSONObject(s);
                            int notificationId = aSelectedOp.getInt("notificationId");
                            long eventTime = aSelectedOp.getLong("eventTime");
                            logger.debug("Processing ViKoPa-originated SELECT for notificationId: {} time {}", notificationId, TimeUtil.msSinceEpochToDateTimeString(eventTime));
                            if (eventTime < now) {
                                mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(now, notificationId, false));
                            }
                        }
                    }
                }
                if (taviMsg.has("campaigns")) {
                    JSONArray campaigns = taviMsg.getJSONArray("campaigns");
                    // The static parts are persisted before the campaigns are added in memory, so
                    // a restart can restore them through `retrieveCampaigns`.
                    if (cmpgnDAO.persistStatics(campaigns)) {
                        logger.debug("Persisted static components of received campaigns to db: {}", campaigns);
                    } else {
                        logger.error("Problem in persisting static components of received campaigns: {}", campaigns);
                    }
                    // A "new" log entry with the received campaigns is written only while logging
                    // is enabled. Its failure is only logged and does not stop processing.
                    if (mLogHandler.isTaViLogEnabled()) {
                        try {
                            JSONObject message = new JSONObject();
                            message.put("campaigns", campaigns);
                            TaViLog entry = new TaViLog(null, null, "new", message);
                            TaViLogHandler.addTaViLog(entry);
                        } catch (Exception e) {
                            logger.warn("Failed processing TaVi log message: {}", e.getLocalizedMessage());
                        }
                    }
                    mCampaignHandler.add(campaigns);
                    mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(System.currentTimeMillis()));
                }
                // Re-armed even when the response had neither key, using whatever expected input
                // is current.
                setNextWakeup(mExpectedInput.getWhen());
                mJsonConfig.putConfig("taViProcessing", false);
            } catch (JSONException e) {
                logger.debug("JSONException in parsing demo notifications: {}", e.getLocalizedMessage());
            }
        } else {
            logger.warn("Empty response from ViKoPa");
        }
    }

    /**
     * Loads a sample campaign for testing.
     *
     */
    public void sampleNotificationRequest() {
        // Loads a fixed campaign through the same persist, add and process path as a poll
        // response, but without the processing marker or log entry.
        logger.debug("sampleNotificationRequest received");
        try {
            String testMsg = "{\"campaigns\":[{\"id\":\"Change_Survey_TimeStep\",\"type\":\"NEW\",\"origin\":\"test\",\"expirationTime\":1675377974054,\"steps\":[{\"type\":\"TIME\",\"order\":\"1\",\"dayOfWeek\":[\"MON\",\"TUE\",\"WED\",\"THU\",\"FRI\"],\"timeOfDay\":[\"06-09\",\"09-12\",\"15-18\",\"18-22\"]},{\"type\":\"BEACON\",\"order\":\"2a\",\"timeToLive\":3600,\"timeToAccept\":60,\"dynamicContexts\":[{\"beacons\":[{\"major\":2}],\"lineType\":\"TRAM\"}]},{\"type\":\"BEACON\",\"order\":\"2b\",\"timeToLive\":3600,\"timeToAccept\":60,\"dynamicContexts\":[{\"beacons\":[{\"major\":3}],\"lineType\":\"SUBWAY\"}]},{\"type\":\"BEACON\",\"order\":\"2c\",\"timeToLive\":3600,\"timeToAccept\":60,\"dynamicContexts\":[{\"beacons\":[{\"major\":4}],\"lineType\":\"TRAIN\"}]},{\"type\":\"BEACON\",\"order\":\"2d\",\"timeToLive\":3600,\"timeToAccept\":60,\"dynamicContexts\":[{\"beacons\":[{\"major\":16},{\"major\":17},{\"major\":18},{\"major\":19},{\"major\":20},{\"major\":21}],\"lineType\":\"BUS\"}]},{\"type\":\"NETWORK\",\"order\":\"3a\",\"eventData\":\"{\\\"type\\\": \\\"NETWORK\\\", \\\"messageId\\\": \\\"${messageId}\\\", \\\"type\\\": \\\"a\\\", \\\"line\\\": \\\"%{2a.lineName}\\\"}\"},{\"type\":\"NETWORK\",\"order\":\"3b\",\"eventData\":\"{\\\"type\\\": \\\"NETWORK\\\", \\\"messageId\\\": \\\"${messageId}\\\", \\\"type\\\": \\\"b\\\", \\\"line\\\": \\\"%{2b.lineName}\\\"}\"},{\"type\":\"NETWORK\",\"order\":\"3c\",\"eventData\":\"{\\\"type\\\": \\\"NETWORK\\\", \\\"messageId\\\": \\\"${messageId}\\\", \\\"type\\\": \\\"c\\\", \\\"line\\\": \\\"%{2c.lineName}\\\"}\"},{\"type\":\"NETWORK\",\"order\":\"3d\",\"eventData\":\"{\\\"type\\\": \\\"NETWORK\\\", \\\"messageId\\\": \\\"${messageId}\\\", \\\"type\\\": \\\"d\\\", \\\"line\\\": \\\"%{2d.lineName}\\\"}\"},{\"type\":\"BEACON\",\"order\":\"4a\",\"timeToLive\":3600,\"timeToAccept\":60,\"dynamicContexts\":[{\"beacons\":[{\"major\":3}],\"lineType\":\"SUBWAY\"},{\"beacons\":[{\"major\":4}],\"lineType\":\"TRAIN\"},{\"beacons\":[{\"major\":16},{\"major\":17},{\"major\":18},{\"major\":19},{\"major\":20},{\"major\":21}],\"lineType\":\"BUS\"}]},{\"type\":\"BEACON\",\"order\":\"4b\",\"timeToLive\":3600,\"timeToAccept\":60,\"dynamicContexts\":[{\"beacons\":[{\"major\":2}],\"lineType\":\"TRAM\"},{\"beacons\":[{\"major\":4}],\"lineType\":\"TRAIN\"},{\"beacons\":[{\"major\":16},{\"major\":17},{\"major\":18},{\"major\":19},{\"major\":20},{\"major\":21}],\"lineType\":\"BUS\"}]},{\"type\":\"BEACON\",\"order\":\"4c\",\"timeToLive\":3600,\"timeToAccept\":60,\"dynamicContexts\":[{\"beacons\":[{\"major\":2}],\"lineType\":\"TRAM\"},{\"beacons\":[{\"major\":3}],\"lineType\":\"SUBWAY\"},{\"beacons\":[{\"major\":16},{\"major\":17},{\"major\":18},{\"major\":19},{\"major\":20},{\"major\":21}],\"lineType\":\"BUS\"}]},{\"type\":\"BEACON\",\"order\":\"4d\",\"timeToLive\":3600,\"timeToAccept\":60,\"dynamicContexts\":[{\"beacons\":[{\"major\":2}],\"lineType\":\"TRAM\"},{\"beacons\":[{\"major\":3}],\"lineType\":\"SUBWAY\"},{\"beacons\":[{\"major\":4}],\"lineType\":\"TRAIN\"}]},{\"type\":\"NOTIFICATION\",\"order\":\"5\",\"timeToLive\":3600,\"title\":{\"fi\":\"Miten vaihto sujui?\"},\"body\":{\"fi\":\"Klikkaa ja vastaa kyselyyn\"},\"link\":{\"type\":\"BROWSER\",\"target\":\"https://www.survey.example/\"},\"eventData\":\"Change_Survey_TimeStep\",\"repetitionLimits\":{\"maxExecutions\":10,\"minIntervalToRepeat\":3600,\"clickReachesMax\":false}}]}]}";

            sendTaViDebugMsg(testMsg);
            JSONObject taviMsg = new JSONObject(testMsg);
            // Overrides the literal's expiration with now plus three days, which is 259,200,000
            // ms, so the sample is not already expired when loaded.
            long testExpiration = System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000l;
            JSONArray campaigns = TaViHelper.setCampaignsExpiration(taviMsg.getJSONArray("campaigns"), testExpiration);

            if (cmpgnDAO.persistStatics(campaigns)) {
                logger.debug("Persisted static components of sample campaigns to db: {}", campaigns);
            } else {
                logger.error("Problem in persisting static components of sample campaigns: {}", campaigns);
            }
            mCampaignHandler.add(campaigns);
            mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(System.currentTimeMillis()));
            setNextWakeup(mExpectedInput.getWhen());
        } catch (JSONException e) {
            logger.debug("JSONException in parsing demo notifications: {}", e.getLocalizedMessage());
        }
    }

    /**
     * Works in two stages. Static beacon steps are processed first if expected. Then detected
     * beacons matching the expected dynamic contexts are resolved, either from the cache or
     * through a "dynamic-check" request, and fed to the campaigns.
     */
    public void matchBeacon(BeaconData beaconData) {
        if (beaconData != null && !beaconData.isEmpty()) {
            long now = System.currentTimeMillis();

            if (mExpectedInput.expectStaticBeacon()) {
                mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(now, beaconData));
                setNextWakeup(mExpectedInput.getWhen());
            }
            // Uses the expected input as possibly updated by the static step just above.
            if (mExpectedInput.hasDynamicContexts()) {
                try {
                    final JSONArray dynArray = dynCandidateBuilder(beaconData, mExpectedInput.getDynamicContexts());
                    if (dynArray.length() > 0) {
                        List<ContextBeaconDynamic> contextBeaconDynamicList = mDynamicContextCache.getContexts(now, dynArray);
                        // Null means the cache cannot answer for these candidates, so the server
                        // is asked. An empty list is a cached answer with no contexts and leads to
                        // no processing.
                        if (contextBeaconDynamicList == null) {
                            JSONObject networkRequest = new JSONObject();
                            networkRequest.put("requests", dynArray);
                            if (viKoPaAddress == null) {
                                setViKoPaAddress();
                            }
                            TaViNetwork.viKoPaRequest("dynamic-check", null, networkRequest.toString(), new TaViCallback<String>() {

                                @Override
                                public void run(String entity, RuntimeException error) {
                                    if (error == null) {
                                        try {
                                            JSONObject responses = new JSONObject(entity);
                                            JSONArray responseArray = null;
                                            // When the response has no "requests" array, null is
                                            // passed on to the cache together with the candidates.
                                            if (responses.has("requests")) {
                                                responseArray = responses.getJSONArray("requests");
                                            }
                                            List<ContextBeaconDynamic> dynListReturned = mDynamicContextCache.addContexts(dynArray, responseArray);
                                            logger.debug("Dynamic contexts refreshed: {}", dynListReturned);
                                            if (!dynListReturned.isEmpty()) {
                                                // This runs on the callback's thread after the
                                                // request finishes, and it uses the detection time
                                                // captured before the request. The wake-up is
                                                // re-armed from the new expected input, as the
                                                // poll's callback does.
                                                mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(now, dynListReturned));
                                                setNextWakeup(mExpectedInput.getWhen());
                                            }
                                        } catch (JSONException e) {
                                            logger.error("MatchBeacon ViKoPaRequest response JSON exception: {}", e.getMessage());
                                        }
                                    }
                                }
                            });
                        } else {
                            logger.debug("Dynamic contexts retrieved from cache: {}", contextBeaconDynamicList);
                            if (!contextBeaconDynamicList.isEmpty()) {
                                mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(now, contextBeaconDynamicList));
                            }
                        }
                        // On a cache miss, this arms from the expected input as it stood before
                        // the network answer, and the callback re-arms after it.
                        setNextWakeup(mExpectedInput.getWhen());
                    }
                } catch (JSONException e) {
                    logger.error("MatchBeacon JSON exception: {}", e.getMessage());
                }
            }
            // Periodic tasks are checked only for non-empty beacon data.
            processPeriodicalTasks();
        }
    }

    public void matchLocation(BackgroundLocation location) {
        if (location != null) {
            // Locations are ignored unless the expected input asks for one, but they still drive
            // the periodic check.
            if (mExpectedInput.expectLocation()) {
                mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(System.currentTimeMillis(), location.getLocation()));
                setNextWakeup(mExpectedInput.getWhen());
            }
            processPeriodicalTasks();
        }
    }

    /**
     * Activity data feeds only the log, as an "activity" entry with its time and each activity's
     * type and confidence. It does not reach the campaigns.
     */
    public void matchActivity(ActivityData activityData) {
        logger.debug("ActivityData received: {}", activityData);
        if (mLogHandler.isTaViLogEnabled()) {
            if (activityData != null && activityData.getAll() != null && !activityData.getAll().isEmpty()) {
                try {
                    JSONObject message = new JSONObject();
                    message.put("time", activityData.getTime());
                    JSONArray activities = new JSONArray();
                    for (SensedActivity sensed: activityData.getAll()) {
                        JSONObject activity = new JSONObject();
                        activity.put("type", sensed.getActivityString());
                        activity.put("confidence", sensed.getConfidence());
                        activities.put(activity);
                    }
                    message.put("activities", activities);
                    TaViLog entry = new TaViLog(null, null, "activity", message);
                    TaViLogHandler.addTaViLog(entry);
                } catch (Exception e) {
                    logger.warn("Failed processing TaVi log message: {}", e.getLocalizedMessage());
                }
            }
        }
        processPeriodicalTasks();
    }

    public static String getNotifyAction() {
        return NOTIFY_ACTION;
    }

    /**
     * From API 33, the receivers are registered as not exported, so broadcasts from other apps do
     * not reach them.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    public boolean isTaViRunning() {
        return taViRunning;
    }

    /**
     * Produces one candidate for every pair of a detected beacon and a matching context entry. A
     * beacon matching two entries therefore appears twice with the same id. For example,
     * identifier "abc" with major 2 and minor 7 gives the id "abc-2-7".
     */
    private JSONArray dynCandidateBuilder(BeaconData beaconData, ContextBeaconList contextBeaconList) throws JSONException {
        JSONArray array = new JSONArray();

        for (DetectedBeacon detectedBeacon:beaconData.getAll()) {
            for (int i = 0; i < contextBeaconList.size(); i++) {
                if (contextBeaconList.get(i).matchesDetectedBeacon(detectedBeacon)) {
                    Integer major = detectedBeacon.getMajor();
                    Integer minor = detectedBeacon.getMinor();
                    String identifier = detectedBeacon.getIdentifier();
                    String dynId = identifier + "-" + String.valueOf(major) + "-" + String.valueOf(minor);
                    JSONObject beaconBase = new JSONObject();
                    beaconBase.put("id", dynId);
                    beaconBase.put("type", "BEACON");
                    beaconBase.put("time", detectedBeacon.getLastDetectedAt());
                    JSONObject beacon = new JSONObject();
                    beacon.put("major", major);
                    beacon.put("minor", minor);
                    beaconBase.put("beacon", beacon);
                    array.put(beaconBase);
                }
            }
        }

        return array;
    }
    /**
     * Arms the alarm only for a future time that differs from the one recorded. A time at or
     * before now, including 0, only resets `nextWakeUp` to -1 and does not cancel an alarm already
     * set.
     */
    private void setNextWakeup(long next) {
        long now = System.currentTimeMillis();
        if (next > now) {
            if (next != nextWakeUp) {
                // `RTC_WAKEUP` wakes the device at that wall-clock time. Because the same
                // `PendingIntent` is used, it replaces any earlier alarm.
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, next, mAlarmIntent);
                nextWakeUp = next;
                logger.debug("TaVi timer initiated with {} time now {}", TimeUtil.msSinceEpochToDateTimeString(next), TimeUtil.msSinceEpochToDateTimeString(now));
            }
        } else {
            nextWakeUp = -1;
        }
    }

    /**
     * Re-processes campaigns for the current time and re-arms the alarm. When "serviceSwitchedOn"
     * is false, the next wake-up is held to at most the minimum interval, so the periodic poll
     * still happens through the timer.
     */
    private void wakeUpTimerElapsed(boolean doPeriodicalTasks) {
        mExpectedInput = mCampaignHandler.processCampaigns(new EnvironmentInput(System.currentTimeMillis()));
        boolean enabled = mJsonConfig.getBooleanConfig("serviceSwitchedOn");
        long next = mExpectedInput.getWhen();
        if (!enabled) {
            long alarmTime = System.currentTimeMillis() + mJsonConfig.getLongConfig("taViPeriodicalTasksMinInterval") * 1000;
            // With a 900 s interval, a next time of 0 or one hour ahead becomes now + 900000,
            // while a next time one minute ahead is kept.
            if (next > alarmTime || next < 1) {
                next = alarmTime;
            }
        }
        setNextWakeup(next);
        // Periodic tasks run from here only for a timer broadcast while the service is off.
        if (doPeriodicalTasks && !enabled) {
            processPeriodicalTasks();
        }
    }

    public void sendTaViDebugMsg(String msg) {
        if (mFacade != null) {
            mFacade.updateTaViDebugMsg(msg);
        }
    }

    /**
     * Returns the handler's campaigns under "campaigns", or "{}" if building the JSON fails.
     */
    public String requestTaViDebugMsg() {
        JSONObject retJson = new JSONObject();
        try {
            retJson.put("campaigns", mCampaignHandler.getJson());
        } catch (JSONException e) {
            logger.debug("JSONException in parsing TaViDebugMsg: {}", e.getLocalizedMessage());
        }
        return retJson.toString();
    }

    private void setViKoPaAddress() {
        if (mJsonConfig.hasParameter("viKoPaAddress") == JSONConfig.CONFIG_READ_WRITE) {
            viKoPaAddress = mJsonConfig.getStringConfig("viKoPaAddress");
        } else {
            viKoPaAddress = null;
        }
    }

    private void setDeepLinkScheme() {
        if (mJsonConfig.hasParameter("notificationUrl") == JSONConfig.CONFIG_READ_WRITE) {
            String notificationUrl = mJsonConfig.getStringConfig("notificationUrl");
            if (notificationUrl != null && notificationUrl.length() > 4) {
                int schemeEnd = notificationUrl.indexOf("://");
                if (schemeEnd > 1) {
                    deepLinkScheme = notificationUrl.substring(0, schemeEnd + 3);
                    logger.debug("deepLinkScheme set as: {}", deepLinkScheme);
                } else {
                    logger.error("notificationUrl does not match ://: {}", notificationUrl);
                }
            } else {
                logger.error("notificationUrl null or too short: {}", notificationUrl);
            }
        }
    }
}
