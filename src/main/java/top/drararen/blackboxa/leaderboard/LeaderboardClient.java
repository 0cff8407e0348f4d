/*
 * Downloads the seller leaderboard page by page through AimEngineClient and turns it into a
 * LeaderboardSnapshot. load requests each page, and appendRows checks every seller entry and adds
 * it to one list shared across pages. The generatedAt kept in the result comes from the page
 * flagged isDone. Any malformed required field throws JSONException and abandons the whole load.
 * Avatars, and optional fields that are absent, fall back to empty text, false or zero instead.
 * complete then re-sorts all collected rows by sales and renumbers them from 1, replacing the
 * ranks the server sent.
 */
package top.drararen.blackboxa.leaderboard;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.drararen.blackboxa.network.AimEngineClient;
import top.drararen.blackboxa.network.ServerEndpoint;

public final class LeaderboardClient {
    private static final String ENDPOINT = "/aimai/v2/api/sellers/leaderboard";
    /**
     * Sellers requested per page. With MAX_PAGE_COUNT this caps a full load at 25 × 1,000 = 25,000
     * rows, the same figure as MAX_TOTAL_ROWS.
     */
    private static final int PAGE_SIZE = 25;
    private static final int MAX_PAGE_COUNT = 1000;
    private static final int MAX_TOTAL_ROWS = 25_000;
    private static final int MAX_RANK = 10_000_000;
    private static final int MAX_COUNTER = 1_000_000_000;
    /**
     * Upper bound for grossSalesCents, compared as a double once the value is known to be a whole,
     * non-negative number.
     */
    private static final long MAX_SALES_CENTS = 100_000_000_000L;
    /**
     * Upper bound for a numeric generatedAt; a string generatedAt is checked only for length.
     */
    private static final long MAX_GENERATED_AT = 253_402_300_799_999L;
    private static final int MAX_TEXT_LENGTH = 120;
    private static final int MAX_COUNTRIES = 64;
    private static final int MAX_CONTACT_LENGTH = 500;
    private static final int MAX_AVATAR_LENGTH = 2_000;
    private static final int MAX_CURSOR_LENGTH = 8_192;
    private static final Set<String> CONTACT_HOSTS = contactHosts();

    /**
     * One client instance serves every page request of every load.
     */
    private final AimEngineClient client = new AimEngineClient();

    /**
     * Reads every page, following continueCursor until the server marks the last one done, and
     * ranks the sellers of all pages together. More than MAX_PAGE_COUNT pages is invalid.
     */
    public LeaderboardSnapshot load() throws IOException, JSONException {
        List<LeaderboardSnapshot.Row> rows = new ArrayList<>();
        // An empty cursor selects the first page, which pagePath requests without a cursor
        // parameter.
        String cursor = "";
        for (int page = 0; page < MAX_PAGE_COUNT; page++) {
            JSONObject response = client.get(pagePath(cursor));
            appendRows(response, rows);
            // generatedAt is validated on every page, yet only the value from the page flagged
            // isDone ends up in the snapshot.
            String generatedAt = requiredGeneratedAt(response);
            if (requiredBoolean(response, "isDone")) {
                return complete(rows, generatedAt);
            }
            // continueCursor is read only when more pages follow, so the final page may omit it.
            cursor = requiredCursor(response);
        }
        throw new JSONException("Seller rankings have too many pages");
    }

    /**
     * The cursor is appended without URL encoding. requiredCursor has already limited it to
     * letters, digits, '_' and '-', none of which need escaping in a query.
     */
    private String pagePath(String cursor) {
        if (cursor.isEmpty()) {
            return ENDPOINT + "?all=true&pageSize=" + PAGE_SIZE;
        }
        return ENDPOINT + "?all=true&pageSize=" + PAGE_SIZE + "&cursor=" + cursor;
    }

