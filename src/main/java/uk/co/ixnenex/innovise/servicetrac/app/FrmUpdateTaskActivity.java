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

public class FrmUpdateTaskActivity extends aFrmNfcActivity implements AdapterView.OnItemSelectedListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener, MultiSelectionSpinner.iKeyRingsSelectedistener
{

	@SuppressWarnings("unused")
	private static final String TAG = "FrmUpdateTaskActivity";

	public static final String TASK_DETAILS = "taskdetails";
	private static final int kACTIVITY_SESSIONHOME = 100;
	private static final int kACTIVITY_QUESTIONSET = 101;
	private static final int kACTIVITY_REPORTS = 102;
	private static final int kACTION_LOG_TAG_ISSUE = 20;
	private static final int kACTIVITY_KEYSEALUPDATE = 400;
	private static final int kACTIVITY_ABOUT = 300;
	protected static final int kREQUEST_GPS_SETTINGS = 1002;
	private static final int kACTIVITY_KEYRING_LIST = 503;

	/**
	 * These ids are compared only against moCustomAlert_Tag. Sharing the value 101 with
	 * kACTIVITY_QUESTIONSET does not clash with request codes.
	 */
	private static final int kPOPOVER_NO_STATUSES = 101;
	private static final int kPOPOVER_INVALID_STATUS = 102;

	public static final int kACTION_LOCATION_NOTE = 103;

	// Next actions
	private static final int kNEXT_ACTION_STAYHERE = 0;
	private static final int kNEXT_ACTION_SESSIONHOME = 1;
	private static final int kNEXT_ACTION_QUESTIONSET = 2;
	private static final int kNEXT_ACTION_GOBACK = 3;
	private static final int kNEXT_ACTION_SAVE_ON_SYNC_FINISHED = 4;
	private static final int kNEXT_ACTION_REJECT_ON_SYNC_FINISHED = 5;
	private static final int kNEXT_ACTION_UPDATE_KEY_SEAL = 6;
	private static final int kNEXT_ACTION_HOLD_ON_SYNC_FINISHED = 7;

	// Background tasks
	public static final int kBKG_INIT_UPDATETASK = 0;
	public static final int kBKG_FILL_VALIDATEANDSAVE = 1;
	public static final int kBKG_RESUME_AUDIT_SESSION = 2;
	public static final int kBKG_REJECT = 3;
	public static final int kBKG_HOLD = 4;

	// Misc
	private static final String kDIALOG_PROOF_OF_PRESENCE = "ProofOfPresenceDialog";
	private static final String kDIALOG_TAG_ISSUE = "TagIssueDialog";

