/*
 * Maps one row of the inno_mobiledevice SQLite table to a Java object and back, and writes the
 * object out as JSON entity attributes. Data comes in from a Cursor, a JSON entity, or a lookup by
 * LocalId, and goes out through toContentValues into SaveToDatabase. SaveToDatabase first reloads
 * the stored row as a pristine copy and then updates by LocalId or inserts. That pristine copy is
 * the state EntityAttributesJSON compares against, so a save before JSON output limits the output
 * to changed fields unless full output is asked for. CreateTableIfMissing either builds the table
 * or adds any missing columns to an existing one.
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
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class cMobiledevice extends aDatabaseTable {
	
	// Returned unchanged by getWSMajorVersion and getWSMinorVersion at the end of the class.
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;
	
	private static final String TAG= "cMobiledevice";
		
	// Maps stored integer IDs to display names. UNKNOWN (-1) is the fallback from getByEnumID and
	// getByName, while parseOrNull returns null instead.
	public enum eStatusEnumerator {
	    
	    UNKNOWN(-1, "Unknown"),
	    UNLICENSED(341380000, "Unlicensed"),
	    LICENSED(341380001, "Licensed");
	    
	    private final int mintEnumID;
	    private final String mstrName;
	    
	    private eStatusEnumerator(int intEnumID, String strName){
	        mintEnumID = intEnumID;
	        mstrName = strName;
	    }
	    
	    public int getEnumID(){
	        return mintEnumID;
	    }
	
	    public String getEnumIdAsString(){
	        return String.valueOf(mintEnumID);
	    }
	    
	    public String getName(){
	        return mstrName;
	    }
	    
	    /**
	     * Linear scan that never returns null: an unmatched ID such as 5 yields UNKNOWN.
	     */
	    public static eStatusEnumerator getByEnumID(int intEnumID) {
	        for (eStatusEnumerator enm : eStatusEnumerator.values()) {
	            if (enm.getEnumID() == intEnumID) {
	                return enm;
	            }
	        }
	        
	        return eStatusEnumerator.UNKNOWN;
	    }
	    
	    /**
	     * Exact, case-sensitive match, so "licensed" or a null name yields UNKNOWN.
	     */
	    public static eStatusEnumerator getByName(String strName) {
	        for (eStatusEnumerator enm : eStatusEnumerator.values()) {
	            if (enm.getName().equals(strName)) {
	                return enm;
	            }
	        }
	        
	        return eStatusEnumerator.UNKNOWN;
	    }
	    
	    /**
	     * Tries the input as a numeric ID first, then as a name. For example, "341380001" gives
	     * LICENSED, "Licensed" fails to parse and then matches by name, "-1" gives UNKNOWN, and
	     * "42" or "foo" gives null.
	     */
	    public static eStatusEnumerator parseOrNull(String strInputValue){
	        
	        // TextUtils.isEmpty is true for both null and "", so neither reaches parseInt.
	        if(TextUtils.isEmpty(strInputValue)){
	            return null;
	        }
	        
	        int intParsedInput = 0;
	        try {
				intParsedInput = Integer.parseInt(strInputValue);
				
				for(eStatusEnumerator enm : eStatusEnumerator.values()){
					if(enm.getEnumID() == intParsedInput){
						return enm;
					}
				}
				
			} catch (NumberFormatException e) {
				// Non-numeric input only prints the trace and falls through to the name match
				// below.
				e.printStackTrace();
			}
			
			// Also reached when the input parses but matches no ID; in that case a number string
			// is compared against the names and normally ends in null.
			for(eStatusEnumerator enm : eStatusEnumerator.values()){
				if (enm.getName().equals(strInputValue)) {
					return(enm);
				}
			}
			
			return null;
			
	    }
	}
	
	// Set by SaveToDatabase to the row already stored under this LocalId, or null when there was
	// none. A null value makes EntityAttributesJSON emit every attribute.
	private cMobiledevice moPristineCopy = null;
	
	public UUID Deviceprofile = null;
	public String Mobileappversion = null;
	// Starts as a random UUID so a new object already has a LocalId; LoadFromCursor sets it to
	// null when the column is absent or NULL.
	private UUID mguidMobiledeviceid = UUID.randomUUID();
	public String Mobiledevicenumber = null;
	public eStatusEnumerator Status = null;
	
	public static final String kXML_GROUP_ELEMENT_NAME = "s";
	public static final String kXML_ELEMENT_NAME = "";
	
	public static final String kNAME_OF_TABLE = "inno_mobiledevice";
	public static final String kNAME_OF_OBJECT = "";
	public static final String kNAME_OF_COL_Deviceprofile = "inno_deviceprofile";
	public static final String kNAME_OF_FLD_Deviceprofile = "Deviceprofile";
	public static final String kNAME_OF_COL_Mobileappversion = "inno_mobileappversion";
	public static final String kNAME_OF_FLD_Mobileappversion = "Mobileappversion";
	public static final String kNAME_OF_COL_Mobiledeviceid = "inno_mobiledeviceid";
	public static final String kNAME_OF_FLD_Mobiledeviceid = "Mobiledeviceid";
	public static final String kNAME_OF_COL_Mobiledevicenumber = "inno_mobiledevicenumber";
	public static final String kNAME_OF_FLD_Mobiledevicenumber = "Mobiledevicenumber";
	public static final String kNAME_OF_COL_Status = "inno_status";
	public static final String kNAME_OF_FLD_Status = "Status";

	private static final String kTYPE_OF_COL_Deviceprofile = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Mobileappversion = "TEXT";
	private static final String kTYPE_OF_COL_Mobiledeviceid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Mobiledevicenumber = "TEXT";
	private static final String kTYPE_OF_COL_Status = "INTEGER";
	
	// "rowid _id" exposes SQLite's rowid under the _id name that Android cursor adapters require;
	// LocalId itself is not in this projection.
	protected static final String[] kALL_COLS = {
	    kNAME_OF_COL_Deviceprofile
	    , kNAME_OF_COL_Mobileappversion
	    , kNAME_OF_COL_Mobiledeviceid
	    , kNAME_OF_COL_Mobiledevicenumber
	    , kNAME_OF_COL_Status
	    , "rowid _id"
	};
	
	// Builds the content URI for this table through cContentProvider.
	public static android.net.Uri DataUri(Context context) {
		return(cContentProvider.getUriFor(context, kNAME_OF_TABLE));
	}
	
	@Override
	public String[] getAllColumns(){
		return kALL_COLS;
	}
	
	public cMobiledevice(){
		super();
	}
	
	// Calls this() first, so the random id exists before LoadFromCursor overwrites every field
	// from the cursor's current row, which must already be positioned.
	public cMobiledevice(Cursor oCursor) throws ParseException {
        this();
        LoadFromCursor(oCursor);
    }
	
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
        
        // Each field is read only when its column is in the cursor and not NULL, and otherwise is
        // set to null. A projection lacking a column therefore clears the field instead of keeping
        // its old value, and malformed UUID text makes UUID.fromString throw.
        if(oCursor.getColumnIndex(kNAME_OF_COL_Deviceprofile)!= -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Deviceprofile))){
            Deviceprofile = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Deviceprofile)));
        }else{
            Deviceprofile = null;
        }
        if(oCursor.getColumnIndex(kNAME_OF_COL_Mobileappversion)!= -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobileappversion))){
            Mobileappversion = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobileappversion));
        }else{
            Mobileappversion = null;
        }
        if(oCursor.getColumnIndex(kNAME_OF_COL_Mobiledeviceid)!= -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid))){
            mguidMobiledeviceid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid)));
        }else{
            mguidMobiledeviceid = null;
        }
        if(oCursor.getColumnIndex(kNAME_OF_COL_Mobiledevicenumber)!= -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledevicenumber))){
            Mobiledevicenumber = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledevicenumber));
        }else{
            Mobiledevicenumber = null;
        }
        if(oCursor.getColumnIndex(kNAME_OF_COL_Status)!= -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Status))){
            // An unrecognised stored integer becomes UNKNOWN rather than null.
            Status = eStatusEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Status)));
        }else{
            Status = null;
        }
	}

	// Returns UPDATE when at least one row matched LocalId, INSERT when the fallback insert
	// returns a row id of 0 or more, and UNKNOWN otherwise. insertOrThrow raises on failure
	// instead of returning -1.
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
		
		// The pristine copy must be read before the write below; reading it afterwards would make
		// it equal the new values, so change detection in EntityAttributesJSON would find nothing.
		cMobiledevice oPristineCopy = new cMobiledevice();
		if(oPristineCopy.LoadFromDatabase(mguidMobiledeviceid, oDatabase)){
			moPristineCopy = oPristineCopy;
		}else{
			moPristineCopy = null;
		}		
	
		ContentValues oValues = this.toContentValues();
		// String.valueOf turns a null id into the text "null", which is then used as the match
		// value.
		if(oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[] {
			String.valueOf(mguidMobiledeviceid)
	    }, SQLiteDatabase.CONFLICT_REPLACE) < 1){
		    if(oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues) >= 0){
			    return eSyncOperationType.INSERT;
		    }
		    return eSyncOperationType.UNKNOWN;
		}
		return eSyncOperationType.UPDATE;
	}
	
	@Override
	public UUID getLocalId(){
		return mguidMobiledeviceid;
	}
	
	// Writes every field, using explicit NULLs, so an update clears columns that are now null. The
	// id goes into both LocalId and inno_mobiledeviceid, and Status is stored as its ID, for
	// example 341380001 for LICENSED.
	protected ContentValues toContentValues(){
		ContentValues oValues = new ContentValues();
		
		if(mguidMobiledeviceid == null){
			oValues.putNull("LocalId");
		} else {
			oValues.put("LocalId", mguidMobiledeviceid.toString());
		}
		
		if(Deviceprofile == null) {
            oValues.putNull(kNAME_OF_COL_Deviceprofile);            
        } else {
            oValues.put(kNAME_OF_COL_Deviceprofile, Deviceprofile.toString());
        }
		
		if(Mobileappversion == null) {
            oValues.putNull(kNAME_OF_COL_Mobileappversion);            
        } else {
            oValues.put(kNAME_OF_COL_Mobileappversion, Mobileappversion);
        }
		
		if(mguidMobiledeviceid == null) {
            oValues.putNull(kNAME_OF_COL_Mobiledeviceid);            
        } else {
            oValues.put(kNAME_OF_COL_Mobiledeviceid, mguidMobiledeviceid.toString());
        }
		
		if(Mobiledevicenumber == null) {
            oValues.putNull(kNAME_OF_COL_Mobiledevicenumber);            
        } else {
            oValues.put(kNAME_OF_COL_Mobiledevicenumber, Mobiledevicenumber);
        }
		
		if(Status == null) {
            oValues.putNull(kNAME_OF_COL_Status);            
        } else {
            oValues.put(kNAME_OF_COL_Status, Status.getEnumID());
        }
		
		return(oValues);
	}
	
	public UUID getMobiledeviceid(){
		return mguidMobiledeviceid;
	}
	
	// Also changes the LocalId used by later saves, deletes and loads, so those target a different
	// row.
	public void setMobiledeviceid(UUID guidMobiledeviceid){
			mguidMobiledeviceid = guidMobiledeviceid;
	} 
	
	// True only when at least one row with this LocalId was removed.
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		int intResultCount = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] {
			String.valueOf(mguidMobiledeviceid)
	    });
		return(intResultCount > 0);
	}
	
	// Queries all columns and hands the cursor to the overload below, which closes it.
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {	    
	    // A null guidLocalId is matched as the string "null", as in saves and deletes.
	    Cursor oCursor = oDatabase.query(kNAME_OF_TABLE
                , null
                , "LocalId=?"
                , new String[] {
                    String.valueOf(guidLocalId)
                }
                , null
                , null
                , null
        );
		
		return (LoadFromDatabase(oCursor));
	}
	
	// Loads only the first row and returns false for a null or empty cursor. The finally block
	// closes the cursor on every path, including when LoadFromCursor throws.
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {    
	    try {
	        if ((oCursor != null) && (oCursor.getCount() != 0)) {
	            oCursor.moveToFirst();
	            if (!oCursor.isAfterLast()) {
	                LoadFromCursor(oCursor);
	                return (true);
	            }
	        }

	        return (false);
	    } finally {
	        if (oCursor != null) {
	            oCursor.close();
	        }
	    }
    }	
	
	// Requires an "id" key, since getString throws JSONException without it. Status text goes
	// through parseOrNull, so an unknown value becomes null here, whereas a cursor load gives
	// UNKNOWN.
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
		mguidMobiledeviceid = UUID.fromString(oEntity.getString("id"));
		Deviceprofile = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Deviceprofile);
		Mobileappversion = mGetAttributeValueString(oEntity, kNAME_OF_COL_Mobileappversion);
		Mobiledevicenumber = mGetAttributeValueString(oEntity, kNAME_OF_COL_Mobiledevicenumber);
		Status = eStatusEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Status));
	}
	
	// An attribute is written when blnFull is set, when there is no pristine copy, or when its
	// value differs from that copy. For example, after a save where only Mobileappversion changed,
	// only that attribute is written. Null values are written as explicit nulls, except the id.
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
		
		// Deviceprofile is only sent to web service version 4.5 and later
		if ((blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Deviceprofile, Deviceprofile))) && (intMajorVersion > 4 || (intMajorVersion == 4 && intMinorVersion >=5))) {
			if (Deviceprofile == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Deviceprofile);
			} else {
				// Sent as a reference to an inno_deviceprofile entity rather than as plain text.
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Deviceprofile, Deviceprofile.toString(), "inno_deviceprofile");
			}
		}
		if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Mobileappversion, Mobileappversion))) {
			if (Mobileappversion == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Mobileappversion);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Mobileappversion, Mobileappversion);
			}
		}
		if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.getMobiledeviceid(), getMobiledeviceid()))) {
			if (getMobiledeviceid() == null) {
				// A null id is sent as this fixed string instead of a null attribute.
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Mobiledeviceid, "00000000-0000-0000-0000-000000000000");
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Mobiledeviceid, getMobiledeviceid().toString());
			}
		}
		if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Mobiledevicenumber, Mobiledevicenumber))) {
			if (Mobiledevicenumber == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Mobiledevicenumber);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Mobiledevicenumber, Mobiledevicenumber);
			}
		}
		if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Status, Status))) {
			if (Status == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Status);
			} else {
				// Status is sent as a numeric attribute holding its enum ID.
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Status, String.valueOf(Status.getEnumID()));
			}
		}
	}
	
	// Delegates to the cDatabaseManager singleton with a fresh instance to fill in, then casts the
	// result.
	public static cMobiledevice Load(UUID guidId, Context oContext) throws Exception {
       return (cMobiledevice) cDatabaseManager.getInstance().Load(guidId, new cMobiledevice(), oContext);
    }	
	
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
        boolean blnDoesTableExist = false;
		
		Cursor oTestCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] {
			kNAME_OF_TABLE
    	});
        try {
			// A null or empty lookup result is treated as a missing table.
			if ((oTestCursor == null) || (oTestCursor.getCount() == 0)) {
			    blnDoesTableExist = false;
				Log.d(TAG, "Table does not exist");
			} else {
			    blnDoesTableExist = true;
			}
		} finally {
		    if (oTestCursor != null) {
		        oTestCursor.close();
		    }
		}
		
        if (!blnDoesTableExist) {
            // The inno_mobiledeviceid type is written literally here and matches
            // kTYPE_OF_COL_Mobiledeviceid.
            oDatabase.execSQL(
                "CREATE TABLE " + kNAME_OF_TABLE + " ("
                + "LocalId" + " VARCHAR(36) PRIMARY KEY "
                + ", inno_mobiledeviceid VARCHAR(36)"
                + ", " + kNAME_OF_COL_Deviceprofile + " " + kTYPE_OF_COL_Deviceprofile + "  "
                + ", " + kNAME_OF_COL_Mobileappversion + " " + kTYPE_OF_COL_Mobileappversion + "  "
                + ", " + kNAME_OF_COL_Mobiledevicenumber + " " + kTYPE_OF_COL_Mobiledevicenumber + "  "
                + ", " + kNAME_OF_COL_Status + " " + kTYPE_OF_COL_Status + "  "
                + ")");
        } else {
            // ensure all table columns exist if the table already exists
            
            Cursor oExistingColumnsCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE +  ")", null);
            try {
                
                if ((oExistingColumnsCursor != null) && (oExistingColumnsCursor.getCount() > 0)) {
                    
                    mCreateColumnIfMissing(oDatabase, oExistingColumnsCursor, kNAME_OF_TABLE, kNAME_OF_COL_Deviceprofile, kTYPE_OF_COL_Deviceprofile);
                    mCreateColumnIfMissing(oDatabase, oExistingColumnsCursor, kNAME_OF_TABLE, kNAME_OF_COL_Mobileappversion, kTYPE_OF_COL_Mobileappversion);
                    mCreateColumnIfMissing(oDatabase, oExistingColumnsCursor, kNAME_OF_TABLE, kNAME_OF_COL_Mobiledeviceid, kTYPE_OF_COL_Mobiledeviceid);
                    mCreateColumnIfMissing(oDatabase, oExistingColumnsCursor, kNAME_OF_TABLE, kNAME_OF_COL_Mobiledevicenumber, kTYPE_OF_COL_Mobiledevicenumber);
                    mCreateColumnIfMissing(oDatabase, oExistingColumnsCursor, kNAME_OF_TABLE, kNAME_OF_COL_Status, kTYPE_OF_COL_Status);                    
                }
                
            } finally {
                if (oExistingColumnsCursor != null) {
                    oExistingColumnsCursor.close();
                }
            }						
		}
	}

	// The table name also serves as the logical entity name.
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
}
