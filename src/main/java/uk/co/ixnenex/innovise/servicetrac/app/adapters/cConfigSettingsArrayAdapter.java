/*
 * Shows configuration settings as title and value rows, taken from a list that the caller passes
 * in and that the adapter keeps by reference. Count, item lookup and row binding all index that
 * list directly. Exceptions in counting and binding are logged to analytics.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cConfigSettingsItem;

public class cConfigSettingsArrayAdapter extends ArrayAdapter<cConfigSettingsItem> 
{

    private static final String TAG = "cConf.Set.ArrayAdapter";
	private ArrayList<cConfigSettingsItem> marrConfigSettingsItem;

	public cConfigSettingsArrayAdapter(Context context, ArrayList<cConfigSettingsItem> arrConfigSettingsItem) {
		super(context, R.layout.list_config_settings);
		marrConfigSettingsItem = arrConfigSettingsItem;
	}
	
	@Override
	public int getCount()
	{   
		try {
			// A null list throws here and is reported as zero rows.
			return marrConfigSettingsItem.size();

		} catch (Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getCount", getContext(), ex);
			return 0;
		}
	}

    @Override
    public cConfigSettingsItem getItem(int position) {
        // Indexes the list directly, so an out-of-range position throws to the caller.
        return marrConfigSettingsItem.get(position);
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
	   try {

		   // The layout is inflated and the holder is built only for a new row; recycled views
		   // reuse the tag.
		   if (convertView == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_config_settings, null);
				
				ViewHolder viewHolder = new ViewHolder();

				viewHolder.lblValue = (TextView) convertView.findViewById(R.id.list_item_value); 
				viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.list_item_title); // title

				convertView.setTag(viewHolder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			cConfigSettingsItem auditpartneritem = marrConfigSettingsItem.get(position);
			
            // Both fields are set on every call, so a recycled row never shows another item's
            // text.
            holder.lblValue.setText(auditpartneritem.Value);
            holder.lblTitle.setText(auditpartneritem.Title);

	   } catch (Exception ex){
           cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getView", getContext(), ex);
	   }		
		
		return convertView;
	}
	
    private static class ViewHolder {
        public TextView lblValue;
        public TextView lblTitle;
    }
    
}
