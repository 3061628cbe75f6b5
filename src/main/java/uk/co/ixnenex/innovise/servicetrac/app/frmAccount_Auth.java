/*
 * Collects a site code, checks it with the gateway on a background task and registers an account
 * when it authenticates. A save click disables the button and starts the task; the background step
 * authenticates and registers, then the post-execute step either hands the account name and type
 * back and finishes, or shows the gateway's error text. Either way the button is enabled again.
 * The gateway client is kept in a field so the post-execute step can read the customer name and
 * error set in the background step.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cAccountAuthenticator;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cGatewayWebclient;

public class frmAccount_Auth extends AccountAuthenticatorActivity {

    private static final String TAG = "frmLogin";

    private TextView lblError;
    private TextView lblStatus;
    private Button btnSave;
    private EditText txtSiteCode;

    /**
     * Created only in the background step, and only when a site code was passed, so it can still
     * be null when onPostExecute reads it.
     */
    private cGatewayWebclient moGateway;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_acc_auth);
            lblError = (TextView) findViewById(R.id.accountauth_lblError);
            txtSiteCode = (EditText) findViewById(R.id.accountauth_txtSiteCode);
            btnSave = (Button) findViewById(R.id.accountauth_btnSave);
            lblStatus = (TextView) findViewById(R.id.accountauth_lblStatus);

            // A restored site code means one was entered before recreation; the status text
            // keeps the layout's value.
            if (savedInstanceState!=null && savedInstanceState.containsKey("txtSiteCode")) {
                txtSiteCode.setText(savedInstanceState.getString("txtSiteCode"));
            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
        }
    }


    @Override
    /**
     * FC: onSaveInstanceState
     * Desc: Overidden to keep the entered site code
     * @param savedInstanceState
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The key must match the one onCreate checks when restoring the field.
        savedInstanceState.putString("txtSiteCode", txtSiteCode.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    public void btnSave_onClick(View oView) {
        String strSitecode;
        try {
            // Only an empty field is rejected here; a code of spaces alone still goes to the
            // gateway.
            if (txtSiteCode.getText().length()==0) {
                lblError.setText("Site Code is required");
            } else {
                strSitecode = txtSiteCode.getText().toString();
                // Disabled so a second click can't start another check while one is running; the
                // finally block in onPostExecute turns it back on.
                btnSave.setEnabled(false);
                new cValidateSiteCode_AsyncTask().execute(strSitecode);
            }
        } catch (Exception ex) {
            lblError.setText("Error account not added.");
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnSave_onClick", this, ex);
        }
    }

    private class cValidateSiteCode_AsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... arrSiteCodes) {
            try {
                if (arrSiteCodes!=null && arrSiteCodes.length>0) {
                    moGateway = new cGatewayWebclient();
                    // Runs on the background thread, since the check goes through the gateway web
                    // client.
                    boolean blnAuthenticated = moGateway.Authenticate(arrSiteCodes[0], getApplicationContext());
                    if (blnAuthenticated) {
                        //Register account with the system
                        cAccountAuthenticator.Register(getApplicationContext(), moGateway.CustomerName(), moGateway.SiteCode());
                    }
                    // If Register throws, the catch below returns false even though authentication
                    // passed, so the user sees an error.
                    return blnAuthenticated;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cValidateSiteCode_AsyncTask.doInBackground", getApplicationContext(), ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean blnVerified) {
            try {
                if (blnVerified) {
                    Intent intent = new Intent();
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, moGateway.CustomerName());
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.ACCOUNT_TYPE_GATEWAY));

                    // Passes the account name and type bundle to the account manager flow that
                    // started this activity, before the result is set and the activity closes.
                    setAccountAuthenticatorResult(intent.getExtras());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Uses the generic message when the gateway was never created or reported no
                    // error text.
                    if (moGateway!=null && moGateway.Error()!=null) {
                        lblError.setText(moGateway.Error());
                    } else {
                        lblError.setText("Error account not added.");
                    }
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cValidateSiteCode_AsyncTask.onPostExecute", getApplicationContext(), ex);
                lblError.setText("Error.");
            } finally {
                btnSave.setEnabled(true);
            }
        }
    }
}
