/*
 * Reads, writes and sync steps here share one lazily opened SQLiteDatabase handle held by a
 * singleton. query dispatches on a name. Named queries build their SQL in a StringBuilder while a
 * parallel list collects the bind values, and the append helpers add each "?" together with its
 * value so that positions stay in step. Writes run in transactions whose nesting depth is counted
 * per thread; queued saves add an operation row that BuildUploadZIP later packs and flags as
 * uploaded. ProcessSyncDownloads applies server items in one transaction. Create and Delete close
 * the handle before touching the file and tell the listeners afterwards, outside the lock.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.processclasses.cALSDisplayItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cDbUpload;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cSyncUpload;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * The single access point to the local SQLite database "LocalDB" (Context.getDatabasePath).
 * Tables are created or widened by the table classes' CreateTableIfMissing hooks when the database
 * is opened; a full download replaces the file through Create.
 * query() reads a table by name or runs one of the named queries the screens use.
 * Saves write the rows and, for the queued variants, one tbl_OQ_OperationQueue row each, which
 * BuildUploadZIP later packs into upload.zip:
 *   operations.json       a JSON array of the queued operations, in queue order, each the
 *                         R.raw.operation_queue text with the entity JSON as its content
 *   attachments/FILE      the file of each queued insert/update of an attachment, when present
 * Download items are {"entity":{...}}; an item that also holds "delete":true removes the record.
 */
public class cDatabaseManager {

	/**
	 * Tag for the Log calls in this class.
	 */
	private static final String TAG = "cDatabaseManager";

	/**
	 * The same name is passed to getDatabasePath and deleteDatabase, so Exists, Create, Delete and
	 * getDeviceRegistered all refer to one file.
	 */
	private static final String kDATABASE_NAME = "LocalDB";

	/** Name of the JSON entry in upload.zip */
	private static final String kZIP_ENTRY_OPERATIONS = "operations.json";
	/** Folder of the attachment files in upload.zip */
	private static final String kZIP_FOLDER_ATTACHMENTS = "attachments";

	/** Key of a download item that marks the entity as deleted */
	private static final String kJSON_ELM_delete = "delete";

	/** Selection text a caller passes to leave sample audit schedules out */
	private static final String kSELECTION_IGNORE_SAMPLE_AUDITS = "ignore sample audits";

	/** Device profile elements naming the access denied question set and its sample audit impact */
	private static final String kPROFILE_ACCESS_DENIED_QS = "ACCESS_DENIED_QS";
	private static final String kPROFILE_ACCESS_DENIED_SAMPLE_AUDIT_IMPACT = "ACCESS_DENIED_SAMPLE_AUDIT_IMPACT";

	/** Text of the extra row of query_audit_failure_list_new */
	private static final String kNEW_FAILURE_REASON = "New reason";

	/**
	 * The permissions of UserLogins: each is the number of roles of the user with that name, plus
	 * for audit and helpdesk the user's teams of those types.
	 */
	private static final String[] kUSER_PERMISSION_COLS = {
			"IsAuditAllowed",
			"IsHelpDeskAllowed",
			"IsEditingTagsAllowed",
			"IsAddingEditingSchedulesAllowed",
			"IsUserProofOfPresence",
			"IsHeldpeskAccessAllJobs",
			"IsHelpdeskKeyUser",
			"IsLocationEditAllowed",
			"IsAdhocAllowed" };

	/** Key ring columns of the key ring queries, placeholder row first */
	private static final String kKEYRING_PLACEHOLDER_SELECT =
			"SELECT 0 AS SortOrder, -1 AS _id, ? AS inno_keyringid, NULL AS inno_keycaseid, NULL AS inno_lastauditdate, "
			+ "? AS inno_name, NULL AS inno_hooknumber, NULL AS inno_sealid, NULL AS inno_imageurl, NULL AS statecode, "
			+ "0 AS inno_sealbroken, NULL AS inno_sealidprevious, NULL AS inno_lastcomment, NULL AS inno_overriddenmodifiedon, "
			+ "NULL AS KeyCaseName, NULL AS NumberOfKeys, NULL AS KeyUsageLogId, NULL AS SkipReason";
	/**
	 * Must give the same columns, in the same order, as the placeholder select so that UNION ALL
	 * can combine them. It stops after NumberOfKeys, so each caller appends the last two columns
	 * itself (KeyUsageLogId and SkipReason), 18 in all. The column names of the result come from
	 * the placeholder's aliases.
	 */
	private static final String kKEYRING_ROW_SELECT =
			"SELECT 1, kr.rowid, kr.inno_keyringid, kr.inno_keycaseid, kr.inno_lastauditdate, "
			+ "kr.inno_name, kr.inno_hooknumber, kr.inno_sealid, kr.inno_imageurl, kr.statecode, "
			+ "kr.inno_sealbroken, kr.inno_sealidprevious, kr.inno_lastcomment, kr.inno_overriddenmodifiedon, "
			+ "kc.inno_name, (SELECT COUNT(*) FROM inno_key k WHERE k.inno_keyringid = kr.inno_keyringid AND k.statecode = 0)";
	/**
	 * A LEFT JOIN, so a key ring without a key case is still listed, with a null KeyCaseName.
	 */
	private static final String kKEYRING_ROW_FROM =
			" FROM inno_keyring kr LEFT JOIN inno_keycase kc ON kc.inno_keycaseid = kr.inno_keycaseid";

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static cDatabaseManager moInstance = null;

	/**
	 * Only read or replaced inside methods or blocks synchronized on this manager.
	 */
	private SQLiteDatabase moDatabase = null;

	/**
	 * Guarded by its own lock rather than the manager's, so registering a listener never waits on
	 * a database open.
	 */
	private final ArrayList<iDatabaseEventListener> mlstDatabaseEventListeners = new ArrayList<iDatabaseEventListener>();

	/** Depth of the transactions this thread has open through the manager */
	private final ThreadLocal<Integer> moTransactionDepth = new ThreadLocal<Integer>();

	//////////////////////////////////////////////////
	//					Singleton
	//////////////////////////////////////////////////
	public static synchronized cDatabaseManager getInstance() {
		// The method is synchronized, so two threads cannot each create an instance.
		if (moInstance == null) {
			moInstance = new cDatabaseManager();
		}
		return moInstance;
	}

	private cDatabaseManager() {
	}

	/** Opens the database on first use, creating any missing table or column */
	private synchronized SQLiteDatabase mGetDatabase(Context oContext) {
		// Also reopens a handle that was closed elsewhere. The upgrade steps run on every open,
		// before the handle is stored: first the operation queue key conversion, then table
		// creation. Callers therefore never get a handle that lacks a required table.
		if ((moDatabase == null) || !moDatabase.isOpen()) {
			File fleDatabase = oContext.getDatabasePath(kDATABASE_NAME);
			// openOrCreateDatabase does not create missing folders, so the database folder is made
			// first.
			fleDatabase.getParentFile().mkdirs();
			SQLiteDatabase oDatabase = SQLiteDatabase.openOrCreateDatabase(fleDatabase, null);
			cOperationQueue.CovertToNewSequentialPK(oDatabase);
			aDatabaseTable.CreateTablesIfMissing(oDatabase);
			cLocationStatistic.CreateTableIfMissing(oDatabase);
			// Stored only after the upgrade steps succeed; if one of them throws, the next call
			// opens the file and tries again.
			moDatabase = oDatabase;
		}
		return moDatabase;
	}

	public synchronized void CloseDatabase() {
		if ((moDatabase != null) && moDatabase.isOpen()) {
			moDatabase.close();
		}
		// Cleared even when the handle was already closed, so the next mGetDatabase opens afresh.
		moDatabase = null;
	}

	/** True when the database file is there and was installed for this site code */
	public boolean Exists(String strSiteCode, Context oContext) {
		// The file is checked first because mGetDatabase would otherwise create an empty database
		// just to answer the question.
		if (TextUtils.isEmpty(strSiteCode) || !oContext.getDatabasePath(kDATABASE_NAME).exists()) {
			return false;
		}
		try {
			// Any failure, such as a missing site code table, is logged and treated as not
			// installed.
			return DatabaseUtils.longForQuery(mGetDatabase(oContext),
					"SELECT COUNT(*) FROM " + cSiteCode.kTABLE_NAME + " WHERE " + cSiteCode.kCOL_NAME_SiteCode + " = ?",
					new String[]{strSiteCode}) > 0;
		} catch (Exception ex) {
			Log.w(TAG, "Exists", ex);
			return false;
		}
	}

	/** Installs a downloaded database file as the local database */
	public boolean Create(File fleDownloadedDb, String strSiteCode, String strUserName, Context oContext) throws Exception {
		// The lock is held across close, delete, copy and reopen, so no other thread can open the
		// old file or a half-copied one in between.
		synchronized (this) {
			CloseDatabase();
			File fleDatabase = oContext.getDatabasePath(kDATABASE_NAME);
			fleDatabase.getParentFile().mkdirs();
			// Context.deleteDatabase also removes the journal files that belong to the old
			// database.
			oContext.deleteDatabase(kDATABASE_NAME);
			cFile.copyFile(fleDownloadedDb, fleDatabase);
			// Reopening runs the table hooks, so a downloaded file with an older layout gets its
			// missing tables and columns.
			SQLiteDatabase oDatabase = mGetDatabase(oContext);
			// cSiteCode.Create only writes into a table it has just made.
			oDatabase.execSQL("DROP TABLE IF EXISTS " + cSiteCode.kTABLE_NAME);
			if (!cSiteCode.Create(oDatabase, strSiteCode, strUserName)) {
				// On false the copied database stays installed and open but has no site code row,
				// so Exists reports false for it. Listeners are not told.
				return false;
			}
		}
		// Called on a copy and outside the lock, so a listener may add or remove listeners or call
		// back into the manager.
		for (iDatabaseEventListener oListener : mGetListeners()) {
			oListener.onDatabaseCreate();
		}
		return true;
	}

	public void Delete(Context oContext) {
		synchronized (this) {
			CloseDatabase();
			oContext.deleteDatabase(kDATABASE_NAME);
		}
		for (iDatabaseEventListener oListener : mGetListeners()) {
			oListener.onDatabaseDelete();
		}
	}

