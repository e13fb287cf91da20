/*
 * Applies the same resolution as the list-based template, but over a LinkedHashSet, so output
 * keeps insertion order and each item appears once. Strings the location resolves become their
 * values, while unresolved strings and non-strings go through unchanged. A null set gives an empty
 * array.
 */
package com.braterel.travelsense.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;

public class LinkedHashSetLocationTemplate extends AbstractLocationTemplate implements Serializable {

    private static final long serialVersionUID = 1234L;

    private LinkedHashSet set;

    public LinkedHashSetLocationTemplate(LinkedHashSet set) {
        this.set = set;
    }

    public Object locationToJson(BackgroundLocation l){
        JSONArray jsonItemList = new JSONArray();

        if (set == null) return jsonItemList;

        for (Object item: this.set) {
            Object property = item;
            // The condition reassigns item to the looked-up value and puts the original string
            // back only on null. Example: {"speed", "tag"} yields [its speed value, "tag"] when
            // "tag" resolves to null.
            if (item instanceof String && (item = l.getValueForKey((String)item)) == null) {
                item = property; // It is a static string then.
            }

            jsonItemList.put(item);
        }

        return jsonItemList;
    }

    public Iterator iterator() {
        return set.iterator();
    }

    public boolean containsKey(String key) {
        return this.set.contains(key);
    }

    public boolean isEmpty() {
        return set == null || set.isEmpty();
    }

    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof LinkedHashSetLocationTemplate)) return false;

        return ((LinkedHashSetLocationTemplate)other).set.equals(set);
    }

    public String toString() {
        // A null set prints the literal text null instead of failing.
        if (set == null) return "null";
        JSONArray json = new JSONArray();
        for (Object k: set) {
            json.put(k);
        }
        return json.toString();
    }

    public Object[] toArray(){
        if (set == null) return null;
        return set.toArray();
    }
}
