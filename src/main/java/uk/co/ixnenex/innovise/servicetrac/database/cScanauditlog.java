/*
 * Maps one scan audit record between a local SQLite table, in-memory fields, JSON entities from a
 * web service, and JSON attribute text sent back to it. Rows are read from cursors into the public
 * fields. They are written back through the ContentValues that toContentValues builds, with an
 * update on LocalId tried first and an insert used when that changes nothing. Saving first reloads
 * the stored row as a pristine copy, so a later EntityAttributesJSON call can emit only the
 * attributes that differ from it unless a full payload is asked for. Each emitted attribute is
 * also gated on the web service version the caller passes in. A nested enum converts tag type
 * codes to and from their numeric and text forms, and a static method creates the table or adds
 * absent columns to an existing one.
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
 * Supplies aDatabaseTable with this table's name, column list, local id and the load, save, delete
 * and JSON hooks it overrides; each instance holds one row's values plus the pristine copy used
 * for change detection.
 */
public class cScanauditlog extends aDatabaseTable {

    public static final String kXML_ELEMENT_NAME = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";

    /**
     * Used for the debug log line written when the table has to be created.
     */
    private static final String TAG = "cScanauditlog";

	/**
	 * Also returned as the logical name and used to build the content URI.
	 */
	public static final String kNAME_OF_TABLE = "inno_scanauditlog";
	public static final String kNAME_OF_OBJECT = "";

	/**
	 * Together with the minor constant this sets 4.5 as the lowest web service version that
	 * receives the first nine attributes in EntityAttributesJSON; the job-id attributes use a
	 * separate inline threshold there.
	 */
	private static final int kWEBSERVICE_MAJOR_VERSION = 4;
	private static final int kWEBSERVICE_MINOR_VERSION = 5;

	/**
	 * Each column comes as a triple: the SQLite column name, which is also the JSON key used when
	 * reading and writing entities, its SQL type for CREATE TABLE and the missing-column checks,
	 * and a field-name constant.
	 */
	public static final String kNAME_OF_COL_Auditbuttonpressed = "inno_auditbuttonpressed";
	private static final String kTYPE_OF_COL_Auditbuttonpressed = "NUMERIC";
	public static final String kNAME_OF_FLD_Auditbuttonpressed = "Auditbuttonpressed";

	public static final String kNAME_OF_COL_Auditsessionid = "inno_auditsessionid";
	private static final String kTYPE_OF_COL_Auditsessionid = "VARCHAR(36)";
	public static final String kNAME_OF_FLD_Auditsessionid = "Auditsessionid";

	public static final String kNAME_OF_COL_Createdby = "createdby";
	private static final String kTYPE_OF_COL_Createdby = "VARCHAR(36)";
	public static final String kNAME_OF_FLD_Createdby = "Createdby";

	public static final String kNAME_OF_COL_Info = "inno_info";
	private static final String kTYPE_OF_COL_Info = "TEXT";
	public static final String kNAME_OF_FLD_Info = "Info";

	public static final String kNAME_OF_COL_Locationid = "inno_locationid";
	private static final String kTYPE_OF_COL_Locationid = "VARCHAR(36)";
	public static final String kNAME_OF_FLD_Locationid = "Locationid";

	public static final String kNAME_OF_COL_Scanauditlogid = "inno_scanauditlogid";
	private static final String kTYPE_OF_COL_Scanauditlogid = "VARCHAR(36)";
	public static final String kNAME_OF_FLD_Scanauditlogid = "Scanauditlogid";

	public static final String kNAME_OF_COL_Scandatetime = "inno_scandatetime";
	private static final String kTYPE_OF_COL_Scandatetime = "NUMERIC";
	public static final String kNAME_OF_FLD_Scandatetime = "Scandatetime";

	public static final String kNAME_OF_COL_Tagid = "inno_tagid";
	private static final String kTYPE_OF_COL_Tagid = "VARCHAR(36)";
	public static final String kNAME_OF_FLD_Tagid = "Tagid";

    public static final String kNAME_OF_COL_Tagtype = "inno_tagtype";
    private static final String kTYPE_OF_COL_Tagtype = "INTEGER";
    public static final String kNAME_OF_FLD_Tagtype = "Tagtype";

