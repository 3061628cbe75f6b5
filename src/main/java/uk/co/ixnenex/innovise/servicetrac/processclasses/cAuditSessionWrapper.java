/*
 * Keeps the state of one audit session on top of the cAuditsession record: the selected team and
 * location, the current task, tag scan logs, and an in-memory list of cAudit question set results
 * with a selected index. BeginAuditScheduleSession_InBackground is the main entry point. It
 * reloads the session from the database if needed, starts the session if it is not yet saved, then
 * uses mGetAuditsFor to find existing audits for an inspection item, and from the result creates
 * an audit, opens one, or asks for the list screen. SavedStatus decides whether Load must read the
 * database first. A session rebuilt from the JSON written by statusToJsonString starts in RELOAD,
 * so Load, checkIfAuditSessionStarted or the begin method must run before the session fields can
 * be relied on.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.aFrmLocationActivity;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditsession;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionsetresult;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * Adds session-level UI state to the persisted cAuditsession fields; the Save overrides keep
 * SavedStatus in step with the database.
 */
public class cAuditSessionWrapper extends cAuditsession
{
	private static final String TAG = "cAuditSessionWrapper";
	/**
	 * The user this session belongs to; the "userid" JSON key overrides it on restore, and
	 * copyAsNew passes it on.
	 */
	private UUID moUserId;

	/**
	 * These keys are shared by statusToJsonString and the JSON constructor, so renaming one stops
	 * earlier saved status strings from restoring that value.
	 */
	private static final String kJSON_KEY_AUDIT_SESSION_ID = "id";

	private static final String kJSON_KEY_CURRENT_HD_TASK_ID = "taskid";
	private static final String kJSON_KEY_CURRENT_HD_TASK_TYPE = "tasktype";
	private static final String kJSON_KEY_CURRENT_HD_HIGH_PRIORITY = "highpriority";

	private static final String kJSON_KEY_CURRENT_AUDIT_MODE = "mode";

	private static final String kJSON_KEY_SELECTED_TEAM_ID = "teamid";
	private static final String kJSON_KEY_SELECTED_LOCATION_ID = "locationid";

	private static final String kJSON_KEY_SAVED_STATUS = "savedstatus";

	private static final String kJSON_KEY_SELECTED_USER_ID = "userid";

	/**
	 * Session lifecycle as used here: EMPTY for a fresh session, RELOAD for one restored from JSON
	 * whose database row has not been read yet, and SAVED once Load finds the row or a Save
	 * override has run.
	 */
	public static enum eSavedStatusEnumerator
	{
		UNKNOWN(-1, "Unknown"),
		EMPTY(0, "Empty"),
		NEW(1, "New"),
		RELOAD(2, "Reload"),
		SAVED(3, "Saved"),
		;

		private final int mintEnumID;
		private final String mstrName;

		private eSavedStatusEnumerator(int intEnumID, String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}

		/**
		 * @return the Id
		 */
		public int getEnumID()
		{
			return mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}

		/**
		 * @return the name
		 */
		public String getName()
		{
			return mstrName;
		}

		/**
		 * Linear search over values(); an id with no constant, such as 7, returns null.
		 */
		public static eSavedStatusEnumerator getByEnumID(int intEnumID)
		{
			for (final eSavedStatusEnumerator enProcessState : values())
			{
				if (enProcessState.getEnumID() == intEnumID)
				{
					return enProcessState;
				}
			}
			return null;
		}

		/**
		 * Despite the name, this matches on the display name with case-sensitive equals, so
		 * "Saved" gives SAVED and "saved" gives null.
		 */
		public static eSavedStatusEnumerator getByEnumID(final String strName)
		{
			for (final eSavedStatusEnumerator enProcessState : values())
			{
				if (enProcessState.getName().equals(strName))
				{
					return enProcessState;
				}
			}

			return null;
		}
	}

	/**
	 * Outcome of BeginAuditScheduleSession_InBackground; in this file that method returns only
	 * ERROR, BEGIN_NEW, BEGIN_EXISTING or GO_TO_QSR_LIST.
	 */
	public static enum eAuditBeginResult
	{
		UNKNOWN(-1, "Unknown"),
		ERROR(10, "Error"),
		BEGIN_NEW(20, "New Audit has been created"),
		BEGIN_EXISTING(30, "Existing Audit has been loaded"),
		GO_TO_QSR_LIST(40, "Multiple Audits found, go to list screen"),
		PICK_ALS(41, "Multiple Schedules found, go to LV tab to pick one"),
		PICK_ADHOC(42, "Multiple Adhocs found, go to LV tab to pick one"),
		PROOF_OF_PRESENCE(50, "Proof of presence scan is required"),
		;

		private final int mintEnumID;
		private final String mstrName;

		private eAuditBeginResult(int intEnumID, String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}

		/**
		 * @return the Id
		 */
		public int getEnumID()
		{
			return mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}

		/**
		 * @return the name
		 */
		public String getName()
		{
			return mstrName;
		}

		/**
		 * Returns null for any id not listed, for example 45.
		 */
		public static eAuditBeginResult getByEnumID(int intEnumID)
		{
			for (final eAuditBeginResult enProcessState : values())
			{
				if (enProcessState.getEnumID() == intEnumID)
				{
					return enProcessState;
				}
			}
			return null;
		}

		/**
		 * Matches the descriptive text, not the id, so the caller must pass the exact sentence.
		 */
		public static eAuditBeginResult getByEnumID(final String strName)
		{
			for (final eAuditBeginResult enProcessState : values())
			{
				if (enProcessState.getName().equals(strName))
				{
					return enProcessState;
				}
			}

			return null;
		}
	}

	/**
	 * Set and read only through its accessors here; this class never fills it.
	 */
	private ArrayList<cAuditpartnerItem> mlstAuditPartnerList;
	/**
	 * Created on the first addTagScan; UpdateScanAuditLogWithSessionId drops entries once they are
	 * linked to this session.
	 */
	public ArrayList<cScanauditlog> mlstScanAuditLogs = null;
	/**
	 * In-memory audits of this session. SelectedIndex points into this list. Load refills it
	 * through mLoadAllAudits, and the unload methods prune it.
	 */
	private ArrayList<cAudit> mlstQuestionSetResults = new ArrayList<cAudit>();
	/**
	 * Index into mlstQuestionSetResults; set to size() - 1 after each append so that the newest
	 * audit is selected.
	 */
	public int SelectedIndex = 0;
	public cScanauditlog ScanAuditLog = null;
	/**
	 * The location tag scan that getScanned_LocationId and getScanned_TagId read; separate from
	 * the public ScanAuditLog field.
	 */
	private cScanauditlog moScanAuditLog = null;
	private int mintCurrentPartnerIndex;
	public String ErrorMessage;
	/**
	 * Drives whether Load touches the database; the constructors set it to EMPTY or to the
	 * restored value.
	 */
	public eSavedStatusEnumerator SavedStatus;

	/**
	 * Set when an audit begins; the title and subtitle methods read it, and when it is null they
	 * fall back to generic values.
	 */
	private cInspectionItem moInspectionItem = null;

	/**
	 * Each selection is kept both as an id and as a lazily loaded record: after a JSON restore
	 * only the id is known, and the getters load the record on demand.
	 */
	private UUID moSelectedTeamId;
	private cTeam moSelectedTeam;
	private UUID moSelectedLocationId;
	private cSite moSelectedLocation;

