/*
 * Records sync events in two ways. writeToLog appends a tab-separated line to a per-day file under
 * the app's files directory. postToAPI adds a JSON entry to an in-memory batch and POSTs the whole
 * batch to a fixed HTTP endpoint. getInstance hands out one lazily created instance, so the batch
 * and the current log file are shared by every caller. postToAPI does nothing unless the
 * lower-cased site code is in a fixed list; with initAtStartOfSync true it only queues the entry,
 * and a later call with false sends everything queued and clears the batch once a response code is
 * read.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class cSyncLog {
    private static final String LOG_FOLDER_NAME = "logs";
    /**
     * Written only when the day's file does not yet exist; its five tab-separated columns match
     * the fields of each line in writeToLog.
     */
    private static final String LOG_FILE_HEADER = "TimeStamp\tSite ID\tUserId\tAction\tDetails\r\n"; // \t = tab character, \r\n = line ending
    /**
     * The L suffix keeps the product in long arithmetic: the result, 3,888,000,000 ms, would
     * overflow an int.
     */
    private static final long MAX_LOG_FILE_AGE = 1000L * 60 * 60 * 24 * 45; // = 45 days in milliseconds
    /**
     * Matched with contains, that is exact and case-sensitive, so postToAPI lower-cases the site
     * code before the check.
     */
    private static final List<String> logAPISites = Arrays.asList("st-v171-qa", "10000359", "st-robrats-2016", "10000505", "st-robrats", "10000212", "st-mitie-tsm", "10000342", "st-mitie-tsm-uat", "10000362","st-mitie-msc-new","10000480","st-samsicuk","10000490","st-wardsecurity","10000368","st-wardsecurity-uat","10000447");
    private static cSyncLog instance;

    /**
     * Entries queued between sends; it is replaced by an empty array only after a send reaches
     * getResponseCode.
     */
    private JSONArray payload = new JSONArray();
    /**
     * Cached across calls and replaced when the formatted day no longer matches its name.
     */
    private File logFile;

    /**
     * The day stamp uses the device's current date and default time zone, so a new file begins
     * when the local date changes.
     */
    private String getLogFileName() {
        return String.format("sync_log_%s.log", new SimpleDateFormat("yyyyMMdd").format(
                new Date()));
    }

    public static cSyncLog getInstance() {
        if(instance == null) {
            instance = new cSyncLog();
        }
        return instance;
    }

    public static File getLogFolder(Context context) {
        return new File(context.getFilesDir(), LOG_FOLDER_NAME);
    }


    /**
     * Deletes every entry in the folder last modified more than 45 days ago; the comparison is
     * strict, so a file exactly at the boundary is kept.
     */
    private void deleteOldFiles(File logFolder) {
        long expiryDate = System.currentTimeMillis() - MAX_LOG_FILE_AGE;
        File[] files = logFolder.listFiles();

        for(int i = 0; i < files.length; i++) {
            if(files[i].lastModified() < expiryDate) {
                files[i].delete();
            }
        }
    }

    public static boolean isAPILoggingEnabled(String siteCode) {
        return logAPISites.contains(siteCode);
    }


    public void postToAPI(Context context, String action, String recordType, String recordId, String recordName, String recordPriority, String description, boolean initAtStartOfSync) {
        // Site codes not in the list skip both queuing and sending, so their batch stays empty.
        if(!isAPILoggingEnabled(cSyncAgentSettings.getSiteCode(context).toLowerCase())) {
            return;
        }

        cApplicationData oApplicaitonData;
        HttpURLConnection logAPIConnection;
        OutputStreamWriter logOutputWriter;
        JSONObject logEntry;
        String timestamp;
        String userId;
        String deviceId;
        String payloadString;
        String organisationId;


        try {
            // If the application data cannot be obtained, the call returns without queuing the
            // entry.
            oApplicaitonData = cApplicationData.sharedApplicationData(context);
        } catch (Exception e) {
            return;
        }

        try {
            logEntry = new JSONObject();
            timestamp = cServerTime.NowAsISOZString(context);
            userId = oApplicaitonData.getUserName();
            deviceId = cSyncAdaptor.getDeviceId(context);
            organisationId = cSyncAgentSettings.getSiteCode(context);

            logEntry.put("organisationId", organisationId);
            logEntry.put("createdOn", timestamp);
            logEntry.put("action", action);
            logEntry.put("deviceId", deviceId);
            // Null user and record ids are stored as JSONObject.NULL, so the key is present with
            // an explicit JSON null.
            logEntry.put("userId", userId == null ? JSONObject.NULL : userId);
            logEntry.put("recordType", recordType);
            logEntry.put("recordId", recordId == null ? JSONObject.NULL : recordId);
            logEntry.put("recordName", recordName);
            logEntry.put("recordPriority", recordPriority);
            logEntry.put("description", description);
            // The entry joins the batch before the send decision, so a send includes all entries
            // queued since the last clear, plus this one.
            payload.put(logEntry);

            // Calls marked as start of sync only queue; the next call without the flag sends the
            // accumulated batch.
            if(!initAtStartOfSync) {
                // The batch is serialised with an indent of 4, so the request body is
                // pretty-printed JSON.
                payloadString = payload.toString(4);

                logAPIConnection = (HttpURLConnection) new URL("https://audit-api.example/api/LogItems").openConnection();
                logAPIConnection.setRequestMethod("POST");
                logAPIConnection.setDoOutput(true);
                logAPIConnection.setRequestProperty("Content-Type", "application/json");
                logAPIConnection.setRequestProperty("Accept", "text/plain");
                logAPIConnection.connect();

                logOutputWriter = new OutputStreamWriter(logAPIConnection.getOutputStream());
                logOutputWriter.write(payloadString);
                logOutputWriter.flush();

                // Reading the response code completes the request; the code is only logged, so any
                // status, including an error status, leads to the batch being cleared.
                Log.i("SyncLog", "response code is:" + logAPIConnection.getResponseCode());

                //Reset the Array
                clearBatch();
            }
        } catch (Exception e) {
            // A failure before clearBatch leaves the batch intact, so its entries are sent again
            // on the next call without the start flag.
            Log.i("Blah", e.toString());
        }
    }

    public void clearBatch() {
        payload = new JSONArray();
    }

    /**
     * Returns true once the line is written; it returns false if application data is unavailable
     * or writing to the file throws IOException.
     */
    public boolean writeToLog(Context context, String action, String details) {
        cApplicationData oApplicaitonData;
        File logFolder;
        boolean createFileHeader;
        FileOutputStream logFileOutputStream;
        String logLineElements;
        String lineToLog;

        try {
            oApplicaitonData = cApplicationData.sharedApplicationData(context);
        } catch (Exception e) {
            return false;
        }

        // Old-file pruning runs only here, when the cached file is missing or the day has changed,
        // and only if the folder already existed.
        if(logFile == null || !logFile.getName().equals(getLogFileName())) {
            logFolder = getLogFolder(context);
            if(!logFolder.exists()) {
                logFolder.mkdir();
            } else {
                deleteOldFiles(logFolder);
            }
            logFile = new File(logFolder, getLogFileName());
        }

        try {
            // Checked before the stream is opened, because opening it creates the file.
            createFileHeader = !logFile.exists();
            // Append mode keeps earlier lines of the same day.
            logFileOutputStream = new FileOutputStream(logFile, true);

            if(createFileHeader) {
                logFileOutputStream.write(LOG_FILE_HEADER.getBytes());
            }
            // Fields follow the header order: server time, site code, user name, action, details.
            logLineElements = cServerTime.NowAsISOZString(context) +
                    "\t" +
                    cSyncAgentSettings.getSiteCode(context) +
                    "\t" +
                    oApplicaitonData.getUserName() +
                    "\t" +
                    action +
                    "\t" +
                    details;
            lineToLog = logLineElements + "\r\n";
            logFileOutputStream.write(lineToLog.getBytes());
            logFileOutputStream.close();
            return true;

        } catch (IOException e) {
            return false;
        }
    }


}
