// Stand-in, not the real Google Play services library: only what aFrmLocationActivity and
// cSyncLocation use. The stand-in GoogleApiClient never fails to connect, so none is ever made there.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
    private final int mErrorCode;

    public ConnectionResult(int errorCode)
    {
        mErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    /** There is nothing the user could do to resolve it. */
    public boolean hasResolution()
    {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        // Always throws, unlike the library, which returns without a resolution.
        throw new IntentSender.SendIntentException("no resolution");
    }
}
