package uk.co.ixnenex.innovise.servicetrac.app;
import android.view.View;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayRecyclerViewAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * Answer screen for a question set. Tag scans, barcode scans and tag-issue choices are written
 * into the selected question's result in the current audit session, and mblnAnswerUpdated records
 * that an answer changed.
 */
public class FrmQuestionSetRecyclerActivity extends
        aFrmNfcActivity implements
        cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener,
        iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        BubbleDialog.ShowListener,
        cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick {

    private cProofOfPresenceDialogFragment moPopAlert;

    /**
     * Starts false and is never set true here, so AllowSyncProcessDownload keeps refusing
     * downloaded sync updates while this screen is open.
     */
    private boolean allowApplySyncUpdates = false;

    /**
     * Returns true only when the selected question is a scan question and a tag was supplied. For
     * a null tag it shows a toast and returns false. Any exception is logged and also gives false.
     */
    @Override
    public boolean onTagFound(cScanauditlog oScanAuditLog, cTag moTag) {
        boolean scanRecognised = false;
        try {
            // get current question
            cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(this.getApplicationContext());
            cQuestionItem oQuestionItem = oAuditSession.getSelectedQuestion();
            cQuestionresult oQuestionResult = oQuestionItem.QuestionResult;
            // Only scan questions take a tag as their answer
            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {
                if (moTag != null) {
                    // The scan answers the question, so the proof-of-presence prompt is closed
                    // before the result is changed.
                    mHideProofOfPresenceDialog();
                    if (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
                        // Question has been locked at some point,
                        // so set the overridden created on date and unlock it
                        oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
                        // Reopening a locked result stamps it with server time. Only the INACTIVE
                        // to ACTIVE change sets this date; results that were already active keep
                        // theirs.
                        oQuestionResult.Overriddencreatedon = cServerTime.Now(this.getApplicationContext());
                    }
                    // check the type of tag that was scanned
                    if (moTag.Status == cTag.eStatusEnumerator.SPARE) {
                        oQuestionResult.Textanswer = "SPARE TAG: " + moTag.Name;
                        // check if the tag is inactive
                    } else if (moTag.Statecode == cTag.eStatecodeEnumerator.INACTIVE) {
                        oQuestionResult.Textanswer = "INACTIVE TAG: " + moTag.Name;
                        // if user tag, display operator name
                    } else if (!cApplicationData.IsEmptyUUID(moTag.User) && moTag.Status == cTag.eStatusEnumerator.USERTAG) {
                        cSystemuser oUser = cSystemuser.Load(moTag.User, this.getApplicationContext());
                        // A user record that fails to load gives an empty name, e.g. "USER: ,
                        // TAG:" followed by the tag name, instead of a null.
                        oQuestionResult.Textanswer = "USER: " + (oUser != null ? oUser.Fullname : "") + ", TAG:" + moTag.Name;
                        // if Location tag, display Location name
                    } else if (!cApplicationData.IsEmptyUUID(moTag.Location) && moTag.Status == cTag.eStatusEnumerator.LOCATIONTAG) {
                        cLocation oLocation = cLocation.Load(moTag.Location, this.getApplicationContext());
                        oQuestionResult.Textanswer = "LOCATION: " + (oLocation != null ? oLocation.Name : "") + ", TAG:" + moTag.Name;
                    }
                    oAuditSession.getSelectedQuestion().QuestionResult = oQuestionResult;
                    // Unlike onTagIssue_Selected, this path neither refreshes the adapter nor
                    // rebuilds the menu.
                    mblnAnswerUpdated = true;
                    scanRecognised = true;
                } else {
                    // let the user know that the tag couldn't be recognized
                    runOnUiThread(new Runnable() {
                        public void run() {
                            cApplicationData.ShowToast(FrmQuestionSetRecyclerActivity.this.getApplicationContext(), "Tag Not Recognised");
                        }
                    });
                }
            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "BackgroundTaskDoWork - Save ScanAuditLog", this, ex);
        }
        return scanRecognised;
    }

    private void mShowProofOfPresenceDialog() {
        moPopAlert = cProofOfPresenceDialogFragment.newInstance(true);
        moPopAlert.show(getSupportFragmentManager(), "ProofOfPresenceDialog");
    }

    /**
     * Dismissal is posted to the UI thread because it can be called from the tag callback. Nothing
     * happens if the dialog was never shown.
     */
    private void mHideProofOfPresenceDialog() {
        if (moPopAlert != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    moPopAlert.dismiss();
                }

            });
        }
    }

    @Override
    public void onSyncStart() {
        super.onSyncStart();

    }

    @Override
    public void onSyncComplete(final cSyncUpdateResult oResult) {
        try {
            // If the open task has updated, reload it and tell the user
            if (oResult != null && oResult.OpenTaskUpdated) {
                // Background task 320 reloads the data. The toast below is posted separately, so
                // it does not wait for that task.
                StartBackgroundTask(320, "Loading Operator Info");
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Failures while showing the toast are swallowed so they cannot affect the
                        // reload that has already started.
                        try {
                            cApplicationData.ShowToast(FrmQuestionSetRecyclerActivity.this.getApplicationContext(), R.string.updatetask_page_job_updated);
                        } catch (Exception oEx) {
                        }
                    }
                });

            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onSyncComplete", this, ex);
        }
    }

    @Override
    public boolean AllowSyncProcessDownload() {
        return allowApplySyncUpdates;
    }

    @Override
    public void onTagIssue_Selected(View lblMessage) {
        try {
            // get current question
            cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(this.getApplicationContext());
            cQuestionItem oQuestionItem = oAuditSession.getSelectedQuestion();
            cQuestionresult oQuestionResult = oQuestionItem.QuestionResult;
            // Only scan questions take a tag issue as their answer
            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {
                // Same reopening rule as a tag scan: a locked result becomes ACTIVE and gets a
                // fresh server-time created-on date.
                if (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
                    // Question has been locked at some point,
                    // so set the overridden created on date and unlock it
                    oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
                    oQuestionResult.Overriddencreatedon = cServerTime.Now(this.getApplicationContext());
                }
                String strMessage = "";
                // Only the three issue labels map to a reason. Any other view id leaves strMessage
                // empty, which then overwrites the existing answer.
                switch (lblMessage.getId()) {
                    case R.id.tagissue_lblIssue1:
                        strMessage = getString(R.string.tag_issue_reason1_value);
                        break;
                    case R.id.tagissue_lblIssue2:
                        strMessage = getString(R.string.tag_issue_reason2_value);
                        break;
                    case R.id.tagissue_lblIssue3:
                        strMessage = getString(R.string.tag_issue_reason3_value);
                        break;
                }
                oQuestionResult.Textanswer = strMessage;
                oAuditSession.getSelectedQuestion().QuestionResult = oQuestionResult;
                mblnAnswerUpdated = true;
                // Refreshing the list and rebuilding the menu make the new answer show, and update
                // any menu items that depend on it.
                marrQuestionItemAdapter.notifyDataSetChanged();

                // Rebuild the options menu
                supportInvalidateOptionsMenu();
            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onTagIssue_Selected()", this.getApplicationContext(), ex);
        }
    }

    @Override
    public void onTagIssue_Dismiss() {
    }

    @Override
    public void onPOP_Dismiss() {
    }

    @Override
    public void onPOP_TagIssue_Click() {
        try {
            // show the tag issue dialog
            mShowTagIssueDialog();
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onPOP_TagIssue_Click()", this.getApplicationContext(), ex);
        }
    }

    @Override
    public void onPOP_Scan_Click() {
        try {
            // The barcode scanner is the alternative to an NFC tag for proof of presence.
            super.startBarcodeScannner();
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onPOP_Scan_Click()", this.getApplicationContext(), ex);
        }
    }

    @Override
    public void onBubbleDismiss() {
    }

    @Override
    public void onBubblePreShow() {
    }

    @Override
    public void onBubbleShow() {
    }


    private cQuestionItemArrayRecyclerViewAdapter marrQuestionItemAdapter;


    /**
     * Was the user able to make any changes to the question answers?
     **/
    private boolean mblnAnswerUpdated;

}
