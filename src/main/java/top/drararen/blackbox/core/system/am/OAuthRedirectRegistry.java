/*
 * Keeps short-lived, single-use OAuth redirect routes in private SharedPreferences, each mapping a
 * package name and state value to the user ID that started the flow. register stores a route under
 * a SHA-256 key of package and state, prunes malformed and expired entries, and caps the live set.
 * consume looks up the same key and, on success, returns the user ID once, then overwrites the
 * entry with a consumed marker so a replay is rejected. Both methods hold this object's monitor,
 * so their read-then-write sequences on the preferences don't interleave within one instance.
 */
package top.drararen.blackbox.core.system.am;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import top.drararen.blackbox.utils.FacebookRedirect;

final class OAuthRedirectRegistry {
    private static final String PREFERENCES_NAME = "blackbox_oauth_redirects";
    private static final String KEY_PREFIX = "route_";
    private static final String VALUE_SEPARATOR = "|";
    private static final String HASH_ALGORITHM = "SHA-256";
    /**
     * NUL between package and state keeps pairs such as ("ab","c") and ("a","bc") from hashing the
     * same input.
     */
    private static final char HASH_SEPARATOR = '\0';
    /**
     * URL-safe, unpadded, single-line Base64 turns the 32-byte digest into a 43-character key
     * suffix.
     */
    private static final int HASH_FLAGS = Base64.NO_PADDING
            | Base64.NO_WRAP
            | Base64.URL_SAFE;
    /**
     * Ten minutes, or 600,000 ms; see isExpired.
     */
    private static final long ROUTE_TTL_MILLIS = 10L * 60L * 1000L;
    /**
     * Cap on live routes other than the one being registered; register evicts at most one, the
     * oldest, per call.
     */
    private static final int MAX_ROUTES = 64;

    private final SharedPreferences preferences;

