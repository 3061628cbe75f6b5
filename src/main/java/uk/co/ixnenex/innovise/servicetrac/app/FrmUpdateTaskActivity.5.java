package uk.co.ixnenex.innovise.servicetrac.app;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;

public class FrmUpdateTaskActivity extends aFrmNfcActivity implements AdapterView.OnItemSelectedListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cTagIssueDialogFragment.iTagIssueListener,
        MultiSelectionSpinner.iKeyRingsSelectedistener {

    private Button btnNextStatus;

    private Spinner spStatus;

    private MultiSelectionSpinner multiKeyringsSpinner;

    private LinearLayout layoutKeys;

    TextView lblSectionTitleId;

    private TextView lblStatus_value;

    private cTaskItem moSelectedTaskItem;

    private UUID mAccessDeniedQsId = null;

    private cStatus_SpinnerWrapper moNextStatus;

    private cStatus_SpinnerWrapper moSelectedStatus;

    private ArrayList<cKeyRing_SpinnerWrapper> mKeyRingItems;

    private ArrayList<cKeyRing_SpinnerWrapper> moSelectedKeyRings;

    private ArrayList<cStatus_SpinnerWrapper> mStatusList;

    /**
     * Wraps a status row so that ArrayAdapter, which shows each item's toString(), displays the
     * status name in the spinner.
     */
    private class cStatus_SpinnerWrapper extends cStatus {
        cStatus_SpinnerWrapper(Cursor oCursor) throws ParseException {
            super(oCursor);
        }

        @Override
        public String toString() {
            return this.Statusname;
        }
    }

    private void mSetupSectionTitle(){

        TextView lblId_Title = (TextView) findViewById(R.id.updatetask_lblId_Title);
        // The "id" title uses a literal string, not a string resource. It is kept in
        // lblSectionTitleId so it can be changed later.
        lblId_Title.setText(cApplicationData.CapitalizeWords("id"));
        this.lblSectionTitleId = lblId_Title;

        TextView lblJob_Title = (TextView) findViewById(R.id.updatetask_lblJob_title);
        lblJob_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_job)));

        TextView lblType_Title = (TextView) findViewById(R.id.updatetask_lblType_title);
        lblType_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_type)));

        TextView lblDue_Title = (TextView) findViewById(R.id.updatetask_lblDue_title);
        lblDue_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_due)));

        TextView lblStart_Title = (TextView) findViewById(R.id.updatetask_lblStart_title);
        lblStart_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_start)));

        TextView lblStatus_Title = (TextView) findViewById(R.id.updatetask_lblStatus_title);
        lblStatus_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_status)));

        TextView lblNextStatus_Title = (TextView) findViewById(R.id.updatetask_lblNextStatus_title);
        lblNextStatus_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_nextstatus)));

        TextView lblStatusInfo_Title = (TextView) findViewById(R.id.updatetask_lblStatusInfo_title);
        lblStatusInfo_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_statusinformation)));

        TextView lblLocation_Title = (TextView) findViewById(R.id.updatetask_lblLocation_title);
        lblLocation_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_location)));

        TextView lblPriority_Title = (TextView) findViewById(R.id.updatetask_lblPriority_title);
        lblPriority_Title.setText(cApplicationData.CapitalizeWords(
                getString(R.string.updatetask_page_priority)));
    }

    /**
     * An empty or null list leaves the spinner's current adapter in place.
     */
    private void mPopulateStatusSpinner(){
        if(mStatusList != null &&
        mStatusList.size() > 0){
            ArrayAdapter<cStatus_SpinnerWrapper> oStatusAdapter =
                    new ArrayAdapter<>(this,
                    R.layout.simple_spinner_item, mStatusList);
            oStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.spStatus.setAdapter(oStatusAdapter);
        }
    }

    /**
     * An empty or null list leaves the spinner's previous items in place.
     */
    private void mPopulateKeysSpinner(){
        if(mKeyRingItems != null && mKeyRingItems.size() > 0){
            multiKeyringsSpinner.setItems(mKeyRingItems);
        }
    }

    /**
     * Shows the key section for the arrived, started and on-hold statuses. It is also shown when
     * the dropdown is hidden and the next status is arrived or started. With no key rings the
     * visibility is left unchanged.
     */
    private void mShowKeysSpinner(){
        if(mKeyRingItems != null && mKeyRingItems.size() > 0){
            if(moSelectedStatus != null &&
                    ((moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED  ||
                    moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED ||
                    moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD) ||
                    (moSelectedTaskItem.Hidestatusdropdown && moNextStatus != null &&
                    (moNextStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED  ||
                            moNextStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED)
                    ))){
                // Posted to the UI thread so this can be called from a background task.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            layoutKeys.setVisibility(View.VISIBLE);
                        }catch (Exception oE){

                        }
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            layoutKeys.setVisibility(View.GONE);
                        }catch (Exception oE){

                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes key visibility, then the next-status button's text, colour and enabled state. The
     * later checks can only switch the button off, never back on.
     */
    private void mUpdateNextStatusButton() throws Exception {

        mShowKeysSpinner();

        if(moNextStatus != null){

            if(!TextUtils.isEmpty(moNextStatus.Statusname)){
                btnNextStatus.setText(moNextStatus.Statusname);
            }else{
                btnNextStatus.setText(R.string.updatetask_nextstatus_null);
            }
            btnNextStatus.setEnabled(true);

            // Green marks a finishing status (problem solved or done). Every other status is blue.
            if(moNextStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||
                    moNextStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE) {

                btnNextStatus.setBackgroundColor(getResources().getColor(R.color.sitetree_node_colour_green));
            }else{
                btnNextStatus.setBackgroundColor(getResources().getColor(R.color.blue_text));
            }

            // This reads moSelectedStatus without a null check, so it relies on a selected status
            // being set whenever a next status exists.
            if(moSelectedStatus.Mappedstatusname != null &&
                    (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||
                    moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE)) {

                cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());

                if(oAppData.getCurrentAuditSession(getApplicationContext()).isSaved()){
                    btnNextStatus.setEnabled(false);
                }else{
                    btnNextStatus.setEnabled(true);
                }
            }else{
                btnNextStatus.setEnabled(true);
            }

        }else{
            btnNextStatus.setText(R.string.updatetask_nextstatus_null);
            btnNextStatus.setEnabled(false);
            btnNextStatus.setBackgroundColor(getResources().getColor(R.color.medium_gray));
        }

        // Rebuilds the options menu so it reflects the button state just set.
        invalidateOptionsMenu();

        // While a task is in STARTED, these checks keep the button disabled until the required
        // question-set or audit session is present.
        if(btnNextStatus.isEnabled() && moSelectedStatus != null &&
            moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED &&
            this.moSelectedTaskItem != null){
            // An incident with a question set but no session cannot move on.
            if(this.moSelectedTaskItem.getIncident() != null &&
                    this.moSelectedTaskItem.getIncident().Questionsetid != null &&
                    this.moSelectedTaskItem.getIncident().Sessionid == null){
                btnNextStatus.setEnabled(false);
                return;
            }

            // A service appointment with a mandatory audit cannot move on until its session id is
            // set.
            if(this.moSelectedTaskItem.getServiceAppointment() != null &&
            this.moSelectedTaskItem.getServiceAppointment().Mandatoryaudit == true &&
            (this.moSelectedTaskItem.getServiceAppointment().Sessionid== null ||
            this.moSelectedTaskItem.getServiceAppointment().Sessionid.toString().equals("00000000-0000-0000-0000-000000000000"))){
                btnNextStatus.setEnabled(false);
            }
        }
    }

    /**
     * Moves the spinner to moSelectedStatus and updates the label and the status-info mandatory
     * field. Nothing changes if the selected status is not in mStatusList.
     */
    private void mUpdateStatusSpinnerSelected()throws Exception{

        if(moSelectedStatus != null){
            for(int intCnt = 0; intCnt < mStatusList.size(); intCnt++){
                cStatus oStatus = mStatusList.get(intCnt);
                if(oStatus.getLocalId().equals(moSelectedStatus.getLocalId())){
                    spStatus.setSelection(intCnt);
                    this.lblStatus_value.setText(moSelectedStatus.Statusname);
                    mSetMandatoryFieldForStatusInfo(oStatus);

                    // Once the task is problem-solved or done and the current audit session is
                    // saved, the status can no longer be changed here.
                    if(moSelectedStatus.Mappedstatusname != null &&
                            (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||
                                    moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE)) {

                        cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());

                        if(oAppData.getCurrentAuditSession(getApplicationContext()).isSaved()){
                            spStatus.setEnabled(false);
                        }else{
                            spStatus.setEnabled(true);
                        }
                    }else{
                        spStatus.setEnabled(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Marks the key rings already used by this task as selected in the multi-select spinner. Query
     * errors are swallowed, and the cursor is always closed.
     */
    private void mSetSelectedKeyRings(){

        cDatabaseManager oDatabaseManager = null;
        Cursor oCursor = null;
        ArrayList<cKeyRing_SpinnerWrapper> oSelectedKeyRings = new ArrayList<cKeyRing_SpinnerWrapper>();
        String[] strWhere = null;
        try{
            if(moSelectedTaskItem != null &&
                    mKeyRingItems != null &&
                    mKeyRingItems.size() > 0){

                UUID oTaskItemId = moSelectedTaskItem.Id;

                ArrayList<String> oWhereStatements = new ArrayList<>();

                oWhereStatements.add(oTaskItemId.toString());

                strWhere = new String[oWhereStatements.size()];
                strWhere = oWhereStatements.toArray(strWhere);

                oDatabaseManager = cDatabaseManager.getInstance();
                oCursor = oDatabaseManager.query("query_used_key_ring_item", null, null , strWhere, null,getApplicationContext());

                if (oCursor != null && oCursor.getCount() >= 1) {
                    oCursor.moveToFirst();
                    if (oCursor.getCount()>1) {
                        oCursor.moveToNext();
                    }
                    while (!oCursor.isAfterLast()) {
                        oSelectedKeyRings.add(new cKeyRing_SpinnerWrapper(oCursor));
                        oCursor.moveToNext();
                    }
                }

                this.multiKeyringsSpinner.setSelection(oSelectedKeyRings);
                this.moSelectedKeyRings = oSelectedKeyRings;
            }
        }catch (Exception oE){}
        finally {
            if(oCursor != null){
                oCursor.close();
            }
        }
    }

    /**
     * Selects the status with oStatusID. Otherwise it falls back to the first list entry. With an
     * empty list, moSelectedStatus is left as it was.
     */
    private void mSetSelectedStatus(UUID oStatusID){

        if(!cApplicationData.IsEmptyUUID(oStatusID)){

            cStatus_SpinnerWrapper oStatus = mLookupStatusWithID(oStatusID);

            if(oStatus != null){
                moSelectedStatus = oStatus;
                return;
            }
        }

        if(mStatusList.size() > 0){
            moSelectedStatus = mStatusList.get(0);
        }
    }

    /**
     * Matches on getLocalId(). It returns null for an empty id or when nothing matches.
     */
    private cStatus_SpinnerWrapper mLookupStatusWithID(UUID oStatusID){
        if(!cApplicationData.IsEmptyUUID(oStatusID)){

            for(int intCnt = 0; intCnt < mStatusList.size(); intCnt++){

                cStatus_SpinnerWrapper oStatus = mStatusList.get(intCnt);

                if(oStatus.getLocalId().equals(oStatusID)){
                   return  oStatus;
                }

            }

        }
        return null;
    }

    /**
     * Sets moNextStatus from the selected status. With no default next status there is no next
     * status at all.
     */
    private void mFindNextSelectedStatus(){

        moNextStatus = null;

        if(moSelectedStatus != null && cApplicationData.IsEmptyUUID(moSelectedStatus.Statusdefaultnextstatus)){
            moNextStatus = null;
            return;
        }

        //Prefer the default next status; otherwise take the status that follows the selected one in the list
        if(moSelectedStatus != null && mStatusList.size() > 0){
            for(int intCnt = 0; intCnt < mStatusList.size(); intCnt++){
                cStatus_SpinnerWrapper oStatus = mStatusList.get(intCnt);
                if(oStatus.getLocalId().equals(moSelectedStatus.Statusdefaultnextstatus)){
                    moNextStatus = oStatus;
                    return;
                }
                else if(intCnt > 0){
                    cStatus_SpinnerWrapper oPrevStatus = mStatusList.get(intCnt -1);
                    if(oPrevStatus.getLocalId().equals(moSelectedStatus.getLocalId())){
                        moNextStatus = oStatus;
                    }
                }
            }
        }
    }

    /**
     * Reads the first ad hoc row. If it carries a question set, this stores its id and starts
     * background task 2. Errors are swallowed, so the caller sees no failure.
     */
    private void LoadAccessDeniedQs() throws Exception {
        cDatabaseManager oDatabaseManager = null;
        Cursor oCursor = null;
        try {
            cApplicationData.ShowToast(getApplicationContext(),
                    "Loading Access Denied Question Set");
            oDatabaseManager = cDatabaseManager.getInstance();
            oCursor = oDatabaseManager.query("query_accessdeniedqs", null, null, null, null, getApplicationContext());

            if (oCursor != null && oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                cAdhocItem oAdhocItem = new cAdhocItem(oCursor);
                if(oAdhocItem.getQuestionsetid() != null){
                    mAccessDeniedQsId = oAdhocItem.getQuestionsetid();
                    StartBackgroundTask(2, "Loading Access Denied QS");
                }
            }
        } catch (Exception oE) {
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * Only helpdesk key users get key rings. For others mKeyRingItems keeps its old contents.
     */
    private void mFillKeyRingsList_InBackground() throws Exception {

        if(!this.getApplicationData().getIsHelpdeskKeyUser()){
            return;
        }

        mKeyRingItems.clear();

        cDatabaseManager oDatabaseManager = null;
        Cursor oCursor = null;

        try {

            cSite oFilteredSite = null;
            // The site comes from the incident's location for a case, or from the appointment's
            // location for a service. Other task types leave it null.
            if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                oFilteredSite = cSite.Load(moSelectedTaskItem.getIncident().Location, getApplicationContext());
            } else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                oFilteredSite = cSite.Load(moSelectedTaskItem.getServiceAppointment().Location, getApplicationContext());
            }
            ArrayList<String> oWhereStatements = null;
            oWhereStatements = new ArrayList<>();

            // The query arguments are the user id, followed by the site's internal path and its
            // parents' paths when a site is found. The order must match the placeholders in
            // "query_key_ring_items".
            oWhereStatements.add(this.getApplicationData().getUserId().toString());

            String[] arrWhere = null;

            if(oFilteredSite == null){
                arrWhere = new String[oWhereStatements.size()];
                arrWhere = oWhereStatements.toArray(arrWhere);
            }else{
                oWhereStatements.add(oFilteredSite.Internalpath);

                ArrayList<String> siteParentList = mGetSiteParentInternalPaths(getApplicationContext(),oFilteredSite.getLocationid());
                if(siteParentList != null && siteParentList.size() > 0) {
                    oWhereStatements.addAll(siteParentList);
                }
                arrWhere = new String[oWhereStatements.size()];
                arrWhere = oWhereStatements.toArray(arrWhere);
            }

            oDatabaseManager = cDatabaseManager.getInstance();
            oCursor = oDatabaseManager.query("query_key_ring_items", null, null, arrWhere, null, getApplicationContext());

            if (oCursor != null && oCursor.getCount() > 1) {
                oCursor.moveToFirst();
                for (int intCnt = 0; intCnt < oCursor.getCount(); intCnt++) {
                    cKeyRing_SpinnerWrapper oKeyItem = new cKeyRing_SpinnerWrapper(oCursor);
                    mKeyRingItems.add(oKeyItem);
                    oCursor.moveToNext();
                }
            }
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * Rebuilds mStatusList as an ordered chain. It starts at a status with no previous status,
     * then repeatedly appends the status whose Statusprevstatus points at the last one. Only
     * statuses allowed on mobile are kept, plus the one matching oStatusID.
     */
    private void mFillInTaskStatusList_InBackground(UUID oStatusID) throws Exception {

        // Cleared first, so statuses from an earlier call never carry over into this one.
        mStatusList.clear();

        cDatabaseManager oDatabaseManager = null;
        Cursor oStatusCursor = null;
        String[] arrWhere = null;

        ArrayList<cStatus_SpinnerWrapper> oAllStatusSorted = new ArrayList<cStatus_SpinnerWrapper>();

        try{
            oDatabaseManager = cDatabaseManager.getInstance();
            oStatusCursor = oDatabaseManager.query("inno_status", null, null, arrWhere, null, getApplicationContext());

            if (oStatusCursor != null && oStatusCursor.getCount() > 0) {
                oStatusCursor.moveToFirst();
                for (int intCnt = 0; intCnt < oStatusCursor.getCount(); intCnt++) {
                    cStatus_SpinnerWrapper oStatusItem = new cStatus_SpinnerWrapper(oStatusCursor);

                    oAllStatusSorted.add(oStatusItem);

                    oStatusCursor.moveToNext();
                }

                // Closed and nulled here, so the finally block closes the cursor only when the
                // loop above threw.
                oStatusCursor.close();
                oStatusCursor = null;
            }
        }
        finally {
            if(oStatusCursor != null){
                oStatusCursor.close();
            }
        }

        // An empty status table leaves mStatusList empty. Callers check its size before using it.
        if(oAllStatusSorted.size() > 0){
            cStatus_SpinnerWrapper oNextStatus = null;

            // Prefers a chain head that is allowed on mobile. The second loop below falls back to
            // any head, so the chain can still be walked even when its first status is hidden on
            // mobile.
            for (cStatus_SpinnerWrapper oStatus : oAllStatusSorted) {
                if(cApplicationData.IsEmptyUUID(oStatus.Statusprevstatus)){
                    if(oStatus.Statusallowedonmobile){
                        oNextStatus = oStatus;
                        break;
                    }
                }
            }

            if(oNextStatus == null){
                for (cStatus_SpinnerWrapper oStatus : oAllStatusSorted) {
                    if(cApplicationData.IsEmptyUUID(oStatus.Statusprevstatus)){
                        oNextStatus = oStatus;
                        break;
                    }
                }
            }

            boolean boolContainsStatusID = false;

            if(oNextStatus != null){

                // The head is added only if it is allowed on mobile. Even when it is skipped, it
                // still anchors the walk.
                if(oNextStatus.Statusallowedonmobile){
                    mStatusList.add(oNextStatus);
                }

                // Each pass takes the first status whose previous status is the last one found.
                // The walk ends when no successor exists, so a branch that has two successors
                // follows only the first.
                while(oNextStatus != null) {

                    cStatus_SpinnerWrapper oPrevStatus = oNextStatus;
                    //Default to not find the next item
                    oNextStatus = null;

                    for (cStatus_SpinnerWrapper cstatus1 : oAllStatusSorted) {
                        if(!cApplicationData.IsEmptyUUID(cstatus1.Statusprevstatus) &&
                            cstatus1.Statusprevstatus.equals(oPrevStatus.getLocalId())){

                            // The task's current status (oStatusID) is kept even when it is not
                            // allowed on mobile, so the spinner can still show it.
                            if(cstatus1.Statusallowedonmobile ||
                                    (!cApplicationData.IsEmptyUUID(oStatusID) && oStatusID.equals(cstatus1.getStatusid()))){
                                mStatusList.add(cstatus1);
                            }

                            if(!cApplicationData.IsEmptyUUID(oStatusID) && oStatusID.equals(cstatus1.getStatusid())){
                                boolContainsStatusID = true;
                            }

                            // The walk goes on through hidden statuses too. A mobile-allowed
                            // status after a hidden one is still reached.
                            oNextStatus = cstatus1;
                            break;
                        }
                    }
                }
            }

            // A current status that is not on the chain from the head is appended at the end, so
            // it can still be selected.
            if(!boolContainsStatusID && !cApplicationData.IsEmptyUUID(oStatusID)){
                for (cStatus_SpinnerWrapper oStatus : oAllStatusSorted) {
                    if(oStatusID.equals(oStatus.getStatusid())){
                        mStatusList.add(oStatus);
                        break;
                    }
                }
            }
        }
    }


}
