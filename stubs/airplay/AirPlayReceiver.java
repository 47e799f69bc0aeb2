// Stand-in for an AirPlay receiver (a device): it announces itself over mDNS as _airplay._tcp.local.
// and answers POST /play, which plays by reading the stream at Content-Location, and POST /stop.
package airplay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirPlayReceiver implements AutoCloseable {
    private final HttpServer http;
    private final JmDNS jmdns;
    /** The last Content-Location it was told to play, and the bytes it read there. */
    public volatile String location;
    public volatile byte[] played;
    public volatile int stops;

    public AirPlayReceiver(InetAddress address, String name) throws IOException {
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/play", this::play);
        http.createContext("/stop", exchange -> {
            stops++;
            answer(exchange, 200, "");
        });
        http.start();
        jmdns = JmDNS.create(address, name);
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, http.getAddress().getPort(), ""));
    }

    private void play(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only Content-Location is read and Start-Position is ignored, unlike an AirPlay device,
        // which starts at that position.
        for (String line : body.split("\n")) {
            if (line.startsWith("Content-Location: ")) {
                location = line.substring("Content-Location: ".length()).trim();
            }
        }
        try (InputStream in = new URL(location).openStream()) {
            played = in.readAllBytes();
            answer(exchange, 200, "");
        } catch (Exception e) {
            answer(exchange, 500, "cannot play " + location + ": " + e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String reason) throws IOException {
        byte[] bytes = reason.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() throws IOException {
        jmdns.unregisterAllServices();
        jmdns.close();
        http.stop(0);
    }
}
