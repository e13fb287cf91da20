/*
 * Holds the in-memory list of campaigns and applies server data to it. addRetrieved loads a
 * snapshot of static definitions and saved states, and add applies NEW/UPDATE/DELETE entries one
 * by one. processCampaigns runs on each environment input: it removes expired campaigns and merges
 * what the remaining ones expect next into one ExpectedInputSpec. A campaign that is fatal after
 * it is built or updated is kept out of the list and its record is deleted through the campaign
 * DAO. All methods work on the shared campaigns list, whose order decides the index-based removal
 * in processCampaigns.
 */
package fi.telberix.tavi.data;

import android.content.Context;

import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.DetectedBeacon;

import fi.telberix.tavi.io.TaViLog;
import fi.telberix.tavi.io.TaViLogHandler;
import fi.telberix.tavi.utility.EnvironmentInput;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class TaViCampaignHandler {
    /**
     * Key in each entry passed to add that selects NEW, UPDATE or DELETE; any other value is only
     * logged as an error.
     */
    public static final String N_CAMPAIGN_TYPE = "type";
    /**
     * Ids are meant to be unique here: every path that adds a campaign first checks findById,
     * since addCampaign itself does not.
     */
    private List<TaViCampaign> campaigns = new ArrayList<>();
    private Context mContext;
    private CampaignDAO cmpgnDAO;
    private Logger logger;

    public TaViCampaignHandler(Context context) {
        mContext = context;
        // The DAO is used only to delete stored campaign records, either for fatal campaigns or
        // for campaigns removed from the list.
        cmpgnDAO = DAOFactory.createCampaignDAO(context);

        this.logger = LoggerManager.getLogger(TaViCampaignHandler.class);
    }

    /**
     * The payload must contain "statics", while "states" is optional. Statics are handled first,
     * so a state can target a campaign created from the same payload.
     */
    public void addRetrieved(JSONObject retrieved) {
        try {
            JSONArray statics = retrieved.getJSONArray("statics");
            int staticsCount = statics.length();
            if (staticsCount > 0) {
                for (int i = 0; i < staticsCount; i++) {
                    JSONObject campaignObject = statics.getJSONObject(i);
                    // A campaign that is already known is kept as it is, not replaced. If an id
                    // repeats within statics, the first entry wins.
                    TaViCampaign existingCampaign = findById(campaignObject.getString("id"));
                    if (existingCampaign == null) {
                        addCampaign(campaignObject);
                    }
                }
            }
            // Set states (this is allowed also when static part not retrieved)
            if (retrieved.has("states")) {
                // States are applied to the existing objects only, and a state for an unknown id
                // is skipped with a warning.
                JSONArray states = retrieved.getJSONArray("states");
                int statesCount = states.length();
                if (statesCount > 0) {
                    for (int i = 0; i < statesCount; i++) {
                        JSONObject stateObject = states.getJSONObject(i);
                        // Find campaign with a valid state
                        TaViCampaign existingCampaign = findById(stateObject.getString("id"));
                        if (existingCampaign != null) {
                            logger.debug("Setting state for campaign {} using {}", existingCampaign.getId(), stateObject.toString());
                        }
                        if (existingCampaign == null) {
                            logger.warn("State retrieved for a non-existing campaign {}", stateObject.toString());
                        } else {
                            // Set the state if found
                            existingCampaign.setState(stateObject);
                        }
                    }
                }
            }
        } catch (JSONException jsonEx) {
            // One try wraps the whole payload. A missing "statics" or a malformed entry stops all
            // later statics and states, but campaigns added before the failure stay in the list.
            logger.error("Adding retrieved campaigns triggered: {}", jsonEx.getLocalizedMessage());
        }
    }

    /**
     * Each entry has its own try, so a malformed entry, or one without "type" or "id", is skipped
     * while the rest are still applied.
     */
    public void add(JSONArray updates) {
        TaViCampaign existingCampaign;
        int updateCount = updates.length();
        if (updateCount > 0) {
            for (int i = 0; i < updateCount; i++) {
                try {
                    JSONObject campaignObject = updates.getJSONObject(i);
                    String updateType = campaignObject.getString(N_CAMPAIGN_TYPE);
                    existingCampaign = findById(campaignObject.getString("id"));
                    switch (updateType) {
                        case "NEW":
                            if (existingCampaign != null) {
                                logger.warn("Campaign received as NEW already exists: {} - replacing!", campaignObject);
                                // The old campaign's active steps and its stored record are
                                // cleared before the new object is built. A NEW entry therefore
                                // always ends with a freshly parsed campaign.
                                deleteCampaign(existingCampaign);
                            }
                            addCampaign(campaignObject);
                            break;
                        case "UPDATE":
                            // Process only if exists, otherwise create
                            if (existingCampaign != null) {
                                updateCampaign(existingCampaign, campaignObject);
                            } else {
                                logger.warn("Trying to UPDATE a non-existing campaign: {} - creating as new", campaignObject);
                                // An UPDATE for an unknown id falls back to creating the campaign,
                                // so the result matches a NEW entry.
                                addCampaign(campaignObject);
                            }
                            break;
                        case "DELETE":
                            if (existingCampaign != null) {
                                deleteCampaign(existingCampaign);
                            } else {
                                logger.warn("Trying to DELETE a non-existing campaign: {}", campaignObject);
                            }
                            break;
                        default:
                            logger.error("Campaign initialized with unknown type {}: {}", updateType, campaignObject);
                    }
                } catch (JSONException jsonEx) {
                    logger.error("Error in getBeaconLocations parsing JSON: {}", jsonEx.toString());
                }
            }
        }
    }

    /**
     * Create and add a campaign to the set.
     */
    public void addCampaign(JSONObject campaignObject) {
        // The constructor parses the JSON and sets the fatal flag. A fatal campaign is never
        // listed, and its id is also deleted from the DB so no incomplete stored copy remains.
        TaViCampaign addCampaign = new TaViCampaign(mContext, campaignObject);
        if (addCampaign.hasFatal()) {
            // Clear incomplete campaigns from DB
            cmpgnDAO.deleteCampaign(addCampaign.getId());
        } else {
            campaigns.add(addCampaign);
        }
    }

    /**
     * Remove the campaign from the set and local DB.
     */
    public void deleteCampaign(TaViCampaign delCampaign) {
        // Only a campaign that is in the list is cleaned up. The steps are cleared and the DB
        // record is deleted before the object leaves the list.
        if (campaigns.contains(delCampaign)) {
            // Call the campaign to clear active steps
            delCampaign.clearActiveSteps();
            // Remove from the DB
            cmpgnDAO.deleteCampaign(delCampaign.getId());
            // Remove from the set
            campaigns.remove(delCampaign);
        } else {
            logger.warn("Trying to remove a non-existing campaign: {}", delCampaign);
        }
    }

    /**
     * processCampaigns removes campaigns by position through this overload. An index outside
     * 0..size-1 is only logged.
     */
    public void deleteCampaign(int index) {
        if (index >= 0 && index < campaigns.size()) {
            deleteCampaign(campaigns.get(index));
        } else {
            logger.warn("Trying to remove a non-existing campaign index: {}", index);
        }
    }

    /**
     * The campaign is updated in place, so references to it stay valid. If the update makes it
     * fatal, it is removed from the list and the DB.
     */
    public void updateCampaign(TaViCampaign oldCampaign, JSONObject campaignObject) {
        // TODO:make a proper job on updating the composite campaign's data and state
        oldCampaign.update(campaignObject);
        if (oldCampaign.hasFatal()) {
            deleteCampaign(oldCampaign);
        }
    }

    /**
     * Scans the whole list and returns the last campaign with an equal id, or null if none
     * matches.
     */
    public TaViCampaign findById(String id) {
        TaViCampaign foundCampaign = null;
        for (TaViCampaign campaign : campaigns) {
            if (campaign.getId().equals(id)) {
                foundCampaign = campaign;
            }
        }
        return foundCampaign;
    }

    /**
     * Returns when = -1 with no expectations set if the list is empty. Otherwise the result joins
     * the needs of every campaign that is neither expired nor finished.
     */
    public ExpectedInputSpec processCampaigns(EnvironmentInput inputs) {
        // To be returned after all campaigns processed
        ExpectedInputSpec expectedInput = new ExpectedInputSpec(-1);
        int campaignCount = campaigns.size();
        long nextTime = -1;
        long campaignNextTime;
        if (campaignCount > 0) {
            // Lets first tell campaigns, what we know
            TaViCampaign orderedCampaign;
            // Upload context beacons but only, if upload logging enabled
            boolean voidLog = true;
            if (TaViLogHandler.isTaViLogEnabled(mContext)) {
                // Any failure while building the log entry is only warned about, and campaign
                // processing goes on.
                try {
                    // Log and upload the input
                        JSONObject jsonInput = new JSONObject();
                        // Push confidently perceived beacons for logging
                        if (inputs.getBeaconsReceived() != null && !inputs.getBeaconsReceived().isEmpty()) {
                            JSONArray seenBeaconsUp= new JSONArray();
                            for (DetectedBeacon beacon: inputs.getBeaconsReceived().getAll()) {
                                JSONObject oneBeacon = new JSONObject();
                                oneBeacon.put("time", beacon.getLastDetectedAt());
                                oneBeacon.put("major", beacon.getMajor());
                                oneBeacon.put("minor", beacon.getMinor());
                                oneBeacon.put("confidence", beacon.getConfidence());
                                seenBeaconsUp.put(oneBeacon);
                            }
                            jsonInput.put("beacons", seenBeaconsUp);
                            voidLog = false;
                        }
                        // Push dynamic contexts for logging
                        if (inputs.getDynamicContext() != null && !inputs.getDynamicContext().isEmpty()) {
                            JSONArray dynamicBeaconsUp = new JSONArray();
                            for (ContextBeaconDynamic dynamic: inputs.getDynamicContext()) {
                                JSONObject beaconJSON = new JSONObject();
                                beaconJSON.put("time", dynamic.getTime());
                                if (dynamic.getLineType() != null) {
                                    beaconJSON.put("lineType", dynamic.getLineType());
                                }
                                if (dynamic.getLineName() != null) {
                                    beaconJSON.put("lineName", dynamic.getLineName());
                                }
                                if (dynamic.getDirection() != null) {
                                    beaconJSON.put("direction", dynamic.getDirection());
                                }
                                if (dynamic.getOperator() != null) {
                                    beaconJSON.put("operator", dynamic.getOperator());
                                }
                                if (dynamic.getVehicle() != null) {
                                    beaconJSON.put("vehicle", dynamic.getVehicle());
                                }
                                if (dynamic.getProgress() != null) {
                                    beaconJSON.put("progress", dynamic.getProgress());
                                }
                                dynamicBeaconsUp.put(beaconJSON);
                            }
                            jsonInput.put("dynamicContexts", dynamicBeaconsUp);
                            voidLog = false;
                        }
                        // Push near location for logging
                        if (inputs.getLocation() != null) {
                            JSONObject locationJSON = new JSONObject();
                            locationJSON.put("latitude", inputs.getLocation().getLatitude());
                            locationJSON.put("longitude", inputs.getLocation().getLongitude());
                            locationJSON.put("accuracy", inputs.getLocation().getAccuracy());
                            jsonInput.put("location", locationJSON);
                            voidLog = false;
                        }
                        if (!voidLog) {
                            // The timestamp is added only when at least one other field was
                            // filled.
                            jsonInput.put("time", inputs.getNow());
                            // Send for logging
                            TaViLogHandler.addTaViLog(new TaViLog(null, null, "process", jsonInput));
                        }
                } catch (Exception ex) {
                    logger.warn("Failed processing TaVi log message: {}",ex.getLocalizedMessage());
                }
            }
            // The same now value is used for the expiry and finished checks of every campaign in
            // this pass.
            long now = inputs.getNow();
            ContextBeaconList contextDynamics = new ContextBeaconList();

            // Use local variable per each campaign to not mix them up with the combined specification
            ExpectedInputSpec campaignInput;
            boolean removeMe;
            // Index advances only when the current campaign is kept
            for (int i = 0; i < campaignCount; ) {
                orderedCampaign = campaigns.get(i);
                removeMe = false;
                // An expired campaign is removed without being processed.
                if (orderedCampaign.campaignExpired(now)) {
                    // Campaign has expired and must be removed
                    removeMe = true;
                } else {
                    // Run campaigns check on inputs to check the state update and relevancy
                    campaignInput = orderedCampaign.processCampaign(inputs);
                    // A finished campaign is kept in the list but adds nothing to the time, flags
                    // or dynamic contexts. It is still processed on each pass until it expires.
                    if (orderedCampaign.campaignFinished(now)) {
                        // Finished since no steps with execution time remaining,
                        // but not expired
                        removeMe = false;
                    } else {
                        // Process campaigns step update
                        campaignNextTime = campaignInput.getWhen();
                        // Minimum (non-negative value indicates the next time the campaign wishes to be called)
                        if (campaignNextTime > 0 && (nextTime < 0 || (campaignNextTime < nextTime))) {
                            nextTime = campaignNextTime;
                        }
                        // The flags are ORed, so one campaign expecting a static beacon or a
                        // location is enough to set it in the result.
                        if (campaignInput.expectStaticBeacon()) {
                            expectedInput.setStaticBeacon();
                        }
                        if (campaignInput.expectLocation()) {
                            expectedInput.setLocation();
                        }
                        // The dynamic contexts of all active campaigns go into one list.
                        contextDynamics.addList(campaignInput.getDynamicContexts());
                    }
                }
                if (removeMe) {
                    // Campaign must be removed
                    deleteCampaign(i);
                    campaignCount = campaignCount -1;
                } else {
                    i++;
                }
            }
            // Set the output
            expectedInput.setWhen(nextTime);
            expectedInput.setDynamicBeacons(contextDynamics);
        }

        logger.debug("Expected input: {}", expectedInput);

        return expectedInput;
    }

    /**
     * Builds the array in list order from each campaign's own JSON.
     */
    public JSONArray getJson() {
        JSONArray theArray = new JSONArray();
        // Collect campaigns jsons and the array
        for (TaViCampaign campaign : campaigns) {
            theArray.put(campaign.getJson());
        }
        return theArray;
    }

    /**
     * Only empties the list. Stored DB records and the campaigns' active steps are left as they
     * are, unlike deleteCampaign.
     */
    public void clear() {
        campaigns.clear();
    }
}
