// Stand-in, not the real Google Play services tasks library: only what aFrmLocationActivity uses.
// The stand-in location client finishes its work before returning, so every Task is already complete.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult>
{
    /** The task is complete, so the listener hears at once. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener)
    {
        // Called before this returns, where the library posts it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
