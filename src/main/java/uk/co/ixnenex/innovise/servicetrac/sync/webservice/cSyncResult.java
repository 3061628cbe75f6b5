/*
 * Runs the follow-up requests of a sync cycle, which fetch the server's results page by page. Each
 * request POSTs the same kind of filled JSON template to the site URL plus a results path and
 * reads back downloaded records and paging state. One constructor starts from the cSyncStatus of
 * the initial request with default paging state. The other copies the paging state of the previous
 * cSyncResult, so a chain of objects can page through the results under one SyncID. Download
 * retries mDownload the same way cSync.Send retries. On a 200 response mParseReponse checks the
 * returned SyncID, updates the fields and stores the new last-update value.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncInterval;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cSyncResult
  extends aWebserviceMethod 
{
  /* BEGIN Attributes ************************************************************************************************
  ***********************************************************************************************************************/
  public cSyncInterval SyncInterval;

  /**
   * Null until a parsed response contains a download array; it is not copied from the previous
   * page, so each object holds only its own page.
   */
  private JSONArray moDownload;
  private String mstrSyncScope;
  private eSyncDirection menumDirection;
  /**
   * Starts true in the first constructor, since nothing has been fetched yet; the server's reply
   * decides later values.
   */
  private boolean mblnHasMoreResults;
  private int mintNextIndex;
  /**
   * Neither constructor sets it, so it stays null until a response carries parameters with a
   * device profile id.
   */
  private String mstrDeviceProfileId;
  private boolean mblnIsFirstSync;
  /**
   * Which of the two is used depends on the constructor: the first stores the status and a null
   * previous result, the second the reverse.
   */
  private cSyncStatus moSyncStatus;
  private cSyncResult moSyncResultWS;

  @Override
  public String SyncID() 
  { 
    // Through a chain of result objects the id is taken from the previous page until a status is
    // reached, so every page reports the SyncID of the initial request.
    if (moSyncStatus != null) {
      return moSyncStatus.SyncID(); 
    }
    return moSyncResultWS.SyncID();
  }

  public String SyncScope() { return mstrSyncScope; }
  public eSyncDirection Direction() { return menumDirection; }

  public JSONArray Download() { return moDownload; } 

  public boolean HasMoreResults() { return mblnHasMoreResults; }
  public int NextIndex() { return mintNextIndex; }

  public boolean IsFirstSync() { return mblnIsFirstSync; }
  public String DeviceProfileId() { return mstrDeviceProfileId; }
  /* END Attributes **************************************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Static Attributes *****************************************************************************************
  ***********************************************************************************************************************/
  private static final String TAG = "cSyncResult";
  private static final String kMETHOD_URL = "/syncresult";
  private static final String JSON_ELM_syncid = "syncid";
  private static final String JSON_ELM_download = "download";
  private static final String JSON_ELM_lastupdate = "lastupdate"; 
  private static final String JSON_ELM_syncscope = "syncscope";
  private static final String JSON_ELM_direction = "direction";
  private static final String JSON_ELM_hasmoreresults = "hasmoreresults";
  private static final String JSON_ELM_nextindex = "nextindex";
  private static final String JSON_ELM_isfirstsync = "isfirstsync";
  private static final String JSON_ELM_parameters = "parameters";
  private static final String JSON_ELM_deviceProfileId = "deviceProfileId";
  /* END Static Attributes *******************************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Threading Attributes **************************************************************************************
  ***********************************************************************************************************************/
  private static final Object moThreadingLock = new Object();
  /* END Threading Attributes ****************************************************************************************
  ***********************************************************************************************************************/
  
  /* BEGIN Constructor and Destructor ********************************************************************************
  ***********************************************************************************************************************/
  public cSyncResult(SyncResult p_oSyncResult, cSyncStatus p_oSyncStatus, cSyncInterval oSyncInterval) throws Exception
  {
    super(p_oSyncResult);
    this.moSyncStatus = p_oSyncStatus;
    this.moSyncResultWS = null;
    this.moDownload = null;
    // Defaults match the initial cSync request: full scope, download direction, index 0.
    this.mstrSyncScope = "fullscope";
    this.menumDirection = eSyncDirection.DOWNLOAD;
    this.mblnHasMoreResults = true;
    this.mintNextIndex = 0;
    this.mblnIsFirstSync = false;
    this.SyncInterval = oSyncInterval;
  }

  public cSyncResult(SyncResult p_oSyncResult, cSyncResult p_oSyncResultWS, cSyncInterval oSyncInterval) throws Exception
  {
    super(p_oSyncResult);
    this.moSyncStatus = null;
    this.moSyncResultWS = p_oSyncResultWS;
    this.moDownload = null;
    // Paging state is carried forward, but the download array and device profile id are not.
    this.mstrSyncScope = this.moSyncResultWS.SyncScope();
    this.menumDirection = this.moSyncResultWS.Direction();
    this.mblnHasMoreResults = this.moSyncResultWS.HasMoreResults();
    this.mintNextIndex = this.moSyncResultWS.NextIndex();
    this.mblnIsFirstSync = this.moSyncResultWS.IsFirstSync();
    this.SyncInterval = oSyncInterval;
  }
  /* END Constructor and Destructor **********************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Public Functions ******************************************************************************************
  ***********************************************************************************************************************/
  public boolean Download(String p_strWP7WebServiceURL, Context p_oContext, NotificationCompat.Builder p_oNotificationBuilder, NotificationManager p_oMobileStatusNotificationManager) throws InterruptedException
  {
    // Same retry pattern as cSync.Send: stop early without connectivity, notify and wait only when
    // another attempt remains, and let InterruptedException propagate.
    for (int lintRetry = 0; lintRetry < aWebserviceMethod.kMAX_WEB_METHOD_TRIES; lintRetry++)
    {
      if (mDownload(p_strWP7WebServiceURL, p_oContext))
      {
        return true;
      }
      if (!cHTTPHelper.checkConnectivity(p_oContext))
      {
        break;
      }
      if (lintRetry + 1 < aWebserviceMethod.kMAX_WEB_METHOD_TRIES) // up to 3 attempts, and another one remains
      {
        cSyncAdaptor.Notification(p_oContext, R.string.notification_sync_failed, p_oNotificationBuilder, p_oMobileStatusNotificationManager, R.drawable.ic_cloud_off_white_24dp);
        Thread.sleep(aWebserviceMethod.kRETRY_WAIT_DURATION);
      }
    }
    return false;
  }
  /* END Public Functions ********************************************************************************************
  ***********************************************************************************************************************/

  /* BEGIN Private Functions *****************************************************************************************
  ***********************************************************************************************************************/
  private boolean mDownload(String p_strWP7WebServiceURL, Context p_oContext)
  {
    try
    {
      synchronized (moThreadingLock)
      {
        mstrError = null;
        // An empty URL flags authentication for invalidation and fails without connecting.
        if (TextUtils.isEmpty(p_strWP7WebServiceURL))
        {
          mblnNeedToInvalidateAuth = true;
          mstrError = "No site code registered";
          return false;
        }

        // Server-adjusted time feeds both the Timestamp header and the server datetime in the
        // body.
        String lstrSyncActionTimestamp = String.valueOf(cServerTime.Timestamp(p_oContext));
        String lstrServerDateTime = cServerTime.NowAsISOZString(p_oContext);
        String lstrSyncResultBag;

        // Only the newer template has the sync-interval and device-profile placeholders, so
        // SyncInterval must be set when this check passes.
        if (cSyncAgentSettings.isWebserviceVersion_04_05_orAbove(p_oContext))
        {
          lstrSyncResultBag = cFile.readRawResourceFile(R.raw.syncbag_04_05, p_oContext)
                .replace("XX-SyncIntervalId-XX", String.valueOf(SyncInterval.SyncIntervalId))
                .replace("XX-deviceProfileId-XX", cSyncAgentSettings.getDeviceProfileId(p_oContext));
        }
        else
        {
          lstrSyncResultBag = cFile.readRawResourceFile(R.raw.syncbag, p_oContext);
        }
        // Unlike cSync, the SyncID is reused, the stored last-update value is sent without being
        // reset, and paging fields come from current state. For example, a reply with nextindex
        // 200 makes the next page send "200" and the current hasmoreresults flag.
        lstrSyncResultBag = lstrSyncResultBag.replace("XX-syncid-XX", this.SyncID())
                .replace("XX-deviceId-XX", cSyncAdaptor.getDeviceId(p_oContext))
                .replace("XX-deviceOSversion-XX", cSyncAdaptor.DeviceOSversion)
                .replace("XX-mobileAppVersion-XX", cSyncAdaptor.getMobileAppVersion(p_oContext))
                .replace("XX-lastupdate-XX", cSyncAgentSettings.getLastUpdate(p_oContext))
                .replace("XX-serverdatetime-XX", lstrServerDateTime)
                .replace("XX-syncscope-XX", this.mstrSyncScope)
                .replace("XX-direction-XX", String.valueOf(this.menumDirection.getEnumID()))
                .replace("XX-hasmoreresults-XX", String.valueOf(this.mblnHasMoreResults).toLowerCase(Locale.UK))
                .replace("XX-nextindex-XX", String.valueOf(this.mintNextIndex))
                .replace("XX-isfirstsync-XX", String.valueOf(this.mblnIsFirstSync).toLowerCase(Locale.UK));

        // create our URL and setup our POST connection
        URL loURLWS = new URL(p_strWP7WebServiceURL + kMETHOD_URL);
        // Connection settings and headers match cSync, reusing its constants.
        HttpURLConnection loURLConnection = (HttpURLConnection)loURLWS.openConnection();
        loURLConnection.setConnectTimeout(aWebserviceMethod.kCONNECTION_TIMEOUT_SHORT);
        loURLConnection.setReadTimeout(aWebserviceMethod.kCONNECTION_TIMEOUT_SHORT);
        loURLConnection.setRequestMethod("POST");
        loURLConnection.setDoOutput(true);
        loURLConnection.setDoInput(true);
        loURLConnection.setUseCaches(false);
        loURLConnection.setRequestProperty("Accept", cSync.kHTTP_HEADER_Accept);
        loURLConnection.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(p_oContext));
        loURLConnection.setRequestProperty("Accept-Encoding", cSync.kHTTP_HEADER_Accept_Encoding);
        loURLConnection.setRequestProperty("Timestamp", lstrSyncActionTimestamp);
        loURLConnection.setRequestProperty("Content-Type", "application/json"); 
        loURLConnection.setRequestProperty("User-Agent", cSync.kHTTP_HEADER_User_Agent);
        loURLConnection.setRequestProperty("Host", cHTTPHelper.getHostFast(loURLWS.toString()));
        loURLConnection.setRequestProperty("Connection", cSync.kHTTP_HEADER_Connection);
        loURLConnection.setRequestProperty("Pragma", cSync.kHTTP_HEADER_Pragma);

        // open the connection and add our "syncbag" to it
        loURLConnection.connect();
        // No charset is given, so the body is encoded with the platform default charset.
        OutputStreamWriter loWriter = new OutputStreamWriter(loURLConnection.getOutputStream());
        loWriter.write(lstrSyncResultBag);
        loWriter.flush();

        // only process the sync results if we received a 200 HTTP response
        StringBuilder loWSResponse = null;
        // The body is read before the status check; only a 200 response is parsed.
        loWSResponse = cHTTPHelper.ReadHttpResponseStream(loURLConnection);
        int HttpResult = loURLConnection.getResponseCode();
        if (HttpResult == HttpURLConnection.HTTP_OK)
        {
          String lstrResponse = loWSResponse.toString();
          // A parse failure counts as a failed attempt, so Download may retry it if connectivity
          // remains.
          if (mParseReponse(lstrResponse, p_oContext))
          {
            return true;
          }
          else {
            return false;
          }
        }
        else
        {
          // Other status codes are handed to the base class and the attempt fails.
          mHandleURLConnectionResponseCode(TAG, "Download", p_oContext, loURLConnection.getResponseCode());
          return false;          
        }
      }
    }
    catch (Exception Ex)
    {
      // Any exception, such as a bad URL, an I/O failure or timeouts, ends the attempt with the
      // message kept in mstrError.
      mHandleException(TAG, "Download", p_oContext, Ex);
      mstrError = "Sync Result Error: " + Ex.getMessage();
      return false;
    }
  }
  
  /**
   * Fields are updated one by one as keys are found, so keys missing from the reply leave the
   * previous values in place.
   */
  private boolean mParseReponse(String p_strResponse, Context p_oContext)
  {
    try
    {
      JSONObject loJson = new JSONObject(p_strResponse);
      
      // a returned syncid must match ours
      String lstrSyncID = loJson.has(JSON_ELM_syncid) ? loJson.getString(JSON_ELM_syncid) : null;
      // A missing syncid is accepted; a present one must equal this object's SyncID, ignoring
      // case.
      if (lstrSyncID != null)
      {
        if (!this.SyncID().equalsIgnoreCase(lstrSyncID))
        {
          // A mismatch increments the numIoExceptions stat of the SyncResult given to the
          // constructor, and the reply is discarded before any field changes.
          this.moSyncResult.stats.numIoExceptions++;
          cApplicationData.LogExceptionInGoogleAnalytics("cSyncResult", "mParseReponse", p_oContext, null, "SyncID returned from server does not match");
          mstrError = "SyncID returned from server does not match";
          return false;
        }
      }
      // parse download
      if (loJson.has(JSON_ELM_download))
      {
        // Replaces any array from an earlier parse of this object; a reply with no download key
        // leaves the field as it was.
        this.moDownload = loJson.getJSONArray(JSON_ELM_download);
      }
      // parse lastupdate
      if (loJson.has(JSON_ELM_lastupdate))
      {
        JSONObject loLastUpdate = loJson.getJSONObject(JSON_ELM_lastupdate);
        // Stored in settings at once, so the next page's request sends the new last-update value
        // even if a later key here fails to parse.
        cSyncAgentSettings.setLastUpdate(loLastUpdate, p_oContext);
      }
      // parse syncscope
      if (loJson.has(JSON_ELM_syncscope)) {
        this.mstrSyncScope = loJson.getString(JSON_ELM_syncscope);
      }
      // parse direction
      if (loJson.has(JSON_ELM_direction)) {
        // The integer is mapped back to the enum and sent on the next page as its id.
        this.menumDirection = eSyncDirection.getByEnumID(loJson.getInt(JSON_ELM_direction));
      }
      // parse hasmoreresults
      if (loJson.has(JSON_ELM_hasmoreresults)) {
        // This flag and the next index tell the caller whether another page is needed and where it
        // starts.
        this.mblnHasMoreResults = loJson.getBoolean(JSON_ELM_hasmoreresults);
      }
      // parse nextindex
      if (loJson.has(JSON_ELM_nextindex)) {
        this.mintNextIndex = loJson.getInt(JSON_ELM_nextindex);
      }
      // parse isfirstsync
      if (loJson.has(JSON_ELM_isfirstsync)) {
        this.mblnIsFirstSync = loJson.getBoolean(JSON_ELM_isfirstsync);
      }
      // parse deviceprofileid
      if (loJson.has(JSON_ELM_parameters))
      {
        // The device profile id is only read from inside the parameters object, not from the top
        // level.
        JSONObject loParameters = loJson.getJSONObject(JSON_ELM_parameters);
        if (loParameters.has(JSON_ELM_deviceProfileId)) {
          this.mstrDeviceProfileId = loParameters.getString(JSON_ELM_deviceProfileId);
        }
      }

      return true;
    }
    catch (Exception Ex)
    {
      // Malformed JSON or a key of the wrong type lands here; values parsed before the failing key
      // keep their new values.
      mHandleException(TAG, "mParseReponse", p_oContext, Ex);
      mstrError = "Error parsing reponse: " + Ex.getMessage();
      return false;
    }
  }
  /* END Private Functions *******************************************************************************************
  ***********************************************************************************************************************/

}
