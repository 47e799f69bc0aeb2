/*
 * Exposes AliyunRenderView to React Native as the native view named RCTAliyunPlayer. Each mounted
 * view gets a new AliyunRenderView, the size prop gives it a fixed width and height, and
 * unmounting calls quitPlayer on that view.
 */
package com.renvinia.openkidsmath;

import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTAliyunPlayer extends SimpleViewManager<AliyunRenderView> {

    ReactApplicationContext mContext;
    AliyunRenderView aliyunRenderView;

    public RCTAliyunPlayer(ReactApplicationContext context) {

        mContext = context;
    }

    @Override
    protected AliyunRenderView createViewInstance(ThemedReactContext reactContext) {
        aliyunRenderView = new AliyunRenderView(mContext);
        Log.e("RCTAliyun", "hahah");
        return aliyunRenderView;
    }


    @Override
    public void onDropViewInstance(AliyunRenderView view) {
        view.quitPlayer();
    }

    @Override
    public String getName() {
        return "RCTAliyunPlayer";
    }

    @ReactProp(name = "size")
    public void setSize(AliyunRenderView aliyunRenderView, ReadableMap map) {
        Log.e("RCTAliyun", String.valueOf(map.getInt("width")));
        // The size map must hold integer width and height, because getInt throws on a missing key;
        // both values are used unchanged as layout pixels.
        aliyunRenderView.setLayoutParams(new FrameLayout.LayoutParams(map.getInt("width"), map.getInt("height")));
    }


}
