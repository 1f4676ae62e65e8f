/*
 * Holds a player's creation options in one map keyed by option name, with typed setters and
 * getters over it. Setting a key again replaces its value, even with a different type.
 */
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/**
 * The options a player is created with: a map from each option's key to its value.
 */
public class AVOptions {

    /**
     * Values of mixed types share one map; each getter casts to its own type.
     */
    private final Map<String, Object> options = new HashMap<String, Object>();

    public void setInteger(String key, int value) {
        options.put(key, value);
    }

    public void setString(String key, String value) {
        options.put(key, value);
    }

    public void setStringArray(String key, String[] value) {
        options.put(key, value);
    }

    public void setByteArray(String key, byte[] value) {
        options.put(key, value);
    }

    public boolean containsKey(String key) {
        return options.containsKey(key);
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    public int getInteger(String key, int defaultValue) {
        Object value = options.get(key);
        // Returns the default both when the key is absent and when its value is not an Integer, so
        // a key set with setString("k", "5") reads back as 0.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public String getString(String key) {
        // Gives null for an absent key, and throws ClassCastException if the key holds a
        // non-String value.
        return (String) options.get(key);
    }

    public String[] getStringArray(String key) {
        return (String[]) options.get(key);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) options.get(key);
    }
}
