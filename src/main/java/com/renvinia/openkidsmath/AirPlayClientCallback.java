/*
 * Callback contract for AirPlay client requests: playing a video, sending an image and stopping
 * video each report success or an error message.
 */
package com.renvinia.openkidsmath;

import java.io.File;
import java.net.URL;

public interface AirPlayClientCallback {
    public void onPlayVideoError(URL videoURL, String message);

    public void onPlayVideoSuccess(URL videoURL);

    public void onPutImageError(File image, String message);

    public void onPutImageSuccess(File image);

    public void onStopVideoError(String message);

    public void onStopVideoSuccess();
}
