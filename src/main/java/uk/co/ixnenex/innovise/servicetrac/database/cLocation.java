package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * Table class for an 'inno_location' record. One object maps to one row keyed by LocalId. LocalId
 * always holds the same UUID as the inno_locationid column. A new column must be added to
 * kALL_COLS, LoadFromCursor, toContentValues, LoadFromEntity, EntityAttributesJSON and
 * CreateTableIfMissing, or it will be dropped on one of these paths.
 */
public class cLocation extends aDatabaseTable {
	private static final String TAG = "cLocation";

	/* Start of abstract base class implementation. */

	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}

	/** The local ID of a location is its location ID. */
	@Override
	public UUID getLocalId() {
		return mguidLocationid;
	}

	/** Columns for a 'Location' in the Service Trac data model. */
	public static final String kNAME_OF_TABLE = "inno_location";
	public static final String kNAME_OF_OBJECT = "";
	/** Displayed name of field. */
	public static final String kNAME_OF_FLD_Defaultquestionset = "Defaultquestionset"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Defaultquestionset = "inno_defaultquestionset"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Devicenote = "Devicenote"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Devicenote = "inno_devicenote"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Internalpath = "Internalpath"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Internalpath = "inno_internalpath"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Lat = "Lat"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Lat = "inno_lat"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Locationid = "Locationid"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Locationid = "inno_locationid"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Long = "Long"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Long = "inno_long"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Name = "Name"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Name = "inno_name"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Note = "Note"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Note = "inno_note"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Notetype = "Notetype"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Notetype = "inno_notetype"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Order = "Order"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Order = "inno_order"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Ownerid = "Ownerid"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Ownerid = "ownerid"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Owningteam = "Owningteam"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Owningteam = "owningteam"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Parent = "Parent"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Parent = "inno_parent"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Path = "Path"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Path = "inno_path"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Statecode = "Statecode"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Statecode = "statecode"; //$NON-NLS-1$
	/** User name of field. */
	public static final String kNAME_OF_FLD_Tag = "Tag"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Tag = "inno_tag"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_SiteAddressCity = "inno_siteaddresscity"; //$NON-NLS-1$
	public static final String kNAME_OF_COL_SiteAddressPostcode = "inno_siteaddresspostcode"; //$NON-NLS-1$
	public static final String kNAME_OF_COL_SiteLocationNumber = "inno_sitelocationnumber"; //$NON-NLS-1$
	public static final String kNAME_OF_COL_SiteLocationReference = "inno_sitelocationreference"; //$NON-NLS-1$
	public static final String kNAME_OF_COL_ServiceLevel = "inno_servicelevel"; //$NON-NLS-1$
	/** Internal name of database column. */
	public static final String kNAME_OF_COL_Confidential = "inno_confidential"; //$NON-NLS-1$
	public static final String kNAME_OF_COL_SiteInstructions = "inno_siteoperatorinstructions"; //$NON-NLS-1$
	public static final String kNAME_OF_COL_ContactInformation = "inno_contactinformation"; //$NON-NLS-1$

	/** Names of all database columns. */
	protected static final String kALL_COLS[] = {
			kNAME_OF_COL_Defaultquestionset, 	kNAME_OF_COL_Devicenote, 	kNAME_OF_COL_Internalpath, 	kNAME_OF_COL_Lat, 
			kNAME_OF_COL_Locationid, 			kNAME_OF_COL_Long, 			kNAME_OF_COL_Name, 			kNAME_OF_COL_Note, 
			kNAME_OF_COL_Notetype, 				kNAME_OF_COL_Order, 		kNAME_OF_COL_Overriddencreatedon, 		kNAME_OF_COL_Ownerid, 
			kNAME_OF_COL_Owningteam, 			kNAME_OF_COL_Parent, 		kNAME_OF_COL_Path, 			kNAME_OF_COL_Statecode, 
			kNAME_OF_COL_Tag,

			"inno_siteaddresscity", "inno_siteaddresspostcode", "inno_sitelocationnumber", "inno_sitelocationreference", "inno_servicelevel",

			"inno_confidential",

			kNAME_OF_COL_SiteInstructions,
			kNAME_OF_COL_ContactInformation,

			"rowid _id" //$NON-NLS-1$
	};

	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	/** Logical table name of the XML element that defines data source(s). */
	public static final String kXML_ELEMENT_NAME = ""; //$NON-NLS-1$

	/** Logical group name of the XML elements that define data source(s). */
	public static final String kXML_GROUP_ELEMENT_NAME = "s"; //$NON-NLS-1$

	/* End of abstract base class implementation. */

	/* Start of eStatecodeEnumerator */

	// Type definitions for choice integer.
	public enum eStatecodeEnumerator {
		UNKNOWN(-1, "Unknown"), ACTIVE(0, "Active"), INACTIVE(1, "Inactive"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Members
		private final int mintEnumID;
		private final String mstrName;

		// Constructor
		private eStatecodeEnumerator( int intEnumID, String strName ) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		// Getters/Setters
		public int getEnumID() {
			return mintEnumID;
		}

		/** Gets the enum ID as a String. Useful for correctly writing them to the database.
		 * @return {@link #getEnumID()} as a string. */
		public String getEnumIdAsString() {
			return String.valueOf(mintEnumID);
		}

		public String getName() {
			return mstrName;
		}

		// Calculator(s)
		public static eStatecodeEnumerator getByEnumID( int intEnumID ) {
			// Loop round all entities in enumerator
			for ( eStatecodeEnumerator oLoopEnumerator : eStatecodeEnumerator.values() ) {
				// If enum ID matches
				if ( oLoopEnumerator.getEnumID() == intEnumID ) {
					return oLoopEnumerator;
				}
			}
			return eStatecodeEnumerator.UNKNOWN;
		}

		public static eStatecodeEnumerator getByName( String strName ) {
			// Loop round all entities in enumerator
			for ( eStatecodeEnumerator oLoopEnumerator : eStatecodeEnumerator.values() ) {
				// If name matches
				if ( oLoopEnumerator.getName().equals(strName) ) {
					return oLoopEnumerator;
				}
			}
			return eStatecodeEnumerator.UNKNOWN;
		}

		/**
		 * This accepts either a numeric ID or a display name. For example, "1" gives INACTIVE and
		 * "Active" gives ACTIVE. Empty input or an unmatched value gives null, unlike getByEnumID
		 * and getByName, which fall back to UNKNOWN.
		 */
		public static eStatecodeEnumerator parseOrNull( String strValue ) {
			// If string is empty
			if ( TextUtils.isEmpty(strValue) ) {
				return null;
			}

			// Parse string into an ID
			try {
				// Try and find entry that matches
				int intValue = Integer.parseInt(strValue);
				// A number that parses but matches no ID does not end the lookup. It falls through
				// to the name lookup, which then fails and returns null.
				for ( eStatecodeEnumerator oLoopEnumerator : eStatecodeEnumerator.values() ) {
					// If enum ID matches
					if ( oLoopEnumerator.getEnumID() == intValue ) {
						return oLoopEnumerator;
					}
				}
			} catch ( NumberFormatException nfe ) {
				// Text that is not a number is expected here, for example a name. The exception is
				// only printed, and the lookup goes on by name.
				nfe.printStackTrace();
			}

			// Check for name
			for ( eStatecodeEnumerator oLoopEnumerator : eStatecodeEnumerator.values() ) {
				// If name matches
				if ( oLoopEnumerator.getName().equals(strValue) ) {
					return oLoopEnumerator;
				}
			}

			// Otherwise return null
			return null;
		}
	} // End of eStatecodeEnumerator.

	/* End of eStatecodeEnumerator */

	/* Start of eNotetypeEnumerator */

	// Type definitions for choice integer.
	public enum eNotetypeEnumerator {
		UNKNOWN(-1, "Unknown"), HAZARD(341380000, "Hazard"), WARNING(341380001, "Warning"), INFORMATION(341380002, "Information"), ATTACHMENT(341380003, "Attachment"), DURATION(341380004, "Duration"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$

		// Members
		private final int mintEnumID;
		private final String mstrName;

		// Constructor
		private eNotetypeEnumerator( int intEnumID, String strName ) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		// Getters/Setters
		public int getEnumID() {
			return mintEnumID;
		}

		/** Gets the enum ID as a String. Useful for correctly writing them to the database.
		 * @return {@link #getEnumID()} as a string. */
		public String getEnumIdAsString() {
			return String.valueOf(mintEnumID);
		}

		public String getName() {
			return mstrName;
		}

		// Calculator(s)
		public static eNotetypeEnumerator getByEnumID( int intEnumID ) {
			// Loop round all entities in enumerator
			for ( eNotetypeEnumerator oLoopEnumerator : eNotetypeEnumerator.values() ) {
				// If enum ID matches
				if ( oLoopEnumerator.getEnumID() == intEnumID ) {
					return oLoopEnumerator;
				}
			}
			return eNotetypeEnumerator.UNKNOWN;
		}

		public static eNotetypeEnumerator getByName( String strName ) {
			// Loop round all entities in enumerator
			for ( eNotetypeEnumerator oLoopEnumerator : eNotetypeEnumerator.values() ) {
				// If name matches
				if ( oLoopEnumerator.getName().equals(strName) ) {
					return oLoopEnumerator;
				}
			}
			return eNotetypeEnumerator.UNKNOWN;
		}

		/**
		 * This follows the same rules as eStatecodeEnumerator.parseOrNull: it tries the numeric ID
		 * first, then the name, and returns null for empty or unmatched input.
		 */
		public static eNotetypeEnumerator parseOrNull( String strValue ) {
			// If string is empty
			if ( TextUtils.isEmpty(strValue) ) {
				return null;
			}

			// Parse string into an ID
			try {
				// Try and find entry that matches
				int intValue = Integer.parseInt(strValue);
				for ( eNotetypeEnumerator oLoopEnumerator : eNotetypeEnumerator.values() ) {
					// If enum ID matches
					if ( oLoopEnumerator.getEnumID() == intValue ) {
						return oLoopEnumerator;
					}
				}
			} catch ( NumberFormatException nfe ) {
				nfe.printStackTrace();
			}

			// Check for name
			for ( eNotetypeEnumerator oLoopEnumerator : eNotetypeEnumerator.values() ) {
				// If name matches
				if ( oLoopEnumerator.getName().equals(strValue) ) {
					return oLoopEnumerator;
				}
			}

			// Otherwise return null
			return null;
		}
	} // End of eNotetypeEnumerator.

	/* End of eNotetypeEnumerator */

	/** The version of the 'location' web service. */
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;

	/** Database type definition(s). */
	private static final String kTYPE_OF_COL_Defaultquestionset = "VARCHAR(36)"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Devicenote = "TEXT"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Internalpath = "TEXT"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Lat = "TEXT"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Locationid = "VARCHAR(36)"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Long = "TEXT"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Name = "TEXT"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Note = "TEXT"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Notetype = "INTEGER"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Order = "INTEGER"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Owningteam = "VARCHAR(36)"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Parent = "VARCHAR(36)"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Path = "TEXT"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Statecode = "INTEGER"; //$NON-NLS-1$
	private static final String kTYPE_OF_COL_Tag = "VARCHAR(36)"; //$NON-NLS-1$

	private static final String kTYPE_OF_COL_SiteAddressCity = "TEXT";
	private static final String kTYPE_OF_COL_SiteAddressPostcode = "TEXT";
	private static final String kTYPE_OF_COL_SiteLocationNumber = "TEXT";
	private static final String kTYPE_OF_COL_SiteLocationReference = "TEXT";
	private static final String kTYPE_OF_COL_ServiceLevel = "TEXT";

	private static final String kTYPE_OF_COL_Confidential = "TEXT";
	private static final String kTYPE_OF_COL_SiteInstructions = "TEXT";
	private static final String kTYPE_OF_COL_ContactInformation = "TEXT";

	/**
	 * This holds the row as it stood before the last SaveToDatabase, and is used only for change
	 * detection in EntityAttributesJSON.
	 */
	private cLocation moPristineCopy = null;

	/** Data column(s). */
	public UUID Defaultquestionset = null; // inno_defaultquestionset
	public String Devicenote = null; // inno_devicenote
	public String Internalpath = null; // inno_internalpath
	public BigDecimal Lat = null; // inno_lat
	/**
	 * A new object starts with a fresh random key, so it can be saved without setting one. Loading
	 * from a cursor or an entity replaces it.
	 */
	private UUID mguidLocationid = UUID.randomUUID(); // inno_locationid
	public BigDecimal Long = null; // inno_long
	public String Name = null; // inno_name
	public String Note = null; // inno_note
	public eNotetypeEnumerator Notetype = null; // inno_notetype
	public Integer Order = null; // inno_order
	public Date Overriddencreatedon = null; // overriddencreatedon
	public UUID Ownerid = null; // ownerid
	public UUID Owningteam = null; // owningteam
	public UUID Parent = null; // inno_parent
	public String Path = null; // inno_path
	public eStatecodeEnumerator Statecode = null; // statecode
	public UUID Tag = null; // inno_tag

	public String SiteAddressCity = null;
	public String SiteAddressPostcode = null;
	public String SiteLocationNumber = null;
	public String SiteLocationReference = null;
	public String ServiceLevel = null;

	public String Confidential = null;
	public String SiteInstructions = null;
	public String ContactInformation = null;

	/** Constructor. */
	public cLocation() {
	}

	/** Location ID, which also serves as the local ID (PK) of this object. */
	public UUID getLocationid() {
		return mguidLocationid;
	}

	public void setLocationid( UUID value ) {
		mguidLocationid = value;
	}

	/** Creates a new object, then populates it using LoadFromCursor().
	 * @param oCursor Cursor record. */
	public cLocation( Cursor oCursor ) throws ParseException {
		// Create an 'empty' object then use the 'LoadFromCursor()' method to set its properties.
		this();

		// Populate current object using cursor.
		LoadFromCursor(oCursor);
	}

	/** Populate the current object from the supplied cursor. Columns that are missing from the cursor or null are set to null.
	 * @param oCursor Database cursor containing field(s) in named columns (kNAME_OF_COL_...). */
	@Override
	public void LoadFromCursor( Cursor oCursor ) throws ParseException {
		// A column that is missing from the cursor projection is treated like SQL NULL. A narrow
		// query therefore loads, and every field it does not select is set to null, overwriting
		// any earlier value.
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Defaultquestionset) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultquestionset)) ) ) {
			Defaultquestionset = null;
		} else {
			Defaultquestionset = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultquestionset)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Devicenote) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Devicenote)) ) ) {
			Devicenote = null;
		} else {
			Devicenote = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Devicenote));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Internalpath) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Internalpath)) ) ) {
			Internalpath = null;
		} else {
			Internalpath = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Internalpath));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Lat) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Lat)) ) ) {
			// Lat and Long are read back through getDouble, and new BigDecimal(double) keeps the
			// full binary expansion of that double. A stored "0.1" comes back as
			// 0.1000000000000000055511151231257827…, which is why EntityAttributesJSON trims the
			// scale before sending.
			Lat = null;
		} else {
			Lat = new BigDecimal(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Lat)));
		}
		// A null or missing inno_locationid clears the key field, even though the object was built
		// with a random UUID.
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Locationid) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationid)) ) ) {
			mguidLocationid = null;
		} else {
			mguidLocationid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationid)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Long) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Long)) ) ) {
			Long = null;
		} else {
			Long = new BigDecimal(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Long)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Name) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)) ) ) {
			Name = null;
		} else {
			Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Note) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Note)) ) ) {
			Note = null;
		} else {
			Note = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Note));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Notetype) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Notetype)) ) ) {
			Notetype = null;
		} else {
			// An unknown stored integer maps to UNKNOWN (-1) rather than null. It would then be
			// written back as -1 on the next save.
			Notetype = eNotetypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Notetype)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Order) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Order)) ) ) {
			Order = null;
		} else {
			Order = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Order));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)) ) ) {
			Overriddencreatedon = null;
		} else {
			// Dates go through the base class string format. This throws ParseException if the
			// stored text does not match that format.
			Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)) ) ) {
			Ownerid = null;
		} else {
			Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Owningteam) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)) ) ) {
			Owningteam = null;
		} else {
			Owningteam = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Parent) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Parent)) ) ) {
			Parent = null;
		} else {
			Parent = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Parent)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Path) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Path)) ) ) {
			Path = null;
		} else {
			Path = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Path));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Statecode) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)) ) ) {
			Statecode = null;
		} else {
			Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Tag) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Tag)) ) ) {
			Tag = null;
		} else {
			Tag = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Tag)));
		}
		if ( ( oCursor.getColumnIndex("inno_siteaddresscity") == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_siteaddresscity")) ) ) {
			SiteAddressCity = null;
		} else {
			SiteAddressCity = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_siteaddresscity"));
		}
		if ( ( oCursor.getColumnIndex("inno_siteaddresspostcode") == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_siteaddresspostcode")) ) ) {
			SiteAddressPostcode = null;
		} else {
			SiteAddressPostcode = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_siteaddresspostcode"));
		}
		if ( ( oCursor.getColumnIndex("inno_sitelocationnumber") == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_sitelocationnumber")) ) ) {
			SiteLocationNumber = null;
		} else {
			SiteLocationNumber = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_sitelocationnumber"));
		}
		if ( ( oCursor.getColumnIndex("inno_sitelocationreference") == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_sitelocationreference")) ) ) {
			SiteLocationReference = null;
		} else {
			SiteLocationReference = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_sitelocationreference"));
		}
		if ( ( oCursor.getColumnIndex("inno_servicelevel") == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_servicelevel")) ) ) {
			ServiceLevel = null;
		} else {
			ServiceLevel = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_servicelevel"));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_Confidential) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Confidential)) ) ) {
			Confidential = null;
		} else {
			Confidential = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Confidential));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_SiteInstructions) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SiteInstructions)) ) ) {
			SiteInstructions = null;
		} else {
			SiteInstructions = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SiteInstructions));
		}
		if ( ( oCursor.getColumnIndex(kNAME_OF_COL_ContactInformation) == -1 ) || ( oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ContactInformation)) ) ) {
			ContactInformation = null;
		} else {
			ContactInformation = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ContactInformation));
		}
	}

	/** Save the database table record that represents the current object, updating it or inserting it as new. */
	@Override
	protected eSyncOperationType SaveToDatabase( SQLiteDatabase oDatabase ) throws ParseException {
		// Always update the pristine copy of the "old" version of the current object (or set it
		// to null if it does not exist).
		cLocation oLoadedRecord = new cLocation();
		// The stored row is read before this object is written. The pristine copy must hold the
		// values as they were before the save, because EntityAttributesJSON compares against it
		// and sends only the fields that changed. If no row exists yet, the copy is null and every
		// field counts as changed.
		if ( oLoadedRecord.LoadFromDatabase(mguidLocationid, oDatabase) == true ) {
			moPristineCopy = oLoadedRecord;
		} else {
			moPristineCopy = null;
		}
		// The same values are used for both the update and the insert, so a row that is first
		// created here gets exactly the values an update would have written.
		ContentValues oInitialValues = toContentValues();
		// Use the 'LocalId' value to update any existing values, but if this does not modify any
		// existing record with just insert it as a new one.
		if ( oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oInitialValues, "LocalId=?", //$NON-NLS-1$
				new String[] { String.valueOf(mguidLocationid) }, SQLiteDatabase.CONFLICT_IGNORE) < 1 ) {
			// No records were updated so insert as a new record.
			long lngResult = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oInitialValues);
			// This reports UNKNOWN when the insert gives back a negative row id. Callers can tell
			// this apart from INSERT and UPDATE.
			if ( lngResult < 0 ) {
				// Some insert error was encountered.
				return eSyncOperationType.UNKNOWN;
			} else {
				return eSyncOperationType.INSERT;
			}
		} else {
			return eSyncOperationType.UPDATE;
		}
	}

	protected ContentValues toContentValues() {
		ContentValues oContentValues = new ContentValues();
		if ( mguidLocationid == null ) {
			// The key is written as LocalId here and again as inno_locationid below, from the same
			// field. The two stay equal because every write goes through this method.
			oContentValues.putNull("LocalId"); //$NON-NLS-1$
		} else {
			oContentValues.put("LocalId", mguidLocationid.toString()); //$NON-NLS-1$
		}
		if ( this.Defaultquestionset == null ) {
			oContentValues.putNull(kNAME_OF_COL_Defaultquestionset);
		} else {
			oContentValues.put(kNAME_OF_COL_Defaultquestionset, this.Defaultquestionset.toString());
		}
		if ( this.Devicenote == null ) {
			oContentValues.putNull(kNAME_OF_COL_Devicenote);
		} else {
			oContentValues.put(kNAME_OF_COL_Devicenote, this.Devicenote);
		}
		if ( this.Internalpath == null ) {
			oContentValues.putNull(kNAME_OF_COL_Internalpath);
		} else {
			oContentValues.put(kNAME_OF_COL_Internalpath, this.Internalpath);
		}
		if ( this.Lat == null ) {
			oContentValues.putNull(kNAME_OF_COL_Lat);
		} else {
			// BigDecimal values are stored as plain strings, so a value like 1E-7 is written as
			// "0.0000001" and not in exponent form.
			oContentValues.put(kNAME_OF_COL_Lat, this.Lat.toPlainString());
		}
		if ( this.mguidLocationid == null ) {
			oContentValues.putNull(kNAME_OF_COL_Locationid);
		} else {
			oContentValues.put(kNAME_OF_COL_Locationid, this.mguidLocationid.toString());
		}
		if ( this.Long == null ) {
			oContentValues.putNull(kNAME_OF_COL_Long);
		} else {
			oContentValues.put(kNAME_OF_COL_Long, this.Long.toPlainString());
		}
		if ( this.Name == null ) {
			oContentValues.putNull(kNAME_OF_COL_Name);
		} else {
			oContentValues.put(kNAME_OF_COL_Name, this.Name);
		}
		if ( this.Note == null ) {
			oContentValues.putNull(kNAME_OF_COL_Note);
		} else {
			oContentValues.put(kNAME_OF_COL_Note, this.Note);
		}
		if ( this.Notetype == null ) {
			oContentValues.putNull(kNAME_OF_COL_Notetype);
		} else {
			oContentValues.put(kNAME_OF_COL_Notetype, this.Notetype.getEnumID());
		}
		if ( this.Order == null ) {
			oContentValues.putNull(kNAME_OF_COL_Order);
		} else {
			oContentValues.put(kNAME_OF_COL_Order, this.Order);
		}
		if ( this.Overriddencreatedon == null ) {
			oContentValues.putNull(kNAME_OF_COL_Overriddencreatedon);
		} else {
			oContentValues.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(this.Overriddencreatedon));
		}
		if ( this.Ownerid == null ) {
			oContentValues.putNull(kNAME_OF_COL_Ownerid);
		} else {
			oContentValues.put(kNAME_OF_COL_Ownerid, this.Ownerid.toString());
		}
		if ( this.Owningteam == null ) {
			oContentValues.putNull(kNAME_OF_COL_Owningteam);
		} else {
			oContentValues.put(kNAME_OF_COL_Owningteam, this.Owningteam.toString());
		}
		if ( this.Parent == null ) {
			oContentValues.putNull(kNAME_OF_COL_Parent);
		} else {
			oContentValues.put(kNAME_OF_COL_Parent, this.Parent.toString());
		}
		if ( this.Path == null ) {
			oContentValues.putNull(kNAME_OF_COL_Path);
		} else {
			oContentValues.put(kNAME_OF_COL_Path, this.Path);
		}
		if ( this.Statecode == null ) {
			oContentValues.putNull(kNAME_OF_COL_Statecode);
		} else {
			oContentValues.put(kNAME_OF_COL_Statecode, this.Statecode.getEnumID());
		}
		if ( this.Tag == null ) {
			oContentValues.putNull(kNAME_OF_COL_Tag);
		} else {
			oContentValues.put(kNAME_OF_COL_Tag, this.Tag.toString());
		}
		if ( this.SiteAddressCity == null ) {
			oContentValues.putNull("inno_siteaddresscity");
		} else {
			oContentValues.put("inno_siteaddresscity", this.SiteAddressCity);
		}
		if ( this.SiteAddressPostcode == null ) {
			oContentValues.putNull("inno_siteaddresspostcode");
		} else {
			oContentValues.put("inno_siteaddresspostcode", this.SiteAddressPostcode);
		}
		if ( this.SiteLocationNumber == null ) {
			oContentValues.putNull("inno_sitelocationnumber");
		} else {
			oContentValues.put("inno_sitelocationnumber", this.SiteLocationNumber);
		}
		if ( this.SiteLocationReference == null ) {
			oContentValues.putNull("inno_sitelocationreference");
		} else {
			oContentValues.put("inno_sitelocationreference", this.SiteLocationReference);
		}
		if ( this.ServiceLevel == null ) {
			oContentValues.putNull("inno_servicelevel");
		} else {
			oContentValues.put("inno_servicelevel", this.ServiceLevel);
		}
		if ( this.Confidential == null ) {
			oContentValues.putNull(kNAME_OF_COL_Confidential);
		} else {
			oContentValues.put(kNAME_OF_COL_Confidential, this.Confidential);
		}
		if ( this.SiteInstructions == null ) {
			oContentValues.putNull(kNAME_OF_COL_SiteInstructions);
		} else {
			oContentValues.put(kNAME_OF_COL_SiteInstructions, this.SiteInstructions);
		}
		if ( this.ContactInformation == null ) {
			oContentValues.putNull(kNAME_OF_COL_ContactInformation);
		} else {
			oContentValues.put(kNAME_OF_COL_ContactInformation, this.ContactInformation);
		}
		return oContentValues;
	}

	/** Delete the table record that represents the current object. */
	@Override
	protected boolean DeleteFromDatabase( SQLiteDatabase oDatabase ) {
		// Delete the record from the database.
		int intDeletedRecordCount = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", //$NON-NLS-1$
				new String[] { String.valueOf(mguidLocationid) });
		return intDeletedRecordCount > 0;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean LoadFromDatabase( UUID guidLocalId, SQLiteDatabase oDatabase ) throws ParseException {
		// A null guidLocalId throws NullPointerException here, before any query is made.
		Cursor oDataCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", //$NON-NLS-1$
				new String[] { guidLocalId.toString() }, null, null, null);
		return LoadFromDatabase(oDataCursor);
	}

	/** Populate the current object from a cursor, closing it at the end. Override this method if the use of a subclass is
	 * required.
	 * @param oDataCursor Open database cursor.
	 * @return True if record was found. */
	protected boolean LoadFromDatabase( Cursor oDataCursor ) throws ParseException {
		try {
			// Open cursor, check for no records returned.
			if ( oDataCursor == null || oDataCursor.getCount() == 0 ) {
				return false;
			}
			// Return no record if cursor is after last record.
			oDataCursor.moveToFirst();
			if ( oDataCursor.isAfterLast() ) {
				return false;
			}
			// Load values from database cursor.
			LoadFromCursor(oDataCursor);
			return true;
		} finally {
			// The cursor is always closed here, including on ParseException from LoadFromCursor.
			// Callers must not use it afterwards.
			if ( oDataCursor != null ) {
				oDataCursor.close();
			}
		}
	}

	/** Load current object from Entity.Object.Attributes information provided as a JSON object. This method populates the
	 * location ID from the "id" value and the data columns from the attributes.
	 * @param oEntity JSON entity. Specifically the "Entity.Attributes" contents.
	 * @throws JSONException on format errors related to the JSON data.
	 * @throws ParseException on format errors related to date/time parsing. */
	@Override
	protected void LoadFromEntity( JSONObject oEntity ) throws JSONException, ParseException {
		// Standard object type wrapper around other property values.
		String strAttrName = ""; //$NON-NLS-1$
		// Populate current object using JSON data.
		mguidLocationid = UUID.fromString(oEntity.getString("id")); //$NON-NLS-1$

		strAttrName = kNAME_OF_COL_Defaultquestionset;
		this.Defaultquestionset = mGetAttributeValueUUID(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Devicenote;
		this.Devicenote = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Internalpath;
		this.Internalpath = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Lat;
		this.Lat = mGetAttributeValueBigDecimal(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Long;
		this.Long = mGetAttributeValueBigDecimal(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Name;
		this.Name = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Note;
		this.Note = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Notetype;
		// The value is read as a string and parsed, so the server may send either the option
		// number or its label. An unrecognised value becomes null, not UNKNOWN.
		this.Notetype = eNotetypeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, strAttrName));

		strAttrName = kNAME_OF_COL_Order;
		// Order is read as an integer attribute. The result can be null, because Order is an
		// Integer.
		this.Order = mGetAttributeValueInt(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Overriddencreatedon;
		this.Overriddencreatedon = mGetAttributeValueDate(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Ownerid;
		this.Ownerid = mGetAttributeValueUUID(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Owningteam;
		this.Owningteam = mGetAttributeValueUUID(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Parent;
		this.Parent = mGetAttributeValueUUID(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Path;
		this.Path = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Statecode;
		this.Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, strAttrName));

		strAttrName = kNAME_OF_COL_Tag;
		this.Tag = mGetAttributeValueUUID(oEntity, strAttrName);

		strAttrName = "inno_siteaddresscity";
		this.SiteAddressCity = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = "inno_siteaddresspostcode";
		this.SiteAddressPostcode = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = "inno_sitelocationnumber";
		this.SiteLocationNumber = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = "inno_sitelocationreference";
		this.SiteLocationReference = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = "inno_servicelevel";
		this.ServiceLevel = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_Confidential;
		this.Confidential = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_SiteInstructions;
		this.SiteInstructions = mGetAttributeValueString(oEntity, strAttrName);

		strAttrName = kNAME_OF_COL_ContactInformation;
		this.ContactInformation = mGetAttributeValueString(oEntity, strAttrName);
	}

	/** Export an 'Update' JSON entity attributes element.
	 * @param sbJSON Builder the attributes are appended to.
	 * @param blnFull Flag indicating whether to ignore existing values and write the 'full' element set.
	 * @param intMajorVersion The Major version of the Inno Metafile that the user's app version is using to synchronise with.
	 * @param intMinorVersion The Minor version of the Inno Metafile that the user's app version is using to synchronise with. */
	@Override
	public void EntityAttributesJSON( StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion ) {
		// Each block follows the same rule. The field is sent when a full export is asked for,
		// when there is no pristine copy (a new record), or when the value differs from the
		// pristine copy. A null value is sent as an explicit null so that the server clears the
		// field.
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Defaultquestionset, Defaultquestionset) ) {
			if ( Defaultquestionset == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Defaultquestionset);
			} else {
				// Lookup fields are sent as entity references that name the target entity, not as
				// bare GUID strings.
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Defaultquestionset, this.Defaultquestionset.toString(), "inno_questionset");
			}
		}
		// This field is sent only to servers whose metafile version is 15.2 or later. For example,
		// 15.1 and 14.9 skip it, while 15.2 and 16.0 include it. The same gate applies to Lat,
		// Long, Note, Notetype, Overriddencreatedon and Owningteam.
		if ( ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Devicenote, Devicenote) ) && ( intMajorVersion > 15 || intMajorVersion == 15 && intMinorVersion >= 2 ) ) {
			if ( Devicenote == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Devicenote);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Devicenote, this.Devicenote);
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Internalpath, Internalpath) ) {
			if ( Internalpath == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Internalpath);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Internalpath, this.Internalpath);
			}
		}
		if ( ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Lat, Lat) ) && ( intMajorVersion > 15 || intMajorVersion == 15 && intMinorVersion >= 2 ) ) {
			if ( Lat == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Lat);
			} else {
				// The value is trimmed to 10 decimal places, rounding toward zero. It is also
				// written in plain form so that no exponent reaches the JSON. For example,
				// 51.50735091234567 is sent as "51.5073509123", and -0.12775829999999 is sent as
				// "-0.1277582999".
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Lat, this.Lat.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
			}
		}
		// A null key is sent as a fixed GUID string, not as a JSON null.
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.getLocationid(), getLocationid()) ) {
			if ( getLocationid() == null ) {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Locationid, "00000000-0000-0000-0000-000000000000");
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Locationid, this.getLocationid().toString());
			}
		}
		if ( ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Long, Long) ) && ( intMajorVersion > 15 || intMajorVersion == 15 && intMinorVersion >= 2 ) ) {
			if ( Long == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Long);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Long, this.Long.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Name, Name) ) {
			if ( Name == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, this.Name);
			}
		}
		if ( ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Note, Note) ) && ( intMajorVersion > 15 || intMajorVersion == 15 && intMinorVersion >= 2 ) ) {
			if ( Note == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Note);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Note, this.Note);
			}
		}
		if ( ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Notetype, Notetype) ) && ( intMajorVersion > 15 || intMajorVersion == 15 && intMinorVersion >= 2 ) ) {
			if ( Notetype == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Notetype);
			} else {
				// Option-set values are sent as numbers using the enum ID, not the display name.
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Notetype, String.valueOf(this.Notetype.getEnumID()));
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Order, Order) ) {
			// Order is not checked for null before it is formatted, unlike the other fields.
			mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Order, String.valueOf(this.Order));
		}
		if ( ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon) ) && ( intMajorVersion > 15 || intMajorVersion == 15 && intMinorVersion >= 2 ) ) {
			if ( Overriddencreatedon == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Overriddencreatedon);
			} else {
				// The date is sent in the base class ISO form with a Z suffix, not in the local
				// storage format from mDateToString.
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Overriddencreatedon, mDateToStringISO_Z(this.Overriddencreatedon));
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Ownerid, Ownerid) ) {
			if ( Ownerid == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Ownerid);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Ownerid, this.Ownerid.toString());
			}
		}
		if ( ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Owningteam, Owningteam) ) && ( intMajorVersion > 15 || intMajorVersion == 15 && intMinorVersion >= 2 ) ) {
			if ( Owningteam == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Owningteam);
			} else {
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Owningteam, this.Owningteam.toString(), "team");
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Parent, Parent) ) {
			if ( Parent == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Parent);
			} else {
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Parent, this.Parent.toString(), "inno_location");
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Path, Path) ) {
			if ( Path == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Path);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Path, this.Path);
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode) ) {
			if ( Statecode == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
			} else {
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(this.Statecode.getEnumID()));
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Tag, Tag) ) {
			if ( Tag == null ) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Tag);
			} else {
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Tag, this.Tag.toString(), "inno_tag");
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.SiteAddressCity, SiteAddressCity) ) {
			if ( SiteAddressCity == null ) {
				mJsonFormatAttrNULL(sbJSON, "inno_siteaddresscity");
			} else {
				mJsonFormatAttr(sbJSON, "inno_siteaddresscity", this.SiteAddressCity);
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.SiteAddressPostcode, SiteAddressPostcode) ) {
			if ( SiteAddressPostcode == null ) {
				mJsonFormatAttrNULL(sbJSON, "inno_siteaddresspostcode");
			} else {
				mJsonFormatAttr(sbJSON, "inno_siteaddresspostcode", this.SiteAddressPostcode);
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.SiteLocationNumber, SiteLocationNumber) ) {
			if ( SiteLocationNumber == null ) {
				mJsonFormatAttrNULL(sbJSON, "inno_sitelocationnumber");
			} else {
				mJsonFormatAttr(sbJSON, "inno_sitelocationnumber", this.SiteLocationNumber);
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.SiteLocationReference, SiteLocationReference) ) {
			if ( SiteLocationReference == null ) {
				mJsonFormatAttrNULL(sbJSON, "inno_sitelocationreference");
			} else {
				mJsonFormatAttr(sbJSON, "inno_sitelocationreference", this.SiteLocationReference);
			}
		}
		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.ServiceLevel, ServiceLevel) ) {
			if ( ServiceLevel == null ) {
				mJsonFormatAttrNULL(sbJSON, "inno_servicelevel");
			} else {
				mJsonFormatAttr(sbJSON, "inno_servicelevel", this.ServiceLevel);
			}
		}

		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.Confidential, Confidential) ) {
			// Confidential requires metafile version 19.1 or later. For example, 19.0 skips it and
			// 19.1 sends it. The change check runs first, so on an older server a changed value is
			// silently left out of the export.
			if ( intMajorVersion > 19 || ( intMajorVersion == 19 && intMinorVersion >= 1 ) ) {
				if ( Confidential == null ) {
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Confidential);
				} else {
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_Confidential, this.Confidential);
				}
			}
		}

		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.SiteInstructions, SiteInstructions) ) {
			// SiteInstructions and ContactInformation need version 19.2 or later. For example,
			// 19.1 skips them and 20.0 sends them.
			if ( intMajorVersion > 19 || ( intMajorVersion == 19 && intMinorVersion >= 2 ) ) {
				if ( SiteInstructions == null ) {
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_SiteInstructions);
				} else {
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_SiteInstructions, this.SiteInstructions);
				}
			}
		}


		if ( blnFull == true || moPristineCopy == null || !mEqual(moPristineCopy.ContactInformation, ContactInformation) ) {
			if ( intMajorVersion > 19 || ( intMajorVersion == 19 && intMinorVersion >= 2 ) ) {
				if ( ContactInformation == null ) {
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ContactInformation);
				} else {
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_ContactInformation, this.ContactInformation);
				}
			}
		}
	}

	/** Load a record with the specified ID from the correct data table.
	 * @param guidLocalId The ID/PK (local uses a GUID) for the table.
	 * @return A loaded database table object. */
	public static cLocation Load( UUID guidLocalId, Context oContext ) throws Exception {
		// The cast relies on the manager filling and returning the cLocation instance passed in.
		return (cLocation)cDatabaseManager.getInstance().Load(guidLocalId, new cLocation(), oContext);
	}

	/** Provide the Content Provider to Data Table mapping for this entity. */
	public static Uri DataUri( Context oContext ) {
		// The provider URI is built from the table name, so renaming kNAME_OF_TABLE also changes
		// this URI.
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}

	/** Create a table in the supplied database object if the table does not already exist. A cursor object is used to check
	 * specifically for the existence of the table (and not what is in it). If it exists, any missing columns are added. */
	protected static void CreateTableIfMissing( SQLiteDatabase oDatabase ) {
		Cursor oCursor1 = null;
		// Check existence of table.
		String strSQL = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?"; //$NON-NLS-1$
		try {
			oCursor1 = oDatabase.rawQuery(strSQL, new String[] { kNAME_OF_TABLE });
			// sqlite_master lists the table by name, so zero rows means the table has to be
			// created from scratch.
			if ( oCursor1 == null || oCursor1.getCount() == 0 ) {
				// The specified table does not yet exist for this service.
				Log.d(TAG, "Table does not exist"); //$NON-NLS-1$
				if ( oCursor1 != null ) {
					oCursor1.close();
				}
				oCursor1 = null;
				// New installs get every column in this statement. Existing installs get new
				// columns through the ALTER path below, so both lists must stay in step.
				strSQL = "CREATE TABLE " + kNAME_OF_TABLE + " (" //$NON-NLS-1$ //$NON-NLS-2$
						+ "LocalId VARCHAR(36) PRIMARY KEY " //$NON-NLS-1$
						+ ", " + kNAME_OF_COL_Locationid + " VARCHAR(36)"

						+ ", " + kNAME_OF_COL_Defaultquestionset + " " + kTYPE_OF_COL_Defaultquestionset + "  "
						+ ", " + kNAME_OF_COL_Devicenote + " " + kTYPE_OF_COL_Devicenote + "  "
						+ ", " + kNAME_OF_COL_Internalpath + " " + kTYPE_OF_COL_Internalpath + "  "
						+ ", " + kNAME_OF_COL_Lat + " " + kTYPE_OF_COL_Lat + "  "
						+ ", " + kNAME_OF_COL_Long + " " + kTYPE_OF_COL_Long + "  "
						+ ", " + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + "  "
						+ ", " + kNAME_OF_COL_Note + " " + kTYPE_OF_COL_Note + "  "
						+ ", " + kNAME_OF_COL_Notetype + " " + kTYPE_OF_COL_Notetype + "  "
						+ ", " + kNAME_OF_COL_Order + " " + kTYPE_OF_COL_Order + "  "
						+ ", " + kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon + "  "
						+ ", " + kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid + "  "
						+ ", " + kNAME_OF_COL_Owningteam + " " + kTYPE_OF_COL_Owningteam + "  "
						+ ", " + kNAME_OF_COL_Parent + " " + kTYPE_OF_COL_Parent + "  "
						+ ", " + kNAME_OF_COL_Path + " " + kTYPE_OF_COL_Path + "  "
						+ ", " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  "
						+ ", " + kNAME_OF_COL_Tag + " " + kTYPE_OF_COL_Tag + "  "
						+ ", inno_siteaddresscity " + kTYPE_OF_COL_SiteAddressCity + "  "
						+ ", inno_siteaddresspostcode " + kTYPE_OF_COL_SiteAddressPostcode + "  "
						+ ", inno_sitelocationnumber " + kTYPE_OF_COL_SiteLocationNumber + "  "
						+ ", inno_sitelocationreference " + kTYPE_OF_COL_SiteLocationReference + "  "
						+ ", inno_servicelevel " + kTYPE_OF_COL_ServiceLevel + "  "

						+ ", " + kNAME_OF_COL_Confidential + " " + kTYPE_OF_COL_Confidential + "  "

						+ ", " + kNAME_OF_COL_SiteInstructions + " " + kTYPE_OF_COL_SiteInstructions + "  "

						+ ", " + kNAME_OF_COL_ContactInformation + " " + kTYPE_OF_COL_ContactInformation + "  "

						+ ")"; //$NON-NLS-1$
				oDatabase.execSQL(strSQL);
			} else {
				// The specified table exists for the current service, so add any columns
				// that are missing from it.
				oCursor1.close();
				oCursor1 = null;
				String strQuery1 = "PRAGMA table_info(" + kNAME_OF_TABLE + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				try {
					oCursor1 = oDatabase.rawQuery(strQuery1, null);
					if ( oCursor1 != null && oCursor1.getCount() > 0 ) {
						// Check table columns are correct.
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Defaultquestionset, kTYPE_OF_COL_Defaultquestionset);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Devicenote, kTYPE_OF_COL_Devicenote);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Internalpath, kTYPE_OF_COL_Internalpath);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Lat, kTYPE_OF_COL_Lat);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Locationid, kTYPE_OF_COL_Locationid);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Long, kTYPE_OF_COL_Long);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Note, kTYPE_OF_COL_Note);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Notetype, kTYPE_OF_COL_Notetype);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Order, kTYPE_OF_COL_Order);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Owningteam, kTYPE_OF_COL_Owningteam);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Parent, kTYPE_OF_COL_Parent);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Path, kTYPE_OF_COL_Path);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Tag, kTYPE_OF_COL_Tag);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, "inno_siteaddresscity", kTYPE_OF_COL_SiteAddressCity);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, "inno_siteaddresspostcode", kTYPE_OF_COL_SiteAddressPostcode);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, "inno_sitelocationnumber", kTYPE_OF_COL_SiteLocationNumber);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, "inno_sitelocationreference", kTYPE_OF_COL_SiteLocationReference);
						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, "inno_servicelevel", kTYPE_OF_COL_ServiceLevel);

						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_Confidential, kTYPE_OF_COL_Confidential);

						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_SiteInstructions, kTYPE_OF_COL_SiteInstructions);

						mCreateColumnIfMissing(oDatabase, oCursor1, kNAME_OF_TABLE, kNAME_OF_COL_ContactInformation, kTYPE_OF_COL_ContactInformation);

					} // Table exists and has columns.
				} finally {
					// Close the cursor.
					if ( oCursor1 != null ) {
						oCursor1.close();
						oCursor1 = null;
					}
				}
			} // Table exists.
		} finally {
			// The outer finally closes the cursor if an exception is thrown before either branch
			// has closed it. The fields are set to null after closing so that a cursor is never
			// closed twice.
			if ( oCursor1 != null ) {
				oCursor1.close();
				oCursor1 = null;
			}
		}
	}

	/** WebService Major Version that the implementor of this class is currently using. */
	@Override
	protected int getWSMajorVersion() {
		return kWEBSERVICE_MAJOR_VERSION;
	}

	/** WebService Minor Version that the implementor of this class is currently using. */
	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}

}
