/*
 * Two private preference files back every value here. The config file is rebuilt wholesale by
 * LoadConfigValuesFromDatabase and is otherwise only read, through mGetConfigInt,
 * mGetConfigBoolean or mGetConfigString. The state file is written key by key, and each setter
 * commits at once. The device profile id in the state file decides which database rows
 * LoadConfigValuesFromDatabase copies, so setDeviceProfileId must run before it for a profile
 * filter to apply. The sync interval timeline lives in the state file under keys built from the
 * interval id, and the web service version is parsed once on save so that later checks compare two
 * stored ints.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cDeviceprofileelement;

/**
 * Settings of this device, all reached through static methods.
 * Device state (sync times, server time difference, device profile id, web service version, flags,
 * sync interval timeline, last update bag) is kept in the "InnoviseSyncAgentSettings" preferences.
 * The device profile configuration is copied by LoadConfigValuesFromDatabase from the
 * inno_deviceprofileelement rows (name and value) into the "InnoviseSyncAgentSettingsConfig"
 * preferences; a missing or unreadable value gives 0, false or "".
 * The site code is the password of the first gateway account.
 */
public class cSyncAgentSettings {

    /**
     * Name of the state preference file; the keys below are stored in it, and ClearAllPrefrences
     * empties it as a whole.
     */
    private static final String kPREFS_NAME                         = "InnoviseSyncAgentSettings";
    private static final String kPREFS_KEY_FULL_SYNC_DUE            = "FullSyncDue";
    private static final String kPREFS_KEY_LAST_FULL_SYNC           = "LastFullSync";
    private static final String kPREFS_KEY_LAST_MANUAL_SYNC         = "LastManualSync";
    private static final String kPREFS_KEY_LAST_REFRESHED_SERVER_TIME = "LastRefreshedServerTime";
    private static final String kPREFS_KEY_LAST_REFRESHED_DEVICE_TIME = "LastRefreshedDeviceTime";
    private static final String kPREFS_KEY_LAST_STORAGE_CREATED_ON  = "LastStorageCreatedOn";
    private static final String kPREFS_KEY_SERVER_TIME_DIFF         = "ServerTimeDiff";
    /**
     * Holds JSON text written by setLastUpdate and returned as a plain string by getLastUpdate;
     * nothing here parses it.
     */
    private static final String kPREFS_KEY_LAST_UPDATE              = "LastUpdate";
    private static final String kPREFS_KEY_DEVICE_PROFILE_ID        = "DeviceProfileId";
    private static final String kPREFS_KEY_IGNORE_BATTERY_OPTIMIZATION = "IgnoreBatteryOptimization";
    private static final String kPREFS_KEY_MUST_SIGN_OFF            = "MustSignOff";
    /**
     * The three version keys are written together by setVersionNumbers, and
     * isMinimumWebserviceVersion takes the presence of WSMajorVersion to mean that a version is
     * known.
     */
    private static final String kPREFS_KEY_WS_VERSION               = "WSVersion";
    private static final String kPREFS_KEY_WS_MAJOR_VERSION         = "WSMajorVersion";
    private static final String kPREFS_KEY_WS_MINOR_VERSION         = "WSMinorVersion";
    /** Followed by the SyncIntervalId and the field name, e.g. "SyncInterval1LastUpdate" */
    private static final String kPREFS_KEY_SYNC_INTERVAL            = "SyncInterval";

    /**
     * Name of the config preference file. LoadConfigValuesFromDatabase clears and refills it, so
     * it holds only the rows of the last load.
     */
    private static final String kPREFS_NAME_CONFIG                  = "InnoviseSyncAgentSettingsConfig";

