/*
 * Remembers, in app-private shared preferences, which legal notice version the user acknowledged,
 * so shouldShow stays true until acknowledge stores AppConfig.LEGAL_NOTICE_VERSION.
 */
package top.drararen.blackboxa.legal;

import android.content.Context;
import android.content.SharedPreferences;

import top.drararen.blackboxa.config.AppConfig;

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
        // A missing key reads as 0, so the notice shows on a fresh install whenever the configured
        // version is above 0, and again after it is raised.
        return preferences.getInt(NOTICE_VERSION_KEY, 0) < AppConfig.LEGAL_NOTICE_VERSION;
    }

    public void acknowledge() {
        preferences.edit().putInt(NOTICE_VERSION_KEY, AppConfig.LEGAL_NOTICE_VERSION).apply();
    }
}
