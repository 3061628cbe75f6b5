/*
 * Maps role records between a local SQLite table, Android cursors and JSON entities used for sync.
 * Each instance holds a Name and one UUID that is stored both as the roleid column and as the
 * LocalId primary key. SaveToDatabase first rereads the stored row as a pristine copy, then tries
 * an update keyed on LocalId and falls back to an insert, reporting which happened.
 * EntityAttributesJSON later compares against that pristine copy so that only changed attributes
 * are emitted unless full output is asked for. CreateTableIfMissing builds the table, or checks an
 * existing one for its two data columns.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

public class cRole extends aDatabaseTable {


    private final static String TAG = "cRole";

    public static final String             kNAME_OF_TABLE = "role";
    public static final String             kNAME_OF_OBJECT = "";
    public static final String             kXML_ELEMENT_NAME = "";
    public static final String             kXML_GROUP_ELEMENT_NAME = "s";

    /**
     * Each attribute has a lowercase SQL column name, a capitalised field name and a SQL type; the
     * column names also serve as the JSON attribute keys in LoadFromEntity and
     * EntityAttributesJSON.
     */
    public static final String             kNAME_OF_COL_Roleid = "roleid";
    public static final String             kNAME_OF_FLD_Roleid = "Roleid";
    private static final String            kTYPE_OF_COL_Roleid = "VARCHAR(36)";
    public static final String             kNAME_OF_COL_Name = "name";
    public static final String             kNAME_OF_FLD_Name = "Name";
    private static final String            kTYPE_OF_COL_Name = "TEXT";

    /**
     * These values are what getWSMajorVersion and getWSMinorVersion report.
     */
    private static final int               kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int               kWEBSERVICE_MINOR_VERSION = 0;

    /**
     * The projection aliases rowid as _id, the column Android's CursorAdapter requires; LocalId
     * itself is not included.
     */
    protected static final String[]        kALL_COLS  =
    {
        kNAME_OF_COL_Name,
        kNAME_OF_COL_Roleid,
        "rowid _id"
    };

    // If not null, contains the state of the object when it was first loaded
    // from the database. We can compare this to the current state to determine
    // how much we need to output when saving.
    private cRole moPristineCopy = null;

    public String Name     = null;
    /**
     * The same UUID is written to both LocalId and roleid, so getLocalId and getRoleid return the
     * same value.
     */
    private UUID   mguidRoleid = null;

    public static Uri DataUri(Context oContext)
    {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }

    /**
     * Only new objects get a random UUID; the cursor constructor and the load methods overwrite
     * it.
     */
    public cRole()
    {
        // Set a UUID
        mguidRoleid = UUID.randomUUID();
    }

    @Override
    public UUID getLocalId()
    {
        return mguidRoleid;
    }

    public UUID getRoleid()
    {
        return mguidRoleid;
    }

    public void setRoleid(UUID guidRoleid)
    {
        mguidRoleid = guidRoleid;
    }

    /**
     * The no-arg constructor runs first, so the random UUID is replaced by the cursor's roleid, or
     * by null when that column is absent or NULL.
     */
    public cRole(Cursor oCursor) throws ParseException
    {
        this();
        LoadFromCursor(oCursor);
    }

    // Populate from a cursor
    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException
    {
        // getColumnIndex returns -1 for a column missing from the projection, so a partial
        // projection sets the field to null instead of throwing.
        if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 &&
            !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))
        {
            Name  = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
        }
        else Name = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_Roleid) != -1 &&
            !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Roleid)))
        {
            String strRoleid  = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Roleid));
            // UUID.fromString throws IllegalArgumentException if the stored text is not a valid
            // UUID.
            mguidRoleid = UUID.fromString(strRoleid);
        }
        else mguidRoleid = null;
    }

    // Persists the contents of this object, updating the existing row or
    // inserting a new one.
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
    {
        // Load the pristine copy for next time
        cRole oPristineCopy = new cRole();
        // A fresh cRole reads the row as it stood before this save, so the pristine copy reflects
        // the last persisted state that EntityAttributesJSON diffs against.
        if (oPristineCopy.LoadFromDatabase(mguidRoleid, oDatabase))
            // Store the pristine copy of this object for comparison later
            moPristineCopy = oPristineCopy;
        else
            moPristineCopy = null;  // not "pristine" if it wasn't in the database, is it?

        // Work out what we're going to do
        ContentValues oContentValues = toContentValues();

        // Try for an update first
        String   strUniqueId = String.valueOf(mguidRoleid);
        // For example, if a row with this LocalId exists the update touches 1 row and UPDATE is
        // returned; with 0 rows it inserts and returns INSERT; a negative insert result gives
        // UNKNOWN.
        eSyncOperationType OpType     = eSyncOperationType.UPDATE;

        if (oDatabase.updateWithOnConflict(cRole.kNAME_OF_TABLE,
                oContentValues,
                "LocalId" + "=?",
                new String[]{strUniqueId}, SQLiteDatabase.CONFLICT_IGNORE) < 1)
        {
            // Mark the item as an insert
            OpType = eSyncOperationType.INSERT;

            // Update failed, try an insert
            if (oDatabase.insertOrThrow(cRole.kNAME_OF_TABLE, null, oContentValues) < 0)
                OpType = eSyncOperationType.UNKNOWN;
        }
        return OpType;
    }

    /**
     * The same values serve both update and insert; null fields are put as explicit SQL NULL so an
     * update clears the stored value.
     */
    protected ContentValues toContentValues()
    {
        ContentValues oContentValues = new ContentValues();
        if (mguidRoleid == null)
            // Store null for the LocalId
            oContentValues.putNull("LocalId");
        else
            // Store the new LocalId
            oContentValues.put("LocalId", mguidRoleid.toString());
        if (Name == null)
            oContentValues.putNull(kNAME_OF_COL_Name);
        else
            oContentValues.put(kNAME_OF_COL_Name, Name);
        if (mguidRoleid == null)
            oContentValues.putNull(kNAME_OF_COL_Roleid);
        else
            oContentValues.put(kNAME_OF_COL_Roleid, mguidRoleid.toString());
        return oContentValues;
    }

    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
    {
        // Returns true only when at least one row with this LocalId was removed.
        return oDatabase.delete(cRole.kNAME_OF_TABLE,
                "LocalId" + "=?",
                new String[] {String.valueOf(mguidRoleid)}) > 0;
    }

    @Override
    protected boolean LoadFromDatabase(java.util.UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
    {
        // A null column list selects every column, including LocalId, which LoadFromCursor
        // ignores.
        Cursor oCursor = oDatabase.query(cRole.kNAME_OF_TABLE,
                null,
                "LocalId" + "=?",
                new String[]{guidLocalId.toString()}, null, null, null);
        return LoadFromDatabase(oCursor);
    }

    // This method makes the assumption that it is responsible for moving the 
    // cursor and closing it.
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
    {
        // The cursor is closed in the finally block even if LoadFromCursor throws; a null or empty
        // cursor yields false and leaves the fields untouched.
        boolean blnRet = false;
        try
        {
            if (oCursor != null && oCursor.getCount() != 0)
            {
                oCursor.moveToFirst();
                if (!oCursor.isAfterLast())
                {
                    LoadFromCursor(oCursor);
                    blnRet = true;
                }
            }
        }
        finally 
        {
            if (oCursor != null)
                oCursor.close();
        }
        return blnRet;
    }

    @Override
    public String[] getAllColumns()
    {
        return kALL_COLS;
    }


    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
    {
        // Deserialise an entity
        mguidRoleid = UUID.fromString(oEntity.getString("id"));
        // The UUID comes from the entity's id key, while the name is read through the shared
        // helper using the column name as key.
        Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
    }

    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON,
                                     boolean blnFull,
                                     int intMajorVersion,
                                     int intMinorVersion)
    {
        // Serialise the entity

        if (blnFull || moPristineCopy == null ||
            !mEqual(moPristineCopy.Name, Name))
        {
            if (Name == null)
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
            else
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
        }

        if (blnFull || moPristineCopy == null ||
            !mEqual(moPristineCopy.getRoleid(), getRoleid()))
        {
            // Unlike Name, a null Roleid is not passed to mJsonFormatAttrNULL; a fixed UUID-shaped
            // literal is written instead.
            if (getRoleid() == null)
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Roleid, "00000000-0000-0000-0000-000000000000");
            else
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Roleid, getRoleid().toString());
        }
    }

    public static cRole Load(UUID guidLocalId, Context oContext) throws Exception
    {
        // A blank cRole is handed to the database manager singleton to be filled, and the result
        // is cast back to cRole.
        return (cRole)cDatabaseManager.getInstance().Load(guidLocalId, new cRole(), oContext);
    }

    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
    {
        Cursor oCursor = null;
        // Check if the table exists and create it if not
        try
        {
            // sqlite_master lists every table, so a zero count means the role table has not been
            // created yet.
            oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master "
                            + "WHERE type='table' AND tbl_name = ?",
                    new String[]{kNAME_OF_TABLE});

            int count = 0;
            if (oCursor != null) count = oCursor.getCount();

            if (oCursor == null || count == 0)
            {
                // Table didn't exist -- create it
                Log.d(TAG, "Table does not exist");
                // The lookup cursor is closed before the DDL runs and nulled so the finally block
                // does not close it twice.
                if (oCursor != null) oCursor.close();
                oCursor = null;
                // LocalId is a VARCHAR(36) primary key, wide enough for a 36-character UUID
                // string, followed by the roleid and name columns.
                oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " ("
                        + "LocalId" + " " + "VARCHAR(36)" + " " + "PRIMARY KEY" + " , "
                        + kNAME_OF_COL_Roleid + " " + kTYPE_OF_COL_Roleid
                        + ", " + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name
                        + "" + "  )");
            }
            else
            {
                oCursor.close();
                oCursor = null;
                oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                if(oCursor != null && oCursor.getCount() > 0)
                {
                    // Check if any columns are missing and create them if not
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Roleid, kTYPE_OF_COL_Roleid);
                }
            }
        }
        finally
        {
            // Closes whichever cursor is still open, including after an exception from execSQL or
            // the column checks.
            if (oCursor != null) oCursor.close();
        }
    }

    @Override
    protected String getLogicalName()
    {
        // The logical name is the table name itself.
        return kNAME_OF_TABLE;
    }

    @Override
    protected int getWSMajorVersion() {
        return kWEBSERVICE_MAJOR_VERSION;
    }

    @Override
    protected int getWSMinorVersion() {
        return kWEBSERVICE_MINOR_VERSION;
    }

}
