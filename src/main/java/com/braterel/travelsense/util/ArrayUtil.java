/*
 * Converts arrays between React Native bridge arrays, org.json arrays and plain Object arrays.
 * Nested arrays are handled by recursion and nested maps through MapUtil. toJSONArray and
 * toArray(ReadableArray) switch on the bridge's element type, while toArray(JSONArray) and both
 * toWritableArray methods test each element's runtime class. Elements are written at the same
 * index or pushed in input order.
 */
package com.braterel.travelsense.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayUtil {
    public static JSONArray toJSONArray(ReadableArray array) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i=0; i<array.size(); i++) {
            ReadableType type = array.getType(i);
            switch (type) {
                case Null: jsonArray.put(i, null); break;
                case Boolean: jsonArray.put(i,array.getBoolean(i)); break;
                // Bridge numbers are read as doubles, so an integer 3 becomes 3.0 in the JSON
                // array.
                case Number: jsonArray.put(i,array.getDouble(i)); break;
                case String: jsonArray.put(i,array.getString(i)); break;
                case Map: jsonArray.put(i,MapUtil.toJSONObject(array.getMap(i))); break;
                case Array: jsonArray.put(i,toJSONArray(array.getArray(i))); break;
            }
        }
        return jsonArray;
    }

    public static Object[] toArray(JSONArray jsonArray) throws JSONException {
        Object[] array = new Object[jsonArray.length()];
        for (int i=0; i<jsonArray.length(); i++) {
            // Only JSONObject and JSONArray values are converted. Other values, including
            // JSONObject.NULL, are stored as get returns them.
            Object value = jsonArray.get(i);
            if(value instanceof JSONObject){
                value = MapUtil.toMap((JSONObject)value);
            }
            if(value instanceof JSONArray){
                value = toArray((JSONArray)value);
            }
            array[i] = value;
        }
        return array;
    }
    public static Object[] toArray(ReadableArray array) {
        Object[] jsonArray = new Object[array.size()];
        for (int i=0; i<array.size(); i++) {
            ReadableType type = array.getType(i);
            switch (type) {
                case Null: jsonArray[i] = null; break;
                case Boolean: jsonArray[i] = array.getBoolean(i); break;
                // As in toJSONArray, every number is read as a double.
                case Number: jsonArray[i] = array.getDouble(i); break;
                case String: jsonArray[i] = array.getString(i); break;
                case Map: jsonArray[i] = MapUtil.toMap(array.getMap(i)); break;
                case Array: jsonArray[i] = toArray(array.getArray(i)); break;
            }
        }
        return jsonArray;
    }

    public static WritableArray toWritableArray(Object[] array) {
        WritableArray writable = Arguments.createArray();
        for (Object v:array) {
            if (v == null) {
                writable.pushNull();
            } else {
                // These are separate ifs rather than an else chain, but the tested types do not
                // overlap, so each value matches at most one of them.
                if (v instanceof Boolean) { writable.pushBoolean((Boolean) v); }
                if (v instanceof Double) { writable.pushDouble((Double) v); }
                if (v instanceof Integer) { writable.pushInt((Integer) v); }
                if (v instanceof String) { writable.pushString((String) v); }
                if (v instanceof Map) { writable.pushMap(MapUtil.toWritableMap((Map<String, Object>) v)); }
                // Of array values, only Object[] is recursed into.
                if (v.getClass().isArray()) {
                    if ( v instanceof Object[]) { writable.pushArray(toWritableArray((Object[]) v)); }
                }
            }
        }
        return writable;
    }

    public static WritableArray toWritableArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();
        for (int i=0; i<jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(MapUtil.toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean)value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer)value);
            } else if (value instanceof Double) {
                array.pushDouble((Double)value);
            } else if (value instanceof Long) {
                array.pushDouble((Long)value);
            } else if (value instanceof String) {
                array.pushString((String)value);
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                // Any other value is pushed as its string form.
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
