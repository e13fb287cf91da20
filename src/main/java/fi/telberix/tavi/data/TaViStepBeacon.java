/*
 * Decides whether a campaign step is fulfilled by nearby beacons: received beacons are compared
 * with the step's static contexts, and received dynamic contexts with its dynamic contexts.
 * evaluate then reports STEP_MATCHED, STEP_EXPIRED or STEP_NO_CHANGE. Contexts and an optional
 * acceptance delay are parsed once from the step JSON at construction. With a delay, the first
 * match opens a window and remembers one beacon or one vehicle. Only a later sighting of that same
 * context, after the window closes, matches. The window start and the remembered context go
 * through getStateJson and setState, a match writes the detected values into dynamicParameters,
 * and getExpectedInput tells the caller which beacon inputs and deadline the step needs.
 */
package fi.telberix.tavi.data;

import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.DetectedBeacon;
import com.braterel.travelsense.util.TimeUtil;
import com.google.gson.Gson;

import fi.telberix.tavi.utility.EnvironmentInput;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaViStepBeacon extends TaViStep {

    public final static String N_FIRST_DETECTION_TIME = "firstDetectionTime";
    public final static String N_TIME_TO_ACCEPT = "timeToAccept";

    private final static String N_STATIC_CONTEXTS = "staticContexts";
    private final static String N_DYNAMIC_CONTEXTS = "dynamicContexts";
    private final static String N_FIRST_DETECTED_STATIC = "firstDetectedStatic";
    private final static String N_FIRST_DETECTED_DYNAMIC = "firstDetectedDynamic";

    /**
     * Acceptance delay in milliseconds. The step JSON gives it in seconds, and -1 or 0 means a
     * single matching detection is enough.
     */
    private long timeToAccept = -1;
    private DetectedBeacon matchedBeacon;
    /**
     * Stays null when the JSON array is missing or empty, and evaluate and getExpectedInput then
     * treat the step as having no static check.
     */
    private ContextBeaconList staticContexts;
    /**
     * Configured dynamic contexts, left null under the same rule as staticContexts.
     */
    private List<ContextBeaconDynamic> dynamicContexts;
    /**
     * Every beacon listed under any dynamic context, collected at parse time so getExpectedInput
     * can pass them on as dynamic beacons to look for.
     */
    private ContextBeaconList dynamicCandidateBeacons;

    /**
     * Start of the open acceptance window, taken from the detection's own timestamp rather than
     * from the evaluation time; -1 means no window is open.
     */
    private long firstDetectionTime = -1;
    /**
     * After an activation at most one of these two is non-null, because each activate method sets
     * its own and clears the other, so a window belongs either to a beacon or to a vehicle.
     */
    private ContextBeacon firstDetectedStatic;
    private ContextBeaconDynamic firstDetectedDynamic;

    public TaViStepBeacon(JSONObject obj, int index) {
        super(obj, index);
        myType = STEP_BEACON;
        initTypeProps();
    }

    private void initTypeProps() {
        try {
            staticContexts = null;
            dynamicContexts = null;
            dynamicCandidateBeacons = null;
            // Seconds to milliseconds, so 30 becomes 30000.
            if (stepObject.has(N_TIME_TO_ACCEPT)) timeToAccept = stepObject.getLong(N_TIME_TO_ACCEPT) * 1000;
            if (stepObject.has(N_STATIC_CONTEXTS)) {
                JSONArray contexts = stepObject.getJSONArray(N_STATIC_CONTEXTS);
                int n = contexts.length();
                // An empty array leaves the list null rather than creating an empty one.
                if (n > 0) {
                    staticContexts = new ContextBeaconList();
                    for (int i = 0; i < n; i++) {
                        JSONObject context = contexts.getJSONObject(i);
                        staticContexts.add(new ContextBeacon(context));
                    }
                }
            }
            if (stepObject.has(N_DYNAMIC_CONTEXTS)) {
                JSONArray contexts = stepObject.getJSONArray(N_DYNAMIC_CONTEXTS);
                int n = contexts.length();
                if (n > 0) {
                    dynamicContexts = new ArrayList<>();
                    dynamicCandidateBeacons = new ContextBeaconList();
                    for (int i = 0; i < n; i++) {
                        JSONObject context = contexts.getJSONObject(i);
                        // A dynamic context without a beacons array is still kept for matching but
                        // adds no candidate beacons.
                        if (context.has("beacons")) {
                            JSONArray beaconsJson = context.getJSONArray("beacons");
                            int m = beaconsJson.length();
                            if (m > 0) {
                                for (int j = 0; j < m; j++) {
                                    dynamicCandidateBeacons.add(new ContextBeacon(beaconsJson.getJSONObject(j)));
                                }
                            }
                        }
                        dynamicContexts.add(new ContextBeaconDynamic(context));
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing at that point, and the lists filled so far are kept,
            // so the step can run with only part of its contexts.
            logger.error("Error in initProps parsing step {} error: {}", stepObject, e.getLocalizedMessage());
        }
    }

    @Override
    public int evaluate(EnvironmentInput environmentInput, boolean detectionsEnabled) {
        // A disabled step neither starts its lifetime nor expires.
        if (!enabled) return STEP_NO_CHANGE;
        long now = environmentInput.getNow();
        int result = STEP_NO_CHANGE;
        // Expiry is only tested from the second evaluation on, and a non-positive timeToLive never
        // expires. For example, activation at 10000 with timeToLive 60000 expires on the first
        // evaluation whose now is above 70000.
        if (activationTime < 0) {
            activationTime = now; // start counting lifetime of this instance from first evaluation
        } else if (timeToLive > 0 && now > activationTime + timeToLive) {
            activationTime = -1; // this step instance has expired
            result = STEP_EXPIRED;
        }
        // shared by the static and dynamic checks: once a remembered context is seen, acceptance is not restarted
        boolean contextRemembered = false;
        // An expired step skips both checks, so its window is cleared at the end.
        if (result == STEP_NO_CHANGE && detectionsEnabled) {
            BeaconData beacons = environmentInput.getBeaconsReceived();
            if (beacons != null && !beacons.isEmpty() && staticContexts != null && !staticContexts.isEmpty()) {
                DetectedBeacon anyMatching = null;
                for (DetectedBeacon detected : beacons.getAll()) {
                    // Once matched, the remaining beacons are still iterated but no longer
                    // matched, so the parameters saved are those of the first beacon that
                    // completed.
                    if (result == STEP_NO_CHANGE && checkStatic(detected)) {// check static beacons w/ plain matching
                        if (timeToAccept > 0) {
                            // require detection at multiple points in time to this beacon before accceptance
                            if (firstDetectionTime < 0) {
                                // The first matching beacon opens the window. Later beacons in the
                                // same pass then go to the else branch, because firstDetectionTime
                                // is now set.
                                activateStaticAcceptance(detected);
                            } else {
                                // Keeps the first matching beacon seen while a window is open, so
                                // the window can be reopened after the loop if the remembered
                                // beacon is not in this batch.
                                if (anyMatching == null) anyMatching = detected;
                                if (firstDetectedStatic != null && firstDetectedStatic.matchesDetectedBeacon(detected)) {
                                    contextRemembered = true;
                                    long timeReceived = detected.getLastDetectedAt();
                                    // The detection must come strictly after the window end. With
                                    // firstDetectionTime 1000 and timeToAccept 30000, a sighting
                                    // at 31000 still waits and one at 31001 matches.
                                    long tta = firstDetectionTime + timeToAccept;
                                    if (timeReceived > tta) {
                                        result = STEP_MATCHED;
                                    }
                                }
                            }
                        } else {
                            // Without a delay, any single matching beacon fulfils the step.
                            result = STEP_MATCHED;
                        }
                        if (result == STEP_MATCHED) {
                            saveDynamicParametersForStatic(detected);
                        }
                    }
                }
                // The remembered beacon was absent from this batch, so the window restarts on
                // another matching beacon and the elapsed wait is lost. This also takes over a
                // window held by a dynamic context, since firstDetectedStatic is null then.
                if (anyMatching != null && !contextRemembered) {
                    activateStaticAcceptance(anyMatching);
                }
            }
        }
        // dynamic match check, but only if there is no result from static check
        if (result == STEP_NO_CHANGE && detectionsEnabled) {
            List<ContextBeaconDynamic> dynamic = environmentInput.getDynamicContext();
            if (dynamic != null && !dynamic.isEmpty() && dynamicContexts != null && !dynamicContexts.isEmpty()) {
                ContextBeaconDynamic anyMatching = null;
                for (ContextBeaconDynamic detected : dynamic) {
                    // Every received context is compared with every configured one, and the result
                    // test stops further matching once one pair completes.
                    for (ContextBeaconDynamic dc : dynamicContexts) {
                        if (result == STEP_NO_CHANGE && dc.matchesDynamic(detected)) {// check dynamic beacons
                            logger.debug("Dynamic context matching, first detection time {}, firstDetectionDynamic {}", TimeUtil.msSinceEpochToString(firstDetectionTime), firstDetectedDynamic);
                            if (timeToAccept > 0) {
                                if (firstDetectionTime < 0) {
                                    // The window opens on the received context's own time, not on
                                    // now.
                                    activateDynamicAcceptance(detected);
                                } else { // already activated, check timing
                                    if (anyMatching == null) anyMatching = detected;
                                    // The remembered copy carries only operator and vehicle, as
                                    // set in activateDynamicAcceptance.
                                    if (firstDetectedDynamic != null && firstDetectedDynamic.matchesDynamic(detected)) {
                                        contextRemembered = true;
                                        // Same strict comparison as the static case, measured on
                                        // the received context's time.
                                        if (detected.getTime() > firstDetectionTime + timeToAccept) {
                                            result = STEP_MATCHED;
                                        }
                                    }
                                }
                            } else { // no timing requirement
                                result = STEP_MATCHED;
                            }
                            if (result == STEP_MATCHED) {
                                saveDynamicParametersForDynamic(detected);
                            }
                        }
                    }
                }
                // Same restart as the static case, moving acceptance to a different vehicle when
                // the remembered one is absent; a window held by a static beacon is left to the
                // static check, or the two would keep restarting each other's window.
                if (anyMatching != null && !contextRemembered && firstDetectedStatic == null) {
                    activateDynamicAcceptance(anyMatching);
                }
            }
        }
        // Only the window start is cleared here. The remembered beacon or vehicle stays set until
        // the next activation overwrites it, and with firstDetectionTime back at -1 the next match
        // opens a fresh window.
        if ((result == STEP_MATCHED || result == STEP_EXPIRED) && firstDetectionTime > 0) {
            // reset step if it fulfilled or if expired
            firstDetectionTime = -1;
        }
        return result;
    }

    @Override
    public JSONObject getStateJson() {
        JSONObject obj = super.getStateJson();
        Gson gson = new Gson();
        try {
            if (firstDetectionTime > -1) obj.put(N_FIRST_DETECTION_TIME, firstDetectionTime);
            // Gson turns the remembered context into JSON text, which is reparsed into a
            // JSONObject so it can be nested in the state. setState rebuilds it through the
            // JSONObject constructor.
            if (firstDetectedStatic != null) obj.put(N_FIRST_DETECTED_STATIC, new JSONObject(gson.toJson(firstDetectedStatic)));
            if (firstDetectedDynamic != null) obj.put(N_FIRST_DETECTED_DYNAMIC, new JSONObject(gson.toJson(firstDetectedDynamic)));
        } catch (JSONException je) {
            logger.error("Error in getStateJson of step {}: {}", order, je.getLocalizedMessage());
        }
        return obj;
    }

    @Override
    protected void setState(JSONObject state) {
        super.setState(state);
        try {
            logger.debug("Setting beacon state variables on step {} using object {}", order, state.toString());
            // Each field is written to the state only when set, so a field missing from the state
            // keeps its current value instead of being reset.
            if (state.has(N_FIRST_DETECTION_TIME)) firstDetectionTime = state.getLong(N_FIRST_DETECTION_TIME);
            if (state.has(N_FIRST_DETECTED_STATIC)) {
                JSONObject first = state.getJSONObject(N_FIRST_DETECTED_STATIC);
                firstDetectedStatic = new ContextBeacon(first);
            }
            if (state.has(N_FIRST_DETECTED_DYNAMIC)) {
                JSONObject firstD = state.getJSONObject(N_FIRST_DETECTED_DYNAMIC);
                firstDetectedDynamic = new ContextBeaconDynamic(firstD);
            }
        } catch (JSONException je) {
            logger.error("Error in setCommonState of step {}: {}", order, je.getLocalizedMessage());
        }
    }

    @Override
    public ExpectedInputSpec getExpectedInput(long timeNow) {
        if (!enabled) return new ExpectedInputSpec(-1); // indicate that this step doesn't require any inputs since it's been disabled
        long exp = -1;
        // The deadline is the expiry time while it is still ahead, otherwise -1. For example,
        // activationTime 1000 and timeToLive 5000 give 6000 when asked at 3000, and -1 when asked
        // at 7000.
        if (activationTime + timeToLive > timeNow) exp = activationTime + timeToLive;
        ExpectedInputSpec ret = new ExpectedInputSpec(exp);
        // Static beacons are only flagged, while dynamic candidates are passed as the list
        // collected at parse time.
        if (staticContexts != null && !staticContexts.isEmpty()) ret.setStaticBeacon();
        if (dynamicCandidateBeacons != null && !dynamicCandidateBeacons.isEmpty()) ret.setDynamicBeacons(dynamicCandidateBeacons);
        return ret;
    }

    private boolean checkStatic(DetectedBeacon detected) {
        boolean match = false;
        if (staticContexts != null) {
            int n = staticContexts.size();
            if (n > 0) {
                int i = 0;
                // True when any configured static context matches; the loop stops at the first
                // hit.
                do {
                    if (staticContexts.get(i).matchesDetectedBeacon(detected)) match = true;
                    i++;
                } while (i < n && !match);
            }
            logger.debug("Detected beacon {} matching step {} result: {}", detected, order, match);
        }
        return match;
    }

    private void activateStaticAcceptance(DetectedBeacon detected) {
        firstDetectionTime = detected.getLastDetectedAt();
        // Copies only the identifier, major and minor of the detected beacon, and drops any
        // remembered vehicle.
        firstDetectedStatic = new ContextBeacon(detected.getIdentifier(), detected.getMajor(), detected.getMinor());
        firstDetectedDynamic = null;
    }

    private void activateDynamicAcceptance(ContextBeaconDynamic detected) {
        firstDetectionTime = detected.getTime();
        // Keeps only operator and vehicle of the received context, and drops any remembered
        // beacon.
        firstDetectedDynamic = new ContextBeaconDynamic();
        firstDetectedDynamic.setOperator(detected.getOperator());
        firstDetectedDynamic.setVehicle(detected.getVehicle());
        firstDetectedStatic = null;
    }

    private void saveDynamicParametersForStatic(DetectedBeacon detected) {
        try {
            // Values are stored as strings under fixed keys, overwriting those of earlier matches.
            // The time key is shared with the dynamic variant.
            dynamicParameters.put("regionIdentifier", detected.getIdentifier());
            dynamicParameters.put("major", String.valueOf(detected.getMajor()));
            dynamicParameters.put("minor", String.valueOf(detected.getMinor()));
            dynamicParameters.put("confidence", String.valueOf(detected.getConfidence()));
            dynamicParameters.put("time", String.valueOf(detected.getLastDetectedAt()));
        } catch (JSONException e) {
            logger.error("JSONException in saving dynamic parameters for static context in step {}: {}", getOrder(), e.getLocalizedMessage());
        }
    }

    private void saveDynamicParametersForDynamic(ContextBeaconDynamic detected) {
        try {
            dynamicParameters.put("lineType", detected.getLineType());
            dynamicParameters.put("lineName", detected.getLineName());
            // shortName is written only when present, so a value from an earlier match can remain
            // under that key.
            if (detected.hasShortName()) dynamicParameters.put("shortName", detected.getShortName());
            dynamicParameters.put("direction", String.valueOf(detected.getDirection()));
            dynamicParameters.put("progress", String.valueOf(detected.getProgress()));
            dynamicParameters.put("operator", detected.getOperator());
            dynamicParameters.put("vehicle", detected.getVehicle());
            dynamicParameters.put("time", String.valueOf(detected.getTime()));
        } catch (JSONException e) {
            logger.error("JSONException in saving dynamic parameters dynamic context in step {}: {}", getOrder(), e.getLocalizedMessage());
        }
    }

    @Override
    public int getCategory() {
        return STEP_CATEGORY_RULE;
    }
}
