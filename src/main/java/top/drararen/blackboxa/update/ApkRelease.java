/*
 * Holds one release as an immutable value. The constructor stores each field as given, except that
 * null release notes or a null publish time become empty strings, so those two getters never
 * return null. Nothing here checks the other fields; UpdateController validates the name, code,
 * size, digest and download URL before it builds a release from gateway data.
 */
package top.drararen.blackboxa.update;

/**
 * One published build of this app as the gateway describes it. fileSize is in bytes and sha256 is
 * the lowercase hex digest of the whole APK.
 */
public final class ApkRelease {
    private final String versionName;
    private final long versionCode;
    private final String releaseNotes;
    private final boolean required;
    private final long fileSize;
    private final String sha256;
    private final String downloadUrl;
    private final String publishedAt;

    /**
     * Package-private, so releases are built only inside this package. versionCode is the number
     * the controller compares with the installed version code to decide whether this build is
     * newer.
     */
    ApkRelease(
            String versionName,
            long versionCode,
            String releaseNotes,
            boolean required,
            long fileSize,
            String sha256,
            String downloadUrl,
            String publishedAt
    ) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.releaseNotes = releaseNotes == null ? "" : releaseNotes;
        this.required = required;
        this.fileSize = fileSize;
        this.sha256 = sha256;
        this.downloadUrl = downloadUrl;
        this.publishedAt = publishedAt == null ? "" : publishedAt;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public boolean isRequired() {
        return required;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getSha256() {
        return sha256;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPublishedAt() {
        return publishedAt;
    }
}
