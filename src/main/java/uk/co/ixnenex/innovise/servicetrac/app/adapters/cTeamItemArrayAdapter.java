/*
 * Shows team items in list_teamselector rows with their team name and task, audit and sample-audit
 * counts. The shared cApplicationData decides whether the task and audit columns are visible, and
 * it also supplies the primary team id used for styling. Row styling has a fixed priority: the
 * selected index is blue and bold, then the primary team is accent-coloured and bold, and every
 * other row is black and normal. updateTotals rewrites the counts of a leading "all teams" item
 * from the whole list. Exceptions in getCount and getView are logged to analytics and are not
 * thrown.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;

public class cTeamItemArrayAdapter extends ArrayAdapter<cTeamItem> {
    private static final String kDEBUG_TAG = "cTeamArrAdapter";

    /**
     * The same list is handed to the ArrayAdapter superclass, so both read one shared list.
     */
    private ArrayList<cTeamItem> marrTeamItems;
    /**
     * -1 means no row is selected, because a valid position is never negative.
     */
    private int mintSelectedIndex;

    /**
     * Caches the row's child views, and is stored as the row view's tag so that a recycled row
     * skips the findViewById lookups.
     */
    private static class ViewHolder {
        public LinearLayout lytContainer;
        public TextView lblTeam;
        public TextView lblTask;
        public TextView lblAudit;
        public TextView lblSampleAudit;
        public TextView lblSampleAlsAvailable;
        public LinearLayout layoutSampleAudit;
    }

    public cTeamItemArrayAdapter(Context oContext, ArrayList<cTeamItem> arrTeamItems) {
        super(oContext, R.layout.list_teamselector, arrTeamItems);
        this.marrTeamItems = arrTeamItems;
        this.mintSelectedIndex = -1;
    }

    @Override
    public int getCount() {
        // Returns 0 when the list is null, or when reading its size fails.
        try {
            if (this.marrTeamItems != null) {
                return this.marrTeamItems.size();
            }
        } catch(Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getCount", this.getContext(), e);
        }
        return 0;
    }

    @Override
    public cTeamItem getItem(int intPosition) {
        // The bounds check keeps positions outside the list from indexing it directly; those
        // positions fall back to ArrayAdapter's own lookup.
        if (this.marrTeamItems != null && intPosition >= 0 && this.marrTeamItems.size() > intPosition) {
            return this.marrTeamItems.get(intPosition);
        }
        return super.getItem(intPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        ViewHolder holder;
        try {
            // A holder is built and tagged only for a freshly inflated row, while a recycled row
            // reuses the holder already in its tag.
            if (convertView == null) {
                inflater = ((Activity) this.getContext()).getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_teamselector, null);

                holder = new ViewHolder();
                holder.lytContainer = (LinearLayout)convertView.findViewById(R.id.teamsel_list_container);
                holder.lblAudit = (TextView) convertView.findViewById(R.id.teamsel_list_auditcount);
                holder.lblSampleAudit = (TextView) convertView.findViewById(R.id.teamsel_list_sampleauditcount);
                holder.lblSampleAlsAvailable = (TextView) convertView.findViewById(R.id.teamsel_list_samplealsavailable);
                holder.layoutSampleAudit = (LinearLayout)convertView.findViewById(R.id.teamsel_list_sampleauditlayout);
                holder.lblTask = (TextView) convertView.findViewById(R.id.teamsel_list_taskcount);
                holder.lblTeam = (TextView) convertView.findViewById(R.id.teamsel_list_team);
                convertView.setTag(holder);
            }

            cApplicationData oApp = cApplicationData.sharedApplicationData(this.getContext());
            holder = (ViewHolder)convertView.getTag();
            cTeamItem oTeamItem = this.marrTeamItems.get(position);
            // Visibility is reset to GONE on every bind and then re-enabled by the flags, so a
            // recycled row never keeps an earlier state.
            holder.lblTask.setVisibility(View.GONE);
            if(oApp.getIsHelpDeskAllowed()) holder.lblTask.setVisibility(View.VISIBLE);
            holder.lblAudit.setVisibility(View.GONE);
            holder.layoutSampleAudit.setVisibility(View.GONE);
            if(oApp.getIsAuditAllowed()) {
                holder.lblAudit.setVisibility(View.VISIBLE);
                holder.layoutSampleAudit.setVisibility(View.VISIBLE);
            }

            // Texts are set only for a non-null item; otherwise the row keeps whatever a recycled
            // view last showed.
            if(oTeamItem != null) {
                holder.lblTeam.setText(oTeamItem.Name);
                holder.lblAudit.setText(String.valueOf(oTeamItem.CountOfAudits));
                holder.lblSampleAudit.setText(String.valueOf(oTeamItem.CountOfSampleAudits));
                // The available total gets a leading slash so it reads next to the sample count,
                // e.g. "3" then "/10".
                holder.lblSampleAlsAvailable.setText("/" + String.valueOf(oTeamItem.CountOfSampleTotalAlsAvailable));
                holder.lblTask.setText(String.valueOf(oTeamItem.CountOfTasks()));
            }

            // Even positions use the gray background and odd positions use the app background.
            if((position % 2) == 0) {
                holder.lytContainer.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.dark_list_gray));
            } else {
                holder.lytContainer.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_background));
            }

            // Each branch sets the colour and typeface of all five labels, so a recycled row
            // cannot keep the bold or colour of another state. The selected row is checked first,
            // so it wins even when it is also the primary team.
            if(position == this.mintSelectedIndex) {
                holder.lblSampleAudit.setTextColor(ContextCompat.getColor(this.getContext(), R.color.inno_blue_4));
                holder.lblSampleAlsAvailable.setTextColor(ContextCompat.getColor(this.getContext(), R.color.inno_blue_4));
                holder.lblAudit.setTextColor(ContextCompat.getColor(this.getContext(), R.color.inno_blue_4));
                holder.lblTask.setTextColor(ContextCompat.getColor(this.getContext(), R.color.inno_blue_4));
                holder.lblTeam.setTextColor(ContextCompat.getColor(this.getContext(), R.color.inno_blue_4));
                holder.lblAudit.setTypeface(null, Typeface.BOLD);
                holder.lblSampleAudit.setTypeface(null, Typeface.BOLD);
                holder.lblSampleAlsAvailable.setTypeface(null, Typeface.BOLD);
                holder.lblTask.setTypeface(null, Typeface.BOLD);
                holder.lblTeam.setTypeface(null, Typeface.BOLD);
            } else if (oTeamItem.getTeamid().equals(oApp.getPrimaryTeamId())) {
                holder.lblAudit.setTextColor(ContextCompat.getColor(this.getContext(), R.color.accent));
                holder.lblSampleAudit.setTextColor(ContextCompat.getColor(this.getContext(), R.color.accent));
                holder.lblSampleAlsAvailable.setTextColor(ContextCompat.getColor(this.getContext(), R.color.accent));
                holder.lblTask.setTextColor(ContextCompat.getColor(this.getContext(), R.color.accent));
                holder.lblTeam.setTextColor(ContextCompat.getColor(this.getContext(), R.color.accent));
                holder.lblAudit.setTypeface(null, Typeface.BOLD);
                holder.lblSampleAudit.setTypeface(null, Typeface.BOLD);
                holder.lblSampleAlsAvailable.setTypeface(null, Typeface.BOLD);
                holder.lblTask.setTypeface(null, Typeface.BOLD);
                holder.lblTeam.setTypeface(null, Typeface.BOLD);
            } else {
                holder.lblSampleAudit.setTextColor(ContextCompat.getColor(this.getContext(), R.color.black));
                holder.lblSampleAlsAvailable.setTextColor(ContextCompat.getColor(this.getContext(), R.color.black));
                holder.lblAudit.setTextColor(ContextCompat.getColor(this.getContext(), R.color.black));
                holder.lblTask.setTextColor(ContextCompat.getColor(this.getContext(), R.color.black));
                holder.lblTeam.setTextColor(ContextCompat.getColor(this.getContext(), R.color.black));
                holder.lblAudit.setTypeface(null, Typeface.NORMAL);
                holder.lblSampleAudit.setTypeface(null, Typeface.NORMAL);
                holder.lblSampleAlsAvailable.setTypeface(null, Typeface.NORMAL);
                holder.lblTask.setTypeface(null, Typeface.NORMAL);
                holder.lblTeam.setTypeface(null, Typeface.NORMAL);
            }

        } catch(Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", this.getContext(), e);
        }

        // If an exception stopped inflation, an unbound row is inflated here so the list never
        // receives null.
        if(convertView == null) {
            inflater = ((Activity) this.getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_teamselector, null);
        }
        return convertView;
    }

    public int getSelection() {
        return this.mintSelectedIndex;
    }

    /**
     * The list is notified so that both the newly selected row and the previously selected row are
     * redrawn.
     */
    public void setSelection(int intPosition) {
        this.mintSelectedIndex = intPosition;
        notifyDataSetChanged();
    }

    public cTeamItem getTeamById(UUID oTeamId) {
        // Searches the list in order with UUID equals and returns the first match, or null when
        // the list is null, empty or has no match.
        if(this.marrTeamItems != null && this.marrTeamItems.size() > 0) {
            for(cTeamItem oItem: this.marrTeamItems) {
                if(oItem.getTeamid().equals(oTeamId)) {
                    return oItem;
                }
            }
        }
        return null;
    }

    /*
    * Totals the salient values for the All Teams record (i.e. the first one in the list)
    * */
    public void updateTotals() {
        // Only runs when the first item is flagged IsAllTeams; otherwise nothing changes. It does
        // not notify the list, so a caller must refresh the display afterwards.
        if(this.marrTeamItems != null && this.marrTeamItems.size() > 0) {
            if(this.marrTeamItems.get(0).IsAllTeams) {
                cTeamItem oItem = this.marrTeamItems.get(0);
                // The totals are zeroed first because the loop below also visits item 0 itself,
                // which then adds 0 instead of its own stale total.
                oItem.CountOfAudits = 0;
                oItem.CountOfSampleAudits = 0;
                oItem.CountOfSampleTotalAlsAvailable = 0;
                oItem.CountOfIncidents = 0;
                oItem.CountOfServiceAppointments = 0;

                // Sums every team into the first item, e.g. teams with 2 and 3 audits give the
                // all-teams item 5 audits.
                for (cTeamItem oTeam : this.marrTeamItems) {
                    oItem.CountOfAudits += oTeam.CountOfAudits;
                    oItem.CountOfSampleAudits += oTeam.CountOfSampleAudits;
                    oItem.CountOfSampleTotalAlsAvailable += oTeam.CountOfSampleTotalAlsAvailable;
                    oItem.CountOfIncidents += oTeam.CountOfIncidents;
                    oItem.CountOfServiceAppointments += oTeam.CountOfServiceAppointments;
                }
            }
        }
    }
}
