// Stand-in for the React Native WeChat module (a sign-in and share service): it logs the intent
// it is handed and does nothing else.
package com.theweflex.react;

import android.content.Intent;
import android.util.Log;

public class WeChatModule {
    public static void handleIntent(Intent intent) {
        Log.d("WeChatModule", "handleIntent " + intent);
    }
}
