/*
 * Maps rows of the inno_sampleauditperiod SQLite table to objects with public fields, and converts
 * them to and from cursors, ContentValues and JSON entities. Data comes in through LoadFromCursor,
 * from a database row, or LoadFromEntity, from a JSON entity; it goes out through toContentValues.
 * SaveToDatabase first reloads the stored row into moPristineCopy, then tries an update keyed on
 * LocalId and falls back to an insert, reporting which one happened as an eSyncOperationType.
 * CreateTableIfMissing must run before any read or write: it creates the table, or adds columns an
 * older table lacks. Three nested enums translate the stored integer codes to named values and
 * back.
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
 * Overrides the aDatabaseTable hooks for loading, saving, deleting and JSON parsing, and keys
 * every row by a LocalId column that always holds the same text as the sample audit period id.
 */
public class cSampleAuditPeriod extends aDatabaseTable {
	private static final String TAG = "cSampleAuditPeriod";
	/**
	 * These are the values returned by getWSMajorVersion and getWSMinorVersion.
	 */
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;
	
	/**
	 * Used as the table name in SQL, as the lookup key in sqlite_master and for the content
	 * provider Uri.
	 */
	public static final String kNAME_OF_TABLE = "inno_sampleauditperiod";
	
	/**
	 * Each column name serves as the cursor column, the ContentValues key, the CREATE/ALTER column
	 * name and the JSON attribute key read in LoadFromEntity.
	 */
	public static final String kNAME_OF_COL_SampleAuditPeriodId = "inno_sampleauditperiodid";
	public static final String kNAME_OF_COL_LocationId = "inno_locationid";
	public static final String kNAME_OF_COL_Owningteam = "owningteam";
	public static final String kNAME_OF_COL_StartDate = "inno_startdate";
	public static final String kNAME_OF_COL_Enddate = "inno_enddate";
	public static final String kNAME_OF_COL_Auditcount = "inno_auditcount";
	public static final String kNAME_OF_COL_TargetAuditCount = "inno_targetauditcount";
	public static final String kNAME_OF_COL_Statecode = "statecode";
	public static final String kNAME_OF_COL_Statuscode = "statuscode";
	public static final String kNAME_OF_COL_SampleAuditBehaviour = "inno_sampleauditbehaviour";
	
	/**
	 * These SQL types are used both in CREATE TABLE and when adding missing columns. VARCHAR(36)
	 * fits the 36-character text form of a UUID.
	 */
	private static final String kTYPE_OF_COL_SampleAuditPeriodId = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_LocationId = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_OwningTeamId = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_StartDate = "NUMERIC";
	private static final String kTYPE_OF_COL_EndDate = "NUMERIC";
	private static final String kTYPE_OF_COL_AuditCount = "INTEGER";
	private static final String kTYPE_OF_COL_TargetAuditCount = "INTEGER";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	private static final String kTYPE_OF_COL_Statuscode = "INTEGER";
	private static final String kTYPE_OF_COL_SampleAuditBehaviour = "INTEGER";
	
	/**
	 * Projection returned by getAllColumns. The "rowid _id" entry exposes SQLite's rowid under the
	 * name _id, which Android cursor adapters require. LocalId itself is not projected.
	 */
	protected static final String[] kALL_COLS = new String[] {
		kNAME_OF_COL_Auditcount,
		kNAME_OF_COL_SampleAuditPeriodId,
		kNAME_OF_COL_Enddate,
		kNAME_OF_COL_LocationId,
		kNAME_OF_COL_StartDate,
		kNAME_OF_COL_TargetAuditCount,
		kNAME_OF_COL_Owningteam,
		kNAME_OF_COL_Statecode,
		kNAME_OF_COL_Statuscode,
		kNAME_OF_COL_SampleAuditBehaviour,
		"rowid _id"
	};
	
	/**
	 * Set by SaveToDatabase to the row as it was stored before the save, or to null when no stored
	 * row had this id.
	 */
	private cSampleAuditPeriod moPristineCopy = null;
	
	/**
	 * Leaves the random id from the field initializer in place, so a new record has a key before
	 * it is first saved.
	 */
	public cSampleAuditPeriod() {
	}
	
	//==--  Data Uri --=============================================================================
	public static Uri DataUri(Context oContext) {
		// Resolved by cContentProvider from the table name, so this Uri and the SQL table stay in
		// step.
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}
	
