package fi.telberix.tavi.utility;

import android.content.Context;
import android.os.Handler;

import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;

import fi.telberix.tavi.io.TaViNetwork;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * TaViPermissionHandler takes care of sending
 * permission updates for the user when they
 * change
 */
public class TaViPermissionHandler {
	/**
	 * Only one instance per process; getInstance is not synchronized, so first use is expected on
	 * a single thread.
	 */
	private static TaViPermissionHandler _instance = null;
	private Logger logger;
	private Handler timerHandler;
	private Runnable postPermissionsRunnable;
	private boolean timerRunning;
	private JSONObject permissions;

	private static final String PARAM = "taViId";
	private static final String SAVED_PERMS = "savedPermissions";
	private static final String SERVER_TO_CALL = "client/panelist-update";
	private static final String PERMISSION_RESEARCH = "research";
	private static final String TAVI_SWITCHED_ON = "taViSwitchedOn";
	private static final long sendPermissionsUpdateDelayMs = 5000L;

	private final JSONConfig mJsonConfig;

	private TaViPermissionHandler(Context context) {
		mJsonConfig = JSONConfig.getInstance(context);
	}

	/**
	 * Singleton pattern getter for the class
	 *
	 * @param context A valid context from the application
	 *
	 * @return An instance of TaViPermissionHandler
	 */
	public static TaViPermissionHandler getInstance(Context context) {
		if (_instance == null) {
			// init runs after construction so mJsonConfig is already set when saved permissions
			// are loaded.
			_instance = new TaViPermissionHandler(context);
			_instance.init();
		}
		return _instance;
	}

	/**
	 * Initializes the class (logger, send timer) and loads
	 * the saved permissions if present
	 */
	private void init() {
		this.logger = LoggerManager.getLogger(TaViPermissionHandler.class);
		if (this.timerHandler == null) {
			// Set up the timer handler and runnable which is used
			// to pass the permissions to the backend server
			this.timerHandler = new Handler();
			this.postPermissionsRunnable = new Runnable() {
				@Override
				public void run() {
					// Cleared first so a schedule made during this run starts a fresh timer
					// instead of cancelling nothing.
					timerRunning = false;
					try {
						boolean needSend = false;

						JSONObject perms = new JSONObject();
						Iterator<String> iter = permissions.keys();
						boolean willSendTaViId = false;
						while (iter.hasNext()) {
							String key = iter.next();
							JSONObject perm = permissions.getJSONObject(key);
							if (!perm.getBoolean("sent")) {
								// taViUserId travels as profileId read from config, not inside the
								// permissions object, so its stored state is not sent.
								if (key.equalsIgnoreCase("taViUserId")) {
									needSend = true;
									willSendTaViId = true;
								} else if (!key.equalsIgnoreCase("taViId")){
									perms.put(key, perm.getBoolean("state"));
									needSend = true;
								} else {
									// An unsent taViId entry still forces a post, but the ID
									// itself is always sent as a top-level field.
									needSend = true;
								}
							}
						}

						if (needSend) {
							JSONObject postData = new JSONObject();

							postData.put(PARAM, mJsonConfig.getStringConfig(PARAM));
							postData.put("time", mJsonConfig.getLongConfig("taViIdTime"));
							if (willSendTaViId) {
								postData.put("profileId", mJsonConfig.getStringConfig("taViUserId"));
							}
							if (perms.length() > 0) {
								postData.put("permissions", perms);
							}

							logger.debug("sendPermissionsUpdate built: {}", postData);

							// Captured as final so the network callback marks exactly what this
							// request carried.
							final boolean sentTaViUserId = willSendTaViId;
							TaViNetwork.viKoPaRequest(SERVER_TO_CALL, null, postData.toString(), new TaViCallback<String>() {
								@Override
								public void run(String result, RuntimeException e) {
									if (e == null) {
										// The ID entry is marked sent on every success, since
										// every post carries it.
										markSentState(PARAM, true);
										if (sentTaViUserId) {
											markSentState("taViUserId", true);
										}

										// Only keys that were actually posted are marked, and only
										// while their state is still the posted one; a permission
										// changed while the request was in flight keeps sent=false.
										if (perms.length() > 0) {
											Iterator<String> iter = perms.keys();
											while (iter.hasNext()) {
												String key = iter.next();
												if (getPermission(key) == perms.optBoolean(key)) {
													markSentState(key, true);
												}
											}
										}

										// Persisted only on success; on failure the entries stay
										// unsent and go out with the next scheduled update.
										savePermissions();
										logger.debug("Permissions after successful send: {}", permissions);
									}
								}
							});
						}
					} catch (JSONException e) {
						logger.error("Error in sendPermissionsUpdate: {}", e.toString());
					}
				}
			};
		}
		// Reset on every init so a stale flag never makes sendPermissionsUpdate cancel a callback
		// that is not queued.
		this.timerRunning = false;

		// Try loading permissions from the JSONConfig
		if (mJsonConfig.hasParameter(SAVED_PERMS) != JSONConfig.CONFIG_NOT_FOUND) {
			this.permissions = mJsonConfig.getObjectConfig(SAVED_PERMS);
		}

		// Falls back to an empty object when nothing was saved or loading returned null, so later
		// calls can assume non-null.
		if (this.permissions == null) {
			this.permissions = new JSONObject();
		}
	}

