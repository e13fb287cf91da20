/*
 * Lifecycle contract for a location source: create, start, stop, destroy, report whether started,
 * and switch mode.
 */
package com.braterel.travelsense.bgloc;

public interface LocationProvider {
    void onCreate();

    public boolean isStarted();
    public void onStart();
    public void onStop();
    public void onDestroy();
    public void onSwitchMode(int mode);
}
