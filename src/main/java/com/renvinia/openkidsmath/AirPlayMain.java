/*
 * Discovers AirPlay receivers on the local network over multicast DNS and reports them to
 * JavaScript as React Native device events. Init acquires a Wi-Fi multicast lock and starts a
 * background thread that picks a local IPv4 address, creates a JmDNS instance on it and registers
 * this object as listener. serviceAdded and serviceRemoved then keep the services map, keyed by
 * service key, and emit screenDeviceAddEvent or screenDeviceRemoveEvent.
 * RNAndroidDestoryToastScreen undoes Init by waiting for that thread, closing JmDNS, releasing the
 * lock and shutting down the client service, so it must come after Init.
 */
package com.renvinia.openkidsmath;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class AirPlayMain implements ServiceListener, AirPlayClientCallback {
    private static final String SERVICE_TYPE = "_airplay._tcp.local.";

    /**
     * Reference-counted, so the one acquire in Init is balanced by the one release at teardown;
     * holding it keeps Android's Wi-Fi from filtering out the multicast packets mDNS needs.
     */
    private WifiManager.MulticastLock lock;
    private JmDNS jmdns;
    private Thread discovery;
    private InetAddress deviceAddress;
    /**
     * Maps service key to its latest ServiceInfo; serviceResolved overwrites the entry that
     * serviceAdded stored.
     */
    private Map<String, ServiceInfo> services;
    /**
     * Key of the chosen receiver, or null; cleared when that service is removed.
     */
    private String selectedService = null;
    private SharedPreferences prefs;
    /**
     * Bound to the looper of the thread that constructs this object, so posted work runs there
     * rather than on the JmDNS listener thread.
     */
    private Handler handler = new Handler();
    private AirPlayClientService clientService;
    private HttpServer http;

    private ReactContext reactContext;

    public AirPlayMain(ReactApplicationContext context) {
        reactContext = context;

        Init(context);
    }

    @ReactMethod
    public void Init(Context context) {
        // This object is handed over as the callback, so client results arrive at the methods at
        // the end of this class.
        clientService = new AirPlayClientService(this);
        services = new HashMap<String, ServiceInfo>();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        lock = wm.createMulticastLock("JmDNSLock");
        lock.setReferenceCounted(true);
        lock.acquire();

        // Service discovery runs off the calling thread
        discovery = new Thread(){
            public void run()

            {
                try {
                    // With no usable address, jmdns stays null and teardown skips closing it.
                    deviceAddress = getWifiInetAddress();

                    if (deviceAddress == null)
                        return;

                    jmdns = JmDNS.create(deviceAddress);
                    // From here JmDNS calls serviceAdded, serviceRemoved and serviceResolved
                    // asynchronously.
                    jmdns.addServiceListener(SERVICE_TYPE, AirPlayMain.this);
                } catch (Exception e) {
                    // Failures are only logged; discovery then never starts and no device events
                    // are sent.
                    Log.d("AirPlayMain", "JMDNS error:" + e);
                }
            }
        };
        discovery.start();
    }

    @ReactMethod
    public void RNAndroidDestoryToastScreen()
    {
        // Waits for discovery to have created its JmDNS instance, so that it is closed too; jmdns
        // is null if discovery found no address.
        try {
            discovery.join();
        } catch (InterruptedException e) {
        }
        if (jmdns != null) {
            try {
                jmdns.removeServiceListener(SERVICE_TYPE, this);
                jmdns.close();
            }
            catch(Exception e)
            {

            }
        }

        // Guards against Init having failed before the lock was created.
        if (lock != null)
            lock.release();

        if (clientService != null)
            clientService.shutdown();
    }

    // ServiceListener methods ---------------------------------------------

    @Override
    public void serviceAdded(ServiceEvent event) {
        // Added events often carry no address yet, so the info is stored now and a resolve request
        // is posted below.
        services.put(event.getInfo().getKey(), event.getInfo());
        WritableMap eventMap = Arguments.createMap();
        eventMap.putString("key", event.getInfo().getKey());
        eventMap.putString("name", event.getName());
        sendEvent(reactContext, "screenDeviceAddEvent", eventMap);

        handler.post(new Runnable() {
            public void run() {
                // Asks JmDNS to resolve the service, waiting up to 1000 ms; the details come back
                // through serviceResolved.
                jmdns.requestServiceInfo(event.getType(), event.getName(), 1000);
            }
        });
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        services.remove(event.getInfo().getKey());
        WritableMap eventMap = Arguments.createMap();
        eventMap.putString("key", event.getInfo().getKey());

        sendEvent(reactContext, "screenDeviceRemoveEvent", eventMap);

        // Only removal of the chosen service clears the selection; other removals leave it.
        if ((selectedService != null) && selectedService.equals(event.getInfo().getKey()))
            selectedService = null;
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        services.put(event.getInfo().getKey(), event.getInfo());

        // Restores a selection saved under SelectedService only when nothing is selected yet and
        // the resolved key equals the saved one.
        if (selectedService == null && prefs != null) {
            String persistedSelection = prefs.getString("SelectedService", null);

            if ((persistedSelection != null) && persistedSelection.equals(event.getInfo().getKey()))
                selectedService = persistedSelection;
        }
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // Emits through the JavaScript device event emitter; params may be null.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    // First non-loopback IPv4 address of any interface
    static InetAddress getWifiInetAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();

                while (inetAddressEnumeration.hasMoreElements()) {
                    InetAddress add = inetAddressEnumeration.nextElement();
                    if (!add.isLoopbackAddress() && add instanceof Inet4Address) {
                        return add;
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Null when no non-loopback IPv4 address exists or enumeration throws; Init then skips
        // discovery.
        return null;
    }

    /**
     * Each AirPlayClientService callback body here is empty, so client results reach neither the
     * log nor JavaScript.
     */
    @Override
    public void onPlayVideoError(URL videoURL, String message) {

    }

    @Override
    public void onPlayVideoSuccess(URL videoURL) {

    }

    @Override
    public void onPutImageError(File image, String message) {

    }

    @Override
    public void onPutImageSuccess(File image) {

    }

    @Override
    public void onStopVideoError(String message) {

    }

    @Override
    public void onStopVideoSuccess() {

    }
}
