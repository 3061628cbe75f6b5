/*
 * Polls the web service for the progress of a pushed sync operation, identified by a sync ID, and
 * reads back a status, an optional wait time and any server error. Send retries the private GET in
 * mSend up to kMAX_WEB_METHOD_TRIES times. mSend builds the request under a class-wide lock and
 * passes a 200 response body to mParseReponse. mParseReponse fills the Status, ErrorCode and
 * WaitTime values and the inherited error text, which callers read after Send returns.
 */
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
import uk.co.ixnenex.sdk.cHTTPHelper;

public class cPushOperationsStatus extends aWebserviceMethod {
	private final static String TAG = "PushOpStatus";
	private static final String kMETHOD_URL = "/PushOperationsStatus/";
	/**
	 * Static, so requests are serialised across every instance of this class, not just within one
	 * object.
	 */
	private static final Object moThreadingLock = new Object();
	
	private ePushOperationStatus menumStatus;
	public ePushOperationStatus Status() { return menumStatus; }
	private String mstrErrorCode;
	public String ErrorCode() { return mstrErrorCode; }
	/**
	 * Set to 100 in the constructor and replaced only when a parse that yields a status also finds
	 * a WaitTime field; its unit is whatever the server sends.
	 */
	private int mintWaitTime;
	public int WaitTime() { return mintWaitTime; }

	
	/**
	 * Status starts as UNKNOWN and the error code as null, so a caller reading them before a
	 * successful Send sees those values.
	 */
	public cPushOperationsStatus(SyncResult oSyncResult, String strSyncID) throws Exception { 
		super(oSyncResult); 
		mstrSyncID = strSyncID;
		menumStatus = ePushOperationStatus.UNKNOWN;
		mstrErrorCode = null;
		mintWaitTime = 100;
	}
	
	private static final String JSON_ELM_Token = "Token";
	private static final String JSON_ELM_Status = "Status";
	private static final String JSON_ELM_WaitTime = "WaitTime";
	private static final String JSON_ELM_ErrorMessage = "ErrorMessage";
	private static final String JSON_ELM_ErrorCode = "ErrorCode";
	
	/**
	 * Returns true on the first attempt that parses a status. With kMAX_WEB_METHOD_TRIES of 3 and
	 * connectivity present, attempts 1 and 2 each fail and are each followed by a notification and
	 * a kRETRY_WAIT_DURATION sleep; attempt 3 fails and returns false with no further sleep. If
	 * connectivity is missing after any failure, the loop stops at once. InterruptedException from
	 * the sleep reaches the caller.
	 */
	public boolean Send(String strWP7WebServiceURL, Context oContext, NotificationCompat.Builder oNotBuilder, 
			NotificationManager oNotifyManager) throws InterruptedException {
		boolean blnResult = false;
		for(int intCount = 0; intCount < kMAX_WEB_METHOD_TRIES; intCount++) {
			blnResult = mSend(strWP7WebServiceURL, oContext);
			if(blnResult) {
				break;
			} else {
				if(cHTTPHelper.checkConnectivity(oContext)) {
					// Notify and wait before retrying, unless this was the last attempt
					if(intCount + 1 < kMAX_WEB_METHOD_TRIES) {
						cSyncAdaptor.Notification(oContext, R.string.notification_sync_failed, oNotBuilder, oNotifyManager, R.drawable.ic_cloud_off_white_24dp);
						Thread.sleep(kRETRY_WAIT_DURATION);
					}
				} else {
					break;
				}
			}			
		}
		return blnResult;
	}
	
