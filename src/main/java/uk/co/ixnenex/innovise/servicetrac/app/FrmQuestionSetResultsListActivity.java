package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQSRsListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;

/**
 * Lists the question set results (audits) for the current inspection item and opens one, resumed
 * or newly created, in the question set screen. Work runs through the base class background task
 * pair: DoWork off the UI thread, then Result with the same action code.
 */
public class FrmQuestionSetResultsListActivity extends aFrmNfcActivity {
	private static final String TAG= "FrmQSRsActivity";
	
	// Activities
	private static final int kACTIVITY_QUESTIONSET= 101;		// Question Set Activity	
	
	
	// Intent Background Tasks
	private static final int kBKG_LOAD_AUDIT= 100;
	/**
	 * The action codes must stay distinct from each other and from any the base class handles,
	 * since unmatched codes fall through to the base methods.
	 */
	private static final int kBKG_CREATE_AUDIT= 200;
	private static final int kBKG_RESUME_AUDIT= 300;
	
	
	// Variable Definitions
	private cQSRsListArrayAdapter marrQSRsArrayAdapter;
	
	
	// UI Controls
	private ListView lstAudits;
	
	
	// Internal Variables
	private UUID moSelectedAuditId;
	/**
	 * Set only on failure paths in BackgroundTaskDoWork and never cleared, so a later failure with
	 * no message of its own shows the earlier text.
	 */
	private String ErrorMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
						
