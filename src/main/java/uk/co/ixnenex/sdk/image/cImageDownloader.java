package uk.co.ixnenex.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * <h1>cImageDownloader</h1>
 * <p>
 *  This class provides the core image downloading functionality <br>
 *  Images are downloaded onto a background thread and once they have been retrieved from the server, a message is sent back through the thread handler to showing that the image has been downloaded
 * </p>
 *
 */
public
class cImageDownloader
implements
Runnable {
    //Main image downloader objects
    /**
     * Data delegate to work on
     */
    private I_ImageDataDelegate moImageDataDelegate;
    /**
     * The shared downloader instance
     */
    private static cImageDownloader moImageDownloader;
    /**
     * Reference to the database object for disk caching images
     */
    private cImageDatabase moDatabase;
    /**
     * Memory cache of the downloaded images
     */
    private Cache<String, Bitmap> moMemoryCache;

    /**
     * Low priority image download queue
     */
    private LinkedList<cImageRequest> mlstLowPriority;
    /**
     * High priority image download queue
     */
    private LinkedList<cImageRequest> mlstHighPriority;

    /**
     * Thread object
     */
    private Thread moDownloaderThread;

    /**
     * Whether the thread is running or not
     */
    private boolean mblnIsRunning;
    /**
     * Whether the thread is flagged to stop working or not
     */
    private boolean mblnShouldStop;

    /**
     * Time of the last disk cache deletion
     */
    private long mlngLastAutoDelete;

    /**
     * The initial number of images the memory cache is sized for
     */
    private static final int MAX_MEMORY_CACHE_SIZE = 10;
    /**
     * How long, in minutes, the images should be stored in the memory cache
     */
    private static final int MEMORY_CACHE_EXPIRATION = 5;
    /**
     * The maximum number of threads that can access or write to the image memory cache
     */
    private static final int MAX_MEMORY_CACHE_ACCESS_THREADS = 2;

    /**
     * Constructs a cImageDownloader object
     *
     * @param oImageDataDelegate
     *            Image data delegate
     *
     * @param oDatabase
     *            Reference to the database object for disk caching images
     *
     * @see com.google.common.cache.Cache
     * @see com.google.common.cache.CacheBuilder
     * @see I_ImageDataDelegate
     * @see cImageDatabase
     */
    private cImageDownloader(I_ImageDataDelegate oImageDataDelegate,
                             cImageDatabase oDatabase) {
        moImageDataDelegate = oImageDataDelegate;

        CacheBuilder<Object,Object> oCacheBuilder = CacheBuilder.newBuilder();
        // This sets the starting size only; it does not cap how many images the cache holds.
        oCacheBuilder.initialCapacity(MAX_MEMORY_CACHE_SIZE);
        // 5 minutes times 60 gives 300 seconds after each put.
        oCacheBuilder.expireAfterWrite(MEMORY_CACHE_EXPIRATION * 60, TimeUnit.SECONDS);
        oCacheBuilder.concurrencyLevel(MAX_MEMORY_CACHE_ACCESS_THREADS);
        // Soft values let the garbage collector drop bitmaps under memory pressure, so any lookup
        // may miss.
        oCacheBuilder.softValues();
        moMemoryCache = oCacheBuilder.build();

        mlstLowPriority = new LinkedList<cImageRequest>();
        mlstHighPriority = new LinkedList<cImageRequest>();

        moDownloaderThread = null;

        mblnIsRunning = false;
        mblnShouldStop = false;

        mlngLastAutoDelete = 0;

        moDatabase = oDatabase;
    }

    /**
     * Constructs the singleton image downloader object
     *
     * @param oImageDataDelegate
     *            Image data delegate
     *
     * @param oContext
     *            The current activity context
     *
     * @return The instance of cImageDownloader
     *
     */
    public
    static
    cImageDownloader SharedInstance(I_ImageDataDelegate oImageDataDelegate, Context oContext) {
        if (moImageDownloader == null) {

            cImageDatabase oDB = null;
            // The disk-cache database is opened only when auto delete is on; otherwise moDatabase
            // stays null.
            if (oImageDataDelegate.AutoDelete()) {
                oDB = cImageDatabase.SharedInstance(oContext);
            }


            // Later calls return this instance and ignore their delegate and context arguments.
            moImageDownloader = new cImageDownloader(oImageDataDelegate, oDB);
        }

        return moImageDownloader;
    }

    /**
     * Destroy singleton image downloader object and any references held
     *
     */
    public
    static
    void ClearSharedInstance() {
        if (moImageDownloader != null) {

            // Only flags the loop to stop; the thread may still be running when the instance is
            // cleared.
            moImageDownloader.Stop();

            if (moImageDownloader.moDatabase != null) {
                moImageDownloader.moDatabase.Dispose();
                moImageDownloader.moDatabase = null;
            }

            moImageDownloader = null;
        }
    }

    @Override
    public void run() {
        try {
            mDownloadLoop();
        }
        catch (Exception e) {
            e.printStackTrace();
            mblnIsRunning = false;
        }
    }

    /**
     * Tell object that it can now work on downloading images
     *
     */
    public void Start() {
        if (!mblnIsRunning) {
            // A new thread is made only if none exists or the last one has ended, so at most one
            // loop runs.
            if (moDownloaderThread == null
                || moDownloaderThread.isAlive() == false) {
                // Reset before starting so a Stop from an earlier run does not end the new thread
                // at once.
                mblnShouldStop = false;
                moDownloaderThread = new Thread(this);
                moDownloaderThread.start();
            }
        }
    }

    /**
     * Tell object that it should stop working on downloading images
     *
     */
    public
    void Stop() {
        mblnShouldStop = true;
    }

    public void clear() {
        moMemoryCache.invalidateAll();
    }


    private
    void mDeleteExpired() {
        if (moImageDataDelegate.AutoDelete()) {
            Long lngTime = new Date().getTime();
            // Example: with an interval of 60000 and a last run at 1000, cleanup runs again only
            // once now passes 61000.
            if (lngTime - mlngLastAutoDelete > moImageDataDelegate.AutoDeleteInterval()) {
                if (moImageDataDelegate.DeleteExpired()) {
                    mlngLastAutoDelete = lngTime;

                    // Load all image types
                    int[] aintImageTypes = cImageDBTable.LoadAllImageTypes(moDatabase.GetConnection());

                    for (int intImageType : aintImageTypes) {
                        int intTimeoutSeconds = moImageDataDelegate.ImageDiskCacheDeleteTimeout(intImageType);

                        // Example: a timeout of 3600 seconds gives 3600000 milliseconds; zero or
                        // negative timeouts skip that type.
                        long intTimeoutMiliSeconds = (intTimeoutSeconds * 1000L);
                        if(intTimeoutMiliSeconds <= 0) continue;

                        // Rows last accessed before this moment count as expired.
                        Long lngDeleteTime = new Date().getTime() - intTimeoutMiliSeconds;

                        // Load all Expired images of this type
                        cImageDBTable[] atblImages = cImageDBTable.LoadAllExpiredImages(moDatabase.GetConnection(), lngDeleteTime, intImageType);

                        // Call delegate for all expired images of this type
                        for(cImageDBTable oTable : atblImages) {
                            // Let delegate delete file if wanted
                            if(moImageDataDelegate.DeleteExpired(oTable.FileName, oTable.ImageType)) {
                                // Delete file
                                File oFile = new File(oTable.FileName);

                                // The file is removed only when the delegate agrees, but the row
                                // is deleted below either way.
                                if(oFile.exists()) {
                                    oFile.delete();
                                }
                            }
                        }

                        // Delete ALL Expired images
                        cImageDBTable.DeleteAllExpiredImages(moDatabase.GetConnection(), lngDeleteTime, intImageType);
                    }
                }

                // Set even when DeleteExpired returns false, so the delegate is asked again only
                // after another interval.
                mlngLastAutoDelete = lngTime;
            }
        }
    }

    /**
     * The main downloading loop running on the thread
     *
     */
    private void mDownloadLoop() {
        mblnIsRunning = true;
        boolean blnContinue = true;

        // The loop ends when both queues are empty after one pass, or when Stop is called.
        while (blnContinue && !mblnShouldStop) {
            blnContinue = false;
            cImageRequest oImageRequest = null;
            boolean blnHighPriority = false;

            synchronized (mlstHighPriority) {
                if (!mlstHighPriority.isEmpty()) {
                    // Peeked, not removed, so the request stays visible to RemoveDelegate while it
                    // downloads.
                    oImageRequest = mlstHighPriority.peek();
                    blnContinue = true;
                    blnHighPriority = true;
                }
            }

            // Low priority requests are taken only when the high priority queue is empty.
            if (!blnContinue) {
                synchronized (mlstLowPriority) {
                    if (!mlstLowPriority.isEmpty()) {
                        // Removed at once, so a low priority request in progress can no longer
                        // have its handler cleared.
                        oImageRequest = mlstLowPriority.remove();
                        blnContinue = true;
                    }
                }
            }

            if (blnContinue) {
                DownloadImageRequest(oImageRequest);

                // Removed by identity after the download; a newer request added at the front
                // meanwhile is left in place.
                if(blnHighPriority) {
                    synchronized (mlstHighPriority) {
                        mlstHighPriority.remove(oImageRequest);
                    }
                }
            }
            else {
                // Runs once each time both queues are empty; requests added meanwhile keep the loop going.
                mDeleteExpired();
                synchronized (mlstHighPriority) {
                    blnContinue = !mlstHighPriority.isEmpty();
                }
                synchronized (mlstLowPriority) {
                    blnContinue = blnContinue || !mlstLowPriority.isEmpty();
                }
            }
        }

        mblnIsRunning = false;
    }

    /**
     * Processes an image download request taken from the queues; this implementation does nothing
     *
     * @param oImageRequest
     *            Data about the image and which handler to pass replies to when downloaded
     *
     * @see cImageRequest
     * @see cImageDownloadHandler
     *
     */
    public void DownloadImageRequest(cImageRequest oImageRequest) {
    }

    /**
     * This method adds passed in image download requests to the high or low priority queue
     *
     * @param oImageRequest
     *            Data about the image and which handler to pass replies to when downloaded
     *
     * @param blnHighPriority
     *            Whether this image should be downloaded immediately or not
     *
     * @see cImageRequest
     * @see cImageDownloadHandler
     *
     */
    public void addImageDownload(cImageRequest oImageRequest,
                                 boolean blnHighPriority) {
        if (blnHighPriority) {
            synchronized (mlstHighPriority) {
                // Added at the front, so the newest high priority request is served first.
                mlstHighPriority.addFirst(oImageRequest);
            }
        }
        else {
            synchronized (mlstLowPriority) {
                mlstLowPriority.add(oImageRequest);
            }
        }

        // Restarts the worker thread if it has finished; the loop exits when queues empty, so each
        // add must call this.
        this.Start();
    }

    public void addImageDownload(String strImageName,
                                 int intImageType,
                                 boolean blnHighPriority,
                                 boolean blnCheckOutOfDate) {
        cImageRequest oRequest = new cImageRequest(strImageName, intImageType);
        oRequest.NeedsDateCheck = blnCheckOutOfDate;
        oRequest.DownloadHandler = null;

        addImageDownload(oRequest, blnHighPriority);
    }

    public Bitmap LoadAndReturnImageForDisplay(String strImageName,
                                               int intImageType,
                                               I_ImageDownloadDelegate oDownloadDelegate,
                                               int intTag) {
        // Each call wraps the delegate in a new handler, so later removal matches by delegate
        // rather than handler.
        return LoadAndReturnImageForDisplay(strImageName, intImageType, new cImageDownloadHandler(oDownloadDelegate), intTag);
    }

    public Bitmap LoadAndReturnImageForDisplay(String strImageName,
                                               int intImageType,
                                               cImageDownloadHandler oDownloadHandler,
                                               int intTag) {

        // Remove all associated delegates for this request
        RemoveDelegate(oDownloadHandler, intTag, intImageType);

        cImageRequest oRequest = new cImageRequest(strImageName, intImageType);
        oRequest.DownloadHandler = oDownloadHandler;
        oRequest.Tag = intTag;

        String strFileName = moImageDataDelegate.FilePathOfImageNamed(strImageName, intImageType);

        // Looked up twice; a soft value can be collected between the two calls, leaving Image
        // null.
        if(moMemoryCache.getIfPresent(oRequest.CacheKey()) != null) {
            oRequest.Image = moMemoryCache.getIfPresent(oRequest.CacheKey());
            oRequest.IsDefaultImage = false;
        }
        else {
            File oCachedFile = new File(strFileName);
            // A zero-length file is treated as missing and downloaded again.
            if (oCachedFile.exists() && oCachedFile.length() != 0) {
                try {
                    // Create the image from the cached file
                    oRequest.Image = cImageDownloader.BitmapFromFile(oCachedFile);

                    oRequest.IsDefaultImage = false;

                    moMemoryCache.put(oRequest.CacheKey(), oRequest.Image);

                    if(moImageDataDelegate.AutoDelete()) {
                        cImageDBTable.SetLastAccessedDateForFile(strFileName, oRequest.ImageType);
                    }

                    // Check for request refresh
                    oCachedFile = new File(strFileName);

                    if (oCachedFile.exists()) {
                        if (moImageDataDelegate.AutoRefresh() && oCachedFile.length() > 0) {
                            java.util.Calendar cal = java.util.Calendar.getInstance();
                            cal.add(Calendar.SECOND, -moImageDataDelegate.ImageDiskCacheRefreshRate(oRequest.ImageType));

                            if (oCachedFile.lastModified() < cal.getTimeInMillis()) {
                                oRequest.IsOutOfDate = true;
                                this.addImageDownload(oRequest, true);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    oRequest.Image = mGetHolidingImageForType(oRequest.ImageType);

                    oRequest.IsDefaultImage = true;
                }
            }
            else {
                // Return a holding image and kick of a request to download the needed file.
                oRequest.Image = mGetHolidingImageForType(intImageType);
                this.addImageDownload(oRequest, true);
            }
        }

        return oRequest.Image;
    }

    public void LoadImageForDisplay(String strImageName,
                                    int intImageType,
                                    I_ImageDownloadDelegate oDownloadDelegate,
                                    int intTag) {
        LoadImageForDisplay(strImageName, intImageType, new cImageDownloadHandler(oDownloadDelegate), intTag);
    }

    public void LoadImageForDisplay(String strImageName,
                                    int intImageType,
                                    cImageDownloadHandler oDownloadHandler,
                                    int intTag) {

        //Remove all associated delegates for this request
        RemoveDelegate(oDownloadHandler, intTag, intImageType);

        cImageRequest oRequest = new cImageRequest(strImageName, intImageType);
        oRequest.DownloadHandler = oDownloadHandler;
        oRequest.Tag = intTag;

        String strFileName = moImageDataDelegate.FilePathOfImageNamed(strImageName, intImageType);

        if (moMemoryCache.getIfPresent(oRequest.CacheKey()) != null) {
            oRequest.Image = moMemoryCache.getIfPresent(oRequest.CacheKey());
            oRequest.IsDefaultImage = false;
            // A memory hit still updates the last accessed date so the disk file is not expired
            // while in use.
            if(moImageDataDelegate.AutoDelete()) {
                cImageDBTable.SetLastAccessedDateForFile(strFileName, oRequest.ImageType);
            }
            File oCachedFile = new File(strFileName);

            if (oCachedFile.exists()) {
                if (moImageDataDelegate.AutoRefresh() && oCachedFile.length() > 0) {
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.add(Calendar.SECOND, -moImageDataDelegate.ImageDiskCacheRefreshRate(oRequest.ImageType));

                    if (oCachedFile.lastModified() < cal.getTimeInMillis()) {
                        oRequest.IsOutOfDate = true;
                        this.addImageDownload(oRequest, true);
                    }
                }
            }
        }
        else {
            File oCachedFile = new File(strFileName);
            if (oCachedFile.exists() && oCachedFile.length() > 0) {
                // Create the image from the cached file
                try {
                    oRequest.Image = cImageDownloader.BitmapFromFile(oCachedFile);

                    oRequest.IsDefaultImage = false;

                    if(moImageDataDelegate.AutoDelete()) {
                        cImageDBTable.SetLastAccessedDateForFile(strFileName, oRequest.ImageType);
                    }
                }
                catch(Exception e) {
                    oRequest.Image = mGetHolidingImageForType(oRequest.ImageType);

                    oRequest.IsDefaultImage = true;
                }

                // Check for request refresh
                if (moImageDataDelegate.AutoRefresh()) {
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    cal.add(Calendar.SECOND, -moImageDataDelegate.ImageDiskCacheRefreshRate(oRequest.ImageType));

                    if (oCachedFile.lastModified() < cal.getTimeInMillis()) {
                        oRequest.IsOutOfDate = true;
                        this.addImageDownload(oRequest, true);
                    }
                }
            }
            else {
                // Return a holding image and kick of a request to download the needed file.
                oRequest.Image = mGetHolidingImageForType(intImageType);

                oRequest.IsDefaultImage = true;

                this.addImageDownload(oRequest, true);
            }
        }

        try {
            // The result goes through handleImageLoaded at once; a later download may call the
            // handler again with the real image.
            if (oRequest.DownloadHandler != null) {
                // Pass the result to the handler
                oRequest.DownloadHandler.handleImageLoaded(oRequest);
            }
        }
        catch(Exception e) {}
    }


    /**
     * Remove reference to a download delegate for all requests being worked on by the current downloader
     *
     * @param oImageDownloadDelegate
     *            Delegate that should be removed
     *
     */
    public
    static
    void RemoveDelegate(I_ImageDownloadDelegate oImageDownloadDelegate) {
        if (moImageDownloader != null) {
            moImageDownloader.mRemoveDelegate(oImageDownloadDelegate);
        }
    }

    /**
     * Remove reference to a download delegate for all requests being worked on by the current downloader
     *
     * @param oImageDownloadDelegate
     *            Delegate that should be removed
     *
     */
    private
    void mRemoveDelegate(I_ImageDownloadDelegate oImageDownloadDelegate) {
        synchronized (mlstHighPriority) {
            if (!mlstHighPriority.isEmpty()) {
                for (cImageRequest oImageRequest : mlstHighPriority) {
                    try {
                        if (oImageRequest.DownloadHandler != null) {
                            if (oImageRequest.DownloadHandler.DownloadDelegate != null) {
                                // Compared by identity; the handler's delegate is also cleared so
                                // a result already posted is not delivered.
                                if (oImageRequest.DownloadHandler.DownloadDelegate == oImageDownloadDelegate) {
                                    oImageRequest.DownloadHandler.DownloadDelegate = null;
                                    oImageRequest.DownloadHandler = null;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        synchronized (mlstLowPriority) {
            if (!mlstLowPriority.isEmpty()) {
                for (cImageRequest oImageRequest : mlstLowPriority) {
                    try {
                        if (oImageRequest.DownloadHandler != null) {
                            if (oImageRequest.DownloadHandler.DownloadDelegate != null) {
                                if (oImageRequest.DownloadHandler.DownloadDelegate == oImageDownloadDelegate) {
                                    oImageRequest.DownloadHandler.DownloadDelegate = null;
                                    oImageRequest.DownloadHandler = null;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Remove reference to a download handler for all requests being worked on by the current downloader
     *
     * @param oImageDownloadHandler
     *            Handler that should be removed
     *
     */
    protected
    void RemoveDelegate(cImageDownloadHandler oImageDownloadHandler) {
        synchronized (mlstHighPriority) {
            if (!mlstHighPriority.isEmpty()) {
                for (cImageRequest oImageRequest : mlstHighPriority) {
                    try {
                        // Matches the same handler, or a different handler wrapping the same
                        // delegate.
                        if (oImageRequest.DownloadHandler != null
                            && (oImageRequest.DownloadHandler == oImageDownloadHandler
                                || (oImageRequest.DownloadHandler.DownloadDelegate != null
                                    && oImageDownloadHandler.DownloadDelegate != null
                                    && oImageRequest.DownloadHandler.DownloadDelegate == oImageDownloadHandler.DownloadDelegate))) {
                            oImageRequest.DownloadHandler = null;
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        synchronized (mlstLowPriority) {
            if (!mlstLowPriority.isEmpty()) {
                for (cImageRequest oImageRequest : mlstLowPriority) {
                    try {
                        if (oImageRequest.DownloadHandler != null
                            && (oImageRequest.DownloadHandler == oImageDownloadHandler
                                || (oImageRequest.DownloadHandler.DownloadDelegate != null
                                    && oImageDownloadHandler.DownloadDelegate != null
                                    && oImageRequest.DownloadHandler.DownloadDelegate == oImageDownloadHandler.DownloadDelegate))) {
                            oImageRequest.DownloadHandler = null;
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Remove reference to a download handler for all requests of a type being worked on by the current downloader
     *
     * @param oImageDownloadHandler
     *            Handler that should be removed
     *
     */
    protected
    void RemoveDelegate(cImageDownloadHandler oImageDownloadHandler, int intTag, int intImageType) {
        synchronized (mlstHighPriority) {
            if (!mlstHighPriority.isEmpty()) {
                for (cImageRequest oImageRequest : mlstHighPriority) {
                    try {
                        if(oImageRequest.DownloadHandler != null) {
                            // Only requests with the same tag and image type are detached; others
                            // for that delegate still deliver.
                            if(oImageRequest.Tag == intTag && oImageRequest.ImageType == intImageType) {
                                if(oImageRequest.DownloadHandler == oImageDownloadHandler
                                    || (oImageRequest.DownloadHandler.DownloadDelegate != null
                                        && oImageDownloadHandler.DownloadDelegate != null
                                        && oImageRequest.DownloadHandler.DownloadDelegate == oImageDownloadHandler.DownloadDelegate)) {
                                    oImageRequest.DownloadHandler = null;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        synchronized (mlstLowPriority) {
            if (!mlstLowPriority.isEmpty()) {
                for (cImageRequest oImageRequest : mlstLowPriority) {
                    try {
                        if (oImageRequest.DownloadHandler != null) {
                            if(oImageRequest.Tag == intTag && oImageRequest.ImageType == intImageType) {
                                if(oImageRequest.DownloadHandler == oImageDownloadHandler
                                    || (oImageRequest.DownloadHandler.DownloadDelegate != null
                                        && oImageDownloadHandler.DownloadDelegate != null
                                        && oImageRequest.DownloadHandler.DownloadDelegate == oImageDownloadHandler.DownloadDelegate)) {
                                    oImageRequest.DownloadHandler = null;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    public
    static
    Bitmap BitmapFromFile(File oInputFile)
    throws IOException {
        BufferedInputStream in = null;
        in = new BufferedInputStream(new FileInputStream(oInputFile) );

        // Create a buffer which is the size of the input file
        long lngInputFileSize = oInputFile.length();

        // A Java array holds at most Integer.MAX_VALUE bytes, so larger files cannot be buffered.
        if (lngInputFileSize > Integer.MAX_VALUE) {
            throw new IOException("Cannot read files larger than " + Integer.MAX_VALUE + " bytes");
        }

        int intInputFileSize = (int)lngInputFileSize;
        byte[] oBuffer = new byte[intInputFileSize];

        // Read the file into the buffer
        in.read(oBuffer, 0, intInputFileSize);

        // Close the input stream
        in.close();

        // Create the image file from the buffer
        return BitmapFactory.decodeByteArray(oBuffer, 0, intInputFileSize);
    }

    private Bitmap mGetHolidingImageForType(int intImageType) {
        Bitmap oBitmap;
        // Holding images are cached under the bare type number, separate from CacheKey's type_name
        // form.
        if(moMemoryCache.getIfPresent(String.valueOf(intImageType)) != null) {
            oBitmap = moMemoryCache.getIfPresent(String.valueOf(intImageType));
        }
        else {
            oBitmap = moImageDataDelegate.HoldingImageForSize(intImageType);

            moMemoryCache.put(String.valueOf(intImageType), oBitmap);
        }

        return oBitmap;
    }
}
