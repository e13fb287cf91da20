/*
 * Contract for saving and loading a configuration held as one JSONObject.
 */
package com.braterel.travelsense.data;

import org.json.JSONObject;

public interface JsonConfigDAO {

    boolean persistConfiguration(final JSONObject jsonConfig) throws NullPointerException;

    JSONObject retrieveConfiguration();
}