    /**
     * The job-id columns are typed like the other UUID references but are sent only to web service
     * version 18.2 or later.
     */
    public static final String kNAME_OF_COL_ReactiveJobId = "inno_reactivejobid";
    private static final String kTYPE_OF_COL_ReactiveJobId = "VARCHAR(36)";

    public static final String kNAME_OF_COL_PlannedJobId = "inno_plannedjobid";
    private static final String kTYPE_OF_COL_PlannedJobId = "VARCHAR(36)";

	/**
	 * Projection returned by getAllColumns. The last entry exposes SQLite's implicit rowid as _id,
	 * the column Android cursor adapters expect. LocalId is not listed, so a cursor built from
	 * this projection carries the id only through the Scanauditlogid column.
	 */
	protected static final String[] kALL_COLS =
		new String[]{		kNAME_OF_COL_Auditbuttonpressed,
                            kNAME_OF_COL_Auditsessionid,
                            kNAME_OF_COL_Createdby,
                            kNAME_OF_COL_Info,
                            kNAME_OF_COL_Locationid,
                            kNAME_OF_COL_Scanauditlogid,
                            kNAME_OF_COL_Scandatetime,
                            kNAME_OF_COL_Tagid,
                            kNAME_OF_COL_Tagtype,
                            kNAME_OF_COL_ReactiveJobId,
                            kNAME_OF_COL_PlannedJobId,
                            "rowid _id"};

	//Copy of the row as last saved, used to detect changed attributes
	private cScanauditlog moPristineCopy = null;

	//Fields
	public Date Auditbuttonpressed = null;
	/**
	 * UUID references like this one are stored as their 36-character toString text and, when
	 * non-null, are sent as entity references naming a target entity.
	 */
	public UUID Auditsessionid = null;
	public UUID Createdby = null;
	public String Info = null;
	public UUID Locationid = null;
	/**
	 * Each new instance starts with a fresh random id, so a row built in code gets a distinct
	 * LocalId on its first save. Loading from a cursor or JSON entity replaces it.
	 */
	private UUID mguidScanauditlogid = UUID.randomUUID();
	/**
	 * Like Auditbuttonpressed, stored as text via mDateToString and sent via mDateToStringISO_Z;
	 * stored text that mStringToDate cannot parse surfaces as ParseException from the load
	 * methods.
	 */
	public Date Scandatetime = null;
	public UUID Tagid = null;
    /**
     * Stored as the integer enum id and read back with getByEnumID, so an id outside the enum
     * loads as UNKNOWN rather than null.
     */
    public eTagtypeEnumerator Tagtype = null;
    public UUID ReactiveJobId = null;
    public UUID PlannedJobId = null;

	//Properties
	public UUID getScanauditlogid(){ return mguidScanauditlogid; }
	/**
	 * Changing this also changes the LocalId that save, delete and getLocalId use, since they all
	 * read this one field.
	 */
	public void setScanauditlogid(UUID value){ this.mguidScanauditlogid = value; }

	/**
	 * Builds the content URI for this table from the table name through cContentProvider.
	 */
	public static Uri DataUri(Context oContext) {
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}

	/**
	 * Leaves every field null except the id, which gets its fresh random value.
	 */
	public cScanauditlog() {
	}

	@Override
	public UUID getLocalId() {
		return mguidScanauditlogid;
	}

	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	/**
	 * Reads the cursor's current row; the caller must already have positioned it, as
	 * LoadFromCursor never moves it.
	 */
	public cScanauditlog(Cursor oCursor)
		throws ParseException {
	//contructor

		this();
		LoadFromCursor(oCursor);

	}
	
