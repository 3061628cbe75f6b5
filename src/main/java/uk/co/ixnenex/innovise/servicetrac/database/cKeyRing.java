/*
 * Maps key ring records between an SQLite table, Android cursors, server JSON entities and
 * outgoing JSON attribute text. CreateTableIfMissing builds the table or adds any missing columns.
 * LoadFromCursor and toContentValues convert between the public fields and column values, and
 * SaveToDatabase first reloads the stored row as a pristine copy, then updates or inserts.
 * EntityAttributesJSON later compares the fields against that pristine copy, so unless a full send
 * is asked for, only changed attributes are written. One UUID serves as both the local primary key
 * and the key ring id, and the nested enum converts state codes between integers, names and text.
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
 * Extends the base table class, which supplies the helpers called here without qualification, such
 * as mCreateColumnIfMissing, the mJsonFormat methods and the date converters.
 */
public class cKeyRing extends aDatabaseTable
{
	// constants
	private static final String TAG = "cKeyRing";
	
	/**
	 * The table name is also returned as the logical name and used to build the content URI in
	 * DataUri.
	 */
	public static final String kNAME_OF_TABLE = "inno_keyring";
	
	/**
	 * These column names are also the JSON attribute names, read in LoadFromEntity and written in
	 * EntityAttributesJSON.
	 */
	public static final String kNAME_OF_COL_LastAuditDate = "inno_lastauditdate";
	public static final String kNAME_OF_COL_KeyRingId = "inno_keyringid";
	public static final String kNAME_OF_COL_ImageUrl = "inno_imageurl";
	public static final String kNAME_OF_COL_KeyCaseId = "inno_keycaseid";
	public static final String kNAME_OF_COL_Name = "inno_name";
	public static final String kNAME_OF_COL_HookNumber = "inno_hooknumber";
	public static final String kNAME_OF_COL_SealId = "inno_sealid";
	public static final String kNAME_OF_COL_Statecode = "statecode";
	public static final String kNAME_OF_COL_SealBroken = "inno_sealbroken";
	public static final String kNAME_OF_COL_SealIdPrevious = "inno_sealidprevious";
	public static final String kNAME_OF_COL_LastComment = "inno_lastcomment";
	public static final String kNAME_OF_COL_OverriddenModifiedOn = "inno_overriddenmodifiedon";
	
	/**
	 * The SQL types are used both in CREATE TABLE and when adding missing columns; the NUMERIC
	 * date columns receive the text produced by mDateToString.
	 */
	private static final String kTYPE_OF_COL_LastAuditDate = "NUMERIC";
	private static final String kTYPE_OF_COL_KeyRingId = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_ImageUrl = "TEXT";
	private static final String kTYPE_OF_COL_KeyCaseId = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Name = "TEXT";
	private static final String kTYPE_OF_COL_HookNumber = "TEXT";
	private static final String kTYPE_OF_COL_SealId = "TEXT";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	private static final String kTYPE_OF_COL_SealBroken = "NUMERIC";
	private static final String kTYPE_OF_COL_SealIdPrevious = "TEXT";
	private static final String kTYPE_OF_COL_LastComment = "TEXT";
	private static final String kTYPE_OF_COL_OverriddenModifiedOn = "NUMERIC";

	/**
	 * This is the projection returned by getAllColumns; the last entry exposes SQLite's implicit
	 * rowid under the name _id, the column Android's CursorAdapter requires.
	 */
	protected static final String[] kALL_COLS = 
	{
		cKeyRing.kNAME_OF_COL_LastAuditDate,
		cKeyRing.kNAME_OF_COL_KeyRingId,
		cKeyRing.kNAME_OF_COL_ImageUrl,
		cKeyRing.kNAME_OF_COL_KeyRingId,
		cKeyRing.kNAME_OF_COL_KeyCaseId,
		cKeyRing.kNAME_OF_COL_Name,
		cKeyRing.kNAME_OF_COL_HookNumber,
		cKeyRing.kNAME_OF_COL_SealId,
		cKeyRing.kNAME_OF_COL_Statecode,
		cKeyRing.kNAME_OF_COL_SealBroken,
		cKeyRing.kNAME_OF_COL_SealIdPrevious,
		cKeyRing.kNAME_OF_COL_LastComment,
		cKeyRing.kNAME_OF_COL_OverriddenModifiedOn,
		"rowid _id"
	};

