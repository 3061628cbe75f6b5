/*
 * Maps one row of the inno_casestatus SQLite table to an object and moves it between a Cursor, a
 * JSONObject entity, ContentValues and a JSON attribute string for the web service. SaveToDatabase
 * re-reads the stored row into moPristineCopy and then updates the row, or inserts it if no row
 * has the key. EntityAttributesJSON compares against that copy, so after a save it emits only the
 * attributes that changed; without a prior save it emits all of them. Every emitted attribute also
 * depends on the caller's web service version. CreateTableIfMissing builds the table, or adds
 * missing columns to an existing one.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * Prefix for c - Class
 * 
 * Class cCasestatus is the data entity
 */
public class cCasestatus extends aDatabaseTable
{
	/**
	 * Used only by the Log.d call in CreateTableIfMissing.
	 */
	private static final String TAG = "cCasestatus";

	/** Name of the database table */
	public static final String kNAME_OF_TABLE = "inno_casestatus";
	
	/** Name of object type within the CRM system */
	public static final String kNAME_OF_OBJECT = "";

	/** Name of entity element in the cXML_DataPacket */
	public static final String kXML_ELEMENT_NAME = "";
	/** Name of entities element in the cXML_DataPacket */
	public static final String kXML_GROUP_ELEMENT_NAME = "s";

	/** Web service version from which the attributes of this entity are sent */
	private static final int kWEBSERVICE_MAJOR_VERSION = 16;
	/**
	 * Together with the major version, this gates every attribute in EntityAttributesJSON: a
	 * caller at 15.9 gets no attributes, while 16.0 or 17.0 gets them.
	 */
	private static final int kWEBSERVICE_MINOR_VERSION = 0;
	
	/** Name of iRecord column */
	public static final String kNAME_OF_COL_Assignedto = "inno_assignedto";
	/** Name of iRecord field/property */
	public static final String kNAME_OF_FLD_Assignedto = "Assignedto";
	/** Type of iRecord column */
	private static final String kTYPE_OF_COL_Assignedto = "VARCHAR(36)";
	
	/** Name of iRecord column */
	public static final String kNAME_OF_COL_Caseid = "inno_caseid";
	/** Name of iRecord field/property */
	public static final String kNAME_OF_FLD_Caseid = "Caseid";
	/** Type of iRecord column */
	private static final String kTYPE_OF_COL_Caseid = "VARCHAR(36)";
	
	/** Name of iRecord column */
	public static final String kNAME_OF_COL_Casestatusid = "inno_casestatusid";
	/** Name of iRecord field/property */
	public static final String kNAME_OF_FLD_Casestatusid = "Casestatusid";
	/** Type of iRecord column */
	private static final String kTYPE_OF_COL_Casestatusid = "VARCHAR(36)";
	
	/** Name of iRecord column */
	public static final String kNAME_OF_COL_Name = "inno_name";
	/** Name of iRecord field/property */
	public static final String kNAME_OF_FLD_Name = "Name";
	/** Type of iRecord column */
	private static final String kTYPE_OF_COL_Name = "TEXT";
	
	/** Name of iRecord column */
	public static final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
	/** Name of iRecord field/property */
	public static final String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon";
	/** Type of iRecord column */
	private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";
	
	/** Name of iRecord column */
	public static final String kNAME_OF_COL_Statusid = "inno_statusid";
	/** Name of iRecord field/property */
	public static final String kNAME_OF_FLD_Statusid = "Statusid";
	/** Type of iRecord column */
	private static final String kTYPE_OF_COL_Statusid = "VARCHAR(36)";
	
	/** Name of iRecord column */
	public static final String kNAME_OF_COL_Statusnotes = "inno_statusnotes";
	/** Name of iRecord field/property */
	public static final String kNAME_OF_FLD_Statusnotes = "Statusnotes";
	/** Type of iRecord column */
	private static final String kTYPE_OF_COL_Statusnotes = "TEXT";
	
	/** Name of iRecord column */
	public static final String kNAME_OF_COL_Statussource = "inno_statussource";
	/** Name of iRecord field/property */
	public static final String kNAME_OF_FLD_Statussource = "Statussource";
	/** Type of iRecord column */
	private static final String kTYPE_OF_COL_Statussource = "TEXT";
/**
 * Content URI of this table
 */
    public static Uri DataUri(Context oContext)
	{
    	// The content URI is resolved by the provider from the table name, so it follows any
    	// change to kNAME_OF_TABLE.
    	return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}

	/***********************/
    /* MEMBER VARABLES     */
    /***********************/

