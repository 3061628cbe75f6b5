/*
 * Maps one location statistic for a team between three forms: a row in the local SQLite table, a
 * JSON entity from the server, and JSON attributes for a web-service call. It also builds or
 * extends the table schema and derives a display colour from the audit dates. Rows are keyed on a
 * LocalId column that holds mguidLocationStatisticId. Lookups can also go by location, team and
 * audit type. SaveToDatabase first snapshots the stored row into moPristineCopy. A later
 * changes-only EntityAttributesJSON call compares against that snapshot, so saving must come
 * before encoding for only the differences to be sent.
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

/**
 * This class defines and maintains the database schema and dictionary for the "inno_locationstatistic" entity.
 * It holds the audit statistics of a location for a team, calculated on the server and carried to the tablet.
 */
public class cLocationStatistic extends aDatabaseTable
{
	/**
	 * Log tag, used only when CreateTableIfMissing finds no table.
	 */
	private static final String TAG = "cLocationStatistic";

	// The following set of constants define identifiers for use within the raw data returned by webservices.
	public static final String kNAME_OF_OBJECT = "";							// blank is correct
	public static final String kXML_ELEMENT_NAME = "";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";
	
	/**
	 * Both web-service version numbers are zero and are reported through getWSMajorVersion and
	 * getWSMinorVersion.
	 */
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;
	
	// The following are constants for the server database representation of this entity (cLocationStatistic table).

	public static final String kNAME_OF_TABLE = "inno_locationstatistic";
	/**
	 * Each name serves as the SQLite column name, the cursor lookup key and the JSON attribute key
	 * in both directions, so renaming one changes the schema and the wire format together.
	 */
	public static final String kNAME_OF_COL_LocationStatisticId = "inno_locationstatisticid";
	public static final String kNAME_OF_COL_TeamId = "inno_teamid";
	public static final String kNAME_OF_COL_LocationId = "inno_locationid";
	public static final String kNAME_OF_COL_ParentLocationId = "inno_parentlocationid";
	public static final String kNAME_OF_COL_LocationInternalPath = "inno_locationinternalpath";
	public static final String kNAME_OF_COL_StateCode = "statecode";
	public static final String kNAME_OF_COL_LastAuditType = "inno_lastaudittype";
	public static final String kNAME_OF_COL_LastAuditedOn = "inno_lastauditedon";
	public static final String kNAME_OF_COL_SampleAuditPeriodStartDate = "inno_sampleauditperiodstartdate";
	public static final String kNAME_OF_COL_SampleAuditPeriodEndDate = "inno_sampleauditperiodenddate";
	
	/**
	 * SQLite type names used both in CREATE TABLE and when adding missing columns. The three
	 * NUMERIC date columns are still written as strings from mDateToString and read back with
	 * mStringToDate.
	 */
	public static final String kTYPE_OF_COL_LocationStatisticId = "TEXT";
	public static final String kTYPE_OF_COL_TeamId = "TEXT";
	public static final String kTYPE_OF_COL_LocationId = "TEXT";
	public static final String kTYPE_OF_COL_ParentLocationId = "TEXT";
	public static final String kTYPE_OF_COL_LocationInternalPath = "TEXT";
	public static final String kTYPE_OF_COL_StateCode = "INTEGER";
	public static final String kTYPE_OF_COL_LastAuditType = "INTEGER";
	public static final String kTYPE_OF_COL_LastAuditedOn = "NUMERIC";
	public static final String kTYPE_OF_COL_SampleAuditPeriodStartDate = "NUMERIC";
	public static final String kTYPE_OF_COL_SampleAuditPeriodEndDate = "NUMERIC";

	/**
	 * This defines the list of columns required by the mobile client from inno_locationstatistic table.
	 */
	protected static final String[] kALL_COLS = new String[] 
	{
		  kNAME_OF_COL_LocationStatisticId
		, kNAME_OF_COL_TeamId
		, kNAME_OF_COL_LocationId
		, kNAME_OF_COL_ParentLocationId
		, kNAME_OF_COL_LocationInternalPath
		, kNAME_OF_COL_StateCode
		, kNAME_OF_COL_LastAuditedOn
		, kNAME_OF_COL_SampleAuditPeriodStartDate
		, kNAME_OF_COL_SampleAuditPeriodEndDate
	};

