/*
 * Holds the signed-in mobile user's app-wide state in one lazily created instance: identity and
 * rights, language, team, list filters and sorts, and the audit session wrappers. Each value is
 * mirrored to SharedPreferences so it survives a restart. Identity, rights, language, sync-failure
 * data and the serialized session list go to one shared file. Team, filter, sort and bubble flags
 * go to a second file whose name adds the user id, so those setters need a logged-in user. Static
 * helpers cover App Center error reports, NFC reads, toasts, dialogs, case creation and
 * next-due-date arithmetic.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.StandardExceptionParser;
import com.microsoft.appcenter.crashes.Crashes;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.FrmAuditReportsActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.frmAuditPartnerSignature;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditsession;
import uk.co.ixnenex.innovise.servicetrac.database.cCasetemplate;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cDefaultquestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cLoginLog;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cRepeatpattern;
import uk.co.ixnenex.innovise.servicetrac.database.cServicelevel;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cEigoLogger;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * Reached only through sharedApplicationData, because the constructor is private. Most instance
 * state is restored from preferences when the instance is built and is written back by the setters
 * below.
 */
public class cApplicationData {

    /**
     * Fragment tags that the show*Dialog helpers use to find an already added dialog before adding
     * a new one.
     */
    public static final String kDialog_Times_Filter = "TimesFilter";
    public static final String kDialog_Als_Filter = "AlsFilter";
    public static final String kDialog_Job_Filter = "JobFilter";
    public static final String kDialog_Level_Filter = "LevelFilter";
    public static final String kDialog_Als_Sort = "AlsSort";
    public static final String kDialog_Job_Sort = "JobSort";
    public static final String kDialog_Team_Selection = "TeamSelection";

    /**
     * Name of the location provider that IsMockLocationAllowed registers and enables as a test
     * provider.
     */
    private final static String PROVIDER = "flp";
    /**
     * The keys from here to kPREFS_KEY_LANGUAGE live in the shared kPREFS_NAME file. setUser
     * writes or removes them, and mLoadPreferences reads them back at start-up.
     */
    private static final String kPREFS_KEY_USER_NAME = "UserName";
    private static final String kPREFS_KEY_USER_ID = "UserId";
    private static final String kPREFS_KEY_AUDIT_ALLOWED = "IsAuditAllowed";
    private static final String kPREFS_KEY_HELPDESK_ALLOWED = "IsHelpDeskAllowed";
    private static final String kPREFS_KEY_EDIT_TAGS_ALLOWED = "IsEditingTagsAllowed";
    private static final String kPREFS_KEY_ADD_EDIT_SCHEDULES_ALLOWED = "IsAddingEditingSchedulesAllowed";
    private static final String kPREFS_KEY_USER_PROOF_OF_PRESENCE = "IsUserProofOfPresence";
    private static final String kPREFS_KEY_ADHOC_ALLOWED = "IsAdhocAllowed";
    private static final String kPREFS_KEY_LOCATION_EDIT_ALLOWED = "IsLocationEditAllowed";
    private static final String kPREFS_KEY_HELPDESK_ACCESS_ALL_JOBS = "IsHeldpeskAccessAllJobs";
    private static final String kPREFS_KEY_HELPDESK_KEY_USER = "IsHelpdeskKeyUser";
    private static final String kPREFS_KEY_LANGUAGE = "Language";
    /**
     * Team keys are written to the per-user file named by GetPrefNameUserId and are read back in
     * mLoadUserPreferences.
     */
    private static final String kPREFS_KEY_PRIMARY_TEAM = "PrimaryTeam";
    private static final String kPREFS_KEY_SELECTED_TEAM = "SelectedTeam";
    /**
     * Sync-failure keys live in the shared file and are reached through static methods, so they
     * keep their values across user changes and logouts.
     */
    private static final String kPREFS_KEY_SYNC_FAIL_COUNT = "SyncFailCount";
    private static final String kPREFS_KEY_SYNC_FAIL_TIME = "SyncFailTime";
    /**
     * Holds the JSON written by saveCurrentSessionIds. The same string also names the array inside
     * that JSON.
     */
    private static final String kPREFS_KEY_CURRENT_SESSIONS = "CurrentSessions";
    /**
     * Base file name. Per-user data uses this name followed by the user id string.
     */
    private static final String kPREFS_NAME = "InnoviseApplicationData";
    /**
     * The filter, due-state and sort keys from here on are stored in the per-user file, so they
     * are separate for each user.
     */
    public static final String kPREFS_KEY_FILTER_LEVEL = "FilterLevel";
    public static final String kPREFS_KEY_FILTER_TIME_START = "FilterTimeStart";
    public static final String kPREFS_KEY_FILTER_TIME_END = "FilterTimeEND";
    public static final String kPREFS_KEY_TASKS_NOT_DUE = "TaskNotDue";
    public static final String kPREFS_KEY_TASKS_DUE = "TaskDue";
    public static final String kPREFS_KEY_TASKS_OVERDUE = "TaskOverDue";
    public static final String kPREFS_KEY_AUDITS_NOT_DUE = "AuditNotDue";
    public static final String kPREFS_KEY_AUDITS_DUE = "AuditDue";
    public static final String kPREFS_KEY_AUDITS_OVERDUE = "AuditOverDue";
    private static final String kPREFS_KEY_LV_SORT = "lv_sort_order";
    private static final String kPREFS_KEY_ALS_SORT = "als_sort_order";
    private static final String kPREFS_KEY_SORT_JOB = "SortJob";
    private static final String kPREFS_KEY_SORT_ALS = "SortAls";
    private static final String kPREFS_KEY_SORT_JOBS_BY_START = "sort_jobs_by_start";
    public static final String kPREFS_KEY_FILTER_JOB = "FilterJob";
    public static final String kPREFS_KEY_FILTER_ALS = "FilterAls";

    /**
     * Guards LogDetails_Async so the logger's details are sent at most once per process.
     */
    private static boolean mblnHasLogged = false;
    /**
     * Last toast shown by ShowToast, kept so the next call can cancel it before showing its own.
     */
    private static Toast moToast;
    /**
     * The single instance handed out by sharedApplicationData; it stays for the life of the
     * process.
     */
    private static cApplicationData moApplicationData;
    private static final String TAG = "cApplicationData";
    /**
     * Process-wide flag read and written only through the static accessors; it starts as true.
     */
    private static boolean mblnIsLogOffEventSent = true;
    private static boolean mFfsInitiating;
    /**
     * Count of high-priority tasks. getIsHighPriorityTaskAlert reads it and logout sets it to
     * zero.
     */
    public int HighPriorityTaskCount;

    /**
     * Signed-in user; a null or empty UUID means logged out. It is not restored at start-up, so
     * the app counts as logged out until setUser runs with an id.
     */
    private UUID moUserId;
    /**
     * Most recent non-empty user id. It survives logout and is seeded at start-up from the stored
     * user id.
     */
    private UUID moLastUserId;
    private UUID moPrimaryTeamId;
    private UUID moSelectedTeamId;
    private String mstrUserName;
    private boolean mblnIsAuditAllowed;
    private boolean mblnIsHelpDeskAllowed;
    private boolean mblnIsEditingTagsAllowed;
    private boolean mblnIsAddingEditingSchedulesAllowed;
    private boolean mblnIsUserProofOfPresence;
    private boolean mblnIsAdhocAllowed;
    private boolean mblnIsLocationEditAllowed;
    private boolean mblnIsHelpdeskAccessAllJobs;
    private boolean mblnIsHelpdeskKeyUser;
    private String mstrSelectedLanguage;
    private String mstrAttachmentsFolderPath = "";
    private String mstrTempPhotoFolderPath = "";
    /**
     * Resource keys of bubble hints already shown during this login. It is cleared on logout, so
     * hints may show again on the next login unless DoNotShowBubbleAgain stored a flag for them.
     */
    private ArrayList<String> mlstShownBubbleDialogs;
    /**
     * Level filter index. Index 4 is the default and is never stored.
     */
    private int mintLevelFilter;
    private int mintJobFilter;
    private int mintAlsFilter;
    private int mintJobSort;
    private int mintAlsSort;
    private String mstrTimeFilterStartTime;
    private String mstrTimeFilterEndTime;
    private boolean mIsAccessDeniedMode;
    private boolean mIsALSEditMode;
    private boolean mIsSortByStartDate;
    private boolean mIsSortByLastAuditDate;
    private boolean mIsSortByStatusLV;
    private boolean mblnTaskNotDue;
    private boolean mblnTaskDue;
    private boolean mblnTaskOverDue;
    private boolean mblnAuditNotDue;
    private boolean mblnAuditDue;
    private boolean mblnAuditOverDue;

    /**
     * When set, every new session wrapper made here gets this team, and showTeamSelectionDialog
     * applies it without opening a dialog. Logout clears it.
     */
    public cTeam singleTeam;

    /**
     * Every audit session wrapper across all users, in order. The last wrapper that belongs to the
     * current user is the current session. Callers filter this list through
     * mGetAuditSessionsForUser.
     */
    private ArrayList<cAuditSessionWrapper> mlstAllAuditSession = new ArrayList<>();

    /**
     * Rejects a null context and restores preferences. It then makes sure the attachments and
     * temp_photos folders exist under the app files directory, and throws if either one cannot be
     * created.
     */
    private cApplicationData(Context oContext) throws Exception {
        super();
        if (oContext == null) {
            throw new IllegalArgumentException("cApplicationDatactor: Argument oContext missing");
        }

        mIsAccessDeniedMode = false;
        mlstAllAuditSession = new ArrayList<>();
        mlstShownBubbleDialogs = new ArrayList<>();
        mLoadPreferences(oContext);

        // getAppRootDirectory returns null only for a null context, so the logger's root directory
        // serves as a fallback path.
        if (getAppRootDirectory(oContext) != null) {
            mstrAttachmentsFolderPath = getAppRootDirectory(oContext) + "/attachments";
        }
        else {
            mstrAttachmentsFolderPath = cEigoLogger.GetFilesRootDir(oContext) + "/attachments";
        }

        File oAttachmentsFolder = new File(mstrAttachmentsFolderPath);
        // mkdirs is tried when the path is missing or points to something other than a directory.
        // A false result aborts construction, so sharedApplicationData throws and stores no
        // instance.
        if (!oAttachmentsFolder.exists() || !oAttachmentsFolder.isDirectory()) {
            if (!oAttachmentsFolder.mkdirs()) {
                throw new Exception("Could not create upload attachments folder == " + mstrAttachmentsFolderPath);
            }
        }

        File oNoMedia = new File(mstrAttachmentsFolderPath, ".nomedia");

        if (getAppRootDirectory(oContext) != null) {
            mstrTempPhotoFolderPath = getAppRootDirectory(oContext) + "/temp_photos";
        }
        else {
            mstrTempPhotoFolderPath = cEigoLogger.GetFilesRootDir(oContext) + "/temp_photos";
        }

        oAttachmentsFolder = new File(mstrTempPhotoFolderPath);
        if (!oAttachmentsFolder.exists() || !oAttachmentsFolder.isDirectory()) {
            if (!oAttachmentsFolder.mkdirs()) {
                throw new Exception("Could not create upload attachments folder == " + mstrTempPhotoFolderPath);
            }
        }

        oNoMedia = new File(mstrTempPhotoFolderPath, ".nomedia");
    }

    /**
     * Builds the instance on the first call using that context. Later calls return the same object
     * and use the context only for the null check.
     */
    public static cApplicationData sharedApplicationData(Context oContext) throws Exception {
        if (oContext == null) {
            throw new IllegalArgumentException("cApplicationData.sharedApplicationData(): Argument oContext missing");
        }

        if (moApplicationData == null) {
            moApplicationData = new cApplicationData(oContext);
        }
        return moApplicationData;
    }

    /**
     * Forgets the current and last user and every session wrapper in memory, then wipes the shared
     * preferences file. Per-user files whose names carry a user id are left alone, and the
     * in-memory user name and rights flags keep their values.
     */
    public void ClearAllPrefrences(Context oContext){

        moUserId = null;
        moLastUserId = null;
        mlstAllAuditSession = new ArrayList<>();
        mlstShownBubbleDialogs = new ArrayList<>();

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();
        oPrefsEditor.clear();
        oPrefsEditor.commit();
    }

    /**
     * Returns the current user's last session wrapper, creating one when the user has none, and
     * returns null when logged out. When the user's first wrapper is high priority, a normal copy
     * is inserted ahead of it. The first wrapper is then a normal one, and the high-priority
     * wrapper stays last and current.
     */
    public cAuditSessionWrapper getCurrentAuditSession(Context oContext) throws Exception {

        if (getIsLoggedIn()) {
            ArrayList<cAuditSessionWrapper> lstAllAuditSessions = mGetAuditSessionsForUser(moUserId);
            // The user has no session yet: a fresh wrapper is added for this user, given the
            // single team if there is one, and the filtered list is read again.
            if (lstAllAuditSessions == null || lstAllAuditSessions.size() == 0) {
                cAuditSessionWrapper wrapper = new cAuditSessionWrapper(moUserId);
                mlstAllAuditSession.add(wrapper);
                if (singleTeam != null)
                {
                    wrapper.setSelectedTeam(singleTeam);
                }
                lstAllAuditSessions = mGetAuditSessionsForUser(moUserId);
            }
            else if (lstAllAuditSessions.get(0).IsHighPriority) {
                cAuditSessionWrapper wrapper = lstAllAuditSessions.get(0).copyAsNew(oContext);
                wrapper.IsHighPriority = false;
                if (singleTeam != null)
                {
                    wrapper.setSelectedTeam(singleTeam);
                }
                mlstAllAuditSession.add(0, wrapper);
                lstAllAuditSessions = mGetAuditSessionsForUser(moUserId);
            }
            // The filtered list is built fresh on each call, so its last element reflects the
            // inserts made above.
            return lstAllAuditSessions.get(lstAllAuditSessions.size() - 1);
        }
        else {

            return null;
        }
    }

    /**
     * Appends a new high-priority wrapper unless the current one is already high priority. Being
     * last, the new wrapper becomes the current session, and the list is then persisted.
     */
    public void addHighPrioritySession(Context oContext) throws Exception {
        cAuditSessionWrapper wrapper = getCurrentAuditSession(oContext);
        if (!wrapper.IsHighPriority) {
            wrapper = new cAuditSessionWrapper(moUserId);
            wrapper.IsHighPriority = true;
            this.mlstAllAuditSession.add(wrapper);
            if (singleTeam != null)
            {
                wrapper.setSelectedTeam(singleTeam);
            }
            saveCurrentSessionIds(oContext);
        }
    }

    /**
     * Drops the current wrapper only when it is high priority and not saved, so the previous
     * wrapper becomes current again. A saved high-priority session is kept.
     */
    public void removeHighPrioritySession(Context oContext) throws Exception {
        cAuditSessionWrapper wrapper = getCurrentAuditSession(oContext);
        if (wrapper.IsHighPriority && !wrapper.isSaved()) {
            this.mlstAllAuditSession.remove(wrapper);
            saveCurrentSessionIds(oContext);
        }
    }

