/*
 * Keeps one subject record in step across three forms: a JSON entity read by LoadFromEntity, a row
 * in the local SQLite table, and JSON attributes written by EntityAttributesJSON, using helpers
 * from aDatabaseTable. The UUID in mguidSubjectid is both the row key LocalId and the subjectid
 * column. SaveToDatabase first copies the stored row into moPristineCopy and then updates or
 * inserts. EntityAttributesJSON then compares against that copy so that it writes only changed
 * attributes.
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

public class cSubject extends aDatabaseTable {

    private static final String   TAG = "cSubject";     // Used by Log
    
    private   static final int      kWEBSERVICE_MAJOR_VERSION = 0;
    private   static final int      kWEBSERVICE_MINOR_VERSION = 0;    
    
    /**
     * A missing "id" makes getString throw JSONException, and a malformed one makes
     * UUID.fromString throw IllegalArgumentException; the title goes through the base class
     * helper.
     */
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {     	
    	this.mguidSubjectid = UUID.fromString(oEntity.getString("id"));
        this.Title = mGetAttributeValueString(oEntity, "title");
    }
    
    /**
     * "rowid _id" exposes SQLite's implicit rowid under the _id name that Android cursor adapters
     * expect; LocalId is not part of this projection.
     */
    protected static final String[] kALL_COLS = new String[]{ "subjectid", "title", "rowid _id" };
    public String[] getAllColumns() { return kALL_COLS; }
    
    public static final String kNAME_OF_FLD_Subjectid = "Subjectid";
    public static final String kNAME_OF_FLD_Title = "Title";

    public static final String kNAME_OF_TABLE = "subject";        // Local SQLite name
    public static final String kNAME_OF_OBJECT = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";
    public static final String kXML_ELEMENT_NAME = "";

    public static final String kNAME_OF_COL_Subjectid = "subjectid";
    public static final String kNAME_OF_COL_Title = "title";

    private   static final String kTYPE_OF_COL_Subjectid = "VARCHAR(36)";
    private   static final String kTYPE_OF_COL_Title = "TEXT";

    /**
     * Holds the row as it was stored just before the last SaveToDatabase; it is null if no save
     * has run or no row was found at that point.
     */
    private cSubject moPristineCopy = null;

    public cSubject() {
    }

    /**
     * An abstract virtual method that is used to get the local database ID of the object.
     */
    public UUID getLocalId() {return mguidSubjectid;}

            
    /**
     * A new object gets a random UUID so it has a key before its first save; LoadFromCursor
     * overwrites it, with null if the column is absent or NULL.
     */
    private UUID mguidSubjectid = UUID.randomUUID();        // The local row ID, which may be null
    public UUID getSubjectid() {return mguidSubjectid;}
	
	public void setSubjectid(UUID value) { mguidSubjectid = value;}

    public String Title = null;              // Null is allowed.
    
    
    public static Uri DataUri(Context oContext)
    {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }


 
    /**
     * Creates a cSubject based on the current row in the cursor.
     * @param oCursor - cursor over the row of interest.
     * @throws ParseException
     */
    public cSubject(Cursor oCursor) throws ParseException {
        this();
    	LoadFromCursor(oCursor);
    }        
    
    /**
     * Loads all of the properties from the current row in the cursor.
     * @param oCursor - cursor over the row of interest.
     * @throws ParseException
     */    
    public void LoadFromCursor(Cursor oCursor) throws ParseException {
        // Read Subjectid 
        if (oCursor.getColumnIndex(kNAME_OF_COL_Subjectid) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subjectid))) {
            // A column index of -1 means the cursor's projection lacks the column. That case and
            // SQL NULL both set the field to null, so loading from a narrower projection clears
            // fields rather than keeping their old values.
            this.mguidSubjectid = null;
        } else {
            this.mguidSubjectid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subjectid)));
        }
        // Read Title 
        if (oCursor.getColumnIndex(kNAME_OF_COL_Title) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Title))) {
            this.Title = null;
        } else {
            this.Title = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Title));
        }
    }
    
    /**
     * Returns INSERT, UPDATE or UNKNOWN. Example: a new object has no stored row, so the pristine
     * copy is null, the update matches 0 rows, the insert returns a row ID and INSERT comes back;
     * a second save finds the row, keeps it as the pristine copy and returns UPDATE.
     */
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
        // Save the pristine version that was in the database prior to saving:
        cSubject oPristine = new cSubject();
        // This read must come before the write, or the pristine copy would equal the new values
        // and no change would be seen.
        if (oPristine.LoadFromDatabase(mguidSubjectid, oDatabase)) {
            this.moPristineCopy = oPristine;            
        } else {
            this.moPristineCopy = null;            
        }
                
        final ContentValues oValues = toContentValues();
        eSyncOperationType nSyncPerformed = eSyncOperationType.UNKNOWN;        
        int intRowsAffected = oDatabase.updateWithOnConflict(
                kNAME_OF_TABLE, 
                oValues, 
                "LocalId=?", 
                new String[] {String.valueOf(this.mguidSubjectid)}, 
                SQLiteDatabase.CONFLICT_IGNORE);
        if (intRowsAffected < 1) {
            // No row changed, either because no row has this LocalId or because a conflict was
            // ignored, so an insert is tried; insertOrThrow throws SQLException on failure.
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
     * The same UUID string goes into both LocalId and subjectid, so rows written here keep them
     * equal. Null fields are put as SQL NULL rather than left out, so an update clears them.
     */
    protected ContentValues toContentValues() { 	
        final ContentValues oValues = new ContentValues();
        if (mguidSubjectid == null) {
            oValues.putNull("LocalId");
        } else {
            oValues.put("LocalId", mguidSubjectid.toString());            
        }
        // Save Subjectid 
        if (mguidSubjectid == null) {
            oValues.putNull(kNAME_OF_COL_Subjectid);
        } else {
            oValues.put(kNAME_OF_COL_Subjectid, mguidSubjectid.toString());            
        }
        // Save Title 
        if (Title == null) {
            oValues.putNull(kNAME_OF_COL_Title);
        } else {
            oValues.put(kNAME_OF_COL_Title, Title);            
        }
        return oValues;
    }

    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
        int intRowsAffected = oDatabase.delete(
                kNAME_OF_TABLE,
                "LocalId=?",
                new String[]{String.valueOf(this.mguidSubjectid)}
        );
        return (intRowsAffected > 0);

    }

    /**
     * guidLocalId must not be null, since toString is called on it; the null projection selects
     * every column that LoadFromCursor reads.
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
     * Only the first row is used. The cursor is closed on every path, including the empty and
     * exception cases, so callers must not use it afterwards. Returns false for a null or empty
     * cursor and true once a row is loaded.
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
    
    public static cSubject Load(UUID guidLocalId, Context oContext) throws Exception {
		return (cSubject) cDatabaseManager.getInstance().Load(guidLocalId, new cSubject(), oContext);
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
                        + kNAME_OF_COL_Subjectid + " " + kTYPE_OF_COL_Subjectid + ", "
                        + kNAME_OF_COL_Title + " " + kTYPE_OF_COL_Title + "  )"
                );
                // Table now exists
            } else {
                // Table exists
                c.close();
                // Closing and nulling c before it is reused leaves the finally block only the
                // cursor that is still open.
                c = null;
                // Check the columns all exist, in case we need to add columns later in the app's life:
                c = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")",null);
                if (c != null && c.getCount() > 0) {
                    mCreateColumnIfMissing(oDatabase, c, kNAME_OF_TABLE, kNAME_OF_COL_Subjectid, kTYPE_OF_COL_Subjectid);
                    mCreateColumnIfMissing(oDatabase, c, kNAME_OF_TABLE, kNAME_OF_COL_Title, kTYPE_OF_COL_Title);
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
     * With blnFull or no pristine copy, every attribute is appended; otherwise only those that
     * differ from the pristine copy. Example: the stored title is "A", Title is now "B" and the id
     * is the same, so only title is appended. The version arguments are not used here.
     */
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
    	// Subjectid
        if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.getSubjectid(), getSubjectid())) {
            // A null id is sent as the constant UUID string below rather than as JSON null, unlike
            // title.
            if (getSubjectid() == null) {
                mJsonFormatAttr(sbJSON, "subjectid", "00000000-0000-0000-0000-000000000000");
            } else {
                mJsonFormatAttr(sbJSON, "subjectid", getSubjectid().toString());
            }
        }
    	// Title
        if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Title, Title)) {
        	if (Title == null) {
        		mJsonFormatAttrNULL(sbJSON, "title");
        	} else {
        		mJsonFormatAttr(sbJSON, "title", Title);
        	}
        }
    }

}
