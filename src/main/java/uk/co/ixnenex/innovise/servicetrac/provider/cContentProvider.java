/*
 * Exposes the app database read-only through a content provider whose URIs name a table in their
 * last path segment. query passes that segment to the shared cDatabaseManager, while insert,
 * update and delete do nothing. On low memory or shutdown the provider stops the sync adaptor and
 * closes the database. getUriFor builds the URIs that clients use.
 */
package uk.co.ixnenex.innovise.servicetrac.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;

public class cContentProvider extends ContentProvider {
    private static final String TAG = "cContentProvider";
    
    /** used: content://_AUTH_/TABLE_NAME find db related to table name */
    private static final String kCONTENT_URI_PREFIX = "content://";

    /**
     * @param oContext
     * @param strPath the db table as path, NULL places root path also
     */
    public static Uri getUriFor(Context oContext, String strPath) {
        if (strPath == null || strPath.isEmpty()) {
            return Uri.parse(kCONTENT_URI_PREFIX
                    + oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC));
        } else {
            return Uri.parse(kCONTENT_URI_PREFIX
                    + oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC)
                    + "/" + strPath);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri oUri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            String strUri = oUri.toString();
            int intExtractAt = strUri.lastIndexOf('/');
            //returns -1 in case of not found so check for > 0
            if (intExtractAt > 0) {
                strUri = new String(strUri).substring(intExtractAt + 1);
            }
            return cDatabaseManager.getInstance().query(strUri, projection, selection, selectionArgs, sortOrder, getContext());
        } catch (Exception ex) {
            // Errors are logged and reported as a null cursor rather than thrown to the caller.
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "query", getContext(), ex);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // The same MIME type is returned for every URI.
        return "vnd.android.cursor.dir/vnd.genric.data";
    }

    @Override
    public Uri insert(Uri oUri, ContentValues values) {
        // Writes do nothing: insert returns null, and delete and update below report 0 rows.
        return null;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Sync is stopped first and the database is then closed; any failure is only logged.
            cSyncAdaptor.stop();
            cDatabaseManager.getInstance().CloseDatabase();
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLowMemory", getContext(), ex);
        }
    }

    @Override
    public void shutdown() {
        // The platform shutdown is called only on Honeycomb and later, where the method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.shutdown();
        }
        try {
            cSyncAdaptor.stop();
            cDatabaseManager.getInstance().CloseDatabase();
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "shutdown", getContext(), ex);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        return 0;
    }
}
