/*
 * Maps rows of the SQLite table inno_answerset to Java objects and back, and writes their
 * attributes as JSON for the web service. A record is filled by LoadFromCursor, either directly,
 * through the Cursor constructor or through LoadFromDatabase, or from a JSON entity by
 * LoadFromEntity. It is written back through toContentValues inside SaveToDatabase. SaveToDatabase
 * first reloads the stored row as a pristine copy, and EntityAttributesJSON compares against that
 * copy so that only changed attributes are emitted unless all are requested. CreateTableIfMissing
 * builds the table, or checks an existing one's columns, so the other queries have a table to run
 * against.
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

public class cAnswerset extends aDatabaseTable {

  /**
   * Content URI for this table, resolved by the content provider from the table name.
   */
  public static final Uri DataUri(Context oContext) {
    return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
  }

  public static final String kNAME_OF_TABLE = "inno_answerset";
  public static final String kNAME_OF_OBJECT = "";
  public static final String kXML_GROUP_ELEMENT_NAME = "s";
  public static final String kXML_ELEMENT_NAME = "";

  public static final String kNAME_OF_COL_Answersetid = "inno_answersetid";
  public static final String kNAME_OF_COL_Name = "inno_name";
  public static final String kNAME_OF_COL_Statecode = "statecode";

  public static final String kNAME_OF_FLD_Answersetid = "Answersetid";
  public static final String kNAME_OF_FLD_Name = "Name";
  public static final String kNAME_OF_FLD_Statecode = "Statecode";

  /**
   * Aliases SQLite's implicit rowid as _id alongside the three data columns; the LocalId key
   * column is not in this projection.
   */
  protected static final String[] kALL_COLS = new String[] { kNAME_OF_COL_Answersetid, kNAME_OF_COL_Name, kNAME_OF_COL_Statecode, "rowid _id" };

  private static final String kTYPE_OF_COL_Answersetid = "VARCHAR(36)";
  private static final String kTYPE_OF_COL_Name = "TEXT";
  private static final String kTYPE_OF_COL_Statecode = "INTEGER";

  /**
   * Both versions are zero and are only handed out through getWSMajorVersion and
   * getWSMinorVersion.
   */
  private static final int kWEBSERVICE_MINOR_VERSION = 0;
  private static final int kWEBSERVICE_MAJOR_VERSION = 0;

  // Unique ID to identify this record in SQLite.
  private UUID mguidAnswersetid;

  /**
   * Snapshot of the row as stored before the last SaveToDatabase, or null when no stored row
   * existed, in which case EntityAttributesJSON writes every attribute.
   */
  private cAnswerset moPristineCopy;
  public String Name;
  public eStatecodeEnumerator Statecode;


  /**
   * The same UUID serves as both the LocalId key and the inno_answersetid column value.
   */
  public UUID getLocalId() {
    return mguidAnswersetid;
  }
  public UUID getAnswersetid() {
    return mguidAnswersetid;
  }
  public void setAnswersetid(UUID value) {
        mguidAnswersetid = value;
    }

  
  /**
   * New records get a random UUID so they can be saved locally before any server id is known.
   */
  public cAnswerset() {
    mguidAnswersetid = UUID.randomUUID();
    moPristineCopy = null;

    Name = null;
    Statecode = null;
  }

  public cAnswerset(Cursor oCursor) throws ParseException {
    // The random id from this() is then overwritten, or set to null if the cursor lacks the id
    // column or holds null there.
    this();
    LoadFromCursor(oCursor);
  }

  /**
   * Each field is set only when its column is in the cursor's projection and non-null; otherwise
   * it is reset to null, so a partial projection clears fields rather than keeping earlier values.
   * An integer statecode that matches no constant becomes UNKNOWN, not null.
   */
  public void LoadFromCursor(Cursor oCursor) throws ParseException {
    if (oCursor.getColumnIndex(kNAME_OF_COL_Answersetid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answersetid))) {
      mguidAnswersetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answersetid)));
    } else {
      mguidAnswersetid = null;
    }

    if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
      Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
    } else {
      Name = null;
    }

    if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
      Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
    } else {
      Statecode = null;
    }
  }


  // Saves the current state of the data object into the database
  protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
    // Attempt to load a pristine copy of this record.  If it already exists, remember the pristine copy for later when we save to the webservice.
    cAnswerset o1 = new cAnswerset();
    // LoadFromDatabase calls toString on the id, so mguidAnswersetid must be non-null when saving.
    if (o1.LoadFromDatabase(mguidAnswersetid, oDatabase)) {
      moPristineCopy = o1;
    } else {
      moPristineCopy = null;
    }

    // Save the current record values to SQLite.
    ContentValues values = toContentValues();

    // Updates by LocalId first; when no row changes, the row is taken to be absent and inserted.
    // Example: a new record's update returns 0, the insert returns a row id of 0 or more, and
    // INSERT is reported. insertOrThrow raises SQLException on failure, so UNKNOWN comes only from
    // a negative row id.
    int i = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, values, "LocalId=?", new String[] { String.valueOf(mguidAnswersetid)}, SQLiteDatabase.CONFLICT_IGNORE);
    if (i < 1) {
      long l = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, values);
      if (l >= 0)
        return eSyncOperationType.INSERT;
      else
        return eSyncOperationType.UNKNOWN;
    } else {
      return eSyncOperationType.UPDATE;
    }
  }

  /**
   * LocalId and inno_answersetid always get the same UUID string, and Statecode is stored as its
   * integer id, e.g. INACTIVE becomes 1.
   */
  protected ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    if (mguidAnswersetid == null) {
      values.putNull("LocalId");
    } else {
      values.put("LocalId", mguidAnswersetid.toString());
    }

    if (mguidAnswersetid == null) {
      values.putNull(kNAME_OF_COL_Answersetid);
    } else {
      values.put(kNAME_OF_COL_Answersetid, mguidAnswersetid.toString());
    }

    if (Name == null) {
      values.putNull(kNAME_OF_COL_Name);
    } else {
      values.put(kNAME_OF_COL_Name, Name);
    }

    if (Statecode == null) {
      values.putNull(kNAME_OF_COL_Statecode);
    } else {
      values.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
    }

    return values;
  }

  // Removes any rows from Answerset which match the LocalID of the current record
  protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
    // True when at least one row with this LocalId was removed.
    return oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(mguidAnswersetid)}) > 0;
  }

  // Loads this data object from the database based upon the specified LocalID
  protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
    // A null projection selects every column; LoadFromCursor ignores LocalId and takes the id from
    // inno_answersetid.
    Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString()}, null, null, null);
    return LoadFromDatabase(oCursor);
  }

  /**
   * Only the first row is loaded, and the cursor is closed in every case, including when
   * LoadFromCursor throws; a null or empty cursor gives false.
   */
  protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
    try {
      if (oCursor != null && oCursor.getCount() != 0) {
        oCursor.moveToFirst();
        if (!oCursor.isAfterLast()) {
          LoadFromCursor(oCursor);
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } finally {
      if (oCursor != null) {
        oCursor.close();
      }
    }
  }

  @Override
  public String[] getAllColumns() {
    return kALL_COLS;
  }

  /**
   * "id" is required, since getString throws JSONException when it is absent and UUID.fromString
   * rejects malformed text. statecode accepts a number ("1") or a name ("Inactive") and becomes
   * null if it is empty or unmatched.
   */
  protected void LoadFromEntity(JSONObject oElement) throws JSONException, ParseException {
    mguidAnswersetid = UUID.fromString(oElement.getString("id"));

    Name = mGetAttributeValueString(oElement,"inno_name");
    Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oElement, "statecode"));
  }

  /**
   * Each attribute is appended when blnAllAttributes is set, when there is no pristine copy, or
   * when its value differs from the pristine copy. Example: if the stored row had Name "A" and
   * Name is now "B", inno_name is written while unchanged attributes are skipped.
   */
  public void EntityAttributesJSON(StringBuilder sbRequest, boolean blnAllAttributes, int intMajorVersion, int intMinorVersion) {
    if (blnAllAttributes ||(moPristineCopy == null) || !mEqual(moPristineCopy.getAnswersetid(),getAnswersetid())) {
      if (getAnswersetid() == null) {
        mJsonFormatAttr(sbRequest, "inno_answersetid", "00000000-0000-0000-0000-000000000000");
      } else {
        mJsonFormatAttr(sbRequest, "inno_answersetid", getAnswersetid().toString());
      }
    }

    if (blnAllAttributes ||(moPristineCopy == null) || !mEqual(moPristineCopy.Name,Name)) {
      if (Name == null) {
        mJsonFormatAttrNULL(sbRequest, "inno_name");
      } else {
        mJsonFormatAttr(sbRequest, "inno_name", Name);
      }
    }

    if (blnAllAttributes ||(moPristineCopy == null) || !mEqual(moPristineCopy.Statecode,Statecode)) {
      if (Statecode == null) {
        mJsonFormatAttrNULL(sbRequest, "statecode");
      } else {
        // Sent through the numeric formatter using the integer id, e.g. ACTIVE is sent as 0.
        mJsonFormatNumberAttr(sbRequest, "statecode", Statecode.getEnumIdAsString());
      }
    }
  }

  public static cAnswerset Load(UUID guidLocalId, Context oContext) throws Exception {
    // Delegates to the database manager singleton with a fresh instance as the target, then casts
    // the result back.
    return (cAnswerset)cDatabaseManager.getInstance().Load(guidLocalId, new cAnswerset(), oContext);
  }

  // Ensure that this table has been created
  protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
    Cursor oCursor = null;
    try {
      // Looks up the table name in sqlite_master; when no row comes back, control falls through to
      // the CREATE TABLE below.
      oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
      if (oCursor == null || oCursor.getCount() == 0) {
        Log.d(TAG, "Table does not exist");
      } else {
        oCursor.close();
        oCursor = null;

        // Table exists.  Validate the table definitions.  This will ensure that the client packages are forward compatible.  A database of prior versions must
        // be adjusted to support the new function.

        // Retrieves a cursor describing the columns in the table.
        oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
        if (oCursor != null && oCursor.getCount() > 0) {
          // Code here to check the column lists in the table and adjust if not consistent with program
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Answersetid, kTYPE_OF_COL_Answersetid);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
        }

        return;
      }

      StringBuilder sbSQL = new StringBuilder();
      sbSQL.append("CREATE TABLE ").append(kNAME_OF_TABLE).append(" (");
      // LocalId, not inno_answersetid, is the primary key, even though toContentValues fills both
      // with the same UUID.
      sbSQL.append(" LocalId ").append("VARCHAR(36)"). append(" PRIMARY KEY ");
      sbSQL.append(", ").append(kNAME_OF_COL_Answersetid).append(" ").append(kTYPE_OF_COL_Answersetid);
      sbSQL.append(", ").append(kNAME_OF_COL_Name).append(" ").append(kTYPE_OF_COL_Name);
      sbSQL.append(", ").append(kNAME_OF_COL_Statecode).append(" ").append(kTYPE_OF_COL_Statecode);

      sbSQL.append(" )");

      oDatabase.execSQL(sbSQL.toString());

    } finally {
      if (oCursor != null) {
        oCursor.close();
      }
    }

    return;
  }

  @Override
  protected String getLogicalName() {
    return kNAME_OF_TABLE;
  }

  @Override
  protected int getWSMajorVersion() {
    return kWEBSERVICE_MAJOR_VERSION;
  }

  @Override
  protected int getWSMinorVersion() {
    return kWEBSERVICE_MINOR_VERSION;
  }

  /**
   * The integer ids are what SQLite stores and what the JSON carries; names serve only as a
   * parsing fallback.
   */
  public enum eStatecodeEnumerator {
    UNKNOWN (-1,"Unknown"),
    ACTIVE (0,"Active"),
    INACTIVE (1,"Inactive");

    private final int mintEnumID;
    private final String mstrName;
    eStatecodeEnumerator(int i, String s) {
      mintEnumID = i;
      mstrName = s;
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
     * An id matching no constant returns UNKNOWN rather than null, e.g. 5 gives UNKNOWN; getByName
     * behaves the same way for names.
     */
    public static eStatecodeEnumerator getByEnumID(int intEnumID) {
      for (eStatecodeEnumerator eStatecode : eStatecodeEnumerator.values()) {
        if (eStatecode.getEnumID() == intEnumID)
          return eStatecode;
      }
      return eStatecodeEnumerator.UNKNOWN;
    }

    public static eStatecodeEnumerator getByName(String strName) {
      for (eStatecodeEnumerator eStatecode : eStatecodeEnumerator.values()) {
        if (eStatecode.getName().equals(strName))
          return eStatecode;
      }
      return eStatecodeEnumerator.UNKNOWN;
    }

    /**
     * Tries the text as an integer id first, then as a name. Examples: "1" gives INACTIVE, "-1"
     * gives UNKNOWN, "Active" gives ACTIVE, "7" and "" give null. Non-numeric text prints a stack
     * trace before the name lookup.
     */
    public static eStatecodeEnumerator parseOrNull(String strPacket) {
      if (TextUtils.isEmpty(strPacket)) {
        return null;
      }

      try {
        int i = Integer.parseInt(strPacket);

        for (eStatecodeEnumerator eStatecode : eStatecodeEnumerator.values()) {
          if (eStatecode.getEnumID() == i)
            return eStatecode;
        }

      } catch (NumberFormatException e) {
        e.printStackTrace();
      }

      // See if we can locate this by name
      for (eStatecodeEnumerator eStatecode : eStatecodeEnumerator.values()) {
        if (eStatecode.getName().equals(strPacket))
          return eStatecode;
      }

      return null;
    }
  }

  /**
   * Log tag used by CreateTableIfMissing.
   */
  private final static String TAG = "cAnswerset";
}
