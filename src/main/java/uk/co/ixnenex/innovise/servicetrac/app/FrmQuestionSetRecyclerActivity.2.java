package uk.co.ixnenex.innovise.servicetrac.app;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayRecyclerViewAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmQuestionSetRecyclerActivity extends aFrmNfcActivity
		implements cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener,
        iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        BubbleDialog.ShowListener,
        cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick
{

	private cQuestionItemArrayRecyclerViewAdapter marrQuestionItemAdapter;
	private boolean mblnIsSaving;
	private boolean mblnSaveAndNew;
	private boolean mCanShowOperatorInfo;
	private String mstrOperatorInfo;
	/**
	 * Public, so code outside this class can read or clear the time the user left for the
	 * high-priority task.
	 */
	public Date qsNavigatedAwayOn = null;



	@Override
	public boolean onCreateOptionsMenu(Menu oMenu) {

		try
		{
			
			cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext());
			
			// Inflate the menu; this adds items to the action bar if it is present.
			// Question Set has two menus, one for Job Update and Service Audit, and another for normal audit
			if(mCanShowOperatorInfo && (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE || oSession.AuditMode == eAuditMode.TASKUPDATE_SA)) {
				this.getMenuInflater().inflate(R.menu.frm_questionset, oMenu);
			}else {
				this.getMenuInflater().inflate(R.menu.frm_questionset_normalaudit, oMenu);
			}
			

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
			MenuItem mnuOperatorInfo = (MenuItem)oMenu.findItem(R.id.action_operatorinfo);
			MenuItem mnuOperatorInfoMain = (MenuItem)oMenu.findItem(R.id.action_operatorinfo_main);
			
			if(mnuOperatorInfo !=null && mnuOperatorInfoMain !=null) {
				// only display one icon true or false
				mnuOperatorInfoMain.setVisible(!ShowHPicon);
				mnuOperatorInfo.setVisible(!mnuOperatorInfoMain.isVisible());
			}
		
			
			// Hide the save & new buttons initially
			oMnuSaveAndNew.setVisible(false);
			oMnuCancel.setVisible(false);
			
			// The save and new button only appears for these audit types when multiple question sets are configured
			cInspectionItem oInspection = oSession.getInspectionItem();
			if(oInspection != null) {
				// Save & New and Cancel show only for SA task updates and ALS or ad hoc audits,
				// and only when multiple question set results are enabled in the sync settings.
				if ((oInspection.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA || oInspection.getAuditType() == cInspectionItem.eAuditType.NORMAL_ALS || oInspection.getAuditType() == cInspectionItem.eAuditType.NORMAL_ADHOC)
						&& cSyncAgentSettings.getMultiQsr(getApplicationContext())) {
					oMnuSaveAndNew.setVisible(true);
					oMnuCancel.setVisible(true);
					this.mSetActionButtonEnabled(oMnuSaveAndNew, this.mCanSaveQuestionSet(false));
				}
			}
			
            // Always disable these options first
			MenuItem oMnuCamera = oMenu.findItem(R.id.action_camera);
			oMnuCamera.setTitle(cApplicationData.CapitalizeWords(this.getString(R.string.appbar_photo)));
			// Camera, failure and note start disabled. Only the selected-question checks below can
			// enable them, so they stay off when no question is selected.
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
				MenuItem mnuAccessDenied = (MenuItem) oMenu.findItem(R.id.action_access_denied);
				
				if (mnuAccessDenied != null) {
					this.mSetActionButtonEnabled(mnuAccessDenied,
							(cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(this.getApplicationContext()) && mCanDoAccessDenied(oInspection)));
				} else {
					this.mSetActionButtonEnabled(mnuAccessDenied, false);
				}
			}

			// If there is a selected question, then we need to refresh the camera, failure and note icons
			if(oSession.getSelectedQuestion() != null) {
			
				cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
				cQuestion oQuestion = oQuestionItem.getQuestion();
				cAnswer oAnswer  = oQuestionItem.getSelectedAnswer();
				
				// Heading rows never enable failure, note or camera, whatever their attach
				// settings say.
				if(oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
					// Failure needs a chosen answer with a non-empty name that allows or requires
					// a failure. A blank answer keeps failure off.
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
			MenuItem  mnuHPtask = (MenuItem) oMenu.findItem(R.id.action_hptask);
			mnuHPtask.setVisible(this.ShowHPicon);
			
			MenuItem manageKeys = (MenuItem) oMenu.findItem(R.id.action_keys_management);
			
			// Keyrings are shown only to helpdesk key users. The more expensive key ring query is
			// skipped for everyone else.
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

		// Returns true even after an exception, so the menu is still displayed with whatever state
		// was reached before the failure.
		return true;
	}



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
			MenuItem  mnuHPtask = (MenuItem) oMenu.findItem(R.id.action_hptask);
			mnuHPtask.setVisible(this.ShowHPicon);
			
			// Returns the result from the parent class on success. The false returned after an
			// exception stops the menu from being shown.
			return super.onPrepareOptionsMenu(oMenu);
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "onPrepareOptionsMenu()", this, ex);
		}

		// Reached only when the try block threw.
		return false;

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem oMenuItem) {

		try {

			// Swallows a repeated tap that arrives before the previous action has finished, so a
			// double tap cannot start two saves or open a screen twice.
			if (alreadyTapped()) {
				return true;
			}

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(this.getApplicationContext());

			// Cleared for every menu action so only the Save & New branch below leaves it true
			// when the save runs. Any other save path then behaves as a plain save.
			mblnSaveAndNew = false;
			switch(oMenuItem.getItemId()) {

	      		case android.R.id.home:
	      			onBackPressed();
	      			return true;

            case R.id.action_access_denied:
            {
                // Tells the calling screen, through the result, to handle this as an access denied
                // visit. This screen then closes.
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
                    if(oSession.getSelectedQuestion() != null) {
                        Intent oIntent = new Intent(this, FrmNoteActivity.class);
                        startActivityForResult(oIntent, 104);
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
                    // Records the server time when the user leaves for the high-priority helpdesk
                    // screen, so the time spent away can be measured on return.
                    qsNavigatedAwayOn = cServerTime.Now(getApplicationContext());
                    gotoHelpdeskHighPriority();
                    break;

	    		// mblnSaveAndNew is reset to false for every other action
	    		case R.id.action_saveandnew:
	    			// Set just before saving so the save handler knows to start a new question set
	    			// afterwards.
	    			mblnSaveAndNew = true;
	    			this.imgSave_click(null);
	    			break;
	    		case R.id.action_operatorinfo:
	    		case R.id.action_operatorinfo_main:	    			
	    			mShowOperatorInfoAlert(mstrOperatorInfo);
	    			break;   			
	    		case R.id.action_cancel:
	    			this.onBackPressed();
	    			break;
	    			
	    		case R.id.action_save_draft:
	    			this.imgSaveDraft_click(null);
	    			break;
	    			
	    		case R.id.action_delete_draft:
	    			mShowPopOver(104);
	    			break;

					case R.id.action_keys_management: {
						Intent oIntent = new Intent(getApplicationContext(), FrmKeyRingListActivity.class);
						String locationId = null;
						// The chain from the inspection item down to the location id may be
						// incomplete. Any exception there leaves locationId null, and the keyring
						// screen is still opened with that null extra.
						try {
							locationId = oSession.getInspectionItem().getLocation().getLocationid().toString();
						} catch (Exception oEx) {
						}
						oIntent.putExtra(getString(R.string.jobLocationId), locationId);
						startActivityForResult(oIntent, 108);
						break;
					}

					default:
					break;

			}


	    } catch (Exception e) {

		    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2","onOptionsItemSelected()", this, e);

	    }
	    // Cases that break, and any exception, fall through to the parent class. Home and access
	    // denied return or finish earlier.
	    return super.onOptionsItemSelected(oMenuItem);
	}

	private boolean evalKeyringsOption = true;
	private boolean showKeyringsOption = false;

	// Evaluated once: shows the keyrings option when more than one key ring item matches the user or the site paths
	private boolean getShowKeyringsOption() {

		Cursor oCursor = null;

		// Returns the cached result without touching the database. The finally block below never
		// runs on this path, so there is no cursor to close.
		if(!evalKeyringsOption) {
			return this.showKeyringsOption;
		}

		try
		{
			cSite oJobSite = getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedLocation(getApplicationContext());

			ArrayList<String> lstUserAndSiteIds = new ArrayList<String>();

			// Query arguments are the user id first, then the job site's own internal path, then
			// its parent site paths. The query matches key rings held by the user or by any site
			// in that chain.
			lstUserAndSiteIds.add(getApplicationData().getUserId().toString());

			if(oJobSite != null)
			{
				lstUserAndSiteIds.add(oJobSite.Internalpath);

				// Parent paths are added only when the list is non-empty. A null or empty result
				// still leaves the user id and the site's own path as arguments.
				ArrayList<String> SitePaths = mGetSiteParentInternalPaths(this.getApplicationContext(), oJobSite.getLocationid());

				if(SitePaths != null && SitePaths.size() > 0)
				{
					lstUserAndSiteIds.addAll(SitePaths);
				}
			}

			String[] arrUserAndSiteIds = lstUserAndSiteIds.toArray(new String[lstUserAndSiteIds.size()]);

			oCursor = cDatabaseManager.getInstance().query("query_key_ring_items", null,null, arrUserAndSiteIds, null, getApplicationContext());
			// Cleared before the count is checked, so the query runs only once per activity
			// instance, even when it finds no rows.
			this.evalKeyringsOption = false;

			// The option appears only with two or more matching key ring items. A single match, or
			// none, keeps it hidden.
			if(oCursor != null &&  oCursor.getCount() > 1)
			{
				this.showKeyringsOption = true;
				return true;
			}

			this.showKeyringsOption = false;
			return false;
		}
		catch (Exception ex) {
			// A failed lookup is also cached as "hide", so later menu builds do not retry the
			// query.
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
	 * Shows the tag issue dialog under the tag "TagIssueDialog". This activity receives its result
	 * as the tag issue listener.
	 */
	private void mShowTagIssueDialog() {

        cTagIssueDialogFragment.newInstance().show(getSupportFragmentManager(), "TagIssueDialog");
    }
	
	
	/**
	 * Does nothing when no question is selected. Without a camera it shows a toast instead of
	 * opening the photo screen.
	 */
	private void mCameraAction(cApplicationData oApplicationData, cAuditSessionWrapper oSession) {

		// Check that a question is selected
		if(oSession.getSelectedQuestion() != null) {

			// And see if the device has the hardware
			if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

				cQuestionItem oQuestionItem = oSession.getSelectedQuestion();

				// Underscores are removed from the question's temp file name before it is joined
				// to the temp photo folder. For example, "q_12_a.jpg" becomes "q12a.jpg".
				String photoFilePath = oApplicationData.getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoTempFileName().replace("_", "");
				Intent oIntent = new Intent(this, FrmPhotoActivity.class);
				oIntent.putExtra("photopath", photoFilePath);
				// Reset before launch so the photo screen runs its first-time setup again instead
				// of reusing state from an earlier photo.
				FrmPhotoActivity.HasInitialised = false;
				this.startActivityForResult(oIntent, 100);
			} else {

				// Let the user know that there is no hardware support
				cApplicationData.ShowToast(this.getApplicationContext(), R.string.camera_hardware_not_present);
			}

		}
	}

	/**
	 * Runs the draft save in the background. Failures are logged, not shown to the user.
	 */
	public void imgSaveDraft_click(View oView) {

		try {

			Log_Debug("FrmQuestionSetActivity2", "imgSave_click");
			// Turns off the score popup and redraws the list so no popup stays visible during the
			// save.
			marrQuestionItemAdapter.ShowScorePopup = false;
			marrQuestionItemAdapter.notifyDataSetChanged();
			this.supportInvalidateOptionsMenu();

			// Set after the menu is invalidated. While it is true, menu rebuilds leave the access
			// denied item in its inflated state.
			mblnIsSaving = true;

			// Hides the action bar during the background save so no menu action can be tapped
			// while the draft is being written.
			if (getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
			}

			// Task 330 performs the draft save in the background. The flags set above stay in
			// place until that task reports back.
			this.StartBackgroundTask(330, "Saving Draft Question Set");
		}
		catch(Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "imgSave_click()", this, ex);
		}
	}
}
