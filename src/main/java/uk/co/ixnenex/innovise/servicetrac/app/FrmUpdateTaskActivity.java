/*
 * Screen that moves one job, either a case or a service appointment, through its status workflow,
 * records status notes and keyring use, and can hand the user on to an audit question set.
 * Loading, validating and saving run in BackgroundTaskDoWork under an int action code.
 * BackgroundTaskResult has a matching case for each of these codes: it refreshes the widgets and
 * then acts on mintNextAction to stay, go back, or open the session home, question set or keyring
 * seal screens. The next-status button, the menu items, the back key and activity results check
 * mandatory notes and keyrings first. They then either start a background action at once or call
 * requestLocation, so that locationFound starts the action after GPS answers. Fields such as
 * moSelectedTaskItem, moSelectedStatus, moNextStatus, mStatusList, mKeyRingItems and the
 * resume-after-sync flags carry state between these steps. The current audit session held by
 * cApplicationData decides many of the branches.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.inputmethod.InputMethodManager;
import androidx.appcompat.app.ActionBar;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditsession;
import uk.co.ixnenex.innovise.servicetrac.database.cConfidentialHistory;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRing;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRingUsage;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRingUsage.eKeyNotRequiredEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus.eMappedstatusnameEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper.eAuditBeginResult;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cCustomLinkMovementMethod;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cIncidentItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cServiceappointmentItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem.eTaskTypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * Listens for status spinner selection, proof-of-presence and tag-issue dialog buttons, and
 * keyring multi-select completion. Every handler funnels into the same background action codes, so
 * a new entry point should reuse kBKG_ codes rather than add parallel save logic.
 */
public class FrmUpdateTaskActivity extends aFrmNfcActivity implements AdapterView.OnItemSelectedListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener, MultiSelectionSpinner.iKeyRingsSelectedistener
{

	/**
	 * Tag passed with each logged exception from this screen.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "FrmUpdateTaskActivity";

	public static final String TASK_DETAILS = "taskdetails";
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult.
	 * kACTIVITY_KEYRING_LIST and kACTIVITY_ABOUT are started here but have no branch there, so
	 * their results only clear mblnIsResumeSessionGotoResults.
	 */
	private static final int kACTIVITY_SESSIONHOME = 100;
	private static final int kACTIVITY_QUESTIONSET = 101;
	private static final int kACTIVITY_REPORTS = 102;
	/**
	 * Background action code, not a request code; it shares the int space of the kBKG_ constants
	 * in BackgroundTaskDoWork and BackgroundTaskResult, so it must stay distinct from 0 to 4.
	 */
	private static final int kACTION_LOG_TAG_ISSUE = 20;
	private static final int kACTIVITY_KEYSEALUPDATE = 400;
	private static final int kACTIVITY_ABOUT = 300;
	protected static final int kREQUEST_GPS_SETTINGS = 1002;
	private static final int kACTIVITY_KEYRING_LIST = 503;

	/**
	 * Tags stored in moCustomAlert_Tag by mShowPopOver and read by the two shared button listeners
	 * below; they are numerically equal to some request codes but are never compared with them.
	 */
	private static final int kPOPOVER_NO_STATUSES = 101;
	private static final int kPOPOVER_INVALID_STATUS = 102;

	public static final int kACTION_LOCATION_NOTE = 103;

	// Next actions
	private static final int kNEXT_ACTION_STAYHERE = 0;
	/**
	 * Values for mintNextAction, which the background save path sets and BackgroundTaskResult
	 * switches on. They overlap the kBKG_ codes numerically: 1 equals kBKG_FILL_VALIDATEANDSAVE
	 * and 4 equals kBKG_HOLD, which matters wherever a next-action constant is passed as an action
	 * code.
	 */
	private static final int kNEXT_ACTION_SESSIONHOME = 1;
	private static final int kNEXT_ACTION_QUESTIONSET = 2;
	private static final int kNEXT_ACTION_GOBACK = 3;
	private static final int kNEXT_ACTION_SAVE_ON_SYNC_FINISHED = 4;
	private static final int kNEXT_ACTION_REJECT_ON_SYNC_FINISHED = 5;
	private static final int kNEXT_ACTION_UPDATE_KEY_SEAL = 6;
	private static final int kNEXT_ACTION_HOLD_ON_SYNC_FINISHED = 7;

	// Background tasks
	public static final int kBKG_INIT_UPDATETASK = 0;
	/**
	 * Action codes handled in BackgroundTaskDoWork and BackgroundTaskResult. They also travel
	 * through requestLocation to locationFound, and through the keyring spinner to
	 * KeyRingsSelected, so the same code must mean the same work on every path.
	 */
	public static final int kBKG_FILL_VALIDATEANDSAVE = 1;
	public static final int kBKG_RESUME_AUDIT_SESSION = 2;
	public static final int kBKG_REJECT = 3;
	public static final int kBKG_HOLD = 4;

	// Misc
	private static final String kDIALOG_PROOF_OF_PRESENCE = "ProofOfPresenceDialog";
	/**
	 * Fragment tags; mShowTagIssueDialog and mShowProofOfPresenceDialog pass equal string
	 * literals, so a change here must be made there too.
	 */
	private static final String kDIALOG_TAG_ISSUE = "TagIssueDialog";

	/**
	 * Status row whose toString returns the status name, so the ArrayAdapter of the status spinner
	 * shows readable names without a custom view.
	 */
	private class cStatus_SpinnerWrapper extends cStatus
	{

		cStatus_SpinnerWrapper(Cursor oCursor) throws ParseException
		{
			super(oCursor);
		}

		@Override
		public String toString()
		{
			return this.Statusname;
		}
	}

	/**
	 * Title label of the Id row, kept so BackgroundTaskResult can hide it together with lblId when
	 * the job has no reference id.
	 */
	TextView lblSectionTitleId;

	/**
	 * Built in workflow order by mFillInTaskStatusList_InBackground. The spinner adapter wraps
	 * this list, so spinner positions equal indexes here, which mUpdateStatusSpinnerSelected
	 * relies on.
	 */
	private ArrayList<cStatus_SpinnerWrapper> mStatusList; // For Site Task Statuses
	/**
	 * Filled only for helpdesk key users. When it is empty, the keyring prompts, the keys row and
	 * the usage checks are all skipped.
	 */
	private ArrayList<cKeyRing_SpinnerWrapper> mKeyRingItems; // Keyrings added to location
	private TextView lblTitle;
	private TextView lblType;
	private TextView lblJob;
	private TextView lblDue;
	private TextView lblStart;
	private TextView lblId;
	private TextView lblLocation;
	private TextView lblPriority;
	private TextView lblStatus_title;
	private TextView lblStatus_value;
	private TextView lblTypeTitle;
	private View viewStatusTitle;
	private Spinner spStatus;
	private Button btnNextStatus;
	private LinearLayout layoutKeys;
	/**
	 * Multi-select keyring list; its current selection is read on every save and compared with
	 * moSelectedKeyRings to detect a change.
	 */
	private MultiSelectionSpinner multiKeyringsSpinner;

	private LinearLayout layoutStart;
	private TextView txtMandatoryStatusInfo;
	/**
	 * Text typed here is copied into moSelectedTaskItem.StatusInfo before each notes check; the
	 * hint shows the notes already stored for the job.
	 */
	private EditText txtStatusInfo;
	//The current task being displayed
	private cTaskItem moSelectedTaskItem;
	//restore these objects/stored settings on return from background dialogs
	//currently selected status from the combo box.
	private cStatus_SpinnerWrapper moSelectedStatus;
	//button status to move on to
	private cStatus_SpinnerWrapper moNextStatus;
	/**
	 * Keyrings recorded as used for this job when the screen loads (mSetSelectedKeyRings),
	 * replaced by the live selection in mSaveKeyLog. Both change detection and the choice of the
	 * key seal screen read it.
	 */
	private ArrayList<cKeyRing_SpinnerWrapper> moSelectedKeyRings;
	/**
	 * Site from the caller's intent extra or from the last location tag accepted. Proof of
	 * presence compares it with the job's site, and the geofence rules read it.
	 */
	private cSite moScannedLocation;
	/**
	 * Location id of the last confidential note found by mGetConfidentialNote; the confidential
	 * tab writes a view record against it.
	 */
	private UUID mstrConfLocId;
	/**
	 * Next step after a successful background action; written on the worker side and read in
	 * BackgroundTaskResult.
	 */
	private int mintNextAction;
	/**
	 * Extras for the session home screen, filled by the service appointment audit path and sent
	 * when mintNextAction is kNEXT_ACTION_SESSIONHOME.
	 */
	private String mstrServAppointQuestionSetId;
	private String mstrServAppointLocationId;
	private String mstrServAppointTeamId;
	/**
	 * Reason picked in the tag issue dialog. It becomes the Info text of the scan log, and when it
	 * is non-empty it changes the geofence rule for geofence flag value 2.
	 */
	private String mstrTagIssueValue;

	private ArrayAdapter<cKeyRing_SpinnerWrapper> keysDataAdapter;
	/**
	 * Shared between worker and UI code. Validation writes a message here, and
	 * BackgroundTaskResult compares it with the proof-of-presence and geofence strings to choose
	 * which dialog to open.
	 */
	private String ErrorMessage;
	/**
	 * Built once in onCreate and reused by mShowPopOver. The keyring and geofence prompts dismiss
	 * it when it is showing and build their own local dialogs instead.
	 */
	private Dialog moCustomAlert;
	/**
	 * Set by mShowPopOver before the dialog opens, so the shared button listeners know which
	 * popover they are serving.
	 */
	private int moCustomAlert_Tag;
	private Dialog moOperatorInfoAlert;
	/**
	 * Kept so a tag scan that is accepted can close the proof-of-presence dialog.
	 */
	private cProofOfPresenceDialogFragment moPopAlert;
	/**
	 * When true, the next successful init continues the open audit session instead of waiting for
	 * user input; BackgroundTaskResult clears it after one use.
	 */
	private boolean mblnIsResumeSession = false;
	/**
	 * Lets only the first init after launch go straight to the reports screen; every activity
	 * result clears it.
	 */
	private boolean mblnIsResumeSessionGotoResults = false;
	// To hold the Location object from GPS
	private Location moLocation = null;
	//True if we need to auto-run save after next sync has completed
	private boolean mblnResumeSaveAfterSync = false;
	//True if we need to auto-run reject after next sync has completed
	private boolean mblnResumeRejectAfterSync = false;
	//True if we need to auto-run hold after next sync has completed
	private boolean mblnResumeHoldAfterSync = false;
	/**
	 * Set just before the access-denied question set loads, so the following onResume skips
	 * registering the sync listener; onResume's finally resets it, so at most one resume is
	 * skipped.
	 */
	private boolean mblnSkipLoadOnActivityResume = false;
	/**
	 * Question set id found by LoadAccessDeniedQs for the resume action. Validation clears it so
	 * an ordinary save never reuses it.
	 */
	private UUID mAccessDeniedQsId = null;
	/**
	 * Set by SKIP on the geofence prompt. Nothing in this class clears it, so after one skip
	 * isRequestGpsRefreshNeeded returns false for the rest of this activity's life.
	 */
	private boolean skipRequestGpsRefresh = false;
	/**
	 * Re-entry guard for btnNextStatus_click; the finally block clears it on every exit path.
	 */
	boolean mblnNextTapped = false;

	/**
	 * Positive button of the shared popover. It leaves the screen only for the no-statuses tag;
	 * for an invalid status it just closes the dialog and keeps the screen open.
	 */
	View.OnClickListener CustomAlert_PostitiveButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// When the inherited alreadyTapped check reports true, the tap is dropped and the
				// dialog stays open.
				if (FrmUpdateTaskActivity.this.alreadyTapped())
				{
					return;
				}

				FrmUpdateTaskActivity.this.moCustomAlert.dismiss();

