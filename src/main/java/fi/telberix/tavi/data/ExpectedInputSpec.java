/*
 * Records what input is awaited at a given time: static beacons, a location, and/or a list of
 * dynamic beacon contexts. The setters can only switch the two flags on, never off.
 */
package fi.telberix.tavi.data;

public class ExpectedInputSpec
{
    private long when;
    private boolean waitingForStaticBeacons = false;
    /**
     * Stays null until setDynamicBeacons is called; hasDynamicContexts treats null and an empty
     * list the same way.
     */
    private ContextBeaconList dynamicBeacons = null;
    private boolean waitingForLocation = false;

    public ExpectedInputSpec(long when)
    {
        this.when = when;
    }

    public void setWhen(long when) { this.when = when; }
    public void setStaticBeacon() {
        this.waitingForStaticBeacons = true;
    }
    public void setLocation() { this.waitingForLocation = true; }
    public void setDynamicBeacons(ContextBeaconList dyn) {
        this.dynamicBeacons = dyn;
    }

    public long getWhen() { return this.when; }
    public boolean expectStaticBeacon() { return this.waitingForStaticBeacons; }
    public boolean expectLocation() {
        return this.waitingForLocation;
    }
    public boolean hasDynamicContexts() { return dynamicBeacons != null && !dynamicBeacons.isEmpty(); }
    public ContextBeaconList getDynamicContexts() { return this.dynamicBeacons; }

    /**
     * Each awaited input is listed only when it is expected, and the dynamic contexts are appended
     * through the list object's own toString.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[ExpectedInputSpec: when=").append(when).append(", ");
        if(waitingForStaticBeacons) {
            sb.append("Waiting for static beacons, ");
        }
        if(waitingForLocation) {
            sb.append("Waiting for location, ");
        }
        if(hasDynamicContexts()) {
            sb.append("Dynamic contexts=").append(dynamicBeacons);
        }
        sb.append("]");
        return sb.toString();
    }
}
