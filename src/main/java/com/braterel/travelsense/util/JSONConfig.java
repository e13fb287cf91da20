package com.braterel.travelsense.util;

import android.content.Context;

import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.data.JsonConfigDAO;
import com.braterel.travelsense.logging.LoggerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Singleton class to hold JSON configuration options read at program start.
 *
 */
public class JSONConfig {

    // The version of each configuration is saved in the
    // configRW as "configVersion".
    private final String CONFIG_VERSION = "configVersion";
    // Results of hasParameter
    public static final int CONFIG_NOT_FOUND = 0;
    public static final int CONFIG_READ_ONLY = 1;
    public static final int CONFIG_READ_WRITE = 2;
    public static final int TRAVELSENSE_PROVIDER = 0;

    private static JSONConfig _instance = null;
    private Logger logger;
    private JSONObject configRO;    // Read-only configuration
    private JSONObject configRW;    // Read/write configuration

    private JsonConfigDAO mDao;

    private JSONConfig(Context context) {
        mDao = DAOFactory.createJsonConfigDAO(context);
    }

    public static JSONConfig getInstance(Context context) {
        if (_instance == null) {
            _instance = new JSONConfig(context);
            // Lazily created and never reset: the context passed on the first call fixes the DAO
            // for the process lifetime, and later contexts are ignored. There is no
            // synchronization, so two threads racing on the first call can each build an instance
            // and run init().
            _instance.init();
        }
        return _instance;
    }

