// Stand-in for React Native (the host; its JS engine and JNI bridge cannot run on a JVM): called members only.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ReactContext {
    /**
     * Unlike React Native's one-argument constructor, this one also takes the emitter.
     */
    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        super(base, emitter);
    }
}
