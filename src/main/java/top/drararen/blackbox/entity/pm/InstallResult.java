package top.drararen.blackbox.entity.pm;

/**
 * The outcome of an install into the runtime; msg says why it failed.
 */
public class InstallResult {
    public boolean success = true;
    public String packageName;
    public String msg;

    public InstallResult installError(String msg) {
        this.success = false;
        this.msg = msg;
        return this;
    }
}
