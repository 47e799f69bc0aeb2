/*
 * Drives the player view through the bridge. Calls on RNBridgeModule reach the AliyunRenderView
 * that RCTAliyunPlayer created, and its player is the AliPlayer shown here, which logs each call
 * and raises its events itself. Robolectric keeps the main looper paused, so idle runs posted work
 * and timers for the given time and returns only the events emitted during that time. log reads
 * what was logged under a tag. While the video plays, a slider event arrives once per second.
 */
package com.renvinia.openkidsmath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AliyunRenderViewTest {
    private final List<Object[]> events = new ArrayList<>();
    private RNBridgeModule module;
    private RCTAliyunPlayer manager;
    private AliyunRenderView view;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, data) -> events.add(new Object[] {name, data}));
        RNBridgePackage bridgePackage = new RNBridgePackage();
        module = (RNBridgeModule) bridgePackage.createNativeModules(context).get(0);
        manager = (RCTAliyunPlayer) bridgePackage.createViewManagers(context).get(0);
        view = manager.createView(new ThemedReactContext(context, context));
        WritableMap size = Arguments.createMap();
        size.putInt("width", 640);
        size.putInt("height", 360);
        // Sets the view's layout params to 640×360, which the live test checks first.
        manager.setSize(view, size);
    }

    /** Delivers the broadcasts, then lets that many seconds pass; gives the events that came. */
    private List<Object> idle(String name, int seconds) {
        // Clearing first means the result holds only events from this idle.
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return events.stream().filter(e -> e[0].equals(name)).map(e -> e[1]).collect(Collectors.toList());
    }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(entry -> entry.msg).collect(Collectors.toList());
    }

    @Test
    public void playsLiveWithSliderEventsUntilPausedAndAgainWhenPlayed() {
        assertEquals(640, view.getLayoutParams().width);
        assertEquals(360, view.getLayoutParams().height);
        module.RNPlayAliyunLive("rtmp://live.example/room");

        // Three seconds of playback give three slider events, one per second.
        assertEquals(3, idle("AliyunPlayVideoSliderEvent", 3).size());
        assertTrue(log("AliPlayer").containsAll(List.of("setDataSource url=rtmp://live.example/room", "prepare", "start")));
        module.RNOnPressPlayBtn(true);
        // While paused there are no ticks.
        assertEquals(List.of(), idle("AliyunPlayVideoSliderEvent", 3));
        assertTrue(log("AliPlayer").contains("pause"));
        module.RNOnPressPlayBtn(false);
        // After resuming, one second gives one tick. total is 0.0 because this AliPlayer's
        // getDuration always returns 0.
        assertEquals(List.of(Map.of("total", 0.0, "current", 0.0)), idle("AliyunPlayVideoSliderEvent", 1));
        manager.onDropViewInstance(view);
        // Dropping the view instance stops the timer.
        assertEquals(List.of(), idle("AliyunPlayVideoSliderEvent", 2));
    }

    @Test
    public void reportsBufferingAroundPrepare() {
        module.RNPlayAliyunLive("rtmp://live.example/room");
        // Idling for 0 s runs the posted prepare; the loading begin and end it reports come out as
        // statuses 6 and 7.
        assertEquals(List.of(Map.of("status", 6), Map.of("status", 7)), idle("AliyunVodPlayerEvent", 0));
    }

    @Test
    public void playsOnDemandSeeksSetsSpeedAndPausesTheSlider() {
        module.RNPlayAliyunVideo("vid-1", "auth-1");
        // Runs the posted prepare; the events are thrown away.
        idle("", 0);
        assertTrue(log("AliPlayer").contains("setDataSource vid=vid-1 playauth=auth-1"));

        module.RNSeekVideoAndStartSliderTimer(30);
        // The seek completing arrives as status 8.
        assertEquals(List.of(Map.of("status", 8)), idle("AliyunVodPlayerEvent", 0));
        // The seek value is in seconds: the slider shows 30.0 here, and the last test looks for
        // seekTo 30000 in milliseconds.
        assertEquals(List.of(Map.of("total", 0.0, "current", 30.0)), idle("AliyunPlayVideoSliderEvent", 1));
        module.RNSetPlaySpeed(1.5f);
        module.RNPauseSliderTimer();
        // Pausing the slider timer stops the ticks; setSpeed is only logged.
        assertEquals(List.of(), idle("AliyunPlayVideoSliderEvent", 3));
        assertTrue(log("AliPlayer").contains("setSpeed 1.5"));
    }

    @Test
    public void quitReleasesThePlayerAndLaterRequestsReachNoPlayer() {
        // The line this logs under AliyunRenderView is checked after quitting.
        module.test("Ann");
        module.RNPlayAliyunLive("rtmp://live.example/room");
        idle("", 1);
        // Quitting releases the player, so later calls must not reach it.
        module.RNQuitRTC();
        idle("", 0);
        assertTrue(log("AliPlayer").contains("release"));
        assertTrue(log("AliyunRenderView").contains("测试内容"));

        module.RNSeekVideoAndStartSliderTimer(30);
        // No ticks and no seekTo log line show that the seek reached no player.
        assertEquals(List.of(), idle("AliyunPlayVideoSliderEvent", 3));
        assertFalse(log("AliPlayer").contains("seekTo 30000"));
    }
}
