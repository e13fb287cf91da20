/*
 * Holds one ticket's display fields and expiry, and converts them between the JavaScript map, an
 * Android Bundle and a map sent back to JavaScript, using the same keys each way. The module
 * builds it from the JavaScript map. The update service and the listing code rebuild it from a
 * Bundle, so toBundle's output must feed the Bundle constructor unchanged.
 */
package fi.telberix.ticketliveactivity;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class TicketLiveActivityParams {
    final String travelZone;
    /**
     * Expiry in seconds since the epoch, as the notification's remaining-time math treats it;
     * JavaScript sends a number, which is rounded to whole seconds here.
     */
    final long validTo;
    final String validToLabel;
    final String validToText;
    final String expiredLabel;
    final String expiredText;

    final String ticketType;
    final String ticketCategory;
    final String ticketId;

    public TicketLiveActivityParams(ReadableMap params) {
        this.travelZone = params.getString("travelZone");
        this.validTo = Math.round(params.getDouble("validTo"));
        this.validToLabel = params.getString("validToLabel");
        this.validToText = params.getString("validToText");
        this.expiredLabel = params.getString("expiredLabel");
        this.expiredText = params.getString("expiredText");
        this.ticketType = params.getString("ticketType");
        this.ticketCategory = params.getString("ticketCategory");
        this.ticketId = params.getString("ticketId");
    }

    /**
     * Reads a Bundle made by toBundle or taken from notification extras. A missing string becomes
     * null, and a missing validTo becomes 0, which counts as already expired.
     */
    public TicketLiveActivityParams(Bundle params) {
        this.travelZone = params.getString("travelZone");
        this.validTo = Math.round(params.getDouble("validTo"));
        this.validToLabel = params.getString("validToLabel");
        this.validToText = params.getString("validToText");
        this.expiredLabel = params.getString("expiredLabel");
        this.expiredText = params.getString("expiredText");
        this.ticketType = params.getString("ticketType");
        this.ticketCategory = params.getString("ticketCategory");
        this.ticketId = params.getString("ticketId");
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("travelZone", this.travelZone);
        // validTo goes out as a double because JavaScript numbers are doubles, and both
        // constructors read it back as one.
        map.putDouble("validTo", this.validTo);
        map.putString("validToLabel", this.validToLabel);
        map.putString("validToText", this.validToText);
        map.putString("expiredLabel", this.expiredLabel);
        map.putString("expiredText", this.expiredText);
        map.putString("ticketType", this.ticketType);
        map.putString("ticketCategory", this.ticketCategory);
        map.putString("ticketId", this.ticketId);
        return map;
    }

    /**
     * Goes through the writable map so the Bundle has the same keys and value types that the
     * Bundle constructor reads.
     */
    public Bundle toBundle() {
        return Arguments.toBundle(this.toWritableMap());
    }

}
