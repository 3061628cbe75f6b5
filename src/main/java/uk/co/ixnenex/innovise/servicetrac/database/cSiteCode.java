package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/* Summary:
 * Keeps the site code and site name in a single-row table (row _id 1).
 * 
 * Field Usage:
 * 			_id is the primary key, always 1
 * 			SC_SiteCode is the site code text
 * 			SC_SiteName is the site name text
 */

class cSiteCode {
	private static final String TAG = "cSiteCode"; // this classes TAG
	private static final Object moThreadingLock = new Object(); 	// We only allow one operation against the database at a time
	/*************************************************************************************/
	// Create the table Here
	/*************************************************************************************/
	protected static final String  kTABLE_NAME           = "tbl_SC_SiteCode";
	protected static final String kCOL_NAME_PK           = "_id";
	protected static final String kCOL_NAME_SiteCode       = "SC_SiteCode";
	protected static final String kCOL_NAME_SiteName       = "SC_SiteName";
	
	protected static final String kQUERY_CREATE_TABLE    =
			"CREATE TABLE IF NOT EXISTS " + kTABLE_NAME + " ("
					+ kCOL_NAME_PK + " INTEGER PRIMARY KEY, "
					+ kCOL_NAME_SiteCode + " TEXT, "
					+ kCOL_NAME_SiteName + " TEXT)";
			
					
	/**
	 * Returns false instead of throwing when any database error occurs. A null or empty site code
	 * is rejected up front with IllegalArgumentException. strSiteName may be null.
	 */
	protected static boolean Create(SQLiteDatabase oDatabase, String strSiteCode, String strSiteName) {
				
		if (oDatabase ==  null) {
			throw new IllegalArgumentException("cSiteCode.Create(): Argument oDatabase missing");
		}				
		if ((strSiteCode == null) || (strSiteCode.isEmpty() == true)) {
			throw new IllegalArgumentException("cSiteCode.Create(): Argument strSiteCode missing");
		}
		
				
		boolean lblnSuccess = false;
		try {
			synchronized (moThreadingLock) { 
				// The table is created only when it does not exist yet, so later calls go on to
				// update the stored row.
				oDatabase.execSQL(kQUERY_CREATE_TABLE);
				
                    final ContentValues values = new ContentValues();
					values.put(kCOL_NAME_PK, 1);					
					values.put(kCOL_NAME_SiteCode, strSiteCode);
					values.put(kCOL_NAME_SiteName,strSiteName);
					// Update row 1 first and insert only when nothing was updated, so the table
					// never holds more than the single row.
					lblnSuccess = (oDatabase.updateWithOnConflict(kTABLE_NAME, values, kCOL_NAME_PK + "=?",
						new String[]{"1"}, SQLiteDatabase.CONFLICT_IGNORE) >= 1);
					if (lblnSuccess == false) 
					{
						// insert returns the new rowid or -1; since _id is 1, a successful insert
						// returns 1 and the > 0 test passes.
						lblnSuccess = (oDatabase.insert(kTABLE_NAME, kCOL_NAME_SiteCode, values) > 0);
					}
			}
		}
		catch (Exception e) {
			return false;
		}
		return lblnSuccess;
	}
	
}
