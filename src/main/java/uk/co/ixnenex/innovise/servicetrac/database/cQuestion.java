/*
 * Maps one question record between an SQLite table, Android cursors and JSON entities. Rows come
 * in through LoadFromCursor, either directly or through the LoadFromDatabase overloads that query
 * by LocalId and close the cursor. They go out through toContentValues and SaveToDatabase, which
 * updates by LocalId and inserts when no row was changed. Before writing, SaveToDatabase reloads
 * the stored row into moPristineCopy, and EntityAttributesJSON compares against that copy so a
 * non-full payload carries only attributes that differ from it. LoadFromEntity fills the fields
 * from a JSON entity, and CreateTableIfMissing builds the table or passes each expected column to
 * mCreateColumnIfMissing.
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
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * Table class for the inno_question table, built on aDatabaseTable. The question id also serves as
 * the LocalId primary key, so one UUID keys both the local row and the inno_questionid column.
 */
public class cQuestion extends aDatabaseTable {

    private static final String TAG = "cQuestion";

    /**
     * Answer types keyed by integer option codes. UNKNOWN (-1) is what getByEnumID and getByName
     * return when nothing matches, but parseOrNull returns null in that case.
     */
    public enum eAnswertypeEnumerator {
        UNKNOWN(-1, "Unknown"),
        SCORE(341380000, "Score"),
        TEXT(341380001, "Text"),
        DATE(341380002, "Date"),
        NUMBER(341380003, "Number"),
        LONGTEXT(341380004, "LongText"),
        HEADING(341380005, "Heading"),
        IMAGE(341380007, "Image"),
        SCAN(341380008, "Scan" ),
        CONDITIONAlSCORE(341380009, "ConditionalScore"),
        SIGNATURE(341380010, "Signature");

        private final int mintEnumID;
        private final String mstrName;

