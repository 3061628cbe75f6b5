/*
 * Lets a user attach scan tags (NFC, QR or barcode) to locations in a team's site hierarchy, and
 * detach them. A cursor loader fills the team spinner. Choosing a team loads its sites into the
 * list, where taps, double taps and horizontal flings select, drill into or climb out of levels,
 * and the breadcrumb strip jumps back up. A tag arrives either through NFC foreground dispatch,
 * which saves at once, or as a result from the scan activity, which is confirmed in a dialog
 * first. The pending scan stays in fields until the background task's result clears them. The save
 * task looks the code up, refuses tags held by another location or a user, otherwise creates or
 * reassigns the tag and links it to the location, and tries to write a scan audit log on every
 * exit.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.HorizontalListView;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog.eTagtypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cTag.eStatecodeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cTag.eStatusEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cTag.eStatuscodeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cTag.eTypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam.eTeamtypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTagItem;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * Overrides the base activity's background-task hooks (BackgroundTaskDoWork, BackgroundTaskResult,
 * ShowActivityIndicatorAndLockUI) and locationFound, and is its own loader callback for the team
 * list.
 */
public class FrmEditTagsActivity extends aFrmLocationActivity
										implements LoaderManager.LoaderCallbacks<Cursor> {
	/*------------------------------------------------------------------------------------------------------
	 * 
	 * COMMON
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	private static final String TAG = "FrmEditTagsActivity";
	/**
	 * Intent extra keys. Their values are parsed with UUID.fromString, so a caller must pass a
	 * UUID's string form. The team id picks the spinner row in onLoadFinished, and the two ids
	 * together drive mSelectDefaultTeamAndLocation.
	 */
	public static final String kCALLER_ACTIVITY_TEAMID = "teamid";
	public static final String kCALLER_ACTIVITY_LOCATIONID = "locationid";
	/**
	 * Request code checked in onActivityResult to recognise the FrmScanTagActivity result.
	 */
	private static final int ACTIVITY_SCAN = 100;

	/*------------------------------------------------------------------------------------------------------
	 * 
	 * CONTROLS & DATA
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	private Spinner spTeam;
	/**
	 * Spinner adapter showing the team cursor's "name" column. It starts with no cursor;
	 * onLoadFinished supplies one through swapCursor.
	 */
	SimpleCursorAdapter moTeamListAdapter = null;
	
	/**
	 * Holds the chosen team, the drill-down level, the breadcrumb sites and the selected site. The
	 * selected site's Tag field is what every scan, delete and icon state check reads.
	 */
	cSitesListAdapter moSitesListAdapter = null;

	private ListView lstSites;
	private TextView lblBarcode;
	private ImageView imgScan;
	private ImageView imgDelete;
	
	/**
	 * Defaults taken from the launching intent. moDefaultLocationId is cleared on first use, so it
	 * applies to one team selection only.
	 */
	private UUID moDefaultTeamId;
	private UUID moDefaultLocationId;

	private HorizontalListView lstLocationBreadcrumb;
	/**
	 * Backing list for the breadcrumb strip, rebuilt from the adapter's levels by
	 * mUpdateBreadcrumbList.
	 */
	private ArrayList<cSite> marrBreadcrumb;
	private cBreadcrumbListArrayAdapter moBreadcrumbAdapter;

	/**
	 * One dialog reused for both prompts. moCustomAlert_Tag records which POPOVER_ code it
	 * currently shows, and the button listeners switch on that code.
	 */
	private Dialog moCustomAlert;
	private int moCustomAlert_Tag;

	/**
	 * Null on devices without NFC, which is why every use is guarded.
	 */
	private NfcAdapter mAdapter;
	/**
	 * Pending scan: the hex id of an NFC tag (null for scanner results) and the tag's content or
	 * the scanner's contents. They stay set from the scan until BackgroundTaskResult clears them.
	 * While either is set, onResume skips reloading the team list.
	 */
	private String mstrScannedTagID;
	private String mstrScannedTagPayload;
	/**
	 * Scan kind flags. NFC is checked first, then QR; neither set means barcode. They set both the
	 * audit log Tagtype and the saved tag's Type.
	 */
	private boolean mblnIsNFC = false;
	private boolean mblnIsQRCode = false;
	/**
	 * Hand-over from BackgroundTaskDoWork to BackgroundTaskResult: the name of the location or
	 * user already holding the tag, and the message to show on failure.
	 */
	private String mstrAlreadyInUse;
	private String ErrorMessage;
	/**
	 * Last location reading received through locationFound.
	 */
	private Location moLocation = null;

	
	/*------------------------------------------------------------------------------------------------------
	 * 
	 * ACTIVITY
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Every view lookup and adapter setup below sits in one try, so a failure is logged and
		// the rest of the setup is skipped.
		super.onCreate(savedInstanceState, false);
		try
		{
			setContentView(R.layout.activity_edittags);
			mSetupActionBar();
			spTeam = (Spinner)findViewById(R.id.edittags_spTeam);
			lstSites = (ListView)findViewById(R.id.edittags_lstSites);
			lblBarcode = (TextView)findViewById(R.id.edittags_lblBarcode);
			imgScan = (ImageView)findViewById(R.id.edittags_imgScan);
			imgDelete = (ImageView)findViewById(R.id.edittags_imgDelete);
			
			// Maps the team cursor's "name" column onto the spinner row's text1 view.
			String[] columns = new String[] {"name" } ;  
			int[] to = new int[] {android.R.id.text1 } ;
			moTeamListAdapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_item, null, columns, to, 0);
			moTeamListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spTeam.setAdapter(moTeamListAdapter);
			spTeam.setOnItemSelectedListener(TeamSelectionListener);
			
			// Options are set before any team is chosen, because the first site load only happens
			// when the spinner selects a team.
			moSitesListAdapter = new cSitesListAdapter(lstSites);
			moSitesListAdapter.TagLookup = true;
			moSitesListAdapter.LoadTeamStatus = false;
			moSitesListAdapter.CheckForQuestionResults = false;
			moSitesListAdapter.CheckIsAuditable = false;
			moSitesListAdapter.Adhoc = false;
			moSitesListAdapter.TeamTypes = new eTeamtypeEnumerator[] { eTeamtypeEnumerator.SERVICETRACAUDIT, eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK, eTeamtypeEnumerator.SERVICETRAC, eTeamtypeEnumerator.SERVICETRACHELPDESK };
							
			// Single choice mode, so one site row at a time is shown as selected.
			lstSites.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);  

			// Touches on the site list go to the gesture detector first. It turns single taps into
			// select, double taps and right-to-left flings into expand, and left-to-right flings
			// into collapse.
			moSiteListGestureDetector = new GestureDetector(getApplicationContext(), new SiteListGestureListener());
			lstSites.setOnTouchListener(moSiteListGestureListener);
			
			// Built once and reused. Cancelling by back or an outside touch runs neither button
			// listener, so any pending scan values stay as they were.
			moCustomAlert = new Dialog(this);
			moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			moCustomAlert.setContentView(R.layout.custom_alert);
			moCustomAlert.setCancelable(true);
			moCustomAlert.setCanceledOnTouchOutside(true);

			// Get the bundle
			Bundle extras = getIntent().getExtras();
			// Without extras both defaults stay null. onLoadFinished then falls back to the audit
			// session's team, and no default location is applied.
			if (extras != null)
			{
				if (extras.containsKey(kCALLER_ACTIVITY_TEAMID))
					moDefaultTeamId = UUID.fromString(extras.getString(kCALLER_ACTIVITY_TEAMID));
				else
					moDefaultTeamId = null;

				if (extras.containsKey(kCALLER_ACTIVITY_LOCATIONID))
					moDefaultLocationId = UUID.fromString(extras.getString(kCALLER_ACTIVITY_LOCATIONID));
				else
					moDefaultLocationId = null;
			}

			{	// We can preselect the team
				// Loader state is kept by the LoaderManager across recreation, so a loader is only
				// created when none exists for this id.
				if (getSupportLoaderManager().getLoader(kURL_TEAMLIST_LOADER) == null)
		    		getSupportLoaderManager().initLoader(kURL_TEAMLIST_LOADER, null, this);
			}
			
			// Breadcrumb
			lstLocationBreadcrumb = (HorizontalListView)findViewById(R.id.lstLocationBreadcrumb);
			// The breadcrumb adapter wraps this same list, so clearing or filling it and then
			// calling notifyDataSetChanged refreshes the strip.
			marrBreadcrumb = new ArrayList<cSite>();
			moBreadcrumbAdapter = new cBreadcrumbListArrayAdapter(this, marrBreadcrumb);
			
			lstLocationBreadcrumb.setAdapter(moBreadcrumbAdapter);
			lstLocationBreadcrumb.setOnItemClickListener(moBreadcrumbListener);
			
			// Start with no pending scan so onResume loads the team list.
			mstrScannedTagID = null;
			mstrScannedTagPayload = null;
			mblnIsNFC = false;
			mblnIsQRCode = false;
			mAdapter = NfcAdapter.getDefaultAdapter(this);
		}
		catch(Exception ex)
		{ 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex); 
		}
	}
	
	@Override
	protected void onResume() {
	 super.onResume();
	 try
	 {
	  // Refreshes the barcode label and icons for the current selection.
	  spTeam.requestFocus();

	  mUpdateBarcodeStatus();
	  
	  // Foreground dispatch routes scanned NFC tags to onNewIntent while this screen is visible;
	  // onPause turns it off again.
	  if (mAdapter != null)
		  cApplicationData.setupForegroundDispatch(this, mAdapter);
	  
		// refresh data from sqlite.
		if (mstrScannedTagID == null && mstrScannedTagPayload == null) {
			// Only reached with no pending scan. A scanner result arrives in onActivityResult
			// before onResume. Reloading at that point would reselect the spinner team through
			// onLoadFinished and onItemSelected, which calls setSelectedTeam on the sites adapter
			// and clears the breadcrumb.
			if (getSupportLoaderManager().getLoader(kURL_TEAMLIST_LOADER) == null)
	    		getSupportLoaderManager().initLoader(kURL_TEAMLIST_LOADER, null, this);
			else
				getSupportLoaderManager().restartLoader(kURL_TEAMLIST_LOADER, null, this);
		}
	  
	 }
	 catch(Exception ex)
	 {
	  cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume()", this, ex); 
	 }
	}
	
	
	@Override
	protected void onPause()
	{
	  super.onPause();
	  try
	  {
		  // Mirrors the dispatch set up in onResume.
		  if (mAdapter != null)
			  mAdapter.disableForegroundDispatch(this);
	  }
	  catch(Exception ex)
	  {
	   cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause()", this, ex); 
	  }
	}

	@Override
	public void onNewIntent(Intent intent)
	{
	  try
	  {
	   Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		// An NFC scan needs a selected site to attach to; without one only a toast is shown.
		if (moSitesListAdapter.getSelectedSite() == null)
		{
			cApplicationData.ShowToast(getApplicationContext(), R.string.frmscantag_nfc_location_not_selected);
			return;
		}

	   // Only a selected site without a tag accepts the scan. A site that already has a tag
	   // ignores the intent without any message.
	   if (intent.hasExtra(NfcAdapter.EXTRA_TAG) && moSitesListAdapter.getSelectedSite().Tag == null)
	   {
		Tag oTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
 		// The tag id is stored as hex and the content is read from the tag. Both are kept, so the
 		// save task can look up by either one.
 		mstrScannedTagID = cApplicationData.BinaryToHex(oTag.getId());
 		mstrScannedTagPayload = cApplicationData.ReadFromNFCTag(this, intent, oTag);
 	
 		mblnIsNFC = true;
 		mblnIsQRCode = false;
	
 		// NFC scans save straight away, without the confirm dialog used for scanner results.
 		StartBackgroundTask(FrmEditTagsActivity.kBACKGROUND_TASK_ACTION_SAVE, "Saving");
	   }
	  }
	  catch(Exception ex)
	  {
	   cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onNewIntent()", this, ex); 
	  }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 

		if (resultCode == RESULT_OK && requestCode == ACTIVITY_SCAN) { 
			if(data != null) { 
				try
				{
					// The scanner returns "contents" and optionally "isqrcode"; a missing flag
					// means barcode. The NFC id is cleared so the lookup and the prompt both use
					// the payload.
					if (data.hasExtra("contents"))
					{
						mstrScannedTagID = null;
						mstrScannedTagPayload = data.getStringExtra("contents");
						mblnIsNFC = false;
						mblnIsQRCode = data.getBooleanExtra("isqrcode", false);
						
						// The save only starts if the user confirms with the positive button.
						mShowPopOver(POPOVER_SAVE_TAG);
					}
					else
					{
						cApplicationData.ShowToast(this, getString(R.string.error_scanning));
					}
				}
				catch(Exception ex)
				{ 
					cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, ex); 
				}
			} 
		}
	}
		

	/*------------------------------------------------------------------------------------------------------
	 * 
	 * MENUS & OPTIONS
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.frm_info, menu);
			// Visibility of the high-priority helpdesk item follows ShowHPicon from the base
			// activity.
			menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
			return true;
		} catch(Exception ex) { 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex); }
		return false;
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu){
		try { 
			menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
			return super.onPrepareOptionsMenu(menu);
		} catch(Exception ex) { 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, ex); 
			}
		return false; 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Handle item selection
			switch (item.getItemId()) {
				case R.id.action_hptask: 
					gotoHelpdeskHighPriority();
					break;
				// Up navigation leaves with RESULT_CANCELED, whatever was saved during the visit.
				case android.R.id.home:
					setResult(RESULT_CANCELED);
					finish();
					break;
			}
		} catch (Exception ex) { 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG,"onOptionsItemSelected()", this, ex); }
		// The base handler is still called for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}


	/*------------------------------------------------------------------------------------------------------
	 * 
	 * BUTTON CLICKS
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	public void imgScan_click(View oView) { 
		try {
			// Scanning is only offered for a selected site without a tag. This matches when
			// mUpdateBarcodeStatus shows the scan icon at full opacity.
			if (moSitesListAdapter.getSelectedSite() != null
				&& moSitesListAdapter.getSelectedSite().Tag == null)
			{
				Intent i = new Intent(FrmEditTagsActivity.this, FrmScanTagActivity.class); 
				startActivityForResult(i, ACTIVITY_SCAN); 
			}
		} catch(Exception ex) { 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "imgScan_click()", this, ex); 
		}
	}

	public void imgDelete_click(View oView) { 
		try {
			// Delete needs a selected site that has a tag, and asks for confirmation before the
			// task runs.
			if (moSitesListAdapter.getSelectedSite() != null
					&& moSitesListAdapter.getSelectedSite().Tag != null)
			{
				mShowPopOver(POPOVER_DELETE_TAG);
			}
		} catch(Exception ex) { 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "imgDelete_click()", this, ex); 
		}
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Back climbs one drill-down level at a time and only leaves the activity at the top
			// level.
			if  (moSitesListAdapter != null
				&& moSitesListAdapter.getLevel() == 0)
				super.onBackPressed();
			else
				// Go up a level
				mCollapseSite();
		} catch (Exception ex) { 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onBackPressed()", getApplicationContext(), ex); 
		}
	}
	
	/*------------------------------------------------------------------------------------------------------
	 * 
	 * DIALOGS & POP-OVERS
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	View.OnClickListener CustomAlert_PostitiveButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {  
			try {
				// Dismisses first, then starts the background action that matches the prompt
				// shown.
				moCustomAlert.dismiss();
				switch (moCustomAlert_Tag) {
					case POPOVER_DELETE_TAG:
						StartBackgroundTask(kBACKGROUND_TASK_ACTION_DELETE, "Deleting Tag");
						break;
					case POPOVER_SAVE_TAG:
						StartBackgroundTask(kBACKGROUND_TASK_ACTION_SAVE, "Saving");
						break;
				}
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_PostitiveButton()", FrmEditTagsActivity.this, ex);
			}
		} 
	};
		
	View.OnClickListener CustomAlert_NegativeButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {  
			try {
				// Only dismisses. The scanned values stay set until a later scan replaces them or
				// a task result clears them.
				moCustomAlert.dismiss();
				switch (moCustomAlert_Tag) {
					case POPOVER_DELETE_TAG:
						break;
					case POPOVER_SAVE_TAG:
						break;
				}
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_NegativeButton()", FrmEditTagsActivity.this, ex);
			}
		} 
	};
	
	
	/*------------------------------------------------------------------------------------------------------
	 * 
	 * BACKGROUND TASK
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	private static final int kBACKGROUND_TASK_ACTION_DELETE = 10;
	/**
	 * Action codes passed to StartBackgroundTask and returned to BackgroundTaskDoWork and
	 * BackgroundTaskResult. locationFound also passes its intTag through as one of these. They are
	 * distinct from the POPOVER_ codes.
	 */
	private static final int kBACKGROUND_TASK_ACTION_SAVE = 20;
	
	@Override
	public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask)
	{
		try
		{
			// Reset on each run, so BackgroundTaskResult only shows a message from this run.
			ErrorMessage = ""; 
			
			switch (intAction)
			{
				case kBACKGROUND_TASK_ACTION_DELETE:
					cTag oTag = null;

					// Checks again at run time that the selected site still has a tag; with none,
					// nothing is saved and the task still reports success.
					if (moSitesListAdapter.getSelectedSite() != null
						&& moSitesListAdapter.getSelectedSite().Tag != null)
					{
						oTag = moSitesListAdapter.getSelectedSite().Tag;
						// The tag goes back to SPARE with an empty location, and the location's
						// Tag link is emptied as well.
						oTag.Location = aDatabaseTable.kEMPTY_UUID;
						oTag.Status = eStatusEnumerator.SPARE;
						
						cLocation oLocation = cLocation.Load(moSitesListAdapter.getSelectedSite().getLocationid(), getApplicationContext());
						oLocation.Tag = aDatabaseTable.kEMPTY_UUID;
						
						// Both records are saved inside one transaction. setTransactionSuccessful
						// is only reached when both Save calls return, and endTransaction in the
						// finally block runs either way.
						cDatabaseManager.getInstance().beginTransaction(getApplicationContext());
						try
						{
							oTag.Save(getApplicationContext());
							oLocation.Save(getApplicationContext());
							cDatabaseManager.getInstance().setTransactionSuccessful(getApplicationContext());
				    	}
				    	finally
				    	{
				    		cDatabaseManager.getInstance().endTransaction(getApplicationContext());
				    	}
						
						// Clearing the in-memory tag lets mUpdateBarcodeStatus, called from the
						// result, re-enable scanning for this site.
						moSitesListAdapter.getSelectedSite().Tag = null;
					}
					return true;
					
				case kBACKGROUND_TASK_ACTION_SAVE:
	 				// Create scanauditlog
	 				cScanauditlog oScanauditlog = new cScanauditlog();
	 				// Info starts as "NOT FOUND" and the ids start as the empty UUID. Each branch
	 				// below rewrites Info as the outcome becomes known.
	 				oScanauditlog.Info = "NOT FOUND";
	 				oScanauditlog.Scandatetime = cServerTime.Now(getApplicationContext());
	 				// NFC takes precedence over QR; a scan with neither flag is logged as BARCODE.
	 				if (mblnIsNFC)
	 					oScanauditlog.Tagtype = eTagtypeEnumerator.NFC;
	 				else if (mblnIsQRCode)
	 					oScanauditlog.Tagtype = eTagtypeEnumerator.QR;
	 				else
	 					oScanauditlog.Tagtype = eTagtypeEnumerator.BARCODE;
	 			
	 				cApplicationData oApp = cApplicationData.sharedApplicationData(getApplicationContext());
	 				// The audit session id is only attached when the current session is saved and
	 				// hasNonDraftQsr is true; otherwise it is left unset.
	 				if (oApp.getCurrentAuditSession(getApplicationContext()).isSaved() && oApp.getCurrentAuditSession(getApplicationContext()).hasNonDraftQsr(getApplicationContext()))
	 					oScanauditlog.Auditsessionid = oApp.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
	
	 				oScanauditlog.Tagid = aDatabaseTable.kEMPTY_UUID;
	 				oScanauditlog.Locationid = aDatabaseTable.kEMPTY_UUID;
	 				oScanauditlog.Createdby = cApplicationData.sharedApplicationData(getApplicationContext()).getUserId();
	
	 				oTag = null;
	 				// The scan audit log is saved whichever way this block is left
	 				try
					{ 
						// A lookup needs at least one non-empty value. The NFC id is searched
						// first, and the payload only when that returns no tag.
						if (TextUtils.isEmpty(mstrScannedTagID) == false
							|| TextUtils.isEmpty(mstrScannedTagPayload) == false)
						{
							oTag = cTagItem.LoadTagByScancode(getApplicationContext(), mstrScannedTagID);
							if (oTag == null)
								oTag = cTagItem.LoadTagByScancode(getApplicationContext(), mstrScannedTagPayload);
							
							oScanauditlog.Info = "SUCCESS";
						}
						else
						{
							// In this branch both values are null or empty. An empty payload gets
							// the "no contents" message; a null payload gets the generic barcode
							// error. The audit log is still saved by the finally block, with the
							// invalid-tag note.
							if (mstrScannedTagPayload != null && mstrScannedTagPayload.trim().equals(""))
								ErrorMessage = "Tag has no contents, pleasure try another tag.";
							else
								ErrorMessage = getString(R.string.scanloc_page_barcodeerrordesc);
							oScanauditlog.Info = "ERROR INFO: invalid tag scanned";
							return false;
						}
	
						if (oTag != null)
						{
							oScanauditlog.Tagid = oTag.getTagid();
		
							// These notes only stay in the log if no later step rewrites Info. The
							// conflict and assignment branches below each set their own text.
							if (oTag.Status == eStatusEnumerator.SPARE)
							{
								oScanauditlog.Info = "ERROR INFO: Tag with code " + oTag.Scancode.toString() + " is a spare tag";
							}
							else if (oTag.Statecode == eStatecodeEnumerator.INACTIVE)
							{
								oScanauditlog.Info = "ERROR INFO: Tag with code " + oTag.Scancode.toString() +" is inactive";
							}
						}
						else
						{
							oScanauditlog.Tagid = aDatabaseTable.kEMPTY_UUID;
							// For example, NFC id "ABC" with payload "XYZ" gives "NOT FOUND: Tag
							// with NFC ID 'ABC' Scancode 'XYZ' does not exist on the system".
							oScanauditlog.Info = "NOT FOUND: Tag with";
	
							if (TextUtils.isEmpty(mstrScannedTagID) == false)
								oScanauditlog.Info += " NFC ID '" + mstrScannedTagID + "'";
		
							if (TextUtils.isEmpty(mstrScannedTagPayload) == false)
								oScanauditlog.Info += " Scancode '" + mstrScannedTagPayload + "'";
		
							oScanauditlog.Info += " does not exist on the system";
						}

						// Save the new location
						if (moSitesListAdapter.getSelectedSite() == null)
						{
							// The site check comes after the lookup, so a scan made without a
							// selected site is still logged with its lookup result.
							ErrorMessage = getString(R.string.frmscantag_nfc_location_not_selected);
							return false;
						}

						cSite oSite = moSitesListAdapter.getSelectedSite();
						// Cleared on each run so a holder name from an earlier run is never shown.
						mstrAlreadyInUse = null;
						
						// The audit location is the tag's current location when it has a non-empty
						// one, and otherwise the selected site.
						if (oTag != null 
							&& oTag.Location != null 
							&& cApplicationData.IsEmptyUUID(oTag.Location) == false)
							oScanauditlog.Locationid = oTag.Location;
						else
							oScanauditlog.Locationid = oSite.getLocationid();

						// NFC TAG found??
						if (oTag == null)
						{
							// Create the NEW tag
							oTag = new cTag();
							// A new tag's Scancode is the NFC id when present, else the payload,
							// and its Name copies the Scancode. It is created active and already
							// linked to the selected site's location.
							if (TextUtils.isEmpty(mstrScannedTagID) == false)
								oTag.Scancode = mstrScannedTagID;
							else
								oTag.Scancode = mstrScannedTagPayload;
								
							oTag.Name = oTag.Scancode;
							oTag.Status = eStatusEnumerator.LOCATIONTAG;
							oTag.Overriddencreatedon = cServerTime.Now(getApplicationContext());
							oTag.Location = oSite.getLocationid();
							oTag.Statecode = eStatecodeEnumerator.ACTIVE;
							oTag.Statuscode = eStatuscodeEnumerator.ACTIVE;
							if (mblnIsNFC)
								oTag.Type = eTypeEnumerator.NFC;
							else if (mblnIsQRCode)
								oTag.Type = eTypeEnumerator.QR;
							else
								oTag.Type = eTypeEnumerator.BARCODE;
		
								
							// The location is pointed at the new tag's id, and both are saved in
							// one transaction, as in the delete path.
							cLocation oLocation = cLocation.Load(oSite.getLocationid(), getApplicationContext());
							oLocation.Tag = oTag.getTagid();

							oScanauditlog.Info = "SUCCESS: Tag created for location '" + oLocation.Name + "'";
							
							cDatabaseManager.getInstance().beginTransaction(getApplicationContext());
							try
							{
								oTag.Save(getApplicationContext());
								oLocation.Save(getApplicationContext());
								cDatabaseManager.getInstance().setTransactionSuccessful(getApplicationContext());
					    	}
					    	finally
					    	{
					    		cDatabaseManager.getInstance().endTransaction(getApplicationContext());
					    	}

							// Updating the in-memory site makes the barcode label show the new
							// scancode and enables delete.
							oSite.Tag = oTag;

						}
						else
						{
							// Tag already assigned??
							if (oTag.Location != null && oTag.Location.equals(aDatabaseTable.kEMPTY_UUID) == false
								 && oTag.Status == eStatusEnumerator.LOCATIONTAG)
							{
								// A tag with LOCATIONTAG status and a non-empty location is
								// refused, even when that location is the selected site. A failure
								// while loading the location's name only appends the exception
								// text to the message.
								mstrAlreadyInUse = null;

								ErrorMessage = getString(R.string.frmscantag_nfc_location_has_tag);
								try 
								{
									oScanauditlog.Info = "ERROR INFO: Tag already belong to another location";
									cLocation oLocation = cLocation.Load(oTag.Location, getApplicationContext());
									if (oLocation != null && TextUtils.isEmpty(oLocation.Name) == false)
									{
										mstrAlreadyInUse = oLocation.Name;
										oScanauditlog.Info += " '" + oLocation.Name + "'";
									}
								}
								catch (Exception ex)
								{
									cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork SAVE - exising location", getApplicationContext(), ex);
									ErrorMessage += " " + ex.getLocalizedMessage();
								}
								return false;
							}
							// User Tag
							else if (oTag.User != null && oTag.User.equals(aDatabaseTable.kEMPTY_UUID) == false
									 && oTag.Status == eStatusEnumerator.USERTAG)
							{
								// Starts as "" rather than null. BackgroundTaskResult therefore
								// shows ErrorMessage unless the user's full name was found, in
								// which case it uses the already-on-location toast with that name.
								mstrAlreadyInUse = "";

								ErrorMessage = getString(R.string.frmscantag_user_tag_scan);
								try 
								{
									oScanauditlog.Info = "ERROR INFO: This is a User tag";
									cSystemuser oUser = cSystemuser.Load(oTag.User, getApplicationContext());
									if (oUser != null && TextUtils.isEmpty(oUser.Fullname) == false)
									{
										mstrAlreadyInUse = oUser.Fullname;
										oScanauditlog.Info += "  assigned to '" + oUser.Fullname + "'";
									}

								}
								catch (Exception ex)
								{
									cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork SAVE - exising user", getApplicationContext(), ex);
									ErrorMessage += " " + ex.getLocalizedMessage();
								}
								return false;
							}
							else
							{
								// Any other existing tag, for example a spare one, is moved to the
								// selected location and made active. Its Statuscode is left as
								// stored.
								oTag.Status = eStatusEnumerator.LOCATIONTAG;
								oTag.Location = oSite.getLocationid();
								oTag.Statecode = eStatecodeEnumerator.ACTIVE;
								if (mblnIsNFC)
									oTag.Type = eTypeEnumerator.NFC;
								else if (mblnIsQRCode)
									oTag.Type = eTypeEnumerator.QR;
								else
									oTag.Type = eTypeEnumerator.BARCODE;
								
								cLocation oLocation = cLocation.Load(oSite.getLocationid(), getApplicationContext());
								oLocation.Tag = oTag.getTagid();
								
								oScanauditlog.Info = "SUCCESS: Tag assigned to location '" + oLocation.Name + "'";
								
								cDatabaseManager.getInstance().beginTransaction(getApplicationContext());
								try
								{
									oTag.Save(getApplicationContext());
									oLocation.Save(getApplicationContext());
									cDatabaseManager.getInstance().setTransactionSuccessful(getApplicationContext());
						    	}
						    	finally
						    	{
						    		cDatabaseManager.getInstance().endTransaction(getApplicationContext());
						    	}
								
								oSite.Tag = oTag;
							}
						}
						// The finally block below still runs before this value is returned.
						return true;
					}
					finally
					{
						// Runs on every exit from the try, including the false returns and
						// exceptions. Sync is only started when none is running and auto upload is
						// set; without connectivity a notification is shown instead. Errors here
						// are logged and swallowed, so the try's result stands, and a thrown
						// exception still reaches the outer catch.
						try
						{
							oScanauditlog.Save(getApplicationContext());
							if (cSyncAdaptor.getIsSyncRunning() == false
								&& cSyncAgentSettings.getAutoUploadSync(this.getApplicationContext()) != 0)
							{
								if (cHTTPHelper.checkConnectivity(getApplicationContext()) == true)
									cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
			
								else
									cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true,
											R.string.error_no_internet_connection);
							}
						}
						catch (Exception ex)
						{
							cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork - Save ScanAuditLog", this, ex);
						}
					}

				// Unknown action codes do nothing and report success.
				default:
					return true;
			}
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork()", getApplicationContext(), ex); 
			// The exception text becomes the toast shown by BackgroundTaskResult.
			ErrorMessage = ex.getLocalizedMessage();
		}
		return false;
	}
	
	@Override 
	public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled)
	{
		try
		{
			switch (intAction)
			{
				case kBACKGROUND_TASK_ACTION_DELETE:
					// The deleted toast is shown whether or not the task succeeded.
					if (moSitesListAdapter.getSelectedSite() != null)
					{
						cApplicationData.ShowToast(this, R.string.tagreg_page_tagdeleted, moSitesListAdapter.getSelectedSite().Name);
					}
					break;
				case kBACKGROUND_TASK_ACTION_SAVE:
					if (blnSuccess)
					{
						if (moSitesListAdapter.getSelectedSite() != null)
						{
							cApplicationData.ShowToast(this, R.string.tagreg_page_tagadded, moSitesListAdapter.getSelectedSite().Name);
						}
					}
					else
					{
						// Failure message priority: the holder's name first, then ErrorMessage,
						// then a generic error toast.
						if (TextUtils.isEmpty(mstrAlreadyInUse) == false)
						{
							// This tag has already assigned to a location
							cApplicationData.ShowToast(getApplicationContext(), R.string.tagreg_page_tagalreadyonloc, mstrAlreadyInUse);
						}
						else if (TextUtils.isEmpty(ErrorMessage) == false)
						{
							// Show the error
							cApplicationData.ShowToast(getApplicationContext(), ErrorMessage);
						}
						else
						{
							cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
						}
					}
					break;
			}
			// Cleared after every action, so the next onResume reloads teams again and the next
			// scan starts from nothing.
			mstrScannedTagID = null;
			mstrScannedTagPayload = null;
			
			// Refresh the barcode status
			mUpdateBarcodeStatus();
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult()", getApplicationContext(), ex);
		}
	}
	
	@Override
	public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String actionDescription)
	{
		// The title text is set on both lock and unlock; only the indicator's visibility changes.
		LinearLayout llActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
		
		TextView lblActionDescription = (TextView) findViewById(R.id.progressTitle);
		lblActionDescription.setText(actionDescription);
		
		if (blnLock)
			llActivityIndicator.setVisibility(View.VISIBLE);
		else
			llActivityIndicator.setVisibility(View.GONE);
	}

	/*------------------------------------------------------------------------------------------------------
	 * 
	 * LOCATION DETECTION
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	@Override
	public void locationFound(boolean blnFound, Location oLocation, int intTag)
	{
		try
		{
			// A reading is only stored when one was found, but the background task starts either
			// way, with intTag used as the action code.
			if (blnFound)
			{
				this.moLocation = oLocation;
			}
			
			StartBackgroundTask(intTag, "Saving Tag for Location");
		}
		catch(Exception ex)
		{ 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "locationFound", this, ex); 
		}
	}
	

	/*------------------------------------------------------------------------------------------------------
	 * 
	 * CODE
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	private void mToggleImageAlpha(ImageView imgView, boolean blnEnabled)
	{
		// 255 is fully opaque and 64 is about a quarter. mutate() keeps the alpha change on this
		// view's drawable instead of on state shared with other users of the same resource. Dimmed
		// icons still receive clicks, which is why the click handlers re-check the site state.
		if (blnEnabled)
			imgView.getDrawable().mutate().setAlpha(255); 
		else
			imgView.getDrawable().mutate().setAlpha(64); 
	}

	private void mUpdateBarcodeStatus()
	{
		// Three states: no site selected (both icons dimmed), site with a scancode (label shows
		// the code, delete enabled), site without a tag (scan enabled).
		if (moSitesListAdapter.getSelectedSite() == null)
		{
			lblBarcode.setText(R.string.tagreg_page_barcode);
			mToggleImageAlpha(imgDelete, false);
			mToggleImageAlpha(imgScan, false);
		}
		else
		{
			if (moSitesListAdapter.getSelectedSite().Tag != null
				&& TextUtils.isEmpty(moSitesListAdapter.getSelectedSite().Tag.Scancode) == false)
			{
				lblBarcode.setText(moSitesListAdapter.getSelectedSite().Tag.Scancode);
				mToggleImageAlpha(imgDelete, true);
				mToggleImageAlpha(imgScan, false);
			}
			else
			{
				lblBarcode.setText(R.string.tagreg_page_barcode);
				mToggleImageAlpha(imgDelete, false);
				mToggleImageAlpha(imgScan, true);
			}
		}
	}

	/**
	 * Collapses before rebuilding, so the breadcrumb and the barcode status reflect the new level.
	 */
	private void mCollapseSite()
	{
		// Go up a level
		moSitesListAdapter.collapse();

		// Refresh the breadcrum
		mUpdateBreadcrumbList();

		// Refresh the barcode status
		mUpdateBarcodeStatus();
	}

	private void mSelectSite(int intPosition)
	{
		// The row at this position becomes the selected site, and the icons are updated to match.
		cSite oSite = (cSite)moSitesListAdapter.getItem(intPosition);
		moSitesListAdapter.setSelectedSite(oSite);
		
		// Refresh the barcode status
		mUpdateBarcodeStatus();
	}

	private void mExpandSite(int intPosition) throws Exception
	{
		// When the drill-down succeeds a new level is shown, so the breadcrumb and status are
		// refreshed. Otherwise the row is simply selected.
		if (moSitesListAdapter.drilldownIntoSite(intPosition, this, null))
		{
			// Refresh the breadcrum
			mUpdateBreadcrumbList();

			// Refresh the barcode status
			mUpdateBarcodeStatus();
		}
		else
			mSelectSite(intPosition);
	}
	
	private void mUpdateBreadcrumbList()
	{
		marrBreadcrumb.clear();
		// One crumb per level: at level 2 the list holds getBreadcrumb(0) and getBreadcrumb(1),
		// and at level 0 it is empty.
		for (int i = 0; i < moSitesListAdapter.getLevel(); i++)
		{
			cSite oSite = moSitesListAdapter.getBreadcrumb(i);
			marrBreadcrumb.add(oSite);
		}
		moBreadcrumbAdapter.notifyDataSetChanged();
	}

	private void mSetupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		// Shows the up arrow and the title; onOptionsItemSelected handles the up arrow as cancel.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true); 
		actionBar.setTitle(getString(R.string.tagreg_page_tagregistration));
	}

	/**
	 * Stored in moCustomAlert_Tag to say which prompt the shared dialog is showing.
	 */
	private static final int POPOVER_DELETE_TAG = 101; 
	private static final int POPOVER_SAVE_TAG = 102;
	public void mShowPopOver(int intTag)
	{  
		try
		{ 
			moCustomAlert_Tag = intTag;
			TextView lblDeleteMessage;
			Button btnPositive;
			Button btnNegative;

			// Controls are looked up and listeners reattached on every call, because one dialog
			// serves both prompts.
			lblDeleteMessage = (TextView)moCustomAlert.findViewById(R.id.customalert_message);
			btnPositive = (Button)moCustomAlert.findViewById(R.id.customalert_btnpositive);
			btnPositive.setOnClickListener(CustomAlert_PostitiveButton);
			btnNegative = (Button)moCustomAlert.findViewById(R.id.customalert_btnnegative);
			btnNegative.setOnClickListener(CustomAlert_NegativeButton);

			switch (moCustomAlert_Tag)
			{
				case POPOVER_DELETE_TAG:
					lblDeleteMessage.setText(getString(R.string.tagreg_page_deletetag_qmark));
					break;

				case POPOVER_SAVE_TAG:
					// The prompt shows the NFC id when there is one, and otherwise the scanner's
					// payload.
					if (TextUtils.isEmpty(mstrScannedTagID) == false)
						lblDeleteMessage.setText(getString(R.string.tagreg_page_savebarcodeprompt, mstrScannedTagID));
					else
						lblDeleteMessage.setText(getString(R.string.tagreg_page_savebarcodeprompt, mstrScannedTagPayload));
					break;
				default:
					// An unknown code returns without showing the dialog.
					return;
			}
			moCustomAlert.show();

		}
		catch(Exception ex)
		{ 
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPasswrodPopOver()", this, ex); 
		}
	}

	/*------------------------------------------------------------------------------------------------------
	 * 
	 * DATA HANDLING
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	private boolean mSelectDefaultTeamAndLocation(cTeam oSelectedTeam) throws Exception
	{
		// Only applies when a default location is set and the selected team matches the non-empty
		// default team id. Otherwise it returns false, and the caller loads the team's sites from
		// the top.
		if (cApplicationData.IsEmptyUUID(this.moDefaultLocationId)
			|| oSelectedTeam == null || cApplicationData.IsEmptyUUID(oSelectedTeam.getTeamid())
			|| cApplicationData.IsEmptyUUID(moDefaultTeamId)
			|| moDefaultTeamId.equals(oSelectedTeam.getTeamid()) == false)
			return false;
		
		// Copied and then cleared, so later team selections do not jump to this location again.
		final UUID moLocationId = this.moDefaultLocationId;
		this.moDefaultLocationId = null;
		
		// Show the activity indicator while the default site loads
		final LinearLayout oActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
		TextView lblProgressTitle = (TextView) findViewById(R.id.progressTitle);
		lblProgressTitle.setText("Selecing Default Team and Location");
		oActivityIndicator.setVisibility(View.VISIBLE);

		// The completion callback goes through runOnUiThread before touching views. When the call
		// returns false the indicator is hidden here. The method returns true either way, so the
		// caller does not also call setSelectedTeam.
		if (moSitesListAdapter.setSelectedTeamAndLoadForSite(oSelectedTeam.getTeamid(),
																				moLocationId,
																				false,
																				false,
																				this,
																				new Runnable() {
				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try
								{
									// Keep the selected site
									if (moSitesListAdapter.getSelectedSite() != null)
									{
										// Scrolls to the selected row and focuses it. getChildAt
										// counts only the child views currently attached to the
										// list, so the result may be null and is checked.
										lstSites.setSelection(moSitesListAdapter.getSelectedSitePosition());
										View selView = lstSites.getChildAt(moSitesListAdapter.getSelectedSitePosition());
										if (selView != null)
											selView.requestFocus();
									}
									// Refresh the breadcrumb
									mUpdateBreadcrumbList();
									mUpdateBarcodeStatus();

									oActivityIndicator.setVisibility(View.GONE);
								}
								catch(Exception ex)
								{ 
									cApplicationData.LogExceptionInGoogleAnalytics(TAG, "setSelectedTeamAndLoadForSite - callback - UI thread call", getApplicationContext(), ex); 
								}
							}
						});
					} catch (Exception ex) {
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "setSelectedTeamAndLoadForSite - callback", getApplicationContext(), ex); 
					}
				}}
			) == false)
		{
			// Hide the activity indicator
			oActivityIndicator.setVisibility(View.GONE);
		}
		return true;
	}
	

	
	/*------------------------------------------------------------------------------------------------------
	 * 
	 * LISTENERS
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	AdapterView.OnItemSelectedListener TeamSelectionListener = new AdapterView.OnItemSelectedListener() {  
		@Override
		public void onItemSelected(AdapterView<?> parentView, View oView, int position, long id) {  
			try
			{
				// The spinner's selected item is the team cursor positioned on that row, which
				// cTeam is built from.
				if (parentView == spTeam)
				{
					Cursor oCursor = (Cursor)spTeam.getSelectedItem();
					cTeam oSelectedTeam = null;
					if (oCursor != null)
						oSelectedTeam = new cTeam(oCursor);
	
					// The default team and location are tried first. Otherwise the team's sites
					// load from the top and the breadcrumb is emptied to match.
					if (mSelectDefaultTeamAndLocation(oSelectedTeam) == false)
					{
						moSitesListAdapter.setSelectedTeam(oSelectedTeam.getTeamid(), FrmEditTagsActivity.this, null);

						// Reset the breadcrumb
						marrBreadcrumb.clear();
						moBreadcrumbAdapter.notifyDataSetChanged();
					}
				}
			}
			catch (Exception ex)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onItemSelected()", getApplicationContext(), ex);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {  
			try
			{
				if (parentView == spTeam)
				{
					// With no team selected the sites adapter is given a null team and the
					// breadcrumb is emptied.
					moSitesListAdapter.setSelectedTeam(null, FrmEditTagsActivity.this, null);

					// Reset the breadcrumb
					marrBreadcrumb.clear();
					moBreadcrumbAdapter.notifyDataSetChanged();
				}
				
			}
			catch (Exception ex)
 			{
 				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onNothingSelected()", getApplicationContext(), ex);
 			}
		}
	}; 
	
	private AdapterView.OnItemClickListener moBreadcrumbListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, final int intPostion, long arg3) {
			try
			{
				// Reloads the current team with the tapped crumb's location, then the callback
				// scrolls to the selected site and rebuilds the breadcrumb on the UI thread.
				cSite oSite = marrBreadcrumb.get(intPostion);
				moSitesListAdapter.setSelectedTeamAndLoadForSite(moSitesListAdapter.getSelectedTeamId(),
																					oSite.getLocationid(),
																					true,
																					false,
																					FrmEditTagsActivity.this,
																					new Runnable() {
						@Override
						public void run() {
							try {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try
										{
											// Keep the selected site
											if (moSitesListAdapter.getSelectedSite() != null)
											{
												lstSites.setSelection(moSitesListAdapter.getSelectedSitePosition());
												View selView = lstSites.getChildAt(moSitesListAdapter.getSelectedSitePosition());
												if (selView != null)
													selView.requestFocus();
											}
											
											// Refresh the breadcrumb
											mUpdateBreadcrumbList();
										}
										catch(Exception ex)
										{ 
											cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BreadcrumbListener - onItemClick() - callback - UI thread call", getApplicationContext(), ex); 
										}
									}
								});
							} catch (Exception ex) {
								cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BreadcrumbListener - onItemClick() - callback", getApplicationContext(), ex); 
							}
						}}
				);
			}
			catch (Exception ex)
			{
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BreadcrumbListener - onItemClick() - callback", getApplicationContext(), ex);
			}
		}
	};
	
	/*------------------------------------------------------------------------------------------------------
	 * 
	 * GESTURE DETECTION
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	private GestureDetector moSiteListGestureDetector;
	private View.OnTouchListener moSiteListGestureListener = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {  
	    	try {
	    		// The gesture detector sees each event first; only events it does not consume
	    		// reach the list's own handling.
	    		if (moSiteListGestureDetector.onTouchEvent(event)) 
	    			return true;
	    		else 
	    			return (lstSites.onTouchEvent(event));
	    	} catch (Exception ex) {
	    		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onTouch()", FrmEditTagsActivity.this, ex);
	    		try
	    		{
	    			// After an error the touch is turned into a click on the view and reported as
	    			// consumed.
	    			v.performClick();
	    		}
	    		catch(Exception ex2)
	    		{
		    		ex2.printStackTrace();  
	    		}
	    		return true;
	    	}
	    }
	};

	public class SiteListGestureListener extends GestureDetector.SimpleOnGestureListener { 
		/**
		 * Pixel and pixels-per-second thresholds. A fling counts with more than 120 horizontal
		 * travel, no more than 250 vertical drift and horizontal speed above 200. For example, x
		 * going from 400 to 250 with 40 drift at 900 px/s expands the row under the starting
		 * point; the same motion left-to-right collapses a level.
		 */
		private static final int kSWIPE_MIN_DISTANCE = 120;
		private static final int kSWIPE_MAX_OFF_PATH = 250;
		private static final int kSWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onDown(MotionEvent e) {
			Log.v(TAG, "SiteListGestureListener onDown");
			// Returning true makes the detector report the down event as consumed, so the touch
			// listener returns true and the list itself does not receive it.
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Immediately select the site
			try {
				// Selects the row under the tap point, without drilling down.
				int position = lstSites.pointToPosition((int) e.getX(), (int) e.getY());
				mSelectSite(position);
				return true;
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSingleTapConfirmed()", getApplicationContext(), ex);
				return super.onSingleTapConfirmed(e);
			}
		}
		
		@Override
		public void onLongPress(MotionEvent e) { 
			super.onLongPress(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > kSWIPE_MAX_OFF_PATH)
					return false;
	
				if (e1.getX() - e2.getX() > kSWIPE_MIN_DISTANCE && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY) {
					int position = lstSites.pointToPosition((int) e1.getX(), (int) e1.getY());
					mExpandSite(position);
				}	else if (e2.getX() - e1.getX() > kSWIPE_MIN_DISTANCE	&& Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY) {
					mCollapseSite(); 
				}
			} catch (Exception ex) {
	    		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFling()", getApplicationContext(), ex);
			}
			// The superclass result is returned even after a fling was acted on.
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			try {
				// A double tap drills into the row under the touch point, or selects it when there
				// is no deeper level.
				int position = lstSites.pointToPosition((int) e.getX(), (int) e.getY());
				mExpandSite(position);
			} catch (Exception ex) {
	    		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDoubleTap()", getApplicationContext(), ex);
			}
			return true;
		}
	}
	
	/*------------------------------------------------------------------------------------------------------
	 * 
	 * LOADERS
	 * 
	 *------------------------------------------------------------------------------------------------------*/
	private static final int kURL_TEAMLIST_LOADER = 0; 

	@Override
	public CursorLoader onCreateLoader(int intLoaderID, Bundle args) {
		CursorLoader cursorLoader = null;
		// Only the team list loader is known; any other id gets a null loader.
		switch (intLoaderID) {
		case kURL_TEAMLIST_LOADER: 
			try
			{
				// The team list URI is looked up from the content provider by the name
				// "EditTagsTeamList".
				cursorLoader = new CursorLoader(this, cContentProvider.getUriFor(this, "EditTagsTeamList"), null, null, null, null);
			}
			catch(Exception ex)
			{ 
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateLoader", this, ex); 
			}
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> oLoader, final Cursor oCursor) {
		try {
			final int intLoaderID = oLoader.getId();
			switch (intLoaderID) {
			case kURL_TEAMLIST_LOADER:
				int intDefaultTeamPos = -1;

				// Select the preselected team
				if (oCursor.getCount() > 0) {
					// The intent's team id wins; without it the current audit session's selected
					// team is used.
					UUID oDefaultTeamId = moDefaultTeamId;
					
					if (oDefaultTeamId == null)
						oDefaultTeamId = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).getSelectedTeamId();
					
					if (oDefaultTeamId != null) {
						// Move to position with the default selected team
						oCursor.moveToFirst();
						// Scans the rows for the first matching "teamid". For example, with three
						// teams where the second matches, intDefaultTeamPos becomes 1.
						while (oCursor.isAfterLast() == false) {
							if (oDefaultTeamId.equals(UUID.fromString(oCursor.getString(oCursor.getColumnIndex("teamid"))))) {
								intDefaultTeamPos = oCursor.getPosition();
								break;
							}
							oCursor.moveToNext();
						}
					}
				}

				// The cursor is swapped in after the scan. The spinner selection that follows
				// fires onItemSelected, which loads that team's sites.
				moTeamListAdapter.swapCursor(oCursor);

				// NO RETURNING TEAM: Auto select the first team
				if (oCursor.getCount() > 0) {
					// With no matching team, or no default team at all, the first row is selected.
					if (intDefaultTeamPos == -1)
						spTeam.setSelection(0);
					else
						spTeam.setSelection(intDefaultTeamPos);
				}
				
				break;
			}

		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoadFinished", this, ex); 
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> oLoader) {
		try {
			final int intLoaderID = oLoader.getId();
			switch (intLoaderID) {
			case kURL_TEAMLIST_LOADER:
				// Detaches the cursor from the spinner adapter when the loader's data is reset.
				moTeamListAdapter.changeCursor(null); 
				break;
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoaderReset", this, ex); 
		}
	}	
}
