package top.drararen.blackboxa.ui;

/**
 * Text helpers shared by the screens.
 */
final class ScreenValues {
    private static final String EMPTY_VALUE = "—";

    private ScreenValues() {
    }

    /**
     * Null or blank values show as a dash; anything else is trimmed.
     */
    static String valueOrDash(String value) {
        return value == null || value.trim().isEmpty() ? EMPTY_VALUE : value.trim();
    }
}
