/*
 * Runs as a scheduled job that acts only when serviceSwitchedOn is set in JSONConfig. If
 * LocationService is not running, the job starts it. If it is running and reportPower is set, the
 * job cancels the PowerUtil measurement in progress. In both cases it then broadcasts a local sync
 * request. All work is done synchronously inside onStartJob.
 */
package com.braterel.travelsense.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.logging.LoggerManager;

import org.slf4j.Logger;

public class SynchronizationScheduler extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        Context context = getApplicationContext();
        Logger logger = LoggerManager.getLogger(SynchronizationScheduler.class);

        logger.debug("SynchronizationScheduler onStartJob called");

        JSONConfig mJsonConfig = JSONConfig.getInstance(context);

        if(mJsonConfig.getBooleanConfig("serviceSwitchedOn")) {
            if(LocationService.isRunning()) {
                if(mJsonConfig.getBooleanConfig("reportPower")) {
                    PowerUtil powerUtil = PowerUtil.getInstance(context);
                    powerUtil.cancelMeasurement();
                    logger.debug("Plugged in - current power consumption measurement cancelled");
                }
            } else {
                Intent intent = new Intent(context, LocationService.class);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // On Android O and later a background start must use
                        // startForegroundService, which can throw when the system refuses it. The
                        // failure is only logged, and the sync broadcast below is still sent.
                        context.startForegroundService(intent);
                    } catch (Exception e) {
                        logger.warn("Not allowed to start a foreground service: {}", e.getLocalizedMessage());
                    }
                } else {
                    context.startService(intent);
                }
            }

            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent(InternalBroadcasts.KEY_SYNC_REQUEST));
        }

        // Finishing here without rescheduling, and then returning false, tells the scheduler that
        // no work is left running and no retry is wanted.
        jobFinished(params, false);

        // Answers the question: "Is there still work going on?"
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger logger = LoggerManager.getLogger(SynchronizationScheduler.class);
        logger.warn("ServiceStartScheduler onStopJob called - not expected to happen");
        // Answers the question: "Should this job be retried?"
        return false;
    }
}
