// Stand-in for React Native (the host; its JS engine and JNI bridge cannot run on a JVM): called members only.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A plain map, as JS receives it. */
public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
