/*
 * Gathers what is uploaded in one batch: a parameter snapshot taken when the packet is built, and
 * trip chains appended through add. It also holds a power report, which stays null until
 * addPowerReport is called. roundValues passes rounding on to each trip chain already added.
 */
package com.braterel.travelsense.local_tripchain;

import android.content.Context;

import com.braterel.travelsense.util.JSONConfig;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProcessedDataPacket {

    @SerializedName("power_report")
    private PowerReport powerReport;
    @SerializedName("trip_chains")
    private List<TripChain> tripChains = new ArrayList<>();
    @SerializedName("parameters")
    private ParameterReport parameterReport;
    @SerializedName("long_history")
    private boolean longHistory;

    public ProcessedDataPacket(Context context) {
        this.parameterReport = new ParameterReport(context);
        JSONConfig config = JSONConfig.getInstance(context);
        // Presence is tested first, so a missing longHistory key yields false without being read
        // as a boolean.
        this.longHistory = config.hasParameter("longHistory") != JSONConfig.CONFIG_NOT_FOUND
                && config.getBooleanConfig("longHistory");
    }

    public void add(TripChain tripChain) {
        this.tripChains.add(tripChain);
    }

    public void addPowerReport(PowerReport powerReport) { this.powerReport = powerReport; }

    public void roundValues() {
        for (TripChain tripChain : tripChains) {
            tripChain.roundValues();
        }
    }
}
