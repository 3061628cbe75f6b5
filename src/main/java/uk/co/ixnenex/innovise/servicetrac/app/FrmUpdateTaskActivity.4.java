package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.location.Location;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmUpdateTaskActivity extends aFrmNfcActivity
		implements AdapterView.OnItemSelectedListener,
				   cProofOfPresenceDialogFragment.iProofOfPresenceListener,
				   cTagIssueDialogFragment.iTagIssueListener,
				   MultiSelectionSpinner.iKeyRingsSelectedistener
{
	private cTaskItem			moSelectedTaskItem;

	private MultiSelectionSpinner  multiKeyringsSpinner;

	private cSite		moScannedLocation;

	private Dialog 		moCustomAlert;
	private int 		moCustomAlert_Tag;

	private String		mstrTagIssueValue;

	/////////////////
	///  POPOVER  ///
	/////////////////
	private cProofOfPresenceDialogFragment	moPopAlert;

	private Location		moLocation								= null;
	private boolean skipRequestGpsRefresh 							= false; 

	
	/**
	 * Shows the geofence prompt, offering a GPS refresh or skipping it.
	 */
	private void mShowLocationRefreshPopOver(final Integer action)
	{
		try
		{
			if(moCustomAlert!=null)
				if(moCustomAlert.isShowing())
					moCustomAlert.dismiss();

			// This local Dialog shadows the field, so the field keeps pointing at the earlier
			// dialog; the button handlers close over this local instance.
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
							// Clearing the cached location forces requestLocation to obtain a
							// fresh fix instead of reusing the stale one.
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
						// Set before any work so later location checks know the user chose to skip
						// the refresh, even if saving the log below throws.
						skipRequestGpsRefresh = true;
						
						cSite oSite				= null;
						UUID guidLocationID		= null;

						if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
							guidLocationID = moSelectedTaskItem.getServiceAppointment().Location;
						else if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
							guidLocationID = moSelectedTaskItem.getIncident().Location;

						// guidLocationID stays null for task types other than SERVICE and CASE,
						// and that null is passed straight to cSite.Load.
						oSite	= cSite.Load(guidLocationID, getApplicationContext());

						// A null location means no fix was ever obtained, so the event is logged
						// as unavailable rather than audited remotely.
						cGeocoordlog.eEventtypeEnumerator intEventType	= cGeocoordlog.eEventtypeEnumerator.AUDITEVENTAUDITEDREMOTELY;
						if(moLocation == null)
							intEventType	= cGeocoordlog.eEventtypeEnumerator.AUDITEVENTUNAVAILABLE;


						FrmUpdateTaskActivity.this.SaveGeoCoordLogForLocAudit(intEventType, oSite, moLocation);

						// The background task starts with an empty progress message here;
						// dismissal happens only after it has been started.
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
		try {
			if(moCustomAlert!=null)
				if(moCustomAlert.isShowing())
					moCustomAlert.dismiss();

			final Dialog moCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
			moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			moCustomAlert.setContentView(R.layout.custom_alert);
			// Not cancelable, so the user must pick one of the two buttons and the flow cannot be
			// silently abandoned.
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
						// action is unboxed here without a null check, so a null action throws and
						// is only logged.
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
	 * Builds and saves one geo-coordinate audit row for the selected task; latitude and longitude
	 * stay unset when oLocation is null.
	 */
	private void SaveGeoCoordLogForLocAudit(cGeocoordlog.eEventtypeEnumerator intEvent, cSite oSelectedLocation, Location oLocation) throws Exception
	{
		cApplicationData	oAppData		= cApplicationData.sharedApplicationData(FrmUpdateTaskActivity.this);

		cGeocoordlog		oGeoAudit		= new cGeocoordlog();

		oGeoAudit.Eventtype = intEvent;

		if(oLocation != null)
		{
			oGeoAudit.Lat	= BigDecimal.valueOf(oLocation.getLatitude());
			oGeoAudit.Long	= BigDecimal.valueOf(oLocation.getLongitude());
		}

		cMobileDeviceItem oDevice	= cMobileDeviceItem.getMobileDevice(getApplicationContext());
		if(oDevice != null)
			oGeoAudit.Mobiledeviceid	= oDevice.getMobiledeviceid();

		if(oAppData.getIsLoggedIn())
			oGeoAudit.Mobileuserid	= oAppData.getUserId();

		// Uses server time rather than the device clock so the log's timestamp matches the
		// server's.
		oGeoAudit.Overriddencreatedon = cServerTime.Now(getApplicationContext());

		// Exactly one of Incidentid or Serviceappointmentid is set, matching the task type; other
		// task types set neither.
		if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
			oGeoAudit.Incidentid	= moSelectedTaskItem.getIncident().getLocalId();
		else if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
			oGeoAudit.Serviceappointmentid	= moSelectedTaskItem.getServiceAppointment().getLocalId();

		if(oSelectedLocation != null)
			oGeoAudit.Locationid	= oSelectedLocation.getLocationid();

		oGeoAudit.Save(getApplicationContext());
	}

	//POP OVER
	private void mHideProofOfPresenceDialog()
	{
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
			// Reset first so an unmatched view id leaves the value empty and no background task is
			// started.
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

			if(!TextUtils.isEmpty(mstrTagIssueValue))
				StartBackgroundTask(20, "Logging Tag Issue");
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
			mResetTask();
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onPOP_Dismiss()", getApplicationContext(), ex);
		}
	}

	/**
	 * Returns true only for an active location tag whose location matches the selected task's
	 * location; any false result makes the barcode scanner report a failure.
	 */
	@Override
	public boolean onTagFound(cScanauditlog oScanAuditLog, cTag oTag)
	{
		if(oTag != null) {
			try {
				//Reject spare and inactive tags
				if (oTag.Status == cTag.eStatusEnumerator.SPARE || oTag.Statecode == cTag.eStatecodeEnumerator.INACTIVE)
					return false; //perform false on barcode scanner

				// A tag assigned to a user is rejected here; only location tags go on to the
				// location check.
				if (!cApplicationData.IsEmptyUUID(oTag.User) && oTag.Status == cTag.eStatusEnumerator.USERTAG)
					return false;

				if (!cApplicationData.IsEmptyUUID(oTag.Location) && oTag.Status == cTag.eStatusEnumerator.LOCATIONTAG) {
					//Hide popover if tag is found
					mHideProofOfPresenceDialog();

					// Recorded before the match check so a failed scan's audit log still shows
					// which location was scanned.
					oScanAuditLog.Locationid = oTag.Location;
					if (mCheckLocationTag(oTag, oScanAuditLog)) {
						//Only link the scanauditlog to a job if a task is selected
						if (moSelectedTaskItem != null) {
							if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
								oScanAuditLog.ReactiveJobId = moSelectedTaskItem.Id;
							else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
								oScanAuditLog.PlannedJobId = moSelectedTaskItem.Id;
						}

						oScanAuditLog.Save(getApplicationContext());

						// The scan is added to the session only while the session is unsaved or
						// has no non-draft QSR; otherwise the saved log is not attached.
						if (!getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved()
								|| !getApplicationData().getCurrentAuditSession(getApplicationContext()).hasNonDraftQsr(getApplicationContext()))
							getApplicationData().getCurrentAuditSession(getApplicationContext()).addTagScan(oScanAuditLog);
						return true; //perform true
					} else
						return false; //perform false on barcode scanner
				} else {
					// Tags that are neither user nor location tags, or whose location id is empty,
					// land here.
					oScanAuditLog.Info = "ERROR INFO: Location scan tag is not valid";
					ScanErrorMessage    = getString(R.string.error_tag_not_found);
					return false;
				}
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onTagFound", this, ex);
			}
		}
		// Reached for a null tag and after an exception, so both count as a failed scan.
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
		Boolean blnResult		= false;

		if(oTag == null)
			return blnResult;

		// The tag id is written before any check so every audit entry, pass or fail, names the
		// tag.
		oScanAuditLog.Tagid		= oTag.getTagid();
		//Retrieve site details
		if(!cApplicationData.IsEmptyUUID(oTag.Location))
		{
			// Stored in a field because UpdateExistingScanAuditLog later compares against this
			// scanned location.
			moScannedLocation = cSite.Load(oTag.Location, getApplicationContext());
			cLocation oLocation	= null;

			if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
				oLocation			= cLocation.Load(moSelectedTaskItem.getIncident().Location, getApplicationContext());
			else if(moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
				oLocation			= cLocation.Load(moSelectedTaskItem.getServiceAppointment().Location, getApplicationContext());

			// A match is allowed only when the job's location itself has a tag assigned; an
			// untagged job location never matches.
			if(oLocation != null && oLocation.Tag != null && !cApplicationData.IsEmptyUUID(oLocation.Tag))
			{
				if(moScannedLocation != null && moScannedLocation.getLocationid().equals(oLocation.getLocationid()))
					blnResult = true;
			}
		}

		if(!blnResult)
		{
			// moScannedLocation may still hold a previous scan's site when this tag has no
			// location, which selects the different-location message.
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
		try
		{
			cAuditSessionWrapper oAuditSession	= getApplicationData().getCurrentAuditSession(getApplicationContext());

			if(moScannedLocation != null && oAuditSession != null && moSelectedTaskItem != null)
			{
				cScanauditlog oScanAuditLog	= oAuditSession.getLocationScanAuditLog();

				if(oScanAuditLog != null && !cApplicationData.IsEmptyUUID(oScanAuditLog.Locationid))
				{
					// Compared with the site's local id, whereas mCheckLocationTag compares
					// location ids.
					if(oScanAuditLog.Locationid.equals(moScannedLocation.getLocalId()))
					{
						boolean blnIsChanged	= false;
						boolean blnSaveScanAuditLog = true;

						// Only an unlinked slot is filled; if the log is already linked for this
						// task type, nothing is saved.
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

						// When the log moves from one job kind to the other it gets a new id, so
						// Save writes a new record rather than overwriting the link to the
						// previous job.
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
		if(moSelectedTaskItem != null)
		{
			//Reset status
			mSetSelectedStatus(moSelectedTaskItem.StatusId);
			mFindNextSelectedStatus();

			// The button and spinner are updated on the UI thread because this may be called from
			// a dialog callback.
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
		try
		{
			moCustomAlert_Tag = intTag;
			// Reuses the moCustomAlert field, which the location and keyring prompts never assign,
			// so it must already have been created elsewhere.
			TextView txtMessage = (TextView) moCustomAlert.findViewById(R.id.customalert_message);

			Button btnPositive  = (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);
			btnPositive.setOnClickListener(CustomAlert_PostitiveButton);

			Button btnNegative  = (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);
			btnNegative.setOnClickListener(CustomAlert_NegativeButton);

			switch (moCustomAlert_Tag)
			{
				case 101:
				{
					txtMessage.setText(R.string.updatetask_missing_statuses);

					btnPositive.setText(R.string.customalert_Ok);
					btnNegative.setVisibility(View.GONE);
					break;
				}
				case 102:
				{
					String strStatusText = null;

					if (moSelectedTaskItem != null)
					{
						strStatusText = moSelectedTaskItem.Status;
						if (TextUtils.isEmpty(strStatusText))
						{
							if (moSelectedTaskItem.StatusId != null)
								strStatusText = moSelectedTaskItem.StatusId.toString();
						}
					}

					// Falls back to the status id, then to the literal "NULL", so the message
					// never shows an empty status.
					if (TextUtils.isEmpty(strStatusText))
						strStatusText = "NULL";

					txtMessage.setText(String.format(getString(R.string.updatetask_invalid_status), strStatusText));

					//Newer web service versions use the job wording
					if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
						txtMessage.setText(String.format(getString(R.string.updatejob_invalid_status), strStatusText));

					btnPositive.setText(R.string.customalert_Ok);
					btnNegative.setVisibility(View.VISIBLE);
					btnNegative.setText(R.string.frmaudithome_exit);
					break;
				}
				default:
					// Unknown tags return without showing the dialog, though the tag and listeners
					// have already been set.
					return;
			}

			moCustomAlert.show();
		}
		catch (Exception ex){}
	}
}
