/*
 * Negative result codes for OAuthRedirectRegistry.consume; REJECTED also marks consumed routes in
 * storage.
 */
package top.drararen.blackbox.core.system.am;

public final class OAuthRedirectResult {
    public static final int UNKNOWN = -1;
    public static final int REJECTED = -2;

    private OAuthRedirectResult() {
    }
}
