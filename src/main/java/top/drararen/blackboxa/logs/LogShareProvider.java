/*
 * Shares files through FileProvider under the package name plus ".logs" as authority, producing
 * content URIs for diagnostic zip archives.
 */
package top.drararen.blackboxa.logs;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class LogShareProvider extends FileProvider {
    private static final String AUTHORITY_SUFFIX = ".logs";
    public static final String MIME_TYPE = "application/zip";

    public static Uri uriForFile(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
    }
}
