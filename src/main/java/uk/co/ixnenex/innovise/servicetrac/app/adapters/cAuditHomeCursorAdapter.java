/*
 * Binds audit-home rows from a cursor. The base SimpleCursorAdapter runs its column mapping first,
 * then the views and the name column index are cached in a ViewHolder stored as the row's tag.
 * Each row that binds without error gets a struck-through red title and a visible spanner icon
 * drawn from an asset font. Failures during binding are logged to analytics and are not thrown.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

public class cAuditHomeCursorAdapter extends SimpleCursorAdapter {
    
    private static final String kDEBUG_TAG = "cAuditHomeCursorAdapter";
    private static final String RED = "#FF0000";
    private static final String GREEN = "#262055";
	
	public cAuditHomeCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
	
	@Override
	public void bindView(View convertView, Context context,
			Cursor cursor) {
				
		// Null arguments skip binding entirely, so a recycled view keeps whatever content it
		// already had.
		if (convertView == null || context == null || cursor == null)
			return;

		super.bindView(convertView, context, cursor);

		try {
			// Get ViewHolder reference
			ViewHolder vh = (ViewHolder) convertView.getTag();
			
			// Initialise ViewHolder if null
			if (vh == null) {
				// The holder is built once per row view, and later binds on the same recycled view
				// reuse the tag. This means the font load and view lookups run once per view, not
				// once per bind.
				vh = new ViewHolder();
				
				vh.lblTitle = (TextView) convertView.findViewById(R.id.audithome_list_text);
				vh.imgSpanner = (TextView) convertView.findViewById(R.id.audithome_list_image);
				
                // Loads the typeface from the asset path held in the font_path string, so the
                // spanner TextView shows a font glyph instead of an image.
                Typeface materialsFont = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_path));
                vh.imgSpanner.setTypeface(materialsFont);

				vh.imgDisclosure = (TextView) convertView.findViewById(R.id.audithome_list_disclosure);

				// Get Column Indexes
				vh.Loc_Name_ColumnIndex = cursor.getColumnIndexOrThrow("inno_name");

				// Storing the holder as the tag is what lets later binds skip the setup above. The
				// cached column index assumes that every cursor bound to this view has the same
				// column layout.
				convertView.setTag(vh);
			}

			// *** ViewHolder is now ready for use, initialised and Column Indexes acquired ***
			
			// Set values
			
			vh.lblTitle.setText(cursor.getString(vh.Loc_Name_ColumnIndex));
			// Strike-through is ORed into the existing paint flags so the other flags survive.
			// Nothing here clears it, so a recycled view keeps it.
			mSetTextStrike(vh.lblTitle);
			mSetTextColor(vh.lblTitle, RED);
			mSetSpannerVisibility(vh.imgSpanner, View.VISIBLE);
			
		} catch (Exception ex) {
			// Errors from the view lookup, a missing inno_name column or binding are reported and
			// swallowed, so a bad row shows partial data and the list keeps running.
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", context, ex);
		}
		
	}
	
	private void mSetSpannerVisibility(TextView imgSpanner, int intVisiblity) {
		imgSpanner.setVisibility(intVisiblity);
	}

	private void mSetTextStrike(TextView lblTitle) {		
		lblTitle.setPaintFlags(lblTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	private void mSetTextColor(TextView lblTitle, String sHexColour)
	{
		lblTitle.setTextColor(Color.parseColor(sHexColour));
	}
	
	
	// *****************************************************************************************
	// * Private ViewHolder Class
	// *****************************************************************************************
	
    private static class ViewHolder {
        
    	public TextView lblTitle;
    	public TextView imgSpanner;
		public TextView imgDisclosure;
		/**
		 * Index of the inno_name column, resolved once from the cursor that was bound when this
		 * view's holder was created.
		 */
		public int 		Loc_Name_ColumnIndex;

    }
	
	
	
}