	/** True when this device has at least one active user attached to it */
	public static boolean getDeviceRegistered(Context oContext) {
		// Returns false instead of letting mGetDatabase create an empty database.
		if (!oContext.getDatabasePath(kDATABASE_NAME).exists()) {
			return false;
		}
		// The device is matched on cSyncAdaptor.getDeviceId, and only user links with the active
		// state count.
		return DatabaseUtils.longForQuery(getInstance().mGetDatabase(oContext),
				"SELECT COUNT(*) FROM inno_usermobiledevice umd"
				+ " JOIN inno_mobiledevice d ON d.inno_mobiledeviceid = umd.inno_mobiledeviceuserlookup"
				+ " WHERE d.inno_mobiledevicenumber = ? AND umd.statecode = " + cUsermobiledevice.eStatecodeEnumerator.ACTIVE.getEnumID(),
				new String[]{cSyncAdaptor.getDeviceId(oContext)}) > 0;
	}

	/** "25%" gives 0.25 */
	public static double getSlaThresholdAsPercentage(String strSlaThreshold) {
		// "12.5 %" gives 0.125. Text that is not a number after the "%" is removed throws
		// NumberFormatException, and null throws NullPointerException.
		return Double.parseDouble(strSlaThreshold.replace("%", "").trim()) / 100.0;
	}

	//////////////////////////////////////////////////
	//					Events
	//////////////////////////////////////////////////
	public void setOnDatabaseEventListener(iDatabaseEventListener oListener) {
		synchronized (mlstDatabaseEventListeners) {
			// Registering the same listener twice keeps a single entry, so it is called once per
			// event.
			if (!mlstDatabaseEventListeners.contains(oListener)) {
				mlstDatabaseEventListeners.add(oListener);
			}
		}
	}

	public void removeOnDatabaseEventListener(iDatabaseEventListener oListener) {
		synchronized (mlstDatabaseEventListeners) {
			mlstDatabaseEventListeners.remove(oListener);
		}
	}

	private ArrayList<iDatabaseEventListener> mGetListeners() {
		synchronized (mlstDatabaseEventListeners) {
			// Event loops iterate this copy, so a listener that changes the list during an event
			// does not disturb the loop.
			return new ArrayList<iDatabaseEventListener>(mlstDatabaseEventListeners);
		}
	}

	//////////////////////////////////////////////////
	//					Transactions
	//////////////////////////////////////////////////
	public void beginTransaction(Context oContext) {
		// Each begin must be paired with endTransaction on the same thread, in a finally, so that
		// the depth counter and SQLite's own nesting stay matched.
		mBeginTransaction(mGetDatabase(oContext));
	}

	public void setTransactionSuccessful(Context oContext) {
		// Marks only the innermost open transaction. On Android, a nested transaction that ends
		// without this call makes the outer one roll back as well.
		mGetDatabase(oContext).setTransactionSuccessful();
	}

	public void endTransaction(Context oContext) {
		mEndTransaction(mGetDatabase(oContext));
	}

	/** True while this thread is inside a transaction of the manager */
	public boolean inManagedTransaction() {
		// A ThreadLocal, so a transaction opened on one thread is not seen from another.
		Integer intDepth = moTransactionDepth.get();
		return (intDepth != null) && (intDepth > 0);
	}

	private void mBeginTransaction(SQLiteDatabase oDatabase) {
		oDatabase.beginTransaction();
		Integer intDepth = moTransactionDepth.get();
		// Raised only after beginTransaction returns, so a begin that throws is not counted.
		moTransactionDepth.set((intDepth == null) ? 1 : intDepth + 1);
	}

	private void mEndTransaction(SQLiteDatabase oDatabase) {
		Integer intDepth = moTransactionDepth.get();
		// Floors at zero so an extra end cannot make the depth negative. The counter is lowered
		// before endTransaction, so it is already down if the end throws.
		moTransactionDepth.set((intDepth == null || intDepth <= 1) ? 0 : intDepth - 1);
		oDatabase.endTransaction();
	}

	//////////////////////////////////////////////////
	//					Reading
	//////////////////////////////////////////////////
	/** Fills oTarget with the record of that id; null when there is no such record */
	public aDatabaseTable Load(UUID guidId, aDatabaseTable oTarget, Context oContext) throws Exception {
		// The object passed in is filled and returned, so callers may cast the result back to
		// their own type.
		if (oTarget.LoadFromDatabase(guidId, mGetDatabase(oContext))) {
			return oTarget;
		}
		return null;
	}

