// Replacement for the SoundCloud API, which this machine can't reach: a small loopback HTTP server
// over its own track list (tracks.tsv: id, title, duration in ms, audio file beside it or nothing).
//   GET /tracks?q=…&limit=…   the tracks whose title holds q (case-insensitive), at most limit, as JSON;
//                             a track without an audio file has no stream_url
//   GET /tracks/<id>/stream   that track's audio file
// Start: java stubs/api/soundcloud/SoundCloudServer.java [port]   (from the project's root; default 18080)
package soundcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SoundCloudServer {
    static final File DIR = new File("stubs/api/soundcloud");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tracks", SoundCloudServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        // Only q and limit are used. The client_id carried by the app's URLs is ignored, so any
        // id, or none, is served here, whereas SoundCloud's API refused requests without a valid
        // client id.
        String q = params.getOrDefault("q", "").toLowerCase();
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;
        StringBuilder json = new StringBuilder("[");
        for (String line : Files.readAllLines(new File(DIR, "tracks.tsv").toPath())) {
            String[] track = line.split("\t", -1);
            if (path.equals("/tracks/" + track[0] + "/stream") && !track[3].isEmpty()) {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(new File(DIR, track[3]).toPath()));
                return;
            }
            if (path.equals("/tracks") && track[1].toLowerCase().contains(q) && limit-- > 0) {
                String stream = track[3].isEmpty() ? ""
                        : ",\"stream_url\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/tracks/" + track[0] + "/stream\"";
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"id\":").append(track[0])
                        .append(",\"title\":\"").append(track[1].replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"duration\":").append(track[2])
                        .append(",\"artwork_url\":null").append(stream).append("}");
            }
        }
        if (path.equals("/tracks")) {
            send(exchange, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("SoundCloud replacement on http://127.0.0.1:" + port);
    }
}
