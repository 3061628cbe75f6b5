/*
 * Feeds a ListView with a tree of sites for one selected team, showing one level at a time: either
 * the root sites or the children of the last site in the drill-down branch. Public calls such as
 * setSelectedTeam, drilldownIntoSite and setSelectedTeamAndLoadForSite first stop any running load
 * and wait for it to finish. They then start an AsyncTask that builds the tree from the local
 * database while holding moThreadingLock. The task always loads one level below what is shown,
 * then sets per-site flags (team status, question results, auditable, helpdesk tasks, tags) across
 * the flattened tree. When the task ends, it refreshes the list on the UI thread and runs a
 * one-shot callback, and getView turns the flags and dates into row colours and icons.
 * mblnShouldQuit is the shared stop signal that every loader polls.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.aFrmTrackingActivity;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cLocationStatistic;
import uk.co.ixnenex.innovise.servicetrac.database.cLocationteamstatus;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionsetresult;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.database.cUserlocation;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cCustomLinkMovementMethod;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionSetItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * Holds all tree state itself; the ListView only sees the current level through getCount and
 * getItem, which read the same lists the worker thread writes, guarded by moThreadingLock.
 */
public class cSitesListAdapter extends BaseAdapter implements ListAdapter
{

   /**
    * Set by mBackgroundTask_CheckHasAdhoc on each root load when Adhoc is true; null before any
    * such load and after clear, which getAdhocCount reports as 0.
    */
   private ArrayList<cQuestionSetItem> mlstAdhocQuestionSets;
   /**
    * Parent record of the first root site whose Parent is not empty, set during root loads;
    * getParentSite returns it when nothing has been drilled into.
    */
   private cLocation moRootParent;

   /**
    * Selects what the worker builds before the shared flag passes run. The LOCK_AND_ variants load
    * only the target location as the single root, and REFRESH_STATUSES loads nothing, so only the
    * flag passes rerun over the existing tree.
    */
   private enum eBackgroundWorker_ActionType
   {
      LOAD_ROOTS, LOAD_CHILDREN, LOAD_FOR_SELECTED_LOCATION, LOAD_FOR_EXPANDED_LOCATION, REFRESH_STATUSES, LOCK_AND_LOAD_FOR_SELECTED_LOCATION, LOCK_AND_LOAD_FOR_EXPANDED_LOCATION, REFRESH_CURRENT_SELECTION,
   }

   /**
    * Runs one load on a worker thread and holds moThreadingLock for the whole load, so no other
    * lock holder sees a half-built tree. Its public fields are filled by mStartBackgroundTask
    * before execute is called.
    */
   private class cBackgroundWorker_AsyncTask extends AsyncTask<aFrmTrackingActivity, Void, Boolean>
   {
      public eBackgroundWorker_ActionType Action = eBackgroundWorker_ActionType.LOAD_ROOTS;
      public cSite Site = null;
      public UUID LocationId = null;

      /**
       * Activity whose busy indicator this task must lower when it ends; set before execute and
       * cleared in onPostExecute or onCancelled.
       */
      private aFrmTrackingActivity moFrmTrackingActivity = null;

      /**
       * Takes the lock and refuses to run if a stop was requested. Otherwise it builds the tree
       * for Action, flattens it once and runs the enabled flag passes in order. Stop requests are
       * checked between steps because cancel(false) does not interrupt the thread. Every return
       * statement yields false, and the refresh done in onPostExecute does not depend on that
       * value.
       */
      @Override
      protected Boolean doInBackground(aFrmTrackingActivity... arrActivity)
      {
         try
         {
            Context oContext = null;

            // With no activity argument nothing is loaded and the task just ends.
            if (arrActivity != null && arrActivity.length > 0)
            {
               oContext = arrActivity[0].getApplicationContext();

               // Blocks while the caller that started this task still holds the lock; the lock is
               // released in that caller's finally block, and the load proceeds after that.
               moThreadingLock.lock();

               try
               {
                  // A newer request may have set mblnShouldQuit or cancelled this task while it
                  // waited for the lock; in that case the tree is left untouched.
                  if (mblnShouldQuit || isCancelled())
                  {
                     return false;
                  }

                  // Callers that cancel a load wait on moLockCondition while this is true; the
                  // finally below resets it and signals them.
                  mblnIsProcessing = true;

                  try
                  {
                     boolean blnSuccess = true;
                     ArrayList<cSite> lstFlatList = null;

                     switch (this.Action)
                     {
                        // Rebuilds the roots and their children, then highlights the first root so
                        // the top row of the list appears selected.
                        case LOAD_ROOTS:
                           blnSuccess = mBackgroundTask_LoadRootSites(oContext, null);
                           if (mlstRootSites != null)
                           {
                              if (mlstRootSites.size() > 0)
                              {
                                 moSelectedSite = mlstRootSites.get(0);
                              }
                           }
                           break;

                        // Drilling in shows Site's children, so their own children are loaded here
                        // to decide which of the new rows get a disclosure arrow. A site with no
                        // loaded children is passed itself instead, which loads its direct
                        // children. Afterwards the first entry of that list becomes the selection.
                        case LOAD_CHILDREN:
                           ArrayList<cSite> lstChildren;

                           if (Site.Children.size() == 0)
                           {
                              lstChildren = new ArrayList<>();
                              lstChildren.add(Site);
                           }
                           else
                              lstChildren = Site.Children;
                           blnSuccess = mBackgroundTask_LoadChildren(oContext, lstChildren, null);
                           if (lstChildren != null)
                           {
                              if (lstChildren.size() > 0)
                              {
                                 moSelectedSite = lstChildren.get(0);
                              }
                           }
                           break;

                        // Finds the location and the branch above it, then pushes the location
                        // onto mlstSelectedBranch so its own children become the visible list. The
                        // first child is selected and the level below it is loaded for the
                        // disclosure arrows. If the location has no children, it is passed as the
                        // parent list instead, so it stays the selection while the visible list is
                        // its empty child list.
                        case LOCK_AND_LOAD_FOR_EXPANDED_LOCATION:
                        case LOAD_FOR_EXPANDED_LOCATION:

                           blnSuccess = mBackgroundTask_LoadAndFindChild(oContext, LocationId, (Action == eBackgroundWorker_ActionType.LOCK_AND_LOAD_FOR_EXPANDED_LOCATION));
                           if (blnSuccess)
                           {
                              if (mblnShouldQuit || isCancelled())
                              {
                                 return false;
                              }

                              // The found location is appended after its ancestors, which
                              // mBackgroundTask_LoadAndFindChild has already placed in the branch;
                              // if nothing was found, the branch stays as the search left it.
                              if (moSelectedSite != null)
                              {
                                 mlstSelectedBranch.add(moSelectedSite);
                              }

                              lstChildren = null;
                              if (moSelectedSite != null)
                              {
                                 if (moSelectedSite.Children == null || moSelectedSite.Children.size() == 0)
                                 {
                                    lstChildren = new ArrayList<>();
                                    lstChildren.add(moSelectedSite);
                                 }
                                 else
                                    lstChildren = moSelectedSite.Children;
                              }

                              if (lstChildren != null)
                              {
                                 if (lstChildren.size() > 0)
                                 {
                                    moSelectedSite = lstChildren.get(0);
                                 }
                                 else
                                    moSelectedSite = null;
                              }
                              else
                                 moSelectedSite = null;

                              blnSuccess = mBackgroundTask_LoadChildren(oContext, lstChildren, null);
                           }

                           break;

                        // Finds the location and selects it within its parent's child list; when
                        // the search finds nothing, the first root becomes the selection so the
                        // list still shows a highlighted row.
                        case LOCK_AND_LOAD_FOR_SELECTED_LOCATION:
                        case LOAD_FOR_SELECTED_LOCATION:
                           blnSuccess = mBackgroundTask_LoadAndFindChild(oContext, LocationId, (Action == eBackgroundWorker_ActionType.LOCK_AND_LOAD_FOR_SELECTED_LOCATION));
                           if (moSelectedSite == null && mlstRootSites != null && mlstRootSites.size() > 0)
                           {
                              moSelectedSite = mlstRootSites.get(0);
                           }
                           break;

                        // Rebuilds the shown level without touching the branch. With a selection,
                        // the selected record is reloaded and its children are cleared and
                        // requeried. With no selection but a non-empty branch, the branch end's
                        // children are requeried and then their children, as a drill-down does.
                        // With neither, the roots are reloaded.
                        case REFRESH_CURRENT_SELECTION:

                           blnSuccess = false;

                           if (moSelectedSite != null)
                           {
                              blnSuccess = moSelectedSite.Load(oContext);

                              if (blnSuccess)
                              {
                                 if (mblnShouldQuit || isCancelled())
                                 {
                                    return false;
                                 }

                                 // Cleared before requerying because mBackgroundTask_LoadChildren
                                 // only appends; without this each refresh would add the same
                                 // children again.
                                 moSelectedSite.Children.clear();

                                 ArrayList<cSite> lstTemp = new ArrayList<>();
                                 lstTemp.add(moSelectedSite);

                                 blnSuccess = mBackgroundTask_LoadChildren(oContext, lstTemp, null);
                              }
                           }
                           else if (mlstSelectedBranch.size() > 0)
                           {
                              try
                              {
                                 // The last branch entry is the site whose children the list
                                 // currently shows.
                                 cSite oSelectedSite = mlstSelectedBranch.get(mlstSelectedBranch.size() - 1);
                                 if (oSelectedSite == null)
                                 {
                                    break;
                                 }
                                 else
                                 {
                                    if (oSelectedSite.Children != null)
                                    {
                                       oSelectedSite.Children.clear();
                                    }
                                    ArrayList<cSite> lstTemp = new ArrayList<>();
                                    lstTemp.add(oSelectedSite);

                                    blnSuccess = mBackgroundTask_LoadChildren(oContext, lstTemp, null);
                                    if (blnSuccess)
                                    {
                                       if (mblnShouldQuit || isCancelled())
                                       {
                                          return false;
                                       }
                                       if (oSelectedSite.Children != null)
                                       {
                                          lstTemp = oSelectedSite.Children;
                                       }

                                       // This second pass loads the grandchildren so the refreshed
                                       // rows get correct disclosure arrows; if the site has no
                                       // children, the same one-item list is queried again.
                                       blnSuccess = mBackgroundTask_LoadChildren(oContext, lstTemp, null);
                                    }
                                 }
                              }
                              catch (Exception e)
                              {
                                 cApplicationData.LogExceptionInGoogleAnalytics("cSitesListAdapter", "doInBackground", oContext, e);
                              }
                           }
                           else
                              blnSuccess = mBackgroundTask_LoadRootSites(oContext, null);
                           break;

                        // Nothing to rebuild; the tree stays as loaded and only the flag passes
                        // below run.
                        case REFRESH_STATUSES:
                           break;
                     }
                     if (mblnShouldQuit || isCancelled())
                     {
                        return false;
                     }

                     // The flag passes need the whole tree, not just the visible level, so the
                     // roots are flattened depth first once and the same list is reused by each
                     // later pass. A pass rebuilds the list only if every earlier pass was
                     // switched off.
                     if (blnSuccess)
                     {
                        if (LoadTeamStatus)
                        {
                           // Team Status
                           if (mblnShouldQuit || isCancelled())
                           {
                              return false;
                           }

                           lstFlatList = new ArrayList<>();
                           mGetFlatSitesArray(mlstRootSites, lstFlatList);

                           // Team Status
                           if (mblnShouldQuit || isCancelled())
                           {
                              return false;
                           }

                           // Fills LocationTeamStatus, which getView uses for the red, orange and
                           // green title and disclosure colours.
                           mBackgroundTask_LoadTeamStatus(oContext, lstFlatList);
                        }

                        if (CheckForQuestionResults)
                        {
                           // Question Results
                           if (mblnShouldQuit || isCancelled())
                           {
                              return false;
                           }

                           if (lstFlatList == null)
                           {
                              lstFlatList = new ArrayList<>();
                              mGetFlatSitesArray(mlstRootSites, lstFlatList);

                              if (mblnShouldQuit || isCancelled())
                              {
                                 return false;
                              }
                           }

                           mBackgroundTask_CheckForQuestionResults(oContext, lstFlatList);
                        }

                        if (CheckIsAuditable)
                        {
                           // Is Auditable
                           if (mblnShouldQuit || isCancelled())
                           {
                              return false;
                           }

                           if (lstFlatList == null)
                           {
                              lstFlatList = new ArrayList<>();
                              mGetFlatSitesArray(mlstRootSites, lstFlatList);

                              if (mblnShouldQuit || isCancelled())
                              {
                                 return false;
                              }
                           }

                           mBackgroundTask_CheckIsAuditable(oContext, lstFlatList);
                        }

                        if (SpannerVisible)
                        {
                           // Helpdesk
                           if (mblnShouldQuit || isCancelled())
                           {
                              return false;
                           }
                           if (lstFlatList == null)
                           {
                              lstFlatList = new ArrayList<>();
                              mGetFlatSitesArray(mlstRootSites, lstFlatList);

                              if (mblnShouldQuit || isCancelled())
                              {
                                 return false;
                              }
                           }

                           // Runs twice, once per task type, because each pass resets and sets
                           // only the flags for its own type.
                           mBackgroundTask_CheckHasActiveHelpDeskTasks(oContext, lstFlatList, cTaskItem.eTaskTypeEnumerator.CASE);
                           mBackgroundTask_CheckHasActiveHelpDeskTasks(oContext, lstFlatList, cTaskItem.eTaskTypeEnumerator.SERVICE);
                        }

                        if (TagLookup)
                        {
                           // Location Tag
                           if (mblnShouldQuit || isCancelled())
                           {
                              return false;
                           }

                           if (lstFlatList == null)
                           {
                              lstFlatList = new ArrayList<>();
                              mGetFlatSitesArray(mlstRootSites, lstFlatList);

                              if (mblnShouldQuit || isCancelled())
                              {
                                 return false;
                              }
                           }

                           mBackgroundTask_TagLookup(oContext, lstFlatList);

                        }
                     }

                  }
                  finally
                  {
                     // Runs even on early return or exception, so a waiting caller is not left
                     // blocked on the condition; signalAll needs the lock, which the outer finally
                     // releases only after this.
                     mblnIsProcessing = false;
                     moLockCondition.signalAll();
                  }
               }
               finally
               {
                  moThreadingLock.unlock();
               }

            }

            return false;
         }
         catch (Exception e)
         {
            // Logs the exception and falls through to return false; by this point the inner
            // finally blocks have already released the lock.
            cApplicationData.LogExceptionInGoogleAnalytics("cSitesListAdapter", "cBackgroundWorker_AsyncTask.doInBackground", arrActivity != null ? arrActivity[0].getApplicationContext() : null, e);
         }
         finally
         {
            // Make sure to remove the reference to the current running task
            moCurrentAsyncTask = null;

            // Stores the activity from the argument again, so onPostExecute or onCancelled can
            // lower its busy indicator.
            if (arrActivity != null)
            {
               if (arrActivity.length > 0)
               {
                  moFrmTrackingActivity = arrActivity[0];
               }
            }
         }

         return false;
      }

