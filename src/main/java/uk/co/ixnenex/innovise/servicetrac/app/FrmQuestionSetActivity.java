/*
 * An Android activity that lets the user answer the questions of the question set result selected
 * in the current audit session, then saves them as a draft or as a finished result. A tap or swipe
 * on the list picks a question and opens the input that fits its answer type. Each committed
 * answer sets mblnAnswerUpdated and may lead on to the failure, photo, image or proof-of-presence
 * screens. Saving goes through StartBackgroundTask into BackgroundTaskDoWork, which calls
 * mAuditResultsSave_InBackground inside one database transaction; BackgroundTaskResult then
 * finishes the screen or shows ErrorMessage. When GPS capture is on, requestLocation runs first
 * and locationFound starts the task, while flags such as mblnIsSaving and mblnSaveAndNew carry the
 * save state between these steps.
 */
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.appcompat.app.ActionBar;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cAttachment;
import uk.co.ixnenex.innovise.servicetrac.database.cCasetemplate;
import uk.co.ixnenex.innovise.servicetrac.database.cConditionalAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cConfidentialHistory;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cFailureresult;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionsetresult;
import uk.co.ixnenex.innovise.servicetrac.database.cSampleAuditPeriod;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cCustomLinkMovementMethod;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cFailureResultItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cIncidentItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * The base class aFrmNfcActivity supplies requestLocation, locationFound, startBarcodeScannner,
 * StartBackgroundTask and the background-task hooks used below. The implemented interfaces let the
 * date picker, the question adapter, the swipe listener, the tag issue and proof-of-presence
 * dialogs and the hint bubble call back into this screen.
 */
