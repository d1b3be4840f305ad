// Replacement server for the app's hosts, for tests and the start: one JDK HttpServer that answers
// every http:// host the app calls (api.php commands, speech, audio files, object storage, web pages).
// The app's URLs stay as written: the JVM proxy setting points every http:// request here, and the
// server answers by the request's Host and path.
//
// Usage (tests and the start):
//   ReplacementServer server = ReplacementServer.start(); // free loopback port; sets http.proxyHost,
//                                                          // http.proxyPort, clears http.nonProxyHosts
//   server.port();                                         // the port it listens on
//   server.api;                                            // its state (accounts, cards, orders)
//   server.stop();                                         // stops it and clears the proxy properties
//   main: java replacement.server.ReplacementServer [port] starts it and keeps running.
// Data comes from stubs/server/data (system property replacement.data to point elsewhere).
package replacement.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ReplacementServer {
    public final ApiCommands api;
    private final HttpServer http;
    /** Objects stored through the OSS SDK, by host + path. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> objectTypes = new ConcurrentHashMap<>();
    private final JsonObject pages;

    private ReplacementServer(int port, File dataDir) throws IOException {
        api = new ApiCommands(dataDir);
        pages = JsonParser.parseString(read(new File(dataDir, "pages.json"))).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static ReplacementServer start() throws IOException {
        return start(0);
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer server = new ReplacementServer(port,
                new File(System.getProperty("replacement.data", "stubs/server/data")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Replacement server on 127.0.0.1:" + server.port());
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        if (uri.getRawQuery() == null) return map;
        for (String pair : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = uri.getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(uri);
            if (host.endsWith(".aliyuncs.com")) {
                object(ex, method, host + path, body);
            } else if (path.endsWith("/api.php")) {
                String key = "1019".equals(q.get("c")) ? "1018" : q.get("c");
                String reply = api.handle(new String(body, StandardCharsets.UTF_8).trim(), key);
                send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/v1/speech")) {
                int rate = q.containsKey("SampleRate") ? Integer.parseInt(q.get("SampleRate")) : 16000;
                short[] pcm = Audio.resample(Audio.speak(q.getOrDefault("Text", ""),
                        api.espeakVoice(q.get("VoiceId"), q.get("LanguageCode"))), Audio.ESPEAK_RATE, rate);
                boolean mp3 = "mp3".equals(q.get("OutputFormat"));
                send(ex, 200, mp3 ? "audio/mpeg" : "audio/pcm", mp3 ? Audio.mp3(pcm, rate) : Audio.pcmBytes(pcm));
            } else if (path.endsWith("/bt-get-client-token.php")) {
                // Billing stand-in: a token the client hands on; no order is ever charged.
                send(ex, 200, "text/plain", ("sandbox_" + UUID.randomUUID().toString().replace("-", ""))
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/share/index.php")) {
                byte[] page = api.sharePage(q.get("id"));
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? new byte[0] : page);
            } else if (q.containsKey("token") && q.containsKey("id")) {
                // The export-to-computer check (scanned page URL + ?token=&id=<OSS URL>): delivered
                // when the object it names was stored.
                boolean stored = objects.keySet().stream().anyMatch(k -> q.get("id").endsWith(k));
                send(ex, 200, "application/json", ("{\"code\":" + (stored ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8));
            } else if (pages.has(path)) {
                send(ex, 200, "text/html; charset=utf-8", pages.get(path).getAsString().getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] audio = api.audio(path);
                send(ex, audio == null ? 404 : 200, "audio/mpeg", audio == null ? new byte[0] : audio);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Object storage as the OSS SDK uses it: PUT stores, GET/HEAD at the public URL returns it. */
    private void object(HttpExchange ex, String method, String key, byte[] body) throws Exception {
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        if (method.equals("PUT")) {
            objects.put(key, body);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            objectTypes.put(key, type == null ? "application/octet-stream" : type);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02X", b));
            ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            send(ex, 200, null, new byte[0]);
        } else if (objects.containsKey(key) && (method.equals("GET") || method.equals("HEAD"))) {
            send(ex, 200, objectTypes.get(key), method.equals("HEAD") ? null : objects.get(key));
        } else {
            send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