    private void init() {
        logger = LoggerManager.getLogger(JSONConfig.class);
        try {
            configRO = new JSONObject(this.initROConfig());

            JSONObject fromDAO = mDao.retrieveConfiguration();

            // True if the configuration has to be persisted.
            boolean needWrite = false;
            // The hard-coded defaults always seed configRW, so a fresh install and an outdated
            // stored copy both start from the same keys; only the listed user fields are carried
            // over from storage below.
            configRW = new JSONObject(this.getRWDefaults());
            // Use the stored configuration, if there is one
            if (fromDAO != null && fromDAO.length() > 0 && fromDAO.has(CONFIG_VERSION)) {
                // The configRW has some hard-coded defaults, check if
                // they are newer than those in the previously received
                // and stored one.
                if (configRW.getInt(CONFIG_VERSION) > fromDAO.getInt(CONFIG_VERSION)) {
                    needWrite = true;
                    // Copied without a has() check, so a stored configuration without
                    // serviceSwitchedOn throws JSONException here, and init() ends with only the
                    // catch below logging it and nothing persisted.
                    configRW.put("serviceSwitchedOn", fromDAO.getBoolean("serviceSwitchedOn"));
                    if(fromDAO.has("acceptedHistoryConsentVersion")) {
                        configRW.put("acceptedHistoryConsentVersion", fromDAO.getInt("acceptedHistoryConsentVersion"));
                    }
                    if(fromDAO.has("taViSwitchedOn")) {
                        configRW.put("taViSwitchedOn", fromDAO.getBoolean("taViSwitchedOn"));
                    }
                    if(fromDAO.has("savedPermissions")) {
                        configRW.put("savedPermissions", fromDAO.getJSONObject("savedPermissions"));
                    }
                    // Use the stored value, if available
                    if (fromDAO.has("serverAddress")) {
                        configRW.put("serverAddress", fromDAO.getString("serverAddress"));
                    }
                    if (fromDAO.has("notificationUrl")) {
                        configRW.put("notificationUrl", fromDAO.getString("notificationUrl"));
                    }
                    if (fromDAO.has("viKoPaAddress")) {
                        configRW.put("viKoPaAddress", fromDAO.getString("viKoPaAddress"));
                    }
                    if (fromDAO.has("version")) {
                        configRW.put("version", fromDAO.getString("version"));
                    }
                    if (fromDAO.has("longHistory")) {
                        configRW.put("longHistory", fromDAO.getBoolean("longHistory"));
                    }
                    if (fromDAO.has("sentTripChainCounter")) {
                        configRW.put("sentTripChainCounter", fromDAO.getInt("sentTripChainCounter"));
                    }
                    if (fromDAO.has("sentTripChainTime")) {
                        configRW.put("sentTripChainTime", fromDAO.getInt("sentTripChainTime"));
                    }
                    if (fromDAO.has("taViUserId")) {
                        configRW.put("taViUserId", fromDAO.getString("taViUserId"));
                    }
                    if (fromDAO.has("taViId")) {
                        configRW.put("taViId", fromDAO.getString("taViId"));
                    }
                    if (fromDAO.has("taViIdTime")) {
                        configRW.put("taViIdTime", fromDAO.getLong("taViIdTime"));
                    }
                    if (fromDAO.has("taViLogUrl")) {
                        configRW.put("taViLogUrl", fromDAO.getString("taViLogUrl"));
                    }
                } else {
                    // From here on configRW is the DAO object itself, so later puts change that
                    // object before persistCurrent writes it back.
                    configRW = fromDAO; // Stored configuration is up to date, use it
                }


                // Read before the serviceSwitchedOn branch may add the key, so the else branch
                // still sees the value as it was stored.
                boolean consentDefined = configRW.has("acceptedHistoryConsentVersion");

                // Compare the accepted history version with the latest one.
                // The service is switched off if the accepted version is older.
                if(configRW.getBoolean("serviceSwitchedOn")) {
                    if(!consentDefined) {
                        // ensure field exists, even if missing from local config...
                        configRW.put("acceptedHistoryConsentVersion", 0);
                    }

                    // latestHistoryConsentVersion comes from the defaults (1); a missing accepted
                    // version was forced to 0 just above, so e.g. latest 1 > accepted 0 switches
                    // the service off until the user accepts again.
                    if (configRW.getInt("latestHistoryConsentVersion")
                            > configRW.getInt("acceptedHistoryConsentVersion")) {
                        needWrite = true;
                        configRW.put("serviceSwitchedOn", false);
                        // Reset the history permission logged in the app.
                        if(configRW.has("savedPermissions")) {
                            // The stored permissions object is changed in place; only the
                            // "history" entry is replaced, other permission entries are kept.
                            JSONObject permissions = configRW.getJSONObject("savedPermissions");
                            JSONObject historyState = new JSONObject();
                            historyState.put("state", false);
                            historyState.put("sent", false);
                            permissions.put("history", historyState);

                            configRW.put("savedPermissions", permissions);
                        }
                    }
                }
                else if (!consentDefined && configRW.has("sentTripChainCounter") && configRW.getInt("sentTripChainCounter") > 0) {
                    // Users who have already sent trip chains get an accepted consent version of 0.
                    needWrite = true;
                    configRW.put("acceptedHistoryConsentVersion", 0);
                }
            } else {
                // No stored configuration yet, persist the defaults
                needWrite = true;
            }
            // Persisting happens once, after all adjustments, so the upgraded defaults, the
            // consent reset and the version-0 backfill are written together.
            if (needWrite) this.persistCurrent();


            logger.debug("configRW initialized with parameters: {}", configRW.names());
        } catch (JSONException je) {
            // On any JSON failure configRO or configRW may stay null or partly built; the getters
            // then rely on hasParameter catching the resulting exceptions.
            logger.error("Error in creating a JSON object for default configuration: {}", je.toString());
        }
    }

    private void persistCurrent() {
        try {
            // persistCurrent reports failure only through the log; callers such as putConfig still
            // return true after a failed write.
            if (! mDao.persistConfiguration(configRW)) {
                logger.error("Error in persisting RW configuration");
            }
        } catch (NullPointerException npe) {
            logger.error("Exception in persisting RW configuration: {}", npe.toString());
        }
    }

