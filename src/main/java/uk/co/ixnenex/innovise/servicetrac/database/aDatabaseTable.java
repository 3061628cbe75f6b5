/*
 * Maps records in local SQLite tables to JSON entities exchanged with a remote web service.
 * Subclasses supply the logical name, which serves as both table name and entity name, along with
 * the local id, the cursor and entity loaders and the attribute serialisation. The base class
 * turns these into load, save and delete calls on the shared cDatabaseManager singleton, which
 * also queues the sync operations. On download, NewObjectFromDownloadJSON reads an entity's
 * logicalName, builds the matching subclass through NewObjectByTableName and calls LoadFromEntity,
 * which reads values through the mGetAttributeValue helpers. On upload, Serialize fills a raw
 * template, and the subclass appends attribute fragments with the mJsonFormat helpers, which
 * escape what they insert.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.eEntityState;
import uk.co.ixnenex.sdk.io.cFile;

public abstract class aDatabaseTable {
	@SuppressWarnings("unused")
	protected static final String kROWID_AS_ID = "rowid _id";
	///////////////////////////////////////////////////////////////////////////
	public  static final String kEMPTY_UUID_STRING = "00000000-0000-0000-0000-000000000000";
	public  static final UUID kEMPTY_UUID = UUID.fromString(kEMPTY_UUID_STRING);
	protected static final String kEMPTY_DECIMAL_STRING = "0";
	/**
	 * The single parameter is the table name. The query returns one row when a table of that name
	 * exists and no rows otherwise.
	 */
	protected static final String kQUERY_TABLE_EXISTS		= "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?";
	///////////////////////////////////////////////////////////////////////////
	static final String kJSON_ELM_id = "id";
	protected static final String kJSON_ELM_logicalName = "logicalName";
	///////////////////////////////////////////////////////////////////////////
	protected static final String kJSON_FORMAT_ENTITYOBJ =
		"{\"$type\":\"XRM.Entity, ss\",\"id\":\"%s\",\"logicalName\":\"%s\",\"entityState\":0,\"attributes\":{\"$type\":\"System.Collections.Generic.Dictionary`2[[System.String, mscorlib],[System.Object, mscorlib]], mscorlib\"}}";
	/**
	 * Every attribute fragment starts with a comma, so fragments can be appended one after another
	 * into an attributes object that already has a leading member. The placeholders are, in order,
	 * the attribute name, the referenced id and its logical name.
	 */
	protected static final String kJSON_FORMAT_ENTITYREF = ",\"%s\":{\"$type\":\"XRM.EntityReference, ss\",\"id\":\"%s\",\"logicalName\":\"%s\"}";
	protected static final String kJSON_FORMAT_ENTITYCOLLECTION =
		",\"%s\":{\"$type\":\"XRM.EntityCollection, ss\",\"entities\":{\"$values\":[%s]}}";
	protected static final String kJSON_FORMAT_STRING_ATTR = ",\"%s\":\"%s\"";
	/**
	 * Unlike the string form above, the value is inserted without quotes, so it must already be a
	 * valid JSON literal such as 12 or true.
	 */
	protected static final String kJSON_FORMAT_NONSTRING_ATTR = ",\"%s\":%s";
	protected static final String kJSON_FORMAT_NULL_ATTR = ",\"%s\":null";
	///////////////////////////////////////////////////////////////////////////
	protected static final String kNAME_OF_COL_LocalId = "LocalId";
	/**
	 * Thirty-six characters is the length of the standard hyphenated text form of a UUID, which is
	 * what getLocalId().toString() stores here.
	 */
	protected static final String kTYPE_OF_COL_LocalId = "VARCHAR(36)";
	///////////////////////////////////////////////////////////////////////////
	private static final String kJSON_ELM_attributes = "attributes";
	private static final String kJSON_ELM_value = "value";
	private static final String kJSON_ELM_entities = "entities";
	private static final String kJSON_ELM_DOLLARvalues = "$values";
	private static final String kJSON_ELM_DOLLARtype = "$type";
	private static final String kJSON_VAL_XRMOptionSetValue = "XRM.OptionSetValue, ss";
	private static final String kJSON_VAL_XRMEntityReference = "XRM.EntityReference, ss";
	private static final String kJSON_VAL_XRMEntityCollection = "XRM.EntityCollection, ss";

	protected static final String kEMPTY_DATE = "1970-01-01T00:00:00Z";

	///////////////////////////////////////////////////////////////////////////
	/** False if local record not found */
	public boolean Load(Context oContext) throws Exception
	{
		cDatabaseManager dbManager = cDatabaseManager.getInstance();
		Cursor oCursor = null;
		try
		{
			// The table is looked up by the subclass's logical name, and the id is passed as a
			// bound argument rather than joined into the SQL.
			oCursor = dbManager.query(getLogicalName(), null,
                kNAME_OF_COL_LocalId+"=?", new String[] {this.getLocalId().toString()},
                null, oContext);
            // A null cursor or one with no rows means the record is not stored locally. The caller
            // gets false and the object's fields are left untouched.
            if ((oCursor!=null) && (oCursor.getCount()>0))
			{
				if (oCursor.moveToFirst())
				{
					LoadFromCursor(oCursor);
				}
				else
					return false;
			}
			else
				return false;
		}
		finally
		{
			// Runs whether the method returns early or LoadFromCursor throws, so the cursor is
			// always released.
			if (oCursor!=null)
				oCursor.close();
		}
		return true;
	}

	/** This save will store a record to the database and create an entry for it in the Operation Queue */
	public void Save(Context oContext) throws Exception
	{
		eSyncOperationType result;
		cDatabaseManager dbManager = cDatabaseManager.getInstance();
		// The manager works on batches, so a single record is wrapped in a one-element array.
		aDatabaseTable[] aObjectsToSaveArray = new aDatabaseTable[1];
		aObjectsToSaveArray[0] = this;
		result = dbManager.SaveAndAddToOperationQueue(aObjectsToSaveArray, oContext);
		// The manager reports failure as UNKNOWN. Any other operation type, such as an insert or
		// update, counts as success.
		if (result==eSyncOperationType.UNKNOWN)
			throw new Exception("Could not save record to table "+getLogicalName());
	}

	/** No entry is made in the Operation Queue */
	public void SaveWithoutOperationQueue(Context oContext) throws Exception
	{
		eSyncOperationType result;
		cDatabaseManager dbManager = cDatabaseManager.getInstance();
		aDatabaseTable[] aObjectsToSaveArray = new aDatabaseTable[1];
		aObjectsToSaveArray[0] = this;
		// Same single-record wrapping as Save, but the manager call skips queuing, so this change
		// is never sent to the server by itself.
		result = dbManager.SaveWithoutOperationQueue(aObjectsToSaveArray, oContext);
		if (result==eSyncOperationType.UNKNOWN)
		{
			throw new Exception("Could not save record to table "+getLogicalName());
		}
	}

	/** Saves the local record and adds a draft entry to the Operation Queue
	 * instead of the one produced by Save() */
	public void SaveAndAddDraftToOperationQueue(Context oContext) throws Exception
	{
		eSyncOperationType result;
		cDatabaseManager dbManager = cDatabaseManager.getInstance();
		aDatabaseTable[] aObjectsToSaveArray = new aDatabaseTable[1];
		aObjectsToSaveArray[0] = this;
		// Only the manager call differs from Save. The failure check on UNKNOWN is the same.
		result = dbManager.SaveAndAddDraftToOperationQueue(aObjectsToSaveArray, oContext);
		if (result==eSyncOperationType.UNKNOWN)
			throw new Exception("Could not save record to table "+getLogicalName());
	}

	/** Removes the local record and leaves an instruction in the Operation Queue
	 * to send the delete to the remote server */
	public void Delete(Context oContext) throws Exception
	{
		cDatabaseManager dbManager = cDatabaseManager.getInstance();
		aDatabaseTable[] aObjectsToDeleteArray = new aDatabaseTable[1];
		aObjectsToDeleteArray[0] = this;
		// Unlike the save methods, the manager reports the delete as a boolean, and false becomes
		// an exception naming the table.
		if (!dbManager.DeleteAndAddToOperationQueue(aObjectsToDeleteArray, oContext))
			throw new Exception("Could not delete record from table "+getLogicalName());
	}

	protected abstract String getLogicalName();
	public abstract UUID getLocalId();
	public abstract String[] getAllColumns();

	/** Creates and returns a new object of the correct type
	 * for a record that is identified only by its logical
	 * name; null if the name is not known */
	public static aDatabaseTable NewObjectByTableName(
		String strTableName
	) {
		aDatabaseTable oResult = null;
		// Names are compared ignoring case, and the first match wins. A null name throws
		// NullPointerException on this first comparison.
		if (strTableName.equalsIgnoreCase("inno_answer")) {
			oResult = new cAnswer(); }
		else if (strTableName.equalsIgnoreCase("inno_answerset")) {
			oResult = new cAnswerset(); }
		else if (strTableName.equalsIgnoreCase("attachments")) {
			oResult = new cAttachment(); }
		else if (strTableName.equalsIgnoreCase("inno_auditlocationschedule")) {
			oResult = new cAuditlocationscheduleItem(); }
		else if (strTableName.equalsIgnoreCase("inno_auditpartner")) {
			oResult = new cAuditpartner(); }
		else if (strTableName.equalsIgnoreCase("inno_auditsession")) {
			oResult = new cAuditsession(); }
		else if (strTableName.equalsIgnoreCase("inno_casetemplate")) {
			oResult = new cCasetemplate(); }
		else if (strTableName.equalsIgnoreCase("inno_failure")) {
			oResult = new cFailure(); }
		else if (strTableName.equalsIgnoreCase("inno_failureresult")) {
			oResult = new cFailureresult(); }
		else if (strTableName.equalsIgnoreCase("inno_failureset")) {
			oResult = new cFailureset(); }
		else if (strTableName.equalsIgnoreCase("incident")) {
			oResult = new cIncident(); }
		else if (strTableName.equalsIgnoreCase("inno_location")) {
			oResult = new cLocation(); }
		else if (strTableName.equalsIgnoreCase("inno_locationteamstatus")) {
			oResult = new cLocationteamstatus(); }
		else if (strTableName.equalsIgnoreCase("inno_mobiledevice")) {
			oResult = new cMobiledevice(); }
		else if (strTableName.equalsIgnoreCase("inno_question")) {
			oResult = new cQuestion(); }
		else if (strTableName.equalsIgnoreCase("inno_questionresult")) {
			oResult = new cQuestionresult(); }
		else if (strTableName.equalsIgnoreCase("inno_questionset")) {
			oResult = new cQuestionset(); }
		else if (strTableName.equalsIgnoreCase("inno_questionsetresult")) {
			oResult = new cAudit(); }
		else if (strTableName.equalsIgnoreCase("inno_repeatpattern")) {
			oResult = new cRepeatpattern(); }
		else if (strTableName.equalsIgnoreCase("role")) {
			oResult = new cRole(); }
		else if (strTableName.equalsIgnoreCase("service")) {
			oResult = new cService(); }
		else if (strTableName.equalsIgnoreCase("serviceappointment")) {
			oResult = new cServiceappointment(); }
		else if (strTableName.equalsIgnoreCase("inno_servicelevel")) {
			oResult = new cServicelevel(); }
		else if (strTableName.equalsIgnoreCase("inno_status")) {
			oResult = new cStatus(); }
		else if (strTableName.equalsIgnoreCase("subject")) {
			oResult = new cSubject(); }
		else if (strTableName.equalsIgnoreCase("systemuser")) {
			oResult = new cSystemuser(); }
		else if (strTableName.equalsIgnoreCase("systemuserroles")) {
			oResult = new cSystemuserroles(); }
		else if (strTableName.equalsIgnoreCase("inno_tag")) {
			oResult = new cTag(); }
		else if (strTableName.equalsIgnoreCase("team")) {
			oResult = new cTeam(); }
		else if (strTableName.equalsIgnoreCase("teammembership")) {
			oResult = new cTeammembership(); }
		else if (strTableName.equalsIgnoreCase("inno_userlocation")) {
			oResult = new cUserlocation(); }
		else if (strTableName.equalsIgnoreCase("inno_usermobiledevice")) {
			oResult = new cUsermobiledevice(); }
		// The second chain is consulted only when the first found nothing, so the result is the
		// same as one long chain. An extra name belongs in one of the two chains, not both.
		if (oResult==null) {
			if (strTableName.equalsIgnoreCase("inno_defaultquestionset")) {
				oResult = new cDefaultquestionset(); }
			else if (strTableName.equalsIgnoreCase("inno_deviceprofileelement")) {
				oResult = new cDeviceprofileelement(); }
			else if (strTableName.equalsIgnoreCase("inno_scanauditlog")) {
				oResult = new cScanauditlog(); }
			else if (strTableName.equalsIgnoreCase("inno_syncscope")) {
				oResult = new cSyncscope(); }
			else if (strTableName.equalsIgnoreCase("inno_geocoordlog")) {
				oResult = new cGeocoordlog(); }
			else if (strTableName.equalsIgnoreCase("tbl_LL_LoginLog")) {
				oResult = new cLoginLog(); }
			else if (strTableName.equalsIgnoreCase("inno_casestatus")) {
				oResult = new cCasestatus(); }
			else if (strTableName.equalsIgnoreCase("inno_serviceactivitystatus")) {
				oResult = new cServiceactivitystatus(); }
			else if (strTableName.equalsIgnoreCase("inno_settings")) {
				oResult = new cSettings(); }
			else if (strTableName.equalsIgnoreCase("inno_sampleauditperiod")) {
				oResult = new cSampleAuditPeriod(); }
			else if (strTableName.equalsIgnoreCase("inno_confidentialhistory")) {
				oResult = new cConfidentialHistory(); }
			else if (strTableName.equalsIgnoreCase("inno_conditionalanswer")) {
				oResult = new cConditionalAnswer(); }
			else if (strTableName.equalsIgnoreCase("inno_key")) {
				oResult = new cKey(); }
			else if (strTableName.equalsIgnoreCase("inno_keycase")) {
				oResult = new cKeyCase(); }
			else if (strTableName.equalsIgnoreCase("inno_keytype")) {
				oResult = new cKeyType(); }
			else if (strTableName.equalsIgnoreCase("inno_keyring")) {
				oResult = new cKeyRing(); }
			else if (strTableName.equalsIgnoreCase("inno_keyringlocation")) {
				oResult = new cKeyRingLocation(); }
			else if (strTableName.equalsIgnoreCase("inno_keyringusage")) {
				oResult = new cKeyRingUsage(); }
			else if (strTableName.equalsIgnoreCase("inno_keycaseusage")) {
				oResult = new cKeyCaseUsage(); }
			else if (strTableName.equalsIgnoreCase("inno_locationstatistic")) {
				oResult = new cLocationStatistic(); }
		}
		// Any name not listed gives null. NewObjectFromDownloadJSON relies on this to skip
		// entities it cannot store.
		return oResult;
	}

	/** Creates every table that does not exist yet and adds any missing columns */
	protected static void CreateTablesIfMissing(SQLiteDatabase oDatabase)
	{
		// Every table class is handed the same open database, one after another in this fixed
		// order. A new table class needs its own call added here.
		cAnswer.CreateTableIfMissing(oDatabase);
		cAnswerset.CreateTableIfMissing(oDatabase);
		cAttachment.CreateTableIfMissing(oDatabase);
		cAuditlocationschedule.CreateTableIfMissing(oDatabase);
		cAuditpartner.CreateTableIfMissing(oDatabase);
		cAuditsession.CreateTableIfMissing(oDatabase);
		cCasetemplate.CreateTableIfMissing(oDatabase);
		cFailure.CreateTableIfMissing(oDatabase);
		cFailureresult.CreateTableIfMissing(oDatabase);
		cFailureset.CreateTableIfMissing(oDatabase);
		cIncident.CreateTableIfMissing(oDatabase);
		cLocation.CreateTableIfMissing(oDatabase);
		cLocationteamstatus.CreateTableIfMissing(oDatabase);
		cMobiledevice.CreateTableIfMissing(oDatabase);
		cQuestion.CreateTableIfMissing(oDatabase);
		cQuestionresult.CreateTableIfMissing(oDatabase);
		cQuestionset.CreateTableIfMissing(oDatabase);
		cAudit.CreateTableIfMissing(oDatabase);
		cRepeatpattern.CreateTableIfMissing(oDatabase);
		cRole.CreateTableIfMissing(oDatabase);
		cService.CreateTableIfMissing(oDatabase);
		cServiceappointment.CreateTableIfMissing(oDatabase);
		cServicelevel.CreateTableIfMissing(oDatabase);
		cStatus.CreateTableIfMissing(oDatabase);
		cSubject.CreateTableIfMissing(oDatabase);
		cSystemuser.CreateTableIfMissing(oDatabase);
		cSystemuserroles.CreateTableIfMissing(oDatabase);
		cTag.CreateTableIfMissing(oDatabase);
		cTeam.CreateTableIfMissing(oDatabase);
		cTeammembership.CreateTableIfMissing(oDatabase);
		cUserlocation.CreateTableIfMissing(oDatabase);
		cUsermobiledevice.CreateTableIfMissing(oDatabase);
		cDefaultquestionset.CreateTableIfMissing(oDatabase);
		cDeviceprofileelement.CreateTableIfMissing(oDatabase);
		cScanauditlog.CreateTableIfMissing(oDatabase);
		cSyncscope.CreateTableIfMissing(oDatabase);
		cGeocoordlog.CreateTableIfMissing(oDatabase);
		cLoginLog.CreateTableIfMissing(oDatabase);
		// This call is to a class from the processclasses package that has no entry in
		// NewObjectByTableName.
		cAuditSessionWrapper.CreateTableIfMissing(oDatabase);
		cCasestatus.CreateTableIfMissing(oDatabase);
		cServiceactivitystatus.CreateTableIfMissing(oDatabase);
		cSettings.CreateTableIfMissing(oDatabase);
		cSampleAuditPeriod.CreateTableIfMissing(oDatabase);
		cConfidentialHistory.CreateTableIfMissing(oDatabase);
		cConditionalAnswer.CreateTableIfMissing(oDatabase);
		cKey.CreateTableIfMissing(oDatabase);
		cKeyCase.CreateTableIfMissing(oDatabase);
		cKeyType.CreateTableIfMissing(oDatabase);
		cKeyRing.CreateTableIfMissing(oDatabase);
		cKeyRingLocation.CreateTableIfMissing(oDatabase);
		cKeyRingUsage.CreateTableIfMissing(oDatabase);
		cKeyCaseUsage.CreateTableIfMissing(oDatabase);
	}


	/** Adds the column to the table unless the existing column list already
	 * contains it; nothing is done if the column list is empty */
	protected static void mCreateColumnIfMissing (
		SQLiteDatabase oDatabase,
		Cursor oExistingColumns,
		String strNameOfTable,
		String strNameOfColumn,
		String strTypeOfColumn
	){
		// An empty column list makes moveToFirst fail, so the method returns before any ALTER is
		// run.
		if(!oExistingColumns.moveToFirst())
			return;
		while(!oExistingColumns.isAfterLast()){
			// The cursor is expected to hold one row per existing column, with the column's name
			// in a "name" field. Rows without that field are skipped.
			int nameColumnIndex = oExistingColumns.getColumnIndex("name");
			if (nameColumnIndex>-1)
			{
				String nameValue=oExistingColumns.getString(nameColumnIndex);
				// The match ignores case, so an existing "localid" counts as "LocalId", and no
				// second column is added.
				if (nameValue.equalsIgnoreCase(strNameOfColumn))
					return;
			}
			oExistingColumns.moveToNext();
		}
		// The table and column names are joined into the SQL unquoted, so they must be plain
		// identifiers. The new column is nullable, so existing rows get NULL in it.
		oDatabase.execSQL("ALTER TABLE " + strNameOfTable + " ADD COLUMN " + strNameOfColumn + " " + strTypeOfColumn + " NULL");
	}


	/** Fills this object from the current row of the cursor */
	public abstract void LoadFromCursor(Cursor oCursor) throws ParseException;

	/** Loads the record with the given local id */
	protected abstract boolean LoadFromDatabase(UUID oLocalId, SQLiteDatabase oDatabase) throws ParseException;

	/** Inserts or replaces this record */
	protected abstract eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException;

	/** Removes this record */
	protected abstract boolean DeleteFromDatabase(SQLiteDatabase oDatabase);


	/** Given a JSON Object that was downloaded from one of the web services, this will parse it
	 * into the corresponding cTableName object and return that object */
	public static aDatabaseTable NewObjectFromDownloadJSON (JSONObject oServerJSON) throws JSONException, ParseException {
		JSONObject oEntity = null;
		// The payload is expected to wrap the entity under an "entity" key. Android's org.json
		// throws JSONException if that key is missing or is not an object.
		oEntity = oServerJSON.getJSONObject("entity");
		if (oEntity==null)
			return null;
		String strLogicalName = oEntity.getString(kJSON_ELM_logicalName);
		if (TextUtils.isEmpty(strLogicalName))
			return null;
		// An unknown logical name returns null without calling LoadFromEntity, so unsupported
		// downloads are silently dropped.
		aDatabaseTable oResult = NewObjectByTableName(strLogicalName);
		if (oResult!=null)
			oResult.LoadFromEntity(oEntity);
		return oResult;
	}

	protected abstract void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException;

	/**
	 * ISO form with a Z suffix, used for values written into JSON for the server.
	 */
	protected String mDateToStringISO_Z(Date dtmDateTime) {
		return cServerTime.dateToString_ISO_Z(dtmDateTime);
	}

	/**
	 * SQL form, used for values stored in local table columns. mStringToDate reads this form back.
	 */
	protected String mDateToString(Date dtmDateTime) {
		return cServerTime.dateToString_SQL(dtmDateTime);
	}

	/**
	 * Static, so it can be used without an instance, for example while reading cursor values. It
	 * parses the SQL format, not the ISO one used in JSON.
	 */
	public static Date mStringToDate(String strDateTime) throws ParseException {
		Date dtmResult = null;
		dtmResult = cServerTime.stringToDate_SQL(strDateTime);
		return dtmResult;
	}


	/**
	 * Returns the value of an attribute as a string; entity references give their id,
	 * option sets their value and entity collections a | delimited list of ids
	 * @param oEntity JSON Object containing attribute details
	 * @param strJSONKey Name of the requested attribute
	 * @return Value of the requested attribute (Null if not found in JSON object passed-in)
	 */
	protected String mGetAttributeValueString (
		JSONObject oEntity,
		String strJSONKey
	) throws JSONException {
		String strResult = null;
		// A missing or null attributes object returns null quietly. Only a missing individual
		// attribute is logged below.
		if (!oEntity.has(kJSON_ELM_attributes))
			return null;
		if (oEntity.isNull(kJSON_ELM_attributes))
			return null;
		JSONObject oAttrCollection = oEntity.getJSONObject(kJSON_ELM_attributes);
		// isNull is true both for an absent key and for a JSON null, and both produce the warning
		// and a null result.
		if (oAttrCollection.isNull(strJSONKey)) {
			String strLog =
				"JSON Missing Attribute=="+strJSONKey+" \n"+
				"JSON=="+oAttrCollection.toString();
			  Log.w(this.getClass().getName(), strLog);
			return null; }
		Object oAttribute = oAttrCollection.get(strJSONKey);
		// Plain values go through getString. On Android this also turns numbers and booleans into
		// text, so 5 becomes "5" and true becomes "true".
		if (!(oAttribute instanceof JSONObject))
			return oAttrCollection.getString(strJSONKey);
		JSONObject oAttribObject = (JSONObject)oAttribute;
		// An object without a $type is passed back as its JSON text for the caller to handle.
		if (oAttribObject.isNull(kJSON_ELM_DOLLARtype)) {
			strResult = oAttribObject.toString(); }
		else {
			String strDataType = oAttribObject.getString(kJSON_ELM_DOLLARtype);
			if (strDataType.equalsIgnoreCase(kJSON_VAL_XRMEntityReference)) {
				// For a reference, an id that is present but null means no reference and returns
				// null. A reference with no id key at all falls back to the whole object's text.
				if (oAttribObject.has(kJSON_ELM_id)) {
					if (oAttribObject.isNull(kJSON_ELM_id))
						return null;
					else
						strResult = oAttribObject.getString(kJSON_ELM_id); }
				else
					strResult = oAttribObject.toString(); }
			else if (strDataType.equalsIgnoreCase(kJSON_VAL_XRMOptionSetValue)) {
				// Option sets follow the same three cases as references, but read the numeric
				// choice from "value".
				if (oAttribObject.has(kJSON_ELM_value)) {
					if (oAttribObject.isNull(kJSON_ELM_value))
						return null;
					else
						strResult = oAttribObject.getString(kJSON_ELM_value); }
				else
					strResult = oAttribObject.toString(); }
			else if (strDataType.equalsIgnoreCase(kJSON_VAL_XRMEntityCollection)) {
				if (oAttribObject.has(kJSON_ELM_entities)) {
					if (oAttribObject.isNull(kJSON_ELM_entities))
						return null;
					else {
						// A null here means "entities" is neither an array nor an object, for
						// example a string. Its raw text is then returned as is.
						JSONArray arrEntities = mGetArrayOrObject(oAttribObject, kJSON_ELM_entities);
						if (arrEntities == null)
						{
							strResult = oAttribObject.getString(kJSON_ELM_entities);
						}
						else
						{
                            // Each element is either an entity with an id or an object
                            // holding a $values array of entities; all the ids found are
                            // placed into a | delimited string.
                            StringBuilder strIDList = new StringBuilder();
                            // Example: entities {"$values":[{"id":"a"},{"id":"b"}]} is wrapped
                            // into a one-element array. That element has a $values array, so the
                            // inner loop yields "a|b".
                            for (int intEntity=0; intEntity<arrEntities.length(); intEntity++) {
                                JSONObject oAnonymous = arrEntities.optJSONObject(intEntity);
                                if (oAnonymous!=null) {
                                    JSONArray arrValues = mGetArrayOrObject(oAnonymous, kJSON_ELM_DOLLARvalues);
                                    if (arrValues == null && oAnonymous.has(kJSON_ELM_id) && !oAnonymous.isNull(kJSON_ELM_id))
                                    {
                                        if (strIDList.length() > 0)
                                            strIDList.append("|");
                                        strIDList.append(oAnonymous.getString(kJSON_ELM_id));
                                    }
                                    else if (arrValues == null)
                                    { // If its not an Array or a regular JSON object
                                        //with an ID, we don't know what to do with it
                                        //and might as well treat it as a string
                                        strResult = oAttribObject.getString(kJSON_ELM_entities);
                                        // Returns straight away with the raw entities text,
                                        // discarding any ids gathered from earlier elements.
                                        return strResult;
                                    }
                                    else {
                                        for (int intValue=0; intValue<arrValues.length(); intValue++) {
                                            JSONObject oDollarType = arrValues.optJSONObject(intValue);
                                            if (oDollarType!=null) {
                                                if (oDollarType.has(kJSON_ELM_id) && !oDollarType.isNull(kJSON_ELM_id)) {
                                                  if (strIDList.length() > 0)
                                                    strIDList.append("|");
                                                  strIDList.append(oDollarType.getString(kJSON_ELM_id));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // When no ids were found, strResult stays null, so an empty collection
                            // reads as a missing attribute.
                            if (strIDList.length() > 0)
                              strResult = strIDList.toString();
						}
					}
				}
				else
				{
					strResult = oAttribObject.toString();
				}
			}
			else {
				// Unrecognised $type values are returned as the attribute's JSON text.
				strResult = oAttribObject.toString(); }
		}
		return strResult;
	}

	/**
	 * Lets callers treat a field that the server sometimes sends as one object and sometimes as an
	 * array the same way. A single object becomes a one-element array, and an absent, null or
	 * other-typed field gives null.
	 */
	private JSONArray mGetArrayOrObject(JSONObject oJSONObject,
			String strFieldName)
	{
		if (!oJSONObject.has(strFieldName))
			return null;
		if (oJSONObject.isNull(strFieldName))
			return null;
		JSONArray arrEntities = oJSONObject.optJSONArray(strFieldName);
		if (arrEntities==null)
		{
			// This Entities Element is being returned as a JSON Object and
			// not as a JSON Array
			JSONObject oEntity = oJSONObject.optJSONObject(strFieldName);
			if (oEntity!=null)
			{
				arrEntities = new JSONArray();
				arrEntities.put(oEntity);
			}
		}
		return arrEntities;
	}
	
	/**
	 * A missing attribute gives -1. Text that is not a whole number, such as "3.5", throws the
	 * unchecked NumberFormatException.
	 */
	int mGetAttributeValueInt (
		JSONObject oEntity,
		String strJSONKey
	) throws JSONException {
		String strColValue = mGetAttributeValueString(oEntity, strJSONKey);
		if (strColValue == null)
			return -1;
		return Integer.parseInt(strColValue);
	}
	/**
	 * A missing attribute gives -1. Unparseable text throws NumberFormatException.
	 */
	double mGetAttributeValueDouble (
		JSONObject oEntity,
		String strJSONKey
	) throws JSONException {
		String strColValue = mGetAttributeValueString(oEntity, strJSONKey);
		if (strColValue == null)
			return -1;
		return Double.parseDouble(strColValue);
	}
	/**
	 * Returns null when missing. Text that is not UUID-shaped makes UUID.fromString throw
	 * IllegalArgumentException.
	 */
	UUID mGetAttributeValueUUID (
		JSONObject oEntity,
		String strJSONKey
	) throws JSONException {
		String strColValue = mGetAttributeValueString(oEntity, strJSONKey);
		if (strColValue == null)
			return null;
		return UUID.fromString(strColValue);
	}
	/**
	 * A missing attribute reads as false. parseBoolean gives true only for "true" in any letter
	 * case, so "1" or "yes" also read as false.
	 */
	Boolean mGetAttributeValueBoolean (
		JSONObject oEntity,
		String strJSONKey
	) throws JSONException {
		String strColValue = mGetAttributeValueString(oEntity, strJSONKey);
		if (strColValue == null)
			return false;
		return Boolean.parseBoolean(strColValue);
	}
	/**
	 * Downloaded dates are parsed in the ISO Z form, unlike mStringToDate, which reads the SQL
	 * form used in local columns.
	 */
	Date mGetAttributeValueDate (
		JSONObject oEntity,
		String strJSONKey
	) throws JSONException, ParseException {
		String strColValue = mGetAttributeValueString(oEntity, strJSONKey);
		if (strColValue == null)
			return null;
		return cServerTime.stringToDate_ISO_Z(strColValue);
	}
	/**
	 * A missing attribute gives -1f, in the same way as the int and double readers.
	 */
	Float mGetAttributeValueFloat (
		JSONObject oEntity,
		String strJSONKey
	) throws JSONException, ParseException {
		String strColValue = mGetAttributeValueString(oEntity, strJSONKey);
		if (strColValue == null)
			return -1f;
		return Float.parseFloat(strColValue);
	}
	/**
	 * A missing attribute gives null. The BigDecimal constructor throws NumberFormatException on
	 * text that is not a decimal number.
	 */
	BigDecimal mGetAttributeValueBigDecimal (
		JSONObject oEntity,
		String strJSONKey
	) throws JSONException, ParseException {
		String strColValue = mGetAttributeValueString(oEntity, strJSONKey);
		if (strColValue == null)
			return null;
		return new BigDecimal(strColValue);
	}

	protected abstract int getWSMajorVersion();
	protected abstract int getWSMinorVersion();

	/**
	 * Subclasses append their attribute fragments to strJSON, normally through the mJsonFormat
	 * helpers below, using the version numbers to choose which attributes to include.
	 */
	protected abstract void EntityAttributesJSON(StringBuilder strJSON, boolean bProtectInherited, int nMajorVersion, int nMinorVersion);

	/** Fills the raw entity template with this record's id, logical name and attributes */
	protected String Serialize(Context oContext, eSyncOperationType enumOperationType) throws IOException {
		// Reads the raw entity template, and String.replace then fills every occurrence of each
		// placeholder. The id and logical name are inserted without JSON escaping.
		String strResult = cFile.readRawResourceFile(R.raw.entity, oContext);
		strResult = strResult.replace("XX-id-XX", this.getLocalId().toString());
		strResult = strResult.replace("XX-logicalName-XX", this.getLogicalName());
		// The entity state sent is always UNCHANGED, whatever the operation type.
		strResult = strResult.replace("XX-entityState-XX", eEntityState.UNCHANGED.getEnumIdAsString());
		// Example: on a web service at version 4.5 or above, an UPDATE gives false and a CREATE
		// gives true. Below 4.5, every operation gives true. The flag reaches EntityAttributesJSON
		// as bProtectInherited.
		boolean bIsCreate = !cSyncAgentSettings.isWebserviceVersion_04_05_orAbove(oContext)
				|| (enumOperationType != eSyncOperationType.UPDATE && enumOperationType != eSyncOperationType.UPDATE_ATTACHEMENT);
		StringBuilder strInnerJSON = new StringBuilder();
		// The subclass writes into a separate builder, so only its attribute fragments replace the
		// attributes placeholder.
		EntityAttributesJSON(strInnerJSON, bIsCreate, cSyncAgentSettings.getWSMajorVersion(oContext), cSyncAgentSettings.getWSMinorVersion(oContext));
		strResult = strResult.replace("XX-attributes-XX", strInnerJSON.toString());
		return strResult;
	}
	
	/** Invoke this before sending JSON string to web server */
	protected static void mJsonFormatAttr(
		StringBuilder strEntityAttributes,
		String strColumnName,
		String strColumnValue
	){
		// Both the name and the value are escaped, so quotes or backslashes in user text cannot
		// break the surrounding JSON string.
		strColumnName = mJsonEscapeString(strColumnName);
		strColumnValue = mJsonEscapeString(strColumnValue);
		strEntityAttributes.append(String.format(kJSON_FORMAT_STRING_ATTR,
             strColumnName, strColumnValue));
	}

	protected static void mJsonFormatEntityRef(
		StringBuilder strEntityAttributes,
		String strColumnName,
		String strColumnValue,
		String strLogicalName
	){
		strColumnName = mJsonEscapeString(strColumnName);
		// All three parts are escaped before being placed inside the quoted members of the
		// reference fragment.
		strColumnValue = mJsonEscapeString(strColumnValue);
		strLogicalName = mJsonEscapeString(strLogicalName);
		strEntityAttributes.append(String.format(kJSON_FORMAT_ENTITYREF,
				strColumnName, strColumnValue, strLogicalName));
	}

	protected static void mJsonFormatEntityCollection(
		StringBuilder strEntityAttributes,
		String strColumnName,
		String strGuidString,
		String strLogicalName
	) {
		strColumnName = mJsonEscapeString(strColumnName);
		strLogicalName = mJsonEscapeString(strLogicalName);
		StringBuilder strResult = new StringBuilder();
		if (!TextUtils.isEmpty(strGuidString)) {
			// split takes a regular expression, so the bar is escaped. Empty pieces are skipped,
			// so "a||b" yields two entities joined by one comma.
			String[] arrSplitIntoGuids = strGuidString.split("\\|");
			for (String strOneGuid: arrSplitIntoGuids) {
				if (TextUtils.isEmpty(strOneGuid))
					continue;
				if (strResult.length()>0)
					strResult.append(",");
				// Each id becomes a full entity object carrying the collection's logical name.
				strResult.append(String.format(kJSON_FORMAT_ENTITYOBJ,
					mJsonEscapeString(strOneGuid), strLogicalName)); 
			}
		}
		// A null or empty id list still writes the attribute, with an empty $values array rather
		// than a null.
		strEntityAttributes.append(String.format(kJSON_FORMAT_ENTITYCOLLECTION,
			strColumnName, strResult.toString()));
	}
	
	/** Invoke this before sending JSON string to web server */
	protected static void mJsonFormatNumberAttr(
		StringBuilder strEntityAttributes,
		String strColumnName,
		String strColumnValue
	){
		strColumnName = mJsonEscapeString(strColumnName);
		// Only the name is escaped. The value goes in raw, so callers must pass a valid JSON
		// number or literal.
		strEntityAttributes.append(String.format(kJSON_FORMAT_NONSTRING_ATTR,
             strColumnName, strColumnValue));
	}
	
	protected static void mJsonFormatAttrNULL(
		StringBuilder strEntityAttributes,
		String strColumnName
	){
		strColumnName = mJsonEscapeString(strColumnName);
		// Writes an explicit JSON null, so the attribute is present and cleared on the server
		// rather than simply left out.
		strEntityAttributes.append(String.format(kJSON_FORMAT_NULL_ATTR,
             strColumnName));
	}
	
	/** Invoke this before sending JSON string to web server */
	static String mJsonEscapeString(String strToEscape)
	{
		// Backslashes must be doubled before quotes are escaped; in the other order, the backslash
		// added in front of each quote would itself be doubled. Example: a"b\c becomes a\"b\\c.
		// Control characters below 0x20 are then written as Unicode escapes, and a null argument
		// throws NullPointerException.
		strToEscape = strToEscape.replace("\\", "\\\\");
		strToEscape = strToEscape.replace("\"", "\\\"");
		StringBuilder strEscaped = new StringBuilder(strToEscape.length());
		for (int nIndex = 0; nIndex < strToEscape.length(); nIndex++) {
			char cOne = strToEscape.charAt(nIndex);
			if (cOne < 0x20)
				strEscaped.append(String.format("\\u%04x", (int) cOne));
			else
				strEscaped.append(cOne);
		}
	    return strEscaped.toString(); 
	}

	protected static boolean mEqual(UUID uuidOne, UUID uuidTwo) {
		// Two values both reported empty by IsEmptyUUID count as equal before any null check.
		if (cApplicationData.IsEmptyUUID(uuidOne) && cApplicationData.IsEmptyUUID(uuidTwo))
			return true;
		if (uuidOne==null || uuidTwo==null)
			return false;
		return uuidOne.equals(uuidTwo);
	}
	
	protected static boolean mEqual(String strOne, String strTwo) {
		// A null and an empty string count as equal, so clearing a text field to "" is not seen as
		// a change from null.
		if (TextUtils.isEmpty(strOne) && TextUtils.isEmpty(strTwo))
			return true;
		if (strOne==null || strTwo==null)
			return false;
		return strOne.equals(strTwo);
	}
	
	protected static boolean mEqual(Date dtmOne, Date dtmTwo) {
		if (dtmOne==null && dtmTwo==null)
			return true;
		if (dtmOne==null || dtmTwo==null)
			return false;
		// Compared down to the second; milliseconds are ignored
		Calendar calOne = Calendar.getInstance();
		calOne.setTime(dtmOne);
		Calendar calTwo = Calendar.getInstance();
		calTwo.setTime(dtmTwo);
		if (calOne.get(Calendar.YEAR)!=calTwo.get(Calendar.YEAR))
			return false;
		if (calOne.get(Calendar.DAY_OF_YEAR)!=calTwo.get(Calendar.DAY_OF_YEAR))
			return false;
		if (calOne.get(Calendar.HOUR_OF_DAY)!=calTwo.get(Calendar.HOUR_OF_DAY))
			return false;
		if (calOne.get(Calendar.MINUTE)!=calTwo.get(Calendar.MINUTE))
			return false;
		if (calOne.get(Calendar.SECOND)!=calTwo.get(Calendar.SECOND))
			return false;
		return true;
	}
	
	/**
	 * Overloads are chosen by the arguments' static types. UUID, String or Date values typed as
	 * Object land here and use plain equals, without the empty-value or per-second rules above.
	 */
	protected static boolean mEqual(Object oOne, Object oTwo) {
		if (oOne==null && oTwo==null)
			return true;
		if (oOne==null || oTwo==null)
			return false;
		return oOne.equals(oTwo);
	}
	
	
}
