// Stand-in for the app's servers (gateway, access server, seller media, Google-services
// repository), which cannot be reached here. Plain JDK HTTP server on 127.0.0.1. The access
// server holds no keys, so it refuses every activation and renewal.
package top.drararen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    private static final File DATA_DIRECTORY = new File("stubs/data");
    private static final String ACCESS = "/aimai/v2/api/access/";
    private static final String TELEMETRY = "/aimai/v2/api/apk/telemetry";
    private static final String LEADERBOARD = "/aimai/v2/api/sellers/leaderboard";
    private static final String MEDIA = "/aimai/v2/api/media/";
    private static final String RELEASE = "/aimai/v2/api/app/release";
    private static final String REPOSITORY = "/fdroid/repo/";
    private static final String DOWNLOADS = "/downloads/";
    private static final int DEFAULT_PAGE_SIZE = 25;
    private static final int MAX_PAGE_SIZE = 100;
    private static final long CHALLENGE_LIFETIME_MS = 5 * 60_000L;
    private static final Set<String> ANONYMOUS_TYPES =
            new HashSet<>(List.of("app_open", "heartbeat", "app_close", "crash"));

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final File filesDir;
    private final SecureRandom random = new SecureRandom();
    /** Open challenges by id: purpose and expiry. A challenge is used once. */
    private final Map<String, Object[]> challenges = new HashMap<>();
    private final Set<String> eventIds = new HashSet<>();
    private final List<JSONObject> events = new ArrayList<>();

    private StubServer(File filesDir) throws IOException {
        this.filesDir = filesDir == null ? DATA_DIRECTORY : filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Binds a free port of 127.0.0.1. A null filesDir serves the committed stubs/data folder. */
    public static StubServer start(File filesDir) throws IOException {
        StubServer stub = new StubServer(filesDir);
        stub.server.start();
        return stub;
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points every server origin setting of the app at this server. */
    public void pointAppHere() {
        System.setProperty("aimengine.gateway", origin());
        System.setProperty("aimengine.access", origin());
        System.setProperty("aimengine.sellers", origin());
        System.setProperty("aimengine.gms.primary", origin() + REPOSITORY);
        System.setProperty("aimengine.gms.secondary", origin() + REPOSITORY);
    }

    /** Telemetry events received so far, each as sent, in order of arrival. */
    public List<JSONObject> receivedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? new File(args[0]) : null);
        System.out.println(stub.origin());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(method) && path.startsWith(ACCESS)) {
                access(exchange, path.substring(ACCESS.length()), body(exchange));
            } else if ("POST".equals(method)
                    && (TELEMETRY.equals(path) || (TELEMETRY + "/anonymous").equals(path))) {
                telemetry(exchange, !TELEMETRY.equals(path), body(exchange));
            } else if ("GET".equals(method) && LEADERBOARD.equals(path)) {
                leaderboard(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else if ("GET".equals(method) && RELEASE.equals(path)) {
                release(exchange);
            } else if ("GET".equals(method) && path.startsWith(MEDIA)) {
                file(exchange, new File(dataFor("media"), "media"), path.substring(MEDIA.length()));
            } else if ("GET".equals(method) && path.startsWith(REPOSITORY)) {
                file(exchange, filesDir, path.substring(REPOSITORY.length()));
            } else if ("GET".equals(method) && path.startsWith(DOWNLOADS)) {
                file(exchange, filesDir, path.substring(DOWNLOADS.length()));
            } else {
                error(exchange, 404, "NOT_FOUND", "No such endpoint");
            }
        } catch (JSONException | IllegalArgumentException e) {
            error(exchange, 400, "INVALID_REQUEST", "Request is invalid");
        } catch (IOException | RuntimeException e) {
            error(exchange, 500, "INTERNAL", "Server error");
        } finally {
            exchange.close();
        }
    }

    private void access(HttpExchange exchange, String action, JSONObject body) throws IOException, JSONException {
        if ("challenge".equals(action)) {
            String purpose = body.getString("purpose");
            if (!"activate".equals(purpose) && !"renew".equals(purpose)) {
                error(exchange, 400, "INVALID_PURPOSE", "Challenge purpose is invalid");
                return;
            }
            String id = token(16);
            synchronized (challenges) {
                challenges.put(id, new Object[] {purpose, System.currentTimeMillis() + CHALLENGE_LIFETIME_MS});
            }
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("nonce", token(32));
            data.put("purpose", purpose);
            data.put("ticket", token(32));
            data.put("softwareEnrollmentAllowed", true);
            send(exchange, 200, new JSONObject().put("data", data));
        } else if ("activate".equals(action) || "renew".equals(action)) {
            if (!takeChallenge(body.optString("challengeId"), action)) {
                error(exchange, 400, "CHALLENGE_INVALID", "Access challenge has expired. Try again");
            } else if ("renew".equals(action)) {
                // No session is ever issued, so none can be renewed.
                error(exchange, 401, "SESSION_INVALID", "Access session is no longer valid");
            } else if (!body.getString("key").matches("[A-Z0-9-]{8,64}")) {
                error(exchange, 400, "KEY_MALFORMED", "Access key format is invalid");
            } else {
                // This server has no keys on record, so every well-formed key is unknown.
                error(exchange, 403, "KEY_REJECTED", "Access key is not valid");
            }
        } else if ("logout".equals(action)) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            error(exchange, 404, "NOT_FOUND", "No such endpoint");
        }
    }

    private boolean takeChallenge(String id, String purpose) {
        synchronized (challenges) {
            Object[] challenge = challenges.remove(id);
            return challenge != null && purpose.equals(challenge[0])
                    && System.currentTimeMillis() < (Long) challenge[1];
        }
    }

    private void telemetry(HttpExchange exchange, boolean anonymous, JSONObject body)
            throws IOException, JSONException {
        // No grant is ever issued here, so a signed batch is only checked for its headers.
        if (!anonymous && (exchange.getRequestHeaders().getFirst("Authorization") == null
                || exchange.getRequestHeaders().getFirst("X-AimEngine-Proof") == null)) {
            error(exchange, 401, "UNAUTHORIZED", "Request is not signed");
            return;
        }
        body.getString("installId");
        body.getString("sessionId");
        body.getJSONObject("app");
        JSONArray batch = body.getJSONArray("events");
        for (int index = 0; index < batch.length(); index++) {
            JSONObject event = batch.getJSONObject(index);
            event.getString("id");
            event.getString("occurredAt");
            if (anonymous && !ANONYMOUS_TYPES.contains(event.getString("type"))) {
                error(exchange, 400, "EVENT_NOT_ANONYMOUS", "Event type needs a signed request");
                return;
            }
        }
        int accepted = 0;
        synchronized (events) {
            for (int index = 0; index < batch.length(); index++) {
                JSONObject event = batch.getJSONObject(index);
                // A batch resent after a lost answer is kept once.
                if (eventIds.add(event.getString("id"))) {
                    events.add(event);
                    accepted++;
                }
            }
        }
        send(exchange, 200, new JSONObject().put("data", new JSONObject().put("accepted", accepted)));
    }

    /** Pages in rank order; the cursor is the offset of the next page. */
    private void leaderboard(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        File file = new File(dataFor("sellers.json"), "sellers.json");
        JSONArray sellers = new JSONArray(read(file));
        List<JSONObject> ranked = new ArrayList<>();
        for (int index = 0; index < sellers.length(); index++) {
            ranked.add(sellers.getJSONObject(index));
        }
        ranked.sort((first, second) -> Long.compare(
                second.optLong("grossSalesCents"), first.optLong("grossSalesCents")));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", Integer.toString(DEFAULT_PAGE_SIZE)));
        int offset = query.containsKey("cursor") ? Integer.parseInt(query.get("cursor")) : 0;
        if (pageSize < 1 || pageSize > MAX_PAGE_SIZE || offset < 0 || offset > ranked.size()) {
            error(exchange, 400, "INVALID_PAGE", "Page is invalid");
            return;
        }
        int end = Math.min(ranked.size(), offset + pageSize);
        JSONArray page = new JSONArray();
        for (int index = offset; index < end; index++) {
            page.put(new JSONObject(ranked.get(index).toString()).put("rank", index + 1));
        }
        JSONObject data = new JSONObject();
        data.put("sellers", page);
        data.put("isDone", end >= ranked.size());
        data.put("continueCursor", Integer.toString(end));
        data.put("generatedAt", Instant.ofEpochMilli(file.lastModified()).toString());
        send(exchange, 200, new JSONObject().put("data", data));
    }

    private void release(HttpExchange exchange) throws IOException, JSONException {
        File file = new File(filesDir, "release.json");
        if (!file.isFile()) {
            error(exchange, 404, "NO_RELEASE", "No release is published");
            return;
        }
        JSONObject release = new JSONObject(read(file));
        String name = release.getString("file");
        File apk = new File(filesDir, name);
        JSONObject data = new JSONObject();
        data.put("versionCode", release.getInt("versionCode"));
        data.put("versionName", release.getString("versionName"));
        data.put("releaseNotes", release.optString("releaseNotes", ""));
        data.put("required", release.optBoolean("required", false));
        data.put("fileSize", apk.length());
        data.put("sha256", release.optString("sha256", sha256(apk)));
        data.put("downloadUrl", origin() + DOWNLOADS + name);
        data.put("publishedAt", release.getString("publishedAt"));
        send(exchange, 200, new JSONObject().put("data", data));
    }

    /** Serves one file of the folder, from the byte a "Range: bytes=N-" header asks for. */
    private void file(HttpExchange exchange, File folder, String name) throws IOException {
        File file = new File(folder, name);
        if (!name.matches("[A-Za-z0-9_][A-Za-z0-9._-]*") || !file.isFile()) {
            error(exchange, 404, "NOT_FOUND", "No such file");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long start = range != null && range.matches("bytes=\\d+-")
                ? Long.parseLong(range.substring(6, range.length() - 1)) : 0L;
        if (start >= file.length() && start > 0) {
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        String type = name.toLowerCase(Locale.ROOT);
        exchange.getResponseHeaders().set("Content-Type", type.endsWith(".png") ? "image/png"
                : type.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(start);
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
            try (OutputStream output = exchange.getResponseBody()) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
        }
    }

    /** The files folder when it holds the name, else the committed data folder. */
    private File dataFor(String name) {
        return new File(filesDir, name).exists() ? filesDir : DATA_DIRECTORY;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream input = exchange.getRequestBody()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    values.put(pair.substring(0, split),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("error",
                    new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String sha256(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
