package top.drararen.blackbox.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

public final class FacebookRedirect {
    private static final String CALLBACK_HOST_PREFIX = "cct.";

    public static final String CALLBACK_SCHEME = "fbconnect";

    public static final String CUSTOM_TAB_ACTIVITY = "com.facebook.CustomTabActivity";

    public static final String CUSTOM_TAB_EXTRA_URL = "CustomTabMainActivity.extra_url";

    public static final String CUSTOM_TAB_MAIN_ACTIVITY = "com.facebook.CustomTabMainActivity";

    public static final String CUSTOM_TAB_REDIRECT_ACTION = "CustomTabActivity.action_customTabRedirect";

    private static final String FRAGMENT_AUTHORITY = "callback";

    private static final String FRAGMENT_SCHEME = "fragment";

    private static final String HTTPS_SCHEME = "https";

    private static final String HTTP_SCHEME = "http";

    private static final int MAX_STATE_LENGTH = 8192;

    private static final int MAX_URI_LENGTH = 32768;

    private static final String REDIRECT_URI_PARAMETER = "redirect_uri";

    private static final String STATE_PARAMETER = "state";

    /**
     * Needs at least two dot-separated segments, each starting with a letter, so "com.example"
     * matches but "example" and "1a.b" do not.
     */
    private static final Pattern PACKAGE_NAME =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+");

    private FacebookRedirect() {
    }

    public static AuthorizationRequest parseAuthorizationRequest(Intent intent) {
        if ((intent == null) || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }
        Uri uri = intent.getData();
        if (!isBounded(uri)) {
            return null;
        }
        String scheme = uri.getScheme();
        if (!HTTP_SCHEME.equals(scheme) && !HTTPS_SCHEME.equals(scheme)) {
            return null;
        }
        // Both values come from the same outer URL: redirect_uri from its query, and state from
        // the fragment first through getState.
        String redirectUri = getQueryParameter(uri, REDIRECT_URI_PARAMETER);
        String state = getState(uri);
        // getState already returns null when the state is missing, empty or longer than
        // MAX_STATE_LENGTH, so only the redirect URI needs an emptiness check here.
        if (TextUtils.isEmpty(redirectUri) || (state == null)) {
            return null;
        }
        Uri redirectUriParsed = Uri.parse(redirectUri);
        String packageName = getPackageName(redirectUriParsed);
        if (packageName == null) {
            return null;
        }
        // Stores the parsed URI serialized again, not the raw parameter string.
        return new AuthorizationRequest(packageName, redirectUriParsed.toString(), state);
    }

    // Extracts the package name from a "fbconnect://cct.<package>" redirect URI.
    public static String getPackageName(Uri redirectUri) {
        if (!isBounded(redirectUri)
                || !CALLBACK_SCHEME.equals(redirectUri.getScheme())
                || (redirectUri.getPort() != -1)
                || (redirectUri.getUserInfo() != null)
                || !TextUtils.isEmpty(redirectUri.getPath())) {
            return null;
        }
        String host = redirectUri.getHost();
        if ((host == null) || !host.startsWith(CALLBACK_HOST_PREFIX)) {
            return null;
        }
        // Strips "cct.", so the host "cct.com.example.app" yields "com.example.app".
        String packageName = host.substring(CALLBACK_HOST_PREFIX.length());
        if (!PACKAGE_NAME.matcher(packageName).matches()) {
            return null;
        }
        return packageName;
    }

    // Looks up the state in the fragment first, then in the query.
    public static String getState(Uri redirectUri) {
        if (!isBounded(redirectUri)) {
            return null;
        }
        // The fragment wins: for "...?state=a#state=b" the result is "b".
        String state = getFragmentParameter(redirectUri, STATE_PARAMETER);
        if (state == null) {
            state = getQueryParameter(redirectUri, STATE_PARAMETER);
        }
        // An invalid fragment state, such as an empty "state=", does not fall back to the query
        // and gives null.
        if (!isValidState(state)) {
            return null;
        }
        return state;
    }

    public static boolean isValidState(String state) {
        return !TextUtils.isEmpty(state) && (state.length() <= MAX_STATE_LENGTH);
    }

    public static boolean isCallbackForPackage(
            String uriString,
            String packageName) {
        if (TextUtils.isEmpty(uriString) || TextUtils.isEmpty(packageName)) {
            return false;
        }
        // getPackageName returns null for any malformed callback, so such a URI never equals a
        // non-empty packageName.
        return packageName.equals(getPackageName(Uri.parse(uriString)));
    }

    private static boolean isBounded(Uri uri) {
        // The cap is measured on the encoded string form of the URI.
        return (uri != null) && (uri.toString().length() <= MAX_URI_LENGTH);
    }

    private static String getFragmentParameter(Uri uri, String queryParameter) {
        String encodedFragment = uri.getEncodedFragment();
        if (TextUtils.isEmpty(encodedFragment)) {
            return null;
        }
        Uri fragmentWrapper = new Uri.Builder()
                .scheme(FRAGMENT_SCHEME)
                .authority(FRAGMENT_AUTHORITY)
                .encodedQuery(encodedFragment)
                .build();
        return getQueryParameter(fragmentWrapper, queryParameter);
    }

    private static String getQueryParameter(Uri uri, String queryParameter) {
        try {
            // Opaque URIs such as "mailto:x" make getQueryParameter throw
            // UnsupportedOperationException, and this turns that exception into null.
            return uri.getQueryParameter(queryParameter);
        } catch (UnsupportedOperationException | IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Immutable result of parseAuthorizationRequest, and the private constructor means only this
     * class can create it.
     */
    public static final class AuthorizationRequest {
        private final String packageName;
        private final String redirectUri;
        private final String state;

        private AuthorizationRequest(String packageName, String redirectUri, String state) {
            this.packageName = packageName;
            this.redirectUri = redirectUri;
            this.state = state;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getRedirectUri() {
            return redirectUri;
        }

        public String getState() {
            return state;
        }
    }
}
