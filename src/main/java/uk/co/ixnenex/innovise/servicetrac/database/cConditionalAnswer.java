/*
 * Maps one conditional-answer record between an SQLite table, a content Uri and JSON used for
 * sync. Rows are read by LoadFromCursor, either directly, through the Cursor constructor or
 * through LoadFromDatabase. SaveToDatabase writes a row by trying an update keyed on LocalId and
 * falling back to an insert, and DeleteFromDatabase removes it. Before writing, SaveToDatabase
 * stores the existing row in moPristineCopy, and EntityAttributesJSON later compares against it so
 * that, outside creation, only changed attributes are appended. Two nested enums translate the
 * integer state and status codes, and CreateTableIfMissing either creates the table or adds
 * missing columns to an existing one.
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
 * Each instance holds one row: the values sit in public fields and the id in a private field, and
 * the id doubles as the LocalId primary key used for every save, load and delete.
 */
public class cConditionalAnswer extends aDatabaseTable
{


    //Conditional answer id
    public static final String kNAME_OF_COL_Conditionalanswerid = "inno_conditionalanswerid";
    private static final String kTYPE_OF_COL_Conditionalanswerid = "VARCHAR(36)";
    /**
     * A new instance starts with a fresh random id, so an object made with the no-argument
     * constructor can be saved as a new row straight away. LoadFromCursor and LoadFromEntity
     * replace it, and LoadFromCursor sets it to null when the id column is missing or NULL.
     */
    private UUID mguidConditionalAnswerid = UUID.randomUUID();


    public static final String kNAME_OF_COL_Name = "inno_name";
	private static final String kTYPE_OF_COL_Name = "TEXT";
    public static final String kNAME_OF_FLD_Name = "Name";
    public String Name = null;

    //Answer
    public static final String kNAME_OF_COL_Answerid = "inno_answerid";
    private static final String kTYPE_OF_COL_Answerid = "VARCHAR(36)";
    /**
     * Reference fields hold UUIDs, stored as their 36-character text form and null when absent;
     * toContentValues writes null as SQL NULL, so saving a null field clears the column.
     */
    public UUID Answerid = null;

    //Go To Question
    public static final String kNAME_OF_COL_GoToQuestionId = "inno_gotoquestionid";
    private static final String kTYPE_OF_COL_GoToQuestionId = "VARCHAR(36)";
    public UUID GoToquestionId = null;

    //Stop At Question
    public static final String kNAME_OF_COL_StopAtQuestionId = "inno_stopatquestionid";
    private static final String kTYPE_OF_COL_StopAtQuestionId = "VARCHAR(36)";
    public UUID StopAtquestionId = null;

    //Question Id - lookup to question
    public static final String kNAME_OF_COL_QuestionId = "inno_questionid";
    private static final String kTYPE_OF_COL_QuestionId = "VARCHAR(36)";
    public UUID QuestionId = null;

    //StateCodeEnum
    public static final String kNAME_OF_COL_Statecode = "statecode";
    public static final String kNAME_OF_FLD_Statecode = "Statecode";
    private static final String kTYPE_OF_COL_Statecode = "INTEGER";
    /**
     * Maps the integer stored in the statecode column to a value. Its ids differ from
     * eStatuscodeEnumerator: 1 here is INACTIVE, but 1 there is ACTIVE.
     */
    public enum eStatecodeEnumerator
    {
        /**
         * UNKNOWN, id -1, is the fallback of getByEnumID and getByName, and it is stored as -1 if
         * saved.
         */
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        INACTIVE(1, "Inactive");

        private final int mintEnumID;
        private final String mstrName;

