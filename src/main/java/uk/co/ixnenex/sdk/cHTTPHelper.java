package uk.co.ixnenex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

// cHTTPHelper
//
// HTTP utility functions (simple GET / POST helpers and multi-part form posting)

public class cHTTPHelper
{
    private static final String TAG = "cHTTPHelper";

    // Characters used in MultiPart Post

    private static final String TWO_HYPHENS = "--";
    private static final String BOUNDARY = "---------------------------eigoBoundary";       // must be unique
    private static final String LINE_END = "\r\n";

    public static final String kHTTP_HEADER_NAME_CONTENT_ENCODING  = "Content-Encoding";
    public static final String kHTTP_HEADER_VALUE_GZIP             = "gzip";

    public String ErrorMessage = "";
    public String Response = "";
    public int HttpResponseCode = 0;

    // HTTP UTILITY FUNCTIONS


    public static boolean checkConnectivity (Context oContext)
    // Returns true if the current device is connected to the internet and false if it isn't
    // DEVELOPER NOTE: when testing this code on the Simulator, be aware that if the device emulator does not have an
    //                 Internet connection then it will fail this function (i.e. report that it doesn't have a connection)
    {
        ConnectivityManager connMgr = (ConnectivityManager) oContext.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo ();
        return (networkInfo != null && networkInfo.isConnected ());
    }

    /**
     * Returns the whole response body decoded as UTF-8, gunzipping it first when the server marks
     * it gzip; both streams are closed even if reading fails.
     */
    public static StringBuilder ReadHttpResponseStream (HttpURLConnection oURLConnection)
            throws IOException
    {
        StringBuilder oResponse = new StringBuilder ();
        BufferedInputStream stmInput = null;
        BufferedReader oReader = null;

        try
        {
            // getInputStream throws IOException on an error status, so a non-2xx response reaches
            // the caller as an exception rather than an empty builder.
            stmInput = new BufferedInputStream (oURLConnection.getInputStream ());

            try
            {
                oReader = GetHttpResponseStreamReader (oURLConnection, stmInput);

                String strLine = null;
                // readLine strips line terminators and lines are appended with no separator, so a
                // multi-line body comes back joined into one line.
                while ((strLine = oReader.readLine()) != null)
                {
                    oResponse.append (strLine);
                }
            }
            finally
            {
                // Ensure that the reader is ALWAYS closed:

                if (oReader != null)
                    oReader.close ();
            }
        }
        finally
        {
            // Ensure that the input stream is ALWAYS closed:

            if (stmInput != null)
                stmInput.close ();
        }

        return oResponse;
    }

    /**
     * The returned reader wraps stmInput, so closing the reader also closes the stream passed in.
     */
    public static BufferedReader GetHttpResponseStreamReader (HttpURLConnection oURLConnection, BufferedInputStream stmInput)
            throws IOException
    {
        BufferedReader oResponseReader = null;  // The reader object which will be returned through this function

        // Read the response headers to determine the content encoding:

        String strContentEncodingHeader = oURLConnection.getHeaderField (kHTTP_HEADER_NAME_CONTENT_ENCODING);

        // Only an exact "gzip" value (case ignored) selects decompression; a missing header or any
        // other encoding is read as plain UTF-8.
        if (strContentEncodingHeader != null && strContentEncodingHeader.equalsIgnoreCase (kHTTP_HEADER_VALUE_GZIP))
        {
            // The HTTP response is GZIPPED

            GZIPInputStream oInputStreamGZIPped = new GZIPInputStream (stmInput);
            oResponseReader = new BufferedReader (new InputStreamReader (oInputStreamGZIPped, "UTF-8"));
        }
        else
        {
            // The HTTP response is NOT gzipped

            oResponseReader = new BufferedReader (new InputStreamReader (stmInput, "UTF-8"));
        }

        return oResponseReader;
    }



    // BASIC HTTP HELPERS

