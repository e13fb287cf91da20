/*
 * Static helpers that parse campaign process codes, stamp and read campaign expiration times in
 * JSON arrays, compare JSON trees and make random strings. They also check that the URLs in a JSON
 * field point to allowed hosts. badUrls uses getAllStrings to gather every variant of a field and
 * hostMatches to test each host. JSON errors are mostly caught here and turn into skipped entries,
 * null or partial results instead of being thrown.
 */
package fi.telberix.tavi.utility;

import com.braterel.travelsense.logging.LoggerManager;

import fi.telberix.tavi.TaViControl;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaViHelper {

    // Campaign processes have always one character
    public static int extractLevel(String process) {
        // Remove all non-digits
        String pattern = "\\D+";
        // Every digit is kept wherever it appears, so "12a" gives 12 and "1x2" also gives 12. A
        // process with no digits makes parseInt throw NumberFormatException.
        return Integer.parseInt(process.replaceAll(pattern, ""));
    }

    public static char extractProcess(String process) {
        // Read last character and check it is alphabetic character
        char letter = ' ';
        // Only lowercase a to z count as a process letter; anything else, uppercase included,
        // gives a space. An empty string makes charAt throw.
        char check = process.charAt(process.length()-1);
        if (check < 'a' || check > 'z') {
            return letter;
        }
        return check;
    }

    public static JSONArray setCampaignsExpiration(JSONArray campaigns, long expires) {
        // Update campaigns to have required expiration time
        int count = campaigns.length();
        if (count > 0) {
            for (int i=0; i<count; i++) {
                try {
                    JSONObject campaign = campaigns.getJSONObject(i);
                    // The array's own objects are changed in place, so the returned array is the
                    // caller's array. Entries that are not objects are skipped.
                    campaign.put("expirationTime", expires);
                    // Save back to array
                    campaigns.put(i, campaign);
                }
                catch (JSONException e) {
                    // Skip this entry in case of JSON exception
                }
            }
        }
        return campaigns;
    }

    public static long findEarliestExpiration(JSONArray campaigns) {
        // Find the earliest time
        long expires = 0;
        int count = campaigns.length();
        if (count > 0) {
            for (int i=0; i<count; i++) {
                try {
                    JSONObject campaign = campaigns.getJSONObject(i);
                    long myExpires = campaign.getLong("expirationTime");
                    // Zero means no time has been found yet, so the first readable expirationTime
                    // is taken and only smaller ones replace it. If none can be read, the result
                    // is 0.
                    if (expires == 0 || myExpires < expires) {
                        expires = myExpires;
                    }
                }
                catch (JSONException e) {
                    // Skip this entry in case of JSON exception
                }
            }
        }
        return expires;
    }

    public static boolean similarJsonObjects(JSONObject a, JSONObject b) {
        try {
            Set<String> aKeys = new HashSet<String>();
            Iterator<String> iterator = a.keys();
            while(iterator.hasNext())
                aKeys.add(iterator.next());
            Set<String> bKeys = new HashSet<String>();
            Iterator<String> iterator2 = b.keys();
            while(iterator2.hasNext())
                bKeys.add(iterator2.next());
            // The key sets must match exactly before any values are compared.
            if (!aKeys.equals(bKeys))
                return false;
            for (String key : aKeys) {
                if (a.get(key) instanceof JSONObject) {
                    if (!similarJsonObjects(a.getJSONObject(key), b.getJSONObject(key)))
                        return false;
                } else if (a.get(key) instanceof JSONArray){
                    JSONArray aa = a.getJSONArray(key);
                    JSONArray ba = b.getJSONArray(key);
                    if (aa.length()!=ba.length())
                        return false;
                    // Array elements are compared as objects, so arrays holding plain values make
                    // getJSONObject throw, which the catch below turns into false.
                    for (int i=0;i<aa.length();++i) {
                        if (!similarJsonObjects(aa.getJSONObject(i), ba.getJSONObject(i)))
                            return false;
                    }
                } else {
                    // Leaf values are compared with equals, so the same number stored as Integer
                    // in one object and as Long in the other counts as different.
                    if (!a.get(key).equals(b.get(key)))
                        return false;
                }
            }
            return true;
        } catch (Throwable e) {}
        return false;
    }


    // Generate random alphanumeric string
    private static SecureRandom rnd = new SecureRandom();

    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Each character is drawn uniformly with SecureRandom from the 62 letters and digits in AB;
     * len 0 gives an empty string.
     */
    public static String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }


    /**
     * Returns null when the field is absent and an empty list when it holds something other than a
     * string or object. Otherwise it returns that string, or every value of the per-language
     * object in key order. If reading one of those values throws, the loop stops and the strings
     * gathered so far are returned.
     */
    public static List<String> getAllStrings(JSONObject json, String field) {
        List<String> strings = null;
        try {
            if (json.has(field)) {
                strings = new ArrayList<>();
                Object obj = json.get(field);
                if (obj instanceof String) {
                    strings.add((String)obj);
                }
                else if (obj instanceof JSONObject){
                    JSONObject langObj = (JSONObject)obj;
                    Iterator<String> iter = langObj.keys();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        strings.add(langObj.getString(key));
                    }
                }
            }
        }
        catch(JSONException ex) {
            LoggerManager.getLogger(TaViHelper.class).error("Error in getAllStrings extracting {} from JSONObject {} error {}",
                    field, json, ex.getLocalizedMessage());
        }
        return strings;
    }

    /**
     * Returns null when no URL is rejected, when hosts is null or empty, or when the field is
     * absent. Strings starting with the deep-link scheme are not checked. Every other string must
     * parse as a URL whose host passes hostMatches for some entry in hosts, tried from the last
     * entry backwards.
     */
    public static List<String> badUrls(JSONObject json, String field, List<String> hosts) {
        List<String> badUrlList = null;
        if (hosts != null) {
            int countHosts = hosts.size();
            if (countHosts > 0) {
                List<String> urls = getAllStrings(json, field);
                if (urls != null) {
                    int count = urls.size();
                    if (count > 0) {
                        String checkedUrl = "";
                        try {
                            for (int i = 0; i < count; i++) {
                                checkedUrl = urls.get(i);
                                if (!checkedUrl.startsWith(TaViControl.deepLinkScheme)) {    // ignore deep links
                                    URL link = new URL(checkedUrl);
                                    String host = link.getHost();
                                    boolean okHost = false;
                                    int ch = countHosts;
                                    while (ch > 0 && !okHost) {
                                        ch--;
                                        okHost = hostMatches(host, hosts.get(ch));
                                    }
                                    if (!okHost) {
                                        // This is not OK
                                        if (badUrlList == null) {
                                            badUrlList = new ArrayList<>();
                                        }
                                        badUrlList.add(checkedUrl);
                                    }
                                }
                            }
                        } catch (MalformedURLException ex) {
                            // Add the tested one to the bad list to return somewhat correct error
                            if (badUrlList == null) {
                                badUrlList = new ArrayList<>();
                            }
                            // The malformed string is reported, and because the loop sits inside
                            // the try, the remaining URLs are not checked.
                            badUrlList.add(checkedUrl);
                        }
                    }
                }
            }
        }
        return badUrlList;
    }

    /**
     * An allowed entry starting with a dot matches by suffix only, so ".example.com" matches
     * "a.example.com" but not "example.com". Otherwise the host must equal the entry or be a
     * subdomain of it, so "example.com" matches "a.example.com" but not "badexample.com".
     */
    private static boolean hostMatches(String host, String allowed) {
        if (host == null || allowed == null) {
            return false;
        }
        if (allowed.startsWith(".")) {
            return host.endsWith(allowed);
        }
        return host.equals(allowed) || host.endsWith("." + allowed);
    }

    /**
     * Returns null for a null or empty array. If reading an element throws, the strings before it
     * are kept and the rest are dropped.
     */
    public static List<String> jsonArrayToList (JSONArray array) {
        List<String> list = null;
        if (array != null) {
            int count = array.length();
            if (count > 0) {
                list = new ArrayList<>();
                try {
                    for (int i = 0; i < count; i++) {
                        list.add(array.getString(i));
                    }
                }
                catch(JSONException ex) {
                    LoggerManager.getLogger(TaViHelper.class).error("Error in jsonArrayToList extracting from JSONArray {} error {}",
                            array, ex.getLocalizedMessage());
                }
            }
        }
        return list;
    }


}
