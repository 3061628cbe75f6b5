/*
 * Maps one failure-result record between an Android SQLite table, a Cursor, a ContentValues row
 * and a JSON entity used during sync. Rows are keyed by a LocalId column that holds the same UUID
 * as the inno_failureresultid column. LoadFromCursor and toContentValues convert each column to
 * and from its Java field, storing UUIDs as strings and the state code as its integer id.
 * SaveToDatabase first reads the stored row into a pristine copy and then updates or inserts;
 * EntityAttributesJSON later compares the fields against that copy so that only changed attributes
 * are written. CreateTableIfMissing either builds the table or adds absent columns to an existing
 * one.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * Implements the aDatabaseTable hooks for the inno_failureresult table, with public fields holding
 * one row's column values.
 */
public class cFailureresult extends aDatabaseTable 
{
	private static final String TAG = "cFailureresult";
    /**
     * Each state code pairs the integer stored in the statecode column with a display name.
     * UNKNOWN (-1) is what the id and name lookups return when nothing matches.
     */
    public static enum eStatecodeEnumerator
    {
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        INACTIVE(1, "Inactive");
        
        private final int mintEnumID;
        private final String mstrName;

        eStatecodeEnumerator(int intEnumID, String strName) 
        {
            mintEnumID = intEnumID;
            mstrName = strName;
        }
        
        public int getEnumID() { return mintEnumID; }
        public String getEnumIdAsString() { return String.valueOf(mintEnumID); }
        public String getName() { return mstrName; }
        /**
         * Searches values() in order. An id with no match, such as 7, yields UNKNOWN rather than
         * null. So a row read through LoadFromCursor with statecode 7 gets UNKNOWN and is written
         * back as -1 by toContentValues.
         */
        public static eStatecodeEnumerator getByEnumID(int intEnumID) 
        {
            for(eStatecodeEnumerator e: values()) 
            {
                if(e.getEnumID() == intEnumID) {return e;}
            }
            return UNKNOWN;
        }
        /**
         * Matching uses equals, so it is exact and case-sensitive: "active" does not match
         * "Active" and gives UNKNOWN. A null name also gives UNKNOWN.
         */
        public static eStatecodeEnumerator getByName(String strName) 
        {
            for(eStatecodeEnumerator e: values()) 
            {
                if(e.getName().equals(strName))  {return e;}
            }
            return UNKNOWN;
        }
        
