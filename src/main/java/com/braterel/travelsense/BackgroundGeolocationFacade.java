/*
 * Connects a plugin delegate to the background LocationService and to the values stored in
 * JSONConfig. Public calls update stored settings, start or stop the service, and forward commands
 * to the service over a Messenger. Binding is asynchronous: safeBindService posts bindService to
 * the UI thread, onServiceConnected registers this client's messenger, and IncomingHandler then
 * relays service updates to the PluginDelegate. Until that happens, serviceSend drops every
 * message. Starting the service also registers the location-mode and sync-request receivers and
 * schedules a synchronization job; stopping a running service undoes these and clears stored
 * locations, activities and beacons. TaViControl is started here only when serviceSwitchedOn is
 * false, and start stops it.
 */
package com.braterel.travelsense;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.bgloc.PluginDelegate;
import com.braterel.travelsense.bgloc.PluginError;
import com.braterel.travelsense.data.BackgroundLocation;
import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.data.sqlite.SQLiteTempDeviceDAO;
import com.braterel.travelsense.io.NetworkRequest;
import com.braterel.travelsense.logging.DBLogReader;
import com.braterel.travelsense.logging.LogEntry;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.ArrayUtil;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.BeaconRow;
import com.braterel.travelsense.util.InternalBroadcasts;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.SynchronizationScheduler;
import com.braterel.travelsense.util.TSCallback;
import com.braterel.travelsense.util.TSServiceState;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import fi.telberix.tavi.TaViControl;
import fi.telberix.tavi.utility.Localiser;
import fi.telberix.tavi.utility.TaViPermissionHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Every field is per instance, including the receiver objects and the bound flag. The receivers
 * registered by start must therefore be unregistered through this same instance, in stop or
 * onAppDestroy.
 */
public class BackgroundGeolocationFacade {

    /**
     * These are keys read from the ReadableMap given to requestTSConnection. Each value is stored
     * under a different JSONConfig key: serverAddress, viKoPaAddress and notificationUrl.
     */
    private static final String LABEL_TRAVELSENSE_URL = "TRAVELSENSE_URL";
    private static final String LABEL_VIKOPA_URL = "VIKOPA_URL";
    private static final String LABEL_DEEPLINK_SETTINGS = "MOVEMENT_DATA_SETTINGS_URL";
    /**
     * This id is used by scheduleSynchronizationJob. Note that stop and onAppDestroy call
     * cancelAll, which removes every job this app has scheduled, not only this one.
     */
    public static final int SYNCHRONIZATION_JOB_ID = 7;
    /**
     * Sent as arg1 with MSG_REGISTER_CLIENT and MSG_UNREGISTER_CLIENT, so the unregister refers to
     * the same client that was registered.
     */
    private static final int MESSENGER_CLIENT_ID = 666;

    /**
     * Mode values for switchMode, which forwards the given mode unchanged in arg1 of
     * MSG_SWITCH_MODE.
     */
    public static final int FOREGROUND_MODE = 1;
    public static final int BACKGROUND_MODE = 0;

    /**
     * These are the return values of getAuthorizationStatus, and they are also what the
     * mode-change receiver reports to the delegate.
     */
    public static final int AUTHORIZATION_DENIED = 0;
    public static final int AUTHORIZATION_AUTHORIZED = 1;

    public static final String[] PERMISSIONS = new String[] {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    private PluginDelegate mDelegate;

    private Logger logger;

    /**
     * Starts as null. The constructor's first updateServiceState call therefore always differs
     * from it, so the delegate always receives one initial state.
     */
    private TSServiceState mTSServiceState;
    private Boolean mIsBound = false;
    /**
     * Guards the register and unregister pair so neither runs twice. Unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private Boolean locationModeChangeReceiverRegistered = false;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. serviceSend calls it only
     * after checking mIsBound.
     */
    private Messenger mService = null;
    /**
     * A new Messenger is created on every bindService. It is then passed as replyTo so the
     * service's updates reach IncomingHandler.
     */
    Messenger mMessenger;
    private JSONConfig mJsonConfig;
    private JobScheduler mJobScheduler;
    /**
     * Non-null only while this facade runs TaViControl on its own. start stops it and resets it to
     * null.
     */
    private TaViControl mTaVi = null;
    private BackgroundLocation mStationaryLocation;

    private BroadcastReceiver syncRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAllPendingJobs counts every pending job of the app. The job is rescheduled only
            // when none is pending, so a sync request never queues a second copy.
            if (mJobScheduler.getAllPendingJobs().size() < 1) {
                logger.debug("Reschedule synchronizationJob");
                scheduleSynchronizationJob();
            } else {
                logger.warn("SynchronizationJob already defined after triggering: {}",
                        mJobScheduler.getAllPendingJobs().toString());
            }
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // MSG_REGISTER_CLIENT registers mMessenger with the service under MESSENGER_CLIENT_ID, so
        // updates come back to IncomingHandler. MSG_UNREGISTER_CLIENT in unbindService undoes
        // this. onStartComplete fires even if the send fails.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            // mIsBound becomes true here, not in bindService. Every bound-only request before this
            // point is skipped.
            mIsBound = true;
            try {
                Message msg = Message.obtain(null, LocationService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                msg.arg1 = MESSENGER_CLIENT_ID;
                mService.send(msg);
            } catch (RemoteException e) {
            }
            mDelegate.onStartComplete();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process is lost. The binding itself remains,
            // so onServiceConnected may run again and re-register the client.
            mService = null;
            mIsBound = false;
        }
    };

    private BroadcastReceiver locationModeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("Authorization has changed");