    public synchronized String getRWConfigForServer() {
        JSONObject json = new JSONObject();

        // Load the copy from the database.
        configRW = mDao.retrieveConfiguration();
        try {
            // The get*Config calls reload configRW again through hasParameter; missing keys give 0
            // or false here rather than being left out.
            json.put(CONFIG_VERSION, getIntConfig(CONFIG_VERSION));
            json.put("serviceSwitchedOn", getBooleanConfig("serviceSwitchedOn"));
            json.put("taViSwitchedOn", getBooleanConfig("taViSwitchedOn"));
            if (configRW.has("serverAddress"))
                json.put("serverAddress", configRW.getString("serverAddress"));
            if (configRW.has("viKoPaAddress"))
                json.put("viKoPaAddress", configRW.getString("viKoPaAddress"));
            if (configRW.has("version"))
                json.put("version", configRW.getString("version"));
            if (configRW.has("locationAvailable"))
                json.put("locationAvailable", configRW.getString("locationAvailable"));
            if (configRW.has("beaconsAvailable"))
                json.put("beaconsAvailable", getBooleanConfig("beaconsAvailable"));
            if (configRW.has("timeCorrectionActive"))
                json.put("timeCorrectionActive", getBooleanConfig("timeCorrectionActive"));
        } catch (JSONException je) {
            logger.error("Error in getRWConfigForServer parameter copying: {}", je.toString());
        }
        return json.toString();
    }

    public synchronized String getROConfigForServer() {
        return configRO.toString();
    }

    /**
     * Checks if configuration parameter is present in read-only or read-write configuration 
     * @param name Name of parameter to check
     * @return CONFIG_NOT_FOUND, CONFIG_READ_ONLY, or CONFIG_READ_WRITE
     */
    public synchronized int hasParameter(String name) {
        // CONFIG_NOT_FOUND (0) is also returned when any exception is thrown, including a null
        // configRW from the DAO.
        int result = CONFIG_NOT_FOUND;
        try {
            // Read-only keys win: a name present in both objects is always reported as
            // CONFIG_READ_ONLY and the stored value is never seen.
            if (configRO.has(name)) {
                result = CONFIG_READ_ONLY;
            } else {
                // Note that this loads the configRW fresh from the DAO.
                configRW = mDao.retrieveConfiguration();
                if (configRW.has(name)) {
                    result = CONFIG_READ_WRITE;
                }
            }
        }
        catch (Exception e) {
            logger.error("Error in hasParameter {}: {}", name, e.toString());
        }
        return result;
    }

    /**
     * @return number of keys in the database JSONObject.
     */
    public synchronized int getRWLength() {
        // A null from the DAO makes this throw NullPointerException; unlike hasParameter there is
        // no catch.
        configRW = mDao.retrieveConfiguration(); // ensure the copy is fresh
        return configRW.length();
    }

    public synchronized Object removeRWConfigParameter(String name) {
        // The database copy of the object is changed.
        configRW = mDao.retrieveConfiguration(); // ensure the copy is fresh
        // Returns the removed value, or null if the key was absent; the configuration is persisted
        // either way.
        Object returnedValue = configRW.remove(name);
        this.persistCurrent();
        return returnedValue;
    }