	private cCasestatus moPristineCopy = null;

		/**
		 * Sent to the web service as an entity reference of type "systemuser".
		 */
		public java.util.UUID Assignedto = null;
		/**
		 * Sent to the web service as an entity reference of type "incident".
		 */
		public java.util.UUID Caseid = null;

	/**
	 * A new instance gets a random key, so it can be saved straight away. This one field supplies
	 * both the LocalId primary key and the inno_casestatusid column. LoadFromCursor sets it to
	 * null when the column is absent or NULL.
	 */
	private java.util.UUID mguidCasestatusid = java.util.UUID.randomUUID();

	
		/** Primary Key ... maps from iRecord's Casestatusid field */
		public java.util.UUID getCasestatusid() { return mguidCasestatusid; } 
		/**
		 * Changing the key retargets SaveToDatabase and DeleteFromDatabase. A save after a change
		 * finds no row to update under the new key, so it inserts a second row and leaves the old
		 * one.
		 */
		public void setCasestatusid(java.util.UUID uuidValue) { mguidCasestatusid = uuidValue; } 
		/**
		 * Returns the same field as getCasestatusid, so the local id and the entity id cannot
		 * differ.
		 */
		@Override
		public java.util.UUID getLocalId() { return mguidCasestatusid; }  

		public String Name = null;
		/**
		 * Stored in the database as text through mDateToString and mStringToDate.
		 * EntityAttributesJSON sends it in a different format, through mDateToStringISO_Z.
		 */
		public java.util.Date Overriddencreatedon = null;
		/**
		 * Sent to the web service as an entity reference of type "inno_status".
		 */
		public java.util.UUID Statusid = null;
		public String Statusnotes = null;
		public String Statussource = null;

	public cCasestatus()
	{ 
		// Very simple. 
	}

	/** 
	 * create an instance of this class based on a database Cursor.
	 */
	public cCasestatus(Cursor oCursor) throws java.text.ParseException
	{
		this();
		
		// Reads whatever row the cursor is positioned on; the caller must position it first, as
		// LoadFromDatabase does with moveToFirst.
		LoadFromCursor(oCursor);
	}
	
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
				    			
