/*
 * Runs a NanoHTTPD server that relays GET requests. The path after the slash is the URL-safe
 * Base64 of a link. relay decodes that link, fetches it with HttpURLConnection and streams the
 * body back with the upstream status, content type, length and Content-Range. A device can then
 * play a link it could not reach itself by asking this phone for it. A failed start is only
 * logged, and stopServer does nothing before startServer.
 */
package com.renvinia.openkidsmath;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves GET /<URL-safe Base64 of a link> with that link's content, so that a device plays the
 * link through this phone.
 */
public class HttpServer {
    private static final String TAG = "HttpServer";
    /**
     * This is null until startServer runs, so stopServer checks it first.
     */
    private NanoHTTPD server;

    public void startServer(int port) {
        server = new NanoHTTPD(port) {
            @Override
            public Response serve(IHTTPSession session) {
                return relay(session);
            }
        };
        try {
            // The second argument runs the server threads as daemons, so they do not keep the
            // process alive.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.d(TAG, "start error:" + e);
        }
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private NanoHTTPD.Response relay(NanoHTTPD.IHTTPSession session) {
        try {
            // substring(1) drops the leading "/". A bare "/" decodes to an empty link, new URL
            // throws, and the client gets a 500.
            String link = new String(Base64.decode(session.getUri().substring(1), Base64.URL_SAFE | Base64.NO_WRAP));
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            // NanoHTTPD keeps header names in lower case, hence "range". Forwarding it lets a
            // player seek, and the upstream Content-Range is copied back below.
            String range = session.getHeaders().get("range");
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            final int status = connection.getResponseCode();
            final String message = connection.getResponseMessage();
            // Passes the upstream code and reason through unchanged, for example 206 for a range
            // or 404, instead of mapping them to NanoHTTPD's own statuses.
            NanoHTTPD.Response.IStatus responseStatus = new NanoHTTPD.Response.IStatus() {
                public String getDescription() {
                    return status + " " + message;
                }

                public int getRequestStatus() {
                    return status;
                }
            };
            NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(responseStatus, connection.getContentType(),
                    status < 400 ? connection.getInputStream() : connection.getErrorStream(),
                    connection.getContentLengthLong());
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null) {
                response.addHeader("Content-Range", contentRange);
            }
            return response;
        } catch (Exception e) {
            Log.d(TAG, "relay error:" + e);
            // Any failure, such as a bad link or an unreachable host, gives a 500 whose body is
            // the exception text.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
        }
    }
}
