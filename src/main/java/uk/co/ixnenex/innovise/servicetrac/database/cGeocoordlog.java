/*
 * Maps one geocoordinate log record between three forms: a SQLite row, a JSON entity read from the
 * web service, and JSON attribute text sent back to it. Rows are read by LoadFromCursor, either
 * directly or through LoadFromDatabase, which selects by LocalId. SaveToDatabase writes a row by
 * trying an update keyed on LocalId and falling back to an insert, and CreateTableIfMissing builds
 * or extends the schema. Before writing, SaveToDatabase reloads the stored row into
 * moPristineCopy. EntityAttributesJSON then compares each field with that copy, so unless a full
 * dump is asked for, only changed attributes are emitted. Each attribute is also gated on the web
 * service version the caller passes in, and the event type travels as the integer id of
 * eEventtypeEnumerator.
 */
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
 * This the data record class which represents a row in the sql table.
 */
public class cGeocoordlog extends aDatabaseTable{

    // constants
    private final static String TAG = "cGeocoordlog";

    // Web service version
    private final static int kWEBSERVICE_MAJOR_VERSION		= 15;
    /**
     * Together with the major version this sets the lowest service version that gets most
     * attributes in EntityAttributesJSON. The check passes for 15.2 and 15.7 and for 16.0, but not
     * for 15.1; Locationid uses its own threshold.
     */
    private final static int kWEBSERVICE_MINOR_VERSION		= 2;

    /**
     * Logical name of the entity object
     */
    public final static String kNAME_OF_OBJECT = "";

    /**
     * Grouping element suffix for the webservice xml
     */
    public final static String kXML_GROUP_ELEMENT_NAME = "s";

    /**
     * Element name for a single entity record
     */
    public final static String kXML_ELEMENT_NAME = "";


    /** Pairs of column names and column types for creating the table */
    public static final String kNAME_OF_COL_Auditsessionid  = "inno_auditsessionid";    // ref:inno_auditsession
    /**
     * Every VARCHAR(36) column holds the text of a UUID, which is 36 characters with hyphens,
     * written by UUID.toString in toContentValues and read back with UUID.fromString in
     * LoadFromCursor.
     */
    private static final String kTYPE_OF_COL_Auditsessionid = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Eventtype  = "inno_eventtype";
    /**
     * Holds eEventtypeEnumerator.getEnumID(), not the enum name, so renaming a constant's label
     * does not change stored rows, but changing its id does.
     */
    private static final String kTYPE_OF_COL_Eventtype = "INTEGER";

    /**
     * Always receives the same value as the LocalId primary key, because toContentValues fills
     * both from mguidGeocoordlogid.
     */
    public static final String kNAME_OF_COL_Geocoordlogid  = "inno_geocoordlogid";
    private static final String kTYPE_OF_COL_Geocoordlogid = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Incidentid  = "inno_incidentid";    // ref:incident
    private static final String kTYPE_OF_COL_Incidentid = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Lat  = "inno_lat";
    /**
     * Declared as TEXT because toContentValues stores the BigDecimal through toPlainString, which
     * keeps the digits without exponent notation.
     */
    private static final String kTYPE_OF_COL_Lat = "TEXT";

    public static final String kNAME_OF_COL_Long  = "inno_long";
    /**
     * Same storage rule as Lat: plain decimal text in a TEXT column.
     */
    private static final String kTYPE_OF_COL_Long = "TEXT";

    public static final String kNAME_OF_COL_Mobiledeviceid  = "inno_mobiledeviceid";    // ref:inno_mobiledevice
    private static final String kTYPE_OF_COL_Mobiledeviceid = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Mobileuserid  = "inno_mobileuserid";    // ref:systemuser
    private static final String kTYPE_OF_COL_Mobileuserid = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Overriddencreatedon  = "overriddencreatedon";
    /**
     * The column is NUMERIC, but toContentValues writes the value through mDateToString and
     * LoadFromCursor reads it as a string through mStringToDate, so both sides must agree on that
     * text format.
     */
    private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";

    public static final String kNAME_OF_COL_Questionsetresultid  = "inno_questionsetresultid";    // ref:inno_questionsetresult
    private static final String kTYPE_OF_COL_Questionsetresultid = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Scanauditlogid  = "inno_scanauditlogid";    // ref:inno_scanauditlog
    private static final String kTYPE_OF_COL_Scanauditlogid = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Serviceappointmentid  = "inno_serviceappointmentid";    // ref:serviceappointment
    private static final String kTYPE_OF_COL_Serviceappointmentid = "VARCHAR(36)";

    /**
     * This reference column is sent to the service only from version 20.1 upward; see the
     * Locationid block in EntityAttributesJSON.
     */
    public static final String kNAME_OF_COL_Locationid  = "inno_locationid";    // ref:inno_location

    private static final String kTYPE_OF_COL_Locationid = "VARCHAR(36)";




