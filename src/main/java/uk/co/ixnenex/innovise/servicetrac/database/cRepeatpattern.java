/*
 * Maps one repeat-pattern record between a local SQLite table, Android cursors and JSON entities
 * used for sync. A record usually enters through LoadFromEntity or LoadFromCursor. SaveToDatabase
 * first snapshots the stored row into moPristineCopy and then updates or inserts the current
 * values built by toContentValues. EntityAttributesJSON later compares against that snapshot so
 * that only changed attributes are emitted unless a full download is requested. Rows are keyed by
 * LocalId, which always holds the same UUID as inno_repeatpatternid. CreateTableIfMissing builds
 * the table or passes each expected column to mCreateColumnIfMissing, and the nested enum converts
 * the style between integer codes and display names.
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

/**
 * Each instance holds one row's values and the row's previous stored state, and it overrides the
 * aDatabaseTable hooks for loading, saving, deleting and JSON output.
 */
public class cRepeatpattern extends aDatabaseTable
{
	private static final String TAG = "cRepeatpattern";
	
	/////////////////////////////////////////////////////////////////////////////////////
	// attribute identifiers
	public static final String kNAME_OF_TABLE = "inno_repeatpattern";
	public static final String kNAME_OF_OBJECT = "";
	/**
	 * Each COL constant names an SQLite column, and its text matches the JSON attribute key used
	 * in LoadFromEntity and EntityAttributesJSON; the paired FLD constant holds the bare field
	 * name.
	 */
	public static final String kNAME_OF_COL_Repeatpatternavailableonmobile = "inno_repeatpatternavailableonmobile";
	public static final String kNAME_OF_FLD_Repeatpatternavailableonmobile = "Repeatpatternavailableonmobile";
	public static final String kNAME_OF_COL_Repeatpatterndescription = "inno_repeatpatterndescription";
	public static final String kNAME_OF_FLD_Repeatpatterndescription = "Repeatpatterndescription";
	public static final String kNAME_OF_COL_Repeatpatternid = "inno_repeatpatternid";
	public static final String kNAME_OF_FLD_Repeatpatternid = "Repeatpatternid";
	public static final String kNAME_OF_COL_Repeatpatternname = "inno_repeatpatternname";
	public static final String kNAME_OF_FLD_Repeatpatternname = "Repeatpatternname";
	public static final String kNAME_OF_COL_Repeatpatternstyle = "inno_repeatpatternstyle";
	public static final String kNAME_OF_FLD_Repeatpatternstyle = "Repeatpatternstyle";
	public static final String kNAME_OF_COL_Repeatpatternvalue1 = "inno_repeatpatternvalue1";
	public static final String kNAME_OF_FLD_Repeatpatternvalue1 = "Repeatpatternvalue1";
	public static final String kNAME_OF_COL_Repeatpatternvalue2 = "inno_repeatpatternvalue2";
	public static final String kNAME_OF_FLD_Repeatpatternvalue2 = "Repeatpatternvalue2";

	// XML style (Service) definitions...
	public static final String kXML_GROUP_ELEMENT_NAME = "s";
	public static final String kXML_ELEMENT_NAME = "";
	/////////////////////////////////////////////////////////////////////////////////////


	/////////////////////////////////////////////////////////////////////////////////////
	// underlying data types
    private static final String kTYPE_OF_COL_Repeatpatternavailableonmobile = "NUMERIC";
    private static final String kTYPE_OF_COL_Repeatpatterndescription = "TEXT";
    /**
     * The width of 36 fits the hyphenated text form of a UUID that toContentValues writes.
     */
    private static final String kTYPE_OF_COL_Repeatpatternid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Repeatpatternname = "TEXT";
    private static final String kTYPE_OF_COL_Repeatpatternstyle = "INTEGER";
    private static final String kTYPE_OF_COL_Repeatpatternvalue1 = "INTEGER";
    private static final String kTYPE_OF_COL_Repeatpatternvalue2 = "INTEGER";
 	/////////////////////////////////////////////////////////////////////////////////////	