	/**
	 * Current task state; isTaskOpen needs both the id and the type, and copyAsNew carries both
	 * into a new session.
	 */
	public UUID CurrentTaskId;
	public cTaskItem.eTaskTypeEnumerator CurrentTaskType;
	public boolean IsHighPriority = false;
	public eAuditMode AuditMode;

	/**
	 * Starts a fresh EMPTY session with AuditMode left null;
	 * BeginAuditScheduleSession_InBackground later infers the mode from the audit type.
	 */
	public cAuditSessionWrapper(UUID oUserId)
	{
		ScanAuditLog = null;
		moInspectionItem = null;
		SavedStatus = eSavedStatusEnumerator.EMPTY;
		moUserId = oUserId;
	}

	public UUID getUserId()
	{
		return moUserId;
	}

	/**
	 * Restores a session from a JSON object written by statusToJsonString. Without an "id" key the
	 * object stays a fresh EMPTY session. Each optional key falls back to null, NORMAL, false,
	 * RELOAD or the constructor's user id, and a malformed UUID string makes UUID.fromString
	 * throw.
	 */
	public cAuditSessionWrapper(UUID oUserId, JSONObject oEntity) throws JSONException
	{
		this(oUserId);

		if (oEntity.has(kJSON_KEY_AUDIT_SESSION_ID))
		{
			setAuditsessionid(UUID.fromString(oEntity.getString(kJSON_KEY_AUDIT_SESSION_ID)));

			if (oEntity.has(kJSON_KEY_SELECTED_TEAM_ID))
			{
				moSelectedTeamId = UUID.fromString(oEntity.getString(kJSON_KEY_SELECTED_TEAM_ID));
			}
			else
			{
				moSelectedTeamId = null;
			}

			// Wipe out the moSelectedTeam record if it has changed
			if (null != moSelectedTeam)
			{
				if (cApplicationData.IsEmptyUUID(moSelectedTeamId))
				{
					moSelectedTeam = null;
				}
				else if (!moSelectedTeam.getTeamid().equals(moSelectedTeamId))
				{
					moSelectedTeam = null;
				}
			}

			if (oEntity.has(kJSON_KEY_SELECTED_LOCATION_ID))
			{
				moSelectedLocationId = UUID.fromString(oEntity.getString(kJSON_KEY_SELECTED_LOCATION_ID));
			}
			else
			{
				moSelectedLocationId = null;
			}

			if (oEntity.has(kJSON_KEY_CURRENT_HD_TASK_ID))
			{
				CurrentTaskId = UUID.fromString(oEntity.getString(kJSON_KEY_CURRENT_HD_TASK_ID));
			}
			else
			{
				CurrentTaskId = null;
			}

			if (oEntity.has(kJSON_KEY_CURRENT_HD_TASK_TYPE))
			{
				CurrentTaskType = cTaskItem.eTaskTypeEnumerator.getByEnumID(oEntity.getInt(kJSON_KEY_CURRENT_HD_TASK_TYPE));
			}
			else
			{
				CurrentTaskType = null;
			}

			if (oEntity.has(kJSON_KEY_CURRENT_AUDIT_MODE))
			{
				AuditMode = eAuditMode.getByEnumID(oEntity.getInt(kJSON_KEY_CURRENT_AUDIT_MODE));
			}
			else
			{
				// A missing mode becomes NORMAL here, whereas the plain constructor leaves
				// AuditMode null.
				AuditMode = eAuditMode.NORMAL;
			}

			if (oEntity.has(kJSON_KEY_CURRENT_HD_HIGH_PRIORITY))
			{
				IsHighPriority = oEntity.getBoolean(kJSON_KEY_CURRENT_HD_HIGH_PRIORITY);
			}
			else
			{
				IsHighPriority = false;
			}

			if (oEntity.has(kJSON_KEY_SAVED_STATUS))
			{
				final eSavedStatusEnumerator enValue = eSavedStatusEnumerator.getByEnumID(oEntity.getInt(kJSON_KEY_SAVED_STATUS));

				// Both SAVED and RELOAD map to RELOAD, so the next Load always checks that the row
				// still exists. For example, a stored 3 gives RELOAD, while 0, -1 or NEW's 1 fall
				// to EMPTY.
				switch (enValue)
				{
					case SAVED:
					case RELOAD:
						SavedStatus = eSavedStatusEnumerator.RELOAD;
						break;
					case EMPTY:
					case UNKNOWN:
					default:
						SavedStatus = eSavedStatusEnumerator.EMPTY;
				}
			}
			else
			{
				// An old status string without this key is treated as a saved session that must be
				// reloaded.
				SavedStatus = eSavedStatusEnumerator.RELOAD;
			}

			if (oEntity.has(kJSON_KEY_SELECTED_USER_ID))
			{
				moUserId = UUID.fromString(oEntity.getString(kJSON_KEY_SELECTED_USER_ID));
			}
			else
			{
				moUserId = oUserId;
			}
		}
	}

	public int getCurrentPartnerIndex()
	{
		return mintCurrentPartnerIndex;
	}

	public void setCurrentPartnerIndex(int intCurrentPartnerIndex)
	{
		this.mintCurrentPartnerIndex = intCurrentPartnerIndex;
	}

	public void setLocationScanAuditLog(cScanauditlog oScanAuditLog)
	{
		moScanAuditLog = oScanAuditLog;
	}

	public cScanauditlog getLocationScanAuditLog()
	{
		return moScanAuditLog;
	}

	/**
	 * Returns null until setLocationScanAuditLog has stored a scan.
	 */
	public UUID getScanned_LocationId()
	{
		if (null != moScanAuditLog)
		{
			return moScanAuditLog.Locationid;
		}
		return null;
	}

	public UUID getScanned_TagId()
	{
		if (null != moScanAuditLog)
		{
			return moScanAuditLog.Tagid;
		}
		return null;
	}

	public ArrayList<cAuditpartnerItem> getAuditPartnerList()
	{
		return mlstAuditPartnerList;
	}

	public void setAuditPartnerList(ArrayList<cAuditpartnerItem> arrAuditPartnerList)
	{
		mlstAuditPartnerList = arrAuditPartnerList;
	}

