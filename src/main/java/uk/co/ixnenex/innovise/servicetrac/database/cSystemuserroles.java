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

public class cSystemuserroles extends aDatabaseTable {

	
	private static final String TAG = "cSystemuserroles";
	
/**
* Provide access to a URI to access this table
*/
	public static Uri DataUri(Context oContext) {
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}
	
	public cSystemuserroles() {
		super();
	}
	
	private cSystemuserroles  moPristineCopy  = null;	
	
/**
* Returns the LocalId for this record
*/
@Override
public UUID getLocalId() {
	return mguidSystemuserroleid;
}

/*
  * ACCESSORS
  */
/**
 * Systemuserroleid associated with this object. This is a unique id for this record - the primary key. 
 * @return systemuserroleid
 */
public UUID getSystemuserroleid() {
	return mguidSystemuserroleid;
}

/**
 * Systemuserroleid associated with this object. This is a unique id for this record - the primary key. 
 */
public void setSystemuserroleid(UUID guidSystemuserroleid) {
	this.mguidSystemuserroleid = guidSystemuserroleid;

}

/**
* Roleid 
*/
public UUID Roleid = null;
public static final String kNAME_OF_COL_Roleid = "roleid";
public static final String kNAME_OF_FLD_Roleid = "Roleid";
private static final String kTYPE_OF_COL_Roleid = "VARCHAR(36)";

/**
* Systemuserid 
*/
public UUID Systemuserid = null;
public static final String kNAME_OF_COL_Systemuserid = "systemuserid";
public static final String kNAME_OF_FLD_Systemuserid = "Systemuserid";
private static final String kTYPE_OF_COL_Systemuserid = "VARCHAR(36)";

/**
* Systemuserroleid 
*/
private UUID mguidSystemuserroleid = UUID.randomUUID();
public static final String kNAME_OF_COL_Systemuserroleid = "systemuserroleid";
public static final String kNAME_OF_FLD_Systemuserroleid = "Systemuserroleid";

private static final String kTYPE_OF_COL_Systemuserroleid = "VARCHAR(36)";

	
/**
* kNAME_OF_TABLE and kNAME_OF_COL_*, and kTYPE_OF_COL_* should NOT be modified
*/
	public static final String kNAME_OF_TABLE = "systemuserroles";
	public static final String kNAME_OF_OBJECT = "";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";
	public static final String kXML_ELEMENT_NAME = "";
/**
Columns returned for queries on this table
**/
protected static final String[] kALL_COLS= new String[] {
    kNAME_OF_COL_Roleid,
    kNAME_OF_COL_Systemuserid,
    kNAME_OF_COL_Systemuserroleid,
    "rowid _id"
};
private static final int kWEBSERVICE_MINOR_VERSION = 0;

private static final int kWEBSERVICE_MAJOR_VERSION = 0;

/**
 * Load the cSystemuserroles with values from the current row in the cursor specified.
 * @param oCursor cursor positioned on the row to load
 * @throws ParseException 
 */
public cSystemuserroles(Cursor oCursor) throws ParseException {
	this();
	this.LoadFromCursor(oCursor);
}

    
/**
 * Load the cSystemuserroles with values from the current row in the cursor specified.
 * @param oCursor cursor positioned on the row to load
 * @throws ParseException 
 */
@Override
public void LoadFromCursor(Cursor oCursor) throws ParseException {
 	// Each column is checked for presence before assignment because the result set
	// might not contain every column.
      if (oCursor.getColumnIndex(kNAME_OF_COL_Roleid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Roleid)))
			{
				this.Roleid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Roleid)));
			}
      else
            this.Roleid = null;	
      if (oCursor.getColumnIndex(kNAME_OF_COL_Systemuserid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserid)))
			{
				this.Systemuserid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserid)));
			}
      else
            this.Systemuserid = null;	
      // When the column is absent or null the primary key becomes null, replacing the random UUID
      // given at construction. Saving such a record writes a null LocalId, and the "LocalId=?"
      // lookups then match on the string "null".
      if (oCursor.getColumnIndex(kNAME_OF_COL_Systemuserroleid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserroleid)))
			{
				this.mguidSystemuserroleid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserroleid)));
			}
      else
            this.mguidSystemuserroleid = null;	
}