    private void appendRows(JSONObject response, List<LeaderboardSnapshot.Row> rows)
            throws JSONException {
        JSONArray payloadRows = response.optJSONArray("sellers");
        // The total cap is checked before any entry is parsed. For example, with 24,990 rows
        // already held, a page of 25 gives 25,015 and the load fails. A missing or non-array
        // sellers value also fails.
        if (payloadRows == null || rows.size() + payloadRows.length() > MAX_TOTAL_ROWS) {
            throw new JSONException("Seller rankings are invalid");
        }
        for (int index = 0; index < payloadRows.length(); index++) {
            JSONObject entry = payloadRows.optJSONObject(index);
            if (entry == null) {
                throw new JSONException("Seller ranking is invalid");
            }
            // The server rank is range-checked here, but complete later replaces it with the row's
            // position after sorting.
            int rank = requiredInteger(entry, "rank", 1, MAX_RANK);
            // Arguments are evaluated left to right, so the first invalid field in this order
            // decides the exception message.
            rows.add(new LeaderboardSnapshot.Row(
                    rank,
                    requiredText(entry, "displayName"),
                    avatar(entry),
                    countries(entry.optJSONArray("countries")),
                    global(entry),
                    contact(entry, "telegramUrl"),
                    contact(entry, "whatsappUrl"),
                    sold(entry),
                    activated(entry),
                    grossSales(entry)
            ));
        }
    }

    /**
     * Sorts the collected rows in place from best to worst and renumbers them 1..n by position, so
     * sellers tied on every metric still get distinct ranks. The order is gross sales, keys sold
     * and keys activated, all descending, then display name ascending ignoring case.
     */
    private LeaderboardSnapshot complete(
            List<LeaderboardSnapshot.Row> rows,
            String generatedAt
    ) {
        if (rows.isEmpty()) {
            return LeaderboardSnapshot.empty(generatedAt);
        }
        Collections.sort(rows, (first, second) -> {
            int revenue = Long.compare(second.getGrossSalesCents(), first.getGrossSalesCents());
            if (revenue != 0) {
                return revenue;
            }
            int keysSold = Integer.compare(second.getKeysSold(), first.getKeysSold());
            if (keysSold != 0) {
                return keysSold;
            }
            int keysActivated =
                    Integer.compare(second.getKeysActivated(), first.getKeysActivated());
            if (keysActivated != 0) {
                return keysActivated;
            }
            int nameOrder =
                    first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
            if (nameOrder != 0) {
                return nameOrder;
            }
            // Final tie-break for names that are equal ignoring case. "Alice" and "alice" compare
            // as 0 above, while compareTo puts "Alice" first because 'A' (65) sorts before 'a'
            // (97).
            return first.getDisplayName().compareTo(second.getDisplayName());
        });
        List<LeaderboardSnapshot.Row> ranked = new ArrayList<>(rows.size());
        for (int index = 0; index < rows.size(); index++) {
            ranked.add(rows.get(index).withRank(index + 1));
        }
        return LeaderboardSnapshot.ready(ranked, generatedAt);
    }

