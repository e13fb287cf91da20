/*
 * Exercises the module's nearby query, which answers its callback with an error and a list of
 * contexts, against the stub server's data. Contexts are found either from a heard beacon or from
 * a recent location, and each kind of failure answers with its own error code. One test converts a
 * JSON array directly to check how field types survive the conversion.
 */
package com.braterel.travelsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braterel.travelsense.util.ArrayUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

/** nearby(cb) against the stub data server's contexts. */
public class NearbyTest extends TravelSenseTestBase {

    private String nearby() throws InterruptedException {
        // Clearing earlier replies first keeps await from returning an answer left over from a
        // previous call in the same test.
        host.replies.clear();
        module.nearby(host.callback("nearby"));
        return host.await(host.replies, "nearby");
    }

    @Test
    public void heardBeaconsFindTheirContext() throws InterruptedException {
        startTracking();
        host.deliverBeacon(TRANSIT_UUID, 2, 1234, -60);
        String reply = nearby();
        assertTrue(reply, reply.startsWith("nearby -> [null, [{\"id\":\"HSL:1020201\""));
        // Splitting on the "id" key and subtracting one counts the contexts in the reply: exactly
        // one for the single beacon heard.
        assertEquals(1, reply.split("\"id\"").length - 1);
    }

    @Test
    public void recentLocationsFindContextsNearThem() throws InterruptedException {
        startTracking();
        // With tracking on but no location or beacon yet, both the error and the result are null.
        assertEquals("nearby -> [null, null]", nearby());
        host.deliverLocation(60.1677, 24.9525, 10f, 1f, System.currentTimeMillis());
        String reply = nearby();
        assertTrue(reply, reply.startsWith("nearby -> [null, [{\"id\":\"HSL:1000103\""));
    }

    @Test
    public void contextFieldsKeepTheirJsonTypes() throws JSONException {
        JSONArray contexts = new JSONArray("[{\"id\": \"HSL:1020201\", \"platform\": null, \"validFrom\": 1760000000000}]");
        // The whole number 1760000000000 comes back as 1.76E12, so numbers become doubles in the
        // writable array, while the null platform stays null.
        assertEquals("[{\"id\":\"HSL:1020201\",\"platform\":null,\"validFrom\":1.76E12}]",
                ArrayUtil.toWritableArray(contexts).toString());
    }

    @Test
    public void failuresAnswerWithTheirCodes() throws InterruptedException {
        // Connected but not tracking, the query answers code 10; a server error answers 20 and a
        // malformed body answers 30.
        connect();
        assertTrue(nearby().startsWith("nearby -> [{\"code\":10,"));

        startTracking();
        host.deliverLocation(60.1677, 24.9525, 10f, 1f, System.currentTimeMillis());
        server.setFailure("/nearby/v0.1", "500");
        assertTrue(nearby().startsWith("nearby -> [{\"code\":20,"));
        server.setFailure("/nearby/v0.1", "malformed");
        assertTrue(nearby().startsWith("nearby -> [{\"code\":30,"));
    }
}