    OAuthRedirectRegistry(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns false for an empty package, a state FacebookRedirect rejects, or a negative user;
     * otherwise returns the result of the commit.
     */
    synchronized boolean register(String packageName, String state, int userId) {
        if (TextUtils.isEmpty(packageName) || !FacebookRedirect.isValidState(state)
                || userId < 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        String currentKey = createKey(packageName, state);
        SharedPreferences.Editor editor = preferences.edit();
        // The full scan doubles as cleanup: entries that don't parse, including unrelated keys in
        // this file, or that have expired are queued for removal in the same commit.
        Map<String, ?> existing = preferences.getAll();
        String oldestKey = null;
        long oldestCreatedAt = Long.MAX_VALUE;
        int activeRoutes = 0;
        for (Map.Entry<String, ?> entry : existing.entrySet()) {
            Route existingRoute = parseRoute(entry.getKey(), entry.getValue());
            if (existingRoute == null || isExpired(existingRoute.createdAt, now)) {
                editor.remove(entry.getKey());
                continue;
            }
            // An entry under the same key is neither counted nor evicted because it is about to be
            // overwritten, so re-registering a pair replaces any stored value, a consumed marker
            // included, with a fresh route.
            if (currentKey.equals(entry.getKey())) {
                continue;
            }
            // Consumed markers still parse and are counted here until they expire.
            activeRoutes++;
            if (existingRoute.createdAt < oldestCreatedAt) {
                oldestCreatedAt = existingRoute.createdAt;
                oldestKey = entry.getKey();
            }
        }
        // Example: with 64 other live routes, the one with the smallest createdAt is removed, and
        // the new route brings the count back to 64.
        if (activeRoutes >= MAX_ROUTES && oldestKey != null) {
            editor.remove(oldestKey);
        }
        editor.putString(currentKey, serialize(packageName, userId, now));
        return editor.commit();
    }

    /**
     * Returns a non-negative user ID on the first valid use; REJECTED for bad input, replays,
     * expired or mismatched routes and failed writes; UNKNOWN when the package has no live route
     * at all.
     */
    int consume(String packageName, String state) {
        synchronized (this) {
            if (TextUtils.isEmpty(packageName) || !FacebookRedirect.isValidState(state)) {
                return OAuthRedirectResult.REJECTED;
            }
            String key = createKey(packageName, state);
            Map<String, ?> all = preferences.getAll();
            Object storedValue = all.get(key);
            long now = System.currentTimeMillis();
            // With no entry for this exact state, the result is REJECTED if the package has
            // another live route and UNKNOWN if it has none.
            if (storedValue == null) {
                return hasKnownRouteForPackage(all, packageName, now)
                        ? OAuthRedirectResult.REJECTED
                        : OAuthRedirectResult.UNKNOWN;
            }

            Route route = parseRoute(key, storedValue);
            // Deletes a value that fails to parse or names a different package under this key.
            if (route == null || !packageName.equals(route.packageName)) {
                preferences.edit().remove(key).commit();
                return OAuthRedirectResult.REJECTED;
            }

            // A userId equal to REJECTED is the consumed marker written below: while live it
            // rejects replays, and once expired it is deleted, returning UNKNOWN only if that
            // delete commits.
            if (route.userId == OAuthRedirectResult.REJECTED) {
                return isExpired(route.createdAt, now)
                        ? preferences.edit().remove(key).commit()
                        ? OAuthRedirectResult.UNKNOWN
                        : OAuthRedirectResult.REJECTED
                        : OAuthRedirectResult.REJECTED;
            }
            // An unused route past its TTL becomes a fresh consumed marker, so the same state
            // keeps being rejected for another ten minutes.
            if (isExpired(route.createdAt, now)) {
                preferences.edit().putString(key, serialize(packageName,
                        OAuthRedirectResult.REJECTED, now)).commit();
                return OAuthRedirectResult.REJECTED;
            }

            // The marker must commit before the user ID is handed out; if the write fails, the
            // caller gets REJECTED rather than a route that would still be usable.
            boolean poisoned = preferences.edit().putString(key, serialize(packageName,
                    OAuthRedirectResult.REJECTED, now)).commit();
            return poisoned ? route.userId : OAuthRedirectResult.REJECTED;
        }
    }

    /**
     * Also true for a live consumed marker, since markers parse like routes.
     */
    private boolean hasKnownRouteForPackage(Map<String, ?> all, String packageName,
                                            long now) {
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Route route = parseRoute(entry.getKey(), entry.getValue());
            if (route != null && packageName.equals(route.packageName)
                    && !isExpired(route.createdAt, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashing means the state itself is never stored and every key has the same length.
     */
    private String createKey(String packageName, String state) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            byte[] hash = digest.digest((packageName + HASH_SEPARATOR + state)
                    .getBytes(StandardCharsets.UTF_8));
            return KEY_PREFIX + Base64.encodeToString(hash, HASH_FLAGS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    private String serialize(String packageName, int userId, long createdAt) {
        // Stored as package|userId|createdAt, e.g. "pkg|3|42"; parseRoute reads it back.
        return packageName + VALUE_SEPARATOR + userId + VALUE_SEPARATOR + createdAt;
    }

    private Route parseRoute(String key, Object storedValue) {
        if (!key.startsWith(KEY_PREFIX) || !(storedValue instanceof String)) {
            return null;
        }
        String value = (String) storedValue;
        int userStart = value.indexOf(VALUE_SEPARATOR);
        int createdStart = value.indexOf(VALUE_SEPARATOR, userStart + VALUE_SEPARATOR.length());
        // For "pkg|3|42": userStart is 3 and createdStart is 5, and the checks require a non-empty
        // package, at least one user-ID character and at least one timestamp character.
        if (userStart <= 0 || createdStart <= userStart + VALUE_SEPARATOR.length()
                || createdStart >= value.length() - VALUE_SEPARATOR.length()) {
            return null;
        }
        try {
            String packageName = value.substring(0, userStart);
            int userId = Integer.parseInt(value.substring(userStart
                    + VALUE_SEPARATOR.length(), createdStart));
            long createdAt = Long.parseLong(value.substring(createdStart
                    + VALUE_SEPARATOR.length()));
            // Accepts real user IDs and the REJECTED marker; UNKNOWN, other negatives and
            // non-positive timestamps make the entry invalid, so register and consume delete it.
            return (userId >= 0 || userId == OAuthRedirectResult.REJECTED)
                    && createdAt > 0
                    ? new Route(packageName, userId, createdAt)
                    : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean isExpired(long createdAt, long now) {
        // A timestamp in the future also counts as expired. Example: a route created at 1,000 is
        // still live at now 601,000 and expired at 601,001.
        return createdAt > now || now - createdAt > ROUTE_TTL_MILLIS;
    }

    private static final class Route {
        private final String packageName;
        private final int userId;
        private final long createdAt;

        private Route(String packageName, int userId, long createdAt) {
            this.packageName = packageName;
            this.userId = userId;
            this.createdAt = createdAt;
        }
    }
}
