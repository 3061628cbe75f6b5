package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayAdapter;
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

public class FrmQuestionSetActivity
        extends aFrmNfcActivity
        implements cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener,
        iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        BubbleDialog.ShowListener {

    //region Private Members
    private cQuestionItemArrayAdapter marrQuestionItemAdapter;
    private EditText txtTextualAnswer;
    private ListView lstQuestions;
    private boolean mblnSaveAndNew;
    private boolean mblnIsSaving;
    private boolean mblnAnswerUpdated;
    private boolean allowAutoScroll = true;

    //Parent location notes
    private String mstrLocInfo;
    private String mstrLocSiteInfo;
    private String mstrLocConfInfo;

    //Can show operator information for case and service tasks
    private boolean mCanShowOperatorInfo;
    private String mstrOperatorInfo;

    //Error message for Async task
    private String ErrorMessage;

    /**
     * Throws instead of silently truncating. For example, 2147483648L is out of range and throws,
     * while 2147483647L comes back unchanged.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }
    //endregion Private Members

    /*############################## Methods for implementing methods of aFrmActivity ##############################*/
    //region aFrmActivity Methods

    /**
     * Method to lock the screen.
     *
     * @param blnLock       - Indicates whether to LOCK or UNLOCK the screen
     * @param actionDescription - The message to display while locking the screen.
     */
    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction,  boolean blnLock, String actionDescription) {

        // The views are looked up on the calling thread. Every change to them is posted through
        // runOnUiThread, so this method can be called from a background task. intAction is not
        // used here.
        final LinearLayout oActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
        final TextView oIndicatorText = (TextView) findViewById(R.id.progressTitle);
        runOnUiThread(new Runnable(){@Override public void run(){oIndicatorText.setText(actionDescription);}});
        if (blnLock) {
            runOnUiThread(new Runnable(){@Override public void run(){oActivityIndicator.setVisibility(View.VISIBLE);}});
        } else {
            runOnUiThread(new Runnable(){@Override public void run(){oActivityIndicator.setVisibility(View.GONE);}});
        }
    }

    /**
     * OVERRIDE method to run process in background of this activity
     *
     * @param intAction    - the action the process is running for
     * @param oAsyncTask - the asyncTask class running on background.
     * @return true on success processing, else false
     */
    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask){

        //Run a task based on the passed Action
        boolean blnSuccess = false;
        try {
            //Get Application Object
            cApplicationData oApplication = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oAuditSession = oApplication.getCurrentAuditSession(getApplicationContext());
            switch (intAction) {

                //Save Answers
                case 300:
                // Codes 300 and 310 share the save path. After a successful save, the result is
                // marked saved, and the loaded questions and answers are unloaded before any new
                // audit is created.
                case 310: {
                    blnSuccess = mAuditResultsSave_InBackground(false);
                    if (blnSuccess) {
                        oAuditSession.getSelectedQuestionSetResult().IsSaved = true;
                        oAuditSession.Unload_Audit_QuestionsAndAnswers();
                        // Save-and-new starts a fresh audit for the same inspection item. If no
                        // question set is available, ErrorMessage is set and the task reports
                        // failure, even though the save itself succeeded.
                        if (mblnSaveAndNew) {
                            blnSuccess = oAuditSession.Create_Audit(this.getApplicationContext(), true, oAuditSession.getInspectionItem());
                            if(!blnSuccess){
                                ErrorMessage = getApplicationContext().getString(R.string.error_no_questionsets_available);
                                break;
                            }
                            oApplication.PrepareQuestionSetPhotosForEditing(getApplicationContext());
                        }
                    }
                    break;
                }
                //Save Draft
                case 330:{
                    blnSuccess= mAuditResultsSave_InBackground(true);
                    if (blnSuccess){oAuditSession.getSelectedQuestionSetResult().IsSaved = true;}
                    break;
                }
                //Load Parent Notes
                case 320: {
                    //Load task info into variables. Check if its service task
                    if(oAuditSession.CurrentTaskType==cTaskItem.eTaskTypeEnumerator.SERVICE) {
                        cServiceappointment currentService = cServiceappointment.Load(oAuditSession.CurrentTaskId, this.getApplicationContext());
                        mstrOperatorInfo = currentService.Drivercomments;
                        mstrLocInfo = mGetLocationNote(currentService.Location);
                        mstrLocSiteInfo = mGetConfidentialNote(currentService.Location, true, false);
                        mstrLocConfInfo = mGetConfidentialNote(currentService.Location, false, false);
                        mCanShowOperatorInfo = true;
                    }
                    //Load task info into variables. Check if its Case task
                    else if(oAuditSession.CurrentTaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                        cIncident incDetails= cIncident.Load(oAuditSession.CurrentTaskId, this.getApplicationContext());
                        mstrOperatorInfo = incDetails.Drivercomments;
                        mstrLocInfo = mGetLocationNote(incDetails.Location);
                        mstrLocSiteInfo = mGetConfidentialNote(incDetails.Location, true, false);
                        mstrLocConfInfo = mGetConfidentialNote(incDetails.Location, false, false);
                        mCanShowOperatorInfo=true;
                    }
                    blnSuccess = true;
                    break;
                }
                // Unknown action codes are passed to the base class. Its return value is used
                // directly, so blnSuccess here is skipped.
                default: {
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
                }
            }
            return blnSuccess;
        }
        catch (Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "BackgroundTaskDoWork()", this, e);
            return false;
        }
    }

    //Supply the result handler for a given action that ran in background
    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {
        try {
            switch (intAction) {
                //Saved answers in background
                case 300:
                case 310: {
                    //Show message
                    if (blnSuccess) {
                        // On save-and-new the screen stays open and only the list is refreshed,
                        // and the flag is reset for the next save. A plain save sets RESULT_OK and
                        // closes the activity.
                        if(mblnSaveAndNew){
                            //Reset mblnSaveAndNew
                            mblnSaveAndNew=false;
                            //Used to notify the dataset about changes to data
                            marrQuestionItemAdapter.notifyDataSetChanged();
                        }
                        else {
                            //Get Application Object
                            final cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
                            //Reset the status of saved
                            if(oAuditSession.SavedStatus== cAuditSessionWrapper.eSavedStatusEnumerator.NEW){
                                oAuditSession.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;
                            }
                            //Set the activity result status and finish the current activity
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // An empty ErrorMessage falls back to a generic "ERROR" toast.
                        // ErrorMessage is never cleared here, so an older message can show again
                        // on a later failure.
                        if (TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(this, "ERROR");
                        }
                        else{
                            cApplicationData.ShowToast(this, ErrorMessage);
                        }
                        cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
                        if (oAuditSession.getSelectedQuestion() != null) {
                            marrQuestionItemAdapter.notifyDataSetChanged();
                            // update action bar icons
                            supportInvalidateOptionsMenu();
                        }
                    }

                    //Show tool bar back
                    if (!getSupportActionBar().isShowing()){
                        getSupportActionBar().show();
                    }
                    // set saving status to false
                    mblnIsSaving = false;
                    break;
                }

                //Saved draft in background
                case 330: {
                    //Show message
                    if (blnSuccess) {
                        cApplicationData.ShowToast(this, "Draft Question Set Saved");
                    } else {
                        if (TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(this, "ERROR");
                        }
                        else{
                            cApplicationData.ShowToast(this, ErrorMessage);
                        }
                        cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
                        if (oAuditSession.getSelectedQuestion() != null) {
                            marrQuestionItemAdapter.notifyDataSetChanged();
                            // update action bar icons
                            supportInvalidateOptionsMenu();
                        }

                    }

                    //Show tool bar back
                    if (!getSupportActionBar().isShowing()){
                        getSupportActionBar().show();
                    }
                    // set saving status to false
                    mblnIsSaving = false;
                    break;
                }

                //Refresh the question list
                case 3002: {
                    if (blnSuccess) {
                        marrQuestionItemAdapter.notifyDataSetChanged();
                    }
                    break;
                }

                //Load Parent Notes
                case 320: {
                    if (blnSuccess) {
                        // update action bar icons
                        supportInvalidateOptionsMenu();
                    } else {
                        if (TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(this, "ERROR");
                        }
                        else{
                            cApplicationData.ShowToast(this, ErrorMessage);
                        }
                        cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
                        if (oAuditSession.getSelectedQuestion() != null) {
                            marrQuestionItemAdapter.notifyDataSetChanged();
                            // update action bar icons
                            supportInvalidateOptionsMenu();
                        }

                    }
                    break;
                }

                // Any other result code is passed to the base class.
                default: {
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
                }
            }
        }
        catch (Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "BackgroundTaskResult()", this, e);
        }
    }

    //endregion aFrmActivity Methods

    /*############################## Methods for implementing methods of iQuestionSwipedListener ##############################*/
    //region iQuestionSwipedListener Methods

    /**
     * Method triggered when question is swiped. Left swipe refers to question not answered correctly and right swipe refers to question answered correctly
     *
     * @param position the position of the Question swiped.
     * @param rightSwipe true if its a right swipe, which indicates correct answer to question. false would indicate must correct question
     */
    @Override
    public void QuestionSwiped(int position, boolean rightSwipe) {
        try{
            cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            if (oAuditSession.getSelectedQuestionSetResult() != null) {
                //Can not swipe to another question while the selected one still needs a failure
                if (oAuditSession.getSelectedQuestionSetResult().SelectedIndex!=position && oAuditSession.getSelectedQuestion()!=null) {
                    cQuestionItem oQuestionItem = oAuditSession.getSelectedQuestion();
                    cQuestion oQuestionInQuestionItem = oQuestionItem.getQuestion();
                    cAnswer selectedAnswer= oQuestionItem.getSelectedAnswer();
                    if(selectedAnswer!=null && !selectedAnswer.Name.isEmpty()
                            && selectedAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES
                            && oQuestionItem.FailureResults.size()==0){
                        cApplicationData.ShowToast(this, R.string.qstsetreslt_page_failurerequired, oQuestionInQuestionItem.Name);
                        oAuditSession.setSelectedQuestion(oAuditSession.getSelectedQuestionSetResult().SelectedIndex);
                        marrQuestionItemAdapter.notifyDataSetChanged();
                        mGoToFailureScreen();
                        return;
                    }
                }

                //Set the selected question
                oAuditSession.getSelectedQuestionSetResult().SelectedIndex = position;

                cQuestionItem oQuestionItem = oAuditSession.getSelectedQuestion();
                cQuestion.eAnswertypeEnumerator questionType = oQuestionItem.getQuestion().Answertype;
                switch (questionType) {
                    case SCORE: case CONDITIONAlSCORE:
                        //Make sure text box is hidden for score question types
                        txtTextualAnswer.setVisibility(View.GONE);
                        //Don't bring up the score selection popup when swiped
                        marrQuestionItemAdapter.ShowScorePopup=false;
                        if (rightSwipe) {
                            //Select the best possible Answer answer
                            marrQuestionItemAdapter.setHighestValueAnswer(position, oQuestionItem.getAnswerList());
                            marrQuestionItemAdapter.DoLeftSwipeAnimation=false;
                            marrQuestionItemAdapter.DoRightSwipeAnimation=true;
                        } else {
                            //Select the smallest possible answer
                            marrQuestionItemAdapter.setSmallestValueAnswer(position,oQuestionItem.getAnswerList());
                            marrQuestionItemAdapter.DoLeftSwipeAnimation=true;
                            marrQuestionItemAdapter.DoRightSwipeAnimation=false;
                        }
                        break;
                    case LONGTEXT:
                        //Show Popup for editing
                        mShowEditTextPopup(true);
                        break;
                    case NUMBER:
                        //Show text box for number type answer
                        txtTextualAnswer.setVisibility(View.VISIBLE);
                        //Number input type alone doesn't allow decimals, so the decimal flag is set here
                        txtTextualAnswer.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        //Set Single line
                        txtTextualAnswer.setSingleLine();
                        //Set already answered value
                        if (oQuestionItem.IsAnswered()) {
                            // An empty text answer falls back to the stored numeric value. The
                            // text answer, when present, keeps the user's exact input, for example
                            // "2.50" rather than the number form.
                            if (TextUtils.isEmpty(oQuestionItem.QuestionResult.Textanswer)) {
                                txtTextualAnswer.setText(String.valueOf(oQuestionItem.QuestionResult.Numberanswer));
                            } else {
                                txtTextualAnswer.setText(oQuestionItem.QuestionResult.Textanswer);
                            }
                        }
                        //Show Keyboard for this edit text
                        mShowKeyboardForAnswer();
                        break;
                    case TEXT:
                        mShowEditTextPopup(false);
                        break;
                    case DATE:
                        //Instantiate date picker
                        cDatePickerFragment OPickDate = new cDatePickerFragment();
                        //Set initial date to question answer if set
                        if (oQuestionItem.IsAnswered()) {
                            OPickDate.SelectedDate = oQuestionItem.QuestionResult.Dateanswer;
                        }
                        //Show date picker
                        OPickDate.show(getSupportFragmentManager(), "datePicker");
                        //Make sure text box is hidden for date question types
                        txtTextualAnswer.setVisibility(View.GONE);
                        break;
                    case HEADING:
                        //Toggle N/A for heading child questions
                        mToggleNACheckedForHeader(position, !oQuestionItem.isChecked);
                        break;
                    default:
                        break;
                }
                marrQuestionItemAdapter.notifyDataSetChanged(); // Used to notify the dataset about changes to data
                // Jumping to the row only happens while allowAutoScroll is true. The list refresh
                // and menu update run either way.
                if (allowAutoScroll) lstQuestions.setSelection(position);
                supportInvalidateOptionsMenu(); // update action bar icons
            }
        }
        catch (Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "ListItemSwipedListener", this, e);
        }
    }

    //endregion iQuestionSwipedListener Methods

    /*############################## Methods for implementing methods of iQuestionSetAnswerListener ##############################*/
    //region iQuestionSetAnswerListener Methods

    /**
     * OVERRIDE Method triggered when a user has selected an answer. It allows adapter to refresh it self
     */
    @Override
    public boolean QuestionSetAnswerUpdated() {
        // Stays false when nothing is shown or an exception occurs. The checks run in order,
        // failure screen, then mandatory photo, then image answer or scan popup, and the first one
        // that shows something stops the rest.
        boolean showScreen = false;
        try {
            // Marks that an answer changed since this activity started, and the action bar icons
            // are refreshed to match.
            mblnAnswerUpdated = true;
            supportInvalidateOptionsMenu(); //Update all action bar icons
            showScreen = mCheckAndShowFailureScreen();
            if(!showScreen){
                showScreen = mCheckMandatoryPhoto(true);
            }
            if(!showScreen){
                showScreen = mCheckAndShowImageAnswerScreenOrScanPopup();
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "QuestionSetAnswerUpdated()", this, e);
        }
        return showScreen;
    }

    //Loads the go-to question of the selected conditional answer and the questions following it
    //that are not yet part of the question set result
    private List<cQuestionItem> LoadGoToQuestionForConditionalQuestion(Context context,
                                                                       cQuestionItem qitemSelected, cAudit questionSetResult, cAnswer selectedAnswer) throws Exception {
        // Collects the go-to question of the selected answer's conditional answer, then the
        // questions the query returns after it, until the next go-to or conditional score
        // question. Questions already in the question set result are skipped. If anything is
        // missing, nothing is loaded, and an empty list comes back.
        List<cQuestionItem> questionItems = new ArrayList<cQuestionItem>();
        //Cursor over the loaded questions
        Cursor cursor = null;

        try {
            UUID uuidAnswerId = null;
            UUID uuidQuestionSetId = null;
            UUID uuidQuestionSetResultId = null;

            // All five parts must be present before any id is taken. If one is null, uuidAnswerId
            // stays null, no query runs and the list stays empty.
            if (qitemSelected != null && qitemSelected.getQuestion() != null && qitemSelected.QuestionResult != null && selectedAnswer != null && selectedAnswer.ConditionalAnswerId != null) {
                uuidAnswerId = selectedAnswer.ConditionalAnswerId;
                uuidQuestionSetId = qitemSelected.getQuestion().Question_questionsetid;
                uuidQuestionSetResultId = qitemSelected.QuestionResult.Questionresult_questionsetresulid;
            }

            if (uuidAnswerId != null) {
                cConditionalAnswer conditionalAnswer = cConditionalAnswer.Load(uuidAnswerId, context);
                if (conditionalAnswer != null) {
                    cQuestionset questionset = cQuestionset.Load(uuidQuestionSetId, context);
                    String[] arguements;
                    // The query takes four string arguments in this order: question set result id,
                    // question set local id, owner id, go-to question id. Without an owner, the
                    // all-zero UUID text fills the third place, so the argument count never
                    // changes.
                    if (!cApplicationData.IsEmptyUUID(questionset.Ownerid)) {
                        arguements = new String[]{uuidQuestionSetResultId.toString(), questionset.getLocalId().toString(), questionset.Ownerid.toString() ,conditionalAnswer.GoToquestionId.toString()};
                    } else {
                        arguements = new String[]{uuidQuestionSetResultId.toString(), questionset.getLocalId().toString(), "00000000-0000-0000-0000-000000000000" ,conditionalAnswer.GoToquestionId.toString()};
                    }
                    cursor = cDatabaseManager.getInstance().query("query_load_questions", null, null, arguements, null, context);
                    // An empty cursor or a null cursor skips the loop. moveToFirst is needed
                    // before the do/while because the do block reads the current row before the
                    // first moveToNext.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            cQuestionItem questionItem = new cQuestionItem();
                            questionItem.setTeamId(qitemSelected.QuestionResult.Ownerid.toString());
                            questionItem.setLocationId(qitemSelected.getLocationId());
                            questionItem.setQuestion(new cQuestion(cursor));
                            questionItem.Load_AnswersAndResults(context, qitemSelected.QuestionResult.Questionresult_questionsetresulid, false, null);
                            // Rows already in the result are not added, and they do not stop the
                            // loop. Only a new row can end the run.
                            if (questionSetResult != null && questionSetResult.Questions != null && !questionSetResult.Questions.contains(questionItem)) {
                                // The go-to question itself is always added. The run stops right
                                // after it when it is a conditional score question, because its
                                // own answer decides what follows. It also stops when it is a
                                // go-to question that is not the first item.
                                if (conditionalAnswer.GoToquestionId.equals(questionItem.getQuestion().getLocalId())) {
                                    questionItems.add(questionItem);
                                    if (questionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE || (questionItems.size() > 1 && questionItem.getQuestion().IsGoToQuestion)) {
                                        break;
                                    }
                                } else if (!questionItem.getQuestion().IsGoToQuestion && questionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                                    questionItems.add(questionItem);
                                } else {
                                    break;
                                }
                            }
                        }
                        while (cursor.moveToNext());
                    }
                }
            }

        } catch (Exception e) {
            //Return the questions loaded so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return questionItems;
    }
    
    //endregion
}
