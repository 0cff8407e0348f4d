/*
 * Immutable state passed from LeaderboardController to its listener: a State, the ranked rows, the
 * server's generatedAt text and an error message. Instances come only from the static factories,
 * which all go through create, and null text is stored as empty. Row holds one seller's validated
 * data and Country one country entry of that seller. The snapshot and Row copy their lists into
 * unmodifiable ones, so neither changes after it is built.
 */
package top.drararen.blackboxa.leaderboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LeaderboardSnapshot {
    /**
     * IDLE is the controller's initial state and LOADING marks a refresh in progress. EMPTY is a
     * successful load with no sellers, and ERROR carries a message. Only READY is built with rows.
     */
    public enum State {
        IDLE,
        LOADING,
        READY,
        EMPTY,
        ERROR
    }

    private final State state;
    private final List<Row> rows;
    private final String generatedAt;
    private final String message;

    private LeaderboardSnapshot(
            State state,
            List<Row> rows,
            String generatedAt,
            String message
    ) {
        this.state = state;
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // through; a null list throws.
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        this.generatedAt = generatedAt == null ? "" : generatedAt;
        this.message = message == null ? "" : message;
    }

    public static LeaderboardSnapshot idle() {
        return create(State.IDLE, Collections.<Row>emptyList(), "", "");
    }

    public static LeaderboardSnapshot loading() {
        return create(State.LOADING, Collections.<Row>emptyList(), "", "");
    }

    public static LeaderboardSnapshot ready(List<Row> rows, String generatedAt) {
        return create(State.READY, rows, generatedAt, "");
    }

    public static LeaderboardSnapshot empty(String generatedAt) {
        return create(State.EMPTY, Collections.<Row>emptyList(), generatedAt, "");
    }

    public static LeaderboardSnapshot error(String message) {
        return create(State.ERROR, Collections.<Row>emptyList(), "", message);
    }

    private static LeaderboardSnapshot create(
            State state,
            List<Row> rows,
            String generatedAt,
            String message
    ) {
        return new LeaderboardSnapshot(state, rows, generatedAt, message);
    }

    public State getState() {
        return state;
    }

    public List<Row> getRows() {
        return rows;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }

    public String getMessage() {
        return message;
    }

    /**
     * code may be empty: the client stores an empty code when the server's value was not two
     * letters.
     */
    public static final class Country {
        private final String code;
        private final String name;

        public Country(String code, String name) {
            this.code = code == null ? "" : code;
            this.name = name == null ? "" : name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One seller's validated figures. rank is a position in the sorted list, set through withRank.
     * Null URLs become empty text, while displayName is stored as given. countries is copied, so
     * it must not be null.
     */
    public static final class Row {
        private final int rank;
        private final String displayName;
        private final String avatarUrl;
        private final List<Country> countries;
        private final boolean global;
        private final String telegramUrl;
        private final String whatsappUrl;
        private final int keysSold;
        private final int keysActivated;
        /**
         * Sales in cents, the first key the client ranks sellers by.
         */
        private final long grossSalesCents;

        public Row(
                int rank,
                String displayName,
                String avatarUrl,
                List<Country> countries,
                boolean global,
                String telegramUrl,
                String whatsappUrl,
                int keysSold,
                int keysActivated,
                long grossSalesCents
        ) {
            this.rank = rank;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
            this.countries = Collections.unmodifiableList(
                    new ArrayList<>(countries)
            );
            this.global = global;
            this.telegramUrl = telegramUrl == null ? "" : telegramUrl;
            this.whatsappUrl = whatsappUrl == null ? "" : whatsappUrl;
            this.keysSold = keysSold;
            this.keysActivated = keysActivated;
            this.grossSalesCents = grossSalesCents;
        }

        public int getRank() {
            return rank;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public List<Country> getCountries() {
            return countries;
        }

        public boolean isGlobal() {
            return global;
        }

        public String getTelegramUrl() {
            return telegramUrl;
        }

        public String getWhatsappUrl() {
            return whatsappUrl;
        }

        public int getKeysSold() {
            return keysSold;
        }

        public int getKeysActivated() {
            return keysActivated;
        }

        public long getGrossSalesCents() {
            return grossSalesCents;
        }

        /**
         * Returns a copy that differs only in rank; the original is unchanged because all fields
         * are final.
         */
        public Row withRank(int next) {
            return new Row(
                    next,
                    displayName,
                    avatarUrl,
                    countries,
                    global,
                    telegramUrl,
                    whatsappUrl,
                    keysSold,
                    keysActivated,
                    grossSalesCents
            );
        }
    }
}
