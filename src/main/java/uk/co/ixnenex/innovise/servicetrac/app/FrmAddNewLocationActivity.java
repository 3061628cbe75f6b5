/*
 * Runs a screen that creates a child location under a parent or edits an existing one, and
 * attaches, replaces or removes its scanned tag. onCreate reads the team id and either a location
 * id (edit) or a parent id (add) from the launch extras, then starts background actions. Each
 * action code is handled twice: BackgroundTaskDoWork loads, builds or saves the cLocation and cTag
 * objects held in fields, and BackgroundTaskResult updates the views or opens the next screen.
 * Tags arrive from an NFC intent or from the scanner screen's result. A tag is only changed in
 * memory until the location is saved.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.math.BigDecimal;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTagItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * Fields hold the loaded location, its tag and the last scan between the work and result halves of
 * each background action, so these fields are the state the two overrides share.
 */
public class FrmAddNewLocationActivity extends aFrmNfcActivity {
	private TextView lblBreabcrumb;
	private EditText txtName;
	private EditText txtNotes;
	private EditText txtLatitude;
	private EditText txtLongitude;
	private Button btnAddSchedule;
	private ImageButton btnAddTag;
	private ImageButton btnDeleteTag;
	private TextView txtScanBtnLabel;
	private EditText txtTag;
	private TextView txtNfcHint;
	
	private cTeam moTeam; // used to decide whether to turn on or off "Create Audit Schedule" Button
	private cLocation moLocation;
	private cTag moLocationTag = null;  // used to store the tag used/created for moLocation
	private cTag moReleasedTag = null;  // stored tag deleted from moLocation, saved as spare when the location is saved
	/**
	 * True when the location was built in memory from a parent and has not been saved yet. The
	 * save branch uses it to choose between inserting and comparing with the stored copy.
	 */
	private boolean mblnIsNew;
	/**
	 * Set by onNewIntent for NFC reads and cleared for scanner results. Together with mblnIsQRCode
	 * it picks the tag Type: NFC, else QR, else BARCODE.
	 */
	private boolean mblnIsNFC = false;
	private boolean mblnIsQRCode = false;
	/**
	 * Message shown after a failed load, save or validation. The tag add action reports through
	 * ErrorMessage and mstrAlreadyInUse instead.
	 */
	private String mstrErrorMessage;
	/**
	 * Hex form of the NFC tag id; null after a scanner result, so the tag lookup then falls back
	 * to the payload.
	 */
	private String mstrScannedTagID;
	private String mstrScannedTagPayload;
	/**
	 * Name of the location or user that already owns a scanned tag. When it is non-empty, the tag
	 * add result shows the "already on location" toast with this name instead of ErrorMessage.
	 */
	private String mstrAlreadyInUse;
	private String ErrorMessage;
	
	/**
	 * The three ids below come from the launch extras. A location id means edit, a parent id
	 * without one means add, and the team id is always required.
	 */
	private UUID moParentLocationId;
	private UUID moLocationId;
	private UUID moTeamId;
	
	public static final String kINTENT_PARENT = "parent";
	public static final String kINTENT_TEAM = "team";
	public static final String kINTENT_LOCATION = "location";
	
	private static final String TAG = "FrmAddNewLocActvty";
	/**
	 * Action codes given to StartBackgroundTask; BackgroundTaskDoWork and BackgroundTaskResult
	 * branch on the same values.
	 */
	private static final int kBKG_LOAD_TEAM = 100;
	private static final int kBKG_LOAD_LOCATION = 105;
	private static final int kBKG_SAVE_AND_GOTO_ADD_TAG = 130;
	private static final int kBKG_SAVE_AND_GOTO_ADD_ALS = 140;
	/**
	 * Request codes for startActivityForResult; onActivityResult only reacts to kACTIVITY_TAGS and
	 * ACTIVITY_SCAN among these.
	 */
	private static final int kACTIVITY_SCHEDULE = 101;
	private static final int kACTIVITY_TAGS = 102;

