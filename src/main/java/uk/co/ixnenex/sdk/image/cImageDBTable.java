package uk.co.ixnenex.sdk.image;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Date;

/**
 * One row per image file name (the primary key), recording its type and last-access time in
 * milliseconds for expiry cleanup.
 */
public class cImageDBTable
{
    private static final String DEBUG_TAG = "cImageDBTable";

    public String FileName = "";
    public int ImageType = 0;
    public long LastAccessed = new Date ().getTime ();

    /**
     * Instances are built only by the static helpers in this class.
     */
    private cImageDBTable () { }

    public void Save (SQLiteDatabase oDatabase)
    // Saves the object to the database
    {
        ContentValues oContentValues = new ContentValues ();
        oContentValues.put (NAME_OF_COL_IMID, FileName);
        oContentValues.put (NAME_OF_COL_Type, ImageType);
        oContentValues.put (NAME_OF_COL_LastAccessed, LastAccessed);

        String strWhere = NAME_OF_COL_IMID + "=?";
        String[] arrWhereParams = {FileName};

        // Update first, then insert when no row matched, giving an upsert keyed on FileName.
        int intRowsAffected = oDatabase.update (NAME_OF_TABLE, oContentValues, strWhere, arrWhereParams);    // Returns number of rows affected

        if (intRowsAffected == 0)
        {
            // No rows affected => No existing record

            oDatabase.insert (NAME_OF_TABLE, null, oContentValues);
        }
    }

    private void mPopulateFromCursor (Cursor oCursor)
    // Populates the object with data from the cursor
    // It is assumed that the cursor is already set to the relevant position
    {
        FileName = oCursor.getString (oCursor.getColumnIndex (NAME_OF_COL_IMID));
        ImageType = oCursor.getInt (oCursor.getColumnIndex (NAME_OF_COL_Type));
        LastAccessed = oCursor.getLong (oCursor.getColumnIndex (NAME_OF_COL_LastAccessed));
    }

    // Static CRUD methods

    public static void CreateTable (SQLiteDatabase oDatabase)
            throws Exception
    {
        Log.d (DEBUG_TAG, "Create table");

        try
        {
            oDatabase.execSQL ("CREATE TABLE " + NAME_OF_TABLE + " (" +
                    NAME_OF_COL_IMID + " " + TYPE_OF_COL_IMID + " PRIMARY KEY , " +
                    NAME_OF_COL_Type + " " + TYPE_OF_COL_Type + " , " +
                    NAME_OF_COL_LastAccessed + " " + TYPE_OF_COL_LastAccessed + ")");
        }
        catch (Exception oException)
        {
            throw oException;
        }
    }

    public static void DropTable (SQLiteDatabase oDatabase)
            throws Exception
    {
        Log.d (DEBUG_TAG, "Drop table");

        try
        {
            String strDropTableSQL = "DROP TABLE IF EXISTS " + NAME_OF_TABLE;
            oDatabase.execSQL (strDropTableSQL);
        }
        catch (Exception oException)
        {
            throw  oException;
        }
    }

    // Utility methods

    public static void SetLastAccessedDateForFile (String strFileName, int intImageType)
    // Updates the record in the database which keeps track of the last time that an image file was displayed to the user
    {
        cImageDBTable oDBTable = new cImageDBTable ();
        oDBTable.FileName = strFileName;
        oDBTable.ImageType = intImageType;
        oDBTable.LastAccessed = new Date ().getTime ();

        // Uses the shared connection with a null argument, so this assumes cImageDatabase has
        // already been opened elsewhere.
        SQLiteDatabase oDatabase = cImageDatabase.SharedConnection(null);
        oDBTable.Save (oDatabase);
    }

    public static cImageDBTable[] LoadAllExpiredImages (SQLiteDatabase oDatabase, Long lngTimeOutDate, int intImageType)
    // Returns all the records of the given type which have a LastAccessed value before lngTimeOutDate
    {
        cImageDBTable[] arrCleanupObjects = null;

        // The timeout is compared against epoch milliseconds; the match is strictly earlier, so a
        // row exactly at lngTimeOutDate is kept.
        String strQuery =
            NAME_OF_COL_LastAccessed + "<? AND " +
            NAME_OF_COL_Type + "=?";

        String[] arrQueryParams = {String.valueOf (lngTimeOutDate), String.valueOf (intImageType)};

        // First load all the objects and get the count

        Cursor oCursor = oDatabase.query (NAME_OF_TABLE, null, strQuery, arrQueryParams, null, null, NAME_OF_COL_IMID + " ASC");
        arrCleanupObjects = new cImageDBTable [oCursor.getCount ()];

        // Loop through each row and populate the return array:

        for (oCursor.moveToFirst (); !oCursor.isAfterLast (); oCursor.moveToNext ())
        {
            cImageDBTable oDBTable = new cImageDBTable ();
            oDBTable.mPopulateFromCursor (oCursor);
            // getPosition runs from 0 to count-1, so it indexes the array sized from getCount; no
            // rows gives an empty array.
            arrCleanupObjects [oCursor.getPosition ()] = oDBTable;
        }

        // Close and return

        oCursor.close ();

        return (arrCleanupObjects);
    }

    public static void DeleteAllExpiredImages (SQLiteDatabase oDatabase, Long lngTimeOutDate, int intImageType)
    // Deletes all the database records for expired images
    {
        String strWhere =
            NAME_OF_COL_LastAccessed + "<? AND " +
            NAME_OF_COL_Type + "=?";

        String[] arrWhereParams = {String.valueOf (lngTimeOutDate), String.valueOf (intImageType)};

        // Delete

        oDatabase.delete (NAME_OF_TABLE, strWhere, arrWhereParams);
    }

    public static int[] LoadAllImageTypes (SQLiteDatabase oDatabase)
    // Returns an array of the image types stored in the database (may return an empty array)
    {
        int[] arrImageTypes;

        String strQuery = "SELECT DISTINCT " + NAME_OF_COL_Type + " FROM " + NAME_OF_TABLE;
        String[] arrQueryParams = {};

        // Execute the query (with a cursor):

        Cursor oCursor = oDatabase.rawQuery (strQuery, arrQueryParams);
        arrImageTypes = new int [oCursor.getCount ()];

        for (oCursor.moveToFirst (); !oCursor.isAfterLast (); oCursor.moveToNext ())
        {
            int intTheImageType = oCursor.getInt (oCursor.getColumnIndex (NAME_OF_COL_Type));
            arrImageTypes [oCursor.getPosition ()] = intTheImageType;
        }

        // Close the cursor

        oCursor.close ();

        return (arrImageTypes);
    }

    // Constants

    private static final String NAME_OF_TABLE = "tbl_IM_Image";

    // Record 1 (Text): The image file name (primary key)
    private static final String NAME_OF_COL_IMID = BaseColumns._ID;
    private static final String   TYPE_OF_COL_IMID = "TEXT";

    // Record 2 (Integer): The type of image
    private static final String NAME_OF_COL_Type = "IM_Type";
    private static final String   TYPE_OF_COL_Type = "NUMERIC";

    // Record 3 (Integer): The date on which the image was last accessed (milliseconds since epoch)
    private static final String NAME_OF_COL_LastAccessed = "IM_LastAccessed";
    private static final String   TYPE_OF_COL_LastAccessed = "NUMERIC";

}