	/**
	 * If there is no ID or no stored permissions yet, create the ID and the
	 * default permissions and store them to the config.
	 * Afterwards schedule sending the permissions to the backend.
	 */
	public void initPermissions() {
		// Do actual initialization here
		if (this.permissions == null) {
			this.init();
		}

		// Defaults are written when the ID is missing or nothing is stored; this also regenerates
		// the ID and resets every permission to its default.
		if (mJsonConfig.hasParameter(PARAM) == JSONConfig.CONFIG_NOT_FOUND || this.permissions.length() < 1) {
			this.setTaViId();
			this.setPermission(PARAM, true);
			this.setPermission(PERMISSION_RESEARCH, true);
			this.setPermission("under15", false);
			this.setPermission("history", mJsonConfig.getBooleanConfig("serviceSwitchedOn"));
			if (mJsonConfig.hasParameter("taViUserId") != JSONConfig.CONFIG_NOT_FOUND && mJsonConfig.getStringConfig("taViUserId").length() > 0) {
				// Forced so the profile ID is marked unsent and included in the first post even if
				// its state was already true.
				this.setPermissionForceUpdate("taViUserId", true);
			}
			this.savePermissions();
		}

		// Send the permissions update to server
		this.sendPermissionsUpdate();
	}

	/**
	 * Generate a new random TaVi ID and store it with its creation time
	 */
	public void setTaViId() {
		// Generate a random ID for the user
		mJsonConfig.putConfig(PARAM, TaViHelper.randomString(mJsonConfig.getIntConfig("taViIdLength")));
		// The creation time is sent with every update as "time" together with the ID.
		mJsonConfig.putConfig("taViIdTime", System.currentTimeMillis());
	}

	/**
	 * Add a permission boolean to the permissions JSONObject
	 * if it is missing or its state changed.
	 * This boolean is additionally marked not sent to the
	 * backend, so it is included in the next update sent
	 * to the backend
	 *
	 * @param name  The name of the permission boolean to be stored
	 * @param state The state of the permission boolean to be stored
	 */
	public void setPermission(String name, boolean state) {
		if (this.permissions == null) {
			// Do actual initialization here
			this.init();
		}

		// Unchanged states are left alone so an already sent entry is not marked for resending.
		if (this.permissions.has(name) == false || this.getPermission(name) != state) {
			this.setPermissionForceUpdate(name, state);
		}
	}

	/**
	 * Always update the permission regardless of whether the state has
	 * changed or not
	 *
	 * @param name  The name of the permission boolean to be stored
	 * @param state The state of the permission boolean to be stored
	 */
	public void setPermissionForceUpdate(String name, boolean state) {
		JSONObject jsonState = new JSONObject();
		try {
			jsonState.put("state", state);
			jsonState.put("sent", false);
			this.permissions.put(name, jsonState);
			// Every stored change recomputes taViSwitchedOn, even when saving is left to the
			// caller.
			this.alignConfig();
		} catch (JSONException e) {
			logger.error("Error in setPermissionForceUpdate: {}", e.toString());
		}
	}

