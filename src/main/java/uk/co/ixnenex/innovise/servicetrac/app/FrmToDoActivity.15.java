package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditlocationschedule;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmToDoActivity extends aFrmNfcActivity implements cTeamSelectionDialogFragment.iTeamSelectionListener,
        cLevelFilterDialogFragment.iLevelFilterListener, cTimesFilterDialogFragment.iTimesFilterListener,
        BubbleDialog.ShowListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cTagIssueDialogFragment.iTagIssueListener
{
    /** gesture listener for the site list **/
    public class SiteListGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private static final int kSWIPE_MIN_DISTANCE = 120;
        private static final int kSWIPE_MAX_OFF_PATH = 250;
        private static final int kSWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true from onDown is what lets the detector go on to report taps, flings
            // and double taps for this gesture.
            Log.v("FrmToDoActivity", "SiteListGestureListener onDown");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            try
            {
                int oPosition = lstSitesUI.pointToPosition((int)e.getX(), (int)e.getY());
                // pointToPosition gives -1 when the point is on no row, so the range check keeps
                // mSelectSite to real rows.
                if (oPosition > -1 && oPosition < lstSitesUI.getCount())
                {
                    mSelectSite(oPosition, false);
                }
                // Consumed on success; only an exception falls through to the default handling
                // below.
                return true;
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onSingleTapConfirmed()", FrmToDoActivity.this, ex);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try
            {
                // *** Don't allow swipe up and down so you can scroll the list ***

                if (Math.abs(e1.getY() - e2.getY()) > kSWIPE_MAX_OFF_PATH)
                    return false;

                // *** Right to left***

                if (e1.getX() - e2.getX() > kSWIPE_MIN_DISTANCE && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY)
                {
                    // The fling can start outside any row, so pointToPosition may return -1
                    // (INVALID_POSITION); unlike the tap handlers, that value reaches mExpandSite
                    // without a range check.
                    int oPosition = lstSitesUI.pointToPosition((int)e1.getX(), (int)e1.getY());
                    mExpandSite(oPosition);
                }

                // *** Left to right ***

                else if (e2.getX() - e1.getX() > kSWIPE_MIN_DISTANCE && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY)
                {
                    mCollapseSite();
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onFling()", FrmToDoActivity.this, ex);
            }
            // Whatever happened above, the result comes from the base class, so this handler never
            // marks the fling as consumed itself.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            try
            {
                int position = lstSitesUI.pointToPosition((int)e.getX(), (int)e.getY());
                if (position > -1 && position < lstSitesUI.getCount())
                {
                    mSelectSite(position, false);
                }
                // mExpandSite runs even when the tap missed every row, so position may be -1 here
                // while mSelectSite was skipped.
                mExpandSite(position);
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onDoubleTap()", FrmToDoActivity.this, ex);
            }
            return true;
        }
    }

    /** private UI Vars **/

    private ListView lstSitesUI;

    /** private Vars **/

    private cSite moCurrentSite;
    private Location moLocation = null;

    private boolean mblnIsAuditButtonEnabled = false;

    private String mstrErrorMessage;
    private boolean mblnHighPriorityMode = false;

    cAuditSessionWrapper.eAuditBeginResult menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;

    /** private functions **/

    private void mLogout() throws Exception
    {
        // High priority mode just closes the screen, with no session resume, location request or
        // log off task.
        if(mblnHighPriorityMode){
            this.finish();
        } else if(getApplicationData().needsSessionResume()) {
            // Result code 1 tells the caller that the audit session still needs resuming.
            this.setResult(1);
            //Finish this activity so the session can be resumed
            this.finish();
        } else {
            eAppLoginModeEnumerator enumLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
            switch (enumLoginMode)
            {
                case TEAM_LV:
                case TEAM_LV_ONLY:
                case TEAM_TV:
                case TEAM_TIMES_LV:
                case TEAM_TIMES_TV:
                case TEAM_TIMES_LV_ONLY:
                    // Team login modes send a log off; with a new enough web service and GPS
                    // capture on log on and off, a location fix is requested first under request
                    // code 1001, otherwise the log off task starts under the same code with no
                    // location.
                    if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext()))
                    {
                        //Start location services
                        requestLocation(1001);
                    }
                    else
                    {
                        //Logout
                        moLocation = null;
                        StartBackgroundTask(1001, "Performing Log Off Action");
                    }
                    break;
                // Any other login mode just closes the screen.
                default:
                    FrmToDoActivity.this.finish();
                    break;
            }
        }
    }
    private void mShowTagIssueDialog()
    {
        //Disable the audit button while the dialog is open.
        mblnIsAuditButtonEnabled = false;

        cTagIssueDialogFragment oPopDialog = cTagIssueDialogFragment.newInstance();
        oPopDialog.show(getSupportFragmentManager(), "TagIssueDialog");
    }
    private cLocation moScannedLocation;
    private cSite moPopLocation;

    /**
     * Returns false, with the reason in mstrErrorMessage, when the location, GPS refresh or team
     * check fails. Returns true otherwise, even after an exception; the caller must then read
     * menumAuditBeginResult, which may be PROOF_OF_PRESENCE or ERROR.
     */
    private boolean mBeginAuditAdhoc_InBackground(cQuestionset oQuestionset, java.util.UUID oTargetAlsId)
    {
        try
        {
            moPopLocation = null;

            cAuditSessionWrapper g_oAuditSessionWrapper = getApplicationData().getCurrentAuditSession(getApplicationContext());
            // Stored before any check, so it stays set even when this method later returns false.
            this.moTargetAlsId = oTargetAlsId;

            // A target schedule row overrides the selected site with that schedule's location and
            // selects it in the session too.
            if (oTargetAlsId != null)
            {
                cAuditlocationschedule oTargetAls = cAuditlocationschedule.Load(oTargetAlsId, this.getApplicationContext());
                if (oTargetAls != null)
                {
                    // based on target ALS id, get location

                    moCurrentSite = cSite.Load(oTargetAls.Auditlocationschedule_locationid, this.getApplicationContext());
                    if (moCurrentSite != null)
                    {
                        getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(moCurrentSite);

                    }
                }
            }
            // LOCATION
            if (!mHasSelectedSite())
            {
                mstrErrorMessage = "Could not load location";
                return false;
            }

            //Check for proof of presence
            cLocation oLocation = cLocation.Load(mGetSelectedSiteId(), getApplicationContext());
            // Proof of presence counts only for sites with a tag; the last scanned location must
            // be a real id that matches the site, or the audit waits for a scan.
            if (getApplicationData().getIsUserProofOfPresence() && mGetSelectedSite().Tag != null)
            {
                // oLocation is not checked for null here, so a failed load gives an exception,
                // which the catch below turns into ERROR.
                if (moScannedLocation == null || cApplicationData.IsEmptyUUID(moScannedLocation.getLocationid()) || !moScannedLocation.getLocationid().equals(oLocation.getLocationid()))
                {
                    //This Location needs to be scanned
                    menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.PROOF_OF_PRESENCE;
                    return true;

                }
            }

            //check for refresh of GPS
            if (isRequestGpsRefreshNeeded())
            {
                mstrErrorMessage = "requestGpsRefresh";
                return false;
            }

            //TEAM
            cTeam oTeam = null;
            // A team picked in the UI wins; otherwise the question set's owner is used, and an
            // empty owner id means no team.
            if (this.mHasSelectedTeam())
            {
                oTeam = cTeam.Load(mGetSelectedTeamId(), this.getApplicationContext());
            }
            else if (!cApplicationData.IsEmptyUUID(oQuestionset.Ownerid))
            {
                oTeam = cTeam.Load(oQuestionset.Ownerid, this.getApplicationContext());
            }
            if (oTeam == null)
            {
                mstrErrorMessage = "Could not load team";
                return false;
            }
            g_oAuditSessionWrapper.setSelectedTeam(oTeam);

            //Check if we have an audit scan log
            cScanauditlog oAuditScan = g_oAuditSessionWrapper.getLocationScanAuditLog();
            // The scan log is kept only when it is for the selected site; the time the audit
            // button was pressed is stamped once and never overwritten.
            if (oAuditScan != null && !cApplicationData.IsEmptyUUID(oAuditScan.Locationid) && oAuditScan.Locationid.equals(mGetSelectedSiteId()))
            {
                if (oAuditScan.Auditbuttonpressed == null)
                {
                    oAuditScan.Auditbuttonpressed = cServerTime.Now(getApplicationContext());
                    oAuditScan.Save(getApplicationContext());
                }
            }
            else
            {
                // A scan log for another site is dropped so it does not get tied to this audit.
                g_oAuditSessionWrapper.setLocationScanAuditLog(null);
            }

            // create the inspection item

            cInspectionItem oInspectionItem = cInspectionItem.createAdhoc(this.getApplicationContext(), oQuestionset, oLocation, oTeam, oTargetAlsId);
            g_oAuditSessionWrapper.AuditMode = eAuditMode.NORMAL;
            menumAuditBeginResult = g_oAuditSessionWrapper.BeginAuditScheduleSession_InBackground(this.getApplicationContext(), oInspectionItem, false);
            // Photos are made ready for editing only when a session actually began, new or
            // resumed.
            if( menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_NEW || menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_EXISTING){
                this.getApplicationData().PrepareQuestionSetPhotosForEditing(this.getApplicationContext());
            }
        }
        catch (Exception ex)
        {
            menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.ERROR;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mBeginAuditAdhoc_InBackground", getApplicationContext(), ex);
        }
        return true;
    }
    /**
     * Same result rules as the ad hoc path: false means a validation failure with a message, true
     * means read menumAuditBeginResult.
     */
    private boolean mBeginAuditALS_InBackground(cAuditlocationscheduleItem oAuditLocationSchedule, boolean blnOfflineRedo)
    {
        try
        {
            moPopLocation = null;
            cAuditSessionWrapper g_oAuditSessionWrapper = getApplicationData().getCurrentAuditSession(getApplicationContext());

            // LOCATION
            cSite oLocation = cSite.Load(oAuditLocationSchedule.Auditlocationschedule_locationid, getApplicationContext());
            if(oLocation == null)
            {
                mstrErrorMessage = "Could not load location";
                return false;
            }

            //Is a proof of presence needed?
            if (getApplicationData().getIsUserProofOfPresence())
            {
                // A site loaded without its tag gets it filled in through a list adapter with
                // every extra lookup turned off, so only the tag is fetched.
                if (oLocation.Tag == null)
                {
                    //Populate the location tag
                    cSitesListAdapter oSitesAdapter = new cSitesListAdapter(null);
                    oSitesAdapter.SpannerVisible = false;
                    oSitesAdapter.LoadTeamStatus = false;
                    oSitesAdapter.CheckForQuestionResults = false;
                    oSitesAdapter.CheckIsAuditable = false;
                    oSitesAdapter.TagLookup = false;
                    oSitesAdapter.Adhoc = false;
                    oSitesAdapter.TeamTypes = kTEAM_TYPES_TODO;

                    oSitesAdapter.getLocationTagForSite(getApplicationContext(), oLocation);
                }

                if (oLocation.Tag != null)
                {
                    //Test location
                    if (moScannedLocation == null || cApplicationData.IsEmptyUUID(moScannedLocation.getLocationid()) || !moScannedLocation.getLocationid().equals(oLocation.getLocationid()))
                    {
                        //This Location needs to be scanned
                        moPopLocation = oLocation;
                        menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.PROOF_OF_PRESENCE;
                        return true;
                    }
                }
                //check for refresh of GPS
                if (isRequestGpsRefreshNeeded())
                {
                    mstrErrorMessage = "requestGpsRefresh";
                    return false;
                }
            }

            //TEAM
            cTeam oTeam = null;
            // A team picked in the UI is not written into the session here; only the owning team
            // or owner fallback calls setSelectedTeam, and either may load as null without an
            // error.
            if (this.mHasSelectedTeam())
            {
                oTeam = cTeam.Load(mGetSelectedTeamId(), this.getApplicationContext());
            }
            else
            {
                if (!cApplicationData.IsEmptyUUID(oAuditLocationSchedule.Owningteam))
                {
                    oTeam = cTeam.Load(oAuditLocationSchedule.Owningteam, this.getApplicationContext());
                    g_oAuditSessionWrapper.setSelectedTeam(oTeam);
                }
                else if (!cApplicationData.IsEmptyUUID(oAuditLocationSchedule.Ownerid))
                {
                    oTeam = cTeam.Load(oAuditLocationSchedule.Ownerid, this.getApplicationContext());
                    g_oAuditSessionWrapper.setSelectedTeam(oTeam);
                }
                else
                {
                    mstrErrorMessage = "Could not load team";
                    return false;
                }
            }


            //Check if we have an audit scan log
            cScanauditlog oAuditScan = g_oAuditSessionWrapper.getLocationScanAuditLog();
            // Compared with the selected site id, not oLocation, so a schedule for another site
            // clears the scan log.
            if (oAuditScan != null && !cApplicationData.IsEmptyUUID(oAuditScan.Locationid) && oAuditScan.Locationid.equals(mGetSelectedSiteId()))
            {
                if (oAuditScan.Auditbuttonpressed == null)
                {
                    oAuditScan.Auditbuttonpressed = cServerTime.Now(getApplicationContext());
                    oAuditScan.Save(getApplicationContext());
                }
            }
            else
            {
                g_oAuditSessionWrapper.setLocationScanAuditLog(null);
            }


            // create the inspection item

            cInspectionItem oInspectionItem = cInspectionItem.createALS(this.getApplicationContext(), oAuditLocationSchedule, oLocation, oTeam);
            g_oAuditSessionWrapper.AuditMode = eAuditMode.NORMAL;
            menumAuditBeginResult = g_oAuditSessionWrapper.BeginAuditScheduleSession_InBackground(this.getApplicationContext(), oInspectionItem, blnOfflineRedo);
            if( menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_NEW || menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_EXISTING){
                this.getApplicationData().PrepareQuestionSetPhotosForEditing(this.getApplicationContext());
            }
        }
        catch (Exception ex)
        {
            menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.ERROR;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mBeginAuditALS_InBackground", getApplicationContext(), ex);
        }
        return true;
    }

    /**
     * Lists team items for the to-do teams. A saved audit in the session limits the list to the
     * two audit team types; SERVICETRAC teams are always left out.
     */
    public static ArrayList<cTeamItem> GetAllTeams_ForToDo(Context oContext) throws ParseException {
        boolean blnHasSavedAudit = false;
        try{
            cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(oContext).getCurrentAuditSession(oContext);
            if(oSession != null){
                if(oSession.isSaved()){
                    blnHasSavedAudit = true;
                }
            }
        } catch (Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "GetAllTeams", oContext, ex);
        }
        String[] straDefaultFilterTransformed = new String[kTEAM_TYPES_TODO.length];
        for (int i = 0; i < kTEAM_TYPES_TODO.length; i++) {
            straDefaultFilterTransformed[i] = kTEAM_TYPES_TODO[i].getEnumIdAsString();
        }

        // The to-do team type ids are passed as selection arguments with a null selection.
        Cursor oCursor = oContext.getContentResolver().query(cContentProvider.getUriFor(oContext, "TEAM_LIST"), null, null, straDefaultFilterTransformed, null);
        ArrayList<cTeamItem> oaTeamItems = new ArrayList<cTeamItem>();
        // A null or empty cursor gives an empty list, never null.
        if (oCursor != null && oCursor.getCount() > 0)
        {
            oCursor.moveToFirst();
            while (!oCursor.isAfterLast())
            {
                cTeamItem oTeam;
                oTeam = new cTeamItem(oCursor);
                if (oTeam.Teamtype != cTeam.eTeamtypeEnumerator.SERVICETRAC){
                    if(blnHasSavedAudit){
                        if (oTeam.Teamtype == cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT || oTeam.Teamtype == cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK){
                            oaTeamItems.add(oTeam);
                        }
                    } else {
                        oaTeamItems.add(oTeam);
                    }
                }

                oCursor.moveToNext();
            }
        }
        // Close the cursor even when it held no rows.
        if (oCursor != null)
        {
            oCursor.close();
        }
        return oaTeamItems;
    }

    UUID moTargetAlsId = null;

    /** public virtual functions **/

    @Override
    public void onBubbleShow()
    {
    }

    @Override
    public void onBubbleDismiss()
    {
    }

    @Override
    public void onBubblePreShow(){
    }


    @Override
    public void OnTeamSelectionCancelled()
    {

    }



}
