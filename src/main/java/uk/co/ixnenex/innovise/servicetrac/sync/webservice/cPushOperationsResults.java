/*
 * Asks the server for the results of the operations pushed under one sync ID and checks that the
 * reply echoes that ID. Send retries mSend with waits and a failure notification between attempts.
 * mSend issues a GET built from the service URL, the sync ID and a server-time stamp, and
 * mParseReponse compares the JSON Token with the sync ID. Failures go through the base-class
 * handlers, which leave the reason in Error() and the auth flag in NeedToInvalidateAuth().
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SyncResult;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class cPushOperationsResults extends aWebserviceMethod {

    //region Constants
    private static final String TAG = "PushOpResults";

    private static final String kMETHOD_URL = "/PushOperationsResults/";

    private static final String JSON_ELM_Token = "Token";

    /**
     * Static, so requests from all instances are serialised.
     */
    private static final Object moThreadingLock = new Object();
    //endregion

    //region Constructor
    public cPushOperationsResults(SyncResult oSyncResult, String strSyncID) throws Exception {
        super(oSyncResult);

        // Sent in the URL, and must come back as the response Token for the call to succeed.
        mstrSyncID = strSyncID;
    }
    //endregion

    //region Send
    public boolean Send(String strWP7WebServiceURL, Context oContext,
                        NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager)
            throws InterruptedException {
        int intRetry = 0;

        // retry while there is connectivity, waiting between attempts
        do {
            if (mSend(strWP7WebServiceURL, oContext))
                return true;

            // A failure with no connectivity stops at once, skipping the remaining attempts and
            // waits.
            if (!cHTTPHelper.checkConnectivity(oContext))
                break;

            intRetry++;

            // With three tries, failures one and two each show a notification and wait 30 s, and
            // the third ends the loop with no wait, so there are at most three requests and two
            // waits.
            if (intRetry < kMAX_WEB_METHOD_TRIES) {
                cSyncAdaptor.Notification(oContext, R.string.notification_sync_failed,
                        oBuilder, oNotifyManager, R.drawable.ic_cloud_off_white_24dp);

                // An interrupt during the wait ends Send with InterruptedException instead of
                // returning false.
                Thread.sleep(kRETRY_WAIT_DURATION);
            }
        } while (intRetry < kMAX_WEB_METHOD_TRIES);

        return false;
    }

    private boolean mSend(String strWP7WebServiceURL, Context oContext) {
        try {
            synchronized (moThreadingLock) {
                mstrError = null;

                // A missing service URL means no site is registered, so auth is flagged for
                // invalidation and no request is made.
                if (TextUtils.isEmpty(strWP7WebServiceURL)) {
                    mblnNeedToInvalidateAuth = true;
                    mstrError = "No site code registered";

                    return false;
                }

                // The same stamp goes into both the query string and the Timestamp header.
                String timestamp = String.valueOf(cServerTime.Timestamp(oContext));

                URL url = new URL(strWP7WebServiceURL + kMETHOD_URL + this.SyncID() +
                        "?" + timestamp);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // 30-second connect and read limits keep each attempt bounded before the retry
                // loop moves on.
                conn.setConnectTimeout(kCONNECTION_TIMEOUT_SHORT);
                conn.setReadTimeout(kCONNECTION_TIMEOUT_SHORT);

                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(oContext));
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                conn.setRequestProperty("Timestamp", timestamp);
                conn.setRequestProperty("User-Agent", "Android");
                conn.setRequestProperty("Host", cHTTPHelper.getHostFast(url.toString()));
                conn.setRequestProperty("Connection", "Keep-Alive");

                conn.connect();

                StringBuilder sb = cHTTPHelper.ReadHttpResponseStream(conn);

                // Only a 200 body is parsed; other statuses go to the base handler, which sets
                // mstrError.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    return mParseReponse(sb.toString(), oContext);
                else {
                    mHandleURLConnectionResponseCode(TAG, "Send", oContext, conn.getResponseCode());
                }
            }
        } catch (Exception e) {
            mHandleException(TAG, "Send", oContext, e);

            // Overwrites any message the handler may have set.
            mstrError = "Push Operation get Results Error: " + e.getMessage();
        }

        return false;
    }

    private boolean mParseReponse(String strReponse, Context oContext) {
        try {
            JSONObject oJSON = new JSONObject(strReponse);
            // getString throws if Token is absent, and the catch below counts that as a parse
            // failure.
            String strToken = oJSON.getString(JSON_ELM_Token);

            // The match ignores case, so "ABC" from the server matches sync ID "abc".
            if (mstrSyncID.equalsIgnoreCase(strToken)) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    // The summary is only logged, at verbose level, and does not change the
                    // result.
                    if (oJSON.has("ErrorMessageSummary")) {
                        Log.v(TAG, "ErrorMessageSummary: " + oJSON.getString("ErrorMessageSummary"));
                    }
                }

                return true;
            } else {
                // A mismatched token is counted as an I/O failure, not a parse failure.
                moSyncResult.stats.numIoExceptions++;

                mstrError = "SyncID returned from server does not match";

                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mParseReponse",
                        oContext, null, mstrError);
            }
        } catch (Exception e) {
            mHandleException(TAG, "mParseReponse", oContext, e);

            mstrError = "Error parsing reponse: " + e.getMessage();
        }

        return false;
    }
    //endregion
}
