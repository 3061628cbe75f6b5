package uk.co.ixnenex.sdk.image;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * <h1>cImageRequest</h1>
 * <p>
 *  This class contains information about the image (bitmap, name and type) and about the handler the message should reply to when the downloading is finished
 * </p>
 *
 */
public
class cImageRequest {
    /**
     * Reference to the handler for when the image is downloaded
     */
    public cImageDownloadHandler DownloadHandler;

    /**
     * The name of the image
     */
    public String ImageName;
    /**
     * Type of the image
     */
    public int ImageType;
    /**
     * The actual image
     */
    public Bitmap Image;
    /**
     * Whether the image is out of date
     */
    public boolean IsOutOfDate;
    /**
     * Whether the image needs to be date checked
     */
    public boolean NeedsDateCheck;
    /**
     * Flag to allow external objects to related this request to their own objects
     */
    public int Tag;
    /**
     * Is this a default image other than the one required
     */
    public boolean IsDefaultImage;

    /**
     * Constructor - Constructs a cImageRequest object from a passed in data bundle containing a image bitmap and information about the image
     *
     * @param oDataBundle
     *            Data object containing the image data and information about the image bitmap
     *
     * @see android.os.Bundle
     */
    public cImageRequest(Bundle oDataBundle) {
        // Values missing from the bundle fall back to Bundle defaults: null, 0 or false.
        PopulateFromBundle(oDataBundle);
    }

    /**
     * Constructor - Constructs a cImageRequest object for the passed in image name and type
     *
     * @param strImageName
     *            The name of the image
     *
     * @param intType
     *            The type of the image
     *
     */
    public cImageRequest(String strImageName, int intType) {
        ImageName = strImageName;
        ImageType = intType;
        IsOutOfDate = false;
        NeedsDateCheck = false;
        Image = null;
        Tag = 0;
        IsDefaultImage = false;
        DownloadHandler = null;
    }

    /**
     * This method populates the class variables with the corresponding information from a passed in data bundle
     *
     * @param oDataBundle
     *            Data object containing the image data and information about the image bitmap
     *
     * @see cImageRequest
     * @see android.os.Bundle
     */
    public void PopulateFromBundle(Bundle oDataBundle) {
        // The keys come from BundleParts so writing and reading use identical strings.
        ImageName = oDataBundle.getString(BundleParts.BUNDLE_ImageName.toString());
        ImageType = oDataBundle.getInt(BundleParts.BUNDLE_ImageType.toString());
        IsOutOfDate = oDataBundle.getBoolean(BundleParts.BUNDLE_IsOutOfDate.toString());
        NeedsDateCheck = oDataBundle.getBoolean(BundleParts.BUNDLE_NeedsDateCheck.toString());
        Tag = oDataBundle.getInt(BundleParts.BUNDLE_Tag.toString());
        IsDefaultImage = oDataBundle.getBoolean(BundleParts.BUNDLE_IsDefaultImage.toString());
        // DownloadHandler is not in the bundle, so a request rebuilt here has no handler.
        Image = oDataBundle.getParcelable(BundleParts.BUNDLE_Image.toString());
    }

    /**
     * This method adds the image data and information to a passed in bundle object
     *
     * @param oDataBundle
     *            Data bundle object that the image and information should be added to
     *
     * @see cImageRequest
     * @see android.os.Bundle
     */
    public void AddToBundle(Bundle oDataBundle) {
        oDataBundle.putString(BundleParts.BUNDLE_ImageName.toString(), ImageName);
        oDataBundle.putInt(BundleParts.BUNDLE_ImageType.toString(), ImageType);
        oDataBundle.putBoolean(BundleParts.BUNDLE_IsOutOfDate.toString(), IsOutOfDate);
        oDataBundle.putBoolean(BundleParts.BUNDLE_NeedsDateCheck.toString(), NeedsDateCheck);
        oDataBundle.putInt(BundleParts.BUNDLE_Tag.toString(), Tag);
        oDataBundle.putBoolean(BundleParts.BUNDLE_IsDefaultImage.toString(), IsDefaultImage);
        // Bitmap is Parcelable, so the image travels inside the bundle itself.
        oDataBundle.putParcelable(BundleParts.BUNDLE_Image.toString(), Image);
    }

    /**
     * This method creates a new bundle object with data and information from a class instance
     *
     * @return Bundle object containing the image data
     *
     * @see cImageRequest
     * @see android.os.Bundle
     */
    public Bundle CreateBundle() {
        // A fresh bundle holds only the fields added by AddToBundle.
        Bundle oDataBundle = new Bundle();

        AddToBundle(oDataBundle);

        return oDataBundle;
    }

    public String CacheKey() {
        // Example: type 2 and name "a.png" give "2_a.png"; a null name gives "2_null".
        return ImageType + "_" + ImageName;
    }

    /**
     * The names are the bundle keys; renaming one breaks reading bundles written under the old
     * name.
     */
    private enum BundleParts {
        BUNDLE_ImageName("ImageName"),
        BUNDLE_ImageType("ImageType"),
        BUNDLE_IsOutOfDate("IsOutOfDate"),
        BUNDLE_NeedsDateCheck("NeedsDateCheck"),
        BUNDLE_Image("Image"),
        BUNDLE_Tag("Tag"),
        BUNDLE_IsDefaultImage("IsDefaultImage");

        private final String name;
        private BundleParts(String strName){name = strName;}
        /**
         * Returns the key string rather than the constant name, which is what the bundle calls
         * rely on.
         */
        public String toString(){return name;}
    }
}