@Override
protected eSyncOperationType SaveToDatabase(android.database.sqlite.SQLiteDatabase oDatabase) throws ParseException  {
eSyncOperationType esotRV = eSyncOperationType.UNKNOWN;
int intUpdatedRows = 0;
// Get a copy of this cSystemuserroles from the database
cSystemuserroles oDBObject = new cSystemuserroles();
// The stored row is read before anything is written so that moPristineCopy holds the values as
// they were. EntityAttributesJSON compares against this copy to send only changed attributes; when
// no row exists the copy stays null and every attribute is sent.
if (oDBObject.LoadFromDatabase(this.mguidSystemuserroleid, oDatabase)) {
    moPristineCopy = oDBObject;
} else {
    moPristineCopy = null;
}
ContentValues oUpdateValues = toContentValues();
	// The row is keyed on LocalId, which toContentValues fills from the Systemuserroleid, so the
	// match and the written key are the same value. An update that touches no row falls through to
	// an insert, which makes this an upsert.
	intUpdatedRows = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oUpdateValues, "LocalId=?", new String[] { String.valueOf(this.mguidSystemuserroleid) }, SQLiteDatabase.CONFLICT_IGNORE);
if (intUpdatedRows < 1) {
	// insertOrThrow throws on a constraint failure rather than returning -1, so a result of
	// UNKNOWN here only means the insert returned a negative id.
	if (oDatabase.insertOrThrow(kNAME_OF_TABLE,null, oUpdateValues) >= 0) {
	    esotRV = eSyncOperationType.INSERT;
	}
} else {
	esotRV = eSyncOperationType.UPDATE;
}
return esotRV;
}

protected ContentValues toContentValues() {
	ContentValues  oUpdateValues = new ContentValues();
	// LocalId and the systemuserroleid column always carry the same value; the table keys on
	// LocalId while the id column is kept for the row's own data.
	if (mguidSystemuserroleid == null) { 
		oUpdateValues.putNull("LocalId");
	} else { 
	  	oUpdateValues.put("LocalId", mguidSystemuserroleid.toString()); 
	}
	if (Roleid == null) {
		oUpdateValues.putNull(kNAME_OF_COL_Roleid);
	} else { 
		oUpdateValues.put(kNAME_OF_COL_Roleid, this.Roleid.toString());
	}
	if (Systemuserid == null) {
		oUpdateValues.putNull(kNAME_OF_COL_Systemuserid);
	} else { 
		oUpdateValues.put(kNAME_OF_COL_Systemuserid, this.Systemuserid.toString());
	}
	if (mguidSystemuserroleid == null) {
		oUpdateValues.putNull(kNAME_OF_COL_Systemuserroleid);
	} else { 
		oUpdateValues.put(kNAME_OF_COL_Systemuserroleid, this.mguidSystemuserroleid.toString());
	}
	return oUpdateValues;
}