	/**
	 * Each column is guarded twice: getColumnIndex returning -1 means the projection left it out,
	 * and isNull means the row holds SQL NULL. In both cases the field becomes null, so a narrow
	 * projection clears fields instead of keeping earlier values. UUID.fromString throws
	 * IllegalArgumentException on text that is not a UUID.
	 */
	@Override
	public void LoadFromCursor(Cursor oCursor)
		throws ParseException {
	//populates the Properties from the given Cursor; columns missing from the cursor are set to null

        if ((oCursor.getColumnIndex(kNAME_OF_COL_Auditbuttonpressed) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditbuttonpressed)) ) 
		 {
        	 Auditbuttonpressed = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditbuttonpressed)));
		 }
		 else
		 {
        	 Auditbuttonpressed = null;
		 }
        
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Auditsessionid) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditsessionid)) ) 
		 {
        	 Auditsessionid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditsessionid)));
		 }
		 else
		 {
        	 Auditsessionid = null;
		 }
        
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Createdby) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Createdby)) ) 
		 {
        	 Createdby = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Createdby)));
		 }
		 else
		 {
        	 Createdby = null;
		 }
        
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Info) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Info)) ) 
		 {
        	 Info = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Info));
		 }
		 else
		 {
        	 Info = null;
		 }
        
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Locationid) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationid)) ) 
		 {
        	 Locationid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationid)));
		 }
		 else
		 {
        	 Locationid = null;
		 }
        
        // Sets the instance's identity, so later saves and deletes target the LocalId this value
        // gives; a projection lacking the column leaves the id null.
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Scanauditlogid) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scanauditlogid)) ) 
		 {
             mguidScanauditlogid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scanauditlogid)));
		 }
		 else
		 {
             mguidScanauditlogid = null;
		 }
        
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Scandatetime) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scandatetime)) ) 
		 {
        	 Scandatetime = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scandatetime)));
		 }
		 else
		 {
        	 Scandatetime = null;
		 }
        
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Tagid) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Tagid)) ) 
		 {
        	 Tagid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Tagid)));
		 }
		 else
		 {
        	 Tagid = null;
		 }
        
        // Read as an int; for example 341380001 becomes BARCODE and 7 becomes UNKNOWN.
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Tagtype) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Tagtype)) ) 
		 {
            Tagtype = eTagtypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Tagtype)));
		 }
		 else
		 {
            Tagtype = null;
		 }
        
        if ((oCursor.getColumnIndex(kNAME_OF_COL_ReactiveJobId) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReactiveJobId)) )
		 {
            ReactiveJobId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReactiveJobId)));
		 }
		 else
		 {
            ReactiveJobId = null;
		 }
        
        if ((oCursor.getColumnIndex(kNAME_OF_COL_PlannedJobId) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PlannedJobId)) ) 
		 {
            PlannedJobId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PlannedJobId)));
		 }
		 else
		 {
            PlannedJobId = null;
		 }
        
	}
	
	/**
	 * Reports INSERT or UPDATE for whichever write happened, or UNKNOWN when the insert returns a
	 * negative row id.
	 */
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) 
		throws ParseException{
	//Saves the properties of this instance into a new or existing row

		//Check whether a row already exists for this object
		cScanauditlog _oRow = new cScanauditlog();
		// The row currently stored under this id is read into a separate instance, which becomes
		// the pristine copy EntityAttributesJSON compares against. Only values that differ from
		// the stored row therefore count as changed. When no row exists the copy is null, and
		// every attribute counts as changed.
		if (_oRow.LoadFromDatabase(this.mguidScanauditlogid, oDatabase))
 {
			//Keep a copy to compare against to see if it differs and therefore needs to be sync'd
			moPristineCopy = _oRow;
 }
 else
 {
			//Reset the pristine copy to null so it will update on the next sync
			moPristineCopy = null;
 }
        
		// toContentValues rewrites Info in place, so saving can change that field on this
		// instance.
		ContentValues oContent = toContentValues();
    	// Matches LocalId as text. An update that changes no row, as for a new id, falls through
    	// to insertOrThrow, which raises SQLException on a database error.
    	if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oContent, "LocalId=?", new String[] {String.valueOf(this.mguidScanauditlogid)}, SQLiteDatabase.CONFLICT_IGNORE) < 1) {
			//No rows affected
			long intRow = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContent);
			  if (intRow >= 0)
			{
				return eSyncOperationType.INSERT;
			} else {
				return eSyncOperationType.UNKNOWN;
			}
 } else {
			return eSyncOperationType.UPDATE;
 }
        
	}

	/**
	 * Builds the column/value pairs for insert or update, writing SQL NULL for each null field.
	 * The id is written twice: as LocalId, the primary key, and as the Scanauditlogid column.
	 */
	protected ContentValues toContentValues() {
		//Strips colons and other non alphanumeric characters from Info
        if(Info != null) {
            // Info is cleaned in place before it is copied. For example, "Door: A-1" becomes "Door
            // A-1" without the colon and "Door A1" after stripping; that differs, so Info becomes
            // "Door A1 Non alphanumeric characters were stripped". "A:B" becomes "AB" with nothing
            // else removed, so no note is added, because the comparison is made after the colon is
            // dropped.
            this.Info = Info.replace(":", "");
            // \\s keeps whitespace of any kind, including tabs and newlines, while accented
            // letters and all punctuation go. The appended note is letters and spaces only, so a
            // second call leaves it unchanged.
            String stripppedString = Info.replaceAll("[^a-zA-Z0-9\\s]", "");
            if (!Info.equals(stripppedString)) {
                this.Info = stripppedString + " Non alphanumeric characters were stripped";
            }
        }
		//Loads the properties of this instance into a ContentValues pairs
		ContentValues oContent = new ContentValues();
        
		// A null id writes NULL into the primary key column.
		if (this.mguidScanauditlogid == null) {
			oContent.putNull("LocalId");
		} else {
			oContent.put("LocalId", this.mguidScanauditlogid.toString());
		}
		 {
			if (Auditbuttonpressed == null) {
				oContent.putNull(kNAME_OF_COL_Auditbuttonpressed);
			} else {
				oContent.put(kNAME_OF_COL_Auditbuttonpressed, mDateToString(Auditbuttonpressed));
			}
        }
        
		 {
			if (Auditsessionid == null) {
				oContent.putNull(kNAME_OF_COL_Auditsessionid);
			} else {
				oContent.put(kNAME_OF_COL_Auditsessionid, Auditsessionid.toString());
			}
        }
        
		 {
			if (Createdby == null) {
				oContent.putNull(kNAME_OF_COL_Createdby);
			} else {
				oContent.put(kNAME_OF_COL_Createdby, Createdby.toString());
			}
        }
        
		 {
			if (Info == null) {
				oContent.putNull(kNAME_OF_COL_Info);
			} else {
				oContent.put(kNAME_OF_COL_Info, Info);
			}
        }
        
		 {
			if (Locationid == null) {
				oContent.putNull(kNAME_OF_COL_Locationid);
			} else {
				oContent.put(kNAME_OF_COL_Locationid, Locationid.toString());
			}
        }
        
		 {
             if (mguidScanauditlogid == null) {
				oContent.putNull(kNAME_OF_COL_Scanauditlogid);
			} else {
                oContent.put(kNAME_OF_COL_Scanauditlogid, mguidScanauditlogid.toString());
			}
        }
        
		 {
			if (Scandatetime == null) {
				oContent.putNull(kNAME_OF_COL_Scandatetime);
			} else {
				oContent.put(kNAME_OF_COL_Scandatetime, mDateToString(Scandatetime));
			}
        }
        
		 {
			if (Tagid == null) {
				oContent.putNull(kNAME_OF_COL_Tagid);
			} else {
				oContent.put(kNAME_OF_COL_Tagid, Tagid.toString());
			}
        }
        
		 {
			if (Tagtype == null) {
				oContent.putNull(kNAME_OF_COL_Tagtype);
			} else {
                // Stored as the numeric enum id, which LoadFromCursor reads back with getInt.
                oContent.put(kNAME_OF_COL_Tagtype, Tagtype.getEnumID());
			}
        }
        
        {
            if (ReactiveJobId == null) {
                oContent.putNull(kNAME_OF_COL_ReactiveJobId);
            } else {
                oContent.put(kNAME_OF_COL_ReactiveJobId, ReactiveJobId.toString());
            }
        }
        
        {
            if (PlannedJobId == null) {
                oContent.putNull(kNAME_OF_COL_PlannedJobId);
            } else {
                oContent.put(kNAME_OF_COL_PlannedJobId, PlannedJobId.toString());
            }
        }
        
		return oContent;
	}
	
	/**
	 * Deletes by LocalId and returns true when at least one row was removed; the pristine copy is
	 * left untouched.
	 */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
	//Deletes the Row for this object

		return (
			oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] {String.valueOf(this.mguidScanauditlogid)}) > 0);
	}
	
	/**
	 * Queries every column (null projection) for the given LocalId and passes the cursor to the
	 * cursor overload, which closes it. A null guidLocalId fails in toString before any query
	 * runs.
	 */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase)
	//Populates the Properties of this object from a row in the Database
		throws ParseException {
	
		return LoadFromDatabase(oDatabase.query(
	  			  kNAME_OF_TABLE,
	  			  null,
	  			  "LocalId=?",
			      new String[] {guidLocalId.toString()},
				  null,
				  null,
				  null));
	}

	/**
	 * Takes ownership of the cursor and closes it in every case, including when LoadFromCursor
	 * throws. Returns false for a null or empty cursor, and loads only the first row when several
	 * match.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor)
	//Populates Properties from the given Cursor
		throws ParseException {

		try {
			if ((oCursor == null) ||  (oCursor.getCount() == 0))
	 			return false;
			
			//Just use the first one
			oCursor.moveToFirst();
			
			if (oCursor.isAfterLast())
			    return false;
			
			LoadFromCursor(oCursor);
			// Reached only after LoadFromCursor has filled every field without throwing.
			return true;
		} 
		finally {
		    if (oCursor != null)
		    	oCursor.close();
		}
	}
	
	/**
	 * Unlike the cursor path, values come through base-class helpers keyed by column name. The id
	 * comes from the "id" key via getString, which throws JSONException when the key is absent;
	 * UUID.fromString throws on malformed text.
	 */
	@Override
	protected void LoadFromEntity(JSONObject oEntity)
		throws JSONException, ParseException {
	//Copies the values from the JSON object onto this instance
	
		this.mguidScanauditlogid = UUID.fromString(oEntity.getString("id"));
        
		Auditbuttonpressed = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Auditbuttonpressed);
        
		Auditsessionid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Auditsessionid);
        
		Createdby = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Createdby);
        
		Info = mGetAttributeValueString(oEntity, kNAME_OF_COL_Info);
        
		Locationid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Locationid);
        
		Scandatetime = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Scandatetime);
        
		Tagid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Tagid);
        
		// Tag type arrives as text and goes through parseOrNull, so an unmatched value gives null
		// here, whereas the cursor path gives UNKNOWN for an unmatched id.
		Tagtype = eTagtypeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Tagtype));
        
		ReactiveJobId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_ReactiveJobId);
        
		PlannedJobId = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_PlannedJobId);
        
	}
	
	/**
	 * An attribute is appended only when two conditions both hold. It must be selected: blnFull,
	 * no pristine copy, or a value that mEqual finds different from the copy. The caller's version
	 * must also be at least 4.5, or 18.2 for the job ids. For example, 4.4 appends nothing; 4.5
	 * with an unchanged copy appends nothing unless blnFull; 18.1 with blnFull appends the first
	 * nine but not the job ids. A selected null field is written as an explicit null attribute.
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intWSVersionMajor, int intWSVersionMinor) {
	//Appends the JSON attributes of this object for CRM; unless blnFull, only those changed since the pristine copy

    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.Auditbuttonpressed, Auditbuttonpressed))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
    		if (Auditbuttonpressed == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Auditbuttonpressed);
    		} else {
    			mJsonFormatAttr(sbJSON, kNAME_OF_COL_Auditbuttonpressed, mDateToStringISO_Z(Auditbuttonpressed));
    		}
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.Auditsessionid, Auditsessionid))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
    		if (Auditsessionid == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Auditsessionid);
    		} else {
                // Each reference carries the target entity's logical name along with the id.
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Auditsessionid, Auditsessionid.toString(), "inno_auditsession");
    		}
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.Createdby, Createdby))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
    		if (Createdby == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Createdby);
    		} else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Createdby, Createdby.toString(), "systemuser");
    		}
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.Info, Info))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
    		if (Info == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Info);
    		} else {
    			mJsonFormatAttr(sbJSON, kNAME_OF_COL_Info, Info);
    		}
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.Locationid, Locationid))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
    		if (Locationid == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Locationid);
    		} else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Locationid, Locationid.toString(), "inno_location");
    		}
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.getScanauditlogid(), getScanauditlogid()))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
            // A null id is not written as a null attribute like the other fields; the fixed
            // literal goes through mJsonFormatAttr instead. In both branches the id is sent as a
            // plain string, not an entity reference.
            if (getScanauditlogid() == null) {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Scanauditlogid, "00000000-0000-0000-0000-000000000000");
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Scanauditlogid, getScanauditlogid().toString());
            }
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.Scandatetime, Scandatetime))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
    		if (Scandatetime == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Scandatetime);
    		} else {
    			mJsonFormatAttr(sbJSON, kNAME_OF_COL_Scandatetime, mDateToStringISO_Z(Scandatetime));
    		}
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.Tagid, Tagid))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
    		if (Tagid == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Tagid);
    		} else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Tagid, Tagid.toString(), "inno_tag");
    		}
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.Tagtype, Tagtype))))  && ( (intWSVersionMajor > kWEBSERVICE_MAJOR_VERSION) || (intWSVersionMajor == kWEBSERVICE_MAJOR_VERSION && intWSVersionMinor >= kWEBSERVICE_MINOR_VERSION)) )
		 {
    		if (Tagtype == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Tagtype);
    		} else {
    			// Sent as the numeric enum id through mJsonFormatNumberAttr, so UNKNOWN goes out
    			// as -1.
    			mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Tagtype, String.valueOf(Tagtype.getEnumID()));
    		}
		 }
      
    	// The job-id attributes use their own threshold of 18.2, written inline rather than
    	// through the class constants.
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.ReactiveJobId, ReactiveJobId))))  && ( (intWSVersionMajor > 18) || (intWSVersionMajor == 18 && intWSVersionMinor >= 2)) )
		 {
    		if (ReactiveJobId == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ReactiveJobId);
    		} else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_ReactiveJobId, ReactiveJobId.toString(), "inno_reactivejob");
    		}
		 }
      
    	if ((blnFull || (moPristineCopy == null) || (!(mEqual(moPristineCopy.PlannedJobId, PlannedJobId))))  && ( (intWSVersionMajor > 18) || (intWSVersionMajor == 18 && intWSVersionMinor >= 2)) )
		 {
    		if (PlannedJobId == null) {
    			mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_PlannedJobId);
    		} else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_PlannedJobId, PlannedJobId.toString(), "inno_plannedjob");
    		}
		 }
      
	}

	/**
	 * Delegates to the cDatabaseManager singleton, passing a blank instance for it to fill. The
	 * result is cast back, so a different type returned by the manager would raise
	 * ClassCastException.
	 */
	public static cScanauditlog Load(UUID guidLocalId, Context oContext)
		throws Exception {
		
		return (cScanauditlog) cDatabaseManager.getInstance().Load(
			guidLocalId,
			new cScanauditlog(),
			oContext);
	}
	
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {

		//Create table if it isn't there
		Cursor _oTableName = null;
		try {
			_oTableName = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
			if ( (_oTableName == null) || (_oTableName.getCount() == 0) ) {
				Log.d(TAG, "Table does not exist");
				// LocalId is the only constraint, a VARCHAR(36) primary key; no other column has
				// NOT NULL or a default. Column order here differs from kALL_COLS, which does no
				// harm because reads look columns up by name.
				oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " ("
									+  "LocalId" + " " + "VARCHAR(36)" + " PRIMARY KEY "
                                                + ", " + kNAME_OF_COL_Scanauditlogid + " " + kTYPE_OF_COL_Scanauditlogid
                                                + ", " + kNAME_OF_COL_Auditbuttonpressed + " " + kTYPE_OF_COL_Auditbuttonpressed + "  "
                                                + ", " + kNAME_OF_COL_Auditsessionid + " " + kTYPE_OF_COL_Auditsessionid + "  "
                                                + ", " + kNAME_OF_COL_Createdby + " " + kTYPE_OF_COL_Createdby + "  "
                                                + ", " + kNAME_OF_COL_Info + " " + kTYPE_OF_COL_Info + "  "
                                                + ", " + kNAME_OF_COL_Locationid + " " + kTYPE_OF_COL_Locationid + "  "
                                                + ", " + kNAME_OF_COL_Scandatetime + " " + kTYPE_OF_COL_Scandatetime + "  "
                                                + ", " + kNAME_OF_COL_Tagid + " " + kTYPE_OF_COL_Tagid + "  "
                                                + ", " + kNAME_OF_COL_Tagtype + " " + kTYPE_OF_COL_Tagtype + "  "
                                                + ", " + kNAME_OF_COL_ReactiveJobId + " " + kTYPE_OF_COL_ReactiveJobId + "  "
                                                + ", " + kNAME_OF_COL_PlannedJobId + " " + kTYPE_OF_COL_PlannedJobId + " "
                                                + " )");
 			} else {
				//Table must exist so check for any new columns

				Cursor _oColumn = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null /* no selection args */);
				try {
					if ( (_oColumn != null) && (_oColumn.getCount() > 0) ) {
	                    mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Auditbuttonpressed, kTYPE_OF_COL_Auditbuttonpressed);
	                    mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Auditsessionid, kTYPE_OF_COL_Auditsessionid);
	                    mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Createdby, kTYPE_OF_COL_Createdby);
	                    mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Info, kTYPE_OF_COL_Info);
	                    mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Locationid, kTYPE_OF_COL_Locationid);
	                    mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Scanauditlogid, kTYPE_OF_COL_Scanauditlogid);
						mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Scandatetime, kTYPE_OF_COL_Scandatetime);
	                    mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Tagid, kTYPE_OF_COL_Tagid);
						mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_Tagtype, kTYPE_OF_COL_Tagtype);
						mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_ReactiveJobId, kTYPE_OF_COL_ReactiveJobId);
						mCreateColumnIfMissing(oDatabase, _oColumn, kNAME_OF_TABLE, kNAME_OF_COL_PlannedJobId, kTYPE_OF_COL_PlannedJobId);
					}
				} finally {
					if (_oColumn != null)
						_oColumn.close();
				}
	 		}
		} finally {

			if (_oTableName != null)
				_oTableName.close();
		}
	}

	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}

	@Override
	protected int getWSMajorVersion() {
		// Reports the same 4.5 pair that gates the first nine attributes in EntityAttributesJSON.
		return kWEBSERVICE_MAJOR_VERSION;
	}

	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}

    /**
     * The numeric ids are the codes stored in the tag type column and exchanged in JSON, and the
     * names are their text forms. UNKNOWN (-1) is the fallback of getByEnumID and getByName but
     * not of parseOrNull.
     */
    public enum eTagtypeEnumerator {
        UNKNOWN(-1, "Unknown"),
        QR(341380000, "QR"),
        BARCODE(341380001, "Barcode"),
        NFC(341380002, "NFC"),;

        private final int mintEnumID;
        private final String mstrName;

        eTagtypeEnumerator(int intEnumID, String strName) {
            this.mintEnumID = intEnumID;
            this.mstrName = strName;
        }

        public int getEnumID() {
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName() {
            return mstrName;
        }

        /**
         * Scans all four values in order; an unmatched id returns UNKNOWN, never null.
         */
        public static eTagtypeEnumerator getByEnumID(int intEnumID) {
            for (eTagtypeEnumerator value : values()) {
                if (value.getEnumID() == intEnumID) {
                    return value;
                }
            }
            return UNKNOWN;
        }

        /**
         * Exact, case-sensitive match, so null or "qr" return UNKNOWN.
         */
        public static eTagtypeEnumerator getByName(String strName) {

            for (eTagtypeEnumerator value : values()) {
                if (value.getName().equals(strName)) {
                    return value;
                }
            }
            return UNKNOWN;
        }

        /**
         * Returns null for null, empty or unmatched input. Integer text is tried against the ids
         * first: "341380002" gives NFC and "-1" gives UNKNOWN. Text that is not an integer, such
         * as "Barcode", prints a stack trace and then matches by name. An integer that matches no
         * id, such as "5", also falls through to the name pass and ends as null.
         */
        public static eTagtypeEnumerator parseOrNull(String strValue){
            //Try to parse on the enum id
            if (TextUtils.isEmpty(strValue))
                return null;

            try {
                int intValue = Integer.parseInt(strValue);
                for (eTagtypeEnumerator value : values()) {
                    if (value.getEnumID() == intValue) {
                        return value;
                    }
                }
            } catch (NumberFormatException exe){
                // Non-numeric input reaches this handler routinely; it only prints the trace, and
                // the name match below still runs.
                exe.printStackTrace();
            }

            //Try to parse on the name
            for (eTagtypeEnumerator value : values()) {
                if (value.getName().equals(strValue)) {
                    return value;
                }
            }

            return null;
        }

    }
}
