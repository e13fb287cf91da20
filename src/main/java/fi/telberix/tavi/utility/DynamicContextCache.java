package fi.telberix.tavi.utility;

import fi.telberix.tavi.data.ContextBeaconDynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Cache for dynamic context data received from backend service
It prevents unnecessary network connections for new context data.
It keeps the data for a limited time only and makes sure it's not used unless it is for the identified location/campaign.
 */
public class DynamicContextCache {
    /**
     * Entries older than five minutes relative to the caller's clock are dropped on the next
     * getContexts call; deleteExpired compares against the time set on each entry.
     */
    private final long timeToLive = 5 * 60 * 1000; // milliseconds - i.e., 5 minutes.
    // key: location id; value: location data
    private HashMap<String, ContextBeaconDynamic> cachedContexts = new HashMap<>();

    /**
     * Caches every location in the response, including ones with no beacon data, and returns only
     * the non-empty contexts. A JSON error stops the loop but keeps entries already cached.
     */
    public List<ContextBeaconDynamic> addContexts(JSONArray locations, JSONArray beacons) {
        List<ContextBeaconDynamic> contexts = new ArrayList<>();
        try {
            int contextsRcvd = locations.length();
            if (contextsRcvd > 0) {
                int beaconsRcvd = (beacons != null) ? beacons.length() : 0;
                // This connection might have returned context data for second campaign
                // so all info (beacon requests) are not in the same response.
                // Add all because cache deletion does not disturb operation
                for (int i = 0; i < contextsRcvd; i++) {
                    JSONObject locData = locations.getJSONObject(i);
                    String locId = locData.getString("id");
                    // Find beacon info
                    ContextBeaconDynamic context = new ContextBeaconDynamic();
                    // A location without a matching beacon entry, or with an entry lacking
                    // "beacon", is cached as an empty context so later lookups count it as found.
                    if (beaconsRcvd > 0) {
                        boolean beaconNotSent = true;
                        // Only the first beacon entry whose id matches the location id is used.
                        for (int j=0; j<beaconsRcvd && beaconNotSent; j++) {
                            JSONObject beaconInfo = beacons.getJSONObject(j);
                            if (beaconInfo.getString("id").equals(locId)) {
                                // beacon requested
                                beaconNotSent = false;
                                if (beaconInfo.has("beacon")) {
                                    JSONObject beaconData = beaconInfo.getJSONObject("beacon");
                                    context = new ContextBeaconDynamic(beaconData);
                                }
                            }
                        }
                    }
                    // The location's own time, not the beacon's, decides when this entry expires.
                    context.setTime(locData.getLong("time"));
                    // A repeated location id replaces the earlier entry.
                    cachedContexts.put(locId, context);
                    // Dynamic context data might be empty, indicate it correctly
                    if (!context.isEmpty()) {
                        contexts.add(context);
                    }
                }
            }
        } catch (JSONException e) {
            // continue, just does not return context data
        }
        return contexts;
    }

    /**
     * Returns null unless every requested location id is cached. Empty cached entries count as
     * found but are left out of the list, so an empty list means all were known and empty.
     */
    public List<ContextBeaconDynamic> getContexts(long now, JSONArray locations) {
        // Expiry runs before lookup so a stale entry counts as missing.
        deleteExpired(now);
        // cache can contain same context for many campaigns but uses less memory than redundant copies
        try {
            if (!cachedContexts.isEmpty()) {
                // An empty request or an empty cache yields null, not an empty list.
                int contextsNeeded = locations.length();
                if (contextsNeeded > 0) {
                    List<ContextBeaconDynamic> contexts = new ArrayList<>();
                    boolean allContextsFound = true;
                    for (int i=0; i<contextsNeeded; i++) {
                        JSONObject locData = locations.getJSONObject(i);
                        String locId = locData.getString("id");
                        // Check if the cache has still the needed data
                        if (cachedContexts.containsKey(locId)) {
                            ContextBeaconDynamic context = cachedContexts.get(locId);
                            // The data might have been signed as empty, does not fail then because data available
                            if (context != null && !context.isEmpty()) {
                                // Needed data for this campaign found; provide copy for campaign handling
                                ContextBeaconDynamic contextCopy = context.getCopy();
                                // The copy gets the requesting location's time, so the shared
                                // cached entry keeps its original expiry time.
                                contextCopy.setTime(locData.getLong("time"));
                                contexts.add(contextCopy);
                            }
                        } else {
                            // not found; all needed contexts not available
                            allContextsFound = false;
                        }
                    }
                    if (allContextsFound) {
                        return contexts;
                    }
                }
            }
        } catch (JSONException e) {
            // Continue, no context available
        }
        // Also reached after a JSON error midway, discarding contexts already collected.
        return null;
    }

    private void deleteExpired(long now) {
        if (!cachedContexts.isEmpty()) {
            // Delete expired ones
            long timeLimit = now - timeToLive;
            List<String> expiredContexts = new ArrayList<>();
            for (String contextId : cachedContexts.keySet()) {
                // Entries older than now minus five minutes expire, e.g. now 600000 gives limit
                // 300000.
                if (Objects.requireNonNull(cachedContexts.get(contextId)).getTime() < timeLimit) {
                    expiredContexts.add(contextId);
                }
            }
            // Delete contexts in separate loop to prevent concurrency exception
            for (String id : expiredContexts) {
                cachedContexts.remove(id);
            }
        }
    }
}
