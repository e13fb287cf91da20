/*
 * Shared setup for the module tests. Each test gets a new stub server created with port 0, a new
 * host, the module created through RNTravelSensePackage, a listener for every event name, and a
 * resumed host activity. Helpers connect the module to the stub server, start tracking by granting
 * the history permission, and find the newest recorded event or reply by its leading label. The
 * server is stopped after each test.
 */
package com.braterel.travelsense;

import com.braterel.travelsense.example.Host;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubs.server.StubServer;

/**
 * The module as the app's JavaScript holds it: created from its package, listening to every
 * event, connected to a stub server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TravelSenseTestBase {

    /**
     * Beacons with this UUID are reported, stored and matched to nearby contexts in the tests,
     * unlike other UUIDs.
     */
    protected static final String TRANSIT_UUID = "dfff7ada-a48a-4f77-aa9a-3a7943641e6c";
    /**
     * The module only listens for the names added in setUp, so an event left out of this list
     * would not appear in host.events.
     */
    protected static final String[] EVENTS = {"location", "activity", "beacon", "error", "service_state",
            "start", "stop", "status_msg", "authorization", "background", "foreground", "loc_pause",
            "loc_resume", "loc_buffer", "act_buffer", "bcn_buffer", "curr_sync_threshold",
            "curr_bcn_sync_threshold", "connectivity_status", "mobility_status", "tripcounter",
            "tavi_debug_msg"};

    protected Host host;
    protected StubServer server;
    protected RNTravelSenseServiceModule module;

    @Before
    public void setUpModule() throws Exception {
        server = new StubServer(0, Paths.get("stubs/server/data"));
        host = new Host(false);
        module = host.module(new RNTravelSensePackage());
        for (String event : EVENTS) {
            module.addEventListener(event);
        }
        // This resume sends one foreground event, which the listener test counts.
        host.reactContext.onHostResume(host.activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void connect() {
        // The campaign server URL is the stub server's URL with /tavi appended, so one stub serves
        // both.
        module.connectTSService(config(server.getUrl(), server.getUrl() + "/tavi"), "1.0.0", host.callback("connect"));
        host.settle();
    }

    /**
     * Either URL may be null; the module tests pass null to check that a missing VIKOPA_URL is
     * rejected.
     */
    protected static WritableMap config(String travelSenseUrl, String viKoPaUrl) {
        WritableMap config = Arguments.createMap();
        config.putString("TRAVELSENSE_URL", travelSenseUrl);
        config.putString("VIKOPA_URL", viKoPaUrl);
        return config;
    }

    protected void startTracking() {
        connect();
        // Granting the history permission after connecting is what starts the location service in
        // these tests.
        module.setPermission("history", true, host.callback("history on"));
        host.settle();
    }

    /**
     * Scans events first, then replies, each under its own lock, keeping the last match. A
     * matching reply therefore wins over a matching event, and null comes back when nothing
     * matches. Matching is by prefix only: last("connect") would also match a connectivity_status
     * event, but a connect reply, once present, overrides it.
     */
    protected String last(String prefix) {
        String found = null;
        synchronized (host.events) {
            for (String line : host.events) {
                if (line.startsWith(prefix)) {
                    found = line;
                }
            }
        }
        synchronized (host.replies) {
            for (String line : host.replies) {
                if (line.startsWith(prefix)) {
                    found = line;
                }
            }
        }
        return found;
    }
}
