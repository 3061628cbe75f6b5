/*
 * Lets the user draw on a DrawView, optionally over a picked or photographed background, and saves
 * the result as an image or signature answer for the question selected in the current audit
 * session. onCreate loads that question and, for gallery-only or camera-only image questions,
 * starts the matching picker at once; menu items and floating buttons then drive undo, redo,
 * tools, paint and clearing. A picked image reaches the DrawView through onActivityResult, which
 * rotates gallery images per their EXIF data or decodes the camera file, then sets the background
 * after a delay while a loading indicator shows. The shared hasBackgroundImage flag records
 * whether a background is in place, and saveDraw refuses image questions without it. Saving passes
 * through requestPermissions, then a SaveBitmapDialog writing to the path from the intent; when
 * that file exists, the question result is updated and the activity finishes with RESULT_OK.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.byox.drawview.enums.BackgroundScale;
import com.byox.drawview.enums.BackgroundType;
import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.enums.DrawingMode;
import com.byox.drawview.enums.DrawingTool;
import com.byox.drawview.views.DrawView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.dialogs.DrawAttribsDialog;
import uk.co.ixnenex.innovise.servicetrac.dialogs.RequestTextDialog;
import uk.co.ixnenex.innovise.servicetrac.dialogs.SaveBitmapDialog;
import uk.co.ixnenex.innovise.servicetrac.dialogs.SelectChoiceDialog;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.innovise.servicetrac.utils.AnimateUtils;
import uk.co.ixnenex.sdk.image.cImage;

/**
 * Inherits from aFrmNfcActivity; the indicator override below also forwards to that base class.
 */
