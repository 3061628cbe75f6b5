/*
 * Keeps key-ring usage records in step across three forms: the public fields of this object, rows
 * of a local SQLite table, and JSON attributes for a versioned web service. The local table is
 * keyed by a LocalId column that holds the same UUID as inno_keyringusageid. SaveToDatabase first
 * reads the stored row back into moPristineCopy and then updates the row, or inserts it if no row
 * matched. EntityAttributesJSON later compares the fields against that copy so that, unless a full
 * payload is asked for, only changed attributes are written. CreateTableIfMissing must run before
 * any load or save so that the table and all its columns exist.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * Entity class for the inno_keyringusage table; it implements the load, save, delete and JSON
 * hooks declared by aDatabaseTable.
 */
public class cKeyRingUsage extends aDatabaseTable
{
    private static final String TAG = "cKeyRingUsage";

    /**
     * Also returned by getLogicalName and used to build the content Uri, so renaming it changes
     * the table, the logical name and the Uri together.
     */
    public static final String kNAME_OF_TABLE = "inno_keyringusage";
    public static final String kNAME_OF_COL_KeyRingUsageId = "inno_keyringusageid";
    public static final String kNAME_OF_COL_KeyRingId = "inno_keyringid";
    public static final String kNAME_OF_COL_PlannedJobId = "inno_plannedjobid";
    public static final String kNAME_OF_COL_ReactiveJobId = "inno_reactivejobid";
    public static final String kNAME_OF_COL_LocationId = "inno_locationid";
    public static final String kNAME_OF_COL_Statecode = "statecode";
    public static final String kNAME_OF_COL_KeyNotRequired = "inno_keynotrequired";
    public static final String kNAME_OF_COL_Comment = "inno_comment";
    public static final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
    /**
     * Both version constants are 0 and are only returned through getWSMajorVersion and
     * getWSMinorVersion.
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    // COLUMN_NAME, COLUMN_TYPE
    private static final String kTYPE_OF_COL_KeyRingUsageId = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_KeyRingId = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_PlannedJobId = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_ReactiveJobId = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_LocationId = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Statecode = "INTEGER";
    private static final String kTYPE_OF_COL_KeyNotRequired = "INTEGER";
    private static final String kTYPE_OF_COL_Comment = "TEXT";
    private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";

    /**
     * Projection returned by getAllColumns; "rowid _id" exposes SQLite's rowid under the _id name
     * that Android cursor adapters expect, and LocalId is not listed, so LoadFromCursor takes the
     * id from inno_keyringusageid.
     */
    protected static final String[] kALL_COLS = {
        cKeyRingUsage.kNAME_OF_COL_KeyRingId,
        cKeyRingUsage.kNAME_OF_COL_KeyRingUsageId,
        cKeyRingUsage.kNAME_OF_COL_PlannedJobId,
        cKeyRingUsage.kNAME_OF_COL_ReactiveJobId,
        cKeyRingUsage.kNAME_OF_COL_LocationId,
        cKeyRingUsage.kNAME_OF_COL_KeyNotRequired,
        cKeyRingUsage.kNAME_OF_COL_Statecode,
        cKeyRingUsage.kNAME_OF_COL_Comment,
        cKeyRingUsage.kNAME_OF_COL_Overriddencreatedon,
        "rowid _id"
    };

    /**
     * Snapshot of the stored row as it was just before the last SaveToDatabase; it is null when no
     * row existed, which makes EntityAttributesJSON send every attribute.
     */
    private cKeyRingUsage moPristineCopy = null;

    /**
     * A new instance gets a random id at once, so it can be saved without setting one;
     * LoadFromCursor and LoadFromEntity overwrite it.
     */
    private UUID mguidKeyRingUsageId = UUID.randomUUID();
    public eStatecodeEnumerator Statecode = null;
    public eKeyNotRequiredEnumerator KeyNotRequired = null;
    public UUID KeyRingId = null;
    public UUID LocationId = null;
    public UUID PlannedJobId = null;
    public UUID ReactiveJobId = null;
    public String Comment = null;
    public Date Overriddencreatedon = null;

    /**
     * Content Uri for this table, resolved by cContentProvider from the table name.
     */
    public static Uri DataUri(Context oContext)
    {
        return cContentProvider.getUriFor(oContext, cKeyRingUsage.kNAME_OF_TABLE);
    }

