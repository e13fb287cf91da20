/*
 * Produces the temporary device id sent with uploads, from a lazily built process-wide instance
 * whose id length is read once, at creation. Under the 04:30 policy one id is kept per day, stored
 * through SQLiteTempDeviceDAO and cached in memory until the day changes. Under any other policy
 * value each call returns new random text. In debug upload mode a configured prefix is placed in
 * front of the returned id.
 */
package com.braterel.travelsense.local_tripchain;

import android.content.Context;

import com.braterel.travelsense.data.sqlite.SQLiteTempDeviceDAO;
import com.braterel.travelsense.util.JSONConfig;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.TimeZone;

public class TempIdGenerator {
    public static final int TMPID_CHANGE_EVERY_REQUEST = 1;
    public static final int TMPID_CHANGE_AT_0430_AM = 2;

    private static SecureRandom rnd = new SecureRandom();
    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static TempIdGenerator _instance;

    private int prevDayNum = 0;
    private transient int idLength = 8;
    private String tempDeviceId;
    private SQLiteTempDeviceDAO dao;
    private JSONConfig mJsonConfig;

    private TempIdGenerator(Context context) {
        this.dao = new SQLiteTempDeviceDAO(context);
        this.mJsonConfig = JSONConfig.getInstance(context);
    }

    /**
     * The Context is used only by the call that creates the instance; later calls ignore it.
     */
    public static TempIdGenerator getInstance(Context context) {
        if (_instance == null) {
            _instance = new TempIdGenerator(context);
            _instance.init();
        }
        return _instance;
    }

    private void init() {
        idLength = mJsonConfig.getIntConfig("tempDeviceIdLength");
        tempDeviceId = "";
    }

    public String getTempDeviceId(long timeNow) {
        if (mJsonConfig.getIntConfig("tempDeviceIdChangePolicy") != TMPID_CHANGE_AT_0430_AM) {
            tempDeviceId = randomId();
        } else {
            // Shifting time back 4 h 30 min moves the day boundary to 04:30 Helsinki time, so a
            // call at 03:00 still gets the previous day's number. The database is read only when
            // that number differs from the cached one. A day with no stored id gets a new random
            // one, saved with timeNow.
            int dayNumberNow = dayNumber(timeNow - 4*60*60*1000 - 30*60*1000);
            if (dayNumberNow != prevDayNum) {
                prevDayNum = dayNumberNow;
                tempDeviceId = dao.getTempDevice(dayNumberNow);
                if (tempDeviceId == null) {
                    tempDeviceId = randomId();
                    dao.persistTempDevice(dayNumberNow, tempDeviceId, timeNow);
                }
            }
        }
        // Covers the empty starting value and any stored id shorter than the configured length;
        // the replacement is not persisted.
        if (tempDeviceId.length() < idLength) tempDeviceId = randomId();
        if (mJsonConfig.getBooleanConfig("debugUploadMode")) {
            return mJsonConfig.getStringConfig("debugIdPrefix") + tempDeviceId;
        } else return tempDeviceId;
    }

    private String randomId() {
        StringBuilder randomId = new StringBuilder(idLength);
        for (int i = 0; i < idLength; i++) {
            randomId.append(AB.charAt(rnd.nextInt(AB.length())));
        }
        return randomId.toString();
    }

    public static int dayNumber(long time) {
        if (time > 0) {
            Calendar gc = Calendar.getInstance(TimeZone.getTimeZone("Europe/Helsinki"));
            gc.setTimeInMillis(time);
            // Each year gets a block of 366 numbers, so even a leap year's last day stays below
            // the next year's first: 1 January 2011 gives 366. Times at or before the epoch give
            // 0.
            return (gc.get(Calendar.YEAR)-2010)*366 + gc.get(Calendar.DAY_OF_YEAR)-1;
        } else return 0;
    }
}
