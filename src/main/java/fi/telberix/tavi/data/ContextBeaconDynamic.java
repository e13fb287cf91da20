/*
 * Holds a set of line, direction, progress, operator and vehicle attributes plus a trigger
 * timestamp, filled from JSON or through setters. One instance acts as a filter and another as the
 * observed context: matchesDynamic requires each non-null filter field to equal the observed one.
 * It also checks an optional progress range in the filter against the observed single progress
 * value. getCopy duplicates an instance through the setters, and toString renders only the fields
 * that are set.
 */
package fi.telberix.tavi.data;

import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class ContextBeaconDynamic
{
    public static final transient String PT_LINE_TYPE = "lineType";
    public static final transient String PT_LINE_NAME = "lineName";
    public static final transient String PT_SHORT_NAME = "shortName";
    public static final transient String PT_DIRECTION = "direction";
    public static final transient String PT_PROGRESS = "progress";
    public static final transient String PT_OPERATOR = "operator";
    public static final transient String PT_VEHICLE = "vehicle";

    private transient Logger logger = LoggerManager.getLogger(ContextBeaconDynamic.class);

    private String lineType;
    private String lineName;
    private String shortName;
    private Integer direction;
    private Integer progressValue;
    private Integer progressMin;
    private Integer progressMax;
    private String operator;
    private String vehicle;
    /**
     * -1 means no time has been set. getCopy carries the value over, and toString formats it even
     * when it is -1.
     */
    private long triggerTime = -1;

    /**
     * Default constructor which will make ContextBeaconDynamic that matches all input.
     */
    public ContextBeaconDynamic()
    {
        this.lineType = null;
        this.lineName = null;
        this.shortName = null;
        this.direction = null;
        this.progressValue = null;
        this.progressMin = null;
        this.progressMax = null;
        this.operator = null;
        this.vehicle = null;
    }

    /**
     * Keys absent from the JSON leave their field null, which matchesDynamic treats as matching
     * any value. A JSONException stops parsing and is logged, so the fields after the failing key
     * stay null.
     */
    public ContextBeaconDynamic(JSONObject beaconJson) {
        try {
            lineType = beaconJson.has(PT_LINE_TYPE) ?
                    beaconJson.getString(PT_LINE_TYPE) : null;
            lineName = beaconJson.has(PT_LINE_NAME) ?
                    beaconJson.getString(PT_LINE_NAME) : null;
            shortName = beaconJson.has(PT_SHORT_NAME) ?
                    beaconJson.getString(PT_SHORT_NAME) : null;
            direction = beaconJson.has(PT_DIRECTION) ?
                    beaconJson.getInt(PT_DIRECTION) : null;
            operator = beaconJson.has(PT_OPERATOR) ?
                    beaconJson.getString(PT_OPERATOR) : null;
            vehicle = beaconJson.has(PT_VEHICLE) ?
                    beaconJson.getString(PT_VEHICLE) : null;
            // JSON may contain progress information as simple integer or then as a
            // string containing a range
            if(beaconJson.has(PT_PROGRESS)) {
                // An integer becomes the single observed value; a string such as "20-60" is
                // treated as a range and split on '-'.
                Object obj = beaconJson.get(PT_PROGRESS);
                if(obj instanceof Integer) {
                    progressValue = (Integer)obj;
                }
                else if (obj instanceof String) {
                    String[] progress = ((String)obj).split("-");
                    // Only a string that splits into exactly two parts is used, so "50" or
                    // "10-20-30" leave the range unset. Each bound is kept only if it lies within
                    // 0..100. For example, "20-150" sets progressMin to 20 but leaves progressMax
                    // null, and matchesDynamic then skips the range check.
                    if(progress.length == 2) {
                        try {
                            int progMin = Integer.parseInt(progress[0]);
                            int progMax = Integer.parseInt(progress[1]);
                            if(progMin >= 0 && progMin <= 100) {
                                progressMin = progMin;
                            }
                            if(progMax >= 0 && progMax <= 100) {
                                progressMax = progMax;
                            }
                        }
                        catch(NumberFormatException e) {
                            // Both bounds are assigned only after both parse, so "20-x" leaves
                            // progressMin and progressMax null.
                            logger.error("NumberFormatException while processing progress value {}: {}", obj.toString(), e.getLocalizedMessage());
                        }
                    }
                }
            }
        }
        catch(JSONException e) {
            logger.error("JSONException while initializing ContextBeaconDynamic: {}", e.getLocalizedMessage());
        }
    }

    public void setLineType(String lineType) { this.lineType = lineType; }
    public void setLineName(String lineName) { this.lineName = lineName; }
    public void setShortName(String shortName) { this.shortName = shortName; }
    public void setDirection(Integer direction) { this.direction = direction; }
    /**
     * Sets the single value and both range bounds together; getCopy uses this to transfer all
     * three at once.
     */
    public void setProgress(Integer progress, Integer min, Integer max)
    { this.progressValue = progress; this.progressMin = min; this.progressMax = max; }

    public void setOperator(String operator) { this.operator = operator; }
    public void setVehicle(String vehicle) { this.vehicle = vehicle; }

    public void setTime(long msSinceEpoch) {
        this.triggerTime = msSinceEpoch;
    }

    public String getLineType() { return this.lineType; }
    public String getLineName() { return this.lineName; }
    public String getShortName() { return this.shortName; }
    public Integer getDirection() { return this.direction; }
    public Integer getProgress() { return this.progressValue; }
    public String getOperator() { return this.operator; }
    public String getVehicle() { return this.vehicle; }
    public long getTime() { return this.triggerTime; }

    public boolean hasShortName() {
        return shortName != null;
    }

    /**
     * Builds a new instance field by field, including triggerTime, so changes to the copy's fields
     * do not affect this instance.
     */
    public ContextBeaconDynamic getCopy()
    {
        ContextBeaconDynamic cbd = new ContextBeaconDynamic();
        cbd.setLineType(lineType);
        cbd.setLineName(lineName);
        cbd.setShortName(shortName);
        cbd.setDirection(direction);
        cbd.setProgress(progressValue, progressMin, progressMax);
        cbd.setOperator(operator);
        cbd.setVehicle(vehicle);
        cbd.setTime(triggerTime);

        return cbd;
    }

    /**
     * Progress and trigger time are ignored here, so an instance holding only a progress range
     * still counts as empty.
     */
    public boolean isEmpty() {
        return this.lineType == null &&
                this.lineName == null &&
                this.shortName == null &&
                this.direction == null &&
                this.operator == null &&
                this.vehicle == null;
    }

    /**
     * Understands the concept of range: current instance can have progressMin and progressMax
     * whereas the tested context must have progressValue.
     */
    public boolean matchesDynamic(ContextBeaconDynamic testContext)
    {
        // Each non-null field of this instance must equal the matching field of testContext, while
        // null fields accept anything. This is why the default constructor matches all input.
        if(
                (lineType == null || lineType.equals(testContext.lineType)) &&
                        (lineName == null || lineName.equals(testContext.lineName)) &&
                        (shortName == null || shortName.equals(testContext.shortName)) &&
                        (direction == null || direction.equals(testContext.direction)) &&
                        (operator == null || operator.equals(testContext.operator)) &&
                        (vehicle == null || vehicle.equals(testContext.vehicle))
                ) {
            // The range test runs only when this instance has both bounds and testContext has a
            // single value. For example, range [20-60] matches an observed 45 and rejects 70, and
            // a missing observed value matches. This instance's own progressValue is never
            // compared.
            if (progressMin == null || progressMax == null || testContext.progressValue == null) {
                    return true;
            }
            else {
                logger.debug("Testing progress {} at {} against target [{}-{}]", testContext.progressValue,
                        TimeUtil.msSinceEpochToString(testContext.triggerTime),
                        progressMin, progressMax);
                if(testContext.progressValue >= progressMin && testContext.progressValue <= progressMax) {
                    return true;
                }
            }
        }
        return false;
    }

    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("[");
        if (lineType != null) { builder.append("lineType=").append(lineType).append("; "); }
        if (lineName != null) { builder.append("lineName=").append(lineName).append("; "); }
        if (shortName != null) { builder.append("shortName=").append(shortName).append("; "); }
        if (direction != null) { builder.append("direction=").append(direction).append("; "); }
        if (progressValue != null) { builder.append("progress=").append(progressValue).append("; "); }
        // A range prints only when both bounds are set, so a one-sided range left by parsing does
        // not appear.
        if (progressMin != null && progressMax != null) {
            builder.append("progress=[").append(progressMin).append("-").append(progressMax).append("]; ");
        }
        if (operator != null) { builder.append("operator=").append(operator).append("; "); }
        if (vehicle != null) { builder.append("vehicle=").append(vehicle).append("; "); }
        // The time is always appended, even when it is still the unset value -1.
        builder.append("time=").append(TimeUtil.msSinceEpochToDateTimeString(triggerTime));
        builder.append("]");

        return builder.toString();
    }
}
