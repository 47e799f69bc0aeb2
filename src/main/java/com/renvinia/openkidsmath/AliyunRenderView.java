/*
 * Hosts an Aliyun AliPlayer inside a React Native view. Construction creates the player, adds a
 * full-size SurfaceView for rendering, wires the player listeners and registers a broadcast
 * receiver. Commands arrive as broadcast intents whose action picks a method such as playVideo,
 * seekVideo or quitPlayer. Results go back to JavaScript as device events: player callbacks emit
 * AliyunVodPlayerEvent with an integer status, and a Handler loop emits AliyunPlayVideoSliderEvent
 * once a second with the duration and position cached in seconds. quitPlayer releases the player
 * and unregisters the receiver, after which the null checks make playVideo, playLive and
 * onPressPlayBtn do nothing.
 */
package com.renvinia.openkidsmath;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

public class AliyunRenderView extends FrameLayout {
    private static final String TAG = "AliyunRenderView";

    private AliPlayer mAliPlayer; //播放器对象
    private SurfaceView mSurfaceView; //视频播放界面
    /**
     * Set in onPrepared from milliseconds by integer division, so 90500 ms becomes 90; it keeps
     * that value until the next prepare.
     */
    private long mDuration = 0; //视频总时长（秒）
    /**
     * Updated only from CurrentPosition info events, truncated to whole seconds, e.g. 12999 ms
     * gives 12; it is not reset on a new source.
     */
    private long mCurrentPosition = 0; //当前播放位置（秒）
    /**
     * Raw state integer from the state-change callback; only onPressPlayBtn reads it.
     */
    private int playerState; //播放器状态
    /**
     * A non-null handler means a slider loop may be running; closeTimer clears both it and
     * runnable to stop the loop.
     */
    private Handler handler; //处理信息
    private Runnable runnable; //实现定时器功能（重复调用runnable使得handler发送消息）
    private Timer mTimer; //定时器
    private TimerTask mTimerTask; //定时器任务
    private MyBroadcastReceiver myBroadcastReceiver; //广播接收器

    /**
     * Kept so events can be emitted through this context's JS device event emitter.
     */
    private ReactContext mContext; //原生模块的上下文件对象

    public AliyunRenderView(ReactContext context) {
        super(context);
        init(context);
    }

