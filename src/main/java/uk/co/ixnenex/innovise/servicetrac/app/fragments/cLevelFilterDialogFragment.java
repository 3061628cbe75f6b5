/*
 * Shows a single-choice dialog in one of five modes: level filter, job filter, job sort, ALS
 * filter or ALS sort. The mode is chosen by which key is present in the argument bundle built by
 * newInstance. onCreateView reads the mode, relabels and hides rows of one shared layout, and
 * loads that mode's stored choice from the shared cApplicationData; mSetSelectedIndex then
 * highlights the matching row. Tapping a row stores the new index through the mode's setter,
 * notifies the host activity if it implements iLevelFilterListener, and dismisses the dialog. An
 * optional information bubble, added in onViewCreated, absorbs the first tap and is hidden instead
 * of a choice being made.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class cLevelFilterDialogFragment extends DialogFragment {

    /**
     * Argument keys for the modes. newInstance stores the given string as both key and value, and
     * onCreateView tests only whether a key is present. kDialog_Level_Filter is never tested, so
     * it, or any unrecognised key, leaves every mode flag false and the dialog acts as the level
     * filter.
     */
    public static final String kDialog_Level_Filter = "LevelFilter";
    public static final String kDialog_Job_Filter = "JobFilter";
    public static final String kDialog_Job_Sort = "JobSort";
    public static final String kDialog_Als_Filter = "AlsFilter";
    public static final String kDialog_Als_Sort = "AlsSort";
    private static final String kTAG = "cLevelFilter";
    /**
     * Key under which cApplicationData records whether the information bubble may be shown; the
     * checkbox listener also uses it to store the opt-out.
     */
    private static final String mstrResourceKey = "level_filter_bubble_text";
    /**
     * Mode flags, set only in onCreateView and at most one at a time. The checks run in the order
     * job filter, ALS filter, ALS sort, job sort, so if a bundle held several keys the first match
     * would win.
     */
    private boolean isJobFilter = false, isAlsFilter = false, isAlsSort = false, isJobSort = false;
    private TextView mlblFilterTitle, mlblSubTitle, lblZeroLevel, lblOneLevel, lblTwoLevel,
            lblThreeLevel, lblFourLevel;
    private TextView lblZeroIcon1, lblZeroIcon2, lblOneIcon, lblTwoIcon, lblThreeIcon;
    private ImageView imgAudits, imgAuditsRedo, imgSortByStart;
    /**
     * Zero-based index of the chosen row: rows zero to four map to 0 to 4. Any other value leaves
     * no row highlighted.
     */
    private int mintSelectedIndex;
    private LinearLayout mBubbleDialog;
    /**
     * True while the bubble is visible. Both click listeners check it so that a tap closes the
     * bubble before anything else happens.
     */
    private boolean mblnBubbleDialogShowing;

    /**
     * For example, newInstance(kDialog_Als_Sort) yields a bundle mapping "AlsSort" to "AlsSort",
     * which puts the dialog in ALS sort mode.
     */
    public static cLevelFilterDialogFragment newInstance(String filter) {
        cLevelFilterDialogFragment fragmentDiag = new cLevelFilterDialogFragment();
        Bundle args = new Bundle();
        args.putString(filter, filter);
        fragmentDiag.setArguments(args);
        return fragmentDiag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Window features have to be requested before the dialog's content is set, so the
            // title bar is removed before the layout is inflated.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            Bundle arguments = getArguments();
            if (arguments != null) {
                if (arguments.containsKey(kDialog_Job_Filter)) {
                    isJobFilter = true;
                } else if (arguments.containsKey(kDialog_Als_Filter)) {
                    isAlsFilter = true;
                } else if (arguments.containsKey(kDialog_Als_Sort)) {
                    isAlsSort = true;
                } else if (arguments.containsKey(kDialog_Job_Sort)) {
                    isJobSort = true;
                }
            }

            // One layout serves every mode; the branches below retitle its rows and hide the ones
            // a mode does not use.
            View oRootView = inflater.inflate(R.layout.dialogfragment_levelfilter, container, false);

            // A tap on the dialog body outside the rows reaches this listener, which only closes
            // the bubble.
            oRootView.setOnClickListener(lytDialogClickListener);

            mBubbleDialog = oRootView.findViewById(R.id.bubbleContainer);
            mlblFilterTitle = oRootView.findViewById(R.id.levelfilter_title);
            mlblSubTitle = oRootView.findViewById(R.id.levelfilter_subtitle);
            lblZeroLevel = oRootView.findViewById(R.id.levelfilter_lblzerolevel);
            lblOneLevel = oRootView.findViewById(R.id.levelfilter_lblonelevel);
            lblTwoLevel = oRootView.findViewById(R.id.levelfilter_lbltwolevel);
            lblThreeLevel = oRootView.findViewById(R.id.levelfilter_lblthreelevel);
            lblZeroIcon1 = oRootView.findViewById(R.id.levelfilter_lblzeroicon1);
            lblZeroIcon2 = oRootView.findViewById(R.id.levelfilter_lblzeroicon2);
            lblOneIcon = oRootView.findViewById(R.id.levelfilter_lbloneicon);
            lblTwoIcon = oRootView.findViewById(R.id.levelfilter_lbltwoicon);
            lblThreeIcon = oRootView.findViewById(R.id.levelfilter_lblthreeicon);
            lblFourLevel = oRootView.findViewById(R.id.levelfilter_lblfourlevel);

            imgAudits = oRootView.findViewById(R.id.levelfilter_img_audits);
            imgAuditsRedo = oRootView.findViewById(R.id.levelfilter_img_audits_redo);
            imgSortByStart = oRootView.findViewById(R.id.levelfilter_img_audits_start);

            lblZeroLevel.setOnClickListener(oLevelItemClickListener);
            lblOneLevel.setOnClickListener(oLevelItemClickListener);
            lblTwoLevel.setOnClickListener(oLevelItemClickListener);
            lblThreeLevel.setOnClickListener(oLevelItemClickListener);
            lblFourLevel.setOnClickListener(oLevelItemClickListener);

            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getActivity());

            // The level filter value is loaded as the default. Each specialised branch below
            // overwrites it with its own stored value, so only level-filter mode keeps it.
            mintSelectedIndex = oApplicationData.getLevelFilter();

            if (isJobFilter) {

                // Load typeface
                Typeface oTypeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_path));
                // The webservice version changes only the wording, Jobs versus Tasks. The row
                // indices and stored values are the same either way.
                boolean webserviceVersion_18_or_Above = cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getContext());

                if (webserviceVersion_18_or_Above) {
                    mlblFilterTitle.setText("Job Items Filter");
                    mlblSubTitle.setText("These options will impact which Jobs are visible to you");
                    lblZeroLevel.setText("Show Reactive & Planned Jobs");

                } else {
                    mlblFilterTitle.setText("Task Items Filter");
                    mlblSubTitle.setText("These options will impact which Tasks are visible to you");
                    lblZeroLevel.setText("Show Cases & Service Activities");
                }

                // Row zero shows both icon labels in the asset font; rows one to three set their
                // icon text explicitly below.
                lblZeroIcon1.setTypeface(oTypeface);
                lblZeroIcon1.setVisibility(View.VISIBLE);
                lblZeroIcon2.setTypeface(oTypeface);
                lblZeroIcon2.setVisibility(View.VISIBLE);

                if (webserviceVersion_18_or_Above) {
                    lblOneLevel.setText("Only show Reactive Jobs");
                } else {
                    lblOneLevel.setText("Only show Cases");
                }

                lblOneIcon.setText(getContext().getString(R.string.icon_case_briefcase));
                lblOneIcon.setTypeface(oTypeface);
                lblOneIcon.setVisibility(View.VISIBLE);

                if (webserviceVersion_18_or_Above) {
                    lblTwoLevel.setText("Only show Planned Jobs");
                } else {
                    lblTwoLevel.setText("Only show Service Activities");
                }

                lblTwoIcon.setText(getContext().getString(R.string.icon_sa_clock));
                lblTwoIcon.setTypeface(oTypeface);
                lblTwoIcon.setVisibility(View.VISIBLE);

                if (webserviceVersion_18_or_Above) {
                    lblThreeLevel.setText("Only show Jobs assigned to me (excluding unassigned HP Jobs)");
                } else {
                    lblThreeLevel.setText("Only show Tasks assigned to me (excluding unassigned HP Tasks)");
                }

                lblThreeIcon.setText(getContext().getString(R.string.icon_assignedto_user));
                lblThreeIcon.setTypeface(oTypeface);
                lblThreeIcon.setVisibility(View.VISIBLE);
                // Job filter mode offers four rows, indices 0 to 3, with row four hidden.
                lblFourLevel.setVisibility(View.GONE);
                mintSelectedIndex = oApplicationData.getJobFilter();

            } else if (isAlsFilter) {
                // ALS filter and ALS sort modes use only rows zero and one, and show the audit
                // images instead of font icons.
                mlblFilterTitle.setText("ALS Items Filter");
                mlblSubTitle.setText("These options will impact which Audit Location Schedules are visible to you");
                imgAudits.setVisibility(View.VISIBLE);
                lblZeroLevel.setText("Show all ALS");
                lblZeroIcon1.setVisibility(View.GONE);
                lblZeroIcon2.setVisibility(View.GONE);

                imgAuditsRedo.setVisibility(View.VISIBLE);
                lblOneLevel.setText("Only show ALS that can be redone");
                lblOneIcon.setVisibility(View.GONE);
                lblTwoLevel.setVisibility(View.GONE);
                lblThreeLevel.setVisibility(View.GONE);
                lblFourLevel.setVisibility(View.GONE);
                mintSelectedIndex = oApplicationData.getAlsFilter();

            } else if (isAlsSort) {
                mlblFilterTitle.setText("ALS Items Sort");
                mlblSubTitle.setText("These options will impact the order in which Audit Location Schedules are shown in");
                imgAudits.setVisibility(View.VISIBLE);
                lblZeroLevel.setText("Sort By Next Audit Time");
                lblZeroIcon1.setVisibility(View.GONE);
                lblZeroIcon2.setVisibility(View.GONE);

                imgAuditsRedo.setVisibility(View.VISIBLE);
                lblOneLevel.setText("Sort By Last Audit Time");
                lblOneIcon.setVisibility(View.GONE);
                lblTwoLevel.setVisibility(View.GONE);
                lblThreeLevel.setVisibility(View.GONE);
                lblFourLevel.setVisibility(View.GONE);
                mintSelectedIndex = oApplicationData.getAlsSort();

            }else if (isJobSort) {

                // Job sort mode uses three rows, 0 to 2. Row two is made visible explicitly and
                // gets the start-time image.
                mlblFilterTitle.setText("Job Items Sort");
                mlblSubTitle.setText("These options will impact the order in which Jobs are shown in");

                imgAudits.setVisibility(View.VISIBLE);
                lblZeroLevel.setText("Sort By Due Time");
                lblZeroIcon1.setVisibility(View.GONE);
                lblZeroIcon2.setVisibility(View.GONE);

                imgAuditsRedo.setVisibility(View.VISIBLE);
                lblOneLevel.setText("Sort By Status");
                lblOneIcon.setVisibility(View.GONE);
                lblTwoLevel.setVisibility(View.VISIBLE);
                lblTwoLevel.setText("Sort By Start Time");
                imgSortByStart.setVisibility(View.VISIBLE);
                lblThreeLevel.setVisibility(View.GONE);
                lblFourLevel.setVisibility(View.GONE);
                mintSelectedIndex = oApplicationData.getJobSort();
            }

            // Highlighting runs after the mode branch so it applies to the relabelled rows and to
            // the index loaded for that mode.
            mSetSelectedIndex(mintSelectedIndex);
            /* Return the inflated layout view */
            return oRootView;

        } catch (Exception ex) {
            // On any failure the exception is logged and an empty View is returned, so a blank
            // dialog opens instead of the app crashing.
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onCreateView", getActivity(), ex);
            return new View(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets the window to full width with height following the content; this runs on every
        // start, after the dialog window exists.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getActivity());
            // cApplicationData decides per resource key whether the bubble may appear, for example
            // after the user has opted out.
            if (oApplicationData.CanShowBubbleOnDialogFragment(getActivity(), mstrResourceKey)) {

                // The bubble layout is inflated into mBubbleDialog and attached to it, so removing
                // that container's children later removes the bubble.
                View bubbleLayout = LinearLayout.inflate(getActivity(), R.layout.bubble_dialog, mBubbleDialog);
                // The return value records whether the bubble really appeared; the opt-out
                // checkbox is wired only in that case.
                mblnBubbleDialogShowing = oApplicationData.ShowBubbleOnDialogFragment(getActivity(), bubbleLayout, mlblFilterTitle, R.string.level_filter_bubble_text, mstrResourceKey);

                if (mblnBubbleDialogShowing) {
                    CheckBox chkDontShow = bubbleLayout.findViewById(R.id.bubble_chkDontShowAgain);
                    chkDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // An empty key would leave the opt-out with nowhere to be stored. The
                            // check sits outside the try, so it throws instead of being logged.
                            if (TextUtils.isEmpty(mstrResourceKey))
                                throw new IllegalStateException(getString(R.string.bubble_resource_key_error));

                            try {
                                // Any toggle, checked or unchecked, hides the bubble; only
                                // checking it stores the do-not-show-again choice.
                                cLevelFilterDialogFragment.this.mHideBubbleDialog();

                                if (isChecked) {
                                    cApplicationData.sharedApplicationData(getActivity()).DoNotShowBubbleAgain(getActivity(), mstrResourceKey);
                                }

                            } catch (Exception ex) {
                                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onCheckedChanged", getActivity(), ex);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getActivity(), ex);
        }
    }

    /**
     * Re-reads the stored choice and re-highlights it. In job filter mode it reads the job filter;
     * in every other mode, including ALS and job sort, it reads the level filter value. The labels
     * must already be inflated; otherwise the exception is only logged.
     */
    public void Refresh() {

        try {

            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getActivity());

            if (!isJobFilter) {
                mintSelectedIndex = oApplicationData.getLevelFilter();

            } else {
                mintSelectedIndex = oApplicationData.getJobFilter();
            }

            mSetSelectedIndex(mintSelectedIndex);

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "Refresh", getActivity(), ex);
        }
    }

    /**
     * Resets all five rows to black and normal weight, then marks one row blue and bold. For
     * example, index 2 highlights row two only, while -1 or 5 leaves every row plain.
     */
    private void mSetSelectedIndex(int intSelectedIndex) {

        // Set all to NON Selected style
        int intSelectedColor = ContextCompat.getColor(getActivity(), R.color.blue_text);
        int intNotSelectedColor = ContextCompat.getColor(getActivity(), android.R.color.black);

        lblZeroLevel.setTextColor(intNotSelectedColor);
        lblOneLevel.setTextColor(intNotSelectedColor);
        lblTwoLevel.setTextColor(intNotSelectedColor);
        lblThreeLevel.setTextColor(intNotSelectedColor);
        lblFourLevel.setTextColor(intNotSelectedColor);
        lblZeroLevel.setTypeface(null, Typeface.NORMAL);
        lblOneLevel.setTypeface(null, Typeface.NORMAL);
        lblTwoLevel.setTypeface(null, Typeface.NORMAL);
        lblThreeLevel.setTypeface(null, Typeface.NORMAL);
        lblFourLevel.setTypeface(null, Typeface.NORMAL);

        // Only the case for the given index runs, so at most one row ends up highlighted.
        switch (intSelectedIndex) {
            case 0:
                lblZeroLevel.setTextColor(intSelectedColor);
                lblZeroLevel.setTypeface(null, Typeface.BOLD);
                break;
            case 1:
                lblOneLevel.setTextColor(intSelectedColor);
                lblOneLevel.setTypeface(null, Typeface.BOLD);
                break;
            case 2:
                lblTwoLevel.setTextColor(intSelectedColor);
                lblTwoLevel.setTypeface(null, Typeface.BOLD);
                break;
            case 3:
                lblThreeLevel.setTextColor(intSelectedColor);
                lblThreeLevel.setTypeface(null, Typeface.BOLD);
                break;
            case 4:
                lblFourLevel.setTextColor(intSelectedColor);
                lblFourLevel.setTypeface(null, Typeface.BOLD);
                break;
            default:
                //Nothing to do here;
                break;
        }
    }

    /* Hide Information Bubble Dialog */
    private void mHideBubbleDialog() {
        // The null check covers calls made before onCreateView has bound the container, or after
        // it failed and returned a blank view.
        if (mBubbleDialog != null) {
            // Clearing the children as well as hiding the container means a later inflate into it
            // starts empty.
            mBubbleDialog.removeAllViews();
            mBubbleDialog.setVisibility(View.GONE);
            mblnBubbleDialogShowing = false;
        }
    }

    // Called when the dialog background is clicked; hides the information bubble
    public View.OnClickListener lytDialogClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            try {

                // With no bubble showing, a background tap does nothing and the dialog stays open.
                if (mblnBubbleDialogShowing)
                    mHideBubbleDialog();

            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "lytDialogClickListener", getActivity(), ex);
            }
        }
    };

    /* Called when a Level is clicked */
    public View.OnClickListener oLevelItemClickListener = new View.OnClickListener() {
        public void onClick(View oView) {

            try {

                // While the bubble shows, the first tap on a row only hides it; no choice is
                // stored and the dialog stays open.
                if (mblnBubbleDialogShowing) {
                    mHideBubbleDialog();
                    return;
                }

                // The default case keeps the previous index, so an unrecognised view would re-save
                // the loaded value.
                switch (oView.getId()) {
                    case R.id.levelfilter_lblzerolevel:
                        mintSelectedIndex = 0;
                        break;
                    case R.id.levelfilter_lblonelevel:
                        mintSelectedIndex = 1;
                        break;
                    case R.id.levelfilter_lbltwolevel:
                        mintSelectedIndex = 2;
                        break;
                    case R.id.levelfilter_lblthreelevel:
                        mintSelectedIndex = 3;
                        break;
                    case R.id.levelfilter_lblfourlevel:
                        mintSelectedIndex = 4;
                        break;
                    default:
                        break;
                }

                mSetSelectedIndex(mintSelectedIndex);

                cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getActivity());

                // Each specialised mode saves to its own setting and fires its own callback; when
                // no mode flag is set, the level filter is used.
                if (isJobFilter || isAlsFilter || isAlsSort || isJobSort) {

                    if(isAlsFilter){

                        // The value is written only when it changed, but the callback below fires
                        // regardless, so the host is told even when the same row is tapped again.
                        if (mintSelectedIndex != oApplicationData.getAlsFilter()) {
                            oApplicationData.setAlsFilter(getActivity(), mintSelectedIndex);
                        }

                        // The host is notified only if the activity implements
                        // iLevelFilterListener; otherwise the value is saved without notice.
                        if (getActivity() instanceof iLevelFilterListener) {
                            iLevelFilterListener inc = (iLevelFilterListener) getActivity();
                            inc.onAlsFilterSet();
                        }



                    } else if(isJobFilter){
                        if (mintSelectedIndex != oApplicationData.getJobFilter()) {
                            oApplicationData.setJobFilter(getActivity(), mintSelectedIndex);
                        }

                        if (getActivity() instanceof iLevelFilterListener) {
                            iLevelFilterListener inc = (iLevelFilterListener) getActivity();
                            inc.onJobFilterSet();
                        }
                    } else if(isJobSort){

                        if (mintSelectedIndex != oApplicationData.getJobSort()) {
                            oApplicationData.setJobSort(getActivity(), mintSelectedIndex);
                        }
                        if (getActivity() instanceof iLevelFilterListener) {
                            iLevelFilterListener inc = (iLevelFilterListener) getActivity();
                            inc.onJobSortSet();
                        }

                    } else if(isAlsSort){

                        if (mintSelectedIndex != oApplicationData.getAlsSort()) {
                            oApplicationData.setAlsSort(getActivity(), mintSelectedIndex);
                        }
                        if (getActivity() instanceof iLevelFilterListener) {
                            iLevelFilterListener inc = (iLevelFilterListener) getActivity();
                            inc.onAlsSortSet();
                        }
                    }

                } else {

                    // Level-filter mode follows the same rule: write only on change, then notify
                    // the host if it implements the listener.
                    if (mintSelectedIndex != oApplicationData.getLevelFilter())
                        oApplicationData.setLevelFilter(getActivity(), mintSelectedIndex);

                    if (getActivity() instanceof iLevelFilterListener) {
                        iLevelFilterListener inc = (iLevelFilterListener) getActivity();
                        inc.onLevelFilterSet();
                    }
                }
                // Dismissal follows every handled row tap, including one that changes nothing.
                dismiss();

            } catch (Exception ex) {
                // When an exception occurs, dismiss is skipped, so the dialog stays open with the
                // new highlight.
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "oLevelItemClickListener", getActivity(), ex);
            }
        }
    };

    /**
     * One callback per mode. Only the callback for the active mode is called, after its value has
     * been stored, so the host can reload its list using the new setting.
     */
    public interface iLevelFilterListener {
        void onLevelFilterSet();

        void onJobFilterSet();

        void onAlsFilterSet();

        void onJobSortSet();

        void onAlsSortSet();
    }
}