        /**
         * Accepts either a numeric id or a display name and, unlike the other lookups, returns
         * null when neither matches. For example, "1" gives INACTIVE and "-1" gives UNKNOWN.
         * "Active" fails the integer parse, then matches by name and gives ACTIVE. "5" parses but
         * matches no id, falls through to the name loop and gives null.
         */
        public static eStatecodeEnumerator parseOrNull(String strEnumIdOrName) 
        {
        	// Null or empty input returns null at once, which LoadFromEntity stores as a null
        	// Statecode.
        	if(TextUtils.isEmpty(strEnumIdOrName)) { return null; }
        	try
        	{
        		int intEnumId = Integer.parseInt(strEnumIdOrName);
                for(eStatecodeEnumerator e: values()) 
                {
                    if(e.getEnumID() == intEnumId) {return e;}
                }
        	}
        	catch(NumberFormatException oException)
        	{
        		// Name input always lands here, so the exception is only printed and the search
        		// continues by name.
        		oException.printStackTrace();
        	}

        	for(eStatecodeEnumerator e: values()) 
            {
                if(e.getName().equals(strEnumIdOrName))  {return e;}
            }
        	
        	return null;
        }
    }
    /** The name of the Entity. */
    public static final String kNAME_OF_OBJECT = "";
    /** The name of the XML Element group. */
    public static final String kXML_GROUP_ELEMENT_NAME = "s";
    /** The name of the XML Element. */
    public static final String kXML_ELEMENT_NAME = "";
    /**
     * These SQL types are used both in CREATE TABLE and when adding missing columns. UUID columns
     * are 36 characters wide to hold the hyphenated text form that UUID.toString produces.
     */
    private static final String kTYPE_OF_COL_Failureresultid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Failure = "TEXT";
    private static final String kTYPE_OF_COL_Failureresult_failureid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Failureresult_questionresultid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Failureresult_teamid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Locationinfo = "TEXT";
    /**
     * Declared NUMERIC, yet the value is written as the string from mDateToString and read back
     * through mStringToDate.
     */
    private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";
    private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Owningteam = "VARCHAR(36)";
    /**
     * Holds the enum's integer id, not its name.
     */
    private static final String kTYPE_OF_COL_Statecode = "INTEGER";
    /** The name of the table. */
    public static final String kNAME_OF_TABLE = "inno_failureresult";
    /** The name of the Failureresultid column. */
    public static final String kNAME_OF_COL_Failureresultid = "inno_failureresultid";
    /** The name of the Failure column. */
    public static final String kNAME_OF_COL_Failure = "inno_failure";
    /** The name of the Failureresult_failureid column. */
    public static final String kNAME_OF_COL_Failureresult_failureid = "inno_failureresult_failureid";
    /** The name of the Failureresult_questionresultid column. */
    public static final String kNAME_OF_COL_Failureresult_questionresultid = "inno_failureresult_questionresultid";
    /** The name of the Failureresult_teamid column. */
    public static final String kNAME_OF_COL_Failureresult_teamid = "inno_failureresult_teamid";
    /** The name of the Locationinfo column. */
    public static final String kNAME_OF_COL_Locationinfo = "inno_locationinfo";
    /** The name of the Overriddencreatedon column. */
    public static final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
    /** The name of the Ownerid column. */
    public static final String kNAME_OF_COL_Ownerid = "ownerid";
    /** The name of the Owningteam column. */
    public static final String kNAME_OF_COL_Owningteam = "owningteam";
    /** The name of the Statecode column. */
    public static final String kNAME_OF_COL_Statecode = "statecode";
    /** The name of the Failure field. */
    public static final String kNAME_OF_FLD_Failure = "Failure";
    /** The name of the Failureresult_failureid field. */
    public static final String kNAME_OF_FLD_Failureresult_failureid = "Failureresult_failureid";
    /** The name of the Failureresult_questionresultid field. */
    public static final String kNAME_OF_FLD_Failureresult_questionresultid = "Failureresult_questionresultid";
    /** The name of the Failureresult_teamid field. */
    public static final String kNAME_OF_FLD_Failureresult_teamid = "Failureresult_teamid";
    /** The name of the Failureresultid field. */
    public static final String kNAME_OF_FLD_Failureresultid = "Failureresultid";
    /** The name of the Locationinfo field. */
    public static final String kNAME_OF_FLD_Locationinfo = "Locationinfo";
    /** The name of the Overriddencreatedon field. */
    public static final String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon";
    /** The name of the Ownerid field. */
    public static final String kNAME_OF_FLD_Ownerid = "Ownerid";
    /** The name of the Owningteam field. */
    public static final String kNAME_OF_FLD_Owningteam = "Owningteam";
    /** The name of the Statecode field. */
    public static final String kNAME_OF_FLD_Statecode = "Statecode";
    /**
     * Reported to the base class through getWSMajorVersion and getWSMinorVersion.
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    @Override protected String getLogicalName() { return kNAME_OF_TABLE; }
    @Override protected int getWSMajorVersion() { return kWEBSERVICE_MAJOR_VERSION; }
    @Override protected int getWSMinorVersion() { return kWEBSERVICE_MINOR_VERSION; }
    /**
     * Query projection for every mapped column plus "rowid _id", which exposes SQLite's implicit
     * rowid under the _id name that Android cursor adapters require. LocalId is not listed, so a
     * cursor built with this projection carries the id only through the inno_failureresultid
     * column.
     */
    protected static final String[] kALL_COLS = new String[]{ kNAME_OF_COL_Failure, kNAME_OF_COL_Failureresult_failureid, kNAME_OF_COL_Failureresult_questionresultid, kNAME_OF_COL_Failureresult_teamid, kNAME_OF_COL_Failureresultid,
    	kNAME_OF_COL_Locationinfo, kNAME_OF_COL_Overriddencreatedon, kNAME_OF_COL_Ownerid, kNAME_OF_COL_Owningteam, kNAME_OF_COL_Statecode,
        "rowid _id" };

