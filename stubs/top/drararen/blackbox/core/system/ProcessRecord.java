// Stand-in for the engine's record of a hosted app process. The engine runs hosted code in the
// host process; the record keeps the app's identity and the proxy slot its components use.
package top.drararen.blackbox.core.system;

public class ProcessRecord {
    public final String packageName;
    public final String processName;
    public final int userId;
    public final int uid;
    /** The proxy component slot (P0..P49) of this process. */
    public final int bpid;

    public ProcessRecord(String packageName, String processName, int userId, int uid, int bpid) {
        this.packageName = packageName;
        this.processName = processName;
        this.userId = userId;
        this.uid = uid;
        this.bpid = bpid;
    }
}
