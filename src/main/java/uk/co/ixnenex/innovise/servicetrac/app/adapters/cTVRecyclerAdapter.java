/*
 * Shows a list of strings as rows of the list_treeview layout in a RecyclerView. Rows alternate
 * between the theme's primary colour and a gray background, and one chosen row is drawn as white
 * text on black. setSelected stores that row's index and rebinds every row, so the old highlight
 * is cleared when a new one is drawn.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.R;

public class cTVRecyclerAdapter extends RecyclerView.Adapter<cTVRecyclerAdapter.ViewHolder> {

    private List<String> mItems;
    /**
     * Index of the highlighted row; starting at -1 means no bound position matches until
     * setSelected is called.
     */
    private int mintSelectedPosition = -1;

    /**
     * Simple data set adapter that creates list items from a list of strings
     */
    public cTVRecyclerAdapter(List<String> items) {
        // The list is kept by reference, so getItemCount and binding always read its current
        // contents.
        mItems = items;
    }

    @Override
    public cTVRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_treeview, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        String toShow = mItems.get(i);
        viewHolder.mTextView.setText(toShow);
        TypedValue typedValue = new TypedValue();
        // Even rows use the colorPrimary theme attribute and odd rows use gray, e.g. position 0 is
        // primary and position 1 is gray.
        if ((i % 2) == 0) {
            viewHolder.mListLayout.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            viewHolder.mListLayout.setBackgroundColor(typedValue.data);
        } else {
            viewHolder.mListLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mListLayout.getContext(), R.color.dark_list_gray));
        }
        // Text colour is reset on every bind because a recycled holder may still carry white text
        // from an earlier selected row.
        viewHolder.mTextView.setTextColor(Color.DKGRAY);
        // The highlight must come after the striping so that it overrides both colours set above.
        if(i == mintSelectedPosition) {
            viewHolder.mTextView.setTextColor(ContextCompat.getColor(viewHolder.mListLayout.getContext(), R.color.white));
            viewHolder.mListLayout.setBackgroundColor(ContextCompat.getColor(viewHolder.mListLayout.getContext(), R.color.black));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout mListLayout;
        private final TextView mTextView;

        ViewHolder(View v) {
            super(v);
            mListLayout = (RelativeLayout)v.findViewById(R.id.list_treeview_layout);
            mTextView = (TextView) v.findViewById(R.id.list_treeview_location);
        }
    }

    public void setSelected(int intSelected) {
        this.mintSelectedPosition = intSelected;
        // Rebinding everything also redraws the previously selected row, which has no stored index
        // to notify on its own.
        this.notifyDataSetChanged();
    }
}
