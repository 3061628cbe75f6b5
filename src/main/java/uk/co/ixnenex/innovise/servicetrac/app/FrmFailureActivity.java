/*
 * Records a failure against the audit question currently selected in the audit session. The user
 * picks a failure reason, or types a new one, picks a responsible team and can add location notes.
 * Two cursor loaders fill the reason and team spinners, and onLoadFinished restores each spinner's
 * selection from the public static fields SelectedReason and SelectedTeam. Those fields, together
 * with LocationInfo and FailureResult, are static, so they outlive this activity instance for as
 * long as the process lives and can be read from other classes. The reason listener rebuilds
 * SelectedReason from the chosen row, and the options menu enables the photo and case actions from
 * that reason's flags. Saving checks the note, photo and case rules, copies the choices into
 * FailureResult, adds it to the question, and finishes with RESULT_OK.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cFailureReasonSpinnerCursorAdapter;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cFailure;
import uk.co.ixnenex.innovise.servicetrac.database.cFailureresult;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cFailureResultItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmFailureActivity
        extends aFrmNfcActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Passed with every exception logged through cApplicationData and every Log_Debug call in this
	 * class.
	 */
	private static final String TAG = "FrmFailureActivity";
	
	/**
	 * Bundle key under which onSaveInstanceState stores the typed new-reason text and onCreate
	 * reads it back.
	 */
	private static final String kINSTANCE_STATE_KEY_FAILURE_REASON = "failure-reason";
	/**
	 * Loader ids must differ, because onCreateLoader, onLoadFinished and onLoaderReset all switch
	 * on them to tell the reason query from the team query.
	 */
	private static final int kURL_FAILURE_REASON_LOADER = 0;
	private static final int kURL_FAILURE_RESPONSIBLE_TEAM_LOADER = 1;
	/**
	 * Intent extra key that carries FailureResult's local id, as a string, to FrmNewCaseActivity.
	 */
	public static final String kFailureCase_ParentFailureResultId = "ParentFailureResultId"; 
	

    /**
     * Set only by the title-tap callback: when false, a title tap opens the reason dropdown; when
     * true, the tap closes it and selects the tapped row.
     */
    private boolean isSpinnerOpen = false;
	
	//region Fields
	
	/**
	 * The reason layout component
	 */
	private Spinner spReason;
	
	/**
	 * The team layout component
	 */
	private Spinner spTeam;
	
	/**
	 * Holds the free-text reason input; mShowNewReason makes this visible exactly when spReason is
	 * gone, and the reverse.
	 */
	private RelativeLayout lytNewReason;
	
	/**
	 * The specify location info component 
	 */
	private EditText txtLocationInfo;
	
	/**
	 * The new failure reason input component
	 */
	private EditText txtNewReason;
	
	/**
	 * The user tip layout component
	 */
	private TextView lblFailureInfo; 
	
	/**
	 * The specify location info layout component
	 */
	private View vLocationInfo_Title;
	
	/**
	 * The form title heading
	 */
	private TextView lblTitle;
	
	/**
	 * Its text switches between the list title and the new-reason title in mShowNewReason.
	 */
	private TextView lblReason_Title;
	
	/**
	 * Hidden together with vLocationInfo_Title and txtLocationInfo when the selected reason's
	 * Attachnote is NO.
	 */
	private TextView lblLocationInfo_Title;
	
	
	/**
	 * The static location info from the specify location info component 
	 */
	public static String LocationInfo;
	
	/**
	 * The static selected failure
	 */
	public static cFailure SelectedReason;
		
	/**
	 * The tracked reference to the assigned team
	 */
	public static cTeam SelectedTeam;
	
	/**
	 * onCreate creates this only when it is null, so an item left over from an earlier visit is
	 * reused, and save adds it to the question only if the question does not already contain it.
	 */
	public static cFailureResultItem FailureResult;
	
	/**
	 * True while the free-text reason is shown. It is written only by mShowNewReason and decides
	 * whether save stores the empty UUID as the failure id.
	 */
	private boolean mblnNewReason;
	
	/**
	 * Spinner position of the row without a failure id, the new-reason row;
	 * btnCancelNewReason_Click uses it to move to a different row.
	 */
	private int mintNewReasonIndex;
	
	/**
	 * Both adapters start with no cursor; the loaders' results are swapped in later in
	 * onLoadFinished.
	 */
	cFailureReasonSpinnerCursorAdapter moReasonListAdapter = null;
    SimpleCursorAdapter moTeamListAdapter = null;
	
	//endregion
	
	/**
	 * The form has just been created so we need to get the UI components, assign delegates and prepare the loaders
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every setup step sits in one try, so an exception is logged and all later steps,
		// including listeners and loader start, are skipped for this instance.
		try {
			
			// The layout must be inflated before any findViewById call below.
			setContentView(R.layout.activity_failure);
			
			//Inflate the top action bar
			mSetupActionBar();

			// get references to the form UI components
			lblTitle = (TextView) findViewById(R.id.failure_lblTitle);

			lblReason_Title = (TextView) findViewById(R.id.failure_lblReason_title);
			
			lblLocationInfo_Title = (TextView) findViewById(R.id.failure_lblLocationinfo_title);
			
			spReason = (Spinner) findViewById(R.id.failure_spReason);
			
			txtLocationInfo = (EditText) findViewById(R.id.failure_txtLocationinfo);

			lytNewReason = (RelativeLayout) findViewById(R.id.failure_lytNewReason);
			
			txtNewReason = (EditText) findViewById(R.id.failure_txtNewReason);
			
			spTeam = (Spinner) findViewById(R.id.failure_spTeam);
			
			lblFailureInfo = (TextView) findViewById(R.id.failure_lblFailureinfo);
			
			//Use the job terminology for helpdesk cases from webservice 18.1
			if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())){
				lblFailureInfo.setText(R.string.failure_page_converttojob_text);
			}
			
			int maxLocationInfoToSend;
			
			// Notes are capped at 1000 characters when the webservice is 23.1 or newer, and at 100
			// otherwise. The LengthFilter stops input at the cap, so a 150-character note is only
			// possible on 23.1 and above.
			if (cSyncAgentSettings.isMinimumWebserviceVersion(getApplicationContext(), 23, 1)){
				maxLocationInfoToSend = 1000;
			}
			else {
				maxLocationInfoToSend = 100;
			}
			
	        txtLocationInfo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLocationInfoToSend) });
			
			vLocationInfo_Title = findViewById(R.id.failure_viewLocationInfoTitle);
			
			// The session's selected question supplies the heading, the failure set id and
			// location id the loaders query with, and the team used for a newly created result.
			cQuestionItem oQuestion = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
			
			mSetHeading(oQuestion.getQuestion().Name);
			
			// Puts back the note kept in the static field by an earlier save or case-creation
			// attempt.
			if(!TextUtils.isEmpty(LocationInfo)) txtLocationInfo.setText(LocationInfo);
			
			if(FailureResult == null) FailureResult = mCreateNewFailureResult();
			
			//Setup the adapter for the team Spinner
	        String[] strFromColumns = {"name"};
	        // Binds the cursor's name column to the stock text1 view of each spinner row.
	        int[] intToViews = {android.R.id.text1};
	
	        // Built with a null cursor; the team loader's cursor is swapped in later.
	        moTeamListAdapter = new SimpleCursorAdapter(
	            this,
	            R.layout.simple_spinner_item,
	            null,   // Pass in the cursor to bind to.
	            strFromColumns,   // Array of cursor columns to bind to.
	            intToViews, 	// Parallel array of which template objects to bind to those columns.
	            0);
	
	        // Closed rows use the app's simple_spinner_item, while the open list uses the platform
	        // dropdown row.
	        moTeamListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	        // Associate the array adapter with the spinner.
	        spTeam.setAdapter(moTeamListAdapter);
	        
	        spTeam.setOnItemSelectedListener(TeamSelectionListener);
	        
	        txtLocationInfo.setOnEditorActionListener(LocationInfoListener);
	        
	        txtNewReason.setOnEditorActionListener(NewReasonListener);
	        
            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            if (getSupportLoaderManager().getLoader(kURL_FAILURE_RESPONSIBLE_TEAM_LOADER) == null)
                getSupportLoaderManager().initLoader(kURL_FAILURE_RESPONSIBLE_TEAM_LOADER, null, this);

            //Setup the adapter for the reason Spinner

            String[] strColumns = new String[]{"inno_name", "inno_description"};
            int[] intViews = new int[]{R.id.text_multiline};

            // Besides the column binding, the adapter takes two row callbacks: the info button
            // shows the reason's description, and a tap on the title toggles the dropdown.
            moReasonListAdapter = new cFailureReasonSpinnerCursorAdapter(
                    this,
                    null,   // Pass in the cursor to bind to.
                    strColumns,   // Array of cursor columns to bind to.
                    intViews,    // Parallel array of which template objects to bind to those columns.
                    0,
                    new cFailureReasonSpinnerCursorAdapter.OnClickInfoButtonListener() {
                        @Override
                        public void onClickInfoButton(int position) {
                            try {
                                // getItemAtPosition returns the adapter's cursor moved to that
                                // row, so the column reads below refer to the tapped reason.
                                Cursor oCursor =  (Cursor) spReason.getItemAtPosition(position);
                                // The dialog appears only when both name and description are
                                // non-null and non-empty; otherwise the tap does nothing.
                                if ((oCursor != null)
                                    && (!oCursor.isNull(oCursor.getColumnIndex("inno_description")))
                                    && (!oCursor.isNull(oCursor.getColumnIndex("inno_name")))) {
                                        String strDescription = oCursor.getString(oCursor.getColumnIndex("inno_description"));
                                        String strName = oCursor.getString(oCursor.getColumnIndex("inno_name"));
                                        if (!TextUtils.isEmpty(strDescription) && !TextUtils.isEmpty(strName)) {
                                            new AlertDialog.Builder(FrmFailureActivity.this)
                                                    .setTitle(strName)
                                                    .setMessage(strDescription)
                                                    .setNeutralButton(android.R.string.ok, null)
                                                    .setIcon(R.drawable.ic_info)
                                                    .show();
                                        }
                                    }
                            }
                            catch (Exception e)
                            {
                                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onClickInfo", FrmFailureActivity.this, e);
                            }
                        }
                    },
                    new cFailureReasonSpinnerCursorAdapter.OnClickTitleListener() {
                        @Override
                        public void onClickTitle(int position) {
                            try {
                                // An open dropdown is closed through the reflective helper and the
                                // tapped row is selected; a closed one is opened with
                                // performClick, the same path as a normal spinner tap.
                                if (isSpinnerOpen) {
                                    hideSpinnerDropDown(spReason, getApplicationContext());
                                    isSpinnerOpen = false;
                                    spReason.setSelection(position);

                                } else {
                                    spReason.performClick();
                                    isSpinnerOpen = true;
                                }
                            }
                            catch (Exception e)
                            {
                                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onClickTitle", FrmFailureActivity.this, e);
                            }
                        }
                    });

            // Open-list rows use the multiline layout so long reason names and descriptions wrap.
            moReasonListAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_multiline);

            // Associate the array adapter with the spinner.
            spReason.setAdapter(moReasonListAdapter);

            spReason.setOnItemSelectedListener(ReasonSelectionListener);

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            if (getSupportLoaderManager().getLoader(kURL_FAILURE_REASON_LOADER) == null) {
                getSupportLoaderManager().initLoader(kURL_FAILURE_REASON_LOADER, null, this);
            }

            // The hint label is shown only when a reason carried over from before requires a case
            // (YES). INVISIBLE keeps its layout space, so the form does not shift.
            if (SelectedReason != null) {
                if (SelectedReason.Createhelpdeskcase == cFailure.eCreatehelpdeskcaseEnumerator.YES) {
                    lblFailureInfo.setVisibility(View.VISIBLE);
                } else {
                    lblFailureInfo.setVisibility(View.INVISIBLE);
                }
            }

            // After a recreation, the typed new-reason text is put back from the Bundle key
            // written in onSaveInstanceState.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(kINSTANCE_STATE_KEY_FAILURE_REASON)) {
                    txtNewReason.setText(savedInstanceState.getString(kINSTANCE_STATE_KEY_FAILURE_REASON));
                }
            }
			
		}
		catch (Exception ex) {
			
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()"
					, this, ex);
		}
	}
	
	//Closes the spinner's dropdown by invoking its hidden onDetachedFromWindow
	public static void hideSpinnerDropDown(Spinner spinner, Context context) {
		try {
			// Looks up the protected method declared on Spinner and calls it reflectively. Any
			// failure, including a missing method, is logged and leaves the dropdown as it was.
			Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
			method.setAccessible(true);
			method.invoke(spinner);
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onHideSpinner()", context, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

        try {

            // Each resume re-queries both lists. restartLoader runs onCreateLoader again, which
            // rereads the selected question, and initLoader is used only when no loader exists
            // yet.
            if (getSupportLoaderManager().getLoader(kURL_FAILURE_REASON_LOADER) == null) {
                getSupportLoaderManager().initLoader(kURL_FAILURE_REASON_LOADER, null, this);
            } else {
                getSupportLoaderManager().restartLoader(kURL_FAILURE_REASON_LOADER, null, this);
            }

            // Prepare the loader.  Either start a new one,
            // or restart the existing one.
            if (getSupportLoaderManager().getLoader(kURL_FAILURE_RESPONSIBLE_TEAM_LOADER) == null) {
                getSupportLoaderManager().initLoader(kURL_FAILURE_RESPONSIBLE_TEAM_LOADER, null, this);
            } else {
                getSupportLoaderManager().restartLoader(kURL_FAILURE_RESPONSIBLE_TEAM_LOADER, null, this);
            }
        }
            catch (Exception e)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume()", this, e);
            }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	// The text is stored before the superclass saves its own state; a failure here is logged
    	// and the superclass call still runs.
    	try{
	        // Save the typed new failure reason
	        outState.putString(kINSTANCE_STATE_KEY_FAILURE_REASON, txtNewReason.getText().toString());
        }
        catch (Exception e)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSaveInstanceState()", this, e);
        }
        super.onSaveInstanceState(outState);
    }
	
	
	
	/**
	 * Create the action bar dropdown menu if there is one.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    try {
	    	
	    	// get the menu layout
	    	getMenuInflater().inflate(R.menu.frm_failure, menu);
	    	    
	    	// Both case items exist in the menu, but at most one is made visible further down.
	    	MenuItem action_create_case = menu.findItem(R.id.action_helpdesk);
			MenuItem action_create_case_2 = menu.findItem(R.id.action_helpdesk_2);

			//Use the job terminology for helpdesk cases from webservice 18.1
			if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())){
				// These titles are fixed English strings rather than resources.
				action_create_case.setTitle("Add Reactive Job");
				action_create_case_2.setTitle("Add Reactive Job");
			}

			MenuItem action_take_photo =  menu.findItem(R.id.action_camera);
			String strTitleCam = cApplicationData.CapitalizeWords(getString(R.string.appbar_photo));
			action_take_photo.setTitle(strTitleCam);

			MenuItem action_save =  menu.findItem(R.id.action_save);
			String strTitleSave = cApplicationData.CapitalizeWords(getString(R.string.save_appbar_text));

			
			action_save.setTitle(strTitleSave);


			// Photo is enabled for Attachhhoto YES, OPTIONAL or UNKNOWN, and disabled for any
			// other value or when no reason is selected.
			if (SelectedReason != null 
					&& (SelectedReason.Attachhhoto == cFailure.eAttachhhotoEnumerator.YES 
						|| SelectedReason.Attachhhoto == cFailure.eAttachhhotoEnumerator.OPTIONAL 
						|| SelectedReason.Attachhhoto == cFailure.eAttachhhotoEnumerator.UNKNOWN)
					){
	
				this.mSetActionButtonEnabled(action_take_photo, true);
				
			}
			else{
	
				this.mSetActionButtonEnabled(action_take_photo, false);
				
			}

			// The case action is enabled only for OPTIONAL or UNKNOWN. A YES reason leaves it
			// disabled; for YES, save opens the case screen itself when the reason has no case
			// template id.
			if (SelectedReason != null 
					&& (SelectedReason.Createhelpdeskcase == cFailure.eCreatehelpdeskcaseEnumerator.OPTIONAL
						|| SelectedReason.Createhelpdeskcase == cFailure.eCreatehelpdeskcaseEnumerator.UNKNOWN)
					) {
			    this.mSetActionButtonEnabled(action_create_case, true);
				this.mSetActionButtonEnabled(action_create_case_2, true);
			}
			else {
			    this.mSetActionButtonEnabled(action_create_case, false);
				this.mSetActionButtonEnabled(action_create_case_2, false);
			}

			//Show the alternative add helpdesk case button if settings allow
			if (getShowAddCaseButton(getApplicationContext()) == false)
			{
				action_create_case.setVisible(true);
				action_create_case_2.setVisible(false);
			}
			else{
				action_create_case.setVisible(false);
				action_create_case_2.setVisible(true);
			}

			//Hide the create case icon if helpdesk not allowed
			if(cApplicationData.sharedApplicationData(getApplicationContext()).getIsHelpDeskAllowed() == false)
			{
				action_create_case.setVisible(false);
				action_create_case_2.setVisible(false);
			}

			//Check if we need to show or hide the HP icon
			MenuItem action_hp = menu.findItem(R.id.action_hptask);
			action_hp.setVisible(ShowHPicon);

		    // Force Icons to show
			if (menu.getClass().getSimpleName().equals("MenuBuilder")){
				try{
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch(NoSuchMethodException e){
				}
				catch(Exception e){
					throw new RuntimeException(e);
				}
			}
	    }
	    catch (Exception e)
	    {
	        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, e);
	    }
		// Returns true even after a logged exception, so the menu is still displayed.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Repeats the enable and visibility rules of onCreateOptionsMenu on every prepare, so the
		// items follow SelectedReason after supportInvalidateOptionsMenu. The two methods must be
		// changed together.
		try {
			MenuItem action_create_case = menu.findItem(R.id.action_helpdesk);
			MenuItem action_create_case_2 = menu.findItem(R.id.action_helpdesk_2);

			//Use the job terminology for helpdesk cases from webservice 18.1
			if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())){
				action_create_case.setTitle("Add Reactive Job");
				action_create_case_2.setTitle("Add Reactive Job");
			}

			MenuItem action_take_photo = menu.findItem(R.id.action_camera);

			if (SelectedReason != null 
					&& (SelectedReason.Attachhhoto == cFailure.eAttachhhotoEnumerator.YES
							|| SelectedReason.Attachhhoto == cFailure.eAttachhhotoEnumerator.OPTIONAL 
							|| SelectedReason.Attachhhoto == cFailure.eAttachhhotoEnumerator.UNKNOWN)
					){
	
				this.mSetActionButtonEnabled(action_take_photo, true);
				
			}
			else{
	
				this.mSetActionButtonEnabled(action_take_photo, false);
				
			}

			if (SelectedReason != null 
					&& (SelectedReason.Createhelpdeskcase == cFailure.eCreatehelpdeskcaseEnumerator.OPTIONAL
							|| SelectedReason.Createhelpdeskcase == cFailure.eCreatehelpdeskcaseEnumerator.UNKNOWN)
					) {
				this.mSetActionButtonEnabled(action_create_case, true);
				this.mSetActionButtonEnabled(action_create_case_2, true);
			}
			else {
				this.mSetActionButtonEnabled(action_create_case, false);
				this.mSetActionButtonEnabled(action_create_case_2, false);
			}

			// Show the alternative add helpdesk case button if settings allow
			if (getShowAddCaseButton(getApplicationContext()) == false) {
				action_create_case.setVisible(true);
				action_create_case_2.setVisible(false);
			} else {
				action_create_case.setVisible(false);
				action_create_case_2.setVisible(true);
			}

			//Hide the create case icon if helpdesk not allowed
			if(cApplicationData.sharedApplicationData(getApplicationContext()).getIsHelpDeskAllowed() == false)
			{
				action_create_case.setVisible(false);
				action_create_case_2.setVisible(false);
			}

			//Check if we need to show or hide the HP icon
			MenuItem action_hp = menu.findItem(R.id.action_hptask);
			action_hp.setVisible(ShowHPicon);

			// Force Icons to show
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			// Reached only when every step succeeded; the exception path returns false, which
			// Android treats as "do not show the menu".
			return super.onPrepareOptionsMenu(menu);
		}
			catch (Exception e)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, e);
				return false;
			}
	}

	/**
	 * Called when an item in the action bar menu is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try{
			
			// While alreadyTapped() is true, the item is consumed and nothing else runs.
			if (this.alreadyTapped()) return true;
			
			// take the appropriate action
			switch (item.getItemId()) {
			
				// Cancels with no result data; the static selections keep their values for the
				// next visit.
				case android.R.id.home:
					
					setResult(RESULT_CANCELED);
					
					finish();
					
					return true;
			
				case R.id.action_camera:
					
					// The photo screen opens only when the device reports a camera; otherwise a
					// toast explains why.
					if (getApplicationContext().getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA)){
						
						// A typed new reason is copied into SelectedReason with OPTIONAL flags
						// before leaving, so the menu and a later save see the typed name.
						if(!txtNewReason.getText().toString().isEmpty()){
							
							hideNewReasonKeyboard();
							
							if(mblnNewReason){
								
								String strFailure = txtNewReason.getText().toString();
							
								SelectedReason.Name = strFailure;
								SelectedReason.Attachhhoto = cFailure.eAttachhhotoEnumerator.OPTIONAL;
								SelectedReason.Createhelpdeskcase = cFailure.eCreatehelpdeskcaseEnumerator.OPTIONAL;
								
							}
							
						}
						
						// The path comes from mGetFailurePhotoPath, the same file that save checks
						// when a photo is required. HasInitialised is reset just before the start.
						Intent oIntent = new Intent(this, FrmPhotoActivity.class);
						oIntent.putExtra("photopath", this.mGetFailurePhotoPath());
						FrmPhotoActivity.HasInitialised = false;
				    	startActivity(oIntent);
			    
					}
					else
						cApplicationData.ShowToast(getApplicationContext(), R.string.camera_hardware_not_present);
					
					// Handled items fall through to the superclass call at the end rather than
					// returning here.
					break;
					
				case R.id.action_helpdesk:
					
					mGoToCreateCase();
					break;

				case R.id.action_helpdesk_2:
					mGoToCreateCase();
					break;

				case R.id.action_hptask:
					gotoHelpdeskHighPriority();
					break;
		    	
		    	
				case R.id.action_save:

					mValidateFailureAndSave();			    	   	
					break;
						
				default:
					break;
				
			}
			
		}
	    catch (Exception e)
	    {
	        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, e);
	    }
		
		// Every item except home, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Home or back navigation
	 */
	public void btnHomeAsUp_Click(View p_oView) {
		
		try{
			setResult(RESULT_CANCELED);
			
			finish();
	    }
	    catch (Exception e)
	    {
	        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnHomeAsUp_Click()", this, e);
	    }
	}

	
	public void btnCancelNewReason_Click(View oView){
		
		try{
			
			// Chooses a row other than the new-reason row: row 0 when that row is later in the
			// list, row 1 when it is row 0. For example, new-reason index 0 with 3 rows selects
			// row 1. With no other row to choose, the method returns and the free-text entry
			// stays.
			if(mintNewReasonIndex > 0 && spReason.getCount() > 0) spReason.setSelection(0);
			else if(mintNewReasonIndex == 0 && spReason.getCount() > 1) spReason.setSelection(1);
			else return;
			
			// Called after setSelection, so the list is visible again even if the listener is not
			// triggered for that row.
			mShowNewReason(false);

			hideNewReasonKeyboard();
			
		}
		catch (Exception e)
	    {
	        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnCancelNewReason_Click()", this, e);
	    }
		
	}
	
	private void mSetupActionBar() {
		
		ActionBar oActionBar = this.getSupportActionBar();
		// Shows the up arrow and the title in the action bar; the up arrow reaches
		// onOptionsItemSelected as android.R.id.home.
		oActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		oActionBar.setDisplayHomeAsUpEnabled(true);
		oActionBar.setDisplayUseLogoEnabled(true);
		oActionBar.setTitle(getString(R.string.failure_page_title));

	}
	
	private void hideLocationInfoKeyboard(){
		
		// Hides the soft keyboard attached to the window that holds the notes field.
		InputMethodManager oInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    oInputMethodManager.hideSoftInputFromWindow(txtLocationInfo.getWindowToken(), 0);
	    
	}
	
	private void hideNewReasonKeyboard(){
		
		// Same as hideLocationInfoKeyboard, but for the window of the new-reason field.
		InputMethodManager oInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    oInputMethodManager.hideSoftInputFromWindow(txtNewReason.getWindowToken(), 0);
	    
	}
	
	/**
	 * Search through the failure list to find the selected failure index
	 */
	private int mSelectedReasonIndex() throws Exception {
		
		// if we have a selected failure then try to locate its index in the failure Spinner
		if (SelectedReason != null) {
			
			// The first pass compares SelectedReason's local id with each row's inno_failureid,
			// ignoring case, and returns the first matching position.
			int intTotal = spReason.getCount();

			//Loop through the list of failures to see if any
			//of them match what is already saved
		
			for (int i = 0; i < intTotal; i++) {
		
				Cursor oCursor = (Cursor) spReason.getItemAtPosition(i);
				
				if(oCursor != null){
					
					String strFailureId = oCursor.getString(oCursor.getColumnIndex("inno_failureid"));
					
					// found, so return its index
			        if (SelectedReason.getLocalId().toString().equalsIgnoreCase(strFailureId)) {
						
						return i;
						
					}
					
				}
				
			}
			
			// not found, so show it as a new reason
			
			txtNewReason.setText(SelectedReason.Name);
			
			// A reason that matches no row is treated as a new reason: its name goes back into the
			// input and the free-text view is shown, unless the setting forbids new reasons.
			mShowNewReason(true);
			
			int intNewFailureReasonIndex;
			
			// The second pass returns, and records in mintNewReasonIndex, the first row whose
			// failure id is null or empty. If there is no such row, control falls through to
			// return 0.
			for (int i = 0; i < intTotal; i++) {
		
				Cursor oCursor = (Cursor) spReason.getItemAtPosition(i);
				
				if(oCursor != null){
					
					String strFailureId = oCursor.getString(oCursor.getColumnIndex("inno_failureid"));
					
					// the entry without an id is the new reason entry, so return its index
			        if (TextUtils.isEmpty(strFailureId)) {
						
						intNewFailureReasonIndex = i;
						mintNewReasonIndex = i;
						return intNewFailureReasonIndex;
						
					}
					
				}
				
			}
			
		}
		
		//No reason selected yet so lets pick reason number 0
		if(SelectedReason == null){
				
			// Runs only when nothing was selected before. Row 0 becomes the selected reason, and
			// callers reach this only after checking that the spinner has rows.
			Cursor oCursor = (Cursor) spReason.getItemAtPosition(0);
				
			SelectedReason = new cFailure(oCursor);
				
		}
		
		// Also returned when a reason was carried over but neither a matching row nor a new-reason
		// row was found.
		return 0;
		
	}
	
	private int mSelectedTeamIndex() throws Exception {
		
		// if we have an assigned selected team then try to locate its index in the team Spinner
		if (SelectedTeam != null) {
			
			// Rows are matched by the teamid column against SelectedTeam's local id, ignoring
			// case.
			int intTotal = spTeam.getCount();
		
			for (int i = 0; i < intTotal; i++) {
		
				Cursor oCursor = (Cursor) spTeam.getItemAtPosition(i);
				
				if(oCursor != null){
					
					String strTeamId = oCursor.getString(oCursor.getColumnIndex("teamid"));
					
					// found, so return its index
			        if (SelectedTeam.getLocalId().toString().equalsIgnoreCase(strTeamId)) {
						
						return i;
						
					}
					
				}
				
			}
			
			
		}
	
		// default? We need to take the first item, in which case that should automatically be default now
		if (spTeam.getCount() > 0){		
			// With no match, the first row's team replaces SelectedTeam, so a preset team that is
			// missing from the list is overwritten here.
			SelectedTeam = new cTeam((Cursor) spTeam.getItemAtPosition(0));
		}
		// Returns 0 even for an empty list; callers check the count before passing it to
		// setSelection.
		return 0;
		
	}
	
	private void mSetActionButtonEnabled(MenuItem mnuAction, boolean p_blnEnabled)
	{
                // Enabled icons are fully opaque (alpha 255) and disabled ones are drawn at 70 of
                // 255. mutate() keeps the alpha change from reaching other users of the same
                // drawable.
                if (p_blnEnabled) {
                    mnuAction.getIcon().mutate().setAlpha(255);
                    mnuAction.setEnabled(true);
                } else {
                    mnuAction.getIcon().mutate().setAlpha(70);
                    mnuAction.setEnabled(false);
                }

	}
	
	protected void mGoToCreateCase() {
		try {
			
	    	// The note is kept in the static field, and an empty note is stored as null, so
	    	// onCreate can restore it when the user returns.
	    	LocationInfo = txtLocationInfo.getText().toString();
	    	
	    	if(TextUtils.isEmpty(LocationInfo)) LocationInfo = null;
			
			// A typed new reason is copied into SelectedReason first, so the case screen sees the
			// current name.
			if(mblnNewReason && SelectedReason != null) SelectedReason.Name = txtNewReason.getText().toString();
	    	
	    	cQuestionItem oQuestion = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
	    	
	
			// The case screen opens only when team, result and reason are set, the result has a
			// non-empty owner, and the question's location id is present and not the empty UUID.
			// Otherwise only a debug line is written. A malformed location id makes
			// UUID.fromString throw, and that is logged below.
			if ((SelectedTeam != null) 
	                && (FailureResult != null) 
	                && (SelectedReason != null) 
	                && !cApplicationData.IsEmptyUUID(FailureResult.Ownerid)
	                && (!TextUtils.isEmpty(oQuestion.getLocationId()))
	                && !cApplicationData.IsEmptyUUID(UUID.fromString(oQuestion.getLocationId())) ){

				Intent oIntent = new Intent(this, FrmNewCaseActivity.class);
			    oIntent.putExtra(kFailureCase_ParentFailureResultId, FailureResult.getLocalId().toString());
			    startActivity(oIntent);

			 } 
			 else{

			     Log_Debug(TAG, "unable to fetch selected assigned team or failure result object is null");

			 }
	
		} catch (Exception e) {
			
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mGoToCreateCase", this, e);
		
		}
	}
	
	protected void mValidateFailureAndSave() {
		
		try {
			
	    	// The note is captured first, so it is kept even when a check below stops the save.
	    	LocationInfo = txtLocationInfo.getText().toString();
	    	
	    	if(TextUtils.isEmpty(LocationInfo)) LocationInfo = null;
			
			// Returns silently, with no message, when the reason, result or team is missing.
			if(SelectedReason == null || FailureResult == null || SelectedTeam == null)
				return;
			
			// A reason whose Attachnote is YES blocks the save until some note text exists.
			if (SelectedReason.Attachnote != null 
				&& SelectedReason.Attachnote == cFailure.eAttachnoteEnumerator.YES
				&& LocationInfo == null){

				cApplicationData.ShowToast(this, R.string.failure_page_noteisrequired);				
				return;
				
			}
			
			// In new-reason mode the typed text must not be empty. It becomes the reason's name,
			// and its flags are forced to OPTIONAL, so the photo and case checks below do not
			// block it.
			if(mblnNewReason){
				
				String strFailure = txtNewReason.getText().toString();
				
				if(TextUtils.isEmpty(strFailure)){
					
	        		cApplicationData.ShowToast(getApplicationContext(), R.string.error_failure_value);
					return;
					
				}
				
				SelectedReason.Name = strFailure;
				SelectedReason.Attachhhoto = cFailure.eAttachhhotoEnumerator.OPTIONAL;
				SelectedReason.Createhelpdeskcase = cFailure.eCreatehelpdeskcaseEnumerator.OPTIONAL;			
				
			}
			
			cApplicationData oData = cApplicationData.sharedApplicationData(getApplicationContext());
			cAuditSessionWrapper oAuditWrapper = oData.getCurrentAuditSession(getApplicationContext());
			
			// A required photo must already exist as the attachment file for this audit session
			// and this result's local id.
			if (SelectedReason.Attachhhoto == cFailure.eAttachhhotoEnumerator.YES){

			    File photoFile = oData.GetPhotoAttachementFile(oAuditWrapper.getAuditsessionid(), FailureResult.getLocalId().toString());

			    if(!photoFile.exists()) {
			    	
					cApplicationData.ShowToast(this, R.string.failure_page_photoisrequired);
					return;

			    }

			}
			
			// A case-required reason without a case template id is not saved here. The user is
			// told, the case screen opens instead, and FailureResult is not added to the question.
			if(SelectedReason.Createhelpdeskcase == cFailure.eCreatehelpdeskcaseEnumerator.YES
					&& cApplicationData.IsEmptyUUID(SelectedReason.Failure_casetemplateid)){

				//Use the job terminology for helpdesk cases from webservice 18.1
				if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())){
					cApplicationData.ShowToast(this, R.string.frmfailure_page_helpdeskjobrequired);
				}
				else {
					cApplicationData.ShowToast(this, R.string.frmfailure_page_helpdeskcaserequired);
				}


			    mGoToCreateCase();
			   
			    return;

			}
	    	
			// An empty note is stored as null on the result.
			if (TextUtils.isEmpty(LocationInfo))
			    FailureResult.Locationinfo = null;
			else
			    FailureResult.Locationinfo = LocationInfo;

			FailureResult.Failure = SelectedReason.Name;
			
			// A new reason has no list row, so the result gets the empty UUID as its failure id; a
			// listed reason gives its own local id.
			if(mblnNewReason)
			    FailureResult.Failureresult_failureid = aDatabaseTable.kEMPTY_UUID;
			else
			    FailureResult.Failureresult_failureid = SelectedReason.getLocalId();
			
			FailureResult.Failureresult_teamid = SelectedTeam.getTeamid();
			FailureResult.IsNewReason = mblnNewReason;
			FailureResult.Team = SelectedTeam;
			FailureResult.FailureReason = SelectedReason;

			cQuestionItem oQuestion = oAuditWrapper.getSelectedQuestion();

			// The contains check keeps a reused FailureResult from being added twice when the
			// screen is saved again.
			if (!oQuestion.FailureResults.contains(FailureResult)) oQuestion.FailureResults.add(FailureResult);

			// The caller receives RESULT_OK with a fixed marker Uri as the data.
			Intent oIntent = new Intent();
			oIntent.setData(Uri.parse("answer updated"));
			setResult(RESULT_OK, oIntent);
	
			finish();
			
		} catch (Exception e) {
			
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mValidateFailureAndSave", this, e);
		
		}
		
	}
	
	private void mSetHeading(String strFailure)
	{
	    // Formats the heading resource with the question name passed in.
	    String strHeading = getString(R.string.casenameforfailure, 
	    										strFailure
	                                       );

	    lblTitle.setText(strHeading);
	
	}
	
	/**
	 * Switches between the reason list and the new reason input
	 */
	private void mShowNewReason(boolean blnNewReason) {

		// When the setting forbids new reasons, a request for the free-text view is turned into
		// false, so the list stays shown and mblnNewReason stays false.
		if(cSyncAgentSettings.getAllowNewFailureReason(getApplicationContext()) == false) blnNewReason = false;
		
		mblnNewReason = blnNewReason;

		// The two views always get opposite visibility; GONE frees the space of the hidden one.
		int intVisibilityNewReason = blnNewReason ? View.VISIBLE : View.GONE;
		int intVisibilitySelectReason = blnNewReason ? View.GONE : View.VISIBLE;
		int intTitle = blnNewReason ? R.string.frmfailure_newfailurereason_title : R.string.failure_page_reason_text;
		
		spReason.setVisibility(intVisibilitySelectReason);
		lytNewReason.setVisibility(intVisibilityNewReason);
		lblReason_Title.setText(getString(intTitle));
		
	}

	/**
	 * @return the path of the photo attachment for the failure result, or null on error
	 */
	private String mGetFailurePhotoPath()
	{
	    // Builds the same file that the save check uses, so a photo taken through this path meets
	    // the "photo required" rule. It returns null after logging if the session or result lookup
	    // throws.
	    try{
	    	
	    	cApplicationData oData = cApplicationData.sharedApplicationData(this);
	    	
		    File photoFile = oData.GetPhotoAttachementFile(oData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid(), FailureResult.getLocalId().toString());
		    
		    return photoFile.getAbsolutePath();
	    
	
	    }
	    catch (Exception e)
	    {
	        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mGetFailurePhotoPath()", this, e);
	    }
	    return null;
	}

	private cFailureResultItem mCreateNewFailureResult() throws Exception {
		
		cQuestionItem oQuestion = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
	    
		cFailureResultItem oFailureResult = new cFailureResultItem();
		// The creation time is taken from cServerTime rather than the device clock.
		oFailureResult.Overriddencreatedon = cServerTime.Now(this);
		// Links the new result to the selected question by the question's local id.
		oFailureResult.Failureresult_questionresultid = oQuestion.getQuestion().getLocalId();
	    oFailureResult.Statecode = cFailureresult.eStatecodeEnumerator.ACTIVE;
	    // Owner and owning team both come from the question's team id; a malformed id throws, and
	    // onCreate's catch logs it.
	    oFailureResult.Ownerid = UUID.fromString(oQuestion.getTeamId());
	    oFailureResult.Owningteam = UUID.fromString(oQuestion.getTeamId());
	    
	    return oFailureResult;
	}
    
	@Override
	public CursorLoader onCreateLoader(int id,
			Bundle args) {
		
	    CursorLoader cursorLoader = null;
	    
	    try{
	
			cQuestionItem oQuestion = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
			
		    switch(id){
		 
			    case kURL_FAILURE_REASON_LOADER:
			    	
			    	Uri oFailureListURL;
			    	
			    	//When new failure reasons are allowed, fetch the list that contains the new reason entry
				    if (cSyncAgentSettings.getAllowNewFailureReason(getApplicationContext())){
				    	oFailureListURL = cContentProvider.getUriFor(this, "query_audit_failure_list_new");
				    }
				    else{
				    	oFailureListURL = cContentProvider.getUriFor(this, "query_audit_failure_list");
				    }

		            // The question's failure set id is passed as the only selection argument, with
		            // no selection string; the named provider query decides how it is applied.
		            cursorLoader = new CursorLoader(
		            		this,   		
		            		oFailureListURL, null,  										
					        null,                      		           
					        new String[] {oQuestion.getQuestion().Question_failuresetid.toString()}, 
					        null);
		            
		            break;
			        
			    case kURL_FAILURE_RESPONSIBLE_TEAM_LOADER:
			    	
			    	Uri oFailureTeamsListURL = cContentProvider.getUriFor(this, "FailureTeamList");

		            // Teams are queried with the question's location id as the only argument.
		            cursorLoader = new CursorLoader(
		            						this,   		
		            											oFailureTeamsListURL, null,  										
		            											null,                      		           
		            											new String[] {oQuestion.getLocationId()}, 
		            											null);
		            
		            break;
			        
		    }
	    }
	    catch (Exception e)
	    {
	        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateLoader", this, e);
	    }

        // An unknown id or an exception leaves this null.
        return cursorLoader;
	    
	}

	@Override
	public void onLoadFinished(Loader<Cursor> oLoader, Cursor oCursor) {
		
		try{
			
		    switch(oLoader.getId()){
		 
			    case kURL_FAILURE_REASON_LOADER:
			    	
			        // The new cursor replaces the adapter's data before the selection is looked
			        // up, because mSelectedReasonIndex reads rows through the spinner.
			        moReasonListAdapter.swapCursor(oCursor);
			        
			        if (spReason.getCount() > 0) spReason.setSelection(mSelectedReasonIndex());
			        else if(cSyncAgentSettings.getAllowNewFailureReason(getApplicationContext())) {
			        	mShowNewReason(true);
			        	if (SelectedReason == null) {
			        		SelectedReason = new cFailure();
			        		SelectedReason.Attachhhoto = cFailure.eAttachhhotoEnumerator.OPTIONAL;
			        		SelectedReason.Createhelpdeskcase = cFailure.eCreatehelpdeskcaseEnumerator.OPTIONAL;
			        		SelectedReason.Name = txtNewReason.getText().toString();
			        		supportInvalidateOptionsMenu();
			        	}
			        }
			        
			        break;
			        
			    case kURL_FAILURE_RESPONSIBLE_TEAM_LOADER: 
			    	
			        moTeamListAdapter.swapCursor(oCursor);
			        
			        // The team selection is restored only when the team list has rows.
			        if (spTeam.getCount() > 0) spTeam.setSelection(mSelectedTeamIndex());
			        
			        break;
			        
		    }
		    
		}
	    catch (Exception e)
	    {
	        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoadFinished", this, e);
	    }
	    
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> oLoader) {
		
		try{
			
		    switch(oLoader.getId()){
		 
			    case kURL_FAILURE_REASON_LOADER:
			    	
			        // Detaches the released cursor so the adapter stops reading from it.
			        moReasonListAdapter.swapCursor(null);
			        
			        break;
			        
			    case kURL_FAILURE_RESPONSIBLE_TEAM_LOADER: 
			    	
			        moTeamListAdapter.swapCursor(null);
			        
			        break;
			        
		    }
		    
	    }
	    catch (Exception e)
	    {
	        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoaderReset", this, e);
	    }
		
	}
	
	AdapterView.OnItemSelectedListener ReasonSelectionListener
	= new AdapterView.OnItemSelectedListener() {
	
	    @Override
	    public void onItemSelected(
	            AdapterView<?> parent, View view, int position, long id) {
			
			try{
				
				// Reads the spinner's selected cursor row rather than using the position argument.
				Cursor oCursor = (Cursor) spReason.getSelectedItem();
				if (oCursor != null){
					    					
					int intFailureIdColumn = oCursor.getColumnIndex("inno_failureid");
					
				    // A null inno_failureid marks the new-reason row, whose position is kept for
				    // the cancel button.
				    if(oCursor.isNull(intFailureIdColumn)){
				    	
				    	mintNewReasonIndex = position;

				    	mShowNewReason(true);
				    	
				    	txtNewReason.requestFocus();
				    	
				    	// A fresh reason with OPTIONAL flags is created from whatever text is
				    	// already typed; its name is updated later by Done, the photo action or
				    	// save.
				    	SelectedReason = new cFailure();
				    	SelectedReason.Attachhhoto = cFailure.eAttachhhotoEnumerator.OPTIONAL;
				    	SelectedReason.Createhelpdeskcase = cFailure.eCreatehelpdeskcaseEnumerator.OPTIONAL;
				    	SelectedReason.Name = txtNewReason.getText().toString();
				    	
				    }
				    else{
				    	
				    	mShowNewReason(false);
				    	
			    		// A listed row replaces SelectedReason with a reason built from that
			    		// cursor row.
			    		SelectedReason = new cFailure(oCursor);
				
						// Set the assigned team index, as it might have been preselected when displaying the failure reasons
						//set it to what's already assigned on the reason by default
						if(cApplicationData.IsEmptyUUID(SelectedReason.Failure_teamid) == false) {
							
							SelectedTeam = cTeam.Load(SelectedReason.Failure_teamid, FrmFailureActivity.this);
							
							spTeam.setSelection(mSelectedTeamIndex());
							
						}
						else {
							
							SelectedTeam = getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedTeam(getApplicationContext());
							spTeam.setSelection(mSelectedTeamIndex());
							
						}
												
					}
				    
				    //Show create case as lable when it is required
					if(SelectedReason.Createhelpdeskcase == cFailure.eCreatehelpdeskcaseEnumerator.YES){
						lblFailureInfo.setVisibility(View.VISIBLE);
					}
					else{
						lblFailureInfo.setVisibility(View.INVISIBLE);
					}

					// Rebuilds the menu so the photo and case actions match the newly selected
					// reason.
					supportInvalidateOptionsMenu();
				    
				    if(SelectedReason != null){						
						
						// The note field is hidden only for an explicit NO; a null value or any
						// other value keeps it visible.
						if(SelectedReason.Attachnote != null && SelectedReason.Attachnote == cFailure.eAttachnoteEnumerator.NO){
					    	
					    	lblLocationInfo_Title.setVisibility(View.INVISIBLE);
					    	vLocationInfo_Title.setVisibility(View.INVISIBLE);
					    	txtLocationInfo.setVisibility(View.INVISIBLE);
					    	
					    }
					    else{
					    	
					    	lblLocationInfo_Title.setVisibility(View.VISIBLE);
					    	vLocationInfo_Title.setVisibility(View.VISIBLE);
					    	txtLocationInfo.setVisibility(View.VISIBLE);
					    	
				    	}
						
					}

				}
			}
			catch (Exception e)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ReasonSelectionListener.onItemSelected()", FrmFailureActivity.this, e);
			}

	    }
	
	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {}
	};
	
	TextView.OnEditorActionListener LocationInfoListener
	= new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView arg0, int actionId, KeyEvent p_event) {
						
			// Reacts to a hardware Enter key or the IME Done action; other editor actions fall
			// through to return false.
			if((p_event != null && (p_event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE){
				
				try{
					
					Log_Debug(TAG, "onEditorAction - " + txtNewReason.getText());
				
					hideLocationInfoKeyboard();
					
					// Returning true consumes the action after the keyboard is hidden.
					return true;

					
				}
				catch (Exception e)
				{
					cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onEditorAction()", FrmFailureActivity.this, e);
				}
				
			}
			return false;
			
		}
		
	};

	TextView.OnEditorActionListener NewReasonListener
	= new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView arg0, int actionId, KeyEvent p_event) {
						
			if((p_event != null && (p_event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE){
				
				try{
					
					Log_Debug(TAG, "onEditorAction - " + txtNewReason.getText());
				
					// Non-empty text hides the keyboard. In new-reason mode it also becomes
					// SelectedReason's name, with OPTIONAL photo and case flags.
					if(!txtNewReason.getText().toString().isEmpty()){
						
						hideNewReasonKeyboard();
						
						if(mblnNewReason) {
							
							String strFailure = txtNewReason.getText().toString();
						
							SelectedReason.Name = strFailure;
							SelectedReason.Attachhhoto = cFailure.eAttachhhotoEnumerator.OPTIONAL;
							SelectedReason.Createhelpdeskcase = cFailure.eCreatehelpdeskcaseEnumerator.OPTIONAL;
							
						}
						
					}
					
				}
				catch (Exception e)
				{
					cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onEditorAction()", FrmFailureActivity.this, e);
				}
				
			}
			// Always returns false, so the editor's default handling of the action still runs.
			return false;
			
		}
		
	};
	
	AdapterView.OnItemSelectedListener TeamSelectionListener
	= new AdapterView.OnItemSelectedListener() {
	
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			try{
				
				Cursor oCursor = (Cursor) spTeam.getSelectedItem();
				if (oCursor != null){
					
					// Any selection, whether by the user or by setSelection, replaces SelectedTeam
					// with a team built from the chosen row.
					SelectedTeam = new cTeam(oCursor);
							
				}
			}
			catch (Exception e)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "TeamSelectionListener.onItemSelected()", FrmFailureActivity.this, e);
			}
	
	    }
	    
	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {}
	};
	
	private static Boolean getShowAddCaseButton(Context oContext) {
		// The setting is read through the application context of whatever context is passed in.
		return cSyncAgentSettings.getShowAddCaseButton(oContext.getApplicationContext());
	}
}