		try 
		{
			// Setup the basic layout
			setContentView(R.layout.activity_qsrlist);    	      	
			
			// Setup the Action Bar
			mSetupActionBar();
			
			// Setup List Widgets
			lstAudits= (ListView) findViewById(R.id.qsrlist_listview);
			// A click starts a resume, so the list must hold cAudit items for the cast in the
			// listener.
			lstAudits.setOnItemClickListener(ListItemClickListener);
			
			// Load the Audits
			StartBackgroundTask(kBKG_LOAD_AUDIT,"Loading Audits");
			
		}
		catch (Exception ex) 
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
		}		
		
	}
	
	
	
	/**
	 * Handles the result from the different Activities called by this class
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any cancel, from any request, reloads the list so audits changed by the question set
		// screen are shown again.
		super.onActivityResult(requestCode, resultCode, data);
		
		// Switch is on the result code, not the request code; other result codes are ignored.
		switch(resultCode)
		{
		// Canceled
		case RESULT_CANCELED:
			try
			{
				// Reload the Audits
				StartBackgroundTask(kBKG_LOAD_AUDIT,"Loading Audits");
			}
			catch(Exception ex)
			{
				// Log the message and return 
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", FrmQuestionSetResultsListActivity.this, ex);
				return;
			}
			break;
			
		// Success
		case RESULT_OK:
			try
			{
				// Question Set Activity
				if (requestCode== kACTIVITY_QUESTIONSET)
				{
					// Finish the parent Activity and pass out the intent
					setResult(RESULT_OK,data);
					// Closes this list as well, passing the question set result on to whoever
					// opened this screen.
					finish();
				}
			}
			catch(Exception ex)
			{
				// Log the message and finish 
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", FrmQuestionSetResultsListActivity.this, ex);
				return;
			}
			break;
		}
	}
	
	
	
	/**
	 * Handles the opening of the Options Menu and indicates the Menu XML file to use
	 * @param menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean blnReturn= false;
		
		// Inflate the menu; this adds items to the action bar if it is present.
		try
		{
			// Menu must be inflated before the helpdesk item is looked up, or findItem returns
			// null.
			getMenuInflater().inflate(R.menu.frm_qsrlist, menu);

			// Set the visibility of the helpdesk icon
			menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
			
			blnReturn= true;
		}
		catch(Exception ex)
		{
			// Log the message and finish 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", FrmQuestionSetResultsListActivity.this, ex);
		}
		return blnReturn;
	}
	
	/**
	 * Handle change in Option Menu whenever invalidateOptionsMenu() is called
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		boolean blnReturn= false;
		try
		{
			// Set the visibility of the helpdesk icon
			menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
			
			// If findItem or setVisible throws, this returns false and the menu is not shown.
			blnReturn= super.onPrepareOptionsMenu(menu);
		}
		catch(Exception ex)
		{
			// Log the message and finish 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", FrmQuestionSetResultsListActivity.this, ex);
		}
		return blnReturn;
	}
	
	
	
	/**
	 * Handle selection of an option on the principal Options menu
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		try
		{	
			int id = item.getItemId();
			if (id == android.R.id.home) 
			{		        
				// Up acts as Back rather than navigating to a parent activity.
				super.onBackPressed();        
				return true;
			}
			// Help Desk Task
			else if (id== R.id.action_hptask)
			{
				// Add and start the High Priority Task
				gotoHelpdeskHighPriority();
			}
			// New Question Set Result
			else if (id== R.id.action_new)
			{
				StartBackgroundTask(kBKG_CREATE_AUDIT,"Creating New Question Set Result");
			}
		}
		catch (Exception ex) 
		{
			// Handle the error
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", FrmQuestionSetResultsListActivity.this, ex);
		}
		// Reached for every item except Up, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}
		
	
	/**
	 * Sets up the Action Bar for the Activity
	 * @throws Exception 
	 */
	private void mSetupActionBar() throws Exception 
	{
		// Get the current Action Bar
		ActionBar actionBar = getSupportActionBar();
		
		// Configure the Action Bar
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);	
		
		// Get the Application Instance
		cApplicationData oAppData= cApplicationData.sharedApplicationData(this);
		
		// Set the Title of the page with a subtitle		
		String strTitle= getString(R.string.frmquestionsetresultlist_title);
		actionBar.setTitle(strTitle);	  
		// The session getter is called again at each step; the subtitle is only set when a
		// session, its question set and a non-empty name all exist.
		if (oAppData.getCurrentAuditSession(getApplicationContext())!= null)
		{
			if (oAppData.getCurrentAuditSession(getApplicationContext()).getInspectionItem().getQuestionSet()!= null)
			{
				strTitle= oAppData.getCurrentAuditSession(getApplicationContext()).getInspectionItem().getQuestionSet().Name;
			
				// The null check is already covered by TextUtils.isEmpty, which is true for null.
				if ((strTitle!= null) && (!TextUtils.isEmpty(strTitle)))
				{
					actionBar.setSubtitle(strTitle);
				}
			}
		}
	}
	
	
	/**
	 * Go to the Question Set Activity
	 */
	public void mGoToQuestionSetScreen() 
	{
		// Go to the question set screen and wait for a result (to return to this activity)
		Intent intent = new Intent(getApplicationContext(),FrmQuestionSetRecyclerActivity.class);					
		
		// The result comes back to onActivityResult under kACTIVITY_QUESTIONSET.
		startActivityForResult(intent,kACTIVITY_QUESTIONSET);
	}
	
	
	
	
	/**
	 * Controls the ActivityIndicator display and hiding
	 * @param blnLock
	 * @param strMessage
	 * @param intAction
	 */
	@Override
	public void ShowActivityIndicatorAndLockUI (int intAction, boolean blnLock, String strMessage) 
	{
		// Requires both views in the layout set by onCreate; the message is set even when hiding.
		LinearLayout oLayout = (LinearLayout) findViewById(R.id.activity_indicator);	
		
		// Show or hide the activity indicator
		TextView oProgressTitle= (TextView) findViewById(R.id.progressTitle);		
		oProgressTitle.setText(strMessage);
		if (blnLock) 
		{
			oLayout.setVisibility(View.VISIBLE);
		} 
		else 
		{
			oLayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Performs the background Task.
	 * @param oAsyncTask 
	 * @param intAction
	 */
	@Override
	public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) 
	{
		// Runs off the UI thread, so it only builds the adapter; attaching it to the list happens
		// in BackgroundTaskResult.
		boolean blnReturn;
		try
		{
	    	// Initialise Variables
	        blnReturn= false;

			// Get a reference to the Application Instance
	        cApplicationData oAppData= cApplicationData.sharedApplicationData(this);

	        switch(intAction)
        	{
	        // Load the Audits
        	case kBKG_LOAD_AUDIT:	        	
	        	// Load the Audits for the current inspection item
	        	if (oAppData.getCurrentAuditSession(getApplicationContext())!= null)
	        	{
		        	// With no current session the adapter is left as it was (null on first load)
		        	// yet the load still reports success.
		        	ArrayList<cAudit> arrQSRs= oAppData.getCurrentAuditSession(getApplicationContext()).GetAuditsFor(getApplicationContext(),oAppData.getCurrentAuditSession(getApplicationContext()).getInspectionItem(),false);
		        	
		        	// Create an array adapter
		        	marrQSRsArrayAdapter= new cQSRsListArrayAdapter(this, arrQSRs);        	
	        	}
				
	        	// Flag we were successful
	        	blnReturn= true;
	        	// A null adapter set here makes the list count 0, which closes the activity.
	        	break;
	
        	// Create a new Question Set Result
        	case kBKG_CREATE_AUDIT:
	        	// Create a new Question Set Result
	        	if (oAppData.getCurrentAuditSession(getApplicationContext()).Create_Audit(getApplicationContext(),true,oAppData.getCurrentAuditSession(getApplicationContext()).getInspectionItem()))
	        	{
	        		// Prepare for the question set result images
	        		oAppData.PrepareQuestionSetPhotosForEditing(getApplicationContext());
	        		
	        		// Flag we were successful
		        	blnReturn= true;
	        	}
	        	else
	        	{
	        		// Save a string message to indicate no question sets are available
	        		ErrorMessage= getApplicationContext().getString(R.string.error_no_questionsets_available);
	        	}
	        	break;
	        	
	        // Resume an Audit
        	case kBKG_RESUME_AUDIT:	        	
				// moSelectedAuditId is set by the list click listener just before this task
				// starts.
				if (moSelectedAuditId!= null)
				{
					if (oAppData.getCurrentAuditSession(getApplicationContext()).Resume_Audit(getApplicationContext(),oAppData.getCurrentAuditSession(getApplicationContext()).getInspectionItem(),moSelectedAuditId))
					{
		        		// Prepare for the question set result images
		        		oAppData.PrepareQuestionSetPhotosForEditing(getApplicationContext());
	
		        		// Flag we were successful
			        	blnReturn= true;
					}
					else
					{
						// Save a string message to indicate no question sets are available
		        		ErrorMessage= getApplicationContext().getString(R.string.error_no_questionsets_available);
					}
				}
				else
				{
					// No audit selected; a resume needs one.
					ErrorMessage= getApplicationContext().getString(R.string.error_please_select_schedule);
				}
	        	break;
	        	
        	default:
        		// Proceed with the base method
        		blnReturn= super.BackgroundTaskDoWork(intAction,oAsyncTask);
	        	break;
        	}
		}
		catch(Exception ex)
		{
			// Log the message to Google Analytics
			blnReturn= false;
			// Any exception counts as failure, so BackgroundTaskResult shows a toast.
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork()", this, ex);
		}
		return blnReturn;
	}
	
	
	/**
	 * Handles the result from the background thread
	 * @param blnSuccess
	 * @param blnCancelled
	 * @param intAction
	 */
	@Override
	public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled)
	{
		try
		{
			// Runs on the UI thread after BackgroundTaskDoWork returns for the same action.
			switch(intAction)
        	{
        	// Display The Loaded Audits
        	case kBKG_LOAD_AUDIT:
	        	// Update the listview if the load was successful
        		if (blnSuccess)
				{
        			// Refresh the List
		        	lstAudits.setAdapter(marrQSRsArrayAdapter);
	        		        	
		        	// Check we have loaded the audits
		        	if (lstAudits.getCount()== 0)
		        	{
		        		// finish the activity
		        		finish();
		        	}
				}
				else
				{
					// Falls back to a fixed "ERROR" text when no message was stored.
					if (TextUtils.isEmpty(ErrorMessage))
					{
						cApplicationData.ShowToast(this,"ERROR");
					}
					else
					{
						cApplicationData.ShowToast(this, ErrorMessage);
					}
				}
	        	break;
        	
        	// Create and resume share one outcome: on success both open the question set screen.
        	case kBKG_CREATE_AUDIT:
        	case kBKG_RESUME_AUDIT:
        		if (blnSuccess)
				{
        			// Go to the Question Set screen
					mGoToQuestionSetScreen();
				}
        		else
        		{
					if (TextUtils.isEmpty(ErrorMessage))
					{
						cApplicationData.ShowToast(this,"ERROR");
					}
					else
					{
						cApplicationData.ShowToast(this, ErrorMessage);
					}
        		}
        		break;
        	default:
        		// Default to base method
        		super.BackgroundTaskResult(intAction,blnSuccess,blnCancelled);
        		break;
        	}
		}
		catch(Exception ex)
		{
			// Log the message to Google Analytics
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult()", this, ex);
		}
	}	
	
	
	
	/**
	 * Occurs when an item is selected in the listview of audits
	 */
	private AdapterView.OnItemClickListener ListItemClickListener= new AdapterView.OnItemClickListener()
	{

		// Runs on the UI thread; stores the chosen id for the resume task to read.
		@Override
		public void onItemClick(AdapterView<?> parent, View oView, final int position, long arg3) 
		{
			try
			{
				// Initialise variables
				cAudit oSelectedQSR;
				
				// Get the selected Audit
				oSelectedQSR= (cAudit) parent.getItemAtPosition(position);					
				// A null item means nothing is resumed and the stored id keeps its old value.
				if (oSelectedQSR!= null)
				{
	        		// Remember the Audit id
					moSelectedAuditId= oSelectedQSR.getLocalId();
					
	        		// Resume the Audit
	        		StartBackgroundTask(kBKG_RESUME_AUDIT,"Resuming Audit");
				}				
			}
			catch(Exception ex)
			{
				// Log the message to Google Analytics
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ListItemClickListener", FrmQuestionSetResultsListActivity.this, ex);
			}
		}
	};
	
	
	
	
}
