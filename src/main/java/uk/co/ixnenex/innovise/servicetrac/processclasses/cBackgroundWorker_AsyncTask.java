package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.app.aFrmTrackingActivity;

/**
 * Runs one numbered action for an activity of type aFrmTrackingActivity, which does the actual
 * work through BackgroundTaskPreExecute, BackgroundTaskDoWork and BackgroundTaskResult. Instances
 * are tracked in a static pool so the static helpers can find, re-parent or cancel them.
 */
public class cBackgroundWorker_AsyncTask extends AsyncTask <Integer, Void, Boolean>
{
    private static final String TAG = "cBackgroundWorker_Async";

    // *** Create a pool to keep track of running async tasks
    // *** Used to prevent cancelled async tasks from holding a reference to a parent activity that no longer exists e.g. after an orientation change
    private static final ArrayList<cBackgroundWorker_AsyncTask> mlstAsyncTaskPool = new ArrayList<>();

    // *** Private instance fields
    private boolean mblnIsRunning = false; // *** true from doInBackground start to onPostExecute / onCancelled
    /**
     * Together with mblnIsRunning this marks a finished task: started and no longer running. A
     * task that has been queued but not started has both flags false, so the pool sweeps keep it.
     */
    private boolean mblnIsStarted = false; // *** true once doInBackground has started
    private aFrmTrackingActivity moParentActivity = null;

    // *** Public instance fields
    public int Action = 0;

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Both flags are reset here, so a task reads as unfinished to the pool sweeps until
        // doInBackground sets them.
        this.mblnIsRunning = false;
        this.mblnIsStarted = false;

        try
        {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "cBackgroundWorker_AsyncTask.onPreExecute Action=" + String.valueOf(this.Action));

