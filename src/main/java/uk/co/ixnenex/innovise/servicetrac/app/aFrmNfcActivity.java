package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Intent;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTagItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * Base activity that receives NFC tag scans through the foreground dispatch system
 * and barcode / QR code scans through FrmScanTagActivity.
 * A scanned tag is looked up in the background task kACTION_TAG_SCANNING,
 * a scan audit log row is saved and the result is shown as a toast.
 * Subclasses can override onNfcScanned and onTagFound for additional processing.
 */
public abstract class aFrmNfcActivity extends aFrmLocationActivity {

	private static final String TAG = "aFrmNfcActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//pass it up
		this.onCreate(savedInstanceState, false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState, boolean blnGetLocation)
	{
		super.onCreate(savedInstanceState, blnGetLocation);
		
		try
		{
			mstrScannedTagID = null;
			mstrScannedTagPayload = null;
			// Resetting the scan type stops a leftover flag from classifying the next scan.
			mblnIsNFC = false;
			mblnIsQRCode = false;
			
			mAdapter = NfcAdapter.getDefaultAdapter(this);
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	    
		switch (requestCode) {
			case kACTIVITY_SCAN:
				  if (resultCode != RESULT_CANCELED && data != null) {
					  
					  try
					  {
						  if (data.hasExtra("contents"))
						  {
							  mstrScannedTagID = null;
							  mstrScannedTagPayload = data.getStringExtra("contents");
							  mblnIsNFC = false;
							  mblnIsQRCode = data.getBooleanExtra("isqrcode", false);
							  
							  boolean blnLocation = false;
							  
							  // GPS is requested only when the webservice is new enough and
							  // capture is enabled; otherwise the lookup starts at once without a
							  // location.
							  if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()))
							  {
								blnLocation = cSyncAgentSettings.getCaptureGpsData(getApplicationContext());  
							  }
							  
							  if (blnLocation)
							  {
								  // The lookup starts from locationFound once the location request
								  // completes, found or not.
								  requestLocation(kACTION_TAG_SCANNING);
							  }
							  else
							  {
								  StartBackgroundTask(kACTION_TAG_SCANNING, "Scanning Tag");
							  }
						  }
						  else
						  {
							  cApplicationData.ShowToast(this, getString(R.string.error_scanning));
						  }
					  }
					  catch (Exception ex)
					  {
						  //log it
						  cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult", this, ex);
					  }
					  
			    }
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        try
        {
	        //Reinstate foreground dispatch mechanism. Note same method in onPause
	        if (mAdapter != null)
	        {
	        	// Dispatch must be enabled only while resumed; NfcAdapter requires disabling it
	        	// again in onPause, before the activity leaves the foreground.
	        	cApplicationData.setupForegroundDispatch(this, mAdapter);
	        }
        }
        catch (Exception ex)
       {
       		//log it
       		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
       }
    }

    @Override
    protected void onPause() {
        super.onPause();
    	try
        {
    		//Turn off foreground dispatch mechanism
    		if (mAdapter != null)
    		{
    			mAdapter.disableForegroundDispatch(this);
    		}
        }
        catch (Exception ex)
        {
       		//log it
       		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, ex);
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) 
    {
        //receives NFC scan
    	try
        {
	        Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
	        
	        mHandleNFCIntent(intent);
        }
        catch (Exception ex)
        {
       		//log it
       		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onNewIntent", this, ex);
        }
    }
    
    /**
     * Starts the barcode scanner
     */
    public void startBarcodeScannner()
    {
    	Intent oScanActivity = new Intent(this, FrmScanTagActivity.class);
 	    startActivityForResult(oScanActivity, kACTIVITY_SCAN);
    }
	
    /**
	 * this method will log the geo location of the scanned tag
	 */
	public void logTagScanGeolocation(cScanauditlog oScanAuditLog) throws Exception
	{
		// Nothing is logged until at least one location has been found, and the last location
		// found is reused for later scans.
		if (moLocation != null)
		{
			boolean possible = false;
			if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext())) //check webservice is 1502 or above
			{
				possible = cSyncAgentSettings.getCaptureGpsData(getApplicationContext()); 
			}
			