    /**
     * A null context gives null, which the constructor takes as the cue to use the logger's root
     * directory.
     */
    public String getAppRootDirectory(Context context){
        return((context!=null)? context.getFilesDir().getAbsolutePath() : null);
    }

    /**
     * True when high-priority tasks exist, the user has helpdesk rights and the current session is
     * not already high priority. The session is read only when both of the first conditions hold,
     * and that read can create a session. The read also needs a logged-in user, because the result
     * is dereferenced.
     */
    public boolean getIsHighPriorityTaskAlert(Context oContext) throws Exception {
        return (HighPriorityTaskCount > 0 && getIsHelpDeskAllowed()) ? !getCurrentAuditSession(oContext).IsHighPriority : false;
    }


    public boolean isALSEditMode() {
        return mIsALSEditMode;
    }

    public boolean isAccessDeniedMode(){return mIsAccessDeniedMode;}

    public void toggleIsALSEditMode(){
        mIsALSEditMode = (!mIsALSEditMode);
    }

    public void toggleIsAccessDeniedMode(){
        mIsAccessDeniedMode = (!mIsAccessDeniedMode);
    }

    public String getAttachmentsFolderPath() {
        return mstrAttachmentsFolderPath;
    }

    /**
     * Returns a new File on each call; nothing is checked or created on disk here.
     */
    public File getAttachmentsFolder(){
        return new File(mstrAttachmentsFolderPath);
    }

    public String getTempPhotoFolderPath() {
        return mstrTempPhotoFolderPath;
    }

    public File getTempPhotoFolder(){
        return new File(mstrTempPhotoFolderPath);
    }

    public String getLanguagePreference() {
        return mstrSelectedLanguage;
    }

    /**
     * Stores the code in memory and in the shared file, and a null or empty code removes the key.
     * A null code is then held in memory as an empty string, which matches what mLoadPreferences
     * gives when nothing is stored.
     */
    public void setLanguagePreference(Context oContext, String strLanguageCode) {
        mstrSelectedLanguage = strLanguageCode;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();

        if (strLanguageCode != null && !strLanguageCode.isEmpty()) {
            oPrefsEditor.putString(kPREFS_KEY_LANGUAGE, strLanguageCode);
        }
        else {
            oPrefsEditor.remove(kPREFS_KEY_LANGUAGE);
        }

        oPrefsEditor.commit();

        if (mstrSelectedLanguage == null) {
            mstrSelectedLanguage = "";
        }
    }

    public UUID getPrimaryTeamId(){
        return moPrimaryTeamId;
    }

    public UUID getSelectedTeamId(){
        return moSelectedTeamId;
    }

    /**
     * Per-user setting, so GetPrefNameUserId throws IllegalStateException when no user is logged
     * in. A null or empty id removes the key instead of storing it.
     */
    public void setPrimaryTeamId(Context oContext, UUID oPrimaryTeamId){
        moPrimaryTeamId = oPrimaryTeamId;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();

        if (IsEmptyUUID(oPrimaryTeamId)) {
            oPrefsEditor.remove(kPREFS_KEY_PRIMARY_TEAM);
        }
        else {
            oPrefsEditor.putString(kPREFS_KEY_PRIMARY_TEAM, oPrimaryTeamId.toString());
        }

        oPrefsEditor.commit();
    }

    /**
     * Same storage rules as setPrimaryTeamId: a logged-in user is required, and a null or empty id
     * removes the key.
     */
    public void setSelectedTeamId(Context oContext, UUID oSelectedTeamId){
        moSelectedTeamId = oSelectedTeamId;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();

        if (IsEmptyUUID(oSelectedTeamId)) {
            oPrefsEditor.remove(kPREFS_KEY_SELECTED_TEAM);
        }
        else {
            oPrefsEditor.putString(kPREFS_KEY_SELECTED_TEAM, oSelectedTeamId.toString());
        }

        oPrefsEditor.commit();
    }

    public int getLevelFilter(){
        return  mintLevelFilter;
    }

    public int getJobFilter(){
        return  mintJobFilter;
    }

    public int getAlsFilter(){
        return  mintAlsFilter;
    }

    public int getJobSort(){
        return mintJobSort;
    }

    public int getAlsSort(){
        return  mintAlsSort;
    }

    /**
     * Index 4 is what mLoadUserPreferences returns when nothing is stored, so choosing 4 is saved
     * by removing the key.
     */
    public void setLevelFilter(Context oContext, int intFilterIndex){
        mintLevelFilter = intFilterIndex;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        if (intFilterIndex == 4) {
            oPrefsEditor.remove(kPREFS_KEY_FILTER_LEVEL);
        }
        else {
            oPrefsEditor.putInt(kPREFS_KEY_FILTER_LEVEL, intFilterIndex);
        }

        oPrefsEditor.commit();
    }

    /**
     * Zero or negative indexes are saved by removing the key, which reads back as 0 on the next
     * load.
     */
    public void setJobFilter(Context oContext, int intFilterIndex){
        mintJobFilter = intFilterIndex;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        if (intFilterIndex <= 0) {
            oPrefsEditor.remove(kPREFS_KEY_FILTER_JOB);
        }
        else {
            oPrefsEditor.putInt(kPREFS_KEY_FILTER_JOB, intFilterIndex);
        }

        oPrefsEditor.commit();

    }

    /**
     * Same rules as setJobFilter: zero or less removes the key, which reads back as 0.
     */
    public void setAlsFilter(Context oContext, int intFilterIndex){
        mintAlsFilter = intFilterIndex;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        if (intFilterIndex <= 0) {
            oPrefsEditor.remove(kPREFS_KEY_FILTER_ALS);
        }
        else {
            oPrefsEditor.putInt(kPREFS_KEY_FILTER_ALS, intFilterIndex);
        }

        oPrefsEditor.commit();

    }

    /**
     * Besides storing the index, this keeps the sort flag in step: index 1 turns on sort by last
     * audit date and any other index turns it off.
     */
    public void setAlsSort(Context oContext, int intFilterIndex){
        mintAlsSort = intFilterIndex;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        if (intFilterIndex <= 0) {
            oPrefsEditor.remove(kPREFS_KEY_SORT_ALS);
        }
        else {
            oPrefsEditor.putInt(kPREFS_KEY_SORT_ALS, intFilterIndex);
        }

        oPrefsEditor.commit();

        setIsSortByLastAuditDate(oContext, intFilterIndex == 1);
    }


    /**
     * Index 1 turns on sort by status and index 2 turns on sort by start date; any other index
     * clears both flags. Example: index 2 stores false for status and true for start date, and
     * index 0 removes the key and stores false for both.
     */
    public void setJobSort(Context oContext, int intFilterIndex){
        mintJobSort = intFilterIndex;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        if (intFilterIndex <= 0) {
            oPrefsEditor.remove(kPREFS_KEY_SORT_JOB);
        }
        else {
            oPrefsEditor.putInt(kPREFS_KEY_SORT_JOB, intFilterIndex);
        }

        oPrefsEditor.commit();

        setIsSortByStatusLV(oContext,(intFilterIndex==1));
        setIsSortByStartDate(oContext, (intFilterIndex==2));
    }

    public String getTimeFilterStartTime(){
        return mstrTimeFilterStartTime;
    }

    /**
     * Turns the stored "HH:mm" start time into a date before dtmEndDate. It starts on dtmEndDate's
     * day and steps back one day when dtmEndDate is at or after the end of today. After setting
     * the time, it steps back one more day if the result is not before dtmEndDate. Any other
     * stored shape gives cServerTime.MinimumDate.
     */
    public Date getTimeFilterStartDate(Context oContext, Date dtmEndDate) throws ParseException {

        // Only a five-character value that contains a colon is parsed. A value such as "ab:cd"
        // passes this check, and Integer.parseInt then throws NumberFormatException.
        if (!TextUtils.isEmpty(mstrTimeFilterStartTime) && mstrTimeFilterStartTime.length() == 5 && mstrTimeFilterStartTime.contains(":")) {
            String [] arrTimeSegments = mstrTimeFilterStartTime.split(":");

            if (arrTimeSegments != null && arrTimeSegments.length == 2) {
                Calendar cal = Calendar.getInstance();

                cal.setTime(dtmEndDate);

                Date dteTodayEndDateTime = getTodayEndDateTime(oContext);

                // Example: at 23:00 with a filter from 22:00 to 06:00, the end date is tomorrow at
                // 06:00. That is not before tonight's midnight, so the day moves back to today.
                if(!cal.getTime().before(dteTodayEndDateTime)){
                    cal.add(Calendar.HOUR, -24);
                }

                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrTimeSegments[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(arrTimeSegments[1]));
                cal.set(Calendar.SECOND, 0);

                Date dtmStartDate = cal.getTime();
                // Continuing: today at 22:00 is before tomorrow at 06:00, so it is returned. With
                // an end of today at 18:00 and a start of 20:00, today at 20:00 is not before the
                // end, so yesterday at 20:00 is used.
                if(!dtmStartDate.before(dtmEndDate)){
                    cal.add(Calendar.HOUR, -24);
                    dtmStartDate = cal.getTime();
                }

                return dtmStartDate;
            }
            else
                return cServerTime.MinimumDate();
        }
        else {
            return cServerTime.MinimumDate();
        }
    }

    public String getTimeFilterEndTime(){
        return mstrTimeFilterEndTime;
    }

    /**
     * Turns the stored "HH:mm" end time into its next occurrence from server time now: today at
     * that time, or tomorrow if that moment has passed. A missing or badly shaped value falls back
     * to getTimeFilerEndDefault with the same blnDefaultFromDPE flag.
     */
    public Date getTimeFilterEndDate(Context oContext, boolean blnDefaultFromDPE) throws ParseException {
        if (!TextUtils.isEmpty(mstrTimeFilterEndTime) && mstrTimeFilterEndTime.length() == 5 && mstrTimeFilterEndTime.contains(":")) {
            String [] arrTimeSegments = mstrTimeFilterEndTime.split(":");

            if (arrTimeSegments != null && arrTimeSegments.length ==2) {
                Date dtmNow = cServerTime.Now(oContext);

                Calendar cal = Calendar.getInstance();

                cal.setTime(dtmNow);

                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrTimeSegments[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(arrTimeSegments[1]));
                cal.set(Calendar.SECOND, 0);

                Date dteEndDate = cal.getTime();

                // Example: at 23:00 with an end of 06:00, today at 06:00 is already past, so 24
                // hours are added and tomorrow at 06:00 is returned.
                if(dteEndDate.before(dtmNow)){
                    cal.add(Calendar.HOUR, 24);
                    dteEndDate = cal.getTime();
                }

                return dteEndDate;
            }
            else {

                return getTimeFilerEndDefault(oContext, blnDefaultFromDPE);
            }
        }
        else {

            return getTimeFilerEndDefault(oContext,blnDefaultFromDPE);
        }
    }

    /**
     * Setting HOUR_OF_DAY to 24 on the lenient default Calendar rolls over to 00:00 of the next
     * day. For example, 14:30 on the 5th gives 00:00 on the 6th. Milliseconds are never set, so
     * they are kept from the current time.
     */
    public Date getTodayEndDateTime(Context oContext) throws ParseException {
        Date dtmNow = cServerTime.Now(oContext);

        Calendar cal = Calendar.getInstance();

        cal.setTime(dtmNow);

        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt("24"));
        cal.set(Calendar.MINUTE, Integer.parseInt("0"));
        cal.set(Calendar.SECOND, 0);

        Date dteEndDate = cal.getTime();

        if(dteEndDate.before(dtmNow)){
            cal.add(Calendar.HOUR, 0);
            dteEndDate = cal.getTime();
        }