    // declare available database columns for this entity, making sure we have an _id for sqlite cursor loader implementation
    protected final static String[] kALL_COLS = {
            kNAME_OF_COL_Auditsessionid, kNAME_OF_COL_Eventtype, kNAME_OF_COL_Geocoordlogid,
            kNAME_OF_COL_Incidentid, kNAME_OF_COL_Lat, kNAME_OF_COL_Long, kNAME_OF_COL_Mobiledeviceid,
            kNAME_OF_COL_Mobileuserid, kNAME_OF_COL_Overriddencreatedon, kNAME_OF_COL_Questionsetresultid,
            kNAME_OF_COL_Scanauditlogid, kNAME_OF_COL_Serviceappointmentid, kNAME_OF_COL_Locationid, "rowid _id"};



    /**
     * Fields which align to the entity attributes
     */
    public static final String kNAME_OF_FLD_Auditsessionid     = "Auditsessionid" ; // Auditsessionid
    /**
     * These attribute names are plain strings that no method in this class reads.
     */
    public static final String kNAME_OF_FLD_Eventtype          = "Eventtype" ; // Eventtype
    public static final String kNAME_OF_FLD_Geocoordlogid      = "Geocoordlogid" ; // Geocoordlogid
    public static final String kNAME_OF_FLD_Incidentid         = "Incidentid" ; // Incidentid
    public static final String kNAME_OF_FLD_Lat                = "Lat" ; // Lat
    public static final String kNAME_OF_FLD_Long               = "Long" ; // Long
    public static final String kNAME_OF_FLD_Mobiledeviceid     = "Mobiledeviceid" ; // Mobiledeviceid
    public static final String kNAME_OF_FLD_Mobileuserid       = "Mobileuserid" ; // Mobileuserid
    public static final String kNAME_OF_FLD_Overriddencreatedon= "Overriddencreatedon" ; // Overriddencreatedon
    public static final String kNAME_OF_FLD_Questionsetresultid= "Questionsetresultid" ; // Questionsetresultid
    public static final String kNAME_OF_FLD_Scanauditlogid     = "Scanauditlogid" ; // Scanauditlogid
    public static final String kNAME_OF_FLD_Serviceappointmentid= "Serviceappointmentid" ; // Serviceappointmentid

    /**
     * Which table will the sql store utilise
     */
    public static final String kNAME_OF_TABLE = "inno_geocoordlog";

    // copy of the record as it was last stored, used to send only the changed attributes
    private cGeocoordlog moPristineCopy = null;


   //                                               ******************** FIELDS ********************
    // Auditsessionid
    public UUID Auditsessionid  = null;

    // Eventtype
    public enum eEventtypeEnumerator{
        /**
         * Returned by getByEnumID and getByName when nothing matches. parseOrNull returns null
         * instead, so the lookup path decides whether an unknown value becomes UNKNOWN or null.
         */
        UNKNOWN(-1,"Unknown")
                ,LOGON(341380000,"LogOn")
                ,LOGOFF(341380001,"LogOff")
                ,TAGSCAN(341380002,"TagScan")
                ,SYNC(341380003,"Sync")
                ,AUDITSESSIONSAVE(341380004,"AuditSessionSave")
                ,QUESTIONSETRESULTSAVE(341380005,"QuestionSetResultSave")
                ,CASESTATUSUPDATE(341380006,"CaseStatusUpdate")
                ,SERVICEACTIVITYSTATUSUPDATE(341380007,"ServiceActivityStatusUpdate")
                ,AUDITEVENT(341380008,"AuditEvent")
                ,AUDITEVENTUNAVAILABLE(341380009,"AuditEvent_Unavailable")
                ,AUDITEVENTAUDITEDREMOTELY(341380010,"AuditEvent_AuditedRemotely")
        ;
        /**
         * The integer sent to the service and stored in the inno_eventtype column. Each constant
         * carries its own value, and the lookups return the first match in declaration order.
         */
        private final int mintEnumID;
        /**
         * The label used by getByName and parseOrNull. The match is exact and case-sensitive, so
         * "tagscan" does not match "TagScan".
         */
        private final String mstrName;
        eEventtypeEnumerator(int intEnumID, String strName){
            this.mintEnumID = intEnumID;
            this.mstrName = strName;
        }

        /**
         * The value that toContentValues and EntityAttributesJSON write for a non-null Eventtype.
         * For UNKNOWN this is -1.
         */
        public int getEnumID() {
            return mintEnumID;
        }
        public String getEnumIdAsString(){
            return String.valueOf(mintEnumID);
        }