	/**
	 * A table name reads that table (a null projection gives the table class's columns); any other
	 * name is one of the named queries, which take their values from selectionArgs.
	 */
	public Cursor query(String strTableOrQueryName, String[] projection, String selection, String[] selectionArgs,
						String sortOrder, Context oContext) throws Exception {
		SQLiteDatabase oDatabase = mGetDatabase(oContext);
		Cursor oCursor;
		// A null name throws NullPointerException here, because a Java switch on a null String
		// does.
		switch (strTableOrQueryName) {
			case "query_todo_lv_audit_schedules":
				oCursor = mQueryTodoAuditSchedules(oDatabase, selection, selectionArgs, oContext);
				break;
			case "query_todo_lv_incident":
				oCursor = mQueryTodoTasks(oDatabase, true, selectionArgs, oContext);
				break;
			case "query_todo_lv_serviceappointment":
				oCursor = mQueryTodoTasks(oDatabase, false, selectionArgs, oContext);
				break;
			case "AuditSchecules_ADHOC":
			case "AuditSchecules_ADHOC_COUNT":
				// Both names use the same builder; only the count flag differs.
				oCursor = mQueryAdhoc(oDatabase, strTableOrQueryName.equals("AuditSchecules_ADHOC_COUNT"), selectionArgs);
				break;
			case "query_accessdeniedqs":
				// The two constants are bound in order of appearance: the impact element for the
				// column subquery first, then the question set element for the WHERE. Without a
				// question set element the cursor is empty.
				oCursor = oDatabase.rawQuery(
						"SELECT qs.inno_name, qs.inno_questionsetid, qs.rowid AS _id,"
						+ " (SELECT e.inno_value FROM inno_deviceprofileelement e WHERE e.inno_name = ? LIMIT 1) AS inno_accessdeniedsampleauditimpact"
						+ " FROM inno_questionset qs"
						+ " WHERE qs.inno_questionsetid = (SELECT e.inno_value FROM inno_deviceprofileelement e WHERE e.inno_name = ? LIMIT 1)",
						new String[]{kPROFILE_ACCESS_DENIED_SAMPLE_AUDIT_IMPACT, kPROFILE_ACCESS_DENIED_QS});
				break;
			case "query_load_questions":
				oCursor = mQueryLoadQuestions(oDatabase, selectionArgs);
				break;
			case "query_conditional_answers":
				// Lists the active answers of the question's answer set. The LEFT JOIN keeps
				// answers that have no active conditional answer for this question, with a null
				// ConditionalAnswerId. A missing question id binds as "" and matches nothing.
				oCursor = oDatabase.rawQuery(
						"SELECT a.*, a.rowid AS _id, ca.inno_conditionalanswerid AS ConditionalAnswerId"
						+ " FROM inno_question q"
						+ " JOIN inno_answer a ON a.inno_answer_answersetid = q.inno_question_answersetid"
						+ " LEFT JOIN inno_conditionalanswer ca ON ca.inno_answerid = a.inno_answerid AND ca.inno_questionid = q.inno_questionid AND ca.statecode = 0"
						+ " WHERE q.inno_questionid = ? AND a.statecode = 0"
						+ " ORDER BY a.inno_order, a.inno_value",
						mArgs(selectionArgs, 0, 1));
				break;
			case "AuditSaveCaseTemplate":
				oCursor = oDatabase.rawQuery(
						"SELECT ct.*, ct.rowid AS _id FROM inno_casetemplate ct"
						+ " JOIN inno_failure f ON f.inno_failure_casetemplateid = ct.inno_casetemplateid"
						+ " WHERE f.inno_failureid = ?",
						mArgs(selectionArgs, 0, 1));
				break;
			case "AuditSessionName":
				// The schedule is matched on its LocalId, not on its server id.
				oCursor = oDatabase.rawQuery(
						"SELECT l.inno_path FROM inno_auditlocationschedule als"
						+ " JOIN inno_location l ON l.inno_locationid = als.inno_auditlocationschedule_locationid"
						+ " WHERE als.LocalId = ?",
						mArgs(selectionArgs, 0, 1));
				break;
			case "AuditDraftQsrLocations":
				// The first two columns are the question set name and the location path.
				oCursor = oDatabase.rawQuery(
						"SELECT qs.inno_name AS inno_questionset_inno_name, l.inno_path AS inno_path, l.*, l.rowid AS _id"
						+ " FROM inno_questionsetresult q"
						+ " JOIN inno_location l ON l.inno_locationid = q.inno_questionsetresult_locationid"
						+ " LEFT JOIN inno_questionset qs ON qs.inno_questionsetid = q.inno_questionsetresult_questionsetid"
						+ " WHERE q.inno_questionsetresult_auditsessionid = ? AND q.istemp = 1 AND q.statecode = 0"
						+ " ORDER BY l.inno_path",
						mArgs(selectionArgs, 0, 1));
				break;
			case "query_location_note":
				oCursor = oDatabase.rawQuery(
						"SELECT inno_note, inno_contactinformation, inno_locationid, rowid AS _id FROM inno_location WHERE inno_locationid = ?",
						mArgs(selectionArgs, 0, 1));
				break;
			case "query_location_conf_note":
				oCursor = mQueryLocationInfo(oDatabase, "inno_confidential", selectionArgs);
				break;
			case "query_location_site_op_info":
				oCursor = mQueryLocationInfo(oDatabase, "inno_siteoperatorinstructions", selectionArgs);
				break;
			case "query_location_contact_info":
				oCursor = mQueryLocationInfo(oDatabase, "inno_contactinformation", selectionArgs);
				break;
			case "query_key_ring_items":
				oCursor = mQueryKeyRingItems(oDatabase, selectionArgs);
				break;
			case "query_used_key_ring_item":
				oCursor = mQueryUsedKeyRingItem(oDatabase, selectionArgs);
				break;
			case "query_keyring_usage_log":
				// Args: key ring id, job id. The job id is compared with both job columns, and
				// IFNULL lets an empty id match rows that have no job. Both args must be present:
				// mArg gives null for a missing one, and Android's rawQuery does not accept null
				// bind values.
				oCursor = oDatabase.rawQuery(
						"SELECT u.*, u.rowid AS _id FROM inno_keyringusage u"
						+ " WHERE u.inno_keyringid = ? AND (IFNULL(u.inno_plannedjobid, '') = ? OR IFNULL(u.inno_reactivejobid, '') = ?)"
						+ " ORDER BY u.overriddencreatedon DESC",
						new String[]{mArg(selectionArgs, 0), mArg(selectionArgs, 1), mArg(selectionArgs, 1)});
				break;
			case "query_keyring_usage_logs":
				// Active logs of a job, whichever job column holds it, newest first; the one arg
				// is bound twice.
				oCursor = oDatabase.rawQuery(
						"SELECT u.*, u.rowid AS _id FROM inno_keyringusage u"
						+ " WHERE (u.inno_plannedjobid = ? OR u.inno_reactivejobid = ?) AND u.statecode = 0"
						+ " ORDER BY u.overriddencreatedon DESC",
						new String[]{mArg(selectionArgs, 0), mArg(selectionArgs, 0)});
				break;
			case "query_sampleauditperiod_count":
				oCursor = mQuerySampleAuditPeriods(oDatabase, true, selection, selectionArgs);
				break;
			case "query_sampleauditperiod":
				oCursor = mQuerySampleAuditPeriods(oDatabase, false, selection, selectionArgs);
				break;
			case "query_search_hasjobids": {
				StringBuilder oSql = new StringBuilder();
				ArrayList<String> lstArgs = new ArrayList<String>();
				// The team filter adds one user id bind for each subquery, in the order the
				// filters are appended.
				oSql.append("SELECT (SELECT COUNT(*) FROM incident i WHERE i.statecode = 0");
				mAppendTeamFilter(oSql, lstArgs, "i.inno_incident_assignedteamid", null, oContext);
				oSql.append(") AS incCount, (SELECT COUNT(*) FROM serviceappointment sa WHERE sa.statecode IN (0, 3)");
				mAppendTeamFilter(oSql, lstArgs, "sa.ownerid", null, oContext);
				oSql.append(") AS saCount");
				oCursor = oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
				break;
			}
			case "query_search_incident":
			case "query_search_serviceappointment":
				// The query name alone decides between incidents and service appointments.
				oCursor = mQuerySearchTasks(oDatabase, strTableOrQueryName.equals("query_search_incident"), selectionArgs, oContext);
				break;
			case "search_user_locations":
				oCursor = oDatabase.rawQuery(
						"SELECT l.inno_internalpath FROM inno_userlocation ul"
						+ " JOIN inno_location l ON l.inno_locationid = ul.inno_userlocation_locationid"
						+ " WHERE ul.inno_userlocation_userid = ? AND ul.statecode = 0",
						new String[]{mGetUserId(oContext)});
				break;
			case "sites_long_lats": {
				StringBuilder oSql = new StringBuilder();
				ArrayList<String> lstArgs = new ArrayList<String>();
				// Selection args are owner ids, and null entries are skipped. With none, the list
				// is "()", which SQLite treats as an empty set, so no row is returned.
				oSql.append("SELECT inno_locationid, inno_lat, inno_long FROM inno_location"
						+ " WHERE statecode = 0 AND IFNULL(inno_lat, '') <> '' AND IFNULL(inno_long, '') <> '' AND ownerid IN ");
				mAppendInList(oSql, lstArgs, selectionArgs, 0);
				oCursor = oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
				break;
			}
			case "team_id_update_task": {
				StringBuilder oSql = new StringBuilder();
				ArrayList<String> lstArgs = new ArrayList<String>();
				// "1 = 1" gives the team filter a WHERE to follow with its leading " AND".
				oSql.append("SELECT t.teamid FROM team t WHERE 1 = 1");
				mAppendTeamFilter(oSql, lstArgs, "t.teamid", null, oContext);
				oCursor = oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
				break;
			}
			case "helpdesk_task_for_locations":
				oCursor = mQueryHelpdeskTaskForLocations(oDatabase, selectionArgs);
				break;
			case "query_site_tree_audit_schedules_by_location": {
				StringBuilder oSql = new StringBuilder();
				ArrayList<String> lstArgs = new ArrayList<String>();
				// Args: team id, then location ids, bound in that order.
				oSql.append("SELECT als.inno_auditlocationschedule_locationid, COUNT(*) AS COUNT_OF_ALS FROM inno_auditlocationschedule als"
						+ " WHERE als.statecode = 0 AND als.owningteam = ? AND als.inno_auditlocationschedule_locationid IN ");
				lstArgs.add(mArg(selectionArgs, 0));
				mAppendInList(oSql, lstArgs, selectionArgs, 1);
				oSql.append(" GROUP BY als.inno_auditlocationschedule_locationid ORDER BY als.inno_auditlocationschedule_locationid");
				oCursor = oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
				break;
			}
			case "TEAM_LIST":
			case "UserHelpdeskTeamList": {
				StringBuilder oSql = new StringBuilder();
				ArrayList<String> lstArgs = new ArrayList<String>();
				oSql.append("SELECT t.*, t.rowid AS _id FROM team t WHERE t.inno_teamtype IN ");
				// Selection args are the team types to list.
				mAppendInList(oSql, lstArgs, selectionArgs, 0);
				// Without a logged-in user (login screen, sync) the teams of every user are listed.
				if (cApplicationData.sharedApplicationData(oContext).getUserId() != null) {
					mAppendTeamFilter(oSql, lstArgs, "t.teamid", null, oContext);
				}
				oSql.append(" ORDER BY t.name");
				oCursor = oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
				break;
			}
			case "EditTagsTeamList": {
				StringBuilder oSql = new StringBuilder();
				ArrayList<String> lstArgs = new ArrayList<String>();
				oSql.append("SELECT t.*, t.rowid AS _id FROM team t WHERE 1 = 1");
				mAppendTeamFilter(oSql, lstArgs, "t.teamid", null, oContext);
				oSql.append(" ORDER BY t.name");
				oCursor = oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
				break;
			}
			case "NewCaseTeamList":
				// A missing team id binds as "" and matches no team.
				oCursor = oDatabase.rawQuery("SELECT t.*, t.rowid AS _id FROM team t WHERE t.teamid = ?",
						mArgs(selectionArgs, 0, 1));
				break;
			case "HelpdeskCaseTemplateList":
				oCursor = oDatabase.rawQuery(
						"SELECT ct.*, ct.rowid AS _id FROM inno_casetemplate ct WHERE ct.ownerid = ? ORDER BY ct.inno_name",
						mArgs(selectionArgs, 0, 1));
				break;
			case "query_audit_failure_list":
			case "query_audit_failure_list_new": {
				// These 12 columns must line up with the 12 values of the extra UNION ALL row
				// below. SortOrder is 0 here and 1 there.
				String strSql = "SELECT f.rowid AS _id, f.inno_failureid, f.inno_name, f.inno_description, f.inno_attachhhoto,"
						+ " f.inno_attachnote, f.inno_createhelpdeskcase, f.inno_failure_casetemplateid, f.inno_failure_failuresetid,"
						+ " f.inno_failure_teamid, f.statecode, 0 AS SortOrder"
						+ " FROM inno_failure f WHERE f.inno_failure_failuresetid = ? AND f.statecode = 0";
				String[] arrArgs = mArgs(selectionArgs, 0, 1);
				if (strTableOrQueryName.equals("query_audit_failure_list_new")) {
					// The row without a failure id offers a reason typed by the user.
					strSql += " UNION ALL SELECT -1, NULL, ?, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1";
					// The binds are the failure set id first, then the text that names the extra
					// row.
					arrArgs = new String[]{arrArgs[0], kNEW_FAILURE_REASON};
				}
				// ORDER BY applies to the whole union, so SortOrder puts the extra row after all
				// the real failures.
				oCursor = oDatabase.rawQuery(strSql + " ORDER BY SortOrder, inno_name", arrArgs);
				break;
			}
			case "FailureTeamList":
				// Teams linked to the question's location come first.
				oCursor = oDatabase.rawQuery(
						"SELECT t.*, t.rowid AS _id FROM team t"
						+ " ORDER BY EXISTS (SELECT 1 FROM inno_locationteamstatus s WHERE s.ownerid = t.teamid"
						+ " AND s.inno_locationteamstatus_locationid = ?) DESC, t.name",
						mArgs(selectionArgs, 0, 1));
				break;
			case "UserLogins":
				oCursor = mQueryUserLogins(oDatabase, oContext);
				break;
			default: {
				String[] arrColumns = projection;
				if (arrColumns == null) {
					// NewObjectByTableName gives null for an unknown name; the columns then stay
					// null, and SQLiteDatabase.query returns every column.
					aDatabaseTable oTable = aDatabaseTable.NewObjectByTableName(strTableOrQueryName);
					if (oTable != null) {
						arrColumns = oTable.getAllColumns();
					}
				}
				// Only here are the caller's selection, arguments and sort order used as given.
				// Among the named queries, only the audit schedule and sample audit queries look
				// at the selection.
				oCursor = oDatabase.query(strTableOrQueryName, arrColumns, selection, selectionArgs, null, null, sortOrder);
				break;
			}
		}
		// Loaders are told of changes through the provider's URI (a sync notifies the root URI).
		oCursor.setNotificationUri(oContext.getContentResolver(), cContentProvider.getUriFor(oContext, strTableOrQueryName));
		return oCursor;
	}

