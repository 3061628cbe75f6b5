/*
 * Maps one team record between a SQLite table, Android cursors and JSON sync entities. Rows come
 * in through LoadFromCursor, either directly or via LoadFromDatabase, and JSON comes in through
 * LoadFromEntity; data goes out through toContentValues/SaveToDatabase and EntityAttributesJSON.
 * SaveToDatabase first snapshots the stored row into moPristineCopy, so a later non-full
 * EntityAttributesJSON call emits only the attributes that changed since that save. The team UUID
 * is both the LocalId primary key and the teamid column. CreateTableIfMissing builds the table or
 * adds missing columns before any of this runs.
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

public class cTeam extends aDatabaseTable {

	/**
	 * Maps stored integer team-type codes to display names; getByEnumID and getByName fall back to
	 * UNKNOWN (-1), whereas parseOrNull returns null when nothing matches.
	 */
	public enum eTeamtypeEnumerator {
		
		UNKNOWN(-1, "Unknown"),
		SERVICETRAC(341380000, "Servicetrac"),
		SERVICETRACAUDIT(341380001, "ServicetracAudit"),
		SERVICETRACHELPDESK(341380002, "ServicetracHelpdesk"),
		SERVICETRACAUDIT_HELPDESK(341380003, "ServicetracAudit+Helpdesk"),
		SERVICETRAC_ISSUEMANAGEMENT(341380004, "Servicetrac+IssueManagement"),
		ISSUEMANAGEMENT(341380005, "IssueManagement");

		private final int mintEnumID;
		private final String mstrName;
		
		
		private eTeamtypeEnumerator(int intEnumID, String strName) {
			mintEnumID = intEnumID;
			mstrName = strName;
		}

		public int getEnumID() {
			return(mintEnumID);
		}
		
		public String getEnumIdAsString() {
			return(String.valueOf(mintEnumID));
		}
		
		public String getName() {
			return(mstrName);
		}
		public static eTeamtypeEnumerator getByEnumID(int intEnumID) {
			for( eTeamtypeEnumerator oEnum: eTeamtypeEnumerator.values() ) {
				if( oEnum.getEnumID() == intEnumID ) {
					return(oEnum);
				}
			}
			return(UNKNOWN);
		}
		
		public static eTeamtypeEnumerator getByName(String strName) {
			for( eTeamtypeEnumerator oEnum: eTeamtypeEnumerator.values() ) {
				if( oEnum.getName().equals(strName) ) {
					return(oEnum);
				}
			}
			return(UNKNOWN);
		}
		
		/**
		 * Tries the value as an integer code first, then as a name, so "341380002" gives
		 * SERVICETRACHELPDESK and "IssueManagement" gives ISSUEMANAGEMENT; a number with no
		 * matching code, such as "999", falls through to the name loop and ends as null, as do
		 * null and empty input.
		 */
		public static eTeamtypeEnumerator parseOrNull(String strValue) {
			
			if (TextUtils.isEmpty(strValue)) {
				return (null);
			}
			
			try {
				int intEnumID = Integer.parseInt(strValue);
				for( eTeamtypeEnumerator oEnum: eTeamtypeEnumerator.values() ) {
					if( oEnum.getEnumID() == intEnumID ) {
						return(oEnum);
					}
				}
			} catch( NumberFormatException oException ) {
				// Non-numeric input lands here as a matter of course; after the trace is printed,
				// the name comparison below still runs.
				oException.printStackTrace();
			}
			
			for( eTeamtypeEnumerator oEnum: eTeamtypeEnumerator.values() ) {
				if( oEnum.getName().equals(strValue) ) {
					return(oEnum);
				}
			}
			
			
			
			return (null);
		}
	}
	
	//////////////////////////////////////////////////
	//					Constants
	//////////////////////////////////////////////////
	private final static String TAG = "cTeam";
	
	private final static int kWEBSERVICE_MAJOR_VERSION = 0;
	private final static int kWEBSERVICE_MINOR_VERSION = 0;
	
	public static final String kNAME_OF_OBJECT = "";
	public static final String kNAME_OF_TABLE = "team";

	public static final String kXML_ELEMENT_NAME = "";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";

	public static final String kNAME_OF_COL_Name = "name";
	public static final String kNAME_OF_COL_Parent = "inno_parent";
	public static final String kNAME_OF_COL_Teamid = "teamid";
	public static final String kNAME_OF_COL_Teamtype = "inno_teamtype";
	public static final String kNAME_OF_FLD_Name = "Name";
	public static final String kNAME_OF_FLD_Parent = "Parent";
	public static final String kNAME_OF_FLD_Teamid = "Teamid";
	public static final String kNAME_OF_FLD_Teamtype = "Teamtype";
	
	
	/**
	 * Projection for cursors; "rowid _id" exposes SQLite's rowid under the _id name that Android
	 * cursor adapters look for, and LocalId is not part of it.
	 */
	protected final static String[] kALL_COLS = {
			kNAME_OF_COL_Name,
			kNAME_OF_COL_Parent,
			kNAME_OF_COL_Teamid,
			kNAME_OF_COL_Teamtype,
			"rowid _id"
	};
	
	private final static String kTYPE_OF_COL_Name = "TEXT";
	private final static String kTYPE_OF_COL_Parent = "VARCHAR(36)";
	private final static String kTYPE_OF_COL_Teamid = "VARCHAR(36)";
	private final static String kTYPE_OF_COL_Teamtype = "INTEGER";
	
	

	// AllTeamsId
	public static final UUID AllTeamsId = UUID.fromString("aa000000-bb00-cc00-dd0e-e000000000ff");
	
	public static Uri DataUri(Context oContext) {
		return(cContentProvider.getUriFor(oContext, kNAME_OF_TABLE));
	}
	
	//////////////////////////////////////////////////
	//					Variables
	//////////////////////////////////////////////////
	private cTeam moPristineCopy;
	public String Name = null;
	public UUID Parent = null;
	/**
	 * Starts as a fresh random UUID so a new team has a key before its first save; it is also what
	 * getLocalId returns.
	 */
	private UUID mguidTeamid = UUID.randomUUID();
	public eTeamtypeEnumerator Teamtype = null;
	
	
	//////////////////////////////////////////////////
	//					Properties
	//////////////////////////////////////////////////
	@Override
	public UUID getLocalId() {
		return(mguidTeamid);
	}

	public UUID getTeamid() {
		return(mguidTeamid);
	}
	
	public void setTeamid(UUID value) {
		mguidTeamid = value;
	}


	//////////////////////////////////////////////////
	//					Overrides
	//////////////////////////////////////////////////
	@Override
	protected int getWSMajorVersion() {
		return(kWEBSERVICE_MAJOR_VERSION);
	}

	@Override
	protected int getWSMinorVersion() {
		return(kWEBSERVICE_MINOR_VERSION);
	}
	
	@Override
	protected String getLogicalName() {
		return(kNAME_OF_TABLE);
	}

	
	//////////////////////////////////////////////////
	//					Constructors
	//////////////////////////////////////////////////
	public cTeam(Cursor oCursor) throws ParseException {
		this();
		// The cursor must already be positioned on the wanted row; this constructor does not move
		// it.
		LoadFromCursor(oCursor);
	}

	public cTeam() {
		moPristineCopy = null;
	}

	//////////////////////////////////////////////////
	//					Private Methods
	//////////////////////////////////////////////////
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
		
		// Each column is optional: if it is absent from the projection or SQL NULL, the field
		// becomes null, including the team id, which replaces the constructor's random UUID.
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Name) == -1)
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
			this.Name = null;
		} else {
			this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Parent) == -1)
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Parent))) {
			this.Parent = null;
		} else {
			// UUID.fromString throws IllegalArgumentException if the stored text is not a
			// well-formed UUID.
			this.Parent = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Parent)));
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Teamid) == -1)
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Teamid))) {
			this.mguidTeamid = null;
		} else {
			this.mguidTeamid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Teamid)));
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Teamtype) == -1)
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Teamtype))) {
			this.Teamtype = null;
		} else {
			// An unrecognised stored code becomes UNKNOWN rather than null, so a row holding 7
			// reads back as UNKNOWN and is written back as -1 on the next save.
			this.Teamtype = eTeamtypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Teamtype)));
		}

	}

	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
		int intRowUpdated;
		long lngRowID;
		ContentValues oRow;
		cTeam oPristine;
		eSyncOperationType enumResult;
		
		// keep the stored state so later JSON output can send only the changed attributes
		oPristine = new cTeam();
		// The snapshot is read into a separate object so this instance's edited fields are not
		// overwritten; a null team id would fail here, because LoadFromDatabase calls toString on
		// it.
		if( oPristine.LoadFromDatabase(mguidTeamid, oDatabase) ) {
			moPristineCopy = oPristine;
		} else {
			moPristineCopy = null;
		}
		
		oRow = this.toContentValues();
		
		// Update first, keyed on LocalId; zero affected rows (no such row, or a conflict ignored
		// by CONFLICT_IGNORE) sends control to the insert, so the result is UPDATE for an existing
		// row and INSERT for a new one.
		intRowUpdated = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oRow, "LocalId=?", new String[] { String.valueOf(mguidTeamid) }, SQLiteDatabase.CONFLICT_IGNORE);
		if( intRowUpdated < 1 ) {
			lngRowID = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oRow);
			if( lngRowID >= 0 ) {
				enumResult = eSyncOperationType.INSERT;
			} else {
				enumResult = eSyncOperationType.UNKNOWN;
			}
		} else {
			enumResult = eSyncOperationType.UPDATE;
		}
		return(enumResult);
	}
	
	/**
	 * The team id is written twice, as LocalId and as teamid, so both columns always hold the same
	 * value; nulls are put explicitly so an update clears the column instead of leaving the old
	 * value.
	 */
	protected ContentValues toContentValues() {
		ContentValues oRow = new ContentValues();
		if( this.mguidTeamid == null ) {
			oRow.putNull("LocalId");
		} else {
			oRow.put("LocalId", this.mguidTeamid.toString());
		}

		if( this.Name == null ) {
			oRow.putNull(kNAME_OF_COL_Name);
		} else {
			oRow.put(kNAME_OF_COL_Name, this.Name);
		}
		if ( this.Parent == null ) {
			oRow.putNull(kNAME_OF_COL_Parent);
		} else {
			oRow.put(kNAME_OF_COL_Parent, this.Parent.toString());
		}
		if ( this.mguidTeamid == null ) {
			oRow.putNull(kNAME_OF_COL_Teamid);
		} else {
			oRow.put(kNAME_OF_COL_Teamid, this.mguidTeamid.toString());
		}
		if ( this.Teamtype == null ) {
			oRow.putNull(kNAME_OF_COL_Teamtype);
		} else {
			oRow.put(kNAME_OF_COL_Teamtype, this.Teamtype.getEnumID());
		}
		return oRow;
	}

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		int intDeleted;
		// Returns true only when at least one row with this LocalId was removed.
		intDeleted = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(this.mguidTeamid) });
		return(intDeleted > 0);
	}

	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
		boolean blnLoaded;
		Cursor oCursor;

		// A null projection returns every column, including LocalId, which LoadFromCursor does not
		// read.
		oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null);
		blnLoaded = this.LoadFromDatabase(oCursor);

		return(blnLoaded);
	}
	
	
	/**
	 * Only the first row is used, and the cursor is closed in every case, including when
	 * LoadFromCursor throws, so callers must not use it afterwards; a null or empty cursor yields
	 * false.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		boolean blnLoaded;

		try {
			if ((oCursor == null) || (oCursor.getCount() == 0)) {
				blnLoaded = false;
			} else {
				oCursor.moveToFirst();
				if (oCursor.isAfterLast()) {
					blnLoaded = false;
				} else {
					LoadFromCursor(oCursor);
					blnLoaded = true;
				}
			}
		} finally {
			if (oCursor != null) {
				oCursor.close();
			}
		}

		return(blnLoaded);
	}

	
	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}
	
	

	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
		// The entity must carry an "id" string or getString throws JSONException; team type
		// accepts either the numeric code or the name, and an unmatched value becomes null here,
		// unlike the cursor path's UNKNOWN.
		mguidTeamid = UUID.fromString(oEntity.getString("id"));
		this.Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
		this.Parent = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Parent);
		this.Teamtype = eTeamtypeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Teamtype));
	}

	
	/**
	 * With blnFull set, or with no snapshot, all four attributes are written; otherwise only those
	 * differing from the snapshot are, so after saving an existing row where only Name changed,
	 * the output holds just name.
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
		if( blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Name, this.Name) ) {
			if( this.Name == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, this.Name);
			}
		}
		if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Parent, this.Parent) ) {
			if( this.Parent == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Parent);
			} else {
				// Parent is written as a reference to another record in the team table, not as a
				// plain string.
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Parent, this.Parent.toString(), kNAME_OF_TABLE);
			}
		}
		if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getTeamid(), this.getTeamid()) ) {
			if ( this.getTeamid() == null ) {
				// A null team id is sent as a fixed UUID string instead of a JSON null.
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Teamid, "00000000-0000-0000-0000-000000000000");
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Teamid, this.getTeamid().toString());
			}
		}
		if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Teamtype, this.Teamtype) ) {
			if ( this.Teamtype == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Teamtype);
			} else {
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Teamtype, String.valueOf(this.Teamtype.getEnumID()));
			}
		}
	}

	
	public static cTeam Load(UUID guidLocalId, Context oContext) throws Exception {
		// The manager fills the fresh cTeam passed in, and the result is cast back to cTeam.
		return((cTeam)(cDatabaseManager.getInstance().Load(guidLocalId, new cTeam(), oContext)));
	}


	/**
	 * Creates the table if it doesn't exist; if it does exist then it loads its schema and, for every column
	 * in the coded class that doesn't exist in the table, it creates it.
	 * It never removes unwanted columns, it just adds the missing ones.
	 * 
	 * @param oDatabase
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) throws RuntimeException {
		Cursor oCursor;
		oCursor = null;
		try {
			//check that there is such a table
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
			if (oCursor == null || oCursor.getCount() == 0) {
				Log.d(TAG,"Table does not exist");
				//nope there isn't so create it
				if (oCursor != null) {
					oCursor.close();
				}
				
				// LocalId is the primary key; column order here differs from kALL_COLS, which does
				// not matter because every read looks columns up by name.
				oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" + "LocalId" + " VARCHAR(36) PRIMARY KEY , " + kNAME_OF_COL_Teamid + " VARCHAR(36), " +  kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + "  , " + kNAME_OF_COL_Parent + " " + kTYPE_OF_COL_Parent + "  , " + kNAME_OF_COL_Teamtype + " " + kTYPE_OF_COL_Teamtype + "  )");
			} else {
				//it does exist so make sure that is has all the proper columns
				//first get the list of columns
				oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if (oCursor != null && oCursor.getCount() > 0) {
					//go through each of this class' columns and make sure there is one in the crrent table
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Parent, kTYPE_OF_COL_Parent);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Teamid, kTYPE_OF_COL_Teamid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Teamtype, kTYPE_OF_COL_Teamtype);
				}
			}
		} finally {
			if (oCursor != null) {
				oCursor.close();
			}
		}
	}
	
	
}
