/*
 * Checks that WXEntryActivity, launched with a WeChat callback intent, passes that intent to the
 * module's handleIntent, seen as the first "WeChatModule" log line, and then finishes.
 */
package com.renvinia.openkidsmath.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void handsWeChatsIntentToTheModuleAndFinishes() {
        Intent intent = new Intent("wechat.callback").putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();

        assertEquals("handleIntent " + intent, ShadowLog.getLogsForTag("WeChatModule").get(0).msg);
        // isFinishing shows that finish was already called during create.
        assertTrue(activity.isFinishing());
    }
}