public class FrmQuestionSetActivity extends aFrmNfcActivity
        implements cDatePickerFragment.iDatePickedListener, iQuestionSetAnswerListener, iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        BubbleDialog.ShowListener {

    /**
     * Log tag passed to Log_Debug and to the exception logging calls.
     */
    private final static String TAG = "FrmQuestionSetActivity";

    /**
     * Request codes for startActivityForResult. onActivityResult branches on them, and it handles
     * kACTIVITY_FAILURE before it looks at the result code.
     */
    private static final int kACTIVITY_PHOTO = 100;
    private static final int kACTIVITY_FAILURELIST = 101;
    private static final int kACTIVITY_FAILURE = 102;
    private static final int kACTIVITY_SESSION_HOME = 103;
    private static final int kACTIVITY_NOTE = 104;
    private static final int kACTIVITY_LONGTEXT = 105;
    private static final int kACTIVITY_IMAGE = 106;
    private static final int kACTIVITY_IMAGELIST = 107;

    /**
     * Request code for the key ring list, which is opened from the keys management menu item.
     */
    private static final int kACTIVITY_KEYRING_LIST = 108;

    /**
     * Tags for the shared custom alert. They reuse the numbers 101 to 104 of the request codes
     * above, but they are only ever compared with moCustomAlert_Tag, so the two sets are kept
     * apart by where they are read.
     */
    private static final int kPOPOVER_CANCEL_AUDIT_TAG = 101;
    private static final int kPOPOVER_SAVE_INCOMPLETE_TAG = 102;
    private static final int kPOPOVER_MUST_SAVE_AUDIT_TAG = 103;
    private static final int kPOPOVER_DELETE_DRAFT = 104;

    /**
     * Action codes for StartBackgroundTask and requestLocation. BackgroundTaskDoWork and
     * BackgroundTaskResult switch on them, and locationFound restarts only the complete,
     * incomplete and operator info actions.
     */
    private static final int kBKG_SAVEAUDIT_COMPLETE = 300;
    private static final int kBKG_SAVEAUDIT_INCOMPLETE = 310;
    private static final int kBKG_LOADOPERATORINFO = 320;

    /**
     * Draft saves use this code with StartBackgroundTask directly and are never passed to
     * requestLocation, so a draft does not wait for a location fix.
     */
    private static final int kBKG_SAVEAUDIT_DRAFT = 330;
    /**
     * onActivityResult treats a canceled result with this code as the return from the high
     * priority screen and shifts qsOpenedOn by the time spent away.
     */
    protected static final int kACTIVITY_HELPDESK_HIGH_PRIORITY = 2001;
    /**
     * Dialog tags; the show calls below pass equal literal strings.
     */
    private static final String kDIALOG_PROOF_OF_PRESENCE = "ProofOfPresenceDialog";
    private static final String kDIALOG_TAG_ISSUE = "TagIssueDialog";

    /**
     * A canceled return with this code asks for a location again for the incomplete-save action,
     * when the web service version and GPS capture setting call for it.
     */
    protected final static int kREQUEST_GPS_SETTINGS = 1002;

    /**
     * Last location handed to locationFound. Only a found location replaces it. A non-null value
     * makes a full save write geo coordinate logs for the result and for its cases.
     */
    private Location moLocation = null;
    /**
     * Start of the current timing window for Questionsetresult_duration. It is set in onCreate,
     * restarted by each save, and moved forward by the time spent on the high priority screen.
     */
    public Date qsOpenedOn = null;
    /**
     * Server time at which the high priority screen was opened; it is set back to null once that
     * time has been folded into qsOpenedOn.
     */
    public Date qsNavigatedAwayOn = null;
    /**
     * Location that owns the confidential note. Only mGetConfidentialNote sets it, when it finds
     * confidential text. The operator info dialog needs it before it offers the confidential tab,
     * and it is saved into each view history record.
     */
    private UUID mstrConfLocId;
    //Parent location notes
    private String mstrLocInfo;
    /**
     * Confidential note text as read from the database; it is decrypted only when the operator
     * info dialog opens.
     */
    private String mstrLocConfInfo;
    /**
     * Site operator instructions for the task location, appended to the operator text on 19.2 and
     * later web services.
     */
    private String mstrLocSiteInfo;
    /**
     * Driver comments of the open service appointment or incident, shown on the operator tab.
     */
    private String mstrOperatorInfo;
    //Can show operator information for case and service tasks
    private boolean mCanShowOperatorInfo;

    /**
     * Edit text of the most recent text popup. Each mShowEditTextPopup call replaces it, and that
     * popup's button and focus runnable read it.
     */
    private EditText editText;

    /**
     * Cleared in onCreate when the auto scroll setting is off; it then stops tap and swipe
     * handlers from scrolling the list to the chosen row.
     */
    private boolean allowAutoScroll = true;
    /**
     * Returned by AllowSyncProcessDownload; it is turned on in onCreate only for an open task
     * outside NORMAL mode.
     */
    private boolean allowApplySyncUpdates = false;

    /**
     * Cached answer of getShowKeyringsOption.
     */
    private boolean showKeyringsOption = false;
    /**
     * True until getShowKeyringsOption has run once. After that the cached value is returned
     * without another query.
     */
    private boolean evalKeyringsOption = true;

    /**
     * Commits the inline number box. On an enter key event, a Done action or a Next action, the
     * text goes through mSetTextualAnswer, then the keyboard is hidden and the box is cleared and
     * hidden. Returning false leaves the event unconsumed, so the default editor handling still
     * runs.
     */
    TextView.OnEditorActionListener TextualAnswerListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (event != null &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                try {
                    Log_Debug(TAG, "onEditorAction - " + txtTextualAnswer.getText());

                    // mSetTextualAnswer reads the selected question from the session, so the text
                    // is written to whichever question is selected at this moment.
                    mSetTextualAnswer(txtTextualAnswer.getText().toString());

                    hideKeyboard();
                    // Clearing the box matters because the NUMBER branch only sets text for
                    // answered questions; without this, the last typed value would show on the
                    // next unanswered number question.
                    txtTextualAnswer.setText("");
                    txtTextualAnswer.setVisibility(View.GONE);
                } catch (Exception ee) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onEditorAction()", FrmQuestionSetActivity.this, ee);
                }
            }
            return false;
        }

    };
    /**
     * Most recent operator info dialog; btnOpInfoClose_click cancels it.
     */
    private Dialog oOperatorInfoAlert;
    /**
     * Handles a tap on a question row. It first refuses to leave a question that still needs a
     * failure, then makes the tapped row the selected one and opens the input for its answer type.
     */
    private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {

            try {

                final cAuditSessionWrapper currentAudit = cApplicationData.sharedApplicationData(FrmQuestionSetActivity.this).getCurrentAuditSession(getApplicationContext());
                // With no selected question set result there is nothing to select, so the tap is
                // ignored.
                if (currentAudit.getSelectedQuestionSetResult() == null) {
                    return;
                }


                // The failure check applies only when moving to a different row; tapping the same
                // row again falls through and reopens its input.
                if (currentAudit.getSelectedQuestionSetResult().SelectedIndex != index) //-changed selected question
                {

                    if (currentAudit.getSelectedQuestion() != null) {

                        cQuestionItem prevQuestion = currentAudit.getSelectedQuestion();
                        cQuestion x = prevQuestion.getQuestion();
                        cAnswer prevAnswer = prevQuestion.getSelectedAnswer();
                        // A named answer that requires a failure (YES) while the question has no
                        // failure results blocks the move. The old index is restored, the list is
                        // redrawn and the failure screen is opened instead.
                        if (prevAnswer != null && !prevAnswer.Name.isEmpty() && prevAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES && prevQuestion.FailureResults.size() == 0) {
                            cApplicationData.ShowToast(FrmQuestionSetActivity.this, R.string.qstsetreslt_page_failurerequired, x.Name);
                            currentAudit.setSelectedQuestion(currentAudit.getSelectedQuestionSetResult().SelectedIndex);
                            marrQuestionItemAdapter.notifyDataSetChanged();
                            mGoToFailureScreen();
                            return;
                        }
                    }
                }


                currentAudit.getSelectedQuestionSetResult().SelectedIndex = index;   //-set the index
                cQuestionItem question = currentAudit.getSelectedQuestion();

                // The answer type decides the input. Score types let the adapter show its score
                // popup, headings toggle N/A over their child questions, numbers use the inline
                // box, text types use a popup dialog and dates use a picker. Any other type only
                // redraws the list.
                switch (question.getQuestion().Answertype) {
                    case CONDITIONAlSCORE:
                    case SCORE:
                        txtTextualAnswer.setVisibility(View.GONE);
                        // ShowScorePopup asks the adapter for its score chooser, and both swipe
                        // animation flags are cleared so that only the popup is requested.
                        marrQuestionItemAdapter.ShowScorePopup = true;
                        marrQuestionItemAdapter.DoLeftSwipeAnimation = false;
                        marrQuestionItemAdapter.DoRightSwipeAnimation = false;
                        break;

                    case HEADING:
                        // The opposite of isChecked is passed, so repeated taps on a heading
                        // alternate between true and false.
                        mToggleNACheckedForHeader(index, question.isChecked ? false : true);
                        break;

                    case NUMBER:
                        txtTextualAnswer.setVisibility(View.VISIBLE);
                        // The decimal flag lets a decimal point be typed; TYPE_CLASS_NUMBER alone
                        // accepts digits only.
                        txtTextualAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        txtTextualAnswer.setSingleLine();

                        if (question.IsAnswered()) {

                            // A stored text answer is preferred because it keeps exactly what was
                            // typed; Numberanswer is shown only when no text was kept, for example
                            // 12.5 shown as "12.5".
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
                            // An answered date question opens the picker on its stored date;
                            // otherwise the picker's own default applies.
                            datePicker.SelectedDate = question.QuestionResult.Dateanswer;
                        }
                        datePicker.show(getSupportFragmentManager(), "datePicker");
                        txtTextualAnswer.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }


                // Redraws the rows so the new selection and any adapter flags set above take
                // effect.
                marrQuestionItemAdapter.notifyDataSetChanged();

                if (allowAutoScroll) {
                    lstQuestions.setSelection(index);
                }

                // Rebuilds the menu so the camera, failure and note items follow the newly
                // selected question.
                supportInvalidateOptionsMenu();
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ListItemClickListener", FrmQuestionSetActivity.this, ex);
            }
        }
    };
    /**
     * Set when an answer changes, here or in a child screen, and cleared at the start of each
     * save. A draft save, including the one in onPause, is offered only while it is true.
     */
    private boolean mblnAnswerUpdated;
    /**
     * True for a save started from the save-and-new item. BackgroundTaskDoWork then creates a new
     * question set result, and BackgroundTaskResult keeps the screen open. Each
     * onOptionsItemSelected call, the No button of the incomplete prompt and a successful save
     * reset it.
     */
    private boolean mblnSaveAndNew;
    /**
     * Blocks the back button while a complete or draft save runs. It is set before those saves
     * start and cleared in BackgroundTaskResult.
     */
    private boolean mblnIsSaving;
    //Error message for Async task
    private String ErrorMessage;
    /**
     * Which prompt moCustomAlert shows. mShowPopOver sets it, and both button listeners read it to
     * choose their action.
     */
    private int moCustomAlert_Tag;
    /**
     * Single dialog built in onCreate and reused by every mShowPopOver call.
     */
    private Dialog moCustomAlert;
    /**
     * Inline box used only for NUMBER answers and hidden for other types; it also anchors the
     * swipe hint bubble.
     */
    private EditText txtTextualAnswer;
    /**
     * Question list; its single choice mode, item click listener and optional swipe listener are
     * set in onCreate.
     */
    private ListView lstQuestions;

    /**
     * Adapter for the question rows. Its ShowScorePopup and swipe animation flags are set by the
     * tap, swipe and save handlers before each redraw.
     */
    private cQuestionItemArrayAdapter marrQuestionItemAdapter;
    /**
     * Positive button of moCustomAlert. On the cancel prompt it unloads the questions and answers,
     * turns a NEW session back to EMPTY and finishes with RESULT_CANCELED. On the incomplete
     * prompt it starts the full save, and on the discard prompt it deletes the draft. On the
     * must-save prompt it only dismisses.
     */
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
                        // Undoes the EMPTY to NEW step taken in onCreate, so that leaving without
                        // a save marks the session as empty again.
                        if (currentAudit.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW) currentAudit.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;

                        FrmQuestionSetActivity.this.setResult(RESULT_CANCELED);
                        FrmQuestionSetActivity.this.finish();
                        break;
                    }
                    case kPOPOVER_SAVE_INCOMPLETE_TAG: {
                        //--save incomplete audit on background thread
                        if (cSyncAgentSettings.getCaptureGpsData(getApplicationContext())) {
                            // With GPS capture on, the save waits for a fix: locationFound starts
                            // the kBKG_SAVEAUDIT_INCOMPLETE task once the location request
                            // returns, found or not.
                            FrmQuestionSetActivity.this.requestLocation(kBKG_SAVEAUDIT_INCOMPLETE);
                        } else {
                            StartBackgroundTask(kBKG_SAVEAUDIT_INCOMPLETE, "Saving Audit Session");
                        }

                        break;
                    }

                    // Confirming the discard prompt deletes the draft and closes the screen.
                    case kPOPOVER_DELETE_DRAFT: {
                        DeleteDraftQsr();
                    }
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_PostitiveButton()", FrmQuestionSetActivity.this, ex);
            }
        }
    };
    /**
     * Negative button of moCustomAlert. Declining an incomplete save only clears the save-and-new
     * request. The must-save prompt's second button, which mShowPopOver shows only outside
     * TASKUPDATE_CASE, exits the same way the cancel prompt's Yes does. For other tags it only
     * dismisses.
     */
    View.OnClickListener CustomAlert_NegativeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                moCustomAlert.dismiss();
                switch (moCustomAlert_Tag) {
                    case kPOPOVER_SAVE_INCOMPLETE_TAG: {
                        if (mblnSaveAndNew) {
                            mblnSaveAndNew = false;
                        }
                        break;
                    }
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
    /**
     * Discard button that mShowPopOver adds to the cancel and must-save prompts for draft results;
     * it deletes at once without the separate confirmation.
     */
    View.OnClickListener CustomAlert_DeleteDraftButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeleteDraftQsr();
        }
    };
    /**
     * Proof-of-presence dialog kept so that onTagFound can dismiss it once a tag is read.
     */
    private cProofOfPresenceDialogFragment moPopAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A location is asked for at start only on 15.02 or later web services with GPS capture
        // on; the same pair of checks gates the geo logs written by a full save.
        boolean requestLoc = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext())
                && cSyncAgentSettings.getCaptureGpsData(getApplicationContext());
        super.onCreate(savedInstanceState, requestLoc);
        try {
            setContentView(R.layout.activity_questionset);

            mSetupActionBar();

            txtTextualAnswer = (EditText) findViewById(R.id.questionset_txtTextualAnswer);
            lstQuestions = (ListView) findViewById(R.id.questionset_lstView);

            TextView lblQuestion = (TextView) findViewById(R.id.questionset_lblQuestionTitle);

            // Column headers are upper-cased with the default locale; the null checks allow
            // layouts that lack these labels.
            if (lblQuestion != null) lblQuestion.setText(getString(R.string.question_label).toUpperCase(Locale.getDefault()));

            TextView lblAnswer = (TextView) findViewById(R.id.questionset_lblAnswerTitle);
            if (lblAnswer != null) lblAnswer.setText(getString(R.string.answer_label).toUpperCase(Locale.getDefault()));

            //--setup popover alert -(custom alert)
            moCustomAlert = new Dialog(this);

            // No title bar; all the text comes from the custom_alert views that mShowPopOver fills
            // in.
            moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moCustomAlert.setContentView(R.layout.custom_alert);

            moCustomAlert.setCancelable(true);
            moCustomAlert.setCanceledOnTouchOutside(true);

            cAuditSessionWrapper currentAudit = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            if (currentAudit != null) {

                // A question set result with no questions closes the screen. finish() only
                // schedules the close, so the rest of onCreate still runs.
                if (currentAudit.getSelectedQuestionSetResult().Questions.size() == 0) {
                    finish();
                }

                // EMPTY becomes NEW to mark a session in progress. The cancel paths and a
                // successful save that does not start a new result turn NEW back into EMPTY.
                if (currentAudit.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY) {
                    currentAudit.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.NEW;
                }

                // Operator information exists only for an open task outside NORMAL mode. Only
                // these sessions load it in the background and accept sync downloads.
                if (currentAudit.isTaskOpen() && currentAudit.AuditMode != eAuditMode.NORMAL) {

                    allowApplySyncUpdates = true;
                    StartBackgroundTask(kBKG_LOADOPERATORINFO, "Loading Operator Info");
                }
            }

            marrQuestionItemAdapter = new cQuestionItemArrayAdapter(this, this);

            lstQuestions.setAdapter(marrQuestionItemAdapter);
            // Swipe gestures are attached only when the question swipe setting is on;
            // QuestionSwiped receives them.
            if (cSyncAgentSettings.getAllowQuestionSwipes(this)) {
                lstQuestions.setOnTouchListener(new OnSwipeTouchListener(this, lstQuestions, this));
            }
            lstQuestions.setOnItemClickListener(ListItemClickListener);

            // Single choice mode lets the list mark one row as chosen.
            lstQuestions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Shows one toast when the set contains any mandatory question.
            mShowMandatoryToast();

            txtTextualAnswer.setOnEditorActionListener(TextualAnswerListener);
            // The timing window starts at server time, the same clock every later duration step
            // uses, so device clock drift does not enter the duration.
            qsOpenedOn = cServerTime.Now(getApplicationContext());

            // When the setting is off, tap and swipe handlers stop scrolling the list to the
            // chosen row.
            if (!cSyncAgentSettings.getAllowAutoScroll(getApplicationContext())) {
                allowAutoScroll = false;
            }

            if (cSyncAgentSettings.getAllowQuestionSwipes(this)) {
                // The hint bubble is posted 1000 ms later. Inside the runnable, txtTextualAnswer
                // is checked first because it is the view the bubble is anchored to.
                Handler oHandler = new Handler();
                oHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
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
            // Registers for sync events while visible; onPause removes the listener again.
            cSyncAdaptor.setOnSyncEventListener(this);
        } catch (Exception ex) {

            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            // Child screens report a changed answer by setting the intent data to the text "answer
            // updated". That sets mblnAnswerUpdated, which makes a draft save possible again.
            if (data != null)
            {
                if (data.getData() != null)
                {
                    if (data.getData().toString().equals("answer updated"))
                    {
                        mblnAnswerUpdated = true;
                    }
                }
            }

            // Any return from the new failure screen, whatever its result code, clears the static
            // fields FrmFailureActivity keeps, so the next failure starts blank. The method stops
            // here.
            if (requestCode == kACTIVITY_FAILURE)
            {
                FrmFailureActivity.SelectedReason = null;
                FrmFailureActivity.LocationInfo = null;
                FrmFailureActivity.SelectedTeam = null;
                FrmFailureActivity.FailureResult = null;
                return;
            }
            else if (resultCode == RESULT_OK)
            {
                if (requestCode == kACTIVITY_IMAGE)
                {
                    // A drawn image may now answer the question, so the rows are redrawn.
                    marrQuestionItemAdapter.notifyDataSetChanged();
                }
                else if (requestCode == kACTIVITY_IMAGELIST)
                {
                    // Edits in the image list count as an answer change for the draft rules.
                    mblnAnswerUpdated = true;
                    marrQuestionItemAdapter.notifyDataSetChanged();
                }
                else if (requestCode == kACTIVITY_PHOTO)
                {
                	// A returned photo is checked against the mandatory photo rule without
                	// reopening the camera, which updates the item's photo-taken flag.
                	mCheckMandatoryPhoto(false);
                    marrQuestionItemAdapter.notifyDataSetChanged();
                }
                else if (requestCode == kACTIVITY_LONGTEXT)
                {
                    // A long text edit can change whether save is possible, so the menu is rebuilt
                    // as well.
                    marrQuestionItemAdapter.notifyDataSetChanged();
                    supportInvalidateOptionsMenu();
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                // Leaving the GPS settings screen without a result asks for a location again for
                // the incomplete-save action when the version and capture checks hold.
                if (requestCode == kREQUEST_GPS_SETTINGS)
                {
                    boolean isHPRequired = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext());
                    if(isHPRequired)
                        requestLocation(kBKG_SAVEAUDIT_INCOMPLETE);
                }else if(requestCode == kACTIVITY_HELPDESK_HIGH_PRIORITY)
                {
                    if(qsNavigatedAwayOn != null)
                    {
                        // Shift the opening time by the time spent away from the question set
                        long inDiffInSeconds = (cServerTime.Now(getApplicationContext()).getTime() - qsNavigatedAwayOn.getTime()) / 1000;
                        // Example: 90 seconds away moves qsOpenedOn 90 seconds later, so the next
                        // save adds only the time spent on this screen. safeLongToInt throws for
                        // gaps beyond the int range, and the outer catch then logs it.
                        qsOpenedOn = addSeconds(qsOpenedOn, safeLongToInt(inDiffInSeconds));
                        qsNavigatedAwayOn = null;
                    }
                }
            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onActivityResult()", this, oEx);
        }
    }

    /**
     * Shows the swipe hint bubble under the "qs_swipe_hint" key, anchored on txtTextualAnswer, and
     * returns ShowBubble's result.
     */
    private boolean mShowQuestionSwipeHintBubble() throws Exception
    {
        cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
        return (oAppData.ShowBubble(this, txtTextualAnswer, R.string.qs_swipe_hint, "qs_swipe_hint", true));
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // Back is ignored while a save is running, so the screen cannot close mid-save.
            if (mblnIsSaving)
            {
                return;
            }
            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());
            cInspectionItem oInspectionItem = oSession.getInspectionItem();
            // In TASKUPDATE_CASE mode only a NORMAL_AP inspection item may simply cancel. Any
            // other item, or no item at all, gets the must-save prompt. Every other mode gets the
            // cancel prompt.
            if (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE)
            {
                if ((oInspectionItem == null) || (oInspectionItem.getAuditType() != cInspectionItem.eAuditType.NORMAL_AP))
                {
                    mShowPopOver(kPOPOVER_MUST_SAVE_AUDIT_TAG);
                }
                else
                {
                    mShowPopOver(kPOPOVER_CANCEL_AUDIT_TAG);
                }
            }
            else
            {
                mShowPopOver(kPOPOVER_CANCEL_AUDIT_TAG);
            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onBackPressed()", this, oEx);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Sync events stop reaching this screen once it is no longer in front.
            cSyncAdaptor.removeOnSyncEventListener(this);
            // The draft save runs here on the calling thread, not through StartBackgroundTask. It
            // runs only when mCanSaveQuestionSet(true) holds: an answer changed since the last
            // save, the result is not fully saved in the database, and some non-heading question
            // is answered.
            boolean bCanSave = mCanSaveQuestionSet(true);
            if (bCanSave)
            {
                mAuditResultsSave_InBackground(true);
            }

        }
        catch (Exception oEx) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onPause Draft Save - FAILED", this, oEx);
        }

    }

    /**
     * Decides once per activity whether the keys management item is offered, by querying key ring
     * items for the user and the location chain, and caches the answer.
     */
    private boolean getShowKeyringsOption()
    {
        if(!evalKeyringsOption)
        {
            return showKeyringsOption;
        }
        Cursor oCursor = null;
        try
        {
            cSite oSelectedLocation =  getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedLocation(getApplicationContext());
            ArrayList<String> locations = new ArrayList<String>();
            // Query parameters are the user id, then the selected location's internal path, then
            // its ancestors' paths from the root down. With no selected location only the user id
            // is passed.
            locations.add(getApplicationData().getUserId().toString());
            if (oSelectedLocation != null)
            {
                locations.add(oSelectedLocation.Internalpath);
                ArrayList<String> parentsInternalParts =  mGetSiteParentInternalPaths(getApplicationContext(), oSelectedLocation.getLocationid());
                if(parentsInternalParts != null && parentsInternalParts.size() > 0)
                {
                    locations.addAll(parentsInternalParts);
                }
            }
            String[] params= locations.toArray(new String[locations.size()]);
            oCursor = cDatabaseManager.getInstance().query("query_key_ring_items", null, null, params, null, getApplicationContext());
            // The query must return more than one row; a single row leaves the option hidden.
            showKeyringsOption = oCursor != null && oCursor.getCount() > 1;
        }
        catch(Exception ex)
        {
            // Any failure hides the option, and that answer is cached like a real one.
            showKeyringsOption = false;
        }
        finally
        {
            if(oCursor != null)
            {
                oCursor.close();
            }
        }
        evalKeyringsOption = false;
        return showKeyringsOption;
    }

    /**
     * Inflates the task menu, which holds the operator info items, only when operator info has
     * been loaded and the mode is a case or service task update. It then sets the enabled and
     * visible state of every action from the current session. Disabled items stay in place but are
     * dimmed by mSetActionButtonEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            cApplicationData application = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = application.getCurrentAuditSession(getApplicationContext());

            if (mCanShowOperatorInfo && (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE || oSession.AuditMode == eAuditMode.TASKUPDATE_SA))
            {
                getMenuInflater().inflate(R.menu.frm_questionset, menu);
            }
            else
            {
                getMenuInflater().inflate(R.menu.frm_questionset_normalaudit, menu);
            }

            // Scan depends only on the barcode scan button setting.
            mSetActionButtonEnabled(menu.findItem(R.id.action_scan), mCanScanQuestionSetBarCode(oSession));
            mSetActionButtonEnabled(menu.findItem(R.id.action_save), mCanSaveQuestionSet(false));
            // A draft save needs a changed, not fully saved, partly answered result; a full save
            // only needs one answered non-heading question.
            mSetActionButtonEnabled(menu.findItem(R.id.action_save_draft), mCanSaveQuestionSet(true));
            MenuItem mnuActionDeleteDraft = menu.findItem(R.id.action_delete_draft);
            if(oSession.getSelectedQuestionSetResult() != null)
            {
                // Discard draft is enabled only when the selected result is temporary (Istemp).
                mSetActionButtonEnabled(mnuActionDeleteDraft, oSession.getSelectedQuestionSetResult().Istemp);
            }

            MenuItem mnuActionIsMultiResponse = menu.findItem(R.id.action_saveandnew);
            MenuItem mnuActionDecline = menu.findItem(R.id.action_cancel);
            MenuItem mnuActionOperatorInfo = menu.findItem(R.id.action_operatorinfo);
            MenuItem mnuActionOperatorInfoMain = menu.findItem(R.id.action_operatorinfo_main);
            // Only one of the two operator info items is shown, depending on the high priority icon
            if (mnuActionOperatorInfo != null && mnuActionOperatorInfoMain != null)
            {
                mnuActionOperatorInfoMain.setVisible(!ShowHPicon);
                mnuActionOperatorInfo.setVisible(!mnuActionOperatorInfoMain.isVisible());
            }
            // Save-and-new and decline start hidden. They are shown only for TASKUPDATE_SA,
            // NORMAL_ALS and NORMAL_ADHOC inspection items with the multi-result setting on, and
            // save-and-new then follows the full save rule.
            mnuActionIsMultiResponse.setVisible(false);
            mnuActionDecline.setVisible(false);
            cInspectionItem oInspectionItem = oSession.getInspectionItem();
            if (oInspectionItem != null)
            {
                if (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA ||
                        oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ALS ||
                        oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ADHOC)
                {
                    if (cSyncAgentSettings.getMultiQsr(getApplicationContext())) {
                        mnuActionIsMultiResponse.setVisible(true);
                        mnuActionDecline.setVisible(true);
                        mSetActionButtonEnabled(mnuActionIsMultiResponse, mCanSaveQuestionSet(false));
                    }
                }
            }

            // Titles are capitalised word by word. Camera, failure and note start disabled and are
            // enabled below only for a selected non-heading question that allows them.
            MenuItem mnuActionCamera = menu.findItem(R.id.action_camera);
            mnuActionCamera.setTitle(cApplicationData.CapitalizeWords(getString(R.string.appbar_photo)));
            mSetActionButtonEnabled(mnuActionCamera, false);
            MenuItem mnuActionFailure = menu.findItem(R.id.action_fail);
            mnuActionFailure.setTitle(cApplicationData.CapitalizeWords(getString(R.string.appbar_failure)));
            mSetActionButtonEnabled(mnuActionFailure, false);
            MenuItem mnuActionNote = menu.findItem(R.id.action_note);
            mnuActionNote.setTitle(cApplicationData.CapitalizeWords(getString(R.string.appbar_note)));
            mSetActionButtonEnabled(mnuActionNote, false);

            if (!mblnIsSaving)
            {
                MenuItem mnuActionAccessDenied = menu.findItem(R.id.action_access_denied);

                // Access denied needs a 18.2 or later web service and mCanDoAccessDenied;
                // otherwise it is dimmed. While a save runs the item is left as inflated.
                if ((mnuActionAccessDenied != null) && (cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext())))
                {
                    if (mCanDoAccessDenied(oInspectionItem))
                    {
                        mSetActionButtonEnabled(mnuActionAccessDenied, true);
                    }
                    else
                    {
                        mSetActionButtonEnabled(mnuActionAccessDenied, false);
                    }
                }
                else
                {
                    mSetActionButtonEnabled(mnuActionAccessDenied, false);
                }
            }

            if (oSession.getSelectedQuestion() != null)
            {
                cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
                cQuestion oQuestion = oQuestionItem.getQuestion();
                cAnswer oAnswer = oQuestionItem.getSelectedAnswer();
                if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
                    if (oAnswer != null)
                    {
                        if (!oAnswer.Name.isEmpty())
                        {
                            // Failure needs a selected answer with a name whose Failurerequired is
                            // YES or OPTIONAL. Note and photo depend only on the question's
                            // Attachnote and Attachphoto being YES or OPTIONAL.
                            if ((oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES)
                                    || (oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.OPTIONAL))
                            {
                                mSetActionButtonEnabled(mnuActionFailure, true);
                            }
                        }
                    }
                    if ((oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.YES)
                            || (oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.OPTIONAL))
                    {
                        mSetActionButtonEnabled(mnuActionNote, true);
                    }
                    if ((oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES)
                            || (oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.OPTIONAL))
                    {
                        mSetActionButtonEnabled(mnuActionCamera, true);
                    }
                }
            }

            MenuItem mnuHp = menu.findItem(R.id.action_hptask);
            // The high priority item follows ShowHPicon, the same flag that switches between the
            // two operator info items above.
            mnuHp.setVisible(ShowHPicon);

            MenuItem mnuActionKeysManagement = menu.findItem(R.id.action_keys_management);

            // Keys management is shown only to help desk key users when getShowKeyringsOption
            // finds key ring items.
            if(this.getApplicationData().getIsHelpdeskKeyUser() && getShowKeyringsOption())
            {
                mnuActionKeysManagement.setVisible(true);
            }
            else
            {
                mnuActionKeysManagement.setVisible(false);
            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onCreateOptionsMenu()", this, oEx);
        }
        // Returning true displays the menu even when building it failed part way.
        return true;
    }

    /**
     * Each time the menu is about to show, repeats the enabled and visibility rules of
     * onCreateOptionsMenu. Titles, the operator info items and keys management are left as
     * onCreateOptionsMenu set them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            cApplicationData application = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = application.getCurrentAuditSession(getApplicationContext());

            mSetActionButtonEnabled(menu.findItem(R.id.action_scan), mCanScanQuestionSetBarCode(oSession));
            mSetActionButtonEnabled(menu.findItem(R.id.action_save), mCanSaveQuestionSet(false));
            mSetActionButtonEnabled(menu.findItem(R.id.action_save_draft), mCanSaveQuestionSet(true));
            MenuItem mnuActionDeleteDraft = menu.findItem(R.id.action_delete_draft);
            if(oSession.getSelectedQuestionSetResult() != null)
            {
                mSetActionButtonEnabled(mnuActionDeleteDraft, oSession.getSelectedQuestionSetResult().Istemp);
            }

            MenuItem mnuActionIsMultiResponse = menu.findItem(R.id.action_saveandnew);
            MenuItem mnuActionDecline = menu.findItem(R.id.action_cancel);
            mnuActionIsMultiResponse.setVisible(false);
            mnuActionDecline.setVisible(false);
            cInspectionItem oInspectionItem = oSession.getInspectionItem();
            if (oInspectionItem != null)
            {
                if (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA ||
                        oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ALS ||
                        oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ADHOC)
                {
                    if (cSyncAgentSettings.getMultiQsr(getApplicationContext())) {
                        mnuActionIsMultiResponse.setVisible(true);
                        mnuActionDecline.setVisible(true);
                        mSetActionButtonEnabled(mnuActionIsMultiResponse, mCanSaveQuestionSet(false));
                    }
                }
            }

            MenuItem mnuActionCamera = menu.findItem(R.id.action_camera);
            mSetActionButtonEnabled(mnuActionCamera, false);
            MenuItem mnuActionFailure = menu.findItem(R.id.action_fail);
            mSetActionButtonEnabled(mnuActionFailure, false);
            MenuItem mnuActionNote = menu.findItem(R.id.action_note);
            mSetActionButtonEnabled(mnuActionNote, false);

            if (oSession.getSelectedQuestion() != null)
            {
                cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
                cQuestion oQuestion = oQuestionItem.getQuestion();
                cAnswer oAnswer = oQuestionItem.getSelectedAnswer();
                if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
                    if (oAnswer != null)
                    {
                        if (!oAnswer.Name.isEmpty())
                        {
                            if ((oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES)
                                    || (oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.OPTIONAL))
                            {
                                mSetActionButtonEnabled(mnuActionFailure, true);
                            }
                        }
                    }
                    if ((oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.YES)
                            || (oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.OPTIONAL))
                    {
                        mSetActionButtonEnabled(mnuActionNote, true);
                    }
                    if ((oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES)
                            || (oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.OPTIONAL))
                    {
                        mSetActionButtonEnabled(mnuActionCamera, true);
                    }
                }
            }

            MenuItem mnuHp = menu.findItem(R.id.action_hptask);

            mnuHp.setVisible(ShowHPicon);

            // On success the base class decides whether the menu shows.
            return super.onPrepareOptionsMenu(menu);
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onPrepareOptionsMenu()", this, oEx);
        }
        // Returning false after an error keeps the menu from being displayed.
        return false;
    }

    private void mShowTagIssueDialog()
    {
        // The tag issue dialog reports the chosen issue through onTagIssue_Selected.
        cTagIssueDialogFragment oDialog = cTagIssueDialogFragment.newInstance();
        oDialog.show(getSupportFragmentManager(), "TagIssueDialog");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // alreadyTapped guards against quick repeated taps; a repeat is reported as handled.
            if (alreadyTapped()) return true;
            cApplicationData application = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = application.getCurrentAuditSession(getApplicationContext());
            // Reset on every item, so only the save-and-new item leaves it true for the save it
            // starts.
            mblnSaveAndNew = false;
            Intent intNext;
            int id = item.getItemId();

            switch (id)
            {
                case R.id.action_operatorinfo:
                case R.id.action_operatorinfo_main:
                    // Operator, location and confidential texts come from the
                    // kBKG_LOADOPERATORINFO task.
                    mShowOperatorInfoAlert(mstrOperatorInfo);
                    break;
                case R.id.action_scan:
                    super.startBarcodeScannner();
                    break;
                case R.id.action_delete_draft:
                    // Discarding a draft asks first; the positive button then calls
                    // DeleteDraftQsr.
                    mShowPopOver(kPOPOVER_DELETE_DRAFT);
                    break;
                case R.id.action_save:
                    imgSave_click(null);
                    break;
                case R.id.action_saveandnew:
                    mblnSaveAndNew = true;
                    // Same validation and save as plain save; only the flag differs, which makes
                    // BackgroundTaskDoWork create a new result afterwards.
                    imgSave_click(null);
                    break;
                case R.id.action_cancel:
                    // Decline takes the same path as the back button, including its prompts.
                    onBackPressed();
                    break;
                case R.id.action_save_draft:
                    imgSaveDraft_click(null);
                    break;
                case R.id.action_camera:
                    mCameraAction(application, oSession);
                    break;
                case R.id.action_note:
                    if (oSession.getSelectedQuestion() != null)
                    {
                        // The note screen works on the selected question; no result is handled for
                        // kACTIVITY_NOTE.
                        startActivityForResult(new Intent(this, FrmNoteActivity.class), kACTIVITY_NOTE);
                    }
                    break;
                case R.id.action_fail:
                    if (oSession.getSelectedQuestion() != null)
                    {
                        mGoToFailureScreen();
                    }
                    break;
                case R.id.action_access_denied:
                    // Access denied closes with RESULT_OK and the "query_accessdeniedqs" extra set
                    // to true, leaving the caller to act on it.
                    intNext = new Intent();
                    intNext.putExtra("query_accessdeniedqs", true);
                    setResult(RESULT_OK, intNext);
                    finish();
                    break;
                case android.R.id.home:
                    onBackPressed();
                    // Home returns true straight away, before the base class sees the item.
                    return true;
                case R.id.action_keys_management:

                    intNext = new Intent(getApplicationContext(), FrmKeyRingListActivity.class);

                    String locationId = null;

                    // The location id stays null when the inspection item or its location is
                    // missing; the exception is swallowed and the extra is put as null.
                    try
                    {
                        locationId = oSession.getInspectionItem().getLocation().getLocationid().toString();
                    }
                    catch (Exception e)
                    {
                    }

                    intNext.putExtra(getString(R.string.jobLocationId), locationId);

                    startActivityForResult(intNext, kACTIVITY_KEYRING_LIST);
                    break;
                case R.id.action_hptask:
                    // The time is recorded before the high priority screen opens, so that
                    // onActivityResult can shift qsOpenedOn by the time away.
                    qsNavigatedAwayOn = cServerTime.Now(getApplicationContext());
                    gotoHelpdeskHighPriority();
                    break;
            }


        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onOptionsItemSelected()", this, oEx);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds a signed number of seconds with Calendar, so minute, hour and day boundaries roll over;
     * for example 23:59:30 plus 45 seconds gives 00:00:15 on the next day. A negative value moves
     * the date back, and seconds must not be null.
     */
    public static Date addSeconds(Date date, Integer seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

	private void mCameraAction(cApplicationData oApplicationData, cAuditSessionWrapper oSession) {
		// Opens FrmPhotoActivity for the selected question. The temp path uses the question's
		// photo temp file name with every underscore removed, which is the same name
		// mCheckMandatoryPhoto and pass 0 of the save look for.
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
				// The photo screen's static HasInitialised flag is cleared before every launch.
				FrmPhotoActivity.HasInitialised = false;
				startActivityForResult(oIntent, kACTIVITY_PHOTO);
			} else {
				// Devices without a camera get a toast and no screen opens.
				cApplicationData.ShowToast(getApplicationContext(), R.string.camera_hardware_not_present);
			}
		}
	}

	/**
	 * Starts a draft save without the checks of a full save. The score popup and swipe animations
	 * are turned off, the action bar is hidden and mblnIsSaving is set until BackgroundTaskResult
	 * restores them. No location is requested for drafts.
	 */
	public void imgSaveDraft_click(View oView) {
		try {
			Log_Debug("FrmQuestionSetActivity", "imgSave_click");

			marrQuestionItemAdapter.ShowScorePopup = false;
			marrQuestionItemAdapter.DoLeftSwipeAnimation = false;
			marrQuestionItemAdapter.DoRightSwipeAnimation = false;
			marrQuestionItemAdapter.notifyDataSetChanged();
			supportInvalidateOptionsMenu();

			mblnIsSaving = true;
			if (getSupportActionBar().isShowing())
				getSupportActionBar().hide();
			StartBackgroundTask(kBKG_SAVEAUDIT_DRAFT, "Saving Draft Question Set");
		} catch (Exception exp) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "imgSave_click()", this, exp);
		}
	}

	/**
	 * Entry point for a full save from the save and save-and-new items. A first pass stops at the
	 * first question that breaks a rule, selects it and shows a toast. A second pass decides
	 * between saving at once and asking whether to save an incomplete set.
	 */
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

					// The rules apply to non-heading questions that have a result which is not
					// INACTIVE, or that are mandatory even when their result is INACTIVE.
					if (oQuestionItem.QuestionResult != null
							&& ((oQuestionItem.QuestionResult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE) || oQuestion.Mandatory)
							&& oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
						cAnswer oAnswer = oQuestionItem.getSelectedAnswer();

						if (oAnswer != null
								&& !oAnswer.Name.isEmpty()
								&& oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES) {
							// Only ACTIVE failure results count; for example two failures that are
							// both inactive give a count of zero and block the save.
							int intNotInactiveFailureCount = 0;

							if (oQuestionItem.FailureResults != null
									&& oQuestionItem.FailureResults.size() > 0) {
								for (cFailureResultItem oFailureResult : oQuestionItem.FailureResults) {
									if (oFailureResult.Statecode == cFailureresult.eStatecodeEnumerator.ACTIVE)
										intNotInactiveFailureCount++;
								}
							}

							if (intNotInactiveFailureCount == 0) {
								cApplicationData
										.ShowToast(
												this,
												R.string.qstsetreslt_page_failurerequired,
												oQuestion.Name);
								// The offending question becomes the selected one and the menu is
								// rebuilt, so the failure item is ready for the user.
								oSession.setSelectedQuestion(i);
								marrQuestionItemAdapter.notifyDataSetChanged();

								supportInvalidateOptionsMenu();
								return;
							}
						}

						// A mandatory question must be answered. The index is set on the result
						// and through setSelectedQuestion before returning.
						if (oQuestion.Mandatory && !oQuestionItem.IsAnswered()) {
							cApplicationData.ShowToast(this,
									R.string.qststresult_page_mandatory_answer);
							oSession.getSelectedQuestionSetResult().SelectedIndex = i;
							oSession.setSelectedQuestion(i);
							marrQuestionItemAdapter.notifyDataSetChanged();

							supportInvalidateOptionsMenu();
							return;
						}
					}
				}
			}

			// Headings are ignored here; one unanswered question is enough to ask before saving an
			// incomplete set.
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
				// Only the complete path sets mblnIsSaving and hides the action bar at this point;
				// the incomplete path goes through the prompt's positive button.
				mblnIsSaving = true;
				if (getSupportActionBar().isShowing())
					getSupportActionBar().hide();
				if (cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))
					requestLocation(kBKG_SAVEAUDIT_COMPLETE);
				else
					StartBackgroundTask(kBKG_SAVEAUDIT_COMPLETE, "Saving Question Set");
			} else {
				mShowPopOver(kPOPOVER_SAVE_INCOMPLETE_TAG);
			}
		} catch (Exception exp) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "imgSave_click()", this, exp);
		}
	}

	@Override
	public void onDateSet(Date dtDate) {
		try {
			// The picked date is passed as its millisecond value in text, which the DATE branch of
			// mSetTextualAnswer turns back into a Date with Long.parseLong.
			mSetTextualAnswer(String.valueOf(dtDate.getTime()));
		} catch (Exception exp) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onDatePicked()", this, exp);
		}
	}

	/**
	 * Shows a full-screen dialog for TEXT and LONGTEXT answers, filled with the current answer,
	 * and commits it through mSetTextualAnswer when the positive button is pressed. Closing it any
	 * other way keeps the old answer.
	 */
	private void mShowEditTextPopup(boolean blnIsLongText) {
		Dialog oCustomAlert = new Dialog(this);
		oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		oCustomAlert.setContentView(R.layout.custom_edittext_popup);

		oCustomAlert.setCancelable(true);
		oCustomAlert.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams oLayoutParam = new WindowManager.LayoutParams();
		// Window attributes are copied and widened to MATCH_PARENT, then applied after show().
		// Without a window the default size is kept.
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
		// Long text is capped at 2500 characters; plain text gets no length filter here.
		if (blnIsLongText)
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});
		// mGetSelectedQuestionAnswer returns an empty string for a result that is not ACTIVE, so a
		// cleared answer starts blank.
		editText.setText(mGetSelectedQuestionAnswer());

		Button oButton = (Button) oCustomAlert.findViewById(R.id.custom_edittext_popup_btnpositive);
		oButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Errors from committing the answer are swallowed, and the dialog still closes.
				try {
					mSetTextualAnswer(editText.getText().toString());
				} catch (Exception exp) {

				}
				oCustomAlert.dismiss();
			}
		});

		oCustomAlert.show();
		if (oCustomAlert.getWindow() != null && oLayoutParam != null)
			oCustomAlert.getWindow().setAttributes(oLayoutParam);

		editText.setFocusableInTouchMode(true);
		// Focus and the soft keyboard are requested from a posted runnable, so they run after the
		// dialog's views are attached.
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

	/**
	 * Discards the selected draft result and leaves the screen with RESULT_CANCELED. A temporary
	 * result is marked INACTIVE and saved without the operation queue, then the session's
	 * questions and answers are unloaded. Any exception is swallowed, and in that case the screen
	 * stays open.
	 */
	private void DeleteDraftQsr() {
		try {
			moCustomAlert.dismiss();
			cAuditSessionWrapper auditSession = cApplicationData.sharedApplicationData(getApplicationContext())
					.getCurrentAuditSession(getApplicationContext());

			cAudit oQuestionSetResult = auditSession.getSelectedQuestionSetResult();
			if(oQuestionSetResult != null && oQuestionSetResult.Istemp){
				oQuestionSetResult.Statecode = cQuestionsetresult.eStatecodeEnumerator.INACTIVE;
				oQuestionSetResult.SaveWithoutOperationQueue(getApplicationContext());
			}

			auditSession.Unload_Audit_QuestionsAndAnswers();
			marrQuestionItemAdapter.notifyDataSetChanged();
			// When the session is left with no drafts, no saved results and no question set
			// results, it is reset to EMPTY and handed to AuditSessionCleanupAndSync.
			if (auditSession.getTempQsrCount(getApplicationContext()) <= 0 && !auditSession.hasNonDraftQsr(getApplicationContext()) && auditSession.getCountOfQuestionSetResults() <= 0) {
				auditSession.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;
				cApplicationData.sharedApplicationData(getApplicationContext()).AuditSessionCleanupAndSync(getApplicationContext(), false);
			}
			setResult(RESULT_CANCELED);
			finish();
		} catch (Exception e) {

		}
	}

	/**
	 * Marks every stored failure result of a question result INACTIVE, then cancels their open
	 * incidents through CancelCaseOrJob. The isSave flag, which the save passes as
	 * isSavingDraftAsInstance, forces a write even of rows that are already inactive, sent to the
	 * draft operation queue while the question result is still active. A draft save skips the
	 * queue, and a full save uses Save.
	 */
	private void DeactivateFailures(cQuestionresult oQuestionResult, Boolean isQsrDraft, Boolean isSave) throws Exception {
		// Rows are matched on the question result's local id.
		Cursor oFailureResultCursor = cDatabaseManager.getInstance().query("inno_failureresult", null, "inno_failureresult_questionresultid=?", new String[] { oQuestionResult.getLocalId().toString() }, null, getApplicationContext());
		if (oFailureResultCursor != null && oFailureResultCursor.getCount() > 0) {
			oFailureResultCursor.moveToFirst();
			while (oFailureResultCursor.isAfterLast() == false) {
				cFailureResultItem oFailureResult = new cFailureResultItem(oFailureResultCursor);
				if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE || isSave)
				{
					oFailureResult.Statecode = cFailureresult.eStatecodeEnumerator.INACTIVE;
					if (isSave) {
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
				// Runs for every row, unchanged ones included, so incidents of failures that were
				// already inactive are cancelled too.
				CancelCaseOrJob(isQsrDraft, isSave, oFailureResult);
				oFailureResultCursor.moveToNext();
			}
			// The cursor is closed and nulled inside the branch, so the check below only closes a
			// cursor that returned no rows.
			oFailureResultCursor.close();
			oFailureResultCursor = null;
		}

		if (oFailureResultCursor != null)
			oFailureResultCursor.close();
	}

	private void CancelCaseOrJob(boolean isCaseDraft, boolean isSave, cFailureResultItem oFailureResult) throws Exception {
		// Cancels each incident tied to an INACTIVE failure result whose status is not yet
		// canceled. Its state becomes CANCELED with a status note and source "D", CancelCase is
		// called, and the incident is saved in the mode of the current save. Active failure
		// results are left alone.
		if((oFailureResult != null && oFailureResult.Statecode == cFailureresult.eStatecodeEnumerator.INACTIVE)){
			// The canceled status id is passed as text, so the query leaves out incidents whose
			// status is already canceled.
			String incidentStatus = cIncident.eStatuscodeEnumerator.CANCELED.getEnumIdAsString();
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
							// The failure is known to be INACTIVE here, so with isSave the
							// incident is saved without the operation queue.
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
		// Shows the indicator with "Retrieving Location" before the base class asks for a fix;
		// locationFound later continues the action.
		ShowActivityIndicatorAndLockUI(intAction, true, "Retrieving Location");
		super.requestLocation(intAction);
	}

	@Override
	public void locationFound(boolean blnFound, Location oLocation, int intAction) {
		// Stores the fix only when one was found, then starts the waiting save or operator info
		// task either way, so a save still proceeds without a new fix. The geo logs use
		// moLocation, which keeps any earlier fix.
		super.locationFound(blnFound, oLocation, intAction);

		try {
			if (blnFound)
				moLocation = oLocation;

			if (intAction == kBKG_SAVEAUDIT_COMPLETE || intAction == kBKG_SAVEAUDIT_INCOMPLETE || intAction == kBKG_LOADOPERATORINFO)
				StartBackgroundTask(intAction, "Loading");
		} catch (Exception exp) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "locationFound", this, exp);
		}

	}

	/**
	 * Shows the up arrow and a title taken from the session's question set title resource; a
	 * subtitle is added only when the session supplies one.
	 */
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
			if (strSubTitle != null && !TextUtils.isEmpty(strSubTitle)) {
				oActionBar.setSubtitle(strSubTitle);
			}
		}
	}

	/**
	 * After an answer, opens the failure screen when the answer is named, requires a failure (YES)
	 * and the question has no failure results yet. It returns true when it did so, which lets
	 * QuestionSetAnswerUpdated skip its later checks.
	 */
	private boolean mCheckAndShowFailureScreen() throws Exception {
		cQuestionItem oQuestionItem = cApplicationData
				.sharedApplicationData(this)
				.getCurrentAuditSession(getApplicationContext())
				.getSelectedQuestion();
		cQuestion oQuestion = oQuestionItem.getQuestion();
		cAnswer oAnswer = oQuestionItem.getSelectedAnswer();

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
	 * After an answer, opens the follow-on screen for IMAGE, SIGNATURE and SCAN questions and
	 * returns true when it did; every other type, and an answered SCAN question, returns false.
	 */
	private boolean mCheckAndShowImageAnswerScreenOrScanPopup() throws Exception {
		cApplicationData applicationData = cApplicationData.sharedApplicationData(this);
        cAuditSessionWrapper auditSession = applicationData.getCurrentAuditSession(getApplicationContext());
        cQuestionItem selectedQuestion = auditSession.getSelectedQuestion();
        cQuestion question = selectedQuestion.getQuestion();

		if (question.Answertype == cQuestion.eAnswertypeEnumerator.IMAGE || question.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
			// An unanswered image or signature question opens the drawing screen on the question's
			// temp photo path.
			if (!selectedQuestion.IsAnswered()) {
				String photoTempFileName = selectedQuestion.getPhotoTempFileName();
				String strTempPhotoFilePath = applicationData.getTempPhotoFolderPath()
						+ File.separator
						+ photoTempFileName;
				Intent oIntent = new Intent(this, FrmDrawActivity.class);
				oIntent.putExtra("photopath", strTempPhotoFilePath);
				startActivityForResult(oIntent, kACTIVITY_IMAGE);
				return true;
			} else {
				String photoTempFileName = selectedQuestion.getPhotoTempFileName();
				String strTempPhotoFilePath = applicationData
						.getTempPhotoFolderPath()
						+ File.separator
						+ photoTempFileName;

                if (!TextUtils.isEmpty(strTempPhotoFilePath) && !TextUtils.isEmpty(selectedQuestion.QuestionResult.Textanswer)) {
                    // The first character of the answer holds the image count; delete image files beyond it
                    int intImageCount = Integer.parseInt(selectedQuestion.QuestionResult.Textanswer.substring(0, 1));
                    // For each i from count + 1 up to 4, the "_.jpg" ending becomes i + 1
                    // underscores and ".jpg"; for example a count of 2 deletes the temp files
                    // ending in four and five underscores.
                    for (int i = intImageCount + 1; i < 5; i++) {
                        String strPath = strTempPhotoFilePath.replace("_.jpg", i == 1 ? "__.jpg" : i == 2 ? "___.jpg" : i == 3 ? "____.jpg" : i == 4 ? "_____.jpg" : "_.jpg");
                        File oFile = new File(strPath);

                        if (oFile.exists()) {
                            cFile.deleteRecursive(oFile);
                        }
                    }
                }
				// An answered image or signature question opens the image list, told whether it
				// shows signatures.
				Intent oIntent = new Intent(this, FrmImageListActivity.class);
				oIntent.putExtra("isSignature", question.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE);
				startActivityForResult(oIntent, kACTIVITY_IMAGELIST);
				return true;
			}
		} else if (question.Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {
			if (!selectedQuestion.IsAnswered()) {
				// An unanswered scan question asks for proof of presence; a scanned tag then
				// arrives through onTagFound and a reported issue through onTagIssue_Selected.
				mShowProofOfPresenceDialog();

				return true;
			} else
				marrQuestionItemAdapter.notifyDataSetChanged();
		}

		return false;
	}

	/**
	 * Enforces the mandatory photo rule for the selected question and returns true only when it
	 * opened the camera. When the rule applies and the temp photo is missing, a toast is shown and
	 * either the camera opens or the item's photo-taken flag is cleared. When the photo is present
	 * the flag is set.
	 */
	private boolean mCheckMandatoryPhoto(boolean blnShowCameraActitiy) throws Exception {
		boolean blnReturnValue = false;
		cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
		cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
		// Results that continue a previous result (Questionsetresult_previousqsrid set) skip the
		// photo rule entirely.
		if (oSession.getSelectedQuestionSetResult().Questionsetresult_previousqsrid != null) return blnReturnValue;
		cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
		// The rule covers answered non-heading questions with a non-empty text answer whose
		// Attachphoto is YES.
		if ((oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) && (oQuestionItem.IsAnswered()) && (oQuestionItem.QuestionResult.Textanswer != null) && !oQuestionItem.QuestionResult.Textanswer.isEmpty() && (oQuestionItem.getQuestion().Attachphoto == cQuestion.eAttachphotoEnumerator.YES)) {
			// A selected answer whose Value is -1.0 is exempt from the rule.
			boolean blnNonNACheck =  !(oQuestionItem.getSelectedAnswer() != null && oQuestionItem.getSelectedAnswer().Value.doubleValue() == -1.0);
			if (blnNonNACheck) {
				// The file looked for is the temp photo name with all underscores removed, which
				// is where mCameraAction saves it.
				File oTmpFile = new File(oAppData.getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoTempFileName().replace("_",""));
				if (!oTmpFile.exists()) {
					cApplicationData.ShowToast(this, "Question: " + oQuestionItem.getQuestion().Name + ", requires a mandatory photo");
					if (blnShowCameraActitiy) {
						mCameraAction(oAppData, oSession);
						blnReturnValue = true;
					} else {
						oQuestionItem.setPhotoTaken(false);
					}
				} else {
					oQuestionItem.setPhotoTaken(true);
				}
			}
		}
		return blnReturnValue;
	}

	/**
	 * Sets a heading's isChecked and applies notApplicableAnswer with the same flag to each
	 * following question up to the next heading; for example, with headings at 0 and 4, toggling 0
	 * changes items 1 to 3. An index that is not a heading does nothing, and errors are logged
	 * here rather than thrown.
	 */
	private void mToggleNACheckedForHeader(int intHeaderIndex, boolean blnChecked) throws Exception {

		try {
			cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
			cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
			cAudit oQuestionSetResult = oSession.getSelectedQuestionSetResult();
			cQuestionItem oParent = oQuestionSetResult.Questions.get(intHeaderIndex);
			if (oParent.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) return;
			oParent.isChecked = blnChecked;
			int intTempIndex = intHeaderIndex;
			while (++intTempIndex < oQuestionSetResult.Questions.size()) {
				cQuestionItem oChild = oQuestionSetResult.Questions.get(intTempIndex);
				if (oChild.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) break;
				oChild.notApplicableAnswer(getApplicationContext(), blnChecked);
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mToggleNACheckedForHeader", getApplicationContext(), ex);
		}
	}


	/**
	 * Returns the sample audit period only while it still needs audits. A negative AuditCount is
	 * treated as 0 first. A count of 3 against a target of 3 returns null, so the caller does not
	 * raise the count past the target.
	 */
	private cSampleAuditPeriod mGetSampleAuditPeriod(Context oContext, UUID oSampleAuditPeriodId) throws Exception {
		if (oSampleAuditPeriodId == null) return null;
		cSampleAuditPeriod oSampleAuditPeriod = cSampleAuditPeriod.Load(oSampleAuditPeriodId, oContext);
		if (oSampleAuditPeriod == null) return null;
		if (oSampleAuditPeriod.AuditCount < 0) {
			oSampleAuditPeriod.AuditCount = 0;
		}
		if (oSampleAuditPeriod.AuditCount < oSampleAuditPeriod.TargetAuditCount) {
			return oSampleAuditPeriod;
		} else return null;
	}

    /**
     * Current text answer of the selected question, or an empty string when its result is not
     * ACTIVE or anything is missing. The text popup uses it as its starting text.
     */
    private String mGetSelectedQuestionAnswer()  {
        String value = "";
        try {
            cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
            cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
            if (oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE)
                value = oQuestionItem.QuestionResult.Textanswer;
        } catch (Exception ex) {}
        return value;
    }

    /**
     * Name of the selected question for the popup title, or an empty string on any error.
     */
    private String mGetSelectedQuestionTitle(){
        try {
            cApplicationData  oAppData = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
            cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
            return (oQuestionItem.getQuestion().Name);
        } catch (Exception ex) {
        }
        return("");
    }

	/**
	 * Writes a typed, picked or edited value into the selected question's result. A missing or
	 * INACTIVE result is replaced by a fresh one from CreateEmptyResult. The result is made ACTIVE
	 * and stamped with server time before the type-specific field is set. Afterwards the answer is
	 * flagged as updated, the list and menu are refreshed, and the failure and mandatory photo
	 * checks may open another screen.
	 */
	private void mSetTextualAnswer(String strAnswer) throws Exception {
		cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
		cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
		cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
		cQuestion oQuestion = oQuestionItem.getQuestion();
		cQuestionresult oQuestionResult = oQuestionItem.QuestionResult;
		if ((oQuestionResult == null) || (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)) {
			oQuestionResult = oQuestionItem.CreateEmptyResult(this);
		}
		oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
		oQuestionResult.Overriddencreatedon = cServerTime.Now(this);

		switch (oQuestion.Answertype) {
			case SCORE:
			case CONDITIONAlSCORE:
				// Score answers are not set through this method; the exception goes to the
				// caller's handler.
				throw new Exception("mSetTextualAnswer() SCORE not supported for this method");
			case NUMBER:
				try {
					// Values above 100000000000 are rejected and the answer is left unchanged
					if (new BigDecimal(strAnswer).compareTo(new BigDecimal(100000000000L)) == 1) {
						cApplicationData.ShowToast(this, getString(R.string.frmquestionset_number_answer_max_error));
						break;
					} else {
						oQuestionResult.Numberanswer = new BigDecimal(strAnswer);
					}
				} catch (NumberFormatException e) {
					// Text that is not a number, such as "12a" or an empty string, stores 0 while
					// Textanswer keeps the raw text, which is what the inline box shows next time.
					oQuestionResult.Numberanswer = new BigDecimal(0);
				}
				oQuestionResult.Textanswer = strAnswer;
				break;
			case LONGTEXT:
			case TEXT:
				oQuestionResult.Textanswer = strAnswer;
				break;
			case DATE:
				// DATE text is the millisecond value that onDateSet produces.
				Date oParsedAnswer = new Date(Long.parseLong(strAnswer));
				oQuestionResult.Dateanswer = oParsedAnswer;
				break;
			default:
				break;
		}
		// Reassigning attaches a result newly made by CreateEmptyResult to the item.
		oQuestionItem.QuestionResult = oQuestionResult;
		mblnAnswerUpdated = true;
		marrQuestionItemAdapter.notifyDataSetChanged();
		supportInvalidateOptionsMenu();

		// Both checks run in turn after every textual answer.
		mCheckAndShowFailureScreen();
		mCheckMandatoryPhoto(true);
	}

	private boolean getShowBarcodeScanButton(Context oContext) {
		// The scan action's state comes straight from the barcode scan button setting.
		return cSyncAgentSettings.getShowBarcodeScanButton(oContext.getApplicationContext());
	}

	/**
	 * Before a full save, checks that each answered question for which IsNA is false has its
	 * required note and photo. The first failing question gets its index selected and ErrorMessage
	 * set, which BackgroundTaskResult shows, and false stops the save.
	 */
	private boolean mValidateNoteAndPhoto_InBackground() throws Exception {
		cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
		cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
		// intIndex counts every item, headings and unanswered ones included, so SelectedIndex is
		// the failing question's index into Questions.
		int intIndex = -1;

		for (cQuestionItem item : oSession.getSelectedQuestionSetResult().Questions) {
			intIndex++;
			if (item.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
				continue;
			}
			if (item.IsAnswered() && !item.IsNA()) {
				cQuestion question = item.getQuestion();

				String strNote = item.getNote();
				// The photo path uses getPhotoTempFileName exactly as returned.
				String strPhotoPath = oAppData.getTempPhotoFolderPath() + File.separator + item.getPhotoTempFileName();

				// A missing note is reported before a missing photo for the same question.
				if ((question.Attachnote == cQuestion.eAttachnoteEnumerator.YES) && (TextUtils.isEmpty(strNote))) {
					this.ErrorMessage = "Cannot proceed due to a question missing a note. Question: " + question.Name;

					oSession.getSelectedQuestionSetResult().SelectedIndex = intIndex;

					return false;
				} else if ((question.Attachphoto == cQuestion.eAttachphotoEnumerator.YES) && (!TextUtils.isEmpty(strPhotoPath)) && (!new File(strPhotoPath).exists())) {
					this.ErrorMessage = "Cannot proceed due to a question missing a photo. Question: " + question.Name;

					oSession.getSelectedQuestionSetResult().SelectedIndex = intIndex;

					return false;
				}
			}
		}
		return true;
	}

	protected void mShowKeyboardForAnswer() {
		// Focus goes to the inline box first, so the soft keyboard opens for it.
		txtTextualAnswer.requestFocus();
		InputMethodManager oIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		oIMM.showSoftInput(txtTextualAnswer, 0);
	}

	private void hideKeyboard() {
		InputMethodManager oIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the inline box's window token to close whatever keyboard the window shows.
		oIMM.hideSoftInputFromWindow(txtTextualAnswer.getWindowToken(), 0);
	}

	/**
	 * Builds a tabbed dialog with operator, location and confidential information. Each tab button
	 * swaps the message text and marks itself with underline and bold while clearing that mark on
	 * the other tabs. The operator tab is marked first, and its text is also shown when it is not
	 * empty.
	 */
	private void mShowOperatorInfoAlert(String strOperatorInfoMessage)
	{
		oOperatorInfoAlert = new Dialog(this);
		oOperatorInfoAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		oOperatorInfoAlert.setContentView(R.layout.custom_alert_operatorinfo);
		oOperatorInfoAlert.setCancelable(true);
		oOperatorInfoAlert.setCanceledOnTouchOutside(true);

		final TextView lblMessage = (TextView) oOperatorInfoAlert.findViewById(R.id.customalert_operinfo_message);
		final Button btnOpInfoTitle = (Button) oOperatorInfoAlert.findViewById(R.id.customalert_operinfo_title);
		final Button btnLocInfoTitle = (Button) oOperatorInfoAlert.findViewById(R.id.customalert_locinfo_title);
		final Button btnConfidentialInfoTitle = (Button) oOperatorInfoAlert.findViewById(R.id.customalert_confidentialinfo_title);

		// The location tab is always shown; the confidential tab only when a confidential note and
		// its owning location are known.
		btnLocInfoTitle.setVisibility(View.VISIBLE);

		// Show the confidential tab only when a location has confidential info
		if (mstrConfLocId != null && (!TextUtils.isEmpty(mstrLocConfInfo))) {
			btnConfidentialInfoTitle.setVisibility(View.VISIBLE);
		} else {
			btnConfidentialInfoTitle.setVisibility(View.GONE);
		}

        boolean blnWebServiceVersion_19_2_orAbove = cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(getApplicationContext());

		final cCustomLinkMovementMethod moLinkMovementMethod = new cCustomLinkMovementMethod();
		String[] arrOperatorInfo;

        String strOperatorInfoMessageTidy = strOperatorInfoMessage;
        String strLocInfoTidy = mstrLocInfo;

        // When the marker "</STCRM_INFO>" splits the text, only the second piece is kept; for
        // example "head</STCRM_INFO>body" shows "body". Text without the marker is shown whole.
        if(!TextUtils.isEmpty(strOperatorInfoMessage)){
            arrOperatorInfo = strOperatorInfoMessage.split("</STCRM_INFO>");
            if(arrOperatorInfo != null){
                if(arrOperatorInfo.length > 1){
                    strOperatorInfoMessageTidy = arrOperatorInfo[1];
                }
            }
        }

        if(strOperatorInfoMessageTidy == null){
            strOperatorInfoMessageTidy = "";
        }

        // On 19.2 or later web services the site operator instructions follow the operator text
        // after a blank line.
        if (blnWebServiceVersion_19_2_orAbove && (!TextUtils.isEmpty(mstrLocSiteInfo))){
            strOperatorInfoMessageTidy += "\n\n" +  mstrLocSiteInfo;
        }

		if (!TextUtils.isEmpty(strOperatorInfoMessageTidy)) {
			// Links in the text are made clickable by the custom movement method.
			lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(strOperatorInfoMessageTidy));
			lblMessage.setMovementMethod(moLinkMovementMethod);
		}

		final String finalLocInfo = strLocInfoTidy;
		final String finalOpInfo = strOperatorInfoMessageTidy;

		String strConfidentialInfoTidy = "";

		// The confidential text is decrypted once, when the dialog is built. A decrypt failure is
		// logged and leaves the tab empty.
		if (mstrConfLocId != null && (!TextUtils.isEmpty(mstrLocConfInfo))){
			if (!TextUtils.isEmpty(mstrLocConfInfo)) {
				XCrypto oCrypto = new XCrypto();
				try {
					strConfidentialInfoTidy =  oCrypto.decrypt(mstrLocConfInfo, true);
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "[xCrypto.decrypt]", this, e);
					strConfidentialInfoTidy = "";
				}
			}
		}

		final String finalConfidentialInfo = strConfidentialInfoTidy;

		btnOpInfoTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (finalOpInfo != null) {
						lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalOpInfo));
						lblMessage.setMovementMethod(moLinkMovementMethod);
					} else {
						lblMessage.setText("No Operator Information Available");
					}

					btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
					btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
					btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mShowOperatorInfoAlert", FrmQuestionSetActivity.this, e);
				}
			}
		});

		btnLocInfoTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (finalLocInfo != null) {
						lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalLocInfo));
						lblMessage.setMovementMethod(moLinkMovementMethod);
					} else {
						lblMessage.setText("No Location Information Available");
					}

					btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
					btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
					btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mShowOperatorInfoAlert", FrmQuestionSetActivity.this, e);
				}
			}
		});

		btnConfidentialInfoTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (finalConfidentialInfo != null) {
						lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalConfidentialInfo));
						lblMessage.setMovementMethod(moLinkMovementMethod);

						// Record View in Confidential History
						cConfidentialHistory oConfidentialHistory = new cConfidentialHistory();
						// Each tap on the confidential tab saves a new "View" history record for
						// mstrConfLocId, holding the user, the device when known and the server
						// time.
						oConfidentialHistory.UserId = cApplicationData.sharedApplicationData(getApplicationContext()).getUserId();
						cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
						if (oMobileDevice != null) {
							oConfidentialHistory.MobileDeviceId = oMobileDevice.getMobiledeviceid();
						}
						oConfidentialHistory.LocationId = mstrConfLocId;
						oConfidentialHistory.Details = "Viewed through Servicetrac mobile app: Question Set Page";
						oConfidentialHistory.Name = "View";
						oConfidentialHistory.Overriddencreatedon = cServerTime.Now(getApplicationContext());
						oConfidentialHistory.Save(getApplicationContext());
					} else {
						lblMessage.setText("No Confidential Information Available");
					}

					btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
					btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
					btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mShowOperatorInfoAlert", FrmQuestionSetActivity.this, e);
				}
			}
		});

		// Marks the operator tab as the current one before the dialog appears.
		btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

		oOperatorInfoAlert.show();
	}

	/**
	 * Returns the location's note from query_location_note, or an empty string when there is none
	 * or the query fails. When the contact info setting is on, the contact information column is
	 * appended under a "Contact Information:" heading; if that column is empty, the contact info
	 * that mGetConfidentialNote finds is used instead.
	 */
	private String mGetLocationNote(UUID UUIDCurrentLocId) {
		Cursor oLocNoteCursor = null;
		String strNote = "";
		String CurrentLocID = UUIDCurrentLocId.toString();
		try {
			String[] oArrNoteParameters = { CurrentLocID };
			oLocNoteCursor = cDatabaseManager.getInstance().query("query_location_note", null, null, oArrNoteParameters, null,  getApplicationContext());
			if (oLocNoteCursor != null){
				if(oLocNoteCursor.getCount() > 0){
					oLocNoteCursor.moveToFirst();
					if (oLocNoteCursor != null) {
						strNote = oLocNoteCursor.getString(oLocNoteCursor.getColumnIndex("inno_note"));
						if(strNote == null){
							strNote = "";
						}

						if (cSyncAgentSettings.getShowLocationContactInfo(getApplicationContext())) {
							String contactInfo = oLocNoteCursor.getString(oLocNoteCursor.getColumnIndex("inno_contactinformation")) ;
							if (TextUtils.isEmpty(contactInfo)) {
								contactInfo = mGetConfidentialNote(UUIDCurrentLocId, false, true);
							}
							if (!TextUtils.isEmpty(contactInfo)){
								strNote = strNote + ("\n\nContact Information:\n" + contactInfo);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			if (oLocNoteCursor != null) {
				oLocNoteCursor.close();
			}
		}
		return strNote;
	}

    /**
     * Reads one text for the location or its ancestors, on 19.1 or later web services only; other
     * versions get an empty string. getSiteOperatorInfo wins over getContactInfo, and with both
     * false the confidential note is read. The arguments are the location id followed by the
     * ancestors' internal paths, root first, and only the first row is used.
     */
    private String mGetConfidentialNote(UUID UUIDCurrentLocId, boolean getSiteOperatorInfo, boolean getContactInfo){
        String strNote = "";
        UUID locId = null;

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
                if (oCursor != null && oCursor.getCount() > 0) {
                    oCursor.moveToFirst();
                    // The column is chosen with the same precedence as the query name, and the
                    // row's location id is read as well.
                    int iConfColIndex = oCursor.getColumnIndex("inno_confidential");
                    if(getSiteOperatorInfo){
                        iConfColIndex = oCursor.getColumnIndex("inno_siteoperatorinstructions");
                    }
                    else if (getContactInfo) {
                        iConfColIndex = oCursor.getColumnIndex("inno_contactinformation");
                    }
                    int iLocIdColIndex = oCursor.getColumnIndex("inno_locationid");
                    strNote = oCursor.getString(iConfColIndex);
                    locId = UUID.fromString(oCursor.getString(iLocIdColIndex));
                }
            } catch (Exception e) {}
            finally {
                if(oCursor != null){
                    oCursor.close();
                }
            }
        }
        // Only a confidential note lookup that found text and a location id sets mstrConfLocId,
        // which the operator info dialog needs before it offers the confidential tab.
        if(!getSiteOperatorInfo && !getContactInfo){
            if(!TextUtils.isEmpty(strNote) && locId != null){
                mstrConfLocId = locId;
            }
        }
        return strNote;
    }

    /**
     * Returns the internal paths of a location's ancestors, root first, without the location's own
     * path. For example C with parent B, whose parent A has an empty parent, gives [A, B]. A null
     * or unknown location gives an empty list.
     */
    private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception{
        ArrayList<String> intPathList = new ArrayList<String>();
        if(oLocationId == null){
            return intPathList;
        }
        cLocation currentLoc = cLocation.Load(oLocationId, oContext);
        if(currentLoc == null ){
            return intPathList;
        }
        // The walk stops at a null or empty parent id, or at a parent that fails to load.
        while(currentLoc != null && currentLoc.Parent != null && !currentLoc.Parent.equals(aDatabaseTable.kEMPTY_UUID)){
            currentLoc = cLocation.Load(currentLoc.Parent, oContext);
            if(currentLoc != null){
                // Inserting at index 0 puts each higher ancestor in front of the ones found before
                // it.
                intPathList.add(0, currentLoc.Internalpath);
            }
        }
        return intPathList;
    }

    public void btnOpInfoClose_click(View oView){
        // Cancels the operator info dialog when one has been built.
        if(oOperatorInfoAlert != null)
            oOperatorInfoAlert.cancel();
    }

    /**
     * Configures the shared moCustomAlert for one prompt tag and shows it; an unknown tag returns
     * without showing. The button listeners read moCustomAlert_Tag, so it is set first. Errors are
     * ignored, and the prompt then does not appear.
     */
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
            // For a draft result, the discard button and its warning are added to the cancel and
            // must-save prompts. The delete-draft prompt hides them because it is itself the
            // confirmation.
            if(isTempQuestionSetResult && moCustomAlert_Tag != kPOPOVER_SAVE_INCOMPLETE_TAG && moCustomAlert_Tag != kPOPOVER_DELETE_DRAFT){
                deleteDraftBtn.setVisibility(View.VISIBLE);
                textViewExtraMessage.setVisibility(View.VISIBLE);
                String deleteDraft_message = "The discard draft action cannot be undone.";
                textViewExtraMessage.setText(deleteDraft_message);
            }

            switch (moCustomAlert_Tag) {
                case kPOPOVER_CANCEL_AUDIT_TAG:
                    txtAlertMessage.setText(R.string.qstsetreslt_page_confirmation_cancel);
                    btnPostive.setText(R.string.yes_label);
                    btnNegative.setText(R.string.no_label);
                    break;
                case kPOPOVER_SAVE_INCOMPLETE_TAG:
                    txtAlertMessage.setText(R.string.qstsetreslt_page_confirmations_save_incomplete);
                    btnPostive.setText(R.string.yes_label);
                    btnNegative.setText(R.string.no_label);
                    break;
                case kPOPOVER_MUST_SAVE_AUDIT_TAG:
                    txtAlertMessage.setText(R.string.audit_mandatory_dialog);
                    btnPostive.setText(R.string.customalert_Ok);

                    // In TASKUPDATE_CASE mode the must-save prompt offers only OK; in other modes
                    // its second button exits without saving.
                    if (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE) {
                        btnNegative.setVisibility(View.GONE);
                    } else {
                        btnNegative.setText(R.string.frmaudithome_exit);
                    }
                    break;
                case kPOPOVER_DELETE_DRAFT:
                    txtAlertMessage.setText("The discard draft action cannot be undone. Are you sure you want to continue?");
                    btnPostive.setText(R.string.yes_label);
                    btnNegative.setText(R.string.no_label);
                    deleteDraftBtn.setVisibility(View.GONE);
                    textViewExtraMessage.setVisibility(View.GONE);
                    break;
                default:
                    return;
            }

            moCustomAlert.show();

        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the mandatory answer toast once when any non-heading question is mandatory, whether or
     * not it is answered yet.
     */
    protected void mShowMandatoryToast() throws Exception {
        try {
            cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            if (oSession != null) {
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
     * The session is not consulted; only the barcode scan button setting decides.
     */
    private boolean mCanScanQuestionSetBarCode(cAuditSessionWrapper oSession) {
        return getShowBarcodeScanButton(getApplicationContext());
    }

    /**
     * Returns true when at least one non-heading question of the selected result is answered. For
     * a draft it also requires an answer change since the last save and a result that is not yet
     * fully saved in the database. A missing session or result, or any error, gives false.
     */
    private boolean mCanSaveQuestionSet(boolean checkingCanSaveDraft) {
        try {
            cAuditSessionWrapper session = cApplicationData.sharedApplicationData(this)
                    .getCurrentAuditSession(getApplicationContext());
            if (session == null
                    || session.getSelectedQuestionSetResult() == null) {
                return false;
            }

            if (checkingCanSaveDraft) {
                if (!mblnAnswerUpdated) {
                    return false;
                }
                if (!checkCanSaveDraft(session)) {
                    return false;
                }
            }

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

    /**
     * Decides whether access denied is offered. It needs the access denied setting and an
     * inspection item of type NORMAL_ALS, TASKUPDATE_CASE or TASKUPDATE_SA_DIRECT. It is refused
     * when the selected result already belongs to the access denied question set, and otherwise
     * follows checkCanSaveDraft.
     */
    private boolean mCanDoAccessDenied(cInspectionItem oInspectionItem) {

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
            if (oSession == null) {
                // With no session the item stays enabled.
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

                // The first row of query_accessdeniedqs gives that question set's id, which is
                // compared with the selected result's question set id.
                if (oAdhoc.getLocalId().equals(oSession.getSelectedQuestionSetResult().Questionsetresult_questionsetid)) {
                    return false;
                }
            }
            return checkCanSaveDraft(oSession);
        } catch (Exception ex) {
            Exception e = ex;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mCanDoAccessDenied()", this, e);
            // An error enables the item rather than hiding it.
            return true;
        } finally {
            if (oAccessCursor != null) {
                oAccessCursor.close();
            }
        }
    }

    /**
     * True while the selected result is not fully saved in the database. A null session is fetched
     * again, and a lookup failure gives false.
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
            return !oSession.isQsrFullySavedInDb(oSession.getSelectedQuestionSetResult().getQuestionsetresultid());
        } else {
            return false;
        }
    }

    /**
     * Dims a disabled item's icon to alpha 70 of 255 and restores 255 when enabled. mutate() gives
     * the item its own drawable state, so other users of the same icon resource keep their alpha.
     * A null item is skipped.
     */
    private void mSetActionButtonEnabled(MenuItem mnuAction, boolean blnEnabled) {
        if (mnuAction != null) {
            if (blnEnabled) {
                mnuAction.getIcon().mutate().setAlpha(255);
                mnuAction.setEnabled(true);
            } else {
                mnuAction.getIcon().mutate().setAlpha(70);
                mnuAction.setEnabled(false);
            }
        }
    }

    /**
     * Opens the failure list when the selected question already has failure results; otherwise it
     * clears the static fields of FrmFailureActivity and opens a blank failure screen.
     */
    private void mGoToFailureScreen() {
        try {
            cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
            cQuestionItem oQuestionItem = oSession.getSelectedQuestion();

            if (oQuestionItem.FailureResults != null && oQuestionItem.FailureResults.size() > 0) {
                Intent oIntent = new Intent(this, FrmFailureListActivity.class);
                startActivityForResult(oIntent, kACTIVITY_FAILURELIST);
            } else {
                FrmFailureActivity.SelectedReason = null;
                FrmFailureActivity.LocationInfo = null;
                FrmFailureActivity.SelectedTeam = null;
                FrmFailureActivity.FailureResult = null;

                Intent oIntent = new Intent(this, FrmFailureActivity.class);
                startActivityForResult(oIntent, kACTIVITY_FAILURE);
            }
        } catch (Exception ex) {
            Exception e = ex;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mGoToFailureScreen()", this, e);
        }
    }

    /**
     * Writes the selected question set result, its question results, failures, incidents,
     * attachments and the audit session in one database transaction, as a draft when isDraft is
     * true and as a finished result otherwise. It returns true only after the transaction is
     * marked successful; an exception or early return leaves success false with ErrorMessage for
     * the caller. A draft now saved in full (isSavingDraftAsInstance) goes to the draft operation
     * queue, a plain draft skips the queue and a full save uses Save.
     */
    private boolean mAuditResultsSave_InBackground(final boolean isDraft) throws Exception {
        boolean success = false;
        boolean isSavingDraftAsInstance = false;
        // Cleared at the start, so even a failed save needs a new change before onPause saves a
        // draft again.
        mblnAnswerUpdated = false;
        ErrorMessage = "";
        // endTransaction in finally runs on every path, including the early returns below.
        cDatabaseManager.getInstance().beginTransaction(getApplicationContext());
        Cursor oCursor = null;
        try {
            cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());

            final cAudit oQuestionSetResult = oAuditSession.getSelectedQuestionSetResult();
            if (oQuestionSetResult == null) {
                ErrorMessage = getString(R.string.frmquestionset_result_empty);
                return false;
            }

            // Results that continue a previous result skip the note and photo check.
            if (!isDraft && oQuestionSetResult.Questionsetresult_previousqsrid == null) {
                final boolean ret = mValidateNoteAndPhoto_InBackground();
                if (!ret) {
                    return ret;
                }
            }

            // A result that was a draft and is now saved in full becomes isSavingDraftAsInstance;
            // Istemp then takes the value of isDraft for this save.
            if (oQuestionSetResult.Istemp != null) {
                if (oQuestionSetResult.Istemp && !isDraft) {
                    isSavingDraftAsInstance = true;
                }
            }
            oQuestionSetResult.Istemp = isDraft;

            boolean checkForDraftName = false;
            // A session with no name, or still named with the draft title, needs its proper name,
            // which is worked out further down.
            if (TextUtils.isEmpty(oAuditSession.Name) || oAuditSession.Name.equals(getString(R.string.DraftQsrStartedTitle))) {
                checkForDraftName = true;
            }

            boolean blnAddToOperationQueue = true;
            // blnAddToOperationQueue ends true only when the session is saved into the draft
            // operation queue here. The final session save at the end reads it, so that queued
            // save is not repeated.
            if (oAuditSession.checkIfAuditSessionStarted(getApplicationContext()) && !checkForDraftName) {
                blnAddToOperationQueue = false;
            } else {
                // Worked cases: a started session with a proper name skips this block. A new full
                // save with a real name uses Save, and a draft uses SaveWithoutOperationQueue. A
                // draft becoming a full result, or a full save still carrying the draft title, is
                // queued.
                if (!isSavingDraftAsInstance && (!checkForDraftName || isDraft)) {
                    if (isDraft) {
                        oAuditSession.SaveWithoutOperationQueue(getApplicationContext());
                    } else {
                        oAuditSession.Save(getApplicationContext());
                    }
                    blnAddToOperationQueue = false;
                } else {
                    oAuditSession.SaveAndAddDraftToOperationQueue(getApplicationContext());
                }

                oAppData.saveCurrentSessionIds(getApplicationContext());
            }

            cAuditlocationscheduleItem localoAuditLocationSchedule = null;
            // Auditdue comes from the linked audit location schedule's next audit date when the
            // result has one.
            if (!cApplicationData.IsEmptyUUID(oQuestionSetResult.Auditlocationschedule))
                localoAuditLocationSchedule = cAuditlocationscheduleItem.Load(oQuestionSetResult.Auditlocationschedule, getApplicationContext());
            if (localoAuditLocationSchedule != null) {
                oQuestionSetResult.Auditdue = localoAuditLocationSchedule.Nextauditdate;
            }

            // The scanned tag is applied only when both scanned ids are set and the scanned
            // location is the result's location. On a full save, a pending location scan log
            // without a session gets the session id, is saved and is then released from the
            // session.
            if (!cApplicationData.IsEmptyUUID(oAuditSession.getScanned_LocationId()) && !cApplicationData.IsEmptyUUID(oAuditSession.getScanned_TagId())) {
                if (oAuditSession.getScanned_LocationId().equals(oQuestionSetResult.Questionsetresult_locationid)) {
                    oQuestionSetResult.Questionsetresult_tagid = oAuditSession.getScanned_TagId();
                    if (!isDraft) {
                        cScanauditlog locationScanLog = oAuditSession.getLocationScanAuditLog();
                        if (locationScanLog != null && cApplicationData.IsEmptyUUID(locationScanLog.Auditsessionid)) {
                            locationScanLog.Auditsessionid = oAuditSession.getAuditsessionid();
                            locationScanLog.Save(getApplicationContext());
                            oAuditSession.setLocationScanAuditLog(null);
                        }
                    }
                }
            }

            if (qsOpenedOn != null) {
                Date now = cServerTime.Now(getApplicationContext());
                // Example: opened at 10:00:00 and saved at 10:02:30 adds 150 seconds, while a
                // negative gap adds 0. qsOpenedOn restarts, so the next save counts only the time
                // after this one.
                long diff = now.getTime() - qsOpenedOn.getTime();
                long seconds = diff / 1000;

                if (seconds < 0)
                    seconds = 0;

                qsOpenedOn = cServerTime.Now(getApplicationContext());

                try {
                    if (oQuestionSetResult.Questionsetresult_duration != null) {
                        oQuestionSetResult.Questionsetresult_duration += safeLongToInt(seconds);
                    } else {
                        oQuestionSetResult.Questionsetresult_duration = safeLongToInt(seconds);
                    }
                } catch (Exception e) {
                    // the duration is left unchanged
                }
            }

            // The result is written now, before its children, and written again near the end once
            // scores, sample period and names are settled.
            if (isSavingDraftAsInstance) {
                oQuestionSetResult.SaveAndAddDraftToOperationQueue(getApplicationContext());
            } else if (isDraft) {
                oQuestionSetResult.SaveWithoutOperationQueue(getApplicationContext());
            } else {
                oQuestionSetResult.Save(getApplicationContext());
            }

            // A full save logs the fix for the result save event, when GPS capture applies on a
            // 15.02 or later web service.
            if (!isDraft && (moLocation != null && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))) {
                cGeocoordlog oGeoCoordLog = new cGeocoordlog();
                oGeoCoordLog.Lat = new BigDecimal(moLocation.getLatitude());
                oGeoCoordLog.Long = new BigDecimal(moLocation.getLongitude());
                cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                if (oMobileDevice != null) {
                    oGeoCoordLog.Mobiledeviceid = oMobileDevice.getMobiledeviceid();
                }
                oGeoCoordLog.Mobileuserid = oAppData.getUserId();
                oGeoCoordLog.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                oGeoCoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.QUESTIONSETRESULTSAVE;
                oGeoCoordLog.Questionsetresultid = oQuestionSetResult.getLocalId();
                if (oAuditSession.isSaved())
                    oGeoCoordLog.Auditsessionid = oAuditSession.getAuditsessionid();
                oGeoCoordLog.Save(getApplicationContext());
            }

            // Scores start again from zero and are summed below from the question results, so
            // repeated saves do not add up.
            oQuestionSetResult.Percentage = new BigDecimal(0);
            oQuestionSetResult.Maximumscore = new BigDecimal(0);
            oQuestionSetResult.Actualscore = new BigDecimal(0);

            if (!isDraft) {
                // Each question refreshes its own scores first; drafts skip this and keep zero
                // totals.
                for (cQuestionItem oQuestionItem : oQuestionSetResult.Questions) {
                    oQuestionItem.UpdateScores();
                }
            }

            // deactivate stored question results that have been replaced, together with the
            // results of the questions reached through a conditional answer that no longer applies
            for (cQuestionItem oQuestionItem : oQuestionSetResult.Questions) {
                // Headings hold no stored results to retire.
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    continue;
                }

                ArrayList<cQuestionresult> lstQuestionResultsToSave = new ArrayList<>();
                // Loads every stored result of this question within this question set result.
                oCursor = cDatabaseManager.getInstance().query("inno_questionresult", null, "inno_question=? AND inno_questionresult_questionsetresulid=?",
                        new String[]{oQuestionItem.getQuestion().getLocalId().toString(), oQuestionSetResult.getLocalId().toString()}, null, getApplicationContext());
                if (oCursor != null && oCursor.getCount() > 0) {
                    oCursor.moveToFirst();
                    while (!oCursor.isAfterLast()) {
                        cQuestionresult oStoredQuestionResult = new cQuestionresult(oCursor);
                        // A stored result that is not already INACTIVE is retired when it is a
                        // different record from the item's current result, or when it is the same
                        // record but the item's result has since been set INACTIVE.
                        if (oStoredQuestionResult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE
                                && (!oQuestionItem.QuestionResult.getQuestionresultid().equals(oStoredQuestionResult.getQuestionresultid())
                                || oStoredQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE
                                && oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)) {
                            oStoredQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                            lstQuestionResultsToSave.add(oStoredQuestionResult);

                            // For a retired conditional score result, the answer it held is found
                            // by name, and the questions that answer led to lose their ACTIVE
                            // results.
                            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                                cAnswer oStoredAnswer = null;
                                for (cAnswer oAnswer : oQuestionItem.getAnswerList()) {
                                    if (oAnswer.Name.equals(oStoredQuestionResult.Textanswer)) {
                                        oStoredAnswer = oAnswer;
                                        break;
                                    }
                                }

                                for (cQuestionItem oGoToQuestionItem : LoadGoToQuestionForConditionalQuestion(getApplicationContext(), oQuestionItem, oQuestionSetResult, oStoredAnswer)) {
                                    if (oGoToQuestionItem.getQuestion().HasResult && oGoToQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                        oGoToQuestionItem.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                                        lstQuestionResultsToSave.add(oGoToQuestionItem.QuestionResult);
                                    }
                                }
                            }
                        } else if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE
                                && oStoredQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                            for (cAnswer oAnswer : oQuestionItem.getAnswerList()) {
                                if (!oAnswer.Name.equals(oQuestionItem.QuestionResult.Textanswer)) {
                                    for (cQuestionItem oGoToQuestionItem : LoadGoToQuestionForConditionalQuestion(getApplicationContext(), oQuestionItem, oQuestionSetResult, oAnswer)) {
                                        if (oGoToQuestionItem.getQuestion().HasResult && oGoToQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                            oGoToQuestionItem.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                                            lstQuestionResultsToSave.add(oGoToQuestionItem.QuestionResult);
                                        }
                                    }
                                }
                            }
                        }
                        oCursor.moveToNext();
                    }
                    oCursor.close();
                    oCursor = null;
                } else {
                    // With no stored result at all, an item that has a default result is marked as
                    // cleared by the user.
                    if (oQuestionItem.hasDefaultResult()) {
                        oQuestionItem.setIsDefaultClearedByUser(getApplicationContext(), true);
                    }
                }
                if (oCursor != null) {
                    oCursor.close();
                    oCursor = null;
                }

                // Retired results are written in the mode of this save, a draft becoming a full
                // result keeping only active rows in the queue.
                for (cQuestionresult oQuestionResultToSave : lstQuestionResultsToSave) {
                    if (isSavingDraftAsInstance) {
                        if (oQuestionResultToSave.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE) {
                            oQuestionResultToSave.SaveAndAddDraftToOperationQueue(getApplicationContext());
                        } else {
                            oQuestionResultToSave.SaveWithoutOperationQueue(getApplicationContext());
                        }
                    } else if (isDraft) {
                        oQuestionResultToSave.SaveWithoutOperationQueue(getApplicationContext());
                    } else {
                        oQuestionResultToSave.Save(getApplicationContext());
                    }
                    // Each retired result also retires its failures and cancels their incidents.
                    DeactivateFailures(oQuestionResultToSave, isDraft, isSavingDraftAsInstance);
                }
            }

            final List<cQuestionItem> questionItems = oQuestionSetResult.Questions;

            // This pass saves what the user entered. Headings store their N/A check state,
            // unanswered questions are skipped, and each answered question saves its result,
            // failures, note and photo attachments.
            for (cQuestionItem oQuestionItem : questionItems) {
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    oQuestionItem.setIsDefaultClearedByUser(getApplicationContext(), oQuestionItem.isChecked);
                    continue;
                }

                if (!oQuestionItem.IsAnswered()) {
                    continue;
                }

                if (!isDraft) {
                    oQuestionItem.QuestionResult.Group = oQuestionItem.getQuestion().Group;

                    // Only score and conditional score questions for which IsNA is false add to
                    // the totals; for example results of 3 of 5 and 4 of 5 give an actual score of
                    // 7 and a maximum of 10.
                    if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                        if (!oQuestionItem.IsNA()) {
                            if (oQuestionItem.QuestionResult.Maximumscore != null) {
                                if (oQuestionSetResult.Maximumscore != null)
                                    oQuestionSetResult.Maximumscore = oQuestionSetResult.Maximumscore.add(oQuestionItem.QuestionResult.Maximumscore);
                            }

                            if (oQuestionItem.QuestionResult.Actualscore != null) {
                                if (oQuestionSetResult.Actualscore != null)
                                    oQuestionSetResult.Actualscore = oQuestionSetResult.Actualscore.add(oQuestionItem.QuestionResult.Actualscore);
                            }
                        }
                    }
                }

                if (isSavingDraftAsInstance) {
                    oQuestionItem.QuestionResult.SaveAndAddDraftToOperationQueue(getApplicationContext());
                } else if (isDraft) {
                    oQuestionItem.QuestionResult.SaveWithoutOperationQueue(getApplicationContext());
                } else {
                    oQuestionItem.QuestionResult.Save(getApplicationContext());
                }

                // Failures are saved when there is no selected answer or its Failurerequired is
                // anything but NO. For answers set to NO, a full save retires the stored failures
                // instead.
                if (oQuestionItem.getSelectedAnswer() == null || oQuestionItem.getSelectedAnswer().Failurerequired != cAnswer.eFailurerequiredEnumerator.NO) {
                    for (cFailureResultItem oFailureResult : oQuestionItem.FailureResults) {
                        // Each failure is linked to the question result's local id before it is
                        // written.
                        oFailureResult.Failureresult_questionresultid = oQuestionItem.QuestionResult.getLocalId();

                        if (isSavingDraftAsInstance) {
                            if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE) {
                                oFailureResult.SaveAndAddDraftToOperationQueue(getApplicationContext());
                            } else {
                                oFailureResult.SaveWithoutOperationQueue(getApplicationContext());
                            }
                        } else if (isDraft) {
                            oFailureResult.SaveWithoutOperationQueue(getApplicationContext());
                        } else {
                            oFailureResult.Save(getApplicationContext());
                        }

                        // Incidents of a failure that is now inactive are cancelled right after
                        // the failure is saved.
                        CancelCaseOrJob(isDraft, isSavingDraftAsInstance, oFailureResult);

                        if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE) {
                            // Below web service 5.0, a failure without a case gets one created
                            // here from its case template.
                            if (oFailureResult.Case == null && !cSyncAgentSettings.isWebserviceVersion_05_00_orAbove(getApplicationContext())) {
                                cCasetemplate oCaseTemplate = null;
                                oCursor = cDatabaseManager.getInstance().query("AuditSaveCaseTemplate", null, null, new String[]{oFailureResult.Failureresult_failureid.toString()}, null, getApplicationContext());
                                if (oCursor != null && oCursor.getCount() > 0) {
                                    oCursor.moveToFirst();
                                    oCaseTemplate = new cCasetemplate(oCursor);
                                    oCursor.close();
                                    oCursor = null;
                                }
                                if (oCursor != null) {
                                    oCursor.close();
                                    oCursor = null;
                                }

                                if (oCaseTemplate != null) {
                                    oFailureResult.Case = cApplicationData.CreateCase(getApplicationContext(), oCaseTemplate, oQuestionItem.getLocationId(), oQuestionItem.getQuestion().Ownerid, oFailureResult.Failureresult_teamid, getString(R.string.casenameforfailure, oFailureResult.Failure), getString(R.string.casecreated_status), oFailureResult.getLocalId());
                                }
                            }

                            if (oFailureResult.Case != null) {
                                // Example title: failure "Leak", question "Taps" and location info
                                // "Room 2" give "Failure: Leak, Question: Taps, Location Info:
                                // Room 2".
                                oFailureResult.Case.Title = "Failure: " + oFailureResult.Failure + ", Question: " + oQuestionItem.getQuestion().Name;
                                if (!TextUtils.isEmpty(oFailureResult.Locationinfo)) {
                                    oFailureResult.Case.Title += (", Location Info: " + oFailureResult.Locationinfo);
                                }
                                oFailureResult.Case.Statussource = "D";

                                if (isSavingDraftAsInstance) {
                                    oFailureResult.Case.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                } else if (isDraft) {
                                    oFailureResult.Case.SaveWithoutOperationQueue(getApplicationContext());
                                } else {
                                    oFailureResult.Case.Save(getApplicationContext());
                                }

                                if (!isDraft && (moLocation != null && oFailureResult.Case != null && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))) {
                                    cGeocoordlog oGeoCoordLog = new cGeocoordlog();
                                    oGeoCoordLog.Lat = new BigDecimal(moLocation.getLatitude());
                                    oGeoCoordLog.Long = new BigDecimal(moLocation.getLongitude());
                                    cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                                    if (oMobileDevice != null) {
                                        oGeoCoordLog.Mobiledeviceid = oMobileDevice.getMobiledeviceid();
                                    }
                                    oGeoCoordLog.Mobileuserid = oAppData.getUserId();
                                    oGeoCoordLog.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                                    // The case status log is stamped three seconds after the
                                    // current server time; for example 12:00:00 becomes 12:00:03.
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(oGeoCoordLog.Overriddencreatedon);
                                    cal.add(Calendar.SECOND, 3);
                                    oGeoCoordLog.Overriddencreatedon = cal.getTime();
                                    oGeoCoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.CASESTATUSUPDATE;
                                    oGeoCoordLog.Questionsetresultid = oQuestionSetResult.getLocalId();
                                    if (oAuditSession.isSaved())
                                        oGeoCoordLog.Auditsessionid = oAuditSession.getAuditsessionid();
                                    oGeoCoordLog.Incidentid = oFailureResult.Case.getIncidentid();
                                    oGeoCoordLog.Save(getApplicationContext());
                                }
                            }

                            // photo attachment for the failure result
                            if (oAppData.getAttachmentsFolder().exists()) {
                                // A failure photo named from the session id and the failure id is
                                // attached once. An existing attachment row for the failure is
                                // renamed to the file's name; otherwise a new PHOTO attachment is
                                // created.
                                final File photoFile = oAppData.GetPhotoAttachementFile(oAuditSession.getAuditsessionid(), oFailureResult.getLocalId().toString());
                                if (photoFile.exists()) {
                                    String[] params = new String[]{oFailureResult.getLocalId().toString()};
                                    oCursor = cDatabaseManager.getInstance().query("attachments", null, "RelatedEntityID=?", params, null, getApplicationContext());
                                    if (oCursor != null && oCursor.getCount() > 0) {
                                        oCursor.moveToFirst();
                                        cAttachment oAttachment = new cAttachment();
                                        oAttachment.LoadFromCursor(oCursor);
                                        oAttachment.FileName = photoFile.getName();
                                        oAttachment.ServerFileName = photoFile.getName();
                                        if (isSavingDraftAsInstance) {
                                            oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                        } else if (isDraft) {
                                            oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                                        } else {
                                            oAttachment.Save(getApplicationContext());
                                        }
                                        oCursor.close();
                                        oCursor = null;
                                    } else {
                                        if (oCursor != null) {
                                            oCursor.close();
                                            oCursor = null;
                                        }

                                        cAttachment oAttachment = new cAttachment();
                                        oAttachment.FileName = photoFile.getName();
                                        oAttachment.ServerFileName = photoFile.getName();
                                        oAttachment.Type = cAttachment.eTypeEnumerator.PHOTO;
                                        oAttachment.MimeType = "image/jpg";
                                        oAttachment.DocBody = "";
                                        oAttachment.Subject = "Failure attachment";
                                        oAttachment.RelatedEntityID = oFailureResult.getLocalId();
                                        oAttachment.RelatedEntityLogicalName = "inno_failureresult";
                                        if (isSavingDraftAsInstance) {
                                            oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                        } else if (isDraft) {
                                            oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                                        } else {
                                            oAttachment.Save(getApplicationContext());
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (!isDraft) {
                        DeactivateFailures(oQuestionItem.QuestionResult, isDraft, isSavingDraftAsInstance);
                    }
                }

                // A note is stored as a NOTE attachment named after the attachment's local id plus
                // ".txt". An existing row is updated only when its body differs. When a draft
                // becomes a full result, a new attachment is created instead.
                final boolean hasNote = !TextUtils.isEmpty(oQuestionItem.getNote());
                if (hasNote) {
                    final String[] params = new String[]{oQuestionItem.QuestionResult.getLocalId().toString(), cAttachment.eTypeEnumerator.NOTE.getEnumIdAsString()};
                    oCursor = cDatabaseManager.getInstance().query("attachments", null, "RelatedEntityID=? AND Type=?", params, null, getApplicationContext());
                    if (oCursor != null && oCursor.getCount() > 0 && !isSavingDraftAsInstance) {
                        oCursor.moveToFirst();
                        cAttachment oAttachment = new cAttachment();
                        oAttachment.LoadFromCursor(oCursor);
                        oCursor.close();
                        oCursor = null;
                        if (!oAttachment.DocBody.equals(oQuestionItem.getNote())) {
                            oAttachment.DocBody = oQuestionItem.getNote();
                            oAttachment.FileName = oAttachment.getLocalId().toString() + ".txt";
                            oAttachment.ServerFileName = oAttachment.FileName;
                            if (isSavingDraftAsInstance) {
                                oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                            } else if (isDraft) {
                                oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                            } else {
                                oAttachment.Save(getApplicationContext());
                            }
                        }
                    } else {
                        if (oCursor != null) {
                            oCursor.close();
                            oCursor = null;
                        }

                        cAttachment oAttachment = new cAttachment();
                        oAttachment.FileName = oAttachment.getLocalId().toString() + ".txt";
                        oAttachment.ServerFileName = oAttachment.FileName;
                        oAttachment.Type = cAttachment.eTypeEnumerator.NOTE;
                        oAttachment.MimeType = "text/plain";
                        oAttachment.DocBody = oQuestionItem.getNote();
                        oAttachment.Subject = "Note attachment";
                        oAttachment.RelatedEntityID = oQuestionItem.QuestionResult.getLocalId();
                        oAttachment.RelatedEntityLogicalName = "inno_questionresult";
                        if (isSavingDraftAsInstance) {
                            oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                        } else if (isDraft) {
                            oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                        } else {
                            oAttachment.Save(getApplicationContext());
                        }
                    }
                }

                // Photos are attached only for ACTIVE results. Pass 0 handles the question's photo
                // file, with all underscores removed and base "photo_". For IMAGE and SIGNATURE
                // answers, the first character of Textanswer gives the image count n, and passes 1
                // to n handle images whose names carry i underscores, with base "image_" or
                // "signa_".
                if (oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                    int length = 0;
                    String baseString = "photo_";
                    String subject = "Photo attachment";
                    if ((oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.IMAGE || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) && !TextUtils.isEmpty(oQuestionItem.QuestionResult.Textanswer)) {
                        String photoLastNumberSeq = oQuestionItem.QuestionResult.Textanswer;
                        photoLastNumberSeq = photoLastNumberSeq.substring(0, 1);
                        // For example, a Textanswer starting with "2" makes the loop run for i =
                        // 0, 1 and 2.
                        length = Integer.parseInt(photoLastNumberSeq);
                    }

                    for (int i = 0; i < length + 1; i++) {
                        boolean blnAdd = false;

                        if (i == 0) {
                            blnAdd = false;
                        } else {
                            blnAdd = true;
                        }

                        String postfix = ".jpg";
                        if (blnAdd) {
                            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
                                baseString = "signa_";
                                subject = "Signature Attachment";
                            } else {
                                baseString = "image_";
                                subject = "Image Attachment";
                            }
                        }

                        int iIndex = 0;
                        if (blnAdd) {
                            iIndex = i - 1;
                        } else {
                            iIndex = i;
                        }

                        String strUnderscoreToAdd;
                        // Builds iIndex + 1 underscores from a char array of NUL characters; for
                        // example iIndex 2 gives "___".
                        strUnderscoreToAdd = new String(new char[iIndex + 1]).replace("\0", "_");

                        String strTempFileNameToCheck = oQuestionItem.getPhotoTempFileName().replace("_", strUnderscoreToAdd);
                        String strPhotoUniqueFileName = oQuestionItem.getPhotoUniqueFileName().replace("_", strUnderscoreToAdd);
                        if (!blnAdd) {
                            strTempFileNameToCheck = oQuestionItem.getPhotoTempFileName().replace("_", "");
                            strPhotoUniqueFileName = oQuestionItem.getPhotoUniqueFileName().replace("_", "");
                        }

                        File tempFileToCheck = new File(oAppData.getTempPhotoFolderPath() + File.separator + strTempFileNameToCheck);
                        File photoFile = new File(oAppData.getTempPhotoFolderPath() + File.separator + strPhotoUniqueFileName);

                        // The temp file is copied to the unique file name. A full save, or a draft
                        // becoming a full result, then deletes the temp file, while a plain draft
                        // keeps it.
                        if (tempFileToCheck.exists()) {
                            // copy photo from temp to the final result
                            cFile.copyFile(tempFileToCheck, photoFile);

                            if (!isDraft || isSavingDraftAsInstance) {
                                cFile.deleteRecursive(tempFileToCheck);
                            }

                            if (blnAdd) {
                                // The postfix tells the passes apart: pass 0 uses ".jpg" and pass
                                // i uses i underscores plus ".jpg", such as "__.jpg" for pass 2.
                                postfix = strUnderscoreToAdd + ".jpg";
                            }

                            // The LIKE pattern matches file names that end with the postfix. The
                            // backslash escapes the postfix's first character, so a leading
                            // underscore is matched literally rather than as a single-character
                            // wildcard.
                            oCursor = cDatabaseManager.getInstance().query("attachments",
                                    null,
                                    "RelatedEntityID=? AND Type=? AND FileName LIKE '%\\' || ? || '' ESCAPE '\\'",
                                    new String[]{oQuestionItem.QuestionResult.getLocalId().toString(), cAttachment.eTypeEnumerator.PHOTO.getEnumIdAsString(), postfix},
                                    null,
                                    getApplicationContext());
                            cAttachment oAttachment = null;

                            if (oCursor != null && oCursor.getCount() > 0) {
                                oCursor.moveToFirst();
                                oAttachment = new cAttachment();
                                oAttachment.LoadFromCursor(oCursor);
                                // An existing photo attachment is renamed to base, local id and
                                // postfix, so a re-save keeps the same record.
                                oAttachment.FileName = baseString + oAttachment.getLocalId().toString() + postfix;
                                oAttachment.ServerFileName = baseString + oAttachment.getLocalId().toString() + postfix;
                                if (isSavingDraftAsInstance) {
                                    oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                } else if (isDraft) {
                                    oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                                } else {
                                    oAttachment.Save(getApplicationContext());
                                }
                                oCursor.close();
                                oCursor = null;
                            } else {
                                if (oCursor != null) {
                                    oCursor.close();
                                    oCursor = null;
                                }

                                oAttachment = new cAttachment();
                                oAttachment.FileName = baseString + oAttachment.getLocalId().toString() + postfix;
                                oAttachment.ServerFileName = baseString + oAttachment.getLocalId().toString() + postfix;
                                oAttachment.Type = cAttachment.eTypeEnumerator.PHOTO;
                                oAttachment.MimeType = "image/jpg";
                                oAttachment.DocBody = "";
                                oAttachment.Subject = subject;
                                oAttachment.RelatedEntityID = oQuestionItem.QuestionResult.getLocalId();
                                oAttachment.RelatedEntityLogicalName = "inno_questionresult";
                                if (isSavingDraftAsInstance) {
                                    oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                } else if (isDraft) {
                                    oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                                } else {
                                    oAttachment.Save(getApplicationContext());
                                }
                            }

                            if (oAttachment != null) {
                                // The unique copy is then placed in the attachments folder under
                                // the attachment's file name.
                                cFile.copyFile(photoFile, new File(oAppData.getAttachmentsFolderPath() + File.separator + oAttachment.FileName));
                            }
                        } else {
                            // A pass with no temp file removes any unique copy left by an earlier
                            // save.
                            cFile.deleteRecursive(photoFile);
                        }
                    }
                }
            }

            if (!isDraft) {
                if (oQuestionSetResult.Maximumscore != null) {
                    // The percentage needs a maximum above zero; for example an actual score of 15
                    // of 20 gives 75, and a missing actual score gives 0.
                    if (oQuestionSetResult.Maximumscore.floatValue() > 0.0f) {
                        if (oQuestionSetResult.Actualscore != null)
                            oQuestionSetResult.Percentage = new BigDecimal((oQuestionSetResult.Actualscore.floatValue() / oQuestionSetResult.Maximumscore.floatValue()) * 100.0f);
                        else
                            oQuestionSetResult.Percentage = new BigDecimal(0);
                    }
                }

                oAuditSession.CalculateAuditSessionPercentage();
            }

            if (isDraft) {
                oQuestionSetResult.SaveWithoutOperationQueue(getApplicationContext());
            } else {
                // The first full save of a result from a scheduled location raises its sample
                // audit period's count while that period is below target, and the period id is
                // stored so a later save does not count again.
                if (cApplicationData.IsEmptyUUID(oQuestionSetResult.Questionsetresult_sampleauditperiodid) && localoAuditLocationSchedule != null && localoAuditLocationSchedule.SampleAuditPeriodid != null) {
                    cSampleAuditPeriod oSampleAuditPeriod = mGetSampleAuditPeriod(getApplicationContext(), localoAuditLocationSchedule.SampleAuditPeriodid);

                    if (oSampleAuditPeriod != null) {
                        oSampleAuditPeriod.AuditCount++;

                        oSampleAuditPeriod.SaveWithoutOperationQueue(getApplicationContext());
                    }

                    oQuestionSetResult.Questionsetresult_sampleauditperiodid = localoAuditLocationSchedule.SampleAuditPeriodid;
                }

                oQuestionSetResult.Save(getApplicationContext());
            }

            if (!isDraft) {
                if (localoAuditLocationSchedule != null) {
                    // The schedule records this save as its last audit. On 16.00 or later web
                    // services its frequency is set to 1.
                    localoAuditLocationSchedule.Lastauditdate = cServerTime.Now(getApplicationContext());

                    if (cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(getApplicationContext())) {
                        if (localoAuditLocationSchedule.Auditfrequency == null || localoAuditLocationSchedule.Auditfrequency != 1) {
                            localoAuditLocationSchedule.Auditfrequency = 1;
                        }
                    }

                    localoAuditLocationSchedule.Save(getApplicationContext());
                }

                if (oAuditSession.AuditMode == eAuditMode.NORMAL) {
                    // A NORMAL session without a "starting at" name is named from the schedule's
                    // path, from the result's location, or by count alone.
                    if (TextUtils.isEmpty(oAuditSession.Name) || !oAuditSession.Name.contains("starting at")) {
                        if (localoAuditLocationSchedule != null) {
                            String name = "";

                            oCursor = cDatabaseManager.getInstance().query("AuditSessionName", null, null, new String[]{localoAuditLocationSchedule.getLocalId().toString()}, null, getApplicationContext());
                            if (oCursor != null && oCursor.getCount() > 0) {
                                oCursor.moveToFirst();
                                int index = oCursor.getColumnIndex("inno_path");
                                name = oCursor.getString(index);
                                oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + " Question Set(s) starting at " + name;
                                oCursor.close();
                                oCursor = null;
                            }
                            if (oCursor != null) {
                                oCursor.close();
                                oCursor = null;
                            }
                        } else {
                            if (cApplicationData.IsEmptyUUID(oQuestionSetResult.Questionsetresult_locationid)) {
                                oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + " Question Set(s)";
                            } else {
                                cLocation oLocation = cLocation.Load(oQuestionSetResult.Questionsetresult_locationid, getApplicationContext());
                                oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + " Question Set(s)" + " starting at " + (oLocation != null ? oLocation.Path : "");
                            }
                        }
                    } else {
                        // A name that already has "starting at" only gets a new leading count; for
                        // example "2 Question Set(s) starting at Site A" with three results
                        // becomes "3 Question Set(s) starting at Site A".
                        String tempPath = oAuditSession.Name;
                        String findStr = " Question";
                        int firstIndex = tempPath.indexOf(findStr);
                        int lastIndex = tempPath.length();
                        if (firstIndex >= 0 && (firstIndex < tempPath.length() && lastIndex >= 0 && lastIndex <= tempPath.length() && lastIndex > firstIndex)) {
                            String endStr = tempPath.substring(firstIndex, lastIndex);
                            oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + endStr;
                        }
                    }
                } else if (oAuditSession.AuditMode == eAuditMode.TASKUPDATE_CASE || oAuditSession.AuditMode == eAuditMode.TASKUPDATE_SA) {
                    cTaskItem oTaskItem = cTaskItem.Load(getApplicationContext(), oAuditSession.CurrentTaskType, oAuditSession.CurrentTaskId);

                    if (oTaskItem != null) {
                        String sCase = "Case";
                        if (oTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                            cLocation oLocation = cLocation.Load(oTaskItem.getIncident().Location, getApplicationContext());

                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                                sCase = "Reactive Job";
                            }

                            // Case sessions are named without a count, for example "Question Set
                            // for Reactive Job starting at Site A" on 18.1 or later web services.
                            // The incident then records this session's id.
                            oAuditSession.Name = "Question Set for " + sCase + " starting at " + (oLocation != null ? oLocation.Path : "");

                            if (oTaskItem.getIncident() != null) {
                                oTaskItem.getIncident().Sessionid = oAuditSession.getAuditsessionid();
                                oTaskItem.getIncident().Save(this);
                            }
                        } else if (oTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                            cLocation oLocation = cLocation.Load(oTaskItem.getServiceAppointment().Location, getApplicationContext());

                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                                sCase = "Planned Job";
                            } else {
                                sCase = "Service Activity";
                            }

                            // Service sessions carry the result count, and the appointment records
                            // this session's id.
                            oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + " Question Set(s) for " + sCase + " starting at " + (oLocation != null ? oLocation.Path : "");

                            if (oTaskItem.getServiceAppointment() != null) {
                                oTaskItem.getServiceAppointment().Sessionid = oAuditSession.getAuditsessionid();
                                oTaskItem.getServiceAppointment().Save(this);
                            }
                        }
                    } else {
                        // When the task can no longer be loaded, the session is named for a closed
                        // job.
                        oAuditSession.Name = "1 Question Set for Closed Job";
                    }
                }
            } else {
                // A draft keeps any existing name and otherwise gets the draft title, which
                // checkForDraftName looks for on the next save.
                if (oAuditSession.Name == null || TextUtils.isEmpty(oAuditSession.Name))
                    oAuditSession.Name = getString(R.string.DraftQsrStartedTitle);
            }

            oCursor = null;

            Date now = cServerTime.Now(getApplicationContext());
            // Duration runs from the session's creation; for example 3725 seconds gives
            // "01:02:05". Hours are not wrapped, so 90000 seconds gives "25:00:00".
            long diff = now.getTime() - oAuditSession.Overriddencreatedon.getTime();
            long diffSeconds = diff / 1000;
            long hours = diffSeconds / 3600;
            long minutes = (diffSeconds % 3600) / 60;
            long seconds = ((diffSeconds % 3600) % 60);
            oAuditSession.Duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            oAuditSession.Modifiedon = cServerTime.Now(getApplicationContext());

            // A draft becoming a full result is queued here only when the earlier session save did
            // not queue it already.
            if (isSavingDraftAsInstance && !blnAddToOperationQueue) {
                oAuditSession.SaveAndAddDraftToOperationQueue(getApplicationContext());
            } else if (isDraft) {
                oAuditSession.SaveWithoutOperationQueue(getApplicationContext());
            } else {
                oAuditSession.Save(getApplicationContext());
            }

            // save the current session ids
            oAppData.saveCurrentSessionIds(getApplicationContext());

            ErrorMessage = "";
            // The transaction is marked successful only after every write, so an exception above
            // leaves it unconfirmed when endTransaction runs.
            cDatabaseManager.getInstance().setTransactionSuccessful(getApplicationContext());

            // After a full save, when no sync is running and auto upload is on, a sync starts at
            // once if there is connectivity; otherwise a no-connection notification is shown.
            if (!isDraft && !cSyncAdaptor.getIsSyncRunning()) {
                if (cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0) {
                    // start auto upload
                    if (cHTTPHelper.checkConnectivity(getApplicationContext())) {
                        cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
                    } else {
                        cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
                    }
                }
            }

            success = true;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mAuditResultsSave_InBackground()", this, e);
        } finally {
            cDatabaseManager.getInstance().endTransaction(getApplicationContext());
            if (oCursor != null)
                oCursor.close();
        }

        return success;
    }

    //region Private Members

    public static int safeLongToInt(long l) {
        // Narrows a long to int, throwing IllegalArgumentException when the value does not fit.
        // For example 3000000000 throws, while 150 returns 150. The duration code that calls it
        // catches the exception.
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

        // Each view change is posted with runOnUiThread, so this may be called from a background
        // thread. Only the indicator's text and visibility change here.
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
            // Dispatches by action code; unknown codes go to the base class.
            switch (intAction) {

                //Save Answers
                case kBKG_SAVEAUDIT_COMPLETE:
                case kBKG_SAVEAUDIT_INCOMPLETE: {
                    // Complete and incomplete saves share one full save. On success the result is
                    // marked saved and its questions unloaded before any new result is created.
                    blnSuccess = mAuditResultsSave_InBackground(false);
                    if (blnSuccess) {
                        oAuditSession.getSelectedQuestionSetResult().IsSaved = true;
                        oAuditSession.Unload_Audit_QuestionsAndAnswers();
                        // Save-and-new creates a fresh question set result for the same inspection
                        // item and prepares its photos. If none can be created, the error is set
                        // and the whole task reports failure.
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
                case kBKG_SAVEAUDIT_DRAFT:{
                    // A draft keeps its questions loaded, so the user can go on answering after
                    // the save.
                    blnSuccess= mAuditResultsSave_InBackground(true);
                    if (blnSuccess){oAuditSession.getSelectedQuestionSetResult().IsSaved = true;}
                    break;
                }
                //Load Parent Notes
                case kBKG_LOADOPERATORINFO: {
                    //Load task info into variables. Check if its service task
                    if(oAuditSession.CurrentTaskType==cTaskItem.eTaskTypeEnumerator.SERVICE) {
                        // Service tasks load the appointment's driver comments and location texts.
                        // The confidential lookup also sets mstrConfLocId, and
                        // mCanShowOperatorInfo switches the menu to the task menu at its next
                        // rebuild.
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
                    // Success is reported even when the task is neither a service nor a case;
                    // nothing is loaded in that case.
                    blnSuccess = true;
                    break;
                }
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
                case kBKG_SAVEAUDIT_COMPLETE:
                case kBKG_SAVEAUDIT_INCOMPLETE: {
                    //Show message
                    if (blnSuccess) {
                        // Save-and-new stays on the screen with the new result's questions.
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
                                // A finished save turns a NEW session back into EMPTY and returns
                                // RESULT_OK to the caller.
                                oAuditSession.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;
                            }
                            //Set the activity result status and finish the current activity
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // An empty ErrorMessage gives a plain "ERROR" toast; validation failures
                        // show the message naming the question.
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
                        // The action bar hidden when the save started is shown again, and
                        // mblnIsSaving is cleared on success and failure alike.
                        getSupportActionBar().show();
                    }
                    // set saving status to false
                    mblnIsSaving = false;
                    break;
                }

                //Saved draft in background
                case kBKG_SAVEAUDIT_DRAFT: {
                    //Show message
                    if (blnSuccess) {
                        // Drafts stay on screen, so only a toast confirms them.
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
                case kACTION_TAG_SCANNING: {
                    if (blnSuccess) {
                        // A successful tag scan refreshes the rows to show the scanned answer.
                        marrQuestionItemAdapter.notifyDataSetChanged();
                    }
                    break;
                }

                //Load Parent Notes
                case kBKG_LOADOPERATORINFO: {
                    // Rebuilding the menu lets onCreateOptionsMenu choose the menu with operator
                    // info now that mCanShowOperatorInfo is set.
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
        // Mirrors the tap handler for swipes, including the block on leaving a question that still
        // needs a failure. Score questions are answered straight from the swipe direction instead
        // of opening the score popup.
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
                        // The old index is restored and the failure screen opened, just as a tap
                        // would do.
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
                        // Each swipe direction sets exactly one of the adapter's two animation
                        // flags.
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
                // The list scrolls to the swiped row only when auto scroll is allowed.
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
        // Checks run in order: failure screen, mandatory photo, then the image, signature or scan
        // follow-up. The first check that opens something stops the chain, and its true result
        // goes back to the adapter.
        boolean showScreen = false;
        try {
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
        List<cQuestionItem> questionItems = new ArrayList<cQuestionItem>();
        //Cursor over the loaded questions
        Cursor cursor = null;

        try {
            UUID uuidAnswerId = null;
            UUID uuidQuestionSetId = null;
            UUID uuidQuestionSetResultId = null;

            // Only a selected answer with a ConditionalAnswerId leads anywhere; otherwise the list
            // stays empty.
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
                    // The query gets the result id, the question set id, an owner id and the go-to
                    // question id. The owner id comes from the question set only when it is not
                    // empty; otherwise a fixed id string is passed.
                    if (!cApplicationData.IsEmptyUUID(questionset.Ownerid)) {
                        arguements = new String[]{uuidQuestionSetResultId.toString(), questionset.getLocalId().toString(), questionset.Ownerid.toString() ,conditionalAnswer.GoToquestionId.toString()};
                    } else {
                        arguements = new String[]{uuidQuestionSetResultId.toString(), questionset.getLocalId().toString(), "00000000-0000-0000-0000-000000000000" ,conditionalAnswer.GoToquestionId.toString()};
                    }
                    cursor = cDatabaseManager.getInstance().query("query_load_questions", null, null, arguements, null, context);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Rows are read in query order. The go-to question is added, and stops the
                        // walk when it is a conditional score or when earlier rows were already
                        // collected. Plain questions after it are added. The next go-to or
                        // conditional score question ends the walk; for example rows G, Q1, Q2, H
                        // with H a go-to question return G, Q1 and Q2.
                        do {
                            cQuestionItem questionItem = new cQuestionItem();
                            questionItem.setTeamId(qitemSelected.QuestionResult.Ownerid.toString());
                            questionItem.setLocationId(qitemSelected.getLocationId());
                            questionItem.setQuestion(new cQuestion(cursor));
                            questionItem.Load_AnswersAndResults(context, qitemSelected.QuestionResult.Questionresult_questionsetresulid, false, null);
                            // Rows whose item is already in the result's Questions, as judged by
                            // contains, are skipped.
                            if (questionSetResult != null && questionSetResult.Questions != null && !questionSetResult.Questions.contains(questionItem)) {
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

	@Override
	public boolean onTagFound(cScanauditlog oScanAuditLog, cTag oTag) {
		// Answers a SCAN question from a scanned tag. A found tag closes the proof-of-presence
		// dialog, reactivates an inactive result, writes a text answer by tag status and returns
		// true. A null tag shows "Tag Not Recognised" on the UI thread and returns false. Other
		// question types are left alone.
		boolean blnFound = false;
		try {

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper auditObj = oApplicationData.getCurrentAuditSession(getApplicationContext());

			cQuestionItem selectedQuestion = auditObj.getSelectedQuestion();
			cQuestionresult oQuestionResult = selectedQuestion.QuestionResult;

			// Determine whether this question is already a scan type and the
			// selected tag was scanned.
			if (selectedQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {
				if (oTag != null) {
					// Close the proof of presence dialog.
					mHideProofOfPresenceDialog();

					// Detected deactivated question. Reactivate
					if (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
						// Reactivate the question
						oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
						oQuestionResult.Overriddencreatedon = cServerTime.Now(getApplicationContext());
					}

					// for spare items update text answering warning
					if(oTag.Status == cTag.eStatusEnumerator.SPARE)
					{
						// A spare tag is recorded with a warning prefix and the tag name instead
						// of a normal answer.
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

                        String strTextAnswer = "";
						// A user tag with a user reads "USER: name, TAG:tag" and a location tag
						// with a location reads "LOCATION: name, TAG:tag". Any other active tag
						// leaves Textanswer as it was.
						if(blnEmptyUserID == false && oTag.Status == cTag.eStatusEnumerator.USERTAG)
						{
							String selectedName = "";
							// Load the tag's user and show the name in the answer.
							cSystemuser oUser = cSystemuser.Load(oTag.User, getApplicationContext());

							if (oUser != null)
								selectedName = oUser.Fullname;

							strTextAnswer = "USER: " + selectedName + ", TAG:" +oTag.Name ;
							oQuestionResult.Textanswer = strTextAnswer;
						}
						else if (cApplicationData.IsEmptyUUID(oTag.Location) == false && oTag.Status == cTag.eStatusEnumerator.LOCATIONTAG)
						{
							// Find the location.
							String selectedLocation = "";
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

					// Marks the change, so the draft rules and onPause see it.
					mblnAnswerUpdated = true;

					// Found the tag.
					blnFound = true;
				} else {

					// Tag not found.
					runOnUiThread(new Runnable() {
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

			// Records the chosen tag issue as the scan question's text answer, reactivating an
			// inactive result first. A view id other than the three issue labels stores an empty
			// text.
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

				marrQuestionItemAdapter.notifyDataSetChanged();
				this.supportInvalidateOptionsMenu();
			}
		} catch (Exception oEx) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onTagIssue_Selected()", getApplicationContext(), oEx);
		}
	}

	private void mShowProofOfPresenceDialog()
	{
		// The fragment is kept in moPopAlert, so mHideProofOfPresenceDialog can dismiss it when a
		// tag is read.
		moPopAlert = cProofOfPresenceDialogFragment.newInstance(true);
		moPopAlert.show(getSupportFragmentManager(), "ProofOfPresenceDialog");
	}

	@Override
	public void onPOP_TagIssue_Click() {
		try {
			// The proof-of-presence dialog's issue button opens the tag issue choices.
			mShowTagIssueDialog();
		} catch (Exception oEx) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onPOP_TagIssue_Click()", getApplicationContext(), oEx);
		}
	}

	@Override
	public void onPOP_Scan_Click() {
		// Scan button click.
		try {
			// The proof-of-presence dialog's scan button starts the base class barcode scanner.
			super.startBarcodeScannner();
		} catch (Exception oEx) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onPOP_Scan_Click()", getApplicationContext(), oEx);
		}
	}

	private void mHideProofOfPresenceDialog()
	{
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
		// No extra work is needed at sync start beyond the base class.
		super.onSyncStart();
	}

	@Override
	public void onSyncComplete(cSyncUpdateResult oResult) {
		try {
			// The open task was changed by the sync.
			if (oResult != null && oResult.OpenTaskUpdated) {
				// Reloading the operator info also brings a fresh menu once BackgroundTaskResult
				// rebuilds it.
				StartBackgroundTask(kBKG_LOADOPERATORINFO, "Loading Operator Info");
				// Let the user know the job was updated.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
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
		// Sync downloads are allowed only for the open task sessions chosen in onCreate.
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

	/**
	 * Dismissing the tag issue or proof-of-presence dialog needs no action here; the answer
	 * changes only through the selection callbacks.
	 */
	@Override
	public void onTagIssue_Dismiss() {

	}

	@Override
	public void onPOP_Dismiss() {
	}
}
