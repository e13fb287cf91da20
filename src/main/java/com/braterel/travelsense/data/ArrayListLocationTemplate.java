/*
 * Turns a location into a JSON array by walking an ordered list of items. Each string the location
 * resolves as a key is replaced by its value, and other items pass through unchanged. It also
 * exposes the list for iteration, membership, emptiness, equality and JSON-text output.
 */
package com.braterel.travelsense.data;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class ArrayListLocationTemplate extends AbstractLocationTemplate implements LocationTemplate {

    private static final long serialVersionUID = 1234L;

    private ArrayList list;

    public ArrayListLocationTemplate(ArrayList list) {
        this.list = list;
    }

    public Object locationToJson(BackgroundLocation l) throws JSONException {
        JSONArray jsonItemList = new JSONArray();

        if (list == null) return jsonItemList;

        for (Object item: this.list) {
            Object property = item;
            // The assignment inside the condition swaps item for the location's value, and only
            // when that is null is the original string put back, so unresolved strings become
            // literals. Example: ["latitude", "note", 5] gives [its latitude value, "note", 5]
            // when "note" resolves to null.
            if (item instanceof String && (item = l.getValueForKey((String)item)) == null) {
                item = property; // It is a static string then.
            }

            jsonItemList.put(item);
        }

        return jsonItemList;
    }

    public Iterator iterator() {
        return list.iterator();
    }

    public boolean containsKey(String key) {
        return this.list.contains(key);
    }

    public boolean isEmpty() {
        return list == null || list.isEmpty();
    }

    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof ArrayListLocationTemplate)) return false;

        return ((ArrayListLocationTemplate)other).list.equals(list);
    }

    public String toString() {
        if (list == null) return "null";
        JSONArray json = new JSONArray();
        for (Object k: list) {
            json.put(k);
        }
        return json.toString();
    }

    public Object[] toArray(){
        if (list == null) return null;
        return list.toArray();
    }
}
