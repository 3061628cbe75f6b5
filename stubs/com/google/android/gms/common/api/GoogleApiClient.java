// Stand-in, not the real Google Play services library: only what aFrmLocationActivity and
// cSyncLocation use. There is no service to connect to: connect() reports onConnected on the main
// thread, as the real client does once connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;

        public Builder(Context context)
        {
            mContext = context;
        }

        /** Only LocationServices.API is added; it needs nothing set up here. */
        public Builder addApi(Object api)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            mCallbacks = callbacks;
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            // There is no check that an API was added; the library's build throws
            // IllegalStateException without one.
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks)
    {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext()
    {
        return mContext;
    }

    public boolean isConnecting()
    {
        return mConnecting;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public void connect()
    {
        if (mConnecting || mConnected)
            return;
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // A disconnect() in between cancels the connection.
                if (!mConnecting)
                    return;
                mConnecting = false;
                mConnected = true;
                if (mCallbacks != null)
                    mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect()
    {
        mConnecting = false;
        mConnected = false;
    }
}
