/*
 * Static helpers for an Android app that move bytes between raw resources, input streams, files
 * and zip archives, delete directory trees and compute MD5 hex digests. Text reads all funnel into
 * readTextFile(InputStream), and file copies and zip entries both funnel into writeFileToStream.
 * The class keeps no state between calls, and each stream a method opens itself is closed in a
 * finally block. Closing of streams passed in by callers differs by method and is noted on each
 * one.
 */
package uk.co.ixnenex.sdk.io;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class cFile {

    /**
     * Charset and digest names passed to String.getBytes and MessageDigest.getInstance.
     */
    public static final String kUTF_16 = "UTF-16";
    public static final String kUTF_8 = "UTF-8";
    public static final String kMD5 = "MD5";

    /**
     * Reads a text file from the raw resources and returns its contents as a string.
     */
    public static String readRawResourceFile(int intResourceID, Context oContext) throws IOException {
        // The resource stream is handed off and closed by readTextFile, so the caller does not
        // need to close it.
        InputStream stmInput = oContext.getResources().openRawResource(intResourceID);
        return readTextFile(stmInput);
    }

    /**
     * Reads a text file from an InputStream and returns its contents as a string..
     */
    public static String readTextFile(InputStream stmInput) throws IOException {

        // Read the file in, one chunk at a time...
        ByteArrayOutputStream stmOutput = new ByteArrayOutputStream();
        // This method closes the caller's stream in the finally block, even when a read fails, so
        // the stream cannot be reused afterward.
        try {
            byte buf[] = new byte[1024];
            int len;
            while((len = stmInput.read(buf)) != -1){
                stmOutput.write(buf, 0, len);
            }
            stmOutput.close();
        } finally {
            stmInput.close();
        }
        // The no-argument toString decodes the collected bytes with the platform default charset,
        // not with the kUTF_8 constant the writers use.
        return stmOutput.toString();
    }

    /**
     * Reads a text file and returns its contents as a string.
     */
    public static String readTextFile(File oFile) throws IOException {
        InputStream stmInput = new FileInputStream(oFile);
        return readTextFile(stmInput);
    }

    public static void writeInputStreamToFile(InputStream inputStream, String strFilePath) throws IOException {
        File oFile = new File(strFilePath);
        writeInputStreamToFile(inputStream, oFile);
    }

    public static void writeInputStreamToFile(InputStream inputStream, File oFile) throws IOException {

        int intLengthRead;
        byte[] bytBuffer = new byte[1024];

        // Only the file stream opened here is closed; the caller keeps ownership of inputStream
        // and must close it. An existing file at this path is overwritten.
        OutputStream stmOutFile = new FileOutputStream(oFile);
        try {
            // The loop stops on the first read that returns zero or -1.
            while ((intLengthRead = inputStream.read(bytBuffer)) > 0) {
                stmOutFile.write(bytBuffer, 0, intLengthRead);
            }
        } finally {
            stmOutFile.close();
        }
    }

    public static void writeStringToFile(String strText, File oFile, String strCharEncoding) throws IOException {
        OutputStream stmOutFile = new FileOutputStream(oFile);
        try {
            // getBytes throws UnsupportedEncodingException, which is an IOException, for an
            // unknown charset name. Because FileOutputStream is created first, the file has
            // already been truncated by then.
            stmOutFile.write(strText.getBytes(strCharEncoding));
        } finally {
            stmOutFile.close();
        }
    }

    public static void writeStringToFile(String strText, File oFile) throws IOException {
        OutputStream stmOutFile = new FileOutputStream(oFile);
        try {
            stmOutFile.write(strText.getBytes(kUTF_8));
        } finally {
            stmOutFile.close();
        }
    }

    /**
     * Copy a file from one location to another.
     */
    public static void copyFile(String strSourceFilePath, String strSaveAsFilePath) throws IOException {
        File oSourceFile = new File(strSourceFilePath);
        File oDestinationFile = new File(strSaveAsFilePath);
        copyFile(oSourceFile, oDestinationFile);
    }

    /**
     * Copy a file from one location to another.
     */
    public static void copyFile(File oSourceFile, File oSaveAsFile) throws IOException {

        // The destination is truncated before copying. If the source is missing or is a directory,
        // writeFileToStream writes nothing and an empty file is left behind.
        OutputStream stmOutput = new FileOutputStream(oSaveAsFile);
        try {
            writeFileToStream(stmOutput, oSourceFile);
        } finally {
            stmOutput.close();
        }
    }

    /**
     * Writes the contents of the file oFile into the OutputStream referred to by stmOutput.
     */
    public static void writeFileToStream(OutputStream stmOutput, File oFile) throws IOException {

        byte[] buffer;
        int intLengthToRead;
        int intLengthRead;

        // A missing path or a directory is silently ignored rather than raising an error.
        // stmOutput is never closed here, so the zip writer can keep appending entries.
        if (oFile.exists() && oFile.isDirectory() == false) {

            FileInputStream stmInput = new FileInputStream(oFile);
            try {
                // Each chunk is capped at 1024 bytes and at the count that available() reports.
                // The buffer is sized from the first chunk and is never grown.
                intLengthToRead = Math.min(stmInput.available(), 1024);
                buffer = new byte[intLengthToRead];
                intLengthRead = stmInput.read(buffer, 0, intLengthToRead);
                while (intLengthRead > 0) {
                    stmOutput.write(buffer, 0, intLengthRead);
                    intLengthToRead = Math.min(stmInput.available(), 1024);
                    intLengthRead = stmInput.read(buffer, 0, intLengthToRead);
                }
            } finally {
                stmInput.close();
            }
        }
    }

    /**
     * Write the contents of a single file to a ZipOutputStream.
     */
    public static void writeFileToZipStream(ZipOutputStream stmZIP, File oFile) throws IOException {
        writeFileToZipStream(stmZIP, oFile, null);
    }

    /**
     * Write the contents of a single file or directory to a ZipOutputStream.
     */
    public static void writeFileToZipStream(ZipOutputStream stmZIP, File oFile, String strRelativePath)
            throws IOException {

        String strZipRelativePath = "";

        // A null or nonexistent file adds nothing to the archive and raises no error.
        if (oFile != null && oFile.exists()) {

            if (strRelativePath == null || strRelativePath.length() == 0) {
                strRelativePath = "";
            }

            if (oFile.isDirectory()) {

                // Recursively call this for all the files and/or directories in the directory.
                if (strRelativePath.length() != 0) {
                    strRelativePath += "/";
                }
                // A directory's own name becomes a path segment. For example, a top-level call on
                // "docs" containing "a.txt" passes "docs" to the child, which then writes the
                // entry "docs/a.txt". A directory with no files adds no entry at all.
                strRelativePath += oFile.getName();

                File[] files = oFile.listFiles();
                for (File f : files) {
                    writeFileToZipStream(stmZIP, f, strRelativePath);
                }

            } else {

                // Add "entry" to stmZIP
                if (strRelativePath.length() != 0) {
                    strZipRelativePath += (strRelativePath + "/");
                }

                strZipRelativePath += oFile.getName();

                // Each entry must be closed before the next putNextEntry call; the ZipOutputStream
                // itself stays open for the caller to finish.
                stmZIP.putNextEntry(new ZipEntry(strZipRelativePath));
                writeFileToStream(stmZIP, oFile);
                stmZIP.closeEntry();
            }
        }
    }

    /**
     * Delete a file and any files in it recursively.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {

        // A null or nonexistent path counts as success and returns true.
        if (fileOrDirectory != null && fileOrDirectory.exists()) {

            if (fileOrDirectory.isDirectory()) {
                // Children are deleted before their parent, because a non-empty directory cannot
                // be deleted. The first child that fails aborts the whole walk with false, leaving
                // its siblings and parents in place.
                for (File child : fileOrDirectory.listFiles())
                    if (!deleteRecursive(child)) return false;
            }

            if (!fileOrDirectory.delete()) {
                Log.w("cFile.deleteRecursive", "Unable to delete file or directory: " + fileOrDirectory.getPath());
                return false;
            }
        }

        return true;
    }

    /**
     * Computes the MD5 checksum of a file as a lowercase hex string, or null if the file doesn't exist.
     */
    public static String mFileMatchesChecksum_MD5(File oFile) throws NoSuchAlgorithmException, IOException {

        String strReturn = null;
        MessageDigest oMD5_Digest = null;

        // If the file is missing, this returns null without creating a digest.
        if (oFile.exists()) {

            oMD5_Digest = MessageDigest.getInstance(kMD5);

            InputStream is = new FileInputStream(oFile);
            try {
                byte[] buffer = new byte[8192];
                int read = 0;

                while( (read = is.read(buffer)) != -1) {
                    oMD5_Digest.update(buffer, 0, read);
                }
            }
            finally {
                is.close();
            }

            byte[] md5sum = oMD5_Digest.digest();
            StringBuffer output = new StringBuffer();
            for (int i = 0; i < md5sum.length; i++) {
                // Adding 0x100 forces a three-digit hex string, and substring(1) drops the leading
                // "1", so each byte becomes exactly two lowercase digits. For example, 0x0A gives
                // 266, which is "10a" and then "0a"; a byte of -1 masks to 255, giving 511, which
                // is "1ff" and then "ff".
                output.append(Integer.toString((md5sum[i] & 0xff) + 0x100, 16).substring(1));
            }
            strReturn = output.toString();
        }

        return strReturn;
    }

}
