package uk.co.ixnenex.sdk.image;

import android.content.Context;

/**
 * Told by cImageDownloadHandler when a requested image has been downloaded.
 */
public interface I_ImageDownloadDelegate {

    /**
     * True to have ImageDownloaded called on the UI thread; getContext must then be an Activity.
     */
    boolean InvokeOnUIThread();

    /**
     * Must be an Activity when InvokeOnUIThread returns true.
     */
    Context getContext();

    /**
     * Called on the UI thread only when InvokeOnUIThread is true.
     */
    void ImageDownloaded(cImageRequest oImageRequest);
}