	/**
	 * The spinner shows each entry by toString, so this makes it list status names.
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

	TextView lblSectionTitleId;

	private ArrayList<cStatus_SpinnerWrapper> mStatusList; // For Site Task Statuses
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
	private MultiSelectionSpinner multiKeyringsSpinner;

	private LinearLayout layoutStart;
	private TextView txtMandatoryStatusInfo;
	private EditText txtStatusInfo;
	private cTaskItem moSelectedTaskItem;
	private cStatus_SpinnerWrapper moSelectedStatus;
	private cStatus_SpinnerWrapper moNextStatus;
	private ArrayList<cKeyRing_SpinnerWrapper> moSelectedKeyRings;
	private cSite moScannedLocation;
	private UUID mstrConfLocId;
	private int mintNextAction;
	private String mstrServAppointQuestionSetId;
	private String mstrServAppointLocationId;
	private String mstrServAppointTeamId;
	private String mstrTagIssueValue;

	private ArrayAdapter<cKeyRing_SpinnerWrapper> keysDataAdapter;
	private String ErrorMessage;
	private Dialog moCustomAlert;
	private int moCustomAlert_Tag;
	private Dialog moOperatorInfoAlert;
	private cProofOfPresenceDialogFragment moPopAlert;
	private boolean mblnIsResumeSession = false;
	private boolean mblnIsResumeSessionGotoResults = false;
	private Location moLocation = null;
	private boolean mblnResumeSaveAfterSync = false;
	private boolean mblnResumeRejectAfterSync = false;
	private boolean mblnResumeHoldAfterSync = false;
	private boolean mblnSkipLoadOnActivityResume = false;
	private UUID mAccessDeniedQsId = null;
	private boolean skipRequestGpsRefresh = false;
	boolean mblnNextTapped = false;

	View.OnClickListener CustomAlert_PostitiveButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// Ignores repeated taps so the dialog cannot trigger its action twice.
				if (FrmUpdateTaskActivity.this.alreadyTapped())
				{
					return;
				}

				FrmUpdateTaskActivity.this.moCustomAlert.dismiss();

				// With no statuses to choose, either button leaves the screen.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // GPS capture is switched on in the base activity only when the web service is at version
	    // 15.02 or above and the capture setting is on. The same two-part check gates every
	    // requestLocation call below.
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
			viewStatusTitle = (View) findViewById(R.id.updatetask_viewStatusTitle);
			spStatus = (Spinner) findViewById(R.id.updatetask_spStatus);
			btnNextStatus = (Button) findViewById(R.id.updatetask_btnNextStatus);
			layoutKeys = (LinearLayout) findViewById(R.id.updatetask_lytKeys);
			multiKeyringsSpinner = (MultiSelectionSpinner) findViewById(R.id.spn_items);

	        this.mSetupSectionTitle();
	        
	        mStatusList = new ArrayList<cStatus_SpinnerWrapper>();
			mKeyRingItems = new ArrayList<cKeyRing_SpinnerWrapper>();

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(FrmUpdateTaskActivity.this);

			if (cApplicationData.IsEmptyUUID(oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskId))
			{
				finish();
			}

			// A saved session that already has a task means the screen opens as a resume and goes
			// on to results.
			if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && 
				!cApplicationData.IsEmptyUUID(oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskId))
			{
				mblnIsResumeSession = true;
				mblnIsResumeSessionGotoResults = true;
			}

			// Prepare the dialog box for later
			moCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
			moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			moCustomAlert.setContentView(R.layout.custom_alert);
			moCustomAlert.setCancelable(true);
			moCustomAlert.setCanceledOnTouchOutside(true);

			// A malformed id makes UUID.fromString throw. The outer catch logs that, and the rest
			// of onCreate is then skipped.
			if (getIntent().hasExtra("scanned_location_id") && getIntent().getStringExtra("scanned_location_id") != null)
			{
				this.moScannedLocation = cSite.Load(UUID.fromString(getIntent().getStringExtra("scanned_location_id")), getApplicationContext());
			}

			// Must be null before the init task starts, because that task fills the selected task
			// item.
			moSelectedTaskItem = null;
			this.StartBackgroundTask(kBKG_INIT_UPDATETASK, "Resuming Task");

			// These two settings let the status info box wrap onto any number of lines instead of
			// scrolling sideways.
			this.txtStatusInfo.setHorizontallyScrolling(false);
			this.txtStatusInfo.setMaxLines(Integer.MAX_VALUE);

			this.txtStatusInfo.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// The event is null for soft keyboard actions, so the Done action is checked
					// apart from the Enter key.
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
					{
						try
						{
							Log_Debug(TAG, "onEditorAction - " + FrmUpdateTaskActivity.this.txtStatusInfo.getText());

							// Blank text is neither stored nor consumed. Returning false leaves
							// the default editor handling in place.
							if (!FrmUpdateTaskActivity.this.txtStatusInfo.getText().toString().trim().isEmpty())
							{
								FrmUpdateTaskActivity.this.hideKeyboard();
								// Stored trimmed, so leading and trailing spaces never reach the
								// task item.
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

			spStatus.setOnItemSelectedListener(this);
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, oException);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent oResultData)
	{
		// Cleared before any result is handled, so a returning child activity never sends a
		// resumed session straight back to results.
		mblnIsResumeSessionGotoResults = false;
		
		super.onActivityResult(requestCode, resultCode, oResultData);

		Intent oIntent;

		try
		{
			if (resultCode == RESULT_OK)
			{
				if (requestCode == kACTIVITY_SESSIONHOME)
				{
					// Only these mapped statuses need a keyring choice. Any other status goes
					// straight on to location capture or validation.
					if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED)
					{
						// Prompts only when the location has keyrings but the user picked none, or
						// picked just the single "no keyrings required" entry. Returning here
						// stops the save until the prompt is answered.
						if (this.mKeyRingItems != null && this.mKeyRingItems.size() > 0 && (this.multiKeyringsSpinner.getSelectedItems().size() == 0 ||
							(this.multiKeyringsSpinner.getSelectedItems().size() == 1 && ((cKeyRing_SpinnerWrapper) this.multiKeyringsSpinner.getSelectedItems().get(0)).Name.equals(getResources().getString(R.string.nokeyringsrequired)))))
						{
							this.mShowKeyringsNotRequiredPrompt(kNEXT_ACTION_SESSIONHOME);
							return;
						}
					}
					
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
					// The question set asked to load the access-denied set. The flag stops
					// onResume from re-registering the sync listener while that load runs.
					if (oResultData != null && oResultData.getBooleanExtra("query_accessdeniedqs", false))
					{
						// One-shot flag. onResume always resets it in its finally block.
						this.mblnSkipLoadOnActivityResume = true;
						
						this.LoadAccessDeniedQs();
					}
					else
					{
						oIntent = new Intent(FrmUpdateTaskActivity.this, FrmAuditReportsActivity.class);
						this.startActivityForResult(oIntent, kACTIVITY_REPORTS);
					}
				} else if (requestCode == kACTIVITY_KEYSEALUPDATE)
				{
					cApplicationData.ShowToast(FrmUpdateTaskActivity.this, "Keyrings Successfully Updated");

					this.setResult(RESULT_OK);
					this.finish();
				} else if (requestCode == kACTIVITY_REPORTS)
				{
					// Same keyring check as after the session home result, so returning from
					// reports goes through the same gate before saving.
					if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE ||
						moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED)
					{
						// Resumes with kNEXT_ACTION_SESSIONHOME, the same next action as after the
						// session home result.
						if (this.mKeyRingItems != null && this.mKeyRingItems.size() > 0 && (this.multiKeyringsSpinner.getSelectedItems().size() == 0 ||
							(this.multiKeyringsSpinner.getSelectedItems().size() == 1 && ((cKeyRing_SpinnerWrapper) this.multiKeyringsSpinner.getSelectedItems().get(0)).Name.equals(getResources().getString(R.string.nokeyringsrequired)))))
						{
							this.mShowKeyringsNotRequiredPrompt(kNEXT_ACTION_SESSIONHOME);
							return;
						} 
					}
					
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
				if (requestCode == kACTIVITY_SESSIONHOME || requestCode == kACTIVITY_QUESTIONSET)
				{
					// If we just did a High priority task, we need to resume the session
					cAuditSessionWrapper oCurrentSession = cApplicationData.sharedApplicationData(FrmUpdateTaskActivity.this).getCurrentAuditSession(getApplicationContext());

					// Only an open, saved, high-priority session is resumed here. Any other cancel
					// closes this screen with RESULT_CANCELED.
					if (oCurrentSession.isSaved() && oCurrentSession.isTaskOpen() && oCurrentSession.IsHighPriority)
					{
						this.mblnIsResumeSession = true;

						// Cleared before the init task runs, so the task item is reloaded from the
						// session rather than reused.
						moSelectedTaskItem = null;
						this.StartBackgroundTask(kBKG_INIT_UPDATETASK, "Resuming Task");
					} else
					{
						this.setResult(RESULT_CANCELED);
						this.finish();
					}
				} else if (requestCode == kACTIVITY_KEYSEALUPDATE)
				{
					// A skipped keyring seal update still returns RESULT_OK, the same as a
					// completed one.
					cApplicationData.ShowToast(FrmUpdateTaskActivity.this, "Skipped Keyring Seals Update");

					this.setResult(RESULT_OK);
					this.finish();
				} else if (requestCode == kACTIVITY_REPORTS)
				{
					cApplicationData oApplicationData = cApplicationData.sharedApplicationData(FrmUpdateTaskActivity.this);

					// Marks a resume only when a saved session still holds a non-empty task id.
					// The task is reloaded either way.
					if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && 
						!cApplicationData.IsEmptyUUID(oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskId))
					{
						this.mblnIsResumeSession = true;
					}

					moSelectedTaskItem = null;
					this.StartBackgroundTask(kBKG_INIT_UPDATETASK, "Resuming Task");
				} else if (requestCode == kREQUEST_GPS_SETTINGS)
				{
					if ((cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())) == true)
					{
						this
							.requestLocation(kNEXT_ACTION_SESSIONHOME);
					}
				} else if (requestCode == 2002)
				{
					mResetTask();
				}
			}
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, oException);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try
		{
			// The sync listener is registered here and removed in onPause, so sync events only
			// reach the screen while it is in front.
			if (!this.mblnSkipLoadOnActivityResume)
			{
				cSyncAdaptor.setOnSyncEventListener(this);
			}
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, oException);
		} finally
		{
			this.mblnSkipLoadOnActivityResume = false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		try
		{
			cSyncAdaptor.removeOnSyncEventListener(this);
		} catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, oException);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.frm_updatetask, menu);
			
			MenuItem oHPMenuItem = menu.findItem(R.id.action_hptask);
			// The high-priority icon follows ShowHPicon each time the menu is built.
			oHPMenuItem.setVisible(this.ShowHPicon);
			
			MenuItem oInfoMenuItem = menu.findItem(R.id.action_info);
			oInfoMenuItem.setVisible(true);
	
			MenuItem oKeysMenuItem = menu.findItem(R.id.action_keys_management);
			
			// Key management shows only for helpdesk key users when the keyrings option is
			// enabled.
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

			// Returning false means the menu is not shown.
			return false;
		}
	}
}
