package uk.co.ixnenex.innovise.servicetrac.app;
import android.database.Cursor;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRingUsage;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRingUsage.eKeyNotRequiredEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus.eMappedstatusnameEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper.eAuditBeginResult;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem.eTaskTypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * Update-task screen: picks a new status for the selected task and, depending on that status,
 * opens an audit session or records key ring usage. The result of each step is the next action
 * code in mintNextAction plus ErrorMessage on failure.
 */
public class FrmUpdateTaskActivity extends aFrmNfcActivity implements AdapterView.OnItemSelectedListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener, MultiSelectionSpinner.iKeyRingsSelectedistener {

    /**
     * Set by the validation and setup methods when they return false, so callers read it only
     * after a false result.
     */
    private String ErrorMessage;

    private cTaskItem moSelectedTaskItem;
    private cStatus_SpinnerWrapper moSelectedStatus;
    private ArrayList<cKeyRing_SpinnerWrapper> moSelectedKeyRings;
    
    private ArrayList<cStatus_SpinnerWrapper> mStatusList;
    
    private MultiSelectionSpinner multiKeyringsSpinner;
    
    private String mstrServAppointLocationId;
    private String mstrServAppointTeamId;
    private String mstrServAppointQuestionSetId;
    
    /**
     * Next-action code. 1 means an SA audit under the old workflow, 2 means an audit session has
     * begun, 3 means the task is cleared, and 6 means key ring logging is needed.
     */
    private int mintNextAction;