	private boolean mSend(String strWP7WebServiceURL, Context oContext) {
		try {
			synchronized(moThreadingLock) {
				mstrError = null;
				// An empty base URL flags the auth for invalidation instead of making a request.
				if(TextUtils.isEmpty(strWP7WebServiceURL)) {
					mblnNeedToInvalidateAuth = true;
					mstrError = "No site code registered";
					return false;
				} else {
					
					// Timestamp goes through Now, which may refresh the stored server-time offset
					// first when it is stale. The same value is sent both in the query string and
					// in the Timestamp header.
					String strTimestamp = String.valueOf(cServerTime.Timestamp(oContext));			
					URL url = new URL(strWP7WebServiceURL + kMETHOD_URL + SyncID() + "?" + strTimestamp);
					HttpURLConnection oWebRequest = (HttpURLConnection)url.openConnection();
					oWebRequest.setConnectTimeout(kCONNECTION_TIMEOUT_SHORT);
					oWebRequest.setReadTimeout(kCONNECTION_TIMEOUT_SHORT);
					oWebRequest.setRequestMethod("GET");
					oWebRequest.setDoOutput(false);
					oWebRequest.setDoInput(true);
					oWebRequest.setUseCaches(false);
					oWebRequest.setRequestProperty("Accept", "*/*");
					oWebRequest.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(oContext));
					oWebRequest.setRequestProperty("Timestamp", strTimestamp);
					oWebRequest.setRequestProperty("Accept-Encoding", "gzip, deflate");
					oWebRequest.setRequestProperty("User-Agent", "Android");
					oWebRequest.setRequestProperty("Host",cHTTPHelper.getHostFast(url.toString()));
					oWebRequest.setRequestProperty("Connection", "Keep-Alive");
					oWebRequest.connect();
					
					// Read the http stream
					StringBuilder oResponse = cHTTPHelper.ReadHttpResponseStream(oWebRequest);
					
					// The body is read before the status code is checked. Any non-200 code goes to
					// the shared handler and counts as a failed attempt.
					if(oWebRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
						return mParseReponse(oResponse.toString(),oContext);
					} else {
						mHandleURLConnectionResponseCode(TAG, "Send", oContext, oWebRequest.getResponseCode());
						return false;
					}


				}
			}
		} catch (Exception e) {
			// Any exception, such as a malformed URL or a timeout, becomes a false result with its
			// message kept in mstrError, so the retry loop in Send can continue.
			mHandleException(TAG, "Send", oContext, e);
			mstrError = "Push Operation get Status Error: " + e.getMessage();
			return false;
		}
	}

	/**
	 * The checks run in order: token mismatch, error message, error code, then Status. The first
	 * failing check counts an I/O exception, logs and returns false, and only a present Status
	 * yields true.
	 */
	private boolean mParseReponse(String strResult, Context oContext) {
		try {
			JSONObject oResponse = new JSONObject(strResult);			
			
			String strToken = null;
			if(oResponse.has(JSON_ELM_Token)) {
				strToken = oResponse.getString(JSON_ELM_Token);
			}
			// A missing Token is accepted. A present one must match the sync ID ignoring case; for
			// example, a server value "abc-1" matches a local "ABC-1".
			if(strToken != null && !mstrSyncID.equalsIgnoreCase(strToken)) {
				moSyncResult.stats.numIoExceptions++;
		    	mstrError = "SyncID returned from server does not match";
		    	cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mParseReponse", oContext, null, mstrError);
		    	return false;
			} else {
				if(oResponse.has(JSON_ELM_ErrorMessage)) {
					mstrError = oResponse.getString(JSON_ELM_ErrorMessage);
				    // An empty ErrorMessage leaves mstrError as an empty string, and parsing
				    // continues.
				    if(mstrError != null && mstrError.length() > 0) {
				    	cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mParseReponse", oContext, null, mstrError);
				    	moSyncResult.stats.numIoExceptions++;
				    	return false;
				    }
				}
				if(oResponse.has(JSON_ELM_ErrorCode)) {				    
					mstrErrorCode = oResponse.getString(JSON_ELM_ErrorCode);
				    if(mstrError != null && mstrError.length() > 0) {
						mstrError = "Error code returned from server = " + mstrError;
				    	cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mParseReponse", oContext, null, mstrError);
				    	moSyncResult.stats.numIoExceptions++;
				    	return false;
				    }
				}
				if(oResponse.has(JSON_ELM_Status)) {
					// getInt throws if Status is not numeric, and the catch below turns that into
					// a false result.
					menumStatus = ePushOperationStatus.getByEnumID(oResponse.getInt(JSON_ELM_Status));
					if(oResponse.has(JSON_ELM_WaitTime)) {
						mintWaitTime = oResponse.getInt(JSON_ELM_WaitTime);
					}
				    return true;
				} else {
					moSyncResult.stats.numIoExceptions++;
			    	mstrError = "Status field missing in JSON response";
			    	cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mParseReponse", oContext, null, mstrError);
			    	return false;
				}
			}		

		} catch (Exception e) {
			mHandleException(TAG, "mParseReponse", oContext, e);
			mstrError = "Error parsing reponse: " + e.getMessage();
	    	return false;
		}
	}
}