        public String getName() {
            return mstrName;
        }
        /**
         * Linear search over values(). An id with no match, for example 42, gives UNKNOWN rather
         * than null, so LoadFromCursor turns an unrecognised stored integer into UNKNOWN, and a
         * later save writes -1 back to the column.
         */
        public static eEventtypeEnumerator getByEnumID(int intID){
            for(eEventtypeEnumerator e: eEventtypeEnumerator.values()){
                if(e.getEnumID() == intID) return e;
            }
            return UNKNOWN;
        }
        /**
         * Exact, case-sensitive comparison of the label. Any miss, including a different case,
         * gives UNKNOWN.
         */
        public static eEventtypeEnumerator getByName(String strName){
            for(eEventtypeEnumerator e: eEventtypeEnumerator.values()){
                if(e.getName().equals(strName)) return e;
            }
            return UNKNOWN;
        }

        /**
         * Accepts either the numeric id or the label. Empty or null text gives null straight away.
         * Text that parses as an integer is matched by id first; otherwise the label is tried. For
         * example, "341380002" and "TagScan" both give TAGSCAN, while "42" parses, finds no id and
         * no label, and yields null.
         */
        public static eEventtypeEnumerator parseOrNull(String strEnumID){
            if(TextUtils.isEmpty(strEnumID)) return null;
            //first check if the value coming in is an int
            try{
                int intID = Integer.parseInt(strEnumID);
                for(eEventtypeEnumerator e: eEventtypeEnumerator.values()){
                    if(e.getEnumID() == intID) return e;
                }
            }catch (NumberFormatException ex){
                // A label such as "TagScan" does not parse as an int, so this path is taken for
                // every name-form input before the label search below runs.
                ex.printStackTrace();
            }
            // if we haven't successfully returned then strEnumID may be a name only
            for(eEventtypeEnumerator e: eEventtypeEnumerator.values()){
                if(e.getName().equals(strEnumID)) return e;
            }
            return null;
        }
    }
    /**
     * Null means no event type is set. Both toContentValues and EntityAttributesJSON then write an
     * explicit null instead of a number.
     */
    public eEventtypeEnumerator Eventtype  = null;

    // Geocoordlogid
    private UUID mguidGeocoordlogid = UUID.randomUUID();

    // Incidentid
    public UUID Incidentid = null;

    // Lat
    public BigDecimal Lat = null;

    // Long
    public BigDecimal Long = null;

    // Mobiledeviceid
    public UUID Mobiledeviceid  = null;

    // Mobileuserid
    public UUID Mobileuserid  = null;

    // Overriddencreatedon
    public Date Overriddencreatedon  = null;

    // Questionsetresultid
    public UUID Questionsetresultid  = null;

    // Scanauditlogid
    public UUID Scanauditlogid  = null;

    // Serviceappointmentid
    public UUID Serviceappointmentid  = null;

    // Locationid
    public UUID Locationid  = null;


    /**
     * The record's local key is the Geocoordlogid itself. It starts as a fresh random UUID in the
     * field initialiser and is replaced when the record is loaded from a cursor or from a JSON
     * entity.
     */
    @Override public UUID getLocalId        (){ return mguidGeocoordlogid;}
    public UUID getGeocoordlogid            (){ return mguidGeocoordlogid;}

    /**
     * SaveToDatabase, DeleteFromDatabase and the pristine-copy lookup all key on this value.
     * Changing it after a save makes the next save match a different LocalId, so it inserts a new
     * row and leaves the old one in place.
     */
    public void setGeocoordlogid    ( UUID guidGeocoordlogId )      { mguidGeocoordlogid = guidGeocoordlogId;       }


                                                //                                                                                ******************** CONSTRUCTORS ********************

    public cGeocoordlog() {

    }

    /**
     * instantiate a record from the sql table, this assumes that the cursor is correctly populated
     */
    public cGeocoordlog(Cursor oCursor) throws ParseException {
        // Running the default constructor first gives the object a random id. LoadFromCursor then
        // overwrites it, either with the stored id or with null if the column is missing or null.
        this();
        LoadFromCursor(oCursor);
    }