			//is it possible to log? and GPS data available?
    		if (possible)
    		{
    			cGeocoordlog oGeocoordlog = new cGeocoordlog();
    			
    			// new BigDecimal(double) keeps the exact binary value of the coordinate rather
    			// than its shortest decimal form.
    			oGeocoordlog.Lat = new BigDecimal(moLocation.getLatitude());
    			oGeocoordlog.Long = new BigDecimal(moLocation.getLongitude());
    			//log against current device
    			cMobileDeviceItem oMobileDeviceItem = cMobileDeviceItem.getMobileDevice(getApplicationContext());
    			
    			if (oMobileDeviceItem != null)
    			{
    				oGeocoordlog.Mobiledeviceid = oMobileDeviceItem.getMobiledeviceid();
    			}
    			
    			//log against the user of the scan
    			oGeocoordlog.Mobileuserid = oScanAuditLog.Createdby;
    			
    			oGeocoordlog.Overriddencreatedon = cServerTime.Now(getApplicationContext());
    			//set eventtype
    			oGeocoordlog.Eventtype = cGeocoordlog.eEventtypeEnumerator.TAGSCAN;
    			//set scan audit log id
    			oGeocoordlog.Scanauditlogid = oScanAuditLog.getLocalId();
    			
    			cAuditSessionWrapper oAuditSessionWrapper = getApplicationData().getCurrentAuditSession(getApplicationContext());
    			
    			if (oAuditSessionWrapper != null && oAuditSessionWrapper.isSaved() && oAuditSessionWrapper.hasNonDraftQsr(getApplicationContext()))
    			{
    				oGeocoordlog.Auditsessionid = oAuditSessionWrapper.getAuditsessionid();
    			}
    			
    			//save the log
    			oGeocoordlog.Save(getApplicationContext());
    		}
		}
	}
	
	@Override
	public void locationFound(boolean blnFound, Location oLocation, int intAction)
	{
		super.locationFound(blnFound, oLocation, intAction);
		try
		{
			//update location member variable
			if (blnFound)
			{
				moLocation = oLocation;
			}
			
			// The lookup is started whether or not a location was found; a failed request keeps
			// any earlier location.
			if (intAction == kACTION_TAG_SCANNING)
			{
				//call back after GPS location request
				StartBackgroundTask(kACTION_TAG_SCANNING, "Scanning Tag");
			}
			
		}
      	catch (Exception ex)
      	{
      		//log it
      		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "locationFound", this, ex);
      	}
	}
	
    /**
     * Called when an NFC tag has been scanned, can be overridden
     * @param strScannedTagID
     * @param strScannedTagPayload
     */
    public void onNfcScanned(String strScannedTagID, String strScannedTagPayload)
    {
		mstrScannedTagID = strScannedTagID;
		mstrScannedTagPayload = strScannedTagPayload;
		mblnIsNFC = true;
		mblnIsQRCode = false;
		
		boolean blnLocation = false;
		
		if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()))
		{
			blnLocation = cSyncAgentSettings.getCaptureGpsData(getApplicationContext()); 
		}
		
		if (blnLocation)
		{
			requestLocation(kACTION_TAG_SCANNING);
		}
		else
		{
			StartBackgroundTask(kACTION_TAG_SCANNING, "Scanning Tag");
		}
    }
    
    /**
     * This can be overridden for additional processing of a scanned tag
     * @param oScanAuditLog
     * @param oTag
     */
    public boolean onTagFound(cScanauditlog oScanAuditLog, cTag oTag)
    {
    	// The base version only reports whether a tag was matched and clears the error message, so
    	// a toast shows the info message instead.
    	boolean blnTagFound = false;
    	ScanErrorMessage = "";
		if (oTag != null)
		{
			blnTagFound = true;
		}
    	return blnTagFound;
    }
	
    /**
     * Extract tag info from NFC intent
     * @param intent
     */
    private void mHandleNFCIntent(Intent intent)
    {
    	try
        {
	        if (intent.hasExtra(NfcAdapter.EXTRA_TAG))
	        {
	            Tag oTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	            String strID = cApplicationData.BinaryToHex(oTag.getId());
	
			   	//Read payload from NFC tag
			   	String strPayload = cApplicationData.ReadFromNFCTag(this, intent, oTag);
	
	            // A tag is reported if either its ID or its payload is non-empty; tags with
	            // neither are ignored.
	            if (!TextUtils.isEmpty(strID) || !TextUtils.isEmpty(strPayload))
	            {
	            	onNfcScanned(strID, strPayload);
	            }
	        }
        }
        catch (Exception ex)
        {
       		//log it
       		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mHandleNFCIntent", this, ex);
        }
    }

    @Override
	public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask)
	{
		try
		{
			if (intAction == kACTION_TAG_SCANNING)
			{
				//check the current date/time is at least 3 secs after the scan date and if so then process
				if (ScanDate == null || ((new Date().getTime() - ScanDate.getTime()) / 1000) >= 3)
				{
					ScanDate = new Date();
					if (!mblnTagLookupInProgress)
					{
						ScanErrorMessage = "";
						if (!TextUtils.isEmpty(mstrScannedTagID) || !TextUtils.isEmpty(mstrScannedTagPayload))
						{
							//scan audit log row
							cScanauditlog oScanAuditLog = new cScanauditlog(); 
							oScanAuditLog.Scandatetime = cServerTime.Now(getApplicationContext());
							if (mblnIsNFC)
							{
								oScanAuditLog.Tagtype = cScanauditlog.eTagtypeEnumerator.NFC;
							}
							else if (mblnIsQRCode)
							{
								oScanAuditLog.Tagtype = cScanauditlog.eTagtypeEnumerator.QR;
							}
							else
							{
								oScanAuditLog.Tagtype = cScanauditlog.eTagtypeEnumerator.BARCODE;
							}
							
							cAuditSessionWrapper oAuditSessionWrapper = getApplicationData().getCurrentAuditSession(getApplicationContext());
							// The session ID is stored on the row only for a saved session that
							// has a non-draft QSR; otherwise the row is handed to the in-memory
							// session so it can be linked later.
							if (oAuditSessionWrapper != null && oAuditSessionWrapper.isSaved() && oAuditSessionWrapper.hasNonDraftQsr(getApplicationContext()))
							{
								oScanAuditLog.Auditsessionid = oAuditSessionWrapper.getAuditsessionid();
							}
							else if (oAuditSessionWrapper != null) //store against audit data
							{
								getApplicationData().getCurrentAuditSession(getApplicationContext()).addTagScan(oScanAuditLog);
							}
							
							//set default value
							oScanAuditLog.Tagid = aDatabaseTable.kEMPTY_UUID;
							oScanAuditLog.Info = "NOT FOUND";
							oScanAuditLog.Locationid = aDatabaseTable.kEMPTY_UUID;
							
							mblnTagLookupInProgress = true;
							
							//set the last accessed user id
							if (!cApplicationData.IsEmptyUUID(getApplicationData().getLastUserId()))
							{
								oScanAuditLog.Createdby = getApplicationData().getLastUserId();
							}
							
							try{
								
								//get a matching tag for nfc
								cTag oTag = cTagItem.LoadTagByScancode(getApplicationContext(), mstrScannedTagID);
								// The NFC ID is tried first and the payload second, so for barcode
								// or QR scans, where the ID is null, the payload decides the
								// match.
								if (oTag == null)
								{
									//fall back to the payload
									oTag = cTagItem.LoadTagByScancode(getApplicationContext(), mstrScannedTagPayload);
								}
								
								if (oTag != null)
								{
									oScanAuditLog.Info = "SUCCESS";
									oScanAuditLog.Tagid = oTag.getTagid();
									
									// Spare and inactive checks come before the user or location
									// branches, so such tags never assign a user or location to
									// the row.
									if (oTag.Status == cTag.eStatusEnumerator.SPARE)
									{
										ScanErrorMessage = getString(R.string.tag_error_spare, oTag.Scancode);
										oScanAuditLog.Info = "ERROR INFO: Tag with code " + oTag.Scancode + " is a spare tag";
									}
									else if (oTag.Statecode == cTag.eStatecodeEnumerator.INACTIVE)
									{
										if (!TextUtils.isEmpty(mstrScannedTagID))//tag is an NFC tag
										{
											ScanErrorMessage = getString(R.string.tag_error_not_found_NFC, mstrScannedTagID, mstrScannedTagPayload);
										}
										else
										{
											ScanErrorMessage = getString(R.string.tag_error_not_found, mstrScannedTagPayload);
										}
										
										oScanAuditLog.Info = "ERROR INFO: Tag with code " + oTag.Scancode + " is inactive";
									}
									else
									{
										if (!cApplicationData.IsEmptyUUID(oTag.User) && oTag.Status == cTag.eStatusEnumerator.USERTAG)//user tag
										{
											//need to set the log as assigned to user
											if (cApplicationData.IsEmptyUUID(oScanAuditLog.Createdby))
											{
												oScanAuditLog.Createdby = oTag.User;
												
											}
											
											ScanErrorMessage = getString(R.string.frmscantag_user_tag_scan);
											
											try
											{
												oScanAuditLog.Info = "ERROR INFO: This is a User tag";
												
												//define message based on username
												cSystemuser oSystemuser = cSystemuser.Load(oTag.User, getApplicationContext());
												
												if (oSystemuser != null && !TextUtils.isEmpty(oSystemuser.Fullname))
												{
													ScanErrorMessage = getString(R.string.tag_error_user_tag_assigned, oSystemuser.Fullname);
													oScanAuditLog.Info = oScanAuditLog.Info + "  assigned to " + "'" + oSystemuser.Fullname + "'";
												}
											}
											catch (Exception ex)
											{
												//log it
										   		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork SAVE - exising user", getApplicationContext(), ex);
										   		// The exception text is appended so the toast still
										   		// shows the generic user tag message plus the reason
										   		// the name lookup failed.
										   		ScanErrorMessage = ScanErrorMessage + " " + ex.getLocalizedMessage();
											}
										}
										else if (!cApplicationData.IsEmptyUUID(oTag.Location) && oTag.Status == cTag.eStatusEnumerator.LOCATIONTAG)//location tag
										{
											//load its location
											cLocation oLoc = cLocation.Load(oTag.Location, getApplicationContext());
											
											if (oLoc != null)
											{
												oScanAuditLog.Locationid = oTag.Location;
												
												//report whether the location is active
										    	if (oLoc.Statecode == cLocation.eStatecodeEnumerator.ACTIVE)
										    	{
										    		ScanErrorMessage = getString(R.string.tag_success_location, oLoc.Name);
										    		oScanAuditLog.Info = "SUCCESS: Scan audit log saved for location " + "'" + oLoc.Name + "'";
										    	}
										    	else
										    	{
										    		ScanErrorMessage = getString(R.string.scanloc_page_inactivelocation, oTag.Scancode);
										    		oScanAuditLog.Info = "ERROR INFO: Location " + "'" + oLoc.Name + "' is inactive";
										    	}
											}
											else
											{
												ScanErrorMessage = getString(R.string.scanloc_page_barcodeerror);
									    		ScanErrorMessage = ScanErrorMessage + "\n" + getString(R.string.scanloc_page_locnotexist);
									    		oScanAuditLog.Info = "ERROR INFO: There is no location with scan code " + "'" + oTag.Scancode + "'" + " on the system";
											}
										}
									}
								}
								else
								{
									//set relevant part as the error and store the combined string
									//check the first parameter
									if (!TextUtils.isEmpty(mstrScannedTagID))
									{
										ScanErrorMessage = getString(R.string.tag_error_not_found_NFC, mstrScannedTagID, mstrScannedTagPayload);
									}
									else
									{
										ScanErrorMessage = getString(R.string.tag_error_not_found, mstrScannedTagPayload);
									}
									
									//default info message
									oScanAuditLog.Tagid = aDatabaseTable.kEMPTY_UUID;
									// Builds e.g. "NOT FOUND: Tag with NFC ID 'A1B2' does not
									// exist in the system", including only the parts that are
									// non-empty.
									oScanAuditLog.Info = "NOT FOUND: Tag with";
									if (!TextUtils.isEmpty(mstrScannedTagID))
									{
										oScanAuditLog.Info = oScanAuditLog.Info + " NFC ID " + "'" + mstrScannedTagID + "'";
									}
									if (!TextUtils.isEmpty(mstrScannedTagPayload))
									{
										oScanAuditLog.Info = oScanAuditLog.Info + " Scancode " + "'" + mstrScannedTagPayload + "'";
									}
									oScanAuditLog.Info = oScanAuditLog.Info + " does not exist in the system";
								}
								
								//info message for OSD purposes
								if (oScanAuditLog.Info != null)
								{
									String strInfoMsg = oScanAuditLog.Info;
									
									// The prefixes are stripped for the on-screen text while the
									// stored Info keeps them, e.g. "ERROR INFO: This is a User
									// tag" shows as "This is a User tag".
									if (strInfoMsg.contains("ERROR INFO: "))
									{
										ScanInfoMessage = strInfoMsg.replace("ERROR INFO: ", "");
									}
									else if (strInfoMsg.contains("SUCCESS: "))
									{
										ScanInfoMessage = strInfoMsg.replace("SUCCESS: ", "");
									}
									else if (strInfoMsg.contains("NOT FOUND: "))
									{
										ScanInfoMessage = strInfoMsg.replace("NOT FOUND: ", "");
									}
									else
									{
										ScanInfoMessage = strInfoMsg;
									}
								}
								
								// onTagFound is reached only when a user is known or the tag is a
								// user tag; otherwise control falls through the finally block to
								// the base handling. The finally block still runs after this
								// return, so the row is saved before onTagFound's value is
								// returned.
								if ((!cApplicationData.IsEmptyUUID(oScanAuditLog.Createdby)) || (oTag != null && oTag.Status != null && oTag.Status == cTag.eStatusEnumerator.USERTAG))
					    		{
									//call on tag found method
									return onTagFound(oScanAuditLog, oTag);
					    		}
							}
							finally
							{
								//do this in a finally block so it is saved in all conditions
								try
								{
									//work out who to save it against
									if (cApplicationData.IsEmptyUUID(oScanAuditLog.Createdby))
							    	{
							    		if (!cApplicationData.IsEmptyUUID(getApplicationData().getLastUserId()))
							    		{
							    			oScanAuditLog.Createdby = getApplicationData().getLastUserId();
							    		}
							    	}
							    	
							    	//save scan audit log row if found a user
							    	if (!cApplicationData.IsEmptyUUID(oScanAuditLog.Createdby))
							    	{
							    		// The first user seen by a scan becomes the last user when
							    		// none is recorded, so later scans on this device are
							    		// attributed to that user.
							    		if (cApplicationData.IsEmptyUUID(getApplicationData().getLastUserId()))
							    		{
							    			getApplicationData().setLastUserId(oScanAuditLog.Createdby);
							    		}
							    		
							    		oScanAuditLog.Save(getApplicationContext());
							    		
							    		//log geo location if available and supported by the webservice
							    		logTagScanGeolocation(oScanAuditLog);
							    		
							    		//do another sync to upload the tag data
							    		if (!cSyncAdaptor.getIsSyncRunning() && cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0)
							    		{
							    			//is there currently a connection
							    			if (cHTTPHelper.checkConnectivity(getApplicationContext()))
							    			{
							    				//trigger a sync
							    				cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
							    			}
							    			else
							    			{
							    				//display notification to say no connection
							    				cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
							    			}
							    		}
							    	}
								}
								catch (Exception ex2)
								{
									cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork - Save ScanAuditLog", this, ex2);
								}
							}
							
							//no user for the scan: continue with the base handling
						}
						else
						{
							//error
							ScanErrorMessage = getString(R.string.scanloc_page_barcodeerrordesc);
							return false;
						}
					}
					else
					{
						// Another lookup is still running; this scan is dropped.
						return false; //wait
					}
				}
				else
				{
					return false; //wait
				}
			}
			
			// Other actions, and tag scans that found no user, go to the base activity.
			return super.BackgroundTaskDoWork(intAction, oAsyncTask);
		}
		catch (Exception ex)
		{
			//log it
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this, ex);
			return false;
		}
		finally
		{
			// Runs on every exit from this method, including the early returns, so the in-progress
			// flag never stays set after a lookup.
			mblnTagLookupInProgress = false;
		}
	}
	
	@Override
	public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled)
	{
		try
		{
			if (intAction == kACTION_TAG_SCANNING)
			{
				// An error message takes priority over the info message, so only one toast is
				// shown.
				if (!TextUtils.isEmpty(ScanErrorMessage))
				{
					cApplicationData.ShowToast(getApplicationContext(), ScanErrorMessage);
				}
				else if (!TextUtils.isEmpty(ScanInfoMessage))
				{
					cApplicationData.ShowToast(getApplicationContext(), ScanInfoMessage);
				}
			}
			
			super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, ex);
		}
		finally
		{
			// Clearing the scan fields after every tag scanning result means a later re-entry of
			// the task sees no ID or payload unless a new scan has set them.
			mstrScannedTagID = null;
			mstrScannedTagPayload = null;
			mblnTagLookupInProgress = false;
			ScanErrorMessage = "";
			ScanInfoMessage = "";
		}
	}
	
	/**
	 * Indicates that the current scan tag action is an NFC tag
	 */
	private boolean mblnIsNFC = false;
	
	/**
	 * Indicates that the current scan tag action is a QR code
	 */
	private boolean mblnIsQRCode = false;
	
	/**
	 * last recorded location
	 */
	private Location moLocation = null;
	
	public static final int kACTION_TAG_SCANNING = 3002;
	public static final int kACTIVITY_SCAN = 2002;
	private String mstrScannedTagID; //NFC id
	private String mstrScannedTagPayload;
	
	/**
	 * In progress tag lookup
	 */
	private boolean mblnTagLookupInProgress = false;
	
	/**
	 * The scan error message
	 */
	protected String ScanErrorMessage = "";
	
	/**
	 * The scan info message
	 */
	protected String ScanInfoMessage = "";
	
	/**
	 * Gets or sets the scan date
	 */
	protected Date ScanDate = null;
	
    private NfcAdapter mAdapter;
}
