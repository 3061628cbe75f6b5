/*
 * Maps status records between three forms: rows of the local SQLite table, JSON entities read from
 * a web service, and JSON attribute text written back to it. Rows are read through LoadFromCursor,
 * and entities through LoadFromEntity. Rows are written through toContentValues inside
 * SaveToDatabase. SaveToDatabase also keeps the row as it stood before the save, and
 * EntityAttributesJSON then writes only the attributes that changed since then.
 * CreateTableIfMissing either creates the table or adds any missing columns, so it must run before
 * rows are read or saved. The nested enum converts the mapped status between its integer code, its
 * display name and loose text input.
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
 * Object to represent entities from our local database
 */
public class cStatus extends aDatabaseTable
{
	/*
	 * CONSTANTS
	 */
	private		static final 	String							TAG									= "cStatus";
	
	public 		static final	String							kNAME_OF_OBJECT						= "";
	public		static final	String							kXML_ELEMENT_NAME					= "";
	public		static final	String							kXML_GROUP_ELEMENT_NAME				= "s";

	/**
	 * The getWSMajorVersion and getWSMinorVersion overrides report these values.
	 */
	private		static final	int								kWEBSERVICE_MAJOR_VERSION			= 0;
	private		static final	int								kWEBSERVICE_MINOR_VERSION			= 0;
	
	/**
	 * The table also has a LocalId primary key column that has no constant here; it holds the same
	 * UUID text as inno_statusid.
	 */
	public		static final	String							kNAME_OF_TABLE						= "inno_status";
	public		static final	String							kNAME_OF_COL_Mappedstatusname		= "inno_mappedstatusname";
	public		static final 	String							kNAME_OF_COL_Statusallowedonmobile	= "inno_statusallowedonmobile";
	public		static final	String							kNAME_OF_COL_Statusdefaultnextstatus= "inno_statusdefaultnextstatus";
	public		static final 	String							kNAME_OF_COL_Statusdescription		= "inno_statusdescription";
	public		static final	String							kNAME_OF_COL_Statusid				= "inno_statusid";
	public		static final	String							kNAME_OF_COL_Statusname				= "inno_statusname";
	public		static final	String							kNAME_OF_COL_Statusprevstatus		= "inno_statusprevstatus";
	public		static final 	String							kNAME_OF_COL_Statusrequiresnotes	= "inno_statusrequiresnotes";

	/**
	 * These names are not used elsewhere in this class; the JSON code writes the column names
	 * above as its attribute keys.
	 */
	public		static final 	String							kNAME_OF_FLD_Mappedstatusname		= "Mappedstatusname";
	public		static final 	String							kNAME_OF_FLD_Statusallowedonmobile	= "Statusallowedonmobile";
	public		static final	String							kNAME_OF_FLD_Statusdefaultnextstatus= "Statusdefaultnextstatus";
	public		static final 	String							kNAME_OF_FLD_Statusdescription		= "Statusdescription";
	public		static final	String							kNAME_OF_FLD_Statusid				= "Statusid";
	public		static final	String							kNAME_OF_FLD_Statusname				= "Statusname";
	public		static final	String							kNAME_OF_FLD_Statusprevstatus		= "Statusprevstatus";
	public		static final	String							kNAME_OF_FLD_Statusrequiresnotes	= "Statusrequiresnotes";
	
	/**
	 * Declared SQL types, used both when creating the table and when adding columns that are
	 * missing from an existing one.
	 */
	private		static final	String							kTYPE_OF_COL_Mappedstatusname		= "INTEGER";
	private		static final 	String							kTYPE_OF_COL_Statusallowedonmobile	= "NUMERIC";
	private		static final	String							kTYPE_OF_COL_Statusdefaultnextstatus= "VARCHAR(36)";
	private		static final 	String							kTYPE_OF_COL_Statusdescription		= "TEXT";
	private		static final	String							kTYPE_OF_COL_Statusid				= "VARCHAR(36)";
	private		static final	String							kTYPE_OF_COL_Statusname				= "TEXT";
	private		static final	String							kTYPE_OF_COL_Statusprevstatus		= "VARCHAR(36)";
	private		static final 	String							kTYPE_OF_COL_Statusrequiresnotes	= "NUMERIC";
	