	/**
	 * Local database URI reference to the inno_locationstatistic table.
	 */
	public static Uri DataUri(Context oContext)
	{
		// Resolves the content URI for this table by passing the table name to the content
		// provider.
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);	
	}
	
	/**
	 * Empty constructor.
	 */
	public cLocationStatistic()
	{
		// Leaves every field null, so the object is only meaningful after LoadFromCursor,
		// LoadFromDatabase or LoadFromEntity fills it.
		super();
		// Do not access database or update moPristineCopy as object will be empty until call to LoadFromCursor().
	}

	
	/**
	 * Constructor to load the cLocationStatistic entity for the given server LocationId and TeamId
	 * with audit type 341380001.
	 */
	public cLocationStatistic(UUID oLocationId, UUID oTeamId, Context oContext)
	{
		// If no row matches, every field stays null and getLocationColor returns black. Both ids
		// must be non-null, because LoadFromDatabase calls toString on them before its own try
		// block.
		try
		{
			// The audit type is fixed here, so only rows whose inno_lastaudittype equals this
			// value can be loaded by this constructor.
			LoadFromDatabase(oLocationId, oTeamId, 341380001, oContext);
		}
		catch (ParseException oEx)
		{
			oEx.printStackTrace();
		}
	}
	
	/**
	 * This local id is the LocalId key that the save, delete and load-by-id methods use in their
	 * WHERE clauses.
	 */
	@Override
	public UUID getLocalId()
	{
		return mguidLocationStatisticId;
	}
	
	/**
	 * LoadFromEntity sets this key from the JSON "id". LoadFromCursor copies it from the
	 * inno_locationstatisticid column rather than from LocalId, so a row reloads under the same
	 * key only when those two columns hold the same text.
	 */
	private UUID mguidLocationStatisticId;
	public UUID getLocationStatisticId() { return mguidLocationStatisticId; }					// used as the local primary key
	public void setLocationStatisticId(UUID guidLocationStatisticId) { mguidLocationStatisticId = guidLocationStatisticId; }

	/**
	 * Public server values. They are copied to and from the cursor, ContentValues and JSON without
	 * validation.
	 */
	public UUID LocationStatisticId;
	public UUID TeamId;
	public UUID LocationId;
	public UUID ParentLocationId;
	public String LocationInternalPath;
	/**
	 * LoadFromCursor turns a missing or NULL state code into 0, and toContentValues writes 0 back
	 * as NULL, so 0 and NULL mean the same in the table.
	 */
	public Integer Statecode;


	/**
	 * Colour of the location by the number of sample audit periods elapsed since the end of the last one:
	 * black if never audited, gray if none, green if one, orange if two, red otherwise.
	 */
	public String getLocationColor()
	{

		// With no local key, no last audit date or no sample period dates the location counts as
		// never audited.
		if(mguidLocationStatisticId == null || LastAuditedOn == null || SampleAuditStartDate == null || SampleAuditEndDate == null) return "black";

		// Milliseconds per second. Both differences below are cut to whole seconds by long
		// division, dropping any leftover milliseconds.
		final long ONE_SECOND = 1000;
		// Sample period length in seconds, for example a start and end seven days apart give
		// 604800.
		double periodLength = (SampleAuditEndDate.getTime() - SampleAuditStartDate.getTime()) / ONE_SECOND;

		// Elapsed seconds since the period end divided by the period length, rounded up. With a
		// 604800-second period and now 864000 seconds past the end, 1.43 rounds to 2. One second
		// past the end gives 1.
		long audits_old = (long) Math.ceil(((new Date().getTime() - SampleAuditEndDate.getTime()) / ONE_SECOND) / periodLength);

		// Placeholder only; every branch below replaces it.
		String strColor = new String();  

		// Zero or negative means now is at or before the end of the sample period.
		if( audits_old <= 0 ) strColor = "gray";
		else if( audits_old == 1 ) strColor = "green"; 
		else if( audits_old == 2 ) strColor = "orange"; 
		else strColor = "red";
		
		return strColor;
	}

	// from server
	public Date LastAuditedOn;
	/**
	 * Dates go through mStringToDate and mDateToString for the local table, but through
	 * mDateToStringISO_Z when encoded as JSON attributes.
	 */
	public Date SampleAuditStartDate;
	public Date SampleAuditEndDate;
	/**
	 * LoadFromCursor sets 0 rather than null for a missing or NULL value, while toContentValues
	 * writes NULL only for Java null, so a stored 0 stays 0.
	 */
	public Integer LastAuditType;

	/**
	 * Reads whatever row the cursor is positioned on; the caller must move it to a row first and
	 * still owns the cursor.
	 */
	public cLocationStatistic(Cursor oCursor) throws ParseException
	{
		// Runs the empty constructor so base-class setup happens before the fields are filled.
		this();
		LoadFromCursor(oCursor);
	}
	
	/**
	 * For each column, getColumnIndex returns -1 when the cursor's projection lacks it, and isNull
	 * catches SQL NULL. Either case gives null for UUID, string and date fields and 0 for
	 * integers. Malformed UUID text makes UUID.fromString throw IllegalArgumentException.
	 */
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
		if(oCursor.getColumnIndex(kNAME_OF_COL_LocationStatisticId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationStatisticId)))
			LocationStatisticId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationStatisticId)));
		else
			LocationStatisticId = null;

		// The local key is taken from the server id column, so it is null whenever that column is
		// absent or NULL.
		mguidLocationStatisticId = LocationStatisticId;
		// now the stuff you care about...
		if(oCursor.getColumnIndex(kNAME_OF_COL_TeamId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TeamId)))
			TeamId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TeamId)));
		else
			TeamId = null;

		if(oCursor.getColumnIndex(kNAME_OF_COL_LocationId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationId)))
			LocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationId)));
		else
			LocationId = null;

		if(oCursor.getColumnIndex(kNAME_OF_COL_ParentLocationId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ParentLocationId)))
			ParentLocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ParentLocationId)));
		else
			ParentLocationId = null;

		if(oCursor.getColumnIndex(kNAME_OF_COL_LocationInternalPath) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationInternalPath)))
			LocationInternalPath = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationInternalPath));
		else
			LocationInternalPath = null;

		// Integer columns default to 0 instead of null, so Statecode can be unboxed safely in
		// toContentValues.
		if(oCursor.getColumnIndex(kNAME_OF_COL_StateCode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_StateCode)))
			Statecode = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_StateCode));
		else
			Statecode = 0;

		if(oCursor.getColumnIndex(kNAME_OF_COL_LastAuditType) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LastAuditType)))
			LastAuditType = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LastAuditType));
		else
			LastAuditType = 0;

		// A stored date string that mStringToDate cannot parse throws ParseException, which
		// reaches the caller and leaves the later fields unchanged.
		if(oCursor.getColumnIndex(kNAME_OF_COL_LastAuditedOn) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LastAuditedOn)))
			LastAuditedOn = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LastAuditedOn)));
		else
			LastAuditedOn = null;

		if(oCursor.getColumnIndex(kNAME_OF_COL_SampleAuditPeriodStartDate) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodStartDate)))
			SampleAuditStartDate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodStartDate)));
		else
			SampleAuditStartDate = null;

		if(oCursor.getColumnIndex(kNAME_OF_COL_SampleAuditPeriodEndDate) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodEndDate)))
			SampleAuditEndDate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodEndDate)));
		else
			SampleAuditEndDate = null;
	}

	/**
	 * Snapshot of the row as it was in the database before the most recent SaveToDatabase; null
	 * means either no save has happened yet or no row existed, and then every attribute is sent.
	 */
	private cLocationStatistic moPristineCopy = null;
	/**
	 * Upserts by LocalId: an update is tried first, and an insert follows only when no row was
	 * changed. The returned operation type tells the sync layer which one happened.
	 */
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDB) throws ParseException
	{
		// make a copy of this object BEFORE saving it to the database so that we know which columns have changed...
		// then we can populate the JSON with only those columns if necessary...
		cLocationStatistic oCopy = new cLocationStatistic();
		// Needs a non-null local key, because the lookup calls toString on it. The fresh copy is
		// filled only from the stored row and does not touch this object.
		if(oCopy.LoadFromDatabase(mguidLocationStatisticId, oDB))
			moPristineCopy = oCopy;
		else
			moPristineCopy = null;
		// ensures we have the real pristine copy if it exists

		ContentValues oValues = toContentValues();
		// Rewrites every column, including explicit NULLs from toContentValues, so values cleared
		// in memory are cleared in the row too.
		int intRows = oDB.updateWithOnConflict(kNAME_OF_TABLE,
				oValues,
				"LocalId=?",
				new String[] { String.valueOf(mguidLocationStatisticId) },
				SQLiteDatabase.CONFLICT_IGNORE
				);

		// Zero rows means no row had this LocalId. insertOrThrow raises SQLException on failure
		// rather than returning quietly.
		if (intRows < 1)
		{
			long longId = oDB.insertOrThrow(kNAME_OF_TABLE, null, oValues);
			return longId >= 0 ? eSyncOperationType.INSERT : eSyncOperationType.UNKNOWN;
		}

		// At least one row with this LocalId was rewritten.
		return eSyncOperationType.UPDATE;
	}

	/**
	 * Builds the full column set including LocalId. Nulls are written with putNull so that an
	 * update overwrites old values instead of leaving them in place.
	 */
	protected ContentValues toContentValues()
	{
		ContentValues oValues = new ContentValues();
		// LocalId is not among the named column constants; it is the literal primary-key column
		// created in CreateTableIfMissing.
		if(mguidLocationStatisticId == null)
			oValues.putNull("LocalId");
		else
			oValues.put("LocalId", mguidLocationStatisticId.toString());

		if(LocationStatisticId == null)
			oValues.putNull(kNAME_OF_COL_LocationStatisticId);
		else
			oValues.put(kNAME_OF_COL_LocationStatisticId, LocationStatisticId.toString());

		if(TeamId == null)
			oValues.putNull(kNAME_OF_COL_TeamId);
		else
			oValues.put(kNAME_OF_COL_TeamId, TeamId.toString());

		if(LocationId == null)
			oValues.putNull(kNAME_OF_COL_LocationId);
		else
			oValues.put(kNAME_OF_COL_LocationId, LocationId.toString());

		if(ParentLocationId == null)
			oValues.putNull(kNAME_OF_COL_ParentLocationId);
		else
			oValues.put(kNAME_OF_COL_ParentLocationId, ParentLocationId.toString());

		if(LocationInternalPath == null)
			oValues.putNull(kNAME_OF_COL_LocationInternalPath);
		else
			oValues.put(kNAME_OF_COL_LocationInternalPath, LocationInternalPath);

		// Unboxes Statecode, so it must not be null here. LoadFromCursor never leaves it null, but
		// LoadFromEntity sets it from mGetAttributeValueInt.
		if(Statecode == 0)
			oValues.putNull(kNAME_OF_COL_StateCode);
		else
			oValues.put(kNAME_OF_COL_StateCode, Statecode);

		if(LastAuditedOn == null)
			oValues.putNull(kNAME_OF_COL_LastAuditedOn);
		else
			oValues.put(kNAME_OF_COL_LastAuditedOn, mDateToString(LastAuditedOn));

		if(SampleAuditStartDate == null)
			oValues.putNull(kNAME_OF_COL_SampleAuditPeriodStartDate);
		else
			oValues.put(kNAME_OF_COL_SampleAuditPeriodStartDate, mDateToString(SampleAuditStartDate));

		if(SampleAuditEndDate == null)
			oValues.putNull(kNAME_OF_COL_SampleAuditPeriodEndDate);
		else
			oValues.put(kNAME_OF_COL_SampleAuditPeriodEndDate, mDateToString(SampleAuditEndDate));

		// Unlike Statecode, a LastAuditType of 0 is stored as 0; only Java null becomes NULL.
		if(LastAuditType == null)
			oValues.putNull(kNAME_OF_COL_LastAuditType);
		else
			oValues.put(kNAME_OF_COL_LastAuditType, LastAuditType);

		return oValues;
	}

	/**
	 * Deletes by LocalId and reports whether any row went. String.valueOf turns a null key into
	 * the text "null" instead of throwing.
	 */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDB)
	{
		int intRows = oDB.delete(kNAME_OF_TABLE,
				"LocalId=?",
				new String[] { String.valueOf(mguidLocationStatisticId) }
		);

		return intRows > 0;
	}

	/**
	 * A null projection returns every column, including inno_lastaudittype, which kALL_COLS does
	 * not list.
	 */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDB) throws ParseException
	{
		Cursor oCursor = oDB.query(kNAME_OF_TABLE
				, null	// all columns
				, "LocalId=?",
				new String[] { guidLocalId.toString() },
				null, null, null);

		// The cursor overload closes the cursor, so nothing else may use it after this call.
		return LoadFromDatabase(oCursor);
	}

	/**
	 * Get the cLocationStatistic for a particular location, team and audit type.
	 * @param guidLocationId Server location id
	 * @param guidTeamId Server team id
	 * @param intAuditType Audit type to match
	 * @param oContext Context for DB access
	 * @return boolean to indicate outcome.
	 * @throws ParseException
	 */
	protected boolean LoadFromDatabase(UUID guidLocationId, UUID guidTeamId, int intAuditType, Context oContext) throws ParseException
	{
		// Stays false unless a matching row is found and loaded without error.
		boolean isTrue = false;

		// Literal column names that match kNAME_OF_COL_LocationId, kNAME_OF_COL_TeamId and
		// kNAME_OF_COL_LastAuditType. Renaming a constant also needs this string changed.
		String strWhere = "inno_locationid=? AND inno_teamid=? AND inno_lastaudittype=?";

		String[] arrWhereArgs = new String[] { guidLocationId.toString(), guidTeamId.toString(), String.valueOf(intAuditType) };

		try
		{
			// The location internal path column is passed as the fifth argument. If several rows
			// match, only the first one the cursor yields is loaded.
			Cursor oCursor = cDatabaseManager.getInstance().query(
					cLocationStatistic.kNAME_OF_TABLE, 
					null,
					strWhere,
					arrWhereArgs,
					cLocationStatistic.kNAME_OF_COL_LocationInternalPath,
					oContext);

			isTrue = LoadFromDatabase(oCursor);
		}
		catch(Exception ex)
		{
			// Every exception from the query or the load, ParseException included, ends here as a
			// printed stack trace and a false result.
			ex.printStackTrace();
			isTrue = false;
		}

		return isTrue;
	}

	/**
	 * Takes ownership of the cursor and closes it on every path through finally. A null or empty
	 * cursor returns false and leaves this object unchanged.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		try
		{
			if (oCursor == null || oCursor.getCount() == 0)
				return false;
			// Positions on the first row; the isAfterLast check covers a cursor whose count was
			// positive but which holds no row to read.
			oCursor.moveToFirst();
			if (oCursor.isAfterLast())
				return false;

			LoadFromCursor(oCursor);
			return true;
		}
		finally
		{
			if (oCursor != null)
				oCursor.close();
		}
	}

	/**
	 * Returns the shared static array itself, so a caller that changes an element changes it for
	 * every instance.
	 */
	@Override
	public String[] getAllColumns()
	{
		return kALL_COLS;
	}

	/**
	 * Loads the cLocationStatistic instance with values from the specified JSON attributes object.
	 * @param oEntity JSON object received from server containing columns and new values for this entity.
	 * @throws JSONException
	 * @throws ParseException
	 */
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
	{
		// "id" is required: getString throws JSONException when it is missing, and a value that is
		// not UUID text throws IllegalArgumentException before any other field changes.
		mguidLocationStatisticId = UUID.fromString(oEntity.getString("id"));

		// The remaining attributes are read through the base-class helpers, and their results
		// replace the current values.
		LocationStatisticId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_LocationStatisticId);
		TeamId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_TeamId);
		LocationId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_LocationId);
		ParentLocationId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_ParentLocationId);
		LocationInternalPath = mGetAttributeValueString(oEntity, kNAME_OF_COL_LocationInternalPath);
		Statecode = mGetAttributeValueInt(oEntity, kNAME_OF_COL_StateCode);
		LastAuditType = mGetAttributeValueInt(oEntity, kNAME_OF_COL_LastAuditType);
		LastAuditedOn = mGetAttributeValueDate(oEntity, kNAME_OF_COL_LastAuditedOn);
		SampleAuditStartDate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_SampleAuditPeriodStartDate);
		SampleAuditEndDate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_SampleAuditPeriodEndDate);
	}

	/**
	 * Encodes the properties of this cLocationStatistic entity to attributes in the specified JSON string.
	 * For REST/JSON web-service invocation.
	 * @param sbJSON StringBuilder containing JSON stuff.
	 * @param blnFull boolean - full or changes only.
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion)
	{
		// send all attributes if we do not have a copy of pristine data.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LocationStatisticId, LocationStatisticId))
		{
			// Each attribute is written when a full encoding is asked for, when no pristine copy
			// exists, or when mEqual finds the value changed. For example, if the snapshot and
			// this object both hold the same TeamId, a changes-only call leaves TeamId out.
			if(LocationStatisticId == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_LocationStatisticId);
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_LocationStatisticId, LocationStatisticId.toString());
		}

		// The same three-way test repeats for every attribute below, each against its own field in
		// the snapshot.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.TeamId, TeamId))
		{
			if(TeamId == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_TeamId);
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_TeamId, TeamId.toString());
		}

		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LocationId, LocationId))
		{
			if(LocationId == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_LocationId);
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_LocationId, LocationId.toString());
		}
		
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.ParentLocationId, ParentLocationId))
		{
			if(ParentLocationId == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ParentLocationId);
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_ParentLocationId, ParentLocationId.toString());
		}
		
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LocationInternalPath, LocationInternalPath))
		{
			if(LocationInternalPath == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_LocationInternalPath);
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_LocationInternalPath, LocationInternalPath);
		}

		// A state code of 0 is sent as the number 0, even though the local table stores 0 as NULL.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode))
		{
			if(Statecode == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_StateCode);
			else
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_StateCode, String.valueOf(Statecode));
		}
	
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LastAuditType, LastAuditType))
		{
			if(LastAuditType == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_LastAuditType);
			else
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_LastAuditType, String.valueOf(LastAuditType));
		}

		// Dates go out in the ISO Z form from mDateToStringISO_Z, not in the local storage form.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LastAuditedOn, LastAuditedOn))
		{
			if(LastAuditedOn == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_LastAuditedOn);
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_LastAuditedOn, mDateToStringISO_Z(LastAuditedOn));
		}

		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.SampleAuditStartDate, SampleAuditStartDate))
		{
			if(SampleAuditStartDate == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_SampleAuditPeriodStartDate);
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_SampleAuditPeriodStartDate, mDateToStringISO_Z(SampleAuditStartDate));
		}

		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.SampleAuditEndDate, SampleAuditEndDate))
		{
			if(SampleAuditEndDate == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_SampleAuditPeriodEndDate);
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_SampleAuditPeriodEndDate, mDateToStringISO_Z(SampleAuditEndDate));
		}
	}

	/**
	 * The database manager fills a fresh instance by local id; the cast assumes it returns the
	 * object it was given.
	 */
	public static cLocationStatistic Load(UUID guidLocalId, Context oContext) throws Exception
	{
		return (cLocationStatistic)cDatabaseManager.getInstance().Load(guidLocalId, new cLocationStatistic(), oContext);
	}
	
	/**
	 * Creates the table with every column when it is absent; otherwise adds any column the
	 * existing table lacks, so old installs gain new columns without losing rows.
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase oDB)
	{
		Cursor oCursor = null;
		try
		{
			// Checks sqlite_master for a table of this exact name, with the name bound as a
			// parameter.
			oCursor = oDB.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] {kNAME_OF_TABLE});
			// No row returned means the table does not exist. The cursor is closed and nulled so
			// the finally block does not close it again.
			if(oCursor == null || oCursor.getCount() == 0)
			{
				Log.d(TAG, "Table does not exist");
				if(oCursor != null)
					oCursor.close();
				oCursor = null;

				// Brand new table: create the whole thing...
				StringBuilder oSB = new StringBuilder();
				oSB.append("CREATE TABLE ");
				oSB.append(kNAME_OF_TABLE);
				oSB.append(" (");
				// LocalId holds the 36-character text form of a UUID and is the primary key, so
				// two rows can never share a local id.
				oSB.append("LocalId VARCHAR(36) PRIMARY KEY , ");
				oSB.append(kNAME_OF_COL_LocationStatisticId);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_LocationStatisticId);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_TeamId);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_TeamId);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_LocationId);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_LocationId);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_ParentLocationId);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_ParentLocationId);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_LocationInternalPath);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_LocationInternalPath);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_StateCode);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_StateCode);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_LastAuditType);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_LastAuditType);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_LastAuditedOn);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_LastAuditedOn);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_SampleAuditPeriodStartDate);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_SampleAuditPeriodStartDate);
				oSB.append(", ");
				oSB.append(kNAME_OF_COL_SampleAuditPeriodEndDate);
				oSB.append(" ");
				oSB.append(kTYPE_OF_COL_SampleAuditPeriodEndDate);
				oSB.append(")");
				// Runs the statement built above, which lists the columns in the same order as the
				// upgrade calls below.
				oDB.execSQL(oSB.toString());
			}
			else
			{
				// The first cursor is closed before the variable is reused; otherwise it would
				// stay open, since finally only closes the last one.
				oCursor.close();
				oCursor = oDB.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				// 0|_id|INTEGER|0||1
				// 1|name|TEXT|0||0
				if(oCursor != null && oCursor.getCount() > 0)
				{

					// *** MAINTENANCE TIP *** for every piece of table info (to add or alter) then call this method...
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LocationStatisticId, kTYPE_OF_COL_LocationStatisticId);
					// A new column must also be appended to the CREATE TABLE branch above, or
					// fresh installs and upgraded ones would end up with different schemas.
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_TeamId, kTYPE_OF_COL_TeamId);
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LocationId, kTYPE_OF_COL_LocationId);
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_ParentLocationId, kTYPE_OF_COL_ParentLocationId);
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LocationInternalPath, kTYPE_OF_COL_LocationInternalPath);
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_StateCode, kTYPE_OF_COL_StateCode);
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LastAuditType, kTYPE_OF_COL_LastAuditType);
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LastAuditedOn, kTYPE_OF_COL_LastAuditedOn);
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_SampleAuditPeriodStartDate, kTYPE_OF_COL_SampleAuditPeriodStartDate);
					mCreateColumnIfMissing(oDB, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_SampleAuditPeriodEndDate, kTYPE_OF_COL_SampleAuditPeriodEndDate);

				}
			}
		}
		finally
		{
			// Closes whichever cursor is still open, on success or when an exception is thrown.
			if(oCursor != null)
				oCursor.close();
		}
	}

	/**
	 * The logical entity name is the same as the local table name.
	 */
	@Override
	protected String getLogicalName()
	{
		return kNAME_OF_TABLE;
	}

	/**
	 * Both version getters return the zero constants declared near the top of the class.
	 */
	@Override
	protected int getWSMajorVersion()
	{
		return kWEBSERVICE_MAJOR_VERSION;
	}

	@Override
	protected int getWSMinorVersion()
	{
		return kWEBSERVICE_MINOR_VERSION;
	}
}