	// ADD TAG SCAN BUTTON
	private static final int kBACKGROUND_TASK_ACTION_DELETE_TAG = 10;
	private static final int kBACKGROUND_TASK_ACTION_ADD_TAG = 20;
	private static final int ACTIVITY_SCAN = 200;
	private static final int kBKG_SAVE_LOCATION = 120;
	private static final int kBKG_GET_GPS_LOCATION = 110;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			cApplicationData goApplicationData = cApplicationData.sharedApplicationData(this);
			// The flag passed to the base class is true only when the web service version check,
			// the GPS capture setting and the user's proof-of-presence setting all hold.
			super.onCreate(savedInstanceState,
						   (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()) && goApplicationData.getIsUserProofOfPresence()));
			setContentView(R.layout.activity_newlocation);

			lblBreabcrumb = (TextView) findViewById(R.id.newloc_lblBreadcrumb);
			txtName = (EditText) findViewById(R.id.newloc_txtName);
			txtNotes = (EditText) findViewById(R.id.newloc_txtNotes);
			txtLatitude = (EditText) findViewById(R.id.newloc_txtLatitude);
			txtLongitude = (EditText) findViewById(R.id.newloc_txtLongitude);
			btnAddSchedule = (Button) findViewById(R.id.newloc_btnAddSchedule);
			btnAddTag = (ImageButton) findViewById(R.id.newloc_imgbtnScan);
			btnDeleteTag = (ImageButton) findViewById(R.id.newloc_imgbtnDeleteTag);
			txtScanBtnLabel = (TextView) findViewById(R.id.newloc_lblTag);
			txtTag = (EditText) findViewById(R.id.newloc_txtTag);
			txtNfcHint = (TextView) findViewById(R.id.pop_txtmessage);
			
			// Stays disabled until the team has loaded and turns out to be an audit team.
			btnAddSchedule.setEnabled(false);
			btnAddTag.setEnabled(goApplicationData.getIsEditingTagsAllowed());
			btnDeleteTag.setEnabled(goApplicationData.getIsEditingTagsAllowed());

			btnDeleteTag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The delete only clears the tag in memory; nothing is written until the
						// location is saved.
						StartBackgroundTask(kBACKGROUND_TASK_ACTION_DELETE_TAG, "Deleting Tag");
					} catch (Exception oException) {
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnAddTag_click()", getApplicationContext(), oException);
					}
				}
			});

			
			
			// ADD TAG SCAN BUTTON
			btnAddTag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The scanner only opens once the location has loaded and has no tag, so a
						// tag can never be replaced without first deleting the old one.
						if (moLocation != null) {
							if (cApplicationData.IsEmptyUUID(moLocation.Tag)) {
								Intent intent = new Intent(FrmAddNewLocationActivity.this, FrmScanTagActivity.class);
								startActivityForResult(intent, ACTIVITY_SCAN);
							}
						}
					} catch (Exception oException) {
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnAddTag_click()", getApplicationContext(), oException);
					}
				}
			});
			
			
			Bundle goExtras = getIntent().getExtras();
			if (goExtras != null) {
				if (goExtras.containsKey(kINTENT_PARENT)) {
					// UUID.fromString throws on a malformed id; the outer catch then only logs it,
					// and the activity stays open without a location.
					moParentLocationId = UUID.fromString(goExtras.getString(kINTENT_PARENT));
				} else {
					moParentLocationId = null;
				}
				if (goExtras.containsKey(kINTENT_TEAM)) {
					moTeamId = UUID.fromString(goExtras.getString(kINTENT_TEAM));
				} else {
					moTeamId = null;
				}
				if (goExtras.containsKey(kINTENT_LOCATION)) {
					moLocationId = UUID.fromString(goExtras.getString(kINTENT_LOCATION));
				} else {
					moLocationId = null;
				}
				// An add needs a parent and an edit needs a location, and both need a team.
				// Anything less ends the screen with RESULT_CANCELED before any loading starts.
				if ((moLocationId == null && moParentLocationId == null) || moTeamId == null) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					// When schedules may be edited, the team loads first and its result handler
					// then starts the location load. Otherwise the location loads directly.
					if (this.getApplicationData().getIsAddingEditingSchedulesAllowed()) {
						StartBackgroundTask(kBKG_LOAD_TEAM, "Loading Team");
					} else if (moLocation == null) {
						StartBackgroundTask(kBKG_LOAD_LOCATION, "Loading Location");
					}
					mSetupActionBar();
				}
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, oException);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int intRequestCode, int intResultCode, Intent oIntent) {
		super.onActivityResult(intRequestCode, intResultCode, oIntent);
		
		try {
			if (intResultCode == RESULT_OK) {
				switch (intRequestCode) {
				case ACTIVITY_SCAN:
					if (oIntent != null) {
						// The scanner returns its text under "contents". The tag id is cleared so
						// the lookup in the add action uses this payload.
						if (oIntent.hasExtra("contents")) {
							mstrScannedTagID = null;
							mstrScannedTagPayload = oIntent.getStringExtra("contents");
							mblnIsNFC = false;
							mblnIsQRCode = oIntent.getBooleanExtra("isqrcode", false);
							StartBackgroundTask(kBACKGROUND_TASK_ACTION_ADD_TAG, "Adding Tag");
						} else {
							cApplicationData.ShowToast(this, getString(R.string.error_scanning));
						}
					}
					break;
				}
			} else {
				// Returning from kREQUEST_GPS_SETTINGS with any result other than RESULT_OK retries
				// the GPS request.
				if (intRequestCode == kREQUEST_GPS_SETTINGS) {
					requestLocation(kBKG_GET_GPS_LOCATION);
				} else if (intRequestCode == kACTIVITY_TAGS) {
					// Reached when the tag editor returns with any result other than RESULT_OK.
					// The location is reloaded so tag changes made there appear here.
					StartBackgroundTask(kBKG_LOAD_LOCATION, "Loading Location");
					mSetupActionBar();
				}
			}
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, oException);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater oMenuInflater = getMenuInflater();
			oMenuInflater.inflate(R.menu.frm_about, menu);
			MenuItem oMenuItem_HPTask = menu.findItem(R.id.action_hptask);
			// ShowHPicon is applied both here and in onPrepareOptionsMenu, so the icon follows its
			// current value each time the menu is prepared.
			oMenuItem_HPTask.setVisible(ShowHPicon);
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, oException);
		}
		return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	try {
			MenuItem oMenuItem_HPTask = menu.findItem(R.id.action_hptask);
			oMenuItem_HPTask.setVisible(ShowHPicon);
    		return super.onPrepareOptionsMenu(menu);
    	} catch (Exception oException) {
    		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, oException);
    		return false;
    	}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem oMenuItem) {
		try {
			int goItemId = oMenuItem.getItemId();
			// Home cancels without saving; the call still falls through to the base class handler
			// below.
			if (goItemId == android.R.id.home) {
				setResult(RESULT_CANCELED);
				finish();
			}
			else if (goItemId == R.id.action_hptask) {
				gotoHelpdeskHighPriority();
			}
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, oException);
		}
		return super.onOptionsItemSelected(oMenuItem);
	}
	
	@Override
	public void locationFound(boolean blnSuccess, Location oLocation, int intAction) {
		super.locationFound(blnSuccess, oLocation, intAction);
		if (blnSuccess) {
			// Only answers the GPS request started by this screen. The coordinates go into
			// moLocation, and mSetupUI copies them into the latitude and longitude fields.
			if (intAction == kBKG_GET_GPS_LOCATION && oLocation != null) {
				try {
					// new BigDecimal(double) keeps the full binary value, so 0.1 becomes a long
					// decimal expansion. It also makes mIsDifferent see a change whenever the
					// stored value has a different scale.
					moLocation.Lat = new BigDecimal(oLocation.getLatitude());
					moLocation.Long = new BigDecimal(oLocation.getLongitude());
					mSetupUI();
				} catch (Exception oException) {
					cApplicationData.LogExceptionInGoogleAnalytics(TAG, "locationFound()", this, oException);
				}
			}
		}
	}
	
	public void btnGPS_click(View oView) {
		try {
			requestLocation(kBKG_GET_GPS_LOCATION);
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnGPS_click()", this, oException);
		}
	}
	
	public void btnAddSchedule_click(View oView) {
		try {
			mSaveAndContinue(kBKG_SAVE_AND_GOTO_ADD_ALS);
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnAddSchedule_click()", this, oException);
		}
	}
	
	public void btnSaveLocation_click(View oView) {
		try {
			mSaveAndContinue(kBKG_SAVE_LOCATION);
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnSaveLocation_click()", this, oException);
		}
	}
	
	private void mSaveAndContinue(int intNextAction) {
		// Only the name and notes are copied from the form. Latitude and longitude reach
		// moLocation only through locationFound.
		moLocation.Name = txtName.getText().toString();
		moLocation.Devicenote = txtNotes.getText().toString();

		if (mValidateUserInput()) {
			StartBackgroundTask(intNextAction, "Validating Input Data");
		} else {
			cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
		}
	}
	
	private void mSetupActionBar() {
		ActionBar oActionBar = getSupportActionBar();
        oActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		oActionBar.setDisplayHomeAsUpEnabled(true);
		oActionBar.setDisplayUseLogoEnabled(true);
		
		// An edit title is used whenever a location id came in or was set by a first save, and an
		// add title otherwise.
		if (!cApplicationData.IsEmptyUUID(moLocationId)) {
			oActionBar.setTitle(getString(R.string.edit_location));
		} else {
			oActionBar.setTitle(getString(R.string.add_location));
		}
	}

	private void mSetupUI() {
		if (moLocation != null) {
			// A location without a local id, such as one whose load failed, leaves the form as it
			// is. Empty values below also never clear text already in a field.
			if (!cApplicationData.IsEmptyUUID(moLocation.getLocalId())) {
				if (!TextUtils.isEmpty(moLocation.Path)) {
					lblBreabcrumb.setText(moLocation.Path);
				}
				if (!TextUtils.isEmpty(moLocation.Name)) {
					txtName.setText(moLocation.Name);
				}
				if (!TextUtils.isEmpty(moLocation.Devicenote)) {
					txtNotes.setText(moLocation.Devicenote);
				}
				if (moLocation.Lat != null) {
					txtLatitude.setText(String.valueOf(moLocation.Lat));
				}
				if (moLocation.Long != null) {
					txtLongitude.setText(moLocation.Long.toString());
				}
				mSetupTagUI();
			}
		}
	}
	
	private void mSetupTagUI() {
		// With a tag, only the delete button shows, plus the tag's scancode if its cTag object is
		// held. Without one, the add button and the NFC hint show and the tag text is cleared.
		if (!cApplicationData.IsEmptyUUID(moLocation.Tag)) {
			try {
				txtScanBtnLabel.setText("Delete Tag");
				btnAddTag.setVisibility(View.GONE);
				btnDeleteTag.setVisibility(View.VISIBLE);
				if (moLocationTag != null) {
					txtTag.setText(moLocationTag.Scancode);
					txtNfcHint.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "msetupUI", this, ex);
			}
		} else {
			txtScanBtnLabel.setText("Add Tag"); 
			btnAddTag.setVisibility(View.VISIBLE);
			txtNfcHint.setVisibility(View.VISIBLE);
			btnDeleteTag.setVisibility(View.GONE);
			txtTag.setText("");
		}
	}
	
	/**
	 * A non-empty name is the only rule. The message is left in mstrErrorMessage for the toast in
	 * mSaveAndContinue.
	 */
	private boolean mValidateUserInput() {
		if(TextUtils.isEmpty(moLocation.Name)) {
			mstrErrorMessage = getString(R.string.frmaddnewlocation_error_name);
			return false;
		}
		return true;
	}
	
	/**
	 * Null and "" count as equal, so a note that is null in the database and empty in the form is
	 * not a change.
	 */
	private boolean mIsDifferent(String strValueA, String strValueB) {
		if (TextUtils.isEmpty(strValueA) && TextUtils.isEmpty(strValueB)) {
			return false;
		} else if (TextUtils.isEmpty(strValueA) || TextUtils.isEmpty(strValueB)) {
			return true;
		} else {
			return !strValueA.equals(strValueB);
		}
	}
	
	/**
	 * Uses BigDecimal.equals, which also compares scale: 1.0 and 1.00 are reported as different.
	 */
	private boolean mIsDifferent(BigDecimal decValueA, BigDecimal decValueB) {
		if (decValueA == null && decValueB == null) {
			return false;
		} else if (decValueA == null || decValueB == null) {
			return true;
		} else {
			return !decValueA.equals(decValueB);
		}
	}
	
	/**
	 * Two nulls are equal, one null is a difference, and otherwise UUID.equals decides.
	 */
	private boolean mIsDifferent(UUID gidValueA, UUID gidValueB) {
		if (gidValueA == null && gidValueB != null) {
			return true;
		} else if (gidValueA != null && gidValueB == null) {
			return true;
		} else if (gidValueA == null) {
			return false;
		} else {
			return !gidValueA.equals(gidValueB);
		}
	}

	@Override
	public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {
		String strPath;
		
		try {

			if (intAction == kBACKGROUND_TASK_ACTION_DELETE_TAG) {

				// Fails, and the result shows the generic error toast, when there is no location,
				// no tag id, or no loaded cTag object for it.
				if ((this.moLocation != null) && (!cApplicationData.IsEmptyUUID(this.moLocation.Tag))) {
					if (this.moLocationTag != null) {
						// SET TAG'S LOCATION ID TO EMPTY GUID AND MARK THE TAG AS SPARE
						this.moLocationTag.Location = aDatabaseTable.kEMPTY_UUID;
						this.moLocationTag.Status = cTag.eStatusEnumerator.SPARE;
						this.moLocation.Tag = aDatabaseTable.kEMPTY_UUID;
						return true;
					}
				}
			}
			else if (intAction == kBACKGROUND_TASK_ACTION_ADD_TAG) {
				// At least one of the NFC id and the payload must be non-empty. Otherwise the else
				// branch picks an error message and the action falls through to return false.
				if (!TextUtils.isEmpty(mstrScannedTagID) || !TextUtils.isEmpty(mstrScannedTagPayload)) {
					// SEARCH FOR TAG
					cTag loScannedLocationTag = cTagItem.LoadTagByScancode(getApplicationContext(), mstrScannedTagID);
					if (loScannedLocationTag == null) {
						loScannedLocationTag = cTagItem.LoadTagByScancode(getApplicationContext(), mstrScannedTagPayload);
					}
					
					
					if (this.moLocation == null) {
						ErrorMessage = getString(R.string.frmscantag_nfc_location_not_selected);
								return false;
					}
					
					mstrAlreadyInUse = null;

					// When an existing location's tag was deleted and is still held in
					// moLocationTag, it is kept here before moLocationTag is replaced. The save
					// branch then writes it back as a spare.
					if (moReleasedTag == null && !mblnIsNew && moLocationTag != null && cApplicationData.IsEmptyUUID(this.moLocation.Tag)) {
						moReleasedTag = moLocationTag;
					}

					// TAG FOUND
					if (loScannedLocationTag != null) {

						// CHECK WHETHER THE TAG IS ALREADY ASSOCIATED WITH A LOCATION
						boolean isLocationAssociated = false;
						// A tag belongs to another location only if it has a non-empty Location
						// and is marked LOCATIONTAG. A spare tag with a leftover location id
						// passes.
						if ((loScannedLocationTag.Location != null) && (!loScannedLocationTag.Location.equals(aDatabaseTable.kEMPTY_UUID))) {
							if (loScannedLocationTag.Status == cTag.eStatusEnumerator.LOCATIONTAG) {
								isLocationAssociated = true;
							}
						}
						if (isLocationAssociated) {
							// SINCE ANOTHER LOCATION IS ASSOCIATED TAKE THE LOCATION NAME
							mstrAlreadyInUse = null;
							ErrorMessage = getString(R.string.frmscantag_nfc_location_has_tag);
							try {
								cLocation loExistingLocation = cLocation.Load(loScannedLocationTag.Location, getApplicationContext());
								if(loExistingLocation != null) {
									if(!TextUtils.isEmpty(loExistingLocation.Name)) {
										mstrAlreadyInUse = loExistingLocation.Name;
									}
								}
							} catch (Exception oException) {
								cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork SAVE - exising location", getApplicationContext(), oException);
								ErrorMessage += " " + oException.getLocalizedMessage();
							}
							return false;
						} else {
							// IF TAG IS NOT ALREADY ASSOCIATED WITH ANOTHER LOCATION
							boolean isUserAssociated = false;
							if ((loScannedLocationTag.User != null) && (!loScannedLocationTag.User.equals(aDatabaseTable.kEMPTY_UUID))) {
								if (loScannedLocationTag.Status == cTag.eStatusEnumerator.USERTAG) {
									isUserAssociated = true;
								}
							}
							if (isUserAssociated) {
								// IF ANOTHER USER IS ASSOCIATED, WARN USER
								mstrAlreadyInUse = "";
								ErrorMessage = getString(R.string.frmscantag_user_tag_scan);
								try {
									cSystemuser loExistingUser = cSystemuser.Load(loScannedLocationTag.User, getApplicationContext());
									if (loExistingUser != null) {
										if (!TextUtils.isEmpty(loExistingUser.Fullname)) {
											mstrAlreadyInUse = loExistingUser.Fullname;
										}
									}
								} catch (Exception oException) {
									cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork SAVE - exising user", getApplicationContext(),oException);
									ErrorMessage += " " + oException.getLocalizedMessage();
								}
								return false;
							} else {
								// TAG HAS BEEN FOUND, IS NOT ASSOCIATED AT ALL, E.G. SPARED
								// So associate it and treat as new
								loScannedLocationTag.Status = cTag.eStatusEnumerator.LOCATIONTAG;
								loScannedLocationTag.Location = this.moLocation.getLocationid();
								loScannedLocationTag.Statecode = cTag.eStatecodeEnumerator.ACTIVE;
								if (mblnIsNFC) {
									loScannedLocationTag.Type = cTag.eTypeEnumerator.NFC;
								} else {
									if (mblnIsQRCode) {
										loScannedLocationTag.Type = cTag.eTypeEnumerator.QR;
									} else {
										loScannedLocationTag.Type = cTag.eTypeEnumerator.BARCODE;
									}
								}
								
								// don't save this tag, it gets saved when the location is saved
							}
						}
						moLocation.Tag = loScannedLocationTag.getTagid();
						moLocationTag = loScannedLocationTag;
					}
					// TAG NOT FOUND
					else {
						// An unknown code becomes a new tag whose name and scancode are the NFC id
						// when present, else the payload.
						loScannedLocationTag = new cTag();
						if (!TextUtils.isEmpty(mstrScannedTagID)) {
							loScannedLocationTag.Scancode = mstrScannedTagID;
						} else {
							loScannedLocationTag.Scancode = mstrScannedTagPayload;
						}
						loScannedLocationTag.Name = loScannedLocationTag.Scancode;
						loScannedLocationTag.Status = cTag.eStatusEnumerator.LOCATIONTAG;
						loScannedLocationTag.Overriddencreatedon = cServerTime.Now(getApplicationContext());
						loScannedLocationTag.Location = this.moLocation.getLocationid();
						loScannedLocationTag.Statecode = cTag.eStatecodeEnumerator.ACTIVE;
						loScannedLocationTag.Statuscode = cTag.eStatuscodeEnumerator.ACTIVE;
						if (mblnIsNFC) {
							loScannedLocationTag.Type = cTag.eTypeEnumerator.NFC;
						} else {
							if (mblnIsQRCode) {
								loScannedLocationTag.Type = cTag.eTypeEnumerator.QR;
							} else {
								loScannedLocationTag.Type = cTag.eTypeEnumerator.BARCODE;
							}
						}
						moLocationTag = loScannedLocationTag;
						this.moLocation.Tag = moLocationTag.getTagid();
					} // NOT FOUND
					return true;
				}
				else {
					if (TextUtils.isEmpty(mstrScannedTagID) && TextUtils.isEmpty(mstrScannedTagPayload)) {
						// Reached only when both values are empty. An empty payload string gets
						// the "no contents" message, while a null payload (no scan text at all)
						// gets the barcode error string.
						if (mstrScannedTagPayload != null && mstrScannedTagPayload.trim().equals("")) {
							ErrorMessage = "Tag has no contents, pleasure try another tag.";
						} else {
							ErrorMessage = getString(R.string.scanloc_page_barcodeerrordesc);
						}
					}
				}
			}
			else if (intAction == kBKG_LOAD_TEAM && !cApplicationData.IsEmptyUUID(moTeamId)) {
				moTeam = cTeam.Load(moTeamId, getApplicationContext());
				return true;
			}
		
			else if(intAction == kBKG_LOAD_LOCATION || intAction == kBKG_LOAD_TEAM) {
				if (!cApplicationData.IsEmptyUUID(moLocationId)) {
					mblnIsNew = false;
					// Editing: the location must load with a local id. Its tag object is also
					// loaded so the tag UI can show its scancode.
					moLocation = cLocation.Load(moLocationId, getApplicationContext());
					if (moLocation != null && !cApplicationData.IsEmptyUUID(moLocation.getLocalId())) {
						if (!cApplicationData.IsEmptyUUID(moLocation.Tag)) {
							moLocationTag = cTag.Load(moLocation.Tag, getApplicationContext());
						}
						
						return true;
					} else {
						mstrErrorMessage = getString(R.string.frmaddnewlocation_loadlocation_failed);
					}
				} else if (!(cApplicationData.IsEmptyUUID(moParentLocationId) || cApplicationData.IsEmptyUUID(moTeamId))) {
					mblnIsNew = true;
					// Adding: the parent must exist. The new location is only built in memory here
					// and is inserted by the save branch.
					cLocation oParentLocation = cLocation.Load(moParentLocationId, getApplicationContext());
					if (oParentLocation != null && !cApplicationData.IsEmptyUUID(oParentLocation.getLocalId())) {
						moLocation = new cLocation();
						int intOrder = 0;
						Cursor oCursor = null;
						try {
							// Siblings are read in descending order, so the first row holds the
							// highest order. The new order is that value plus one, or 0 when the
							// parent has no children.
							oCursor = cDatabaseManager.getInstance().query("inno_location", null, "inno_parent=?", new String[] { moParentLocationId.toString() }, "inno_order desc", getApplicationContext());
							if (oCursor != null && oCursor.getCount() > 0) {
								if (oCursor.moveToFirst()) {
									cLocation oLoc = new cLocation(oCursor);
									intOrder = oLoc.Order + 1;
								}
							}
						}
						finally {
							if (oCursor != null) {
								oCursor.close();
							}
						}
						// The path segment is the order plus one, left-padded to four digits. With
						// a highest sibling order of 3, the order is 4 and the segment is "0005";
						// with no siblings it is "0001". Values of four or more digits are not
						// padded.
						String strOrder = String.valueOf(intOrder+1);
						if (strOrder.length() < 4) {
							strOrder = "0000".substring(strOrder.length()) + strOrder;
						}
						moLocation.Internalpath = oParentLocation.Internalpath + strOrder;
						moLocation.Order = intOrder;
						moLocation.Name = "";
						moLocation.Parent = moParentLocationId;
						// Only the parent path and separator are set here; the save branch
						// rebuilds the full path with the name.
						moLocation.Path = oParentLocation.Path + " > ";
						moLocation.Tag = aDatabaseTable.kEMPTY_UUID;
						moLocation.Statecode = cLocation.eStatecodeEnumerator.ACTIVE;
						
						// The owner is the parent's Ownerid, else its Owningteam, else the
						// screen's team id. The same id goes into both Ownerid and Owningteam.
						UUID oOwnerId = moTeamId;
						// attempt to inherit ownerid from parent
						if (!cApplicationData.IsEmptyUUID(oParentLocation.Ownerid)) {
							oOwnerId = oParentLocation.Ownerid;
						}
						else if (!cApplicationData.IsEmptyUUID(oParentLocation.Owningteam)) {
							oOwnerId = oParentLocation.Owningteam;
						}
						moLocation.Ownerid = oOwnerId;
						moLocation.Owningteam = oOwnerId;
						
						moLocation.Devicenote = null;
						moLocation.Lat = null;
						moLocation.Long = null;
						moLocation.Note = null;
						moLocation.ContactInformation = null;
						moLocation.Notetype = null;
						
						return true;
					} else {
						mstrErrorMessage = getString(R.string.frmaddnewlocation_loadlocation_failed);
					}
				} else {
					mstrErrorMessage = getString(R.string.frmaddnewlocation_loadlocation_failed2);
				}
			}
			
			else if (intAction == kBKG_SAVE_LOCATION || intAction == kBKG_SAVE_AND_GOTO_ADD_TAG || intAction == kBKG_SAVE_AND_GOTO_ADD_ALS) {
				
				if(moLocation != null && !cApplicationData.IsEmptyUUID(moLocation.getLocalId())) {
					// The path is rebuilt on every save from the parent's path, or, if the parent
					// cannot be loaded, from this path minus its last " > " segment. For example,
					// "Site > Floor 1 > Room" becomes "Site > Floor 1". A location with no parent
					// gets " > Name".
					strPath = "";
					if (!cApplicationData.IsEmptyUUID(moLocation.Parent)) {
						cLocation oParent = cLocation.Load(moLocation.Parent, getApplicationContext());
						if(oParent != null && !cApplicationData.IsEmptyUUID(oParent.getLocalId())) {
							strPath = oParent.Path;
						} else if(!TextUtils.isEmpty(moLocation.Path)) {
							if(moLocation.Path.contains(" > ")) {
								strPath = moLocation.Path.substring(0, moLocation.Path.lastIndexOf(" > "));
							} else {
								strPath = moLocation.Path;
							}
						}
					}
					// Any '>' in the name becomes '}', so " > " stays a clean separator when the
					// path is split again.
					moLocation.Path = strPath + " > " + moLocation.Name.replace('>', '}');
					
				
					if(mblnIsNew) {
						// SAVE TAG FIRST, WITHOUT A LOCATION
						if (moLocationTag != null) {
							moLocationTag.Location = aDatabaseTable.kEMPTY_UUID;// IT IS ASSOCIATED AFTER THE LOCATION ITSELF HAS BEEN SAVED
						    moLocationTag.Save(getApplicationContext());
						}
						// SAVE LOCATION AFTER TAG IS SAVED
						moLocation.Save(getApplicationContext());
						// ASSOCIATE TAG WITH LOCATION AFTER LOCATION IS SAVED
					    if (moLocationTag != null) {
					    	moLocationTag.Location = moLocation.getLocationid();
					    	moLocationTag.Save(getApplicationContext());
					    }
						
						// After the first insert the location counts as existing. A second save
						// from this screen, for example after returning from the schedule screen,
						// takes the compare branch instead of inserting again.
						mblnIsNew = false;
						moLocationId = moLocation.getLocationid();
					} else {
						// Nothing is written unless the name, notes, coordinates or tag id differ
						// from the stored copy.
						cLocation oExisting = cLocation.Load(moLocation.getLocationid(), getApplicationContext());
						if(mIsDifferent(oExisting.Name, moLocation.Name) ||
						   mIsDifferent(oExisting.Devicenote, moLocation.Devicenote) ||
						   mIsDifferent(oExisting.Long, moLocation.Long) ||
						   mIsDifferent(oExisting.Lat, moLocation.Lat) || 
						mIsDifferent(oExisting.Tag, moLocation.Tag)) {
						
							// The released tag is written as a spare only if it is the tag the
							// stored location still points to. It is then forgotten, whether
							// written or not.
							if (moReleasedTag != null && moReleasedTag.getTagid().equals(oExisting.Tag)) {
								moReleasedTag.Save(getApplicationContext());
							}
							moReleasedTag = null;
							if (moLocationTag != null) {
						        // The current tag is written only when the tag id changed, so an
						        // unchanged tag is not saved again with every edit.
						        if(mIsDifferent(oExisting.Tag, moLocation.Tag)) {
							        moLocationTag.Save(getApplicationContext());
						        }
							}
						
							moLocation.Save(getApplicationContext());
						}
					}
					
					return true;
				} else {
					mstrErrorMessage = getString(R.string.frmaddnewlocation_save_failed);
				}
			}
			else {
				// Actions not handled here, such as the base class's own codes, go to the base
				// class.
				return super.BackgroundTaskDoWork(intAction, oAsyncTask);
			}
		} catch(Exception ex) {
			mstrErrorMessage = ex.getLocalizedMessage();
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this, ex);
		}
		return false;
	}
	
	@Override
	public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {
		try {
			if (intAction == kBKG_SAVE_LOCATION) {
				if (blnSuccess) {
					cApplicationData.ShowToast(getApplicationContext(), R.string.frmaddnewlocation_save_success);
					Intent oResult = new Intent();
					// The caller receives the location id as a string under "inno_locationid".
					oResult.putExtra("inno_locationid", moLocation.getLocationid().toString());
					setResult(RESULT_OK, oResult);
					finish();
				} else {
					cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
				}
			} else if (intAction == kBKG_SAVE_AND_GOTO_ADD_TAG) {
				if (blnSuccess) {
					// RESULT_OK with the id is set before the tag editor opens, so it stays the
					// result if this screen later finishes without another setResult. A home press
					// replaces it with RESULT_CANCELED.
					Intent oResult = new Intent();
					oResult.putExtra("inno_locationid", moLocation.getLocationid().toString());
					setResult(RESULT_OK, oResult);
					Intent oIntent = new Intent(FrmAddNewLocationActivity.this, FrmEditTagsActivity.class);
					oIntent.putExtra("teamid", moTeamId.toString());
					oIntent.putExtra("locationid", moLocation.getLocationid().toString());
					startActivityForResult(oIntent, kACTIVITY_TAGS);
				} else {
					cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
				}
			} else if (intAction == kBKG_LOAD_LOCATION) {
				if (blnSuccess) {
					mSetupUI();
				} else {
					cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
				}
			} else if (intAction == kBKG_LOAD_TEAM) {
				if(blnSuccess) {
					// The schedule button is enabled only if schedules may be edited and the team
					// type is one of the two audit types.
					if (this.getApplicationData().getIsAddingEditingSchedulesAllowed() && moTeam != null) {
							switch (moTeam.Teamtype) {
							case SERVICETRACAUDIT:
							case SERVICETRACAUDIT_HELPDESK:
							btnAddSchedule.setEnabled(true);
							break;
							default:
								btnAddSchedule.setEnabled(false);
							}
						
					} else {
						btnAddSchedule.setEnabled(false);
					}
					
					// Continues the start-up chain from onCreate: the location loads after the
					// team unless it is already loaded.
					if (moLocation == null) {
						StartBackgroundTask(kBKG_LOAD_LOCATION, "Loading Location");
					}
				} else {
					cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
				}
			} else if (intAction == kBKG_SAVE_AND_GOTO_ADD_ALS) {
				if (blnSuccess) {
					Intent oResult = new Intent();
					oResult.putExtra("inno_locationid", moLocation.getLocationid().toString());
					// As with the tag editor, the id is returned as RESULT_OK before the schedule
					// screen opens. That screen's result is not handled by onActivityResult here.
					setResult(RESULT_OK, oResult);
					Intent oIntent = new Intent(FrmAddNewLocationActivity.this, FrmAddAuditScheduleActivity.class);
					oIntent.putExtra("teamid", moTeamId.toString());
					oIntent.putExtra("locationid", moLocation.getLocationid().toString());
					oIntent.putExtra("locationname", moLocation.Name);
					startActivityForResult(oIntent, kACTIVITY_SCHEDULE);
				} else {
					cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
				}
			} else if (intAction == kBACKGROUND_TASK_ACTION_ADD_TAG) {
				if (blnSuccess) {
					if (moLocation != null) {
						mSetupTagUI();    
					}
				} else {
					// Messages are shown in this order: the name of the owning location or user,
					// then the specific error text, then a generic error.
					if (!TextUtils.isEmpty(mstrAlreadyInUse)) {
						cApplicationData.ShowToast(getApplicationContext(), R.string.tagreg_page_tagalreadyonloc, mstrAlreadyInUse);
					}
					else if (!TextUtils.isEmpty(ErrorMessage)) {
						cApplicationData.ShowToast(getApplicationContext(), ErrorMessage);
					}
					else {
						cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
					}
				}
			}
			else if (intAction == kBACKGROUND_TASK_ACTION_DELETE_TAG) {
				if (blnSuccess) {

					if (moLocation != null) {
						txtScanBtnLabel.setText("Add Tag");
						mSetupTagUI();    
					}
				} else {
					cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
				}
			}
			else {
				super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
			}
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, oException);
		}
	}

	@Override
	public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strActivityDescription) {
		// Lock only shows or hides the progress panel with its caption; no views are disabled
		// here.
		LinearLayout oActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
		TextView oTitle = (TextView) findViewById(R.id.progressTitle);
		oTitle.setText(strActivityDescription);
		  
		if (blnLock) {
			oActivityIndicator.setVisibility(View.VISIBLE);
		} else {
			oActivityIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNewIntent(Intent oIntentReceived) {
		try {
			Log.i("Foreground dispatch", "Discovered tag with intent: " + oIntentReceived);
	        
	        // NFC tags read before the location has loaded are refused with a toast.
	        if (moLocation == null) {
	        	cApplicationData.ShowToast(getApplicationContext(), R.string.frmscantag_nfc_location_not_selected);
				return;
	        }

	        // Only read when the location has no tag, the same rule the add button uses. The id is
	        // stored as hex and the contents are read from the tag, and both are tried in the tag
	        // lookup.
	        if (oIntentReceived.hasExtra(NfcAdapter.EXTRA_TAG) && cApplicationData.IsEmptyUUID(moLocation.Tag)) {
	        	// IF WE'VE BEEN PASSED A TAG, READ AND GET ITS CONTENT AND ID
		        Tag oTag = oIntentReceived.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		        mstrScannedTagID = cApplicationData.BinaryToHex(oTag.getId());
		        mstrScannedTagPayload = cApplicationData.ReadFromNFCTag(this, oIntentReceived, oTag);
		        mblnIsNFC = true;
		        mblnIsQRCode = false;
		        StartBackgroundTask(kBACKGROUND_TASK_ACTION_ADD_TAG, "Adding Tag");
	        }
		} catch (Exception oException) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onNewIntent()", this, oException);
		}
	}

}
