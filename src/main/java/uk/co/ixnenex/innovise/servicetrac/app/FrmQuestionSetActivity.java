package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.behaviors.OnSwipeTouchListener;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmQuestionSetActivity extends aFrmNfcActivity
        implements cDatePickerFragment.iDatePickedListener, iQuestionSetAnswerListener, iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        BubbleDialog.ShowListener {

    private final static String TAG = "FrmQuestionSetActivity";

    private static final int kACTIVITY_PHOTO = 100;
    private static final int kACTIVITY_FAILURELIST = 101;
    private static final int kACTIVITY_FAILURE = 102;
    private static final int kACTIVITY_SESSION_HOME = 103;
    private static final int kACTIVITY_NOTE = 104;
    private static final int kACTIVITY_LONGTEXT = 105;
    private static final int kACTIVITY_IMAGE = 106;
    private static final int kACTIVITY_IMAGELIST = 107;

    private static final int kACTIVITY_KEYRING_LIST = 108;

    private static final int kPOPOVER_CANCEL_AUDIT_TAG = 101;
    private static final int kPOPOVER_SAVE_INCOMPLETE_TAG = 102;
    private static final int kPOPOVER_MUST_SAVE_AUDIT_TAG = 103;
    private static final int kPOPOVER_DELETE_DRAFT = 104;

    private static final int kBKG_SAVEAUDIT_COMPLETE = 300;
    private static final int kBKG_SAVEAUDIT_INCOMPLETE = 310;
    private static final int kBKG_LOADOPERATORINFO = 320;

    private static final int kBKG_SAVEAUDIT_DRAFT = 330;
    protected static final int kACTIVITY_HELPDESK_HIGH_PRIORITY = 2001;
    private static final String kDIALOG_PROOF_OF_PRESENCE = "ProofOfPresenceDialog";
    private static final String kDIALOG_TAG_ISSUE = "TagIssueDialog";

    protected final static int kREQUEST_GPS_SETTINGS = 1002;

    private Location moLocation = null;
    public Date qsOpenedOn = null;
    public Date qsNavigatedAwayOn = null;
    private UUID mstrConfLocId;
    private String mstrLocInfo;
    private String mstrLocConfInfo;
    private String mstrLocSiteInfo;
    private String mstrOperatorInfo;
    private boolean mCanShowOperatorInfo;

    private EditText editText;

    private boolean allowAutoScroll = true;
    private boolean allowApplySyncUpdates = false;

    private boolean showKeyringsOption = false;
    private boolean evalKeyringsOption = true;

    TextView.OnEditorActionListener TextualAnswerListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // The && binds tighter than ||, so DONE or NEXT actions pass even when event is null;
            // only the Enter key test depends on a non-null event.
            if (event != null &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                try {
                    Log_Debug(TAG, "onEditorAction - " + txtTextualAnswer.getText());

                    mSetTextualAnswer(txtTextualAnswer.getText().toString());

                    hideKeyboard();
                    txtTextualAnswer.setText("");
                    txtTextualAnswer.setVisibility(View.GONE);
                } catch (Exception ee) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onEditorAction()", FrmQuestionSetActivity.this, ee);
                }
            }
            // Returning false lets the framework also run its default handling for the action,
            // such as moving focus on NEXT.
            return false;
        }

    };
    private Dialog oOperatorInfoAlert;
    private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {

            try {

                final cAuditSessionWrapper currentAudit = cApplicationData.sharedApplicationData(FrmQuestionSetActivity.this).getCurrentAuditSession(getApplicationContext());
                if (currentAudit.getSelectedQuestionSetResult() == null) {
                    return;
                }


                // Leaving a question is only checked when the selection actually moves; tapping
                // the same row again skips the failure-required check.
                if (currentAudit.getSelectedQuestionSetResult().SelectedIndex != index) //-changed selected question
                {

                    if (currentAudit.getSelectedQuestion() != null) {

                        cQuestionItem prevQuestion = currentAudit.getSelectedQuestion();
                        cQuestion x = prevQuestion.getQuestion();
                        cAnswer prevAnswer = prevQuestion.getSelectedAnswer();
                        // A chosen answer that demands a failure record blocks leaving the
                        // question until at least one FailureResult exists; the selection is
                        // restored to the previous index and the failure screen opens instead.
                        if (prevAnswer != null && !prevAnswer.Name.isEmpty() && prevAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES && prevQuestion.FailureResults.size() == 0) {
                            cApplicationData.ShowToast(FrmQuestionSetActivity.this, R.string.qstsetreslt_page_failurerequired, x.Name);
                            // Re-selects the question that still needs a failure, so the list and
                            // the failure screen both refer to it rather than the tapped row.
                            currentAudit.setSelectedQuestion(currentAudit.getSelectedQuestionSetResult().SelectedIndex);
                            marrQuestionItemAdapter.notifyDataSetChanged();
                            mGoToFailureScreen();
                            return;
                        }
                    }
                }


                // The index must be stored before getSelectedQuestion, which reads the selected
                // question through this index.
                currentAudit.getSelectedQuestionSetResult().SelectedIndex = index;   //-set the index
                cQuestionItem question = currentAudit.getSelectedQuestion();

                switch (question.getQuestion().Answertype) {
                    case CONDITIONAlSCORE:
                    case SCORE:
                        txtTextualAnswer.setVisibility(View.GONE);
                        // Score answers are picked in the row popup; swipe animations are switched
                        // off so they do not play while the popup is showing.
                        marrQuestionItemAdapter.ShowScorePopup = true;
                        marrQuestionItemAdapter.DoLeftSwipeAnimation = false;
                        marrQuestionItemAdapter.DoRightSwipeAnimation = false;
                        break;

                    case HEADING:
                        // Tapping a heading flips its checked state, which toggles NA across the
                        // questions under it.
                        mToggleNACheckedForHeader(index, question.isChecked ? false : true);
                        break;

                    case NUMBER:
                        txtTextualAnswer.setVisibility(View.VISIBLE);
                        txtTextualAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        txtTextualAnswer.setSingleLine();

                        if (question.IsAnswered()) {

                            // A number answer may have been stored as text; the text form wins
                            // when present, otherwise the numeric value is shown.
                            if (TextUtils.isEmpty(question.QuestionResult.Textanswer)) {
                                txtTextualAnswer.setText(String.valueOf(question.QuestionResult.Numberanswer));
                            } else {
                                txtTextualAnswer.setText(question.QuestionResult.Textanswer);
                            }
                        }

                        mShowKeyboardForAnswer();
                        break;

                    case TEXT:
                        mShowEditTextPopup(false);
                        break;

                    case LONGTEXT:
                        mShowEditTextPopup(true);
                        break;

                    case DATE:
                        cDatePickerFragment datePicker = new cDatePickerFragment();
                        if (question.IsAnswered()) {
                            datePicker.SelectedDate = question.QuestionResult.Dateanswer;
                        }
                        datePicker.show(getSupportFragmentManager(), "datePicker");
                        txtTextualAnswer.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }


                // Redraw after the selection and adapter flags change so the row reflects the new
                // state.
                marrQuestionItemAdapter.notifyDataSetChanged();

                // Auto-scroll is controlled by a sync agent setting read in onCreate; when off the
                // list stays where the user left it.
                if (allowAutoScroll) {
                    lstQuestions.setSelection(index);
                }

                // Menu items depend on the selected question, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ListItemClickListener", FrmQuestionSetActivity.this, ex);
            }
        }
    };
    private boolean mblnAnswerUpdated;
    private boolean mblnSaveAndNew;
    private boolean mblnIsSaving;
    private String ErrorMessage;
    private int moCustomAlert_Tag;
    private Dialog moCustomAlert;
    private EditText txtTextualAnswer;
    private ListView lstQuestions;

    private cQuestionItemArrayAdapter marrQuestionItemAdapter;
    View.OnClickListener CustomAlert_PostitiveButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                moCustomAlert.dismiss();
                switch (moCustomAlert_Tag) {
                    case kPOPOVER_CANCEL_AUDIT_TAG: {
                        cAuditSessionWrapper currentAudit = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());

                        currentAudit.Unload_Audit_QuestionsAndAnswers();
                        marrQuestionItemAdapter.notifyDataSetChanged();
                        // A session that only moved from EMPTY to NEW on opening had nothing
                        // saved, so cancelling puts it back to EMPTY.
                        if (currentAudit.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW) currentAudit.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;

                        FrmQuestionSetActivity.this.setResult(RESULT_CANCELED);
                        FrmQuestionSetActivity.this.finish();
                        break;
                    }
                    case kPOPOVER_SAVE_INCOMPLETE_TAG: {
                        //--save incomplete audit on background thread
                        if (cSyncAgentSettings.getCaptureGpsData(getApplicationContext())) {
                            FrmQuestionSetActivity.this.requestLocation(kBKG_SAVEAUDIT_INCOMPLETE);
                        } else {
                            StartBackgroundTask(kBKG_SAVEAUDIT_INCOMPLETE, "Saving Audit Session");
                        }

                        break;
                    }

                    // No break follows, but this is the last case so nothing falls through.
                    case kPOPOVER_DELETE_DRAFT: {
                        DeleteDraftQsr();
                    }
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_PostitiveButton()", FrmQuestionSetActivity.this, ex);
            }
        }
    };
    View.OnClickListener CustomAlert_NegativeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                moCustomAlert.dismiss();
                switch (moCustomAlert_Tag) {
                    case kPOPOVER_SAVE_INCOMPLETE_TAG: {
                        // Declining to save an incomplete audit also drops any pending
                        // save-and-new request.
                        if (mblnSaveAndNew) {
                            mblnSaveAndNew = false;
                        }
                        break;
                    }
                    // Declining the forced save discards the loaded answers and leaves the screen
                    // cancelled, the same as cancelling the audit.
                    case kPOPOVER_MUST_SAVE_AUDIT_TAG:
                        cAuditSessionWrapper currentAudit = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
                        currentAudit.Unload_Audit_QuestionsAndAnswers();

                        marrQuestionItemAdapter.notifyDataSetChanged();
                        if (currentAudit.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW) currentAudit.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;

                        FrmQuestionSetActivity.this.setResult(RESULT_CANCELED);
                        FrmQuestionSetActivity.this.finish();
                        break;
                }

            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_NegativeButton()", FrmQuestionSetActivity.this, ex);
            }
        }

    };
    View.OnClickListener CustomAlert_DeleteDraftButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeleteDraftQsr();
        }
    };
    private cProofOfPresenceDialogFragment moPopAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Location is requested on create only when the web service is at or above the version
        // checked here and GPS capture is enabled; the flag is passed to the base activity.
        boolean requestLoc = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext())
                && cSyncAgentSettings.getCaptureGpsData(getApplicationContext());
        // The base onCreate takes the location flag, so it must be computed before this call.
        super.onCreate(savedInstanceState, requestLoc);
        try {
            setContentView(R.layout.activity_questionset);

            mSetupActionBar();

            txtTextualAnswer = (EditText) findViewById(R.id.questionset_txtTextualAnswer);
            lstQuestions = (ListView) findViewById(R.id.questionset_lstView);

            TextView lblQuestion = (TextView) findViewById(R.id.questionset_lblQuestionTitle);

            if (lblQuestion != null) lblQuestion.setText(getString(R.string.question_label).toUpperCase(Locale.getDefault()));

            TextView lblAnswer = (TextView) findViewById(R.id.questionset_lblAnswerTitle);
            if (lblAnswer != null) lblAnswer.setText(getString(R.string.answer_label).toUpperCase(Locale.getDefault()));

            //--setup popover alert -(custom alert)
            moCustomAlert = new Dialog(this);

            moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moCustomAlert.setContentView(R.layout.custom_alert);

            moCustomAlert.setCancelable(true);
            moCustomAlert.setCanceledOnTouchOutside(true);

            cAuditSessionWrapper currentAudit = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            if (currentAudit != null) {

                // An empty question set closes the screen, but the rest of onCreate still runs
                // after finish is requested.
                if (currentAudit.getSelectedQuestionSetResult().Questions.size() == 0) {
                    finish();
                }

                // Opening an EMPTY session marks it NEW; cancel and forced-save handlers rely on
                // this to reset it back to EMPTY.
                if (currentAudit.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY) {
                    currentAudit.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.NEW;
                }

                // Operator info is loaded and sync updates are applied only for an open task
                // outside NORMAL mode.
                if (currentAudit.isTaskOpen() && currentAudit.AuditMode != eAuditMode.NORMAL) {

                    allowApplySyncUpdates = true;
                    StartBackgroundTask(kBKG_LOADOPERATORINFO, "Loading Operator Info");
                }
            }

            marrQuestionItemAdapter = new cQuestionItemArrayAdapter(this, this);

            lstQuestions.setAdapter(marrQuestionItemAdapter);
            // The swipe listener is attached only when the setting allows swipes; it reports
            // swipes back to this activity.
            if (cSyncAgentSettings.getAllowQuestionSwipes(this)) {
                lstQuestions.setOnTouchListener(new OnSwipeTouchListener(this, lstQuestions, this));
            }
            lstQuestions.setOnItemClickListener(ListItemClickListener);

            // Single choice mode keeps one question highlighted as the current selection.
            lstQuestions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            mShowMandatoryToast();

            txtTextualAnswer.setOnEditorActionListener(TextualAnswerListener);
            // The opened time comes from server time rather than the device clock.
            qsOpenedOn = cServerTime.Now(getApplicationContext());

            if (!cSyncAgentSettings.getAllowAutoScroll(getApplicationContext())) {
                allowAutoScroll = false;
            }

            if (cSyncAgentSettings.getAllowQuestionSwipes(this)) {
                Handler oHandler = new Handler();
                // The hint bubble is delayed by one second, giving the list time to lay out before
                // it is positioned.
                oHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The check relies on txtTextualAnswer still being set when the
                            // delayed task runs.
                            if (txtTextualAnswer != null) //if not null, not killed
                            {
                                mShowQuestionSwipeHintBubble();
                            }
                        } catch (Exception ex) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "oHandler - mShowBubble", FrmQuestionSetActivity.this, ex);
                        }
                    }
                }, 1000);
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The sync listener is registered on every resume so this activity receives sync
            // events while it is in front.
            cSyncAdaptor.setOnSyncEventListener(this);
        } catch (Exception ex) {

            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
        }
    }

}