public class FrmDrawActivity
        extends aFrmNfcActivity
{
    private static final String TAG = "FrmDrawActivity";

    /* **************************************************************************
     * Constants
     * *************************************************************************/
    public static final int kACTION_SET_BACKGROUND_IMAGE = 3000;
    /**
     * Action codes passed to ShowActivityIndicatorAndLockUI and on to the base class to tag which
     * operation is locking the UI.
     */
    public static final int kACTION_TRIM_IMAGE = 4000;
    /**
     * Intent extra key for the target file path; the save dialog writes there and
     * onSaveBitmapCompleted checks that file before updating the answer.
     */
    public static final String kPHOTO_PATH = "photopath";
    /**
     * Permission request code for saving; onRequestPermissionsResult routes it to saveDraw.
     */
    private final int STORAGE_PERMISSIONS = 1000;
    /**
     * Permission request code for the gallery; onRequestPermissionsResult routes it to
     * choosePhotoFromGallary.
     */
    private final int STORAGE_PERMISSIONS2 = 2000;
    /**
     * Activity request codes that onActivityResult uses to tell a gallery pick from a camera
     * capture.
     */
    private static final int kGALLERY = 10;
    private static final int kCAMERA = 20;
    /**
     * Because this constant is true, mOpenCamera always builds an output file and launches the
     * camera.
     */
    private static final boolean kSPECIFY_PATH = true;


    /* **************************************************************************
     * Members
     * *************************************************************************/

    // Members that never change
    private Toolbar mToolbar;
    /**
     * Owns the strokes and the background image; every undo, redo, clear and capture goes through
     * it.
     */
    private DrawView mDrawView;
    private FloatingActionButton mFabClearDraw, mFabUndo, mFabRedo;

    // Members that change during runtime
    cApplicationData oApplicationData = null;
    /**
     * Camera output file set by mOpenCamera and read back in onActivityResult. Being static, the
     * value outlives this activity instance for as long as the process lives.
     */
    private static String mstrSelectedPhotoPath;
    /**
     * Destination path taken from the launching intent, also static; the save dialog and the
     * completion check both use it.
     */
    private static String mstrPhotoPath;
    /**
     * Rotated gallery bitmap handed to SetBackgroundImage; it is recycled and cleared after a
     * successful save.
     */
    private Bitmap currentBitmap;
    /**
     * Stays null if the session lookup in onCreate throws; onCreate and setupToolbar check for
     * that before using it.
     */
    private cQuestionItem selectedQuestionItem;

    /**
     * Set true only once a background has actually been applied to the DrawView. clearDraw resets
     * it, and so does updateUndoRedoButtons when nothing is left to undo.
     */
    boolean hasBackgroundImage = false;

    /* **************************************************************************
     * Override Methods
     * *************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFabClearDraw = (FloatingActionButton) findViewById(R.id.fab_clear);
        mFabUndo = (FloatingActionButton) findViewById(R.id.fab_undo);
        mFabRedo = (FloatingActionButton) findViewById(R.id.fab_redo);

        // Read before anything else so a save later in the lifecycle has its target path.
        mstrPhotoPath = getIntent().getStringExtra(kPHOTO_PATH);
        // Any failure here is swallowed, leaving selectedQuestionItem null.
        try
        {
            oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());
            cAuditSessionWrapper oAuditSessionWrapper = oApplicationData.getCurrentAuditSession(this.getApplicationContext());
            selectedQuestionItem = oAuditSessionWrapper.getSelectedQuestion();
        }catch (Exception ex){}

        // Order matters: setupToolbar reads selectedQuestionItem, and setListeners needs mDrawView
        // from setupDrawView and the buttons found above.
        setupToolbar();
        setupDrawView();
        setListeners();

        // All three buttons start hidden. updateUndoRedoButtons and the draw listeners show them
        // later, as strokes are made.
        mFabRedo.setVisibility(View.GONE);
        mFabUndo.setVisibility(View.GONE);
        mFabClearDraw.setVisibility(View.GONE);
        // Only non-signature questions launch a source at start. GALLERYONLY goes through the
        // permission gate with code 1, CAMERAONLY opens the camera, and any other source waits for
        // the menu.
        if (selectedQuestionItem != null)
            if (selectedQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.SIGNATURE)
            {
                if (selectedQuestionItem.getQuestion().Imagesource == cQuestion.eImageSourceEnumerator.GALLERYONLY)
                    requestPermissions(1);
                else if (selectedQuestionItem.getQuestion().Imagesource == cQuestion.eImageSourceEnumerator.CAMERAONLY)
                    try { mOpenCamera(); } catch (Exception ignored){}
            }
    }

    /**
     * Signatures hide both the camera and background items. Gallery-only hides the camera item and
     * camera-only hides the background item. Both menu callbacks call this, and a null selected
     * question makes it throw to the caller.
     */
    private void mSetupMenuItems(Menu menu) throws Exception
    {
        MenuItem backgroundItem = menu.findItem(R.id.action_draw_background);
        MenuItem cameraItem = menu.findItem(R.id.action_view_camera_option);
        menu.findItem(R.id.action_draw_save);

        if (selectedQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE)
        {
            cameraItem.setVisible(false);
            backgroundItem.setVisible(false);
        }

        if (selectedQuestionItem.getQuestion().Imagesource == cQuestion.eImageSourceEnumerator.GALLERYONLY)
            cameraItem.setVisible(false);
        else if (selectedQuestionItem.getQuestion().Imagesource == cQuestion.eImageSourceEnumerator.CAMERAONLY)
            backgroundItem.setVisible(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // On any exception, it is logged and false is returned, so the menu is not shown.
        try
        {
            mSetupMenuItems(menu);

            return super.onPrepareOptionsMenu(menu);
        }
        catch (Exception oException)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmDraw","onPrepareOptionsMenu()", this, oException);
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_draw, menu);

        // Same item rules as onPrepareOptionsMenu; any exception is logged and false is returned,
        // so the menu is not displayed.
        try
        {
            mSetupMenuItems(menu);

            return true;
        }
        catch (Exception oException)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmDraw","onCreateOptionsMenu()", this, oException);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The undo and redo items repeat the floating-button logic. Both image-source items clear
        // the drawing first, which also resets hasBackgroundImage. Save goes through the
        // permission gate with code 0. Every item then falls through to super.
        switch (item.getItemId())
        {
            case R.id.action_undo:
                if (mDrawView.canUndo())
                {
                    mDrawView.undo();
                    updateUndoRedoButtons();
                }
                break;

            case R.id.action_redo:
                if (mDrawView.canRedo())
                {
                    mDrawView.redo();
                    updateUndoRedoButtons();
                }
                break;

            case R.id.action_draw_tool:
                changeDrawTool();
                break;

            case R.id.action_draw_mode:
                changeDrawMode();
                break;

            case R.id.action_draw_attrs:
                changeDrawAttribs();
                break;

            case R.id.action_view_camera_option:
                clearDraw();
                try {mOpenCamera();} catch (Exception ignored) {}
                break;

            case R.id.action_draw_background:
                clearDraw();
                requestPermissions(1);
                break;

            case R.id.action_draw_save:
                requestPermissions(0);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults)
    {
        // Only the first grant result is checked. On grant, the action runs 600 ms later through a
        // Handler rather than inside this callback; on denial, nothing happens.
        switch (requestCode)
        {
            case STORAGE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            saveDraw();
                        }
                    }, 600);
                }
                break;

            case STORAGE_PERMISSIONS2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            choosePhotoFromGallary();
                        }
                    }, 600);
                }
                break;
        }
    }

    /* **************************************************************************
     * Private Methods
     * *************************************************************************/
    private void setupToolbar()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // With no selected question, the action bar keeps its default title.
        if (selectedQuestionItem != null)
            getSupportActionBar().setTitle(selectedQuestionItem.getQuestion().Name);
    }

    private void setupDrawView()
    {
        mDrawView = (DrawView) findViewById(R.id.draw_view);
        // Sets the text size used when the DrawView is in TEXT mode.
        mDrawView.setFontSize(70f);
    }

    private void setListeners()
    {
        // Keeps the floating undo, redo and clear buttons in step with the DrawView's history as
        // drawing starts, ends, clears or replays.
        mDrawView.setOnDrawViewListener(new DrawView.OnDrawViewListener()
        {
            @Override
            public void onStartDrawing()
            {
                updateUndoRedoButtons();
            }

            @Override
            public void onEndDrawing()
            {

                // The clear button is animated in only when it is INVISIBLE and out only when it
                // is VISIBLE, so repeated events do not replay the animation.
                updateUndoRedoButtons();

                if (mFabClearDraw.getVisibility() == View.INVISIBLE)
                    AnimateUtils.ScaleInAnimation(mFabClearDraw, 50, 300, new OvershootInterpolator(), true);
            }

            @Override
            public void onClearDrawing()
            {
                updateUndoRedoButtons();

                if (mFabClearDraw.getVisibility() == View.VISIBLE)
                    AnimateUtils.ScaleOutAnimation(mFabClearDraw, 50, 300, new OvershootInterpolator(), true);
            }

            @Override
            public void onRequestText()
            {
                // TEXT mode asks for the string through a dialog. Confirming fills in the pending
                // text element; cancelling tells the DrawView to drop it.
                RequestTextDialog oRequestTextDialog = RequestTextDialog.newInstance("");
                oRequestTextDialog.setOnRequestTextListener(new RequestTextDialog.OnRequestTextListener()
                {
                    @Override
                    public void onRequestTextConfirmed(String text)
                    {
                        mDrawView.refreshLastText(text);
                    }

                    @Override
                    public void onRequestTextCancelled()
                    {
                        mDrawView.cancelTextRequest();
                    }
                });
                oRequestTextDialog.show(getSupportFragmentManager(), "requestText");
            }

            @Override
            public void onAllMovesPainted()
            {
                // After replayed moves finish painting, the buttons are refreshed 300 ms later,
                // and the clear button reappears only if something is on the canvas.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateUndoRedoButtons();

                        if (!mDrawView.isDrawViewEmpty())
                            mFabClearDraw.setVisibility(View.VISIBLE);
                    }
                }, 300);
            }
        });

        mFabClearDraw.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearDraw();
            }
        });

        mFabUndo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDrawView.canUndo())
                {
                    mDrawView.undo();
                    updateUndoRedoButtons();
                }
            }
        });

        mFabRedo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDrawView.canRedo())
                {
                    mDrawView.redo();
                    updateUndoRedoButtons();
                }
            }
        });
    }

    private void changeDrawTool()
    {
        // The chosen index is used directly as DrawingTool.values()[which], so these labels must
        // stay in the enum's declaration order.
        SelectChoiceDialog oChoiceDialog = SelectChoiceDialog.newInstance("Select a draw tool",
                "PEN", "LINE", "ARROW", "RECTANGLE", "CIRCLE", "ELLIPSE");
        oChoiceDialog.setOnChoiceDialogListener(new SelectChoiceDialog.OnChoiceDialogListener()
        {
            @Override
            public void onChoiceSelected(int which)
            {
                mDrawView.setDrawingTool(DrawingTool.values()[which]);
            }
        });
        oChoiceDialog.show(getSupportFragmentManager(), "choiceDialog");
    }

    private void changeDrawMode()
    {
        // Same index-to-enum mapping as changeDrawTool, here into DrawingMode, so the label order
        // must match that enum.
        SelectChoiceDialog oChoiceDialog = SelectChoiceDialog.newInstance("Select a draw mode",
                "DRAW", "TEXT", "ERASER");
        oChoiceDialog.setOnChoiceDialogListener(new SelectChoiceDialog.OnChoiceDialogListener()
        {
            @Override
            public void onChoiceSelected(int which)
            {
                mDrawView.setDrawingMode(DrawingMode.values()[which]);
            }
        });
        oChoiceDialog.show(getSupportFragmentManager(), "choiceDialog");
    }

    private void changeDrawAttribs()
    {
        // The dialog starts from the DrawView's current paint. Each refresh copies every attribute
        // back; the stroke width is truncated to int, so 4.7 becomes 4.
        DrawAttribsDialog oAttrsDialog = DrawAttribsDialog.newInstance();
        oAttrsDialog.setPaint(mDrawView.getCurrentPaintParams());
        oAttrsDialog.setOnCustomViewDialogListener(new DrawAttribsDialog.OnCustomViewDialogListener()
        {
            @Override
            public void onRefreshPaint(Paint paint)
            {
                mDrawView.setDrawColor(paint.getColor())
                        .setPaintStyle(paint.getStyle())
                        .setDither(paint.isDither())
                        .setDrawWidth((int) paint.getStrokeWidth())
                        .setDrawAlpha(paint.getAlpha())
                        .setAntiAlias(paint.isAntiAlias())
                        .setLineCap(paint.getStrokeCap())
                        .setFontFamily(paint.getTypeface())
                        .setFontSize(paint.getTextSize());
            }
        });
        oAttrsDialog.show(getSupportFragmentManager(), "drawAttribs");
    }

    /**
     * True only when the flag is set and a background drawable exists; for a BitmapDrawable, its
     * bitmap must also be non-null.
     */
    private boolean hasImage(DrawView drawView) {
        boolean hasImage;
        Drawable backgroundImage = drawView.getBackground();
        hasImage = (hasBackgroundImage && backgroundImage!=null);
        if (hasImage && (backgroundImage instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable)backgroundImage).getBitmap() != null;
        }

        return hasImage;
    }

    private void saveDraw()
    {
        // Image questions need a background in place; other answer types, such as signatures, can
        // be saved from strokes alone.
        if (hasBackgroundImage || selectedQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.IMAGE)
        {
            // canUndo is the test for there being anything to save; an empty history shows the
            // same toast as a missing image.
            if (mDrawView != null && mDrawView.canUndo())
            {
                SaveBitmapDialog oSaveBitmapDialog = SaveBitmapDialog.newInstance();

                // The capture is an array whose first entry is the bitmap and whose second is its
                // format; both feed the dialog preview.
                Object[] preview = mDrawView.createCapture(DrawingCapture.BITMAP);
                oSaveBitmapDialog.setFileName(mstrPhotoPath);
                // Signatures are cropped to their ink before preview. The trim runs synchronously
                // here, with the indicator shown and hidden around it. If the trim throws, the
                // untrimmed capture is kept.
                if (selectedQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE)
                {
                    try
                    {
                        ShowActivityIndicatorAndLockUI(kACTION_TRIM_IMAGE, true, "Optimising Signature");
                        Bitmap originalBitmap = (Bitmap) preview[0];
                        Bitmap resizedBitmap = TrimBitmap(originalBitmap);
                        preview[0] = resizedBitmap;

                    }catch (Exception exception)
                    {

                    }finally
                    {
                        ShowActivityIndicatorAndLockUI(kACTION_TRIM_IMAGE, false, "Optimising Signature");
                    }
                }
                oSaveBitmapDialog.setPreviewBitmap((Bitmap) preview[0]);
                oSaveBitmapDialog.setPreviewFormat(String.valueOf(preview[1]));

                oSaveBitmapDialog.setOnSaveBitmapListener(new SaveBitmapDialog.OnSaveBitmapListener()
                {
                    @Override
                    public void onSaveBitmapCompleted()
                    {
                        // Only a non-empty file at the target path counts as a completed save;
                        // otherwise the activity stays open and the answer is left unchanged.
                        File oFile = new File(mstrPhotoPath);
                        if (oFile.exists() && oFile.length() > 0)
                        {
                            try
                            {
                                //Mark the Question result as Active
                                if(selectedQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)
                                {
                                    selectedQuestionItem.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
                                    selectedQuestionItem.QuestionResult.Overriddencreatedon = cServerTime.Now(FrmDrawActivity.this.getApplicationContext());

                                    //Change Text Answer to 1 Image Attached

                                    if (selectedQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.IMAGE)
                                    {
                                        selectedQuestionItem.QuestionResult.Textanswer = "1 Image Attached";
                                    }else
                                    {
                                        selectedQuestionItem.QuestionResult.Textanswer = "1 Signature Attached";
                                    }
                                }
                                else
                                {
                                    // Text answer starts with the current number of attachments
                                    int intNumberOfAttachments = Integer.parseInt(selectedQuestionItem.QuestionResult.Textanswer.split(" ")[0]);
                                    //Add one to number of files attached
                                    intNumberOfAttachments = intNumberOfAttachments + 1;

                                    //Change Text Answer to the new number of attachments
                                    if (selectedQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.IMAGE)
                                    {
                                        selectedQuestionItem.QuestionResult.Textanswer = intNumberOfAttachments + " Images Attached";
                                    }else
                                    {
                                        selectedQuestionItem.QuestionResult.Textanswer = intNumberOfAttachments + " Signatures Attached";
                                    }
                                }

                                // Pushes the updated result into the session's selected question
                                // so the caller sees it. Any exception in this block is swallowed,
                                // and the activity still finishes with RESULT_OK.
                                cAuditSessionWrapper oAuditSessionWrapper = oApplicationData.getCurrentAuditSession(FrmDrawActivity.this.getApplicationContext());
                                if (oAuditSessionWrapper != null && oAuditSessionWrapper.getSelectedQuestion()!= null)
                                {
                                    oAuditSessionWrapper.getSelectedQuestion().QuestionResult = selectedQuestionItem.QuestionResult;
                                }

                            }catch (Exception exception)
                            {

                            }

                            // Frees the gallery bitmap before finishing; the isRecycled check
                            // stops a second recycle.
                            if (currentBitmap !=null && !currentBitmap.isRecycled())
                            {
                                currentBitmap.recycle();
                                currentBitmap = null;
                            }
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                    }

                    // Cancelling only closes the dialog; the drawing stays for another attempt.
                    @Override
                    public void onSaveBitmapCanceled()
                    {

                    }
                });
                oSaveBitmapDialog.show(getSupportFragmentManager(), "saveBitmap");
            }else
            {
                cApplicationData.ShowToast(getApplicationContext(), "Cannot save without an Image");
            }
        }
        else
        {
            cApplicationData.ShowToast(getApplicationContext(), "Cannot save without an Image");
        }
    }

    public void choosePhotoFromGallary()
    {
        // Results return to onActivityResult under kGALLERY with the picked image's content URI.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, kGALLERY);
    }

    private void clearDraw()
    {
        // Restarting the drawing also drops any background, so the flag is reset with it.
        mDrawView.restartDrawing();
        hasBackgroundImage = false;
    }

    private void updateUndoRedoButtons()
    {
        // With no history, the undo button is hidden and the background flag cleared. With
        // history, it is shown only once a background exists; otherwise its visibility is left as
        // it was.
        if (!mDrawView.canUndo())
        {
            mFabUndo.setVisibility(View.GONE);
            hasBackgroundImage = false;
        }
        else if (hasBackgroundImage)
        {
            mFabUndo.setVisibility(View.VISIBLE);
        }

        if (!mDrawView.canRedo())
            mFabRedo.setVisibility(View.GONE);
        else
            mFabRedo.setVisibility(View.VISIBLE);
    }

    // information: 0 = save the drawing, 1 = pick a background image from the gallery
    private void requestPermissions(final int information)
    {
        // API 33 and up needs no permission for saving and READ_MEDIA_IMAGES for the gallery. API
        // 23 to 32 needs both external-storage permissions for either action. Older versions act
        // at once. Denied requests come back through onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (information == 0)
            {
                saveDraw();
            }
            else if (information == 1)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, STORAGE_PERMISSIONS2);
                else
                    choosePhotoFromGallary();
            }
        }
        else if (Build.VERSION.SDK_INT >= 23)
        {
            if (information == 0)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest
                        .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS);
                else
                    saveDraw();
            }else if (information == 1)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest
                        .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS2);
                else
                    choosePhotoFromGallary();
            }
        }
        else
        {
            if (information == 0)
                saveDraw();
            else if (information == 1)
                choosePhotoFromGallary();
        }
    }

    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, final boolean blnLock, final String actionDescription)
    {
        try
        {
            // The view update is posted with runOnUiThread, so this method can be called from any
            // thread. lock true shows the indicator with the description; false hides it.
            Runnable aRunnable = new Runnable()
            {
                @Override
                public void run() {
                    try {
                        LinearLayout oActivityIndicator = findViewById(R.id.activity_indicator);
                        TextView oTextView = findViewById(R.id.progressTitle);
                        oTextView.setText(actionDescription);
                        if (blnLock) {
                            oActivityIndicator.setVisibility(View.VISIBLE);
                        } else {
                            oActivityIndicator.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {

                    }
                }

            };
            this.runOnUiThread(aRunnable);

            // The base class gets the same action code and lock state after the local view has
            // been queued.
            super.ShowActivityIndicatorAndLockUI(intAction,blnLock, actionDescription);


        }catch (Exception e)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowActivityIndicatorAndLockUI", this.getApplicationContext(), e);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        /*
        If user cancelled the action
         */
        if (resultCode == RESULT_CANCELED)
            return;// Do nothing

        if (requestCode == kGALLERY)
        {
            // A gallery result without data is ignored; failures while loading or rotating are
            // swallowed.
            if (data != null)
            {
                Uri contentURI = data.getData();
                try
                {
                    CheckIfNeedToRotate(contentURI);
                }
                catch (Exception ignored)
                {
                }
            }
        }
        else
        {
            try
            {
                // The camera was given EXTRA_OUTPUT, so the image is read from
                // mstrSelectedPhotoPath, and only when the result carries no URI of its own.
                if (requestCode == kCAMERA && resultCode == Activity.RESULT_OK)
                {
                    Uri oOutputFileUri = null;

                    if (data != null)
                        oOutputFileUri = data.getData();
                    if (oOutputFileUri == null)
                    {
                        File oFile = new File(mstrSelectedPhotoPath);
                        if (oFile.exists()) {
                            mShowCapturedImage(oFile);
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Waits 1500 ms with the loading indicator shown, then posts to the DrawView's queue to set
     * currentBitmap scaled CENTER_INSIDE. The flag turns true only then, so saving an image
     * question before that point is refused.
     */
    private void SetBackgroundImage()
    {
        try
        {
            if (mDrawView == null)
            {
                return;
            }
            ShowActivityIndicatorAndLockUI(kACTION_SET_BACKGROUND_IMAGE,true, "Loading");
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mDrawView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDrawView.setBackgroundImage(currentBitmap, BackgroundType.BITMAP, BackgroundScale.CENTER_INSIDE);
                            ShowActivityIndicatorAndLockUI(kACTION_SET_BACKGROUND_IMAGE,false, "Loading");
                            hasBackgroundImage = true;
                        }
                    });
                }
            }, 1500);
        } catch (Exception oException) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmDrawActivity", "SetBackgroundImage", this, oException);
        }
    }

    /**
     * Loads the full bitmap, resolves a file path for the EXIF reader, and rotates by the mapped
     * angle with filtering. For example, ORIENTATION_ROTATE_90 gives 90, turning a 4000x3000 image
     * into 3000x4000. Other orientations map to 0, leaving the matrix unrotated.
     */
    private void CheckIfNeedToRotate(Uri contentURI) throws Exception
    {
        Bitmap myBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);

        String strPath2 = getRealPathFromURI(contentURI);
        ExifInterface ei = new ExifInterface(strPath2);
        int intValue = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int intDegrees = exifToDegrees(intValue);
        Matrix oMatrix = new Matrix();
        if (intValue != 0)
        {
            oMatrix.preRotate(intDegrees);
        }

        currentBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), oMatrix, true); // rotating bitmap

        SetBackgroundImage();


    }

    /**
     * With no cursor, the URI's own path is used. Otherwise the DATA column of the first row is
     * read and the cursor is closed.
     */
    private String getRealPathFromURI(Uri contentURI)
    {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        String strResult;
        if (cursor == null)
        {
            strResult = contentURI.getPath();
        }
        else
        {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            strResult = cursor.getString(idx);
            cursor.close();
        }
        return strResult;
    }

    /**
     * Launches the camera without an output file; the result comes back under kCAMERA.
     */
    private void takePhotoFromCamera()
    {
        PackageManager oPackageManager = getApplicationContext().getPackageManager();
        if (oPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            Intent oIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            oIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(oIntent, kCAMERA);
        }
        else
            cApplicationData.ShowToast(getApplicationContext(), R.string.camera_hardware_not_present);
    }

    /**
     * Uses the app root directory, falling back to external storage's Android/data folder or the
     * cache directory. The fixed name image.jpg means each capture overwrites the previous one.
     * The .nomedia marker keeps the folder out of the media scanner.
     */
    private void mOpenCamera() throws IOException
    {
        Intent oIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String strPath = null;
        if (kSPECIFY_PATH)
        {
            try
            {
                cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
                strPath = oApplicationData.getAppRootDirectory(this.getApplicationContext()) + File.separatorChar;
            }
            catch (Exception oException)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mOpenCamera", this, oException);
            }
            if (strPath == null)
            {
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                    strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar;
                else
                    strPath = getApplicationContext().getCacheDir().getAbsolutePath() + File.separatorChar;
            }
            File oNoCacheFile = new File(strPath + ".nocache");
            if (!oNoCacheFile.exists())
            {
                oNoCacheFile.getParentFile().mkdirs();
                oNoCacheFile.createNewFile();
            }
            File oNoMediaFile = new File(strPath + ".nomedia");
            if (!oNoMediaFile.exists()) {
                oNoMediaFile.getParentFile().mkdirs();
                oNoMediaFile.createNewFile();
            }
            mstrSelectedPhotoPath = strPath + "image.jpg";
            File oFile = new File(mstrSelectedPhotoPath);
            if (!oFile.exists())
            {
                oFile.getParentFile().mkdirs();
                oFile.createNewFile();
            }

            // API 21 and below receive a file URI; newer versions receive a FileProvider content
            // URI. The grant flags let the camera app write to it.
            Uri oUri = FileProvider.getUriForFile(this, "uk.co.ixnenex.innovise.servicetrac.provider", oFile);
            oIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT <= 21 ? Uri.fromFile(oFile) : oUri );
            oIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(oIntent, kCAMERA);
        }
    }

    /**
     * Same delayed background step as SetBackgroundImage, but the decoded bitmap stays local and
     * is not stored in currentBitmap, so the recycle after saving never touches it.
     */
    private void mShowCapturedImage(File oPictureFile)
    {
        try
        {
            if (mDrawView == null)
                return;
            if (oPictureFile.exists())
            {
                final Bitmap oResizedBitmap = cImage.DecodeFileForDisplay(oPictureFile, this, 1.0f, true);

                ShowActivityIndicatorAndLockUI(kACTION_SET_BACKGROUND_IMAGE,true, "Loading");
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mDrawView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mDrawView.setBackgroundImage(oResizedBitmap, BackgroundType.BITMAP, BackgroundScale.CENTER_INSIDE);
                                ShowActivityIndicatorAndLockUI(kACTION_SET_BACKGROUND_IMAGE,false, "Loading");

                                hasBackgroundImage = true;

                            }
                        });
                    }
                }, 1500);
            }
        }
        catch (Exception oException)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmDrawActivity", "mShowCapturedImage", this, oException);
        }
    }


    /**
     * Scans columns from the left and right, and rows from the top and bottom, for the first pixel
     * that is not exactly opaque white, then crops to those bounds. With ink spanning x 10 to 60
     * and y 5 to 40, it returns the 50x35 region starting at (10, 5). Each scan calls getPixel per
     * pixel, so blank images are scanned in full.
     */
    public static Bitmap TrimBitmap(Bitmap bmp)
    {
        int imgHeight = bmp.getHeight();
        int imgWidth  = bmp.getWidth();

        //TRIM WIDTH - LEFT
        int startWidth = 0;
        for(int x = 0; x < imgWidth; x++) {
            if (startWidth != 0) break;
            for (int y = 0; y < imgHeight; y++) {
                if (bmp.getPixel(x, y) != Color.WHITE) {
                    startWidth = x;
                    break;
                }
            }
        }

        //TRIM WIDTH - RIGHT
        int endWidth = 0;
        for(int x = imgWidth - 1; x >= 0; x--) {
            if (endWidth != 0) break;
            for (int y = 0; y < imgHeight; y++) {
                if (bmp.getPixel(x, y) != Color.WHITE) {
                    endWidth = x;
                    break;
                }
            }
        }

        //TRIM HEIGHT - TOP
        int startHeight = 0;
        for(int y = 0; y < imgHeight; y++) {
            if (startHeight != 0) break;
            for (int x = 0; x < imgWidth; x++) {
                if (bmp.getPixel(x, y) != Color.WHITE) {
                    startHeight = y;
                    break;
                }
            }
        }

        //TRIM HEIGHT - BOTTOM
        int endHeight = 0;
        for(int y = imgHeight - 1; y >= 0; y--) {
            if (endHeight != 0) break;
            for (int x = 0; x < imgWidth; x++) {
                if (bmp.getPixel(x, y) != Color.WHITE) {
                    endHeight = y;
                    break;
                }
            }
        }

        return Bitmap.createBitmap(bmp,
                startWidth,
                startHeight,
                endWidth - startWidth,
                endHeight - startHeight);
    }

    /**
     * Maps the three EXIF rotation tags to 90, 180 and 270 degrees; every other value, including
     * the flip tags, gives 0.
     */
    private static int exifToDegrees(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

}
