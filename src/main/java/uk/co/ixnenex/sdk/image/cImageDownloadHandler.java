package uk.co.ixnenex.sdk.image;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * <h1>cImageDownloadHandler</h1>
 * <p>
 *  This class provides a generic image handler class for use in conjunction with the {@link cImageDownloader} class <br>
 *  Requests to download images from the image server through the downloader thread will send a message back through the thread handler to showing that the image has been downloaded
 * </p>
 *
 */
public class cImageDownloadHandler
extends
Handler
implements
Runnable {
    /**
     * Handler's id for downloaded image messages
     */
    public final static int HANDLER_MESSAGE_ID_ImageRequest = 0;

    /**
     * Image downloader delegate
     */
    public I_ImageDownloadDelegate DownloadDelegate;

    /**
     * Constructs a cImageDownloadHandler object
     *
     * @param oImageDownloadDelegate
     *            Image download delegate
     *
     * @see android.os.Handler
     */
    public cImageDownloadHandler(I_ImageDownloadDelegate oImageDownloadDelegate) {
        DownloadDelegate = oImageDownloadDelegate;
    }

    @Override
    public final void handleMessage(Message oMessage) {
        // Only HANDLER_MESSAGE_ID_ImageRequest is acted on; any other what value is ignored.
        switch (oMessage.what) {
            case HANDLER_MESSAGE_ID_ImageRequest:
                handleImageLoadedMessage(oMessage);
                break;

            default:
                break;
        }
    }

    /**
     * This method handles the firing off of messages once images have finished downloading from the server
     *
     * @param oMessage
     *            Data about the downloaded image
     *
     * @see android.os.Handler
     * @see android.os.Message
     */
    protected final void handleImageLoadedMessage(Message oMessage) {
        Bundle oDataBundle = oMessage.getData();
        // The request is rebuilt from the bundle, so fields not written by AddToBundle, such as
        // DownloadHandler, are null here.
        cImageRequest oImageRequest = new cImageRequest(oDataBundle);
        handleImageLoaded(oImageRequest);
    }

    /**
     * This method handles the firing off of messages once images have finished downloading from the server
     *
     * @param oImageRequest
     *            Data about the downloaded image
     *
     * @see android.os.Handler
     * @see android.os.Message
     */
    protected void handleImageLoaded(cImageRequest oImageRequest) {
        if (DownloadDelegate != null) {
            if (DownloadDelegate.InvokeOnUIThread()) {
                // Captured per post so each result is delivered on its own.
                final cImageRequest oPostedRequest = oImageRequest;

                // Requires the delegate's context to be an Activity, or this cast throws.
                Activity oActivity = (Activity) DownloadDelegate.getContext();
                oActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the delegate may have been removed between posting and running.
                        if (DownloadDelegate != null) {
                            DownloadDelegate.ImageDownloaded(oPostedRequest);
                        }
                    }
                });
            }
            else {
                DownloadDelegate.ImageDownloaded(oImageRequest);
            }
        }
    }

    private cImageRequest moImageRequest;
    @Override
    public void run() {
        // Checked again because the delegate may have been removed between posting and running.
        if(DownloadDelegate != null) {
            DownloadDelegate.ImageDownloaded(moImageRequest);
        }
    }


    private static final String kDEBUG_TAG = "cImageDownloadHandler";
}
