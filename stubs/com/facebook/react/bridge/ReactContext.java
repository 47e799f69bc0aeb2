// Stand-in for React Native (the host; its JS engine and JNI bridge cannot run on a JVM): called members only.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/** getJSModule returns the emitter that the JS side hands in, so that events can be seen. */
public class ReactContext extends ContextWrapper {
    protected final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

    public ReactContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        super(base);
        this.emitter = emitter;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Casts the emitter whatever the interface; React Native looks the module up.
        return jsInterface.cast(emitter);
    }
}
