/*
 * Extends the incident record so that, on web services at 16.00 or above, each save also writes a
 * case-status record built from the incident's status fields, and outgoing JSON carries only
 * changed attributes. Each Save variant checks the version: at 16.00 or above it passes the
 * incident and a freshly built cCasestatus together to the database manager, and otherwise it
 * defers to the base class. SaveToDatabase reads the stored row into moPristineCopy before saving.
 * EntityAttributesJSON compares each field against that copy to decide what to write. CancelCase
 * changes Statusid only in memory, so a later save is what persists it.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cCasestatus;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

public class cIncidentItem extends cIncident {

	/**
	 * Snapshot of this incident's row as it was stored when SaveToDatabase last ran. It is null
	 * before any save and when no stored row was found, which makes EntityAttributesJSON fall back
	 * to the generic full output.
	 */
	private cIncidentItem moPristineCopy = null;
	
	/**
	 * Empty instance, used by Load and SaveToDatabase as a target for the database to fill.
	 */
	public cIncidentItem() {
		
	}
	
	/**
	 * Populates fields from the cursor's current row through the base class, which may throw
	 * ParseException on bad values.
	 */
	public cIncidentItem(Cursor oCursor) throws ParseException {
		super(oCursor);
	}
	
	@Override
	public void Save(Context oContext) throws Exception {
		if(cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(oContext)) {
			// The incident and its case-status record go in one array, so both are saved and
			// queued together. UNKNOWN is the manager's failure result.
			eSyncOperationType eSyncOp = cDatabaseManager.getInstance().SaveAndAddToOperationQueue(new aDatabaseTable[] {this, getCaseStatus(oContext)}, oContext);
			if(eSyncOp == eSyncOperationType.UNKNOWN) {
				throw new Exception("Could not save record to table " + getLogicalName());	
			}
		}else{
			super.Save(oContext);
		}
	}
	
	/**
	 * Builds a new, unsaved cCasestatus on every call, copying the incident's status fields. Name
	 * prefers the status record's name. With an empty Statusid no lookup happens and Name comes
	 * from Statuscode's enum name, or is null when Statuscode is null.
	 */
	private cCasestatus getCaseStatus(Context oContext) throws Exception {
		cCasestatus oCasestatus = new cCasestatus();
		oCasestatus.Caseid = getIncidentid();
		oCasestatus.Statusnotes = Statusnotes;
		oCasestatus.Overriddencreatedon = Statusdt;
		oCasestatus.Statusid = Statusid;
		oCasestatus.Statussource = Statussource;
		oCasestatus.Assignedto = Assignedto;
		cStatus oStat = null;
		// Avoids a database lookup for an empty status id.
		if(!cApplicationData.IsEmptyUUID(Statusid)) {
			oStat = cStatus.Load(Statusid, oContext);
		}
		// A missing status record and a blank status name both fall back to the Statuscode name.
		if(oStat != null && !TextUtils.isEmpty(oStat.Statusname)) {
			oCasestatus.Name = oStat.Statusname;
		}else{
			oCasestatus.Name = Statuscode != null ? Statuscode.getName() : null;
		}
		return oCasestatus;
	}
	
	@Override
	public void SaveWithoutOperationQueue(Context oContext) throws Exception {
		if(cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(oContext)) {
			cDatabaseManager oDB = cDatabaseManager.getInstance();
			// Same pairing as Save, but written without adding an operation to the sync queue.
			eSyncOperationType eSyncOp = oDB.SaveWithoutOperationQueue(new aDatabaseTable[] {this, getCaseStatus(oContext)}, oContext);
			if(eSyncOp == eSyncOperationType.UNKNOWN) {
				throw new Exception("Could not save record to table " + getLogicalName());	
			}
		}else{
			super.SaveWithoutOperationQueue(oContext);
		}
	}
	
	@Override
	public void SaveAndAddDraftToOperationQueue(Context oContext) throws Exception {
		if(cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(oContext)) {
			cDatabaseManager oDB = cDatabaseManager.getInstance();
			// Same pairing again, queued as a draft operation instead of a normal one.
			eSyncOperationType eSyncOp = oDB.SaveAndAddDraftToOperationQueue(new aDatabaseTable[] {this, getCaseStatus(oContext)}, oContext);
			if(eSyncOp == eSyncOperationType.UNKNOWN) {
				throw new Exception("Could not save record to table " + getLogicalName());	
			}
		}else{
			super.SaveAndAddDraftToOperationQueue(oContext);
		}
	}
	
	/**
	 * Sets the case's status to the status mapped as cancelled, if one exists.
	 * @param oContext
	 * @throws Exception
	 */
	public void CancelCase(Context oContext) throws Exception {
		Cursor oCursor = null;
		try {
			// Looks up statuses whose mapped name is the CANCELED enumerator's id.
			oCursor = cDatabaseManager.getInstance().query(
					"inno_status", 
					null, 
					"inno_mappedstatusname =? ",  
					new String[] { cStatus.eMappedstatusnameEnumerator.CANCELED.getEnumIdAsString() }, 
					null, 
					oContext);
			// Only the first matching row is used. If no row matches, or its id is empty, Statusid
			// stays unchanged.
			if(oCursor != null && oCursor.getCount() > 0) {
				oCursor.moveToFirst();
				cStatus oStat = new cStatus(oCursor);
				if(!cApplicationData.IsEmptyUUID(oStat.getStatusid())) {
					Statusid = oStat.getStatusid();
				}
			}
		} finally {
			// The cursor is closed even when the cStatus constructor throws.
			if(oCursor != null)
				oCursor.close();
		}
	}

	/**
	 * Saves the entity to an open SQLiteDatabase.
	 * 
	 * @param database
	 * @return A SYNC operation if successful. Returns UNKNOWN if unsuccessful.
	 */
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase database) throws ParseException {
		// Reads the currently stored row by incident id before the base class overwrites it, so
		// the copy holds pre-save values. A failed load, as for a record not yet stored, clears
		// the copy, so JSON built afterwards falls back to the full generic output.
		cIncidentItem pristineCopy = new cIncidentItem();
		if(pristineCopy.LoadFromDatabase(getIncidentid(), database)) {
			moPristineCopy = pristineCopy;
		}else{
			moPristineCopy = null;
		}
		return super.SaveToDatabase(database);		
	}
	
	/**
	 * Appends the entity's attribute list JSON to the given builder.
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder sb, boolean blnFull, int major, int minor){

		// Without a pristine copy, for a full list or before 16.0, call the generic implementation.
		if(blnFull || moPristineCopy == null || major < 16 || (major == 16 && minor < 0)) {
			// Past this return, blnFull is false, moPristineCopy is non-null, and the version is
			// above 16 or is 16 with a non-negative minor. Each test below therefore reduces to
			// whether the field differs from the pristine copy. The 16.0, 4.5 and 15.1 version
			// checks always pass here, so only the 18.3 check on TicketNumber can still exclude a
			// changed field.
			super.EntityAttributesJSON(sb, blnFull, major, minor);
			return;
		}
		
		// A changed field set to null is sent as an explicit null, so the server clears it rather
		// than ignoring it. Lookups go out as entity references naming the target entity.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Alertgroup, Alertgroup)) {
			if (Alertgroup==null) mJsonFormatAttrNULL(sb, "inno_alertgroup");
			else mJsonFormatEntityRef(sb, "inno_alertgroup", Alertgroup.toString(), "inno_alertgroup");
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Assignedto, Assignedto)) {
			if (Assignedto==null) mJsonFormatAttrNULL(sb, "inno_assignedto");
			else mJsonFormatEntityRef(sb, "inno_assignedto", Assignedto.toString(), "systemuser");
		}
		// Option-set fields are sent as the enum's numeric id.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Casetypecode, Casetypecode)) {
			if(Casetypecode==null) mJsonFormatAttrNULL(sb, "casetypecode");
			else mJsonFormatNumberAttr(sb, "casetypecode", String.valueOf(Casetypecode.getEnumID()));
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Createalerts, Createalerts)) {
			if(Createalerts==null) mJsonFormatAttrNULL(sb, "inno_createalerts");
			else mJsonFormatNumberAttr(sb, "inno_createalerts", String.valueOf(Createalerts.getEnumID()));
		}
		// Unlike most lookups here, customerid is sent as a plain string attribute, not an entity
		// reference.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Customerid, Customerid)) {
			if(Customerid==null) mJsonFormatAttrNULL(sb, "customerid");
			else mJsonFormatAttr(sb, "customerid", Customerid.toString());
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Drivercomments, Drivercomments)) {
			if(Drivercomments==null) mJsonFormatAttrNULL(sb, "inno_drivercomments");
			else mJsonFormatAttr(sb, "inno_drivercomments", Drivercomments);
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Followupby, Followupby)) {
			// Dates are formatted by mDateToStringISO_Z.
			if(Followupby==null) mJsonFormatAttrNULL(sb, "followupby");
			else mJsonFormatAttr(sb, "followupby", mDateToStringISO_Z(Followupby));
		}
		
		// Hide status dropdown is only sent to 16.0 or above, so check the version.
		if((blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Hidestatusdropdown, Hidestatusdropdown)) && (major > 16 || (major == 16 && minor >= 0))) {
			// There is no null branch here. The value is written through String.valueOf as a
			// number attribute.
			mJsonFormatNumberAttr(sb, "inno_hidestatusdropdown", String.valueOf(Hidestatusdropdown));
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Incident_assignedteamid, Incident_assignedteamid)) {
			if(Incident_assignedteamid==null) mJsonFormatAttrNULL(sb, "inno_incident_assignedteamid");
			else mJsonFormatEntityRef(sb, "inno_incident_assignedteamid", Incident_assignedteamid.toString(), "team");
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Incident_casetemplateid, Incident_casetemplateid)) {
			if(Incident_casetemplateid==null) mJsonFormatAttrNULL(sb, "inno_incident_casetemplateid");
			else mJsonFormatEntityRef(sb, "inno_incident_casetemplateid", Incident_casetemplateid.toString(), "inno_casetemplate");
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Incident_failureresultid, Incident_failureresultid)) {
			if(Incident_failureresultid==null) mJsonFormatAttrNULL(sb, "inno_incident_failureresultid");
			else mJsonFormatEntityRef(sb, "inno_incident_failureresultid", Incident_failureresultid.toString(), "inno_failureresult");
		}
		// A null incident id is written as the zero GUID string shown rather than as an explicit
		// null.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getIncidentid(), getIncidentid())) {
			if(getIncidentid()==null) mJsonFormatAttr(sb, "incidentid", "00000000-0000-0000-0000-000000000000");
			else mJsonFormatAttr(sb, "incidentid", getIncidentid().toString());
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Location, Location)) {
			if(Location==null) mJsonFormatAttrNULL(sb, "inno_location");
			else mJsonFormatEntityRef(sb, "inno_location", Location.toString(), "inno_location");
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon)) {
			if(Overriddencreatedon==null) mJsonFormatAttrNULL(sb, "overriddencreatedon");
			else mJsonFormatAttr(sb, "overriddencreatedon", mDateToStringISO_Z(Overriddencreatedon));
		}
		// ownerid, like customerid, is sent as a plain string rather than an entity reference.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Ownerid, Ownerid)) {
			if(Ownerid==null) mJsonFormatAttrNULL(sb, "ownerid");
			else mJsonFormatAttr(sb, "ownerid", Ownerid.toString());
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Owningteam, Owningteam)) {
			if(Owningteam==null) mJsonFormatAttrNULL(sb, "owningteam");
			else mJsonFormatEntityRef(sb, "owningteam", Owningteam.toString(), "team");
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Prioritycode, Prioritycode)) {
			if(Prioritycode==null) mJsonFormatAttrNULL(sb, "prioritycode");
			else mJsonFormatNumberAttr(sb, "prioritycode", String.valueOf(Prioritycode.getEnumID()));
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Questionsetid, Questionsetid)) {
			if(Questionsetid==null) mJsonFormatAttrNULL(sb, "inno_questionsetid");
			else mJsonFormatEntityRef(sb, "inno_questionsetid", Questionsetid.toString(), "inno_questionset");
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Serviceid, Serviceid)) {
			if(Serviceid==null) mJsonFormatAttrNULL(sb, "inno_serviceid");
			else mJsonFormatEntityRef(sb, "inno_serviceid", Serviceid.toString(), "service");
		}
		// Service level is an entity reference to inno_servicelevel.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Servicelevel, Servicelevel)) {
			if(Servicelevel==null) mJsonFormatAttrNULL(sb, "inno_servicelevel");
			else mJsonFormatEntityRef(sb, "inno_servicelevel", Servicelevel.toString(), "inno_servicelevel");
			
		}
		// The session lookup targets inno_auditsession, not an entity named after the field.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Sessionid, Sessionid)) {
			if(Sessionid==null) mJsonFormatAttrNULL(sb, "inno_sessionid");
			else mJsonFormatEntityRef(sb, "inno_sessionid", Sessionid.toString(), "inno_auditsession");
		}
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode)) {
			if(Statecode==null) mJsonFormatAttrNULL(sb, "statecode");
			else mJsonFormatNumberAttr(sb, "statecode", String.valueOf(Statecode.getEnumID()));
		}
		// statuscode is compared separately from statecode, so changing only one of them sends
		// only that one.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statuscode, Statuscode)) {
			if(Statuscode==null) mJsonFormatAttrNULL(sb, "statuscode");
			else mJsonFormatNumberAttr(sb, "statuscode", String.valueOf(Statuscode.getEnumID()));
		}
		
		// Statusdt is only sent to 4.5 or above, so check version.
		if((blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statusdt, Statusdt)) && (major > 4 || (major == 4 && minor >= 5))) {
			if(Statusdt==null) mJsonFormatAttrNULL(sb, "inno_statusdt");
			else mJsonFormatAttr(sb, "inno_statusdt", mDateToStringISO_Z(Statusdt));
		}
		// Statussource is only sent to 15.1 or above, so check version.
		if((blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statussource, Statussource)) && (major > 15 || (major == 15 && minor >= 1))) {
			if(Statussource==null) mJsonFormatAttrNULL(sb, "inno_statussource");
			else mJsonFormatAttr(sb, "inno_statussource", Statussource);
		}
		
		// Subject is an entity reference to subject.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Subjectid, Subjectid)) {
			if(Subjectid==null) mJsonFormatAttrNULL(sb, "subjectid");
			else mJsonFormatEntityRef(sb, "subjectid", Subjectid.toString(), "subject");
		}
		// Text fields are sent as plain attributes, with null written as an explicit null.
		if(blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Title, Title)) {
			if(Title==null) mJsonFormatAttrNULL(sb, "title");
			else mJsonFormatAttr(sb, "title", Title);
		}
		// The ticket number is sent only to 18.3 or above. For example, a changed TicketNumber is
		// omitted at 18.2 and sent at 18.3.
		if((blnFull || moPristineCopy == null || !mEqual(moPristineCopy.TicketNumber, TicketNumber)) && (major > 18 || (major == 18 && minor >= 3))) {
			if(TicketNumber==null) mJsonFormatAttrNULL(sb, "ticketnumber");
			else mJsonFormatAttr(sb, "ticketnumber", TicketNumber);
		}
	}
	
	public static cIncidentItem Load(UUID guidLocalID, Context oContext) throws Exception {
		// The manager fills the new instance passed in, and the result is cast back to
		// cIncidentItem.
		return (cIncidentItem) cDatabaseManager.getInstance().Load(guidLocalID, new cIncidentItem(), oContext);
	}

}
