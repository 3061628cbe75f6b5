// Stand-in, not the real Google Analytics library (not served here): only what
// cApplicationData.LogExceptionInGoogleAnalytics calls.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser
{
    public StandardExceptionParser(Context context, Collection<String> additionalPackages)
    {
    }

    /**
     * The innermost cause's class, where it was thrown and the thread, e.g.
     * "NullPointerException (@cFoo:bar:42) {main}".
     */
    public String getDescription(String threadName, Throwable t)
    {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0)
        {
            // The packages are ignored and the top frame is used, where the library prefers a
            // frame from them.
            String className = trace[0].getClassName();
            description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(trace[0].getMethodName())
                    .append(':').append(trace[0].getLineNumber()).append(')');
        }
        if (threadName != null)
            description.append(" {").append(threadName).append('}');
        return description.toString();
    }
}
