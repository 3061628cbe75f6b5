package uk.co.ixnenex.innovise.servicetrac.app;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayRecyclerViewAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cConditionalAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;

public class FrmQuestionSetRecyclerActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener,
		iQuestionSetAnswerListener, iQuestionSwipedListener, cTagIssueDialogFragment.iTagIssueListener,
		cProofOfPresenceDialogFragment.iProofOfPresenceListener, BubbleDialog.ShowListener,
		cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick {
	private EditText txtTextualAnswer;

	private RecyclerView recyclerViewQuestions;
	private RecyclerView.SmoothScroller recyclerViewScroller;
	private cQuestionItemArrayRecyclerViewAdapter marrQuestionItemAdapter;

	private boolean mblnAnswerUpdated;
	private boolean mblnSaveAndNew;

	private String ErrorMessage;

	private boolean mblnIsSaving;

	private boolean mCanShowOperatorInfo;
	private String mstrLocInfo, mstrOperatorInfo, mstrLocSiteInfo, mstrLocConfInfo;
	private boolean allowAutoScroll = true;

	private List<cQuestionItem> LoadGoToQuestionForConditionalQuestion(Context theApplicationContext, cQuestionItem theQuestion, cAudit theQuestionSetResult, cAnswer theConditionalQuestionAnswer) throws Exception {
		return new ArrayList<>();
	}

	private List<cQuestionItem> LoadGoToQuestionForConditionalQuestionOld(Context theApplicationContext, cQuestionItem theQuestion, cAudit theQuestionSetResult, cAnswer theConditionalQuestionAnswer) throws Exception {
		//Get the GoToQuestions
		List<cQuestionItem> arrGoToQuestions = new ArrayList<>();
		Cursor oCursor = null;
		try {
			UUID QuestionResultId = null;
			UUID QuestionId = null;
			UUID Questionsetid = null;

			// All of these must be non-null before the ids are read. Otherwise the ids stay null
			// and the method returns early.
			if (theQuestion != null && theQuestion.getQuestion() != null && theQuestion.QuestionResult != null && theConditionalQuestionAnswer != null && theConditionalQuestionAnswer.ConditionalAnswerId != null) {
				QuestionResultId = theConditionalQuestionAnswer.ConditionalAnswerId;
				QuestionId = theQuestion.getQuestion().Question_questionsetid;
				Questionsetid = theQuestion.QuestionResult.Questionresult_questionsetresulid;
			}

			// Without a conditional answer id there is nothing to follow, so an empty list is
			// returned.
			if (QuestionResultId == null)
				return arrGoToQuestions;

			cConditionalAnswer oConditionalAnswer = cConditionalAnswer.Load(QuestionResultId, theApplicationContext);
			if (oConditionalAnswer == null)
				return arrGoToQuestions;

			cQuestionset oQuestionservey = cQuestionset.Load(QuestionId, theApplicationContext);

			//Select Current Questions
			String[] straConditions;
			// With no owner id, the empty-UUID text is passed in its place, so the query always
			// gets four arguments in the same order.
			if (!cApplicationData.IsEmptyUUID(oQuestionservey.Ownerid)) {
				straConditions = new String[] {Questionsetid.toString(), oQuestionservey.getLocalId().toString(), oQuestionservey.Ownerid.toString(), oConditionalAnswer.GoToquestionId.toString()};
			} else {
				straConditions = new String[] {Questionsetid.toString(), oQuestionservey.getLocalId().toString(), "00000000-0000-0000-0000-000000000000", oConditionalAnswer.GoToquestionId.toString()};
			}
			oCursor = cDatabaseManager.getInstance().query("query_load_questions", null, null, straConditions, null, theApplicationContext);

			// An empty cursor falls through, and the finally block still closes it.
			if (oCursor != null && oCursor.getCount() > 0) {
				oCursor.moveToFirst();
				do {
					cQuestionItem oQuestion = new cQuestionItem();
					oQuestion.setTeamId(theQuestion.QuestionResult.Ownerid.toString());
					oQuestion.setLocationId(theQuestion.getLocationId());
					oQuestion.setQuestion(new cQuestion(oCursor));
					oQuestion.Load_AnswersAndResults(theApplicationContext, theQuestion.QuestionResult.Questionresult_questionsetresulid, false, null);
					// A question is skipped when there is no question set result, or its question
					// list is null, or the list already holds this question. The continue still
					// runs moveToNext, so the scan goes on with the next row.
					if (theQuestionSetResult == null || theQuestionSetResult.Questions == null || theQuestionSetResult.Questions.contains(oQuestion)) {
						continue;
					}
					// Collects from the go-to question onward. It stops after the go-to question
					// if that question is a conditional score. Otherwise it stops at a later
					// question that is itself a go-to target.
					if (oConditionalAnswer.GoToquestionId.equals(oQuestion.getQuestion().getLocalId())) {
						arrGoToQuestions.add(oQuestion);
						if (oQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE || (arrGoToQuestions.size() > 1 && oQuestion.getQuestion().IsGoToQuestion))
							break;
					} else if (oQuestion.getQuestion().IsGoToQuestion || oQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
						break;
					} else
						arrGoToQuestions.add(oQuestion);
				} while (oCursor.moveToNext());
			}
		} catch (Exception e) {
			//On failure the questions collected so far are returned
		} finally {
			// The cursor is closed on every path, including the early returns and a caught
			// exception.
			if (oCursor != null)
				oCursor.close();
		}
		return arrGoToQuestions;
	}


	/**
	 * Converts a {@code long} to an {@code int} if it does not change its value.
	 * @param value the value to be converted to an {@code int}
	 * @return the value as an {@code int}
	 * @throws IllegalArgumentException if the result changes its value when cast as an {@code int}
	 */
	public static int safeLongToInt(long value) {
		// Rejects anything outside the int range before casting, so 2147483648L throws instead of
		// wrapping to -2147483648.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new IllegalArgumentException
					(value + " cannot be cast to int without changing its value.");
		return (int) value;
	}


	/**
	 * Shows the Activity Indicator on an UI Thread.
	 * @param intAction           - Action in progress.
	 * @param blnLock - Hide or Show Activity Indicator?
	 * @param sAction             - Title of the Action in progress.
	 */
	@Override
	public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String sAction) {
		// The views are looked up on the calling thread, and only the changes to them are posted
		// to the UI thread.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.activity_indicator);
		final TextView txt = (TextView) findViewById(R.id.progressTitle);
		final String action = sAction;

		// Runnables posted from one thread run in posting order, so the title is set before the
		// indicator is shown or hidden.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				txt.setText(action);
			}
		});

		if (blnLock) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					layout.setVisibility(View.VISIBLE);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					layout.setVisibility(View.GONE);
				}
			});
		}
	}


	/**
	 * Handles the background tasks performed during specified actions.
	 * @param intAction     - Action in progress.
	 * @param oAsyncTask    - AsyncTask calling the Method.
	 * @return Success (TRUE) or failure (FALSE).
	 */
	@Override
	public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {
		boolean blnSuccess = false;
		try {
			cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());

			// Actions 300 and 310 share one path, and mblnSaveAndNew alone decides whether a new
			// audit is created after the save.
			if (intAction == 300 || intAction == 310) {
				//Save the question set result, optionally starting a new one
				if (mAuditResultsSave_InBackground(false)) {
					// The result is marked saved and the session's questions and answers are
					// unloaded only after a successful save.
					oAuditSession.getSelectedQuestionSetResult().IsSaved = true;
					oAuditSession.Unload_Audit_QuestionsAndAnswers();
					if (mblnSaveAndNew) {

						// If no new audit can be created, the task reports failure even though the
						// save has already succeeded. ErrorMessage carries the reason to
						// BackgroundTaskResult.
						if (!oAuditSession.Create_Audit(getApplicationContext(), true, oAuditSession.getInspectionItem())) {
							ErrorMessage = getApplicationContext().getString(R.string.error_no_questionsets_available);
							return false;
						}
						oAppData.PrepareQuestionSetPhotosForEditing(getApplicationContext());
					}
					return true;
				}
			} else if (intAction == 320) {
				//Load the operator and location notes of the current task
				if (oAuditSession.CurrentTaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
					cServiceappointment oServiceappointment = cServiceappointment.Load(oAuditSession.CurrentTaskId, getApplicationContext());
					mstrOperatorInfo = oServiceappointment.Drivercomments;
					mstrLocInfo = mGetLocationNote(oServiceappointment.Location);
					mstrLocSiteInfo = mGetConfidentialNote(oServiceappointment.Location, true, false);
					mstrLocConfInfo = mGetConfidentialNote(oServiceappointment.Location, false, false);
					mCanShowOperatorInfo = true;
				} else if (oAuditSession.CurrentTaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
					cIncident oIncident = cIncident.Load(oAuditSession.CurrentTaskId, getApplicationContext());
					mstrOperatorInfo = oIncident.Drivercomments;
					mstrLocInfo = mGetLocationNote(oIncident.Location);
					mstrLocSiteInfo = mGetConfidentialNote(oIncident.Location, true, false);
					mstrLocConfInfo = mGetConfidentialNote(oIncident.Location, false, false);
					mCanShowOperatorInfo = true;
				}
				return true;
			} else if (intAction == 330) {
				//Save the question set result as a draft
				if (mAuditResultsSave_InBackground(true)) {
					// A draft save marks the result saved but keeps the session loaded, unlike
					// actions 300 and 310.
					oAuditSession.getSelectedQuestionSetResult().IsSaved = true;
					return true;
				}
			} else {
				//Default AsyncTaskDoWork Method.
				return super.BackgroundTaskDoWork(intAction, oAsyncTask);
			}
		} catch (Exception e) {
			// Any exception leaves blnSuccess false, so the result handler shows the error path.
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "BackgroundTaskDoWork()", this, e);
			blnSuccess = false;
		}
		// Reached when a save returns false, so those actions report failure.
		return blnSuccess;
	}

	/**
	 * Handles the results of the background tasks performed during specified actions.
	 * @param intAction     - Action in progress.
	 * @param blnSuccess    - Success or failure of asynchronous task.
	 * @param blnCancelled  - Has the Task Cancelled?
	 */
	@Override
	public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {
		try {
			// Action 3002 only refreshes the list, and only on success.
			if (intAction == 3002) {
				if (blnSuccess) {
					marrQuestionItemAdapter.notifyDataSetChanged();
				}
			}//End function
			else if (intAction == 300 || intAction == 310) {
				if (blnSuccess) {
					// The flag is cleared here so that the next save of the new audit closes the
					// screen instead of creating another one.
					if (mblnSaveAndNew) {
						mblnSaveAndNew = false;
						marrQuestionItemAdapter.resetFromSession();
						marrQuestionItemAdapter.notifyDataSetChanged();
					} else {
						cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
						// A NEW session is set to EMPTY before the screen closes with RESULT_OK.
						if (oAuditSession.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW)
							oAuditSession.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;

						setResult(Activity.RESULT_OK);
						finish();
					}
				} else {
					// "ERROR" is shown when no message was recorded by the background work.
					if (TextUtils.isEmpty(ErrorMessage))
						cApplicationData.ShowToast(this, "ERROR");
					else
						cApplicationData.ShowToast(this, ErrorMessage);
					if (cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion() != null) {
						marrQuestionItemAdapter.notifyDataSetChanged();
						supportInvalidateOptionsMenu();
					}
				}
				// The action bar is shown again whether the save succeeded or failed.
				if(!getSupportActionBar().isShowing()){
					getSupportActionBar().show();
				}
				// The saving flag is cleared after both outcomes, so another save can start.
				mblnIsSaving = false;
			}
			else if (intAction == 320) {
				if(blnSuccess){
					supportInvalidateOptionsMenu();
				}
				else{
					if (TextUtils.isEmpty(ErrorMessage))
						cApplicationData.ShowToast(this, "ERROR");
					else
						cApplicationData.ShowToast(this, ErrorMessage);
					if (cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion() != null) {
						marrQuestionItemAdapter.notifyDataSetChanged();
						supportInvalidateOptionsMenu();
					}
				}

			}
			else if (intAction == 330) {
				if (blnSuccess) {
					cApplicationData.ShowToast(this, "Draft Question Set Saved");
				} else {
					if (TextUtils.isEmpty(ErrorMessage))
						cApplicationData.ShowToast(this, "ERROR");
					else
						cApplicationData.ShowToast(this, ErrorMessage);
					if (cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion() != null) {
						marrQuestionItemAdapter.notifyDataSetChanged();
						supportInvalidateOptionsMenu();
					}
				}
				if(!getSupportActionBar().isShowing()) {
					getSupportActionBar().show();
				}
				mblnIsSaving = false;
			}
			else {
				//Default AsyncTaskResult Method.
				super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
			}
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "BackgroundTaskResult()", this, e);
		}
	}

	//iQuestionSwipedListener Method
	@Override
	public void QuestionSwiped(int position, boolean mIsRightToLeftSwipe) {
		try {
			cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());

			if (oAuditSession.getSelectedQuestionSetResult() != null) {
				// Leaving a question whose selected answer requires a failure record, with none
				// recorded, is blocked. The selection goes back to the previous index and the
				// failure screen opens.
				if (oAuditSession.getSelectedQuestionSetResult().SelectedIndex != position && oAuditSession.getSelectedQuestion() != null) {
					cQuestionItem oCurrQuestionItem = oAuditSession.getSelectedQuestion();
					cQuestion oCurrQuestion = oCurrQuestionItem.getQuestion();
					cAnswer oCurrAnswer = oCurrQuestionItem.getSelectedAnswer();
					if (oCurrAnswer != null && !oCurrAnswer.Name.isEmpty() && oCurrAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES && oCurrQuestionItem.FailureResults.size() == 0) {
						cApplicationData.ShowToast(this, R.string.qstsetreslt_page_failurerequired, oCurrQuestion.Name);
						oAuditSession.setSelectedQuestion(oAuditSession.getSelectedQuestionSetResult().SelectedIndex);
						marrQuestionItemAdapter.notifyDataSetChanged();
						mGoToFailureScreen();
						return;
					}
				}

				// The new index is stored before the selected question is read, so oQuestionOn is
				// the swiped row.
				oAuditSession.getSelectedQuestionSetResult().SelectedIndex = position;
				cQuestionItem oQuestionOn = oAuditSession.getSelectedQuestion();
				// The answer type decides the input. TEXT and LONGTEXT open a popup, NUMBER uses
				// the inline decimal field, and DATE opens a picker. SCORE types pick the highest
				// answer on a right-to-left swipe and the smallest on the other direction. A
				// HEADING toggles its NA state.
				switch (oQuestionOn.getQuestion().Answertype) {
					case TEXT: {
						mShowEditTextPopup(false);
						break;
					}
					case LONGTEXT: {
						mShowEditTextPopup(true);
						break;
					}
					case NUMBER:
						txtTextualAnswer.setVisibility(View.VISIBLE);
						txtTextualAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						txtTextualAnswer.setSingleLine();
						if (oQuestionOn.IsAnswered()) {
							// A stored text answer is shown in preference to the numeric value.
							if (TextUtils.isEmpty(oQuestionOn.QuestionResult.Textanswer))
								txtTextualAnswer.setText(String.valueOf(oQuestionOn.QuestionResult.Numberanswer));
							else
								txtTextualAnswer.setText(oQuestionOn.QuestionResult.Textanswer);
						}
						mShowKeyboardForAnswer();
						break;
					case DATE: {
						cDatePickerFragment oDatePickerFragment = new cDatePickerFragment();
						if (oQuestionOn.IsAnswered())
							oDatePickerFragment.SelectedDate = oQuestionOn.QuestionResult.Dateanswer;
						oDatePickerFragment.show(getSupportFragmentManager(), "datePicker");
						txtTextualAnswer.setVisibility(View.GONE);
						break;
					}
					case SCORE:
					case CONDITIONAlSCORE:
						txtTextualAnswer.setVisibility(View.GONE);
						// The score popup is suppressed because a swipe sets the answer directly.
						marrQuestionItemAdapter.ShowScorePopup = false;
						if (mIsRightToLeftSwipe)
							marrQuestionItemAdapter.setHighestValueAnswer(position, oQuestionOn.getAnswerList());
						else
							marrQuestionItemAdapter.setSmallestValueAnswer(position, oQuestionOn.getAnswerList());
						break;
					case HEADING:
						mToggleNACheckedForHeader(position, !oQuestionOn.isChecked);
						break;
				}
				marrQuestionItemAdapter.notifyDataSetChanged();
				// Scrolling to the swiped row happens only while auto-scroll is allowed.
				if (allowAutoScroll) {
					recyclerViewScroller.setTargetPosition(position);
					recyclerViewQuestions.getLayoutManager().startSmoothScroll(recyclerViewScroller);
				}
				supportInvalidateOptionsMenu();
			}
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "ListItemSwipedListener", this, e);
		}
	}

	//iQuestionSetAnswerListener Method
	@Override
	public boolean QuestionSetAnswerUpdated() {
		boolean blnFailPageshown,blnShowCameraPage,blnShowDocumentPage;
		blnFailPageshown = false;
		blnShowCameraPage = false;
		blnShowDocumentPage = false;
		try {
			// The updated flag is set and the menu is refreshed before any follow-up screen is
			// checked.
			mblnAnswerUpdated = true;
			supportInvalidateOptionsMenu();
			// Follow-up screens are tried in order: failure, then mandatory photo, then image
			// answer or scan. At most the first one that applies is shown.
			blnFailPageshown = mCheckAndShowFailureScreen();
			if(!blnFailPageshown){
				blnShowCameraPage = mCheckMandatoryPhoto(true);
			}
			if(!blnFailPageshown && !blnShowCameraPage) {
				blnShowDocumentPage = mCheckAndShowImageAnswerScreenOrScanPopup();
			}
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "QuestionSetAnswerUpdated()", this, e);
		}
		// Returns true when any follow-up screen was shown. An exception leaves the flags as they
		// were when it was thrown.
		return blnFailPageshown || blnShowCameraPage || blnShowDocumentPage;
	}

}
