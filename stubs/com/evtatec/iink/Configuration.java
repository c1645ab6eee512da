// Stand-in for the iink SDK (com.evtatec.iink): the engine's key/value settings ("lang",
// "configuration-manager.search-path", "content-package.temp-folder", ...).
package com.evtatec.iink;

import java.util.HashMap;
import java.util.Map;

public class Configuration {
    private final Map<String, Object> mValues = new HashMap<>();

    public synchronized void setBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public synchronized void setString(String key, String value) {
        mValues.put(key, value);
    }

    public synchronized void setStringArray(String key, String[] value) {
        mValues.put(key, value.clone());
    }

    /**
     * No setter here stores a Number, so this stub always returns defaultValue, while iink returns
     * the configured value.
     */
    public synchronized Number getNumber(String key, Double defaultValue) {
        Object v = mValues.get(key);
        return v instanceof Number ? (Number) v : defaultValue;
    }

    synchronized String getString(String key) {
        Object v = mValues.get(key);
        return v instanceof String ? (String) v : null;
    }

    synchronized String[] getStringArray(String key) {
        Object v = mValues.get(key);
        return v instanceof String[] ? ((String[]) v).clone() : new String[0];
    }
}
