package com.braterel.travelsense.local_tripchain;

import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.SensedActivity;

import java.util.Arrays;

/**
 * Class to calculate the sum of confidence values in ActivityData and return the activity
 * type with the largest sum of confidence values.
 */
public class ActivitySum {
    /**
     * Number of entries summed; entries rejected by range checks are not counted.
     */
    private int count;
    private int[] confidenceSums;

    public ActivitySum() {
        // One slot per activity type
        confidenceSums = new int[SensedActivity.NUM_ACTIVITIES];
        count = 0;
    }

    /**
     * Resets all values back to zero and clears data
     */

    public void reset() {
        Arrays.fill(confidenceSums, 0);
        count = 0;
    }

    /**
     * Add a new entry to the sum.
     */
    public void add(int activityType, int confidence) {
        // Out-of-range types and confidences outside 0..100 are dropped silently.
        if (activityType > -1 && activityType < confidenceSums.length &&
                confidence >= 0 && confidence <= 100) {
            confidenceSums[activityType] += confidence;

            ++count;
        }
    }

    /**
     * Summing each activity type confidence
     */
    public void add(ActivityData data) {
        // No range check here; a type outside 0..9 throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.numOfDataEntries(); i++) {
            SensedActivity sa = data.getSensedActivity(i);
            confidenceSums[sa.getType()] += sa.getConfidence();
            ++count;
        }
    }

    /**
     * Returns the activity type with the largest confidence sum
     *
     * @return The ActivityType.* with the largest summed confidence
     */
    public int getTopActivity() {
        // Ties keep the lower index, and with all sums 0 the result is type 0.
        int maxVal = 0;
        int index = 0;
        for (int i = 0; i < confidenceSums.length; i++) {
            int currentValue = confidenceSums[i];
            if (currentValue > maxVal) {
                maxVal = currentValue;
                index = i;
            }
        }
        return index;
    }

    /**
     * Returns the amount of confidence entries added to the sum
     *
     * @return count
     */
    public int getCount() {
        return count;
    }
}