      /**
       * Called on the UI thread instead of onPostExecute after a cancel. No list refresh or
       * callback runs here, so a stored callback stays pending until the next completed load.
       */
      @Override
      protected void onCancelled(Boolean aBoolean)
      {
         super.onCancelled(aBoolean);
         try
         {
            // Releases the UI lock that mStartBackgroundTask took, unless a newer task holds it now.
            if (moFrmTrackingActivity != null && moCurrentAsyncTask == null)
            {
               moFrmTrackingActivity.ShowActivityIndicatorAndLockUI(kEXECUTING_BACKGROUND_TASKS, false, "");
            }
         }
         catch (Exception ignored)
         {

         }
         // Make sure to remove the reference to the current running task
         moCurrentAsyncTask = null;
         moFrmTrackingActivity = null;
      }

      /**
       * Runs on the UI thread after a load that was not cancelled. It lowers the busy indicator
       * raised by mStartBackgroundTask, then refreshes the list and fires the callback through
       * mBackgroundTaskResult. Exceptions are swallowed so the references are still cleared.
       */
      @Override
      protected void onPostExecute(Boolean blnSuccess)
      {
         try
         {
            if (moFrmTrackingActivity != null)
            {
               moFrmTrackingActivity.ShowActivityIndicatorAndLockUI(kEXECUTING_BACKGROUND_TASKS, false, "");
            }

            mBackgroundTaskResult(blnSuccess);
         }
         catch (Exception ignored)
         {

         }
         finally
         {
            // Make sure to remove the reference to the current running task
            moCurrentAsyncTask = null;
            moFrmTrackingActivity = null;
         }
      }
   }

   private static final String TAG = "cSitesListAdapter";

   /**
    * The same id raises the indicator in mStartBackgroundTask and lowers it when the task ends, so
    * the two calls pair up.
    */
   public static final int kEXECUTING_BACKGROUND_TASKS = 1000;

   /**
    * The only row type; returned by getItemViewType, and getViewTypeCount reports 1.
    */
   private static final int kVIEW_TYPE_LOCATION = 0;

   /**
    * One-shot action run after the next completed load and then dropped; storing a new one
    * replaces any pending one.
    */
   private Runnable moLoadedAndSelectedCallback = null;

   /**
    * Time filter window read from cApplicationData in the constructor and again before each load;
    * getView compares due dates against it to choose green and orange.
    */
   private Date mdtmTimeFilterEndDate = null;
   private Date mdtmTimeFilterStartDate = null;

   /**
    * Created on first use and reused for every later note, so it keeps the context of the first
    * caller.
    */
   private Dialog moLocationNotesDialog = null;

   /**
    * Task currently loading, or null; it is cancelled before a new request starts another one. It
    * is cleared from both the worker thread and the UI thread.
    */
   private cBackgroundWorker_AsyncTask moCurrentAsyncTask = null;

   /**
    * Flags read by the worker to decide which passes run after each load. LoadTeamStatus,
    * CheckForQuestionResults and SpannerVisible are also read by getView to decide whether the
    * matching decoration is drawn, and Adhoc is read during root loads.
    */
   public boolean LoadTeamStatus = true;
   public boolean CheckForQuestionResults = true;
   public boolean CheckIsAuditable = true;
   public boolean SpannerVisible = true;
   public boolean TagLookup = true;
   public boolean Adhoc = true;
   /**
    * Team types handed to every cTeamItem and cQuestionSetItem lookup in this adapter.
    */
   public cTeam.eTeamtypeEnumerator[] TeamTypes = new cTeam.eTeamtypeEnumerator[]{cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT, cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK, cTeam.eTeamtypeEnumerator.SERVICETRAC};

   /**
    * Top level of the tree; each cSite holds its loaded Children. mBackgroundTask_LoadRootSites
    * can replace it with a new list object when it loads a team's roots.
    */
   public ArrayList<cSite> mlstRootSites = new ArrayList<>();
   /**
    * Team whose sites are loaded; an empty id means no team and makes every loader return early.
    */
   private UUID moSelectedTeamId = null;

   /**
    * Drill-down path from a root down to the site whose children are on screen; an empty list
    * means the roots are shown. Index 0 is the topmost site, which getBreadcrumb relies on.
    */
   private ArrayList<cSite> mlstSelectedBranch = new ArrayList<>();
   /**
    * Held by the worker for its whole load, and by the UI-thread calls that read or reshape the
    * tree.
    */
   private ReentrantLock moThreadingLock = new ReentrantLock();
   private Condition moLockCondition = moThreadingLock.newCondition();
   /**
    * True only while the worker is inside its load; callers wait on moLockCondition until it
    * drops. Some callers also read it without the lock as a quick bail-out.
    */
   private boolean mblnIsProcessing = false;

   private cSite moSelectedSite;
   /**
    * Stop signal polled by every loader. It starts true, so nothing loads until
    * mStartBackgroundTask or one of the direct helper calls clears it.
    */
   private boolean mblnShouldQuit = true;
   /**
    * Read once in the constructor; when false, contact information neither brings up the notes
    * icon nor appears in the notes dialog.
    */
   private boolean showContactInfo;

   /**
    * Attaches itself to the list view straight away, so getCount runs against the empty root list
    * until a team is selected. With a null list view the time filter stays null until the first
    * mStartBackgroundTask.
    */
   public cSitesListAdapter(ListView oListView) throws Exception
   {
      this.moCurrentAsyncTask = null;
      if (oListView != null)
      {
         oListView.setAdapter(this);

         cApplicationData oApp = cApplicationData.sharedApplicationData(oListView.getContext());
         this.mdtmTimeFilterEndDate = oApp.getTimeFilterEndDate(oListView.getContext(), false);
         this.mdtmTimeFilterStartDate = oApp.getTimeFilterStartDate(oListView.getContext(), this.mdtmTimeFilterEndDate);
         showContactInfo = cSyncAgentSettings.getShowLocationContactInfo(oListView.getContext());
      }
   }

   public UUID getSelectedTeamId()
   {
      return this.moSelectedTeamId;
   }

   /**
    * Starts a full root load only when the team really changes, treating null and empty ids alike.
    * The selection is cleared even when the team is unchanged, and the method returns true in
    * every case.
    */
   public boolean setSelectedTeam(UUID oSelectedTeamId, aFrmTrackingActivity oActivity, Runnable oCallback) throws InterruptedException, Exception
   {
      this.moSelectedSite = null;

      // Trace of the change check: two empty ids give no change; one empty and one set, or two
      // different ids, give a change. On a change the running load is cancelled and awaited, then
      // an empty id clears the tree at once, while a real id starts LOAD_ROOTS.
      if ((!cApplicationData.IsEmptyUUID(oSelectedTeamId) || !cApplicationData.IsEmptyUUID(this.moSelectedTeamId)) && ((cApplicationData.IsEmptyUUID(oSelectedTeamId) || cApplicationData.IsEmptyUUID(this.moSelectedTeamId)) || !this.moSelectedTeamId.equals(oSelectedTeamId)))
      {
         // Set before cancelling, so a worker already past its isCancelled checks still stops at
         // its next mblnShouldQuit check.
         this.mblnShouldQuit = true;

         if (this.moCurrentAsyncTask != null)
         {
            this.moCurrentAsyncTask.cancel(false);
         }

         this.moCurrentAsyncTask = null;

         this.moThreadingLock.lock();

         try
         {
            // Taking the lock already waits for the worker to release it; the loop waits on the
            // condition if the flag is still set and rechecks it after each wake-up.
            while (this.mblnIsProcessing)
            {
               this.moLockCondition.await();
            }

            this.moSelectedTeamId = oSelectedTeamId;

            if (cApplicationData.IsEmptyUUID(oSelectedTeamId))
            {
               this.mlstRootSites.clear();
               this.mlstSelectedBranch.clear();
               this.notifyDataSetChanged();
            }
            else
            {
               // A null callback leaves any earlier stored callback in place.
               if (oCallback != null)
               {
                  this.moLoadedAndSelectedCallback = oCallback;
               }

               this.mStartBackgroundTask(oActivity, eBackgroundWorker_ActionType.LOAD_ROOTS, null, null);
            }
         }
         finally
         {
            this.moThreadingLock.unlock();
         }
      }
      return true;
   }


   /**
    * Reruns only the flag passes over the loaded tree. It does nothing without a team, and if a
    * load is running it returns at once instead of queuing behind it, so that refresh request is
    * dropped.
    */
   public void refreshStatuses(aFrmTrackingActivity oActivity) throws InterruptedException, Exception
   {
      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return;

      if (this.mblnIsProcessing)
         return;

      this.moThreadingLock.lock();

      try
      {
         while (this.mblnIsProcessing)
         {
            this.moLockCondition.await();
         }

         this.mStartBackgroundTask(oActivity, eBackgroundWorker_ActionType.REFRESH_STATUSES, null, null);
      }
      finally
      {
         this.moThreadingLock.unlock();
      }
   }

   /**
    * The callback is stored before the checks, so when this returns false the callback stays
    * pending and runs after the next load that completes. Returns true once a
    * REFRESH_CURRENT_SELECTION load has been started.
    */
   public boolean refreshCurrentSelection(aFrmTrackingActivity oActivity, Runnable oCallback) throws InterruptedException, Exception
   {
      this.moLoadedAndSelectedCallback = oCallback;

      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnIsProcessing)
         return false;

      this.moThreadingLock.lock();

      try
      {
         while (this.mblnIsProcessing)
         {
            this.moLockCondition.await();
         }

         this.mStartBackgroundTask(oActivity, eBackgroundWorker_ActionType.REFRESH_CURRENT_SELECTION, null, null);
      }
      finally
      {
         this.moThreadingLock.unlock();
      }

