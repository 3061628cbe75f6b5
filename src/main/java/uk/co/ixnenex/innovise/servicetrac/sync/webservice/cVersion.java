/*
 * Asks the sync web service for its version numbers and stores them in the sync agent settings.
 * Both public Refresh overloads pass into mRefresh. It builds a GET URL from the given base plus a
 * server-time stamp, sends it with device headers, and on HTTP 200 hands the response body to
 * cSyncAgentSettings. Other outcomes return false, leaving a message in the inherited mstrError or
 * passing the response code or exception to the inherited handlers.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.content.Context;
import android.content.SyncResult;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class cVersion extends aWebserviceMethod
{
	private static final String TAG = "cVersion";	
	// WP7 WebService URLs
	private static final String kMETHOD_URL_CRM_VERSION = "/version?";
	
	protected static final long kTICKS_PER_MILLISECOND = 10000L;
	
	public cVersion(final SyncResult theSyncResult) throws Exception 
	{
		super(theSyncResult);
	}

	/**
	 * Uses the ordinary server timestamp, the same as calling the three-argument form with
	 * pblnForAuth false.
	 */
	public boolean Refresh(final String pstrVersionURL, Context poContext)
	{
		return mRefresh(pstrVersionURL, poContext, false);
	}
	
	public boolean Refresh(final String pstrVersionURL, Context poContext, final boolean pblnForAuth)
	{
		return mRefresh(pstrVersionURL, poContext, pblnForAuth);
	}	
	
	/**
	 * Returns true only when the server answered 200 and the body was stored; every other path
	 * returns false.
	 */
	private boolean mRefresh(final String strWP7WebServiceURL, final Context poContext, final boolean pblnForAuth)
	{
        boolean blnSuccess = false;

        try
        {
        	// Cleared first so error text from an earlier call does not survive a successful
        	// refresh.
        	mstrError = null;
        	
            if ( TextUtils.isEmpty(strWP7WebServiceURL) ) 
            {
            	mblnNeedToInvalidateAuth = true; // We can't do anything if there is no site ID
            	mstrError = "No site code registered";
                return blnSuccess;
            }
            
            final String strTimestamp;
            // The auth variant takes its stamp from cServerTime.Timestamp_ForAuth instead of
            // Timestamp; either way, the same value goes into both the query string and the
            // Timestamp header.
            if ( pblnForAuth == true )
            {
            	strTimestamp = String.valueOf( cServerTime.Timestamp_ForAuth(poContext) );            	
            }
            else
            {
            	strTimestamp = String.valueOf( cServerTime.Timestamp(poContext) );
            }
            final URL oVersionURL = new URL(strWP7WebServiceURL + kMETHOD_URL_CRM_VERSION + strTimestamp);

            HttpURLConnection oURLConnection = (HttpURLConnection) oVersionURL.openConnection();
            oURLConnection.setConnectTimeout(kCONNECTION_TIMEOUT_SHORT);
            oURLConnection.setReadTimeout(kCONNECTION_TIMEOUT_SHORT);
            oURLConnection.setRequestMethod("GET");
            oURLConnection.setDoOutput(false); // if we're POSTing data use true
            oURLConnection.setDoInput(true);
            oURLConnection.setUseCaches(false);
            oURLConnection.setRequestProperty("Timestamp", strTimestamp);
            oURLConnection.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(poContext));

            oURLConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            oURLConnection.setRequestProperty("User-Agent", "Android");
            // The Host header is derived from the full request URL through
            // cHTTPHelper.getHostFast.
            oURLConnection.setRequestProperty("Host", cHTTPHelper.getHostFast(oVersionURL.toString()));
            oURLConnection.setRequestProperty("Connection", "Keep-Alive");

            oURLConnection.connect();

            // Grab whatever we just got from the server
            StringBuilder strbResponse = cHTTPHelper.ReadHttpResponseStream(oURLConnection);
            // The body is read before the status is checked and is stored only on HTTP 200; any
            // other code goes to the inherited response-code handler and the method returns false.
            if (oURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
            {
                cSyncAgentSettings.setVersionNumbers(strbResponse.toString(), poContext);
                blnSuccess = true;
            } 
            else 
            {
                mHandleURLConnectionResponseCode("cVersion", "mRefresh", poContext, oURLConnection.getResponseCode());
            }
        } 
        catch (Exception eException)
        {
        	mHandleException("cVersion", "mRefresh", poContext, eException);
        	// Set after the inherited exception handler runs, so mstrError ends up holding this
        	// prefixed message.
        	mstrError = "Server Version Error: " + eException.getMessage();
        }

        return blnSuccess;
	}

}
