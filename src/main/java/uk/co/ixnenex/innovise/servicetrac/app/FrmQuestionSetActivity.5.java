package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * Question set screen of an audit session. It drives the confirmation pop-over, mandatory answer
 * checks, save and draft availability, access denied availability and navigation to failure entry.
 */
public class FrmQuestionSetActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener, iQuestionSetAnswerListener, iQuestionSwipedListener, cTagIssueDialogFragment.iTagIssueListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener, BubbleDialog.ShowListener {
    private boolean mblnAnswerUpdated = false;

    private Dialog oOperatorInfoAlert;
    private Dialog moCustomAlert;
    private int moCustomAlert_Tag;
    private UUID mstrConfLocId;

    View.OnClickListener CustomAlert_DeleteDraftButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeleteDraftQsr();
        }
    };

    private String mGetConfidentialNote(UUID UUIDCurrentLocId, boolean getSiteOperatorInfo, boolean getContactInfo){
        String strNote = "";
        UUID locId = null;

        // On older web service versions no query runs, so the note stays empty and mstrConfLocId
        // is left unchanged.
        if(cSyncAgentSettings.isWebserviceVersion_19_1_orAbove(getApplicationContext())){
            Cursor oCursor = null;
            try {
                String queryString = "";
                if(getSiteOperatorInfo){
                    queryString = "query_location_site_op_info";
                }
                else if (getContactInfo) {
                    queryString = "query_location_contact_info";
                }
                else {
                    queryString = "query_location_conf_note";
                }
                ArrayList<String> args = new ArrayList<String>();
                // Selection args are the location id followed by its ancestors' internal paths,
                // top first. With a null id the query runs with no args at all.
                if(UUIDCurrentLocId != null){
                    args.add(UUIDCurrentLocId.toString());
                    ArrayList<String> parentInternalPaths = mGetSiteParentInternalPaths(getApplicationContext(), UUIDCurrentLocId);
                    if(parentInternalPaths != null && parentInternalPaths.size() > 0){
                        args.addAll(parentInternalPaths);
                    }
                }
                String[] selectionArgs = args.toArray(new String[args.size()]);
                oCursor = cDatabaseManager.getInstance().query(queryString
                        , null
                        , null
                        , selectionArgs
                        , null
                        , getApplicationContext()
                        );
                // Only the first row is read, so the query decides which of several matching
                // locations wins.
                if (oCursor != null && oCursor.getCount() > 0) {
                    oCursor.moveToFirst();
                    // The confidential column is the default. It is replaced when site operator or
                    // contact info is requested, matching the query chosen above.
                    int iConfColIndex = oCursor.getColumnIndex("inno_confidential");
                    if(getSiteOperatorInfo){
                        iConfColIndex = oCursor.getColumnIndex("inno_siteoperatorinstructions");
                    }
                    else if (getContactInfo) {
                        iConfColIndex = oCursor.getColumnIndex("inno_contactinformation");
                    }
                    int iLocIdColIndex = oCursor.getColumnIndex("inno_locationid");
                    strNote = oCursor.getString(iConfColIndex);
                    // If the location id column is missing or unparsable, the exception is
                    // swallowed after strNote has already been set, so a note can be returned
                    // while locId stays null.
                    locId = UUID.fromString(oCursor.getString(iLocIdColIndex));
                }
            } catch (Exception e) {}
            finally {
                if(oCursor != null){
                    oCursor.close();
                }
            }
        }
        // Only the confidential note lookup records which location supplied the note, and only
        // when a non-empty note came with a location id. An empty result keeps the previous
        // mstrConfLocId.
        if(!getSiteOperatorInfo && !getContactInfo){
            if(!TextUtils.isEmpty(strNote) && locId != null){
                mstrConfLocId = locId;
            }
        }
        return strNote;
    }

    private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception{
        ArrayList<String> intPathList = new ArrayList<String>();
        if(oLocationId == null){
            return intPathList;
        }
        cLocation currentLoc = cLocation.Load(oLocationId, oContext);
        if(currentLoc == null ){
            return intPathList;
        }
        // Walks up the parent chain until a location has no parent or its parent is the empty
        // UUID, inserting each parent's internal path at the front so the result runs from the top
        // ancestor down to the direct parent. For a chain A > B > C starting at C, the list is [A
        // path, B path]. The start location's own path is never added.
        while(currentLoc != null && currentLoc.Parent != null && !currentLoc.Parent.equals(aDatabaseTable.kEMPTY_UUID)){
            currentLoc = cLocation.Load(currentLoc.Parent, oContext);
            if(currentLoc != null){
                intPathList.add(0, currentLoc.Internalpath);
            }
        }
        return intPathList;
    }

    public void btnOpInfoClose_click(View oView){
        if(oOperatorInfoAlert != null)
            oOperatorInfoAlert.cancel();
    }

    private void mShowPopOver(int intTag) {
        try {
            moCustomAlert_Tag = intTag;

            TextView txtAlertMessage = (TextView) moCustomAlert.findViewById(R.id.customalert_message);
            Button btnPostive = (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnPostive.setOnClickListener(CustomAlert_PostitiveButton);
            Button btnNegative = (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);
            btnNegative.setOnClickListener(CustomAlert_NegativeButton);

            Button deleteDraftBtn = (Button) moCustomAlert.findViewById(R.id.customalert_btnDeleteDraft);
            deleteDraftBtn.setOnClickListener(CustomAlert_DeleteDraftButton);
            TextView textViewExtraMessage = (TextView) moCustomAlert.findViewById(R.id.customalert_extramessage2);

            cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            boolean isTempQuestionSetResult = oSession.getSelectedQuestionSetResult().Istemp;
            // The discard draft button and its warning show only for a temporary result, and never
            // for tag 102 or tag 104. Tag 104 is itself the discard confirmation, so it hides them
            // again below. Because visibility is only set to VISIBLE here, a view hidden by an
            // earlier 104 stays hidden for a later tag unless a temporary result shows it again.
            if(isTempQuestionSetResult && moCustomAlert_Tag != 102 && moCustomAlert_Tag != 104){
                deleteDraftBtn.setVisibility(View.VISIBLE);
                textViewExtraMessage.setVisibility(View.VISIBLE);
                String deleteDraft_message = "The discard draft action cannot be undone.";
                textViewExtraMessage.setText(deleteDraft_message);
            }

            switch (moCustomAlert_Tag) {
                case 101:
                    txtAlertMessage.setText(R.string.qstsetreslt_page_confirmation_cancel);
                    btnPostive.setText(R.string.yes_label);
                    btnNegative.setText(R.string.no_label);
                    break;
                case 102:
                    txtAlertMessage.setText(R.string.qstsetreslt_page_confirmations_save_incomplete);
                    btnPostive.setText(R.string.yes_label);
                    btnNegative.setText(R.string.no_label);
                    break;
                case 103:
                    txtAlertMessage.setText(R.string.audit_mandatory_dialog);
                    btnPostive.setText(R.string.customalert_Ok);

                    if (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE) {
                        btnNegative.setVisibility(View.GONE);
                    } else {
                        btnNegative.setText(R.string.frmaudithome_exit);
                    }
                    break;
                case 104:
                    txtAlertMessage.setText("The discard draft action cannot be undone. Are you sure you want to continue?");
                    btnPostive.setText(R.string.yes_label);
                    btnNegative.setText(R.string.no_label);
                    deleteDraftBtn.setVisibility(View.GONE);
                    textViewExtraMessage.setVisibility(View.GONE);
                    break;
                // Unknown tags return before show(), but moCustomAlert_Tag has already been
                // overwritten, so the click listeners see the unknown tag.
                default:
                    return;
            }

            // Any failure in building the alert, such as a null moCustomAlert or session, skips
            // showing it without notice.
            moCustomAlert.show();

        } catch (Exception ignored) {
        }
    }

    protected void mShowMandatoryToast() throws Exception {
        try {
            cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            if (oSession != null) {
                // Stops at the first non-heading question flagged mandatory, whether or not it has
                // been answered, so at most one toast is shown.
                for (int i = 0; i < oSession.getSelectedQuestionSetResult().Questions.size(); i++) {
                    cQuestion oQuestion = oSession.getSelectedQuestionSetResult().Questions.get(i).getQuestion();
                    if(oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
                        if (oQuestion.Mandatory) {
                            // just show the first error
                            cApplicationData.ShowToast(this, R.string.qststresult_page_mandatory_answer);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Exception e = ex;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mShowMandatoryToast", getApplicationContext(), e);
        }
    }

    /**
     * Depends only on the app setting. The session argument is not consulted.
     */
    private boolean mCanScanQuestionSetBarCode(cAuditSessionWrapper oSession) {
        return getShowBarcodeScanButton(getApplicationContext());
    }

    private boolean mCanSaveQuestionSet(boolean checkingCanSaveDraft) {
        try {
            cAuditSessionWrapper session = cApplicationData.sharedApplicationData(this)
                    .getCurrentAuditSession(getApplicationContext());
            if (session == null
                    || session.getSelectedQuestionSetResult() == null) {
                return false;
            }

            // A draft save also needs an answer changed in this screen and a result not yet fully
            // saved in the database. A full save only needs the checks that follow.
            if (checkingCanSaveDraft) {
                if (!mblnAnswerUpdated) {
                    return false;
                }
                if (!checkCanSaveDraft(session)) {
                    return false;
                }
            }

            // True as soon as one non-heading question is answered. A set containing only
            // headings, or no questions, cannot be saved.
            for (cQuestionItem question : session.getSelectedQuestionSetResult().Questions) {

                if (question.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    continue;
                }

                if (question.IsAnswered()) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Exception e = ex;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mCanSaveQuestionSet()", this, e);
        }
        return false;
    }

    private boolean mCanDoAccessDenied(cInspectionItem oInspectionItem) {

        // Access denied is offered only when the setting is enabled and the inspection is
        // NORMAL_ALS, TASKUPDATE_CASE or TASKUPDATE_SA_DIRECT. A null inspection item never
        // qualifies.
        if (!cSyncAgentSettings.getEnableAccessDenied(getApplicationContext())) {
            return false;
        }

        if(oInspectionItem != null) {
            if (!( oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ALS ||
                    oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_CASE ||
                    oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA_DIRECT
                    ) ) {
                return false;
            }
        } else {
            return false;
        }

        Cursor oAccessCursor = null;
        try {
            cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            // With no session, the option is offered without further checks.
            if (oSession == null) {
                return true;
            }
            if (oSession.getSelectedQuestionSetResult() == null) {
                return checkCanSaveDraft(oSession);
            }

            // not offered when the selected question set is the access denied question set itself
            oAccessCursor = cDatabaseManager.getInstance().query("query_accessdeniedqs", null, null, null, null, getApplicationContext());

            if (oAccessCursor != null && oAccessCursor.getCount() > 0) {
                oAccessCursor.moveToFirst();
                cAdhocItem oAdhoc = new cAdhocItem(oAccessCursor);

                // The option is hidden when the selected set is the access denied set itself,
                // comparing its local id with the result's question set id.
                if (oAdhoc.getLocalId().equals(oSession.getSelectedQuestionSetResult().Questionsetresult_questionsetid)) {
                    return false;
                }
            }
            return checkCanSaveDraft(oSession);
        } catch (Exception ex) {
            Exception e = ex;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mCanDoAccessDenied()", this, e);
            // Any error during the checks leaves the option enabled instead of hiding it.
            return true;
        } finally {
            if (oAccessCursor != null) {
                oAccessCursor.close();
            }
        }
    }

    /**
     * A null session is looked up again. If that lookup fails or still yields null, the answer is
     * false.
     */
    private boolean checkCanSaveDraft(cAuditSessionWrapper oSession) {
        if (oSession == null) {
            try {
                oSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            } catch (Exception e) {
                return false;
            }
        }
        if (oSession != null) {
            // A draft can be saved only while the selected result is not fully stored. With a
            // session but no selected result, this throws outside the try block.
            return !oSession.isQsrFullySavedInDb(oSession.getSelectedQuestionSetResult().getQuestionsetresultid());
        } else {
            return false;
        }
    }

    private void mSetActionButtonEnabled(MenuItem mnuAction, boolean blnEnabled) {
        if (mnuAction != null) {
            if (blnEnabled) {
                // mutate() gives this item its own drawable, so changing the alpha does not dim
                // other users of the same icon resource. 255 is fully opaque and 70 greyed out.
                mnuAction.getIcon().mutate().setAlpha(255);
                mnuAction.setEnabled(true);
            } else {
                mnuAction.getIcon().mutate().setAlpha(70);
                mnuAction.setEnabled(false);
            }
        }
    }

    private void mGoToFailureScreen() {
        try {
            cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
            cQuestionItem oQuestionItem = oSession.getSelectedQuestion();

            // Existing failure results open the list screen with request code 101. Otherwise the
            // single failure screen opens with request code 102.
            if (oQuestionItem.FailureResults != null && oQuestionItem.FailureResults.size() > 0) {
                Intent oIntent = new Intent(this, FrmFailureListActivity.class);
                startActivityForResult(oIntent, 101);
            } else {
                // These static fields are cleared first so the failure screen starts empty and
                // does not show values left from an earlier question.
                FrmFailureActivity.SelectedReason = null;
                FrmFailureActivity.LocationInfo = null;
                FrmFailureActivity.SelectedTeam = null;
                FrmFailureActivity.FailureResult = null;

                Intent oIntent = new Intent(this, FrmFailureActivity.class);
                startActivityForResult(oIntent, 102);
            }
        } catch (Exception ex) {
            Exception e = ex;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mGoToFailureScreen()", this, e);
        }
    }
}
