/*
 * Runs an about-and-support page that shows the app version, device ID, last sync time, the
 * current audit session's team, location and start date, and contact links, and offers two
 * actions: uploading the local database and forcing a full sync. An upload runs as a background
 * action that gets an auth token from the first gateway account and sends the database. On a
 * non-empty returned address, it offers to email that address. A forced full sync passes through
 * an open-session check, a warning dialog and a countdown dialog, and only then reaches
 * ForceFullServiceTracSync. The fields mblnShouldFullSync and mlngCountDownStart, and the app-wide
 * initiating mark set through cApplicationData.setIsFfsInitiating, tie those steps to the
 * onSyncStart and onSyncComplete callbacks. The page receives those callbacks only between
 * onResume and onPause.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.sync.cAccountAuthenticator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * Overrides the base activity's hooks for background tasks, sync events and the activity
 * indicator. The sync listener is registered in onResume and removed in onPause, so sync callbacks
 * reach this page only while it is in the foreground.
 */
public class FrmAboutActivity extends aFrmNfcActivity {

    private static final String TAG = "FrmAboutActivity";
    /**
     * True from the moment a forced full sync is requested until a full sync is started by
     * moForceFullSyncRunnable or a sync completion takes the else branch of onSyncComplete.
     * onResume also resets it when the device is registered and no sync is running.
     */
    private boolean mblnShouldFullSync = false;

    /**
     * Last step of the countdown, called from moCountDownRunnable when the remaining time reaches
     * zero. It has three outcomes: a sync is already running, there is no connectivity, or the
     * sync is requested. The first two both hide the progress dialog, re-enable the button and
     * clear the initiating mark, so the user can try again.
     */
    protected void ForceFullServiceTracSync() {

        // Wrapped in runOnUiThread because it shows dialogs and changes the button, whichever
        // thread calls it.
        runOnUiThread(new Runnable() {
            public void run() {

                // A background sync may have started during the ten-second countdown, so this is
                // checked again here rather than only when the button was pressed.
                if (!cSyncAdaptor.getIsSyncRunning()) {

                    if (cHTTPHelper.checkConnectivity(getApplicationContext())) {

                        // The progress dialog is shown before the request and stays up until
                        // onSyncComplete takes its else branch and hides it.
                        mShowFullSyncProgress(true);
                        // The flag is set before the sync is requested and cleared once the full
                        // sync has started or completed. onSyncComplete reads it to decide whether
                        // to queue a second, full sync attempt once a normal sync finishes.
                        mblnShouldFullSync = true;
                        // Same arguments as in moForceFullSyncRunnable, so a retry asks for the
                        // same kind of sync.
                        cSyncAdaptor.StartSyncImmediately(getApplicationContext(), false, true, true);

                        cApplicationData.ShowToast(getApplicationContext(), R.string.app_sync_starting_now);
                    } else {

                        cApplicationData.ShowToast(getApplicationContext(), R.string.error_no_internet_connection);
                        cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
                        mShowFullSyncProgress(false);
                        // Both failure branches restore the button and clear the initiating mark,
                        // because no sync completion will arrive to do it.
                        btnForceFullSync.setEnabled(true);
                        cApplicationData.setIsFfsInitiating(false);
                    }
                } else {
                    cApplicationData.ShowToast(getApplicationContext(), "Background sync kicked in before Force Full Sync could begin. Please try again.");
                    mShowFullSyncProgress(false);
                    btnForceFullSync.setEnabled(true);
                    cApplicationData.setIsFfsInitiating(false);
                }
            }
        });
    }