	/**
	 * Projection returned by getAllColumns. The last entry exposes SQLite's implicit rowid under
	 * the alias _id, because the table declares no column of that name.
	 */
	protected	static final 	String[]							kALL_COLS							= new String[] {
																										""+ kNAME_OF_COL_Mappedstatusname,
																										""+ kNAME_OF_COL_Statusallowedonmobile,
																										""+ kNAME_OF_COL_Statusdefaultnextstatus,
																										""+ kNAME_OF_COL_Statusdescription,
																										""+ kNAME_OF_COL_Statusid,
																										""+ kNAME_OF_COL_Statusname,
																										""+ kNAME_OF_COL_Statusprevstatus,
																										""+ kNAME_OF_COL_Statusrequiresnotes,
																										"rowid _id"
																									};
	
	/**
	 * Each constant pairs the integer stored in the database and sent to the service with a
	 * display name. UNKNOWN (-1) is the fallback returned by the two getBy lookups.
	 */
	public enum eMappedstatusnameEnumerator
	{
		UNKNOWN(-1, "Unknown"),
		REQUESTED(341380015, "Requested"),
		PENDING(341380000, "Pending"),
		TENTATIVE(341380012, "Tentative"),
		RESERVED(341380013, "Reserved"),
		ACCEPTED(341380001, "Accepted"),
		ARRIVED(341380002, "Arrived"),
		STARTED(341380003, "Started"),
		REJECTED(341380004, "Rejected"),
		INPROGRESS(341380005, "InProgress"),
		ONHOLD(341380006, "OnHold"),
		WAITINGFORDETAILS(341380007, "WaitingforDetails"),
		RESEARCHING(341380008, "Researching"),
		INFORMATIONPROVIDED(341380009, "InformationProvided"),
		PROBLEMSOLVED(341380010, "ProblemSolved"),
		DONE(341380014, "Done"),
		CANCELED(341380011, "Canceled"),
		;
		
		private final int		mintEnumID;
		private final String	mstrName;
		
		eMappedstatusnameEnumerator(final int intEnumID, final String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}
		
		public int getEnumID()
		{
			return mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}

		public String getName()
		{
			return mstrName;
		}
		
		/**
		 * Linear scan over values(). For example, 341380002 returns ARRIVED, and any code not in
		 * the table returns UNKNOWN rather than null.
		 */
		public static eMappedstatusnameEnumerator getByEnumID(final int intEnumID)
		{
			for (eMappedstatusnameEnumerator oEnum : eMappedstatusnameEnumerator.values())
			{
				if (oEnum.getEnumID() == intEnumID)
				{
					return oEnum;
				}
			}
			
			return UNKNOWN;
		}

		/**
		 * Matching is exact and case-sensitive: "Arrived" gives ARRIVED, but "arrived" gives
		 * UNKNOWN.
		 */
		public static eMappedstatusnameEnumerator getByName(final String strName)
		{
			for (eMappedstatusnameEnumerator oEnum : eMappedstatusnameEnumerator.values())
			{
				if (oEnum.getName().equals(strName))
				{
					return oEnum;
				}
			}
			
			return UNKNOWN;
		}

