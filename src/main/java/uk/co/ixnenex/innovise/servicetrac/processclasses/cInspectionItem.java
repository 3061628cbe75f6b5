/*
 * Builds the in-memory description of an inspection before it starts: which question set to ask,
 * at which location, for which team, and what the inspection came from. The private constructor
 * forces creation through the static factories. Each factory stamps an eAuditType and fills only
 * the fields that type uses, loading question sets from the local database through
 * cQuestionset.Load. The service-appointment and case factories fail softly: they still return an
 * item, with ErrorMessage set and the question set possibly null, so callers must check
 * ErrorMessage before using the result.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;

import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditpartner;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class cInspectionItem {
	private cLocation moLocation;
	private cQuestionset moQuestionSet;
	private cTeam moTeam;
	private cAuditpartner moAuditPartner;
	/**
	 * Only createALS sets this, so it stays null for every other audit type.
	 */
	private cAuditlocationscheduleItem moAuditLocationSchedule;
	/**
	 * Holds the ALS id passed to createAdhoc or the job id kept by createCase, and is null for the
	 * other factories.
	 */
	private UUID moTargetId;
	/**
	 * Set by createSA and createCase when no usable question set, location or appointment is
	 * found; null means the factory found what it needed.
	 */
	public String ErrorMessage;

	private eAuditType menumAuditType; 
	/**
	 * Each audit type pairs a numeric id with a display name.
	 */
	public enum eAuditType {
		UNKNOWN(-1, "Unknown"),
		NORMAL_ALS(10, "Normal from Audit Location Schedule"),
		NORMAL_AP(11, "Normal from Audit Partner"),
		NORMAL_ADHOC(12, "Normal from Adhoc Question Set"),
		TASKUPDATE_SA(20, "Task Update Service Activity"),
		TASKUPDATE_CASE(30, "Task Update Case"),
		TASKUPDATE_SA_DIRECT(40, "SA QS DIRECT");

		private final int mintEnumID;
		private final String mstrName;
		
		private eAuditType(int intEnumID, String strName) {
			mintEnumID = intEnumID;
			mstrName = strName;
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
		 * Scans values() in order and returns null, not UNKNOWN, when no constant has the id: 13
		 * yields null, while -1 yields UNKNOWN.
		 */
		public static eAuditType getByEnumID(int intEnumID) {
			for (eAuditType nEnum: values()) {
				if (nEnum.getEnumID() == intEnumID)
					return nEnum;
			}
			return null;
		}
		
		/**
		 * This overload matches on the display name, exactly and case-sensitively, so "SA QS
		 * DIRECT" finds TASKUPDATE_SA_DIRECT; it returns null when nothing matches.
		 */
		public static eAuditType getByEnumID(String strName) {
			for (eAuditType nEnum: values()) {
				if (nEnum.getName().equals(strName))
					return nEnum;
			}
			return null;
		}
	};

	/**
	 * Private, so every instance comes from a factory that sets menumAuditType.
	 */
	private cInspectionItem() {
	}

	/**
	 * Loads the schedule by id before delegating, and a malformed id string makes UUID.fromString
	 * throw IllegalArgumentException before any database access.
	 */
	public static cInspectionItem createALS(Context oContext, String strAuditLocationScheduleID, cLocation oSelectedLocation, cTeam oSelectedTeam) throws Exception {
		return cInspectionItem.createALS(
				oContext,
				cAuditlocationscheduleItem.Load(UUID.fromString(strAuditLocationScheduleID), oContext),
				oSelectedLocation,
				oSelectedTeam);
	}

	public static cInspectionItem createALS(Context oContext, cAuditlocationscheduleItem oAuditLocationSchedule, cLocation oSelectedLocation, cTeam oSelectedTeam) throws Exception {
		cInspectionItem offlineInspectionItem = new cInspectionItem();
		offlineInspectionItem.menumAuditType = eAuditType.NORMAL_ALS;
		// The question set comes from the schedule's own question set id, not from the selected
		// location.
		cQuestionset oQuestionSet = cQuestionset.Load(oAuditLocationSchedule.Locationschedule_questionsetid, oContext);
		offlineInspectionItem.moAuditLocationSchedule = oAuditLocationSchedule;
		offlineInspectionItem.moQuestionSet = oQuestionSet;
		offlineInspectionItem.moLocation = oSelectedLocation;
		offlineInspectionItem.moTeam = oSelectedTeam;
		return offlineInspectionItem;
	}

	public static cInspectionItem createAP(Context oContext, cAuditpartnerItem oAuditPartner, cLocation oSelectedLocation, cTeam oSelectedTeam) throws Exception {
		cInspectionItem offlineInspectionItem = new cInspectionItem();
		offlineInspectionItem.menumAuditType = eAuditType.NORMAL_AP;
		offlineInspectionItem.moAuditPartner = oAuditPartner;
		offlineInspectionItem.moQuestionSet = cQuestionset.Load(oAuditPartner.Questionset, oContext);
		offlineInspectionItem.moLocation = oSelectedLocation;
		offlineInspectionItem.moTeam = oSelectedTeam;
		return offlineInspectionItem;
	}

	public static cInspectionItem createAdhoc(Context oContext, cQuestionset oQuestionSet, cLocation oSelectedLocation, cTeam oSelectedTeam, UUID oTargetAlsId) throws Exception {
		cInspectionItem offlineInspectionItem = new cInspectionItem();
		offlineInspectionItem.menumAuditType = eAuditType.NORMAL_ADHOC;
		offlineInspectionItem.moQuestionSet = oQuestionSet;
		offlineInspectionItem.moLocation = oSelectedLocation;
		offlineInspectionItem.moTeam = oSelectedTeam;
		offlineInspectionItem.moTargetId = oTargetAlsId;
		return offlineInspectionItem;
	}
	
	/**
	 * Picks a question set for a service appointment in priority order: the appointment's default
	 * question set, then the selected location's default, then none. Whenever a step fails, the
	 * item is still returned, with ErrorMessage filled in and moQuestionSet left null.
	 */
	public static cInspectionItem createSA(Context oContext, UUID oServiceAppointmentId, cLocation oSelectedLocation, cTeam oSelectedTeam) throws Exception {
		cInspectionItem offlineInspectionItem = new cInspectionItem();
		offlineInspectionItem.menumAuditType = eAuditType.TASKUPDATE_SA;
		offlineInspectionItem.moTeam = oSelectedTeam;
		offlineInspectionItem.moLocation = oSelectedLocation;
		
		// Without a location nothing is loaded, and the message is the same one used when the
		// appointment is missing.
		if (oSelectedLocation != null) {
			cServiceappointment oServiceAppointment = cServiceappointment.Load(oServiceAppointmentId, oContext);				

			if (oServiceAppointment != null) {
				// When the appointment names a question set, the location's default is not
				// consulted, even if that load returns null.
				if (!cApplicationData.IsEmptyUUID(oServiceAppointment.Defaultquestionset)) {
					offlineInspectionItem.moQuestionSet = cQuestionset.Load(oServiceAppointment.Defaultquestionset, oContext);
					if (offlineInspectionItem.moQuestionSet == null)
						offlineInspectionItem.ErrorMessage = oContext.getString(R.string.error_no_questionsets_available);
				}
				else if (!cApplicationData.IsEmptyUUID(oSelectedLocation.Defaultquestionset)) {
					cQuestionset oQuestionSet = cQuestionset.Load(oSelectedLocation.Defaultquestionset, oContext);
					
					if (oQuestionSet != null) {
						offlineInspectionItem.moQuestionSet = oQuestionSet;
					}
					else {
						offlineInspectionItem.ErrorMessage = oContext.getString(R.string.error_no_questionsets_available);
					}
				}
				else {
					offlineInspectionItem.ErrorMessage = oContext.getString(R.string.error_no_questionsets_available);
				}
			}
			else {
				// Servers at 18.1 or above get the planned-job wording, and older ones get the
				// service-activity wording.
				if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(oContext))
					offlineInspectionItem.ErrorMessage = oContext.getString(R.string.begin_audit_session_error_no_plannedjob);
				else
					offlineInspectionItem.ErrorMessage = oContext.getString(R.string.begin_audit_session_error_no_serviceactivity);
			}
		}
		else {
			if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(oContext))
				offlineInspectionItem.ErrorMessage = oContext.getString(R.string.begin_audit_session_error_no_plannedjob);
			else
				offlineInspectionItem.ErrorMessage = oContext.getString(R.string.begin_audit_session_error_no_serviceactivity);
		}
		
		return offlineInspectionItem;
	}

	/**
	 * Loads the task's question set by id, while isSa only chooses between TASKUPDATE_SA_DIRECT
	 * and TASKUPDATE_CASE. Errors are reported through ErrorMessage, as in createSA.
	 */
	public static cInspectionItem createCase(Context oContext, UUID taskQsId, cLocation oSelectedLocation, cTeam oSelectedTeam, UUID oTargetJobId, boolean isSa) 
			throws Exception {
		cInspectionItem offlineInspectionItem = new cInspectionItem();

		if (isSa) {
			offlineInspectionItem.menumAuditType = eAuditType.TASKUPDATE_SA_DIRECT;
		} else {
			offlineInspectionItem.menumAuditType = eAuditType.TASKUPDATE_CASE;
		}

		offlineInspectionItem.moLocation = oSelectedLocation;
		offlineInspectionItem.moTeam = oSelectedTeam;
		
		// An empty question set id fails before the location is looked at, because a location is
		// needed only when there is an id to load.
		if (!cApplicationData.IsEmptyUUID(taskQsId)) {
			if (oSelectedLocation != null) {
				cQuestionset oQuestionSet = cQuestionset.Load(taskQsId, oContext);
			
				if (oQuestionSet != null) {
					offlineInspectionItem.moQuestionSet = oQuestionSet;
				}
				else {
					offlineInspectionItem.ErrorMessage = oContext.getString(R.string.error_no_questionsets_available);
				}
			}
			else {				
				offlineInspectionItem.ErrorMessage = "Cannot load location";
			}
		}
		else {
			offlineInspectionItem.ErrorMessage = oContext.getString(R.string.error_no_questionsets_available);
		}
		
		// Null is checked before IsEmptyUUID and an empty id is dropped, so moTargetId stays null
		// unless a real job id is given.
		if (oTargetJobId != null) {
			if (!cApplicationData.IsEmptyUUID(oTargetJobId)) {
				offlineInspectionItem.moTargetId = oTargetJobId;
			}
		}
		
		return offlineInspectionItem;
	}
	
	
	public cAuditlocationscheduleItem getAuditLocationSchedule() {
		return moAuditLocationSchedule;
	}

	public UUID getTargetId() {
		return moTargetId;
	}

	public cQuestionset getQuestionSet() {
		return moQuestionSet;
	}

	public cAuditpartner getAuditPartner() {
		return moAuditPartner;
	}

	public cLocation getLocation() {
		return moLocation;
	}
	
	public eAuditType getAuditType() {
		return menumAuditType;
	}
	
	public cTeam getTeam() {
		return moTeam;
	}
	
	/**
	 * Returns null for any item not built by createALS, and otherwise the schedule's local id.
	 */
	public UUID getAuditLocationScheduleId() {
		if (moAuditLocationSchedule == null)
			return null;
		else
			return moAuditLocationSchedule.getLocalId();
	}
}