	/**
	 * Args: count mode, team id (null: the user's teams), overdue, due, not due, audit session id
	 * (results), audit session id (drafts), root mode, then either one site id, location ids or (in
	 * root mode) root internal paths. The count mode answers the schedules not yet done in the
	 * session and the drafts among them.
	 */
	private Cursor mQueryTodoAuditSchedules(SQLiteDatabase oDatabase, String strSelection, String[] arrArgs, Context oContext) throws Exception {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		// A missing session id becomes the empty UUID, so each session subquery still gets a value
		// to bind.
		String strSessionId = mArgOrEmptyUUID(arrArgs, 5);
		String strDraftSessionId = mArgOrEmptyUUID(arrArgs, 6);

		// The inner query gives one row per active schedule at an active location; the outer query
		// then filters on the computed Due state.
		oSql.append("SELECT * FROM (SELECT als.inno_auditlocationscheduleid, als.inno_name, qs.inno_name AS inno_questionset_inno_name,"
				+ " l.inno_path, als.inno_nextauditdate, als.inno_lastauditdate, als.inno_auditfrequency,");
		// Counts the finished results of this session. In count mode, only schedules where this
		// count is 0 are counted.
		oSql.append(" (SELECT COUNT(*) FROM inno_questionsetresult q WHERE q.inno_auditlocationschedule = als.inno_auditlocationscheduleid"
				+ " AND q.inno_questionsetresult_auditsessionid = ? AND q.statecode = 0 AND IFNULL(q.istemp, 0) = 0) AS Count_Of_Questionsetresults,");
		// Each value is added right after the SQL text that holds its "?", so bind positions
		// follow the order of appearance: session, now, session, draft session, session, then the
		// team and location binds.
		lstArgs.add(strSessionId);
		// The WHEN order matters: a next audit date in the past gives OVERDUE even when the status
		// is WARNING. A WARNING status with a future date gives DUE, and anything else gives
		// NOTDUE.
		oSql.append(" CASE WHEN als.inno_nextauditdate <= ? OR als.inno_status = ").append(cAuditlocationschedule.eStatusEnumerator.OVERDUE.getEnumID())
				.append(" THEN ").append(cALSDisplayItem.eDueEnumerator.OVERDUE.getEnumID())
				.append(" WHEN als.inno_status = ").append(cAuditlocationschedule.eStatusEnumerator.WARNING.getEnumID())
				.append(" THEN ").append(cALSDisplayItem.eDueEnumerator.DUE.getEnumID())
				.append(" ELSE ").append(cALSDisplayItem.eDueEnumerator.NOTDUE.getEnumID()).append(" END AS Due,");
		// Bound as text, so the comparison with inno_nextauditdate is a text comparison and both
		// sides must share one date format.
		lstArgs.add(cServerTime.NowAsSQLiteString(oContext));
		// prev is the newest finished result of this schedule from any other session; a schedule
		// without one gets null columns.
		oSql.append(" prev.inno_questionsetresultid AS NonTiedQsrId, prev.inno_maximumscore AS NonTiedQsrMaxScore,"
				+ " prev.inno_percentage AS NonTiedQsrPercentage, prev.inno_sampleauditperiodid,");
		oSql.append(" (SELECT t.inno_targetauditlocationscheduleid FROM inno_questionsetresult t"
				+ " WHERE t.inno_targetauditlocationscheduleid = als.inno_auditlocationscheduleid"
				+ " AND t.inno_questionsetresult_auditsessionid = ? LIMIT 1) AS inno_targetauditlocationscheduleid,");
		lstArgs.add(strSessionId);
		// The schedule's own service level is used unless it is null or empty, in which case the
		// location's is used.
		oSql.append(" IFNULL(NULLIF(als.inno_servicelevel, ''), l.inno_servicelevel) AS inno_servicelevel,"
				+ " IFNULL(l.inno_parent, '").append(aDatabaseTable.kEMPTY_UUID_STRING).append("') AS inno_parent,");
		// Drafts are looked up in the separate draft session id; in count mode their flags are
		// summed as COUNT_OF_DRAFTS.
		oSql.append(" EXISTS (SELECT 1 FROM inno_questionsetresult d WHERE d.inno_auditlocationschedule = als.inno_auditlocationscheduleid"
				+ " AND d.inno_questionsetresult_auditsessionid = ? AND d.istemp = 1 AND d.statecode = 0) AS hasTemp,");
		lstArgs.add(strDraftSessionId);
		oSql.append(" als.owningteam AS teamId, als.inno_auditlocationschedule_locationid AS locationId, als.rowid AS _id"
				+ " FROM inno_auditlocationschedule als"
				+ " JOIN inno_location l ON l.inno_locationid = als.inno_auditlocationschedule_locationid"
				+ " LEFT JOIN inno_questionset qs ON qs.inno_questionsetid = als.inno_locationschedule_questionsetid"
				// the latest finished result of an earlier session
				+ " LEFT JOIN inno_questionsetresult prev ON prev.rowid = (SELECT p.rowid FROM inno_questionsetresult p"
				+ " WHERE p.inno_auditlocationschedule = als.inno_auditlocationscheduleid AND IFNULL(p.istemp, 0) = 0"
				+ " AND IFNULL(p.inno_questionsetresult_auditsessionid, '') <> ? ORDER BY p.overriddencreatedon DESC LIMIT 1)"
				+ " WHERE als.statecode = 0 AND l.statecode = 0");
		lstArgs.add(strSessionId);
		// An empty or missing team id (arg 1) selects the logged-in user's teams instead.
		mAppendTeamFilter(oSql, lstArgs, "als.owningteam", mArg(arrArgs, 1), oContext);
		// Only this exact selection text switches the filter on.
		if (kSELECTION_IGNORE_SAMPLE_AUDITS.equals(strSelection)) {
			// A null, empty or empty UUID period all count as no sample audit.
			oSql.append(" AND IFNULL(als.inno_sampleauditperiodid, '') IN ('', '").append(aDatabaseTable.kEMPTY_UUID_STRING).append("')");
		}
		// The location filter applies only when at least one value follows the root flag. With
		// nine args, root mode "true" and path "001.002", it becomes l.inno_internalpath LIKE
		// '001.002' || '%'.
		if ((arrArgs != null) && (arrArgs.length > 8)) {
			if (mIsTrue(mArg(arrArgs, 7))) {
				oSql.append(" AND ");
				mAppendPathPrefixes(oSql, lstArgs, "l.inno_internalpath", arrArgs, 8, true);
			} else {
				oSql.append(" AND als.inno_auditlocationschedule_locationid IN ");
				mAppendInList(oSql, lstArgs, arrArgs, 8);
			}
		}
		// If none of the three due flags is "true", the list is empty and no row matches.
		oSql.append(") a WHERE a.Due IN (");
		mAppendDueList(oSql, arrArgs, 2);
		oSql.append(")");

		String strSql;
		if (mIsTrue(mArg(arrArgs, 0))) {
			// IFNULL turns the NULL that SUM gives over no rows into 0.
			strSql = "SELECT COUNT(*) AS COUNT_OF_ALS, IFNULL(SUM(hasTemp), 0) AS COUNT_OF_DRAFTS FROM (" + oSql
					+ ") WHERE Count_Of_Questionsetresults = 0";
		} else {
			// by status, then by the date the to-do screen's sort names
			strSql = oSql + " ORDER BY a.Due, " + (cApplicationData.sharedApplicationData(oContext).getIsSortByLastAuditDate()
					? "a.inno_lastauditdate" : "a.inno_nextauditdate");
		}
		return oDatabase.rawQuery(strSql, lstArgs.toArray(new String[0]));
	}

	/**
	 * Args: count mode, high priority only, overdue, due, not due (these three null for all),
	 * team id (null: the user's teams), SLA threshold ("10%" of the SLA duration, or minutes before
	 * the follow-up date), then location ids.
	 */
	private Cursor mQueryTodoTasks(SQLiteDatabase oDatabase, boolean blnIncidents, String[] arrArgs, Context oContext) throws Exception {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		if (blnIncidents) {
			// A missing SLA threshold is treated as "0".
			String strSla = mArg(arrArgs, 6) == null ? "0" : mArg(arrArgs, 6).trim();
			oSql.append("SELECT * FROM (SELECT i.createdon, i.followupby, i.title, i.prioritycode, i.incidentid, l.inno_path,"
					+ " s.inno_statusname, s.inno_statusallowedonmobile, t.name, i.rowid AS _id, i.followupby AS DueDate,");
			// the warning comes that many minutes before the follow-up date
			if (strSla.contains("%")) {
				// With a percentage, the warning comes ROUND(duration × fraction) minutes before
				// the follow-up date, a missing or zero duration counting as 1. A 480-minute SLA
				// at "25%" gives 0.25 × 480 = 120 minutes before.
				oSql.append(" datetime(i.followupby, (-ROUND(IFNULL(NULLIF(sl.inno_duration, 0), 1) * ?)) || ' minutes') AS NextWarningTime");
				lstArgs.add(String.valueOf(getSlaThresholdAsPercentage(strSla)));
			} else {
				// Otherwise the warning comes (duration − N) minutes before the follow-up date. A
				// 480-minute SLA with "60" gives 420 minutes before.
				oSql.append(" datetime(i.followupby, (-(IFNULL(NULLIF(sl.inno_duration, 0), 1) - ?)) || ' minutes') AS NextWarningTime");
				// isDigitsOnly is true for "", hence the isEmpty check. Text such as "-5" or "abc"
				// binds 0.
				lstArgs.add(String.valueOf(TextUtils.isDigitsOnly(strSla) && !strSla.isEmpty() ? Integer.parseInt(strSla) : 0));
			}
			oSql.append(" FROM incident i"
					+ " LEFT JOIN inno_location l ON l.inno_locationid = i.inno_location"
					+ " LEFT JOIN inno_status s ON s.inno_statusid = i.inno_statusid"
					+ " LEFT JOIN team t ON t.teamid = i.inno_incident_assignedteamid"
					+ " LEFT JOIN inno_servicelevel sl ON sl.inno_servicelevelid = i.inno_servicelevel"
					+ " WHERE i.statecode = ").append(cIncident.eStatecodeEnumerator.ACTIVE.getEnumID());
			mAppendTeamFilter(oSql, lstArgs, "i.inno_incident_assignedteamid", mArg(arrArgs, 5), oContext);
			if (mIsTrue(mArg(arrArgs, 1))) {
				oSql.append(" AND i.prioritycode = ").append(cIncident.ePrioritycodeEnumerator.HIGH.getEnumID());
			}
			// The location filter applies only when more than seven args are given.
			if ((arrArgs != null) && (arrArgs.length > 7)) {
				oSql.append(" AND i.inno_location IN ");
				mAppendInList(oSql, lstArgs, arrArgs, 7);
			}
		} else {
			// Service appointments have no SLA: their warning time is the scheduled start, and
			// their due date is the scheduled end.
			oSql.append("SELECT * FROM (SELECT sa.activityid, sa.scheduledstart, sa.scheduledend, sa.subject, sa.prioritycode, l.inno_path,"
					+ " s.inno_statusname, s.inno_statusallowedonmobile, t.name, sa.rowid AS _id, sa.scheduledend AS DueDate,"
					+ " sa.scheduledstart AS NextWarningTime"
					+ " FROM serviceappointment sa"
					+ " LEFT JOIN inno_location l ON l.inno_locationid = sa.inno_location"
					+ " LEFT JOIN inno_status s ON s.inno_statusid = sa.inno_statusid"
					+ " LEFT JOIN team t ON t.teamid = sa.ownerid"
					+ " WHERE sa.statecode IN (").append(cServiceappointment.eStatecodeEnumerator.OPEN.getEnumID())
					.append(", ").append(cServiceappointment.eStatecodeEnumerator.SCHEDULED.getEnumID()).append(")");
			mAppendTeamFilter(oSql, lstArgs, "sa.ownerid", mArg(arrArgs, 5), oContext);
			if (mIsTrue(mArg(arrArgs, 1))) {
				oSql.append(" AND sa.prioritycode = ").append(cServiceappointment.ePrioritycodeEnumerator.HIGH.getEnumID());
			}
			if ((arrArgs != null) && (arrArgs.length > 7)) {
				oSql.append(" AND sa.inno_location IN ");
				mAppendInList(oSql, lstArgs, arrArgs, 7);
			}
		}
		oSql.append(") x");
		// The due filter applies only when at least one of the three flags is non-null;
		// CheckForHPTasks passes all three as null to count every task.
		if ((mArg(arrArgs, 2) != null) || (mArg(arrArgs, 3) != null) || (mArg(arrArgs, 4) != null)) {
			// A past due date gives OVERDUE. Otherwise a past warning time gives DUE, and anything
			// else gives NOTDUE.
			oSql.append(" WHERE (CASE WHEN x.DueDate <= ? THEN ").append(cALSDisplayItem.eDueEnumerator.OVERDUE.getEnumID())
					.append(" WHEN x.NextWarningTime <= ? THEN ").append(cALSDisplayItem.eDueEnumerator.DUE.getEnumID())
					.append(" ELSE ").append(cALSDisplayItem.eDueEnumerator.NOTDUE.getEnumID()).append(" END) IN (");
			mAppendDueList(oSql, arrArgs, 2);
			oSql.append(")");
			String strNow = cServerTime.NowAsSQLiteString(oContext);
			// The two "now" binds come last because the outer WHERE follows all the inner query's
			// placeholders.
			lstArgs.add(strNow);
			lstArgs.add(strNow);
		}
		String strSql;
		if (mIsTrue(mArg(arrArgs, 0))) {
			// Count mode returns one row with the count in column 0.
			strSql = "SELECT COUNT(*) FROM (" + oSql + ")";
		} else {
			strSql = oSql + " ORDER BY x.DueDate";
		}
		return oDatabase.rawQuery(strSql, lstArgs.toArray(new String[0]));
	}

