/*
 * Checks how JsonUtils converts objects, lists and maps to org.json values and back, and how it
 * prints values as display strings. Point is the sample JsonSerializable: toJsonObject writes its
 * one field, and CREATOR builds it back, or gives null for an object it rejects. The tests pin
 * down which Java values keep their JSON type and which turn into display strings.
 */
package com.jalvibex.library.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    static class Point implements JsonSerializable {
        final int x;

        Point(int x) {
            this.x = x;
        }

        @Override
        public JSONObject toJsonObject() {
            try {
                return new JSONObject().put("x", x);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Gives null for any object with a "skip" key, otherwise reads "x", and getInt throws when
         * "x" is missing.
         */
        static final JsonCreator<Point> CREATOR = json -> json.has("skip") ? null : new Point(json.getInt("x"));
    }

    @Test
    public void objectsGoToJsonAndBack() throws Exception {
        List<Point> points = Arrays.asList(new Point(1), new Point(2));
        JSONArray array = JsonUtils.toJsonArray(points);
        // Each point is written with its own toJsonObject, in list order.
        assertEquals("[{\"x\":1},{\"x\":2}]", array.toString());

        // The "skip" entry gives null and is left out, so three entries give two points and the
        // second is 4.
        ArrayList<Point> back = JsonUtils.parseList("[{\"x\":3},{\"skip\":1},{\"x\":4}]", Point.CREATOR);
        assertEquals(2, back.size());
        assertEquals(4, back.get(1).x);
        assertEquals(5, JsonUtils.parseObject("{\"x\":5}", Point.CREATOR).x);
        // With no "x" getInt throws and parseObject gives null; text that is not JSON gives a null
        // list.
        assertNull(JsonUtils.parseObject("{\"y\":5}", Point.CREATOR));
        assertNull(JsonUtils.parseList("not json", Point.CREATOR));
        assertEquals(Arrays.asList("a", "b"), JsonUtils.toStringList(new JSONArray("[\"a\",\"b\"]")));
    }

    @Test
    public void mapsGoToJsonAndBack() throws Exception {
        Map<String, Object> inner = new HashMap<>();
        inner.put("n", 1);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("inner", inner);
        map.put("short", (short) 5);
        map.put("list", Arrays.asList("x", 1));
        map.put("none", null);
        // The nested map stays a JSON object, the short becomes the string "5", the list its
        // display string, and null becomes JSONObject.NULL.
        JSONObject json = JsonUtils.toJsonObject(map);
        assertEquals(1, json.getJSONObject("inner").getInt("n"));
        assertEquals("5", json.get("short"));
        assertEquals("[\"x\", 1]", json.get("list"));
        assertEquals(JSONObject.NULL, json.get("none"));

        // Going back, the nested object becomes a Map again and JSONObject.NULL becomes Java null.
        HashMap<String, Object> back = JsonUtils.toMap(json);
        assertEquals(1, ((Map<?, ?>) back.get("inner")).get("n"));
        assertNull(back.get("none"));
        // An array of [key, value] pairs also becomes a map, while plain text gives null.
        assertEquals(2, JsonUtils.toMap(new JSONArray("[[\"a\",1],[\"b\",2]]")).get("b"));
        assertNull(JsonUtils.toMap("text"));
    }

    @Test
    public void displayStrings() {
        // Elements are joined by ", ", a double prints as 1.0e10 and null as null; passing true
        // quotes a lone string.
        assertEquals("[\"a\", 1.0e10, null]", JsonUtils.toDisplayString(new Object[]{"a", 1.0e10, null}, false));
        assertEquals("\"s\"", JsonUtils.toDisplayString("s", true));
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("k", "v");
        assertEquals("{\"k\": \"v\"}", JsonUtils.toDisplayString(table, false));
        // elements() returns null, yet the value 2 is printed, so the display string reads each
        // key from keys() and its value through get.
        java.util.Dictionary<String, Object> dictionary = new java.util.Dictionary<String, Object>() {
            public int size() { return 1; }
            public boolean isEmpty() { return false; }
            public java.util.Enumeration<String> keys() { return java.util.Collections.enumeration(Arrays.asList("k")); }
            public java.util.Enumeration<Object> elements() { return null; }
            public Object get(Object key) { return 2; }
            public Object put(String key, Object value) { return null; }
            public Object remove(Object key) { return null; }
        };
        assertEquals("{\"k\": 2}", JsonUtils.toDisplayString(dictionary, false));
    }
}
