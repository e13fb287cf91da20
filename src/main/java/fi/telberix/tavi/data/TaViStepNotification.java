/*
 * Posts a campaign notification and turns what happens to it into a step result: a user select, a
 * user delete, or an expiry when its time to live runs out. evaluate first checks whether the
 * environment reports this step's notification ID. On a select it opens the configured link or
 * launches the app. On a delete or an expiry the step expires. Each outcome sends an event and
 * requests the matching localised URL. If nothing changed and the step is enabled but inactive, it
 * posts a new notification when the repetition limits allow; the posted ID comes back through a
 * callback. setParameters parses the limits, and nextActivationAllowedTime is persisted through
 * getStateJson and setState.
 */
package fi.telberix.tavi.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.TimeUtil;

import fi.telberix.tavi.TaViControl;
import fi.telberix.tavi.io.NetworkRequestHandler;
import fi.telberix.tavi.io.Notifier;
import fi.telberix.tavi.io.TaViNetwork;
import fi.telberix.tavi.utility.EnvironmentInput;
import fi.telberix.tavi.utility.Localiser;
import fi.telberix.tavi.utility.TaViCallback;
import fi.telberix.tavi.utility.TaViHelper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TaViStepNotification extends TaViStep {
    private static final String M_TYPE = "type";
    private static final String MT_BROWSER = "BROWSER";
    private static final String M_LINK = "link";
    private static final String M_TARGET = "target";
    /**
     * Key under which nextActivationAllowedTime is written to and read from the step state JSON.
     */
    public static final String N_NEXT_ACTIVATION_ALLOWED_TIME="nextActivationAllowedTime";
    private Notifier mNotifier = null;
    private Localiser mLocaliser = null;
    private NetworkRequestHandler mNetworkRequestHandler = null;
    /**
     * ID of the notification currently posted by this step. It is -1 when none is known. It is set
     * by the Notifier callback and reset to -1 in stepCompleted.
     */
    private Integer notificationId = -1;

    /**
     * When true, a select sets executedTimes to maxExecutions, so the step does not repeat.
     * deleteReachesMax does the same for a delete.
     */
    private boolean clickReachesMax = false;
    private boolean deleteReachesMax = false;
    private int minIntervalToRepeat = -1; // by default no time restrictions, only max
    private int hourToRepeat = -1;   // Hour of day for repetition, -1 if not restricted
    /**
     * Epoch milliseconds before which no new notification may be posted. Only values above zero
     * restrict posting.
     */
    private long nextActivationAllowedTime = -1;

    /**
     * Step JSON keys of optional URLs requested on the matching event. requestLocalisedUrl fetches
     * a value only if it starts with "http".
     */
    private static final String URL_SHOW = "showUrl";
    private static final String URL_SELECT = "selectUrl";
    private static final String URL_DELETE = "deleteUrl";
    private static final String URL_EXPIRE = "expireUrl";

    /**
     * Event types sent in the eventType field by triggerEvent.
     */
    private static final String EVENT_SHOW = "SHOW";
    private static final String EVENT_SELECT = "SELECT";
    private static final String EVENT_DELETE = "DELETE";
    private static final String EVENT_EXPIRE = "EXPIRE";

    public TaViStepNotification(JSONObject jsonObject, int index){
        super(jsonObject, index);
        myType = STEP_NOTIFICATION;
    }

    /**
     * Initialise parameters of the step. Set data from
     * JSON Object into corresponding local variables.
     */
    private void initTypeProps(){
        // One execution by default. A repetitionLimits object can override this.
        maxExecutions = 1;

        try{
            // Every limit key is optional, and a missing key keeps its default value.
            if (stepObject.has("repetitionLimits")) {
                JSONObject repetitions = stepObject.getJSONObject("repetitionLimits");

                if(repetitions.has("maxExecutions"))
                    maxExecutions = repetitions.getInt("maxExecutions");
                if (repetitions.has("clickReachesMax"))
                    clickReachesMax = repetitions.getBoolean("clickReachesMax");
                if (repetitions.has("deleteReachesMax"))
                    deleteReachesMax = repetitions.getBoolean("deleteReachesMax");
                if (repetitions.has("minIntervalToRepeat"))
                    minIntervalToRepeat = repetitions.getInt("minIntervalToRepeat");
                if (repetitions.has("hourToRepeat"))
                    hourToRepeat = repetitions.getInt("hourToRepeat");
            }
            // Without a context the configured campaign domain list cannot be read, so the URL
            // checks are skipped. The repetition limits parsed above are kept.
            if(mContext == null)
                logger.error("mContext null in notification initTypeProps() - unable to check domains");
            else{
                List <String> domainList = TaViHelper.jsonArrayToList(JSONConfig.getInstance(mContext).getArrayConfig("taViCampaignDomains"));
                if(stepObject.has("image")) checkUrls(stepObject, "image", domainList);
                // The link target sits inside the nested link object, so that object is passed to
                // checkUrls instead of the step itself.
                if(stepObject.has("link")) checkUrls(stepObject.getJSONObject("link"), M_TARGET, domainList);
                if(stepObject.has(URL_SHOW)) checkUrls(stepObject, URL_SHOW, domainList);
                if(stepObject.has(URL_SELECT)) checkUrls(stepObject, URL_SELECT, domainList);
                if(stepObject.has(URL_DELETE)) checkUrls(stepObject, URL_DELETE, domainList);
                if(stepObject.has(URL_EXPIRE)) checkUrls(stepObject, URL_EXPIRE, domainList);
            }
        }
        catch(JSONException e){
            // A JSON error stops parsing at that point. Limits already read are kept, but later
            // limits and URL checks are skipped.
            logger.error("Error parsing type props: {}", e.getLocalizedMessage());
        }
    }

    /**
     * Set necessary internal variables,
     * complete rest of static parsing
     * @param contextIn current app Context, needed for Android functions
     * @param campaignIn current campaign to be processed
     */
    public void setParameters(Context contextIn, TaViCampaign campaignIn){
        super.setParameters(contextIn, campaignIn);
        // The parent setup runs first, then the type properties are parsed. Without this call the
        // step keeps maxExecutions and the other limits at their field defaults.
        initTypeProps();
    }


    public int evaluate(final EnvironmentInput environment, boolean chainActivated){
        final long now = environment.getNow();
        int result;

        // A match needs a known notification ID (above -1) that equals the ID the environment
        // reports. So a notification whose post callback never delivered an ID cannot be selected
        // or deleted here.
        if((notificationId > -1) && (environment.getNotificationId() == notificationId)){
            // Notification selected or notification deleted
            if(!environment.getNotificationDelete()){
                triggerEvent(EVENT_SELECT);
                requestLocalisedUrl(URL_SELECT);
                // User selected the notification
                logger.debug("Notification {} selected at {}", notificationId,
                        TimeUtil.msSinceEpochToDateTimeString(now));
                if(clickReachesMax) executedTimes = maxExecutions; // Consider max reached for no multiple clicks

                openLink();
                // A select matches, while delete and expiry expire the step. The caller tells the
                // outcomes apart by these values.
                result = STEP_MATCHED;
                // stepCompleted clears activationTime and the ID, then counts the execution if the
                // limit is not yet reached.
                stepCompleted(now);

            }else{
                triggerEvent(EVENT_DELETE);
                requestLocalisedUrl(URL_DELETE);
                // User deleted the notification
                logger.debug("Notification {} deleted at {}", notificationId,
                        TimeUtil.msSinceEpochToDateTimeString(now));
                // If deleteReachesMax is set, a delete counts as using up every execution, the
                // same as clickReachesMax does for a select.
                if(deleteReachesMax) executedTimes = maxExecutions;
                result = STEP_EXPIRED;
                stepCompleted(now);
            }
        }else if(overTimeToLive(now)){
            // Expiry is checked only when no select or delete matched. The notification is removed
            // from the tray before the EXPIRE event is sent.
            deleteNotification();
            triggerEvent(EVENT_EXPIRE);
            requestLocalisedUrl(URL_EXPIRE);
            logger.debug("Notification {} expired at {}", notificationId,
                    TimeUtil.msSinceEpochToDateTimeString(now));
            result = STEP_EXPIRED;
            stepCompleted(now);
        }else result = STEP_NO_CHANGE;

        // A new notification is considered only when nothing happened this round and no
        // notification is active (activationTime below zero). While the repetition interval is
        // still running, the method returns STEP_EXPIRED instead of STEP_NO_CHANGE.
        if(enabled && (activationTime < 0) && (result == STEP_NO_CHANGE)){
            // Repetition interval not passed yet
            if((nextActivationAllowedTime > 0) && (now < nextActivationAllowedTime))
                return STEP_EXPIRED;
            // No notification shown so far, show if not over repetition limit
            if(executionStatus() <= STEP_EXECUTIONS_BELOW_LIMIT && mCampaign!= null){
                // activationTime is set now, before the asynchronous post finishes. This starts
                // the time to live and stops the next evaluate from posting again. The interval
                // also starts here: with minIntervalToRepeat 600 and now T, the next allowed time
                // is T + 600,000.
                activationTime = now;
                updateRepeatRestrictions(now);
                // Not over limit, execute
                if(mNotifier == null) mNotifier = Notifier.getInstance(mContext);

                // The callback delivers the ID of the posted notification
                mNotifier.postNotification(stepObject, mCampaign.getOrigin(), new TaViCallback<Integer>(){
                    // If the post fails, notificationId keeps its previous value, and neither the
                    // SHOW event nor the show URL request is sent.
                    public void run(Integer retVal, RuntimeException runtimeException) {
                        if(runtimeException == null){
                            notificationId = retVal;
                            triggerEvent(EVENT_SHOW);
                            requestLocalisedUrl(URL_SHOW);
                            logger.debug("Notification {} shown at {}", notificationId, TimeUtil.msSinceEpochToDateTimeString(now));
                        }
                    }
                });


            }
        }
        // Posting a notification does not change the result, so that path returns STEP_NO_CHANGE.
        return result;
    }

    /**
     * get the notification with notification ID and delete it
     */
    public void deleteNotification(){
        // With no recorded ID there is nothing to cancel.
        if(notificationId > -1){
            if(mNotifier == null) mNotifier = Notifier.getInstance(mContext);
            mNotifier.cancelNotification(notificationId);
        }
    }

    /**
     * Launch the notification link if valid link found
     */
    private void openLink() {
        try {
            // An empty target makes the code below launch the app instead of a link.
            String linkTarget = "";
            if (stepObject.has(M_LINK)) {
                if(mLocaliser == null) mLocaliser = Localiser.getInstance(mContext);
                JSONObject linkObj = stepObject.getJSONObject(M_LINK);
                if (linkObj.has(M_TYPE)) {
                    String linkType = linkObj.getString(M_TYPE);
                    if (linkType.equals(MT_BROWSER)) {
                        if (linkObj.has(M_TARGET)) {
                            linkTarget = mLocaliser.getLocalizedString(linkObj, M_TARGET);
                            // Only targets starting with "http" or the app's deep-link scheme are
                            // kept.
                            if ((!linkTarget.startsWith("http")) && (!linkTarget.startsWith(TaViControl.deepLinkScheme))) {
                                linkTarget = ""; // Disregard non-HTTP links apart from app deep links
                            }
                        }
                    }
                }
            }

            Intent i = null;
            // Targets of four characters or fewer fall back to launching the app. For example, a
            // bare "http" is not opened.
            if (linkTarget.length() > 4) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkTarget));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                logger.warn("Cannot open web page, launching application instead, URL was: {}", linkTarget);
                final String appPackageName = mContext.getPackageName();
                i = mContext.getPackageManager().getLaunchIntentForPackage(appPackageName);
                // These flags bring an existing app activity to the front instead of stacking a
                // new one.
                if(i!=null) i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            if (i!=null) mContext.startActivity(i);
        } catch (Exception e) {
            // Any exception here is only logged, so evaluate still returns its result after a
            // failed launch.
            logger.error("Error in opening link after select: {}", e.getLocalizedMessage());
        }
    }

    public ExpectedInputSpec getExpectedInput(long now){
        long nextCheckTime = -1;
        if(this.enabled){
            // The time-to-live end is used only while it lies in the future. For example,
            // activationTime 1,000, timeToLive 5,000 and now 3,000 give a next check at 6,000.
            if(activationTime +timeToLive > now) nextCheckTime = activationTime+timeToLive;
            // Set earliest next time, however it needs to be in future compared to TTL or deactivation will not occur
            if((nextActivationAllowedTime > now)){
                // Of the time-to-live end and the next allowed time, the earlier one is used, so
                // the step is woken for whichever comes first.
                if(nextCheckTime > 0) nextCheckTime = Math.min(nextCheckTime, nextActivationAllowedTime);
                else nextCheckTime = nextActivationAllowedTime;
            }
            if(nextCheckTime > 0)
                logger.debug("Notification {} requesting nextActivityTime {}", notificationId, TimeUtil.msSinceEpochToDateTimeString(nextCheckTime));
        }
        // A value of -1 means the step needs no time-based re-evaluation.
        return new ExpectedInputSpec(nextCheckTime);
    }

    public JSONObject getStateJson(){
        JSONObject ret = super.getStateJson();
        try{
            // Only a real restriction (above zero) is stored, so an unrestricted step adds no key.
            if(nextActivationAllowedTime > 0) ret.put(N_NEXT_ACTIVATION_ALLOWED_TIME, nextActivationAllowedTime);
        }catch (JSONException e) {
            logger.error("Error in getStateJson of step {}: {}", order, e.getLocalizedMessage());
        }
        return ret;

    }

    protected void setState(JSONObject stateJson){
        super.setState(stateJson);
        try{
            // Restores the repetition restriction saved by getStateJson. A missing key keeps the
            // current value.
            if(stateJson.has(N_NEXT_ACTIVATION_ALLOWED_TIME)) nextActivationAllowedTime = stateJson.getLong(N_NEXT_ACTIVATION_ALLOWED_TIME);
        }catch (JSONException e) {
            logger.error("Error in setCommonState of step {}: {}", order, e.getLocalizedMessage());
        }
    }

    private void stepCompleted(long timeIn){
        activationTime = -1;
        notificationId = -1;
        // Repetition is counted only when the step completes
        if(executedTimes < maxExecutions){
            executedTimes++;
            updateRepeatRestrictions(timeIn);
        }


    }

    /**
     * If time restrictions for next repeated execution, we will mark that time here
     */
    private void updateRepeatRestrictions(long now){
        // Only minIntervalToRepeat above zero sets a restriction. hourToRepeat on its own has no
        // effect.
        if(minIntervalToRepeat > 0){
            // Converts seconds to milliseconds. For example, 3,600 becomes 3,600,000.
            nextActivationAllowedTime = now+((long)minIntervalToRepeat)*1000l;
            if(hourToRepeat > -1){   // if next allowed time is restricted to given hour of day, set closest
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                cal.setTimeInMillis(now);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                cal.set(Calendar.MINUTE, 0); // no minutes allowed
                cal.set(Calendar.SECOND, 0); // no seconds allowed

                // Can set closest today but given hour already passed (also if same, repeat next day), set next day
                if(hour >= hourToRepeat) cal.add(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, hourToRepeat);
                long nextAllowed = cal.getTimeInMillis();
                // The later of the interval end and the hour-of-day candidate wins, so both
                // restrictions hold.
                if(nextAllowed > nextActivationAllowedTime) nextActivationAllowedTime = nextAllowed;    // select the later time
            }
            logger.debug("NotificationStep setting nextActivationAllowedTime to {}",TimeUtil.msSinceEpochToDateTimeString(nextActivationAllowedTime));
        }
    }

    /**
     * Looks up the localised value of the given URL key in the step JSON and fetches it only if it
     * starts with "http". The request is handed to a lazily created NetworkRequestHandler.
     */
    private void requestLocalisedUrl(String key){
        if(mLocaliser == null) mLocaliser = Localiser.getInstance(mContext);
        String url = mLocaliser.getLocalizedString(stepObject, key);
        if(url.startsWith("http")){
            if(mNetworkRequestHandler == null) mNetworkRequestHandler = new NetworkRequestHandler();
            mNetworkRequestHandler.handleDefaultNetworkRequest(url);
        }
    }

    /**
     * Sends an event only when the campaign has a non-empty origin, the step has non-empty
     * eventData and a context exists. Otherwise the method does nothing.
     */
    private void triggerEvent(String eventType){
        if(mCampaign == null) return;
        String origin = mCampaign.getOrigin();
        if((origin != null) && (origin.length() > 0)){
            if(stepObject.has("eventData") && (mContext != null)){
                try{
                    String eventData = stepObject.getString("eventData");
                    if(eventData.length() > 0){
                        if(mLocaliser == null) mLocaliser = Localiser.getInstance(mContext);
                        JSONObject eventObject = new JSONObject();
                        eventObject.put("origin", origin);
                        // Dynamic parameters in the event data are substituted by the Localiser
                        // before sending.
                        eventObject.put("eventData", mLocaliser.replaceDynamicParameters(eventData));
                        eventObject.put("eventType", eventType);
                        // The event time uses the device clock, not the environment time passed to
                        // evaluate.
                        eventObject.put("eventTime", System.currentTimeMillis());

                        // The event JSON is posted to "client/event-update". No callback is given,
                        // so the outcome is not observed here.
                        TaViNetwork.viKoPaRequest("client/event-update", null, eventObject.toString(), null);
                    }
                }catch(JSONException e){
                    logger.error("Exception in triggerEvent: {}", e.getLocalizedMessage());
                }
            }
        }
    }

    public int getCategory(){ return STEP_CATEGORY_TASK;}
    public int getNotificationId(){ return notificationId;}

    /**
     * Return content of notification for logging
     * @return object holding the notification step data
     */
    public JSONObject getLogData(){
        try{
            JSONObject ret = new JSONObject();
            // The whole step definition is logged under the key "notification".
            ret.put("notification", stepObject);
            return ret;
        }catch(JSONException e){
            logger.debug("Failed processing log data for notification step: {}", e.getLocalizedMessage());
            // Callers get null when the step JSON cannot be wrapped.
            return null;
        }
    }

}
