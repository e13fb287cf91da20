/*
 * Restarts tracking after the device boots or the app is updated, guided by flags in JSONConfig.
 * Nothing happens unless startOnBoot is set. Then LocationService is started if serviceSwitchedOn
 * is set; otherwise TaViControl is started if taViSwitchedOn is set. At most one of the two is
 * started.
 */
package com.braterel.travelsense.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.braterel.travelsense.bgloc.LocationService;
import com.braterel.travelsense.logging.LoggerManager;

import fi.telberix.tavi.TaViControl;

import org.slf4j.Logger;

public class TSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger logger = LoggerManager.getLogger(TSBroadcastReceiver.class);

        String action = intent.getAction();
        // The action is checked for null first because an intent may carry none. Any other action
        // is ignored.
        if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))) {
            logger.debug("Boot completed or package replaced");

            JSONConfig mJsonConfig = JSONConfig.getInstance(context);

            if (mJsonConfig.getBooleanConfig("startOnBoot")) {
                if (mJsonConfig.getBooleanConfig("serviceSwitchedOn")) {
                    logger.info("Starting service after boot");
                    Intent serviceIntent = new Intent(context, LocationService.class);
                    serviceIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            // Uses the same start path as the sync job: on Android O and later, a
                            // refused foreground start is logged and not retried.
                            context.startForegroundService(serviceIntent);
                        } catch (Exception e) {
                            logger.warn("Not allowed to start a foreground service: {}", e.getLocalizedMessage());
                        }
                    } else {
                        context.startService(serviceIntent);
                    }
                } else if (mJsonConfig.getBooleanConfig("taViSwitchedOn")) {
                    logger.info("Starting TaVi after boot");
                    TaViControl mTaViControl = TaViControl.getInstance(context);
                    mTaViControl.start();
                }
            }
        }
    }
}
