/*
 * Downloads the full database for one sync ID as a zip archive, writes it over a target file and
 * records a completed full sync. SaveFile builds a GET URL from the service base, the sync ID and
 * a server-time stamp, removes a gzip layer if the server sent one, and copies the archive's file
 * entries into the target. On success it posts sync-log entries, with one per incident when API
 * logging is on for the site, and stamps the last full-sync time. Failures are counted through the
 * base-class handlers, and SaveFile returns false.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.content.Context;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class cDbDownload extends aWebserviceMethod {

    //region Constants
    private static final String TAG = "cDbDownload ";

    private static final String kMETHOD_URL = "/DbDownload/";

    /**
     * Static, so downloads from all instances run one at a time.
     */
    private static final Object moThreadingLock = new Object();
    //endregion

    //region Constructor
    public cDbDownload(SyncResult oSyncResult, String strSyncID) throws Exception {
        super(oSyncResult);

        // Becomes the URL path segment that selects which sync's database is served.
        mstrSyncID = strSyncID;
    }
    //endregion

    // region SaveFile
    public  boolean SaveFile(String strWP7WebServiceURL, Context oContext, File oFile) {
        try {
            synchronized (moThreadingLock) {
                mstrError = null;

                String timestamp = String.valueOf(cServerTime.Timestamp(oContext));

                URL url = new URL(strWP7WebServiceURL + kMETHOD_URL + this.SyncID() +
                        "?" + timestamp);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(oContext));
                // Asks for an unencoded body; the gzip branch below still copes with a server that
                // compresses anyway.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("User-Agent", "Android");
                conn.setRequestProperty("Host", cHTTPHelper.getHostFast(url.toString()));
                conn.setRequestProperty("Connection", "Keep-Alive");

                conn.connect();

                // HttpURLConnection throws from getInputStream for statuses of 400 and up (404 as
                // FileNotFoundException), so those failures reach mHandleException rather than the
                // response-code branch.
                BufferedInputStream buffer = new BufferedInputStream(conn.getInputStream());

                try  {
                    ZipInputStream zin = null;

                    String encoding = conn.getHeaderField("Content-Encoding");
                    // Only a gzip Content-Encoding adds a decompression layer; any other value, or
                    // none, is read as a raw zip.
                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        GZIPInputStream gzin = new GZIPInputStream(buffer);
                        BufferedInputStream bis = new BufferedInputStream(gzin);
                        zin = new ZipInputStream(bis);
                    } else {
                        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                        zin = new ZipInputStream(bis);
                    }

                    ZipEntry ze;
                    int count;
                    byte[] buffer2 = new byte[1024];
                    boolean blnDBFileFound = false;

                    // The status is read after the stream has been opened, so the else path sees
                    // statuses below 400 other than 200.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        while ((ze = zin.getNextEntry()) != null) {

                            if (ze.isDirectory()) {
                                continue;
                            }

                            // every file entry is written to the target database file
                            FileOutputStream fout = new FileOutputStream(oFile);
                            // Each new FileOutputStream truncates oFile, so with several file
                            // entries the last one is what remains. The flag turns true only once
                            // at least one byte is written, so an empty entry still counts as
                            // missing.
                            while ((count = zin.read(buffer2)) != -1) {
                                fout.write(buffer2, 0, count);
                                blnDBFileFound = true;
                            }

                            fout.close();

                            zin.closeEntry();
                        }

                        zin.close();

                        // Covers an archive with no file entries or only empty ones.
                        if (!blnDBFileFound) {
                            moSyncResult.stats.numIoExceptions++;

                            mstrError = "No database file returned from web service";

                            return false;
                        }

                        // Per-incident logging runs only when API logging is enabled for the
                        // lower-cased site code; the completion entries below are posted either
                        // way.
                        if (cSyncLog.isAPILoggingEnabled(
                               cSyncAgentSettings.getSiteCode(oContext).toLowerCase())) {
                            // Clear data from the log batch
                            cSyncLog.getInstance().clearBatch();

                            // Open the downloaded database
                            SQLiteDatabase moDatabase = SQLiteDatabase.openOrCreateDatabase(
                                    oContext.getDatabasePath("LocalDB"), null);

                            // Get list of all incidents
                            final List<cIncident> incidents = cIncident.LoadAllFromDatabase(moDatabase);

                            // Log all Incidents
                            for (cIncident incident : incidents) {
                                // Each incident is labelled by its ID, "Title (TicketNumber)" and
                                // its priority name.
                                cSyncLog.getInstance().postToAPI(oContext, "FULL SYNC", "Reactive Job", incident.getIncidentid().toString(),
                                        String.format("%s (%s)", incident.Title, incident.TicketNumber),
                                        incident.Prioritycode.getName(),
                                        "", true);
                            }
                        }

                        cSyncLog.getInstance().postToAPI(oContext, "FULL SYNC COMPLETED", "N/A", null, "Force Full Sync Completed.", "",
                                "Force Full Sync Completed.", false);

                        cSyncLog.getInstance().writeToLog(oContext, "FULL SYNC", "Force Full Sync Completed.");

                        // Recorded only after the file is written and the logs are posted, so an
                        // exception before this point leaves the previous full-sync time in place.
                        cSyncAgentSettings.setLastFullSync(oContext);
                        return true;
                    } else {
                        zin.close();

                        mHandleURLConnectionResponseCode(TAG, "SaveFile",
                                oContext, conn.getResponseCode());
                    }
                } finally {
                    // Runs on every exit from the inner block, including the early return and the
                    // success return.
                    buffer.close();
                }
            }
        } catch (Exception e) {
            mHandleException(TAG, "SaveFile", oContext, e);

            // Replaces any message the handler may have left, so after an exception callers see
            // this prefix.
            mstrError = "Server Time Error: " + e.getMessage();
        }

        // Reached after a non-200 status or any caught exception.
        return false;
    }
    // endregion
}
