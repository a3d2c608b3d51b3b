/*
 * Wraps a parsed JSON object and reads values from it with fallbacks instead of nulls. Single keys
 * can be read as a string or a boolean. Nested values are read by walking a path of keys, one
 * object level per key. The path walkers recurse, dropping the first key at each step, and return
 * an empty string or the caller's default when a level is missing or holds the wrong type.
 */
package com.zenbetra.googlechrome;

import org.json.simple.JSONObject;

public class EventSubEventObject {
    private JSONObject json = null;

    public EventSubEventObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject get() {
        return json;
    }

    /**
     * A call with exactly one string picks this fixed-arity overload over the varargs one, so it
     * reads a top-level key and does no type check.
     */
    public String getString(String key) {
        if(json.containsKey(key)) {
            return (String) json.get(key);
        }
        return "";
    }
    public boolean getBoolean(String key, boolean defValue) {
        if(json.containsKey(key)) {
            return (Boolean)json.get(key);
        }
        return defValue;
    }

    public String getString(String... path) { return findLeaf(json, path); }
    /**
     * Example: path ("a","b") on {"a":{"b":"x"}} returns "x", while on {"a":"x"} it returns ""
     * because "a" is not an object.
     */
    private String findLeaf(JSONObject json, String... path) {
        if (path.length == 0 || json == null) return "";
        Object value = json.get(path[0]);
        if (path.length == 1) {
            if (value instanceof String) return (String) value;
            return "";
        }
        if (value instanceof JSONObject) {
            String[] subPath = new String[path.length-1];
            System.arraycopy(path, 1, subPath, 0, subPath.length);
            return findLeaf((JSONObject) value, subPath);
        }
        return "";
    }

    public int getInt(int defaultInt, String... path) { return findLeafInt(defaultInt, json, path); }
    private int findLeafInt(int defaultInt, JSONObject json, String... path) {
        if (path.length == 0 || json == null) return defaultInt;
        Object value = json.get(path[0]);
        if (path.length == 1) {
            // json-simple parses whole numbers as Long, and intValue keeps only the low 32 bits of
            // values outside the int range.
            if (value instanceof Long) return ((Long)value).intValue();
            return defaultInt;
        }
        if (value instanceof JSONObject) {
            String[] subPath = new String[path.length-1];
            System.arraycopy(path, 1, subPath, 0, subPath.length);
            return findLeafInt(defaultInt, (JSONObject) value, subPath);
        }
        return defaultInt;
    }
}
