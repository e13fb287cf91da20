package com.braterel.travelsense.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.DetectedActivity;

public class SensedActivity implements Parcelable, Comparable<SensedActivity> {

    /**
     * Counts the ACT_ codes 0 to 9 below; adding a code means updating this value.
     */
    public static final int NUM_ACTIVITIES = 10;

    public static final int ACT_NOT_SET = 0;
    public static final int ACT_IN_VEHICLE = 1;
    public static final int ACT_ON_BICYCLE = 2;
    public static final int ACT_ON_FOOT = 3;
    public static final int ACT_RUNNING = 4;
    public static final int ACT_STILL = 5;
    public static final int ACT_TILTING = 6;
    public static final int ACT_UNKNOWN = 7;
    public static final int ACT_WALKING = 8;
    public static final int ACT_BEACON = 9;

    private Integer type;
    private Integer confidence;

    /**
     * Generate SenseActivity instance parsing {@link DetectedActivity} instance.
     *
     * @param act Instance of {@link DetectedActivity}.
     */
    public SensedActivity(DetectedActivity act) {
        type = mapTransportType(act.getType());
        confidence = act.getConfidence();
    }

    /**
     * Generate SenseActivity instance using the directly provided data
     *
     * @param type A {@link Integer} defining the type to be set
     * @param confidence A {@link Integer} defining the confidence to be set
     */
    public SensedActivity(Integer type, Integer confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    /**
     * Returns this instance's type
     *
     * @return this instance's data type
     */
    public Integer getType() {
        return type;
    }

    /**
     * Returns this instance's confidence
     *
     * @return this instance's confidence
     */
    public Integer getConfidence() {
        return confidence;
    }

    /**
     * Compares this instance with given one.
     *
     * @return an integer with the obtained value from the comparison
     */
    @Override
    public int compareTo(SensedActivity sa) {
        // Sorting is by descending confidence; subtraction is fine for confidences between 0 and
        // 100.
        return (sa.confidence - confidence);
    }

    /**
     * Returns a string representation of the confidence that this activity has been accurately identified.
     *
     * @return a {@link String} with the confidence within one of these:
     * (a) NOT GOOD, (b) OK, (c) GOOD, (d) EXCELLENT
     */
    public String getConfidenceLevelAsString() {
        return (confidence <= 50) ? "NOT GOOD" : ((confidence <= 75) ? "OK" :
                ((confidence < 90) ? "GOOD" : "EXCELLENT"));
    }

    /**
     * Compares this instance with given {@link SensedActivity}'s data.
     *
     * @param sa A {@link SensedActivity} instance
     * @return A {@link Boolean} defining whether the two instances' data are equal or not
     */
    public boolean equals(SensedActivity sa) {
        // Integer values are compared with ==, that is, by reference, so this is only reliable for
        // values inside the boxed cache of -128 to 127; confidences and type codes fall within it.
        return sa != null && type == sa.type && confidence == sa.confidence;
    }

    /**
     * Compares this instance with given {@link Object}'s data.
     *
     * @return a boolean defining whether the {@link SensedActivity} and the {@link Object}
     * data match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality ignores nothing but type and confidence; hashCode below uses the same two
        // fields.
        if (o == null || getClass() != o.getClass()) return false;
        return equals((SensedActivity) o);
    }

    /**
     * Generates and returns a hash code for this instance.
     *
     * @return a hash code for this instance
     */
    @Override
    public int hashCode() {
        // Unboxing throws NullPointerException if either field was built as null through the
        // Integer constructor.
        long ltype = type, lconfidence = confidence;
        int result = (int)(ltype ^ (ltype >>> 32));
        result = 31 * result + (int)(lconfidence ^ (lconfidence >>> 32));
        return result;
    }

    /**
     * Returns a {@link String} representation of this instance's activity type.
     *
     * @return a {@link String} representation of this instance's activity type.
     */
    public String getActivityString() {
        switch (type) {
            case ACT_NOT_SET:
                return "Not set";
            case ACT_IN_VEHICLE:
                return "Vehicle";
            case ACT_ON_BICYCLE:
                return "On bicycle";
            case ACT_ON_FOOT:
                return "On foot";
            case ACT_RUNNING:
                return "Running";
            case ACT_STILL:
                return "Still";
            case ACT_TILTING:
                return "Tilting";
            case ACT_UNKNOWN:
                return "Unknown";
            case ACT_WALKING:
                return "Walking";
            case ACT_BEACON:
                return "Beacon";
            default:
                return "UNIDENTIFIABLE_ACTIVITY: " + type;
        }
    }

    /**
     * Creates a {@link WritableMap} holding this instance
     * @return A WritableMap holding this instance
     */
    public WritableMap toMap() {
        WritableMap map = Arguments.createMap();
        map.putInt("activity", this.type);
        map.putInt("confidence", this.confidence);
        return map;
    }

    /**
     * Returns a {@link String} representation of this instance.
     *
     * @return a {@link String} representation of this instance
     */
    @Override
    public String toString() {
        return getActivityString() + " " + confidence + "%";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in createFromParcel: type first, then confidence.
        out.writeInt(type);
        out.writeInt(confidence);
    }

    public static final Parcelable.Creator<SensedActivity> CREATOR = new Parcelable.Creator<SensedActivity>() {
        @Override
        public SensedActivity createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt is the type, as
            // written.
            return new SensedActivity(in.readInt(), in.readInt());
        }

        @Override
        public SensedActivity[] newArray(int size) {
            return new SensedActivity[size];
        }
    };

    /**
     * Maps the {@link DetectedActivity} activity descriptor to our {@link SensedActivity}
     * descriptor.
     *
     * @param actIn A {@link Integer} holding the value of the {@link DetectedActivity}
     *              that needs to be mapped to a {@link SensedActivity} type.
     * @return A {@link Integer} holding the value of the {@link SensedActivity} that matches the
     * {@link DetectedActivity} input value.
     */
    private Integer mapTransportType(Integer actIn) {
        // Google activity codes are translated because the ACT_ values use a different numbering;
        // unmapped codes become ACT_NOT_SET.
        switch (actIn) {
            case DetectedActivity.ON_BICYCLE:
                return ACT_ON_BICYCLE;
            case DetectedActivity.IN_VEHICLE:
                return ACT_IN_VEHICLE;
            case DetectedActivity.ON_FOOT:
                return ACT_ON_FOOT;
            case DetectedActivity.STILL:
                return ACT_STILL;
            case DetectedActivity.TILTING:
                return ACT_TILTING;
            case DetectedActivity.UNKNOWN:
                return ACT_UNKNOWN;
            case DetectedActivity.WALKING:
                return ACT_WALKING;
            case DetectedActivity.RUNNING:
                return ACT_RUNNING;
            default:
                return ACT_NOT_SET;
        }
    }
}
