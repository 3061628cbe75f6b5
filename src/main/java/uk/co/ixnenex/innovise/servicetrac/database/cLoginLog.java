/*
 * Records login and logout events for this device as rows of a local SQLite table and sends them
 * to a remote service, keeping rows that fail to send so they can be retried. ToContentValues maps
 * the public fields to columns and LoadFromCursor maps them back. SaveToDatabase,
 * DeleteFromDatabase and LoadFromDatabase all key rows on the LocalId column, which holds the same
 * UUID as LL_LLID. SendLoginToCRM builds one record from application data, sends it and saves it
 * only when the send fails. SendCacheToCRM resends saved rows oldest first and deletes each one
 * that succeeds, and both methods keep the log-off-sent flag in cApplicationData in step with
 * LOGOUT results.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cUpdateLoggedInUser;

/**
 * One row of tbl_LL_LoginLog, plus the static helpers that create the table and send its rows to
 * the web service.
 */
public class cLoginLog extends aDatabaseTable {
	
	private static final String TAG = "cLoginLog";
	/**
	 * Returned by getWSMinorVersion; with the major value this reports web service version 15.2
	 * for this table.
	 */
	private static final int kWEBSERVICE_MINOR_VERSION = 2;
	private static final int kWEBSERVICE_MAJOR_VERSION = 15;
	
	public static final String kNAME_OF_TABLE = "tbl_LL_LoginLog";
	
	/**
	 * 36 characters is the length of a UUID's hyphenated string form, which is how every id column
	 * is written.
	 */
	public static final String kTYPE_OF_COL_LLID = "VARCHAR(36)";
	public static final String kNAME_OF_COL_LLID = "LL_LLID";
	
	private static final String kTYPE_OF_COL_Systemuserid = "VARCHAR(36)";
	public static final String kNAME_OF_COL_Systemuserid = "LL_Systemuserid";
	
	private static final String kTYPE_OF_COL_PrimaryTeamId = "VARCHAR(36)";
	public static final String kNAME_OF_COL_PrimaryTeamId = "LL_PrimaryTeamId";
	
	private static final String kTYPE_OF_COL_Mobiledeviceid = "VARCHAR(36)";
	public static final String kNAME_OF_COL_Mobiledeviceid = "LL_Mobiledeviceid";
	
	/**
	 * Dates are stored as text from mDateToString and read back with mStringToDate, so both
	 * helpers must use the same format.
	 */
	private static final String kTYPE_OF_COL_LoginDatetime = "NUMERIC";
	public static final String kNAME_OF_COL_LoginDatetime = "LL_LoginDatetime";
	
	private static final String kTYPE_OF_COL_Created = "NUMERIC";
	public static final String kNAME_OF_COL_Created = "LL_Created";
	
	private static final String kTYPE_OF_COL_ActionType = "INTEGER";
	/**
	 * Holds the integer id of eActionTypeEnumerator, not its name.
	 */
	private static final String kNAME_OF_COL_ActionType = "LL_ActionType";

	/**
	 * The projection omits LocalId and aliases SQLite's rowid as _id, the column name Android
	 * cursor adapters expect.
	 */
	protected static final String[] kALL_COLS = {
		kNAME_OF_COL_LLID ,
		kNAME_OF_COL_Systemuserid ,
		kNAME_OF_COL_PrimaryTeamId ,
		kNAME_OF_COL_Mobiledeviceid ,
		kNAME_OF_COL_LoginDatetime ,
		kNAME_OF_COL_Created ,
		kNAME_OF_COL_ActionType ,
		"rowid _id" };
	
	//  Column values.
	private UUID mguidLLID = UUID.randomUUID();
	/**
	 * Public fields start null; the table declares Systemuserid, Mobiledeviceid, LoginDatetime and
	 * Created NOT NULL, so these must be set before an insert or insertOrThrow raises a constraint
	 * error.
	 */
	public UUID Systemuserid = null;
	public UUID PrimaryTeamId = null;
	public UUID Mobiledeviceid = null;
	public Date LoginDatetime = null;
	public Date Created = null;
	
	/**
	 * Maps the action stored in LL_ActionType to an integer id and a display name; UNKNOWN (-1) is
	 * the fallback for anything unrecognised.
	 */
	public enum eActionTypeEnumerator {
		UNKNOWN(-1, "Unknown"),
		LOGIN(0, "Login"),
		LOGOUT(1, "Logout");
		
		private final int mintEnumID;
		private final String mstrName;
		
		private eActionTypeEnumerator(int intEnumID, String strName) {
			mintEnumID = intEnumID;
			mstrName = strName;
		}
		
