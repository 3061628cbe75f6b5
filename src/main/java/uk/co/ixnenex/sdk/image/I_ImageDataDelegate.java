package uk.co.ixnenex.sdk.image;

import android.graphics.Bitmap;

/**
 * Supplies cImageDownloader with where images are kept on disk and how long they stay there.
 */
public interface I_ImageDataDelegate {

    /** True to delete expired images from the disk cache. */
    boolean AutoDelete();

    /** Milliseconds between two runs of the expired-image cleanup. */
    long AutoDeleteInterval();

    /** True to run the expired-image cleanup now. */
    boolean DeleteExpired();

    /** True to delete this expired image file. */
    boolean DeleteExpired(String strFileName, int intImageType);

    /** Seconds an unused image of this type stays on disk; zero or less keeps it. */
    int ImageDiskCacheDeleteTimeout(int intImageType);

    /**
     * The path on disk where the image with this name and type is kept.
     */
    String FilePathOfImageNamed(String strImageName, int intImageType);

    /** True to download again images older than ImageDiskCacheRefreshRate. */
    boolean AutoRefresh();

    /** Seconds after which an image of this type is downloaded again. */
    int ImageDiskCacheRefreshRate(int intImageType);

    /** The image shown while an image of this type is downloading. */
    Bitmap HoldingImageForSize(int intImageType);
}
