package fi.telberix.tavi.data;

import android.content.Context;

import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;

import fi.telberix.tavi.io.TaViNetwork;
import fi.telberix.tavi.utility.EnvironmentInput;
import fi.telberix.tavi.utility.IssueCodes;
import fi.telberix.tavi.utility.TaViHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Base for campaign steps. The default methods are no-ops or neutral values that subclasses
 * override.
 */
public abstract class TaViStep {
    // Parameters for dynamic context specifications
    public static final String DYNAMIC_PARAMETER_TIME = "time";
    protected final static String N_EVENT_TIME = "eventTime";
    protected final static String N_EVENT_TYPE = "eventType";
    public final static String N_EVENT_DATA = "eventData";
    private static final String N_ACTIVATION_TIME = "activationTime";
    private static final String N_EXECUTED_TIMES = "executedTimes";
    private static final String N_DYNAMIC_PARAMETERS = "dynamicParameters";
    private static final String N_TIME_TO_LIVE = "timeToLive";
    public static final String N_STEP_TYPE = "type";
    public static final String N_ORDER = "order";
    // Constants for class
    public static final int STEP_CATEGORY_RULE = 0;
    public static final int STEP_CATEGORY_TASK = 1;
    public static final int STEP_CATEGORY_TIME_RULE = 2;
    // Constants for evaluation
    public static final int STEP_EXPIRED = 1;
    public static final int STEP_MATCHED = 3;
    public static final int STEP_NO_CHANGE = 0;
    // Constants for executed times
    public static final int STEP_EXECUTIONS_NO_LIMIT = -1;
    public static final int STEP_EXECUTIONS_BELOW_LIMIT = 0;
    public static final int STEP_EXECUTIONS_LIMIT_REACHED = 1;
    public static final int STEP_EXECUTIONS_FINISHED = 2;
    // Class specific constants
    // - executed in uncategorized steps
    public static final int STEP_NOTIFICATION = 0;
    public static final int STEP_BEACON = 1;
    public static final int STEP_NETWORK = 2;
    public static final int STEP_TIME = 3;
    public static final int STEP_LOCATION = 4;

    protected int myType;
    // Here also the possibility for the step to mention who called for the processing of the campaign
    protected Context mContext;
    protected TaViCampaign mCampaign;
    // Order of this step
    protected String order;
    // Level number for this step
    private int orderLevel;
    // Processing order, i.e., A/B/C/...
    private char orderProcess;
    // Store the index of the step in the campaign array
    private int stepIndex;

    private Set<TaViStep> previousSteps = null;
    private Set<TaViStep> nextSteps = null;

    // Maximum number of executions
    protected int maxExecutions = -1;
    protected long timeToLive = -1;
    protected int executedTimes = 0;
    // Step actual enable status
    protected boolean enabled = true;
    // Will the step cause a fatal error?
    protected boolean fatalStep = false;
    // Common props for all steps
    protected long activationTime;
    protected JSONObject stepObject;
    protected JSONObject dynamicParameters;
    // For logging service
    protected Logger logger;

    /**
     * initCommonProps runs here, before any subclass constructor body, so it may use only fields
     * of this class.
     */
    public TaViStep(JSONObject step, int index) {
        stepObject = step;
        dynamicParameters = new JSONObject();
        // Initialize the index
        stepIndex = index;
        // For logging service
        logger = LoggerManager.getLogger(TaViStep.class);
        // Parse parameters from the given JSON
        initCommonProps();
    }
    /**
     * By default a step asks for no input and no timed call.
     */
    public ExpectedInputSpec getExpectedInput(long now) {
        return new ExpectedInputSpec(-1);
    }

    public void enable(boolean wish) {
        // Set the internal status
        enabled = wish;
        // Also log operation
        if (wish) {
            logger.debug("step <{}-{}> ENABLED", getOrder(), getTypeString());
        } else {
            logger.debug("step <{}-{}> DISABLED", getOrder(), getTypeString());
        }
    }

    public int checkActivation(int status, long campaignHandleTime) {
        return -1;
    }

    /**
     * Reset only this steps activation time. Helpful when changing step status
     * from active to inactive**
     */
    public void resetActivation() {
        // -1 marks the step as not activated. getStateJson then omits activationTime, and
        // overTimeToLive returns false.
        this.activationTime = -1;
    }