        private eAnswertypeEnumerator(int intEnumID, String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID(){
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName(){
            return mstrName;
        }

        /**
         * Scans every constant linearly and returns the first whose code equals the argument, or
         * UNKNOWN if none does. For example, 341380005 gives HEADING, and 341380006, which no
         * constant uses, gives UNKNOWN.
         */
        public static eAnswertypeEnumerator getByEnumID(int intEnumID) {
            eAnswertypeEnumerator enumResult = UNKNOWN;
            for (eAnswertypeEnumerator enumItem: values()) {
                if (enumItem.getEnumID() == intEnumID) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        /**
         * Matches names exactly and case-sensitively, so "text" gives UNKNOWN, not TEXT. A null
         * argument matches nothing, because equals(null) is false, so it also yields UNKNOWN.
         */
        public static eAnswertypeEnumerator getByName(String strName) {
            eAnswertypeEnumerator enumResult = UNKNOWN;
            for (eAnswertypeEnumerator enumItem: values()) {
                if (enumItem.getName().equals(strName)) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        /**
         * Accepts either the numeric code or the exact name, and tries the code first. "341380001"
         * gives TEXT directly. "Text" fails to parse as a number, then matches by name. "5" parses
         * but matches no code or name, so the result is null.
         */
        public static eAnswertypeEnumerator parseOrNull(String strValue) {
            if (TextUtils.isEmpty(strValue)) {
                return null;
            }

            int intEnumID;

            try {
                // Throws NumberFormatException for any non-numeric text, including names such as
                // "Score", which sends control to the catch block.
                intEnumID = Integer.parseInt(strValue);
                for (eAnswertypeEnumerator enumItem: eAnswertypeEnumerator.values()) {
                    if (enumItem.getEnumID() == intEnumID) {
                        return enumItem;
                    }
                }
            } catch (NumberFormatException oError) {
                // The exception is only printed, and execution falls through to the name search
                // below, so a name that is not a number still resolves.
                oError.printStackTrace();
            }

            // Also reached when the text was a valid integer that matched no code, so a numeric
            // string can still match only if some constant's name equals it.
            for (eAnswertypeEnumerator enumItem: eAnswertypeEnumerator.values()) {
                if (enumItem.getName().equals(strValue)) {
                    return enumItem;
                }
            }

            // Returns null rather than UNKNOWN, so callers such as LoadFromEntity store null for
            // unrecognised values.
            return null;
        }

    }

    /**
     * Image source options. The fallback constant is UNKNOW (-1), spelled as it stands. It is
     * listed last, but lookups return it only on a miss, so its position does not matter.
     */
    public enum eImageSourceEnumerator {
        CAMERAANDGALLERY(341380000, "CameraandGallery"),
        CAMERAONLY(341380001,"Cameraonly"),
        GALLERYONLY(341380002, "Galleryonly"),
        UNKNOW(-1, "Unknow");

        private final int mintEnumID;
        private final String mstrName;

        private eImageSourceEnumerator(int intEnumID, String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID(){
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName(){
            return mstrName;
        }

        /**
         * Same linear code lookup as the other enums: the first match wins, and a miss gives
         * UNKNOW.
         */
        public static eImageSourceEnumerator getByEnumID(int intEnumID) {
            eImageSourceEnumerator enumResult = UNKNOW;
            for (eImageSourceEnumerator enumItem: values()) {
                if (enumItem.getEnumID() == intEnumID) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        public static eImageSourceEnumerator getByName(String strName) {
            eImageSourceEnumerator enumResult = UNKNOW;
            for (eImageSourceEnumerator enumItem: values()) {
                if (enumItem.getName().equals(strName)) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        /**
         * Same two-step parse as the answer-type enum: numeric code first, then exact name, and
         * null when the input is empty or nothing matches.
         */
        public static eImageSourceEnumerator parseOrNull(String strValue) {
            if (TextUtils.isEmpty(strValue)) {
                return null;
            }

            int intEnumID;

            try {
                intEnumID = Integer.parseInt(strValue);
                for (eImageSourceEnumerator enumItem: eImageSourceEnumerator.values()) {
                    if (enumItem.getEnumID() == intEnumID) {
                        return enumItem;
                    }
                }
            } catch (NumberFormatException oError) {
                oError.printStackTrace();
            }

            for (eImageSourceEnumerator enumItem: eImageSourceEnumerator.values()) {
                if (enumItem.getName().equals(strValue)) {
                    return enumItem;
                }
            }

            return null;
        }

    }

    /**
     * Three-way setting with the codes OPTIONAL, YES and NO. The same three codes are used by the
     * photo enum, so a raw code alone does not say which enum it belongs to.
     */
    public enum eAttachnoteEnumerator {
        UNKNOWN(-1, "Unknown"),
        OPTIONAL(341380000, "Optional"),
        YES(341380001, "Yes"),
        NO(341380002, "No");

        private final int mintEnumID;
        private final String mstrName;

        private eAttachnoteEnumerator(int intEnumID, String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID(){
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName(){
            return mstrName;
        }

        /**
         * Returns UNKNOWN for any code outside the three listed. For example, 341380003 gives
         * UNKNOWN.
         */
        public static eAttachnoteEnumerator getByEnumID(int intEnumID) {
            eAttachnoteEnumerator enumResult = UNKNOWN;
            for (eAttachnoteEnumerator enumItem: values()) {
                if (enumItem.getEnumID() == intEnumID) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        public static eAttachnoteEnumerator getByName(String strName) {
            eAttachnoteEnumerator enumResult = UNKNOWN;
            for (eAttachnoteEnumerator enumItem: values()) {
                if (enumItem.getName().equals(strName)) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        /**
         * An empty or null string returns null immediately, because TextUtils.isEmpty treats both
         * as empty.
         */
        public static eAttachnoteEnumerator parseOrNull(String strValue) {
            if (TextUtils.isEmpty(strValue)) {
                return null;
            }

            int intEnumID;

            try {
                intEnumID = Integer.parseInt(strValue);
                for (eAttachnoteEnumerator enumItem: eAttachnoteEnumerator.values()) {
                    if (enumItem.getEnumID() == intEnumID) {
                        return enumItem;
                    }
                }
            } catch (NumberFormatException oError) {
                oError.printStackTrace();
            }

            for (eAttachnoteEnumerator enumItem: eAttachnoteEnumerator.values()) {
                if (enumItem.getName().equals(strValue)) {
                    return enumItem;
                }
            }

            return null;
        }

    }

    /**
     * Mirrors eAttachnoteEnumerator code for code, but it is a distinct type, so values of the two
     * enums never compare equal.
     */
    public enum eAttachphotoEnumerator {
        UNKNOWN(-1, "Unknown"),
        OPTIONAL(341380000, "Optional"),
        YES(341380001, "Yes"),
        NO(341380002, "No");

        private final int mintEnumID;
        private final String mstrName;

        private eAttachphotoEnumerator(int intEnumID, String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID(){
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName(){
            return mstrName;
        }

        /**
         * Same lookup as the note enum: a linear scan that returns UNKNOWN on a miss.
         */
        public static eAttachphotoEnumerator getByEnumID(int intEnumID) {
            eAttachphotoEnumerator enumResult = UNKNOWN;
            for (eAttachphotoEnumerator enumItem: values()) {
                if (enumItem.getEnumID() == intEnumID) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        public static eAttachphotoEnumerator getByName(String strName) {
            eAttachphotoEnumerator enumResult = UNKNOWN;
            for (eAttachphotoEnumerator enumItem: values()) {
                if (enumItem.getName().equals(strName)) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        public static eAttachphotoEnumerator parseOrNull(String strValue) {
            if (TextUtils.isEmpty(strValue)) {
                return null;
            }

            int intEnumID;

            try {
                intEnumID = Integer.parseInt(strValue);
                for (eAttachphotoEnumerator enumItem: eAttachphotoEnumerator.values()) {
                    if (enumItem.getEnumID() == intEnumID) {
                        return enumItem;
                    }
                }
            } catch (NumberFormatException oError) {
                oError.printStackTrace();
            }

            for (eAttachphotoEnumerator enumItem: eAttachphotoEnumerator.values()) {
                if (enumItem.getName().equals(strValue)) {
                    return enumItem;
                }
            }

            return null;
        }

    }

    /**
     * State codes are small integers (0 and 1), unlike the large option codes of the other enums.
     * UNKNOWN stays at -1.
     */
    public enum eStatecodeEnumerator {
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        INACTIVE(1, "Inactive");

        private final int mintEnumID;
        private final String mstrName;

        private eStatecodeEnumerator(int intEnumID, String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID(){
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName(){
            return mstrName;
        }

        public static eStatecodeEnumerator getByEnumID(int intEnumID) {
            eStatecodeEnumerator enumResult = UNKNOWN;
            for (eStatecodeEnumerator enumItem: values()) {
                if (enumItem.getEnumID() == intEnumID) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        public static eStatecodeEnumerator getByName(String strName) {
            eStatecodeEnumerator enumResult = UNKNOWN;
            for (eStatecodeEnumerator enumItem: values()) {
                if (enumItem.getName().equals(strName)) {
                    enumResult = enumItem;
                    break;
                }
            }
            return enumResult;
        }

        /**
         * For example, "0" gives ACTIVE through the numeric path, "Inactive" gives INACTIVE
         * through the name path, and "2" gives null.
         */
        public static eStatecodeEnumerator parseOrNull(String strValue) {
            if (TextUtils.isEmpty(strValue)) {
                return null;
            }

            int intEnumID;

            try {
                intEnumID = Integer.parseInt(strValue);
                for (eStatecodeEnumerator enumItem: eStatecodeEnumerator.values()) {
                    if (enumItem.getEnumID() == intEnumID) {
                        return enumItem;
                    }
                }
            } catch (NumberFormatException oError) {
                oError.printStackTrace();
            }

            for (eStatecodeEnumerator enumItem: eStatecodeEnumerator.values()) {
                if (enumItem.getName().equals(strValue)) {
                    return enumItem;
                }
            }

            return null;
        }

    }


    /**
     * Resolves the content-provider URI for this table by its table name, so provider callers and
     * the SQLite code address the same inno_question table.
     */
    public static Uri DataUri(Context oContext) {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }


    public static final String kNAME_OF_OBJECT = "";
	public static final String kNAME_OF_TABLE = "inno_question";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";
	public static final String kXML_ELEMENT_NAME = "";
    /**
     * Both versions are 0 and are returned by getWSMajorVersion and getWSMinorVersion.
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

	public static final String kNAME_OF_FLD_Answertype= "Answertype";
	public static final String kNAME_OF_FLD_Attachnote= "Attachnote";
	public static final String kNAME_OF_FLD_Attachphoto= "Attachphoto";
	public static final String kNAME_OF_FLD_Group= "Group";
	public static final String kNAME_OF_FLD_Longname= "Longname";
	public static final String kNAME_OF_FLD_Mandatory= "Mandatory";
	public static final String kNAME_OF_FLD_Name= "Name";
	public static final String kNAME_OF_FLD_Order= "Order";
	public static final String kNAME_OF_FLD_Ownerid= "Ownerid";
	public static final String kNAME_OF_FLD_Question_answerid= "Question_answerid";
	public static final String kNAME_OF_FLD_Question_answersetid= "Question_answersetid";
	public static final String kNAME_OF_FLD_Question_failuresetid= "Question_failuresetid";
	public static final String kNAME_OF_FLD_Question_questionsetid= "Question_questionsetid";
	public static final String kNAME_OF_FLD_Question_teamid= "Question_teamid";
	public static final String kNAME_OF_FLD_Questionid= "Questionid";
	public static final String kNAME_OF_FLD_Statecode= "Statecode";
	public static final String kNAME_OF_FLD_Weight= "Weight";


    /**
     * These strings serve as SQLite column names and also as JSON attribute names in
     * LoadFromEntity and EntityAttributesJSON, so renaming one changes both the schema and the
     * wire format.
     */
    public static final String kNAME_OF_COL_Answertype = "inno_answertype";
    public static final String kNAME_OF_COL_Imagesource = "inno_imagesource";
    public static final String kNAME_OF_COL_Attachnote = "inno_attachnote";
    public static final String kNAME_OF_COL_Attachphoto = "inno_attachphoto";
    public static final String kNAME_OF_COL_Group = "inno_group";
    public static final String kNAME_OF_COL_Longname = "inno_longname";
    public static final String kNAME_OF_COL_Mandatory = "inno_mandatory";
    public static final String kNAME_OF_COL_Name = "inno_name";
    public static final String kNAME_OF_COL_Order = "inno_order";
    public static final String kNAME_OF_COL_Ownerid = "ownerid";
    public static final String kNAME_OF_COL_Question_answerid = "inno_question_answerid";
    public static final String kNAME_OF_COL_Question_answersetid = "inno_question_answersetid";
    public static final String kNAME_OF_COL_Question_failuresetid = "inno_question_failuresetid";
    public static final String kNAME_OF_COL_Question_questionsetid = "inno_question_questionsetid";
    public static final String kNAME_OF_COL_Question_teamid = "inno_question_teamid";
    public static final String kNAME_OF_COL_Questionid = "inno_questionid";
    public static final String kNAME_OF_COL_Statecode = "statecode";
    public static final String kNAME_OF_COL_Weight = "inno_weight";

	/**
	 * SQL types used both in CREATE TABLE and when adding missing columns to an existing table.
	 * Weight is TEXT because toContentValues stores it through toPlainString.
	 */
	private static final String kTYPE_OF_COL_Answertype = "INTEGER"; 
	private static final String kTYPE_OF_COL_Imagesource = "INTEGER"; 
	private static final String kTYPE_OF_COL_Attachnote = "INTEGER"; 
	private static final String kTYPE_OF_COL_Attachphoto = "INTEGER"; 
	private static final String kTYPE_OF_COL_Group = "TEXT"; 
	private static final String kTYPE_OF_COL_Longname = "TEXT"; 
	private static final String kTYPE_OF_COL_Mandatory = "NUMERIC"; 
	private static final String kTYPE_OF_COL_Name = "TEXT"; 
	private static final String kTYPE_OF_COL_Order = "INTEGER"; 
	private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)"; 
	private static final String kTYPE_OF_COL_Question_answerid = "VARCHAR(36)"; 
	private static final String kTYPE_OF_COL_Question_answersetid = "VARCHAR(36)"; 
	private static final String kTYPE_OF_COL_Question_failuresetid = "VARCHAR(36)"; 
	private static final String kTYPE_OF_COL_Question_questionsetid = "VARCHAR(36)"; 
	private static final String kTYPE_OF_COL_Question_teamid = "VARCHAR(36)"; 
	private static final String kTYPE_OF_COL_Questionid = "VARCHAR(36)"; 
	private static final String kTYPE_OF_COL_Statecode = "INTEGER"; 
	private static final String kTYPE_OF_COL_Weight = "TEXT"; 
	private static final String kTYPE_OF_COL_IsGoToQuestion = "INTEGER";
	private static final String kTYPE_OF_COL_HasResult = "INTEGER";


    /**
     * Snapshot of the row as stored before the last SaveToDatabase, or null when no row existed.
     * EntityAttributesJSON compares against it to decide which attributes to emit.
     */
    private cQuestion moPristineCopy = null;

    public final static String kNAME_OF_COL_IsGoToQuestion = "IsGoToQuestion";
    /**
     * Set only from a cursor that carries an IsGoToQuestion column. CREATE TABLE here does not
     * define that column, and toContentValues does not write it.
     */
    public boolean IsGoToQuestion = false;
    public final static String kNAME_OF_COL_HasResult = "HasResult";
    /**
     * Loaded under the same rule as IsGoToQuestion: false unless a cursor supplies a non-null
     * value of zero or more.
     */
    public boolean HasResult = false;

	/**
	 * Held only in memory: none of the load, save or JSON methods in this class read or write it.
	 */
	public boolean isConditionalStop = false;

	/**
	 * A null field means the column was absent or NULL, and it is written back as an explicit NULL
	 * or a null JSON attribute.
	 */
	public eImageSourceEnumerator Imagesource = null;
	public eAnswertypeEnumerator Answertype = null;
	public eAttachnoteEnumerator Attachnote = null;
	public eAttachphotoEnumerator Attachphoto = null;
	public String Group = null;
	public String Longname = null;
	/**
	 * A Boolean object rather than a primitive, so null, true and false are three distinct states
	 * through load, save and JSON.
	 */
	public Boolean Mandatory = null;
	public String Name = null;
	public Integer Order = null;
	public UUID Ownerid = null;
	public UUID Question_answerid = null;
	public UUID Question_answersetid = null;
	public UUID Question_failuresetid = null;
	public UUID Question_questionsetid = null;
	public UUID Question_teamid = null;
	/**
	 * Starts as a fresh random UUID, so a new question has a LocalId before its first save.
	 * LoadFromCursor and LoadFromEntity overwrite it.
	 */
	private UUID mguidQuestionid = UUID.randomUUID();
	public eStatecodeEnumerator Statecode = null;
	public BigDecimal Weight = null;

    /**
     * Returns the same field as getQuestionid. The local key and the question id cannot differ.
     */
    public UUID getLocalId() {
        return mguidQuestionid;
    }

    public UUID getQuestionid() {
        return mguidQuestionid;
    }

    /**
     * Changing this changes the LocalId that SaveToDatabase and DeleteFromDatabase target, so a
     * save after setQuestionid writes to another row or inserts a new one.
     */
    public void setQuestionid(UUID value) {
        mguidQuestionid = value;
    }

    public cQuestion() {
        this.IsGoToQuestion = false;
        this.HasResult = false;
    }

    /**
     * Loads the cursor's current row. The caller must have positioned the cursor, and parse
     * failures propagate.
     */
    public cQuestion(Cursor oCursor) throws ParseException {
        this();
	    LoadFromCursor(oCursor);
    }

	/**
	 * Each block checks that the column exists before reading it and treats an absent or NULL
	 * column alike by setting null. A cursor projected on only a few columns therefore clears
	 * every other field, rather than leaving its previous value.
	 */
	public void LoadFromCursor(Cursor oCursor) throws ParseException {

			 if (oCursor.getColumnIndex(kNAME_OF_COL_Answertype)!=-1
                 && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answertype)))) {
                // A stored code with no matching constant loads as UNKNOWN, not null, and is saved
                // back as -1.
                this.Answertype = eAnswertypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answertype)));
			} else {
				this.Answertype = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Imagesource)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Imagesource)))) {
				this.Imagesource = eImageSourceEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Imagesource)));
			} else {
				this.Imagesource = null;
			}

			if (oCursor.getColumnIndex(kNAME_OF_COL_Attachnote)!=-1
                    && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Attachnote)))) {
                this.Attachnote = eAttachnoteEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Attachnote)));
			} else {
				this.Attachnote = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Attachphoto)!=-1
                    && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Attachphoto)))) {
                this.Attachphoto = eAttachphotoEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Attachphoto)));
			} else {
				this.Attachphoto = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Group)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Group)))) {
				this.Group = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Group));
			} else {
				this.Group = null;
			}
  
			if (oCursor.getColumnIndex(kNAME_OF_COL_Longname)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Longname)))) {
				this.Longname = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Longname));
			} else {
				this.Longname = null;
			}
  					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Mandatory)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mandatory)))) {
				// Only the integer 1 reads as true. Any other non-null value, such as 0 or 2,
				// reads as false.
				this.Mandatory = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mandatory))==1;
			} else {
				this.Mandatory = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Name)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))) {
				this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
			} else {
				this.Name = null;
			}
  					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Order)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Order)))) {
				this.Order = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Order));
			} else {
				this.Order = null;
			}
  					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Ownerid)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)))) {
				// UUID.fromString throws IllegalArgumentException for malformed text, and that is
				// not caught here, so one bad id aborts the whole load.
				this.Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
			} else {
				this.Ownerid = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Question_answerid)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_answerid)))) {
				this.Question_answerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_answerid)));
			} else {
				this.Question_answerid = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Question_answersetid)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_answersetid)))) {
				this.Question_answersetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_answersetid)));
			} else {
				this.Question_answersetid = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Question_failuresetid)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_failuresetid)))) {
				this.Question_failuresetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_failuresetid)));
			} else {
				this.Question_failuresetid = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Question_questionsetid)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_questionsetid)))) {
				this.Question_questionsetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_questionsetid)));
			} else {
				this.Question_questionsetid = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Question_teamid)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_teamid)))) {
				this.Question_teamid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question_teamid)));
			} else {
				this.Question_teamid = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Questionid)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionid)))) {
				// Unlike the other fields, this replaces the random id given at construction. A
				// cursor without inno_questionid leaves the object with a null id, which
				// LoadFromDatabase and toString-based callers cannot use.
				this.mguidQuestionid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionid)));
			} else {
				this.mguidQuestionid = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode)!=-1
                    && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))) {
                this.Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
			} else {
				this.Statecode = null;
			}
					
			if (oCursor.getColumnIndex(kNAME_OF_COL_Weight)!=-1
					&& (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Weight)))) {
				// SQLite converts the stored text to a double, and new BigDecimal(double) keeps
				// that double's exact binary value. EntityAttributesJSON later truncates it to 10
				// decimal places.
				this.Weight = new BigDecimal(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Weight)));
			} else {
				this.Weight = null;
			}
					
        if (oCursor.getColumnIndex(kNAME_OF_COL_IsGoToQuestion) != -1
                && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_IsGoToQuestion)))) {
            // Any non-null value of zero or more reads as true. Only a negative value reads as
            // false. For example, 0 gives true and -1 gives false.
            this.IsGoToQuestion = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_IsGoToQuestion))>=0);
        } else {
            this.IsGoToQuestion = false;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_HasResult) != -1
         && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_HasResult)))) {
            this.HasResult = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_HasResult))>=0);
        } else {
            this.HasResult = false;
        }

	}


    /**
     * Upsert keyed on LocalId. It first captures the stored row as moPristineCopy, then tries an
     * update, and inserts only when the update changed no row. It reports INSERT, UPDATE, or
     * UNKNOWN when the insert returns a negative id.
     */
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
        cQuestion oSavedFromDB = new cQuestion();
        // LoadFromDatabase calls toString on the id, so mguidQuestionid must be non-null before
        // saving. This must happen before the write, or the snapshot would equal the new values
        // and no differences would be emitted.
        if ((oSavedFromDB.LoadFromDatabase(mguidQuestionid, oDatabase))) {
            moPristineCopy = oSavedFromDB;
        } else {
            moPristineCopy = null;
        }
        ContentValues oValues = toContentValues();
        // With CONFLICT_IGNORE, an update that hits a constraint counts as zero rows, which also
        // leads to the insert path.
        if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[]{ String.valueOf(this.mguidQuestionid) }, SQLiteDatabase.CONFLICT_IGNORE) < 1) {
            // insertOrThrow raises SQLException on failure instead of returning quietly, so a
            // failed insert reaches the caller as an exception.
            long lngInsertedId = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues);
            return lngInsertedId >= 0 ? eSyncOperationType.INSERT : eSyncOperationType.UNKNOWN;
        } else {
            return eSyncOperationType.UPDATE;
        }
    }

    /**
     * Builds the row image from the current fields, putting explicit NULLs for null fields. An
     * update therefore clears those columns rather than leaving them unchanged.
     */
    protected ContentValues toContentValues() {
        ContentValues oValues = new ContentValues();

        if (this.mguidQuestionid == null) {
            // LocalId and inno_questionid both come from mguidQuestionid, so the primary key and
            // question id column always hold the same text.
            oValues.putNull("LocalId");
        } else {
            oValues.put("LocalId", this.mguidQuestionid.toString());
        }

			if (this.Answertype == null) {
				oValues.putNull(kNAME_OF_COL_Answertype);
			} else {
				oValues.put(kNAME_OF_COL_Answertype, this.Answertype.getEnumID());
			}

			if (this.Imagesource == null) {
				oValues.putNull(kNAME_OF_COL_Imagesource);
			} else {
				oValues.put(kNAME_OF_COL_Imagesource, this.Imagesource.getEnumID());
			}

			if (this.Attachnote == null) {
				oValues.putNull(kNAME_OF_COL_Attachnote);
			} else {
				oValues.put(kNAME_OF_COL_Attachnote, this.Attachnote.getEnumID());
			}

			if (this.Attachphoto == null) {
				oValues.putNull(kNAME_OF_COL_Attachphoto);
			} else {
				oValues.put(kNAME_OF_COL_Attachphoto, this.Attachphoto.getEnumID());
			}

			if (this.Group == null) {
				oValues.putNull(kNAME_OF_COL_Group);
			} else {
				oValues.put(kNAME_OF_COL_Group, this.Group);
			}

			if (this.Longname == null) {
				oValues.putNull(kNAME_OF_COL_Longname);
			} else {
				oValues.put(kNAME_OF_COL_Longname, this.Longname);
			}

			if (this.Mandatory == null) {
				oValues.putNull(kNAME_OF_COL_Mandatory);
			} else {
				// ContentValues stores the Boolean, and SQLite keeps it as 1 or 0, which matches
				// the ==1 test in LoadFromCursor.
				oValues.put(kNAME_OF_COL_Mandatory, this.Mandatory);
			}

			if (this.Name == null) {
				oValues.putNull(kNAME_OF_COL_Name);
			} else {
				oValues.put(kNAME_OF_COL_Name, this.Name);
			}

			if (this.Order == null) {
				oValues.putNull(kNAME_OF_COL_Order);
			} else {
				oValues.put(kNAME_OF_COL_Order, this.Order);
			}

			if (this.Ownerid == null) {
				oValues.putNull(kNAME_OF_COL_Ownerid);
			} else {
				oValues.put(kNAME_OF_COL_Ownerid, this.Ownerid.toString());
			}

			if (this.Question_answerid == null) {
				oValues.putNull(kNAME_OF_COL_Question_answerid);
			} else {
				oValues.put(kNAME_OF_COL_Question_answerid, this.Question_answerid.toString());
			}

			if (this.Question_answersetid == null) {
				oValues.putNull(kNAME_OF_COL_Question_answersetid);
			} else {
				oValues.put(kNAME_OF_COL_Question_answersetid, this.Question_answersetid.toString());
			}

			if (this.Question_failuresetid == null) {
				oValues.putNull(kNAME_OF_COL_Question_failuresetid);
			} else {
				oValues.put(kNAME_OF_COL_Question_failuresetid, this.Question_failuresetid.toString());
			}

			if (this.Question_questionsetid == null) {
				oValues.putNull(kNAME_OF_COL_Question_questionsetid);
			} else {
				oValues.put(kNAME_OF_COL_Question_questionsetid, this.Question_questionsetid.toString());
			}

			if (this.Question_teamid == null) {
				oValues.putNull(kNAME_OF_COL_Question_teamid);
			} else {
				oValues.put(kNAME_OF_COL_Question_teamid, this.Question_teamid.toString());
			}

			if (this.getQuestionid() == null) {
				oValues.putNull(kNAME_OF_COL_Questionid);
			} else {
				oValues.put(kNAME_OF_COL_Questionid, this.getQuestionid().toString());
			}

			if (this.Statecode == null) {
				oValues.putNull(kNAME_OF_COL_Statecode);
			} else {
				oValues.put(kNAME_OF_COL_Statecode, this.Statecode.getEnumID());
			}

			if (this.Weight == null) {
				oValues.putNull(kNAME_OF_COL_Weight);
			} else {
				// Plain string form avoids exponent notation: 1E+3 is stored as "1000", which
				// SQLite can still convert back to a number on read.
				oValues.put(kNAME_OF_COL_Weight, this.Weight.toPlainString());
			}

        return oValues;
    }

    /**
     * Deletes by LocalId and reports whether at least one row was removed, so false means no row
     * matched.
     */
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
        return (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{ String.valueOf(this.mguidQuestionid) }) > 0);
    }

    /**
     * The UUID must be non-null. The query selects every column of rows whose LocalId matches, and
     * the cursor is handed to the overload below, which closes it.
     */
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
        Cursor oResultCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{ guidLocalId.toString() }, null, null, null);
        return this.LoadFromDatabase(oResultCursor);
    }

    /**
     * Returns false for a null or empty cursor, and true after loading the first row otherwise.
     * The finally block closes the cursor on every path, including when LoadFromCursor throws.
     */
    protected boolean LoadFromDatabase(Cursor oResultCursor) throws ParseException {
        try {
            if (oResultCursor == null || oResultCursor.getCount() == 0) {
                return false;
            }

            // Only the first row is read. Since LocalId is the primary key, a LocalId query yields
            // at most one row.
            oResultCursor.moveToFirst();

            if (!oResultCursor.isAfterLast()) {
                this.LoadFromCursor(oResultCursor);
                return true;
            }
            return false;
        } finally {
            if (oResultCursor != null) {
                oResultCursor.close();
            }
        }
    }

    /**
     * Projection used by callers. It omits LocalId, IsGoToQuestion and HasResult, so
     * LoadFromCursor sets the two flags to false for cursors built from it.
     */
    @Override
    public String[] getAllColumns() {
        return cQuestion.kALL_COLS;
    }


	/**
	 * The final entry aliases SQLite's implicit rowid as _id, the column name Android cursor
	 * adapters require.
	 */
	protected static final String[] kALL_COLS = {
			   kNAME_OF_COL_Answertype
			  ,kNAME_OF_COL_Attachnote
			  ,kNAME_OF_COL_Attachphoto
			  ,kNAME_OF_COL_Group
			  ,kNAME_OF_COL_Longname
			  ,kNAME_OF_COL_Mandatory
			  ,kNAME_OF_COL_Name
			  ,kNAME_OF_COL_Order
			  ,kNAME_OF_COL_Ownerid
			  ,kNAME_OF_COL_Question_answerid
			  ,kNAME_OF_COL_Question_answersetid
			  ,kNAME_OF_COL_Question_failuresetid
			  ,kNAME_OF_COL_Question_questionsetid
			  ,kNAME_OF_COL_Question_teamid
			  ,kNAME_OF_COL_Questionid
			  ,kNAME_OF_COL_Statecode
			  ,kNAME_OF_COL_Weight
			  ,kNAME_OF_COL_Imagesource
			  ,"rowid _id"	};


    /**
     * Fills the fields from a server JSON entity. The "id" key is required: getString throws
     * JSONException when it is absent, and UUID.fromString rejects malformed text.
     */
    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
        this.mguidQuestionid = UUID.fromString(oEntity.getString("id"));

    	// Enum attributes go through parseOrNull, so a missing or unrecognised value becomes null
    	// here, whereas LoadFromCursor maps unrecognised codes to UNKNOWN.
    	this.Answertype = eAnswertypeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Answertype));
    	this.Imagesource = eImageSourceEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Imagesource));
    	this.Attachnote = eAttachnoteEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Attachnote));
    	this.Attachphoto = eAttachphotoEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Attachphoto));
    	this.Group = (mGetAttributeValueString(oEntity, kNAME_OF_COL_Group));
    	this.Longname = (mGetAttributeValueString(oEntity, kNAME_OF_COL_Longname));
    	this.Mandatory = mGetAttributeValueBoolean(oEntity, kNAME_OF_COL_Mandatory);
    	this.Name = (mGetAttributeValueString(oEntity, kNAME_OF_COL_Name));
    	this.Order = (mGetAttributeValueInt(oEntity, kNAME_OF_COL_Order));
    	this.Ownerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Ownerid);
    	this.Question_answerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Question_answerid);
    	this.Question_answersetid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Question_answersetid);
    	this.Question_failuresetid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Question_failuresetid);
    	this.Question_questionsetid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Question_questionsetid);
    	this.Question_teamid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Question_teamid);
    	this.Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
    	this.Weight = (mGetAttributeValueBigDecimal(oEntity, kNAME_OF_COL_Weight));
	}


    /**
     * Appends this question's attributes to sbJSON. When blnFull is true or no snapshot exists,
     * every attribute is written. Otherwise an attribute is written only when it differs from
     * moPristineCopy according to mEqual.
     */
    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {

		eAnswertypeEnumerator mEnum01 = null;
		eImageSourceEnumerator mEnum02 = null;
		eAttachnoteEnumerator mEnum03 = null;
		eAttachphotoEnumerator mEnum04 = null;
		eStatecodeEnumerator mEnum08 = null;

		// Each block repeats this three-part test: full output, no snapshot (a new row), or a
		// changed value. The mEnum locals only hold the current value for the branch below.
		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Answertype, this.Answertype)) {
			mEnum01 = this.Answertype;
			if (mEnum01==null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Answertype);
			} else {
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Answertype, String.valueOf(mEnum01.getEnumID()));
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Imagesource, this.Imagesource)) {
			mEnum02 = this.Imagesource;
			if (mEnum02==null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Imagesource);
			} else {
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Imagesource, String.valueOf(mEnum02.getEnumID()));
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Attachnote, this.Attachnote)) {
			mEnum03 = this.Attachnote;
			if (mEnum03==null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Attachnote);
			} else {
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Attachnote, String.valueOf(mEnum03.getEnumID()));
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Attachphoto, this.Attachphoto)) {
			mEnum04 = this.Attachphoto;
			if (mEnum04==null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Attachphoto);
			} else {
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Attachphoto, String.valueOf(mEnum04.getEnumID()));
			}
		}
		
		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Group, this.Group)) {
			if (this.Group == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Group);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Group, this.Group);
			}
		}
		
		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Longname, this.Longname)) {
			if (this.Longname == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Longname);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Longname, this.Longname);
			}
		}
		
		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Mandatory, this.Mandatory)) {
			// Written as a number attribute with no null branch, so a null Mandatory goes out as
			// the text "null", and true or false as "true" or "false".
			mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Mandatory, String.valueOf(this.Mandatory));
		}
		
		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Name, this.Name)) {
			if (this.Name == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, this.Name);
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Order, this.Order)) {
			// Same pattern as Mandatory: a null Order becomes the text "null" through
			// String.valueOf.
			mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Order, String.valueOf(this.Order));
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Ownerid, this.Ownerid)) {
			if (this.Ownerid == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Ownerid);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Ownerid, this.Ownerid.toString());
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Question_answerid, this.Question_answerid)) {
			if (this.Question_answerid == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Question_answerid);
			} else {
				// Lookup ids are written as entity references carrying a target entity name,
				// unlike Ownerid above, which is written as a plain attribute.
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Question_answerid, this.Question_answerid.toString(), "inno_answer");
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Question_answersetid, this.Question_answersetid)) {
			if (this.Question_answersetid == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Question_answersetid);
			} else {
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Question_answersetid, this.Question_answersetid.toString(), "inno_answerset");
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Question_failuresetid, this.Question_failuresetid)) {
			if (this.Question_failuresetid == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Question_failuresetid);
			} else {
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Question_failuresetid, this.Question_failuresetid.toString(), "inno_failureset");
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Question_questionsetid, this.Question_questionsetid)) {
			if (this.Question_questionsetid == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Question_questionsetid);
			} else {
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Question_questionsetid, this.Question_questionsetid.toString(), "inno_questionset");
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Question_teamid, this.Question_teamid)) {
			if (this.Question_teamid == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Question_teamid);
			} else {
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Question_teamid, this.Question_teamid.toString(), "team");
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.getQuestionid(), this.getQuestionid())) {
			if (this.getQuestionid() == null) {
				// A null id is sent as a constant UUID string, never as a null attribute.
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Questionid, "00000000-0000-0000-0000-000000000000");
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Questionid, this.getQuestionid().toString());
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Statecode, this.Statecode)) {
			mEnum08 = this.Statecode;
			if (mEnum08==null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
			} else {
				mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(mEnum08.getEnumID()));
			}
		}

		if (blnFull || this.moPristineCopy==null || !mEqual(this.moPristineCopy.Weight, this.Weight)) {
			if (this.Weight == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Weight);
			} else {
				// Truncates to exactly 10 decimal places. For example, 2.5 becomes "2.5000000000",
				// and 0.12345678919 becomes "0.1234567891".
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Weight, this.Weight.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
			}
		}
	}



    /**
     * Delegates to the shared cDatabaseManager with an empty instance to fill, and casts the
     * result. Any failure propagates as Exception.
     */
    public static cQuestion Load(UUID guidLocalId, Context oContext) throws Exception {
        return (cQuestion) cDatabaseManager.getInstance().Load(guidLocalId, new cQuestion(), oContext);
    }

    /**
     * Creates the table when sqlite_master has no entry for it. Otherwise it reads the existing
     * schema and passes each expected column to mCreateColumnIfMissing. The cursor is closed in
     * finally on every path.
     */
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
        Cursor oCursor = null;
        try {
            String[] strParams = {kNAME_OF_TABLE};
            oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", strParams);
            if ((oCursor == null) || (oCursor.getCount() == 0)) {
                Log.d(TAG, "Table does not exist");
                if (oCursor != null) {
                    oCursor.close();
                    oCursor = null;
                }

				// LocalId is the primary key, and Questionid comes next as VARCHAR(36). The
				// remaining columns follow in the same order as the column checks in the else
				// branch.
				String kCREATE_DB = "CREATE TABLE "+ kNAME_OF_TABLE +" (LocalId VARCHAR(36) PRIMARY KEY "
				+ ", "+ kNAME_OF_COL_Questionid+ " VARCHAR(36)" 
				+ ", "+ kNAME_OF_COL_Answertype+ " "+ kTYPE_OF_COL_Answertype+ " " 
				+ " "+ ", "+ kNAME_OF_COL_Imagesource+ " "+ kTYPE_OF_COL_Imagesource+ " " 
				+ " "+ ", "+ kNAME_OF_COL_Attachnote+ " "+ kTYPE_OF_COL_Attachnote+ " "
				+ " "+ ", "+ kNAME_OF_COL_Attachphoto+ " "+ kTYPE_OF_COL_Attachphoto+ " "
				+ " "+ ", "+ kNAME_OF_COL_Group+ " "+ kTYPE_OF_COL_Group+ " "
				+ " "+ ", "+ kNAME_OF_COL_Longname+ " "+ kTYPE_OF_COL_Longname+ " "
				+ " "+ ", "+ kNAME_OF_COL_Mandatory+ " "+ kTYPE_OF_COL_Mandatory+ " "
				+ " "+ ", "+ kNAME_OF_COL_Name+ " "+ kTYPE_OF_COL_Name+ " "
				+ " "+ ", "+ kNAME_OF_COL_Order+ " "+ kTYPE_OF_COL_Order+ " "
				+ " "+ ", "+ kNAME_OF_COL_Ownerid+ " "+ kTYPE_OF_COL_Ownerid+ " "
				+ " "+ ", "+ kNAME_OF_COL_Question_answerid+ " "+ kTYPE_OF_COL_Question_answerid+ " "
				+ " "+ ", "+ kNAME_OF_COL_Question_answersetid+ " "+ kTYPE_OF_COL_Question_answersetid+ " "
				+ " "+ ", "+ kNAME_OF_COL_Question_failuresetid+ " "+ kTYPE_OF_COL_Question_failuresetid+ " "
				+ " "+ ", "+ kNAME_OF_COL_Question_questionsetid+ " "+ kTYPE_OF_COL_Question_questionsetid+ " "
				+ " "+ ", "+ kNAME_OF_COL_Question_teamid+ " "+ kTYPE_OF_COL_Question_teamid+ " "
				+ " "+ ", "+ kNAME_OF_COL_Statecode+ " "+ kTYPE_OF_COL_Statecode+ " "
				+ " "+ ", "+ kNAME_OF_COL_Weight+ " "+ kTYPE_OF_COL_Weight+ " "
				+ " "+ ")";		
				oDatabase.execSQL(kCREATE_DB);
            } else {
                oCursor.close();
                oCursor = null;
    			oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                if (oCursor != null) {
                    if (oCursor.getCount()>0) {
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Answertype, kTYPE_OF_COL_Answertype);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Imagesource, kTYPE_OF_COL_Imagesource);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Attachnote, kTYPE_OF_COL_Attachnote);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Attachphoto, kTYPE_OF_COL_Attachphoto);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Group, kTYPE_OF_COL_Group);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Longname, kTYPE_OF_COL_Longname);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Mandatory, kTYPE_OF_COL_Mandatory);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Order, kTYPE_OF_COL_Order);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Question_answerid, kTYPE_OF_COL_Question_answerid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Question_answersetid, kTYPE_OF_COL_Question_answersetid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Question_failuresetid, kTYPE_OF_COL_Question_failuresetid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Question_questionsetid, kTYPE_OF_COL_Question_questionsetid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Question_teamid, kTYPE_OF_COL_Question_teamid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Questionid, kTYPE_OF_COL_Questionid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Weight, kTYPE_OF_COL_Weight);
                    }
                }
            }
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * The table name doubles as the logical name.
     */
    @Override
    protected String getLogicalName() {
        return kNAME_OF_TABLE;
    }

    /**
     * Returns the fixed major version 0, with the minor version below also 0.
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
