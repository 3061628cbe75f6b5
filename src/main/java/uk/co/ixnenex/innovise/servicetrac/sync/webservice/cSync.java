/*
 * Sends the first request of a sync cycle to the webservice and keeps the server's reply as a
 * cSyncStatus. mSend fills the placeholders in a raw JSON template (the sync bag) with device,
 * version, time and sync-interval values, POSTs it to the site URL plus a fixed path, and on HTTP
 * 200 hands the body to a new cSyncStatus for parsing. Send wraps mSend in a retry loop that stops
 * early when connectivity is gone, and notifies and sleeps between attempts. Callers set
 * SyncInterval and IsFirstSync before Send and read SyncStatus afterwards. SyncStatus stays null
 * until a 200 response has been received.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SyncResult;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncInterval;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cSync
  extends aWebserviceMethod
{
  /* BEGIN Attributes ************************************************************************************************
  ***********************************************************************************************************************/
  public cSyncInterval SyncInterval;
  /**
   * When true, the stored last-update value is cleared before the template is filled, and the flag
   * is sent as lower-case "true" or "false".
   */
  public boolean IsFirstSync;
  /**
   * Replaced on each 200 response, so after a retry it holds the status of the latest successful
   * attempt only.
   */
  private cSyncStatus moSyncStatus;


  public cSyncStatus SyncStatus() { return moSyncStatus; }
  /* END Attributes **************************************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Static Attributes *****************************************************************************************
  ***********************************************************************************************************************/
  private static final String TAG = "cSync";

  /**
   * Returned by SyncScope and substituted for the scope placeholder; cSyncResult reads the header
   * constants below from this class.
   */
  public static final String kSYNC_SCOPE_NAME_FULL = "fullscope";
  
  public static final String kHTTP_HEADER_Accept_Encoding = "gzip, deflate";
  public static final String kHTTP_HEADER_Accept = "*/*";
  public static final String kHTTP_HEADER_Pragma = "no-cache";
  public static final String kHTTP_HEADER_Connection = "Keep-Alive";
  public static final String kHTTP_HEADER_User_Agent = "Android";
  
  /**
   * Algorithm name handed to MessageDigest when the SyncID prefix is built.
   */
  private static final String MD5 = "MD5";
  /**
   * Appended directly to the site URL, so the caller's URL must not already end in a slash or the
   * path gains a double slash.
   */
  private static final String kMETHOD_URL = "/sync";
  /* END Static Attributes *******************************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Threading Attributes **************************************************************************************
  ***********************************************************************************************************************/
  private static final Object moThreadingLock = new Object();
  /* END Threading Attributes ****************************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Constructor and Destructor ********************************************************************************
  ***********************************************************************************************************************/
  public cSync(SyncResult p_oSyncResult) throws Exception 
  {
    super(p_oSyncResult);
    // Both are reset here, so the caller must set IsFirstSync after construction.
    IsFirstSync = false;
    moSyncStatus = null;
  }
  /* END Constructor and Destructor **********************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Public Functions ******************************************************************************************
  ***********************************************************************************************************************/
  public String SyncScope() 
  {
    // all syncs are for the full scope
    return kSYNC_SCOPE_NAME_FULL;
  }
  /**
   * Synchronise data with the server
   * @param p_strWP7WebServiceURL webservice url (without query string)
   * @param p_oContext context of app
   * @return true if successful, otherwise false
   * @throws InterruptedException
   */
  public boolean Send(String p_strWP7WebServiceURL, Context p_oContext, NotificationCompat.Builder p_oNotificationBuilder, NotificationManager p_oMobileStatusNotificationManager) throws InterruptedException
  {
    // A failed attempt k (counting from 0) is followed by a notification and a wait only if k+1 is
    // below the limit. With a limit of 3, it waits after attempts 0 and 1, and returns false
    // straight after attempt 2 fails.
    for (int lintRetry = 0; lintRetry < aWebserviceMethod.kMAX_WEB_METHOD_TRIES; lintRetry++)
    {
      if (mSend(p_strWP7WebServiceURL, p_oContext))
      {
        return true;
      }
      // Without connectivity a further attempt cannot reach the server, so the loop ends at once
      // and false is returned with no wait.
      if (!cHTTPHelper.checkConnectivity(p_oContext))
      {
        break;
      }
      if (lintRetry + 1 < aWebserviceMethod.kMAX_WEB_METHOD_TRIES) // up to 3 attempts, and another one remains
      {
        cSyncAdaptor.Notification(p_oContext, R.string.notification_sync_failed, p_oNotificationBuilder, p_oMobileStatusNotificationManager, R.drawable.ic_cloud_off_white_24dp);
        // An interrupt while waiting propagates to the caller as InterruptedException instead of
        // being counted as a failed attempt.
        Thread.sleep(aWebserviceMethod.kRETRY_WAIT_DURATION);
      }
    }
    return false;
  }
  /* END Public Functions ********************************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Private Functions *****************************************************************************************
  ***********************************************************************************************************************/
  private boolean mSend(String p_strWP7WebServiceURL, Context p_oContext)
  {
    try
    {
      // The lock is a static field, so requests from all cSync instances are serialised;
      // cSyncResult declares its own, separate lock.
      synchronized (moThreadingLock)
      {
        // The error is cleared so that a message from an earlier attempt is not reported after
        // this one.
        mstrError = null;
        if (TextUtils.isEmpty(p_strWP7WebServiceURL))
        {
          // An empty URL means no site is registered, so authentication is flagged for
          // invalidation rather than attempting a connection.
          mblnNeedToInvalidateAuth = true;
          mstrError = "No site code registered";
          return false;
        }

        // The same server-adjusted time source feeds both the Timestamp header (as a number) and
        // the ISO server datetime placed in the body.
        String lstrSyncActionTimestamp = String.valueOf(cServerTime.Timestamp(p_oContext));
        // A fresh SyncID is generated on every attempt, so each retry sends a different id, and
        // the cSyncStatus built below is tied to the id of the attempt that succeeded.
        mstrSyncID = mGenerateSyncID(cSyncAdaptor.getDeviceId(p_oContext), p_oContext);
        String lstrServerDateTime = cServerTime.NowAsISOZString(p_oContext);
        String lstrSyncBag;

        // Only the newer template has the sync-interval and device-profile placeholders, so they
        // are filled before the placeholders both templates share.
        if (cSyncAgentSettings.isWebserviceVersion_04_05_orAbove(p_oContext))
        {
          lstrSyncBag = cFile.readRawResourceFile(R.raw.syncbag_04_05, p_oContext)
                  .replace("XX-SyncIntervalId-XX", String.valueOf(SyncInterval.SyncIntervalId))
                  .replace("XX-deviceProfileId-XX", cSyncAgentSettings.getDeviceProfileId(p_oContext));
        }
        else
        {
          lstrSyncBag = cFile.readRawResourceFile(R.raw.syncbag, p_oContext);
        }
        // String.replace swaps every occurrence, so a placeholder repeated in the template gets
        // the same value each time.
        lstrSyncBag = lstrSyncBag.replace("XX-syncid-XX", mstrSyncID)
                .replace("XX-deviceId-XX", cSyncAdaptor.getDeviceId(p_oContext))
                .replace("XX-deviceOSversion-XX", cSyncAdaptor.DeviceOSversion)
                .replace("XX-mobileAppVersion-XX", cSyncAdaptor.getMobileAppVersion(p_oContext));
        // Clearing must happen before getLastUpdate is read below, otherwise a first sync would
        // still send the old last-update value.
        if (this.IsFirstSync)
        {
          cSyncAgentSettings.setLastUpdate(null, p_oContext);
        }
        // The initial request always asks for a download from index 0 with no further pages; the
        // boolean is lower-cased with a fixed locale so JSON receives "true" or "false".
        lstrSyncBag = lstrSyncBag.replace("XX-lastupdate-XX", cSyncAgentSettings.getLastUpdate(p_oContext))
                .replace("XX-serverdatetime-XX", lstrServerDateTime)
                .replace("XX-syncscope-XX", SyncScope())
                .replace("XX-direction-XX", String.valueOf(eSyncDirection.DOWNLOAD.getEnumID()))
                .replace("XX-hasmoreresults-XX", "false")
                .replace("XX-nextindex-XX", "0")
                .replace("XX-isfirstsync-XX", String.valueOf(IsFirstSync).toLowerCase(Locale.UK));

        // create our URL and setup our POST connection
        URL loURLWS = new URL(p_strWP7WebServiceURL + kMETHOD_URL);
        HttpURLConnection loURLConnection = (HttpURLConnection)loURLWS.openConnection();
        // Both the connect and read timeouts use the short constant, so a slow server ends this
        // attempt with an exception caught below.
        loURLConnection.setConnectTimeout(aWebserviceMethod.kCONNECTION_TIMEOUT_SHORT);
        loURLConnection.setReadTimeout(aWebserviceMethod.kCONNECTION_TIMEOUT_SHORT);
        loURLConnection.setRequestMethod("POST");
        loURLConnection.setDoOutput(true);
        loURLConnection.setDoInput(true);
        loURLConnection.setUseCaches(false);
        loURLConnection.setRequestProperty("Accept", kHTTP_HEADER_Accept);
        loURLConnection.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(p_oContext));
        loURLConnection.setRequestProperty("Accept-Encoding", kHTTP_HEADER_Accept_Encoding);
        loURLConnection.setRequestProperty("Timestamp", lstrSyncActionTimestamp);
        loURLConnection.setRequestProperty("Content-Type", "application/json"); 
        loURLConnection.setRequestProperty("User-Agent", kHTTP_HEADER_User_Agent);
        // The Host header is set explicitly from the host part of the same URL string.
        loURLConnection.setRequestProperty("Host", cHTTPHelper.getHostFast(loURLWS.toString()));
        loURLConnection.setRequestProperty("Connection", kHTTP_HEADER_Connection);
        loURLConnection.setRequestProperty("Pragma", kHTTP_HEADER_Pragma);

        // open the connection and add our "syncbag" to it
        loURLConnection.connect();
        // No charset is given, so the body is encoded with the platform default charset.
        OutputStreamWriter loWriter = new OutputStreamWriter(loURLConnection.getOutputStream());
        loWriter.write(lstrSyncBag);
        loWriter.flush();

        // record that the request for this sync interval was sent
        cSyncAgentSettings.setSyncIntervalRequestSent(this.SyncInterval, p_oContext);

        // only process the sync results if we received a 200 HTTP response
        StringBuilder loWSResponse = null;
        // The body is read before the status is checked; only a 200 response goes on to parsing.
        loWSResponse = cHTTPHelper.ReadHttpResponseStream(loURLConnection);
        int HttpResult = loURLConnection.getResponseCode();
        if (HttpResult == HttpURLConnection.HTTP_OK)
        {
          String lstrResponse = loWSResponse.toString();
          // The status shares this object's SyncResult and the SyncID just sent, so it can check
          // the id the server returns.
          moSyncStatus = new cSyncStatus(this.moSyncResult, this.mstrSyncID);
          if (moSyncStatus.ParseReponse(lstrResponse, p_oContext))
          {
            return true;
          }
          else
          {
            // A parse failure passes the status's auth-invalidation flag up to this object, where
            // callers of cSync can see it.
            mblnNeedToInvalidateAuth = this.moSyncStatus.mblnNeedToInvalidateAuth;
            return false;
          }
        }
        else
        {
          // Any other status code is handed to the base class, which decides how it is recorded;
          // this attempt counts as failed.
          mHandleURLConnectionResponseCode(TAG, "Send", p_oContext, loURLConnection.getResponseCode());
          return false;          
        }
      }
    }
    catch (Exception Ex)
    {
      // Any exception, including a bad URL, I/O failure or a missing SyncInterval, ends the
      // attempt as a failure with the exception message kept in mstrError.
      mHandleException(TAG, "Send", p_oContext, Ex);
      mstrError = "Sync Error: " + Ex.getMessage();
      return false;
    }
  }

  /**
   * Builds the SyncID as the lower-case hex MD5 of the device id's bytes (32 characters), then an
   * underscore, then the server time in SyncID format.
   */
  private String mGenerateSyncID(String p_strDeviceID, Context p_oContext) throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance(MD5);
    md.update(p_strDeviceID.getBytes());
    byte byteData[] = md.digest();
    StringBuffer loStringBuffer = new StringBuffer();
    // Adding 0x100 forces three hex digits so dropping the first keeps two: byte -1 gives
    // 255+256=511, "1ff", then "ff"; byte 10 gives 266, "10a", then "0a".
    for (int i = 0; i < byteData.length; i++) { loStringBuffer.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1)); }
    return loStringBuffer.append("_").append(cServerTime.NowAsSyncIdString(p_oContext)).toString();
  }
  /* END Private Functions *******************************************************************************************
  ***********************************************************************************************************************/

}
