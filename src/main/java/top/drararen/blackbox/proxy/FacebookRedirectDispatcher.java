/*
 * Delivers a Facebook redirect URI to the app its package names, either inside the virtual
 * environment or to the app installed on the device. routeToVirtual reads the package and state
 * from the URI and gets a user id or a negative code from consumeOAuthRedirect. It then checks the
 * target through the BlackBox package manager before starting it. routeToPhysical resolves the URI
 * against the real package manager and launches the matching exported, enabled activity. Both
 * paths use isEnabledTarget.
 */
package top.drararen.blackbox.proxy;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.system.am.OAuthRedirectResult;
import top.drararen.blackbox.utils.FacebookRedirect;
import top.drararen.blackbox.utils.Slog;

final class FacebookRedirectDispatcher {

    private static final String TAG = "FacebookRedirect";

    private final Context context;

    FacebookRedirectDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Returns VIRTUAL when delivered and UNKNOWN for OAuthRedirectResult.UNKNOWN. Returns REJECTED
     * for a missing package or state, any other negative user id, or a missing or disabled target
     * activity.
     */
    RouteResult routeToVirtual(Uri redirectUri) {
        String packageName = FacebookRedirect.getPackageName(redirectUri);
        String state = FacebookRedirect.getState(redirectUri);
        if (packageName == null || state == null) {
            return RouteResult.REJECTED;
        }

        // UNKNOWN is tested before the general negative check, so it keeps its own result even if
        // its value is negative. That difference decides whether the caller tries the installed
        // app.
        int userId = BlackBoxCore.getBActivityManager().consumeOAuthRedirect(packageName, state);
        // UNKNOWN: the package is not known to the virtual environment
        if (userId == OAuthRedirectResult.UNKNOWN) {
            return RouteResult.UNKNOWN;
        }
        if (userId < 0) {
            return RouteResult.REJECTED;
        }

        ComponentName componentName = new ComponentName(
                packageName,
                FacebookRedirect.CUSTOM_TAB_MAIN_ACTIVITY
        );
        ActivityInfo activityInfo = BlackBoxCore.getBPackageManager()
                .getActivityInfo(componentName, PackageManager.GET_META_DATA, userId);
        // The class must be exactly CUSTOM_TAB_MAIN_ACTIVITY, and both the activity and its
        // application must be enabled; a null lookup also rejects.
        if (!isEnabledTarget(activityInfo, packageName, FacebookRedirect.CUSTOM_TAB_MAIN_ACTIVITY)) {
            return RouteResult.REJECTED;
        }

        Intent callbackIntent = new Intent(FacebookRedirect.CUSTOM_TAB_REDIRECT_ACTION);
        callbackIntent.setComponent(componentName);
        callbackIntent.putExtra(FacebookRedirect.CUSTOM_TAB_EXTRA_URL, redirectUri.toString());
        // If that activity is already on top of its task, it receives this as a new intent instead
        // of a second instance being created.
        callbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started in the virtual environment for the same user id that consumeOAuthRedirect
        // returned.
        BlackBoxCore.getBActivityManager().startActivity(callbackIntent, userId);
        return RouteResult.VIRTUAL;
    }

    void routeToPhysical(Uri redirectUri) {
        String packageName = FacebookRedirect.getPackageName(redirectUri);
        if (packageName == null) {
            return;
        }

        Intent callbackIntent = createPhysicalCallbackIntent(redirectUri, packageName);
        // Null when nothing in the package resolves or no result is the exported, enabled
        // CUSTOM_TAB_ACTIVITY; then nothing is launched.
        ActivityInfo activityInfo = findPhysicalTarget(queryPhysicalActivities(callbackIntent), packageName);
        if (activityInfo == null) {
            return;
        }

        callbackIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        try {
            context.startActivity(callbackIntent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Slog.e(TAG, "Physical Facebook callback failed: " + e.getClass().getSimpleName());
        }
    }

    private List<ResolveInfo> queryPhysicalActivities(Intent callbackIntent) {
        PackageManager packageManager = context.getPackageManager();
        // Android 13 added the ResolveInfoFlags overload; older releases only have the int-flag
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return packageManager.queryIntentActivities(
                    callbackIntent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)
            );
        }
        return packageManager.queryIntentActivities(callbackIntent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    private Intent createPhysicalCallbackIntent(Uri redirectUri, String packageName) {
        Intent callbackIntent = new Intent(Intent.ACTION_VIEW, redirectUri);
        // DEFAULT and BROWSABLE make matching follow the rules for a browser link, and setPackage
        // keeps resolution inside the named app.
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        callbackIntent.setPackage(packageName);
        // Lets the start work from a non-Activity Context and opens the other app in its own task.
        callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return callbackIntent;
    }

    private ActivityInfo findPhysicalTarget(List<ResolveInfo> resolveInfos, String packageName) {
        List<ResolveInfo> candidates = resolveInfos == null ? Collections.emptyList() : resolveInfos;
        for (ResolveInfo resolveInfo : candidates) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (isEnabledTarget(activityInfo, packageName, FacebookRedirect.CUSTOM_TAB_ACTIVITY)
                    && activityInfo.exported) {
                return activityInfo;
            }
        }
        return null;
    }

    /**
     * packageName must be non-null, and both callers check it first. A null applicationInfo is
     * taken as enabled.
     */
    private boolean isEnabledTarget(ActivityInfo activityInfo, String packageName, String componentName) {
        return activityInfo != null
                && packageName.equals(activityInfo.packageName)
                && componentName.equals(activityInfo.name)
                && activityInfo.enabled
                && (activityInfo.applicationInfo == null || activityInfo.applicationInfo.enabled);
    }

    enum RouteResult {
        VIRTUAL,
        REJECTED,
        UNKNOWN
    }
}
