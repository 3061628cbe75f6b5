/*
 * Keeps the device's view of server time. Refresh fetches the server clock and stores the
 * difference from the local clock in cSyncAgentSettings, along with when it was fetched. Outside a
 * managed database transaction, Now adds that offset to local time through mGetTimeOffset.
 * mGetTimeOffset starts a new fetch once the last success is 24 hours old, unless a fetch failed
 * in the last 30 seconds or there is no connectivity. Static state coordinates refreshes:
 * mblnRefreshing with a ReentrantLock and Condition lets later callers wait for a running refresh,
 * and moThreadingLock_Time guards the stored offset and refresh time. The remaining methods are
 * UTC formatters and parsers for ISO, SQLite and sync ID strings.
 */
package uk.co.ixnenex.innovise.servicetrac.sync.webservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.os.Looper;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class cServerTime extends aWebserviceMethod {
	private final static String TAG = "cServerTime";
	private static final String kMETHOD_URL = "/servertime?";

	public static final String kSQLite_MIN_DATE_STRING = "1970-01-01 00:00:00";
	public static final String kSQLite_MAX_DATE_STRING = "2036-01-01 00:00:00";
	/**
	 * Offset age at or beyond which mGetTimeOffset and forceRefreshIfDueAndWait fetch again.
	 */
	public static final long kREFRESH_SERVER_TIME_TIMEOUT = 1000 * 60 * 60 * 24; // 1000 * 60 * 60 * 24 = 24 hours
	/**
	 * After a failed refresh, mGetTimeOffset keeps using the old offset for this long instead of
	 * fetching again.
	 */
	public static final long kREFRESH_SERVER_TIME_ERROR = 1000 * 30; // 30 seconds
	/**
	 * Used as both the connect and read timeout in Refresh, although the connect timeout is set
	 * again to 10000 ms just before connecting.
	 */
	public static final int kREFRESH_SERVER_TIME_CONNECTION_TIMEOUT = 60000;
	
	private static final String kISO_DATE_FORMAT_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * Formats milliseconds followed by a literal 0000 and Z, giving seven fractional digits; for
	 * example, 12:30:45.123 becomes 12:30:45.1230000Z.
	 */
	private static final String kISO_DATE_FORMAT_MILLI_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'";

	private static final String kSQLite_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String kSQLite_DATE_FORMAT_MILLI = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final String kSYNCID_DATE_FORMAT = "yyyyMMdd-HHmmss-SSS";
	
	/**
	 * Matches the factor of 10000 that Timestamp and mGetTimestampNoCheck multiply milliseconds
	 * by.
	 */
	protected static final long kTICKS_PER_MILLISECOND = 10000;
	
	/**
	 * Held while the stored offset and mdtmLastRefreshedServerTime are checked or written, so a
	 * refresh time is never paired with a half-updated offset check.
	 */
	private static final Object moThreadingLock_Time = new Object();
	
	/**
	 * Together with the condition and mblnRefreshing, lets a caller that finds a refresh in
	 * progress block until it finishes.
	 */
	private static final ReentrantLock moThreadingLock = new ReentrantLock();
	private static final Condition moThreadingLockCondition = moThreadingLock.newCondition();
	/**
	 * Set on every failure path of Refresh; mGetTimeOffset uses it for the 30-second back-off.
	 */
	private static Date mdtmLastRefreshErrorTime = null;
	/**
	 * In-memory copy of the last successful refresh time, loaded from settings when it is still
	 * null.
	 */
	private static Date mdtmLastRefreshedServerTime = null;

	private static boolean mblnRefreshing = false;
	
	private static Date mdtmMinimumDate;
	private static Date mdtmMaximumDate;
	
	public cServerTime(SyncResult oSyncResult) throws Exception { super(oSyncResult); }
	
	/**
	 * Returns true only when a 200 response parses as a date. The stored offset is server time
	 * minus local time in milliseconds; for example, server 12:00:05 against local 12:00:00 stores
	 * 5000.
	 */
	public boolean Refresh(String strWP7WebServiceURL, Context oContext) {
		try {
			mstrError = null;
			// Cleared at the start, so only a failure of this call starts the 30-second
			// error back-off.
			mdtmLastRefreshErrorTime = null;
			if(TextUtils.isEmpty(strWP7WebServiceURL)) {
				mdtmLastRefreshErrorTime = new Date();
				mblnNeedToInvalidateAuth = true;
				mstrError = "No site code registered";
				return false;
			} else {
				// Uses the no-check timestamp, so building this request can never start another
				// refresh.
				String strTimestamp = String.valueOf(mGetTimestampNoCheck(oContext));
				
				URL url = new URL(strWP7WebServiceURL + kMETHOD_URL + strTimestamp);
				HttpURLConnection oWebRequest = (HttpURLConnection)url.openConnection();
				oWebRequest.setConnectTimeout(kREFRESH_SERVER_TIME_CONNECTION_TIMEOUT);
				oWebRequest.setReadTimeout(kREFRESH_SERVER_TIME_CONNECTION_TIMEOUT);
				oWebRequest.setRequestMethod("GET");
				oWebRequest.setDoOutput(false);
				oWebRequest.setDoInput(true);
				oWebRequest.setUseCaches(false);
				oWebRequest.setRequestProperty("deviceId", cSyncAdaptor.getDeviceId(oContext));
				oWebRequest.setRequestProperty("Timestamp", strTimestamp);
				oWebRequest.setRequestProperty("Accept-Encoding", "gzip, deflate");
				oWebRequest.setRequestProperty("User-Agent", "Android");
				oWebRequest.setRequestProperty("Host",cHTTPHelper.getHostFast(url.toString()));
				oWebRequest.setRequestProperty("Connection", "Keep-Alive");
				// Replaces the 60-second connect timeout set above; the read timeout stays at 60
				// seconds.
				oWebRequest.setConnectTimeout(10000);
				oWebRequest.connect();
				
				// Read the http stream
				StringBuilder oResponse = cHTTPHelper.ReadHttpResponseStream(oWebRequest);
				
				if(oWebRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String strResult = oResponse.toString();
					// Strip any fractional seconds and surrounding quotes
					int intDecimalPtPos = strResult.indexOf(".");
					if(intDecimalPtPos > -1) {
						strResult = strResult.substring(0, strResult.indexOf("."));
					}
					if(strResult.indexOf("\"") == 0) {
						strResult = strResult.substring(1);
					}
					if(strResult.endsWith("\"")) {
						strResult = strResult.substring(0, strResult.length() - 1);
					}					
					
					// Append the Z suffix if it is not already there so it parses in the ISO Z format
					if(strResult.endsWith("Z") || strResult.endsWith("z")) {
						// Do nothing
					} else {
						strResult += "Z";
					}
					
					// Parsing with the UTC Z pattern throws ParseException on any other shape. The
					// catch below turns that into a failed refresh and sets the error time.
					Date dtmServerTime = stringToDate_ISO_Z(strResult);
					Calendar oCal = Calendar.getInstance();
					Date dtmTimeNow = oCal.getTime();
					Long lngTimeDiff = dtmServerTime.getTime() - dtmTimeNow.getTime();
					
					// Written under the same lock that mGetTimeOffset and forceRefreshIfDueAndWait
					// hold while checking the refresh time.
					synchronized (moThreadingLock_Time) {
						// Save server time offset to settings
						cSyncAgentSettings.setServerTimeDiff(lngTimeDiff, oContext);
						cSyncAgentSettings.setLastRefreshedServerTime((mdtmLastRefreshedServerTime = new Date()), oContext);
					}
					
					return true;
				} else {
					mdtmLastRefreshErrorTime = new Date();
					mHandleURLConnectionResponseCode(TAG, "Refresh", oContext, oWebRequest.getResponseCode());
					return false;
				}
			}
		} catch (Exception e) {
			mdtmLastRefreshErrorTime = new Date();
			mHandleException(TAG, "Refresh", oContext, e);
			mstrError = "Server Time Error: " + e.getMessage();
			return false;
		}
	}
	
	/**
	 * Each formatter and parser here creates a new SimpleDateFormat in UTC with the UK locale on
	 * every call, because SimpleDateFormat instances are not safe to share between threads.
	 */
	public static String dateToString_ISO_Z(Date dtmDate) {
		SimpleDateFormat oSDF = new SimpleDateFormat(kISO_DATE_FORMAT_Z, Locale.UK);
		oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oSDF.format(dtmDate);
	}
	
	public static String dateToString_ISO_MILLI_Z(Date dtmDate) {
		SimpleDateFormat oSDF = new SimpleDateFormat(kISO_DATE_FORMAT_MILLI_Z, Locale.UK);
		oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oSDF.format(dtmDate);
	}
	
	public static Date stringToDate_ISO_Z(String strDate) throws ParseException {
		SimpleDateFormat oSDF = new SimpleDateFormat(kISO_DATE_FORMAT_Z, Locale.UK);
		oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oSDF.parse(strDate);
	}

	public static String dateToString_SQL(Date dtmDate) {
		SimpleDateFormat oSDF = new SimpleDateFormat(kSQLite_DATE_FORMAT, Locale.UK);
		oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oSDF.format(dtmDate);
	}
	
	public static Date stringToDate_SQL(String strDate) throws ParseException {
		SimpleDateFormat oSDF = new SimpleDateFormat(kSQLite_DATE_FORMAT, Locale.UK);
		 oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oSDF.parse(strDate);
	}
	
	public static String dateToString_SQL_MILLI(Date dtmDate) {
		SimpleDateFormat oSDF = new SimpleDateFormat(kSQLite_DATE_FORMAT_MILLI, Locale.UK);
		oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oSDF.format(dtmDate);
	}
	
	/**
	 * Tries the millisecond pattern first and falls back to whole seconds, so strings with or
	 * without ".SSS" both parse. A ParseException from the second attempt reaches the caller.
	 */
	public static Date stringToDate_SQL_MILLI(String strDate) throws ParseException {
		
		// Try to interpret with milliseconds first
		try {
			SimpleDateFormat oSDF = new SimpleDateFormat(kSQLite_DATE_FORMAT_MILLI, Locale.UK);
			 oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
			return oSDF.parse(strDate);
		} catch (Exception e) {
			// Fall back to the format without milliseconds
		}
		
		// Try to interpret date as SQL
		SimpleDateFormat oSDF = new SimpleDateFormat(kSQLite_DATE_FORMAT, Locale.UK);
		 oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oSDF.parse(strDate);
	}
	
	/**
	 * Parsed once on first use and cached afterwards; the value equals kSQLite_MIN_DATE_STRING.
	 */
	public static Date MinimumDate() throws ParseException {
		if(mdtmMinimumDate == null) {
			mdtmMinimumDate = cServerTime.stringToDate_SQL("1970-01-01 00:00:00");
		}
		return mdtmMinimumDate;
	}
	
	public static Date MaximumDate() throws ParseException {
		if(mdtmMaximumDate == null) {
			mdtmMaximumDate = cServerTime.stringToDate_SQL("2036-01-01 00:00:00");
		}
		return mdtmMaximumDate;
	}	
	
	/**
	 * Inside a managed database transaction, it skips the age check and any refresh and uses the
	 * stored offset as it is.
	 */
	public static Date Now(Context oContext) {
		if(cDatabaseManager.getInstance().inManagedTransaction()) {
			return NowNoCheck(oContext);
		} else {
			Date oDate = new Date();
			oDate.setTime(oDate.getTime() + mGetTimeOffset(oContext));
			return oDate;
		}		
	}
	
	/**
	 * Applies the stored offset without checking its age, so it never starts a network call.
	 */
	public static Date NowNoCheck(Context oContext) {
		Date oCal = new Date();
		oCal.setTime(oCal.getTime() + cSyncAgentSettings.getServerTimeDiff(oContext));
    	return oCal;
	}

	public static String NowAsSQLiteString(Context oContext) {
		return dateToString_SQL(Now(oContext));
	}
	
	public static String NowAsISOZString(Context oContext) {
		return dateToString_ISO_Z(Now(oContext));
	}
	
	/**
	 * For example, 09:05:03.007 UTC formats as the date digits followed by -090503-007.
	 */
	public static String NowAsSyncIdString(Context oContext) {
		SimpleDateFormat oSDF = new SimpleDateFormat(kSYNCID_DATE_FORMAT, Locale.UK);
		oSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return oSDF.format(Now(oContext));
	}
	
	/**
	 * Returns the current server-adjusted time in ticks (10000 per millisecond),
	 * without refreshing the server time offset.
	 * @param oContext Context
	 * @return the current server-adjusted time in ticks
	 * @throws ParseException parse exception
	 */
	
	protected static long Timestamp_ForAuth(Context oContext) throws ParseException {
		return mGetTimestampNoCheck(oContext);
	}
	
	
	/**
	 * Returns the current server-adjusted time in ticks (10000 per millisecond).
	 * @param oContext Context
	 * @return the current server-adjusted time in ticks
	 * @throws ParseException parse exception
	 */
	protected static long Timestamp(Context oContext) throws ParseException {		
		// Milliseconds since the epoch times 10000; for example, 1,000 ms gives 10,000,000 ticks.
		return Now(oContext).getTime() * 10000;
	}
	
	/**
	 * Uses the first account of the gateway type, with its URL auth token as the base URL, and
	 * returns false when no such account exists. It sets the flag without waiting for a refresh
	 * already running, and its finally block clears the flag and wakes any waiters.
	 */
	public static boolean Refresh(Context oContext) throws Exception {
		try {
			mblnRefreshing = true;
			AccountManager oAccountManager = AccountManager.get(oContext);
			Account[] auaAccArr = oAccountManager.getAccountsByType(oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
			if(auaAccArr != null && auaAccArr.length > 0) { 
				String strWP7WebServiceURL = oAccountManager.blockingGetAuthToken(auaAccArr[0], oContext.getString(R.string.AUTH_TOKEN_TYPE_URL), true);
		    	return (new cServerTime(new SyncResult())).Refresh(strWP7WebServiceURL, oContext);
			}
			return false;
		} finally {
			moThreadingLock.lock();
			try {
				mblnRefreshing = false;
				moThreadingLockCondition.signalAll();
			} finally {
				moThreadingLock.unlock();
			}
		}
	}
	
	/**
	 * Refreshes when no success is recorded or the last one is 24 hours old or more. A zero or
	 * negative age, as after the device clock moves back, also counts as due. It ignores the
	 * 30-second error back-off and runs the refresh in the calling thread, even without
	 * connectivity once the notification is shown.
	 */
	public static void forceRefreshIfDueAndWait(final Context oContext) {
		try {
			synchronized (moThreadingLock_Time) {
				if(mdtmLastRefreshedServerTime == null) { 
					mdtmLastRefreshedServerTime = cSyncAgentSettings.getLastRefreshedServerTime(oContext);
				}
				if(mdtmLastRefreshedServerTime != null) {
					
					long lngLastRefreshtMillis = new Date().getTime() - mdtmLastRefreshedServerTime.getTime();
					if(lngLastRefreshtMillis > 0 && 
							lngLastRefreshtMillis < kREFRESH_SERVER_TIME_TIMEOUT) {
						return;
					}					
				}
			}
			if(!cHTTPHelper.checkConnectivity(oContext)) {
				cSyncAdaptor.showCloudNotificationFromApp(oContext, 
					true, R.string.error_no_internet_connection);
			}
			mCallRefresh(oContext);
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "forceRefreshIfDueAndWait", oContext, e);
		}
	}
	
	/**
	 * Refresh uses this to stamp its own request, because NowNoCheck never triggers a refresh.
	 */
	private static long mGetTimestampNoCheck(Context oContext) {
		return NowNoCheck(oContext).getTime() * 10000;
	}
	
	/**
	 * Returns the stored offset at once when the last success is under 24 hours old or the last
	 * failure under 30 seconds old; for example, a failure 10 seconds ago returns the old offset
	 * with no network call. Otherwise it refreshes synchronously off the main thread, or on a new
	 * thread from the main thread. It then returns the stored offset, which on the main-thread
	 * path may still be the old one.
	 */
	private static long mGetTimeOffset(final Context oUseContext) {
		try {
			synchronized (moThreadingLock_Time) {
				if(mdtmLastRefreshedServerTime == null) { 
					mdtmLastRefreshedServerTime = cSyncAgentSettings.getLastRefreshedServerTime(oUseContext);
				}
				if(mdtmLastRefreshedServerTime != null) {
					
					long lngLastRefreshtMillis = new Date().getTime() - mdtmLastRefreshedServerTime.getTime();
					if(lngLastRefreshtMillis > 0 && 
							lngLastRefreshtMillis < kREFRESH_SERVER_TIME_TIMEOUT) {
						return cSyncAgentSettings.getServerTimeDiff(oUseContext);
					}					
				}
				if(mdtmLastRefreshErrorTime != null) {
					long lngLastRefreshtMillis = 
							new Date().getTime() - mdtmLastRefreshErrorTime.getTime();
					if(lngLastRefreshtMillis > 0 && 
							lngLastRefreshtMillis < kREFRESH_SERVER_TIME_ERROR) {
						return cSyncAgentSettings.getServerTimeDiff(oUseContext);
					}
				}
			}
			// Without connectivity, it shows a notification and returns the stored offset without
			// attempting a refresh.
			if(!cHTTPHelper.checkConnectivity(oUseContext)) {
				cSyncAdaptor.showCloudNotificationFromApp(oUseContext, 
					true, R.string.error_no_internet_connection);
				return cSyncAgentSettings.getServerTimeDiff(oUseContext);
			}
			if(Looper.myLooper() != Looper.getMainLooper()) { // off the main thread refresh directly, otherwise refresh in the background
				mCallRefresh(oUseContext);
			}else{
				Thread oThrd = new Thread() {
					@Override
					public void run() {
						try {
							mCallRefresh(oUseContext);
						} catch (Exception e) {
							cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mCallRefresh from runnable", oUseContext, e);
						}
				    }
				};
				oThrd.start();
			}
			synchronized (moThreadingLock_Time) {
				return cSyncAgentSettings.getServerTimeDiff(oUseContext);
			}
		} catch (Exception e) {
			// Any failure, whether from settings or from the refresh, falls back to the stored
			// offset.
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mGetTimeOffset", oUseContext, e);
			synchronized (moThreadingLock_Time) {
				return cSyncAgentSettings.getServerTimeDiff(oUseContext);
			}
		}
	}
	
	/**
	 * If no refresh is marked as running, it takes the lock, runs one, and then clears the flag
	 * and signals every waiter. Otherwise it blocks on the condition until the flag clears. The
	 * Refresh result is discarded, so callers see success only through the stored offset.
	 */
	private static void mCallRefresh(Context oContext) throws Exception {
		if(!mblnRefreshing) {
			moThreadingLock.lock();
			try {
				mblnRefreshing = true;
				AccountManager oAccountManager = AccountManager.get(oContext);
				Account[] auaAccArr = oAccountManager.getAccountsByType(oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
				if(auaAccArr != null && auaAccArr.length > 0) { 
					String strWP7WebServiceURL = oAccountManager.blockingGetAuthToken(auaAccArr[0], oContext.getString(R.string.AUTH_TOKEN_TYPE_URL), true);
					(new cServerTime(new SyncResult())).Refresh(strWP7WebServiceURL, oContext);
				}
			} finally {
				mblnRefreshing = false;
				moThreadingLockCondition.signalAll();
				moThreadingLock.unlock();
			}
		} else {
			// We are refreshing lets wait
			moThreadingLock.lock();
			try {
				// await can wake spuriously, so the flag is checked again after each wake.
				while(mblnRefreshing) {
					moThreadingLockCondition.await();
				}
			}
			finally {
				moThreadingLock.unlock();
			}
		}
	}
}