	/**
	 * Get the value of a permission
	 *
	 * @param name The name of the permission boolean
	 *
	 * @return boolean true/false depending on the state of the permission
	 */
	public boolean getPermission(String name) {
		if (this.permissions == null) {
			// Do actual initialization here
			this.init();
		}

		if (this.hasPermission(name)) {
			try {
				return this.permissions.getJSONObject(name).getBoolean("state");
			} catch (JSONException e) {
				logger.error("Error in getPermission: {}", e.toString());
			}
		}
		return false;
	}

	/**
	 * Check if a permission field exists in the stored permissions
	 * of the user
	 *
	 * @param name Name of the permission to be checked
	 *
	 * @return boolean True/false depending on if the field is present or not
	 */
	public boolean hasPermission(String name) {
		if (this.permissions == null) {
			// Do actual initialization here
			this.init();
		}
		return this.permissions.has(name);
	}

	/**
	 * Save the object containing the user's permissions to the app
	 * config object for long-term storage
	 */
	public void savePermissions() {
		mJsonConfig.putConfig(SAVED_PERMS, this.permissions);
	}

	/**
	 * Schedule sending the user's permissions to the backend
	 */
	public void sendPermissionsUpdate() {
		// Nothing is scheduled before an ID exists or before init created the handler.
		if (mJsonConfig.hasParameter(PARAM) != JSONConfig.CONFIG_NOT_FOUND && this.timerHandler != null) {
			if (this.timerRunning) {
				// Rescheduling debounces bursts of changes: only the last call within 5000 ms
				// posts.
				this.timerHandler.removeCallbacks(this.postPermissionsRunnable);
			}
			this.timerRunning = true;
			this.timerHandler.postDelayed(this.postPermissionsRunnable, sendPermissionsUpdateDelayMs);
		}
	}

	/**
	 * Send the given profile ID to the backend right away
	 *
	 * @param newId The profile ID to be sent
	 */
	public void overrideTaViUserIdImmediate(String newId) {
		// Bypasses the debounce timer and does not store newId; only the sent flags are updated on
		// success.
		try {
			JSONObject postData = new JSONObject();
			postData.put(PARAM, mJsonConfig.getStringConfig(PARAM));
			postData.put("time", mJsonConfig.getLongConfig("taViIdTime"));
			postData.put("profileId", newId);

			logger.debug("overrideTaViUserIdImmediate built: {}", postData);

			TaViNetwork.viKoPaRequest(SERVER_TO_CALL, null, postData.toString(), new TaViCallback<String>() {
				@Override
				public void run(String result, RuntimeException e) {
					if (e == null) {
						markSentState(PARAM, true);
						markSentState("taViUserId", true);

						savePermissions();
						logger.debug("Permissions after overrideTaViUserIdImmediate: {}", permissions);
					}
				}
			});
		} catch (JSONException e) {
			logger.error("Error in overrideTaViUserIdImmediate: {}", e.toString());
		}
	}

	/**
	 * Align taViSwitchedOn in app config with the permission states of
	 * research and history in TaViPermissionHandler
	 */
	private void alignConfig() {
		try {
			// Service is on when research or history is on; with neither present it is switched
			// off.
			Iterator<String> iter = this.permissions.keys();
			boolean turnedOn = false;
			while (iter.hasNext()) {
				String key = iter.next();
				// If either of the switches is on, turn the service on
				if ((key.equalsIgnoreCase(PERMISSION_RESEARCH) || key.equalsIgnoreCase("history")) &&
						this.permissions.getJSONObject(key).getBoolean("state")) {
					turnedOn = true;
				}
			}

			mJsonConfig.putConfig(TAVI_SWITCHED_ON, Boolean.valueOf(turnedOn));
		} catch (JSONException e) {
			logger.error("Error in alignConfig: {}", e.toString());
		}
	}

	/**
	 * Mark whether a particular permission for the user is in
	 * sync with the backend or not
	 *
	 * @param key    The key to be updated in the object
	 * @param value  true/false indicating if the state has been sent
	 */
	public void markSentState(String key, boolean value) {
		// Unknown keys are ignored, so marking taViUserId does nothing unless it was stored as a
		// permission.
		if (this.permissions.has(key)) {
			try {
				this.permissions.getJSONObject(key).put("sent", value);
			} catch (JSONException e) {
				logger.error("Error in markSentState: {}", e.toString());
			}
		}
	}

}
