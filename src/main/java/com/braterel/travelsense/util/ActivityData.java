/*
 * Holds the activity readings sensed at one timestamp as an ordered list of SensedActivity
 * entries, and converts them for logging, the React Native bridge and Android parcels. Entries are
 * added through the add overloads and read back by index; an out-of-range index gives null or 0.
 * Equality and hashing look only at the list, in order, and not at the time.
 */
package com.braterel.travelsense.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityData implements Parcelable {
    private Long activityTime = 0L;
    private ArrayList<SensedActivity> activities = new ArrayList<>();

    public ActivityData(long timestamp) {
        this.activityTime = timestamp;
    }

    public void add(int type, int confidence) {
        activities.add(new SensedActivity(type, confidence));
    }

    public void add(DetectedActivity detectedActivity) {
        activities.add(new SensedActivity(detectedActivity));
    }

    public void add(SensedActivity sensedActivity) {
        activities.add(sensedActivity);
    }

    public int numOfDataEntries() {
        return activities != null ? activities.size() : 0;
    }

    /**
     * Valid indices run from 0 to numOfDataEntries()-1. Any other index, including -1, returns
     * null instead of throwing.
     */
    public SensedActivity getSensedActivity(int entryNum) {

        if (entryNum > -1 && entryNum < numOfDataEntries()) {
            return activities.get(entryNum);
        } else {
            return null;
        }
    }

    public int getTypeOfSensedActivity(int entryNum) {
        SensedActivity sensedActivity = getSensedActivity(entryNum);
        return sensedActivity == null ? 0 : sensedActivity.getType();
    }

    public int getConfidenceOfSensedActivity(int entryNum) {
        SensedActivity sensedActivity = getSensedActivity(entryNum);
        return sensedActivity == null ? 0 : sensedActivity.getConfidence();
    }

    public List<SensedActivity> getAll() {
        return activities;
    }

    public Long getTime() {
        return activityTime;
    }

    public void setTime(long timestamp) { activityTime = timestamp; }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(TimeUtil.msSinceEpochToString(activityTime));
        str.append(": ");
        for (int i = 0; i < numOfDataEntries(); i++) {
        SensedActivity sensedActivity = getSensedActivity(i);
        if (i > 0) str.append("\n");
              str.append(sensedActivity.toString());
        }
        return str.toString();
    }

    public WritableMap toMap() {
        WritableMap obj = Arguments.createMap();
        // The millisecond time goes out as a double because the bridge map has no long type;
        // values below 2^53 convert exactly. The activities key is added only when at least one
        // entry exists.
        obj.putDouble("time", activityTime);
        if (this.numOfDataEntries() > 0) {
            WritableArray activities = Arguments.createArray();
            for (int i = 0; i < this.numOfDataEntries(); i++) {
                activities.pushMap(getSensedActivity(i).toMap());
            }
            obj.putArray("activities", activities);
        }
        return obj;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivityData other = (ActivityData) o;

        // Two instances with the same activities in the same order are equal even if their times
        // differ.
        if (this.activities.size() != other.activities.size()) return false;
        List<SensedActivity> activities = this.getAll();
        List<SensedActivity> otherActivities = other.getAll();

        for (int i = 0; i<activities.size(); i++){
            SensedActivity activity = activities.get(i);
            if (!activity.equals(otherActivities.get(i)))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        List<SensedActivity> activities = this.getAll();
        int result = 0;
        for (int i = 0; i<activities.size(); i++){
            SensedActivity activity = activities.get(i);
            long temp = activity.hashCode();
            // Each entry's hash is folded in with the usual 31 multiplier. For entries hashing to
            // 1 and then 2, the result is 31*1+2 = 33.
            result = 31 * result + (int) (temp ^ (temp >>> 32));
        }

        return result;
    }

    public static final Parcelable.Creator<ActivityData> CREATOR = new Parcelable.Creator<ActivityData>() {
        @Override
        public ActivityData createFromParcel(Parcel in) {
            // The parcel is read in the order writeToParcel writes it: the time first, then the
            // typed list. Changing one side needs the same change on the other.
            ActivityData instance = new ActivityData(in.readLong());
            instance.activities = in.createTypedArrayList(SensedActivity.CREATOR);
            return instance;
        }

        @Override
        public ActivityData[] newArray(int size) {
            return new ActivityData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(activityTime);
        dest.writeTypedList(activities);
    }

}
