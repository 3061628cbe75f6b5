package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.content.Context;
import android.content.SyncResult;

import java.net.URLEncoder;

/**
 * Resolves a site code to its web service URL and verifies it by fetching the server version.
 */
public class cGatewayWebclient {

    //region Constants
    private static final String TAG = "GatewayWebClient";

    public String SiteCode() {
        return mstrSiteCode;
    }
    private String mstrSiteCode = null;

    public String CustomerName() {
        return mstrCustomerName;
    }
    private String mstrCustomerName = null;

    public String WP7WebServiceURL() {
        return mstrWP7WebServiceURL;
    }
    private String mstrWP7WebServiceURL = null;

    public String Error() {
        return mstrError;
    }
    private String mstrError = null;

    public Exception ErrorException() {
        return  moError;
    }
    protected Exception moError = null;
    //endregion

    //region Authenticate

    private static final String kGATEWAY_URL = "https://gateway.example/<Registration Code>/cake";
    /**
     * The trailing space separates the prefix from the site code, e.g. "SITE " plus "ABC" gives
     * "SITE ABC".
     */
    private static final String kACCOUNT_NAME = "SITE ";

    public boolean Authenticate(String strSiteCode, Context oContext) {

        try {
            mstrSiteCode = strSiteCode;
            mstrError = null;

            // The site code is URL-encoded because it becomes a path segment of the gateway URL.
            // The system property gateway.url, when set, replaces the template (e.g. a local gateway).
            mstrWP7WebServiceURL = System.getProperty("gateway.url", kGATEWAY_URL).replace("<Registration Code>",
                    URLEncoder.encode(strSiteCode, "UTF-8"));

            mstrCustomerName = kACCOUNT_NAME + strSiteCode;

            // check the site code by downloading the version
            cVersion oVer = new cVersion(new SyncResult());
            // A fresh SyncResult is used here, so failures during the check are not added to any
            // running sync's statistics.
            if (!oVer.Refresh(mstrWP7WebServiceURL, oContext, true)) {
                mstrError = oVer.Error();
                moError = oVer.ErrorException();
                return false;
            }
        } catch (Exception e) {
            mstrError = "Authenticate Error: " + e.getMessage();

            return false;
        }

        return true;
    }

    //endregion
}