	/** Args: team id, site id, audit session id (the count takes the team id only) */
	private Cursor mQueryAdhoc(SQLiteDatabase oDatabase, boolean blnCount, String[] arrArgs) {
		// the team and its parents
		String strBranch = "WITH RECURSIVE branch(teamid) AS (SELECT ? UNION SELECT t.inno_parent FROM team t"
				+ " JOIN branch b ON t.teamid = b.teamid WHERE t.inno_parent IS NOT NULL) ";
		// Keeps active ad hoc question sets owned by the team or any of its ancestors. The CTE
		// above uses UNION, which drops rows already seen, so a loop in inno_parent still ends the
		// recursion.
		String strWhere = " FROM inno_questionset qs WHERE qs.inno_adhoc = " + cQuestionset.eAdhocEnumerator.YES.getEnumID()
				+ " AND qs.statecode = 0 AND qs.ownerid IN (SELECT teamid FROM branch)";
		if (blnCount) {
			// The count binds only the team id; a missing one binds as "".
			return oDatabase.rawQuery(strBranch + "SELECT COUNT(*)" + strWhere, mArgs(arrArgs, 0, 1));
		}
		// Binds in order of appearance: team, site and session for the finished count, then site
		// and session again for the draft flag.
		return oDatabase.rawQuery(strBranch + "SELECT qs.inno_name, qs.inno_questionsetid, qs.rowid AS _id,"
				+ " (SELECT COUNT(*) FROM inno_questionsetresult q WHERE q.inno_questionsetresult_questionsetid = qs.inno_questionsetid"
				+ " AND q.inno_questionsetresult_locationid = ? AND q.inno_questionsetresult_auditsessionid = ?"
				+ " AND q.statecode = 0 AND IFNULL(q.istemp, 0) = 0) AS Count_Of_Questionsetresults,"
				+ " EXISTS (SELECT 1 FROM inno_questionsetresult d WHERE d.inno_questionsetresult_questionsetid = qs.inno_questionsetid"
				+ " AND d.inno_questionsetresult_locationid = ? AND d.inno_questionsetresult_auditsessionid = ?"
				+ " AND d.istemp = 1 AND d.statecode = 0) AS hasTemp"
				+ strWhere + " ORDER BY qs.inno_name",
				new String[]{mArg(arrArgs, 0), mArg(arrArgs, 1), mArg(arrArgs, 2), mArg(arrArgs, 1), mArg(arrArgs, 2)});
	}

	/**
	 * Args: question set result id, question set id, question set owner (the empty UUID for none),
	 * and optionally the question from which on the questions are wanted.
	 */
	private Cursor mQueryLoadQuestions(SQLiteDatabase oDatabase, String[] arrArgs) {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		// IsGoToQuestion is 1 when some active conditional answer jumps to the question, otherwise
		// NULL. HasResult is 1 when the result id already holds an answer to it, otherwise NULL.
		oSql.append("SELECT q.*, q.rowid AS _id,"
				+ " (SELECT 1 FROM inno_conditionalanswer ca WHERE ca.inno_gotoquestionid = q.inno_questionid AND ca.statecode = 0 LIMIT 1) AS IsGoToQuestion,"
				+ " (SELECT 1 FROM inno_questionresult r WHERE r.inno_question = q.inno_questionid"
				+ " AND r.inno_questionresult_questionsetresulid = ? LIMIT 1) AS HasResult"
				+ " FROM inno_question q WHERE q.inno_question_questionsetid = ? AND q.statecode = 0");
		lstArgs.add(mArg(arrArgs, 0));
		lstArgs.add(mArg(arrArgs, 1));
		// with an owner, the questions of another team's bank are left out
		String strOwner = mArg(arrArgs, 2);
		// With an owner, the questions kept are those with no team, the empty UUID team, or the
		// owner's team.
		if (!TextUtils.isEmpty(strOwner) && !strOwner.equals(aDatabaseTable.kEMPTY_UUID_STRING)) {
			oSql.append(" AND IFNULL(q.inno_question_teamid, '') IN ('', '").append(aDatabaseTable.kEMPTY_UUID_STRING).append("', ?)");
			lstArgs.add(strOwner);
		}
		if (mArg(arrArgs, 3) != null) {
			// When starting from a question, those ordered at or after it are kept. An unknown id
			// makes the subquery NULL, and no row matches.
			oSql.append(" AND q.inno_order >= (SELECT g.inno_order FROM inno_question g WHERE g.inno_questionid = ?)");
			lstArgs.add(mArg(arrArgs, 3));
		}
		oSql.append(" ORDER BY q.inno_order");
		return oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
	}

	/** Args: location id, then its parents' internal paths; the nearest location with a value wins */
	private Cursor mQueryLocationInfo(SQLiteDatabase oDatabase, String strColumn, String[] arrArgs) {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		oSql.append("SELECT ").append(strColumn).append(", inno_locationid, rowid AS _id FROM inno_location WHERE ");
		// Without a location id, "WHERE 0" returns an empty cursor with the right columns.
		if (mArg(arrArgs, 0) == null) {
			oSql.append("0");
		} else {
			oSql.append("(inno_locationid = ? OR inno_internalpath IN ");
			lstArgs.add(arrArgs[0]);
			mAppendInList(oSql, lstArgs, arrArgs, 1);
			// Rows whose value is null or empty are skipped, so an empty value at the location
			// falls through to its parents.
			oSql.append(") AND IFNULL(").append(strColumn).append(", '') <> ''");
		}
		// The longest internal path wins. If the location has no value but its parent "001.002"
		// does, and the grandparent "001" does too, the parent's row is returned.
		oSql.append(" ORDER BY LENGTH(inno_internalpath) DESC LIMIT 1");
		return oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
	}

	/**
	 * Args: user id, then the site's internal path and its parents' paths (none: every key ring).
	 * The first row is the "no key rings required" entry.
	 */
	private Cursor mQueryKeyRingItems(SQLiteDatabase oDatabase, String[] arrArgs) {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		oSql.append(kKEYRING_PLACEHOLDER_SELECT);
		// The placeholder row binds the empty UUID as its key ring id and KEY_NOT_REQUIRED as its
		// name.
		lstArgs.add(aDatabaseTable.kEMPTY_UUID_STRING);
		lstArgs.add(cKeyRing_SpinnerWrapper.KEY_NOT_REQUIRED);
		// NULL, NULL fill KeyUsageLogId and SkipReason so that the row matches the placeholder's
		// 18 columns.
		oSql.append(" UNION ALL ").append(kKEYRING_ROW_SELECT).append(", NULL, NULL").append(kKEYRING_ROW_FROM)
				.append(" WHERE kr.statecode = 0");
		// Arg 0, the user id, is never bound; the path filter applies only when at least one path
		// follows it.
		if ((arrArgs != null) && (arrArgs.length > 1)) {
			oSql.append(" AND kr.inno_keyringid IN (SELECT krl.inno_keyringid FROM inno_keyringlocation krl"
					+ " JOIN inno_location l ON l.inno_locationid = krl.inno_locationid"
					+ " WHERE krl.statecode = 0 AND l.inno_internalpath IN ");
			mAppendInList(oSql, lstArgs, arrArgs, 1);
			oSql.append(")");
		}
		// SortOrder 0 keeps the placeholder first, whatever the names.
		oSql.append(" ORDER BY SortOrder, inno_name");
		return oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
	}

	/**
	 * Args: job id. The "no key rings required" entry comes first when the job has any key ring
	 * log, then the key rings the job used, with their latest log and its comment.
	 */
	private Cursor mQueryUsedKeyRingItem(SQLiteDatabase oDatabase, String[] arrArgs) {
		String strJobId = mArg(arrArgs, 0);
		String strJobUsage = " (u.inno_plannedjobid = ? OR u.inno_reactivejobid = ?)";
		// Closes the scalar subquery that "(SELECT u.inno_keyringusageid" or "(SELECT
		// u.inno_comment" opens, picking the newest log of that key ring for the job.
		String strLatestUsage = " FROM inno_keyringusage u WHERE u.inno_keyringid = kr.inno_keyringid AND" + strJobUsage
				+ " ORDER BY u.overriddencreatedon DESC LIMIT 1)";
		String strSql = kKEYRING_PLACEHOLDER_SELECT
				+ " WHERE EXISTS (SELECT 1 FROM inno_keyringusage u WHERE" + strJobUsage + " AND u.statecode = 0)"
				+ " UNION ALL " + kKEYRING_ROW_SELECT
				+ ", (SELECT u.inno_keyringusageid" + strLatestUsage
				+ ", (SELECT u.inno_comment" + strLatestUsage
				+ kKEYRING_ROW_FROM
				+ " WHERE kr.inno_keyringid IN (SELECT u.inno_keyringid FROM inno_keyringusage u WHERE" + strJobUsage + " AND u.statecode = 0)"
				+ " ORDER BY SortOrder, inno_name";
		// Ten binds: the two placeholder values, then the job id eight times, two for each of the
		// four uses of strJobUsage.
		return oDatabase.rawQuery(strSql, new String[]{
				aDatabaseTable.kEMPTY_UUID_STRING,
				cKeyRing_SpinnerWrapper.KEY_NOT_REQUIRED,
				strJobId, strJobId, strJobId, strJobId, strJobId, strJobId, strJobId, strJobId});
	}

