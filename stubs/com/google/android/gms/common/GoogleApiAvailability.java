// Stand-in, not the real Google Play services library: only what aFrmLocationActivity uses.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability
{
    /**
     * A new instance on each call; the library returns one shared instance.
     */
    public static GoogleApiAvailability getInstance()
    {
        return new GoogleApiAvailability();
    }

    /** A plain dialog naming the error code; the request code is unused as there is no resolution. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return new AlertDialog.Builder(activity)
                .setMessage("Location services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
