/*
 * Snapshots the app's configuration for the server report. On construction it first updates the
 * location-availability parameters in the shared JSONConfig. Only then does it read the read-only
 * and read-write config strings, so the snapshot already contains those updates.
 */
package com.braterel.travelsense.local_tripchain;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.braterel.travelsense.util.JSONConfig;
import com.google.gson.annotations.SerializedName;

public class ParameterReport {
    @SerializedName("config_ro")
    private String configRO;
    @SerializedName("config_rw")
    private String configRW;

    public ParameterReport(Context context) {
        JSONConfig config = JSONConfig.getInstance(context);
        // With reporting on, locationAvailable becomes Denied without fine location. It becomes
        // WhenInUse on Android 10 (Q) and later when background location is missing. Otherwise it
        // becomes Always, including on older versions where fine location alone is enough.
        if (config.getBooleanConfig("reportSettings")) {
            String locationStatus = "WhenInUse";
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationStatus = "Denied";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                locationStatus = "WhenInUse";
            }else{
                locationStatus = "Always";
            }
            config.putConfig("locationAvailable", locationStatus);
        } else {
            // With reporting off, the two availability values are removed, but only when they are
            // read-write entries; read-only entries are left alone.
            if (config.hasParameter("locationAvailable") == JSONConfig.CONFIG_READ_WRITE) {
                config.removeRWConfigParameter("locationAvailable");
            }
            if (config.hasParameter("beaconsAvailable") == JSONConfig.CONFIG_READ_WRITE) {
                config.removeRWConfigParameter("beaconsAvailable");
            }
        }
        configRO = config.getROConfigForServer();
        configRW = config.getRWConfigForServer();
    }
}
