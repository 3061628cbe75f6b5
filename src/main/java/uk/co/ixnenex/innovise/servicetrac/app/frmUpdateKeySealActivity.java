/*
 * A form that hands a key ring's seal entry back to the activity that started it, without writing
 * anything itself. The caller passes the key ring name, shown as the subtitle, and the
 * askForSkipReason flag as extras under keys taken from string resources. Done trims the fields,
 * needs at least one to be non-empty, and puts each non-empty value into the result intent. Back
 * or Up returns RESULT_CANCELED with no data.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * Takes a key ring's new seal number, or (when the caller asks for skip reasons) the reason for not
 * updating the seal. Done returns RESULT_OK with the string extras sealId and/or skipReason, which
 * FrmKeyRingListActivity saves; back returns RESULT_CANCELED.
 */
public class frmUpdateKeySealActivity extends aFrmNfcActivity {
    private static final String TAG = "frmUpdateKeySealActivity";

    private EditText txtSealId;
    private EditText txtSkipReason;
    private String mstrKeyRingName;
    /**
     * Stays false when the extras or the flag are missing, which keeps the skip reason field and
     * its label hidden.
     */
    private boolean askForSkipReason = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A setup failure is only logged; the screen stays open with whatever was set up before
        // it.
        try {
            setContentView(R.layout.activity_updatekeyseal);

            txtSealId = (EditText) findViewById(R.id.updatekeyseal_txtSealId);
            txtSkipReason = (EditText) findViewById(R.id.updatekeyseal_txtSkipReason);

            Bundle b = this.getIntent().getExtras();
            // Without extras the subtitle is null and no skip reason is offered.
            if (b != null) {
                // The extra keys are string resources, so the caller must use the same resources
                // to build its intent.
                mstrKeyRingName = b.getString(this.getString(R.string.KeyRingName));
                askForSkipReason = b.getBoolean(this.getString(R.string.askForSkipReason), false);
            }

            // The skip reason is only offered when the caller asks for one.
            int intSkipVisibility = askForSkipReason ? View.VISIBLE : View.GONE;
            txtSkipReason.setVisibility(intSkipVisibility);
            ((TextView) findViewById(R.id.updatekeyseal_lblSkipReason)).setVisibility(intSkipVisibility);

            mSetupActionBar();
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.frm_done, menu);
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
            return true;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, e);
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
            return super.onPrepareOptionsMenu(menu);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // The Up arrow behaves like back and returns RESULT_CANCELED.
            if (id == android.R.id.home) {
                onBackPressed();
                return true;
            } else if (id == R.id.action_done) {
                mReturnSealOrSkipReason();
                return true;
            } else if (id == R.id.action_hptask) {
                // There is no return here, so this item also falls through to the super call
                // below.
                gotoHelpdeskHighPriority();
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, e);
        }
        return super.onOptionsItemSelected(item);
    }

    private void mSetupActionBar() {
        ActionBar oActionBar = getSupportActionBar();
        oActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(true);
        oActionBar.setTitle(R.string.frmupdatekeyseal_title);
        oActionBar.setSubtitle(mstrKeyRingName);
    }

    /**
     * A new seal number is returned as sealId; a skip reason, when given, is returned as skipReason.
     * With neither, the screen stays open.
     */
    private void mReturnSealOrSkipReason() {
        String strSealId = txtSealId.getText().toString().trim();
        // When the field is hidden its text is ignored, so only a seal id can finish the screen.
        String strSkipReason = askForSkipReason ? txtSkipReason.getText().toString().trim() : "";

        // Both fields are empty at this point; the toast text depends on whether a skip reason was
        // on offer.
        if (TextUtils.isEmpty(strSealId) && TextUtils.isEmpty(strSkipReason)) {
            cApplicationData.ShowToast(this, askForSkipReason ? R.string.frmupdatekeyseal_error_sealorreason : R.string.frmupdatekeyseal_error_seal);
            return;
        }

        Intent oResult = new Intent();
        // Both extras are set when both fields were filled. An empty value is left out rather than
        // sent as an empty string.
        if (!TextUtils.isEmpty(strSealId))
            oResult.putExtra(getString(R.string.sealId), strSealId);
        if (!TextUtils.isEmpty(strSkipReason))
            oResult.putExtra(getString(R.string.skipReason), strSkipReason);

        // The result is set before finish so that the caller's onActivityResult receives it.
        setResult(Activity.RESULT_OK, oResult);
        finish();
    }
}