	/////////////////////////////////////////////////////////////////////////////////////
	// Web Service version
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;
	/////////////////////////////////////////////////////////////////////////////////////
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	// all cols, for select
	protected static final String[] kALL_COLS = {
	    kNAME_OF_COL_Repeatpatternavailableonmobile,
	    kNAME_OF_COL_Repeatpatterndescription,
	    kNAME_OF_COL_Repeatpatternid,
	    kNAME_OF_COL_Repeatpatternname,
	    kNAME_OF_COL_Repeatpatternstyle,
	    kNAME_OF_COL_Repeatpatternvalue1,
	    kNAME_OF_COL_Repeatpatternvalue2,
	    "rowid _id"
	};
	/////////////////////////////////////////////////////////////////////////////////////


	/////////////////////////////////////////////////////////////////////////////////////
	// local duplicate of database, for sync purposes
	private cRepeatpattern moPristineCopy = null;

	
	/////////////////////////////////////////////////////////////////////////////////////
	// attributes
	public Boolean Repeatpatternavailableonmobile = null;
	public String Repeatpatterndescription = null;
	/**
	 * A new object gets a random key before its first save; loading from a cursor or an entity
	 * replaces it.
	 */
	private UUID mguidRepeatpatternid = UUID.randomUUID();
	public String Repeatpatternname = null;
	public eRepeatpatternstyleEnumerator Repeatpatternstyle = null;
	public Integer Repeatpatternvalue1 = null;
	public Integer Repeatpatternvalue2 = null;

    public static Uri DataUri(Context oContext)
    {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }
	
	// blank Constructor
	public cRepeatpattern()
	{
	}
	
	/**
	 * No separate local id field exists, so this returns the same UUID as getRepeatpatternid.
	 */
	@Override
	public UUID getLocalId()
	{
		return mguidRepeatpatternid;
	}

	public UUID getRepeatpatternid()
	{
		return mguidRepeatpatternid;
	}
	
	/**
	 * SaveToDatabase and DeleteFromDatabase match rows by this UUID, so changing it after a save
	 * makes them target a different row.
	 */
	public void setRepeatpatternid(UUID uuid)
	{
	    this.mguidRepeatpatternid = uuid;
	}
		
	// Cursor Constructor (e.g., local query (select) data load)...
	public cRepeatpattern(Cursor oCursor) throws ParseException
	{
		this();
		LoadFromCursor(oCursor);
	}
	