				// With no statuses the job cannot be updated, so the button runs the same exit
				// path as the back key.
				if (FrmUpdateTaskActivity.this.moCustomAlert_Tag == kPOPOVER_NO_STATUSES)
				{
					FrmUpdateTaskActivity.this.mOnBackPressed_action();
				}
			} catch (Exception oException)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_PostitiveButton()", FrmUpdateTaskActivity.this, oException);
			}
		}
	};

	/**
	 * Negative button; mShowPopOver hides it for the no-statuses tag and labels it Exit for the
	 * invalid-status tag. Either way it leaves through mOnBackPressed_action.
	 */
	View.OnClickListener CustomAlert_NegativeButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				if (FrmUpdateTaskActivity.this.alreadyTapped())
				{
					return;
				}

				FrmUpdateTaskActivity.this.moCustomAlert.dismiss();

				if (FrmUpdateTaskActivity.this.moCustomAlert_Tag == kPOPOVER_NO_STATUSES)
				{
					FrmUpdateTaskActivity.this.mOnBackPressed_action();
				} else if (FrmUpdateTaskActivity.this.moCustomAlert_Tag == kPOPOVER_INVALID_STATUS)
				{
					FrmUpdateTaskActivity.this.mOnBackPressed_action();
				}
			} catch (Exception oException)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_NegativeButton()", FrmUpdateTaskActivity.this, oException);
			}
		}
	};

	Dialog moIndeterminateActivityDialog = null;
	
	/**
	 * Wires the widgets, decides whether an audit session is being resumed, and starts the init
	 * action. The task itself is loaded in the background, so no task data is shown until
	 * BackgroundTaskResult handles kBKG_INIT_UPDATETASK.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The second argument is true only when the web service is version 15.02 or above and GPS
	    // capture is switched on; the same two-part test chooses requestLocation over a direct
	    // background start throughout this class.
	    super.onCreate(savedInstanceState, cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()));
	    try
		{
	        setContentView(R.layout.activity_updatetask);
	        mSetupActionBar();
	        
			lblTitle = (TextView) findViewById(R.id.updatetask_lblTitle);
			lblType = (TextView) findViewById(R.id.updatetask_lblType);
			lblTypeTitle = (TextView) findViewById(R.id.updatetask_lblType_title);
			lblJob = (TextView) findViewById(R.id.updatetask_lblJob);
			lblDue = (TextView) findViewById(R.id.updatetask_lblDueinfo);
			lblStart = (TextView) findViewById(R.id.updatetask_lblStartinfo);
			layoutStart = (LinearLayout) findViewById(R.id.updatetask_startlayout);
			lblId = (TextView) findViewById(R.id.updatetask_lblId);
			txtMandatoryStatusInfo = (TextView) findViewById(R.id.updatetask_lblMandatoryField);
			txtStatusInfo = (EditText) findViewById(R.id.updatetask_txtStatusInfo);
			lblLocation = (TextView) findViewById(R.id.updatetask_lblLocation);
			lblPriority = (TextView) findViewById(R.id.updatetask_lblPriority);
			lblStatus_title = (TextView) findViewById(R.id.updatetask_lblStatus_title);
			lblStatus_value = (TextView) findViewById(R.id.updatetask_lblStatus_value);
			viewStatusTitle = findViewById(R.id.updatetask_viewStatusTitle);
			spStatus = (Spinner) findViewById(R.id.updatetask_spStatus);
			btnNextStatus = (Button) findViewById(R.id.updatetask_btnNextStatus);
			layoutKeys = (LinearLayout) findViewById(R.id.updatetask_lytKeys);
			multiKeyringsSpinner = (MultiSelectionSpinner) findViewById(R.id.spn_items);

	        // Must follow setContentView, because it looks up the title labels and keeps the Id
	        // title in lblSectionTitleId.
	        this.mSetupSectionTitle();
	        
	        // Lists are created empty before the background init, so the UI-thread code that reads
	        // them never sees null.
	        mStatusList = new ArrayList<cStatus_SpinnerWrapper>();
			mKeyRingItems = new ArrayList<cKeyRing_SpinnerWrapper>();

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(FrmUpdateTaskActivity.this);

			if (cApplicationData.IsEmptyUUID(oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskId))
			{
				finish();
			}

			// A saved session that still has a current task means the user is coming back into an
			// audit. Both flags make BackgroundTaskResult continue the session, or open the
			// reports screen, once the task has loaded.
			if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && 
				!cApplicationData.IsEmptyUUID(oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskId))
			{
				mblnIsResumeSession = true;
				mblnIsResumeSessionGotoResults = true;
			}

			// Prepare the dialog box for later
			moCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
			// requestWindowFeature has to come before setContentView, or Android throws when the
			// dialog's content is set.
			moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			moCustomAlert.setContentView(R.layout.custom_alert);
			moCustomAlert.setCancelable(true);
			moCustomAlert.setCanceledOnTouchOutside(true);

			// The caller may pass the site it already scanned. A string that is not a UUID makes
			// fromString throw, which jumps to the catch below and skips the rest of the setup,
			// including the listeners.
			if (getIntent().hasExtra("scanned_location_id") && getIntent().getStringExtra("scanned_location_id") != null)
			{
				this.moScannedLocation = cSite.Load(UUID.fromString(getIntent().getStringExtra("scanned_location_id")), getApplicationContext());
			}

			// Clearing the task first keeps the screen from showing stale task data; the init
			// action reloads it from the current audit session.
			moSelectedTaskItem = null;
			this.StartBackgroundTask(kBKG_INIT_UPDATETASK, "Resuming Task");

			// Together with an unlimited line count, this lets long notes wrap instead of
			// scrolling sideways.
			this.txtStatusInfo.setHorizontallyScrolling(false);
			this.txtStatusInfo.setMaxLines(Integer.MAX_VALUE);

			// Copies trimmed notes into the task only when they are non-empty. In that case it
			// hides the keyboard and returns true to consume the event; otherwise it returns false
			// and the default editor handling runs.
			this.txtStatusInfo.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// The event is null for IME actions, so a Done key press arrives only through
					// actionId, while a hardware Enter arrives through the event.
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
					{
						try
						{
							Log_Debug(TAG, "onEditorAction - " + FrmUpdateTaskActivity.this.txtStatusInfo.getText());

							if (!FrmUpdateTaskActivity.this.txtStatusInfo.getText().toString().trim().isEmpty())
							{
								FrmUpdateTaskActivity.this.hideKeyboard();
								moSelectedTaskItem.StatusInfo = FrmUpdateTaskActivity.this.txtStatusInfo.getText().toString().trim();
								return true;
							}
						} catch (Exception oException)
						{
							cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onEditorAction()", FrmUpdateTaskActivity.this, oException);
						}
					}
					return false;
				}
			});

			// Registered last, after the init action has been started. The adapter is only
			// attached when BackgroundTaskResult populates the spinner.
			spStatus.setOnItemSelectedListener(this);
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, oException);
		}
	}
	
	/**
	 * Routes each returned screen to the next step: a saved audit leads to validate-and-save, a
	 * cancelled audit leads to resume or exit, and the key seal screen leads to finishing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent oResultData)
	{
		// Cleared before anything else, so no init that runs after a returned screen can jump to
		// the reports screen again.
		mblnIsResumeSessionGotoResults = false;
		
		super.onActivityResult(requestCode, resultCode, oResultData);

		Intent oIntent;

		try
		{
			if (resultCode == RESULT_OK)
			{
				// After the session home screen, the job is saved. The keyring prompt comes first
				// for the statuses whose save writes a key log.
				if (requestCode == kACTIVITY_SESSIONHOME)
				{
					// Same list of statuses for which mSaveTaskUpdate_InBackground calls
					// mSaveKeyLog, so the prompt appears exactly when a key log would be written.
					if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED)
					{
						// "No keyrings chosen" means either an empty selection or a single entry
						// whose name is the no-keyrings-required text.
						if (this.mKeyRingItems != null && this.mKeyRingItems.size() > 0 && (this.multiKeyringsSpinner.getSelectedItems().size() == 0 ||
							(this.multiKeyringsSpinner.getSelectedItems().size() == 1 && this.multiKeyringsSpinner.getSelectedItems().get(0).Name.equals(getResources().getString(R.string.nokeyringsrequired)))))
						{
							// kNEXT_ACTION_SESSIONHOME is 1, the same number as
							// kBKG_FILL_VALIDATEANDSAVE, so a Yes in the prompt starts
							// validate-and-save, and KeyRingsSelected maps 1 the same way.
							this.mShowKeyringsNotRequiredPrompt(kNEXT_ACTION_SESSIONHOME);
							return;
						}
					}
					
					// requestLocation gets code 1, which locationFound accepts as
					// kBKG_FILL_VALIDATEANDSAVE and starts once the fix arrives.
					if ((cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())) == true)
					{
						this.requestLocation(kNEXT_ACTION_SESSIONHOME);
					}
					else
					{
						this.StartBackgroundTask(FrmUpdateTaskActivity.kBKG_FILL_VALIDATEANDSAVE, "Validating");	
					}
				} else if (requestCode == kACTIVITY_QUESTIONSET)
				{
					// The question set screen asks for the access-denied question set through this
					// extra; otherwise the finished audit moves on to the reports screen.
					if (oResultData != null && oResultData.getBooleanExtra("query_accessdeniedqs", false))
					{
						// Loading the access-denied set starts another background action, and the
						// flag keeps the next onResume from re-registering the sync listener.
						this.mblnSkipLoadOnActivityResume = true;
						
						this.LoadAccessDeniedQs();
					}
					else
					{
						// The reports screen returns to the kACTIVITY_REPORTS branches below,
						// which save on OK and reload the task on cancel.
						oIntent = new Intent(FrmUpdateTaskActivity.this, FrmAuditReportsActivity.class);
						this.startActivityForResult(oIntent, kACTIVITY_REPORTS);
					}
				} else if (requestCode == kACTIVITY_KEYSEALUPDATE)
				{
					// By this point the status change has gone through the save path, so this
					// screen finishes with RESULT_OK.
					cApplicationData.ShowToast(FrmUpdateTaskActivity.this, "Keyrings Successfully Updated");

					this.setResult(RESULT_OK);
					this.finish();
				} else if (requestCode == kACTIVITY_REPORTS)
				{
					// Same flow as after session home: keyring prompt for key-log statuses, then
					// validate-and-save directly or through GPS.
					if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED)
					{
						if (this.mKeyRingItems != null && this.mKeyRingItems.size() > 0 && (this.multiKeyringsSpinner.getSelectedItems().size() == 0 ||
							(this.multiKeyringsSpinner.getSelectedItems().size() == 1 && this.multiKeyringsSpinner.getSelectedItems().get(0).Name.equals(getResources().getString(R.string.nokeyringsrequired)))))
						{
							this.mShowKeyringsNotRequiredPrompt(kNEXT_ACTION_SESSIONHOME);
							return;
						} 
					}
					
					// Same GPS test as in onCreate; code 1 becomes validate-and-save in
					// locationFound.
					if ((cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())) == true)
					{
						this.requestLocation(kNEXT_ACTION_SESSIONHOME);
					}
					else
					{
						this.StartBackgroundTask(FrmUpdateTaskActivity.kBKG_FILL_VALIDATEANDSAVE, "Validating");	
					}
				}
			} else if (resultCode == RESULT_CANCELED)
			{
				// Leaving an audit screen without finishing. A high-priority task that is still
				// open is reloaded and resumed; otherwise this screen closes too.
				if (requestCode == kACTIVITY_SESSIONHOME || requestCode == kACTIVITY_QUESTIONSET)
				{
					// If we just did a High priority task, we need to resume the session
					cAuditSessionWrapper oCurrentSession = cApplicationData.sharedApplicationData(FrmUpdateTaskActivity.this).getCurrentAuditSession(getApplicationContext());

					// All three conditions must hold. A session that is no longer saved, or has no
					// open task, is not resumed.
					if (oCurrentSession.isSaved() && oCurrentSession.isTaskOpen() && oCurrentSession.IsHighPriority)
					{
						this.mblnIsResumeSession = true;

						// Clearing the task before init means nothing reads the old task while the
						// reload runs.
						moSelectedTaskItem = null;
						this.StartBackgroundTask(kBKG_INIT_UPDATETASK, "Resuming Task");
					} else
					{
						this.setResult(RESULT_CANCELED);
						this.finish();
					}
				} else if (requestCode == kACTIVITY_KEYSEALUPDATE)
				{
					// Skipping the seal update still reports RESULT_OK to the caller, the same as
					// a completed update.
					cApplicationData.ShowToast(FrmUpdateTaskActivity.this, "Skipped Keyring Seals Update");

					this.setResult(RESULT_OK);
					this.finish();
				} else if (requestCode == kACTIVITY_REPORTS)
				{
					// Backing out of reports reloads the task. mblnIsResumeSession is set when a
					// saved session still has a task, so the audit continues after the reload.
					cApplicationData oApplicationData = cApplicationData.sharedApplicationData(FrmUpdateTaskActivity.this);

					if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && 
						!cApplicationData.IsEmptyUUID(oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskId))
					{
						this.mblnIsResumeSession = true;
					}

					moSelectedTaskItem = null;
					this.StartBackgroundTask(kBKG_INIT_UPDATETASK, "Resuming Task");
				} else if (requestCode == kREQUEST_GPS_SETTINGS)
				{
					// Returning from the GPS settings screen retries the location request with
					// code 1, which locationFound starts as validate-and-save.
					if ((cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())) == true)
					{
						this
							.requestLocation(kNEXT_ACTION_SESSIONHOME);
					}
				} else if (requestCode == kACTIVITY_SCAN)
				{
					// kACTIVITY_SCAN is an inherited request code; cancelling the scanner puts the
					// status selection back to the job's stored status.
					mResetTask();
				}
			}
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, oException);
		}
	}
	
	/**
	 * Sync callbacks reach this screen only between onResume and onPause.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try
		{
			// Skipped once after the access-denied question set load.
			if (!this.mblnSkipLoadOnActivityResume)
			{
				cSyncAdaptor.setOnSyncEventListener(this);
			}
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, oException);
		} finally
		{
			// Reset in finally, so an exception cannot leave later resumes skipped.
			this.mblnSkipLoadOnActivityResume = false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		try
		{
			// Removed so onSyncComplete cannot finish or restart this activity while it is in the
			// background.
			cSyncAdaptor.removeOnSyncEventListener(this);
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, oException);
		}
	}

	/**
	 * Builds the menu once; onPrepareOptionsMenu repeats the visibility rules each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.frm_updatetask, menu);
			
			MenuItem oHPMenuItem = menu.findItem(R.id.action_hptask);
			// ShowHPicon is inherited state that controls the high-priority item.
			oHPMenuItem.setVisible(this.ShowHPicon);
			
			MenuItem oInfoMenuItem = menu.findItem(R.id.action_info);
			oInfoMenuItem.setVisible(true);
	
			MenuItem oKeysMenuItem = menu.findItem(R.id.action_keys_management);
			
			// The keys item needs a helpdesk key user and more than one keyring row for the site.
			// getShowKeyringsMenuOption runs a database query on the UI thread and returns false
			// on any error, including a job that has not loaded yet.
			if (this.getApplicationData().getIsHelpdeskKeyUser() && this.getShowKeyringsMenuOption())
			{
				oKeysMenuItem.setVisible(true);
			}
			else
			{
				oKeysMenuItem.setVisible(false);
			}
	
			return true;
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, oException);

			return false;
		}
	}

	//============================================================================================
	// Event Handlers
	//============================================================================================
	
	/**
	 * Always refresh the menu object before it's displayed.
	 * @param menu - the menu object to refresh.
	 * @return boolean - false: error.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs on every invalidateOptionsMenu, which mUpdateNextStatusButton calls after each
		// status change, so the hold and keys items follow the current selection.
		try
		{
			// check that the keyRings option should be shown
			final boolean shouldShowKeysManagement = getApplicationData().getIsHelpdeskKeyUser() && getShowKeyringsMenuOption();

			// The high-priority item and the first operator info item are shown together.
			menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
			// There are two operator info items; exactly one of them is visible, depending on
			// ShowHPicon, and both open the same dialog.
			menu.findItem(R.id.action_operatorinfo).setVisible(ShowHPicon);
			menu.findItem(R.id.action_operatorinfo_main).setVisible(!(ShowHPicon));
			menu.findItem(R.id.action_info).setVisible(true);
			// Evaluated before the hold item. When on-hold is allowed but moSelectedStatus is
			// still null because init has not finished, the dereference below throws and the catch
			// returns false, which tells Android not to show the menu.
			menu.findItem(R.id.action_keys_management).setVisible(shouldShowKeysManagement);
            // hold is only offered when allowed and the selected status is arrived, in progress or started
            menu.findItem(R.id.action_hold).setVisible(
                    cSyncAgentSettings.getAllowOnHold(this) &&
                    (
                        (
                            moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.INPROGRESS
                            || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED
                        )
                    )
            );
			// Returns the base result so inherited items keep their own preparation.
			return super.onPrepareOptionsMenu(menu);
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onPrepareOptionsMenu()", this, oException);
			return false;
		}
	}
	
	/**
	 * Measure to handle clicking on the options menu.
	 * @param item - the item that was clicked.
	 * @return boolean - always True.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Returns true for every handled or swallowed tap, so the system never dispatches a menu
		// tap onward after this method.
		try
		{
			// Duplicate taps are dropped before any state is read.
			if( alreadyTapped() )
			{
				return true;
			}

			//if save requested while sync in porgress - wait
			if (mblnResumeSaveAfterSync && cSyncAdaptor.getIsSyncRunning()) return true;

			//if reject requested while sync in porgress - wait
			if (mblnResumeRejectAfterSync && cSyncAdaptor.getIsSyncRunning()) return true;

			//if hold requested while sync in porgress - wait
			if (mblnResumeHoldAfterSync && cSyncAdaptor.getIsSyncRunning()) return true;
			
			// Reached only when no deferred save, reject or hold is waiting on a running sync;
			// while one is waiting, every menu tap is swallowed above.
			int itemId = item.getItemId();
			switch (itemId)
			{
				// Behaves like the back key, with the same blocking rules.
				case android.R.id.home: //When Home button (top-left) is pressed
					mOnBackPressed_action();
					break;
				case R.id.action_info:
				{
					// The about screen returns to kACTIVITY_ABOUT, which onActivityResult does not
					// handle beyond clearing the resume flag.
					Intent intent = new Intent(getApplicationContext(), FrmAboutActivity.class);
					startActivityForResult(intent, kACTIVITY_ABOUT);
				}
					break;
				case R.id.action_hptask:	gotoHelpdeskHighPriority();
					break;
				case R.id.action_operatorinfo:
				case R.id.action_operatorinfo_main:
					// Operator info needs a loaded job; before init finishes, the tap does
					// nothing.
					if (moSelectedTaskItem != null)
					{
						mShowOperatorInfoAlert(moSelectedTaskItem.OperationInformation);
					}
					break;
				case R.id.action_keys_management:
					// The keyring list screen is told which site the job belongs to; a job of any
					// other type sends a null extra.
					Intent intent = new Intent(getApplicationContext(), FrmKeyRingListActivity.class);
					String strJobLocationId = null;
					if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
					{
						strJobLocationId = moSelectedTaskItem.getIncident().Location.toString();
					}
					else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
					{
						strJobLocationId= moSelectedTaskItem.getServiceAppointment().Location.toString();
					}

					intent.putExtra(getString(R.string.jobLocationId), strJobLocationId);
					startActivityForResult(intent, kACTIVITY_KEYRING_LIST);
					break;
				case R.id.action_done:
					// Done saves using the status chosen in the spinner, not the next-status
					// button.
					if (moSelectedTaskItem != null)
					{
						//identify and select target status
						//which is different from the currently displayed task status
						moSelectedStatus = (cStatus_SpinnerWrapper) spStatus.getSelectedItem();
						// Recomputed because the spinner selection may differ from the status the
						// next-status button was last computed for.
						mFindNextSelectedStatus();

						//set moSelectedTaskItem status info value
						moSelectedTaskItem.StatusInfo = txtStatusInfo.getText().toString().trim();

						//check to ensure that mandatory key fields have been completed.
						if (!mAreMandatoryNotesEntered(moSelectedStatus))
						{
							// ErrorMessage was set by mAreMandatoryNotesEntered just above.
							cApplicationData.ShowToast(FrmUpdateTaskActivity.this, ErrorMessage);
						}
						else
						{
							// Same key-log status list as elsewhere; the prompt only appears when
							// keyrings exist but none were chosen.
							if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
									||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED
									||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD
									||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
									||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED)
							{
								// if there are keys/keyrings available but none selected prompt to continue
								if( mKeyRingItems != null && mKeyRingItems.size() > 0 && (multiKeyringsSpinner.getSelectedItems().size() == 0 || (multiKeyringsSpinner.getSelectedItems().size() == 1 && multiKeyringsSpinner.getSelectedItems().get(0).Name.equals(getString(R.string.nokeyringsrequired)))) )
								{
									// 1 equals kBKG_FILL_VALIDATEANDSAVE. The break ends the
									// switch, so the save waits for the user's answer to the
									// prompt.
									mShowKeyringsNotRequiredPrompt(1);
									break;
								}
							}

							// Without GPS capture, validation starts at once; otherwise
							// locationFound starts it after the fix.
							if (!(cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())))
							{
								StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
							}
							else
							{
								requestLocation(kBKG_FILL_VALIDATEANDSAVE);
							}
						}
					}
					break;
				case R.id.action_reject:
					// The reject status itself is looked up in the background; only the notes are
					// copied here, because the worker reads them from the task.
					moSelectedTaskItem.StatusInfo = txtStatusInfo.getText().toString().trim();
					// kBKG_REJECT is passed both ways, and locationFound accepts it.
					if (!(cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())))
					{
						StartBackgroundTask(kBKG_REJECT, "Rejecting Task");
					}
					else
					{
						requestLocation(kBKG_REJECT);
					}
					break;
				case R.id.action_hold:
					// Hold looks up its own status and checks notes before it starts anything.
					putOnHold(true);
					break;
			}
			return true;
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onOptionsItemSelected()", this, oException);
			return true;
		}
	}

    /**
     * Checks that notes exist when the on-hold status needs them, on the UI thread, then prompts
     * for keyrings, asks for GPS, or starts kBKG_HOLD. The worker repeats the status lookup and
     * the notes check.
     */
    private void putOnHold(boolean blnPromptForKeys)
    {
        // Notes are copied first, so both the check below and the worker read the same trimmed
        // text.
        moSelectedTaskItem.StatusInfo = txtStatusInfo.getText().toString().trim();

        cStatus_SpinnerWrapper moHoldStatus = null;
        Cursor oCursor = null;
        try
        {
            // Takes the first status row whose mapped name is ONHOLD; the query runs on the UI
            // thread.
            oCursor = cDatabaseManager.getInstance().query("inno_status", null, "inno_mappedstatusname =? ", new String[] {cStatus.eMappedstatusnameEnumerator.ONHOLD.getEnumIdAsString()}, null, getApplicationContext());
            // With no row, or when the query throws, moHoldStatus stays null and the notes check
            // below is skipped; the worker then fails with "Hold status not found".
            if (oCursor != null && oCursor.getCount() > 0)
            {
                if (oCursor.moveToFirst())
                {
                    moHoldStatus = new cStatus_SpinnerWrapper(oCursor);
                }
            }
        }
        catch (Exception oException)
        {
            // carry on without the hold status
        }
        finally
        {
            // Closed on every path, including the swallowed exception.
            if (oCursor != null) oCursor.close();
        }

        //check to ensure that mandatory key fields have been completed.
        if (moHoldStatus != null && moHoldStatus.Statusrequiresnotes && ("".equals(moSelectedTaskItem.StatusInfo) || moSelectedTaskItem.StatusInfo == null))
        {
            // Shows the mandatory marker for the hold status even though the spinner still shows
            // another status.
            mSetMandatoryFieldForStatusInfo(moHoldStatus);
            txtStatusInfo.requestFocus();
            ErrorMessage = getString(R.string.frmupdatetask_error_statusinforequired_hold);
            cApplicationData.ShowToast(FrmUpdateTaskActivity.this, ErrorMessage);
        }
        else
        {
            // if there are keys/keyrings available but none selected prompt to continue
            if( mKeyRingItems != null && mKeyRingItems.size() > 0 && (multiKeyringsSpinner.getSelectedItems().size() == 0 || (multiKeyringsSpinner.getSelectedItems().size() == 1 && multiKeyringsSpinner.getSelectedItems().get(0).Name.equals(getString(R.string.nokeyringsrequired)))) )
            {
                // 4 equals kBKG_HOLD. Yes in the prompt starts or requests hold; No opens the
                // keyring picker, which returns 4 to KeyRingsSelected.
                mShowKeyringsNotRequiredPrompt(4);
            }
            else if ((cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())))
            {
                // locationFound accepts kBKG_HOLD and starts it after the fix.
                requestLocation(kBKG_HOLD);
            }
            else
            {
                StartBackgroundTask(kBKG_HOLD, "Holding Task");
            }
        }
    }

	/**
	 * When the system back (arrow) button is pressed
	 */
	@Override
    public void onBackPressed() 
	{
		// Uses the same tap guard as the menu, then shares the exit logic with the Home button and
		// the popovers.
		try
		{
			if( alreadyTapped() )
			{
				return;
			}

			// Can return without finishing, for example when a mandatory alert is shown.
			mOnBackPressed_action();
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onBackPressed()", this, oException);
		}
    }

	/**
	 * Decides whether the user may leave and what must happen to the audit session first. Every
	 * path that is not blocked ends by finishing with RESULT_CANCELED.
	 */
	public void mOnBackPressed_action() throws Exception
	{
		//if save requested while sync in progress - wait
		if (mblnResumeSaveAfterSync && cSyncAdaptor.getIsSyncRunning()) return;

		//if reject requested while sync in progress - wait
		if (mblnResumeRejectAfterSync && cSyncAdaptor.getIsSyncRunning()) return;

		//if hold requested while sync in progress - wait
		if (mblnResumeHoldAfterSync && cSyncAdaptor.getIsSyncRunning()) return;

		// Set only in the unsaved-session branch, for the STARTED check.
		cStatus_SpinnerWrapper oStatus = null;
		cApplicationData applicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		cAuditSessionWrapper auditSessionWrapper = applicationData.getCurrentAuditSession(getApplicationContext());

		// When no job is loaded, none of the checks apply and the screen finishes straight away.
		if (moSelectedTaskItem != null) // if we have a current task item
		{
			// A saved session means an audit is attached to this job, so leaving is decided by the
			// session state rather than the job status.
			if (auditSessionWrapper.isSaved())
			{
				//if complete, done or on hold
				//then show mandatory notes message
				if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED
						|| moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
						|| moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD)
				{
					// Leaving is blocked while a closing status is selected and an audit session
					// is saved; the alert asks for notes.
					mShowMandatoryNotesAlert();
					return;
				}

				//audit still in progress
				if (auditSessionWrapper.Status == cAuditsession.eStatusEnumerator.INPROGRESS)
				{
					// Requested regardless of the GPS setting. locationFound starts
					// kBKG_RESUME_AUDIT_SESSION, while this method still falls through to finish
					// below.
					requestLocation(kBKG_RESUME_AUDIT_SESSION);
				}
				else
				{
					//If the audit session has been completed but not deleted
					//then this indicates there is an outstanding audit session to be upload
					if (auditSessionWrapper.Status == cAuditsession.eStatusEnumerator.COMPLETED)
					{
                        // A completed session goes through validate-and-save, with or without GPS.
                        if( cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))
                        {
                            requestLocation(kBKG_FILL_VALIDATEANDSAVE);
                        }
                        else
                        {
                            StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
                        }
					}
					else
					{
						//Audit has not been completed - clean up, sync and return
						applicationData.AuditSessionCleanupAndSync(getApplicationContext(), false);
					}
				}
			}
			else
			{
				//check to see if the task status is still 'started' and if so then show warning
				oStatus = mLookupStatusWithID(moSelectedTaskItem.StatusId);
				// Only a job whose stored status maps to STARTED can be blocked here; a status
				// missing from mStatusList returns null and is cleared like any other.
				if (oStatus != null && oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED)
				{
					//if audit is mandatory on Service task
					//or this case has an attached audit
					if
					(
						(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE && moSelectedTaskItem.getServiceAppointment().Mandatoryaudit)
						|| (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE && cApplicationData.IsEmptyUUID(moSelectedTaskItem.getIncident().Questionsetid) == false )
					)
					{
						//mandatory audit cannot be ignored
						mShowAuditMandatoryAlert();
						// Leaving is blocked so the audit cannot be skipped.
						return;
					}
					else
					{
						//no audit attached - clear the current task
						applicationData.getCurrentAuditSession(getApplicationContext()).clearCurrentTask();
					}
				}
				else
				{
					//clear the current task
					applicationData.getCurrentAuditSession(getApplicationContext()).clearCurrentTask();
				}
			}
		}

		//return to calling activity
		setResult(RESULT_CANCELED);
		// Reached on every path not blocked above.
		finish();
	}
	
	/**
	 * Cancel button - Cancel the current operator information dialog.
	 * @param oView - UI Control.
	 */
	public void btnOpInfoClose_click(View oView)
	{
		// Does nothing when the operator info dialog has not been built.
		if (moOperatorInfoAlert != null) moOperatorInfoAlert.cancel();
	}

	/**
	 * 'Next Status' button handler.
	 * @param oView - UI control.
	 */
	public void btnNextStatus_click(View oView) 
	{	
		// Drops a tap that arrives while an earlier call is still inside this method.
		if( mblnNextTapped )
		{
			return;
		}

		try
		{
			if( alreadyTapped() )
			{
				return;
			}

			// Set after the inherited tap guard, and cleared in finally on every return path.
			mblnNextTapped = true;
			// Cleared so a toast below never shows a message left over from an earlier action.
			ErrorMessage = "";
			hideKeyboard();
		
			//exit early if no 'next status' is defined or cannot be managed on the mobile
			if (moNextStatus == null)
			{
				return;
			}
			
			// A next status that is not allowed on the mobile is ignored without a message.
			if (!moNextStatus.Statusallowedonmobile) 
			{
				return;
			}
						
			// Notes are copied before the check, because mAreMandatoryNotesEntered reads the task,
			// not the text box.
			if (moSelectedTaskItem != null)
			{				
				//copy details from UI to data storage class.
				moSelectedTaskItem.StatusInfo = txtStatusInfo.getText().toString().trim();
			}
      	      	      
			//check to ensure that mandatory key fields have been completed.
			if(mAreMandatoryNotesEntered(moNextStatus))
			{
				//set moSelectedTaskItem status ID and status values values
				moSelectedStatus = moNextStatus;
				// After the selection moves to the next status, the status that follows it becomes
				// the new button target.
				mFindNextSelectedStatus();
				
				// Same key-log statuses as the save path, now tested on the status being moved to.
				if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
				||  moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED
				||  moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD
				||  moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
				||  moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED)
                {
                    // if there are keys/keyrings available but none selected prompt to continue
                    if( mKeyRingItems != null && mKeyRingItems.size() > 0 && (multiKeyringsSpinner.getSelectedItems().size() == 0 || (multiKeyringsSpinner.getSelectedItems().size() == 1 && multiKeyringsSpinner.getSelectedItems().get(0).Name.equals(getString(R.string.nokeyringsrequired)))) )
                    {
                        // 1 is kBKG_FILL_VALIDATEANDSAVE for both the prompt's Yes path and
                        // KeyRingsSelected.
                        mShowKeyringsNotRequiredPrompt(1);
                        return;
                    }
                }

				// Same GPS test as elsewhere; validation runs straight away or after the fix.
				if (!(cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())))
				{
					StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
				}
				else
				{
					//Ensure GPS processing details have been recorded if necessary...
					requestLocation(kBKG_FILL_VALIDATEANDSAVE);
				}
			}
			else
			{
				// ErrorMessage holds the notes-required text from the check above.
				cApplicationData.ShowToast(FrmUpdateTaskActivity.this, ErrorMessage);
			}
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "btnNextStatus_click()", this, oException);
		}
        finally
        {
            // Cleared here rather than before each return, so every exit path resets it.
            mblnNextTapped = false;
        }
	}
	
	/**
	 * When user selects option from the combo list.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
		// Also fires for programmatic selections, such as the first layout after the adapter is
		// attached and setSelection in mUpdateStatusSpinnerSelected, so it must tolerate being
		// called during init.
		try
		{
			if( alreadyTapped() )
			{
				return;
			}

			// Only the status spinner is handled; any other adapter view is ignored.
			if (parent == spStatus)
			{
				//update selected status, status label and next status button.
				moSelectedStatus = ((cStatus_SpinnerWrapper) spStatus.getSelectedItem());

				//update status label
				lblStatus_value.setText(((cStatus_SpinnerWrapper) spStatus.getSelectedItem()).Statusname);
												
				//identify and update next status details for the next status button.
				mFindNextSelectedStatus();
				// Refreshing the button also shows or hides the keys row and re-prepares the menu.
				mUpdateNextStatusButton();
				//ensure that the correct mandatory field is display
				mSetMandatoryFieldForStatusInfo(moSelectedStatus);

                //clear txtStatusInfo and set hint to the stored status info
                txtStatusInfo.setText("");

				//Display previous status info if there is one and the status selected in the combo is unchanged
				if 
				( 
							moSelectedTaskItem != null && 
							cApplicationData.IsEmptyUUID(moSelectedTaskItem.StatusId) == false &&
							moSelectedTaskItem.StatusId.equals(moSelectedStatus.getLocalId())
				)
				{
					// The stored notes appear as a hint only when the selection is the job's
					// stored status. For example, with the stored status "Arrived" selected, its
					// notes show as the hint; choosing "Done" shows an empty hint.
					txtStatusInfo.setHint(moSelectedTaskItem.StatusInfo);
				}
				else
				{
					txtStatusInfo.setHint("");
				}

                ((TextView) parent.getChildAt(0))
                        .setTextColor(getResources().getColor(R.color.blue_text));
			}
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onItemSelected", this, oException);
		}
	}
		
	/**
	 * Handles the response of the GPS location activity.
	 * @param blnFound - True: Locaton found, False: Location not found.
	 * @param oLocation - The location.
	 * @param intAction - The requested action.
	 */
	@Override
	public void locationFound(boolean blnFound, Location oLocation, int intAction)
	{
		// The base class is called first, so its own handling of the fix runs before the action
		// starts.
		super.locationFound( blnFound ,oLocation , intAction);

		try {
			// Store Location data
			if (blnFound) {
				// An unsuccessful lookup keeps the previous fix in moLocation, which the geofence
				// check and the status GPS log then use.
				moLocation = oLocation;   // Store passed Location
			}

			// Only these five codes start work; any other code sent through requestLocation is
			// ignored here.
			if (intAction == kBKG_INIT_UPDATETASK
				|| intAction == kBKG_FILL_VALIDATEANDSAVE
				|| intAction == kBKG_RESUME_AUDIT_SESSION
				|| intAction == kBKG_REJECT
                || intAction == kBKG_HOLD) {
				// Every action shows the same "Loading" message, whatever its kind.
				StartBackgroundTask(intAction, "Loading");
			}
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "locationFound", this, oException);
		}

	}
	
	//============================================================================================
	// Private Functions
	//============================================================================================
	
	/**
	 * Setup the Action Bar
	 */
	private void mSetupActionBar()
	{
		// Show the Up button in the action bar
		ActionBar actionBar = getSupportActionBar();
        
		// Called once from onCreate, when no job is loaded and only the plain title applies, and
		// again after init, when a high-priority job can turn the title red.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(true);
			
		actionBar.setDisplayUseLogoEnabled(true);
		
		// Web service 18.1 or above switches the wording from task to job, both here and in
		// several error messages below.
		boolean is18_1_orAbove = cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext());
			
		if (is18_1_orAbove) 
		{
			actionBar.setTitle(getString(R.string.updatetask_page_updatejob));
		}
		else 
		{
			actionBar.setTitle(getString(R.string.updatetask_page_updatetask));
		}
		
		// Make the item Red if the Priority Code is High
		if (moSelectedTaskItem != null && moSelectedTaskItem.Priority != null && moSelectedTaskItem.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH)
		{
			// The red title is built with an HTML font tag through Html.fromHtml.
			if (is18_1_orAbove)
			{
				actionBar.setTitle(Html.fromHtml("<font color='#ff0000'>" + getString(R.string.updatetask_page_updatejob_priority) + "</font>"));
			}
			else
			{
				actionBar.setTitle(Html.fromHtml("<font color='#ff0000'>" + getString(R.string.updatetask_page_updatetask_priority) + "</font>"));
			}
		}
	}
	
	/**
	 * Hide the Keyboard if it's being displayed
	 */
	private void hideKeyboard()
	{
		// Uses the notes box's window token, so this works while the notes box is attached to the
		// window, whichever view has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtStatusInfo.getWindowToken(), 0);
	}

    /**
     * Builds a three-tab dialog: operator info, location note and confidential note. The visible
     * text swaps when a tab title is tapped, and paint flags underline and embolden only the
     * active title. All the text is fetched up front, so the click handlers only swap strings that
     * are already built.
     */
    private void mShowOperatorInfoAlert(final String strOperatorInfoMessage){
        moOperatorInfoAlert = new Dialog(FrmUpdateTaskActivity.this);
        moOperatorInfoAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        moOperatorInfoAlert.setContentView(R.layout.custom_alert_operatorinfo);
        moOperatorInfoAlert.setCancelable(true);
        moOperatorInfoAlert.setCanceledOnTouchOutside(true);
        final TextView lblMessage = moOperatorInfoAlert.findViewById(R.id.customalert_operinfo_message);
        final Button btnOpInfoTitle = moOperatorInfoAlert.findViewById(R.id.customalert_operinfo_title);
        final Button btnLocInfoTitle = moOperatorInfoAlert.findViewById(R.id.customalert_locinfo_title);
        final Button btnConfidentialInfoTitle = moOperatorInfoAlert.findViewById(R.id.customalert_confidentialinfo_title);
        // Both flags come from web service version checks: 19.1 enables the confidential tab and
        // 19.2 appends site operator instructions.
        final boolean bConfInfoAvailable, bSiteOperatorInfoAvailable;
        String strConfidentialInfo = null;
        String strVisiblityInfoMessage = "No Confidential Information Available";
        String strSiteOperatorInfo = strOperatorInfoMessage;
        final String finalLocInfo;

        // The location tab is always offered; the confidential tab depends on the version check
        // below.
        btnLocInfoTitle.setVisibility(View.VISIBLE);
        bConfInfoAvailable = cSyncAgentSettings.isWebserviceVersion_19_1_orAbove(getApplicationContext());
        if(bConfInfoAvailable){
            btnConfidentialInfoTitle.setVisibility(View.VISIBLE);
        } else{
            btnConfidentialInfoTitle.setVisibility(View.GONE);
        }

        // Runs a database query on the UI thread; mGetLocationNote returns an empty string rather
        // than null.
        finalLocInfo = mGetLocationNote();
        bSiteOperatorInfoAvailable = cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(getApplicationContext());

        cCustomLinkMovementMethod moLinkMovementMethod;

        moLinkMovementMethod = new cCustomLinkMovementMethod();

        if(!TextUtils.isEmpty(strSiteOperatorInfo)){
            // Keeps only the text after the closing info marker. For "A</STCRM_INFO>B" the split
            // gives ["A","B"] and "B" is shown; without the marker there is one piece and the text
            // is unchanged.
            String[] strInfoArray = strSiteOperatorInfo.split("</STCRM_INFO>");
            if(strInfoArray != null && strInfoArray.length > 1){
                strSiteOperatorInfo = strInfoArray[1];
            }
        }

        // The confidential text is released only to the assigned user, and only in an arrived or
        // started state. The checks below compute these two flags for service and case jobs alike.
        if(bConfInfoAvailable){
            strVisiblityInfoMessage = "No Confidential Information Available";
            boolean bIsCollectedByAssignedOfficer = false;
            boolean bIsCollectedAtState = false;
            UUID UUIDCurrentLocId = null;
            // Any exception leaves both flags false, so the tab then shows "Only visible to
            // assigned User".
            try {
                cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
                cServiceappointment oServiceAppointment;
                cIncident oIncident;
                if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                    //SERVICE APPOINTMENT
                    oServiceAppointment = moSelectedTaskItem.getServiceAppointment();
                    UUIDCurrentLocId = oServiceAppointment.Location;

                    if (moSelectedTaskItem.Assignedto != null) {
                        // Assigned means the job's Assignedto equals the logged-in user id; an
                        // unassigned job never qualifies.
                        bIsCollectedByAssignedOfficer = moSelectedTaskItem.Assignedto.equals(oAppData.getUserId());
                    }

                    // Reloads the appointment's stored status, so a state saved earlier counts
                    // even when the spinner now shows another status.
                    cStatus oStatus = cStatus.Load(oServiceAppointment.Statusid, getApplicationContext());
                    // True when the spinner shows the job's own status and that status is arrived
                    // or started, or when the stored status is arrived or started. For example,
                    // stored "Accepted" with "Started" selected but not yet saved does not
                    // qualify.
                    if (moSelectedTaskItem.StatusId != null && ((moSelectedTaskItem.StatusId.equals(moSelectedStatus.getStatusid())
                            && (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED))
                            || oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED)) {
                        bIsCollectedAtState = true;
                    }
                } else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                    //INCIDENT
                    oIncident = moSelectedTaskItem.getIncident();
                    UUIDCurrentLocId = oIncident.Location;

                    if (moSelectedTaskItem.Assignedto != null) {
                        bIsCollectedByAssignedOfficer = moSelectedTaskItem.Assignedto.equals(oAppData.getUserId());
                    }

                    // Same rule for cases, using the incident's stored status.
                    cStatus oStatus = cStatus.Load(oIncident.Statusid, getApplicationContext());
                    if (moSelectedTaskItem.StatusId != null && ((moSelectedTaskItem.StatusId.equals(moSelectedStatus.getStatusid())
                            && (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED))
                            || oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
                            || oStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED)) {
                        bIsCollectedAtState = true;
                    }
                }
            } catch (Exception ex) {
            }

            // First call in site-operator mode fetches instructions for the location or an
            // ancestor; this mode never updates mstrConfLocId.
            strConfidentialInfo = mGetConfidentialNote(UUIDCurrentLocId, true, false);
            if(strSiteOperatorInfo == null) strSiteOperatorInfo = "";
            // Instructions are appended below the operator info only on 19.2 or above, separated
            // by a blank line.
            if(bSiteOperatorInfoAvailable){
                if(!TextUtils.isEmpty(strConfidentialInfo)){
                    strSiteOperatorInfo += "\n\n" + strConfidentialInfo;
                }
            }
            if(bIsCollectedByAssignedOfficer && bIsCollectedAtState){
                String strConInfo = null;
                // Second call in confidential mode, which also records the location id for the
                // view log.
                strConfidentialInfo = mGetConfidentialNote(UUIDCurrentLocId, false, false);
                if(!TextUtils.isEmpty(strConfidentialInfo)){
                    XCrypto oCrypto = new XCrypto();
                    try {
                        // The stored note is decrypted with XCrypto. A failure is logged and
                        // strConInfo stays null, so the tab shows the visibility message instead.
                        strConInfo = oCrypto.decrypt(strConfidentialInfo, true);
                    } catch(Exception ex){
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "[xCrypto.decrypt]", this, ex);
                    }
                }
                strVisiblityInfoMessage = "No Confidential Information Available";
                strConfidentialInfo = strConInfo;
            } else {
                // The unassigned case is checked first, so a user who is neither assigned nor in
                // the right state sees the assignment message.
                if(!bIsCollectedByAssignedOfficer){
                    strConfidentialInfo = null;
                    strVisiblityInfoMessage = "Only visible to assigned User";
                } else if(!bIsCollectedAtState){
                    strConfidentialInfo = null;
                    strVisiblityInfoMessage = "Only visible when Arrived or Started";
                }
            }
        }

        // The dialog opens on the operator tab, so its text is set before the dialog is shown.
        if(!TextUtils.isEmpty(strSiteOperatorInfo)){
            lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(strSiteOperatorInfo));
            lblMessage.setMovementMethod(moLinkMovementMethod);
        }

        // Copies into final locals so the anonymous click listeners can capture them.
        final String finalConfidentialInfo = strConfidentialInfo;
        final String finalVisiblityInfoMessage = strVisiblityInfoMessage;
        final String finalOpInfo = strSiteOperatorInfo;

        btnOpInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // finalOpInfo was set to "" rather than null when confidential info is
                    // enabled, so that branch can show an empty pane.
                    if(finalOpInfo != null){
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalOpInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                    } else{
                        lblMessage.setText("No Operator Information Available");
                    }
                    // Each of the other titles takes btnOpInfoTitle's current flags with underline
                    // and bold cleared, so only the operator title stays marked.
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) & (~Paint.FAKE_BOLD_TEXT_FLAG));
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) & (~Paint.FAKE_BOLD_TEXT_FLAG));
                } catch(Exception ex){
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "mShowOperatorInfoAlert", FrmUpdateTaskActivity.this, ex);
                }
            }
        });

        btnLocInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(finalLocInfo != null){
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalLocInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                    } else{
                        lblMessage.setText("No Location Information Available");
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG & (~Paint.FAKE_BOLD_TEXT_FLAG)));
                    // Derived from the operator title's flags, which were just cleared, plus
                    // underline and bold; only the location title ends up marked.
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) & (~Paint.FAKE_BOLD_TEXT_FLAG));
                } catch(Exception ex){
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "mShowOperatorInfoAlert", FrmUpdateTaskActivity.this, ex);
                }
            }
        });

        btnConfidentialInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // A view record is saved each time the tab is opened with text, not once per
                    // dialog.
                    if(finalConfidentialInfo != null) {
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalConfidentialInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                        // Written only when the confidential query matched a location row; the
                        // record is stamped with server time and the device id when one is
                        // available.
                        if(mstrConfLocId != null) {
                            //Save Confidential access
                            cConfidentialHistory oConfidentialHistory = new cConfidentialHistory();
                            oConfidentialHistory.UserId = cApplicationData.sharedApplicationData(getApplicationContext()).getUserId();
                            cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                            if(oMobileDevice != null) oConfidentialHistory.MobileDeviceId = oMobileDevice.getMobiledeviceid();
                            oConfidentialHistory.LocationId = mstrConfLocId;
                            oConfidentialHistory.Details = "Viewed through Servicetrac mobile app: Update Job Page";
                            oConfidentialHistory.Name = "View";
                            oConfidentialHistory.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                            oConfidentialHistory.Save(getApplicationContext());
                        }
                    } else{
                        // Shows why the confidential text is hidden: assignment, state, or no
                        // note.
                        lblMessage.setText(finalVisiblityInfoMessage);
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG & (~Paint.FAKE_BOLD_TEXT_FLAG)));
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG & (~Paint.FAKE_BOLD_TEXT_FLAG)));
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                } catch(Exception ex){
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "mShowOperatorInfoAlert", FrmUpdateTaskActivity.this, ex);
                }
            }
        });

        // Marks the operator title as active to match the initial text.
        btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

        moOperatorInfoAlert.show();
    }

	/**
	 * mGetLocationNote - Get Location Note
	 * @return String - the location note, with contact information appended when enabled
	 */ 
	private String mGetLocationNote(){
        // Looks up the job's location note through the named query and, when contact display is
        // enabled, appends a contact section. For note "Use side door" and contact "Reception" it
        // returns "Use side door\n\nContact Information:\nReception". It returns "" rather than
        // null.
        Cursor oLocationCursor = null;
        String strLabelText = "", strQueryMethod = "query_location_note";
        UUID UUIDCurrentLocId = null;

        if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE){
            //SERVICE APPOINTMENT
            UUIDCurrentLocId = moSelectedTaskItem.getServiceAppointment().Location;
        } else if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE){
            //INCIDENT
            UUIDCurrentLocId = moSelectedTaskItem.getIncident().Location;
        }

        try{
            // A job with no location sends an empty argument, which the query is not expected to
            // match.
            String strlocid = (UUIDCurrentLocId != null ? UUIDCurrentLocId.toString() : "");
            String[] selectionArgs = new String[]{strlocid};

            oLocationCursor = cDatabaseManager.getInstance().query(strQueryMethod, null, null, selectionArgs, null, getApplicationContext());

            if(oLocationCursor != null && oLocationCursor.getCount() > 0){
                // Only the first row is read.
                oLocationCursor.moveToFirst();

                strLabelText = oLocationCursor.getString(oLocationCursor.getColumnIndex("inno_note"));

                // A null column becomes "", so the appended section never starts with the text
                // "null".
                if(strLabelText == null){
                    strLabelText = "";
                }

                if(cSyncAgentSettings.getShowLocationContactInfo(getApplicationContext())){
                    String strLabelTemp = oLocationCursor.getString(oLocationCursor.getColumnIndex("inno_contactinformation"));
                    if(TextUtils.isEmpty(strLabelTemp)) {
                        // Without contact details on the location itself, the contact-info query
                        // also searches the ancestor locations.
                        strLabelTemp = mGetConfidentialNote(UUIDCurrentLocId, false, true);
                    }
                    if(!TextUtils.isEmpty(strLabelTemp)){
                        strLabelText += "\n\nContact Information:\n" + strLabelTemp;
                    }
                }
            }
        } catch (Exception ex) {
            // Do nothing
        } finally {
            if(oLocationCursor != null) oLocationCursor.close();
        }

        return strLabelText;
	}

    /**
     * Looks up one text column for a location or its ancestors. Site-operator mode wins when both
     * flags are set, contact mode comes next, and the confidential note is the default. Only the
     * confidential mode records where the note was found.
     */
    private String mGetConfidentialNote(UUID UUIDCurrentLocId, boolean getSiteOperatorInfo, boolean getContactInfo){
        Cursor oLocationCursor = null;
        String strPropertyName = "inno_confidential", strQueryMethod = "query_location_conf_note", strLabelText = "";
        UUID UUIDLocId = null;

        if(getSiteOperatorInfo){
            strQueryMethod = "query_location_site_op_info";
            strPropertyName = "inno_siteoperatorinstructions";
        } else if(getContactInfo){
            strQueryMethod = "query_location_contact_info";
            strPropertyName = "inno_contactinformation";
        }

        try{
            // Arguments are the location id followed by the ancestor internal paths, root first.
            // For a site under P1 under root R this gives [site id, R path, P1 path].
            ArrayList<String> arryLocationsToQuery = new ArrayList<String>();
            if(UUIDCurrentLocId != null) {
                arryLocationsToQuery.add(UUIDCurrentLocId.toString());
                ArrayList<String> arryParentInternalPaths = mGetSiteParentInternalPaths(getApplicationContext(), UUIDCurrentLocId);
                if (arryParentInternalPaths != null && arryParentInternalPaths.size() > 0) {
                    arryLocationsToQuery.addAll(arryParentInternalPaths);
                }
            }
            String[] selectionArgs = arryLocationsToQuery.toArray(new String[arryLocationsToQuery.size()]);

            // Only the first returned row is used.
            oLocationCursor = cDatabaseManager.getInstance().query(strQueryMethod, null, null, selectionArgs, null, getApplicationContext());

            if(oLocationCursor != null && oLocationCursor.getCount() > 0){
                oLocationCursor.moveToFirst();

                int iConfNoteIndex = oLocationCursor.getColumnIndex(strPropertyName);
                int iConfLocIdIndex = oLocationCursor.getColumnIndex("inno_locationid");

                // The text is stored before the id is parsed, so a bad id keeps the text but
                // leaves UUIDLocId null and mstrConfLocId unchanged.
                strLabelText = oLocationCursor.getString(iConfNoteIndex);
                UUIDLocId = UUID.fromString(oLocationCursor.getString(iConfLocIdIndex));
            }
        } catch (Exception ex) {
            // Do nothing
        } finally {
            if(oLocationCursor != null) oLocationCursor.close();
        }

        // Only a non-empty confidential note with a parsed location id updates mstrConfLocId; a
        // later empty lookup keeps the old value.
        if(!getSiteOperatorInfo && !getContactInfo && !TextUtils.isEmpty(strLabelText) && UUIDLocId != null){
            mstrConfLocId = UUIDLocId;
        }

        return strLabelText;
    }

    /**
     * Walks the Parent links up from a location and returns the ancestors' internal paths, root
     * first. The location's own path is not included. For C under B under root A, the list grows
     * [B] and then [A, B].
     */
    private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception {
        ArrayList<String> lstInternalPaths = new ArrayList<String>();
        if(oLocationId == null) return lstInternalPaths;
        cLocation oCurrentLocation = cLocation.Load(oLocationId, oContext);
        if(oCurrentLocation == null) return lstInternalPaths;
        cLocation oParentLocation = null;
        // Stops at a null or empty parent, or at a parent record that fails to load, because
        // oCurrentLocation then becomes null.
        while(oCurrentLocation != null && oCurrentLocation.Parent != null && !oCurrentLocation.Parent.equals(aDatabaseTable.kEMPTY_UUID)) {
            oParentLocation = cLocation.Load(oCurrentLocation.Parent, oContext);
            if(oParentLocation != null) {
                // Inserting at index 0 reverses the climb order, so the root ends up first.
                lstInternalPaths.add(0, oParentLocation.Internalpath);
            }
            oCurrentLocation = oParentLocation;
            oParentLocation = null;
        }
        return lstInternalPaths;
    }

    private void mShowTagIssueDialog() {
        // Its choice comes back through onTagIssue_Selected, and its dismissal through
        // onTagIssue_Dismiss.
        cTagIssueDialogFragment popup = cTagIssueDialogFragment.newInstance();
        popup.show(getSupportFragmentManager(), "TagIssueDialog");
    }

    private void mShowProofOfPresenceDialog() {
        // Kept in moPopAlert so an accepted tag scan can close it; its buttons call the onPOP_
        // methods below.
        moPopAlert = cProofOfPresenceDialogFragment.newInstance(false);
        moPopAlert.show(getSupportFragmentManager(), "ProofOfPresenceDialog");
    }

	/**
	 * Shows the geofence prompt, offering a GPS refresh or skipping it.
	 */
	private void mShowLocationRefreshPopOver(final Integer action)
	{
		// Offers a new GPS fix or a skip for the given action. The skip writes a geocoord log for
		// the job's site and runs the action with the geofence check turned off.
		try
		{
			if(moCustomAlert!=null)
				if(moCustomAlert.isShowing())
					moCustomAlert.dismiss();

			// This local dialog shadows the field. The field is only dismissed above and is still
			// used later by mShowPopOver.
			final Dialog moCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
			moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			moCustomAlert.setContentView(R.layout.custom_alert);
			moCustomAlert.setCancelable(true);
			moCustomAlert.setCanceledOnTouchOutside(true);

			TextView txtMessage	= (TextView) moCustomAlert.findViewById(R.id.customalert_message);
			TextView txtMessage2 = (TextView) moCustomAlert.findViewById(R.id.customalert_extramessage2);
			TextView txtMessage3 = (TextView) moCustomAlert.findViewById(R.id.customalert_extramessage1);

			txtMessage.setMovementMethod(new ScrollingMovementMethod());
			txtMessage.setText(getString(R.string.geofence_message));
			txtMessage2.setVisibility(View.GONE);
			txtMessage3.setVisibility(View.GONE);

			Button btnPositive			= (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						moCustomAlert.dismiss();
						if(action != null)
						{
							// Clears the shared last fix, so isRequestGpsRefreshNeeded cannot fall
							// back on it; a fix that locationFound delivers then replaces
							// moLocation.
							aFrmLocationActivity.setLastLocation(null);
							FrmUpdateTaskActivity.this.requestLocation(action);
						}
					}
					catch(Exception ex)
					{
						cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "CustomAlert_PostitiveButton()", FrmUpdateTaskActivity.this, ex);
					}
				}
			});

			Button btnNegative			= (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);
			btnNegative.setText("SKIP");
			btnNegative.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						// Set before the action runs, so the validation it repeats passes the
						// geofence check.
						skipRequestGpsRefresh = true;
						
						cSite oSite				= null;
						UUID guidLocationID		= null;

						if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
							guidLocationID = moSelectedTaskItem.getServiceAppointment().Location;
						else if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
							guidLocationID = moSelectedTaskItem.getIncident().Location;

						// The job's own site is logged, not a scanned one.
						oSite	= cSite.Load(guidLocationID, getApplicationContext());

						// A remote-audit event is logged when a fix is held and an unavailable
						// event when none is; the coordinates are written only when moLocation is
						// set.
						cGeocoordlog.eEventtypeEnumerator intEventType	= cGeocoordlog.eEventtypeEnumerator.AUDITEVENTAUDITEDREMOTELY;
						if(moLocation == null)
							intEventType	= cGeocoordlog.eEventtypeEnumerator.AUDITEVENTUNAVAILABLE;


						FrmUpdateTaskActivity.this.SaveGeoCoordLogForLocAudit(intEventType, oSite, moLocation);

						// Starts the action directly, with no location request and an empty
						// progress message.
						if(action != null)
							FrmUpdateTaskActivity.this.StartBackgroundTask(action, "");

						moCustomAlert.dismiss();
					}
					catch(Exception ex)
					{
						cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "CustomAlert_NegativeButton()", FrmUpdateTaskActivity.this, ex);
					}
				}
			});

			moCustomAlert.show();
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "mShowLocRefreshPopOver()", this, e);
		}
	}
	//Display prompt to enable keyrings settings from android UI
	private void mShowKeyringsNotRequiredPrompt(final Integer action) {
		// A non-cancellable prompt shown when keyrings exist but none are chosen. Yes carries on
		// with the action; No reopens the keyring picker with the same action code.
		try {
			if(moCustomAlert!=null)
				if(moCustomAlert.isShowing())
					moCustomAlert.dismiss();

			final Dialog moCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
			moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			moCustomAlert.setContentView(R.layout.custom_alert);
			// Touches outside and the back key cannot close it, so one of the two buttons always
			// decides.
			moCustomAlert.setCancelable(false);
			moCustomAlert.setCanceledOnTouchOutside(false);

			TextView txtMessage	= (TextView) moCustomAlert.findViewById(R.id.customalert_message);
			TextView txtMessage2	= (TextView) moCustomAlert.findViewById(R.id.customalert_extramessage2);
			TextView txtMessage3	= (TextView) moCustomAlert.findViewById(R.id.customalert_extramessage1);

			txtMessage.setMovementMethod(new ScrollingMovementMethod());
			txtMessage.setText(getString(R.string.nokeyrings_required_message));
			txtMessage2.setVisibility(View.GONE);
			txtMessage3.setVisibility(View.GONE);

			Button btnPositive			= (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						moCustomAlert.dismiss();

						if(action != null)
						{
							//Check whether the location is to be captured or not
							if(cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))
								FrmUpdateTaskActivity.this.requestLocation(action);
							else {
								FrmUpdateTaskActivity.this.StartBackgroundTask(action, "Validating");
							}

						}
					}
					catch(Exception ex) {
						cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "CustomAlert_PostitiveButton()", FrmUpdateTaskActivity.this, ex);
					}
				}
			});

			Button btnNegative	= (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);
			btnNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						moCustomAlert.dismiss();
						// This activity implements the spinner's selection listener.
						// KeyRingsSelected turns the code back into a background action: 1
						// validates, 4 holds, and anything else reloads the job.
						multiKeyringsSpinner.performClick(FrmUpdateTaskActivity.this, action.intValue());
					}
					catch(Exception ex)	{
						cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "CustomAlert_NegativeButton()", FrmUpdateTaskActivity.this, ex);
					}
				}
			});

			moCustomAlert.show();
		}
		catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "mShowKeyringsNotRequiredPrompt", this, e);
		}
	}


	/**
	 * Saves one geocoord log for the job's site. It carries the event type, the fix when one is
	 * given, the device, the logged-in user, the server time and a link to the incident or
	 * appointment; moSelectedTaskItem must be loaded.
	 */
	private void SaveGeoCoordLogForLocAudit(cGeocoordlog.eEventtypeEnumerator intEvent, cSite oSelectedLocation, Location oLocation) throws Exception
	{
		cApplicationData	oAppData		= cApplicationData.sharedApplicationData(FrmUpdateTaskActivity.this);

		cGeocoordlog		oGeoAudit		= new cGeocoordlog();

		oGeoAudit.Eventtype = intEvent;

		if(oLocation != null)
		{
			// valueOf goes through the double's decimal string, so 51.5 is stored as 51.5. The
			// status log in mSaveTaskUpdate_InBackground uses new BigDecimal instead, which keeps
			// the full binary expansion.
			oGeoAudit.Lat	= BigDecimal.valueOf(oLocation.getLatitude());
			oGeoAudit.Long	= BigDecimal.valueOf(oLocation.getLongitude());
		}

		cMobileDeviceItem oDevice	= cMobileDeviceItem.getMobileDevice(getApplicationContext());
		if(oDevice != null)
			oGeoAudit.Mobiledeviceid	= oDevice.getMobiledeviceid();

		// A user id is set only while someone is logged in.
		if(oAppData.getIsLoggedIn())
			oGeoAudit.Mobileuserid	= oAppData.getUserId();

		oGeoAudit.Overriddencreatedon = cServerTime.Now(getApplicationContext());

		if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
			oGeoAudit.Incidentid	= moSelectedTaskItem.getIncident().getLocalId();
		else if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
			oGeoAudit.Serviceappointmentid	= moSelectedTaskItem.getServiceAppointment().getLocalId();

		// Without a site, the log has no location id.
		if(oSelectedLocation != null)
			oGeoAudit.Locationid	= oSelectedLocation.getLocationid();

		oGeoAudit.Save(getApplicationContext());
	}

	//POP OVER
	private void mHideProofOfPresenceDialog()
	{
		// Does nothing when the dialog was never shown.
		if(moPopAlert != null)
			moPopAlert.dismiss();
	}

	////////////////////////////////
	/// IMPLEMENTS iTagIssueListener
	////////////////////////////////
	@Override
	public void onTagIssue_Selected(View v)
	{
		try
		{
			// Reset first, so a tap on an unknown view logs nothing.
			mstrTagIssueValue	= "";

			switch (v.getId())
			{
				case R.id.tagissue_lblIssue1:
					mstrTagIssueValue	= getString(R.string.tag_issue_reason1_value);
					break;
				case R.id.tagissue_lblIssue2:
					mstrTagIssueValue	= getString(R.string.tag_issue_reason2_value);
					break;
				case R.id.tagissue_lblIssue3:
					mstrTagIssueValue	= getString(R.string.tag_issue_reason3_value);
					break;
			}

			// A chosen reason starts the tag-issue log. On success, BackgroundTaskResult continues
			// with validate-and-save, where a non-empty reason changes the geofence rule.
			if(!TextUtils.isEmpty(mstrTagIssueValue))
				StartBackgroundTask(kACTION_LOG_TAG_ISSUE, "Logging Tag Issue");
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onTagIssue_Selected()", getApplicationContext(), ex);
		}
	}

	@Override
	public void onTagIssue_Dismiss()
	{
		try
		{
			// Closing without a choice puts the status selection back to the job's stored status.
			mResetTask();
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onTagIssue_Dismiss()", getApplicationContext(), ex);
		}
	}

	////////////////////////////////////////
	/// IMPLEMENTS iProofOfPresenceListener
	////////////////////////////////////////
	@Override
	public void onPOP_TagIssue_Click()
	{
		try
		{
			// Opens the tag issue dialog on top of the proof-of-presence dialog.
			mShowTagIssueDialog();
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onPOP_TagIssue_Click()", getApplicationContext(), ex);
		}
	}

	@Override
	public void onPOP_Scan_Click()
	{
		try
		{
			// A scan that follows is judged in onTagFound.
			super.startBarcodeScannner();
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onPOP_Scan_Click()", getApplicationContext(), ex);
		}
	}

	@Override
	public void onPOP_Dismiss()
	{
		try
		{
			// Same reset as dismissing the tag issue dialog.
			mResetTask();
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onPOP_Dismiss()", getApplicationContext(), ex);
		}
	}

	@Override
	public boolean onTagFound(cScanauditlog oScanAuditLog, cTag oTag)
	{
		// Returns true to accept a scanned tag. Spare, inactive and user tags are rejected, and so
		// is any tag without a location. A location tag must belong to the job's site; when it
		// does, the scan log is linked to the job, saved, and added to the session unless the
		// session already holds submitted results.
		if(oTag != null) {
			try {
				//Reject spare and inactive tags
				if (oTag.Status == cTag.eStatusEnumerator.SPARE || oTag.Statecode == cTag.eStatecodeEnumerator.INACTIVE)
					return false; //perform false on barcode scanner

				// A user tag that is assigned to a user is never accepted as proof of presence.
				if (!cApplicationData.IsEmptyUUID(oTag.User) && oTag.Status == cTag.eStatusEnumerator.USERTAG)
					return false;

				if (!cApplicationData.IsEmptyUUID(oTag.Location) && oTag.Status == cTag.eStatusEnumerator.LOCATIONTAG) {
					//Hide popover if tag is found
					mHideProofOfPresenceDialog();

					oScanAuditLog.Locationid = oTag.Location;
					// mCheckLocationTag also overwrites moScannedLocation and sets the error text
					// used by the scanner result.
					if (mCheckLocationTag(oTag, oScanAuditLog)) {
						//Only link the scanauditlog to a job if a task is selected
						if (moSelectedTaskItem != null) {
							// A case links to the reactive job id and a service appointment to the
							// planned job id, as in the other scan logs.
							if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
								oScanAuditLog.ReactiveJobId = moSelectedTaskItem.Id;
							else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
								oScanAuditLog.PlannedJobId = moSelectedTaskItem.Id;
						}

						oScanAuditLog.Save(getApplicationContext());

						// Added to the session's tag scans when no session is saved, or when the
						// saved session has no non-draft results yet.
						if (!getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved()
								|| !getApplicationData().getCurrentAuditSession(getApplicationContext()).hasNonDraftQsr(getApplicationContext()))
							getApplicationData().getCurrentAuditSession(getApplicationContext()).addTagScan(oScanAuditLog);
						return true; //perform true
					} else
						return false; //perform false on barcode scanner
				} else {
					// A location-tag status without a location gets the not-found message.
					oScanAuditLog.Info = "ERROR INFO: Location scan tag is not valid";
					ScanErrorMessage    = getString(R.string.error_tag_not_found);
					return false;
				}
			} catch (Exception ex) {
				// An exception falls through to the false return below.
				cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onTagFound", this, ex);
			}
		}
		return false;
	}

	/**
	 * This method checks if the tag belongs to Requested Job Location or not.
	 * @param oTag Tag object that to be checked.
	 * @param oScanAuditLog {@link cScanauditlog} object to save validation message.
	 * @return true if the tag's location is the selected job's location.
	 * @throws Exception
	 */
	private Boolean mCheckLocationTag(cTag oTag, cScanauditlog oScanAuditLog) throws Exception
	{
		// Sets the tag id on the log and loads the scanned site. It returns true only when the
		// job's location has a tag and the scanned site is that same location. On failure it
		// writes the scanner message and the log's Info text.
		Boolean blnResult		= false;

		if(oTag == null)
			return blnResult;

		oScanAuditLog.Tagid		= oTag.getTagid();
		//Retrieve site details
		if(!cApplicationData.IsEmptyUUID(oTag.Location))
		{
			// Overwritten even when the site does not match, so a later validation fails with the
			// different-location message rather than the no-scan message.
			moScannedLocation = cSite.Load(oTag.Location, getApplicationContext());
			cLocation oLocation	= null;

			if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
				oLocation			= cLocation.Load(moSelectedTaskItem.getIncident().Location, getApplicationContext());
			else if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
				oLocation			= cLocation.Load(moSelectedTaskItem.getServiceAppointment().Location, getApplicationContext());

			// A job location without a tag never passes here, even when the scanned site is the
			// job's.
			if(oLocation != null && oLocation.Tag != null && !cApplicationData.IsEmptyUUID(oLocation.Tag))
			{
				if(moScannedLocation != null && moScannedLocation.getLocationid().equals(oLocation.getLocationid()))
					blnResult = true;
			}
		}

		if(!blnResult)
		{
			// A site was found but did not match, which gives the different-location message; a
			// site that failed to load gives the location-not-found message below.
			if(moScannedLocation != null)
			{
				ScanErrorMessage    = getString(R.string.scanloc_page_barcodeerror);
				ScanErrorMessage    += "\n" + "Scanned Tag is for a different Location, not the current Job's Location";

				oScanAuditLog.Info = "ERROR INFO: Scanned Tag is for a different Location, not the current Job's Location. Tag Code: " + oTag.Scancode;
			}
			else
			{
				ScanErrorMessage    = getString(R.string.scanloc_page_barcodeerror);
				ScanErrorMessage    += "\n" + getString(R.string.scanloc_page_locnotexist);

				oScanAuditLog.Info = "ERROR INFO: There is no location with scan code '" + oTag.Scancode + "' on the system";
			}
		}

		return blnResult;
	}

	/**
	 * Links the current audit session's location scan audit log to the selected task
	 * when it is for the scanned location, and saves it to the tablet.
	 */
	private void UpdateExistingScanAuditLog()
	{
		// Called from validation for a proof-of-presence STARTED update. When the session's
		// location scan log is for the scanned site, it is linked to this job by job type; a log
		// already linked for that type is left unsaved. Every exception is swallowed.
		try
		{
			cAuditSessionWrapper oAuditSession	= getApplicationData().getCurrentAuditSession(getApplicationContext());

			if(moScannedLocation != null && oAuditSession != null && moSelectedTaskItem != null)
			{
				cScanauditlog oScanAuditLog	= oAuditSession.getLocationScanAuditLog();

				if(oScanAuditLog != null && !cApplicationData.IsEmptyUUID(oScanAuditLog.Locationid))
				{
					// Only a log for the scanned site is touched; logs for other sites stay as
					// they are.
					if(oScanAuditLog.Locationid.equals(moScannedLocation.getLocalId()))
					{
						boolean blnIsChanged	= false;
						boolean blnSaveScanAuditLog = true;

						// Linking a case clears a planned-job link, and linking a service
						// appointment clears a reactive-job link. Clearing a link marks the log as
						// changed.
						if(oScanAuditLog.ReactiveJobId == null && moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
						{
							oScanAuditLog.ReactiveJobId	= moSelectedTaskItem.Id;

							if(oScanAuditLog.PlannedJobId != null)
							{
								oScanAuditLog.PlannedJobId = null;
								blnIsChanged	= true;
							}
						}
						else if(oScanAuditLog.PlannedJobId == null && moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
						{
							oScanAuditLog.PlannedJobId = moSelectedTaskItem.Id;

							if(oScanAuditLog.ReactiveJobId != null)
							{
								oScanAuditLog.ReactiveJobId	= null;
								blnIsChanged	= true;
							}
						}
						else
							blnSaveScanAuditLog	= false;

						// A changed log gets a new random id before it is saved.
						if(blnIsChanged)
							oScanAuditLog.setScanauditlogid(UUID.randomUUID());

						if(blnSaveScanAuditLog)
							oScanAuditLog.Save(getApplicationContext());
					}
				}
			}
		}
		catch(Exception ex){}
	}

	/////////////////////
	///  Task Methods  //
	/////////////////////
	private void mResetTask()
	{
		// Puts the status selection back to the job's stored status and refreshes the button and
		// spinner. Callers use this after a dismissed or failed scan or tag issue, so nothing the
		// user had picked remains selected.
		if(moSelectedTaskItem != null)
		{
			//Reset status
			mSetSelectedStatus(moSelectedTaskItem.StatusId);
			mFindNextSelectedStatus();

			// runOnUiThread runs the block at once on the UI thread and posts it otherwise. The
			// spinner selection it makes also fires onItemSelected, which clears the notes box.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try
					{
						mUpdateNextStatusButton();
						mUpdateStatusSpinnerSelected();
					}
					catch(Exception ex){}
				}
			});
		}
	}

	/**
	 * Shows the custom alert for the given tag.
	 * @param intTag 101 for missing statuses, 102 for an invalid status
	 */
	private void mShowPopOver(int intTag)
	{
		// Reuses the dialog built in onCreate and rebinds both shared listeners each time. Tags
		// other than the two defined ones return without showing anything.
		try
		{
			// Stored before the dialog shows, so a button tap reads the right tag.
			moCustomAlert_Tag = intTag;
			TextView txtMessage = (TextView) moCustomAlert.findViewById(R.id.customalert_message);

			Button btnPositive  = (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);
			btnPositive.setOnClickListener(CustomAlert_PostitiveButton);

			Button btnNegative  = (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);
			btnNegative.setOnClickListener(CustomAlert_NegativeButton);

			switch (moCustomAlert_Tag)
			{
				case kPOPOVER_NO_STATUSES:
				{
					txtMessage.setText(R.string.updatetask_missing_statuses);

					btnPositive.setText(R.string.customalert_Ok);
					// Only OK is offered when there are no statuses; both buttons would leave the
					// screen anyway.
					btnNegative.setVisibility(View.GONE);
					break;
				}
				case kPOPOVER_INVALID_STATUS:
				{
					String strStatusText = null;

					if (moSelectedTaskItem != null)
					{
						// The message names the job's stored status name, then its id, then the
						// literal NULL. For example, an empty name with id X shows X, and an empty
						// name with a null id shows NULL.
						strStatusText = moSelectedTaskItem.Status;
						if (TextUtils.isEmpty(strStatusText))
						{
							if (moSelectedTaskItem.StatusId != null)
								strStatusText = moSelectedTaskItem.StatusId.toString();
						}
					}

					if (TextUtils.isEmpty(strStatusText))
						strStatusText = "NULL";

					txtMessage.setText(String.format(getString(R.string.updatetask_invalid_status), strStatusText));

					//Newer web service versions use the job wording
					if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
						txtMessage.setText(String.format(getString(R.string.updatejob_invalid_status), strStatusText));

					btnPositive.setText(R.string.customalert_Ok);
					btnNegative.setVisibility(View.VISIBLE);
					// Exit leaves the screen; OK only closes the dialog, so the user can still
					// view the job.
					btnNegative.setText(R.string.frmaudithome_exit);
					break;
				}
				default:
					return;
			}

			moCustomAlert.show();
		}
		catch (Exception ex){}
	}

    private void mSetupSectionTitle(){

        // Each fixed title is put through CapitalizeWords; the Id title is kept in a field so it
        // can be hidden later.
        TextView lblId_Title = (TextView) findViewById(R.id.updatetask_lblId_Title);
        lblId_Title.setText(cApplicationData.CapitalizeWords("id"));
        this.lblSectionTitleId = lblId_Title;

        TextView lblJob_Title = (TextView) findViewById(R.id.updatetask_lblJob_title);
        lblJob_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_job)));

        TextView lblType_Title = (TextView) findViewById(R.id.updatetask_lblType_title);
        lblType_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_type)));

        TextView lblDue_Title = (TextView) findViewById(R.id.updatetask_lblDue_title);
        lblDue_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_due)));

        TextView lblStart_Title = (TextView) findViewById(R.id.updatetask_lblStart_title);
        lblStart_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_start)));

        TextView lblStatus_Title = (TextView) findViewById(R.id.updatetask_lblStatus_title);
        lblStatus_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_status)));

        TextView lblNextStatus_Title = (TextView) findViewById(R.id.updatetask_lblNextStatus_title);
        lblNextStatus_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_nextstatus)));

        TextView lblStatusInfo_Title = (TextView) findViewById(R.id.updatetask_lblStatusInfo_title);
        lblStatusInfo_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_statusinformation)));

        TextView lblLocation_Title = (TextView) findViewById(R.id.updatetask_lblLocation_title);
        lblLocation_Title.setText(cApplicationData.CapitalizeWords(getString(R.string.updatetask_page_location)));

        TextView lblPriority_Title = (TextView) findViewById(R.id.updatetask_lblPriority_title);
        lblPriority_Title.setText(cApplicationData.CapitalizeWords(
                getString(R.string.updatetask_page_priority)));
    }

    /**
     * Attaches an adapter only when statuses exist. With an empty list the spinner stays as it
     * was, and BackgroundTaskResult then shows the no-statuses popover.
     */
    private void mPopulateStatusSpinner(){
        if(mStatusList != null &&
        mStatusList.size() > 0){
            ArrayAdapter<cStatus_SpinnerWrapper> oStatusAdapter =
                    new ArrayAdapter<>(this,
                    R.layout.simple_spinner_item, mStatusList);
            // Closed rows use the app's layout and open rows the platform dropdown layout; both
            // show toString, which is the status name.
            oStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.spStatus.setAdapter(oStatusAdapter);
        }
    }

    private void mPopulateKeysSpinner(){
        if(mKeyRingItems != null && mKeyRingItems.size() > 0){
            // An empty list leaves the spinner's items untouched.
            multiKeyringsSpinner.setItems(mKeyRingItems);
        }
    }

    /**
     * Shows the keys row when the selected status is arrived, started or on hold. When the status
     * dropdown is hidden, it also shows the row when the next status is arrived or started.
     * Visibility is left alone when the job has no keyrings.
     */
    private void mShowKeysSpinner(){
        if(mKeyRingItems != null && mKeyRingItems.size() > 0){
            if(moSelectedStatus != null &&
                    ((moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED  ||
                    moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED ||
                    moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD) ||
                    (moSelectedTaskItem.Hidestatusdropdown && moNextStatus != null &&
                    (moNextStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED  ||
                            moNextStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED)
                    ))){
                // Posted to the UI thread because this can run from mResetTask's callers as well
                // as from BackgroundTaskResult.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            layoutKeys.setVisibility(View.VISIBLE);
                        }catch (Exception oE){

                        }
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            layoutKeys.setVisibility(View.GONE);
                        }catch (Exception oE){

                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the button's label, colour and enabled state from moNextStatus and moSelectedStatus,
     * and prepares the menu again. moNextStatus is only non-null when moSelectedStatus is set, so
     * the selected status can be read once a next status exists.
     */
    private void mUpdateNextStatusButton() throws Exception {

        // Keyring row visibility depends on the same two statuses, so it is refreshed first.
        mShowKeysSpinner();

        if(moNextStatus != null){

            if(!TextUtils.isEmpty(moNextStatus.Statusname)){
                btnNextStatus.setText(moNextStatus.Statusname);
            }else{
                // A next status without a name shows the null-status text but stays enabled.
                btnNextStatus.setText(R.string.updatetask_nextstatus_null);
            }
            btnNextStatus.setEnabled(true);

            if(moNextStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||
                    moNextStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE) {

                // Closing statuses show in green and every other status in blue.
                btnNextStatus.setBackgroundColor(getResources().getColor(R.color.sitetree_node_colour_green));
            }else{
                btnNextStatus.setBackgroundColor(getResources().getColor(R.color.blue_text));
            }

            // A closing status with a saved audit session disables the button; without a saved
            // session it stays enabled.
            if(moSelectedStatus.Mappedstatusname != null &&
                    (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||
                    moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE)) {

                cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());

                if(oAppData.getCurrentAuditSession(getApplicationContext()).isSaved()){
                    btnNextStatus.setEnabled(false);
                }else{
                    btnNextStatus.setEnabled(true);
                }
            }else{
                btnNextStatus.setEnabled(true);
            }

        }else{
            // With no next status the button is greyed out and disabled.
            btnNextStatus.setText(R.string.updatetask_nextstatus_null);
            btnNextStatus.setEnabled(false);
            btnNextStatus.setBackgroundColor(getResources().getColor(R.color.medium_gray));
        }

        // Makes onPrepareOptionsMenu run again, so the hold item follows the new selection.
        invalidateOptionsMenu();

        // A STARTED job whose audit has not run yet cannot be moved on with this button: a case
        // with a question set needs a session id, and so does an appointment with a mandatory
        // audit.
        if(btnNextStatus.isEnabled() && moSelectedStatus != null &&
            moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED &&
            this.moSelectedTaskItem != null){
            if(this.moSelectedTaskItem.getIncident() != null &&
                    this.moSelectedTaskItem.getIncident().Questionsetid != null &&
                    this.moSelectedTaskItem.getIncident().Sessionid == null){
                // Returns early; the appointment check below does not apply to a case.
                btnNextStatus.setEnabled(false);
                return;
            }

            if(this.moSelectedTaskItem.getServiceAppointment() != null &&
            this.moSelectedTaskItem.getServiceAppointment().Mandatoryaudit == true &&
            (this.moSelectedTaskItem.getServiceAppointment().Sessionid== null ||
            this.moSelectedTaskItem.getServiceAppointment().Sessionid.toString().equals("00000000-0000-0000-0000-000000000000"))){
                btnNextStatus.setEnabled(false);
            }
        }
    }

    /**
     * Finds the selected status by local id, selects that spinner position, updates the label and
     * the mandatory marker, and locks the spinner for a closing status while an audit session is
     * saved. A status missing from the list changes nothing.
     */
    private void mUpdateStatusSpinnerSelected()throws Exception{

        if(moSelectedStatus != null){
            for(int intCnt = 0; intCnt < mStatusList.size(); intCnt++){
                cStatus oStatus = mStatusList.get(intCnt);
                if(oStatus.getLocalId().equals(moSelectedStatus.getLocalId())){
                    // setSelection fires onItemSelected, which clears the notes box and sets the
                    // hint again.
                    spStatus.setSelection(intCnt);
                    this.lblStatus_value.setText(moSelectedStatus.Statusname);
                    mSetMandatoryFieldForStatusInfo(oStatus);

                    if(moSelectedStatus.Mappedstatusname != null &&
                            (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||
                                    moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE)) {

                        cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());

                        if(oAppData.getCurrentAuditSession(getApplicationContext()).isSaved()){
                            spStatus.setEnabled(false);
                        }else{
                            spStatus.setEnabled(true);
                        }
                    }else{
                        spStatus.setEnabled(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Loads the keyrings already logged for this job and preselects them. When more than one row
     * comes back, the first row is skipped: three rows select rows two and three, while a single
     * row is used as it is. Any failure is swallowed.
     */
    private void mSetSelectedKeyRings(){

        cDatabaseManager oDatabaseManager = null;
        Cursor oCursor = null;
        ArrayList<cKeyRing_SpinnerWrapper> oSelectedKeyRings = new ArrayList<cKeyRing_SpinnerWrapper>();
        String[] strWhere = null;
        try{
            if(moSelectedTaskItem != null &&
                    mKeyRingItems != null &&
                    mKeyRingItems.size() > 0){

                UUID oTaskItemId = moSelectedTaskItem.Id;

                ArrayList<String> oWhereStatements = new ArrayList<>();

                oWhereStatements.add(oTaskItemId.toString());

                strWhere = new String[oWhereStatements.size()];
                strWhere = oWhereStatements.toArray(strWhere);

                oDatabaseManager = cDatabaseManager.getInstance();
                // The only argument is the job id.
                oCursor = oDatabaseManager.query("query_used_key_ring_item", null, null , strWhere, null,getApplicationContext());

                if (oCursor != null && oCursor.getCount() >= 1) {
                    oCursor.moveToFirst();
                    if (oCursor.getCount()>1) {
                        oCursor.moveToNext();
                    }
                    while (!oCursor.isAfterLast()) {
                        oSelectedKeyRings.add(new cKeyRing_SpinnerWrapper(oCursor));
                        oCursor.moveToNext();
                    }
                }

                this.multiKeyringsSpinner.setSelection(oSelectedKeyRings);
                // Kept for comparison at save time, so a change in the selection counts as an
                // update.
                this.moSelectedKeyRings = oSelectedKeyRings;
            }
        }catch (Exception oE){}
        finally {
            if(oCursor != null){
                oCursor.close();
            }
        }
    }

    /**
     * Selects the status with this id in mStatusList, falling back to the first entry. With an
     * empty list, moSelectedStatus keeps its previous value.
     */
    private void mSetSelectedStatus(UUID oStatusID){

        if(!cApplicationData.IsEmptyUUID(oStatusID)){

            cStatus_SpinnerWrapper oStatus = mLookupStatusWithID(oStatusID);

            if(oStatus != null){
                moSelectedStatus = oStatus;
                return;
            }
        }

        if(mStatusList.size() > 0){
            moSelectedStatus = mStatusList.get(0);
        }
    }

    /**
     * Linear search by local id; an empty id or no match returns null.
     */
    private cStatus_SpinnerWrapper mLookupStatusWithID(UUID oStatusID){
        if(!cApplicationData.IsEmptyUUID(oStatusID)){

            for(int intCnt = 0; intCnt < mStatusList.size(); intCnt++){

                cStatus_SpinnerWrapper oStatus = mStatusList.get(intCnt);

                if(oStatus.getLocalId().equals(oStatusID)){
                   return  oStatus;
                }

            }

        }
        return null;
    }

    /**
     * Sets moNextStatus to the selected status's default next status when that status is in the
     * list. Otherwise it uses the entry right after the selected one. It is null when the selected
     * status has no default, when nothing is selected, or when the selected status is last and its
     * default is missing.
     */
    private void mFindNextSelectedStatus(){

        moNextStatus = null;

        if(moSelectedStatus != null && cApplicationData.IsEmptyUUID(moSelectedStatus.Statusdefaultnextstatus)){
            moNextStatus = null;
            return;
        }

        //Prefer the default next status; otherwise take the status that follows the selected one in the list
        if(moSelectedStatus != null && mStatusList.size() > 0){
            // For list [A,B,C] with A selected: a default of C returns C as soon as C is reached;
            // a default of X, which is absent, leaves B, which was recorded when the loop saw that
            // A came before it.
            for(int intCnt = 0; intCnt < mStatusList.size(); intCnt++){
                cStatus_SpinnerWrapper oStatus = mStatusList.get(intCnt);
                if(oStatus.getLocalId().equals(moSelectedStatus.Statusdefaultnextstatus)){
                    moNextStatus = oStatus;
                    return;
                }
                else if(intCnt > 0){
                    cStatus_SpinnerWrapper oPrevStatus = mStatusList.get(intCnt -1);
                    if(oPrevStatus.getLocalId().equals(moSelectedStatus.getLocalId())){
                        moNextStatus = oStatus;
                    }
                }
            }
        }
    }

    /**
     * Looks up the access-denied question set and starts the resume action with it. A missing row,
     * a null id or an error does nothing beyond the toast.
     */
    private void LoadAccessDeniedQs() throws Exception {
        cDatabaseManager oDatabaseManager = null;
        Cursor oCursor = null;
        try {
            cApplicationData.ShowToast(getApplicationContext(),
                    "Loading Access Denied Question Set");
            oDatabaseManager = cDatabaseManager.getInstance();
            // No arguments are passed; only the first row is read.
            oCursor = oDatabaseManager.query("query_accessdeniedqs", null, null, null, null, getApplicationContext());

            if (oCursor != null && oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                cAdhocItem oAdhocItem = new cAdhocItem(oCursor);
                if(oAdhocItem.getQuestionsetid() != null){
                    mAccessDeniedQsId = oAdhocItem.getQuestionsetid();
                    // The resume action calls mCheckTaskTypeAndNavigateToAuditSession with this
                    // id.
                    StartBackgroundTask(kBKG_RESUME_AUDIT_SESSION, "Loading Access Denied QS");
                }
            }
        } catch (Exception oE) {
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * Rebuilds mKeyRingItems for helpdesk key users from keyrings that match the user and the
     * job's site or its ancestors. The list stays empty unless more than one row comes back.
     * Unlike most loaders here, exceptions reach the caller.
     */
    private void mFillKeyRingsList_InBackground() throws Exception {

        if(!this.getApplicationData().getIsHelpdeskKeyUser()){
            return;
        }

        // Cleared before the query, so a failure leaves an empty list rather than stale items.
        mKeyRingItems.clear();

        cDatabaseManager oDatabaseManager = null;
        Cursor oCursor = null;

        try {

            cSite oFilteredSite = null;
            if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                oFilteredSite = cSite.Load(moSelectedTaskItem.getIncident().Location, getApplicationContext());
            } else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                oFilteredSite = cSite.Load(moSelectedTaskItem.getServiceAppointment().Location, getApplicationContext());
            }
            ArrayList<String> oWhereStatements = null;
            oWhereStatements = new ArrayList<>();

            // The user id is always the first argument; the site path and then the ancestor paths
            // follow when the site loads.
            oWhereStatements.add(this.getApplicationData().getUserId().toString());

            String[] arrWhere = null;

            if(oFilteredSite == null){
                arrWhere = new String[oWhereStatements.size()];
                arrWhere = oWhereStatements.toArray(arrWhere);
            }else{
                oWhereStatements.add(oFilteredSite.Internalpath);

                ArrayList<String> siteParentList = mGetSiteParentInternalPaths(getApplicationContext(),oFilteredSite.getLocationid());
                if(siteParentList != null && siteParentList.size() > 0) {
                    oWhereStatements.addAll(siteParentList);
                }
                arrWhere = new String[oWhereStatements.size()];
                arrWhere = oWhereStatements.toArray(arrWhere);
            }

            oDatabaseManager = cDatabaseManager.getInstance();
            oCursor = oDatabaseManager.query("query_key_ring_items", null, null, arrWhere, null, getApplicationContext());

            // A single returned row is not loaded, which keeps the keyring prompts and the keys
            // row off for that job.
            if (oCursor != null && oCursor.getCount() > 1) {
                oCursor.moveToFirst();
                for (int intCnt = 0; intCnt < oCursor.getCount(); intCnt++) {
                    cKeyRing_SpinnerWrapper oKeyItem = new cKeyRing_SpinnerWrapper(oCursor);
                    mKeyRingItems.add(oKeyItem);
                    oCursor.moveToNext();
                }
            }
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * Orders statuses along their previous-status links. The head is the first status with no
     * previous status, preferring one allowed on the mobile. The chain is then followed, keeping
     * mobile-allowed statuses plus the job's own status. If the job's status is not on the chain,
     * it is appended at the end.
     */
    private void mFillInTaskStatusList_InBackground(UUID oStatusID) throws Exception {

        mStatusList.clear();

        cDatabaseManager oDatabaseManager = null;
        Cursor oStatusCursor = null;
        String[] arrWhere = null;

        ArrayList<cStatus_SpinnerWrapper> oAllStatusSorted = new ArrayList<cStatus_SpinnerWrapper>();

        try{
            oDatabaseManager = cDatabaseManager.getInstance();
            // No filter is applied; every status row is read.
            oStatusCursor = oDatabaseManager.query("inno_status", null, null, arrWhere, null, getApplicationContext());

            if (oStatusCursor != null && oStatusCursor.getCount() > 0) {
                oStatusCursor.moveToFirst();
                for (int intCnt = 0; intCnt < oStatusCursor.getCount(); intCnt++) {
                    cStatus_SpinnerWrapper oStatusItem = new cStatus_SpinnerWrapper(oStatusCursor);

                    oAllStatusSorted.add(oStatusItem);

                    oStatusCursor.moveToNext();
                }

                // Closed and nulled inside the try, so the finally does not close it a second
                // time.
                oStatusCursor.close();
                oStatusCursor = null;
            }
        }
        finally {
            if(oStatusCursor != null){
                oStatusCursor.close();
            }
        }

        if(oAllStatusSorted.size() > 0){
            cStatus_SpinnerWrapper oNextStatus = null;

            for (cStatus_SpinnerWrapper oStatus : oAllStatusSorted) {
                // First choice: a head status that the mobile may use.
                if(cApplicationData.IsEmptyUUID(oStatus.Statusprevstatus)){
                    if(oStatus.Statusallowedonmobile){
                        oNextStatus = oStatus;
                        break;
                    }
                }
            }

            if(oNextStatus == null){
                // Fallback: any head status. It is not added to the list below, but the chain is
                // still followed from it.
                for (cStatus_SpinnerWrapper oStatus : oAllStatusSorted) {
                    if(cApplicationData.IsEmptyUUID(oStatus.Statusprevstatus)){
                        oNextStatus = oStatus;
                        break;
                    }
                }
            }

            boolean boolContainsStatusID = false;

            if(oNextStatus != null){

                if(oNextStatus.Statusallowedonmobile){
                    mStatusList.add(oNextStatus);
                }

                while(oNextStatus != null) {

                    cStatus_SpinnerWrapper oPrevStatus = oNextStatus;
                    //Default to not find the next item
                    oNextStatus = null;

                    // Takes the first status whose previous link points at the current one, so a
                    // branching workflow follows only its first branch.
                    for (cStatus_SpinnerWrapper cstatus1 : oAllStatusSorted) {
                        if(!cApplicationData.IsEmptyUUID(cstatus1.Statusprevstatus) &&
                            cstatus1.Statusprevstatus.equals(oPrevStatus.getLocalId())){

                            // A status that is not allowed on the mobile is still listed when it
                            // is the job's current status, so the spinner can show it. For
                            // example, New(mobile)→Accepted(not mobile)→Started(mobile) gives
                            // [New, Started], or [New, Accepted, Started] when the job is
                            // Accepted.
                            if(cstatus1.Statusallowedonmobile ||
                                    (!cApplicationData.IsEmptyUUID(oStatusID) && oStatusID.equals(cstatus1.getStatusid()))){
                                mStatusList.add(cstatus1);
                            }

                            if(!cApplicationData.IsEmptyUUID(oStatusID) && oStatusID.equals(cstatus1.getStatusid())){
                                boolContainsStatusID = true;
                            }

                            // The walk continues from this status even when it was not added, so
                            // statuses after a hidden one are still reached.
                            oNextStatus = cstatus1;
                            break;
                        }
                    }
                }
            }

            // A job whose status is off the chain gets it appended last, so the invalid-status
            // checks in BackgroundTaskResult can still find it.
            if(!boolContainsStatusID && !cApplicationData.IsEmptyUUID(oStatusID)){
                for (cStatus_SpinnerWrapper oStatus : oAllStatusSorted) {
                    if(oStatusID.equals(oStatus.getStatusid())){
                        mStatusList.add(oStatus);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Validates the update: a saved audit forces a closing status, the notes rule applies, proof
     * of presence is checked for STARTED, and the geofence is checked. On failure it returns false
     * with ErrorMessage set; BackgroundTaskResult matches the proof-of-presence and geofence
     * strings to pick a dialog.
     */
    private boolean mValidateTaskUpdate_InBackground() throws Exception {
        cLocation oLocationAtBase;
        // Cleared so an ordinary save cannot reuse an earlier access-denied set.
        mAccessDeniedQsId = null;
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());


        // With an audit saved, the job must close. The first PROBLEMSOLVED or DONE status in
        // mStatusList replaces whatever the user chose.
        if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && this.moSelectedStatus.Mappedstatusname != cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED && this.moSelectedStatus.Mappedstatusname != cStatus.eMappedstatusnameEnumerator.DONE) {
            Iterator<cStatus_SpinnerWrapper> iterator = mStatusList.iterator();

            boolean boolStatusFound = false;
            cStatus_SpinnerWrapper oPS = null;
            while (iterator.hasNext()) {
                oPS = iterator.next();
                if (oPS.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED || oPS.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE) {
                    boolStatusFound = true;
                    break;
                }
            }

            // Without any closing status in the list, the saved audit cannot be attached.
            if (!boolStatusFound) {
                String strErrorMessage = getString(R.string.frmupdatetask_error_completionstatusnotfound);
                ErrorMessage = strErrorMessage;
                return false;
            }

            this.moSelectedStatus = oPS;
            mFindNextSelectedStatus();

            if ((this.moSelectedTaskItem != null)) {
                // Notes are cleared here, so if the closing status requires notes, the check just
                // below fails with the status-info message.
                this.moSelectedTaskItem.StatusInfo = "";
            }

        }

        if (!mAreMandatoryNotesEntered(moSelectedStatus)) {
            return false;
        }

        if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
            oLocationAtBase = cLocation.Load(this.moSelectedTaskItem.getIncident().Location, getApplicationContext());
        } else if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
            oLocationAtBase = cLocation.Load(this.moSelectedTaskItem.getServiceAppointment().Location, getApplicationContext());
        } else {
            oLocationAtBase = null;
        }

        // Proof of presence applies only when moving to STARTED on a job that requires it.
        if (this.moSelectedTaskItem.ProofOFPresence && this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) {

                // A job whose site has no tag skips the scan requirement but still relinks the
                // scan log below.
                if (oLocationAtBase != null && oLocationAtBase.Tag != null && !cApplicationData.IsEmptyUUID(oLocationAtBase.Tag)) {

                    // No scan at all produces the message that opens the proof-of-presence dialog.
                    if (this.moScannedLocation == null) {
                        String strErrorMessage = getString(R.string.pop_message);
                        ErrorMessage = strErrorMessage;
                        return false;
                    }
                    // A scan of another site produces the different-location message, which opens
                    // the same dialog.
                    if (!this.moScannedLocation.getLocationid().equals(oLocationAtBase.getLocationid())) {

                        String strErrorMessage = getString(R.string.pop_diff_loc_message);
                        ErrorMessage = strErrorMessage;
                        return false;
                    }

                }

                UpdateExistingScanAuditLog();
        }

        // The geofence uses the job's own site; a job with no site skips the check.
        UUID selectedLocId = oLocationAtBase!=null?oLocationAtBase.getLocalId():null;
        if (isRequestGpsRefreshNeeded(selectedLocId)){
            String strErrorMessage = getString(R.string.geofence_message);
            ErrorMessage = strErrorMessage;
            return false;
        }

        return true;
    }

    /**
     * Returns true when a new GPS fix must be taken before saving. The site needs non-zero
     * coordinates, and skipRequestGpsRefresh must be false. A held fix that is fresh and within
     * the configured radius of the site instead saves an audit-event log and returns false.
     */
    private boolean isRequestGpsRefreshNeeded(UUID selectedLocationId) throws Exception {
        if (selectedLocationId==null) {
            return false;
        }
        cSite location = cSite.Load(selectedLocationId, getApplicationContext());
        boolean isRequestGpsRefreshNeeded = false;
        int gpsEnabledFlag = cSyncAgentSettings.getGeoFenceEnabledValue(getApplicationContext());

        // Only sites with known coordinates can be checked against the geofence
        if (this.moSelectedTaskItem != null && location != null && location.Long != null && location.Lat != null && !location.Long.toString().equals("0")
                && !location.Lat.toString().equals("0") && !skipRequestGpsRefresh) {
            // Flag value 1 always requires the check, and value 3 requires it only for
            // proof-of-presence jobs.
            if ((gpsEnabledFlag == 3 && moSelectedTaskItem.ProofOFPresence) || gpsEnabledFlag == 1) {
                isRequestGpsRefreshNeeded = true;
            } else if ((moScannedLocation != null && moScannedLocation.getLocationid().equals(location.getLocationid()) && !TextUtils.isEmpty(mstrTagIssueValue) && gpsEnabledFlag == 2 && moSelectedTaskItem.ProofOFPresence)
                    || (moScannedLocation == null && (gpsEnabledFlag == 2) && moSelectedTaskItem.ProofOFPresence)
                    || (moScannedLocation != null && !moScannedLocation.getLocationid().equals(location.getLocationid()) && (gpsEnabledFlag == 2) && moSelectedTaskItem.ProofOFPresence)) {
                isRequestGpsRefreshNeeded = true;
            }
        }

        if (isRequestGpsRefreshNeeded) {

            // Prefers this screen's own fix over the shared last fix.
            Location lastLocation = moLocation != null ? moLocation : aFrmLocationActivity.getLastLocation();


            // No fix, or an expired one, returns true, and validation then opens the refresh
            // prompt.
            if (lastLocation == null || aFrmLocationActivity.IsLastLocationExpired(getApplicationContext())) {
                return true;
            }

            // The provider name only labels the Location object built to call distanceTo.
            Location locationFromDb = new Location("dummyprovider");
            locationFromDb.setLatitude(Double.parseDouble(location.Lat.toString()));
            locationFromDb.setLongitude(Double.parseDouble(location.Long.toString()));

            double radius = cSyncAgentSettings.getGeoFenceRadius(getApplicationContext());
            float distance = locationFromDb.distanceTo(lastLocation);
            // With a 100 m radius, a fix 80 m away passes and is logged; a fix 150 m away returns
            // true below.
            if (distance <= radius) {
                // Within the geofence: no refresh needed
                SaveGeoCoordLogForLocAudit(cGeocoordlog.eEventtypeEnumerator.AUDITEVENT, location, lastLocation);
                return false;
            }

        }
        return isRequestGpsRefreshNeeded;
    }

    /**
     * Loads the case or appointment record and decides whether anything changed. It then writes
     * the status, notes, session, assignee and source, runs the audit-team check, and logs GPS and
     * keys. After saving the record it cleans up the saved session, starts a sync, and chooses the
     * next step. A record that no longer exists closes the screen.
     */
    private boolean mSaveTaskUpdate_InBackground() throws Exception {
        Boolean blnUpdateTask = false;
        Boolean blnModifiedIncident, blnOldAssignedto, blnModifiedSA, blnOldAssignedresources, blnChangesMade;
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
        cIncidentItem oIncidentToUpdate = null;
        cServiceappointmentItem oSAToUpdate = null;

        if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
            oIncidentToUpdate = cIncidentItem.Load(this.moSelectedTaskItem.Id, getApplicationContext());
            // A missing record leaves blnUpdateTask false, which leads to the job-closed branch at
            // the end.
            if (oIncidentToUpdate != null) {
                blnUpdateTask = true;

            }
            if (blnUpdateTask) {
                //check if status changed
                if (this.moSelectedStatus!=null){
                    // Compares the stored status id with the selected local id; when no status is
                    // selected, it counts as changed.
                    blnModifiedIncident = !oIncidentToUpdate.Statusid.equals(this.moSelectedStatus.getLocalId());
                }else{
                    blnModifiedIncident=true;
                }
                Boolean isExistStatusNotes = oIncidentToUpdate.Statusnotes != null && !oIncidentToUpdate.Statusnotes.equals("");
                // True whenever the stored notes or the new notes are non-empty. Stored "" with
                // new "" gives false; stored "x" with new "x" still gives true.
                Boolean statusNotesModified = isExistStatusNotes || !this.moSelectedTaskItem.StatusInfo.equals("") || (oIncidentToUpdate.Statusnotes != null && !oIncidentToUpdate.Statusnotes.equals(this.moSelectedTaskItem.StatusInfo));
                //check if Audit session changed
                boolean blnModifiedSession = oIncidentToUpdate.Questionsetid != null && !oIncidentToUpdate.Questionsetid.equals("00000000-0000-0000-0000-000000000000") && oApplicationData.getCurrentAuditSession(getApplicationContext()) != null
                        && (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
                        || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) && (oIncidentToUpdate.Sessionid != null
                        && !oIncidentToUpdate.Sessionid.equals(oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid()));

                //check if assignee changed

                blnOldAssignedto = (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ACCEPTED || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) && oIncidentToUpdate.Assignedto != null
                        && !oIncidentToUpdate.Assignedto.equals(oApplicationData.getUserId());

                //Check if KeyRings selection changed
                boolean isKeyRingSelectionModified = moSelectedKeyRings != null && !moSelectedKeyRings.containsAll(multiKeyringsSpinner.getSelectedItems());

                // ## Determine if changes have been made
                blnChangesMade = isKeyRingSelectionModified || blnModifiedIncident || statusNotesModified || blnModifiedSession || blnOldAssignedto;
                if (!blnChangesMade) {
                    // Nothing changed, so nothing is written and the user is prompted to make a
                    // change.
                    ErrorMessage = getString(R.string.updatetask_save_prompt);
                    return false;
                }

                // Fields are set on the loaded object but not stored until the audit-team check
                // below passes.
                oIncidentToUpdate.Statusdt = cServerTime.Now(getApplicationContext());
                oIncidentToUpdate.Statusid = this.moSelectedStatus.getLocalId();
                oIncidentToUpdate.Statusnotes = moSelectedTaskItem.StatusInfo;
                if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()) {
                    // The session id is attached only while a session is saved.
                    oIncidentToUpdate.Sessionid = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
                }
                if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ACCEPTED || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) {
                    // Accepting or starting a job takes it over for the current user, on the
                    // record and on the in-memory task.
                    oIncidentToUpdate.Assignedto = oApplicationData.getUserId();
                    this.moSelectedTaskItem.Assignedto = oIncidentToUpdate.Assignedto;
                }
                // Every save from this screen sets Statussource to the fixed code "D".
                oIncidentToUpdate.Statussource = "D";

            }
        } else if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
            oSAToUpdate = null;
            if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                oSAToUpdate = cServiceappointmentItem.Load(this.moSelectedTaskItem.Id, getApplicationContext());
                if (oSAToUpdate != null) {
                    blnUpdateTask = true;

                }
                if (blnUpdateTask) {
                    //check if status changed
                    if (this.moSelectedStatus!=null) {
                        blnModifiedSA = !oSAToUpdate.Statusid.equals(this.moSelectedStatus.getLocalId());
                    }else{
                        blnModifiedSA=true;
                    }
                    Boolean isExistStatusNotes = oSAToUpdate.Statusnotes != null && !oSAToUpdate.Statusnotes.equals("");
                    // Same notes rule as for cases: any stored or new text counts as a change.
                    Boolean statusNotesModified = isExistStatusNotes || !this.moSelectedTaskItem.StatusInfo.equals("") || (oSAToUpdate.Statusnotes != null && !oSAToUpdate.Statusnotes.equals(this.moSelectedTaskItem.StatusInfo));

                    //check if Audit session changed
                    boolean blnModifiedSession = (oSAToUpdate.Mandatoryaudit) && oApplicationData.getCurrentAuditSession(getApplicationContext()) != null
                            && (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
                            || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) && (oSAToUpdate.Sessionid != null
                            && !oSAToUpdate.Sessionid.equals(oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid()));

                    //check if assignee changed
                    blnOldAssignedresources = (this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ACCEPTED || this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) && oSAToUpdate.Resources != null
                         && !oSAToUpdate.Resources.equals(oApplicationData.getUserId().toString());

                    //Check if KeyRings selection changed
                    boolean isKeyRingSelectionModified = moSelectedKeyRings != null && !moSelectedKeyRings.containsAll(multiKeyringsSpinner.getSelectedItems());

                    // ## Determine if changes have been made
                    blnChangesMade = isKeyRingSelectionModified || blnModifiedSA || statusNotesModified || blnModifiedSession || blnOldAssignedresources;
                    if (!blnChangesMade) {
                        ErrorMessage = getString(R.string.updatetask_save_prompt);
                        return false;
                    }
                    oSAToUpdate.Statusdt = cServerTime.Now(getApplicationContext());
                    oSAToUpdate.Statusid = this.moSelectedStatus.getLocalId();
                    oSAToUpdate.Statusnotes = this.moSelectedTaskItem.StatusInfo;
                    if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()) {
                        oSAToUpdate.Sessionid = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
                    }
                    if (this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ACCEPTED || this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) {
                        oSAToUpdate.Assignedto = oApplicationData.getUserId();
                        // Both Assignedto and Resources are set to the current user.
                        oSAToUpdate.Resources = oApplicationData.getUserId().toString();
                        this.moSelectedTaskItem.Assignedto = oSAToUpdate.Assignedto;
                    }
                    oSAToUpdate.Statussource = "D";
                }
            }
        }
        if ((blnUpdateTask)) {

            // Runs before anything is stored, so a refusal leaves the database unchanged. A
            // missing message gets a generic text.
            if (!mOkToSaveTaskStatus_InBackground()) {
                if (TextUtils.isEmpty(ErrorMessage)) {
                    ErrorMessage = "Error: Unable to save task status";
                }
                return false;
            }

            // A status GPS log needs a fix and GPS capture; the event type follows the job type.
            if (moLocation != null && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext())&&cSyncAgentSettings.getCaptureGpsData(getApplicationContext())) {

                cGeocoordlog oGeoCoordLog = new cGeocoordlog();
                // new BigDecimal(double) keeps the exact binary value, which differs in form from
                // the valueOf used in SaveGeoCoordLogForLocAudit.
                oGeoCoordLog.Lat = new BigDecimal(moLocation.getLatitude());
                oGeoCoordLog.Long = new BigDecimal(moLocation.getLongitude());
                cMobileDeviceItem oMobiledevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                if (oMobiledevice != null) {
                    oGeoCoordLog.Mobiledeviceid = oMobiledevice.getMobiledeviceid();
                }
                oGeoCoordLog.Mobileuserid = oApplicationData.getUserId();
                oGeoCoordLog.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                    oGeoCoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.CASESTATUSUPDATE;
                    oGeoCoordLog.Incidentid = oIncidentToUpdate.getLocalId();
                } else if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                    oGeoCoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.SERVICEACTIVITYSTATUSUPDATE;
                    oGeoCoordLog.Serviceappointmentid = oSAToUpdate.getLocalId();
                }
                oGeoCoordLog.Save(getApplicationContext());
            }

            // Key usage is logged for these statuses only, matching the keyring prompts on the UI
            // side.
            if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED
                    || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
                    || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED) {
                mSaveKeyLog();
            }

            if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                oIncidentToUpdate.Save(getApplicationContext());
            } else if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                oSAToUpdate.Save(getApplicationContext());
            }

            // Passed on as "audit just done", so a STARTED save right after an audit does not open
            // another one.
            boolean blnAuditSessionSaved = false;

            if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()) {
                // Session cleanup runs after the record is saved, so the record keeps the session
                // id set above.
                oApplicationData.AuditSessionCleanupAndSync(getApplicationContext(), false);
                blnAuditSessionSaved = true;

            }

            // The in-memory job now matches what was saved, which the hint and the later checks
            // rely on.
            this.moSelectedTaskItem.StatusId = this.moSelectedStatus.getLocalId();
            this.moSelectedTaskItem.Status = this.moSelectedStatus.Statusname;

            // Starts an upload only when no sync is running and automatic upload is on; without a
            // connection, a notification is shown instead.
            if (!cSyncAdaptor.getIsSyncRunning() && cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0) {
                if (cHTTPHelper.checkConnectivity(getApplicationContext())) {
                    cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
                } else {
                    cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
                }
            }
            // Decides mintNextAction; a failure there makes the whole save report failure even
            // though the record is already stored.
            return mCheckTaskTypeAndNavigateToAuditSession(oSAToUpdate, oIncidentToUpdate, blnAuditSessionSaved, null);

        } else {
            // The job no longer exists: the session is cleaned up, high-priority jobs are
            // rechecked, and the screen closes with RESULT_CANCELED.
            ErrorMessage = getString(R.string.taskdetails_taskclosed);
            oApplicationData.AuditSessionCleanupAndSync(getApplicationContext(), false);
            if(oApplicationData.getCurrentAuditSession(getApplicationContext()).IsHighPriority)
                cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, false);
            oApplicationData.getCurrentAuditSession(getApplicationContext()).clearCurrentTask();
            mintNextAction = kNEXT_ACTION_GOBACK;
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }

    }

    /**
     * Picks the next step after a save or a resume. A STARTED appointment with a mandatory audit
     * sets up its question set or session home, and a STARTED case with a question set opens it. A
     * closing status goes to the key seal screen or back. Any other status leaves mintNextAction
     * as the caller set it.
     */
    private boolean mCheckTaskTypeAndNavigateToAuditSession(cServiceappointment oServiceAppointment, cIncident oIncident, boolean blnJustDoneAuditForStartedStatus, UUID accessDeniedQsId) throws Exception
    {
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
        boolean blnNoErrors = true;

        // The resume action passes nulls, so the record is loaded here; a missing record sets an
        // error and skips all navigation.
        if ((moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) && (oIncident == null))
        {
            oIncident = cIncident.Load(moSelectedTaskItem.Id, this.getApplicationContext());

            if (oIncident == null)
            {
                ErrorMessage = "Case not found";
                blnNoErrors = false;
            }
        }
        else
            if ((moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE) && (oServiceAppointment == null))
            {
                oServiceAppointment = cServiceappointment.Load(moSelectedTaskItem.Id, this.getApplicationContext());

                if (oServiceAppointment == null)
                {
                    ErrorMessage = "SA not found";
                    blnNoErrors = false;
                }
            }

        if (blnNoErrors)
        {
            // When an audit has only just finished, STARTED does not trigger another.
            if ((moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.STARTED) && (blnJustDoneAuditForStartedStatus == false))
            {
                if ((moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE) && (oServiceAppointment.Mandatoryaudit))
                {
                    if (oApplicationData.getIsAuditAllowed())
                    {
                        oApplicationData.getCurrentAuditSession(this.getApplicationContext()).AuditMode = eAuditMode.TASKUPDATE_SA;
                        cTeam team = cTeam.Load(oServiceAppointment.Ownerid, this.getApplicationContext());
                        // mstrServAppointTeamId keeps its earlier value when the owner team does
                        // not load.
                        if (team != null) mstrServAppointTeamId = oServiceAppointment.Ownerid.toString();

                        cLocation oLocation = cLocation.Load(oServiceAppointment.Location, this.getApplicationContext());
                        // A missing location ends with an error, using job or task wording by
                        // version.
                        if (oLocation == null)
                        {
                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                                ErrorMessage = this.getString(R.string.frmupdatetask_error_jobhasnolocation);
                            else
                                ErrorMessage = this.getString(R.string.frmupdatetask_error_taskhasnolocation);
                            
                            blnNoErrors=false;
                        }
                        else
                        {
                            // Question set lookup order: the SA, its location, then an active child location.
                            UUID defaultQuestionSetId = null;
                            boolean blnGotQuestionSet = false;

                            // The appointment's own default question set is considered only on web
                            // service 04.05 or above.
                            if (cSyncAgentSettings.isWebserviceVersion_04_05_orAbove(this.getApplicationContext()))
                                if (!cApplicationData.IsEmptyUUID(oServiceAppointment.Defaultquestionset))
                                {
                                    defaultQuestionSetId = oServiceAppointment.Defaultquestionset;
                                    blnGotQuestionSet = true;
                                }

                            if (!blnGotQuestionSet)
                                if (!cApplicationData.IsEmptyUUID(oLocation.Defaultquestionset))
                                {
                                    defaultQuestionSetId = oLocation.Defaultquestionset;
                                    blnGotQuestionSet = true;
                                }

                            if (!blnGotQuestionSet)
                            {
                                Cursor oParentsCursor = null;
                                String[] oLocationParentColumns = {
                                        "inno_defaultquestionset"
                                };

                                try
                                {
                                    UUID DefaultUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

                                    // Looks for an active location whose parent is the job's
                                    // location and that has a default question set; only the first
                                    // row is used.
                                    oParentsCursor = cDatabaseManager.getInstance().query("inno_location",
                                            oLocationParentColumns,
                                            "inno_defaultquestionset IS NOT NULL " +
                                                    " AND inno_defaultquestionset <>? " +
                                                    " AND inno_parent =? " +
                                                    " AND statecode =? ",
                                            new String[] {
                                                    DefaultUUID.toString(),
                                                    oLocation.getLocationid().toString(),
                                                    cLocation.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()
                                            },
                                            null,
                                            getApplicationContext()
                                    );

                                    if (oParentsCursor != null)
                                    {
                                        if (oParentsCursor.getCount() > 0)
                                        {
                                            if (oParentsCursor.moveToFirst())
                                            {
                                                if ((oParentsCursor.getColumnIndex("inno_defaultquestionset") > -1) &&
                                                        (!oParentsCursor.isNull(oParentsCursor.getColumnIndexOrThrow("inno_defaultquestionset"))))
                                                {
                                                    defaultQuestionSetId = UUID.fromString(oParentsCursor.getString(oParentsCursor.getColumnIndexOrThrow("inno_defaultquestionset")));
                                                    blnGotQuestionSet = true;
                                                }
                                            }
                                        }
                                    }

                                }
                                finally
                                {
                                    if (oParentsCursor != null) oParentsCursor.close();
                                }
                            }

                            if (blnGotQuestionSet)
                            {
                                // Saved for the session home extras in BackgroundTaskResult.
                                mstrServAppointQuestionSetId = defaultQuestionSetId.toString();
                                mstrServAppointLocationId = oServiceAppointment.Location.toString();

                                // In the new workflow mode the question set is set up here.
                                // Otherwise the session home screen takes over with the saved
                                // extras.
                                if(getApplicationData().getIsNewSaWorkflowMode(this.getApplicationContext()))
                                {
                                    // For the access-denied case, the appointment's local id is
                                    // passed in place of the question set id, together with the
                                    // access-denied set.
                                    if (accessDeniedQsId != null)
                                        defaultQuestionSetId = oServiceAppointment.getLocalId();

                                    // mSetupTaskQs sets mintNextAction itself on success; the
                                    // assignment below sets the same value again.
                                    if(mSetupTaskQs(oServiceAppointment.Ownerid, oServiceAppointment.Location, defaultQuestionSetId, oServiceAppointment.getLocalId(), oApplicationData, accessDeniedQsId, true))
                                    {
                                        mintNextAction = kNEXT_ACTION_QUESTIONSET;
                                    }else
                                    {
                                        blnNoErrors = false;
                                    }
                                }else
                                {
                                    mintNextAction = kNEXT_ACTION_SESSIONHOME;
                                }


                            } else
                            {
                                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                                    ErrorMessage = this.getString(R.string.frmupdatetask_error_jobhasnodefaultquestionset);
                                else
                                    ErrorMessage = this.getString(R.string.frmupdatetask_error_taskhasnodefaultquestionset);

                                blnNoErrors = false;
                            }
                        }
                    }
                    else
                    {
                        if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                            ErrorMessage = this.getString(R.string.frmupdatetask_error_usernotallowedtoaudit_pj);
                        else
                            ErrorMessage = this.getString(R.string.frmupdatetask_error_usernotallowedtoaudit);

                        blnNoErrors = false;
                    }
                }
                else
                {
                    // A case with a question set always goes through mSetupTaskQs; one without a
                    // question set keeps its next action.
                    if ((moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) && (!cApplicationData.IsEmptyUUID(oIncident.Questionsetid)))
                    {
                        UUID defaultQuestionSetId = oIncident.Questionsetid;

                        if(accessDeniedQsId != null)
                            defaultQuestionSetId = oIncident.getLocalId();

                        // Any error leaves ErrorMessage as set by mSetupTaskQs.
                        if(!mSetupTaskQs(oIncident.Incident_assignedteamid, oIncident.Location, defaultQuestionSetId, oIncident.getLocalId(), oApplicationData, accessDeniedQsId, false))
                        {
                            blnNoErrors = false;
                        }

                    }
                }
            }
            else if ((moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.CANCELED) ||
                    (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.PROBLEMSOLVED) ||
                    (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.DONE) ||
                    (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.REJECTED) ||
                    (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.ONHOLD))
            {
                // High-priority sessions recheck the high-priority jobs whenever a job closes.
                if(oApplicationData.getCurrentAuditSession(this.getApplicationContext()).IsHighPriority){
                    cDatabaseManager.getInstance().CheckForHPTasks(this.getApplicationContext(), false, false);
                }

                // The key seal screen opens only when a real keyring was used, meaning a non-empty
                // selection that is not just the no-keyrings entry.
                if( (moSelectedKeyRings != null) && (moSelectedKeyRings.size() > 0 )
                        &&
                    !((moSelectedKeyRings.size() == 1) && ( moSelectedKeyRings.get(0).Name.equals( this.getString( R.string.nokeyringsrequired )))))
                {
                    mintNextAction = kNEXT_ACTION_UPDATE_KEY_SEAL;
                }else
                {
                    // Otherwise the job is released from the session and the screen goes back.
                    oApplicationData.getCurrentAuditSession(this.getApplicationContext()).clearCurrentTask();
                    mintNextAction = kNEXT_ACTION_GOBACK;
                }
            }
        }

        return blnNoErrors;
    }

    /**
     * Starts or reopens an audit session for a job. It needs audit permission and a loadable
     * location, and uses the owner team when that loads. On BEGIN_NEW or BEGIN_EXISTING it selects
     * the question set screen and prepares photos; otherwise ErrorMessage explains the failure.
     */
    private boolean mSetupTaskQs(UUID ownerId, UUID LocationId, UUID defaultQuestionSetId, UUID oTaskId, cApplicationData oApplicationData, UUID oAccessDeniedQsId, boolean saMode) throws Exception {

        boolean blnOK = true;

        if (oApplicationData.getIsAuditAllowed()) {
            // Sets TASKUPDATE_CASE even when called for an appointment, replacing the
            // TASKUPDATE_SA set by the caller.
            oApplicationData.getCurrentAuditSession(this.getApplicationContext()).AuditMode = eAuditMode.TASKUPDATE_CASE;
            cTeam oTeam = cTeam.Load(ownerId, this.getApplicationContext());

            if (oTeam != null)
            {
                // A team that does not load is passed on to createCase as null.
                oApplicationData.getCurrentAuditSession(this.getApplicationContext()).setSelectedTeam(oTeam);
            }

            cLocation oLocation = cLocation.Load(LocationId, this.getApplicationContext());

            if (oLocation != null)
            {
                cInspectionItem oInspectionItem;

                // With an access-denied set, that set's id goes first and the job's id follows in
                // the later argument.
                if(oAccessDeniedQsId != null )
                    oInspectionItem = cInspectionItem.createCase(this.getApplicationContext(), oAccessDeniedQsId, oLocation, oTeam, defaultQuestionSetId, saMode);
                else
                    oInspectionItem = cInspectionItem.createCase(this.getApplicationContext(), defaultQuestionSetId, oLocation, oTeam, null, saMode);

                cAuditSessionWrapper oAuditSession = oApplicationData.getCurrentAuditSession(this.getApplicationContext());
                cAuditSessionWrapper.eAuditBeginResult oAuditResult = oAuditSession.BeginAuditScheduleSession_InBackground(
                        this.getApplicationContext(),
                        oInspectionItem,
                        false
                );

                if ((oAuditResult == eAuditBeginResult.BEGIN_NEW) || (oAuditResult == eAuditBeginResult.BEGIN_EXISTING))
                {
                    mintNextAction = kNEXT_ACTION_QUESTIONSET;

                    // Photos are prepared only after the session has begun.
                    oApplicationData.PrepareQuestionSetPhotosForEditing(this.getApplicationContext());

                }
                else
                {
                    ErrorMessage = oAuditSession.ErrorMessage;
                    blnOK = false;
                }

            } else
            {
                // The message includes the task id through String.format.
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                    ErrorMessage = String.format(this.getString(R.string.frmupdatetask_error_job_hasnolocation), oTaskId);
                else
                    ErrorMessage = String.format(this.getString(R.string.frmupdatetask_error_case_hasnolocation), oTaskId);

                blnOK = false;
            }
        }
        else {
            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                ErrorMessage = String.format(this.getString(R.string.frmupdatetask_error_job_usernotallowedtoaudit), oApplicationData.getUserName());
            else
                ErrorMessage = String.format(this.getString(R.string.frmupdatetask_error_case_usernotallowedtoaudit), oApplicationData.getUserName());

            blnOK = false;
        }
        return blnOK;
    }

    /**
     * Runs the same keyring query as mFillKeyRingsList_InBackground and returns true when more
     * than one row comes back. Any error, including a job not yet loaded, returns false.
     */
    private boolean getShowKeyringsMenuOption()
    {
        boolean oResult = false;
        Cursor oCursor = null;
        
        try
        {
            cSite oSiteDetails=null;

            if(moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE)
                oSiteDetails=cSite.Load(moSelectedTaskItem.getIncident().Location,this.getApplicationContext());
            else if(moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE)
                oSiteDetails=cSite.Load(moSelectedTaskItem.getServiceAppointment().Location,this.getApplicationContext());

            ArrayList<String> oQueryParameters = new ArrayList<String>();
            oQueryParameters.add(this.getApplicationData().getUserId().toString());
            
            if (oSiteDetails!=null)
            {
                oQueryParameters.add(oSiteDetails.Internalpath);
                
                ArrayList<String> oParentPaths = mGetSiteParentInternalPaths(this.getApplicationContext(),oSiteDetails.getLocationid());
                
                if(oParentPaths!=null && oParentPaths.size()>0)
                    oQueryParameters.addAll(oParentPaths);
            }
            
            String[] oSelectionArgs = oQueryParameters.toArray(new String[oQueryParameters.size()]);
    
            oCursor = cDatabaseManager.getInstance().query(
                "query_key_ring_items",
                null,
                null,
                oSelectionArgs,
                null,
                this.getApplicationContext()
            );
            
            // A single row does not enable the menu, the same threshold as the list loader.
            if((oCursor != null) && (oCursor.getCount() > 1)){
                oResult = true;
            }
        }
        catch (Exception ex)
        {	
            // On error the keyrings option is not shown
        }
        finally
        {
            if (oCursor!=null)
                oCursor.close();
            
        }
        return oResult;
    }
    
    /**
     * Allows a STARTED save only when no audit session is already saved, and only when the user's
     * teams include the job's team for a job that needs an audit. Other statuses always pass. It
     * resets ErrorMessage, so a refusal may come back with no message.
     */
    private boolean mOkToSaveTaskStatus_InBackground() throws Exception
    {		
        boolean blnOKToSaveTask = true;
        boolean blnCanAudit = true;
        ErrorMessage = null;
        eAuditMode nAuditMode = eAuditMode.NORMAL;
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());
        cIncident oIncident = null;
        cServiceappointment oServiceAppointment = null;
        Cursor oTeamsCursor = null;

        // Anything that is not a case is loaded as an appointment.
        if (moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) {
            oIncident = cIncident.Load(moSelectedTaskItem.Id, this.getApplicationContext());
        }
        else {
            oServiceAppointment = cServiceappointment.Load(moSelectedTaskItem.Id, this.getApplicationContext());
        }

        if (moSelectedStatus.Mappedstatusname == eMappedstatusnameEnumerator.STARTED) {

            // Get the team ids used when updating the task.
            ArrayList<String> oTeamIds = new ArrayList<String>();
            try {
                // Collects the ids of the teams from this query; no arguments are passed.
                oTeamsCursor = cDatabaseManager.getInstance().query("team_id_update_task", null, null, null, null, this.getApplicationContext());
                if ((oTeamsCursor != null) && (oTeamsCursor.getCount() > 0)) {
                    oTeamsCursor.moveToFirst();
                    while (oTeamsCursor.isAfterLast() == false) {
                        oTeamIds.add(oTeamsCursor.getString(oTeamsCursor.getColumnIndex("teamid")));
                        oTeamsCursor.moveToNext();
                    }
                }
            }
            finally {
                if (oTeamsCursor != null) {
                    oTeamsCursor.close();
                }
            }
            if (moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE) {
                if ((oServiceAppointment != null) && (oServiceAppointment.Mandatoryaudit)) {
                    nAuditMode = eAuditMode.TASKUPDATE_SA;
                    // The appointment's owner team must be one of the listed teams.
                    if (!oTeamIds.contains(oServiceAppointment.Ownerid.toString())) {
                        blnCanAudit = false;
                    }
                }
            }
            else if (moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) {
                if ((oIncident != null) && (!cApplicationData.IsEmptyUUID(oIncident.Questionsetid))) {
                    nAuditMode = eAuditMode.TASKUPDATE_CASE;
                    // The case's assigned team must be one of the listed teams.
                    if (!oTeamIds.contains(oIncident.Incident_assignedteamid.toString())) {
                        blnCanAudit = false;
                    }
                }
            }

            if (nAuditMode != eAuditMode.NORMAL) {
                for (cStatus oStatus : mStatusList) {
                    if (oStatus.Mappedstatusname == eMappedstatusnameEnumerator.PROBLEMSOLVED ||
                            oStatus.Mappedstatusname == eMappedstatusnameEnumerator.DONE) {
                        break;
                    }
                }
                // A saved audit session blocks starting another job that needs an audit.
                if (oApplicationData.getCurrentAuditSession(this.getApplicationContext()).isSaved()) {
                    if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                        ErrorMessage = this.getString(R.string.frmupdatejob_error_auditsessionopen);
                    else
                        ErrorMessage = this.getString(R.string.frmupdatetask_error_auditsessionopen);
                    blnOKToSaveTask = false;
                }
                // The team message is set only when the session check passed, so the session
                // message takes priority.
                if (blnOKToSaveTask == true && !blnCanAudit) {
                    if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                        ErrorMessage = this.getString(R.string.frmupdatejob_error_notauditingteam);
                    else
                        ErrorMessage = this.getString(R.string.frmupdatetask_error_notauditingteam);
                }
            }
        }
        return blnCanAudit && blnOKToSaveTask;
    }

    /**
     * Marks each chosen keyring's seal as broken and writes one usage record per choice. The
     * no-keyrings entry instead writes a not-used record and restores the seals of keyrings logged
     * for this job in earlier saves. Errors are logged and stop the loop.
     */
    private void mSaveKeyLog()
    {
        if( moSelectedTaskItem==null )
            return;
        
        try
        {
            // The live selection replaces the recorded one, so later change detection compares
            // against what was just saved.
            moSelectedKeyRings = multiKeyringsSpinner.getSelectedItems();

            if( moSelectedKeyRings==null )
                return;

            ArrayList<UUID> querySelectedKeyRingIds = new ArrayList<UUID>();
            Cursor oCursor = null;

            try
            {
                ArrayList<String> oQueryParameters = new ArrayList<String>();
                oQueryParameters.add( moSelectedTaskItem.Id.toString() );
                String[] oSelectionArgs = oQueryParameters.toArray(new String[oQueryParameters.size()]);

                // Earlier usage logs for this job are read before any new ones are written, so the
                // restore below only touches keyrings from earlier saves.
                oCursor = cDatabaseManager.getInstance().query(
                        "query_keyring_usage_logs",
                        null,
                        null,
                        oSelectionArgs,
                        null,
                        this.getApplicationContext() );

                if( oCursor!=null )
                {
                    if( oCursor.getCount()>=1 )
                    {
                        for( oCursor.moveToFirst(); !oCursor.isAfterLast(); oCursor.moveToNext() )
                        {
                            cKeyRingUsage oKeyRingUsage = new cKeyRingUsage( oCursor );
                            // A not-used record has no keyring id, so a placeholder id is added in
                            // its place.
                            if( oKeyRingUsage.KeyRingId==null )
                                querySelectedKeyRingIds.add( UUID.fromString( "00000000-0000-0000-0000-000000000000" ));
                            else
                                querySelectedKeyRingIds.add( oKeyRingUsage.KeyRingId );
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Usage logs that cannot be read are skipped
            }
            finally
            {
                if( oCursor!=null )
                    oCursor.close();
            }

            // set to broken status & create key log record for the key ring(s) used
            for (cKeyRing_SpinnerWrapper oKeyRing : moSelectedKeyRings) {

                oKeyRing.SealBroken = true;
                // The current seal id is kept as the previous seal before the seal screen replaces
                // it.
                oKeyRing.SealIdPrevious = oKeyRing.SealId;
                oKeyRing.OverriddenModifiedOn = cServerTime.Now(this.getApplicationContext());

                // The no-keyrings entry is never saved as a keyring.
                if (!oKeyRing.Name.equals(this.getString(R.string.nokeyringsrequired)))
                    oKeyRing.Save(this.getApplicationContext());
                else
                {
                    // set any keys not used during the task to their original status.
                    revertSealStatusOnUnusedKeyrings( querySelectedKeyRingIds );
                }

                cKeyRingUsage oKeyRingUsage = new cKeyRingUsage();

                cSite oSiteDetails=null;

                if(moSelectedTaskItem.TaskType == eTaskTypeEnumerator.CASE) {
                    oKeyRingUsage.ReactiveJobId = moSelectedTaskItem.Id;
                    oSiteDetails = cSite.Load(moSelectedTaskItem.getIncident().Location, this.getApplicationContext());
                }
                else if(moSelectedTaskItem.TaskType == eTaskTypeEnumerator.SERVICE) {
                    oKeyRingUsage.PlannedJobId = moSelectedTaskItem.Id;
                    oSiteDetails=cSite.Load(moSelectedTaskItem.getServiceAppointment().Location,this.getApplicationContext());
                }

                // A site that fails to load throws here, and the outer catch ends the loop,
                // leaving later keyrings unlogged.
                oKeyRingUsage.LocationId = oSiteDetails.getLocationid();
                oKeyRingUsage.KeyNotRequired = eKeyNotRequiredEnumerator.UNKNOWN;

                if (oKeyRing.Name.equals(this.getString(R.string.nokeyringsrequired))) {
                    // The usage record marks the keyring as used or not used; only a used record
                    // carries a keyring id.
                    oKeyRingUsage.KeyNotRequired = eKeyNotRequiredEnumerator.KEYRINGNOTUSED;
                } else {
                    oKeyRingUsage.KeyRingId = oKeyRing.getKeyRingId();
                    oKeyRingUsage.KeyNotRequired = eKeyNotRequiredEnumerator.KEYRINGUSED;
                }

                oKeyRingUsage.Statecode = cKeyRingUsage.eStatecodeEnumerator.ACTIVE;
                oKeyRingUsage.Overriddencreatedon = cServerTime.Now(this.getApplicationContext());

                oKeyRingUsage.Save(this.getApplicationContext());
            }
        }

        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "saveKeyLog", this, ex);
        }

    }

    /**
     * Resets the seal status (true = seal is broken) of the given keyrings,
     * stamping them with the current server time. The "no keyrings required"
     * keyring is skipped. Errors are ignored.
     */
    private void revertSealStatusOnUnusedKeyrings(List<UUID> moUsedKeyringIds){
        // Each id is loaded and its seal marked unbroken with server time. The first failure, such
        // as a placeholder id that does not load, ends the loop, so later keyrings keep their
        // state.
        try {
            for (UUID tempKeyrindId : moUsedKeyringIds) {
                cKeyRing tempKeyRing = new cKeyRing();
                tempKeyRing = cKeyRing.Load(tempKeyrindId, getApplicationContext());
                if(tempKeyRing.Name.equals(getString(R.string.nokeyringsrequired))){
                    // skip No Keyring Required Name based keyring!
                    continue;
                }
                tempKeyRing.SealBroken = false;
                tempKeyRing.OverriddenModifiedOn = cServerTime.Now(getApplicationContext());
                tempKeyRing.Save(getApplicationContext());
            }
        }catch (Exception ex){
            // donothing, if exception !!!
        }
    }
    /**
     * Validates mandatory requirement for the status-information
     */
    private boolean mAreMandatoryNotesEntered(cStatus oCurrentlySelectedStatus) {
        // A null status passes. The check reads moSelectedTaskItem.StatusInfo rather than the text
        // box, so callers copy the text first. ErrorMessage is written only on failure.
        boolean blnPassed = true;
        if (oCurrentlySelectedStatus != null) {
            if (oCurrentlySelectedStatus.Statusrequiresnotes == true) {
                if (TextUtils.isEmpty(moSelectedTaskItem.StatusInfo)) {
                    ErrorMessage = getString(R.string.frmupdatetask_error_statusinforequired);
                    blnPassed = false;
                }
            }
        }
        return blnPassed;
    }

    /**
     * Sets/hides the mandatory information filed next to the Status Info
     */
    private void mSetMandatoryFieldForStatusInfo(cStatus oCurrentlySelectedStatus) {
        // Expects a non-null status; callers pass the selected or hold status.
        if (oCurrentlySelectedStatus.Statusrequiresnotes == true) {
            txtMandatoryStatusInfo.setVisibility(View.VISIBLE);
        } else {
            txtMandatoryStatusInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Displays an alert to enter mandatory notes
     */
    private void mShowMandatoryNotesAlert() {
        // A local one-button alert; OK only closes it, and the user stays on the screen to enter
        // notes.
        final Dialog oCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
        oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oCustomAlert.setContentView(R.layout.custom_alert);
        oCustomAlert.setCancelable(true);
        oCustomAlert.setCanceledOnTouchOutside(true);
        TextView txtMessage = oCustomAlert.findViewById(R.id.customalert_message);
        txtMessage.setText(R.string.frmupdatetask_error_statusinforequired);
        Button btnPositive = oCustomAlert.findViewById(R.id.customalert_btnpositive);
        btnPositive.setText(getString(R.string.customalert_Ok));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    oCustomAlert.dismiss();
                } catch (Exception ex) {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity",
                            "mShowMandatoryNotesAlert - Yes clicked", FrmUpdateTaskActivity.this, ex);
                }
            }
        });
        Button btnNegative = oCustomAlert.findViewById(R.id.customalert_btnnegative);
        btnNegative.setVisibility(View.GONE);
        oCustomAlert.show();
    }

     /**
      * Displays an alert that the audit is mandatory
      */
     private void mShowAuditMandatoryAlert() {
        // Same one-button pattern; the user stays because the audit cannot be skipped.
        final Dialog oCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
        oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oCustomAlert.setContentView(R.layout.custom_alert);
        oCustomAlert.setCancelable(true);
        oCustomAlert.setCanceledOnTouchOutside(true);
        TextView txtMessage = oCustomAlert.findViewById(R.id.customalert_message);
        txtMessage.setText(R.string.audit_mandatory_dialog);
        Button btnPositive = oCustomAlert.findViewById(R.id.customalert_btnpositive);
        btnPositive.setText(getString(R.string.customalert_Ok));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    oCustomAlert.dismiss();
                } catch (Exception ex) {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity",
                            "mShowAuditMandatoryAlert - Yes clicked", FrmUpdateTaskActivity.this, ex);
                }
            }
        });
        Button btnNegative = oCustomAlert.findViewById(R.id.customalert_btnnegative);
        btnNegative.setVisibility(View.GONE);
        oCustomAlert.show();
    }

    /**
     * Does the work behind each action code; every code handled here has a matching case in
     * BackgroundTaskResult. Before the switch, pending sync updates are applied when possible.
     * Exceptions are logged and turned into a false return with ErrorMessage set to the
     * exception's message.
     */
    @Override
    public boolean BackgroundTaskDoWork(int intAction,
                                           cBackgroundWorker_AsyncTask oAsyncTask) {
        try {
            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());

            /*
             * Pending updates are only applied when no sync is running and
             * there are no sessions opened for auditing.
             */
            if (!cSyncAdaptor.getIsSyncRunning()
                    && cSyncAdaptor.PendingUpdates > 0
                    && !oApplicationData.hasOpenSessions()) {
                cSyncAdaptor.applyUpdates(this.getApplicationContext());
            }

            switch (intAction) {
                // Loads the job named by the current session, then its status list and keyrings,
                // then the selection and next status. A job that is gone is treated as closed.
                case kBKG_INIT_UPDATETASK:
                    /* Load the current task for editing */
                    moSelectedTaskItem = cTaskItem.Load(getApplicationContext(),
                            oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskType,
                            oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskId);

                    if (moSelectedTaskItem == null) {
                        ErrorMessage = getString(R.string.taskdetails_taskclosed);
                        // Job wording replaces task wording on 18.1 or above.
                        if (cSyncAgentSettings
                                .isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                            ErrorMessage = getString(R.string.taskdetails_jobclosed);
                        }
                        // The task is closed: clean up the audit session
                        oApplicationData.AuditSessionCleanupAndSync(getApplicationContext(),false);
                        if(oApplicationData.getCurrentAuditSession(getApplicationContext()).IsHighPriority){
                            cDatabaseManager.getInstance().CheckForHPTasks(this.getApplicationContext(), false, false);
                        }
                        oApplicationData.getCurrentAuditSession(getApplicationContext()).clearCurrentTask();

                        mintNextAction = kNEXT_ACTION_GOBACK;
                        setResult(RESULT_CANCELED);
                        finish();
                        return false;

                    } else {
                        // Related records are loaded before the status list, because the keyring
                        // loader and later checks read the incident or appointment.
                        moSelectedTaskItem.LoadData_InBackground(this.getApplicationContext(), false);
                    }
                    /* Load selected status list     */
                    mFillInTaskStatusList_InBackground(moSelectedTaskItem.StatusId);

                     /* Fill keyring list    */
                    mFillKeyRingsList_InBackground();

                    /* make shown status option correct     */
                    mSetSelectedStatus(moSelectedTaskItem.StatusId);

                    /* if no status found, default to the first one in the list */
                    if (moSelectedStatus == null && mStatusList.size() > 0) {
                        moSelectedStatus = mStatusList.get(0);
                    }
                    mFindNextSelectedStatus();

                    return true;
                // Writes a scan log for a logged tag issue, pointing at the job's site and its tag
                // when one exists. It also sets moScannedLocation, so the validation that follows
                // counts the job's site as scanned.
                case kACTION_LOG_TAG_ISSUE:
                    boolean blnTagAlreadyScanned = false;
                    // Checking if the tag was scanned on the same task already
                    blnTagAlreadyScanned = !oApplicationData
                            .getCurrentAuditSession(getApplicationContext())
                            .hasNonDraftQsr(getApplicationContext());
                    cScanauditlog oScanLog = new cScanauditlog();
                    oScanLog.Scandatetime = cServerTime.Now(getApplicationContext());
                    // The session id is attached only when a session is saved and already holds
                    // non-draft results.
                    if (oApplicationData
                            .getCurrentAuditSession(getApplicationContext())
                            .isSaved()
                            && !blnTagAlreadyScanned)
                        oScanLog.Auditsessionid = oApplicationData
                                .getCurrentAuditSession(getApplicationContext())
                                .getAuditsessionid();
                    oScanLog.Createdby = oApplicationData.getUserId();
                    if (moSelectedTaskItem != null) {
                        cSite oScannedLocation = null;
                        if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
                            oScannedLocation = cSite.Load(
                                    moSelectedTaskItem.getIncident().Location,
                                    this.getApplicationContext());
                        else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
                            oScannedLocation = cSite
                                    .Load(moSelectedTaskItem
                                                    .getServiceAppointment().Location,
                                            this.getApplicationContext());
                        // A site without a tag gets one looked up through the sites list adapter.
                        if (oScannedLocation != null
                                && oScannedLocation.Tag == null)
                            oScannedLocation.Tag = new cSitesListAdapter(null)
                                    .getLocationTagForSite(this.getApplicationContext(),
                                            oScannedLocation);
                        if (oScannedLocation != null
                                && oScannedLocation.Tag != null
                                && !cApplicationData.IsEmptyUUID(oScannedLocation.Tag
                                .getTagid())) {
                            oScanLog.Tagtype = cScanauditlog.eTagtypeEnumerator.parseOrNull(oScannedLocation.Tag.Type.getName());
                            oScanLog.Tagid = oScannedLocation.Tag.getTagid();
                            oScanLog.Locationid = oScannedLocation
                                    .getLocationid();
                            // Setting this passes the proof-of-presence check in validation. With
                            // a reason logged, it also triggers the geofence rule for flag value
                            // 2.
                            moScannedLocation = oScannedLocation;
                        }

                        if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                            oScanLog.ReactiveJobId = moSelectedTaskItem.Id;
                        } else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                            oScanLog.PlannedJobId = moSelectedTaskItem.Id;
                        }

                        oScanLog.Info = mstrTagIssueValue;

                        oScanLog.Save(this.getApplicationContext());
                        if (!oApplicationData.getCurrentAuditSession(
                                this.getApplicationContext()).isSaved()
                                || blnTagAlreadyScanned) {
                            oApplicationData.getCurrentAuditSession(
                                    this.getApplicationContext()).addTagScan(oScanLog);
                        }
                        // Recorded as the session's location scan log, which
                        // UpdateExistingScanAuditLog may relink later.
                        cApplicationData.sharedApplicationData(this.getApplicationContext()).getCurrentAuditSession(this.getApplicationContext()).setLocationScanAuditLog(oScanLog);
                        super.logTagScanGeolocation(oScanLog);
                        return true;
                    } else {
                        ErrorMessage = "Job Not Found";
                        return false;
                    }
                // Validates and then saves, unless sync updates are being applied. In that case it
                // returns success with kNEXT_ACTION_SAVE_ON_SYNC_FINISHED, and
                // BackgroundTaskResult waits for the sync.
                case kBKG_FILL_VALIDATEANDSAVE:
                    /* Validate and save the task update */
                    mintNextAction = kNEXT_ACTION_STAYHERE;
                    if (mValidateTaskUpdate_InBackground()) {
                        if (cSyncAdaptor.getIsApplyingUpdates()) {
                            mintNextAction = kNEXT_ACTION_SAVE_ON_SYNC_FINISHED;
                            return true;
                        } else {
                            return mSaveTaskUpdate_InBackground();
                        }

                    } else {
                        return false;
                    }

                // Passes the access-denied id, which is null unless LoadAccessDeniedQs set it.
                // mintNextAction is not reset here.
                case kBKG_RESUME_AUDIT_SESSION:
                    return mCheckTaskTypeAndNavigateToAuditSession(
                            null, null, false, mAccessDeniedQsId);
                // Rejects by saving the first status mapped to REJECTED, deferring while updates
                // apply. A reject that needs notes fails without saving.
                case kBKG_REJECT:
                    /* Reject this task */
                    mintNextAction = kNEXT_ACTION_STAYHERE;
                    if (cSyncAdaptor.getIsApplyingUpdates()) {
                        mintNextAction = kNEXT_ACTION_REJECT_ON_SYNC_FINISHED;
                        return true;
                    } else {

                        cStatus_SpinnerWrapper oStatus = null;
                        Cursor c = null;
                        try {
                            c = cDatabaseManager.getInstance().query(
                                    "inno_status",
                                    null,
                                    "inno_mappedstatusname =? ",
                                    new String[]{cStatus.eMappedstatusnameEnumerator.REJECTED
                                            .getEnumIdAsString()}, null,
                                    this.getApplicationContext());

                            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                                oStatus = new cStatus_SpinnerWrapper(c);
                            }
                        } finally {
                            if (c != null)
                                c.close();
                        }
                        if (oStatus != null) {
                            // The reject status replaces the selection, so the save and the
                            // follow-up treat it like any chosen status.
                            moSelectedStatus = oStatus;
                            if (oStatus.Statusrequiresnotes
                                    && TextUtils
                                    .isEmpty(moSelectedTaskItem.StatusInfo)) {
                                ErrorMessage = getString(R.string.frmupdatetask_error_statusinforequired_reject);
                                return false;
                            } else {
                                // Set before the save, so a closing status that
                                // mCheckTaskTypeAndNavigateToAuditSession does not change goes
                                // back on success.
                                mintNextAction = kNEXT_ACTION_GOBACK;
                                return mSaveTaskUpdate_InBackground();
                            }

                        } else {
                            ErrorMessage = "Rejected status not found";
                            return false;
                        }
                    }
                // Same pattern as reject, using the first status mapped to ONHOLD.
                case kBKG_HOLD:
                    /* Put this task on hold */
                    mintNextAction = kNEXT_ACTION_STAYHERE;
                    if (cSyncAdaptor.getIsApplyingUpdates()) {
                        mintNextAction = kNEXT_ACTION_HOLD_ON_SYNC_FINISHED;
                        return true;
                    } else {

                        cStatus_SpinnerWrapper oStatus = null;
                        Cursor c = null;
                        try {
                            c = cDatabaseManager.getInstance().query(
                                    "inno_status",
                                    null,
                                    "inno_mappedstatusname =? ",
                                    new String[]{cStatus.eMappedstatusnameEnumerator.ONHOLD
                                            .getEnumIdAsString()}, null,
                                    this.getApplicationContext());

                            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                                oStatus = new cStatus_SpinnerWrapper(c);
                            }
                        } finally {
                            if (c != null)
                                c.close();
                        }
                        if (oStatus != null) {
                            moSelectedStatus = oStatus;
                            if (oStatus.Statusrequiresnotes
                                    && TextUtils
                                    .isEmpty(moSelectedTaskItem.StatusInfo)) {
                                ErrorMessage = getString(R.string.frmupdatetask_error_statusinforequired_hold);
                                return false;
                            } else {
                                mintNextAction = kNEXT_ACTION_GOBACK;
                                return mSaveTaskUpdate_InBackground();
                            }

                        } else {
                            ErrorMessage = "Hold status not found";
                            return false;
                        }
                    }
                default:
                    // Codes not handled here, such as the inherited tag scanning action, go to the
                    // base class.
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity",
                    "BackgroundTaskDoWork()", this, ex);
            // May be null when the exception has no message.
            ErrorMessage = ex.getLocalizedMessage();
            return false;
        }
    }

    /**
     * Runs the UI side of each action. Init fills the screen and checks the loaded status, then
     * may resume an audit. The save-family actions follow mintNextAction or choose an error
     * dialog. The tag actions continue with validate-and-save or reset the selection.
     */
    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {
        try {
            switch (intAction) {
                case kBKG_INIT_UPDATETASK: {
                    if (blnSuccess) {
                        if (moSelectedTaskItem == null) {
                            // The failure is logged by the outer catch and the screen is left
                            // unfilled.
                            throw new Exception("Task not found");
                        }

                        lblTitle.setText(moSelectedTaskItem.Name);
                        txtStatusInfo.setText("");
                        // The box is cleared and the stored notes shown as a hint, so nothing is
                        // saved again unless the user types.
                        txtStatusInfo.setHint(moSelectedTaskItem.StatusInfo);
                        // Formats the job's location path for display.
                        lblLocation.setText(cSite.getFormattedPath(moSelectedTaskItem.Location));
                        
                        if (moSelectedTaskItem.Priority == null) {
                            lblPriority.setText("");
                        } else {
                            lblPriority.setText(moSelectedTaskItem.Priority.getName());
                        }
                        
                        lblJob.setText(moSelectedTaskItem.JobInfo);

                        mSetupActionBar();

                        if (moSelectedTaskItem.NextAuditTime != null) {
                            DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                            DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);
                            String strDateTime = formatDate.format(moSelectedTaskItem.NextAuditTime) + " " + formatTime.format(moSelectedTaskItem.NextAuditTime);

                            lblDue.setText(strDateTime);
                        } else {
                            lblDue.setText("");
                        }

                        // Dates at or before the epoch count as unset and hide the start row.
                        Date oJan1st1970 = new Date(0L);

                        if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                            cServiceappointment oAppoint = moSelectedTaskItem.getServiceAppointment();

                            if (oAppoint != null && oAppoint.Scheduledstart != null && oAppoint.Scheduledstart.after(oJan1st1970)) {
                                layoutStart.setVisibility(View.VISIBLE);
                                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);
                                String strDateTime = formatDate.format(oAppoint.Scheduledstart) + " " + formatTime.format(oAppoint.Scheduledstart);

                                lblStart.setText(strDateTime);
                            } else {
                                layoutStart.setVisibility(View.GONE);
                            }
                            // Appointments have no type row.
                            lblTypeTitle.setVisibility(View.GONE);
                        } else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                            cIncident oIncident = moSelectedTaskItem.getIncident();
                            // An overridden creation time is used when the case has no usable
                            // creation time, but only on 19.2 or above.
                            boolean blnShouldDisplayOverrideDateTime = cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(this.getApplicationContext());

                            if (oIncident != null && oIncident.CreatedOn != null && oIncident.CreatedOn.after(oJan1st1970)) {
                                layoutStart.setVisibility(View.VISIBLE);
                                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);
                                String strDateTime = formatDate.format(oIncident.CreatedOn) + " " + formatTime.format(oIncident.CreatedOn);

                                lblStart.setText(strDateTime);
                            } else if (blnShouldDisplayOverrideDateTime
                                    && oIncident != null
                                    && oIncident.Overriddencreatedon != null
                                    && oIncident.Overriddencreatedon.after(oJan1st1970)) {
                                layoutStart.setVisibility(View.VISIBLE);
                                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);
                                String strDateTime = formatDate.format(oIncident.Overriddencreatedon) + " " + formatTime.format(oIncident.Overriddencreatedon);

                                lblStart.setText(strDateTime);
                            } else {
                                layoutStart.setVisibility(View.GONE);
                            }

                            if (moSelectedTaskItem.TypeName != null) {
                                lblTypeTitle.setVisibility(View.VISIBLE);
                                lblType.setText(moSelectedTaskItem.TypeName);
                            }
                        }

                        if (!TextUtils.isEmpty(moSelectedTaskItem.ReferenceId)) {
                            lblSectionTitleId.setVisibility(View.VISIBLE);
                            lblId.setVisibility(View.VISIBLE);
                            lblId.setText(moSelectedTaskItem.ReferenceId);
                        } else {
                            lblSectionTitleId.setVisibility(View.GONE);
                            lblId.setVisibility(View.GONE);
                        }

                        // Order matters: the spinner needs its adapter before the selection is
                        // set, and the keyring list must exist before the saved keyrings are
                        // selected.
                        mPopulateStatusSpinner();
                        mPopulateKeysSpinner();
                        mSetSelectedKeyRings();
                        mUpdateNextStatusButton();
                        mUpdateStatusSpinnerSelected();

                        // With the dropdown hidden, a plain label shows the status and only the
                        // next-status button can change it.
                        if (moSelectedTaskItem.Hidestatusdropdown) {
                            spStatus.setVisibility(View.GONE);
                            lblStatus_value.setVisibility(View.VISIBLE);
                            lblStatus_value.setText(moSelectedStatus.Statusname);
                        } else {
                            spStatus.setVisibility(View.VISIBLE);
                            lblStatus_value.setVisibility(View.GONE);
                        }

                        // Checked after the widgets are filled, so the screen is visible behind
                        // the popover; each failed check stops the resume logic below.
                        if (mStatusList == null || mStatusList.size() == 0) {
                            mShowPopOver(kPOPOVER_NO_STATUSES);
                            break;
                        }

                        if (cApplicationData.IsEmptyUUID(moSelectedTaskItem.StatusId)) {
                            mShowPopOver(kPOPOVER_INVALID_STATUS);
                            break;
                        }

                        if (moSelectedStatus == null) {
                            mShowPopOver(kPOPOVER_INVALID_STATUS);
                            break;
                        }

                        // The task's status id must match the selected status exactly; falling
                        // back to the first status counts as invalid.
                        if (!moSelectedStatus.getStatusid().equals(moSelectedTaskItem.StatusId)) {
                            mShowPopOver(kPOPOVER_INVALID_STATUS);
                            break;
                        }

                        // Cleared before use, so a later init does not resume again.
                        if (mblnIsResumeSession) {
                            mblnIsResumeSession = false;

                            cApplicationData oApp = cApplicationData.sharedApplicationData(this);
                            // A completed session only needs saving; otherwise the user goes to
                            // reports when there are results, or back into the audit.
                            if (oApp.getCurrentAuditSession(this.getApplicationContext()).Status == cAuditsession.eStatusEnumerator.COMPLETED) {
                                boolean blnCaptureGpsData = false;

                                if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())) {
                                    blnCaptureGpsData = cSyncAgentSettings.getCaptureGpsData(this.getApplicationContext());
                                }

                                if (blnCaptureGpsData) {
                                    requestLocation(kBKG_FILL_VALIDATEANDSAVE);
                                } else {
                                    StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
                                }
                            } else {
                                // Reports are opened only straight after launch and only when the
                                // session holds non-draft results.
                                if (mblnIsResumeSessionGotoResults && oApp.getCurrentAuditSession(this.getApplicationContext()).hasNonDraftQsr(this.getApplicationContext())) {
                                    Intent oIntent = new Intent(this, FrmAuditReportsActivity.class);
                                    startActivityForResult(oIntent, kACTIVITY_REPORTS);
                                } else {
                                    StartBackgroundTask(kBKG_RESUME_AUDIT_SESSION, "Resuming Audit Session");
                                }
                            }
                        }

                        break;
                    } else {
                        if (!TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(this, ErrorMessage);
                        }

                        break;
                    }
                }

                case kBKG_FILL_VALIDATEANDSAVE:
                case kBKG_RESUME_AUDIT_SESSION:
                case kBKG_REJECT:
                case kBKG_HOLD: {
                    if (blnSuccess) {
                        // The worker may have changed moSelectedStatus, for example to a closing
                        // or reject status, so the button and spinner are refreshed from it.
                        mFindNextSelectedStatus();
                        mUpdateNextStatusButton();
                        mUpdateStatusSpinnerSelected();

                        txtStatusInfo.setText("");
                        // The saved notes become the hint, and the typed text is cleared.
                        txtStatusInfo.setHint(moSelectedTaskItem.StatusInfo);

                        switch (mintNextAction) {
                            case kNEXT_ACTION_STAYHERE:
                                cApplicationData.ShowToast(getApplicationContext(), R.string.updatetask_save_successful);
                                break;

                            case kNEXT_ACTION_SESSIONHOME:
                                // Extras come from the appointment audit path; the question set
                                // extra is sent only when one was found.
                                Intent intRecruitSession = new Intent(getApplicationContext(), FrmSessionHomeActivity.class);

                                intRecruitSession.putExtra("teamid", mstrServAppointTeamId);
                                intRecruitSession.putExtra("locationid", mstrServAppointLocationId);

                                if (!TextUtils.isEmpty(mstrServAppointQuestionSetId)) {
                                    intRecruitSession.putExtra("questionsetid", mstrServAppointQuestionSetId);
                                }

                                startActivityForResult(intRecruitSession, kACTIVITY_SESSIONHOME);
                                break;

                            case kNEXT_ACTION_QUESTIONSET:
                                Intent intSelectQuestionSet = new Intent(getApplicationContext(), FrmQuestionSetRecyclerActivity.class);
                                startActivityForResult(intSelectQuestionSet, kACTIVITY_QUESTIONSET);

                                break;

                            // Reached after reject, hold and closing saves.
                            case kNEXT_ACTION_GOBACK:
                                cApplicationData.ShowToast(getApplicationContext(), R.string.updatetask_save_successful);
                                setResult(Activity.RESULT_OK);
                                finish();

                                break;

                            case kNEXT_ACTION_SAVE_ON_SYNC_FINISHED:
                                // The assignment is intended: the flag records whether a sync is
                                // running. When it is, the UI stays locked and onSyncComplete
                                // restarts the save; otherwise the save restarts at once.
                                if (mblnResumeSaveAfterSync = cSyncAdaptor.getIsSyncRunning()) {
                                    ShowActivityIndicatorAndLockUI(kBKG_FILL_VALIDATEANDSAVE, true, "Validating");
                                } else {
                                    StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
                                }

                                break;

                            case kNEXT_ACTION_REJECT_ON_SYNC_FINISHED:
                                // Same assign-and-test pattern for reject.
                                if (mblnResumeRejectAfterSync = cSyncAdaptor.getIsSyncRunning()) {
                                    ShowActivityIndicatorAndLockUI(kBKG_REJECT, true, "Rejecting Task");
                                } else {
                                    StartBackgroundTask(kBKG_REJECT, "Rejecting Task");
                                }

                                break;

                            case kNEXT_ACTION_UPDATE_KEY_SEAL:
                                Intent intRequestSpecialReasons = new Intent(getApplicationContext(), FrmKeyRingListActivity.class);
                                // The key seal screen gets the job id and is told to ask for a
                                // skip reason.
                                intRequestSpecialReasons.putExtra(getString(R.string.jobId), moSelectedTaskItem.Id.toString());
                                intRequestSpecialReasons.putExtra(getString(R.string.askForSkipReason), true);
                                startActivityForResult(intRequestSpecialReasons, kACTIVITY_KEYSEALUPDATE);

                                break;

                            case kNEXT_ACTION_HOLD_ON_SYNC_FINISHED:
                                // Same assign-and-test pattern for hold.
                                if (mblnResumeHoldAfterSync = cSyncAdaptor.getIsSyncRunning()) {
                                    ShowActivityIndicatorAndLockUI(kBKG_HOLD, true, "Holding Task");
                                } else {
                                    StartBackgroundTask(kBKG_HOLD, "Holding Task");
                                }

                                break;

                            default:
                                break;
                        }
                    } else {
                        // The proof-of-presence and geofence messages open dialogs instead of
                        // toasts. The different-location message is still toasted and also opens
                        // the dialog.
                        if (!TextUtils.isEmpty(ErrorMessage) && !ErrorMessage.equals(getString(R.string.pop_message)) && !ErrorMessage.equals(getString(R.string.geofence_message))) {
                            cApplicationData.ShowToast(this, ErrorMessage);
                        }

                        // A null ErrorMessage throws here, and the outer catch logs it.
                        if (ErrorMessage.equals(getString(R.string.pop_message)) || ErrorMessage.equals(getString(R.string.pop_diff_loc_message))) {
                            mShowProofOfPresenceDialog();
                        } else if (ErrorMessage.equals(getString(R.string.geofence_message))) {
                            // The geofence retry always runs validate-and-save; only that action
                            // produces the geofence message.
                            mShowLocationRefreshPopOver(kBKG_FILL_VALIDATEANDSAVE);
                        } else {
                            // Other failures refresh from the current selection and put the typed
                            // notes back in the box.
                            mFindNextSelectedStatus();
                            mUpdateNextStatusButton();
                            mUpdateStatusSpinnerSelected();

                            txtStatusInfo.setText(moSelectedTaskItem.StatusInfo);
                            txtStatusInfo.setHint(moSelectedTaskItem.StatusInfo);
                        }
                    }

                    break;
                }

                case kACTION_LOG_TAG_ISSUE: {
                    if (blnSuccess) {
                        // A logged tag issue continues straight into validate-and-save, which may
                        // now pass proof of presence.
                        StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
                    } else {
                        if (!TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), ErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }

                        mResetTask();
                    }

                    break;
                }

                // kACTION_TAG_SCANNING is an inherited code. An accepted scan continues with
                // validate-and-save, the same as a tag issue.
                case kACTION_TAG_SCANNING: {
                    if (blnSuccess) {
                        StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
                    } else {
                        // No message, or a message that the scan log was saved, ends quietly
                        // without resetting the selection.
                        if (TextUtils.isEmpty(ScanErrorMessage) || ScanErrorMessage.contains("Scan audit log saved")) {
                            break;
                        }

                        if (!TextUtils.isEmpty(ScanErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), ScanErrorMessage);
                        } else if (!TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), ErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }

                        // The selection goes back to the job's stored status after a failed scan.
                        mResetTask();
                    }

                    break;
                }

                default:
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);

                    break;
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "BackgroundTaskResult()", this, ex);
        }
    }

    /**
     * Toggles this layout's progress overlay and its caption on the UI thread, then lets the base
     * class lock or unlock as well.
     */
    @Override
    public void ShowActivityIndicatorAndLockUI(final int intAction, final boolean blnLock, final String strMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final LinearLayout myView = (LinearLayout) findViewById(R.id.activity_indicator);
                    TextView actionDescription = (TextView) findViewById(R.id.progressTitle);
                    actionDescription.setText(strMessage);

                    if (blnLock) {
                        myView.setVisibility(View.VISIBLE);
                    } else {
                        myView.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) { }
            }
        });

        super.ShowActivityIndicatorAndLockUI(intAction, blnLock, strMessage);
    }

    /**
     * Returns from the keyring picker opened by mShowKeyringsNotRequiredPrompt and runs the
     * matching action at once, without a GPS request. Codes other than 1 and 4 reload the job.
     */
    @Override
    public void KeyRingsSelected(int intAction) {
        switch (intAction) {
            case kBKG_FILL_VALIDATEANDSAVE:
                StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
                break;

            case kBKG_HOLD:
                StartBackgroundTask(kBKG_HOLD, "Validating");
                break;

            default:
                StartBackgroundTask(kBKG_INIT_UPDATETASK, "Validating");
                break;
        }
    }

    /**
     * A sync that changed the open job closes this screen. A reassigned or deleted job finishes
     * with a toast; an updated job restarts with the same intent so it reloads fresh data.
     * Otherwise one deferred save, reject or hold is resumed, checked in that order.
     */
    @Override
    public void onSyncComplete(final cSyncUpdateResult oResult) {
        try {
            if (oResult != null && (oResult.OpenTaskUpdated || oResult.OpenTaskDeleted || oResult.OpenTaskReassigned)) {
                if (oResult.OpenTaskReassigned || oResult.OpenTaskDeleted) {
                    // finish is called before the toast is posted; the toast uses the application
                    // context, so it is still shown after this activity is gone.
                    finish();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (oResult.OpenTaskReassigned) {
                                    cApplicationData.ShowToast(FrmUpdateTaskActivity.this.getApplicationContext(), R.string.taskalert_openjob_reassigned);
                                } else if (oResult.OpenTaskDeleted) {
                                    cApplicationData.ShowToast(FrmUpdateTaskActivity.this.getApplicationContext(), R.string.taskalert_openjob_deleted);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } else {
                    finish();
                    // Relaunching with the same intent keeps the scanned-location extra.
                    startActivity(getIntent());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cApplicationData.ShowToast(FrmUpdateTaskActivity.this.getApplicationContext(), R.string.updatetask_page_job_updated);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            } else if (mblnResumeSaveAfterSync) {
                // Each flag is cleared before its action restarts, so a later sync does not run it
                // twice.
                mblnResumeSaveAfterSync = false;
                StartBackgroundTask(kBKG_FILL_VALIDATEANDSAVE, "Validating");
            } else if (mblnResumeRejectAfterSync) {
                mblnResumeRejectAfterSync = false;
                StartBackgroundTask(kBKG_REJECT, "Rejecting Task");
            } else if (mblnResumeHoldAfterSync) {
                mblnResumeHoldAfterSync = false;
                StartBackgroundTask(kBKG_HOLD, "Holding Task");
            }
        } catch (Exception oEx) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onSyncComplete", this, oEx);
        }

    }

    @Override
    public boolean AllowSyncProcessDownload() {
        return true;
    }

    /**
     * Nothing happens when the spinner loses its selection; the last selected status stays in
     * effect.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