		// Each field follows the same rule: if the column is missing from the cursor's projection,
		// or holds SQL NULL, the field becomes null. A narrow projection therefore clears fields
		// rather than keeping their old values. UUID.fromString throws IllegalArgumentException on
		// malformed text; this is not the declared ParseException.
		if (oCursor.getColumnIndex(kNAME_OF_COL_Assignedto) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Assignedto)))
			this.Assignedto = null;
		else
			this.Assignedto = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Assignedto)));
				    			
		if (oCursor.getColumnIndex(kNAME_OF_COL_Caseid) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Caseid)))
			this.Caseid = null;
		else
			this.Caseid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Caseid)));
				    			
		// This also covers the key: a cursor without this column replaces the random key from the
		// field initialiser with null.
		if (oCursor.getColumnIndex(kNAME_OF_COL_Casestatusid) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casestatusid)))
			this.mguidCasestatusid = null;
		else
			this.mguidCasestatusid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casestatusid)));
				    			
		if (oCursor.getColumnIndex(kNAME_OF_COL_Name) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))
			this.Name = null;
		else
			this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
				    			
		// The date text is parsed with mStringToDate, which is the declared source of
		// ParseException here.
		if (oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)))
			this.Overriddencreatedon = null;
		else
			this.Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
				    			
		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusid) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusid)))
			this.Statusid = null;
		else
			this.Statusid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusid)));
				    			
		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusnotes) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusnotes)))
			this.Statusnotes = null;
		else
			this.Statusnotes = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusnotes));
				    			
		if (oCursor.getColumnIndex(kNAME_OF_COL_Statussource) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statussource)))
			this.Statussource = null;
		else
			this.Statussource = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statussource));
		
	}

    /**
     * Returns INSERT or UPDATE. It returns UNKNOWN only if the insert yields a negative row id;
     * insertOrThrow throws instead of reporting most failures.
     */
    @Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
	{
	    // Store the current state so we can tell what saves are needed
	    cCasestatus oCurrent = new cCasestatus();
	    // A fresh instance reads the stored row by this object's key, so moPristineCopy holds the
	    // database state before this write. If no row exists, moPristineCopy is null and the next
	    // EntityAttributesJSON sends every attribute. The key must be non-null, because the lookup
	    // calls toString on it.
	    if (oCurrent.LoadFromDatabase(mguidCasestatusid, oDatabase))
	    {
	    	moPristineCopy = oCurrent;
	    }
	    else
	    	moPristineCopy = null;

		
		// Now Save the data: update the existing row, otherwise insert a new one
	    eSyncOperationType eSync = eSyncOperationType.UNKNOWN;
		ContentValues vals = toContentValues();
		// The update is tried first, matching on LocalId. Zero affected rows means no row has this
		// key (or the conflict was ignored), and only then is a new row inserted. The same
		// ContentValues serve both statements.
		if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, vals, "LocalId=?", new String[] { String.valueOf(mguidCasestatusid) }, SQLiteDatabase.CONFLICT_IGNORE) < 1)
		{
			if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, vals) >= 0)
				eSync = eSyncOperationType.INSERT;
		}
		else
			eSync = eSyncOperationType.UPDATE;
		return eSync;
	}
    
    /**
     * Builds one entry per column. Null fields become explicit NULLs, so an update clears stored
     * values instead of leaving them unchanged.
     */
    protected ContentValues toContentValues()
    {
		ContentValues vals = new ContentValues();
		 	    		
		// LocalId and inno_casestatusid are both filled from mguidCasestatusid, so the primary key
		// and the entity id column always hold the same text.
		if (this.mguidCasestatusid == null)
			vals.putNull("LocalId");
		else
			vals.put("LocalId", this.mguidCasestatusid.toString());
		
		if (this.Assignedto == null)
			vals.putNull(kNAME_OF_COL_Assignedto);
		else
			vals.put(kNAME_OF_COL_Assignedto, this.Assignedto.toString());
		
		if (this.Caseid == null)
			vals.putNull(kNAME_OF_COL_Caseid);
		else
			vals.put(kNAME_OF_COL_Caseid, this.Caseid.toString());
		
		if (this.mguidCasestatusid == null)
			vals.putNull(kNAME_OF_COL_Casestatusid);
		else
			vals.put(kNAME_OF_COL_Casestatusid, this.mguidCasestatusid.toString());
		
		if (this.Name == null)
			vals.putNull(kNAME_OF_COL_Name);
		else
			vals.put(kNAME_OF_COL_Name, this.Name);
		
		// Uses mDateToString, the counterpart of the mStringToDate call in LoadFromCursor, so a
		// saved date reads back through the same format.
		if (this.Overriddencreatedon == null)
			vals.putNull(kNAME_OF_COL_Overriddencreatedon);
		else
			vals.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(this.Overriddencreatedon));
		
		if (this.Statusid == null)
			vals.putNull(kNAME_OF_COL_Statusid);
		else
			vals.put(kNAME_OF_COL_Statusid, this.Statusid.toString());
		
		if (this.Statusnotes == null)
			vals.putNull(kNAME_OF_COL_Statusnotes);
		else
			vals.put(kNAME_OF_COL_Statusnotes, this.Statusnotes);
		
		if (this.Statussource == null)
			vals.putNull(kNAME_OF_COL_Statussource);
		else
			vals.put(kNAME_OF_COL_Statussource, this.Statussource);
		
		return vals;
    }

    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	{
    	// Deletes by LocalId. The result is true when at least one row was removed and false when
    	// no row had the key.
    	return oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(mguidCasestatusid) }) > 0; 
	}
	
    @Override
    protected boolean LoadFromDatabase(java.util.UUID LocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		// A null projection selects every column, so LoadFromCursor sees all the fields it knows
		// about.
		Cursor oCursor = oDatabase.query(
			kNAME_OF_TABLE,
			null,	            //SELECT-columns list, null => all columns
			"LocalId=?",		//WHERE-clause
			new String[] { LocalId.toString() },
			null,		//GROUP BY-columns list
			null,	    //HAVING values
			null);		//ORDER BY-columns list
		// The overload below takes ownership of this cursor and closes it.
		return LoadFromDatabase(oCursor);
	}
	
	/**
	 * Closes the cursor in every path, including when LoadFromCursor throws, so callers must not
	 * use the cursor afterwards. Only the first row is read; a null or empty cursor returns false
	 * and leaves the fields unchanged.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		try
		{
	    	if (oCursor == null || oCursor.getCount() == 0) 
		    	return false;
		    	
		    oCursor.moveToFirst();
		    // On a cursor that has already been checked as non-empty, moveToFirst leaves it on a
		    // row, so this only guards against an unexpected position.
		    if (!oCursor.isAfterLast())
		    {
		    	this.LoadFromCursor(oCursor);
		    	return true;
		    }
	    	return false;
		}
		finally
		{
			if (oCursor != null)
		    	oCursor.close();
		}
	}

    @Override
    public String[] getAllColumns()
    {
    	// Returns the shared static array itself, so a caller that changes an element changes it
    	// for every caller. The last entry exposes SQLite's rowid as _id, the column name Android
    	// cursor adapters expect.
    	return kALL_COLS;
    }

    /** List of all columns in this class's table */
	protected final static String[] kALL_COLS = new String[] { 			kNAME_OF_COL_Assignedto, 			kNAME_OF_COL_Caseid, 		kNAME_OF_COL_Casestatusid, 			kNAME_OF_COL_Name, 			kNAME_OF_COL_Overriddencreatedon, 			kNAME_OF_COL_Statusid, 			kNAME_OF_COL_Statusnotes, 			kNAME_OF_COL_Statussource, "rowid _id" };
	
	
    /**
     * Fills the object from a service entity. The key comes from the "id" member, and getString
     * throws JSONException if it is missing. Every other attribute is looked up under its column
     * name. moPristineCopy is not touched, so change tracking still reflects the last
     * SaveToDatabase.
     */
    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException,ParseException
    {
		mguidCasestatusid = java.util.UUID.fromString(oEntity.getString("id"));
			
		this.Assignedto = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Assignedto);
			
		this.Caseid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Caseid);
			
		this.Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
			
		this.Overriddencreatedon = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Overriddencreatedon);
			
		this.Statusid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Statusid);
			
		this.Statusnotes = mGetAttributeValueString(oEntity, kNAME_OF_COL_Statusnotes);
			
		this.Statussource = mGetAttributeValueString(oEntity, kNAME_OF_COL_Statussource);
		

    }
  
    /**
     * Each attribute is appended when the version gate passes and one of three conditions holds:
     * blnFull is set, there is no pristine copy, or the value differs from it under mEqual. For
     * example, after a save that found Name "A", changing Name to "B" and calling with blnFull
     * false at version 16.0 appends inno_name and the other changed fields only. Null values are
     * written explicitly with mJsonFormatAttrNULL, and UUID lookups are written as typed entity
     * references.
     */
    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion)
    {
		if (
				(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Assignedto, this.Assignedto))
				&&
				(intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION))
			)
		{	
			if (this.Assignedto == null)
				mJsonFormatAttrNULL(sbJSON, "inno_assignedto");
	  		else
	  			mJsonFormatEntityRef(sbJSON, "inno_assignedto", this.Assignedto.toString(), "systemuser");
		}
			
		if (
				(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Caseid, this.Caseid))
				&&
				(intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION))
			)
		{	
			if (this.Caseid == null)
				mJsonFormatAttrNULL(sbJSON, "inno_caseid");
	  		else
	  			mJsonFormatEntityRef(sbJSON, "inno_caseid", this.Caseid.toString(), "incident");
		}
			
		// This block has no braces: the if/else below is the single statement governed by the
		// condition. A null key is written through mJsonFormatAttr with a fixed string, not
		// through mJsonFormatAttrNULL.
		if (
				(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getCasestatusid(), getCasestatusid()))
				&&
				(intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION))
			)
			if (getCasestatusid() == null)
				mJsonFormatAttr(sbJSON, "inno_casestatusid", "00000000-0000-0000-0000-000000000000");
	  		else
	  			mJsonFormatAttr(sbJSON, "inno_casestatusid", getCasestatusid().toString());
			
			
		if (
				(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Name, this.Name))
				&&
				(intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION))
			)
		{	
			if (this.Name == null)
				mJsonFormatAttrNULL(sbJSON, "inno_name");
	  		else
    			mJsonFormatAttr(sbJSON, "inno_name", this.Name);
		}
			
		if (
				(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon, this.Overriddencreatedon))
				&&
				(intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION))
			){	
				// Dates go to the service through mDateToStringISO_Z, not the mDateToString format
				// used for the database column.
				if (this.Overriddencreatedon == null)
					mJsonFormatAttrNULL(sbJSON, "overriddencreatedon");
	  			else
	  				mJsonFormatAttr(sbJSON, "overriddencreatedon", mDateToStringISO_Z(this.Overriddencreatedon));
	    	}
			
		// As with the other lookups, the entity type name is written next to the id so the service
		// can resolve the reference.
		if (
				(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statusid, this.Statusid))
				&&
				(intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION))
			)
		{	
			if (this.Statusid == null)
				mJsonFormatAttrNULL(sbJSON, "inno_statusid");
	  		else
	  			mJsonFormatEntityRef(sbJSON, "inno_statusid", this.Statusid.toString(), "inno_status");
		}
			
		if (
				(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statusnotes, this.Statusnotes))
				&&
				(intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION))
			)
		{	
			if (this.Statusnotes == null)
				mJsonFormatAttrNULL(sbJSON, "inno_statusnotes");
	  		else
    			mJsonFormatAttr(sbJSON, "inno_statusnotes", this.Statusnotes);
		}
			
		if (
				(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statussource, this.Statussource))
				&&
				(intMajorVersion > kWEBSERVICE_MAJOR_VERSION || (intMajorVersion == kWEBSERVICE_MAJOR_VERSION && intMinorVersion >= kWEBSERVICE_MINOR_VERSION))
			)
		{	
			if (this.Statussource == null)
				mJsonFormatAttrNULL(sbJSON, "inno_statussource");
	  		else
    			mJsonFormatAttr(sbJSON, "inno_statussource", this.Statussource);
		}
			

    }
    

	/**
     * Static function which loads a single cCasestatus from the database, using the LocalId
     * @throws Exception 
     */
    public static cCasestatus Load(java.util.UUID LocalId, Context oContext) throws Exception
    {
		// Retrieve
		return (cCasestatus)cDatabaseManager.getInstance().Load(LocalId, new cCasestatus(), oContext);
    }

	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
		// Check first whether the table exists
	    Cursor oCursor = null;
	    try
	    {
	    	// The table name is bound as a parameter, and a table counts as present when at least
	    	// one row comes back.
	    	oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?" , new String[] { kNAME_OF_TABLE });

	    	// If table does not exist, then create it. 
		    if (oCursor == null || oCursor.getCount() == 0)
		    {
				// This does not exist. So we are going to make it. 
		        Log.d(TAG, "Table does not exist");
		        // The lookup cursor is closed and the variable set to null before any schema
		        // change. This way the finally block never closes a cursor twice.
		        if (oCursor != null)
		        	oCursor.close();
		        oCursor = null;
	
		        // Create the table
		        final String DATABASE_CREATE = ""
		        	+ "CREATE TABLE " + kNAME_OF_TABLE + " ("
		        	+ "LocalId" + " VARCHAR(36) PRIMARY KEY "
			
		 			+ ", " + kNAME_OF_COL_Casestatusid + " " + kTYPE_OF_COL_Casestatusid + ""
			
			 			+ ", " + kNAME_OF_COL_Assignedto + " " + kTYPE_OF_COL_Assignedto +"  "
			 			+ ", " + kNAME_OF_COL_Caseid + " " + kTYPE_OF_COL_Caseid +"  "
			 			+ ", " + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name +"  "
			 			+ ", " + kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon +"  "
			 			+ ", " + kNAME_OF_COL_Statusid + " " + kTYPE_OF_COL_Statusid +"  "
			 			+ ", " + kNAME_OF_COL_Statusnotes + " " + kTYPE_OF_COL_Statusnotes +"  "
			 			+ ", " + kNAME_OF_COL_Statussource + " " + kTYPE_OF_COL_Statussource +"  "
		        	+ ")";
		    	// Without a try around it, a failure of execSQL propagates to the caller after the
		    	// finally block runs.
		    	oDatabase.execSQL(DATABASE_CREATE);

		    } 
		    // Table does exist
		    else
		    {
		    	if (oCursor != null)
		    		oCursor.close();
		        oCursor = null;
		        // Table does exist ... so check that we have all the necessary
		        // fields and go create any new ones.
		        oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
		        if (oCursor != null && oCursor.getCount() > 0)
		        {
			 			mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Assignedto, kTYPE_OF_COL_Assignedto);
			 			mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Caseid, kTYPE_OF_COL_Caseid);
			 			mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Casestatusid, kTYPE_OF_COL_Casestatusid);
			 			mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
			 			mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
			 			mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusid, kTYPE_OF_COL_Statusid);
			 			mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusnotes, kTYPE_OF_COL_Statusnotes);
			 			mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statussource, kTYPE_OF_COL_Statussource);
		        }
	    	} 
	    } finally {
	    	if (oCursor != null)
	    		oCursor.close();
	    	
	    }
	}

	/**
	 * The logical name returned here is the table name itself.
	 */
	@Override
	protected String getLogicalName()
	{		
		return kNAME_OF_TABLE;
	}

	/**
	 * These return the same constants that gate the attributes in EntityAttributesJSON, so the
	 * two cannot drift apart.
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
