/*
 * Lists the keyrings for a job or for a site and lets the user update each keyring's seal,
 * recording keyring usage as it goes. onCreate reads the job id, the skip-reason flag and the job
 * site from the intent extras, then starts a background load. BackgroundTaskDoWork fills
 * moKeyrings from the job query or the location query and builds an adapter. BackgroundTaskResult
 * attaches that adapter, reapplies the seal and text filters, and closes the screen with RESULT_OK
 * when nothing is left. Tapping a row opens the seal update screen, whose result updates the
 * selected keyring, writes a usage log entry and reloads the list. When askForSkipReason is set,
 * leaving by back or up is held until a reason is given for the broken seals.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cKeyRingsListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRingUsage;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmKeyRingListActivity extends aFrmNfcActivity {
    private static final String TAG = "FrmKeyRingListActivity";
    private static final String TITLE = "Keyrings";

    /**
     * Action code passed to StartBackgroundTask and matched in both BackgroundTaskDoWork and
     * BackgroundTaskResult to load the keyrings.
     */
    private static final int kBKG_LOAD_KEYRINGS = 100;

    /**
     * Request codes for startActivityForResult; onActivityResult only acts on
     * kACTIVITY_KEYSEALUPDATE, so results from the key items screen change nothing here.
     */
    private static final int kACTIVITY_KEYSEALUPDATE = 400;
    private static final int kACTIVITY_VIEWITEMS = 401;

    private ActionBar oActionBar;

    private ListView lstKeyRingItems;
    private cKeyRingsListArrayAdapter marrKeyRingListArrayAdapter;
    private EditText txtFilterText;
    private RadioGroup grpSealFilter;
    /**
     * Set from the intent extras. When non-null, keyrings come from the job query and updated
     * keyrings are tracked. When null, they come from the site query and usage log queries pass an
     * empty string in place of the job id.
     */
    private String jobId;
    /**
     * When true, back and up are held while any keyring has a broken seal and no SkipReason, and
     * the flag is passed on to both child screens.
     */
    private boolean askForSkipReason = false;
    /**
     * Last skip reason entered in the dialog or returned by a child screen; updateKeyUsageLog
     * writes it as the comment of copied log entries, so it must be set before that call.
     */
    private String skipReason = "";
    /**
     * Site named by the jobLocationId extra; it takes priority over the audit session's selected
     * location for both the subtitle and the location query.
     */
    private cSite oJobSite;

    /**
     * Keyrings currently listed; cleared and refilled on each load and handed to the adapter, and
     * scanned by the back and up checks.
     */
    private ArrayList<cKeyRing_SpinnerWrapper> moKeyrings;
    /**
     * Keyrings updated or skipped during this visit when a job is set; kept across reloads so the
     * job query can leave them out of the list.
     */
    private ArrayList<cKeyRing_SpinnerWrapper> moUpdatedKeyrings;

    /**
     * Row last tapped or disclosed; onActivityResult applies the returned seal or skip reason to
     * this object.
     */
    private cKeyRing_SpinnerWrapper moSelectedKeyRing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_keyringlist);

            // Find the list view widget in the layout and make it selectable by the user.
            // The onItemClick event is where most of the application occurs for this screen.
            lstKeyRingItems = (ListView) findViewById(R.id.keyringlist_listview);
            grpSealFilter = (RadioGroup) findViewById(R.id.keyringlist_filtergroup);
            txtFilterText = (EditText) findViewById(R.id.keyringlist_filter_text);

            moKeyrings = new ArrayList<cKeyRing_SpinnerWrapper>();
            moUpdatedKeyrings = new ArrayList<cKeyRing_SpinnerWrapper>();

            // Attach the onItemClickListener to the list view.
            // This displays the Details dialog and allows the keyrings to be selected.
            if (lstKeyRingItems != null) {
                // Extras are only read, and the first load only started, when the list view is
                // found in the layout.
                lstKeyRingItems.setOnItemClickListener(this.ListItemClickListener);

                // Get the intent data.
                Bundle b = this.getIntent().getExtras();

                // Extract the information passed in to this activity.
                if (b != null) {
                    // Each extra is optional; a missing key leaves its field at the default.
                    if (b.containsKey(this.getString(R.string.jobId))) {
                        jobId = b.getString(this.getString(R.string.jobId));
                    }

                    if (b.containsKey(this.getString(R.string.askForSkipReason)))
                        askForSkipReason = b.getBoolean(this.getString(R.string.askForSkipReason));

                    // UUID.fromString throws on a malformed id, which lands in the catch below and
                    // skips the rest of setup, including the filter watcher and the action bar.
                    if (b.containsKey(this.getString(R.string.jobLocationId)))
                        oJobSite = cSite.Load(UUID.fromString(b.getString(this.getString(R.string.jobLocationId))), this);
                }

                // Configure the background worker to load keyrings.
                this.StartBackgroundTask(kBKG_LOAD_KEYRINGS, "Loading Keyrings");
            }

            if (grpSealFilter != null) {
                // Starts with the all filter checked, so onFilterButtonClicked passes a null
                // broken flag until another button is chosen.
                grpSealFilter.check(R.id.keyringlist_filter_all);
            }

            // Every edit of the filter text refilters through the same handler as the seal
            // buttons; before the first load finishes the adapter is null and that call returns
            // early.
            txtFilterText.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s) {
                    FrmKeyRingListActivity.this.onFilterButtonClicked(null);
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

            this.mSetupActionBar();
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
            return;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Don't do anything if we're busy.
            if (this.alreadyTapped()) return;

            // Back is allowed unless the skip reason check finds a keyring with a broken seal and
            // an empty SkipReason.
            boolean enableBack = true;

            if (askForSkipReason) {
                for (cKeyRing_SpinnerWrapper loopKeyring : moKeyrings) {
                    if (loopKeyring.SealBroken && TextUtils.isEmpty(loopKeyring.SkipReason)) {
                        enableBack = false;
                        break;
                    }
                }
            }

            if (!enableBack) {
                // The dialog finishes the screen itself once a reason is submitted, or on Cancel
                // leaves the user here.
                showSkipReasonDialog();
            }
            else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onBackPressed()", this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent oResultData) {
        super.onActivityResult(requestCode, resultCode, oResultData);

        // Only successful results are handled.
        if (resultCode == Activity.RESULT_OK) {

            // Handle the relevant activity requests.
            switch (requestCode) {
                // Two result shapes are handled. A sealId extra means the seal was replaced;
                // otherwise a skipReason extra means the keyring was left unreturned. A result
                // with neither changes nothing and does not reload.
                case kACTIVITY_KEYSEALUPDATE: {
                    try {
                        if (oResultData != null && oResultData.getStringExtra(this.getString(R.string.sealId)) != null) {
                            if (this.moSelectedKeyRing != null) {
                                // Replacing the seal clears SealBroken, which stops this keyring
                                // from holding back and up in the skip reason check.
                                this.moSelectedKeyRing.SealId = oResultData.getStringExtra(this.getString(R.string.sealId));
                                this.moSelectedKeyRing.SealBroken = false;
                                this.moSelectedKeyRing.OverriddenModifiedOn = cServerTime.Now(getApplicationContext());

                                // The returned skip reason is stored before logging because
                                // updateKeyUsageLog reads the skipReason field as the comment.
                                if(oResultData.getStringExtra(this.getString(R.string.skipReason)) != null) {
                                    this.skipReason = oResultData.getStringExtra(this.getString(R.string.skipReason));
                                }
                                // Update the keyring usage log to record the returned keyring
                                this.updateKeyUsageLog(this.moSelectedKeyRing, cKeyRingUsage.eKeyNotRequiredEnumerator.KEYRINGRETURNED);

                                // The no-keyrings-required entry is logged but not saved as a
                                // keyring.
                                if (!moSelectedKeyRing.Name.equals(this.getString(R.string.nokeyringsrequired)))
                                    this.moSelectedKeyRing.Save(this.getApplicationContext());

                                // If we started with a job then we need to keep track of all the updates.
                                if (this.jobId != null)
                                    this.moUpdatedKeyrings.add(moSelectedKeyRing);

                                cApplicationData.ShowToast(this, "Keyring Seal Successfully Updated");
                            }

                            // The reload rebuilds the list. With a job, keyrings in
                            // moUpdatedKeyrings drop out, and once the list is empty
                            // BackgroundTaskResult finishes the screen with RESULT_OK.
                            this.StartBackgroundTask(kBKG_LOAD_KEYRINGS, "Loading Keyrings");
                        } else {
                            // On this path only the usage log and the tracking list change; the
                            // keyring itself is not saved.
                            if (oResultData != null && oResultData.getStringExtra(this.getString(R.string.skipReason)) != null) {
                                if (this.moSelectedKeyRing != null) {
                                    this.skipReason = oResultData.getStringExtra(this.getString(R.string.skipReason));
                                    // Update the keyring usage log to include this skip
                                    this.updateKeyUsageLog(this.moSelectedKeyRing, cKeyRingUsage.eKeyNotRequiredEnumerator.KEYRINGNOTRETURNED);

                                    // If we started with a job then we need to keep track of all the updates.
                                    if (this.jobId != null)
                                        this.moUpdatedKeyrings.add(moSelectedKeyRing);

                                    cApplicationData.ShowToast(this, "Keyring Skip Comment Successfully Added");
                                }

                                this.StartBackgroundTask(kBKG_LOAD_KEYRINGS, "Loading Keyrings");
                            }
                        }
                    } catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, e);
                        return;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            getMenuInflater().inflate(R.menu.frm_keyringlist, menu);
            return true;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, e);
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            return super.onPrepareOptionsMenu(menu);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            if (item.getItemId() == android.R.id.home) {
                // Up follows the same rule as onBackPressed but without the busy check. When held,
                // the dialog opens and the call falls through to the superclass handler below.
                boolean enableBack = true;

                if (askForSkipReason) {
                    for (cKeyRing_SpinnerWrapper loopKeyring : moKeyrings) {
                        if (loopKeyring.SealBroken && TextUtils.isEmpty(loopKeyring.SkipReason)) {
                            enableBack = false;
                            break;
                        }
                    }
                }

                if (enableBack) {
                    super.onBackPressed();
                    return true;
                }
                else{
                    showSkipReasonDialog();
                }
            }
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, e);
        }

        // Reached for items other than home, for a held home press, and after an exception.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for one reason covering every broken seal. Submitting it logs each broken keyring as
     * not returned and closes the screen with RESULT_CANCELED.
     */
    private void showSkipReasonDialog() {
        // Get the skip Reason for the key log
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setPadding(80, 50, 80, 50);
        edittext.setHint(R.string.enter_reason);
        d.setMessage(R.string.skip_seals_update_message);
        d.setTitle(R.string.skip_reason_required);

        d.setView(edittext);

        d.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The reason is kept in the shared skipReason field so updateKeyUsageLog writes it
                // into each copied log entry.
                skipReason = edittext.getText().toString();

                if(TextUtils.isEmpty(skipReason)) {
                    // An empty reason opens a fresh dialog, so Submit cannot close the screen
                    // without text; only Cancel leaves the question unanswered.
                    showSkipReasonDialog();
                }
                else {
                    Iterator itr = moKeyrings.iterator();
                    while (itr.hasNext()) {
                        cKeyRing_SpinnerWrapper loopKeyring = (cKeyRing_SpinnerWrapper) itr.next();

                        if (loopKeyring.SealBroken) {
                            // Every keyring with a broken seal is logged here, including those
                            // that already carry a SkipReason.
                            updateKeyUsageLog(loopKeyring, cKeyRingUsage.eKeyNotRequiredEnumerator.KEYRINGNOTRETURNED);
                        }
                    }
                    // The screen closes with RESULT_CANCELED after the skips are logged, unlike
                    // the RESULT_OK used when the list empties.
                    setResult(Activity.RESULT_CANCELED);

                    finish();
                }
            }
        });

        d.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        d.show();
    }

    /**
     * Records keyring usage for the current job. If the usage log query finds an entry for this
     * keyring and job, the first row is copied into a new entry with a fresh id, the current
     * server time, skipReason as its comment and the given flag, so the earlier entry is left as
     * it was. Otherwise a new active entry is saved for the keyring. Any exception ends the method
     * quietly, and an opened cursor is closed in every case.
     */
    private void updateKeyUsageLog(cKeyRing_SpinnerWrapper keyring, cKeyRingUsage.eKeyNotRequiredEnumerator keyNotRequired){
        Cursor oCursor = null;

        try {
            ArrayList<String> params = new ArrayList<String>();
            // Query parameters in order: the keyring id, then the job id, or an empty string when
            // there is no job.
            params.add(keyring.getKeyRingId().toString());

            if(this.jobId != null)
                params.add(this.jobId);
            else
                params.add("");

            String[] stringParameters;

            stringParameters = params.toArray(new String[params.size()]);

            // If this keyring is already used for this job then log a new entry with the keynotrequired attribute.
            cDatabaseManager mgr = cDatabaseManager.getInstance();
            // A null or empty cursor falls to the branch that builds a new entry.
            oCursor = mgr.query("query_keyring_usage_log", null, null, stringParameters, null, this.getApplicationContext());

            // Make sure we got results.
            if ((oCursor != null) && (oCursor.getCount() > 0)) {
                // Only the first matching row is copied, however many come back.
                oCursor.moveToFirst();

                cKeyRingUsage keyUsage = new cKeyRingUsage(oCursor);
                keyUsage.setKeyRingUsageId(UUID.randomUUID());
                keyUsage.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                keyUsage.Comment = this.skipReason;
                keyUsage.KeyNotRequired = keyNotRequired;
                keyUsage.Save(getApplicationContext());
            }
            else{

                // This keyring hasn't been updated yet so update the log.
                cKeyRingUsage keyUsage = new cKeyRingUsage();
                if(keyring.Name.equals(this.getString(R.string.nokeyringsrequired))) {
                    keyUsage.KeyNotRequired = cKeyRingUsage.eKeyNotRequiredEnumerator.KEYRINGNOTUSED;
                }
                else{
                    keyUsage.KeyRingId = keyring.getKeyRingId();
                    keyUsage.KeyNotRequired = keyNotRequired;
                    keyUsage.Statecode = cKeyRingUsage.eStatecodeEnumerator.ACTIVE;
                    keyUsage.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                    keyUsage.Save(getApplicationContext());
                }
            }


        }
        catch (Exception e) {
            return;
        }
        finally {
            // Make sure we close the cursor.
            if (oCursor != null)
                oCursor.close();
        }
    }

    /**
     * This method sets up the actionbar with the title and the up button.
     * The subtitle shows the job site, or the selected location when there is no job site.
     * @throws Exception
     */
    private void mSetupActionBar() throws Exception
    {
        oActionBar = getSupportActionBar();

        // Make sure we enable the up button.
        oActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(true);

        oActionBar.setTitle(TITLE);

        cSite selectedLocation = getApplicationData().getCurrentAuditSession(this.getApplicationContext()).getSelectedLocation(this.getApplicationContext());
        // The subtitle prefers the job site; when there is neither a job site nor a selected
        // location, no subtitle is set.
        if (oJobSite != null)
            oActionBar.setSubtitle(oJobSite.Name);
        else if (selectedLocation != null)
            oActionBar.setSubtitle(selectedLocation.Name);
    }

    /**
     * Gets the list of internal paths from the parent location to the furthest-removed parent.
     * This is used to grab the internalpath for all parents as well
     * as the current internalpath and use these paths to retrieve keyrings.
     * @param oContext The current application context.
     * @param oLocationId The starting location id.
     * @return The parent internal paths, outermost parent first.
     * @throws Exception
     */
    private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception
    {
        ArrayList<String> oPaths = new ArrayList<String>();

        // If the locationid is null then we won't return anything.
        if (oLocationId == null) return oPaths;

        cLocation oLocation = cLocation.Load(oLocationId, oContext);
        if (oLocation == null) return oPaths;

        // Climbs through each Parent until a location has no parent, its parent is the empty UUID,
        // or a load returns null; the starting location's own path is never added.
        while (oLocation != null && oLocation.Parent != null && !oLocation.Parent.equals(aDatabaseTable.kEMPTY_UUID))
        {
            oLocation = cLocation.Load(oLocation.Parent, oContext);

            if (oLocation != null)
            {
                // Inserting at index 0 puts the outermost parent first: for C under B under A,
                // starting at C gives [A path, B path].
                oPaths.add(0, oLocation.Internalpath);
            }
        }
        return oPaths;
    }

    /**
     * Method called when a background process updates us and we need to update
     * the user interface with activity indicators and the like.
     */
    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strTitle) {
        // The overlay is shown while a background task locks the screen and hidden otherwise; the
        // title text is set in both cases.
        LinearLayout oLayout = (LinearLayout)findViewById(R.id.activity_indicator);
        TextView oTitle = (TextView)findViewById(R.id.progressTitle);
        oTitle.setText(strTitle);

        if (blnLock)
            oLayout.setVisibility(View.VISIBLE);
        else
            oLayout.setVisibility(View.GONE);
    }

    /**
     * This is called from the background task to do the work for the given action
     * and return whether it succeeded.
     */
    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {
        // Handles kBKG_LOAD_KEYRINGS and passes other actions to the superclass. The adapter is
        // only built here; BackgroundTaskResult attaches it.
        try {
            switch (intAction)
            {
                case kBKG_LOAD_KEYRINGS:
                {
                    // Clear the local keyring list.
                    moKeyrings.clear();

                    // Load the keyrings for the job or for the selected location.

                    if(jobId == null)
                        getKeyringsForSelectedLocation();
                    else
                        getKeyringsForSelectedJob();


                    // Build the adapter for the loaded keyrings.
                    marrKeyRingListArrayAdapter = new cKeyRingsListArrayAdapter(this, moKeyrings);

                    // Both loaders catch their own exceptions, so a failed query still returns
                    // true with a shorter or empty list.
                    return true;
                }
            }
        }
        catch (Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork()", this, e);
            return false;
        }

        return super.BackgroundTaskDoWork(intAction, oAsyncTask);
    }

    /**
     * Loads the keyrings used by the job. When more than one row comes back, reading starts at the
     * second row; a single row is read as is. Each row is compared with moUpdatedKeyrings, and a
     * match drops it, so keyrings handled in this visit stay hidden after a reload. With no
     * updates yet the inner check never runs, and every row read is kept.
     */
    private void getKeyringsForSelectedJob() {
        Cursor oCursor = null;

        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(jobId);
            String[] stringParameters;

            stringParameters = params.toArray(new String[params.size()]);

            // Get the cursor for the keyrings used by this job.
            cDatabaseManager mgr = cDatabaseManager.getInstance();
            oCursor = mgr.query("query_used_key_ring_item", null, null, stringParameters, null, this.getApplicationContext());

            // Make sure we got results.
            if ((oCursor == null) || (oCursor.getCount() < 1)) {
               return;
            }

            cKeyRing_SpinnerWrapper item;
            oCursor.moveToFirst();

            if(oCursor.getCount() > 1)
                oCursor.moveToNext();

            while(!oCursor.isAfterLast()) {
                item = new cKeyRing_SpinnerWrapper(oCursor);

            // If this is the tester keyring.
            // Or the keyring is in the list of updated keyrings.
            // Then don't add it to the list.

                Iterator itr = moUpdatedKeyrings.iterator();
                boolean add = true;

                while (itr.hasNext())
                {
                    cKeyRing_SpinnerWrapper loopItem = (cKeyRing_SpinnerWrapper)itr.next();
                    if (item.Name.equals(this.getString(R.string.nokeyringsrequired)) ||  (loopItem.getKeyRingId().equals(item.getKeyRingId()))) {
                       add = false;
                       break;
                    }
                }

                if(add)
                    moKeyrings.add(item);

                oCursor.moveToNext();
            }
        }
        catch (Exception e) {
            return;
        }
        finally {
            // Make sure we close the cursor.
            if (oCursor != null)
                oCursor.close();
        }

    }

    /**
     * Loads the keyrings for the user and for the site's path plus each parent path, using the job
     * site or else the session's selected location. Rows are read only when at least two come
     * back, starting at the second, so a one-row result leaves the list empty.
     */
    private void getKeyringsForSelectedLocation() {
        Cursor oCursor = null;

        try {
            cSite oSite = oJobSite;

            if(oSite == null)
                oSite = getApplicationData().getCurrentAuditSession(this.getApplicationContext()).getSelectedLocation(this.getApplicationContext());

            // Query by the user and the internalpaths of this site and all its parents.
            ArrayList<String> params = new ArrayList<String>();

            // Parameter order: the user id, the site's internal path, then parent paths outermost
            // first; without a site only the user id is passed.
            params.add(getApplicationData().getUserId().toString());

            if (oSite != null)
            {
                params.add(oSite.Internalpath);

                ArrayList<String> siteParents = mGetSiteParentInternalPaths(this.getApplicationContext(), oSite.getLocationid());
                if (siteParents != null && siteParents.size() > 0)
                {
                    params.addAll(siteParents);
                }
            }

            String[] stringParameters;

            stringParameters = params.toArray(new String[params.size()]);

            // Get the cursor for the keyring entries.
            cDatabaseManager mgr = cDatabaseManager.getInstance();
            oCursor = mgr.query("query_key_ring_items", null, null, stringParameters, null, this.getApplicationContext());

            // Make sure we got results.
            if ((oCursor != null) && oCursor.getCount() > 1) {

                cKeyRing_SpinnerWrapper item;

                oCursor.moveToFirst();

                oCursor.moveToNext();

                while(!oCursor.isAfterLast()) {
                    item = new cKeyRing_SpinnerWrapper(oCursor);
                    moKeyrings.add(item);
                    oCursor.moveToNext();
                }
            }
        }
        catch (Exception e) {
            return;
        }
        finally {
            // Make sure we close the cursor.
            if (oCursor != null)
                oCursor.close();
        }

    }

    @Override
    public void BackgroundTaskResult(int intAction, boolean blnResult, boolean blnCancelled) {
        try
        {
                // Handle the background requests.
                switch (intAction) {
                    case kBKG_LOAD_KEYRINGS: {
                        if (blnResult) {
                            // A new adapter replaces the old one on every load, so its listener is
                            // set again each time.
                            lstKeyRingItems.setAdapter(marrKeyRingListArrayAdapter);

                            marrKeyRingListArrayAdapter.setListener(new cKeyRingsListArrayAdapter.cKeyRingsListArrayAdapterListener() {
                                @Override
                                public void onItemDisclosure(int index) {
                                    cKeyRing_SpinnerWrapper keyRing = marrKeyRingListArrayAdapter.getItem(index);

                                    if (keyRing != null) {
                                    // Display the key ring items list for this item.
                                        FrmKeyRingListActivity.this.moSelectedKeyRing = keyRing;

                                        Intent oActivity = new Intent(getApplicationContext(), FrmKeyItemListActivity.class);
                                        // Here the keyring id is passed as its string form.
                                        oActivity.putExtra(getString(R.string.KeyRing), keyRing.getKeyRingId().toString());
                                        oActivity.putExtra(getString(R.string.KeyRingName), keyRing.Name);
                                        oActivity.putExtra(FrmKeyRingListActivity.this.getString(R.string.askForSkipReason), askForSkipReason);
                                        startActivityForResult(oActivity, kACTIVITY_VIEWITEMS);
                                    }
                                }

                                @Override
                                public void onShowImage(String urlString) {
                                    // Opens the image URL in any app that handles ACTION_VIEW;
                                    // when no such app exists the exception is logged and nothing
                                    // else happens.
                                    Intent oShowImageActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                                    try {
                                        startActivity(oShowImageActivity);
                                    } catch (ActivityNotFoundException e) {
                                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onShowImage", FrmKeyRingListActivity.this, e);
                                    }
                                }
                            });

                            if(grpSealFilter != null) {
                                // Replaying a click on the checked seal filter button lets its
                                // click handling run against the new adapter, so the chosen filter
                                // still applies after a reload.
                                Button active = (Button) findViewById(grpSealFilter.getCheckedRadioButtonId());

                                if (active != null) {
                                    active.performClick();
                                }
                            }

                            //we don't have to be there if there are no keyrings
                            if(moKeyrings.size() <= 0) {
                                // An empty list closes the screen with RESULT_OK, whether every
                                // job keyring has been updated or the query returned nothing.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                        else {
                            // On failure the previous adapter, if any, stays in place.
                            cApplicationData.ShowToast(this, "Error loading keyrings");
                        }
                    }
                    break;

                    default: {
                        super.BackgroundTaskResult(intAction, blnResult, blnCancelled);
                    }
                }
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult()", this, e);
        }
    }

    /**
     * Tapping a row stores it in moSelectedKeyRing and opens the seal update screen, whose result
     * is handled under kACTIVITY_KEYSEALUPDATE.
     */
    private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(final AdapterView<?> oParent, View oView, final int intPosition, long lngId) {
            try {
                cKeyRing_SpinnerWrapper keyRing = (cKeyRing_SpinnerWrapper) oParent.getItemAtPosition(intPosition);

                if (keyRing != null) {
                    FrmKeyRingListActivity.this.moSelectedKeyRing = keyRing;
                    // Display the view key seal activity.

                    Intent oActivity = new Intent(getApplicationContext(), frmUpdateKeySealActivity.class);

                    // Unlike the disclosure path, the id is put as the value getKeyRingId returns
                    // rather than its string form.
                    oActivity.putExtra(getString(R.string.KeyRing), keyRing.getKeyRingId());
                    oActivity.putExtra(getString(R.string.KeyRingName), keyRing.Name);
                    oActivity.putExtra(FrmKeyRingListActivity.this.getString(R.string.askForSkipReason), askForSkipReason);

                    startActivityForResult(oActivity, kACTIVITY_KEYSEALUPDATE);
                }
            }
            catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ListItemClickListener", FrmKeyRingListActivity.this, e);
            }
        }
    };

    /**
     * Applies the seal buttons and the text box to the adapter. Any checked id other than broken
     * or unbroken, the all button included, leaves broken null, and empty text leaves query null.
     * The adapter returns the match count, so three matches set the title to Keyrings (3 found).
     */
    public void onFilterButtonClicked(View view){
        int id = grpSealFilter.getCheckedRadioButtonId();
        Boolean broken = null;

        switch(id){
            case R.id.keyringlist_filter_broken:
                broken = true;
                break;

            case R.id.keyringlist_filter_unbroken:
                broken = false;
                break;
        }
        String query = null;

        if(txtFilterText.getText().length() > 0){
            query = txtFilterText.getText().toString();
        }

        // Before the first load there is no adapter, so the title keeps its previous text.
        if (marrKeyRingListArrayAdapter == null)
            return;

        int count = marrKeyRingListArrayAdapter.filter(broken, query);

        // Update the list title so that it displays the filtered results.
        String strTitle = TITLE + " (" + count + " found)";
        this.oActionBar.setTitle(strTitle);
    }
}
