/*
 * Turns a location into a JSON object from a map of output names to location keys. Each value the
 * location resolves is replaced by its location value; otherwise the value is written as is. It
 * also exposes the map for lookup, iteration, emptiness, equality and JSON text.
 */
package com.braterel.travelsense.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HashMapLocationTemplate extends AbstractLocationTemplate implements Serializable {

    private static final long serialVersionUID = 1234L;

    private HashMap<?, String> map;

    public HashMapLocationTemplate(HashMap map) {
        this.map = map;
    }

    public Object locationToJson(BackgroundLocation l) throws JSONException {
        JSONObject jsonObj = new JSONObject();

        for (Map.Entry<?, String> item: map.entrySet()) {
            Object property = item.getValue();
            if (item.getValue() instanceof String) {
                property = l.getValueForKey(item.getValue());
            }

            // Keys are cast to String, so a non-String key throws ClassCastException. Example:
            // {"lat": "latitude", "src": "app"} gives {"lat": its latitude value, "src": "app"}
            // when "app" resolves to null.
            jsonObj.put((String) item.getKey(), (property == null)? item.getValue() : property);
        }

        return jsonObj;
    }

    public Iterator iterator() {
        return map.entrySet().iterator();
    }

    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }

    public String get(String key) {
        return this.map.get(key);
    }

    public boolean isEmpty() {
        return map == null || map.isEmpty();
    }
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof HashMapLocationTemplate)) return false;

        return ((HashMapLocationTemplate)other).map.equals(map);
    }
    public String toString() {
        if (map == null) return "null";
        return new JSONObject(map).toString();
    }

    /**
     * Returns the backing map itself, so changes made through it alter this template.
     */
    public Map toMap(){
        return map;
    }
}