	/**
	 * Args: location internal path ("000" for every location), team id, then the location's
	 * parents' paths. A selection asks for the completed periods, none for those still open.
	 */
	private Cursor mQuerySampleAuditPeriods(SQLiteDatabase oDatabase, boolean blnCount, String strSelection, String[] arrArgs) {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		// result is 1 on every row, so SUM(result) counts the periods.
		oSql.append("SELECT l.inno_name, sap.inno_enddate, sap.inno_targetauditcount, sap.inno_auditcount, sap.inno_sampleauditbehaviour,"
				+ " l.inno_internalpath, 1 AS result,"
				+ " (SELECT COUNT(*) FROM inno_auditlocationschedule als WHERE als.inno_sampleauditperiodid = sap.inno_sampleauditperiodid"
				+ " AND als.statecode = 0) AS totalALSAvailable, sap.rowid AS _id"
				+ " FROM inno_sampleauditperiod sap JOIN inno_location l ON l.inno_locationid = sap.inno_locationid"
				+ " WHERE sap.statecode = 0 AND sap.owningteam = ?");
		lstArgs.add(mArg(arrArgs, 1));
		String strPath = mArg(arrArgs, 0);
		// "000" stands for every location, so no path filter is added.
		if (!"000".equals(strPath)) {
			oSql.append(" AND l.inno_internalpath IN (?");
			lstArgs.add(strPath);
			// The non-null parents' paths from index 2 on join the IN list after the location's
			// own path.
			for (int intIndex = 2; intIndex < arrArgs.length; intIndex++) {
				if (arrArgs[intIndex] != null) {
					oSql.append(", ?");
					lstArgs.add(arrArgs[intIndex]);
				}
			}
			oSql.append(")");
		}
		// Only whether a selection is given matters, not its text. With a selection, 5 of 5 audits
		// counts as completed; a null audit count counts as 0.
		if (strSelection != null) {
			oSql.append(" AND IFNULL(sap.inno_auditcount, 0) >= sap.inno_targetauditcount");
		} else {
			oSql.append(" AND IFNULL(sap.inno_auditcount, 0) < sap.inno_targetauditcount");
		}
		String strSql;
		if (blnCount) {
			// the path and behaviour of the nearest level come with the sums
			strSql = "SELECT SUM(result) AS \"SUM(result)\", SUM(totalALSAvailable) AS \"SUM(totalALSAvailable)\","
					+ " inno_internalpath, inno_sampleauditbehaviour, MAX(LENGTH(inno_internalpath)) AS PathLength"
					+ " FROM (" + oSql + ") HAVING COUNT(*) > 0";
		} else {
			strSql = oSql + " ORDER BY sap.inno_enddate";
		}
		return oDatabase.rawQuery(strSql, lstArgs.toArray(new String[0]));
	}

	/**
	 * Args: incident or not, completed, signatures required, flagged reports, site active, team id
	 * ("" for the user's teams), SLA threshold, search text.
	 */
	private Cursor mQuerySearchTasks(SQLiteDatabase oDatabase, boolean blnIncidents, String[] arrArgs, Context oContext) throws Exception {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		// Missing search text becomes "", and LIKE '%%' then matches every non-null value.
		String strText = (mArg(arrArgs, 7) == null) ? "" : mArg(arrArgs, 7);
		if (blnIncidents) {
			oSql.append("SELECT i.title, i.incidentid, l.inno_path, s.inno_statusname, i.createdon, i.followupby, i.rowid AS _id"
					+ " FROM incident i LEFT JOIN inno_location l ON l.inno_locationid = i.inno_location"
					+ " LEFT JOIN inno_status s ON s.inno_statusid = i.inno_statusid WHERE i.statecode ")
					.append(mIsTrue(mArg(arrArgs, 1)) ? "<> " : "= ").append(cIncident.eStatecodeEnumerator.ACTIVE.getEnumID());
			mAppendTeamFilter(oSql, lstArgs, "i.inno_incident_assignedteamid", mArg(arrArgs, 5), oContext);
			oSql.append(" AND (i.title LIKE '%' || ? || '%' OR i.ticketnumber LIKE '%' || ? || '%' OR l.inno_path LIKE '%' || ? || '%')");
		} else {
			oSql.append("SELECT sa.activityid, sa.subject, l.inno_path, s.inno_statusname, sa.scheduledstart, sa.scheduledend, sa.rowid AS _id"
					+ " FROM serviceappointment sa LEFT JOIN inno_location l ON l.inno_locationid = sa.inno_location"
					+ " LEFT JOIN inno_status s ON s.inno_statusid = sa.inno_statusid WHERE sa.statecode ")
					.append(mIsTrue(mArg(arrArgs, 1)) ? "NOT IN (" : "IN (")
					.append(cServiceappointment.eStatecodeEnumerator.OPEN.getEnumID()).append(", ")
					.append(cServiceappointment.eStatecodeEnumerator.SCHEDULED.getEnumID()).append(")");
			mAppendTeamFilter(oSql, lstArgs, "sa.ownerid", mArg(arrArgs, 5), oContext);
			// "? = ''" makes an empty search match every appointment, even those with a null
			// subject and no location.
			oSql.append(" AND (sa.subject LIKE '%' || ? || '%' OR l.inno_path LIKE '%' || ? || '%' OR ? = '')");
		}
		// Three text binds in both branches: title, ticket number and path for incidents; subject,
		// path and the empty check for appointments. They come after the team filter's bind.
		lstArgs.add(strText);
		lstArgs.add(strText);
		lstArgs.add(strText);
		// Because the location join is a LEFT JOIN, this also drops tasks that have no location.
		if (mIsTrue(mArg(arrArgs, 4))) {
			oSql.append(" AND l.statecode = ").append(cLocation.eStatecodeEnumerator.ACTIVE.getEnumID());
		}
		oSql.append(blnIncidents ? " ORDER BY i.followupby" : " ORDER BY sa.scheduledend");
		return oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
	}

	/** Args: team id, SLA threshold or "SA" for service appointments, then internal path patterns */
	private Cursor mQueryHelpdeskTaskForLocations(SQLiteDatabase oDatabase, String[] arrArgs) {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		// "SA" selects service appointments; any other value, including a missing one, selects
		// incidents.
		if ("SA".equals(mArg(arrArgs, 1))) {
			oSql.append("SELECT sa.inno_location FROM serviceappointment sa JOIN inno_location l ON l.inno_locationid = sa.inno_location"
					+ " WHERE sa.statecode IN (").append(cServiceappointment.eStatecodeEnumerator.OPEN.getEnumID()).append(", ")
					.append(cServiceappointment.eStatecodeEnumerator.SCHEDULED.getEnumID()).append(") AND sa.ownerid = ? AND ");
		} else {
			oSql.append("SELECT i.inno_location FROM incident i JOIN inno_location l ON l.inno_locationid = i.inno_location"
					+ " WHERE i.statecode = ").append(cIncident.eStatecodeEnumerator.ACTIVE.getEnumID())
					.append(" AND i.inno_incident_assignedteamid = ? AND ");
		}
		lstArgs.add(mArg(arrArgs, 0));
		// Patterns are used as given, without an added '%', so the caller supplies the wildcards.
		// With no patterns the filter is "(0)" and no row is returned.
		mAppendPathPrefixes(oSql, lstArgs, "l.inno_internalpath", arrArgs, 2, false);
		// Ordered by the first column, the location id.
		oSql.append(" ORDER BY 1");
		return oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
	}

	/** The active users attached to this device, with their permissions */
	private Cursor mQueryUserLogins(SQLiteDatabase oDatabase, Context oContext) {
		StringBuilder oSql = new StringBuilder();
		ArrayList<String> lstArgs = new ArrayList<String>();
		oSql.append("SELECT u.rowid AS _id, u.fullname, u.systemuserid, u.inno_mobilepassword");
		// One count column per permission, with its role name bound in column order. A user with
		// the IsAuditAllowed role and two audit teams gets 1 + 2 = 3 in IsAuditAllowed.
		for (String strPermission : kUSER_PERMISSION_COLS) {
			oSql.append(", (SELECT COUNT(*) FROM systemuserroles ur JOIN role r ON r.roleid = ur.roleid"
					+ " WHERE ur.systemuserid = u.systemuserid AND r.name = ?)");
			lstArgs.add(strPermission);
			if (strPermission.equals("IsAuditAllowed")) {
				mAppendUserTeamTypeCount(oSql, cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT);
			} else if (strPermission.equals("IsHelpDeskAllowed")) {
				mAppendUserTeamTypeCount(oSql, cTeam.eTeamtypeEnumerator.SERVICETRACHELPDESK);
			}
			oSql.append(" AS ").append(strPermission);
		}
		// A null isdisabled counts as enabled.
		oSql.append(" FROM systemuser u WHERE IFNULL(u.isdisabled, 0) = 0 AND u.systemuserid IN"
				+ " (SELECT umd.inno_usermobiledevicelookup FROM inno_usermobiledevice umd"
				+ " JOIN inno_mobiledevice d ON d.inno_mobiledeviceid = umd.inno_mobiledeviceuserlookup"
				+ " WHERE d.inno_mobiledevicenumber = ? AND umd.statecode = ")
				.append(cUsermobiledevice.eStatecodeEnumerator.ACTIVE.getEnumID()).append(")");
		// The device id is bound last, after the nine role names.
		lstArgs.add(cSyncAdaptor.getDeviceId(oContext));
		oSql.append(" ORDER BY u.fullname");
		return oDatabase.rawQuery(oSql.toString(), lstArgs.toArray(new String[0]));
	}

	/** Adds the number of the user's teams of that type or of the audit and helpdesk type */
	private static void mAppendUserTeamTypeCount(StringBuilder oSql, cTeam.eTeamtypeEnumerator enumTeamType) {
		// Appended straight after the role count, so the column is their sum. The type ids are
		// written as literals, so no bind value is added.
		oSql.append(" + (SELECT COUNT(*) FROM teammembership m JOIN team t ON t.teamid = m.teamid"
				+ " WHERE m.systemuserid = u.systemuserid AND t.inno_teamtype IN (")
				.append(enumTeamType.getEnumID()).append(", ")
				.append(cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK.getEnumID()).append("))");
	}

	//////////////////////////////////////////////////
	//					Query helpers
	//////////////////////////////////////////////////
	private static String mArg(String[] arrArgs, int intIndex) {
		// A null array or an index past the end gives null.
		return ((arrArgs != null) && (intIndex < arrArgs.length)) ? arrArgs[intIndex] : null;
	}

	private static String mArgOrEmptyUUID(String[] arrArgs, int intIndex) {
		String strArg = mArg(arrArgs, intIndex);
		return (strArg == null) ? aDatabaseTable.kEMPTY_UUID_STRING : strArg;
	}

