/*
 * Shows a list of answers, each row with the answer name and an info button. Clicks are passed
 * back by row position to the two listeners given at construction. The info button is hidden when
 * an answer has no description, and rows reuse inflated views through a ViewHolder kept in the
 * view's tag.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;

public class cListPopupWindowAdapter extends BaseAdapter {

    /**
     * The constructor overwrites this default, so the list passed in is the one read on each call.
     */
    private List<cAnswer> mDataSource = new ArrayList<cAnswer>();
    private LayoutInflater layoutInflater;

    private OnClickInfoButtonListener clickInfoButtonListener;
    private OnClickTitleListener clickTitleListener;

    public interface OnClickInfoButtonListener{
        void onClickInfoButton(int position);
    }

    public interface OnClickTitleListener{
        void onClickTitle(int position);
    }

    /**
     * Constructor.
     * @param inflator
     *            Use this inflater to inflate views for the list
     * @param dataSource
     *            List of answers
     * @param clickInfoButtonListener
     *            Called when an item's info button is clicked
     * @param clickTitleListener
     *            Called when an item's title is clicked
     */
    cListPopupWindowAdapter(LayoutInflater inflator, List<cAnswer> dataSource, OnClickInfoButtonListener clickInfoButtonListener, OnClickTitleListener clickTitleListener) {
        mDataSource = dataSource;
        layoutInflater = inflator;
        this.clickInfoButtonListener = clickInfoButtonListener;
        this.clickTitleListener = clickTitleListener;
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public cAnswer getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position, as the click callbacks do.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            // The row is inflated with no parent; the holder stored in the tag spares later binds
            // the lookups.
            view = this.layoutInflater.inflate(R.layout.item_list_popup_window, null);
            holder.tvTitle = (TextView) view.findViewById(R.id.text_title);
            holder.btnInfo = (ImageButton) view.findViewById(R.id.button_info);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        final cAnswer answer = getItem(position);
        holder.tvTitle.setText(answer.Name);

        if (TextUtils.isEmpty(answer.Description)) {
            // INVISIBLE rather than GONE keeps the button's space in the row.
            holder.btnInfo.setVisibility(View.INVISIBLE);
        } else {
            holder.btnInfo.setVisibility(View.VISIBLE);
        }

        // New listeners are set on every bind so they capture this bind's position. A recycled row
        // therefore reports the position it now shows, not the one it was created for.
        holder.btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickInfoButtonListener.onClickInfoButton(position);
            }
        });

        holder.tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTitleListener.onClickTitle(position);
            }
        });

        return view;
    }

    public class ViewHolder {
        private TextView tvTitle;
        private ImageButton btnInfo;
    }
}