		public int getEnumID () { return mintEnumID; }
		public String getEnumIdAsString () { return String.valueOf(mintEnumID); }
		public String getName() {return mstrName;}		

		/**
		 * Linear search over the constants; an id with no match, such as 5, returns UNKNOWN rather
		 * than null.
		 */
		public static eActionTypeEnumerator getByEnumID(int intEnumID) {
			for (eActionTypeEnumerator enumTmp : eActionTypeEnumerator.values()) {
				if (enumTmp.getEnumID()==intEnumID) {
					return enumTmp;
				}
			}
				
			return eActionTypeEnumerator.UNKNOWN;
		}
		/**
		 * Matches the display name with case-sensitive equals, so "login" or null gives UNKNOWN,
		 * not LOGIN.
		 */
		public static eActionTypeEnumerator getByEnumID(String strName) {
			for (eActionTypeEnumerator enumTmp : eActionTypeEnumerator.values()) {
				if (enumTmp.getName().equals(strName)) {
					return enumTmp;
				}
			}
				
			return eActionTypeEnumerator.UNKNOWN;
		}
	}
	/**
	 * Stays UNKNOWN unless set; SendLoginToCRM rejects UNKNOWN, and ToContentValues stores it as
	 * -1.
	 */
	public eActionTypeEnumerator ActionType = eActionTypeEnumerator.UNKNOWN;
	
	// ------------------------------------------------------------------------
	// Get the base URI to access this item from a content provider.
	// ------------------------------------------------------------------------

	public static Uri DataUri(Context oContext) {
		// The content provider resolves the URI from the table name, so the table name doubles as
		// the provider path.
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}
	
	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// Get the LLID as the local ID of this object.
	// ------------------------------------------------------------------------
	
	@Override
	public UUID getLocalId() {
		// Because the local id is the LLID, ToContentValues writes the same value into both
		// LocalId and LL_LLID.
		return mguidLLID;
	}
	
	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// Get the LLID as the ID of this object.
	// ------------------------------------------------------------------------
	
	public UUID getLLID() {
		return mguidLLID;
	}
	
	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// blank constructor
	// ------------------------------------------------------------------------
	
	public cLoginLog() {
	}
	
	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// Constructor with application context
	// ------------------------------------------------------------------------
	
	public cLoginLog(Context oContext) {
		this();
		
		// Stamps creation with server time rather than the device clock.
		Created = cServerTime.Now(oContext);
	}
	
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Constructor loading from the cursor's current row
	// ------------------------------------------------------------------------
	
	public cLoginLog(Cursor oCursor) throws ParseException {
		this();
		
		LoadFromCursor(oCursor);
	}
	
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Load our class fields from a cursor.
	// ------------------------------------------------------------------------
	
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
	
		// Each column is read only if the cursor contains it and it is not SQL NULL; otherwise the
		// field becomes null. Missing LLID therefore sets the id to null, and later saves and
		// deletes then match no LocalId.
		if (oCursor.getColumnIndex(kNAME_OF_COL_LLID)!=-1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LLID)))
			mguidLLID = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LLID)));
		else
			mguidLLID = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_Systemuserid)!=-1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserid)))
			Systemuserid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserid)));
		else
			Systemuserid = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_PrimaryTeamId)!=-1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PrimaryTeamId)))
			PrimaryTeamId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PrimaryTeamId)));
		else
			PrimaryTeamId = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_Mobiledeviceid)!=-1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid)))
			Mobiledeviceid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid)));
		else
			Mobiledeviceid = null;

		// mStringToDate can throw ParseException, which propagates to callers of this method and
		// of the cursor constructor.
		if (oCursor.getColumnIndex(kNAME_OF_COL_LoginDatetime)!=-1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LoginDatetime)))
			LoginDatetime = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LoginDatetime)));
		else
			LoginDatetime = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_Created)!=-1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Created)))
			Created = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Created)));
		else
			Created = null;

		// An integer with no matching constant, or a NULL column, becomes UNKNOWN.
		if (oCursor.getColumnIndex(kNAME_OF_COL_ActionType)!=-1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ActionType)))
			ActionType = eActionTypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ActionType)));
		else
			ActionType = eActionTypeEnumerator.UNKNOWN;
	}
	
	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// Update our record in the database.
	// ------------------------------------------------------------------------

	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
		
//      Fill in the details to save.
		
		ContentValues oContentValues = ToContentValues();
		
