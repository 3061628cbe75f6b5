package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.ParseException;

import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class cSettingsItem extends cSettings {

    //  Attributes

    /** Tag for the class. Used for logging.    */
    @SuppressWarnings("unused")
    private static final String TAG = "cSettingsItem";

    private static final String kDEFAULT_SLA_THRESHOLD_APP_MODE = "100%";
    private static final String kDEFAULT_SLA_THRESHOLD_LEGACY = "10%";

    //========================================================================================================================
    //                                                                                                           Constructors
    //========================================================================================================================
    /** Constructor: default constructor for the class   */
    public cSettingsItem () {
        super();
    }

    /** Constructor: constructor for the class using a cursor to populate the value.   */
    public cSettingsItem (Cursor oCursor) throws ParseException {
        super(oCursor);
    }

    /**
     * Read the SLA threshold from the settings table, or fall back to the
     * default threshold for the login mode the user is registered against.
     * @param oContext Android context - used for settings and database access
     */
    public static String getSlaThreshold(Context oContext) throws Exception {
        // On service versions from 16.00 the stored setting wins, and any failure reading it is
        // logged and falls through to the login mode defaults below.
        if (cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(oContext)) {
            try {

                cSettingsItem oSettingsItem= LoadFirst(oContext,"inno_slathreshold");

                // A missing settings row or an empty value yields "0" rather than the login mode
                // default, so those defaults apply only on older services or after an exception.
                if (oSettingsItem==null || TextUtils.isEmpty(oSettingsItem.Slathreshold)){
                    //for entity itself is null i.e. maybe initial creation then do not notify user 
                    //or throw exception. Also if the field value is null or empty then to 
                    //avoid app from crashing of no value in database column
                    //send the value as 0
                     return "0";
                }
                //otherwise in other case
                return  oSettingsItem.Slathreshold;
            } catch (Exception oException) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getSlaThreshold", oContext, oException);
            }
        }

        // Login mode decides the fallback: legacy mode gets "10%", every other mode gets "100%".
        eAppLoginModeEnumerator apploginmodeid = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(oContext));
        // Otherwise use the hardcoded values for the login mode
        switch (apploginmodeid) {
            case LEGACY_BEHAVIOR:
                return kDEFAULT_SLA_THRESHOLD_LEGACY;
            default:
                return kDEFAULT_SLA_THRESHOLD_APP_MODE;
        }
    }

    public static boolean getShowPostAuditEmail(Context oContext) throws Exception {
      //check for the webservice OOB content  version
        if (cSyncAgentSettings.isWebserviceVersion_18_3_orAbove(oContext)) {
            try {

                cSettingsItem oSettingsItem= LoadFirst(oContext,"inno_postauditemail");

                if (oSettingsItem==null) {
                    //for entity itself is null i.e. maybe initial creation then do not notify user
                    //or throw exception. Also if the field value is null
                    //return true
                    return true;
                } else if(oSettingsItem.PostAuditEmail==null) {
                    return true;
                } else {
                    // Only the stored values "-1" and "341380000" turn the email on; any other
                    // non-null value returns false.
                    return oSettingsItem.PostAuditEmail.equals("-1") || oSettingsItem.PostAuditEmail.equals("341380000");
                }
            } catch (Exception oException) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getSlaThreshold", oContext, oException);
            }
        }
        // Older services and read failures both default to showing the email.
        return true;
    }

    public static cSettingsItem LoadFirst(Context oContext,String columnName) throws Exception{
        cDatabaseManager databaseManager = cDatabaseManager.getInstance();
        cSettingsItem retval=null;
        Cursor oCsrSettings = null;
        try {
            // The column name is concatenated into the WHERE clause, so it must be a real column
            // of inno_settings; only rows with a non-null value in it match.
            oCsrSettings=databaseManager.query("inno_settings", null,
                    columnName +" IS NOT NULL ",
                    null,null,oContext);
            //get the first item
            if(oCsrSettings!=null && oCsrSettings.getCount()>0 && oCsrSettings.moveToFirst()){
                // With no ORDER BY, the row picked when several match is whichever the database
                // returns first.
                retval= new cSettingsItem(oCsrSettings);
            }
            oCsrSettings.close();
        } finally {
            // Covers the path where the query or the constructor throws before the explicit close.
            if(oCsrSettings!=null) {
                oCsrSettings.close();
            }
        }
        return retval;
    }

}
