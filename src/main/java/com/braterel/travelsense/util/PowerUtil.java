package com.braterel.travelsense.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.braterel.travelsense.local_tripchain.PowerReport;
import com.braterel.travelsense.logging.LoggerManager;

import org.slf4j.Logger;

/**
 * Process-wide singleton that adds battery charge drawn while moving and while stationary into
 * separate totals for a power report.
 */
public class PowerUtil {
    private static PowerUtil _instance = null;
    private Context mContext;
    private BatteryManager mBatteryManager;
    private JSONConfig mJsonConfig;
    private TSMobilityState currentMobilityState;
    private long startTime;
    /**
     * A value of -1 in startTime or startLevel means no measurement is running; cancelMeasurement
     * sets both.
     */
    private long startLevel;
    private long activeLevelSum;
    private long activeTimeSum;
    private long stillLevelSum;
    private long stillTimeSum;
    private Logger logger;

    private PowerUtil(Context context) {
        this.mContext = context.getApplicationContext();
        this.mBatteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        this.mJsonConfig = JSONConfig.getInstance(mContext);
    }

    /**
     * Public method for getting the instance.
     *
     * @param context the calling context
     * @return the singleton instance.
     */
    public static PowerUtil getInstance(Context context) {
        // The check is not synchronized, so two threads calling this for the first time at once
        // may each build an instance.
        if (_instance == null) {
            _instance = new PowerUtil(context);
            _instance.init();
        }

        return _instance;
    }

    /**
     * Some initializations
     */
    private void init() {
        logger = LoggerManager.getLogger(PowerUtil.class);
        resetCounters();
    }

    /**
     * Reset power measurement counters.
     */
    public void resetCounters() {
        cancelMeasurement();
        stillLevelSum = 0;
        stillTimeSum = 0;
        activeLevelSum = 0;
        activeTimeSum = 0;
    }

    /**
     * Switches the mobility state that is used for determining whether a power measurement is
     * initiated or cancelled.
     *
     * @param newState the new mobility state.
     */
    public void switchMobilityState(TSMobilityState newState) {
        // Charge counter in microampere-hours; an interval is only counted when this has fallen
        // since the start level.
        int currLevel = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        // Measuring stops while a charger is connected or whenever the charge has gone up since
        // the start, because either would give a meaningless or negative drain.
        if (!isChargerConnected() && (startLevel <= -1 || currLevel <= startLevel)) {
            if (newState != currentMobilityState) {
                if (newState == TSMobilityState.STATIONARY) {
                    // The interval that is just ending was a moving one, so its drain goes into
                    // the active totals.
                    if (startTime > -1 && startLevel > currLevel) {
                        activeLevelSum += startLevel - currLevel;
                        activeTimeSum += System.currentTimeMillis() - startTime;
                    }
                    startMeasurement(currLevel);
                } else if (currentMobilityState == TSMobilityState.STATIONARY) {
                    if (startTime > -1 && startLevel > currLevel) {
                        stillLevelSum += startLevel - currLevel;
                        stillTimeSum += System.currentTimeMillis() - startTime;
                    }
                    startMeasurement(currLevel);
                }
            }
            currentMobilityState = newState;
        } else {
            // Cancelling also resets the state to NOT_SET, so the next change of state starts a
            // new measurement instead of closing an old one.
            cancelMeasurement();
        }
        logger.debug("switchMobilityState activeLevelSum: {} activeTimeSum: {} stillLevelSum: {} stillTimeSum: {}",
                activeLevelSum, activeTimeSum, stillLevelSum, stillTimeSum);
    }

    /**
     * Returns true if the power connected to the device provides power for charging the battery,
     * false otherwise.
     *
     * @return True if charging, false otherwise.
     */
    public boolean isCharging() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky broadcast only returns the last battery
        // intent; nothing stays registered.
        Intent intent = this.mContext.registerReceiver(null, filter);

        boolean isCharging = false;
        if (null != intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
        return isCharging;
    }

    /**
     * Returns true if the device is connected to a charger, false otherwise.
     *
     * @return True if connected to a charger, false otherwise.
     */
    public boolean isChargerConnected() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = this.mContext.registerReceiver(null, filter);

        if (null != intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Uses the non-short-circuit |, which gives the same result for booleans here;
            // wireless and dock charging are not treated as connected.
            return status == BatteryManager.BATTERY_PLUGGED_AC | status == BatteryManager.BATTERY_PLUGGED_USB;
        } else {
            return false;
        }
    }

    /**
     * Returns true if there is sufficient battery power to activate tracking services,
     * false otherwise.
     *
     * @return True if there is sufficient battery power to activate tracking services, false otherwise.
     */
    public boolean sufficientPower() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = this.mContext.registerReceiver(null, filter);

        boolean isSufficient = false;
        if (null != intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int capacity = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            logger.debug("isCharging: {} percentage: {}", isCharging, capacity);
            // The capacity must be strictly above the configured limit, so a battery exactly at
            // the limit is not enough unless it is charging.
            isSufficient = isCharging || capacity > mJsonConfig.getIntConfig("sufficientBatteryLimit");
        }

        return isSufficient;
    }

    /**
     * Returns the battery capacity as a percentage.
     *
     * @return the battery level.
     */
    public int batteryLevel() {
        int chargeCounter = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        int capacity = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        logger.debug("chargeCounter: {} capacity: {}", chargeCounter, capacity);
        return capacity;
    }

    /**
     * Returns power measurement report.
     *
     * @return the measurement report.
     */
    public PowerReport getPowerReport() {
        // Times are reported in whole seconds, with fractions cut off by integer division, while
        // charge totals stay in charge-counter units.
        return new PowerReport(stillLevelSum, stillTimeSum / 1000,
                activeLevelSum, activeTimeSum / 1000, mJsonConfig.getIntConfig("operatingSystem"));
    }

    /**
     * Checks and returns true if there is available power consumption measurement report.
     *
     * @return true if there is measurement report available, false otherwise.
     */
    public boolean hasPowerReport() {
        // A run of intervals that used no charge counts as no report, even if time was recorded.
        return stillLevelSum > 0 || activeLevelSum > 0;
    }

    /**
     * Cancels current power consumption measurement
     */
    public void cancelMeasurement() {
        startTime = -1;
        startLevel = -1;
        currentMobilityState = TSMobilityState.NOT_SET;
    }

    /**
     * Initiates a power consumption measurement
     *
     * @param startLevel current battery level
     */
    private void startMeasurement(int startLevel) {
        this.startTime = System.currentTimeMillis();
        this.startLevel = startLevel;
    }

    /**
     * Creates fake power consumption measurement report.
     */
    public void fakeMeasurementReport() {
        // Fixed totals used to produce a test report without measuring; they overwrite any real
        // sums.
        stillLevelSum = 165517;
        stillTimeSum = 9252779; // in milliseconds
        activeLevelSum = 39823;
        activeTimeSum = 960872;
    }
}
