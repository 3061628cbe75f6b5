/*
 * Feeds a RecyclerView from two item lists joined end to end: positions first cover the first list
 * and then run on into the second. getItem, getItemCount and the divider and shading logic in
 * onBindViewHolder all rely on that position mapping. Callers load rows through updateList00,
 * which also drops the second list, and then optionally updateList01; each load copies the input,
 * sorts both lists in place and refreshes the view. Binding styles three item kinds (tasks, ALS
 * display items and ad hoc items) into one shared row layout, switching labels on and off for each
 * kind. Taps, double taps, long presses and redo-label clicks go back through the
 * iLVTabsUIEventListener given to the constructor.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cLocationStatistic;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cALSDisplayItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * Holds no items until updateList00 or updateList01 is called; until then getItemCount returns 0
 * and getItem returns null.
 */
public class cLVTabAdapter extends RecyclerView.Adapter<cLVTabAdapter.ViewHolder> {
    private static final String kDEBUG_TAG = "cLVTabAdapter";

    /**
     * Selects which task times are shown:
     * 0 => next audit date and time,
     * 1 => start audit date and time,
     * 2 => start and next audit date/time.
     */
    public int displayDateMode;

    /**
     * Rows shown first, at positions 0 to size-1. Null before the first load and after clear.
     */
    private ArrayList<Object> mlstItems00;
    /**
     * Rows shown after the first list; position p maps to index p minus the first list's size.
     * Reset to null whenever updateList00 runs.
     */
    private ArrayList<Object> mlstItems01;
    /**
     * Checked while binding: only on the high-priority tab do high-priority tasks show their team
     * name.
     */
    private cLVFragment.eTabTypeEnumerator menumTabType;
    /**
     * May be null; every callback checks it before use.
     */
    private iLVTabsUIEventListener mListener;

    public cLVFragment.eTabTypeEnumerator getTabType() {
        return this.menumTabType;
    }

    public cLVTabAdapter(cLVFragment.eTabTypeEnumerator enumTabType, iLVTabsUIEventListener oListener) {
        menumTabType = enumTabType;
        mListener = oListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view.
        View oListItemView;
        // Inflated with attachToRoot false because RecyclerView adds the row to its parent itself.
        oListItemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_lv_tab, viewGroup, false);

