/*
 * Lets an auditor answer the selected question set result of the shared audit session held by
 * cApplicationData, listed in a RecyclerView. Taps and swipes set SelectedIndex and open an input
 * chosen by answer type; values reach the QuestionResult through mSetTextualAnswer or listener
 * callbacks, which may then open failure, photo, image or scan screens. Final saves go from
 * imgSave_click through an optional location request and StartBackgroundTask to
 * BackgroundTaskDoWork, drafts start from imgSaveDraft_click or onPause, and both run
 * mAuditResultsSave_InBackground in one transaction. The flags mblnAnswerUpdated, mblnIsSaving and
 * mblnSaveAndNew gate draft saves, back navigation and starting a new result after a save.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayRecyclerViewAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.behaviors.LinearLayoutManagerWrapper;
import uk.co.ixnenex.innovise.servicetrac.app.behaviors.QuestionSwipeListener;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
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
import java.util.Iterator;
import java.util.List;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cAttachment;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditlocationschedule;
import uk.co.ixnenex.innovise.servicetrac.database.cCasetemplate;
import uk.co.ixnenex.innovise.servicetrac.database.cConditionalAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cConfidentialHistory;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cFailureresult;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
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
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * Implements the listener interfaces of the date picker, the adapter, the swipe helper, the tag
 * issue and proof of presence dialogs and the hint bubble, so each of those components calls back
 * into this activity for the answer logic; scanning, location, sync and background-task hooks come
 * from the base class and are overridden further down.
 */
public class FrmQuestionSetRecyclerActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener,
        iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick,
        BubbleDialog.ShowListener {
    /**
     * Intent extra holding a schedule id as a UUID string; onCreate parses it into
     * accessDeniedTargetALS, and a final save that does not take the schedule branch of the sample
     * audit period step then counts one audit against that target schedule's sample audit period.
     */
    public static final String INTENT_ACCESS_DENIED_TARGET_ALS = "ACCESS_DENIED_QS_ALS";
    /**
     * Log tag for Log_Debug and some exception logs; many methods pass the literal class name
     * instead.
     */
    private static final String TAG = "FrmQuestionSetActivity2";

    /**
     * Server time from which the current stretch of answering is measured. onCreate sets it, and
     * every save adds the seconds since it to Questionsetresult_duration and then resets it to
     * now, so repeated draft and final saves add up without counting the same seconds twice.
     */
    public Date qsOpenedOn = null;
    /**
     * Set when the high-priority helpdesk screen is opened. When that screen returns cancelled,
     * onActivityResult moves qsOpenedOn forward by the time away and clears this field; for
     * example 90 seconds away shifts qsOpenedOn 90 seconds later, so the gap is left out of the
     * duration.
     */
    public Date qsNavigatedAwayOn = null;
    /**
     * Cleared when the auto-scroll setting is off; recyclerViewScroller is then never created, so
     * both scroll call sites test this flag before touching it.
     */
    private boolean allowAutoScroll = true;
    /**
     * Returned from AllowSyncProcessDownload; onCreate turns it on only for an open task in a mode
     * other than NORMAL, the same case that starts the operator info load.
     */
    private boolean allowApplySyncUpdates = false;
    /**
     * Cached result of getShowKeyringsOption, valid once evalKeyringsOption is false.
     */
    private boolean showKeyringsOption = false;
    /**
     * True until the first evaluation of the key ring query, including one that throws; later
     * calls return the cached value without querying again.
     */
    private boolean evalKeyringsOption = true;
    /**
     * Target schedule parsed from INTENT_ACCESS_DENIED_TARGET_ALS, or null when the extra is
     * absent or malformed.
     */
    private UUID accessDeniedTargetALS = null;
    private RecyclerView recyclerViewQuestions;
    /**
     * Inline single-line field used for NUMBER answers; it also anchors the swipe hint bubble and
     * supplies the window token used to hide the keyboard.
     */
    private EditText txtTextualAnswer;
    /**
     * EditText of the most recent text popup; each call of mShowEditTextPopup replaces it, and the
     * popup's OK button and focus runnable read it through this field.
     */
    private EditText editText;
    /**
     * One confirmation dialog built in onCreate and reused for every popover; mShowPopOver
     * rewrites its texts, button visibility and listeners before each show.
     */
    private Dialog moCustomAlert;
    /**
     * Which popover is showing, one of the kPOPOVER_ constants; the shared button listeners switch
     * on it, so mShowPopOver sets it before the dialog appears.
     */
    private int moCustomAlert_Tag;
    private RecyclerView.SmoothScroller recyclerViewScroller;
    /**
     * Adapter for the question rows; every answer change in this class is followed by
     * notifyDataSetChanged so the rows redraw.
     */
    private cQuestionItemArrayRecyclerViewAdapter marrQuestionItemAdapter;
    /**
     * Message of the last save or validation failure; BackgroundTaskResult toasts it, or the text
     * ERROR when it is empty.
     */
    private String ErrorMessage;
    /**
     * Set after operator info has loaded for a SERVICE or CASE task; together with a task-update
     * mode it makes onCreateOptionsMenu inflate the menu that carries the operator info items.
     */
    private boolean mCanShowOperatorInfo;
    /**
     * Was the user able to make any changes to the question answers?
     **/
    private boolean mblnAnswerUpdated;
    /**
     * True from the moment imgSave_click or imgSaveDraft_click starts a save until
     * BackgroundTaskResult handles a save action; while set, onBackPressed does nothing and the
     * access denied item is left untouched when the menu is built.
     */
    private boolean mblnIsSaving;
    /**
     * Set only by the save-and-new item; every other menu item clears it first, declining the
     * incomplete-save popover clears it, and a successful save clears it after the adapter is
     * reset for the new result.
     */
    private boolean mblnSaveAndNew;
    /**
     * Proof of presence dialog, kept so mHideProofOfPresenceDialog can dismiss it once a tag is
     * found.
     */
    private cProofOfPresenceDialogFragment moPopAlert;
    /**
     * Location whose confidential note was found, which may be a parent of the task location;
     * mGetConfidentialNote sets it and the confidential history record stores it when that tab is
     * opened.
     */
    private UUID mstrConfLocId;
    // location confidential info
    private String mstrLocConfInfo;
    /**
     * Location note, with contact information appended when the setting allows, from
     * mGetLocationNote.
     */
    private String mstrLocInfo;
    /**
     * Site operator instructions for the task location or its parents, appended to the operator
     * tab text on web service 19.2 or above.
     */
    private String mstrLocSiteInfo;
    /**
     * Driver comments of the current task, shown on the operator tab of the info dialog.
     */
    private String mstrOperatorInfo;
    /**
     * Operator info dialog, rebuilt on every menu request and cancelled by btnOpInfoClose_click.
     */
    private Dialog oOperatorInfoAlert;
    /**
     * Last position delivered by locationFound; it is only overwritten when a location was found,
     * so a failed request leaves the previous value for the geo logs of the next final save.
     */
    private Location moLocation = null;
    /**
     * Handles Enter, Done and Next on the inline number field; any other key or IME action is left
     * to the framework untouched.
     */
    TextView.OnEditorActionListener TextualAnswerListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            //Enter key or Done/Next action
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                try {
                    // The answer is stored from the field's current text before the field is
                    // cleared, because clearing first would store an empty string.
                    Log_Debug(TAG, "onEditorAction - " + txtTextualAnswer.getText());
                    // Process result here
                    FrmQuestionSetRecyclerActivity.this.mSetTextualAnswer(txtTextualAnswer.getText().toString());
                    // Hide keyboard
                    FrmQuestionSetRecyclerActivity.this.hideKeyboard();
                    // Clearing and hiding leaves the field empty for the next NUMBER question,
                    // which only prefills it when that question is already answered.
                    txtTextualAnswer.setText("");
                    txtTextualAnswer.setVisibility(View.GONE);

                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onEditorAction()", FrmQuestionSetRecyclerActivity.this, e);
                }
            }
            // Returning false lets the framework still run its own handling of the action after
            // the answer is stored.
            return false;
        }
    };
    /**
     * Request code for the helpdesk screen; its cancelled return trims the time away from the
     * duration.
     */
    protected static final int kACTIVITY_HELPDESK_HIGH_PRIORITY = 2001;
    /**
     * Request code for the location settings screen; a cancelled return still requests a location
     * and then runs the incomplete save when GPS capture is required.
     */
    protected static final int kREQUEST_GPS_SETTINGS = 1002;
    /**
     * Request codes for child screens, matched in onActivityResult; some share values with the
     * popover tags below, but the two sets are never compared with each other.
     */
    private static final int kACTIVITY_PHOTO = 100;
    private static final int kACTIVITY_FAILURELIST = 101;
    private static final int kACTIVITY_FAILURE = 102;
    private static final int kACTIVITY_SESSION_HOME = 103;
    private static final int kACTIVITY_NOTE = 104;
    private static final int kACTIVITY_LONGTEXT = 105;
    private static final int kACTIVITY_IMAGE = 106;
    private static final int kACTIVITY_IMAGELIST = 107;
    private static final int kACTIVITY_KEYRING_LIST = 108;

    /**
     * Background action ids, passed to StartBackgroundTask and also to requestLocation so that
     * locationFound knows which task to start once a position arrives; COMPLETE and INCOMPLETE run
     * the same final save and differ only in how the save was reached.
     */
    private static final int kBKG_SAVEAUDIT_COMPLETE = 300;
    private static final int kBKG_SAVEAUDIT_INCOMPLETE = 310;
    private static final int kBKG_LOADOPERATORINFO = 320;
    private static final int kBKG_SAVEAUDIT_DRAFT = 330;

    /**
     * Fragment tags for the two dialogs; the show calls pass the same strings as literals.
     */
    private static final String kDIALOG_PROOF_OF_PRESENCE = "ProofOfPresenceDialog";
    private static final String kDIALOG_TAG_ISSUE = "TagIssueDialog";

    /**
     * Popover tags stored in moCustomAlert_Tag; mShowPopOver picks the texts from them and the
     * shared button listeners pick the action.
     */
    private static final int kPOPOVER_CANCEL_AUDIT_TAG = 101;
    private static final int kPOPOVER_SAVE_INCOMPLETE_TAG = 102;
    private static final int kPOPOVER_MUST_SAVE_AUDIT_TAG = 103;
    private static final int kPOPOVER_DELETE_DRAFT = 104;

    /**
     * Positive button of the shared popover. Cancel unloads the questions and answers and closes
     * with RESULT_CANCELED, turning a NEW session back to EMPTY so it reads as untouched;
     * save-incomplete starts the final save; delete-draft discards the draft; any other tag only
     * dismisses.
     */
    View.OnClickListener CustomAlert_PostitiveButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Dismissed before acting, so finishing or saving never leaves the popover on
                // screen.
                moCustomAlert.dismiss();
                switch (moCustomAlert_Tag) {
                    case kPOPOVER_CANCEL_AUDIT_TAG:
                        cAuditSessionWrapper oAS = cApplicationData.sharedApplicationData(FrmQuestionSetRecyclerActivity.this.getApplicationContext()).getCurrentAuditSession(FrmQuestionSetRecyclerActivity.this.getApplicationContext());
                        oAS.Unload_Audit_QuestionsAndAnswers();
                        marrQuestionItemAdapter.notifyDataSetChanged();
                        if (oAS.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW)
                            oAS.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    case kPOPOVER_SAVE_INCOMPLETE_TAG:
                        // GPS capture decides whether the save waits for locationFound or starts
                        // at once under kBKG_SAVEAUDIT_INCOMPLETE.
                        boolean blnCaptureGps = cSyncAgentSettings.getCaptureGpsData(getApplicationContext());
                        if (blnCaptureGps == true)
                            requestLocation(kBKG_SAVEAUDIT_INCOMPLETE);
                        else
                            StartBackgroundTask(kBKG_SAVEAUDIT_INCOMPLETE, "Saving Audit Session");
                        break;
                    case kPOPOVER_DELETE_DRAFT:
                        FrmQuestionSetRecyclerActivity.this.DeleteDraftQsr();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_PostitiveButton()", FrmQuestionSetRecyclerActivity.this, e);
            }
        }
    };
    /**
     * Negative button of the shared popover. For the must-save popover it is the exit choice and
     * discards the loaded answers just as cancel does; for the incomplete-save popover it keeps
     * the user on the screen and drops a pending save-and-new request so a later plain save closes
     * normally.
     */
    View.OnClickListener CustomAlert_NegativeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                cAuditSessionWrapper oAS;
                moCustomAlert.dismiss();
                switch (moCustomAlert_Tag) {
                    case kPOPOVER_MUST_SAVE_AUDIT_TAG:
                        oAS = cApplicationData.sharedApplicationData(FrmQuestionSetRecyclerActivity.this.getApplicationContext()).getCurrentAuditSession(FrmQuestionSetRecyclerActivity.this.getApplicationContext());
                        oAS.Unload_Audit_QuestionsAndAnswers();
                        marrQuestionItemAdapter.notifyDataSetChanged();
                        if (oAS.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW)
                            oAS.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    case kPOPOVER_SAVE_INCOMPLETE_TAG:
                        if (mblnSaveAndNew == true) {
                            mblnSaveAndNew = false;
                        }

                        break;
                    default:
                        break;

                }

            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_NegativeButton()", FrmQuestionSetRecyclerActivity.this, e);
            }
        }
    };
    /**
     * Discard-draft button, which mShowPopOver only makes visible for draft results; it discards
     * at once without the delete-draft confirmation.
     */
    View.OnClickListener CustomAlert_DeleteDraftButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeleteDraftQsr();
        }
    };

    /**
     * Shows the swipe hint next to the inline answer field, keyed by qs_swipe_hint for ShowBubble;
     * its boolean result is ignored by the only caller.
     */
    private boolean mShowQuestionSwipeHintBubble() throws Exception {
        return cApplicationData.sharedApplicationData(this).ShowBubble(this, txtTextualAnswer, R.string.qs_swipe_hint, "qs_swipe_hint", true);
    }

    /**
     * Shifts a date by whole seconds through Calendar, which also accepts negative counts; for
     * example adding 30 to a time t gives t plus 30000 milliseconds.
     */
    public static Date addSeconds(Date date, Integer seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    /**
     * Builds the list, the shared popover and the input hooks, marks an EMPTY session as NEW and
     * starts the operator info load for task sessions. The second argument to the base onCreate is
     * the same GPS condition onActivityResult tests for the settings screen. Any exception is
     * logged and leaves the screen only partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,
                cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()));
        try {
            this.setContentView(R.layout.activity_questionset_recycler);
            this.mSetupActionBar();
            txtTextualAnswer = (EditText) findViewById(R.id.questionset_txtTextualAnswer);
            recyclerViewQuestions = findViewById(R.id.questionset_recyclerView);
            // we are using a linear layout manager
            final LinearLayoutManagerWrapper linearLayoutManager = new LinearLayoutManagerWrapper(this, RecyclerView.VERTICAL, false);
            recyclerViewQuestions.setLayoutManager(linearLayoutManager);
            final TextView lblQuestions = this.findViewById(R.id.questionset_lblQuestionTitle);
            // Column headers are upper-cased in the device locale; the null checks let layouts
            // without these labels still load.
            if (lblQuestions != null) {
                lblQuestions.setText(getString(R.string.question_label).toUpperCase(Locale.getDefault()));
            }
            final TextView lblAnswers = this.findViewById(R.id.questionset_lblAnswerTitle);
            if (lblAnswers != null) {
                lblAnswers.setText(getString(R.string.answer_label).toUpperCase(Locale.getDefault()));
            }
            // Create Custom Dialog object
            moCustomAlert = new Dialog(this);
            // Remove Title
            moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Set the custom alert layout
            moCustomAlert.setContentView(R.layout.custom_alert);
            // Back or an outside touch closes the popover without running either button listener,
            // so no action is taken.
            moCustomAlert.setCancelable(true);
            moCustomAlert.setCanceledOnTouchOutside(true);

            cAuditSessionWrapper oAS = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            if (oAS != null) {
                // An empty question set closes the screen; finish only schedules the close, so the
                // rest of onCreate still runs.
                if (oAS.getSelectedQuestionSetResult().Questions.size() == 0) {
                    finish();
                }
                // Opening the screen turns an EMPTY session into NEW; the cancel paths and a plain
                // successful save turn NEW back into EMPTY.
                if (oAS.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY) {
                    oAS.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.NEW;
                }
                // Only open tasks in a mode other than NORMAL load operator info and accept sync
                // downloads; plain audits do neither.
                if (oAS.isTaskOpen() && oAS.AuditMode != eAuditMode.NORMAL) {
                    allowApplySyncUpdates = true;
                    StartBackgroundTask(kBKG_LOADOPERATORINFO, "Loading Operator Info");
                }
            }

            // The adapter is set up after the session status change above and before the mandatory
            // toast, which reads the same question list.
            marrQuestionItemAdapter = new cQuestionItemArrayRecyclerViewAdapter(this, this);
            recyclerViewQuestions.setAdapter(marrQuestionItemAdapter);

            // Shows at most one toast, telling the user the set holds mandatory questions.
            this.mShowMandatoryToast();
            // Intercept virtual keyboard Done/Return events
            txtTextualAnswer.setOnEditorActionListener(TextualAnswerListener);
            // Duration timing starts from server time, the same clock every save reads.
            qsOpenedOn = cServerTime.Now(getApplicationContext());
            if (!cSyncAgentSettings.getAllowAutoScroll(getApplicationContext())) {
                allowAutoScroll = false;
            } else {
                // SNAP_TO_START scrolls the chosen row to the top of the list rather than just
                // into view.
                recyclerViewScroller = new LinearSmoothScroller(FrmQuestionSetRecyclerActivity.this) {
                    @Override
                    protected int getVerticalSnapPreference() {
                        return LinearSmoothScroller.SNAP_TO_START;
                    }
                };
            }
            // Swipes are attached only when the setting allows; a right swipe is passed as true,
            // which for score questions selects the highest-value answer, and a left swipe selects
            // the smallest.
            if (cSyncAgentSettings.getAllowQuestionSwipes(FrmQuestionSetRecyclerActivity.this)) {
                QuestionSwipeListener touchListener = new QuestionSwipeListener(FrmQuestionSetRecyclerActivity.this) {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // callback for swipe to dismiss
                        int index = viewHolder.getAdapterPosition();
                        boolean isRightSwipe = direction == ItemTouchHelper.RIGHT;
                        QuestionSwiped(index, isRightSwipe);
                    }
                };
                ItemTouchHelper helper = new ItemTouchHelper(touchListener);
                helper.attachToRecyclerView(recyclerViewQuestions);
                // The hint waits one second so the layout can place its anchor field; the null
                // check covers a failed field lookup.
                Handler oHandler = new Handler();
                oHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (FrmQuestionSetRecyclerActivity.this.txtTextualAnswer != null) {
                                FrmQuestionSetRecyclerActivity.this.mShowQuestionSwipeHintBubble();
                            }
                        } catch (Exception e) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "oHandler - mShowBubble", FrmQuestionSetRecyclerActivity.this, e);
                        }
                    }
                }, 1000);
            }

            // A malformed UUID throws here; the outer catch logs it and accessDeniedTargetALS
            // stays null.
            String strAccessDeniedTargetAls = getIntent().getStringExtra(INTENT_ACCESS_DENIED_TARGET_ALS);
            if (strAccessDeniedTargetAls != null) {
                accessDeniedTargetALS = UUID.fromString(strAccessDeniedTargetAls);
            } else {
                Log.i("TargetALS", "Target ALS is NULL.");
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
        }
    }

    /**
     * Registers for sync events while the screen is visible; onPause removes the registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            cSyncAdaptor.setOnSyncEventListener(this);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, e);
        }
    }

    /**
     * A returned intent whose data reads answer updated marks the answers as changed, which lets
     * onPause save a draft. Failure screens clear the static failure selection whatever their
     * result; other OK results redraw the list, and cancelled results handle the GPS settings and
     * helpdesk returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent ReturnIntent) {
        super.onActivityResult(requestCode, resultCode, ReturnIntent);
        try {
            if (ReturnIntent != null
                    && ReturnIntent.getData() != null
                    && ReturnIntent.getData().toString().equals("answer updated")) { //answer has been updated
                mblnAnswerUpdated = true;

            }
            // The static fields hold the selection of the last failure screen; clearing them on
            // every return keeps the next new failure from inheriting it.
            if (requestCode == kACTIVITY_FAILURE) {    //clear the failure selection
                FrmFailureActivity.SelectedReason = null;
                FrmFailureActivity.LocationInfo = null;
                FrmFailureActivity.SelectedTeam = null;
                FrmFailureActivity.FailureResult = null;
            } else {
                //handle response from Child Activities
                if (resultCode == FrmQuestionSetRecyclerActivity.RESULT_OK) {
                    if (requestCode == kACTIVITY_IMAGE) {
                        marrQuestionItemAdapter.notifyDataSetChanged();
                    } else if (requestCode == kACTIVITY_IMAGELIST) {
                        // The image list counts as an answer change, while a single image return
                        // only redraws.
                        mblnAnswerUpdated = true;
                        marrQuestionItemAdapter.notifyDataSetChanged();
                    } else if (requestCode == kACTIVITY_PHOTO) {
                        // Passing false records whether the photo file now exists without opening
                        // the camera again.
                        mCheckMandatoryPhoto(false);
                        marrQuestionItemAdapter.notifyDataSetChanged();
                    } else if (requestCode == kACTIVITY_FAILURELIST) {
                    } else if (requestCode == kACTIVITY_NOTE) {
                    } else if (requestCode == kACTIVITY_LONGTEXT) {
                        // The long text screen may have filled in the answer, so the save items
                        // are re-evaluated along with the redraw.
                        marrQuestionItemAdapter.notifyDataSetChanged();
                        supportInvalidateOptionsMenu();
                    }
                } else if (resultCode == FrmQuestionSetRecyclerActivity.RESULT_CANCELED) {
                    if (requestCode == kREQUEST_GPS_SETTINGS) {
                        // Same condition as the base onCreate flag; if the user backs out of the
                        // settings screen the location is still requested, and locationFound then
                        // starts the incomplete save.
                        boolean gpsRequired = ((cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())));
                        if (gpsRequired) {
                            requestLocation(kBKG_SAVEAUDIT_INCOMPLETE);    //request location, then save
                        }

                    } else if (requestCode == kACTIVITY_HELPDESK_HIGH_PRIORITY) {
                        // Time spent in the helpdesk screen is removed from the duration by moving
                        // qsOpenedOn forward; for example leaving at t and returning at t plus 120
                        // seconds moves it 120 seconds later.
                        if (qsNavigatedAwayOn != null) {
                            Date now = cServerTime.Now(getApplicationContext());
                            long duration = (now.getTime() - qsNavigatedAwayOn.getTime()) / 1000;
                            qsOpenedOn = FrmQuestionSetRecyclerActivity.addSeconds(qsOpenedOn, safeLongToInt(duration));
                            qsNavigatedAwayOn = null;
                        }
                    }
                }

            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, e);
        }
    }

    /**
     * Back is ignored while a save runs. A TASKUPDATE_CASE session whose inspection is missing or
     * is not NORMAL_AP gets the must-save popover; every other session gets the cancel
     * confirmation.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mblnIsSaving)
                return;
            cAuditSessionWrapper oAS = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            cInspectionItem oInspection = oAS.getInspectionItem();
            if (oAS.AuditMode == eAuditMode.TASKUPDATE_CASE && ((oInspection == null || (oInspection != null && oInspection.getAuditType() != cInspectionItem.eAuditType.NORMAL_AP)))) {
                this.mShowPopOver(kPOPOVER_MUST_SAVE_AUDIT_TAG);
            } else {
                this.mShowPopOver(kPOPOVER_CANCEL_AUDIT_TAG);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onBackPressed()", this, e);
        }
    }

    /**
     * Stops listening for sync events and saves a draft directly on the calling thread when
     * answers changed since the last save, the result is not yet fully in the database and at
     * least one question is answered. The save clears mblnAnswerUpdated, so pausing again without
     * new changes does not save again.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            cSyncAdaptor.removeOnSyncEventListener(this);
            if (mCanSaveQuestionSet(true)) {
                // save the answers as a draft
                mAuditResultsSave_InBackground(true);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause Draft Save - FAILED", this, e);
        }
    }

	/**
	 * Inflates one of two menus and sets titles, visibility and enabled state of every item from
	 * the session and settings. It returns true even after logging an exception, so a partly
	 * configured menu is still shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu oMenu) {

		try
		{
			
			cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
			
			// Inflate the menu; this adds items to the action bar if it is present.
			// Question Set has two menus, one for Job Update and Service Audit, and another for normal audit
			if(mCanShowOperatorInfo && (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE || oSession.AuditMode == eAuditMode.TASKUPDATE_SA)) {
				// The task menu is used only once operator info has loaded for a task-update
				// session; the successful load invalidates the menu, so it is rebuilt with that
				// menu.
				this.getMenuInflater().inflate(R.menu.frm_questionset, oMenu);
			}else {
				this.getMenuInflater().inflate(R.menu.frm_questionset_normalaudit, oMenu);
			}
			

			// Refresh menu options
			this.mSetActionButtonEnabled(oMenu.findItem(R.id.action_scan), this.mCanScanQuestionSetBarCode(oSession));
			// Final save needs one answered non-heading question; draft save also needs an unsaved
			// change and a result not fully in the database.
			this.mSetActionButtonEnabled(oMenu.findItem(R.id.action_save), this.mCanSaveQuestionSet(false));
			this.mSetActionButtonEnabled(oMenu.findItem(R.id.action_save_draft), this.mCanSaveQuestionSet(true));
			
			MenuItem oMnuDeleteDraft = oMenu.findItem(R.id.action_delete_draft);
			// Delete draft is enabled only for a temp result; with no selected result the item
			// keeps its inflated state.
			if(oSession.getSelectedQuestionSetResult() != null) {
				this.mSetActionButtonEnabled(oMnuDeleteDraft, oSession.getSelectedQuestionSetResult().Istemp);
			}
			
			MenuItem oMnuSaveAndNew = oMenu.findItem(R.id.action_saveandnew);
			MenuItem oMnuCancel = oMenu.findItem(R.id.action_cancel);
			MenuItem mnuOperatorInfo = oMenu.findItem(R.id.action_operatorinfo);
			MenuItem mnuOperatorInfoMain = oMenu.findItem(R.id.action_operatorinfo_main);
			
			// Exactly one of the two operator info items shows: the main one when the helpdesk
			// icon is hidden, the other when it is shown.
			if(mnuOperatorInfo !=null && mnuOperatorInfoMain !=null) {
				// only display one icon true or false
				mnuOperatorInfoMain.setVisible(!ShowHPicon);
				mnuOperatorInfo.setVisible(!mnuOperatorInfoMain.isVisible());
			}
		
			
			// Hide the save & new buttons initially
			oMnuSaveAndNew.setVisible(false);
			// Save-and-new and cancel start hidden and appear only for the listed inspection types
			// when several results per session are enabled; save-and-new then follows the final
			// save rule.
			oMnuCancel.setVisible(false);
			
			// The save and new button only appears for these audit types when multiple question sets are configured
			cInspectionItem oInspection = oSession.getInspectionItem();
			if(oInspection != null) {
				if ((oInspection.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA || oInspection.getAuditType() == cInspectionItem.eAuditType.NORMAL_ALS || oInspection.getAuditType() == cInspectionItem.eAuditType.NORMAL_ADHOC)
						&& cSyncAgentSettings.getMultiQsr(getApplicationContext())) {
					oMnuSaveAndNew.setVisible(true);
					oMnuCancel.setVisible(true);
					this.mSetActionButtonEnabled(oMnuSaveAndNew, this.mCanSaveQuestionSet(false));
				}
			}
			
            // Always disable these options first
			MenuItem oMnuCamera = oMenu.findItem(R.id.action_camera);
			// Camera, failure and note start disabled here and are re-enabled below only when the
			// selected question allows them.
			oMnuCamera.setTitle(cApplicationData.CapitalizeWords(this.getString(R.string.appbar_photo)));
			this.mSetActionButtonEnabled(oMnuCamera, false);
			
			// The option to do a failure
			MenuItem oMnuFailure = oMenu.findItem(R.id.action_fail);
			oMnuFailure.setTitle(cApplicationData.CapitalizeWords(this.getString(R.string.appbar_failure)));
			this.mSetActionButtonEnabled(oMnuFailure, false);
			
			// The note
			MenuItem oMnuNote = oMenu.findItem(R.id.action_note);
			oMnuNote.setTitle(cApplicationData.CapitalizeWords(this.getString(R.string.appbar_note)));
			this.mSetActionButtonEnabled(oMnuNote, false);

			
			// set access denied if it is supported yet
			if(!mblnIsSaving) {
				// Access denied needs web service 18.2 or above plus mCanDoAccessDenied; a missing
				// item reaches mSetActionButtonEnabled as null, which ignores it.
				MenuItem mnuAccessDenied = oMenu.findItem(R.id.action_access_denied);
				
				if (mnuAccessDenied != null) {
					this.mSetActionButtonEnabled(mnuAccessDenied,
							(cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(this.getApplicationContext()) && mCanDoAccessDenied(oInspection)));
				} else {
					this.mSetActionButtonEnabled(mnuAccessDenied, false);
				}
			}

			// If there is a selected question, then we need to refresh the camera, failure and note icons
			if(oSession.getSelectedQuestion() != null) {
			
				// Headings enable none of the three; failure needs a named answer whose failure
				// flag is YES or OPTIONAL, note and camera need the question's note or photo flag
				// to be YES or OPTIONAL.
				cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
				cQuestion oQuestion = oQuestionItem.getQuestion();
				cAnswer oAnswer  = oQuestionItem.getSelectedAnswer();
				
				if(oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
					if(oAnswer != null && oAnswer.Name.isEmpty() == false &&
							(oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES || oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.OPTIONAL)
						) {
						this.mSetActionButtonEnabled(oMnuFailure, true);
					}
					
					if(
							(oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.YES || oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.OPTIONAL) 
							) {
						this.mSetActionButtonEnabled(oMnuNote, true);
					}
					
					// If the question supports an image, then show it!
					if(oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES || oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.OPTIONAL) {
						this.mSetActionButtonEnabled(oMnuCamera, true);
					}
				}
			}
			
			// Show the HP action if it is allowed
			MenuItem  mnuHPtask = oMenu.findItem(R.id.action_hptask);
			// ShowHPicon is inherited and decides whether the helpdesk task item appears.
			mnuHPtask.setVisible(this.ShowHPicon);
			
			MenuItem manageKeys = oMenu.findItem(R.id.action_keys_management);
			
			// Key management shows only for helpdesk key users when the cached key ring check
			// passes.
			if(getApplicationData().getIsHelpdeskKeyUser() && getShowKeyringsOption())
			{
				manageKeys.setVisible(true);
			}
			else
			{
				manageKeys.setVisible(false);
			}

		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onCreateOptionsMenu()", this, ex);
		}

		return true;
	}



	/**
	 * Re-applies on each menu preparation the states that change while answering: save, draft,
	 * delete draft, save-and-new, camera, failure, note and the helpdesk item. Titles, operator
	 * info, access denied and key management keep what onCreateOptionsMenu set. After an exception
	 * it returns false, which keeps the menu from showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu oMenu) {

		try
		{
			

			cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
			
			// Refresh menu options
			this.mSetActionButtonEnabled(oMenu.findItem(R.id.action_scan), this.mCanScanQuestionSetBarCode(oSession));
			this.mSetActionButtonEnabled(oMenu.findItem(R.id.action_save), this.mCanSaveQuestionSet(false));
			this.mSetActionButtonEnabled(oMenu.findItem(R.id.action_save_draft), this.mCanSaveQuestionSet(true));
			
			MenuItem oMnuDeleteDraft = oMenu.findItem(R.id.action_delete_draft);
			if(oSession.getSelectedQuestionSetResult() != null) {
				this.mSetActionButtonEnabled(oMnuDeleteDraft, oSession.getSelectedQuestionSetResult().Istemp);
			}
			
			MenuItem oMnuSaveAndNew = oMenu.findItem(R.id.action_saveandnew);
			MenuItem oMnuCancel = oMenu.findItem(R.id.action_cancel);
			
			// Hide the save & new buttons initially
			oMnuSaveAndNew.setVisible(false);
			oMnuCancel.setVisible(false);
			
			// The save and new button only appears for these audit types when multiple question sets are configured
			cInspectionItem oInspection = oSession.getInspectionItem();
			if(oInspection != null) {
				if ((oInspection.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA || oInspection.getAuditType() == cInspectionItem.eAuditType.NORMAL_ALS || oInspection.getAuditType() == cInspectionItem.eAuditType.NORMAL_ADHOC)
						&& cSyncAgentSettings.getMultiQsr(getApplicationContext())) {
					oMnuSaveAndNew.setVisible(true);
					oMnuCancel.setVisible(true);
					this.mSetActionButtonEnabled(oMnuSaveAndNew, this.mCanSaveQuestionSet(false));
				}
			}
			
            // Always disable these options first
			MenuItem oMnuCamera = oMenu.findItem(R.id.action_camera);
			this.mSetActionButtonEnabled(oMnuCamera, false);
			
			
			// The option to do a failure
			MenuItem oMnuFailure = oMenu.findItem(R.id.action_fail);
			this.mSetActionButtonEnabled(oMnuFailure, false);
			
			// The note
			MenuItem oMnuNote = oMenu.findItem(R.id.action_note);
			this.mSetActionButtonEnabled(oMnuNote, false);
			
			// If there is a selected question, then we need to refresh the camera, failure and note icons
			if(oSession.getSelectedQuestion() != null) {
				cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
				cQuestion oQuestion = oQuestionItem.getQuestion();
				cAnswer oAnswer  = oQuestionItem.getSelectedAnswer();
				
				if(oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
					
					if(oAnswer != null && oAnswer.Name.isEmpty() == false &&
							(oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES || oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.OPTIONAL)) {
						this.mSetActionButtonEnabled(oMnuFailure, true);
					}
					
					if(oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.YES || oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.OPTIONAL) {
						this.mSetActionButtonEnabled(oMnuNote, true);
					}
					
					// If the question supports an image, then show it!
					if(oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES || oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.OPTIONAL) {
						this.mSetActionButtonEnabled(oMnuCamera, true);
					}
				}
			}
			

			// Show the HP action if it is allowed
			MenuItem  mnuHPtask = oMenu.findItem(R.id.action_hptask);
			mnuHPtask.setVisible(this.ShowHPicon);
			
			return super.onPrepareOptionsMenu(oMenu);
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onPrepareOptionsMenu()", this, ex);
		}

		return false;

	}


	/**
	 * Dispatches menu actions behind a repeat-tap guard; mblnSaveAndNew is cleared before the
	 * switch so only the save-and-new item leaves it set. The base handler still runs after every
	 * handled item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem oMenuItem) {

		try {

			// A repeated tap reported by alreadyTapped is consumed without any action.
			if (alreadyTapped()) {
				return true;
			}

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(this.getApplicationContext());

			mblnSaveAndNew = false;
			switch(oMenuItem.getItemId()) {

	      		case android.R.id.home:
	      			onBackPressed();
	      			return true;

            case R.id.action_access_denied:
            {
                // Access denied closes this screen with RESULT_OK and the query_accessdeniedqs
                // flag, leaving the calling screen to act on it.
                Intent mainIntent = new Intent();
                mainIntent.putExtra("query_accessdeniedqs", true);
                this.setResult(RESULT_OK, mainIntent);
                finish();
                break;
            }

				case R.id.action_scan:
					super.startBarcodeScannner();
					break;

                case R.id.action_camera:
                    this.mCameraAction(oApplicationData, oSession);
                    break;

                case R.id.action_note:
                    // Without a selected question neither the note nor the failure screen opens.
                    if(oSession.getSelectedQuestion() != null) {
                        Intent oIntent = new Intent(this, FrmNoteActivity.class);
                        startActivityForResult(oIntent, kACTIVITY_NOTE);
                    }

                    break;

				case R.id.action_fail:
					if(oSession.getSelectedQuestion() != null) {
						this.mGoToFailureScreen();
					}
					break;

	    		case R.id.action_save:
	    			this.imgSave_click(null);
	    			break;

                case R.id.action_hptask:
                    // The leave time is recorded before opening the helpdesk screen so its
                    // cancelled return can trim the duration.
                    qsNavigatedAwayOn = cServerTime.Now(getApplicationContext());
                    gotoHelpdeskHighPriority();
                    break;

	    		// mblnSaveAndNew is reset to false for every other action
	    		case R.id.action_saveandnew:
	    			// The flag is set just before the shared save path; BackgroundTaskDoWork reads
	    			// it after a successful save to create the next result.
	    			mblnSaveAndNew = true;
	    			this.imgSave_click(null);
	    			break;
	    		case R.id.action_operatorinfo:
	    		case R.id.action_operatorinfo_main:	    			
	    			// Shows whatever operator info is loaded, which stays null until the
	    			// background load has finished.
	    			mShowOperatorInfoAlert(mstrOperatorInfo);
	    			break;   			
	    		case R.id.action_cancel:
	    			this.onBackPressed();
	    			break;
	    			
	    		case R.id.action_save_draft:
	    			this.imgSaveDraft_click(null);
	    			break;
	    			
	    		case R.id.action_delete_draft:
	    			mShowPopOver(kPOPOVER_DELETE_DRAFT);
	    			break;

					case R.id.action_keys_management: {
						Intent oIntent = new Intent(getApplicationContext(), FrmKeyRingListActivity.class);
						// Any missing link from session to location id leaves locationId null,
						// which is still put in the extra.
						String locationId = null;
						try {
							locationId = oSession.getInspectionItem().getLocation().getLocationid().toString();
						} catch (Exception oEx) {
						}
						oIntent.putExtra(getString(R.string.jobLocationId), locationId);
						startActivityForResult(oIntent, kACTIVITY_KEYRING_LIST);
						break;
					}

					default:
					break;

			}


	    } catch (Exception e) {

		    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2","onOptionsItemSelected()", this, e);

	    }
	    return super.onOptionsItemSelected(oMenuItem);
	}

	// Evaluated once: shows the keyrings option when more than one key ring item matches the user or the site paths
	private boolean getShowKeyringsOption() {

		// Query arguments are the user id, then the job site's internal path, then its parent
		// paths from the root down; the option needs more than one matching row, so a single row
		// hides it. Any exception fixes the cached answer to false, and the cursor is closed in
		// finally even on the early returns.
		Cursor oCursor = null;

		if(!evalKeyringsOption) {
			return this.showKeyringsOption;
		}

		try
		{
			cSite oJobSite = getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedLocation(getApplicationContext());

			ArrayList<String> lstUserAndSiteIds = new ArrayList<String>();

			lstUserAndSiteIds.add(getApplicationData().getUserId().toString());

			if(oJobSite != null)
			{
				lstUserAndSiteIds.add(oJobSite.Internalpath);

				ArrayList<String> SitePaths = mGetSiteParentInternalPaths(this.getApplicationContext(), oJobSite.getLocationid());

				if(SitePaths != null && SitePaths.size() > 0)
				{
					lstUserAndSiteIds.addAll(SitePaths);
				}
			}

			String[] arrUserAndSiteIds = lstUserAndSiteIds.toArray(new String[lstUserAndSiteIds.size()]);

			oCursor = cDatabaseManager.getInstance().query("query_key_ring_items", null,null, arrUserAndSiteIds, null, getApplicationContext());
			// Marked as evaluated right after the query and before the count check, so the result
			// is cached whether or not rows came back.
			this.evalKeyringsOption = false;

			if(oCursor != null &&  oCursor.getCount() > 1)
			{
				this.showKeyringsOption = true;
				return true;
			}

			this.showKeyringsOption = false;
			return false;
		}
		catch (Exception ex) {
			this.evalKeyringsOption = false;
			this.showKeyringsOption = false;
			return false;
		}
		finally {
			if (oCursor != null)
				oCursor.close();
		}
	}


	/**
	 * Opens the tag issue picker; the chosen reason returns through onTagIssue_Selected.
	 */
	private void mShowTagIssueDialog() {

        cTagIssueDialogFragment.newInstance().show(getSupportFragmentManager(), "TagIssueDialog");
    }
	
	
	/**
	 * Opens the photo screen for the selected question when the device reports a camera, otherwise
	 * shows a toast. The photo path is the temp folder plus the question's temp file name with
	 * every underscore removed, the name that mCheckMandatoryPhoto,
	 * mValidateNoteAndPhoto_InBackground and the first photo pass of the save look for.
	 */
	private void mCameraAction(cApplicationData oApplicationData, cAuditSessionWrapper oSession) {

		// Check that a question is selected
		if(oSession.getSelectedQuestion() != null) {

			// And see if the device has the hardware
			if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

				cQuestionItem oQuestionItem = oSession.getSelectedQuestion();

				String photoFilePath = oApplicationData.getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoTempFileName().replace("_", "");
				Intent oIntent = new Intent(this, FrmPhotoActivity.class);
				oIntent.putExtra("photopath", photoFilePath);
				FrmPhotoActivity.HasInitialised = false;
				this.startActivityForResult(oIntent, kACTIVITY_PHOTO);
			} else {

				// Let the user know that there is no hardware support
				cApplicationData.ShowToast(this.getApplicationContext(), R.string.camera_hardware_not_present);
			}

		}
	}

	/**
	 * Starts a draft save with no validation: closes the score popup, marks the save as running,
	 * hides the action bar and queues kBKG_SAVEAUDIT_DRAFT. No location is requested, and the
	 * draft save writes no geo log.
	 */
	public void imgSaveDraft_click(View oView) {

		try {

			Log_Debug("FrmQuestionSetActivity2", "imgSave_click");
			marrQuestionItemAdapter.ShowScorePopup = false;
			marrQuestionItemAdapter.notifyDataSetChanged();
			this.supportInvalidateOptionsMenu();

			mblnIsSaving = true;

			if (getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
			}

			this.StartBackgroundTask(kBKG_SAVEAUDIT_DRAFT, "Saving Draft Question Set");
		}
		catch(Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "imgSave_click()", this, ex);
		}
	}

    //--------------------------------------------------
    //region Create and Activity Callback events

    /**
     * This method is called when the save buton click event is invoked
     *
     * @param oView - the relevant view
     */
    public void imgSave_click(View oView)
    {
        // Validates and then starts a final save. The first pass stops at the first question that
        // needs a failure and has no active one, or is mandatory, unanswered and not hidden by a
        // condition, selecting that row and showing a toast. The second pass chooses between an
        // immediate complete save and the incomplete-save popover.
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

                    // Rows are checked only when they have a result that is not inactive or belong
                    // to a mandatory question, and are not headings.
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
                            // Only ACTIVE failures count; for example two failures that were both
                            // made inactive give a count of zero and block the save.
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
                                oAuditSession.setSelectedQuestion(intIndex);
                                marrQuestionItemAdapter.notifyDataSetChanged();
                                supportInvalidateOptionsMenu();
                                return;
                            }
                        }

                        //check if question id mandatory, answer should be selected
                        if(oQuestion.Mandatory && !oQuestionItem.IsAnswered() && !oQuestionItem.isConditionalHidden()){
                            cApplicationData.ShowToast(this,R.string.qststresult_page_mandatory_answer);
                            // The blocking row becomes the selected one so the list highlights it
                            // and the menu refreshes for it.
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
            for (cQuestionItem moQuestionItem : oAuditSession.getSelectedQuestionSetResult().Questions)
            {
                if(moQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    continue;

                // Each non-heading answer overwrites the flag and the loop stops at the first
                // unanswered one, so a set holding only headings counts as complete.
                blnQuestionSetComplete=moQuestionItem.IsAnswered();

                if(!blnQuestionSetComplete)
                    break;
            }

            if(blnQuestionSetComplete)
            {
                // The saving flag and the hidden action bar stay until BackgroundTaskResult
                // handles the save, blocking back navigation and the menu meanwhile.
                mblnIsSaving = true;

                if (getSupportActionBar().isShowing()) {
                    getSupportActionBar().hide();
                }
                //Get the location from the phone if location capture is enabled
                if(cSyncAgentSettings.getCaptureGpsData(getApplicationContext())){
                    // With GPS capture on, the save waits for locationFound, which starts the same
                    // background action.
                    requestLocation(kBKG_SAVEAUDIT_COMPLETE);
                }
                else{
                    StartBackgroundTask(kBKG_SAVEAUDIT_COMPLETE,"Saving Question Set");
                }
            }
            else
            {
                // An incomplete set asks first; Yes runs the same final save under
                // kBKG_SAVEAUDIT_INCOMPLETE.
                mShowPopOver(kPOPOVER_SAVE_INCOMPLETE_TAG);
            }
        }
        catch (Exception oException)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "imgSave_click()", this,oException);
        }
    }


    /**
     * The picked date travels as its millisecond count in a string, which the DATE branch of
     * mSetTextualAnswer parses back into Dateanswer.
     */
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
        // Moving away from a question whose named answer requires a failure and has none is
        // refused: a toast names it, the old row stays selected and the failure screen opens.
        // Otherwise the tapped row becomes selected, an input suited to its answer type opens, and
        // the list redraws, scrolls and refreshes the menu.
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
                    // Any failure item in the list, whatever its state, lets the user move on
                    // here.
                    if(oAnswer != null
                            && !oAnswer.Name.isEmpty()
                            && oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES){

                        //Check if any failures have been created
                        if(oSelectedQuestionItem.FailureResults.size() == 0){
                            //If the selected answer flags the failure required, then it is mandatory to create an failure
                            cApplicationData.ShowToast(this,R.string.qstsetreslt_page_failurerequired, oSelectedQuestion.Name);
                            auditSession.setSelectedQuestion(auditSession.getSelectedQuestionSetResult().SelectedIndex);
                            marrQuestionItemAdapter.notifyDataSetChanged();
                            mGoToFailureScreen();
                            return;
                        }
                    }
                }


                // SelectedIndex must change before getSelectedQuestion is read, since the switch
                // below works on the newly selected row.
                selectedQuestionSetResult.SelectedIndex = intPosition;

                cQuestionItem oCurrentSelectedQuestion= auditSession.getSelectedQuestion();

                //Now depending on the type of the answer we'll get the input from reviewer
                switch (oCurrentSelectedQuestion.getQuestion().Answertype)
                {
                    //In case of numeric value, show numeric keyboard
                    case NUMBER:
                        //Show a keyboard and get the input
                        txtTextualAnswer.setVisibility(View.VISIBLE);
                        // Digits with a decimal point; the typed text reaches mSetTextualAnswer
                        // through TextualAnswerListener.
                        txtTextualAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        txtTextualAnswer.setSingleLine();
                        // An answered question is prefilled with its stored text, or with
                        // Numberanswer when no text was kept.
                        if(oCurrentSelectedQuestion.IsAnswered())
                        {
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
                        // An answered date question opens the picker on its stored date.
                        if(oCurrentSelectedQuestion.IsAnswered())
                            oDatePickerFragment.SelectedDate = oCurrentSelectedQuestion.QuestionResult.Dateanswer;
                        oDatePickerFragment.show(getSupportFragmentManager(), "datePicker");

                        //Hide the text answer field
                        txtTextualAnswer.setVisibility(View.GONE);
                        break;

                    //for text, long text
                    case TEXT:
                        // Short text opens the single-line popup; long text goes to its own
                        // screen, whose OK return redraws the list.
                        mShowEditTextPopup(false);
                        break;
                    case LONGTEXT:
                        startActivityForResult(new Intent(FrmQuestionSetRecyclerActivity.this, FrmLongTextAnswerActivity.class), kACTIVITY_LONGTEXT);
                        break;


                    // Score questions show their choices through the adapter's score popup flag.
                    case SCORE:
                    case CONDITIONAlSCORE:
                        txtTextualAnswer.setVisibility(View.GONE);
                        marrQuestionItemAdapter.ShowScorePopup = true;
                        break;

                    //In case of heading, toggle NA for the questions of the heading
                    case HEADING:
                        // Tapping a heading flips its N/A mark and applies it to the questions
                        // beneath it.
                        mToggleNACheckedForHeader(intPosition, !oCurrentSelectedQuestion.isChecked);
                        break;
                }

                //Refresh the list and the options menu
                marrQuestionItemAdapter.notifyDataSetChanged();
                // recyclerViewScroller exists only when auto-scroll is allowed, which is why this
                // flag guards its use.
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
     * Builds a full-screen text popup titled with the question name and prefilled with its active
     * text answer. OK stores the text through mSetTextualAnswer, swallowing any exception, and
     * then dismisses; back and outside touches close it without storing.
     */
    private void mShowEditTextPopup(boolean isMultiline){
        final Dialog oCustomAlert = new Dialog(this);
        oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oCustomAlert.setContentView(R.layout.custom_edittext_popup);
        oCustomAlert.setCancelable(true);
        oCustomAlert.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams oLayoutParams = new WindowManager.LayoutParams();

        if(oCustomAlert.getWindow() != null){
            // The enlarged attributes are applied after show below; when the dialog has no window
            // its size is left as is.
            oLayoutParams.copyFrom(oCustomAlert.getWindow().getAttributes());
            oLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            oLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        else{
            oLayoutParams = null;
        }

        TextView tvTitle=oCustomAlert.findViewById(R.id.custom_edittext_popup_title);
        tvTitle.setText("Question: "+mGetSelectedQuestionTitle());

        editText=oCustomAlert.findViewById(R.id.custom_edittext_popup_edittext);
        // Multiline mode caps the text at 2500 characters; single-line mode sets no limit.
        if(isMultiline){ InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(2500);
            editText.setFilters(fArray);
        }
        editText.setText(mGetSelectedQuestionAnswer());

        Button oBtnPositive = oCustomAlert.findViewById(R.id.custom_edittext_popup_btnpositive);
        oBtnPositive.setOnClickListener(new View.OnClickListener() {public void onClick(View oView) {

                try{
                    mSetTextualAnswer(editText.getText().toString());
                }
                catch (Exception ex){ }
                oCustomAlert.dismiss();
            }
        });

        oCustomAlert.show();
        if(oCustomAlert.getWindow() != null && oLayoutParams != null){
            oCustomAlert.getWindow().setAttributes(oLayoutParams);
        }

        editText.setFocusableInTouchMode(true);
        // Focus and keyboard are requested in a posted runnable so they run after the dialog's
        // views are laid out.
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
        // Marks a temp result inactive and saves it locally only, then unloads the questions. The
        // session is cleaned up and synced only when it holds no temp result, no non-draft result
        // and no results at all. Any exception is swallowed, and the screen then stays open.
        try {
            moCustomAlert.dismiss(); //dismiss popup

            //get the current qsr and set it to inactive if it is temp
            cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
            cAudit oCurrentQsr = oAuditSession.getSelectedQuestionSetResult();

            // Only a draft is deactivated; a non-draft result is left as is and merely unloaded.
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

        // Marks every failure of the given question result inactive and cancels their incidents.
        // With blnSaveAsDraft a failure is queued as a draft while its question result is not
        // inactive, else saved locally; with only blnInactivateOnly it is saved locally; otherwise
        // it is saved normally. The save routine passes its draft flag as blnInactivateOnly and
        // its was-temp flag as blnSaveAsDraft.
        cFailureResultItem oFailureResult;
        if (oCursor != null && oCursor.getCount() > 0) {
            oCursor.moveToFirst();
            while (oCursor.isAfterLast() == false) {
                oFailureResult = new cFailureResultItem(oCursor);

                // Failures already inactive are left unsaved unless blnSaveAsDraft is set; either
                // way the incident cancellation below still runs for them.
                if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE || blnSaveAsDraft) {
                    //Inactivate the failure in all cases
                    oFailureResult.Statecode = cFailureresult.eStatecodeEnumerator.INACTIVE;

                    if (blnSaveAsDraft) {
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
            oCursor.close();
            // Nulling the cursor after closing keeps the check below from closing it a second
            // time.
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
        // Cancels every incident that points at the given failure result and is not yet canceled,
        // but only once that failure is inactive; an active failure returns at once. Callers pass
        // the draft flag as blnSaveAsDraft and the was-temp flag as blnSaveAsInstance, and
        // was-temp is tested first when choosing how each incident is saved.
        if(oFailureResult != null){
            if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE) {
                return;
            }
        }

        // The query leaves out incidents whose status code is already canceled, and the loop also
        // skips any whose state code is canceled.
        String strCanceledStatusCode = cIncident.eStatuscodeEnumerator.CANCELED.getEnumIdAsString();

        //Get the incidents linked with this failure that are not cancelled yet
        Cursor oCaseCursor = cDatabaseManager.getInstance().query("incident", null,
                "inno_incident_failureresultid" + "=? AND " + "statuscode" + "!=?",
                new String[] { oFailureResult.getLocalId().toString(), strCanceledStatusCode },
                null, getApplicationContext());

        if (oCaseCursor != null && oCaseCursor.getCount() > 0) {
            oCaseCursor.moveToFirst();
            while (oCaseCursor.isAfterLast() == false) {
                cIncidentItem oIncident = new cIncidentItem(oCaseCursor);
                if (oIncident.Statecode != cIncident.eStatecodeEnumerator.CANCELED) {
                    //Update the job
                    oIncident.Statecode = cIncident.eStatecodeEnumerator.CANCELED;
                    // Each cancellation carries a status note saying the answer changed.
                    oIncident.Statusnotes = getString(R.string.incident_canceledduetoanswerupdate);
                    // The same status source value the save routine stamps on failure cases.
                    oIncident.Statussource = "D";

                    oIncident.CancelCase(getApplicationContext());

                    if(blnSaveAsInstance){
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
        // The activity indicator goes up with the action id before the request, locking the UI
        // while the location is fetched.
        ShowActivityIndicatorAndLockUI(intAction,true,"Retrieving Location");
        super.requestLocation(intAction);
    }
    //endregion

    //--------------------------------------------------
    //region aLocationBaseActivity

    @Override
    public void locationFound(boolean blnLocationFound,Location oLocation,int intAction)
    {
        // Keeps the position only when one was found, yet starts the waiting background action
        // either way, so a save does not stall on a missing fix. Only the two final-save actions
        // and operator info are started from here.
        super.locationFound(blnLocationFound, oLocation, intAction);

        try{
            if (blnLocationFound)
            {
                moLocation = oLocation;
            }

            switch(intAction){
                case kBKG_SAVEAUDIT_COMPLETE:
                case kBKG_SAVEAUDIT_INCOMPLETE:
                case kBKG_LOADOPERATORINFO:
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
        // Title comes from a string resource id supplied by the session, the subtitle from the
        // session text when it is not empty; with no session the bar keeps its defaults.
        ActionBar oActionBar = getSupportActionBar();

        oActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(true);

        cAuditSessionWrapper oAudit = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
        if(oAudit != null){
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
        // Opens the failure screen for an answered, non-heading selected question whose named
        // answer has failure required YES and no failure items yet; OPTIONAL answers never open
        // it. Returns whether it opened.
        cQuestionItem oSelectedQuestionItem = cApplicationData.sharedApplicationData(this)
                .getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
        cQuestion oSelectedQuestion = oSelectedQuestionItem.getQuestion();
        cAnswer oAnswer = oSelectedQuestionItem.getSelectedAnswer();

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

    /**
     * For image and signature questions it opens the draw screen when unanswered, otherwise trims
     * surplus answer image files and opens the image list; for an unanswered scan question it
     * opens the proof of presence dialog. It returns true when something opened and false
     * otherwise, including for an answered scan question, which is only redrawn.
     */
    private boolean mCheckAndShowImageAnswerScreenOrScanPopup() throws Exception {
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
        cQuestionItem oSelectedQuestionItem = oApplicationData.getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();

        cQuestion oSelectedQuestion = oSelectedQuestionItem.getQuestion();
        if (oSelectedQuestion.Answertype == cQuestion.eAnswertypeEnumerator.IMAGE
                || oSelectedQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {

            if (!oSelectedQuestionItem.IsAnswered()) {
                String strFullFileName =
                        oApplicationData.getTempPhotoFolderPath();
                strFullFileName += File.separator + (oSelectedQuestionItem.getPhotoTempFileName());

                Intent oIntent = new Intent(this, FrmDrawActivity.class);
                oIntent.putExtra("photopath", strFullFileName);
                this.startActivityForResult(oIntent, kACTIVITY_IMAGE);

                return true;
            }

            String strFullFileName =
                    oApplicationData.getTempPhotoFolderPath();
            strFullFileName += File.separator + (oSelectedQuestionItem.getPhotoTempFileName());

            if (!TextUtils.isEmpty(strFullFileName) && !TextUtils.isEmpty(oSelectedQuestionItem.QuestionResult.Textanswer)) {
                // delete the image files beyond the selected number
                int selectedNumberAnswer = Integer.parseInt(oSelectedQuestionItem.QuestionResult.Textanswer.substring(0, 1));
                // The first character of Textanswer is read as the number of answer images, and
                // files for the numbers above it up to four are deleted; for example an answer
                // starting with 2 deletes the files for 3 and 4, whose names swap each _.jpg for i
                // underscores followed by _.jpg.
                for (int i = selectedNumberAnswer + 1; i < 5; i++) {
                    String postfix = null;
                    switch (i) {
                        case 1:
                            postfix = "_" + "_.jpg";
                            break;
                        case 2:
                            postfix = "__" + "_.jpg";
                            break;
                        case 3:
                            postfix = "___" + "_.jpg";
                            break;
                        case 4:
                            postfix = "____" + "_.jpg";
                            break;
                        default:
                            postfix = "_.jpg";
                            break;
                    }

                    String strFileNameExcludingExtension = strFullFileName.replace("_.jpg", postfix);
                    File f = new File(strFileNameExcludingExtension);
                    if (f.exists()) {
                        cFile.deleteRecursive(f);
                    }
                }

            }



            Intent oIntent = new Intent(this, FrmImageListActivity.class);
            // The image list is told whether it shows signatures; its OK return marks the answer
            // changed.
            oIntent.putExtra("isSignature", oSelectedQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE);

            this.startActivityForResult(oIntent, kACTIVITY_IMAGELIST);


            return true;
        }
        // Scan question
        if (oSelectedQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {

            if (!oSelectedQuestionItem.IsAnswered()) {

                mShowProofOfPresenceDialog();
                return true;
            } else {

                // display the scanned barcodes
                marrQuestionItemAdapter.notifyDataSetChanged();
            }

        }
        return false;
    }

    // Check mandatory photo
    private boolean mCheckMandatoryPhoto(boolean bln) throws Exception {
        // Checks whether the selected, answered, non-N/A question with a required photo has its
        // photo file, skipping follow-up results entirely. With bln true a missing photo opens the
        // camera and returns true; with false it records that no photo was taken. A found file
        // marks the photo as taken, and every other path returns false.
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
        cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

        
        // check if we are on a follow up
        if (oSession.getSelectedQuestionSetResult().Questionsetresult_previousqsrid != null) {
            return false;
        }
        cQuestionItem oCurrentQuestionItem = oSession.getSelectedQuestion();

        cQuestion oSelectedQuestion = oCurrentQuestionItem.getQuestion();

        boolean blnCheckPhoto = false;

        // only answered, non-heading questions are checked
        if (oSelectedQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
            if (oCurrentQuestionItem.IsAnswered()) {
                if (oCurrentQuestionItem.QuestionResult.Textanswer != null
                && !oCurrentQuestionItem.QuestionResult.Textanswer.isEmpty()) {
                    // question requires a photo
                    if (oSelectedQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES) {
                                    // An answer whose Value is -1 counts as N/A and needs no
                                    // photo.
                                    boolean blnIsNA = (oCurrentQuestionItem.getSelectedAnswer() != null &&
                                            oCurrentQuestionItem.getSelectedAnswer().Value.doubleValue() == -1);
                                    blnCheckPhoto = blnIsNA ? false : true;
                                    if (blnCheckPhoto) {
                                        String strFullFileName = oApplicationData.getTempPhotoFolderPath();
                                                // Same underscore-free temp name that mCameraAction
                                                // writes.
                                                strFullFileName += File.separator  +oCurrentQuestionItem.getPhotoTempFileName().replace("_", "");
                                                File oPhotoFile = new File(strFullFileName);
                                                if (oPhotoFile.exists()) {
                                                    oCurrentQuestionItem.setPhotoTaken(true);
                                                }
                                                else {
                                                    cApplicationData.ShowToast(this, "Question: " + oCurrentQuestionItem.getQuestion().Name + ", requires a mandatory photo");
                                                    if (bln) {
                                                            mCameraAction(oApplicationData, oSession);
                                                            return true;
                                                    } else {
                                                        oCurrentQuestionItem.setPhotoTaken(false);
                                               }
                                                }
                                    }
                                }
                            }

                        }
                    
        }
        return false;
    }
    // Toggle N/A check box
    private void mToggleNACheckedForHeader(int intHeaderIndex, boolean blnChecked) throws Exception {
        try {
            // get container
            cAudit oAudit = cApplicationData.sharedApplicationData(getApplicationContext())
                    .getCurrentAuditSession(getApplicationContext()).getSelectedQuestionSetResult();

            // get the heading item
            cQuestionItem oQuestionItem = oAudit.Questions.get(intHeaderIndex);
            if (oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
                return;
            }

            // Save check box state
            oQuestionItem.isChecked = blnChecked;

            // mark children up to the next heading
            ++intHeaderIndex;
            while (intHeaderIndex < oAudit.Questions.size()) {

                oQuestionItem = oAudit.Questions.get(intHeaderIndex);
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    return;

                oQuestionItem.notApplicableAnswer(getApplicationContext(), blnChecked);
                ++intHeaderIndex;
            }
        } catch (Exception oExec) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2",
                    "mToggleNACheckedForHeader", getApplicationContext(), oExec);
        }
    }
    
    /**
     * Returns the period only while it still needs audits, clamping a negative AuditCount to zero
     * in memory first; for example a count of 3 against a target of 3 returns null, so the caller
     * adds nothing. A null id or a missing period also returns null.
     */
    private cSampleAuditPeriod mGetSampleAuditPeriod(Context oContext, UUID oSampleAuditPeriodId) throws Exception {
        
        if (oSampleAuditPeriodId == null) {return null;}
        
        cSampleAuditPeriod oSampleAuditPeriod = cSampleAuditPeriod.Load(oSampleAuditPeriodId, oContext);
        
        if (oSampleAuditPeriod == null) {return null;}
        
        if (oSampleAuditPeriod.AuditCount < 0) { oSampleAuditPeriod.AuditCount = 0;}
        
        if (oSampleAuditPeriod.AuditCount < oSampleAuditPeriod.TargetAuditCount)
        {
            return oSampleAuditPeriod;
        }
        else { return null; }
    }

    /**
     * Returns the selected question's text answer only when its result is ACTIVE, else an empty
     * string; a missing question or result ends in the catch with the empty string.
     */
    private String mGetSelectedQuestionAnswer() {
       String strAnswer = "";
        try {
            cQuestionItem oQuestionItem = cApplicationData.sharedApplicationData(this).
                    getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
            if(oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE)
               strAnswer = oQuestionItem.QuestionResult.Textanswer;
        }
        catch (Exception oExep) {
        }
        return strAnswer;
    }

    /**
     * Returns the selected question's name, or an empty string when there is none.
     */
    private String mGetSelectedQuestionTitle() {
        try {
            cQuestionItem oQuestionItem = cApplicationData.sharedApplicationData(this).
                    getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
            return oQuestionItem.getQuestion().Name;
        }
        catch (Exception oExep) {

        }
        return "";
    }


    /**
     * Writes a typed, popup or picked value into the selected question's result, creating a fresh
     * empty result when the current one is missing or inactive, and stamps it ACTIVE with server
     * time. Afterwards it marks answers changed, refreshes list and menu, then runs the failure
     * check and the mandatory photo check, each of which may open a screen.
     */
    private void mSetTextualAnswer(String strTextualAnswer) throws Exception {
        cQuestionItem oSelectedQuestionItem = cApplicationData.sharedApplicationData(this).
                getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();

        cQuestion oSelectedQuestion = oSelectedQuestionItem.getQuestion();

        // get current result
        cQuestionresult oQuestionResult = oSelectedQuestionItem.QuestionResult;
        if (oQuestionResult == null || oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
            oQuestionResult = oSelectedQuestionItem.CreateEmptyResult(this);
        }
        
        // set textual result
        oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
        oQuestionResult.Overriddencreatedon = cServerTime.Now(this);

        switch (oSelectedQuestion.Answertype) {
            case SCORE:
            case CONDITIONAlSCORE:
                // Score answers are set through the adapter, so reaching here with one throws to
                // the caller.
                throw new Exception("mSetTextualAnswer() SCORE not supported for this method");


            case NUMBER:
                try {
                    BigDecimal compareNumber = new BigDecimal(strTextualAnswer);
                    // Values above 100000000000 are refused with a toast; equal values pass,
                    // because compareTo returns +1 only for a strictly greater number.
                    BigDecimal maxAllowedNumber = new BigDecimal(100000000000L);

                    if (compareNumber.compareTo(maxAllowedNumber) == +1) {
                        cApplicationData.ShowToast(this, getString(R.string.frmquestionset_number_answer_max_error));
                        // This break leaves the switch, so neither number nor text changes, though
                        // the result was already marked ACTIVE above.
                        break;
                    } else {
                        oQuestionResult.Numberanswer = new BigDecimal(strTextualAnswer);
                    }
                } catch (NumberFormatException ex) {
                    // Text that is not a number stores 0 while the raw string is kept below; for
                    // example abc gives Numberanswer 0 and Textanswer abc.
                    oQuestionResult.Numberanswer = new BigDecimal(0);
                }
                // keep the string alive so we don't get an application error
                oQuestionResult.Textanswer = strTextualAnswer;
                break;

            case LONGTEXT:
            case TEXT:
                oQuestionResult.Textanswer = strTextualAnswer;
                break;

            case DATE:
                // Expects the millisecond string from onDateSet; any other text throws out of this
                // method.
                Date dtmDate = new Date(Long.parseLong(strTextualAnswer));
                oQuestionResult.Dateanswer = dtmDate;
                break;
            
            default:
                break;
        }

        // save result
        oSelectedQuestionItem.QuestionResult = oQuestionResult;
        
        // UI change required
        mblnAnswerUpdated = true;

        // Both checks run after the refresh, so the photo check runs even when the failure screen
        // has just opened, unlike QuestionSetAnswerUpdated.
        marrQuestionItemAdapter.notifyDataSetChanged();
        supportInvalidateOptionsMenu();
        // Check failure after textual answer
        mCheckAndShowFailureScreen();
        // Check mandatory photo
        mCheckMandatoryPhoto(true);
    }

    private boolean getShowBarcodeScanButton(Context oContext) {
        return(cSyncAgentSettings.getShowBarcodeScanButton(
                oContext.getApplicationContext()));
    }

    /**
     * Final-save check that every answered, non-N/A question with a required note has one and with
     * a required photo has its file; at the first gap it sets ErrorMessage, selects that row and
     * returns false. Headings and unanswered questions are passed over.
     */
    private boolean mValidateNoteAndPhoto_InBackground() throws Exception {
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
        cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

        
         // The index counts every row, headings and unanswered ones included. It is the
         // position written to SelectedIndex when a note or photo is missing.
         int intQuestionSetAnswerIndex = -1;
         
         for (cQuestionItem oQuestionItem : oSession.getSelectedQuestionSetResult().Questions) {
             ++intQuestionSetAnswerIndex;
             if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                 continue;
             }
                          
             if (oQuestionItem.IsAnswered()) {
                 
                 if (oQuestionItem.IsNA()) {
                     continue;   
                 }
                 
                 cQuestion oQuestion = oQuestionItem.getQuestion();
                 
                 String strNote = oQuestionItem.getNote();
                 String strPhotoFilePathName = oApplicationData.getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoTempFileName().replace("_", "");

                 if (oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.YES && TextUtils.isEmpty(strNote)) {
                     ErrorMessage = "Cannot proceed due to a question missing a note. Question: " + oQuestion.Name;
                     oSession.getSelectedQuestionSetResult().SelectedIndex= intQuestionSetAnswerIndex;
                     return false;   
                 }
                 
                 // The photo counts only if the underscore-free temp file written for
                 // mCameraAction exists.
                 if (oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES && !TextUtils.isEmpty(strPhotoFilePathName)) {
                     
                     File oPhotoFile = new File(strPhotoFilePathName);
                     if (!oPhotoFile.exists()) {
                         
                         ErrorMessage = "Cannot proceed due to a question missing a photo. Question: " + oQuestion.Name;
                         oSession.getSelectedQuestionSetResult().SelectedIndex= intQuestionSetAnswerIndex;
                         
                         return false;
                     }
                 }                 
             }
         }
         
         return true;
     }

     /**
      * Focuses the inline field and asks for the soft keyboard.
      */
     protected void mShowKeyboardForAnswer() {

        txtTextualAnswer.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtTextualAnswer, 0);
    }

     /**
      * Hides the keyboard through the inline field's window token.
      */
     private void hideKeyboard() {
         InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(txtTextualAnswer.getWindowToken(), 0);
     }

     /**
      * Shows operator info
      */
    private void mShowOperatorInfoAlert(final String strOperatorInfoMessage) {
        // Builds a tabbed dialog with operator, location and, when available, confidential
        // information, with the operator tab shown first. The confidential text is decrypted once
        // while the dialog is built, and every opening of its tab writes a view record.
        oOperatorInfoAlert = new Dialog(this);
        oOperatorInfoAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oOperatorInfoAlert.setContentView(R.layout.custom_alert_operatorinfo);
        oOperatorInfoAlert.setCancelable(true);
        oOperatorInfoAlert.setCanceledOnTouchOutside(true);
        final TextView lblMessage = (TextView)oOperatorInfoAlert.findViewById(R.id.customalert_operinfo_message);
        final Button btnOpInfoTitle = (Button)oOperatorInfoAlert.findViewById(R.id.customalert_operinfo_title);
        final Button btnLocInfoTitle = (Button)oOperatorInfoAlert.findViewById(R.id.customalert_locinfo_title);
        // confidential info tab
        final Button btnConfidentialInfoTitle = (Button)oOperatorInfoAlert.findViewById((R.id.customalert_confidentialinfo_title));

        btnLocInfoTitle.setVisibility(View.VISIBLE);

        // The confidential tab needs both a location id and text from the last operator info load.
        if (mstrConfLocId == null || TextUtils.isEmpty(mstrLocConfInfo)) {
            btnConfidentialInfoTitle.setVisibility(View.GONE);
        }
        else {
            btnConfidentialInfoTitle.setVisibility(View.VISIBLE);
        }

        final boolean isWebserviceVersion_19_2_orAbove = cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(getApplicationContext());

        final cCustomLinkMovementMethod moLinkMovementMethod = new cCustomLinkMovementMethod();

        String strOperatorInfo = strOperatorInfoMessage;

        if (!TextUtils.isEmpty(strOperatorInfoMessage)) {
            // When the split marker is present, only the segment after its first occurrence is
            // shown; for example text A, marker, text B shows B.
            String[] split = strOperatorInfo.split("</STCRM_INFO>");
            if (split != null && split.length > 1) {
                strOperatorInfo = split[1];
            }
        }
        if (strOperatorInfo == null) { strOperatorInfo = "";}

        // append site info
        if (isWebserviceVersion_19_2_orAbove && !TextUtils.isEmpty(mstrLocSiteInfo)) {
            strOperatorInfo += "\n\n" + mstrLocSiteInfo;
        }

        // Text with links is made clickable through the custom movement method; empty text leaves
        // the label unchanged.
        if (!TextUtils.isEmpty(strOperatorInfo)) {
            lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(strOperatorInfo));
            lblMessage.setMovementMethod(moLinkMovementMethod);
        }

        // show location confidential info
        String strLocationConsfidentialInfo = "";
        if (mstrConfLocId != null && !TextUtils.isEmpty(mstrLocConfInfo)) {
            String strConfidentialInfo = mstrLocConfInfo;
            if (!TextUtils.isEmpty(strConfidentialInfo)) {

                XCrypto oCrypto = new XCrypto();
                try {
                    // A decryption failure is logged and leaves the confidential tab text empty.
                    strLocationConsfidentialInfo = oCrypto.decrypt(strConfidentialInfo, true);
                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "[xCrypto.decrypt]",
                            this, e);
                }


            }
        }


        // Final copies let the tab listeners show the texts as they were when the dialog opened,
        // even if a later load changes the fields.
        final String finalOpInfo = strOperatorInfo;
        final String finalLocInfo = mstrLocInfo;
        final String finalConfidentialInfo = strLocationConsfidentialInfo;

        btnOpInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (finalOpInfo != null) {
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalOpInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                    } else {
                        lblMessage.setText("No Operator Information Available");
                    }
                    // The active tab is underlined and bolded; the other tabs get the same flags
                    // with those two bits cleared.
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                } catch (Exception oExec) {

                    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mShowOperatorInfoAlert"
                            , FrmQuestionSetRecyclerActivity.this, oExec);
                }

            }
        });

        btnLocInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (finalLocInfo != null) {
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalLocInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                    } else {
                        lblMessage.setText("No Location Information Available");
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);

                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                } catch (Exception oExec) {

                    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mShowOperatorInfoAlert"
                            , FrmQuestionSetRecyclerActivity.this, oExec);
                }
            }
        });

        // Confidential information; viewing it is recorded in the history
        btnConfidentialInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (finalConfidentialInfo != null) {
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalConfidentialInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);

                        // Each tap on this tab saves a new history record with user, device,
                        // location, a fixed detail text and server time.
                        cConfidentialHistory confidentialHistory = new cConfidentialHistory();

                        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
                        confidentialHistory.UserId = oApplicationData.getUserId();

                        cMobileDeviceItem moMobileDeviceItem = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                        if (moMobileDeviceItem != null) {
                            confidentialHistory.MobileDeviceId = moMobileDeviceItem.getMobiledeviceid();
                        }

                        confidentialHistory.LocationId = mstrConfLocId;
                        confidentialHistory.Details = "Viewed through Servicetrac mobile app: Question Set Page";

                        confidentialHistory.Name = "View";

                        confidentialHistory.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                        confidentialHistory.Save(getApplicationContext());

                    } else {
                        lblMessage.setText("No Confidential Information Available");
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

                } catch (Exception oExec) {

                    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mShowOperatorInfoAlert"
                            , FrmQuestionSetRecyclerActivity.this, oExec);
                }
            }
        });
        // The operator tab starts highlighted, matching the message set above.
        btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        oOperatorInfoAlert.show();
    }

	/**
	 * Reads the location's note from the first row of query_location_note and, when the setting
	 * allows, appends contact information, falling back to the contact info query over the
	 * location and its parents. Errors are swallowed and the text built so far is returned.
	 */
	private String mGetLocationNote(UUID UUIDCurrentLocId)
	{
		String strNote = "";
		String tstrLocationId = UUIDCurrentLocId.toString();

		Cursor oCursor = null;

		try
		{
			String[] lstrValues = { tstrLocationId };

			oCursor = cDatabaseManager.getInstance().query("query_location_note", null, null, lstrValues, null, getApplicationContext());

			if ((oCursor != null) && (oCursor.getCount() > 0))
			{
				oCursor.moveToFirst();

				int intNoteColumnIndex = oCursor.getColumnIndex("inno_note");
				String tstrNote = oCursor.getString(intNoteColumnIndex);

				if (tstrNote != null) strNote = tstrNote;

				if (cSyncAgentSettings.getShowLocationContactInfo(getApplicationContext()))
				{
					int intContactColumnIndex = oCursor.getColumnIndex("inno_contactinformation");
					String strContactInfo = oCursor.getString(intContactColumnIndex);

					if (TextUtils.isEmpty(strContactInfo)) strContactInfo = mGetConfidentialNote(UUIDCurrentLocId, false, true);

					if (!TextUtils.isEmpty(strContactInfo))
					{
						// Contact text is added under its own heading after a blank line.
						strNote+= "\n\n" + "Contact Information:" + "\n" + strContactInfo;
					}
				}
			}
		}
		catch (Exception oEx)
		{
			;
		}
		finally
		{
			if (oCursor != null) oCursor.close();
		}

		return strNote;
	}

	/**
	 * Reads one text column from the first row of a query over the location and its parent paths:
	 * site operator instructions, contact information, or by default the confidential note. Web
	 * services below 19.1 get an empty string. Only the confidential variant with a non-empty note
	 * records the row's location id in mstrConfLocId.
	 */
	private String mGetConfidentialNote(UUID UUIDCurrentLocId, boolean aGetSiteOperatorInfo, boolean aGetContactInfo)
	{
		boolean blnSupportsNotification = cSyncAgentSettings.isWebserviceVersion_19_1_orAbove(getApplicationContext());
		Cursor oCursor = null;

		String strNote = "";

		UUID UUIDLocationId = null;

		if (blnSupportsNotification)
		{
			// Site operator info wins when both flags are set, because it is tested first.
			String strQueryName = "query_location_conf_note";

			if (aGetSiteOperatorInfo)
			{
				strQueryName = "query_location_site_op_info";
			}
			else if (aGetContactInfo)
			{
				strQueryName = "query_location_contact_info";
			}

			try
			{
				ArrayList<String> lstrValues = new ArrayList<>();

				if (UUIDCurrentLocId != null)
				{
					lstrValues.add(UUIDCurrentLocId.toString());

					ArrayList<String> lParentPaths = null;

					lParentPaths = mGetSiteParentInternalPaths(getApplicationContext(), UUIDCurrentLocId);

					// Arguments are the location id followed by parent paths from the root down,
					// as mGetSiteParentInternalPaths returns them.
					if ((lParentPaths != null) && (lParentPaths.size() > 0)) lstrValues.addAll(lParentPaths);
				}

				String[] lstrParams = lstrValues.toArray(new String[lstrValues.size()]);

				oCursor = cDatabaseManager.getInstance().query(strQueryName, null, null, lstrParams, null, getApplicationContext());

				if ((oCursor != null) && (oCursor.getCount() > 0))
				{
					oCursor.moveToFirst();

					int lintConfLocColumnIndex = oCursor.getColumnIndex("inno_confidential");

					if (aGetSiteOperatorInfo) lintConfLocColumnIndex = oCursor.getColumnIndex("inno_siteoperatorinstructions");
					else if (aGetContactInfo) lintConfLocColumnIndex = oCursor.getColumnIndex("inno_contactinformation");

					int lintConfLocLocIdColumnIndex = oCursor.getColumnIndex("inno_locationid");

					strNote = oCursor.getString(lintConfLocColumnIndex);

					// The row's own location id is kept, and it may belong to a parent of the
					// requested location.
					UUIDLocationId = UUID.fromString(oCursor.getString(lintConfLocLocIdColumnIndex));
				}
			}
			catch (Exception oEx)
			{
				// A failed query leaves strNote as built so far, possibly empty.
				;
			}
			finally
			{
				if (oCursor != null) oCursor.close();
			}
		}

		// They are looking for confidential location note, not site operator instructions / contact information, so set the location Id variable
		if ((!aGetSiteOperatorInfo) && (!aGetContactInfo) && (!TextUtils.isEmpty(strNote)) && (UUIDLocationId != null))
		{
			mstrConfLocId = UUIDLocationId;
		}

		return strNote;
	}

	/**
	 * Walks the Parent chain upward, inserting each parent's internal path at the front, until a
	 * parent is null, equals aDatabaseTable.kEMPTY_UUID or cannot be loaded. The start location's
	 * own path is left out; for example a site C under B under A returns the paths of A then B.
	 */
	private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception
	{
		ArrayList<String> listParentPaths = new ArrayList<String>();

		if (oLocationId == null) return listParentPaths;

		cLocation oLocation = cLocation.Load(oLocationId, oContext);

		if (oLocation == null) return listParentPaths;

		while ((oLocation != null) && (oLocation.Parent != null) && (!oLocation.Parent.equals(aDatabaseTable.kEMPTY_UUID)))
		{
			oLocation = cLocation.Load(oLocation.Parent, oContext);

			if (oLocation != null) listParentPaths.add(0, oLocation.Internalpath);
		}

		return listParentPaths;
	}

	/**
	 * Cancels the operator info dialog if one has been built.
	 */
	public void btnOpInfoClose_click (View view)
	{
		if (oOperatorInfoAlert != null) oOperatorInfoAlert.cancel();
	}

	/**
	 * Fills the shared dialog for the given tag, rebinding all three buttons each time. For a
	 * draft result every tag except save-incomplete and delete-draft also shows the discard button
	 * and its warning. An unknown tag returns without showing, and exceptions are swallowed.
	 */
	private void mShowPopOver(int intTag)
	{
		try
		{
			moCustomAlert_Tag = intTag;
			TextView lTextView = (TextView) moCustomAlert.findViewById(R.id.customalert_message);
			Button lPositiveButton = (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);
			lPositiveButton.setOnClickListener(CustomAlert_PostitiveButton);
			Button lNegativeButton = (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);
			lNegativeButton.setOnClickListener(CustomAlert_NegativeButton);
			Button lDeleteDraftButton = (Button) moCustomAlert.findViewById(R.id.customalert_btnDeleteDraft);
			lDeleteDraftButton.setOnClickListener(CustomAlert_DeleteDraftButton);
			TextView ltxtWarningMessage2 = (TextView) moCustomAlert.findViewById(R.id.customalert_extramessage2);

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oSession =  oApplicationData.getCurrentAuditSession(getApplicationContext());

			boolean lblnIsDraft = oSession.getSelectedQuestionSetResult().Istemp;

			if (lblnIsDraft)
			{
				switch (moCustomAlert_Tag)
				{
					case kPOPOVER_SAVE_INCOMPLETE_TAG:
					case kPOPOVER_DELETE_DRAFT:
						break;
					default:
						lDeleteDraftButton.setVisibility(Button.VISIBLE);
						ltxtWarningMessage2.setVisibility(TextView.VISIBLE);
						ltxtWarningMessage2.setText("The discard draft action cannot be undone.");
						break;
				}
			}

			switch (moCustomAlert_Tag)
			{
				case kPOPOVER_CANCEL_AUDIT_TAG:
					lTextView.setText(R.string.qstsetreslt_page_confirmation_cancel);
					lPositiveButton.setText(R.string.yes_label);
					lNegativeButton.setText(R.string.no_label);
					break;
				case kPOPOVER_SAVE_INCOMPLETE_TAG:
					lTextView.setText(R.string.qstsetreslt_page_confirmations_save_incomplete);
					lPositiveButton.setText(R.string.yes_label);
					lNegativeButton.setText(R.string.no_label);
					break;
				case kPOPOVER_MUST_SAVE_AUDIT_TAG:
					// The positive listener has no case for this tag, so OK only dismisses the
					// popover.
					lTextView.setText(R.string.audit_mandatory_dialog);
					lPositiveButton.setText(R.string.customalert_Ok);

					if (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE)
					{
						// In task update case mode the exit option is removed,
						// leaving only OK.
						lNegativeButton.setVisibility(View.GONE);
					}
					else
					{
						lNegativeButton.setText(R.string.frmaudithome_exit);
					}

					break;
				case kPOPOVER_DELETE_DRAFT:
					// Delete-draft hides the discard button and warning, since its positive button
					// already performs the discard.
					lTextView.setText("The discard draft action cannot be undone. Are you sure you want to continue?");
					lPositiveButton.setText(R.string.yes_label);
					lNegativeButton.setText(R.string.no_label);
					lDeleteDraftButton.setVisibility(Button.GONE);
					ltxtWarningMessage2.setVisibility(TextView.GONE);
					break;
				default:
					return;
			}
			moCustomAlert.show();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Shows one toast if any non-heading question is mandatory, stopping at the first one found.
	 */
	protected void mShowMandatoryToast() throws Exception
	{
		try
		{
			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oCurrentAuditSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

			if (oCurrentAuditSession != null)
			{
				for (int lintLoopCount = 0; lintLoopCount < oCurrentAuditSession.getSelectedQuestionSetResult().Questions.size(); lintLoopCount++)
				{
					cQuestionItem oQuestionItem = oCurrentAuditSession.getSelectedQuestionSetResult().Questions.get(lintLoopCount);
					cQuestion oQuestion = oQuestionItem.getQuestion();

					if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
					{
						if (oQuestion.Mandatory)
						{
							cApplicationData.ShowToast(this, R.string.qststresult_page_mandatory_answer);
							break;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mShowMandatoryToast", getApplicationContext(), ex);
		}
	}

	/**
	 * Depends only on the barcode scan button setting; the session argument is not consulted.
	 */
	private boolean mCanScanQuestionSetBarCode(cAuditSessionWrapper oSession)
	{
		boolean lblnCanScanBarcode = false;
		lblnCanScanBarcode = getShowBarcodeScanButton(getApplicationContext());
		return lblnCanScanBarcode;
	}

	/**
	 * Saving is allowed when at least one non-heading question is answered. With the draft flag it
	 * also needs an answer change since the last save and a result not yet fully in the database.
	 * No session, no result, an empty set or an exception gives false.
	 */
	private boolean mCanSaveQuestionSet(boolean blnIncludeCheckIfDraftIsNew)
	{
		boolean blnVisible = false;

		try
		{
			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

			if (oSession != null)
			{
				if (oSession.getSelectedQuestionSetResult() != null)
				{
					if (blnIncludeCheckIfDraftIsNew)
					{
						if (!mblnAnswerUpdated) return false;

						boolean lblnCanSaveDraft = checkCanSaveDraft(oSession);

						if (!lblnCanSaveDraft) return false;
					}

					for (int lintLoopCount = 0; lintLoopCount < oSession.getSelectedQuestionSetResult().Questions.size(); lintLoopCount++)
					{
						cQuestionItem oQuestionItem = oSession.getSelectedQuestionSetResult().Questions.get(lintLoopCount);
						cQuestion oQuestion = oQuestionItem.getQuestion();

						if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
						{
							if (oQuestionItem.IsAnswered())
							{
								blnVisible = true;
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mCanSaveQuestionSet()", FrmQuestionSetRecyclerActivity.this, e);
		}
		return blnVisible;
	}

	/**
	 * Access denied needs the setting, an inspection of type NORMAL_ALS, TASKUPDATE_CASE or
	 * TASKUPDATE_SA_DIRECT, a result not already for the access denied question set, and a result
	 * not fully saved. With no session it is allowed; with no selected result only the draft check
	 * decides.
	 */
	private boolean mCanDoAccessDenied(cInspectionItem oInspectionItem)
	{
		boolean lblnCanDo = true;

		try
		{
			if (!cSyncAgentSettings.getEnableAccessDenied(getApplicationContext()))
			{
				return false;
			}

			if (oInspectionItem != null)
			{
				if ((oInspectionItem.getAuditType() != cInspectionItem.eAuditType.NORMAL_ALS) &&
						(oInspectionItem.getAuditType() != cInspectionItem.eAuditType.TASKUPDATE_CASE) &&
						(oInspectionItem.getAuditType() != cInspectionItem.eAuditType.TASKUPDATE_SA_DIRECT))
				{
					lblnCanDo = false;
				}
				else
				{
					Cursor oCursor = null;
					cApplicationData oApplicationData = null;
					cAuditSessionWrapper oSession = null;

					try
					{
						oApplicationData = cApplicationData.sharedApplicationData(this);
						oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

						if (oSession == null)
						{
							lblnCanDo = true;
						}
						else if (oSession.getSelectedQuestionSetResult() == null)
						{
							lblnCanDo = checkCanSaveDraft(oSession);
						}
						else
						{
							{
								// The first row of query_accessdeniedqs identifies the access
								// denied question set; if the current result already uses it, the
								// option is turned off.
								oCursor = cDatabaseManager.getInstance().query("query_accessdeniedqs", null, null, null, null, getApplicationContext());

								if (oCursor != null)
								{
									if (oCursor.getCount() > 0)
									{
										oCursor.moveToFirst();
										cAdhocItem oAdhocItem = new cAdhocItem(oCursor);

										if (oAdhocItem.getLocalId().equals(oSession.getSelectedQuestionSetResult().Questionsetresult_questionsetid))
										{
											lblnCanDo = false;
										}
									}
								}
							}

							if(lblnCanDo)
							{
								lblnCanDo = checkCanSaveDraft(oSession);
							}
						}
					}
					catch (Exception oEx)
					{
						cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mCanDoAccessDenied()", FrmQuestionSetRecyclerActivity.this, oEx);
					}
					finally
					{
						if (oCursor != null) oCursor.close();
					}
				}
			}
			else
			{
				lblnCanDo = false;
			}
		}
		catch (Throwable ex)
		{
			// Any failure is rethrown unchecked and reaches the catch of the menu code that asked.
			throw new RuntimeException(ex);
		}

		return lblnCanDo;
	}

	/**
	 * True when the selected result's id is not fully saved in the database; a null argument is
	 * replaced by the current session, and if that is still null the answer is false.
	 */
	private boolean checkCanSaveDraft(cAuditSessionWrapper oSession)
	{
		boolean lblnCanSaveDraft = false;

		if (oSession == null)
		{
			try
			{
				cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
				oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());
			}
			catch (Exception ex)
			{
			}
		}

		if (oSession != null)
		{
			UUID lstrQuestionSetResultId = oSession.getSelectedQuestionSetResult().getQuestionsetresultid();
			boolean lblnQuestionSetFullyInDb = oSession.isQsrFullySavedInDb(lstrQuestionSetResultId);

			if(!lblnQuestionSetFullyInDb)
			{
				lblnCanSaveDraft = true;
			}
		}

		return lblnCanSaveDraft;
	}

	/**
	 * Enabled items draw at alpha 255 and disabled ones at 70 of 255; mutate gives this item's
	 * icon its own drawable state so the alpha change stays on it. Null items are ignored.
	 */
	private void mSetActionButtonEnabled(MenuItem mnuAction, boolean blnEnabled)
	{
		if (mnuAction != null)
		{
			if (blnEnabled)
			{
				mnuAction.getIcon().mutate().setAlpha(255);
				mnuAction.setEnabled(true);
			}
			else
			{
				mnuAction.getIcon().mutate().setAlpha(70);
				mnuAction.setEnabled(false);
			}
		}
	}

	/**
	 * Opens the failure list when the selected question already has failure items, otherwise
	 * clears the static selection on FrmFailureActivity and opens it for a new failure; errors are
	 * logged.
	 */
	private void mGoToFailureScreen()
	{
		try
		{
			try
			{
				Intent oIntent;
				cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
				cAuditSessionWrapper oAuditSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

				cQuestionItem oSelectedQuestionItem = oAuditSession.getSelectedQuestion();

				if (oSelectedQuestionItem.FailureResults != null && oSelectedQuestionItem.FailureResults.size() > 0)
				{
					oIntent = new Intent(this, FrmFailureListActivity.class);
					startActivityForResult(oIntent, kACTIVITY_FAILURELIST);
				}
				else
				{
					FrmFailureActivity.SelectedReason = null;
					FrmFailureActivity.LocationInfo = null;
					FrmFailureActivity.SelectedTeam = null;
					FrmFailureActivity.FailureResult = null;

					oIntent = new Intent(this, FrmFailureActivity.class);
					startActivityForResult(oIntent, kACTIVITY_FAILURE);
				}
			}
			catch (Exception e)
			{
				cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mGoToFailureScreen()", FrmQuestionSetRecyclerActivity.this,  e);
			}
		}
		finally
		{

		}
	}

    /**
     * Writes the selected result with its answers, failures, cases, notes, photos, scores and
     * session in one transaction, as a draft when blnDraft is true and final otherwise. Each
     * record is queued as a draft when a former draft is being finalised, saved locally for
     * drafts, or saved normally for final saves. It returns false with ErrorMessage set on
     * validation failure, and false after logging on any exception.
     */
    private boolean mAuditResultsSave_InBackground(boolean blnDraft) throws Exception {
        // Cleared first, even if the save fails later, so onPause does not repeat the save for the
        // same changes.
        mblnAnswerUpdated = false;
        ErrorMessage = "";
        cAuditSessionWrapper currentAuditSession;
        // setTransactionSuccessful is reached only at the very end, so early returns and
        // exceptions close the transaction in finally without marking it successful.
        cDatabaseManager.getInstance().beginTransaction(this.getApplicationContext());
        Cursor oCur = null;
        try {
            // delete answers for hidden questions
            marrQuestionItemAdapter.RemoveHiddenConditionalAnswers();

            cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
            currentAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());
            cAudit currentAudit = marrQuestionItemAdapter.getCurrentAudit();
            if (currentAudit == null) {
                ErrorMessage=getString(R.string.frmquestionset_result_empty);
                return false;
            }
            // Note and photo validation applies only to final saves of results that are not
            // follow-ups.
            if (blnDraft == false && currentAudit.Questionsetresult_previousqsrid == null) {
                if (!mValidateNoteAndPhoto_InBackground()) {
                    return false;
                }
            }

            //the case that user came back to edit draft QSR vs. new QSR
            boolean blnQsrWasTemp = (currentAudit.Istemp != null && currentAudit.Istemp && blnDraft == false);

            // blnQsrWasTemp, taken just above from the old flag, is true only when a draft is
            // saved as final; for example Istemp true with blnDraft false gives true, and Istemp
            // then becomes false.
            currentAudit.Istemp = blnDraft;

            //session has no name yet or still carries the draft title
            boolean blnIsUnNamedAuditSession = TextUtils.isEmpty(currentAuditSession.Name)
                    || currentAuditSession.Name.equals(getString(R.string.DraftQsrStartedTitle));

            //true when the session has been saved and added to the operation queue as draft here
            boolean blnSessionAddedAsDraft = false;
            // A session not yet started or still unnamed is saved here. It is saved locally or
            // normally when no draft is being finalised and it is named or this is a draft;
            // otherwise, as on the first final save of an unnamed session, it is queued as a draft
            // and blnSessionAddedAsDraft keeps the later session save from queuing it again.
            if (!currentAuditSession.checkIfAuditSessionStarted(this.getApplicationContext()) || blnIsUnNamedAuditSession) {
                if (!blnQsrWasTemp && (!blnIsUnNamedAuditSession || blnDraft)) {
                    if (blnDraft)
                        currentAuditSession.SaveWithoutOperationQueue(this.getApplicationContext());
                    else
                        currentAuditSession.Save(this.getApplicationContext());
                } else {
                    currentAuditSession.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
                    blnSessionAddedAsDraft = true;
                }
                oAppData.saveCurrentSessionIds(this.getApplicationContext());
            }

            cAuditlocationscheduleItem oAuditlocationschedule = null;
            // The result's schedule, when it has one, supplies the due date and is updated after a
            // final save.
            if (!cApplicationData.IsEmptyUUID(currentAudit.Auditlocationschedule))
                oAuditlocationschedule = cAuditlocationscheduleItem.Load(currentAudit.Auditlocationschedule,
                        this.getApplicationContext());
            if (oAuditlocationschedule != null) {
                currentAudit.Auditdue = oAuditlocationschedule.Nextauditdate;
            }


            boolean blnTagSaveRequired = false;
            // The scanned tag is stored on the result only when the scanned location matches the
            // result's location.
            if (!cApplicationData.IsEmptyUUID(currentAuditSession.getScanned_LocationId())) {
                if (!cApplicationData.IsEmptyUUID(currentAuditSession
                        .getScanned_TagId())) {
                    if (currentAuditSession
                            .getScanned_LocationId()
                            .equals(currentAudit.Questionsetresult_locationid)) {
                        blnTagSaveRequired = true;
                    }
                }
            }
            if (blnTagSaveRequired) {
                currentAudit.Questionsetresult_tagid = currentAuditSession
                        .getScanned_TagId();
                // On a final save the location scan log is linked to this session once, saved and
                // released from the session.
                if (blnDraft == false) {
                    cScanauditlog oLocationScanAduitLog = currentAuditSession
                            .getLocationScanAuditLog();
                    if (oLocationScanAduitLog != null) {
                        if (cApplicationData.IsEmptyUUID(oLocationScanAduitLog.Auditsessionid)) {
                            oLocationScanAduitLog.Auditsessionid = currentAuditSession
                                    .getAuditsessionid();
                            oLocationScanAduitLog.Save(this.getApplicationContext());
                            currentAuditSession.setLocationScanAuditLog(null);
                        }
                    }
                }
            }

            // Calculate QSR duration
            if (qsOpenedOn != null) {
                long duration = (cServerTime.Now(this.getApplicationContext()).getTime() - qsOpenedOn
                        .getTime()) / 1000;
                // Negative differences are clamped to zero, and qsOpenedOn then restarts so the
                // next save counts only new seconds; for example 330 seconds since qsOpenedOn adds
                // 330 to the stored duration.
                if (duration < 0)
                    duration = 0;
                qsOpenedOn = cServerTime.Now(this.getApplicationContext());
                try {
                    if (currentAudit.Questionsetresult_duration != null) {
                        currentAudit.Questionsetresult_duration += safeLongToInt(duration);
                    } else {
                        currentAudit.Questionsetresult_duration = safeLongToInt(duration);
                    }
                } catch (Exception e) {
                    // duration stays unchanged
                }
            }

            // The result is saved once here, before scores are summed, and again at the end with
            // scores and sample period set.
            if (blnQsrWasTemp)
                currentAudit.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
            else if (blnDraft)
                currentAudit.SaveWithoutOperationQueue(this.getApplicationContext());
            else
                currentAudit.Save(this.getApplicationContext());

            // geodata save
            if (blnDraft == false
                    && moLocation != null
                    && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())
                    && cSyncAgentSettings.getCaptureGpsData(this.getApplicationContext())) {
                // On a final save with a known position and GPS capture enabled, a geo log of the
                // result save is written, linked to the session when it is saved.
                cGeocoordlog oGeocoordlog = new cGeocoordlog();
                oGeocoordlog.Lat = new BigDecimal(moLocation.getLatitude());
                oGeocoordlog.Long = new BigDecimal(moLocation.getLongitude());

                cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(this.getApplicationContext());
                if (oMobileDevice != null)
                    oGeocoordlog.Mobiledeviceid = oMobileDevice
                            .getMobiledeviceid();
                oGeocoordlog.Mobileuserid = oAppData.getUserId();
                oGeocoordlog.Overriddencreatedon = cServerTime
                        .Now(this.getApplicationContext());
                oGeocoordlog.Eventtype = cGeocoordlog.eEventtypeEnumerator.QUESTIONSETRESULTSAVE;
                oGeocoordlog.Questionsetresultid = currentAudit
                        .getLocalId();
                if (currentAuditSession.isSaved())
                    oGeocoordlog.Auditsessionid = currentAuditSession
                            .getAuditsessionid();
                oGeocoordlog.Save(this.getApplicationContext());
            }

            // Scores restart at zero and are summed from the answers further down; on final saves
            // UpdateScores recalculates each item first.
            currentAudit.Percentage = new BigDecimal(0);
            currentAudit.Maximumscore = new BigDecimal(0);
            currentAudit.Actualscore = new BigDecimal(0);
            if (blnDraft == false) {
                Iterator<cQuestionItem> iterator = currentAudit.Questions
                        .iterator();
                while (iterator.hasNext()) {
                    cQuestionItem oTempQuestionItem = iterator.next();
                    oTempQuestionItem.UpdateScores();
                }
            }

            // First pass: compares each non-heading question with its stored results and
            // inactivates stale ones, together with the results of questions reached from
            // conditional answers that no longer apply.
            Iterator<cQuestionItem> iterator = currentAudit.Questions
                    .iterator();
            while (iterator.hasNext()) {
                final cQuestionItem oQuestionItem = iterator.next();

                //inactivate question results in databse which are linked with
                //non-HEADING type question item which are no longer displayed on screen
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    continue;
                ArrayList<cQuestionresult> arrChangedQuestionResult = new ArrayList<cQuestionresult>();
                cQuestionresult oQuestionresult = null;
                oCur = cDatabaseManager.getInstance().query("inno_questionresult", null,
                        "inno_question=? AND inno_questionresult_questionsetresulid=?",
                        new String[]{oQuestionItem.getQuestion().getLocalId().toString(),
                                currentAudit.getLocalId().toString()}, null,
                        this.getApplicationContext());
                if (oCur != null && oCur.getCount() > 0) {
                    oCur.moveToFirst();
                    while (!oCur.isAfterLast()) {
                        oQuestionresult = new cQuestionresult(oCur);
                        // A stored result goes inactive when it is not inactive and either is a
                        // different record from the current result or is active while the current
                        // one is inactive.
                        if (oQuestionresult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE
                                && (!oQuestionItem.QuestionResult.getQuestionresultid()
                                .equals(oQuestionresult.getQuestionresultid()) || oQuestionresult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE
                                && oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)) {
                            oQuestionresult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                            arrChangedQuestionResult.add(oQuestionresult);
                            // For a conditional score question, the answer whose name matches the
                            // stale stored text is found, and active results of its follow-on
                            // questions are inactivated as well.
                            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                                //detect selection in conditional question whose behavior has changed
                                cAnswer oAnswerToSelect = null;
                                Iterator<cAnswer> iteratorAnswers = oQuestionItem.getAnswerList().iterator();
                                while (iteratorAnswers.hasNext()) {
                                    cAnswer oAnswer = iteratorAnswers.next();
                                    if (oAnswer.Name.equals(oQuestionresult.Textanswer)){
                                        //answer that matches the saved result
                                        oAnswerToSelect = oAnswer;
                                        break;
                                    }
                                }
                                //inactivate the active results of the questions linked to this answer
                                Iterator<cQuestionItem> iteratorGoToQuestionItem = LoadGoToQuestionForConditionalQuestionOld(this.getApplicationContext(), oQuestionItem, currentAudit, oAnswerToSelect).iterator();
                                while (iteratorGoToQuestionItem.hasNext()) {
                                    cQuestionItem oQuestionItemToSelect = iteratorGoToQuestionItem.next();
                                    if (oQuestionItemToSelect.getQuestion().HasResult == true) {
                                        if (oQuestionItemToSelect.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                            //inactivate related question
                                            oQuestionItemToSelect.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                                            arrChangedQuestionResult.add(oQuestionItemToSelect.QuestionResult);
                                        }
                                    }
                                }
                            }
                        }
                        else if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                            //in case when user selected saved previously selected answer
                            if (oQuestionresult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                //detect selection in conditional question whose behavior has changed
                                Iterator<cAnswer> iteratorAnswers = oQuestionItem.getAnswerList().iterator();
                                // The stored result is still current, so the follow-on questions
                                // of every other answer are inactivated, leaving only those of the
                                // chosen answer.
                                while (iteratorAnswers.hasNext()) {
                                    cAnswer oAnswer = iteratorAnswers.next();
                                    if (oAnswer.Name.equals(oQuestionItem.QuestionResult.Textanswer)) {
                                        //answer that matches the current selection
                                        continue;
                                    }
                                    //inactivate the active results of the questions linked to the other answers
                                    Iterator<cQuestionItem> iteratorGoToQuestionItem = LoadGoToQuestionForConditionalQuestionOld(this.getApplicationContext(), oQuestionItem, currentAudit, oAnswer).iterator();
                                    while (iteratorGoToQuestionItem.hasNext()) {
                                        cQuestionItem oQuestionItemToSelect = iteratorGoToQuestionItem.next();
                                        if (oQuestionItemToSelect.getQuestion().HasResult == true) {
                                            if (oQuestionItemToSelect.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                                //inactivate related question
                                                oQuestionItemToSelect.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                                                arrChangedQuestionResult.add(oQuestionItemToSelect.QuestionResult);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        oCur.moveToNext();
                    }
                    oCur.close();
                    oCur = null;
                }
                else if (oQuestionItem.hasDefaultResult()) {
                    //no saved result: mark the default result as cleared
                    oQuestionItem.setIsDefaultClearedByUser(this.getApplicationContext(), true);
                }
                if (oCur != null) {
                    oCur.close();
                    oCur = null;
                }
                // Each inactivated result is saved by the save kind, then its failures are
                // deactivated and their incidents canceled.
                Iterator<cQuestionresult> questionresultIterator = arrChangedQuestionResult.iterator();
                while (questionresultIterator.hasNext()) {
                    cQuestionresult questionresultToSave = questionresultIterator.next();

                    if (blnQsrWasTemp == true) {
                        if (questionresultToSave.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE)
                            questionresultToSave.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
                        else
                            questionresultToSave.SaveWithoutOperationQueue(this.getApplicationContext());
                    }
                    else if (blnDraft == true)
                        questionresultToSave.SaveWithoutOperationQueue(this.getApplicationContext());
                    else
                        questionresultToSave.Save(this.getApplicationContext());
                    DeactivateFailures(questionresultToSave,blnDraft,blnQsrWasTemp);

                }
            }
            // Second pass: headings store their N/A check, unanswered questions are skipped, and
            // every answered result is saved with its failures, cases, note and photos.
            iterator = currentAudit.Questions.iterator();
            while (iterator.hasNext()) {
                final cQuestionItem oQuestionItem = iterator.next();
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    // The heading's check state is stored through the default-cleared flag.
                    oQuestionItem.setIsDefaultClearedByUser(this.getApplicationContext(), oQuestionItem.isChecked);
                    continue;
                }
                if (oQuestionItem.IsAnswered() == false)
                    continue;

                if (blnDraft == false) {
                    oQuestionItem.QuestionResult.Group = oQuestionItem
                            .getQuestion().Group;


                    // Only non-N/A score questions add to the totals; for example maximums 5 and
                    // 10 with actual scores 3 and 10 give 15 and 13.
                    if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE
                            || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                        if (oQuestionItem.IsNA() == false) {
                            if (oQuestionItem.QuestionResult.Maximumscore != null
                                    && currentAudit.Maximumscore != null) {
                                currentAudit.Maximumscore = currentAudit.Maximumscore
                                        .add(oQuestionItem.QuestionResult.Maximumscore);
                            }
                            if (oQuestionItem.QuestionResult.Actualscore != null
                                    && currentAudit.Actualscore != null) {
                                currentAudit.Actualscore = currentAudit.Actualscore
                                        .add(oQuestionItem.QuestionResult.Actualscore);
                            }
                        }
                    }
                }


                if (blnQsrWasTemp == true)
                    oQuestionItem.QuestionResult
                            .SaveAndAddDraftToOperationQueue(this.getApplicationContext());
                else if (blnDraft == true)
                    oQuestionItem.QuestionResult
                            .SaveWithoutOperationQueue(this.getApplicationContext());
                else
                    oQuestionItem.QuestionResult.Save(this.getApplicationContext());


                // Failures are kept when there is no selected answer or its failure flag is not
                // NO; otherwise a final save deactivates them in the else branch further down.
                if (oQuestionItem.getSelectedAnswer() == null
                        || oQuestionItem.getSelectedAnswer().Failurerequired != cAnswer.eFailurerequiredEnumerator.NO) {
                    Iterator<cFailureResultItem> iteratorFailure = oQuestionItem.FailureResults
                            .iterator();
                    while (iteratorFailure.hasNext()) {
                        cFailureResultItem oFailureResult = iteratorFailure
                                .next();
                        // Each failure is pointed at the result's id before it is saved.
                        oFailureResult.Failureresult_questionresultid = oQuestionItem.QuestionResult
                                .getLocalId();

                        if (blnQsrWasTemp) {
                            if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE)
                                oFailureResult.SaveAndAddDraftToOperationQueue(this
                                        .getApplicationContext());
                            else
                                oFailureResult.SaveWithoutOperationQueue(this
                                        .getApplicationContext());
                        }
                        else if (blnDraft)
                            oFailureResult.SaveWithoutOperationQueue(this
                                    .getApplicationContext());
                        else
                            oFailureResult.Save(this.getApplicationContext());

                        // Incidents are canceled only for failures that are now inactive.
                        CancelCaseOrJob(blnDraft, blnQsrWasTemp,
                                oFailureResult);

                        if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE)   {
                            // create cases for failures that require them
                            if (oFailureResult.Case == null && cSyncAgentSettings.isWebserviceVersion_05_00_orAbove(this.getApplicationContext())==false) {
                                // Cases are generated here only for web services below 5.00 when
                                // the failure has none and a case template is found for its
                                // failure id.
                                cCasetemplate oCasetemplate = null;

                                oCur = cDatabaseManager.getInstance().query("AuditSaveCaseTemplate", null, null,
                                        new String[]{oFailureResult.Failureresult_failureid.toString()}, null,
                                        this.getApplicationContext());
                                if (oCur != null) {
                                    if (oCur.getCount() > 0) {
                                        oCur.moveToFirst();
                                        oCasetemplate = new cCasetemplate(oCur);
                                        oCur.close();
                                        oCur = null;
                                    }
                                }
                                if (oCur != null) {
                                    oCur.close();
                                    oCur = null;
                                }

                                if (oCasetemplate != null) {
                                    oFailureResult.Case = cApplicationData
                                            .CreateCase(
                                                    this.getApplicationContext(),
                                                    oCasetemplate,
                                                    oQuestionItem.getLocationId(),
                                                    oQuestionItem.getQuestion().Ownerid,
                                                    oFailureResult.Failureresult_teamid,
                                                    getString(
                                                            R.string.casenameforfailure,
                                                            oFailureResult.Failure),
                                                    getString(R.string.casecreated_status),
                                                    oFailureResult.getLocalId());
                                }
                            }
                            if (oFailureResult.Case != null) {
                                // The case title names the failure, the question and any location
                                // info; status source and save kind follow the result's.
                                oFailureResult.Case.Title = "Failure: "+ oFailureResult.Failure +", Question: "+oQuestionItem.getQuestion().Name;
                                if (!TextUtils.isEmpty(oFailureResult.Locationinfo)) {
                                    oFailureResult.Case.Title += ", Location Info: " + oFailureResult.Locationinfo;
                                }

                                oFailureResult.Case.Statussource = "D";
                                if (blnQsrWasTemp) {
                                    oFailureResult.Case.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
                                }
                                else if (blnDraft)
                                    oFailureResult.Case
                                            .SaveWithoutOperationQueue(this
                                                    .getApplicationContext());
                                else
                                    oFailureResult.Case.Save(this.getApplicationContext());

                                // save geodata with case status update
                                if (blnDraft == false
                                        && moLocation != null
                                        && oFailureResult.Case != null
                                        && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())
                                        && cSyncAgentSettings.getCaptureGpsData(this.getApplicationContext())) {
                                    // The case status geo log follows the same position and
                                    // settings conditions as the result save log.
                                    cGeocoordlog oGeocoordlog = new cGeocoordlog();
                                    oGeocoordlog.Lat = new BigDecimal(
                                            moLocation.getLatitude());
                                    oGeocoordlog
                                            .Long = new BigDecimal(
                                            moLocation.getLongitude());

                                    cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(this.getApplicationContext());
                                    if (oMobileDevice != null)
                                        oGeocoordlog.Mobiledeviceid = oMobileDevice
                                                .getMobiledeviceid();
                                    oGeocoordlog.Mobileuserid = oAppData
                                            .getUserId();
                                    oGeocoordlog.Overriddencreatedon = cServerTime
                                            .Now(this.getApplicationContext());
                                    // log time is set three seconds later than now
                                    {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(oGeocoordlog.Overriddencreatedon);
                                        cal.add(Calendar.SECOND, 3);
                                        oGeocoordlog.Overriddencreatedon = cal.getTime();
                                    }
                                    oGeocoordlog.Eventtype = cGeocoordlog.eEventtypeEnumerator.CASESTATUSUPDATE;
                                    oGeocoordlog.Questionsetresultid = currentAudit
                                            .getLocalId();
                                    if(currentAuditSession.isSaved())
                                        oGeocoordlog.Auditsessionid = currentAuditSession.getAuditsessionid();
                                    oGeocoordlog.Incidentid = oFailureResult.Case.getIncidentid();
                                    oGeocoordlog.Save(this.getApplicationContext());
                                }
                            }

                            // save photo attached to failure results
                            if (oAppData.getAttachmentsFolder().exists()) {
                                // A photo file for the failure, when present, gets an attachment
                                // record: the existing one is updated with the file name, or a new
                                // photo attachment is created.
                                File oFailureFile = oAppData
                                        .GetPhotoAttachementFile(
                                                currentAuditSession
                                                        .getAuditsessionid(),
                                                oFailureResult.getLocalId()
                                                        .toString());

                                if (oFailureFile.exists()) {
                                    oCur = cDatabaseManager.getInstance().query("attachments", null,
                                            "RelatedEntityID=?",
                                            new String[]{oFailureResult
                                                    .getLocalId().toString()}, null,
                                            this.getApplicationContext());
                                    if (oCur != null && oCur.getCount() > 0) {
                                        oCur.moveToFirst();
                                        cAttachment failurePhoto = new cAttachment();
                                        failurePhoto.LoadFromCursor(oCur);
                                        failurePhoto.FileName = oFailureFile
                                                .getName();
                                        failurePhoto.ServerFileName = oFailureFile
                                                .getName();
                                        if (blnQsrWasTemp == true)
                                            failurePhoto
                                                    .SaveAndAddDraftToOperationQueue(this
                                                            .getApplicationContext());
                                        else if (blnDraft == true)
                                            failurePhoto
                                                    .SaveWithoutOperationQueue(this
                                                            .getApplicationContext());
                                        else
                                            failurePhoto.Save(this.getApplicationContext());
                                        oCur.close();
                                        oCur = null;
                                    } else {
                                        if (oCur != null) {
                                            oCur.close();
                                            oCur = null;
                                        }
                                        cAttachment failurePhoto = new cAttachment();
                                        failurePhoto.FileName = oFailureFile
                                                .getName();
                                        failurePhoto.ServerFileName = oFailureFile
                                                .getName();
                                        failurePhoto.Type = cAttachment.eTypeEnumerator.PHOTO;
                                        failurePhoto.MimeType = "image/jpg";
                                        failurePhoto.DocBody = "";
                                        failurePhoto.Subject = "Failure attachment";
                                        failurePhoto.RelatedEntityID = oFailureResult
                                                .getLocalId();
                                        failurePhoto.RelatedEntityLogicalName = "inno_failureresult";

                                        if (blnQsrWasTemp == true)
                                            failurePhoto
                                                    .SaveAndAddDraftToOperationQueue(this
                                                            .getApplicationContext());
                                        else if (blnDraft == true)
                                            failurePhoto
                                                    .SaveWithoutOperationQueue(this
                                                            .getApplicationContext());
                                        else
                                            failurePhoto.Save(this.getApplicationContext());
                                    }
                                }
                            }
                        }
                    }
                } else if (blnDraft == false) {
                    // A final save whose answer has failure flag NO deactivates any failures left
                    // from a previous answer.
                    DeactivateFailures(oQuestionItem.QuestionResult,blnDraft,blnQsrWasTemp);
                }

                // save note
                if (TextUtils.isEmpty(oQuestionItem.getNote()) == false) {
                    oCur = cDatabaseManager.getInstance().query("attachments", null,
                            "RelatedEntityID=? AND Type=?",
                            new String[]{oQuestionItem.QuestionResult.getLocalId().toString(),
                                    cAttachment.eTypeEnumerator.NOTE.getEnumIdAsString()}, null,
                            this.getApplicationContext());
                    // An existing note attachment is updated only when its text changed and the
                    // result was not a draft; a finalised draft always gets a new note attachment.
                    if (oCur != null && oCur.getCount() > 0 && blnQsrWasTemp == false) {
                        oCur.moveToFirst();
                        cAttachment oAttachment = new cAttachment();
                        oAttachment.LoadFromCursor(oCur);
                        oCur.close();
                        oCur = null;
                        if (oAttachment.DocBody.equals(oQuestionItem
                                .getNote()) == false) {
                            oAttachment.DocBody = oQuestionItem.getNote();
                            oAttachment.FileName = oAttachment.getLocalId()
                                    .toString() + ".txt";
                            oAttachment.ServerFileName = oAttachment.FileName;

                            if (blnQsrWasTemp == true)
                                oAttachment
                                        .SaveAndAddDraftToOperationQueue(this
                                                .getApplicationContext());
                            else if (blnDraft == true)
                                oAttachment
                                        .SaveWithoutOperationQueue(this
                                                .getApplicationContext());
                            else
                                oAttachment.Save(this.getApplicationContext());
                        }
                    } else {
                        if (oCur != null) {
                            oCur.close();
                            oCur = null;
                        }
                        cAttachment oAttachment = new cAttachment();
                        oAttachment.FileName = oAttachment.getLocalId()
                                .toString() + ".txt";
                        oAttachment.ServerFileName = oAttachment.FileName;
                        oAttachment.Type = cAttachment.eTypeEnumerator.NOTE;
                        oAttachment.MimeType = "text/plain";
                        oAttachment.DocBody = oQuestionItem.getNote();
                        oAttachment.Subject = "Note attachment";
                        oAttachment.RelatedEntityID = oQuestionItem.QuestionResult.getLocalId();
                        oAttachment.RelatedEntityLogicalName = "inno_questionresult";

                        if (blnQsrWasTemp == true)
                            oAttachment
                                    .SaveAndAddDraftToOperationQueue(this
                                            .getApplicationContext());
                        else if (blnDraft == true)
                            oAttachment
                                    .SaveWithoutOperationQueue(this
                                            .getApplicationContext());
                        else
                            oAttachment.Save(this.getApplicationContext());
                    }

                }

                // Photos are processed only for active results. Pass 0 handles the photo taken for
                // the question; for image and signature answers, passes 1 up to the count in the
                // first character of Textanswer handle the answer images.
                if (oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                    // save image taken or selected as an answer
                    int intPhotoCount = 0;
                    // check if any photos are submitted as 'result'
                    if (oQuestionItem.getQuestion().Answertype
                            == cQuestion.eAnswertypeEnumerator.IMAGE
                            || oQuestionItem.getQuestion().Answertype
                            == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
                        if (!TextUtils.isEmpty(oQuestionItem.QuestionResult.Textanswer))
                            //the first character of the answer holds the number of answer images
                            intPhotoCount = Integer.parseInt(oQuestionItem.QuestionResult.Textanswer.substring(0, 1));
                    }
                    for (int j = 0; j < intPhotoCount + 1; j++) {
                        boolean blnSavePhotoAnswerOnly = j != 0;

                        // the first pass saves the photo taken in the question,
                        // the following ones the images given as the answer
                        String strPrefix = blnSavePhotoAnswerOnly ? "image_" : "photo_";
                        String strSubject = blnSavePhotoAnswerOnly ? "Image Attachment" : "Photo attachment";
                        if (blnSavePhotoAnswerOnly) {
                            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
                                strPrefix = "signa_";
                                strSubject = "Signature Attachment";
                            }
                        }

                        String strExtension = ".jpg";
                        if (blnSavePhotoAnswerOnly) {
                            // Pass j builds an extension of j underscores before .jpg; for example
                            // pass 2 gives __.jpg.
                            strExtension = new String(new char[j]).replace("\0", "_") + strExtension;
                        }
                        // Temp and unique names come from the question's file names: pass 0 drops
                        // every underscore, pass j replaces each underscore with j of them.
                        File oTempFile = new File(
                                oAppData.getTempPhotoFolderPath()
                                        + File.separator
                                        + (blnSavePhotoAnswerOnly
                                        ? oQuestionItem.getPhotoTempFileName().replace("_",
                                        new String(new char[j]).replace("\0", "_"))
                                        : oQuestionItem.getPhotoTempFileName().replace("_", "")));

                        File oAttachmentFile = new File(
                                oAppData.getTempPhotoFolderPath()
                                        + File.separator
                                        + (blnSavePhotoAnswerOnly
                                        ? oQuestionItem.getPhotoUniqueFileName().replace("_",
                                        new String(new char[j]).replace("\0", "_"))
                                        : oQuestionItem.getPhotoUniqueFileName().replace("_", "")));

                        // Only an existing temp file is attached: it is copied to the unique name,
                        // and for final saves or finalised drafts the temp copy is then deleted.
                        if (oTempFile.exists()) {
                            cFile.copyFile(oTempFile, oAttachmentFile);

                            if(blnDraft == false || blnQsrWasTemp)
                            {
                                cFile.deleteRecursive(oTempFile);
                            }

                            // The LIKE filter narrows candidates by extension, but shorter
                            // extensions are suffixes of longer ones, so the exact prefix, id and
                            // extension comparison below picks the right record.
                            oCur = cDatabaseManager.getInstance().query("attachments", null,
                                    "RelatedEntityID=? AND Type=? AND FileName LIKE '%\\' || ? || '' ESCAPE '\\'",
                                    new String[]{oQuestionItem.QuestionResult.getLocalId().toString(),
                                            cAttachment.eTypeEnumerator.PHOTO.getEnumIdAsString(), strExtension}, null,
                                    this.getApplicationContext());
                            cAttachment oPhotoAttachment = null;
                            if (oCur != null && oCur.moveToFirst()) {
                                do {
                                    cAttachment oCandidate = new cAttachment();
                                    oCandidate.LoadFromCursor(oCur);
                                    if ((strPrefix + oCandidate.getLocalId().toString() + strExtension).equals(oCandidate.FileName)) {
                                        oPhotoAttachment = oCandidate;
                                        break;
                                    }
                                } while (oCur.moveToNext());
                            }
                            if (oPhotoAttachment != null) {
                                // update
                                oPhotoAttachment.FileName = strPrefix + oPhotoAttachment.getLocalId()
                                        .toString() + strExtension;
                                oPhotoAttachment.ServerFileName = strPrefix + oPhotoAttachment.getLocalId()
                                        .toString() + strExtension;

                                if (blnQsrWasTemp == true)
                                    oPhotoAttachment
                                            .SaveAndAddDraftToOperationQueue(this
                                                    .getApplicationContext());
                                else if (blnDraft == true)
                                    oPhotoAttachment.SaveWithoutOperationQueue(this
                                            .getApplicationContext());
                                else
                                    oPhotoAttachment.Save(this.getApplicationContext());

                                oCur.close();
                                oCur = null;
                            } else {
                                if (oCur != null) {
                                    oCur.close();
                                    oCur = null;
                                }
                                // insert
                                oPhotoAttachment = new cAttachment();
                                oPhotoAttachment.FileName = strPrefix + oPhotoAttachment.getLocalId()
                                        .toString() + strExtension;
                                oPhotoAttachment.ServerFileName = strPrefix + oPhotoAttachment.getLocalId()
                                        .toString() + strExtension;
                                oPhotoAttachment.Type = cAttachment.eTypeEnumerator.PHOTO;
                                oPhotoAttachment.MimeType = "image/jpg";
                                oPhotoAttachment.DocBody = "";
                                oPhotoAttachment.Subject = strSubject;
                                oPhotoAttachment.RelatedEntityID = oQuestionItem.QuestionResult
                                        .getLocalId();
                                oPhotoAttachment.RelatedEntityLogicalName = "inno_questionresult";

                                if (blnQsrWasTemp == true)
                                    oPhotoAttachment.SaveAndAddDraftToOperationQueue(this
                                            .getApplicationContext());
                                else if (blnDraft == true)
                                    oPhotoAttachment.SaveWithoutOperationQueue(this
                                            .getApplicationContext());
                                else
                                    oPhotoAttachment.Save(this.getApplicationContext());
                            }

                            // The attachment file is copied into the attachments folder under the
                            // record's file name.
                            if (oPhotoAttachment != null) {
                                // copy from temp folder to attachment folder
                                cFile.copyFile(oAttachmentFile, new File(oAppData.getAttachmentsFolderPath()
                                        + File.separator + oPhotoAttachment.FileName));
                            }
                        } else {
                            // Without a temp file the unique copy is deleted, so no outdated image
                            // remains for this pass.
                            cFile.deleteRecursive(oAttachmentFile);
                        }
                    }
                }
            }

            if (blnDraft == false) {
                // Percentage is actual over maximum times 100 in float arithmetic and stays 0 when
                // the maximum is 0; for example 13 of 15 gives about 86.67.
                if (currentAudit.Maximumscore != null
                        && currentAudit.Maximumscore.floatValue() > 0.00) {
                    if (currentAudit.Actualscore != null)
                        currentAudit.Percentage = new BigDecimal(
                                (currentAudit.Actualscore.floatValue() / currentAudit.Maximumscore
                                        .floatValue()) * 100);
                    else
                        currentAudit.Percentage = new BigDecimal(0);
                }
                currentAuditSession.CalculateAuditSessionPercentage();
            }

            if (blnDraft == true)
                currentAudit.SaveWithoutOperationQueue(this.getApplicationContext());
            else {
                // On a final save, a result not yet linked to a sample audit period takes its
                // schedule's period and adds one audit while the period is below target;
                // otherwise, when an access denied target was passed, that schedule's period is
                // counted.
                if (cApplicationData.IsEmptyUUID(currentAudit.Questionsetresult_sampleauditperiodid) &&
                        oAuditlocationschedule != null && oAuditlocationschedule.SampleAuditPeriodid != null) {
                    cSampleAuditPeriod sampleAuditPeriod = mGetSampleAuditPeriod(this.getApplicationContext(), oAuditlocationschedule.SampleAuditPeriodid);
                    if (sampleAuditPeriod != null) {
                        sampleAuditPeriod.AuditCount++;
                        sampleAuditPeriod.SaveWithoutOperationQueue(this.getApplicationContext());
                    }
                    currentAudit.Questionsetresult_sampleauditperiodid = oAuditlocationschedule.SampleAuditPeriodid;
                } else if (this.accessDeniedTargetALS != null) {
                    cAuditlocationschedule auditlocationschedule = cAuditlocationschedule.Load(this.accessDeniedTargetALS, this.getApplicationContext());
                    cSampleAuditPeriod sampleAuditPeriod = mGetSampleAuditPeriod(this.getApplicationContext(), auditlocationschedule.SampleAuditPeriodid);
                    if (sampleAuditPeriod != null) {
                        sampleAuditPeriod.AuditCount++;
                        sampleAuditPeriod.SaveWithoutOperationQueue(this.getApplicationContext());
                    }
                }

                currentAudit.Save(this.getApplicationContext());
            }

            if (blnDraft == false) {
                // update schedule with last QSR data
                if (oAuditlocationschedule != null) {
                    // The schedule records the save time as its last audit; on web service 16.00
                    // or above its frequency is reset to 1.
                    oAuditlocationschedule.Lastauditdate = cServerTime.Now(this.getApplicationContext());
                    //reset the audit frequency to 1
                    if(cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(this.getApplicationContext()))
                    {
                        if(oAuditlocationschedule.Auditfrequency == null || oAuditlocationschedule.Auditfrequency != 1)
                        {
                            oAuditlocationschedule.Auditfrequency = 1;
                        }
                    }
                    oAuditlocationschedule.Save(this.getApplicationContext());
                }

                // update session name and link the task to the session
                if (currentAuditSession.AuditMode == eAuditMode.NORMAL) {
                    String strTmp = currentAuditSession.Name;
                    // A NORMAL session already named with starting at keeps the text from Question
                    // onward with the new count in front; for example count 3 turns 2 Question
                    // Set(s) starting at X into 3 Question Set(s) starting at X.
                    if (!TextUtils.isEmpty(strTmp) && strTmp.contains("starting at")) {
                        int startIndex = strTmp.indexOf(" Question");
                        int endIndex = strTmp.length();
                        if (startIndex >= 0
                                && startIndex < strTmp.length()
                                && endIndex >= 0
                                && endIndex <= strTmp.length()
                                && endIndex > startIndex) {
                            strTmp = strTmp.substring(startIndex, endIndex);
                            currentAuditSession.Name = currentAuditSession
                                    .getCountOfQuestionSetResults() + strTmp;
                        }
                    } else {
                        // Otherwise the name is built from the schedule's path, the result's
                        // location path, or just the count.
                        if (oAuditlocationschedule != null) {
                            oCur = cDatabaseManager.getInstance().query("AuditSessionName", null, null,
                                    new String[]{oAuditlocationschedule.getLocalId().toString()}, null,
                                    this.getApplicationContext());
                            if (oCur != null) {
                                if (oCur.getCount() > 0) {
                                    oCur.moveToFirst();
                                    strTmp = oCur.getString(oCur.getColumnIndex("inno_path"));
                                    currentAuditSession.Name = currentAuditSession
                                            .getCountOfQuestionSetResults()
                                            + " Question Set(s) starting at " + strTmp;
                                    oCur.close();
                                    oCur = null;
                                }
                            }
                            if (oCur != null) {
                                oCur.close();
                                oCur = null;
                            }
                        } else {
                            if (cApplicationData.IsEmptyUUID(currentAudit.Questionsetresult_locationid) == false) {
                                cLocation oLocation = cLocation.Load(currentAudit.Questionsetresult_locationid, this.getApplicationContext());
                                currentAuditSession.Name = currentAuditSession
                                        .getCountOfQuestionSetResults() + " Question Set(s) starting at "
                                        + (oLocation != null ? oLocation.Path : "");
                            } else
                                currentAuditSession.Name = currentAuditSession
                                        .getCountOfQuestionSetResults() + " Question Set(s)";
                        }
                    }
                } else if (currentAuditSession.AuditMode == eAuditMode.TASKUPDATE_CASE
                        || currentAuditSession.AuditMode == eAuditMode.TASKUPDATE_SA) {
                    // Task sessions are named from the task type and location and linked to the
                    // incident or service appointment through Sessionid; web service 18.1 or above
                    // uses the job wording.
                    cTaskItem oTask = cTaskItem.Load(this.getApplicationContext(), currentAuditSession.CurrentTaskType,
                            currentAuditSession.CurrentTaskId);
                    if (oTask != null) {
                        String strTaskName = "Case";
                        if (oTask.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                            cLocation oLocation = cLocation.Load(oTask.getIncident().Location, this.getApplicationContext());
                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                                strTaskName = "Reactive Job";
                            currentAuditSession.Name = "Question Set for "
                                    + strTaskName + " starting at "
                                    + (oLocation != null ? oLocation.Path : "");
                            if (oTask.getIncident() != null) {
                                oTask.getIncident().Sessionid = currentAuditSession.getAuditsessionid();
                                oTask.getIncident().Save(this);
                            }
                        } else if (oTask.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                            cLocation oLocation = cLocation.Load(oTask.getServiceAppointment().Location, this.getApplicationContext());

                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                                strTaskName = "Planned Job";
                            else
                                strTaskName = "Service Activity";

                            currentAuditSession.Name = currentAuditSession
                                    .getCountOfQuestionSetResults()
                                    + " Question Set(s) for "
                                    + strTaskName
                                    + " starting at "
                                    + (oLocation != null ? oLocation.Path : "");

                            if (oTask.getServiceAppointment() != null) {
                                oTask.getServiceAppointment().Sessionid = currentAuditSession.getAuditsessionid();
                                oTask.getServiceAppointment().Save(this);
                            }
                        }

                    } else
                        currentAuditSession.Name = "1 Question Set for Closed Job";
                }
            } else {
                // A draft gives an unnamed session the draft title, which the unnamed check at the
                // top recognises on the next save.
                if (currentAuditSession.Name == null || TextUtils.isEmpty(currentAuditSession.Name))
                    currentAuditSession.Name = getString(R.string.DraftQsrStartedTitle);
            }
            if (oCur != null) {
                oCur.close();
                oCur = null;
            }

            // Set duration text for the session
            long duration = (cServerTime.Now(this.getApplicationContext()).getTime() - currentAuditSession.Overriddencreatedon
                    .getTime()) / 1000;
            // Duration is formatted as hours, minutes and seconds since the session was created;
            // for example 3725 seconds gives 01:02:05.
            currentAuditSession.Duration = String.format("%02d:%02d:%02d",
                    duration / 3600, (duration % 3600) / 60, (duration % 3600) % 60);
            currentAuditSession.Modifiedon = cServerTime.Now(this.getApplicationContext());

            // A finalised draft queues the session as a draft unless that already happened at the
            // top.
            if (blnQsrWasTemp == true && blnSessionAddedAsDraft == false)
                currentAuditSession.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
            else if (blnDraft == true)
                currentAuditSession.SaveWithoutOperationQueue(this.getApplicationContext());
            else
                currentAuditSession.Save(this.getApplicationContext());
            oAppData.saveCurrentSessionIds(this.getApplicationContext());

            ErrorMessage="";
            cDatabaseManager.getInstance().setTransactionSuccessful(this.getApplicationContext());

            // start sync
            if (blnDraft == false && cSyncAdaptor.getIsSyncRunning() == false) {
                // After a final save, sync starts immediately when none is running, auto upload is
                // on and there is connectivity; without connectivity a notification is shown
                // instead.
                if( cSyncAgentSettings.getAutoUploadSync(this.getApplicationContext()) != 0)
                {
                    if (cHTTPHelper.checkConnectivity(this.getApplicationContext())) {
                        cSyncAdaptor.StartSyncImmediately(this.getApplicationContext(), true, false, false);
                    }
                    else {
                        cSyncAdaptor.showCloudNotificationFromApp(this.getApplicationContext(), true, R.string.error_no_internet_connection);
                    }
                }
            }

        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mAuditResultsSave_InBackground()", this, e);
            return false;
        } finally {
            // The transaction is ended and any open cursor closed on every path, early returns
            // included.
            cDatabaseManager.getInstance().endTransaction(this.getApplicationContext());
            if (oCur != null)
                oCur.close();
        }

        return true;
    }

	private List<cQuestionItem> LoadGoToQuestionForConditionalQuestion(Context theApplicationContext, cQuestionItem theQuestion, cAudit theQuestionSetResult, cAnswer theConditionalQuestionAnswer) throws Exception {
		return new ArrayList<>();
	}

	/**
	 * Loads the questions a conditional answer leads to: the answer's ConditionalAnswerId gives
	 * the conditional answer, the question's Question_questionsetid gives the question set, and
	 * the query takes the result id, set id, owner and go-to question id. Rows the current list
	 * already contains are skipped. It returns an empty list when any input is missing, and what
	 * was collected so far on an exception.
	 */
	private List<cQuestionItem> LoadGoToQuestionForConditionalQuestionOld(Context theApplicationContext, cQuestionItem theQuestion, cAudit theQuestionSetResult, cAnswer theConditionalQuestionAnswer) throws Exception {
		//Get the GoToQuestions
		List<cQuestionItem> arrGoToQuestions = new ArrayList<>();
		Cursor oCursor = null;
		try {
			UUID QuestionResultId = null;
			UUID QuestionId = null;
			UUID Questionsetid = null;

			if (theQuestion != null && theQuestion.getQuestion() != null && theQuestion.QuestionResult != null && theConditionalQuestionAnswer != null && theConditionalQuestionAnswer.ConditionalAnswerId != null) {
				QuestionResultId = theConditionalQuestionAnswer.ConditionalAnswerId;
				QuestionId = theQuestion.getQuestion().Question_questionsetid;
				Questionsetid = theQuestion.QuestionResult.Questionresult_questionsetresulid;
			}

			if (QuestionResultId == null)
				return arrGoToQuestions;

			cConditionalAnswer oConditionalAnswer = cConditionalAnswer.Load(QuestionResultId, theApplicationContext);
			if (oConditionalAnswer == null)
				return arrGoToQuestions;

			cQuestionset oQuestionservey = cQuestionset.Load(QuestionId, theApplicationContext);

			//Select Current Questions
			String[] straConditions;
			if (!cApplicationData.IsEmptyUUID(oQuestionservey.Ownerid)) {
				straConditions = new String[] {Questionsetid.toString(), oQuestionservey.getLocalId().toString(), oQuestionservey.Ownerid.toString(), oConditionalAnswer.GoToquestionId.toString()};
			} else {
				straConditions = new String[] {Questionsetid.toString(), oQuestionservey.getLocalId().toString(), "00000000-0000-0000-0000-000000000000", oConditionalAnswer.GoToquestionId.toString()};
			}
			oCursor = cDatabaseManager.getInstance().query("query_load_questions", null, null, straConditions, null, theApplicationContext);

			if (oCursor != null && oCursor.getCount() > 0) {
				oCursor.moveToFirst();
				do {
					cQuestionItem oQuestion = new cQuestionItem();
					// Each candidate takes the team and location of the source question and loads
					// its answers and results for the same result id.
					oQuestion.setTeamId(theQuestion.QuestionResult.Ownerid.toString());
					oQuestion.setLocationId(theQuestion.getLocationId());
					oQuestion.setQuestion(new cQuestion(oCursor));
					oQuestion.Load_AnswersAndResults(theApplicationContext, theQuestion.QuestionResult.Questionresult_questionsetresulid, false, null);
					// A null result or question list skips every row, so the method then returns
					// an empty list.
					if (theQuestionSetResult == null || theQuestionSetResult.Questions == null || theQuestionSetResult.Questions.contains(oQuestion)) {
						continue;
					}
					// The go-to question itself is added, and collection stops there if it is a
					// conditional score question; other rows are added until a go-to or
					// conditional score question ends the scan.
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
		// For example 3000000000 is above Integer.MAX_VALUE and throws, while 330 is returned
		// unchanged; the save's duration step catches the exception and leaves the duration as it
		// was.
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
		// All three UI updates are posted through runOnUiThread, so this can be called from a
		// background worker; the title is set before the overlay is shown or hidden.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.activity_indicator);
		final TextView txt = (TextView) findViewById(R.id.progressTitle);
		final String action = sAction;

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
		// Runs this screen's background actions and hands others to the base class. Final saves
		// mark the result saved and unload it, then for save-and-new create a new result and
		// prepare its photos. Operator info loads driver comments and notes for SERVICE and CASE
		// tasks and returns true for any task type. Drafts mark the result saved. A failed save
		// returns false.
		boolean blnSuccess = false;
		try {
			cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());

			if (intAction == kBKG_SAVEAUDIT_COMPLETE || intAction == kBKG_SAVEAUDIT_INCOMPLETE) {
				//Save the question set result, optionally starting a new one
				if (mAuditResultsSave_InBackground(false)) {
					oAuditSession.getSelectedQuestionSetResult().IsSaved = true;
					oAuditSession.Unload_Audit_QuestionsAndAnswers();
					// If no new result can be created there is nothing to show, so the action
					// fails with the no question sets message.
					if (mblnSaveAndNew) {

						if (!oAuditSession.Create_Audit(getApplicationContext(), true, oAuditSession.getInspectionItem())) {
							ErrorMessage = getApplicationContext().getString(R.string.error_no_questionsets_available);
							return false;
						}
						oAppData.PrepareQuestionSetPhotosForEditing(getApplicationContext());
					}
					return true;
				}
			} else if (intAction == kBKG_LOADOPERATORINFO) {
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
			} else if (intAction == kBKG_SAVEAUDIT_DRAFT) {
				//Save the question set result as a draft
				if (mAuditResultsSave_InBackground(true)) {
					oAuditSession.getSelectedQuestionSetResult().IsSaved = true;
					return true;
				}
			} else {
				//Default AsyncTaskDoWork Method.
				return super.BackgroundTaskDoWork(intAction, oAsyncTask);
			}
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "BackgroundTaskDoWork()", this, e);
			blnSuccess = false;
		}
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
		// After a successful final save, save-and-new clears its flag and reloads the adapter from
		// the session; otherwise a NEW session becomes EMPTY and the screen closes with RESULT_OK.
		// Failures toast ErrorMessage or ERROR and redraw. For both save kinds the action bar
		// returns and mblnIsSaving is cleared whatever the outcome.
		try {
			// Action kACTION_TAG_SCANNING only refreshes the list, and only on success.
			if (intAction == kACTION_TAG_SCANNING) {
				if (blnSuccess) {
					marrQuestionItemAdapter.notifyDataSetChanged();
				}
			}//End function
			else if (intAction == kBKG_SAVEAUDIT_COMPLETE || intAction == kBKG_SAVEAUDIT_INCOMPLETE) {
				if (blnSuccess) {
					if (mblnSaveAndNew) {
						mblnSaveAndNew = false;
						marrQuestionItemAdapter.resetFromSession();
						marrQuestionItemAdapter.notifyDataSetChanged();
					} else {
						cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext());
						if (oAuditSession.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW)
							oAuditSession.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;

						setResult(Activity.RESULT_OK);
						finish();
					}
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
				if(!getSupportActionBar().isShowing()){
					getSupportActionBar().show();
				}
				mblnIsSaving = false;
			}
			else if (intAction == kBKG_LOADOPERATORINFO) {
				if(blnSuccess){
					// A successful operator info load rebuilds the menu, which can now switch to
					// the task menu.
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
			else if (intAction == kBKG_SAVEAUDIT_DRAFT) {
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
		// Selects the swiped row behind the same failure guard as onItemClick, then acts by answer
		// type. Text and long text both use the popup, long text in multiline mode with its 2500
		// character cap; score questions get their highest-value answer when the flag is true and
		// the smallest otherwise, with the score popup off.
		try {
			cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());

			if (oAuditSession.getSelectedQuestionSetResult() != null) {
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

				oAuditSession.getSelectedQuestionSetResult().SelectedIndex = position;
				cQuestionItem oQuestionOn = oAuditSession.getSelectedQuestion();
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
		// Called when an answer changes in the list: marks answers changed, refreshes the menu,
		// then tries in order the failure screen, the mandatory photo camera and the image or scan
		// follow-up, stopping at the first that opens. Returns true when any of them opened.
		boolean blnFailPageshown,blnShowCameraPage,blnShowDocumentPage;
		blnFailPageshown = false;
		blnShowCameraPage = false;
		blnShowDocumentPage = false;
		try {
			mblnAnswerUpdated = true;
			supportInvalidateOptionsMenu();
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
		return blnFailPageshown || blnShowCameraPage || blnShowDocumentPage;
	}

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
                    mHideProofOfPresenceDialog();
                    if (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
                        // Question has been locked at some point,
                        // so set the overridden created on date and unlock it
                        oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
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
                        oQuestionResult.Textanswer = "USER: " + (oUser != null ? oUser.Fullname : "") + ", TAG:" + moTag.Name;
                        // if Location tag, display Location name
                    } else if (!cApplicationData.IsEmptyUUID(moTag.Location) && moTag.Status == cTag.eStatusEnumerator.LOCATIONTAG) {
                        cLocation oLocation = cLocation.Load(moTag.Location, this.getApplicationContext());
                        oQuestionResult.Textanswer = "LOCATION: " + (oLocation != null ? oLocation.Name : "") + ", TAG:" + moTag.Name;
                    }
                    oAuditSession.getSelectedQuestion().QuestionResult = oQuestionResult;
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

    /**
     * Shows the proof of presence dialog and keeps it in moPopAlert so a found tag can close it.
     */
    private void mShowProofOfPresenceDialog() {
        moPopAlert = cProofOfPresenceDialogFragment.newInstance(true);
        moPopAlert.show(getSupportFragmentManager(), "ProofOfPresenceDialog");
    }

    /**
     * Dismissal is posted through runOnUiThread, so it can be called from any thread.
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

    /**
     * When sync reports that the open task changed, operator info is reloaded in the background
     * and a toast tells the user.
     */
    @Override
    public void onSyncComplete(final cSyncUpdateResult oResult) {
        try {
            // If the open task has updated, reload it and tell the user
            if (oResult != null && oResult.OpenTaskUpdated) {
                StartBackgroundTask(kBKG_LOADOPERATORINFO, "Loading Operator Info");
                runOnUiThread(new Runnable() {
                    public void run() {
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
        // Lets sync apply downloads only while an open task-update session is shown.
        return allowApplySyncUpdates;
    }

    @Override
    public void onTagIssue_Selected(View lblMessage) {
        // Answers a selected SCAN question with the reason matching the tapped label, first
        // reactivating an inactive result with a new time; a label matching none of the three
        // stores an empty string.
        try {
            // get current question
            cAuditSessionWrapper oAuditSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(this.getApplicationContext());
            cQuestionItem oQuestionItem = oAuditSession.getSelectedQuestion();
            cQuestionresult oQuestionResult = oQuestionItem.QuestionResult;
            // Only scan questions take a tag issue as their answer
            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {
                if (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
                    // Question has been locked at some point,
                    // so set the overridden created on date and unlock it
                    oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
                    oQuestionResult.Overriddencreatedon = cServerTime.Now(this.getApplicationContext());
                }
                String strMessage = "";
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
        // Opens the tag issue picker from the proof of presence dialog.
        try {
            // show the tag issue dialog
            mShowTagIssueDialog();
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onPOP_TagIssue_Click()", this.getApplicationContext(), ex);
        }
    }

    @Override
    public void onPOP_Scan_Click() {
        // Starts the base class barcode scanner from the proof of presence dialog.
        try {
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
}
