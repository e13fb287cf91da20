/*
 * Bridges JavaScript calls to a BackgroundGeolocationFacade and turns the facade's delegate
 * callbacks back into JavaScript device events. JavaScript subscribes by event name through
 * addEventListener, and a per-name count in listeners gates sendEvent, so any event with no
 * subscriber is dropped instead of emitted. Host resume and pause switch the facade between
 * foreground and background modes and announce the switch as events. Request/reply pairs such as
 * connectTSService with replyTSConnection, and nearby with replyNearby, park the JavaScript
 * callback in a field, ask the facade, and invoke that callback when the facade answers, so only
 * the latest pending callback of each pair is kept.
 */
package com.braterel.travelsense;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.braterel.travelsense.bgloc.PluginDelegate;
import com.braterel.travelsense.bgloc.PluginError;
import com.braterel.travelsense.data.BackgroundLocation;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.LocationMapper;
import com.braterel.travelsense.util.TSServiceState;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

/**
 * Acts both as the React Native module and as the PluginDelegate handed to the facade, so the
 * facade's on* callbacks land in this class and leave through sendEvent.
 */
public class RNTravelSenseServiceModule extends ReactContextBaseJavaModule implements LifecycleEventListener, PluginDelegate {
    /**
     * These names are the strings JavaScript passes to addEventListener and receives from the
     * device event emitter; a name must also be in events to be accepted.
     */
    public static final String EVENT_LOCATION = "location";
    public static final String EVENT_ACTIVITY = "activity";
    public static final String EVENT_BEACON = "beacon";
    public static final String EVENT_CURRSYNCTHRESHOLD = "curr_sync_threshold";
    public static final String EVENT_CURRBCNSYNCTHRESHOLD = "curr_bcn_sync_threshold";
    public static final String EVENT_CONNECTIVITY = "connectivity_status";
    public static final String EVENT_MOBILITY = "mobility_status";
    public static final String EVENT_ERROR = "error";
    public static final String EVENT_SERVICE_STATE = "service_state";
    public static final String EVENT_START = "start";
    public static final String EVENT_STOP = "stop";
    public static final String EVENT_STATUS = "status_msg";
    public static final String EVENT_AUTHORIZATION = "authorization";
    public static final String EVENT_BACKGROUND = "background";
    public static final String EVENT_FOREGROUND = "foreground";
    public static final String EVENT_LOC_PAUSE = "loc_pause";
    public static final String EVENT_LOC_RESUME = "loc_resume";
    public static final String EVENT_LOC_BUFFER = "loc_buffer";
    public static final String EVENT_ACT_BUFFER = "act_buffer";
    public static final String EVENT_BCN_BUFFER = "bcn_buffer";
    public static final String EVENT_TRIPCOUNTER = "tripcounter";
    public static final String EVENT_TAVI_DEBUG_MSG = "tavi_debug_msg";
    public static final String EVENT_TAVI_USER_ID = "tavi_user_id";


    private final ReactApplicationContext reactContext;
    private BackgroundGeolocationFacade facade;
    private Logger logger;
    /**
     * Holds the callback of the latest nearby call until replyNearby uses it; a second nearby call
     * before the reply replaces the first, whose callback is then never invoked.
     */
    private Callback nearbyCallback;
    /**
     * Holds the callback of the latest connectTSService call until replyTSConnection uses it, with
     * the same overwrite rule as nearbyCallback.
     */
    private Callback connectTSServiceCallback;
    /**
     * Allow-list checked by addEventListener; the constructor fills it with every EVENT constant
     * declared above.
     */
    private List<String> events = new ArrayList<>();
    /**
     * Subscriber count per event name; a key exists only while its count is at least 1, so
     * containsKey alone means someone is listening. Writes synchronize on this map.
     */
    private final HashMap<String, Integer> listeners = new HashMap<>();

