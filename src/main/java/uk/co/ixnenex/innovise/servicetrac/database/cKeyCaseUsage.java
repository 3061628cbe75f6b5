/*
 * Maps one key-case usage record between a local SQLite row, a JSON entity read from the web
 * service, and a JSON attribute fragment written back to it. LoadFromCursor and LoadFromEntity
 * fill the public fields and the local id, and toContentValues turns them back into a row.
 * SaveToDatabase first reads the stored row into moPristineCopy and then updates or inserts.
 * EntityAttributesJSON uses that snapshot to emit only changed attributes, so it should run after
 * a save unless a full payload is asked for. CreateTableIfMissing creates the table or adds
 * missing columns, and two nested enums translate the integer codes in the statecode and action
 * columns.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

public class cKeyCaseUsage
    extends aDatabaseTable
{
    // version numbers
    private final static int                kWEBSERVICE_MAJOR_VERSION = 0;
    private final static int                kWEBSERVICE_MINOR_VERSION = 0;

    private static final String             TAG = "cKeyCaseUsage";

    /**
     * Used as the table name, the logical name, and the name passed to the content provider when
     * building the URI.
     */
    public static final String              kNAME_OF_TABLE = "inno_keycaseusage";

    public static final String              kNAME_OF_COL_KeyCaseUsageId = "inno_keycaseusageid";
    public static final String              kNAME_OF_COL_Action = "inno_action";
    public static final String              kNAME_OF_COL_Statecode = "statecode";
    public static final String              kNAME_OF_COL_KeyCaseId = "inno_keycaseid";
    public static final String              kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";

    /**
     * Used only when the table is first created; the upgrade branch of CreateTableIfMissing
     * repeats these types as local literals, so a type change must be made in both places.
     */
    private static final String             kTYPE_OF_COL_KeyCaseUsageId = "VARCHAR(36)";
    private static final String             kTYPE_OF_COL_Action = "INTEGER";
    private static final String             kTYPE_OF_COL_Statecode = "INTEGER";
    private static final String             kTYPE_OF_COL_KeyCaseId = "VARCHAR(36)";
    private static final String             kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";

    /**
     * Projection returned by getAllColumns. The last entry exposes SQLite's implicit rowid as _id,
     * the column Android cursor adapters need. LocalId is not listed, so a cursor built from this
     * projection gives LoadFromCursor the id through inno_keycaseusageid alone.
     */
    protected static final String[]         kALL_COLS =
    {
        kNAME_OF_COL_KeyCaseId,
        kNAME_OF_COL_KeyCaseUsageId,
        kNAME_OF_COL_Action,
        kNAME_OF_COL_Statecode,
        kNAME_OF_COL_Overriddencreatedon,
        "rowid _id",
    };

    /**
     * Row as it was in the database just before the last SaveToDatabase, or null if no row with
     * this id existed; EntityAttributesJSON compares against it.
     */
    private cKeyCaseUsage               moPristineCopy = null;

    /**
     * One UUID serves as both the LocalId primary key and the inno_keycaseusageid column. A new
     * instance gets a random value, so it can be saved before any id is assigned.
     */
    private java.util.UUID              mguidKeyCaseUsageId = UUID.randomUUID();
    public eStatecodeEnumerator         Statecode = null;
    public eActionEnumerator            Action = null;
    public java.util.UUID               KeyCaseId = null;
    public java.util.Date               Overriddencreatedon = null;

    /**
     * The URI to use with the Content Provider.
     */
    public static Uri DataUri(final Context oContext)
    {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }

    //
    // constructor
    //
    public cKeyCaseUsage()
    {
    }

    /**
     * The internal Local Id for this instance of the object.
     */
    @Override
    public java.util.UUID getLocalId()
    {
        // Same value as getKeyRingUsageId; for this table the local id and the record id are one
        // field.
        return mguidKeyCaseUsageId;
    }

    public java.util.UUID getKeyRingUsageId()
    {
        return mguidKeyCaseUsageId;
    }

    /**
     * Changing the id changes which row SaveToDatabase, DeleteFromDatabase and the pristine-copy
     * lookup match, since all three key on LocalId.
     */
    public void setKeyRingUsageId( java.util.UUID value)
    {
        mguidKeyCaseUsageId = value;
    }

    public cKeyCaseUsage(final Cursor oCursor) throws ParseException
    {
        // The default constructor assigns a random id first; LoadFromCursor then overwrites it, or
        // sets it to null if the cursor has no id value.
        this();
        LoadFromCursor(oCursor);
    }
    
    @Override
    public void LoadFromCursor(final Cursor oCursor) throws ParseException
    {
        // Each column is read only when the cursor has it and the value is not null; otherwise the
        // field is set to null rather than left alone, so a narrow projection clears every field
        // it omits.
        if( (oCursor.getColumnIndex(kNAME_OF_COL_KeyCaseUsageId) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseUsageId)))
        {
            mguidKeyCaseUsageId = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseUsageId)));
        }
        else
        {
            mguidKeyCaseUsageId = null;
        }

        if( (oCursor.getColumnIndex(kNAME_OF_COL_KeyCaseId) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseId)))
        {
            KeyCaseId = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseId)));
        }
        else
        {
            KeyCaseId = null;
        }

        if( (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
        {
			// An integer with no matching constant becomes UNKNOWN through getByEnumID, not null;
			// a stored 5, for example, loads as UNKNOWN.
			Statecode = cKeyCaseUsage.eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
        }
        else
        {
            Statecode = null;
        }

        if( (oCursor.getColumnIndex(kNAME_OF_COL_Action) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Action)))
        {
			Action = cKeyCaseUsage.eActionEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Action)));
        }
        else
        {
            Action = null;
        }

        if( (oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)))
        {
            // Dates are stored as text written by mDateToString; a value that mStringToDate cannot
            // parse raises ParseException out of this method.
            Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
        }
        else
        {
            Overriddencreatedon = null;
        }
    }

    @Override
    public void SaveWithoutOperationQueue(final Context oContext) throws Exception 
    {
        super.SaveWithoutOperationQueue(oContext);
    }

    // database
    @Override
    protected eSyncOperationType SaveToDatabase(final SQLiteDatabase oDatabase) throws ParseException
    {
	    // Loads the currently stored row into a separate instance before anything is written, so
	    // moPristineCopy holds the pre-save values for later diffing.
	    final cKeyCaseUsage oRecord = new cKeyCaseUsage();
        if (oRecord.LoadFromDatabase(mguidKeyCaseUsageId, oDatabase))
        {
            moPristineCopy = oRecord;
        }
        else
        {
            moPristineCopy = null;
        }

        final android.content.ContentValues values = toContentValues();
        // Update is tried first, matched on LocalId. A count below one means nothing was updated,
        // so the row is inserted instead; insertOrThrow throws on failure, and a non-negative row
        // id reports INSERT.
        final int rows = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, values, "LocalId=?", new String[] { String.valueOf(mguidKeyCaseUsageId) }, SQLiteDatabase.CONFLICT_IGNORE);
        if( rows < 1 )
        {
            if( oDatabase.insertOrThrow(kNAME_OF_TABLE, null, values) >= 0 )
            {
                return eSyncOperationType.INSERT;
            }
            return eSyncOperationType.UNKNOWN;
        }
        return eSyncOperationType.UPDATE;
    }

    protected android.content.ContentValues toContentValues()
    {
        final android.content.ContentValues values = new android.content.ContentValues();

        // LocalId and inno_keycaseusageid are both written from the same UUID, which keeps the two
        // columns equal for every row saved here.
        if( mguidKeyCaseUsageId == null)
        {
            values.putNull("LocalId");
        }
        else
        {
            values.put("LocalId", mguidKeyCaseUsageId.toString());
        }

        if( mguidKeyCaseUsageId == null)
        {
            values.putNull(kNAME_OF_COL_KeyCaseUsageId);
        }
        else
        {
            values.put(kNAME_OF_COL_KeyCaseUsageId, mguidKeyCaseUsageId.toString());
        }

        if( KeyCaseId == null)
        {
            values.putNull(kNAME_OF_COL_KeyCaseId);
        }
        else
        {
            values.put(kNAME_OF_COL_KeyCaseId, KeyCaseId.toString());
        }

        if( Statecode == null)
        {
            values.putNull(kNAME_OF_COL_Statecode);
        }
        else
        {
            // Enums are stored by numeric id, not by name, matching getByEnumID on the read side.
            values.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
        }

        if( Action == null)
        {
            values.putNull(kNAME_OF_COL_Action);
        }
        else
        {
            values.put(kNAME_OF_COL_Action, Action.getEnumID());
        }

        if( Overriddencreatedon == null)
        {
            values.putNull(kNAME_OF_COL_Overriddencreatedon);
        }
        else
        {
            // The local column uses mDateToString, while EntityAttributesJSON formats the same
            // date with mDateToStringISO_Z for the web service.
            values.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(Overriddencreatedon));
        }

        return values;
    }

    @Override
    protected boolean DeleteFromDatabase(final SQLiteDatabase oDatabase)
    {
        // True only if at least one row was removed, so deleting an instance that was never saved
        // returns false.
        final int rows = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?",
                                          new String[] { String.valueOf(mguidKeyCaseUsageId) });
        return rows > 0;
    }

    @Override
    protected boolean LoadFromDatabase(final UUID guidLocalId, final SQLiteDatabase oDatabase) throws ParseException
    {
        // A null projection selects every column, including LocalId, so LoadFromCursor sees all
        // fields.
        final Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?",
                                               new String[]{guidLocalId.toString()}, null, null, null);
        return LoadFromDatabase(oCursor);
    }

    /**
     * Takes ownership of the cursor and closes it on every path, including when LoadFromCursor
     * throws; only the first row is loaded, and callers must not use the cursor afterwards.
     */
    protected boolean LoadFromDatabase(final Cursor oCursor) throws ParseException
    {
        try
        {
            if (oCursor == null || oCursor.getCount() == 0)
            {

                return false;
            }

            oCursor.moveToFirst();
            if (oCursor.isAfterLast())
            {
                return false;
            }

            LoadFromCursor(oCursor);

            return true;
        }
        finally
        {
            if (oCursor != null)
            {
                oCursor.close();
            }
        }
    }

    /**
     * All the columns for the ContentProvider projection.
     */
    @Override public String[] getAllColumns()
    {
        return kALL_COLS;
    }

    @Override protected String getLogicalName()
    {
        return kNAME_OF_TABLE;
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

    // webservice
    @Override
    protected void LoadFromEntity( final JSONObject oEntity) throws JSONException, ParseException
    {
        // Unlike the other attributes, "id" is required: getString throws JSONException when it is
        // absent, and UUID.fromString throws IllegalArgumentException when it is malformed.
        mguidKeyCaseUsageId = UUID.fromString(oEntity.getString("id"));
        KeyCaseId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_KeyCaseId);
        // These values arrive as strings, so parseOrNull is used: it accepts a numeric id or a
        // name and yields null for empty or unmatched input, unlike the UNKNOWN fallback on the
        // database path.
        Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
        Action = eActionEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Action));
        Overriddencreatedon = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Overriddencreatedon);
    }

    @Override
    public void EntityAttributesJSON(final StringBuilder sbJSON, final boolean blnFull, final int intWebServiceMajorVersion, final int intWebServiceMinorVersion)
    {
        // attributes are only sent to web service version 21.3 and later
        if (intWebServiceMajorVersion > 21 || (intWebServiceMajorVersion == 21 && intWebServiceMinorVersion >= 3))
        {
            // An attribute is emitted when a full payload is requested, when there is no pristine
            // copy, or when its value differs from that copy. For example, after saving an
            // existing row where only Action changed, a non-full call for version 21.3 emits just
            // inno_action; version 22.0 passes the outer test, and 21.2 emits nothing.
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getKeyRingUsageId(), getKeyRingUsageId()))
            {
                if(getKeyRingUsageId() == null)
                {
                    // A null id is sent as a fixed literal string, whereas the other attributes
                    // send a JSON null.
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_KeyCaseUsageId,"00000000-0000-0000-0000-000000000000");
                }
                else
                {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_KeyCaseUsageId,getKeyRingUsageId().toString());
                }
            }

            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.KeyCaseId, KeyCaseId))
            {
                if( KeyCaseId == null)
                {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_KeyCaseId);
                }
                else
                {
                    // KeyCaseId is sent as a reference to an inno_keycase entity rather than as a
                    // plain string attribute.
                    mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_KeyCaseId, KeyCaseId.toString(), "inno_keycase");
                }
            }

            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode))
            {
                if( Statecode == null)
                {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
                }
                else
                {
                    // Enums are sent by their numeric id through the number formatter, the same id
                    // used in the local column.
                    mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
                }
            }

            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Action, Action))
            {
                if( Action == null)
                {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Action);
                }
                else
                {
                    mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Action, String.valueOf(Action.getEnumID()));
                }
            }

            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon))
            {
                if( Overriddencreatedon == null)
                {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Overriddencreatedon);
                }
                else
                {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_Overriddencreatedon, mDateToStringISO_Z(Overriddencreatedon));
                }
            }
        }
    }

    // public
    public static cKeyCaseUsage Load(final java.util.UUID guidLocalId, final Context oContext) throws Exception
    {
        // Delegates to the shared cDatabaseManager, which fills the empty instance passed in; the
        // result is cast back to this type.
        return (cKeyCaseUsage) cDatabaseManager.getInstance().Load(guidLocalId, new cKeyCaseUsage(), oContext);
    }

    // database
    protected static void CreateTableIfMissing(final SQLiteDatabase oDatabase)
    {
        // The cursor is held outside the try so the finally block closes it on every path,
        // including an exception from execSQL.
        Cursor oTmpCursor = null;
        final String strSQLTableCreate;

        final String strThisTable = cKeyCaseUsage.kNAME_OF_TABLE;

        // The table name is bound as a parameter; zero rows returned means the table does not
        // exist yet.
        final String strTableCheck = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?";

        try
        {
            oTmpCursor = oDatabase.rawQuery(strTableCheck, new String[] { strThisTable });
            if( (oTmpCursor == null) || (oTmpCursor.getCount() == 0) )
            {
                Log.d(TAG, "Table does not exist");

                if( oTmpCursor != null )
                {
                    oTmpCursor.close();
                    oTmpCursor = null;
                }

                // LocalId is the primary key; inno_keycaseusageid is a separate, unconstrained
                // column even though toContentValues writes the same value into both.
                strSQLTableCreate = "CREATE TABLE " + strThisTable
                                    + " ("
                                    + "LocalId VARCHAR(36) PRIMARY KEY , "
                                    + kNAME_OF_COL_KeyCaseUsageId + " " + kTYPE_OF_COL_KeyCaseUsageId + ", "
                                    + kNAME_OF_COL_KeyCaseId + " " + kTYPE_OF_COL_KeyCaseId + " " + " , "
                                    + kNAME_OF_COL_Action + " " + kTYPE_OF_COL_Action + " " + " , "
                                    + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + " " + " , "
                                    + kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon + " "
                                    + " )";

                oDatabase.execSQL(strSQLTableCreate);
            }
            else
            {
                oTmpCursor.close();
                oTmpCursor = null;

                // check for any new fields
                oTmpCursor = oDatabase.rawQuery("PRAGMA table_info(" + strThisTable + ")", null);
                if( (oTmpCursor != null) && (oTmpCursor.getCount() > 0) )
                {
                    // These types must match the kTYPE_OF_COL constants used for a newly created
                    // table, so upgraded and fresh tables end up with the same columns.
                    final String strCreateCol_ReportId = "VARCHAR(36)";
                    mCreateColumnIfMissing(oDatabase, oTmpCursor, strThisTable, kNAME_OF_COL_KeyCaseUsageId, strCreateCol_ReportId);

                    final String strCreateCol_KeyCaseId = "VARCHAR(36)";
                    mCreateColumnIfMissing(oDatabase, oTmpCursor, strThisTable, kNAME_OF_COL_KeyCaseId, strCreateCol_KeyCaseId);

                    final String strCreateCol_Action = "INTEGER";
                    mCreateColumnIfMissing(oDatabase, oTmpCursor, strThisTable, kNAME_OF_COL_Action, strCreateCol_Action);

                    final String strCreateCol_Statecode = "INTEGER";
                    mCreateColumnIfMissing(oDatabase, oTmpCursor, strThisTable, kNAME_OF_COL_Statecode, strCreateCol_Statecode);

                    final String strCreateCol_CreatedOn = "NUMERIC";
                    mCreateColumnIfMissing(oDatabase, oTmpCursor, strThisTable, kNAME_OF_COL_Overriddencreatedon, strCreateCol_CreatedOn);
                }
            }
        }
        finally
        {
            if( oTmpCursor != null )
            {
                oTmpCursor.close();
                oTmpCursor = null;
            }
        }
    }

    /**
     * Translates the integer stored in the statecode column. getByEnumID and getByName fall back
     * to UNKNOWN, while parseOrNull returns null when nothing matches.
     */
    public enum eStatecodeEnumerator {
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        INACTIVE(1, "Inactive"),
        ;

        private final int mintEnumID;
        private final String mstrName;
        eStatecodeEnumerator(final int intEnumID, final String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID()
        {
            return mintEnumID;
        }

        public String getEnumIdAsString()
        {
            return String.valueOf(mintEnumID);
        }

        public String getName()
        {
            return mstrName;
        }

        /**
         * Linear search over the constants; an id with no match, such as 2, returns UNKNOWN rather
         * than null.
         */
        public static eStatecodeEnumerator getByEnumID( final int intEnumID)
        {
            for(eStatecodeEnumerator enumItem:values())
            {
                if( enumItem.getEnumID() == intEnumID)
                {
                    return enumItem;
                }
            }
            return UNKNOWN;
        }

        public static eStatecodeEnumerator getByName( final String strName)
        {
            for(eStatecodeEnumerator enumItem:values())
            {
                if( enumItem.getName().equals(strName))
                {
                    return enumItem;
                }
            }
            return UNKNOWN;
        }

        /**
         * Tries a numeric id first, then a name. "1" gives INACTIVE; "Active" fails to parse and
         * matches by name; "7" parses but matches neither id nor name, so it gives null; "-1"
         * gives UNKNOWN.
         */
        public static eStatecodeEnumerator parseOrNull( final String strEnum)
        {
            if( TextUtils.isEmpty(strEnum))
            {
                return null;
            }

            try
            {
                final int id = Integer.parseInt(strEnum);
                // try by ID first
                for( eStatecodeEnumerator enumerator : values())
                {
                    if( enumerator.getEnumID() == id)
                    {
                        return enumerator;
                    }
                }
            }
            catch (NumberFormatException e)
            {
                // Non-numeric input such as a name is an expected case, so the exception only
                // prints a trace and the lookup continues by name.
                e.printStackTrace();
            }

            // try by Name
            for( eStatecodeEnumerator enumerator : values())
            {
                if( enumerator.getName().equals(strEnum))
                {
                    return enumerator;
                }
            }

            return null;
        }
    }

    /**
     * Translates the integer stored in the inno_action column, with the same lookup and fallback
     * rules as eStatecodeEnumerator.
     */
    public enum eActionEnumerator {
        UNKNOWN(-1, "Unknown"),
        CHECKIN(341380000, "Check_In"),
        CHECKOUT(341380001, "Check_Out"),
        ;

        private final int mintEnumID;
        private final String mstrName;
        eActionEnumerator(final int intEnumID, final String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID()
        {
            return mintEnumID;
        }

        public String getEnumIdAsString()
        {
            return String.valueOf(mintEnumID);
        }

        public String getName()
        {
            return mstrName;
        }

        /**
         * An id with no matching constant, including 0, returns UNKNOWN rather than null.
         */
        public static eActionEnumerator getByEnumID( final int intEnumID)
        {
            for(eActionEnumerator enumItem:values())
            {
                if( enumItem.getEnumID() == intEnumID)
                {
                    return enumItem;
                }
            }
            return UNKNOWN;
        }

        public static eActionEnumerator getByName( final String strName)
        {
            for(eActionEnumerator enumItem:values())
            {
                if( enumItem.getName().equals(strName))
                {
                    return enumItem;
                }
            }
            return UNKNOWN;
        }

        /**
         * "341380001" matches CHECKOUT by id, "Check_In" fails to parse and matches CHECKIN by
         * name, and an empty or null string returns null before any lookup.
         */
        public static eActionEnumerator parseOrNull( final String strEnum)
        {
            if( TextUtils.isEmpty(strEnum))
            {
                return null;
            }

            try
            {
                final int id = Integer.parseInt(strEnum);
                // try by ID first
                for( eActionEnumerator enumerator : values())
                {
                    if( enumerator.getEnumID() == id)
                    {
                        return enumerator;
                    }
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            // try by Name
            for( eActionEnumerator enumerator : values())
            {
                if( enumerator.getName().equals(strEnum))
                {
                    return enumerator;
                }
            }

            return null;
        }
    }

}
