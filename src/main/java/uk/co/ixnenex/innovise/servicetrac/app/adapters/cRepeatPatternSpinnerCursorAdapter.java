/*
 * Binds repeat pattern names from a cursor into spinner rows, both in the closed spinner and in
 * its drop-down list. bindView lets the base class bind the mapped columns, then sets text1 from
 * the inno_repeatpatternname column, caching the view and column index in a ViewHolder on the row.
 * getDropDownView reads the same column from the cursor's current row after the base class has
 * bound the view.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

public class cRepeatPatternSpinnerCursorAdapter extends SimpleCursorAdapter
{

	private static final String TAG = "cRepeatPatCrsrAdptr";

	public cRepeatPatternSpinnerCursorAdapter(Context context, int layout,
			Cursor c, String[] from, int[] to, int flags)
	{
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void bindView(View v, Context context, Cursor c)
	{
		if((v != null) && (context != null) && (c != null))
		{
			try{
				// A one-column cursor bound to a TextView row is treated as empty and shown blank.
				if ((c.getColumnCount() == 1) && (v instanceof TextView))
				{
					// Nothing to bind in the empty case, so clear the text.
					TextView rowTextView = (TextView)v.findViewById(android.R.id.text1);
					rowTextView.setText("");
				}
				else
				{
			
					// Content
					super.bindView(v, context, c);
	
					// The column index is cached from the first cursor that binds this view, and
					// later binds reuse it. It stays correct only while the cursor's column order
					// is unchanged.
					ViewHolder holder = (ViewHolder) v.getTag();
					if (holder == null) {
		
						holder = new ViewHolder();
		
						// Get the views
						holder.lblTitle = (TextView) v.findViewById(android.R.id.text1);
		
						// Get the column indexes
						holder.Title_ColumnIndex = c.getColumnIndexOrThrow("inno_repeatpatternname");
						
						// Store
						v.setTag(holder);
					}
	
					// For the line name
					if ((holder.lblTitle != null) && (holder.Title_ColumnIndex > -1)) {
						String strTitle = c.getString(holder.Title_ColumnIndex);
						holder.lblTitle.setText(strTitle);
					}
				}
			} catch(Exception e){
   				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getView", context, e);
            }
		}
	}
	
	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		
		try{
		convertView = super.getDropDownView(position, convertView, parent); 
		  final TextView itemTextView = (TextView)convertView.findViewById(android.R.id.text1);
		  Cursor c = getCursor();
		  if ((c != null)&&(c.getCount()>0))
		  {
			// The base getDropDownView has already moved the cursor to this position, so this
			// reads that row. Any error here is swallowed, and the view is returned as it stands.
			final String title = c.getString(getCursor().getColumnIndexOrThrow("inno_repeatpatternname"));
		    itemTextView.setText(title);
		  }
		} catch(Exception e){}
	    
	    return convertView;  
	}
	
	@Override
	public long getItemId(int position)
	{
		// The id is the position itself while it is below the cursor's count, so position 2 of 5
		// gives 2. A null cursor or a position at or past the end gives 0.
		long itemId = 0;

		Cursor c = getCursor();

		if((c != null) && (position < c.getCount()))
		{
			itemId = position;
		}

		return itemId;
	}

	// Hold the view objects in an object, that
	// way the don't need to be "re-retrieved"
	private static class ViewHolder
	{

		// Text views
		public TextView lblTitle;

		// Column indexes
		public int Title_ColumnIndex;
	}
	
}