    public cKeyRingUsage()
    {
        super();
    }

    @Override
    public UUID getLocalId()
    {
        return mguidKeyRingUsageId;
    }

    public UUID getKeyRingUsageId()
    {
        return mguidKeyRingUsageId;
    }

    public void setKeyRingUsageId(UUID value)
    {
        mguidKeyRingUsageId = value;
    }

    /**
     * Builds an instance straight from the current cursor row; the random id from the field
     * initialiser is replaced by whatever LoadFromCursor reads.
     */
    public cKeyRingUsage(Cursor oCursor) throws ParseException
    {
        this();
        LoadFromCursor(oCursor);
    }

    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException
    {
        if (oCursor.getColumnIndex(kNAME_OF_COL_KeyRingUsageId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingUsageId)))
        {
            // With no inno_keyringusageid column in the cursor the id becomes null, and the
            // LocalId-based save and delete then bind that null value.
            mguidKeyRingUsageId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingUsageId)));
        } else mguidKeyRingUsageId = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_KeyRingId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingId)))
        {
            KeyRingId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingId)));
        } else KeyRingId = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_LocationId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationId)))
        {
            LocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationId)));
        } else LocationId = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_ReactiveJobId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReactiveJobId)))
        {
            ReactiveJobId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReactiveJobId)));
        } else ReactiveJobId = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_PlannedJobId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PlannedJobId)))
        {
            PlannedJobId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PlannedJobId)));
        } else PlannedJobId = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
        {
            // getByEnumID never returns null; an unlisted code such as 5 gives UNKNOWN.
            Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(cKeyRingUsage.kNAME_OF_COL_Statecode)));
        } else Statecode = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_KeyNotRequired) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyNotRequired)))
        {
            // A stored 341380001 maps to KEYRINGUSED, and any code not listed maps to UNKNOWN.
            KeyNotRequired = eKeyNotRequiredEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(cKeyRingUsage.kNAME_OF_COL_KeyNotRequired)));
        } else KeyNotRequired = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_Comment) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Comment)))
        {
            Comment = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Comment));
        } else Comment = null;

        if (oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)))
        {
            // The stored text is parsed by mStringToDate, which is why this method declares
            // ParseException.
            Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
        } else Overriddencreatedon = null;

    }

    /**
     * Adds nothing to the base behaviour; it only passes the call to aDatabaseTable.
     */
    @Override
    public void SaveWithoutOperationQueue(Context oContext) throws Exception
    {
        super.SaveWithoutOperationQueue(oContext);
    }

    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
    {
        ContentValues oContentValues;
        // The pristine copy is read in a separate instance before the write, so it holds the
        // previous stored values and not the ones about to be saved.
        cKeyRingUsage oPristine = new cKeyRingUsage();

        if (oPristine.LoadFromDatabase(mguidKeyRingUsageId, oDatabase))
        {
            moPristineCopy = oPristine;
        } else
        {
            moPristineCopy = null;
        }

        // The values are built once and used for both the update attempt and the insert fallback.
        oContentValues = toContentValues();

        String[] lstrArgs = new String[]{String.valueOf(mguidKeyRingUsageId)};
        String lstrWhere = "LocalId=?";
        // Update first and insert only when no row was affected; if a row with this LocalId
        // already exists, this ends in an UPDATE and never in a duplicate-key insert.
        if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oContentValues, lstrWhere, lstrArgs, SQLiteDatabase.CONFLICT_IGNORE) < 1)
        {
            long lngRowId = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContentValues);
            if (lngRowId >= 0)
            {
                return eSyncOperationType.INSERT;
            } else return eSyncOperationType.UNKNOWN;
        } else return eSyncOperationType.UPDATE;
    }

    /**
     * Turns every field into a column value and writes an explicit NULL for each unset field, so a
     * save always overwrites the whole row. Enums are stored as their integer ids, for example
     * KEYRINGUSED as 341380001, and the date is stored as text from mDateToString.
     */
    protected ContentValues toContentValues()
    {
        ContentValues oContentValues = new ContentValues();

        // LocalId is the primary key that SaveToDatabase, DeleteFromDatabase and LoadFromDatabase
        // all match on, and it is filled from the same UUID as the usage id column below.
        if (mguidKeyRingUsageId == null)
            oContentValues.putNull("LocalId");
        else oContentValues.put("LocalId", mguidKeyRingUsageId.toString());

        if (mguidKeyRingUsageId == null)
            oContentValues.putNull(kNAME_OF_COL_KeyRingUsageId);
        else oContentValues.put(kNAME_OF_COL_KeyRingUsageId, mguidKeyRingUsageId.toString());

        if (KeyRingId == null)
            oContentValues.putNull(kNAME_OF_COL_KeyRingId);
        else oContentValues.put(kNAME_OF_COL_KeyRingId, KeyRingId.toString());

        if (PlannedJobId == null)
            oContentValues.putNull(kNAME_OF_COL_PlannedJobId);
        else oContentValues.put(kNAME_OF_COL_PlannedJobId, PlannedJobId.toString());

        if (ReactiveJobId == null)
            oContentValues.putNull(kNAME_OF_COL_ReactiveJobId);
        else oContentValues.put(kNAME_OF_COL_ReactiveJobId, ReactiveJobId.toString());

        if (LocationId == null)
            oContentValues.putNull(kNAME_OF_COL_LocationId);
        else oContentValues.put(kNAME_OF_COL_LocationId, LocationId.toString());

        if (Statecode == null)
            oContentValues.putNull(kNAME_OF_COL_Statecode);
        else oContentValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());

        if (KeyNotRequired == null)
            oContentValues.putNull(kNAME_OF_COL_KeyNotRequired);
        else oContentValues.put(kNAME_OF_COL_KeyNotRequired, KeyNotRequired.getEnumID());

        if (Comment == null)
            oContentValues.putNull(kNAME_OF_COL_Comment);
        else oContentValues.put(kNAME_OF_COL_Comment, Comment);

        if (Overriddencreatedon == null)
            oContentValues.putNull(kNAME_OF_COL_Overriddencreatedon);
        else oContentValues.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(Overriddencreatedon));

        return oContentValues;
    }

    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
    {
        boolean lblnReturnValue = false;
        String[] lstrArgs = new String[]{String.valueOf(mguidKeyRingUsageId)};
        String lstrWhere = "LocalId=?";
        if (oDatabase.delete(kNAME_OF_TABLE, lstrWhere, lstrArgs) > 0)
            lblnReturnValue = true;
        return lblnReturnValue;
    }

    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
    {
        String lstrWhere = "LocalId=?";
        Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, lstrWhere, new String[]{guidLocalId.toString()}, null, null, null);

        return LoadFromDatabase(oCursor);
    }

    /**
     * Reads only the first row. It returns false for a null or empty cursor and true once the row
     * has been loaded. The finally block closes the cursor on every path, including when
     * LoadFromCursor throws.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
    {
        try
        {
            if (oCursor != null && oCursor.getCount() != 0)
            {
                oCursor.moveToFirst();
                if (!oCursor.isAfterLast())
                {
                    LoadFromCursor(oCursor);
                    return true;
                } else return false;
            } else return false;
        } finally
        {
            if (oCursor != null) oCursor.close();
        }
    }

    @Override
    public String[] getAllColumns()
    {
        return kALL_COLS;
    }

    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
    {
        mguidKeyRingUsageId = UUID.fromString(oEntity.getString("id"));
        KeyRingId = mGetAttributeValueUUID(oEntity, "inno_keyringid");
        PlannedJobId = mGetAttributeValueUUID(oEntity, "inno_plannedjobid");
        ReactiveJobId = mGetAttributeValueUUID(oEntity, "inno_reactivejobid");
        LocationId = mGetAttributeValueUUID(oEntity, "inno_locationid");

        // An empty or absent statecode leaves Statecode null rather than UNKNOWN.
        Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "statecode"));
        KeyNotRequired = eKeyNotRequiredEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "inno_keynotrequired"));
        Comment = mGetAttributeValueString(oEntity, "inno_comment");
        Overriddencreatedon = mGetAttributeValueDate(oEntity, "overriddencreatedon");

    }

    @Override
    protected String getLogicalName()
    {
        return cKeyRingUsage.kNAME_OF_TABLE;
    }

    @Override
    protected int getWSMajorVersion()
    {
        return kWEBSERVICE_MAJOR_VERSION;
    }

    @Override
    protected int getWSMinorVersion()
    {
        return kWEBSERVICE_MINOR_VERSION;
    }

    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion)
    {
        // these attributes are only sent to web service 21.3 and later
        if (intMajorVersion > 21 || (intMajorVersion == 21 && intMinorVersion >= 3))
        {
            // A null id is written as a fixed placeholder GUID string, whereas the other null
            // fields are written as null attributes.
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getKeyRingUsageId(), getKeyRingUsageId()))
            {
                if (getKeyRingUsageId() == null)
                    mJsonFormatAttr(sbJSON, "inno_keyringusageid", "00000000-0000-0000-0000-000000000000");
                else mJsonFormatAttr(sbJSON, "inno_keyringusageid", getKeyRingUsageId().toString());
            }
            // Lookup ids are written as entity references that carry their target entity name;
            // KeyRingId, for example, points at inno_keyring.
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.KeyRingId, KeyRingId))
            {
                if (KeyRingId == null)
                    mJsonFormatAttrNULL(sbJSON, "inno_keyringid");
                else
                    mJsonFormatEntityRef(sbJSON, "inno_keyringid", KeyRingId.toString(), "inno_keyring");
            }
            // PlannedJobId references the serviceappointment entity.
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.PlannedJobId, PlannedJobId))
            {
                if (PlannedJobId == null)
                    mJsonFormatAttrNULL(sbJSON, "inno_plannedjobid");
                else
                    mJsonFormatEntityRef(sbJSON, "inno_plannedjobid", PlannedJobId.toString(), "serviceappointment");
            }
            // ReactiveJobId references the incident entity.
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.ReactiveJobId, ReactiveJobId))
            {
                if (ReactiveJobId == null)
                    mJsonFormatAttrNULL(sbJSON, "inno_reactivejobid");
                else mJsonFormatEntityRef(sbJSON, "inno_reactivejobid", ReactiveJobId.toString(), "incident");
            }
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LocationId, LocationId))
            {
                if (LocationId == null)
                    mJsonFormatAttrNULL(sbJSON, "inno_locationid");
                else
                    mJsonFormatEntityRef(sbJSON, "inno_locationid", LocationId.toString(), "inno_location");
            }
            // Enum fields are sent as numbers from getEnumID; for example ACTIVE is sent as 0 and
            // KEYRINGRETURNED as 341380003.
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode))
            {
                if (Statecode == null) mJsonFormatAttrNULL(sbJSON, "statecode");
                else mJsonFormatNumberAttr(sbJSON, "statecode", String.valueOf(Statecode.getEnumID()));
            }
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.KeyNotRequired, KeyNotRequired))
            {
                if (KeyNotRequired == null) mJsonFormatAttrNULL(sbJSON, "inno_keynotrequired");
                else
                    mJsonFormatNumberAttr(sbJSON, "inno_keynotrequired", String.valueOf(KeyNotRequired.getEnumID()));
            }
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Comment, Comment))
            {
                if (Comment == null) mJsonFormatAttrNULL(sbJSON, "inno_comment");
                else mJsonFormatAttr(sbJSON, "inno_comment", Comment);
            }
            // The JSON date is formatted by mDateToStringISO_Z, which is a different helper from
            // the mDateToString used for the local column.
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon))
            {
                if (Overriddencreatedon == null)
                    mJsonFormatAttrNULL(sbJSON, "overriddencreatedon");
                else mJsonFormatAttr(sbJSON, "overriddencreatedon", mDateToStringISO_Z(Overriddencreatedon));
            }
        }
    }

    /**
     * Loads through the cDatabaseManager singleton into a fresh instance and casts the result back
     * to this type.
     */
    public static cKeyRingUsage Load(UUID guidLocalId, Context oContext) throws Exception
    {
        return (cKeyRingUsage) cDatabaseManager.getInstance().Load(guidLocalId, new cKeyRingUsage(), oContext);
    }

    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
    {
        Cursor oCursor = null;
        try
        {
            String lstrSQL = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?";
            oCursor = oDatabase.rawQuery(lstrSQL, new String[] {kNAME_OF_TABLE});
            boolean lblnAddColumns = false;
            // Either a null cursor or one with zero rows is treated as "table missing".
            if (oCursor == null || oCursor.getCount() == 0)
            {
                Log.d(TAG, "Table does not exist");
                // The lookup cursor is closed and set to null before CreateTable, so the finally
                // block does not close it a second time.
                if (oCursor != null) oCursor.close();
                oCursor = null;
                CreateTable(oDatabase);
            } else lblnAddColumns = true;
            if (lblnAddColumns)
            {
                // existing table: add any columns it is missing
                lstrSQL = "PRAGMA table_info(" + cKeyRingUsage.kNAME_OF_TABLE + ")";
                oCursor = oDatabase.rawQuery(lstrSQL, null);
                // The same table_info cursor is handed to all nine checks. LocalId is not checked
                // here and exists only because CreateTable declares it.
                if (oCursor != null && oCursor.getCount() > 0)
                {
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyRingUsageId, kTYPE_OF_COL_KeyRingUsageId);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyRingId, kTYPE_OF_COL_KeyRingId);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_PlannedJobId, kTYPE_OF_COL_PlannedJobId);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_ReactiveJobId, kTYPE_OF_COL_ReactiveJobId);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LocationId, kTYPE_OF_COL_LocationId);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyNotRequired, kTYPE_OF_COL_KeyNotRequired);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Comment, kTYPE_OF_COL_Comment);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
                }
            }
        } finally
        {
            if (oCursor != null) oCursor.close();
        }
    }

    /**
     * Builds one CREATE TABLE statement: LocalId as a VARCHAR(36) primary key, then the nine data
     * columns with their kTYPE_OF_COL types.
     */
    private static void CreateTable(SQLiteDatabase oDatabase)
    {
        StringBuilder lobjCreate = new StringBuilder();
        lobjCreate.append("CREATE TABLE ");
        lobjCreate.append(kNAME_OF_TABLE);
        lobjCreate.append(" (");
        lobjCreate.append("LocalId");
        lobjCreate.append(" VARCHAR(36) PRIMARY KEY , ");
        lobjCreate.append(kNAME_OF_COL_KeyRingUsageId);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_KeyRingUsageId);
        lobjCreate.append(", ");
        lobjCreate.append(kNAME_OF_COL_KeyRingId);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_KeyRingId);
        lobjCreate.append("  , ");
        lobjCreate.append(kNAME_OF_COL_PlannedJobId);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_PlannedJobId);
        lobjCreate.append("  , ");
        lobjCreate.append(kNAME_OF_COL_ReactiveJobId);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_ReactiveJobId);
        lobjCreate.append("  , ");
        lobjCreate.append(kNAME_OF_COL_LocationId);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_LocationId);
        lobjCreate.append("  , ");
        lobjCreate.append(kNAME_OF_COL_KeyNotRequired);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_KeyNotRequired);
        lobjCreate.append("  , ");
        lobjCreate.append(kNAME_OF_COL_Statecode);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_Statecode);
        lobjCreate.append("  , ");
        lobjCreate.append(kNAME_OF_COL_Comment);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_Comment);
        lobjCreate.append("  , ");
        lobjCreate.append(kNAME_OF_COL_Overriddencreatedon);
        lobjCreate.append(" ");
        lobjCreate.append(kTYPE_OF_COL_Overriddencreatedon);
        lobjCreate.append("  )");
        oDatabase.execSQL(lobjCreate.toString());
    }

    /**
     * Maps the stored and transmitted state code to a named value: -1 UNKNOWN, 0 ACTIVE and 1
     * INACTIVE.
     */
    public enum eStatecodeEnumerator
    {
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        INACTIVE(1, "Inactive");

        private final String mstrName;
        private final int mintEnumID;

        eStatecodeEnumerator(int intEnumID, String strName)
        {
            this.mintEnumID = intEnumID;
            this.mstrName = strName;
        }

        public int getEnumID()
        {
            return this.mintEnumID;
        }

        public String getEnumIdAsString()
        {
            return String.valueOf(this.mintEnumID);
        }

        public String getName()
        {
            return this.mstrName;
        }

        /**
         * Falls back to UNKNOWN when no value matches, whereas parseOrNull falls back to null.
         */
        public static eStatecodeEnumerator getByEnumID(int intEnumID)
        {
            for (eStatecodeEnumerator lEnumItem : eStatecodeEnumerator.values())
            {
                if (lEnumItem.getEnumID() == intEnumID)
                    return lEnumItem;
            }
            return eStatecodeEnumerator.UNKNOWN;
        }

        /**
         * Matches the display name exactly, so the match is case-sensitive: "active" gives
         * UNKNOWN.
         */
        public static eStatecodeEnumerator getByName(String strName)
        {
            for (eStatecodeEnumerator lEnumItem : eStatecodeEnumerator.values())
            {
                if (lEnumItem.getName().equals(strName))
                    return lEnumItem;
            }
            return eStatecodeEnumerator.UNKNOWN;
        }

        /**
         * Tries the numeric code first and the name second, for example "1" gives INACTIVE,
         * "Active" gives ACTIVE after the failed number parse prints a stack trace, and "7" or "x"
         * gives null. A null or empty string returns null straight away.
         */
        public static eStatecodeEnumerator parseOrNull(String strValue)
        {
            if (TextUtils.isEmpty(strValue))
                return null;

            try
            {
                int lintValueAsInt = Integer.parseInt(strValue);
                for (eStatecodeEnumerator lEnumItem : eStatecodeEnumerator.values())
                {
                    if (lEnumItem.getEnumID() == lintValueAsInt)
                        return lEnumItem;
                }
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            for (eStatecodeEnumerator lEnumItem : eStatecodeEnumerator.values())
            {
                if (lEnumItem.getName().equals(strValue))
                    return lEnumItem;
            }
            return null;
        }
    }

    /**
     * Codes for the inno_keynotrequired option set: 341380000 to 341380003 for the four key-ring
     * states, plus -1 for UNKNOWN.
     */
    public enum eKeyNotRequiredEnumerator
    {
        UNKNOWN(-1, "Unknown"),
        KEYRINGNOTUSED(341380000, "KeyringNotUsed"),
        KEYRINGUSED(341380001, "KeyringUsed"),
        KEYRINGNOTRETURNED(341380002, "KeyringNotReturned"),
        KEYRINGRETURNED(341380003, "KeyringReturned");

        private final String mstrName;
        private final int mintEnumID;

        eKeyNotRequiredEnumerator(int intEnumID, String strName)
        {
            this.mintEnumID = intEnumID;
            this.mstrName = strName;
        }

        public int getEnumID()
        {
            return this.mintEnumID;
        }

        public String getEnumIdAsString()
        {
            return String.valueOf(this.mintEnumID);
        }

        public String getName()
        {
            return this.mstrName;
        }

        /**
         * An unmatched code, for example 341380009, gives UNKNOWN.
         */
        public static eKeyNotRequiredEnumerator getByEnumID(int intEnumID)
        {
            for (eKeyNotRequiredEnumerator lEnumItem : eKeyNotRequiredEnumerator.values())
            {
                if (lEnumItem.getEnumID() == intEnumID)
                    return lEnumItem;
            }
            return eKeyNotRequiredEnumerator.UNKNOWN;
        }

        /**
         * Exact, case-sensitive name match; any other string gives UNKNOWN.
         */
        public static eKeyNotRequiredEnumerator getByName(String strName)
        {
            for (eKeyNotRequiredEnumerator lEnumItem : eKeyNotRequiredEnumerator.values())
            {
                if (lEnumItem.getName().equals(strName))
                    return lEnumItem;
            }
            return eKeyNotRequiredEnumerator.UNKNOWN;
        }

        /**
         * "341380002" gives KEYRINGNOTRETURNED and "KeyringUsed" gives KEYRINGUSED after the
         * NumberFormatException is printed. A number that matches no code, or text that matches no
         * name, returns null.
         */
        public static eKeyNotRequiredEnumerator parseOrNull(String strValue)
        {
            if (TextUtils.isEmpty(strValue))
                return null;

            try
            {
                int lintValueAsInt = Integer.parseInt(strValue);
                for (eKeyNotRequiredEnumerator lEnumItem : eKeyNotRequiredEnumerator.values())
                {
                    if (lEnumItem.getEnumID() == lintValueAsInt)
                        return lEnumItem;
                }
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            for (eKeyNotRequiredEnumerator lEnumItem : eKeyNotRequiredEnumerator.values())
            {
                if (lEnumItem.getName().equals(strValue))
                    return lEnumItem;
            }
            return null;
        }
    }
}
