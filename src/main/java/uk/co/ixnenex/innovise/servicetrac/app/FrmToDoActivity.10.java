package uk.co.ixnenex.innovise.servicetrac.app;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmToDoActivity extends aFrmNfcActivity
        implements cTeamSelectionDialogFragment.iTeamSelectionListener,
        cLevelFilterDialogFragment.iLevelFilterListener,
        cTimesFilterDialogFragment.iTimesFilterListener,
        BubbleDialog.ShowListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cTagIssueDialogFragment.iTagIssueListener {

    // member variables
    cSitesListAdapter moSitesListAdapter = null;
    private boolean mblnTagIssueEnabled = false;
    private boolean mblnIsResumeTask = false;
    private boolean mblnResumeCurrentSessionHP = false;
    private boolean mblnHighPriorityMode = false;

    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // The baseline is set at the ascent height so glyphs above it are not clipped at the top
        // of the bitmap. Height = ascent + descent; for example, an ascent of -20 and a descent of
        // 5 give a baseline of 20 and a height of 25.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.0f);
        int height = (int) (baseline + paint.descent() + 0.0f);
        // An empty string measures 0 wide, and createBitmap throws for a zero width.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    private void mShowProofOfPresenceDialog() {
        cProofOfPresenceDialogFragment dialog = cProofOfPresenceDialogFragment.newInstance(false);
        dialog.show(getSupportFragmentManager(), "ProofOfPresenceDialog");
    }

    private void mSetupMenuItems(Menu oMenu) throws Exception {
        // Action: Sync
        MenuItem sync = oMenu.findItem(R.id.action_sync);
        // The icon drawable is mutated before changing its alpha so that other users of the same
        // drawable keep their own alpha.
        if (!cSyncAdaptor.getIsSyncRunning()) {
            sync.getIcon().mutate().setAlpha(255);
            sync.setEnabled(true);
        } else {
            sync.getIcon().mutate().setAlpha(70);
            sync.setEnabled(false);
        }

        // Action: Logout
        MenuItem logout = oMenu.findItem(R.id.action_logout);
        eAppLoginModeEnumerator eAppLoginMode;
        eAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
        switch (eAppLoginMode) {
            case TEAM_TV:
            case TEAM_TIMES_TV:
            case TEAM_LV:
            case TEAM_TIMES_LV:
            case TEAM_TIMES_LV_ONLY:
            case TEAM_LV_ONLY:
                // On team login modes, logout is dimmed and disabled while a session still needs
                // resuming, and it is hidden in high priority mode.
                if (!getApplicationData().needsSessionResume()) {
                    logout.getIcon().mutate().setAlpha(255);
                    logout.setEnabled(true);
                } else {
                    logout.getIcon().mutate().setAlpha(70);
                    logout.setEnabled(false);
                }
                logout.setVisible(!mblnHighPriorityMode);
                break;
            default:
                logout.setVisible(false);
                break;
        }

        // Action: Save Audit
        cAuditSessionWrapper oAuditSession = this.getApplicationData().getCurrentAuditSession(this.getApplicationContext());
        MenuItem save = oMenu.findItem(R.id.action_save);
        save.setVisible(
                !mblnHighPriorityMode &&
                        (oAuditSession != null) &&
                        oAuditSession.isSaved() &&
                        (oAuditSession.hasNonDraftQsr(this.getApplicationContext()))
        );
        // This counter tracks how many actions have already been promoted to the main bar. Later
        // sections check it against 1 or 2 to decide between the "main" variant of an item and its
        // overflow variant. For example, if save and HP are both visible, the count is 2 and
        // search falls to the overflow item.
        int nLimitedMenuItemCount = (save.isVisible() ? 1 : 0);

        // Action: Add Schedule && Edit Schedule
        MenuItem add_schedule = oMenu.findItem(R.id.action_add_schedule);
        MenuItem edit_schedule = oMenu.findItem(R.id.action_edit_schedule);

        if (
                (oAuditSession != null) &&
                        !mblnHighPriorityMode &&
                        getApplicationData().getIsAddingEditingSchedulesAllowed() &&
                        getApplicationData().getIsLocationEditAllowed() &&
                        mHasSelectedSite() &&
                        mHasSelectedTeam()
                ) {
            // The selected team is dereferenced directly. This is reached only after
            // mHasSelectedTeam() passes in the condition above.
            switch (oAuditSession.getSelectedTeam(this.getApplicationContext()).Teamtype) {
                case SERVICETRACAUDIT:
                case SERVICETRACAUDIT_HELPDESK:
                    add_schedule.setVisible(true);
                    edit_schedule.setVisible(true);
                    break;
                default:
                    add_schedule.setVisible(false);
                    edit_schedule.setVisible(false);
                    break;
            }

            // if on TV then hide edit schedule
            if (mIsOnTV()) {
                edit_schedule.setVisible(false);
                add_schedule.setVisible(true);
            } else if (
                    (mGetTabTypeLV() != null) &&
                            (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kAUDITS)
                    ) {
                add_schedule.setVisible(false);
                edit_schedule.setVisible(false);
            }

        } else {
            add_schedule.setVisible(false);
            edit_schedule.setVisible(false);
        }


        // Action: Add Location && Edit Location
        if (!mIsOnTV()) {
            oMenu.findItem(R.id.action_add_location).setVisible(false);
            oMenu.findItem(R.id.action_edit_location).setVisible(false);
        } else if (!getApplicationData().getIsLocationEditAllowed()) {
            oMenu.findItem(R.id.action_add_location).setVisible(false);
            oMenu.findItem(R.id.action_edit_location).setVisible(false);
        } else if (this.mHasSelectedSite()) {
            oMenu.findItem(R.id.action_edit_location).setVisible(true);
            oMenu.findItem(R.id.action_add_location).setVisible(true);
        } else {
            // With no selected site, edit location is always hidden at the end of this branch, so
            // the first assignment here has no lasting effect. Add location stays at whatever
            // visibility the menu already had when a parent site exists, and is hidden otherwise.
            if (this.moSitesListAdapter != null && this.moSitesListAdapter.getParentSite() != null) {
                oMenu.findItem(R.id.action_edit_location).setVisible(true);
            } else {
                oMenu.findItem(R.id.action_add_location).setVisible(false);
            }
            oMenu.findItem(R.id.action_edit_location).setVisible(false);
        }

        // Tag Issue
        MenuItem oTagIssue = oMenu.findItem(R.id.action_tag_issue);
        if (mIsOnTV() && getApplicationData().getIsUserProofOfPresence()) {
            oTagIssue.setVisible(mblnTagIssueEnabled);
        } else {
            oTagIssue.setVisible(false);
        }

        // HP Task Button
        MenuItem oHP = oMenu.findItem(R.id.action_hptask);
        oHP.setVisible(
                !mblnHighPriorityMode && ShowHPicon
        );
        // The HP icon counts toward the promoted limit only when it is actually visible.
        nLimitedMenuItemCount += (oHP.isVisible() ? 1 : 0);

        boolean bHelpDeskFullAccess = cApplicationData.sharedApplicationData(getApplicationContext()).getIsHelpDeskAllowed();
        boolean bAuditFullAccess = cApplicationData.sharedApplicationData(getApplicationContext()).getIsAuditAllowed();

        // Action: Search Main
        MenuItem search_main = oMenu.findItem(R.id.action_search_main);
        MenuItem search = oMenu.findItem(R.id.action_search);
        if (!mIsOnTV() && !bHelpDeskFullAccess) {
            search.setVisible(false);
            search_main.setVisible(false);
        } else if (nLimitedMenuItemCount < 2) {
            search_main.setVisible(
                    (mIsOnTV()) ||
                            (oAuditSession == null) ||
                            !oAuditSession.isSaved()
            );
            search.setVisible(false);
            nLimitedMenuItemCount += (search_main.isVisible() ? 1 : 0);
        } else {
            if (mIsOnTV()) {
                search.setTitle("Search Sites");
            } else {
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                    search.setTitle("Search Jobs");
                } else {
                    search.setTitle("Search Tasks");
                }
            }
            search_main.setVisible(false);
            search.setVisible(
                    (mIsOnTV()) ||
                            (oAuditSession == null) ||
                            !oAuditSession.isSaved()
            );
        }

        // Action: Delete Tag
        boolean blnDeleteTag = mIsOnTV() &&
                getApplicationData().getIsEditingTagsAllowed() &&
                this.mHasSelectedSite() &&
                (this.mGetSelectedSite().Tag != null) &&
                (!TextUtils.isEmpty(this.mGetSelectedSite().Tag.Scancode));
        oMenu.findItem(R.id.action_delete_tag).setVisible(blnDeleteTag);

        // Action: Info
        oMenu.findItem(R.id.action_info).setVisible(true);

        // Action: Level Filter Main
        MenuItem level_filter_main = oMenu.findItem(R.id.action_level_filter_main);
        if (cSyncAgentSettings.getHideLevelFilter(getApplicationContext())) {
            level_filter_main.setVisible(false);
        } else if (!mblnHighPriorityMode && !mIsOnTV() && (nLimitedMenuItemCount <= 1)) {
            level_filter_main.setVisible(!save.isVisible());
            nLimitedMenuItemCount++;
        } else {
            level_filter_main.setVisible(false);
        }

        // Action: Level Filter
        MenuItem level_filter = oMenu.findItem(R.id.action_level_filter);
        if (cSyncAgentSettings.getHideLevelFilter(getApplicationContext())) {
            level_filter.setVisible(false);
        } else if (!mblnHighPriorityMode && !mIsOnTV() && !level_filter_main.isVisible()) {
            level_filter.setVisible(true);
        } else {
            level_filter.setVisible(false);
        }

        // Action: Level Filter Icon
        switch (this.getApplicationData().getLevelFilter()) {
            case 0:
                level_filter.setIcon(R.drawable.ic_filter_off);
                level_filter_main.setIcon(R.drawable.ic_filter_off);
                break;
            case 1:
                level_filter.setIcon(R.drawable.ic_filter_on1);
                level_filter_main.setIcon(R.drawable.ic_filter_on1);
                break;
            case 2:
                level_filter.setIcon(R.drawable.ic_filter_on2);
                level_filter_main.setIcon(R.drawable.ic_filter_on2);
                break;
            case 3:
                level_filter.setIcon(R.drawable.ic_filter_on3);
                level_filter_main.setIcon(R.drawable.ic_filter_on3);
                break;
            case 4:
                level_filter.setIcon(R.drawable.ic_filter_on4);
                level_filter_main.setIcon(R.drawable.ic_filter_on4);
                break;
        }

        // Action: Job Filter
        MenuItem job_filter = oMenu.findItem(R.id.action_job_filter);
        if (!cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
            job_filter.setTitle("Filter Tasks");
        }
        if (cSyncAgentSettings.getHideJobFilter(getApplicationContext())) {
            job_filter.setVisible(false);
        } else if (
                bHelpDeskFullAccess && (
                        (this.mGetTabTypeLV() == null) || (this.mGetTabTypeLV().getEnumID() <= cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID())
                )
                ) {
            if (mblnHighPriorityMode || mIsOnTV()) {
                job_filter.setVisible(false);
            } else {
                job_filter.setVisible(true);
            }
        } else {
            job_filter.setVisible(false);
        }

        // Action: Job Filter Icon
        if (job_filter.isVisible()) {
            // Values outside 0 to 3 leave the icon unchanged.
            switch (this.getApplicationData().getJobFilter()) {
                case 0:
                    job_filter.setIcon(R.drawable.ic_case_and_sa);
                    break;
                case 1:
                    job_filter.setIcon(R.drawable.ic_case);
                    break;
                case 2:
                    job_filter.setIcon(R.drawable.ic_clock);
                    break;
                case 3:
                    job_filter.setIcon(R.drawable.ic_assignedto);
                    break;
            }
        }

        // Action: Times Filter
        MenuItem times_filter = oMenu.findItem(R.id.action_times_filter);
        MenuItem times_filter_main = oMenu.findItem(R.id.action_times_filter_main);
        if (cSyncAgentSettings.getHideTimeFilter(getApplicationContext())) {
            times_filter.setVisible(false);
            times_filter_main.setVisible(false);
        } else if (!mblnHighPriorityMode && !mIsOnTV()) {

            // The main times filter takes a promoted slot only while fewer than two are used;
            // otherwise it drops to the overflow item.
            if (nLimitedMenuItemCount < 2) {
                times_filter_main.setVisible(true);
                times_filter.setVisible(false);
                nLimitedMenuItemCount++;
            } else {
                times_filter.setVisible(true);
                times_filter_main.setVisible(false);
            }

            // Action: Times Filter Icon
            if ((this.getApplicationData().getTimeFilterStartTime() != null) && (this.getApplicationData().getTimeFilterEndTime() != null)) {
                times_filter.setIcon(R.drawable.ic_times_filter_on);
                times_filter_main.setIcon(R.drawable.ic_times_filter_on);
            } else {
                times_filter.setIcon(R.drawable.ic_times_filter_off);
                times_filter_main.setIcon(R.drawable.ic_times_filter_off);
            }
        } else {
            times_filter.setVisible(false);
            times_filter_main.setVisible(false);
        }

        // Action: Sort
        MenuItem sort = oMenu.findItem(R.id.action_sort);
        MenuItem sort_als = oMenu.findItem(R.id.action_sort_als);
        if (!cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
            sort.setTitle("Sort Tasks");
        }
        if (this.mIsOnTV()) {
            sort.setVisible(false);
            sort_als.setVisible(false);
        } else {
            // This switch throws if mGetTabTypeLV() returns null, unlike the other sections, which
            // guard against null.
            switch (this.mGetTabTypeLV()) {
                case kHIGH_PRIORITY:
                case kTASKS:
                    sort.setVisible(true);
                    sort_als.setVisible(false);
                    break;
                case kAUDITS:
                    sort_als.setVisible(true);
                    sort.setVisible(false);
                    break;
                default:
                    sort.setVisible(false);
                    sort_als.setVisible(false);
                    break;
            }
        }

        // Action: Scan Tag && Scan Tag Main
        MenuItem scan_tag = oMenu.findItem(R.id.action_scan_tag);
        MenuItem scan_tag_main = oMenu.findItem(R.id.action_scan_tag_main);
        // When scanning is allowed, exactly one of the two scan items stays as set by the menu.
        // The overflow item is kept once more than one slot is already used, and the main item is
        // kept otherwise.
        if (!getShowBarcodeScanButton(getApplicationContext()) || !mIsOnTV() || mblnHighPriorityMode) {
            scan_tag_main.setVisible(false);
            scan_tag.setVisible(false);
        } else if (nLimitedMenuItemCount > 1) {
            scan_tag_main.setVisible(false);
        } else {
            scan_tag.setVisible(false);
        }

        // Action: Add Case
        MenuItem oAddCase = oMenu.findItem(R.id.action_add_case);
        if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
            oAddCase.setTitle(R.string.add_rjob_title);
        }
        // The setting gives the default, but help desk access on TV forces the item visible.
        // Without help desk access, or on a tab past kTASKS, the item is forced hidden.
        oAddCase.setVisible(getShowAddCaseButton(getApplicationContext()));
        if (bHelpDeskFullAccess && mIsOnTV()) {
            oAddCase.setVisible(true);
        } else if (
                !(
                        bHelpDeskFullAccess &&
                                (
                                        (this.mGetTabTypeLV() == null) ||
                                                (this.mGetTabTypeLV().getEnumID() <= cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID())
                                )
                )
                ) {
            oAddCase.setVisible(false);
        }

        //  Action: Reset Tree
        MenuItem reset_tree = oMenu.findItem(R.id.action_resettree);

        // Hidden when not on TV, when there is no adapter, or when the list is already at level 0
        // with no selected site. The adapter null check inside the last group is redundant after
        // the earlier null test, but it leaves the meaning unchanged.
        if (
                !mIsOnTV() ||
                        (this.moSitesListAdapter == null) ||
                        (
                                (this.moSitesListAdapter != null) &&
                                        (this.moSitesListAdapter.getLevel() == 0) &&
                                        !this.mHasSelectedSite())
                ) {
            reset_tree.setVisible(false);
        } else {
            reset_tree.setVisible(true);
        }

        //    Action : Report Access Denied
        MenuItem access_denied = oMenu.findItem(R.id.action_access_denied);
        if (!cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext()) || !cSyncAgentSettings.getEnableAccessDenied(getApplicationContext())) {
            access_denied.setVisible(false);
        } else if (
                (!getApplicationData().getIsAuditAllowed()) || (
                        !mIsOnTV() && !((this.mGetTabTypeLV() != null) && (this.mGetTabTypeLV() == cLVFragment.eTabTypeEnumerator.kAUDITS))
                )
                ) {
            access_denied.setVisible(false);
        } else {
            access_denied.setVisible(true);
        }

        // ALS Filter
        MenuItem oALSFilter = oMenu.findItem(R.id.action_als_filter);
        // Because && binds tighter than ||, the item is hidden when audit access is missing, or
        // when a tab other than audits is shown.
        if (!(bAuditFullAccess) || (mGetTabTypeLV() != null) && (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kAUDITS)) {
            oALSFilter.setVisible(false);
        } else {
            if (mIsOnTV()) {
                oALSFilter.setVisible(false);
            } else if (!cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext()) ||
                    (cSyncAgentSettings.getShowRedoButton(getApplicationContext()) <= 0)) {
                oALSFilter.setVisible(false);    // Only install 18.2 or above shows the filter
            } else {
                oALSFilter.setVisible(true);
            }
        }

        // Action: ALS Filter Icon
        if (oALSFilter.isVisible()) {
            // Values other than 0 and 1 leave the icon unchanged.
            switch (this.getApplicationData().getAlsFilter()) {
                case 0:
                    oALSFilter.setIcon(R.drawable.ic_home_audits);
                    break;
                case 1:
                    oALSFilter.setIcon(R.drawable.ic_audits_redo_);
                    break;
            }
        }
        // Sub menu command to display key rings management
        MenuItem oLowMemoryOverride = oMenu.findItem(R.id.action_keys_management);
        if ((this.getApplicationData().getIsHelpdeskKeyUser()) && this.getShowKeyringsOption()) {
            oLowMemoryOverride.setVisible(true);
        } else {
            oLowMemoryOverride.setVisible(false);
        }

    }

    private boolean getShowKeyringsOption() {
        boolean blnResult = false;
        Cursor oCursor = null;
        String[] oInternalPaths;
        cSite oCurrentSite;
        ArrayList<String> oInternalpathList = new ArrayList<>();
        try {
            // This dereferences the current audit session without a null check; a missing session
            // throws and is absorbed by the catch below.
            oCurrentSite = this.getApplicationData().getCurrentAuditSession(this.getApplicationContext()).getSelectedLocation(this.getApplicationContext());
            // The user id is always the first query argument, followed by the selected location's
            // path and then its parent paths, in that order.
            oInternalpathList.add(this.getApplicationData().getUserId().toString());
            if (oCurrentSite != null) {
                oInternalpathList.add(oCurrentSite.Internalpath);
                ArrayList<String> oParentInternalPath = mGetSiteParentInternalPaths(getApplicationContext(), oCurrentSite.getLocationid());
                if (oParentInternalPath != null && oParentInternalPath.size() > 0) {
                    oInternalpathList.addAll(oParentInternalPath);
                }
            }
            oInternalPaths = oInternalpathList.toArray(new String[oInternalpathList.size()]);
            oCursor = cDatabaseManager.getInstance().query("query_key_ring_items", null, null, oInternalPaths, null, this.getApplicationContext());
            // The result is true only when the query returns two or more rows; a single row still
            // gives false.
            if ((oCursor != null) && (oCursor.getCount() > 1)) {
                blnResult = true;
            }
        } catch (Exception oEx) {
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return blnResult;
    }

    private boolean getShowBarcodeScanButton(Context oContext) {
        return cSyncAgentSettings.getShowBarcodeScanButton(oContext.getApplicationContext());
    }

    private static Boolean getShowAddCaseButton(Context oContext) {
        return cSyncAgentSettings.getShowAddCaseButton(oContext.getApplicationContext());
    }

    private void mResumeCurrentSessionHP() throws Exception {
        // The flag is cleared first, so it ends true only when this call switches to the high
        // priority view.
        this.mblnResumeCurrentSessionHP = false;
        cApplicationData oAppData = cApplicationData.sharedApplicationData(this.getApplicationContext());
        if (oAppData.getCurrentAuditSession(this.getApplicationContext()) != null) {
            if (oAppData.getCurrentAuditSession(this.getApplicationContext()).isSaved()) {
                // For saved sessions, only help desk task modes can trigger the high priority
                // view; other modes fall through without a default branch.
                switch (oAppData.getCurrentAuditSession(this.getApplicationContext()).AuditMode) {
                    case TASKUPDATE_CASE:
                    case TASKUPDATE_SA:
                        // only interested in help desk tasks
                        if (oAppData.getCurrentAuditSession(this.getApplicationContext()).IsHighPriority && !this.mblnHighPriorityMode) {
                            // go into hp view
                            this.gotoHelpdeskHighPriority();
                            this.mblnResumeCurrentSessionHP = true;
                        }
                        break;
                }
            } else {
                if (oAppData.getCurrentAuditSession(this.getApplicationContext()).isTaskOpen()) {
                    if (oAppData.getCurrentAuditSession(this.getApplicationContext()).IsHighPriority && !this.mblnHighPriorityMode) {
                        // go into hp view
                        this.gotoHelpdeskHighPriority();
                        this.mblnResumeCurrentSessionHP = true;
                    }
                }
            }
            // When the session was not routed to the high priority view, an open task marks this
            // as a resume if it is either saved or high priority. mblnIsResumeTask is only ever
            // set here, never cleared.
            if (!this.mblnResumeCurrentSessionHP) {
                // if we have a current session check if it needs to be resumed
                cAuditSessionWrapper oAudit = this.getApplicationData().getCurrentAuditSession(this.getApplicationContext());
                // if audit is saved then it is a resume audit session
                if (oAudit.isSaved() && oAudit.isTaskOpen()) {
                    this.mblnIsResumeTask = true;
                }
                if (oAudit.IsHighPriority && oAudit.isTaskOpen()) {
                    this.mblnIsResumeTask = true;
                }
            }
        }
    }

}
