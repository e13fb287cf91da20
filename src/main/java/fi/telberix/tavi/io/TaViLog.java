/*
 * Holds one log entry about a campaign step and converts it to JSON with toJSON; the timestamp is
 * taken when the entry is constructed and can be replaced with setDate.
 */
package fi.telberix.tavi.io;

import org.json.JSONException;
import org.json.JSONObject;

public class TaViLog {
    private String campaignId;
    private String step;
    private String message;
    private JSONObject data;
    /**
     * Milliseconds since the epoch from System.currentTimeMillis.
     */
    private long date;

    public TaViLog(String campaignId, String step, String message, JSONObject data) {
        this.campaignId = campaignId;
        this.step = step;
        this.message = message;
        this.data = data;
        this.date = System.currentTimeMillis();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * "date" and "campaignId" are always put, though org.json drops a key whose value is null;
     * step, message and data appear only when non-null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject returning = new JSONObject();

        returning.put("date", getDate());
        returning.put("campaignId", getCampaignId());
        if (getStep() != null) {
            returning.put("step", getStep());
        }
        if (getMessage() != null) {
            returning.put("message", getMessage());
        }
        if (getData() != null) {
            returning.put("data", getData());
        }
        return returning;
    }
}
