/*
 * Shows the audit partners of the current audit session and takes the user through each partner's
 * question set and signature. Choosing a partner, or opening the screen with a single required,
 * unsigned partner, stores that partner's index in the shared audit session. It then either starts
 * a background task that begins a question-set inspection for the partner, or opens the signature
 * screen directly. Results come back through onActivityResult: a finished question set leads on to
 * the signature, and a finished signature either closes this screen with RESULT_OK or refreshes
 * the list and menu. The partner list and current index live in the session wrapper from
 * cApplicationData, which every step reads again rather than caching.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cAuditPartnerListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditpartner;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionsetresult;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditpartnerItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmAuditPartnerListActivity extends aFrmNfcActivity {

    private static final String TAG = "FrmAuditPart.List";
    /**
     * Background action code, passed to StartBackgroundTask and matched in BackgroundTaskDoWork
     * and BackgroundTaskResult; it shares the value 100 with the activity request code below, but
     * the two go to different callbacks.
     */
    private static final int kBKG_START_AUDIT = 100;
    private static final int kACTIVITY_PARTNER_QS = 100;
    private static final int kACTIVITY_PARTNER_SIGNATURE = 110;
    private cAuditPartnerListArrayAdapter moAuditPartnerAdapter;
    private ListView mlstView;
    /**
     * Set by BackgroundTaskDoWork when beginning the audit returns something other than success or
     * ERROR, and shown by BackgroundTaskResult only when the session has no error message of its
     * own.
     */
    private String mstrErrorMessage;

    /*region Click Events */
    private long mLastClickTime = 0;
    /**
     * Each tap records the tapped position as the session's current partner index and then opens
     * either the question set (through the background task) or the signature screen.
     */
    private AdapterView.OnItemClickListener AuditPartnerClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Prevent accidental double clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Log_Debug("FrmAuditPart.List", "AuditPartnerListener click positon " + String.valueOf(position));
                // The adapter position is stored as the session index below, so the adapter's
                // order must match getAuditPartnerList for the background task to load the same
                // partner.
                cAuditpartnerItem oAuditPartner = moAuditPartnerAdapter.getItem(position);
                if (oAuditPartner != null) {
                    cAuditSessionWrapper oApp = cApplicationData.sharedApplicationData(FrmAuditPartnerListActivity.this.getApplicationContext()).getCurrentAuditSession(FrmAuditPartnerListActivity.this.getApplicationContext());
                    // The question-set route is taken only when the webservice is 15.00 or above
                    // and the partner has a non-empty question set UUID; otherwise the partner
                    // goes straight to signing.
                    if (cSyncAgentSettings.isWebserviceVersion_15_00_orAbove(getApplicationContext()) && !cApplicationData.IsEmptyUUID(oAuditPartner.Questionset)) {
                        // The index must be set before the task starts, because
                        // BackgroundTaskDoWork reads the partner back from the session by this
                        // index.
                        oApp.setCurrentPartnerIndex(position);
                        StartBackgroundTask(kBKG_START_AUDIT, "Loading Audit Partner Question Set");
                    } else {
                        oApp.setCurrentPartnerIndex(position);

                        Intent oSignatureIntent = new Intent(FrmAuditPartnerListActivity.this, frmAuditPartnerSignature.class);
                        startActivityForResult(oSignatureIntent, kACTIVITY_PARTNER_SIGNATURE);
                    }
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onItemSelected()", FrmAuditPartnerListActivity.this, ex);
            }
        }
    };
    /*endregion */

    /*region Activity Overrides */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_auditpartnerlist);
            mlstView = findViewById(R.id.auditpartnerlist_listview);
            mlstView.setOnItemClickListener(AuditPartnerClickListener);

            moAuditPartnerAdapter = new cAuditPartnerListArrayAdapter(FrmAuditPartnerListActivity.this);
            mlstView.setAdapter(moAuditPartnerAdapter);

            mSetupActionBar();

            // If there is only one audit partner, and they are required, open questionset or signature
            cAuditSessionWrapper oApp = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
            ArrayList<cAuditpartnerItem> oAPlist = oApp.getAuditPartnerList();
            // Opens automatically only when the list holds exactly one partner; with none or with
            // several, the user must choose from the list.
            if(oAPlist != null && oAPlist.size() == 1){
                cAuditpartnerItem oItem = oAPlist.get(0);
                if(oItem.Required == cAuditpartner.eRequiredEnumerator.YES && !oItem.HasSignature){
                    if (cSyncAgentSettings.isWebserviceVersion_15_00_orAbove(getApplicationContext()) && !cApplicationData.IsEmptyUUID(oItem.Questionset)) {
                        oApp.setCurrentPartnerIndex(0);
                        StartBackgroundTask(kBKG_START_AUDIT, "Loading Audit Partner Question Set");
                    } else {
                        oApp.setCurrentPartnerIndex(0);
                        Intent oSignatureIntent = new Intent(getApplicationContext(), frmAuditPartnerSignature.class);
                        startActivityForResult(oSignatureIntent, kACTIVITY_PARTNER_SIGNATURE);
                    }
                }
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", FrmAuditPartnerListActivity.this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Rebuilds the menu on each return to the screen, so the Done item reflects any
            // signatures collected while away.
            supportInvalidateOptionsMenu();

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume()", this, ex);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            // Request codes come from the question-set screen (started in BackgroundTaskResult)
            // and the signature screen (started from a tap, from onCreate or from here).
            if(requestCode == kACTIVITY_PARTNER_QS){
                if (resultCode == Activity.RESULT_OK){
                    // Go straight to the partner signature
                    Intent oSignatureIntent = new Intent(FrmAuditPartnerListActivity.this, frmAuditPartnerSignature.class);
                    startActivityForResult(oSignatureIntent, kACTIVITY_PARTNER_SIGNATURE);
                }else if(resultCode == Activity.RESULT_CANCELED){
                    if(mHasSingleManadatoryAP()){
                        // If there is only a single AP, and they are required, send user back
                        finish();
                    }
                }
            }else if (requestCode == kACTIVITY_PARTNER_SIGNATURE){
                if (resultCode == Activity.RESULT_OK) {
                    // This checks every partner, required or not; if some optional partner is
                    // unsigned, the user stays on the list and may press Done by hand.
                    if(mHasAllSignaturesComplete()){
                        setResult(Activity.RESULT_OK);
                        finish();
                    }else {
                        moAuditPartnerAdapter.notifyDataSetChanged();
                        // Need to re-enable / disable the action bar item
                        supportInvalidateOptionsMenu();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // If there is an QS for the current AP, go to that screen
                    // Otherwise, if there is only a single AP, and they are required, send user back
                    cAuditSessionWrapper oApp = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
                    // The partner is found again by the index saved when the flow began; an index
                    // outside the list makes get throw, and the catch below logs it.
                    cAuditpartnerItem oItem = oApp.getAuditPartnerList().get(oApp.getCurrentPartnerIndex());
                    // Cancelling a signature for a partner with a question set reopens that
                    // question set, so the user loops between the two screens until signing or
                    // cancelling the question set.
                    if (oItem != null && cSyncAgentSettings.isWebserviceVersion_15_00_orAbove(getApplicationContext()) && !cApplicationData.IsEmptyUUID(oItem.Questionset)) {
                        StartBackgroundTask(kBKG_START_AUDIT, "Loading Audit Partner Question Set");
                    } else if (mHasSingleManadatoryAP()) {
                        finish();
                    }
                }
            }
        }catch(Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try{
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.frm_done, menu);
            MenuItem mnuItem = menu.findItem(R.id.action_done);
            // The Done item is shown at full opacity (255) and enabled when every required partner
            // has signed, and dimmed to 70 and disabled otherwise.
            if(mHasMandatorySignaturesComplete()){
                mnuItem.getIcon().mutate().setAlpha(255);
                mnuItem.setEnabled(true);
            } else{
                mnuItem.getIcon().mutate().setAlpha(70);
                mnuItem.setEnabled(false);
            }
            MenuItem mnu_hpItem = menu.findItem(R.id.action_hptask);
            // The high-priority helpdesk item's visibility follows the ShowHPicon flag.
            mnu_hpItem.setVisible(ShowHPicon);
            return true;
        }catch(Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try{
            // Runs each time the menu is prepared, including after supportInvalidateOptionsMenu,
            // so the Done state is worked out again from the current signatures.
            MenuItem mnuItem = menu.findItem(R.id.action_done);
            if(mHasMandatorySignaturesComplete()){
                mnuItem.getIcon().mutate().setAlpha(255);
                mnuItem.setEnabled(true);
            } else{
                mnuItem.getIcon().mutate().setAlpha(70);
                mnuItem.setEnabled(false);
            }
            MenuItem mnu_hpItem = menu.findItem(R.id.action_hptask);
            mnu_hpItem.setVisible(ShowHPicon);
            return super.onPrepareOptionsMenu(menu);
        }catch(Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, ex);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                // Up navigation reports RESULT_CANCELED to the caller whatever signatures have
                // been collected.
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            }else if (id == R.id.action_done) {
                try {
                    // Done is reachable only while enabled, which onPrepareOptionsMenu allows only
                    // once all required partners have signed.
                    setResult(Activity.RESULT_OK);
                    finish();
                    return true;
                }catch(Exception ex){
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG,"onOptionsItemSelected.action_done()", this, ex);
                }
            }else if (id == R.id.action_hptask) {
                gotoHelpdeskHighPriority();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, ex);
        }
        // Reached for the helpdesk item and any unhandled id, and also when the Done branch
        // catches an exception.
        return super.onOptionsItemSelected(item);
    }
    /*endregion */

    /*region Private Methods */
    private void mSetupActionBar() {
        // Called inside onCreate's try block, so a failure here is logged there and the rest of
        // onCreate is skipped.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        String strTitle = getString(R.string.frmauditpartnerlist_page_title);
        actionBar.setTitle(strTitle);
    }

    /**
     * Returns false at the first partner that is required and unsigned; a null or empty list
     * counts as complete and returns true.
     */
    private boolean mHasMandatorySignaturesComplete() throws Exception{
        cAuditSessionWrapper oApp = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
        ArrayList<cAuditpartnerItem> oAPlist = oApp.getAuditPartnerList();
        if(oAPlist != null && oAPlist.size() > 0){
            for(int i = 0; i < oAPlist.size() ; i++){
                cAuditpartnerItem oItem = oAPlist.get(i);
                if(oItem.Required == cAuditpartner.eRequiredEnumerator.YES && !oItem.HasSignature) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Like the check above but ignores Required: any unsigned partner gives false, and a null or
     * empty list gives true.
     */
    private boolean mHasAllSignaturesComplete() throws Exception{
        cAuditSessionWrapper oApp = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
        ArrayList<cAuditpartnerItem> oAPlist = oApp.getAuditPartnerList();
        if(oAPlist != null && oAPlist.size() > 0){
            for(int i = 0; i < oAPlist.size() ; i++){
                cAuditpartnerItem oItem = oAPlist.get(i);
                if(!oItem.HasSignature) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only for a list of exactly one partner whose Required is YES, whether or not it has
     * signed; used to close the screen after a cancel, when there is nothing else to choose.
     */
    private boolean mHasSingleManadatoryAP()throws Exception{
        cAuditSessionWrapper oApp = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
        ArrayList<cAuditpartnerItem> oAPlist = oApp.getAuditPartnerList();
        if (oAPlist != null && oAPlist.size() == 1) {
            cAuditpartnerItem oItem = oAPlist.get(0);
            if (oItem.Required == cAuditpartner.eRequiredEnumerator.YES) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask){
        try {

            switch (intAction) {
                case kBKG_START_AUDIT:
                    cApplicationData oApp = cApplicationData.sharedApplicationData(getApplicationContext());
                    cAuditSessionWrapper oAudit = oApp.getCurrentAuditSession(getApplicationContext());
                    UUID oLocationId = null;
                    UUID oTeamId = null;
                    Cursor oCursor = null;
                    try {
                        // Reads the owning team and location of the active question set results in
                        // this audit session, so the partner's inspection uses the same location
                        // and team.
                        oCursor = cDatabaseManager.getInstance().query("inno_questionsetresult",
                                new String[]{
                                        "owningteam",
                                        "inno_questionsetresult_locationid"
                                },
                                "inno_questionsetresult_auditsessionid=? AND statecode = ? ",
                                new String[]{
                                        oAudit.getAuditsessionid().toString(),
                                        cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()},
                                null, getApplicationContext());
                        if (oCursor != null && oCursor.getCount() > 0) {
                            oCursor.moveToFirst();
                            // Stops at the first row that has both values; otherwise each row
                            // overwrites the previous ones, so rows (L1, null) then (null, T2)
                            // leave location null and team T2.
                            while (oCursor.isAfterLast() == false) {
                                if (oCursor.isNull(oCursor.getColumnIndex("inno_questionsetresult_locationid")))
                                    oLocationId = null;
                                else oLocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndex("inno_questionsetresult_locationid")));
                                if (oCursor.isNull(oCursor.getColumnIndex("owningteam")))
                                    oTeamId = null;
                                else oTeamId = UUID.fromString(oCursor.getString(oCursor.getColumnIndex("owningteam")));
                                if (oLocationId != null && oTeamId != null)
                                    break; // break because we have our first location and owning team
                                oCursor.moveToNext();
                            }
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even when a UUID
                        // fails to parse.
                        if (oCursor != null) oCursor.close();
                    }
                    cLocation oLoc = cLocation.Load(oLocationId, getApplicationContext());
                    cAuditpartnerItem oCurrentAP = oAudit.getAuditPartnerList().get(oAudit.getCurrentPartnerIndex());
                    cTeam oTeam = cTeam.Load(oTeamId, getApplicationContext());

                    // The partner is looked up again by the session's current index, which was set
                    // just before the task started.
                    cInspectionItem oInspection = cInspectionItem.createAP(getApplicationContext(), oCurrentAP, oLoc, oTeam);

                    // Set the audit session inspection team
                    oApp.getCurrentAuditSession(getApplicationContext()).setSelectedTeam(oTeam);

                    cAuditSessionWrapper.eAuditBeginResult oResult = oAudit.BeginAuditScheduleSession_InBackground(getApplicationContext(), oInspection, false);
                    // Both a new and an existing session count as success; photos are prepared for
                    // editing before the question-set screen opens.
                    if (oResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_NEW || oResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_EXISTING) {
                        oApp.PrepareQuestionSetPhotosForEditing(getApplicationContext());
                        return true;
                    } else if (oResult != cAuditSessionWrapper.eAuditBeginResult.ERROR) {
                        this.mstrErrorMessage = "Audit result == " + oResult.getName();
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "FrmAuditPartnerListActivity >> BackgroundTaskDoWork >> " + this.mstrErrorMessage, this,  null);
                    }
                    return false;

                default:
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
            }
        }catch (Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this, ex);
        }
        // Reached after any exception above, which therefore reports failure to
        // BackgroundTaskResult.
        return false;
    }

    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled){
        try {
            switch (intAction) {
                case kBKG_START_AUDIT:
                    // Success opens the question-set screen, whose result comes back to
                    // onActivityResult under kACTIVITY_PARTNER_QS.
                    if (blnSuccess) {
                        Intent oQuestionSetIntent = new Intent(getApplicationContext(), FrmQuestionSetRecyclerActivity.class);
                        startActivityForResult(oQuestionSetIntent, kACTIVITY_PARTNER_QS);
                    } else {
                        cAuditSessionWrapper oApp = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
                        // The toast uses the session's ErrorMessage first, then this screen's
                        // message, and falls back to fixed text when both are empty.
                        if (!TextUtils.isEmpty(oApp.ErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), oApp.ErrorMessage);
                        } else if (!TextUtils.isEmpty(this.mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), this.mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), "Error starting audit of questionset for partner");
                        }
                    }
                    break;
                default:
                    // Other action codes go to the base class, which handles them as it sees fit.
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
            }
        }catch (Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, ex);
        }
    }

    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String actionDescription) {
        // Shows or hides the progress overlay and sets its title; intAction is not used, so every
        // background action shares the same overlay.
        LinearLayout oLayout = (LinearLayout) findViewById(R.id.activity_indicator);

        TextView oProgress = (TextView) findViewById(R.id.progressTitle);
        oProgress.setText(actionDescription);

        if(blnLock)oLayout.setVisibility(View.VISIBLE);
        else oLayout.setVisibility(View.GONE);
    }
    /*endregion */
}
