// Stand-in for React Native (the host; its JS engine and JNI bridge cannot run on a JVM): called members only.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** Delivers a device event to the JS listeners of that name. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
