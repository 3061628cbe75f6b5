package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SyncResult;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * Splits the upload ZIP in the working folder into numbered chunk files and posts them in order.
 * The first chunk marks the start of the sync and the last one tells the server to begin.
 */
public class cSyncUpload extends aWebserviceMethod
{
  private static final String TAG = "cSyncUpload";

  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  // Class Locking
  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  private static final Object moThreadingLock = new Object();

  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  // WebService Constants
  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  private static final String kMETHOD_URL = "/syncupload";
  /**
   * Each chunk is about 1 MiB, 1048576 bytes, but can run up to 8191 bytes over because the split
   * is checked only after each 8 KiB read.
   */
  private static final int kZIP_CHUNK_SIZE = 1024 * 1024;
  public static final int kZIP_MAX_SIZE = 1024 * 1024 * 2;
  public static final String kZIP_FILENAME = "upload.zip";

  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  // Constructors
  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  public cSyncUpload(
      // Parameters
      SyncResult oSyncResult, String strSyncID
  ) throws Exception
  {
    super(oSyncResult);

    // Set Properties
    mstrSyncID = strSyncID;
  }

  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  // Constants
  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  public static final int kSYNC_UPLOAD_PAGE_SIZE = 1000;
  /**
   * Number of attempts for each chunk, counted only while the device still has connectivity.
   */
  public static final int kMAX_CHUNK_UPLOAD_TRIES = 3;

  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  // //////////////////////////////////////////////////////////////////////////////////////////////////////
  public boolean Send(
      // Parameters
      String strWP7WebServiceURL, Context oContext, String strZIP_WorkingFolderPath,
      NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager
  )
  {
    // The finally block always deletes the working folder, on the success path as well as on
    // failure.
    try
    {
      // Synchronise
      synchronized (cSyncUpload.moThreadingLock)
      {
        // Check that there is an URL to call
        if (TextUtils.isEmpty(strWP7WebServiceURL))
        {
          // Set Invalidate Auth
          this.mblnNeedToInvalidateAuth = true;

          // Exit with error
          this.mstrError = "No site code registered";
          return false;
        }

        // Check that the ZIP file exists
        File oZipFile = new File(strZIP_WorkingFolderPath + "/" + kZIP_FILENAME);
        // A missing ZIP counts as an I/O exception and returns false without touching the chunk
        // logic.
        if (oZipFile.exists())
        {
          // Create new input stream
          InputStream inStr = new FileInputStream(oZipFile);

          // Split the file into chunks of at most the chunk size
          // Read stream
          byte[] data = new byte[8192];
          int count;
          int totalCount = 0;
          // The count starts at 1 because chunk 0 is opened before the first read.
          int totalChunks = 1;

          // Create new chunk
          OutputStream oOutChunk = new FileOutputStream(mPathForChunkWithIndex(strZIP_WorkingFolderPath, 0));

          // Read the data
          while ((count = inStr.read(data)) != -1)
          {
            // Read Count
            oOutChunk.write(data, 0, count);
            // Example: a 2.5 MiB file fills chunk0 and chunk1 with 1 MiB each, and chunk2 gets the
            // remaining 0.5 MiB, so totalChunks is 3.
            totalCount += count;

            // If we have too much data, then create a new chunk
            if (totalCount >= kZIP_CHUNK_SIZE)
            {
              // Close current chunk
              oOutChunk.close();

              // Create new chunk
              oOutChunk = new FileOutputStream(mPathForChunkWithIndex(strZIP_WorkingFolderPath, totalChunks));
              // If the file is an exact multiple of the chunk size, the last chunk opened here
              // stays empty. It is still counted and sent as the last chunk.
              totalChunks += 1;
              totalCount = 0;
            }
          }

          // Close streams
          inStr.close();
          oOutChunk.close();

          // The ZIP File is now broken into chunks so we no longer need it
          oZipFile.delete();

          // Start sending each chunk
          boolean worked = true;

          // Chunks go in index order. The first one that fails stops the loop, and the chunks
          // after it are never sent.
          for (int i = 0; i < totalChunks; i += 1)
          {
            // Set is this is the last chunk
            boolean isLastChunk = (i == totalChunks - 1);

            boolean blnChunkSent = false;
            // The counter moves only when a send fails while the device is online. Going offline
            // breaks out at once without using up the remaining tries.
            for (int j = 0; j < cSyncUpload.kMAX_CHUNK_UPLOAD_TRIES && !blnChunkSent;)
            {
              // Send the chunk
              blnChunkSent = this.mSendChunk(
                  // Parameters
                  strWP7WebServiceURL, oContext, strZIP_WorkingFolderPath, i, isLastChunk
              );

              // Check is check sent
              if ((!blnChunkSent) && (cHTTPHelper.checkConnectivity(oContext)))
              {
                // Try again
                j += 1;

                // Check if we should try again or exit with failure
                if (j < cSyncUpload.kMAX_CHUNK_UPLOAD_TRIES)
                {
                // Show Notification
                    cSyncAdaptor.Notification(
                        // Parameters
                        oContext, R.string.notification_sync_failed, oBuilder, oNotifyManager, R.drawable.ic_cloud_off_white_24dp);

                    // Sleep for 30 seconds
                    Thread.sleep(kRETRY_WAIT_DURATION);
                }
              }
              else
              {
                break;
              }
            }

            // Did we successfully send the chunk
            if (blnChunkSent)
            {
              // Chunk was sent so need to delete it
              File oChunkFile = new File(mPathForChunkWithIndex(strZIP_WorkingFolderPath, i));
              // Only sent chunks are deleted. Any chunk left over is removed later when the whole
              // folder is cleared.
              oChunkFile.delete();
            } else
            {
              worked = false;
              break;
            }
          }

          // We have finished chunking the ZIP so need to recreate the path
          File oZIP_WorkingFolder = new File(strZIP_WorkingFolderPath);
          // The folder is created again right away, but the finally block still deletes it
          // afterwards.
          cFile.deleteRecursive(oZIP_WorkingFolder);
          oZIP_WorkingFolder.mkdirs();

          return worked;
        }

        // Signal Error
        this.moSyncResult.stats.numIoExceptions += 1;

        // Exit with error
        this.mstrError = "Upload ZIP file is missing";
        return false;
      }
    }
    // *********************************************************************************************************
    // Catch and handle exceptions for tracking
    // *********************************************************************************************************
    catch (FileNotFoundException FNF_Excep)
    {
      this.moSyncResult.stats.numParseExceptions += 1;
      this.mstrError = "Sync upload error : " + FNF_Excep.getMessage();
      cApplicationData.LogExceptionInGoogleAnalytics("cSyncUpload", "Send FileNotFoundException", oContext, FNF_Excep);
      return false;
    }
    catch (Exception oExcep)
    {
      this.mHandleException("cSyncUpload", "Send", oContext, oExcep);
      this.mstrError = "Sync upload error: " + oExcep.getMessage();
      return false;
    }
    finally
    {
      // Always clear the working folder
      File oZIP_WorkingFolder = new File(strZIP_WorkingFolderPath);
      cFile.deleteRecursive(oZIP_WorkingFolder);
    }
  }

