package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SyncResult;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * Polls the sync status endpoint for one sync ID and keeps the status, error code, wait time and
 * full-database flag taken from the last good reply.
 */
public class cSyncStatus extends aWebserviceMethod
{
	private static final String	TAG	= "cSyncStatus";
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// Class Locking
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final Object	moThreadingLock	= new Object();
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// WebService URL Method
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String	kMETHOD_URL		= "/syncstatus/";
	private static final String	JSON_ELM_Token	= "Token";
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// WebService Message Schema constants
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String	JSON_ELM_Status		= "Status";
	private static final String	JSON_ELM_ErrorCode	= "ErrorCode";
	private static final String	JSON_ELM_WaitTime	= "WaitTime";
	private static final String	JSON_ELM_LastUpdate	= "LastUpdate";
	private static final String	JSON_ELM_IsFullDbSync	= "IsFullDbSync";
	private static final String	JSON_ELM_ErrorMessage	= "ErrorMessage";
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// Properties
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private eSyncExecutionStatus	menumStatus;
	/**
	 * Starts as NO_ERROR and is replaced only when the reply carries an ErrorCode field.
	 */
	private eSyncErrorCode			menumErrorCode;
	/**
	 * Starts at 100 and is replaced only by a reply with no error that carries a WaitTime field.
	 */
	private int						mintWaitTime;
	/**
	 * Stays false unless a reply with no error carries IsFullDbSync.
	 */
	private boolean					mblnIsFullDbSync;
	
	public eSyncExecutionStatus Status()
	{
		return menumStatus;
	}
	
	public eSyncErrorCode ErrorCode()
	{
		return menumErrorCode;
	}
	
	public int WaitTime()
	{
		return mintWaitTime;
	}
	
