// Stand-in for the Aliyun player SDK (a renderer; no media is decoded): called members only.
// It keeps auto-play, state and position, reports through the listeners, and
// logs each call with its arguments under the tag "AliPlayer".
package com.aliyun.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

public class AliPlayer implements IPlayer {
    public static final int STARTED = 3;
    public static final int PAUSED = 4;
    public static final int RELEASED = 5;
    private static final String TAG = "AliPlayer";

    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnLoadingStatusListener onLoadingStatus;
    private OnSeekCompleteListener onSeekComplete;
    private OnStateChangedListener onStateChanged;
    private boolean autoPlay;
    private int state;
    private long position;

    /**
     * The completion, error and rendering-start listeners are thrown away here, so they never
     * fire, unlike the SDK, which calls them.
     */
    public void setOnCompletionListener(OnCompletionListener l) {
    }

    public void setOnErrorListener(OnErrorListener l) {
    }

    public void setOnRenderingStartListener(OnRenderingStartListener l) {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfo = l;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener l) {
        onLoadingStatus = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        onSeekComplete = l;
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        onStateChanged = l;
    }

    public void setDisplay(SurfaceHolder holder) {
        Log.d(TAG, "setDisplay " + holder);
    }

    public void setSurface(Surface surface) {
        Log.d(TAG, "setSurface " + surface);
    }

    public void redraw() {
        Log.d(TAG, "redraw");
    }

    public void setDataSource(UrlSource urlSource) {
        Log.d(TAG, "setDataSource url=" + urlSource.getUri());
    }

    public void setDataSource(VidAuth vidAuth) {
        Log.d(TAG, "setDataSource vid=" + vidAuth.getVid() + " playauth=" + vidAuth.getPlayAuth());
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        Log.d(TAG, "setAutoPlay " + autoPlay);
    }

    /** Reports loading and prepared on the main looper, unless released by then, then starts when auto-play is on. */
    public void prepare() {
        Log.d(TAG, "prepare");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (state == RELEASED) {
                return;
            }
            if (onLoadingStatus != null) {
                onLoadingStatus.onLoadingBegin();
                onLoadingStatus.onLoadingEnd();
            }
            if (onPrepared != null) {
                onPrepared.onPrepared();
            }
            if (autoPlay) {
                start();
            }
        });
    }

    public void start() {
        Log.d(TAG, "start");
        changeState(STARTED);
    }

    public void pause() {
        Log.d(TAG, "pause");
        changeState(PAUSED);
    }

    public void release() {
        Log.d(TAG, "release");
        changeState(RELEASED);
    }

    public void seekTo(long positionMs) {
        Log.d(TAG, "seekTo " + positionMs);
        position = positionMs;
        if (onInfo != null) {
            onInfo.onInfo(new InfoBean(InfoCode.CurrentPosition, position));
        }
        if (onSeekComplete != null) {
            onSeekComplete.onSeekComplete();
        }
    }

    /**
     * Only logged here; the SDK changes the playback rate.
     */
    public void setSpeed(float speed) {
        Log.d(TAG, "setSpeed " + speed);
    }

    /** No media is decoded, so there is no length. */
    public long getDuration() {
        return 0;
    }

    private void changeState(int newState) {
        state = newState;
        if (onStateChanged != null) {
            onStateChanged.onStateChanged(state);
        }
    }
}
