/*
 * Maps one row of the teammembership SQLite table to an object that holds a system user id, a team
 * id and the membership's own id as UUIDs. It moves that data between cursors, ContentValues,
 * incoming JSON entities and outgoing JSON attribute text. SaveToDatabase first reads the stored
 * row with the same id into a pristine copy, then tries an update by LocalId and falls back to an
 * insert. EntityAttributesJSON later compares fields against that pristine copy, so it emits only
 * changed attributes unless full output is asked for. CreateTableIfMissing either builds the table
 * or adds any of the three data columns that are missing.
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

public class cTeammembership extends aDatabaseTable {
	public static final String kNAME_OF_TABLE = "teammembership";
	private static final String TAG = "cTeammembership";
	public static final String kNAME_OF_COL_Systemuserid = "systemuserid";
	public static final String kNAME_OF_FLD_Systemuserid = "Systemuserid";
	private static final String kTYPE_OF_COL_Systemuserid = "VARCHAR(36)";
	public static final String kNAME_OF_COL_Teammembershipid = "teammembershipid";
	public static final String kNAME_OF_FLD_Teammembershipid = "Teammembershipid";
	private static final String kTYPE_OF_COL_Teammembershipid = "VARCHAR(36)";
	public static final String kNAME_OF_COL_Teamid = "teamid";
	public static final String kNAME_OF_FLD_Teamid = "Teamid";
	private static final String kTYPE_OF_COL_Teamid = "VARCHAR(36)";
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;

	public static final String kNAME_OF_OBJECT = "";
	public static final String kXML_ELEMENT_NAME = "";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";

	
	/**
	 * Aliasing SQLite's implicit rowid as _id gives cursors the _id column that Android list
	 * adapters expect. LocalId is not in this projection.
	 */
	protected static final String[] kALL_COLS = { kNAME_OF_COL_Systemuserid,
													kNAME_OF_COL_Teamid,
													kNAME_OF_COL_Teammembershipid,
													"rowid _id"};


	public static Uri DataUri(Context oContext) {
		return cContentProvider.getUriFor(oContext, cTeammembership.kNAME_OF_TABLE);
	}

	/**
	 * Set only by SaveToDatabase. It stays null until a save finds an existing row, and while it
	 * is null EntityAttributesJSON emits every attribute.
	 */
	private cTeammembership moPristineCopy = null;

	public cTeammembership() {
		super();
		// A new object gets a random id so it can be saved without one being set. The cursor
		// constructor then overwrites it.
		mguidTeammembershipid = UUID.randomUUID();
	}

	public cTeammembership(Cursor oCursor) throws ParseException {
		this();
		cTeammembership.this.LoadFromCursor(oCursor);
	}

	/** Unique identifier for associated System User. */
	public UUID Systemuserid = null;
	private UUID mguidTeammembershipid;

	public UUID getTeammembershipid() {
		return mguidTeammembershipid;
	}

	public void setTeammembershipid(UUID guidNew) {
		mguidTeammembershipid = guidNew;
	}

	/** Unique identifier for associated Team. */
	public UUID Teamid = null;

	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
		// Each field follows the same three-way rule: a column absent from the cursor's projection
		// gives null, SQL NULL gives null, and otherwise the text is parsed. Malformed text makes
		// UUID.fromString throw IllegalArgumentException, not ParseException.
		if (oCursor.getColumnIndex(kNAME_OF_COL_Systemuserid) == -1)
			Systemuserid = null;
		else if (!oCursor.isNull(oCursor
			.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserid))) {
			Systemuserid = UUID.fromString(oCursor.getString(oCursor
				.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserid)));
		} else {
			Systemuserid = null;
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_Teamid) == -1)
			Teamid = null;
		else if (!oCursor.isNull(oCursor
			.getColumnIndexOrThrow(kNAME_OF_COL_Teamid))) {
			Teamid = UUID.fromString(oCursor.getString(oCursor
				.getColumnIndexOrThrow(kNAME_OF_COL_Teamid)));
		} else {
			Teamid = null;
		}

		// A cursor without this column replaces the id with null, discarding the random one from
		// the constructor.
		if (oCursor.getColumnIndex(kNAME_OF_COL_Teammembershipid) == -1)
			mguidTeammembershipid = null;
		else if (!oCursor.isNull(oCursor
			.getColumnIndexOrThrow(kNAME_OF_COL_Teammembershipid))) {
			mguidTeammembershipid = UUID.fromString(oCursor.getString(oCursor
				.getColumnIndexOrThrow(kNAME_OF_COL_Teammembershipid)));
		} else {
			mguidTeammembershipid = null;
		}

	}

	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase)
		throws ParseException {
		// Get the Pristine Copy of this object
		cTeammembership oPristineVersion = new cTeammembership();
		// The pristine copy is read before anything is written, so it reflects the row as it was
		// before this save.
		if (oPristineVersion.LoadFromDatabase(mguidTeammembershipid, oDatabase))
			moPristineCopy = oPristineVersion;
		else
			moPristineCopy = null;

		// Now load this object into the database
		ContentValues oValues = toContentValues();
		// Try the update first
		int intRowsAffected = oDatabase.updateWithOnConflict(
			cTeammembership.kNAME_OF_TABLE, oValues,
			"LocalId=?",
			new String[] { String.valueOf(mguidTeammembershipid) },
			SQLiteDatabase.CONFLICT_IGNORE);
		// If no rows affected then we need to an insert
		if (intRowsAffected < 1) {
			// The insert runs only when the update matched no LocalId. insertOrThrow returns the
			// new row id, which is 0 or more on success.
			if (oDatabase.insertOrThrow(cTeammembership.kNAME_OF_TABLE, null,
				oValues) >= 0) {
				return eSyncOperationType.INSERT;
			} // if
		} // if
		else {
			return eSyncOperationType.UPDATE;
		} // else

		// Reached only if the insert returned a negative row id.
		return eSyncOperationType.UNKNOWN;
	}

	/**
	 * Null fields are written as explicit SQL NULLs rather than omitted, so an update clears them
	 * in the stored row. The membership id is written twice: once to the LocalId primary key and
	 * once to the teammembershipid column.
	 */
	protected ContentValues toContentValues() {
		ContentValues oValues = new ContentValues();
		if (mguidTeammembershipid == null) {
			oValues.putNull("LocalId");
		} else {
			oValues.put("LocalId", mguidTeammembershipid.toString());
		}

		if (Systemuserid == null) {
			oValues.putNull(kNAME_OF_COL_Systemuserid);
		} else {
			oValues.put(kNAME_OF_COL_Systemuserid, Systemuserid.toString());
		}

		if (Teamid == null) {
			oValues.putNull(kNAME_OF_COL_Teamid);
		} else {
			oValues.put(kNAME_OF_COL_Teamid, Teamid.toString());
		}

		if (mguidTeammembershipid == null) {
			oValues.putNull(kNAME_OF_COL_Teammembershipid);
		} else {
			oValues.put(kNAME_OF_COL_Teammembershipid,
				mguidTeammembershipid.toString());
		}

		return oValues;
	}

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		// Returns true when at least one row whose LocalId matches this object's id was removed.
		return oDatabase.delete(cTeammembership.kNAME_OF_TABLE,
			"LocalId=?",
			new String[] { String.valueOf(mguidTeammembershipid) }) > 0;
	}

	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase)
		throws ParseException {
		// A null projection selects every column. The cursor overload below takes ownership of the
		// cursor and closes it.
		Cursor oCsr = oDatabase.query(cTeammembership.kNAME_OF_TABLE, null,
			"LocalId=?", new String[] { guidLocalId.toString() }, null, null,
			null);
		return LoadFromDatabase(oCsr);
	}

	/**
	 * Returns true only when the cursor has at least one row, and reads only the first row. The
	 * finally block closes the cursor on every path, including when LoadFromCursor throws.
	 */
	protected boolean LoadFromDatabase(Cursor oCsr) throws ParseException {
		try {
			if (oCsr != null && oCsr.getCount() != 0) {
				oCsr.moveToFirst();
				// Only take the first record
				if (!oCsr.isAfterLast()) {
					LoadFromCursor(oCsr);
					return true;
				} // if
			} // if
		} finally {
			if (oCsr != null) {
				oCsr.close();
				oCsr = null;
			} // if
		} // finally
		return false;
	}

	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	@Override
	public UUID getLocalId() {
		return mguidTeammembershipid;
	}

	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException,
		ParseException {
		// Unlike the other two fields, the id is required: getString throws JSONException when
		// "id" is absent.
		mguidTeammembershipid = UUID.fromString(oEntity.getString("id"));
		Systemuserid = mGetAttributeValueUUID(oEntity, "systemuserid");
		Teamid = mGetAttributeValueUUID(oEntity, "teamid");

	}

	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull,
									 int intMajorProtocolVersion, int intMinorProtocolVersion) {
		// An attribute is written when full output is requested, when there is no pristine copy,
		// or when its value differs. For example, with blnFull false and the pristine Systemuserid
		// equal to the current one, systemuserid is left out.
		if (blnFull
			|| moPristineCopy == null
			|| !mEqual(moPristineCopy.Systemuserid, Systemuserid)) {
			if (Systemuserid == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Systemuserid);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Systemuserid,
					Systemuserid.toString());
			}
		} // if

		if (blnFull || moPristineCopy == null
			|| !mEqual(moPristineCopy.Teamid, Teamid)) {
			if (Teamid == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Teamid);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Teamid, Teamid.toString());
			}
		} // if

		// The id is written last, so returning early skips only the id. In partial output an
		// unchanged id is omitted.
		if (!blnFull
			&& moPristineCopy != null
			&& mEqual(moPristineCopy.getTeammembershipid(), getTeammembershipid()))
			return;
		if (getTeammembershipid() == null) {
			mJsonFormatAttr(sbJSON, kNAME_OF_COL_Teammembershipid,
				"00000000-0000-0000-0000-000000000000");
		} else {
			mJsonFormatAttr(sbJSON, kNAME_OF_COL_Teammembershipid,
				getTeammembershipid().toString());
		}

	}

	/**
	 * Load the database entry with the given ID from the Database
	 * 
	 * @param uuidLocalId
	 * @param oContext
	 * @return cTeammembership entity from the Database
	 * @throws Exception
	 */
	public static cTeammembership Load(UUID uuidLocalId, Context oContext)
		throws Exception {
		// Delegates to the shared database manager and passes it a fresh instance to fill; the
		// result is cast back to this type.
		return (cTeammembership) (cDatabaseManager.getInstance().Load(uuidLocalId,
			new cTeammembership(), oContext));
	}

	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
		// Check if the table exists
		Cursor oCursor = null;
		try {
			// Looks the table up by name in sqlite_master. No row means the table must be created.
			oCursor = oDatabase.rawQuery(
				"SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
				new String[] { kNAME_OF_TABLE });
			// Table does not exist so lets create the table.
			if ((oCursor == null) || (oCursor.getCount() == 0)) {
				// The new table has LocalId VARCHAR(36) as its primary key plus the three data
				// columns. Its column order differs from kALL_COLS, which is harmless because
				// reads go by column name.
				Log.d(TAG, "Table does not exist");
				if (oCursor != null) {
					oCursor.close();
				}
				oCursor = null;
				// Issue the SQL statement to create the table
				oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (LocalId VARCHAR(36) PRIMARY KEY , "+kNAME_OF_COL_Teammembershipid+ " "
					+ kTYPE_OF_COL_Teammembershipid + ", "+kNAME_OF_COL_Systemuserid+ " " + kTYPE_OF_COL_Systemuserid
					+ " " + " , " + kNAME_OF_COL_Teamid + " " + kTYPE_OF_COL_Teamid
					+ " " + " )");
			} // if
			else {
				oCursor.close();
				oCursor = null;
				try {
					oCursor = oDatabase.rawQuery("PRAGMA table_info("
						+ kNAME_OF_TABLE + ")", null);
					// Make sure all is okay with this cTeammembership
					if (oCursor != null && oCursor.getCount() > 0) {
						mCreateColumnIfMissing(oDatabase, oCursor,
							kNAME_OF_TABLE, kNAME_OF_COL_Systemuserid,
							kTYPE_OF_COL_Systemuserid);
						mCreateColumnIfMissing(oDatabase, oCursor,
							kNAME_OF_TABLE, kNAME_OF_COL_Teamid,
							kTYPE_OF_COL_Teamid);
						mCreateColumnIfMissing(oDatabase, oCursor,
							kNAME_OF_TABLE, kNAME_OF_COL_Teammembershipid,
							kTYPE_OF_COL_Teammembershipid);
					}
				} finally {
					if (oCursor != null) {
						oCursor.close();
						oCursor = null;
					}
				}
			}
		} finally {
			// The outer finally still closes the cursor if the first rawQuery or the CREATE TABLE
			// statement throws.
			if (oCursor != null) {
				oCursor.close();
				oCursor = null;
			} // if
		} // finally
	}

	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}

	/**
	 * The web service version constants are both 0, so this reports protocol version 0.0.
	 */
	@Override
	protected int getWSMajorVersion() {
		return kWEBSERVICE_MAJOR_VERSION;
	}

	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}
}
