/*
 * Opens a Facebook authorization page and hands the result back to the virtual app. createIntent
 * targets this activity, and onCreate checks that the URI is an authorization request.
 * launchAuthTab tries the requested package, then a preferred Chrome channel, then the default
 * Custom Tabs provider, and uses the first that supports Auth Tab. With no such browser, or when
 * that launch fails, it opens the URI with a plain VIEW intent instead. A successful Auth Tab
 * result is routed through FacebookRedirectDispatcher.
 */
package top.drararen.blackbox.proxy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.utils.FacebookRedirect;
import top.drararen.blackbox.utils.Slog;

public final class FacebookAuthActivity extends ComponentActivity {

    private static final String TAG = "FacebookAuth";
    private static final String EXTRA_AUTHORIZATION_URI = "top.drararen.blackbox.extra.AUTHORIZATION_URI";
    private static final String EXTRA_BROWSER_PACKAGE = "top.drararen.blackbox.extra.BROWSER_PACKAGE";
    private static final List<String> PREFERRED_BROWSER_PACKAGES = Collections.unmodifiableList(Arrays.asList(
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev"
    ));

    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. Auth Tab results arrive in handleAuthResult.
     */
    private final ActivityResultLauncher<Intent> authLauncher = AuthTabIntent.registerActivityResultLauncher(
            this,
            this::handleAuthResult
    );

    public static Intent createIntent(Uri authorizationUri, String browserPackage) {
        Intent intent = new Intent();
        // Targets the host package explicitly, so the intent reaches this activity and not a
        // component of the virtual app.
        intent.setComponent(new ComponentName(BlackBoxCore.getHostPkg(), FacebookAuthActivity.class.getName()));
        intent.putExtra(EXTRA_AUTHORIZATION_URI, authorizationUri.toString());
        // An empty package is left out, so getStringExtra later returns null and the candidate
        // lookup skips it.
        if (!TextUtils.isEmpty(browserPackage)) {
            intent.putExtra(EXTRA_BROWSER_PACKAGE, browserPackage);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the Auth Tab is already open. Launching again would open a second one,
        // while the registered launcher still receives the pending result.
        if (savedInstanceState != null) {
            return;
        }

        Uri authorizationUri = getAuthorizationUri();
        if (authorizationUri == null) {
            finish();
            return;
        }

        launchAuthTab(authorizationUri);
    }

    private Uri getAuthorizationUri() {
        String value = getIntent().getStringExtra(EXTRA_AUTHORIZATION_URI);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        Uri uri = Uri.parse(value);
        // Only URIs that FacebookRedirect accepts as an authorization request are opened; anything
        // else makes onCreate finish without launching.
        if (FacebookRedirect.parseAuthorizationRequest(new Intent(Intent.ACTION_VIEW, uri)) == null) {
            return null;
        }
        return uri;
    }

    private void launchAuthTab(Uri authorizationUri) {
        String requestedBrowserPackage = getIntent().getStringExtra(EXTRA_BROWSER_PACKAGE);
        // The first lookup passes the Chrome list with the flag set, the second passes no list
        // with the flag clear. Either returns null when no provider is found or the lookup throws.
        String preferredAuthPackage = getCustomTabsProvider(PREFERRED_BROWSER_PACKAGES, true);
        String defaultAuthPackage = getCustomTabsProvider(null, false);
        // Example: the requested package lacks Auth Tab support but Chrome has it, so Chrome is
        // chosen. If none supports it, the fallback takes the first non-empty candidate, here the
        // requested package, and uses it as a plain browser.
        String authPackage = findAuthTabProvider(
                requestedBrowserPackage,
                preferredAuthPackage,
                defaultAuthPackage
        );
        if (authPackage == null) {
            launchBrowserFallback(
                    authorizationUri,
                    firstAvailableProvider(
                            requestedBrowserPackage,
                            preferredAuthPackage,
                            defaultAuthPackage
                    )
            );
            return;
        }

        AuthTabIntent authTabIntent = new AuthTabIntent.Builder().build();
        authTabIntent.intent.setPackage(authPackage);
        try {
            // The Auth Tab closes and returns its result when navigation reaches a URI with this
            // callback scheme.
            authTabIntent.launch(authLauncher, authorizationUri, FacebookRedirect.CALLBACK_SCHEME);
        } catch (ActivityNotFoundException | SecurityException e) {
            Slog.e(TAG, "Facebook auth tab launch failed: " + e.getClass().getSimpleName());
            launchBrowserFallback(
                    authorizationUri,
                    firstAvailableProvider(
                            requestedBrowserPackage,
                            preferredAuthPackage,
                            defaultAuthPackage
                    )
            );
        }
    }

    private String findAuthTabProvider(String... candidates) {
        for (String candidate : candidates) {
            if (isAuthTabProvider(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean isAuthTabProvider(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return CustomTabsClient.isAuthTabSupported(this, packageName);
        } catch (RuntimeException e) {
            Slog.e(TAG, "Auth tab provider check failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    private String getCustomTabsProvider(List<String> preferredBrowserPackages,
                                         boolean onlyBrowserPackages) {
        try {
            return CustomTabsClient.getPackageName(this, preferredBrowserPackages, onlyBrowserPackages);
        } catch (RuntimeException e) {
            Slog.e(TAG, "Custom tabs provider lookup failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    private String firstAvailableProvider(String... candidates) {
        for (String candidate : candidates) {
            if (!TextUtils.isEmpty(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private void launchBrowserFallback(Uri authorizationUri, String preferredBrowserPackage) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, authorizationUri);
        if (!TextUtils.isEmpty(preferredBrowserPackage)) {
            browserIntent.setPackage(preferredBrowserPackage);
        }

        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Without a package there is nothing looser to retry, so the failure is only logged.
            if (TextUtils.isEmpty(preferredBrowserPackage)) {
                Slog.e(TAG, "Facebook browser launch failed: " + e.getClass().getSimpleName());
                return;
            }
            // With a package set, retry once using the same intent opened to any handler.
            launchImplicitBrowser(browserIntent, e);
        } finally {
            // Runs after success, after a logged failure and after the retry, so every fallback
            // path closes the activity.
            finish();
        }
    }

    private void launchImplicitBrowser(Intent browserIntent, RuntimeException preferredLaunchFailure) {
        browserIntent.setPackage(null);
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Slog.e(TAG, "Facebook browser launch failed: "
                    + preferredLaunchFailure.getClass().getSimpleName()
                    + ", "
                    + e.getClass().getSimpleName());
        }
    }

    private void handleAuthResult(AuthTabIntent.AuthResult result) {
        // Canceled or URI-less results just finish. Unlike FacebookRedirectActivity, an UNKNOWN
        // routing result here is not passed on to the installed app.
        if (result.resultCode == Activity.RESULT_OK && result.resultUri != null) {
            new FacebookRedirectDispatcher(this).routeToVirtual(result.resultUri);
        }
        finish();
    }
}
