/*
 * Implements the account authenticator for the gateway account type, together with static helpers
 * that register and unregister that account. addAccount allows only one account of the type. The
 * account password is what getAuthToken sends to cGatewayWebclient.Authenticate and what
 * CheckIsRegistered_DatabaseReady uses as the database name. Register creates the account and sets
 * up sync for the content authority, while Unregister clears preferences, cancels and disables
 * sync, removes the accounts and deletes the database. When no credentials exist, the login screen
 * frmAccount_Auth is returned as an intent for the account manager to launch.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.frmAccount_Auth;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cGatewayWebclient;

public class cAccountAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "AccAuthenticator";

    /**
     * Context given by the hosting service, used for resources and AccountManager lookups.
     */
    private Context moContext;

    public cAccountAuthenticator(Context oContext) {
        super(oContext);
        this.moContext = oContext;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse oResponse,
                             String strAccountType,
                             String strAuthTokenType,
                             String[] strRequiredFeatures,
                             Bundle oOptions) throws NetworkErrorException {

        // Returns one of three bundles: an error for a foreign account type, an error when an
        // account of this type already exists, or an intent that opens frmAccount_Auth to create
        // one.
        try {

            // Case-insensitive match against the configured gateway account type.
            if (!strAccountType.equalsIgnoreCase(moContext.getString(R.string.ACCOUNT_TYPE_GATEWAY))){
                Bundle oResult = new Bundle();
                oResult.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid AccountType");
                return oResult;
            }

            final AccountManager oAM = AccountManager.get(moContext);
            Account[] accounts  = oAM.getAccountsByType(strAccountType);
            if ((accounts != null) && (accounts.length > 0)) {
                try {
                    // The toast is posted to the main looper so it shows on the UI thread
                    // whichever thread calls addAccount; a failure to post is ignored and the
                    // error bundle is still returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            cApplicationData.ShowToast(moContext, R.string.one_account_allowed);
                        }
                    });
                }catch (Exception ex){}
                Bundle oResult = new Bundle();
                oResult.putString(AccountManager.KEY_ERROR_MESSAGE, "Account already exists");
                return oResult;
            } else {
                final Intent oIntent = new Intent(moContext, frmAccount_Auth.class);
                // The response is handed to the login activity so it can report the outcome back
                // to the account manager.
                oIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                        oResponse);
                Bundle oResult = new Bundle();
                oResult.putParcelable(AccountManager.KEY_INTENT, oIntent);
                return oResult;
            }
        }catch(Exception ex){
            // The message falls back to the localized message and then to fixed text, so the error
            // value is never null.
            String strErrorMessage = ex.getMessage() != null ? ex.getMessage() : ( ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "addAccount ERROR");
            Bundle oResult = new Bundle();
            oResult.putString(AccountManager.KEY_ERROR_MESSAGE,strErrorMessage);
            return oResult;
        }
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse arg0, Account arg1, Bundle arg2) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse arg0, String arg1) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse oResponse,
                               Account oAccount, String strAuthTokenType, Bundle oLoginOptions)
            throws NetworkErrorException {

        /** we only use our gateway as ID auth type */
        if(!strAuthTokenType.equals(moContext.getString(R.string.AUTH_TOKEN_TYPE_URL))){
            Bundle oResult = new Bundle();
            oResult.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return oResult;
        }

        // Requires the URL token type. With a stored password it authenticates against the gateway
        // and returns either the web service URL as the token or the client's error; without a
        // password it returns the login intent.
        AccountManager oAM = AccountManager.get(moContext);

        // The account password is the credential sent to the gateway, not a token cached by
        // AccountManager.
        String oAuthToken = oAM.getPassword(oAccount);
        if (oAuthToken != null) {
            cGatewayWebclient oWebclient = new cGatewayWebclient();
            if (oWebclient.Authenticate(oAuthToken, moContext)) {
                Bundle oAuthResultBundle = new Bundle();
                oAuthResultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, oAccount.name);
                oAuthResultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, moContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
                // The token handed back is the web service URL taken from the client, which
                // matches the URL token type.
                oAuthResultBundle.putString(AccountManager.KEY_AUTHTOKEN, oWebclient.WP7WebServiceURL());
                return oAuthResultBundle;
            }else{
                Bundle oResult = new Bundle();
                oResult.putString(AccountManager.KEY_ERROR_MESSAGE, oWebclient.Error());
                return oResult;
            }
        }
        final Intent oIntent = new Intent(moContext, frmAccount_Auth.class);
        oIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                oResponse);
        Bundle oResult = new Bundle();
        oResult.putParcelable(AccountManager.KEY_INTENT, oIntent);
        return oResult;
    }

    @Override
    public String getAuthTokenLabel(String arg0) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse arg0, Account arg1, String[] arg2) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse arg0, Account arg1, String arg2, Bundle arg3) throws NetworkErrorException {
        return null;
    }

    public static boolean CheckIsRegistered(Context oContext) throws OperationCanceledException, AuthenticatorException, IOException{
        // True when any gateway account exists, whether or not its database does.
        AccountManager oAM = AccountManager.get(oContext);
        Account[] accounts = oAM.getAccountsByType(oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
        return (accounts != null) && (accounts.length > 0);
    }
    public static boolean CheckIsRegistered_DatabaseReady(Context oContext) throws OperationCanceledException, AuthenticatorException, IOException{
        AccountManager oAM = AccountManager.get(oContext);
        Account[] accounts = oAM.getAccountsByType(oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
        // Only the first account is checked, and the result is false when there are no accounts.
        if (accounts != null && accounts.length > 0) {
            //the account password holds the database name
            String oAuthToken = oAM.getPassword(accounts[0]);
            return cDatabaseManager.getInstance().Exists(oAuthToken, oContext);
        }
        return false;
    }
    public static void Register(Context oContext, String strEmail, String strPassword){
        /** put username or email in account */
        String strAccoutUserName = TextUtils.isEmpty(strEmail) ? strPassword : strEmail;
        Account oAccout = new Account(strAccoutUserName, oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
        /** password used by cAccountAuthenticator on next visit to authenticate, this obtains our unique database name */
        AccountManager oAM = AccountManager.get(oContext);
        oAM.addAccountExplicitly(oAccout, strPassword, null);

        // Marks the account syncable for the app's content authority so that the sync framework
        // will run it.
        ContentResolver.setIsSyncable(oAccout, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), 1);

        // These extras are used both to add and to remove the periodic sync; Android identifies a
        // periodic sync by account, authority and extras, so removal matches only a sync added
        // with the same extras.
        Bundle oSyncRequestBundle = new Bundle();
        oSyncRequestBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
        oSyncRequestBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
        oSyncRequestBundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, false);

        /** set enabled (sync prefs between periodic timer and just manual in options menu for example) */
        boolean blnEnabledBG = cSyncAgentSettings.getBgTimerIntervalSecs(oContext) > 0;

        // Automatic sync and periodic sync both depend on a positive background timer interval; an
        // interval of 0 turns both off.
        ContentResolver.setSyncAutomatically(oAccout, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), blnEnabledBG);
        if (blnEnabledBG) {
            /** periodic timer active */
            ContentResolver.addPeriodicSync(
                    oAccout, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC),
                    oSyncRequestBundle,
                    cSyncAgentSettings.getSyncPeriod(oContext));
        } else {
            ContentResolver.removePeriodicSync(oAccout, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), oSyncRequestBundle);
        }

        /** force one sync for first time after registration */
        if (!cSyncAdaptor.getIsSyncRunning()) {
            // A fresh bundle, so the periodic sync extras above keep their false values.
            oSyncRequestBundle = new Bundle();
            /** force instant go ahead */
            oSyncRequestBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            /** try only once */
            oSyncRequestBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
            oSyncRequestBundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);

            ContentResolver.requestSync(oAccout, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), oSyncRequestBundle);
        }
    }
    public static void Unregister(Context oContext) throws Exception {
        /** clear settings */
        cApplicationData.sharedApplicationData(oContext).ClearAllPrefrences(oContext);
        cSyncAgentSettings.ClearAllPrefrences(oContext);
        /** clear account and db */
        AccountManager oAM = AccountManager.get(oContext);
        Account[] oAccts = oAM.getAccountsByType(oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
        if (oAccts != null && oAccts.length > 0) {
            // Every account of the type is handled, not just the first.
            for(Account o: oAccts) {
                ContentResolver.cancelSync(o, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC));
                ContentResolver.setIsSyncable(o, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), 0);
                // removeAccount runs asynchronously and its result is not awaited; the database is
                // deleted right after.
                oAM.removeAccount(o, null, null);
            }
        }
        cDatabaseManager.getInstance().Delete(oContext);
        /** show done */
        cSyncAdaptor.showCloudNotificationFromApp(oContext, true, R.string.settings_unregister_done_title);
    }
}
