// Stand-in for React Native (the host; its JS engine and JNI bridge cannot run on a JVM): called members only.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** What RN's UI manager calls for each view of this name. */
    public T createView(ThemedReactContext reactContext) {
        // Only creates the view; React Native also applies its initial props.
        return createViewInstance(reactContext);
    }

    /** What RN's UI manager calls when it discards a view of this name. */
    public void onDropViewInstance(T view) {
    }
}
