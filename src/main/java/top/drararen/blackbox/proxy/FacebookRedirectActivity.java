/*
 * Receives browsable VIEW intents carrying a Facebook redirect. It gives the URI to the virtual
 * app when BlackBox knows the package and to the installed app otherwise, and it finishes even if
 * routing throws.
 */
package top.drararen.blackbox.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class FacebookRedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            route(getIntent());
        } finally {
            finish();
        }
    }

    private void route(Intent intent) {
        if (intent == null
                || !Intent.ACTION_VIEW.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
            return;
        }

        Uri redirectUri = intent.getData();
        FacebookRedirectDispatcher dispatcher = new FacebookRedirectDispatcher(this);
        // REJECTED stops here; only UNKNOWN falls through to the installed app.
        if (dispatcher.routeToVirtual(redirectUri) == FacebookRedirectDispatcher.RouteResult.UNKNOWN) {
            dispatcher.routeToPhysical(redirectUri);
        }
    }
}