            // *** Let the parent activity prepare for the action
            if (this.moParentActivity != null) this.moParentActivity.BackgroundTaskPreExecute(this.Action, this);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_AsyncTask.onPreExecute", this.moParentActivity, ex);
        }
    }

    @Override
    protected Boolean doInBackground(Integer... arrActions)
    {
        // These are set on the worker thread and read on the UI thread by the pool sweeps, without
        // any synchronisation.
        this.mblnIsRunning = true;
        this.mblnIsStarted = true;

        try
        {
            if (this.moParentActivity != null)
            {
                // *** Let the parent activity do the work
                // *** Pass ourself so that the parent activity can determine if the background processing is on-going
                this.Action = arrActions[0];
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "cBackgroundWorker_AsyncTask.doInBackground Action=" + String.valueOf(this.Action));
                // Exceptions thrown by the activity's work are logged and reported as failure
                // (false), never rethrown.
                return this.moParentActivity.BackgroundTaskDoWork(this.Action, this);
            }
            else
                return false;
        }
        catch(Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_AsyncTask.doInBackground", this.moParentActivity, ex);
            return false;
        }
    }

    @Override
    protected void onCancelled(Boolean oSuccess)
    {
        // *** Called on the UI thread

        boolean blnSuccess = false;
        int intAction = 0;

        // AsyncTask calls this instead of onPostExecute once cancel() has been called. oSuccess
        // may be null if doInBackground never returned a value.
        super.onCancelled(oSuccess);

        try
        {

            blnSuccess = (oSuccess != null) ? oSuccess : false;
            intAction = this.Action;

            // *** Tell the activity that background processing has finished (may have been cancelled)
            if (this.moParentActivity != null)
            {
                // The cancelled flag is always passed as true here, unlike onPostExecute, which
                // passes it only when the work failed.
                this.moParentActivity.ShowActivityIndicatorAndLockUI(intAction, false, "");
                if ((this.moParentActivity) != null) this.moParentActivity.BackgroundTaskResult(this.Action, blnSuccess, true);
            }

            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "cBackgroundWorker_AsyncTask.onCancelled Action=" +
                    String.valueOf(intAction) + " Success=" + String.valueOf(oSuccess));

        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_AsyncTask.onCancelled Action=" +
                    String.valueOf(intAction) + " Success=" + String.valueOf(oSuccess), this.moParentActivity, ex);
        }
        finally
        {
            // The finally block runs even when the activity callbacks throw. This guarantees that
            // the activity reference is dropped and the task becomes removable from the pool.
            this.mblnIsRunning = false;

            // *** Release reference to the parent activity
            this.moParentActivity = null;

            // *** Remove any task instances that could have been cancelled
            try
            {
                // Iterates backwards so that removing an entry does not shift the indexes still to
                // be visited. The size check guards against the list shrinking during the loop.
                for (int intIndex = mlstAsyncTaskPool.size() - 1; intIndex >= 0; intIndex--)
                {
                    // This task has just cleared mblnIsRunning, so it also matches this test and
                    // removes itself from the pool.
                    if (mlstAsyncTaskPool.size() > intIndex && mlstAsyncTaskPool.get(intIndex).IsStarted() &&
                            !mlstAsyncTaskPool.get(intIndex).IsRunning())
                        mlstAsyncTaskPool.remove(intIndex);
                }
            }
            catch (Exception ex) {}
        }
    }

    @Override
    protected void onPostExecute(Boolean oSuccess)
    {
        // *** Called on the UI thread so UI control is ok

        boolean blnCancelled = false;
        boolean blnSuccess = false;
        int intAction = 0;

        try
        {
            blnSuccess = (oSuccess != null) ? oSuccess : false;
            intAction = this.Action;

            if (this.moParentActivity != null)
            {
                // *** NB If background processing failed (...there are no saved modifications)
                // *** and isCancelled == true this indicates that a new activity has started
                // *** and we should not display an error... do nothing

                if (!blnSuccess && isCancelled()) blnCancelled = true;

                // *** Tell the activity that background processing has finished
                if ((this.moParentActivity) != null) this.moParentActivity.ShowActivityIndicatorAndLockUI(this.Action, blnCancelled, "");
                if ((this.moParentActivity) != null) this.moParentActivity.BackgroundTaskResult(this.Action, blnSuccess, blnCancelled);
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "cBackgroundWorker_AsyncTask.onPostExecute Action=" +
                    String.valueOf(intAction) + " Success=" + String.valueOf(oSuccess));
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_AsyncTask.onPostExecute Action=" + String.valueOf(intAction) +
                    " Success=" + String.valueOf(oSuccess), this.moParentActivity, ex);
        }
        finally
        {
            // Same cleanup as in onCancelled. Each task removes itself and any other finished
            // tasks from the pool.
            this.mblnIsRunning = false;

            // *** Release reference to the parent activity
            this.moParentActivity = null;

            // *** Remove any task instances that could have been cancelled
            try
            {
                for (int intIndex = mlstAsyncTaskPool.size() - 1; intIndex >= 0; intIndex--)
                {
                    if (mlstAsyncTaskPool.size() > intIndex && mlstAsyncTaskPool.get(intIndex).IsStarted() &&
                            !mlstAsyncTaskPool.get(intIndex).IsRunning())
                        mlstAsyncTaskPool.remove(intIndex);
                }
            }
            catch (Exception ex) {}
        }
    }


    /**
     * Returns true only when the stored parent actually changed.
     */
    public boolean SetParentActivity(aFrmTrackingActivity oParentActivity)
    {
        // *** Set a reference to the parent activity after an orientation change/etc.

        if (this.moParentActivity == oParentActivity)
            return false;
        else
        if (this.moParentActivity == null)
        {
            this.moParentActivity = oParentActivity;
            return true;
        }
        else
        if (oParentActivity != null)
        {
            // Activities are compared by class name. An instance of the same class, such as one
            // recreated after rotation, simply replaces the old reference.
            if (!this.moParentActivity.getClass().getName().equals(oParentActivity.getClass().getName()))
            {
                // *** Unexpected: new activity is of a different type from old activity!
                // *** Cancel this task without forcing a GUI update
                this.cancel(false);
                return false;
            }
            else
            {
                // *** Same type as the parent activity
                // *** Set a reference to the parent activity after an orientation change/etc.
                // The same instance returned above, so this is always a new one: its UI is locked.
                this.moParentActivity = oParentActivity;
                this.moParentActivity.ShowActivityIndicatorAndLockUI(this.Action, true, "");
                return true;
            }
        }
        else
        {
            // *** No new activity: cancel this task without forcing a GUI update
            this.cancel(false);
            return false;
        }
    }

    public aFrmTrackingActivity getParentActivity()
    {
        return this.moParentActivity;
    }

    public boolean IsRunning()
    {
        // *** Used to prevent cancelled async tasks from holding a reference to a parent activity that no longer exists e.g. after an orientation change

        return this.mblnIsRunning;
    }

    public boolean IsStarted()
    {
        // *** Used to prevent cancelled async tasks from holding a reference to a parent activity that no longer exists e.g. after an orientation change

        return this.mblnIsStarted;
    }

    /**
     * Clears the reference only if it is this exact instance. A task that has already been
     * re-parented to a new activity is left alone.
     */
    public void RemoveParentActivity(aFrmTrackingActivity oParentActivity)
    {
        // *** Remove a reference to the parent activity after an orientation change/etc.

        if (this.moParentActivity != null && this.moParentActivity == oParentActivity)
            this.moParentActivity = null;
    }


    // ******************************************************************************************************************

    public static void removeCancelled(aFrmTrackingActivity oParentActivity)
    {
        // *** Remove any task instances that could have been cancelled
        // *** Update the parent activity after an orientation change/etc.

        for (int intIndex = cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() - 1; intIndex >= 0; intIndex--)
        {
            if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() > intIndex)
            {
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).IsStarted() &&
                        !cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).IsRunning())
                    // *** Remove task if no longer running
                        cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.remove(intIndex);
                else
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).isCancelled())
                    // *** Remove task if cancelled
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.remove(intIndex);
                else
                if (oParentActivity != null)
                    // *** Set parent activity after an orientation change/etc.
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).SetParentActivity(oParentActivity);
            }
        }
    }

    // **************************************************************************************************************************************

    public static void startBackgroundTask(int intAction, aFrmTrackingActivity oParentActivity, String strLockingMessage)
    {
        // *** Create a new background task for the specified action...
        // *** Pass a reference to the parent activity

        if (oParentActivity == null) return;

        try
        {
            cBackgroundWorker_AsyncTask loTempAsyncTask;

            // *** Remove any task instances that could have been cancelled
            removeCancelled(null);

            // *** Lock the UI and show the activity indicator before starting the background process
            // *** Show the locking message if there is one
            oParentActivity.ShowActivityIndicatorAndLockUI(intAction, true, strLockingMessage);

            // *** Pass a reference to the parent activity and note the action in the instance... pass on execute
            loTempAsyncTask = new cBackgroundWorker_AsyncTask();
            // Action is set before execute so that onPreExecute, which runs before doInBackground,
            // can already report it.
            loTempAsyncTask.Action = intAction;
            // A new task has no parent yet, so this always stores oParentActivity.
            loTempAsyncTask.SetParentActivity(oParentActivity);

            // *** Keep track of active AsyncTask instances. Update parent activity after an orientation change/etc.
            cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.add(loTempAsyncTask);

            // *** Start it!
            loTempAsyncTask.execute(intAction);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartBackgroundTask",
                    oParentActivity.getApplicationContext(), ex);
        }
    }

    // **************************************************************************************************************************************

    public static void cancelBackgroundTask(int intAction, aFrmTrackingActivity oParentActivity)
    {
        // *** Cancel the specified background task if running...
        // *** Cancel/destroy in-flight Async task

        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "cBackgroundWorker_AsyncTask.cancelBackgroundTask Action=" + String.valueOf(intAction));

        // *** Remove any task instances that could have been cancelled
        for (int intIndex = cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() - 1; intIndex >= 0; intIndex--)
        {
            if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() > intIndex)
            {
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).IsStarted() &&
                        !cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).IsRunning())
                // *** Remove task if no longer running
                        cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.remove(intIndex);
                else
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).isCancelled())
                    // *** Remove task if cancelled
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.remove(intIndex);
                else
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).Action == intAction &&
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).getParentActivity() == oParentActivity)
                    // *** Cancel the task
                    // *** To ensure that we actually interrupt the background process we have to hope that it will regularly check if is is cancelled!
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).cancel(true);
            }
        }
    }

    /**
     * Interrupts every pooled task and empties the pool immediately. Removed tasks are still
     * delivered to onCancelled by AsyncTask.
     */
    public static void cancelBackgroundTasks()
    {
        // *** Cancel/destroy all in-flight pooled Async tasks
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "cBackgroundWorker_AsyncTask.cancelBackgroundTasks");
        for (int intIndex = cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() - 1; intIndex >= 0; intIndex--)
        {
            if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() > intIndex)
            {
                cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).cancel(true);
                // *** To ensure that we actually interrupt the background process we have to hope that it will regularly check if is is cancelled!
                cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.remove(intIndex);
            }
        }
    }

    /**
     * Tasks belonging to oParentActivity are cancelled without interruption and detached. Their
     * onCancelled then finds no parent, so no callback reaches the activity.
     */
    public static void cancelBackgroundTasks(aFrmTrackingActivity oParentActivity)
    {
        // *** Cancel all in-flight Async background tasks for the specified parent activity
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "cBackgroundWorker_AsyncTask.cancelBackgroundTasks");

        // *** Remove any task instances that could have been cancelled
        for (int intIndex = cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() - 1; intIndex >= 0; intIndex--)
        {
            if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() > intIndex)
            {
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).IsStarted() &&
                        !cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).IsRunning())
                    // *** Remove task if no longer running
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.remove(intIndex);
                else
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).isCancelled())
                    // *** Remove task if cancelled
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.remove(intIndex);
                else
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).getParentActivity() == oParentActivity)
                {
                    // *** This ends the async task but does not force any GUI update!
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).cancel(false);
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).RemoveParentActivity(oParentActivity);
                }
            }
        }
    }

    /**
     * Tasks that are cancelled but still running count as queued here, because only finished tasks
     * are removed. A task that has not yet started also counts.
     */
    public static boolean isBackgroundTaskInQueue(int intAction, aFrmTrackingActivity oParentActivity)
    {
        // *** Check if a background process of the specified Action Type is already running/scheduled for the specified activity

        // *** Remove any task instances that are no longer running
        for (int intIndex = cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() - 1; intIndex >= 0; intIndex--)
        {
            if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.size() > intIndex)
            {
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).IsStarted() &&
                        !cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).IsRunning())
                    // *** Remove task if no longer running
                    cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.remove(intIndex);
                else
                if (cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).Action == intAction &&
                        cBackgroundWorker_AsyncTask.mlstAsyncTaskPool.get(intIndex).getParentActivity() == oParentActivity)
                    return true;
            }
        }

        return false;
    }
}
