/*
 * Maps the settings record, made of a UUID id and two text values, Slathreshold and
 * PostAuditEmail, between the inno_settings SQLite table, Android cursors and web service JSON.
 * The id in mguidSettingsid is written to both the LocalId key and inno_settingsid, and save and
 * delete match on LocalId. SaveToDatabase reads the stored row into moPristineCopy before its
 * update-or-insert. EntityAttributesJSON then uses that copy to send only changed attributes, and
 * also gates each attribute on the web service version the caller passes. CreateTableIfMissing
 * creates the table, or checks an existing one against each declared column.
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

public class cSettings extends aDatabaseTable {
	private static final String TAG = "cSettings"; // this classes TAG

	/*********************** Object and field names ***********************/
	public static final String kNAME_OF_OBJECT          = "";
	public static final String kNAME_OF_TABLE           = "inno_settings";
	public static final String kNAME_OF_FLD_Settingsid     = "Settingsid";
	public static final String kNAME_OF_COL_Settingsid     = "inno_settingsid";
	public static final String kNAME_OF_FLD_Slathreshold     = "Slathreshold";
	public static final String kNAME_OF_COL_Slathreshold     = "inno_slathreshold";
	public static final String kNAME_OF_COL_PostAuditEmail     = "inno_postauditemail";
	/*********************** Web service versions ***********************/
	private static final int kWEBSERVICE_MAJOR_VERSION         = 16;
	private static final int kWEBSERVICE_MINOR_VERSION         = 0;

	/*********************** DB Data Types ***********************/
	private static final String kTYPE_OF_COL_Settingsid = "VARCHAR(36)";
	/**
	 * Slathreshold is stored and carried as TEXT, so no numeric conversion happens in this class.
	 */
	private static final String kTYPE_OF_COL_Slathreshold = "TEXT";
	private static final String kTYPE_OF_COL_PostAuditEmail = "TEXT";
	/*********************** Used in synchronisation ***********************/
	public static final String   kXML_GROUP_ELEMENT_NAME = "s";        // In a site / collection of values, this is the element that contains the collection
	public static final String   kXML_ELEMENT_NAME   = "";           // Name of the XML element that represents this in a collection of other records
	/**
	 * "rowid _id" exposes SQLite's implicit rowid as _id, the column name Android cursor adapters
	 * expect.
	 */
	protected static final String[] kALL_COLS = new String[] {      // Set of columns returned by getAllColumns()
		kNAME_OF_COL_Settingsid,
		kNAME_OF_COL_Slathreshold,
		kNAME_OF_COL_PostAuditEmail,
		"rowid _id",
	};

	/*********************** Used when saving ***********************/
	private cSettings moPristineCopy= null;

	/*********************** Fields ***********************/
	private UUID mguidSettingsid = UUID.randomUUID();
	/**
	 * Null means unset: toContentValues writes NULL, and EntityAttributesJSON sends an explicit
	 * null attribute when the version gate allows it.
	 */
	public String     Slathreshold = null;
	public String     PostAuditEmail = null;

	public static Uri DataUri(Context oContext) {
		return cContentProvider.getUriFor(oContext, cSettings.kNAME_OF_TABLE);
	}

	/*********************** Constructor ***********************/
	public cSettings() {
		super();
	}

	/**
	 * The settings id doubles as the local key; toContentValues writes it to both LocalId and
	 * inno_settingsid.
	 */
	@Override
	public UUID getLocalId() {
		return mguidSettingsid;
	}
	public UUID getSettingsid() {
		return mguidSettingsid;
	}

	public void setSettingsid(UUID aValue) {
		mguidSettingsid = aValue;
	}

	/*********************** Constructor ***********************/
	public cSettings(Cursor oCursor) throws ParseException {
		// The id starts random in the default constructor and is then overwritten from the
		// cursor's current row, which the caller must have positioned.
		this();
		LoadFromCursor(oCursor);
	}

	/*************** Overriden: LoadFromCursor ***************/
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
		// A column is read only when it is present and not NULL; otherwise the field becomes null.
		// A cursor without inno_settingsid therefore leaves the key null, and a later save would
		// fail on the toString in LoadFromDatabase.
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Settingsid) == -1
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Settingsid)))
				== false) {
			mguidSettingsid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Settingsid)));
		}
		else {
			mguidSettingsid = null;
		}
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Slathreshold) == -1
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Slathreshold)))
				== false) {
			Slathreshold = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Slathreshold));
		}
		else {
			Slathreshold = null;
		}
		if ((oCursor.getColumnIndex(kNAME_OF_COL_PostAuditEmail) == -1
				|| oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PostAuditEmail)))
				== false) {
			PostAuditEmail = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PostAuditEmail));
		}
		else {
			PostAuditEmail = null;
		}
	}

	/*************** Overriden: SaveToDatabase ***************/
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase)  throws ParseException {
		int intNumberTouched;
		// First, load the object we're ready to overwrite / update from the database (it will be UNTOUCHED)
		cSettings lobj = new cSettings();
		// The stored row, if any, becomes the baseline for delta JSON; with no matching row the
		// baseline is cleared and every attribute counts as changed.
		if (lobj.LoadFromDatabase(mguidSettingsid, oDatabase) == true) {
			moPristineCopy = lobj;
		}
		else {
			moPristineCopy = null;
		}
		// Turn ourselves into Content Values
		ContentValues lvalues = toContentValues();
		// Tries an update keyed on LocalId and falls back to an insert when 0 rows change. For
		// example, the first save of a new settings object returns INSERT, and the next save of
		// the same object returns UPDATE.
		intNumberTouched = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, lvalues, "LocalId=?", new String[]{ String.valueOf(mguidSettingsid) }, SQLiteDatabase.CONFLICT_IGNORE);
		if (intNumberTouched < 1) {
			// insertOrThrow returns the new rowid or throws, so UNKNOWN is returned only for a
			// negative rowid.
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
	 * Every column is put, with explicit nulls, so an update overwrites all stored values, and
	 * LocalId is set so an insert fills the primary key.
	 */
	protected ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		if (mguidSettingsid == null) {
			values.putNull("LocalId");
		}
		else {
			values.put("LocalId", mguidSettingsid.toString());
		}
		if (mguidSettingsid == null) {
			values.putNull(kNAME_OF_COL_Settingsid);
		}
		else {
			values.put( kNAME_OF_COL_Settingsid , mguidSettingsid.toString());
		}
		if (Slathreshold == null) {
			values.putNull(kNAME_OF_COL_Slathreshold);
		}
		else {
			values.put( kNAME_OF_COL_Slathreshold , Slathreshold);
		}
		if (PostAuditEmail == null) {
			values.putNull(kNAME_OF_COL_PostAuditEmail);
		}
		else {
			values.put( kNAME_OF_COL_PostAuditEmail , PostAuditEmail);
		}
		return values;
	}


	/*************** Overriden ***************/
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		// Returns true only if a row matching this object's LocalId was deleted.
		return (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] {String.valueOf(mguidSettingsid)}) > 0);
	}


	/*************************************************/
	/*                Load From Database             */
	/*************************************************/

	/*************** Overriden ***************/
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		// Queries all columns for the given LocalId; guidLocalId must be non-null because its
		// toString is called.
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
			// Loads only the first row. A null or empty cursor returns false, and the cursor is
			// closed on every path through the finally block.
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
		// The "id" key must hold UUID text; a missing key makes getString throw JSONException, and
		// malformed text makes UUID.fromString throw IllegalArgumentException.
		mguidSettingsid = UUID.fromString(oEntity.getString("id"));
		Slathreshold = mGetAttributeValueString(oEntity, cSettings.kNAME_OF_COL_Slathreshold);
		PostAuditEmail = mGetAttributeValueString(oEntity, cSettings.kNAME_OF_COL_PostAuditEmail);

	}

	/*************************************************/
	/*        Save to JSON to Web Service            */
	/*************************************************/
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, final int intMajorVersion, final int intMinorVersion)
	{
		// Generate our JSON.

		// NOTE: Using the builder pattern to speed up generation of JSON reuslts. StringBuilder is not thread safe, but if we are running single threaded,
		//       We are OK.

		if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.getSettingsid(), getSettingsid()) == false)) {
			// Two gates apply: the change test (full payload, no baseline, or a differing value)
			// and the version test. For example, a caller at 17.2 passes because its major is
			// above 16, a caller at 16.0 passes on equal major with minor 0 >= 0, and a caller at
			// 15.9 gets nothing even in a full payload.
			if (intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION)) {
				if (getSettingsid() == null) {
					mJsonFormatAttr(sbJSON, cSettings.kNAME_OF_COL_Settingsid , "00000000-0000-0000-0000-000000000000");
				}
				else {

					mJsonFormatAttr(sbJSON, cSettings.kNAME_OF_COL_Settingsid , getSettingsid().toString());
				}
			}
		}
		if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Slathreshold, Slathreshold) == false)) {
			if (intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION)) {
				if (Slathreshold == null) {
					// A null value is sent as an explicit null attribute rather than being
					// omitted, so the service can clear its copy.
					mJsonFormatAttrNULL(sbJSON, cSettings.kNAME_OF_COL_Slathreshold);
				}
				else {
					mJsonFormatAttr(sbJSON, cSettings.kNAME_OF_COL_Slathreshold, Slathreshold);
				}
			}
		}
		if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.PostAuditEmail, PostAuditEmail) == false)) {
			// PostAuditEmail uses its own threshold of 18.3: 18.2 omits it, while 18.3 and 19.0
			// include it.
			if (intMajorVersion > 18 || (intMajorVersion == 18 && intMinorVersion >= 3)) {
				if (PostAuditEmail == null) {
					mJsonFormatAttrNULL(sbJSON, cSettings.kNAME_OF_COL_PostAuditEmail);
				}
				else {
					mJsonFormatAttr(sbJSON, cSettings.kNAME_OF_COL_PostAuditEmail, PostAuditEmail);
				}
			}
		}
	}

	/*************************************************/
	/*           Load from GUID                      */
	/*************************************************/
	public static cSettings Load(UUID guidLocalId, Context oContext) throws Exception {
		// Delegates to the shared cDatabaseManager instance, which fills the new empty cSettings
		// passed to it.
		return (cSettings) cDatabaseManager.getInstance().Load(guidLocalId, new cSettings(), oContext);
	}

	/*************************************************/
	/*                Table Administration           */
	/*************************************************/

	/*************** Create table if missing ***************/
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
		Cursor oCursor = null;
		try {
			try {
				// The table counts as missing only when sqlite_master has no table of this exact
				// name.
				oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{ cSettings.kNAME_OF_TABLE });
				if ((oCursor == null) || (oCursor.getCount() == 0)) {
					Log.d(TAG, "Table does not exist");
					if (oCursor != null) {
						oCursor.close();
					}
					// The column list here must match the kTYPE_OF_COL constants, because existing
					// installs are checked against those constants instead of this text.
					oDatabase.execSQL("CREATE TABLE " + cSettings.kNAME_OF_TABLE + " (LocalId VARCHAR(36) PRIMARY KEY , inno_settingsid VARCHAR(36), inno_slathreshold TEXT  , inno_postauditemail TEXT  )");
				}
				else {
					// Table exists, check the schema
					if (oCursor != null) {
						oCursor.close();
						oCursor = null;
					}
					// One table_info cursor serves all three mCreateColumnIfMissing calls, each
					// given a column's name and declared type.
					oCursor = oDatabase.rawQuery("PRAGMA table_info(" + cSettings.kNAME_OF_TABLE + ")", null);
					if ((oCursor != null) && (oCursor.getCount() > 0)) {
						mCreateColumnIfMissing(oDatabase, oCursor, cSettings.kNAME_OF_TABLE, cSettings.kNAME_OF_COL_Settingsid, cSettings.kTYPE_OF_COL_Settingsid );
						mCreateColumnIfMissing(oDatabase, oCursor, cSettings.kNAME_OF_TABLE, cSettings.kNAME_OF_COL_Slathreshold, cSettings.kTYPE_OF_COL_Slathreshold);
						mCreateColumnIfMissing(oDatabase, oCursor, cSettings.kNAME_OF_TABLE, cSettings.kNAME_OF_COL_PostAuditEmail, cSettings.kTYPE_OF_COL_PostAuditEmail);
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
		// Reports 16.0, the same threshold EntityAttributesJSON applies to the id and Slathreshold
		// attributes.
		return kWEBSERVICE_MAJOR_VERSION;
	}
	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}
}