    public AliyunRenderView(ReactContext context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AliyunRenderView(ReactContext context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 初始化
     * */
    public void init(ReactContext context) {
        // Every constructor ends here, so each view instance creates its own player and registers
        // its own receiver.
        mContext = context;
        initPlayer();
    }

    /**
     * 初始化SurfaceView
     * */
    private void initSurfaceView() {
        //用于展示视频图像
        mSurfaceView = new SurfaceView(getContext());
        //占满当前View大小
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        //添加到当前View
        this.addView(mSurfaceView, params);

        // The player gets a display only once the surface exists, and it is detached when the
        // surface goes away; the null checks cover callbacks that arrive after quitPlayer.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mAliPlayer != null) {
                    mAliPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mAliPlayer != null) {
                    // A size change asks the player to redraw the current frame at the new surface
                    // size.
                    mAliPlayer.redraw();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mAliPlayer != null) {
                    mAliPlayer.setSurface(null);
                }
            }
        });
    }

    /**
     * 初始化AliPlayer
     * */
    private void initPlayer() {
        // This must run before initPlayerListener, which calls setters on mAliPlayer without a
        // null check; the player is built from the application context, not the view's context.
        mAliPlayer = AliPlayerFactory.createAliPlayer(mContext.getApplicationContext());
        //初始化SurfaceView，用于视频的渲染界面
        initSurfaceView();
        //初始化播放器监听器
        initPlayerListener();
        //初始化广播接收器
        addReceiver();
    }

    /**
     * 初始化播放器监听器
     * */
    private void initPlayerListener() {
        //播放完成事件
        mAliPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                Log.d(TAG, "\u64ad\u653e\u5b8c\u6210");
                // Completion emits status 5 and stops the slider loop, so no further position
                // ticks are sent.
                WritableMap temp = Arguments.createMap();
                temp.putInt("status", 5);
                sendEvent(mContext, "AliyunVodPlayerEvent", temp);
                closeTimer();
            }
        });
        //出错事件
        mAliPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                // An error only stops the slider loop; no event reaches JavaScript.
                Log.e(TAG, "\u51fa\u9519");
                closeTimer();
            }
        });
        //准备完成事件
        mAliPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                //将时长由毫秒转换为秒
                mDuration = mAliPlayer.getDuration() / 1000;
                // The slider loop starts only here or on play and seek commands, so ticks begin
                // after the duration is known.
                Log.d(TAG, "\u51c6\u5907\u5b8c\u6210," + mDuration);
                //这里通过addTimer/closeTimer来实现slider时间轴刷新定时器
                addTimer();
            }
        });
        //首帧显示事件
        mAliPlayer.setOnRenderingStartListener(new IPlayer.OnRenderingStartListener() {
            @Override
            public void onRenderingStart() {
            }
        });
        //中途的消息回调监听
        mAliPlayer.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {
                // Only CurrentPosition info codes are used; all other info codes are ignored.
                if (infoBean.getCode() == InfoCode.CurrentPosition) {
                    //单位是毫秒，转换为秒
                    mCurrentPosition = infoBean.getExtraValue() / 1000;
                }
            }
        });
        //缓冲事件
        mAliPlayer.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                // Buffering start and end are reported as statuses 6 and 7; progress callbacks
                // send nothing.
                WritableMap temp = Arguments.createMap();
                temp.putInt("status", 6);
                sendEvent(mContext, "AliyunVodPlayerEvent", temp);
            }

            @Override
            public void onLoadingProgress(int i, float v) {

            }

            @Override
            public void onLoadingEnd() {
                Log.d(TAG, "\u7f13\u51b2\u7ed3\u675f");
                WritableMap temp = Arguments.createMap();
                temp.putInt("status", 7);
                sendEvent(mContext, "AliyunVodPlayerEvent", temp);
            }
        });
        //拖拽完成事件
        mAliPlayer.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                Log.d(TAG, "\u62d6\u62fd\u7ed3\u675f");
                // Seek completion emits status 8; seekVideo has already restarted the slider loop.
                WritableMap temp = Arguments.createMap();
                temp.putInt("status", 8);
                sendEvent(mContext, "AliyunVodPlayerEvent", temp);
            }
        });
        //播放状态改变事件
        mAliPlayer.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int newState) {
                playerState = newState;
            }
        });
    }

    /**
     * 添加定时器
     */
    public void addTimer() {
        // Any existing loop is removed first, so repeated calls from prepare, play and seek never
        // leave two loops posting every second.
        Log.e(TAG, "\u6dfb\u52a0\u5b9a\u65f6\u5668");

        if (handler != null) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                runnable = null;
            }
            handler = null;
        }

        // The no-argument Handler binds to the calling thread's Looper, so addTimer must be called
        // on a thread that has one.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // It reposts itself before building the event, so an exception while sending
                    // is logged and the loop still continues; only closeTimer ends it.
                    handler.postDelayed(this, 1000); //循环定时任务
                    WritableMap wm = Arguments.createMap();
                    // The cached seconds are sent as-is, e.g. total 90 and current 12, not a fresh
                    // query of the player.
                    wm.putDouble("total", mDuration);
                    wm.putDouble("current", mCurrentPosition);
                    sendEvent(mContext, "AliyunPlayVideoSliderEvent", wm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The first tick fires one second after the loop starts, not immediately.
        handler.postDelayed(runnable, 1000); //循环定时任务
    }

    /**
     * 关闭定时器
     * */
    public void closeTimer() {
        Log.d(TAG, "\u5173\u95ed\u5b9a\u65f6\u5668");
        // With no loop running this does nothing, so completion, error, pause and quit may each
        // call it freely.
        if (handler != null) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                runnable = null;
            }
            handler = null;
        }
    }

    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // Events carry no view identifier, so every JS listener for the name receives events from
        // any instance.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * 添加广播接收器
     */
    private void addReceiver() {
        // Kept in a field so quitPlayer can unregister this same instance.
        myBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("test");
        filter.addAction("RNPlayAliyunVideoNotification");
        filter.addAction("RNPlayAliyunLiveNotification");
        filter.addAction("RNPauseSliderTimerNotification");
        filter.addAction("RNOnPressFullScreenBtnNotification");
        filter.addAction("RNOnPressPlayBtnNotification");
        filter.addAction("RNSeekVideoAndStartSliderTimerNotification");
        filter.addAction("RNSetPlaySpeedNotification");
        filter.addAction("RNQuitRTCNotification");
        // From API 33 the not-exported flag is passed; older versions restrict senders with a
        // permission named from the package instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getContext().registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);//注册自定义Receiver
        } else {
            // Only senders holding this signature permission, that is this app, reach the receiver.
            this.getContext().registerReceiver(myBroadcastReceiver, filter, this.getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);//注册自定义Receiver
        }
    }

    /**
     * 广播接收器
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action selects exactly one command; unknown actions fall through and do nothing.
            String action = intent.getAction();
            Log.e(TAG,"\u6536\u5230\u7684\u5e7f\u64ad\u6d88\u606f:"+action);
            if ("test".equals(action)) {
                Log.e(TAG,String.valueOf(intent.getStringExtra("msg")));
            } else if ("RNPlayAliyunLiveNotification".equals(action)) {
                Log.e(TAG,"\u6536\u5230\u7684\u5e7f\u64ad\u6d88\u606f \u76f4\u64ad:");
                // A missing liveUrl extra yields null, which is handed straight to the URL source.
                String liveUrl = intent.getStringExtra("liveUrl");
                AliyunRenderView.this.playLive(liveUrl);
            } else if ("RNPlayAliyunVideoNotification".equals(action)) {
                Log.e(TAG,"\u6536\u5230\u7684\u5e7f\u64ad\u6d88\u606f \u70b9\u64ad:");
                String vid = intent.getStringExtra("vid");
                // Both vid and playauth are read as strings; either may be null if the sender
                // omitted it.
                String playauth = intent.getStringExtra("playauth");
                AliyunRenderView.this.playVideo(vid, playauth);
            } else if ("RNPauseSliderTimerNotification".equals(action)) {
                AliyunRenderView.this.pauseSliderTimer();
            } else if ("RNOnPressFullScreenBtnNotification".equals(action)) {
                // A missing extra defaults to false.
                AliyunRenderView.this.onPressFullScreenBtn(intent.getBooleanExtra("isFullScreen", false));
            } else if ("RNOnPressPlayBtnNotification".equals(action)) {
                AliyunRenderView.this.onPressPlayBtn(intent.getBooleanExtra("isPlay", false));
            } else if ("RNSeekVideoAndStartSliderTimerNotification".equals(action)) {
                // The extra is in seconds and converted to milliseconds with long arithmetic, e.g.
                // 30 becomes 30000; a missing extra gives 0 and seeks to the start.
                int duration = intent.getIntExtra("duration", 0);
                Log.e(TAG,String.valueOf(duration));
                AliyunRenderView.this.seekVideo(duration * 1000L);
            } else if ("RNSetPlaySpeedNotification".equals(action)) {
                // A missing speed extra defaults to 1.0.
                AliyunRenderView.this.setPlaySpeed(intent.getFloatExtra("speed", 1.0f));
            } else if ("RNQuitRTCNotification".equals(action)) {
                AliyunRenderView.this.quitPlayer();
            }
        }
    }

    /**
     * 播放点播视频
     *
     * @param vid
     * @param playAuth
     */
    public void playVideo(String vid, String playAuth) {
        // Auto-play is set before the source and prepare, so playback begins once preparation
        // completes, which also fires onPrepared and starts the slider loop.
        if (mAliPlayer != null) {
            Log.d(TAG, "\u70b9\u64ad\u4e8b\u4ef6");
            VidAuth vidAuth = new VidAuth();
            vidAuth.setVid(vid);
            vidAuth.setPlayAuth(playAuth);
            mAliPlayer.setAutoPlay(true);
            mAliPlayer.setDataSource(vidAuth);
            mAliPlayer.prepare();
        }
    }

    /**
     * 播放直播视频
     *
     * @param liveUrl
     */
    public void playLive(String liveUrl) {
        // The live stream is addressed by URL rather than by vid and play authorization.
        if (mAliPlayer != null) {
            Log.d(TAG, "\u76f4\u64ad\u4e8b\u4ef6playLive");
            UrlSource urlSource = new UrlSource();
            urlSource.setUri(liveUrl);
            mAliPlayer.setDataSource(urlSource);
            mAliPlayer.prepare();
            mAliPlayer.setAutoPlay(true);
        }
    }

    /**
     * 暂停slider timer
     */
    public void pauseSliderTimer() {
        // Only the position events stop here; playback itself keeps running.
        Log.d(TAG, "\u6682\u505c\u5b9a\u65f6\u5668");
        closeTimer();
    }

    /**
     * 播放or暂停
     */
    public void onPressPlayBtn(Boolean isPlay) {
        // isPlay is the state before the press: true pauses and stops the loop, false starts
        // playback and restarts it. The boxed Boolean is unboxed, so a null argument throws.
        if (mAliPlayer != null) {
            if (isPlay) {
                Log.d(TAG, "\u6682\u505c\u4e8b\u4ef6");
                mAliPlayer.pause();
                closeTimer();
            } else {
                Log.d(TAG, "\u64ad\u653e\u4e8b\u4ef6," + playerState);
                if (playerState == 6) {
                    mAliPlayer.start();
                } else if (playerState == 4) {
                    mAliPlayer.start();
                } else {
                    mAliPlayer.start();
                }
                // The loop restarts after every start, replacing any loop already running.
                addTimer();
            }
        }
    }

    /**
     * 全屏or非全屏
     */
    public void onPressFullScreenBtn(Boolean isFullScreen) {
        if (isFullScreen) {

        } else {

        }
    }

    /**
     * 缓冲到某个指定位置
     *
     * @param position
     */
    public void seekVideo(long position) {
        Log.d(TAG, "\u7f13\u51b2\u5230\u67d0\u4e2a\u6307\u5b9a\u4f4d\u7f6e" + position);
        // The position is in milliseconds, as the receiver converts it, and the slider loop
        // restarts right away instead of waiting for seek completion.
        mAliPlayer.seekTo(position);
        addTimer();
    }

    /**
     * 设置播放速度
     *
     * @param speed
     */
    public void setPlaySpeed(float speed) {
        Log.d(TAG, "\u8bbe\u7f6e\u64ad\u653e\u901f\u5ea6");
        // The speed is passed through unchanged; the receiver supplies 1.0 when none is given.
        mAliPlayer.setSpeed(speed);
    }

    /**
     * 销毁播放器
     */
    public void quitPlayer() {
        // The null check makes a second call do nothing, so the receiver is never unregistered
        // twice.
        if (mAliPlayer != null) {
            Log.d(TAG, "\u9500\u6bc1\u64ad\u653e\u5668");
            // The loop stops before release so no more slider events are sent for a released
            // player.
            closeTimer();
            mAliPlayer.release();
            mAliPlayer = null;
            // After this the view no longer receives commands; a new player needs a new view
            // instance.
            this.getContext().unregisterReceiver(myBroadcastReceiver);
        }
    }
}
