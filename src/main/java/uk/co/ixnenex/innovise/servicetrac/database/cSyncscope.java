/*
 * Keeps one inno_syncscope record, an entity name with a last-update date keyed by a UUID, in step
 * across a JSON entity, a row in the local SQLite table and JSON attributes, using aDatabaseTable
 * helpers. The UUID in mguidSyncscopeid is both the LocalId row key and the inno_syncscopeid
 * column. SaveToDatabase snapshots the stored row into moPristineCopy before updating or
 * inserting, and EntityAttributesJSON compares against that snapshot. Attributes are written to
 * JSON only when the requested version is 4.5 or later, which is also the version this class
 * reports.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

public class cSyncscope extends aDatabaseTable {

    private static final String   TAG = "cSyncscope";     // Used by Log
    
    /**
     * These values are reported through getWSMajorVersion and getWSMinorVersion; 4.5 is also the
     * lowest version for which EntityAttributesJSON writes anything.
     */
    private   static final int      kWEBSERVICE_MAJOR_VERSION = 4;
    private   static final int      kWEBSERVICE_MINOR_VERSION = 5;    
    
    /**
     * The id comes from the entity's "id" key, not from inno_syncscopeid. A missing key throws
     * JSONException and a malformed UUID throws IllegalArgumentException; the name and the date go
     * through base class helpers.
     */
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {     	
    	this.mguidSyncscopeid = UUID.fromString(oEntity.getString("id"));
        this.Entityname = mGetAttributeValueString(oEntity, "inno_entityname");
        this.Lastupdate = mGetAttributeValueDate(oEntity, "inno_lastupdate");
    }
    
    /**
     * "rowid _id" exposes SQLite's rowid as _id for Android cursor adapters; LocalId is not
     * projected.
     */
    protected static final String[] kALL_COLS = new String[]{ "inno_entityname", "inno_lastupdate", "inno_syncscopeid", "rowid _id" };
    public String[] getAllColumns() { return kALL_COLS; }
    
    public static final String kNAME_OF_FLD_Entityname = "Entityname";
    public static final String kNAME_OF_FLD_Lastupdate = "Lastupdate";
    public static final String kNAME_OF_FLD_Syncscopeid = "Syncscopeid";

    public static final String kNAME_OF_TABLE = "inno_syncscope";        // Local SQLite name
    public static final String kNAME_OF_OBJECT = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";
    public static final String kXML_ELEMENT_NAME = "";

    public static final String kNAME_OF_COL_Entityname = "inno_entityname";
    public static final String kNAME_OF_COL_Lastupdate = "inno_lastupdate";
    public static final String kNAME_OF_COL_Syncscopeid = "inno_syncscopeid";

    private   static final String kTYPE_OF_COL_Entityname = "TEXT";
    private   static final String kTYPE_OF_COL_Lastupdate = "NUMERIC";
    private   static final String kTYPE_OF_COL_Syncscopeid = "VARCHAR(36)";

    /**
     * Holds the stored row as read at the start of the last SaveToDatabase, or null;
     * EntityAttributesJSON leaves out attributes that match it.
     */
    private cSyncscope moPristineCopy = null;

    public String Entityname = null;         // Null is allowed.
    /**
     * Stored in the NUMERIC column as the text that mDateToString produces and read back with
     * mStringToDate; JSON output uses mDateToStringISO_Z instead.
     */
    public Date Lastupdate = null;          // Null is allowed.
    
    public cSyncscope() {
    }

    /**
     * An abstract virtual method that is used to get the local database ID of the object.
     */
    public UUID getLocalId() {return mguidSyncscopeid;}

            
    /**
     * Random at construction so a new object has a key before its first save; LoadFromCursor
     * overwrites it, with null when the column is absent or NULL.
     */
    private UUID mguidSyncscopeid = UUID.randomUUID();        // The local row ID, which may be null
    public UUID getSyncscopeid() {return mguidSyncscopeid;}
	
	public void setSyncscopeid(UUID value) { mguidSyncscopeid = value;}

    
    public static Uri DataUri(Context oContext)
    {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }


 
    /**
     * Creates a cSyncscope based on the current row in the cursor.
     * @param oCursor - cursor over the row of interest.
     * @throws ParseException
     */
    public cSyncscope(Cursor oCursor) throws ParseException {
        this();
    	LoadFromCursor(oCursor);
    }        
    
    /**
     * Loads all of the properties from the current row in the cursor.
     * @param oCursor - cursor over the row of interest.
     * @throws ParseException
     */    
    public void LoadFromCursor(Cursor oCursor) throws ParseException {
        // Read Entityname 
        if (oCursor.getColumnIndex(kNAME_OF_COL_Entityname) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Entityname))) {
            // An index of -1 means the projection lacks the column. That case and SQL NULL both
            // give null, so each field is reset rather than kept when its column is missing.
            this.Entityname = null;
        } else {
            this.Entityname = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Entityname));
        }
        // Read Lastupdate 
        if (oCursor.getColumnIndex(kNAME_OF_COL_Lastupdate) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Lastupdate))) {
            this.Lastupdate = null;
        } else {
            // The stored text is parsed back with mStringToDate, the counterpart of the
            // mDateToString call in toContentValues.
            this.Lastupdate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Lastupdate)));
        }
        // Read Syncscopeid 
        if (oCursor.getColumnIndex(kNAME_OF_COL_Syncscopeid) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Syncscopeid))) {
            this.mguidSyncscopeid = null;
        } else {
            this.mguidSyncscopeid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Syncscopeid)));
        }
    }
    
    /**
     * Returns INSERT, UPDATE or UNKNOWN. Example: a new object has no stored row, so the pristine
     * copy becomes null, the update touches 0 rows and the insert gives INSERT; saving again finds
     * the row, keeps it as the pristine copy and gives UPDATE.
     */
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
        // Save the pristine version that was in the database prior to saving:
        cSyncscope oPristine = new cSyncscope();
        // The read must come before the write, or the pristine copy would match the new values and
        // EntityAttributesJSON would see no changes.
        if (oPristine.LoadFromDatabase(mguidSyncscopeid, oDatabase)) {
            this.moPristineCopy = oPristine;            
        } else {
            this.moPristineCopy = null;            
        }
                
        final ContentValues oValues = toContentValues();
        eSyncOperationType nSyncPerformed = eSyncOperationType.UNKNOWN;        
        // The update by LocalId comes first; CONFLICT_IGNORE skips a conflicting row instead of
        // throwing, which also yields zero affected rows.
        int intRowsAffected = oDatabase.updateWithOnConflict(
                kNAME_OF_TABLE, 
                oValues, 
                "LocalId=?", 
                new String[] {String.valueOf(this.mguidSyncscopeid)}, 
                SQLiteDatabase.CONFLICT_IGNORE);
        if (intRowsAffected < 1) {
            // Zero rows changed, so an insert is tried; insertOrThrow throws SQLException on
            // failure.
            long lngRowID = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues);
            if (lngRowID >= 0) {
                // Must have been an insert operation:
                nSyncPerformed = eSyncOperationType.INSERT;
            }
        } else {
            // Must have been an update operation:
            nSyncPerformed = eSyncOperationType.UPDATE;
        } 
        
        return nSyncPerformed;              
    }    
    
    /**
     * LocalId and inno_syncscopeid get the same UUID string, so rows written here keep them equal.
     * Null fields are put as SQL NULL rather than left out, so an update clears them.
     */
    protected ContentValues toContentValues() { 	
        final ContentValues oValues = new ContentValues();
        if (mguidSyncscopeid == null) {
            oValues.putNull("LocalId");
        } else {
            oValues.put("LocalId", mguidSyncscopeid.toString());            
        }
        // Save Entityname 
        if (Entityname == null) {
            oValues.putNull(kNAME_OF_COL_Entityname);
        } else {
            oValues.put(kNAME_OF_COL_Entityname, Entityname);            
        }
        // Save Lastupdate 
        if (Lastupdate == null) {
            oValues.putNull(kNAME_OF_COL_Lastupdate);
        } else {
            oValues.put(kNAME_OF_COL_Lastupdate, mDateToString(Lastupdate));            
        }
        // Save Syncscopeid 
        if (mguidSyncscopeid == null) {
            oValues.putNull(kNAME_OF_COL_Syncscopeid);
        } else {
            oValues.put(kNAME_OF_COL_Syncscopeid, mguidSyncscopeid.toString());            
        }
        return oValues;
    }

    /**
     * Returns true when at least one row with this LocalId was removed.
     */
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
        int intRowsAffected = oDatabase.delete(
                kNAME_OF_TABLE,
                "LocalId=?",
                new String[]{String.valueOf(this.mguidSyncscopeid)}
        );
        return (intRowsAffected > 0);

    }

    /**
     * guidLocalId must not be null, since toString is called on it; the null projection returns
     * every column.
     */
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
        Cursor cur = oDatabase.query(
                kNAME_OF_TABLE,
                null,
                "LocalId=?",
                new String[]{guidLocalId.toString()},
                null,
                null,
                null
        );

        return LoadFromDatabase(cur);
    }

    /**
     * Reads only the first row and closes the cursor on every path, including empty results and
     * exceptions, so callers must not reuse it. Returns false for a null or empty cursor.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
        try {
            if (oCursor == null || oCursor.getCount() == 0) return false;
            oCursor.moveToFirst();
            if (oCursor.isAfterLast())
                return false;
            LoadFromCursor(oCursor);
        } finally {
            if (oCursor != null) oCursor.close();
        }
        return true;
    }   
    
    /**
     * Hands a new cSyncscope to the cDatabaseManager singleton and casts what it returns.
     */
    public static cSyncscope Load(UUID guidLocalId, Context oContext) throws Exception {
		return (cSyncscope) cDatabaseManager.getInstance().Load(guidLocalId, new cSyncscope(), oContext);
	}   
	
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {

        Cursor c = null;
        try {
            c = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] { kNAME_OF_TABLE });
            if (c == null || c.getCount() == 0) {
                Log.d(TAG, "Table does not exist");
                if (c != null) c.close();
                c = null;
                // We need to create the table:
                oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " ("
                        + "LocalId VARCHAR(36) PRIMARY KEY , "
                        + kNAME_OF_COL_Syncscopeid + " " + kTYPE_OF_COL_Syncscopeid + ", "
                        + kNAME_OF_COL_Entityname + " " + kTYPE_OF_COL_Entityname + "  , "
                        + kNAME_OF_COL_Lastupdate + " " + kTYPE_OF_COL_Lastupdate + "  )"
                );
                // Table now exists
            } else {
                // Table exists
                c.close();
                // c is closed and nulled before reuse, so the finally block closes only the cursor
                // that is still open.
                c = null;
                // Check the columns all exist, in case we need to add columns later in the app's life:
                c = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")",null);
                if (c != null && c.getCount() > 0) {
                    mCreateColumnIfMissing(oDatabase, c, kNAME_OF_TABLE, kNAME_OF_COL_Entityname, kTYPE_OF_COL_Entityname);
                    mCreateColumnIfMissing(oDatabase, c, kNAME_OF_TABLE, kNAME_OF_COL_Lastupdate, kTYPE_OF_COL_Lastupdate);
                    mCreateColumnIfMissing(oDatabase, c, kNAME_OF_TABLE, kNAME_OF_COL_Syncscopeid, kTYPE_OF_COL_Syncscopeid);
                }
            }
        } finally {
            if (c != null) c.close();
        }
	}

    protected String getLogicalName() { return kNAME_OF_TABLE; }
    protected int getWSMajorVersion() { return kWEBSERVICE_MAJOR_VERSION; }
    protected int getWSMinorVersion() { return kWEBSERVICE_MINOR_VERSION; }

    /**
     * An attribute is appended when blnFull is set, when there is no pristine copy, or when it
     * differs from the pristine copy, and then only if the version is 4.5 or later. Example:
     * version 4.4 appends nothing even with blnFull, while 4.5 or 5.0 with blnFull appends all
     * three.
     */
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
    	// Entityname
        if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Entityname, Entityname)) {
        	// The version passes when the major number is above 4, or when it is 4 and the minor
        	// number is at least 5; 3.9 and 4.4 fail, while 4.5 and 5.0 pass.
        	if (intMajorVersion > 4 || (intMajorVersion == 4 && intMinorVersion >= 5)) {
	        	if (Entityname == null) {
	        		mJsonFormatAttrNULL(sbJSON, "inno_entityname");
	        	} else {
	        		mJsonFormatAttr(sbJSON, "inno_entityname", Entityname);
	        	}
        	}
        }
    	// Lastupdate
        if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Lastupdate, Lastupdate)) {
        	if (intMajorVersion > 4 || (intMajorVersion == 4 && intMinorVersion >= 5)) {
	        	if (Lastupdate == null) {
	        		mJsonFormatAttrNULL(sbJSON, "inno_lastupdate");
	        	} else {
	        		mJsonFormatAttr(sbJSON, "inno_lastupdate", mDateToStringISO_Z(Lastupdate));
	        	}
        	}
        }
    	// Syncscopeid
        if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.getSyncscopeid(), getSyncscopeid())) {
        	if (intMajorVersion > 4 || (intMajorVersion == 4 && intMinorVersion >= 5)) {
	            if (getSyncscopeid() == null) {
	                // A null id is sent as this constant UUID string rather than as JSON null,
	                // unlike the other two attributes.
	                mJsonFormatAttr(sbJSON, "inno_syncscopeid", "00000000-0000-0000-0000-000000000000");
	            } else {
	                mJsonFormatAttr(sbJSON, "inno_syncscopeid", getSyncscopeid().toString());
	            }
        	}
        }
    }

}
