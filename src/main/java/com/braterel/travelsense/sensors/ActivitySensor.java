/*
 * Feeds activity-recognition results into the SensorFilter. The constructor builds a broadcast
 * PendingIntent for a package-scoped action, registers a non-exported receiver for that action and
 * requests updates from Play services. Each result is filtered, sorted, cut to at most three
 * entries and handed on as an ActivityData. If the request fails for lack of permission, the
 * current permission states are recorded, and checkPermissionChange retries once either state
 * differs. disconnect removes the updates and unregisters the receiver.
 */
package com.braterel.travelsense.sensors;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.ActivityData;
import com.braterel.travelsense.util.JSONConfig;
import com.braterel.travelsense.util.SensedActivity;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public class ActivitySensor {
    private Logger logger;
    private JSONConfig mJsonConfig;
    private ActivityRecognitionClient mActivityRecognitionClient;
    private PendingIntent mCallbackIntent;
    private LocationService mLocationService;
    private SensorFilter mSensorFilter;
    private String detectedActivityUpdate;
    /**
     * Set only by the start-failure callback and cleared by checkPermissionChange before it
     * retries; while false, checkPermissionChange does nothing.
     */
    private boolean noPermission = false;
    /**
     * Permission results captured at the failed start, kept only for comparison with later checks.
     */
    private int androidPermissionState;
    private int googlePermissionState;

    public ActivitySensor(LocationService locationService, SensorFilter sensorFilter) {
        mLocationService = locationService;
        mSensorFilter = sensorFilter;

        mJsonConfig = JSONConfig.getInstance(mLocationService);
        logger = LoggerManager.getLogger(ActivitySensor.class);

        // Create the ActivityRecognitionClient
        mActivityRecognitionClient = new ActivityRecognitionClient(mLocationService);

        // The same action string is used for the outgoing Intent and for the receiver's
        // IntentFilter, so the two must stay identical.
        detectedActivityUpdate = mLocationService.getPackageName() + ":com.braterel.travelsense.DETECTED_ACTIVITY_UPDATE";
        Intent intent = new Intent(detectedActivityUpdate);
        // Restricting the intent to this package lets the broadcast reach the receiver, which is
        // registered as not exported.
        intent.setPackage(mLocationService.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 on, a PendingIntent must state whether it is mutable; mutable lets
            // Play services attach the recognition result extras to the broadcast.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        mCallbackIntent = PendingIntent.getBroadcast(mLocationService, 9002, intent, flags);

        // The receiver is registered before updates are requested, so the first result has a
        // listener.
        ContextCompat.registerReceiver(mLocationService, detectedActivitiesReceiver, new IntentFilter(detectedActivityUpdate), ContextCompat.RECEIVER_NOT_EXPORTED);
        startActivityRecognitionUpdates();
    }

    /** Called when a new Activity detection update is available.
     */
    private BroadcastReceiver detectedActivitiesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the intent contains an update
            if (ActivityRecognitionResult.hasResult(intent)) {
                // Get the update
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                List<DetectedActivity> detectedActivities = result.getProbableActivities();
                List<SensedActivity> outgoingActivities = new ArrayList<>();
                for (DetectedActivity da : detectedActivities) {
                    // ON_FOOT entries are dropped; every other detected type is kept.
                    if (da.getType() != DetectedActivity.ON_FOOT) {
                        outgoingActivities.add(new SensedActivity(da));
                    }
                }
                // SensedActivity's ordering decides which three entries survive the cut below.
                Collections.sort(outgoingActivities);
                // A report is passed on even when every entry was filtered out; it then holds only
                // the result time.
                ActivityData report = new ActivityData(result.getTime());
                // takes either all available activities or the top three, whatever is fewer
                for (int i = 0; i < Math.min(outgoingActivities.size(),3); i++) {
                    report.add(outgoingActivities.get(i));
                }

                mSensorFilter.addActivity(report);
            }
        }
    };

    /** Must be called when permission status changes
     */
    public void checkPermissionChange() {
        // Check for permission
        if (noPermission) {
            // Any difference counts, whether a grant or a revocation. If permission is still
            // missing, the retried request fails again and the failure callback sets noPermission
            // back to true.
            if (androidPermissionState != ActivityCompat.checkSelfPermission(mLocationService, android.Manifest.permission.ACTIVITY_RECOGNITION)
                    || googlePermissionState != ActivityCompat.checkSelfPermission(mLocationService, "com.google.android.gms.permission.ACTIVITY_RECOGNITION")) {
                noPermission = false;
                startActivityRecognitionUpdates();
            }
        }
    }

    /**
     * Registers for activity recognition updates using
     * {@link com.google.android.gms.location.ActivityRecognitionClient#requestActivityUpdates(long, PendingIntent)}.
     * Registers success and failure callbacks.
     */
    private void startActivityRecognitionUpdates() {
        // The configured interval is in seconds, so a value of 10 becomes a request for 10000 ms.
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(mJsonConfig.getIntConfig("activityInterval") * 1000, mCallbackIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                logger.debug("Activityrecognition start successful");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                logger.warn("Activityrecognition start failed: {}", e.getMessage());
                // Only a failure whose message contains this phrase marks the permission as
                // missing; any other failure is just logged.
                if (Objects.requireNonNull(e.getMessage()).contains("requires the ACTIVITY_RECOGNITION permission")) {
                    noPermission = true;
                    androidPermissionState = ActivityCompat.checkSelfPermission(mLocationService, android.Manifest.permission.ACTIVITY_RECOGNITION);
                    googlePermissionState = ActivityCompat.checkSelfPermission(mLocationService, "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
                }
            }
        });
    }

    private void stopActivityRecognitionUpdates() {
        // Removal is keyed on the same PendingIntent that was used for the request, which is why
        // one instance is kept in a field.
        Task<Void> task = mActivityRecognitionClient.removeActivityUpdates(mCallbackIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                logger.debug("Activityrecognition stop successful");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                logger.warn("Activityrecognition stop failed: {}", e.getMessage());
            }
        });
    }

    public void disconnect() {
        stopActivityRecognitionUpdates();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so disconnect can run only once per instance.
        mLocationService.unregisterReceiver(detectedActivitiesReceiver);
        logger.debug("ActivitySensor stopped");
    }
}