		/**
		 * Accepts either the numeric code or the display name, and returns null instead of UNKNOWN
		 * when neither matches. Null or empty input returns null at once.
		 */
		public static eMappedstatusnameEnumerator parseOrNull(final String strValue)
		{
			if (TextUtils.isEmpty(strValue))
			{
				return null;
			}
			
			try
			{
				// A numeric string that parses but matches no code, such as "999", does not return
				// here. It falls through to the name loop below and ends as null.
				int intEnumID = Integer.parseInt(strValue);
				for (eMappedstatusnameEnumerator oEnum : eMappedstatusnameEnumerator.values())
				{
					if (oEnum.getEnumID() == intEnumID)
					{
						return oEnum;
					}
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			
			// Reached for text that is not a number, after the exception above has been caught and
			// printed. For example, "Arrived" fails the parse and is found here as ARRIVED.
			for (eMappedstatusnameEnumerator oEnum : eMappedstatusnameEnumerator.values())
			{
				if (oEnum.getName().equals(strValue))
				{
					return oEnum;
				}
			}
			// Returning null here, rather than UNKNOWN, lets LoadFromEntity store an unrecognised
			// value as a null column instead of -1.
			return null;
		}
	}

	/*
	 * FIELDS
	 */
	private cStatus moPristineCopy = null;
	
	/**
	 * Public mutable fields are read and written directly by the load, save and JSON methods. Null
	 * means the column or attribute has no value.
	 */
	public eMappedstatusnameEnumerator Mappedstatusname					= null;
	public Boolean Statusallowedonmobile									= null;
	public UUID Statusdefaultnextstatus									= null;
	public String Statusdescription										= null;
	/**
	 * A new instance gets a random id, so an unsaved status already has a key. LoadFromCursor and
	 * LoadFromEntity overwrite it, and LoadFromCursor sets it to null if the id column is absent
	 * or null.
	 */
	private UUID mguidStatusid												= UUID.randomUUID();
	public String Statusname												= null;
	public UUID Statusprevstatus											= null;
	public Boolean Statusrequiresnotes										= null;
	
	
	/*
	 * CONSTRUCTORS
	 */
	
	public static Uri DataUri(final Context oContext)
	{
		// The content URI is looked up by table name, so it follows any change to kNAME_OF_TABLE.
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}
	
	/** 
	 * Creates an empty status with a new random id.
	 */
	public cStatus()
	{
	}
	
	@Override 
	protected String getLogicalName()
	{
		return kNAME_OF_TABLE;
	}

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
	
	/**
	 * The status id doubles as the local key, which is written to both LocalId and inno_statusid.
	 */
	@Override
	public UUID getLocalId()
	{
		return mguidStatusid;
	}

	public UUID getStatusid() 
	{
		return mguidStatusid;
	}

	/**
	 * Changing the id changes which row SaveToDatabase and DeleteFromDatabase match on LocalId.
	 */
	public void setStatusid(UUID stId) 
	{
		this.mguidStatusid = stId;
	}
		
	/**
	 * Constructor that creates a new cStatus and initialises all the fields
	 * from the current position in the passed cursor.
	 * 
	 * @param oCursor A cursor set to the required row.
	 *  
	 * @see #LoadFromCursor(Cursor)
	 */
	public cStatus(Cursor oCursor) throws ParseException
	{
		// this() runs first so the random id is assigned, and then the cursor row replaces it.
		this();
		this.LoadFromCursor(oCursor);
	}
	
	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#LoadFromCursor(android.database.Cursor)
	 */
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
		// Each column gets the same check. A column missing from the cursor's projection, or
		// holding SQL NULL, leaves the field null, so partial projections load without throwing.
		// Otherwise the value is converted to the field's type.
		if (oCursor.getColumnIndex(kNAME_OF_COL_Mappedstatusname) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mappedstatusname)))
		{
			this.Mappedstatusname = null;
		}
		else
		{
			// Codes not in the enum become UNKNOWN here, rather than null.
			this.Mappedstatusname = eMappedstatusnameEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mappedstatusname)));
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusallowedonmobile) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusallowedonmobile)))
		{
			this.Statusallowedonmobile = null;
		}
		else
		{
			// Stored booleans count as true only when the integer is exactly 1, so 0, 2 or -1 all
			// load as false.
			this.Statusallowedonmobile = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusallowedonmobile)) == 1;
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusdefaultnextstatus) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusdefaultnextstatus)))
		{
			this.Statusdefaultnextstatus = null;
		}
		else
		{
			// UUID.fromString throws IllegalArgumentException if the stored text is not a valid
			// UUID.
			this.Statusdefaultnextstatus = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusdefaultnextstatus)));
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusdescription) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusdescription)))
		{
			this.Statusdescription = null;
		}
		else
		{
			this.Statusdescription = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusdescription));
		}
		

		// Unlike the other fields, a null here also clears the key that saving and deleting use to
		// find the row.
		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusid) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusid)))
		{
			this.mguidStatusid = null;
		}
		else
		{
			this.mguidStatusid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusid)));
		}
		

		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusname) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusname)))
		{
			this.Statusname = null;
		}
		else
		{
			this.Statusname = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusname));
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusprevstatus) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusprevstatus)))
		{
			this.Statusprevstatus = null;
		}
		else
		{
			this.Statusprevstatus = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusprevstatus)));
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_Statusrequiresnotes) == -1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusrequiresnotes)))
		{
			this.Statusrequiresnotes = null;
		}
		else
		{
			this.Statusrequiresnotes = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusrequiresnotes)) == 1;
		}
	}

	
	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#SaveToDatabase(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase)  throws ParseException
	{
		// Before writing, the current database row is loaded into a separate instance and kept as
		// moPristineCopy. EntityAttributesJSON compares against it to decide which attributes
		// changed. When no row exists yet, the copy is null and every attribute counts as changed.
		final cStatus oExisting = new cStatus();
		
		if (this.mguidStatusid != null && oExisting.LoadFromDatabase(this.mguidStatusid, oDatabase))
		{
			this.moPristineCopy = oExisting;
		}
		else
		{
			this.moPristineCopy = null;
		}

		ContentValues oContentValues = toContentValues();
		
		// The update is tried first, matching on LocalId. If no row changes, the row is treated as
		// new and inserted; insertOrThrow throws an SQLException if the insert fails.
		if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oContentValues, "LocalId" + "=?", new String[] {String.valueOf(this.mguidStatusid)}, SQLiteDatabase.CONFLICT_IGNORE) < 1)
		{
			//
			//No rows updated, do an Insert
			//
			if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContentValues) >= 0)
			{
				// insertOrThrow returns the new rowid, which is zero or greater on success.
				return eSyncOperationType.INSERT;
			}
			else
			{
				// Reached only if the insert reports a negative rowid without throwing.
				return eSyncOperationType.UNKNOWN;
			}
		}
		else
		{
			// At least one row matched LocalId and was updated.
			return eSyncOperationType.UPDATE;
		}
	}

	/**
	 * Builds the full row, including LocalId, so the same values serve both the update and the
	 * insert in SaveToDatabase. Null fields are stored as explicit SQL NULLs, so an update clears
	 * those columns rather than leaving old values.
	 */
	protected ContentValues toContentValues()
	{
		ContentValues oContentValues = new ContentValues();

		// LocalId and inno_statusid below are both filled from mguidStatusid, so the two columns
		// hold the same text.
		if (this.mguidStatusid == null)
		{
			oContentValues.putNull("LocalId");
		}
		else
		{
			oContentValues.put("LocalId", this.mguidStatusid.toString());
		}

		if (this.Mappedstatusname == null)
		{
			oContentValues.putNull(kNAME_OF_COL_Mappedstatusname);
		}
		else
		{
			// The enum is stored as its integer code, which LoadFromCursor turns back into an enum
			// value through getByEnumID.
			oContentValues.put(kNAME_OF_COL_Mappedstatusname, this.Mappedstatusname.getEnumID());
		}

		if (this.Statusallowedonmobile == null)
		{
			oContentValues.putNull(kNAME_OF_COL_Statusallowedonmobile);
		}
		else
		{
			// ContentValues stores Boolean values, and LoadFromCursor reads the column back with
			// getInt and compares it to 1.
			oContentValues.put(kNAME_OF_COL_Statusallowedonmobile, this.Statusallowedonmobile);
		}

		if (this.Statusdefaultnextstatus == null)
		{
			oContentValues.putNull(kNAME_OF_COL_Statusdefaultnextstatus);
		}
		else
		{
			oContentValues.put(kNAME_OF_COL_Statusdefaultnextstatus, this.Statusdefaultnextstatus.toString());
		}

		if (this.Statusdescription == null)
		{
			oContentValues.putNull(kNAME_OF_COL_Statusdescription);
		}
		else
		{
			oContentValues.put(kNAME_OF_COL_Statusdescription, this.Statusdescription);
		}

		if (this.mguidStatusid == null)
		{
			oContentValues.putNull(kNAME_OF_COL_Statusid);
		}
		else
		{
			oContentValues.put(kNAME_OF_COL_Statusid, this.mguidStatusid.toString());
		}

		if (this.Statusname == null)
		{
			oContentValues.putNull(kNAME_OF_COL_Statusname);
		}
		else
		{
			oContentValues.put(kNAME_OF_COL_Statusname, this.Statusname);
		}

		if (this.Statusprevstatus == null)
		{
			oContentValues.putNull(kNAME_OF_COL_Statusprevstatus);
		}
		else
		{
			oContentValues.put(kNAME_OF_COL_Statusprevstatus, this.Statusprevstatus.toString());
		}

		if (this.Statusrequiresnotes == null)
		{
			oContentValues.putNull(kNAME_OF_COL_Statusrequiresnotes);
		}
		else
		{
			oContentValues.put(kNAME_OF_COL_Statusrequiresnotes, this.Statusrequiresnotes);
		}
		return oContentValues;
	}

	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#DeleteFromDatabase(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	{
		// Matches on LocalId, the same key SaveToDatabase uses. Returns true when at least one row
		// was removed.
		return oDatabase.delete(kNAME_OF_TABLE, "LocalId" + "=?", new String[] {String.valueOf(this.mguidStatusid)}) > 0;
	}
	
	/**
	 * Populate this entity from the database using the passed GUID.
	 * 
	 * @param guidLocalId The local GUID to load
	 * @param oDatabase The database instance
	 * 
	 * @returns <b>true</b> if the object was present in the database and loaded
	 * <b>false</b> if it was absent.
	 */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{	
		// Selects all columns of the row whose LocalId equals the given id. The overload below
		// reads the cursor and closes it.
		return this.LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId" + "=?", new String[]{guidLocalId.toString()}, null, null, null));
	}
	
	/**
	 * Populate this entity from the first row of the passed cursor and close it.
	 * 
	 * @param oCursor The cursor to read from.
	 * 
	 * @return <b>true</b> if there was a record in the cursor and it was loaded.
	 * <b>false</b> if the cursor was empty.
	 * 
	 * @throws ParseException 
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		// The finally block closes the cursor on every path, including a ParseException or a
		// runtime exception thrown while loading.
		try
		{
			if (oCursor != null && oCursor.getCount() != 0)
			{
				oCursor.moveToFirst();
				
				// Only the first row is loaded; any further rows are ignored.
				if (!oCursor.isAfterLast())
				{
					this.LoadFromCursor(oCursor);
					
					return true;
				}
			}
		}
		finally
		{
			if (oCursor != null)
			{
				oCursor.close();
			}
		}
		
		// Reached for a null or empty cursor. The fields then keep their previous values,
		// including the random id.
		return false;
	}
	
	public String[] getAllColumns()
	{
		return kALL_COLS;
	}

	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
	{
		// The entity must carry an "id" value. JSONObject.getString throws JSONException if it is
		// missing, and UUID.fromString rejects text that is not a UUID.
		this.mguidStatusid = UUID.fromString(oEntity.getString("id"));
		// The attribute may hold either the numeric code or the display name. An unmatched value
		// becomes null, not UNKNOWN.
		this.Mappedstatusname = eMappedstatusnameEnumerator.parseOrNull(this.mGetAttributeValueString(oEntity, "inno_mappedstatusname"));
		this.Statusallowedonmobile = this.mGetAttributeValueBoolean(oEntity, "inno_statusallowedonmobile");
		this.Statusdefaultnextstatus = this.mGetAttributeValueUUID(oEntity, "inno_statusdefaultnextstatus");
		this.Statusdescription = this.mGetAttributeValueString(oEntity, "inno_statusdescription");
		this.Statusname = this.mGetAttributeValueString(oEntity, "inno_statusname");
		this.Statusprevstatus = this.mGetAttributeValueUUID(oEntity, "inno_statusprevstatus");
		this.Statusrequiresnotes = this.mGetAttributeValueBoolean(oEntity, "inno_statusrequiresnotes");
		
	}

	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion)
	{
		// Every attribute block below uses the same test. It writes the attribute when full output
		// is requested, when no pristine copy exists, or when the value differs from the pristine
		// copy taken in SaveToDatabase. With blnFull false, unchanged attributes are left out.
		if (blnFull || (this.moPristineCopy == null) || !mEqual(this.moPristineCopy.Mappedstatusname, this.Mappedstatusname))
		{
			if (this.Mappedstatusname == null)
			{
				this.mJsonFormatAttrNULL(sbJSON, "inno_mappedstatusname");
			}
			else
			{
				// The enum is sent as its integer code, the same value stored in the database
				// column.
				this.mJsonFormatNumberAttr(sbJSON, "inno_mappedstatusname", String.valueOf(this.Mappedstatusname.getEnumID()));
			}
		}	

		if (blnFull || (this.moPristineCopy == null) || !mEqual(this.moPristineCopy.Statusallowedonmobile, this.Statusallowedonmobile))
		{
			this.mJsonFormatNumberAttr(sbJSON, "inno_statusallowedonmobile", String.valueOf(this.Statusallowedonmobile));
		}	

		if (blnFull || (this.moPristineCopy == null) || !mEqual(this.moPristineCopy.Statusdefaultnextstatus, this.Statusdefaultnextstatus))
		{
			if (this.Statusdefaultnextstatus == null)
			{
				this.mJsonFormatAttrNULL(sbJSON, "inno_statusdefaultnextstatus");
			}
			else
			{
				// Status references point at other rows of the same inno_status table, so they are
				// written as entity references to that entity name.
				this.mJsonFormatEntityRef(sbJSON, "inno_statusdefaultnextstatus", this.Statusdefaultnextstatus.toString(), "inno_status");
			}
		}	

		if (blnFull || (this.moPristineCopy == null) || !mEqual(this.moPristineCopy.Statusdescription, this.Statusdescription))
		{
			if (this.Statusdescription == null)
			{
				this.mJsonFormatAttrNULL(sbJSON, "inno_statusdescription");
			}
			else
			{
				this.mJsonFormatAttr(sbJSON, "inno_statusdescription", this.Statusdescription);
			}
		}	

		// The id is compared through its getter like the other attributes. A null id is sent as a
		// fixed placeholder string instead of a NULL attribute.
		if (blnFull || (this.moPristineCopy == null) || !mEqual(this.moPristineCopy.getStatusid(), this.getStatusid()))
		{
			if (this.getStatusid() == null)
			{
				this.mJsonFormatAttr(sbJSON, "inno_statusid", "00000000-0000-0000-0000-000000000000" /*System.Guid.Empty*/);
			}
			else
			{
				this.mJsonFormatAttr(sbJSON, "inno_statusid", this.getStatusid().toString());
			}
		}	

		if (blnFull || (this.moPristineCopy == null) || !mEqual(this.moPristineCopy.Statusname, this.Statusname))
		{
			if (this.Statusname == null)
			{
				this.mJsonFormatAttrNULL(sbJSON, "inno_statusname");
			}
			else
			{
				this.mJsonFormatAttr(sbJSON, "inno_statusname", this.Statusname);
			}
		}	

		if (blnFull || (this.moPristineCopy == null) || !mEqual(this.moPristineCopy.Statusprevstatus, this.Statusprevstatus))
		{
			if (this.Statusprevstatus == null)
			{
				this.mJsonFormatAttrNULL(sbJSON, "inno_statusprevstatus");
			}
			else
			{
				this.mJsonFormatEntityRef(sbJSON, "inno_statusprevstatus", this.Statusprevstatus.toString(), "inno_status");
			}
		}	

		if (blnFull || (this.moPristineCopy == null) || !mEqual(this.moPristineCopy.Statusrequiresnotes, this.Statusrequiresnotes))
		{
			this.mJsonFormatNumberAttr(sbJSON, "inno_statusrequiresnotes", String.valueOf(this.Statusrequiresnotes));
		}	
	}
	
	/**
	 * Creates a blank instance and lets the database manager singleton load into it, then casts
	 * the result back to cStatus.
	 */
	public static cStatus Load(UUID guidLocalId, Context oContext) throws Exception
	{
		return (cStatus)cDatabaseManager.getInstance().Load(guidLocalId, new cStatus(), oContext);
	}
	
	/**
	 * Either creates the table from scratch or brings an existing one up to the current column
	 * list. Calling it again on a table that already matches causes no schema change in this
	 * method.
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
		Cursor oCursor = null;
		String strCreate = null;
		
		try
		{ 
			// The table name is passed as a bound argument, so the name is not built into this
			// query.
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
			if ((oCursor != null) && (oCursor.getCount() != 0))
			{
				//
				// Table exists
				//
				oCursor.close();
				oCursor = null;
				
				oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				
				if ((oCursor != null) && (oCursor.getCount() > 0))
				{
					// Each call receives this same table_info cursor with one column's name and
					// declared type. LocalId is not in this list.
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Mappedstatusname, kTYPE_OF_COL_Mappedstatusname);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusallowedonmobile, kTYPE_OF_COL_Statusallowedonmobile);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusdefaultnextstatus, kTYPE_OF_COL_Statusdefaultnextstatus);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusdescription, kTYPE_OF_COL_Statusdescription);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusid, kTYPE_OF_COL_Statusid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusname, kTYPE_OF_COL_Statusname);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusprevstatus, kTYPE_OF_COL_Statusprevstatus);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusrequiresnotes, kTYPE_OF_COL_Statusrequiresnotes);
					
				}
			} 
			else 
			{
				Log.d(TAG, "Table does not exist");

				if (oCursor != null)
				{
					oCursor.close();
					oCursor = null;
				}
				
				// LocalId is the primary key. inno_statusid is declared with a literal type equal
				// to kTYPE_OF_COL_Statusid, and the remaining columns use their kTYPE constants.
				strCreate = "CREATE TABLE " + kNAME_OF_TABLE 
						+ " (" 
						
						+ "LocalId" + " VARCHAR(36) PRIMARY KEY , "
				
						+ kNAME_OF_COL_Statusid + " VARCHAR(36), "
				
						+ kNAME_OF_COL_Mappedstatusname + " " + kTYPE_OF_COL_Mappedstatusname + " " + " "
						+ ", "
						+ kNAME_OF_COL_Statusallowedonmobile + " " + kTYPE_OF_COL_Statusallowedonmobile + " " + " "
						+ ", "
						+ kNAME_OF_COL_Statusdefaultnextstatus + " " + kTYPE_OF_COL_Statusdefaultnextstatus + " " + " "
						+ ", "
						+ kNAME_OF_COL_Statusdescription + " " + kTYPE_OF_COL_Statusdescription + " " + " "
						+ ", "
						+ kNAME_OF_COL_Statusname + " " + kTYPE_OF_COL_Statusname + " " + " "
						+ ", "
						+ kNAME_OF_COL_Statusprevstatus + " " + kTYPE_OF_COL_Statusprevstatus + " " + " "
						+ ", "
						+ kNAME_OF_COL_Statusrequiresnotes + " " + kTYPE_OF_COL_Statusrequiresnotes + " " + " "
						+ ")";
				oDatabase.execSQL(strCreate);
			}
		}
		finally
		{
			// Closes whichever cursor is still open if a query or execSQL throws part way through.
			if (oCursor != null)
			{
				oCursor.close();
				oCursor = null;
			}
		}
	}
}
