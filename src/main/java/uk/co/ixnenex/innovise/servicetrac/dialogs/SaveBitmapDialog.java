/*
 * Shows a bitmap preview in an alert dialog and, on Save, writes that bitmap as a JPEG to a
 * caller-given path. The caller sets the bitmap, file name and listener through setters before the
 * dialog is shown. Save reports the outcome through onSaveBitmapCompleted or onSaveBitmapCanceled.
 * Cancel reports onSaveBitmapCanceled.
 */
package uk.co.ixnenex.innovise.servicetrac.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.ixnenex.innovise.servicetrac.R;

public class SaveBitmapDialog
    extends
    DialogFragment
{

  /**
   * Used both for the preview and for the saved image, so it must be set before the dialog is
   * created for the preview to show it.
   */
  private Bitmap mPreviewBitmap;
  private String mPreviewFormat;
  /**
   * Path given straight to File, so it must be set before Save is pressed.
   */
  private String fileName;
  
  /**
   * Optional: every callback is null-checked, so with no listener the dialog still saves and
   * closes.
   */
  private OnSaveBitmapListener onSaveBitmapListener;

  public SaveBitmapDialog()
  {
  }

  public static SaveBitmapDialog newInstance()
  {
    return new SaveBitmapDialog();
  }

  @Override
  public Dialog onCreateDialog(
      Bundle savedInstanceState)
  {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // A null root is enough here because setView on the AlertDialog attaches the view.
    View dialogView = inflater.inflate(R.layout.layout_save_bitmap, null);

    ImageView previewImageView = (ImageView) dialogView.findViewById(R.id.iv_capture_preview);
    if(mPreviewBitmap != null)
    {
      previewImageView.setBackgroundColor(Color.WHITE);
      previewImageView.setImageBitmap(mPreviewBitmap);
    }
    else
    {
      // Without a bitmap, a colour resource fills the preview as a placeholder.
      previewImageView.setImageResource(R.color.colorAccent);
    }

    AlertDialog dialog = new AlertDialog.Builder(getContext())
         .setView(dialogView)
         .setPositiveButton("Save", new DialogInterface.OnClickListener() {
           @Override public void onClick(DialogInterface dialog, int which) {
             // The save runs on the click thread before dismiss, so the listener hears the result
             // while the dialog is still open.
             saveImage();
             SaveBitmapDialog.this.dismiss();
           }
         })
         .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
           @Override public void onClick(DialogInterface dialog, int which) {
             if(onSaveBitmapListener != null)
             {
               onSaveBitmapListener.onSaveBitmapCanceled();
             }
             SaveBitmapDialog.this.dismiss();
           }
         }).create();

    return dialog;
  }

  private void saveImage()
  {
    try
    {
      // A null fileName makes this throw before anything is written; the catch below logs it and
      // reports it to the listener as a cancellation instead of completion.
      File file = new File(fileName);
      // If the file already exists, createNewFile leaves it alone and the stream below truncates
      // it, so an existing file is overwritten.
      file.createNewFile();
      FileOutputStream out = new FileOutputStream(file);
      // Always written as JPEG at quality 100, whatever mPreviewFormat holds; a null
      // mPreviewBitmap also lands in the catch.
      mPreviewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.flush();
      out.close();

      if(onSaveBitmapListener != null)
      {
        onSaveBitmapListener.onSaveBitmapCompleted();
      }
    }
    catch(Exception ex)
    {
      Log.e("SaveBitmapDialog", "Failed to save bitmap", ex);
      if(onSaveBitmapListener != null)
      {
        onSaveBitmapListener.onSaveBitmapCanceled();
      }
    }
  }

  public void setPreviewBitmap(Bitmap bmp)
  {
    mPreviewBitmap = bmp;
  }

  public void setFileName(String _fileName)
  {
    fileName = _fileName;
  }

  public void setPreviewFormat(String previewFormat)
  {
    mPreviewFormat = previewFormat;
  }

  public void setOnSaveBitmapListener(OnSaveBitmapListener listener)
  {
    onSaveBitmapListener = listener;
  }

  /**
   * A canceled callback means either the user pressed Cancel or the save failed.
   */
  public interface OnSaveBitmapListener
  {
    void onSaveBitmapCompleted();
    void onSaveBitmapCanceled();
  }

}
