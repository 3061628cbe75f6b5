/*
 * Uploads the device's local database, attachments folder and sync-log folder to the server as one
 * zip file inside a multipart/form-data POST. Send is static and serialised by a class-wide lock.
 * It streams the archive straight into the request body, closes the multipart envelope and then
 * reads the reply. It returns the response body on HTTP 200 and null otherwise, and any exception
 * propagates to the caller.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

public class cDbUpload {

    //region Constants
    private static final String TAG = "cDbUpload";

    private static final String kMETHOD_URL = "/fileupload";

    private static final Object moThreadingLock = new Object();

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Must match the boundary in the Content-Type header; each delimiter in the body puts two
     * hyphens in front of it.
     */
    private static final String BOUNDARY =  "---------------------------28947758029299";
    //endregion

    // region Send
    public static  String Send(String strWP7WebServiceURL, Context oContext) throws Exception {
        synchronized (moThreadingLock) {
            // Milliseconds times 10,000, i.e. 100-nanosecond units since the Unix epoch; e.g.
            // 1,000 ms gives 10,000,000.
            String timestamp = String.valueOf((new Date()).getTime() * 10000);

            URL url = new URL(strWP7WebServiceURL + kMETHOD_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(oContext));
            conn.setRequestProperty("Timestamp", timestamp);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setRequestProperty("User-Agent", "Android");
            conn.setRequestProperty("Host", cHTTPHelper.getHostFast(url.toString()));
            conn.setRequestProperty("Connection", "Keep-Alive");

            // this avoids caching at this level
            conn.setRequestProperty("Pragma", "no-cache"); // HTTP 1.0

            conn.connect();

            DataOutputStream request
                    = new DataOutputStream(conn.getOutputStream());

            // start content wrapper:
            request.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
            // The first delimiter is followed only by a blank line, so an empty part comes before
            // the file part.
            request.writeBytes(LINE_END);

            // The part is named after the device ID, e.g. device "abc" uploads "abc.zip".
            String filename = cSyncAdaptor.getDeviceId(oContext) + ".zip";

            // start content wrapper:
            request.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
            request.writeBytes("Content-Disposition: form-data; name=\"" +
                    filename + "\"; filename=\"" + filename + "\"" + LINE_END);
            request.writeBytes("Content-Type: application/octet-stream" + LINE_END);
            request.writeBytes(LINE_END);

            ZipOutputStream dos = new ZipOutputStream(request);
            // Entries are added in this order: database, attachments, then the log folder, which
            // is added after the upload has been recorded in the sync log.
            cFile.writeFileToZipStream(dos, oContext.getDatabasePath("LocalDB"));
            cFile.writeFileToZipStream(dos, cApplicationData.sharedApplicationData(oContext).getAttachmentsFolder());

            cSyncLog.getInstance().postToAPI(oContext, "UPLOAD DATABASE", "N/A", null, "Upload Database Initiated",
                    "", "Send Database, Attachments and Logs to Server.", false);

            cSyncLog.getInstance().writeToLog(oContext, "UPLOAD DATABASE", "Send Database, Attachments and Logs to Server.");

            /* Add the log folder to the DB upload */
            cFile.writeFileToZipStream(dos, cSyncLog.getLogFolder(oContext));

            // finish completes the zip without closing the underlying request stream, which still
            // needs the closing boundary; closing dos here would close the request too.
            dos.finish();
            dos.flush();

            // end content wrapper
            request.writeBytes(LINE_END);
            request.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END + LINE_END);
            // The closing delimiter ends with two extra hyphens; the line before it adds one more
            // empty part.
            request.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

            request.flush();
            request.close();

            StringBuilder sb = cHTTPHelper.ReadHttpResponseStream(conn);

            // Non-200 statuses fall through to return null without recording any error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String line = sb.toString();
                Log.d(TAG, "RESPONSE ==========================");
                Log.d(TAG, line);
                return line;
            }
        }

        return null;
    }
    // endregion
}
