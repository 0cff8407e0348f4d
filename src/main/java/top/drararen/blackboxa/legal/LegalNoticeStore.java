package top.drararen.blackboxa.legal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small private persistence for the legal notice acknowledgement.
 */
public final class LegalNoticeStore {
    private static final String PREFERENCES_NAME = "aimengine_legal";
    private static final String NOTICE_VERSION_KEY = "notice_version";

    private final SharedPreferences preferences;

    public LegalNoticeStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean shouldShow() {
        // A missing key reads as 0, so the notice shows until acknowledge() stores version 1.
        return preferences.getInt(NOTICE_VERSION_KEY, 0) < 1;
    }

    public void acknowledge() {
        // apply() saves in the background, but later reads in this process see the new value at
        // once.
        preferences.edit().putInt(NOTICE_VERSION_KEY, 1).apply();
    }
}