	public boolean IsFullDbSync()
	{
		return mblnIsFullDbSync;
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	public cSyncStatus(SyncResult oSyncResult, String strSyncID) throws Exception
	{
		super(oSyncResult);
		
		this.mstrSyncID = strSyncID;
		
		// Until a reply is parsed the object reports that it is still polling for results with no
		// error.
		this.menumStatus = eSyncExecutionStatus.POLLINGFORRESULTS;
		this.menumErrorCode = eSyncErrorCode.NO_ERROR;
		this.mintWaitTime = 100;
		this.mblnIsFullDbSync = false;
	}
	
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean Send(
			// Parameters
			String strWP7WebServiceURL, Context oContext, NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager)
			throws InterruptedException
	{
		// Try three times
		for (int intAttempts = 0; intAttempts < kMAX_WEB_METHOD_TRIES;)
		{
			// Call internal procedure
			if (this.mSend(
					// Parameters
					strWP7WebServiceURL, oContext))
			{
				// We were successful so return true
				return true;
			}
			
			// Are we connected to the Internet
			if (cHTTPHelper.checkConnectivity(oContext))
			{
				// Increment loop
				intAttempts += 1;
				
				// Check if we should try again or exit with failure
				if (intAttempts < kMAX_WEB_METHOD_TRIES)
				{
					// Show Notification
					cSyncAdaptor.Notification(
							// Parameters
							oContext, R.string.notification_sync_failed, oBuilder, oNotifyManager, R.drawable.ic_cloud_off_white_24dp);
					
					// Sleep for 30 seconds
					Thread.sleep(kRETRY_WAIT_DURATION);
				}
			} else
			{
				break;
			}
		}
		
		// If we get here then something didn't work correctly
		return false;
	}
	
	/**
	 * Makes one status request while holding the class-wide lock, so at most one status call runs
	 * at a time across all instances. Returns false on any failure and leaves the reason in
	 * mstrError.
	 */
	private boolean mSend(
			// Parameters
			String strWP7WebServiceURL, Context oContext)
	{
		// Every exception, including a malformed URL or a dropped connection, ends in false, so
		// Send can decide whether to retry.
		try
		{
			// Synchronise
			synchronized (cSyncStatus.moThreadingLock)
			{
				// Configure Server call
				this.mstrError = null;
				
				// Check that there is an URL to call
				if (TextUtils.isEmpty(strWP7WebServiceURL))
				{
					// Set Invalidate Auth
					this.mblnNeedToInvalidateAuth = true;
					
					// Exit with error
					this.mstrError = "No site code registered";
					// An empty URL also marks the auth as needing to be invalidated, so the caller
					// can force the site to be registered again.
					return false;
				}
				
				// Get TimeStamp
				String strTimeStamp = String.valueOf(cServerTime.Timestamp(oContext));
				
				// Build URL
				URL moURL = new URL(strWP7WebServiceURL + cSyncStatus.kMETHOD_URL + this.SyncID() + "?" + strTimeStamp);
				
				// Configure connection
				HttpURLConnection oHttpConnection = (HttpURLConnection) moURL.openConnection();
				
				// Both timeouts are kCONNECTION_TIMEOUT_SHORT milliseconds: 30 seconds for the connect
				// and 30 seconds for each read.
				oHttpConnection.setConnectTimeout(kCONNECTION_TIMEOUT_SHORT);
				oHttpConnection.setReadTimeout(kCONNECTION_TIMEOUT_SHORT);
				oHttpConnection.setRequestMethod("GET");
				oHttpConnection.setDoOutput(false);
				oHttpConnection.setDoInput(true);
				oHttpConnection.setUseCaches(false);
				
				// Set Headers
				oHttpConnection.setRequestProperty("Accept", "*/*");
				// The server gets the device ID as a header, apart from the sync ID in the path.
				oHttpConnection.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(oContext));
				oHttpConnection.setRequestProperty("Timestamp", strTimeStamp);
				oHttpConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
				oHttpConnection.setRequestProperty("User-Agent", "Android");
				// The Host header is set by hand from the built URL.
				oHttpConnection.setRequestProperty("Host", cHTTPHelper.getHostFast(moURL.toString()));
				oHttpConnection.setRequestProperty("Connection", "Keep-Alive");
				
				// This is a terminal step
				oHttpConnection.connect();
				
				// Read the reponse
				// *********************************************************************************************************

				// Get reponse
				StringBuilder oResponse = cHTTPHelper.ReadHttpResponseStream(oHttpConnection);
				
				// *********************************************************************************************************
				// Handle the reponse based on the Status Code
				// *********************************************************************************************************
				
				// Check Response Status Code
				if (oHttpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					// Now parse the reponse
					return this.ParseReponse(oResponse.toString(), oContext);
				} else
				{
					// There was an error reported
					this.mHandleURLConnectionResponseCode("cSyncStatus", "Send", oContext, oHttpConnection.getResponseCode());
					// A status other than 200 is handed to the shared handler and counts as a
					// failed attempt.
					return false;
				}
			}
			// *********************************************************************************************************
			// Catch and handle exceptions for tracking
			// *********************************************************************************************************
		}
		catch (Exception oExcep)
		{
			this.mHandleException("cSyncStatus", "Send", oContext, oExcep);
			this.mstrError = "Server Sync Status Error: " + oExcep.getMessage();
			return false;
		}
	}
	
