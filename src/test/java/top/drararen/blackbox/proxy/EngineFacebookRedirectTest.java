/*
 * Runs a web sign-in round trip through the runtime. The hosted app opens an OAuth authorization
 * URL, the host's auth activity passes it to the browser, and the browser's redirect comes back
 * through FacebookRedirectActivity. The redirect's state must match the state in the authorization
 * URL. An accepted answer is delivered once to the hosted app's custom-tab activity, with the
 * whole redirect URL as an extra.
 */
package top.drararen.blackbox.proxy;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.EngineTesting;
import top.drararen.blackbox.core.system.am.BActivityManagerService;
import top.drararen.blackbox.utils.FacebookRedirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.drararen.blackbox.EngineTesting.CARROM;
import static top.drararen.blackbox.EngineTesting.CARROM_MAIN;

@RunWith(RobolectricTestRunner.class)
public class EngineFacebookRedirectTest {
    /**
     * The redirect URI names the asking package, and the test expects the answer to reach that
     * package.
     */
    private static final String REDIRECT = "fbconnect://cct." + CARROM;

    @Test
    public void redirectReachesTheAskingPackageOnceAndAMismatchedStateIsRejected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the launcher activity and the activity that receives the redirect must exist on the
        // device. The launcher is listed first so it gets the launcher filter.
        EngineTesting.installOnDevice(CARROM, new String[] {CARROM_MAIN, FacebookRedirect.CUSTOM_TAB_MAIN_ACTIVITY});
        BlackBoxCore.get().installPackageAsUser(CARROM, 0);

        // The hosted game asks for sign-in: the host's auth activity opens with the route kept.
        Uri authorization = Uri.parse("https://m.facebook.com/v18.0/dialog/oauth?client_id=1&redirect_uri="
                + Uri.encode(REDIRECT) + "&state=s-42");
        // The redirect URI is escaped with Uri.encode so it stays a single query value next to
        // client_id and state. startActivity routes the intent to the host's auth activity, not to
        // the hosted app.
        assertTrue(BlackBoxCore.getBActivityManager().startActivity(new Intent(Intent.ACTION_VIEW, authorization), 0));
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookAuthActivity.class.getName(), auth.getComponent().getClassName());
        // With no Auth Tab browser on the device it hands the request to the browser.
        FacebookAuthActivity tab = Robolectric.buildActivity(FacebookAuthActivity.class, auth).create().get();
        assertEquals(authorization, shadowOf(tab).getNextStartedActivity().getData());

        // A redirect whose state differs from s-42 starts nothing.
        redirect(REDIRECT + "?state=wrong");
        assertNull(shadowOf(app).getNextStartedActivity());

        String answer = REDIRECT + "?state=s-42#access_token=t";
        redirect(answer);
        // The accepted answer arrives wrapped in a host proxy intent, and getTargetIntent unwraps
        // the hosted callback from it.
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        Intent callback = BActivityManagerService.getTargetIntent(proxyIntent);
        assertEquals(FacebookRedirect.CUSTOM_TAB_MAIN_ACTIVITY, callback.getComponent().getClassName());
        assertEquals(CARROM, callback.getComponent().getPackageName());
        assertEquals(answer, callback.getStringExtra(FacebookRedirect.CUSTOM_TAB_EXTRA_URL));

        // A replayed answer is rejected.
        redirect(answer);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Delivers a URI the way a browser does, as a VIEW intent in the BROWSABLE category, straight
     * to the redirect activity's onCreate.
     */
    private static void redirect(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        Robolectric.buildActivity(FacebookRedirectActivity.class, intent).create();
    }
}
