/*
 * Shows one list tab (high priority, tasks, audits or ad hoc) as a RecyclerView backed by
 * cLVTabAdapter, with the tab type passed in through the fragment arguments. On the tasks and
 * audits tabs, a strip of three due-date filter check boxes sits above the list. Their checked
 * states are read from and written back to the shared cApplicationData, and each change is
 * reported to the hosting FrmToDoActivity. Item clicks, long presses and double clicks from the
 * adapter are passed on to that activity along with the tab type. A scroll listener slides the
 * filter strip out of view and back, and the nested enum maps tab types to numeric IDs and display
 * names.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVTabAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.behaviors.LinearLayoutManagerWrapper;
import uk.co.ixnenex.innovise.servicetrac.app.customview.cRecyclerViewScrollListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * A fragment to contain and display the Tasks, Audit and ad-hoc lists.
 */
public class cLVFragment extends Fragment implements cLVTabAdapter.iLVTabsUIEventListener, CompoundButton.OnCheckedChangeListener {
    private static final String kDEBUG_TAG = "cLVFragment";
    
    /**
     * Key under which newInstance stores the tab type's numeric ID in the arguments bundle.
     * getTabType reads it back whenever the field is unset.
     */
    private static String kLV_TAB_TYPE = "LV tab type";

    /**
     * The LV tab adapter.
     */
    public cLVTabAdapter LVTabAdapter;

    /**
     * The type of tab this is: High priority, Tasks, Audits, ad-hoc etc.
     */
    protected eTabTypeEnumerator menumTabType;

    private RecyclerView moRecyclerView;
    private AppCompatCheckBox chkDue;
    private AppCompatCheckBox chkNotDue;
    private AppCompatCheckBox chkOverDue;
    private TextView txtAdhocError;

    public eTabTypeEnumerator getTabType() {
        // Restores the type from the argument ID when the field is empty, as it is after the
        // system recreates the fragment from its arguments without calling newInstance. An ID with
        // no match gives UNKNOWN.
        if (menumTabType == null) menumTabType = eTabTypeEnumerator.getByEnumID(this.getArguments().getInt(kLV_TAB_TYPE));
        return menumTabType;
    }

    public void setTabType(eTabTypeEnumerator enumTabType) {
        menumTabType = enumTabType;
    }

