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

//----------------------------------------------------------------------------------------------------------------------------------------------
// CLASS TO ACCESS THE inno_questionresult TABLE
//  - aDatabaseTable is virtual so EVERY class MUST override all abstract methods
//----------------------------------------------------------------------------------------------------------------------------------------------
public class cQuestionresult extends aDatabaseTable
{
  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTANTS FOR THE EXACT NAMES OF THE OBJECT (NOT CASE SENSITIVE - BUT USE LOWER CASE HERE)
  //--------------------------------------------------------------------------------------------------------------------------------------------
  public final static String    kNAME_OF_OBJECT                                       = "";
  public final static String    kXML_ELEMENT_NAME                                     = "";
  public final static String    kXML_GROUP_ELEMENT_NAME                               = "s";

  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTANTS FOR THE EXACT NAME OF THE TABLE (NOT CASE SENSITIVE - BUT USE LOWER CASE HERE)
  //--------------------------------------------------------------------------------------------------------------------------------------------
  //NOT SAVED IN DATABASE
  public final static String kNAME_OF_TABLE                                                   = "inno_questionresult";

  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTANTS FOR THE EXACT NAME OF THE COLUMNS IN THE TABLE (NOT CASE SENSITIVE - BUT USE LOWER CASE HERE)
  //--------------------------------------------------------------------------------------------------------------------------------------------
  //SAVED IN DATABASE
  public final static String    kNAME_OF_COL_Actualscore                              = "inno_actualscore";
  public final static String    kNAME_OF_COL_Dateanswer                               = "inno_dateanswer";
  public final static String    kNAME_OF_COL_Group                                    = "inno_group";
  public final static String    kNAME_OF_COL_Maximumscore                             = "inno_maximumscore";
  public final static String    kNAME_OF_COL_Name                                     = "inno_name";
  public final static String    kNAME_OF_COL_Numberanswer                             = "inno_numberanswer";
  public final static String    kNAME_OF_COL_Overriddencreatedon                      = "overriddencreatedon";
  public final static String    kNAME_OF_COL_Ownerid                                  = "ownerid";
  public final static String    kNAME_OF_COL_Owningteam                               = "owningteam";
  public final static String    kNAME_OF_COL_Question                                 = "inno_question";
  public final static String    kNAME_OF_COL_Questionresult_questionsetresulid        = "inno_questionresult_questionsetresulid";
  public final static String    kNAME_OF_COL_Questionresultid                         = "inno_questionresultid";
  public final static String    kNAME_OF_COL_Statecode                                = "statecode";
  public final static String    kNAME_OF_COL_Textanswer                               = "inno_textanswer";
  public final static String    kNAME_OF_COL_Weight                                   = "inno_weight";

  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTANTS FOR THE EXACT NAME OF THE CLASS FIELDS IN THE TABLE (NOT CASE SENSITIVE - BUT USE THE SAME AS THE CLASS ITSELF)
  //--------------------------------------------------------------------------------------------------------------------------------------------
  //SAVED IN DATABASE
  public final static String    kNAME_OF_FLD_Actualscore                              = "Actualscore";
  public final static String    kNAME_OF_FLD_Dateanswer                               = "Dateanswer";
  public final static String    kNAME_OF_FLD_Group                                    = "Group";
  public final static String    kNAME_OF_FLD_Maximumscore                             = "Maximumscore";
  public final static String    kNAME_OF_FLD_Name                                     = "Name";
  public final static String    kNAME_OF_FLD_Numberanswer                             = "Numberanswer";
  public final static String    kNAME_OF_FLD_Overriddencreatedon                      = "Overriddencreatedon";
  public final static String    kNAME_OF_FLD_Ownerid                                  = "Ownerid";
  public final static String    kNAME_OF_FLD_Owningteam                               = "Owningteam";
  public final static String    kNAME_OF_FLD_Question                                 = "Question";
  public final static String    kNAME_OF_FLD_Questionresult_questionsetresulid        = "Questionresult_questionsetresulid";
  public final static String    kNAME_OF_FLD_Questionresultid                         = "Questionresultid";
  public final static String    kNAME_OF_FLD_Statecode                                = "Statecode";
  public final static String    kNAME_OF_FLD_Textanswer                               = "Textanswer";
  public final static String    kNAME_OF_FLD_Weight                                   = "Weight";

  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTANTS PRIVATE TO THIS CLASS - NAME + DATABASE TYPE - NOT CASE SENSITIVE - NOT USED FOR MATCHING EVEN IF MATCH IS CASE SENSITIVE
  //--------------------------------------------------------------------------------------------------------------------------------------------         
  //SAVED IN DATABASE
  private final static String   kTYPE_OF_COL_Actualscore                              = "TEXT";
  //xs:dateTime
  private final static String   kTYPE_OF_COL_Dateanswer                               = "NUMERIC";
  private final static String   kTYPE_OF_COL_Group                                    = "TEXT";
  private final static String   kTYPE_OF_COL_Maximumscore                             = "TEXT";
  private final static String   kTYPE_OF_COL_Name                                     = "TEXT";
  private final static String   kTYPE_OF_COL_Numberanswer                             = "TEXT";
  //xs:dateTime
  private final static String   kTYPE_OF_COL_Overriddencreatedon                      = "NUMERIC";
  /**
   * Thirty-six characters holds a GUID in its standard hyphenated text form.
   */
  private final static String   kTYPE_OF_COL_Ownerid                                  = "VARCHAR(36)";
  private final static String   kTYPE_OF_COL_Owningteam                               = "VARCHAR(36)";
  private final static String   kTYPE_OF_COL_Question                                 = "VARCHAR(36)";
  private final static String   kTYPE_OF_COL_Questionresult_questionsetresulid        = "VARCHAR(36)";
  private final static String   kTYPE_OF_COL_Questionresultid                         = "VARCHAR(36)";
  /**
   * Statecode is stored as the enumerator's integer id, not its name.
   */
  private final static String   kTYPE_OF_COL_Statecode                                = "INTEGER";
  private final static String   kTYPE_OF_COL_Textanswer                               = "TEXT";
  private final static String   kTYPE_OF_COL_Weight                                   = "TEXT";

  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTANTS PRIVATE TO THIS CLASS - LOGGING TAG
  //--------------------------------------------------------------------------------------------------------------------------------------------     
  private static final String   TAG                                                   = "cQuestionresult";
  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTANTS PRIVATE TO THIS CLASS - WEB SERVICE VERSIONS REQUIRED - MUST BE EDITED TO MATCH SUPPORTED VERSIONS
  //--------------------------------------------------------------------------------------------------------------------------------------------
  //This is a HARD CODED VALUE.  It is requested by the Web Service.
  private final static int      kWEBSERVICE_MAJOR_VERSION                             = 0;
  /**
   * The major and minor numbers are returned by getWSMajorVersion and getWSMinorVersion. They must
   * be kept equal to the version the Web Service supports.
   */
  private final static int      kWEBSERVICE_MINOR_VERSION                             = 0;

  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CONSTANT THAT LISTS EVERY COLUMN - THIS IS USED ON ANY QUERY
  //--------------------------------------------------------------------------------------------------------------------------------------------