  /**
   * Example: index 3 gives "<folder>/chunk3".
   */
  private String mPathForChunkWithIndex(
      // Parameters
      String strZIP_WorkingFolderPath, int intChunkCount
  )
  {
    // Build the path name
    return strZIP_WorkingFolderPath + "/chunk" + String.valueOf(intChunkCount);
  }

  private static final String TWO_HYPHENS = "--";
  /**
   * The multipart boundary must match the one declared in the Content-Type header below.
   */
  private static final String BOUNDARY = "---------------------------28947758029299";
  private static final String LINE_END = "\r\n";


  /**
   * Posts one chunk as multipart form data. It succeeds only if the reply is HTTP 200 and the body
   * reads "true", ignoring case.
   */
  private boolean mSendChunk(
      // Parameters
      String strWP7WebServiceURL, Context oContext, String strZIP_WorkingFolderPath,
      int intChunkIndex, boolean blnLastChunk
  )
  {
    try
    {
      // Build chunk file name
      String strChunk = String.valueOf(intChunkIndex);
      // Pads single-digit indexes to two digits. Example: sync ID "abc" with index 4 gives
      // "abc.z04", and index 12 gives "abc.z12".
      if (strChunk.length() == 1)
      {
        strChunk = "0" + strChunk;
      }
      String strZipSyncUploadFileName = this.mstrSyncID + ".z" + strChunk;

      // Get TimeStamp
      String strTimeStamp = String.valueOf(cServerTime.Timestamp(oContext));

      // Build URL
      URL moURL = new URL(strWP7WebServiceURL + cSyncUpload.kMETHOD_URL);
			
			// Configure POST request
			HttpURLConnection oHttpConnection;
			oHttpConnection = (HttpURLConnection) moURL.openConnection();

		    // The last chunk gets a longer timeout
        if (blnLastChunk)
        {
          // The last chunk tells the server to start the sync, so both timeouts are 3000000 ms,
          // which is 50 minutes. The other chunks use 300000 ms, which is 5 minutes.
          oHttpConnection.setConnectTimeout(kCONNECTION_TIMEOUT_LAST_CHUNK);
          oHttpConnection.setReadTimeout(kCONNECTION_TIMEOUT_LAST_CHUNK);
        }
        else
        {
          oHttpConnection.setConnectTimeout(kCONNECTION_TIMEOUT_LONG);
          oHttpConnection.setReadTimeout(kCONNECTION_TIMEOUT_LONG);
        }
      oHttpConnection.setRequestMethod("POST");
      oHttpConnection.setDoOutput(true);
      oHttpConnection.setDoInput(true);
      oHttpConnection.setUseCaches(false);

      // Set Headers
      oHttpConnection.setRequestProperty("Accept", "*/*");
      oHttpConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
      oHttpConnection.setRequestProperty("Timestamp", strTimeStamp);
      oHttpConnection.setRequestProperty("syncId", this.mstrSyncID);
      oHttpConnection.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(oContext));
      oHttpConnection.setRequestProperty("syncFileBase", this.mstrSyncID);
      oHttpConnection.setRequestProperty("syncFileName", strZipSyncUploadFileName);
      oHttpConnection.setRequestProperty("deviceType", "android");
      oHttpConnection.setRequestProperty("deviceOSversion", cSyncAdaptor.DeviceOSversion);
		oHttpConnection.setRequestProperty("mobileAppVersion", cSyncAdaptor.getMobileAppVersion(oContext));
      oHttpConnection.setRequestProperty("syncScope", "fullscope");

      // Set Start Sync
      if (blnLastChunk)
      {
        // Set to True only for the last chunk. A file with a single chunk sends both startSync and
        // initSync as True.
        oHttpConnection.setRequestProperty("startSync", "True");
      }
      else
      {
        oHttpConnection.setRequestProperty("startSync", "False");
      }

      // Set Init Sync
      if (intChunkIndex == 0)
      {
        oHttpConnection.setRequestProperty("initSync", "True");
      }
      else
      {
        oHttpConnection.setRequestProperty("initSync", "False");
      }

      // Set Content Headers
      oHttpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
      oHttpConnection.setRequestProperty("User-Agent", "Android");
      oHttpConnection.setRequestProperty("Host", cHTTPHelper.getHostFast(moURL.toString()));
      oHttpConnection.setRequestProperty("Connection", "Keep-Alive");
      oHttpConnection.setRequestProperty("Pragma", "no-cache");

      // Need to send the file as MultiPart Form
      oHttpConnection.connect();

      // Get Stream
      DataOutputStream oPostDataStream = new DataOutputStream(oHttpConnection.getOutputStream());

      // A boundary line and a blank line are written before the real file part begins.
      oPostDataStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END + LINE_END);
      
