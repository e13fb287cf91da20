/*
 * Android service that runs the tracking provider, stores what it reports through the DAOs,
 * uploads on one background thread and reports to its bound clients by Messenger. A client
 * registers with a key in arg1 and its replyTo messenger; after that, every report goes to all
 * registered clients as a message carrying a data Bundle. Incoming messages and the reports that
 * follow an upload run on the main looper. The upload itself runs on mSyncExecutor and hands its
 * result back through mHandler.post. The static running flag is true from onCreate until
 * onDestroy.
 */
package com.braterel.travelsense.bgloc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braterel.travelsense.R;
import com.braterel.travelsense.data.ActivityDAO;
import com.braterel.travelsense.data.BackgroundLocation;
import com.braterel.travelsense.data.BeaconDAO;
import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.data.LocationDAO;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.uploader.BeaconSync;
import com.braterel.travelsense.uploader.LocationSync;
import com.braterel.travelsense.uploader.ProcessedDataSync;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.InternalBroadcasts;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.PowerUtil;
import com.braterel.travelsense.util.StateManager;
import com.braterel.travelsense.util.TSConnectivityState;
import com.braterel.travelsense.util.TSMobilityState;
import com.braterel.travelsense.util.UploadResponse;

import org.json.JSONObject;
import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import fi.telberix.tavi.TaViControl;

/**
 * The tracking service: runs the location provider and its sensors, stores what they report,
 * uploads it, and keeps its bound clients (BackgroundGeolocationFacade) informed through
 * messages. The message numbers and Bundle keys are the ones the facade's IncomingHandler reads.
 */
public class LocationService extends Service {
    /**
     * Message codes shared with the clients; incoming and outgoing messages use one numbering.
     */
    public static final int MSG_ERROR = 1;
    public static final int MSG_REGISTER_CLIENT = 2;
    public static final int MSG_UNREGISTER_CLIENT = 3;
    public static final int MSG_LOCATION_UPDATE = 4;
    public static final int MSG_SWITCH_MODE = 6;
    public static final int MSG_ON_ACTIVITY = 8;
    public static final int MSG_MOBILITY_STATE_UPDATE = 9;
    public static final int MSG_CONNECTIVITY_STATE_UPDATE = 10;
    public static final int MSG_STATUS_TEXT_UPDATE = 11;
    public static final int MSG_SYNC_THRESHOLD_CHANGED = 13;
    public static final int MSG_LOCATIONS_COUNT_CHANGED = 14;
    public static final int MSG_ACTIVITIES_COUNT_CHANGED = 15;
    public static final int MSG_STATUS_REQUEST = 16;
    public static final int MSG_ON_BEACON = 17;
    public static final int MSG_BEACONS_COUNT_CHANGED = 18;
    public static final int MSG_BEACON_THRESHOLD_CHANGED = 19;
    public static final int MSG_TRIP_STATISTICS_CHANGED = 20;
    public static final int MSG_NOTIFICATION_CHANGED = 21;
    public static final int MSG_TAVI_POLL = 22;
    public static final int MSG_TAVI_SAMPLE = 23;
    public static final int MSG_TAVI_STATUS = 24;
    public static final int MSG_TAVI_DEBUG_MSG_UPDATE = 25;
    public static final int MSG_TAVI_DELETE_ALL = 26;

    /**
     * startForeground and the later notify use the same id, so an update replaces the foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 5531;
    private static final String NOTIFICATION_CHANNEL_ID = "travelsense_service";

    /**
     * volatile, so isRunning called from any thread sees the latest value.
     */
    private static volatile boolean running = false;

