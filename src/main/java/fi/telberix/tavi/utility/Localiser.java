/*
 * Chooses the language for texts, pulls the matching text out of multilingual JSON fields, and
 * then fills %{...} placeholders from the current campaign. One shared instance is built on the
 * first getInstance call. Its constructor takes the language from the languageCode config value
 * or, failing that, guesses it from the notificationTitle prefix. getLocalizedString resolves a
 * field and passes the result to replaceDynamicParameters, which replaces nothing until
 * setCurrentCampaign has been given a campaign.
 */
package fi.telberix.tavi.utility;

import android.content.Context;

import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;

import fi.telberix.tavi.data.TaViCampaign;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class Localiser {
    private static Localiser _instance = null;
    private Logger logger;
    /**
     * setLanguage accepts only these codes. "default" is kept while no language is chosen, and
     * getLocalizedString also looks it up as a key.
     */
    private String[] languages = { "en", "fi","sv" };
    private String language = "default";
    private TaViCampaign currentCampaign;
    /**
     * Set to true at the end of the constructor and never reset here, so it shows whether the
     * instance has been built.
     */
    public static boolean isRunning = false;

    private Localiser(Context context) {
        // Logger is needed already by setLanguage below
        logger = LoggerManager.getLogger(Localiser.class);
        // Read default language from JSONConfig
        JSONConfig jsonConfig = JSONConfig.getInstance(context);
        if (jsonConfig.hasParameter("languageCode") != JSONConfig.CONFIG_NOT_FOUND) {
            String lang = jsonConfig.getStringConfig("languageCode");
            setLanguage(lang);
        }
        else {
            if (jsonConfig.hasParameter("notificationTitle") != JSONConfig.CONFIG_NOT_FOUND) {
                // Guess the language
                String title =  jsonConfig.getStringConfig("notificationTitle");
                // Reached only when languageCode is absent. The title prefix sets the language
                // field directly, and a title matching none of the three keeps "default".
                if (title.startsWith("Travel")) {
                    language = "en";
                }
                else if (title.startsWith("Liikku")) {
                    language = "fi";
                }
                else if (title.startsWith("Insamling")) {
                    language = "sv";
                }
            }
        }
        isRunning = true;
    }

    /**
     * Builds the instance on the first call only; later calls ignore the context passed in and
     * return the same object.
     */
    public static Localiser getInstance(Context context){
        if(_instance == null) {
            _instance = new Localiser(context);
            _instance.init();
        }
        return _instance;
    }

    private void init(){
        logger = LoggerManager.getLogger(Localiser.class);
        currentCampaign = null;
    }

    /**
     * Any code outside the languages list is logged as an error and the previous language is kept.
     */
    public void setLanguage(String lang) {
        if (Arrays.asList(languages).contains(lang)) {
            language = lang;
        }
        else {
            logger.error("Unknown language: {}", lang);
        }
    }

    public void setCurrentCampaign(TaViCampaign campaign) {
        currentCampaign = campaign;
    }

    public String getLocalizedString(JSONObject json, String field) {
        String value = "";
        try {
            if (json.has(field)) {
                Object obj = json.get(field);
                if (obj instanceof String) {
                    value = (String)obj;
                }
                else if (obj instanceof JSONObject){
                    // Lookup order is the current language, then "default", then en, fi and sv; if
                    // none is present the value stays empty. For example, with language "sv" and
                    // keys {"default","fi"} the "default" text is returned.
                    JSONObject langObj = (JSONObject)obj;
                    // Try first to find the current language
                    if (langObj.has(language)) {
                        value = langObj.getString(language);
                    }
                    else if (langObj.has("default")) {
                        value = langObj.getString("default");
                    }
                    else if (langObj.has("en")) {
                        value = langObj.getString("en");
                    }
                    else if (langObj.has("fi")) {
                        value = langObj.getString("fi");
                    }
                    else if (langObj.has("sv")) {
                        value = langObj.getString("sv");
                    }
                }
            }
        }
        catch(JSONException ex) {
            // On a JSON error the value found so far, usually empty, still goes through
            // placeholder filling below.
            logger.error("Error in getLocalizedString extracting {} from JSONObject {} error {}",
                    field, json, ex.getLocalizedMessage());
        }
        // fill any dynamic parameters
        return replaceDynamicParameters(value);
    }

    /**
     * Without a current campaign the text comes back unchanged. The non-greedy pattern takes the
     * shortest text between %{ and }, so "Hi %{campaign.name}!" asks the campaign for
     * "campaign.name" and replaces every occurrence of that placeholder.
     */
    public String replaceDynamicParameters(String value) {
        // Fill in the dynamic parameters like %{campaign.name} with values
        // Dynamic parameters are identified by regex "%\{(.*?)\}" (could extend)
        String updatedValue = value;
        if (currentCampaign != null) {
            Pattern p = Pattern.compile("%\\{(.*?)\\}");
            // The matcher scans the original text while replacements go into updatedValue, so
            // inserted values are never scanned again for placeholders.
            Matcher m = p.matcher(updatedValue);
            while(m.find()) {
                String parameter = m.group(1);
                if (parameter != null && parameter.contains(".")) {
                    // Parameter known to have the correct format
                    String actualValue = currentCampaign.getDynamicValue(parameter);
                    // Placeholders the campaign cannot resolve, and those without a dot, stay in
                    // the text as written.
                    if (actualValue != null) {
                        // Some value available, (otherwise not changed)
                        updatedValue = updatedValue.replace("%{" + parameter + "}", actualValue);
                    }
                }
                else {
                    logger.warn("Dynamic parameter has no dot: {} - skipping", parameter);
                }
            }
        }
        return updatedValue;
    }
}