	/**
	 * These are reported through getWSMajorVersion and getWSMinorVersion.
	 */
	private final static int kWEBSERVICE_MAJOR_VERSION = 0;
	private final static int kWEBSERVICE_MINOR_VERSION = 0;
	
	/**
	 * The provider builds the content URI from the table name.
	 */
	public static Uri DataUri(Context oContext) { return cContentProvider.getUriFor(oContext, cKeyRing.kNAME_OF_TABLE); }

	// members
	private cKeyRing moPristineCopy = null;
	/**
	 * A new instance gets a random id. LoadFromCursor and LoadFromEntity replace it, and
	 * LoadFromCursor sets it to null when the column is absent or NULL.
	 */
	private UUID mguidKeyRingId = UUID.randomUUID(); 	
	
	// attributes
	public eStatecodeEnumerator Statecode = null; /* an enumerator */	
	
	public String Name = null; /* a string */ 
	public String SealId = null; /* a string */
	public String HookNumber = null; /* a string */ 
	/**
	 * This is private with no setter, so only LoadFromCursor and LoadFromEntity assign it.
	 */
	private Date LastAuditDate = null; /* a date, no setter */
	public String ImageUrl = null; /* a string */
	/**
	 * Like LastAuditDate, this is set only by the two load methods and is read back in
	 * toContentValues and EntityAttributesJSON.
	 */
	private UUID KeyCaseId = null; /* a uuid, no setter */
	/**
	 * It is stored as 1 or 0, and read back as true only when the stored integer is exactly 1.
	 */
	public Boolean SealBroken = null; /* a boolean (integer containing 0 or 1) */ 
	public String SealIdPrevious = null; /* a string */
	public Date OverriddenModifiedOn = null; /* a date */
	public String LastComment = null; /* a string */
	
