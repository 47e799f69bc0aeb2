/*
 * Calls the bridge the way the JS side would and prints every event and Android log line, as a
 * runnable example rather than a check. It first casts a loopback video to an AirPlayReceiver,
 * then plays a live stream in a sized player view. The emitter lambda takes the RN host's place:
 * it prints each event and opens the latches that pace the AirPlay part. Nothing is asserted and
 * the latch results are ignored, so the run carries on after a 20 s timeout, and the printed
 * output is what shows whether it worked.
 */
package com.renvinia.openkidsmath;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import airplay.AirPlayReceiver;

/**
 * The example: does the RN host's part and calls the bridge as JS would, printing each event.
 * mvn -B test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        CountDownLatch found = new CountDownLatch(1);
        CountDownLatch cast = new CountDownLatch(1);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, data) -> {
            System.out.println("event " + name + " " + data);
            if (name.equals("screenDeviceAddEvent")) {
                found.countDown();
            } else if (name.startsWith("toastVideo")) {
                cast.countDown();
            }
        });
        // Sends Robolectric's captured Android logs to stdout, including every AliPlayer call.
        ShadowLog.stream = System.out;
        RNBridgePackage bridgePackage = new RNBridgePackage();
        RNBridgeModule module = (RNBridgeModule) bridgePackage.createNativeModules(context).get(0);
        RCTAliyunPlayer manager = (RCTAliyunPlayer) bridgePackage.createViewManagers(context).get(0);

        System.out.println("== AirPlay: a stand-in device, a video on loopback, the cast server");
        // Serves a 4-byte body on a free loopback port; the number of bytes the device read is
        // printed below.
        HttpServer video = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        video.createContext("/lesson.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("mp4!".getBytes());
            exchange.close();
        });
        video.start();
        AirPlayReceiver tv = new AirPlayReceiver(AirPlayMain.getWifiInetAddress(), "Living Room TV");
        module.RNAndroidStartHttpServer();
        module.RNAndroidInitAirPlay();
        // Waits for the first add event, then asks for the device list so that it gets printed.
        found.await(20, TimeUnit.SECONDS);
        module.RNAndroidGetDeviceData();
        module.RNAndroidClickToastScreenDeviceItem("http://127.0.0.1:" + video.getAddress().getPort() + "/lesson.mp4",
                "living room tv._airplay._tcp.local.");
        cast.await(20, TimeUnit.SECONDS);
        System.out.println("device played " + tv.location + " and read " + tv.played.length + " bytes");
        // Stops playback, discovery and the cast server before closing the device and the video
        // server.
        module.RNAndroidStopVideo();
        module.RNAndroidDestoryToastScreen();
        module.RNAndroidStopHttpServer();
        tv.close();
        video.stop(0);

        System.out.println("== Player: create the view, size it, play live, pause, quit");
        AliyunRenderView view = manager.createView(new ThemedReactContext(context, context));
        WritableMap size = Arguments.createMap();
        size.putInt("width", 1280);
        size.putInt("height", 720);
        manager.setSize(view, size);
        module.RNPlayAliyunLive("rtmp://live.example/class");
        // Runs the posted prepare and lets two seconds of slider ticks pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        module.RNOnPressPlayBtn(true);
        module.RNQuitRTC();
        // After quitting, the player is released, so no more ticks follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Prints the size set by setSize, 1280x720.
        System.out.println("view " + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
    }
}