    /**
     * Decides what follows a status change. Null task objects are loaded from
     * moSelectedTaskItem.Id, and a failed load sets ErrorMessage. Returns false on any error.
     * mintNextAction is only set on success paths and otherwise keeps its previous value.
     */
    private boolean mCheckTaskTypeAndNavigateToAuditSession(cServiceappointment oServiceAppointment, cIncident oIncident, boolean blnJustDoneAuditForStartedStatus, UUID accessDeniedQsId) throws Exception
    {
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
        boolean blnNoErrors = true;

        // Only a missing object of the task's own type is loaded. For a CASE, oServiceAppointment
        // stays as passed in and may be null, and the SERVICE branch below is only reached when
        // TaskType is SERVICE.
        if ((moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) && (oIncident == null))
        {
            oIncident = cIncident.Load(moSelectedTaskItem.Id, this.getApplicationContext());

            if (oIncident == null)
            {
                ErrorMessage = "Case not found";
                blnNoErrors = false;
            }
        }
        else
            if ((moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE) && (oServiceAppointment == null))
            {
                oServiceAppointment = cServiceappointment.Load(moSelectedTaskItem.Id, this.getApplicationContext());

                if (oServiceAppointment == null)
                {
                    ErrorMessage = "SA not found";
                    blnNoErrors = false;
                }
            }

        if (blnNoErrors)
        {
            // blnJustDoneAuditForStartedStatus stops a second audit for the same STARTED change,
            // for example when the method is re-entered after the audit finished.
            if ((moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.STARTED) && (blnJustDoneAuditForStartedStatus == false))
            {
                // For a SERVICE task, a non-null oServiceAppointment is assured here because the
                // loading step above would otherwise have set blnNoErrors to false.
                if ((moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE) && (oServiceAppointment.Mandatoryaudit))
                {
                    if (oApplicationData.getIsAuditAllowed())
                    {
                        // The audit mode is set on the shared session before any checks below can
                        // fail. On an error return it stays TASKUPDATE_SA.
                        oApplicationData.getCurrentAuditSession(this.getApplicationContext()).AuditMode = eAuditMode.TASKUPDATE_SA;
                        cTeam team = cTeam.Load(oServiceAppointment.Ownerid, this.getApplicationContext());
                        // The team id is recorded only when the owner resolves to a team row.
                        // Otherwise mstrServAppointTeamId keeps any earlier value.
                        if (team != null) mstrServAppointTeamId = oServiceAppointment.Ownerid.toString();

                        cLocation oLocation = cLocation.Load(oServiceAppointment.Location, this.getApplicationContext());
                        if (oLocation == null)
                        {
                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                                ErrorMessage = this.getString(R.string.frmupdatetask_error_jobhasnolocation);
                            else
                                ErrorMessage = this.getString(R.string.frmupdatetask_error_taskhasnolocation);
                            
                            blnNoErrors=false;
                        }
                        else
                        {
                            // Question set lookup order: the SA, its location, then an active child location.
                            UUID defaultQuestionSetId = null;
                            boolean blnGotQuestionSet = false;

                            // The SA's own question set is only consulted when the web service
                            // version is 04.05 or above. On older versions the lookup starts at
                            // the location.
                            if (cSyncAgentSettings.isWebserviceVersion_04_05_orAbove(this.getApplicationContext()))
                                if (!cApplicationData.IsEmptyUUID(oServiceAppointment.Defaultquestionset))
                                {
                                    defaultQuestionSetId = oServiceAppointment.Defaultquestionset;
                                    blnGotQuestionSet = true;
                                }

                            if (!blnGotQuestionSet)
                                if (!cApplicationData.IsEmptyUUID(oLocation.Defaultquestionset))
                                {
                                    defaultQuestionSetId = oLocation.Defaultquestionset;
                                    blnGotQuestionSet = true;
                                }

                            if (!blnGotQuestionSet)
                            {
                                Cursor oParentsCursor = null;
                                String[] oLocationParentColumns = {
                                        "inno_defaultquestionset"
                                };

                                try
                                {
                                    // The all-zero UUID is excluded in SQL alongside NULL, so the
                                    // column text must match UUID.toString() form for the filter
                                    // to apply.
                                    UUID DefaultUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

                                    // This finds active child locations of the SA's location that
                                    // carry a question set. If several match, the first row is
                                    // taken with no ordering applied.
                                    oParentsCursor = cDatabaseManager.getInstance().query("inno_location",
                                            oLocationParentColumns,
                                            "inno_defaultquestionset IS NOT NULL " +
                                                    " AND inno_defaultquestionset <>? " +
                                                    " AND inno_parent =? " +
                                                    " AND statecode =? ",
                                            new String[] {
                                                    DefaultUUID.toString(),
                                                    oLocation.getLocationid().toString(),
                                                    cLocation.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()
                                            },
                                            null,
                                            getApplicationContext()
                                    );

                                    if (oParentsCursor != null)
                                    {
                                        if (oParentsCursor.getCount() > 0)
                                        {
                                            if (oParentsCursor.moveToFirst())
                                            {
                                                // Both a missing column and a NULL value leave
                                                // blnGotQuestionSet false, which then leads to the
                                                // "no default question set" error.
                                                if ((oParentsCursor.getColumnIndex("inno_defaultquestionset") > -1) &&
                                                        (!oParentsCursor.isNull(oParentsCursor.getColumnIndexOrThrow("inno_defaultquestionset"))))
                                                {
                                                    defaultQuestionSetId = UUID.fromString(oParentsCursor.getString(oParentsCursor.getColumnIndexOrThrow("inno_defaultquestionset")));
                                                    blnGotQuestionSet = true;
                                                }
                                            }
                                        }
                                    }

                                }
                                finally
                                {
                                    if (oParentsCursor != null) oParentsCursor.close();
                                }
                            }

                            if (blnGotQuestionSet)
                            {
                                // These ids are kept on the activity so a later step can use them,
                                // mainly the old-workflow path where mintNextAction is 1.
                                mstrServAppointQuestionSetId = defaultQuestionSetId.toString();
                                mstrServAppointLocationId = oServiceAppointment.Location.toString();

                                if(getApplicationData().getIsNewSaWorkflowMode(this.getApplicationContext()))
                                {
                                    // On a retry after access was denied, the SA's local id
                                    // replaces the question set id. accessDeniedQsId is then
                                    // passed separately to mSetupTaskQs.
                                    if (accessDeniedQsId != null)
                                        defaultQuestionSetId = oServiceAppointment.getLocalId();

                                    if(mSetupTaskQs(oServiceAppointment.Ownerid, oServiceAppointment.Location, defaultQuestionSetId, oServiceAppointment.getLocalId(), oApplicationData, accessDeniedQsId, true))
                                    {
                                        // mSetupTaskQs already sets this value to 2 on success, so
                                        // this assignment restates the same result.
                                        mintNextAction = 2;
                                    }else
                                    {
                                        blnNoErrors = false;
                                    }
                                }else
                                {
                                    // Under the old workflow no session is started here. Action 1
                                    // leaves the audit to the caller, using the stored ids.
                                    mintNextAction = 1;
                                }


                            } else
                            {
                                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                                    ErrorMessage = this.getString(R.string.frmupdatetask_error_jobhasnodefaultquestionset);
                                else
                                    ErrorMessage = this.getString(R.string.frmupdatetask_error_taskhasnodefaultquestionset);

                                blnNoErrors = false;
                            }
                        }
                    }
                    else
                    {
                        if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                            ErrorMessage = this.getString(R.string.frmupdatetask_error_usernotallowedtoaudit_pj);
                        else
                            ErrorMessage = this.getString(R.string.frmupdatetask_error_usernotallowedtoaudit);

                        blnNoErrors = false;
                    }
                }
                else
                {
                    // A CASE is audited only when its incident has a question set. Otherwise no
                    // action is set and the method returns true.
                    if ((moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) && (!cApplicationData.IsEmptyUUID(oIncident.Questionsetid)))
                    {
                        UUID defaultQuestionSetId = oIncident.Questionsetid;

                        if(accessDeniedQsId != null)
                            defaultQuestionSetId = oIncident.getLocalId();

                        if(!mSetupTaskQs(oIncident.Incident_assignedteamid, oIncident.Location, defaultQuestionSetId, oIncident.getLocalId(), oApplicationData, accessDeniedQsId, false))
                        {
                            blnNoErrors = false;
                        }

                    }
                }
            }
            else if ((moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.CANCELED) ||
                    (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.PROBLEMSOLVED) ||
                    (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.DONE) ||
                    (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.REJECTED) ||
                    (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.ONHOLD))
            {
                // For a high-priority session, the pending HP task check is run again once the
                // task reaches a closing or on-hold status.
                if(oApplicationData.getCurrentAuditSession(this.getApplicationContext()).IsHighPriority){
                    cDatabaseManager.getInstance().CheckForHPTasks(this.getApplicationContext(), false, false);
                }

                // Key ring logging is needed unless nothing was selected or the only selection is
                // the "no key rings required" entry. That entry is recognised by its display name,
                // so it depends on the localised string.
                if( (moSelectedKeyRings != null) && (moSelectedKeyRings.size() > 0 )
                        &&
                    !((moSelectedKeyRings.size() == 1) && ( moSelectedKeyRings.get(0).Name.equals( this.getString( R.string.nokeyringsrequired )))))
                {
                    mintNextAction = 6;
                }else
                {
                    // The current task is cleared only when no key ring step follows. With action
                    // 6, the session keeps the task.
                    oApplicationData.getCurrentAuditSession(this.getApplicationContext()).clearCurrentTask();
                    mintNextAction = 3;
                }
            }
        }

        return blnNoErrors;
    }

