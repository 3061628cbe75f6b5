/*
 * Maps one row of the inno_tag SQLite table to a tag object holding a location, a user, a scan
 * code, a name and four picklist fields. It moves that data between a Cursor, ContentValues and
 * JSON. SaveToDatabase first reads the stored row with the same id into moPristineCopy and then
 * updates or inserts. EntityAttributesJSON later compares against that copy, so unless blnFull is
 * set it writes only the attributes that changed. CreateTableIfMissing either builds the table or
 * adds columns missing from an existing one, and each nested enum converts between numeric
 * picklist ids, display names and enum values.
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
 * Public fields hold the row's values. The tag id is kept private behind getTagid and setTagid
 * because it is also the LocalId key of the table.
 */
public class cTag extends aDatabaseTable
{
    /**
     * Log tag used by CreateTableIfMissing when the table has to be created.
     */
    private static final String TAG = "cTag";


    // CRM Names
    public static final String kNAME_OF_TABLE = "inno_tag"; //$NON-NLS-1$
    /**
     * Returns the same text as kNAME_OF_TABLE; the two must change together or the logical name
     * and the table name will differ.
     */
    protected String getLogicalName() { return "inno_tag"; }
    // CRM Object Names
    public static final String kNAME_OF_OBJECT = "";
    /**
     * Builds the content URI for this table by handing the table name to cContentProvider.
     */
    public static Uri DataUri(Context oContext) { return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE); }
    // XML Serialisation Element Names
    public static final String kXML_ELEMENT_NAME = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";

    /**
     * Both web service version numbers are zero and are exposed through the protected getters
     * beside them.
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    protected int getWSMajorVersion() { return kWEBSERVICE_MAJOR_VERSION; }
    private static final int kWEBSERVICE_MINOR_VERSION = 0;
    protected int getWSMinorVersion() { return kWEBSERVICE_MINOR_VERSION; }

    // Field Names and Column Types
	public static final String kNAME_OF_FLD_Location = "Location";
	/**
	 * Each field has three constants: a logical field name, a column name, and the SQL type passed
	 * to mCreateColumnIfMissing. The column name is also the attribute key that
	 * EntityAttributesJSON writes.
	 */
	public static final String kNAME_OF_COL_Location = "inno_location";
	private static final String kTYPE_OF_COL_Location = "VARCHAR(36)";

	public static final String kNAME_OF_FLD_Name = "Name";
	public static final String kNAME_OF_COL_Name = "inno_name";
	private static final String kTYPE_OF_COL_Name = "TEXT";

	public static final String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon";
	public static final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
	/**
	 * Declared NUMERIC, yet toContentValues writes the date as the string from mDateToString and
	 * LoadFromCursor reads it back with getString, so the column holds whatever text that helper
	 * produces.
	 */
	private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";

	public static final String kNAME_OF_FLD_Scancode = "Scancode";
	public static final String kNAME_OF_COL_Scancode = "inno_scancode";
	private static final String kTYPE_OF_COL_Scancode = "TEXT";

	public static final String kNAME_OF_FLD_Statecode = "Statecode";
	public static final String kNAME_OF_COL_Statecode = "statecode";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";

	public static final String kNAME_OF_FLD_Status = "Status";
	public static final String kNAME_OF_COL_Status = "inno_status";
	private static final String kTYPE_OF_COL_Status = "INTEGER";

	public static final String kNAME_OF_FLD_Statuscode = "Statuscode";
	public static final String kNAME_OF_COL_Statuscode = "statuscode";
	private static final String kTYPE_OF_COL_Statuscode = "INTEGER";

	public static final String kNAME_OF_FLD_Tagid = "Tagid";
	/**
	 * Holds the same value as the LocalId key, because toContentValues writes mguidTagid into both
	 * columns.
	 */
	public static final String kNAME_OF_COL_Tagid = "inno_tagid";
	private static final String kTYPE_OF_COL_Tagid = "VARCHAR(36)";

	public static final String kNAME_OF_FLD_Type = "Type";
	public static final String kNAME_OF_COL_Type = "inno_type";
	private static final String kTYPE_OF_COL_Type = "INTEGER";

	public static final String kNAME_OF_FLD_User = "User";
	public static final String kNAME_OF_COL_User = "inno_user";
	private static final String kTYPE_OF_COL_User = "VARCHAR(36)";



    /**
     * Projection for queries on this table: every data column plus SQLite's rowid aliased as _id,
     * the column name Android cursor adapters expect. LocalId is not listed, and LoadFromCursor
     * reads the id from inno_tagid, which is.
     */
    protected static final String[] kALL_COLS = new String[]
        {
            	kNAME_OF_COL_Location,
            	kNAME_OF_COL_Name,
            	kNAME_OF_COL_Overriddencreatedon,
            	kNAME_OF_COL_Scancode,
            	kNAME_OF_COL_Statecode,
            	kNAME_OF_COL_Status,
            	kNAME_OF_COL_Statuscode,
            	kNAME_OF_COL_Tagid,
            	kNAME_OF_COL_Type,
            	kNAME_OF_COL_User,
                "rowid _id"
        };

    // Entity Picklists
		public enum eTypeEnumerator
		{
			/**
			 * UNKNOWN (-1) is the fallback of getByEnumID and getByName. The other ids are the
			 * numeric picklist values stored in inno_type and sent in JSON.
			 */
			UNKNOWN(-1, "Unknown"),
			RFID(341380000, "RFID"),
			BARCODE(341380001, "Barcode"),
			QR(341380002, "QR"),
			NFC(341380003, "NFC");

			private final int mintEnumID;
			private final String mstrName;

			private eTypeEnumerator(int intEnumID, String strName)
			{
				mintEnumID = intEnumID;
				mstrName = strName;
			}

			public int getEnumID() { return mintEnumID; }
            public String getEnumIdAsString() { return String.valueOf(mintEnumID); }
			public String getName() { return mstrName; }

			/**
			 * Linear scan over values(). An id with no match, for example 7, returns UNKNOWN
			 * rather than null, so a row holding an unexpected number loads as UNKNOWN and is
			 * saved back as -1.
			 */
			public static eTypeEnumerator getByEnumID(int intEnumID)
			{
				for (eTypeEnumerator e : values())
					if (e.getEnumID() == intEnumID)
					{
						return e;
					}
				return UNKNOWN;
			}

			/**
			 * Exact, case-sensitive match on the display name: "Barcode" gives BARCODE, while
			 * "barcode" gives UNKNOWN. A null strName also gives UNKNOWN without error, because
			 * equals is called on the enum's name, not on the argument.
			 */
			public static eTypeEnumerator getByName(String strName)
			{
				for (eTypeEnumerator e : values())
					if (e.getName().equals(strName))
					{
						return e;
					}
				return UNKNOWN;
			}

            /**
             * Parses a string into a {@link cTag.eTypeEnumerator}
             * @param strValue String value to parse, either an enumeration ID (needs to
             * match an existing value from the enumeration) or a name of an
             * enumeration entry
             * @return the {@link cTag.eTypeEnumerator} parsed value, <code>null</code> if
             * the input String cannot be parsed to a valid entry in the enumeration.
             */
            public static eTypeEnumerator parseOrNull( String strValue )
            {
                // Null or empty input returns null before any parsing, unlike getByEnumID and
                // getByName, which return UNKNOWN.
                if ( TextUtils.isEmpty(strValue) )
                { return null; }

                int intID = -1;

                try
                {
                    // Numeric text is tried first, so "341380002" parses and matches QR. A number
                    // with no match, such as "5", falls out of this loop and then fails the name
                    // search below, giving null. "-1" matches UNKNOWN, since that is a real entry.
                    intID = Integer.parseInt( strValue );
                    for ( eTypeEnumerator e : values() )
                    { if (e.getEnumID() == intID) { return e; } }
                }
                catch( NumberFormatException e )
                { e.printStackTrace(); }

                // Reached when the text is not an integer (after the stack trace is printed) or
                // when a parsed number matched nothing. "NFC" resolves here, and so does
                // "Unknown".
                for (eTypeEnumerator e : values())
                { if (e.getName().equals(strValue)) { return e; } }

                return null;
            }
		}
		/**
		 * Same lookup rules as eTypeEnumerator. ACTIVE is 1 here but 0 in eStatecodeEnumerator, so
		 * an id from one of these two enums cannot be reused for the other.
		 */
		public enum eStatuscodeEnumerator
		{
			UNKNOWN(-1, "Unknown"),
			ACTIVE(1, "Active"),
			INACTIVE(2, "Inactive");

			private final int mintEnumID;
			private final String mstrName;

			private eStatuscodeEnumerator(int intEnumID, String strName)
			{
				mintEnumID = intEnumID;
				mstrName = strName;
			}

			public int getEnumID() { return mintEnumID; }
            public String getEnumIdAsString() { return String.valueOf(mintEnumID); }
			public String getName() { return mstrName; }

			public static eStatuscodeEnumerator getByEnumID(int intEnumID)
			{
				for (eStatuscodeEnumerator e : values())
					if (e.getEnumID() == intEnumID)
					{
						return e;
					}
				return UNKNOWN;
			}

			public static eStatuscodeEnumerator getByName(String strName)
			{
				for (eStatuscodeEnumerator e : values())
					if (e.getName().equals(strName))
					{
						return e;
					}
				return UNKNOWN;
			}

            /**
             * Parses a string into a {@link cTag.eStatuscodeEnumerator}
             * @param strValue String value to parse, either an enumeration ID (needs to
             * match an existing value from the enumeration) or a name of an
             * enumeration entry
             * @return the {@link cTag.eStatuscodeEnumerator} parsed value, <code>null</code> if
             * the input String cannot be parsed to a valid entry in the enumeration.
             */
            public static eStatuscodeEnumerator parseOrNull( String strValue )
            {
                if ( TextUtils.isEmpty(strValue) )
                { return null; }

                int intID = -1;

                try
                {
                    intID = Integer.parseInt( strValue );
                    for ( eStatuscodeEnumerator e : values() )
                    { if (e.getEnumID() == intID) { return e; } }
                }
                catch( NumberFormatException e )
                { e.printStackTrace(); }

                for (eStatuscodeEnumerator e : values())
                { if (e.getName().equals(strValue)) { return e; } }

                return null;
            }
		}
		/**
		 * Picklist for inno_status. Lookups behave as in eTypeEnumerator: an unmatched id maps to
		 * UNKNOWN and an unmatched string maps to null in parseOrNull.
		 */
		public enum eStatusEnumerator
		{
			UNKNOWN(-1, "Unknown"),
			SPARE(341380000, "Spare"),
			USERTAG(341380001, "Usertag"),
			LOCATIONTAG(341380002, "Locationtag");

			private final int mintEnumID;
			private final String mstrName;

			private eStatusEnumerator(int intEnumID, String strName)
			{
				mintEnumID = intEnumID;
				mstrName = strName;
			}

			public int getEnumID() { return mintEnumID; }
            public String getEnumIdAsString() { return String.valueOf(mintEnumID); }
			public String getName() { return mstrName; }

			public static eStatusEnumerator getByEnumID(int intEnumID)
			{
				for (eStatusEnumerator e : values())
					if (e.getEnumID() == intEnumID)
					{
						return e;
					}
				return UNKNOWN;
			}

			public static eStatusEnumerator getByName(String strName)
			{
				for (eStatusEnumerator e : values())
					if (e.getName().equals(strName))
					{
						return e;
					}
				return UNKNOWN;
			}

            /**
             * Parses a string into a {@link cTag.eStatusEnumerator}
             * @param strValue String value to parse, either an enumeration ID (needs to
             * match an existing value from the enumeration) or a name of an
             * enumeration entry
             * @return the {@link cTag.eStatusEnumerator} parsed value, <code>null</code> if
             * the input String cannot be parsed to a valid entry in the enumeration.
             */
            public static eStatusEnumerator parseOrNull( String strValue )
            {
                if ( TextUtils.isEmpty(strValue) )
                { return null; }

                int intID = -1;

                try
                {
                    intID = Integer.parseInt( strValue );
                    for ( eStatusEnumerator e : values() )
                    { if (e.getEnumID() == intID) { return e; } }
                }
                catch( NumberFormatException e )
                { e.printStackTrace(); }

                for (eStatusEnumerator e : values())
                { if (e.getName().equals(strValue)) { return e; } }

                return null;
            }
		}
		/**
		 * ACTIVE is 0 and INACTIVE is 1, one lower than the matching eStatuscodeEnumerator
		 * entries, so converting between the two needs an explicit mapping by entry rather than by
		 * id.
		 */
		public enum eStatecodeEnumerator
		{
			UNKNOWN(-1, "Unknown"),
			ACTIVE(0, "Active"),
			INACTIVE(1, "Inactive");

			private final int mintEnumID;
			private final String mstrName;

			private eStatecodeEnumerator(int intEnumID, String strName)
			{
				mintEnumID = intEnumID;
				mstrName = strName;
			}

			public int getEnumID() { return mintEnumID; }
            public String getEnumIdAsString() { return String.valueOf(mintEnumID); }
			public String getName() { return mstrName; }

			public static eStatecodeEnumerator getByEnumID(int intEnumID)
			{
				for (eStatecodeEnumerator e : values())
					if (e.getEnumID() == intEnumID)
					{
						return e;
					}
				return UNKNOWN;
			}

			public static eStatecodeEnumerator getByName(String strName)
			{
				for (eStatecodeEnumerator e : values())
					if (e.getName().equals(strName))
					{
						return e;
					}
				return UNKNOWN;
			}

            /**
             * Parses a string into a {@link cTag.eStatecodeEnumerator}
             * @param strValue String value to parse, either an enumeration ID (needs to
             * match an existing value from the enumeration) or a name of an
             * enumeration entry
             * @return the {@link cTag.eStatecodeEnumerator} parsed value, <code>null</code> if
             * the input String cannot be parsed to a valid entry in the enumeration.
             */
            public static eStatecodeEnumerator parseOrNull( String strValue )
            {
                if ( TextUtils.isEmpty(strValue) )
                { return null; }

                int intID = -1;

                try
                {
                    intID = Integer.parseInt( strValue );
                    for ( eStatecodeEnumerator e : values() )
                    { if (e.getEnumID() == intID) { return e; } }
                }
                catch( NumberFormatException e )
                { e.printStackTrace(); }

                for (eStatecodeEnumerator e : values())
                { if (e.getName().equals(strValue)) { return e; } }

                return null;
            }
		}

    /**
     * Copy of the row as it stood in the database before the last SaveToDatabase, or null if no
     * stored row was found. EntityAttributesJSON compares against it to decide which attributes to
     * write.
     */
    private cTag moPristineCopy = null;

	public UUID Location = null;
	public String Name = null;
	public Date Overriddencreatedon = null;
	public String Scancode = null;
	public eStatecodeEnumerator Statecode = null;
	public eStatusEnumerator Status = null;
	public eStatuscodeEnumerator Statuscode = null;
	/**
	 * The tag id is also the LocalId primary key. getTagid and getLocalId therefore return the
	 * same value, and setTagid changes which row SaveToDatabase and DeleteFromDatabase act on.
	 */
	public UUID getTagid() { return mguidTagid; }
    @Override
    public UUID getLocalId() { return mguidTagid; }
    public void setTagid(UUID guidNew) { mguidTagid = guidNew; }
	/**
	 * Starts as a fresh random UUID so a new tag has a key before its first save. LoadFromCursor
	 * and LoadFromEntity replace it, and LoadFromCursor sets it to null when the cursor lacks
	 * inno_tagid.
	 */
	private UUID mguidTagid = UUID.randomUUID();
	public eTypeEnumerator Type = null;
	public UUID User = null;



    // Constructors
	    public cTag() { super(); }

		/**
		 * Fills every field from the cursor's current row. The cursor must already be positioned,
		 * because LoadFromCursor does not move it.
		 */
		public cTag( Cursor oCursor) throws ParseException
		{
			super();
			LoadFromCursor(oCursor);
		}

    // Cursor Loading
		@Override
		public void LoadFromCursor(Cursor oCursor) throws ParseException
		{
			// Every column follows the same rule: a column missing from the projection or holding
			// NULL leaves the field null, so loading from a narrow projection clears any fields it
			// omits. Text that is not a valid UUID makes UUID.fromString throw
			// IllegalArgumentException.
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Location) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Location)))
				this.Location = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Location)));
			else
				this.Location = null;
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))
				this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
			else
				this.Name = null;
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)))
				this.Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
			else
				this.Overriddencreatedon = null;
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Scancode) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scancode)))
				this.Scancode = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scancode));
			else
				this.Scancode = null;
			// Integer picklist values go through getByEnumID, so an unrecognised number becomes
			// UNKNOWN rather than null; only a NULL cell gives null.
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
				this.Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
			else
				this.Statecode = null;
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Status) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Status)))
				this.Status = eStatusEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Status)));
			else
				this.Status = null;
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Statuscode) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)))
				this.Statuscode = eStatuscodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)));
			else
				this.Statuscode = null;
			// The id comes from inno_tagid, not LocalId, and a cursor without that column leaves
			// mguidTagid null in place of the random default.
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Tagid) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Tagid)))
				this.mguidTagid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Tagid)));
			else
				this.mguidTagid = null;
			if ((oCursor.getColumnIndex(kNAME_OF_COL_Type) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Type)))
				this.Type = eTypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Type)));
			else
				this.Type = null;
			if ((oCursor.getColumnIndex(kNAME_OF_COL_User) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_User)))
				this.User = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_User)));
			else
				this.User = null;
		} // cTag::LoadFromCursor()



    // Database Access Methods
	    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
	    {
            // Reads the currently stored version of this row first, so moPristineCopy reflects the
            // database before this write. mguidTagid must be non-null here, because
            // LoadFromDatabase calls toString on it. The temporary object's own random id is
            // overwritten when the load finds a row.
            cTag oPre = new cTag();
            if(oPre.LoadFromDatabase(mguidTagid, oDatabase))
                moPristineCopy = oPre;
            else
                moPristineCopy = null;

            int intRowCount = 0;
            // The update runs first, matched by LocalId, and CONFLICT_IGNORE makes a row whose
            // update would break a constraint be skipped rather than aborting. When no row was
            // updated the record is inserted; insertOrThrow raises SQLException on failure, so
            // UNKNOWN comes back only for a negative row id. A row that already existed yields
            // UPDATE.
            ContentValues oValues = toContentValues();

            // update existing record
            intRowCount = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[] { String.valueOf(mguidTagid) }, SQLiteDatabase.CONFLICT_IGNORE);
            // insert new record
            if( intRowCount < 1 )
            {
                // insert record and check to see if the insert was successful
                if( oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues) >= 0 ) { return eSyncOperationType.INSERT; }
                else { return eSyncOperationType.UNKNOWN; }
            }
            else
            { return eSyncOperationType.UPDATE; }
	    } // SaveToDatabase()



		/**
		 * Builds the full column set for insert and update. Every column is always present, with
		 * putNull for null fields, so an update overwrites older values with NULL instead of
		 * leaving them. Picklists are stored by numeric id (UNKNOWN as -1); UUIDs and dates are
		 * stored as strings.
		 */
		protected ContentValues toContentValues()
		{
	        ContentValues oValues = new ContentValues();
			// LocalId is the primary key and receives the same id as inno_tagid below. It is the
			// column that SaveToDatabase, DeleteFromDatabase and LoadFromDatabase match on.
			if (this.mguidTagid == null) oValues.putNull("LocalId"); else oValues.put("LocalId", String.valueOf(this.mguidTagid));
			if (this.Location == null) oValues.putNull(kNAME_OF_COL_Location); else oValues.put(kNAME_OF_COL_Location, String.valueOf(this.Location));
			if (this.Name == null) oValues.putNull(kNAME_OF_COL_Name); else oValues.put(kNAME_OF_COL_Name, this.Name);
			if (this.Overriddencreatedon == null) oValues.putNull(kNAME_OF_COL_Overriddencreatedon); else oValues.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(this.Overriddencreatedon));
			if (this.Scancode == null) oValues.putNull(kNAME_OF_COL_Scancode); else oValues.put(kNAME_OF_COL_Scancode, this.Scancode);
			if (this.Statecode == null) oValues.putNull(kNAME_OF_COL_Statecode); else oValues.put(kNAME_OF_COL_Statecode, this.Statecode.getEnumID());
			if (this.Status == null) oValues.putNull(kNAME_OF_COL_Status); else oValues.put(kNAME_OF_COL_Status, this.Status.getEnumID());
			if (this.Statuscode == null) oValues.putNull(kNAME_OF_COL_Statuscode); else oValues.put(kNAME_OF_COL_Statuscode, this.Statuscode.getEnumID());
			if (this.mguidTagid == null) oValues.putNull(kNAME_OF_COL_Tagid); else oValues.put(kNAME_OF_COL_Tagid, String.valueOf(this.mguidTagid));
			if (this.Type == null) oValues.putNull(kNAME_OF_COL_Type); else oValues.put(kNAME_OF_COL_Type, this.Type.getEnumID());
			if (this.User == null) oValues.putNull(kNAME_OF_COL_User); else oValues.put(kNAME_OF_COL_User, String.valueOf(this.User));
			return oValues;
		} // cTag::toContentValues()



	    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	    {
            // Deletes by LocalId and reports whether at least one row was removed; a tag that was
            // never saved gives false.
            return (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(this.mguidTagid) }) > 0);
	    } // DeleteFromDatabase()



	    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	    {
		    // Selects all columns (null projection), so this cursor includes LocalId as well as
		    // the data columns. The Cursor overload below closes it.
		    return LoadFromDatabase(
					oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null) );
	    } // LoadFromDatabase()



	    /**
	     * Loads the first row only and reports whether one was found. The finally block closes the
	     * cursor on every path, including an exception thrown from LoadFromCursor, so callers must
	     * not use the cursor afterwards.
	     */
	    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	    {
		    try
			{
				if (oCursor == null) return false;
				if (oCursor.getCount() == 0) return false;

				oCursor.moveToFirst();
				// A second empty check after positioning: if the cursor is past the end, no row is
				// read and false is returned.
				if (oCursor.isAfterLast()) return false;

				LoadFromCursor(oCursor);



			    // we've got the first (and only) result, that's us?
			    return true;
			}
			finally
			{
				if (oCursor != null)
				{
					oCursor.close();
				}
			}
	    } // LoadFromDatabase()



	    /**
	     * Returns the shared static array itself rather than a copy, so a caller that changes an
	     * element changes the projection for every instance.
	     */
	    public String[] getAllColumns() { return kALL_COLS; }

	    /**
	     * Creates inno_tag when sqlite_master has no such table. Otherwise it reads the existing
	     * table's column list and hands each data column, with its type, to
	     * mCreateColumnIfMissing.
	     */
	    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	    {
            Cursor oTables = null;
            Cursor oColumns = null;
            try
            {
	            // Parameterised lookup of the table name in sqlite_master; a zero count means the
	            // table has to be created.
	            oTables = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
	            if (oTables == null || oTables.getCount() == 0)
	            {
            		Log.d(TAG, "Table does not exist");
            		if( oTables != null ) oTables.close();

            		// The column types here repeat the kTYPE_OF_COL constants as literals. A new
            		// column has to be added both here and to the mCreateColumnIfMissing calls
            		// below, or newly created and older databases will end up with different
            		// schemas.
            		oDatabase.execSQL( "CREATE TABLE " + kNAME_OF_TABLE + " (" +
            			"LocalId VARCHAR(36) PRIMARY KEY , " +
						"inno_tagid VARCHAR(36), " +
						"inno_location VARCHAR(36)  , " +
						"inno_name TEXT  , " +
						"overriddencreatedon NUMERIC  , " +
						"inno_scancode TEXT  , " +
						"statecode INTEGER  , " +
						"inno_status INTEGER  , " +
						"statuscode INTEGER  , " +
						"inno_type INTEGER  , " +
						"inno_user VARCHAR(36)  " +
            			")" );
	            }
	            else
	            {
	            	// Check that all the columns defined for the table exist and
	            	// modify the tables to add in columns if necessary to ensure
	            	// that the schemas match

	            	String strSQL = "PRAGMA table_info(" + kNAME_OF_TABLE + ")";

	            	oColumns = oDatabase.rawQuery( strSQL, null );
	            	if( oColumns != null && oColumns.getCount() > 0 )
	            	{
	            	    // One call per data column. LocalId is not checked here, so it exists only
	            	    // when the CREATE TABLE above made it.
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Location, kTYPE_OF_COL_Location );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Scancode, kTYPE_OF_COL_Scancode );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Status, kTYPE_OF_COL_Status );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Statuscode, kTYPE_OF_COL_Statuscode );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Tagid, kTYPE_OF_COL_Tagid );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Type, kTYPE_OF_COL_Type );
	            	    mCreateColumnIfMissing( oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_User, kTYPE_OF_COL_User );

	            	}
	            }
            }
            finally
            {
	            // Both cursors are closed here, whichever branch ran and whether or not it threw.
	            if( oTables != null ) oTables.close();
	            if( oColumns != null ) oColumns.close();
            }
	    } // CreateTableIfMissing()




    // JSON Mapping Methods
	    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
	    {
			// Replaces every field from a JSON entity. The id comes from the "id" key: org.json's
			// getString throws JSONException when that key is missing, and UUID.fromString throws
			// on malformed text, before any other field changes.
			mguidTagid = UUID.fromString(oEntity.getString( "id" ));
			Location = mGetAttributeValueUUID(oEntity, "inno_location");
			Name = mGetAttributeValueString(oEntity, "inno_name");
			Overriddencreatedon = mGetAttributeValueDate(oEntity, "overriddencreatedon");
			Scancode = mGetAttributeValueString(oEntity, "inno_scancode");
			// Picklists arrive as strings and go through parseOrNull, so a value matching no entry
			// becomes null here, whereas the cursor path maps an unknown number to UNKNOWN.
			Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "statecode"));
			Status = eStatusEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "inno_status"));
			Statuscode = eStatuscodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "statuscode"));
			Type = eTypeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "inno_type"));
			User = mGetAttributeValueUUID(oEntity, "inno_user");
	    } // LoadFromEntity()



		/**
		 * Appends this tag's attributes to sbJSON. Each one is written when blnFull is true, when
		 * there is no pristine copy, or when mEqual finds it differs from moPristineCopy. After a
		 * SaveToDatabase that found an existing row, a call with blnFull false where only Name was
		 * edited therefore appends inno_name alone.
		 */
		public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) 
		{
				// Entity Reference
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Location , Location) )
				{
					// A null value goes through mJsonFormatAttrNULL. Location is written as an
					// entity reference whose target name is inno_location, while User below uses
					// systemuser.
					if (Location == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Location);
					else
						mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Location, Location.toString(), "inno_location");
				}
				// Simple Attribute: String
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Name , Name) )
				{
					if (Name == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
					else
						mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
				}
				// Simple Attribute: Date
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon , Overriddencreatedon) )
				{
					if (Overriddencreatedon == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Overriddencreatedon);
					else
						mJsonFormatAttr(sbJSON, kNAME_OF_COL_Overriddencreatedon, mDateToStringISO_Z(Overriddencreatedon));
				}
				// Simple Attribute: String
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Scancode , Scancode) )
				{
					if (Scancode == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Scancode);
					else
						mJsonFormatAttr(sbJSON, kNAME_OF_COL_Scancode, Scancode);
				}
				// State code
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode , Statecode) )
				{
					// Picklists are sent as their numeric id through mJsonFormatNumberAttr, so
					// UNKNOWN goes out as -1.
					if (Statecode == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
					else
						mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
				}
				// Picklist
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Status , Status) )
				{
					if (Status == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Status);
					else
						mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Status, String.valueOf(Status.getEnumID()));
				}
				// Status Code
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statuscode , Statuscode) )
				{
					if (Statuscode == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statuscode);
					else
						mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statuscode, String.valueOf(Statuscode.getEnumID()));
				}
				// Primary Attribute Unique Identifier
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getTagid() , getTagid()) )
				{
					// Unlike the other attributes, a null id is not sent through
					// mJsonFormatAttrNULL but as a fixed GUID literal. The id is written as a
					// plain string attribute rather than as an entity reference.
					if (getTagid() == null)
						mJsonFormatAttr(sbJSON, kNAME_OF_COL_Tagid, "00000000-0000-0000-0000-000000000000");
					else
						mJsonFormatAttr(sbJSON, kNAME_OF_COL_Tagid, getTagid().toString());
				}
				// Picklist
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Type , Type) )
				{
					if (Type == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Type);
					else
						mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Type, String.valueOf(Type.getEnumID()));
				}
				// Entity Reference
				if( blnFull || moPristineCopy == null || !mEqual(moPristineCopy.User , User) )
				{
					if (User == null)
						mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_User);
					else
						mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_User, User.toString(), "systemuser");
				}
		} // EntityAttributesJSON()

		




    // Additional Public Methods
		public static cTag Load(UUID guidLocalId, Context oContext) throws Exception
		{
		    // Passes the id and a new empty cTag to the cDatabaseManager singleton and casts its
		    // result back to cTag; any failure in that call propagates as Exception.
		    return (cTag) cDatabaseManager.getInstance().Load(guidLocalId, new cTag(), oContext);
		}


	    
} // class cTag