        return new ViewHolder(oListItemView);
    }

    /**
     * Sets or resets each label for each item kind because rows are recycled and may still carry
     * state from an item of another kind. Any exception during binding is logged, and the row
     * keeps whatever was set before it. If getItem returns null, no kind branch runs and only the
     * strike-through, colour, divider and shading steps apply.
     */
    @Override
    public void onBindViewHolder(final ViewHolder oViewHolder, final int intPosition) {
        // Defaults used when the item matches no known kind: no strike-through and the primary
        // text colour.
        boolean blnIsCompleted = false;
        int intColorResId = R.color.text_primary;

        Context oContext = oViewHolder.lblTitle.getContext();

        try {
            // Icon font used for the glyph shown before the job title
            Typeface fontFaceIcon;
            String strFontPath = oContext.getString(R.string.font_path);
            // The icon font is loaded from assets on every bind. It is used for the title glyph
            // and for the redo and access denied labels.
            fontFaceIcon = Typeface.createFromAsset(oContext.getAssets(), strFontPath);

            // Shared application state; its edit and access denied modes change the ALS title icon
            // and whether redo is offered.
            final cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);

            Object oObject = getItem(intPosition);

            // Hidden first so that a recycled row shows the status image only when the Sample
            // branch below turns it on again.
            oViewHolder.imgSAStatus.setVisibility(View.GONE);

            String strDate = "";
            String strTime = "";

            if (oObject instanceof cTaskItem) {
                cTaskItem oTaskItem = (cTaskItem) oObject;

                // displayDateMode -> which audit times are displayed
                if (displayDateMode == 2) {
                    // Start:<date> <time>
                    strDate = String.format("%s %s",
                            DateFormat.getDateFormat(oContext).format(oTaskItem.StartAuditTime),
                            DateFormat.getTimeFormat(oContext).format(oTaskItem.StartAuditTime));
                    // Finish:<date> <time>
                    strTime = oTaskItem.NextAuditTime == null ? "" : String.format("%s %s",
                            DateFormat.getDateFormat(oContext).format(oTaskItem.NextAuditTime),
                            DateFormat.getTimeFormat(oContext).format(oTaskItem.NextAuditTime));
                } else if (displayDateMode == 1) {
                    // Start: <date>
                    strDate = DateFormat.getDateFormat(oContext).format(oTaskItem.StartAuditTime);
                    // Time: <time>
                    strTime = DateFormat.getTimeFormat(oContext).format(oTaskItem.StartAuditTime);
                } else if (oTaskItem.NextAuditTime != null) {
                    // Mode 0: when NextAuditTime is null, both date lines stay empty.
                    strDate = DateFormat.getDateFormat(oContext).format(oTaskItem.NextAuditTime);
                    strTime = DateFormat.getTimeFormat(oContext).format(oTaskItem.NextAuditTime);
                }

                if( cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(oContext) ) {
                    oViewHolder.lblTitle.setText(R.string.helpdeskhome_page_jobtype);
                }
                // Task rows show the date lines and status but never the redo or access denied
                // labels. The description is shown again only for high-priority tasks on the
                // high-priority tab.
                oViewHolder.lblTitle.setVisibility(View.VISIBLE);
                oViewHolder.lblDescription.setVisibility(View.GONE);
                oViewHolder.lblLocation.setVisibility(View.VISIBLE);
                oViewHolder.lblDateLine1.setVisibility(View.VISIBLE);
                oViewHolder.lblDateLine2.setVisibility(View.VISIBLE);
                oViewHolder.lblStatus.setVisibility(View.VISIBLE);
                oViewHolder.lblRedo.setVisibility(View.GONE);
                oViewHolder.lblAccessDenied.setVisibility(View.GONE);



                String strJobName = oTaskItem.Name;

                oViewHolder.lblLocation.setText(cSite.getFormattedPath(oTaskItem.Location));
                oViewHolder.lblDateLine1.setText(strDate);
                oViewHolder.lblDateLine2.setText(strTime);
                oViewHolder.lblStatus.setText(oTaskItem.Status);

                // Green is also the fallback when getIconColor returns none of the three handled
                // values.
                int alphaColor = Color.argb(255, 124, 184, 40);
                switch (oTaskItem.getIconColor(oContext)) {
                    case GREEN:
                        alphaColor = Color.argb(255, 124, 184, 40);  // Green
                        break;
                    case AMBER:
                        alphaColor = Color.argb(255, 255, 165, 0); // Orange
                        break;
                    case RED:
                        alphaColor = Color.RED;
                        break;
                    default:
                        break;
                }

                // Icon glyph: clock for service tasks, briefcase otherwise
                String strIcon = oContext.getString(R.string.icon_case_briefcase);
                if (oTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                    strIcon = oContext.getString(R.string.icon_sa_clock);
                }
                // Builds glyph + space + name; the two-character prefix added next puts the glyph
                // at index 2.
                strJobName = strIcon + " "  + strJobName;

                // Both branches add exactly two characters ("! " or two spaces), so the spans
                // below always find the glyph at index 2. For a HIGH task the text becomes "! " +
                // glyph + " " + name.
                if(oTaskItem.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH) {
                    strJobName = "! " + strJobName;

                    if (getTabType() == cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY) {
                        if (!TextUtils.isEmpty(oTaskItem.TeamName)) {
                            oViewHolder.lblDescription.setVisibility(View.VISIBLE);
                            // The team line appears only when a team name is present; otherwise
                            // the description stays hidden from the reset above.
                            String strTeam = "Team: " + oTaskItem.TeamName;
                            oViewHolder.lblDescription.setText(strTeam);
                        }
                    }
                } else {
                    strJobName = "  " + strJobName;
                    oViewHolder.lblDescription.setVisibility(View.GONE);
                }

                SpannableStringBuilder oStringBuilder = new SpannableStringBuilder(strJobName);

                // !
                oStringBuilder.setSpan(new ForegroundColorSpan(Color.RED),  0,  2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                // Red covers indexes 0 and 1, the "! " or the two spaces. The 1.5x size covers
                // indexes 0 to 2, so it enlarges the glyph too.
                oStringBuilder.setSpan(new RelativeSizeSpan(1.5f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Icon glyph at the 3rd position
                oStringBuilder.setSpan(new CustomTypefaceSpan("", fontFaceIcon), 2, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                // The glyph gets the icon font and the colour chosen from getIconColor. These
                // spans assume the icon string is one character long; a longer string would have
                // only its first character styled.
                oStringBuilder.setSpan(new ForegroundColorSpan(alphaColor),  2,  3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                oViewHolder.lblTitle.setText(oStringBuilder);
                blnIsCompleted = false;
                intColorResId = R.color.text_primary;
            } else if (oObject instanceof cALSDisplayItem) {
                cALSDisplayItem oALSDisplayItem = (cALSDisplayItem) oObject;

                oViewHolder.lblTitle.setVisibility(View.VISIBLE);
                oViewHolder.lblLocation.setVisibility(View.VISIBLE);
                oViewHolder.lblDateLine1.setVisibility(View.VISIBLE);
                oViewHolder.lblDateLine2.setVisibility(View.VISIBLE);

                // A draft result marks the row In-Progress; otherwise the status label is hidden
                // on ALS rows.
                if (oALSDisplayItem.hasDraftQSr) {
                    oViewHolder.lblStatus.setText("In-Progress");
                    oViewHolder.lblStatus.setVisibility(View.VISIBLE);
                } else {
                    oViewHolder.lblStatus.setVisibility(View.GONE);
                }

                // On webservice versions below 18.2, both the access denied and redo labels stay
                // hidden.
                if (cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(oContext)) {
                    if (oALSDisplayItem.AccessDeniedQsDone
                            && oALSDisplayItem.Count_Of_Questionsetresults == 0) {

                        // Shown only when access denied was recorded and no question set results
                        // exist yet.
                        oViewHolder.lblAccessDenied.setVisibility(View.VISIBLE);
                        oViewHolder.lblAccessDenied.setTypeface(fontFaceIcon);
                    } else {
                        oViewHolder.lblAccessDenied.setVisibility(View.GONE);
                    }

                    boolean isOnlyFailed = false;
                    // Redo is offered only when the setting is above 0, a previous result exists,
                    // none has been recorded yet and edit mode is off. A setting of exactly 2
                    // narrows it to previous results that failed.
                    if (cSyncAgentSettings.getShowRedoButton(oContext) > 0
                            && oALSDisplayItem.PreviousQsrId != null
                            && oALSDisplayItem.Count_Of_Questionsetresults <= 0
                            && !oApplicationData.isALSEditMode()) {
                        isOnlyFailed = cSyncAgentSettings.getShowRedoButton(oContext) == 2;
                        // Set color to deep red (when last response was a Fail)
                        // or green (when last Response was a Pass)
                        if (oALSDisplayItem.PreviousQsrFailed) {
                            oViewHolder.lblRedo.setTextColor(oContext.getResources().getColor(R.color.sitetree_node_colour_red));
                        } else {
                            oViewHolder.lblRedo.setTextColor(oContext.getResources().getColor(R.color.sitetree_node_colour_green));
                        }
                        // Hide redo button when it is shown only for failed results and the previous result passed
                        if (!(isOnlyFailed && !oALSDisplayItem.PreviousQsrFailed)) {
                            oViewHolder.lblRedo.setVisibility(View.VISIBLE);
                        } else {
                            oViewHolder.lblRedo.setVisibility(View.GONE);
                        }
                        oViewHolder.lblRedo.setTypeface(fontFaceIcon);
                        // The click listener is replaced on every bind. It reports the position
                        // captured at bind time with redo set to true, unlike row taps, which read
                        // getAdapterPosition when the gesture fires. Exceptions thrown by the
                        // listener are swallowed here.
                        oViewHolder.lblRedo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View oView) {
                                try {
                                    if (mListener != null) {
                                        mListener.OnItemClick(oViewHolder.itemView, intPosition, true);
                                    }
                                } catch (Exception oException) {
                                }
                            }
                        });
                    } else {
                        oViewHolder.lblRedo.setVisibility(View.GONE);
                    }
                } else {
                    oViewHolder.lblAccessDenied.setVisibility(View.GONE);
                    oViewHolder.lblRedo.setVisibility(View.GONE);
                }

                // Dates at or before the epoch count as unset and leave both date lines blank.
                Date oMinDate = new Date(0);

                if (oALSDisplayItem.Nextauditdate != null && oALSDisplayItem.Nextauditdate.after(oMinDate)) {
                    // Dates use the device's locale date and time formats.
                    strDate = DateFormat.getDateFormat(oContext).format(oALSDisplayItem.Nextauditdate);
                    strTime = DateFormat.getTimeFormat(oContext).format(oALSDisplayItem.Nextauditdate);
                } else {
                    strDate = "";
                    strTime = "";
                }

                // The plain name is the default; the branches below prepend a space that an
                // ImageSpan then draws as an icon over index 0.
                SpannableString oSpannableString = new SpannableString(oALSDisplayItem.Name);

                // Edit mode takes precedence over access denied mode, and Sample-prefixed items
                // never get the edit icon.
                if (oApplicationData.isALSEditMode() && !oALSDisplayItem.Name.startsWith("Sample")) {
                    Drawable editIcon = ContextCompat.getDrawable(oContext, R.drawable.ic_editschedule);
                    // An ImageSpan needs drawable bounds; the intrinsic size draws the icon at its
                    // natural size.
                    editIcon.setBounds(0, 0, editIcon.getIntrinsicWidth(), editIcon.getIntrinsicHeight());
                    ImageSpan imageSpan = new ImageSpan(editIcon, ImageSpan.ALIGN_BOTTOM);
                    oSpannableString = new SpannableString(" " + oALSDisplayItem.Name);
                    oSpannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (oApplicationData.isAccessDeniedMode()) {
                    Drawable deniedIcon = ContextCompat.getDrawable(oContext, R.drawable.ic_access_denied);
                    deniedIcon.setBounds(0, 0, deniedIcon.getIntrinsicWidth(), deniedIcon.getIntrinsicHeight());
                    ImageSpan imageSpan = new ImageSpan(deniedIcon, ImageSpan.ALIGN_BOTTOM);
                    oSpannableString = new SpannableString(" " + oALSDisplayItem.Name);
                    oSpannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                oViewHolder.lblTitle.setText(oSpannableString);
                oViewHolder.lblLocation.setText(cSite.getFormattedPath(oALSDisplayItem.Path));
                oViewHolder.lblDateLine1.setText(strDate);
                oViewHolder.lblDateLine2.setText(strTime);

                // The last-audited line appears only for dates after cServerTime.MinimumDate();
                // otherwise its text is cleared and the label hidden.
                if (oALSDisplayItem.Lastauditdate != null && oALSDisplayItem.Lastauditdate.after(cServerTime.MinimumDate())) {
                    oViewHolder.lblDescription.setVisibility(View.VISIBLE);
                    oViewHolder.lblDescription.setText(oContext.getString(R.string.last_audited) + " " + DateFormat.getDateFormat(oContext).format(oALSDisplayItem.Lastauditdate) + " " + DateFormat.getTimeFormat(oContext).format(oALSDisplayItem.Lastauditdate));
                } else {
                    oViewHolder.lblDescription.setText("");
                    oViewHolder.lblDescription.setVisibility(View.GONE);
                }

                // Any recorded question set result marks the row completed, and completed rows are
                // struck through further down.
                blnIsCompleted = oALSDisplayItem.Count_Of_Questionsetresults > 0;

                // Items with an audit frequency of 1 are also shown struck through
                if (cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(oContext)
                        && !blnIsCompleted) {
                    // Auditfrequency is a boxed value; a null frequency leaves the row not
                    // completed.
                    if (oALSDisplayItem.Auditfrequency != null) {
                        if (oALSDisplayItem.Auditfrequency == 1)
                            blnIsCompleted = true;
                    }
                }

                // The due state picks the colour later applied to both title and description: red
                // when overdue, orange when due, primary otherwise.
                switch (oALSDisplayItem.Due) {
                    case OVERDUE:
                        intColorResId = R.color.sitetree_node_colour_red;
                        break;
                    case DUE:
                        intColorResId = R.color.sitetree_node_colour_orange;
                        break;
                    default:
                        intColorResId = R.color.text_primary;
                        break;
                }
                // Only Sample-prefixed items get the location status image, tinted from the colour
                // name returned by cLocationStatistic; an unknown name hides it. Failures here are
                // printed and do not stop the rest of the bind.
                if (oALSDisplayItem.Name.startsWith("Sample")) {
                    try {
                        cLocationStatistic oLocationStatistic = new cLocationStatistic(oALSDisplayItem.LocationId, oALSDisplayItem.TeamId, oContext);
                        String location_colour = oLocationStatistic.getLocationColor();
                        // mutate keeps the tint from spreading to other views that share this
                        // drawable's state.
                        oViewHolder.imgSAStatus.getDrawable().mutate();
                        switch (location_colour) {
                            case "red":
                                // deep red
                                oViewHolder.imgSAStatus.getDrawable().setTint(ContextCompat.getColor(oContext, R.color.sitetree_node_colour_red));
                                oViewHolder.imgSAStatus.setVisibility(View.VISIBLE);
                                break;
                            case "orange":
                                //orange
                                oViewHolder.imgSAStatus.getDrawable().setTint(ContextCompat.getColor(oContext, R.color.sitetree_node_colour_orange));
                                oViewHolder.imgSAStatus.setVisibility(View.VISIBLE);
                                break;
                            case "green":
                                //green
                                oViewHolder.imgSAStatus.getDrawable().setTint(ContextCompat.getColor(oContext, R.color.sitetree_node_colour_green));
                                oViewHolder.imgSAStatus.setVisibility(View.VISIBLE);
                                break;
                            case "gray":
                                //gray
                                oViewHolder.imgSAStatus.getDrawable().setTint(ContextCompat.getColor(oContext, R.color.medium_gray));
                                oViewHolder.imgSAStatus.setVisibility(View.VISIBLE);
                                break;
                            default:
                                oViewHolder.imgSAStatus.setVisibility(View.GONE);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (oObject instanceof cAdhocItem) {
                // Ad hoc rows show only the title, the location and, for drafts, the In-Progress
                // status.
                cAdhocItem oAdhocItem = (cAdhocItem) oObject;

                oViewHolder.lblTitle.setVisibility(View.VISIBLE);
                oViewHolder.lblDescription.setVisibility(View.GONE);
                oViewHolder.lblLocation.setVisibility(View.VISIBLE);
                oViewHolder.lblDateLine1.setVisibility(View.GONE);
                oViewHolder.lblDateLine2.setVisibility(View.GONE);
                oViewHolder.lblStatus.setVisibility(View.GONE);
                oViewHolder.lblRedo.setVisibility(View.GONE);
                oViewHolder.lblAccessDenied.setVisibility(View.GONE);

                oViewHolder.lblTitle.setText(oAdhocItem.Name);
                oViewHolder.lblLocation.setText(oAdhocItem.Site.getFormattedPath());
                blnIsCompleted = oAdhocItem.Count_Of_Questionsetresults > 0;
                intColorResId = R.color.text_primary;

                if (oAdhocItem.hasDraftQSr) {
                    oViewHolder.lblStatus.setText("In-Progress");
                    oViewHolder.lblStatus.setVisibility(View.VISIBLE);
                } else {
                    oViewHolder.lblStatus.setVisibility(View.GONE);
                }
            }

            // Both branches are needed because recycled views keep paint flags from their previous
            // item.
            if (blnIsCompleted) {
                oViewHolder.lblTitle.setPaintFlags(oViewHolder.lblTitle.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                oViewHolder.lblTitle.setPaintFlags(oViewHolder.lblTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            int intColor = ContextCompat.getColor(oContext, intColorResId);
            oViewHolder.lblTitle.setTextColor(intColor);
            oViewHolder.lblDescription.setTextColor(intColor);

            // The divider appears only on the first row of the second list. With three rows in the
            // first list, that is position 3. It stays hidden when the first list is null or
            // empty.
            if (mlstItems00 != null) {
                if (mlstItems00.size() > 0) { // List00
                    if (intPosition == mlstItems00.size()) {
                        oViewHolder.mvDivider.setVisibility(View.VISIBLE);
                    } else {
                        oViewHolder.mvDivider.setVisibility(View.GONE);
                    }
                } else {
                    oViewHolder.mvDivider.setVisibility(View.GONE);
                }
            } else {
                oViewHolder.mvDivider.setVisibility(View.GONE);
            }



            // Odd/Even
            boolean blnThemeColor;
            // Example with three rows in the first list: positions 0 and 2 use the theme colour
            // and positions 1 and 3 dark gray. Position 4 is even but past 3, so it flips to dark
            // gray.
            blnThemeColor = intPosition % 2 == 0;

            // Further into the second list the alternation is inverted
            if (intPosition > mlstItems00.size()) {
                blnThemeColor = !blnThemeColor;
            }

            if (blnThemeColor) {
                TypedValue oTypedValue = new TypedValue();

                Resources.Theme oTheme = oViewHolder.mListLayout.getContext().getTheme();
                // colorPrimary is resolved from the row's theme, so the shading follows the active
                // theme.
                oTheme.resolveAttribute(R.attr.colorPrimary, oTypedValue, true);

                oViewHolder.mListLayout.setBackgroundColor(oTypedValue.data);
            } else {
                oViewHolder.mListLayout.setBackgroundColor(ContextCompat.getColor(oContext, R.color.dark_list_gray));
            }
        } catch (Exception oException) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "onBindViewHolder", oContext, oException);
        }
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both add nothing to the count.
        int intCount = 0;

        if (mlstItems00 != null && mlstItems00.size() > 0) {
            intCount = intCount + mlstItems00.size();
        }

        if (mlstItems01 != null && mlstItems01.size() > 0) {
            intCount = intCount + mlstItems01.size();
        }

        return intCount;
    }


    /**
     * Maps an adapter position across both lists. With 3 rows in the first list and 2 in the
     * second, position 4 becomes 4 - 3 = index 1 of the second list. Negative positions, positions
     * at or past the total, and null lists give null.
     */
    public Object getItem(int intPosition) {
        Object oObject = null;

        if (mlstItems00 != null && mlstItems00.size() > 0) {
            if (intPosition > -1 && intPosition < mlstItems00.size())  {
                return mlstItems00.get(intPosition);
            }
            intPosition = intPosition - mlstItems00.size();
        }

        if (mlstItems01 != null && mlstItems01.size() > 0) {
            if (intPosition > -1 && intPosition < mlstItems01.size())  {
                oObject = mlstItems01.get(intPosition);
            }
        }

        return oObject;
    }

    /**
     * Each list is sorted on its own, so rows never move between the two lists. The view is
     * notified even when both lists are empty.
     */
    public void sort(Context oContext) throws Exception {
        if (mlstItems00 != null && mlstItems00.size() > 0) {
            mSortTaskByPriority(oContext, mlstItems00);
        }

        if (mlstItems01 != null && mlstItems01.size() > 0) {
            mSortTaskByPriority(oContext, mlstItems01);
        }

        notifyDataSetChanged();
    }

    /**
     * Copies the given items into a new list, so later changes to the caller's list do not alter
     * the rows. Also drops the second list; call updateList01 afterwards to add it back. Null
     * input yields an empty first list.
     */
    public void updateList00(Context oContext, ArrayList<Object> arrItems) throws Exception {
        ArrayList<Object> arrList00 = new ArrayList<Object>();

        if (arrItems != null && arrItems.size() > 0) {
            arrList00.addAll(arrItems);
        }

        mlstItems00 = arrList00;
        mlstItems01 = null;

        sort(oContext);
    }

    /**
     * Replaces only the second list and leaves the first as loaded; both lists are then re-sorted.
     * Null input yields an empty second list.
     */
    public void updateList01(Context oContext, ArrayList<Object> arrItems) throws Exception {
        ArrayList<Object> arrList01 = new ArrayList<Object>();

        if (arrItems != null && arrItems.size() > 0) {
            arrList01.addAll(arrItems);
        }

        mlstItems01 = arrList01;

        sort(oContext);
    }

    /**
     * Nulls both lists and notifies only when at least one list holds items; otherwise both fields
     * are left as they are.
     */
    public void clear() {
        if (mlstItems00 != null && mlstItems00.size() > 0
                || mlstItems01 != null && mlstItems01.size() > 0) {

            mlstItems00 = null;
            mlstItems01 = null;

            notifyDataSetChanged();
        }
    }

    /**
     * Scans the merged positions in order, matching only task items by Id, and returns the first
     * match. Returns -1 when nothing matches or when the given UUID is empty; rows of other kinds
     * never match.
     */
    public int getPosition(final UUID moItemId) {
        int intPos = -1;

        if (cApplicationData.IsEmptyUUID(moItemId)) {
            return intPos;
        }

        for (int intCounter= 0; intCounter < getItemCount(); intCounter++) {
            Object oObject = getItem(intCounter);

            if (oObject instanceof cTaskItem) {
                cTaskItem oTaskItem = (cTaskItem) oObject;

                if (!cApplicationData.IsEmptyUUID(oTaskItem.Id)) {
                    if (oTaskItem.Id.equals(moItemId)) {
                        intPos = intCounter;
                        return intPos;
                    }
                }
            }
        }

        return intPos;
    }

    /**
     * Sorts in place using two settings read once beforehand, so every comparison in one sort uses
     * the same mode. Status sorting wins over start-time sorting; if neither is set, tasks sort by
     * NextAuditTime.
     */
    private void mSortTaskByPriority(Context oContext, ArrayList<Object> arrItems) throws Exception {
        if (arrItems == null || arrItems.size() == 0) {
            return;
        }

        final boolean blnStatus = cApplicationData.sharedApplicationData(oContext).getIsSortByStatusLV();
        final boolean blnSortByStartTime = cApplicationData.sharedApplicationData(oContext).getIsSortByStartDate();

        Collections.sort(arrItems, new Comparator<Object>() {
            @Override
            public int compare(Object oItem01, Object oItem02) {
                int intReturn = 0;

                // Any pair that includes a non-task item compares as equal. Collections.sort is
                // stable, so such items keep their relative order.
                if ((oItem01 instanceof cTaskItem) && (oItem02 instanceof cTaskItem)) {
                    cTaskItem oTaskItem01 = (cTaskItem)oItem01;
                    cTaskItem oTaskItem02 = (cTaskItem)oItem02;

                    // Priority
                    if ((oTaskItem01.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH) ^ (oTaskItem02.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH)) {
                        // oTaskItem01 is HIGH and oTaskItem02 not OR
                        // oTaskItem01 is not HIGH and oTaskItem02 is
                        if (oTaskItem01.Priority == null){
                            // Exactly one side is HIGH here, so a null priority on one side means
                            // the other task is the HIGH one, and the null-priority task goes
                            // after it.
                            return 1;
                        } else if (oTaskItem02.Priority == null){
                            return -1;
                        } else {
                            // The operands are swapped, so priorities sort in descending enum
                            // declaration order.
                            return oTaskItem02.Priority.compareTo(oTaskItem01.Priority);
                        }
                    } else {
                        if (blnStatus) {
                            // With status sorting, a null status sorts before any non-null
                            // status. Null start or next times compare as
                            // equal.
                            if (oTaskItem01.Status == null || oTaskItem02.Status == null) {
                                // A null status sorts before any non-null status, and two null
                                // statuses compare as equal.
                                return oTaskItem01.Status == null ? (oTaskItem02.Status == null ? 0 : -1) : 1;
                            }

                            intReturn = oTaskItem01.Status.compareTo(oTaskItem02.Status);
                        } else if (blnSortByStartTime) {
                            if (oTaskItem01.StartAuditTime == null || oTaskItem02.StartAuditTime == null) {
                                // A null start time on either side makes the pair compare as
                                // equal; NextAuditTime is handled the same way below.
                                return 0;
                            }
                            intReturn = oTaskItem01.StartAuditTime.compareTo(oTaskItem02.StartAuditTime);
                        } else {
                            if (oTaskItem01.NextAuditTime == null || oTaskItem02.NextAuditTime == null) {
                                return 0;
                            }
                            intReturn = oTaskItem01.NextAuditTime.compareTo(oTaskItem02.NextAuditTime);
                        }
                    }
                }

                return intReturn;
            }
        });
    }

    /**
     * Looks up every row view once by id. It is an inner class so that its gesture listener can
     * reach the adapter's mListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mvDivider;
        public final LinearLayout mListLayout;
        public final TextView lblTitle;
        public final TextView lblDescription;
        public final TextView lblLocation;
        public final TextView lblDateLine1;
        public final TextView lblDateLine2;
        public final TextView lblStatus;
        public final TextView lblRedo;
        public final TextView lblAccessDenied;
        public final ImageView imgSAStatus;

        ViewHolder(final View oView) {
            super(oView);
            mListLayout = (LinearLayout) oView.findViewById(R.id.list_tablayout);
            mvDivider = oView.findViewById(R.id.list_lv_divider);
            lblTitle = (TextView) oView.findViewById(R.id.list_lv_lblTitle);
            lblDescription = (TextView) oView.findViewById(R.id.list_lv_lblDescription);
            lblLocation = (TextView) oView.findViewById(R.id.list_lv_lblLocation);
            lblDateLine1 = (TextView) oView.findViewById(R.id.list_lv_lblDate);
            lblDateLine2 = (TextView) oView.findViewById(R.id.list_lv_lblTime);
            lblStatus = (TextView) oView.findViewById(R.id.list_lv_lblStatus);
            lblRedo = (TextView) oView.findViewById(R.id.list_lv_redo);
            lblAccessDenied = (TextView) oView.findViewById(R.id.list_lv_access_denied);
            imgSAStatus = (ImageView) oView.findViewById(R.id.list_lv_sa_status);

            // Touches on the row layout are routed through a gesture detector
            // to report single tap, double tap and long press
            final GestureDetector oGestureDetector = new GestureDetector(mListLayout.getContext(), new cRecyclerViewGestureListener());

            mListLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The detector's result tells the framework whether this touch was consumed.
                    return oGestureDetector.onTouchEvent(event);
                }
            });
        }

        /**
         * onSingleTapConfirmed fires only after the detector rules out a double tap, so a double
         * tap reports only OnItemDoubleClick.
         */
        public class cRecyclerViewGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public void onLongPress(MotionEvent motionEvent) {
               if (mListener != null) {
                    // getAdapterPosition is read when the gesture fires and can be
                    // RecyclerView.NO_POSITION while the adapter has pending changes.
                    int intPosition = getAdapterPosition();

                    mListener.OnItemLongPress(mListLayout, intPosition);
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                Boolean blnEventConsumed = false;

                try {
                    if (mListener != null) {
                        int intPosition = getAdapterPosition();

                        mListener.OnItemClick(mListLayout, intPosition, false);
                        blnEventConsumed = true;
                    }
                } catch(Exception oException){
                    cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "RecyclerView.ViewHolder.onSingleTapConfirmed", mListLayout.getContext(), oException);
                }

                // When no listener is set, the default handling result is returned instead.
                return blnEventConsumed ? blnEventConsumed : super.onSingleTapConfirmed(motionEvent);
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                Boolean blnEventConsumed = false;

                try {
                    if (mListener != null) {
                        int intPosition = getAdapterPosition();
                        mListener.OnItemDoubleClick(mListLayout, intPosition);

                        blnEventConsumed = true;
                    }
                } catch(Exception oException){
                    cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "RecyclerView.ViewHolder.onDoubleTap", mListLayout.getContext(), oException);
                }

                return blnEventConsumed ? blnEventConsumed : super.onDoubleTap(motionEvent);
            }
        }
    }

    /**
     * Implemented by the owner of the list; redo is true only for clicks on the redo label.
     */
    public interface iLVTabsUIEventListener {
        void OnItemClick(View oView, int intPosition, boolean redo);
        void OnItemDoubleClick(View oView, int intPosition);
        void OnItemLongPress(View oView, int intPosition);
    }
}