    /** Device profile element names (inno_deviceprofileelement.inno_name) */
    private static final String kCONFIG_APP_LOGIN_MODE              = "APP_LOGIN_MODE";
    /**
     * Preference keys are case-sensitive, so each name must match the stored inno_name exactly; a
     * name that differs only in case reads as not configured.
     */
    private static final String kCONFIG_AUTO_UPLOAD_SYNC            = "AUTO_UPLOAD_SYNC";
    /**
     * Names ending in SECS, MINS, HRS or METRES are returned as plain ints by their getters, with
     * no unit conversion done here.
     */
    private static final String kCONFIG_BG_TIMER_INTERVAL_SECS      = "BG_TIMER_INTERVAL_SECS";
    private static final String kCONFIG_CHECK_SERVER_INTERVAL_SECS  = "CHECK_SERVER_INTERVAL_SECS";
    private static final String kCONFIG_CHECK_SERVER_TIMEOUT_SECS   = "CHECK_SERVER_TIMEOUT_SECS";
    private static final String kCONFIG_DISPLAY_FUTURE_TASKS_HRS    = "DISPLAY_FUTURE_TASKS_HRS";
    private static final String kCONFIG_SERVER_TIME_CHECK_MAX_WAIT_MINS = "SERVER_TIME_CHECK_MAX_WAIT_MINS";
    /** Followed by 1 to 4: the duration in minutes of that sync interval */
    private static final String kCONFIG_SYNC_INTERVAL               = "SYNC_INTERVAL";
    private static final String kCONFIG_GPS_MAX_AGE_MINS            = "GPS_MAX_AGE_MINS";
    private static final String kCONFIG_GPS_LOCATION_ACCURACY_METRES = "GPS_LOCATION_ACCURACY_METRES";
    private static final String kCONFIG_GPS_LOCATION_TIMEOUT_SECS   = "GPS_LOCATION_TIMEOUT_SECS";
    private static final String kCONFIG_CAPTURE_GPS_DATA            = "CAPTURE_GPS_DATA";
    private static final String kCONFIG_CAPTURE_GPS_DATA_ON_LOGONOFF = "CAPTURE_GPS_DATA_ON_LOGONOFF";
    private static final String kCONFIG_CAPTURE_GPS_DATA_ON_SYNC    = "CAPTURE_GPS_DATA_ON_SYNC";
    private static final String kCONFIG_HPT_ALERT_FILTER            = "HPT_ALERT_FILTER";
    private static final String kCONFIG_TIMES_FILTER_MAX_MINS       = "TIMES_FILTER_MAX_MINS";
    private static final String kCONFIG_ALLOW_NEW_FAILURE_REASON    = "ALLOW_NEW_FAILURE_REASON";
    private static final String kCONFIG_MULTI_QSR                   = "MULTI_QSR";
    private static final String kCONFIG_SYNC_AGENT_CONTROL          = "SYNC_AGENT_CONTROL";
    private static final String kCONFIG_SHOW_REJECTED_TASKS         = "SHOW_REJECTED_TASKS";
    private static final String kCONFIG_SHOW_ADD_CASE               = "SHOW_ADD_CASE";
    private static final String kCONFIG_SHOW_BARCODE_SCAN_BUTTON    = "SHOW_BARCODE_SCAN_BUTTON";
    private static final String kCONFIG_SA_WORKFLOW_MODE            = "SA_WORKFLOW_MODE";
    private static final String kCONFIG_LIST_CHECKBOX_SETUP         = "LIST_CHECKBOX_SETUP";
    private static final String kCONFIG_ALLOW_MULTI_TEAM_AUDIT      = "ALLOW_MULTI_TEAM_AUDIT";
    private static final String kCONFIG_SHOW_REDO_AUDIT_BUTTON      = "SHOW_REDO_AUDIT_BUTTON";
    private static final String kCONFIG_SKIP_AUDIT_SUMMARY_RESULTS  = "SKIP_AUDIT_SUMMARY_RESULTS";
    private static final String kCONFIG_ALLOW_AUTO_SCROLL_ON_QS     = "ALLOW_AUTO_SCROLL_ON_QS";
    private static final String kCONFIG_ALLOW_HEADER_WORKFLOW_ON_QS = "ALLOW_HEADER_WORKFLOW_ON_QS";
    private static final String kCONFIG_SHOW_LOCATION_CONTACT_INFO  = "SHOW_LOCATION_CONTACT_INFO";
    private static final String kCONFIG_ENABLE_ACCESS_DENIED        = "ENABLE_ACCESS_DENIED";
    private static final String kCONFIG_AUTO_SIGNOFF_SAMPLE_COMPLETE = "AUTO_SIGNOFF_SAMPLE_COMPLETE";
    private static final String kCONFIG_GPS_ENABLE_GEOFENCE         = "GPS_ENABLE_GEOFENCE";
    private static final String kCONFIG_GPS_GEOFENCE_RADIUS         = "GPS_GEOFENCE_RADIUS";
    private static final String kCONFIG_ALLOW_QUESTION_SWIPES       = "ALLOW_QUESTION_SWIPES";
    private static final String kCONFIG_GPS_STAMP_PHOTOS            = "GPS_STAMP_PHOTOS";
    private static final String kCONFIG_SHOW_JOB_TIMES              = "SHOW_JOB_TIMES";
    private static final String kCONFIG_ALLOW_ON_HOLD               = "ALLOW_ON_HOLD";
    private static final String kCONFIG_HIDE_JOB_FILTER             = "HIDE_JOB_FILTER";
    private static final String kCONFIG_HIDE_TIME_FILTER            = "HIDE_TIME_FILTER";
    private static final String kCONFIG_HIDE_LEVEL_FILTER           = "HIDE_LEVEL_FILTER";

    /** Number of sync intervals, SyncIntervalId 1 to 4 */
    private static final int kSYNC_INTERVAL_COUNT                   = 4;

