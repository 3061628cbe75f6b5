package uk.co.ixnenex.innovise.servicetrac.app;
import android.view.View;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayAdapter;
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
 * Activity for answering a question set; NFC and barcode scans prove presence for SCAN questions,
 * and sync downloads are applied only when allowApplySyncUpdates is true.
 */
public class FrmQuestionSetActivity extends aFrmNfcActivity
        implements cDatePickerFragment.iDatePickedListener, iQuestionSetAnswerListener,
		iQuestionSwipedListener, cTagIssueDialogFragment.iTagIssueListener,
		cProofOfPresenceDialogFragment.iProofOfPresenceListener, BubbleDialog.ShowListener {

	private boolean mblnAnswerUpdated;

	private cQuestionItemArrayAdapter marrQuestionItemAdapter;

	private cProofOfPresenceDialogFragment moPopAlert;

	private boolean allowApplySyncUpdates = false;

	@Override
	public boolean onTagFound(cScanauditlog oScanAuditLog, cTag oTag) {
		boolean blnFound = false;
		// Any exception is logged and the method returns false, so a failed update reports the tag
		// as not found.
		try {

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper auditObj = oApplicationData.getCurrentAuditSession(getApplicationContext());

			cQuestionItem selectedQuestion = auditObj.getSelectedQuestion();
			cQuestionresult oQuestionResult = selectedQuestion.QuestionResult;

			// Determine whether this question is already a scan type and the
			// selected tag was scanned.
			if (selectedQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {
				// A null tag means the scan matched no known tag; the answer stays unchanged and
				// only a toast is shown.
				if (oTag != null) {
					// Close the proof of presence dialog.
					mHideProofOfPresenceDialog();

					// Detected deactivated question. Reactivate
					if (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
						// Reactivate the question
						oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
						// Reactivating stamps server time rather than device time, so the override
						// date stays consistent with other synced records.
						oQuestionResult.Overriddencreatedon = cServerTime.Now(getApplicationContext());
					}

					// for spare items update text answering warning
					if(oTag.Status == cTag.eStatusEnumerator.SPARE)
					{
						// Spare status is checked before the inactive state, so a spare tag that
						// is also inactive is reported as spare.
						String strSpareTagMsg = "SPARE TAG: " + oTag.Name;
						oQuestionResult.Textanswer = strSpareTagMsg;
					}
					else if(oTag.Statecode == cTag.eStatecodeEnumerator.INACTIVE)
					{
						String strInActiveTagMsg = "INACTIVE TAG: " + oTag.Name;
						oQuestionResult.Textanswer = strInActiveTagMsg;
					}
					else
					{
						// The question has been answered correctly - update the answer and then determine
						// what type of scan answer.
						boolean blnEmptyUserID = cApplicationData.IsEmptyUUID(oTag.User);

                        // If the tag is neither a user tag with a user nor a location tag with a
                        // location, Textanswer keeps its previous value but the answer is still
                        // marked updated.
                        String strTextAnswer = "";
						if(blnEmptyUserID == false && oTag.Status == cTag.eStatusEnumerator.USERTAG)
						{
							String selectedName = "";
							// Load the tag's user and show the name in the answer.
							cSystemuser oUser = cSystemuser.Load(oTag.User, getApplicationContext());

							// A user that cannot be loaded leaves the name empty, giving for
							// example "USER: , TAG:T1".
							if (oUser != null)
								selectedName = oUser.Fullname;

							strTextAnswer = "USER: " + selectedName + ", TAG:" +oTag.Name ;
							oQuestionResult.Textanswer = strTextAnswer;
						}
						else if (cApplicationData.IsEmptyUUID(oTag.Location) == false && oTag.Status == cTag.eStatusEnumerator.LOCATIONTAG)
						{
							// Find the location.
							String selectedLocation = "";
							// A missing location likewise gives "LOCATION: , TAG:T1", so the tag
							// name is always recorded.
							cLocation oLocation = cLocation.Load(oTag.Location, getApplicationContext());

							if (oLocation != null)
								selectedLocation = oLocation.Name;

							strTextAnswer = "LOCATION: " + selectedLocation + ", TAG:" + oTag.Name;

							oQuestionResult.Textanswer = strTextAnswer;
						}
					}

					// Update the selected question answer object with the newly
					// updated values.
					auditObj.getSelectedQuestion().QuestionResult = oQuestionResult;

					// Marks the answer as changed; the adapter is not refreshed here, unlike in
					// onTagIssue_Selected.
					mblnAnswerUpdated = true;

					// Found the tag.
					blnFound = true;
				} else {

					// Tag not found.
					runOnUiThread(new Runnable() {
						// Toasts must be shown on the UI thread because tag callbacks may arrive
						// from a background thread.
						@Override
						public void run() {
							cApplicationData.ShowToast(getApplicationContext(), "Tag Not Recognised");
						}
					});
				}
			}
		} catch (Exception oEx) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "BackgroundTaskDoWork - Save ScanAuditLog", this, oEx);
		}
		return blnFound;
	}

	@Override
	public void onTagIssue_Selected(View oSelectedView) {
		// Selected an issue about the tag or item.
		try {

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper auditObj = oApplicationData.getCurrentAuditSession(getApplicationContext());

			cQuestionItem selectedQuestion = auditObj.getSelectedQuestion();
			cQuestionresult oQuestionResult = selectedQuestion.QuestionResult;

			// Determine whether this question is already a scan type.
			if (selectedQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {

				// Detected deactivated question. Reactivate
				if (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
					// Reactivate the question
					oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
					oQuestionResult.Overriddencreatedon = cServerTime.Now(getApplicationContext());
				}

				String tagIssueResultString = "";

				// An unlisted view id leaves the string empty, which clears any existing text
				// answer.
				switch(oSelectedView.getId()){
					case R.id.tagissue_lblIssue1:
						tagIssueResultString = getString(R.string.tag_issue_reason1_value);
						break;
					case R.id.tagissue_lblIssue2:
						tagIssueResultString = getString(R.string.tag_issue_reason2_value);
						break;
					case R.id.tagissue_lblIssue3:
						tagIssueResultString = getString(R.string.tag_issue_reason3_value);
						break;
				}

				oQuestionResult.Textanswer = tagIssueResultString;

				// Update the selected question answer object with the newly updated values.
				auditObj.getSelectedQuestion().QuestionResult = oQuestionResult;

				mblnAnswerUpdated = true;

				// Refresh the list and rebuild the options menu so the new answer state is shown
				// immediately.
				marrQuestionItemAdapter.notifyDataSetChanged();
				this.supportInvalidateOptionsMenu();
			}
		} catch (Exception oEx) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onTagIssue_Selected()", getApplicationContext(), oEx);
		}
	}

	private void mShowProofOfPresenceDialog()
	{
		// Keeps a reference so mHideProofOfPresenceDialog can dismiss this dialog when a tag is
		// scanned.
		moPopAlert = cProofOfPresenceDialogFragment.newInstance(true);
		moPopAlert.show(getSupportFragmentManager(), "ProofOfPresenceDialog");
	}

	@Override
	public void onPOP_TagIssue_Click() {
		try {
			mShowTagIssueDialog();
		} catch (Exception oEx) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onPOP_TagIssue_Click()", getApplicationContext(), oEx);
		}
	}

	@Override
	public void onPOP_Scan_Click() {
		// Scan button click.
		try {
			super.startBarcodeScannner();
		} catch (Exception oEx) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onPOP_Scan_Click()", getApplicationContext(), oEx);
		}
	}

	private void mHideProofOfPresenceDialog()
	{
		// Nothing is dismissed if the dialog was never shown.
		if (moPopAlert != null) {
			// Dismiss on the UI thread, the tag may be reported from a background thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					moPopAlert.dismiss();
				}
			});
		}
	}

	// Pre and Post setup of the Sync Manager allow you to update the screen
	// depending upon whether the sync is running or otherwise.
	@Override
	public void onSyncStart() {
		super.onSyncStart();
	}

	@Override
	public void onSyncComplete(cSyncUpdateResult oResult) {
		try {
			// The open task was changed by the sync.
			if (oResult != null && oResult.OpenTaskUpdated) {
				// Reloads data in the background because the open task changed during the sync.
				StartBackgroundTask(320, "Loading Operator Info");
				// Let the user know the job was updated.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Toast failures are ignored so they cannot interrupt the reload that has
						// already started.
						try {
							cApplicationData.ShowToast(getApplicationContext(), R.string.updatetask_page_job_updated);
						} catch (Exception oEx2) {
						}
					}
				});
			}
		} catch (Exception oEx) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onSyncComplete", this, oEx);
		}
	}

	@Override
	public boolean AllowSyncProcessDownload() {
		// Sync downloads are refused while this flag is false, which keeps in-progress answers
		// from being overwritten.
		return allowApplySyncUpdates;
	}

	// Needed to satisfy the BubbleDialog.ShowListener implementation.
	@Override
	public void onBubblePreShow() {
	}

	@Override
	public void onBubbleShow() {
	}

	@Override
	public void onBubbleDismiss() {
	}

	@Override
	public void onTagIssue_Dismiss() {

	}

	@Override
	public void onPOP_Dismiss() {
	}

}
