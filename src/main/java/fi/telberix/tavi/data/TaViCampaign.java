package fi.telberix.tavi.data;

import android.content.Context;

import com.braterel.travelsense.data.DAOFactory;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.TimeUtil;

import fi.telberix.tavi.io.TaViLog;
import fi.telberix.tavi.io.TaViLogHandler;
import fi.telberix.tavi.io.TaViNetwork;
import fi.telberix.tavi.utility.EnvironmentInput;
import fi.telberix.tavi.utility.IssueCodes;
import fi.telberix.tavi.utility.Localiser;
import fi.telberix.tavi.utility.ValidityPeriod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * A TaVi campaign: a set of connected steps that are evaluated against the environment input.
 */
public class TaViCampaign {
    public static final String N_ID = "id";
    public static final String N_ORIGIN = "origin";
    public static final String N_STEPS = "steps";
    public static final String N_EXPIRATION_TIME = "expirationTime";
    public static final String N_VERSION = "version";
    private static final String N_CURRENT_STEPS = "currentSteps";

    private final Context mContext;
    private final Localiser mLocaliser;
    private final Logger logger;
    private CampaignDAO cmpgnDAO = null;

    private String id;
    private String origin;
    private JSONObject mCampaign;
    private List<TaViStep> steps;
    private Set<TaViStep> currentSteps;  // steps currently in progress
    // when campaign expires (epoch ms), the value of field "expirationTime"
    private long expirationTime = -1;

    private boolean hasTimeSteps = false;
    private boolean hasFatal = false;


    /**
     * Creates a new campaign based on the given JSON.
     * The normal input is a JSON object having field "steps"
     * (containing an array of steps).
     */
    public TaViCampaign(Context context, JSONObject campaign) {
        mContext = context;
        mLocaliser = Localiser.getInstance(mContext);
        logger = LoggerManager.getLogger(TaViCampaign.class);
        logger.debug("Initializing new campaign: {}", campaign.toString());
        initProps(campaign);
        // With a fatal result, mCampaign and currentSteps stay null, so most other methods must
        // not be called on such a campaign.
        if (!hasFatal) {
            // The steps are removed from the input object itself, so mCampaign holds only the
            // campaign fields; getJson adds the current steps back in.
            campaign.remove(N_STEPS);
            mCampaign = campaign;
            initCampaign();
        }
    }

    /**
     * @return the id of this campaign
     */
    public String getId() {
        return id;
    }