        return dteEndDate;
    }


    /**
     * Without blnDefaultFromDPE there is no upper bound, and MaximumDate is returned. With it, the
     * result is the later of tomorrow at 23:59:59 and now plus the display-future-tasks hours from
     * the sync settings.
     */
    public Date getTimeFilerEndDefault(Context oContext, boolean blnDefaultFromDPE) throws ParseException {
        if(!blnDefaultFromDPE){
            return cServerTime.MaximumDate();
        }

        final Date dtmNow = cServerTime.Now(oContext);

        Calendar cal = Calendar.getInstance();
        cal.setTime(dtmNow);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // 23:59:59 today plus 24 hours gives 23:59:59 tomorrow.
        cal.add(Calendar.HOUR, 24);



        Date dteEndDate = cal.getTime();

        Calendar calDPE = Calendar.getInstance();
        calDPE.setTime(dtmNow);
        calDPE.add(Calendar.HOUR, cSyncAgentSettings.getDisplayFutureTasksHrs(oContext));
        Date dtmAfterDPE = calDPE.getTime();

        // Example: it is 10:00 on the 5th. With 72 hours, 10:00 on the 8th is later than 23:59:59
        // on the 6th and is returned. With 12 hours, 23:59:59 on the 6th is kept.
        if(dteEndDate.before(dtmAfterDPE)){
            return dtmAfterDPE;
        }

        return dteEndDate;
    }

    /**
     * Stores both times in memory and in the per-user file, removing a key when its value is
     * empty. It then rechecks high-priority tasks on a background thread. The thread gets the
     * application context, so it keeps no reference to the caller's context. Failures on that
     * thread are only logged.
     */
    public void setTimeFilter(Context oContext, String strStartTime, String strEndTime){
        mstrTimeFilterStartTime = strStartTime;
        mstrTimeFilterEndTime = strEndTime;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        if (TextUtils.isEmpty(strStartTime)) {
            oPrefsEditor.remove(kPREFS_KEY_FILTER_TIME_START);
        }
        else {
            oPrefsEditor.putString(kPREFS_KEY_FILTER_TIME_START, strStartTime);
        }

        if (TextUtils.isEmpty(strEndTime)) {
            oPrefsEditor.remove(kPREFS_KEY_FILTER_TIME_END);
        }
        else {
            oPrefsEditor.putString(kPREFS_KEY_FILTER_TIME_END, strEndTime);
        }

        oPrefsEditor.commit();

        final Context oApplicationContext = oContext.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    cDatabaseManager.getInstance().CheckForHPTasks(oApplicationContext, false, true);
                } catch (Exception e) {
                    LogExceptionInGoogleAnalytics(TAG, "setTimeFilter CheckForHPTasks",oApplicationContext ,e);
                }
            }}).start();
    }

    public boolean IsAuditNotDue() {
        return mblnAuditNotDue;
    }

    /**
     * Persists the not-due audit flag in the per-user file. The in-memory value is set first.
     * After that, any exception is swallowed, including the IllegalStateException that
     * GetPrefNameUserId throws when logged out.
     */
    public void setIsAuditNotDue(Context oContext, boolean blnIsAuditNotDue) {
        try {

            mblnAuditNotDue = blnIsAuditNotDue;

            SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
            oPrefsEditor.putBoolean(kPREFS_KEY_AUDITS_NOT_DUE, mblnAuditNotDue);

            oPrefsEditor.commit();

        } catch (Exception e) {

        }
    }

    public boolean IsAuditDue() {
        return mblnAuditDue;
    }

    /**
     * Same pattern as setIsAuditNotDue, for the due audit flag: the value is set in memory first
     * and storage errors are swallowed.
     */
    public void setIsAuditDue(Context oContext, boolean blnIsAuditDue) {
        try {
            mblnAuditDue = blnIsAuditDue;

            SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
            oPrefsEditor.putBoolean(kPREFS_KEY_AUDITS_DUE, mblnAuditDue);

            oPrefsEditor.commit();
        } catch (Exception e) {

        }
    }

    public boolean IsAuditOverDue() {
        return mblnAuditOverDue;
    }

    /**
     * Same pattern as setIsAuditNotDue, for the overdue audit flag.
     */
    public void setIsAuditOverDue(Context oContext, boolean blnIsAuditOverDue) {
        try {
            mblnAuditOverDue = blnIsAuditOverDue;

            SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
            oPrefsEditor.putBoolean(kPREFS_KEY_AUDITS_OVERDUE, mblnAuditOverDue);

            oPrefsEditor.commit();
        } catch (Exception e) {

        }
    }

    public boolean getIsSortByStatusLV(){
        return  mIsSortByStatusLV;
    }

    public boolean getIsSortByLastAuditDate(){
        return  mIsSortByLastAuditDate;
    }

    public boolean getIsSortByStartDate(){
        return  mIsSortByStartDate;
    }

    /**
     * Writes to the per-user file, so it needs a logged-in user. setJobSort calls it as well as
     * outside callers.
     */
    public void setIsSortByStatusLV(Context oContext, boolean blnIsSortByStatus){
        mIsSortByStatusLV = blnIsSortByStatus;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        oPrefsEditor.putBoolean(kPREFS_KEY_LV_SORT, mIsSortByStatusLV);

        oPrefsEditor.commit();
    }

    /**
     * Per-user flag that setAlsSort keeps in step with its index.
     */
    public void setIsSortByLastAuditDate(Context oContext, boolean blnIsSortByLastAudit){
        mIsSortByLastAuditDate = blnIsSortByLastAudit;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        oPrefsEditor.putBoolean(kPREFS_KEY_ALS_SORT, mIsSortByLastAuditDate);

        oPrefsEditor.commit();
    }

    /**
     * Per-user flag that setJobSort keeps in step with its index.
     */
    public void setIsSortByStartDate(Context oContext, boolean blnIsSortByStartDate){
        mIsSortByStartDate = blnIsSortByStartDate;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        oPrefsEditor.putBoolean(kPREFS_KEY_SORT_JOBS_BY_START, mIsSortByStartDate);

        oPrefsEditor.commit();
    }

    public boolean IsTaskNotDue() {
        return mblnTaskNotDue;
    }

    /**
     * Unlike the audit flag setters, the task flag setters have no catch, so a call made while
     * logged out throws IllegalStateException.
     */
    public void setIsTaskNotDue(Context oContext, boolean blnIsTaskNotDue) {
            mblnTaskNotDue = blnIsTaskNotDue;

            SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
            oPrefsEditor.putBoolean(kPREFS_KEY_TASKS_NOT_DUE, mblnTaskNotDue);

            oPrefsEditor.commit();

    }

    public boolean IsTaskDue() {
        return mblnTaskDue;
    }

    public void setIsTaskDue(Context oContext, boolean blnIsTaskDue) {
        mblnTaskDue = blnIsTaskDue;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        oPrefsEditor.putBoolean(kPREFS_KEY_TASKS_DUE, mblnTaskDue);

        oPrefsEditor.commit();

    }

    public boolean IsTaskOverDue() {
        return mblnTaskOverDue;
    }

    public void setIsTaskOverDue(Context oContext, boolean blnIsTaskOverDue) {
        mblnTaskOverDue = blnIsTaskOverDue;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        oPrefsEditor.putBoolean(kPREFS_KEY_TASKS_OVERDUE, mblnTaskOverDue);

        oPrefsEditor.commit();
    }

    /**
     * Static and stored in the shared file, so it works with no user logged in. It gives 0 when
     * nothing is stored.
     */
    public static int getSyncFailCount(Context oContext) {
        return oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).getInt(kPREFS_KEY_SYNC_FAIL_COUNT, 0);
    }

    /**
     * Returns the stored time of the first failure, or the current time when none is stored.
     */
    public static Date getSyncFailTime(Context oContext) {
        long lngDateTicks = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).getLong(kPREFS_KEY_SYNC_FAIL_TIME, 0);
        return (lngDateTicks > 0) ? new Date(lngDateTicks) : new Date();
    }

    /**
     * A count of 0 clears both the count and the time. A count of 1 stamps the time of the first
     * failure. Higher counts only update the count, so the time keeps marking when the run of
     * failures began. Example: counts 1, 2 and 3 all keep the time from the call with 1.
     */
    public static void setSyncFailCount(Context oContext, int intSyncFailCount) {
        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();

        if (intSyncFailCount == 0) {
            oPrefsEditor.remove(kPREFS_KEY_SYNC_FAIL_COUNT);
            oPrefsEditor.remove(kPREFS_KEY_SYNC_FAIL_TIME);
        }
        else {
            if (intSyncFailCount == 1) {
                oPrefsEditor.putLong(kPREFS_KEY_SYNC_FAIL_TIME, new Date().getTime());
            }
            oPrefsEditor.putInt(kPREFS_KEY_SYNC_FAIL_COUNT, intSyncFailCount);
        }

        oPrefsEditor.commit();
    }

    /**
     * Builds attachments/<session id>_<local id>.jpg. By string concatenation, a null session id
     * becomes the text "null".
     */
    public File GetPhotoAttachementFile(UUID oAuditSessionId, String strLocalId) {
        String strUtfFileName = oAuditSessionId + "_" + strLocalId;
        return new File(getAttachmentsFolderPath() + File.separator + strUtfFileName + ".jpg");
    }

    /**
     * Works on the selected question set result of the current session. For each question, it
     * copies every saved photo (unique name) over its editing copy (temp name) in the temp photo
     * folder, or deletes the editing copy when no saved photo exists. Editing therefore starts
     * from the saved state. A logged-in user is needed, because a null current session is
     * dereferenced.
     */
    public void PrepareQuestionSetPhotosForEditing(Context oContext) throws Exception {
        cAudit oQuestionSetResult = getCurrentAuditSession(oContext).getSelectedQuestionSetResult();
        if (oQuestionSetResult != null) {

            //	Loop through all questions here
            for (cQuestionItem oQuestionItem : oQuestionSetResult.Questions) {

                String strPhotosCount = "";
                int intPhotosCount = 0;

                if (oQuestionItem.QuestionResult != null && oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                    if ((oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.IMAGE
                            || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) && !TextUtils.isEmpty(oQuestionItem.QuestionResult.Textanswer)) {
                        // The first character of the text answer holds the photo count, so only
                        // counts from 0 to 9 can be read. A first character that is not a digit
                        // makes parseInt throw.
                        strPhotosCount = oQuestionItem.QuestionResult.Textanswer.substring(0, 1);
                        intPhotosCount = Integer.parseInt(strPhotosCount);
                    }
                }

                for (int intCounter = 0; intCounter < intPhotosCount; intCounter++) {
                    // Builds intCounter + 1 underscores; for example, intCounter 2 gives "___".
                    // These replace every underscore in the two file names to address the numbered
                    // photo.
                    strPhotosCount = new String(new char[intCounter + 1]).replace("\0", "_");
                    String strTempFileName = oQuestionItem.getPhotoTempFileName().replace("_", strPhotosCount);
                    String strUniqueFileName = oQuestionItem.getPhotoUniqueFileName().replace("_", strPhotosCount);
                    File oUniqueFile = new File(getTempPhotoFolderPath() + File.separator + strUniqueFileName);
                    File oTempFile = new File(getTempPhotoFolderPath() + File.separator + strTempFileName);
                    if (oUniqueFile.exists()) {
                        cFile.copyFile(oUniqueFile, oTempFile);
                    }
                    else {
                        cFile.deleteRecursive(oTempFile);
                    }
                }

                // A final pass with the underscores removed handles the unnumbered name. It runs
                // whether or not the answer had photos.
                File oUniqueFile = new File(getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoUniqueFileName().replace("_", ""));
                File oTempFile = new File(getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoTempFileName().replace("_", ""));
                if (oUniqueFile.exists()) {
                    cFile.copyFile(oUniqueFile, oTempFile);
                }
                else {
                    cFile.deleteRecursive(oTempFile);
                }
            }
        }
    }

    public String getUserName() {
        return mstrUserName;
    }

    public UUID getUserId() {
        return moUserId;
    }

    public UUID getLastUserId() {
        return moLastUserId;
    }

    public void setLastUserId(UUID oLastUserId) {
        this.moLastUserId = oLastUserId;
    }

    public static void setIsFfsInitiating(boolean blnIsFfsInitiating){
        cApplicationData.mFfsInitiating = blnIsFfsInitiating;
    }

    /**
     * Logged in means a user id that is neither null nor the empty UUID.
     */
    public boolean getIsLoggedIn() {
        return !IsEmptyUUID(moUserId);
    }

    public static void setIsLogOffEventSent(boolean blnIsLogOffEventSent){
        cApplicationData.mblnIsLogOffEventSent = blnIsLogOffEventSent;
    }

    public static boolean getIsLogOffEventSent(){
        return cApplicationData.mblnIsLogOffEventSent;
    }

    public boolean getIsAuditAllowed() {
        return mblnIsAuditAllowed;
    }

    public boolean getIsHelpDeskAllowed() {
        return mblnIsHelpDeskAllowed;
    }

    public boolean getIsEditingTagsAllowed() {
        return mblnIsEditingTagsAllowed;
    }

    public boolean getIsAddingEditingSchedulesAllowed() {        return mblnIsAddingEditingSchedulesAllowed;    }

    public boolean getIsUserProofOfPresence() {
        return mblnIsUserProofOfPresence;
    }

    public boolean getIsAdhocAllowed() {
        return mblnIsAdhocAllowed;
    }

    public boolean getIsLocationEditAllowed() {
        return mblnIsLocationEditAllowed;
    }

    public boolean getIsHelpdeskAccessAllJobs() {
        return mblnIsHelpdeskAccessAllJobs;
    }

    public boolean getIsHelpdeskKeyUser() {
        return mblnIsHelpdeskKeyUser;
    }

    public static boolean getIsFfsInitiating() {
        return cApplicationData.mFfsInitiating;
    }

    /**
     * Sets identity and rights in memory and in the shared file. The file is written only when a
     * non-empty name and a non-null id are given; otherwise every user key is removed, which is
     * how logout clears them. The last user id changes only for a non-empty id. Per-user settings
     * are loaded only after a login.
     */
    public void setUser(Context oContext, String strUserName, UUID oUserId, boolean blnIsAuditAllowed, boolean blnIsHelpDeskAllowed, boolean blnIsEditingTagsAllowed, boolean blnIsAddingEditingSchedulesAllowed, boolean blnIsUserProofOfPresence, boolean blnIsAdhocAllowed, boolean blnIsLocationEditAllowed, boolean blnIsHelpdeskAccessAllJobs, boolean blnIsHelpdeskKeyUser) {

        mstrUserName = strUserName;
        moUserId = oUserId;

        if (!IsEmptyUUID(moUserId)) {
            moLastUserId = moUserId;
        }

        mblnIsAuditAllowed = blnIsAuditAllowed;
        mblnIsHelpDeskAllowed = blnIsHelpDeskAllowed;
        mblnIsEditingTagsAllowed = blnIsEditingTagsAllowed;
        mblnIsAddingEditingSchedulesAllowed = blnIsAddingEditingSchedulesAllowed;
        mblnIsUserProofOfPresence = blnIsUserProofOfPresence;
        mblnIsAdhocAllowed = blnIsAdhocAllowed;
        mblnIsLocationEditAllowed = blnIsLocationEditAllowed;
        mblnIsHelpdeskAccessAllJobs = blnIsHelpdeskAccessAllJobs;
        mblnIsHelpdeskKeyUser = blnIsHelpdeskKeyUser;

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();

        if (strUserName != null && !strUserName.isEmpty() && oUserId != null) {

            oPrefsEditor.putString(kPREFS_KEY_USER_ID, oUserId.toString());
            oPrefsEditor.putString(kPREFS_KEY_USER_NAME, strUserName);
            oPrefsEditor.putBoolean(kPREFS_KEY_AUDIT_ALLOWED, blnIsAuditAllowed);
            oPrefsEditor.putBoolean(kPREFS_KEY_HELPDESK_ALLOWED, blnIsHelpDeskAllowed);
            oPrefsEditor.putBoolean(kPREFS_KEY_EDIT_TAGS_ALLOWED, blnIsEditingTagsAllowed);
            oPrefsEditor.putBoolean(kPREFS_KEY_ADD_EDIT_SCHEDULES_ALLOWED, blnIsAddingEditingSchedulesAllowed);
            oPrefsEditor.putBoolean(kPREFS_KEY_USER_PROOF_OF_PRESENCE, blnIsUserProofOfPresence);
            oPrefsEditor.putBoolean(kPREFS_KEY_ADHOC_ALLOWED, blnIsAdhocAllowed);
            oPrefsEditor.putBoolean(kPREFS_KEY_LOCATION_EDIT_ALLOWED, blnIsLocationEditAllowed);
            oPrefsEditor.putBoolean(kPREFS_KEY_HELPDESK_ACCESS_ALL_JOBS, blnIsHelpdeskAccessAllJobs);
            oPrefsEditor.putBoolean(kPREFS_KEY_HELPDESK_KEY_USER, blnIsHelpdeskKeyUser);
        }
        else {
            oPrefsEditor.remove(kPREFS_KEY_USER_ID);
            oPrefsEditor.remove(kPREFS_KEY_USER_NAME);
            oPrefsEditor.remove(kPREFS_KEY_AUDIT_ALLOWED);
            oPrefsEditor.remove(kPREFS_KEY_HELPDESK_ALLOWED);
            oPrefsEditor.remove(kPREFS_KEY_EDIT_TAGS_ALLOWED);
            oPrefsEditor.remove(kPREFS_KEY_ADD_EDIT_SCHEDULES_ALLOWED);
            oPrefsEditor.remove(kPREFS_KEY_USER_PROOF_OF_PRESENCE);
            oPrefsEditor.remove(kPREFS_KEY_ADHOC_ALLOWED);
            oPrefsEditor.remove(kPREFS_KEY_LOCATION_EDIT_ALLOWED);
            oPrefsEditor.remove(kPREFS_KEY_HELPDESK_ACCESS_ALL_JOBS);
            oPrefsEditor.remove(kPREFS_KEY_HELPDESK_KEY_USER);
        }

        oPrefsEditor.commit();

        if (!IsEmptyUUID(getUserId())) {
            // Must run after moUserId is set, because GetPrefNameUserId builds the per-user file
            // name from it.
            mLoadUserPreferences(oContext);
        }
    }

    /**
     * Reports the logoff while the user is still set, then clears the user through setUser and
     * tidies the session list. Errors in the reporting part are logged, not thrown, so the user is
     * cleared even when reporting fails. blnNoLogging skips all reporting.
     */
    public void logout(final Context oFContext, Location oLocation, boolean blnNoLogging) throws Exception {
        HighPriorityTaskCount = 0;
        try {
            if (getIsLoggedIn() && !blnNoLogging) {
                if (oLocation != null) {
                    // A LOGOFF coordinate record is saved only when a location is given, the web
                    // service is version 15.02 or later, and GPS capture on logon and logoff is
                    // enabled.
                    if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(oFContext) && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(oFContext)) {
                        cGeocoordlog oGeocoordlog = new cGeocoordlog();
                        oGeocoordlog.Eventtype = cGeocoordlog.eEventtypeEnumerator.LOGOFF;
                        oGeocoordlog.Lat = new BigDecimal(oLocation.getLatitude());
                        oGeocoordlog.Long = new BigDecimal(oLocation.getLongitude());

                        cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(oFContext);
                        if (oMobileDevice != null) {
                            oGeocoordlog.Mobiledeviceid = oMobileDevice.getMobiledeviceid();
                        }

                        oGeocoordlog.Mobileuserid = getUserId();
                        oGeocoordlog.Overriddencreatedon = cServerTime.Now(oFContext);
                        oGeocoordlog.Save(oFContext);
                        oGeocoordlog = null;

                        // Auto sync signal should be send to CRM here if option turned ON:
                        if (!cSyncAdaptor.getIsSyncRunning() && cSyncAgentSettings.getAutoUploadSync(oFContext) != 0) {
                            if (!cHTTPHelper.checkConnectivity(oFContext)) {
                                cSyncAdaptor.showCloudNotificationFromApp(oFContext, true, R.string.error_no_internet_connection);
                            }
                            else {
                                cSyncAdaptor.StartSyncImmediately(oFContext, true, false, false);
                            }
                        }
                    }
                }

                if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(oFContext)) {
                    // The logout record is sent on its own thread, so logout does not wait for the
                    // network. Failures there are only logged.
                    Thread oLogInBackground = new Thread(new Runnable() {
                        public void run() {
                            try {
                                cLoginLog.SendLoginToCRM(oFContext, cLoginLog.eActionTypeEnumerator.LOGOUT);
                            }
                            catch (Exception ex) {
                                if(oFContext != null) {
                                    LogExceptionInGoogleAnalytics(TAG, "logout oLogInBackground", oFContext, ex);
                                }
                            }
                        }
                    });
                    oLogInBackground.start();
                }
            }

            ResetShownBubbleDialogList();

        } catch (Exception e) {
            LogExceptionInGoogleAnalytics(TAG, "logout", oFContext, e);
        }

        // The single-team shortcut belongs to the outgoing user, so it is cleared along with the
        // user.
        singleTeam = null;

        // A null name and id make setUser remove every stored user key and rights flag and reset
        // the in-memory rights to false.
        setUser(oFContext, null, null, false, false, false, false, false, false, false, false,false);

        clearEmptySessions(oFContext);
    }

    /**
     * For the logged-in user, walks the wrappers from last to first. It clears each visited
     * wrapper's scan log and drops those that are not saved. If anything was dropped, the list is
     * persisted. The first wrapper is visited only after more than one saved wrapper has been
     * counted.
     */
    public void clearEmptySessions(Context oContext){
        if (getIsLoggedIn()){

            ArrayList<cAuditSessionWrapper> lstAllAuditSessions = mGetAuditSessionsForUser(moUserId);
            boolean blnAuditSessionsUpdated = false;

            if (lstAllAuditSessions != null && lstAllAuditSessions.size() > 0) {

                int intSavedSessionCount = 0;
                for (int idx=lstAllAuditSessions.size()-1; idx>-1; idx--) {
                    // Example: [A unsaved, B saved, C unsaved] drops C and counts B. It keeps A
                    // untouched, because only one saved wrapper was counted.
                    if (idx> 0 || intSavedSessionCount > 1) {
                        cAuditSessionWrapper wrapper = lstAllAuditSessions.get(idx);
                        wrapper.ScanAuditLog = null;
                        if (!wrapper.isSaved()) {
                            this.mlstAllAuditSession.remove(wrapper);
                            blnAuditSessionsUpdated = true;
                        }
                        else {
                            intSavedSessionCount++;
                        }
                    }
                }
            }

            if (blnAuditSessionsUpdated) {
                saveCurrentSessionIds(oContext);
            }
        }
    }

    /**
     * Checks every user's wrappers, not just the current user's. A wrapper counts as open when it
     * is new, or when it is saved or marked for reload and its status is still in progress.
     */
    public boolean hasOpenSessions() {
        if (this.mlstAllAuditSession != null && this.mlstAllAuditSession.size() > 0) {
            for (cAuditSessionWrapper wrapper : this.mlstAllAuditSession) {
                if (wrapper.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.NEW) {
                    return true;
                }
                else if ((wrapper.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.RELOAD || wrapper.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.SAVED) && wrapper.Status == cAuditsession.eStatusEnumerator.INPROGRESS) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean needsSessionResume() {
        return getSessionToResume() != null;
    }

    /**
     * Returns the user's first saved wrapper in list order, or null when none is saved.
     */
    public cAuditSessionWrapper getSessionToResume() {
        ArrayList<cAuditSessionWrapper> lstAllAuditSessions = mGetAuditSessionsForUser(moUserId);
        if (lstAllAuditSessions != null && lstAllAuditSessions.size() > 0) {
            for (cAuditSessionWrapper wrapper : lstAllAuditSessions) {
                if (wrapper.isSaved()) {
                    return wrapper;
                }
            }
        }
        return null;
    }

    /**
     * True when one of the user's wrappers has an open task whose id equals oCaseId. A null or
     * empty id is never treated as open.
     */
    public boolean isTaskOpen(UUID oCaseId) {
        if (IsEmptyUUID(oCaseId)) {
            return false;
        }

        ArrayList<cAuditSessionWrapper> lstAllAuditSessions = mGetAuditSessionsForUser(moUserId);
        if (lstAllAuditSessions != null && lstAllAuditSessions.size() > 0) {
            for (cAuditSessionWrapper wrapper : lstAllAuditSessions) {
                if (wrapper.isTaskOpen()) {
                    UUID oWrapperCaseId = wrapper.CurrentTaskId;
                    if (!IsEmptyUUID(oWrapperCaseId) && oWrapperCaseId.equals(oCaseId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the high-priority flag on each of the user's wrappers that has oCaseId as its open
     * task. Nothing is persisted here.
     */
    public void toggleHpStatusForOpenTask(Context oContext, UUID oCaseId, boolean blnIsHighPriority) throws Exception {
        if (IsEmptyUUID(oCaseId)) {
            return;
        }

        ArrayList<cAuditSessionWrapper> lstAllAuditSessions = mGetAuditSessionsForUser(moUserId);
        if (lstAllAuditSessions != null && lstAllAuditSessions.size() > 0) {
            for (cAuditSessionWrapper wrapper : lstAllAuditSessions) {
                if (wrapper.isTaskOpen()) {
                    UUID oWrapperCaseId = wrapper.CurrentTaskId;
                    if (!IsEmptyUUID(oWrapperCaseId) && oWrapperCaseId.equals(oCaseId)) {
                        wrapper.IsHighPriority = blnIsHighPriority;
                    }
                }
            }
        }
    }

    /**
     * Loads each of the user's wrappers that is marked RELOAD. A wrapper that fails to load is
     * removed from the stored list, and the list is persisted if any were removed. Returns true
     * when at least one wrapper loaded.
     */
    public boolean reloadAuditSessionsIfNeeded(Context oContext) throws Exception {
        boolean blnAuditSessionsLoaded = false;
        boolean blnAuditSessionsDeleted = false;

        ArrayList<cAuditSessionWrapper> lstAllAuditSessions = mGetAuditSessionsForUser(moUserId);
        if (lstAllAuditSessions != null && lstAllAuditSessions.size() > 0) {
            for (int idx=lstAllAuditSessions.size()-1; idx>-1; idx--) {
                cAuditSessionWrapper wrapper = lstAllAuditSessions.get(idx);
                if (wrapper.SavedStatus == cAuditSessionWrapper.eSavedStatusEnumerator.RELOAD) {
                    if (wrapper.Load(oContext)) {
                        blnAuditSessionsLoaded = true;
                    }
                    else {
                        this.mlstAllAuditSession.remove(wrapper);
                        blnAuditSessionsDeleted = true;
                    }
                }
            }
        }

        if (blnAuditSessionsDeleted) {
            saveCurrentSessionIds(oContext);
        }

        return blnAuditSessionsLoaded;
    }

    /**
     * Writes {"CurrentSessions":[...]} with one entry per wrapper in list order, each built by
     * statusToJsonString with its index. An empty list or empty output removes the key.
     * mLoadPreferences reads this back at start-up.
     */
    public void saveCurrentSessionIds(Context oContext) {
        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE).edit();

        if (this.mlstAllAuditSession == null || this.mlstAllAuditSession.size() == 0) {
            oPrefsEditor.remove(kPREFS_KEY_CURRENT_SESSIONS);
        }
        else {
            StringBuilder oJsonStringBuilder = new StringBuilder();
            for (int idx=0; idx<this.mlstAllAuditSession.size(); idx++) {
                cAuditSessionWrapper wrapper = this.mlstAllAuditSession.get(idx);
                if (oJsonStringBuilder.length() > 0) {
                    oJsonStringBuilder.append(",");
                }
                wrapper.statusToJsonString(idx, oJsonStringBuilder);
            }

            if (oJsonStringBuilder.length() > 0) {
                String strJson = "{\"CurrentSessions\":[" + oJsonStringBuilder.toString() + "]}";
                oPrefsEditor.putString(kPREFS_KEY_CURRENT_SESSIONS, strJson);
            }
            else {
                oPrefsEditor.remove(kPREFS_KEY_CURRENT_SESSIONS);
            }
        }

        oPrefsEditor.commit();
    }

    /**
     * Replaces the current session with a fresh copy and resets shared defaults when no session
     * remains open. It then persists the list and applies the due-state presets from the sync
     * settings. When nothing is open, it also empties the temp photo folder. If asked, it starts
     * an auto sync. A logged-in user is needed, because the current session is dereferenced.
     */
    public void AuditSessionCleanupAndSync(Context oContext,boolean blnSync) throws Exception {

        // Find the current session and replace it in the list with a copy.
        cAuditSessionWrapper oCurrentWrapper = getCurrentAuditSession(oContext);
        cAuditSessionWrapper wrapper = oCurrentWrapper.copyAsNew(oContext);

        if (this.mlstAllAuditSession == null) {
            this.mlstAllAuditSession = new ArrayList<>();
        }
        // With an empty list the copy is simply added; otherwise the old wrapper is removed and
        // the copy goes to the end of the list, where it becomes the current session.
        if (this.mlstAllAuditSession.size() == 0) {
            this.mlstAllAuditSession.add(wrapper);
        }
        else {
            this.mlstAllAuditSession.remove(oCurrentWrapper);
            this.mlstAllAuditSession.add(wrapper);
        }

        // The open-session check sees the list after the swap, so the fresh copy counts in it.
        if (!this.hasOpenSessions()) {
            cQuestionItem.resetClearedDefaults(oContext);
            frmAuditPartnerSignature.resetAPNames(oContext);
        }

        saveCurrentSessionIds(oContext);

        try {
            String strSyncSetup = cSyncAgentSettings.getListCheckboxSetup(oContext);
            // Splits at every position except the start, giving one string per character; for
            // example, "253" becomes "2", "5" and "3".
            String[] numbers = strSyncSetup.split("(?!^)");
            for (int i=0; i < numbers.length; i++) {
                String str = numbers[i];
                // Position 0 is not due, 1 is due and 2 is overdue. A "2" turns both the audit and
                // task flags on, a "5" turns them off, and other digits leave them alone. Example:
                // "253" turns not due on, turns due off and leaves overdue unchanged.
                if (i == 0 && (str.equals("2") || str.equals("5"))) {
                    setIsAuditNotDue(oContext, str.equals("2"));
                    setIsTaskNotDue(oContext, str.equals("2"));
                }
                else if (i == 1 && (str.equals("2") || str.equals("5"))) {
                    setIsAuditDue(oContext, str.equals("2"));
                    setIsTaskDue(oContext, str.equals("2"));
                }
                else if (i == 2 && (str.equals("2") || str.equals("5"))) {
                    setIsAuditOverDue(oContext, str.equals("2"));
                    setIsTaskOverDue(oContext, str.equals("2"));
                }
            }
            numbers = null;
        } catch (Exception e) {

        }

        if (!this.hasOpenSessions()) {
            //	Let's clean  temp photos folder
            try {
                // Deleting and recreating the folder removes every leftover temp photo. This
                // happens only when no session is open, so photos still being edited are kept.
                File oTempPhotosFolder =  getTempPhotoFolder();
                cFile.deleteRecursive(oTempPhotosFolder);
                oTempPhotosFolder.mkdirs();
            }
            catch (Exception e) {
                LogExceptionInGoogleAnalytics(TAG, "Disk clean-up error", oContext, e);
            }
        }

        // 	Auto-synch signal should be sent to CRM here if option turned On:
        if (blnSync) {
            if (!cSyncAdaptor.getIsSyncRunning() && cSyncAgentSettings.getAutoUploadSync(oContext) != 0) {
                if (!cHTTPHelper.checkConnectivity(oContext)) {
                    cSyncAdaptor.showCloudNotificationFromApp(oContext, true, R.string.error_no_internet_connection);
                }
                else {
                    cSyncAdaptor.StartSyncImmediately(oContext, true, false, false);
                }
            }
        }
    }

    /**
     * Clears the in-memory shown list, so every bubble may show again unless a suppression flag is
     * stored in preferences.
     */
    public void ResetShownBubbleDialogList() {
        if (mlstShownBubbleDialogs != null) {
            mlstShownBubbleDialogs.clear();
        }
        else {
            mlstShownBubbleDialogs = new ArrayList<>();
        }
    }

    /**
     * Throws for an empty key. Repeated keys are allowed and simply appear twice.
     */
    public void AddToShownBubbleDialogList(String strResourceKey) throws Exception {
        if (mlstShownBubbleDialogs == null) {
            mlstShownBubbleDialogs = new ArrayList<>();
        }

        if (TextUtils.isEmpty(strResourceKey)) {
            throw new Exception("Resource key not found");
        }

        mlstShownBubbleDialogs.add(strResourceKey);
    }

    /**
     * Throws for an empty key and reports false when the list has not been created.
     */
    public boolean IsBubbleDialogShown(String strResourceKey) throws Exception {
        if (TextUtils.isEmpty(strResourceKey)) {
            throw new Exception("Resource key not found");
        }

        if (mlstShownBubbleDialogs == null) {
            return false;
        }

        return mlstShownBubbleDialogs.contains(strResourceKey);
    }

    /**
     * A bubble may show unless DoNotShowBubbleAgain stored true for its key in the per-user file.
     * This needs a logged-in user, because the file name comes from GetPrefNameUserId.
     */
    public boolean CanShowBubble(Context oContext, String strResourceKey) throws Exception {
        if (TextUtils.isEmpty(strResourceKey)) {
            throw new Exception("Resource key not found");
        }

        return !oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).getBoolean(strResourceKey, false);
    }

    /**
     * Returns the result of commit, which tells whether the flag was written to disk.
     */
    public boolean DoNotShowBubbleAgain(Context oContext, String strResourceKey) throws Exception {
        if (TextUtils.isEmpty(strResourceKey)) {
            throw new Exception("Resource key not found");
        }

        SharedPreferences.Editor oPrefsEditor = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE).edit();
        oPrefsEditor.putBoolean(strResourceKey, true);
        return oPrefsEditor.commit();
    }

    /**
     * Shows a bubble hint next to the target at most once per login, and never once it has been
     * suppressed. The activity must implement BubbleDialog.ShowListener; a failed cast or any
     * other error is logged and gives false. The key is recorded only when the dialog reports that
     * it was shown.
     */
    public boolean ShowBubble(Activity oContext, View oTargetView, int intDialogText, String strResourceKey) throws Exception {
        boolean blnResult = false;

        try {
            if (CanShowBubble(oContext, strResourceKey) && !IsBubbleDialogShown(strResourceKey)) {
                BubbleDialog oBubbleDialog = new BubbleDialog(oContext, oContext.getString(intDialogText), strResourceKey);
                oBubbleDialog.setShowListener((BubbleDialog.ShowListener) oContext);
                blnResult = oBubbleDialog.showForTargetView(oTargetView, oContext, false);
                if (blnResult) {
                    AddToShownBubbleDialogList(strResourceKey);
                }
            }
        } catch (Exception e) {
            blnResult = false;
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowBubble", oContext, e);
        }

        return blnResult;
    }

    /**
     * Same as the overload above, except that blnIsCenterBelow is passed to showForTargetView.
     */
    public boolean ShowBubble(Activity oContext, View oTargetView, int intDialogText, String strResourceKey, boolean blnIsCenterBelow) throws Exception {
        boolean blnResult = false;

        try {
            if (CanShowBubble(oContext, strResourceKey) && !IsBubbleDialogShown(strResourceKey)) {
                BubbleDialog oBubbleDialog = new BubbleDialog(oContext, oContext.getString(intDialogText), strResourceKey);
                oBubbleDialog.setShowListener((BubbleDialog.ShowListener) oContext);
                blnResult = oBubbleDialog.showForTargetView(oTargetView, oContext, blnIsCenterBelow);
                if (blnResult) {
                    AddToShownBubbleDialogList(strResourceKey);
                }
            }
        } catch (Exception e) {
            blnResult = false;
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowBubble", oContext, e);
        }

        return blnResult;
    }

    /**
     * Edge variant of ShowBubble. Unlike the other overloads, it catches no exceptions, so a
     * failed listener cast or a logged-out preference lookup reaches the caller.
     */
    public boolean ShowBubbleEdge(Activity oContext, View oTargetView, int intDialogText, String strResourceKey, boolean blnLeftSide) throws Exception {
        boolean blnResult = false;

        if (CanShowBubble(oContext, strResourceKey) && !IsBubbleDialogShown(strResourceKey)) {
            BubbleDialog oBubbleDialog = new BubbleDialog(oContext, true, oContext.getString(intDialogText), strResourceKey);
            oBubbleDialog.setShowListener((BubbleDialog.ShowListener) oContext);
            blnResult = oBubbleDialog.showForEdge(oTargetView, oContext, blnLeftSide);
            if (blnResult) {
                AddToShownBubbleDialogList(strResourceKey);
            }
        }

        return blnResult;
    }


    /**
     * Can show and non custom popover on Dialog Fragments.
     * @param oContext
     * @param strResourceKey
     * @return boolean
     * @throws Exception
     */
    public boolean CanShowBubbleOnDialogFragment(Context oContext, String strResourceKey) throws Exception {
        boolean blnCanShow = false;
        blnCanShow = CanShowBubble(oContext, strResourceKey) && !IsBubbleDialogShown(strResourceKey);
        return blnCanShow;
    }

    /**
     * Lays out a bubble view that sits inside a dialog fragment's own layout rather than in a
     * separate window. It fills in the text, measures the bubble and the target, and decides
     * whether to place the bubble above or below the target. It then shows the matching arrow and
     * sets the margins. The key is recorded as shown once the margins are set; errors are logged
     * and give false.
     */
    public boolean ShowBubbleOnDialogFragment(final Activity oContext, final View oView, final View oTargetView, int intDialogText, String strResourceKey) {
        boolean blnResult = false;

        try {
            if (CanShowBubble(oContext, strResourceKey) && !IsBubbleDialogShown(strResourceKey)) {
                // Both arrows are looked up: one is shown, the other hidden

                ImageView oArrowUp = (ImageView) oView.findViewById(R.id.bubble_arrow_up);
                ImageView oArrowDown = (ImageView) oView.findViewById(R.id.bubble_arrow_down);
                TextView oBubbleText = (TextView) oView.findViewById(R.id.bubble_text);
                oBubbleText.setText(oContext.getString(intDialogText));

                int iWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int iHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // Unspecified measure specs give the natural size of the bubble and the target,
                // which the placement maths below relies on.
                oView.measure(iWidthMeasureSpec, iHeightMeasureSpec);

                final int iLOHeight = oView.getMeasuredHeight();
                final int iLOWidth = oView.getMeasuredWidth();

                final View parentView = oTargetView;
                parentView.measure(iWidthMeasureSpec, iHeightMeasureSpec);
                final int iParentHeight = parentView.getMeasuredHeight();
                final int iParentWidth = parentView.getMeasuredWidth();

                // Rectangle parent frame
                int[] location = new int[2];
                parentView.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + iParentWidth, location[1] + iParentHeight);

                int iWidth = oContext.getWindowManager().getDefaultDisplay().getWidth();
                int iHeight = oContext.getWindowManager().getDefaultDisplay().getHeight();
                // The default spot is directly above the target: the target's top minus the
                // bubble's height.
                int yPos = rect.top - iLOHeight;
                boolean isAbove = true;

                // Not enough room above the anchor: show the bubble below it
                if (rect.top < (iLOHeight / 2)) {
                    yPos = rect.bottom;
                    isAbove = false;
                }
                ViewGroup.MarginLayoutParams oParametersParent = (ViewGroup.MarginLayoutParams) parentView.getLayoutParams();

                // The arrow points down when the bubble is above the anchor
                int arrowLocation = isAbove ? R.id.bubble_arrow_down : R.id.bubble_arrow_up;
                int iParentCenter = rect.centerX();

                ImageView arrowView = (arrowLocation == R.id.bubble_arrow_up) ? oArrowUp : oArrowDown;
                ImageView hideArrow = (arrowLocation == R.id.bubble_arrow_up) ? oArrowDown : oArrowUp;

                int iAnchorViewRight = rect.left + iLOWidth;
                int iParentViewLeft = rect.left;

                int intArrowWidth = arrowView.getMeasuredWidth();

                arrowView.setVisibility(View.VISIBLE);
                // Get the arrows layout params in order to change the left margin to the new calculated value

                ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) arrowView.getLayoutParams();

                // Minus half the width of the arrow to accomodate for the size of the arrow
                arrowParams.leftMargin = iParentCenter - intArrowWidth/2;
                // Hide the arrow that is not used
                hideArrow.setVisibility(View.INVISIBLE);

                int iCalcPosition = iWidth - iLOWidth;
                // The arrow margin is the target's centre minus the bubble's left edge minus half
                // the arrow width. The bubble's left edge depends on where the target sits. If
                // rect.left plus the bubble width passes the screen width, it is the screen width
                // minus the bubble width minus the target's right margin. If half the bubble would
                // go off the left side, it is rect.left. Otherwise it is the centre minus half the
                // bubble width. Example: a 1080 screen, a 400 bubble, a target from 500 to 700 and
                // a 40 arrow give a left edge of 400 and a margin of 180.
                arrowParams.leftMargin = iParentCenter - (iAnchorViewRight > iWidth ? iCalcPosition - oParametersParent.rightMargin : iParentViewLeft - iLOWidth/2  < 0 ? iParentViewLeft : rect.centerX() - iLOWidth/2 ) - intArrowWidth/2;

                if (isAbove){
                    // Above the target, the text height is capped at the target's top minus the
                    // target's height. Below it, the cap is the space from yPos to the bottom of
                    // the screen.
                    oBubbleText.setMaxHeight(rect.top - (rect.height()));
                }
                else {
                    oBubbleText.setMaxHeight(iHeight - yPos);
                }

                ViewGroup.MarginLayoutParams oParameters = (ViewGroup.MarginLayoutParams) oView.getLayoutParams();

                // The top margin puts the bubble at yPos, less the target's bottom margin.
                oParameters.topMargin = yPos - oParametersParent.bottomMargin;

                AddToShownBubbleDialogList(strResourceKey);

                blnResult = true;
            }
        } catch (Exception e) {
            blnResult = false;
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowBubbleOnDialogFragment", oContext, e);
        }

        return blnResult;
    }

    /**
     * Builds the per-user preference file name. It throws IllegalStateException when no user is
     * logged in, and every per-user getter and setter inherits that rule.
     */
    public String GetPrefNameUserId() {
        if (IsEmptyUUID(getUserId())) {
            throw new IllegalStateException("User ID not available");
        }

        return kPREFS_NAME + getUserId().toString();
    }

    /**
     * Returns a new list of the wrappers owned by the given user, plus any wrapper with no user
     * id; a null or empty oUserId returns every wrapper. Removing from the result leaves the
     * stored list unchanged, so callers remove from mlstAllAuditSession. On an error, whatever was
     * gathered so far is returned.
     */
    private ArrayList<cAuditSessionWrapper> mGetAuditSessionsForUser(UUID oUserId) {
        ArrayList<cAuditSessionWrapper> lstResult = new ArrayList<>();

        try {
            if (this.mlstAllAuditSession != null) {
                for (cAuditSessionWrapper wrapper : this.mlstAllAuditSession) {
                    if (wrapper != null && (IsEmptyUUID(wrapper.getUserId()) || IsEmptyUUID(oUserId) || wrapper.getUserId().equals(oUserId))) {
                        if (!lstResult.contains(wrapper)) {
                            lstResult.add(wrapper);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Do Nothing!
        }

        return lstResult;
    }

    /**
     * Restores the language, last user id, rights and session list from the shared file. Sessions
     * are tagged with the last user id. Badly formed JSON throws JSONException out to the
     * constructor, so no instance is created.
     */
    public void mLoadPreferences(Context oContext) throws JSONException {

        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);

        mstrSelectedLanguage = oPrefs.getString(kPREFS_KEY_LANGUAGE, null);

        if (mstrSelectedLanguage == null) {
            mstrSelectedLanguage = "";
        }

        mstrUserName = oPrefs.getString(kPREFS_KEY_USER_NAME, null);

        String strUserId = oPrefs.getString(kPREFS_KEY_USER_ID, null);

        if (!TextUtils.isEmpty(strUserId)) {
            // UUID.fromString throws for a badly formed stored id, which also aborts construction.
            moLastUserId = UUID.fromString(strUserId);
        }
        else {
            moLastUserId = null;
        }

        this.mblnIsAuditAllowed = oPrefs.getBoolean(kPREFS_KEY_AUDIT_ALLOWED, false);
        this.mblnIsHelpDeskAllowed = oPrefs.getBoolean(kPREFS_KEY_HELPDESK_ALLOWED, false);
        this.mblnIsEditingTagsAllowed = oPrefs.getBoolean(kPREFS_KEY_EDIT_TAGS_ALLOWED, false);
        this.mblnIsAddingEditingSchedulesAllowed = oPrefs.getBoolean(kPREFS_KEY_ADD_EDIT_SCHEDULES_ALLOWED, false);
        this.mblnIsUserProofOfPresence = oPrefs.getBoolean(kPREFS_KEY_USER_PROOF_OF_PRESENCE, false);
        this.mblnIsAdhocAllowed = oPrefs.getBoolean(kPREFS_KEY_ADHOC_ALLOWED, false);
        this.mblnIsLocationEditAllowed = oPrefs.getBoolean(kPREFS_KEY_LOCATION_EDIT_ALLOWED, false);
        this.mblnIsHelpdeskAccessAllJobs = oPrefs.getBoolean(kPREFS_KEY_HELPDESK_ACCESS_ALL_JOBS, false);
        this.mblnIsHelpdeskKeyUser = oPrefs.getBoolean(kPREFS_KEY_HELPDESK_KEY_USER, false);

        String strCurrentSessions = oPrefs.getString(kPREFS_KEY_CURRENT_SESSIONS, null);
        if (!TextUtils.isEmpty(strCurrentSessions)) {
            JSONObject oJson = new JSONObject(strCurrentSessions);
            if (oJson.has(kPREFS_KEY_CURRENT_SESSIONS)) {
                JSONArray oJsonArray = oJson.getJSONArray(kPREFS_KEY_CURRENT_SESSIONS);
                if (oJsonArray != null && oJsonArray.length() > 0) {
                    for (int idx=0; idx<oJsonArray.length(); idx++) {
                        cAuditSessionWrapper wrapper = new cAuditSessionWrapper(moLastUserId, oJsonArray.getJSONObject(idx));
                        // A wrapper is inserted at its stored index unless the wrapper already at
                        // that index has the same audit session id. Repeating the load therefore
                        // does not duplicate entries that are already in place.
                        if ((mlstAllAuditSession.size() <= idx) || !mlstAllAuditSession.get(idx).getAuditsessionid().equals(wrapper.getAuditsessionid())) {
                            mlstAllAuditSession.add(idx, wrapper);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the team, filters, due flags and sort flags from the per-user file. Defaults are level
     * 4, due and overdue on, not due off, and zero for the other filter and sort indexes. The
     * digit string from the sync settings may then override the due flags.
     */
    private void mLoadUserPreferences(Context oContext) {

        SharedPreferences oPrefs = oContext.getSharedPreferences(GetPrefNameUserId(), Context.MODE_PRIVATE);

        String strPrimaryTeamId = oPrefs.getString(kPREFS_KEY_PRIMARY_TEAM, null);

        if (!TextUtils.isEmpty(strPrimaryTeamId)) {
            moPrimaryTeamId = UUID.fromString(strPrimaryTeamId);
        }
        else {
            moPrimaryTeamId = null;
        }

        String strSelectedTeamId = oPrefs.getString(kPREFS_KEY_SELECTED_TEAM, null);

        if (!TextUtils.isEmpty(strSelectedTeamId)) {
            moSelectedTeamId = UUID.fromString(strSelectedTeamId);
        }
        else {
            moSelectedTeamId = null;
        }

        mintLevelFilter = oPrefs.getInt(kPREFS_KEY_FILTER_LEVEL, 4);
        mstrTimeFilterStartTime = oPrefs.getString(kPREFS_KEY_FILTER_TIME_START,null);
        mstrTimeFilterEndTime = oPrefs.getString(kPREFS_KEY_FILTER_TIME_END,null);
        mblnTaskNotDue = oPrefs.getBoolean(kPREFS_KEY_TASKS_NOT_DUE, false);
        mblnTaskDue = oPrefs.getBoolean(kPREFS_KEY_TASKS_DUE, true);
        mblnTaskOverDue = oPrefs.getBoolean(kPREFS_KEY_TASKS_OVERDUE, true);
        mblnAuditNotDue = oPrefs.getBoolean(kPREFS_KEY_AUDITS_NOT_DUE, false);
        mblnAuditDue = oPrefs.getBoolean(kPREFS_KEY_AUDITS_DUE, true);
        mblnAuditOverDue = oPrefs.getBoolean(kPREFS_KEY_AUDITS_OVERDUE, true);
        mIsSortByStatusLV = oPrefs.getBoolean(kPREFS_KEY_LV_SORT, false);
        mIsSortByLastAuditDate = oPrefs.getBoolean(kPREFS_KEY_ALS_SORT,false);
        mintJobFilter = oPrefs.getInt(kPREFS_KEY_FILTER_JOB, 0);
        mintAlsFilter = oPrefs.getInt(kPREFS_KEY_FILTER_ALS, 0);
        mintJobSort = oPrefs.getInt(kPREFS_KEY_SORT_JOB, 0);
        mintAlsSort = oPrefs.getInt(kPREFS_KEY_SORT_ALS, 0);
        mIsSortByStartDate = oPrefs.getBoolean(kPREFS_KEY_SORT_JOBS_BY_START, false);

        try {
            String strSyncSetup = cSyncAgentSettings.getListCheckboxSetup(oContext);
                String[] numbers = strSyncSetup.split("(?!^)");
                for (int i = 0; i < numbers.length; i++) {
                    String str = numbers[i];
                    // A digit of "3" or "4", or a flag that has never been stored, sets both the
                    // audit and task flags for that position to whether the digit lies between 1
                    // and 3. Example with all flags stored: "341" turns not due on and due off.
                    // Overdue stays as stored, because "1" applies only when no flag is stored. A
                    // non-digit character throws, which ends the loop through the empty catch.
                    if (i == 0 && (str.equals("3") || str.equals("4") || !oPrefs.contains(kPREFS_KEY_AUDITS_NOT_DUE))) {
                        mblnAuditNotDue = (Integer.parseInt(str) > 0 && Integer.parseInt(str) < 4);
                        mblnTaskNotDue = (Integer.parseInt(str) > 0 && Integer.parseInt(str) < 4);
                    }
                    else if (i == 1 && (str.equals("3") || str.equals("4") || !oPrefs.contains(kPREFS_KEY_AUDITS_DUE))) {
                        mblnAuditDue = (Integer.parseInt(str) > 0 && Integer.parseInt(str) < 4);
                        mblnTaskDue = (Integer.parseInt(str) > 0 && Integer.parseInt(str) < 4);
                    }
                    else if (i == 2 && (str.equals("3") || str.equals("4") || !oPrefs.contains(kPREFS_KEY_AUDITS_OVERDUE))) {
                        mblnAuditOverDue = (Integer.parseInt(str) > 0 && Integer.parseInt(str) < 4);
                        mblnTaskOverDue = (Integer.parseInt(str) > 0 && Integer.parseInt(str) < 4);
                    }
            }
            numbers = null;
        }
        catch (Exception ex) {
            // Do Nothing!!
        }

    }

    /**
     * Sends the logger's details once per process. The flag is set on every call, so later calls
     * do nothing.
     */
    public static void LogDetails_Async(final Activity oActivity) {
        if (!mblnHasLogged) {
            cEigoLogger.LogDetails_Async(oActivity);
        }
        mblnHasLogged = true;
    }

    /**
     * Shorthand that reports the exception with no tag, method or message.
     */
    public static void LogExceptionInGoogleAnalytics(Context oContext, Exception ex){
        LogExceptionInGoogleAnalytics(null,null, oContext,  ex, null);
    }

    public static void LogExceptionInGoogleAnalytics(String strTAG, String strMethod, Context oContext, Exception ex){
        LogExceptionInGoogleAnalytics(strTAG,strMethod, oContext,  ex, null);
    }

    /**
     * Builds a description from "tag:method:", the description StandardExceptionParser gives for
     * the exception, the exception's message and strMessage. It then reports the exception to App
     * Center with that description, cut to 124 characters when it is longer than 125. A failure
     * while reporting only prints stack traces.
     */
    public static void LogExceptionInGoogleAnalytics(final String strTAG, String strMethod, Context oContext, Exception ex, String strMessage) {

        try {

            String tagValue = strTAG;
            // Log tags are cut to 23 characters, the length older Android versions accept for a
            // tag.
            if (!TextUtils.isEmpty(tagValue) && tagValue.length() > 23) {
                tagValue = tagValue.substring(0,23);
            }

            if (!TextUtils.isEmpty(tagValue)) {
                Log.isLoggable(tagValue, Log.ERROR);
            }

            String strThreadName = Thread.currentThread().getName();

            StringBuilder oBuilder = new StringBuilder();

            if(strTAG !=null)
                oBuilder.append(strTAG+ ":");

            if(strMethod !=null)
                oBuilder.append(strMethod+ ":");

            if(ex !=null){
                oBuilder.append(new StandardExceptionParser(oContext, null).getDescription(strThreadName, ex));

                if(!TextUtils.isEmpty(ex.getMessage()))
                    oBuilder.append(" Message="+ ex.getMessage());
            }


            if(!TextUtils.isEmpty(strMessage))
                oBuilder.append(" Message="+ strMessage);

            String strDescription = oBuilder.toString();
            String trimDescription = strDescription;

            if(!TextUtils.isEmpty(trimDescription) && trimDescription.length() > 125){
               trimDescription = trimDescription.substring(0,124);
            }

            final String finalDescription = trimDescription;

            Crashes.trackError(ex, new HashMap<String, String>(){
                {
                    put("Description", finalDescription);
                }}, null);

        } catch (Exception e) {
            e.printStackTrace();

            if (ex != null) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Routes NFC intents to this activity while it is in front. The pending intent reopens the
     * same activity class with SINGLE_TOP, so an existing instance receives the intent. Null
     * filters with an empty tech list match every tag. Android requires this call while the
     * activity is resumed.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter)
    {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_MUTABLE);
        adapter.enableForegroundDispatch(activity, pendingIntent, null, new String[0][]);
    }

    /**
     * Formats the bytes as upper-case hex with two digits per byte, padded with leading zeros.
     * Using signum 1 keeps a high first bit from being read as a negative number. Example: {0x0A,
     * 0xFF} gives "0AFF". Null or empty input gives an empty string.
     */
    public static String BinaryToHex(byte[] data)
    {
        if (data != null && data.length > 0)
        {
            String strFormat = "%0" + (data.length * 2) + "X";
            return String.format(strFormat, new BigInteger(1, data));
        }
        else
        {
            return "";
        }
    }

    /**
     * Reads the first record of the first NDEF message, taken from the intent extra or else from
     * the tag. A well-known text record is decoded. Other well-known records come back as raw
     * bytes decoded with the default charset. Returns null when there is no message or the record
     * is not well-known.
     */
    public static String ReadFromNFCTag(Activity oActivity, Intent intent, Tag oTag) throws IOException, FormatException {

        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null && messages.length > 0)
        {
            NdefMessage message = (NdefMessage) messages[0];
            NdefRecord record = message.getRecords()[0];
            byte[] payload = record.getPayload();
            short recordType = record.getTnf();
            if (recordType == NdefRecord.TNF_WELL_KNOWN) {

                if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    byte status = payload[0];
                    // In the NDEF text record layout, bit 7 of the status byte selects UTF-16 and
                    // the low six bits give the language code length. The text follows the code.
                    // Example: status 0x02 means UTF-8 and a two-byte code, so the text starts at
                    // byte 3.
                    boolean isUTF16 = (status >> 7 & 1) == 1;

                    String enc = isUTF16 ? "UTF-16" : "UTF-8";
                    int languageCodeLength = status & 0x3F;
                    if (languageCodeLength > 0){
                        String languageCode = new String(payload, 1, languageCodeLength, enc);
                    }
                    return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, enc);
                }
                else {
                    return new String(payload);
                }
            }
        }

        // Falls back to the tag itself, using the message cached at discovery when there is one.
        Ndef ndef = Ndef.get(oTag);
        NdefMessage message = null;
        if (ndef != null){
            message = ndef.getCachedNdefMessage();
            if (message == null) {
                // Without a cached message the tag is read live, which needs an open connection.
                // These calls can throw IOException or FormatException to the caller.
                ndef.connect();
                message = ndef.getNdefMessage();
                ndef.close();
            }
        }
        if (message != null)
        {
            NdefRecord record = message.getRecords()[0];
            byte[] payload = record.getPayload();
            short recordType = record.getTnf();
            if (recordType == NdefRecord.TNF_WELL_KNOWN) {

                if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    // Text record: status byte holds the encoding flag and the language code length
                    byte status = payload[0];
                    boolean isUTF16 = (status >> 7 & 1) == 1;

                    String enc = isUTF16 ? "UTF-16" : "UTF-8";
                    int languageCodeLength = status & 0x3F;
                    if (languageCodeLength > 0){
                        String languageCode = new String(payload, 1, languageCodeLength, enc);
                    }
                    return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, enc);
                }
                else {
                    return new String(payload);
                }
            }
        }

        return null;
    }

    /**
     * Tells whether the app may register a mock location provider. It adds and enables a test
     * provider named by PROVIDER, removing an enabled one first. It returns false if any of these
     * calls throws. On success the test provider is left added and enabled.
     */
    public static boolean IsMockLocationAllowed(Context oContext) {

        try{
            // Attempting to enable/disable a test provider will throw an exception if Mock Locations isn't allowed
            LocationManager oLocationManager = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);
            if(oLocationManager .isProviderEnabled(PROVIDER)){
                oLocationManager.removeTestProvider(PROVIDER);
            }
            oLocationManager.addTestProvider(PROVIDER, false, false, false, false, true,
                    false, false, 0, 5);
            oLocationManager.setTestProviderEnabled(PROVIDER, true);

            return true;
        }
        catch(Exception ex) {

            return false;
        }
    }

    /**
     * A device counts as rooted only when RootTools reports that root access was given and cRoot's
     * check also reports a rooted device. An exception from either check counts as false.
     * RootTools debug mode is switched on only while the checks run.
     */
    public static boolean IsDeviceRooted(){
        RootTools.debugMode = true;
        boolean isRootAccessGiven = false;
        try {
            isRootAccessGiven = RootTools.isAccessGiven();
        }
        catch (Exception e) {
           // Handled exception when there is no root file found on the device.
        }

        boolean isDeviceRooted = false;
        try {
            isDeviceRooted = new cRoot().isDeviceRooted();
        }
        catch (Exception e) {
            // Handled exception when there is no root file found on the device.
        }

        RootTools.debugMode = false;
        boolean isRootedDevice = false;
        if (isRootAccessGiven && isDeviceRooted ) {

            //Found a Rooted Device!
            isRootedDevice = true;

        }
        return isRootedDevice;
    }

    /**
     * Shows the custom alert layout with only an OK button, which dismisses it. Tapping outside
     * the dialog or pressing back also closes it.
     */
    public static void showOkOnlyModalDialog(final Context oContext, String strMessage) {

        final Dialog oCustomAlert = new Dialog(oContext);
        oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oCustomAlert.setContentView(R.layout.custom_alert);
        oCustomAlert.setCancelable(true);
        oCustomAlert.setCanceledOnTouchOutside(true);

        TextView txtMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
        txtMessage.setText(strMessage);

        Button btnPositive = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
        btnPositive.setText(oContext.getString(R.string.customalert_Ok));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View oView) {
                try {
                    oCustomAlert.dismiss();
                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver - Yes clicked", oView.getContext(), e);
                }
            }
        });

        Button btnNegative = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
        btnNegative.setVisibility(View.GONE);

        oCustomAlert.show();
    }


    /**
     * Inflates the custom toast layout with title and message strings and shows it centred for the
     * long duration. Unlike ShowToast, it does not cancel an earlier toast.
     */
    public static void ShowCustomToast(Activity oActivity,int intTitle, int intMessage){

        LayoutInflater inflater = oActivity.getLayoutInflater();

        View oLayout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) oActivity.findViewById(R.id.toast_layout_root));


        TextView txtTitle = (TextView) oLayout.findViewById(R.id.customtoast_title);
        TextView txtMessage = (TextView) oLayout.findViewById(R.id.customtoast_message);

        String strTitle = oActivity.getString(intTitle);
        String strMessage = oActivity.getString(intMessage);


        txtTitle.setText(strTitle);
        txtMessage.setText(strMessage);

        Toast toast = new Toast(oActivity.getApplicationContext());

        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER,
                0, 0);

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(oLayout);
        toast.show();

    }

    /**
     * Formats the resource string with strParam and shows it for the long duration through the
     * main ShowToast overload.
     */
    public static void ShowToast(Context oContext, int intResourceId, String strParam) {

        ShowToast(oContext, oContext.getString(intResourceId, strParam), Toast.LENGTH_LONG);
    }

    public static void ShowToast(Context oContext, int intResourceId) {

        ShowToast(oContext, oContext.getString(intResourceId), Toast.LENGTH_LONG);
    }

    public static void ShowToast(Context oContext, int intResourceId, int intDuration) {

        ShowToast(oContext, oContext.getString(intResourceId), intDuration);
    }

    public static void ShowToast(Context oContext, String strMessage) {

        ShowToast(oContext, strMessage, Toast.LENGTH_LONG);
    }

    /**
     * Cancels any toast from a previous call so messages do not queue up, then shows a centred
     * toast built on the application context. A null context only cancels.
     */
    public static void ShowToast(Context oContext, String strMessage, int intDuration) {

        if (moToast != null) {
            moToast.cancel();
            moToast = null;
        }

        if (oContext != null) {
            moToast = Toast.makeText(oContext.getApplicationContext(), strMessage, intDuration);
            moToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
            moToast.show();
        }
    }

    /**
     * Creates a new player on every call and starts it. Failures are logged, including a null
     * player returned by create.
     */
    public static void PlayNoticiationSound_HPTask(Context oContext){

        try {

            MediaPlayer mp = MediaPlayer.create(oContext, R.raw.notification);
            mp.start();
        }
        catch (Exception e) {

            LogExceptionInGoogleAnalytics(TAG,"PlayNoticiationSound_HPTask", oContext, e);
        }
    }

    /**
     * Switches the app resources to the stored language when it differs from the current locale's
     * language, and then returns true so the caller can refresh its UI. An empty preference or the
     * same language returns false and changes nothing.
     */
    public static boolean ApplySelectedLanguageToUI(Context oContext ) throws Exception {

        String strLanguageCode = sharedApplicationData(oContext).getLanguagePreference();

        if (strLanguageCode != null && !strLanguageCode.isEmpty()) {

            Resources oResources = oContext.getResources();
            Configuration oConfiguration = oResources.getConfiguration();

            if (!strLanguageCode.equalsIgnoreCase(oConfiguration.locale.getLanguage())) {

                oConfiguration.locale = new Locale(strLanguageCode.toLowerCase(Locale.ENGLISH));

                oResources.updateConfiguration(oConfiguration, oResources.getDisplayMetrics());

                return true;
            }
        }

        return false;
    }

    /**
     * Upper-cases the first character and every lower-case letter from a to z that follows
     * whitespace. Example: "main  hall" gives "Main  Hall". A null or empty string throws, because
     * the first character is read unconditionally.
     */
    public static String CapitalizeWords(String str){
        //  Regex boundary match
        Pattern oPattern = Pattern.compile("\\s+[a-z]");
        Matcher oMatcher = oPattern.matcher(str);
        int intEndIndex = 1;
        StringBuilder oStringBuilder = new StringBuilder(str.substring(0, 1).toUpperCase(Locale.getDefault()));

        while (oMatcher.find()) {
            // Append the segment outside matched boundary
            oStringBuilder.append(str.substring(intEndIndex, oMatcher.end() - 1));
            // Append the matched segment making it upper case
            oStringBuilder.append(str.substring(oMatcher.end() - 1, oMatcher.end()).toUpperCase(Locale.getDefault()));
            // intEndIndex marks how far the input has been copied, so the next segment starts just
            // after the letter that was upper-cased.
            intEndIndex = oMatcher.end();
        }

        oStringBuilder.append(str.substring(intEndIndex, str.length()));

        return oStringBuilder.toString();
    }

    /**
     * Builds a pending incident from a case template for a location and teams; the caller saves
     * it. strLocationId must be a UUID string, because fromString throws otherwise, and the
     * template must not be null, because it is dereferenced before any check.
     */
    public static cIncident CreateCase(Context oContext, cCasetemplate oCaseTemplateItem, String strLocationId, UUID oOwningTeamId, UUID oAssignedTeamId, String strTaskTitle, String strTaskDesc, UUID oFailureResultId) throws Exception {

        cIncident oIncidentItem = new cIncident();

        oIncidentItem.Location = UUID.fromString(strLocationId);
        oIncidentItem.Title = strTaskTitle;

        cServicelevel oServiceLevelItem = cServicelevel.Load(oCaseTemplateItem.Servicelevel, oContext);

        // Looked up in the local status table. When no pending status exists, the incident is left
        // without a status id.
        cStatus oStatusItem = mCreatePendingStatus(oContext);

        if(oCaseTemplateItem.Alertgroup != null) {
            oIncidentItem.Alertgroup = oCaseTemplateItem.Alertgroup;
        }
        if(oCaseTemplateItem.Createalerts != cCasetemplate.eCreatealertsEnumerator.UNKNOWN) {
            // Maps the template enum to the incident enum by name first, then by numeric id when
            // no name matches.
            oIncidentItem.Createalerts = cIncident.eCreatealertsEnumerator.parseOrNull(oCaseTemplateItem.Createalerts.getName());
            if (oIncidentItem.Createalerts == null) {
                oIncidentItem.Createalerts = cIncident.eCreatealertsEnumerator.getByEnumID(oCaseTemplateItem.Createalerts.getEnumID());
            }
        }
        oIncidentItem.Incident_casetemplateid = oCaseTemplateItem.getCasetemplateid();
        if (oStatusItem != null) {
            oIncidentItem.Statusid = oStatusItem.getLocalId();
        }
        oIncidentItem.Serviceid = oCaseTemplateItem.Serviceid;
        oIncidentItem.Statussource = "D";
        oIncidentItem.Statusdt = cServerTime.Now(oContext);
        oIncidentItem.Statecode = cIncident.eStatecodeEnumerator.ACTIVE;
        oIncidentItem.Statuscode = cIncident.eStatuscodeEnumerator.PENDING;
        oIncidentItem.Statusnotes = strTaskDesc;
        oIncidentItem.Subjectid = oCaseTemplateItem.Subject;
        oIncidentItem.Ownerid = oOwningTeamId;
        oIncidentItem.Owningteam = oOwningTeamId;
        oIncidentItem.Servicelevel = oCaseTemplateItem.Servicelevel;
        oIncidentItem.Overriddencreatedon = cServerTime.Now(oContext);
        // From web service version 4.05, the question set is the template's own or, failing that,
        // the first non-empty default question set for the template's service.
        if (cSyncAgentSettings.isWebserviceVersion_04_05_orAbove(oContext)) {
            if(!IsEmptyUUID(oCaseTemplateItem.Questionsetid)) {
                oIncidentItem.Questionsetid = oCaseTemplateItem.Questionsetid;
            }
            else if (!IsEmptyUUID(oCaseTemplateItem.Serviceid)) {
                Cursor oCursor = null;
                try {
                    String strWhereClause = "inno_service=?";
                    String[] arrayWhereStringArgs = {
                            oCaseTemplateItem.Serviceid.toString()
                    };

                    oCursor = cDatabaseManager.getInstance().query("inno_defaultquestionset", null, strWhereClause, arrayWhereStringArgs, null, oContext);
                    if (oCursor != null && oCursor.getCount() > 0) {
                        if (oCursor.moveToFirst()){
                            // Rows are scanned in cursor order until one has a non-empty question
                            // set, so later rows are ignored.
                            while (!oCursor.isAfterLast()){
                                cDefaultquestionset oDefaultQuestionSetItem = new cDefaultquestionset(oCursor);
                                if (!cApplicationData.IsEmptyUUID(oDefaultQuestionSetItem.Questionset)) {
                                    oIncidentItem.Questionsetid = oDefaultQuestionSetItem.Questionset;
                                    oDefaultQuestionSetItem = null;
                                    break;
                                }
                                else {
                                    oCursor.moveToNext();
                                }
                            }
                        }
                    }
                }
                finally {
                    if(oCursor != null){
                        oCursor.close();
                        oCursor = null;
                    }
                }
            }
        }

        // The follow-up date is now plus the service level duration in minutes; for example, 240
        // gives four hours from now. The service level is also replaced by the loaded item's local
        // id. Without a service level, the follow-up is set to the earliest possible Date.
        if (oServiceLevelItem != null) {
            Date dtmNow_LocalTime = cServerTime.Now(oContext);
            Calendar oCalanderExp = Calendar.getInstance();
            oCalanderExp.setTime(dtmNow_LocalTime);
            oCalanderExp.add(Calendar.MINUTE, oServiceLevelItem.Duration);
            oIncidentItem.Followupby = oCalanderExp.getTime();
            oIncidentItem.Servicelevel = oServiceLevelItem.getLocalId();
        }
        else {

            oIncidentItem.Followupby = new Date(Long.MIN_VALUE);
        }
        oIncidentItem.Customerid = oCaseTemplateItem.Casetemplate_accountid;
        oIncidentItem.Incident_assignedteamid = oAssignedTeamId;
        oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.UNKNOWN;

        // Each template case type maps to the incident value with the same name. A null or
        // unlisted type leaves UNKNOWN.
        if(oCaseTemplateItem.Casetype != null) {
            switch (oCaseTemplateItem.Casetype) {
                case PROBLEM:
                    oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.PROBLEM;
                    break;
                case REQUEST:
                    oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.REQUEST;
                    break;
                case REACTIVE:
                    oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.REACTIVE;
                    break;
                case SERVICEFAILURE:
                    oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.SERVICEFAILURE;
                    break;
                case QUESTION:
                    oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.QUESTION;
                    break;
                case QUERY:
                    oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.QUERY;
                    break;
                case OOSOUTOFSCOPE:
                    oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.OOSOUTOFSCOPE;
                    break;
                default:
                    oIncidentItem.Casetypecode = cIncident.eCasetypecodeEnumerator.UNKNOWN;
                    break;
            }
        }
        oIncidentItem.Prioritycode = cIncident.ePrioritycodeEnumerator.UNKNOWN;

        // Priority follows the same mapping: HIGH, NORMAL and LOW carry over, and anything else
        // stays UNKNOWN.
        if(oCaseTemplateItem != null && oCaseTemplateItem.Priority != null){

            switch (oCaseTemplateItem.Priority){
                case HIGH:
                    oIncidentItem.Prioritycode = cIncident.ePrioritycodeEnumerator.HIGH;
                    break;
                case NORMAL:
                    oIncidentItem.Prioritycode = cIncident.ePrioritycodeEnumerator.NORMAL;
                    break;
                case LOW:
                    oIncidentItem.Prioritycode = cIncident.ePrioritycodeEnumerator.LOW;
                    break;
                default:
                    oIncidentItem.Prioritycode = cIncident.ePrioritycodeEnumerator.UNKNOWN;
                    break;
            }
        }

        if(oFailureResultId != null) {
            oIncidentItem.Incident_failureresultid = oFailureResultId;
        }

        return oIncidentItem;
    }

    /**
     * Returns the first status row that is allowed on mobile and whose mapped name is PENDING, or
     * null.
     */
    private static cStatus mCreatePendingStatus(Context oContext) throws Exception {
        cStatus oResult = null;
        Cursor oCursor = null;

        try {
            String strWhereClause = "inno_statusallowedonmobile=? AND inno_mappedstatusname=?";
            String[] arrayWhereStringArgs = {
                    "1",
                    cStatus.eMappedstatusnameEnumerator.PENDING.getEnumIdAsString()
            };
            oCursor = cDatabaseManager.getInstance().query("inno_status", null, strWhereClause, arrayWhereStringArgs, null, oContext);
            if (oCursor != null && oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                oResult = new cStatus(oCursor);
            }
            oCursor.close();
            oCursor = null;
        }
        finally {
            if (oCursor != null) {
                oCursor.close();
                oCursor = null;
            }
        }

        return oResult;
    }

    /**
     * Both null and the empty UUID count as no id.
     */
    public static boolean IsEmptyUUID(UUID oUUID) {
        boolean blnResult = true;
        if (oUUID != null) {
            blnResult = oUUID.equals(aDatabaseTable.kEMPTY_UUID);
        }
        return blnResult;
    }

    /**
     * Adds the dialog fragment under its tag when none is present, and executes the transaction at
     * once so that a repeat call finds it. Otherwise the existing fragment is refreshed.
     */
    public static void showTimesFilterDialog(FragmentActivity oActivity){
        if (oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Times_Filter) == null) {
            cTimesFilterDialogFragment oFragment = cTimesFilterDialogFragment.newInstance();
            oActivity.getSupportFragmentManager().beginTransaction().add(oFragment, kDialog_Times_Filter).commit();
            oActivity.getSupportFragmentManager().executePendingTransactions();
        } else {
            cTimesFilterDialogFragment oFragment = (cTimesFilterDialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Times_Filter);
            if (oFragment != null) {
                oFragment.Refresh(true);
            }
        }
    }

    /**
     * Same add-or-refresh pattern, with the level filter fragment in level filter mode.
     */
    public static void showLevelFilterDialog(FragmentActivity oActivity){
        if (oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter) == null) {
            cLevelFilterDialogFragment oFragment = cLevelFilterDialogFragment.newInstance(kDialog_Level_Filter);
            oActivity.getSupportFragmentManager().beginTransaction().add(oFragment, kDialog_Level_Filter).commit();
            oActivity.getSupportFragmentManager().executePendingTransactions();
        } else {
            cLevelFilterDialogFragment oFragment = (cLevelFilterDialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter);
            if (oFragment != null) {
                oFragment.Refresh();
            }
        }
    }

    /**
     * Opens the level filter dialog fragment in job filter mode and adds it under the job filter
     * tag.
     */
    public static void showJobFilterDialog(FragmentActivity oActivity){
        if (oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter) == null) {
            cLevelFilterDialogFragment oFragment = cLevelFilterDialogFragment.newInstance(kDialog_Job_Filter);
            oActivity.getSupportFragmentManager().beginTransaction().add(oFragment, kDialog_Job_Filter).commit();
            oActivity.getSupportFragmentManager().executePendingTransactions();
        } else {
            cLevelFilterDialogFragment oFragment = (cLevelFilterDialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter);
            if (oFragment != null) {
                oFragment.Refresh();
            }
        }
    }

    /**
     * Opens the level filter dialog fragment in ALS filter mode and adds it under the ALS filter
     * tag.
     */
    public static void showAlsFilterDialog(FragmentActivity oActivity){
        if (oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter) == null) {
            cLevelFilterDialogFragment oFragment = cLevelFilterDialogFragment.newInstance(kDialog_Als_Filter);
            oActivity.getSupportFragmentManager().beginTransaction().add(oFragment, kDialog_Als_Filter).commit();
            oActivity.getSupportFragmentManager().executePendingTransactions();
        } else {
            cLevelFilterDialogFragment oFragment = (cLevelFilterDialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter);
            if (oFragment != null) {
                oFragment.Refresh();
            }
        }
    }

    /**
     * Opens the level filter dialog fragment in ALS sort mode and adds it under the ALS sort tag.
     */
    public static void showAlsSortDialog(FragmentActivity oActivity){
        if (oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter) == null) {
            cLevelFilterDialogFragment oFragment = cLevelFilterDialogFragment.newInstance(kDialog_Als_Sort);
            oActivity.getSupportFragmentManager().beginTransaction().add(oFragment, kDialog_Als_Sort).commit();
            oActivity.getSupportFragmentManager().executePendingTransactions();
        } else {
            cLevelFilterDialogFragment oFragment = (cLevelFilterDialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter);
            if (oFragment != null) {
                oFragment.Refresh();
            }
        }
    }

    /**
     * Opens the level filter dialog fragment in job sort mode and adds it under the job sort tag.
     */
    public static void showJobSortDialog(FragmentActivity oActivity){
        if (oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter) == null) {
            cLevelFilterDialogFragment oFragment = cLevelFilterDialogFragment.newInstance(kDialog_Job_Sort);
            oActivity.getSupportFragmentManager().beginTransaction().add(oFragment, kDialog_Job_Sort).commit();
            oActivity.getSupportFragmentManager().executePendingTransactions();
        } else {
            cLevelFilterDialogFragment oFragment = (cLevelFilterDialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Level_Filter);
            if (oFragment != null) {
                oFragment.Refresh();
            }
        }
    }

    /**
     * With a single team, that team is set on the current session and the activity, if it listens
     * for team selection, is told at once without any dialog. Otherwise the dialog is added. An
     * existing dialog instead gets its arguments updated and is refreshed.
     */
    public static void showTeamSelectionDialog(FragmentActivity oActivity, boolean blnShowAllTeams, boolean blnSelectionMandatory) throws Exception {

        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oActivity.getApplicationContext());

        if (oApplicationData.singleTeam != null) {
            oApplicationData.getCurrentAuditSession(oActivity.getApplicationContext()).setSelectedTeam(oApplicationData.singleTeam);
            if(oActivity instanceof cTeamSelectionDialogFragment.iTeamSelectionListener){
                ((cTeamSelectionDialogFragment.iTeamSelectionListener)oActivity).OnTeamSelected(oApplicationData.singleTeam);
            }
        }
        else if (oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Team_Selection) == null) {
            cTeamSelectionDialogFragment oFragment = cTeamSelectionDialogFragment.newInstance(blnShowAllTeams, blnSelectionMandatory);
            oActivity.getSupportFragmentManager().beginTransaction().add(oFragment, kDialog_Team_Selection).commit();
            oActivity.getSupportFragmentManager().executePendingTransactions();
        }
        else {
            cTeamSelectionDialogFragment oFragment = (cTeamSelectionDialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag(kDialog_Team_Selection);
            if (oFragment != null) {
                Bundle args = oFragment.getArguments();
                args.putBoolean("showAllTeams",blnShowAllTeams);
                args.putBoolean("mandatory", blnSelectionMandatory);
                oFragment.Refresh();
            }
        }
    }

    /**
     * Computes the next due date from the last expected date and the repeat pattern. Daily,
     * monthly and yearly patterns step forward until the date is no longer before the expected
     * date. Weekly patterns search the selected weekdays. Interval patterns take a single step
     * from the last date, whatever the expected date is. Without a pattern, the last date is
     * returned.
     */
    public Date NewCalulatedNextAuditDate(Date dtmLastExpectedExecutionDate_LocalTime, Date dtmExpectedExecutionDate_LocalTime, cRepeatpattern oSelectedRepeatpattern){
        Calendar oNextAuditDueDate_Calendar = Calendar.getInstance();
        oNextAuditDueDate_Calendar.setTime(dtmLastExpectedExecutionDate_LocalTime);

        Calendar oExpectedExecutionDate_Calendar = Calendar.getInstance();
        oExpectedExecutionDate_Calendar.setTime(dtmExpectedExecutionDate_LocalTime);

        if (oSelectedRepeatpattern != null) {
            switch (oSelectedRepeatpattern.Repeatpatternstyle) {
                case DAILY:
                    // oRepeatPattern.Repeatpatternvalue1 == DAYS
                    while (oNextAuditDueDate_Calendar.before(oExpectedExecutionDate_Calendar)) {
                        oNextAuditDueDate_Calendar.add(Calendar.DATE, oSelectedRepeatpattern.Repeatpatternvalue1);
                    }

                    break;
                case WEEKLY:
                    // oRepeatPattern.Repeatpatternvalue1 == WEEKS
                    // oRepeatPattern.Repeatpatternvalue2 == DAYS
                    ArrayList<Integer> lstWeekDays = new ArrayList<>();
                    // Repeatpatternvalue2 is a weekday mask from 0x01 for Monday to 0x40 for
                    // Sunday; for example, 0x05 selects Monday and Wednesday.
                    if ((oSelectedRepeatpattern.Repeatpatternvalue2 & 0x01) > 0) {
                        lstWeekDays.add(Calendar.MONDAY);
                    }
                    if ((oSelectedRepeatpattern.Repeatpatternvalue2 & 0x02) > 0) {
                        lstWeekDays.add(Calendar.TUESDAY);
                    }
                    if ((oSelectedRepeatpattern.Repeatpatternvalue2 & 0x04) > 0) {
                        lstWeekDays.add(Calendar.WEDNESDAY);
                    }
                    if ((oSelectedRepeatpattern.Repeatpatternvalue2 & 0x08) > 0) {
                        lstWeekDays.add(Calendar.THURSDAY);
                    }
                    if ((oSelectedRepeatpattern.Repeatpatternvalue2 & 0x10) > 0) {
                        lstWeekDays.add(Calendar.FRIDAY);
                    }
                    if ((oSelectedRepeatpattern.Repeatpatternvalue2 & 0x20) > 0) {
                        lstWeekDays.add(Calendar.SATURDAY);
                    }
                    if ((oSelectedRepeatpattern.Repeatpatternvalue2 & 0x40) > 0) {
                        lstWeekDays.add(Calendar.SUNDAY);
                    }

                    Boolean blnFound = false;
                    // Walks forward one day at a time until it reaches a selected weekday strictly
                    // after the expected date. Once a cycle has passed every selected day, it
                    // jumps forward (value1 - 1) weeks. Example with mask 0x05, value1 2, last
                    // Monday the 1st and expected Wednesday the 3rd at the same time: Monday and
                    // Wednesday are passed, Thursday the 4th jumps to Thursday the 11th, and
                    // Monday the 15th is returned. At least one mask bit must be set, or no day
                    // ever matches.
                    while (!blnFound) {

                        ArrayList<Integer> lstUnusedWeekDays = new ArrayList<>(lstWeekDays);

                        while (lstUnusedWeekDays.size() > 0) {
                            if (lstUnusedWeekDays.contains(new Integer(oNextAuditDueDate_Calendar.get(Calendar.DAY_OF_WEEK)))) {

                                if (oNextAuditDueDate_Calendar.after(oExpectedExecutionDate_Calendar)) {

                                    blnFound = true;
                                    break;
                                }
                                else {
                                    lstUnusedWeekDays.remove(lstUnusedWeekDays.indexOf(oNextAuditDueDate_Calendar.get(Calendar.DAY_OF_WEEK)));
                                }
                            }

                            oNextAuditDueDate_Calendar.add(Calendar.DATE, 1);
                        }

                        if (!blnFound) {
                            oNextAuditDueDate_Calendar.add(Calendar.DATE, (oSelectedRepeatpattern.Repeatpatternvalue1 - 1) * 7);
                        }
                    }
                    break;
                case MONTHLY:
                    // oRepeatPattern.Repeatpatternvalue1 == MONTHS
                    while (oNextAuditDueDate_Calendar.before(oExpectedExecutionDate_Calendar)) {
                        oNextAuditDueDate_Calendar.add(Calendar.MONTH, oSelectedRepeatpattern.Repeatpatternvalue1 + 1);
                    }

                    break;
                case YEARLY:
                    // oRepeatPattern.Repeatpatternvalue1 == YEARS
                    while (oNextAuditDueDate_Calendar.before(oExpectedExecutionDate_Calendar)) {
                        oNextAuditDueDate_Calendar.add(Calendar.YEAR, oSelectedRepeatpattern.Repeatpatternvalue1);
                    }

                    break;
                case INTERVAL_MINUTES:
                    // oRepeatPattern.Repeatpatternvalue1 == MINUTES
                    oNextAuditDueDate_Calendar.add(Calendar.MINUTE, oSelectedRepeatpattern.Repeatpatternvalue1);

                    break;
                case INTERVAL_HOURS:
                    // oRepeatPattern.Repeatpatternvalue1 == HOURS
                    oNextAuditDueDate_Calendar.add(Calendar.HOUR_OF_DAY, oSelectedRepeatpattern.Repeatpatternvalue1);

                    break;
                case INTERVAL_DAYS:
                    // oRepeatPattern.Repeatpatternvalue1 == DAYS
                    oNextAuditDueDate_Calendar.add(Calendar.DATE, oSelectedRepeatpattern.Repeatpatternvalue1);

                    break;
                case INTERVAL_WEEKS:
                    // oRepeatPattern.Repeatpatternvalue1 == WEEKS
                    oNextAuditDueDate_Calendar.add(Calendar.WEEK_OF_MONTH, oSelectedRepeatpattern.Repeatpatternvalue1);

                    break;
                case INTERVAL_MONTHS:
                    // oRepeatPattern.Repeatpatternvalue1 == MONTHS
                    oNextAuditDueDate_Calendar.add(Calendar.MONTH, oSelectedRepeatpattern.Repeatpatternvalue1 + 1);

                    break;
                case INTERVAL_YEARS:
                    // oRepeatPattern.Repeatpatternvalue1 == YEARS
                    oNextAuditDueDate_Calendar.add(Calendar.YEAR, oSelectedRepeatpattern.Repeatpatternvalue1);

                    break;
                default:
                    break;
            }
        }

        return oNextAuditDueDate_Calendar.getTime();
    }

    /**
     * Builds a two-line name: the question set name first, then the pattern description or, when
     * that is empty, the pattern name.
     */
    public String NewGenerateALSName( cQuestionset oSelectedQuestionSet, cRepeatpattern oRepeatPattern) {

        StringBuilder oBuilder = new StringBuilder();

        oBuilder.append("QuestionSet to do: ");
        oBuilder.append(oSelectedQuestionSet.Name);
        oBuilder.append("\r\n");


        oBuilder.append("Description: ");
        oBuilder.append(TextUtils.isEmpty(oRepeatPattern.Repeatpatterndescription) ? oRepeatPattern.Repeatpatternname : oRepeatPattern.Repeatpatterndescription);

        return oBuilder.toString();
    }

    /**
     * Shows a dialog that lists the locations of unsaved draft question set results in the current
     * session. Tapping a location closes the dialog and, on the to-do activity, loads that
     * location. With the continue option, the positive button opens the audit reports screen;
     * otherwise only an OK button shows. Errors, including a null session when logged out, are
     * logged.
     */
    public void mShowDraftQsrReminder(final Context oContext, Activity oActivity, final int intRequestCode_QuestionList, final boolean blnShowContinueOption, final boolean blnIsSamp, final String strMessage, final boolean blnIsLoadQuestionSetResult_Samp) {

        try {

            final Dialog moCustomAlert = new Dialog(oContext);
            moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moCustomAlert.setContentView(R.layout.custom_alert);
            moCustomAlert.setCancelable(true);
            moCustomAlert.setCanceledOnTouchOutside(true);


            TextView txtMessage = (TextView) moCustomAlert.findViewById(R.id.customalert_message);

            TextView txtExtraMessage2 = (TextView) moCustomAlert.findViewById(R.id.customalert_extramessage2);

            txtMessage.setMovementMethod(new ScrollingMovementMethod());

            // get the current audit session id:

            String audSesId_str = getCurrentAuditSession(oContext).getAuditsessionid().toString();

            //Hook up listview

            LinearLayout ll = (LinearLayout) moCustomAlert.findViewById(R.id.location_listview_layout);

            final ListView location_listview = (ListView) moCustomAlert.findViewById(R.id.location_listview);

            final ArrayList<Spanned> lst_locations_strings = new ArrayList<>();

            List<cLocation> locs_list = getCurrentAuditSession(oContext).getTempQsrLocationsList(oContext, audSesId_str);

            int draftNumber = getCurrentAuditSession(oContext).getTempQsrCount(oContext);

            String descriptionText = "";

            if(locs_list != null && locs_list.size() > 0){

                ll.setVisibility(View.VISIBLE);

                // Example: 3 drafts give "There are 3 unsaved draft audits at locations:".
                if(draftNumber > 1)
                    descriptionText = "There are " + draftNumber + " unsaved draft audits at locations:";
                else
                    descriptionText = "There is 1 unsaved draft audit at location:";

                for (cLocation loc : locs_list){
                    String locname_colour = "";
                    locname_colour = "<b>" +  loc.Name + "</b>";

                    lst_locations_strings.add(Html.fromHtml("" + locname_colour));
                }

                ArrayAdapter<Spanned> oAdapter = new ArrayAdapter<>(oContext,
                        R.layout.list_draft_qsr_location, R.id.list_searchlocation_path, lst_locations_strings);
                // An adapter already set on the list view is kept and not replaced.
                if (location_listview.getAdapter() == null) {
                    location_listview.setAdapter(oAdapter);
                }

                final List<cLocation> locsWithDraftsList = locs_list;

                location_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    /**
                     * Handling on item click.
                     */
                    public void onItemClick(AdapterView<?> oParent, View oView, int intPosition, long lngId) {
                        try {
                            moCustomAlert.dismiss();
                            if (intPosition > -1 && intPosition < locsWithDraftsList.size()) {
                                cLocation oLocationItem = locsWithDraftsList.get(intPosition);
                                // The cast is guarded by checking that the activity's class name
                                // contains the simple name of FrmToDoActivity.
                                if(oLocationItem != null && oActivity.getLocalClassName().contains(FrmToDoActivity.class.getSimpleName())) {
                                    ((FrmToDoActivity) oActivity).mLoadDataForLocation(oLocationItem.getLocationid(), true);
                                }
                            }
                        }
                        catch (Exception e) {
                            // Do nothing!
                        }
                    }
                });
            }

            // When blnIsSamp is set, the caller's message comes first, separated from the draft
            // text by a dashed line when both are present.
            if (blnIsSamp && strMessage != null){

                if(!TextUtils.isEmpty(descriptionText))
                    descriptionText = "\n\n--------------\n\n" + descriptionText;

                descriptionText = strMessage + descriptionText;
            }
            if (blnShowContinueOption) {
                txtExtraMessage2.setVisibility(View.VISIBLE);
                txtExtraMessage2.setText("Do you want to continue anyway?");
            }

            txtMessage.setText(descriptionText);

            Button btnPositive = (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);
            if (!blnShowContinueOption) {
                btnPositive.setText("OK");
            }

            btnPositive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View oView) {
                    try {
                        moCustomAlert.dismiss();
                        if (blnShowContinueOption) {
                            Intent intent = new Intent(oActivity, FrmAuditReportsActivity.class);
                            // Only a blnIsSamp call that also loads a result forces sign-off and
                            // disables back navigation on the reports screen. Every other continue
                            // clears the sign-off flag.
                            if(blnIsSamp && blnIsLoadQuestionSetResult_Samp){
                                cSyncAgentSettings.setMustSignOff(oContext, true);
                                intent.putExtra("DisableBackNav", true);
                            }
                            else {
                                cSyncAgentSettings.setMustSignOff(oContext, false);
                            }

                            oActivity.startActivityForResult(intent, intRequestCode_QuestionList);
                        }
                    } catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_PostitiveButton()", oContext, e);
                    }
                }
            });

            Button btnNegative = (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);
            if (!blnShowContinueOption) {
                btnNegative.setVisibility(View.GONE);
            }

            btnNegative.setOnClickListener(new View.OnClickListener() {
                public void onClick(View oView) {
                    try {
                        moCustomAlert.dismiss();
                    } catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "CustomAlert_NegativeButton()", oContext, e);
                    }
                }
            });

            moCustomAlert.show();

        } catch (Exception e) {
            LogExceptionInGoogleAnalytics(TAG, "mShowPopOver()", oContext, e);
        }
    }

    /**
     * Any non-zero workflow mode setting counts as the new mode.
     */
    public boolean getIsNewSaWorkflowMode(Context oContext) {
        return cSyncAgentSettings.getSaWorkflowMode(oContext) != 0;
    }
}