            try {
                // Reports the current setting after every android.location.MODE_CHANGED broadcast,
                // whether the change turned location on or off.
                mDelegate.onAuthorizationChanged(getAuthorizationStatus());
            } catch (Settings.SettingNotFoundException e) {
                // Thrown by Settings.Secure.getInt when LOCATION_MODE is absent. It is reported as
                // error 1001 instead of a status.
                mDelegate.onError(new PluginError(1001,
                        "Error occured while determining location mode"));
            }
        }
    };

    public BackgroundGeolocationFacade(PluginDelegate delegate) {
        mDelegate = delegate;
        logger = LoggerManager.getLogger(BackgroundGeolocationFacade.class);
        logger.info("Initializing plugin");

        // Both JSONConfig and the JobScheduler are taken from the delegate's context. Later
        // methods depend on the delegate returning a usable context.
        mJsonConfig = JSONConfig.getInstance(getContext());
        mJobScheduler =
                (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // The initial state is derived from the live service. If a service from an earlier run is
        // still alive, the facade starts as RUNNING without starting anything.
        updateServiceState(isLocationServiceRunning() ? TSServiceState.RUNNING : TSServiceState.STOPPED);
    }


    public void onAppDestroy() {
        // When stopOnTerminate is true, the service, the sync receiver and all scheduled jobs are
        // torn down. In that case the state is changed without notifying the delegate.
        if (mJsonConfig.getBooleanConfig("stopOnTerminate")) {
            mTSServiceState = TSServiceState.STOPPED;
            if (isLocationServiceRunning()) {
                Context context = getContext();
                context.stopService(new Intent(context, LocationService.class));
            }
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncRequestReceiver);
            mJobScheduler.cancelAll();
        }

        // These two always run, whatever stopOnTerminate says. This releases the receiver and the
        // binding held for this instance. Unbinding is posted to the UI thread and is lost when
        // getActivity returns null.
        unregisterLocationModeChangeReceiver();
        safeUnbindService();
    }

    public void updateTaViDebugMsg(String taViDebugMsg) {
        mDelegate.onTaViDebugMsgUpdated(taViDebugMsg);
    }

    /**
     * Validates and stores the server addresses, syncs service state, starts the service or the
     * standalone TaViControl as stored flags require, then replies once through replyTSConnection
     * with an error map or null plus a response map.
     */
    public void requestTSConnection(ReadableMap config, String version) {
        logger.debug("requestTSConnection called with version: {}", version);
        WritableMap error;

        // A null version leaves the stored version unchanged.
        if (version != null) {
            mJsonConfig.putConfig("version", version);
        }

        // process config param -> update stored values
        if (config.hasKey(LABEL_TRAVELSENSE_URL)) {
            String tsAddress = config.getString(LABEL_TRAVELSENSE_URL);
            if (tsAddress != null && tsAddress.startsWith("http")) {
                mJsonConfig.putConfig("serverAddress", tsAddress); // todo: verify if URL is valid? (http/https)
                error = null;
            } else {
                error = createError(1, LABEL_TRAVELSENSE_URL + " not an URL: " + tsAddress);
            }
        } else {
            error = createError(2, LABEL_TRAVELSENSE_URL + " not configured.");
        }

        // This check assigns error only when it fails, so it can replace the earlier result. If
        // both checks fail, the reply carries the VIKOPA error; if only the first fails, its error
        // is kept.
        if (config.hasKey(LABEL_VIKOPA_URL)) {
            String tsAddress = config.getString(LABEL_VIKOPA_URL);
            if (tsAddress != null && tsAddress.startsWith("http")) {
                mJsonConfig.putConfig("viKoPaAddress", tsAddress);
                // The static TaViControl.viKoPaAddress is overwritten only when the new address
                // differs from it.
                if (!tsAddress.equals(TaViControl.viKoPaAddress)) {
                    TaViControl.viKoPaAddress = tsAddress;
                    // todo: send signal to TaViService to update URL?
                }
            } else {
                error = createError(1, LABEL_VIKOPA_URL + " not an URL: " + tsAddress);
            }
        } else {
            error = createError(2, LABEL_VIKOPA_URL + " not configured.");
        }

        if (config.hasKey(LABEL_DEEPLINK_SETTINGS)) {
            String deeplinkAddress = config.getString(LABEL_DEEPLINK_SETTINGS);
            if (deeplinkAddress != null) {
                // putConfig returns whether the stored value changed. The service is asked to
                // redraw the notification only on a change and only while bound.
                boolean changed = mJsonConfig.putConfig("notificationUrl", deeplinkAddress);
                if (changed && mIsBound) {
                    logger.debug("Updating permanent notification deeplink URL: {}", deeplinkAddress);
                    serviceSend(Message.obtain(null, LocationService.MSG_NOTIFICATION_CHANGED));
                }
            }
        }
        // for reset to stopped state, operation scheduled will take care of it (re-registration)
        updateServiceState(isLocationServiceRunning() ? TSServiceState.RUNNING : TSServiceState.STOPPED);

        // TODO: Do we need this safety check? It would mean start method will start service and TaVi
        TaViPermissionHandler permissionHandler;
        // Without a stored taViId, the permission handler is initialised. start does the same
        // thing again when it runs.
        if (mJsonConfig.hasParameter("taViId") == JSONConfig.CONFIG_NOT_FOUND) {
            permissionHandler = TaViPermissionHandler.getInstance(getContext());
            permissionHandler.initPermissions();
        }

        // start service if not started yet
        if (mJsonConfig.getBooleanConfig("serviceSwitchedOn")) {
            // The service is started only from STOPPED. A RUNNING service found by
            // updateServiceState is left as it is.
            if (mTSServiceState == TSServiceState.STOPPED) {
                start();
            }
        } else {
            // While the service is switched off, TaViControl runs alone if taViSwitchedOn is set.
            // It is created at most once, because of the mTaVi null check.
            if (mJsonConfig.getBooleanConfig("taViSwitchedOn") && mTaVi == null) {
                mTaVi = TaViControl.getInstance(getContext());
                mTaVi.registerFacade(this);
                mTaVi.start();
            }
        }

        // todo: requestStatus instead? Can call that after this method -> results will be sent separately.
        WritableMap responseMap = Arguments.createMap();
        // TSServiceState.getServiceStateInt converts the enum into the int sent across the bridge.
        responseMap.putInt("serviceState", TSServiceState.getServiceStateInt(mTSServiceState));
        // True only when an accepted version is stored and the latest is higher. For example,
        // latest 3 with accepted 2 gives true; no accepted version gives false.
        responseMap.putBoolean("updateHistoryConsent", mJsonConfig.hasParameter("acceptedHistoryConsentVersion") != JSONConfig.CONFIG_NOT_FOUND ?
                mJsonConfig.getIntConfig("latestHistoryConsentVersion") >
                        mJsonConfig.getIntConfig("acceptedHistoryConsentVersion")
                : false);

        mDelegate.replyTSConnection(error, responseMap);
    }

    /**
     * Builds the {code, message} map used for every error reply in this class.
     */
    private WritableMap createError(int code, String message) {
        WritableMap errorMap = Arguments.createMap();
        errorMap.putInt("code", code);
        errorMap.putString("message", message);
        return errorMap;
    }

    private void scheduleSynchronizationJob() {
        JobInfo.Builder builder = new JobInfo.Builder(
                SYNCHRONIZATION_JOB_ID,
                new ComponentName(getContext().getPackageName(),
                        SynchronizationScheduler.class.getName()));

        // serviceRestartMinLatency is in minutes and is multiplied by 60000 to get milliseconds.
        // For example, 30 becomes 1800000 ms. The job also waits for charging and for any network
        // connection.
        builder.setMinimumLatency(mJsonConfig.getIntConfig("serviceRestartMinLatency") * 60000)
                .setRequiresCharging(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // JobScheduler.schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so a result of
        // zero or less means the job was not scheduled.
        if (mJobScheduler.schedule(builder.build()) <= 0) {
            logger.error("SynchronizationScheduler initialization failed");
        } else {
            logger.debug("SynchronizationScheduler initialized");
        }
    }

    public void requestStatus() {
        // While bound, the state is forced to RUNNING and the service is asked for its status.
        // The current state is always sent to the delegate, bound or not.
        if (mIsBound) {
            mTSServiceState = TSServiceState.RUNNING;
            logger.debug("Requesting status");
            serviceSend(Message.obtain(null, LocationService.MSG_STATUS_REQUEST));
        }
        mDelegate.onServiceStateChanged(mTSServiceState);
    }

    private void registerLocationModeChangeReceiver() {
        if (locationModeChangeReceiverRegistered) {
            return;
        }
        // This string is the action of LocationManager.MODE_CHANGED_ACTION, which fires when the
        // user changes the location setting.
        getContext().registerReceiver(locationModeChangeReceiver,
                new IntentFilter("android.location.MODE_CHANGED"));

        locationModeChangeReceiverRegistered = true;
    }

    private void unregisterLocationModeChangeReceiver() {
        if (!locationModeChangeReceiverRegistered) {
            return;
        }
        Context context = getContext();
        // With no context the flag stays true, so a later call can still unregister.
        if (context != null) {
            context.unregisterReceiver(locationModeChangeReceiver);
            locationModeChangeReceiverRegistered = false;
        }
    }

    public void start() {
        Context context = getContext();

        // The events are cleared only when hasParameter reports CONFIG_READ_WRITE and the stored
        // flag is true. The flag is then reset so the clear happens once.
        if (mJsonConfig.hasParameter("tripSendInProgress") == JSONConfig.CONFIG_READ_WRITE &&
                mJsonConfig.getBooleanConfig("tripSendInProgress")) {
            // reset states from previous running
            clearAllEvents();
            mJsonConfig.putConfig("tripSendInProgress", false);
        }
        mJsonConfig.putConfig("serviceSwitchedOn", true);

        // The standalone TaViControl is stopped before the service starts.
        if (mTaVi != null) {
            mTaVi.stop();
            mTaVi = null;
        }

        TaViPermissionHandler permissionHandler = TaViPermissionHandler.getInstance(context);
        // With a taViId, the history permission is turned on and then saved and sent. Without one,
        // the handler is only initialised.
        if (mJsonConfig.hasParameter("taViId") == JSONConfig.CONFIG_NOT_FOUND) {
            permissionHandler.initPermissions();
        } else {
            permissionHandler.setPermission("history", true);
            permissionHandler.savePermissions();
            permissionHandler.sendPermissionsUpdate();
        }

        // State moves STARTING then RUNNING (STOPPED if the start threw) only when the service was
        // not already running. The binding finishes later on the UI thread, so RUNNING is reported
        // before onStartComplete.
        if (!isLocationServiceRunning()) {
            logger.debug("Starting service");
            updateServiceState(TSServiceState.STARTING);

            // A true result means only that the start and bind calls were issued. The binding
            // finishes later on the UI thread.
            boolean started = startAndBindBackgroundService();

            // The receivers and the job are set up even if the start failed, and the state then
            // ends as STOPPED.
            registerLocationModeChangeReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    syncRequestReceiver, new IntentFilter(InternalBroadcasts.KEY_SYNC_REQUEST));
            scheduleSynchronizationJob();

            // Example: if startService throws, the state goes STARTING then STOPPED, and the
            // delegate sees both changes.
            updateServiceState(started ? TSServiceState.RUNNING : TSServiceState.STOPPED);
        }
    }

    public void stop() {
        Context context = getContext();

        // serviceSwitchedOn is cleared even when the service is not running, so a later
        // requestTSConnection will not restart it.
        mJsonConfig.putConfig("serviceSwitchedOn", false);

        TaViPermissionHandler permissionHandler = TaViPermissionHandler.getInstance(context);
        if (mJsonConfig.hasParameter("taViId") == JSONConfig.CONFIG_NOT_FOUND) {
            permissionHandler.initPermissions();
        } else {
            permissionHandler.setPermission("history", false);
            permissionHandler.savePermissions();
            permissionHandler.sendPermissionsUpdate();
        }

        // Teardown runs only for a running service. If the service is already stopped, only the
        // stored flag, the permissions and the TaViControl start below take effect.
        if (isLocationServiceRunning()) {
            logger.debug("Stopping service");
            updateServiceState(TSServiceState.STOPPING);

            // Stored locations, activities and beacons are deleted before the service is stopped.
            clearAllEvents();
            unregisterLocationModeChangeReceiver();

            // Unbinding is only posted to the UI thread, so mIsBound may still be true when
            // stopBackgroundService checks isLocationServiceRunning, which then returns true at
            // once.
            safeUnbindService();
            stopBackgroundService();
            mJobScheduler.cancelAll();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(syncRequestReceiver);
            updateServiceState(TSServiceState.STOPPED);
        }
        // Once the service is off, TaViControl runs alone if taViSwitchedOn is set. This mirrors
        // the branch in requestTSConnection.
        if (mJsonConfig.getBooleanConfig("taViSwitchedOn") && mTaVi == null) {
            mTaVi = TaViControl.getInstance(getContext());
            mTaVi.registerFacade(this);
            mTaVi.start();
        }
    }

    private void updateServiceState(TSServiceState serviceState) {
        // The delegate hears only real changes. Setting the same state twice gives one callback.
        if (serviceState != mTSServiceState) {
            mTSServiceState = serviceState;
            mDelegate.onServiceStateChanged(mTSServiceState);
        }
    }

    /**
     * Deletes the three stored event kinds through new DAO instances. It is used by start, stop
     * and replaceTaViId.
     */
    private void clearAllEvents() {
        Context context = getContext();
        DAOFactory.createLocationDAO(context).deleteAllLocations();
        DAOFactory.createActivityDAO(context).deleteAllActivities();
        DAOFactory.createBeaconDAO(context).deleteAllBeacons();
    }

    public Collection<BackgroundLocation> getLocations() {
        return DAOFactory.createLocationDAO(getContext()).getAllLocations();
    }

    public Collection<BackgroundLocation> getValidLocations() {
        return DAOFactory.createLocationDAO(getContext()).getValidLocations();
    }

    public BackgroundLocation getStationaryLocation() {
        return mStationaryLocation;
    }

    public void deleteLocation(Long locationId) {
        logger.info("Deleting location locationId={}", locationId);
        DAOFactory.createLocationDAO(getContext()).deleteLocation(locationId);
    }

    public void deleteAllLocations() {
        logger.info("Deleting all locations");
        DAOFactory.createLocationDAO(getContext()).deleteAllLocations();
    }

    /**
     * For a running service, the binding and the mode receiver are restored if missing. The
     * message goes out only if the binding already exists at this moment, because safeBindService
     * completes later.
     */
    public void switchMode(int mode) {
        if (isLocationServiceRunning()) {
            if (!mIsBound) {
                safeBindService();
            }
            if (!locationModeChangeReceiverRegistered) {
                registerLocationModeChangeReceiver();
            }
        }

        Message msg = Message.obtain(null, LocationService.MSG_SWITCH_MODE);
        msg.replyTo = mMessenger;
        msg.arg1 = mode;
        serviceSend(msg);
    }

    public void setSyncUrl(String syncUrl) {
        mJsonConfig.putConfig("syncUrl", syncUrl);
    }

    public void setNotification(String title, String text) {
        // Both putConfig calls always run. For example, an unchanged title with a changed text
        // still sends one update.
        boolean titleChanged = mJsonConfig.putConfig("notificationTitle", title);
        boolean textChanged = mJsonConfig.putConfig("notificationText", text);
        boolean updateNotification = titleChanged || textChanged;
        if (updateNotification && mIsBound) {
            logger.debug("Requesting notification text update");
            serviceSend(Message.obtain(null, LocationService.MSG_NOTIFICATION_CHANGED));
        }
    }

    public void setLanguage(String languageCode, String notificationText, String notificationStatus) {
        mJsonConfig.putConfig("languageCode", languageCode);
        // The Localiser is told about the new language only when its isRunning flag is set.
        if (Localiser.isRunning) {
            Localiser.getInstance(getContext()).setLanguage(languageCode);
        }
        mJsonConfig.putConfig("notificationTitle", notificationText);
        mJsonConfig.putConfig("notificationText", notificationStatus);

        // Unlike setNotification, the update is sent whenever the service is bound, even if
        // nothing changed.
        if (mIsBound) {
            logger.debug("Requesting notification text update");
            serviceSend(Message.obtain(null, LocationService.MSG_NOTIFICATION_CHANGED));
        }
    }

    /**
     * Returns null on success, or an error map: code 3 when renewed history consent is needed, and
     * code 1 for an unknown name. For history, it also starts or stops the service.
     */
    public WritableMap setPermission(String permission, boolean state) {
        switch (permission) {
            case "history":
                if (state) {
                    // On a first grant, the latest version is accepted before the comparison. A
                    // first-time consent therefore never returns code 3.
                    if (mJsonConfig.hasParameter("acceptedHistoryConsentVersion") == JSONConfig.CONFIG_NOT_FOUND) {
                        acceptLatestHistoryConsentVersion();
                    }
                    int latestHistoryConsentVersion = mJsonConfig.getIntConfig("latestHistoryConsentVersion");
                    int acceptedHistoryConsentVersion = mJsonConfig.getIntConfig("acceptedHistoryConsentVersion");
                    // Example: latest 2 and accepted 1 returns code 3 without starting. Latest 2
                    // and accepted 2 calls start.
                    if (latestHistoryConsentVersion > acceptedHistoryConsentVersion) {
                        WritableMap errorMap = Arguments.createMap();
                        errorMap.putInt("code", 3);
                        errorMap.putString("message", "Renewed history consent required.");
                        return errorMap;
                    } else {
                        start();
                    }
                } else {
                    stop();
                }
                return null;

            // These two permissions only change stored flags, and the update is sent; the service
            // is not touched.
            case "research":
            case "under15":
                TaViPermissionHandler permissionHandler = TaViPermissionHandler.getInstance(getContext());
                permissionHandler.setPermission(permission, state);
                permissionHandler.savePermissions();
                permissionHandler.sendPermissionsUpdate();
                return null;
        }
        // permission name not recognized:
        WritableMap returnMap = Arguments.createMap();
        returnMap.putInt("code", 1);
        returnMap.putString("message", "Permission not recognized.");
        return returnMap;
    }

    /**
     * Accepting the latest version first makes the following setPermission pass its version check
     * and call start. Names are matched ignoring case here, while setPermission's switch is
     * case-sensitive.
     */
    public WritableMap updatePermission(String permission) {
        if (permission.equalsIgnoreCase("history")) {
            acceptLatestHistoryConsentVersion();
        } else {
            WritableMap errorMap = Arguments.createMap();
            errorMap.putInt("code", 1);
            errorMap.putString("message", "Permission not recognized.");
            return errorMap;
        }
        return setPermission(permission, true);
    }

    private void acceptLatestHistoryConsentVersion() {
        mJsonConfig.putConfig("acceptedHistoryConsentVersion",
                mJsonConfig.getIntConfig("latestHistoryConsentVersion"));
    }

    /**
     * Returns state for a known permission, adds code 3 when the history consent is outdated, and
     * returns only code 1 for an unknown name.
     */
    public WritableMap checkPermission(String permission) {
        WritableMap returnMap = Arguments.createMap();
        TaViPermissionHandler permissionHandler = TaViPermissionHandler.getInstance(getContext());
        if (permissionHandler.hasPermission(permission)) {
            returnMap.putBoolean("state", permissionHandler.getPermission(permission));
            if (permission.equalsIgnoreCase("history")
                    && mJsonConfig.hasParameter("acceptedHistoryConsentVersion") != JSONConfig.CONFIG_NOT_FOUND) {
                int latestHistoryConsentVersion = mJsonConfig.getIntConfig("latestHistoryConsentVersion");
                int acceptedHistoryConsentVersion = mJsonConfig.getIntConfig("acceptedHistoryConsentVersion");
                if (latestHistoryConsentVersion > acceptedHistoryConsentVersion) {
                    returnMap.putInt("code", 3);
                    returnMap.putString("message", "Renewed history consent required.");
                }
            }
        } else {
            returnMap.putInt("code", 1);
            returnMap.putString("message", "Permission not recognized.");
        }
        return returnMap;
    }

    /**
     * Sends recent beacons, or failing that recent OS locations, to the nearby endpoint and
     * answers through replyNearby. Errors use code 10 when the service is off, 20 when the server
     * fails and 30 for bad JSON; no data gives (null, null).
     */
    public void checkNearby() {
        if (!mJsonConfig.getBooleanConfig("serviceSwitchedOn")) {
            WritableMap errorMap = Arguments.createMap();
            errorMap.putInt("code", 10);
            errorMap.putString("message", "TravelSense not on.");
            mDelegate.replyNearby(errorMap, null);
        } else {
            // check if we have beacons to report
            long minTime = System.currentTimeMillis() -
                    mJsonConfig.getLongConfig("maxAgeForNearby")*1000;

            // maxAgeForNearby is in seconds. For example, 600 gives minTime = now − 600000 ms, and
            // only beacons or locations newer than that are read.
            Collection<BeaconRow> beaconRows =
                    DAOFactory.createBeaconDAO(getContext()).getLatestBeaconReport(minTime);

            JSONObject requestData = null;
            // Beacons take priority. Locations are tried only when there are no beacons or when
            // building the beacon JSON failed.
            if (beaconRows != null && !beaconRows.isEmpty()) {
                try {
                    JSONArray jsonBeacons = new JSONArray();
                    for (BeaconRow beacon : beaconRows) {
                        JSONObject jsonBeacon = new JSONObject();
                        jsonBeacon.put("id", beacon.getRank());
                        jsonBeacon.put("major", beacon.getMajor());
                        jsonBeacon.put("minor", beacon.getMinor());
                        jsonBeacon.put("time", beacon.getLastDetectedAt());
                        jsonBeacons.put(jsonBeacon);
                    }
                    requestData = new JSONObject();
                    requestData.put("beacons", jsonBeacons);
                } catch (JSONException jsone) {
                    logger.error("Exception in processing beacons: {}", jsone.getLocalizedMessage());
                }
            }

            // A null requestData here means either no beacons or a beacon JSON error.
            if (requestData == null) {
                // no beacons to report / beacons processing exception -> try locations
                List<Location> latestLocations =
                        DAOFactory.createLocationDAO(getContext()).getOsLocations(minTime);

                if (latestLocations != null && !latestLocations.isEmpty()) {
                    try {
                        JSONArray jsonLocations = new JSONArray();
                        for (Location loc : latestLocations) {
                            JSONObject jsonLocation = new JSONObject();
                            jsonLocation.put("latitude", loc.getLatitude());
                            jsonLocation.put("longitude", loc.getLongitude());
                            jsonLocation.put("time", loc.getTime());
                            jsonLocations.put(jsonLocation);
                        }
                        requestData = new JSONObject();
                        requestData.put("locations", jsonLocations);
                    } catch (JSONException jsone) {
                        logger.error("Exception in processing locations: {}",
                                jsone.getLocalizedMessage());
                    }
                }
            }

            // end processing
            if (requestData == null) {
                logger.info("Neither beacons nor locations to search for nearby objects");
                mDelegate.replyNearby(null, null);
                return;
            }

            // The address is the stored server address plus the versioned path. For example,
            // serverDataApiVersion 2 adds "/nearby/v2".
            String nearbyApiAddress =
                    mJsonConfig.getStringConfig("serverAddress") + "/nearby/v"
                            + mJsonConfig.getStringConfig("serverDataApiVersion");

            // The request body is the JSON text holding either a "beacons" or a "locations" array.
            // The answer is delivered through the callback, not returned.
            NetworkRequest.tSRequest(nearbyApiAddress, requestData.toString(), new TSCallback<String>() {
                @Override
                public void run(String response, RuntimeException e) {
                    if (e == null) {
                        boolean replied = false;
                        try {
                            // A response without a "contexts" array throws JSONException and is
                            // reported as code 30. An empty array, or an empty response, gives
                            // (null, null).
                            if (response != null && response.length() > 0) {
                                JSONObject responseJson = new JSONObject(response);
                                JSONArray contexts = responseJson.getJSONArray("contexts");
                                if (contexts.length() > 0) {
                                    mDelegate.replyNearby(null,
                                            ArrayUtil.toWritableArray(contexts));
                                    replied = true;
                                }
                            }
                            if (!replied) {
                                mDelegate.replyNearby(null, null); // if server returns empty data
                            }
                        } catch (JSONException jsone) {
                            // Code 30 covers a response that is not valid JSON and a response
                            // missing the contexts array.
                            WritableMap errorMap = Arguments.createMap();
                            errorMap.putInt("code", 30);
                            errorMap.putString("message", "JSON exception: " + jsone.getLocalizedMessage());
                            mDelegate.replyNearby(errorMap, null);
                        }
                    } else {
                        WritableMap errorMap = Arguments.createMap();
                        errorMap.putInt("code", 20);
                        errorMap.putString("message", "Error in server retrieval: " + e.getLocalizedMessage());
                        mDelegate.replyNearby(errorMap, null);
                    }
                }
            });
        }
    }

    /**
     * Stores the user id and, when a taViId exists, tells the permission handler. A changed id
     * also replaces the taViId and clears stored events. A null id is treated as empty.
     */
    public void setTaViUser(String taViUserId) {
        if (taViUserId == null) {
            taViUserId = "";
        }

        boolean isNewUserId = false;
        boolean isUserIdRemove = false;
        // Having no stored id at all counts as a new id.
        if (mJsonConfig.hasParameter("taViUserId") == JSONConfig.CONFIG_NOT_FOUND) {
            isNewUserId = true;
        } else {
            String existingId = mJsonConfig.getStringConfig("taViUserId");
            // Equal lengths are compared directly. Otherwise a 64-character side may be the
            // SHA-256 hex of the other. For example, stored 64 characters and new "abc" is new
            // unless sha256("abc") equals the stored value.
            int newIdLength = taViUserId.length();
            int existingIdLength = existingId.length();

            // a 64 character id may be the sha256 hash of the other one
            if (newIdLength == existingIdLength ?
                    !taViUserId.equals(existingId) :
                    (existingIdLength == 64 ?
                            !sha256(taViUserId).equals(existingId) :
                            (newIdLength != 64 || !taViUserId.equals(sha256(existingId))))) {
                isNewUserId = true;
            }
            // Clearing an id also counts as new. For example, stored "u1" and new "" have
            // different lengths, neither is 64, so isNewUserId and isUserIdRemove are both true.
            if (existingIdLength > 0 && newIdLength == 0) {
                isUserIdRemove = true;
            }
        }
        logger.debug("setTaViUser resetting panelist: {}", isNewUserId);
        mJsonConfig.putConfig("taViUserId", taViUserId);

        TaViPermissionHandler permissionHandler = TaViPermissionHandler.getInstance(getContext());
        if (mJsonConfig.hasParameter("taViId") == JSONConfig.CONFIG_NOT_FOUND) {
            permissionHandler.initPermissions();
        } else {
            // todo: option to use standard forceUpdate/configUpdated method?
            if (isUserIdRemove) {
                // A removal sends "DELETE" right away. Any other call marks taViUserId for a
                // forced update.
                permissionHandler.overrideTaViUserIdImmediate("DELETE");
            } else {
                permissionHandler.setPermissionForceUpdate("taViUserId", true);
            }

            if (isNewUserId) {
                replaceTaViId(permissionHandler);
            }

            permissionHandler.savePermissions();
            permissionHandler.sendPermissionsUpdate();
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters, or "" if hashing
     * fails.
     */
    private String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();

            for (byte b : hash) {
                // Masking with 0xff stops negative bytes from sign-extending. A single hex digit
                // is padded, so byte 0x0a becomes "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            logger.error("Exception in sha256: {}", ex.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Returns "" when no id is stored.
     */
    public String getTaViUser() {
        String taViUserId;
        if (mJsonConfig.hasParameter("taViUserId") == JSONConfig.CONFIG_NOT_FOUND) {
            taViUserId = "";
        } else {
            taViUserId = mJsonConfig.getStringConfig("taViUserId");
        }
        return taViUserId;
    }

    /**
     * Acts only when a taViId exists. A non-empty user is detached and cleared first, then a new
     * taViId is always issued.
     */
    public void resetTaVi() {
        if (mJsonConfig.hasParameter("taViId") != JSONConfig.CONFIG_NOT_FOUND) {
            TaViPermissionHandler permissionHandler = TaViPermissionHandler.getInstance(getContext());

            if (mJsonConfig.hasParameter("taViUserId") != JSONConfig.CONFIG_NOT_FOUND) {
                String taViUser = mJsonConfig.getStringConfig("taViUserId");
                if (taViUser != null && taViUser.length() > 0) {
                    logger.debug("resetTaVi detaching panelist");
                    mJsonConfig.putConfig("taViUserId", "");
                    permissionHandler.overrideTaViUserIdImmediate("DETACH");
                }
            }

            replaceTaViId(permissionHandler);

            permissionHandler.savePermissions();
            permissionHandler.sendPermissionsUpdate();
        }
    }

    /**
     * Starts a fresh identity: stored events are cleared, the temp device send count is reset from
     * tempDeviceMaxSendTimes, a new taViId is set, and all three permissions are marked unsent so
     * they are sent again.
     */
    private void replaceTaViId(TaViPermissionHandler permissionHandler) {
        clearAllEvents();
        SQLiteTempDeviceDAO tempDeviceDAO = new SQLiteTempDeviceDAO(getContext());
        tempDeviceDAO.setSendCount(mJsonConfig.getIntConfig("tempDeviceMaxSendTimes"));

        permissionHandler.setTaViId();
        permissionHandler.markSentState("research", false);
        permissionHandler.markSentState("under15", false);
        permissionHandler.markSentState("history", false);

        // The service is asked to delete its TaVi campaigns. It is skipped when not bound.
        if (mIsBound) {
            logger.debug("Requesting TaVi to delete all (campaigns)");
            serviceSend(Message.obtain(null, LocationService.MSG_TAVI_DELETE_ALL));
        }
    }

    public void setTaViLogUrl(String url) {
        mJsonConfig.putConfig("taViLogUrl", url);
    }

    /**
     * Sent only while bound. Otherwise the request is dropped without any reply to the delegate.
     */
    public void pollNotificationsRequest() {
        if (mIsBound) {
            logger.debug("Requesting notificationPoll");
            serviceSend(Message.obtain(null, LocationService.MSG_TAVI_POLL));
        }
    }

    /**
     * Same bound-only rule as pollNotificationsRequest.
     */
    public void loadSampleNotificationRequest() {
        if (mIsBound) {
            logger.debug("Requesting loadSampleNotification");
            serviceSend(Message.obtain(null, LocationService.MSG_TAVI_SAMPLE));
        }
    }

    /**
     * Same bound-only rule. Any reply arrives through IncomingHandler.
     */
    public void requestTaViStatus() {
        if (mIsBound) {
            logger.debug("Requesting status");
            serviceSend(Message.obtain(null, LocationService.MSG_TAVI_STATUS));
        }
    }

    /**
     * Reads at most limit entries from the log database through a new DBLogReader.
     */
    public Collection<LogEntry> getLogEntries(int limit) {
        DBLogReader logReader = new DBLogReader();
        return logReader.getEntries(limit);
    }

    /**
     * Detect location authorization settings status.
     *
     * @return AUTHORIZATION_AUTHORIZED if location is enabled, AUTHORIZATION_DENIED otherwise
     */
    public int getAuthorizationStatus() throws Settings.SettingNotFoundException {
        if (isLocationEnabled()) {
            return AUTHORIZATION_AUTHORIZED;
        }
        return AUTHORIZATION_DENIED;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. The other two flags
     * keep the settings screen out of the back stack and the recents list.
     */
    public static void showAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public static void showLocationSettings(Context context) {
        // Opens the system location settings with the same flags as showAppSettings.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public boolean isLocationEnabled() throws Settings.SettingNotFoundException {
        // Any mode other than LOCATION_MODE_OFF counts as enabled. Throws SettingNotFoundException
        // when the setting is missing.
        int locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        return  (locationMode != Settings.Secure.LOCATION_MODE_OFF);
    }

    public WritableMap getSentTripChainStatistics() {
        WritableMap trip = Arguments.createMap();
        trip.putInt("counter", mJsonConfig.getIntConfig("sentTripChainCounter"));
        // WritableMap has no long setter, so the stored long time is sent as a double.
        trip.putDouble("time", mJsonConfig.getLongConfig("sentTripChainTime"));
        return trip;
    }

    /**
     * Called from start()
     */
    private boolean startAndBindBackgroundService() {
        // Any exception from starting counts as failure. binding is only posted, so its failure is
        // not caught here.
        try {
            startBackgroundService();
            safeBindService();
            return true;
        } catch (Exception e) {
            logger.error("Error starting service: {}", e.getMessage());
            return false;
        }
    }

    private void startBackgroundService() throws Exception {
        if (isLocationServiceRunning()) return;

        logger.info("Starting bg service");

        Context context = getContext();
        Intent intent = new Intent(context, LocationService.class);
        // FLAG_FROM_BACKGROUND marks the start as coming from a background operation, not from
        // user action.
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        context.startService(intent);

        // The delegate is told to resume only when a start was actually issued.
        mDelegate.onLocationResume();
    }

    private void stopBackgroundService() {
        if (!isLocationServiceRunning()) return;
        logger.info("Stopping bg service");

        Context context = getContext();
        context.stopService(new Intent(context, LocationService.class));
        // The delegate is told to pause only when a running service was stopped.
        mDelegate.onLocationPause();
    }

    private void safeBindService() {
        // The runnable is dropped when the delegate has no Activity, so no binding happens in that
        // case.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindService();
            }
        });
    }

    private void safeUnbindService() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unbindService();
            }
        });
    }

    private void bindService() {
        // This guard reads mIsBound, which becomes true only in onServiceConnected.
        if (mIsBound) return;

        logger.debug("Binding to service");
        // The handler is created on the thread running bindService, the UI thread when called
        // through safeBindService, so IncomingHandler runs there.
        mMessenger = new Messenger(new IncomingHandler());
        Context context = getContext();
        // BIND_IMPORTANT raises the service's priority to match this client.
        context.bindService(new Intent(context, LocationService.class),
                mConnection, Context.BIND_IMPORTANT);
    }

    private void unbindService() {
        // If bound, unbind
        if (!mIsBound) return;

        logger.debug("Unbinding from service");
        // The client is unregistered before unbinding so the service drops this replyTo. mIsBound
        // is cleared only inside this branch.
        if (mService != null) {
            try {
                Message msg = Message.obtain(null, LocationService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                msg.arg1 = MESSENGER_CLIENT_ID;
                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
            Context context = getContext();
            if (context != null) context.unbindService(mConnection);
            mIsBound = false;
        }
    }

    private void runOnUiThread(Runnable runnable) {
        if (runnable != null && mDelegate != null) {
            Activity activity = getActivity();
            // With no Activity the runnable never runs and nothing reports this.
            if (activity != null) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    private void serviceSend(Message msg) {
        // Every command to the service goes through here and is silently dropped while not bound.
        if (!mIsBound) return;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            logger.error("Service send exception: {}", e.getMessage());
        }
    }

    private boolean isLocationServiceRunning() {
        // If service is bound, it's running for sure
        if (mIsBound) return true;

        // When not bound, the running services are scanned for LocationService's class name.
        // Android limits getRunningServices to the caller's own services on newer versions, which
        // still covers LocationService.
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        String serviceClassName = LocationService.class.getName();
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Context and Activity always come from the delegate and are never cached here.
     */
    private Context getContext() {
        return mDelegate.getContext();
    }

    private Activity getActivity() {
        return mDelegate.getActivity();
    }

    /**
     * Handle activity/location updates
     */
    private class IncomingHandler extends Handler {
        /**
         * Receives the service's updates and forwards each one to the matching delegate callback.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle ext = msg.getData();
            // Without this class loader the Bundle cannot unparcel app types such as
            // BackgroundLocation, ActivityData and BeaconData.
            ext.setClassLoader(LocationService.class.getClassLoader());

            switch (msg.what) {
                case LocationService.MSG_ERROR:
                    logger.debug("Received MSG_ERROR");
                    // getInt returns 0 when no code is present.
                    Integer code = ext.getInt("code");
                    String message = ext.getString("message");
                    mDelegate.onError(new PluginError(code, message));
                    break;

                case LocationService.MSG_LOCATION_UPDATE:
                    // Only location updates check for null. The activity and beacon payloads are
                    // passed on even when absent.
                    BackgroundLocation location = ext.getParcelable("location");
                    if (location == null) {
                        logger.warn("IncomingHandler received a null location for MSG_LOCATION_UPDATE");
                    } else {
                        mDelegate.onLocationChanged(location);
                    }
                    break;

                case LocationService.MSG_ON_ACTIVITY:
                    logger.debug("Received MSG_ON_ACTIVITY");
                    ActivityData activityUpdate = ext.getParcelable(InternalBroadcasts.KEY_ACTIVITY_UPDATE);
                    mDelegate.onActivityChanged(activityUpdate);
                    break;

                case LocationService.MSG_ON_BEACON:
                    logger.debug("Received MSG_ON_BEACON");
                    BeaconData beaconUpdate = ext.getParcelable(InternalBroadcasts.KEY_BEACON_UPDATE);
                    mDelegate.onBeaconChanged(beaconUpdate);
                    break;

                case LocationService.MSG_MOBILITY_STATE_UPDATE:
                    logger.debug("Received MSG_MOBILITY_STATE_UPDATE");
                    // Each count and index falls back to 0, and each text to "", when the key is
                    // missing.
                    int mobilityIdx = ext.getInt(InternalBroadcasts.LABEL_MOBILITY_INDEX, 0);
                    mDelegate.onMobilityStateChanged(mobilityIdx);
                    break;

                case LocationService.MSG_CONNECTIVITY_STATE_UPDATE:
                    logger.debug("Received MSG_CONNECTIVITY_STATE_UPDATE");
                    int connectivityIdx = ext.getInt(InternalBroadcasts.LABEL_CONNECTIVITY_INDEX, 0);
                    mDelegate.onConnectivityChanged(connectivityIdx);
                    break;

                case LocationService.MSG_STATUS_TEXT_UPDATE:
                    logger.debug("Received MSG_STATUS_TEXT_UPDATE");
                    String statusMsg = ext.getString(InternalBroadcasts.LABEL_STATUS_MSG, "");
                    mDelegate.onStatusMsgUpdated(statusMsg);
                    break;

                case LocationService.MSG_TAVI_DEBUG_MSG_UPDATE:
                    logger.debug("Received MSG_TAVI_DEBUG_MSG_UPDATE");
                    String taviDebugMsg = ext.getString(InternalBroadcasts.LABEL_TAVI_DEBUG_MSG, "");
                    // Debug text goes through updateTaViDebugMsg, the same method other callers
                    // use.
                    updateTaViDebugMsg(taviDebugMsg);
                    break;

                case LocationService.MSG_LOCATIONS_COUNT_CHANGED:
                    logger.debug("Received MSG_LOCATIONS_COUNT_CHANGED");
                    int queueLength = ext.getInt(InternalBroadcasts.LABEL_QUEUE_LENGTH, 0);
                    mDelegate.onLocationsCountChanged(queueLength);
                    break;

                case LocationService.MSG_ACTIVITIES_COUNT_CHANGED:
                    logger.debug("Received MSG_ACTIVITIES_COUNT_CHANGED");
                    int activitiesLength = ext.getInt(InternalBroadcasts.LABEL_ACTIVITIES_LENGTH, 0);
                    mDelegate.onActivitiesCountChanged(activitiesLength);
                    break;

                case LocationService.MSG_BEACONS_COUNT_CHANGED:
                    logger.debug("Received MSG_BEACONS_COUNT_CHANGED");
                    int beaconsLength = ext.getInt(InternalBroadcasts.LABEL_BEACONS_LENGTH, 0);
                    mDelegate.onBeaconsCountChanged(beaconsLength);
                    break;

                case LocationService.MSG_TRIP_STATISTICS_CHANGED:
                    logger.debug("Received MSG_TRIP_STATISTICS_CHANGED");
                    // This message carries no payload. The delegate reads the statistics itself.
                    mDelegate.sendTripChainStatistics(); // todo: update tripchainUpdated DateTime here?
                    break;

                case LocationService.MSG_SYNC_THRESHOLD_CHANGED:
                    logger.debug("Received MSG_SYNC_THRESHOLD_CHANGED");
                    int syncThreshold = ext.getInt(InternalBroadcasts.LABEL_QUEUE_THRESHOLD, 0);
                    mDelegate.onCurrSyncThresholdChanged(syncThreshold);
                    break;

                case LocationService.MSG_BEACON_THRESHOLD_CHANGED:
                    logger.debug("Received MSG_BEACON_THRESHOLD_CHANGED");
                    int beaconThreshold = ext.getInt(InternalBroadcasts.LABEL_BEACON_THRESHOLD, 0);
                    mDelegate.onCurrBeaconThresholdChanged(beaconThreshold);
                    break;

                default:
                    // Unknown message codes fall through to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }

}