@Override
protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
	// Returns false when no row had this LocalId, including when the id is null.
	int intDeletedRows = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(this.mguidSystemuserroleid) });
	if (intDeletedRows > 0) { 
		return true;
	} else {
		return false;
	}
}
  
	/**
	 * Loads this object with values from the Systemuserroles with UUID specified. 
	 * Returns true when successful loading the object and false otherwise.
	 * @param guidLocalId local id of the record to load
	 * @throws ParseException 
	 */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException  {
	// guidLocalId must not be null, since toString is called on it. The cursor is closed by the
	// Cursor overload.
	Cursor oCursor = oDatabase.query(cSystemuserroles.kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null);
		return LoadFromDatabase(oCursor);
	}

	
	/**
	 * Loads this class from the first row of the specified Cursor and closes the cursor.
	 * @param oCursor cursor to load from
	 * @throws ParseException 
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException  {
		// The cursor is closed on every path, including when LoadFromCursor throws.
		if (oCursor != null && oCursor.getCount() != 0) {
			try {
				oCursor.moveToFirst();
				// Check if there was anything to load
				if (!oCursor.isAfterLast()) {
				   LoadFromCursor(oCursor);
					return true;
				} else {
					return false;
				}
			} finally {
				oCursor.close();
			}
		} else {
			if (oCursor != null) {
				oCursor.close();
			}
			return false;
		}
	}


	

public static cSystemuserroles Load(UUID guidLocalId, Context oContext) throws Exception{		
		return (cSystemuserroles)cDatabaseManager.getInstance().Load(guidLocalId,new cSystemuserroles(),oContext);		
}

	/**
    * Check if table exists and create it if necessary
    */
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
			Cursor oCursor = null;
			try {
				// sqlite_master lists one row per existing table, so an empty result means the
				// table must be created.
				oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] { cSystemuserroles.kNAME_OF_TABLE });
				if (oCursor == null || oCursor.getCount() == 0) {
					Log.d(TAG, "Table does not exist");
					if (oCursor != null) {
						oCursor.close();
						oCursor = null;
					}
					// Table does not exist so create it
					// BEGIN CREATE TABLE
					oDatabase.execSQL("CREATE TABLE " + cSystemuserroles.kNAME_OF_TABLE +
							" (LocalId VARCHAR(36) PRIMARY KEY , "+kNAME_OF_COL_Systemuserroleid+" "+kTYPE_OF_COL_Systemuserroleid+", "+kNAME_OF_COL_Roleid+" "+kTYPE_OF_COL_Roleid+"  , "+kNAME_OF_COL_Systemuserid+" "+kTYPE_OF_COL_Systemuserid+"  )");
					// END CREATE TABLE
				
				} else {
					if (oCursor != null) {
						oCursor.close();
						oCursor = null;
					}
					// Add any columns missing from the existing table
					oCursor = oDatabase.rawQuery("PRAGMA table_info(" + cSystemuserroles.kNAME_OF_TABLE + ")", null);
					if (oCursor != null && oCursor.getCount() > 0  ) {
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Roleid, kTYPE_OF_COL_Roleid);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Systemuserid, kTYPE_OF_COL_Systemuserid);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Systemuserroleid, kTYPE_OF_COL_Systemuserroleid);
						
					}
				}
			} finally {
				if (oCursor != null) {
					oCursor.close();
				}
			}
	}

	@Override
	protected String getLogicalName() {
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
	
	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	@Override
	protected void LoadFromEntity(JSONObject  oEntity) throws JSONException, ParseException {
		// The entity's "id" becomes the local id, so a record loaded from the service keeps the
		// server's key. A missing "id" throws JSONException and a malformed one throws
		// IllegalArgumentException.
		mguidSystemuserroleid = UUID.fromString(oEntity.getString("id"));
		this.Roleid = mGetAttributeValueUUID(oEntity, cSystemuserroles.kNAME_OF_COL_Roleid);
		this.Systemuserid = mGetAttributeValueUUID(oEntity, cSystemuserroles.kNAME_OF_COL_Systemuserid);
		}
	
@Override
public void EntityAttributesJSON(StringBuilder  sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
    // Attribute Roleid - Roleid 
    if (blnFull 	|| this.moPristineCopy == null
    || !this.mEqual(this.moPristineCopy.Roleid, this.Roleid)) {
    	if (this.Roleid == null) {
    		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Roleid);

    	} else
    		mJsonFormatAttr(sbJSON, kNAME_OF_COL_Roleid, this.Roleid.toString());
    }

    // Attribute Systemuserid - Systemuserid 
    if (blnFull 	|| this.moPristineCopy == null
    || !this.mEqual(this.moPristineCopy.Systemuserid, this.Systemuserid)) {
    	if (this.Systemuserid == null) {
    		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Systemuserid);

    	} else
    		mJsonFormatAttr(sbJSON, kNAME_OF_COL_Systemuserid, this.Systemuserid.toString());
    }

	if (blnFull
					|| this.moPristineCopy == null
					|| !this.mEqual(this.moPristineCopy.getSystemuserroleid(), this.getSystemuserroleid())) {

				if (this.getSystemuserroleid() == null) {
					// A null Systemuserroleid is sent as the all-zero UUID rather than as a JSON
					// null, unlike Roleid and Systemuserid.
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_Systemuserroleid, "00000000-0000-0000-0000-000000000000");
				} else
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_Systemuserroleid, this.getSystemuserroleid().toString());
			}
	}
	
}