	/** intCount args from intFrom; a missing or null one binds as "" */
	private static String[] mArgs(String[] arrArgs, int intFrom, int intCount) {
		// Always returns exactly intCount values, so every "?" in fixed SQL gets one; mArgs(null,
		// 0, 1) gives {""}.
		String[] arrResult = new String[intCount];
		for (int intIndex = 0; intIndex < intCount; intIndex++) {
			String strArg = mArg(arrArgs, intFrom + intIndex);
			arrResult[intIndex] = (strArg == null) ? "" : strArg;
		}
		return arrResult;
	}

	private static boolean mIsTrue(String strValue) {
		// Only "true", in any case, counts; "1" or "yes" do not.
		return "true".equalsIgnoreCase(strValue);
	}

	private static String mGetUserId(Context oContext) throws Exception {
		UUID oUserId = cApplicationData.sharedApplicationData(oContext).getUserId();
		// "" when nobody is logged in, which matches no team membership or user row.
		return (oUserId == null) ? "" : oUserId.toString();
	}

	/** "(?, ?, ...)" for the non-null args from intFrom */
	private static void mAppendInList(StringBuilder oSql, ArrayList<String> lstArgs, String[] arrValues, int intFrom) {
		// Values {"a", null, "b"} from index 0 give "(?, ?)" and bind a and b. All null or none
		// gives "()".
		oSql.append("(");
		int intCount = 0;
		if (arrValues != null) {
			for (int intIndex = intFrom; intIndex < arrValues.length; intIndex++) {
				if (arrValues[intIndex] == null) {
					continue;
				}
				oSql.append((intCount == 0) ? "?" : ", ?");
				lstArgs.add(arrValues[intIndex]);
				intCount++;
			}
		}
		oSql.append(")");
	}

	/** "(0 OR column LIKE ? ...)" for the non-null args from intFrom, each a path prefix or pattern */
	private static void mAppendPathPrefixes(StringBuilder oSql, ArrayList<String> lstArgs, String strColumn, String[] arrValues,
											int intFrom, boolean blnPrefix) {
		// Starting with "(0" lets every term begin with " OR"; with no values the result is "(0)",
		// which matches nothing. In prefix mode, "001" matches "001.005". Any % or _ inside a
		// value still acts as a LIKE wildcard.
		oSql.append("(0");
		if (arrValues != null) {
			for (int intIndex = intFrom; intIndex < arrValues.length; intIndex++) {
				if (arrValues[intIndex] == null) {
					continue;
				}
				oSql.append(" OR ").append(strColumn).append(blnPrefix ? " LIKE ? || '%'" : " LIKE ?");
				lstArgs.add(arrValues[intIndex]);
			}
		}
		oSql.append(")");
	}

	/** The team itself, or the logged-in user's teams when none is given */
	private static void mAppendTeamFilter(StringBuilder oSql, ArrayList<String> lstArgs, String strColumn, String strTeamId,
										  Context oContext) throws Exception {
		// A null or empty team id selects the logged-in user's teams through teammembership; with
		// nobody logged in, "" is bound and no team matches.
		if (TextUtils.isEmpty(strTeamId)) {
			oSql.append(" AND ").append(strColumn).append(" IN (SELECT m.teamid FROM teammembership m WHERE m.systemuserid = ?)");
			lstArgs.add(mGetUserId(oContext));
		} else {
			oSql.append(" AND ").append(strColumn).append(" = ?");
			lstArgs.add(strTeamId);
		}
	}

	/** The due states asked for by the overdue, due and not due flags */
	private static void mAppendDueList(StringBuilder oSql, String[] arrArgs, int intFrom) {
		// Flags "true", "false", "true" write the OVERDUE and NOTDUE ids joined by ", ". No true
		// flag writes nothing.
		String strSeparator = "";
		if (mIsTrue(mArg(arrArgs, intFrom))) {
			oSql.append(cALSDisplayItem.eDueEnumerator.OVERDUE.getEnumID());
			strSeparator = ", ";
		}
		if (mIsTrue(mArg(arrArgs, intFrom + 1))) {
			oSql.append(strSeparator).append(cALSDisplayItem.eDueEnumerator.DUE.getEnumID());
			strSeparator = ", ";
		}
		if (mIsTrue(mArg(arrArgs, intFrom + 2))) {
			oSql.append(strSeparator).append(cALSDisplayItem.eDueEnumerator.NOTDUE.getEnumID());
		}
	}

	//////////////////////////////////////////////////
	//					Writing
	//////////////////////////////////////////////////
	/** Saves the rows together and queues an operation for each; UNKNOWN if nothing was saved */
	public eSyncOperationType SaveAndAddToOperationQueue(aDatabaseTable[] arrObjects, Context oContext) {
		// Returns the operation type of the first object in the array.
		return mSave(arrObjects, oContext, true, false);
	}

	/**
	 * Rows are written in one transaction but no operation is queued, so the server is not told of
	 * these changes.
	 */
	public eSyncOperationType SaveWithoutOperationQueue(aDatabaseTable[] arrObjects, Context oContext) {
		return mSave(arrObjects, oContext, false, false);
	}

	/** Saves rows that so far were local drafts and queues them as new records */
	public eSyncOperationType SaveAndAddDraftToOperationQueue(aDatabaseTable[] arrObjects, Context oContext) {
		return mSave(arrObjects, oContext, true, true);
	}

