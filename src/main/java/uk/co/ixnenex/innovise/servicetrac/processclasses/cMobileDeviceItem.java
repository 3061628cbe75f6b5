/*
 * Finds this handset's own record in inno_mobiledevice by matching inno_mobiledevicenumber against
 * the id from cSyncAdaptor.getDeviceId, and keeps the first match in a static field for reuse.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;

import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cMobiledevice;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;

public class cMobileDeviceItem extends cMobiledevice {

	public cMobileDeviceItem(Cursor cursor) throws ParseException {
		super(cursor);
	}

	
	/**
	 * Shared by all callers in the process; clear() empties it so that the next getMobileDevice
	 * call queries again.
	 */
	private static cMobileDeviceItem moMobiledevice = null;
	public static cMobileDeviceItem getMobileDevice(Context context) throws Exception {				
		Cursor oCursor = null;
    	
    	try {
			// Queries only while nothing is cached; if no row matches, the field stays null and
			// the next call queries again.
			if (moMobiledevice == null) {
				oCursor = cDatabaseManager.getInstance()
						.query( "inno_mobiledevice",
								null, 
								"inno_mobiledevicenumber=?",
								new String[] { cSyncAdaptor.getDeviceId(context) }, 
								null, 
								context);

				if (oCursor != null && oCursor.getCount() > 0) {
					// If several rows share the device number, only the first is used.
					oCursor.moveToFirst();					
					moMobiledevice = new cMobileDeviceItem(oCursor);
				}
				
				oCursor.close();
			}		
		}
		finally {
			if (oCursor != null)
				oCursor.close();
		}
		
		return moMobiledevice;
	}
	
	public static void clear() {
		moMobiledevice = null;
	}
}
