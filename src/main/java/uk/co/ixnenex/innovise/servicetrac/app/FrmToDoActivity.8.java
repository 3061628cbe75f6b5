package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cALSDisplayItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmToDoActivity extends aFrmNfcActivity implements cTeamSelectionDialogFragment.iTeamSelectionListener
        , cLevelFilterDialogFragment.iLevelFilterListener, cTimesFilterDialogFragment.iTimesFilterListener,
        BubbleDialog.ShowListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cTagIssueDialogFragment.iTagIssueListener {

    private Location moLocation = null;

    private cLVPagerAdapter mLVAdapter;

    private boolean mblnLvTabManuallySelected = false;

    private boolean mFindDraftItem = false;
    private boolean mblnHighPriorityMode = false;
    cAuditSessionWrapper.eAuditBeginResult menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;

    cALSDisplayItem moSelectedALS = null;
    cAdhocItem moSelectedAdhoc = null;

    boolean moAccessDeniedAffectsSAMCount = false;

    /**
     * Column read from the access denied question set row. It holds the setting that decides
     * whether access denied affects the sample audit count.
     */
    private static String kNAME_ACCESS_DENIED_SAM_SETTING = "inno_accessdeniedsampleauditimpact";
    /**
     * Only a cell equal to this value sets moAccessDeniedAffectsSAMCount to true.
     */
    private static int kVALUE_ACCESS_DENIED_SAM_SETTING = 341380000;

    private ArrayList<cSite> marrBreadcrumb;

    private cBreadcrumbListArrayAdapter moBreadcrumbAdapter ;

    private cSite moCurrentSite;

    private cLocation moScannedLocation;

    private String mstrTagIssueValue;

    // When set, isRequestGpsRefreshNeeded() does not ask for a GPS refresh
    boolean skipRequestGpsRefresh = false;

    private UUID moUpdatedTaskId = null;
    private UUID moViewedTaskId = null;

    // Number of high priority tasks currently loaded
    int mintHighPriorityTaskCount = 0;

    public void mLoadDataForLocation(UUID locId, boolean fromDraftPopup) throws Exception {
        // Use the given location if not null, otherwise fall back to the scanned location
        if (locId == null) {
            // A null id falls back to the scanned tag's location; if there is neither, nothing
            // happens.
            if (moScannedLocation != null)
                locId = moScannedLocation.getLocationid();
        }

        if (locId == null)
            return;

        // The current site is reset before loading so it does not keep the previous session's
        // site.
        moCurrentSite = null;
        cSite oSite = cSite.Load(locId, this.getApplicationContext());

        cAuditSessionWrapper sessionData = this.getApplicationData().getCurrentAuditSession(this.getApplicationContext());
        sessionData.setSelectedLocation(oSite);

        // clear any existing breadcrumb history as we are starting a new session
        if(null != marrBreadcrumb)
        {
            marrBreadcrumb.clear();
            moBreadcrumbAdapter.notifyDataSetChanged();
        }

        // Flag that the chosen draft should be found and opened
        if (fromDraftPopup)
            mFindDraftItem = true;

        // Action 500 starts the audit in the background and shows the "Beginning Audit" loader.
        this.StartBackgroundTask(500, "Beginning Audit");

    }
    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strDescription) {
        // Only these action codes drive the shared loader overlay; any other code returns at once
        // and leaves its visibility as it is. A new background action needs its code added both
        // here and to the title chain below.
        if (intAction != 30 &&
                intAction != 40 &&
                intAction != 50 &&
                intAction != 60 &&
                intAction != 410 &&
                intAction != 20 &&
                intAction != 3002 &&
                intAction != 1001 &&
                intAction != 500 &&
                intAction != 501 &&
                intAction != 502&&
                intAction != 1000)
            return;

        LinearLayout lytLoader;
        TextView txtProgressTitle;
        try {
            String strTitle = "";
            lytLoader = findViewById(R.id.activity_indicator);
            txtProgressTitle = findViewById(R.id.progressTitle);

            // Each code maps to a fixed title, and the strDescription argument is never used. A
            // code that passes the filter but has no branch here would show an empty title.
            if (intAction == 30)
                strTitle = "Loading HP Tasks";
            else if (intAction == 40)
                strTitle = "Loading Tasks";
            else if (intAction == 50)
                strTitle = "Loading Audits";
            else if (intAction == 60)
                strTitle = "Loading AdHoc Question Sets";
            else if (intAction == 410)
                strTitle = "Applying Sync Updates To Database";
            else if (intAction == 20)//Tag Issues
                strTitle = "Logging Tag Issue";
            else if (intAction == 1001)
                strTitle = "Performing Post Log Off Actions";
            else if (intAction == 3002)
                strTitle = "Processing Scanned Tag";
            else if (intAction == 500)
                strTitle = "Beginning Audit";
            else if (intAction == 501)
                strTitle = "Beginning Audit Location Schedule";
            else if (intAction == 502)
                strTitle = "Beginning AdHoc Audit";
            else if(intAction == 1000)
                strTitle = "Loading Sites";


            txtProgressTitle.setText(strTitle);
            if (blnLock == true) {
                lytLoader.setVisibility(View.VISIBLE);
            } else {
                lytLoader.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            return;
        }
    }

    private void mOpenItemLV(Object oItem, boolean blnStart) throws Exception {
        if (oItem == null)
            return;
        if (oItem instanceof cTaskItem) {
            mOpenHelpdeskTask((cTaskItem) oItem);
        } else if (oItem instanceof  cALSDisplayItem ) {
            mOpenALS((cALSDisplayItem) oItem, blnStart);
        } else if (oItem instanceof cAdhocItem) {
            // An adhoc item opened directly has no schedule behind it, so any earlier schedule
            // selection is cleared.
            moSelectedALS = null;
            mOpenAdhoc((cAdhocItem) oItem);
        }
    }


    private void mOpenHelpdeskTask(cTaskItem oItem) throws Exception {

        cApplicationData oAppData = cApplicationData.sharedApplicationData(this.getApplicationContext());

        // The task cannot be opened while the sync agent is applying updates. A high priority task
        // is also blocked while high priority updates are being applied.
        if ((cSyncAdaptor.getIsApplyingUpdates() != false || (oItem.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH && cSyncAdaptor.getIsApplyingUpdatesHP() != false))) {
            cApplicationData.ShowToast(this.getApplicationContext(), R.string.sync_agent_busy_message);
            return;
        }

        // If the busy check above returned early, this condition is already true, so it only
        // guards against the sync state changing in between.
        if (cSyncAdaptor.getIsApplyingUpdates() == false || (oItem.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH && cSyncAdaptor.getIsApplyingUpdatesHP() == false)) {
            cAuditSessionWrapper auditScheduleData = oAppData.getCurrentAuditSession(this.getApplicationContext());
            // Opening a high priority task from a normal session first switches to a high priority
            // session, then reloads it so the task ids are written to that new session.
            if (oItem.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH && auditScheduleData.IsHighPriority != true) {
                this.getApplicationData().addHighPrioritySession(this.getApplicationContext());
                auditScheduleData = oAppData.getCurrentAuditSession(this.getApplicationContext());
            }

            auditScheduleData.CurrentTaskId = oItem.Id;
            auditScheduleData.CurrentTaskType = oItem.TaskType;
            // Save the current session ids before opening the task
            oAppData.saveCurrentSessionIds(this.getApplicationContext());

            moUpdatedTaskId = oItem.Id;
            moViewedTaskId = oItem.Id;
            //Open 'Task Update' page:
            final Intent oUpdateTask = new Intent(this.getApplicationContext(), FrmUpdateTaskActivity.class);

            if (null != moScannedLocation) {
                oUpdateTask.putExtra("scanned_location_id", moScannedLocation.getLocationid().toString());
            }

            // Result code 200 identifies the task update page when its result comes back.
            this.startActivityForResult(oUpdateTask, 200);

            // The list is stopped and unloaded after launching; it is reloaded when the activity
            // resumes.
            mStopSearchAndUnloadDataLV(true);
        }
    }

    private void mOpenALS(final cALSDisplayItem oItem, boolean blnRedo) throws Exception {
        // Schedules whose name starts with "Sample" always go through the audit or access denied
        // paths, even in edit mode.
        if (oItem.Name.startsWith("Sample") != true && this.getApplicationData().isALSEditMode() == true) {
            Intent oEditALS = new Intent(this, FrmEditAuditScheduleActivity.class);

            // If no team is selected, a warning toast is shown but the editor still opens without
            // a team id.
            if (this.mHasSelectedTeam() == true) {
                oEditALS.putExtra("teamid", this.mGetSelectedTeamId().toString());
            } else {
                cApplicationData.ShowToast(this.getApplicationContext(), this.getString(R.string.no_team_selected));
            }

            // Uses the selected site's name when there is one, otherwise the item's own path.
            if (this.mHasSelectedSite() == true) {
                oEditALS.putExtra("auditlocationname", this.mGetSelectedSite().Name);
            } else {
                oEditALS.putExtra("auditlocationname", oItem.Path);
            }

            oEditALS.putExtra("auditlocationscheduleid", oItem.Auditlocationscheduleid.toString());

            if (cSyncAdaptor.getIsApplyingUpdates() != true) {
                // Result code 303 identifies the schedule editor when its result comes back.
                this.startActivityForResult(oEditALS, 303);
            }
            else // Cannot Edit Schedule whilst syncing
            {
                cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
            }
        } else if (this.getApplicationData().isAccessDeniedMode() == true) {
            this.LoadAccessDeniedQs(oItem);
        }
        else if (cSyncAdaptor.getIsApplyingUpdates() != true) {

            moSelectedALS = oItem;
            // The redo flag is stored on the item so the background task for action 501 can read
            // it together with the selection.
            moSelectedALS.DoPreviousQsr = blnRedo;
            this.StartBackgroundTask(501, "Beginning Audit Location Schedule");
        } else {
            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
        }
    }

    private boolean isRequestGpsRefreshNeeded() throws Exception {
        boolean requestRefresh = false;

        int geoFencingMode = cSyncAgentSettings.getGeoFenceEnabledValue(getApplicationContext());
        cSite selectedSite = mGetSelectedSite();

        // A refresh is only considered when proof of presence is on for the user and the selected
        // site has coordinates. A coordinate whose text is "0" counts as unset, so a site at lat 0
        // or long 0 never triggers a refresh.
        if (getApplicationData().getIsUserProofOfPresence() &&
                selectedSite != null &&
                selectedSite.Long != null &&
                selectedSite.Lat != null &&
                !selectedSite.Long.toString().equals("0") &&

                !selectedSite.Lat.toString().equals("0") &&
                !skipRequestGpsRefresh)
        {
            // Mode 3 always asks for a refresh. Mode 2 asks only when no tag has been scanned,
            // when the tag belongs to another location, or when the tag is at this site but has a
            // tag issue. Any other mode never asks.
            if (geoFencingMode == 3) {
                // always refresh
                requestRefresh = true;
            } else if (moScannedLocation != null &&
                    moScannedLocation.getLocationid().equals(selectedSite.getLocationid()) &&
                    !TextUtils.isEmpty(mstrTagIssueValue) &&
                    geoFencingMode == 2) {
                // tag scanned at the selected site with a tag issue
                requestRefresh = true;
            } else if ((moScannedLocation == null && geoFencingMode == 2) ||
                    (moScannedLocation != null &&
                            !moScannedLocation.getLocationid().equals(selectedSite.getLocationid())
                            && geoFencingMode == 2)
                    )
                // no tag scanned, or a tag scanned at another location
                requestRefresh = true;
        }

        // Even after a refresh is wanted, a recent fix inside the geofence cancels the request and
        // logs that fix instead. For example, with a radius of 50 a fix 30 m from the site returns
        // false and writes a log, while a fix 80 m away returns true. A missing or expired fix
        // leaves the request as true.
        if(requestRefresh) {
            // A location stored on this activity is preferred over the shared last location.
            Location lastLocation = moLocation != null ? moLocation : aFrmLocationActivity.getLastLocation();
            if(lastLocation != null && !aFrmLocationActivity.IsLastLocationExpired(this.getApplicationContext())){
                // This Location only holds the site coordinates for distanceTo, so its provider
                // name has no effect.
                Location siteLatLng = new Location("dummyprovider");
                siteLatLng.setLatitude(Double.parseDouble(selectedSite.Lat.toString()));
                siteLatLng.setLongitude(Double.parseDouble(selectedSite.Long.toString()));

                double radius = (double)cSyncAgentSettings.getGeoFenceRadius(this.getApplicationContext());

                if((siteLatLng.distanceTo(lastLocation)) > radius) {
                    requestRefresh = true;
                } else {
                    requestRefresh = false;
                    SaveGeoCoordLogForLocAudit(cGeocoordlog.eEventtypeEnumerator.AUDITEVENT, selectedSite, lastLocation);
                }
            }
        }
        return requestRefresh;
    }

    private void SaveGeoCoordLogForLocAudit(cGeocoordlog.eEventtypeEnumerator eventEnum, cSite orgLocation,Location loc) throws Exception{
        cApplicationData oApp = cApplicationData.sharedApplicationData(this);
        cGeocoordlog newLog = new cGeocoordlog();
        newLog.Eventtype = eventEnum;

        if(loc != null){
            newLog.Lat = BigDecimal.valueOf(loc.getLatitude());
            newLog.Long = BigDecimal.valueOf(loc.getLongitude());
        }

        cMobileDeviceItem oMD = cMobileDeviceItem.getMobileDevice(this.getApplicationContext());
        if (oMD != null) {
            newLog.Mobiledeviceid = oMD.getMobiledeviceid();
        }
        if (oApp.getIsLoggedIn()) {
            newLog.Mobileuserid = oApp.getUserId();
        }
        newLog.Overriddencreatedon = cServerTime.Now(this.getApplicationContext());

        if (null != orgLocation) {
            newLog.Locationid = orgLocation.getLocationid();
        }

        // Link the log to the current audit session once it has been saved
        cAuditSessionWrapper session = oApp.getCurrentAuditSession(this.getApplicationContext());
        // Only a saved session has an id to link to; logs written before the session is saved
        // carry no session id.
        if (null != session &&
                session.isSaved()) {
            newLog.Auditsessionid = session.getAuditsessionid();
        }

        newLog.Save(this.getApplicationContext());

    }

    private void LoadAccessDeniedQs(cALSDisplayItem oItem) throws Exception {

        cApplicationData.ShowToast(this.getApplicationContext(), "Loading Access Denied Question Set");

        menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;

        Cursor oCursor = null;

        try {
            oCursor = cDatabaseManager.getInstance().query("query_accessdeniedqs", null, null, null, null, this.getApplicationContext());
            if (oCursor != null && oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                cAdhocItem oAdhoc = new cAdhocItem(oCursor);

                // A null item keeps whatever schedule was already selected.
                if (null != oItem) {
                    moSelectedALS = oItem;
                }

                try {
                    // The column may be absent or null, and any read error is caught, so the flag
                    // falls back to false in every case except an exact match with the setting
                    // value.
                    if (-1 != oCursor.getColumnIndex(kNAME_ACCESS_DENIED_SAM_SETTING)
                            && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_ACCESS_DENIED_SAM_SETTING))) {
                        moAccessDeniedAffectsSAMCount =
                                (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_ACCESS_DENIED_SAM_SETTING)) == kVALUE_ACCESS_DENIED_SAM_SETTING);
                    } else {
                        moAccessDeniedAffectsSAMCount = false;
                    }
                } catch (Exception ex) {
                    moAccessDeniedAffectsSAMCount = false;
                }

                // Only the first row of the query is used. Finding no rows does nothing, and outer
                // failures are swallowed so opening an item never fails here. The cursor is closed
                // in all cases.
                this.mOpenAdhoc(oAdhoc);
            }
        } catch (Exception ex) {
            //If something went wrong getting this then nothing is to be done, just move on.
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    private void mOpenAdhoc(cAdhocItem oItem) throws Exception {
        if (cSyncAdaptor.getIsApplyingUpdates() != true) {
            moSelectedAdhoc = oItem;
            this.StartBackgroundTask(502, "Beginning AdHoc Question Set");
        } else {
            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
        }
    }

    /*
    Checks if the HP tasks tab needs to be displayed, and recreates all visible tabs if it does not match the current state
     */
    private boolean mSetupLVTabs_CheckHP() throws Exception {

        boolean blnHasHPTabs = false;
        // The high priority tab is shown when help desk is allowed and either the activity is in
        // high priority mode, or there are high priority tasks and the current session is unsaved.
        if (this.getApplicationData().getIsHelpDeskAllowed() == true &&
                (mblnHighPriorityMode == true || mintHighPriorityTaskCount > 0) &&
                (mblnHighPriorityMode == true || this.getApplicationData().getCurrentAuditSession(this.getApplicationContext()).isSaved() == false))
            blnHasHPTabs = true;

        // Tabs are rebuilt only when the wanted state differs from whether the adapter has a high
        // priority tab. A null adapter counts as having none.
        boolean blnCountChanged = blnHasHPTabs != (mLVAdapter != null && mLVAdapter.getTabPosition(cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY) > -1);

        if (blnCountChanged) {
            // The list is cleared before the tabs are rebuilt, so no fragment keeps data from the
            // old tab layout.
            mStopSearchAndUnloadDataLV(true); // clear current lv list
            mSetupLVTabs();
            return true;
        }
        return false;
    }

    private void mSetTabManuallySelected(boolean b) {
        mblnLvTabManuallySelected = b;
    }
}