        eStatecodeEnumerator(int intEnumID, String strName)
        {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID() { return mintEnumID; }
        public String getEnumIdAsString() { return String.valueOf(mintEnumID);}
        public String getName() { return mstrName; }

        /**
         * Linear scan of the three values. An id with no match, such as 7, yields UNKNOWN rather
         * than null, so LoadFromCursor turns an unexpected stored code into UNKNOWN.
         */
        public static eStatecodeEnumerator getByEnumID(int intRequestedEnumID)
        {
            for (eStatecodeEnumerator oCurrentValue : eStatecodeEnumerator.values())
            {
                if (oCurrentValue.getEnumID() == intRequestedEnumID)
                {
                    return oCurrentValue;
                }
            }
            return UNKNOWN;
        }

        /**
         * The name match is exact and case-sensitive: "Active" gives ACTIVE, but "active" gives
         * UNKNOWN. A null argument also gives UNKNOWN, because equals on a non-null name returns
         * false.
         */
        public static eStatecodeEnumerator getByName(String strRequestedName)
        {
            for (eStatecodeEnumerator oCurrentValue : eStatecodeEnumerator.values())
            {
                if (oCurrentValue.getName().equals(strRequestedName))
                {
                    return oCurrentValue;
                }
            }
            return UNKNOWN;
        }



        /**
         * Accepts either a numeric id or a display name and, unlike the other lookups, returns
         * null when nothing matches. For example, "1" parses and matches INACTIVE; "Inactive"
         * fails to parse, prints a stack trace and then matches by name; "9" parses, finds no id,
         * fails the name search and gives null.
         */
        public static eStatecodeEnumerator parseOrNull(String strRequestedEnumOrName)
        {
            // First, check for null
            if (TextUtils.isEmpty(strRequestedEnumOrName))
            {
                return null;
            }
            // Are we looking for int?
            try
            {
                int intRequestedEnum = Integer.parseInt(strRequestedEnumOrName);
                for (eStatecodeEnumerator oCurrentValue : eStatecodeEnumerator.values())
                {
                    if (oCurrentValue.getEnumID() == intRequestedEnum)
                    {
                        return oCurrentValue;
                    }
                }
            }
            catch (NumberFormatException e)
            {
                // OK, moving on then, not an int
                e.printStackTrace();
            }
            // OK, so it is a name
            for (eStatecodeEnumerator oCurrentValue : eStatecodeEnumerator.values())
            {
                if (oCurrentValue.getName().equals(strRequestedEnumOrName))
                {
                    return oCurrentValue;
                }
            }
            // Empty input and unrecognised input both end as null, so callers cannot tell them
            // apart; getByName would give UNKNOWN instead.
            return null;
        }

    }
    /**
     * Null means no value. LoadFromCursor sets null only for a missing or NULL column, whereas
     * LoadFromEntity sets null for any text it cannot recognise.
     */
    public eStatecodeEnumerator Statecode = null;


    //StatusCodeEnum
    public static final String kNAME_OF_COL_Statuscode = "statuscode";
    private static final String kTYPE_OF_COL_Statuscode = "INTEGER";
    /**
     * Same lookup rules as eStatecodeEnumerator, but ACTIVE and INACTIVE have ids 1 and 2, so a
     * stored 0 resolves to UNKNOWN here.
     */
    public enum eStatuscodeEnumerator
    {
        UNKNOWN(-1, "Unknown"),
        ACTIVE(1, "Active"),
        INACTIVE(2, "Inactive");

        private final int mintEnumID;
        private final String mstrName;