    /** Period of the system's periodic sync, in seconds: one day */
    private static final long kSYNC_PERIOD_SECS                     = 24 * 60 * 60;

    /** Login mode set by setAppLoginMode; while null the device profile value is used */
    private static volatile Integer mintAppLoginModeOverride = null;

    /* Device profile configuration ***************************************************************/

    /**
     * Replaces the stored configuration with the inno_deviceprofileelement rows of the current
     * device profile (all rows while no device profile id is known yet, as after a first full
     * database download).
     */
    public static void LoadConfigValuesFromDatabase(Context oContext) throws Exception {
        // An empty id means no filter: strSelection and its arguments stay null and every row of
        // the table is read.
        String strDeviceProfileId = getDeviceProfileId(oContext);
        String strSelection = null;
        String[] arrSelectionArgs = null;
        if (!TextUtils.isEmpty(strDeviceProfileId)) {
            strSelection = cDeviceprofileelement.kNAME_OF_COL_Deviceprofileuniqueid + "=?";
            arrSelectionArgs = new String[]{strDeviceProfileId};
        }

        // Only the name and value columns are requested, so in the loop below column 0 is the name
        // and column 1 the value.
        Cursor oCursor = cDatabaseManager.getInstance().query(cDeviceprofileelement.kNAME_OF_TABLE,
                new String[]{cDeviceprofileelement.kNAME_OF_COL_Name, cDeviceprofileelement.kNAME_OF_COL_Value},
                strSelection, arrSelectionArgs, null, oContext);
        // With no cursor the method returns before touching the config file, so the previous
        // configuration stays in force.
        if (oCursor == null) {
            return;
        }
        try {
            // The editor is opened inside the try, so the cursor is closed even if getting the
            // preferences throws.
            SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(kPREFS_NAME_CONFIG, Context.MODE_PRIVATE).edit();
            // Clearing first makes the load a replacement: a name that was present before but is
            // missing from the new rows reads as not configured afterwards.
            oPrefsEditor.clear();
            while (oCursor.moveToNext()) {
                // Rows with a null name are skipped. A null value is passed to putString, which
                // SharedPreferences treats as removing the key, so it reads as not configured.
                // When two rows share a name, the later one wins.
                if (!oCursor.isNull(0)) {
                    oPrefsEditor.putString(oCursor.getString(0), oCursor.getString(1));
                }
            }
            // commit writes synchronously, so getters called after this method returns see the new
            // values.
            oPrefsEditor.commit();
        } finally {
            oCursor.close();
        }
    }

    private static String mGetConfigString(Context oContext, String strName) {
        // Returns null both when the name was never loaded and after the file was cleared; each
        // caller maps null to its own default.
        return oContext.getSharedPreferences(kPREFS_NAME_CONFIG, Context.MODE_PRIVATE).getString(strName, null);
    }

    private static int mGetConfigInt(Context oContext, String strName) {
        String strValue = mGetConfigString(oContext, strName);
        if (strValue == null) {
            return 0;
        }
        try {
            // Trimming lets " 30 " read as 30. A value such as "1.5" or "yes" fails parsing and
            // reads as 0, the same as a missing one.
            return Integer.parseInt(strValue.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** "true" (any case) or "1" is true */
    private static boolean mGetConfigBoolean(Context oContext, String strName) {
        String strValue = mGetConfigString(oContext, strName);
        if (strValue == null) {
            return false;
        }
        strValue = strValue.trim();
        // For example, "TRUE" and " 1 " give true, while "yes", "0" and "2" give false.
        return strValue.equalsIgnoreCase("true") || strValue.equals("1");
    }

    /** Id of an eAppLoginModeEnumerator; 0 (LEGACY_BEHAVIOR) when not configured */
    public static int getAppLoginMode(Context oContext) {
        // The volatile field is read once into a local, so the null check and the returned value
        // see the same override even if setAppLoginMode runs in between.
        Integer intOverride = mintAppLoginModeOverride;
        if (intOverride != null) {
            return intOverride;
        }
        return mGetConfigInt(oContext, kCONFIG_APP_LOGIN_MODE);
    }

    /** Overrides the configured login mode until the settings are cleared or the app restarts */
    public static void setAppLoginMode(int intAppLoginMode) {
        // Kept only in the static field, so it applies to every later getAppLoginMode call in this
        // process whatever the device profile says.
        mintAppLoginModeOverride = intAppLoginMode;
    }

    /**
     * Like every int getter here, this goes through mGetConfigInt, so a missing element and a
     * non-numeric one both give 0.
     */
    public static int getAutoUploadSync(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_AUTO_UPLOAD_SYNC);
    }

    public static int getBgTimerIntervalSecs(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_BG_TIMER_INTERVAL_SECS);
    }

    public static int getCheckServerIntervalSecs(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_CHECK_SERVER_INTERVAL_SECS);
    }

