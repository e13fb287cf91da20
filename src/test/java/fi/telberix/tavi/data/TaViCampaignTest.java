package fi.telberix.tavi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braterel.travelsense.util.BeaconData;
import com.braterel.travelsense.util.DetectedBeacon;

import fi.telberix.tavi.utility.EnvironmentInput;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The rules campaigns and their beacon steps run by, as the campaign handler drives them. */
@RunWith(RobolectricTestRunner.class)
public class TaViCampaignTest {

    @Test
    public void incompleteCampaignsAreRefusedAndEmptyOnesWaitForNothing() throws JSONException {
        assertTrue(new TaViCampaign(RuntimeEnvironment.getApplication(), new JSONObject("{\"id\": \"no-expiry\", \"steps\": []}")).hasFatal());
        TaViCampaign empty = new TaViCampaign(RuntimeEnvironment.getApplication(), new JSONObject("{\"id\": \"empty\", \"expirationTime\": 4102444800000, \"steps\": []}"));
        assertFalse(empty.hasFatal());
        assertEquals(-1, empty.processCampaign(new EnvironmentInput(System.currentTimeMillis())).getWhen());
    }

    /** A beacon step for a tram, reset as its campaign resets it when it starts. */
    private static TaViStepBeacon beaconStep(String props) throws JSONException {
        TaViStepBeacon step = new TaViStepBeacon(new JSONObject("{\"type\": \"BEACON\", \"order\": \"1\", " + props
                + "\"dynamicContexts\": [{\"beacons\": [{\"regionIdentifier\": \"TRANSIT\", \"major\": 2}], \"lineType\": \"TRAM\"}]}"), 0);
        step.resetActivation();
        return step;
    }

    @Test
    public void stepLifetimesRunFromTheirActivation() throws JSONException {
        long now = System.currentTimeMillis();
        TaViStepBeacon endless = beaconStep("");
        endless.evaluate(new EnvironmentInput(now), true);
        assertFalse(endless.overTimeToLive(now + 60000));
        assertEquals(0, endless.evaluate(new EnvironmentInput(now + 60000), true));

        TaViStepBeacon month = beaconStep("\"timeToLive\": 2592000, ");
        month.evaluate(new EnvironmentInput(now), true);
        assertEquals(now + 2592000000L, month.getExpectedInput(now).getWhen());
        assertEquals(0, month.evaluate(new EnvironmentInput(now + 60000), true));
    }

    @Test
    public void beaconSeenStaticallyAndDynamicallyIsAcceptedAfterItsTime() throws JSONException {
        TaViStepBeacon step = beaconStep("\"timeToLive\": 3600, \"timeToAccept\": 60, "
                + "\"staticContexts\": [{\"regionIdentifier\": \"TRANSIT\", \"major\": 2}], ");
        long start = System.currentTimeMillis();
        int result = 0;
        // Every 10 s the beacon is heard, then the server names its tram.
        for (long t = start; t <= start + 120000 && result != 3; t += 10000) {
            BeaconData beacons = new BeaconData(t);
            beacons.add(new DetectedBeacon("TRANSIT", 2, 1234, 90, t));
            result = step.evaluate(new EnvironmentInput(t, beacons), true);
            if (result != 3) {
                ContextBeaconDynamic tram = new ContextBeaconDynamic(new JSONObject("{\"lineType\": \"TRAM\", \"operator\": \"HSL\", \"vehicle\": \"4\"}"));
                tram.setTime(t);
                result = step.evaluate(new EnvironmentInput(t, Collections.singletonList(tram)), true);
            }
        }
        assertEquals(3, result);
    }
}
