/*
 * Tests AirPlay casting end to end through RNBridgeModule. AirPlayReceiver objects announce
 * themselves over mDNS on the Wi-Fi address, and the context's emitter records every module event
 * in events. await polls that list and removes each event it returns, so each check uses up one
 * event and a later check needs a new one. After each test the module is torn down first, and then
 * every receiver and server in closing is closed, so discovery and ports start fresh.
 */
package com.renvinia.openkidsmath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.wifi.WifiManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import airplay.AirPlayReceiver;

/** Runs inside the test network namespace (src/test/bin/java-netns), where mDNS stays. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {
    /**
     * A copy-on-write list, because events are added from other threads while await iterates over
     * the list and removes from it.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final List<AutoCloseable> closing = new ArrayList<>();
    private ReactApplicationContext context;
    private RNBridgeModule module;
    /**
     * A device's key is its service name in lower case followed by the service type; this is the
     * key for "Kitchen".
     */
    private static final String KITCHEN = "kitchen._airplay._tcp.local.";
    private InetAddress address;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, data) -> events.add(new Object[] {name, data}));
        module = (RNBridgeModule) new RNBridgePackage().createNativeModules(context).get(0);
        // The receivers bind to this address, and the link a device is told to play must point at
        // it.
        address = AirPlayMain.getWifiInetAddress();
    }

    @After
    public void tearDown() throws Exception {
        // Stops discovery and releases the multicast lock, so the next test can start discovery
        // again.
        module.RNAndroidDestoryToastScreen();
        for (AutoCloseable c : closing) {
            c.close();
        }
    }

    private AirPlayReceiver device(String name) throws Exception {
        AirPlayReceiver receiver = new AirPlayReceiver(address, name);
        closing.add(receiver);
        return receiver;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(Object data) {
        List<Object> names = new ArrayList<>();
        // The event data is a map whose "data" entry is a list of device maps, each with a "name".
        for (Object device : (List<Object>) ((Map<String, Object>) data).get("data")) {
            names.add(((Map<String, Object>) device).get("name"));
        }
        return names;
    }

    /** The first event of that name, after those already taken, whose data passes; waits at most 20 s. */
    private Object await(String name, Predicate<Object> test) throws InterruptedException {
        // Polls every 50 ms, so an event that is already present is found on the first pass.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Object[] event : events) {
                if (event[0].equals(name) && test.test(event[1])) {
                    // Removing the event stops a later await for the same name from matching it
                    // again.
                    events.remove(event);
                    return event[1];
                }
            }
        }
        // The failure lists the events that are still left, to show what did arrive.
        fail("no " + name + " in " + events.stream().map(Arrays::toString).toList());
        return null;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void discoversDevicesAndListsThem() throws Exception {
        module.RNAndroidGetDeviceData();
        // Before discovery starts, the device list is empty.
        assertEquals(List.of(), names(await("getScreenDeviceDataEvent", d -> true)));
        AirPlayReceiver kitchen = device("Kitchen");
        device("Living Room");

        module.RNAndroidInitAirPlay();
        // Waits for a single add event whose list names both devices.
        await("screenDeviceAddEvent", d -> names(d).containsAll(List.of("Kitchen", "Living Room")));
        module.RNAndroidGetDeviceData();
        assertEquals(Set.of("Kitchen", "Living Room"), Set.copyOf(names(await("getScreenDeviceDataEvent", d -> true))));

        kitchen.close();
        // Closing the receiver unregisters Kitchen; the removal event's list must then name only
        // Living Room.
        await("screenDeviceRemoveEvent", d -> names(d).equals(List.of("Living Room")));
    }

    @Test
    public void airPlayMainSendsEachDeviceItFinds() throws Exception {
        device("Kitchen");
        AirPlayMain airPlayMain = new AirPlayMain(context);
        try {
            // AirPlayMain sends a flat map holding key and name, not the list the module sends.
            Object found = await("screenDeviceAddEvent", d -> "Kitchen".equals(((Map<?, ?>) d).get("name")));
            assertEquals(Map.of("key", KITCHEN, "name", "Kitchen"), found);
        } finally {
            airPlayMain.RNAndroidDestoryToastScreen();
        }
    }

    @Test
    public void castsLinksThroughTheHttpServerAndStops() throws Exception {
        // Port 0 takes a free port; the two videos hold known bytes to compare with what the
        // device reads.
        HttpServer content = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String video : List.of("/a.mp4", "/b.mp4")) {
            content.createContext(video, exchange -> {
                byte[] body = bytes("video " + video);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        content.start();
        closing.add(() -> content.stop(0));
        String link = "http://127.0.0.1:" + content.getAddress().getPort();
        module.RNAndroidStartHttpServer();
        closing.add(module::RNAndroidStopHttpServer);
        AirPlayReceiver kitchen = device("Kitchen");
        module.RNAndroidInitAirPlay();
        await("screenDeviceAddEvent", d -> names(d).contains("Kitchen"));

        // A key that matches no device must give no success event; the last assertion checks this.
        module.RNAndroidClickToastScreenDeviceItem(link + "/a.mp4", "unknown");
        module.RNAndroidClickToastScreenDeviceItem(link + "/a.mp4", KITCHEN);
        await("toastVideoSuccess", d -> true);
        assertArrayEquals(bytes("video /a.mp4"), kitchen.played);
        // The device was given a link on this phone's address at port 9999, where the cast server
        // runs, and it read the loopback video through that link.
        assertTrue(kitchen.location, kitchen.location.startsWith("http://" + address.getHostAddress() + ":9999/"));
        module.RNAndroidClickToastScreenDeviceItem(link + "/b.mp4", KITCHEN);
        await("toastVideoSuccess", d -> true);
        assertArrayEquals(bytes("video /b.mp4"), kitchen.played);

        module.RNAndroidStopVideo();
        // The stop request is sent from another thread, so the test waits up to 5 s for the device
        // to count it.
        for (long end = System.currentTimeMillis() + 5000; kitchen.stops == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(1, kitchen.stops);
        // await removed both expected success events, so any success left in the list came from
        // the unknown key.
        assertFalse("a success for the unknown key", events.stream().anyMatch(e -> e[0].equals("toastVideoSuccess")));
    }

    @Test
    public void reportsADeviceThatCannotPlayAndTearsDownForANewStart() throws Exception {
        device("Kitchen");
        module.RNAndroidInitAirPlay();
        await("screenDeviceAddEvent", d -> names(d).contains("Kitchen"));
        module.RNAndroidClickToastScreenDeviceItem("http://127.0.0.1/a.mp4", KITCHEN); // no server started
        // The device's fetch fails, so an error event carrying a message must arrive.
        assertNotNull(((Map<?, ?>) await("toastVideoError", d -> true)).get("message"));

        // lock is private; reflection reads it to check that it is held while discovery runs and
        // released by teardown.
        Field lockField = RNBridgeModule.class.getDeclaredField("lock");
        lockField.setAccessible(true);
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) lockField.get(module);
        assertTrue(lock.isHeld());
        module.RNAndroidDestoryToastScreen();
        assertFalse(lock.isHeld());
        device("Living Room");
        // After teardown, discovery must start again and find a device added later.
        module.RNAndroidInitAirPlay();
        await("screenDeviceAddEvent", d -> names(d).contains("Living Room"));
    }

    @Test
    public void stoppedServerRefusesConnections() throws Exception {
        module.RNAndroidStartHttpServer();
        // The connection succeeding shows the server listens on port 9999 at the Wi-Fi address.
        new Socket(address, 9999).close();
        module.RNAndroidStopHttpServer();
        assertThrows(ConnectException.class, () -> new Socket(address, 9999));
    }
}
