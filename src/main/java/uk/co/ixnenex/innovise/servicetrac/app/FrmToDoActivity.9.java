package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cSampleAuditPeriod;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * ToDo List activity class.
 */
public class FrmToDoActivity extends aFrmNfcActivity
implements
        cTeamSelectionDialogFragment.iTeamSelectionListener,
        cLevelFilterDialogFragment.iLevelFilterListener,
        cTimesFilterDialogFragment.iTimesFilterListener,
        BubbleDialog.ShowListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cTagIssueDialogFragment.iTagIssueListener
{

    //local id of the currently selected site, used to find its parents' internal paths
    private UUID UUIDCurrentLocId;
    private ViewPager mViewPager;
    private cLVPagerAdapter mLVAdapter;
    private cSite moCurrentSite;
    //adapter of the sites list
    cSitesListAdapter moSitesListAdapter = null;
    //floating action button for sample audit
    private FloatingActionButton mfabActionButton;
    //variable to determine whether the tapped sample audit requires multiple completions within a single audit
    private boolean mstrDoSampleAuditsInSingleSession=false;
    //variable to hold sample audit count
    private int mIntSamAuditCount=0;
    //variable to hold the complete Internalpath
    private String mstrRootInternalPath;
    //internal path of the level the sample audit count came from
    private String mstrCounterParentInternalPath;
    private TabLayout mTabLayout;
    private boolean mblnHighPriorityMode = false;
    int mintHighPriorityTaskCount = 0;

    //==============================================================================================
    /**
     * Build the LV tabs for the current team and permissions, keeping the current tab selected where possible.
     * @throws Exception In the event of an error
     */
    private void mSetupLVTabs() throws Exception
    {
        // With a session but no selected team, only the tasks tab can appear (tasks stay on,
        // sample audits stay off); without any session, the audit and adhoc tabs are allowed
        // instead.
        boolean bShowTasks = true;
        boolean bShowSampleAudits = false;

        // Determine the current tab type
        final cLVFragment.eTabTypeEnumerator enumCurrentTabType= mGetTabTypeLV();

        // Get the application data, and bail out if we can't get it
        cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
        // Without application data the existing adapter and tabs are left exactly as they were.
        if (oAppData == null)
            return;

        // Calculate how many tabs we are to display and establish the adapter
        final ArrayList<cLVFragment.eTabTypeEnumerator> enumTabTypes = new ArrayList<>();

        cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());
        if (oAuditSession != null) {
            cTeam oTeam = oAuditSession.getSelectedTeam(getApplicationContext());
            if (oTeam != null) {
                // Helpdesk teams get tasks only, audit teams get sample audits only, and every
                // other team type keeps tasks on and also gets sample audits.
                switch (oTeam.Teamtype) {
                    case SERVICETRACHELPDESK:
                        bShowTasks = true;
                        break;
                    case SERVICETRACAUDIT:
                        bShowTasks = false;
                        bShowSampleAudits = true;
                        break;
                    default:
                        bShowSampleAudits = true;
                        break;
                }
            }
        } else {
            bShowSampleAudits = true;
        }

        if (oAppData.getIsHelpDeskAllowed()) {
            // The high priority tab shows in high priority mode, or when there are high priority
            // tasks and the current session has not been saved; in high priority mode it is the
            // only tab that can be added.
            if ((this.mblnHighPriorityMode || (mintHighPriorityTaskCount > 0)) &&
                    (this.mblnHighPriorityMode || !oAppData.getCurrentAuditSession(getApplicationContext()).isSaved())) {
                enumTabTypes.add(cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY);
            }
        }

        // The tasks tab needs helpdesk permission, an unsaved current session and a team type that
        // shows tasks.
        if (!this.mblnHighPriorityMode){
            if (oAppData.getIsHelpDeskAllowed()
                    && (oAppData.getCurrentAuditSession(getApplicationContext()) != null)
                    && !oAppData.getCurrentAuditSession(getApplicationContext()).isSaved()
                    && bShowTasks)
                enumTabTypes.add(cLVFragment.eTabTypeEnumerator.kTASKS);
        }

        if (!this.mblnHighPriorityMode){
            if (oAppData.getIsAuditAllowed()) {
                if (bShowSampleAudits) {
                    enumTabTypes.add(cLVFragment.eTabTypeEnumerator.kAUDITS);
                }
            }
        }

        if (!this.mblnHighPriorityMode) {
            if (oAppData.getIsAdhocAllowed()) {
                if (bShowSampleAudits) {
                    enumTabTypes.add(cLVFragment.eTabTypeEnumerator.kADHOC);
                }
            }
        }

        // Tab order follows the order in which types were added: high priority, tasks, audits,
        // adhoc.
        mLVAdapter = new cLVPagerAdapter(getSupportFragmentManager(), enumTabTypes);
        mViewPager = findViewById(R.id.viewpager);
        // The listener is removed before the new adapter is attached and added back afterwards, so
        // it is registered once however often the tabs are rebuilt and does not react to the
        // adapter swap.
        mViewPager.removeOnPageChangeListener(mPageChangeListener);
        mViewPager.setAdapter(mLVAdapter);

        mTabLayout = findViewById(R.id.tablayout);
        // Set the page result count for all the available tabs to zero which is the default value
        for (cLVFragment.eTabTypeEnumerator oEnumerator : enumTabTypes) {
            // Counts are reset before the tab layout is bound, so every tab title starts from a
            // count of zero.
            mLVAdapter.setPageResultCount(this, oEnumerator, 0);
        }
        mTabLayout.setupWithViewPager(mViewPager);

        // Set the page change listener for the view pager
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        // Select the tab we were previously on if possible as the tabs will have changed as we
        // have loaded data above
        if (enumCurrentTabType != null) {
            try
            {
                // The previous tab is reselected only if it still exists in the new tab set; a tab
                // type that is no longer offered leaves the pager on whatever page the new adapter
                // shows first. Any failure here is ignored so that the rebuild itself still counts
                // as done.
                if (mViewPager != null && mLVAdapter != null && (mLVAdapter.getTabs() != null) && mLVAdapter.getTabs().contains(enumCurrentTabType)) {
                    if (mGetTabTypeLV() != enumCurrentTabType)
                        SelectLvTab(enumCurrentTabType, false);
                }
            } catch (Exception oEx) {
            }
        }
    }

    private void mUpdateTabTitles() {
        if (mTabLayout != null) {
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                // This assumes the tab layout and the adapter have the same number of pages,
                // because titles are taken from the adapter by position.
                tab.setText(mLVAdapter.getPageTitle(i));
            }
        }
    }


    /**
     * Returns the internal paths of all ancestors, root first, without the location itself; an
     * unknown or null id gives an empty list.
     */
    private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception {
        /**
         * Function to get internal paths for all the selected site's parents
         * @param oContext the context used to load the locations
         * @param oLocationId is the location GUID we are checking for
         * @ returns the list object with internal paths of the parents
         */

        ArrayList<String> mstrInternalPath = new ArrayList<>();
        cLocation oLoc;

        // If no location id, bail out
        if (oLocationId == null)
            return mstrInternalPath;

        // Load the location for the specified location id
        oLoc = cLocation.Load(oLocationId, oContext);
        if (oLoc == null)
            return mstrInternalPath;
        // The walk stops at a null parent, at the empty UUID, or at a parent that cannot be
        // loaded. For a chain Root > Area > Site starting at Site, Area is added first and Root is
        // then inserted in front of it, giving [Root path, Area path].
        while (oLoc != null && oLoc.Parent != null && !oLoc.Parent.equals(aDatabaseTable.kEMPTY_UUID)) {
            oLoc = cLocation.Load(oLoc.Parent, oContext);
            if (oLoc != null) {
                mstrInternalPath.add(0, oLoc.Internalpath);
            }
        }
        return mstrInternalPath;
    }

    public int GetSampleAuditPeriodCount(Context oContext, String strLocID, String aTeamID, boolean bCompleted)
    {
        /**
         * Function to get the number of sample audit periods that haven't been done or completed.
         * @param oContext the context used for the query
         * @param strLocID is the internal path of the location we are checking for
         * @param aTeamID is the selected team's id
         * @param bCompleted variable to determine whether to count the completed sample audit periods
         * @ returns the int count
         */

        int intSAPCount = 0;
        Cursor oCursor = null;
        ArrayList<String> listSelectionArgs;
        String[] asSelectionArgs;
        cDatabaseManager oDbManager;
        // A null selection leaves the query unqualified, so periods are counted whatever their
        // completion state.
        String mstrCompleted = null;//no sample audit status qualifier by default

        //don't waste time
        if(TextUtils.isEmpty(strLocID))
            return intSAPCount;

        //don't waste time
        if(TextUtils.isEmpty(aTeamID))
            return intSAPCount;

        try
        {
            //qualify the query for completed sample audit periods when asked to
            if(bCompleted)
                mstrCompleted = getString(R.string.CheckForCompleted);

            // Get a database manager to handle things, and set up the arguments we need for the query
            oDbManager = cDatabaseManager.getInstance();
            listSelectionArgs = new ArrayList<>();
            listSelectionArgs.add(strLocID);
            listSelectionArgs.add(aTeamID.toString());

            // Selection arguments are positional: location path, then team id, then every ancestor
            // path of the current site. The same order is built in all three sample audit queries.
            if (UUIDCurrentLocId != null) {
                ArrayList<String> mstrInternalPath = mGetSiteParentInternalPaths(oContext, UUIDCurrentLocId);
                if (mstrInternalPath != null && mstrInternalPath.size() > 0) {
                    listSelectionArgs.addAll(mstrInternalPath);
                }
            }
            asSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);

            // Run the query
            oCursor = oDbManager.query("query_sampleauditperiod_count", null, mstrCompleted, asSelectionArgs, null, oContext);
            // No rows gives 0, and the counter path and single session flag keep their previous
            // values.
            if ((oCursor == null) || (oCursor.getCount() == 0)) {
                return 0;
            }
            // Only the first row is read. Besides returning the sum, it records which level the
            // count came from and whether that period must be done in a single session, and both
            // are used later by the reminder popup and the counter badge.
            oCursor.moveToNext();
            intSAPCount = oCursor.getInt(oCursor.getColumnIndex("SUM(result)"));
            mstrCounterParentInternalPath = oCursor.getString(oCursor.getColumnIndex("inno_internalpath"));
            mstrDoSampleAuditsInSingleSession = cSampleAuditPeriod.eSampleAuditBehaviourEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndex("inno_sampleauditbehaviour"))).equals(cSampleAuditPeriod.eSampleAuditBehaviourEnumerator.PERFORM_WITHIN_SINGLE_AUDIT_SESSION);
            oCursor.close();
            return intSAPCount;
        }
        catch (Exception oEx)
        {
            // On any failure the count gathered so far is returned, which is 0 unless the sum was
            // already read.
            if(oCursor != null)
                oCursor.close();
            return intSAPCount;
        }
        finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    public String GetSampleAuditPeriods(Context oContext, String strLocID, String aTeamID, boolean mstrCompletedVal) {
        //Build a text listing of the sample audit periods for the location and team
        String mstrCompleted = null;
        StringBuilder mstrSampleAuditPeriods = new StringBuilder();
        ArrayList<String> listSelectionArgs;
        String[] asSelectionArgs;
        cDatabaseManager oDbManager;
        Cursor mobjCursor = null;


        //don't waste time
        if (TextUtils.isEmpty(strLocID))
            return mstrSampleAuditPeriods.toString();

        //don't waste time
        if (TextUtils.isEmpty(aTeamID))
            return mstrSampleAuditPeriods.toString();


        try {

            if (mstrCompletedVal)
                mstrCompleted = getString(R.string.CheckForCompleted);

            // Get a database manager to handle things, and set up the arguments we need for the query
            oDbManager = cDatabaseManager.getInstance();

            listSelectionArgs = new ArrayList<>();
            listSelectionArgs.add(strLocID);
            listSelectionArgs.add(aTeamID.toString());

            if (UUIDCurrentLocId != null) {
                ArrayList<String> mstrInternalPath = mGetSiteParentInternalPaths(oContext, UUIDCurrentLocId);
                if (mstrInternalPath != null && mstrInternalPath.size() > 0) {
                    listSelectionArgs.addAll(mstrInternalPath);
                }
            }
            asSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);

            // Run the query
            mobjCursor = oDbManager.query("query_sampleauditperiod", null, mstrCompleted, asSelectionArgs, null, oContext);
            if ((mobjCursor == null) || (mobjCursor.getCount() == 0)) {

                return mstrSampleAuditPeriods.toString();
            }

            //get the index columns of the database
            int intSampleAuditPeriodName = mobjCursor.getColumnIndex("inno_name");
            int intEndDate = mobjCursor.getColumnIndex("inno_enddate");
            int intTargetAuditCount = mobjCursor.getColumnIndex("inno_targetauditcount");
            int intAuditCount = mobjCursor.getColumnIndex("inno_auditcount");

            // Due dates are shown in the device locale as day-month-two digit year and 24 hour
            // time.
            SimpleDateFormat sdfToDate = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault());
            //setup table headers
            if (mstrCompletedVal)
                mstrSampleAuditPeriods.append("Sample Audits Completed");
            else
                mstrSampleAuditPeriods.append("Sample Audits Remaining");
            mstrSampleAuditPeriods.append("\n");
            mstrSampleAuditPeriods.append("\n");

            mobjCursor.moveToFirst();
            while (!mobjCursor.isAfterLast()) {
                // Each period becomes a block of its name, "done out of target completed" and its
                // due date, separated by blank lines under a two line header.
                String strEndDate = sdfToDate.format(aDatabaseTable.mStringToDate(mobjCursor.getString(intEndDate)));
                //loop through all the sample audits and append them to the table
                mstrSampleAuditPeriods.append("\n");
                mstrSampleAuditPeriods.append(mobjCursor.getString(intSampleAuditPeriodName));
                mstrSampleAuditPeriods.append("\n");
                mstrSampleAuditPeriods.append(mobjCursor.getInt(intAuditCount));
                mstrSampleAuditPeriods.append(" out of ").append(mobjCursor.getInt(intTargetAuditCount));
                mstrSampleAuditPeriods.append(" completed");
                mstrSampleAuditPeriods.append("\n");
                mstrSampleAuditPeriods.append("Due: ").append( strEndDate);
                mstrSampleAuditPeriods.append("\n");
                mobjCursor.moveToNext();
            }
            //close the cursor to avoid memory leak
            mobjCursor.close();


            return mstrSampleAuditPeriods.toString();
        } catch (Exception oEx) {
            if(mobjCursor != null)
                mobjCursor.close();
            return mstrSampleAuditPeriods.toString();
        }
        finally {
            if (mobjCursor != null) {
                mobjCursor.close();
            }
        }
    }

    //method to get the sum total of audits done and the targeted audits
    public String[] GetSampleAuditsDoneAndTarget(Context oContext, String strLocID, String aTeamID, boolean mstrCompletedVal)
    {
        /**
         * Function to get the sum total of audit counts and their targets in order to determine if the sample audit sessions have requirements that can be accumulated
         * @param oContext the context used for the query
         * @param strLocID is the internal path of the location we are checking for
         * @param aTeamID is the selected team's id
         * @param mstrCompletedVal variable to determine whether to get the completed sample audit periods
         * @ returns the string[5] array: done, target, names, completion message, single session message
         */

        String mstrCompleted = null;
        ArrayList<String> listSelectionArgs;
        String[] asSelectionArgs;
        cDatabaseManager oDbManager;
        Cursor mobjCursor = null;

        //don't waste time
        if(TextUtils.isEmpty(strLocID))
            return null;

        //don't waste time
        if(TextUtils.isEmpty(aTeamID))
            return null;

        //variables for matching current values and those of the database
        int intAuditCount = 0 , intAuditTarget= 0, intAuditCountExtraSession = 0, intAuditTargetExtraSession= 0;
        // The result is null when the path or team is empty or when no rows are found; otherwise
        // it is a five element array.
        boolean mstrSingleSessionSampleAudit = false;
        String[] mArrayRequirements = null;
        String strSampleAuditNames = "";

        try
        {

            if(mstrCompletedVal)
                mstrCompleted = getString(R.string.CheckForCompleted);

            // Get a database manager to handle things, and set up the arguments we need for the query
            oDbManager = cDatabaseManager.getInstance();

            listSelectionArgs = new ArrayList<>();
            listSelectionArgs.add(strLocID);
            listSelectionArgs.add(aTeamID);

            if (UUIDCurrentLocId != null) {
                ArrayList<String> mstrInternalPath = mGetSiteParentInternalPaths(oContext, UUIDCurrentLocId);
                if (mstrInternalPath != null && mstrInternalPath.size() > 0) {
                    listSelectionArgs.addAll(mstrInternalPath);
                }
            }
            asSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);

            //run the query
            mobjCursor = oDbManager.query("query_sampleauditperiod",null, mstrCompleted, asSelectionArgs, null, oContext);
            //if empty or null
            if ((mobjCursor == null) || (mobjCursor.getCount() == 0))
            {

                return null;
            }

            int intAuditCountIndex = mobjCursor.getColumnIndex("inno_targetauditcount");
            int intAuditsIndex = mobjCursor.getColumnIndex("inno_auditcount");
            int inno_sampleauditindex = mobjCursor.getColumnIndex("inno_name");
            // Layout: [0] summed done count, [1] summed target, [2] comma separated names, [3]
            // completion message, [4] single session message. [4] stays null unless some single
            // session period already has audits. For example, single session rows "A" at 2 of 5
            // and "B" at 3 of 3 give "5", "8", "A, B", and the at least one completed message.
            mArrayRequirements = new String[5];
            mArrayRequirements[3] = getString(R.string.todo_samps_nonecompleted);
            //for every matched sample audit
            mobjCursor.moveToFirst();
            do
            {
                mstrSingleSessionSampleAudit = cSampleAuditPeriod.eSampleAuditBehaviourEnumerator.getByEnumID(mobjCursor.getInt(mobjCursor.getColumnIndex("inno_sampleauditbehaviour")))
                        .equals(cSampleAuditPeriod.eSampleAuditBehaviourEnumerator.PERFORM_WITHIN_SINGLE_AUDIT_SESSION);

                intAuditCountExtraSession = mobjCursor.getInt(intAuditsIndex);//current count of the sample audit done
                intAuditTargetExtraSession = mobjCursor.getInt(intAuditCountIndex);//target required for the current sample audit

                //if at least one has reached its target, replace the " none completed" message with the " at least one completed" message
                if(intAuditCountExtraSession>=intAuditTargetExtraSession)
                {
                    mArrayRequirements[3] = getString(R.string.todo_samps_atleastonecompleted);
                }
                //if sample audit behaviour is set to single sample audit session and at least one sample audit is being saved
                if(mstrSingleSessionSampleAudit && mobjCursor.getInt(intAuditsIndex)>0)
                {
                    mArrayRequirements[4] = getString(R.string.todo_samps_singlesessionsampbeingsaved);
                    //sum up the number of audits done
                    intAuditCount = intAuditCount + intAuditCountExtraSession;
                    //sum up the audit targets
                    intAuditTarget = intAuditTarget + intAuditTargetExtraSession;
                    //concatenate names of the needed extra session to be done
                    if(TextUtils.isEmpty(strSampleAuditNames))//first entry
                        strSampleAuditNames = mobjCursor.getString(inno_sampleauditindex);//get the first name
                    else//other entries
                        strSampleAuditNames = strSampleAuditNames + ", " + mobjCursor.getString(inno_sampleauditindex);//get the other names
                }

            }
            while(mobjCursor.moveToNext());

            //update the first position of the string[] to hold sum audit count done so far
            mArrayRequirements[0] = String.valueOf(intAuditCount);
            //update the second position of the string[] to hold sum audit target for the sample audit tapped
            mArrayRequirements[1] = String.valueOf(intAuditTarget);
            //update the third position of the string[] to hold the names of the sample audits
            mArrayRequirements[2] = strSampleAuditNames;

            //close the cursor to prevent memory leak
            mobjCursor.close();
            return mArrayRequirements;
        }
        catch (Exception oEx)
        {
            if(mobjCursor != null)
                mobjCursor.close();
            // After a failure the partly filled array is returned, so some entries may still be
            // null.
            return mArrayRequirements;
        }
        finally {
            if (mobjCursor != null) {
                mobjCursor.close();
            }
        }
    }//end of GetSampleAuditsDoneAndTarget


    private void mUpdateFloatingActionButton() {
        /**
         * Function that handles updating the floatingActionButton
         */

        try {
            //guard against a missing button
            if(mfabActionButton!=null) {
                if (this.mblnHighPriorityMode)
                    mfabActionButton.hide();
                // hide unless we're on tv or on the audits tab
                else if (!mIsOnTV() && mGetTabTypeLV() != null && (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kAUDITS)) {
                    mfabActionButton.hide();
                } else if (cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext()) && getApplicationData() != null && getApplicationData().getIsAuditAllowed()) {

                    int mintSamAuditCompletedCount = 0;
                    // if the siteListAdapter is not null
                    if (moSitesListAdapter != null) {
                        //get the selected site's internal path
                        String strParentLevel = "";
                        // The selected site comes first, then the first root site. Either one also
                        // sets the location whose ancestors widen the count queries.
                        if (moSitesListAdapter.getSelectedSite() != null) {
                            strParentLevel = moSitesListAdapter.getSelectedSite().Internalpath;
                            UUIDCurrentLocId = moSitesListAdapter.getSelectedSite().getLocalId();
                        } else if (moSitesListAdapter.mlstRootSites != null && moSitesListAdapter.mlstRootSites.size() > 0) {
                            strParentLevel = moSitesListAdapter.mlstRootSites.get(0).Internalpath;
                            UUIDCurrentLocId = moSitesListAdapter.mlstRootSites.get(0).getLocalId();
                        }

                        //if the site's internal path is the same as the current value, there is nothing to update
                        if (!TextUtils.isEmpty(strParentLevel) && strParentLevel.equals(mstrRootInternalPath))
                            return;
                        else//update the mstrRootInternalPath with the new value from the strParentLevel
                            mstrRootInternalPath = strParentLevel;
                    }
                    //if RootSite is still null or empty
                    if (TextUtils.isEmpty(mstrRootInternalPath)) {
                        // The current site's path is used only when the sites list gave none.
                        if (moCurrentSite != null)
                            mstrRootInternalPath = moCurrentSite.Internalpath;
                    }

                    //if still null or empty, assume tree root to search for sample audits
                    if (TextUtils.isEmpty(mstrRootInternalPath)) {
                        // This fixed path is used as a last fallback so that a query is always
                        // run.
                        mstrRootInternalPath = "000";
                    }

                    if (!TextUtils.isEmpty(mstrRootInternalPath) && mGetSelectedTeamId() != null)
                        mIntSamAuditCount = GetSampleAuditPeriodCount(getApplicationContext(), mstrRootInternalPath, mGetSelectedTeamId().toString(), false);

                    // The count query must run before these calls, because it sets the single
                    // session flag and the counter source path that they read.
                    if (mIntSamAuditCount > 0) {
                        ShowSampleAuditReminderPopup();
                        ShowSampleAuditCounter(String.valueOf(mIntSamAuditCount));
                    } else {
                        if (!TextUtils.isEmpty(mstrRootInternalPath) && mGetSelectedTeamId() != null)
                            mintSamAuditCompletedCount = GetSampleAuditPeriodCount(getApplicationContext(), mstrRootInternalPath, mGetSelectedTeamId().toString(), true);

                        // A tick is shown when nothing remains but at least one period is
                        // complete; with neither, the button is hidden.
                        if (mintSamAuditCompletedCount > 0)
                            ShowSampleAuditCounter(getString(R.string.TickIcon));
                        else
                            mfabActionButton.hide();
                    }
                } else
                    mfabActionButton.hide();
            }

        }
        catch (Exception oEx)
        {
            // All failures are logged and the button is left in whatever state it had reached.
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mUpdateFloatingActionButton", getApplicationContext(), oEx);
        }
    }

    private void ShowSampleAuditReminderPopup() {
        /**
         * Function to trigger the left side bubble sample audit reminder
         */
        if(mstrDoSampleAuditsInSingleSession)
        {
            try
            {
                mShowSampleAuditBubble();
            }
            catch (Exception mobj)
            {
            }
        }
    }

    private void ShowSampleAuditCounter(String mCountValue) {
        /**
         * Function to show a count badge on the sample audit sync FAB button
         * @param mCountValue to show in the object
         */

        int mIntFontColor = 0;
        //check if the count comes from a level above the currently selected one
        if(mstrCounterParentInternalPath!=null && mstrRootInternalPath!=null && !mstrRootInternalPath.equals(mstrCounterParentInternalPath) && mstrRootInternalPath.contains(mstrCounterParentInternalPath)) {
            mIntFontColor = ContextCompat.getColor(getApplicationContext(), R.color.blue_text);
            mfabActionButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        else
        {
            mfabActionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.blue_text)));
            mIntFontColor = Color.WHITE;
        }
        //set bitmap to fab
        mfabActionButton.setImageBitmap(textAsBitmap(mCountValue, 40, mIntFontColor));
        // The shown value is kept on the button's tag so it can be read back later.
        mfabActionButton.setTag(mCountValue);
        //hide and show again to animate the button
        if(!mfabActionButton.isOrWillBeHidden())
            mfabActionButton.hide();
        mfabActionButton.show();

    }// end method ShowSampleAuditCounter
}
