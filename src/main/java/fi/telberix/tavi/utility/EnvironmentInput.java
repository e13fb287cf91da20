/*
 * Carries a single event into the app's processing: a timer tick, a beacon scan report, a list of
 * dynamic contexts, a notification event or a location update. The constructor used decides which
 * kind it is. Each constructor sets only the fields of its own event and leaves the rest at null,
 * -1 or false, so a consumer tells the kind by which getter returns a set value. Beacon data and
 * dynamic contexts can still be attached later through their setters.
 */
package fi.telberix.tavi.utility;

import android.location.Location;

import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.TimeUtil;

import fi.telberix.tavi.data.ContextBeaconDynamic;

import java.util.List;

public class EnvironmentInput {
    /**
     * Event time in milliseconds since the epoch; toString leaves it out when it is zero or less.
     */
    private long now;
    private Location location;
    private BeaconData beaconsReceived;
    private List<ContextBeaconDynamic> dynCtxReceived;
    // Notifications
    private int notificationId;
    private boolean deleteNotification;

    public EnvironmentInput(long now) {
        // Timer tick
        this.now = now;
        beaconsReceived = null;
        dynCtxReceived = null;
        location = null;
        // -1 marks "no notification"; toString prints the id only when it is above -1, so a real
        // notification id must be zero or more to show up.
        notificationId = -1;
        deleteNotification = false;
    }

    public EnvironmentInput(long now, BeaconData beacons) {
        // Beacon scanner report
        this.now = now;
        beaconsReceived = beacons;
        dynCtxReceived = null;
        location = null;
        notificationId = -1;
        deleteNotification = false;
    }

    public EnvironmentInput(long now, List<ContextBeaconDynamic> dynCtx) {
        // Dynamic context received from backend service
        this.now = now;
        beaconsReceived = null;
        dynCtxReceived = dynCtx;
        location = null;
        notificationId = -1;
        deleteNotification = false;
    }

    /**
     * The only constructor that sets notificationId and deleteNotification; delete is stored as
     * given and is read back only by getNotificationDelete and toString.
     */
    public EnvironmentInput(long now, int notificationId, boolean delete) {
        // Notification event
        this.now = now;
        beaconsReceived = null;
        dynCtxReceived = null;
        location = null;
        this.notificationId = notificationId;
        deleteNotification = delete;
    }

    public EnvironmentInput(long now, Location location) {
        // Location update
        this.now = now;
        beaconsReceived = null;
        dynCtxReceived = null;
        this.location = location;
        notificationId = -1;
        deleteNotification = false;
    }

    // Getters

    public long getNow() {
        return now;
    }

    /**
     * Lets beacon data be attached after construction, for example to a timer-tick input; any
     * earlier value is replaced, not merged.
     */
    public void setBeaconsReceived(BeaconData beacons) {
        beaconsReceived = beacons;
    }
    public BeaconData getBeaconsReceived() {
        return beaconsReceived;
    }

    public void setDynamicContext(List<ContextBeaconDynamic> dynCtx) {
        dynCtxReceived = dynCtx;
    }
    public List<ContextBeaconDynamic> getDynamicContext() {
        return dynCtxReceived;
    }

    public Location getLocation() {
        return location;
    }

    public int getNotificationId() {
        return notificationId;
    }
    public boolean getNotificationDelete() {
        return deleteNotification;
    }

    /**
     * Builds a one-line summary of only the parts that are set, each followed by ", ". For
     * example, a beacon report at a positive time gives "[EnvironmentInput: <date>: Beacons:
     * <data>, ]".
     */
    @Override
    public String toString() {
        StringBuilder bui = new StringBuilder("[EnvironmentInput: ");
        if (now > 0) {
            bui.append(TimeUtil.msSinceEpochToDateTimeString(now));
            bui.append(": ");
        }
        if (beaconsReceived != null) {
            bui.append("Beacons: ");
            bui.append(beaconsReceived.toString());
            bui.append(", ");
        }
        if (dynCtxReceived != null) {
            bui.append("Dynamic Contexts: ");
            bui.append(dynCtxReceived.toString());
            bui.append(", ");
        }
        if (location != null) {
            bui.append("Location: ");
            bui.append(location.toString());
            bui.append(", ");
        }
        if (notificationId > -1) {
            bui.append("Notification: ");
            bui.append(notificationId);
            if (deleteNotification) {
                bui.append("(delete)");
            }
        }
        bui.append("]");
        return bui.toString();
    }
}
