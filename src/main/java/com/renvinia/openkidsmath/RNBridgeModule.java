/*
 * React Native module that discovers devices advertising SERVICE_TYPE over multicast DNS, casts
 * videos to a chosen one, and relays player commands from JS as broadcast Intents.
 * RNAndroidInitAirPlay starts discovery: a background thread creates JmDNS on the Wi-Fi address,
 * and SampleListener fills services and pushes the device list to JS on each change. To cast, JS
 * starts the local HTTP server, picks a key from that list and calls
 * RNAndroidClickToastScreenDeviceItem. Results return through the AirPlayClientCallback methods as
 * toastVideo events, and RNAndroidDestoryToastScreen tears discovery down so Init can run again.
 */
package com.renvinia.openkidsmath;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Passes itself to AirPlayClientService as the callback, so play results land in the on* methods
 * below.
 */
public class RNBridgeModule extends ReactContextBaseJavaModule implements AirPlayClientCallback {

    private static final String TAG = "RNBridgeModule";
    private static final String SERVICE_TYPE = "_airplay._tcp.local.";
    private AirPlayMain airPlay = null;
    private HttpServer http;
    private AirPlayClientService clientService;
    private InetAddress deviceAddress ;
    /**
     * Keyed by ServiceInfo.getKey(); JS receives these keys in device lists and passes one back as
     * selectDeviceKey. Null until Init runs.
     */
    private Map<String, ServiceInfo> services;
    private WifiManager.MulticastLock lock;
    private JmDNS jmdns;
    private Thread discovery;
    private SharedPreferences prefs;
    private String selectedService = null;
    /**
     * Key of the device currently playing; set only after playVideo returns without throwing, and
     * cleared on stop, failure or teardown.
     */
    private String selectDeviceKey;
    private ReactContext reactContext;

