package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import java.text.ParseException;
import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditsession;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmUpdateTaskActivity extends aFrmNfcActivity
	implements AdapterView.OnItemSelectedListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener, MultiSelectionSpinner.iKeyRingsSelectedistener
{
	//============================================================================================
	// Private Class Data
	//============================================================================================

	private EditText txtStatusInfo;
	private TextView lblStatus_value;
	private Spinner spStatus;
    private MultiSelectionSpinner multiKeyringsSpinner;
	private Dialog moOperatorInfoAlert;

	//restore these objects/stored settings on return from background dialogs
	private cStatus_SpinnerWrapper moSelectedStatus = null; //currently selected status from the combo box.
	private cStatus_SpinnerWrapper moNextStatus = null; //button status to move on to

	private cTaskItem moSelectedTaskItem = null; //The current task being displayed
	
	private Location moLocation = null; // To hold the Location object from GPS
    private ArrayList<cKeyRing_SpinnerWrapper> mKeyRingItems;

	private String ErrorMessage; //error to be displayed to the user if mandatory fields have not been entered.

	/**
	 * These flags stop back and menu actions while a deferred save, reject or hold is waiting for
	 * a running sync to finish.
	 */
	private boolean mblnResumeSaveAfterSync = false; //True if we need to auto-run save after next sync has completed
	private boolean mblnResumeRejectAfterSync = false; //True if we need to auto-run reject after next sync has completed
	private boolean mblnResumeHoldAfterSync = false; //True if we need to auto-run hold after next sync has completed
	boolean mblnNextTapped = false;

	//============================================================================================
	// Class wrappers to override 'toString()' function of cStatus
	//============================================================================================

	private class cStatus_SpinnerWrapper extends cStatus
	{
		cStatus_SpinnerWrapper(Cursor oCursor) throws ParseException { super(oCursor); }
		@Override
		public String toString()
		{
			return Statusname;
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
		try
		{
			// check that the keyRings option should be shown
			final boolean shouldShowKeysManagement = getApplicationData().getIsHelpdeskKeyUser() && getShowKeyringsMenuOption();

			menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
			menu.findItem(R.id.action_operatorinfo).setVisible(ShowHPicon);
			menu.findItem(R.id.action_operatorinfo_main).setVisible(!(ShowHPicon));
			menu.findItem(R.id.action_info).setVisible(true);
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
		try
		{
			// Drops repeated taps while an earlier action is still being handled, so a double tap
			// cannot start two saves, rejects or holds.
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
			
			int itemId = item.getItemId();
			switch (itemId)
			{
				// Home (up) follows the same path as the system back button, including the audit
				// and mandatory-audit checks.
				case android.R.id.home: //When Home button (top-left) is pressed
					mOnBackPressed_action();
					break;
				case R.id.action_info:
				{
					Intent intent = new Intent(getApplicationContext(), FrmAboutActivity.class);
					startActivityForResult(intent, 300);
				}
					break;
				case R.id.action_hptask:	gotoHelpdeskHighPriority();
					break;
				case R.id.action_operatorinfo:
				case R.id.action_operatorinfo_main:
					if (moSelectedTaskItem != null)
					{
						mShowOperatorInfoAlert(moSelectedTaskItem.OperationInformation);
					}
					break;
				case R.id.action_keys_management:
					Intent intent = new Intent(getApplicationContext(), FrmKeyRingListActivity.class);
					String strJobLocationId = null;
					// Only CASE and SERVICE tasks set a location id; any other task type passes a
					// null extra. The current task must not be null here, because it is read
					// without a check.
					if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
					{
						strJobLocationId = moSelectedTaskItem.getIncident().Location.toString();
					}
					else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
					{
						strJobLocationId= moSelectedTaskItem.getServiceAppointment().Location.toString();
					}

					intent.putExtra(getString(R.string.jobLocationId), strJobLocationId);
					startActivityForResult(intent, 503);
					break;
				case R.id.action_done:
					if (moSelectedTaskItem != null)
					{
						//identify and select target status
						//which is different from the currently displayed task status
						moSelectedStatus = (cStatus_SpinnerWrapper) spStatus.getSelectedItem();
						mFindNextSelectedStatus();

						//set moSelectedTaskItem status info value
						moSelectedTaskItem.StatusInfo = txtStatusInfo.getText().toString().trim();

						//check to ensure that mandatory key fields have been completed.
						if (!mAreMandatoryNotesEntered(moSelectedStatus))
						{
							cApplicationData.ShowToast(FrmUpdateTaskActivity.this, ErrorMessage);
						}
						else
						{
							// Only these mapped statuses check the keyrings; any other target
							// status goes straight on to the save.
							if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
									||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED
									||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD
									||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
									||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED)
							{
								// if there are keys/keyrings available but none selected prompt to continue
								if( mKeyRingItems != null && mKeyRingItems.size() > 0 && (multiKeyringsSpinner.getSelectedItems().size() == 0 || (multiKeyringsSpinner.getSelectedItems().size() == 1 && ((cKeyRing_SpinnerWrapper) multiKeyringsSpinner.getSelectedItems().get(0)).Name.equals(getString(R.string.nokeyringsrequired)))) )
								{
									// Offers the keyring prompt instead of saving; the break
									// leaves the switch, so the save (action 1) only continues
									// from the prompt's handler, with no validation or location
									// request made here.
									mShowKeyringsNotRequiredPrompt(1);
									break;
								}
							}

							// Action 1 is the save. GPS is captured only when the web service is
							// at 15.02 or above and GPS capture is switched on; otherwise the
							// background task starts at once without a location.
							if (!(cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())))
							{
								StartBackgroundTask(1, "Validating");
							}
							else
							{
								requestLocation(1);
							}
						}
					}
					break;
				case R.id.action_reject:
					// Reject (action 3) needs no mandatory notes or keyring check; only the status
					// info text is copied across before it starts.
					moSelectedTaskItem.StatusInfo = txtStatusInfo.getText().toString().trim();
					if (!(cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())))
					{
						StartBackgroundTask(3, "Rejecting Task");
					}
					else
					{
						requestLocation(3);
					}
					break;
				case R.id.action_hold:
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
     * Hold looks up the ONHOLD status from the database, not from the spinner, so its own
     * mandatory-notes rule applies even when a different status is selected. blnPromptForKeys is
     * not read here; the keyring prompt is always checked.
     */
    private void putOnHold(boolean blnPromptForKeys)
    {
        moSelectedTaskItem.StatusInfo = txtStatusInfo.getText().toString().trim();

        cStatus_SpinnerWrapper moHoldStatus = null;
        Cursor oCursor = null;
        try
        {
            // The first matching row is used if more than one status maps to ONHOLD. If the query
            // fails or finds nothing, the hold goes ahead with no notes check.
            oCursor = cDatabaseManager.getInstance().query("inno_status", null, "inno_mappedstatusname =? ", new String[] {cStatus.eMappedstatusnameEnumerator.ONHOLD.getEnumIdAsString()}, null, getApplicationContext());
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
            if (oCursor != null) oCursor.close();
        }

        //check to ensure that mandatory key fields have been completed.
        if (moHoldStatus != null && moHoldStatus.Statusrequiresnotes && ("".equals(moSelectedTaskItem.StatusInfo) || moSelectedTaskItem.StatusInfo == null))
        {
            mSetMandatoryFieldForStatusInfo(moHoldStatus);
            txtStatusInfo.requestFocus();
            ErrorMessage = getString(R.string.frmupdatetask_error_statusinforequired_hold);
            cApplicationData.ShowToast(FrmUpdateTaskActivity.this, ErrorMessage);
        }
        else
        {
            // if there are keys/keyrings available but none selected prompt to continue
            if( mKeyRingItems != null && mKeyRingItems.size() > 0 && (multiKeyringsSpinner.getSelectedItems().size() == 0 || (multiKeyringsSpinner.getSelectedItems().size() == 1 && ((cKeyRing_SpinnerWrapper) multiKeyringsSpinner.getSelectedItems().get(0)).Name.equals(getString(R.string.nokeyringsrequired)))) )
            {
                // Action 4 is hold, passed so the prompt can resume the hold after the user
                // confirms.
                mShowKeyringsNotRequiredPrompt(4);
            }
            else if ((cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())))
            {
                requestLocation(4);
            }
            else
            {
                StartBackgroundTask(4, "Holding Task");
            }
        }
    }

	/**
	 * When the system back (arrow) button is pressed
	 */
	@Override
    public void onBackPressed() 
	{
		try
		{
			if( alreadyTapped() )
			{
				return;
			}

			mOnBackPressed_action();
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onBackPressed()", this, oException);
		}
    }

	public void mOnBackPressed_action() throws Exception
	{
		//if save requested while sync in progress - wait
		if (mblnResumeSaveAfterSync && cSyncAdaptor.getIsSyncRunning()) return;

		//if reject requested while sync in progress - wait
		if (mblnResumeRejectAfterSync && cSyncAdaptor.getIsSyncRunning()) return;

		//if hold requested while sync in progress - wait
		if (mblnResumeHoldAfterSync && cSyncAdaptor.getIsSyncRunning()) return;

		cStatus_SpinnerWrapper oStatus = null;
		cApplicationData applicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		cAuditSessionWrapper auditSessionWrapper = applicationData.getCurrentAuditSession(getApplicationContext());

		if (moSelectedTaskItem != null) // if we have a current task item
		{
			// A saved audit session changes how leaving the screen is handled: finished statuses
			// must show the notes alert, an audit still in progress needs a location (action 2),
			// and a completed audit is uploaded through the save path (action 1).
			if (auditSessionWrapper.isSaved())
			{
				//if complete, done or on hold
				//then show mandatory notes message
				if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED
						|| moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
						|| moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD)
				{
					// Returning here keeps the activity open; the result is not set and finish is
					// not called.
					mShowMandatoryNotesAlert();
					return;
				}

				//audit still in progress
				if (auditSessionWrapper.Status == cAuditsession.eStatusEnumerator.INPROGRESS)
				{
					requestLocation(2);
				}
				else
				{
					//If the audit session has been completed but not deleted
					//then this indicates there is an outstanding audit session to be upload
					if (auditSessionWrapper.Status == cAuditsession.eStatusEnumerator.COMPLETED)
					{
                        if( cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))
                        {
                            // Restarts the save for a completed audit that has not yet been
                            // uploaded, with the same GPS rule the Done button uses.
                            requestLocation(1);
                        }
                        else
                        {
                            StartBackgroundTask(1, "Validating");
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
				// Leaving a STARTED task is blocked only when an audit is required: a mandatory
				// audit on a service appointment, or a case with a non-empty question set id.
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
		finish();
	}
	
	/**
	 * Cancel button - Cancel the current operator information dialog.
	 * @param oView - UI Control.
	 */
	public void btnOpInfoClose_click(View oView)
	{
		if (moOperatorInfoAlert != null) moOperatorInfoAlert.cancel();
	}

	/**
	 * 'Next Status' button handler.
	 * @param oView - UI control.
	 */
	public void btnNextStatus_click(View oView) 
	{	
		// Second guard, on top of alreadyTapped: it is set for the whole handler and reset in
		// finally, so any early return unlocks the button again.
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

			mblnNextTapped = true;
			// The message is cleared first, so a toast never shows an error left over from an
			// earlier attempt.
			ErrorMessage = "";
			hideKeyboard();
		
			//exit early if no 'next status' is defined or cannot be managed on the mobile
			if (moNextStatus == null)
			{
				return;
			}
			
			// Statuses that are not allowed on mobile are ignored silently, without a toast.
			if (!moNextStatus.Statusallowedonmobile) 
			{
				return;
			}
						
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
				mFindNextSelectedStatus();
				
				if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED
				||  moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED
				||  moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD
				||  moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
				||  moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED)
                {
                    // if there are keys/keyrings available but none selected prompt to continue
                    if( mKeyRingItems != null && mKeyRingItems.size() > 0 && (multiKeyringsSpinner.getSelectedItems().size() == 0 || (multiKeyringsSpinner.getSelectedItems().size() == 1 && ((cKeyRing_SpinnerWrapper) multiKeyringsSpinner.getSelectedItems().get(0)).Name.equals(getString(R.string.nokeyringsrequired)))) )
                    {
                        mShowKeyringsNotRequiredPrompt(1);
                        return;
                    }
                }

				if (!(cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext())))
				{
					StartBackgroundTask(1, "Validating");
				}
				else
				{
					//Ensure GPS processing details have been recorded if necessary...
					requestLocation(1);
				}
			}
			else
			{
				cApplicationData.ShowToast(FrmUpdateTaskActivity.this, ErrorMessage);
			}
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "btnNextStatus_click()", this, oException);
		}
        finally
        {
            // Resets even when an exception is thrown, so the button cannot stay locked.
            mblnNextTapped = false;
        }
	}
	
	/**
	 * When user selects option from the combo list.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
		try
		{
			if( alreadyTapped() )
			{
				return;
			}

			// Only the status spinner is handled; other adapter views that use this listener are
			// ignored.
			if (parent == spStatus)
			{
				//update selected status, status label and next status button.
				moSelectedStatus = ((cStatus_SpinnerWrapper) spStatus.getSelectedItem());

				//update status label
				lblStatus_value.setText(((cStatus_SpinnerWrapper) spStatus.getSelectedItem()).Statusname);
												
				//identify and update next status details for the next status button.
				mFindNextSelectedStatus();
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
		// The parent is called first so its location handling runs before the background task
		// starts.
		super.locationFound( blnFound ,oLocation , intAction);

		try {
			// Store Location data
			if (blnFound) {
				// When no location is found, the previous moLocation is kept, so a stale position
				// can go out with the action.
				moLocation = oLocation;   // Store passed Location
			}

			// Actions 0 to 4 start the background task once the location lookup ends, whether or
			// not a location was found; other codes do nothing here.
			if (intAction == 0
				|| intAction == 1
				|| intAction == 2
				|| intAction == 3
                || intAction == 4) {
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
        
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(true);
			
		actionBar.setDisplayUseLogoEnabled(true);
		
		// From 18.1 on the title says "job" instead of "task"; a high priority overrides it with
		// the same wording shown in red.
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
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the status field's window token, so the keyboard is hidden for this window
		// whichever view currently has focus.
		imm.hideSoftInputFromWindow(txtStatusInfo.getWindowToken(), 0);
	}

}
