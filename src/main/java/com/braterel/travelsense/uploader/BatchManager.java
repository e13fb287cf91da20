/*
 * Serializes rows that the location, activity and beacon DAOs hand back into JSON upload batches
 * held in memory as strings. createBatch builds one object that can hold a "locations", an
 * "activityEntries" and a "beacons" array, each written only when its DAO returns rows. Each
 * location is shaped by a LocationTemplate whose placeholders are swapped for that location's
 * fields. createBeaconBatch builds a beacons-only object and can tag each row with a per-day
 * temporary device id. Both builders return an empty string instead of JSON when there is nothing
 * to send. setBatchCompleted separately updates the location table by batch start time.
 */
package com.braterel.travelsense.uploader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonWriter;

import com.braterel.travelsense.data.ActivityDAO;
import com.braterel.travelsense.data.ArrayListLocationTemplate;
import com.braterel.travelsense.data.BackgroundLocation;
import com.braterel.travelsense.data.BeaconDAO;
import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.data.HashMapLocationTemplate;
import com.braterel.travelsense.data.LocationDAO;
import com.braterel.travelsense.data.LocationTemplate;
import com.braterel.travelsense.data.LocationTemplateFactory;
import com.braterel.travelsense.data.sqlite.SQLiteOpenHelper;
import com.braterel.travelsense.local_tripchain.TempIdGenerator;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.BeaconRow;
import com.braterel.travelsense.util.JSONConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

public class BatchManager {
    private Context mContext;
    private Logger logger = LoggerManager.getLogger(BatchManager.class);

    public BatchManager(Context context) {
        mContext = context;
    }

    /**
     * A null template falls back to LocationTemplateFactory.getDefault(), so callers get either a
     * JSON object string or "" when no rows are waiting.
     */
    public String createBatch(LocationTemplate template) throws IOException {
        if (template == null) {
            template = LocationTemplateFactory.getDefault();
        }
        return createBatchFromTemplate(template);
    }

    /**
     * Sets the valid column to 0 on every location row whose batch_start equals the given millis;
     * the value is bound as its decimal text through the whereArgs array.
     */
    public void setBatchCompleted(Long batchStartMillis) {
        SQLiteDatabase db = SQLiteOpenHelper.getHelper(mContext).getWritableDatabase();
        String[] whereArgs = {String.valueOf(batchStartMillis)};
        ContentValues values = new ContentValues();
        values.put("valid", 0);
        db.update("location", values, "batch_start = ?", whereArgs);
    }

