/*
 * Maps one service level record, made of a UUID id and an integer Duration, between an SQLite
 * table, Android cursors and the JSON exchanged with the web service. Rows are keyed by a LocalId
 * text column that holds the same UUID as inno_servicelevelid, so one id field feeds both columns.
 * SaveToDatabase first reads the stored row into moPristineCopy and then updates or inserts.
 * EntityAttributesJSON later compares against that copy, so it emits only changed attributes
 * unless a full payload is requested. CreateTableIfMissing builds the table on first use and
 * otherwise checks an existing table against each declared column.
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

public class cServicelevel extends aDatabaseTable {
	private static final String TAG = "cServicelevel"; // this classes TAG

	/*********************** Object and field names ***********************/
	public static final String kNAME_OF_OBJECT          = "";
	public static final String kNAME_OF_TABLE           = "inno_servicelevel";
	public static final String kNAME_OF_FLD_Servicelevelid     = "Servicelevelid";
	public static final String kNAME_OF_COL_Servicelevelid     = "inno_servicelevelid";
	public static final String kNAME_OF_FLD_Duration     = "Duration";
	public static final String kNAME_OF_COL_Duration     = "inno_duration";
	/*********************** Web service versions ***********************/
	private static final int kWEBSERVICE_MAJOR_VERSION         = 0;
	private static final int kWEBSERVICE_MINOR_VERSION         = 0;

	/*********************** DB Data Types ***********************/
	private static final String kTYPE_OF_COL_Servicelevelid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Duration = "INTEGER";
	/*********************** Used in synchronisation ***********************/
	public static final String   kXML_GROUP_ELEMENT_NAME = "s";        // In a site / collection of values, this is the element that contains the collection
	public static final String   kXML_ELEMENT_NAME   = "";           // Name of the XML element that represents this in a collection of other records
	/**
	 * "rowid _id" exposes SQLite's implicit rowid under the name _id, which Android cursor
	 * adapters look for.
	 */
	protected static final String[] kALL_COLS = new String[] {      // Set of columns returned by getAllColumns()
		kNAME_OF_COL_Duration,
		kNAME_OF_COL_Servicelevelid,
		"rowid _id",
	};

	/*********************** Used when saving ***********************/
	private cServicelevel moPristineCopy= null;

	/*********************** Fields ***********************/
	public Integer     Duration = null;
	/**
	 * Starts as a fresh random UUID, so a new object already has a key. Loading from a cursor or
	 * JSON replaces it, and a cursor that lacks the id column or holds NULL there leaves it null.
	 */
	private UUID mguidServicelevelid = UUID.randomUUID();

	/**
	 * Content URI for this table, built by the content provider from the table name.
	 */
	public static Uri DataUri(Context oContext) {
		return cContentProvider.getUriFor(oContext, cServicelevel.kNAME_OF_TABLE);
	}

	/*********************** Constructor ***********************/
	public cServicelevel() {
		super();
	}

	/**
	 * The local key is the service level id itself; toContentValues writes this same value to both
	 * LocalId and inno_servicelevelid.
	 */
	@Override
	public UUID getLocalId() {
		return mguidServicelevelid;
	}
	public UUID getServicelevelid() {
		return mguidServicelevelid;
	}

	/**
	 * Changes the key that save and delete match on, so after this call the next save targets the
	 * row with the new id.
	 */
	public void setServicelevelid(UUID aValue) {
		mguidServicelevelid = aValue;
	}

	/*********************** Constructor ***********************/
	public cServicelevel(Cursor oCursor) throws ParseException {
		// The default constructor runs first so the id starts random, then every field is replaced
		// from the cursor's current row, which the caller must already have positioned.
		this();
		LoadFromCursor(oCursor);
	}

	/*************** Overriden: LoadFromCursor ***************/
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
		// A column is read only when the cursor has it and its value is not NULL. Otherwise the
		// field is set to null, so a projection without inno_duration clears Duration instead of
		// keeping its old value.
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Duration) == -1
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Duration)))
				== false) {
			Duration = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Duration));
		}
		else {
			Duration = null;
		}
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Servicelevelid) == -1
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Servicelevelid)))
				== false) {
			// UUID.fromString throws IllegalArgumentException if the stored text is not in UUID
			// form.
			mguidServicelevelid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Servicelevelid)));
		}
		else {
			mguidServicelevelid = null;
		}
	}

	/*************** Overriden: SaveToDatabase ***************/
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase)  throws ParseException {
		int intNumberTouched;
		// First, load the object we're ready to overwrite / update from the database (it will be UNTOUCHED)
		cServicelevel lobj = new cServicelevel();
		// Reading the current row before writing gives EntityAttributesJSON its baseline. If no
		// row with this LocalId exists, the baseline is cleared and every attribute counts as
		// changed. The id must not be null here, because LoadFromDatabase calls toString on it.
		if (lobj.LoadFromDatabase(mguidServicelevelid, oDatabase) == true) {
			moPristineCopy = lobj;
		}
		else {
			moPristineCopy = null;
		}
		// Turn ourselves into Content Values
		ContentValues lvalues = toContentValues();
		// Updates first, matching on LocalId, and inserts only when no row was touched. For
		// example, a new object with a random id updates 0 rows and returns INSERT, while saving
		// an already stored object updates 1 row and returns UPDATE.
		intNumberTouched = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, lvalues, "LocalId=?", new String[]{ String.valueOf(mguidServicelevelid) }, SQLiteDatabase.CONFLICT_IGNORE);
		if (intNumberTouched < 1) {
			// insertOrThrow throws on a constraint failure and otherwise returns the new rowid, so
			// UNKNOWN results only from a negative return.
			if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, lvalues) >= 0) {
				return eSyncOperationType.INSERT;
			}
			else{
				return eSyncOperationType.UNKNOWN;
			}

		}

		return eSyncOperationType.UPDATE;
	}

	/**
	 * LocalId is included so that an insert fills the primary key. Nulls are put explicitly so
	 * that an update clears those columns rather than leaving their old values in place.
	 */
	protected ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		if (mguidServicelevelid == null) {
			values.putNull("LocalId");
		}
		else {
			values.put("LocalId", mguidServicelevelid.toString());
		}
		if (Duration == null) {
			values.putNull(kNAME_OF_COL_Duration);
		}
		else {
			values.put(kNAME_OF_COL_Duration, Duration);
		}
		if (mguidServicelevelid == null) {
			values.putNull(kNAME_OF_COL_Servicelevelid);
		}
		else {
			values.put( kNAME_OF_COL_Servicelevelid , mguidServicelevelid.toString());
		}
		return values;
	}


	/*************** Overriden ***************/
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		// True only when at least one row with this LocalId was removed.
		return (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] {String.valueOf(mguidServicelevelid)}) > 0);
	}


	/*************************************************/
	/*                Load From Database             */
	/*************************************************/

	/*************** Overriden ***************/
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		// A null column list selects every column of the table, so LoadFromCursor finds each
		// column it looks for.
		return LoadFromDatabase(oDatabase.query(/* name of the table    */ kNAME_OF_TABLE,
			/* all columns                  */ null,
			/* where column LocalId = ?     */ "LocalId=?",
			/* parameters to ?              */ new String[]{guidLocalId.toString()},
			/* Group By                     */ null, null, null));
	}


	/*************** Do the actual loading from a cursor ***************/
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		boolean rv;
		try {
			// Only the first row is read, and a null or empty cursor gives false. The finally
			// block closes the cursor on every path, including when LoadFromCursor throws.
			if ((oCursor != null) && (oCursor.getCount() != 0)) {
				oCursor.moveToFirst();
				if (oCursor.isAfterLast() == false) {
					LoadFromCursor(oCursor);
					oCursor.close();
					rv = true;
				}
				else
				{
					rv = false;
				}
			}
			else
			{
				rv = false;
			}
		}
		finally
		{
			if (oCursor != null) {
				oCursor.close();
			}
		}
		return rv;
	}

	/*************************************************/
	/*   Provide basic Database Layer operations     */
	/*************************************************/
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	/*************************************************/
	/*      Load from JSON from Web Service          */
	/*************************************************/
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
		// The JSON must carry an "id" string in UUID form; org.json's getString throws
		// JSONException when that key is absent.
		mguidServicelevelid = UUID.fromString(oEntity.getString("id"));
		Duration = mGetAttributeValueInt(oEntity, cServicelevel.kNAME_OF_COL_Duration);

	}

	/*************************************************/
	/*        Save to JSON to Web Service            */
	/*************************************************/
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, final int intMajorVersion, final int intMinorVersion)
	{
		// Generate our JSON.

		// NOTE: Using the builder pattern to speed up generation of JSON reuslts. StringBuilder is not thread safe, but if we are running single threaded,
		//       We are OK.

		if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Duration, Duration) == false)) {
			// An attribute is written when a full payload is requested, when there is no baseline,
			// or when mEqual finds that the value differs from the baseline. For example, after
			// Duration 30 is loaded and set to 45, a delta call emits inno_duration; left at 30,
			// it emits nothing. The version arguments are not consulted in this class.
			mJsonFormatNumberAttr(sbJSON, cServicelevel.kNAME_OF_COL_Duration, String.valueOf(Duration));
		}
		if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.getServicelevelid(), getServicelevelid()) == false)) {
			if (getServicelevelid() == null) {
				mJsonFormatAttr(sbJSON, cServicelevel.kNAME_OF_COL_Servicelevelid , "00000000-0000-0000-0000-000000000000");
			}
			else {

				mJsonFormatAttr(sbJSON, cServicelevel.kNAME_OF_COL_Servicelevelid , getServicelevelid().toString());
			}
		}
	}

	/*************************************************/
	/*           Load from GUID                      */
	/*************************************************/
	public static cServicelevel Load(UUID guidLocalId, Context oContext) throws Exception {
		// Delegates to the shared cDatabaseManager instance and passes it an empty object to fill.
		return (cServicelevel) cDatabaseManager.getInstance().Load(guidLocalId, new cServicelevel(), oContext);
	}

	/*************************************************/
	/*                Table Administration           */
	/*************************************************/

	/*************** Create table if missing ***************/
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
		Cursor oCursor = null;
		try {
			try {
				// Looks the table up by name in sqlite_master; no matching row means it has never
				// been created.
				oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{ cServicelevel.kNAME_OF_TABLE });
				if ((oCursor == null) || (oCursor.getCount() == 0)) {
					Log.d(TAG, "Table does not exist");
					if (oCursor != null) {
						oCursor.close();
					}
					// This CREATE text and the kTYPE_OF_COL constants must list the same columns
					// and types. New installs use this text, while existing tables are checked
					// column by column below.
					oDatabase.execSQL("CREATE TABLE " + cServicelevel.kNAME_OF_TABLE + " (LocalId VARCHAR(36) PRIMARY KEY , inno_servicelevelid VARCHAR(36), inno_duration INTEGER  )");
				}
				else {
					// Table exists, check the schema
					if (oCursor != null) {
						oCursor.close();
						oCursor = null;
					}
					oCursor = oDatabase.rawQuery("PRAGMA table_info(" + cServicelevel.kNAME_OF_TABLE + ")", null);
					if ((oCursor != null) && (oCursor.getCount() > 0)) {
						mCreateColumnIfMissing(oDatabase, oCursor, cServicelevel.kNAME_OF_TABLE, cServicelevel.kNAME_OF_COL_Duration, cServicelevel.kTYPE_OF_COL_Duration);
						mCreateColumnIfMissing(oDatabase, oCursor, cServicelevel.kNAME_OF_TABLE, cServicelevel.kNAME_OF_COL_Servicelevelid, cServicelevel.kTYPE_OF_COL_Servicelevelid );
					}
				}
			}
			finally {
				if (oCursor != null) {
					oCursor.close();
				}
			}
		}
		catch (Throwable olex) {
			throw(olex);
		}
		finally {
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
		// Both service versions are 0 for this table.
		return kWEBSERVICE_MAJOR_VERSION;
	}
	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}
}
