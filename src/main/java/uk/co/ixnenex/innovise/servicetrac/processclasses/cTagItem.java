/*
 * Looks up a tag row in the inno_tag table by its scan code and wraps the first matching row as a
 * tag item, or gives null when there is no usable scan code or no match.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.ParseException;

import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;

public class cTagItem extends cTag {


    //  Constructor methods
    //===========================================================================================================
    /** Constructor: constructor for the class using a cursor to populate the value.   */
    public cTagItem (Cursor oTagCursor) throws ParseException {
        super(oTagCursor);
    }


    //Load a tag with the input scancode.
    public static cTagItem LoadTagByScancode(Context oContext, String strScancode) throws Exception {
        Cursor oTagCursor = null;

        try {
            // A null or empty scan code skips the query and falls through to the final return of
            // null.
            if (strScancode != null && !TextUtils.isEmpty(strScancode)) {

                // The scan code is bound as a LIKE pattern, so any % or _ characters in it act as
                // wildcards.
                oTagCursor = cDatabaseManager.getInstance().query(
                        "inno_tag",
                        null,
                        "inno_scancode" + " LIKE ?",
                        new String[]{strScancode},
                        null,
                        oContext);

                if (oTagCursor != null && oTagCursor.getCount() > 0) {
                    // If several rows match, only the first one is turned into the result.
                    oTagCursor.moveToFirst();

                    return (new cTagItem(oTagCursor));

                }

                return null;
            }
        } finally {
            // Runs on every path, including the return inside the try, so the cursor is closed
            // after the tag has been read from it.
            if (oTagCursor != null) {
                oTagCursor.close();
            }
        }

        return null;
    }
}