    /**
     * Sections are written in a fixed order: locations, then activities, then beacons. Each DAO is
     * queried once, and a section's name and array appear only when its collection is non-empty.
     */
    private String createBatchFromTemplate(LocationTemplate locationTemplate) throws IOException {

        // Set by any non-empty collection; it alone decides between returning the JSON text and
        // returning "".
        boolean hasData = false;
        logger.info("Creating batch");
        LocationDAO locationDAO = DAOFactory.createLocationDAO(mContext);
        Collection<BackgroundLocation> locations = locationDAO.getLocationsForSync();

        StringWriter stringWriter = new StringWriter();
        // JsonWriter streams into the StringWriter, so the text is complete only after the writer
        // is closed below.
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        jsonWriter.beginObject();

        // With no locations the "locations" key is left out rather than written as an empty array.
        if (!locations.isEmpty()) {
            hasData = true;
            jsonWriter.name("locations").beginArray();
            for (BackgroundLocation backgroundLocation : locations) {
                // The template type sets the shape of each location: a map template gives a named
                // object and a list template gives a positional array. A template of any other
                // type writes nothing for the location.
                if (locationTemplate instanceof HashMapLocationTemplate) {
                    HashMapLocationTemplate hmlt = (HashMapLocationTemplate)locationTemplate;
                    jsonWriter.beginObject();

                    // Each entry's key becomes the output property name and its value is the
                    // placeholder to resolve, so the properties appear in the map's iteration
                    // order.
                    Iterator<?> entries = hmlt.iterator();
                    while (entries.hasNext()) {
                        Map.Entry pair = (Map.Entry) entries.next();
                        String property = (String) pair.getKey();
                        // String.valueOf turns non-string template values into text before the
                        // comparisons, so a non-string value is matched or copied by its text
                        // form.
                        String placeHolder = String.valueOf(pair.getValue());
                        if ("@id".equals(placeHolder)) {
                            jsonWriter.name(property).value(backgroundLocation.getLocationId());
                        } else if ("@locationProvider".equals(placeHolder)) {
                            jsonWriter.name(property).value(backgroundLocation.getLocationProvider());
                        } else if ("@provider".equals(placeHolder)) {
                            jsonWriter.name(property).value(backgroundLocation.getProvider());
                        } else if ("@time".equals(placeHolder)) {
                            jsonWriter.name(property).value(backgroundLocation.getTime());
                        } else if ("@latitude".equals(placeHolder)) {
                            jsonWriter.name(property).value(backgroundLocation.getLatitude());
                        } else if ("@longitude".equals(placeHolder)) {
                            jsonWriter.name(property).value(backgroundLocation.getLongitude());
                        } else if ("@accuracy".equals(placeHolder)) {
                            // Accuracy, speed, bearing, altitude and radius are optional: when the
                            // matching has-check is false the property is still written, with a
                            // JSON null, so every object keeps the same keys.
                            if (backgroundLocation.hasAccuracy()) {
                                jsonWriter.name(property).value(backgroundLocation.getAccuracy());
                            } else {
                                jsonWriter.name(property).nullValue();
                            }
                        } else if ("@speed".equals(placeHolder)) {
                            if (backgroundLocation.hasSpeed()) {
                                jsonWriter.name(property).value(backgroundLocation.getSpeed());
                            } else {
                                jsonWriter.name(property).nullValue();
                            }
                        } else if ("@bearing".equals(placeHolder)) {
                            if (backgroundLocation.hasBearing()) {
                                jsonWriter.name(property).value(backgroundLocation.getBearing());
                            } else {
                                jsonWriter.name(property).nullValue();
                            }
                        } else if ("@altitude".equals(placeHolder)) {
                            if (backgroundLocation.hasAltitude()) {
                                jsonWriter.name(property).value(backgroundLocation.getAltitude());
                            } else {
                                jsonWriter.name(property).nullValue();
                            }
                        } else if ("@radius".equals(placeHolder)) {
                            if (backgroundLocation.hasRadius()) {
                                jsonWriter.name(property).value(backgroundLocation.getRadius());
                            } else {
                                jsonWriter.name(property).nullValue();
                            }
                        } else {
                            // Any value that is not a known placeholder is copied as a literal
                            // string, so a template entry "type" -> "gps" gives "type":"gps" on
                            // every location.
                            jsonWriter.name(property).value(placeHolder);
                        }
                    }
                    jsonWriter.endObject();

                } else if (locationTemplate instanceof ArrayListLocationTemplate) {
                    // A list template gives an array with no property names, so the receiver must
                    // know the order. For example ["@time","@latitude","@longitude"] gives [time,
                    // lat, lon] for each location.
                    ArrayListLocationTemplate alt = (ArrayListLocationTemplate)locationTemplate;

                    jsonWriter.beginArray();
                    Iterator<?> it = alt.iterator();
                    while (it.hasNext()) {
                        // Elements are compared by toString(), so non-string elements are matched
                        // or copied as their text.
                        String placeHolder = it.next().toString();
                        if ("@id".equals(placeHolder)) {
                            jsonWriter.value(backgroundLocation.getLocationId());
                        } else if ("@locationProvider".equals(placeHolder)) {
                            jsonWriter.value(backgroundLocation.getLocationProvider());
                        } else if ("@provider".equals(placeHolder)) {
                            jsonWriter.value(backgroundLocation.getProvider());
                        } else if ("@time".equals(placeHolder)) {
                            jsonWriter.value(backgroundLocation.getTime());
                        } else if ("@latitude".equals(placeHolder)) {
                            jsonWriter.value(backgroundLocation.getLatitude());
                        } else if ("@longitude".equals(placeHolder)) {
                            jsonWriter.value(backgroundLocation.getLongitude());
                        } else if ("@accuracy".equals(placeHolder)) {
                            if (backgroundLocation.hasAccuracy()) {
                                jsonWriter.value(backgroundLocation.getAccuracy());
                            } else {
                                // Missing optional values become null in place so later positions
                                // do not shift.
                                jsonWriter.nullValue();
                            }
                        } else if ("@speed".equals(placeHolder)) {
                            if (backgroundLocation.hasSpeed()) {
                                jsonWriter.value(backgroundLocation.getSpeed());
                            } else {
                                jsonWriter.nullValue();
                            }
                        } else if ("@bearing".equals(placeHolder)) {
                            if (backgroundLocation.hasBearing()) {
                                jsonWriter.value(backgroundLocation.getBearing());
                            } else {
                                jsonWriter.nullValue();
                            }
                        } else if ("@altitude".equals(placeHolder)) {
                            if (backgroundLocation.hasAltitude()) {
                                jsonWriter.value(backgroundLocation.getAltitude());
                            } else {
                                jsonWriter.nullValue();
                            }
                        } else if ("@radius".equals(placeHolder)) {
                            if (backgroundLocation.hasRadius()) {
                                jsonWriter.value(backgroundLocation.getRadius());
                            } else {
                                jsonWriter.nullValue();
                            }
                        } else {
                            // Unknown elements are written as literal strings at their position.
                            jsonWriter.value(placeHolder);
                        }
                    }
                    jsonWriter.endArray();
                }
            }
            jsonWriter.endArray();
        }

        ActivityDAO activityDAO = DAOFactory.createActivityDAO(mContext);
        // Any non-empty collection sets hasData, even when every entry is skipped below, in which
        // case an empty "activityEntries" array is sent.
        Collection<ActivityData> activities = activityDAO.getActivitiesForSync();
        if (! activities.isEmpty()) {
            hasData = true;
            jsonWriter.name("activityEntries").beginArray();
            for (ActivityData a : activities) {
                // Only entries whose first sensed activity type is above 0 are written; the rest
                // are dropped from the batch.
                int activity = a.getTypeOfSensedActivity(0);
                if (activity > 0) {
                    jsonWriter.beginObject().name("time").value(a.getTime());
                    jsonWriter.name("activities").beginArray();
                    jsonWriter.beginObject().name("activity").value(activity);
                    jsonWriter.name("confidence").value(a.getConfidenceOfSensedActivity(0)).endObject();
                    // The second and third activities are written only while each earlier one was,
                    // so types 3, 0, 5 give one activity in the list and the 5 is never checked.
                    activity = a.getTypeOfSensedActivity(1);
                    if (activity > 0) {
                        jsonWriter.beginObject().name("activity").value(activity);
                        jsonWriter.name("confidence").value(a.getConfidenceOfSensedActivity(1)).endObject();
                        activity = a.getTypeOfSensedActivity(2);
                        if (activity > 0) {
                            jsonWriter.beginObject().name("activity").value(activity);
                            jsonWriter.name("confidence").value(a.getConfidenceOfSensedActivity(2)).endObject();
                        }
                    }
                    // Closes the activities array and then the entry object opened with "time".
                    jsonWriter.endArray().endObject();
                }
            }
            jsonWriter.endArray();
        }

        BeaconDAO beaconDAO = DAOFactory.createBeaconDAO(mContext);
        // Written with the same fields as in createBeaconBatch, but without temp_device and from
        // getBeaconsForSync rather than every beacon row.
        Collection<BeaconRow> beacons = beaconDAO.getBeaconsForSync();
        if (!beacons.isEmpty()) {
            hasData = true;
            jsonWriter.name("beacons").beginArray();
            for (BeaconRow b : beacons) {
                jsonWriter.beginObject()
                          .name("time").value(b.getLastUpdated());
                jsonWriter.name("rank").value(b.getRank());
                jsonWriter.name("identifier").value(b.getIdentifier());
                jsonWriter.name("major").value(b.getMajor());
                jsonWriter.name("minor").value(b.getMinor());
                jsonWriter.name("confidence").value(b.getConfidence());
                jsonWriter.name("beacon_time").value(b.getLastDetectedAt());
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
        }

        // The root object must be closed before close(), because JsonWriter.close throws an
        // IOException on an incomplete document.
        jsonWriter.endObject().close();
        // When all three collections are empty the written "{}" is thrown away and "" is returned,
        // which the sync classes treat as nothing to send.
        if (hasData) {
            logger.info("Batch string created successfully");
            return stringWriter.toString();
        } else {
            return "";
        }
    }

    /**
     * Builds a batch of every beacon row through getAllBeaconRows. The root object holds only
     * "beacons", and "" is returned when the table gives no rows.
     */
    public String createBeaconBatch() throws IOException {
        BeaconDAO beaconDAO = DAOFactory.createBeaconDAO(mContext);
        Collection<BeaconRow> beacons = beaconDAO.getAllBeaconRows();

        if (! beacons.isEmpty()) {
            // Temporary device ids are only attached when long-term history is enabled
            TempIdGenerator tempGen = JSONConfig.getInstance(mContext).getBooleanConfig("longHistory") ?
                                      TempIdGenerator.getInstance(mContext) : null;

            // Day number of the last temp id lookup, starting at 0, so for the first row the
            // lookup runs whenever its day number is not 0.
            long last = 0;
            // Carried across rows so rows on the same day reuse one lookup. Rows on days 5, 5, 6
            // call getTempDeviceId twice, and the result for day 5 is shared by the first two
            // rows.
            String tempDeviceId = null;
            StringWriter stringWriter = new StringWriter();
            JsonWriter jsonWriter = new JsonWriter(stringWriter);
            jsonWriter.beginObject().name("beacons").beginArray();
            for (BeaconRow b : beacons) {
                jsonWriter.beginObject()
                          .name("time").value(b.getLastUpdated());
                jsonWriter.name("rank").value(b.getRank());
                jsonWriter.name("identifier").value(b.getIdentifier());
                jsonWriter.name("major").value(b.getMajor());
                jsonWriter.name("minor").value(b.getMinor());
                jsonWriter.name("confidence").value(b.getConfidence());
                // Read once because it feeds both beacon_time and the day number used for the temp
                // id.
                long timeOfReception = b.getLastDetectedAt();
                jsonWriter.name("beacon_time").value(timeOfReception);
                if (tempGen != null) {
                    // the temp id is looked up again only when the day changes
                    int today = TempIdGenerator.dayNumber(timeOfReception);
                    if (today != last) {
                        tempDeviceId = tempGen.getTempDeviceId(timeOfReception);
                        last = today;
                    }
                    // When the generator gives no id for that day, temp_device is left out of the
                    // row instead of being written as null.
                    if (tempDeviceId != null) {
                        jsonWriter.name("temp_device").value(tempDeviceId);
                    }
                }
                jsonWriter.endObject();
            }
            // Closes the array and the root object before close(), which JsonWriter requires.
            jsonWriter.endArray().endObject().close();
            logger.info("Beacon batch string created successfully");
            return stringWriter.toString();
        }
        else {
            return "";
        }
    }
}