	//==--  Local identity --=======================================================================
	@Override
	public UUID getLocalId() {
		// The same UUID is written to both LocalId and inno_sampleauditperiodid, so the local and
		// record ids cannot drift apart.
		return mguidSampleAuditPeriodId;
	}
	
	public UUID getSampleAuditPeriodId() {
		return mguidSampleAuditPeriodId;
	}
	
	public void setSampleAuditPeriodId(UUID guidSampleAuditPeriodId) {
		mguidSampleAuditPeriodId = guidSampleAuditPeriodId;
	}
	
	/**
	 * Initialised at construction time. LoadFromCursor overwrites it, and sets it to null when the
	 * cursor lacks the id column or holds NULL there.
	 */
	private UUID mguidSampleAuditPeriodId = UUID.randomUUID();
	
	//==--  Properties  --==========================================================================
	public eStatecodeEnumerator Statecode = null;
	public eStatuscodeEnumerator Statuscode = null;
	
	public eSampleAuditBehaviourEnumerator SampleAuditBehaviour = null;
	public Date EndDate = null;
	public Date StartDate = null;
	public UUID LocationId = null;
	public UUID OwningTeam = null;
	/**
	 * The counts default to 0, and both load paths put 0 back rather than null when a value is
	 * missing.
	 */
	public Integer TargetAuditCount = 0;
	public Integer AuditCount = 0;

	//==--  Creation --=============================================================================
	public cSampleAuditPeriod(Cursor oCursor) throws ParseException {
		// this() runs first, but LoadFromCursor then replaces every field, the random id included.
		this();
		this.LoadFromCursor(oCursor);
	}
	
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
		
