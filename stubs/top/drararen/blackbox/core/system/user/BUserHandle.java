// Stand-in for the engine's user handle: runtime users map app ids to uids as Android users do.
package top.drararen.blackbox.core.system.user;

public class BUserHandle {
    public static final int PER_USER_RANGE = 100000;

    public static int getUid(int userId, int appId) {
        return userId * PER_USER_RANGE + (appId % PER_USER_RANGE);
    }
}