        eStatuscodeEnumerator(int intEnumID, String strName)
        {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID() { return mintEnumID; }
        public String getEnumIdAsString() { return String.valueOf(mintEnumID);}
        public String getName() { return mstrName; }

        public static eStatuscodeEnumerator getByEnumID(int intRequestedEnumID)
        {
            for (eStatuscodeEnumerator oCurrentValue : eStatuscodeEnumerator.values())
            {
                if (oCurrentValue.getEnumID() == intRequestedEnumID)
                {
                    return oCurrentValue;
                }
            }
            return UNKNOWN;
        }

        public static eStatuscodeEnumerator getByName(String strRequestedName)
        {
            for (eStatuscodeEnumerator oCurrentValue : eStatuscodeEnumerator.values())
            {
                if (oCurrentValue.getName().equals(strRequestedName))
                {
                    return oCurrentValue;
                }
            }
            return UNKNOWN;
        }



        /**
         * Same two-stage parse as the state version: "2" gives INACTIVE, "Active" gives ACTIVE
         * after a caught NumberFormatException, and "0" gives null.
         */
        public static eStatuscodeEnumerator parseOrNull(String strRequestedEnumOrName)
        {
            // First, check for null
            if (TextUtils.isEmpty(strRequestedEnumOrName))
            {
                return null;
            }
            // Are we looking for int?
            try
            {
                int intRequestedEnum = Integer.parseInt(strRequestedEnumOrName);
                for (eStatuscodeEnumerator oCurrentValue : eStatuscodeEnumerator.values())
                {
                    if (oCurrentValue.getEnumID() == intRequestedEnum)
                    {
                        return oCurrentValue;
                    }
                }
            }
            catch (NumberFormatException e)
            {
                // OK, moving on then, not an int
                e.printStackTrace();
            }
            // OK, so it is a name
            for (eStatuscodeEnumerator oCurrentValue : eStatuscodeEnumerator.values())
            {
                if (oCurrentValue.getName().equals(strRequestedEnumOrName))
                {
                    return oCurrentValue;
                }
            }
            return null;
        }

    }
    public eStatuscodeEnumerator Statuscode = null;


    /**
     * Table name; getLogicalName returns it, and DataUri passes it to cContentProvider.getUriFor.
     */
    public static final String kNAME_OF_TABLE = "inno_conditionalanswer";

    /**
     * Builds the content Uri for this table through the provider helper, which needs a Context; no
     * instance state is involved.
     */
    public static Uri DataUri(Context oContext)
    {
        return cContentProvider.getUriFor(oContext, cConditionalAnswer.kNAME_OF_TABLE);
    }

    public cConditionalAnswer()
    {
    }

    @Override
    public UUID getLocalId()
    {
        return mguidConditionalAnswerid;
    }

    /**
     * Returns the same id as getLocalId. toContentValues writes it to both LocalId and
     * inno_conditionalanswerid, so the two columns hold the same text.
     */
    public UUID getConditionalnswerid()
    {
        return mguidConditionalAnswerid;
    }

    /**
     * Changing the id changes which row SaveToDatabase and DeleteFromDatabase target, because both
     * match on LocalId.
     */
    public void setConditionalAnswerid(UUID value)
    {
        mguidConditionalAnswerid = value;
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned; the random id set
     * by this() is overwritten.
     */
    public cConditionalAnswer(Cursor oCursor) throws ParseException
    {
        this();
        LoadFromCursor(oCursor);
    }

    /**
     * Every column follows the same rule: if the cursor lacks the column or holds NULL, the field
     * becomes null; otherwise the text or int is converted. A projection that leaves out a column
     * therefore clears that field rather than keeping its earlier value. Malformed UUID text makes
     * UUID.fromString throw IllegalArgumentException.
     */
    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException
    {
        //LocalId
        if (oCursor.getColumnIndex(kNAME_OF_COL_Conditionalanswerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Conditionalanswerid)))
        {
            // The id is read from inno_conditionalanswerid, not LocalId. kALL_COLS leaves out
            // LocalId, so this column is what carries the id through a query that uses that
            // projection.
            mguidConditionalAnswerid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Conditionalanswerid)));
        }
        else
        {
            mguidConditionalAnswerid = null;
        }