//      Perform the update, if possible.

		if ((oDatabase.updateWithOnConflict(kNAME_OF_TABLE, 
		                                    oContentValues,
		                                    "LocalId=?",
		                                    new String[]{String.valueOf(mguidLLID)},
		                                    SQLiteDatabase.CONFLICT_IGNORE)<1)) { 
		
//    	  No row was updated, so insert.

      	  if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContentValues)>=0)
      		  return eSyncOperationType.INSERT;
      	  else
      		  return eSyncOperationType.UNKNOWN;
      		}

		// Reached when the update touched at least one row whose LocalId matched. A new id updates
		// nothing and falls through to the insert, which returns INSERT on a non-negative row id.
		return eSyncOperationType.UPDATE;
	}
	
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Create a content values object from our class.
	// ------------------------------------------------------------------------

	protected ContentValues ToContentValues() {
		
		// Every column is always present in the result, written as NULL when its field is null, so
		// an update overwrites all columns.
		ContentValues oContentValues = new ContentValues();
		
		// LocalId is the primary key the update, delete and load queries match on.
		if (mguidLLID==null)
			oContentValues.putNull("LocalId");
		else
			oContentValues.put("LocalId", mguidLLID.toString());
	
		if (mguidLLID==null)
			oContentValues.putNull(kNAME_OF_COL_LLID);
		else
			oContentValues.put(kNAME_OF_COL_LLID, mguidLLID.toString());
	
		if (Systemuserid==null)
			oContentValues.putNull(kNAME_OF_COL_Systemuserid);
		else
			oContentValues.put(kNAME_OF_COL_Systemuserid, Systemuserid.toString());
	
		if (PrimaryTeamId==null)
			oContentValues.putNull(kNAME_OF_COL_PrimaryTeamId);
		else
			oContentValues.put(kNAME_OF_COL_PrimaryTeamId, PrimaryTeamId.toString());
	
		if (Mobiledeviceid==null)
			oContentValues.putNull(kNAME_OF_COL_Mobiledeviceid);
		else
			oContentValues.put(kNAME_OF_COL_Mobiledeviceid, Mobiledeviceid.toString());
	
		if (LoginDatetime==null)
			oContentValues.putNull(kNAME_OF_COL_LoginDatetime);
		else
			oContentValues.put(kNAME_OF_COL_LoginDatetime, mDateToString(LoginDatetime));
	
		if (Created==null)
			oContentValues.putNull(kNAME_OF_COL_Created);
		else
			oContentValues.put(kNAME_OF_COL_Created, mDateToString(Created));
	
		// A null action is stored as -1 so the NOT NULL ActionType column always receives a value.
		if (ActionType==null)
			oContentValues.put(kNAME_OF_COL_ActionType, eActionTypeEnumerator.UNKNOWN.getEnumID());
		else
			oContentValues.put(kNAME_OF_COL_ActionType, ActionType.getEnumID());
	
		return oContentValues;
	}
	
	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// Delete this record from the database
	// ------------------------------------------------------------------------

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		// True only if at least one row was removed. A null id becomes the string "null", which
		// matches no UUID key.
		return (oDatabase.delete(kNAME_OF_TABLE,
                                 "LocalId=?",
                                 new String[]{String.valueOf(mguidLLID)})>0);
	}

	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Load from the specified local ID from the database.
	// ------------------------------------------------------------------------

	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
		// Selects all columns (null projection) for the matching LocalId; guidLocalId must be
		// non-null, since toString is called on it.
		return LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null));
	}
	
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Load from cursor.
	// ------------------------------------------------------------------------

	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		
	  // The finally block closes the cursor on every path, including when LoadFromCursor throws.
	  try {	
		  if (oCursor!=null && oCursor.getCount()!=0) {
		
			  oCursor.moveToFirst();
			  // Only the first row is loaded even if several rows share the LocalId.
			  if (oCursor.isAfterLast() == false) {
		    
				  LoadFromCursor(oCursor);

				  return true;
			  }
		  }
	  } finally {
		  if (oCursor != null)
			  oCursor.close();
	  }

		// Reached for a null or empty cursor, telling the caller nothing was loaded.
		return false;
	}
	
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Gets a list of all columns to be used in this table.
	// ------------------------------------------------------------------------

	@Override
	public String[] getAllColumns() {
		// Returns the shared static array itself, so a caller that modifies it changes it for
		// every instance.
		return kALL_COLS;
	}

	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// Logical name and web service version of this table.
	// ------------------------------------------------------------------------

	@Override
	protected String getLogicalName() {
		// The table name also serves as the logical name.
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

	// ------------------------------------------------------------------------
	
	/**
	 * No JSON attributes are written for this table.
	 */
	
	@Override
	protected void EntityAttributesJSON(StringBuilder sbJSON,
	                                    boolean blnFull,
	                                    int intMajorVersion,
	                                    int intMinorVersion) {
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Nothing is loaded from an entity for this table.
	 */
	
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
	}
	
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// Load from the table from its local ID.
	// ------------------------------------------------------------------------

	static public cLoginLog Load(UUID guidLocalId, Context oContext) throws Exception  {	
		// Passes a blank instance for the manager to fill and casts the result back.
		return (cLoginLog) cDatabaseManager.getInstance().Load(guidLocalId, new cLoginLog(), oContext);
	}
	
	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// Ensure the table exists.
	// ------------------------------------------------------------------------

	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
		
    // One cursor variable serves both queries; the finally block closes whichever is open at the
    // end.
    Cursor oCursor = null;

    try {
        
//      Step 1 - does the table exist?
              
      oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
      // sqlite_master lists every table in the database, so a zero count means this table has not
      // been created.
      if (oCursor==null || oCursor.getCount()==0)  {
	        
//        The table does not exist. Create it.
      	Log.d(TAG, "Table does not exist");
          	
      	// LocalId is the primary key. PrimaryTeamId (explicitly NULL) and LL_LLID (no constraint)
      	// are the only columns that accept nulls.
      	oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" +
      	                  "LocalId VARCHAR(36) PRIMARY KEY , " +
          	                kNAME_OF_COL_LLID + " " + kTYPE_OF_COL_LLID + ", " +
        	                kNAME_OF_COL_Systemuserid + " " + kTYPE_OF_COL_Systemuserid + " NOT NULL , " +
        	                kNAME_OF_COL_PrimaryTeamId + " " + kTYPE_OF_COL_PrimaryTeamId + " NULL , " +
        	                kNAME_OF_COL_Mobiledeviceid + " " + kTYPE_OF_COL_Mobiledeviceid + " NOT NULL , " +
        	                kNAME_OF_COL_LoginDatetime + " " + kTYPE_OF_COL_LoginDatetime + " NOT NULL , " +
        	                kNAME_OF_COL_Created + " " + kTYPE_OF_COL_Created + " NOT NULL , " +
        	                kNAME_OF_COL_ActionType + " " + kTYPE_OF_COL_ActionType + " NOT NULL " +
      	                  ")"); 
        
      } else {
      	
//        Step 2 - make sure all columns exist.

      	if (oCursor!=null)
      		oCursor.close();
      	oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);

      	if (oCursor!=null && oCursor.getCount()>0) {
        	// Columns are checked one by one so an older table gains any it lacks. LocalId is not
        	// checked because it is created with the table.
        	mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LLID, kTYPE_OF_COL_LLID);
          	mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Systemuserid, kTYPE_OF_COL_Systemuserid);
          	mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_PrimaryTeamId, kTYPE_OF_COL_PrimaryTeamId);
          	mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Mobiledeviceid, kTYPE_OF_COL_Mobiledeviceid);
          	mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LoginDatetime, kTYPE_OF_COL_LoginDatetime);
          	mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Created, kTYPE_OF_COL_Created);
          	mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_ActionType, kTYPE_OF_COL_ActionType);
          	}
        }
      } finally {
      	if (oCursor!=null)
      		oCursor.close();
      }
	}
	
	// ------------------------------------------------------------------------

	public static String SendLoginToCRM(Context context, eActionTypeEnumerator ActionType) throws Exception {
		
		// Supplies the user and primary team ids used for LOGIN records.
		cApplicationData applicationData = cApplicationData.sharedApplicationData(context);
		
		// Without a registered gateway account nothing can be sent
		
		AccountManager oAccountManager = AccountManager.get(context);
		// Sending needs the address held by the first gateway account, so at least one must be
		// registered.
		Account[] aaccountGateway = oAccountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE_GATEWAY));
		
		// Problems are reported by returning a user-facing message; a null return means the send
		// was attempted.
		if (aaccountGateway==null || aaccountGateway.length<1)
			return context.getString(R.string.settings_page_pleaseregister);
		
		// The auth token of the URL type is used as the web server address. blockingGetAuthToken
		// blocks, so this method must not run on the main thread.
		String strWebServer = oAccountManager.blockingGetAuthToken(aaccountGateway[0], context.getString(R.string.AUTH_TOKEN_TYPE_URL), true);
		
		//  Build the login/out data.
		
		cLoginLog itemLoginLog = new cLoginLog();
		
		itemLoginLog.Created = cServerTime.Now(context);
		
		cMobileDeviceItem cDevice = cMobileDeviceItem.getMobileDevice(context);

		// With no device record the empty UUID is used, so the NOT NULL device column still gets a
		// value.
		if (cDevice !=null)
		  itemLoginLog.Mobiledeviceid = cDevice.getLocalId();
		else
			itemLoginLog.Mobiledeviceid = kEMPTY_UUID;
		
		// Only LOGIN and LOGOUT are accepted; UNKNOWN throws here, and a null argument fails at
		// the switch.
		switch(ActionType) {
		  case LOGIN:
			  
			  itemLoginLog.Systemuserid = applicationData.getUserId();
			  itemLoginLog.PrimaryTeamId = applicationData.getPrimaryTeamId();
			  itemLoginLog.LoginDatetime = cServerTime.Now(context);
			  break;

			case LOGOUT:
				
			  // A logout carries the empty user id and the minimum date so the NOT NULL columns
			  // are filled; the team is left null, which its column allows.
			  itemLoginLog.Systemuserid = kEMPTY_UUID;
			  itemLoginLog.PrimaryTeamId = null;
			  itemLoginLog.LoginDatetime = cServerTime.MinimumDate();
			  break;
			  
			default:
				throw new Exception("Login Log ActionType not supported == " + ActionType);
		}

		// Set after the switch so the record carries the validated action.
		itemLoginLog.ActionType = ActionType;
    
    // Runs before the send, so whatever DeleteAllFromTable does to this table happens whether or
    // not the send then succeeds.
    cDatabaseManager.getInstance().DeleteAllFromTable(kNAME_OF_TABLE, context);
	
		cUpdateLoggedInUser oLogging = new cUpdateLoggedInUser();
		// A response of 1 is treated as success; any other value keeps the record locally.
		int intResponse = oLogging.Send(strWebServer, context, itemLoginLog);
		
		// Keep the entry cached if it could not be sent.
		
		if (intResponse != 1) {
      // Stored so SendCacheToCRM can retry it later. The failure is also logged with the response
      // code and the sender's error.
      itemLoginLog.Save(context);
		  cApplicationData.LogExceptionInGoogleAnalytics("cLoginLog", "SendLoginToCRM response=="+intResponse+" error=="+oLogging.Error(), context, null);
		  if (itemLoginLog.ActionType == eActionTypeEnumerator.LOGOUT)
		    cApplicationData.setIsLogOffEventSent(false);
		}
	  else if (itemLoginLog.ActionType == eActionTypeEnumerator.LOGOUT)
		  cApplicationData.setIsLogOffEventSent(true);
	
		// Send failures are not reported through the return value, only through the saved row and
		// the flag.
		return null;
	}
	
	// ------------------------------------------------------------------------

	public static void SendCacheToCRM(String strWP7WebServiceURL, Context oContext) throws Exception {

		// Rows are copied into a list first so the cursor is closed before any network calls are
		// made.
		ArrayList<cLoginLog> aCache = new ArrayList<cLoginLog>();
		
		// load each cached Login Log
		
    Cursor oCursor = null;
		
		try	{
			// Ascending LoginDatetime sends older events first. LOGOUT rows carry the minimum
			// date, so they sort ahead of every LOGIN row.
			oCursor = cDatabaseManager.getInstance().query(kNAME_OF_TABLE, kALL_COLS, null, null, kNAME_OF_COL_LoginDatetime + " ASC", oContext);
				
			for (oCursor.moveToFirst(); !oCursor.isAfterLast(); oCursor.moveToNext())
				aCache.add(new cLoginLog(oCursor));
		} finally {
			if (oCursor != null)
				oCursor.close();
		}
		
		// Each cached record is sent independently; a failure does not stop the loop.
		for (cLoginLog itemLoginLog : aCache) {

			cUpdateLoggedInUser oLogging = new cUpdateLoggedInUser();
			int intResponse = oLogging.Send(strWP7WebServiceURL, oContext, itemLoginLog);
		
			// A failed record stays in the table for the next pass, and a failed LOGOUT clears the
			// log-off-sent flag.
			if (intResponse != 1) {
        if (itemLoginLog.ActionType == eActionTypeEnumerator.LOGOUT)
		      cApplicationData.setIsLogOffEventSent(false);
			} else {
        // Removes the row by LocalId only after the service returns 1.
        itemLoginLog.Delete(oContext);
        if (itemLoginLog.ActionType == eActionTypeEnumerator.LOGOUT)
		      cApplicationData.setIsLogOffEventSent(true);
			}
		}
		
	}

	// ------------------------------------------------------------------------

}