    /**
     * Normally finds the dialog already built by onCreate and rebuilds it only if it is null. If
     * the dialog is already showing, it returns at once, so the countdown is never started twice.
     * The dialog cannot be cancelled by back press or an outside tap, so its Cancel button is the
     * only way out. Each show resets the message to the full countdown and starts a fresh timer.
     */
    private void mShowFullSyncCountDownAlert() {
        try {
            if (moForceFullSyncCountDownAlert == null) {

                // The dialog takes 90% of the screen width; on a 1080-pixel-wide screen that is
                // (int)(1080 * 0.90) = 972 pixels.
                int measuredWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                moForceFullSyncCountDownAlert = new Dialog(this);
                moForceFullSyncCountDownAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                moForceFullSyncCountDownAlert.setContentView(R.layout.custom_alert_dark);
                moForceFullSyncCountDownAlert.getWindow().setLayout(measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                moForceFullSyncCountDownAlert.setCancelable(false);
                moForceFullSyncCountDownAlert.setCanceledOnTouchOutside(false);
            } else if (moForceFullSyncCountDownAlert.isShowing()) {
                return;
            }

            TextView oLblTitle = (TextView) moForceFullSyncCountDownAlert.findViewById(R.id.customalert_title);
            oLblTitle.setText(getString(R.string.about_full_sync_warning_title));
            oLblTitle.setVisibility(View.VISIBLE);

            TextView oLblMessage = (TextView) moForceFullSyncCountDownAlert.findViewById(R.id.customalert_message);
            // The first message shows the full kFULLSYNC_COUNTDOWN_SECONDS; later ticks of
            // moCountDownRunnable overwrite it with the seconds left.
            oLblMessage.setText(getString(R.string.about_full_sync_timer_alert, kFULLSYNC_COUNTDOWN_SECONDS));

            Button btnCancel = (Button) moForceFullSyncCountDownAlert.findViewById(R.id.customalert_btnnegative);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(getString(R.string.about_full_sync_dialog_cancel));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        moForceFullSyncCountDownAlert.dismiss();

                        //Remove all callbacks
                        moCountDownHandler.removeCallbacks(moCountDownRunnable);
                        // Zeroing the start time also makes any tick already queued return at
                        // once, because moCountDownRunnable exits when the start is zero or less.
                        mlngCountDownStart = 0;
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowFullSyncTimerAlert - Begin clicked", FrmAboutActivity.this, ex);
                    } finally {
                        // Cleared in finally so the initiating mark drops even if dismissing or
                        // removing callbacks throws.
                        cApplicationData.setIsFfsInitiating(false);
                    }
                }
            });

            moForceFullSyncCountDownAlert.show();

            //Start count down here
            mlngCountDownStart = new Date().getTime();
            // The first tick is posted at once, not after a second, so the dialog text is
            // refreshed straight away.
            moCountDownHandler.post(moCountDownRunnable);
        } catch (Exception e) {
            // No countdown will reach ForceFullServiceTracSync after a failure here, so the
            // initiating mark is released.
            cApplicationData.setIsFfsInitiating(false);
        }
    }

    /**
     * Shows the current audit session's overridden creation time in the default locale's date-time
     * format. It does so only when a session exists, has been saved and has that time set;
     * otherwise it shows a dashed placeholder. It is called from onResume with the data already
     * loaded, and again from BackgroundTaskResult after the session reload succeeds.
     */
    private void mSetAuditStartDate() throws Exception {

        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(FrmAboutActivity.this);

        // The conditions short-circuit left to right, so isSaved and Overriddencreatedon are only
        // read on a non-null session.
        if (oApplicationData.getCurrentAuditSession(getApplicationContext()) != null && oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && oApplicationData.getCurrentAuditSession(getApplicationContext()).Overriddencreatedon != null) {

            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            lblAuditStartDate.setText(df.format(oApplicationData.getCurrentAuditSession(getApplicationContext()).Overriddencreatedon));
        } else {
            lblAuditStartDate.setText("--/--/-- --:--:--");
        }
    }

    /**
     * Shown after a successful database upload. The positive button dismisses the dialog and opens
     * the email chooser through mSendEmail, and the negative button only dismisses it. A back
     * press or an outside tap also just closes it.
     */
    private void mShowPopOver(String strMessage) {

        try {
            final Dialog oCustomAlert = new Dialog(FrmAboutActivity.this);
            oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            oCustomAlert.setContentView(R.layout.custom_alert);
            oCustomAlert.setCancelable(true);
            oCustomAlert.setCanceledOnTouchOutside(true);

            TextView oLblTitle = (TextView) oCustomAlert.findViewById(R.id.customalert_title);
            oLblTitle.setText(getString(R.string.about_full_sync_warning_title));
            oLblTitle.setVisibility(View.VISIBLE);

            TextView oLblMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
            oLblMessage.setText(strMessage);

            Button btnContinue = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    try {
                        oCustomAlert.dismiss();
                        mSendEmail();
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver - Yes clicked", FrmAboutActivity.this, ex);
                    }
                }
            });

            Button btnCancel = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    try {
                        oCustomAlert.dismiss();
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver - No clicked", FrmAboutActivity.this, ex);
                    }
                }
            });

            oCustomAlert.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks a full sync as initiating before asking for confirmation. Every exit path clears the
     * mark, a plain cancel by back press or an outside tap included.
     */
    private void mShowFullSyncWarning() {

        // Any exception while building the dialog is swallowed.
        try {
            cApplicationData.setIsFfsInitiating(true);

            final Dialog oCustomAlert = new Dialog(FrmAboutActivity.this);
            oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            oCustomAlert.setContentView(R.layout.custom_alert);
            oCustomAlert.setCancelable(true);
            oCustomAlert.setCanceledOnTouchOutside(true);
            oCustomAlert.setOnCancelListener(dialog -> cApplicationData.setIsFfsInitiating(false));

            TextView oLblTitle = (TextView) oCustomAlert.findViewById(R.id.customalert_title);
            oLblTitle.setText(getString(R.string.about_full_sync_warning_title));
            oLblTitle.setVisibility(View.VISIBLE);

            TextView oLblMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
            oLblMessage.setText(getString(R.string.about_full_sync_warning_message));

            // The labels are swapped against the button ids: the positive slot carries the cancel
            // text and clears the mark, and the negative slot carries the begin text and moves on
            // to the countdown.
            Button btnContinue = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnContinue.setText(getString(R.string.about_full_sync_dialog_cancel));
            btnContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    try {
                        oCustomAlert.dismiss();
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowFullSyncWarning - Cancel clicked", FrmAboutActivity.this, ex);
                    } finally {
                        cApplicationData.setIsFfsInitiating(false);
                    }
                }
            });

            Button btnCancel = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
            btnCancel.setText(getString(R.string.about_full_sync_dialog_begin));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    try {
                        oCustomAlert.dismiss();

                        // The initiating mark stays set while the countdown runs; the countdown's
                        // Cancel button, onPause or ForceFullServiceTracSync later clears it.
                        mShowFullSyncCountDownAlert();
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowFullSyncWarning - Begin clicked", FrmAboutActivity.this, ex);
                        cApplicationData.setIsFfsInitiating(false);
                    }
                }
            });

            oCustomAlert.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only informs the user that a full sync cannot start while an audit session is open. The
     * positive button is hidden and the negative one is relabelled OK. It never sets the
     * initiating mark, so there is nothing to clear on any exit.
     */
    private void mShowAuditSessionOpenWarning() {
        try {
            final Dialog oCustomAlert = new Dialog(FrmAboutActivity.this);
            oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            oCustomAlert.setContentView(R.layout.custom_alert);
            oCustomAlert.setCancelable(true);
            oCustomAlert.setCanceledOnTouchOutside(true);

            TextView lblTitle = (TextView) oCustomAlert.findViewById(R.id.customalert_title);
            lblTitle.setText(getString(R.string.about_force_full_sync_button));
            lblTitle.setVisibility(View.VISIBLE);

            TextView lblMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
            lblMessage.setText(R.string.about_force_full_sync_session_active);

            Button btnContinue = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnContinue.setVisibility(View.GONE);

            Button btnCancel = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
            btnCancel.setText(R.string.customalert_Ok);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        oCustomAlert.dismiss();
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowAuditSessionOpenWarning - OK clicked", FrmAboutActivity.this, ex);
                    }
                }
            });

            oCustomAlert.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a support email addressed to the app's support address. The subject is formatted with
     * the device ID. The body is formatted with mstrFileAddress, which the last successful upload
     * stored, followed by the app version. It always goes through a chooser, so the user picks the
     * mail app.
     */
    private void mSendEmail() {

        Intent oEmailIntent = new Intent(Intent.ACTION_SENDTO);
        oEmailIntent.setType("message/rfc822");
        oEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.frmabout_email)});
        oEmailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.settings_upload_email_subject), cSyncAdaptor.getDeviceId(getApplicationContext())));
        oEmailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.settings_upload_email_body), mstrFileAddress) + "\n" + "\n" + "\n" + "Version: " + cSyncAdaptor.getMobileAppVersion(this));
        oEmailIntent.setData(Uri.fromParts("mailto", getString(R.string.frmabout_email), null));

        startActivity(Intent.createChooser(oEmailIntent, "Send email..."));
    }

    /**
     * Action codes passed to StartBackgroundTask. BackgroundTaskDoWork and BackgroundTaskResult
     * switch on them, and any other code goes to the superclass.
     */
    private static final int kBG_ACTION_SEND_DATABASE = 10;
    private static final int kBG_ACTION_LOAD_SESSION = 20;

    /**
     * Used both for the first countdown message and in the remaining-time arithmetic of
     * moCountDownRunnable.
     */
    private static final int kFULLSYNC_COUNTDOWN_SECONDS = 10;

    private LinearLayout lytTeam, lytLocation;
    private TextView lblVersion, lblDevice, lblSync, lblTeam, lblLocation, lblAuditStartDate, lblTelephone, lblEmail, lblWebsite;
    private Button btnUploadDatabase, btnForceFullSync;

    /**
     * Created lazily by mShowFullSyncProgress and set back to null when hidden, so each new show
     * after a hide builds a fresh dialog.
     */
    private ProgressDialog moFullSyncProgress;
    /**
     * Built in onCreate and reused for every countdown; onPause dismisses it if it is showing.
     */
    private Dialog moForceFullSyncCountDownAlert;
    /**
     * Zero or less means no countdown is running; moCountDownRunnable and onPause both rely on
     * this.
     */
    private long mlngCountDownStart;

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main thread's
     * looper and its ticks run on the UI thread.
     */
    private Handler moCountDownHandler;
    /**
     * Created on first use inside runOnUiThread in onSyncComplete, so it also posts to the main
     * looper.
     */
    private Handler moForceFullSyncHandler;

    /**
     * Written by the send-database action of the background task and read later by mSendEmail.
     */
    private String mstrFileAddress;

    @Override
    protected boolean getIsUserRequired() {
        return false;
    }

    @Override
    protected boolean getIsDatabaseRequired() {
        return false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        try {
            setContentView(R.layout.activity_about);
            // Keeps the screen on while this page is visible, so the countdown and a running sync
            // are not interrupted by the display sleeping.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mSetupActionBar();

            // Get references to all of the relevant TextViews on the page

            lblVersion = (TextView) findViewById(R.id.about_lblVersion);
            lblDevice = (TextView) findViewById(R.id.about_lblDevice);
            lblSync = (TextView) findViewById(R.id.about_lblSync);
            lytTeam = (LinearLayout) findViewById(R.id.about_lytTeam);
            lblTeam = (TextView) findViewById(R.id.about_lblTeam);
            lytLocation = (LinearLayout) findViewById(R.id.about_lytLocation);
            lblLocation = (TextView) findViewById(R.id.about_lblLocation);
            lblAuditStartDate = (TextView) findViewById(R.id.about_lblAuditStartDate);
            lblTelephone = (TextView) findViewById(R.id.about_lblTelephone);
            lblEmail = (TextView) findViewById(R.id.about_lblEmail);
            lblWebsite = (TextView) findViewById(R.id.about_lblWebsite);

            btnUploadDatabase = (Button) findViewById(R.id.about_btnUploadDatabase);
            btnUploadDatabase.setText(cApplicationData.CapitalizeWords(getString(R.string.about_upload_database_button)));
            btnForceFullSync = (Button) findViewById(R.id.about_btnForceFullSync);

            TextView lblTitle = (TextView) findViewById(R.id.about_title);
            // The title string is formatted with the current calendar year.
            lblTitle.setText(getString(R.string.about_app_title, Calendar.getInstance().get(Calendar.YEAR)));

            TextView lblSupportTitle = (TextView) findViewById(R.id.about_lblSupportTitle);
            lblSupportTitle.setText(getString(R.string.about_support_label).toUpperCase(Locale.getDefault()));

            TextView lblSyncTitle = (TextView) findViewById(R.id.about_lblSync_Title);
            lblSyncTitle.setText(getString(R.string.settings_header_sync).toUpperCase(Locale.getDefault()));

            int measuredWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            // Pre-built here so that mShowFullSyncCountDownAlert normally skips construction and
            // only refreshes the texts.
            moForceFullSyncCountDownAlert = new Dialog(this);
            moForceFullSyncCountDownAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moForceFullSyncCountDownAlert.setContentView(R.layout.custom_alert_dark);
            moForceFullSyncCountDownAlert.getWindow().setLayout(measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            moForceFullSyncCountDownAlert.setCancelable(false);
            moForceFullSyncCountDownAlert.setCanceledOnTouchOutside(false);

            moCountDownHandler = new Handler();
            // Starts with no countdown running.
            mlngCountDownStart = 0;

            // Tapping the device ID copies it to the clipboard, labelled with the app name plus "
            // Device ID", and confirms this with a long toast.
            lblDevice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText(getResources().getString(R.string.app_name) + " Device ID", lblDevice.getText());
                    manager.setPrimaryClip(data);
                    Toast.makeText(FrmAboutActivity.this, FrmAboutActivity.this.getResources().getString(R.string.sync_device_id_copied), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", FrmAboutActivity.this, ex);
        }
    }

    @Override
    protected void onResume() {
        // Every label is refreshed on each resume, so values that changed while another screen was
        // on top, such as the last sync time, are current.
        super.onResume();

        try {
            lblVersion.setText(cSyncAdaptor.getMobileAppVersion(FrmAboutActivity.this));
            lblDevice.setText(cSyncAdaptor.getDeviceId(FrmAboutActivity.this));

            Date dtLastSync = cSyncAdaptor.getLastSyncDate(FrmAboutActivity.this);

            if (dtLastSync == null) {
                // With no recorded sync, the same dashed placeholder as the audit start date is
                // shown.
                lblSync.setText("--/--/-- --:--:--");
            } else {
                DateFormat df = SimpleDateFormat.getDateTimeInstance();
                String strLastSync = df.format(dtLastSync);

                lblSync.setText(strLastSync);
            }

            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(FrmAboutActivity.this);

            // The team and location rows are shown only when a session exists and the value is
            // non-empty; each row is hidden on its own otherwise.
            if (oApplicationData.getCurrentAuditSession(getApplicationContext()) != null) {

                String strTeamName = oApplicationData.getCurrentAuditSession(getApplicationContext()).getSelectedTeamName(FrmAboutActivity.this);

                if (!TextUtils.isEmpty(strTeamName)) {
                    lblTeam.setText(strTeamName);
                    lytTeam.setVisibility(View.VISIBLE);
                } else {
                    lytTeam.setVisibility(View.GONE);
                }

                String strLocationName = oApplicationData.getCurrentAuditSession(getApplicationContext()).getSelectedLocationPath(FrmAboutActivity.this);

                if (!TextUtils.isEmpty(strLocationName)) {
                    lblLocation.setText(strLocationName);
                    lytLocation.setVisibility(View.VISIBLE);
                } else {
                    lytLocation.setVisibility(View.GONE);
                }
            } else {
                // Hide Team and location
                lytLocation.setVisibility(View.GONE);
                lytTeam.setVisibility(View.GONE);
            }

            // The session reload runs in the background. mSetAuditStartDate runs now with whatever
            // is loaded, and again from BackgroundTaskResult if the reload reports success.
            StartBackgroundTask(kBG_ACTION_LOAD_SESSION, "Loading Audit Session Start Date");
            mSetAuditStartDate();

            // Both buttons are usable only when the device is registered and no sync is running.
            // In that case no sync is in progress to wait for, so any leftover progress dialog is
            // dismissed and the full-sync flag is reset.
            if (cAccountAuthenticator.CheckIsRegistered(FrmAboutActivity.this) && !cSyncAdaptor.getIsSyncRunning()) {
                btnForceFullSync.setEnabled(true);
                btnUploadDatabase.setEnabled(true);
                mShowFullSyncProgress(false);
                mblnShouldFullSync = false;
            } else {
                btnForceFullSync.setEnabled(false);
                btnUploadDatabase.setEnabled(false);
            }
            cSyncAdaptor.setOnSyncEventListener(this);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", FrmAboutActivity.this, ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            cSyncAdaptor.removeOnSyncEventListener(this);

            // A countdown interrupted by leaving the page is abandoned rather than resumed: the
            // mark is cleared, the start is zeroed, the pending tick is removed and the dialog is
            // dismissed. Coming back needs a new button press.
            if (mlngCountDownStart > 0) {
                cApplicationData.setIsFfsInitiating(false);
            }
            mlngCountDownStart = 0;
            moCountDownHandler.removeCallbacks(moCountDownRunnable);

            if (moForceFullSyncCountDownAlert != null && moForceFullSyncCountDownAlert.isShowing()) {
                moForceFullSyncCountDownAlert.dismiss();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", FrmAboutActivity.this, ex);
        }
    }

    /**
     * Posted every second while the countdown dialog is up. It shows the whole seconds left and,
     * once none remain, dismisses the dialog and starts the sync.
     */
    private final Runnable moCountDownRunnable = new Runnable() {

        // Updates the count down dialog with the seconds left
        // before the full sync starts
        public void run() {

            long lngTimeLeft;

            // If we have no start time there is no point in
            // updating the count down at all
            if (mlngCountDownStart <= 0) return;

            // If the dialog is no longer showing, the tick neither reposts itself nor starts the
            // sync, so the countdown simply stops.
            if (moForceFullSyncCountDownAlert != null && moForceFullSyncCountDownAlert.isShowing()) {

                // Integer division drops partial seconds. For example, with a tick 3,400 ms after
                // the start, 3400 / 1000 = 3 and 10 - 3 = 7 seconds are shown. At 10,000 ms or
                // later the result is zero or less, and the sync branch runs.
                lngTimeLeft = kFULLSYNC_COUNTDOWN_SECONDS - (new Date().getTime() - mlngCountDownStart) / 1000;

                if (lngTimeLeft > 0) {
                    TextView txtMessage = (TextView) moForceFullSyncCountDownAlert.findViewById(R.id.customalert_message);
                    txtMessage.setText(getString(R.string.about_full_sync_timer_alert, lngTimeLeft));
                    moCountDownHandler.postDelayed(this, 1000);
                } else {
                    moForceFullSyncCountDownAlert.dismiss();

                    // Drops any other queued copy of this runnable, so no late tick runs after the
                    // sync has been triggered.
                    moCountDownHandler.removeCallbacks(this);
                    mlngCountDownStart = 0;

                    ForceFullServiceTracSync();
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.frm_about, menu);

            // ShowHPicon comes from the base class. It is applied here and again in
            // onPrepareOptionsMenu, which runs before the menu is shown, so later changes are
            // reflected.
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", FrmAboutActivity.this, ex);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);

            return super.onPrepareOptionsMenu(menu);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", FrmAboutActivity.this, ex);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // The Up arrow closes the page with RESULT_CANCELED.
            if (id == android.R.id.home) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (id == R.id.action_hptask) {
                gotoHelpdeskHighPriority();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", FrmAboutActivity.this, ex);
        }
        // Reports every item as handled, including ids not matched above.
        return true;
    }

    private void mSetupActionBar() {
        final ActionBar oActionBar = getSupportActionBar();

        oActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(false);
        oActionBar.setTitle(getString(R.string.about_page_title));
    }

    public void lblTelephone_click(View oView) {
        try {

            String strPhoneToDial = lblTelephone.getText().toString();
            Intent oCallIntent = new Intent(Intent.ACTION_CALL);
            // Uri.encode escapes characters in the label text, such as spaces, before the number
            // goes into the tel: URI. ACTION_CALL places the call directly, and any failure to
            // start it is caught and logged.
            oCallIntent.setData(Uri.parse("tel:" + Uri.encode(strPhoneToDial)));
            oCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(oCallIntent);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "lblTelephone_click", FrmAboutActivity.this, ex);
        }
    }

    public void lblEmail_click(View oView) {
        try {
            String strEmail = lblEmail.getText().toString();
            Intent oEmailIntent = new Intent(Intent.ACTION_SENDTO);
            oEmailIntent.setType("message/rfc822");
            oEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{strEmail});
            oEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "InnoServiceTrac App");
            // The body carries the device ID and app version so support can identify the device.
            oEmailIntent.putExtra(Intent.EXTRA_TEXT, "Device ID: " + cSyncAdaptor.getDeviceId(this) + "\n" + "Version: " + cSyncAdaptor.getMobileAppVersion(this));
            oEmailIntent.setData(Uri.fromParts("mailto", strEmail, null));

            startActivity(Intent.createChooser(oEmailIntent, "Send email..."));
        } catch (Exception oEx) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "lblEmail_click", FrmAboutActivity.this, oEx);
        }
    }

    public void lblWebsite_click(View oView) {
        try {
            String strWebsite = "https://" + lblWebsite.getText();
            Intent oBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strWebsite));
            startActivity(oBrowserIntent);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "lblWebsite_click", FrmAboutActivity.this, ex);
        }
    }

    public void btnMoreInfo_click(View oView) {
        try {
            Intent oNextIntent = new Intent(getApplicationContext(), FrmConfigSettingsActivity.class);
            startActivity(oNextIntent);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnMoreInfo_click", FrmAboutActivity.this, ex);
        }
    }

    public void btnUploadDatabase_click(View oView) {
        try {
            // The upload runs off the UI thread, and its outcome is handled in
            // BackgroundTaskResult.
            StartBackgroundTask(kBG_ACTION_SEND_DATABASE, "Uploading Database");
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnUploadDatabase_click", FrmAboutActivity.this, ex);
        }
    }

    public void btnForceFullSync_click(View oView) {
        try {
            // An open audit session blocks the full sync with an information dialog; otherwise the
            // warning dialog, which starts the confirm-and-countdown chain, is shown.
            if (cApplicationData.sharedApplicationData(this).hasOpenSessions()) {
                mShowAuditSessionOpenWarning();
            } else {
                mShowFullSyncWarning();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnForceFullSync_click", FrmAboutActivity.this, ex);
        }
    }

    @Override
    public boolean AllowSyncProcessDownload() {
        return true;
    }

    /**
     * Show creates one indeterminate, non-cancellable dialog or re-shows the existing one. Hide
     * dismisses it and drops the reference. Exceptions are swallowed, so a show or hide attempted
     * while the window is unavailable does not crash the page.
     */
    protected void mShowFullSyncProgress(boolean blnShow) {

        try {
            if (blnShow) {
                if (moFullSyncProgress == null) {
                    moFullSyncProgress = new ProgressDialog(this);
                    moFullSyncProgress.setTitle("");
                    moFullSyncProgress.setMessage("Please wait.");
                    moFullSyncProgress.setCancelable(false);
                    moFullSyncProgress.setIndeterminate(true);
                    moFullSyncProgress.show();
                } else {
                    if (!moFullSyncProgress.isShowing()) {
                        moFullSyncProgress.show();
                    }
                }
            } else {
                if (moFullSyncProgress != null) {
                    moFullSyncProgress.dismiss();
                }
                moFullSyncProgress = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Retry posted by onSyncComplete 1.5 seconds after a sync that was not a full sync finished
     * while mblnShouldFullSync was set. If a sync is still running, it does nothing and the flag
     * stays true, so the next completion schedules another retry. When it does start the sync, it
     * clears the flag, so the completion of that sync takes the else branch of onSyncComplete and
     * tidies the page up.
     */
    private Runnable moForceFullSyncRunnable = new Runnable() {
        public void run() {
            try {

                if (!cSyncAdaptor.getIsSyncRunning()) {

                    if (cHTTPHelper.checkConnectivity(getApplicationContext())) {

                        cSyncAdaptor.StartSyncImmediately(getApplicationContext(), false, true, true);
                        cApplicationData.ShowToast(getApplicationContext(), R.string.app_sync_starting_now);
                        mblnShouldFullSync = false;
                    } else {
                        cApplicationData.ShowToast(getApplicationContext(), R.string.error_no_internet_connection);
                        cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
                        // The initiating mark is released because no full sync was requested.
                        cApplicationData.setIsFfsInitiating(false);
                    }
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "moForceFullSyncRunnable", FrmAboutActivity.this.getApplicationContext(), ex);
                cApplicationData.setIsFfsInitiating(false);
            }
        }
    };

    /**
     * Work step of the background task. The send action calls AccountManager.blockingGetAuthToken,
     * which blocks and must not run on the main thread. Any exception is logged and turned into
     * false, so BackgroundTaskResult sees a failure.
     */
    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {

        try {
            switch (intAction) {
                case kBG_ACTION_SEND_DATABASE:

                    AccountManager am = AccountManager.get(getApplicationContext());
                    Account[] iAccounts = am.getAccountsByType(getApplicationContext().getString(R.string.ACCOUNT_TYPE_GATEWAY));

                    // Without a gateway account there is no token to send with, so the upload
                    // reports failure. With several accounts, only the first is used.
                    if (iAccounts == null || iAccounts.length <= 0) {
                        return false;
                    }

                    // Get an authentication token
                    String strSessionID = am.blockingGetAuthToken(iAccounts[0], getApplicationContext().getString(R.string.AUTH_TOKEN_TYPE_URL), true);

                    mstrFileAddress = cDatabaseManager.getInstance().Send(strSessionID, getApplicationContext());

                    // Success means the send returned a non-empty address; a null or empty string
                    // reports failure, and no email pop-over is shown.
                    return !TextUtils.isEmpty(mstrFileAddress);
                case kBG_ACTION_LOAD_SESSION:
                    // The boolean from the reload decides whether BackgroundTaskResult re-reads
                    // the audit start date.
                    return cApplicationData.sharedApplicationData(getApplicationContext()).reloadAuditSessionsIfNeeded(getApplicationContext());
                default:
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
            }
        } catch (Exception oEx) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", FrmAboutActivity.this.getApplicationContext(), oEx);

            return false;
        }
    }

    /**
     * Runs after BackgroundTaskDoWork with its boolean. Failed uploads and reloads show nothing
     * here, and only success triggers the follow-up step.
     */
    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {

        try {
            switch (intAction) {
                case kBG_ACTION_SEND_DATABASE:
                    if (blnSuccess) {
                        mShowPopOver(getString(R.string.settings_message_upload_body));
                    }
                    break;
                case kBG_ACTION_LOAD_SESSION:
                    if (blnSuccess) {
                        mSetAuditStartDate();
                    }
                    break;
                default:
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
                    break;
            }
        } catch (Exception oEx) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", FrmAboutActivity.this.getApplicationContext(), oEx);
        }
    }

    /**
     * Shows or hides the activity indicator overlay and sets its label every time, whichever
     * action is running; intAction is not used.
     */
    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strLabel) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_indicator);
        TextView txtTitle = (TextView) findViewById(R.id.progressTitle);
        txtTitle.setText(strLabel);

        if (blnLock) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSyncStart() {
        // Sync callbacks may arrive off the UI thread, so the button change is posted with
        // runOnUiThread. The force button stays disabled for as long as any sync runs.
        super.onSyncStart();
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        btnForceFullSync.setEnabled(false);
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart.runOnUiThread", FrmAboutActivity.this.getApplicationContext(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart", FrmAboutActivity.this, ex);
        }
    }

    @Override
    public void onSyncComplete(cSyncUpdateResult oResult) {
        try {
            // A requested full sync can be preceded by a normal sync that completes first. In that
            // case the completion has IsForceFullSync false while the flag is still true, so the
            // full sync is tried again after 1,500 ms. Otherwise the flag is cleared, the progress
            // dialog is hidden, the button is re-enabled and the initiating mark is released.
            if (mblnShouldFullSync && !oResult.IsForceFullSync) {
                //Run this 1.5 seconds after
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Created on the UI thread inside runOnUiThread, so the handler binds
                            // to the main looper.
                            if (moForceFullSyncHandler == null)
                                moForceFullSyncHandler = new Handler();
                            moForceFullSyncHandler.postDelayed(moForceFullSyncRunnable, 1500);
                        } catch (Exception e) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete - ForceFullSync", FrmAboutActivity.this.getApplicationContext(), e);
                        }
                    }
                });
            } else {
                // Cleared here, outside the UI runnable, so that a completion arriving straight
                // after this one already sees false.
                mblnShouldFullSync = false;
                //Hide Progress
                // Activate the synchronise button again
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mShowFullSyncProgress(false);
                            btnForceFullSync.setEnabled(true);
                        } catch (Exception e) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete - ForceFullSync - Done", FrmAboutActivity.this.getApplicationContext(), e);
                        } finally {
                            // Released in finally so the initiating mark drops even if hiding the
                            // dialog or enabling the button throws.
                            cApplicationData.setIsFfsInitiating(false);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete", FrmAboutActivity.this, ex);
        }
    }
}
