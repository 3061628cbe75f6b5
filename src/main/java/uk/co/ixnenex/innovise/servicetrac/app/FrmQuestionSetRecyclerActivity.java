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

/**
 * Screen that shows the questions of the current audit session's selected question set and records
 * answers. It also handles the custom confirm pop-over, child screens for photos, notes and
 * failures, sync events, and draft saving when the screen is left.
 */
public class FrmQuestionSetRecyclerActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener,
        iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick,
        BubbleDialog.ShowListener {
    /**
     * Intent extra key. Its value must be a UUID string, parsed in onCreate into
     * accessDeniedTargetALS.
     */
    public static final String INTENT_ACCESS_DENIED_TARGET_ALS = "ACCESS_DENIED_QS_ALS";
    private static final String TAG = "FrmQuestionSetActivity2";

    /**
     * Set from server time when the screen opens. It is moved forward by the time spent on the
     * high-priority helpdesk screen, so the elapsed time leaves that visit out.
     */
    public Date qsOpenedOn = null;
    /**
     * Set when the user leaves for the helpdesk screen. It is cleared to null once the time away
     * has been added to qsOpenedOn.
     */
    public Date qsNavigatedAwayOn = null;
    private boolean allowAutoScroll = true;
    private boolean allowApplySyncUpdates = false;
    private boolean showKeyringsOption = false;
    private boolean evalKeyringsOption = true;
    private UUID accessDeniedTargetALS = null;
    private RecyclerView recyclerViewQuestions;
    private EditText txtTextualAnswer;
    private EditText editText;
    private Dialog moCustomAlert;
    /**
     * One of the kPOPOVER_ tags. The pop-over button listeners switch on it to decide what a press
     * means.
     */
    private int moCustomAlert_Tag;
    private RecyclerView.SmoothScroller recyclerViewScroller;
    private cQuestionItemArrayRecyclerViewAdapter marrQuestionItemAdapter;
    private String ErrorMessage;
    private boolean mCanShowOperatorInfo;
    private boolean mblnAnswerUpdated;
    private boolean mblnIsSaving;
    private boolean mblnSaveAndNew;
    private cProofOfPresenceDialogFragment moPopAlert;
    private UUID mstrConfLocId;
    private String mstrLocConfInfo;
    private String mstrLocInfo;
    private String mstrLocSiteInfo;
    private String mstrOperatorInfo;
    private Dialog oOperatorInfoAlert;
    private Location moLocation = null;
    TextView.OnEditorActionListener TextualAnswerListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            //Enter key or Done/Next action
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                try {
                    // The text must be read before it is cleared below, or an empty answer would
                    // be stored.
                    Log_Debug(TAG, "onEditorAction - " + txtTextualAnswer.getText());
                    // Process result here
                    FrmQuestionSetRecyclerActivity.this.mSetTextualAnswer(txtTextualAnswer.getText().toString());
                    // Hide keyboard
                    FrmQuestionSetRecyclerActivity.this.hideKeyboard();
                    txtTextualAnswer.setText("");
                    txtTextualAnswer.setVisibility(View.GONE);

                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onEditorAction()", FrmQuestionSetRecyclerActivity.this, e);
                }
            }
            // Returning false does not consume the action, so the editor's default handling still
            // runs after the answer is taken.
            return false;
        }
    };
    /**
     * Request codes for child activities. They are compared against requestCode in
     * onActivityResult.
     */
    protected static final int kACTIVITY_HELPDESK_HIGH_PRIORITY = 2001;
    protected static final int kREQUEST_GPS_SETTINGS = 1002;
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
     * Background task ids passed to StartBackgroundTask and requestLocation.
     */
    private static final int kBKG_SAVEAUDIT_COMPLETE = 300;
    private static final int kBKG_SAVEAUDIT_INCOMPLETE = 310;
    private static final int kBKG_LOADOPERATORINFO = 320;
    private static final int kBKG_SAVEAUDIT_DRAFT = 330;

    private static final String kDIALOG_PROOF_OF_PRESENCE = "ProofOfPresenceDialog";
    private static final String kDIALOG_TAG_ISSUE = "TagIssueDialog";

    /**
     * Pop-over tags only ever match moCustomAlert_Tag. They share values with the kACTIVITY_
     * codes, but the two sets are never compared with each other.
     */
    private static final int kPOPOVER_CANCEL_AUDIT_TAG = 101;
    private static final int kPOPOVER_SAVE_INCOMPLETE_TAG = 102;
    private static final int kPOPOVER_MUST_SAVE_AUDIT_TAG = 103;
    private static final int kPOPOVER_DELETE_DRAFT = 104;

    View.OnClickListener CustomAlert_PostitiveButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The dialog is dismissed first, so it closes even when the chosen action throws.
                moCustomAlert.dismiss();
                switch (moCustomAlert_Tag) {
                    case kPOPOVER_CANCEL_AUDIT_TAG:
                        cAuditSessionWrapper oAS = cApplicationData.sharedApplicationData(FrmQuestionSetRecyclerActivity.this.getApplicationContext()).getCurrentAuditSession(FrmQuestionSetRecyclerActivity.this.getApplicationContext());
                        oAS.Unload_Audit_QuestionsAndAnswers();
                        marrQuestionItemAdapter.notifyDataSetChanged();
                        // This undoes the EMPTY to NEW change made in onCreate. A session that was
                        // only opened and then cancelled goes back to EMPTY.
                        if (oAS.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW)
                            oAS.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY;
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    case kPOPOVER_SAVE_INCOMPLETE_TAG:
                        // When GPS capture is on, the save waits for a location fix. Otherwise it
                        // starts at once.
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
                        // Declining the incomplete save drops any pending save-and-new request.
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
    View.OnClickListener CustomAlert_DeleteDraftButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeleteDraftQsr();
        }
    };

    private boolean mShowQuestionSwipeHintBubble() throws Exception {
        return cApplicationData.sharedApplicationData(this).ShowBubble(this, txtTextualAnswer, R.string.qs_swipe_hint, "qs_swipe_hint", true);
    }

    /**
     * Shifts a date by whole seconds. A negative count moves it back, so 1000 ms plus 90 gives
     * 91000 ms.
     */
    public static Date addSeconds(Date date, Integer seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base NFC activity gets the same "web service 15.02 or above and GPS capture on"
        // condition that is used for gpsRequired in onActivityResult.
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
            moCustomAlert.setCancelable(true);
            moCustomAlert.setCanceledOnTouchOutside(true);

            cAuditSessionWrapper oAS = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            if (oAS != null) {
                // finish() does not return from onCreate. The remaining setup still runs for an
                // empty question set.
                if (oAS.getSelectedQuestionSetResult().Questions.size() == 0) {
                    finish();
                }
                // Marks the session as opened. A cancel turns it back to EMPTY.
                if (oAS.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.EMPTY) {
                    oAS.SavedStatus = cAuditSessionWrapper.eSavedStatusEnumerator.NEW;
                }
                // Operator info is loaded only for open tasks outside NORMAL mode. Sync updates
                // are applied only in that case too.
                if (oAS.isTaskOpen() && oAS.AuditMode != eAuditMode.NORMAL) {
                    allowApplySyncUpdates = true;
                    StartBackgroundTask(kBKG_LOADOPERATORINFO, "Loading Operator Info");
                }
            }

            marrQuestionItemAdapter = new cQuestionItemArrayRecyclerViewAdapter(this, this);
            recyclerViewQuestions.setAdapter(marrQuestionItemAdapter);

            this.mShowMandatoryToast();
            // Intercept virtual keyboard Done/Return events
            txtTextualAnswer.setOnEditorActionListener(TextualAnswerListener);
            qsOpenedOn = cServerTime.Now(getApplicationContext());
            // recyclerViewScroller stays null when auto-scroll is disabled. Any use of it must
            // check allowAutoScroll first.
            if (!cSyncAgentSettings.getAllowAutoScroll(getApplicationContext())) {
                allowAutoScroll = false;
            } else {
                recyclerViewScroller = new LinearSmoothScroller(FrmQuestionSetRecyclerActivity.this) {
                    @Override
                    protected int getVerticalSnapPreference() {
                        // Scrolls the target question so it lines up with the top of the list, not
                        // just into view.
                        return LinearSmoothScroller.SNAP_TO_START;
                    }
                };
            }
            if (cSyncAgentSettings.getAllowQuestionSwipes(FrmQuestionSetRecyclerActivity.this)) {
                QuestionSwipeListener touchListener = new QuestionSwipeListener(FrmQuestionSetRecyclerActivity.this) {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // callback for swipe to dismiss
                        int index = viewHolder.getAbsoluteAdapterPosition();
                        boolean isRightSwipe = direction == ItemTouchHelper.RIGHT;
                        QuestionSwiped(index, isRightSwipe);
                    }
                };
                ItemTouchHelper helper = new ItemTouchHelper(touchListener);
                helper.attachToRecyclerView(recyclerViewQuestions);
                Handler oHandler = new Handler();
                // The swipe hint bubble waits 1000 ms so it is shown after the list and the text
                // field have been laid out.
                oHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The view may have gone by the time the delayed callback runs.
                            if (FrmQuestionSetRecyclerActivity.this.txtTextualAnswer != null) {
                                FrmQuestionSetRecyclerActivity.this.mShowQuestionSwipeHintBubble();
                            }
                        } catch (Exception e) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "oHandler - mShowBubble", FrmQuestionSetRecyclerActivity.this, e);
                        }
                    }
                }, 1000);
            }

            String strAccessDeniedTargetAls = getIntent().getStringExtra(INTENT_ACCESS_DENIED_TARGET_ALS);
            if (strAccessDeniedTargetAls != null) {
                // A string that is not a valid UUID throws here. The outer catch logs it, and
                // accessDeniedTargetALS stays null.
                accessDeniedTargetALS = UUID.fromString(strAccessDeniedTargetAls);
            } else {
                Log.i("TargetALS", "Target ALS is NULL.");
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registered on resume and removed in onPause, so sync events reach only a visible
            // screen.
            cSyncAdaptor.setOnSyncEventListener(this);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent ReturnIntent) {
        super.onActivityResult(requestCode, resultCode, ReturnIntent);
        try {
            // Child screens mark an edited answer by setting the Intent data to "answer updated".
            if (ReturnIntent != null
                    && ReturnIntent.getData() != null
                    && ReturnIntent.getData().toString().equals("answer updated")) { //answer has been updated
                mblnAnswerUpdated = true;

            }
            // The static failure selection is cleared whatever the result code is, so the next
            // failure screen starts empty.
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
                        mblnAnswerUpdated = true;
                        marrQuestionItemAdapter.notifyDataSetChanged();
                    } else if (requestCode == kACTIVITY_PHOTO) {
                        mCheckMandatoryPhoto(false);
                        marrQuestionItemAdapter.notifyDataSetChanged();
                    } else if (requestCode == kACTIVITY_FAILURELIST) {
                    } else if (requestCode == kACTIVITY_NOTE) {
                    } else if (requestCode == kACTIVITY_LONGTEXT) {
                        marrQuestionItemAdapter.notifyDataSetChanged();
                        supportInvalidateOptionsMenu();
                    }
                } else if (resultCode == FrmQuestionSetRecyclerActivity.RESULT_CANCELED) {
                    // Cancelling out of the GPS settings screen still saves when GPS is required.
                    // The save requests a location first.
                    if (requestCode == kREQUEST_GPS_SETTINGS) {
                        boolean gpsRequired = ((cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())));
                        if (gpsRequired) {
                            requestLocation(kBKG_SAVEAUDIT_INCOMPLETE);    //request location, then save
                        }

                    } else if (requestCode == kACTIVITY_HELPDESK_HIGH_PRIORITY) {
                        if (qsNavigatedAwayOn != null) {
                            Date now = cServerTime.Now(getApplicationContext());
                            // Time away in whole seconds. For example, leaving at 10:00:00 and
                            // returning at 10:01:30 gives 90, which moves qsOpenedOn 90 seconds
                            // later.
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

    @Override
    public void onBackPressed() {
        try {
            // Back is ignored while a save is running, so the session cannot be unloaded in the
            // middle of a save.
            if (mblnIsSaving)
                return;
            cAuditSessionWrapper oAS = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
            cInspectionItem oInspection = oAS.getInspectionItem();
            // Task-update cases, other than normal AP inspections, must be saved. The user is
            // offered save-or-discard instead of a plain cancel.
            if (oAS.AuditMode == eAuditMode.TASKUPDATE_CASE && ((oInspection == null || (oInspection != null && oInspection.getAuditType() != cInspectionItem.eAuditType.NORMAL_AP)))) {
                this.mShowPopOver(kPOPOVER_MUST_SAVE_AUDIT_TAG);
            } else {
                this.mShowPopOver(kPOPOVER_CANCEL_AUDIT_TAG);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onBackPressed()", this, e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            cSyncAdaptor.removeOnSyncEventListener(this);
            // Answers are saved as a draft whenever the screen leaves the foreground, provided the
            // set can be saved. This covers switching apps as well as opening child screens.
            if (mCanSaveQuestionSet(true)) {
                // save the answers as a draft
                mAuditResultsSave_InBackground(true);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause Draft Save - FAILED", this, e);
        }
    }

}
