package com.renvinia.openkidsmath;

import java.io.File;
import java.net.URL;

/**
 * Outcome hooks for play, image push and stop requests: success or error.
 */
public interface AirPlayClientCallback {
    public void onPlayVideoError(URL url, String s);

    public void onPlayVideoSuccess(URL url);

    public void onPutImageError(File f, String s);

    public void onPutImageSuccess(File f);

    public void onStopVideoError(String s);

    public void onStopVideoSuccess();
}
