/*
 * Registers one native module, RNBridgeModule, and one view manager, RCTAliyunPlayer, with React
 * Native; each call builds a new instance on the given context.
 */
package com.renvinia.openkidsmath;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The package RN loads: the bridge module and the player view manager.
 */
public class RNBridgePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The tests cast get(0) to RNBridgeModule, so the bridge module must stay first in this
        // list.
        return Collections.<NativeModule>singletonList(new RNBridgeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RCTAliyunPlayer(reactContext));
    }
}
