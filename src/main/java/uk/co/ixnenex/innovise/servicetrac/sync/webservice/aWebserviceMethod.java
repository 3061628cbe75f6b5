/*
 * Base for the sync web-service calls: it holds one call's outcome (error text, exception, sync ID
 * and whether stored authentication should be invalidated) and turns failures into SyncResult
 * statistics. Subclasses set mstrSyncID after the constructor, clear mstrError at the start of a
 * request, and send exceptions to mHandleException and non-OK HTTP statuses to
 * mHandleURLConnectionResponseCode. Both handlers update the shared moSyncResult counters and pass
 * the failure to cApplicationData for logging, and callers then read Error() and
 * NeedToInvalidateAuth().
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SyncResult;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

abstract class aWebserviceMethod {

    public String Error() { return mstrError; }
    /**
     * Set to null by the constructor; subclasses clear it at the start of each request and
     * overwrite it on failure.
     */
    protected String mstrError;

    protected Exception ErrorException() { return moError; }
    /**
     * Not reset when mstrError is reset, so it can still hold the exception from an earlier failed
     * call.
     */
    protected Exception moError;

    public String SyncID() { return mstrSyncID; }
    protected String mstrSyncID;

    public boolean NeedToInvalidateAuth() { return mblnNeedToInvalidateAuth;}
    /**
     * Set true on HTTP 3xx/4xx statuses and on FileNotFoundException, and by subclasses when the
     * service URL is missing; nothing here sets it back to false.
     */
    protected boolean mblnNeedToInvalidateAuth;

    //region Constants
    public static final int kCONNECTION_TIMEOUT_SHORT = 30 * 1000;
    /**
     * 300 × 1000 = 300,000 ms, i.e. five minutes.
     */
    public static final int kCONNECTION_TIMEOUT_LONG = 300 * 1000;
    /**
     * 300 × 10 × 1000 = 3,000,000 ms, i.e. fifty minutes.
     */
    public static final int kCONNECTION_TIMEOUT_LAST_CHUNK = 300 * 10 * 1000;

    public static final int kRETRY_WAIT_DURATION = 30 * 1000;
    /**
     * Total attempts, counting the first, made by retry loops such as cPushOperationsResults.Send.
     */
    public static final int kMAX_WEB_METHOD_TRIES = 3;
    //endregion

    protected SyncResult moSyncResult;

    //region Constructor
    protected aWebserviceMethod(SyncResult oSyncResult) throws Exception {
        // Every handler writes to moSyncResult.stats, so a null result is rejected up front.
        if (oSyncResult == null)
            throw new IllegalArgumentException("cSyncUpload ctor - argument oSyncResult is null");

        mstrError = null;
        mstrSyncID = null;
        moSyncResult = oSyncResult;
        mblnNeedToInvalidateAuth = false;
    }
    //endregion

    //region Handle Exceptions
    protected void mHandleException(String strTAG, String strMethod, Context oContext, Exception e) {
        moError = e;

        // Counting depends on the type: authenticator, parse, JSON and unrecognised exceptions go
        // to numParseExceptions, I/O ones go to numIoExceptions, and a cancel is only logged.
        if (e instanceof AuthenticatorException) {
            moSyncResult.stats.numParseExceptions++;
        } else if (e instanceof OperationCanceledException) {
            // do nothing;
        } else if (e instanceof FileNotFoundException) {

            // these generally correspond to a 401 or 403 response
            moSyncResult.stats.numIoExceptions++;

            // FileNotFoundException extends IOException, so this branch must stay ahead of the
            // IOException test or it would lose the auth flag and the query stripping.
            mblnNeedToInvalidateAuth = true;

            // strip the query string from the URL in the message
            String error = "";
            try {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();

                    if (error.contains("http")) {
                        if (error.contains("?")) {
                            if (error.indexOf("http") < error.indexOf("?"))
                                error = error.substring(0, error.indexOf("?"));
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            cApplicationData.LogExceptionInGoogleAnalytics(strTAG, strMethod, oContext,
                    null, "FileNotFoundException:" + error);

            // Returns early so the full exception, whose message still carries the query string,
            // is not logged again by the call below.
            return;
        } else if (e instanceof IOException) {
            moSyncResult.stats.numIoExceptions++;
        } else if (e instanceof ParseException) {
            moSyncResult.stats.numParseExceptions++;
        } else if (e instanceof JSONException) {
            moSyncResult.stats.numParseExceptions++;
        } else {
            moSyncResult.stats.numParseExceptions++;
        }

        cApplicationData.LogExceptionInGoogleAnalytics(strTAG, strMethod, oContext, e);
    }

    protected void mHandleURLConnectionResponseCode(String strTAG, String strMethod,
                                                    Context oContext, int intResponseCode) {
        cApplicationData.LogExceptionInGoogleAnalytics(strTAG, strMethod, oContext, null,
                "HTTP Status == " + String.valueOf(intResponseCode));

        // Only this handler sets mstrError; callers of mHandleException write their own message.
        mstrError = strTAG + ": " + strMethod + ": HTTP status == " +  String.valueOf(intResponseCode);

        // Every branch adds one to numIoExceptions, but only 3xx and 4xx also flag auth
        // invalidation: e.g. 401 sets the flag and 503 does not, while a 2xx other than 200 lands
        // in the final else.
        if (intResponseCode >= 300 && intResponseCode < 400) {
            // authentication may have expired
            mblnNeedToInvalidateAuth = true;
            moSyncResult.stats.numIoExceptions++;
        } else if (intResponseCode >= 400 && intResponseCode < 500) {
            // authentication has probably expired
            mblnNeedToInvalidateAuth = true;
            moSyncResult.stats.numIoExceptions++;
        } else if (intResponseCode >= 500) {
            // server internal error
            moSyncResult.stats.numIoExceptions++;
        } else {
            moSyncResult.stats.numIoExceptions++;
        }
    }
    //endregion
}