	/**
	 * Reads whichever row the cursor is on. A column that is missing from the projection or holds
	 * NULL sets its field to null instead of keeping the earlier value.
	 */
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
	    if((oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatternavailableonmobile) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternavailableonmobile)))
	    {
	    	Repeatpatternavailableonmobile = null;
	    }
	    else
	    {
	    		// Only 1 maps to true; 0 and any other integer map to false.
	    		Repeatpatternavailableonmobile = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternavailableonmobile)) == 1);
	    }    	    
        
	    if((oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatterndescription) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatterndescription)))
	    {
	    	Repeatpatterndescription = null;
	    }
	    else
	    {
	    		Repeatpatterndescription = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatterndescription));
	    }    	    
        
	    if((oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatternid) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternid)))
	    {
	    	mguidRepeatpatternid = null;
	    }
	    else
	    {
	    		// UUID.fromString throws IllegalArgumentException if the stored text is not a
	    		// valid UUID.
	    		mguidRepeatpatternid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternid)));
	    }    	    
        
	    if((oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatternname) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternname)))
	    {
	    	Repeatpatternname = null;
	    }
	    else
	    {
	    		Repeatpatternname = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternname));
	    }    	    
        
	    if((oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatternstyle) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternstyle)))
	    {
	    	Repeatpatternstyle = null;
	    }
	    else
	    {
	    		// An unrecognised code becomes UNKNOWN, not null; for example, 341380002 gives
	    		// WEEKLY and 5 gives UNKNOWN.
	    		Repeatpatternstyle = eRepeatpatternstyleEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternstyle)));
	    }    	    
        
	    if((oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatternvalue1) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternvalue1)))
	    {
	    	Repeatpatternvalue1 = null;
	    }
	    else
	    {
	    		Repeatpatternvalue1 = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternvalue1));
	    }    	    
        
	    if((oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatternvalue2) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternvalue2)))
	    {
	    	Repeatpatternvalue2 = null;
	    }
	    else
	    {
	    		Repeatpatternvalue2 = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternvalue2));
	    }    	    
        
	}
	
    /**
     * The old row must be read before it is overwritten, because the snapshot is the only record
     * of what changed. The method returns UPDATE when an existing row was overwritten and INSERT
     * when a new row was added.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
	{
        // A separate object receives the stored values, so this object's pending values stay
        // untouched.
        cRepeatpattern oData = new cRepeatpattern();
        if(oData.LoadFromDatabase(this.mguidRepeatpatternid, oDatabase))
        {
            moPristineCopy = oData;
        }
        else
        {
            moPristineCopy = null;
        }            
        
        ContentValues oContentValues = toContentValues();
	    
		// The update matches on LocalId; a count of one or more means the row already existed.
		boolean blnDataExists = ((oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oContentValues, "LocalId=?", new String[]{String.valueOf(this.mguidRepeatpatternid)}, SQLiteDatabase.CONFLICT_IGNORE)) >= 1);
		if(blnDataExists)
		{
			return eSyncOperationType.UPDATE;
		}
		else
		{
			// insertOrThrow raises SQLException on failure instead of returning -1.
			long lngNewId = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContentValues);
			if(lngNewId >= 0)
			{
				return eSyncOperationType.INSERT;
			}
			else
			{
				return eSyncOperationType.UNKNOWN;
			}
		}

	}

    /**
     * Every column is written, with explicit NULLs, so an update also clears any stored column
     * whose field is now null. LocalId and inno_repeatpatternid receive the same UUID string, and
     * the style is stored as its integer code; for example, MONTHLY becomes 341380003.
     */
    protected ContentValues toContentValues()
    {
	    ContentValues oContentValues = new ContentValues();
        if(this.mguidRepeatpatternid == null)
            oContentValues.putNull("LocalId");
        else
	        oContentValues.put("LocalId", this.mguidRepeatpatternid.toString());
        if(this.Repeatpatternavailableonmobile == null)
            oContentValues.putNull(kNAME_OF_COL_Repeatpatternavailableonmobile);
        else
	        oContentValues.put(kNAME_OF_COL_Repeatpatternavailableonmobile, this.Repeatpatternavailableonmobile);
        if(this.Repeatpatterndescription == null)
            oContentValues.putNull(kNAME_OF_COL_Repeatpatterndescription);
        else
	        oContentValues.put(kNAME_OF_COL_Repeatpatterndescription, this.Repeatpatterndescription);
        if(this.mguidRepeatpatternid == null)
            oContentValues.putNull(kNAME_OF_COL_Repeatpatternid);
        else
	        oContentValues.put(kNAME_OF_COL_Repeatpatternid, this.mguidRepeatpatternid.toString());
        if(this.Repeatpatternname == null)
            oContentValues.putNull(kNAME_OF_COL_Repeatpatternname);
        else
	        oContentValues.put(kNAME_OF_COL_Repeatpatternname, this.Repeatpatternname);
        if(this.Repeatpatternstyle == null)
            oContentValues.putNull(kNAME_OF_COL_Repeatpatternstyle);
        else
	        oContentValues.put(kNAME_OF_COL_Repeatpatternstyle, this.Repeatpatternstyle.getEnumID());
        if(this.Repeatpatternvalue1 == null)
            oContentValues.putNull(kNAME_OF_COL_Repeatpatternvalue1);
        else
	        oContentValues.put(kNAME_OF_COL_Repeatpatternvalue1, this.Repeatpatternvalue1);
        if(this.Repeatpatternvalue2 == null)
            oContentValues.putNull(kNAME_OF_COL_Repeatpatternvalue2);
        else
	        oContentValues.put(kNAME_OF_COL_Repeatpatternvalue2, this.Repeatpatternvalue2);
		return oContentValues;
    }
    
	/**
	 * Returns true when at least one row with this LocalId was removed.
	 */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	{	
		// Delete this ID
		int intRowsAffected = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(this.mguidRepeatpatternid)});
		return (intRowsAffected > 0);
	}
	
	/**
	 * A null projection selects all columns, including LocalId. The key must be non-null because
	 * toString is called on it, and the cursor version closes the query cursor.
	 */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
	    return LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null)) ;
	}
	
	/**
	 * Returns true only when a row was found and loaded, using the first row; LocalId is the
	 * primary key, so at most one row matches.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{	 
		try
		{
			// Retrieve requested rows...
			if(oCursor != null && oCursor.getCount() != 0)
			{
				oCursor.moveToFirst();
				if(!oCursor.isAfterLast())
				{
					LoadFromCursor(oCursor);
					return true;
				}
			}
		}
		finally
		{
			// Make sure to close the cursor
			if(oCursor != null)
	    	{
	    		// The finally block closes the cursor on every path, including when LoadFromCursor
	    		// throws.
	    		oCursor.close();
	    	}
		}
    	
		return false;

	}
	
    /////////////////////////////////////////////////////////////////////////////////////
    // aDatabaseTable

    @Override
    public String[] getAllColumns()
    {
        // Returns the shared static array itself.
        return kALL_COLS;
    }

    /**
     * "id" is required: getString throws JSONException when it is absent, and UUID.fromString
     * throws on malformed text. The style text goes through parseOrNull, so either a numeric code
     * or a display name is accepted.
     */
    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
    {
        // retrieve the values we want 
        // and save into the local data...
        this.mguidRepeatpatternid = UUID.fromString(oEntity.getString("id"));
        this.Repeatpatternavailableonmobile = mGetAttributeValueBoolean(oEntity, "inno_repeatpatternavailableonmobile");
        this.Repeatpatterndescription = mGetAttributeValueString(oEntity, "inno_repeatpatterndescription");
        this.Repeatpatternname = mGetAttributeValueString(oEntity, "inno_repeatpatternname");
        this.Repeatpatternstyle = eRepeatpatternstyleEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "inno_repeatpatternstyle"));
        this.Repeatpatternvalue1 = mGetAttributeValueInt(oEntity, "inno_repeatpatternvalue1");
        this.Repeatpatternvalue2 = mGetAttributeValueInt(oEntity, "inno_repeatpatternvalue2");
    }
	
	/**
	 * Each attribute is appended when a full download is requested, when there is no snapshot
	 * because the last save inserted a new row, or when its value differs from the snapshot. For
	 * example, if only the name changed since the last save, a partial call writes only
	 * inno_repeatpatternname.
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFullDownload, int intMajorVersion, int intMinorVersion)
	{
	    if(blnFullDownload || moPristineCopy == null || !mEqual(moPristineCopy.Repeatpatternavailableonmobile, this.Repeatpatternavailableonmobile))
        {
            // String.valueOf renders a null Boolean as the text null.
            mJsonFormatNumberAttr(sbJSON, "inno_repeatpatternavailableonmobile", String.valueOf(this.Repeatpatternavailableonmobile));
        }
	    if(blnFullDownload || moPristineCopy == null || !mEqual(moPristineCopy.Repeatpatterndescription, this.Repeatpatterndescription))
        {
            if(this.Repeatpatterndescription == null)
                mJsonFormatAttrNULL(sbJSON, "inno_repeatpatterndescription");
            else
                mJsonFormatAttr(sbJSON, "inno_repeatpatterndescription", this.Repeatpatterndescription);
        }
	    if(blnFullDownload || moPristineCopy == null || !mEqual(moPristineCopy.getRepeatpatternid(), this.getRepeatpatternid()))
        {
            if(this.getRepeatpatternid() == null)
            {
                mJsonFormatAttr(sbJSON, "inno_repeatpatternid", "00000000-0000-0000-0000-000000000000"); 
            }
            else
            {
                mJsonFormatAttr(sbJSON, "inno_repeatpatternid", this.getRepeatpatternid().toString());
            }
        }
	    if(blnFullDownload || moPristineCopy == null || !mEqual(moPristineCopy.Repeatpatternname, this.Repeatpatternname))
        {
            if(this.Repeatpatternname == null)
                mJsonFormatAttrNULL(sbJSON, "inno_repeatpatternname");
            else
                mJsonFormatAttr(sbJSON, "inno_repeatpatternname", this.Repeatpatternname);
        }
	    if(blnFullDownload || moPristineCopy == null || !mEqual(moPristineCopy.Repeatpatternstyle, this.Repeatpatternstyle))
        {
            if(this.Repeatpatternstyle == null)
                mJsonFormatAttrNULL(sbJSON, "inno_repeatpatternstyle");
            else
            {
        				// The style is sent as its numeric code, not its display name; for
        				// example, DAILY is sent as 341380001.
        				mJsonFormatNumberAttr(sbJSON, "inno_repeatpatternstyle", String.valueOf(this.Repeatpatternstyle.getEnumID()));
            }
        }
	    if(blnFullDownload || moPristineCopy == null || !mEqual(moPristineCopy.Repeatpatternvalue1, this.Repeatpatternvalue1))
        {
            // As with the boolean attribute, a null Integer is rendered by String.valueOf as the
            // text null.
            mJsonFormatNumberAttr(sbJSON, "inno_repeatpatternvalue1", String.valueOf(this.Repeatpatternvalue1));
        }
	    if(blnFullDownload || moPristineCopy == null || !mEqual(moPristineCopy.Repeatpatternvalue2, this.Repeatpatternvalue2))
        {
            mJsonFormatNumberAttr(sbJSON, "inno_repeatpatternvalue2", String.valueOf(this.Repeatpatternvalue2));
        }
	}
	    
	/**
	 * Delegates to the cDatabaseManager singleton with a blank instance and casts the result back
	 * to this type.
	 */
	public static cRepeatpattern Load(UUID guidLocalId, Context oContext) throws Exception
	{
		return (cRepeatpattern)cDatabaseManager.getInstance().Load(guidLocalId, new cRepeatpattern(), oContext);
	}
		
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
		Cursor oCursor = null;
		try
		{
			// First check whether the table itself exists
			// and if not, create it
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{ kNAME_OF_TABLE });
			if ((oCursor == null) || (oCursor.getCount() == 0))
	        {
				Log.d(TAG, "Table does not exist");
				
				if(oCursor != null)
				{
					oCursor.close();
				}
					
				// Clearing the variable after closing keeps the finally block from closing this
				// cursor again if execSQL throws.
				oCursor = null;
				
		        // Table does not exist, so create it...
				oDatabase.execSQL(
					"CREATE TABLE " + kNAME_OF_TABLE + " (" +

					"LocalId VARCHAR(36) PRIMARY KEY , " +
                    kNAME_OF_COL_Repeatpatternid + " " + kTYPE_OF_COL_Repeatpatternid + ", " +
					kNAME_OF_COL_Repeatpatternavailableonmobile + " " + kTYPE_OF_COL_Repeatpatternavailableonmobile + " " + " , " +
					kNAME_OF_COL_Repeatpatterndescription + " " + kTYPE_OF_COL_Repeatpatterndescription + " " + " , " +
					kNAME_OF_COL_Repeatpatternname + " " + kTYPE_OF_COL_Repeatpatternname + " " + " , " +
					kNAME_OF_COL_Repeatpatternstyle + " " + kTYPE_OF_COL_Repeatpatternstyle + " " + " , " +
					kNAME_OF_COL_Repeatpatternvalue1 + " " + kTYPE_OF_COL_Repeatpatternvalue1 + " " + " , " +
					kNAME_OF_COL_Repeatpatternvalue2 + " " + kTYPE_OF_COL_Repeatpatternvalue2 + " " + " " +
					
					")");
	        }
			else
			{
				if(oCursor != null)
				{
					oCursor.close();
				}
					
				// Clearing the variable before the reassignment ensures the first cursor is closed
				// only once, here.
				oCursor = null;

				oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if((oCursor != null) && (oCursor.getCount() > 0))
				{
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatternavailableonmobile, kTYPE_OF_COL_Repeatpatternavailableonmobile);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatterndescription, kTYPE_OF_COL_Repeatpatterndescription);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatternid, kTYPE_OF_COL_Repeatpatternid);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatternname, kTYPE_OF_COL_Repeatpatternname);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatternstyle, kTYPE_OF_COL_Repeatpatternstyle);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatternvalue1, kTYPE_OF_COL_Repeatpatternvalue1);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatternvalue2, kTYPE_OF_COL_Repeatpatternvalue2);
				}				
			}
		}		
		finally
		{
			if(oCursor != null)
	    	{
	    		oCursor.close();
	    	}
		}
	}
	
	/**
	 * Each constant pairs the integer code stored in SQLite and JSON with a display name. UNKNOWN
	 * (-1) is the fallback returned by getByEnumID and getByName.
	 */
	public enum eRepeatpatternstyleEnumerator
	{
	    UNKNOWN(-1, "Unknown"), NONE(341380000, "None"), DAILY(341380001, "Daily"), WEEKLY(341380002, "Weekly"), MONTHLY(341380003, "Monthly"), YEARLY(341380004, "Yearly"), INTERVAL_MINUTES(341380005, "Interval(minutes)"), INTERVAL_HOURS(341380006, "Interval(hours)"), INTERVAL_DAYS(341380007, "Interval(days)"), INTERVAL_WEEKS(341380008, "Interval(weeks)"), INTERVAL_MONTHS(341380009, "Interval(months)"), INTERVAL_YEARS(341380010, "Interval(years)");
	    
	    private final int mintEnumID;
	    private final String mstrName;
	    
	    eRepeatpatternstyleEnumerator(int intEnumID, String strName)
	    {
	        mintEnumID = intEnumID;
	        mstrName = strName;
	    }
	    
	    public int getEnumID()
	    {
	        return(mintEnumID);
	    }
	    
	    public String getEnumIdAsString()
	    {
	    		return(String.valueOf(mintEnumID));
	    }
	    
	    public String getName()
	    {
	        return(mstrName);
	    }
	    
	    /**
	     * A linear scan of all constants; for example, 341380004 gives YEARLY and 7 gives UNKNOWN.
	     */
	    public static eRepeatpatternstyleEnumerator getByEnumID(int intEnumID)
	    {
	        eRepeatpatternstyleEnumerator[] values = eRepeatpatternstyleEnumerator.values();
	        for(eRepeatpatternstyleEnumerator enumItem : values)
	        {
	            if(enumItem.getEnumID() == intEnumID)
	            {
	                return(enumItem);
	            }
	        }
	        return(UNKNOWN);
	    }
	    
	    /**
	     * Matching is exact and case-sensitive; "Weekly" gives WEEKLY, while "weekly" or null
	     * gives UNKNOWN.
	     */
	    public static eRepeatpatternstyleEnumerator getByName(String strName)
	    {
	        eRepeatpatternstyleEnumerator[] values = eRepeatpatternstyleEnumerator.values();
	        for(eRepeatpatternstyleEnumerator enumItem : values)
	        {
	            if(enumItem.getName().equals(strName))
	            {
	                return(enumItem);
	            }
	        }
	        return(UNKNOWN);
	    }
	    
	    /**
	     * Unlike the getBy methods, this returns null rather than UNKNOWN when nothing matches,
	     * and null or empty input also gives null. Traces: "341380001" gives DAILY;
	     * "Interval(hours)" fails integer parsing and then matches INTERVAL_HOURS by name; "-1"
	     * gives UNKNOWN; "99" matches neither code nor name and gives null.
	     */
	    public static eRepeatpatternstyleEnumerator parseOrNull(String strValue)
	    {
	        if(TextUtils.isEmpty(strValue))
	        {
	            return(null);
	        }
	        
	        try
	        {
	            int intValue = Integer.parseInt(strValue);
	            eRepeatpatternstyleEnumerator[] values = eRepeatpatternstyleEnumerator.values();
	            for(eRepeatpatternstyleEnumerator enumItem : values)
	            {
	                if(enumItem.getEnumID() == intValue)
	                {
	                    return(enumItem);
	                }
	            }
	        }
	        catch(NumberFormatException x)
	        {
	            // Any non-numeric input, including a valid display name, prints a stack trace
	            // before the name match is tried.
	            x.printStackTrace();
	        }
	        
	        // fall back to matching by name
	        eRepeatpatternstyleEnumerator[] values = eRepeatpatternstyleEnumerator.values();
	        for(eRepeatpatternstyleEnumerator enumItem : values)
	        {
	            if(enumItem.getName().equals(strValue))
	            {
	                return(enumItem);
	            }
	        }
	        
	        return(null);
	    }
	}
		
	@Override
	protected String getLogicalName()
	{
		// The logical name is the table name itself.
		return kNAME_OF_TABLE;
	}


	@Override
	protected int getWSMajorVersion()
	{
		return(kWEBSERVICE_MAJOR_VERSION);
	}

	@Override
	protected int getWSMinorVersion()
	{
		return(kWEBSERVICE_MINOR_VERSION);
	}
	
}