	// static methods
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
        // One cursor variable serves both queries, so the finally block closes whichever cursor is
        // open at the time.
        Cursor oCursor = null;
		try
		{
	    	// This is a bound-parameter lookup in sqlite_master; zero rows means the table does
	    	// not exist yet.
	    	oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] {kNAME_OF_TABLE});
	        if (oCursor == null || oCursor.getCount() == 0)
	        {
	        	Log.d(TAG, "Table does not exist");

	        	// LocalId is the primary key and holds the same UUID text as inno_keyringid. Every
	        	// other column is nullable and has no default.
	        	oDatabase.execSQL(
	        			"CREATE TABLE " + kNAME_OF_TABLE + " (" + 
                    	"LocalId VARCHAR(36) PRIMARY KEY , " + 
                    	cKeyRing.kNAME_OF_COL_KeyRingId + " " + kTYPE_OF_COL_KeyRingId + ", " + 
                    	cKeyRing.kNAME_OF_COL_KeyCaseId + " " + kTYPE_OF_COL_KeyCaseId + "  , " + 
                    	cKeyRing.kNAME_OF_COL_LastAuditDate + " " + kTYPE_OF_COL_LastAuditDate + "  , " + 
                    	cKeyRing.kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + "  , " + 
                    	cKeyRing.kNAME_OF_COL_HookNumber + " " + kTYPE_OF_COL_HookNumber + "  , " + 
                    	cKeyRing.kNAME_OF_COL_SealId + " " + kTYPE_OF_COL_SealId + "  , " + 
                    	cKeyRing.kNAME_OF_COL_ImageUrl + " " + kTYPE_OF_COL_ImageUrl + "  , " + 
                    	cKeyRing.kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  , " + 
                    	cKeyRing.kNAME_OF_COL_SealBroken + " " + kTYPE_OF_COL_SealBroken + "  , " + 
                    	cKeyRing.kNAME_OF_COL_SealIdPrevious + " " + kTYPE_OF_COL_SealIdPrevious + "  , " + 
                    	cKeyRing.kNAME_OF_COL_LastComment + " " + kTYPE_OF_COL_LastComment + "  , " + 
                    	cKeyRing.kNAME_OF_COL_OverriddenModifiedOn + " " + kTYPE_OF_COL_OverriddenModifiedOn + "  " + 
						")");
	        }
	    	else
	    	{
	    		// The first cursor is closed before the variable is reassigned, because the
	    		// finally block only closes the cursor the variable holds at the end.
	    		oCursor.close();
	    		oCursor = null;
	    		
	        	oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
	        	if (oCursor != null && oCursor.getCount() > 0)
	        	{
    				// add any new columns
    				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_KeyRingId, kTYPE_OF_COL_KeyRingId);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_KeyCaseId, kTYPE_OF_COL_KeyCaseId);
    				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_LastAuditDate, kTYPE_OF_COL_LastAuditDate);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
    				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_SealId, kTYPE_OF_COL_SealId);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_HookNumber, kTYPE_OF_COL_HookNumber);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_ImageUrl, kTYPE_OF_COL_ImageUrl);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_SealBroken, kTYPE_OF_COL_SealBroken);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_SealIdPrevious, kTYPE_OF_COL_SealIdPrevious);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_OverriddenModifiedOn, kTYPE_OF_COL_OverriddenModifiedOn);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, cKeyRing.kNAME_OF_COL_LastComment, kTYPE_OF_COL_LastComment);
	        	}
	    	}
		}
		finally
		{
			if (oCursor != null)
				oCursor.close();
		}
	}

	// properties (overrides or overridables)
	@Override
	protected String getLogicalName() { return kNAME_OF_TABLE; }
	
	@Override
	public UUID getLocalId() { return mguidKeyRingId; }	

	public UUID getKeyRingId() { return mguidKeyRingId; }	
	/**
	 * Local id and key ring id are one field, so setting it also changes the LocalId that
	 * SaveToDatabase, DeleteFromDatabase and LoadFromDatabase match on.
	 */
	public void setKeyRingId(UUID guidNewValue) { mguidKeyRingId = guidNewValue; }
	
	@Override
	public String[] getAllColumns() { return kALL_COLS; }
	
	@Override
	protected int getWSMajorVersion() { return kWEBSERVICE_MAJOR_VERSION; }
	
	@Override
	protected int getWSMinorVersion() { return kWEBSERVICE_MINOR_VERSION; }
	
	// constructor
	public cKeyRing()
	{
		// no NEED to do anything...
	}

	// constructor with cursor to load from
	public cKeyRing(Cursor oCursor) throws ParseException
	{
		// This chains to the empty constructor, then overwrites every field from the cursor's
		// current row, so the caller must position the cursor first.
		this();
		
		LoadFromCursor(oCursor);		
	}
	
	// implementation of abstract methods/overrides
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
        // Populate the fields from the cursor		
		if (oCursor.getColumnIndex(kNAME_OF_COL_KeyRingId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingId)))			
			mguidKeyRingId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingId)));		
		else
			mguidKeyRingId = null;

		// Each column is checked with getColumnIndex first, so a projection that lacks a column
		// sets the field to null instead of throwing. UUID.fromString throws
		// IllegalArgumentException on text that is not a UUID.
		if (oCursor.getColumnIndex(kNAME_OF_COL_KeyCaseId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseId)))			
			KeyCaseId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseId)));		
		else
			KeyCaseId = null;
		
		// note: dates are stored as numeric but come BACK as a string
        //       http://www.sqlite.org/datatype3.html (section 2.2 Storage Classes)
		if (oCursor.getColumnIndex(kNAME_OF_COL_LastAuditDate) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LastAuditDate)))			
			LastAuditDate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LastAuditDate)));
		else
			LastAuditDate = null;
		
		if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))			
			Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
		else
			Name = null;
		
		if (oCursor.getColumnIndex(kNAME_OF_COL_HookNumber) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_HookNumber)))			
			HookNumber = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_HookNumber));
		else
			HookNumber = null;
    	
		if (oCursor.getColumnIndex(kNAME_OF_COL_SealId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SealId)))			
			SealId = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SealId));
		else
			SealId = null;
		
    	if (oCursor.getColumnIndex(kNAME_OF_COL_ImageUrl) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ImageUrl)))			
    		ImageUrl = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ImageUrl));
		else
			ImageUrl = null;
    	    	
    	// A code with no matching constant becomes UNKNOWN rather than null. For example, a stored
    	// 5 gives UNKNOWN, while NULL gives null.
    	if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))			
    		Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		else
			Statecode = null;

    	// For example, a stored 1 gives true, 0 or 2 gives false, and NULL gives null.
    	if (oCursor.getColumnIndex(kNAME_OF_COL_SealBroken) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SealBroken)))			
    		SealBroken = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SealBroken)) == 1);
		else
			SealBroken = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_SealIdPrevious) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SealIdPrevious)))			
			SealIdPrevious = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SealIdPrevious));
		else
			SealIdPrevious = null;

		// mStringToDate parses the stored date text; its ParseException propagates to the caller.
		if (oCursor.getColumnIndex(kNAME_OF_COL_OverriddenModifiedOn) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_OverriddenModifiedOn)))			
			OverriddenModifiedOn = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_OverriddenModifiedOn)));
		else
			OverriddenModifiedOn = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_LastComment) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LastComment)))			
			LastComment = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LastComment));
		else
			LastComment = null;		
	}

	// methods
	@Override
	public void SaveWithoutOperationQueue(Context oContext) throws Exception
	{
		// This only delegates to the base implementation.
		super.SaveWithoutOperationQueue(oContext);
	}
	
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
	{
		// load pristine copy from the database (if present)
		cKeyRing oDummy = new cKeyRing();
		// mguidKeyRingId must be non-null here, since LoadFromDatabase calls toString on it. The
		// stored row becomes the pristine copy that EntityAttributesJSON compares against. A ring
		// not yet in the table gets no copy, so every attribute is sent for it.
		if (oDummy.LoadFromDatabase(mguidKeyRingId, oDatabase))
			moPristineCopy = oDummy;
		else
			moPristineCopy = null;
		
		// The values are built from the current fields only after the pristine copy is read, so
		// the comparison sees the old row and not these values.
		ContentValues oValues = this.toContentValues();
				
		// in the event of a conflict, ignore the update
		if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[] { String.valueOf(mguidKeyRingId) }, SQLiteDatabase.CONFLICT_IGNORE) < 1)
		{
			// This branch is reached when the update changed no rows, meaning no row has this
			// LocalId or the update was ignored on conflict. insertOrThrow throws SQLException on
			// a failed insert, and a -1 row id maps to UNKNOWN.
			if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues) < 0)
				return eSyncOperationType.UNKNOWN;
			else
				return eSyncOperationType.INSERT;
		}
		else
			return eSyncOperationType.UPDATE;
	}

	/**
	 * Every column is written, with an explicit NULL for each null field, so an update clears
	 * stored values instead of leaving old ones behind.
	 */
	protected ContentValues toContentValues()
	{
		ContentValues oValues = new ContentValues();
		// LocalId and inno_keyringid both receive the same UUID text.
		if (mguidKeyRingId == null)
			oValues.putNull("LocalId");
		else
			oValues.put("LocalId", mguidKeyRingId.toString());

		if (mguidKeyRingId == null)
			oValues.putNull(kNAME_OF_COL_KeyRingId);
		else
			oValues.put(kNAME_OF_COL_KeyRingId, mguidKeyRingId.toString());
		
		if (KeyCaseId == null)
			oValues.putNull(kNAME_OF_COL_KeyCaseId);
		else
			oValues.put(kNAME_OF_COL_KeyCaseId, KeyCaseId.toString());
		
		// note: dates are stored as numeric but come BACK as a string
        //       http://www.sqlite.org/datatype3.html (section 2.2 Storage Classes)
		if (LastAuditDate == null)
			oValues.putNull(kNAME_OF_COL_LastAuditDate);
		else
			oValues.put(kNAME_OF_COL_LastAuditDate, mDateToString(LastAuditDate));
		
		if (Name == null)
			oValues.putNull(kNAME_OF_COL_Name);
		else
			oValues.put(kNAME_OF_COL_Name, Name);
		
		if (SealId == null)
			oValues.putNull(kNAME_OF_COL_SealId);
		else
			oValues.put(kNAME_OF_COL_SealId, SealId);		
		
		if (HookNumber == null)
			oValues.putNull(kNAME_OF_COL_HookNumber);
		else
			oValues.put(kNAME_OF_COL_HookNumber, HookNumber);		

		if (ImageUrl == null)
			oValues.putNull(kNAME_OF_COL_ImageUrl);
		else
			oValues.put(kNAME_OF_COL_ImageUrl, ImageUrl);

		// The integer id is stored, for example INACTIVE as 1, matching what getByEnumID reads
		// back.
		if (Statecode == null)
			oValues.putNull(kNAME_OF_COL_Statecode);
		else
			oValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
		
    	// The Boolean is put directly; SQLite binding stores it as 1 or 0, which LoadFromCursor's
    	// equals-1 test reads back.
    	if (SealBroken == null)
    		oValues.putNull(kNAME_OF_COL_SealBroken);
    	else
    		oValues.put(kNAME_OF_COL_SealBroken, SealBroken);
    	
		if (SealIdPrevious == null)
			oValues.putNull(kNAME_OF_COL_SealIdPrevious);
		else
			oValues.put(kNAME_OF_COL_SealIdPrevious, SealIdPrevious);

		// note: dates are stored as numeric but come BACK as a string
        //       http://www.sqlite.org/datatype3.html (section 2.2 Storage Classes)
		if (OverriddenModifiedOn == null)
			oValues.putNull(kNAME_OF_COL_OverriddenModifiedOn);
		else
			oValues.put(kNAME_OF_COL_OverriddenModifiedOn, mDateToString(OverriddenModifiedOn));
		
		if (LastComment == null)
			oValues.putNull(kNAME_OF_COL_LastComment);
		else
			oValues.put(kNAME_OF_COL_LastComment, LastComment);
		
		return oValues;
	}
	
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	{
		// The row is matched by LocalId, and the method returns true when at least one row was
		// removed.
		return oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(mguidKeyRingId) }) > 0;
	}
	
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		// guidLocalId must be non-null. The null projection selects every column, so
		// LoadFromCursor sees the whole row.
		return LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null));
	}	
	
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		// The method owns the cursor and closes it on every path, including the early false
		// returns. Fields change only when a row exists, and if several rows match, only the first
		// is read.
		try
		{
			// check that the cursor is not empty
			if (oCursor == null || oCursor.getCount() == 0)
				return false;
			
			// set the cursor pointer to the first item
			oCursor.moveToFirst();
	
			// check the cursor isn't pointing after the last element
			if (oCursor.isAfterLast())
				return false;
	
			// Populate the fields from the cursor
			this.LoadFromCursor(oCursor);
			
			return true;
		}
		finally
		{
			if (oCursor != null)
				oCursor.close();
		}
	}
	
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
	{
		// An id is required: getString throws JSONException if it is missing, and fromString
		// throws on malformed text. Every other attribute goes through the tolerant
		// mGetAttributeValue helpers.
		mguidKeyRingId = UUID.fromString(oEntity.getString("id"));

		KeyCaseId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_KeyCaseId);
		
		LastAuditDate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_LastAuditDate);
		
		Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
		
		SealId = mGetAttributeValueString(oEntity, kNAME_OF_COL_SealId);

		HookNumber = mGetAttributeValueString(oEntity, kNAME_OF_COL_HookNumber);

		ImageUrl = mGetAttributeValueString(oEntity, kNAME_OF_COL_ImageUrl);
		
		// The state code arrives as text and may be either an id or a display name. parseOrNull
		// gives null for empty or unmatched values, unlike the cursor path, which gives UNKNOWN.
		Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));

		SealBroken = mGetAttributeValueBoolean(oEntity, kNAME_OF_COL_SealBroken);
		
		SealIdPrevious = mGetAttributeValueString(oEntity, kNAME_OF_COL_SealIdPrevious);

		OverriddenModifiedOn = mGetAttributeValueDate(oEntity, kNAME_OF_COL_OverriddenModifiedOn);
		
		LastComment = mGetAttributeValueString(oEntity, kNAME_OF_COL_LastComment);
	}
	
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion)
	{
		// attributes are only sent from version 21.3 onwards
		if(intMajorVersion > 21 || (intMajorVersion == 21 && intMinorVersion >= 3))
	    {
			// Nothing is written below version 21.3: for example, 21.2 writes nothing, while 21.3
			// and 22.0 write. Each attribute is written when blnFull is set, when no pristine copy
			// was loaded, or when mEqual finds the value differs from the pristine copy.
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getKeyRingId(), getKeyRingId()))
				if(getKeyRingId() == null)
				{
					// make sure we (basically parrot back) send a placeholder GUID
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_KeyRingId, "00000000-0000-0000-0000-000000000000"); 
				}
				else
				{
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_KeyRingId, getKeyRingId().toString()); 
				}
				
			// The key case is sent as an entity reference to inno_keycase rather than as a plain
			// attribute.
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.KeyCaseId, KeyCaseId))
			{
				if (KeyCaseId == null)		
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_KeyCaseId);
				else
					mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_KeyCaseId, KeyCaseId.toString(), "inno_keycase");
			}

			// Dates are sent with the ISO Z formatter here, not the storage format used in
			// toContentValues.
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LastAuditDate, LastAuditDate))
				if (LastAuditDate == null)		
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_LastAuditDate);
				else
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_LastAuditDate, mDateToStringISO_Z(LastAuditDate));

			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Name, Name))
				if (Name == null)
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
				else
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
			
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.HookNumber, HookNumber))
				if (HookNumber == null)
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_HookNumber);
				else
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_HookNumber, HookNumber);
			
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.SealId, SealId))
				if (SealId == null)
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_SealId);
				else
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_SealId, SealId);
			
			// The state code is sent as a number attribute, for example ACTIVE as 0.
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode))
				if (Statecode == null)
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
				else
					mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
			
			// This attribute has no separate null branch and is always passed through the number
			// formatter as String.valueOf of the Boolean, for example true.
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.SealBroken, SealBroken))
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_SealBroken, String.valueOf(SealBroken));

			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.SealIdPrevious, SealIdPrevious))
				if (SealIdPrevious == null)
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_SealIdPrevious);
				else
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_SealIdPrevious, SealIdPrevious);
			
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.OverriddenModifiedOn, OverriddenModifiedOn))
				if (OverriddenModifiedOn == null)
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_OverriddenModifiedOn);
				else
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_OverriddenModifiedOn, mDateToStringISO_Z(OverriddenModifiedOn));
			
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LastComment, LastComment))
				if (LastComment == null)
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_LastComment);
				else
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_LastComment, LastComment);
	    }
	}

	// static method for this entity type
	public static cKeyRing Load(UUID guidLocalId, Context oContext) throws Exception
	{
		// Loading is delegated to the cDatabaseManager singleton with a fresh instance as the
		// target, and the result is cast to cKeyRing.
		return (cKeyRing)cDatabaseManager.getInstance().Load(guidLocalId, new cKeyRing(), oContext);
	}
	
	// enumerators with helper methods
	public enum eStatecodeEnumerator
	{
		/**
		 * The ids match the integers stored in the statecode column. UNKNOWN is the fallback that
		 * getByEnumID and getByName return.
		 */
		UNKNOWN(-1, "Unknown"),
		ACTIVE(0, "Active"),
		INACTIVE(1, "Inactive");		
		
		private final String mstrName;
		private final int mintEnumID;
		
		private eStatecodeEnumerator(int intEnumID, String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}
		
		public int getEnumID() { return mintEnumID; }		
		public String getEnumIdAsString() { return String.valueOf(mintEnumID); }		
		public String getName() { return mstrName; }
		
		/**
		 * This is a linear scan over all constants: for example, 1 gives INACTIVE and 9 gives
		 * UNKNOWN, never null.
		 */
		public static eStatecodeEnumerator getByEnumID(int intEnumID) 
		{
			for (eStatecodeEnumerator enumType : eStatecodeEnumerator.values()) 
				if (enumType.getEnumID() == intEnumID) 
					return enumType;
			
			return eStatecodeEnumerator.UNKNOWN;
		}	
		
		/**
		 * The match is exact and case-sensitive on the display name, so "active" or null gives
		 * UNKNOWN.
		 */
		public static eStatecodeEnumerator getByName(String strName) 
		{
			for (eStatecodeEnumerator enumType : eStatecodeEnumerator.values()) 
				if (enumType.getName().equals(strName)) 
					return enumType;
			
			return eStatecodeEnumerator.UNKNOWN;
		}	
		
		/**
		 * Unlike the two lookups above, this returns null rather than UNKNOWN for empty text or
		 * text that matches nothing.
		 */
		public static eStatecodeEnumerator parseOrNull(String strValue) 
		{
            if( TextUtils.isEmpty(strValue)) 
                return null;
            
            // first try and parse as an integer
            try 
            {
                // For example, "1" gives INACTIVE and "-1" gives UNKNOWN.
                int intEnumID = Integer.parseInt(strValue);
                
                for (eStatecodeEnumerator enumType : eStatecodeEnumerator.values()) 
                {
                    if ( enumType.getEnumID() == intEnumID ) 
                        return enumType;
                }
                
            } 
            catch (NumberFormatException e) 
            { 
            	// Non-numeric text such as "Active" lands here; the trace is printed and the name
            	// match below is tried.
            	e.printStackTrace(); 
            } 
            
            // if the integer conversion didn't make a difference, try matching them as string
            for (eStatecodeEnumerator enumType : eStatecodeEnumerator.values()) 
            {
                // Numeric text with no matching id also reaches this loop: for example, "7"
                // parses, matches no id, fails the name match and returns null.
                if (enumType.getName().equals(strValue) ) 
                    return enumType;
            }      
            
            return null;
		}
	}	
}
