/*
 * Lets the user take a photo with the device camera app and save it as a JPEG at the path passed
 * in kPHOTO_PATH, or keep, replace or remove the image already stored there. The camera writes to
 * a temporary image.jpg. onActivityResult, or onResume after the activity is recreated, shows that
 * file and, when GPS stamping is on, may first request a location. A background task then decodes
 * the file, draws a latitude, longitude and time stamp when a location is known, and writes the
 * result to the target path. When the camera returns a Uri, a CursorLoader first resolves it to a
 * file path. Progress lives in static flags that outlive recreation, and onCreate resets them only
 * while HasInitialised is false.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.image.cImage;

/**
 * Photo capture screen. It opens the camera, writes the result as a JPEG to the path passed in
 * kPHOTO_PATH (optionally stamped with GPS and time), and returns RESULT_OK once accepted or
 * discarded, or RESULT_CANCELED when a new photo that replaced no original image is thrown away.
 */
public class FrmPhotoActivity extends aFrmNfcActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Shows the saved or just captured image; mProcessImageFile also pushes the stamped bitmap
     * into it.
     */
    private ImageView vCapturedImage;
    private ImageView btnCameraButton;
    private Button btnAccept;
    private Button btnRetake;
    private Button btnDiscard;
    private LinearLayout vActivityIndicator;
    TextView oIndicatorText;

    /**
     * Location drawn onto the photo; while it is null mProcessImageFile saves the image without a
     * stamp. It is filled from the last known location or from locationFound.
     */
    private Location moLocation = null;

    private static final String TAG = "FrmPhotoActivity";

    /**
     * Intent extra key for the output file path; a file already at that path on entry is treated
     * as the existing image.
     */
    public final static String kPHOTO_PATH = "photopath";

    /**
     * Target file that accepted photos are written to, read from the intent in onCreate and left
     * unchanged afterwards.
     */
    private static String mstrPhotoPath;
    /**
     * Source file of the current capture: the temporary image.jpg set by mOpenCamera, or the path
     * read from the MediaStore DATA column in onLoadFinished. It is reset to null whenever the
     * screen closes or a new capture starts.
     */
    private static String mstrSelectedPhotoPath;

    /**
     * All three codes share the value 20. locationFound passes the request code it receives
     * straight to StartBackgroundTask, so a location answer for kACTION_IMAGE_CAPTURE runs the
     * kBG_ACTION_PROCESS_IMAGE case of BackgroundTaskDoWork.
     */
    private static final int kACTION_IMAGE_CAPTURE = 20;
    private static final int kBG_ACTION_PROCESS_IMAGE = 20;
    private static final int kACTION_IMAGE_LOADER = 20;

    /**
     * True while the image at mstrPhotoPath counts as accepted. It starts equal to
     * mblnHasExisingImage and is cleared by mOpenCamera and mDeleteSavedPhoto.
     */
    private static boolean mblnAccepted;
    /**
     * Set when a file existed at mstrPhotoPath on first creation; mDeleteSavedPhoto clears it.
     */
    private static boolean mblnHasExisingImage;
    /**
     * Marks that the original image was replaced by a new photo in mProcessImageFile or removed in
     * mDeleteSavedPhoto; it decides whether leaving returns RESULT_OK.
     */
    private static boolean mblnExisingImageDeleted;
    /**
     * Set once a processed photo has been written to mstrPhotoPath; this is what makes leaving ask
     * for confirmation.
     */
    private static boolean mblnPhotoTaken;
    /**
     * Set when a capture enters processing, cleared in the finally block of mProcessImageFile.
     * onResume uses it to choose between redrawing and recovering a capture.
     */
    private static boolean mblnIsProcessingImage;

    /**
     * Bundle key carrying the Uri string returned by the camera from onActivityResult to
     * onCreateLoader.
     */
    private static final String kSELECTED_IMAGE_CURSOR_URI = "sicu";

    private static final boolean kSPECIFY_PATH = true;

    /**
     * Instance flag set by onActivityResult and consumed by the next onResume. Because it is not
     * static, it resets whenever the activity is recreated.
     */
    private boolean mblnResultReceived = false;

    /**
     * Once true, onCreate keeps the static state and does not reopen the camera, so a recreated
     * activity carries on with the capture in progress.
     */
    public static boolean HasInitialised = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_photo);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mSetupActionBar();

            // Cleared on every creation, including recreations that skip the reset below. The else
            // branch of onResume then treats an unaccepted capture as still pending.
            mblnAccepted = false;

            vCapturedImage = (ImageView) findViewById(R.id.photo_capturedImage);
            btnCameraButton = (ImageView) findViewById(R.id.photo_btnCameraButton);
            btnAccept = (Button) findViewById(R.id.photo_btnAccept);
            btnRetake = (Button) findViewById(R.id.photo_btnRetake);
            btnDiscard = (Button) findViewById(R.id.photo_btnDiscard);
            vActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
            oIndicatorText = (TextView) findViewById(R.id.progressTitle);

            btnAccept.setText(cApplicationData.CapitalizeWords(getString(R.string.accept_appbar_text)));
            btnRetake.setText(cApplicationData.CapitalizeWords(getString(R.string.retake_appbar_text)));

            // Only the first creation reads the intent and decides between showing the existing
            // image and launching the camera. Later recreations leave that to onResume.
            if (!HasInitialised)
            {
                mblnAccepted = false;
                mblnHasExisingImage = false;
                mblnExisingImageDeleted = false;
                mblnPhotoTaken = false;
                mblnIsProcessingImage = false;

                mstrPhotoPath = getIntent().getStringExtra(FrmPhotoActivity.kPHOTO_PATH);

                if (!TextUtils.isEmpty(mstrPhotoPath))
                {
                    // The existing file only counts when a non-empty path was passed. With no
                    // extra, mstrPhotoPath stays null and the screen goes straight to the camera.
                    mblnHasExisingImage = (new File(mstrPhotoPath)).exists();
                }

                // An image already on disk is accepted as it is, so backing out without a new
                // photo returns RESULT_OK and leaves it in place.
                mblnAccepted = mblnHasExisingImage;

                if (mblnAccepted)
                {
                    mShowCapturedImage(mstrPhotoPath);
                }
                else
                {
                    // Passing kBG_ACTION_PROCESS_IMAGE makes ShowActivityIndicatorAndLockUI take
                    // its hide-and-enable branch, whatever the second argument is.
                    ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, true, "Processing Image");

                    mstrSelectedPhotoPath = null;

                    mOpenCamera();
                }

                // Set only after a full first-time setup, so an exception above leaves it false
                // and the next creation tries again.
                HasInitialised = true;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onCreate()", this, ex);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            boolean blnLocationRequested = false;

            // Takes a snapshot and clears the flag, so only the one resume that directly follows
            // onActivityResult skips the recovery path below.
            boolean blnResultReceived = mblnResultReceived;
            mblnResultReceived = false;

            if (!mblnIsProcessingImage)
            {
                // Redraws from the target file, which is the existing image or the last processed
                // photo; with no file there the preview is hidden.
                mShowCapturedImage(mstrPhotoPath);
            }
            else
            {
                // Processing has started but the photo is not yet accepted. This is the same
                // recovery path as onActivityResult, and it is skipped when onActivityResult has
                // just handled the capture.
                if (!mblnAccepted && !blnResultReceived)
                {
                    File oPictureFile = new File(mstrSelectedPhotoPath);

                    if (oPictureFile.exists())
                    {
                        mShowCapturedImage(oPictureFile);

                        if (cSyncAgentSettings.getGpsStampPhotos(getApplicationContext()))
                        {
                            if (moLocation == null)
                            {
                                moLocation = aFrmLocationActivity.getLastLocation();
                            }

                            // A new fix is requested when none is cached or the cached one has
                            // expired. The stamp and processing then start from locationFound
                            // instead of here.
                            if (moLocation == null || aFrmLocationActivity.IsLastLocationExpired(getApplicationContext()))
                            {
                                blnLocationRequested = true;

                                requestLocation(kACTION_IMAGE_CAPTURE);
                            }
                        }

                        if (!blnLocationRequested)
                        {
                            StartBackgroundTask(kBG_ACTION_PROCESS_IMAGE, "Processing Image");
                        }
                    }
                    else
                    {
                        ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, false, "Processing Image");

                        // Closes only when there is neither a new photo nor an original to show.
                        // With no setResult call, the caller gets the Activity's default
                        // RESULT_CANCELED.
                        if (!mblnPhotoTaken && !mblnHasExisingImage)
                        {
                            mstrSelectedPhotoPath = null;

                            FrmPhotoActivity.this.finish();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onResume()", this, ex);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            getMenuInflater().inflate(R.menu.frm_info, menu);

            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);

            return true;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onCreateOptionsMenu()", this, ex);
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);

            return super.onPrepareOptionsMenu(menu);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onPrepareOptionsMenu()", this, ex);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            if (alreadyTapped())
            {
                return true;
            }

            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == android.R.id.home)
            {
                mExitOrPopOver();

                return true;
            }
            else if (id == R.id.action_hptask)
            {
                gotoHelpdeskHighPriority();
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onOptionsItemSelected()", this, ex);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the camera's answer in one of three ways: a Uri in the result data is resolved
     * through the loader, no Uri means the file given in EXTRA_OUTPUT is used, and any non-OK
     * result unlocks the UI and may close the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Uri oSelectedImageUri = null;

        switch (requestCode)
        {

            case kACTION_IMAGE_CAPTURE:
                try
                {
                    // Tells the onResume that follows that this capture is already handled, so it
                    // is not processed twice.
                    mblnResultReceived = true;

                    ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, true, "Processing Image");

                    if (resultCode == RESULT_OK)
                    {
                        if (data != null)
                        {
                            oSelectedImageUri = data.getData();
                        }

                        if (oSelectedImageUri != null)
                        {
                            Bundle oBundle = new Bundle();
                            oBundle.putString(kSELECTED_IMAGE_CURSOR_URI, oSelectedImageUri.toString());

                            // initLoader would hand back the cached cursor of an earlier capture.
                            // restartLoader runs a new query with the new Uri instead.
                            Loader oLoader = getSupportLoaderManager().getLoader(kACTION_IMAGE_LOADER);
                            if (oLoader == null)
                            {
                                getSupportLoaderManager().initLoader(kACTION_IMAGE_LOADER, oBundle, this);
                            }
                            else
                            {
                                getSupportLoaderManager().restartLoader(kACTION_IMAGE_LOADER, oBundle, this);
                            }
                        }
                        else
                        {
                            // Set before the file check so that, if the activity is recreated
                            // while a location is pending, onResume takes its recovery path.
                            mblnIsProcessingImage = true;

                            boolean blnLocationRequested = false;

                            // This is the EXTRA_OUTPUT file that mOpenCamera created empty.
                            // exists() is therefore true even when the camera wrote nothing, and
                            // mProcessImageFile later rejects a zero-length file.
                            File oPictureFile = new File(mstrSelectedPhotoPath);

                            if (oPictureFile.exists())
                            {
                                mShowCapturedImage(oPictureFile);

                                if (cSyncAgentSettings.getGpsStampPhotos(getApplicationContext()))
                                {
                                    if (moLocation == null)
                                    {
                                        moLocation = aFrmLocationActivity.getLastLocation();
                                    }

                                    if (moLocation == null || aFrmLocationActivity.IsLastLocationExpired(getApplicationContext()))
                                    {
                                        blnLocationRequested = true;

                                        requestLocation(kACTION_IMAGE_CAPTURE);
                                    }
                                }

                                if (!blnLocationRequested)
                                {
                                    StartBackgroundTask(kBG_ACTION_PROCESS_IMAGE, "Processing Image");
                                }
                            }
                            else
                            {
                                ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, false, "Processing Image");

                                if (!mblnPhotoTaken && !mblnHasExisingImage)
                                {
                                    mstrSelectedPhotoPath = null;

                                    FrmPhotoActivity.this.finish();
                                }
                            }
                        }
                    }
                    else
                    {
                        // The camera was cancelled or failed. The screen stays open if it still
                        // has a new photo or an original image to show.
                        ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, false, "Processing Image");

                        if (!mblnPhotoTaken && !mblnHasExisingImage)
                        {
                            mstrSelectedPhotoPath = null;

                            FrmPhotoActivity.this.finish();
                        }
                    }
                }
                catch (Exception ex)
                {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onActivityResult()", this, ex);
                }
        }
    }

    /**
     * The back key follows the same exit rules as the up button in the action bar.
     */
    public void onBackPressed()
    {
        mExitOrPopOver();
    }

    /**
     * Starts a retake. The selected path is cleared first, and mOpenCamera sets it again to the
     * temporary file before launching the camera.
     */
    public void CameraPreview_click(View oView)
    {
        try
        {
            if (alreadyTapped())
            {
                return;
            }

            ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, true, "Processing Image");

            mstrSelectedPhotoPath = null;

            mOpenCamera();
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "CameraPreview_click()", this, ex);
        }
    }

    public void btnAccept_click(View oView)
    {
        try
        {
            if (alreadyTapped())
            {
                return;
            }

            // With no new photo and no original left, Accept starts a capture instead of closing.
            // For example, an original present on entry (has true, deleted false) closes with
            // RESULT_OK, while one removed by Discard (deleted true) opens the camera.
            if (!mblnPhotoTaken && (!mblnHasExisingImage || mblnExisingImageDeleted))
            {
                CameraPreview_click(oView);
            }
            else
            {
                mAcceptAndClose();
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "btnAccept_click()", this, ex);

            ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, false, "Processing Image");
        }
    }

    public void btnDiscard_click(View oView)
    {
        try
        {
            if (alreadyTapped())
            {
                return;
            }

            // Removes the file at the target path and updates the flags, and those flags choose
            // the branch that follows.
            mDeleteSavedPhoto();

            // If only a new photo was removed, the camera opens again for a retake. If an original
            // was removed, the screen closes with RESULT_OK so the caller sees the change.
            if (!mblnExisingImageDeleted)
            {
                mOpenCamera();
            }
            else
            {
                mstrSelectedPhotoPath = null;

                setResult(RESULT_OK);

                FrmPhotoActivity.this.finish();
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "btnDiscard_click()", this, ex);
        }
    }

    /**
     * Copies the captured image to mstrPhotoPath as a JPEG at quality 90, stamping it first when
     * moLocation is set. A missing or zero-length source file is skipped and none of the flags
     * change.
     */
    private void mProcessImageFile(String strFilePath) throws IOException
    {
        File oSelectedPhotoFile = new File(strFilePath);

        // Both checks are needed, because mOpenCamera pre-creates the temporary file empty and an
        // empty file means the camera wrote no image.
        if (oSelectedPhotoFile.exists() && oSelectedPhotoFile.length() > 0)
        {
            mblnIsProcessingImage = true;

            try
            {
                Bitmap oBitmap = cImage.DecodeFileForDisplay(oSelectedPhotoFile, this, 1, true);

                try
                {
                    // If the decoded bitmap is immutable, the Canvas constructor throws, and the
                    // catch below lets the photo be saved without a stamp.
                    if (moLocation != null)
                    {
                        Canvas oCanvas = new Canvas(oBitmap);

                        // Scales the 18 unit text size by screen density, so a density of 2.0
                        // gives 36 pixel text.
                        float dipValue = this.getResources().getDisplayMetrics().density;

                        Paint oTextPaint = new Paint();
                        oTextPaint.setColor(Color.WHITE);
                        oTextPaint.setTextSize(18 * dipValue);

                        // Prints at most six decimals with no trailing zeros: 12.3456789 becomes
                        // "12.345679" and 5.5 stays "5.5".
                        DecimalFormat oDecimalFormat = new DecimalFormat("#.######");
                        String strLongitude = "Long: " + oDecimalFormat.format(moLocation.getLongitude());
                        String strLatitude = "Lat: " + oDecimalFormat.format(moLocation.getLatitude());

                        Date dtNow = new Date();
                        // Date and time follow the device's locale and 12 or 24 hour settings.
                        String strDateTime = DateFormat.getDateFormat(this).format(dtNow) + " " + DateFormat.getTimeFormat(this).format(dtNow);

                        String strTextStamp = strLatitude + " " + strLongitude + " @ " + strDateTime;

                        Rect oTextBounds = new Rect();
                        oTextPaint.getTextBounds(strTextStamp, 0, strTextStamp.length(), oTextBounds);

                        int intPadding = 10;
                        // Box size is the text bounds plus padding. For text bounds of 400 by 30
                        // pixels, fltWidth is 400 + 20 + 20 = 440 and fltHeight is 30 + 20 + 10 =
                        // 60.
                        float fltWidth = oTextBounds.width() + (intPadding * 2) + 20;
                        float fltHeight = oTextBounds.height() + (intPadding * 2) + 10;

                        Paint oBgColor = new Paint();
                        oBgColor.setStyle(Paint.Style.FILL);
                        oBgColor.setColor(Color.rgb(0, 0, 0));
                        // Alpha 80 out of 255 makes the black box about 31 percent opaque, so the
                        // photo shows through behind the text.
                        oBgColor.setAlpha(80);

                        // With the example sizes, the box spans from (20, 15) to (495, 120), and
                        // the text below is drawn at x 40 with baseline 60 + 10 + 5 = 75.
                        oCanvas.drawRect(20, intPadding + 5, fltWidth + 55, fltHeight * 2, oBgColor);

                        oCanvas.drawText(strTextStamp, intPadding + 30, (fltHeight * (1)) + intPadding + 5, oTextPaint);

                        if (!oBitmap.isRecycled())
                        {
                            vCapturedImage.setImageBitmap(oBitmap);
                        }
                    }
                }
                catch (Exception ex)
                {
                }

                // Opening a FileOutputStream replaces whatever is at the target path, including an
                // original image. The deleted flag is set further down to record this.
                File oPictureFile = new File(mstrPhotoPath);

                OutputStream oOutputStream = new FileOutputStream(oPictureFile);

                oBitmap.compress(Bitmap.CompressFormat.JPEG, 90, oOutputStream);

                oOutputStream.flush();
                oOutputStream.close();
            }
            finally
            {
                // Cleared whether or not the write succeeds, so BackgroundTaskResult and onResume
                // see the processing as finished.
                mblnIsProcessingImage = false;
            }

            mblnPhotoTaken = true;

            // A new photo has now overwritten the original, so leaving later returns RESULT_OK
            // even when the new photo is thrown away.
            if (mblnHasExisingImage)
            {
                mblnExisingImageDeleted = true;
            }
        }
    }

    /**
     * Called when a requested location arrives or the request fails. A failure keeps the previous
     * moLocation, which may be null or expired, and processing still starts.
     */
    @Override
    public void locationFound(boolean blnSuccess, Location oLocation, int intAction)
    {
        super.locationFound(blnSuccess, oLocation, intAction);

        try
        {
            if (blnSuccess)
            {
                moLocation = oLocation;
            }

            if (intAction == kACTION_IMAGE_CAPTURE)
            {
                // intAction equals kBG_ACTION_PROCESS_IMAGE, because both constants are 20, so
                // this runs the image processing task.
                StartBackgroundTask(intAction, "Loading");
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "locationFound", this, ex);
        }
    }

    private void mSetupActionBar()
    {
        ActionBar oActionBar = getSupportActionBar();

        oActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(true);

        oActionBar.setTitle(cApplicationData.CapitalizeWords(getString(R.string.appbar_photo)));
    }

    /**
     * Marks the photo as accepted and closes with RESULT_OK. The result intent carries a data Uri
     * parsed from a fixed string.
     */
    private void mAcceptAndClose() throws Exception
    {
        ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, true, "Processing Image");

        mblnAccepted = true;

        Intent oIntent = new Intent();
        String strAnswer = "answer updated";

        oIntent.setData(Uri.parse(strAnswer));
        setResult(RESULT_OK, oIntent);

        mstrSelectedPhotoPath = null;

        FrmPhotoActivity.this.finish();
    }

    /**
     * Does nothing when no target path was given. Otherwise it clears the taken and accepted flags
     * and deletes the target file.
     */
    private void mDeleteSavedPhoto()
    {
        if (!TextUtils.isEmpty(mstrPhotoPath))
        {
            mblnPhotoTaken = false;
            mblnAccepted = false;

            // Records whether an original was still present before deletion. For example, has true
            // gives deleted true, but a second delete after has was cleared gives deleted false.
            if (mblnHasExisingImage)
            {
                mblnExisingImageDeleted = true;
            }
            else
            {
                mblnExisingImageDeleted = false;
            }

            mblnHasExisingImage = false;

            File oPhotoFile = new File(mstrPhotoPath);

            if (oPhotoFile.exists())
            {
                oPhotoFile.delete();
            }
        }
    }

    private void mExitOrPopOver()
    {
        try
        {
            // A newly taken photo needs confirmation before leaving, because confirming deletes it
            // and returns RESULT_CANCELED, or RESULT_OK when it had replaced an original image.
            if (mblnPhotoTaken)
            {
                final Dialog oCustomAlert = new Dialog(this);

                oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                oCustomAlert.setContentView(R.layout.custom_alert);
                // Dismissing the dialog by back key or an outside touch keeps the photo and the
                // screen open, as the No button does.
                oCustomAlert.setCancelable(true);
                oCustomAlert.setCanceledOnTouchOutside(true);

                TextView txtMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
                txtMessage.setText(getString(R.string.photo_page_removephoto));

                Button btnYes = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
                btnYes.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            oCustomAlert.dismiss();

                            mDeleteSavedPhoto();

                            // mDeleteSavedPhoto has just set mblnExisingImageDeleted from
                            // mblnHasExisingImage, so the result depends on whether the original
                            // was still flagged when Yes was pressed.
                            setResult(mblnExisingImageDeleted ? RESULT_OK : RESULT_CANCELED);

                            mstrSelectedPhotoPath = null;

                            FrmPhotoActivity.this.finish();
                        }
                        catch (Exception ex)
                        {
                            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "mShowPopOver - Yes clicked", FrmPhotoActivity.this, ex);
                        }
                    }
                });

                Button btnNo = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
                btnNo.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            oCustomAlert.dismiss();
                        }
                        catch (Exception ex)
                        {
                            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "mShowPopOver - No clicked", FrmPhotoActivity.this, ex);
                        }
                    }
                });

                oCustomAlert.show();
            }
            else
            {
                if (mblnHasExisingImage)
                {
                }

                // No new photo is pending, so the target file is left as it is and the caller gets
                // RESULT_OK.
                setResult(RESULT_OK);

                mstrSelectedPhotoPath = null;

                FrmPhotoActivity.this.finish();
            }

        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "mShowPopOver - Exception", FrmPhotoActivity.this, ex);
        }
    }

    /**
     * Convenience overload; the path must be non-null, because a null path makes the File
     * constructor throw.
     */
    private void mShowCapturedImage(String strPicturePath)
    {
        mShowCapturedImage(new File(strPicturePath));
    }

    private void mShowCapturedImage(File oPictureFile)
    {
        // The camera button stays visible in both cases so that a capture can always be started. A
        // missing file only hides the preview.
        btnCameraButton.setVisibility(View.VISIBLE);

        if (oPictureFile.exists())
        {
            vCapturedImage.setVisibility(View.VISIBLE);

            Bitmap oRotatedBitmap = cImage.DecodeFileForDisplay(oPictureFile, this, 1, true);

            vCapturedImage.setImageBitmap(oRotatedBitmap);
        }
        else
        {
            vCapturedImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Launches the camera app with a fixed output file. The image directory comes from the app
     * root directory and falls back to external storage, then to the app cache directory.
     */
    private void mOpenCamera() throws IOException
    {
        Intent oIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String strImageCacheDirectory = null;

        try
        {
            strImageCacheDirectory = cApplicationData.sharedApplicationData(this).getAppRootDirectory(getApplicationContext()) + File.separatorChar;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "mOpenCamera", FrmPhotoActivity.this, ex);

            strImageCacheDirectory = null;
        }

        // Fallback when the app root directory is null or could not be read: the external
        // Android/data folder when storage is mounted, otherwise the internal cache directory.
        if (strImageCacheDirectory == null)
        {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                strImageCacheDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separatorChar + "Android" + File.separatorChar +
                        "data" + File.separatorChar;
            }
            else
            {
                strImageCacheDirectory = getApplicationContext().getCacheDir().getAbsolutePath() + File.separatorChar;
            }
        }

        File oNoMediaFile;
        File oNoCacheFile;

        oNoCacheFile = new File(strImageCacheDirectory + ".nocache");

        if (!oNoCacheFile.exists())
        {
            oNoCacheFile.getParentFile().mkdirs();
            oNoCacheFile.createNewFile();
        }

        // A .nomedia file stops the Android media scanner from indexing images in this directory,
        // so the temporary capture stays out of the gallery.
        oNoMediaFile = new File(strImageCacheDirectory + ".nomedia");

        if (!oNoMediaFile.exists())
        {
            oNoMediaFile.getParentFile().mkdirs();
            oNoMediaFile.createNewFile();
        }

        // Every capture reuses the same file name, so each new photo overwrites the last temporary
        // image.
        mstrSelectedPhotoPath = strImageCacheDirectory + "image.jpg";

        File oPictureFile = new File(mstrSelectedPhotoPath);
        // The file is created empty ahead of the camera call; mProcessImageFile later tells a real
        // capture from this placeholder by its length.
        if (!oPictureFile.exists())
        {
            oPictureFile.getParentFile().mkdirs();
            oPictureFile.createNewFile();
        }

        final String SERVICETRAC_FILEPROVIDER = "uk.co.ixnenex.innovise.servicetrac.provider";

        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured to serve the chosen directory.
        Uri oPictureUri = FileProvider.getUriForFile(this, SERVICETRAC_FILEPROVIDER, oPictureFile);

        // On API 21 and below the camera gets a plain file Uri. Newer versions get the content
        // Uri, with read and write access granted through the flags below.
        oIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ? Uri.fromFile(oPictureFile) : oPictureUri);
        oIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        mblnAccepted = false;

        // Handled in onActivityResult under kACTION_IMAGE_CAPTURE, or recovered in onResume if the
        // activity is recreated meanwhile.
        startActivityForResult(oIntent, kACTION_IMAGE_CAPTURE);
    }

    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnVisible, String strTitleText)
    {
        try
        {
            // Only action codes other than kBG_ACTION_PROCESS_IMAGE can show the indicator and
            // disable the buttons. Every call in this class uses that code, so they hide the
            // indicator and enable the buttons.
            if (blnVisible && intAction != kBG_ACTION_PROCESS_IMAGE)
            {
                oIndicatorText.setText(strTitleText);
                vActivityIndicator.setVisibility(View.VISIBLE);

                btnCameraButton.setEnabled(false);
                btnAccept.setEnabled(false);
                btnDiscard.setEnabled(false);
            }
            else
            {
                vActivityIndicator.setVisibility(View.GONE);

                btnCameraButton.setEnabled(true);
                btnAccept.setEnabled(true);
                btnDiscard.setEnabled(true);
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "ShowActivityIndicatorAndLockUI()", this, ex);
        }
    }

    /**
     * Processing work for StartBackgroundTask. It returns true only when the target file exists
     * and is non-empty afterwards, and returns false on an exception or a missing source path.
     */
    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oBackgroundWorker_AsyncTask)
    {
        try
        {
            switch (intAction)
            {
                case kBG_ACTION_PROCESS_IMAGE:

                    // An empty selected path means no capture is pending, so the method returns
                    // false and BackgroundTaskResult closes the screen.
                    if (!TextUtils.isEmpty(mstrSelectedPhotoPath))
                    {
                        mProcessImageFile(mstrSelectedPhotoPath);

                        File oPictureFile = new File(mstrPhotoPath);

                        if (oPictureFile.exists() && oPictureFile.length() > 0)
                        {
                            return true;
                        }
                    }

                    break;
                default:
                    // Other action codes fall through to the base class.
                    return super.BackgroundTaskDoWork(intAction, oBackgroundWorker_AsyncTask);
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "BackgroundTaskDoWork()", this, ex);
        }

        return false;
    }

    @Override
    public void BackgroundTaskResult(int intAction, boolean blnResult, boolean blnCanceled)
    {
        try
        {
            switch (intAction)
            {
                case kBG_ACTION_PROCESS_IMAGE:

                    // On success, the preview is reloaded from the written file unless another
                    // processing run is still in progress.
                    if (blnResult)
                    {
                        File oPictureFile = new File(mstrPhotoPath);

                        if (oPictureFile.exists() && oPictureFile.length() > 0)
                        {
                            if (!mblnIsProcessingImage)
                            {
                                mShowCapturedImage(oPictureFile);
                            }
                        }
                    }
                    else
                    {
                        // Processing failed or had no source file, so the screen closes without
                        // setResult and the caller receives RESULT_CANCELED.
                        mstrSelectedPhotoPath = null;

                        FrmPhotoActivity.this.finish();
                    }

                    break;
                default:
                    super.BackgroundTaskResult(intAction, blnResult, blnCanceled);
                    break;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "BackgroundTaskResult()", this, ex);
        }
    }

    /**
     * Builds a query on the Uri returned by the camera. A missing Uri string yields a null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int intLoaderID, Bundle oBundle)
    {
        switch (intLoaderID)
        {
            case kACTION_IMAGE_LOADER:
                try
                {
                    String strSelectedImageUri = oBundle.getString(kSELECTED_IMAGE_CURSOR_URI);

                    if (TextUtils.isEmpty(strSelectedImageUri))
                    {
                        return null;
                    }
                    else
                    {
                        Uri oUri = Uri.parse(strSelectedImageUri);

                        // Null projection, selection and sort order ask the provider for every
                        // column of the row, which includes the DATA column read in
                        // onLoadFinished.
                        return new CursorLoader(this, oUri, null, null, null, null);
                    }
                }
                catch (Exception ex)
                {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onCreateLoader", FrmPhotoActivity.this, ex);
                }
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> oLoader, Cursor oCursor)
    {
        try
        {
            final int intLoaderIDValue = oLoader.getId();

            switch (intLoaderIDValue)
            {
                case kACTION_IMAGE_LOADER:

                    // The file path comes from the first row only. Processing starts even if that
                    // path is missing, and BackgroundTaskDoWork then returns false, which closes
                    // the screen.
                    if (oCursor != null && oCursor.getCount() > 0 && oCursor.moveToFirst())
                    {
                        String[] strFilePath = {MediaStore.Images.Media.DATA};
                        int intColumnIndex = oCursor.getColumnIndex(strFilePath[0]);
                        mstrSelectedPhotoPath = oCursor.getString(intColumnIndex);

                        File oPictureFile = new File(mstrSelectedPhotoPath);

                        if (oPictureFile.exists())
                        {
                            mShowCapturedImage(oPictureFile);
                        }

                        StartBackgroundTask(kBG_ACTION_PROCESS_IMAGE, "Processing Image");
                    }
                    else
                    {
                        // With no usable row, falls back to the EXTRA_OUTPUT file from
                        // mOpenCamera. This requires mstrSelectedPhotoPath to still hold that
                        // path.
                        File oPictureFile = new File(mstrSelectedPhotoPath);

                        if (oPictureFile.exists())
                        {
                            mShowCapturedImage(oPictureFile);

                            StartBackgroundTask(kBG_ACTION_PROCESS_IMAGE, "Processing Image");
                        }
                        else
                        {
                            mstrSelectedPhotoPath = null;

                            // The capture is dropped here. The screen stays open only if a new
                            // photo or an original is left to show.
                            ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, false, "Procesing Image");

                            if (!mblnPhotoTaken && !mblnHasExisingImage)
                            {
                                mstrSelectedPhotoPath = null;

                                FrmPhotoActivity.this.finish();
                            }
                        }
                    }

                    break;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onLoadFinished", FrmPhotoActivity.this, ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> oLoader)
    {
        try
        {
            final int intLoaderIDValue = oLoader.getId();

            switch (intLoaderIDValue)
            {
                case kACTION_IMAGE_LOADER:

                    // The loader's data is gone, so the capture it pointed to is dropped. The same
                    // rule as onActivityResult decides whether the screen closes.
                    mstrSelectedPhotoPath = null;

                    ShowActivityIndicatorAndLockUI(kBG_ACTION_PROCESS_IMAGE, false, "Processing Image");

                    if (!mblnPhotoTaken && !mblnHasExisingImage)
                    {
                        mstrSelectedPhotoPath = null;

                        FrmPhotoActivity.this.finish();
                    }

                    break;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmPhotoActivity", "onLoaderReset", FrmPhotoActivity.this, ex);
        }
    }

}