    public static void PostToURL (String strURL)
    // POST TO....
    // DEVELOPER NOTE: ensure that the URL string has no colour or space characters
    {
        try
        {
            // Separate the URL from the parameters (if any)

            String strPostData = "";
            // Everything after the first '?' becomes the POST body; with several '?' characters
            // only the text between the first and second is sent.
            String[] components = strURL.split ("\\?");

            // String.split never returns null, so this check always passes; components[0] is the
            // whole URL when there is no '?'.
            if (components != null)
            {
                strURL = components [0];
                if (components.length > 1)
                    strPostData = components [1];
            }

            // Open the connection

            URL url = new URL (strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection ();

            // POST method

            conn.setRequestMethod ("POST");
            conn.setDoOutput (true);
            conn.setDoInput (true);

            // Request method and doOutput must be set before connect, since HttpURLConnection
            // rejects them once connected.
            conn.connect ();              // open

            // Write the data

            OutputStreamWriter wr = new OutputStreamWriter (conn.getOutputStream());
            // The writer uses the platform default charset and no Content-Type is set, so the
            // server receives the query text as raw bytes.
            wr.write (strPostData);
            wr.flush ();                // write

            // Get the server response

            BufferedReader reader = new BufferedReader (new InputStreamReader (conn.getInputStream()));
            String line = null;

            // The body has to be consumed before the response code is read back; any exception,
            // including a non-2xx status, is dropped silently.
            while((line = reader.readLine()) != null)
            {
                // The response is read but ignored
            }

            wr.close();
            reader.close();

            // Get return code (200 = OK)

            int intReturnCode = conn.getResponseCode ();
        }
        catch (Exception e)
        {
            // Something went wrong! (e.g. the server didn't respond)
        }
    }

    /**
     * Returns "" on any failure, so callers cannot tell an error from a successful empty body.
     */
    public static String PostToURL_ForResponse (String strURL, String strData)
    // POSTs strData to strURL and returns the response body (empty if the request failed or didn't return 200)
    // DEVELOPER NOTE: ensure that the URL string has no colour or space characters
    {
        String strResponse = "";

        try
        {
            // Send data

            StringBuilder sbResponse = new StringBuilder ();
            URL url = new URL (strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection ();

            // POST method

            conn.setRequestMethod ("POST");
            conn.setDoOutput (true);
            conn.setDoInput (true);

            conn.connect ();              // open

            // Write the post data

            OutputStreamWriter wr = new OutputStreamWriter (conn.getOutputStream());
            wr.write (strData);
            wr.flush ();                // write

            // Get the server response

            BufferedReader reader = new BufferedReader (new InputStreamReader (conn.getInputStream()));
            String line = null;

            while((line = reader.readLine()) != null)
            {
                sbResponse.append (line);
            }

            wr.close();
            reader.close();

            // A non-2xx status makes getInputStream throw first, so this check only sorts out
            // other 2xx codes from 200.
            int intReturnCode = conn.getResponseCode ();

            if (intReturnCode == 200)
                strResponse = sbResponse.toString();       // SUCCESS
        }
        catch (Exception e)
        {
            // Something went wrong! (e.g. the server didn't respond)
        }

        return strResponse;
    }

    public static String PostToURL_ForResponse (String strURL)
    // Version of PostToURL_ForResponse which parses parameters from the URL string
    // DEVELOPER NOTE: ensure that the URL string has no colour or space characters
    {
        String strReturn = "";

        try
        {
            String strParameters = "";
            String[] components = strURL.split ("\\?");

            if (components != null)
            {
                strURL = components [0];
                if (components.length > 1)
                    strParameters = components [1];

                strReturn = PostToURL_ForResponse (strURL, strParameters);
            }
        }
        catch (Exception e)
        {
            // Something went wrong! (e.g. the server didn't respond)
        }

        return strReturn;
    }


    /**
     * Returns the body joined without line breaks, or "" when the status is not 200 or anything
     * throws.
     */
    public static String GetURL (String strURL)
    // GET from....
    // DEVELOPER NOTE: ensure that the URL string has no colour or space characters
    {
        String strResponse = "";

        try
        {
            // Open the connection

            StringBuilder sbResponse = new StringBuilder ();
            URL url = new URL (strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection ();

            // GET method

            conn.setRequestMethod ("GET");
            // doOutput must stay false for GET; setting it true would switch HttpURLConnection
            // over to POST.
            conn.setDoOutput (false);
            conn.setDoInput (true);

            conn.connect ();              // open

            // Get the server response

            BufferedReader reader = new BufferedReader (new InputStreamReader (conn.getInputStream()));
            String line = null;

            while((line = reader.readLine()) != null)
            {
                sbResponse.append (line);
            }

            reader.close();

            int intReturnCode = conn.getResponseCode ();

            if (intReturnCode == 200)
                strResponse = sbResponse.toString();       // SUCCESS
        }
        catch (Exception e)
        {
            // Something went wrong! (e.g. the server didn't respond)
        }

        return strResponse;
    }

    // MULTIPART HTTP POST

    public boolean SendMultiPartForm (String strURL, Map<String, String> oParameters, Map<String, String> oFiles)
            throws UnknownHostException
    // Sends a multi-part form containing the specified parameters and files to the server at the specified strURL
    // NOTE: oFiles in this version is a map of the fieldname and image file path
    {
        boolean result = false;

        try
        {
            // Results are reset first so that a failure never leaves values from an earlier call
            // behind.
            Response = "";
            ErrorMessage = "";
            HttpResponseCode = 0;

            // Build and configure the connection

            URL url = new URL (strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput (true);
            connection.setDoOutput (true);
            connection.setUseCaches (false);
            connection.setRequestMethod ("POST");
            connection.setRequestProperty ("Connection", "Keep-Alive");
            connection.setRequestProperty ("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            // Write parameters & multi part data to the connection:

            DataOutputStream dos = new DataOutputStream (connection.getOutputStream ());

            // This opening delimiter is followed by an empty line rather than a part, and each
            // part then writes its own delimiter, so the body holds an empty preamble part.
            dos.writeBytes (TWO_HYPHENS + BOUNDARY + LINE_END + LINE_END);

            // Write parameters to stream

            if (oParameters != null)
            {
                for (String strParamName : oParameters.keySet())
                {
                    mWriteFormPartToStream (strParamName, oParameters.get (strParamName), dos, BOUNDARY);
                }
            }

            // Write files to stream

            if (oFiles != null)
            {
                for (String strFileKey : oFiles.keySet())
                {
                    mWriteFileToStream (strFileKey, oFiles.get (strFileKey), dos, BOUNDARY);
                }
            }

            // Close the stream:

            // Add the final LINE_END to delimit the parts

            dos.writeBytes (TWO_HYPHENS + BOUNDARY + LINE_END + LINE_END);

            // Add the final BOUNDARY to delimit the end of the package

            dos.writeBytes (TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

            dos.flush ();
            dos.close ();

            // Read the server response

            BufferedReader reader = new BufferedReader (new InputStreamReader (connection.getInputStream()));
            String line = null;

            // Here, unlike the other helpers, line breaks are kept between lines as CRLF; an empty
            // body leaves Response null.
            Response = reader.readLine();

            while((line = reader.readLine()) != null)
            {
                Response += LINE_END + line;
            }

            reader.close();

            // Get return code (200 = OK)

            HttpResponseCode = connection.getResponseCode();        // 200

            // Errors other than a malformed URL, an unknown host or IOException are not caught and
            // propagate unchecked.
            if (HttpResponseCode == HttpURLConnection.HTTP_OK)
            {
                result = true;
            }
            else
            {
                ErrorMessage = "HTTP response code incorrect = " + String.valueOf (HttpResponseCode);
            }
        }
        catch (MalformedURLException evt1)
        {
            evt1.printStackTrace();
            ErrorMessage = "MalformedURLException = " + evt1.getLocalizedMessage ();
        }
        catch (UnknownHostException evt2)
        {
            // Rethrow this UnknownHostException to the calling function
            throw (evt2);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ErrorMessage = "IOException = " + e.getLocalizedMessage ();
        }

        return result;
    }


    /**
     * Full URL parse; throws MalformedURLException for input the faster string scan below would
     * accept.
     */
    public static String getHost (String urlString)
            throws MalformedURLException
    {
        URL uri = new URL (urlString);
        return (uri.getHost ());
    }


    public static String getHostFast (String url)
    // Returns the domain from the full URL, by looking for the slash after the protocol, and returning everything before the following slash
    {
        return (getHostFast (url, false));       //*NOTE: set blnIncludePORT to true for example: sub.domain.com:63424
    }

    public static String getHostFast (String url, boolean blnIncludePORT)
    // Returns the domain from the full URL, by looking for the // then returning everything before the following /
    // If blnIncludePORT is false, only the domain address is returned without any port number
    {
        if (url == null || url.length() == 0)
          return "";

        int doubleslash = url.indexOf("//");
        if (doubleslash == -1)
            doubleslash = 0;
        else
            doubleslash += 2;

        int end = url.indexOf('/', doubleslash);
        end = end>=0?end:url.length();

        // Support for blnIncludePORT
        if (blnIncludePORT == false)
        {
            // Only the domain name, without any port number is required

            int intPortStartPos = url.indexOf (':', doubleslash);
            // Only a ':' before the first path slash counts as a port, so colons later in the path
            // are ignored.
            if (intPortStartPos > 0 && intPortStartPos < end)
            {
                // A port number exists in this string - so we're only going to return the domain
                end = intPortStartPos;
            }
        }

        return url.substring (doubleslash, end);
    }

    /**
     * Keeps only the last two labels: "a.b.test.com" gives "test.com"; suffixes with two parts,
     * such as "x.co.uk", give "co.uk".
     */
    public static String getBaseDomain (String url)
    // Returns the base domain of the specified URL, without any port specification
    // This function returns a copy of getHostFast and trims off all levels of subdomains
    // For example, http://test.com/test.php will return "test.com" and http://www.test.com/test.php will return test.com.
    {
        String strHost = getHostFast (url);

        int intCurrentDot = strHost.indexOf ('.');
        int intLastDot = strHost.lastIndexOf ('.');
        int intStartPos = 0;

        // Each pass moves the start just past the next dot until that dot is the last one; with no
        // dot both indexes are -1 and the host is returned unchanged.
        while (intCurrentDot < intLastDot)        // We stop at the LAST dot, as this precedes the domain suffix e.g. 'com', 'net' etc.
        {
            intStartPos = intCurrentDot + 1;
            intCurrentDot = strHost.indexOf ('.', intStartPos);
        }

        return intStartPos>0?strHost.substring (intStartPos):strHost;
    }

// UTILITY Helpers
    // Multi-Part Forms

    private static void mWriteFormPartToStream (String strName, String strValue, DataOutputStream stmOutput, String strBoundary)
            throws IOException
    {
        stmOutput.writeBytes (TWO_HYPHENS + strBoundary + LINE_END );
        stmOutput.writeBytes ("Content-Disposition: form-data; name=\"" + strName + "\"" + LINE_END);
        stmOutput.writeBytes (LINE_END);
        // Values are written with writeBytes, which keeps only the low byte of each char, so
        // non-ASCII text is not sent as UTF-8.
        stmOutput.writeBytes (strValue + LINE_END );
    }

    private static void mWriteFileToStream (String strName, String strFilePath, DataOutputStream stmOutput, String strBoundary)
            throws IOException
    {
        // The type comes from the path's ending only; any other file takes its last three
        // characters, and a path shorter than three characters throws.
        String strMIME = "jpg";     // default

        // If the file is a JPEG then it ends with "jpg" or "jpeg":

        if (strFilePath.toLowerCase().endsWith ("jpg") || strFilePath.toLowerCase().endsWith ("jpeg"))
            strMIME = "jpg";
        else if (strFilePath.toLowerCase().endsWith ("png"))
            strMIME ="png";
        else if (strFilePath.toLowerCase().endsWith ("gif"))
            strMIME = "gif";
        else if (strFilePath.toLowerCase().endsWith ("bmp"))
            strMIME = "bmp";
        else
            strMIME = strFilePath.toLowerCase().substring (strFilePath.length () - 3);

        stmOutput.writeBytes (TWO_HYPHENS + strBoundary + LINE_END );
        // The filename sent is the field name plus the guessed extension, not the file's own name.
        stmOutput.writeBytes ("Content-Disposition: form-data; name=\"" + strName + "\"; filename=\"" + strName +  "." + strMIME + "\"" + LINE_END);
        stmOutput.writeBytes ("Content-Type: image/" + strMIME + LINE_END);

        // Note that we do not set the "Content-Length" because we don't know it,
        // instead the stream to read from is already open and this code will
        // automatically read it to the end

        stmOutput.writeBytes (LINE_END);

        // Open the file and loop-write the bytes to the stream

        File f = new File (strFilePath);
        // The file stream is left open if a write throws before the close below.
        FileInputStream fileInputStream = new FileInputStream (f);

        // The loop stops when available() reports 0 or read returns -1; an empty file gives a
        // zero-length buffer and nothing is written.
        int bytesAvailable = fileInputStream.available ();
        int maxBufferSize = 1024;
        int bufferSize = Math.min (bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        int bytesRead = fileInputStream.read (buffer, 0, bufferSize);

        while (bytesRead > 0)
        {
            stmOutput.write (buffer, 0, bytesRead);
            bytesAvailable = fileInputStream.available ();
            bufferSize = Math.min (bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read (buffer, 0, bufferSize);
        }

        // Close the file

        fileInputStream.close ();

        stmOutput.writeBytes (LINE_END);

        // Note that we cannot add closing LINE_END and BOUNDARY elements here because the caller may call again with another file..
    }
}