	public boolean DeleteAndAddToOperationQueue(aDatabaseTable[] arrObjects, Context oContext) {
		// If any step fails, the whole batch is undone: an early return skips
		// setTransactionSuccessful, and the finally then ends the transaction without committing.
		try {
			SQLiteDatabase oDatabase = mGetDatabase(oContext);
			Date dtmNow = cServerTime.Now(oContext);
			UUID oUserId = cApplicationData.sharedApplicationData(oContext).getUserId();
			mBeginTransaction(oDatabase);
			try {
				for (aDatabaseTable oObject : arrObjects) {
					if (!oObject.DeleteFromDatabase(oDatabase)) {
						// One failed delete stops the batch, and no row of it is removed.
						return false;
					}
					if (mIsQueued(oObject)) {
						// Attachments get their own delete type; every other table uses DELETE.
						eSyncOperationType enumType = (oObject instanceof cAttachment) ? eSyncOperationType.DELETE_ATTACHEMENT : eSyncOperationType.DELETE;
						if (!mAddToOperationQueue(oDatabase, oObject, enumType, dtmNow, oUserId, oContext)) {
							return false;
						}
					}
				}
				oDatabase.setTransactionSuccessful();
			} finally {
				mEndTransaction(oDatabase);
			}
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "DeleteAndAddToOperationQueue", ex);
			return false;
		}
	}

	public void DeleteAllFromTable(String strTableName, Context oContext) {
		// Runs outside any managed transaction and queues nothing; it empties the whole table.
		mGetDatabase(oContext).delete(strTableName, null, null);
	}

	private eSyncOperationType mSave(aDatabaseTable[] arrObjects, Context oContext, boolean blnQueue, boolean blnDraft) {
		try {
			SQLiteDatabase oDatabase = mGetDatabase(oContext);
			// Taken before the transaction, as working out the time may ask the server.
			Date dtmNow = blnQueue ? cServerTime.Now(oContext) : null;
			UUID oUserId = blnQueue ? cApplicationData.sharedApplicationData(oContext).getUserId() : null;
			// Only the first row's type is kept. A batch of an insert followed by an update
			// returns INSERT.
			eSyncOperationType enumResult = eSyncOperationType.UNKNOWN;
			mBeginTransaction(oDatabase);
			try {
				for (aDatabaseTable oObject : arrObjects) {
					eSyncOperationType enumType = oObject.SaveToDatabase(oDatabase);
					if (enumType == eSyncOperationType.UNKNOWN) {
						// Returning here skips setTransactionSuccessful, so every row saved
						// earlier in the batch is rolled back.
						return eSyncOperationType.UNKNOWN;
					}
					if (blnDraft) {
						// The server has never seen a draft, so it is sent as a new record.
						enumType = ((enumType == eSyncOperationType.INSERT_ATTACHEMENT) || (enumType == eSyncOperationType.UPDATE_ATTACHEMENT))
								? eSyncOperationType.INSERT_ATTACHEMENT : eSyncOperationType.INSERT;
					}
					// Rows of the device's own tables are saved but never queued.
					if (blnQueue && mIsQueued(oObject)) {
						if (!mAddToOperationQueue(oDatabase, oObject, enumType, dtmNow, oUserId, oContext)) {
							return eSyncOperationType.UNKNOWN;
						}
					}
					if (enumResult == eSyncOperationType.UNKNOWN) {
						enumResult = enumType;
					}
				}
				oDatabase.setTransactionSuccessful();
			} finally {
				mEndTransaction(oDatabase);
			}
			return enumResult;
		} catch (Exception ex) {
			// Exceptions are logged and reported as UNKNOWN; the finally has already ended the
			// transaction without committing.
			Log.e(TAG, "Save", ex);
			return eSyncOperationType.UNKNOWN;
		}
	}

	/** The device's own tables (tbl_...) are never sent */
	private static boolean mIsQueued(aDatabaseTable oObject) {
		return !oObject.getLogicalName().startsWith("tbl_");
	}

	private static boolean mAddToOperationQueue(SQLiteDatabase oDatabase, aDatabaseTable oObject, eSyncOperationType enumType,
												Date dtmNow, UUID oUserId, Context oContext) throws Exception {
		cOperationQueue oOperation = new cOperationQueue();
		oOperation.OperationType = enumType;
		oOperation.OperationDate = dtmNow;
		oOperation.OperationUser = oUserId;
		// The local id lets BuildUploadZIP reload an attachment later to find its file.
		oOperation.OperationEntityId = oObject.getLocalId();
		// Serialized after the save, so an update sends only the changed attributes.
		oOperation.OperationContent = oObject.Serialize(oContext, enumType);
		// The whole queue entry is serialized once and stored, so BuildUploadZIP can use the
		// stored text; rows without it are serialized at build time.
		oOperation.SerializedEntity = oOperation.Serialize(oContext, enumType);
		oOperation.Uploaded = false;
		return oOperation.SaveToDatabase(oDatabase) != eSyncOperationType.UNKNOWN;
	}

	//////////////////////////////////////////////////
	//					High priority tasks
	//////////////////////////////////////////////////
	/**
	 * Counts the open high priority tasks of the logged-in user's teams into
	 * cApplicationData.HighPriorityTaskCount and tells the listeners; plays the alert sound when new
	 * ones arrived. The third argument is not used.
	 */
	public void CheckForHPTasks(Context oContext, boolean blnNewHighPriorityArrived, boolean blnSecond) throws Exception {
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);
		int intCount = 0;
		// When logged out the count stays 0, and the listeners are still told.
		if (oApplicationData.getIsLoggedIn()) {
			SQLiteDatabase oDatabase = mGetDatabase(oContext);
			// Args: count mode, high priority only, no due filter, the user's teams, SLA "0". With
			// only seven values there is no location filter.
			String[] arrArgs = new String[]{String.valueOf(true), String.valueOf(true), null, null, null, null, "0"};
			// Incidents first, then service appointments, their counts added together.
			for (boolean blnIncidents : new boolean[]{true, false}) {
				Cursor oCursor = mQueryTodoTasks(oDatabase, blnIncidents, arrArgs, oContext);
				try {
					if (oCursor.moveToFirst()) {
						intCount += oCursor.getInt(0);
					}
				} finally {
					// Each cursor is closed even when reading it throws.
					oCursor.close();
				}
			}
		}
		oApplicationData.HighPriorityTaskCount = intCount;
		for (iDatabaseEventListener oListener : mGetListeners()) {
			oListener.onHighPriorityTaskCountChanged();
		}
		// The sound plays after the listeners have been told.
		if (blnNewHighPriorityArrived) {
			cApplicationData.PlayNoticiationSound_HPTask(oContext);
		}
	}

	//////////////////////////////////////////////////
	//					Sync
	//////////////////////////////////////////////////
	/** blnInFlight: operations sent and not yet confirmed; otherwise operations still to send */
	public boolean CheckForUploads(Context oContext, boolean blnInFlight) {
		// Uploaded = 1 marks operations put into a zip and not yet confirmed; a null flag counts
		// as not yet sent.
		return DatabaseUtils.queryNumEntries(mGetDatabase(oContext), cOperationQueue.kNAME_OF_TABLE,
				blnInFlight ? cOperationQueue.kNAME_OF_COL_Uploaded + " = 1" : "IFNULL(" + cOperationQueue.kNAME_OF_COL_Uploaded + ", 0) = 0") > 0;
	}

	public void ResetOperationQueueToNotUploaded(Context oContext) {
		cOperationQueue.ClearFlagAsUploaded(mGetDatabase(oContext));
	}

	public void DeleteOperationQueue(Context oContext) {
		cOperationQueue.DeleteUploaded(mGetDatabase(oContext));
	}

	/**
	 * Writes FOLDER/upload.zip. A new build takes the next operations not yet sent and flags them
	 * as sent; a rebuild takes the operations already flagged.
	 */
	public void BuildUploadZIP(String strZipWorkingFolderPath, Context oContext, boolean blnRebuild) throws Exception {
		SQLiteDatabase oDatabase = mGetDatabase(oContext);
		ArrayList<cOperationQueue> lstOperations = new ArrayList<cOperationQueue>();
		ArrayList<Long> lstIds = new ArrayList<Long>();
		for (cOperationQueue oOperation : cOperationQueue.LoadAll(oDatabase)) {
			// A new build takes at most kSYNC_UPLOAD_PAGE_SIZE unsent rows, in LoadAll's order. A
			// rebuild takes every flagged row, with no cap.
			if ((oOperation.Uploaded == blnRebuild) && (blnRebuild || (lstOperations.size() < cSyncUpload.kSYNC_UPLOAD_PAGE_SIZE))) {
				lstOperations.add(oOperation);
				lstIds.add(oOperation.getId());
			}
		}

		File fleFolder = new File(strZipWorkingFolderPath);
		fleFolder.mkdirs();
		// Always named cSyncUpload.kZIP_FILENAME, replacing any earlier file of that name in the
		// folder.
		ZipOutputStream stmZIP = new ZipOutputStream(new FileOutputStream(new File(fleFolder, cSyncUpload.kZIP_FILENAME)));
		try {
			StringBuilder sbOperations = new StringBuilder("[");
			for (cOperationQueue oOperation : lstOperations) {
				// The buffer starts with "[", so a comma goes before every element except the
				// first.
				if (sbOperations.length() > 1) {
					sbOperations.append(",");
				}
				sbOperations.append(oOperation.SerializedEntity != null
						? oOperation.SerializedEntity : oOperation.Serialize(oContext, oOperation.OperationType));
			}
			sbOperations.append("]");
			stmZIP.putNextEntry(new ZipEntry(kZIP_ENTRY_OPERATIONS));
			// The JSON is written as UTF-8 bytes.
			stmZIP.write(sbOperations.toString().getBytes(cFile.kUTF_8));
			stmZIP.closeEntry();

			String strAttachmentsFolder = cApplicationData.sharedApplicationData(oContext).getAttachmentsFolderPath();
			for (cOperationQueue oOperation : lstOperations) {
				if ((oOperation.OperationType == eSyncOperationType.INSERT_ATTACHEMENT) || (oOperation.OperationType == eSyncOperationType.UPDATE_ATTACHEMENT)) {
					// Each attachment is reloaded by its local id when the zip is built, so its
					// current file name is used. An attachment that has been deleted, or has no
					// file name, adds no file.
					cAttachment oAttachment = (cAttachment) Load(oOperation.OperationEntityId, new cAttachment(), oContext);
					if ((oAttachment != null) && !TextUtils.isEmpty(oAttachment.FileName)) {
						cFile.writeFileToZipStream(stmZIP, new File(strAttachmentsFolder, oAttachment.FileName), kZIP_FOLDER_ATTACHMENTS);
					}
				}
			}
		} finally {
			stmZIP.close();
		}

		// Rows are flagged only after the zip was written and closed; an exception before this
		// point leaves them unsent, and the next build picks them up again.
		if (!blnRebuild && (lstIds.size() > 0)) {
			cOperationQueue.FlagAsUploaded(oDatabase, lstIds);
		}
	}

	/**
	 * Applies downloaded entities and adds what changed to oResult. With blnApplyAll false only the
	 * high priority jobs are applied; the other items are handed back.
	 */
	public JSONArray ProcessSyncDownloads(JSONArray arrDownload, SyncResult oSyncResult, cSyncUpdateResult oResult, Context oContext,
										  boolean blnApplyAll) throws Exception {
		JSONArray arrNotApplied = new JSONArray();
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);
		// nobody logged in: no session and so no open task
		cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(oContext);
		UUID oOpenTaskId = (oSession == null) ? null : oSession.CurrentTaskId;
		UUID oUserId = oApplicationData.getUserId();
		SQLiteDatabase oDatabase = mGetDatabase(oContext);
		// The whole download is applied in one transaction; an exception ends it in the finally
		// without committing, and nothing is applied.
		mBeginTransaction(oDatabase);
		try {
			for (int intIndex = 0; intIndex < arrDownload.length(); intIndex++) {
				JSONObject oItem = arrDownload.getJSONObject(intIndex);
				aDatabaseTable oObject = aDatabaseTable.NewObjectFromDownloadJSON(oItem);
				// Items the table factory does not recognise are skipped and not counted.
				if (oObject == null) {
					continue;
				}
				boolean blnHighPriority = false;
				UUID oAssignedTo = null;
				cDatabaseChangeSummary oTaskSummary = null;
				// Only incidents and service appointments have a priority and a summary.
				// Everything else counts as not high priority and is handed back in the partial
				// pass.
				if (oObject instanceof cIncident) {
					blnHighPriority = ((cIncident) oObject).Prioritycode == cIncident.ePrioritycodeEnumerator.HIGH;
					oAssignedTo = ((cIncident) oObject).Assignedto;
					oTaskSummary = blnHighPriority ? oResult.HPCases : oResult.Cases;
				} else if (oObject instanceof cServiceappointment) {
					blnHighPriority = ((cServiceappointment) oObject).Prioritycode == cServiceappointment.ePrioritycodeEnumerator.HIGH;
					oAssignedTo = ((cServiceappointment) oObject).Assignedto;
					oTaskSummary = blnHighPriority ? oResult.HPServiceActivities : oResult.ServiceActivities;
				}
				// Handed-back items are counted as pending.
				if (!blnApplyAll && !blnHighPriority) {
					arrNotApplied.put(oItem);
					oResult.Pending++;
					continue;
				}

				// optBoolean gives false when "delete" is missing or is not a boolean.
				boolean blnDeleted = oItem.optBoolean(kJSON_ELM_delete, false);
				if (blnDeleted) {
					if (!oObject.DeleteFromDatabase(oDatabase)) {
						// A delete that fails is neither counted nor retried, and the loop goes
						// on.
						continue;
					}
					oResult.Deletes++;
					if (oTaskSummary != null) oTaskSummary.Deletes++;
					if (oSyncResult != null) oSyncResult.stats.numDeletes++;
				} else {
					eSyncOperationType enumType = oObject.SaveToDatabase(oDatabase);
					// Other save results, such as UNKNOWN, are not counted.
					if ((enumType == eSyncOperationType.INSERT) || (enumType == eSyncOperationType.INSERT_ATTACHEMENT)) {
						oResult.Inserts++;
						if (oTaskSummary != null) oTaskSummary.Inserts++;
						if (oSyncResult != null) oSyncResult.stats.numInserts++;
					} else if ((enumType == eSyncOperationType.UPDATE) || (enumType == eSyncOperationType.UPDATE_ATTACHEMENT)) {
						oResult.Updates++;
						if (oTaskSummary != null) oTaskSummary.Updates++;
						if (oSyncResult != null) oSyncResult.stats.numUpdates++;
					}
				}

				if (oObject instanceof cSampleAuditPeriod) {
					oResult.HasSampleAudits = true;
				}
				// the task open in the current audit session
				if ((oTaskSummary != null) && !cApplicationData.IsEmptyUUID(oOpenTaskId) && oOpenTaskId.equals(oObject.getLocalId())) {
					if (blnDeleted) {
						oResult.OpenTaskDeleted = true;
					} else if (!cApplicationData.IsEmptyUUID(oAssignedTo) && !oAssignedTo.equals(oUserId)) {
						oResult.OpenTaskReassigned = true;
					} else {
						oResult.OpenTaskUpdated = true;
						oApplicationData.toggleHpStatusForOpenTask(oContext, oOpenTaskId, blnHighPriority);
					}
				}
			}
			oDatabase.setTransactionSuccessful();
		} finally {
			mEndTransaction(oDatabase);
		}
		return arrNotApplied;
	}

	/** Sends the database, attachments and logs to the web service for support */
	public String Send(String strWebServiceUrl, Context oContext) throws Exception {
		// The upload itself is carried out by cDbUpload.Send.
		return cDbUpload.Send(strWebServiceUrl, oContext);
	}
}
