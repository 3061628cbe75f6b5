/*
 * A settings tab that registers the device with a client code or releases an existing
 * registration. onResume and each button press ask cAccountAuthenticator whether the device is
 * registered. That answer chooses which background task the single button starts and drives
 * mUpdateRegistrationControls, which swaps the status text, button label and client code
 * visibility. cRegister_AsyncTask authenticates the code through cGatewayWebclient, registers the
 * account on success and finishes the activity, while cUnregister_AsyncTask removes the
 * registration. Both tasks show the activity's progress indicator in onPreExecute and hide it in
 * onPostExecute's finally block, and outcomes are shown as toasts or in the error label.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.FileNotFoundException;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cAccountAuthenticator;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cGatewayWebclient;

/**
 * Fragment for new device registration and releasing registration.
 */
public class cRegistrationTabFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "cRegistrationFragment";
	// UI Controls
	private TextView lblStatus;
	private TextView lblError;
	private TextView lblValidateClientCode;
	private EditText txtClientCode;
	private Button btnRegister;
	// Variables
	private cGatewayWebclient moGateway;
	public String ClientCode;
	public boolean IsRegistered;

	/**
	 * Called when the Fragment view is created.
	 * Inflates the layout and binds the controls.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// If inflation or binding throws, the exception is logged and null is returned, so the
		// fragment has no view.
		try {
			// Load Activity Variables
			View vwRoot = inflater.inflate(R.layout.tab_settings_registration, container, false);
			lblError = vwRoot.findViewById(R.id.registrationtab_lblError);
			lblStatus = vwRoot.findViewById(R.id.registrationtab_lblStatus);
			lblValidateClientCode = vwRoot.findViewById(R.id.registrationtab_lblValidateClientCode);
			txtClientCode = vwRoot.findViewById(R.id.registrationtab_txtClientCode);
			btnRegister = vwRoot.findViewById(R.id.registrationtab_btnRegister);
			btnRegister.setOnClickListener(this);
			return vwRoot;
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView", getActivity(), ex);
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Runs on every return to the tab, so stale error text is cleared and the controls
			// match the account state as it is now.
			mHideErrorView();
			mUpdateRegistrationControls(cAccountAuthenticator.CheckIsRegistered(getActivity()));
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", getActivity(), ex);
		}
	}

	/**
	 * Click handlers for user interaction
	 */
	@Override
	public void onClick(View oView) {
		try {
			// Clears the previous error first so only messages from this press remain.
			mHideErrorView();
			if (oView == btnRegister) {
				// The current registration state, not the button label, decides the action: when
				// registered, the press unregisters.
				if (cAccountAuthenticator.CheckIsRegistered(getActivity())) { // unauthenticate
					cUnregister_AsyncTask mTask = new cUnregister_AsyncTask();
					mTask.execute();
				}
				else { // authenticate
					// An empty code is rejected locally with an error message, and no task starts.
					if (txtClientCode.getText().length() == 0) {
						mShowErrorView(getString(R.string.frmsettings_error_sitecode));
					}
					else {
						// hide soft keyboard
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// getCurrentFocus is null when no view has focus, and then there is no
						// window token to hide the keyboard from.
						if (getActivity().getCurrentFocus() != null) {
							imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						// start async task
						String strClientCode = txtClientCode.getText().toString();
						cRegister_AsyncTask mTask = new cRegister_AsyncTask();
						mTask.execute(strClientCode);
					}
				}
			}

		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onClick", getActivity(), ex);
		}
	}

	/**
	 * Update the UI to reflect the registration status.
	 *
	 * @param blnIsRegistered true when registered, otherwise false.
	 */
	private void mUpdateRegistrationControls(boolean blnIsRegistered) {
		// When registered, the client code field and its validation label become INVISIBLE rather
		// than GONE, so the layout keeps their space.
		if (blnIsRegistered) {
			lblStatus.setText(getString(R.string.sync_registered));
			btnRegister.setText(getString(R.string.settings_unregister_button));
			txtClientCode.setVisibility(View.INVISIBLE);
			lblValidateClientCode.setVisibility(View.INVISIBLE);
		}
		else {
			lblStatus.setText(getString(R.string.sync_unregistered));
			btnRegister.setText(getString(R.string.settings_register_button));
			txtClientCode.setVisibility(View.VISIBLE);
			lblValidateClientCode.setVisibility(View.VISIBLE);
		}
	}

	private void mShowErrorView(String strMessage) {
		lblError.setText(strMessage);
		lblError.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE removes the error label from the layout entirely, unlike the INVISIBLE used for the
	 * client code controls.
	 */
	private void mHideErrorView() {
		lblError.setText("");
		lblError.setVisibility(View.GONE);
	}

	/**
	 * Unregisters the device from the gateway and accounts.
	 */
	private class cUnregister_AsyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Found in the activity's layout, not the fragment's, and kept in a field so onPostExecute
		 * can hide it.
		 */
		private LinearLayout oActivityIndicator = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// display the activity indicator
			oActivityIndicator = (LinearLayout) getActivity().findViewById(R.id.activity_indicator);

			TextView tvProgressTitle = (TextView) getActivity().findViewById(R.id.progressTitle);
			tvProgressTitle.setText("Unregistering");
			oActivityIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... arrVoid) {

			// An exception from Unregister becomes false, so onPostExecute restores the registered
			// controls and shows the failure toast.
			try {
				// Unregister account
				cAccountAuthenticator.Unregister(getActivity().getApplicationContext());
				return true;
			}
			catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cUnregister_AsyncTask.doInBackground", getActivity(), ex);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean blnVerified) {
			try {
				// On success, the controls switch to the unregistered state and the client code
				// field is shown again.
				if (blnVerified) {
					mUpdateRegistrationControls(false);
					cApplicationData.ShowToast(getActivity(), R.string.settings_unregister_done_title);
				}
				else {
					mUpdateRegistrationControls(true);
					cApplicationData.ShowToast(getActivity(), R.string.frmsettings_unregisterfailed);
				}
			}
			catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cUnregister_AsyncTask.onPostExecute", getActivity(), ex);
			}
			finally
			{
				// Hide the activity indicator
				if (oActivityIndicator != null)
				{
					oActivityIndicator.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Registers this device based on the client code against the gateway and adds the account.
	 */
	private class cRegister_AsyncTask extends AsyncTask<String, Void, Boolean> {
		private LinearLayout oActivityIndicator = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// display the activity indicator
			oActivityIndicator = (LinearLayout) getActivity().findViewById(R.id.activity_indicator);

			TextView tvProgressTitle = (TextView) getActivity().findViewById(R.id.progressTitle);
			tvProgressTitle.setText("Performing Registration");
			oActivityIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... arrSiteCodes) {
			try {
				// Only the first code is used. A missing or empty argument array reports failure
				// without contacting the gateway.
				if (arrSiteCodes != null && arrSiteCodes.length > 0) {
					// Request authentication with the Gateway
					moGateway = new cGatewayWebclient();
					// On success, the account is registered with the customer name and site code
					// held by the gateway, not with the typed text.
					boolean blnVerified = moGateway.Authenticate(arrSiteCodes[0], getActivity().getApplicationContext());
					if (blnVerified) {
						// Register the new account
						cAccountAuthenticator.Register(getActivity().getApplicationContext(), moGateway.CustomerName(), moGateway.SiteCode());
					}
					// True only if authentication succeeded and Register did not throw, since an
					// exception there is caught below and returns false.
					return blnVerified;
				}
				else {
					return false;
				}
			}
			catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cRegister_AsyncTask.doInBackground", getActivity(), ex);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean blnVerified) {
			try {
				// Success finishes the whole host activity, not just this tab.
				if (blnVerified) {
					mUpdateRegistrationControls(true);
					cApplicationData.ShowToast(getActivity(), R.string.settings_first_time_sync_message);
					// Close the activity as an account has been registered
					getActivity().finish();
				}
				else {
					mUpdateRegistrationControls(false);
					// Messages are chosen in order. A FileNotFoundException from the gateway
					// counts as an invalid code and is shown as both a toast and the label;
					// otherwise the gateway's own error text goes to the label; otherwise a
					// generic invalid-code message is used.
					if (moGateway.ErrorException() != null && moGateway.ErrorException() instanceof FileNotFoundException) {
						cApplicationData.ShowToast(getActivity(), R.string.error_invalid_registration_code);
						mShowErrorView(getActivity().getString(R.string.error_invalid_registration_code));
					}
					else if (moGateway != null && moGateway.Error() != null) {
						mShowErrorView(moGateway.Error());
					}
					else
					{
						cApplicationData.ShowToast(getActivity(), R.string.error_invalid_registration_code);
						mShowErrorView(getActivity().getString(R.string.error_invalid_registration_code));
					}
				}
			}
			catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cRegister_AsyncTask.onPostExecute", getActivity(), ex);
				// If choosing or showing the message throws, the label falls back to the plain
				// text "Error".
				mShowErrorView("Error");
			}
			finally
			{
				// Hide the activity indicator
				if (oActivityIndicator != null)
				{
					// Hidden in finally so the indicator goes away even when the result handling
					// throws.
					oActivityIndicator.setVisibility(View.GONE);
				}
			}
		}
	}
}
