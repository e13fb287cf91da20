/*
 * Stores campaign JSON objects in the SQLite campaign table, one row per campaign id and component
 * number, with the whole object kept as JSON text. persistCampaign deletes any row with the same
 * id and component before inserting, so saving again replaces rather than duplicates, and
 * persistStatics runs it over an array using the static component. Reads go through
 * retrieveSelectedCampaigns, which parses each stored text back into JSON and groups it under
 * "statics" or "states" by component. Deletion works per id, per id and component, or on the whole
 * table, and SQL failures are logged.
 */
package fi.telberix.tavi.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.braterel.travelsense.data.sqlite.SQLiteBeaconDAO;
import com.braterel.travelsense.data.sqlite.SQLiteOpenHelper;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.Convert;

import fi.telberix.tavi.data.CampaignDAO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class SQLiteCampaignDAO implements CampaignDAO {

    /**
     * Keys of the arrays in the JSONObject built by retrieveSelectedCampaigns.
     */
    public static final String N_STATICS = "statics";
    public static final String N_STATES = "states";
    /**
     * Set once in a constructor; every method reads and writes through this handle.
     */
    private SQLiteDatabase db;
    private Logger logger;

    /**
     * Takes the writable database from the shared open helper.
     */
    public SQLiteCampaignDAO(Context context) {
        db = SQLiteOpenHelper.getHelper(context).getWritableDatabase();
        logger = LoggerManager.getLogger(SQLiteCampaignDAO.class);
    }

    /**
     * Uses a database supplied by the caller instead of the shared helper.
     */
    public SQLiteCampaignDAO(SQLiteDatabase db) {
        this.db = db;
        logger = LoggerManager.getLogger(SQLiteCampaignDAO.class);
    }

    @Override
    public Long persistCampaign(int component, JSONObject item) {
        // Stays -1 when the item has no "id" string, the same value SQLiteDatabase.insert returns
        // on failure, so callers test both cases with result < 0.
        Long returning = -1L;
        try {
            String campaignId = item.getString("id");
            // Deleting first keeps one row per campaign id and component for writes made here;
            // e.g. saving id "a" twice with the same component leaves one row holding the second
            // object.
            deleteCampaignComponent(campaignId, component);
            ContentValues values = new ContentValues();
            values.put(SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_CAMPAIGN_ID, campaignId);
            values.put(SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_COMPONENT, component);
            values.put(SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_OBJECT, item.toString());
            // The nullable column goes to insert's null column hack argument; all three values are
            // set here, so the row is never empty.
            returning = db.insert(SQLiteCampaignContract.CampaignEntry.TABLE_NAME,
                    SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_NULLABLE, values);
        } catch (JSONException ignored) {
        }

        return returning;
    }

    @Override
    public boolean persistStatics(JSONArray items) {
        // Starts true, so a null or empty array counts as success.
        boolean returning = true;
        if (items != null) {
            int size = items.length();
            if (size > 0) {
                long result;
                try {
                    for (int i = 0; i < size; i++) {
                        JSONObject item = items.getJSONObject(i);
                        // Items in this array are always stored as the static component.
                        result = persistCampaign(COMPONENT_STATIC, item);
                        // A failed insert does not stop the loop; later items are still saved and
                        // only the result turns false.
                        if (result < 0L) {
                            returning = false;
                        }
                    }
                } catch (JSONException ignored) {
                    // An element that is not an object ends the loop; items stored before it stay
                    // in the table.
                    returning = false;
                }
            }
        }
        return returning;
    }

    @Override
    public JSONObject retrieveCampaigns() {
        // Null selection and arguments select every row.
        return retrieveSelectedCampaigns(null, null);
    }

    @Override
    public JSONObject retrieveCampaign(String id) {
        // The id is bound as an argument, not joined into the SQL text.
        String where = SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_CAMPAIGN_ID + " = ?";
        String[] arguments = {id};
        return retrieveSelectedCampaigns(where, arguments);
    }

    private JSONObject retrieveSelectedCampaigns(String where, String[] arguments) {

        String[] projection = {
                SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_COMPONENT,
                SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_OBJECT
        };
        // Arrays are added only when non-empty, so callers must check for "statics" and "states"
        // with has(); no match gives an empty object.
        JSONObject campaigns = new JSONObject();
        Cursor cursor = null;
        try {
            cursor = db.query(SQLiteCampaignContract.CampaignEntry.TABLE_NAME, projection, where, arguments, null, null, null);
            JSONArray statics = new JSONArray();
            JSONArray states = new JSONArray();
            while (cursor.moveToNext()) {
                // Invalid stored JSON throws here; since the arrays are attached only after the
                // loop, one bad row leaves the whole result empty.
                JSONObject campaign = new JSONObject(cursor.getString(cursor.getColumnIndex(SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_OBJECT)));
                int componentId = cursor.getInt(cursor.getColumnIndex(SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_COMPONENT));
                switch (componentId) {
                    case COMPONENT_STATIC:
                        statics.put(campaign);
                        break;
                    case COMPONENT_STATE:
                        states.put(campaign);
                        break;
                    // Rows with any other component are logged and left out of the result.
                    default:
                        logger.warn("Campaign retrieval hit an unknown component type: {}", componentId);
                        break;
                }
            }
            if (statics.length() > 0) {
                campaigns.put(N_STATICS, statics);
            }
            if (states.length() > 0) {
                campaigns.put(N_STATES, states);
            }
        } catch (JSONException e) {
            logger.error("Campaign retrieval threw JSONException: {}", e.getLocalizedMessage());
        } finally {
            // Closed in finally so the cursor is released even when parsing fails.
            if (cursor != null) {
                cursor.close();
            }
        }
        return campaigns;
    }

    @Override
    public int getCampaignRowCount() {
        // queryNumEntries counts rows as a long; Convert.safeLongToInt turns it into the int this
        // interface returns.
        return Convert.safeLongToInt(DatabaseUtils.queryNumEntries(db,
                SQLiteCampaignContract.CampaignEntry.TABLE_NAME, null, null));
    }

    @Override
    public boolean deleteCampaign(String id) {
        String[] where = {
                id
        };
        // Stays true even when no row matched the id; only an SQLException turns it false.
        boolean returning = true;

        try {
            db.delete(SQLiteCampaignContract.CampaignEntry.TABLE_NAME,
                    SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_CAMPAIGN_ID + " = ?", where);
        } catch (SQLException e) {
            returning = false;
            LoggerManager
                    .getLogger(SQLiteBeaconDAO.class)
                    .error("Deletion of campaign {} failed message: {}", id, e.getMessage());
        }
        return returning;
    }

    @Override
    public void deleteCampaignComponent(String campaignId, int component) {
        // Order follows the placeholders: campaign id first, then the component as text.
        String[] where = {
                campaignId,
                Integer.toString(component)
        };

        try {
            // Failures are only logged, and persistCampaign goes on to insert regardless.
            db.delete(SQLiteCampaignContract.CampaignEntry.TABLE_NAME,
                    SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_CAMPAIGN_ID + " = ? AND " + SQLiteCampaignContract.CampaignEntry.COLUMN_NAME_COMPONENT + " = ?", where);
        } catch (SQLException e) {
            LoggerManager
                    .getLogger(SQLiteBeaconDAO.class)
                    .error("Deletion of campaign {} component {} failed message: {}", campaignId, component, e.getMessage());
        }
    }

    @Override
    public boolean clearCampaigns() {
        boolean returning = true;

        try {
            // A null where clause deletes every row.
            db.delete(SQLiteCampaignContract.CampaignEntry.TABLE_NAME, null, null);
        } catch (SQLException e) {
            returning = false;
            LoggerManager
                    .getLogger(SQLiteBeaconDAO.class)
                    .error("Deletion of campaign table failed message: {}", e.getMessage());
        }
        return returning;
    }


}
