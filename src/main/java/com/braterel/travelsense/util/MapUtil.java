/*
 * Converts key-value data between the React Native bridge types (ReadableMap, WritableMap),
 * org.json JSONObject and plain java.util Maps. Each converter walks the keys of its input once
 * and builds a new output. It calls itself for nested objects and hands nested arrays to
 * ArrayUtil. All methods are static and keep no state, so they may be called in any order.
 */
package com.braterel.travelsense.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {


    /**
     * Converts a {@link ReadableMap} into a {@link JSONObject}
     *
     * @param readableMap {@link ReadableMap}
     * @return A {@link JSONObject}
     * @throws JSONException To be caught and handled by the caller
     */
    public static JSONObject toJSONObject(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType readableType = readableMap.getType(key);
            // The bridge type of each value picks the getter to use. A type that matches no case
            // falls to default, and the key is left out of the result.
            switch (readableType) {
                case Null:
                    object.put(key, null);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Every bridge number is read as a double, so an integer 3 coming from
                    // JavaScript becomes 3.0 in the JSONObject.
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    // Nested maps are converted depth-first by recursion. A JSONException raised
                    // at any nested level propagates unchanged to the first caller.
                    object.put(key, MapUtil.toJSONObject(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, ArrayUtil.toJSONArray(readableMap.getArray(key)));
                    break;
                default:
                    break;
            }
        }
        return object;
    }

    /**
     * Converts a {@link JSONObject} to {@link Map}
     *
     * @param jsonObject {@link JSONObject}
     * @return A {@link Map}
     * @throws JSONException To be caught and handled by the caller
     */
    public static Map<String, Object> toMap(JSONObject jsonObject)
            throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            // get may return the JSONObject.NULL sentinel. That sentinel is neither a JSONObject
            // nor a JSONArray, so it is copied into the map as is rather than as Java null.
            Object value = jsonObject.get(key);

            // Nested objects are turned into Maps before being stored, so no JSONObject value
            // remains at this level or in any nested map.
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }

            if (value instanceof JSONArray) {
                value = ArrayUtil.toArray((JSONArray) value);
            }

            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts a {@link ReadableMap} to {@link Map}
     *
     * @param readableMap {@link ReadableMap}
     * @return A {@link Map}
     */
    public static Map<String, Object> toMap(ReadableMap readableMap) {

        Map<String, Object> map = new HashMap<>();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType readableType = readableMap.getType(key);
            // Mirrors toJSONObject key by key but fills a HashMap, where a Null entry is kept as a
            // key mapped to Java null.
            switch (readableType) {
                case Null:
                    map.put(key, null);
                    break;
                case Boolean:
                    map.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // As in toJSONObject, numbers come out as Double, and toWritableMap below
                    // writes a Double back with putDouble.
                    map.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    map.put(key, readableMap.getString(key));
                    break;
                case Map:
                    map.put(key, MapUtil.toMap(readableMap.getMap(key)));
                    break;
                case Array:
                    map.put(key, ArrayUtil.toArray(readableMap.getArray(key)));
                    break;
                default:
                    break;
            }
        }

        return map;

    }

    /**
     * Converts a {@link Map} into a {@link WritableMap}
     *
     * @param inMap The input map
     * @return The {@link WritableMap}
     */
    public static WritableMap toWritableMap(Map<String, Object> inMap) {

        WritableMap writableMap = Arguments.createMap();

        for (Map.Entry<String, Object> entry : inMap.entrySet()) {

            Object o = entry.getValue();

            // null is handled before any type test because instanceof is false for null, and the
            // entry would otherwise match no branch.
            if (o == null) {
                writableMap.putNull(entry.getKey());
                continue;
            }

            // Add every type here that you expect in your entry
            if (o instanceof Boolean) {
                writableMap.putBoolean(entry.getKey(), (Boolean) o);
            } else if (o instanceof Double) {
                writableMap.putDouble(entry.getKey(), (Double) o);
            } else if (o instanceof Integer) {
                writableMap.putInt(entry.getKey(), (Integer) o);
            } else if (o instanceof String) {
                writableMap.putString(entry.getKey(), (String) o);
            } else if (o instanceof Map) {
                writableMap.putMap(entry.getKey(), toWritableMap((Map<String, Object>) o));
            } else if (o instanceof Object[]) {
                // Only Object[] is treated as an array. A value of any other class, such as a
                // List, Long or Float, matches no branch and its key is not written.
                writableMap.putArray(entry.getKey(), ArrayUtil.toWritableArray((Object[]) o));
            }
        }

        return writableMap;

    }

    /**
     * Converts a {@link JSONObject} into a {@link WritableMap}
     *
     * @param jsonObject The input {@link JSONObject}
     * @return The {@link WritableMap} holding the input {@link JSONObject}'s data
     * @throws JSONException To be caught and handled by the caller
     */
    public static WritableMap toWritableMap(JSONObject jsonObject) throws JSONException {

        // The type tests below run in order, so a nested JSONObject or JSONArray is converted
        // before any scalar case is tried.
        WritableMap writableMap = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                writableMap.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, ArrayUtil.toWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (Double) value);
            } else if (value instanceof Long) {
                // A Long is written as a double, so values above 2^53 are rounded; for example,
                // 9007199254740993 becomes 9007199254740992.
                writableMap.putDouble(key, (Long) value);
            } else if (value instanceof String) {
                writableMap.putString(key, (String) value);
            } else if (value == JSONObject.NULL) {
                writableMap.putNull(key);
            } else {
                // Any other class, for example a Float put by the caller, is kept as its string
                // form, so 1.5f is stored as "1.5" instead of being dropped.
                writableMap.putString(key, value.toString());
            }

        }

        return writableMap;

    }


}
