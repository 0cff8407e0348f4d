package top.drararen.blackbox.entity.am;

import android.content.Intent;

/**
 * A PendingIntent route as it travels in a stub Intent: the route action, the signed payload and
 * the intents it launches.
 */
public class PendingIntentData {
    public final String routeAction;
    public final byte[] payload;
    public final byte[] signature;
    public final Intent[] intents;
    public final String[] resolvedTypes;

    public PendingIntentData(String routeAction, byte[] payload, byte[] signature,
            Intent[] intents, String[] resolvedTypes) {
        this.routeAction = routeAction;
        this.payload = payload;
        this.signature = signature;
        this.intents = intents;
        this.resolvedTypes = resolvedTypes;
    }
}
