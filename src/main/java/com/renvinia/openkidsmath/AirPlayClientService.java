/*
 * Sends AirPlay play and stop requests as HTTP POSTs to a device whose mDNS ServiceInfo supplies
 * the address and port. Each public call only queues a task on one background thread. The task
 * sends its request through post and then reports either success or the exception's message to the
 * callback. Results therefore arrive on that thread, not on the caller's, and a stop queued after
 * a play is sent after it.
 */
package com.renvinia.openkidsmath;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.ServiceInfo;

/**
 * Speaks AirPlay over HTTP to a device, off the calling thread, and hands each outcome to the
 * callback.
 */
public class AirPlayClientService {
    private final AirPlayClientCallback callback;
    /**
     * A single thread means requests never overlap and run in the order they were queued; the
     * callbacks also run on this thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AirPlayClientService(AirPlayClientCallback callback) {
        this.callback = callback;
    }

    public void playVideo(final URL location, final ServiceInfo info) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    // The body is made of text/parameters lines, and a Start-Position of 0 starts
                    // the video from the beginning.
                    post(info, "/play", "Content-Location: " + location + "\nStart-Position: 0\n");
                    callback.onPlayVideoSuccess(location);
                } catch (Exception e) {
                    // Any failure, including a device that has no IPv4 address, becomes this
                    // callback and not an exception thrown to the caller.
                    callback.onPlayVideoError(location, e.getMessage());
                }
            }
        });
    }

    public void stopVideo(final ServiceInfo info) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    post(info, "/stop", "");
                    callback.onStopVideoSuccess();
                } catch (Exception e) {
                    callback.onStopVideoError(e.getMessage());
                }
            }
        });
    }

    /** Requests already handed over still run. */
    public void shutdown() {
        executor.shutdown();
    }

    private void post(ServiceInfo info, String path, String body) throws Exception {
        // Only the first IPv4 address is used; a service that has none throws here.
        URL url = new URL("http", info.getInet4Addresses()[0].getHostAddress(), info.getPort(), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/parameters");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status is what sends the request. Any reply other than 200 becomes an
            // exception such as "HTTP 500 Internal Server Error", and its message is what the
            // error callback receives.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + status + " " + connection.getResponseMessage());
            }
        } finally {
            // Disconnecting also runs after a failure, so no connection is left open.
            connection.disconnect();
        }
    }
}