    public static int getCheckServerTimeoutSecs(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_CHECK_SERVER_TIMEOUT_SECS);
    }

    public static int getDisplayFutureTasksHrs(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_DISPLAY_FUTURE_TASKS_HRS);
    }

    public static int getServerTimeCheckMaxWaitMins(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_SERVER_TIME_CHECK_MAX_WAIT_MINS);
    }

    public static int getGpsMaxAgeMins(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_GPS_MAX_AGE_MINS);
    }

    public static int getGpsLocationAccuracyMetres(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_GPS_LOCATION_ACCURACY_METRES);
    }

    public static int getGpsLocationTimeoutSecs(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_GPS_LOCATION_TIMEOUT_SECS);
    }

    /**
     * Reads false until LoadConfigValuesFromDatabase has stored a CAPTURE_GPS_DATA element with a
     * true value.
     */
    public static boolean getCaptureGpsData(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_CAPTURE_GPS_DATA);
    }

    public static boolean getCaptureGpsDataOnLogonoff(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_CAPTURE_GPS_DATA_ON_LOGONOFF);
    }

    public static boolean getCaptureGpsDataOnSync(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_CAPTURE_GPS_DATA_ON_SYNC);
    }

    public static int getHptAlertFilter(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_HPT_ALERT_FILTER);
    }

    public static int getTimesFilterMaxMins(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_TIMES_FILTER_MAX_MINS);
    }

    public static boolean getAllowNewFailureReason(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_ALLOW_NEW_FAILURE_REASON);
    }

    public static boolean getMultiQsr(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_MULTI_QSR);
    }

    public static int getSyncAgentControlValue(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_SYNC_AGENT_CONTROL);
    }

    public static boolean getShowRejectedTasks(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_SHOW_REJECTED_TASKS);
    }

    public static boolean getShowAddCaseButton(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_SHOW_ADD_CASE);
    }

    public static boolean getShowBarcodeScanButton(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_SHOW_BARCODE_SCAN_BUTTON);
    }

    public static int getSaWorkflowMode(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_SA_WORKFLOW_MODE);
    }

    /** One digit per list check box (not due, due, overdue); "" when not configured */
    public static String getListCheckboxSetup(Context oContext) {
        // Unlike the int and boolean getters, the text is returned untrimmed, exactly as the
        // database row held it.
        String strValue = mGetConfigString(oContext, kCONFIG_LIST_CHECKBOX_SETUP);
        return strValue == null ? "" : strValue;
    }

    public static boolean getAllowMultiTeamAudit(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_ALLOW_MULTI_TEAM_AUDIT);
    }

    /**
     * Read as an int, not as a flag, so any configured number is passed to the caller unchanged;
     * only a missing or non-numeric value becomes 0.
     */
    public static int getShowRedoButton(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_SHOW_REDO_AUDIT_BUTTON);
    }

    public static boolean getSkipAuditSummary(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_SKIP_AUDIT_SUMMARY_RESULTS);
    }

    public static boolean getAllowAutoScroll(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_ALLOW_AUTO_SCROLL_ON_QS);
    }

    public static boolean getAllowHeaderWorkflow(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_ALLOW_HEADER_WORKFLOW_ON_QS);
    }

    public static boolean getShowLocationContactInfo(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_SHOW_LOCATION_CONTACT_INFO);
    }

    public static boolean getEnableAccessDenied(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_ENABLE_ACCESS_DENIED);
    }

    public static int getSampAutoSignOffValue(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_AUTO_SIGNOFF_SAMPLE_COMPLETE);
    }

    /**
     * Read as an int, like the redo and auto sign-off values, so the caller sees the raw number,
     * or 0 when unset.
     */
    public static int getGeoFenceEnabledValue(Context oContext) {
        return mGetConfigInt(oContext, kCONFIG_GPS_ENABLE_GEOFENCE);
    }

    /** Metres */
    public static int getGeoFenceRadius(Context oContext) {
        // No range is checked, so a configured zero or negative radius is returned as it is.
        return mGetConfigInt(oContext, kCONFIG_GPS_GEOFENCE_RADIUS);
    }

    public static boolean getAllowQuestionSwipes(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_ALLOW_QUESTION_SWIPES);
    }

    public static boolean getGpsStampPhotos(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_GPS_STAMP_PHOTOS);
    }

    public static int getTaskListDateMode(Context oContext) {
        // Backed by the SHOW_JOB_TIMES element; an unset or non-numeric value reads as 0.
        return mGetConfigInt(oContext, kCONFIG_SHOW_JOB_TIMES);
    }

    public static boolean getAllowOnHold(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_ALLOW_ON_HOLD);
    }

    public static boolean getHideJobFilter(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_HIDE_JOB_FILTER);
    }

    public static boolean getHideTimeFilter(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_HIDE_TIME_FILTER);
    }

    public static boolean getHideLevelFilter(Context oContext) {
        return mGetConfigBoolean(oContext, kCONFIG_HIDE_LEVEL_FILTER);
    }

    /** Seconds between the system's periodic syncs */
    public static long getSyncPeriod(Context oContext) {
        // Fixed at 86400 seconds (24 × 60 × 60). The context is not read, and no device profile
        // element changes this value.
        return kSYNC_PERIOD_SECS;
    }

    /* Device state *******************************************************************************/

    private static SharedPreferences mGetPrefs(Context oContext) {
        // Every state getter and setter goes through this file; none of them touch the config
        // file.
        return oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
    }

    /** An unset date reads as 1970-01-01 00:00:00 UTC, which is cServerTime.MinimumDate() */
    private static Date mGetDate(Context oContext, String strKey) {
        // Dates are kept as epoch milliseconds from Date.getTime, so the stored value carries no
        // time zone.
        return new Date(mGetPrefs(oContext).getLong(strKey, 0));
    }

    private static void mSetDate(Context oContext, String strKey, Date dtmDate) {
        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        // dtmDate must not be null, since getTime is called on it before anything is written.
        oPrefsEditor.putLong(strKey, dtmDate.getTime());
        oPrefsEditor.commit();
    }

    public static void ClearAllPrefrences(Context oContext) {
        // Resetting the in-memory override as well means a cleared device falls back to the
        // configured login mode, which is 0 once the config file is empty.
        mintAppLoginModeOverride = null;

        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        oPrefsEditor.clear();
        oPrefsEditor.commit();

        // The site code is not touched: it lives in the AccountManager, not in either preference
        // file.
        oPrefsEditor = oContext.getSharedPreferences(kPREFS_NAME_CONFIG, Context.MODE_PRIVATE).edit();
        oPrefsEditor.clear();
        oPrefsEditor.commit();
    }

    public static boolean getFullSyncDue(Context oContext) {
        // False until setFullSyncDue(true) is called; ClearAllPrefrences brings it back to false.
        return mGetPrefs(oContext).getBoolean(kPREFS_KEY_FULL_SYNC_DUE, false);
    }

    public static void setFullSyncDue(boolean blnFullSyncDue, Context oContext) {
        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        oPrefsEditor.putBoolean(kPREFS_KEY_FULL_SYNC_DUE, blnFullSyncDue);
        oPrefsEditor.commit();
    }

    public static Date getLastFullSync(Context oContext) {
        return mGetDate(oContext, kPREFS_KEY_LAST_FULL_SYNC);
    }

    /** Records now as the time of the last full database download */
    public static void setLastFullSync(Context oContext) {
        // Uses the device clock, not a time corrected by getServerTimeDiff.
        mSetDate(oContext, kPREFS_KEY_LAST_FULL_SYNC, new Date());
    }

    public static Date getLastManualSync(Context oContext) {
        return mGetDate(oContext, kPREFS_KEY_LAST_MANUAL_SYNC);
    }

    public static void setLastManualSyncTime(Date dtmDate, Context oContext) {
        mSetDate(oContext, kPREFS_KEY_LAST_MANUAL_SYNC, dtmDate);
    }

    public static Date getLastRefreshedServerTime(Context oContext) {
        return mGetDate(oContext, kPREFS_KEY_LAST_REFRESHED_SERVER_TIME);
    }

    /**
     * Paired with setLastRefreshedDeviceTime. Both are kept separately, and nothing here derives
     * the time difference from them.
     */
    public static void setLastRefreshedServerTime(Date dtmDate, Context oContext) {
        mSetDate(oContext, kPREFS_KEY_LAST_REFRESHED_SERVER_TIME, dtmDate);
    }

    public static Date getLastRefreshedDeviceTime(Context oContext) {
        return mGetDate(oContext, kPREFS_KEY_LAST_REFRESHED_DEVICE_TIME);
    }

    public static void setLastRefreshedDeviceTime(Date dtmDate, Context oContext) {
        mSetDate(oContext, kPREFS_KEY_LAST_REFRESHED_DEVICE_TIME, dtmDate);
    }

    public static Date getLastStorageCreatedOn(Context oContext) {
        return mGetDate(oContext, kPREFS_KEY_LAST_STORAGE_CREATED_ON);
    }

    public static void setLastStorageCreatedOn(Date dtmDate, Context oContext) {
        mSetDate(oContext, kPREFS_KEY_LAST_STORAGE_CREATED_ON, dtmDate);
    }

    /** Milliseconds, server time minus device time */
    public static long getServerTimeDiff(Context oContext) {
        // 0 when never set, so the device and server clocks are then taken as equal. For example,
        // a server at 12:00:05 against a device at 12:00:00 is stored as 5000.
        return mGetPrefs(oContext).getLong(kPREFS_KEY_SERVER_TIME_DIFF, 0);
    }

    public static void setServerTimeDiff(long lngServerTimeDiff, Context oContext) {
        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        oPrefsEditor.putLong(kPREFS_KEY_SERVER_TIME_DIFF, lngServerTimeDiff);
        oPrefsEditor.commit();
    }

    /** The last update object as JSON text, "null" when none is kept */
    public static String getLastUpdate(Context oContext) {
        return mGetPrefs(oContext).getString(kPREFS_KEY_LAST_UPDATE, "null");
    }

    public static void setLastUpdate(JSONObject oLastUpdate, Context oContext) {
        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        if (oLastUpdate == null) {
            // A null object removes the key, so getLastUpdate returns its default rather than
            // stale text.
            oPrefsEditor.remove(kPREFS_KEY_LAST_UPDATE);
        } else {
            oPrefsEditor.putString(kPREFS_KEY_LAST_UPDATE, oLastUpdate.toString());
        }
        oPrefsEditor.commit();
    }

    /** "" while no device profile id is known */
    public static String getDeviceProfileId(Context oContext) {
        // An empty result makes LoadConfigValuesFromDatabase load the rows of every profile.
        return mGetPrefs(oContext).getString(kPREFS_KEY_DEVICE_PROFILE_ID, "");
    }

    public static void setDeviceProfileId(String strDeviceProfileId, Context oContext) {
        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        // Both null and "" remove the key rather than storing an empty string, so
        // getDeviceProfileId returns "" either way.
        if (TextUtils.isEmpty(strDeviceProfileId)) {
            oPrefsEditor.remove(kPREFS_KEY_DEVICE_PROFILE_ID);
        } else {
            oPrefsEditor.putString(kPREFS_KEY_DEVICE_PROFILE_ID, strDeviceProfileId);
        }
        oPrefsEditor.commit();
    }

    /** "" until the battery optimisation question has been answered */
    public static String getIgnoreBatteryOptimization(Context oContext) {
        // The value is stored as given; a null strValue removes the key and then reads back as "".
        return mGetPrefs(oContext).getString(kPREFS_KEY_IGNORE_BATTERY_OPTIMIZATION, "");
    }

    public static void setIgnoreBatteryOptimization(Context oContext, String strValue) {
        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        oPrefsEditor.putString(kPREFS_KEY_IGNORE_BATTERY_OPTIMIZATION, strValue);
        oPrefsEditor.commit();
    }

    public static boolean getMustSignOff(Context oContext) {
        return mGetPrefs(oContext).getBoolean(kPREFS_KEY_MUST_SIGN_OFF, false);
    }

    /**
     * Stored until it is changed or the preferences are cleared; false when never set.
     */
    public static void setMustSignOff(Context oContext, boolean blnMustSignOff) {
        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        oPrefsEditor.putBoolean(kPREFS_KEY_MUST_SIGN_OFF, blnMustSignOff);
        oPrefsEditor.commit();
    }

    /** The password of the first gateway account, "" when the device is not registered */
    public static String getSiteCode(Context oContext) {
        AccountManager oAccountManager = AccountManager.get(oContext);
        // The account type comes from the ACCOUNT_TYPE_GATEWAY string resource. When several
        // accounts of that type exist, only the first one returned is used.
        Account[] arrAccounts = oAccountManager.getAccountsByType(oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
        if (arrAccounts != null && arrAccounts.length > 0) {
            String strSiteCode = oAccountManager.getPassword(arrAccounts[0]);
            // getPassword gives null when the account has no password set, and that case is mapped
            // to "" just like having no account.
            if (strSiteCode != null) {
                return strSiteCode;
            }
        }
        return "";
    }

    /* Sync intervals *****************************************************************************/

    private static String mSyncIntervalKey(int intSyncIntervalId, String strField) {
        // For example, id 2 with field "SyncStarted" gives "SyncInterval2SyncStarted". Ids are not
        // checked, so an id outside 1 to 4 makes a key that getSyncIntervals never reads.
        return kPREFS_KEY_SYNC_INTERVAL + intSyncIntervalId + strField;
    }

    /**
     * The four sync intervals (index i holds SyncIntervalId i + 1) with their configured durations
     * in minutes and their stored timeline; unset times read as the minimum date.
     */
    public static cSyncInterval[] getSyncIntervals(Context oContext) {
        cSyncInterval[] arrSyncIntervals = new cSyncInterval[kSYNC_INTERVAL_COUNT];
        for (int i = 0; i < kSYNC_INTERVAL_COUNT; i++) {
            int intId = i + 1;
            // The duration comes from the config names SYNC_INTERVAL1 to SYNC_INTERVAL4; an
            // interval with no such element gets 0 minutes.
            cSyncInterval oInterval = new cSyncInterval(intId, mGetConfigInt(oContext, kCONFIG_SYNC_INTERVAL + intId));
            // Each timeline field reads its own key, so a field never written, or removed by
            // resetSyncIntervalsDone, reads as the epoch date.
            oInterval.LastUpdate = mGetDate(oContext, mSyncIntervalKey(intId, "LastUpdate"));
            oInterval.SyncStarted = mGetDate(oContext, mSyncIntervalKey(intId, "SyncStarted"));
            oInterval.RequestSent = mGetDate(oContext, mSyncIntervalKey(intId, "RequestSent"));
            oInterval.DownloadStarted = mGetDate(oContext, mSyncIntervalKey(intId, "DownloadStarted"));
            oInterval.DBUpdateStarted = mGetDate(oContext, mSyncIntervalKey(intId, "DBUpdateStarted"));
            oInterval.DBUpdateDone = mGetDate(oContext, mSyncIntervalKey(intId, "DBUpdateDone"));
            arrSyncIntervals[i] = oInterval;
        }
        return arrSyncIntervals;
    }

    /**
     * true marks every interval as due (last update back to the minimum date), false marks every
     * interval as done now.
     */
    public static void resetSyncIntervalsDone(Context oContext, boolean blnDue) {
        Date dtmNow = new Date();
        // One editor and one commit write all four intervals together, and every interval marked
        // done gets the same dtmNow.
        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        for (int intId = 1; intId <= kSYNC_INTERVAL_COUNT; intId++) {
            if (blnDue) {
                // Only LastUpdate is changed; SyncStarted, RequestSent and the other timeline keys
                // keep their stored values.
                oPrefsEditor.remove(mSyncIntervalKey(intId, "LastUpdate"));
            } else {
                oPrefsEditor.putLong(mSyncIntervalKey(intId, "LastUpdate"), dtmNow.getTime());
            }
        }
        oPrefsEditor.commit();
    }

    public static void setSyncIntervalStart(cSyncInterval oInterval, Context oContext) {
        if (oInterval == null) {
            return;
        }
        // The object and the preference get the same Date, so the caller's interval matches what a
        // later getSyncIntervals returns. A null interval is ignored and nothing is stored.
        oInterval.SyncStarted = new Date();
        mSetDate(oContext, mSyncIntervalKey(oInterval.SyncIntervalId, "SyncStarted"), oInterval.SyncStarted);
    }

    public static void setSyncIntervalRequestSent(cSyncInterval oInterval, Context oContext) {
        if (oInterval == null) {
            return;
        }
        oInterval.RequestSent = new Date();
        mSetDate(oContext, mSyncIntervalKey(oInterval.SyncIntervalId, "RequestSent"), oInterval.RequestSent);
    }

    public static void setSyncIntervalDownloadStarted(cSyncInterval oInterval, Context oContext) {
        if (oInterval == null) {
            return;
        }
        oInterval.DownloadStarted = new Date();
        mSetDate(oContext, mSyncIntervalKey(oInterval.SyncIntervalId, "DownloadStarted"), oInterval.DownloadStarted);
    }

    /** Sets the interval's LastUpdate to now */
    public static void setSyncIntervalDone(cSyncInterval oInterval, Context oContext) {
        if (oInterval == null) {
            return;
        }
        oInterval.LastUpdate = new Date();
        // LastUpdate is the field that resetSyncIntervalsDone rewrites, so this method and that
        // one share one key per interval.
        mSetDate(oContext, mSyncIntervalKey(oInterval.SyncIntervalId, "LastUpdate"), oInterval.LastUpdate);
    }

    public static void setSyncIntervalDBUpdateStarted(cSyncInterval oInterval, Context oContext) {
        if (oInterval == null) {
            return;
        }
        oInterval.DBUpdateStarted = new Date();
        mSetDate(oContext, mSyncIntervalKey(oInterval.SyncIntervalId, "DBUpdateStarted"), oInterval.DBUpdateStarted);
    }

    public static void setSyncIntervalDBUpdateDone(cSyncInterval oInterval, Context oContext) {
        if (oInterval == null) {
            return;
        }
        oInterval.DBUpdateDone = new Date();
        // DBUpdateDone is set on its own, apart from LastUpdate, so marking the database update
        // done does not mark the interval done.
        mSetDate(oContext, mSyncIntervalKey(oInterval.SyncIntervalId, "DBUpdateDone"), oInterval.DBUpdateDone);
    }

    /* Web service version ************************************************************************/

    /**
     * Keeps the reply of the gateway's /version call: "major.minor", optionally followed by more
     * ".n" parts and optionally in double quotes, e.g. "19.2" or "\"19.2.0\"". A reply without a
     * number before the first "." throws NumberFormatException and nothing is kept.
     */
    public static void setVersionNumbers(String strVersion, Context oContext) {
        // strVersion must not be null. Whitespace is trimmed before the quotes are checked, so a
        // quoted value with spaces around it still parses.
        String strTrimmed = strVersion.trim();
        // At most one quote is removed from each end, and each end is checked on its own.
        if (strTrimmed.startsWith("\"")) {
            strTrimmed = strTrimmed.substring(1);
        }
        if (strTrimmed.endsWith("\"")) {
            strTrimmed = strTrimmed.substring(0, strTrimmed.length() - 1);
        }
        String[] arrParts = strTrimmed.split("\\.");
        // A reply of 19.2.0 in quotes is stripped to 19.2.0 and split into 19, 2 and 0, giving
        // major 19 and minor 2; any later parts are ignored. Both parses run before the editor
        // opens, so a non-numeric part throws and leaves the stored version as it was.
        int intMajor = Integer.parseInt(arrParts[0].trim());
        // A reply with no dot, such as 20, gives minor 0, while 19.x throws here.
        int intMinor = arrParts.length > 1 ? Integer.parseInt(arrParts[1].trim()) : 0;

        SharedPreferences.Editor oPrefsEditor = mGetPrefs(oContext).edit();
        // The stored string is the whole unquoted text, such as 19.2.0, not only major.minor.
        oPrefsEditor.putString(kPREFS_KEY_WS_VERSION, strTrimmed);
        oPrefsEditor.putInt(kPREFS_KEY_WS_MAJOR_VERSION, intMajor);
        oPrefsEditor.putInt(kPREFS_KEY_WS_MINOR_VERSION, intMinor);
        oPrefsEditor.commit();
    }

    public static int getWSMajorVersion(Context oContext) {
        return mGetPrefs(oContext).getInt(kPREFS_KEY_WS_MAJOR_VERSION, 0);
    }

    public static int getWSMinorVersion(Context oContext) {
        return mGetPrefs(oContext).getInt(kPREFS_KEY_WS_MINOR_VERSION, 0);
    }

    /** "" while no version is kept */
    public static String getWSVersionString(Context oContext) {
        return mGetPrefs(oContext).getString(kPREFS_KEY_WS_VERSION, "");
    }

    /** Compares major, then minor; false while no version is kept */
    public static boolean isMinimumWebserviceVersion(Context oContext, int intMajor, int intMinor) {
        SharedPreferences oPrefs = mGetPrefs(oContext);
        // Checking presence tells an unknown version apart from a stored 0, since getInt would
        // return 0 for both.
        if (!oPrefs.contains(kPREFS_KEY_WS_MAJOR_VERSION)) {
            return false;
        }
        int intKeptMajor = oPrefs.getInt(kPREFS_KEY_WS_MAJOR_VERSION, 0);
        int intKeptMinor = oPrefs.getInt(kPREFS_KEY_WS_MINOR_VERSION, 0);
        // With 18.3 kept, (18, 2) and (18, 3) give true and (19, 1) gives false. (17, 9) gives
        // true, because a higher major wins regardless of the minor.
        return intKeptMajor > intMajor || (intKeptMajor == intMajor && intKeptMinor >= intMinor);
    }

    /**
     * Each wrapper below passes fixed numbers to isMinimumWebserviceVersion, so all of them return
     * false until setVersionNumbers has stored a version.
     */
    public static boolean isWebserviceVersion_04_05_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 4, 5);
    }

    public static boolean isWebserviceVersion_05_00_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 5, 0);
    }

    public static boolean isWebserviceVersion_15_00_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 15, 0);
    }

    public static boolean isWebserviceVersion_15_02_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 15, 2);
    }

    public static boolean isWebserviceVersion_15_03_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 15, 3);
    }

    public static boolean isWebserviceVersion_16_00_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 16, 0);
    }

    public static boolean isWebserviceVersion_18_1_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 18, 1);
    }

    /**
     * Minor parts compare as integers, not as text. A stored version of 18.10 has minor 10 and
     * passes this check, while 18.1 does not.
     */
    public static boolean isWebserviceVersion_18_2_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 18, 2);
    }

    public static boolean isWebserviceVersion_18_3_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 18, 3);
    }

    public static boolean isWebserviceVersion_19_1_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 19, 1);
    }

    public static boolean isWebserviceVersion_19_2_orAbove(Context oContext) {
        return isMinimumWebserviceVersion(oContext, 19, 2);
    }
}
