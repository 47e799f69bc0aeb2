// Stand-in for React Native (the host; its JS engine and JNI bridge cannot run on a JVM): called members only.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A plain array, as JS receives it. */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    public void pushMap(WritableMap map) {
        add(map);
    }
}
