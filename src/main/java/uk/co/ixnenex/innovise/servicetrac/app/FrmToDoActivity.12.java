package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmToDoActivity extends aFrmNfcActivity implements cTeamSelectionDialogFragment.iTeamSelectionListener,cLevelFilterDialogFragment.iLevelFilterListener,
        cTimesFilterDialogFragment.iTimesFilterListener,
        BubbleDialog.ShowListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cTagIssueDialogFragment.iTagIssueListener

{
    cSitesListAdapter moSitesListAdapter = null;
    private ArrayList<cSite> marrBreadcrumb;
    private cSite moCurrentSite;
    private cLocation moScannedLocation;

    private String mstrTagIssueValue;
    private UUID UUIDCurrentLocId;
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Other Page Settings or Variable Declarations
    //
    private cBreadcrumbListArrayAdapter moBreadcrumbAdapter;
    private boolean mstrDoSampleAuditsInSingleSession = false;
    private Location moLocation = null;
    boolean skipRequestGpsRefresh = false;
    private String mstrRootInternalPath;

    private FloatingActionButton mfabActionButton;

    /**
     * Returns true only when the tag and log are present, a team is selected, the location belongs
     * to that team or its branch, and the team tree contains the location. On a null tag or log it
     * returns false and writes nothing. Otherwise it sets ScanErrorMessage and oScanAuditLog.Info
     * on every path.
     */
    private Boolean mCheckLocationTagForTeam(cTag oTag,cScanauditlog oScanAuditLog,  cLocation oScanLocation, UUID oTeamId) throws Exception {
        Boolean blnReturn = false;

        try{
            if (oTag != null && oScanAuditLog != null) {

                if (cApplicationData.IsEmptyUUID(oTeamId) ) {
                    ScanErrorMessage  = getString(R.string.scanloc_page_locationteam);
                    ScanErrorMessage += "\n" + getString(R.string.no_team_selected);
                    //  set the debug info
                    oScanAuditLog.Info  =  "ERROR INFO: user has not selected a team before scanning tag with code '" + oTag.Scancode + "'";

                } else {

                    //If the team/team childs owns the location. Check for Ownerid
                    boolean blnOwnerShipTeam = oTeamId.equals(oScanLocation.Ownerid);

                    // When the team does not own the location directly, ownership is also granted
                    // if any team in its to-do branch owns it. The loop stops at the first match.
                    if (!blnOwnerShipTeam) {
                        //Get Branch team
                        for ( cTeam oTempTeam : cTeamItem.getTeamBranch(getApplicationContext(), oTeamId,kTEAM_TYPES_TODO,null)) {
                            if(oTempTeam.getTeamid().equals(oScanLocation.Ownerid)) {
                                blnOwnerShipTeam = true;
                                break;
                            }
                        }
                    }
                    if (blnOwnerShipTeam) {
                        String strTeamLocationOverlap = "";

                        //Use the current list adapter if available, it reduces the number of DB Hits.
                        if (moSitesListAdapter != null && moSitesListAdapter.getSelectedTeamId().equals(oTeamId)) {
                            strTeamLocationOverlap = moSitesListAdapter.hasLocation(getApplicationContext(), oScanLocation);
                        } else {
                            cSitesListAdapter oTempSpot = new cSitesListAdapter(null);
                            oTempSpot.SpannerVisible = false;
                            oTempSpot.LoadTeamStatus = false;
                            oTempSpot.CheckForQuestionResults = false;
                            oTempSpot.CheckIsAuditable = false;
                            oTempSpot.TagLookup = false;
                            oTempSpot.Adhoc = false;
                            oTempSpot.TeamTypes = kTEAM_TYPES_TODO;
                            strTeamLocationOverlap = oTempSpot.hasLocation(getApplicationContext(), oScanLocation, oTeamId);
                        }

                        // An empty result means the location sits inside the team's tree. Any
                        // other text means it does not, and the scan is rejected.
                        if (TextUtils.isEmpty(strTeamLocationOverlap)) {
                                blnReturn = true;
                                moScannedLocation = oScanLocation;
                                mstrTagIssueValue = "";
                                ScanErrorMessage = getString(R.string.tag_success_location, oScanLocation.Name);

                            //assign scan audit log
                            cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).setLocationScanAuditLog(oScanAuditLog);
                            //  set the debug info
                            oScanAuditLog.Info = "SUCCESS: Scan audit log saved for location '" + oScanLocation.Name + "'";
                            // Returns early so the later return is reached only on failure paths.
                            return blnReturn;

                        } else {
                            ScanErrorMessage = getString(R.string.tag_error_location_not_in_tree);
                            //  set the debug info
                            oScanAuditLog.Info = "user does not have access to the location assigned to the tag";
                        }

                    } else {

                        cTeam oTeam = cTeam.Load(oScanLocation.Ownerid, getApplicationContext());
                        String  strTeamName;

                        if (oTeam != null) {
                            strTeamName = oTeam.Name;

                        }
                        else {
                            strTeamName = "unknow";
                        }

                        ScanErrorMessage += getString(R.string.scanloc_page_locbelongsto, oScanLocation.Name, strTeamName);
                        //  set the debug info
                        oScanAuditLog.Info = "ERROR INFO: Location '" + oScanLocation.Name +  "' belongs to Team '" + strTeamName + "'";
                    }
                }
            }

        } catch (Exception ex) {
            // Rethrows unchanged, so callers see the original exception.
            throw ex;

        }
        return blnReturn;
    }

    private void mRefreshUIForCurrentSelection() throws Exception {
        // The list is reset to the team root only when no site is selected and a team is chosen.
        // In that case the breadcrumb is emptied too.
        if (moSitesListAdapter != null && moSitesListAdapter.getSelectedSite() == null && mHasSelectedTeam()) {
            moSitesListAdapter.setSelectedTeam(mGetSelectedTeamId(), this, null);
            marrBreadcrumb.clear();
            moBreadcrumbAdapter.notifyDataSetChanged();
        }
        mRefreshTV();
    }


    private void mCollapseSite() throws Exception {

        if (moSitesListAdapter != null)
            moSitesListAdapter.collapse();

        mRefreshTV();
    }

    private void mSelectSite(int intPosition, boolean blnGoToListView) throws Exception {
        // Out-of-range positions change no selection, but the view is still shown or refreshed.
        if (moSitesListAdapter != null && intPosition > -1 && intPosition < moSitesListAdapter.getCount()) {
            cSite oSite = (cSite) moSitesListAdapter.getItem(intPosition);
            if (moSitesListAdapter.getSelectedSite() != oSite)
                moSitesListAdapter.setSelectedSite(oSite);
        }

        if (blnGoToListView)
           mShowLV(); //Drill down into next list

        else
            mRefreshTV();
    }

    private void mExpandSite(int intPosition) throws Exception {

        if (moSitesListAdapter != null && intPosition > -1 && intPosition < moSitesListAdapter.getCount()) {

            // A false result means the site could not be drilled into. It is then selected, and
            // the list view is shown instead.
            if (!moSitesListAdapter.drilldownIntoSite(intPosition, this, moRunnableRefreshTV))
                mSelectSite(intPosition, true);
        }
    }


   //notify the breadcrumb adapter
    private void mUpdateBreadcrumbList() {
        marrBreadcrumb.clear();

        if (moSitesListAdapter != null) {
            moBreadcrumbAdapter.turnOffHighlighting();

            // There is one breadcrumb entry per level of depth. Null entries are skipped, so the
            // list can be shorter than the level.
            for (int intIndex = 0; intIndex < moSitesListAdapter.getLevel(); intIndex++) {
                cSite oTempSite = moSitesListAdapter.getBreadcrumb(intIndex);
                if (oTempSite != null) {
                    marrBreadcrumb.add(oTempSite);
                }
            }
        }
        moBreadcrumbAdapter.notifyDataSetChanged();
    }

    private void mAddToBreadCrumbList()  throws Exception {

        // If the session has no selected location, the last breadcrumb entry becomes the selection
        // and the current site.
        cSite oSite = getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedLocation(getApplicationContext());

        if (oSite == null){
            if (marrBreadcrumb != null &&  marrBreadcrumb.size() > 0){

                oSite =  marrBreadcrumb.get(marrBreadcrumb.size() - 1);

                if (oSite != null){
                    getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(oSite);
                    moCurrentSite = oSite;
                }

            }
        }

        //show the breadcrumb on load
        boolean blnContainsLocation = false;

        if (marrBreadcrumb != null) {

            //load breadcrumb locations if empty
            if (marrBreadcrumb.size() == 0) {
                if (oSite != null && oSite.Parent != null && !cApplicationData.IsEmptyUUID(oSite.Parent)) {
                    cSite oParent = oSite;
                    ArrayList<cSite> lstTempSite = new ArrayList<>();

                    // Walks up the parent chain until a parent is null or the empty UUID. Each
                    // parent is loaded with team status when a team is selected. A parent without
                    // LocationTeamStatus is left out of the list, but the walk still continues
                    // through it. A failed load ends the walk.
                    while (oParent != null && oParent.Parent != null && !oParent.Parent.equals(aDatabaseTable.kEMPTY_UUID)){

                        if (mGetSelectedTeamId() != null) {
                            oParent = cSite.LoadWithTeamStatus(oParent.Parent,mGetSelectedTeamId(),getApplicationContext());
                        } else {
                            oParent = cSite.Load(oParent.Parent, getApplicationContext());
                        }

                        if (oParent != null && oParent.LocationTeamStatus != null) {
                            //Insert below current parent to keep the list order.
                            lstTempSite.add(0, oParent);
                        }
                    }

                    //Add the parent chain of the selected location.
                    marrBreadcrumb.addAll(lstTempSite);

                }
            }

            if (marrBreadcrumb.size() > 0 && oSite != null) {
                // contains() relies on object equality. The local-id check below also catches the
                // same location loaded as a separate object, so it is not added twice.
                if (!marrBreadcrumb.contains(oSite)) {
                    final cSite oSelectedSite = oSite;

                    // Streams need API 24. Older devices use the equivalent loop.
                    if (Build.VERSION.SDK_INT < 24) {
                        for (cSite oBreadcrumb : marrBreadcrumb) {
                            if (oBreadcrumb != null && oBreadcrumb.getLocalId().equals(oSelectedSite.getLocalId())) {
                                blnContainsLocation = true;
                                break;
                            }
                        }
                    } else {
                        blnContainsLocation = marrBreadcrumb.stream().anyMatch(oBreadcrumb -> oBreadcrumb.getLocalId().equals(oSelectedSite.getLocalId()));
                    }

                    if (!blnContainsLocation) {
                        marrBreadcrumb.add(oSite);
                        // Highlights the newly appended entry, which is always the last one.
                        moBreadcrumbAdapter.setSelectedItem(marrBreadcrumb.size() - 1);
                        moBreadcrumbAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //Moving to Audit Report Page
    private void mGoToAuditResultPage(boolean blnDisableBackNav) {

        if (!blnDisableBackNav) {
            try {
                boolean blnFindDraftQRS = false;
                boolean blnShowCustomAlert = false;
                String strAlertMessage = null;

                int intTempQSRCount = getApplicationData().getCurrentAuditSession(getApplicationContext()).getTempQsrCount(getApplicationContext());

                if (intTempQSRCount > 0)
                    blnFindDraftQRS = true;


                if (mGetSelectedTeamId() !=null){
                    int temSampleAuditPeriodscount =  GetSampleAuditPeriodCount(getApplicationContext(), "000",mGetSelectedTeamId().toString(),false);
                    if (temSampleAuditPeriodscount > 0 && mstrDoSampleAuditsInSingleSession)
                        blnShowCustomAlert = true;
                }

                if (blnFindDraftQRS || blnShowCustomAlert) {

                    if (blnShowCustomAlert) {

                        String[] strDoneTarget = GetSampleAuditsDoneAndTarget(getApplicationContext(),"000",mGetSelectedTeamId().toString(),false);

                        // At least five entries are expected: index 0 is the done count, 1 the
                        // target, 2 the location name, and 4 the single-session note. Index 3 is
                        // not read here. Empty counts stay 0.
                        if (strDoneTarget != null && strDoneTarget.length >= 5) {
                            int intDone = 0;
                            int intTarget = 0;
                            if (strDoneTarget[0] != null && !TextUtils.isEmpty(strDoneTarget[0])) {
                                intDone = Integer.parseInt(strDoneTarget[0]);
                            }
                            if (strDoneTarget[1] != null && !TextUtils.isEmpty(strDoneTarget[1])) {
                                intTarget = Integer.parseInt(strDoneTarget[1]);
                            }
                            String locationName = strDoneTarget[2];
                            String strSingleSessionNote = strDoneTarget[4];
                            // Back navigation is disabled only when the note matches the "single
                            // session sample being saved" string exactly.
                            blnDisableBackNav = !TextUtils.isEmpty(strSingleSessionNote) && strSingleSessionNote.equals(getString(R.string.todo_samps_singlesessionsampbeingsaved));

                            // The alert is shown only if some audits are done. For example, done 3
                            // and target 10 gives "Only 3 out of 10 sample audits have been
                            // completed…".
                            blnShowCustomAlert = intDone > 0;
                            if (blnShowCustomAlert) {
                                //   "Only <number of recorded audits> out of <target number of audit questions
                                //  required> for <location to be assessed> have been completed in this audit session.
                                //  <Number of questions required> must be completed in a single audit session"
                                strAlertMessage = "Only " + intDone + " out of " + intTarget + " sample audits have been completed in this audit session for " + locationName + "\n\n" + intTarget + " must to be completed in a single audit session";
                            }
                        } else {
                            blnShowCustomAlert = false;
                            strAlertMessage = null;
                        }
                    }

                    if (blnFindDraftQRS || blnShowCustomAlert) {
                        // Shows the reminder with request code 103 and returns, so the reports
                        // page is not opened from here in this case.
                        getApplicationData().mShowDraftQsrReminder(FrmToDoActivity.this, this, 103, true, blnShowCustomAlert,strAlertMessage,blnDisableBackNav);
                        return;
                    }
                }

            } catch (Exception ex) {
                // fall through to the audit reports page
            }
        }

        //Go To audit reports page
        Intent oIntent = new Intent(FrmToDoActivity.this,FrmAuditReportsActivity.class);
        // Disabling back navigation also forces sign-off. Otherwise the flag is cleared, so a
        // stale value does not carry over.
        if (blnDisableBackNav) {
            cSyncAgentSettings.setMustSignOff(getApplicationContext(), true);
            oIntent.putExtra("DisableBackNav", true);
        } else {
            cSyncAgentSettings.setMustSignOff(getApplicationContext(), false);
        }
        startActivityForResult(oIntent, 103);
    }

    /**
     * intTag picks the content: 101 delete tag, 102 unsaved drafts, 103 sample audit periods, 104
     * geofence. Any other value shows nothing. action is used only by 104.
     */
    private void mShowPopOver(final int intTag, final Integer action) {
        try {


            final Dialog moCustomAlert;
            moCustomAlert = new Dialog(this);
            moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moCustomAlert.setContentView(R.layout.custom_alert);
            moCustomAlert.setCancelable(true);
            moCustomAlert.setCanceledOnTouchOutside(true);

            TextView tvMessage;
            TextView tvExtraMessage2;
            TextView tvExtraMessage1;
            tvMessage = moCustomAlert.findViewById(R.id.customalert_message);
            tvExtraMessage2 = moCustomAlert.findViewById(R.id.customalert_extramessage2);
            tvExtraMessage1 = moCustomAlert.findViewById(R.id.customalert_extramessage1);
            tvMessage.setMovementMethod(new ScrollingMovementMethod());

            switch (intTag) {
                case 101:
                    tvMessage.setText(getString(R.string.tagreg_page_deletetag_qmark));
                    tvExtraMessage2.setVisibility(View.GONE);
                    tvExtraMessage1.setVisibility(View.GONE);
                    break;

                case 102:

                    String strAuditSessionId = getApplicationData().getCurrentAuditSession(getApplicationContext()).getAuditsessionid().toString();
                    String strLocation = getApplicationData().getCurrentAuditSession(getApplicationContext()).getTempQsrLocations(getApplicationContext(), strAuditSessionId);
                    int intTempQSRCount = getApplicationData().getCurrentAuditSession(getApplicationContext()).getTempQsrCount(getApplicationContext());

                    // With a count of 0, neither line is set, and the layout's own text remains.
                    if (intTempQSRCount == 1) {
                        tvExtraMessage1.setText("There is 1 unsaved draft audit at location:");
                        tvMessage.setText(strLocation);
                    } else if (intTempQSRCount > 1) {
                        tvExtraMessage1.setText("There are " + intTempQSRCount + " unsaved draft audits at locations:");
                        tvMessage.setText(strLocation);
                    }

                    tvExtraMessage2.setText("Do you want to continue anyway?");
                    tvExtraMessage2.setVisibility(View.VISIBLE);
                    tvExtraMessage1.setVisibility(View.VISIBLE);
                    break;

                case 103:

                    String strAuditPeriods = "";

                        if (moSitesListAdapter != null) {

                            String strInternalPath = "";
                            if (moSitesListAdapter.getSelectedSite() != null){
                                strInternalPath = moSitesListAdapter.getSelectedSite().Internalpath;
                                // Also records the current location id as a side effect of
                                // building the message.
                                UUIDCurrentLocId = moSitesListAdapter.getSelectedSite().getLocalId();
                            } else if (moSitesListAdapter.mlstRootSites != null && moSitesListAdapter.mlstRootSites.size() > 0) {
                                // With no selected site, the first root site supplies the path and
                                // id.
                                strInternalPath = moSitesListAdapter.mlstRootSites.get(0).Internalpath;
                                UUIDCurrentLocId = moSitesListAdapter.mlstRootSites.get(0).getLocalId();
                            }

                            if (!TextUtils.isEmpty(strInternalPath)) {
                                // An empty path keeps the previous value, so later calls still
                                // have a root to query.
                                mstrRootInternalPath = strInternalPath;
                            }
                        }

                        if (!TextUtils.isEmpty(mstrRootInternalPath) && mGetSelectedTeamId() !=null) {
                            boolean blnFetchCompleted = false;
                            if (mfabActionButton != null) {
                                if (mfabActionButton.getTag() == getString(R.string.TickIcon))
                                    blnFetchCompleted = true;
                            }

                            strAuditPeriods = GetSampleAuditPeriods(getApplicationContext(), mstrRootInternalPath,mGetSelectedTeamId().toString(), blnFetchCompleted);
                        }

                    if (!TextUtils.isEmpty(strAuditPeriods)) {
                        tvMessage.setText(strAuditPeriods);
                    } else
                        return;
                    break;

                case 104:
                    tvMessage.setText(getString(R.string.geofence_message));
                    tvExtraMessage2.setVisibility(View.GONE);
                    tvExtraMessage1.setVisibility(View.GONE);
                    break;

                default:
                    return;
            }


            Button btnPositive = (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);

            // The 103 dialog is informational only. Its single button is the negative one,
            // relabelled OK.
            if (intTag == 103) {
                btnPositive.setVisibility(View.GONE);
            }

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Dismissed before acting, so the dialog is gone even if the action
                        // throws.
                        moCustomAlert.dismiss();

                        switch (intTag) {
                            case 101:
                                StartBackgroundTask(310, "Deleting Tag");
                                break;

                            case 102:
                                Intent oIntent = new Intent(FrmToDoActivity.this, FrmAuditReportsActivity.class);
                                startActivityForResult(oIntent, 103);
                                break;

                            case 104:
                                if(action!=null){
                                    // Clears the cached fix so requestLocation obtains a fresh one
                                    // before running the action.
                                    aFrmLocationActivity.setLastLocation(null);
                                    requestLocation(action);
                                }
                                break;

                            default:
                                break;
                        }

                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "CustomAlert_PostitiveButton()", FrmToDoActivity.this, ex);
                    }
                }
            });

            Button btnNegative = (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);

            if (intTag == 103) {
                btnNegative.setText("OK");
            } else if(intTag == 104) {
                btnNegative.setText("SKIP");
            }

            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                       if(intTag == 104){
                           // Skipping the geofence prompt suppresses the GPS refresh. It logs a
                           // remote-audit event, or an unavailable event when there is no fix, and
                           // then runs the action without a location check.
                           skipRequestGpsRefresh = true;
                           //Save Geofence Event
                           cSite oSelectedLoc = mGetSelectedSite();
                           cGeocoordlog.eEventtypeEnumerator oEventType = cGeocoordlog.eEventtypeEnumerator.AUDITEVENTAUDITEDREMOTELY;

                           if(moLocation == null)
                               oEventType = cGeocoordlog.eEventtypeEnumerator.AUDITEVENTUNAVAILABLE;

                           SaveGeoCoordLogForLocAudit(oEventType, oSelectedLoc, moLocation);

                           if(action != null)
                              StartBackgroundTask(action,"");
                       }

                        // Dismissed after logging, so for 104 the event is saved first.
                        moCustomAlert.dismiss();

                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "CustomAlert_NegativeButton()", FrmToDoActivity.this, ex);
                    }
                }
            });

            moCustomAlert.show();

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mShowPasswrodPopOver()", this, ex);
        }
    }

}