      // Write File Header
      oPostDataStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
      
      oPostDataStream.writeBytes("Content-Disposition: form-data; name=\"" + strZipSyncUploadFileName + "\"; filename=\""
          + strZipSyncUploadFileName + "\"" + LINE_END);
      oPostDataStream.writeBytes("Content-Type: application/octet-stream" + LINE_END);
      oPostDataStream.writeBytes(LINE_END);

      // Write try catch to send file
      try
      {
        // Read in file
        File oFile = new File(mPathForChunkWithIndex(strZIP_WorkingFolderPath, intChunkIndex));
        FileInputStream oFileInputStream = new FileInputStream(oFile);

        // Read and write the file content
        int intBufferSize = Math.min(oFileInputStream.available(), 1024);
        byte[] mArrayBuffer = new byte[intBufferSize];
        int intActualRead = oFileInputStream.read(mArrayBuffer, 0, intBufferSize);
        while (intActualRead > 0)
        {
          oPostDataStream.write(mArrayBuffer, 0, intActualRead);
          intBufferSize = Math.min(oFileInputStream.available(), 1024);
          intActualRead = oFileInputStream.read(mArrayBuffer, 0, intBufferSize);
        }

        // Close file
        oFileInputStream.close();
      }
      catch (FileNotFoundException FNF_Excep)
      {
        // Signal Error
        this.moSyncResult.stats.numParseExceptions += 1;
        this.mstrError = "Sync upload error : " + FNF_Excep.getMessage();

        cApplicationData.LogExceptionInGoogleAnalytics("cSyncUpload", "mSendChunk FileNotFoundException", oContext, FNF_Excep);

        // Exit Loop
        return false;
      }

      // Close File Content
      oPostDataStream.writeBytes(LINE_END);

      // Write File Footer
      oPostDataStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END + LINE_END);

      // Close Ball
      oPostDataStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

      // Close the file
      oPostDataStream.flush();
      // The output body has to be fully written and closed before the response is read.
      oPostDataStream.close();

      // Read the reponse
      // *********************************************************************************************************
			
			// Get reponse
			StringBuilder oResponse = cHTTPHelper.ReadHttpResponseStream(oHttpConnection);
			
			// *********************************************************************************************************
			// Handle the reponse based on the Status Code
			// *********************************************************************************************************
			
			// Check Response Status Code
			if (oHttpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// We were successful so return true
				return (oResponse.toString().equalsIgnoreCase("true"));
			}
			else
			{
				// There was an error reported
				this.mHandleURLConnectionResponseCode("cSyncUpload", "mSendChunk", oContext, oHttpConnection.getResponseCode());
				return false;
			}
		}
		// *********************************************************************************************************
		// Catch and handle exceptions for tracking
		// *********************************************************************************************************
		catch (Exception oExcep)
		{
			this.mHandleException("cSyncUpload", "mSendChunk", oContext, oExcep);
			this.mstrError = "Server Time Error: " + oExcep.getMessage();
			return false;
		}
			}
}