    /**
     * Keyed by the register message's arg1, so registering again with the same key replaces the
     * messenger; sending follows registration order.
     */
    private final Map<Integer, Messenger> mClients = new LinkedHashMap<>();
    /**
     * Runs on the main looper, so client messages and performSync's posts run on the main thread
     * in the order they arrive.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleClientMessage(msg);
        }
    };
    /**
     * Created together with the field, so onBind can return it even before onCreate.
     */
    private final Messenger mMessenger = new Messenger(mHandler);
    /**
     * True from a request until performSync starts; see requestSync.
     */
    private final AtomicBoolean syncPending = new AtomicBoolean(false);
    private ExecutorService mSyncExecutor;
    private Logger logger;
    private JSONConfig mJsonConfig;
    private LocationDAO mLocationDAO;
    private ActivityDAO mActivityDAO;
    private BeaconDAO mBeaconDAO;
    private LocationProvider mProvider;
    /**
     * Makes repeated start commands start the provider only once.
     */
    private boolean providerStarted = false;
    private TaViControl mTaVi;
    /**
     * Starting values, until the provider or an upload reports otherwise; a status request reports
     * them.
     */
    private TSMobilityState mMobilityState = TSMobilityState.STATIONARY;
    private TSConnectivityState mConnectivityState = TSConnectivityState.UNKNOWN;
    /**
     * Last status text, repeated on a status request; stays null until the first update.
     */
    private String mStatusMsg;

