package fi.telberix.tavi.data;

import fi.telberix.tavi.utility.EnvironmentInput;
import fi.telberix.tavi.utility.ValidityPool;
import fi.telberix.tavi.utility.ValidityResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Time-window step. It enables or disables the chain according to a ValidityPool built from
 * timeOfDay and the optional dayOfWeek.
 */
public class TaViStepTime extends TaViStep{

    public static int TIMESTEP_NO_CHANGE = 0;
    public static int TIMESTEP_ENABLE = 1;
    public static int TIMESTEP_DISABLE = 2;
    private ValidityPool mPool;
    private long nextChangeTime;


    public TaViStepTime(JSONObject jsonObject, int index){
        super(jsonObject, index);
        myType = STEP_TIME;
        nextChangeTime = -1;
        initTypeProps();
    }

    /**
     * Initialises validity pool from dayOfWeek and timeOfDay attributes.
     */
    private void initTypeProps() {
        try {
            // Without timeOfDay mPool stays null, so checkActivation always returns
            // TIMESTEP_NO_CHANGE.
            if (stepObject.has("timeOfDay")) { // Note: day of week won't work without time of day
                if (stepObject.has("dayOfWeek"))
                    mPool = new ValidityPool(stepObject.getJSONArray("dayOfWeek"), stepObject.getJSONArray("timeOfDay"));
                else
                    mPool = new ValidityPool(null, stepObject.getJSONArray("timeOfDay"));
            }
        } catch (JSONException e) {
            logger.error("Error in initProps parsing step {} error: {}", stepObject, e.getLocalizedMessage());
        }
    }

    public int checkActivation(int triggerFlag, long now){
        int retVal = TIMESTEP_NO_CHANGE;
        if(mPool != null) {
            ValidityResult search = mPool.match(triggerFlag);
            // On the first check, a non-matching window disables the step, but a match does not
            // report ENABLE. After that, a change is reported only when the match differs from the
            // current enabled flag.
            if(nextChangeTime == -1){
                if(!search.didMatch()) retVal = TIMESTEP_DISABLE;
                nextChangeTime =search.nextMsSinceEpoch(now);
            }else if(enabled != search.didMatch()){
                retVal = search.didMatch()? TIMESTEP_ENABLE : TIMESTEP_DISABLE;
                nextChangeTime = search.nextMsSinceEpoch(now);
            }
        }
        return retVal;
    }


    public ExpectedInputSpec getExpectedInput(long now){
        // Returns -1 until checkActivation has run with a pool, otherwise the time of the next
        // window boundary.
        return new ExpectedInputSpec(nextChangeTime);
    }

    /**
     * Evaluate the step when executing.
     * Time step evaluate is just a placeholder for target time.
     * @param environment context-specific input to be evaluated against the step's criteria
     * @return Value to be interpreted by TaViStep control logic for final Success, Continue etc value
     */
    public int evaluate(EnvironmentInput environment, boolean chainActivated){
        // Matches at once. Timing is handled by checkActivation.
        return STEP_MATCHED;
    }

    public int getCategory() {
        return STEP_CATEGORY_TIME_RULE;
    }
}