    /**
     * Starts an audit session for a task. With oAccessDeniedQsId set, that id becomes the question
     * set and defaultQuestionSetId is passed as the extra argument. Returns false and sets
     * ErrorMessage when auditing is not allowed, the location is missing, or the session fails to
     * begin.
     */
    private boolean mSetupTaskQs(UUID ownerId, UUID LocationId, UUID defaultQuestionSetId, UUID oTaskId, cApplicationData oApplicationData, UUID oAccessDeniedQsId, boolean saMode) throws Exception {

        boolean blnOK = true;

        if (oApplicationData.getIsAuditAllowed()) {
            // The mode is always TASKUPDATE_CASE here, even when saMode is true. This overwrites
            // the TASKUPDATE_SA value set by the caller.
            oApplicationData.getCurrentAuditSession(this.getApplicationContext()).AuditMode = eAuditMode.TASKUPDATE_CASE;
            // oTeam may be null. In that case the session team is left unchanged, but null is
            // still passed on to createCase.
            cTeam oTeam = cTeam.Load(ownerId, this.getApplicationContext());

            if (oTeam != null)
            {
                oApplicationData.getCurrentAuditSession(this.getApplicationContext()).setSelectedTeam(oTeam);
            }

            cLocation oLocation = cLocation.Load(LocationId, this.getApplicationContext());

            if (oLocation != null)
            {
                cInspectionItem oInspectionItem;

                if(oAccessDeniedQsId != null )
                    oInspectionItem = cInspectionItem.createCase(this.getApplicationContext(), oAccessDeniedQsId, oLocation, oTeam, defaultQuestionSetId, saMode);
                else
                    oInspectionItem = cInspectionItem.createCase(this.getApplicationContext(), defaultQuestionSetId, oLocation, oTeam, null, saMode);

                cAuditSessionWrapper oAuditSession = oApplicationData.getCurrentAuditSession(this.getApplicationContext());
                cAuditSessionWrapper.eAuditBeginResult oAuditResult = oAuditSession.BeginAuditScheduleSession_InBackground(
                        this.getApplicationContext(),
                        oInspectionItem,
                        false
                );

                // Both a new session and resuming an existing one count as success. Any other
                // result copies the session's own error message.
                if ((oAuditResult == eAuditBeginResult.BEGIN_NEW) || (oAuditResult == eAuditBeginResult.BEGIN_EXISTING))
                {
                    mintNextAction = 2;

                    // Photos are prepared only after the session has begun, since they belong to
                    // that session.
                    oApplicationData.PrepareQuestionSetPhotosForEditing(this.getApplicationContext());

                }
                else
                {
                    ErrorMessage = oAuditSession.ErrorMessage;
                    blnOK = false;
                }

            } else
            {
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                    ErrorMessage = String.format(this.getString(R.string.frmupdatetask_error_job_hasnolocation), oTaskId);
                else
                    ErrorMessage = String.format(this.getString(R.string.frmupdatetask_error_case_hasnolocation), oTaskId);

                blnOK = false;
            }
        }
        else {
            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                ErrorMessage = String.format(this.getString(R.string.frmupdatetask_error_job_usernotallowedtoaudit), oApplicationData.getUserName());
            else
                ErrorMessage = String.format(this.getString(R.string.frmupdatetask_error_case_usernotallowedtoaudit), oApplicationData.getUserName());

            blnOK = false;
        }
        return blnOK;
    }

