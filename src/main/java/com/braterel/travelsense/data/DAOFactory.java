/*
 * Static factory that builds each data-access object on its SQLite implementation from a Context.
 * Every call constructs a new instance and nothing is cached, so each caller holds its own object.
 * The class is abstract and has only static methods, so it is used without instances.
 */
package com.braterel.travelsense.data;

import android.content.Context;

import com.braterel.travelsense.data.sqlite.SQLiteActivityDAO;
import com.braterel.travelsense.data.sqlite.SQLiteBeaconDAO;
import com.braterel.travelsense.data.sqlite.SQLiteJsonConfigDAO;
import com.braterel.travelsense.data.sqlite.SQLiteLocationDAO;
import com.braterel.travelsense.data.sqlite.SQLiteTempDeviceDAO;

import fi.telberix.tavi.data.CampaignDAO;
import fi.telberix.tavi.data.sqlite.SQLiteCampaignDAO;

public abstract class DAOFactory {

    public static LocationDAO createLocationDAO(Context context) {
        return new SQLiteLocationDAO(context);
    }

    public static ActivityDAO createActivityDAO(Context context) {
        return new SQLiteActivityDAO(context);
    }

    public static BeaconDAO createBeaconDAO(Context context) {
        return new SQLiteBeaconDAO(context);
    }

    public static JsonConfigDAO createJsonConfigDAO(Context context) {
        return new SQLiteJsonConfigDAO(context);
    }

    public static TempDeviceDAO createTempDeviceDAO(Context context) {
        return new SQLiteTempDeviceDAO(context);
    }

    /**
     * Campaign storage comes from a separate package but follows the same construction pattern.
     */
    public static CampaignDAO createCampaignDAO(Context context) {
        return new SQLiteCampaignDAO(context);
    }
}