    /**
     * Only a JSON boolean passes. A missing key makes get throw, and JSON null or a string such as
     * "true" is rejected.
     */
    private boolean requiredBoolean(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Boolean)) {
            throw new JSONException(name + " is invalid");
        }
        return (Boolean) value;
    }

    /**
     * Trims the cursor and requires 1 to 8,192 characters from A-Z, a-z, 0-9, '_' and '-'. The
     * explicit character ranges also reject non-ASCII letters.
     */
    private String requiredCursor(JSONObject object) throws JSONException {
        Object value = object.opt("continueCursor");
        if (!(value instanceof String)) {
            throw new JSONException("continueCursor is invalid");
        }
        String cursor = ((String) value).trim();
        if (cursor.isEmpty() || cursor.length() > MAX_CURSOR_LENGTH) {
            throw new JSONException("continueCursor is invalid");
        }
        for (int index = 0; index < cursor.length(); index++) {
            char character = cursor.charAt(index);
            boolean upper = character >= 'A' && character <= 'Z';
            boolean lower = character >= 'a' && character <= 'z';
            boolean digit = character >= '0' && character <= '9';
            if (!upper && !lower && !digit && character != '_' && character != '-') {
                throw new JSONException("continueCursor is invalid");
            }
        }
        return cursor;
    }

    private List<LeaderboardSnapshot.Country> countries(JSONArray values)
            throws JSONException {
        // A missing countries array is an error, while an empty one gives a seller with no
        // countries. More than 64 entries is rejected.
        if (values == null || values.length() > MAX_COUNTRIES) {
            throw new JSONException("Seller countries are invalid");
        }
        List<LeaderboardSnapshot.Country> countries =
                new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null) {
                throw new JSONException("Seller country is invalid");
            }
            countries.add(new LeaderboardSnapshot.Country(
                    countryCode(value),
                    requiredText(value, "name")));
        }
        return countries;
    }

    /**
     * Never fails. A code that is not exactly two ASCII letters after trimming becomes empty: " us
     * " gives "US", but "USA" gives "". Locale.ROOT keeps upper-casing independent of the device
     * language.
     */
    private String countryCode(JSONObject country) {
        String code = country.optString("code", "").trim().toUpperCase(Locale.ROOT);
        boolean valid = code.length() == 2
                && code.charAt(0) >= 'A'
                && code.charAt(0) <= 'Z'
                && code.charAt(1) >= 'A'
                && code.charAt(1) <= 'Z';
        return valid ? code : "";
    }

    /**
     * Absent or JSON null means false; any other non-boolean value fails the whole load.
     */
    private boolean global(JSONObject row) throws JSONException {
        if (!row.has("global") || row.isNull("global")) {
            return false;
        }
        Object value = row.get("global");
        if (!(value instanceof Boolean)) {
            throw new JSONException("global is invalid");
        }
        return (Boolean) value;
    }

    private String contact(JSONObject row, String name) throws JSONException {
        if (!row.has(name) || row.isNull(name)) {
            return "";
        }
        String raw = requiredText(row, name, MAX_CONTACT_LENGTH);
        try {
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || !CONTACT_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT))) {
                throw new JSONException(name + " is invalid");
            }
            return raw;
        } catch (URISyntaxException exception) {
            throw new JSONException(name + " is invalid");
        }
    }

    /**
     * Unlike a contact link, a bad avatar never fails the load. Every rejected case, including
     * exceptions from resolving, yields an empty string.
     */
    private String avatar(JSONObject row) {
        if (!row.has("avatarUrl") || row.isNull("avatarUrl")) {
            return "";
        }
        Object value = row.opt("avatarUrl");
        if (!(value instanceof String)) {
            return "";
        }
        String raw = ((String) value).trim();
        if (raw.isEmpty() || raw.length() > MAX_AVATAR_LENGTH) {
            return "";
        }
        try {
            // The raw value is passed to ServerEndpoint.resolveUrl with a base taken from the
            // aimengine.sellers system property or a built-in default.
            URL url = ServerEndpoint.resolveUrl(
                    System.getProperty("aimengine.sellers", "https://sellers.example"),
                    raw,
                    "AimAi Engine avatar");
            String path = url.getPath();
            // The whole path must be the avatar media prefix, then 36 hex digits or dashes, then a
            // lower-case jpg, png or webp extension, so ".PNG" fails.
            if (path == null || !path.matches(
                    "^/aimai/v2/api/media/avatar-"
                            + "[0-9a-fA-F-]{36}\\.(jpg|png|webp)$")) {
                return "";
            }
            // Returns the text of the resolved URL rather than the raw value.
            return url.toExternalForm();
        } catch (IOException | RuntimeException exception) {
            return "";
        }
    }

    /**
     * Prefers keysSold. keysIssued is read only when keysSold is absent, and a row with neither
     * key fails because get throws on the missing key.
     */
    private int sold(JSONObject row) throws JSONException {
        if (row.has("keysSold")) {
            return requiredInteger(row, "keysSold", 0, MAX_COUNTER);
        }
        return requiredInteger(row, "keysIssued", 0, MAX_COUNTER);
    }

    /**
     * Absent means 0, but a present key holding JSON null fails, since JSONObject.NULL is not a
     * Number.
     */
    private int activated(JSONObject row) throws JSONException {
        if (row.has("keysActivated")) {
            return requiredInteger(row, "keysActivated", 0, MAX_COUNTER);
        }
        return 0;
    }

    /**
     * Absent means 0. A present value must be a whole number from 0 to MAX_SALES_CENTS, so 1999.5
     * or -1 fails the load.
     */
    private long grossSales(JSONObject row) throws JSONException {
        if (!row.has("grossSalesCents")) {
            return 0L;
        }
        Object value = row.get("grossSalesCents");
        if (!(value instanceof Number)) {
            throw new JSONException("grossSalesCents is invalid");
        }
        Number number = (Number) value;
        double numeric = number.doubleValue();
        if (!Double.isFinite(numeric)
                || numeric != Math.rint(numeric)
                || numeric < 0.0
                || numeric > MAX_SALES_CENTS) {
            throw new JSONException("grossSalesCents is invalid");
        }
        return number.longValue();
    }

    /**
     * Accepts either a non-empty string of at most 120 characters after trimming, or a whole
     * number from 0 to MAX_GENERATED_AT returned as decimal text. For example, a Double 1.7E12
     * becomes "1700000000000". A missing key throws from get.
     */
    private String requiredGeneratedAt(JSONObject object) throws JSONException {
        Object value = object.get("generatedAt");
        if (value instanceof String) {
            return requiredText(object, "generatedAt");
        }
        if (!(value instanceof Number)) {
            throw new JSONException("generatedAt is invalid");
        }
        Number number = (Number) value;
        double numeric = number.doubleValue();
        if (!Double.isFinite(numeric)
                || numeric != Math.rint(numeric)
                || numeric < 0.0
                || numeric > MAX_GENERATED_AT) {
            throw new JSONException("generatedAt is invalid");
        }
        return Long.toString(number.longValue());
    }

    private String requiredText(JSONObject object, String name) throws JSONException {
        return requiredText(object, name, MAX_TEXT_LENGTH);
    }

    /**
     * Reads name as a string, trims it and requires 1 to maximumLength characters. A missing key
     * throws from get, and JSON null or a number is rejected.
     */
    private String requiredText(
            JSONObject object,
            String name,
            int maximumLength
    ) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof String)) {
            throw new JSONException(name + " is invalid");
        }
        String text = ((String) value).trim();
        if (text.isEmpty() || text.length() > maximumLength) {
            throw new JSONException(name + " is invalid");
        }
        return text;
    }

    /**
     * Accepts any JSON number whose value is whole and within [minimum, maximum]: 3.0 gives 3
     * while 3.5 fails. Every maximum passed fits in an int, so intValue cannot overflow.
     */
    private int requiredInteger(
            JSONObject object,
            String name,
            int minimum,
            int maximum
    ) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Number)) {
            throw new JSONException(name + " is invalid");
        }
        Number number = (Number) value;
        double numeric = number.doubleValue();
        if (!Double.isFinite(numeric)
                || numeric != Math.rint(numeric)
                || numeric < minimum
                || numeric > maximum) {
            throw new JSONException(name + " is invalid");
        }
        return number.intValue();
    }

    private static Set<String> contactHosts() {
        Set<String> hosts = new HashSet<>();
        hosts.add("t.me");
        hosts.add("telegram.me");
        hosts.add("wa.me");
        return hosts;
    }
}
