/*
 * Content provider whose only working entry point is call() with the "refreshGrant" method.
 * Callers running under a different UID are refused with SecurityException before the method is
 * looked at. The refresh runs synchronously through a new AccessStore, and its success flag and
 * message come back in a Bundle; every query, insert, update and delete throws.
 */
package top.drararen.blackboxa.access;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

/** Private hook that refreshes the access grant for callers running under this app's UID. */
public final class AccessRefreshProvider extends ContentProvider {
    /**
     * Method name and result keys; callers must use the same strings to invoke the refresh and
     * read its result.
     */
    private static final String METHOD_REFRESH = "refreshGrant";
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_MESSAGE = "message";

    /**
     * Nothing is set up here; a store is created on each call instead.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The UID check comes first, so even unknown methods are refused for foreign callers.
        if (Binder.getCallingUid() != Process.myUid()) {
            throw new SecurityException("Access refresh is private");
        }
        // Other methods, or a provider without a context, fall through to ContentProvider.call,
        // which returns null.
        if (!METHOD_REFRESH.equals(method) || getContext() == null) {
            return super.call(method, arg, extras);
        }
        // Blocks until the refresh finishes, so the caller waits for the whole network round trip.
        AccessStore.AccessResult result = new AccessStore(getContext()).refreshGrant();

        Bundle response = new Bundle();
        response.putBoolean(RESULT_SUCCESS, result.isSuccess());
        response.putString(RESULT_MESSAGE, result.getMessage());
        return response;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        throw new UnsupportedOperationException("Queries are unavailable");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is offered, since the provider serves no data.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Inserts are unavailable");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Deletes are unavailable");
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Updates are unavailable");
    }
}