    /**
     * @return the campaign JSON including the JSON of all steps, null on error
     */
    public JSONObject getJson() {
        JSONObject json = null;
        try {
            JSONArray stepSet = new JSONArray();
            for (TaViStep step : steps)
                stepSet.put(step.getJson());
            json = new JSONObject(mCampaign.toString());
            json.put(N_STEPS, stepSet);
        } catch (JSONException e) {
            logger.error("Error in getJson: {}", e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Creates a JSON object that contains the state of the steps and the orders of the current steps.
     * The steps are identified by the "order" parameter of each step.
     *
     * @return JSON object with required fields, null on error.
     */
    private JSONObject getStateJson() {
        JSONObject state = null;
        try {
            state = new JSONObject();
            state.put(N_ID, id);
            if (steps != null && !steps.isEmpty()) {
                JSONArray stepSet = new JSONArray();
                for (TaViStep step : steps) {
                    JSONObject stepState = step.getStateJson();
                    if (stepState != null) {
                        stepSet.put(stepState);
                    }
                }
                state.put(N_STEPS, stepSet);
            }
            if (currentSteps != null && !currentSteps.isEmpty()) {
                JSONArray currentStepSet = new JSONArray();
                for (TaViStep step : currentSteps) {
                    String order = step.getOrder();
                    // Steps with an empty order cannot be found again by setState, so they are not
                    // saved as current steps.
                    if (order.length() > 0)
                    currentStepSet.put(order);
                }
                if (currentStepSet.length() > 0)
                    state.put(N_CURRENT_STEPS, currentStepSet);
            }
        } catch (JSONException e) {
            logger.error("Error in getStateJson: {}", e.getLocalizedMessage());
            state = null;
        }
        return state;
    }

    /**
     * Restores the state of the steps and the set of current steps from the given JSON.
     *
     * @param state JSON container for previous state.
     */
    public void setState(JSONObject state) {
        try {
            // restore the state of each listed step
            if (state.has(N_STEPS)) {
                JSONArray stepSet = state.getJSONArray(N_STEPS);
                int sCnt = stepSet.length();
                if (sCnt > 0) {
                    for (int i = 0; i < sCnt; i++) {
                        JSONObject stepState = stepSet.getJSONObject(i);
                        // State entries without "order" or with an order no step has are skipped.
                        if (stepState.has("order")) {
                            TaViStep step = getStep(stepState.getString("order"));
                            if (step != null) {
                                step.setState(stepState);
                            }
                        }
                    }
                }
            }
            if (state.has(N_CURRENT_STEPS)) {
                JSONArray currentsSet = state.getJSONArray(N_CURRENT_STEPS);
                int sCnt = currentsSet.length();
                if (sCnt > 0) {
                    // The current set is replaced only when the saved list is non-empty; an order
                    // not found among the steps adds null to the set.
                    currentSteps.clear();
                    for (int i = 0; i < sCnt; i++) {
                        currentSteps.add(getStep(currentsSet.getString(i)));
                    }
                }
            }
        } catch (JSONException e) {
            logger.error("Error in setState: {}", e.getLocalizedMessage());
        }
    }

    /**
     * Updates this campaign. Given steps replace the old ones; the saved state is kept
     * only if the old steps are found with the same order and type in the new ones.
     *
     * @param campaign JSON with (possible) changes for updating the steps of this campaign.
     */
    public void update(JSONObject campaign) {
        try {
            if (campaign.has(N_ORIGIN)) {
                origin = campaign.getString(N_ORIGIN);
            }

            checkVersion(campaign);
            if (!hasFatal) {
                // getLong throws when "expirationTime" is missing, which leaves the update with
                // only origin changed.
                expirationTime = campaign.getLong(N_EXPIRATION_TIME);
                if (cmpgnDAO == null)
                    cmpgnDAO = DAOFactory.createCampaignDAO(mContext);

                boolean isUpdated = false;
                boolean keepState = false;
                if (campaign.has(N_STEPS)) {
                    JSONArray stepSet = campaign.getJSONArray(N_STEPS);
                    int cntSteps = steps.size();
                    int cntSet = stepSet.length();
                    if (cntSet > 0) {
                        isUpdated = true;
                        keepState = true;
                        // A new set with fewer steps than the old one always drops the saved
                        // state.
                        if (cntSet >= cntSteps) {
                            TaViStep step;
                            JSONObject stepJson = null;
                            // Steps are checked from the last one back and the check stops at the
                            // first mismatch; the saved state is kept only if every old step's
                            // order exists in the new set with the same type, compared without
                            // case.
                            while (cntSteps > 0 && keepState) {
                                step = steps.get(--cntSteps);
                                String stepOrder = step.getOrder();
                                // find step with same order value as that of orig step
                                boolean isOrderOk = false;
                                int nS = cntSet - 1;
                                while (nS > -1 && !isOrderOk) {
                                    stepJson = stepSet.getJSONObject(nS);
                                    if (stepOrder.equalsIgnoreCase(stepJson.getString("order"))) {
                                        isOrderOk = true;
                                    } else {
                                        nS--;
                                    }
                                }
                                // order of orig step doesn't exist in stepSet or corresponds to orig step
                                // of different type
                                if (!isOrderOk || !step.getTypeString().equalsIgnoreCase(stepJson.getString("type"))) {
                                    keepState = false;
                                }
                            }
                        } else {
                            keepState = false;
                        }
                        // The new steps must be built before initCampaign, which resets them and
                        // picks the first steps from them; setState must come after, since it
                        // looks steps up by order in the new list.
                        initSteps(stepSet);
                        campaign.remove(N_STEPS);
                        mCampaign = campaign;
                        initCampaign();
                        if (keepState) {
                            JSONObject cmpgnData = cmpgnDAO.retrieveCampaign(id);
                            if (cmpgnData.has("states")) {
                                setState(cmpgnData.getJSONArray("states").getJSONObject(0));
                            }
                        } else {
                            // Without kept state, the state component that processCampaign
                            // persists is deleted.
                            cmpgnDAO.deleteCampaignComponent(id, CampaignDAO.COMPONENT_STATE);
                        }
                    }
                }
                // Without a non-empty steps array the steps stay as they are and only the campaign
                // JSON is replaced and persisted as the static component.
                if (!isUpdated) {
                    mCampaign = campaign;
                    cmpgnDAO.persistCampaign(CampaignDAO.COMPONENT_STATIC, getJson());
                }
            }
        } catch (JSONException e) {
            logger.error("Error in updating campaign {} parsing JSON: {}", id, e.getLocalizedMessage());
        }
    }

    public boolean hasFatal() {
        return hasFatal;
    }

    protected String getOrigin() {
        return origin;
    }


    /**
     * Reads the id, origin, version, expiration time and steps of the campaign.
     *
     * @param campaign JSON object with (required) elements for constructing the campaign.
     */
    private void initProps(JSONObject campaign) {
        try {
            id = campaign.getString(N_ID);
            if (campaign.has(N_ORIGIN)) {
                origin = campaign.getString(N_ORIGIN);
            }

            checkVersion(campaign);
            if (!hasFatal) {
                expirationTime = campaign.getLong(N_EXPIRATION_TIME);
                initSteps(campaign.getJSONArray(N_STEPS));
            }
        } catch (JSONException e) {
            // A campaign without its required fields cannot run.
            hasFatal = true;
            logger.error("Error in initProps parsing JSON: {}", e.getLocalizedMessage());
        }
    }

    /**
     * Checks if the "version" field hints for a version that is supported here.
     * This is needed to prevent execution of campaigns that use advanced features
     * not supported here.
     *
     * @param json campaign JSON object.
     */
    private void checkVersion(JSONObject json) throws JSONException {
        // A missing or null "version" is accepted as supported; only a number greater than the
        // configured one sets hasFatal.
        if (json.has(N_VERSION) && !json.isNull(N_VERSION)) {
            JSONConfig config = JSONConfig.getInstance(mContext);
            int version = config.getIntConfig("taViSupportedCampaignVersion");
            int given = json.getInt(N_VERSION);
            if (given > version) {
                hasFatal = true;
                TaViNetwork.registerIssue(origin, getId(),
                        config.getStringConfig("taViId"),
                        IssueCodes.ERROR_OLD_VERSION,
                        hasFatal, "Campaign version " + given + " > version " + version + " supported by TaVi.");
            }
        }
    }

    /**
     * Creates the step objects of the campaign from the given JSON array
     * and connects them unless a fatal step was found.
     *
     * @param stepSet the set of steps (given in campaign stubs).
     */
    private void initSteps(JSONArray stepSet) {
        steps = new ArrayList<>();
        try {
            int cntSet = stepSet.length();
            if (cntSet > 0) {
                for (int i = 0; i < cntSet; i++) {
                    JSONObject stepJson = stepSet.getJSONObject(i);
                    String stepType = stepJson.getString("type");
                    TaViStep step = null;
                    switch (stepType) {
                        case "TIME":
                            // steps.size() is the index this step will get in steps, since the add
                            // follows the constructor.
                            step = new TaViStepTime(stepJson, steps.size());
                            steps.add(step);
                            hasTimeSteps = true;
                            break;
                        case "LOCATION":
                            step = new TaViStepLocation(stepJson, steps.size());
                            step.setParameters(mContext, this);
                            steps.add(step);
                            break;
                        case "BEACON":
                            steps.add(new TaViStepBeacon(stepJson, steps.size()));
                            break;
                        case "NOTIFICATION":
                            step = new TaViStepNotification(stepJson, steps.size());
                            step.setParameters(mContext, this);
                            if (step.hasFatal())
                                hasFatal = true;
                            steps.add(step);
                            break;
                        case "NETWORK":
                            step = new TaViStepNetwork(stepJson, steps.size());
                            step.setParameters(mContext, this);
                            if (step.hasFatal())
                                hasFatal = true;
                            steps.add(step);
                            break;
                        default:
                            logger.error("initSteps: Unknown step type: {}", stepType);
                            break;
                    }
                }
                // Steps are linked only after all of them exist, because connectStep looks ahead
                // to steps of higher levels; with a fatal step nothing is linked.
                if (!hasFatal) {
                    for (TaViStep step : steps) {
                        connectStep(step);
                    }
                }
            }
        } catch (JSONException e) {
            logger.error("Error in extractRuleContexts parsing JSON: {}", e.getLocalizedMessage());
        }
    }

    /**
     * Initialize all that is needed for campaign processing.
     * This must be done also if campaign steps are replaced by updating the campaign.
     */
    private void initCampaign() {
        if (steps.size() > 0) {
            for (TaViStep step : steps) {
                step.resetActivation();
            }
            currentSteps = findFirstSteps();
        }
    }

    /**
     * Processes a new environment parameter expectation in the current campaign.
     *
     * @param input : Current environment parameter data
     * @return Specification of next expected environment parameter value change.
     */
    public ExpectedInputSpec processCampaign(EnvironmentInput input) {
        // The number of rounds is capped by the step count, so a chain of matches that keeps
        // asking for re-evaluation cannot loop forever.
        int evalRounds = steps.size();

        if (evalRounds > 0) {
            if (hasTimeSteps) {
                // Time steps are activated or deactivated before evaluation so that the current
                // hour of week is in effect during it.
                processTimeStepActivation(input.getNow());
            }
            mLocaliser.setCurrentCampaign(this);
            boolean redo = true;
            // firstRedo turns false once any round changed the current steps; only then the state
            // is persisted.
            boolean firstRedo = true;
            while (redo && evalRounds > 0) {
                if (evaluateCampaign(input, firstRedo)) {
                    logger.debug("Campaign {} re-evaluating", id);
                    firstRedo = false;
                } else {
                    redo = false;
                }
                evalRounds--;
            }
            if (!firstRedo) {
                // save current campaign state to DB when the steps have changed
                if (cmpgnDAO == null)
                    cmpgnDAO = DAOFactory.createCampaignDAO(mContext);
                JSONObject stateJson = getStateJson();
                cmpgnDAO.persistCampaign(CampaignDAO.COMPONENT_STATE, stateJson);
                logger.debug("Campaign {} persisted state JSON: {}", id, stateJson.toString());
            }
        }

        return compileExpectedInput(input.getNow());
    }

    /**
     * A step with no execution limit counts as new, one that reached its limit as finished.
     *
     * @param now Current time in milliseconds since epoch.
     * @return true if no step is in progress and not all steps are new.
     */
    public boolean campaignFinished(long now) {
        // A step counts as unfinished only below or at its limit; a campaign where every step is
        // still new is not finished.
        boolean allNew = true;
        boolean allFinished = true;
        for (TaViStep step : steps) {
            int status = step.executionStatus();
            if (status != TaViStep.STEP_EXECUTIONS_NO_LIMIT)
                allNew = false;
            if (status > TaViStep.STEP_EXECUTIONS_NO_LIMIT && status < TaViStep.STEP_EXECUTIONS_FINISHED)
                allFinished = false;
        }
        if (allNew)
            allFinished = false;
        if (allFinished)
            logger.debug("Execution finished for campaign: {}", id);

        return allFinished;
    }

    /**
     * @param now Current time in milliseconds since epoch.
     * @return true if campaign expired.
     */
    public boolean campaignExpired(long now) {
        // With the default expiration -1, any non-negative time counts as expired.
        boolean expired = now > expirationTime;
        if (expired)
            logger.debug("Campaign {} expired; expiration {}, now {}.", id,
                    TimeUtil.msSinceEpochToDateTimeString(expirationTime),
                    TimeUtil.msSinceEpochToDateTimeString(now));
        return expired;
    }

    /**
     * Finds the value of given dynamic parameter, if it is among the
     * "custom" values of one of this campaign's steps.
     *
     * @param parameterName the name of the parameter must be <name of step>.<name of parameter>
     * @return the value of the dynamic parameter (in string form) if found.
     */
    public String getDynamicValue(String parameterName) {
        String[] parts = parameterName.split("\\.");
        // A name without exactly one dot, e.g. "N1.x.y", gives null.
        if (parts.length == 2) {
            TaViStep step = getStep(parts[0]);
            if (step != null) {
                return step.getDynamicParameter(parts[1]);
            }
        }
        return null;
    }

    /**
     * Deletes the notifications of the current notification steps.
     */
    public void clearActiveSteps() {
        for (TaViStep step : currentSteps) {
            if (step.getType() == TaViStep.STEP_NOTIFICATION) {
                step.deleteNotification();
            }
        }
    }

    /**
     * Evaluates the current steps once and moves on to next or previous steps.
     * A matched step moves on to its next steps, an expired one back to its previous ones.
     *
     * @return true if the campaign should be evaluated again.
     */
    private boolean evaluateCampaign(EnvironmentInput input, boolean replay) {
        boolean redo = false;
        int cntSteps = currentSteps.size();
        if (cntSteps > 0) {
            // The loop runs on a copy because matched and rejected steps are removed from and
            // added to currentSteps during it.
            List<TaViStep> stepList = new ArrayList<>(currentSteps);
            for (TaViStep step : stepList) {
                int evalResult = step.evaluate(input, replay);
                logger.debug("Evaluating campaign <{}> step <{}-{}> result <{}> ({} parallel)",
                        getId(), step.getOrder(), step.getTypeString(), TaViStep.evalResultToString(evalResult), cntSteps);
                // No change leaves the step in the current set.
                if (evalResult != TaViStep.STEP_NO_CHANGE) {
                    switch (evalResult) {
                        case TaViStep.STEP_MATCHED:
                            // log the decision
                            if (TaViLogHandler.isTaViLogEnabled(mContext)) {
                                try {
                                    TaViLogHandler.addTaViLog(new TaViLog(getId(),
                                            step.getOrder(),
                                            "matched",
                                            step.getLogData()));
                                } catch (Exception e) {
                                    logger.warn("Failed processing TaVi log message: {}", e.getLocalizedMessage());
                                }
                            }
                            // signal "fits to surroundings" and end active status
                            currentSteps.remove(step);
                            // if the coupling context didn't have next step
                            // declarations set, but was nevertheless in active set,
                            // add all first contexts as new set of active steps;
                            // this covers also individual steps, which do not have next steps.
                            Set<TaViStep> nextSet = step.getNextSteps();
                            // A matched step without next steps restarts the campaign from its
                            // first steps.
                            if (nextSet == null) {
                                nextSet = findFirstSteps();
                            }
                            if (nextSet != null) {
                                for (TaViStep nextStep : nextSet) {
                                    // Only rule steps are reset when they become current
                                    // again.
                                    if (nextStep.getCategory() == TaViStep.STEP_CATEGORY_RULE)
                                        nextStep.resetActivation();
                                }
                                // Next steps included as current steps
                                currentSteps.addAll(nextSet);
                                redo = true;
                            }
                            break;
                        case TaViStep.STEP_EXPIRED:
                            // remove finished step
                            currentSteps.remove(step);
                            // find preceding "registration" (only) steps
                            Set<TaViStep> prevSteps = findPreviousRules(step);
                            // With no activated registration step before the rejected one, the
                            // campaign falls back to its first steps and evaluates again only if
                            // one of them is a time step.
                            if (prevSteps.isEmpty()) {
                                prevSteps = findFirstSteps();
                                if (prevSteps != null) {
                                    for (TaViStep prevStep : prevSteps) {
                                        if (prevStep.getCategory() == TaViStep.STEP_CATEGORY_RULE)
                                            prevStep.resetActivation();
                                        if (prevStep.getType() == TaViStep.STEP_TIME)
                                            redo = true;
                                    }
                                    currentSteps.addAll(prevSteps);
                                }
                            } else {
                                currentSteps.addAll(prevSteps);
                                redo = true;
                            }
                            break;
                        default:
                            logger.error("Unknown evalResult: {} for step: {}", evalResult, step);
                            break;
                    }
                }
            }
        }

        return redo;
    }

    /**
     * Finds previous steps that were gateways through the hierarchy,
     * i.e. registration type steps.
     *
     * @param step The step for which predecessors are sought.
     * @return Set of previous gateway steps, if any.
     */
    private Set<TaViStep> findPreviousRules(TaViStep step) {
        Set<TaViStep> prevRules = new HashSet<>();
        Set<TaViStep> prevSteps = step.getPreviousSteps();
        if (prevSteps != null) {
            for (TaViStep prevStep : prevSteps) {
                // A rule predecessor counts only if it was activated (activationTime > 0);
                // otherwise the search goes further back through its own predecessors.
                if (prevStep.getCategory() == TaViStep.STEP_CATEGORY_RULE
                        && prevStep.activationTime > 0) {
                    prevRules.add(prevStep);
                } else {
                    prevRules.addAll(findPreviousRules(prevStep));
                }
            }
        }

        return prevRules;
    }

    /**
     * Compiles and returns the expected input at 'now' for the current steps.
     *
     * @return Specification of next expected environment parameter value change.
     */
    private ExpectedInputSpec compileExpectedInput(long now) {
        ExpectedInputSpec input = new ExpectedInputSpec(-1);
        if (currentSteps != null && currentSteps.size() > 0) {
            // The expiration time is the fallback 'when' value, so the caller is woken at expiry
            // at the latest when no step expects anything earlier.
            long whenTime = expirationTime > 0 ? expirationTime : -1;
            long earliest = whenTime;
            ContextBeaconList dynamicBeacons = new ContextBeaconList();

            // check 'when' times when current steps are included
            for (TaViStep process : currentSteps) {
                ExpectedInputSpec expectedInput = process.getExpectedInput(now);
                whenTime = expectedInput.getWhen();
                // Only times after now are used, and -1 means no time is set yet.
                if (whenTime > now && (earliest < 0 || whenTime < earliest)) {
                    earliest = whenTime;
                }
                // collect the expectations according to expected parameter category
                if (expectedInput.expectStaticBeacon()) {
                    input.setStaticBeacon();
                }
                if (expectedInput.expectLocation()) {
                    input.setLocation();
                }
                dynamicBeacons.addList(expectedInput.getDynamicContexts());
            }
            // with time steps the 'when' times of all steps are checked as well
            if (hasTimeSteps) {
                for (TaViStep step : steps) {
                    whenTime = step.getExpectedInput(now).getWhen();
                    if (whenTime > now && (earliest < 0 || whenTime < earliest)) {
                        earliest = whenTime;
                    }
                }
            }
            input.setWhen(earliest);
            input.setDynamicBeacons(dynamicBeacons);
        }

        return input;
    }

    /**
     * This needs to be done every time the system is woken up,
     * because time may have elapsed.
     *
     * @param now
     */
    private void processTimeStepActivation(long now) {
        int hour = ValidityPeriod.timestampToHourOfWeek(now);
        for (TaViStep step : steps) {
            // Only time steps are checked here, the same type that enableSteps does not follow
            // into.
            if (step.getType() == TaViStep.STEP_TIME) {
                int result = step.checkActivation(hour, now);
                if (result == TaViStepTime.TIMESTEP_ENABLE) {
                    enableSteps(step, true);
                } else if (result == TaViStepTime.TIMESTEP_DISABLE) {
                    enableSteps(step, false);
                }
            }
        }
    }

    /**
     * Enables or disables the given step and, recursively, its following steps
     * up to the next time steps.
     *
     * @param step
     * @param enable
     */
    private void enableSteps(TaViStep step, boolean enable) {
        step.enable(enable);
        Set<TaViStep> nextSteps = step.getNextSteps();
        if (nextSteps != null && !nextSteps.isEmpty()) {
            for (TaViStep nextStep : nextSteps) {
                if (nextStep.getType() != TaViStep.STEP_TIME) // time steps are not followed
                    enableSteps(nextStep, enable);
            }
        }
    }

    /**
     * Collects all steps with minumum level to a set and returns it.
     *
     * @return Set of (active) first steps, null, if not found any.
     */
    private Set<TaViStep> findFirstSteps() {
        int cntSteps = steps.size();
        Set<TaViStep> firstSteps = null;
        if (cntSteps > 0) {
            // find the steps with least level, save, and return
            int least = -1;
            // The smallest level is taken as the start level; all steps on that level are the
            // first steps.
            for (TaViStep step : steps) {
                if (least < 0) {
                    least = step.getLevel();
                } else {
                    least = Math.min(least, step.getLevel());
                }
            }
            for (TaViStep step : steps) {
                if (step.getLevel() == least) {
                    if (firstSteps == null) {
                        firstSteps = new HashSet<>();
                    }
                    firstSteps.add(step);
                }
            }
        }
        // Null is returned when there are no steps, and callers check for it.
        return firstSteps;
    }

    /**
     * Links the given step to its following steps.
     *
     * @param step
     */
    private void connectStep(TaViStep step) {
        int cntSteps = steps.size();
        if (cntSteps > 0) {
            int nextLevel = step.getLevel() + 1;
            char pipeType = step.getProcess();
            // A step with neutral process ' ' links to every step on the next level; any other
            // process links only to the first step on that level that is neutral or has the same
            // process.
            if (pipeType == ' ') {
                for (TaViStep nextStep : steps) {
                    if (nextStep.getLevel() == nextLevel) {
                        step.addNextStep(nextStep);
                        nextStep.addPreviousStep(step);
                    }
                }
            } else {
                boolean isNextLevel;
                int i;
                // The outer loop moves to the next level only when the scan ran through all steps
                // without a link and a step on the level after that exists. Example: a step at
                // level 1 with process 'a' and no level-2 step with ' ' or 'a', but one at level
                // 3, is linked to the level-3 step.
                do {
                    i = 0;
                    isNextLevel = false;
                    boolean searching = true;
                    // link the first step of the level with the same or neutral process
                    do {
                        // steps is not empty here, as cntSteps > 0 was checked, so index 0 is
                        // always valid.
                        TaViStep nextStep = steps.get(i);
                        char nextPipeType = nextStep.getProcess();
                        int nl = nextStep.getLevel();
                        if (nl == nextLevel && (nextPipeType == ' ' || nextPipeType == pipeType)) {
                            step.addNextStep(nextStep);
                            nextStep.addPreviousStep(step);
                            searching = false;
                        } else {
                            if (nl == nextLevel + 1)
                                isNextLevel = true;
                            if (++i >= cntSteps)
                                searching = false;
                        }
                    } while (searching);
                    // if no step was linked, try the next level as long as a further level exists
                    nextLevel++;
                } while (i >= cntSteps && isNextLevel);
            }
        }
    }

    /**
     * Returns the step object of this campaign that
     * has the given 'order' field value.
     *
     * @param order 'order' field value as represented in the resource file
     *              (e.g. "N1" or "C3.1").
     * @return the step, null if not found.
     */
    private TaViStep getStep(String order) {
        TaViStep requested = null;
        // The search runs from the last step back, so with duplicate orders the last one wins; the
        // match is case sensitive, unlike the order checks in update.
        int n = steps.size() - 1;
        while (n > -1) {
            TaViStep step = steps.get(n);
            if (order.equals(step.getOrder())) {
                requested = step;
                n = -1;
            } else {
                n--;
            }
        }
        return requested;
    }

    public TaViStep peekProcess(int processPri) {
        List<TaViStep> stepList = new ArrayList<>(currentSteps);
        // processPri indexes the current steps in the set's iteration order, which a HashSet does
        // not fix.
        return stepList.get(processPri);
    }

    public TaViStep getCurrentStep(String type) {
        for (TaViStep step : currentSteps) {
            if (step.getOrder().equalsIgnoreCase(type))
                return step;
        }

        return null;
    }

    public int parallelProcesses() {
        return currentSteps.size();
    }

    @Override
    public String toString() {
        return "Campaign: " + mCampaign.toString() + " steps: " + steps.toString();
    }
}
