/*
 * Shows a live camera preview on a SurfaceView. The view registers itself as its holder's
 * callback, and each surfaceChanged pauses the camera, binds it to the surface, picks the largest
 * supported preview size that fits, sets portrait orientation and restarts the preview. The
 * cameraConfigured flag is shared by initPreview, startPreview and stopPreviewAndFreeCamera, so
 * parameters are set only on the first successful configuration per camera and the preview is not
 * started before that. setCamera swaps cameras by stopping and releasing the old one, then
 * configuring the new one against the current surface frame.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class cCameraPreview extends SurfaceView implements SurfaceHolder.Callback 
{
    private static final String kDEBUG_TAG = "cCameraPreview";
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean cameraConfigured;

    public cCameraPreview(Context context, Camera camera) 
    {
        super(context);
        mCamera = camera;

        // *** Install a SurfaceHolder.Callback so we get notified when the
        // *** underlying surface is created and destroyed.

        mHolder = getHolder();
        mHolder.addCallback(this);

        // *** Deprecated setting, but required on Android versions prior to 3.0

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) 
    {
        // *** The preview is set up in surfaceChanged
    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        // Take care of releasing the Camera preview in the activity.
    }

    public void surfaceChanged(SurfaceHolder holder, int pixelFormat, int width, int windowHeight) 
    {
        // Without a surface there is nothing to bind the camera to, so the change is ignored.
        if (mHolder.getSurface() == null) return;

        // *** Pause the preview before making any changes.

        try 
        {
            // Wrapped because the camera may not be previewing yet; any exception here is ignored.
            mCamera.stopPreview();
        }
        catch (Exception ex) { }

        // *** Make any resize, rotate or reformatting changes here.
        // *** Start preview with new settings.

        initPreview(width, windowHeight);

        startPreview();
    }

    /**
     * Keeps the supported size with the largest area that fits within both limits. For example,
     * with 800x480 and sizes 640x480, 720x480 and 1280x720, it returns 720x480. Returns null if
     * none fit, and then initPreview leaves the camera unconfigured.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) 
    {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) 
        {
            if (size.width <= width && size.height <= height) 
            {
                if (result == null) 
                    result = size;
                else 
                {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) 
                        result = size;
                }
            }
        }

        return (result);
    }

    private void initPreview(int width, int height) 
    {
        if (mCamera != null && mHolder.getSurface() != null) 
        {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (Throwable t) {}

            // Parameters are applied once per camera, so a later surface change with new
            // dimensions keeps the first chosen size.
            if (!cameraConfigured) 
            {
                Camera.Parameters parameters = mCamera.getParameters();
                Camera.Size size = getBestPreviewSize(width, height, parameters);

                if (size != null) 
                {
                    parameters.setPreviewSize(size.width, size.height);
                    mCamera.setParameters(parameters);
                    // *** Rotate the preview to portrait
                    mCamera.setDisplayOrientation(90);

                    cameraConfigured = true;
                }
            }
        }
    }
    
    private void startPreview() 
    {
        if (cameraConfigured && mCamera != null) 
        {
            mCamera.startPreview();
        }
    }

    public void setCamera(Camera newCamera)
    {
        // The same instance needs no change. Otherwise the old camera is released below, so
        // callers must not keep using it.
        if (mCamera == newCamera) { return; }

        stopPreviewAndFreeCamera();

        mCamera = newCamera;

        if (mCamera != null)
        {
            initPreview(mHolder.getSurfaceFrame().width(), mHolder.getSurfaceFrame().height());
            startPreview();
        }
    }

    private void stopPreviewAndFreeCamera()
    {
 
        if (mCamera != null)
        {
            // *** Stop preview before releasing the camera

            mCamera.stopPreview();

            mCamera.release();
            mCamera = null;

            // Cleared so the next camera gets its own preview size and orientation.
            cameraConfigured = false;
        }

    }
}