      return true;
   }

   /**
    * The callback is stored before the other overload's change check; when neither team nor
    * location changed, no load starts and the callback waits for the next one.
    */
   public boolean setSelectedTeamAndLoadForSite(UUID oSelectedTeamId, UUID oLocationId, boolean blnAsExpanded, boolean blnAsLocked, aFrmTrackingActivity oActivity, Runnable oCallback) throws InterruptedException, Exception
   {
      this.moLoadedAndSelectedCallback = oCallback;
      return this.setSelectedTeamAndLoadForSite(oSelectedTeamId, oLocationId, blnAsExpanded, blnAsLocked, oActivity);
   }

   /**
    * Loads the team and positions the list on one location, but only when the team or the target
    * location differs from what is shown. Returns true when a load was started. Returns false when
    * nothing changed, when the new team is empty (the tree is then cleared), or when an exception
    * was logged.
    */
   public boolean setSelectedTeamAndLoadForSite(UUID oSelectedTeamId, UUID oLocationId, boolean blnAsExpanded, boolean blnAsLocked, aFrmTrackingActivity oActivity) throws InterruptedException, Exception
   {
      try
      {
         boolean blnLocationChanged = false, blnTeamChanged = false;

         // In expanded mode the target is compared with the branch end, the site whose children
         // are shown; otherwise it is compared with the selected row. Example: with branch [R, P],
         // target P counts as unchanged in expanded mode, while in selected mode it counts as
         // changed unless P is the selected row.
         if (blnAsExpanded)
         {
            if (this.mlstSelectedBranch.size() == 0)
               blnLocationChanged = true;
            else
            {
               blnLocationChanged = !this.mlstSelectedBranch.get(this.mlstSelectedBranch.size() - 1).getLocationid().equals(oLocationId);
            }
         }
         else
         {
            // A change is recorded when exactly one of the two is null or their ids differ; both
            // null counts as unchanged.
            if (this.moSelectedSite != null || oLocationId != null)
            {
               if ((oLocationId == null || this.moSelectedSite == null) || !this.moSelectedSite.getLocationid().equals(oLocationId))
                  blnLocationChanged = true;
            }
         }

         // Same equality rule as setSelectedTeam: two empty ids or two equal ids mean the team has
         // not changed.
         if ((cApplicationData.IsEmptyUUID(oSelectedTeamId) && cApplicationData.IsEmptyUUID(this.moSelectedTeamId)) || (!cApplicationData.IsEmptyUUID(oSelectedTeamId) && !cApplicationData.IsEmptyUUID(this.moSelectedTeamId) && this.moSelectedTeamId.equals(oSelectedTeamId)))
         {
            // No change to team
         }
         else
            blnTeamChanged = true;

         // Only proceed if the selected team has changed or
         // the selected location has changed
         if (blnLocationChanged || blnTeamChanged)
         {
            // The selection is cleared only once a reload is certain, so an unchanged request
            // keeps the current highlight.
            this.moSelectedSite = null;
            this.mblnShouldQuit = true;

            if (this.moCurrentAsyncTask != null)
            {
               this.moCurrentAsyncTask.cancel(false);
            }

            this.moCurrentAsyncTask = null;

            this.moThreadingLock.lock();

            // We are checking to make sure if the requested team and location has changed
            // if it has, only then are we clearing all the memory lists and starting the
            // background worker to load the team with the selected location
            try
            {
               while (this.mblnIsProcessing)
               {
                  this.moLockCondition.await();
               }

               this.moSelectedTeamId = oSelectedTeamId;

               // Clear out all the in memory lists
               if (cApplicationData.IsEmptyUUID(oSelectedTeamId))
               {
                  this.mlstRootSites.clear();
                  this.mlstSelectedBranch.clear();
                  this.notifyDataSetChanged();
                  return false;
               }
               else
               {
                  // Create and start the background worker based on the specified parameters
                  if (blnAsExpanded)
                  {
                     // Expanded mode shows the location's children with the location at the branch
                     // end; selected mode shows the location among its siblings, highlighted.
                     // Locked mode loads the location alone as the single root.
                     if (blnAsLocked)
                     {
                        this.mStartBackgroundTask(oActivity, eBackgroundWorker_ActionType.LOCK_AND_LOAD_FOR_EXPANDED_LOCATION, null, oLocationId);
                     }
                     else
                        this.mStartBackgroundTask(oActivity, eBackgroundWorker_ActionType.LOAD_FOR_EXPANDED_LOCATION, null, oLocationId);
                  }
                  else
                  {
                     if (blnAsLocked)
                     {
                        this.mStartBackgroundTask(oActivity, eBackgroundWorker_ActionType.LOCK_AND_LOAD_FOR_SELECTED_LOCATION, null, oLocationId);
                     }
                     else
                        this.mStartBackgroundTask(oActivity, eBackgroundWorker_ActionType.LOAD_FOR_SELECTED_LOCATION, null, oLocationId);
                  }

               }
            }
            finally
            {
               this.moThreadingLock.unlock();
            }

            return true;
         }
      }
      catch (Exception e)
      {
         cApplicationData.LogExceptionInGoogleAnalytics("cSitesListAdapter", "setSelectedTeamAndLoadForSite", oActivity.getApplicationContext(), e);
      }
      return false;
   }

   /**
    * Returns the site whose children are on screen. At the top level it returns the loaded parent
    * of the roots, which is null when no root has a parent or no root load has run.
    */
   public cLocation getParentSite()
   {
      try
      {
         if (this.mlstSelectedBranch.size() > 0)
         {
            return this.mlstSelectedBranch.get(this.mlstSelectedBranch.size() - 1);
         }
      }
      catch (Exception ignored)
      {
      }

      return moRootParent;
   }

   public cSite getSelectedSite()
   {
      return moSelectedSite;
   }

   /**
    * Index of the selected site in the visible list, or 0 when there is no selection or the
    * selected site is not found in that list.
    */
   public int getSelectedSitePosition()
   {
      ArrayList<cSite> lstSitesToSearch = this.mGetCurrentSiteList();

      if (lstSitesToSearch != null)
      {
         if (lstSitesToSearch.contains(this.moSelectedSite))
            return lstSitesToSearch.indexOf(moSelectedSite);
      }

      return 0;
   }

   /**
    * Redraws at once so the highlight and the multi-line title follow the new selection.
    */
   public void setSelectedSite(cSite oSelectedSite)
   {
      this.moSelectedSite = oSelectedSite;
      this.notifyDataSetChanged();
   }

   /**
    * Opens the row at intPosition. It cancels and waits out any running load, pushes the row's
    * site onto the branch and redraws straight away, since its children are already in memory. It
    * then starts LOAD_CHILDREN for the level below them. If the site has no loaded children it
    * returns false without changing the branch, but by then the selection has been cleared and the
    * running load cancelled.
    */
   public boolean drilldownIntoSite(int intPosition, aFrmTrackingActivity oActivity, Runnable oCallback) throws InterruptedException, Exception
   {
      if (oCallback != null)
      {
         this.moLoadedAndSelectedCallback = oCallback;
      }

      this.moSelectedSite = null;
      this.mblnShouldQuit = true;

      if (this.moCurrentAsyncTask != null)
      {
         this.moCurrentAsyncTask.cancel(false);
      }

      this.moCurrentAsyncTask = null;

      this.moThreadingLock.lock();

      try
      {
         while (this.mblnIsProcessing)
         {
            this.moLockCondition.await();
         }

         // getItem falls back to the first row for an out-of-range position, and returns null only
         // when the visible list is empty.
         cSite oSelected = (cSite) this.getItem(intPosition);

         if (oSelected.Children.size() <= 0)
         {
            return false;
         }

         this.mlstSelectedBranch.add(oSelected);
         this.notifyDataSetChanged();
         this.mStartBackgroundTask(oActivity, eBackgroundWorker_ActionType.LOAD_CHILDREN, oSelected, null);
      }
      finally
      {
         this.moThreadingLock.unlock();
      }

      return true;
   }

   /**
    * Drops the team, the selection, every tree list and the adhoc sets. It does not wait on the
    * condition: taking the lock is enough, because the worker holds the lock for its whole load.
    * No redraw is requested here.
    */
   public void clear()
   {
      this.mblnShouldQuit = true;

      if (this.moCurrentAsyncTask != null)
      {
         this.moCurrentAsyncTask.cancel(false);
      }

      this.moCurrentAsyncTask = null;

      this.moThreadingLock.lock();

      try
      {
         this.moSelectedTeamId = null;
         this.moSelectedSite = null;
         this.mlstRootSites.clear();
         this.mlstSelectedBranch.clear();
         this.mlstAdhocQuestionSets = null;
         this.moRootParent = null;
         this.moCurrentAsyncTask = null;
      }
      finally
      {
         this.moThreadingLock.unlock();
      }
   }

   /**
    * Moves up one level: pops the branch end and selects it, so it is highlighted among its
    * siblings. Example: branch [R, P] showing P's children becomes [R] showing R's children, with
    * P selected. The grandchildren under P's children are dropped while P's own children are kept,
    * so P still shows a disclosure arrow.
    */
   public void collapse()
   {
      this.moThreadingLock.lock();

      try
      {
         if (this.mlstSelectedBranch.size() > 0)
         {
            cSite oRemovedSite = this.mlstSelectedBranch.remove(this.mlstSelectedBranch.size() - 1);

            if (oRemovedSite != null)
            {
               if (oRemovedSite.Children != null)
               {
                  for (cSite oSite : oRemovedSite.Children)
                  {
                     oSite.Children.clear();
                  }
               }
            }

            this.setSelectedSite(oRemovedSite);
            this.notifyDataSetChanged();
         }
      }
      finally
      {
         this.moThreadingLock.unlock();
      }
   }

   /**
    * Pops the whole branch, clearing the level below each popped site's children, and selects the
    * last site popped, which is the top root of the branch. With an empty branch the selection
    * becomes null. Unlike collapse, it assumes every popped site has a Children list.
    */
   public void collapseToROOT()
   {
      this.moThreadingLock.lock();

      try
      {
         cSite oRemovedSite = null;

         if (this.mlstSelectedBranch.size() > 0)
         {
            while (this.mlstSelectedBranch.size() > 0)
            {
               oRemovedSite = this.mlstSelectedBranch.remove(this.mlstSelectedBranch.size() - 1);

               for (cSite oSite : oRemovedSite.Children)
               {
                  oSite.Children.clear();
               }
            }
         }

         this.setSelectedSite(oRemovedSite);
         this.notifyDataSetChanged();
      }
      finally
      {
         this.moThreadingLock.unlock();
      }
   }

   /**
    * Joins the branch names into a suffix. Example: a branch of sites named "Site A" and "Floor 2"
    * gives " - Site A > Floor 2"; an empty branch gives an empty string.
    */
   public String getBreadcrumb()
   {
      this.moThreadingLock.lock();

      try
      {
         if (this.mlstSelectedBranch.size() > 0)
         {
            StringBuilder sbBreadcrumb = new StringBuilder();
            sbBreadcrumb.append(" - ");

            boolean blnFirst = true;
            for (cSite oSite : this.mlstSelectedBranch)
            {
               if (blnFirst)
               {
                  blnFirst = false;
               }
               else
                  sbBreadcrumb.append(" > ");

               sbBreadcrumb.append(oSite.Name);
            }

            return sbBreadcrumb.toString();
         }
      }
      finally
      {
         this.moThreadingLock.unlock();
      }

      return "";
   }

   /**
    * Returns the branch site at a depth, 0 being the topmost. Out-of-range depths give null; a
    * negative depth throws inside the try, is caught, and also gives null.
    */
   public cSite getBreadcrumb(int intLevel)
   {
      this.moThreadingLock.lock();

      try
      {
         if (this.mlstSelectedBranch.size() > 0 && intLevel < this.mlstSelectedBranch.size())
         {
            return this.mlstSelectedBranch.get(intLevel);
         }
      }
      catch (Exception ignored)
      {
      }
      finally
      {
         this.moThreadingLock.unlock();
      }

      return null;
   }

   /**
    * Number of drilled levels, read without the lock; 0 means the roots are shown.
    */
   public int getLevel()
   {
      return this.mlstSelectedBranch.size();
   }

   /**
    * Size of the last adhoc lookup, or 0 when none has run or the last one was cut short.
    */
   public int getAdhocCount()
   {
      if (mlstAdhocQuestionSets != null)
         return mlstAdhocQuestionSets.size();
      else
         return 0;
   }

   public ArrayList<cQuestionSetItem> getAdhocQuestionSets()
   {
      return this.mlstAdhocQuestionSets;
   }

   /**
    * Switches team and empties the roots, so the other overload reloads them for that team. It
    * does this without cancelling or waiting for a running load, and without the lock.
    */
   public String findTeamLocationOverlap(Context oContext, cLocation oSelectedLocation, UUID selectedTeamId) throws Exception
   {
      this.moSelectedTeamId = selectedTeamId;

      this.mlstRootSites.clear();

      return this.findTeamLocationOverlap(oContext, oSelectedLocation);
   }

   /**
    * Checks that a location lies under one of the selected team's roots, and that it and its
    * ancestors up to that root are owned by teams in the team branch. Returns null when it does,
    * "quit" when a stop is signalled meanwhile, or a message naming the first problem found. Runs
    * on the calling thread and loads the roots synchronously if none are loaded.
    */
   public String findTeamLocationOverlap(Context oContext, cLocation oSelectedLocation) throws Exception
   {
      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return oContext.getString(R.string.no_team_selected);

      // Cleared first because every loader returns at once while the flag is set; after this, only
      // another thread setting it again makes the loops below return "quit".
      this.mblnShouldQuit = false;

      if (this.mlstRootSites == null || this.mlstRootSites.size() == 0)
      {
         this.mBackgroundTask_LoadRootSites(oContext, null);
      }

      if (this.mlstRootSites != null && this.mlstRootSites.size() > 0)
      {
         // A location that is itself a root needs no ownership check.
         for (cSite oSite : this.mlstRootSites)
         {
            if (oSite.getLocationid().equals(oSelectedLocation.getLocationid()))
               return null;
         }

         // The team branch and ancestor chain are fetched only after the quick root check fails.
         ArrayList<cTeam> lstTeamBranch = cTeamItem.getTeamBranch(oContext, this.moSelectedTeamId, this.TeamTypes, null);

         ArrayList<cLocation> lstSiteBranch = this.mGetSiteBranch(oContext, oSelectedLocation.getLocationid());

         cLocation oChild;

         // Walks the ancestor chain from the location upwards, since mGetSiteBranch orders it
         // topmost first. Example: chain [R, P, L] with R a root checks L, then P, then R, and
         // returns null at R if all three owners are in the team branch. If the walk passes the
         // topmost ancestor without reaching a root, the message after the loop is returned.
         for (int intIndex = lstSiteBranch.size(); intIndex > 0; intIndex--)
         {
            if (this.mblnShouldQuit)
               return "quit";

            oChild = lstSiteBranch.get(intIndex - 1);

            if (cApplicationData.IsEmptyUUID(oChild.Ownerid))
               return "Location " + oChild.Name + " {" + oChild.getLocationid().toString() + "} has no owner team";

            boolean blnFound = false;
            for (cTeam oTeam : lstTeamBranch)
            {
               if (this.mblnShouldQuit)
                  return "quit";

               if (oChild.Ownerid.equals(oTeam.getTeamid()))
               {
                  blnFound = true;
                  break;
               }
            }

            if (!blnFound)
            {
               // The owner is not in the branch, so the message names the owning team, which is
               // loaded only for this report.
               cTeam oTeam = cTeam.Load(oChild.Ownerid, oContext);
               // This location is not on this team's branch
               return "Location " + oChild.Name + " {" + oChild.getLocationid().toString() + "} belongs to team " + oTeam.Name + " {" + oTeam.getTeamid().toString() + "}";
            }

            // Stop once the branch reaches one of the root sites
            for (cSite oSite : this.mlstRootSites)
            {
               if (this.mblnShouldQuit)
                  return "quit";

               if (oChild.getLocationid().equals(oSite.getLocationid()))
               {
                  return null;
               }
            }
         }
      }

      // Reached when no root could be loaded for the team, or when the ancestor chain never
      // reaches a root.
      return "Location " + oSelectedLocation.Name + " {" + oSelectedLocation.getLocationid().toString() + "}";
   }

   /**
    * Replaces the roots with oRootSite alone, loads intLevel levels below it and returns them
    * flattened. Returns null for an empty team, a missing team branch, a stop signal, or when
    * oRootSite ends up with no children. A negative intLevel never reaches 0, so the whole subtree
    * is loaded and returned.
    */
   public ArrayList<cSite> getChildSites(Context oContext, UUID oSelectedTeamId, cSite oRootSite, int intLevel) throws Exception
   {
      this.mblnShouldQuit = false;

      if (cApplicationData.IsEmptyUUID(oSelectedTeamId))
         return null;

      // Trips only if another thread set the flag after the reset just above.
      if (this.mblnShouldQuit)
         return null;

      this.moSelectedTeamId = oSelectedTeamId;
      this.mlstRootSites.clear();
      this.mlstRootSites.add(oRootSite);


      ArrayList<cTeam> lstTeamBranch = cTeamItem.getTeamBranch(oContext, this.moSelectedTeamId, this.TeamTypes, null);

      if (this.mblnShouldQuit)
         return null;

      if (lstTeamBranch == null)
         return null;

      // Load the child sites for the current site
      if (this.mBackgroundTask_RecursiveLoadChildren(oContext, oRootSite, lstTeamBranch, intLevel))
      {
         if (this.mblnShouldQuit)
            return null;

         ArrayList<cSite> lstFlatList = new ArrayList<>();
         this.mSiteTreeToFlatArray_Recursive(oRootSite, lstFlatList, intLevel);

         return lstFlatList;
      }

      return null;
   }

   /**
    * Runs the tag lookup on this one site, on the calling thread. Any earlier tag on the site is
    * cleared first, and the result is null when no matching tag row exists.
    */
   public cTag getLocationTagForSite(Context oContext, cSite oSite) throws Exception
   {
      this.mblnShouldQuit = false;

      ArrayList<cSite> lstFlatList = new ArrayList<>();
      lstFlatList.add(oSite);
      this.mBackgroundTask_TagLookup(oContext, lstFlatList);

      return oSite.Tag;
   }

   /**
    * Synchronous root lookup for any team that leaves the adapter's own root list untouched; it
    * clears the stop flag first so the lookup is not cut short.
    */
   public ArrayList<cSite> getLoadRootSites(Context oContext, UUID oTeamId, cTeam[] arrTeams) throws Exception
   {
      this.mblnShouldQuit = false;

      return this.mGetLoadRootSites(oContext, oTeamId, arrTeams);
   }

   /*
    * Overide methods for list view
    */


   @Override
   public boolean areAllItemsEnabled()
   {
      return true;
   }

   @Override
   public boolean isEnabled(int intPosition)
   {
      return true;
   }

   /**
    * Counts the visible level under the shared lock, so the call waits while the worker holds the
    * lock.
    */
   @Override
   public int getCount()
   {
      try
      {
         this.moThreadingLock.lock();
         return this.mGetCurrentSiteList().size();
      }
      finally
      {
         this.moThreadingLock.unlock();
      }
   }

   /**
    * Out-of-range positions fall back to the first row instead of throwing; the catch still runs
    * under the reentrant lock, and only an empty list yields null.
    */
   @Override
   public Object getItem(int intPosition)
   {
      try
      {
         this.moThreadingLock.lock();
         return this.mGetCurrentSiteList().get(intPosition);
      }
      catch (Exception e)
      {
         if (this.mGetCurrentSiteList().size() > 0)
         {
            return this.mGetCurrentSiteList().get(0);
         }
      }
      finally
      {
         this.moThreadingLock.unlock();
      }
      return null;
   }

   /**
    * Positions serve as ids, so an id changes whenever the list is reloaded or the level changes.
    */
   @Override
   public long getItemId(int intPosition)
   {
      return intPosition;
   }

   /**
    * Always reports the list as non-empty, so a ListView empty view is never shown.
    */
   @Override
   public boolean isEmpty()
   {
      return false;
   }

   /**
    * Builds one row from the site's loaded flags. Recycled rows keep all earlier settings, so icon
    * visibilities and paint flags are set explicitly on each call. Any exception is logged, and
    * the row built so far, or a freshly inflated blank row, is returned, so the ListView never
    * receives null.
    */
   @Override
   public View getView(final int intPosition, View oView, final ViewGroup parent)
   {
      RelativeLayout rowView = null;


      try
      {
         // The icon font is loaded from assets on every call; the icon TextViews show glyphs from
         // it, set through setText with string resources.
         Typeface tf = Typeface.createFromAsset(parent.getContext().getAssets(), parent.getContext().getString(R.string.font_path));
         cApplicationData oApp = cApplicationData.sharedApplicationData(parent.getContext());
         ViewHolder viewHolder = null;

         // ViewHolder caches the child lookups on the row's tag, so a recycled row skips
         // findViewById.
         if (oView == null)
         {
            LayoutInflater oInflater = LayoutInflater.from(parent.getContext());

            rowView = (RelativeLayout) oInflater.inflate(R.layout.list_audithome, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imgCase = rowView.findViewById(R.id.audithome_list_image);
            viewHolder.imgSa = rowView.findViewById(R.id.audithome_list_image_2);
            viewHolder.imgHasChildLocWithRjob = rowView.findViewById(R.id.audithome_list_rjob);
            viewHolder.imgHasChildLocWithPjob = rowView.findViewById(R.id.audithome_list_pjob);
            viewHolder.imgSa = rowView.findViewById(R.id.audithome_list_image_2);
            viewHolder.imgLocationGeoCoords = rowView.findViewById(R.id.todo_locationcoords);
            viewHolder.imgLocationNotes = rowView.findViewById(R.id.todo_locationnotes);

            viewHolder.imgCase.setTypeface(tf);
            viewHolder.imgSa.setTypeface(tf);
            viewHolder.imgHasChildLocWithRjob.setTypeface(tf);
            viewHolder.imgHasChildLocWithPjob.setTypeface(tf);
            viewHolder.imgLocationGeoCoords.setTypeface(tf);
            viewHolder.imgLocationNotes.setTypeface(tf);

            viewHolder.lblTitle = rowView.findViewById(R.id.audithome_list_text);
            viewHolder.imgDisclosure = rowView.findViewById(R.id.audithome_list_disclosure);
            viewHolder.imgLocationSAStatus = rowView.findViewById(R.id.audithome_list_sa_status);

            rowView.setTag(viewHolder);

         }
         else
         {
            rowView = (RelativeLayout) oView;
            viewHolder = (ViewHolder) oView.getTag();
         }

         // The title colour variables hold colour resource ids, resolved later with
         // ContextCompat.getColor, while the disclosure colour holds an already resolved colour
         // value. Putting a raw colour into the title variables, or a resource id into the
         // disclosure one, would give wrong colours.
         int intTitleForeColour = android.R.color.black;
         int intTitleSelectedForeColour = android.R.color.white;
         int intDisclosureForeColour = Color.GRAY;

         cSite oSite = (cSite) this.getItem(intPosition);
         // Identity check: the selected row wraps onto several lines so its full name is visible,
         // while other rows stay on one line.
         if (oSite == this.getSelectedSite())
         {
            viewHolder.lblTitle.setSingleLine(false);
         }
         else
         {
            viewHolder.lblTitle.setSingleLine(true);
         }
         viewHolder.lblTitle.setText(oSite.Name);


         try
         {
            // The status dot colour comes from a per-row statistic lookup for the site and team.
            // The returned string names the colour, and any other value hides the dot. On an
            // exception the trace is printed and the dot keeps whatever state the recycled row
            // had.
            cLocationStatistic locStats = new cLocationStatistic(oSite.getLocationid(), this.moSelectedTeamId, parent.getContext());

            String locColor= locStats.getLocationColor();
            // mutate gives this row's drawable its own state, so tinting one row does not tint
            // other rows that share the same drawable.
            viewHolder.imgLocationSAStatus.getDrawable().mutate();

            switch (locColor) {
               case "green":
                  viewHolder.imgLocationSAStatus.getDrawable().setTint(ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_green));
                  viewHolder.imgLocationSAStatus.setVisibility(View.VISIBLE);
                  break;
               case "orange":
                  viewHolder.imgLocationSAStatus.getDrawable().setTint(ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_orange));
                  viewHolder.imgLocationSAStatus.setVisibility(View.VISIBLE);
                  break;
               case "red":
                  viewHolder.imgLocationSAStatus.getDrawable().setTint(ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_red));
                  viewHolder.imgLocationSAStatus.setVisibility(View.VISIBLE);
                  break;
               case "gray":
                  viewHolder.imgLocationSAStatus.getDrawable().setTint(ContextCompat.getColor(parent.getContext(), R.color.medium_gray));
                  viewHolder.imgLocationSAStatus.setVisibility(View.VISIBLE);
                  break;
               default:
                  viewHolder.imgLocationSAStatus.setVisibility(View.GONE);
                  break;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // The disclosure arrow colour summarises descendants. It is red when a descendant overdue
         // date is set and already past. Otherwise it is orange when a descendant warning date is
         // past and the overdue date is unset or inside the time filter window. Otherwise it is
         // green when the overdue date lies inside the window, and gray in all other cases. Dates
         // at or before cServerTime.MinimumDate count as unset.
         if (LoadTeamStatus && oSite.LocationTeamStatus != null)
         {
            if (oSite.LocationTeamStatus.Descendantoverduedate != null && oSite.LocationTeamStatus.Descendantoverduedate.getTime() > cServerTime.MinimumDate().getTime() && oSite.LocationTeamStatus.Descendantoverduedate.getTime() < cServerTime.Now(parent.getContext()).getTime())
            {
               intDisclosureForeColour = ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_red);
            }
            else if (oSite.LocationTeamStatus.Descendantwarningdate != null && oSite.LocationTeamStatus.Descendantwarningdate.getTime() > cServerTime.MinimumDate().getTime() && oSite.LocationTeamStatus.Descendantwarningdate.getTime() < cServerTime.Now(parent.getContext()).getTime() && (oSite.LocationTeamStatus.Descendantoverduedate == null || oSite.LocationTeamStatus.Descendantoverduedate.getTime() <= cServerTime.MinimumDate().getTime() || (oSite.LocationTeamStatus.Descendantoverduedate.getTime() >= this.mdtmTimeFilterStartDate.getTime() && oSite.LocationTeamStatus.Descendantoverduedate.getTime() <= this.mdtmTimeFilterEndDate.getTime())))
            {
               intDisclosureForeColour = ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_orange);
            }
            else if (oSite.LocationTeamStatus.Descendantoverduedate != null && oSite.LocationTeamStatus.Descendantoverduedate.getTime() > cServerTime.MinimumDate().getTime() && oSite.LocationTeamStatus.Descendantoverduedate.getTime() >= this.mdtmTimeFilterStartDate.getTime() && oSite.LocationTeamStatus.Descendantoverduedate.getTime() <= this.mdtmTimeFilterEndDate.getTime())
            {
               intDisclosureForeColour = ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_green);
            }

            // Set the foreground colours for title
            if (oSite.IsAuditable)
            {
               // For auditable sites the title colour follows the same red, orange and green order
               // using the site's own dates, with each colour gated by the matching
               // cApplicationData setting. The orange rule checks the overdue date only against
               // the start of the window.
               if (oApp.IsAuditOverDue() && (oSite.LocationTeamStatus.Overduedate != null) && (oSite.LocationTeamStatus.Overduedate.getTime() > cServerTime.MinimumDate().getTime()) && (oSite.LocationTeamStatus.Overduedate.getTime() < cServerTime.Now(parent.getContext()).getTime()))
               {
                  intTitleForeColour = R.color.sitetree_node_colour_red;
                  intTitleSelectedForeColour = R.color.sitetree_node_colour_red;
               }
               else if (oApp.IsAuditDue() && (oSite.LocationTeamStatus.Warningdate != null) && (oSite.LocationTeamStatus.Warningdate.getTime() > cServerTime.MinimumDate().getTime()) && (oSite.LocationTeamStatus.Warningdate.getTime() < cServerTime.Now(parent.getContext()).getTime()) && (oSite.LocationTeamStatus.Overduedate == null || oSite.LocationTeamStatus.Overduedate.getTime() <= cServerTime.MinimumDate().getTime() || oSite.LocationTeamStatus.Overduedate.getTime() >= this.mdtmTimeFilterStartDate.getTime()))
               {
                  intTitleForeColour = R.color.sitetree_node_colour_orange;
                  intTitleSelectedForeColour = R.color.sitetree_node_colour_orange;
               }
               else if (oApp.IsAuditNotDue() && (oSite.LocationTeamStatus.Overduedate != null) && (oSite.LocationTeamStatus.Overduedate.getTime() > cServerTime.MinimumDate().getTime()) && oSite.LocationTeamStatus.Overduedate.getTime() >= this.mdtmTimeFilterStartDate.getTime() && oSite.LocationTeamStatus.Overduedate.getTime() <= this.mdtmTimeFilterEndDate.getTime())
               {
                  intTitleForeColour = R.color.sitetree_node_colour_green;
                  intTitleSelectedForeColour = R.color.sitetree_node_colour_green;
               }
            }
         }

         // Strike-through marks sites with results in the current saved audit session. The flag is
         // added or removed explicitly because the TextView may come from a recycled row; when the
         // check is off, the flag stays as the recycled row had it.
         if (this.CheckForQuestionResults)
         {
            if (oSite.HasQuestionResults)
               viewHolder.lblTitle.setPaintFlags(viewHolder.lblTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
               viewHolder.lblTitle.setPaintFlags(viewHolder.lblTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
         }

         // A site with loaded children gets a disclosure arrow; this works because every load
         // fetches one level beyond the visible one.
         if (oSite.Children.size() > 0)
         {
            viewHolder.imgDisclosure.setVisibility(View.VISIBLE);
         }
         else
            viewHolder.imgDisclosure.setVisibility(View.INVISIBLE);


         String strCaseIcon = parent.getContext().getString(R.string.icon_case_briefcase);
         String strSaIcon = parent.getContext().getString(R.string.icon_sa_clock);


         // Location Notes and Coordinates
         if (oSite.Note != null || (this.showContactInfo &&  oSite.ContactInformation != null))
         {
            // The position is stored in the tag so the click handlers can find the row's site
            // after recycling. The notes icon shows for a note, or for contact information when
            // showContactInfo is set.
            viewHolder.imgLocationNotes.setVisibility(View.VISIBLE);
            viewHolder.imgLocationNotes.setTag(intPosition);
            viewHolder.imgLocationNotes.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  btnLocationNotes_click(v);
               }
            });
         }
         else
            viewHolder.imgLocationNotes.setVisibility(View.INVISIBLE);


         // Coordinates count only when both are present and neither is zero, so a site at exactly
         // zero latitude or longitude gets no navigation icon.
         if (oSite.Long != null && oSite.Lat != null && oSite.Lat.signum() != 0 && oSite.Long.signum() != 0)
         {
            viewHolder.imgLocationGeoCoords.setVisibility(View.VISIBLE);
            viewHolder.imgLocationGeoCoords.setTag(intPosition);
            viewHolder.imgLocationGeoCoords.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  btnLocationGeoCoords_click(v);
               }
            });
         }
         else
         {
            viewHolder.imgLocationGeoCoords.setVisibility(View.INVISIBLE);
         }

         // Set the visibility and icons
         if (this.SpannerVisible && oSite.HasActiveHelpDeskCases)
         {
            // Separate icons show the site's own open cases and service tasks and those of its
            // descendants; each is hidden when SpannerVisible is off.
            viewHolder.imgCase.setVisibility(View.VISIBLE);
            viewHolder.imgCase.setText(strCaseIcon);
         }
         else
            viewHolder.imgCase.setVisibility(View.INVISIBLE);

         if (this.SpannerVisible && oSite.HasActiveHelpDeskSA)
         {
            viewHolder.imgSa.setVisibility(View.VISIBLE);
            viewHolder.imgSa.setText(strSaIcon);
         }
         else
            viewHolder.imgSa.setVisibility(View.INVISIBLE);

         if (this.SpannerVisible && oSite.ChildrenHaveActiveHelpDeskCases)
         {
            viewHolder.imgHasChildLocWithRjob.setVisibility(View.VISIBLE);
            viewHolder.imgHasChildLocWithRjob.setText(strCaseIcon);
         }
         else
            viewHolder.imgHasChildLocWithRjob.setVisibility(View.INVISIBLE);

         if (this.SpannerVisible && oSite.ChildrenHaveActiveHelpDeskSA)
         {
            viewHolder.imgHasChildLocWithPjob.setVisibility(View.VISIBLE);
            viewHolder.imgHasChildLocWithPjob.setText(strSaIcon);
         }
         else
            viewHolder.imgHasChildLocWithPjob.setVisibility(View.INVISIBLE);

         // Change positions and padding based on which visible
         if (this.SpannerVisible && (oSite.HasActiveHelpDeskCases && oSite.HasActiveHelpDeskSA))
         {
            // When both own-task icons show, the service glyph is drawn small, padded and white;
            // otherwise it is reset to full size, because a recycled row may still carry the small
            // style.
            viewHolder.imgSa.setTextSize(10);
            viewHolder.imgSa.setPadding(0, 3, 0, 0);
            viewHolder.imgSa.setTextColor(Color.WHITE);
         }
         else
         {
            viewHolder.imgSa.setTextSize(22);
            viewHolder.imgSa.setPadding(0, 0, 0, 0);
            viewHolder.imgSa.setTextColor(Color.BLACK);
         }

         // Filled only for unselected even rows, with the theme's colorPrimary.
         TypedValue typedValue = new TypedValue();

         // Set alternate color for list
         if (this.moSelectedSite != null && oSite.getLocationid().equals(this.moSelectedSite.getLocationid()))
         {
            // The selected row, matched by location id, gets the accent background with white or
            // colour-coded icons. Note icon colours follow Notetype: red for hazards, orange for
            // warnings, dark gray for attachments.
            rowView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.accent));

            viewHolder.lblTitle.setTextColor(ContextCompat.getColor(parent.getContext(), intTitleSelectedForeColour));
            viewHolder.imgLocationGeoCoords.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.white));
            if (oSite.Note != null)
            {
               switch (oSite.Notetype)
               {
                  case HAZARD:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_red));
                     break;
                  case WARNING:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_orange));
                     break;
                  case DURATION:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.white));
                     break;
                  case ATTACHMENT:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.dark_list_gray));
                     break;
                  default:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.white));
                     break;
               }

               viewHolder.imgLocationNotes.setTag(intPosition);
               viewHolder.imgLocationNotes.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View v)
                  {
                     btnLocationNotes_click(v);
                  }
               });
            } else if(oSite.ContactInformation != null) {
               viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.white));
            }

            if (oSite.Children.size() > 0)
            {
               viewHolder.imgDisclosure.setText(parent.getContext().getString(R.string.icon_right_arrow));
               viewHolder.imgDisclosure.setTypeface(tf);
               viewHolder.imgDisclosure.setTextColor(intDisclosureForeColour);
            }

            // Set the spanner colour if it is visible
            if (this.SpannerVisible && oSite.HasActiveHelpDeskSA && oSite.HasActiveHelpDeskCases)
            {
               viewHolder.imgCase.setTextColor(Color.WHITE);
               viewHolder.imgSa.setTextColor(Color.BLACK);
            }
            else if (this.SpannerVisible && oSite.HasActiveHelpDeskCases)
            {
               viewHolder.imgCase.setTextColor(Color.WHITE);
            }
            else if (this.SpannerVisible && oSite.HasActiveHelpDeskSA)
            {
               viewHolder.imgSa.setTextColor(Color.WHITE);
            }

            // Set the spanner colour if it is visible
            if (this.SpannerVisible)
            {
               if (oSite.ChildrenHaveActiveHelpDeskSA)
                  viewHolder.imgHasChildLocWithPjob.setTextColor(Color.WHITE);

               if (oSite.ChildrenHaveActiveHelpDeskCases)
                  viewHolder.imgHasChildLocWithRjob.setTextColor(Color.WHITE);
            }
         }
         else
         {
            // Unselected rows alternate between the theme's primary colour on even positions and
            // dark list gray on odd ones, with black or blue icons.
            if (intPosition % 2 == 0)
            {
               rowView.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
               rowView.setBackgroundColor(typedValue.data);
            }
            else
               rowView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.dark_list_gray));

            viewHolder.lblTitle.setTextColor(ContextCompat.getColor(parent.getContext(), intTitleForeColour));
            viewHolder.imgLocationGeoCoords.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.blue_text));
            if (oSite.Note != null)
            {

               viewHolder.imgLocationNotes.setVisibility(View.VISIBLE);
               switch (oSite.Notetype)
               {
                  case HAZARD:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_red));
                     break;
                  case WARNING:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.sitetree_node_colour_orange));
                     break;
                  case DURATION:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.blue_text));
                     break;
                  case ATTACHMENT:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.dark_list_gray));
                     break;
                  default:
                     viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.blue_text));
                     break;
               }

               viewHolder.imgLocationNotes.setTag(intPosition);
               viewHolder.imgLocationNotes.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View v)
                  {
                     btnLocationNotes_click(v);
                  }
               });
            } else if(oSite.ContactInformation != null) {
               viewHolder.imgLocationNotes.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.blue_text));
            }


            if (oSite.Children.size() > 0)
            {
               viewHolder.imgDisclosure.setText(parent.getContext().getString(R.string.icon_right_arrow));
               viewHolder.imgDisclosure.setTypeface(tf);
               viewHolder.imgDisclosure.setTextColor(intDisclosureForeColour);
            }

            // Set the spanner colour if it is visible
            if (this.SpannerVisible && oSite.HasActiveHelpDeskCases && oSite.HasActiveHelpDeskSA)
            {
               viewHolder.imgCase.setTextColor(Color.BLACK);
               viewHolder.imgSa.setTextColor(Color.WHITE);
            }
            else if (this.SpannerVisible && oSite.HasActiveHelpDeskCases)
            {
               viewHolder.imgCase.setTextColor(Color.BLACK);
            }
            else if (this.SpannerVisible && oSite.HasActiveHelpDeskSA)
            {
               viewHolder.imgSa.setTextColor(Color.BLACK);
            }

            // Set the spanner colour if it is visible
            if (this.SpannerVisible)
            {
               if (oSite.ChildrenHaveActiveHelpDeskSA)
                  viewHolder.imgHasChildLocWithPjob.setTextColor(Color.BLACK);

               if (oSite.ChildrenHaveActiveHelpDeskCases)
                  viewHolder.imgHasChildLocWithRjob.setTextColor(Color.BLACK);
            }
         }
      }
      catch (Exception e)
      {
         cApplicationData.LogExceptionInGoogleAnalytics("cSitesListAdapter", "getView", parent.getContext(), e);
      }

      // Reached when inflation or a cast failed before rowView was set.
      if (rowView == null)
      {
         LayoutInflater oInflater = LayoutInflater.from(parent.getContext());
         rowView = (RelativeLayout) oInflater.inflate(R.layout.list_audithome, parent, false);
      }

      return rowView;
   }

   /**
    * Opens navigation to the row's site. If the stored position is still valid, the tapped row is
    * selected first, so the highlight matches the destination; otherwise the current selection is
    * used. A toast is shown when no app handles the navigation URI.
    */
   private void btnLocationGeoCoords_click(View oView)
   {
      try
      {
         int intPos = (int) oView.getTag();
         if (intPos > -1 && intPos < this.getCount())
         {
            cSite oSite = (cSite) this.getItem(intPos);
            if (this.getSelectedSite() != oSite)
            {
               this.setSelectedSite(oSite);
            }
         }

         cSite oSite = this.getSelectedSite();

         if (oSite != null)
         {
            // Start intent to launch google maps navigation
            if (oSite.Lat != null && oSite.Long != null && oSite.Lat.signum() != 0 && oSite.Long.signum() != 0)
            {
               // Latitude and longitude are joined with a comma and URI-encoded as the query.
               Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(oSite.Lat + "," + oSite.Long));
               Intent oIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
               // resolveActivity returns null when no installed app handles the URI, which avoids
               // starting an activity that cannot be found.
               if (oIntent.resolveActivity(oView.getContext().getPackageManager()) != null)
               {
                  oView.getContext().startActivity(oIntent);
               }
               else
                  cApplicationData.ShowToast(oView.getContext().getApplicationContext(), "google.navigation not installed");
            }
         }
      }
      catch (Exception e)
      {
         cApplicationData.LogExceptionInGoogleAnalytics("cSitesListAdapter", "btnLocationGeoCoords_click()", oView.getContext(), e);
      }
   }

   /**
    * Selects the tapped row, then shows its note followed by its contact information in the notes
    * dialog. Example: note "Use side gate" and contact "Reception" with showContactInfo true give
    * "Use side gate", a blank line, "Contact Information:" and "Reception". With showContactInfo
    * false, the contact part is dropped, and nothing is shown if the note is also empty.
    */
   private void btnLocationNotes_click(View oView)
   {
      try
      {
         int intPos = (int) oView.getTag();
         if (intPos > -1 && intPos < this.getCount())
         {
            cSite oSite = (cSite) this.getItem(intPos);
            if (this.getSelectedSite() != oSite)
            {
               this.setSelectedSite(oSite);
            }
         }

         cSite oSite = this.getSelectedSite();

         if (oSite != null)
         {
            if (!TextUtils.isEmpty(oSite.Note) || (this.showContactInfo && !TextUtils.isEmpty(oSite.ContactInformation))) {

               String operatorInfoMessage;
               String locationNote = oSite.Note;
               String contactInfo = oSite.ContactInformation;

               if (locationNote == null) locationNote = "";

               if (contactInfo == null || !this.showContactInfo) {
                  contactInfo = "";
               } else if (!TextUtils.isEmpty(contactInfo) && this.showContactInfo) {
                  contactInfo = "\n\nContact Information:\n" + contactInfo;
               }

               operatorInfoMessage = locationNote + contactInfo;

               mShowLocationNote(operatorInfoMessage, oView.getContext());
            }
         }
      }
      catch (Exception e)
      {
         cApplicationData.LogExceptionInGoogleAnalytics("cSitesListAdapter", "btnLocationNotes_click()", oView.getContext(), e);
      }
   }

   /**
    * Reuses one dialog: it is created on the first call with that call's context, and afterwards
    * only the message is replaced. The title button is hidden, and the message is linkified
    * through cCustomLinkMovementMethod so its links respond to taps.
    */
   private void mShowLocationNote(String strOperatorInfoMessage, final Context oContext)
   {
      if (this.moLocationNotesDialog == null)
      {
         this.moLocationNotesDialog = new Dialog(oContext);


         this.moLocationNotesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         this.moLocationNotesDialog.setContentView(R.layout.custom_alert_operatorinfo);
         this.moLocationNotesDialog.setCancelable(true);
         this.moLocationNotesDialog.setCanceledOnTouchOutside(true);
      }

      Button oTitle = (Button) this.moLocationNotesDialog.findViewById(R.id.customalert_operinfo_title);
      oTitle.setVisibility(View.GONE);

      TextView oMessage = (TextView) this.moLocationNotesDialog.findViewById(R.id.customalert_operinfo_message);

      if (!TextUtils.isEmpty(strOperatorInfoMessage))
      {
         cCustomLinkMovementMethod oCustomLinkMovementMethod = new cCustomLinkMovementMethod();
         Spannable oNewSpan = oCustomLinkMovementMethod.LinkifyInnovise(strOperatorInfoMessage);
         oMessage.setText(oNewSpan);
         oMessage.setMovementMethod(oCustomLinkMovementMethod);
      }


      // The back button may be absent from the layout, hence the null check; when present it is
      // brought in front of its siblings and cancels the dialog on tap.
      final ImageButton oBackButton = (ImageButton) this.moLocationNotesDialog.findViewById(R.id.customalert_back_button);

      if (oBackButton != null)
      {
         oBackButton.bringToFront();
         oBackButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               try
               {
                  if (moLocationNotesDialog != null)
                  {
                     moLocationNotesDialog.cancel();
                  }
               }
               catch (Exception ignored)
               {

               }
            }
         });
      }

      this.moLocationNotesDialog.show();
   }

   /**
    * Branch end, or null at the top level; the catch turns any read failure into null.
    */
   private cSite mGetCurrentRootSite()
   {
      try
      {
         if (this.mlstSelectedBranch.size() > 0)
         {
            return this.mlstSelectedBranch.get(this.mlstSelectedBranch.size() - 1);
         }
      }
      catch (Exception ignored)
      {

      }

      return null;
   }

   /**
    * The visible level: the branch end's children, or the roots when nothing has been drilled
    * into. Every adapter read goes through here.
    */
   private ArrayList<cSite> mGetCurrentSiteList()
   {
      cSite oRootSite = this.mGetCurrentRootSite();

      if (oRootSite == null)
      {
         return this.mlstRootSites;
      }
      else
         return oRootSite.Children;
   }

   /**
    * Must run on the UI thread, as AsyncTask.execute requires. It refreshes the time filter so row
    * colours match the current filter and raises the busy indicator that the task lowers when it
    * ends. mblnShouldQuit is cleared only now, just before execute, so the new task passes its
    * first check while older loads have already been told to stop.
    */
   private void mStartBackgroundTask(aFrmTrackingActivity oActivity, eBackgroundWorker_ActionType enumAction, cSite oSite, UUID locationId) throws Exception
   {
      // Load the filter values
      cApplicationData oApp = cApplicationData.sharedApplicationData(oActivity.getApplicationContext());
      this.mdtmTimeFilterEndDate = oApp.getTimeFilterEndDate(oActivity.getApplicationContext(), false);
      this.mdtmTimeFilterStartDate = oApp.getTimeFilterStartDate(oActivity.getApplicationContext(), this.mdtmTimeFilterEndDate);

      // Create a background task and execute  it
      oActivity.ShowActivityIndicatorAndLockUI(kEXECUTING_BACKGROUND_TASKS, true, "Loading Sites");

      cBackgroundWorker_AsyncTask oTask = new cBackgroundWorker_AsyncTask();
      oTask.Action = enumAction;
      oTask.Site = oSite;
      oTask.LocationId = locationId;
      oTask.moFrmTrackingActivity = oActivity;

      this.mblnShouldQuit = false;
      this.moCurrentAsyncTask = oTask;
      oTask.execute(oActivity);
   }

   /**
    * Clears the roots and branch first, so a failed or cancelled load leaves an empty tree. A
    * non-empty locationId makes that one site the only root; otherwise the team's roots come from
    * mGetLoadRootSites. Adhoc sets and the children of every root are then loaded, and
    * moRootParent is taken from the first root that has a parent. Returns whether any root exists.
    */
   private boolean mBackgroundTask_LoadRootSites(Context oContext, UUID locationId) throws Exception
   {
      mlstRootSites.clear();
      mlstSelectedBranch.clear();

      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      try
      {
         // If the locationId is specified and it is not NULL
         // in the root sites list add this item, otherwise load
         // all the roots for this team
         if (locationId != null && !cApplicationData.IsEmptyUUID(locationId))
         {
            // Locked loads make the target site the only root.
            this.mlstRootSites.add(cSite.Load(locationId, oContext));
         }
         else
         {
            mlstRootSites = this.mGetLoadRootSites(oContext, this.moSelectedTeamId, null);
         }

         if (this.mblnShouldQuit)
            return false;

         if (mlstRootSites.size() > 0)
         {
            // All teams of the configured types are fetched once and handed to getTeamBranch.
            cTeam[] arrTeams = cTeamItem.getAllTeamsOfType(oContext, this.TeamTypes);
            ArrayList<cTeam> lstTeamBranch = cTeamItem.getTeamBranch(oContext, this.moSelectedTeamId, this.TeamTypes, arrTeams);

            if (this.Adhoc)
            {
               // Look for adhoc questions for the teams in this branch
               this.mBackgroundTask_CheckHasAdhoc(oContext, lstTeamBranch);
            }

            // Load the children of the root sites
            this.mBackgroundTask_LoadChildren(oContext, mlstRootSites, lstTeamBranch);
         }

         if (mlstRootSites.size() > 0)
         {
            for (cSite oSite : mlstRootSites)
            {
               if (!cApplicationData.IsEmptyUUID(oSite.Parent))
               {
                  moRootParent = cLocation.Load(oSite.Parent, oContext);

                  if (moRootParent != null)
                     break;
               }
            }
         }

         return mlstRootSites.size() > 0;
      }
      finally
      {
      }
   }



   /**
    * Finds the roots as the current user's active location assignments owned by the team, climbing
    * to parent teams until some assignment matches. Example: team T owns none but its parent P
    * owns two, so the first pass finds nothing, oTeam becomes P, and the second pass returns P's
    * two sites. Returns an empty list for an empty team, no assignments, an unknown team, a team
    * without a parent, or a stop signal.
    */
   private ArrayList<cSite> mGetLoadRootSites(Context oContext, UUID oTeamId, cTeam[] arrTeams) throws Exception
   {
      ArrayList<cSite> lstSites = new ArrayList<>();
      Cursor oCursor = null;

      if (cApplicationData.IsEmptyUUID(oTeamId))
         return lstSites;

      if (this.mblnShouldQuit)
         return lstSites;

      try
      {
         ArrayList<cUserlocation> lstUserLocations = new ArrayList<>();
         cUserlocation[] arrUserLocations;

         String strCurrentUserId = "null";
         if (cApplicationData.sharedApplicationData(oContext).getUserId() != null)
         {
            strCurrentUserId = cApplicationData.sharedApplicationData(oContext).getUserId().toString();
         }

         // Only active assignments of the current user are read, and all rows are read before team
         // matching starts.
         oCursor = cDatabaseManager.getInstance().query("inno_userlocation",
                 null, "statecode=? AND inno_userlocation_userid=?",
                 new String[]{cUserlocation.eStatecodeEnumerator.ACTIVE.getEnumIdAsString(), strCurrentUserId},
                 null, oContext);

         if (oCursor != null)
         {
            if (oCursor.getCount() != 0)
            {
               if (this.mblnShouldQuit)
                  return lstSites;

               arrUserLocations = new cUserlocation[oCursor.getCount()];

               oCursor.moveToFirst();
               while (!oCursor.isAfterLast())
               {
                  // Rows are stored by cursor position, which stays within the array sized from
                  // getCount.
                  arrUserLocations[oCursor.getPosition()] = new cUserlocation(oCursor);

                  // NOTE: Would it ever be possible to do this, would it skip a user location?
                  if (this.mblnShouldQuit)
                     return lstSites;

                  oCursor.moveToNext();
               }

               oCursor.close();
               oCursor = null;
            }
            else
               return lstSites;
         }
         else
            return lstSites;

         cTeam oTeam = cTeam.Load(oTeamId, oContext);

         if (oTeam == null)
            return lstSites;

         // Each pass scans every assignment against the current team; the loop ends once a pass
         // finds a match.
         while (lstUserLocations.size() == 0)
         {
            if (this.mblnShouldQuit)
               return lstSites;

            for (int intIndex = 0; intIndex < arrUserLocations.length; intIndex++)
            {
               if (oTeam.getTeamid().equals(arrUserLocations[intIndex].Ownerid))
               {
                  lstUserLocations.add(arrUserLocations[intIndex]);
               }

               if (this.mblnShouldQuit)
                  return lstSites;
            }

            if (lstUserLocations.size() == 0)
            {
               // Get the next team up the hierarchy
               if (oTeam != null)
               {
                  if (oTeam.Parent != null && !oTeam.Parent.equals(aDatabaseTable.kEMPTY_UUID))
                  {
                     boolean blnFoundParent = false;
                     // The team list is fetched at most once per call, and only when a climb is
                     // needed.
                     if (arrTeams == null)
                     {
                        arrTeams = cTeamItem.getAllTeamsOfType(oContext, this.TeamTypes);
                     }

                     for (cTeam oParentTeam : arrTeams)
                     {
                        if (oParentTeam.getTeamid().equals(oTeam.Parent))
                        {
                           oTeam = oParentTeam;
                           blnFoundParent = true;
                           break;
                        }
                     }

                     // A parent that is not among the teams of the configured types ends the climb
                     // with no matches, so no sites are returned.
                     if (!blnFoundParent)
                     {
                        break;
                     }

                     if (this.mblnShouldQuit)
                        return lstSites;
                  }
                  else
                     return lstSites;
               }
            }
         }

         // Load the sites of the matching user locations
         ArrayList<cSite> lstLocationToLoad = new ArrayList<>();
         for (cUserlocation oLoc : lstUserLocations)
         {
            // Assignments without a location, and locations that fail to load, are skipped.
            if (oLoc.Userlocation_locationid != null)
            {
               // Load the sites that directly belong to this team
               cSite oLocation = cSite.Load(oLoc.Userlocation_locationid, oContext);

               if (oLocation != null)
               {
                  lstLocationToLoad.add(oLocation);
               }
            }
         }

         lstUserLocations.clear();

         // Add the loaded locations to the list of root sites
         for (int intIndex = 0; intIndex < lstLocationToLoad.size(); intIndex++)
         {
            lstSites.add(lstLocationToLoad.get(intIndex));
         }
      }
      catch (Throwable e)
      {
         throw e;
      }
      finally
      {
         if (oCursor != null)
         {
            oCursor.close();
         }
      }

      return lstSites;
   }

   /**
    * Loads the roots and sets moSelectedSite to the target, filling mlstSelectedBranch with its
    * ancestors from the root down to its parent. When locked, the target is loaded as the only
    * root and found at once. Otherwise a root target is selected directly, or the root on the
    * target's ancestor chain is searched downwards. Returns false only for an empty team or a stop
    * signal at entry; a failed root load or a target that is not found still returns true, with no
    * selection set.
    */
   private boolean mBackgroundTask_LoadAndFindChild(Context oContext, UUID oSelectedLocationId, boolean blnAsLocked) throws Exception
   {
      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      // In locked mode the target itself becomes the only root.
      boolean blnSuccess = this.mBackgroundTask_LoadRootSites(oContext, (blnAsLocked) ? oSelectedLocationId : null);
      if (blnSuccess)
      {
         for (cSite oSite : this.mlstRootSites)
         {
            if (oSite.getLocationid().equals(oSelectedLocationId))
            {
               this.moSelectedSite = oSite;
               this.moSelectedSite.IsSelectable = true;
               return true;
            }
         }

         // Only the locations in the path of the selected location need to be retrieved
         ArrayList<cTeam> lstTeamBranch = cTeamItem.getTeamBranch(oContext, this.moSelectedTeamId, this.TeamTypes, null);
         ArrayList<cLocation> lstSiteBranch = this.mGetSiteBranch(oContext, oSelectedLocationId);

         // Loop through the root sites and check if they belongs to this branch of location by checking against the branch of locations going up from the specified location
         for (cSite oSite : this.mlstRootSites)
         {
            boolean blnPartOfBranch = false;

            for (cLocation oLocation : lstSiteBranch)
            {
               if (oLocation.getLocationid().equals(oSite.getLocationid()))
               {
                  blnPartOfBranch = true;
                  break;
               }
            }

            // Only the first root found on the ancestor chain is searched, and its result does not
            // change the return value.
            if (blnPartOfBranch)
            {
               // This location is part of the branch, go down and find the location and all the children
               this.mBackgroundTask_RecursiveLoadAndFindChild(oContext, oSite, oSelectedLocationId, lstTeamBranch, lstSiteBranch, blnAsLocked);
               return true;
            }
         }
      }

      return true;
   }

   /**
    * Loads the level below oParentSite's children, marks those children unselectable if asked,
    * then looks for the target among them. Example: with chain R > P > L, the call at R finds P on
    * the chain and recurses. At P, L is a child, so L is selected and P is inserted into the
    * branch; on the way back R is inserted before it, giving [R, P]. If the search fails in a
    * child on the chain, the method returns false.
    */
   private boolean mBackgroundTask_RecursiveLoadAndFindChild(Context oContext, cSite oParentSite, UUID oSelectedLocationId, ArrayList<cTeam> lstTeamBranch, ArrayList<cLocation> lstSiteBranch, boolean blnAsLocked) throws Exception
   {
      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      if (lstTeamBranch == null)
         return false;

      if (lstSiteBranch == null)
         return false;

      // Load the child sites for the current site
      this.mBackgroundTask_LoadChildren(oContext, oParentSite.Children, lstTeamBranch);

      // Locked loads mark every site at this level unselectable; only the target is re-enabled
      // below.
      if (blnAsLocked)
      {
         for (cSite oSite : oParentSite.Children)
         {
            oSite.IsSelectable = false;
         }
      }

      // Check if one of this parent site's children is the location we are looking for
      for (cSite oSite : oParentSite.Children)
      {
         if (oSite.getLocationid().equals(oSelectedLocationId))
         {
            this.moSelectedSite = oSite;
            this.moSelectedSite.IsSelectable = true;
            // Inserted at the front so that, as the recursion unwinds, the branch ends up ordered
            // from root to parent.
            this.mlstSelectedBranch.add(0, oParentSite);
            return true;
         }
      }

      // Check if any of the children is part of the branch we are looking for
      for (cSite oSite : oParentSite.Children)
      {
         boolean blnPartOfBranch = false;
         for (cLocation oLocation : lstSiteBranch)
         {
            if (oLocation.getLocationid().equals(oSite.getLocationid()))
            {
               blnPartOfBranch = true;
               break;
            }
         }

         // This one is part of the branch to dig into the children
         if (blnPartOfBranch)
         {
            if (this.mBackgroundTask_RecursiveLoadAndFindChild(oContext, oSite, oSelectedLocationId, lstTeamBranch, lstSiteBranch, blnAsLocked))
            {
               // Go up the stack and add this site to the branch
               this.mlstSelectedBranch.add(0, oParentSite);
               return true;
            }

            return false;
         }
      }

      return false;
   }

   /**
    * Loads intLevel levels under oParentSite, skipping sites whose children are already present.
    * Example: intLevel 2 loads the site's children, then each child's children, and stops. A
    * negative intLevel never reaches 0, so the whole subtree is loaded. Returns whether
    * oParentSite itself ends up with children.
    */
   private boolean mBackgroundTask_RecursiveLoadChildren(Context oContext, cSite oParentSite, ArrayList<cTeam> lstTeamBranch, int intLevel) throws Exception
   {
      boolean blnHasChildren = false;

      if (intLevel == 0)
         return blnHasChildren;

      if (oParentSite == null)
         return blnHasChildren;

      if (oParentSite.Children == null || oParentSite.Children.size() == 0)
      {
         ArrayList<cSite> oTemp = new ArrayList<>();
         oTemp.add(oParentSite);

         this.mBackgroundTask_LoadChildren(oContext, oTemp, lstTeamBranch);
      }

      if (oParentSite.Children != null && oParentSite.Children.size() > 0)
      {
         blnHasChildren = true;
         intLevel = intLevel - 1;
         if (intLevel != 0)
         {
            for (cSite oSite : oParentSite.Children)
            {
               this.mBackgroundTask_RecursiveLoadChildren(oContext, oSite, lstTeamBranch, intLevel);
            }
         }
      }

      return blnHasChildren;
   }

   /**
    * Collects up to intLevel levels below oParentSite, adding each parent's children as a block
    * before descending. Example: R with children A and B, where A has A1, and intLevel 2 gives [A,
    * B, A1]. The site itself is not included, and a negative intLevel collects the whole subtree.
    */
   private void mSiteTreeToFlatArray_Recursive(cSite oParentSite, ArrayList<cSite> lstReturn, int intLevel)
   {
      if (intLevel == 0)
         return;

      if (oParentSite == null)
         return;

      if (oParentSite.Children != null)
      {
         if (oParentSite.Children.size() > 0)
         {
            lstReturn.addAll(oParentSite.Children);
            intLevel = intLevel - 1;
            if (intLevel != 0)
            {
               for (cSite oSite : oParentSite.Children)
               {
                  this.mSiteTreeToFlatArray_Recursive(oSite, lstReturn, intLevel);
               }
            }
         }
      }
   }

   /**
    * Returns true when the site has children and either the site or one of its direct children has
    * IsAuditable set. Returns false for a null site, level 0, or a site without children even if
    * the site is auditable. With a negative level only the site itself is checked.
    */
   public Boolean mFindIsChildAuditable(cSite oParentSite, int intLevel)
   {
      if (intLevel == 0)
         return false;

      if (oParentSite == null)
         return false;

      if (oParentSite.Children != null)
      {
         if (oParentSite.Children.size() > 0)
         {
            if (oParentSite.IsAuditable)
            {
               return true;
            }
            if (intLevel >= 0)
            {
               for (cSite oSite : oParentSite.Children)
               {
                  if (oSite.IsAuditable)
                  {
                     return true;
                  }
                  this.mFindIsChildAuditable(oSite, intLevel - 1);
               }
            }
         }
         else
            return false;
      }
      else
         return false;
      return false;
   }


   /**
    * Queries active locations owned by any team in the branch whose parent is one of
    * lstParentSites, ordered by inno_order, and appends each row to its parent's Children. It
    * never clears Children, so callers clear first when reloading. Lists of more than 900 parents
    * are split into batches through recursion. Exceptions are logged and give false instead of
    * being thrown.
    */
   private boolean mBackgroundTask_LoadChildren(Context oContext, List<cSite> lstParentSites, ArrayList<cTeam> lstTeamBranch) throws Exception
   {
      // NOTE: DO NOT LOAD TEAM STATUSES IN THIS METHOD
      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      Cursor oCursor = null;

      // Load the team branch if it has not been specified
      if (lstTeamBranch == null)
      {
         lstTeamBranch = cTeamItem.getTeamBranch(oContext, this.moSelectedTeamId, this.TeamTypes, null);
      }

      // Check query size to execute in batches
      int intQuerySize = 900;
      // Batching trace: 2000 parents give offsets 0, 900 and 1800 with sizes 900, 900 and 200, and
      // the size of 200 ends the loop. With 1800 parents, the third pass computes 0 and breaks. A
      // failed batch stops the loop and returns false, leaving earlier batches' children attached.
      if (lstParentSites != null && lstParentSites.size() > intQuerySize)
      {
         int intBatchNumber = 0;
         int intRemaining = intQuerySize;
         int intOffset;

         while (intRemaining == intQuerySize)
         {
            intOffset = (intBatchNumber * intQuerySize);
            intRemaining = Math.min(intQuerySize, lstParentSites.size() - intOffset);

            if (intRemaining == 0)
               break;

            // Process the batch
            if (!this.mBackgroundTask_LoadChildren(oContext, lstParentSites.subList(intOffset, intOffset + intRemaining), lstTeamBranch))
            {
               return false;
            }

            intBatchNumber++;
         }

         return true;
      }
      else
      {
         // A missing team branch or parent list counts as nothing to load, not as a failure.
         if (lstTeamBranch == null || lstParentSites == null)
            return true;

         try
         {
            int intArgNumber = 0;
            // Argument layout: team ids first, then the active state code, then the parent ids.
            // Example with 3 teams and 2 parents: indexes 0 to 2 hold teams, 3 the state code, and
            // 4 and 5 the parents, for 6 slots in all.
            String[] arrSelectionArgs = new String[lstTeamBranch.size() + 1 + lstParentSites.size()];
            StringBuilder sbSelection = new StringBuilder();

            sbSelection.append("ownerid").append(" IN (");
            for (int intIndex = 0; intIndex < lstTeamBranch.size(); intIndex++)
            {
               if (intIndex == 0)
               {
                  sbSelection.append("?");
               }
               else
                  sbSelection.append(", ?");
               arrSelectionArgs[intIndex] = lstTeamBranch.get(intIndex).getTeamid().toString();
               // Ends at the last team index, so the increment below moves onto the state code
               // slot.
               intArgNumber = intIndex;
            }
            sbSelection.append(") AND ").append("statecode").append("=?");
            intArgNumber++;
            arrSelectionArgs[intArgNumber] = cLocation.eStatecodeEnumerator.ACTIVE.getEnumIdAsString();
            intArgNumber++;

            // Add the parent ids
            sbSelection.append(" AND ").append("inno_parent").append(" IN (");
            for (int intIndex = 0; intIndex < lstParentSites.size(); intIndex++)
            {
               if (intIndex == 0)
               {
                  sbSelection.append("?");
               }
               else
                  sbSelection.append(", ?");
               arrSelectionArgs[intArgNumber] = lstParentSites.get(intIndex).getLocationid().toString();
               intArgNumber++;
            }
            sbSelection.append(")");

            // Load the child sites of the parent sites
            oCursor = cDatabaseManager.getInstance().query("inno_location",
                    null,
                    sbSelection.toString(),
                    arrSelectionArgs, "inno_order", oContext);

            if (oCursor != null)
            {
               if (oCursor.getCount() != 0)
               {
                  if (this.mblnShouldQuit)
                     return false;

                  oCursor.moveToFirst();
                  while (!oCursor.isAfterLast())
                  {
                     // Add each child site to its parent
                     cSite oSite = new cSite(oCursor);
                     // Each row is matched to its parent by id with a linear scan over the current
                     // batch.
                     for (cSite oParentSite : lstParentSites)
                     {
                        if (oParentSite.getLocationid().equals(oSite.Parent))
                        {
                           oParentSite.Children.add(oSite);
                           break;
                        }
                     }

                     oCursor.moveToNext();

                     if (this.mblnShouldQuit)
                        return false;
                  }

                  oCursor.close();
               }
            }
         }
         catch (Exception e)
         {
            cApplicationData.LogExceptionInGoogleAnalytics("cSitesListAdapter", "LoadChildren", oContext, e);
            return false;
         }
         finally
         {
            if (oCursor != null)
            {
               oCursor.close();
            }
         }
      }

      return true;
   }

   /**
    * Builds the ancestor chain topmost first, ending with the location itself. Example: L whose
    * parent is P, whose parent R has an empty parent, gives [R, P, L]. Climbing stops at a null or
    * empty parent, or when a parent cannot be loaded; a null id or an unloadable location gives an
    * empty list.
    */
   private ArrayList<cLocation> mGetSiteBranch(Context oContext, UUID oSelectedLocationId) throws Exception
   {
      ArrayList<cLocation> lstSites = new ArrayList<>();

      if (oSelectedLocationId == null)
         return lstSites;

      cLocation oSelectedLocation = cLocation.Load(oSelectedLocationId, oContext);

      if (oSelectedLocation == null)
         return lstSites;

      lstSites.add(oSelectedLocation);

      // Load all the parents
      while (oSelectedLocation != null)
      {
         if (oSelectedLocation.Parent == null || oSelectedLocation.Parent.equals(aDatabaseTable.kEMPTY_UUID))
            break;

         oSelectedLocation = cLocation.Load(oSelectedLocation.Parent, oContext);
         if (oSelectedLocation != null)
         {
            lstSites.add(0, oSelectedLocation);
         }
      }

      return lstSites;
   }

   /**
    * Clears LocationTeamStatus on every listed site, then attaches the selected team's active
    * status rows for those locations. Batches of 900 work as in mBackgroundTask_LoadChildren. Rows
    * are ordered by descendant overdue date, and the duplicate check compares each row only with
    * the previous one.
    */
   private boolean mBackgroundTask_LoadTeamStatus(Context oContext, List<cSite> lstFlatList) throws Exception
   {
      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      // Check query size to execute in batches
      int intQuerySize = 900;
      if (lstFlatList.size() > intQuerySize)
      {
         int intBatchNumber = 0;
         int intRemaining = intQuerySize;
         int intOffset;

         while (intRemaining == intQuerySize)
         {
            intOffset = (intBatchNumber * intQuerySize);
            intRemaining = Math.min(intQuerySize, lstFlatList.size() - intOffset);

            if (intRemaining == 0)
               break;

            // Process the batch
            if (!this.mBackgroundTask_LoadTeamStatus(oContext, lstFlatList.subList(intOffset, intOffset + intRemaining)))
            {
               return false;
            }

            intBatchNumber++;
         }

         return true;
      }
      else
      {
         Cursor oCursor = null;
         cLocationteamstatus oTeamStatus;
         UUID oLocationIdBeingChecked = null;

         try
         {
            int intArgNumber = 0;

            StringBuilder sbSelection = new StringBuilder();
            // Two fixed slots, for the team id and the state code, come before the location ids.
            String[] arrSelectionArgs = new String[lstFlatList.size() + 2];

            sbSelection.append("ownerid").append("=?");
            arrSelectionArgs[intArgNumber] = this.moSelectedTeamId.toString();
            intArgNumber++;

            sbSelection.append(" AND ").append("statecode").append("=?");
            arrSelectionArgs[intArgNumber] = cLocation.eStatecodeEnumerator.ACTIVE.getEnumIdAsString();
            intArgNumber++;

            // Check if the locations are owned by this team
            sbSelection.append(" AND ").append("inno_locationteamstatus_locationid").append(" IN (");
            for (int intIndex = 0; intIndex < lstFlatList.size(); intIndex++)
            {
               // Reset first, so a site with no status row shows no stale colours.
               lstFlatList.get(intIndex).LocationTeamStatus = null;

               if (intIndex == 0)
               {
                  sbSelection.append("?");
               }
               else
                  sbSelection.append(", ?");

               arrSelectionArgs[intArgNumber] = lstFlatList.get(intIndex).getLocationid().toString();
               intArgNumber++;
            }
            sbSelection.append(")");

            oCursor = cDatabaseManager.getInstance().query("inno_locationteamstatus",
                    null, sbSelection.toString(), arrSelectionArgs, "inno_descendantoverduedate", oContext);

            if (oCursor != null)
            {
               if (oCursor.getCount() != 0)
               {
                  if (this.mblnShouldQuit)
                     return false;

                  oLocationIdBeingChecked = aDatabaseTable.kEMPTY_UUID;
                  oCursor.moveToFirst();
                  while (!oCursor.isAfterLast())
                  {
                     oTeamStatus = new cLocationteamstatus(oCursor);

                     // Skip consecutive records for the same location
                     if (!oLocationIdBeingChecked.equals(oTeamStatus.Locationteamstatus_locationid))
                     {
                        for (cSite oSite : lstFlatList)
                        {
                           if (oSite.getLocationid().equals(oTeamStatus.Locationteamstatus_locationid))
                           {
                              oSite.LocationTeamStatus = oTeamStatus;
                              break;
                           }
                        }
                     }

                     oLocationIdBeingChecked = oTeamStatus.Locationteamstatus_locationid;

                     if (this.mblnShouldQuit)
                        return false;

                     oCursor.moveToNext();
                  }

                  oCursor.close();
               }
            }
         }
         catch (Throwable e)
         {
            throw e;
         }
         finally
         {
            if (oCursor != null)
            {
               oCursor.close();
            }
         }
      }

      return true;
   }

   /**
    * Sets the own-site and descendant helpdesk flags for one task type across the listed sites.
    * The named query receives the team id, then the configured SLA threshold for cases or the text
    * "SA" for service tasks, then internal paths each followed by %. When roots are loaded, the
    * root paths are used instead of the listed sites' paths. Each returned location is loaded, and
    * listed sites it is a child of get the descendant flag, while the matching site gets the own
    * flag.
    */
   private boolean mBackgroundTask_CheckHasActiveHelpDeskTasks(Context oContext, List<cSite> lstFlatList, cTaskItem.eTaskTypeEnumerator enumTaskType) throws Exception
   {
      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      // Check query size to execute in batches
      int intQuerySize = 900;
      if (lstFlatList.size() > intQuerySize)
      {
         int intBatchNumber = 0;
         int intRemaining = intQuerySize;
         int intOffset;

         while (intRemaining == intQuerySize)
         {
            intOffset = (intBatchNumber * intQuerySize);
            intRemaining = Math.min(intQuerySize, lstFlatList.size() - intOffset);

            if (intRemaining == 0)
               break;

            // Process the batch
            if (!this.mBackgroundTask_CheckHasActiveHelpDeskTasks(oContext, lstFlatList.subList(intOffset, intOffset + intRemaining), enumTaskType))
            {
               return false;
            }

            intBatchNumber++;
         }

         return true;
      }
      else
      {
         Cursor oCursor = null;
         cSite oSite = null;
         UUID oLocationIdBeingChecked = null;

         try
         {
            int intArgNumber = 1;

            boolean blnUseRootNode = false;

            // Sized for the listed sites, then resized to the roots when any are loaded; the two
            // fixed slots hold the team id and the task-type argument.
            String[] arrSelectionArgs = new String[lstFlatList.size() + 2];

            if (this.mlstRootSites != null && this.mlstRootSites.size() > 0)
            {
               arrSelectionArgs = new String[this.mlstRootSites.size() + 2];
               blnUseRootNode = true;
            }

            arrSelectionArgs[0] = this.moSelectedTeamId.toString();

            if (enumTaskType == cTaskItem.eTaskTypeEnumerator.CASE)
            {
               arrSelectionArgs[intArgNumber] = String.valueOf(cSettingsItem.getSlaThreshold(oContext));
            }
            else
               arrSelectionArgs[intArgNumber] = "SA";

            intArgNumber++;

            for (int intIndex = 0; intIndex < lstFlatList.size(); intIndex++)
            {
               // Only this task type's own-site flag is reset here.
               if (enumTaskType == cTaskItem.eTaskTypeEnumerator.CASE)
               {
                  lstFlatList.get(intIndex).HasActiveHelpDeskCases = false;
               }

               if (enumTaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
               {
                  lstFlatList.get(intIndex).HasActiveHelpDeskSA = false;
               }


               if (!blnUseRootNode)
               {
                  arrSelectionArgs[intArgNumber] = lstFlatList.get(intIndex).Internalpath + "%";
                  intArgNumber++;
               }
            }

            if (blnUseRootNode)
            {
               for (int intIndex = 0; intIndex < this.mlstRootSites.size(); intIndex++)
               {
                  arrSelectionArgs[intArgNumber] = this.mlstRootSites.get(intIndex).Internalpath + "%";
                  intArgNumber++;
               }
            }

            // No selection text is passed for this named query; only the ordered arguments are.
            oCursor = cDatabaseManager.getInstance().query("helpdesk_task_for_locations", null, null, arrSelectionArgs, null, oContext);

            if (oCursor != null)
            {
               if (oCursor.getCount() != 0)
               {
                  if (this.mblnShouldQuit)
                     return false;

                  oLocationIdBeingChecked = aDatabaseTable.kEMPTY_UUID;
                  oCursor.moveToFirst();
                  while (!oCursor.isAfterLast())
                  {
                     UUID oLocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndex("inno_location")));

                     if (enumTaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
                     {
                        oLocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndex("inno_location")));
                     }

                     // Consecutive rows for the same location are handled once.
                     if (!oLocationIdBeingChecked.equals(oLocationId))
                     {
                        // Load the site to flag the branch sites it is a child of
                        oSite = cSite.Load(oLocationId, oContext);

                        // mGetFlatSitesArray lists parents before their children, so the break at
                        // the location itself happens after its ancestors earlier in this list
                        // have been checked.
                        for (cSite oBranchSite : lstFlatList)
                        {
                           if (cSite.isChild(oSite, oBranchSite))
                           {
                              if (enumTaskType == cTaskItem.eTaskTypeEnumerator.CASE)
                              {
                                 oBranchSite.ChildrenHaveActiveHelpDeskCases = true;
                              }
                              else if (enumTaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
                              {
                                 oBranchSite.ChildrenHaveActiveHelpDeskSA = true;
                              }
                           }

                           if (oBranchSite.getLocationid().equals(oLocationId))
                           {
                              if (enumTaskType == cTaskItem.eTaskTypeEnumerator.CASE)
                              {
                                 oBranchSite.HasActiveHelpDeskCases = true;
                              }

                              if (enumTaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
                              {
                                 oBranchSite.HasActiveHelpDeskSA = true;
                              }

                              break;
                           }
                        }
                     }

                     oLocationIdBeingChecked = oLocationId;

                     if (this.mblnShouldQuit)
                        return false;

                     oCursor.moveToNext();
                  }

                  oCursor.close();
               }
            }
         }
         catch (Throwable e)
         {
            throw e;
         }
         finally
         {
            if (oCursor != null)
            {
               oCursor.close();
            }
         }
      }

      return true;
   }

   /**
    * Clears Tag on every listed site, then attaches the first active location tag for each
    * location. Rows are ordered by location, so duplicates are adjacent and skipped. Unlike the
    * other passes, it needs no team and checks mblnShouldQuit only once rows are being read.
    */
   private boolean mBackgroundTask_TagLookup(Context oContext, List<cSite> lstFlatList) throws Exception
   {
      // Check query size to execute in batches
      int intQuerySize = 900;
      if (lstFlatList.size() > intQuerySize)
      {
         int intBatchNumber = 0;
         int intRemaining = intQuerySize;
         int intOffset;

         while (intRemaining == intQuerySize)
         {
            intOffset = (intBatchNumber * intQuerySize);
            intRemaining = Math.min(intQuerySize, lstFlatList.size() - intOffset);

            if (intRemaining == 0)
               break;

            // Process the batch
            if (!this.mBackgroundTask_TagLookup(oContext, lstFlatList.subList(intOffset, intOffset + intRemaining)))
            {
               return false;
            }

            intBatchNumber++;
         }

         return true;
      }
      else
      {
         Cursor oCursor = null;
         UUID oLocationIdBeingChecked = null;

         try
         {
            // Starts at 2 because the active status code and the location-tag type fill slots 0
            // and 1.
            int intArgNumber = 2;
            StringBuilder sbSelection = new StringBuilder();
            String[] arrSelectionArgs = new String[lstFlatList.size() + 2];

            sbSelection.append("statuscode").append("=?");
            arrSelectionArgs[0] = cTag.eStatuscodeEnumerator.ACTIVE.getEnumIdAsString();
            sbSelection.append(" AND ").append("inno_status").append("=?");
            arrSelectionArgs[1] = cTag.eStatusEnumerator.LOCATIONTAG.getEnumIdAsString();
            sbSelection.append(" AND ").append("inno_location").append(" IN (");
            for (int intIndex = 0; intIndex < lstFlatList.size(); intIndex++)
            {
               lstFlatList.get(intIndex).Tag = null;

               if (intIndex == 0)
               {
                  sbSelection.append("?");
               }
               else
                  sbSelection.append(", ?");
               arrSelectionArgs[intArgNumber] = lstFlatList.get(intIndex).getLocationid().toString();
               intArgNumber++;
            }
            sbSelection.append(")");

            oCursor = cDatabaseManager.getInstance().query("inno_tag", null, sbSelection.toString(), arrSelectionArgs, "inno_location", oContext);

            if (oCursor != null)
            {
               if (oCursor.getCount() != 0)
               {
                  if (this.mblnShouldQuit)
                     return false;

                  oLocationIdBeingChecked = aDatabaseTable.kEMPTY_UUID;
                  oCursor.moveToFirst();
                  while (!oCursor.isAfterLast())
                  {
                     UUID oLocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndex("inno_location")));

                     if (!oLocationIdBeingChecked.equals(oLocationId))
                     {
                        for (cSite oSite : lstFlatList)
                        {
                           if (oSite.getLocationid().equals(oLocationId))
                           {
                              oSite.Tag = new cTag(oCursor);
                              break;
                           }
                        }
                     }

                     oLocationIdBeingChecked = oLocationId;

                     if (this.mblnShouldQuit)
                        return false;

                     oCursor.moveToNext();
                  }

                  oCursor.close();
               }
            }
         }
         catch (Throwable e)
         {
            throw e;
         }
         finally
         {
            if (oCursor != null)
            {
               oCursor.close();
            }
         }
      }

      return true;
   }

   /**
    * Flags listed sites that have active, non-temporary question set results in the current audit
    * session. When that session is not saved, it returns true and leaves the flags as they were.
    * Rows are ordered by location id, so each location is flagged once.
    */
   private boolean mBackgroundTask_CheckForQuestionResults(Context oContext, List<cSite> lstFlatList) throws Exception
   {
      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      if (!cApplicationData.sharedApplicationData(oContext).getCurrentAuditSession(oContext).isSaved())
         return true;

      // Check query size to execute in batches
      int intQuerySize = 900;
      if (lstFlatList.size() > intQuerySize)
      {
         int intBatchNumber = 0;
         int intRemaining = intQuerySize;
         int intOffset;

         while (intRemaining == intQuerySize)
         {
            intOffset = (intBatchNumber * intQuerySize);
            intRemaining = Math.min(intQuerySize, lstFlatList.size() - intOffset);

            if (intRemaining == 0)
               break;

            // Process the batch
            if (!this.mBackgroundTask_CheckForQuestionResults(oContext, lstFlatList.subList(intOffset, intOffset + intRemaining)))
            {
               return false;
            }

            intBatchNumber++;
         }

         return true;
      }
      else
      {
         Cursor oCursor = null;
         UUID oLocationIdBeingChecked = null;

         try
         {
            int intArgNumber = 0;
            StringBuilder sbSelection = new StringBuilder();
            // One slot per location plus the session id, which goes last.
            String[] arrSelectionArgs = new String[lstFlatList.size() + 1];

            sbSelection.append("inno_questionsetresult_locationid").append(" IN (");
            for (int intIndex = 0; intIndex < lstFlatList.size(); intIndex++)
            {
               lstFlatList.get(intIndex).HasQuestionResults = false;

               if (intIndex == 0)
               {
                  sbSelection.append("?");
               }
               else
                  sbSelection.append(", ?");
               arrSelectionArgs[intIndex] = lstFlatList.get(intIndex).getLocationid().toString();
               intArgNumber = intIndex;
            }
            sbSelection.append(")");

            sbSelection.append(" AND ");

            // Checked again after the flags were reset, so an unsaved session at this point leaves
            // every site in the batch unflagged.
            if (!cApplicationData.sharedApplicationData(oContext).getCurrentAuditSession(oContext).isSaved())
               return true;

            sbSelection.append("inno_questionsetresult_auditsessionid").append("=?");
            sbSelection.append(" AND istemp = 0");
            // The state code is written into the selection text rather than bound, so the
            // arguments stay one per location plus the session id.
            sbSelection.append(" AND statecode = ").append(cQuestionsetresult.eStatecodeEnumerator.ACTIVE.getEnumIdAsString());
            arrSelectionArgs[intArgNumber + 1] = cApplicationData.sharedApplicationData(oContext).getCurrentAuditSession(oContext).getAuditsessionid().toString();


            oCursor = cDatabaseManager.getInstance().query("inno_questionsetresult", new String[]{"inno_questionsetresult_locationid"}, sbSelection.toString(), arrSelectionArgs, "inno_questionsetresult_locationid", oContext);

            if (oCursor != null)
            {
               if (oCursor.getCount() != 0)
               {
                  if (this.mblnShouldQuit)
                     return false;

                  oLocationIdBeingChecked = aDatabaseTable.kEMPTY_UUID;
                  oCursor.moveToFirst();
                  while (!oCursor.isAfterLast())
                  {
                     // We are only interested in one field, so no need to load every field into the object
                     UUID oLocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndex("inno_questionsetresult_locationid")));

                     if (!oLocationIdBeingChecked.equals(oLocationId))
                     {
                        for (cSite oSite : lstFlatList)
                        {
                           if (oSite.getLocationid().equals(oLocationId))
                           {
                              oSite.HasQuestionResults = true;
                              break;
                           }
                        }
                     }

                     oLocationIdBeingChecked = oLocationId;

                     if (this.mblnShouldQuit)
                        return false;

                     oCursor.moveToNext();
                  }

                  oCursor.close();
               }
            }
         }
         catch (Throwable e)
         {
            throw e;
         }
         finally
         {
            if (oCursor != null)
            {
               oCursor.close();
            }
         }
      }

      return true;
   }

   /**
    * Sets IsAuditable for listed sites that have at least one audit location schedule for the
    * selected team, using a named query that takes the team id followed by the location ids.
    * Returns true without touching the flags when audits are not allowed, so earlier values
    * remain.
    */
   private boolean mBackgroundTask_CheckIsAuditable(Context oContext, List<cSite> lstFlatList) throws Exception
   {
      if (!cApplicationData.sharedApplicationData(oContext).getIsAuditAllowed())
         return true;

      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      // Check query size to execute in batches
      int intQuerySize = 900;
      if (lstFlatList.size() > intQuerySize)
      {
         int intBatchNumber = 0;
         int intRemaining = intQuerySize;
         int intOffset;

         while (intRemaining == intQuerySize)
         {
            intOffset = (intBatchNumber * intQuerySize);
            intRemaining = Math.min(intQuerySize, lstFlatList.size() - intOffset);

            if (intRemaining == 0)
               break;

            // Process the batch
            if (!this.mBackgroundTask_CheckIsAuditable(oContext, lstFlatList.subList(intOffset, intOffset + intRemaining)))
            {
               return false;
            }

            intBatchNumber++;
         }

         return true;
      }
      else
      {
         Cursor oCursor = null;
         UUID oLocationIdBeingChecked = null;

         try
         {
            String[] arrSelectionArgs = new String[lstFlatList.size() + 1];
            int intArgNumber = 0;

            arrSelectionArgs[intArgNumber] = this.moSelectedTeamId.toString();
            intArgNumber++;

            for (int intIndex = 0; intIndex < lstFlatList.size(); intIndex++)
            {
               lstFlatList.get(intIndex).IsAuditable = false;

               arrSelectionArgs[intArgNumber] = lstFlatList.get(intIndex).getLocationid().toString();
               intArgNumber++;
            }

            // Load all Locations that have Audit Location Schedules
            oCursor = cDatabaseManager.getInstance().query("query_site_tree_audit_schedules_by_location", null, null, arrSelectionArgs, null, oContext);


            if (oCursor != null)
            {
               if (oCursor.getCount() != 0)
               {
                  if (this.mblnShouldQuit)
                     return false;

                  oLocationIdBeingChecked = aDatabaseTable.kEMPTY_UUID;
                  oCursor.moveToFirst();

                  // Column indexes are looked up once before the loop; rows with a count of zero
                  // neither flag a site nor update the duplicate tracker.
                  int intLocationIdColumn = oCursor.getColumnIndex("inno_auditlocationschedule_locationid");
                  int intCountColumn = oCursor.getColumnIndex("COUNT_OF_ALS");

                  while (!oCursor.isAfterLast())
                  {
                     int intCount = oCursor.getInt(intCountColumn);

                     if (intCount > 0)
                     {
                        UUID oLocationId = UUID.fromString(oCursor.getString(intLocationIdColumn));

                        if (!oLocationIdBeingChecked.equals(oLocationId))
                        {
                           for (cSite oSite : lstFlatList)
                           {
                              if (oSite.getLocationid().equals(oLocationId))
                              {
                                 oSite.IsAuditable = true;
                                 break;
                              }
                           }
                        }

                        oLocationIdBeingChecked = oLocationId;
                     }

                     if (this.mblnShouldQuit)
                        return false;

                     oCursor.moveToNext();
                  }

                  oCursor.close();
               }
            }
         }
         catch (Throwable e)
         {
            throw e;
         }
         finally
         {
            if (oCursor != null)
            {
               oCursor.close();
            }
         }
      }
      return true;
   }


   /**
    * Resets the adhoc list before the checks, so an empty team or a stop signal leaves it null and
    * getAdhocCount at 0.
    */
   private boolean mBackgroundTask_CheckHasAdhoc(Context oContext, ArrayList<cTeam> lstTeamBranch) throws Exception
   {
      mlstAdhocQuestionSets = null;

      if (cApplicationData.IsEmptyUUID(this.moSelectedTeamId))
         return false;

      if (this.mblnShouldQuit)
         return false;

      this.mlstAdhocQuestionSets = cQuestionSetItem.getAdhocQuestionsetsForTeam(oContext, this.moSelectedTeamId, this.TeamTypes, lstTeamBranch);

      return true;
   }

   /**
    * Depth first, each parent before its children. Example: roots A (with children B and C) and D
    * give [A, B, C, D]. Recursion depth equals tree depth.
    */
   private void mGetFlatSitesArray(ArrayList<cSite> lstSourceList, ArrayList<cSite> lstResultList)
   {
      for (cSite oSite : lstSourceList)
      {
         lstResultList.add(oSite);

         if (oSite.Children.size() > 0)
         {
            this.mGetFlatSitesArray(oSite.Children, lstResultList);
         }
      }
   }

   /**
    * Runs on the UI thread from onPostExecute; the callback is cleared after it runs, so it fires
    * once per request, and blnSuccess is not read.
    */
   private void mBackgroundTaskResult(boolean blnSuccess)
   {
      this.notifyDataSetChanged();
      if (this.moLoadedAndSelectedCallback != null)
      {
         this.moLoadedAndSelectedCallback.run();
         this.moLoadedAndSelectedCallback = null;
      }
   }

   /**
    * Matches the single list_audithome layout inflated in getView.
    */
   @Override
   public int getViewTypeCount()
   {
      return 1;
   }

   @Override
   public int getItemViewType(int intPosition)
   {
      return kVIEW_TYPE_LOCATION;
   }


   /**
    * Child views of one list_audithome row, cached on the row's tag. Most icons are TextViews
    * showing font glyphs; only the status dot is an ImageView, tinted in getView.
    */
   private class ViewHolder
   {
      public TextView lblTitle;
      public TextView imgDisclosure;
      public TextView imgCase;
      public TextView imgSa;
      public TextView imgHasChildLocWithRjob;
      public TextView imgHasChildLocWithPjob;
      public TextView imgLocationNotes;
      public TextView imgLocationGeoCoords;
      public ImageView imgLocationSAStatus;
   }
}
