/*
 * Runs a campaign action each time it is evaluated. It may send an event update through
 * TaViNetwork and, when the step has a target, sends the network request described by the step
 * JSON after dynamic parameter substitution. Repetition limits and the target check are set up in
 * setParameters rather than the constructor, because they need the context set there. After each
 * run, stepCompleted counts the execution and can block further runs until an interval, and
 * optionally a given hour, have passed. That block time goes through getStateJson and setState.
 */
package fi.telberix.tavi.data;

import android.content.Context;

import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.TimeUtil;

import fi.telberix.tavi.io.NetworkRequestHandler;
import fi.telberix.tavi.io.TaViNetwork;
import fi.telberix.tavi.utility.EnvironmentInput;
import fi.telberix.tavi.utility.Localiser;
import fi.telberix.tavi.utility.TaViHelper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TaViStepNetwork extends TaViStep{

	private Localiser mLocaliser;
	/**
	 * Seconds between runs, where -1 means no wait; hourToRepeat is ignored unless this is
	 * positive.
	 */
	private int minIntervalToRepeat;
	/**
	 * Hour of day in the default time zone at which a block may end at the earliest; -1 disables
	 * it.
	 */
	private int hourToRepeat;
	/**
	 * Epoch milliseconds before which evaluate refuses to run; -1 means no block.
	 */
	private long nextActivationAllowedTime;

	public TaViStepNetwork(JSONObject obj, int index) {
		super(obj, index);
		mLocaliser = null;
		minIntervalToRepeat = -1;
		hourToRepeat = -1;
		nextActivationAllowedTime = -1;
		myType = STEP_NETWORK;
	}

	private void initTypeProps(){
		try {
			if(stepObject.has("repetitionLimits")){
				JSONObject repObj = stepObject.getJSONObject("repetitionLimits");
				if(repObj.has("maxExecutions")) maxExecutions = repObj.getInt("maxExecutions");
				if(repObj.has("minIntervalToRepeat")) minIntervalToRepeat = repObj.getInt("minIntervalToRepeat");
				if(repObj.has("hourToRepeat")) hourToRepeat = repObj.getInt("hourToRepeat");
			}
			// mContext comes from setParameters. Without it, the target is not checked against the
			// domain list from the taViCampaignDomains config entry.
			if(mContext == null){
				logger.error("mContext null in notification initTypeProps() - unable to check domains");
			} else {
				JSONConfig jsonConfig = JSONConfig.getInstance(mContext);
				List<String> trustedDomains = TaViHelper.jsonArrayToList(jsonConfig.getArrayConfig("taViCampaignDomains"));
				if(stepObject.has("target")) checkUrls(stepObject, "target", trustedDomains);
			}
		} catch (JSONException je){
			logger.error("Error parsing type props: {}", je.getLocalizedMessage());
		}
	}

	@Override public void setParameters(Context context, TaViCampaign campaign) {
		// Base parameters are set first, so initTypeProps sees the context and campaign.
		super.setParameters(context, campaign);
		initTypeProps();
	}

	@Override
	public int evaluate(EnvironmentInput env, boolean checkInput) {
		int result = STEP_NO_CHANGE;
		if(!enabled) return result;
		long now = env.getNow();
		// Returns STEP_EXPIRED while the repeat interval has not passed; here it means blocked.
		if(nextActivationAllowedTime > 0 && now < nextActivationAllowedTime) return STEP_EXPIRED;
		// When the execution status is above the limit, the result stays STEP_NO_CHANGE and
		// nothing is sent.
		if(executionStatus() <= STEP_EXECUTIONS_BELOW_LIMIT){
			result = STEP_MATCHED;
			// The event is sent before the request, whether or not the step has a target.
			triggerEvent();
			if(stepObject.has("target")){
				if(mLocaliser == null) mLocaliser = Localiser.getInstance(mContext);
				NetworkRequestHandler nr = new NetworkRequestHandler();
				try {
					// Substitution runs on the whole step JSON as text and the result is parsed
					// again. If a substituted value breaks the JSON, the request is skipped and
					// logged, but the run is still counted below.
					String parsed = mLocaliser.replaceDynamicParameters(stepObject.toString());
					nr.handleNetworkRequest(new JSONObject(parsed));
					logger.debug("Network request executed: {}", parsed);
				} catch(JSONException je){
					logger.error("JSONException in handling network request in step {}: {}", getOrder(), je.getLocalizedMessage());
				}
			}
			// Called for every run, even when no request was sent.
			stepCompleted(now);
		}
		return result;
	}

	@Override
	public JSONObject getStateJson(){
		JSONObject obj = super.getStateJson();
		try {
			if(nextActivationAllowedTime > 0) obj.put("nextActivationAllowedTime", nextActivationAllowedTime);
		} catch(JSONException je){
			logger.error("Error in getStateJson of step {}: {}", order, je.getLocalizedMessage());
		}
		return obj;
	}

	@Override
	protected void setState(JSONObject state){
		super.setState(state);
		try {
			if(state.has("nextActivationAllowedTime")) nextActivationAllowedTime = state.getLong("nextActivationAllowedTime");
		} catch(JSONException je){
			logger.error("Error in setCommonState of step {}: {}", order, je.getLocalizedMessage());
		}
	}

	private void stepCompleted(long now){
		// The counter stops at maxExecutions and is not advanced at all when maxExecutions is not
		// positive.
		if(maxExecutions > 0 && executedTimes < maxExecutions) executedTimes++;
		if(minIntervalToRepeat > 0){
			// Seconds to milliseconds.
			nextActivationAllowedTime = now + ((long) minIntervalToRepeat * 1000);
			if(hourToRepeat > -1){
				Calendar calNow = Calendar.getInstance(TimeZone.getDefault());
				calNow.setTimeInMillis(now);
				int nowHour = calNow.get(Calendar.HOUR_OF_DAY);
				calNow.set(Calendar.MINUTE, 0);
				calNow.set(Calendar.SECOND, 0);
				// Takes the next occurrence of the hour: today if it is still ahead, otherwise
				// tomorrow. Example: at 14:20 with a 3600 s interval and hourToRepeat 8, the
				// interval ends at 15:20, but tomorrow 08:00 is later and becomes the block end.
				if(nowHour >= hourToRepeat) calNow.add(Calendar.DAY_OF_MONTH, 1);
				calNow.set(Calendar.HOUR_OF_DAY, hourToRepeat);
				long repHourTime = calNow.getTimeInMillis();
				if(repHourTime > nextActivationAllowedTime) nextActivationAllowedTime = repHourTime;
			}
			logger.debug("NetworkStep setting nextActivationAllowedTime to {}", TimeUtil.msSinceEpochToDateTimeString(nextActivationAllowedTime));
		}
	}

	@Override
	public ExpectedInputSpec getExpectedInput(long timeNow) {
		// Asks for no inputs and sets no deadline, since evaluate needs only the current time.
		return new ExpectedInputSpec(-1);
	}

	private void triggerEvent(){
		String origin = mCampaign.getOrigin();
		// Sent only when the campaign has a non-empty origin, the step has eventData and a context
		// is set.
		if(origin != null && origin.length() > 0 && stepObject.has("eventData") && mContext != null) {
			try {
				String baseData = stepObject.getString("eventData");
				if(baseData.length() > 0){
					if(mLocaliser == null) mLocaliser = Localiser.getInstance(mContext);
					JSONObject toServer = new JSONObject();
					toServer.put("origin", origin);
					toServer.put("eventData", mLocaliser.replaceDynamicParameters(baseData));
					// Uses wall-clock time, not the environment's now that evaluate uses
					// elsewhere.
					toServer.put("eventTime", System.currentTimeMillis());
					TaViNetwork.viKoPaRequest("client/event-update", null, toServer.toString(), null);
				}
			} catch(JSONException e){
				logger.error("Exception in triggerEvent: {}", e.getLocalizedMessage());
			}
		}
	}

	@Override
	public JSONObject getLogData() {
		try {
			JSONObject ret = new JSONObject();
			// The step JSON is returned under the key notification, and null is returned if
			// building the object fails.
			ret.put("notification", stepObject);
			return ret;
		} catch(JSONException je){
			logger.debug("Failed processing log data for notification step: {}", je.getLocalizedMessage());
		}
		return null;
	}

	@Override public int getCategory() {
		return STEP_CATEGORY_TASK;
	}
}
