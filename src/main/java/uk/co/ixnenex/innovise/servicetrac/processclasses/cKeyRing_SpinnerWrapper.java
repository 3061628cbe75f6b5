/*
 * Wraps a key ring row for a spinner: toString builds the multi-line text each entry shows, with a
 * single special line for the no-key-rings entry.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.database.Cursor;
import android.text.TextUtils;

import java.text.ParseException;

public class cKeyRing_SpinnerWrapper extends cKeyRingItem {
	
	public static final String KEY_NOT_REQUIRED = "No Keyrings Required";
	
	public boolean selected;
	
	public cKeyRing_SpinnerWrapper(Cursor cursor) throws ParseException {
        super(cursor);
    }
	 
	@Override
    public String toString() {
        return toString(false);
    }
	
	/**
	 * A row named exactly KEY_NOT_REQUIRED shows only that text. Otherwise a broken seal's id is
	 * shown as "-----" unless showSeal is true, so the plain toString() always hides broken seals.
	 */
	public String toString(boolean showSeal) {
		if (!TextUtils.isEmpty(this.Name) && this.Name.equals(KEY_NOT_REQUIRED)) {
			return KEY_NOT_REQUIRED + "\n";					
		} else {
			String seal = null;
			seal = this.SealId;
				if (!showSeal && this.SealBroken) {
					seal	= "-----";
				}
			
			return "Key Case: "		+	KeyCaseName	+
					"\nKeyring: "	+	Name 		+
					"\nSeal Id: "	+	seal		+
					"\nHook: "	+	HookNumber	+
					"\nItems: "	+	NumberOfKeys + 
					"\n";
		}	
	}
}