    public RNBridgeModule(ReactApplicationContext reactContext) {//构造方法，获取上下文，建立通道
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void test(String yourName){
        Log.d("tag",yourName);//输出到控制台
        Intent testIntent = new Intent();
        testIntent.setAction("test");
        testIntent.putExtra("msg", "测试内容");
        this.getReactApplicationContext().sendBroadcast(testIntent);
    }

    @ReactMethod
    public void RNAndroidToastScreen(){
        Log.d(TAG, "安卓投屏" );
    }

    @ReactMethod
    public void RNAndroidStartHttpServer() {
        // Port 9999 must match the port used to build play URLs in
        // RNAndroidClickToastScreenDeviceItem. A server already running is stopped first.
        if (http != null) {
            http.stopServer();
        }
        http = new HttpServer();
        http.startServer(9999);
    }

    @ReactMethod
    public void RNAndroidStopHttpServer() {
        if (http != null) {
            http.stopServer();
        }
    }

    @ReactMethod
    public void RNAndroidInitAirPlay() {
        Init();
    }
    /**
     * Does work only while clientService is null, so repeated calls from JS do nothing until
     * RNAndroidDestoryToastScreen has cleared it.
     */
    public void Init() {
        Log.d(TAG, "clientService"+clientService );
        if(clientService == null) {
            clientService =  new AirPlayClientService(this);

            // Discovery callbacks change it while the bridge thread reads it.
            services = new ConcurrentHashMap<String, ServiceInfo>();

            WifiManager wifi = (WifiManager) reactContext.getSystemService(Context.WIFI_SERVICE);
            // Android Wi-Fi filters multicast packets unless a MulticastLock is held, so mDNS
            // replies would not arrive without it; with reference counting each acquire needs its
            // own release, and teardown releases it once.
            lock = wifi.createMulticastLock("JmDNSLock");
            lock.setReferenceCounted(true);
            lock.acquire();

            // JmDNS.create does network setup, so it runs on this thread instead of the bridge
            // thread; when no Wi-Fi address is found the thread returns quietly, leaving jmdns
            // null and services empty.
            discovery = new Thread() {
                public void run() {
                    try {
                        deviceAddress = AirPlayMain.getWifiInetAddress();
                        if (deviceAddress == null) {
                            return;
                        }
                        jmdns = JmDNS.create(deviceAddress);
                        jmdns.addServiceListener(SERVICE_TYPE, new SampleListener());
                    } catch( Exception e ) {
                        Log.d(TAG, "JMDNS error:"+e);
                    }
                }
            };
            discovery.start();

        }
    }

    @ReactMethod
    public void RNAndroidDestoryToastScreen() {
        // A null clientService, services or selectDeviceKey makes this throw (ConcurrentHashMap
        // rejects null keys); the error is only logged, so teardown goes on.
        try{
            clientService.stopVideo(services.get(selectDeviceKey));
        }catch(Exception e){
            Log.d(TAG, "stopVideo error:"+e.getMessage()+selectDeviceKey);
        }
        selectDeviceKey = null;
        // Waits for discovery to have created its JmDNS instance, so that it is closed too.
        if(discovery != null) {
            try {
                discovery.join();
            } catch (InterruptedException e) {
            }
        }
        if(jmdns!=null) {
            try {
                jmdns.removeServiceListener(SERVICE_TYPE, new SampleListener());
                jmdns.close();
            } catch (Exception e) {

            }
        }

        if(lock != null) {
            lock.release();
            lock = null;
        }
        // Clearing clientService is what lets a later Init build discovery again.
        if(clientService != null) {
            clientService.shutdown();
            clientService = null;
        }
    }

    /**
     * Stops playback on the selected device but keeps discovery and the client running, unlike
     * RNAndroidDestoryToastScreen.
     */
    @ReactMethod
    public void RNAndroidStopVideo() {
        try{
            clientService.stopVideo(services.get(selectDeviceKey));
        }catch(Exception e){
            Log.d(TAG, "stopVideo error:"+e.getMessage()+selectDeviceKey);
        }
        selectDeviceKey = null;
    }

    /**
     * The selectDeviceKey parameter shadows the field, and the field is updated only on success.
     * An unknown key makes services.get return null; the exception that follows is caught and the
     * field is cleared.
     */
    @ReactMethod
    public void RNAndroidClickToastScreenDeviceItem(String link , String selectDeviceKey) {
        try {
            Log.d(TAG, "ip address=" + services.get(selectDeviceKey).getURL() );
            if(services.get(selectDeviceKey).getURL().indexOf("null") != -1 |
            services.get(selectDeviceKey).getURL().indexOf("127.0.0.1") != -1){
                WritableMap data = Arguments.createMap();
                data.putString("message", "IP地址错误，请尝试重启手机");
                sendEvent(reactContext, "toastVideoError", data);
            }else {
                // The device fetches the video from this phone's own server. The host is the Wi-Fi
                // address found during discovery, and the path is the link's bytes in URL-safe
                // Base64 without line breaks; for example, link a becomes path /YQ==. A null
                // deviceAddress throws here and lands in the catch.
                URL location = new URL("http", deviceAddress.getHostAddress(), 9999, "/" + Base64.encodeToString(link.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                clientService.playVideo(location, services.get(selectDeviceKey));
                this.selectDeviceKey = selectDeviceKey;
            }
        } catch(Exception e) {
            Log.d(TAG, "Error"+e);
            this.selectDeviceKey = null;
        }

    }

    /**
     * Replies through the getScreenDeviceDataEvent event rather than a return value; before Init
     * the array is empty, giving {data: []}.
     */
    @ReactMethod
    public void RNAndroidGetDeviceData() {
        WritableArray devicesArray = Arguments.createArray();
        if(services!=null){
            for(HashMap.Entry<String, ServiceInfo> entry:services.entrySet())
            {
                String mapKey = entry.getKey();
                String mapValue = entry.getValue().getName();
                WritableMap dataMap = Arguments.createMap();
                dataMap.putString("key",mapKey);
                dataMap.putString("name",mapValue);
                devicesArray.pushMap(dataMap);
                Log.d(TAG, "dataMap="+mapKey+mapValue);

            }
        }
        WritableMap data = Arguments.createMap();
        data.putArray("data", devicesArray);
        sendEvent(reactContext, "getScreenDeviceDataEvent", data);
    }

    /**
     * React Native exposes this module to JS under this name, so changing TAG renames the module.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Emits to JS listeners of eventName through RCTDeviceEventEmitter; every call here passes a
     * map.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
    @Override
    public void onStopVideoError(String message) {
    }
    @Override
    public void onStopVideoSuccess() {
    }
    @Override
    public void onPutImageError(File location, String message) {
    }
    @Override
    public void onPutImageSuccess(File location) {

    }
    /**
     * Success reaches JS as toastVideoSuccess with success set to the string true. Errors reach JS
     * as toastVideoError with the message, the same event used for a bad device address.
     */
    @Override
    public void onPlayVideoSuccess(URL location) {
        WritableMap data = Arguments.createMap();
        data.putString("success", "true");
        sendEvent(reactContext, "toastVideoSuccess", data);
    }
    @Override
    public void onPlayVideoError(URL location, String message) {
        Log.d(TAG, "onPlayVideoError location="+location  +"message"+message);
        WritableMap data = Arguments.createMap();
        data.putString("message", message);
        sendEvent(reactContext, "toastVideoError", data);
    }

    /**
     * These methods only turn JS calls into broadcast Intents. The action string and the extra
     * names and types, such as speed as a float and duration as an int, are the whole contract
     * with the receiver, so changing one side alone breaks it with no error.
     */
    @ReactMethod
    public void RNPlayAliyunLive(String liveUrl) {
        Log.d(TAG, "播放阿里云直播" );
        Intent intent = new Intent();
        intent.setAction("RNPlayAliyunLiveNotification");
        intent.putExtra("liveUrl", liveUrl);
        this.getReactApplicationContext().sendBroadcast(intent);
    }

    @ReactMethod
    public void RNPlayAliyunVideo(String vid, String playauth) {
        Intent intent = new Intent();
        intent.setAction("RNPlayAliyunVideoNotification");
        intent.putExtra("vid", vid);
        intent.putExtra("playauth", playauth);
        this.getReactApplicationContext().sendBroadcast(intent);
    }

    @ReactMethod
    public void RNSeekVideoAndStartSliderTimer(int duration) {
        Intent intent = new Intent();
        intent.setAction("RNSeekVideoAndStartSliderTimerNotification");
        intent.putExtra("duration", duration);
        this.getReactApplicationContext().sendBroadcast(intent);
    }

    @ReactMethod
    public void RNSetPlaySpeed(float speed) {
        Intent intent = new Intent();
        intent.setAction("RNSetPlaySpeedNotification");
        intent.putExtra("speed", speed);
        this.getReactApplicationContext().sendBroadcast(intent);
    }

    @ReactMethod
    public void RNPauseSliderTimer() {
        Intent intent = new Intent();
        intent.setAction("RNPauseSliderTimerNotification");
        this.getReactApplicationContext().sendBroadcast(intent);
    }

    /**
     * A Boolean argument selects Intent.putExtra(String, Serializable), not the boolean overload;
     * the extra still holds a Boolean object.
     */
    @ReactMethod
    public void RNOnPressPlayBtn(Boolean isPlay) {
        Log.d(TAG, "播放按钮,"+isPlay );
        Intent intent = new Intent();
        intent.setAction("RNOnPressPlayBtnNotification");
        intent.putExtra("isPlay", isPlay);
        this.getReactApplicationContext().sendBroadcast(intent);
    }

    @ReactMethod
    public void RNQuitRTC() {
        Log.d(TAG, "销毁播放器" );
        Intent intent = new Intent();
        intent.setAction("RNQuitRTCNotification");
        this.getReactApplicationContext().sendBroadcast(intent);
    }

    /**
     * Both add and remove events send JS the whole current device list from genDataMap, not just
     * the changed device.
     */
    private class SampleListener implements ServiceListener {

        public void serviceAdded(final ServiceEvent event) {

            System.out.println("Service added: " + event.getInfo());
            // Resolution is requested from the main looper with a 1000 ms timeout; its result
            // reaches serviceResolved, which is the only place a device is added.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    jmdns.requestServiceInfo(event.getType(), event.getName(), 1000);
                }
            });

        }

        public void serviceRemoved(ServiceEvent event) {
            System.out.println("Service removed: " + event.getInfo());
            services.remove(event.getInfo().getKey());
            WritableMap data = genDataMap();
            sendEvent(reactContext, "screenDeviceRemoveEvent", data);
        }

        public void serviceResolved(ServiceEvent event) {
            System.out.println("Service resolved: " + event.getInfo());
            // put replaces any entry with the same key, so a device resolved more than once
            // appears once.
            services.put(event.getInfo().getKey(), event.getInfo());
            WritableMap data = genDataMap();
            sendEvent(reactContext, "screenDeviceAddEvent", data);
        }

        /**
         * Builds {data: [{key, name}, ...]}, the same shape RNAndroidGetDeviceData sends, so JS
         * can handle all three device events alike.
         */
        public WritableMap genDataMap() {
            WritableArray devicesArray = Arguments.createArray();
            for(HashMap.Entry<String, ServiceInfo> entry:services.entrySet())
            {
                String mapKey = entry.getKey();
                String mapValue = entry.getValue().getName();
                WritableMap dataMap = Arguments.createMap();
                dataMap.putString("key",mapKey);
                dataMap.putString("name",mapValue);
                devicesArray.pushMap(dataMap);
                Log.d(TAG, "dataMap="+mapKey+mapValue);
            }
            WritableMap data = Arguments.createMap();
            data.putArray("data", devicesArray);
            return data;
        }
    }

}
