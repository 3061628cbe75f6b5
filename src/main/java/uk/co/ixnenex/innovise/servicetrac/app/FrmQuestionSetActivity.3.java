package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cFailureresult;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionsetresult;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cFailureResultItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cIncidentItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.io.cFile;

public class FrmQuestionSetActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener,
		iQuestionSetAnswerListener, iQuestionSwipedListener, cTagIssueDialogFragment.iTagIssueListener,
		cProofOfPresenceDialogFragment.iProofOfPresenceListener, BubbleDialog.ShowListener {
	private cQuestionItemArrayAdapter marrQuestionItemAdapter;
	private boolean mblnIsSaving;
	private EditText editText;
	private Dialog moCustomAlert;
	private Location moLocation = null;

	private void mCameraAction(cApplicationData oApplicationData, cAuditSessionWrapper oSession) {
		if (oSession.getSelectedQuestion() != null) {
			if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
				String strTempPhotoFilePath = oApplicationData
						.getTempPhotoFolderPath()
						+ File.separator
						+ oQuestionItem.getPhotoTempFileName().replace("_",
						"");
				Intent oIntent = new Intent(this, FrmPhotoActivity.class);
				oIntent.putExtra("photopath", strTempPhotoFilePath);
				// The photo activity is marked uninitialised before it starts, so it sets itself
				// up again for this launch.
				FrmPhotoActivity.HasInitialised = false;
				startActivityForResult(oIntent, 100);
			} else {
				cApplicationData.ShowToast(getApplicationContext(), R.string.camera_hardware_not_present);
			}
		}
	}

	public void imgSaveDraft_click(View oView) {
		try {
			Log_Debug("FrmQuestionSetActivity", "imgSave_click");

			// Score popups and swipe animations are turned off and the list is redrawn, so no
			// in-progress animation runs while saving.
			marrQuestionItemAdapter.ShowScorePopup = false;
			marrQuestionItemAdapter.DoLeftSwipeAnimation = false;
			marrQuestionItemAdapter.DoRightSwipeAnimation = false;
			marrQuestionItemAdapter.notifyDataSetChanged();
			supportInvalidateOptionsMenu();

			// The flag is set before the task starts, and the action bar is hidden so its menu
			// cannot start a second save while this one runs.
			mblnIsSaving = true;
			if (getSupportActionBar().isShowing())
				getSupportActionBar().hide();
			StartBackgroundTask(330, "Saving Draft Question Set");
		} catch (Exception exp) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "imgSave_click()", this, exp);
		}
	}

	public void imgSave_click(View oView) {
		try {
			Log_Debug("FrmQuestionSetActivity", "imgSave_click");

			cAuditSessionWrapper oSession = cApplicationData
					.sharedApplicationData(this).getCurrentAuditSession(
					getApplicationContext());

			marrQuestionItemAdapter.ShowScorePopup = false;
			marrQuestionItemAdapter.DoLeftSwipeAnimation = false;
			marrQuestionItemAdapter.DoRightSwipeAnimation = false;
			marrQuestionItemAdapter.notifyDataSetChanged();
			supportInvalidateOptionsMenu();

			for (int i = 0; i < oSession.getSelectedQuestionSetResult().Questions
					.size(); i++) {
				cQuestionItem oQuestionItem = oSession
						.getSelectedQuestionSetResult().Questions.get(i);

				if (oQuestionItem != null) {
					cQuestion oQuestion = oQuestionItem.getQuestion();

					// Heading rows are never checked. An inactive question result is checked only
					// when the question is mandatory.
					if (oQuestionItem.QuestionResult != null
							&& ((oQuestionItem.QuestionResult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE) || oQuestion.Mandatory)
							&& oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
						cAnswer oAnswer = oQuestionItem.getSelectedAnswer();

						// A required failure counts only while it is ACTIVE. Inactive failures do
						// not satisfy the rule.
						if (oAnswer != null
								&& !oAnswer.Name.isEmpty()
								&& oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES) {
							int intNotInactiveFailureCount = 0;

							if (oQuestionItem.FailureResults != null
									&& oQuestionItem.FailureResults.size() > 0) {
								for (cFailureResultItem oFailureResult : oQuestionItem.FailureResults) {
									if (oFailureResult.Statecode == cFailureresult.eStatecodeEnumerator.ACTIVE)
										intNotInactiveFailureCount++;
								}
							}

							// The first question that fails a check is selected and the save
							// stops, so the user sees one problem at a time.
							if (intNotInactiveFailureCount == 0) {
								cApplicationData
										.ShowToast(
												this,
												R.string.qstsetreslt_page_failurerequired,
												oQuestion.Name);
								oSession.setSelectedQuestion(i);
								marrQuestionItemAdapter.notifyDataSetChanged();

								supportInvalidateOptionsMenu();
								return;
							}
						}

						if (oQuestion.Mandatory && !oQuestionItem.IsAnswered()) {
							cApplicationData.ShowToast(this,
									R.string.qststresult_page_mandatory_answer);
							// The set's own SelectedIndex is moved here as well as the session
							// selection. The failure check above moves only the session selection.
							oSession.getSelectedQuestionSetResult().SelectedIndex = i;
							oSession.setSelectedQuestion(i);
							marrQuestionItemAdapter.notifyDataSetChanged();

							supportInvalidateOptionsMenu();
							return;
						}
					}
				}
			}

			// This pass looks at every non-heading question, including inactive ones that passed
			// the checks above. If any of them is unanswered, the popover is shown instead of
			// saving.
			boolean blnAllQuestionsAnswered = true;
			for (cQuestionItem question : oSession
					.getSelectedQuestionSetResult().Questions) {
				if (question.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
					if (!question.IsAnswered()) {
						blnAllQuestionsAnswered = false;
						break;
					}
				}
			}

			if (blnAllQuestionsAnswered) {
				mblnIsSaving = true;
				if (getSupportActionBar().isShowing())
					getSupportActionBar().hide();
				// When GPS capture is on, the save waits for locationFound, which starts task 300
				// once the location lookup finishes.
				if (cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))
					requestLocation(300);
				else
					StartBackgroundTask(300, "Saving Question Set");
			} else {
				mShowPopOver(102);
			}
		} catch (Exception exp) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "imgSave_click()", this, exp);
		}
	}

	@Override
	public void onDateSet(Date dtDate) {
		try {
			// Dates are stored as text holding epoch milliseconds.
			mSetTextualAnswer(String.valueOf(dtDate.getTime()));
		} catch (Exception exp) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onDatePicked()", this, exp);
		}
	}

	private void mShowEditTextPopup(boolean blnIsLongText) {
		Dialog oCustomAlert = new Dialog(this);
		oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		oCustomAlert.setContentView(R.layout.custom_edittext_popup);

		oCustomAlert.setCancelable(true);
		oCustomAlert.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams oLayoutParam = new WindowManager.LayoutParams();
		if (oCustomAlert.getWindow() != null) {
			oLayoutParam.copyFrom(oCustomAlert.getWindow().getAttributes());
			oLayoutParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
			oLayoutParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			oLayoutParam = null;
		}

		TextView oTextView = (TextView) oCustomAlert.findViewById(R.id.custom_edittext_popup_title);
		oTextView.setText("Question: " + mGetSelectedQuestionTitle());

		editText = (EditText) oCustomAlert.findViewById(R.id.custom_edittext_popup_edittext);
		if (blnIsLongText)
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});
		editText.setText(mGetSelectedQuestionAnswer());

		Button oButton = (Button) oCustomAlert.findViewById(R.id.custom_edittext_popup_btnpositive);
		oButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mSetTextualAnswer(editText.getText().toString());
				} catch (Exception exp) {

				}
				oCustomAlert.dismiss();
			}
		});

		oCustomAlert.show();
		// The window size is applied after show(), because setting it earlier is overridden when
		// the dialog lays out its window.
		if (oCustomAlert.getWindow() != null && oLayoutParam != null)
			oCustomAlert.getWindow().setAttributes(oLayoutParam);

		editText.setFocusableInTouchMode(true);
		// Focus and the soft keyboard are posted, so they run after the dialog's view is attached.
		// Asking earlier would not open the keyboard.
		editText.post(new Runnable() {
			@Override
			public void run() {
				editText.requestFocusFromTouch();
				InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (lManager != null)
					lManager.showSoftInput(editText, 0);
			}
		});
	}

	private void DeleteDraftQsr() {
		try {
			// moCustomAlert must already have been shown. If it is null, the exception is
			// swallowed and the activity stays open.
			moCustomAlert.dismiss();
			cAuditSessionWrapper auditSession = cApplicationData.sharedApplicationData(getApplicationContext())
					.getCurrentAuditSession(getApplicationContext());

			cAudit oQuestionSetResult = auditSession.getSelectedQuestionSetResult();
			// Only a temporary (draft) result is deactivated. It is saved locally without being
			// queued for sync.
			if(oQuestionSetResult != null && oQuestionSetResult.Istemp){
				oQuestionSetResult.Statecode = cQuestionsetresult.eStatecodeEnumerator.INACTIVE;
				oQuestionSetResult.SaveWithoutOperationQueue(getApplicationContext());
			}

			auditSession.Unload_Audit_QuestionsAndAnswers();
			marrQuestionItemAdapter.notifyDataSetChanged();
			// The session is cleaned up and synced only when no drafts, non-draft results or
			// question set results remain.
			if (auditSession.getTempQsrCount(getApplicationContext()) <= 0 && !auditSession.hasNonDraftQsr(getApplicationContext()) && auditSession.getCountOfQuestionSetResults() <= 0) {
				auditSession.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;
				cApplicationData.sharedApplicationData(getApplicationContext()).AuditSessionCleanupAndSync(getApplicationContext(), false);
			}
			setResult(0);
			finish();
		} catch (Exception e) {

		}
	}

	/**
	 * isSave takes priority over isQsrDraft. Drafts save locally only, and other failures use the
	 * normal save.
	 */
	private void DeactivateFailures(cQuestionresult oQuestionResult, Boolean isQsrDraft, Boolean isSave) throws Exception {
		Cursor oFailureResultCursor = cDatabaseManager.getInstance().query("inno_failureresult", null, "inno_failureresult_questionresultid=?", new String[] { oQuestionResult.getLocalId().toString() }, null, getApplicationContext());
		if (oFailureResultCursor != null && oFailureResultCursor.getCount() > 0) {
			oFailureResultCursor.moveToFirst();
			while (oFailureResultCursor.isAfterLast() == false) {
				cFailureResultItem oFailureResult = new cFailureResultItem(oFailureResultCursor);
				// With isSave, every failure is written again, even ones already inactive. Without
				// it, only failures that change state are saved.
				if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE || isSave)
				{
					oFailureResult.Statecode = cFailureresult.eStatecodeEnumerator.INACTIVE;
					if (isSave) {
						// The failure is already inactive at this point, so the branch follows the
						// question result's state. Only an active question result queues the draft
						// for sync.
						if (oQuestionResult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE)
							oFailureResult.SaveAndAddDraftToOperationQueue(getApplicationContext());
						else
							oFailureResult.SaveWithoutOperationQueue(getApplicationContext());
					}
					else if (isQsrDraft)
						oFailureResult.SaveWithoutOperationQueue(getApplicationContext());
					else
						oFailureResult.Save(getApplicationContext());
				}
				// This runs for every row, not only changed ones, so incidents tied to failures
				// that were already inactive are still cancelled.
				CancelCaseOrJob(isQsrDraft, isSave, oFailureResult);
				oFailureResultCursor.moveToNext();
			}
			// The cursor is nulled after closing so the check below does not close it twice. An
			// empty cursor is closed by that check instead.
			oFailureResultCursor.close();
			oFailureResultCursor = null;
		}

		if (oFailureResultCursor != null)
			oFailureResultCursor.close();
	}

	private void CancelCaseOrJob(boolean isCaseDraft, boolean isSave, cFailureResultItem oFailureResult) throws Exception {
		if((oFailureResult != null && oFailureResult.Statecode == cFailureresult.eStatecodeEnumerator.INACTIVE)){
			String incidentStatus = cIncident.eStatuscodeEnumerator.CANCELED.getEnumIdAsString();
			// Incidents already at CANCELED status are skipped in the query. The state check below
			// also skips any whose state is already cancelled.
			Cursor oIncidentCursor = cDatabaseManager.getInstance().query("incident", null,
					"inno_incident_failureresultid=? AND statuscode!=?",
					new String[] { oFailureResult.getLocalId().toString(), incidentStatus }, null, getApplicationContext());
			if (oIncidentCursor != null && oIncidentCursor.getCount() > 0) {
				oIncidentCursor.moveToFirst();
				while (oIncidentCursor.isAfterLast() == false) {
					cIncidentItem oIncident = new cIncidentItem(oIncidentCursor);
					if (oIncident.Statecode != cIncident.eStatecodeEnumerator.CANCELED) {
						oIncident.Statecode = cIncident.eStatecodeEnumerator.CANCELED;
						oIncident.Statusnotes = getString(R.string.incident_canceledduetoanswerupdate);
						oIncident.Statussource = "D";
						oIncident.CancelCase(getApplicationContext());
						if (isSave) {
							// The caller only gets here with an inactive failure, so on save this
							// always takes the no-queue branch.
							if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE)
								oIncident.SaveAndAddDraftToOperationQueue(getApplicationContext());
							else
								oIncident.SaveWithoutOperationQueue(getApplicationContext());
						}
						else if (isCaseDraft)
							oIncident.SaveWithoutOperationQueue(getApplicationContext());
						else
							oIncident.Save(getApplicationContext());
					}
					oIncidentCursor.moveToNext();
				}
				oIncidentCursor.close();
				oIncidentCursor = null;
			}

			if (oIncidentCursor != null)
				oIncidentCursor.close();
		}
	}

	@Override
	public void requestLocation(int intAction) {
		ShowActivityIndicatorAndLockUI(intAction, true, "Retrieving Location");
		super.requestLocation(intAction);
	}

	@Override
	public void locationFound(boolean blnFound, Location oLocation, int intAction) {
		super.locationFound(blnFound, oLocation, intAction);

		try {
			if (blnFound)
				moLocation = oLocation;

			// The background task runs even when no location was found. In that case moLocation
			// keeps any earlier value or stays null.
			if (intAction == 300 || intAction == 310 || intAction == 320)
				StartBackgroundTask(intAction, "Loading");
		} catch (Exception exp) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "locationFound", this, exp);
		}

	}

	private void mSetupActionBar() throws Exception {
		ActionBar oActionBar = getSupportActionBar();

		oActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		oActionBar.setDisplayHomeAsUpEnabled(true);
		oActionBar.setDisplayUseLogoEnabled(true);

		cAuditSessionWrapper oSession = cApplicationData
				.sharedApplicationData(this).getCurrentAuditSession(
				getApplicationContext());
		if (oSession != null) {
			oActionBar.setTitle(getString(oSession.getQuestionSetTitle()));

			String strSubTitle = oSession.getQuestionSetSubTitle();
			// The empty check also covers null, so the null test before it is redundant but
			// harmless.
			if (strSubTitle != null && !TextUtils.isEmpty(strSubTitle)) {
				oActionBar.setSubtitle(strSubTitle);
			}
		}
	}

	private boolean mCheckAndShowFailureScreen() throws Exception {
		cQuestionItem oQuestionItem = cApplicationData
				.sharedApplicationData(this)
				.getCurrentAuditSession(getApplicationContext())
				.getSelectedQuestion();
		cQuestion oQuestion = oQuestionItem.getQuestion();
		cAnswer oAnswer = oQuestionItem.getSelectedAnswer();

		// This opens the failure screen only for an answered non-heading question whose answer
		// requires a failure and has none recorded yet. It returns true when the screen was
		// opened.
		if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING
				&& oQuestionItem.IsAnswered() && oAnswer != null
				&& !oAnswer.Name.isEmpty()
				&& oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES
				&& (oQuestionItem.FailureResults == null || oQuestionItem.FailureResults
				.size() == 0)) {
			mGoToFailureScreen();

			return true;
		}

		return false;
	}

	/**
	 * This returns true when another screen or dialog was opened for the selected question. An
	 * answered scan question only refreshes the list and returns false.
	 */
	private boolean mCheckAndShowImageAnswerScreenOrScanPopup() throws Exception {
		cApplicationData applicationData = cApplicationData.sharedApplicationData(this);
        cAuditSessionWrapper auditSession = applicationData.getCurrentAuditSession(getApplicationContext());
        cQuestionItem selectedQuestion = auditSession.getSelectedQuestion();
        cQuestion question = selectedQuestion.getQuestion();

		if (question.Answertype == cQuestion.eAnswertypeEnumerator.IMAGE || question.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
			if (!selectedQuestion.IsAnswered()) {
				String photoTempFileName = selectedQuestion.getPhotoTempFileName();
				String strTempPhotoFilePath = applicationData.getTempPhotoFolderPath()
						+ File.separator
						+ photoTempFileName;
				Intent oIntent = new Intent(this, FrmDrawActivity.class);
				oIntent.putExtra("photopath", strTempPhotoFilePath);
				startActivityForResult(oIntent, 106);
				return true;
			} else {
				String photoTempFileName = selectedQuestion.getPhotoTempFileName();
				String strTempPhotoFilePath = applicationData
						.getTempPhotoFolderPath()
						+ File.separator
						+ photoTempFileName;

                // Textanswer must start with a digit, or the parse throws.
                if (!TextUtils.isEmpty(strTempPhotoFilePath) && !TextUtils.isEmpty(selectedQuestion.QuestionResult.Textanswer)) {
                    // The first character of the answer holds the image count; delete image files beyond it
                    int intImageCount = Integer.parseInt(selectedQuestion.QuestionResult.Textanswer.substring(0, 1));
                    // Files beyond the stored count are deleted, so only slots intImageCount+1 up
                    // to 4 are touched. With a count of 2, slots 3 and 4 are removed and slots 0
                    // to 2 are kept. The parse reads just one character, so a count of 5 or more,
                    // or a non-digit first character, is not handled here.
                    for (int i = intImageCount + 1; i < 5; i++) {
                        // Slot i maps to the base file name with i extra underscores before
                        // ".jpg". Slot 3 turns "x_.jpg" into "x____.jpg". The replace changes
                        // nothing unless the temp name contains "_.jpg".
                        String strPath = strTempPhotoFilePath.replace("_.jpg", i == 1 ? "__.jpg" : i == 2 ? "___.jpg" : i == 3 ? "____.jpg" : i == 4 ? "_____.jpg" : "_.jpg");
                        File oFile = new File(strPath);

                        if (oFile.exists()) {
                            cFile.deleteRecursive(oFile);
                        }
                    }
                }
				Intent oIntent = new Intent(this, FrmImageListActivity.class);
				oIntent.putExtra("isSignature", question.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE);
				startActivityForResult(oIntent, 107);
				return true;
			}
		} else if (question.Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {
			if (!selectedQuestion.IsAnswered()) {
				mShowProofOfPresenceDialog();

				return true;
			} else
				marrQuestionItemAdapter.notifyDataSetChanged();
		}

		return false;
	}
}