    /**
     * Content URI for this table, obtained from cContentProvider by table name.
     */
    public static Uri DataUri(Context oContext) { return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE); }

	/**
	 * Snapshot of the row as stored before the latest SaveToDatabase. It is null before any save,
	 * or when no row with this local id existed, and a null copy makes EntityAttributesJSON emit
	 * every attribute.
	 */
	private cFailureresult moPristineCopy = null;

    // The column values.
    public String Failure = null;
    public java.util.UUID Failureresult_failureid = null;
    public java.util.UUID Failureresult_questionresultid = null;
    public java.util.UUID Failureresult_teamid = null;
    /**
     * Starts as a random UUID, so a new instance has a local id before its first save.
     * LoadFromCursor, LoadFromEntity and setFailureresultid replace it.
     */
    private java.util.UUID mguidFailureresultid = UUID.randomUUID();
    public String Locationinfo = null;
    public java.util.Date Overriddencreatedon = null;
    public java.util.UUID Ownerid = null;
    public java.util.UUID Owningteam = null;
    /**
     * Null means no state code. An unmatched id becomes UNKNOWN when read from a cursor, but a
     * value that matches neither an id nor a name becomes null when read from JSON.
     */
    public eStatecodeEnumerator Statecode = null;
	@Override public UUID getLocalId() { return mguidFailureresultid; }
	
	// The Failureresultid doubles as the local id.
    public java.util.UUID getFailureresultid() { return getLocalId(); }
    /**
     * Changing the id changes the LocalId that SaveToDatabase and DeleteFromDatabase match on. A
     * later save of a loaded record therefore inserts a new row rather than updating the old one.
     */
    public void setFailureresultid(java.util.UUID guidFailureresultid) { mguidFailureresultid = guidFailureresultid; }

    /**
     * Every field stays at its initial value, so only the random id is set.
     */
    public cFailureresult() { Statecode = null; }

    /**
     * Reads the cursor's current row, so the caller must already have positioned it.
     */
    public cFailureresult(Cursor oCursor) throws java.text.ParseException { this(); LoadFromCursor(oCursor); }

    /**
     * Each column is read only when it is present in the cursor and not SQL NULL; otherwise the
     * field is set to null rather than keeping its earlier value. This includes the id: a cursor
     * without inno_failureresultid leaves getLocalId() null. UUID.fromString throws
     * IllegalArgumentException on malformed text. The declared ParseException can come only from
     * mStringToDate, the one date parser used here.
     */
    @Override public void LoadFromCursor(Cursor oCursor) throws java.text.ParseException {
        if(oCursor.getColumnIndex(kNAME_OF_COL_Failure) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failure)))
            Failure = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failure));
        else Failure = null;
        if(oCursor.getColumnIndex(kNAME_OF_COL_Failureresult_failureid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failureresult_failureid)))
            Failureresult_failureid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failureresult_failureid)));
        else Failureresult_failureid = null;
        if(oCursor.getColumnIndex(kNAME_OF_COL_Failureresult_questionresultid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failureresult_questionresultid)))
            Failureresult_questionresultid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failureresult_questionresultid)));
        else Failureresult_questionresultid = null;
        if(oCursor.getColumnIndex(kNAME_OF_COL_Failureresult_teamid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failureresult_teamid)))
            Failureresult_teamid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failureresult_teamid)));
        else Failureresult_teamid = null;
        if(oCursor.getColumnIndex(kNAME_OF_COL_Failureresultid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failureresultid)))
            mguidFailureresultid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failureresultid)));
        else mguidFailureresultid = null;
        if(oCursor.getColumnIndex(kNAME_OF_COL_Locationinfo) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationinfo)))
            Locationinfo = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationinfo));
        else Locationinfo = null;
        if(oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)))
            Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
        else Overriddencreatedon = null;
        if(oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)))
            Ownerid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
        else Ownerid = null;
        if(oCursor.getColumnIndex(kNAME_OF_COL_Owningteam) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)))
            Owningteam = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));
        else Owningteam = null;
        // getInt reads the integer id, and getByEnumID maps an unmatched id to UNKNOWN.
        if(oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
            Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
        else Statecode = null;
    }

    /**
     * Returns INSERT, UPDATE or UNKNOWN to tell the caller which kind of write happened.
     */
    @Override protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws java.text.ParseException {
    	// The pristine copy must be read before the write below. Read afterwards, it would hold
    	// the new values and EntityAttributesJSON would find no changes.
    	cFailureresult oPristineCopy = new cFailureresult();
    	if(oPristineCopy.LoadFromDatabase(getLocalId(), oDatabase)) 
    		moPristineCopy = oPristineCopy; 
    	else 
    		moPristineCopy = null;
    	
        ContentValues oInsertableValues = toContentValues();
        // Tries an update first, matched on LocalId. With CONFLICT_IGNORE, a constraint clash
        // skips the row and counts as zero rows updated.
        int intRowsUpdated = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oInsertableValues, "LocalId=?", new String[] { String.valueOf(getLocalId()) }, SQLiteDatabase.CONFLICT_IGNORE);
        // Zero rows updated leads to an insert. insertOrThrow throws SQLException on failure, so
        // UNKNOWN is returned only if it gives back a negative row id.
        if(intRowsUpdated < 1) 
        { 
        	long intRowId = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oInsertableValues);
        	return (intRowId >= 0) ? eSyncOperationType.INSERT : eSyncOperationType.UNKNOWN;
        }
        else 
        { 
        	return eSyncOperationType.UPDATE; 
        }
    }

    /**
     * Builds the row used for both update and insert. Every column is always put, using putNull
     * for null fields, so an update also clears any column whose field is null.
     */
    protected ContentValues toContentValues() {
        ContentValues oValues = new ContentValues();

		// LocalId and inno_failureresultid receive the same id string, keeping the primary key and
		// the entity id column in step.
		if(getLocalId() == null) { oValues.putNull("LocalId"); }
		else { oValues.put("LocalId", getLocalId().toString()); }

		if(Failure == null) { oValues.putNull(kNAME_OF_COL_Failure); }
		else { oValues.put(kNAME_OF_COL_Failure, Failure); }

		if(Failureresult_failureid == null) { oValues.putNull(kNAME_OF_COL_Failureresult_failureid); }
		else { oValues.put(kNAME_OF_COL_Failureresult_failureid, Failureresult_failureid.toString()); }

		if(Failureresult_questionresultid == null) { oValues.putNull(kNAME_OF_COL_Failureresult_questionresultid); }
		else { oValues.put(kNAME_OF_COL_Failureresult_questionresultid, Failureresult_questionresultid.toString()); }

		if(Failureresult_teamid == null) { oValues.putNull(kNAME_OF_COL_Failureresult_teamid); }
		else { oValues.put(kNAME_OF_COL_Failureresult_teamid, Failureresult_teamid.toString()); }

		if(getLocalId() == null) { oValues.putNull(kNAME_OF_COL_Failureresultid); }
		else { oValues.put(kNAME_OF_COL_Failureresultid, getLocalId().toString()); }

		if(Locationinfo == null) { oValues.putNull(kNAME_OF_COL_Locationinfo); }
		else { oValues.put(kNAME_OF_COL_Locationinfo, Locationinfo); }

		if(Overriddencreatedon == null) { oValues.putNull(kNAME_OF_COL_Overriddencreatedon); }
		else { oValues.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(Overriddencreatedon)); }

		if(Ownerid == null) { oValues.putNull(kNAME_OF_COL_Ownerid); }
		else { oValues.put(kNAME_OF_COL_Ownerid, Ownerid.toString()); }

		if(Owningteam == null) { oValues.putNull(kNAME_OF_COL_Owningteam); }
		else { oValues.put(kNAME_OF_COL_Owningteam, Owningteam.toString()); }

		if(Statecode == null) { oValues.putNull(kNAME_OF_COL_Statecode); }
		else { oValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID()); }

        return oValues;
    }

    /**
     * Deletes by LocalId and reports whether at least one row was removed. A null local id becomes
     * the text "null" through String.valueOf.
     */
    @Override protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
        int nrows = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(getLocalId()) });
        return nrows > 0;
    }

    /**
     * Queries every column (null projection) for the LocalId row and passes the cursor to the
     * overload, which closes it. A null guidLocalId throws NullPointerException at toString().
     */
    @Override protected boolean LoadFromDatabase(java.util.UUID guidLocalId, SQLiteDatabase oDatabase) throws java.text.ParseException {
        Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null); return LoadFromDatabase(oCursor); 
    }
    
    /**
     * Loads the first row into this object and returns true, or returns false for a null or empty
     * cursor. The cursor is closed on every path, including when LoadFromCursor throws, and the
     * exception is then rethrown unchanged.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws java.text.ParseException {
        try
        {
	        if(oCursor != null && oCursor.getCount() != 0) 
	        {
	            // Only the first row is read; any further rows are ignored.
	            oCursor.moveToFirst();
	            if(!oCursor.isAfterLast())  
	            {
	            	LoadFromCursor(oCursor);
		            oCursor.close();
		            return true;
	            }
	        } 
	        if(oCursor!=null) { oCursor.close(); }
	        return false;
        }
        catch(Throwable oException)
        {
            if(oCursor!=null) { oCursor.close(); }
            throw oException;
        }
    }

    @Override public String[] getAllColumns() { return kALL_COLS; }

    @Override protected void LoadFromEntity(JSONObject oAccountResultValue) throws JSONException, java.text.ParseException {
        // The id key is required: getString throws JSONException when it is absent, and
        // UUID.fromString rejects malformed text.
        mguidFailureresultid = java.util.UUID.fromString(oAccountResultValue.getString("id"));
        Failure = mGetAttributeValueString(oAccountResultValue, "inno_failure");
        Failureresult_failureid = mGetAttributeValueUUID(oAccountResultValue, "inno_failureresult_failureid");
        Failureresult_questionresultid = mGetAttributeValueUUID(oAccountResultValue, "inno_failureresult_questionresultid");
        Failureresult_teamid = mGetAttributeValueUUID(oAccountResultValue, "inno_failureresult_teamid");
        Locationinfo = mGetAttributeValueString(oAccountResultValue, "inno_locationinfo");
        Overriddencreatedon = mGetAttributeValueDate(oAccountResultValue, "overriddencreatedon");
        Ownerid = mGetAttributeValueUUID(oAccountResultValue, "ownerid");
        Owningteam = mGetAttributeValueUUID(oAccountResultValue, "owningteam");
        // statecode is read as a string, either numeric or a name, and parseOrNull turns an
        // unrecognised value into null rather than UNKNOWN.
        Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oAccountResultValue, "statecode"));
    }

    /**
     * Appends attributes to oEntity. When blnFields is true or there is no pristine copy, every
     * attribute is written; otherwise only those that mEqual reports as differing from the copy
     * taken in SaveToDatabase. For example, after loading a row, changing only Locationinfo and
     * saving, this call writes just inno_locationinfo. The client version arguments are not read
     * here.
     */
    @Override public void EntityAttributesJSON(StringBuilder oEntity, boolean blnFields, int intWSMajorVersionClient, int intWSMinorVersionClient) {
    	// Null values are sent as explicit null attributes, so clearing a field locally is also
    	// sent.
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Failure, Failure))
    		if(Failure == null) mJsonFormatAttrNULL(oEntity, "inno_failure");
    		else mJsonFormatAttr(oEntity, "inno_failure", Failure);
    	// References are written with mJsonFormatEntityRef, which names the target entity:
    	// inno_failure here, inno_questionresult and team below.
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Failureresult_failureid, Failureresult_failureid))
	    	if(Failureresult_failureid == null) mJsonFormatAttrNULL(oEntity, "inno_failureresult_failureid");
	        else mJsonFormatEntityRef(oEntity, "inno_failureresult_failureid", Failureresult_failureid.toString(), "inno_failure");
	    
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Failureresult_questionresultid, Failureresult_questionresultid))
	    	if(Failureresult_questionresultid == null) mJsonFormatAttrNULL(oEntity, "inno_failureresult_questionresultid");
	        else mJsonFormatEntityRef(oEntity, "inno_failureresult_questionresultid", Failureresult_questionresultid.toString(), "inno_questionresult");
	    
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Failureresult_teamid, Failureresult_teamid))
	    	if(Failureresult_teamid == null) mJsonFormatAttrNULL(oEntity, "inno_failureresult_teamid");
	        else mJsonFormatEntityRef(oEntity, "inno_failureresult_teamid", Failureresult_teamid.toString(), "team");

    	// The id is diffed like the other fields, so it is sent only when it changed since the
    	// pristine copy or when all attributes are requested.
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.getFailureresultid(), getFailureresultid()))
	    	if(getFailureresultid() == null) mJsonFormatAttr(oEntity, "inno_failureresultid", "00000000-0000-0000-0000-000000000000");
	        else mJsonFormatAttr(oEntity, "inno_failureresultid", getFailureresultid().toString());
    	
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Locationinfo, Locationinfo))
	    	if(Locationinfo == null) mJsonFormatAttrNULL(oEntity, "inno_locationinfo");
	        else mJsonFormatAttr(oEntity, "inno_locationinfo", Locationinfo);
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon))
	    	if(Overriddencreatedon == null) mJsonFormatAttrNULL(oEntity, "overriddencreatedon");
	        else mJsonFormatAttr(oEntity, "overriddencreatedon", mDateToStringISO_Z(Overriddencreatedon));
    	
    	// ownerid is written as a plain attribute holding the UUID string, whereas owningteam is
    	// written as an entity reference to team.
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Ownerid, Ownerid))
	    	if(Ownerid == null) mJsonFormatAttrNULL(oEntity, "ownerid");
	        else mJsonFormatAttr(oEntity, "ownerid", Ownerid.toString());
    	
    	if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Owningteam, Owningteam))
	    	if(Owningteam == null) mJsonFormatAttrNULL(oEntity, "owningteam");
	        else mJsonFormatEntityRef(oEntity, "owningteam", Owningteam.toString(), "team");

        // Sent as a numeric attribute using the enum id; for example, ACTIVE is sent as 0.
        if(blnFields || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode))
        	if(Statecode == null) { mJsonFormatAttrNULL(oEntity, "statecode"); }
	        else { mJsonFormatNumberAttr(oEntity, "statecode", String.valueOf(Statecode.getEnumID())); }
    }

    /**
     * Delegates to the cDatabaseManager singleton, giving it a fresh instance to fill, and casts
     * the result back to cFailureresult.
     */
    public static cFailureresult Load(UUID guidLocalId, Context oContext) throws Exception {
        cDatabaseManager oDatabaseManager = cDatabaseManager.getInstance();
        return (cFailureresult)oDatabaseManager.Load(guidLocalId,  new cFailureresult(), oContext);
    }

    /**
     * Creates the table when sqlite_master lists no table of this name; otherwise adds columns to
     * the existing table.
     */
    protected static void CreateTableIfMissing(SQLiteDatabase db) {
        Cursor cTableInfo = null; Cursor oCursor = null;
        try 
        {
            oCursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{ kNAME_OF_TABLE });
            if (oCursor == null || oCursor.getCount() == 0) {
                Log.d(TAG, "Table does not exist");
            	// The lookup cursor is closed and nulled before CREATE so that the finally block
            	// does not close it a second time.
            	if(oCursor != null) { oCursor.close(); oCursor = null; }
                // LocalId is the primary key, and the other columns are nullable with no
                // constraints. inno_failureresultid uses a literal VARCHAR(36), which equals its
                // type constant.
                db.execSQL(
                        "CREATE TABLE " + kNAME_OF_TABLE + " " +
                                "(LocalId VARCHAR(36) PRIMARY KEY , " +
                                kNAME_OF_COL_Failureresultid + " VARCHAR(36), " +
                                kNAME_OF_COL_Failure + " " + kTYPE_OF_COL_Failure + "  , " +
                                kNAME_OF_COL_Failureresult_failureid + " " + kTYPE_OF_COL_Failureresult_failureid + "  , " +
                                kNAME_OF_COL_Failureresult_questionresultid + " " + kTYPE_OF_COL_Failureresult_questionresultid + "  , " +
                                kNAME_OF_COL_Failureresult_teamid + " " + kTYPE_OF_COL_Failureresult_teamid + "  , " +
                                kNAME_OF_COL_Locationinfo + " " + kTYPE_OF_COL_Locationinfo + "  , " +
                                kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon + "  , " +
                                kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid + "  , " +
                                kNAME_OF_COL_Owningteam + " " + kTYPE_OF_COL_Owningteam + "  , " +
                                kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  )");
            } 
            else 
            {
            	if(oCursor != null) { oCursor.close(); oCursor = null; }

                // table_info returns one row per existing column. The same cursor is passed to
                // every mCreateColumnIfMissing call, together with the table name, column name and
                // type.
                cTableInfo = db.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                if(cTableInfo != null && cTableInfo.getCount() > 0) {
                    // Every column from CREATE except LocalId is listed here, so LocalId is never
                    // added this way.
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Failure, kTYPE_OF_COL_Failure);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Failureresult_failureid, kTYPE_OF_COL_Failureresult_failureid);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Failureresult_questionresultid, kTYPE_OF_COL_Failureresult_questionresultid);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Failureresult_teamid, kTYPE_OF_COL_Failureresult_teamid);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Failureresultid, kTYPE_OF_COL_Failureresultid);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Locationinfo, kTYPE_OF_COL_Locationinfo);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Owningteam, kTYPE_OF_COL_Owningteam);
                    mCreateColumnIfMissing(db, cTableInfo, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
                }
            }
        } finally {
            // Closes whichever cursors are still open, whether the method finished or threw.
            if(oCursor != null) { oCursor.close(); }
            if(cTableInfo != null) { cTableInfo.close(); }
        }
    }
}
