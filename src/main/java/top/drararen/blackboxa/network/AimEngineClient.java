/*
 * Sends JSON requests to one configured server origin and unwraps the JSON reply. The public get
 * and post methods either call request directly or first go through authorizedRequest.
 * authorizedRequest has the AccessStore sign the method, the normalized path and the body bytes,
 * and request then sends the signed values as headers. request opens the connection through
 * ServerEndpoint and writes any POST body. It then reads at most MAX_RESPONSE_BYTES from the
 * success or error stream. A non-2xx status becomes a ResponseException that carries the status
 * and an error code. A 2xx reply returns the "data" object when the envelope has one, and the
 * whole envelope otherwise.
 */
package top.drararen.blackboxa.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import top.drararen.blackboxa.access.AccessStore;

public final class AimEngineClient {
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 12_000;
    /**
     * 256 * 1024 = 262,144 bytes; readBody aborts once the running total of bytes read goes past
     * this.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final String serverUrl;

    public AimEngineClient() {
        // The origin is fixed once per instance from the "aimengine.gateway" system property.
        // requireOrigin throws IllegalStateException for a blank or rejected value, so a bad
        // setting fails here in the constructor and not on the first request.
        serverUrl = ServerEndpoint.requireOrigin(
                System.getProperty("aimengine.gateway", "https://gateway.example"),
                "AimAi Engine server");
    }

    public JSONObject get(String path, AccessStore accessStore)
            throws IOException, AccessStore.RequestAuthorizationException {
        // GET passes an empty byte array rather than null, so signing covers a zero-length body
        // and no later step has to handle a null body.
        return authorizedRequest("GET", path, new byte[0], accessStore);
    }

    public JSONObject post(String path, JSONObject body, AccessStore accessStore)
            throws IOException, AccessStore.RequestAuthorizationException {
        if (body == null) throw new IllegalArgumentException("Request body is required");
        return authorizedRequest("POST", path, body.toString().getBytes(StandardCharsets.UTF_8),
                accessStore);
    }

    /**
     * The unsigned variants pass a null SignedRequest, so request adds no Authorization or
     * X-AimEngine-* headers.
     */
    public JSONObject get(String path) throws IOException {
        return request("GET", path, new byte[0], null);
    }

    public JSONObject post(String path, JSONObject body) throws IOException {
        if (body == null) throw new IllegalArgumentException("Request body is required");
        return request("POST", path, body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private JSONObject authorizedRequest(
            String method,
            String path,
            byte[] body,
            AccessStore accessStore
    ) throws IOException, AccessStore.RequestAuthorizationException {
        if (accessStore == null) throw new IllegalArgumentException("Access store is required");
        // The path is normalized before signing so the signed path matches the one sent. request
        // normalizes it again, which leaves an already trimmed path unchanged.
        String requestPath = normalizePath(path);
        // If signRequest throws RequestAuthorizationException, no connection is opened.
        AccessStore.SignedRequest signedRequest =
                accessStore.signRequest(method, requestPath, body);
        return request(method, requestPath, body, signedRequest);
    }

    private JSONObject request(
            String method,
            String path,
            byte[] body,
            AccessStore.SignedRequest signedRequest
    ) throws IOException {
        String requestPath = normalizePath(path);
        HttpURLConnection connection = ServerEndpoint.openConnection(
                serverUrl,
                requestPath,
                "AimAi Engine server"
        );
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (signedRequest != null) {
            connection.setRequestProperty(
                    "Authorization",
                    "AimEngine " + signedRequest.getGrantToken()
            );
            connection.setRequestProperty(
                    "X-AimEngine-Timestamp",
                    Long.toString(signedRequest.getTimestamp())
            );
            connection.setRequestProperty("X-AimEngine-Nonce", signedRequest.getNonce());
            connection.setRequestProperty("X-AimEngine-Proof", signedRequest.getProof());
        }
        if ("POST".equals(method)) {
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            connection.setDoOutput(true);
            // The declared length must equal the bytes written below; for example, a 17-byte JSON
            // body is sent with a Content-Length of 17.
            connection.setFixedLengthStreamingMode(body.length);
        }
        try {
            if ("POST".equals(method)) {
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            // getResponseCode sends the request and waits for the status line; the read timeout
            // applies from here on.
            int status = connection.getResponseCode();
            // Non-2xx replies are read from the error stream so their JSON error envelope can
            // still be parsed. A null stream is handled by readBody as an empty body.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseText = readBody(stream);
            // An empty body becomes an empty object. A 2xx reply with no body then returns an
            // empty JSONObject, and an error reply with no body falls back to the HTTP_ code.
            JSONObject envelope = responseText.isEmpty()
                    ? new JSONObject()
                    : new JSONObject(responseText);
            if (status < 200 || status >= 300) {
                JSONObject error = envelope.optJSONObject("error");
                // Example: status 403 with body {"error":{"message":"denied"}} gives the code
                // "HTTP_403" and the message "denied".
                String code = error == null ? "HTTP_" + status : error.optString("code", "HTTP_" + status);
                String message = error == null
                        ? "AimAi Engine request failed"
                        : error.optString("message", "AimAi Engine request failed");
                throw new ResponseException(status, code, message);
            }
            JSONObject data = envelope.optJSONObject("data");
            return data == null ? envelope : data;
        } catch (JSONException e) {
            throw new IOException("AimAi Engine response is invalid", e);
        } finally {
            // Runs on success and on every exception, so each request releases its connection.
            connection.disconnect();
        }
    }

    private String readBody(InputStream input) throws IOException {
        if (input == null) return "";
        // The caller's stream is closed here along with the buffer.
        try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4_096];
            int total = 0;
            int read;
            while ((read = in.read(chunk)) != -1) {
                total += read;
                // The check runs before the write. 64 full 4,096-byte chunks total exactly 262,144
                // bytes and are allowed; one more byte throws.
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException("AimAi Engine response is too large");
                }
                output.write(chunk, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The path is trimmed, then must start with "/" and contain no "#" or space. For example, "
     * /v1/items?x=1 " becomes "/v1/items?x=1", and "v1/items" is rejected with
     * IllegalArgumentException.
     */
    private String normalizePath(String path) {
        String normalized = path == null ? "" : path.trim();
        if (normalized.isEmpty() || normalized.charAt(0) != '/'
                || normalized.contains("#") || normalized.contains(" ")) {
            throw new IllegalArgumentException("Request path is invalid");
        }
        return normalized;
    }

    /**
     * Extends IOException, so callers that catch IOException also catch non-2xx replies. getCode
     * gives the server's error code or HTTP_<status>.
     */
    public static final class ResponseException extends IOException {
        private final int status;
        private final String code;

        public ResponseException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public int getStatus() {
            return status;
        }

        public String getCode() {
            return code;
        }
    }
}
