/*
 * Reports a login to the web service with one GET request whose query carries the device id, user
 * id, login time and, in some cases, a team id. The server's integer reply is returned, and 1
 * counts as success. Any other reply, a non-200 status or an exception leaves text in mstrError
 * and usually yields 0.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.database.cLoginLog;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class cUpdateLoggedInUser extends aWebserviceMethod
{
	private static final String	TAG	= "cUpdateLoggedInUser";
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// WebService URL Method
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String	kMETHOD_URL	= "/UpdateLoggedInUser?";
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	public cUpdateLoggedInUser(SyncResult oSyncResult) throws Exception
	{
		super(oSyncResult);
	}

	/**
	 * Gives the base class a new SyncResult of its own, so the class can be built where no sync
	 * run supplies one.
	 */
	public cUpdateLoggedInUser() throws Exception
	{
		super(new SyncResult());
	}

	/**
	 * Reads the device, user, primary team and login time from the log entry and passes them to
	 * the full overload. A null oLoginLog throws here, outside that overload's catch.
	 */
	public int Send(String strWP7WebServiceURL, Context oContext, cLoginLog oLoginLog)
	{
		return this.Send(
				// Parameters
				strWP7WebServiceURL, oContext, 
				oLoginLog.Mobiledeviceid, oLoginLog.Systemuserid, oLoginLog.PrimaryTeamId, oLoginLog.LoginDatetime);
	}
	
	public int Send(
			// Parameters
			String strWP7WebServiceURL, Context oContext, 
			UUID oDeviceID, UUID oUserId, UUID oPrimaryTeamId,
			Date dtmDate)
	{
		// Stays 0 until a 200 response body has been parsed, so 0 doubles as the failure result on
		// the early and exception paths.
		int intResult = 0;

		try
		{
			// Configure Server call
			this.mstrError = null;
			
			// Check that there is an URL to call
			if (TextUtils.isEmpty(strWP7WebServiceURL))
			{
				// Set Invalidate Auth
				this.mblnNeedToInvalidateAuth = true;
				
				// Exit with error
				this.mstrError = "No site code registered";
				// Flags the base class to invalidate auth and returns 0 without making any network
				// call.
				return 0;
			}
			
			// Get TimeStamp
			String strTimeStamp = String.valueOf(cServerTime.Timestamp(oContext));
			
			// Build URL
			StringBuilder oURL = new StringBuilder();
			oURL.append(strWP7WebServiceURL);
			oURL.append(cUpdateLoggedInUser.kMETHOD_URL);
			oURL.append("DeviceId=");
			// Each value goes through Uri.encode, so characters that are not URL-safe in the date
			// text are percent-escaped and cannot break the query string.
			oURL.append(Uri.encode(oDeviceID.toString()));
			oURL.append("&UserId=");
			oURL.append(Uri.encode(oUserId.toString()));
			oURL.append("&LoginDatetime=");
			oURL.append(Uri.encode(cServerTime.dateToString_SQL(dtmDate)));
			
			// TeamId is added only when IsEmptyUUID reports false for the team and the stored
			// service version is 15.03 or later. Otherwise the query has just DeviceId, UserId and
			// LoginDatetime.
			if ((!cApplicationData.IsEmptyUUID(oPrimaryTeamId)) && (cSyncAgentSettings.isWebserviceVersion_15_03_orAbove(oContext)))
			{
				oURL.append("&TeamId=");
				oURL.append(Uri.encode(oPrimaryTeamId.toString()));
			}			
			
			// Configure connection
			URL moURL = new URL(oURL.toString());
			HttpURLConnection oHttpConnection = (HttpURLConnection) moURL.openConnection();
			
			// The connect and each read are both bounded by kCONNECTION_TIMEOUT_SHORT.
			oHttpConnection.setConnectTimeout(kCONNECTION_TIMEOUT_SHORT);
			oHttpConnection.setReadTimeout(kCONNECTION_TIMEOUT_SHORT);
			oHttpConnection.setRequestMethod("GET");
			oHttpConnection.setDoOutput(false);
			oHttpConnection.setDoInput(true);
			oHttpConnection.setUseCaches(false);
			
			// Set Headers
			oHttpConnection.setRequestProperty("Timestamp", strTimeStamp);
			// Check if the device is required to be sent
			if (!cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(oContext))
			{
			// The deviceId header goes only to services below 16.00. From 16.00 the device is
			// identified only by the DeviceId query parameter.
			oHttpConnection.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(oContext));
			}
			oHttpConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			oHttpConnection.setRequestProperty("User-Agent", "Android");
			oHttpConnection.setRequestProperty("Host", cHTTPHelper.getHostFast(moURL.toString()));
			oHttpConnection.setRequestProperty("Connection", "Keep-Alive");
			
			// This is a terminal step
			oHttpConnection.connect();
			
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
				String strResposne = oResponse.toString(); 
				
				try
				{
					// A body of "1" parses to 1. A non-numeric body such as "true", or an empty
					// one, throws here and is caught, leaving 0.
					intResult = Integer.parseInt(strResposne);				 
				}
				catch (Exception intExcep) 
				{
					intResult = 0;
				}
				
				// Check result
				if (intResult != 1)
				{
					// Any value other than 1, including the 0 from an unparsable body, stores the
					// raw body as the error, but that value is still returned to the caller.
					this.mstrError = "cUpdateLoggedInUser: Send : Response == " + strResposne;
				}
				
				// We exit with the result
				return intResult;
			}
			else
			{
				// There was an error reported
				this.mHandleURLConnectionResponseCode("cUpdateLoggedInUser", "Send", oContext, oHttpConnection.getResponseCode());
				// The base class handles the non-200 status before the method returns 0.
				return 0;
			}
		}
		// *********************************************************************************************************
		// Catch and handle exceptions for tracking
		// *********************************************************************************************************
		catch (Exception oExcep)
		{
			this.mHandleException("cUpdateLoggedInUser", "Send", oContext, oExcep);
			this.mstrError = "cUpdateLoggedInUser: Send : Exception == " + oExcep.getMessage();
			// Returns intResult, which is still 0 unless parsing had already set it.
			return intResult;
		}
	}
}
