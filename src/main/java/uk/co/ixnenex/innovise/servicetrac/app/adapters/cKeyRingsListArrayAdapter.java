/*
 * Feeds a list of key ring wrappers into list rows and narrows that list on demand. The adapter
 * keeps two references: marrOriginalKeyRings is the full list given at construction, and
 * marrKeyRings is the list currently shown. filter() or the Filter from getFilter() replaces
 * marrKeyRings with a subset and then calls notifyDataSetChanged. getCount, getView and, for
 * in-range positions, getItem all read marrKeyRings, so rows follow the latest filter. Clicks on a
 * row's items button and image link go to an optional listener, which learns the row from a
 * position or URL string stored in the view's tag.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;

public class cKeyRingsListArrayAdapter extends ArrayAdapter<cKeyRing_SpinnerWrapper> implements Filterable {

    private static final String kDEBUG_TAG = "cKeyRingLstAdapter";

    /**
     * Callbacks from row controls: onShowImage gets the URL held in the image link's tag, and
     * onItemDisclosure gets the row position parsed from the items button's tag.
     */
    public  interface cKeyRingsListArrayAdapterListener {
        void onShowImage(String imageUrl);
        void onItemDisclosure(final int position);
    }

    /**
     * Rows currently shown. It starts as the same list object as marrOriginalKeyRings, and this
     * class only reassigns it, never adds to or removes from it.
     */
    private ArrayList<cKeyRing_SpinnerWrapper> marrKeyRings;
    /**
     * Unfiltered source that both filter paths read; it is the same list object that was passed to
     * the constructor.
     */
    private ArrayList<cKeyRing_SpinnerWrapper> marrOriginalKeyRings;
    /**
     * Optional: it is null until setListener is called, and each click handler checks for null
     * before calling it.
     */
    private cKeyRingsListArrayAdapterListener listener;

    /** The is multi select mode. */
    private boolean multiSelectMode;

    public void setListener(cKeyRingsListArrayAdapterListener pListener){
        listener = pListener;
    }

    // constructor
    public cKeyRingsListArrayAdapter(Activity context,
                                 ArrayList<cKeyRing_SpinnerWrapper> arrKeyRings) {
        // The base ArrayAdapter holds the same full list, which is what getItem falls back to.
        super(context, R.layout.list_keyringslist, arrKeyRings);
        marrOriginalKeyRings = arrKeyRings;
        marrKeyRings = arrKeyRings;
        listener = null;
    }

    // Set the is multi select mode value.
    public void setMultiSelectMode(boolean pMode)
    {
        // This is read only in getView, so rows already on screen keep their checkbox state until
        // they are bound again.
        multiSelectMode = pMode;
    }

    // Is the view in multi select mode
    public boolean isMultiSelectMode()
    {
        return multiSelectMode;
    }

    @Override
    public int getCount() {
        try
        {
            // A null list counts as empty, and the catch logs any failure and reports zero as
            // well.
            if (null != marrKeyRings)
                return marrKeyRings.size();
            else
                return 0;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getCount", getContext(), e);
            return 0;
        }
    }

    @Override
    public cKeyRing_SpinnerWrapper getItem(int position) {

        final int arraySize = (marrKeyRings == null) ? 0 : marrKeyRings.size();

        // A position outside the filtered list goes to the base adapter, which indexes the full
        // constructor list. For example, position 5 with three filtered rows returns the sixth
        // ring of the original list.
        if (marrKeyRings != null && position >=0 && arraySize > position)
            return marrKeyRings.get(position);
        else
            return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            if (convertView == null) {

                // Get a new instance of the row layout view
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                // The row is inflated with no parent, and the finds and click wiring below run
                // only once for each new row view.
                convertView = inflater.inflate(R.layout.list_keyringslist, null);

                // Hold the view objects in an object, that way the don't need to be "re- retrieved"
                ViewHolder holder = new ViewHolder();
                holder.chkSelected = (ImageView)convertView.findViewById(R.id.list_keyringslist_selected);
                holder.lblCase = (TextView)convertView.findViewById(R.id.list_keyringslist_keycasetxt);
                holder.lblKeyring = (TextView)convertView.findViewById(R.id.list_keyringslist_keyringtxt);
                holder.lblSealId = (TextView)convertView.findViewById(R.id.list_keyringslist_keysealidtxt);
                holder.lblHook = (TextView)convertView.findViewById(R.id.list_keyringslist_hooktxt);
                holder.lblItems = (TextView)convertView.findViewById(R.id.list_keyringslist_itemstxt);
                holder.btnShowItems = (ImageButton)convertView.findViewById(R.id.list_keyringslist_items_btn);
				holder.lblLastComment = (TextView)convertView.findViewById(R.id.list_keyringslist_lastcomment);
                holder.lblSummary = (TextView)convertView.findViewById(R.id.list_keyringslist_summary);
                holder.llDetails = (LinearLayout)convertView.findViewById(R.id.list_keyringslist_details);

                // This listener is set once per inflated row, so it cannot capture a position.
                // Instead it parses the string that each bind writes into the button's tag: a row
                // last bound at position 3 carries "3" and fires onItemDisclosure(3).
                holder.btnShowItems.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (listener != null) {
                            listener.onItemDisclosure(Integer.parseInt((String) arg0.getTag()));
                        }
                    }
                });

                holder.lblKeyringImage = (TextView)convertView.findViewById(R.id.list_keyring_image_link);
                // This follows the same pattern with the image URL as the tag. A null tag, set for
                // rows without an image, suppresses the callback.
                holder.lblKeyringImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag()!=null && listener != null)
                            listener.onShowImage((String)view.getTag());
                    }
                });

                // Checkbox visibility is set here when the row is first inflated and set again
                // on every bind, so a later change of multi select mode reaches recycled rows.
                if (isMultiSelectMode()) {
                    holder.chkSelected.setVisibility(View.VISIBLE);
                } else {
                    holder.chkSelected.setVisibility(View.GONE);
                }

                // Storing the holder lets later binds of this recycled view skip the findViewById
                // lookups.
                convertView.setTag(holder);
            }
                
            // Get view holder
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Get the current Key Ring wrapper
            cKeyRing_SpinnerWrapper w = marrKeyRings.get(position);

            // Set up the item view
            holder.lblCase.setText("Key Case: " + w.KeyCaseName);
            // String concatenation turns a null field into the text "null", for example "Hook:
            // null".
            holder.lblKeyring.setText("Keyring: " + w.Name);
            holder.lblHook.setText("Hook: " + w.HookNumber);
            holder.lblItems.setText("Items: " + w.NumberOfKeys);

            // The last comment label is hidden on every bind; nothing in this adapter fills it.
            holder.lblLastComment.setVisibility(View.GONE);
            
            // A broken seal shows the previous seal id struck through
            String sealIdPrevious = w.SealIdPrevious;
            // A broken seal shows SealIdPrevious instead of SealId. The SPANNABLE buffer type
            // makes getText return a Spannable, and the span then covers the whole id, for example
            // characters 0 to 6 of a six-character id. A null previous id leaves the label without
            // a span.
            if (w.SealBroken) {
                StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
                holder.lblSealId.setText(sealIdPrevious, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) holder.lblSealId.getText();
                if (sealIdPrevious != null) {
                    spannable.setSpan(
                            STRIKE_THROUGH_SPAN,
                            0,
                            sealIdPrevious.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                holder.lblSealId.setText(w.SealId);
            }

            // Tag and visibility are set on both branches, so a recycled row never keeps an
            // earlier row's image URL.
            if (!TextUtils.isEmpty(w.ImageUrl)){
                holder.lblKeyringImage.setTag(w.ImageUrl);
                holder.lblKeyringImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.lblKeyringImage.setTag(null);
                holder.lblKeyringImage.setVisibility(View.GONE);
            }

            if (isMultiSelectMode()) {
                holder.chkSelected.setVisibility(View.VISIBLE);

                // The icon is chosen on every bind because a recycled view may last have shown a
                // row with the other selection state.
                if (w.selected) {
                    holder.chkSelected.setImageDrawable(getContext().getDrawable(R.drawable.ic_checked));
                } else {
                    holder.chkSelected.setImageDrawable(getContext().getDrawable(R.drawable.ic_unchecked));
                }
                holder.chkSelected.setTag(String.valueOf(position));
            } else {
                holder.chkSelected.setVisibility(View.GONE);
            }

            // This is rewritten on every bind so that the items button's shared click handler
            // reports this row's current position.
            holder.btnShowItems.setTag(String.valueOf(position));

            // If keyring is "No Keyrings Required", only show name and no keyring details.
            if (w.Name.equals("No Keyrings Required")) {
                // The name match is exact and case sensitive. A matching row shows only the
                // summary label; every other row clears and hides the summary and shows the
                // details block.
                holder.lblSummary.setText(w.Name);
                holder.lblSummary.setVisibility(View.VISIBLE);
                holder.llDetails.setVisibility(View.GONE);
            } else {
                holder.lblSummary.setText("");
                holder.lblSummary.setVisibility(View.GONE);
                holder.llDetails.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Errors are logged rather than thrown, and the view is still returned, possibly only
            // partly bound.
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", getContext(), e);
        }

        // return the view
        return convertView;
    }

    /**
     * Narrows the shown rows by seal state and by text, then returns how many remain. A null
     * argument turns that test off, and when both are null the original list object itself is
     * restored. Text matching is case-insensitive against each wrapper's toString(true). For
     * example, with pbSealBroken true and pszFilter "hook", a ring is kept only if its seal is
     * broken and its text contains "Hook" in any case.
     */
    public int filter(Boolean pbSealBroken, String pszFilter) {


        ArrayList<cKeyRing_SpinnerWrapper> arrKeyRings = new ArrayList<cKeyRing_SpinnerWrapper>();

        if (pbSealBroken == null && pszFilter == null) {
            // Not to set the constraint
            arrKeyRings = marrOriginalKeyRings;
        } else {
            for (int i = 0; i < marrOriginalKeyRings.size(); i++) {

                Boolean bInclude = true;

                if (pbSealBroken != null && marrOriginalKeyRings.get(i).SealBroken != pbSealBroken) {
                    bInclude = false;
                }

                if (pszFilter != null && !marrOriginalKeyRings.get(i).toString(true).toLowerCase().contains(pszFilter.toLowerCase())) {
                    bInclude = false;
                }

                if (bInclude == true) {
                    arrKeyRings.add(marrOriginalKeyRings.get(i));
                }
            }
        }

        // notifyDataSetChanged makes the attached list rebind its rows from the new marrKeyRings.
        marrKeyRings = arrKeyRings;
        notifyDataSetChanged();

        return marrKeyRings.size();
    }

    @Override
    public Filter getFilter() {
        // Returns a new Filter on each call, and it filters by seal state only. A null or empty
        // constraint restores the full list; the text "1" keeps broken seals, and any other text,
        // such as "0" or "abc", keeps unbroken ones. The platform runs performFiltering on a
        // worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<cKeyRing_SpinnerWrapper> retArr = new ArrayList<cKeyRing_SpinnerWrapper>();

                if (constraint == null || constraint.length() == 0) {
                    // Not to set the constraint
                    results.count = marrOriginalKeyRings.size();
                    results.values = marrOriginalKeyRings;
                } else {
                    boolean broken_keyring = constraint.toString().equals("1");
                    for (int i = 0; i < marrOriginalKeyRings.size(); i++) {
                        if (marrOriginalKeyRings.get(i).SealBroken == broken_keyring) {
                            retArr.add(marrOriginalKeyRings.get(i));
                        }
                    }
                    results.count = retArr.size();
                    results.values = retArr;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the result list; on the unfiltered path this is marrOriginalKeyRings
                // itself.
                marrKeyRings = (ArrayList<cKeyRing_SpinnerWrapper>) results.values;

                notifyDataSetChanged();
            }
        };
    }


    /**
     * Hold the view objects in an object, that
     * way the don't need to be "re-retrieved"
     */
    private static class ViewHolder {

        // Views
        public ImageView chkSelected;
        public TextView lblCase;
        public TextView lblKeyring;
        public TextView lblSealId;
        public TextView lblHook;
        public TextView lblItems;
		public TextView lblLastComment;
        public ImageButton btnShowItems;
        public TextView lblSummary;
        public TextView lblKeyringImage;
        /**
         * Hidden for the "No Keyrings Required" row, which shows lblSummary instead.
         */
        public LinearLayout llDetails;
    }
}
