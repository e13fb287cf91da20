/*
 * Describes a beacon pattern made of an identifier plus optional major and minor ids, built
 * directly or from JSON, and tests whether a DetectedBeacon fits it. A null major or minor acts as
 * a wildcard, so a pattern with only an identifier matches every detected beacon with that
 * identifier.
 */
package fi.telberix.tavi.data;

import com.braterel.travelsense.util.DetectedBeacon;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextBeacon {
    public static final transient String BEACON_IDENTIFIER = "regionIdentifier";
    public static final transient String BEACON_MAJOR = "major";
    public static final transient String BEACON_MINOR = "minor";
    public static final transient String BEACON_CONFIDENCE = "confidence";
    public static final transient String BEACON_ID_HRT = "HSL";

    private String identifier;
    private Integer major;
    private Integer minor;

    public ContextBeacon(String beaconIdentifier, Integer majorId, Integer minorId) {
        this.identifier = beaconIdentifier;
        this.major = majorId;
        this.minor = minorId;
    }

    public ContextBeacon(JSONObject beaconJson) {
        try {
            // A missing or JSON-null identifier falls back to BEACON_ID_HRT, while a missing major
            // or minor stays null and so matches anything. If a getter throws, the exception is
            // swallowed and the fields not yet assigned keep their default null.
            identifier = beaconJson.has(BEACON_IDENTIFIER) && !beaconJson.isNull(BEACON_IDENTIFIER) ?
                    beaconJson.getString(BEACON_IDENTIFIER) : BEACON_ID_HRT;
            major = beaconJson.has(BEACON_MAJOR) && !beaconJson.isNull(BEACON_MAJOR) ?
                    beaconJson.getInt(BEACON_MAJOR) : null;
            minor = beaconJson.has(BEACON_MINOR) && !beaconJson.isNull(BEACON_MINOR) ?
                    beaconJson.getInt(BEACON_MINOR) : null;
        }
        catch(JSONException e) {;}
    }

    // Getters
    public String getIdentifier() { return identifier; }
    public Integer getMajor() { return major; }
    public Integer getMinor() { return minor; }

    /**
     * The identifier must always be equal. For example, pattern (id, 3, null) matches detected
     * (id, 3, 7) but not (id, 4, 7).
     */
    public boolean matchesDetectedBeacon(DetectedBeacon beacon) {
        return ( // the beacon whose ids match in the first place...
                (beacon.getIdentifier().equals(identifier)) &&
                // ... and whose major id matches or is missing...
                (major == null || beacon.getMajor().equals(major)) &&
                // ...and whose minor id matches or is missing
                (minor == null || beacon.getMinor().equals(minor))
        );
    }
}