    public RNTravelSenseServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        events.add(EVENT_LOCATION);
        events.add(EVENT_ACTIVITY);
        events.add(EVENT_BEACON);
        events.add(EVENT_ERROR);
        events.add(EVENT_SERVICE_STATE);
        events.add(EVENT_START);
        events.add(EVENT_STOP);
        events.add(EVENT_STATUS);
        events.add(EVENT_AUTHORIZATION);
        events.add(EVENT_BACKGROUND);
        events.add(EVENT_FOREGROUND);
        events.add(EVENT_LOC_PAUSE);
        events.add(EVENT_LOC_RESUME);
        events.add(EVENT_LOC_BUFFER);
        events.add(EVENT_ACT_BUFFER);
        events.add(EVENT_BCN_BUFFER);
        events.add(EVENT_CURRSYNCTHRESHOLD);
        events.add(EVENT_CURRBCNSYNCTHRESHOLD);
        events.add(EVENT_CONNECTIVITY);
        events.add(EVENT_MOBILITY);
        events.add(EVENT_TRIPCOUNTER);
        events.add(EVENT_TAVI_DEBUG_MSG);
        events.add(EVENT_TAVI_USER_ID);

        // The facade gets this module as its delegate, so the facade must be built before any
        // lifecycle callback can reach switchMode.
        facade = new BackgroundGeolocationFacade(this);
        logger = LoggerManager.getLogger(RNTravelSenseServiceModule.class);
        // Registered once the facade and logger are set, since a host that is already resumed
        // calls onHostResume right away.
        reactContext.addLifecycleEventListener(this);
    }

    /**
     * On resume lifecycle this should switch mode to foreground
     */
    @Override
    public void onHostResume() {
        logger.info("App will be resumed");

        // The mode switch happens before the event, and the foreground event reaches JavaScript
        // only if a listener for it is registered.
        facade.switchMode(BackgroundGeolocationFacade.FOREGROUND_MODE);
        sendEvent(EVENT_FOREGROUND, null);
    }

    /**
     * On pause lifecycle this should switch mode to background
     */
    @Override
    public void onHostPause() {
        logger.info("App will be paused");
        facade.switchMode(BackgroundGeolocationFacade.BACKGROUND_MODE);
        sendEvent(EVENT_BACKGROUND, null);
    }

    /**
     * On destroy lifecycle, notifies the facade that the app is destroyed
     */
    @Override
    public void onHostDestroy() {
        logger.info("Host application is being killed.");
        // Unlike resume and pause, no event is sent to JavaScript here.
        facade.onAppDestroy();
    }

    /**
     * With a current activity the runnable is queued on its UI thread; without one, as when no
     * activity is attached, it runs on a new plain thread, so each runnable passed here can run on
     * either kind of thread.
     */
    private void runOnWebViewThread(Runnable runnable) {
        Activity ctx = getCurrentActivity();
        if (ctx != null) {
            ctx.runOnUiThread(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

    /**
     * Adds event listener to the list of listeners.
     *
     * @param eventName Name of the event
     */
    @ReactMethod
    public void addEventListener(String eventName) {
        // Unknown names are logged and ignored, so they never get a count and can never receive
        // events.
        if (!events.contains(eventName)) {
            logger.error("[RNTravelSenseServiceModule addListener] Unknown event: {}", eventName);
            return;
        }

        // Counts stack per subscription: two addEventListener("location") calls give 2, and one
        // removeListener("location") leaves 1, so location events keep flowing.
        synchronized (listeners) {
            if (listeners.containsKey(eventName)) {
                Integer count = listeners.get(eventName);
                count++;
                listeners.put(eventName, count);
            } else {
                listeners.put(eventName, 1);
            }
        }

        // A new tripcounter subscriber gets the current statistics at once; this runs after the
        // count update, so sendEvent already sees the listener.
        if (eventName.equals(EVENT_TRIPCOUNTER)) {
            WritableMap tcstats = facade.getSentTripChainStatistics();
            sendEvent(EVENT_TRIPCOUNTER, tcstats);
        }
    }

    /**
     * Remove a single event listener.
     *
     * @param eventName Name of the event
     */
    @ReactMethod
    public void removeListener(String eventName) {
        // Names with no entry are ignored; when the count drops to 0 the key is removed, which is
        // what stops sendEvent for that name.
        synchronized (listeners) {
            if (listeners.containsKey(eventName)) {
                Integer count = listeners.get(eventName);
                count--;
                if (count > 0) {
                    listeners.put(eventName, count);
                } else {
                    listeners.remove(eventName);
                }
            }
        }
    }

    /**
     * Remove all event listeners
     */
    @ReactMethod
    public void removeAllListeners() {
        // Drops every count at once, whatever the number of subscriptions, so all events stop
        // until addEventListener is called again.
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Reads the map without taking the lock; presence of the key is the whole test, relying on
     * removeListener deleting keys at zero.
     */
    private boolean isAnyoneListening(String event) {
        return listeners.containsKey(event);
    }

    /**
     * Called when Start is complete.
     */
    @Override
    public void onStartComplete() {
        sendEvent(EVENT_START, null);
    }

    /**
     * Connects JS to TSService
     */
    @ReactMethod
    public void connectTSService(ReadableMap config, String userState, Callback callback) {
        // The callback is stored before the request so that a reply made while requestTSConnection
        // is still running already finds it.
        connectTSServiceCallback = callback;
        logger.debug("connectTSService received in RNTravelSenseServiceModule: {}, {}", config.toString(), userState);
        facade.requestTSConnection(config, userState);
    }

    /**
     * Replies back to JS callback for connectTSService
     */
    @Override
    public void replyTSConnection(WritableMap result, WritableMap state) {
        try {
            if (state != null) {
                logger.debug("Replying to connectTSService with status: {}", state.toString());
            }
            // If connectTSService was never called the field is null and this throws; React Native
            // also allows a callback only one invocation, so a second reply for the same request
            // fails. Both cases are caught and only logged.
            connectTSServiceCallback.invoke(result, state);
        } catch (Exception e) {
            logger.error("replyTSConnection failed: {}", e.getMessage());
        }
    }

    /**
     * Requests the status.
     * Wrapper around facade requestStatus method.
     */
    @ReactMethod
    public void requestStatus() {
        logger.debug("Requesting status");
        facade.requestStatus();
    }

    /**
     * Returns location services enabled.
     */
    @ReactMethod
    public void isLocationEnabled(Callback callback) {
        logger.debug("Location services enabled check");
        try {
            // Follows the (error, value) convention: null error and the enabled flag from the
            // facade.
            callback.invoke(null, facade.isLocationEnabled());
        } catch (Settings.SettingNotFoundException e) {
            logger.error("Location service checked failed: {}", e.getMessage());
            // On a missing setting the callback gets an error string and false instead of throwing
            // back to JavaScript.
            callback.invoke("Location setting error occured", false);
        }
    }

    /**
     * Returns activity API enabled.
     */
    @ReactMethod
    public void isActivityAvailable(Callback callback) {
        logger.debug("Activity available check");
        // Always reports available.
        callback.invoke(null, true);
    }

    /**
     * Returns TripChainStatistics.
     */
    @ReactMethod
    public void getTripChainStatistics(Callback callback) {
        logger.debug("TripChain counter requested");
        WritableMap tcstats = facade.getSentTripChainStatistics();
        callback.invoke(null, tcstats);
    }


    /**
     * Sets Sync URL
     */

    @ReactMethod
    public void setSyncUrl(final String syncUrl) {
        logger.debug("setSyncUrl called with: {}", syncUrl);
        // Exceptions from the facade are logged and swallowed, so JavaScript gets no signal that
        // setting the URL failed.
        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    facade.setSyncUrl(syncUrl);
                } catch (Exception e) {
                    logger.error("Error in setting syncUrl");
                }
            }
        });
    }

    /**
     * Sets notification title and text
     */

    @ReactMethod
    public void setNotification(final String title, final String text) {
        logger.debug("setNotification called with title: {} text: {}", title, text);
        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    facade.setNotification(title, text);
                } catch (Exception e) {
                    logger.error("Error in setting notification textual content: {}", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Sets app language and notification title and text
     */

    @ReactMethod
    public void setLanguage(final String code, final String title, final String text) {
        logger.debug("setLanguage called with code: {} title: {} text: {}", code, title, text);
        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    facade.setLanguage(code, title, text);
                } catch (Exception e) {
                    logger.error("Error in setting language from application: {}", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Sets a new permission
     */

    @ReactMethod
    public void setPermission(final String permission, final boolean state, final Callback cb) {
        logger.debug("setPermission called with permission: {} state: {}", permission, state);
        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The map, possibly null, is passed to JavaScript as the only callback
                    // argument; if the facade throws, the callback is never invoked.
                    WritableMap map = facade.setPermission(permission, state);
                    if (map != null) {
                        logger.debug("Responding to setPermission with: {}", map.toString());
                    }
                    cb.invoke(map);
                } catch (Exception e) {
                    logger.error("Exception in setting permission from application: {}", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Update a single permission
     */

    @ReactMethod
    public void updatePermission(final String permission, final Callback cb) {
        logger.debug("updatePermission called with permission: {}", permission);
        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same contract as setPermission: one map argument, and no callback invocation
                    // when the facade throws.
                    WritableMap map = facade.updatePermission(permission);
                    cb.invoke(map);
                } catch (Exception e) {
                    logger.error("Exception in updating permission from application: {}", e.getLocalizedMessage());
                }
            }
        });
    }


    /**
     * Check if permission is set
     */

    @ReactMethod
    public void checkPermission(final String permission, final Callback cb) {
        logger.debug("checkPermission called with permission: {}", permission);
        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reshapes the facade map into (error, state): state defaults to false, and an
                    // error object is built only when "code" exists. Example: {state: true} gives
                    // (null, true); {code: 3, message: "m"} gives ({code: 3, message: "m"},
                    // false). A null map throws here, is logged, and leaves the callback
                    // uninvoked.
                    WritableMap map = facade.checkPermission(permission);
                    boolean state = false;

                    if (map.hasKey("state")) {
                        state = map.getBoolean("state");
                    }

                    WritableMap result = null;
                    if (map.hasKey("code")) {
                        result = Arguments.createMap();
                        result.putInt("code", map.getInt("code"));

                        if (map.hasKey("message")) {
                            result.putString("message", map.getString("message"));
                        }
                    }

                    cb.invoke(result, state);
                } catch (Exception e) {
                    logger.error("Exception in checking permission from application: {}", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Requests a nearby check; the result is delivered through replyNearby.
     */
    @ReactMethod
    public void nearby(Callback callback) {
        logger.debug("nearby called");
        // The callback is stored before checkNearby so a reply made during that call still finds
        // it.
        nearbyCallback = callback;
        facade.checkNearby();
    }

    /**
     * Replies back to JS callback for nearby check.
     */
    @Override
    public void replyNearby(WritableMap state, WritableArray nearby) {
        try {
            if (nearby != null) {
                logger.debug("Responding to nearby with: {}", nearby);
            }
            // A null callback, from replyNearby arriving before any nearby call, or a repeated
            // invocation of the same callback, throws and is only logged.
            nearbyCallback.invoke(state, nearby);
        } catch (Exception e) {
            logger.error("replyNearby failed: {}", e.getMessage());
        }
    }

    /**
     * Unlike the setters above, this and the following TaVi methods call the facade directly on
     * the thread React Native uses for module calls, not through runOnWebViewThread.
     */
    @ReactMethod
    public void setTaViUser(String userId) {
        logger.debug("setTaViUser called with user: {}", userId);
        facade.setTaViUser(userId);
    }

    @ReactMethod
    public void getTaViUser(Callback callback) {
        logger.debug("getTaViUser called");
        String user = facade.getTaViUser();
        // The user string from the facade is passed as the second argument after a null error.
        callback.invoke(null, user);
    }

    @ReactMethod
    public void resetTaVi() {
        logger.debug("resetTaVi called");
        facade.resetTaVi();
    }

    @ReactMethod
    public void setTaViLogUrl(String url) {
        logger.debug("setTaViLogUrl called with url: {}", url);
        facade.setTaViLogUrl(url);
    }

    @ReactMethod
    public void pollNotifications() {
        logger.debug("pollNotifications called");
        facade.pollNotificationsRequest();
    }

    @ReactMethod
    public void loadSampleNotification() {
        logger.debug("pollNotifications called");
        facade.loadSampleNotificationRequest();
    }

    @ReactMethod
    public void requestTaViStatus() {
        logger.debug("Requesting TaVi status");
        facade.requestTaViStatus();
    }

    @Override
    public void onTaViDebugMsgUpdated(String message) {
        sendEvent(EVENT_TAVI_DEBUG_MSG, message);
    }

    @Override
    public void onTaViUserIdUpdated(String user) {
        sendEvent(EVENT_TAVI_USER_ID, user);
    }

    /**
     * Central gate for all outgoing events: nothing is emitted unless the name has a listener
     * count. params can be null, a boxed int, a String or a WritableMap.
     */
    private void sendEvent(String event, Object params) {
        if (isAnyoneListening(event)) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, params);
        }
    }

    /**
     * The listener check comes before the map is built, so no map is created when nobody listens;
     * sendEvent then checks again. JavaScript receives {code, message} from the PluginError.
     */
    private void sendError(PluginError error) {
        if (isAnyoneListening(EVENT_ERROR)) {
            WritableMap map = Arguments.createMap();
            map.putInt("code", error.getErrorCode());
            map.putString("message", error.getErrorMessage());
            sendEvent(EVENT_ERROR, map);
        }
    }

    @Override
    public Activity getActivity() {
        // Returns null when no activity is attached, the same value that makes runOnWebViewThread
        // fall back to a new thread.
        return getCurrentActivity();
    }

    @Override
    public Context getContext() {
        // Gives the facade the base context behind the React application context rather than the
        // React context itself.
        return getReactApplicationContext().getBaseContext();
    }

    @Override
    public void onAuthorizationChanged(int status) {
        sendEvent(EVENT_AUTHORIZATION, status);
    }

    @Override
    public void onLocationChanged(BackgroundLocation location) {
        // LocationMapper converts the location into a map with an id before emission.
        sendEvent(EVENT_LOCATION, LocationMapper.toWriteableMapWithId(location));
    }

    @Override
    public void onActivityChanged(ActivityData activity) {
        // Activity and beacon data are sent as the maps produced by their own toMap methods.
        sendEvent(EVENT_ACTIVITY, activity.toMap());
    }

    @Override
    public void onBeaconChanged(BeaconData beacon) {
        sendEvent(EVENT_BEACON, beacon.toMap());
    }


    @Override
    public void onError(PluginError error) {
        // Errors go through sendError so they reach JavaScript in the same {code, message} shape
        // as checkPermission errors.
        sendError(error);
    }


    @Override
    public void onLocationPause() {
        sendEvent(EVENT_LOC_PAUSE, null);
    }


    @Override
    public void onLocationResume() {
        sendEvent(EVENT_LOC_RESUME, null);
    }

    @Override
    public void onCurrSyncThresholdChanged(int counter) {
        sendEvent(EVENT_CURRSYNCTHRESHOLD, counter);
    }

    @Override
    public void onCurrBeaconThresholdChanged(int counter) {
        sendEvent(EVENT_CURRBCNSYNCTHRESHOLD, counter);
    }


    @Override
    public void onLocationsCountChanged(int count) {
        // The three buffer events carry only the current count as a plain number.
        sendEvent(EVENT_LOC_BUFFER, count);
    }


    @Override
    public void onActivitiesCountChanged(int count) {
        sendEvent(EVENT_ACT_BUFFER, count);
    }


    @Override
    public void onBeaconsCountChanged(int count) {
        sendEvent(EVENT_BCN_BUFFER, count);
    }

    @Override
    public void onConnectivityChanged(int status) {
        sendEvent(EVENT_CONNECTIVITY, status);
    }

    @Override
    public void onStatusMsgUpdated(String message) {
        sendEvent(EVENT_STATUS, message);
    }

    @Override
    public void onServiceStateChanged(TSServiceState state) {
        // The state is converted with TSServiceState.getServiceStateInt so JavaScript receives a
        // number, not the enum.
        sendEvent(EVENT_SERVICE_STATE, TSServiceState.getServiceStateInt(state));
    }


	@Override
    public void onMobilityStateChanged(int mobilityState) {
        sendEvent(EVENT_MOBILITY, mobilityState);
    }

    @Override
    public void sendTripChainStatistics() {
        // Sends the same statistics that a new tripcounter subscriber receives in
        // addEventListener.
        WritableMap tcstats = facade.getSentTripChainStatistics();
        sendEvent(EVENT_TRIPCOUNTER, tcstats);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up under this name in React Native's native module
        // registry.
        return "RNTravelSenseService";
    }
}
