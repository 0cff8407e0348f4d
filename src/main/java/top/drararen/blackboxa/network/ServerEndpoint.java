/*
 * Checks a configured server origin and opens connections only to paths under that same origin.
 * requireOrigin strips trailing slashes and applies the scheme, host and path rules in
 * isTrustedOrigin. resolveUrl re-checks the origin on every call and resolves the path against it.
 * validateResolvedOrigin then rejects a result whose scheme, host or effective port differs from
 * the origin. openConnection turns the checked URL into an HttpURLConnection that does not follow
 * redirects.
 */
package top.drararen.blackboxa.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class ServerEndpoint {
    private ServerEndpoint() {
    }

    public static String requireOrigin(String value, String label) {
        String origin = value == null ? "" : value.trim();
        while (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        if (origin.isEmpty()) {
            throw new IllegalStateException(label + " is not configured");
        }
        try {
            URI uri = new URI(origin);
            if (!isTrustedOrigin(uri)) {
                throw new IllegalStateException(label + " URL is not trusted");
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException(label + " URL is invalid", e);
        }
        return origin;
    }

    public static URL resolveUrl(String serverUrl, String path, String label) throws IOException {
        String endpointPath = path == null ? "" : path.trim();
        if (endpointPath.isEmpty()) {
            throw new IOException(label + " path is missing");
        }
        try {
            URI server = new URI(requireOrigin(serverUrl, label));
            // URI.resolve lets a full URL or a "//host" path replace the host; for example,
            // "//other.test/x" resolves to other.test. The check on the next line rejects such
            // results.
            URI endpoint = server.resolve(endpointPath);
            validateResolvedOrigin(server, endpoint, label);
            return endpoint.toURL();
        } catch (URISyntaxException e) {
            throw new IOException(label + " URL is invalid", e);
        }
    }

    public static HttpURLConnection openConnection(String serverUrl, String path, String label)
            throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) resolveUrl(serverUrl, path, label).openConnection();
        // With redirects off, a 3xx reply comes back to the caller as a status instead of being
        // followed to a location that was never checked.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static void validateResolvedOrigin(URI server, URI endpoint, String label)
            throws IOException {
        if (endpoint.getHost() == null || endpoint.getRawUserInfo() != null
                || endpoint.getRawFragment() != null) {
            throw new IOException(label + " URL is not trusted");
        }
        // Scheme and host are compared ignoring case, and ports are compared through
        // effectivePort.
        boolean sameOrigin = server.getScheme().equalsIgnoreCase(endpoint.getScheme())
                && server.getHost().equalsIgnoreCase(endpoint.getHost())
                && effectivePort(server) == effectivePort(endpoint);
        if (!sameOrigin) {
            throw new IOException(label + " URL is not trusted");
        }
    }

    private static boolean isTrustedOrigin(URI uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getRawPath();
        // Accepts https with a host, no user info, query or fragment, and a path that is empty or
        // "/"; plain http only for a local host.
        return host != null && uri.getRawUserInfo() == null
                && uri.getRawQuery() == null && uri.getRawFragment() == null
                && (path == null || path.isEmpty() || "/".equals(path))
                && ("https".equalsIgnoreCase(scheme)
                        || "http".equalsIgnoreCase(scheme) && isLocalHost(host));
    }

    /**
     * Exact string matches only; these are the sole hosts for which isTrustedOrigin allows plain
     * http.
     */
    private static boolean isLocalHost(String host) {
        return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)
                || "10.0.2.2".equals(host);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
