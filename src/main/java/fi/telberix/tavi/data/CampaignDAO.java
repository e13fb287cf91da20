package fi.telberix.tavi.data;

import org.json.JSONArray;
import org.json.JSONObject;

/** Campaign persistence interface. */
public interface CampaignDAO {
    /** Number of campaigns currently persisted. */
    int getCampaignRowCount();

    /**
     * Persists a campaign in JSON format.
     * @param component COMPONENT_STATIC or COMPONENT_STATE
     * @param json object to be persisted.
     */
    Long persistCampaign(int component, JSONObject json);

    /**
     * Persists JSONArray containing a static context for each campaign.
     */
    boolean persistStatics(JSONArray jsonArray);

    /**
     * Deletes given component from campaign.
     */
    void deleteCampaignComponent(String campaignId, int component);

    /**
     * Retrieve JSON object of campaigns.
     */
    JSONObject retrieveCampaigns();

    /**
     * Retrieve a single campaign as JSON.
     */
    JSONObject retrieveCampaign(String campaignId);

    /**
     * Deletes given campaign.
     */
    boolean deleteCampaign(String campaignId);

    /**
     * DANGER! Removes all campaigns from database
     */
    boolean clearCampaigns();
    /**
     * Component codes passed to deleteCampaignComponent: 0 removes the static context, 1 removes
     * the state. Callers and any stored values must keep these two numbers stable.
     */
    int COMPONENT_STATIC = 0;
    int COMPONENT_STATE = 1;
}