	/**
	 * Picks the first non-empty name in this order: the audit partner, then the location, then the
	 * question set. Returns null when there is no inspection item or none of these names is set.
	 */
	public String getQuestionSetSubTitle()
	{
		if (null != moInspectionItem)
		{
			if (null != moInspectionItem.getAuditPartner()
				  && !TextUtils.isEmpty(moInspectionItem.getAuditPartner().Name))
			{
				return moInspectionItem.getAuditPartner().Name;
			}
			else if (null != moInspectionItem.getLocation()
				  && !TextUtils.isEmpty(moInspectionItem.getLocation().Name))
			{
				return moInspectionItem.getLocation().Name;
			}
			else
			{
				final cQuestionset oQuestionset = moInspectionItem.getQuestionSet();
				if (null != oQuestionset && !TextUtils.isEmpty(oQuestionset.Name))
				{
					return oQuestionset.Name;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a string resource id, not text. The partner label is used under the same
	 * non-empty-name test as the first branch of getQuestionSetSubTitle, so the title and subtitle
	 * agree.
	 */
	public int getQuestionSetTitle()
	{
		if (null != moInspectionItem)
		{
			if (null != moInspectionItem.getAuditPartner()
				  && !TextUtils.isEmpty(moInspectionItem.getAuditPartner().Name))
			{
				return R.string.questionset_label_partner;
			}
			else
			{
				return R.string.questionset_label_audit;
			}
		}
		else
		{
			return R.string.questionset_label;
		}
	}

	public void clearInspectionItem()
	{
		moInspectionItem = null;
	}

	public cInspectionItem getInspectionItem()
	{
		return moInspectionItem;
	}

	public boolean hasSelectedTeam()
	{
		// Goes through getSelectedTeamId, so a cached team record counts even when the stored id
		// field is null.
		return !cApplicationData.IsEmptyUUID(getSelectedTeamId());
	}

	/**
	 * Loads the team on the first call and caches it; returns null when no team id is set. The
	 * Context is used only for that first load.
	 */
	public cTeam getSelectedTeam(final Context oContext) throws Exception
	{
		if (null == moSelectedTeam && !cApplicationData.IsEmptyUUID(moSelectedTeamId))
		{
			moSelectedTeam = cTeam.Load(moSelectedTeamId, oContext);
		}
		return moSelectedTeam;
	}

	/**
	 * A cached record's team id takes precedence over the stored id.
	 */
	public UUID getSelectedTeamId()
	{
		if (null != moSelectedTeam)
		{
			return moSelectedTeam.getTeamid();
		}
		else
		{
			return moSelectedTeamId;
		}
	}

	/**
	 * Replaces the record and the id together, taking the id from getLocalId(); null clears both,
	 * meaning no team is selected.
	 */
	public void setSelectedTeam(final cTeam oSelectedTeam)
	{
		if (null != oSelectedTeam)
		{
			moSelectedTeam = oSelectedTeam;
			moSelectedTeamId = oSelectedTeam.getLocalId();
		}
		else
		{
			moSelectedTeam = null;
			moSelectedTeamId = null;
		}
	}

	/**
	 * Tests the stored id field rather than getSelectedTeamId. With no id it returns the "all
	 * teams" resource text; otherwise it loads the team through getSelectedTeam and returns its
	 * Name.
	 */
	public String getSelectedTeamName(final Context oContext) throws Exception
	{
		if (cApplicationData.IsEmptyUUID(moSelectedTeamId))
		{
			return oContext.getString(R.string.team_selection_all_teams);
		}
		else
		{
			return getSelectedTeam(oContext).Name;
		}
	}

	public boolean hasSelectedLocation()
	{
		// Same rule as hasSelectedTeam: a cached location record counts first.
		return !cApplicationData.IsEmptyUUID(getSelectedLocationId());
	}

	/**
	 * Lazily loads and caches the location from moSelectedLocationId; returns null when no id is
	 * set.
	 */
	public cSite getSelectedLocation(final Context oContext) throws Exception
	{
		if (null == moSelectedLocation && !cApplicationData.IsEmptyUUID(moSelectedLocationId))
		{
			moSelectedLocation = cSite.Load(moSelectedLocationId, oContext);
		}
		return moSelectedLocation;
	}

	public UUID getSelectedLocationId()
	{
		if (null != moSelectedLocation)
		{
			return moSelectedLocation.getLocationid();
		}
		else
		{
			return moSelectedLocationId;
		}
	}

	/**
	 * Keeps the location record and its getLocalId() in step; null clears both.
	 */
	public void setSelectedLocation(final cSite oSelectedLocation)
	{
		if (null != oSelectedLocation)
		{
			moSelectedLocation = oSelectedLocation;
			moSelectedLocationId = oSelectedLocation.getLocalId();
		}
		else
		{
			moSelectedLocation = null;
			moSelectedLocationId = null;
		}
	}

	/**
	 * Returns null when no location id is stored; otherwise returns the loaded location's Path.
	 */
	public String getSelectedLocationPath(final Context oContext) throws Exception
	{
		if (cApplicationData.IsEmptyUUID(moSelectedLocationId))
		{
			return null;
		}
		else
		{
			return getSelectedLocation(oContext).Path;
		}
	}

	public boolean isTaskOpen()
	{
		// An open task needs a non-empty id and a known type; clearCurrentTask resets both
		// together.
		return CurrentTaskId != null && CurrentTaskType != null && !cApplicationData.IsEmptyUUID(CurrentTaskId);
	}

	public void clearCurrentTask()
	{
		CurrentTaskId = null;
		CurrentTaskType = null;
	}

	/**
	 * Builds a fresh EMPTY session for the same user that carries over the mode, task and
	 * priority. The team is always carried over; the location only when aFrmLocationActivity has
	 * no last location. Either can trigger a database load through the getters.
	 */
	public cAuditSessionWrapper copyAsNew(final Context oContext) throws Exception
	{
		final cAuditSessionWrapper oNewSession = new cAuditSessionWrapper(getUserId());

		oNewSession.SavedStatus = eSavedStatusEnumerator.EMPTY;

		oNewSession.AuditMode = AuditMode;

		oNewSession.CurrentTaskId = CurrentTaskId;
		oNewSession.CurrentTaskType = CurrentTaskType;
		oNewSession.IsHighPriority = IsHighPriority;

		if (hasSelectedTeam())
		{
			oNewSession.setSelectedTeam(getSelectedTeam(oContext));
		}

		if (hasSelectedLocation())
		{
			if (null == aFrmLocationActivity.getLastLocation())
			{
				oNewSession.setSelectedLocation(getSelectedLocation(oContext));
			}
		}

		return oNewSession;
	}

	public boolean isSaved()
	{
		// RELOAD counts as saved even before Load has confirmed the row exists.
		return (SavedStatus == eSavedStatusEnumerator.RELOAD)
			|| (SavedStatus == eSavedStatusEnumerator.SAVED);
	}

	/**
	 * Call method when entering an Audit
	 */
	public boolean checkIfAuditSessionStarted(Context oContext) throws Exception
	{
		if (SavedStatus == eSavedStatusEnumerator.RELOAD)
		{
			Load(oContext);
		}

		return SavedStatus == eSavedStatusEnumerator.SAVED;
	}

	/**
	 * Appends one hand-built JSON object starting with "index". A null session, team or user id is
	 * written as a fixed placeholder UUID. The task id, task type, mode, a false priority and a
	 * null status are left out, so the JSON constructor reads them back as null, null, NORMAL,
	 * false and RELOAD. The team id comes through getSelectedTeamId, whereas the location id is
	 * taken straight from the field.
	 */
	public void statusToJsonString(int intIndex, StringBuilder sbJSON)
	{
		sbJSON.append("{\"index\":" + intIndex);

		if (getAuditsessionid() == null)
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_AUDIT_SESSION_ID, "00000000-0000-0000-0000-000000000000");
		}
		else
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_AUDIT_SESSION_ID, getAuditsessionid().toString());
		}

		if (cApplicationData.IsEmptyUUID(getSelectedTeamId()))
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_SELECTED_TEAM_ID, "00000000-0000-0000-0000-000000000000");
		}
		else
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_SELECTED_TEAM_ID, getSelectedTeamId().toString());
		}

		if (moSelectedLocationId == null)
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_SELECTED_LOCATION_ID, "00000000-0000-0000-0000-000000000000");
		}
		else
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_SELECTED_LOCATION_ID, moSelectedLocationId.toString());
		}

		if (CurrentTaskId != null)
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_CURRENT_HD_TASK_ID, CurrentTaskId.toString());
		}

		if (CurrentTaskType != null)
		{
			mJsonFormatNumberAttr(sbJSON, kJSON_KEY_CURRENT_HD_TASK_TYPE, String.valueOf(CurrentTaskType.getEnumID()));
		}

		if (AuditMode != null)
		{
			mJsonFormatNumberAttr(sbJSON, kJSON_KEY_CURRENT_AUDIT_MODE, String.valueOf(AuditMode.getEnumID()));
		}

		if (IsHighPriority)
		{
			// Written only when true, as the text "true"; on restore, absence means false.
			mJsonFormatNumberAttr(sbJSON, kJSON_KEY_CURRENT_HD_HIGH_PRIORITY, String.valueOf(IsHighPriority));
		}

		if (SavedStatus != null)
		{
			mJsonFormatNumberAttr(sbJSON, kJSON_KEY_SAVED_STATUS, SavedStatus.getEnumIdAsString());
		}

		if (cApplicationData.IsEmptyUUID(moUserId))
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_SELECTED_USER_ID, "00000000-0000-0000-0000-000000000000");
		}
		else
		{
			mJsonFormatAttr(sbJSON, kJSON_KEY_SELECTED_USER_ID, moUserId.toString());
		}

		sbJSON.append("}");
	}

	/**
	 * Wraps statusToJsonString for callers that need a single object string.
	 */
	public String toStatusJsonString(int intIndex)
	{
		final StringBuilder sbJSON = new StringBuilder();
		statusToJsonString(intIndex, sbJSON);
		return sbJSON.toString();
	}

	/**
	 * Re-loads the "session"-level (not QSR) data
	 */
	@Override
	public boolean Load(Context oContext) throws Exception
	{
		Cursor oCursor = null;
		try
		{
			final String tableName = "inno_auditsession";
			oCursor = cDatabaseManager.getInstance().query(
				  tableName,
				  null,
				  "inno_auditsessionid=?",
				  new String[]
					   {
						    getLocalId().toString()
					   },
				  null,
				  oContext
			);

			if (null != oCursor && oCursor.getCount() > 0 && oCursor.moveToFirst())
			{
				LoadFromCursor(oCursor);
				// Closed and nulled at once so that the finally block does not close it a second
				// time.
				oCursor.close();
				oCursor = null;
				SavedStatus = eSavedStatusEnumerator.SAVED;
			}
			else
			{
				// Only a RELOAD or SAVED status is reset; an EMPTY session keeps its status when
				// no row exists.
				if (isSaved())
				{
					SavedStatus = eSavedStatusEnumerator.EMPTY;
				}
			}
		}
		finally
		{
			if (null != oCursor)
			{
				oCursor.close();
				oCursor = null;
			}
		}

		if (isSaved())
		{
			// Passes false, so only the audit records are read; questions load later when an audit
			// is opened.
			mLoadAllAudits(false, oContext);
			return true;
		}
		else
		{
			if (!cApplicationData.IsEmptyUUID(moSelectedTeamId))
			{
				// If cTeam.Load returns null, setSelectedTeam(null) also clears the stored id.
				setSelectedTeam(cTeam.Load(moSelectedTeamId, oContext));
			}
			else
			{
				setSelectedTeam(null);
			}

			if (!cApplicationData.IsEmptyUUID(moSelectedLocationId))
			{
				setSelectedLocation(cSite.Load(moSelectedLocationId, oContext));
			}
			else
			{
				setSelectedLocation(null);
			}

			return false;
		}
	}

	@Override
	public void Save(Context oContext) throws Exception
	{
		// The session is saved first so that getAuditsessionid is final before the scan logs are
		// stamped with it.
		super.Save(oContext);
		UpdateScanAuditLogWithSessionId(oContext);
		SavedStatus = eSavedStatusEnumerator.SAVED;
	}

	@Override
	public void SaveAndAddDraftToOperationQueue(Context oContext) throws Exception
	{
		// Same order as Save: queue the draft, link the scan logs, then mark the session SAVED.
		super.SaveAndAddDraftToOperationQueue(oContext);
		UpdateScanAuditLogWithSessionId(oContext);
		SavedStatus = eSavedStatusEnumerator.SAVED;
	}

	@Override
	public void SaveWithoutOperationQueue(Context oContext) throws Exception
	{
		// Unlike the other Save overrides, it leaves the scan logs untouched.
		super.SaveWithoutOperationQueue(oContext);
		SavedStatus = eSavedStatusEnumerator.SAVED;
	}

	/**
	 * Walks the list backwards so that removing by index does not skip entries. Each log is
	 * re-read from the database; one that is missing, or already linked to this session, is
	 * dropped from the list. Any other log is linked, saved, and kept until a later save finds it
	 * linked. For example, with three logs where the second is already linked, the second is
	 * removed and the other two are saved.
	 */
	private void UpdateScanAuditLogWithSessionId(final Context oContext) throws Exception
	{
		if (null != mlstScanAuditLogs)
		{
			cScanauditlog oScanAuditLog;
			for (int intScanAuditLogIndex = mlstScanAuditLogs.size() - 1; intScanAuditLogIndex >= 0; intScanAuditLogIndex--)
			{
				oScanAuditLog = cScanauditlog.Load(mlstScanAuditLogs.get(intScanAuditLogIndex).getLocalId(), oContext);
				if (oScanAuditLog != null
					  && (cApplicationData.IsEmptyUUID(oScanAuditLog.Auditsessionid)
					  || !oScanAuditLog.Auditsessionid.equals(getAuditsessionid())))
				{
					oScanAuditLog.Auditsessionid = getAuditsessionid();
					if (oScanAuditLog.Auditbuttonpressed == null)
					{
						// A log without a button-press time takes its scan time.
						oScanAuditLog.Auditbuttonpressed = oScanAuditLog.Scandatetime;
					}
					oScanAuditLog.Save(oContext);
				}
				else
				{
					mlstScanAuditLogs.remove(intScanAuditLogIndex);
				}
			}
		}
	}

	public void addTagScan(cScanauditlog oScanAuditLog)
	{
		if (null == mlstScanAuditLogs)
		{
			mlstScanAuditLogs = new ArrayList<cScanauditlog>();
		}
		mlstScanAuditLogs.add(oScanAuditLog);
	}

	/**
	 * Returns null when SelectedIndex is past the end, for example index 0 on an empty list.
	 */
	public cAudit getSelectedQuestionSetResult()
	{
		if (mlstQuestionSetResults != null && SelectedIndex < mlstQuestionSetResults.size())
		{
			return mlstQuestionSetResults.get(SelectedIndex);
		}

		return null;
	}

	/**
	 * Counts only audits whose Istemp is explicitly false; a null Istemp is not counted.
	 */
	public int getCountOfQuestionSetResults()
	{
		int n = 0;

		if (mlstQuestionSetResults != null)
		{
			for (cAudit Q : mlstQuestionSetResults)
			{
				if (Q.Istemp != null && !Q.Istemp)
				{
					n++;
				}
			}
		}

		return n;
	}

	/**
	 * Matches by id, where a null argument matches audits with a null id. Returns true if any
	 * match is both IsSaved and marked Istemp false.
	 */
	public boolean isQsrFullySavedInDb(UUID questionsetresultid)
	{
		boolean blnIsSaved = false;

		if (mlstQuestionSetResults != null)
		{
			for (cAudit Q : mlstQuestionSetResults)
			{
				if (questionsetresultid == null
					? Q.getQuestionsetresultid() != null
					: !questionsetresultid.equals(Q.getQuestionsetresultid()))
				{
					continue;
				}

				if (Q.IsSaved &&
					(Q.Istemp != null && !Q.Istemp))
				{
					blnIsSaved = true;
					break;
				}
			}
		}

		return blnIsSaved;
	}

	/**
	 * Delegates to the selected audit's own SelectedIndex; null when no audit is selected.
	 */
	public cQuestionItem getSelectedQuestion()
	{
		cQuestionItem Q = null;

		if (getSelectedQuestionSetResult() != null)
		{
			Q = getSelectedQuestionSetResult().getSelectedQuestion();
		}

		return Q;
	}

	public void setSelectedQuestion(int intIndex)
	{
		if (getSelectedQuestionSetResult() != null)
		{
			getSelectedQuestionSetResult().SelectedIndex = intIndex;
		}
	}

	/**
	 * Calculates the overall performance percentage for the audit session.
	 */
	public void CalculateAuditSessionPercentage()
	{
		float totalMaxScore = 0;
		float totalActualScore = 0;
		Percentage = new BigDecimal(0);

		for (cAudit qsr : mlstQuestionSetResults)
		{
			if (qsr.Maximumscore == null)
			{
				//  nothing
			}
			else if (qsr.Maximumscore.floatValue() > 0)
			{
				if (qsr.Actualscore != null)
				{
					totalActualScore += qsr.Actualscore.floatValue();
				}

				totalMaxScore += qsr.Maximumscore.floatValue();
			}
		}

		if (totalMaxScore > 0)
		{
			Percentage = new BigDecimal((totalActualScore * 100) / totalMaxScore);
		}
	}

	/**
	 * Builds a new audit owned by the inspection item's team and linked to this session, its
	 * location and its question set. It starts ACTIVE and unsaved, so an unload removes it unless
	 * it has been saved. With blnQuestionsAndResults it is appended and selected only if
	 * Load_Questions succeeds; without it, nothing is appended and true is returned.
	 */
	public boolean Create_Audit(Context oContext, boolean blnQuestionsAndResults, cInspectionItem oInspectionItem) throws Exception
	{
		cAudit oQuestionSetResult = new cAudit();

		oQuestionSetResult.Overriddencreatedon = cServerTime.Now(oContext);
		oQuestionSetResult.Ownerid = oInspectionItem.getTeam().getTeamid();
		oQuestionSetResult.Owningteam = oInspectionItem.getTeam().getTeamid();

		oQuestionSetResult.Questionsetresult_auditsessionid = getAuditsessionid();
		oQuestionSetResult.Questionsetresult_locationid = oInspectionItem.getLocation().getLocationid();
		oQuestionSetResult.Questionsetresult_questionsetid = oInspectionItem.getQuestionSet().getQuestionsetid();

		if (oInspectionItem.getTargetId() != null)
		{
			// Only these three audit types store the target id, each in its own column; other
			// types ignore it.
			switch (oInspectionItem.getAuditType())
			{
				case NORMAL_ADHOC:
					oQuestionSetResult.Questionsetresult_TargetAlsId = oInspectionItem.getTargetId();
					break;
				case TASKUPDATE_SA_DIRECT:
					oQuestionSetResult.Questionsetresult_TargetPlannedJobId = oInspectionItem.getTargetId();
					break;
				case TASKUPDATE_CASE:
					oQuestionSetResult.Questionsetresult_TargetReactiveJobId = oInspectionItem.getTargetId();
					break;
				default:
					break;
			}
		}

		if (null == oInspectionItem.getAuditLocationSchedule())
		{
			oQuestionSetResult.Auditlocationschedule = null;
		}
		else
		{
			oQuestionSetResult.Auditlocationschedule = oInspectionItem.getAuditLocationSchedule().getAuditlocationscheduleid();
		}

		oQuestionSetResult.Statecode = cQuestionsetresult.eStatecodeEnumerator.ACTIVE;
		oQuestionSetResult.IsSaved = false;

		if (null == oInspectionItem.getAuditPartner())
		{
			oQuestionSetResult.AuditPartnerID = null;
		}
		else
		{
			oQuestionSetResult.AuditPartnerID = oInspectionItem.getAuditPartner().getAuditpartnerid();
		}

		if (blnQuestionsAndResults)
		{
			if (oQuestionSetResult.Load_Questions(oContext, this, false, null))
			{
				mlstQuestionSetResults.add(oQuestionSetResult);
				SelectedIndex = mlstQuestionSetResults.size() - 1;
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * With a null current audit, every audit is unloaded and every unsaved or inactive one is
	 * removed; the Context is never needed on this path.
	 */
	public void Unload_Audit_QuestionsAndAnswers() throws Exception
	{
		mUnload_Audit_QuestionsAndAnswers_ExceptFor(null, null);
	}

	/**
	 * Collects matching audit ids in query order, which is newest first for ALS. For AP, CASE and
	 * SA_DIRECT it stops at the first non-null id, so at most one is returned; the other types
	 * return every match.
	 */
	public ArrayList<UUID> GetAuditIdsFor(Context oContext, cInspectionItem oInspectionItem, boolean isRedo) throws Exception
	{
		final ArrayList<UUID> arrQsrIdList = new ArrayList<UUID>();

		Cursor oCursor = null;
		try
		{
			oCursor = mGetAuditsFor(oContext, oInspectionItem, true, isRedo);
			if (null != oCursor)
			{
				if (oCursor.getCount() > 0)
				{
					oCursor.moveToFirst();
					do
					{
						int index = oCursor.getColumnIndex("inno_questionsetresultid");
						if(index!= -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_questionsetresultid")))
						{
							arrQsrIdList.add(UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow("inno_questionsetresultid"))));

							// For AP, Case and Direct audits, stop at first
							// For Adhoc Direct and AlS, continue and populate arrQsrIdList
							if ((oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_AP)
							|| (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_CASE)
							|| (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA_DIRECT))
							{
							break;
							}
						}
					}while (oCursor.moveToNext());
				}
			}
		}
		finally
		{
			if (null != oCursor)
			{
				oCursor.close();
				oCursor = null;
			}
		}

		return arrQsrIdList;
	}

	/**
	 * Builds an audit from each row and marks it saved because it came from the database. For AP,
	 * CASE and SA_DIRECT the loop condition fails before moveToNext, so at most one audit is read.
	 * A null inspection item gives an empty list.
	 */
	public ArrayList<cAudit> GetAuditsFor(Context oContext, cInspectionItem oInspectionItem, boolean isRedo) throws Exception
	{
		ArrayList<cAudit> arrQuestionSetResultList = new ArrayList<cAudit>();
		Cursor oCursor = null;
		try
		{
			if (null != oInspectionItem)
			{
				oCursor = mGetAuditsFor(oContext, oInspectionItem, false, isRedo);
				if (null != oCursor)
				{
					if (oCursor.getCount() > 0)
					{
						oCursor.moveToFirst();
						do
						{
							cAudit oQuestionSetResult = new cAudit(oCursor);
							oQuestionSetResult.IsSaved = true;
							arrQuestionSetResultList.add(oQuestionSetResult);
						} while ((oInspectionItem.getAuditType() != cInspectionItem.eAuditType.NORMAL_AP)
						&& (oInspectionItem.getAuditType() != cInspectionItem.eAuditType.TASKUPDATE_CASE)
						&& (oInspectionItem.getAuditType() != cInspectionItem.eAuditType.TASKUPDATE_SA_DIRECT)
						&& oCursor.moveToNext());
					}
				}
			}
		}
		finally
		{
			if (null != oCursor)
			{
				oCursor.close();
				oCursor = null;
			}
		}

		return arrQuestionSetResultList;
	}

	/**
	 * Probes up to five photo files derived from the question's temp photo name by replacing
	 * "_.jpg" with one to five underscores before ".jpg". For example, "q_.jpg" yields "q_.jpg"
	 * through "q_____.jpg". Only files that exist are returned, all with the same ImageName. If
	 * the path contains no "_.jpg", all five probes check the same file.
	 */
	public ArrayList<cQuestionResultImage> GetImagesFor(Context oContext, cQuestionItem oCurrentQuestion, final String tempImagePath) throws Exception
	{
		ArrayList<cQuestionResultImage> arrQuestionResultImageList = new ArrayList<cQuestionResultImage>();

		final String strBaseImagePath = tempImagePath + File.separator + oCurrentQuestion.getPhotoTempFileName();

		String strImageSuffix;
		cQuestionResultImage oQuestionResultImage;
		File oFile;

		for (int i = 0; i < 5; i++)
		{
			switch (i)
			{
				case 1:
					strImageSuffix = "_" + "_.jpg";
					break;
				case 2:
					strImageSuffix = "__" + "_.jpg";
					break;
				case 3:
					strImageSuffix = "___" + "_.jpg";
					break;
				case 4:
					strImageSuffix = "____" + "_.jpg";
					break;
				default:
					strImageSuffix = "_.jpg";
					break;
			}

			oQuestionResultImage = new cQuestionResultImage();
			oQuestionResultImage.ImageName = oCurrentQuestion.getPhotoTempFileName();
			oQuestionResultImage.ImagePath = strBaseImagePath.replace("_.jpg", strImageSuffix);

			oFile = new File(oQuestionResultImage.ImagePath);

			if (oFile.exists())
			{
				arrQuestionResultImageList.add(oQuestionResultImage);
			}
		}

		return arrQuestionResultImageList;
	}

	/**
	 * Checks memory first, then the database. For CASE and SA_DIRECT the first audit in memory is
	 * taken whatever its id. A database audit is loaded only when the selected id is among the
	 * non-redo ids from GetAuditIdsFor; it is then appended and selected. Returns false when
	 * neither source has it.
	 */
	public boolean Resume_Audit(Context oContext, cInspectionItem oInspectionItem, UUID oSelectedAuditId) throws Exception
	{
		// Check in memory first
		for (int i = 0; i < mlstQuestionSetResults.size(); i++)
		{
			cAudit oQuestionSetResult = mlstQuestionSetResults.get(i);
			// Case and task SA Direct audits take the first audit in memory
			if ((oSelectedAuditId.equals(oQuestionSetResult.getQuestionsetresultid())) || (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_CASE)
			|| (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA_DIRECT))
			{
				if (!oQuestionSetResult.AreQuestionsAndResultsLoaded)
				{
					oQuestionSetResult.Load_Questions(oContext, this, false, null);
				}
				SelectedIndex = i;
				return true;
			}
		}

		// Check in db second
		ArrayList<UUID> oQuestionSetResultIds = GetAuditIdsFor(oContext, oInspectionItem, false);
		if (oQuestionSetResultIds.size() > 0)
		{
			for (UUID oQsrId : oQuestionSetResultIds)
			{
				if (oSelectedAuditId.equals(oQsrId))
				{
					cAudit oCurrentQuestionSetResult = cAudit.Load(oSelectedAuditId, oContext);
					oCurrentQuestionSetResult.IsSaved = true;
					oCurrentQuestionSetResult.Load_Questions(oContext, this, false, null);
					mlstQuestionSetResults.add(oCurrentQuestionSetResult);
					SelectedIndex = mlstQuestionSetResults.size() - 1;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Starts or resumes the audit for one inspection item and reports the next step. Every caught
	 * exception is logged and becomes ERROR with ErrorMessage left empty; the other error paths
	 * set a message first.
	 */
	public eAuditBeginResult BeginAuditScheduleSession_InBackground(Context oContext, cInspectionItem oInspectionItem, boolean isRedo)
	{
		try
		{
			ErrorMessage = "";
			if (SavedStatus == eSavedStatusEnumerator.RELOAD)
			{
				// Load also returns false when the session row no longer exists, so a restored
				// session whose row is gone ends here.
				if (!Load(oContext))
				{
					ErrorMessage = "Could not load existing session";
					return eAuditBeginResult.ERROR;
				}
			}

			// If audit session not yet started, we need to start it!
			if (SavedStatus != eSavedStatusEnumerator.SAVED)
			{
				Ownerid = oInspectionItem.getTeam().getTeamid();
				Owningteam = oInspectionItem.getTeam().getTeamid();
				Status = cAuditsession.eStatusEnumerator.INPROGRESS;
				Overriddencreatedon = cServerTime.Now(oContext);
				Statecode = cAuditsession.eStatecodeEnumerator.ACTIVE;
				Statuscode = cAuditsession.eStatuscodeEnumerator.ACTIVE;
				// The mode is inferred only if it is still unset: ADHOC, AP and ALS become NORMAL;
				// SA_DIRECT and CASE become TASKUPDATE_CASE; SA becomes TASKUPDATE_SA. Other types
				// leave it as it was.
				if (AuditMode == null || AuditMode == eAuditMode.UNKNOWN)
				{
					if (oInspectionItem != null)
					{
						switch (oInspectionItem.getAuditType())
						{
							case NORMAL_ADHOC:
							case NORMAL_AP:
							case NORMAL_ALS:
								AuditMode = eAuditMode.NORMAL;
								break;
							case TASKUPDATE_SA_DIRECT:
							case TASKUPDATE_CASE:
								AuditMode = eAuditMode.TASKUPDATE_CASE;
								break;
							case TASKUPDATE_SA:
								AuditMode = eAuditMode.TASKUPDATE_SA;
								break;
						}
					}
				}
			}

			cMobileDeviceItem oMobileDeviceItem = cMobileDeviceItem.getMobileDevice(oContext);
			if (oMobileDeviceItem != null)
			{
				// Stamped on every begin, whether the session is new or resumed.
				Mobiledeviceid = oMobileDeviceItem.getMobiledeviceid();
			}

			if (oInspectionItem != null && oInspectionItem.getQuestionSet() != null)
			{
				// The adhoc permission check is skipped for a question set with exactly this name.
				if (!oInspectionItem.getQuestionSet().Name.equals("ZzAccess Denied"))
				{
					if (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ADHOC)
					{
						if (!cApplicationData.sharedApplicationData(oContext).getIsAdhocAllowed())
						{
							ErrorMessage = "User does not have Adhoc permisson";
							return eAuditBeginResult.ERROR;
						}
					}
				}

				moInspectionItem = oInspectionItem;

				// Check if Audit exists!
				ArrayList<UUID> oQuestionSetResultIds = GetAuditIdsFor(oContext, oInspectionItem, isRedo);

				// With no match, a new audit is created and selected; ERROR here means its
				// questions failed to load.
				if (oQuestionSetResultIds.size() == 0)
				{
					// Create a new Audit
					if (Create_Audit(oContext, true, oInspectionItem))
					{
						SelectedIndex = mlstQuestionSetResults.size() - 1;
						return eAuditBeginResult.BEGIN_NEW;
					}

					ErrorMessage = oContext.getString(R.string.error_no_questionsets_available);
					return eAuditBeginResult.ERROR;
				}
				else
				{
					// Need to decide what todo next
					if ((oQuestionSetResultIds.size() == 1
						&& (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_AP || oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_CASE
					|| oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA_DIRECT || cSyncAgentSettings.getMultiQsr(oContext) == false))
						|| isRedo)
					{
						cAudit oCurrentQuestionSetResult = null;

						// There is only 1 Audit, so go straight to it!
						for (int i = 0; i < mlstQuestionSetResults.size(); i++)
						{
							cAudit oQuestionSetResult = mlstQuestionSetResults.get(i);
							if ((oQuestionSetResultIds.get(0).equals(oQuestionSetResult.getQuestionsetresultid()))
								|| (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_CASE)
								|| (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA_DIRECT))
							{
								oCurrentQuestionSetResult = oQuestionSetResult;
								SelectedIndex = i;
								break;
							}
						}

						// Runs before the null check. When nothing in memory matched, every other
						// audit is unloaded and the unsaved ones are dropped before the database
						// load below.
						mUnload_Audit_QuestionsAndAnswers_ExceptFor(oContext, oCurrentQuestionSetResult);

						if (oCurrentQuestionSetResult != null)
						{
							return eAuditBeginResult.BEGIN_EXISTING;
						}

						// On redo, mLoad_Audit turns the loaded audit into a copy with a new id.
						if (mLoad_Audit(oContext, true, oQuestionSetResultIds.get(0), isRedo))
						{
							SelectedIndex = mlstQuestionSetResults.size() - 1;
							return eAuditBeginResult.BEGIN_EXISTING;
						}

						ErrorMessage = oContext.getString(R.string.error_no_questionsets_available);
						return eAuditBeginResult.ERROR;
					}
					else
					{
						return eAuditBeginResult.GO_TO_QSR_LIST;
					}
				}
			}
			else
			{
				ErrorMessage = oContext.getString(R.string.error_no_questionsets_available);
				return eAuditBeginResult.ERROR;
			}
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BeginAuditScheduleSession", oContext, ex);
		}

		return eAuditBeginResult.ERROR;
	}

	/**
	 * Loads all active audits of this session.
	 */
	private void mLoadAllAudits(boolean blnQuestionsAndResults, Context oContext) throws Exception
	{
		Cursor oCursor = null;

		mlstQuestionSetResults.clear();

		try
		{
			final String tableName = "inno_questionsetresult";
			oCursor = cDatabaseManager.getInstance().query(tableName, null,
				  "inno_questionsetresult_auditsessionid = ?"
						+ " AND statecode = ? ",
				  new String[]{getAuditsessionid().toString(), cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()}, null,
				  oContext
			);

			if (null != oCursor)
			{
				if (oCursor.getCount() > 0)
				{
					oCursor.moveToFirst();
					while (!oCursor.isAfterLast())
					{
						cAudit oQuestionSetResult = new cAudit(oCursor);
						oQuestionSetResult.IsSaved = true;
						mlstQuestionSetResults.add(oQuestionSetResult);
						oCursor.moveToNext();
					}
				}
			}
		}
		finally
		{
			if (null != oCursor)
			{
				oCursor.close();
				oCursor = null;
			}
		}

		if (blnQuestionsAndResults)
		{
			for (cAudit oQuestionSetResult : mlstQuestionSetResults)
			{
				oQuestionSetResult.Load_Questions(oContext, this, false, null);
			}
		}
	}

	/**
	 * Load a single audit
	 */
	private boolean mLoad_Audit(Context oContext, boolean blnQuestionsAndResults, UUID oQuestionSetResultId, boolean isRedo) throws Exception
	{
		cAudit oCurrentQuestionSetResult = cAudit.Load(oQuestionSetResultId, oContext);
		if (oCurrentQuestionSetResult == null)
		{
			return false;
		}

		oCurrentQuestionSetResult.IsSaved = true;

		if (blnQuestionsAndResults)
		{
			final UUID newQsrId = UUID.randomUUID();
			if (oCurrentQuestionSetResult.Load_Questions(oContext, this, isRedo, newQsrId))
			{
				if (isRedo)
				{
					oCurrentQuestionSetResult.Overriddencreatedon = cServerTime.Now(oContext);
					oCurrentQuestionSetResult.Questionsetresult_duration = null;
					oCurrentQuestionSetResult.Questionsetresult_previousqsrid = oQuestionSetResultId;
					oCurrentQuestionSetResult.setQuestionsetresultid(newQsrId);
					oCurrentQuestionSetResult.Questionsetresult_auditsessionid = getAuditsessionid();
				}
				mlstQuestionSetResults.add(oCurrentQuestionSetResult);
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Call with null for oCurrentAudit to clear all
	 */
	private void mUnload_Audit_QuestionsAndAnswers_ExceptFor(Context oContext, cAudit oCurrentAudit) throws Exception
	{
		// Walks backwards because entries are removed during the loop; the current audit is
		// matched by local id and keeps its loaded questions.
		for (int i = mlstQuestionSetResults.size() - 1; i >= 0; i--)
		{
			cAudit oQuestionSetResult = mlstQuestionSetResults.get(i);

			if (oCurrentAudit == null || !oCurrentAudit.getLocalId().equals(oQuestionSetResult.getLocalId()))
			{
				oQuestionSetResult.Unload_QuestionsAndResults();
				// Remove unsaved or inactive Audits from memory
				if (!oQuestionSetResult.IsSaved || oQuestionSetResult.Statecode == cQuestionsetresult.eStatecodeEnumerator.INACTIVE)
				{
					mlstQuestionSetResults.remove(oQuestionSetResult);
				}
			}
		}

		// Loads the kept audit's questions if they are not loaded, so a non-null audit requires a
		// Context.
		if (oCurrentAudit != null && !oCurrentAudit.AreQuestionsAndResultsLoaded)
		{
			oCurrentAudit.Load_Questions(oContext, this, false, null);
		}
	}

	/**
	 * Each row of the named query adds a newline, then column 1, " - " and column 0. With no rows
	 * the result is empty; otherwise it starts with a newline.
	 */
	public String getTempQsrLocations(final Context oContext, String inno_auditsessionid)
		  throws Exception
	{
		StringBuilder result = new StringBuilder();

		final String tableName = "AuditDraftQsrLocations";
		Cursor cursor = cDatabaseManager.getInstance()
			  .query(tableName, null, null, new String[]{inno_auditsessionid}, null, oContext);
		cursor.moveToFirst();//moving the cursor to first position.

		while (!cursor.isAfterLast())
		{
			result.append("\n").append(cursor.getString(1)).append(" - ").append(cursor.getString(0));
			cursor.moveToNext();
		}

		return result.toString();
	}

	/**
	 * Builds a location from each row and skips duplicates according to cLocation equality. An
	 * exception ends the read and the list gathered so far is returned; the cursor is closed in
	 * every case.
	 */
	public List<cLocation> getTempQsrLocationsList(final Context oContext, String inno_auditsessionid)
		  throws Exception
	{
		List<cLocation> result = new ArrayList<cLocation>();
		Cursor oCursor = null;
		try
		{
			final String tableName = "AuditDraftQsrLocations";
			oCursor = cDatabaseManager.getInstance()
						.query(tableName, null, null, new String[]{inno_auditsessionid}, null, oContext);

			if (oCursor != null && oCursor.getCount() > 0)
			{
				oCursor.moveToFirst();//moving the cursor to first position.
				while (!oCursor.isAfterLast())
				{
					cLocation oloc = new cLocation(oCursor);
					if (!result.contains(oloc)) result.add(oloc);
					oCursor.moveToNext();
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (oCursor != null)
			{
				oCursor.close();
			}
		}

		return result;
	}

	/**
	 * Counts this session's ACTIVE draft rows, those with istemp = 1, by stepping the cursor from
	 * before the first row.
	 */
	public int getTempQsrCount(Context oContext)
		  throws Exception
	{
		int count = 0;

		final String[] queryArgs = new String[]{"1", getAuditsessionid().toString(), cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()};

		final String tableName = "inno_questionsetresult";
		final Cursor cursor = cDatabaseManager.getInstance()
			  .query(tableName, null, "istemp = ?"
						 + " AND inno_questionsetresult_auditsessionid = ?"
						 + " AND statecode = ? ",
				  queryArgs, null, oContext);

		while (cursor.moveToNext())
		{
			count++;
		}

		return count;
	}

	/**
	 * True when at least one ACTIVE row of this session has istemp = 0.
	 */
	public boolean hasNonDraftQsr(final Context oContext)
		  throws Exception
	{
		final String[] queryArgs = new String[]{"0", getAuditsessionid().toString(), cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()};

		final String tableName = "inno_questionsetresult";
		final Cursor cursor = cDatabaseManager.getInstance()
			  .query(tableName, null,
					 "istemp = ?"
				  + " AND inno_questionsetresult_auditsessionid = ?"
				  + " AND statecode = ? ",
				  queryArgs, null, oContext);

		return cursor.moveToNext();
	}

	/*
	 * 	Find Audit by Inspection Item properties
	 * */
	private Cursor mGetAuditsFor(Context oContext, cInspectionItem oInspectionItem, boolean blnOnlyId, boolean isRedo) throws Exception
	{
		String[] strColumnList = null;
		String strWhereClause = null;
		String[] strWhereArgs = null;
		String strOrderBy = null;

		if (null != oInspectionItem)
		{
			switch (oInspectionItem.getAuditType())
			{
				case TASKUPDATE_SA:
				case NORMAL_ADHOC:
					// With no target id, the text "NULL" is bound, so rows match only through the
					// IS NULL branch or a column holding that same text.
					final String strTargetId = ((oInspectionItem.getTargetId() != null) ? oInspectionItem.getTargetId().toString() : "NULL");

					strWhereClause =
						"inno_questionsetresult_questionsetid" + " = ?" +
							" AND " + "inno_questionsetresult_auditsessionid" + " = ?" +
							" AND (" + "inno_auditlocationschedule" + " IS NULL OR " + "inno_auditlocationschedule" +
							" = ?)" +
							" AND statecode = ?" +
							" AND ownerid = ?" +
							" AND " + "inno_questionsetresult_locationid" + " = ?" +
						  	" AND (inno_targetauditlocationscheduleid IS NULL OR inno_targetauditlocationscheduleid = ?)" +
						  	" AND (eigo_AuditPartnerID IS NULL OR eigo_AuditPartnerID = ?)";

					strWhereArgs = new String[]{oInspectionItem.getQuestionSet().getQuestionsetid().toString(),
												getAuditsessionid().toString(),
												aDatabaseTable.kEMPTY_UUID.toString(),
												cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString(),
												oInspectionItem.getTeam().getTeamid().toString(),
												oInspectionItem.getLocation().getLocationid().toString(),
												strTargetId,
												aDatabaseTable.kEMPTY_UUID.toString()};
					break;
				case TASKUPDATE_SA_DIRECT:
				case TASKUPDATE_CASE:
					strWhereClause =
						"inno_questionsetresult_questionsetid" + " = ?" +
							" AND " + "inno_questionsetresult_auditsessionid" + " = ?" +
							" AND (" + "inno_auditlocationschedule" + " IS NULL OR " + "inno_auditlocationschedule" +
							" = ?)" +
							" AND statecode = ?" +
							" AND ownerid = ?" +
							" AND (eigo_AuditPartnerID IS NULL OR eigo_AuditPartnerID = ?)";

					strWhereArgs = new String[]{oInspectionItem.getQuestionSet().getQuestionsetid().toString(),
												getAuditsessionid().toString(),
												aDatabaseTable.kEMPTY_UUID.toString(),
												cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString(),
												oInspectionItem.getTeam().getTeamid().toString(),
												aDatabaseTable.kEMPTY_UUID.toString()};
					break;
				case NORMAL_ALS:
					strWhereClause =
						"inno_questionsetresult_questionsetid" + " = ?" +
							" AND " + "inno_questionsetresult_auditsessionid" + " LIKE '%' || ? || '%' " +
							" AND " + "inno_auditlocationschedule" + " = ?" +
							" AND statecode = ?" +
							" AND ownerid = ?" +
							" AND " + "inno_questionsetresult_locationid" + " = ?" +
							" AND (eigo_AuditPartnerID IS NULL OR eigo_AuditPartnerID = ?)";

					// On redo the session-id argument is replaced, and istemp = 0 is added below
					// so that the base audit for the redo comes from a non-draft result.
					final String strAuditSessionIdParam = (isRedo ? "" : getAuditsessionid().toString());
					strWhereArgs = new String[]{oInspectionItem.getQuestionSet().getQuestionsetid().toString(),
												strAuditSessionIdParam,
												oInspectionItem.getAuditLocationSchedule().getAuditlocationscheduleid().toString(),
												cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString(),
												oInspectionItem.getTeam().getTeamid().toString(),
												oInspectionItem.getLocation().getLocationid().toString(),
												aDatabaseTable.kEMPTY_UUID.toString()};

					if (isRedo)
					{//when redoing Als audit, use non-temp as base for new redo audit
						strWhereClause += (" AND " + "istemp" + " = 0 ");
					}

					// Newest first, so callers that use the first id take the latest ALS audit.
					strOrderBy = "overriddencreatedon" + " desc";
					break;
				case NORMAL_AP:
					strWhereClause =
						"inno_questionsetresult_questionsetid" + " = ?" +
							" AND " + "inno_questionsetresult_auditsessionid" + " = ?" +
							" AND (" + "inno_auditlocationschedule" + " IS NULL OR " + "inno_auditlocationschedule" +
							" = ?)" +
							" AND statecode = ?" +
							" AND eigo_AuditPartnerID = ? ";
					strWhereArgs = new String[]{oInspectionItem.getQuestionSet().getQuestionsetid().toString(),
												getAuditsessionid().toString(),
												aDatabaseTable.kEMPTY_UUID.toString(),
												cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString(),
												oInspectionItem.getAuditPartner().getAuditpartnerid().toString()};
					break;
				default:
					throw new Exception("Unsupported oInspectionItem type=" + oInspectionItem.getAuditType());
			}
		}

		if (blnOnlyId)
		{
			// Restricts the query to the id column, which GetAuditIdsFor reads.
			strColumnList = new String[]{"inno_questionsetresultid"};
		}

		return cDatabaseManager.getInstance().query("inno_questionsetresult", strColumnList, strWhereClause, strWhereArgs, strOrderBy, oContext);
	}

}