    /**
     * Creates a new instance of the cLVFragment class.
     * @param enumTabType A eTabTypeEnumerator value that indicates the type of tab this is to be.
     */
    public static cLVFragment newInstance(eTabTypeEnumerator enumTabType) {
        Bundle b = new Bundle();
        cLVFragment f = new cLVFragment();
        // The type is kept in two places. The field serves this instance at once, and the bundle
        // entry lets a recreated instance rebuild the field through getTabType.
        b.putInt(kLV_TAB_TYPE, enumTabType.getEnumID());
        f.setTabType(enumTabType);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View oView;

        try {
            View view = inflater.inflate(R.layout.fragment_lv, container, false);

            //set up the adapter
            LVTabAdapter = new cLVTabAdapter(getTabType(), this);
            // The date display mode is read from the settings only once, when the view is created,
            // so a later change to the setting reaches this list only on the next onCreateView.
            LVTabAdapter.displayDateMode = cSyncAgentSettings.getTaskListDateMode(this.getActivity());

            //Set up the recycler view
            moRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_lv_recyclerview);
            LinearLayoutManagerWrapper oLayoutManager = new LinearLayoutManagerWrapper(getActivity(), LinearLayoutManager.VERTICAL, false);
            moRecyclerView.setLayoutManager(oLayoutManager);

            //Set the adapter onto the recycler view
            moRecyclerView.setAdapter(LVTabAdapter);

            // Final copy of the inflated view, so that the anonymous scroll listener below can
            // look up the filter strip.
            final View oView2 = view;

            //Set up scroll listener to hide/show List View date filter checkboxes layout
            moRecyclerView.addOnScrollListener(new cRecyclerViewScrollListener() {
                @Override
                public void onHide() {
                    LinearLayout hiddenLayout = (LinearLayout) oView2.findViewById(R.id.fragment_lv_duelayout);
                    // Moves the strip up by its own height so it slides fully above its starting
                    // position. AccelerateInterpolator(2) makes it speed up as it leaves.
                    hiddenLayout.animate().translationY(-hiddenLayout.getHeight()).setInterpolator(new AccelerateInterpolator(2));
                }

                @Override
                public void onShow() {
                    LinearLayout hiddenLayout = (LinearLayout) oView2.findViewById(R.id.fragment_lv_duelayout);
                    // Translation 0 returns the strip to its laid-out place, and the decelerating
                    // interpolator slows it as it arrives.
                    hiddenLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                }
            });


            txtAdhocError = (TextView) view.findViewById(R.id.fragment_lv_adhoc_error);

            //Init date due filter check boxes
            chkNotDue = (AppCompatCheckBox) view.findViewById(R.id.fragment_lv_chkNotDue);
            chkDue = (AppCompatCheckBox) view.findViewById(R.id.fragment_lv_chkDue);
            chkOverDue = (AppCompatCheckBox) view.findViewById(R.id.fragment_lv_chkOverDue);

            try {
                String strVisibilities = cSyncAgentSettings.getListCheckboxSetup(getContext());
                // The lookahead "(?!^)" splits between every pair of characters, so "134" gives
                // ["1","3","4"]. Index 0 drives the not-due box, 1 the due box and 2 the overdue
                // box. A "3" or "4" disables that box (here the due and overdue boxes), and
                // characters after index 2 are ignored.
                String arrVisibilities[] = strVisibilities.split("(?!^)");
                for (int i=0; i<arrVisibilities.length; i++)
                {
                    String strVis = arrVisibilities[i];
                    if (i == 0 && ( strVis.equals("3") || strVis.equals("4") ) )
                    {
                        chkNotDue.setEnabled(false);
                    }
                    else if (i == 1 && ( strVis.equals("3") || strVis.equals("4") ) )
                    {
                        chkDue.setEnabled(false);
                    }
                    else if (i == 2 && ( strVis.equals("3") || strVis.equals("4") ) )
                    {
                        chkOverDue.setEnabled(false);
                    }
                }
            }
            catch (Exception ex) {
                //a failed checkbox setup leaves the remaining check boxes as they are
            }

            //Set initial state
            oView = view;
            // The strip has not been laid out yet, so getHeight would still be 0. Measuring with
            // UNSPECIFIED specs gives its natural height instead.
            LinearLayout duelayout = (LinearLayout) oView.findViewById(R.id.fragment_lv_duelayout);
            int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            duelayout.measure(measureSpecWidth, measureSpecHeight);
            int measuredHeight = duelayout.getMeasuredHeight();  //used as the gap between the filter layout and the list
            cApplicationData oApp = cApplicationData.sharedApplicationData(getContext());
            // The boxes are checked here, before the listeners are attached below, so restoring
            // the saved states does not call onCheckedChanged and write the same values straight
            // back.
            if (getTabType() == eTabTypeEnumerator.kTASKS) {
                chkNotDue.setChecked(oApp.IsTaskNotDue());
                chkDue.setChecked(oApp.IsTaskDue());
                chkOverDue.setChecked(oApp.IsTaskOverDue());
                duelayout.setVisibility(View.VISIBLE);
                // Pads the list top by the strip's measured height, so a strip measuring 120 px
                // gives a 120 px gap above the first row.
                moRecyclerView.setPadding(0, measuredHeight, 0, 0);
            } else if (getTabType() == eTabTypeEnumerator.kAUDITS) {
                chkNotDue.setChecked(oApp.IsAuditNotDue());
                chkDue.setChecked(oApp.IsAuditDue());
                chkOverDue.setChecked(oApp.IsAuditOverDue());
                duelayout.setVisibility(View.VISIBLE);
                moRecyclerView.setPadding(0, measuredHeight, 0, 0);
            } else {
                LinearLayout hiddenLayout = (LinearLayout) oView.findViewById(R.id.fragment_lv_duelayout);
                // Tabs other than tasks and audits have no date filter, so the strip is removed
                // from layout and the list keeps no top gap.
                hiddenLayout.setVisibility(View.GONE);
                moRecyclerView.setClipToPadding(true);
                moRecyclerView.setPadding(0, 0, 0, 0);  //no gap for other tabs
            }

            //Init date due filter change event listeners
            chkNotDue.setOnCheckedChangeListener(this);
            chkDue.setOnCheckedChangeListener(this);
            chkOverDue.setOnCheckedChangeListener(this);

            // Only reached when every step above succeeds. On any exception, the catch logs it and
            // a bare View is returned instead.
            return view;
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "onCreateView", getContext(), ex);
        }

        // A plain empty View keeps the fragment from returning null after a failure. Any fields
        // assigned before the exception remain set.
        return new View(getContext());
    }

    @Override
    public void OnItemClick(View view, int intPosition, boolean blnRedo) {
        try {
            // The click is passed on only when the host is a FrmToDoActivity. Otherwise it is
            // silently dropped.
            if (this.getActivity() != null && this.getActivity() instanceof FrmToDoActivity == true) {
                ((FrmToDoActivity)getActivity()).OnLVTabItem_Click(getTabType(), view, intPosition, blnRedo);
            }
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("cLVFragment", "OnItemClick", getActivity(), ex);
        }
    }

    @Override
    public void OnItemLongPress(View view, int intPosition) {
        try {
            // Same host check as OnItemClick. Long presses reach the activity only from a
            // FrmToDoActivity host.
            if (this.getActivity() != null && this.getActivity() instanceof FrmToDoActivity == true) {
                ((FrmToDoActivity)getActivity()).OnLVTabItem_LongPress(getTabType(), view, intPosition);
            }
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("cLVFragment", "OnItemClick", getActivity(), ex);
        }
    }

    @Override
    public void OnItemDoubleClick(View view, int intPosition) {
        try {
            // Same host check. The activity receives the tab type so it can tell which list was
            // double-clicked.
            if (this.getActivity() != null && this.getActivity() instanceof FrmToDoActivity == true) {
                ((FrmToDoActivity)getActivity()).OnLVTabItem_DoubleClick(getTabType(), view, intPosition);
            }
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("cLVFragment", "OnItemDoubleClick", getActivity(), ex);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton oSender, boolean blnChecked) {
        try {
            cApplicationData oApp = cApplicationData.sharedApplicationData(getContext());
            // The check box ID picks which shared setting to write for the current tab. For any
            // tab other than tasks or audits nothing is stored, but the activity below is still
            // notified.
            if (getTabType() == eTabTypeEnumerator.kTASKS) {
                switch (oSender.getId()) {
                    case R.id.fragment_lv_chkDue:
                        oApp.setIsTaskDue(getContext(), blnChecked);
                        break;
                    case R.id.fragment_lv_chkNotDue:
                        oApp.setIsTaskNotDue(getContext(), blnChecked);
                        break;
                    case R.id.fragment_lv_chkOverDue:
                        oApp.setIsTaskOverDue(getContext(), blnChecked);
                        break;
                }
            } else if (getTabType() == eTabTypeEnumerator.kAUDITS){
                switch (oSender.getId()) {
                    case R.id.fragment_lv_chkDue:
                        oApp.setIsAuditDue(getContext(), blnChecked);
                        break;
                    case R.id.fragment_lv_chkNotDue:
                        oApp.setIsAuditNotDue(getContext(), blnChecked);
                        break;
                    case R.id.fragment_lv_chkOverDue:
                        oApp.setIsAuditOverDue(getContext(), blnChecked);
                        break;
                }
            }

            // After the setting is stored, the host is told to react to the changed filter.
            if (this.getActivity() != null && this.getActivity() instanceof FrmToDoActivity == true) {
                ((FrmToDoActivity)getActivity()).OnCheckedChange();
            }
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("cLVFragment", "onCheckedChanged", getActivity(), ex);
        }
    }

    public void ShowAdHocErrorMessage(boolean blnShowError) {
        // Only the ad hoc tab can show the error. Any other type, including an unset field, hides
        // it. txtAdhocError is null until onCreateView has run, so calls made before then do
        // nothing.
        if (menumTabType == eTabTypeEnumerator.kADHOC) {
            if (txtAdhocError != null) {
                txtAdhocError.setVisibility(blnShowError ? View.VISIBLE : View.GONE);
            }
        } else {
            if (txtAdhocError != null) {
                txtAdhocError.setVisibility(View.GONE);
            }
        }
    }

    public boolean scrollToItem(UUID moItemId) {
        // Returns true only when the ID is not empty and the adapter finds it at a non-negative
        // position. A negative position means the item is not in this list.
        if (!cApplicationData.IsEmptyUUID(moItemId)) {
            int position = LVTabAdapter.getPosition(moItemId);
            if (position >= 0) {
                moRecyclerView.scrollToPosition(position);
                return true;
            }
        }

        return false;
    }

    /**
     * Enumerates the tab types supported by the LV fragment screen.
     */
    public enum eTabTypeEnumerator {
        /**
         * UNKNOWN, with ID -1, is the fallback returned by getByEnumID and getByName when nothing
         * matches.
         */
        UNKNOWN(-1, "UNKNOWN"),
        kHIGH_PRIORITY(0, "High Priority"),
        kTASKS(1, "Tasks"),
        kAUDITS(2, "Audits"),
        kADHOC(3, "AdHoc");

        private final int mintEnumID;
        private final String mstrName;


        eTabTypeEnumerator(int intEnumID, String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID() {
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName() {
            return mstrName;
        }

        /**
         * Linear scan over the values. An unmatched ID such as 7 returns UNKNOWN rather than null.
         */
        public static eTabTypeEnumerator getByEnumID(int intEnumID) {
            for (eTabTypeEnumerator oEnum : eTabTypeEnumerator.values()) {
                if (oEnum.getEnumID() == intEnumID) return oEnum;
            }

            return UNKNOWN;
        }

        public static eTabTypeEnumerator getByName(String strName) {
            for (eTabTypeEnumerator oEnum : eTabTypeEnumerator.values()) {
                if (oEnum.getName().equals(strName)) return oEnum;
            }

            return UNKNOWN;
        }

        /**
         * Try to match either an enum ID or name value and cast to a eTabTypeEnumerator
         * value, or return NULL if parsing fails.
         * @param strEnumID An enum ID or name.
         * @return The matching value, or null.
         */
        public static eTabTypeEnumerator parseOrNull(String strEnumID) {
            if (TextUtils.isEmpty(strEnumID) == true) {
                return null;
            }
            else {
                try {
                    // Numeric input is tried first. For example, "2" gives kAUDITS and "-1" gives
                    // UNKNOWN. A number with no match, such as "7", or non-numeric text falls
                    // through to the name scan.
                    int intEnumID = Integer.parseInt(strEnumID);
                    for (eTabTypeEnumerator oEnum : eTabTypeEnumerator.values()) {
                        if (oEnum.getEnumID() == intEnumID) return oEnum;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                //if could not match by ID try by name
                for (eTabTypeEnumerator oEnum : eTabTypeEnumerator.values()) {
                    // Name matching is case-sensitive. "Audits" gives kAUDITS, while "audits" ends
                    // with null.
                    if (oEnum.getName().equals(strEnumID)) return oEnum;
                }

                //or just give up
                return null;
            }
        }
    }
}