        //Answerid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Answerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answerid)))
        {
            Answerid = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answerid)));
        }
        else
        {
            Answerid = null;
        }

        //GoToquestionId
        if (oCursor.getColumnIndex(kNAME_OF_COL_GoToQuestionId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_GoToQuestionId)))
        {
            GoToquestionId = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_GoToQuestionId)));
        }
        else
        {
            GoToquestionId = null;
        }

        //StopAtquestionId
        if (oCursor.getColumnIndex(kNAME_OF_COL_StopAtQuestionId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_StopAtQuestionId)))
        {
            StopAtquestionId = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_StopAtQuestionId)));
            if (StopAtquestionId.compareTo(new UUID(0,0)) == 0) {
                StopAtquestionId = null;
            }
        }
        else
        {
            StopAtquestionId = null;
        }

        //QuestionId
        if (oCursor.getColumnIndex(kNAME_OF_COL_QuestionId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_QuestionId)))
        {
            QuestionId = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_QuestionId)));
        }
        else
        {
            QuestionId = null;
        }

        //Name
        if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))
        {
            Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
        }
        else
        {
            Name = null;
        }

        //Statecode
        if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
        {
            // An integer with no matching id becomes UNKNOWN, not null, so a null Statecode after
            // loading means the column was missing or NULL.
            Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
        }
        else
        {
            Statecode = null;
        }

        //Statuscode
        if (oCursor.getColumnIndex(kNAME_OF_COL_Statuscode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)))
        {
            // Same rule as Statecode; with this enum a stored 0 maps to UNKNOWN.
            Statuscode = eStatuscodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)));
        }
        else
        {
            Statuscode = null;
        }

    }

    /**
     * Copy of the row as stored before the last SaveToDatabase, or null if no row existed then.
     * EntityAttributesJSON compares against it, so SaveToDatabase must run before the JSON is
     * built to get a changes-only payload; otherwise every attribute is sent.
     */
    private cConditionalAnswer moPristineCopy = null;
    /**
     * Returns UPDATE when an existing LocalId row changed, INSERT when no row matched and the
     * insert gave a row id, and UNKNOWN otherwise. On failure, insertOrThrow raises SQLException
     * instead of returning -1.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
    {
        int intRowsAffected = 0;
        long intAffectedRowID = 0;
        // The copy is read before the write, so it holds the previous values. LoadFromDatabase
        // calls toString on the id, so the id must be non-null here.
        cConditionalAnswer oPristineCopy = new cConditionalAnswer();
        if (oPristineCopy.LoadFromDatabase(mguidConditionalAnswerid, oDatabase))
        {
            moPristineCopy = oPristineCopy;
        }
        else
        {
            moPristineCopy = null;
        }
        ContentValues oContentValues = toContentValues();

        String strIDAsString = String.valueOf(mguidConditionalAnswerid);
        // The update runs first, keyed on LocalId. With CONFLICT_IGNORE a constraint conflict
        // skips the row instead of aborting, and a count of 0 sends control to the insert.
        intRowsAffected = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oContentValues, "LocalId=?", new String[]{strIDAsString}, SQLiteDatabase.CONFLICT_IGNORE);
        if (intRowsAffected < 1)
        {
            intAffectedRowID = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContentValues);
            if (intAffectedRowID >= 0)
            {
                return eSyncOperationType.INSERT;
            }
            return eSyncOperationType.UNKNOWN;
        }
        return eSyncOperationType.UPDATE;
    }

    /**
     * Every column is put explicitly, with nulls as SQL NULL, so an update overwrites all stored
     * values rather than merging them. Enums are stored by their integer id: Statuscode INACTIVE
     * writes 2, and UNKNOWN writes -1.
     */
    protected ContentValues toContentValues()
    {
        ContentValues oContentValues = new ContentValues();
        // LocalId is the primary key column created in CreateTableIfMissing; it is not in
        // kALL_COLS.
        if (mguidConditionalAnswerid == null)
        {
            oContentValues.putNull("LocalId");
        }
        else
        {
            oContentValues.put("LocalId", mguidConditionalAnswerid.toString());
        }
        if (getConditionalnswerid() == null)
        {
            oContentValues.putNull(kNAME_OF_COL_Conditionalanswerid);
        }
        else
        {
            oContentValues.put(kNAME_OF_COL_Conditionalanswerid, getConditionalnswerid().toString());
        }
        if (Answerid == null)
        {
            oContentValues.putNull(kNAME_OF_COL_Answerid);
        }
        else
        {
            oContentValues.put(kNAME_OF_COL_Answerid, Answerid.toString());
        }
        if (GoToquestionId == null)
        {
            oContentValues.putNull(kNAME_OF_COL_GoToQuestionId);
        }
        else
        {
            oContentValues.put(kNAME_OF_COL_GoToQuestionId, GoToquestionId.toString());
        }
        if (StopAtquestionId == null)
        {
            oContentValues.putNull(kNAME_OF_COL_StopAtQuestionId);
        }
        else
        {
            oContentValues.put(kNAME_OF_COL_StopAtQuestionId, StopAtquestionId.toString());
        }
        if (Name == null)
        {
            oContentValues.putNull(kNAME_OF_COL_Name);
        }
        else
        {
            oContentValues.put(kNAME_OF_COL_Name, Name);
        }
        if (QuestionId == null)
        {
            oContentValues.putNull(kNAME_OF_COL_QuestionId);
        }
        else
        {
            oContentValues.put(kNAME_OF_COL_QuestionId, QuestionId.toString());
        }
        if (Statecode == null)
        {
            oContentValues.putNull(kNAME_OF_COL_Statecode);
        }
        else
        {
            oContentValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
        }
        if (Statuscode == null)
        {
            oContentValues.putNull(kNAME_OF_COL_Statuscode);
        }
        else
        {
            oContentValues.put(kNAME_OF_COL_Statuscode, Statuscode.getEnumID());
        }

        return oContentValues;
    }

    /**
     * Deletes by LocalId and returns true when at least one row was removed; a missing row gives
     * false without an exception.
     */
    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
    {
        int intRowsAffected = 0;
        String strIDAsString = String.valueOf(mguidConditionalAnswerid);
        intRowsAffected = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{strIDAsString});
        return intRowsAffected > 0;
    }

    /**
     * Selects every column of the row whose LocalId equals the id's text, then hands the cursor to
     * the overload below, which closes it. A null id throws NullPointerException at toString.
     */
    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
    {
        Cursor oCursor = null;
        String strIDAsString = guidLocalId.toString();
        oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{strIDAsString}, null, null, null);
        return LoadFromDatabase(oCursor);
    }

    /**
     * Takes ownership of the cursor and closes it in every case, even when LoadFromCursor throws,
     * so callers must not use it afterwards. Only the first row is read. A null or empty cursor
     * gives false and leaves the fields untouched.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
    {
        try
        {
            if (oCursor != null && oCursor.getCount() != 0)
            {
                oCursor.moveToFirst();
                if (!oCursor.isAfterLast())
                {
                    LoadFromCursor(oCursor);
                    return true;
                }
            }
            return false;
        }
        finally
        {
            if (oCursor != null)
            {
                oCursor.close();
            }
        }
    }

    /**
     * Projection returned by getAllColumns. "rowid _id" exposes SQLite's implicit rowid under the
     * name _id, which Android cursor adapters expect. LocalId is not listed, so rows loaded with
     * this projection take their id from inno_conditionalanswerid.
     */
    protected final static String[] kALL_COLS = {
            kNAME_OF_COL_Answerid
            ,
            kNAME_OF_COL_Name
            ,
            kNAME_OF_COL_Statecode
            ,
            kNAME_OF_COL_Statuscode
            ,
            kNAME_OF_COL_Conditionalanswerid
            ,
            kNAME_OF_COL_GoToQuestionId
            ,
            kNAME_OF_COL_StopAtQuestionId
            ,
            kNAME_OF_COL_QuestionId
            ,
            "rowid _id"
    };

    @Override
    public String[] getAllColumns()
    {
        return kALL_COLS;
    }

    /**
     * The entity must carry an "id" string. getString throws JSONException if it is absent, and
     * UUID.fromString rejects malformed text, before any other field changes. The enum attributes
     * are read as strings and passed to parseOrNull, so "1" or "Active" is accepted and anything
     * else becomes null.
     */
    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
    {
        String strID;
        strID = oEntity.getString("id");

        this.mguidConditionalAnswerid = UUID.fromString(strID);
        this.Answerid = this.mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Answerid);
        this.GoToquestionId = this.mGetAttributeValueUUID(oEntity, kNAME_OF_COL_GoToQuestionId);
        this.StopAtquestionId = this.mGetAttributeValueUUID(oEntity, kNAME_OF_COL_StopAtQuestionId);
        this.Name = this.mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
        this.QuestionId = this.mGetAttributeValueUUID(oEntity, kNAME_OF_COL_QuestionId);
        this.Statecode = eStatecodeEnumerator.parseOrNull(this.mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
        this.Statuscode = eStatuscodeEnumerator.parseOrNull(this.mGetAttributeValueString(oEntity, kNAME_OF_COL_Statuscode));
    }

    /**
     * Appends attribute fragments to sb in a fixed order. An attribute is written when blnCreate
     * is set, when there is no pristine copy, or when its value differs from that copy. Answerid
     * and QuestionId go out as entity references to inno_answer and inno_question, the enums as
     * numbers from their id strings, and null values through mJsonFormatAttrNULL.
     */
    @Override
    public void EntityAttributesJSON(
            StringBuilder sb
            , boolean blnCreate
            , int Major
            , int Minor)
    {
        // Nothing is appended below version 20.1. For example, Major 20 with Minor 0 writes
        // nothing, while 20.1 and 21.0 write the attributes.
        if (Major > 20 || (Major == 20 && Minor >= 1))
        {
            if (blnCreate || moPristineCopy == null || !mEqual(moPristineCopy.Answerid, this.Answerid))
            {
                if (this.Answerid == null)
                {
                    mJsonFormatAttrNULL(sb, kNAME_OF_COL_Answerid);
                }
                else
                {
                    mJsonFormatEntityRef(sb, kNAME_OF_COL_Answerid, String.valueOf(this.Answerid), "inno_answer");
                }
            }

            if (blnCreate || moPristineCopy == null || !mEqual(moPristineCopy.getConditionalnswerid(), this.getConditionalnswerid()))
            {
                if (this.getConditionalnswerid() == null)
                {
                    mJsonFormatAttr(sb, kNAME_OF_COL_Conditionalanswerid, "00000000-0000-0000-0000-000000000000");
                }
                else
                {
                    mJsonFormatAttr(sb, kNAME_OF_COL_Conditionalanswerid, String.valueOf(this.getConditionalnswerid()));
                }
            }

            if (blnCreate || moPristineCopy == null || !mEqual(moPristineCopy.GoToquestionId, this.GoToquestionId))
            {
                if (this.GoToquestionId == null)
                {
                    mJsonFormatAttrNULL(sb, kNAME_OF_COL_GoToQuestionId);
                }
                else
                {
                    mJsonFormatAttr(sb, kNAME_OF_COL_GoToQuestionId, String.valueOf(this.GoToquestionId));
                }
            }

            if (blnCreate || moPristineCopy == null || !mEqual(moPristineCopy.StopAtquestionId, this.StopAtquestionId))
            {
                if (this.StopAtquestionId == null)
                {
                    mJsonFormatAttrNULL(sb, kNAME_OF_COL_StopAtQuestionId);
                }
                else
                {
                    mJsonFormatAttr(sb, kNAME_OF_COL_StopAtQuestionId, String.valueOf(this.StopAtquestionId));
                }
            }

            if (blnCreate || moPristineCopy == null || !mEqual(moPristineCopy.QuestionId, this.QuestionId))
            {
                if (this.QuestionId == null)
                {
                    mJsonFormatAttrNULL(sb, kNAME_OF_COL_QuestionId);
                }
                else
                {
                    mJsonFormatEntityRef(sb, kNAME_OF_COL_QuestionId, String.valueOf(this.QuestionId), "inno_question");
                }
            }

            if (blnCreate || moPristineCopy == null || !mEqual(moPristineCopy.Name, this.Name))
            {
                if (this.Name == null)
                {
                    mJsonFormatAttrNULL(sb, kNAME_OF_COL_Name);
                }
                else
                {
                    mJsonFormatAttr(sb, kNAME_OF_COL_Name, String.valueOf(this.Name));
                }
            }

            // mEqual compares the enum values, so a change from ACTIVE to INACTIVE is detected and
            // sent as that value's id, "1" for the state code.
            if (blnCreate || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, this.Statecode))
            {
                if (this.Statecode == null)
                {
                    mJsonFormatAttrNULL(sb, kNAME_OF_COL_Statecode);
                }
                else
                {
                    mJsonFormatNumberAttr(sb, kNAME_OF_COL_Statecode, this.Statecode.getEnumIdAsString());
                }
            }

            if (blnCreate || moPristineCopy == null || !mEqual(moPristineCopy.Statuscode, this.Statuscode))
            {
                if (this.Statuscode == null)
                {
                    mJsonFormatAttrNULL(sb, kNAME_OF_COL_Statuscode);
                }
                else
                {
                    mJsonFormatNumberAttr(sb, kNAME_OF_COL_Statuscode, this.Statuscode.getEnumIdAsString());
                }
            }

        }
    }

    public static final String kNAME_OF_OBJECT = "";
    public static final String kXML_ELEMENT_NAME = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    /**
     * Delegates to the cDatabaseManager singleton with a blank instance as the target and casts
     * the result back; any exception from the manager reaches the caller.
     */
    public static cConditionalAnswer Load(UUID guidLocalId, Context oContext) throws Exception
    {
        return (cConditionalAnswer) (cDatabaseManager.getInstance().Load(guidLocalId, new cConditionalAnswer(), oContext));
    }

    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
    {
        boolean blnTableExists = false;

        Cursor oCursor = null;
        try
        {
            StringBuilder ossCHECK = new StringBuilder();
            ossCHECK.append("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?");
            // The table name is bound as a parameter, and the type filter with DISTINCT leaves a
            // count of 0 or 1.
            oCursor = oDatabase.rawQuery(ossCHECK.toString(), new String[]{kNAME_OF_TABLE});
            if (oCursor != null && oCursor.getCount() != 0)
            {
                blnTableExists = true;
            }
            else
            {
                Log.d("cConditionalAnswer", "Table does not exist");
            }
        }
        finally
        {
            if (oCursor != null)
            {
                oCursor.close();
                oCursor = null;
            }
        }
        if (blnTableExists)
        {
            try
            {
                // A table name cannot be bound as a parameter, so the constant name is joined into
                // the text. The same open cursor is passed to every mCreateColumnIfMissing call.
                oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                if (!(oCursor == null || oCursor.getCount() <= 0))
                {

                    // These type strings are literals, so a change to a kTYPE_OF_COL constant must
                    // also be made here for upgraded databases to match newly created ones.
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Conditionalanswerid, "VARCHAR(36)");
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Answerid, "VARCHAR(36)");
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_GoToQuestionId, "VARCHAR(36)");
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_StopAtQuestionId, "VARCHAR(36)");
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, "TEXT");
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_QuestionId, "VARCHAR(36)");
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, "INTEGER");
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statuscode, "INTEGER");
                }
            }
            finally
            {
                if (oCursor != null)
                {
                    oCursor.close();
                    oCursor = null;
                }
            }
        }
        else
        {
            StringBuilder ossSQL = new StringBuilder();
            // LocalId is the key that every update, delete and load in this class matches on; the
            // other columns take their kTYPE_OF_COL types.
            ossSQL.append("CREATE TABLE " + kNAME_OF_TABLE + " (LocalId VARCHAR(36) PRIMARY KEY ");

            ossSQL.append(", " + kNAME_OF_COL_Answerid + " " + kTYPE_OF_COL_Answerid);
            ossSQL.append(", " + kNAME_OF_COL_Conditionalanswerid + " " + kTYPE_OF_COL_Conditionalanswerid + "  ");
            ossSQL.append(", " + kNAME_OF_COL_GoToQuestionId + " " + kTYPE_OF_COL_GoToQuestionId + "  ");
            ossSQL.append(", " + kNAME_OF_COL_StopAtQuestionId + " " + kTYPE_OF_COL_StopAtQuestionId + "  ");
            ossSQL.append(", " + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + "  ");
            ossSQL.append(", " + kNAME_OF_COL_QuestionId + " " + kTYPE_OF_COL_QuestionId + "  ");
            ossSQL.append(", " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  ");
            ossSQL.append(", " + kNAME_OF_COL_Statuscode + " " + kTYPE_OF_COL_Statuscode + "  ");
            ossSQL.append(")");
            oDatabase.execSQL(ossSQL.toString());
        }
    }

    /**
     * Returns the table name as the entity's logical name, the same name EntityAttributesJSON's
     * callers and DataUri use for this record.
     */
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
}
