// Replacement server for the app's hosts, for tests and the start: one JDK HttpServer that answers
// every http:// host the app calls (api.php commands, speech, audio files, object storage, web pages,
// the update file, avatar images), and an HttpsServer behind an https proxy that answers the app's
// https:// hosts with the same handler. The app's URLs stay as written: the JVM proxy settings point
// every request here, and the server answers by the request's Host and path. The TLS certificate is
// made once per run with the JDK's keytool for the https hosts in server.json; the run trusts it.
//
// Usage (tests and the start):
//   ReplacementServer server = ReplacementServer.start(); // free loopback ports; sets http(s).proxyHost,
//                                                          // http(s).proxyPort, clears http.nonProxyHosts,
//                                                          // makes HttpsURLConnection trust its certificate
//   server.port();                                         // the port it listens on
//   server.api;                                            // its state (accounts, cards, orders)
//   server.stop();                                         // stops it and clears all of that again
//   main: java replacement.server.ReplacementServer [port] starts it and keeps running.
// Data comes from stubs/server/data (system property replacement.data to point elsewhere).
package replacement.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {
    private static final char[] STORE_PASSWORD = "replacement".toCharArray();
    /** The TLS identity of the https endpoint, made once per run. */
    private static SSLContext tls;
    /** HttpsURLConnection's own factory, given back on stop. */
    private static final SSLSocketFactory systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public final ApiCommands api;
    private final HttpServer http;
    private final HttpsServer https;
    /** The https proxy: answers CONNECT and carries the bytes to the https endpoint. */
    private final ServerSocket tunnel;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final byte[] installer, avatar;
    /** Objects stored through the OSS SDK, by host + path. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> objectTypes = new ConcurrentHashMap<>();
    private final JsonObject pages;

    private ReplacementServer(int port, File dataDir) throws IOException {
        api = new ApiCommands(dataDir);
        pages = JsonParser.parseString(read(new File(dataDir, "pages.json"))).getAsJsonObject();
        installer = Files.readAllBytes(new File(dataDir, "texttomp3.apk").toPath());
        avatar = Files.readAllBytes(new File(dataDir, "avatar.png").toPath());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(api.httpsHosts())));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        https.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptTunnels);
    }

    /** A key and certificate for the hosts, made with the JDK's keytool, in a context that also trusts it. */
    private static synchronized SSLContext tls(List<String> hosts) throws IOException {
        if (tls != null) return tls;
        File store = new File(System.getProperty("java.io.tmpdir"), "replacement-" + UUID.randomUUID() + ".p12");
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=Replacement server", "-ext", "SAN=dns:" + String.join(",dns:", hosts),
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, STORE_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            // One socket sets up the JDK's TLS classes now, before the Android test environment adds
            // a security provider (Conscrypt) whose EC parameters they cannot read.
            context.getSocketFactory().createSocket().close();
            return tls = context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                pool.execute(() -> carry(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One CONNECT: its request header is read and answered, then bytes flow both ways until either side closes. */
    private void carry(Socket client) {
        // Unlike a real proxy, this never reads the CONNECT target: every tunnel goes to this
        // server's own https endpoint, which then tells hosts apart by the Host header.
        try (Socket c = client; Socket endpoint = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // Skips the request header by counting consecutive CR and LF bytes up to four, the
            // blank line that ends it, without checking that the method is CONNECT.
            for (int ends = 0, b; ends < 4 && (b = in.read()) >= 0; ) {
                ends = b == '\r' || b == '\n' ? ends + 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            pool.execute(() -> {
                try {
                    in.transferTo(endpoint.getOutputStream());
                    endpoint.shutdownOutput();
                } catch (IOException ignored) {
                    // the other direction ends the tunnel
                }
            });
            endpoint.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
            // a closed connection ends the tunnel
        }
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
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // already closed
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Replacement server on 127.0.0.1:" + server.port() + ", https proxy on port "
                + server.tunnel.getLocalPort());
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
            } else if (path.endsWith(".apk")) {
                // The update file: the server's own stand-in installer, which the app's check refuses.
                send(ex, 200, "application/vnd.android.package-archive", installer);
            } else if (path.endsWith(".png")) {
                // Images the app loads (the sign-in stand-in's avatars): one plain placeholder.
                send(ex, 200, "image/png", avatar);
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
        // The PUT is stored without any check of the request signature, unlike OSS, which verifies
        // the Authorization header.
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
            // Any other method, DELETE included, gets 404 NoSuchKey here, whereas OSS answers a
            // delete with 204 even for a missing object.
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