    /**
     * The keyrings option is shown only when the key ring query returns more than one row. With a
     * single row, presumably only the "not required" entry, it stays hidden. Any exception hides
     * the option.
     */
    private boolean getShowKeyringsMenuOption()
    {
        boolean oResult = false;
        Cursor oCursor = null;
        
        try
        {
            cSite oSiteDetails=null;

            if(moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE)
                oSiteDetails=cSite.Load(moSelectedTaskItem.getIncident().Location,this.getApplicationContext());
            else if(moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE)
                oSiteDetails=cSite.Load(moSelectedTaskItem.getServiceAppointment().Location,this.getApplicationContext());

            ArrayList<String> oQueryParameters = new ArrayList<String>();
            // The parameters are the user id first, then the site's internal path, then the parent
            // paths. The named query expects this positional order. With no site, only the user id
            // is passed.
            oQueryParameters.add(this.getApplicationData().getUserId().toString());
            
            if (oSiteDetails!=null)
            {
                oQueryParameters.add(oSiteDetails.Internalpath);
                
                ArrayList<String> oParentPaths = mGetSiteParentInternalPaths(this.getApplicationContext(),oSiteDetails.getLocationid());
                
                if(oParentPaths!=null && oParentPaths.size()>0)
                    oQueryParameters.addAll(oParentPaths);
            }
            
            String[] oSelectionArgs = oQueryParameters.toArray(new String[oQueryParameters.size()]);
    
            oCursor = cDatabaseManager.getInstance().query(
                "query_key_ring_items",
                null,
                null,
                oSelectionArgs,
                null,
                this.getApplicationContext()
            );
            
            if((oCursor != null) && (oCursor.getCount() > 1)){
                oResult = true;
            }
        }
        catch (Exception ex)
        {	
            // On error the keyrings option is not shown
        }
        finally
        {
            if (oCursor!=null)
                oCursor.close();
            
        }
        return oResult;
    }
    
