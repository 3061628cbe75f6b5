/*
 * Shows a dialog that lets the user pick a team for the current audit session, either from a list
 * row or through the back key. On display, a background loader builds `moTeamListAdapter` from the
 * to-do team list, optionally with an "all teams" row first. The loader then either auto-selects
 * the only real team and closes, or attaches the adapter and starts a chain of count tasks: tasks,
 * then audits, then sample audits. Each count task writes into the shared `cTeamItem` objects and
 * refreshes the list. A selection is stored on the audit session and reported to the host activity
 * only if it implements `iTeamSelectionListener`. Several lifecycle callbacks cancel whichever
 * count task is stored.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cTeamItemArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * Implements `OnItemClickListener` so that taps on the team list go straight to `onItemClick`,
 * which records the choice and closes the dialog.
 */
public class cTeamSelectionDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    /**
     * Callback contract for the host activity. Every call site checks `getActivity() instanceof
     * iTeamSelectionListener`, so a host without it still gets the session updated but receives no
     * notification.
     */
    public interface iTeamSelectionListener
    {
        /**
         * Receives the chosen `cTeamItem`, which may be the synthetic "all teams" row. From
         * `onItemClick` it may also be null, because a null item is passed through unchanged.
         */
        void OnTeamSelected(cTeam oSelectedTeam);

        /**
         * Called only from the back key when selection is not mandatory, just before the dialog
         * dismisses itself.
         */
        void OnTeamSelectionCancelled();
    }

    /**
     * Argument key for whether the loader prepends the "all teams" row; read in `onCreateView` and
     * again in `Refresh`.
     */
    public static final String kTeamFilter_ShowAllTeams = "showAllTeams";
    /**
     * Argument key for whether the back key may cancel; when set, back forces a selection instead.
     */
    public static final String kSELECTION_MANDATORY = "mandatory";
    /**
     * Read on the loader's background thread, so it must be set from the arguments before the
     * loader starts in `onViewCreated`.
     */
    private boolean mblnShowAllTeams;
    /**
     * Read only in the back-key handler; it is set from the arguments in `onCreateView` and not
     * re-read by `Refresh`.
     */
    private boolean mblnSelectionMandatory;

    private static final String kTAG = "cTeamSelect";

    /**
     * Stores both flags in the fragment arguments, so they survive fragment recreation and are
     * read back in `onCreateView`.
     */
    public static cTeamSelectionDialogFragment newInstance(boolean blnShowAllTeams, boolean blnSelectionMandatory)
    {
        cTeamSelectionDialogFragment frag = new cTeamSelectionDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(kTeamFilter_ShowAllTeams, blnShowAllTeams);
        args.putBoolean(kSELECTION_MANDATORY, blnSelectionMandatory);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Returns a plain `Dialog` whose only change is the back-key handling, so that a mandatory
        // selection cannot be backed out of.
        return new Dialog(getActivity(), getTheme())
        {
            @Override
            public void onBackPressed()
            {
                try
                {
                    // When the selection is mandatory and the adapter is still null or empty (the
                    // loader has not finished), neither branch runs. The back press is swallowed
                    // and the dialog stays open.
                    if(!mblnSelectionMandatory)
                    {
                        // user has pressed cancel - sort this out in the parent activities
                        if(getActivity() instanceof iTeamSelectionListener)
                        {
                            ((iTeamSelectionListener) getActivity()).OnTeamSelectionCancelled();
                        }
                        this.dismiss();
                    }
                    else if(moTeamListAdapter != null && moTeamListAdapter.getCount() > 0)
                    {
                        // no option but to select something
                        // Get the current selection
                        int intSelectedItemIndex = moTeamListAdapter.getSelection();
                        // The back key commits the highlighted row, which is either the one the
                        // loader preselected or the last row tapped.
                        cTeamItem oSelectedTeam;
                        // `getSelection` is -1 when the loader found no match for the session's
                        // team. In that case item 0 is used, which is the "all teams" row whenever
                        // `mblnShowAllTeams` was set.
                        if(intSelectedItemIndex >= 0)
                        {
                            oSelectedTeam = moTeamListAdapter.getItem(intSelectedItemIndex);
                        }
                        else
                        {
                            // default to first - just have to select something
                            oSelectedTeam = moTeamListAdapter.getItem(0);
                        }

                        // The session is read fresh here so the comparison below uses the team it
                        // currently holds.
                        cAuditSessionWrapper oAuditSessionWrapper = cApplicationData
                                .sharedApplicationData(getContext().getApplicationContext()).getCurrentAuditSession(getContext());

                        // For "all teams", the session is cleared and the host notified only if a
                        // team is currently set. If the session is already empty, the dialog just
                        // closes without a callback.
                        if(oSelectedTeam.IsAllTeams)
                        {
                            if(!cApplicationData.IsEmptyUUID(oAuditSessionWrapper.getSelectedTeamId()))
                            {
                                oAuditSessionWrapper.setSelectedTeam(null);
                                if(getActivity() instanceof iTeamSelectionListener)
                                {
                                    ((iTeamSelectionListener) getActivity()).OnTeamSelected(oSelectedTeam);
                                }
                            }
                        }
                        else if(cApplicationData.IsEmptyUUID(oAuditSessionWrapper.getSelectedTeamId())
                                || !oAuditSessionWrapper.getSelectedTeamId().equals(oSelectedTeam.getTeamid()))
                        {
                            // A real team is stored and reported only when it differs from the
                            // session's team. For example, if the session already holds team X and
                            // X is highlighted, back simply dismisses.
                            oAuditSessionWrapper.setSelectedTeam(oSelectedTeam);
                            if(getActivity() instanceof iTeamSelectionListener)
                            {
                                ((iTeamSelectionListener) getActivity()).OnTeamSelected(oSelectedTeam);
                            }
                        }

                        // Closes only on the mandatory path after a row was resolved; the
                        // empty-adapter case never reaches this.
                        this.dismiss();
                    }
                }
                catch (Exception ex)
                {
                    // Any failure is logged and the dialog stays open, because `dismiss` was not
                    // reached.
                    cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onCreateView", getContext(), ex);
                }
            }
        };
    }

    /**
     * Title view, looked up in `onCreateView`.
     */
    private TextView mtxtTitle;
    /**
     * Team list. The adapter is attached only in the loader's `onPostExecute`, so rows cannot be
     * tapped before the adapter exists.
     */
    private ListView mlstTeams;

    private ImageButton mbtnBack;
    /**
     * Built on the loader's background thread and then shared by the back key, `onItemClick` and
     * all three count tasks. It stays null until the first load completes, and each `Refresh`
     * replaces it.
     */
    cTeamItemArrayAdapter moTeamListAdapter = null;

    private int mintSelectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // Removes the dialog's title bar. This is done first in `onCreateView` because window
            // features must be requested before the dialog's content is set.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Inflated without attaching; the `DialogFragment` places the returned view into the
            // dialog itself.
            View view = inflater.inflate(R.layout.dialogfragment_teamselection, container, false);

            mtxtTitle = view.findViewById(R.id.teamselector_title);
            mlstTeams = view.findViewById(R.id.teamselector_list);

            TextView txtHeading_JobCount = view.findViewById(R.id.teamselector_list_taskcount);
            // Newer web-service versions relabel the first count column with the jobs heading;
            // otherwise the layout's own text remains.
            if(cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getContext()))
            {
                txtHeading_JobCount.setText(R.string.team_selection_list_heading_jobs);
            }

            TextView txtHeading_AuditCount = view.findViewById(R.id.teamselector_list_auditcount);

            TextView txtHeading_SampleAuditCount = view.findViewById(R.id.teamselector_list_sampleauditcount);
            TextView txtHeading_SampleAuditCount_Hint = view.findViewById(R.id.teamselector_list_sampleauditcount_hint);

            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getContext());

            // The jobs column is hidden unless help desk is allowed, so the headings match the
            // counts that the task loaders fill in.
            txtHeading_JobCount.setVisibility(View.GONE);
            if(oApplicationData.getIsHelpDeskAllowed())
            {
                txtHeading_JobCount.setVisibility(View.VISIBLE);
            }

            // All three audit-related headings share the audit permission and are shown or hidden
            // together.
            txtHeading_AuditCount.setVisibility(TextView.GONE);
            txtHeading_SampleAuditCount.setVisibility(TextView.GONE);
            txtHeading_SampleAuditCount_Hint.setVisibility(TextView.GONE);
            if(oApplicationData.getIsAuditAllowed())
            {
                txtHeading_AuditCount.setVisibility(TextView.VISIBLE);
                txtHeading_SampleAuditCount.setVisibility(TextView.VISIBLE);
                txtHeading_SampleAuditCount_Hint.setVisibility(TextView.VISIBLE);
            }

            // Flags are read here, before `onViewCreated` starts the loader that reads
            // `mblnShowAllTeams`. Missing keys or missing arguments leave both flags false.
            Bundle args = getArguments();
            if (args != null)
            {
                mblnShowAllTeams = args.getBoolean(kTeamFilter_ShowAllTeams, false);
                mblnSelectionMandatory = args.getBoolean(kSELECTION_MANDATORY, false);
            }

            // Taps on the list are handled by `onItemClick` in this fragment.
            mlstTeams.setOnItemClickListener(this);

            return view;
        }
        catch (Exception ex)
        {
            // On failure a blank view is returned, so the dialog still opens without the list
            // instead of crashing.
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onCreateView", getContext(), ex);
            return new View(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            // A fresh task is created on every call, because an `AsyncTask` instance can be
            // executed only once.
            cTeamItemsLoaderAsyncTask oAsyncTask = new cTeamItemsLoaderAsyncTask();
            oAsyncTask.execute();
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getContext(), ex);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // styling of dialog
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling and the other lifecycle callbacks below all stop the count chain the same
        // way. Each running count task is cancelled with interruption and its field cleared, so
        // its `onPostExecute` cannot start the next task. The list loader is not held in a field
        // and so is not cancelled here.
        super.onCancel(dialog);

        try
        {
            if (moTeamStatsLoaderAsyncTask_Tasks != null)
            {
                moTeamStatsLoaderAsyncTask_Tasks.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Tasks = null;

            if (moTeamStatsLoaderAsyncTask_Audits != null)
            {
                moTeamStatsLoaderAsyncTask_Audits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Audits = null;

            if (moTeamStatsLoaderAsyncTask_SampleAudits != null)
            {
                moTeamStatsLoaderAsyncTask_SampleAudits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_SampleAudits = null;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getContext(), ex);
        }
    }

    @Override
    public void onDestroy()
    {
        // Stops the count chain when the fragment is destroyed, so no task touches the adapter or
        // context afterwards.
        super.onDestroy();

        try
        {
            if (moTeamStatsLoaderAsyncTask_Tasks != null)
            {
                moTeamStatsLoaderAsyncTask_Tasks.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Tasks = null;

            if (moTeamStatsLoaderAsyncTask_Audits != null)
            {
                moTeamStatsLoaderAsyncTask_Audits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Audits = null;

            if (moTeamStatsLoaderAsyncTask_SampleAudits != null)
            {
                moTeamStatsLoaderAsyncTask_SampleAudits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_SampleAudits = null;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getContext(), ex);
        }
    }

    @Override
    public void onDetach()
    {
        // Same cancellation on detach; after this `getContext()` is null for any task still
        // running.
        super.onDetach();

        try
        {
            if (moTeamStatsLoaderAsyncTask_Tasks != null)
            {
                moTeamStatsLoaderAsyncTask_Tasks.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Tasks = null;

            if (moTeamStatsLoaderAsyncTask_Audits != null)
            {
                moTeamStatsLoaderAsyncTask_Audits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Audits = null;

            if (moTeamStatsLoaderAsyncTask_SampleAudits != null)
            {
                moTeamStatsLoaderAsyncTask_SampleAudits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_SampleAudits = null;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getContext(), ex);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Dismissal from any path (selection, back, auto-select) also stops the counts.
        super.onDismiss(dialog);

        try
        {
            if (moTeamStatsLoaderAsyncTask_Tasks != null)
            {
                moTeamStatsLoaderAsyncTask_Tasks.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Tasks = null;

            if (moTeamStatsLoaderAsyncTask_Audits != null)
            {
                moTeamStatsLoaderAsyncTask_Audits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Audits = null;

            if (moTeamStatsLoaderAsyncTask_SampleAudits != null)
            {
                moTeamStatsLoaderAsyncTask_SampleAudits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_SampleAudits = null;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getContext(), ex);
        }
    }

    @Override
    public void onLowMemory()
    {
        // Counts are abandoned under memory pressure; the list keeps whatever totals were already
        // filled in.
        super.onLowMemory();

        try
        {
            if (moTeamStatsLoaderAsyncTask_Tasks != null)
            {
                moTeamStatsLoaderAsyncTask_Tasks.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Tasks = null;

            if (moTeamStatsLoaderAsyncTask_Audits != null)
            {
                moTeamStatsLoaderAsyncTask_Audits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Audits = null;

            if (moTeamStatsLoaderAsyncTask_SampleAudits != null)
            {
                moTeamStatsLoaderAsyncTask_SampleAudits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_SampleAudits = null;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getContext(), ex);
        }
    }

    @Override
    public void onPause()
    {
        // Pausing cancels the counts. No callback shown restarts them, so the list keeps partial
        // counts until `Refresh` reloads everything.
        super.onPause();

        try
        {
            if (moTeamStatsLoaderAsyncTask_Tasks != null)
            {
                moTeamStatsLoaderAsyncTask_Tasks.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Tasks = null;

            if (moTeamStatsLoaderAsyncTask_Audits != null)
            {
                moTeamStatsLoaderAsyncTask_Audits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Audits = null;

            if (moTeamStatsLoaderAsyncTask_SampleAudits != null)
            {
                moTeamStatsLoaderAsyncTask_SampleAudits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_SampleAudits = null;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getContext(), ex);
        }
    }

    @Override
    public void onStop()
    {
        // Stopping cancels the counts in the same way as pausing.
        super.onStop();

        try
        {
            if (moTeamStatsLoaderAsyncTask_Tasks != null)
            {
                moTeamStatsLoaderAsyncTask_Tasks.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Tasks = null;

            if (moTeamStatsLoaderAsyncTask_Audits != null)
            {
                moTeamStatsLoaderAsyncTask_Audits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_Audits = null;

            if (moTeamStatsLoaderAsyncTask_SampleAudits != null)
            {
                moTeamStatsLoaderAsyncTask_SampleAudits.cancel(true);
            }
            moTeamStatsLoaderAsyncTask_SampleAudits = null;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getContext(), ex);
        }
    }

    /**
     * Unlike the back key, a tap always writes the session and notifies the host, even when the
     * tapped team is already selected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // Highlights the row so the adapter reflects the choice before the dialog closes.
            moTeamListAdapter.setSelection(position);
            cTeamItem oSelectedTeam = moTeamListAdapter.getItem(position);

            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getContext().getApplicationContext());
            // A null item or the "all teams" row clears the session's team; any other row becomes
            // the session's team.
            if (oSelectedTeam == null || oSelectedTeam.IsAllTeams)
            {
                oApplicationData.getCurrentAuditSession(getContext()).setSelectedTeam(null);
            }
            else
            {
                oApplicationData.getCurrentAuditSession(getContext()).setSelectedTeam(oSelectedTeam);
            }

            // The tapped item is passed on as it is, including null or the "all teams" row.
            if(getActivity() instanceof iTeamSelectionListener)
            {
                ((iTeamSelectionListener) getActivity()).OnTeamSelected(oSelectedTeam);
            }

            // A tap always closes the dialog, whether the selection is mandatory or not.
            this.dismiss();
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onItemClick", getContext(), ex);
        }
    }

    /**
     * Reloads the list and, if the loader succeeds, restarts the count chain. The "all teams" flag
     * is re-read only when its key is present; the mandatory flag is not re-read here.
     */
    public void Refresh()
    {
        try
        {
            Bundle args = getArguments();
            if (args != null)
            {
                if (args.containsKey(kTeamFilter_ShowAllTeams))
                {
                    mblnShowAllTeams = args.getBoolean(kTeamFilter_ShowAllTeams);
                }
            }

            cTeamItemsLoaderAsyncTask oAsyncTask = new cTeamItemsLoaderAsyncTask();
            oAsyncTask.execute();
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "Refresh", getContext(), ex);
        }
    }

    /**
     * Set on the loader's background thread when loading fails, then shown as a toast by
     * `onPostExecute`.
     */
    private String mstrErrorMessage;

    /**
     * Builds the team list and the preselected index off the UI thread, then either auto-selects a
     * single team or shows the list and starts the count chain.
     */
    private class cTeamItemsLoaderAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... Params)
        {
            try
            {
                // Captures the session's current team id, which is used to preselect a row below.
                UUID oCurrentlySelectedTeam = cApplicationData.sharedApplicationData(getContext()).getCurrentAuditSession(getContext()).getSelectedTeamId();

                ArrayList<cTeamItem> oAllTeams = FrmToDoActivity.GetAllTeams_ForToDo(getContext());

                cTeamItem oNewTeam;
                int intCurrentlySelectedIndex = -1;
                // Inserts the synthetic "all teams" row at index 0, which shifts every real team
                // down by one. That row is preselected when the session has no team.
                if (mblnShowAllTeams)
                {
                    oNewTeam = new cTeamItem();
                    oNewTeam.setTeamid(cTeam.AllTeamsId);
                    oNewTeam.Name = getContext().getString(R.string.team_selection_all_teams);
                    oNewTeam.IsAllTeams = true;
                    oAllTeams.add(0, oNewTeam);

                    if (cApplicationData.IsEmptyUUID(oCurrentlySelectedTeam))
                    {
                        intCurrentlySelectedIndex = 0;
                    }
                }

                // Finds the row whose id matches the session team. For example, with "all teams"
                // shown and the session on the third real team, the index becomes 3. If there is
                // no match the index stays -1 (or 0 from above when the id is empty, since the
                // loop is skipped).
                if (!cApplicationData.IsEmptyUUID(oCurrentlySelectedTeam))
                {
                    for (int intLoop = 0; intLoop < oAllTeams.size(); intLoop++)
                    {
                        if (oCurrentlySelectedTeam.equals(oAllTeams.get(intLoop).getTeamid()))
                        {
                            intCurrentlySelectedIndex = intLoop;
                            break;
                        }
                    }
                }

                // The adapter is created and assigned on the background thread but is attached to
                // the list view only in `onPostExecute`.
                moTeamListAdapter = new cTeamItemArrayAdapter(getContext(), oAllTeams);
                // Sets the layout used if the adapter is shown as a drop-down.
                moTeamListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The highlight is used by the back-key handler as the default choice.
                moTeamListAdapter.setSelection(intCurrentlySelectedIndex);

                return true;
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "cTeamItemsLoaderAsyncTask.doInBackground", getContext(), ex);
                // Keeps the exception text so the UI thread can show it.
                mstrErrorMessage = ex.getLocalizedMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean blnSuccess)
        {
            try
            {
                super.onPostExecute(blnSuccess);

                // On failure nothing is attached, and the dialog shows only the headings plus a
                // toast.
                if (blnSuccess)
                {
                    cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getContext());

                    // depending on the number of teams - might kill off the dialog here
                    cTeamItem oSingleTeam = null;
                    // Skips user interaction when exactly one real team exists, either alone or
                    // after the "all teams" row. For example, [All teams, Team A] selects Team A.
                    // With zero teams neither case matches, and an empty list is shown.
                    if (moTeamListAdapter.getCount() == 1 && !moTeamListAdapter.getItem(0).IsAllTeams)
                    {
                        oSingleTeam = moTeamListAdapter.getItem(0);
                    }
                    else if (moTeamListAdapter.getCount() == 2 && moTeamListAdapter.getItem(0).IsAllTeams &&
                            !moTeamListAdapter.getItem(1).IsAllTeams)
                    {   // less usual than having a single team - no choice currently but no harm in suppressing the dialog
                        oSingleTeam = moTeamListAdapter.getItem(1);
                    }

                    if (oSingleTeam != null)
                    {
                        // set the team and kill off the dialog
                        oApplicationData.getCurrentAuditSession(getContext()).setSelectedTeam(oSingleTeam);
                        // The auto-selected team is reported like a tap, regardless of the
                        // mandatory flag.
                        if(getActivity() instanceof iTeamSelectionListener)
                        {
                            ((iTeamSelectionListener) getActivity()).OnTeamSelected(oSingleTeam);
                        }
                        // Closes before any count task is started, so no counts run for an
                        // auto-selected team.
                        cTeamSelectionDialogFragment.this.dismiss();
                    }
                    else
                    {
                        // first off set list adapter so that the names are all displayed
                        mlstTeams.setAdapter(moTeamListAdapter);

                        // Counts start only if at least one count feature is allowed. Each task in
                        // the chain then starts the next from its own `onPostExecute`.
                        if (oApplicationData.getIsHelpDeskAllowed() || oApplicationData.getIsAuditAllowed())
                        {
                            moTeamStatsLoaderAsyncTask_Tasks = new cTeamStatsLoaderAsyncTask_Tasks();
                            moTeamStatsLoaderAsyncTask_Tasks.execute();
                        }
                    }
                }
                else
                {
                    // Falls back to a generic message when the exception had no text.
                    if (!TextUtils.isEmpty(mstrErrorMessage))
                    {
                        cApplicationData.ShowToast(getContext(), mstrErrorMessage);
                    }
                    else
                    {
                        cApplicationData.ShowToast(getContext(), "Unknown Error");
                    }
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "cTeamItemsLoaderAsyncTask.onPostExecute", getContext(), ex);
            }
        }
    }

    /**
     * Holds the first task of the chain so lifecycle callbacks can cancel it; it is replaced each
     * time the chain restarts.
     */
    cTeamStatsLoaderAsyncTask_Tasks moTeamStatsLoaderAsyncTask_Tasks = null;

    /**
     * For every real team, runs two counting queries (incidents, then service appointments) and
     * writes the counts into the team items. It then updates the totals and hands over to the
     * audit counter.
     */
    private class cTeamStatsLoaderAsyncTask_Tasks extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... Params)
        {
            try
            {
                cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getContext());

                // Reads the adapter from the background thread while it is already attached.
                // Counts are written into the items in place and become visible only after
                // `notifyDataSetChanged` in `onPostExecute`.
                for (int intLoop = 0; intLoop < moTeamListAdapter.getCount(); intLoop++)
                {
                    cTeamItem oTeam = moTeamListAdapter.getItem(intLoop);

                    // The "all teams" row is skipped; it gets no per-team counts.
                    if (!oTeam.IsAllTeams)
                    {
                        // The count is taken from the first column of the first row. An empty or
                        // null cursor leaves the item's count unchanged.
                        Cursor oCursor = mGetTaskCursor_InBackground(getContext(), true, oTeam.getTeamid());
                        if (oCursor != null)
                        {
                            if (oCursor.getCount() > 0)
                            {
                                oCursor.moveToFirst();
                                int intCount = oCursor.getInt(0);
                                // Only positive counts are written, so a zero result leaves
                                // whatever value the item already had.
                                if (intCount > 0)
                                {
                                    oTeam.CountOfIncidents = intCount;
                                }
                            }
                        }
                        // Each cursor is closed before the next query reuses the variable. An
                        // exception between query and close skips this step.
                        if (oCursor != null)
                        {
                            oCursor.close();
                        }
                        oCursor = null;

                        oCursor = mGetTaskCursor_InBackground(getContext(), false, oTeam.getTeamid());
                        if (oCursor != null)
                        {
                            if (oCursor.getCount() > 0)
                            {
                                oCursor.moveToFirst();
                                int intCount = oCursor.getInt(0);
                                if (intCount > 0)
                                {
                                    oTeam.CountOfServiceAppointments = intCount;
                                }
                            }
                        }
                        if (oCursor != null)
                        {
                            oCursor.close();
                        }
                        oCursor = null;
                    }
                }

                // Recomputes the adapter totals after the per-team counts have been written.
                moTeamListAdapter.updateTotals();

                return true;
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "cTeamStatsLoaderAsyncTask_Tasks.doInBackground", getContext(), ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean blnSuccess)
        {
            try
            {
                super.onPostExecute(blnSuccess);

                if (blnSuccess)
                {
                    // The next task starts only if this one was not cancelled, so cancellation
                    // ends the whole chain.
                    if (!this.isCancelled())
                    {
                        moTeamListAdapter.notifyDataSetChanged();

                        // launch of async task to count audits
                        moTeamStatsLoaderAsyncTask_Audits = new cTeamStatsLoaderAsyncTask_Audits();
                        moTeamStatsLoaderAsyncTask_Audits.execute();
                    }
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "cTeamStatsLoaderAsyncTask_Tasks.onPostExecute", getContext(), ex);
            }
        }

        /**
         * Chooses the named query by type. Incidents also pass the SLA threshold from settings,
         * while appointments pass "0" in that slot.
         */
        private Cursor mGetTaskCursor_InBackground(Context oContext, boolean blnIncidents, UUID oTeamId) throws Exception
        {
            String kQuerySource = blnIncidents ? "query_todo_lv_incident" :
                    "query_todo_lv_serviceappointment";

            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);

            String strOperatorSlaLimit = "0";
            if (blnIncidents)
            {
                strOperatorSlaLimit = String.valueOf(cSettingsItem.getSlaThreshold(oContext));
            }

            // Positional parameters whose order must match the named query's placeholders: the
            // team id is sixth and the SLA limit seventh.
            String[] aQueryParams = new String[]{String.valueOf(true),
                    String.valueOf(false),
                    String.valueOf(true),
                    String.valueOf(true),
                    String.valueOf(false),
                    oTeamId.toString(),
                    // TeamId
                    strOperatorSlaLimit
            };
            return cDatabaseManager.getInstance().query(
                    kQuerySource, null,
                    null, aQueryParams, null,
                    oContext);
        }
    }

    /**
     * Holds the audit-count task so lifecycle callbacks can cancel it.
     */
    cTeamStatsLoaderAsyncTask_Audits moTeamStatsLoaderAsyncTask_Audits = null;

    /**
     * Counts audit schedules per real team. When audits are not allowed it skips the loop but
     * still reports success, so the sample-audit task is still started.
     */
    private class cTeamStatsLoaderAsyncTask_Audits extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... Params)
        {
            try
            {
                Context oContext = getContext();
                cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);

                if (oApplicationData.getIsAuditAllowed())
                {
                    // Cancellation is checked once before the loop, not between teams.
                    if (this.isCancelled())
                    {
                        return false;
                    }

                    for (int intLoop = 0; intLoop < moTeamListAdapter.getCount(); intLoop++)
                    {
                        cTeamItem oTeam = moTeamListAdapter.getItem(intLoop);

                        if (oTeam != null && !oTeam.IsAllTeams)
                        {
                            Cursor oCursor = null;
                            // The `finally` block closes the cursor even if reading the count
                            // throws.
                            try
                            {
                                oCursor = mGetAuditCursor_InBackground(oContext, oTeam.getTeamid());
                                if (oCursor != null)
                                {
                                    if (oCursor.getCount() > 0)
                                    {
                                        oCursor.moveToFirst();
                                        int intCount = oCursor.getInt(0);
                                        if (intCount > 0)
                                        {
                                            oTeam.CountOfAudits = intCount;
                                        }
                                    }
                                }
                            }
                            finally
                            {
                                if (oCursor != null)
                                {
                                    oCursor.close();
                                }
                                oCursor = null;
                            }
                        }
                    }
                }

                moTeamListAdapter.updateTotals();

                return true;
            }
            catch (Exception ex)
            {
                // Failures are not logged. Returning false stops the chain before the sample-audit
                // task.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean blnSuccess)
        {
            try
            {
                super.onPostExecute(blnSuccess);

                if (blnSuccess)
                {
                    if (!this.isCancelled())
                    {
                        moTeamListAdapter.notifyDataSetChanged();

                        // launch of async task to count Sampel Audits
                        moTeamStatsLoaderAsyncTask_SampleAudits = new cTeamStatsLoaderAsyncTask_SampleAudits();
                        moTeamStatsLoaderAsyncTask_SampleAudits.execute();
                    }
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "cTeamStatsLoaderAsyncTask_Audits.onPostExecute", getContext(), ex);
            }
        }

        /**
         * Counts audit schedules for one team, restricted to the team's root sites. When the
         * current audit session has been saved, its id is passed so the query can exclude that
         * session.
         */
        private Cursor mGetAuditCursor_InBackground(Context oContext, UUID oTeamId) throws Exception
        {
            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);

            UUID oCurrentAuditSessionId_ToAvoid = aDatabaseTable.kEMPTY_UUID;
            if(oApplicationData.getCurrentAuditSession(oContext).isSaved())
            {
                oCurrentAuditSessionId_ToAvoid = oApplicationData.getCurrentAuditSession(oContext).getAuditsessionid();
            }

            Cursor oReturn;
            // Eight base parameters; the excluded session id fills two of the slots.
            String[] aQueryParams = new String[]{String.valueOf(true),
                    oTeamId.toString(), // TeamId
                    String.valueOf(true),
                    String.valueOf(true),
                    String.valueOf(false),
                    oCurrentAuditSessionId_ToAvoid.toString(),
                    oCurrentAuditSessionId_ToAvoid.toString(),
                    String.valueOf(true)
            };

            ArrayList<cSite> oSites = FrmToDoActivity.GetRootSitesForQuery(oContext, oTeamId);
            String[] allQueryParams = aQueryParams;

            // Root-site paths are appended after the base parameters, capped at 892. For example,
            // 1000 sites give 8 + 892 = 900 parameters, and no sites leave just the base 8.
            if (oSites != null && oSites.size() > 0)
            {
                // limit the number of site parameters passed to the query
                int intNumber = Math.min(892, oSites.size());
                allQueryParams = new String[aQueryParams.length + intNumber];
                for (int i = 0; i < aQueryParams.length; i++)
                {
                    // base params
                    allQueryParams[i] = aQueryParams[i];
                }

                for (int i = 0; i < intNumber; i++)
                {
                    // parameters from the list of sites
                    if (oSites.get(i) != null &&
                            !TextUtils.isEmpty(oSites.get(i).Internalpath))
                    {
                        // A null site or empty path is replaced by the fixed UUID string, so every
                        // appended slot holds a value.
                        allQueryParams[i + aQueryParams.length] = oSites.get(i).Internalpath;
                    }
                    else
                    {
                        allQueryParams[i + aQueryParams.length] = "00000000-0000-0000-0000-000000000000";
                    }
                }
            }

            // Passes the combined parameter array, with or without the appended site paths, to the
            // named audit-schedule query.
            oReturn = cDatabaseManager.getInstance().query(
                    "query_todo_lv_audit_schedules", null,
                    "ignore sample audits", allQueryParams, null,
                    oContext);

            return oReturn;
        }
    }

    /**
     * Holds the last task of the chain so lifecycle callbacks can cancel it.
     */
    cTeamStatsLoaderAsyncTask_SampleAudits moTeamStatsLoaderAsyncTask_SampleAudits = null;

    /**
     * Sums sample-audit period figures per real team and stores them on the items. This is the
     * last step of the chain.
     */
    private class cTeamStatsLoaderAsyncTask_SampleAudits extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... Params)
        {
            try
            {
                Context oContext = getContext();
                cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);

                if (oApplicationData.getIsAuditAllowed())
                {
                    if (this.isCancelled())
                    {
                        return false;
                    }

                    for (int intLoop = 0; intLoop < moTeamListAdapter.getCount(); intLoop++)
                    {
                        cTeamItem oTeam = moTeamListAdapter.getItem(intLoop);

                        if (oTeam == null || oTeam.IsAllTeams)
                        {
                            continue;
                        }

                        // This query is keyed by the team's local id, not by the team id used in
                        // the earlier queries.
                        int[] items = GetSampleAuditPeriodCount(oContext, oTeam.getLocalId().toString());

                        if (items != null)
                        {
                            // Slot 0 fills the sample-audit count and slot 1 the total ALS
                            // available. Each is written only when positive.
                            if (items[0] > 0)
                            {
                                oTeam.CountOfSampleAudits = items[0];
                            }
                            if (items[1] > 0)
                            {
                                oTeam.CountOfSampleTotalAlsAvailable = items[1];
                            }
                        }
                    }
                }

                moTeamListAdapter.updateTotals();

                return true;
            }
            catch(Exception ex)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean blnSuccess)
        {
            try
            {
                super.onPostExecute(blnSuccess);

                if (blnSuccess)
                {
                    if (!this.isCancelled())
                    {
                        moTeamListAdapter.notifyDataSetChanged();
                    }
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "cTeamStatsLoaderAsyncTask_Audits.onPostExecute", getContext(), ex);
            }
        }

        /**
         * Returns a two-slot array of the summed `result` and `totalALSAvailable`. It is never
         * null: an empty team id, no rows or any swallowed exception all return zeros in the slots
         * not yet read.
         */
        public int[] GetSampleAuditPeriodCount(Context oContext, String selectedTeam)
        {
            Cursor oCursor = null;

            int[] ret = new int[2];

            if (TextUtils.isEmpty(selectedTeam))
            {
                return ret;
            }

            try
            {
                // count sample audit periods for the team
                ArrayList<String> queryParams = new ArrayList<>();
                // The query takes a fixed first parameter followed by the team id.
                queryParams.add("000");
                queryParams.add(selectedTeam);

                String[] queryParametersArray = queryParams.toArray(new String[queryParams.size()]);

                oCursor = cDatabaseManager.getInstance().query("query_sampleauditperiod_count", null,
                        null, queryParametersArray, null, oContext);

                if (oCursor != null && oCursor.getCount() > 0)
                {
                    // Moves from before the first row onto the single aggregate row.
                    oCursor.moveToNext();

                    ret[0] = 0;
                    ret[1] = 0;

                    try
                    {
                        // Columns are found by their aggregate expression names. If a lookup
                        // fails, the exception is swallowed, leaving 0 in that slot and in any
                        // slot after it.
                        ret[0] = oCursor.getInt(oCursor.getColumnIndex("SUM(result)"));
                        ret[1] = oCursor.getInt(oCursor.getColumnIndex("SUM(totalALSAvailable)"));
                    }
                    catch (Exception e)
                    {
                    }

                    // Closing and nulling here means the `finally` block does not close the same
                    // cursor twice.
                    oCursor.close();
                    oCursor = null;
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                // Closes the cursor when an exception skipped the close above.
                if (oCursor != null)
                {
                    oCursor.close();
                }
                oCursor = null;
            }

            return ret;
        }
    }
}
