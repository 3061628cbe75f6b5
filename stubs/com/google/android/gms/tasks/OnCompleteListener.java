// Stand-in, not the real Google Play services tasks library: only what aFrmLocationActivity uses.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult>
{
    void onComplete(Task<TResult> task);
}