    /**
     * Checks whether a status change may be saved. This matters only for STARTED on a task that
     * needs an audit. Saving is blocked if an audit session is already saved and open, or if the
     * task's team is not one of the user's update teams.
     */
    private boolean mOkToSaveTaskStatus_InBackground() throws Exception
    {		
        boolean blnOKToSaveTask = true;
        boolean blnCanAudit = true;
        // This is cleared first, so a true result always leaves ErrorMessage null.
        ErrorMessage = null;
        eAuditMode nAuditMode = eAuditMode.NORMAL;
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());
        cIncident oIncident = null;
        cServiceappointment oServiceAppointment = null;
        Cursor oTeamsCursor = null;

        if (moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) {
            oIncident = cIncident.Load(moSelectedTaskItem.Id, this.getApplicationContext());
        }
        else {
            oServiceAppointment = cServiceappointment.Load(moSelectedTaskItem.Id, this.getApplicationContext());
        }

        if (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.STARTED) {

            // Get the team ids used when updating the task.
            ArrayList<String> oTeamIds = new ArrayList<String>();
            try {
                // These are the teams the user may audit for. An empty result makes every audited
                // task fail the team check.
                oTeamsCursor = cDatabaseManager.getInstance().query("team_id_update_task", null, null, null, null, this.getApplicationContext());
                if ((oTeamsCursor != null) && (oTeamsCursor.getCount() > 0)) {
                    oTeamsCursor.moveToFirst();
                    while (oTeamsCursor.isAfterLast() == false) {
                        oTeamIds.add(oTeamsCursor.getString(oTeamsCursor.getColumnIndex("teamid")));
                        oTeamsCursor.moveToNext();
                    }
                }
            }
            finally {
                if (oTeamsCursor != null) {
                    oTeamsCursor.close();
                }
            }
            if (moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE) {
                if ((oServiceAppointment != null) && (oServiceAppointment.Mandatoryaudit)) {
                    nAuditMode = eAuditMode.TASKUPDATE_SA;
                    if (!oTeamIds.contains(oServiceAppointment.Ownerid.toString())) {
                        blnCanAudit = false;
                    }
                }
            }
            else if (moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) {
                if ((oIncident != null) && (!cApplicationData.IsEmptyUUID(oIncident.Questionsetid))) {
                    nAuditMode = eAuditMode.TASKUPDATE_CASE;
                    if (!oTeamIds.contains(oIncident.Incident_assignedteamid.toString())) {
                        blnCanAudit = false;
                    }
                }
            }

            if (nAuditMode != eAuditMode.NORMAL) {
                // The loop stops at the first PROBLEMSOLVED or DONE status but records nothing, so
                // it does not affect the result.
                for (cStatus oStatus : mStatusList) {
                    if (oStatus.Mappedstatusname == eMappedstatusnameEnumerator.PROBLEMSOLVED ||
                            oStatus.Mappedstatusname == eMappedstatusnameEnumerator.DONE) {
                        break;
                    }
                }
                if (oApplicationData.getCurrentAuditSession(this.getApplicationContext()).isSaved()) {
                    if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                        ErrorMessage = this.getString(R.string.frmupdatejob_error_auditsessionopen);
                    else
                        ErrorMessage = this.getString(R.string.frmupdatetask_error_auditsessionopen);
                    blnOKToSaveTask = false;
                }
                // An open-session error takes priority. The team error message is only set when no
                // earlier error occurred.
                if (blnOKToSaveTask == true && !blnCanAudit) {
                    if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                        ErrorMessage = this.getString(R.string.frmupdatejob_error_notauditingteam);
                    else
                        ErrorMessage = this.getString(R.string.frmupdatetask_error_notauditingteam);
                }
            }
        }
        return blnCanAudit && blnOKToSaveTask;
    }

    /**
     * Records the selected key rings against the task. Each one is marked with a broken seal and
     * saved, and a usage row is written for it. Any exception is logged and the remaining rings
     * are skipped.
     */
    private void mSaveKeyLog()
    {
        if( moSelectedTaskItem==null )
            return;
        
        try
        {
            // The selection is taken again from the spinner, which overwrites the field that
            // mCheckTaskTypeAndNavigateToAuditSession read.
            moSelectedKeyRings = multiKeyringsSpinner.getSelectedItems();

            if( moSelectedKeyRings==null )
                return;

            ArrayList<UUID> querySelectedKeyRingIds = new ArrayList<UUID>();
            Cursor oCursor = null;

            try
            {
                ArrayList<String> oQueryParameters = new ArrayList<String>();
                oQueryParameters.add( moSelectedTaskItem.Id.toString() );
                String[] oSelectionArgs = oQueryParameters.toArray(new String[oQueryParameters.size()]);

                oCursor = cDatabaseManager.getInstance().query(
                        "query_keyring_usage_logs",
                        null,
                        null,
                        oSelectionArgs,
                        null,
                        this.getApplicationContext() );

                if( oCursor!=null )
                {
                    if( oCursor.getCount()>=1 )
                    {
                        for( oCursor.moveToFirst(); !oCursor.isAfterLast(); oCursor.moveToNext() )
                        {
                            cKeyRingUsage oKeyRingUsage = new cKeyRingUsage( oCursor );
                            // A usage row without a key ring is stored as the all-zero UUID, so
                            // the list holds one entry per row.
                            if( oKeyRingUsage.KeyRingId==null )
                                querySelectedKeyRingIds.add( UUID.fromString( "00000000-0000-0000-0000-000000000000" ));
                            else
                                querySelectedKeyRingIds.add( oKeyRingUsage.KeyRingId );
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Usage logs that cannot be read are skipped
            }
            finally
            {
                if( oCursor!=null )
                    oCursor.close();
            }

            // set to broken status & create key log record for the key ring(s) used
            for (cKeyRing_SpinnerWrapper oKeyRing : moSelectedKeyRings) {

                // The previous seal id is kept before anything else changes, so the seal's prior
                // state can still be traced.
                oKeyRing.SealBroken = true;
                oKeyRing.SealIdPrevious = oKeyRing.SealId;
                oKeyRing.OverriddenModifiedOn = cServerTime.Now(this.getApplicationContext());

                // The "no key rings required" pseudo-entry is never saved as a key ring. Choosing
                // it instead reverts seals on rings that have no usage log for this task.
                if (!oKeyRing.Name.equals(this.getString(R.string.nokeyringsrequired)))
                    oKeyRing.Save(this.getApplicationContext());
                else
                {
                    // set any keys not used during the task to their original status.
                    revertSealStatusOnUnusedKeyrings( querySelectedKeyRingIds );
                }

                cKeyRingUsage oKeyRingUsage = new cKeyRingUsage();

                cSite oSiteDetails=null;

                if(moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) {
                    oKeyRingUsage.ReactiveJobId = moSelectedTaskItem.Id;
                    oSiteDetails = cSite.Load(moSelectedTaskItem.getIncident().Location, this.getApplicationContext());
                }
                else if(moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE) {
                    oKeyRingUsage.PlannedJobId = moSelectedTaskItem.Id;
                    oSiteDetails=cSite.Load(moSelectedTaskItem.getServiceAppointment().Location,this.getApplicationContext());
                }

                // This throws if the site cannot be loaded. The outer catch then logs the
                // exception, and later rings are not processed.
                oKeyRingUsage.LocationId = oSiteDetails.getLocationid();
                oKeyRingUsage.KeyNotRequired = eKeyNotRequiredEnumerator.UNKNOWN;

                // "Not used" rows carry no KeyRingId. Only real rings store their id and
                // KEYRINGUSED.
                if (oKeyRing.Name.equals(this.getString(R.string.nokeyringsrequired))) {
                    oKeyRingUsage.KeyNotRequired = eKeyNotRequiredEnumerator.KEYRINGNOTUSED;
                } else {
                    oKeyRingUsage.KeyRingId = oKeyRing.getKeyRingId();
                    oKeyRingUsage.KeyNotRequired = eKeyNotRequiredEnumerator.KEYRINGUSED;
                }

                oKeyRingUsage.Statecode = cKeyRingUsage.eStatecodeEnumerator.ACTIVE;
                oKeyRingUsage.Overriddencreatedon = cServerTime.Now(this.getApplicationContext());

                oKeyRingUsage.Save(this.getApplicationContext());
            }
        }

        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "saveKeyLog", this, ex);
        }

    }
}
