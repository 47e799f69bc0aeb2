// Stand-in for the Aliyun player SDK (a renderer; no media is decoded): called members only.
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {
    /**
     * The context goes unused here; the SDK's factory builds its player with it.
     */
    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer();
    }
}