    public void setParameters(Context ctx, TaViCampaign campaign) {
        // Set the internal parameters for getting them to steps that need them
        this.mContext = ctx;
        this.mCampaign = campaign;
    }

    public int evaluate(EnvironmentInput enviInputs, boolean preActivation) {
        return STEP_NO_CHANGE;
    }

    public int getType() {
        return this.myType;
    }

    public String getTypeString() {
        String myString = "Undefined";
        switch (myType) {
            case STEP_NOTIFICATION:
                myString = "Notification";
                break;
            case STEP_BEACON:
                myString = "Beacon";
                break;
            case STEP_TIME:
                myString = "Time";
                break;
            case STEP_LOCATION:
                myString = "Location";
                break;
            case STEP_NETWORK:
                myString = "Network";
                break;
        }

        return myString;
    }

    public int getCategory() {
        return -1;
    }

    public static String evalResultToString(int evalResult) {
        String myString = "Undefined";
        switch (evalResult) {
            case STEP_NO_CHANGE:
                myString = "No change";
                break;
            case STEP_EXPIRED:
                myString = "Expired";
                break;
            case STEP_MATCHED:
                myString = "Matched";
                break;
        }

        return myString;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public String getOrder() {
        return order;
    }

    public int getLevel() {
        return orderLevel;
    }

    public char getProcess() {
        return orderProcess;
    }

    /**
     * Example: maxExecutions 3 with executedTimes 3 gives FINISHED, and with 2 gives BELOW_LIMIT.
     * A limit of zero or less is treated as no limit.
     */
    public int executionStatus() {
        int status;
        if (maxExecutions > 0) {
            if (executedTimes < maxExecutions) {
                status = STEP_EXECUTIONS_BELOW_LIMIT;
            } else {
                status = STEP_EXECUTIONS_FINISHED;
            }
        } else {
            status = STEP_EXECUTIONS_NO_LIMIT;
        }

        return status;
    }

    /**
     * Example: activation 10000 with timeToLive 5000 is over from 15001. If timeToLive was never
     * set (-1), the step never runs over it.
     */
    public boolean overTimeToLive(long triggeredAt) {
        boolean result = false;
        if (this.activationTime > 0 && this.timeToLive > 0 && triggeredAt > this.activationTime + this.timeToLive) {
            result = true;
        }

        return result;
    }

    public boolean hasFatal() {
        return fatalStep;
    }

    /**
     * Read props and initialize all members common for each step before calling
     * local initProps (to be implemented in each extending class) !Note: The
     * method should be called by the constructor
     */
    private void initCommonProps() {
        try {
            // Get the general data
            String theOrder = this.stepObject.getString(N_ORDER);
            // With an empty order the error is logged and order stays null, with level 0.
            if (theOrder.length() > 0) {
                order = theOrder;
                orderLevel = TaViHelper.extractLevel(theOrder);
                orderProcess = TaViHelper.extractProcess(theOrder);
            } else {
                logger.error("Step with invalid order: {}", stepObject);
            }
            // Optional timeToLive
            if (stepObject.has(N_TIME_TO_LIVE)) {
                int JSONtimeToLive = stepObject.getInt(N_TIME_TO_LIVE);
                // A zero or negative value is logged and timeToLive keeps -1.
                if (JSONtimeToLive > 0) {
                    // in JSON copied from server in seconds, internally used in milliseconds
                    this.timeToLive = JSONtimeToLive * 1000L;
                } else {
                    logger.error("Step without valid timeToLive: {}", stepObject);
                }
            }
        } catch (JSONException jsonEx) {
            logger.error("Error in initProps parsing JSON: {}", jsonEx.getLocalizedMessage());
        }
    }

    /**
     * Check a given JSON Object for URLs. If the URL not part of the tour, set
     * status to fatal and register an issue. *
     *
     * @param theJSON   JSON object to check
     * @param description description to register in the issue
     * @param theTour   Tour not allowing for the given URLs
     */
    protected void checkUrls(JSONObject theJSON, String description, List<String> theTour) {
        List<String> badUrls = TaViHelper.badUrls(theJSON, description, theTour);
        // A null result means no disallowed URL was found. A fatal step makes its campaign drop it
        // from the handler.
        if (badUrls != null) {
            // There is an error
            fatalStep = true;
            // Register a campaign issue
            String tourId = null;
            String campaignId = null;
            String clientId = null;
            if (mCampaign != null) {
                tourId = mCampaign.getOrigin();
                campaignId = mCampaign.getId();
            }
            if (mContext != null) {
                clientId = JSONConfig.getInstance(mContext).getStringConfig("taViId");
            }
            for (String oneBadUrl : badUrls) {
                // One fatal issue is registered per disallowed URL.
                TaViNetwork.registerIssue(tourId, campaignId, clientId, IssueCodes.ERROR_BAD_URL, true,
                        "URL " + oneBadUrl + " in <" + description + "> not allowed.");
            }
        }
    }

    public JSONObject getJson() {
        return stepObject;
    }

    /**
     * Get all dynamic that remain over a sync event: activation time, executed times
     * NOTE: Steps with some specific props must have their
     * own methods for handling these, e.g., those involving multiple recs of a single id
     * NOTE: the JSON layout is the same as the step, that is, only difference should be written
     *
     * @return the common dynamic props in a JSON object
     */
    public JSONObject getStateJson() {
        // Only non-default values are written, so applying this JSON with setState leaves the
        // other fields at their current values.
        JSONObject commonStates = new JSONObject();
        try {
            // Order is same as the step
            commonStates.put(N_ORDER, this.order);
            if (activationTime > -1) {
                commonStates.put(N_ACTIVATION_TIME, activationTime);
            }
            if (executedTimes > 0) {
                commonStates.put(N_EXECUTED_TIMES, executedTimes);
            }
            if (this.dynamicParameters.length() > 0) {
                commonStates.put(N_DYNAMIC_PARAMETERS, this.dynamicParameters);
            }
        } catch (JSONException jsonEx) {
            logger.error("Error in getCommonStateJson of step {}: {}",this.order,jsonEx.getLocalizedMessage());
        }

        return commonStates;
    }

    protected void setState(JSONObject stateJSON) {
        try {
            logger.debug("Setting common state variables on step {} using object {}", order, stateJSON.toString());
            // Keys that are absent keep the current values. A parse error stops the remaining keys
            // but keeps those already applied.
            if (stateJSON.has(N_ACTIVATION_TIME)) {
                activationTime = stateJSON.getLong(N_ACTIVATION_TIME);
            }
            if (stateJSON.has(N_EXECUTED_TIMES)) {
                executedTimes = stateJSON.getInt(N_EXECUTED_TIMES);
            }
            if (stateJSON.has(N_DYNAMIC_PARAMETERS)) {
                // Replaces the whole parameter object rather than merging keys into it.
                this.dynamicParameters = stateJSON.getJSONObject(N_DYNAMIC_PARAMETERS);
            }
        } catch (JSONException jsonEx) {
            logger.error("Error in setCommonState of step {}: {}", this.order, jsonEx.getLocalizedMessage());
        }
    }

    public String getDynamicParameter(String key) {
        String paramData = null;
        try {
            // Returns null when the key is absent or the value cannot be read as a string.
            if (dynamicParameters.has(key)) paramData = dynamicParameters.getString(key);
        } catch (JSONException e) {
            logger.error("JSONExpection in retrieving dynamic parameter {} from step order {}", key, this.getOrder());
        }

        return paramData;
    }

    public void deleteNotification() {
        logger.warn("deleteNotification called in base class.");
    }

    /**
     * The sets are created on first add, so the getters return null for a step with no links.
     */
    protected void addPreviousStep(TaViStep previousStep) {
        if (previousSteps == null) {
            previousSteps = new HashSet<>();
        }
        previousSteps.add(previousStep);
    }

    protected void addNextStep(TaViStep nextStep) {
        if (nextSteps == null) {
            nextSteps = new HashSet<>();
        }
        nextSteps.add(nextStep);
    }

    protected Set<TaViStep> getPreviousSteps() {
        return previousSteps;
    }

    protected Set<TaViStep> getNextSteps() {
        return nextSteps;
    }

    @Override
    public String toString() {
        return stepObject.toString();
    }

    public JSONObject getLogData() {
        // Method to be implemented on necessary sub steps to prepare a group of fields saved in the log
        JSONObject logData = null;
        // Returns the live dynamicParameters object itself, or null when it is empty.
        if (dynamicParameters != null && dynamicParameters.length() > 0) {
            logData = this.dynamicParameters;
        }

        return logData;
    }
}
