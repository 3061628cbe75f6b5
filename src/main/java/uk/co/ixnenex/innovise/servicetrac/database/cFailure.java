/*
 * Maps rows of the inno_failure SQLite table to cFailure objects and back, and also fills them
 * from JSON entities and writes them out as JSON attributes. LoadFromCursor and LoadFromEntity
 * fill the public fields, toContentValues turns the fields into column values, and
 * EntityAttributesJSON appends them to a JSON builder. SaveToDatabase first reloads the stored row
 * with the same LocalId into moPristineCopy and then updates or inserts, so a later
 * EntityAttributesJSON call with blnFull false writes only the fields that differ from that stored
 * copy. CreateTableIfMissing creates the table, or adds any of its columns that are missing. Four
 * nested enums convert between stored integer codes and display names.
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

public class cFailure extends aDatabaseTable
{
	/**
	 * Returned by getWSMajorVersion and getWSMinorVersion; both are zero.
	 */
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;

	
	/**
	 * Pairs each integer code, as stored in the column and sent as a JSON number, with a display
	 * name; UNKNOWN (-1) is what getByEnumID and getByName return when nothing matches.
	 */
	public enum eAttachhhotoEnumerator
	{
		UNKNOWN(-1, "Unknown"),
	    YES(341380000, "Yes"),
		OPTIONAL(341380001, "Optional"),
		NO(341380002, "No");

		// Class Variables
		private final int mintEnumID;
		private final String mstrName;

		eAttachhhotoEnumerator(int intEnumID, String strName)
		{
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		public int getEnumID()
		{
			return this.mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(this.mintEnumID);
		}

		public String getName()
		{
			return this.mstrName;
		}

		/**
		 * Linear scan over values(); a code with no constant, such as 5, gives UNKNOWN rather than
		 * null, so a row with an unexpected stored code still loads as a non-null UNKNOWN, and
		 * saving it writes -1 back.
		 */
		public static eAttachhhotoEnumerator getByEnumID(int intEnumID)
		{
			for (eAttachhhotoEnumerator oEnum : eAttachhhotoEnumerator.values())
			{
				if(oEnum.getEnumID() == intEnumID)
				{
					return oEnum;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Match is exact and case-sensitive: "Yes" gives YES but "yes" gives UNKNOWN, and a null
		 * strName also gives UNKNOWN because equals(null) is false.
		 */
		public static eAttachhhotoEnumerator getByName(String strName)
		{
			for (eAttachhhotoEnumerator oEnum : eAttachhhotoEnumerator.values())
			{
				if(oEnum.getName().equals(strName))
				{
					return oEnum;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Tries the text as a numeric code first, then as a name, and returns null rather than
		 * UNKNOWN when neither matches. Examples: "341380001" gives OPTIONAL; "Optional" fails to
		 * parse, then matches by name and gives OPTIONAL; "7" parses but matches no code, falls
		 * through to the name loop and gives null; "-1" gives UNKNOWN; null or "" gives null.
		 */
		public static eAttachhhotoEnumerator parseOrNull(String strValue)
		{
			if(TextUtils.isEmpty(strValue))
			{
				return null;
			}
			try
			{
				int intData =Integer.parseInt(strValue);
				for (eAttachhhotoEnumerator oEnum : eAttachhhotoEnumerator.values())
				{
					if(oEnum.getEnumID() == intData)
					{
						return oEnum;
					}
				}
			}
			catch (NumberFormatException e)
			{
				// Non-numeric text is expected here; the trace is only printed and the name lookup
				// below still runs.
				e.printStackTrace();
			}

			for (eAttachhhotoEnumerator oEnum : eAttachhhotoEnumerator.values())
			{
				if(oEnum.getName().equals(strValue))
				{
					return oEnum;
				}
			}
			return null;
		} 
	} 
	/**
	 * Same codes, names and lookup rules as eAttachhhotoEnumerator, kept as a separate type so the
	 * Attachnote field takes only its own constants.
	 */
	public enum eAttachnoteEnumerator
	{
		UNKNOWN(-1, "Unknown"),
	    YES(341380000, "Yes"),
		OPTIONAL(341380001, "Optional"),
		NO(341380002, "No");

		// Class Variables
		private final int mintEnumID;
		private final String mstrName;

		eAttachnoteEnumerator(int intEnumID, String strName)
		{
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		public int getEnumID()
		{
			return this.mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(this.mintEnumID);
		}

		public String getName()
		{
			return this.mstrName;
		}

		public static eAttachnoteEnumerator getByEnumID(int intEnumID)
		{
			for (eAttachnoteEnumerator oEnum : eAttachnoteEnumerator.values())
			{
				if(oEnum.getEnumID() == intEnumID)
				{
					return oEnum;
				}
			}
			return UNKNOWN;
		}

		public static eAttachnoteEnumerator getByName(String strName)
		{
			for (eAttachnoteEnumerator oEnum : eAttachnoteEnumerator.values())
			{
				if(oEnum.getName().equals(strName))
				{
					return oEnum;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Same order as the other parseOrNull methods: code first, then name, then null; for
		 * example "No" gives NO and "341380003" gives null.
		 */
		public static eAttachnoteEnumerator parseOrNull(String strValue)
		{
			if(TextUtils.isEmpty(strValue))
			{
				return null;
			}
			try
			{
				int intData =Integer.parseInt(strValue);
				for (eAttachnoteEnumerator oEnum : eAttachnoteEnumerator.values())
				{
					if(oEnum.getEnumID() == intData)
					{
						return oEnum;
					}
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

			for (eAttachnoteEnumerator oEnum : eAttachnoteEnumerator.values())
			{
				if(oEnum.getName().equals(strValue))
				{
					return oEnum;
				}
			}
			return null;
		} 
	} 
	/**
	 * Same codes, names and lookup rules as eAttachhhotoEnumerator, used only for the
	 * Createhelpdeskcase field.
	 */
	public enum eCreatehelpdeskcaseEnumerator
	{
		UNKNOWN(-1, "Unknown"),
	    YES(341380000, "Yes"),
		OPTIONAL(341380001, "Optional"),
		NO(341380002, "No");

		// Class Variables
		private final int mintEnumID;
		private final String mstrName;

		eCreatehelpdeskcaseEnumerator(int intEnumID, String strName)
		{
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		public int getEnumID()
		{
			return this.mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(this.mintEnumID);
		}

		public String getName()
		{
			return this.mstrName;
		}

		public static eCreatehelpdeskcaseEnumerator getByEnumID(int intEnumID)
		{
			for (eCreatehelpdeskcaseEnumerator oEnum : eCreatehelpdeskcaseEnumerator.values())
			{
				if(oEnum.getEnumID() == intEnumID)
				{
					return oEnum;
				}
			}
			return UNKNOWN;
		}

		public static eCreatehelpdeskcaseEnumerator getByName(String strName)
		{
			for (eCreatehelpdeskcaseEnumerator oEnum : eCreatehelpdeskcaseEnumerator.values())
			{
				if(oEnum.getName().equals(strName))
				{
					return oEnum;
				}
			}
			return UNKNOWN;
		}

		public static eCreatehelpdeskcaseEnumerator parseOrNull(String strValue)
		{
			if(TextUtils.isEmpty(strValue))
			{
				return null;
			}
			try
			{
				int intData =Integer.parseInt(strValue);
				for (eCreatehelpdeskcaseEnumerator oEnum : eCreatehelpdeskcaseEnumerator.values())
				{
					if(oEnum.getEnumID() == intData)
					{
						return oEnum;
					}
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

			for (eCreatehelpdeskcaseEnumerator oEnum : eCreatehelpdeskcaseEnumerator.values())
			{
				if(oEnum.getName().equals(strValue))
				{
					return oEnum;
				}
			}
			return null;
		} 
	} 
	/**
	 * State codes use 0 and 1 rather than the large option codes above; UNKNOWN (-1) is still the
	 * fallback for getByEnumID and getByName.
	 */
	public enum eStatecodeEnumerator
	{
		UNKNOWN(-1, "Unknown"),
	    ACTIVE(0, "Active"),
		INACTIVE(1, "Inactive");

		// Class Variables
		private final int mintEnumID;
		private final String mstrName;

		eStatecodeEnumerator(int intEnumID, String strName)
		{
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		public int getEnumID()
		{
			return this.mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(this.mintEnumID);
		}

		public String getName()
		{
			return this.mstrName;
		}

		public static eStatecodeEnumerator getByEnumID(int intEnumID)
		{
			for (eStatecodeEnumerator oEnum : eStatecodeEnumerator.values())
			{
				if(oEnum.getEnumID() == intEnumID)
				{
					return oEnum;
				}
			}
			return UNKNOWN;
		}

		public static eStatecodeEnumerator getByName(String strName)
		{
			for (eStatecodeEnumerator oEnum : eStatecodeEnumerator.values())
			{
				if(oEnum.getName().equals(strName))
				{
					return oEnum;
				}
			}
			return UNKNOWN;
		}

		/**
		 * "0" gives ACTIVE and "Inactive" gives INACTIVE; "2" matches no code and no name, so the
		 * result is null.
		 */
		public static eStatecodeEnumerator parseOrNull(String strValue)
		{
			if(TextUtils.isEmpty(strValue))
			{
				return null;
			}
			try
			{
				int intData =Integer.parseInt(strValue);
				for (eStatecodeEnumerator oEnum : eStatecodeEnumerator.values())
				{
					if(oEnum.getEnumID() == intData)
					{
						return oEnum;
					}
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

			for (eStatecodeEnumerator oEnum : eStatecodeEnumerator.values())
			{
				if(oEnum.getName().equals(strValue))
				{
					return oEnum;
				}
			}
			return null;
		} 
	} 
    public static final String kNAME_OF_OBJECT = "";
    public static final String kNAME_OF_TABLE = "inno_failure";

	public static final String kNAME_OF_FLD_Attachhhoto = "Attachhhoto";
	public static final String kNAME_OF_FLD_Attachnote = "Attachnote";
	public static final String kNAME_OF_FLD_Createhelpdeskcase = "Createhelpdeskcase";
	public static final String kNAME_OF_FLD_Failure_casetemplateid = "Failure_casetemplateid";
	public static final String kNAME_OF_FLD_Failure_failuresetid = "Failure_failuresetid";
	public static final String kNAME_OF_FLD_Failure_teamid = "Failure_teamid";
	public static final String kNAME_OF_FLD_Failureid = "Failureid";
	public static final String kNAME_OF_FLD_Name = "Name";
	public static final String kNAME_OF_FLD_Statecode = "Statecode";
	/**
	 * These column names serve as both the SQLite column names and the JSON attribute keys read by
	 * LoadFromEntity and written by EntityAttributesJSON.
	 */
	public static final String kNAME_OF_COL_Attachhhoto = "inno_attachhhoto";
	public static final String kNAME_OF_COL_Attachnote = "inno_attachnote";
	public static final String kNAME_OF_COL_Createhelpdeskcase = "inno_createhelpdeskcase";
	public static final String kNAME_OF_COL_Failure_casetemplateid = "inno_failure_casetemplateid";
	public static final String kNAME_OF_COL_Failure_failuresetid = "inno_failure_failuresetid";
	public static final String kNAME_OF_COL_Failure_teamid = "inno_failure_teamid";
	public static final String kNAME_OF_COL_Failureid = "inno_failureid";
	public static final String kNAME_OF_COL_Name = "inno_name";
	public static final String kNAME_OF_COL_Statecode = "statecode";
    public static final String kXML_ELEMENT_NAME = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";
	/**
	 * Declared apart from the other column names, but it is handled everywhere the other columns
	 * are: kALL_COLS, CREATE TABLE, the column check, toContentValues and both JSON methods.
	 */
	public static final String kNAME_OF_COL_Description = "inno_description";
    /**
     * Builds the content-provider URI for this table through cContentProvider, keyed only by
     * kNAME_OF_TABLE.
     */
    public static Uri DataUri(Context oContext)
    {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }
	
	/**
	 * SQL types used both when the table is created and when a missing column is added; UUIDs are
	 * held as 36-character text and enum fields as their integer codes.
	 */
	private static final String kTYPE_OF_COL_Attachhhoto = "INTEGER";
	private static final String kTYPE_OF_COL_Attachnote = "INTEGER";
	private static final String kTYPE_OF_COL_Createhelpdeskcase = "INTEGER";
	private static final String kTYPE_OF_COL_Failure_casetemplateid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Failure_failuresetid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Failure_teamid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Failureid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Name = "TEXT";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	private static final String kTYPE_OF_COL_Description = "TEXT";
	private static final String TAG = "cFailure";

    /**
     * Projection returned by getAllColumns. "rowid _id" exposes SQLite's rowid under the alias
     * _id. LocalId is not listed, so a cursor built from this projection fills mguidFailureid from
     * inno_failureid, which toContentValues always sets to the same value.
     */
    protected static final String[] kALL_COLS = new String[] 
    {
     kNAME_OF_COL_Attachhhoto
      ,kNAME_OF_COL_Attachnote
      ,kNAME_OF_COL_Createhelpdeskcase
      ,kNAME_OF_COL_Failure_casetemplateid
      ,kNAME_OF_COL_Failure_failuresetid
      ,kNAME_OF_COL_Failure_teamid
      ,kNAME_OF_COL_Failureid
      ,kNAME_OF_COL_Name
      ,kNAME_OF_COL_Statecode
      ,kNAME_OF_COL_Description
      ,"rowid _id"
    };
    
    /**
     * The local key is the Failureid itself, which is the same value toContentValues writes into
     * the LocalId column.
     */
    @Override
    public UUID getLocalId()
    {
        return mguidFailureid;
    }

    /**
     * Set by SaveToDatabase to the row as it was stored before the save, or to null when no row
     * existed; EntityAttributesJSON compares each field against it to decide what to write.
     */
    private cFailure moPristineCopy = null;
	public eAttachhhotoEnumerator Attachhhoto = null;
	public eAttachnoteEnumerator Attachnote = null;
	public eCreatehelpdeskcaseEnumerator Createhelpdeskcase = null;
	public UUID Failure_casetemplateid = null;
	public UUID Failure_failuresetid = null;
	public UUID Failure_teamid = null;
	
	/**
	 * A new instance gets a random UUID, so it has a key before it is first saved; LoadFromCursor
	 * and LoadFromEntity overwrite it.
	 */
	private UUID mguidFailureid = UUID.randomUUID();
	public UUID getFailureid()
	{ 
		return mguidFailureid;
	}

	/**
	 * Changing the id also changes the LocalId that saves and deletes look up, so a later save
	 * writes under the new id and does not touch the row stored under the old one.
	 */
	public void setFailureid(UUID p_guidFailureid)
	{
		this.mguidFailureid = p_guidFailureid;
	}

	

	public String Name = null;
	public eStatecodeEnumerator Statecode = null;
	public String Description = null;
	
	public cFailure ()
	{
		super();
	}
	
	/**
	 * Reads whatever row the cursor is positioned on; the cursor is not moved or closed here.
	 */
	public cFailure(Cursor oCursor) throws ParseException
	{
		this();
		LoadFromCursor(oCursor);
	}
	
	/**
	 * Each column is read only when the cursor has it and it is not NULL; otherwise the field is
	 * set to null, so a projection without a column clears that field. Enum codes go through
	 * getByEnumID, so an unlisted code becomes UNKNOWN. UUID text goes through UUID.fromString,
	 * which throws IllegalArgumentException on malformed text.
	 */
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
		// Capture the values from the cursor and store in the fields
		
		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Attachhhoto) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Attachhhoto)))
		{
			this.Attachhhoto = eAttachhhotoEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Attachhhoto)));
		}
		else
		{
			this.Attachhhoto = null;
		}

		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Attachnote) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Attachnote)))
		{
			this.Attachnote = eAttachnoteEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Attachnote)));
		}
		else
		{
			this.Attachnote = null;
		}

		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Createhelpdeskcase) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Createhelpdeskcase)))
		{
			this.Createhelpdeskcase = eCreatehelpdeskcaseEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Createhelpdeskcase)));
		}
		else
		{
			this.Createhelpdeskcase = null;
		}

		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Failure_casetemplateid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Failure_casetemplateid)))
		{
			 this.Failure_casetemplateid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Failure_casetemplateid)));
		}
		else
		{
			 this.Failure_casetemplateid = null;
		}

		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Failure_failuresetid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Failure_failuresetid)))
		{
			 this.Failure_failuresetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Failure_failuresetid)));
		}
		else
		{
			 this.Failure_failuresetid = null;
		}

		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Failure_teamid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Failure_teamid)))
		{
			 this.Failure_teamid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Failure_teamid)));
		}
		else
		{
			 this.Failure_teamid = null;
		}

		// A missing or NULL inno_failureid sets the id to null, replacing the random UUID the
		// constructor assigned.
		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Failureid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Failureid)))
		{
			this.mguidFailureid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Failureid)));
		}
		else
		{
			this.mguidFailureid = null;
		}

		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Name) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Name)))
		{
			 this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Name));
		}
		else
		{
			 this.Name = null;
		}

		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Statecode)))
		{
			this.Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Statecode)));
		}
		else
		{
			this.Statecode = null;
		}

		if(oCursor.getColumnIndex(cFailure.kNAME_OF_COL_Description) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Description)))
		{
			this.Description = oCursor.getString(oCursor.getColumnIndexOrThrow(cFailure.kNAME_OF_COL_Description));
		}
		else
		{
			this.Description = null;
		}
	}

	/**
	 * Loads the currently stored row first, so moPristineCopy holds the state before this write.
	 * It then updates by LocalId and inserts only when no row was updated, returning UPDATE,
	 * INSERT or UNKNOWN. A null mguidFailureid makes the initial lookup throw a
	 * NullPointerException, because LoadFromDatabase calls toString on it, and this happens before
	 * anything is written.
	 */
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
	{
		int intRowsUpdated = 0;
		cFailure oPreviousInstance = new cFailure();

		if(oPreviousInstance.LoadFromDatabase(this.mguidFailureid, oDatabase))
		{
			this.moPristineCopy = oPreviousInstance;
		}
		else
		{
			this.moPristineCopy = null;
		}

		ContentValues oContentValues = this.toContentValues();

		// Zero rows updated means no row has this LocalId yet, so the insert below runs with the
		// same values.
		intRowsUpdated = oDatabase.updateWithOnConflict(kNAME_OF_TABLE,oContentValues,"LocalId=?", new String[]{String.valueOf(this.mguidFailureid)}, SQLiteDatabase.CONFLICT_IGNORE);

		if(intRowsUpdated < 1)
		{
			long lngInsertRowID = -1L;
			// insertOrThrow raises SQLException when the insert fails, for example on a duplicate
			// LocalId primary key, rather than returning -1.
			lngInsertRowID = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContentValues);

			if(lngInsertRowID >=0)
			{
				return eSyncOperationType.INSERT;
			}
			else
			{
				return eSyncOperationType.UNKNOWN;
			}
		}
		else
		{
			return eSyncOperationType.UPDATE;
		}
	}

	/**
	 * Puts every column, including LocalId, and writes null fields as SQL NULL instead of leaving
	 * them out. An update from these values therefore clears any column whose field is null. Enums
	 * are stored as getEnumID() and UUIDs as their string form.
	 */
	protected ContentValues toContentValues()
	{
		ContentValues oContentValues = new ContentValues();

		if(this.mguidFailureid == null)
		{
			oContentValues.putNull("LocalId");
		}
		else
		{
			oContentValues.put("LocalId", this.mguidFailureid.toString());
		}

	if(this.Attachhhoto == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Attachhhoto);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Attachhhoto, this.Attachhhoto.getEnumID() );
	}

	if(this.Attachnote == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Attachnote);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Attachnote, this.Attachnote.getEnumID() );
	}

	if(this.Createhelpdeskcase == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Createhelpdeskcase);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Createhelpdeskcase, this.Createhelpdeskcase.getEnumID() );
	}

	if(this.Failure_casetemplateid == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Failure_casetemplateid);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Failure_casetemplateid, this.Failure_casetemplateid.toString());
	}

	if(this.Failure_failuresetid == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Failure_failuresetid);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Failure_failuresetid, this.Failure_failuresetid.toString());
	}

	if(this.Failure_teamid == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Failure_teamid);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Failure_teamid, this.Failure_teamid.toString());
	}

	// inno_failureid gets the same value as LocalId above, which is why LoadFromCursor can recover
	// the key from either column.
	if(this.mguidFailureid == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Failureid);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Failureid, this.mguidFailureid.toString());
	}

	if(this.Name == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Name);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Name, this.Name);
	}

	if(this.Statecode == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Statecode);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Statecode, this.Statecode.getEnumID() );
	}

	if(this.Description == null)
	{
		oContentValues.putNull(kNAME_OF_COL_Description);
	}
	else
	{
		oContentValues.put(kNAME_OF_COL_Description, this.Description);
	}

		return oContentValues;
	}

	/**
	 * Deletes by LocalId and reports true only when at least one row went; with a null id,
	 * String.valueOf produces the text "null" as the argument.
	 */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	{
		int intRowsDeleted = 0;
	  intRowsDeleted = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(this.mguidFailureid)});

		if(intRowsDeleted > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Queries all columns (null projection) for the row whose LocalId equals the given id;
	 * guidLocalId must not be null, since toString is called on it.
	 */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		Cursor oCursor = null;
		
		oCursor = oDatabase.query(kNAME_OF_TABLE, 
								  null,
								  "LocalId=?",
								  new String[] {guidLocalId.toString()}, 
								  null, 
								  null, 
								  null);
		
		return LoadFromDatabase(oCursor);
	}

	/**
	 * Returns false for a null or empty cursor and loads only the first row otherwise. The finally
	 * block closes the cursor on every path, including when LoadFromCursor throws, so callers must
	 * not use the cursor afterwards.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		try
		{
			if (oCursor == null || oCursor.getCount() == 0)
			{
				return false;
			}

			oCursor.moveToFirst();
			if (!oCursor.isAfterLast())
			{
				LoadFromCursor(oCursor);
				return true;
			}
			else
			{
				return false;
			}

		}
		finally
		{
			if (oCursor != null)
				oCursor.close();
		}
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	@Override
	public String[] getAllColumns() 
	{
   	return kALL_COLS;
	}
	
	/**
	 * The "id" attribute is required: getString throws JSONException when it is absent, and
	 * UUID.fromString throws when it is malformed. The other attributes are read by column name
	 * through the inherited helpers.
	 */
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
	{
		// Capture the values from the JSON entity and store in the fields

   	                            this.mguidFailureid = UUID.fromString(oEntity.getString("id"));
		// Enum attributes accept either a numeric code or a name through parseOrNull, and an
		// unmatched value becomes null here, whereas loading from a cursor gives UNKNOWN.
		this.Attachhhoto = eAttachhhotoEnumerator.parseOrNull(mGetAttributeValueString(oEntity,kNAME_OF_COL_Attachhhoto));
		this.Attachnote = eAttachnoteEnumerator.parseOrNull(mGetAttributeValueString(oEntity,kNAME_OF_COL_Attachnote));
		this.Createhelpdeskcase = eCreatehelpdeskcaseEnumerator.parseOrNull(mGetAttributeValueString(oEntity,kNAME_OF_COL_Createhelpdeskcase));
		this.Failure_casetemplateid = mGetAttributeValueUUID(oEntity,kNAME_OF_COL_Failure_casetemplateid);
		this.Failure_failuresetid = mGetAttributeValueUUID(oEntity,kNAME_OF_COL_Failure_failuresetid);
		this.Failure_teamid = mGetAttributeValueUUID(oEntity,kNAME_OF_COL_Failure_teamid);
		this.Name = mGetAttributeValueString(oEntity,kNAME_OF_COL_Name);
		this.Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity,kNAME_OF_COL_Statecode));
		this.Description = mGetAttributeValueString(oEntity,kNAME_OF_COL_Description);
	}

	/**
	 * Each attribute is written when blnFull is set, when there is no pristine copy, or when
	 * mEqual reports a difference from the copy, so a partial write carries only changed fields. A
	 * field that became null is written through mJsonFormatAttrNULL, so clearing a value is sent
	 * too. Lookup fields are written as entity references together with their target entity name.
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorWSVersion, int intMinorWSVersion)
	{
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Attachhhoto,this.Attachhhoto))
        {
        if (this.Attachhhoto == null)
        {
        		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Attachhhoto);
        }
        else
        {
        				mJsonFormatNumberAttr( sbJSON, kNAME_OF_COL_Attachhhoto, String.valueOf(this.Attachhhoto.getEnumID()));
        }
        }
        	 // Attachnote is written only for web service version 16.0 or later: (16,0) and (17,0)
        	 // write it, but (15,9) does not, even when blnFull is true.
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Attachnote,this.Attachnote)) 
         {
             // Only sent to web service version 16.0 or later
             if(((intMajorWSVersion > 16) || (intMajorWSVersion == 16 && intMinorWSVersion >= 0)))
     		   {
             if (this.Attachnote == null)
             {
             		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Attachnote);
             }
             else
             {
             				mJsonFormatNumberAttr( sbJSON, kNAME_OF_COL_Attachnote, String.valueOf(this.Attachnote.getEnumID()));
             }
              }
        }
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Createhelpdeskcase,this.Createhelpdeskcase))
        {
        if (this.Createhelpdeskcase == null)
        {
        		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Createhelpdeskcase);
        }
        else
        {
        				mJsonFormatNumberAttr( sbJSON, kNAME_OF_COL_Createhelpdeskcase, String.valueOf(this.Createhelpdeskcase.getEnumID()));
        }
        }
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Failure_casetemplateid,this.Failure_casetemplateid))
        {
        if (this.Failure_casetemplateid == null)
        {
        		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Failure_casetemplateid);
        }
        else
        {
        				// The third argument names the entity the UUID refers to; each lookup
        				// field has its own target: inno_casetemplate here, inno_failureset and
        				// team below.
        				mJsonFormatEntityRef( sbJSON, kNAME_OF_COL_Failure_casetemplateid, this.Failure_casetemplateid.toString(), "inno_casetemplate");
        }
        }
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Failure_failuresetid,this.Failure_failuresetid))
        {
        if (this.Failure_failuresetid == null)
        {
        		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Failure_failuresetid);
        }
        else
        {
        				mJsonFormatEntityRef( sbJSON, kNAME_OF_COL_Failure_failuresetid, this.Failure_failuresetid.toString(), "inno_failureset");
        }
        }
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Failure_teamid,this.Failure_teamid))
        {
        if (this.Failure_teamid == null)
        {
        		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Failure_teamid);
        }
        else
        {
        				mJsonFormatEntityRef( sbJSON, kNAME_OF_COL_Failure_teamid, this.Failure_teamid.toString(), "team");
        }
        }
        	 // Unlike the other fields, a null id is not written through mJsonFormatAttrNULL; a
        	 // constant GUID string is written in its place.
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.getFailureid(),this.getFailureid())) 
         {
             if (this.getFailureid() != null)
             {
              mJsonFormatAttr( sbJSON, kNAME_OF_COL_Failureid, this.getFailureid().toString());
             }
             else
             {
             mJsonFormatAttr( sbJSON, kNAME_OF_COL_Failureid, "00000000-0000-0000-0000-000000000000");
             }
        }
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Name,this.Name))
        {
        if (this.Name == null)
        {
        		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
        }
        else
        {
         				mJsonFormatAttr( sbJSON, kNAME_OF_COL_Name, this.Name);
        }
        }
        	 if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Statecode,this.Statecode))
        {
        if (this.Statecode == null)
        {
        		mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
        }
        else
        {
        				mJsonFormatNumberAttr( sbJSON, kNAME_OF_COL_Statecode, String.valueOf(this.Statecode.getEnumID()));
        }
        }
          	// Description is written only for web service version 20.1 or later: (20,0) skips it,
          	// while (20,1) and (21,0) write it. A skipped field is left out entirely, with nothing
          	// written in its place.
          	if(blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Description,this.Description))	
		{
		  // Only sent to web service version 20.1 or later
		  if(((intMajorWSVersion > 20) || (intMajorWSVersion == 20 && intMinorWSVersion >= 1)))	
		  {
			if (this.Description == null)
			{
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Description);
			}
			else
			{
					mJsonFormatAttr( sbJSON, kNAME_OF_COL_Description, this.Description);
			}
		  }
		}
	}
    
    /**
     * Delegates to the cDatabaseManager singleton, passing a fresh cFailure as the object to fill,
     * and casts the result back.
     */
    public static cFailure Load(UUID guidLocalId, Context oContext) throws Exception
    {
        return (cFailure)cDatabaseManager.getInstance().Load(guidLocalId, new cFailure(), oContext);
    }

	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) 
	{
		Cursor oCursor = null;
		try
		{
			// See if the database table exists - if it does not exist it will have to be created
			oCursor = oDatabase.rawQuery( "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] { kNAME_OF_TABLE});
			
			if(oCursor == null || oCursor.getCount() == 0)
			{
				Log.d(TAG, "Table does not exist");
				// The lookup cursor is closed before execSQL and set to null, so the finally block
				// does not close it a second time.
				if(oCursor != null)
				{
					oCursor.close();
					oCursor = null;
				}
				// Column order here differs from kALL_COLS, which does not matter because
				// LoadFromCursor finds columns by name.
				oDatabase.execSQL(
				"CREATE TABLE " + 
				kNAME_OF_TABLE + " ("+
				"LocalId VARCHAR(36) PRIMARY KEY " + 
				", " +  kNAME_OF_COL_Failureid + 
				" " + kTYPE_OF_COL_Failureid +
				", " + kNAME_OF_COL_Attachhhoto  +
				" " + kTYPE_OF_COL_Attachhhoto + "  " +
				", " + kNAME_OF_COL_Attachnote  +
				" " + kTYPE_OF_COL_Attachnote + "  " +
				", " + kNAME_OF_COL_Createhelpdeskcase  +
				" " + kTYPE_OF_COL_Createhelpdeskcase + "  " +
				", " + kNAME_OF_COL_Failure_casetemplateid  +
				" " + kTYPE_OF_COL_Failure_casetemplateid + "  " +
				", " + kNAME_OF_COL_Failure_failuresetid  +
				" " + kTYPE_OF_COL_Failure_failuresetid + "  " +
				", " + kNAME_OF_COL_Failure_teamid  +
				" " + kTYPE_OF_COL_Failure_teamid + "  " +
				", " + kNAME_OF_COL_Name  +
				" " + kTYPE_OF_COL_Name + "  " +
				", " + kNAME_OF_COL_Statecode  +
				" " + kTYPE_OF_COL_Statecode + "  " +
				", " + kNAME_OF_COL_Description  +
				" " + kTYPE_OF_COL_Description + "  " +
				")");
			}
			else
			{
				if(oCursor != null)
				{
					oCursor.close();
					oCursor = null;
				}
				
			    // Check the table is OK - getting columns
		    	oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
		    	
		    	if(oCursor != null && oCursor.getCount() > 0)
		    	{
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Attachhhoto, kTYPE_OF_COL_Attachhhoto);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Attachnote, kTYPE_OF_COL_Attachnote);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Createhelpdeskcase, kTYPE_OF_COL_Createhelpdeskcase);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Failure_casetemplateid, kTYPE_OF_COL_Failure_casetemplateid);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Failure_failuresetid, kTYPE_OF_COL_Failure_failuresetid);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Failure_teamid, kTYPE_OF_COL_Failure_teamid);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Failureid, kTYPE_OF_COL_Failureid);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
				mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Description, kTYPE_OF_COL_Description);
			}	
			}
		}
		finally
		{
			if(oCursor != null)
			{
				oCursor.close();
				oCursor = null;
			}
		}
	}
	
	/**
	 * The logical name is the table name itself, inno_failure.
	 */
	@Override
	protected String getLogicalName() 
	{
		return kNAME_OF_TABLE;
	}

	/**
	 * Both version getters return the zero constants declared at the top of the class.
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
