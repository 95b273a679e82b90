// A stand-in replacement of the app's backend, for local runs and tests: an HTTPS server on
// 127.0.0.1 (JDK com.sun.net.httpserver) that answers every API action the app calls
// (POST /api/<action>) from in-memory state, serves images (GET /images/..., /images/mini/...)
// and offers the few moderator controls that no part of the app performs.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    public static final int DEFAULT_PORT = 18443;
    /** How long listen-Chat holds a poll with nothing new (ms). */
    public static volatile long longPollMillis = 25000;
    /** Logs each action handled (main turns it on; so does -Dbackend.verbose=true). */
    public static volatile boolean verbose = Boolean.getBoolean("backend.verbose");

    private static BackendServer shared;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final int requestedPort;
    private final BackendState state;
    private HttpsServer server;
    private ExecutorService pool;
    private int port;

    /** Default port, data file from -Dbackend.data (default stubs/server/data.json). */
    public BackendServer() {
        this(DEFAULT_PORT, System.getProperty("backend.data", "stubs/server/data.json"));
    }

    /** port 0 picks a free port; the data file is read at once (and again on reset()). */
    public BackendServer(int port, String dataFile) {
        this.requestedPort = port;
        this.port = port;
        this.state = new BackendState(dataFile);
    }

    /** One instance on the default port, data file and keystore, started on first use. */
    public static synchronized BackendServer shared() {
        if (shared == null) {
            BackendServer s = new BackendServer();
            s.start();
            shared = s;
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        BackendServer s = new BackendServer(DEFAULT_PORT, args.length > 0 ? args[0] : System.getProperty("backend.data", "stubs/server/data.json"));
        s.start();
        System.out.println("backend listening on " + s.apiUrl());
        new CountDownLatch(1).await();
    }

    static void log(String line) {
        if (verbose) System.out.println("backend: " + line);
    }

    // ------------------------------------------------------------------ lifecycle

    /** Binds 127.0.0.1 with the PKCS12 key from -Dbackend.keystore (default target/tls/server.p12). */
    public synchronized BackendServer start() {
        if (server != null) return this;
        String ksPath = System.getProperty("backend.keystore", "target/tls/server.p12");
        char[] pw = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ksPath)) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl;
            try { // the JDK's own TLS even where a test runtime put another provider first
                ssl = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (GeneralSecurityException e) {
                ssl = SSLContext.getInstance("TLS");
            }
            ssl.init(kmf.getKeyManagers(), null, null);
            final HttpsServer srv = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 64);
            srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
            final AtomicInteger n = new AtomicInteger();
            pool = new ThreadPoolExecutor(2, 256, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "backend-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            srv.setExecutor(pool);
            srv.createContext("/api/", this::api);
            srv.createContext("/images/", this::image);
            port = srv.getAddress().getPort();
            if (Boolean.getBoolean("sun.net.http.allowRestrictedHeaders")) {
                // The JDK server answers 400 to a request with both Transfer-Encoding and
                // Content-Length, which a JDK client sends for the app's chunked uploads only
                // when restricted headers are allowed.
                System.err.println("backend: warning: sun.net.http.allowRestrictedHeaders=true: chunked uploads will get HTTP 400");
            }
            state.started("https://127.0.0.1:" + port);
            // The dispatcher thread inherits daemon status from its creator: start it from a
            // daemon thread so a running server never keeps a JVM alive.
            Thread starter = new Thread(srv::start, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = srv;
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start on port " + requestedPort + " with keystore " + ksPath + ": " + e, e);
        }
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        state.stop();
        server.stop(0);
        pool.shutdownNow();
        server = null;
        if (shared == this) shared = null;
    }

    /** https://127.0.0.1:<port> */
    public String baseUrl() {
        return "https://127.0.0.1:" + port;
    }

    /** https://127.0.0.1:<port>/api/ (the app's apiUrl). */
    public String apiUrl() {
        return baseUrl() + "/api/";
    }

    /** Drops all state and reloads the data file. */
    public void reset() {
        state.reset();
    }

    // ------------------------------------------------------------------ moderator controls and accessors

    /** Sets a driver-campaign's status (e.g. "active", "done", "cancel") and posts /change_status into its chat. */
    public void setDriverCampaignStatus(long driverCampaignId, String status, String cancelReason) {
        state.moderatorStatus(driverCampaignId, status, cancelReason);
    }

    /** Posts a moderator message into a driver-campaign's chat; returns the message id. */
    public long postModeratorMessage(long driverCampaignId, String text) {
        return state.moderatorMessage(driverCampaignId, text);
    }

    /** Asks for a photo: update-Lat-Lng answers 15 until send-Message brings attached ids. */
    public void requestPhoto(long driverCampaignId) {
        state.requestPhoto(driverCampaignId);
    }

    public boolean isPhotoRequested(long driverCampaignId) {
        return state.isPhotoRequested(driverCampaignId);
    }

    public void blockUser(int userId) {
        state.blockUser(userId);
    }

    /** The code last "sent by SMS" to that phone (exactly as the app sent it), or null. */
    public String lastSmsCode(String phone) {
        return state.lastSmsCode(phone);
    }

    /** The user id registered with that phone, or 0. */
    public int userIdByPhone(String phone) {
        return state.userIdByPhone(phone);
    }

    public List<Long> driverCampaignIds(int userId) {
        return state.dcIds(userId);
    }

    public String driverCampaignStatus(long driverCampaignId) {
        return state.dcStatus(driverCampaignId);
    }

    public String driverCampaignCancelReason(long driverCampaignId) {
        return state.dcCancelReason(driverCampaignId);
    }

    /** Sessions as get-Sessions shows them (end_time absent while open), open ones included. */
    public List<JsonObject> sessions(long driverCampaignId) {
        return state.sessionsOf(driverCampaignId);
    }

    /** Chat messages as listen-Chat sends them, oldest first. */
    public List<JsonObject> messages(long driverCampaignId) {
        return state.messagesOf(driverCampaignId);
    }

    // ------------------------------------------------------------------ HTTP

    private final AtomicInteger handling = new AtomicInteger();
    private volatile long lastAnswered;

    /**
     * Waits until no request has been handled for quietMillis (timeoutMillis at most), so that what
     * one run still had in flight is answered before the next run resets the state.
     */
    public void awaitQuiet(long quietMillis, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end
                && (handling.get() > 0 || System.currentTimeMillis() - lastAnswered < quietMillis))
            Thread.sleep(20);
    }

    private void api(HttpExchange ex) throws IOException {
        handling.incrementAndGet();
        try {
            answer(ex);
        } finally {
            lastAnswered = System.currentTimeMillis();
            handling.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring("/api/".length());
        JsonObject reply = new JsonObject();
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (!ex.getRequestMethod().equals("POST")) throw BackendState.err(2, "POST only");
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String dataText = null;
            List<Multipart.Part> files = new ArrayList<>();
            if (ct != null && ct.toLowerCase(java.util.Locale.ROOT).startsWith("multipart/form-data")) {
                for (Multipart.Part p : Multipart.parse(body, ct)) {
                    if (p.filename != null) files.add(p);
                    else if ("data".equals(p.name)) dataText = p.text();
                }
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).equals("data")) {
                        dataText = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    }
                }
            }
            JsonObject data;
            try {
                data = JsonParser.parseString(dataText == null ? "" : dataText).getAsJsonObject();
            } catch (RuntimeException e) {
                throw BackendState.err(2, "Bad request: no JSON object in 'data'");
            }
            JsonElement results = state.handle(action, data, files);
            reply.addProperty("code", 0);
            reply.addProperty("action", action);
            reply.addProperty("message", "OK");
            reply.add("results", results == null ? JsonNull.INSTANCE : results);
        } catch (BackendState.ApiError e) {
            reply.addProperty("code", e.code);
            reply.addProperty("message", e.getMessage());
            reply.add("results", e.results == null ? JsonNull.INSTANCE : e.results);
        } catch (RuntimeException e) {
            reply.addProperty("code", e instanceof IllegalArgumentException ? 2 : 1);
            reply.addProperty("message", String.valueOf(e));
            reply.add("results", JsonNull.INSTANCE);
        }
        log(action + " -> " + reply.get("code").getAsInt() + (reply.get("code").getAsInt() != 0 ? " " + reply.get("message").getAsString() : ""));
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, out);
    }

    private void image(HttpExchange ex) throws IOException {
        readAll(ex.getRequestBody());
        String rest = ex.getRequestURI().getPath().substring("/images/".length());
        boolean mini = rest.startsWith("mini/");
        byte[] b = state.image(mini ? rest.substring(5) : rest, mini);
        if (b == null) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = "application/octet-stream";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') type = "image/png";
        else if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) type = "image/jpeg";
        else if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') type = "image/gif";
        ex.getResponseHeaders().set("Content-Type", type);
        send(ex, 200, ex.getRequestMethod().equals("HEAD") ? null : b);
    }

    private static void send(HttpExchange ex, int status, byte[] body) {
        try {
            ex.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } catch (IOException e) {
            log("reply not delivered: " + e); // the client went away (e.g. a long poll closed)
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) != -1; ) out.write(buf, 0, r);
        return out.toByteArray();
    }
}
