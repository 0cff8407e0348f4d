/*
 * Splits a list of leaderboard rows into browsable categories: All, then Global when any seller is
 * flagged global, then one category per country. The constructor sorts the rows by rank once,
 * collects country groups with countryBuilders, and freezes both an ordered list and a key map.
 * Countries are grouped by a valid two-letter code, or else by lower-cased name, and sorted by
 * label. find matches keys ignoring case and surrounding spaces, and falls back to All.
 */
package top.drararen.blackboxa.leaderboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SellerDirectoryIndex {
    /**
     * Lookup keys of the two fixed categories. Country keys start with "country:", so they cannot
     * collide with these.
     */
    public static final String ALL_KEY = "all";
    public static final String GLOBAL_KEY = "global";

    private final List<Category> categories;
    private final Map<String, Category> categoriesByKey;

    public SellerDirectoryIndex(List<LeaderboardSnapshot.Row> rows) {
        // Rows are ordered once here. Every category, including the per-country ones built from
        // this list, keeps that rank order.
        List<LeaderboardSnapshot.Row> normalizedRows = sortedRows(rows);
        List<CategoryBuilder> countryBuilders = countryBuilders(normalizedRows);
        List<Category> ordered = new ArrayList<>(countryBuilders.size() + 2);
        ordered.add(new Category(
                ALL_KEY,
                "All",
                "",
                normalizedRows
        ));

        List<LeaderboardSnapshot.Row> globalRows = new ArrayList<>();
        for (LeaderboardSnapshot.Row row : normalizedRows) {
            if (row.isGlobal()) {
                globalRows.add(row);
            }
        }
        // The Global category appears only when at least one row is flagged global.
        if (!globalRows.isEmpty()) {
            ordered.add(new Category(
                    GLOBAL_KEY,
                    "Global",
                    "",
                    globalRows
            ));
        }

        for (CategoryBuilder builder : countryBuilders) {
            ordered.add(builder.build());
        }

        categories = Collections.unmodifiableList(ordered);
        Map<String, Category> byKey = new LinkedHashMap<>();
        for (Category category : ordered) {
            // Keys are stored trimmed and lower-cased, so find(" Country:Code:US ") reaches the
            // category keyed "country:code:US".
            byKey.put(normalize(category.getKey()), category);
        }
        categoriesByKey = Collections.unmodifiableMap(byKey);
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Null, blank or unknown keys fall back to All, which always exists, so this never returns
     * null.
     */
    public Category find(String requestedKey) {
        Category category = categoriesByKey.get(normalize(requestedKey));
        return category == null ? categoriesByKey.get(ALL_KEY) : category;
    }

    private List<CategoryBuilder> countryBuilders(
            List<LeaderboardSnapshot.Row> rows
    ) {
        Map<String, CategoryBuilder> builders = new LinkedHashMap<>();
        for (LeaderboardSnapshot.Row row : rows) {
            // A fresh set for each row, so a seller listing the same country twice is added to
            // that category once.
            Set<String> seen = new LinkedHashSet<>();
            for (LeaderboardSnapshot.Country country : row.getCountries()) {
                String code = normalizeCountryCode(country.getCode());
                String name = clean(country.getName());
                if (code.isEmpty() && name.isEmpty()) {
                    continue;
                }
                // A valid code groups sellers whatever the name says. {"us", "United States"}
                // becomes group "code:US" with key "country:code:US". With no code, {"",
                // "Atlantis"} becomes "name:atlantis".
                String groupKey = code.isEmpty()
                        ? "name:" + name.toLowerCase(Locale.ROOT) : "code:" + code;
                if (!seen.add(groupKey)) {
                    continue;
                }
                CategoryBuilder builder = builders.get(groupKey);
                if (builder == null) {
                    // The label comes from the first row that creates the group; a group with only
                    // a code is labelled by the code itself.
                    if (name.isEmpty()) {
                        name = code;
                    }
                    String key = "country:" + groupKey;
                    builder = new CategoryBuilder(key, name, code);
                    builders.put(groupKey, builder);
                }
                builder.rows.add(row);
            }
        }

        List<CategoryBuilder> ordered = new ArrayList<>(builders.values());
        // Categories are listed by label ignoring case, with the code breaking ties between equal
        // labels.
        ordered.sort(Comparator
                .comparing(CategoryBuilder::sortLabel, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(builder -> builder.code));
        return ordered;
    }

    /**
     * Null input and null rows are dropped, and the rest are ordered by rank, then by display name
     * ignoring case.
     */
    private List<LeaderboardSnapshot.Row> sortedRows(
            List<LeaderboardSnapshot.Row> input
    ) {
        List<LeaderboardSnapshot.Row> ordered = new ArrayList<>();
        if (input != null) {
            for (LeaderboardSnapshot.Row row : input) {
                if (row != null) {
                    ordered.add(row);
                }
            }
        }
        ordered.sort(Comparator.comparingInt(LeaderboardSnapshot.Row::getRank)
                .thenComparing(
                        LeaderboardSnapshot.Row::getDisplayName,
                        String.CASE_INSENSITIVE_ORDER
                ));
        return Collections.unmodifiableList(ordered);
    }

    private String normalizeCountryCode(String value) {
        String code = clean(value).toUpperCase(Locale.ROOT);
        // Applies the same two-letter rule as the client, since rows may come from any caller.
        return code.matches("^[A-Z]{2}$") ? code : "";
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Mutable accumulator used only while the constructor runs; build copies its rows into an
     * immutable Category.
     */
    private static final class CategoryBuilder {
        private final String key;
        private final String label;
        private final String code;
        private final List<LeaderboardSnapshot.Row> rows = new ArrayList<>();

        private CategoryBuilder(String key, String label, String code) {
            this.key = key;
            this.label = label;
            this.code = code;
        }

        private Category build() {
            return new Category(key, label, code, rows);
        }

        private String sortLabel() {
            return label;
        }
    }

    /**
     * countryCode is empty for All, for Global and for groups keyed by name.
     */
    public static final class Category {
        private final String key;
        private final String label;
        private final String countryCode;
        private final List<LeaderboardSnapshot.Row> rows;

        private Category(
                String key,
                String label,
                String countryCode,
                List<LeaderboardSnapshot.Row> rows
        ) {
            this.key = key;
            this.label = label;
            this.countryCode = countryCode;
            this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public List<LeaderboardSnapshot.Row> getRows() {
            return rows;
        }

        public int getSellerCount() {
            return rows.size();
        }
    }
}
