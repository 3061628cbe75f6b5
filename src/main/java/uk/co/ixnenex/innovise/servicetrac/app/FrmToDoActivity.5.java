package uk.co.ixnenex.innovise.servicetrac.app;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cALSDisplayItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class FrmToDoActivity extends aFrmNfcActivity implements
        cTeamSelectionDialogFragment.iTeamSelectionListener,
        cLevelFilterDialogFragment.iLevelFilterListener,
        cTimesFilterDialogFragment.iTimesFilterListener,
        BubbleDialog.ShowListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cTagIssueDialogFragment.iTagIssueListener
{

    /**
     * Set while handling a team change to decide whether the breadcrumb or task view must be
     * redrawn; it stays set afterwards.
     */
    boolean refreshBreadCrumb = false;

    //<editor-fold desc="Private Members">
    private UUID UUIDCurrentLocId;
    /**
     * The overall holding view of the Tasks and Audits tabs
     */
    private ViewPager mViewPager;
    /**
     * The adapter managing the Tasks and Audits
     */
    private cLVPagerAdapter mLVAdapter;
    private ArrayList<cSite> marrBreadcrumb;
    private TextView mlblTeamSelection;
    private cBreadcrumbListArrayAdapter moBreadcrumbAdapter;
    private cSite moCurrentSite;
    private cSite moPopLocation;
    private Snackbar moSnackbarAudit;
    private String mstrCounterParentInternalPath;
    private String mstrRootInternalPath;
    /**
     * The site list adapter for the Task View Mode
     */
    cSitesListAdapter moSitesListAdapter = null;
    private boolean mstrDoSampleAuditsInSingleSession = false;
    private int mIntSamAuditCount = 0;
    private Location moLocation = null;
    private boolean mblnIsUsingDatabase = false;
    private boolean mblnManualRunSync = false;
    private boolean mblnStopLookup = false;
    private boolean mblnNeedsRefreshAfterApplyUpdates = false;
    private boolean mblnIsActivityActive = false;
    private boolean mblnSkipLoadOnActivityResume = false;
    cALSDisplayItem moSelectedALS = null;
    cAdhocItem moSelectedAdhoc = null;

    //</editor-fold>

    //<editor-fold desc="Lifecycle Overrides">

    private void DismissSnackbar()
    {
        if(moSnackbarAudit != null)
        {
            if(moSnackbarAudit.isShownOrQueued())
            {
                moSnackbarAudit.dismiss();
                moSnackbarAudit = null;
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Location Handling E.g. For tag scanning">

    @Override
    public void locationFound(boolean blnFound, Location oLocation, int intDeviceStatus)
    {
        // The base class handles the location first; this override only adds the task start for
        // known status codes.
        super.locationFound(blnFound, oLocation, intDeviceStatus);

        try
        {
            if (blnFound)
            {
                // The previous location is kept when the lookup fails, so a later task may use an
                // older fix.
                moLocation = oLocation;
            }

            // Only these device status codes start the background task; any other status only
            // updates the stored location (when one was found) and does nothing more. The same
            // code is passed through as the task id, so code 20 here continues the tag issue
            // logging started in onTagIssue_Selected.
            switch (intDeviceStatus)
            {
                case 20:
                case 30:
                case 32:
                case 40:
                case 41:
                case 42:
                case 50:
                case 51:
                case 52:
                case 60:
                case 62:
                case 310:
                case 410:
                case 500:
                case 501:
                case 502:
                case 1001: {
                    StartBackgroundTask(intDeviceStatus, "Loading");
                }
                break;
            }
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "locationFound", FrmToDoActivity.this, oErr);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Popups and Popup Dialogs">

    @Override
    public void onPOP_TagIssue_Click()
    {
        try
        {
            mShowTagIssueDialog();
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPOP_TagIssue_Click()", getApplicationContext(), oErr);
        }
    }

    @Override
    public void onPOP_Scan_Click()
    {
        try
        {
            // Cleared so the scan that follows is not matched against a location chosen earlier
            // from the popup.
            moPopLocation = null;

            super.startBarcodeScannner();
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPOP_Scan_Click()", getApplicationContext(), oErr);
        }
    }

    @Override
    public void onPOP_Dismiss()
    {
        try
        {
            // Dismissing the popup drops every pending selection so a later scan or tag issue
            // cannot act on a stale item.
            moSelectedAdhoc = null;
            moSelectedALS = null;
            moPopLocation = null;
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPOP_Dismiss()", getApplicationContext(), oErr);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Tag Issue Logging Code">

    private String mstrTagIssueValue;

    @Override
    public void onTagIssue_Selected(View oView)
    {
        try
        {
            // Cleared first so a view id outside the three known reasons leaves the value empty,
            // and nothing is logged.
            mstrTagIssueValue = "";

            switch (oView.getId())
            {
                case R.id.tagissue_lblIssue1:
                {
                    mstrTagIssueValue = getString(R.string.tag_issue_reason1_value);
                }
                break;
                case R.id.tagissue_lblIssue2:
                {
                    mstrTagIssueValue = getString(R.string.tag_issue_reason2_value);
                }
                break;
                case R.id.tagissue_lblIssue3:
                {
                    mstrTagIssueValue = getString(R.string.tag_issue_reason3_value);
                }
                break;
            }

            if (!TextUtils.isEmpty(mstrTagIssueValue))
            {
                // Location is only gathered when the web service supports it and GPS capture is
                // turned on; in that case logging waits for locationFound with status 20 instead
                // of starting straight away.
                Boolean blnCollectLocationData = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext());

                if(blnCollectLocationData)
                {
                    requestLocation(20);
                }
                else
                {
                    StartBackgroundTask(20, "Logging Tag Issue");
                }
            }
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onTagIssue_Selected()", getApplicationContext(), oErr);
        }
    }

    @Override
    public void onTagIssue_Dismiss()
    {
        try
        {
            moSelectedAdhoc = null;
            moSelectedALS = null;
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onTagIssue_Dismiss()", getApplicationContext(), oErr);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Sync Progress Overrides">

    @Override
    public boolean AllowSyncProcessDownload()
    {
        // Don't allow the download while the database is in use
        return !mblnIsUsingDatabase;
    }

    @Override
    public void onSyncStart()
    {
        super.onSyncStart();

        try {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // Redraw menu bar
                        invalidateOptionsMenu();
                    } catch (Exception oErr) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity",
                                "onSyncStart.runOnUiThread", FrmToDoActivity.this.getApplicationContext(),
                                oErr);
                    }
                }
            });
        } catch (Exception oErr) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onSyncStart", FrmToDoActivity.this, oErr);
        }
    }

    @Override
    public void onSyncComplete(cSyncUpdateResult oResult)
    {
        try
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Redraw menu bar
                        supportInvalidateOptionsMenu();
                    } catch (Exception oErr) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity",
                                "onSyncComplete.runOnUiThread", FrmToDoActivity.this.getApplicationContext(),
                                oErr);
                    }
                }
            });

            // The manual flag is read before it is reset, so only the sync the user started shows
            // the manual-sync form of the completion message; automatic syncs that follow see
            // false.
            showSyncComplete(oResult, mblnManualRunSync);

            mblnManualRunSync = false;
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onSyncComplete", FrmToDoActivity.this, oErr);
        }
    }

    @Override
    public void onApplyUpdatesStart(boolean fromHPlookup)
    {
        if (!fromHPlookup)
        {
            try
            {
                // Stop the current lookup
                mblnStopLookup = true;
            }
            catch(Exception oErr)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onApplyUpdatesStart", FrmToDoActivity.this, oErr);
            }
        }
    }

    @Override
    public void onApplyUpdatesComplete(cSyncUpdateResult oTheResult)
    {
        final cSyncUpdateResult oResult = oTheResult;

        try
        {
            // Bail if loading is skipped or the activity is not active
            if (this.mblnSkipLoadOnActivityResume || !this.mblnIsActivityActive)
                return;

            // Refresh only when the update applied something or an earlier pass asked for it;
            // otherwise the tabs keep their current data and any running lookup is left alone.
            if (oTheResult.Total() > 0 || mblnNeedsRefreshAfterApplyUpdates)
            {
                // Stop any look up matching
                mblnStopLookup = true;

                // Only refresh while the sync is still running
                if (cSyncAdaptor.getIsSyncRunning())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Redraw menu bar
                                invalidateOptionsMenu();

                                // The condition is checked again on the UI thread because the flag
                                // may have been cleared by another queued run between posting and
                                // running; clearing it here keeps the reload from happening twice.
                                if (oResult.Total() > 0 || mblnNeedsRefreshAfterApplyUpdates)
                                {
                                    mblnNeedsRefreshAfterApplyUpdates = false;

                                    // Only reload when loading is not skipped and the activity is active
                                    if(!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                                    {
                                        // Check HP
                                        mSetupLVTabs_CheckHP();

                                        // Reload data in tabs
                                        mLoadData();
                                    }
                                }

                                // Sample audit progress is tied to the root and counter-parent
                                // paths, so when updates bring sample audits the in-progress
                                // session state is dropped and the floating action button redrawn
                                // to match.
                                if (oResult.HasSampleAudits)
                                {
                                    // Reset the sample audit state
                                    mstrRootInternalPath = null;
                                    mstrCounterParentInternalPath = null;
                                    mstrDoSampleAuditsInSingleSession = false;
                                    mUpdateFloatingActionButton();
                                }
                            }
                            catch (Exception oErr)
                            {
                                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity",
                                        "onSyncComplete.runOnUiThread", FrmToDoActivity.this.getApplicationContext(),
                                        oErr);
                            }
                        }
                    });
                }
            }
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onApplyUpdatesComplete", FrmToDoActivity.this, oErr);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Scanning Overrides">

    @Override
    public boolean onTagFound(cScanauditlog oScanAuditLog, cTag oTag)
    {
        // A null tag, a spare tag or an inactive tag all fall through to return false without
        // writing to the audit log.
        if(oTag != null)
        {
            try
            {
                // Check that the tag is not a spare or inactive tag
                if (oTag.Status != cTag.eStatusEnumerator.SPARE &&
                    oTag.Statecode != cTag.eStatecodeEnumerator.INACTIVE)
                {
                    // A user tag is not handled here; returning false lets the caller treat it.
                    if (!cApplicationData.IsEmptyUUID(oTag.User) &&
                        oTag.Status == cTag.eStatusEnumerator.USERTAG)
                    {
                        return false;
                    }
                    else if (!cApplicationData.IsEmptyUUID(oTag.Location) &&
                        oTag.Status == cTag.eStatusEnumerator.LOCATIONTAG)
                    {
                        oScanAuditLog.Locationid = oTag.Location;

                        // The scan is saved and added to the session only when the location check
                        // passes; a failed check returns false and nothing is stored.
                        if(mCheckLocationTag(oTag, oScanAuditLog))
                        {
                            oScanAuditLog.Save(getApplicationContext());

                            // The scan joins the current audit session only while that session is
                            // unsaved or has no non-draft QSR, so scans are not added to a session
                            // that has already been submitted.
                            if (!getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved() ||
                                !getApplicationData().getCurrentAuditSession(getApplicationContext()).hasNonDraftQsr(getApplicationContext()))
                            {
                                getApplicationData().getCurrentAuditSession(getApplicationContext()).addTagScan(oScanAuditLog);
                            }

                            // An upload is started only when no sync is running and auto upload is
                            // enabled (any non-zero setting); without connectivity the user is
                            // told instead.
                            if(!cSyncAdaptor.getIsSyncRunning() &&
                                cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0)
                            {
                                if(cHTTPHelper.checkConnectivity(getApplicationContext()))
                                {
                                    cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
                                }
                                else
                                {
                                    cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
                                }
                            }

                            return true;
                        }

                        return false;
                    }
                    else
                    {
                        // Not a valid location tag
                        oScanAuditLog.Info = "ERROR INFO: Location scan tag is not valid";
                        ScanErrorMessage = getString(R.string.error_tag_not_found);
                    }
                }
            }
            catch(Exception oErr)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onTagFound", FrmToDoActivity.this, oErr);
            }
        }

        return false;
    }

    //</editor-fold>

    //<editor-fold desc="Team Selection Listener">

    @Override
    public void OnTeamSelected(cTeam oSelectedTeam)
    {
        cTeam oNewTeam;
        cTeam oOldTeam;
        cTeam oParentTeam;

        try
        {
            cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
            if(oAppData != null)
            {
                // A null team ends handling at once, so the later null checks on the selected team
                // always pass.
                if(oSelectedTeam == null)
                    return;

                eAppLoginModeEnumerator eLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));

                // Check if this is the top level team
                Boolean blnTopLevelTeam = (oSelectedTeam != null && oSelectedTeam.Teamtype == null);

                if(oAppData.getSelectedTeamId() != null)
                {
                    oOldTeam = cTeam.Load(oAppData.getSelectedTeamId(), getApplicationContext());

                    if(oOldTeam != null)
                    {
                        // Selecting the team that is already selected changes nothing.
                        if (oOldTeam.getLocalId().equals(oSelectedTeam.getLocalId()))
                            return;

                        // Find the top of the current team
                        while (oOldTeam.Parent != null && !cApplicationData.IsEmptyUUID(oOldTeam.Parent))
                        {
                            oParentTeam = cTeam.Load(oOldTeam.Parent, getApplicationContext());
                            if(oParentTeam == null)
                                break;

                            oOldTeam = oParentTeam;
                        }
                    }

                    // Find the top of the new team
                    oNewTeam = oSelectedTeam;
                    if(oSelectedTeam != null)
                    {
                        while (oNewTeam.Parent != null && !cApplicationData.IsEmptyUUID(oNewTeam.Parent))
                        {
                            oParentTeam = cTeam.Load(oNewTeam.Parent, getApplicationContext());
                            if(oParentTeam == null)
                                break;

                            oNewTeam = oParentTeam;
                        }
                    }

                    // Check if we have moved away from the selected site to a point beyond 1 km
                    if(!blnTopLevelTeam &&
                        moSitesListAdapter != null &&
                        moSitesListAdapter.getSelectedSite() != null &&
                        aFrmLocationActivity.getLastLocation() != null)
                    {
                        refreshBreadCrumb = false;

                        // Find the selected site
                        moCurrentSite = moSitesListAdapter.getSelectedSite();
                        // A site with a missing or zero coordinate is treated as having no
                        // position and never forces a breadcrumb refresh.
                        if (moCurrentSite.Lat != null &&
                            moCurrentSite.Long != null &&
                            !moCurrentSite.Lat.equals(BigDecimal.ZERO) &&
                            !moCurrentSite.Long.equals(BigDecimal.ZERO))
                        {
                            // Find difference between the currently selected site and the phone gps location
                            Location oLocation = new Location("dummyprovider");
                            // Only the coordinates of this Location are used, for the distance
                            // calculation; the provider name has no effect on the result.
                            oLocation.setLatitude(Double.parseDouble(moCurrentSite.Lat.toString()));
                            oLocation.setLongitude(Double.parseDouble(moCurrentSite.Long.toString()));

                            Double dblDistance = Double.valueOf(oLocation.distanceTo(aFrmLocationActivity.getLastLocation()));

                            // Distance is in metres, so more than 1000 means the phone is over 1
                            // km from the selected site; for example a site 1,250 m away forces
                            // the breadcrumb refresh.
                            if (dblDistance > 1000) // More than that
                            {
                                refreshBreadCrumb = true;
                            }
                        }
                    }

                    // If the old team is different to the new team. Update the breadcrumb
                    if (!refreshBreadCrumb &&
                        oOldTeam != null &&
                        oNewTeam != null &&
                        oOldTeam.getLocalId().equals(oNewTeam.getLocalId()))
                    {
                        // No, carry on with nothing
                        refreshBreadCrumb = false;
                    }
                    else if (eLoginMode != eAppLoginModeEnumerator.TEAM_LV_ONLY &&
                        eLoginMode != eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY)
                    {
                        // Not in High priority only or times only modes
                        refreshBreadCrumb = true;
                    }
                }

                // Remove any location leftovers
                mstrRootInternalPath = null;
                mstrCounterParentInternalPath = null;
                mstrDoSampleAuditsInSingleSession = false;
                UUIDCurrentLocId = null;
                mIntSamAuditCount = 0;

                // Update the circle and label
                if(oSelectedTeam != null)
                {
                    mlblTeamSelection.setText(oSelectedTeam.Name);
                    oAppData.setSelectedTeamId(getApplicationContext(), oSelectedTeam.getTeamid());
                }

                // Setup the list view tabs
                mSetupLVTabs();

                // In task view only the current tab data is reloaded. Without a team the view is
                // reset to the Tasks tab in the list view.
                if (mIsOnTV())
                {
                    if(mHasSelectedTeam())
                    {
                        // All that changes is the data in the current tab which needs loading.
                        if(!mblnSkipLoadOnActivityResume && mblnIsActivityActive) {
                            mLoadData();
                        }
                    }
                    else
                    {
                        // No team selected, clear the current site
                        moCurrentSite = null;

                        // Clear the current location
                        oAppData.getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);

                        // Clear the breadcrumbs
                        if(marrBreadcrumb != null)
                        {
                            marrBreadcrumb.clear();
                            // moBreadcrumbAdapter is assumed to exist whenever marrBreadcrumb
                            // does.
                            moBreadcrumbAdapter.notifyDataSetChanged();
                        }

                        // Set Tasks tab to default if we have a task tab
                        if (mViewPager != null &&
                            mLVAdapter != null)
                        {
                            if(mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kTASKS) {
                                SelectLvTab(cLVFragment.eTabTypeEnumerator.kTASKS, false);
                            }
                        }

                        // Drop to the LV
                        mShowLV();
                    }
                }
                else
                {
                    // In the list view, a non-root team whose breadcrumb needs refreshing switches
                    // to task view; otherwise the current tab is reloaded in place.
                    if(!blnTopLevelTeam && refreshBreadCrumb)
                    {
                        // Move to Tasks View Mode
                        mShowTV();
                    }
                    else
                    {
                        // A root team has no single site, so the current site and the selected
                        // location are cleared before the reload.
                        if(blnTopLevelTeam)
                        {
                            // We are top level topology
                            // Clear the current site
                            moCurrentSite = null;

                            // Clear the current location
                            oAppData.getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);
                        }

                        switch(mGetTabTypeLV())
                        {
                            case kHIGH_PRIORITY:
                            case kTASKS:
                            case kAUDITS:
                            case kADHOC:
                            {
                                // Reload data in tab
                                if(!mblnSkipLoadOnActivityResume && mblnIsActivityActive) {
                                    mLoadData();
                                }
                            }
                            break;
                        }

                        // Setup the Floating Action Button
                        mUpdateFloatingActionButton();

                        if (refreshBreadCrumb)
                        {
                            // Redraw the Breadcrumb Bars
                            mUpdateBreadcrumbList();
                        }
                    }
                }

                // Check for HP data
                // Only do it when alerts filter is on
                if(cSyncAgentSettings.getHptAlertFilter(getApplicationContext()) == 1 && cSyncAgentSettings.getAppLoginMode(getApplicationContext()) > 0) {
                    cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, true);
                }

                // Redraw the Action Bar
                supportInvalidateOptionsMenu();
            }
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "OnTeamSelected()", FrmToDoActivity.this, oErr);
        }
    }

    //</editor-fold>

}
