/*
 * Converts between org.json values and plain Java maps, lists or JsonSerializable objects. The
 * parse methods catch every exception, log it and return null, while the map converters let
 * JSONException escape to the caller. Writing goes from a map to a JSONObject through
 * mapToJsonObject and toJsonValue, which recurse into nested maps. Values that isJsonCompatible
 * rejects fall back to toDisplayString text.
 */
package com.jalvibex.library.json;

import com.jalvibex.library.util.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    private JsonUtils() {
    }

    /**
     * Returns null for input that is neither a JSONObject nor a JSONArray, including null. Values
     * are cast unchecked, so V is not enforced.
     */
    public static <V> HashMap<String, V> toMap(Object object) throws JSONException {
        if (object instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) object);
        } else if (object instanceof JSONArray) {
            return jsonArrayToMap((JSONArray) object);
        }
        return null;
    }

    /**
     * Nested objects become nested maps, while JSONArray and scalar values are stored as found.
     * Keys holding JSON null map to null.
     */
    private static <V> HashMap<String, V> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, V> map = new HashMap<String, V>(jsonObject.length());
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (jsonObject.isNull(key)) {
                map.put(key, null);
            } else {
                Object value = jsonObject.get(key);
                if (value instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject) value);
                    map.put(key, (V) value);
                } else {
                    map.put(key, (V) value);
                }
            }
        }
        return map;
    }

    /**
     * Expects an array of [key, value] pairs, so [["a",1],["b",2]] gives {a=1, b=2}. Items past
     * index 1 are ignored, and a repeated key keeps the later value. An element that isn't an
     * array of at least two items throws JSONException.
     */
    private static <V> HashMap<String, V> jsonArrayToMap(JSONArray array) throws JSONException {
        HashMap<String, V> map = new HashMap<String, V>(array.length());

        for (int i = 0; i < array.length(); i++) {
            JSONArray jsonArray = array.getJSONArray(i);
            String key = jsonArray.getString(0);
            V value = (V) jsonArray.get(1);
            map.put(key, value);
        }

        return map;
    }

    public static String toJsonString(JSONObject jsonObject) {
        return jsonObject.toString();
    }

    /**
     * Calls toJsonObject on each element in list order.
     */
    public static JSONArray toJsonArray(List<? extends JsonSerializable> list) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++)
            array.put(list.get(i).toJsonObject());
        return array;
    }

    public static ArrayList<String> toStringList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++)
            list.add(jsonArray.getString(i));
        return list;
    }

    /**
     * Yields null for null input, malformed JSON or any exception from the creator, and logs the
     * failure with the full JSON text.
     */
    public static <T extends JsonSerializable> T parseObject(String json, JsonCreator<T> creator) {
        T object = null;

        if (json != null) {
            try {
                object = creator.create(new JSONObject(json));
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + json, e);
            }
        }

        return object;
    }

    public static <T extends JsonSerializable> ArrayList<T> parseList(String json, JsonCreator<T> creator) {
        ArrayList<T> list = null;
        if (json != null) {
            try {
                list = parseArray(new JSONArray(json), creator);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + json, e);
            }
        }

        return list;
    }

    /**
     * An element that isn't a JSON object, or that makes the creator throw, drops the whole
     * result. For example, [{...}, 5] gives null. Elements the creator turns into null are simply
     * skipped.
     */
    public static <T extends JsonSerializable> ArrayList<T> parseArray(JSONArray jsonArray, JsonCreator<T> creator) {
        ArrayList<T> list = null;
        if (jsonArray != null) {
            try {
                // Only hand out the list when every element was parsed
                ArrayList<T> parsedList = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    T obj = creator.create(jsonArray.getJSONObject(i));
                    if (obj != null)
                        parsedList.add(obj);
                }
                list = parsedList;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + jsonArray.toString(), e);
            }
        }

        return list;
    }

    public static JSONObject toJsonObject(Map<String, ? extends Object> map) throws JSONException {
        return mapToJsonObject(map);
    }

    /**
     * Nested map values recurse through toJsonValue, so a map of maps becomes nested JSONObjects.
     */
    private static JSONObject mapToJsonObject(Map<?, ?> map) throws JSONException {
        if (map == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Don't publish a map unless it has string keys
            if (e.getKey() instanceof String) {
                // Entries with null or non-String keys never get here, so they are missing from
                // the result.
                jsonObject.put(e.getKey() == null ? JSONObject.NULL.toString() : (String) e.getKey(),
                        toJsonValue(e.getValue()));
            }
        }

        return jsonObject;
    }

    /**
     * Maps become JSONObjects, and values accepted by isJsonCompatible pass through unchanged.
     * Anything else, such as a Short or a List, becomes its display text: a List of 1 and "a"
     * gives the string [1, "a"].
     */
    public static Object toJsonValue(Object object) throws JSONException {
        // Null values become JSONObject.NULL
        if (object == null) {
            return JSONObject.NULL;
        }

        if (object instanceof Map) {
            return mapToJsonObject((Map<?, ?>) object);
        }

        if (!isJsonCompatible(object)) {
            return toDisplayString(object, false /*quoteStrings*/);
        }

        return object;
    }

    /**
     * Returns null only for a null top-level argument; a nested null is appended as the text null.
     * Arrays and Lists print as [a, b], and Maps and Dictionaries as {"k": v} with keys always
     * quoted. Nested strings are always quoted, while a top-level string follows quoteStrings.
     */
    public static String toDisplayString(Object object, boolean quoteStrings) {
        if (object == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        Class<?> oclass = object.getClass();

        if (oclass.isPrimitive() || PRIMITIVE_WRAPPER_TYPES.contains(oclass)) {
            // Lower-casing turns a Double like 1.0E10 into "1.0e10". A Character keeps its case.
            builder.append(object instanceof Character ? object.toString() : object.toString().toLowerCase());
        } else if (oclass == String.class) {
            builder.append(quoteStrings ? "\"" + object.toString() + "\"" : object.toString());
        } else if (oclass.isArray()) {
            builder.append("[");
            for (int i = 0; i < Array.getLength(object); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(toDisplayString(Array.get(object, i), true /* quoteStrings */));
            }
            builder.append("]");
        } else if (object instanceof List) {
            List<Object> l = (List<Object>) object;
            builder.append("[");
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(toDisplayString(l.get(i), true /* quoteStrings */));
            }
            builder.append("]");
        } else if (object instanceof Map) {
            Map<Object, Object> m = (Map<Object, Object>) object;
            builder.append("{");
            int i = 0;
            for (Map.Entry<Object, Object> e : m.entrySet()) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append("\"" + e.getKey() + "\": " + toDisplayString(e.getValue(), true /* quoteStrings */));
                i++;
            }
            builder.append("}");
        } else if (object instanceof Dictionary) {
            builder.append("{");
            Dictionary<Object, Object> m = (Dictionary<Object, Object>) object;
            Enumeration<Object> keys = m.keys();
            int i = 0;
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append("\"" + key + "\": " + toDisplayString(m.get(key), true /* quoteStrings */));
                i++;
            }
            builder.append("}");
        } else {
            // Any other object falls back to toString, quoted when quoteStrings is set.
            builder.append(quoteStrings ? "\"" + object.toString() + "\"" : object.toString());
        }

        return builder.toString();
    }

    /**
     * Matches exact classes, so subclasses and boxed types such as Short, Byte or Character are
     * rejected. The argument must be non-null; toJsonValue checks null before calling.
     */
    public static boolean isJsonCompatible(Object object) {
        Class<?> oclass = object.getClass();
        return object == JSONObject.NULL ||
                oclass == JSONObject.class ||
                oclass == JSONArray.class ||
                oclass == String.class ||
                oclass == Boolean.class ||
                oclass == Integer.class ||
                oclass == Long.class ||
                oclass == Double.class ||
                oclass == Float.class;
    }

    /**
     * Boxed types that toDisplayString prints unquoted; the set is built when the class is
     * initialized.
     */
    private static final Set<Class<?>> PRIMITIVE_WRAPPER_TYPES = createWrapperTypes();

    private static Set<Class<?>> createWrapperTypes() {
        Set<Class<?>> ret = new HashSet<Class<?>>();
        ret.add(Boolean.class);
        ret.add(Character.class);
        ret.add(Byte.class);
        ret.add(Short.class);
        ret.add(Integer.class);
        ret.add(Long.class);
        ret.add(Float.class);
        ret.add(Double.class);
        return ret;
    }

}