  //Add the separate field as last one on the list - rowid is exposed as _id

  protected final static String[] kALL_COLS = new String[] {
    kNAME_OF_COL_Actualscore, kNAME_OF_COL_Dateanswer, kNAME_OF_COL_Group, kNAME_OF_COL_Maximumscore, kNAME_OF_COL_Name, kNAME_OF_COL_Numberanswer, kNAME_OF_COL_Overriddencreatedon, kNAME_OF_COL_Ownerid, kNAME_OF_COL_Owningteam, kNAME_OF_COL_Question, kNAME_OF_COL_Questionresult_questionsetresulid, kNAME_OF_COL_Questionresultid, kNAME_OF_COL_Statecode, kNAME_OF_COL_Textanswer, kNAME_OF_COL_Weight, "rowid _id" 
  };

  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CLASS VARIABLE - USED FOR STORING THE PRISTINE COPY WHICH IS USED ON UPDATE
  //--------------------------------------------------------------------------------------------------------------------------------------------
  //This is set when saving to the local database - it is used to only send columns that have changes
  private cQuestionresult      moPristineCopy            = null;

  //--------------------------------------------------------------------------------------------------------------------------------------------
  // CLASS VARIABLE - COLUMNS IN THE TABLE
  //--------------------------------------------------------------------------------------------------------------------------------------------           

  //SAVED IN DATABASE
  public BigDecimal         Actualscore               = null;
  public Date               Dateanswer               = null;
  public String             Group                    = null;
  public BigDecimal         Maximumscore               = null;
  public String             Name                    = null;
  /**
   * Numeric answers, scores and weights are sent to the Web Service cut down to ten decimal
   * places, never rounded up. For example, 1.23456789012 is sent as 1.2345678901, and 2.5 is sent
   * as 2.5000000000.
   */
  public BigDecimal         Numberanswer               = null;
  public Date               Overriddencreatedon               = null;
  public UUID               Ownerid               = null;
  public UUID               Owningteam               = null;
  /**
   * Question, Owningteam and the question set result link are sent as entity references with their
   * target type. Ownerid is sent as a plain attribute.
   */
  public UUID               Question               = null;
  public UUID               Questionresult_questionsetresulid               = null;
  /**
   * A random id is set at construction so a new record already has a LocalId before its first
   * save. LoadFromCursor and LoadFromEntity overwrite it. The cursor path sets it to null when the
   * column is absent or NULL.
   */
  private UUID              mguidQuestionresultid               = UUID.randomUUID();
  public eStatecodeEnumerator       Statecode               = null;
  public String             Textanswer               = null;
  public BigDecimal         Weight               = null;

  /**
   * Content URI for this table, used by ContentResolver callers and observers of the provider.
   */
  public static Uri DataUri(Context oContext)
  {
    return cContentProvider.getUriFor(oContext, cQuestionresult.kNAME_OF_TABLE);
  }

  /**
   * Fields start as null apart from the id, which is random. A save of a bare instance therefore
   * writes a row of NULLs under a new LocalId.
   */
  public cQuestionresult()
  {
  }
  
  /**
   * The LocalId is the same value as inno_questionresultid, so both getters return one field.
   */
  @Override
  public UUID getLocalId()
  {
    return mguidQuestionresultid;
  }

  /**
   * When the id column was missing or NULL in a loaded row, this returns null.
   * EntityAttributesJSON handles that case separately.
   */
  public UUID getQuestionresultid()
  {
    return mguidQuestionresultid;
  }

  /**
   * Changing the id changes which row SaveToDatabase and DeleteFromDatabase match on, because both
   * match on LocalId.
   */
  public void setQuestionresultid(UUID uuid)
  {
    mguidQuestionresultid = uuid;
  }


