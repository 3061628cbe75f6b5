package uk.co.ixnenex.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import uk.co.ixnenex.sdk.io.cFile;

// cImage
//
// Static utility class for manipulating, loading and saving image files

public class cImage
{
    private static final String kDEBUG_TAG = "cImage";
    /**
     * Shared static state: each call resets it to normal before reading EXIF, and concurrent
     * calls overwrite each other's value.
     */
    private static int intOrientation = ExifInterface.ORIENTATION_NORMAL;    // The last used orientation is stored as part of the class and reset to normal when rotation isn't read

    public static Bitmap DecodeFileForDisplay (File oImageFile, Context oContext, boolean blnAllowRotate)
    // Decodes the file as displayable on the device and returns the result as a bitmap - optionally rotates according to the EXIF orientation
    {
        return (DecodeFileForDisplay (oImageFile, oContext, 1, blnAllowRotate));    // 100%
    }

    public static Bitmap DecodeFileForDisplay (File oImageFile, Context oContext, float fltPercentageOfDisplay, boolean blnAllowRotate)
    // Decodes the file as displayable on the device and returns the result as a bitmap - optionally rotates according to the EXIF orientation
    {
        // Determine display size

        Display display = ((WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics ();
        display.getMetrics (displaymetrics);

        int intMaxDimension = Math.max (displaymetrics.widthPixels, displaymetrics.heightPixels);
        // For example, a 1080x1920 display at 0.5 gives 960.
        intMaxDimension = Math.round (intMaxDimension * fltPercentageOfDisplay);

        return (DecodeFileForDisplay (oImageFile, intMaxDimension, blnAllowRotate));
    }


    public static void ScaleImageFile (String strImageFile, int intMaxDimension, boolean blnAllowRotate)
            throws IOException
    // Scales the image to the specified size (maintains aspect ratio) and saves the image to disk at the same filepath
    {
        ScaleImageFile (strImageFile, strImageFile, intMaxDimension, blnAllowRotate);
    }

    public static void ScaleImageFile (String strSrcFile, String strDestFile, int intMaxDimension, boolean blnAllowRotate)
            throws IOException
    // Scales the image to the specified size (maintains aspect ratio) and saves the image to the specified file
    {
        // First we check the orientation and apply the appropriate rotation
        // matrix transformation if the orientation is anything other than
        // normal (e.g. 90deg rotation clockwise)

        boolean blnIsRotated = false;

        cImage.intOrientation = ExifInterface.ORIENTATION_NORMAL;

        if (blnAllowRotate)
        {
            // Determine whether the image needs rotating

            try
            {
                ExifInterface oExifInterface = new ExifInterface (strSrcFile);
                cImage.intOrientation = oExifInterface.getAttributeInt (ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (IOException evt)
            {
                evt.printStackTrace ();
            }
        }

        Matrix oMatrix = new Matrix ();

        // ORIENTATION_NORMAL and any other value, such as mirrored or undefined, leave
        // blnIsRotated false, so no rotation is applied.
        switch  (cImage.intOrientation)
        {
            case ExifInterface.ORIENTATION_NORMAL:
              oMatrix.postRotate (180);           // Not applied, as blnIsRotated stays false
              break;

            case ExifInterface.ORIENTATION_ROTATE_90:
              oMatrix.postRotate (90);
              blnIsRotated = true;
              break;

            case ExifInterface.ORIENTATION_ROTATE_180:
              oMatrix.postRotate (180);
              blnIsRotated = true;
              break;

            case ExifInterface.ORIENTATION_ROTATE_270:
              oMatrix.postRotate (270);
              blnIsRotated = true;
              break;

            default:
              break;
        }

        // Resize if needed

        BitmapFactory.Options oFactoryOptions = new BitmapFactory.Options ();
        oFactoryOptions.inJustDecodeBounds = true;

        FileInputStream stmInputCrop = new FileInputStream (strSrcFile);
        // With inJustDecodeBounds set only outWidth and outHeight are filled in and the returned
        // bitmap is null.
        Bitmap oCroppedImage = BitmapFactory.decodeStream (stmInputCrop, null, oFactoryOptions);
        stmInputCrop.close ();

        int intSampleSize = 1;

        // *NOTE: we resize if the image size is larger than max OR it was rotated (in order to make it a normal image)

        if (oFactoryOptions.outHeight > intMaxDimension || oFactoryOptions.outWidth > intMaxDimension)
        {
            int intMaxSize = Math.max (oFactoryOptions.outHeight, oFactoryOptions.outWidth);

            // Rounds log2(size/max) to the nearest power of two: 4000 px to 1000 px gives 4, while
            // 3000 px to 1000 px gives log2(3)=1.58, rounded to 2, so the output can exceed the
            // maximum. Decoders treat inSampleSize below 1 as 1.
            intSampleSize = (int) Math.pow (2, (int) Math.round (Math.log ((double)intMaxDimension / intMaxSize) / Math.log (0.5)));
        }
        else if (!blnIsRotated)         // = The image isn't resized or rotated, so we just copy the file and return
        {
            // If the source and destination are not the same file, then copy the source to the destination (and return):

            if (!strSrcFile.equalsIgnoreCase (strDestFile))
            {
                cFile.copyFile (strSrcFile, strDestFile);
            }

            return;
        }

        BitmapFactory.Options oResamplingOptions = new BitmapFactory.Options ();
        oResamplingOptions.inSampleSize = intSampleSize;

        //Store the bitmap in our global image

        FileInputStream stmInput = new FileInputStream (strSrcFile);
        // decodeStream returns null for an undecodable file, which makes the rotate or save step
        // below throw.
        oCroppedImage = BitmapFactory.decodeStream (stmInput, null, oResamplingOptions);
        stmInput.close ();

        // If there is rotation to be applied then create a new bitmap by applying the matrix

        if (blnIsRotated)
        {
            Bitmap oTempBitmap = Bitmap.createBitmap (oCroppedImage, 0, 0, oCroppedImage.getWidth (), oCroppedImage.getHeight (), oMatrix, true);
            oCroppedImage.recycle ();
            oCroppedImage = oTempBitmap;
        }

        // Save the rotated (and resized) image to disk

        cImage.SaveImage (oCroppedImage, strDestFile);

        // Recycle the bitmap (to reduce memory usage)

        oCroppedImage.recycle ();
    }

    public static void SaveImage (Bitmap oBitmap, String strDestFile)
            throws IOException
    // Saves the Bitmap oBitmap using the JPEG format at file path strDestFile - potentially overwriting any existing file
    {
        File oDestFile = new File (strDestFile);
        SaveImage (oBitmap, oDestFile);
    }

    public static void SaveImage (Bitmap oBitmap, File oDestFile)
            throws IOException
    // Saves the Bitmap oBitmap using the JPEG format at file oDestFile - potentially overwriting any existing file
    {
        OutputStream fOut = new FileOutputStream (oDestFile);
        // Always JPEG at quality 90, whatever the destination extension; the stream is left open
        // if compress or flush throws.
        oBitmap.compress (Bitmap.CompressFormat.JPEG, 90, fOut);
        fOut.flush ();
        fOut.close ();
    }

    public static Bitmap DecodeFileForDisplay (File oImageFile, int intMaxImageSize, boolean blnAllowRotate)
    // Decodes the file as displayable on the device

    {
        // Determine whether the image needs rotating

        cImage.intOrientation = ExifInterface.ORIENTATION_NORMAL;

        if (blnAllowRotate)
        {
            try
            {
                ExifInterface oExifInterface;

                // Both branches pass the same path string.
                if (Build.VERSION.SDK_INT > 23)
                    oExifInterface = new ExifInterface (oImageFile.toString());
                else
                    oExifInterface = new ExifInterface (oImageFile.getPath());

                cImage.intOrientation = oExifInterface.getAttributeInt (ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (IOException evt)
            {
                evt.printStackTrace ();
            }
        }

        // Resize

        try
        {
            BitmapFactory.Options oFactoryOptions = new BitmapFactory.Options ();
            oFactoryOptions.inJustDecodeBounds = true;

            FileInputStream stmInputCrop = new FileInputStream (oImageFile);
            BitmapFactory.decodeStream (stmInputCrop, null, oFactoryOptions);
            stmInputCrop.close ();

            int intSampleSize = 1;

            if (oFactoryOptions.outHeight > intMaxImageSize || oFactoryOptions.outWidth > intMaxImageSize)
            {
                int intMaxSize = Math.max (oFactoryOptions.outHeight, oFactoryOptions.outWidth);

                intSampleSize = (int) Math.pow (2, (int) Math.round (Math.log ((double)intMaxImageSize / intMaxSize) / Math.log (0.5)));
            }

            BitmapFactory.Options oResamplingOptions = new BitmapFactory.Options ();
            oResamplingOptions.inSampleSize = intSampleSize;
            // A mutable bitmap is requested here only; the rotated copy made below is a new
            // bitmap.
            oResamplingOptions.inMutable = true;

            FileInputStream stm = new FileInputStream (oImageFile);
            Bitmap oBitmap = BitmapFactory.decodeStream (stm, null, oResamplingOptions);
            stm.close ();

            Matrix oMatrix = new Matrix ();

            switch (cImage.intOrientation)
            {
                case ExifInterface.ORIENTATION_NORMAL:
                    // The decoded bitmap is returned without rotation, and may be null if decoding
                    // failed.
                    return (oBitmap);                       // No rotation required

                case ExifInterface.ORIENTATION_ROTATE_90:
                    oMatrix.postRotate (90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    oMatrix.postRotate (180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    oMatrix.postRotate (270);
                    break;

                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    return (oBitmap);                       // If there is no usable EXIF metadata, we just display the raw bitmap
            }

            // Apply the rotation matrix and return
            if (oBitmap == null)
                return (null);
            Bitmap oTempBitmap = Bitmap.createBitmap (oBitmap, 0, 0, oBitmap.getWidth (), oBitmap.getHeight (), oMatrix, true);
            oBitmap.recycle ();
            return (oTempBitmap);
        }
        catch (FileNotFoundException oException)
        {
            oException.printStackTrace ();
            return (null);
        }
        catch (IOException oException)
        {
            oException.printStackTrace ();
            return (null);
        }
    }

  public static Bitmap DecodeFileForDisplay (Context oContext, int resId, int intMaxImageSize, boolean blnAllowRotate)
    // Decodes the resource as displayable on the device (blnAllowRotate is not used for resources)

  {
    // Resize

    try
    {
      BitmapFactory.Options oFactoryOptions = new BitmapFactory.Options ();
      oFactoryOptions.inJustDecodeBounds = true;  // Store basic (size) info in the oFactoryOptions object without actually decoding the file

      BitmapFactory.decodeResource (oContext.getResources(), resId, oFactoryOptions);

      int intSampleSize = 1;

    /// Determine the sample size - i.e. how many times smaller than the original image it will be scale (i.e. if 2 then it will be 1/2 the original size)

      if (oFactoryOptions.outHeight > intMaxImageSize || oFactoryOptions.outWidth > intMaxImageSize)
      {
        int intMaxSize = Math.max (oFactoryOptions.outHeight, oFactoryOptions.outWidth);
        int intNumerator = intMaxImageSize;       // This is the max size (specified by the calling function)

        // The same power-of-two rounding as for files: 2048 px into 512 px gives a sample size of
        // 4.
        intSampleSize = (int) Math.pow (2, (int) Math.round (Math.log (intNumerator / (double) intMaxSize) / Math.log (0.5)));
      }

      BitmapFactory.Options oResamplingOptions = new BitmapFactory.Options ();
      oResamplingOptions.inSampleSize = intSampleSize;

      return BitmapFactory.decodeResource (oContext.getResources(), resId, oResamplingOptions);
    }
    catch (Exception oException)
    {
      oException.printStackTrace ();
      return (null);
    }
  }
}
