package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayRecyclerViewAdapter;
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

public class FrmQuestionSetRecyclerActivity extends aFrmNfcActivity  implements cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener,
        iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener ,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        BubbleDialog.ShowListener ,
        cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick{

    //--------------------------------------------------
    //region Properties & Variables
    private cQuestionItemArrayRecyclerViewAdapter marrQuestionItemAdapter;
    private Dialog moCustomAlert;
    private EditText txtTextualAnswer;
    private Location moLocation = null;
    private boolean mblnIsSaving;
    private EditText editText;

    private RecyclerView recyclerViewQuestions;

    private RecyclerView.SmoothScroller recyclerViewScroller;

    private boolean allowAutoScroll=true;
    //endregion

    //--------------------------------------------------
    //region Create and Activity Callback events

    /**
     * This method is called when the save buton click event is invoked
     *
     * @param oView - the relevant view
     */
    public void imgSave_click(View oView)
    {
        try
        {
            Log_Debug("FrmQuestionSetActivity2", "imgSave_click");

            //Save button is clicked. Lets save all the changes.
            cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());

            cQuestionItem oQuestionItem;
            cQuestion oQuestion;
            cAnswer oAnswer;

            marrQuestionItemAdapter.ShowScorePopup=false;
            marrQuestionItemAdapter.notifyDataSetChanged();
            supportInvalidateOptionsMenu();

            //First check if the selected answer requires failure and if a failure is created or not
            for (int intIndex = 0; intIndex < oAuditSession.getSelectedQuestionSetResult().Questions.size(); intIndex++)
            {
                oQuestionItem = oAuditSession.getSelectedQuestionSetResult().Questions.get(intIndex);
                if (oQuestionItem != null)
                {
                    oQuestion = oQuestionItem.getQuestion();

                    // A result is checked only while it is not inactive, unless the question is
                    // mandatory. Headings carry no answer, so they are never checked.
                    if(oQuestionItem.QuestionResult != null &&
                            (oQuestionItem.QuestionResult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE
                                    || oQuestion.Mandatory)
                            && oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING){

                        //Get the answer to this question is any and check if a failure result is required for it
                        oAnswer = oQuestionItem.getSelectedAnswer();
                        if(oAnswer != null
                                && !oAnswer.Name.isEmpty()
                                && oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES){

                            //Check if any failures have been created
                            int intFailureCounter = 0;
                            // Only active failures count toward the required failure. Inactive
                            // ones are ignored, so an answer whose failures were all deactivated
                            // is blocked again.
                            if(oQuestionItem.FailureResults != null && oQuestionItem.FailureResults.size() > 0){
                                for (cFailureResultItem oFailureResultItem : oQuestionItem.FailureResults) {
                                    if(oFailureResultItem.Statecode == cFailureresult.eStatecodeEnumerator.ACTIVE){
                                        intFailureCounter += 1;
                                    }
                                }
                            }
                            if(intFailureCounter == 0){
                                //If the selected answer flags the failure required, then it is mandatory to create an failure
                                cApplicationData.ShowToast(this,R.string.qstsetreslt_page_failurerequired, oQuestion.Name);
                                // The blocked question is selected and the list and menu are
                                // refreshed, so the user is taken to the question that stops the
                                // save. Nothing is saved on this path.
                                oAuditSession.setSelectedQuestion(intIndex);
                                marrQuestionItemAdapter.notifyDataSetChanged();
                                supportInvalidateOptionsMenu();
                                return;
                            }
                        }

                        //check if question id mandatory, answer should be selected
                        if(oQuestion.Mandatory && !oQuestionItem.IsAnswered() && !oQuestionItem.isConditionalHidden()){
                            cApplicationData.ShowToast(this,R.string.qststresult_page_mandatory_answer);
                            // SelectedIndex is set here as well as through setSelectedQuestion, so
                            // both the set result and the session point at the unanswered
                            // mandatory question.
                            oAuditSession.getSelectedQuestionSetResult().SelectedIndex = intIndex;
                            oAuditSession.setSelectedQuestion(intIndex);
                            marrQuestionItemAdapter.notifyDataSetChanged();
                            supportInvalidateOptionsMenu();
                            return;
                        }
                    }

                }
            }

            //Check if every non-heading question of the current question set is answered
            boolean blnQuestionSetComplete=true;
            // Unlike the loop above, this loop does not skip null items, so a null entry in
            // Questions throws here and lands in the catch below.
            for (cQuestionItem moQuestionItem : oAuditSession.getSelectedQuestionSetResult().Questions)
            {
                if(moQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    continue;

                // Each non-heading item overwrites the flag and the loop stops at the first
                // unanswered one, so the set counts as complete only when every non-heading
                // question is answered. A set made only of headings stays complete.
                blnQuestionSetComplete=moQuestionItem.IsAnswered();

                if(!blnQuestionSetComplete)
                    break;
            }

            if(blnQuestionSetComplete)
            {
                // This flag marks a save in progress. It is set before the location request or
                // background task starts, so later callbacks can tell a save apart from other
                // actions.
                mblnIsSaving = true;

                // The action bar is hidden during the save, so its menu actions cannot be used
                // while the save runs.
                if (getSupportActionBar().isShowing()) {
                    getSupportActionBar().hide();
                }
                //Get the location from the phone if location capture is enabled
                if(cSyncAgentSettings.getCaptureGpsData(getApplicationContext())){
                    // With GPS capture on, the save does not start here. Action 300 is passed on
                    // to locationFound, which starts the same background task once a location is
                    // returned or the lookup fails.
                    requestLocation(300);
                }
                else{
                    StartBackgroundTask(300,"Saving Question Set");
                }
            }
            else
            {
                // An incomplete set is not saved. Popover 102 is shown instead.
                mShowPopOver(102);
            }
        }
        catch (Exception oException)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "imgSave_click()", this,oException);
        }
    }


    @Override
    public void onDateSet(Date selectedDate) {
        try{
            //If the selected Answer Type is Date, then store the millisec value
            mSetTextualAnswer(Long.valueOf(selectedDate.getTime()).toString());
        }
        catch (Exception oException){
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onDatePicked()",this, oException);
        }
    }


    /**
     * This event will be called when a list item is clicked.
     */
    @Override
    public void onItemClick(final int intPosition) {
        try{
            cAuditSessionWrapper auditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            cAudit selectedQuestionSetResult = auditSession.getSelectedQuestionSetResult();
            if(selectedQuestionSetResult != null) {

                //Check if another question than the currently selected one is clicked
                if( marrQuestionItemAdapter.getCurrentAudit().SelectedIndex != intPosition
                        && marrQuestionItemAdapter.getCurrentAuditSession().getSelectedQuestion() != null){
                    cQuestionItem oSelectedQuestionItem = auditSession.getSelectedQuestion();
                    cQuestion oSelectedQuestion = oSelectedQuestionItem.getQuestion();

                    //Get the answer to this question is any and check if a failure result is required for it
                    cAnswer oAnswer = oSelectedQuestionItem.getSelectedAnswer();
                    if(oAnswer != null
                            && !oAnswer.Name.isEmpty()
                            && oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES){

                        //Check if any failures have been created
                        if(oSelectedQuestionItem.FailureResults.size() == 0){
                            //If the selected answer flags the failure required, then it is mandatory to create an failure
                            cApplicationData.ShowToast(this,R.string.qstsetreslt_page_failurerequired, oSelectedQuestion.Name);
                            // The selection is reset to the question being left, and the failure
                            // screen is opened for it. The click itself is dropped.
                            auditSession.setSelectedQuestion(auditSession.getSelectedQuestionSetResult().SelectedIndex);
                            marrQuestionItemAdapter.notifyDataSetChanged();
                            mGoToFailureScreen();
                            return;
                        }
                    }
                }


                // The new index has to be stored before getSelectedQuestion is read below, since
                // the switch acts on the question that was clicked.
                selectedQuestionSetResult.SelectedIndex = intPosition;

                cQuestionItem oCurrentSelectedQuestion= auditSession.getSelectedQuestion();

                //Now depending on the type of the answer we'll get the input from reviewer
                switch (oCurrentSelectedQuestion.getQuestion().Answertype)
                {
                    //In case of numeric value, show numeric keyboard
                    case NUMBER:
                        //Show a keyboard and get the input
                        txtTextualAnswer.setVisibility(View.VISIBLE);
                        txtTextualAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        txtTextualAnswer.setSingleLine();
                        if(oCurrentSelectedQuestion.IsAnswered())
                        {
                            // A numeric answer prefers its text form when present and falls back
                            // to Numberanswer. This keeps what the user typed, such as a trailing
                            // decimal point, rather than the value formatted by String.valueOf.
                            if(TextUtils.isEmpty(oCurrentSelectedQuestion.QuestionResult.Textanswer))
                            {
                                txtTextualAnswer.setText(String.valueOf(oCurrentSelectedQuestion.QuestionResult.Numberanswer));
                            }
                            else
                            {
                                txtTextualAnswer.setText(oCurrentSelectedQuestion.QuestionResult.Textanswer);
                            }
                        }

                        mShowKeyboardForAnswer();
                        break;

                    //In case of date type question, show a DatePicker
                    case DATE:
                        //Show a date dialog box and get the date selected

                        cDatePickerFragment oDatePickerFragment = new cDatePickerFragment();
                        if(oCurrentSelectedQuestion.IsAnswered())
                            oDatePickerFragment.SelectedDate = oCurrentSelectedQuestion.QuestionResult.Dateanswer;
                        oDatePickerFragment.show(getSupportFragmentManager(), "datePicker");

                        //Hide the text answer field
                        txtTextualAnswer.setVisibility(View.GONE);
                        break;

                    //for text, long text
                    case TEXT:
                        mShowEditTextPopup(false);
                        break;
                    case LONGTEXT:
                        mShowEditTextPopup(true);
                        break;


                    case SCORE:
                    case CONDITIONAlSCORE:
                        txtTextualAnswer.setVisibility(View.GONE);
                        // Score questions take no keyboard input. The adapter shows its score
                        // popup when the list is refreshed below.
                        marrQuestionItemAdapter.ShowScorePopup = true;
                        break;

                    //In case of heading, toggle NA for the questions of the heading
                    case HEADING:
                        // Clicking a heading flips its checked state and applies NA to the
                        // questions under that heading.
                        mToggleNACheckedForHeader(intPosition, !oCurrentSelectedQuestion.isChecked);
                        break;
                }

                //Refresh the list and the options menu
                marrQuestionItemAdapter.notifyDataSetChanged();
                // Auto scrolling can be turned off through allowAutoScroll. When on, the clicked
                // item is smooth-scrolled into view after the refresh.
                if(allowAutoScroll){
                    recyclerViewScroller.setTargetPosition(intPosition);
                    recyclerViewQuestions.getLayoutManager().startSmoothScroll(recyclerViewScroller);

                }


                supportInvalidateOptionsMenu();
            }
        }
        catch (Exception oException){
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "ListItemClickListener",this, oException);
        }

    }

    /**
     * This builds a full-screen dialog for editing text answers. With isMultiline, input is capped
     * at 2500 characters. Single-line text gets no length filter here.
     */
    private void mShowEditTextPopup(boolean isMultiline){
        final Dialog oCustomAlert = new Dialog(this);
        oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oCustomAlert.setContentView(R.layout.custom_edittext_popup);
        oCustomAlert.setCancelable(true);
        oCustomAlert.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams oLayoutParams = new WindowManager.LayoutParams();

        if(oCustomAlert.getWindow() != null){
            oLayoutParams.copyFrom(oCustomAlert.getWindow().getAttributes());
            oLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            oLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        else{
            // Null params mean the size override further down is skipped when the dialog has no
            // window.
            oLayoutParams = null;
        }

        TextView tvTitle=oCustomAlert.findViewById(R.id.custom_edittext_popup_title);
        tvTitle.setText("Question: "+mGetSelectedQuestionTitle());

        // The EditText is kept in a field so the button listener and the focus runnable read the
        // dialog's current field. Each popup replaces it.
        editText=oCustomAlert.findViewById(R.id.custom_edittext_popup_edittext);
        if(isMultiline){ InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(2500);
            editText.setFilters(fArray);
        }
        editText.setText(mGetSelectedQuestionAnswer());

        Button oBtnPositive = oCustomAlert.findViewById(R.id.custom_edittext_popup_btnpositive);
        oBtnPositive.setOnClickListener(new View.OnClickListener() {public void onClick(View oView) {

                // A failure while storing the answer is swallowed, so the dialog still closes. The
                // typed text is then lost without a message.
                try{
                    mSetTextualAnswer(editText.getText().toString());
                }
                catch (Exception ex){ }
                oCustomAlert.dismiss();
            }
        });

        oCustomAlert.show();
        // The window attributes are applied after show(), since the full-screen width and height
        // set earlier would otherwise not take effect.
        if(oCustomAlert.getWindow() != null && oLayoutParams != null){
            oCustomAlert.getWindow().setAttributes(oLayoutParams);
        }

        editText.setFocusableInTouchMode(true);
        // Focus and the soft keyboard are requested in a post, so they run once the dialog view is
        // attached. Requested earlier, the keyboard may not appear.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (lManager != null) {
                    lManager.showSoftInput(editText, 0);
                }
            }
        });
    }


    /**
     * This method deletes the draft qsr, its answers, if any failures associated with the qsr results
     * and their incidents/quotes
     */
    private void DeleteDraftQsr() {
        try {
            // moCustomAlert must already be showing. If it is null, the exception is swallowed and
            // the activity stays open.
            moCustomAlert.dismiss(); //dismiss popup

            //get the current qsr and set it to inactive if it is temp
            cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
            cAudit oCurrentQsr = oAuditSession.getSelectedQuestionSetResult();

            // Only a temp question set result is marked inactive. It is saved locally without the
            // operation queue, so nothing is sent to the server.
            if(oCurrentQsr != null && oCurrentQsr.Istemp){
                oCurrentQsr.Statecode = cQuestionsetresult.eStatecodeEnumerator.INACTIVE;
                oCurrentQsr.SaveWithoutOperationQueue(getApplicationContext());
            }

            oAuditSession.Unload_Audit_QuestionsAndAnswers();
            marrQuestionItemAdapter.notifyDataSetChanged();


            //if no temp qsr in created and no non-draft qsrs available, audit session is empty
            if(!(oAuditSession.getTempQsrCount(getApplicationContext()) > 0)
                    && !oAuditSession.hasNonDraftQsr(getApplicationContext())
                    && oAuditSession.getCountOfQuestionSetResults() <= 0){
                oAuditSession.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;
                //remove the current audit session
                cApplicationData.sharedApplicationData(getApplicationContext()).AuditSessionCleanupAndSync(getApplicationContext(), false);
            }


            // RESULT_CANCELED tells the caller that the draft was thrown away rather than saved.
            setResult(RESULT_CANCELED);
            finish();
        }
        catch (Exception oException) {

        }
    }

    /**
     * This method deactivates the failure and its incident/quote based on parameters.
     *
     * @param oQuestionResult - the source question result
     * @param blnInactivateOnly - flag indicating whether the failure should be made inactive only
     *                          or should also be auto-saved to server
     * @param blnSaveAsDraft - flag indicating whether a draft is being saved as an instance
     * @throws Exception - any unhandled exception
     */
    private void DeactivateFailures(cQuestionresult oQuestionResult, Boolean blnInactivateOnly, Boolean blnSaveAsDraft) throws Exception {
        //Get failure result linked with this question, if any
        Cursor oCursor = cDatabaseManager.getInstance().query("inno_failureresult", null,
                "inno_failureresult_questionresultid=?",
                new String[] { oQuestionResult.getLocalId().toString() },
                null, getApplicationContext());

        cFailureResultItem oFailureResult;
        if (oCursor != null && oCursor.getCount() > 0) {
            oCursor.moveToFirst();
            while (oCursor.isAfterLast() == false) {
                oFailureResult = new cFailureResultItem(oCursor);

                // A failure that is already inactive is left unsaved, unless this is a draft save.
                // Either way its incidents are still passed to CancelCaseOrJob.
                if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE || blnSaveAsDraft) {
                    //Inactivate the failure in all cases
                    oFailureResult.Statecode = cFailureresult.eStatecodeEnumerator.INACTIVE;

                    if (blnSaveAsDraft) {
                        // For a draft save, the failure is queued for upload only while its
                        // question result is still not inactive. Otherwise it is only saved
                        // locally.
                        if (oQuestionResult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE) {
                            //add to operation queue, set needupdate to true
                            oFailureResult.SaveAndAddDraftToOperationQueue(getApplicationContext());
                        } else {
                            //failure is removed as draft, no need to move in operation queue
                            oFailureResult.SaveWithoutOperationQueue(getApplicationContext());
                        }
                    } else if (blnInactivateOnly) {
                        //draft case, the failure is saved without the operation queue
                        oFailureResult.SaveWithoutOperationQueue(getApplicationContext());
                    } else {
                        //make failures inactive and upload to server
                        oFailureResult.Save(getApplicationContext());
                    }
                }


                //Cancel the incidents linked with the failure
                CancelCaseOrJob(blnInactivateOnly, blnSaveAsDraft,  oFailureResult);

                oCursor.moveToNext();
            }
            // The cursor is nulled after closing, so the check below only closes cursors that were
            // empty and skipped the loop.
            oCursor.close();
            oCursor = null;
        }

        if (oCursor != null) {
            oCursor.close();
        }
    }

    /**
     * This method cancels the incidents linked with an inactive failure result
     * @param blnSaveAsDraft
     * @param blnSaveAsInstance
     * @param oFailureResult - the failure result whose incidents are cancelled
     * @throws Exception
     */
    private void CancelCaseOrJob(boolean blnSaveAsDraft, boolean blnSaveAsInstance, cFailureResultItem oFailureResult) throws Exception {
        // Only inactive failures have their incidents cancelled. A null failure gets past this
        // check but throws at getLocalId below.
        if(oFailureResult != null){
            if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE) {
                return;
            }
        }

        String statusCodeForCompleted1 = cIncident.eStatuscodeEnumerator.CANCELED.getEnumIdAsString();

        //Get the incidents linked with this failure that are not cancelled yet
        Cursor oCaseCursor = cDatabaseManager.getInstance().query("incident", null,
                "inno_incident_failureresultid" + "=? AND " + "statuscode" + "!=?",
                new String[] { oFailureResult.getLocalId().toString(), statusCodeForCompleted1 },
                null, getApplicationContext());

        if (oCaseCursor != null && oCaseCursor.getCount() > 0) {
            oCaseCursor.moveToFirst();
            while (oCaseCursor.isAfterLast() == false) {
                cIncidentItem oIncident = new cIncidentItem(oCaseCursor);
                if (oIncident.Statecode != cIncident.eStatecodeEnumerator.CANCELED) {
                    //Update the job
                    oIncident.Statecode = cIncident.eStatecodeEnumerator.CANCELED;
                    oIncident.Statusnotes = getString(R.string.incident_canceledduetoanswerupdate);
                    oIncident.Statussource = "D";

                    // CancelCase runs before any save, so the saved copy already holds the
                    // canceled state, status notes and the "D" source.
                    oIncident.CancelCase(getApplicationContext());

                    if(blnSaveAsInstance){
                        // Reaching here needs an inactive failure, so the draft-queue branch is
                        // never taken and the incident is only saved locally.
                        if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE) {
                            oIncident.SaveAndAddDraftToOperationQueue(getApplicationContext());
                        } else {
                            //When the failure is inactive, only save the incident locally
                            oIncident.SaveWithoutOperationQueue(getApplicationContext());
                        }
                    }
                    else if (blnSaveAsDraft) {
                        oIncident.SaveWithoutOperationQueue(getApplicationContext());
                    } else {
                        oIncident.Save(getApplicationContext());
                    }
                }
                oCaseCursor.moveToNext();
            }
            oCaseCursor.close();
            oCaseCursor = null;
        }
        if (oCaseCursor != null) {
            oCaseCursor.close();
        }
    }

    //endregion

    //--------------------------------------------------
    //region Location Services

    @Override
    public void requestLocation(int intAction){
        // The UI is locked with a progress indicator before the lookup starts. The background task
        // started from locationFound then runs the same action.
        ShowActivityIndicatorAndLockUI(intAction,true,"Retrieving Location");
        super.requestLocation(intAction);
    }
    //endregion

    //--------------------------------------------------
    //region aLocationBaseActivity

    @Override
    public void locationFound(boolean blnLocationFound,Location oLocation,int intAction)
    {
        super.locationFound(blnLocationFound, oLocation, intAction);

        try{
            if (blnLocationFound)
            {
                // The location is kept only when one was found. Otherwise moLocation keeps its
                // earlier value, which may be null.
                moLocation = oLocation;
            }

            switch(intAction){
                // Actions 300, 310 and 320 go on to their background task whether or not a
                // location was found, so saving does not depend on GPS success.
                case 300:
                case 310:
                case 320:
                    StartBackgroundTask(intAction, "Loading");
                    break;
            }
        }
        catch(Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2","locationFound", FrmQuestionSetRecyclerActivity.this, ex);
        }
    }


    //endregion

    /**
     * This method sets up the action bar with the question set title and subtitle
     *
     * @throws Exception - this is there to force a handling by the calling method
     */
    private void mSetupActionBar() throws Exception{
        ActionBar oActionBar = getSupportActionBar();

        oActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(true);

        cAuditSessionWrapper oAudit = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
        if(oAudit != null){
            // getQuestionSetTitle returns a string resource id, which is resolved here. The
            // subtitle is used as plain text and only set when it is not empty.
            oActionBar.setTitle(getString(oAudit.getQuestionSetTitle()));
            String strSubtitle = oAudit.getQuestionSetSubTitle();

            //Set the subtitle if there is one
            if(strSubtitle != null && !TextUtils.isEmpty(strSubtitle)){
                oActionBar.setSubtitle(strSubtitle);
            }
        }
    }

    /**
     * This method opens the failure screen if the answer of the selected question requires a
     * failure and none has been created
     *
     * @return true if the failure screen was shown
     * @throws Exception - any unhandled exception
     */
    private boolean mCheckAndShowFailureScreen() throws Exception{
        cQuestionItem oSelectedQuestionItem = cApplicationData.sharedApplicationData(this)
                .getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
        cQuestion oSelectedQuestion = oSelectedQuestionItem.getQuestion();
        cAnswer oAnswer = oSelectedQuestionItem.getSelectedAnswer();

        // The check applies only to answered, non-heading questions whose answer is named, needs a
        // failure, and has no failure results at all, a null list included.
        if(oSelectedQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING
                && oSelectedQuestionItem.IsAnswered()
                && oAnswer != null
                && !oAnswer.Name.isEmpty()
                && oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES
                && (oSelectedQuestionItem.FailureResults == null || oSelectedQuestionItem.FailureResults.size() == 0)){
            mGoToFailureScreen();
            return true;
        }
        return false;
    }

}