  /**
   * Creates an instance from the cursor's current row. The cursor must already be positioned on a
   * row, because this constructor does not move it.
   */
  public cQuestionresult(Cursor oCursor) throws ParseException
  {
    this();
    
    //Populate the object from the Cursor
    LoadFromCursor(oCursor);          
  }

  /**
   * Each field is set to null when its column is missing from the cursor's projection
   * (getColumnIndex gives -1) or when its value is SQL NULL. A cursor opened with a partial column
   * list therefore clears the fields it does not carry, including the id. Decimal columns are
   * stored as plain-text strings but read back through getDouble. For example, "12.5" comes back
   * as 12.5, but a decimal with more significant digits than a double can hold will not come back
   * digit for digit.
   */
  @Override
  public void LoadFromCursor(Cursor oCursor) throws ParseException
  {
    //Actualscore : Actual Score
    if (oCursor.getColumnIndex(kNAME_OF_COL_Actualscore) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Actualscore)) == false)
      this.Actualscore = BigDecimal.valueOf(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Actualscore)));
    else
      this.Actualscore = null;

    //Dateanswer : Date Answer
    if (oCursor.getColumnIndex(kNAME_OF_COL_Dateanswer) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Dateanswer)) == false)
      this.Dateanswer = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Dateanswer)));
    else
      this.Dateanswer = null;       

    //Group : Group
    if (oCursor.getColumnIndex(kNAME_OF_COL_Group) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Group)) == false)
      this.Group = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Group));
    else
      this.Group = null;

    //Maximumscore : Maximum Score
    if (oCursor.getColumnIndex(kNAME_OF_COL_Maximumscore) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Maximumscore)) == false)
      this.Maximumscore = BigDecimal.valueOf(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Maximumscore)));
    else
      this.Maximumscore = null;

    //Name : Name
    if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)) == false)
      this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
    else
      this.Name = null;

    //Numberanswer : Numeric Answer
    if (oCursor.getColumnIndex(kNAME_OF_COL_Numberanswer) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Numberanswer)) == false)
      this.Numberanswer = BigDecimal.valueOf(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Numberanswer)));
    else
      this.Numberanswer = null;

    //Overriddencreatedon
    if (oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)) == false)
      this.Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
    else
      this.Overriddencreatedon = null;       

    //Ownerid
    if (oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)) == false)
      this.Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
    else
      this.Ownerid = null;       

    //Owningteam
    if (oCursor.getColumnIndex(kNAME_OF_COL_Owningteam) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)) == false)
      this.Owningteam = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));
    else
      this.Owningteam = null;       

    //Question
    if (oCursor.getColumnIndex(kNAME_OF_COL_Question) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question)) == false)
      this.Question = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Question)));
    else
      this.Question = null;       

    //Questionresult_questionsetresulid
    if (oCursor.getColumnIndex(kNAME_OF_COL_Questionresult_questionsetresulid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionresult_questionsetresulid)) == false)
      this.Questionresult_questionsetresulid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionresult_questionsetresulid)));
    else
      this.Questionresult_questionsetresulid = null;       

    //Questionresultid
    if (oCursor.getColumnIndex(kNAME_OF_COL_Questionresultid) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionresultid)) == false)
      this.mguidQuestionresultid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionresultid)));
    else
      this.mguidQuestionresultid = null;       

    //Statecode : State
    if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)) == false)
      this.Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
    else
      this.Statecode = null;

    //Textanswer : Text Answer
    if (oCursor.getColumnIndex(kNAME_OF_COL_Textanswer) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Textanswer)) == false)
      this.Textanswer = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Textanswer));
    else
      this.Textanswer = null;

    //Weight : Weight
    if (oCursor.getColumnIndex(kNAME_OF_COL_Weight) != -1 && oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Weight)) == false)
      this.Weight = BigDecimal.valueOf(oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Weight)));
    else
      this.Weight = null;
  }

  /**
   * Upserts by LocalId. The UPDATE runs first, and an INSERT runs only when no row matched. INSERT
   * means the row is new and UPDATE means it already existed, which tells the sync layer which
   * operation to send to the Web Service. With CONFLICT_IGNORE, a constraint clash counts as zero
   * rows updated, so the code then tries an INSERT.
   */
  @Override
  protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
  {
    // Loading into a separate instance leaves this object's pending values untouched while the
    // stored copy is read.
    cQuestionresult    oServersPartnerTable = null;
    // Filled only after the pristine copy is captured, from this object's current fields.
    ContentValues    oMapOfColumns = null;

    //Read the currently stored copy - we need this as pristine copy for UPDATE back to server (to only update items that changed)
    oServersPartnerTable = new cQuestionresult();
    // The stored copy must be read before the update below runs. Read afterwards, it would already
    // hold the new values, and EntityAttributesJSON would then find no changed fields to send.
    // When no row has this LocalId, the pristine copy is cleared, so the next JSON build sends
    // every field.
    if (oServersPartnerTable.LoadFromDatabase(this.mguidQuestionresultid, oDatabase) == true)
      moPristineCopy = oServersPartnerTable;
    else
      moPristineCopy = null;      //New item so no pristine copy

    //Get a map of the values to the column names
    oMapOfColumns = toContentValues();    

    //Is this an update?
    if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oMapOfColumns, "LocalId=?", new String[] {String.valueOf(this.mguidQuestionresultid)}, SQLiteDatabase.CONFLICT_IGNORE) < 1)
    {
      //No existing record with this GUID, so do an insert
      if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oMapOfColumns) >= 0)
      {
        //Success
        return eSyncOperationType.INSERT;
      }
      //The insert failed so pass on result code 
      return eSyncOperationType.UNKNOWN;
    }
    // Success 
    return eSyncOperationType.UPDATE;
  }

  /**
   * The same id is written twice: into LocalId, which is the primary key every query and delete
   * matches on, and into inno_questionresultid. Each null field is written with putNull rather
   * than skipped, so an UPDATE clears the stored value instead of leaving the old one. Decimals
   * are stored with toPlainString, so 1E+3 is stored as "1000", not in exponent form.
   */
  protected ContentValues toContentValues()
  {
    //////////////////////////////////
    //Create object to build columns in
    //////////////////////////////////
    ContentValues    oMapOfColumns = new ContentValues();

    //////////////////////////////////////////////////
    //For the GUID of the object we use the LocalId
    //////////////////////////////////////////////////
    if (this.mguidQuestionresultid == null)    oMapOfColumns.putNull("LocalId");
    else                                      oMapOfColumns.put("LocalId", this.mguidQuestionresultid.toString());

    /////////////////////////////////////////////////////////////
    //Actualscore : Actual Score
    /////////////////////////////////////////////////////////////
    if (Actualscore == null)                oMapOfColumns.putNull(kNAME_OF_COL_Actualscore);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Actualscore, Actualscore.toPlainString());

    /////////////////////////////////////////////////////////////
    //Dateanswer : Date Answer
    /////////////////////////////////////////////////////////////
    if (Dateanswer == null)                oMapOfColumns.putNull(kNAME_OF_COL_Dateanswer);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Dateanswer, mDateToString(Dateanswer));

    /////////////////////////////////////////////////////////////
    //Group : Group
    /////////////////////////////////////////////////////////////
    if (Group == null)                oMapOfColumns.putNull(kNAME_OF_COL_Group);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Group, Group);

    /////////////////////////////////////////////////////////////
    //Maximumscore : Maximum Score
    /////////////////////////////////////////////////////////////
    if (Maximumscore == null)                oMapOfColumns.putNull(kNAME_OF_COL_Maximumscore);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Maximumscore, Maximumscore.toPlainString());

    /////////////////////////////////////////////////////////////
    //Name : Name
    /////////////////////////////////////////////////////////////
    if (Name == null)                oMapOfColumns.putNull(kNAME_OF_COL_Name);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Name, Name);

    /////////////////////////////////////////////////////////////
    //Numberanswer : Numeric Answer
    /////////////////////////////////////////////////////////////
    if (Numberanswer == null)                oMapOfColumns.putNull(kNAME_OF_COL_Numberanswer);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Numberanswer, Numberanswer.toPlainString());

    /////////////////////////////////////////////////////////////
    //Overriddencreatedon
    /////////////////////////////////////////////////////////////
    if (Overriddencreatedon == null)                oMapOfColumns.putNull(kNAME_OF_COL_Overriddencreatedon);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(Overriddencreatedon));

    /////////////////////////////////////////////////////////////
    //Ownerid
    //UUID doesn't have a getter, so just use the class variables directly here
    /////////////////////////////////////////////////////////////
    if (this.Ownerid == null)                oMapOfColumns.putNull(kNAME_OF_COL_Ownerid);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Ownerid, this.Ownerid.toString());

    /////////////////////////////////////////////////////////////
    //Owningteam
    //UUID doesn't have a getter, so just use the class variables directly here
    /////////////////////////////////////////////////////////////
    if (this.Owningteam == null)                oMapOfColumns.putNull(kNAME_OF_COL_Owningteam);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Owningteam, this.Owningteam.toString());

    /////////////////////////////////////////////////////////////
    //Question
    //UUID doesn't have a getter, so just use the class variables directly here
    /////////////////////////////////////////////////////////////
    if (this.Question == null)                oMapOfColumns.putNull(kNAME_OF_COL_Question);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Question, this.Question.toString());

    /////////////////////////////////////////////////////////////
    //Questionresult_questionsetresulid
    //UUID doesn't have a getter, so just use the class variables directly here
    /////////////////////////////////////////////////////////////
    if (this.Questionresult_questionsetresulid == null)                oMapOfColumns.putNull(kNAME_OF_COL_Questionresult_questionsetresulid);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Questionresult_questionsetresulid, this.Questionresult_questionsetresulid.toString());

    /////////////////////////////////////////////////////////////
    //Questionresultid
    /////////////////////////////////////////////////////////////
    if (this.mguidQuestionresultid == null)                oMapOfColumns.putNull(kNAME_OF_COL_Questionresultid);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Questionresultid, this.mguidQuestionresultid.toString());

    /////////////////////////////////////////////////////////////
    //Statecode : State
    //Store the ID of the selected item
    /////////////////////////////////////////////////////////////
    if (Statecode == null)                oMapOfColumns.putNull(kNAME_OF_COL_Statecode);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());

    /////////////////////////////////////////////////////////////
    //Textanswer : Text Answer
    /////////////////////////////////////////////////////////////
    if (Textanswer == null)                oMapOfColumns.putNull(kNAME_OF_COL_Textanswer);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Textanswer, Textanswer);

    /////////////////////////////////////////////////////////////
    //Weight : Weight
    /////////////////////////////////////////////////////////////
    if (Weight == null)                oMapOfColumns.putNull(kNAME_OF_COL_Weight);
    else                                    oMapOfColumns.put(kNAME_OF_COL_Weight, Weight.toPlainString());

    //Return the object containing the columns
    return oMapOfColumns;

  }

  /**
   * Removes the row by LocalId only. The other columns are not checked, so any row with this key
   * is deleted.
   */
  @Override
  protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
  {
    // True only when at least one row with this LocalId was removed. A record that was never saved
    // gives false.
    return oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] {String.valueOf(this.mguidQuestionresultid)}) > 0;
  }

  /**
   * Selects all columns, so every field is filled from the row. Passing a null guidLocalId throws
   * on toString.
   */
  @Override
  protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
  {
    //Read the object and populate into an item
    // SELECT <cols> FROM kNAME_OF_TABLE WHERE LocalId = <guid>
    return LoadFromDatabase(
        oDatabase.query(
            kNAME_OF_TABLE, 
            null, //All columns
            "LocalId=?", 
            new String[] { guidLocalId.toString() }, 
            null, null, null
        )
    );
  }

  /**
   * Fills this object from the first row of the cursor and returns true only when a row was read.
   * The cursor is always closed here, including when parsing throws, so callers must not use it
   * afterwards.
   */
  protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
  {
    // READ THE ITEM
    try
    {    

      //Did we find entity
      if ((oCursor == null) || (oCursor.getCount() == 0))
        return false;

      //Get first entry from returned data    
      oCursor.moveToFirst();

      // Check if at end
      if (oCursor.isAfterLast() == false)
      {
        // Only the first row is used. If several rows shared a LocalId, the rest would be ignored.
        this.LoadFromCursor(oCursor);    
        //Set true for success
        return true;
      }
      
      return false;
    }
    finally
    {
      // Closing in finally releases the cursor on every return path and on exceptions from
      // LoadFromCursor.
      if (oCursor != null)
    oCursor.close();
    }
  }

  /**
   * Every query uses this list, so a column added to the table but not listed here is never read
   * back.
   */
  @Override
  public String[] getAllColumns()
  {
    return kALL_COLS;
  }

  /**
   * "id" must be present: getString throws JSONException if it is absent, and a malformed GUID
   * makes UUID.fromString throw. Statecode is read as a string so that either a numeric id or a
   * name is accepted, and an empty or unknown value becomes null.
   */
  @Override
  protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
  {
    //Load the LocalId from the Web Service's GUID
    this.mguidQuestionresultid = UUID.fromString(oEntity.getString("id"));

    //Actualscore : Actual Score
    this.Actualscore = mGetAttributeValueBigDecimal(oEntity, "inno_actualscore");

    //Dateanswer : Date Answer
    this.Dateanswer = mGetAttributeValueDate(oEntity, "inno_dateanswer");

    //Group : Group
    this.Group = mGetAttributeValueString(oEntity, "inno_group");

    //Maximumscore : Maximum Score
    this.Maximumscore = mGetAttributeValueBigDecimal(oEntity, "inno_maximumscore");

    //Name : Name
    this.Name = mGetAttributeValueString(oEntity, "inno_name");

    //Numberanswer : Numeric Answer
    this.Numberanswer = mGetAttributeValueBigDecimal(oEntity, "inno_numberanswer");

    //Overriddencreatedon
    this.Overriddencreatedon = mGetAttributeValueDate(oEntity, "overriddencreatedon");

    //Ownerid
    this.Ownerid = mGetAttributeValueUUID(oEntity, "ownerid");

    //Owningteam
    this.Owningteam = mGetAttributeValueUUID(oEntity, "owningteam");

    //Question
    this.Question = mGetAttributeValueUUID(oEntity, "inno_question");

    //Questionresult_questionsetresulid
    this.Questionresult_questionsetresulid = mGetAttributeValueUUID(oEntity, "inno_questionresult_questionsetresulid");

    //Statecode : State - accepts either the ID or the name
    this.Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "statecode"));

    //Textanswer : Text Answer
    this.Textanswer = mGetAttributeValueString(oEntity, "inno_textanswer");

    //Weight : Weight
    this.Weight = mGetAttributeValueBigDecimal(oEntity, "inno_weight");

  }

  /**
   * Web Service needs the name-value pairs used when storing this class.
   * This must populate {@code sbJSON} with every field that needs to be sent to the Web Service.
   * If Web Service is updating then only fields that are different from the original pristine copy will be sent.
   * @param sbJSON StringBuilder where the update values are to be appended as JSON.
   * @param blnFull If {@code true} then all fields must be updated, regardless of any pristine copy.  If {@code false} only supply fields that are different from the orignal pristine copy.
   * @param intMajorVersion Major version of supported Web Service.  Use this to always match the version you requested at base class creation.
   * @param intMinorVersion Minor version of supported Web Service.  Use this to always match the version you requested at base class creation.
   */
  @Override
  public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion)
  {
    //////////////////////////////////////////////////////////////////////////
    //Actualscore : Actual Score
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Actualscore, this.Actualscore) == false))
    {
      //DATA TYPE: BigDecimal
      if (this.Actualscore == null)
        mJsonFormatAttrNULL(sbJSON, "inno_actualscore");
      else
        //Output as decimal to 10 decimal places - any extra decimal places over that are truncated.
        mJsonFormatAttr(sbJSON, "inno_actualscore", this.Actualscore.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
    }

    //////////////////////////////////////////////////////////////////////////
    //Dateanswer : Date Answer
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Dateanswer, this.Dateanswer) == false))
    {
      //DATA TYPE: Date
      if (this.Dateanswer == null)
        mJsonFormatAttrNULL(sbJSON, "inno_dateanswer");
      else
        mJsonFormatAttr(sbJSON, "inno_dateanswer", mDateToStringISO_Z(this.Dateanswer));
    }

    //////////////////////////////////////////////////////////////////////////
    //Group : Group
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Group, this.Group) == false))
    {
      //DATA TYPE: String
      if (this.Group == null)
        mJsonFormatAttrNULL(sbJSON, "inno_group");
      else
        mJsonFormatAttr(sbJSON, "inno_group", this.Group);
    }

    //////////////////////////////////////////////////////////////////////////
    //Maximumscore : Maximum Score
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Maximumscore, this.Maximumscore) == false))
    {
      //DATA TYPE: BigDecimal
      if (this.Maximumscore == null)
        mJsonFormatAttrNULL(sbJSON, "inno_maximumscore");
      else
        //Output as decimal to 10 decimal places - any extra decimal places over that are truncated.
        mJsonFormatAttr(sbJSON, "inno_maximumscore", this.Maximumscore.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
    }

    //////////////////////////////////////////////////////////////////////////
    //Name : Name
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Name, this.Name) == false))
    {
      //DATA TYPE: String
      if (this.Name == null)
        mJsonFormatAttrNULL(sbJSON, "inno_name");
      else
        mJsonFormatAttr(sbJSON, "inno_name", this.Name);
    }

    //////////////////////////////////////////////////////////////////////////
    //Numberanswer : Numeric Answer
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Numberanswer, this.Numberanswer) == false))
    {
      //DATA TYPE: BigDecimal
      if (this.Numberanswer == null)
        mJsonFormatAttrNULL(sbJSON, "inno_numberanswer");
      else
        //Output as decimal to 10 decimal places - any extra decimal places over that are truncated.
        mJsonFormatAttr(sbJSON, "inno_numberanswer", this.Numberanswer.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
    }

    //////////////////////////////////////////////////////////////////////////
    //Overriddencreatedon
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Overriddencreatedon, this.Overriddencreatedon) == false))
    {
      //DATA TYPE: Date
      if (this.Overriddencreatedon == null)
        mJsonFormatAttrNULL(sbJSON, "overriddencreatedon");
      else
        mJsonFormatAttr(sbJSON, "overriddencreatedon", mDateToStringISO_Z(this.Overriddencreatedon));
    }

    //////////////////////////////////////////////////////////////////////////
    //Ownerid
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Ownerid, this.Ownerid) == false))
    {
      //DATA TYPE: UUID
      if (this.Ownerid == null)
        mJsonFormatAttrNULL(sbJSON, "ownerid");
      else
        mJsonFormatAttr(sbJSON, "ownerid", this.Ownerid.toString());
    }

    //////////////////////////////////////////////////////////////////////////
    //Owningteam
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Owningteam, this.Owningteam) == false))
    {
      //DATA TYPE: UUID
      if (this.Owningteam == null)
        mJsonFormatAttrNULL(sbJSON, "owningteam");
      else
        mJsonFormatEntityRef(sbJSON, "owningteam", this.Owningteam.toString(), "team");
    }

    //////////////////////////////////////////////////////////////////////////
    //Question
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Question, this.Question) == false))
    {
      //DATA TYPE: UUID
      if (this.Question == null)
        mJsonFormatAttrNULL(sbJSON, "inno_question");
      else
        mJsonFormatEntityRef(sbJSON, "inno_question", this.Question.toString(), "inno_question");
    }

    //////////////////////////////////////////////////////////////////////////
    //Questionresult_questionsetresulid
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Questionresult_questionsetresulid, this.Questionresult_questionsetresulid) == false))
    {
      //DATA TYPE: UUID
      if (this.Questionresult_questionsetresulid == null)
        mJsonFormatAttrNULL(sbJSON, "inno_questionresult_questionsetresulid");
      else
        mJsonFormatEntityRef(sbJSON, "inno_questionresult_questionsetresulid", this.Questionresult_questionsetresulid.toString(), "inno_questionsetresult");
    }

    //////////////////////////////////////////////////////////////////////////
    //Questionresultid
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.getQuestionresultid(), this.getQuestionresultid()) == false))
    {
      //DATA TYPE: UUID
      if (this.getQuestionresultid() == null)
        mJsonFormatAttr(sbJSON, "inno_questionresultid", "00000000-0000-0000-0000-000000000000");
      else
        mJsonFormatAttr(sbJSON, "inno_questionresultid", this.getQuestionresultid().toString());
    }

    //////////////////////////////////////////////////////////////////////////
    //Statecode : State
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Statecode, this.Statecode) == false))
    {
      //DATA TYPE: Dual Field
      if (this.Statecode == null)
        mJsonFormatAttrNULL(sbJSON, "statecode");
      else
      {
        // Statecode goes to the Web Service as its numeric id through the number formatter, never
        // as its display name. For example, INACTIVE is sent as 1.
        mJsonFormatNumberAttr(sbJSON, "statecode", String.valueOf(this.Statecode.getEnumID()));
      }
    }

    //////////////////////////////////////////////////////////////////////////
    //Textanswer : Text Answer
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Textanswer, this.Textanswer) == false))
    {
      //DATA TYPE: String
      if (this.Textanswer == null)
        mJsonFormatAttrNULL(sbJSON, "inno_textanswer");
      else
        mJsonFormatAttr(sbJSON, "inno_textanswer", this.Textanswer);
    }

    //////////////////////////////////////////////////////////////////////////
    //Weight : Weight
    //Require to send if no pristine copy or values don't match
    //////////////////////////////////////////////////////////////////////////
    if ((blnFull == true) || (moPristineCopy == null) || (mEqual(moPristineCopy.Weight, this.Weight) == false))
    {
      //DATA TYPE: BigDecimal
      if (this.Weight == null)
        mJsonFormatAttrNULL(sbJSON, "inno_weight");
      else
        //Output as decimal to 10 decimal places - any extra decimal places over that are truncated.
        mJsonFormatAttr(sbJSON, "inno_weight", this.Weight.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
    }

  }

  /*
  METHOD TO GET AN INSTANCE - PREFER TO ONLY CALL cDatabaseManager Save and Load
   */

  /**
   * Simple load of the item with the given LocalId.
   * @param guidLocalId GUID of the local key used to identify this item uniquely in all compatible SQLite databases.
   * @param oContext Application Context required for database access.
   * @return Instance of this class, populated, or {@code null}
   * @throws Exception Could be database or object parsing.
   */
  public static cQuestionresult Load(UUID guidLocalId, Context oContext) throws Exception
  {
    ////////////////////
    //Get database instance for the context
    ////////////////////
    return (cQuestionresult) cDatabaseManager.getInstance().Load(guidLocalId, new cQuestionresult(), oContext);
  }


  /**
   * Creates the table on first use. If the table already exists, it adds any of the listed columns
   * that are missing, so an older on-device table picks up new columns without losing its rows.
   * Column types are never changed, and columns that are no longer listed are never dropped.
   */
  protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
  {
    Cursor    oCursor = null;

    ///////////////////////////
    // CHECK IF EXISTS
    ///////////////////////////
    try
    {
      // Looks the table up by name in sqlite_master. An empty result means the table has to be
      // created.
      oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] {kNAME_OF_TABLE});

      //Does it exist
      if ((oCursor == null) || (oCursor.getCount() == 0))
      {
        // Logged at debug level only, and only on the create path. An upgraded table with added
        // columns logs nothing here.
        Log.d(TAG, "Table does not exist");
        ///////////////////////////////
        // TABLE DOES NOT EXIST - CREATE TABLE
        ///////////////////////////////
        oDatabase.execSQL(
            "CREATE TABLE " + kNAME_OF_TABLE +
            " (" +
            "LocalId" + " VARCHAR(36)" + " PRIMARY KEY " + ", " +
            kNAME_OF_COL_Questionresultid + " VARCHAR(36)" +
            ", " +
            kNAME_OF_COL_Actualscore + " " + kTYPE_OF_COL_Actualscore + " " +
              " " +
            ", " +
            kNAME_OF_COL_Dateanswer + " " + kTYPE_OF_COL_Dateanswer + " " +
              " " +
            ", " +
            kNAME_OF_COL_Group + " " + kTYPE_OF_COL_Group + " " +
              " " +
            ", " +
            kNAME_OF_COL_Maximumscore + " " + kTYPE_OF_COL_Maximumscore + " " +
              " " +
            ", " +
            kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + " " +
              " " +
            ", " +
            kNAME_OF_COL_Numberanswer + " " + kTYPE_OF_COL_Numberanswer + " " +
              " " +
            ", " +
            kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon + " " +
              " " +
            ", " +
            kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid + " " +
              " " +
            ", " +
            kNAME_OF_COL_Owningteam + " " + kTYPE_OF_COL_Owningteam + " " +
              " " +
            ", " +
            kNAME_OF_COL_Question + " " + kTYPE_OF_COL_Question + " " +
              " " +
            ", " +
            kNAME_OF_COL_Questionresult_questionsetresulid + " " + kTYPE_OF_COL_Questionresult_questionsetresulid + " " +
              " " +
            ", " +
            kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + " " +
              " " +
            ", " +
            kNAME_OF_COL_Textanswer + " " + kTYPE_OF_COL_Textanswer + " " +
              " " +
            ", " +
            kNAME_OF_COL_Weight + " " + kTYPE_OF_COL_Weight + " " +
              " " +
            ")"
        );
      }
      else
      {
        //////////////////////////////////////
        //EXISTS SO CHECK ALL COLUMNS
        //////////////////////////////////////
        oCursor.close();
        // The first cursor is closed and cleared before the variable is reused. The finally block
        // only sees the latest cursor, so without this the first one would stay open.
        oCursor = null;

        //Get table columns
        oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);

        if (oCursor != null && oCursor.getCount() > 0)
        {
          //Check the individual columns
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Actualscore, kTYPE_OF_COL_Actualscore);
          // The calls are independent of each other, so their order only affects the order in
          // which missing columns are appended.
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Dateanswer, kTYPE_OF_COL_Dateanswer);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Group, kTYPE_OF_COL_Group);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Maximumscore, kTYPE_OF_COL_Maximumscore);
          // Each call passes both the column name and its declared type. A column that has to be
          // added gets the same type as in CREATE TABLE, so new and upgraded tables match.
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Numberanswer, kTYPE_OF_COL_Numberanswer);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Owningteam, kTYPE_OF_COL_Owningteam);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Question, kTYPE_OF_COL_Question);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Questionresult_questionsetresulid, kTYPE_OF_COL_Questionresult_questionsetresulid);
          // inno_questionresultid is checked like any other column. The LocalId primary key is not
          // checked, because it is only created with the table.
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Questionresultid, kTYPE_OF_COL_Questionresultid);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Textanswer, kTYPE_OF_COL_Textanswer);
          mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Weight, kTYPE_OF_COL_Weight);
        }
      }
    }
    finally
    {
      if (oCursor != null)
        oCursor.close();
    }
  }

  /**
   * The logical name the base class uses for this entity is the table name itself.
   */
  @Override
  protected String getLogicalName()
  {
    return kNAME_OF_TABLE;
  }

  /**
   * Reports the Web Service version this class was built against. EntityAttributesJSON receives
   * the same pair back as parameters.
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
  

  /**
   * Each constant carries the integer id stored in the statecode column and sent to the Web
   * Service, plus a display name. UNKNOWN uses -1 so it cannot collide with a real id.
   */
  public enum eStatecodeEnumerator
  {
    /**
     * Only getByEnumID and getByName return UNKNOWN as a fallback. parseOrNull can still return
     * it, but only for an exact "-1" or "Unknown".
     */
    UNKNOWN(-1, "Unknown"), 
    ACTIVE(  0,    "Active"    )
    ,
    /**
     * Ids must stay unique across the constants. Every lookup returns the first match, so a
     * duplicate id would make the later constant unreachable by id.
     */
    INACTIVE(  1,    "Inactive"    )
    ;

    //////////////////
    //Properties of this enumerator
    //////////////////
    private final int     mintEnumID;
    private final String  mstrName;

    //////////////////
    //Constructor
    //////////////////
    private eStatecodeEnumerator(int intEnumID, String strName)
    {
      // Both values are final and set once per constant, so the id written for a constant never
      // changes while the app runs.
      this.mintEnumID = intEnumID;
      this.mstrName = strName;
    }

    //////////////////
    //GET THE ID - USED ALWAYS ON UPDATES OF ENTITIES WITH WEB SERVICE
    //////////////////
    public int     getEnumID     (){return this.mintEnumID;}
    /**
     * Gives the id as decimal text. For example, ACTIVE gives "0", the same form the statecode
     * column and the JSON number attribute use.
     */
    public String  getEnumIdAsString()  {return String.valueOf(this.mintEnumID);}
    //////////////////
    //GET THE NAME
    //////////////////
    public String  getName      (){return this.mstrName;}

    ///////////////////////////////////////////
    //GET AN ENUMERATOR GIVEN ITS ID.  DEFAULT RETURN UNKOWN IF NOT FOUND
    ///////////////////////////////////////////
    public static eStatecodeEnumerator getByEnumID(int intEnumID)
    {
      // Any id not listed, such as 5, gives UNKNOWN, never null. A row with an unrecognised
      // statecode therefore loads as UNKNOWN, and its next save stores -1.
      for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values())
      {
        // This comparison is the only one getByEnumID makes; display names play no part in the
        // lookup.
        if (oItem.getEnumID() == intEnumID)
          return oItem;
      }
      //Item not found
      return UNKNOWN;
    }

    ///////////////////////////////////////////
    //GET AN ENUMERATOR GIVEN ITS NAME.  DEFAULT RETURN UNKOWN IF NOT FOUND
    ///////////////////////////////////////////
    public static eStatecodeEnumerator getByName(String strName)
    {
      // Matching is exact and case-sensitive, and an unmatched name gives UNKNOWN. parseOrNull
      // gives null in the same situation.
      for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values())
      {
        // A null strName matches nothing here, because equals with a null argument returns false,
        // and the result is UNKNOWN.
        if (oItem.getName().equals(strName))
          return oItem;
      }
      //Item not found
      return UNKNOWN;
    }

    ///////////////////////////////////////////
    //GET AN ENUMERATOR GIVEN ITS ID OR EITHER BY ITS NAME.  DEFAULT RETURN NULL IF NOT FOUND
    ///////////////////////////////////////////
    public static eStatecodeEnumerator parseOrNull(String strValue)
    {
      //Early exit null or no value
      if (TextUtils.isEmpty(strValue))
        return null;

      // Numeric input is matched by id first. For example, "1" gives INACTIVE and "-1" gives
      // UNKNOWN. A number that matches no id, such as "7", falls through to the name loop, finds
      // no match there either, and returns null rather than UNKNOWN.
      try
      {
        // Integer.parseInt rejects surrounding spaces and decimals, so " 1" and "1.0" are treated
        // as names and end up as null.
        int intValue = Integer.parseInt(strValue);
        //Find if it matches an ID
        for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values())
        {
          // Returns on the first id match, so a numeric string never reaches the name loop.
          if (oItem.getEnumID() == intValue)
            return oItem;
        }

      }
      catch (NumberFormatException e)
      {
        // A non-numeric value such as "Active" lands here as an ordinary case, not an error.
        // Execution must go on to the name loop below, so nothing is returned here.
        e.printStackTrace();
        // Do not return in case it matches the name
      }

      // Names are compared with equals, so case matters: "Active" matches ACTIVE but "active"
      // matches nothing and gives null.
      for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values())
      {
        if (oItem.getName().equals(strValue))
          return oItem;
      }
      //Item not found
      return null;
    }


  };  //ENUMERATIONS

}
