/*
 * Collects device and app details into a URL-encoded query string for posting, caches storage root
 * paths, and offers MD5, URL-encoding and file-reading helpers. Shared state lives in public
 * static fields. LogDetails fills ApplicationVersion and AndroidID. The two Get…RootDir methods
 * fill CacheRootDir and FilesRootDir on their first call with a non-null context and return the
 * cached value after that. Every member is static, so no instance is needed.
 */
package uk.co.ixnenex.sdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class cEigoLogger
{
	/**
	 * Set only by LogDetails, from the package's versionName.
	 */
	public static String ApplicationVersion;
	/**
	 * Set only by LogDetails, which never leaves it null because a missing system value is
	 * replaced with a fixed constant.
	 */
	public static String AndroidID;
	/**
	 * Cached by GetCacheRootDir; once non-null it is returned as is, without checking that the
	 * directory still exists.
	 */
	public static String CacheRootDir;
	public static String FilesRootDir;
	
	/**
	 * Returns the input unchanged if UTF-8 is reported unsupported, although the Java platform
	 * requires UTF-8; spaces become +, so "My App" encodes to "My+App".
	 */
	public static String URLEncode(String strRaw)
	{
		String strReturn = strRaw;
		
		try
		{
			strReturn = URLEncoder.encode(strRaw, "UTF-8");
		}
		catch (UnsupportedEncodingException eUEE)
		{		
		}
		
		return strReturn;
	}	
	
	/**
	 * Returns at once without waiting on the task it starts, and does not call LogDetails.
	 */
	public static void LogDetails_Async(final Activity poActivity)
	{
		new cLogDetails_Async().execute(poActivity);
	}
	
	// Background task that currently does no work
	private static class cLogDetails_Async extends AsyncTask<Activity, Integer, Long> 
	{
	     @Override
	     protected Long doInBackground(Activity... parrActivities) 
	     {
	    	 return null;
	     }
	}

	/**
	 * Builds one query string of key=value pairs joined by &, each value URL-encoded, and posts it
	 * through cHTTPHelper.PostToURL; nothing is built or sent when checkConnectivity reports no
	 * network.
	 */
	public static void LogDetails(final Activity poActivity)
	{
		// check network connection
		if(cHTTPHelper.checkConnectivity(poActivity) == false)
		{
			return;
		}
		
		final StringBuilder oDetails = new StringBuilder("");
		
		try
		{
			final PackageInfo oPackage = poActivity.getPackageManager().getPackageInfo(poActivity.getPackageName(), 0);
			final String strApplicationName = oPackage.applicationInfo.loadLabel( poActivity.getPackageManager() ).toString();
			oDetails.append("AN=").append(URLEncode(strApplicationName));
			ApplicationVersion = oPackage.versionName;
			oDetails.append("&AV=").append(URLEncode(ApplicationVersion));
			
		}
		catch (PackageManager.NameNotFoundException eNNFE)
		{
			// If the package cannot be found, the AN and AV pairs are skipped, so the string
			// starts with "&OSN=a" instead of "AN=".
			eNNFE.printStackTrace();
		}
		
		// OSN is always the literal a; OSV carries the OS release string.
		oDetails.append("&OSN=a&OSV=").append( URLEncode(android.os.Build.VERSION.RELEASE) );        
        
        // get the manufacturer of the device and model for a somewhat vague concept of device type
        final String strMANUFACTURER = android.os.Build.MANUFACTURER;
        final String strDEVICE = android.os.Build.DEVICE;
        final String strMODEL = android.os.Build.MODEL;
        oDetails.append("&MA=").append( URLEncode(strMANUFACTURER) );
        oDetails.append("&DV=").append( URLEncode(strDEVICE) );
        oDetails.append("&MO=").append( URLEncode(strMODEL) );
        
        // Language and Country
        final Locale oLocale = Locale.getDefault();
        final String strLANGUAGE = oLocale.getLanguage();
        final String strCOUNTRY = oLocale.getCountry();
        oDetails.append("&LA=").append( URLEncode(strLANGUAGE) );
        oDetails.append("&CN=").append( URLEncode(strCOUNTRY) );	        
        
        // Unique device id
        final ContentResolver CR = poActivity.getContentResolver();
        AndroidID = android.provider.Settings.System.getString(CR, android.provider.Settings.Secure.ANDROID_ID); 
        // A null ANDROID_ID is replaced with a fixed constant, so the ID pair is always present
        // and AndroidID is non-null afterwards.
        if(AndroidID == null)
        {
            AndroidID = "7e57000000000000";
        }         
        oDetails.append("&ID=").append( URLEncode(AndroidID) );

        // Sent only after all pairs are appended, for example
        // AN=My+App&AV=1.0&OSN=a&OSV=…&MA=…&DV=…&MO=…&LA=en&CN=GB&ID=….
        cHTTPHelper.PostToURL( oDetails.toString() );
	}
	
	// Root cache directory: on the sdcard if it is mounted and writable, otherwise app internal storage.
	public static String GetCacheRootDir(Context poContext)
	{		
	    // Computed once. A null context on the first call leaves CacheRootDir null and returns
	    // null, so a later call with a context still computes it; after that the context is
	    // ignored.
	    if(CacheRootDir == null)
	    {
	    	if(poContext != null)
	    	{
		    	Context oContext = poContext.getApplicationContext();
		
		        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		        {		        	
		            // sdcard request needs android.permission.WRITE_EXTERNAL_STORAGE
		        	CacheRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + oContext.getPackageName() + "/cache";
		        	
		        	// An existing directory is used as is; only when it is missing and mkdirs
		        	// fails does the path switch to internal cache storage.
		        	File oTest = new File(CacheRootDir);
		        	if( oTest.isDirectory() == false )
		        	{
		        		if( oTest.mkdirs() == false )
		        		{
		        			Log.e("Eigo SDK", "GetCacheRootDir - can't create path " + CacheRootDir + " check your permissions, may need to add android.permission.WRITE_EXTERNAL_STORAGE to manifest ");
		        			CacheRootDir = oContext.getCacheDir().getAbsolutePath();
		        			Log.i("Eigo SDK", "GetCacheRootDir - falling back to use path " + CacheRootDir );
		        		}
		        	}
		        }
		        else
		        {
		        	// app internal storage
		        	CacheRootDir = oContext.getCacheDir().getAbsolutePath();
		        }
	    	}
	    }
	    
	    return CacheRootDir;		
	}
	
	// Root files directory: on the sdcard if it is mounted and writable, otherwise app internal storage.
	public static String GetFilesRootDir(Context poContext)
	{		
	    // Uses the same once-only caching as GetCacheRootDir, but for a Files folder on external
	    // storage, with getFilesDir as the internal fallback.
	    if(FilesRootDir == null)
	    {
	    	if(poContext != null)
	    	{
		    	Context oContext = poContext.getApplicationContext();
		
		        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		        {		        	
		            // sdcard request needs android.permission.WRITE_EXTERNAL_STORAGE
		        	FilesRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + oContext.getPackageName() + "/Files";
		        	
		        	File oTest = new File(FilesRootDir);
		        	if( oTest.isDirectory() == false )
		        	{
		        		if( oTest.mkdirs() == false )
		        		{
		        			Log.e("Eigo SDK", "GetFilesRootDir - can't create path " + FilesRootDir + " check your permissions, may need to add android.permission.WRITE_EXTERNAL_STORAGE to manifest ");
		        			FilesRootDir = oContext.getFilesDir().getAbsolutePath();
		        			Log.i("Eigo SDK", "GetFilesRootDir - falling back to use path " + FilesRootDir );
		        		}
		        	}
		        }
		        else
		        {
		        	// app internal storage
		        	FilesRootDir = oContext.getFilesDir().getAbsolutePath();
		        }
	    	}
	    }
	    
	    return FilesRootDir;		
	}
	
    /**
     * Hashes the UTF-8 bytes with MD5 and prints the digest as lowercase hex through BigInteger,
     * which drops leading zeros, so a digest starting with byte 0x0A yields 31 digits instead of
     * 32. Checked exceptions are rethrown as RuntimeException.
     */
    public static String MD5HashString(String strToHash)	    
    {
    	try 	
    	{
	    	byte[] bytHash = strToHash.getBytes("UTF-8");			
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytHash);
			return new BigInteger(1, digest).toString(16); 
    	} 
    	catch (UnsupportedEncodingException e) 
    	{
    		e.printStackTrace();
    		throw new RuntimeException(e);
		} 
    	catch (NoSuchAlgorithmException e) 
		{
    		e.printStackTrace();
			throw new RuntimeException(e);
		}
    }	

    /**
     * Reads the file line by line with the platform default charset and joins the lines with no
     * separator, so a file holding a, a newline, then b returns "ab"; an empty file returns "".
     */
    public static String ReadFileToString(File pfsFile) throws IOException
    {
    	String strText = "";
    	
    	FileInputStream erStreamReader = new FileInputStream(pfsFile);
        InputStreamReader erInputStreamReader = new InputStreamReader(erStreamReader);
        BufferedReader erBufferedReader = new BufferedReader(erInputStreamReader);
        String strNextLine = "";
        try
        {
            while ((strNextLine = erBufferedReader.readLine()) != null) 
            {
                strText += strNextLine;
            }
        }
        finally
        {
            // Closing the outermost reader also closes the wrapped InputStreamReader and
            // FileInputStream, even when reading throws.
            erBufferedReader.close();
        }
        
        return strText;
    }    
}