		// Each field is read only when the cursor has the column and it is not NULL; otherwise the
		// field is reset, so a reused object keeps no stale value. For example, a cursor projected
		// without inno_locationid leaves LocationId null.
		if ((oCursor.getColumnIndex(kNAME_OF_COL_SampleAuditPeriodId) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodId))) {
			// UUID.fromString throws IllegalArgumentException if the stored text is not a
			// well-formed UUID.
			this.mguidSampleAuditPeriodId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodId)));
		} else {
			mguidSampleAuditPeriodId = null;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_LocationId) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationId))) {
			this.LocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationId)));
		} else {
			LocationId = null;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Owningteam) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam))) {
			this.OwningTeam = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));
		} else {
			OwningTeam = null;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Owningteam) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam))) {
			this.OwningTeam = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));
		} else {
			OwningTeam = null;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_StartDate) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_StartDate))) {
			// Dates are stored as text made by mDateToString and parsed back with mStringToDate; a
			// ParseException propagates to the caller.
			this.StartDate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_StartDate)));
		} else {
			StartDate = null;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Enddate) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Enddate))) {
			this.EndDate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Enddate)));
		} else {
			this.EndDate = null;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Auditcount) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditcount))) {
			this.AuditCount = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditcount));
		} else {
			AuditCount = 0;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_TargetAuditCount) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TargetAuditCount))) {
			this.TargetAuditCount = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TargetAuditCount));
		} else {
			TargetAuditCount = 0;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
			// getByEnumID maps an id with no matching member to UNKNOWN rather than null; for
			// example, a stored 5 loads as UNKNOWN. Only SQL NULL gives null.
			this.Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		} else {
			Statecode = null;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Statuscode) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode))) {
			this.Statuscode = eStatuscodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)));
		} else {
			Statuscode = null;
		}
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_SampleAuditBehaviour) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditBehaviour))) {
			this.SampleAuditBehaviour = eSampleAuditBehaviourEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditBehaviour)));
		} else {
			SampleAuditBehaviour = null;
		}
	}

	@Override
	public void SaveWithoutOperationQueue(Context oContext) throws Exception {
		super.SaveWithoutOperationQueue(oContext);
	}
	
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
		// The stored row is loaded into a separate instance, so the field values about to be saved
		// are not overwritten.
		cSampleAuditPeriod oPristineCopy = new cSampleAuditPeriod();
		
		//-- keep the stored version of the record, if there is one
		if (oPristineCopy.LoadFromDatabase(mguidSampleAuditPeriodId, oDatabase)) {
			moPristineCopy = oPristineCopy;
		} else {
			moPristineCopy = null;
		}
		
		ContentValues contentValues = toContentValues();

		//--
		//-- Try to update the local database
		//--
		int iResult = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, contentValues, "LocalId=?", new String[] {String.valueOf(mguidSampleAuditPeriodId)}, SQLiteDatabase.CONFLICT_IGNORE);

		//--
		//-- If this failed, try to create it.
		//--
		if (iResult < 1) {
			// insertOrThrow raises an SQLException on failure, so UNKNOWN is returned only for a
			// negative row id.
			long lRowId = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, contentValues);
			
			if (lRowId >= 0) {
				return eSyncOperationType.INSERT;
			} else {
				return eSyncOperationType.UNKNOWN;
			}
			
		} else {
			// One or more rows matched LocalId, so the record already existed and was updated in
			// place.
			return eSyncOperationType.UPDATE;
		}
	}
	
	/** Returns a contentvalues set containing the current values. */
	protected ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		
		// LocalId is the primary key that update, delete and load all match on, so it must hold
		// the same text as the id column below.
		if (mguidSampleAuditPeriodId == null) {
			contentValues.putNull("LocalId");
		} else {
			contentValues.put("LocalId", mguidSampleAuditPeriodId.toString());
		}
		
		if (mguidSampleAuditPeriodId == null) {
			contentValues.putNull(kNAME_OF_COL_SampleAuditPeriodId);
		} else {
			contentValues.put(kNAME_OF_COL_SampleAuditPeriodId, mguidSampleAuditPeriodId.toString());
		}

		if (LocationId == null) {
			contentValues.putNull(kNAME_OF_COL_LocationId);
		} else {
			contentValues.put(kNAME_OF_COL_LocationId, LocationId.toString());
		}
		
		if (OwningTeam == null) {
			contentValues.putNull(kNAME_OF_COL_Owningteam);
		} else {
			contentValues.put(kNAME_OF_COL_Owningteam, OwningTeam.toString());
		}
		
		if (this.StartDate == null) {
			contentValues.putNull(kNAME_OF_COL_StartDate);
		} else {
			contentValues.put(kNAME_OF_COL_StartDate, mDateToString(this.StartDate));
		}
		
		if (this.EndDate == null) {
			contentValues.putNull(kNAME_OF_COL_Enddate);
		} else {
			contentValues.put(kNAME_OF_COL_Enddate, mDateToString(this.EndDate));
		}
		
		// The counts are put as decimal text; because the column has INTEGER affinity, SQLite
		// stores "3" as the integer 3, and getInt reads it back.
		if (AuditCount == null) {
			contentValues.putNull(kNAME_OF_COL_Auditcount);
		} else {
			contentValues.put(kNAME_OF_COL_Auditcount, AuditCount.toString());
		}
		
		if (TargetAuditCount == null) {
			contentValues.putNull(kNAME_OF_COL_TargetAuditCount);
		} else {
			contentValues.put(kNAME_OF_COL_TargetAuditCount, TargetAuditCount.toString());
		}
		
		if (Statecode == null) {
			contentValues.putNull(kNAME_OF_COL_Statecode);
		} else {
			// Enums are stored as their ids, not their names. For example, Statecode INACTIVE is
			// stored as 1 and comes back through getByEnumID(1).
			contentValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
		}
		
		if (Statuscode == null) {
			contentValues.putNull(kNAME_OF_COL_Statuscode);
		} else {
			contentValues.put(kNAME_OF_COL_Statuscode, Statuscode.getEnumID());
		}
		
		if (SampleAuditBehaviour == null) {
			contentValues.putNull(kNAME_OF_COL_SampleAuditBehaviour);
		} else {
			contentValues.put(kNAME_OF_COL_SampleAuditBehaviour, SampleAuditBehaviour.getEnumID());
		}
		
		return contentValues;
	}

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		// Deletes by LocalId and returns true only when at least one row was removed.
		int iResult = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] {String.valueOf(mguidSampleAuditPeriodId)});
		
		return (iResult > 0);
	}
	
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
		// A null column list selects every column. The cursor is handed on, and the overload below
		// closes it.
		Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] {guidLocalId.toString()}, null, null, null);
		
		return LoadFromDatabase(oCursor);
	}
	
	/**
	 * The finally block closes the cursor on every path, including a ParseException from
	 * LoadFromCursor. Only the first row is read, even if more rows match.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		try {
			// A null or empty cursor means no stored row, so the object's fields are left
			// unchanged.
			if ((oCursor == null) || (oCursor.getCount() == 0)) {
				return false;
			}
			
			oCursor.moveToFirst();
			
			if (!oCursor.isAfterLast()) {
				LoadFromCursor(oCursor);
				return true;
			} else {
				return false;
			}
		} finally {
			if (oCursor != null) {
				oCursor.close();
			}
		}
	}
	
	@Override
	public String[] getAllColumns() {
		// The returned array is the shared static instance, not a copy.
		return kALL_COLS;
	}
	
	//==--  JSON Parsing --=========================================================================
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
		// The id attribute is required: getString throws JSONException when it is absent, and
		// UUID.fromString throws when it is malformed.
		this.mguidSampleAuditPeriodId = UUID.fromString(oEntity.getString("id"));
		this.LocationId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_LocationId);
		this.OwningTeam = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Owningteam);
		
		
		// A missing or negative count becomes 0. For example, -3 gives 0, while 7 is kept.
		Integer iAuditCount = mGetAttributeValueInt(oEntity, kNAME_OF_COL_Auditcount);
		
		if (iAuditCount == null) {
			iAuditCount = 0;
		} else {
			if (iAuditCount < 0) {
				iAuditCount = 0;
			}
		}
		
		this.AuditCount = iAuditCount;
		
		// The same local variable is reused for the target count, with the same clamping.
		iAuditCount = mGetAttributeValueInt(oEntity, kNAME_OF_COL_TargetAuditCount);
		
		if (iAuditCount == null) {
			iAuditCount = 0;
		} else {
			if (iAuditCount < 0) {
				iAuditCount = 0;
			}
		}
		
		this.TargetAuditCount = iAuditCount;
		
		this.StartDate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_StartDate);
		this.EndDate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Enddate);
		// The codes arrive as strings; parseOrNull accepts either a numeric id or a member name,
		// and returns null for an empty or unmatched value.
		this.Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
		this.Statuscode = eStatuscodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statuscode));
		this.SampleAuditBehaviour = eSampleAuditBehaviourEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_SampleAuditBehaviour));
	}
	
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
	}
	
	@Override
	protected String getLogicalName() {
		// The logical name is the same string as the table name.
		return "inno_sampleauditperiod";
	}
	
	@Override
	protected int getWSMajorVersion() {
		return kWEBSERVICE_MAJOR_VERSION;
	}
	
	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}
	
	//==--  Statics  --=============================================================================
	/** Loads a single instance of cSampleAuditPeriod by LocalId from the database. */
	public static cSampleAuditPeriod Load(UUID guidLocalId, Context oContext) throws Exception {
		// cDatabaseManager is given an empty instance to fill, and the result is cast back to this
		// type.
		return (cSampleAuditPeriod) cDatabaseManager.getInstance().Load(guidLocalId, new cSampleAuditPeriod(), oContext);
	}

	/** Creates the table if it does not already exist, otherwise adds any missing columns. */
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
		
		Cursor oCurCheckTable = null;
		Cursor oCurFindField = null;
		
		try {
			// The table name is bound as a parameter; a count of 0 means the table has not been
			// created yet.
			oCurCheckTable = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] {kNAME_OF_TABLE});
			
			if ((oCurCheckTable == null) || (oCurCheckTable.getCount() == 0)) {
				Log.d(TAG, "Table does not exist");

				// The cursor is closed as soon as it has been read; the finally block covers the
				// paths where an exception is thrown before this point.
				if (oCurCheckTable != null) {
					oCurCheckTable.close();
				}

				// LocalId is created as the primary key, ahead of all other columns, and is the
				// column that update, delete and load match on.
				oDatabase.execSQL( ""
						+ "CREATE TABLE " + kNAME_OF_TABLE + " ("
						+"LocalId " + "VARCHAR(36)" + " PRIMARY KEY "
						+", " + kNAME_OF_COL_SampleAuditPeriodId + " " + kTYPE_OF_COL_SampleAuditPeriodId + ""
						+", " + kNAME_OF_COL_LocationId + " " + kTYPE_OF_COL_LocationId + " " + " "
						+", " + kNAME_OF_COL_Owningteam + " " + kTYPE_OF_COL_OwningTeamId + " " + " "
						+", " + kNAME_OF_COL_Auditcount + " " + kTYPE_OF_COL_AuditCount + " " + " "
						+", " + kNAME_OF_COL_TargetAuditCount + " " + kTYPE_OF_COL_TargetAuditCount + " " + " "
						+", " + kNAME_OF_COL_StartDate + " " + kTYPE_OF_COL_StartDate + " " + " "
						+", " + kNAME_OF_COL_Enddate + " " + kTYPE_OF_COL_EndDate + " " + " "
						+", " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + " " + " "
						+", " + kNAME_OF_COL_Statuscode + " " + kTYPE_OF_COL_Statuscode + " " + " "
						+", " + kNAME_OF_COL_SampleAuditBehaviour + " " + kTYPE_OF_COL_SampleAuditBehaviour + " " + " "
						+")");
			} else {
				if (oCurCheckTable != null) {
					oCurCheckTable.close();
				}

				oCurFindField = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if ((oCurFindField != null) && (oCurFindField.getCount() > 0)) {
					// Only absent columns are added, so existing rows and their data survive a
					// schema change; LocalId is not checked here.
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_SampleAuditPeriodId, kTYPE_OF_COL_SampleAuditPeriodId);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_LocationId, kTYPE_OF_COL_LocationId);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_Owningteam, kTYPE_OF_COL_OwningTeamId);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_StartDate, kTYPE_OF_COL_StartDate);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_Enddate, kTYPE_OF_COL_EndDate);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_Auditcount, kTYPE_OF_COL_AuditCount);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_TargetAuditCount, kTYPE_OF_COL_TargetAuditCount);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_Statuscode, kTYPE_OF_COL_Statuscode);
					mCreateColumnIfMissing(oDatabase, oCurFindField, kNAME_OF_TABLE, kNAME_OF_COL_SampleAuditBehaviour, kTYPE_OF_COL_SampleAuditBehaviour);
				}
			}
		} finally {
			if (oCurFindField != null) {
				oCurFindField.close();
			}
			
			if (oCurCheckTable != null) {
				oCurCheckTable.close();
			}
		}
	}
	
	


	//==--  Enumerators  --=========================================================================
	public static enum eStatecodeEnumerator {
		UNKNOWN(-1, "Unknown"),
		ACTIVE(0, "Active"),
		INACTIVE(1, "Inactive");
		
		private final int mintEnumID;
		private final String mstrName;
		
		eStatecodeEnumerator(int intEnumID, String strName) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}
		
		public int getEnumID() {
			return mintEnumID;
		}
		
		public String getEnumIdAsString() {
			return String.valueOf(mintEnumID);
		}
		
		public String getName() {
			return mstrName;
		}
		
		/**
		 * Linear search over the three members. For example, 0 gives ACTIVE and 9 gives UNKNOWN.
		 */
		public static eStatecodeEnumerator getByEnumID(int intEnumID) {
			for (eStatecodeEnumerator enumValue : eStatecodeEnumerator.values())
			{
				if (enumValue.getEnumID() == intEnumID)
				{
					return enumValue;
				}
			}
			
			return UNKNOWN;
		}
		
		/**
		 * The match is case-sensitive, so "active" gives UNKNOWN while "Active" gives ACTIVE.
		 */
		public static eStatecodeEnumerator getByName(String strName) {
			for (eStatecodeEnumerator enumValue : eStatecodeEnumerator.values())
			{
				if (enumValue.getName().equals(strName))
				{
					return enumValue;
				}
			}
			
			return UNKNOWN;
		}
		
		/**
		 * Text that parses as an int is matched by id first; if no id matches, the name search
		 * also fails and the result is null. Non-numeric text prints a stack trace and is then
		 * matched by name. For example, "1" gives INACTIVE, "7" gives null, "Active" gives ACTIVE
		 * and "Foo" gives null.
		 */
		public static eStatecodeEnumerator parseOrNull(String strData) {
			if (TextUtils.isEmpty(strData)) {
				return null;
			}
			
			try {
				int iEnumId = Integer.parseInt(strData);
				
				for (eStatecodeEnumerator enumValue : eStatecodeEnumerator.values())
				{
					if (enumValue.getEnumID() == iEnumId)
					{
						return enumValue;
					}
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			
			for (eStatecodeEnumerator enumValue : eStatecodeEnumerator.values())
			{
				if (enumValue.getName().equals(strData)) {
					return enumValue;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * The ids differ from eStatecodeEnumerator: here ACTIVE is 1 and INACTIVE is 2, so the same
	 * number means different states in the two columns.
	 */
	public static enum eStatuscodeEnumerator {
		UNKNOWN(-1, "Unknown"),
		ACTIVE(1, "Active"),
		INACTIVE(2, "Inactive");
		
		private final int mintEnumID;
		private final String mstrName;
		
		eStatuscodeEnumerator(int intEnumID, String strName) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}
		
		public int getEnumID() {
			return mintEnumID;
		}
		
		public String getEnumIdAsString() {
			return String.valueOf(mintEnumID);
		}
		
		public String getName() {
			return mstrName;
		}
		
		/**
		 * An id with no matching member, such as 0, gives UNKNOWN.
		 */
		public static eStatuscodeEnumerator getByEnumID(int intEnumID) {
			for (eStatuscodeEnumerator enumValue : eStatuscodeEnumerator.values())
			{
				if (enumValue.getEnumID() == intEnumID)
				{
					return enumValue;
				}
			}
			
			return UNKNOWN;
		}
		
		public static eStatuscodeEnumerator getByName(String strName) {
			for (eStatuscodeEnumerator enumValue : eStatuscodeEnumerator.values())
			{
				if (enumValue.getName().equals(strName))
				{
					return enumValue;
				}
			}
			
			return UNKNOWN;
		}
		
		/**
		 * Same lookup order as the state code parser: empty gives null, then a match by id, then a
		 * match by exact name, otherwise null.
		 */
		public static eStatuscodeEnumerator parseOrNull(String strData) {
			if (TextUtils.isEmpty(strData)) {
				return null;
			}
			
			try {
				int iEnumId = Integer.parseInt(strData);
				
				for (eStatuscodeEnumerator enumValue : eStatuscodeEnumerator.values())
				{
					if (enumValue.getEnumID() == iEnumId)
					{
						return enumValue;
					}
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			
			for (eStatuscodeEnumerator enumValue : eStatuscodeEnumerator.values())
			{
				if (enumValue.getName().equals(strData)) {
					return enumValue;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * The stored ids are the large integers listed here, and the fallback member is named UNKNOW.
	 */
	public static enum eSampleAuditBehaviourEnumerator {
		UNKNOW(-1, "Unknow"),
		PERFORM_OVER_MULTIPLE_AUDIT_SESSIONS(341380000, "PerformovermultipleAuditSessions"),
		PERFORM_WITHIN_SINGLE_AUDIT_SESSION(341380001, "PerformwithinsingleAuditSession");
		
		private final int mintEnumID;
		private final String mstrName;
		
		eSampleAuditBehaviourEnumerator(int intEnumID, String strName) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}
		
		public int getEnumID() {
			return mintEnumID;
		}
		
		public String getEnumIdAsString() {
			return String.valueOf(mintEnumID);
		}
		
		public String getName() {
			return mstrName;
		}
		
		/**
		 * An id with no matching member gives UNKNOW, not null.
		 */
		public static eSampleAuditBehaviourEnumerator getByEnumID(int intEnumID) {
			for (eSampleAuditBehaviourEnumerator enumValue : eSampleAuditBehaviourEnumerator.values())
			{
				if (enumValue.getEnumID() == intEnumID)
				{
					return enumValue;
				}
			}
			
			return UNKNOW;
		}
		
		public static eSampleAuditBehaviourEnumerator getByName(String strName) {
			for (eSampleAuditBehaviourEnumerator enumValue : eSampleAuditBehaviourEnumerator.values())
			{
				if (enumValue.getName().equals(strName))
				{
					return enumValue;
				}
			}
			
			return UNKNOW;
		}
		
		/**
		 * A numeric string such as "341380001" gives PERFORM_WITHIN_SINGLE_AUDIT_SESSION. A name
		 * must match exactly, as in "PerformovermultipleAuditSessions"; anything else gives null.
		 */
		public static eSampleAuditBehaviourEnumerator parseOrNull(String strData) {
			if (TextUtils.isEmpty(strData)) {
				return null;
			}
			
			try {
				int iEnumId = Integer.parseInt(strData);
				
				for (eSampleAuditBehaviourEnumerator enumValue : eSampleAuditBehaviourEnumerator.values())
				{
					if (enumValue.getEnumID() == iEnumId)
					{
						return enumValue;
					}
				}
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			
			for (eSampleAuditBehaviourEnumerator enumValue : eSampleAuditBehaviourEnumerator.values())
			{
				if (enumValue.getName().equals(strData)) {
					return enumValue;
				}
			}
			
			return null;
		}
	}
}