	/**
	 * Reads the JSON reply into the status fields. Returns false if the token does not match, if
	 * Status is missing, if ErrorCode is any value other than NO_ERROR, or if parsing throws.
	 */
	protected boolean ParseReponse(String strReponse, Context oContext)
	{
		boolean hasError = false;
		
		try
		{
			// create JSON Object from reponse
			JSONObject oJsonReponse = new JSONObject(strReponse);
			
			// Token
			String strToken = null;
			// Token is optional. A missing token is accepted, but a token that differs from the
			// sync ID, ignoring case, is treated as a conflict.
			if (oJsonReponse.has(JSON_ELM_Token))
			{
				strToken = oJsonReponse.getString(JSON_ELM_Token);
			}
			
			// Check Result
			if ((strToken != null) && (this.mstrSyncID.equalsIgnoreCase(strToken) == false))
			{
				// Signal Error
				super.moSyncResult.stats.numConflictDetectedExceptions += 1;
				
				// Exit with error
				this.mstrError = "SyncID returned from server does not match";
				// Store the error in the exceptions stack
				cApplicationData.LogExceptionInGoogleAnalytics("cSyncStatus", "ParseReponse", oContext, null, this.mstrError);
				// We failed
				return false;
			}
			
			// Status
			if (oJsonReponse.has(JSON_ELM_Status))
			{
				// Status is read before anything else, so a reply without it fails before any
				// error code or setting is read.
				this.menumStatus = eSyncExecutionStatus.getByEnumID(oJsonReponse.getInt(JSON_ELM_Status));
			} else
			{
				// Signal Error
				super.moSyncResult.stats.numParseExceptions += 1;
				
				// Exit with error
				this.mstrError = "Status field missing in JSON response";
				// We failed
				return false;
			}
			
			// Read Error Message
			if (oJsonReponse.has(JSON_ELM_ErrorMessage))
			{
				// A server message is kept even if no ErrorCode follows. It is then used in place
				// of the default text for each error code.
				this.mstrError = oJsonReponse.getString(JSON_ELM_ErrorMessage);
			}
			
			// Error Code
			if (oJsonReponse.has(JSON_ELM_ErrorCode))
			{
				this.menumErrorCode = eSyncErrorCode.getByEnumID(oJsonReponse.getInt(JSON_ELM_ErrorCode));
				
				// Only INVALID_DEVICE_ID asks for auth to be invalidated and counts as an auth
				// exception. The other error codes count as I/O exceptions.
				if (this.menumErrorCode == eSyncErrorCode.INVALID_DEVICE_ID)
				{
					// Check if an error message was already provided
					if ((this.mstrError == null) || (this.mstrError.length() == 0))
					{
						// No message was provided so use a default one
						this.mstrError = "SyncID has expired, try again from start.";
					}
					
					// Set Invalidate Auth
					this.mblnNeedToInvalidateAuth = true;
					
					// Set Error
					hasError = true;
					
					// Signal Error
					this.moSyncResult.stats.numAuthExceptions += 1;
				} else if (this.menumErrorCode == eSyncErrorCode.TOKEN_EXPIRED)
				{
					// Check if an error message was already provided
					if ((this.mstrError == null) || (this.mstrError.length() == 0))
					{
						// No message was provided so use a default one
						this.mstrError = "SyncID has expired, try again from start.";
					}
					
					// Set Error
					hasError = true;
					
					// Signal Error
					this.moSyncResult.stats.numIoExceptions += 1;
				} else if (this.menumErrorCode != eSyncErrorCode.NO_ERROR)
				{
					// Check if an error message was already provided
					if ((this.mstrError == null) || (this.mstrError.length() == 0))
					{
						// No message was provided so use a default one
						this.mstrError = "Error = " + this.menumErrorCode.getStringEnumID() + ".";
					}
					
					// Set Error
					hasError = true;
					
					// Signal Error
					this.moSyncResult.stats.numIoExceptions += 1;
				}
			}
			
			// Save any Errors
			if (hasError == true)
			{
				// Store the error in the exceptions stack
				cApplicationData.LogExceptionInGoogleAnalytics("cSyncStatus", "ParseReponse", oContext, null, this.mstrError);
			} else
			{
				// Waittime
				if (oJsonReponse.has(JSON_ELM_WaitTime))
				{
					// WaitTime, LastUpdate and IsFullDbSync are applied only when no error was
					// flagged, so a failed reply never moves the stored last update.
					this.mintWaitTime = oJsonReponse.getInt(JSON_ELM_WaitTime);
				}
				
				// Set the last date and Version of this update
				if (oJsonReponse.has(JSON_ELM_LastUpdate))
				{
					// Sync Now
					cSyncAgentSettings.setLastUpdate(
							// Parameters
							oJsonReponse.getJSONObject(JSON_ELM_LastUpdate), oContext);
				}
				
				// Read the full db sync flag
				if (oJsonReponse.has(JSON_ELM_IsFullDbSync))
				{
					this.mblnIsFullDbSync = oJsonReponse.getBoolean(JSON_ELM_IsFullDbSync);
				}
			}
		}
		// *********************************************************************************************************
		// Catch and handle exceptions for tracking
		// *********************************************************************************************************
		catch (Exception oExcep)
		{
			// Any JSON type mismatch ends up here as well, such as a non-integer Status, and the
			// parse counts as a failure.
			this.mHandleException("cSyncStatus", "ParseReponse", oContext, oExcep);
			this.mstrError = "Error parsing reponse: " + oExcep.getMessage();
			return false;
		}
		
		// All fine
		return (hasError == false);
	}
}
