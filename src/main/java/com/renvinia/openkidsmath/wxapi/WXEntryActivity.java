/*
 * Passes the launching Intent to WeChatModule.handleIntent and finishes at once, so the activity
 * never shows a screen.
 */
package com.renvinia.openkidsmath.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;

/**
 * 将微信回调交给 WeChatModule 处理
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatModule.handleIntent(getIntent());
        finish();
    }
}
