/*
 * Maps case template records between an Android SQLite table, cursors, and the JSON entities
 * exchanged with a web service. An instance holds one row as public fields, plus a private id that
 * fills both the LocalId key and the inno_casetemplateid column. Data comes in through
 * LoadFromCursor (database rows) or LoadFromEntity (service JSON). It goes out through
 * toContentValues (SaveToDatabase) or EntityAttributesJSON. SaveToDatabase first snapshots the
 * stored row into moPristineCopy, so a later EntityAttributesJSON call can write only the
 * attributes that changed. CreateTableIfMissing builds or extends the schema from the same column
 * constants, so a new field must be added to every one of these paths.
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

public class cCasetemplate extends aDatabaseTable {

    private static final String TAG = "cCasetemplate";
    /**
     * The table name is used for SQLite statements, for the content URI in DataUri, and as the
     * logical name returned by getLogicalName.
     */
    public static final String kNAME_OF_TABLE = "inno_casetemplate";
    public static final String kNAME_OF_OBJECT = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";
    public static final String kXML_ELEMENT_NAME = "";
    /**
     * Each field has three constants: a field name, a column name, and a SQL type. The column name
     * is also the attribute key read in LoadFromEntity and written in EntityAttributesJSON. The
     * type is used only by CreateTableIfMissing.
     */
    public static final String kNAME_OF_FLD_Alertgroup = "Alertgroup";
    public static final String kNAME_OF_COL_Alertgroup = "inno_alertgroup"  ;
    private static final String kTYPE_OF_COL_Alertgroup = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Casetemplate_accountid = "Casetemplate_accountid";
    public static final String kNAME_OF_COL_Casetemplate_accountid = "inno_casetemplate_accountid"  ;
    private static final String kTYPE_OF_COL_Casetemplate_accountid = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Casetemplateid = "Casetemplateid";
    public static final String kNAME_OF_COL_Casetemplateid = "inno_casetemplateid"  ;
    private static final String kTYPE_OF_COL_Casetemplateid = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Casetype = "Casetype";
    public static final String kNAME_OF_COL_Casetype = "inno_casetype"  ;
    private static final String kTYPE_OF_COL_Casetype = "INTEGER";
    public static final String kNAME_OF_FLD_Createalerts = "Createalerts";
    public static final String kNAME_OF_COL_Createalerts = "inno_createalerts"  ;
    private static final String kTYPE_OF_COL_Createalerts = "INTEGER";
    public static final String kNAME_OF_FLD_Name = "Name";
    public static final String kNAME_OF_COL_Name = "inno_name"  ;
    private static final String kTYPE_OF_COL_Name = "TEXT";
    public static final String kNAME_OF_FLD_Ownerid = "Ownerid";
    public static final String kNAME_OF_COL_Ownerid = "ownerid"  ;
    private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Priority = "Priority";
    public static final String kNAME_OF_COL_Priority = "inno_priority"  ;
    private static final String kTYPE_OF_COL_Priority = "INTEGER";
    public static final String kNAME_OF_FLD_Questionsetid = "Questionsetid";
    public static final String kNAME_OF_COL_Questionsetid = "inno_questionsetid"  ;
    private static final String kTYPE_OF_COL_Questionsetid = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Serviceid = "Serviceid";
    public static final String kNAME_OF_COL_Serviceid = "inno_serviceid"  ;
    private static final String kTYPE_OF_COL_Serviceid = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Servicelevel = "Servicelevel";
    public static final String kNAME_OF_COL_Servicelevel = "inno_servicelevel"  ;
    private static final String kTYPE_OF_COL_Servicelevel = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Subject = "Subject";
    public static final String kNAME_OF_COL_Subject = "inno_subject"  ;
    private static final String kTYPE_OF_COL_Subject = "VARCHAR(36)";
    /**
     * These are what getWSMajorVersion and getWSMinorVersion return. They are separate from the
     * intMajorVer and intMinorVer arguments that gate attributes in EntityAttributesJSON.
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    /**
     * This is the projection returned by getAllColumns. "rowid _id" exposes SQLite's rowid under
     * the _id name that Android cursor adapters expect. LocalId is not listed, so cursors built
     * from this projection carry the id only through inno_casetemplateid.
     */
    protected static final String[] kALL_COLS = {
            kNAME_OF_COL_Alertgroup,
            kNAME_OF_COL_Casetemplate_accountid,
            kNAME_OF_COL_Casetemplateid,
            kNAME_OF_COL_Casetype,
            kNAME_OF_COL_Createalerts,
            kNAME_OF_COL_Name,
            kNAME_OF_COL_Ownerid,
            kNAME_OF_COL_Priority,
            kNAME_OF_COL_Questionsetid,
            kNAME_OF_COL_Serviceid,
            kNAME_OF_COL_Servicelevel,
            kNAME_OF_COL_Subject,
            "rowid _id",
    } ;

    /**
     * Snapshot of the stored row, taken at the start of SaveToDatabase, or null when no row
     * existed. EntityAttributesJSON compares each field against it to decide what to emit.
     */
    private cCasetemplate moPristineCopy = null;

    public UUID Alertgroup;
    public UUID Casetemplate_accountid;
    /**
     * The same value is written to both LocalId and inno_casetemplateid. It is the key for update,
     * delete and load, and is reset by LoadFromCursor and LoadFromEntity.
     */
    private UUID mguidCasetemplateid;
    public eCasetypeEnumerator Casetype;
    public eCreatealertsEnumerator Createalerts;
    public String Name;
    public UUID Ownerid;
    public ePriorityEnumerator Priority;
    public UUID Questionsetid;
    public UUID Serviceid;
    public UUID Servicelevel;
    public UUID Subject;

    /**
     * Builds the content URI for this table through cContentProvider, keyed by the table name.
     */
    public static Uri DataUri (Context oContext) {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }

    @Override
    public UUID getLocalId () {
        return mguidCasetemplateid;
    }

    /**
     * A random UUID gives a new, unsaved object a key straight away. SaveToDatabase relies on it
     * to find or insert the row, and every other field starts as null.
     */
    public cCasetemplate () {
        Alertgroup = null;
        Casetemplate_accountid = null;
        mguidCasetemplateid = UUID.randomUUID ();
        Casetype = null;
        Createalerts = null;
        Name = null;
        Ownerid = null;
        Priority = null;
        Questionsetid = null;
        Serviceid = null;
        Servicelevel = null;
        Subject = null;
    }

    public UUID getCasetemplateid () {
        return mguidCasetemplateid;
    }

    public void setCasetemplateid (UUID value) {
        mguidCasetemplateid = value;
    }

    /**
     * Calls the default constructor first, so all fields have values. The random id is then
     * overwritten by LoadFromCursor, or set to null when the cursor has no id column or the id is
     * NULL.
     */
    public cCasetemplate (Cursor oCursor)
            throws
            ParseException {

        this ();

        LoadFromCursor(oCursor);

    }

    /**
     * Reads the cursor's current row; the caller must already have positioned it. A column that is
     * absent from the projection and a column that holds SQL NULL both give null. So a partial
     * projection leaves the missing fields null rather than unchanged.
     */
    @Override
    public void LoadFromCursor (Cursor oCursor)
        throws ParseException {

        // getColumnIndex returns -1 for an absent column, and the short-circuit stops
        // getColumnIndexOrThrow from throwing in that case. A stored string that is not a valid
        // UUID makes UUID.fromString throw IllegalArgumentException.
        if (oCursor.getColumnIndex(kNAME_OF_COL_Alertgroup) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Alertgroup)))
            Alertgroup = null;
        else
            Alertgroup = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Alertgroup)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Casetemplate_accountid) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casetemplate_accountid)))
            Casetemplate_accountid = null;
        else
            Casetemplate_accountid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casetemplate_accountid)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Casetemplateid) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casetemplateid)))
            mguidCasetemplateid = null;
        else
            mguidCasetemplateid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casetemplateid)));

        // Enum columns hold the integer ids. A stored integer with no matching constant, for
        // example 9, reads back as UNKNOWN rather than null.
        if (oCursor.getColumnIndex(kNAME_OF_COL_Casetype) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casetype)))
            Casetype = null;
        else
            Casetype = eCasetypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casetype)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Createalerts) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Createalerts)))
            Createalerts = null;
        else
            Createalerts = eCreatealertsEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Createalerts)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Name) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))
            Name = null;
        else
            Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)))
            Ownerid = null;
        else
            Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Priority) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Priority)))
            Priority = null;
        else
            Priority = ePriorityEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Priority)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Questionsetid) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetid)))
            Questionsetid = null;
        else
            Questionsetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetid)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Serviceid) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Serviceid)))
            Serviceid = null;
        else
            Serviceid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Serviceid)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Servicelevel) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Servicelevel)))
            Servicelevel = null;
        else
            Servicelevel = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Servicelevel)));

        if (oCursor.getColumnIndex(kNAME_OF_COL_Subject) == -1 || oCursor.isNull (oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subject)))
            Subject = null;
        else
            Subject = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subject)));

    }

    /**
     * The ids are the integers stored in inno_casetype and sent as JSON numbers. The names are the
     * strings accepted by getByName and parseOrNull.
     */
    public enum eCasetypeEnumerator {
        UNKNOWN (-1, "Unknown"),
        QUESTION (1, "Question"),
        PROBLEM (2, "Problem"),
        REQUEST (3, "Request"),
        REACTIVE (4, "Reactive"),
        SERVICEFAILURE (5, "ServiceFailure"),
        QUERY (6, "Query"),
        OOSOUTOFSCOPE (7, "OOSoutofscope"),
        ;

        private final int mintEnumID;
        private final String mstrName;

        eCasetypeEnumerator (int intEnumID, String strName) {
            this.mintEnumID = intEnumID;
            this.mstrName = strName;
        }

        public int getEnumID () {
            return this.mintEnumID;
        }

        public String getEnumIdAsString () {
            return String.valueOf(this.mintEnumID) ;
        }

        public String getName () {
            return this.mstrName;
        }

        /**
         * Linear scan over values(). Any id not listed falls back to UNKNOWN, for example 9 gives
         * UNKNOWN, and -1 also maps to UNKNOWN directly.
         */
        public static eCasetypeEnumerator getByEnumID (int intEnumID) {
            for (eCasetypeEnumerator oValue : eCasetypeEnumerator.values()) {
                if (oValue.getEnumID() == intEnumID) return oValue;
            }
            return UNKNOWN;
        }

        /**
         * Matching is exact and case-sensitive, so "Problem" gives PROBLEM but "problem" gives
         * UNKNOWN. A null argument never matches, because equals is called on the constant's name.
         */
        public static eCasetypeEnumerator getByName (String strName) {
            for (eCasetypeEnumerator oValue : eCasetypeEnumerator.values()) {
                if (oValue.getName().equals(strName)) return oValue;
            }
            return UNKNOWN;
        }
        
        /**
         * Unlike getByEnumID, the result here is null for empty or unmatched input. So
         * LoadFromEntity leaves the field null rather than UNKNOWN.
         */
        public static eCasetypeEnumerator parseOrNull (String tstrValue) {
            if (TextUtils.isEmpty(tstrValue)) return null;
    
            // Try to match the number value first
            try {
                // A numeric string is matched by id, for example "2" gives PROBLEM. A non-numeric
                // string such as "Problem" throws here: the stack trace is printed and the name
                // loop below then finds PROBLEM. "7.0" fails both steps and gives null.
                int tintValue = Integer.parseInt(tstrValue);
    
                for (eCasetypeEnumerator oValue : eCasetypeEnumerator.values()) {
                    if (oValue.getEnumID() == tintValue) return oValue;
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
    
            // Try to match the string value
            for (eCasetypeEnumerator oValue : eCasetypeEnumerator.values()) {
                if (oValue.getName().equals(tstrValue)) return oValue;
            }
            return null;
        }
    }

    /**
     * Follows the same lookup rules as eCasetypeEnumerator. The ids are stored and sent exactly as
     * listed, and any integer outside this list reads back from the database as UNKNOWN.
     */
    public enum eCreatealertsEnumerator {
        UNKNOWN (-1, "Unknown"),
        NONE (341380000, "None"),
        CREATED (341380001, "Created"),
        RESOLVED (341380002, "Resolved"),
        CREATEDORRESOLVED (341380003, "CreatedorResolved"),
        ALLSTATUSCHANGES (341380004, "AllStatusChanges"),
        ;

        private final int mintEnumID;
        private final String mstrName;

        eCreatealertsEnumerator (int intEnumID, String strName) {
            this.mintEnumID = intEnumID;
            this.mstrName = strName;
        }

        public int getEnumID () {
            return this.mintEnumID;
        }

        public String getEnumIdAsString () {
            return String.valueOf(this.mintEnumID) ;
        }

        public String getName () {
            return this.mstrName;
        }

        public static eCreatealertsEnumerator getByEnumID (int intEnumID) {
            for (eCreatealertsEnumerator oValue : eCreatealertsEnumerator.values()) {
                if (oValue.getEnumID() == intEnumID) return oValue;
            }
            return UNKNOWN;
        }

        public static eCreatealertsEnumerator getByName (String strName) {
            for (eCreatealertsEnumerator oValue : eCreatealertsEnumerator.values()) {
                if (oValue.getName().equals(strName)) return oValue;
            }
            return UNKNOWN;
        }
        
        /**
         * Both "341380001" and "Created" give CREATED. The first matches by id; the second passes
         * through the caught NumberFormatException and then matches by name.
         */
        public static eCreatealertsEnumerator parseOrNull (String tstrValue) {
            if (TextUtils.isEmpty(tstrValue)) return null;
    
            // Try to match the number value first
            try {
                int tintValue = Integer.parseInt(tstrValue);
    
                for (eCreatealertsEnumerator oValue : eCreatealertsEnumerator.values()) {
                    if (oValue.getEnumID() == tintValue) return oValue;
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
    
            // Try to match the string value
            for (eCreatealertsEnumerator oValue : eCreatealertsEnumerator.values()) {
                if (oValue.getName().equals(tstrValue)) return oValue;
            }
            return null;
        }
    }

    /**
     * Its ids are stored in inno_priority and emitted as numbers by EntityAttributesJSON.
     */
    public enum ePriorityEnumerator {
        UNKNOWN (-1, "Unknown"),
        HIGH (1, "High"),
        NORMAL (2, "Normal"),
        LOW (3, "Low"),
        ;

        private final int mintEnumID;
        private final String mstrName;

        ePriorityEnumerator (int intEnumID, String strName) {
            this.mintEnumID = intEnumID;
            this.mstrName = strName;
        }

        public int getEnumID () {
            return this.mintEnumID;
        }

        public String getEnumIdAsString () {
            return String.valueOf(this.mintEnumID) ;
        }

        public String getName () {
            return this.mstrName;
        }

        public static ePriorityEnumerator getByEnumID (int intEnumID) {
            for (ePriorityEnumerator oValue : ePriorityEnumerator.values()) {
                if (oValue.getEnumID() == intEnumID) return oValue;
            }
            return UNKNOWN;
        }

        public static ePriorityEnumerator getByName (String strName) {
            for (ePriorityEnumerator oValue : ePriorityEnumerator.values()) {
                if (oValue.getName().equals(strName)) return oValue;
            }
            return UNKNOWN;
        }
        
        /**
         * "1" and "High" both give HIGH. "-1" and "Unknown" give UNKNOWN, and "Urgent" gives null.
         */
        public static ePriorityEnumerator parseOrNull (String tstrValue) {
            if (TextUtils.isEmpty(tstrValue)) return null;
    
            // Try to match the number value first
            try {
                int tintValue = Integer.parseInt(tstrValue);
    
                for (ePriorityEnumerator oValue : ePriorityEnumerator.values()) {
                    if (oValue.getEnumID() == tintValue) return oValue;
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
    
            // Try to match the string value
            for (ePriorityEnumerator oValue : ePriorityEnumerator.values()) {
                if (oValue.getName().equals(tstrValue)) return oValue;
            }
            return null;
        }
    }



    /**
     * Writes the row by LocalId: it updates first and inserts when no row matched. It returns
     * INSERT or UPDATE so the caller knows which sync operation took place.
     */
    @Override
    protected eSyncOperationType SaveToDatabase (SQLiteDatabase oDatabase)
            throws
            ParseException {

        // The snapshot must be read before the write, or it would already equal the new values. A
        // separate instance is used so the loaded values do not overwrite this object's fields.
        cCasetemplate oPristine = new cCasetemplate () ;
        if (oPristine.LoadFromDatabase(mguidCasetemplateid, oDatabase)) {
            moPristineCopy = oPristine;
        } else {
            moPristineCopy = null;
        }

        ContentValues oDBRec = toContentValues();
        // CONFLICT_IGNORE makes a constraint clash report zero affected rows instead of throwing.
        // That zero count then leads into the insert branch below.
        int intRC = oDatabase.updateWithOnConflict(
                kNAME_OF_TABLE,
                oDBRec,
                "LocalId=?",
                new String [] {String.valueOf(mguidCasetemplateid)},
                SQLiteDatabase.CONFLICT_IGNORE) ;
        // No row with this LocalId was updated. On a first save the pristine copy is null and a
        // new row is inserted.
        if (intRC < 1) {
            long lngNewRowID = oDatabase.insertOrThrow (kNAME_OF_TABLE, null, oDBRec);
            if (lngNewRowID >= 0) {
                return eSyncOperationType.INSERT;
            } else {
                return eSyncOperationType.UNKNOWN;
            }
        }
        return eSyncOperationType.UPDATE;
    }

    /**
     * Every column is put, using putNull for null fields, so an update also clears values that
     * were set to null in the object.
     */
    protected ContentValues toContentValues () {

        ContentValues oDBRec = new ContentValues ();

        // LocalId and inno_casetemplateid both come from mguidCasetemplateid, so the two columns
        // always hold the same string after a save.
        if (mguidCasetemplateid == null) {
            oDBRec.putNull("LocalId");
        } else {
            oDBRec.put("LocalId", mguidCasetemplateid.toString());
        }

        if (Alertgroup == null) {
            oDBRec.putNull(kNAME_OF_COL_Alertgroup);
        } else {
            oDBRec.put(kNAME_OF_COL_Alertgroup, Alertgroup.toString());
        }

        if (Casetemplate_accountid == null) {
            oDBRec.putNull(kNAME_OF_COL_Casetemplate_accountid);
        } else {
            oDBRec.put(kNAME_OF_COL_Casetemplate_accountid, Casetemplate_accountid.toString());
        }

        if (mguidCasetemplateid == null) {
            oDBRec.putNull(kNAME_OF_COL_Casetemplateid);
        } else {
            oDBRec.put(kNAME_OF_COL_Casetemplateid, mguidCasetemplateid.toString());
        }

        if (Casetype == null) {
            oDBRec.putNull(kNAME_OF_COL_Casetype);
        } else {
            // The enum's integer id is stored, not its name; UNKNOWN is stored as -1.
            oDBRec.put(kNAME_OF_COL_Casetype, Casetype.getEnumID());
        }

        if (Createalerts == null) {
            oDBRec.putNull(kNAME_OF_COL_Createalerts);
        } else {
            oDBRec.put(kNAME_OF_COL_Createalerts, Createalerts.getEnumID());
        }

        if (Name == null) {
            oDBRec.putNull(kNAME_OF_COL_Name);
        } else {
            oDBRec.put(kNAME_OF_COL_Name, Name);
        }

        if (Ownerid == null) {
            oDBRec.putNull(kNAME_OF_COL_Ownerid);
        } else {
            oDBRec.put(kNAME_OF_COL_Ownerid, Ownerid.toString());
        }

        if (Priority == null) {
            oDBRec.putNull(kNAME_OF_COL_Priority);
        } else {
            oDBRec.put(kNAME_OF_COL_Priority, Priority.getEnumID());
        }

        if (Questionsetid == null) {
            oDBRec.putNull(kNAME_OF_COL_Questionsetid);
        } else {
            oDBRec.put(kNAME_OF_COL_Questionsetid, Questionsetid.toString());
        }

        if (Serviceid == null) {
            oDBRec.putNull(kNAME_OF_COL_Serviceid);
        } else {
            oDBRec.put(kNAME_OF_COL_Serviceid, Serviceid.toString());
        }

        if (Servicelevel == null) {
            oDBRec.putNull(kNAME_OF_COL_Servicelevel);
        } else {
            oDBRec.put(kNAME_OF_COL_Servicelevel, Servicelevel.toString());
        }

        if (Subject == null) {
            oDBRec.putNull(kNAME_OF_COL_Subject);
        } else {
            oDBRec.put(kNAME_OF_COL_Subject, Subject.toString());
        }
        return oDBRec;

    }

    /**
     * Deletes by LocalId and returns true only when at least one row was removed. It returns false
     * when no row had this id.
     */
    @Override
    protected boolean DeleteFromDatabase (SQLiteDatabase oDatabase) {
        int intRC = oDatabase.delete(kNAME_OF_TABLE,
                "LocalId=?",
                new String [] {String.valueOf(mguidCasetemplateid)}) ;
        return intRC > 0;
    }

    /**
     * Selects every column, LocalId included, for the given id. The overload below reads the first
     * row and closes the cursor.
     */
    @Override
    protected boolean LoadFromDatabase (UUID guidLocalId, SQLiteDatabase oDatabase)
        throws ParseException {

        String strLocalId = guidLocalId.toString ();
        Cursor oCursor = oDatabase.query (
                kNAME_OF_TABLE,
                null,
                "LocalId=?",
                new String [] {strLocalId},
                null, null, null);
        return LoadFromDatabase(oCursor);
    }

    /**
     * Returns false for a null or empty cursor and true once the first row has been loaded into
     * this object.
     */
    protected boolean LoadFromDatabase (Cursor oCursor)
            throws ParseException {

        try {
            if (oCursor != null) {
                if (oCursor.getCount() != 0) {
                    oCursor.moveToFirst();
                    if (!oCursor.isAfterLast()) {
                        LoadFromCursor(oCursor);
                        return true;
                    }
                }
            }
        }
        finally {
            // The cursor is closed in the finally block, so it is released even when
            // LoadFromCursor throws while parsing.
            if (oCursor != null) oCursor.close ();
        }

        return false;
    }

    @Override
    public String[] getAllColumns () {
        return kALL_COLS;
    }

    /**
     * Fills the object from a service entity: the id comes from "id" and each attribute is keyed
     * by its column name.
     */
    @Override
    protected void LoadFromEntity (JSONObject oEntity)
        throws
            JSONException,
            ParseException {

        // A missing "id" makes getString throw JSONException, and a malformed value makes
        // UUID.fromString throw. Either way, the fields below are not read.
        mguidCasetemplateid = UUID.fromString(oEntity.getString("id"));
        Alertgroup = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Alertgroup);
        Casetemplate_accountid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Casetemplate_accountid);
        // Enum attributes are fetched as strings, so parseOrNull accepts either a numeric id or a
        // name. Unmatched values become null here, whereas the cursor path gives UNKNOWN.
        Casetype = eCasetypeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Casetype));
        Createalerts = eCreatealertsEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Createalerts));
        Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
        Ownerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Ownerid);
        Priority = ePriorityEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Priority));
        Questionsetid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Questionsetid);
        Serviceid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Serviceid);
        Servicelevel = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Servicelevel);
        Subject = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Subject);
    }

    /**
     * Appends attribute entries to sbJSON. When blnAll is true, or no pristine copy exists, every
     * attribute is written; otherwise only those whose value differs from moPristineCopy. For
     * example, after a save in which only Name changed, just the Name entry is appended.
     */
    @Override
    public void EntityAttributesJSON (StringBuilder sbJSON, boolean blnAll, int intMajorVer, int intMinorVer) {

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Alertgroup, this.Alertgroup)) {
           if (this.Alertgroup == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Alertgroup);
            } else {
                // Reference fields are written as entity references, with the target entity name
                // as the last argument; Ownerid below is written as a plain attribute instead.
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Alertgroup, Alertgroup.toString(), "inno_alertgroup");
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Casetemplate_accountid, this.Casetemplate_accountid)) {
           if (this.Casetemplate_accountid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Casetemplate_accountid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Casetemplate_accountid, Casetemplate_accountid.toString(), "account");
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.getCasetemplateid(), this.getCasetemplateid())) {
           if (this.getCasetemplateid() == null) {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Casetemplateid, "00000000-0000-0000-0000-000000000000");
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Casetemplateid, getCasetemplateid().toString());
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Casetype, this.Casetype)) {
           if (this.Casetype == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Casetype);
            } else {
                // Enum values are written as number attributes carrying the integer id, for
                // example PROBLEM becomes 2.
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Casetype, String.valueOf(Casetype.getEnumID()));
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Createalerts, this.Createalerts)) {
           if (this.Createalerts == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Createalerts);
            } else {
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Createalerts, String.valueOf(Createalerts.getEnumID()));
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Name, this.Name)) {
           if (this.Name == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Ownerid, this.Ownerid)) {
           if (this.Ownerid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Ownerid);
            } else {
                // Unlike the other id fields, the owner id is written as a plain string attribute
                // rather than as an entity reference.
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Ownerid, Ownerid.toString());
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Priority, this.Priority)) {
           if (this.Priority == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Priority);
            } else {
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Priority, String.valueOf(Priority.getEnumID()));
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Questionsetid, this.Questionsetid)) {
            // Webservice v4.5 and above only
           if (intMajorVer > 4 || (intMajorVer == 4 && intMinorVer >= 5)) {
               if (this.Questionsetid == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Questionsetid);
                } else {
                    mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Questionsetid, Questionsetid.toString(), "inno_questionset");
                }
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Serviceid, this.Serviceid)) {
            // Webservice v4.5 and above only
           if (intMajorVer > 4 || (intMajorVer == 4 && intMinorVer >= 5)) {
               if (this.Serviceid == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Serviceid);
                } else {
                    mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Serviceid, Serviceid.toString(), "service");
                }
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Servicelevel, this.Servicelevel)) {
           if (this.Servicelevel == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Servicelevel);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Servicelevel, Servicelevel.toString(), "inno_servicelevel");
            }
        }

        if (blnAll || moPristineCopy == null || !mEqual(moPristineCopy.Subject, this.Subject)) {
           if (this.Subject == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Subject);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Subject, Subject.toString(), "subject");
            }
        }

    }


    /**
     * Delegates to the cDatabaseManager singleton, passing a fresh instance as the target to fill.
     * The cast relies on that same instance's type coming back.
     */
    public static cCasetemplate Load (UUID guidLocalId, Context oContext)
            throws Exception {

        cDatabaseManager oMgr = cDatabaseManager.getInstance ();
        return (cCasetemplate)oMgr.Load (guidLocalId, new cCasetemplate(), oContext);
    }

    /**
     * Creates the table when it does not exist. Otherwise it adds any columns missing from an
     * older schema, so upgrades keep existing rows.
     */
    protected static void CreateTableIfMissing (SQLiteDatabase oDatabase) {
        Cursor oCursor = null;
        try {
            oCursor = oDatabase.rawQuery(
                    "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
                    new String[] {kNAME_OF_TABLE});
            // A null cursor or zero matching rows in sqlite_master both mean the table must be
            // created.
            if (oCursor == null || oCursor.getCount() == 0) {
                Log.d(TAG, "Table does not exist");
                if (oCursor != null) oCursor.close();
                oCursor = null;

                // LocalId is the primary key. A new field needs its column both in this statement
                // and in the mCreateColumnIfMissing list below, so new and upgraded databases
                // match.
                String strSQL = "CREATE TABLE " + kNAME_OF_TABLE + " " +
                        "(LocalId VARCHAR(36) PRIMARY KEY , " +
                        kNAME_OF_COL_Casetemplateid + " VARCHAR(36), " +
                        kNAME_OF_COL_Alertgroup + " "  + kTYPE_OF_COL_Alertgroup + "  , " +
                        kNAME_OF_COL_Casetemplate_accountid + " "  + kTYPE_OF_COL_Casetemplate_accountid + "  , " +
                        kNAME_OF_COL_Casetype + " "  + kTYPE_OF_COL_Casetype + "  , " +
                        kNAME_OF_COL_Createalerts + " "  + kTYPE_OF_COL_Createalerts + "  , " +
                        kNAME_OF_COL_Name + " "  + kTYPE_OF_COL_Name + "  , " +
                        kNAME_OF_COL_Ownerid + " "  + kTYPE_OF_COL_Ownerid + "  , " +
                        kNAME_OF_COL_Priority + " "  + kTYPE_OF_COL_Priority + "  , " +
                        kNAME_OF_COL_Questionsetid + " "  + kTYPE_OF_COL_Questionsetid + "  , " +
                        kNAME_OF_COL_Serviceid + " "  + kTYPE_OF_COL_Serviceid + "  , " +
                        kNAME_OF_COL_Servicelevel + " "  + kTYPE_OF_COL_Servicelevel + "  , " +
                        kNAME_OF_COL_Subject + " "  + kTYPE_OF_COL_Subject + "  " +
                        ")";
                oDatabase.execSQL(strSQL);
            } else {
                // The existence cursor is closed and cleared before the variable is reused, so the
                // finally block closes only the cursor that is still open.
                oCursor.close();
                oCursor = null;
                oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                if (oCursor != null && oCursor.getCount() > 0) {
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Alertgroup, kTYPE_OF_COL_Alertgroup);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Casetemplate_accountid, kTYPE_OF_COL_Casetemplate_accountid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Casetemplateid, kTYPE_OF_COL_Casetemplateid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Casetype, kTYPE_OF_COL_Casetype);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Createalerts, kTYPE_OF_COL_Createalerts);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Priority, kTYPE_OF_COL_Priority);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Questionsetid, kTYPE_OF_COL_Questionsetid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Serviceid, kTYPE_OF_COL_Serviceid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Servicelevel, kTYPE_OF_COL_Servicelevel);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Subject, kTYPE_OF_COL_Subject);
                }
            }
        }
        finally {
            // Closes whichever cursor is still open, including after an exception from execSQL or
            // a column addition.
            if (oCursor != null) oCursor.close();
        }
    }

    /**
     * The logical name is the table name, the same value used for the content URI.
     */
    @Override
    protected String getLogicalName() {
        return kNAME_OF_TABLE;
    }

    /**
     * Reports the version constant declared above, not the version passed to EntityAttributesJSON.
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