    /**
     * Fills every field from the cursor's current row; the caller must have positioned it already.
     * A column that is absent from the projection and a column holding SQL NULL are treated the
     * same, and both leave the field null. Loading through a narrow projection therefore clears
     * the fields it omits.
     */
    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException  {
        //Auditsessionid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Auditsessionid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditsessionid)) == false){
            // UUID.fromString throws IllegalArgumentException if the stored text is not a valid
            // UUID, and nothing here catches it.
            Auditsessionid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditsessionid  )));
        }else{
            Auditsessionid = null;
        }

        //Eventtype
        if (oCursor.getColumnIndex(kNAME_OF_COL_Eventtype) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Eventtype)) == false){
            // Uses the lenient lookup, so an integer that matches no constant becomes UNKNOWN,
            // while a SQL NULL becomes null.
            Eventtype = eEventtypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Eventtype  )));
        }else{
            Eventtype = null;
        }

        //Geocoordlogid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Geocoordlogid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Geocoordlogid)) == false){
            // Unlike the other fields, this replaces the random id from construction. Without the
            // column, the object's local id becomes null.
            mguidGeocoordlogid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Geocoordlogid  )));
        }else{
            mguidGeocoordlogid = null;
        }

        //Incidentid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Incidentid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incidentid)) == false){
            Incidentid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incidentid  )));
        }else{
            Incidentid = null;
        }

        //Lat
        if (oCursor.getColumnIndex(kNAME_OF_COL_Lat) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Lat)) == false){
            // The TEXT value is read through getDouble, so SQLite converts it to a double before
            // it becomes a BigDecimal. The BigDecimal therefore carries the double's exact binary
            // value, which can have more digits than the stored text.
            Lat = new BigDecimal(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Lat)));
        }else{Lat = null;}

        //Long
        if (oCursor.getColumnIndex(kNAME_OF_COL_Long) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Long)) == false){
            // Read the same way as Lat: from stored text, through a double, into a BigDecimal.
            Long = new BigDecimal(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Long)));
        }else{Long = null;}

        //Mobiledeviceid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Mobiledeviceid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid)) == false){
            Mobiledeviceid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid  )));
        }else{
            Mobiledeviceid = null;
        }

        //Mobileuserid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Mobileuserid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobileuserid)) == false){
            Mobileuserid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobileuserid  )));
        }else{
            Mobileuserid = null;
        }

        //Overriddencreatedon
        if (oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)) == false){
            // mStringToDate may throw ParseException, which propagates out of LoadFromCursor and
            // out of both LoadFromDatabase overloads.
            Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon  )));
        }else{
            Overriddencreatedon = null;
        }

        //Questionsetresultid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Questionsetresultid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresultid)) == false){
            Questionsetresultid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresultid  )));
        }else{
            Questionsetresultid = null;
        }

        //Scanauditlogid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Scanauditlogid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scanauditlogid)) == false){
            Scanauditlogid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scanauditlogid  )));
        }else{
            Scanauditlogid = null;
        }

        //Serviceappointmentid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Serviceappointmentid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Serviceappointmentid)) == false){
            Serviceappointmentid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Serviceappointmentid  )));
        }else{
            Serviceappointmentid = null;
        }

        //Locationid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Locationid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationid)) == false){
            Locationid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationid  )));
        }else{
            Locationid = null;
        }
    }

    /**
     * Builds a ContentValues holding every column, with an explicit null for each unset field. The
     * update in SaveToDatabase therefore overwrites all columns rather than only the ones that are
     * set.
     */
    protected ContentValues toContentValues(){
        ContentValues oCV = new ContentValues();
        // LocalId, the primary key created in CreateTableIfMissing, is not a listed column
        // constant. It is filled from the same UUID as inno_geocoordlogid, so the two stay equal
        // for rows written here.
        if (mguidGeocoordlogid == null) oCV.putNull("LocalId" );
        else oCV.put("LocalId", mguidGeocoordlogid.toString());
        // Auditsessionid has a record dependency
        if (Auditsessionid == null) oCV.putNull(kNAME_OF_COL_Auditsessionid );
        else oCV.put(kNAME_OF_COL_Auditsessionid, Auditsessionid.toString());

        // Eventtype is stored as its enumeration value
        if (Eventtype == null) oCV.putNull(kNAME_OF_COL_Eventtype );
        else oCV.put(kNAME_OF_COL_Eventtype, Eventtype.getEnumID());

        // Geocoordlogid
        if (mguidGeocoordlogid == null) oCV.putNull(kNAME_OF_COL_Geocoordlogid );
        else oCV.put(kNAME_OF_COL_Geocoordlogid, mguidGeocoordlogid.toString());

        // Incidentid has a record dependency
        if (Incidentid == null) oCV.putNull(kNAME_OF_COL_Incidentid );
        else oCV.put(kNAME_OF_COL_Incidentid, Incidentid.toString());

        // Lat  is a TEXT FIELD
        if (Lat == null) oCV.putNull(kNAME_OF_COL_Lat );
        else oCV.put(kNAME_OF_COL_Lat, Lat.toPlainString());

        // Long  is a TEXT FIELD
        if (Long == null) oCV.putNull(kNAME_OF_COL_Long );
        else oCV.put(kNAME_OF_COL_Long, Long.toPlainString());

        // Mobiledeviceid has a record dependency
        if (Mobiledeviceid == null) oCV.putNull(kNAME_OF_COL_Mobiledeviceid );
        else oCV.put(kNAME_OF_COL_Mobiledeviceid, Mobiledeviceid.toString());

        // Mobileuserid has a record dependency
        if (Mobileuserid == null) oCV.putNull(kNAME_OF_COL_Mobileuserid );
        else oCV.put(kNAME_OF_COL_Mobileuserid, Mobileuserid.toString());

        // Overriddencreatedon
        if (Overriddencreatedon == null) oCV.putNull(kNAME_OF_COL_Overriddencreatedon );
        else oCV.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(Overriddencreatedon));

        // Questionsetresultid has a record dependency
        if (Questionsetresultid == null) oCV.putNull(kNAME_OF_COL_Questionsetresultid );
        else oCV.put(kNAME_OF_COL_Questionsetresultid, Questionsetresultid.toString());

        // Scanauditlogid has a record dependency
        if (Scanauditlogid == null) oCV.putNull(kNAME_OF_COL_Scanauditlogid );
        else oCV.put(kNAME_OF_COL_Scanauditlogid, Scanauditlogid.toString());

        // Serviceappointmentid has a record dependency
        if (Serviceappointmentid == null) oCV.putNull(kNAME_OF_COL_Serviceappointmentid );
        else oCV.put(kNAME_OF_COL_Serviceappointmentid, Serviceappointmentid.toString());

        // Locationid has a record dependency
        if (Locationid == null) oCV.putNull(kNAME_OF_COL_Locationid );
        else oCV.put(kNAME_OF_COL_Locationid, Locationid.toString());

        // The map has fourteen keys: LocalId plus the thirteen entity columns.
        return oCV;
    }


    /**
     * Returns INSERT when no row with this LocalId existed and the insert succeeded, UPDATE when
     * at least one row matched, and UNKNOWN when insert reports -1. insertOrThrow throws
     * SQLException instead of returning -1 for most failures, and a duplicate key there surfaces
     * as an exception.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
        // this sets a copy of this object in its stored state, to support delta based updates
        cGeocoordlog oPristine = new cGeocoordlog();
        // The stored row must be read before the update below overwrites it. Otherwise
        // moPristineCopy would equal the new values and EntityAttributesJSON would see no changes.
        // A null id or a missing row leaves the copy null, which makes every attribute count as
        // changed.
        if(mguidGeocoordlogid != null && oPristine.LoadFromDatabase(mguidGeocoordlogid, oDatabase)){
            // The copy is kept on this object and used only by EntityAttributesJSON. Two saves in
            // a row leave the copy at the state before the second save, not the first.
            moPristineCopy = oPristine;
        }else moPristineCopy = null;
        // The values are built after the pristine load, since LoadFromDatabase runs LoadFromCursor
        // on the separate oPristine object and leaves this object's fields alone.
        ContentValues oCV = this.toContentValues();
        //Try to update the record..
        int update = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oCV, "LocalId=?", new String[]{String.valueOf(mguidGeocoordlogid)}, SQLiteDatabase.CONFLICT_IGNORE);
        // A count of 0 means no row has this LocalId. An update that matched a row but changed
        // nothing still returns 1 and is reported as UPDATE.
        if(update < 1){
            //..if it failed try and insert it
            if(oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oCV) >= 0){
                //..if it inserted lets say so
                return eSyncOperationType.INSERT;
            }else{
                // or say we don't have a new operation
                return eSyncOperationType.UNKNOWN;
            }
        }else return eSyncOperationType.UPDATE;
    }

    /**
     * Deletes by LocalId and returns true only when at least one row was removed. Repeating the
     * delete therefore returns false.
     */
    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
        return oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(this.mguidGeocoordlogid)}) > 0;
    }

    /**
     * guidLocalId must not be null, because its toString is called while the query arguments are
     * built. The cursor is handed to the overload below, which closes it.
     */
    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
        // A null projection selects all columns, so LoadFromCursor finds every column it looks
        // for, and no field is cleared just because it was left out of the query.
        Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?",new String[]{guidLocalId.toString()}, null, null,null);
        return LoadFromDatabase(oCursor);
    }

    /**
     * Loads the first row only and closes the cursor in every case, including when LoadFromCursor
     * throws. It returns false for a null or empty cursor, and then this object's fields are left
     * unchanged.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
        try {
            if (oCursor != null && oCursor.getCount() != 0){
                // moveToFirst is needed because a fresh cursor sits before the first row. Reading
                // a column without it would fail.
                oCursor.moveToFirst();
                if (!oCursor.isAfterLast()) {
                    LoadFromCursor(oCursor);
                    return true;
                }
            }
            return false;
        } finally {
            // Closing here makes this method own the cursor. Callers must not use it afterwards.
            if (oCursor != null) oCursor.close();
        }
    }

    /**
     * Returns the shared static array itself, so a caller that changes an element changes it for
     * every later caller.
     */
    @Override
    public String[] getAllColumns() {
        return kALL_COLS;
    }

    /**
     * Fills the record from one service entity. The "id" key is required, since getString throws
     * JSONException when it is absent, and it becomes the local id. The inno_geocoordlogid
     * attribute itself is not read, so the local id always comes from "id".
     */
    @Override
    protected void LoadFromEntity(JSONObject oOrganizationResponce) throws JSONException, ParseException {
		 // UUID.fromString throws IllegalArgumentException if the id text is not a valid UUID,
		 // leaving the fields loaded so far unchanged.
		 mguidGeocoordlogid = UUID.fromString(oOrganizationResponce.getString("id"));
		 Auditsessionid =  mGetAttributeValueUUID(oOrganizationResponce, kNAME_OF_COL_Auditsessionid );
		 // Goes through parseOrNull, so the service may send the event type either as its numeric
		 // id or as its label. Anything unmatched becomes null here, whereas LoadFromCursor would
		 // give UNKNOWN.
		 Eventtype =  eEventtypeEnumerator.parseOrNull(mGetAttributeValueString(oOrganizationResponce, kNAME_OF_COL_Eventtype ));
		 Incidentid =  mGetAttributeValueUUID(oOrganizationResponce, kNAME_OF_COL_Incidentid );
		 // The BigDecimal comes from the helper directly, not through a double as in
		 // LoadFromCursor.
		 Lat =  mGetAttributeValueBigDecimal(oOrganizationResponce, kNAME_OF_COL_Lat );
		 Long =  mGetAttributeValueBigDecimal(oOrganizationResponce, kNAME_OF_COL_Long );
		 Mobiledeviceid =  mGetAttributeValueUUID(oOrganizationResponce, kNAME_OF_COL_Mobiledeviceid );
		 Mobileuserid =  mGetAttributeValueUUID(oOrganizationResponce, kNAME_OF_COL_Mobileuserid );
		 Overriddencreatedon =  mGetAttributeValueDate(oOrganizationResponce, kNAME_OF_COL_Overriddencreatedon );
		 Questionsetresultid =  mGetAttributeValueUUID(oOrganizationResponce, kNAME_OF_COL_Questionsetresultid );
		 Scanauditlogid =  mGetAttributeValueUUID(oOrganizationResponce, kNAME_OF_COL_Scanauditlogid );
		 Serviceappointmentid =  mGetAttributeValueUUID(oOrganizationResponce, kNAME_OF_COL_Serviceappointmentid );
		 Locationid =  mGetAttributeValueUUID(oOrganizationResponce, kNAME_OF_COL_Locationid );
    }

    /**
     * Appends attribute JSON for this record to the builder. With blnFullDump false, a field is
     * written only when moPristineCopy is null or when mEqual reports that the field differs from
     * the copy, so SaveToDatabase should run before this to get a delta. Each field is then also
     * gated on the caller's service version.
     */
    @Override
    public void EntityAttributesJSON(StringBuilder oOrganizationParentResponce, boolean blnFullDump, int intWebServiceMajorVersion, int intWebServiceMinorVersion) {//NO_UCD
		//Auditsessionid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Auditsessionid, Auditsessionid) ){
			// Passes when the caller's version is at least 15.2. For example, 15.1 is skipped,
			// while 15.2 and 16.0 are written. On older services the attribute is omitted
			// altogether rather than sent as null.
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Auditsessionid == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Auditsessionid );
				} else {
					// References are written through mJsonFormatEntityRef together with the target
					// entity name, unlike plain values such as Lat, which use mJsonFormatAttr.
					mJsonFormatEntityRef(oOrganizationParentResponce,kNAME_OF_COL_Auditsessionid, Auditsessionid.toString(), "inno_auditsession");
				}
			}
		}

		//Eventtype
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Eventtype, Eventtype) ){
			// Same 15.2 threshold as the other attributes except Locationid.
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Eventtype == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Eventtype );
				} else {
					// The number is sent as its string form, for example "341380002" for TAGSCAN.
					mJsonFormatNumberAttr(oOrganizationParentResponce, kNAME_OF_COL_Eventtype , String.valueOf(Eventtype.getEnumID()));
				}
			}
		}

		//Geocoordlogid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.getGeocoordlogid(), getGeocoordlogid()) ){
			// The id is compared through the getters, since it is a private field rather than a
			// public one.
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(getGeocoordlogid() == null){
					mJsonFormatAttr(oOrganizationParentResponce, kNAME_OF_COL_Geocoordlogid , "00000000-0000-0000-0000-000000000000");
				} else {
					mJsonFormatAttr(oOrganizationParentResponce,kNAME_OF_COL_Geocoordlogid, getGeocoordlogid().toString());
				}
			}
		}

		//Incidentid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Incidentid, Incidentid) ){
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Incidentid == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Incidentid );
				} else {
					mJsonFormatEntityRef(oOrganizationParentResponce,kNAME_OF_COL_Incidentid, Incidentid.toString(), "incident");
				}
			}
		}

		//Lat
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Lat, Lat) ){
			// The version gate is the same as for the other attributes.
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Lat == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce,kNAME_OF_COL_Lat);
				} else {
					// Truncates to ten decimal places toward zero before sending. For example,
					// 51.12345678912 is sent as 51.1234567891 and -0.12345678919 as -0.1234567891.
					// Values with fewer places are padded with zeros, so 51.5 becomes
					// 51.5000000000.
					mJsonFormatAttr(oOrganizationParentResponce,kNAME_OF_COL_Lat,Lat.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
				}
			}
		}

		//Long
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Long, Long) ){
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Long == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce,kNAME_OF_COL_Long);
				} else {
					// Same truncation as Lat: ten places, rounded toward zero.
					mJsonFormatAttr(oOrganizationParentResponce,kNAME_OF_COL_Long,Long.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
				}
			}
		}

		//Mobiledeviceid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Mobiledeviceid, Mobiledeviceid) ){
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Mobiledeviceid == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Mobiledeviceid );
				} else {
					mJsonFormatEntityRef(oOrganizationParentResponce,kNAME_OF_COL_Mobiledeviceid, Mobiledeviceid.toString(), "inno_mobiledevice");
				}
			}
		}

		//Mobileuserid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Mobileuserid, Mobileuserid) ){
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Mobileuserid == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Mobileuserid );
				} else {
					mJsonFormatEntityRef(oOrganizationParentResponce,kNAME_OF_COL_Mobileuserid, Mobileuserid.toString(), "systemuser");
				}
			}
		}

		//Overriddencreatedon
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon) ){
			// The version gate is the same as for the other attributes.
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Overriddencreatedon == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Overriddencreatedon );
				} else {
					// The date is sent through mDateToStringISO_Z, a different formatter from the
					// mDateToString used for the database column.
					mJsonFormatAttr(oOrganizationParentResponce,kNAME_OF_COL_Overriddencreatedon, mDateToStringISO_Z(Overriddencreatedon));
				}
			}
		}

		//Questionsetresultid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Questionsetresultid, Questionsetresultid) ){
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Questionsetresultid == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Questionsetresultid );
				} else {
					mJsonFormatEntityRef(oOrganizationParentResponce,kNAME_OF_COL_Questionsetresultid, Questionsetresultid.toString(), "inno_questionsetresult");
				}
			}
		}

		//Scanauditlogid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Scanauditlogid, Scanauditlogid) ){
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Scanauditlogid == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Scanauditlogid );
				} else {
					mJsonFormatEntityRef(oOrganizationParentResponce,kNAME_OF_COL_Scanauditlogid, Scanauditlogid.toString(), "inno_scanauditlog");
				}
			}
		}

		//Serviceappointmentid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Serviceappointmentid, Serviceappointmentid) ){
			if((intWebServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && intWebServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION) || intWebServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION ){
				if(Serviceappointmentid == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Serviceappointmentid );
				} else {
					mJsonFormatEntityRef(oOrganizationParentResponce,kNAME_OF_COL_Serviceappointmentid, Serviceappointmentid.toString(), "serviceappointment");
				}
			}
		}

		//Locationid
		if(blnFullDump || moPristineCopy == null || !mEqual(moPristineCopy.Locationid, Locationid) ){
			// Unlike every other attribute, this one uses a fixed 20.1 threshold instead of the
			// class constants. It is written for 20.1, 20.5 and 21.0, but skipped for 20.0 and for
			// any 15.x or 19.x caller.
			if((intWebServiceMajorVersion == 20 && intWebServiceMinorVersion >= 1) || intWebServiceMajorVersion > 20 ){
				if(Locationid == null){
					mJsonFormatAttrNULL(oOrganizationParentResponce, kNAME_OF_COL_Locationid );
				} else {
					mJsonFormatEntityRef(oOrganizationParentResponce,kNAME_OF_COL_Locationid, Locationid.toString(), "inno_location");
				}
			}
		}

    }


    /**
     * Delegates to the shared cDatabaseManager instance, passing a new empty record for it to
     * fill, and casts the returned object back. Any failure there surfaces as Exception.
     */
    public static cGeocoordlog Load(UUID guidLocalId, Context oContext) throws Exception {
        // Fetch the object through the database manager
        return (cGeocoordlog)cDatabaseManager.getInstance().Load(guidLocalId, new cGeocoordlog(),oContext);
    }


    /**
     * Creates the table when sqlite_master has no entry for it. Otherwise it reads the existing
     * column list and adds any listed column that is missing. Existing columns are never dropped
     * or retyped, so changing a kTYPE_OF_COL value affects only newly created tables and newly
     * added columns.
     */
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) { // NO_UCD
        // Create the table if it does not exist, otherwise add any missing columns
        Cursor oTable = null;
        try {
            oTable = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
                    new String[]{kNAME_OF_TABLE});
            // The cursor is checked for null before getCount, so a null result is handled on the
            // create path as well.
            if (oTable == null || oTable.getCount() == 0){
                Log.d(TAG, "Table does not exist");
                // The cursor is closed and set to null before the DDL runs. The finally block then
                // has nothing left to close on this path.
                if(oTable != null) oTable.close();
                oTable = null;
                // LocalId is the only primary key and the only column not drawn from the
                // constants. The columns are created in a different order from kALL_COLS, which is
                // harmless because every read looks columns up by name.
                oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " ("
                        + "LocalId" + " VARCHAR(36) PRIMARY KEY "
                        // Geocoordlogid
                        + ", " + kNAME_OF_COL_Geocoordlogid + " " + kTYPE_OF_COL_Geocoordlogid
                        // Auditsessionid
                        + ", " + kNAME_OF_COL_Auditsessionid + " " + kTYPE_OF_COL_Auditsessionid + "  "
                        // Eventtype
                        + ", " + kNAME_OF_COL_Eventtype + " " + kTYPE_OF_COL_Eventtype + "  "
                        // Incidentid
                        + ", " + kNAME_OF_COL_Incidentid + " " + kTYPE_OF_COL_Incidentid + "  "
                        // Lat
                        + ", " + kNAME_OF_COL_Lat + " " + kTYPE_OF_COL_Lat + "  "
                        // Long
                        + ", " + kNAME_OF_COL_Long + " " + kTYPE_OF_COL_Long + "  "
                        // Mobiledeviceid
                        + ", " + kNAME_OF_COL_Mobiledeviceid + " " + kTYPE_OF_COL_Mobiledeviceid + "  "
                        // Mobileuserid
                        + ", " + kNAME_OF_COL_Mobileuserid + " " + kTYPE_OF_COL_Mobileuserid + "  "
                        // Overriddencreatedon
                        + ", " + kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon + "  "
                        // Questionsetresultid
                        + ", " + kNAME_OF_COL_Questionsetresultid + " " + kTYPE_OF_COL_Questionsetresultid + "  "
                        // Scanauditlogid
                        + ", " + kNAME_OF_COL_Scanauditlogid + " " + kTYPE_OF_COL_Scanauditlogid + "  "
                        // Serviceappointmentid
                        + ", " + kNAME_OF_COL_Serviceappointmentid + " " + kTYPE_OF_COL_Serviceappointmentid + "  "
                        // Locationid
                        + ", " + kNAME_OF_COL_Locationid + " " + kTYPE_OF_COL_Locationid + "  "
                        + ")");
            } else {
                // Table exists, verify columns exist and create any that do not exist
                oTable.close();
                oTable = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);

                // With no column information there is nothing to compare against, so no column is
                // added.
                if(oTable != null && oTable.getCount() > 0) {
                    // Validate each column
                    // Auditsessionid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Auditsessionid, kTYPE_OF_COL_Auditsessionid);
                    // Eventtype
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Eventtype, kTYPE_OF_COL_Eventtype);
                    // Geocoordlogid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Geocoordlogid, kTYPE_OF_COL_Geocoordlogid);
                    // Incidentid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Incidentid, kTYPE_OF_COL_Incidentid);
                    // Lat
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Lat, kTYPE_OF_COL_Lat);
                    // Long
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Long, kTYPE_OF_COL_Long);
                    // Mobiledeviceid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Mobiledeviceid, kTYPE_OF_COL_Mobiledeviceid);
                    // Mobileuserid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Mobileuserid, kTYPE_OF_COL_Mobileuserid);
                    // Overriddencreatedon
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
                    // Questionsetresultid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Questionsetresultid, kTYPE_OF_COL_Questionsetresultid);
                    // Scanauditlogid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Scanauditlogid, kTYPE_OF_COL_Scanauditlogid);
                    // Serviceappointmentid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Serviceappointmentid, kTYPE_OF_COL_Serviceappointmentid);
                    // Locationid
                    mCreateColumnIfMissing(oDatabase, oTable, kNAME_OF_TABLE, kNAME_OF_COL_Locationid, kTYPE_OF_COL_Locationid);
                }
            }
        } finally {
            // This closes whichever cursor is still open, whether the method ends normally or
            // through an exception from execSQL or mCreateColumnIfMissing.
            if(oTable != null) oTable.close();
        }
    }

	/**
	 * Returns the table name, which also serves as the entity's logical name.
	 */
	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}

	/**
	 * These accessors expose 15 and 2, the same pair that gates most attributes in
	 * EntityAttributesJSON. They do not reflect the separate 20.1 gate on Locationid.
	 */
	@Override
	protected int getWSMajorVersion() {
		return kWEBSERVICE_MAJOR_VERSION;
	}

	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}

    /**
     * Return the uri address for the content provider
     */
    public static Uri DataUri(Context oContext) {
        // The URI is built by cContentProvider from the context and the table name, so it changes
        // with kNAME_OF_TABLE.
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }


}
