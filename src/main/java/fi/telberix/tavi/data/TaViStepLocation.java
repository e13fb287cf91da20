/*
 * Decides whether a campaign step is fulfilled by the device being inside a circular area, read
 * from the step JSON as latitude, longitude and radius. evaluate compares the latest location from
 * the environment input with the circle. When an acceptance delay is set, it needs a later fix
 * inside the circle once the delay has passed since the first fix. The window start goes through
 * getStateJson and setState, and a match records the area identifier and the fix time in
 * dynamicParameters.
 */
package fi.telberix.tavi.data;

import android.location.Location;

import com.braterel.travelsense.local_tripchain.AreaFinder;
import com.braterel.travelsense.local_tripchain.AreaResult;

import fi.telberix.tavi.utility.EnvironmentInput;

import org.json.JSONException;
import org.json.JSONObject;

public class TaViStepLocation extends TaViStep {

    public static final String DYNAMIC_PARAMETER_AREA = "area";

    /**
     * Milliseconds required after the first fix inside the circle; -1 or 0 accepts the first fix.
     */
    private long timeToAccept = -1;
    /**
     * Time of the first fix inside the circle in the open window, or -1 when no window is open.
     */
    private long firstDetectionTime = -1;

    /**
     * Stays null unless the step describes a complete CIRCULAR area. In that case evaluate never
     * matches, and getExpectedInput asks for no location.
     */
    private Location centroid = null;
    /**
     * Radius in metres, compared with the distance from Location.distanceTo.
     */
    private int radius = -1;
    private AreaFinder mAreaFinder;

    public TaViStepLocation(JSONObject stepData, int index) {
        super(stepData, index);
        myType = STEP_LOCATION;
        initTypeProps();
    }

    private void initTypeProps() {
        try {
            if (stepObject.has("timeToAccept")) timeToAccept = stepObject.getLong("timeToAccept") * 1000;
            // Any other areaType, or a missing coordinate or radius, leaves the step without an
            // area.
            if (stepObject.has("areaType") && stepObject.getString("areaType").equals("CIRCULAR")
                    && stepObject.has("latitude") && stepObject.has("longitude") && stepObject.has("radius")) {
                centroid = new Location("");
                centroid.setLatitude(stepObject.getDouble("latitude"));
                centroid.setLongitude(stepObject.getDouble("longitude"));
                radius = stepObject.getInt("radius");
            }
        } catch (JSONException e) {
            logger.error("Error in TaViStepLocation initProps parsing step {} error: {}", stepObject, e.getLocalizedMessage());
        }
    }

    @Override
    public int evaluate(EnvironmentInput environmentInput, boolean detectionsEnabled) {
        if (!enabled) return STEP_NO_CHANGE;
        long now = environmentInput.getNow();
        int result = STEP_NO_CHANGE;
        // Same lifetime rule as the beacon step: expiry is tested only from the second evaluation
        // on.
        if (activationTime < 0) {
            activationTime = now; // start counting lifetime of this instance from first evaluation
        } else if (timeToLive > 0 && now > activationTime + timeToLive) {
            activationTime = -1; // this step instance has expired
            result = STEP_EXPIRED;
        }
        if (result == STEP_NO_CHANGE) {
            Location lastLocation = environmentInput.getLocation();
            if (lastLocation != null && centroid != null) {
                logger.debug("Location step found distance: {}", centroid.distanceTo(lastLocation));
                // Inclusive, so a fix exactly radius metres away counts as inside.
                if (centroid.distanceTo(lastLocation) <= radius) {
                    if (timeToAccept > 0) {
                        if (firstDetectionTime < 0) {
                            // The window opens on the fix's own time. A later fix outside the
                            // circle does not close it; only a match or expiry clears it.
                            firstDetectionTime = lastLocation.getTime();
                        } else {
                            // Example: with the first fix at 5000 and timeToAccept 60000, a fix
                            // inside the circle timed after 65000 matches.
                            if (lastLocation.getTime() > firstDetectionTime + timeToAccept) {
                                result = STEP_MATCHED;
                            }
                        }
                    } else {
                        result = STEP_MATCHED;
                    }
                    if (result == STEP_MATCHED) {
                        saveDynamicParametersForLocation(lastLocation);
                    }
                }
            }
        }
        if ((result == STEP_MATCHED || result == STEP_EXPIRED) && firstDetectionTime > 0) {
            // reset step if it fulfilled or if expired
            firstDetectionTime = -1;
        }
        return result;
    }

    private void saveDynamicParametersForLocation(Location location) {
        try {
            // Without a context no parameters are written, but the match still stands.
            if (mContext != null) {
                // Fetched once and reused for later matches.
                if (mAreaFinder == null) mAreaFinder = AreaFinder.getInstance(mContext);
                AreaResult res = mAreaFinder.getArea(location.getLatitude(), location.getLongitude());
                // Stores the identifier of the area that contains the fix, as text.
                dynamicParameters.put(DYNAMIC_PARAMETER_AREA, String.valueOf(res.getId()));
                dynamicParameters.put("time", String.valueOf(location.getTime()));
            }
        } catch (JSONException e) {
            logger.error("JSONException in saving dynamic parameters for location context in step {}: {}", getOrder(), e.getLocalizedMessage());
        }
    }

    @Override
    public ExpectedInputSpec getExpectedInput(long timeNow) {
        if (!enabled) return new ExpectedInputSpec(-1); // indicate that this step doesn't require any inputs since it's been disabled
        long exp = -1;
        // Same deadline rule as the beacon step: expiry time while it is still ahead, otherwise
        // -1.
        if (activationTime + timeToLive > timeNow) exp = activationTime + timeToLive;
        ExpectedInputSpec spec = new ExpectedInputSpec(exp);
        if (centroid != null) spec.setLocation();
        return spec;
    }

    @Override
    public JSONObject getStateJson() {
        JSONObject obj = super.getStateJson();
        try {
            // Written only while a window is open, so setState keeps the current value when the
            // key is absent.
            if (firstDetectionTime > -1) obj.put("firstDetectionTime", firstDetectionTime);
        } catch (JSONException je) {
            logger.error("Error in getStateJson of step {}: {}", order, je.getLocalizedMessage());
        }
        return obj;
    }

    @Override
    protected void setState(JSONObject state) {
        super.setState(state);
        try {
            if (state.has("firstDetectionTime")) firstDetectionTime = state.getLong("firstDetectionTime");
        } catch (JSONException je) {
            logger.error("Error in setCommonState of step {}: {}", order, je.getLocalizedMessage());
        }
    }

    @Override
    public int getCategory() {
        return STEP_CATEGORY_RULE;
    }
}
