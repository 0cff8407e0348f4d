/*
 * Immutable holder for a uid, package name, type and flags, all public final fields set once by
 * the constructor.
 */
package top.drararen.blackbox.core.system.am;

public final class PendingIntentRecord {
    public final int uid;
    public final String packageName;
    public final int type;
    public final int flags;

    public PendingIntentRecord(int uid, String packageName,
                               int type, int flags) {
        this.uid = uid;
        this.packageName = packageName;
        this.type = type;
        this.flags = flags;
    }
}