    /**
     * Lets other components in the app ask for an upload with a local broadcast.
     */
    private final BroadcastReceiver syncRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestSync();
        }
    };

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = LoggerManager.getLogger(LocationService.class);
        logger.info("Creating LocationService");
        running = true;
        mJsonConfig = JSONConfig.getInstance(this);
        mLocationDAO = DAOFactory.createLocationDAO(this);
        mActivityDAO = DAOFactory.createActivityDAO(this);
        mBeaconDAO = DAOFactory.createBeaconDAO(this);
        // A single thread, so two uploads never run at the same time.
        mSyncExecutor = Executors.newSingleThreadExecutor();
        // StateManager keeps this instance until onDestroy sets it back to null.
        StateManager.getInstance(this).registerLocationService(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncRequestReceiver,
                new IntentFilter(InternalBroadcasts.KEY_SYNC_REQUEST));

        // The locationProvider config value chooses which provider the factory builds.
        mProvider = new LocationProviderFactory(this).getInstance(mJsonConfig.getIntConfig("locationProvider"));
        mProvider.onCreate();

        // The facade stops its standalone TaVi when tracking starts, so TaVi runs here instead.
        if (mJsonConfig.getBooleanConfig("taViSwitchedOn")) {
            mTaVi = TaViControl.getInstance(this);
            mTaVi.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mJsonConfig.getBooleanConfig("startForeground")) {
            // Runs on every start command, posting the notification again with the current config.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        if (!providerStarted) {
            providerStarted = true;
            mProvider.onStart();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        logger.info("Destroying LocationService");
        running = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncRequestReceiver);
        // Destroying a started provider also stops its sensors.
        if (providerStarted) {
            // A provider that never started is not destroyed.
            mProvider.onDestroy();
        }
        // TaVi is one per app: while it is switched on, the facade goes on running it standalone.
        if (mTaVi != null && !mJsonConfig.getBooleanConfig("taViSwitchedOn")) {
            // TaVi is stopped only if it was started here and taViSwitchedOn is now off.
            mTaVi.stop();
        }
        // shutdown lets an upload already queued finish; after it, requestSync submits nothing
        // new.
        mSyncExecutor.shutdown();
        StateManager.getInstance(this).registerLocationService(null);
        // Also removes the notification that startForeground posted.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "TravelSense", NotificationManager.IMPORTANCE_LOW));

        // A tap on the notification opens notificationUrl with a VIEW intent, using request code 0
        // each time.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(mJsonConfig.getStringConfig("notificationUrl")));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(mJsonConfig.getStringConfig("notificationTitle"))
                .setContentText(mJsonConfig.getStringConfig("notificationText"))
                .setContentIntent(contentIntent)
                .setOngoing(true);
        // The icons are drawable names set by the app; without them the project's own icon shows.
        int smallIcon = getDrawableId(mJsonConfig.getStringConfig("smallNotificationIcon"));
        // getIdentifier returns 0 for a name it doesn't find, so an unknown name also falls back
        // to ic_notify.
        builder.setSmallIcon(smallIcon != 0 ? smallIcon : R.drawable.ic_notify);
        int largeIcon = getDrawableId(mJsonConfig.getStringConfig("largeNotificationIcon"));
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcon));
        }
        String color = mJsonConfig.getStringConfig("notificationIconColor");
        if (color != null && !color.isEmpty()) {
            // parseColor expects a form like #RRGGBB, e.g. #00508F, and throws
            // IllegalArgumentException for a string it can't parse.
            builder.setColor(Color.parseColor(color));
        }
        return builder.build();
    }

    private int getDrawableId(String name) {
        // A missing or empty name gives 0, the same value getIdentifier returns for one it doesn't
        // find.
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    private void handleClientMessage(Message msg) {
        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                mClients.put(msg.arg1, msg.replyTo);
                // A new client gets both thresholds at once, before any data arrives.
                sendInt(MSG_SYNC_THRESHOLD_CHANGED, InternalBroadcasts.LABEL_QUEUE_THRESHOLD,
                        mJsonConfig.getIntConfig("syncThreshold"));
                sendInt(MSG_BEACON_THRESHOLD_CHANGED, InternalBroadcasts.LABEL_BEACON_THRESHOLD,
                        mJsonConfig.getIntConfig("beaconSyncThreshold"));
                break;
            case MSG_UNREGISTER_CLIENT:
                mClients.remove(msg.arg1);
                break;
            case MSG_SWITCH_MODE:
                // arg1 carries the mode, e.g. BackgroundGeolocationFacade.FOREGROUND_MODE.
                mProvider.onSwitchMode(msg.arg1);
                break;
            case MSG_STATUS_REQUEST:
                // The answer has the three counts, the mobility and connectivity indices and, once
                // there is one, the last status text.
                sendCounts();
                sendInt(MSG_MOBILITY_STATE_UPDATE, InternalBroadcasts.LABEL_MOBILITY_INDEX,
                        TSMobilityState.getMobilityStateInt(mMobilityState));
                sendInt(MSG_CONNECTIVITY_STATE_UPDATE, InternalBroadcasts.LABEL_CONNECTIVITY_INDEX,
                        TSConnectivityState.getConnectivityStateInt(mConnectivityState));
                if (mStatusMsg != null) {
                    updateStatusMsg(mStatusMsg);
                }
                break;
            case MSG_NOTIFICATION_CHANGED:
                // Posted again only when foreground is configured, since only then was a
                // notification with this id shown.
                if (mJsonConfig.getBooleanConfig("startForeground")) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(NOTIFICATION_ID, buildNotification());
                }
                break;
            case MSG_TAVI_POLL:
                // Poll, sample and status do nothing when TaVi was not started here. Delete-all
                // below uses the singleton either way.
                if (mTaVi != null) {
                    mTaVi.pollNotificationsRequest();
                }
                break;
            case MSG_TAVI_SAMPLE:
                if (mTaVi != null) {
                    mTaVi.sampleNotificationRequest();
                }
                break;
            case MSG_TAVI_STATUS:
                if (mTaVi != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(InternalBroadcasts.LABEL_TAVI_DEBUG_MSG, mTaVi.requestTaViDebugMsg());
                    sendToClients(MSG_TAVI_DEBUG_MSG_UPDATE, bundle);
                }
                break;
            case MSG_TAVI_DELETE_ALL:
                TaViControl.getInstance(this).deleteAll();
                break;
            default:
                logger.warn("Unknown message {}", msg.what);
        }
    }

    private void sendToClients(int what, Bundle bundle) {
        // Walks a copy, so a client that fails can be removed during the loop; each message
        // carries the same Bundle.
        for (Map.Entry<Integer, Messenger> client : new ArrayList<>(mClients.entrySet())) {
            Message msg = Message.obtain(null, what);
            msg.setData(bundle);
            try {
                client.getValue().send(msg);
            } catch (RemoteException e) {
                // The client is gone; it is dropped rather than retried.
                mClients.remove(client.getKey());
            }
        }
    }

    private void sendInt(int what, String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        sendToClients(what, bundle);
    }

    private void sendParcelable(int what, String key, Parcelable value) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(key, value);
        sendToClients(what, bundle);
    }

    private void sendCounts() {
        // Three messages: locations waiting to sync, activities and beacons.
        sendInt(MSG_LOCATIONS_COUNT_CHANGED, InternalBroadcasts.LABEL_QUEUE_LENGTH, mLocationDAO.locationsForSyncCount());
        sendInt(MSG_ACTIVITIES_COUNT_CHANGED, InternalBroadcasts.LABEL_ACTIVITIES_LENGTH, mActivityDAO.activitiesCount());
        sendInt(MSG_BEACONS_COUNT_CHANGED, InternalBroadcasts.LABEL_BEACONS_LENGTH, mBeaconDAO.beaconsCount());
    }

    private void sendError(int code, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("message", message);
        // Sent under MSG_ERROR with keys code and message; handleLocation uses code 2.
        sendToClients(MSG_ERROR, bundle);
    }

    void handleLocation(Location location) {
        // Tagged with the configured provider id, then stored with maxLocations as the cap.
        BackgroundLocation backgroundLocation = BackgroundLocation.fromLocation(
                mJsonConfig.getIntConfig("locationProvider"), location);
        Long id = mLocationDAO.persistLocationWithLimit(backgroundLocation, mJsonConfig.getIntConfig("maxLocations"));
        // A null or negative id counts as a failed store; the client gets error 2 and nothing is
        // published or matched.
        if (id == null || id < 0) {
            sendError(2, "Location could not be stored");
            return;
        }
        // The id is set before publishing, so clients see the stored row's id.
        backgroundLocation.setLocationId(id);
        sendParcelable(MSG_LOCATION_UPDATE, "location", backgroundLocation);
        sendInt(MSG_LOCATIONS_COUNT_CHANGED, InternalBroadcasts.LABEL_QUEUE_LENGTH, mLocationDAO.locationsForSyncCount());
        if (mTaVi != null) {
            mTaVi.matchLocation(backgroundLocation);
        }
        // Checked after publishing, e.g. with syncThreshold 10, the tenth location waiting starts
        // an upload.
        if (mLocationDAO.locationsForSyncCount() >= mJsonConfig.getIntConfig("syncThreshold")) {
            requestSync();
        }
    }

    void handleUnfilteredLocation(Location location) {
        logger.debug("Unfiltered location: {},{} accuracy {}", location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    void handleActivity(ActivityData activity) {
        // Stored with maxActivities as the cap; the new count is sent and TaVi gets the activity.
        mActivityDAO.persistActivityWithLimit(activity, mJsonConfig.getIntConfig("maxActivities"));
        sendInt(MSG_ACTIVITIES_COUNT_CHANGED, InternalBroadcasts.LABEL_ACTIVITIES_LENGTH, mActivityDAO.activitiesCount());
        if (mTaVi != null) {
            mTaVi.matchActivity(activity);
        }
    }

    void handleBeacon(BeaconData beaconData) {
        // Empty beacon data is not stored, but it is still published, counted and passed to TaVi.
        if (!beaconData.isEmpty()) {
            mBeaconDAO.persistBeaconWithLimit(beaconData, mJsonConfig.getIntConfig("maxBeacons"));
        }
        sendParcelable(MSG_ON_BEACON, InternalBroadcasts.KEY_BEACON_UPDATE, beaconData);
        sendInt(MSG_BEACONS_COUNT_CHANGED, InternalBroadcasts.LABEL_BEACONS_LENGTH, mBeaconDAO.beaconsCount());
        if (mTaVi != null) {
            mTaVi.matchBeacon(beaconData);
        }
        // Works like the location threshold, but uses the beacon count and beaconSyncThreshold.
        if (mBeaconDAO.beaconsCount() >= mJsonConfig.getIntConfig("beaconSyncThreshold")) {
            requestSync();
        }
    }

    /**
     * Sent for every activity the sensors report, before the filter decides whether to store it.
     */
    public void sendActivityMessage(ActivityData activity) {
        sendParcelable(MSG_ON_ACTIVITY, InternalBroadcasts.KEY_ACTIVITY_UPDATE, activity);
    }

    public void updateStatusMsg(String statusMsg) {
        // Kept so that a later status request can repeat it.
        mStatusMsg = statusMsg;
        Bundle bundle = new Bundle();
        bundle.putString(InternalBroadcasts.LABEL_STATUS_MSG, statusMsg);
        sendToClients(MSG_STATUS_TEXT_UPDATE, bundle);
    }

    public void setMobilityState(TSMobilityState mobilityState) {
        mMobilityState = mobilityState;
        sendInt(MSG_MOBILITY_STATE_UPDATE, InternalBroadcasts.LABEL_MOBILITY_INDEX,
                TSMobilityState.getMobilityStateInt(mobilityState));
        // The power utility hears of the new state only when reportPower is on.
        if (mJsonConfig.getBooleanConfig("reportPower")) {
            PowerUtil.getInstance(this).switchMobilityState(mobilityState);
        }
    }

    /**
     * Uploads run one at a time off the main thread; a request made while one waits is merged
     * into it.
     */
    private void requestSync() {
        // Only a request that finds no upload pending schedules one. Requests made before
        // performSync clears the flag join that run, while one made after it schedules another.
        if (syncPending.compareAndSet(false, true) && !mSyncExecutor.isShutdown()) {
            mSyncExecutor.execute(this::performSync);
        }
    }

    private void performSync() {
        // Cleared first, so data that arrives during this upload leads to one more run after it.
        syncPending.set(false);
        TSConnectivityState state = TSConnectivityState.UNKNOWN;
        boolean tripChainsSent = false;
        // In local mode, beacons are sent first and processed trip chains next; otherwise raw
        // locations go through LocationSync.
        if (mJsonConfig.getBooleanConfig("localMode")) {
            // The beacon upload's answer carries the beacon installations the trip chains use.
            JSONObject prevBeaconData = null;
            // Runs only when beacons are waiting; otherwise prevBeaconData stays null for the trip
            // chain upload.
            if (mBeaconDAO.beaconsCount() > 0) {
                UploadResponse beaconResponse = new BeaconSync(this).performSync();
                state = beaconResponse.getConnectivityResult();
                prevBeaconData = beaconResponse.getResponseObject();
            }
            long now = System.currentTimeMillis();
            // The config value is in seconds, e.g. 600 allows a trip chain upload at most every 10
            // minutes after the last connected one.
            long minInterval = mJsonConfig.getLongConfig("tripChainProcessMinInterval") * 1000;
            if (now - mJsonConfig.getLongConfig("sentTripChainTime") >= minInterval) {
                UploadResponse dataResponse = new ProcessedDataSync(this).performSync(prevBeaconData);
                // An UNKNOWN result from the trip chain upload keeps the state the beacon upload
                // gave.
                if (dataResponse.getConnectivityResult() != TSConnectivityState.UNKNOWN) {
                    state = dataResponse.getConnectivityResult();
                }
                // Only a CONNECTED result records the send time and reports that statistics
                // changed.
                if (dataResponse.getConnectivityResult() == TSConnectivityState.CONNECTED) {
                    mJsonConfig.putConfig("sentTripChainTime", now);
                    tripChainsSent = true;
                }
            }
        } else {
            state = new LocationSync(this).performSync();
        }
        final TSConnectivityState result = state;
        final boolean statisticsChanged = tripChainsSent;
        // Posted back to the main thread, the only thread that touches mClients and
        // mConnectivityState.
        mHandler.post(() -> {
            mConnectivityState = result;
            sendInt(MSG_CONNECTIVITY_STATE_UPDATE, InternalBroadcasts.LABEL_CONNECTIVITY_INDEX,
                    TSConnectivityState.getConnectivityStateInt(result));
            sendCounts();
            if (statisticsChanged) {
                // The bundle is empty; the message code alone is the signal.
                sendToClients(MSG_TRIP_STATISTICS_CHANGED, new Bundle());
            }
        });
    }
}