    /**
     * Returns a read-only or read-write boolean configuration parameter. Prints error and
     * returns false if parameter not found.
     * @param name Name of parameter to return
     * @return value of parameter
     */
    public synchronized boolean getBooleanConfig(String name) {
        // Missing or mistyped parameters yield false, which callers cannot tell apart from a
        // stored false.
        boolean parameter = false;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            logger.error("getBooleanConfig unable to get parameter {}", name);
            break;
        case CONFIG_READ_ONLY:
            try {
                parameter = configRO.getBoolean(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting boolean-valued read-only config parameter {}: {}", name, je.toString());
            }
            break;
        case CONFIG_READ_WRITE:
            try {
                parameter = configRW.getBoolean(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting boolean-valued read-write config parameter {}: {}", name, je.toString());
            }
            break;
        default:
            logger.error("getBooleanConfig / hasParameter gives an unexpected result for parameter {}", name);
        }
        return parameter;
    }

    /**
     * Similar to the getBooleanConfig, but returns an int-valued parameter.
     * @param name Name of parameter to return
     * @return value of parameter
     */
    public synchronized int getIntConfig(String name) {
        // 0 is returned both for a missing key and for a stored 0; getLongConfig and
        // getDoubleConfig follow the same rule.
        int parameter = 0;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            logger.error("getIntegerConfig unable to get parameter {}", name);
            break;
        case CONFIG_READ_ONLY:
            try {
                parameter = configRO.getInt(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting integer-valued read-only config parameter {}: {}", name, je.toString());
            }
            break;
        case CONFIG_READ_WRITE:
            try {
                parameter = configRW.getInt(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting integer-valued read-write config parameter {}: {}", name, je.toString());
            }
            break;
        default:
            logger.error("getIntegerConfig / hasParameter gives an unexpected result for parameter {}", name);
        }
        return parameter;
    }

    /**
     * Similar to the getBooleanConfig, but returns a double parameter.
     * @param name Name of parameter to return
     * @return value of parameter
     */
    public synchronized double getDoubleConfig(String name) {
        double parameter = 0.0;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            logger.error("getDoubleConfig unable to get parameter {}", name);
            break;
        case CONFIG_READ_ONLY:
            try {
                parameter = configRO.getDouble(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting double-valued read-only config parameter {}: {}", name, je.toString());
            }
            break;
        case CONFIG_READ_WRITE:
            try {
                parameter = configRW.getDouble(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting double-valued read-write config parameter {}: {}", name, je.toString());
            }
            break;
        default:
            logger.error("getDoubleConfig / hasParameter gives an unexpected result for parameter {}", name);
        }
        return parameter;
    }

    /**
     * Similar to the getBooleanConfig, but returns a long parameter.
     * @param name Name of parameter to return
     * @return value of parameter
     */
    public synchronized long getLongConfig(String name) {
        long parameter = 0L;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            logger.error("getLongConfig unable to get parameter {}", name);
            break;
        case CONFIG_READ_ONLY:
            try {
                parameter = configRO.getLong(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting long-valued read-only config parameter {}: {}", name, je.toString());
            }
            break;
        case CONFIG_READ_WRITE:
            try {
                parameter = configRW.getLong(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting long-valued read-write config parameter {}: {}", name, je.toString());
            }
            break;
        default:
            logger.error("getLongConfig / hasParameter gives an unexpected result for parameter {}", name);
        }
        return parameter;
    }

    /**
     * Similar to the getBooleanConfig, but returns a String parameter. Returns an empty string if unable to find the parameter.
     * @param name Name of parameter to return
     * @return value of parameter
     */
    public synchronized String getStringConfig(String name) {

        // An empty string means missing or unreadable, so putConfig(name, "") on an existing key
        // always compares as unchanged.
        String parameter = "";
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            logger.error("getStringConfig unable to get parameter {}", name);
            break;
        case CONFIG_READ_ONLY:
            try {
                parameter = configRO.getString(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting string-valued read-only config parameter {}: {}", name, je.toString());
            }
            break;
        case CONFIG_READ_WRITE:
            try {
                parameter = configRW.getString(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting string-valued read-write config parameter {}: {}", name, je.toString());
            }
            break;
        default:
            logger.error("getStringConfig / hasParameter gives an unexpected result for parameter {}", name);
        }
        return parameter;
    }

    /**
     * JSONObject-valued configuration parameter.
     * @param name Name of parameter to return
     * @return value of parameter
     */
    public synchronized JSONObject getObjectConfig(String name) {
        JSONObject parameter = null;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            logger.error("getObjectConfig unable to get parameter {}", name);
            break;
        case CONFIG_READ_ONLY:
            try {
                // A JSON null (such as httpHeader in the read-only defaults) yields a null result
                // without an error being logged.
                if (!configRO.isNull(name))
                    parameter = configRO.getJSONObject(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting JSONObject-valued read-only config parameter {}: {}", name, je.toString());
            }
            break;
        case CONFIG_READ_WRITE:
            try {
                if (!configRW.isNull(name))
                    parameter = configRW.getJSONObject(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting JSONObject-valued read-write config parameter {}: {}", name, je.toString());
            }
            break;
        default:
            logger.error("getObjectConfig / hasParameter gives an unexpected result for parameter {}", name);
        }
        return parameter;
    }

    /**
     * JSONArray-valued configuration parameter.
     * @param name Name of parameter to return
     * @return value of parameter
     */
    public synchronized JSONArray getArrayConfig(String name) {
        JSONArray parameter = null;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            logger.error("getArrayConfig unable to get parameter {}", name);
            break;
        case CONFIG_READ_ONLY:
            try {
                if (!configRO.isNull(name))
                    parameter = configRO.getJSONArray(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting JSONArray-valued read-only config parameter {}: {}", name, je.toString());
            }
            break;
        case CONFIG_READ_WRITE:
            try {
                if (!configRW.isNull(name))
                    parameter = configRW.getJSONArray(name);
            }
            catch (JSONException je) {
                logger.error("Error in getting JSONArray-valued read-write config parameter {}: {}", name, je.toString());
            }
            break;
        default:
            logger.error("getArrayConfig / hasParameter gives an unexpected result for parameter {}", name);
        }
        return parameter;
    }

    /**
     * Puts a new value for the parameter in the read-write configuration
     * @param name The name of the parameter updated
     * @param value boolean value to put
     * @return {@code true} if the parameter was added or updated
     */
    public synchronized boolean putConfig(String name, Boolean value) {
        boolean changed = false;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            changed = true;
            break;
        case CONFIG_READ_WRITE:
            // Boolean unboxing: a null value throws NullPointerException here, which is not
            // caught.
            if (getBooleanConfig(name) != value) {
                changed = true;
            }
            break;
        // Covers CONFIG_READ_ONLY: read-only keys are never written and the method returns false.
        default:
            logger.error("Trying to put a read-only boolean JSONConfig parameter: {}", name);
        }
        // When the key is not found because the DAO returned null, configRW is null and the change
        // is reported as made but not stored.
        if (changed && configRW != null) {
            try {
                configRW.put(name, value);
                this.persistCurrent();
            }
            catch (JSONException je) {
                logger.error("Error in putting boolean-valued config parameter {}: {}", name, je.toString());
            }
        }
        return changed;
    }

    /**
     * Similar to the putConfig, but updates an int-valued parameter.
     * @param name The name of the parameter updated
     * @param value int value to put
     * @return {@code true} if the parameter was added or updated
     */
    public synchronized boolean putConfig(String name, int value) {
        boolean changed = false;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            changed = true;
            break;
        case CONFIG_READ_WRITE:
            if (getIntConfig(name) != value) {
                changed = true;
            }
            break;
        default:
            logger.error("Trying to put a read-only integer JSONConfig parameter: {}", name);
        }
        if (changed && configRW != null) {
            try {
                configRW.put(name, value);
                this.persistCurrent();
            }
            catch (JSONException je) {
                logger.error("Error in putting int-valued config parameter {}: {}", name, je.toString());
            }
        }
        return changed;
    }

    /**
     * Similar to the putConfig, but updates a double-valued parameter.
     * @param name The name of the parameter updated
     * @param value double value to put
     * @return {@code true} if the parameter was added or updated
     */
    public synchronized boolean putConfig(String name, double value) {
        boolean changed = false;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            changed = true;
            break;
        case CONFIG_READ_WRITE:
            // Exact comparison: a value that differs only by rounding is treated as a change and
            // persisted.
            if (getDoubleConfig(name) != value) {
                changed = true;
            }
            break;
        default:
            logger.error("Trying to put a read-only double JSONConfig parameter: {}", name);
        }
        if (changed && configRW != null) {
            try {
                configRW.put(name, value);
                this.persistCurrent();
            }
            catch (JSONException je) {
                logger.error("Error in putting double-valued config parameter {}: {}", name, je.toString());
            }
        }
        return changed;
    }

    /**
     * Similar to the putConfig, but updates a long-valued parameter.
     * @param name The name of the parameter updated
     * @param value long value to put
     * @return {@code true} if the parameter was added or updated
     */
    public synchronized boolean putConfig(String name, long value) {
        boolean changed = false;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            changed = true;
            break;
        case CONFIG_READ_WRITE:
            if (getLongConfig(name) != value) {
                changed = true;
            }
            break;
        default:
            logger.error("Trying to put a read-only long JSONConfig parameter: {}", name);
        }
        if (changed && configRW != null) {
            try {
                configRW.put(name, value);
                this.persistCurrent();
            }
            catch (JSONException je) {
                logger.error("Error in putting long-valued config parameter {}: {}", name, je.toString());
            }
        }
        return changed;
    }

    /**
     * Similar to the putConfig, but updates a String-valued parameter.
     * @param name The name of the parameter updated
     * @param value String value to put
     * @return {@code true} if the parameter was added or updated
     */
    public synchronized boolean putConfig(String name, String value) {
        boolean changed = false;
        switch (hasParameter(name)) {
        case CONFIG_NOT_FOUND:
            changed = true;
            break;
        case CONFIG_READ_WRITE:
            // A null value always counts as a change; putting null into JSONObject removes the
            // key.
            if (!getStringConfig(name).equals(value)) {
                changed = true;
            }
            break;
        default:
            logger.error("Trying to put a read-only string JSONConfig parameter: {}", name);
        }
        if (changed && configRW != null) {
            try {
                configRW.put(name, value);
                this.persistCurrent();
            }
            catch (JSONException je) {
                logger.error("Error in putting string-valued config parameter {}: {}", name, je.toString());
            }
        }
        return changed;
    }

    /**
     * Similar to the putConfig, but updates a JSONObject-valued parameter.
     * @param name The name of the parameter updated
     * @param value JSONObject value to put
     * @return {@code true} if the parameter was added or updated
     */
    public synchronized boolean putConfig(String name, JSONObject value) {
        boolean changed = false;
        // Unlike the typed overloads, this always writes and persists, even when the stored object
        // is equal.
        if (hasParameter(name) != CONFIG_READ_ONLY) {
            if (configRW != null) {
                try {
                    configRW.put(name, value);
                    changed = true;
                    this.persistCurrent();
                }
                catch (JSONException je) {
                    logger.error("Error in putting object-valued config parameter {}: {}", name, je.toString());
                }
            }
        }
        return changed;
    }

    /**
     * Initialize the hard-coded read-write default parameters.
     * Note: do not include the read-only parameters here.
     * @return configuration file as a string
     */
    private String getRWDefaults() {
       // Raising configVersion above the stored one triggers the upgrade path in init(), which
       // rebuilds from these defaults while keeping the user fields it copies.
       return "{ "
       + "\"configVersion\": 7,"
       + "\"syncUrl\": \"https://insert.address.here/api/datav2?sessionToken=need-this-too\","
       + "\"serviceSwitchedOn\": false,"
       + "\"taViSwitchedOn\": true,"
       + "\"sentTripChainCounter\": 0,"
       + "\"sentTripChainTime\": 0,"
       
       + "\"notificationUrl\": \"exampleapp://movement-data/settings\","
       
       + "\"notificationTitle\": \"Travel data collection is on\","
       + "\"notificationText\": \"\","

       // Flag to enable reporting the history back to the user
       + "\"longHistory\": true,"
       
       // Latest version of the history consent documents.
       // Used to remind user to go through the new documents.
       + "\"latestHistoryConsentVersion\": 1"

       + " }";

    }

    /**
     * Initialize the read-only configuration parameters.
     * Note: do not include the read-write parameters here.
     * @return configuration file as a string
     */
    private String initROConfig() {

        // Parsed anew on every start and never persisted, so changes here take effect at once and
        // always shadow a read-write key with the same name.
        return "{ "
        + "\"operatingSystem\": 0,"

        + "\"localMode\": true,"
        + "\"debugUploadMode\": false,"

        + "\"debugIdPrefix\": \"Android_L_\","

        // if true, write extra outputs
        + "\"isDebugging\": false,"
        // if true, report power status and full list of permissions
        + "\"reportPower\": true,"
        + "\"reportSettings\": true,"

        // Apply rounding to some processed values, to reduce the size of trip chains.
        + "\"roundProcessedValues\": true,"

        // The following three relate to changing of device IDs
        // Policy for when to change the ID
        //    NEVER = 0; ONLY_MANUAL = 1; AUTOMATIC = 2; DEBUG = 3
        + "\"tempDeviceIdChangePolicy\": 2,"

        // Length of default ID, prefix counts here
        + "\"tempDeviceIdLength\": 12,"
        
        // Length of TaVi-server assigned random ID string
        + "\"taViIdLength\": 36,"

        // The version of the server data api that should be used
        + "\"serverDataApiVersion\": \"0.1\","

        // The http header the server accepts using the token
        + "\"httpHeader\": null,"
        
        // Location service configuration
        // The (drawable) resource names (without prefix) of the icons to use.
        + "\"largeNotificationIcon\": \"\","
        + "\"smallNotificationIcon\": \"\","
        // The color of the small icon, empty string if no color should be used
        + "\"notificationIconColor\": \"\","
        
        // The location provider to use
        + "\"locationProvider\": 0,"
        // When still for 1 minute, request a low-power location update 
        + "\"locationStationaryInterval\": 60,"
        // When vehicle, person, or on bicycle for 20 s, request a high-power location update
        + "\"locationSlowInterval\": 20,"
        // When on foot or running for 10 s, request a high-power location update
        + "\"locationFastInterval\": 10,"
        // Every 10 s is the fastest update
        + "\"fastestInterval\": 10,"
        // Don't let location request remain open for more than 1 min
        + "\"pingThreshold\": 60,"
        // Accept location update if accuracy is at most 100 m, otherwise wait for the system to improve it
        + "\"desiredAccuracy\": 100,"
        // Limits for known speeds to fall to the categories 
        + "\"slowSpeedLimit\": 2.0,"
        + "\"fastSpeedLimit\": 10.0,"
        // The speed must be at least 20 % of average walking speed to be correct
        + "\"lowerSpeedAvgRatio\": 0.2,"
        // Data is sent to the server, spaced at least by syncThreshold locations
        + "\"syncThreshold\": 500,"
        // Automatically stop the location service when still
        + "\"stopOnStillActivity\": true,"
        // Automatically stop the location service when there are recent beacons in view
        + "\"stopLocationIfBeacons\": true,"
        // Maximum size of locations database
        + "\"maxLocations\": 10000,"
        
        // Activity service configuration
        // Interval between activity recognition updates in seconds
        + "\"activityInterval\": 10,"
        // When sleeping 40.0 % of the time, and in vehicle less than 40.0 % of the time, the person is probably sleeping
        + "\"sleepThreshold\": 40,"
        // If the same activity is repeated at least this many times, don't add a new entry to it in the database
        + "\"activitySameInterval\": 60,"
        // Maximum size of activities database
        + "\"maxActivities\": 10000,"

        // Beacon service configuration
        // True if beacon monitoring should be used for local beacons
        + "\"beaconMonitoring\": true,"

        // Unique identifiers for the area-specific beacons to accept
        + "\"beaconRegions\": [{"
        + "\"id\": \"TRANSIT\", "
        + "\"UUID\": \"dfff7ada-a48a-4f77-aa9a-3a7943641e6c\"}],"
      
        // If at least this number of beacons are added, sync to server
        + "\"beaconSyncThreshold\": 100,"
        // Beacons which have at most this many meters worse confidence won't be reported to the server
        + "\"beaconConfidenceAvgRatio\": 2,"
        // Maximum number of beacons to report to server at once
        + "\"maxReportedBeacons\": 3,"
        // Maximum number beacon entries in database
        + "\"maxBeacons\": 10000,"

        // How often to report any beacons still in view
        + "\"beaconReportingTimerInterval\": 30,"
        // When a beacon leaves the view, how much do we deduct from the latest known confidence distance
        + "\"beaconNotFoundDeduction\": 20,"
        // Converts RSSI values to distance
        // (the delta value from the approximate signal strength at 1 meter)
        + "\"rssiToConfidenceDelta\": 130,"

        // New trip chains are processed at least this many seconds (default 3 h) after the previous one
        + "\"tripChainProcessMinInterval\": 10800,"
        // New trip chains may start, if locations are-apart, are at least this many seconds between the locations
        + "\"tripChainStartMinDist\": 200.0,"
        + "\"tripChainStartMaxTime\": 400,"
        // Trip chains can't end, if their last two locations are more than this many meters apart
        + "\"tripChainEndMaxDist\": 200.0,"
        // Trip chains can't end at least this many seconds after the previous one
        + "\"tripChainEndMinTime\": 3600,"
        
        // Maximum number of locations that can outside convex hull of mean +- deviation of locations when
        // converting last beacon array from trip chain for observed locations
        + "\"maxAreasBlurred\": 1,"

        // When determining distance, maximum gap to use interpolation
        // The origin and destination locations can be at most this many seconds apart (i.e. make interpolation on this time)
        + "\"maxGapForDistance\": 300,"
        // When determining distance, maximum speed derived from location difference to apply interpolation
        + "\"maxSpeedForDistance\": 50.0,"
        // When determining distance, allowed duration of activities outside the interpolation interval before their removal
        + "\"maxActivityTimeOutsideLocations\": 300,"
        // When determining distance, the target value for number of activities (add short activities together to reach this)
        + "\"targetActivitySamples\": 18,"
        
        // Parameters related to Leg operations
        
        // When first creating the Legs, the minimum trip distance criterion is used to filter out small trips
        + "\"minTripLength\": 10.0,"
        // When processing Legs, longer gaps (smaller situation changes) can be merged
        + "\"maxGapForLegMerge\": 60,"
        // Other legs must be as long and as long as the one to remove
        + "\"maxOtherLegLengthForLegMerge\": 120,"
        // When a location is equal to the closest beacon location (or one of the ends), add this buffer distance to nearby positions
        + "\"minDiffToBeaconLocation\": 60,"

        // Device must have at least this much battery capacity (%) for later
        // communication or remain near the average
        + "\"sufficientBatteryLimit\": 30,"
        // The maximum correction to fix time uncertainty (seconds)
        // the time given at communication is adjusted by this much at most.
        + "\"timeDeltaCorrectionLimit\": 10,"
        // Max. age difference (seconds) when determining distance from an
        // activity to a nearby location
        + "\"maxAgeForNearby\": 600,"

        // ID scheme configuration
        // Maximum number of ids to be sent with one device ID. After
        // this the id will be reset
        + "\"tempDeviceMaxSendTimes\": 2,"
        
        // TaVi / congestion monitor features
        // version number of the supported campaign
        + "\"taViSupportedCampaignVersion\": 2,"
        // defines the minimum time between successful uploads.
        + "\"taViPeriodicalTasksMinInterval\": 10800,"
        // defines the minimum time between successful uploads, when in active campaign.
        + "\"taViPeriodicalTasksShortInterval\": 300,"
        // Domains accepted for TaVi campaigns
        + "\"taViCampaignDomains\": [\".customer.example\", \".customer-dev.example\", \".customer-dev2.example\", \".partner.example\", \".vendor.example\"],"
        
        // These concern App settings brought for convenience into a common place.
        // Stop location services if the app is terminated (normally this should not be
        // done, but for testing/debugging purposes it can be helpful)
        +"\"stopOnTerminate\": false,"
        // Start the GPS service on boot
        +"\"startOnBoot\": true,"
        // Don't retry starting services sooner than after this many seconds.
        + "\"serviceRestartMinLatency\": 60,"
        // True, if this app shall run as a Foreground service.
        + "\"startForeground\": true"

        + " }";
    }
}
