package uk.co.ixnenex.innovise.servicetrac.app;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cKeyItemsListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cKey;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyType;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;

/**
 * Lists the keys of one key ring. Started from the key ring list and the key ring spinner with the
 * key ring id (as a String) and name; nothing is handed back.
 */
public class FrmKeyItemListActivity extends aFrmNfcActivity {
    private static final String TAG = "FrmKeyItemListActivity";

    private static final int kBKG_LOAD_KEYS = 100;

    private ListView lstKeyItems;
    private cKeyItemsListArrayAdapter marrKeyItemsListArrayAdapter;
    private ArrayList<cKey> moKeys;
    private String mstrKeyRingId;
    private String mstrKeyRingName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_keyitemlist);

            lstKeyItems = (ListView) findViewById(R.id.keyitemlist_listview);
            moKeys = new ArrayList<cKey>();

            Bundle b = this.getIntent().getExtras();
            if (b != null) {
                mstrKeyRingId = b.getString(this.getString(R.string.KeyRing));
                mstrKeyRingName = b.getString(this.getString(R.string.KeyRingName));
            }

            mSetupActionBar();

            this.StartBackgroundTask(kBKG_LOAD_KEYS, "Loading Keys");
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void mSetupActionBar() {
        ActionBar oActionBar = getSupportActionBar();
        oActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(true);
        oActionBar.setTitle(R.string.frmkeyitemlist_title);
        oActionBar.setSubtitle(mstrKeyRingName);
    }

    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {
        switch (intAction) {
            case kBKG_LOAD_KEYS: {
                Cursor oCursor = null;
                try {
                    moKeys.clear();

                    // The active keys on this key ring, each with its key type for the type label.
                    oCursor = cDatabaseManager.getInstance().query("inno_key", null,
                            "inno_keyringid=? AND statecode=?",
                            new String[]{mstrKeyRingId, cKey.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()},
                            "inno_name", this.getApplicationContext());

                    if (oCursor != null && oCursor.getCount() > 0) {
                        oCursor.moveToFirst();
                        while (!oCursor.isAfterLast()) {
                            cKey oKey = new cKey(oCursor);
                            if (oKey.getKeyTypeId() != null)
                                oKey.setKeyType(cKeyType.Load(oKey.getKeyTypeId(), this.getApplicationContext()));
                            moKeys.add(oKey);
                            oCursor.moveToNext();
                        }
                    }

                    marrKeyItemsListArrayAdapter = new cKeyItemsListArrayAdapter(this, moKeys);
                    return true;
                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork()", this, e);
                    return false;
                } finally {
                    if (oCursor != null)
                        oCursor.close();
                }
            }
        }

        return super.BackgroundTaskDoWork(intAction, oAsyncTask);
    }

    @Override
    public void BackgroundTaskResult(int intAction, boolean blnResult, boolean blnCancelled) {
        try {
            switch (intAction) {
                case kBKG_LOAD_KEYS:
                    if (blnResult) {
                        lstKeyItems.setAdapter(marrKeyItemsListArrayAdapter);
                    } else {
                        cApplicationData.ShowToast(this, "Error loading keys");
                    }
                    break;

                default:
                    super.BackgroundTaskResult(intAction, blnResult, blnCancelled);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult()", this, e);
        }
    }

    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strTitle) {
        LinearLayout oLayout = (LinearLayout) findViewById(R.id.activity_indicator);
        TextView oTitle = (TextView) findViewById(R.id.progressTitle);
        oTitle.setText(strTitle);

        if (blnLock)
            oLayout.setVisibility(View.VISIBLE);
        else
            oLayout.setVisibility(View.GONE);
    }
}
