/*
 * Lists the audit partners of the current audit session. The list is read live from the shared
 * application data on every count, item and view request, so the adapter holds no copy of its own.
 * Each row shows the partner name, a required-field star that is red until the partner has signed
 * and black after, and a tick once a signature exists. isEnabled makes only unsigned partners
 * selectable. Exceptions are logged to analytics and answered with a default such as zero, null or
 * the view as it stands.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditpartner;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditpartnerItem;

public class cAuditPartnerListArrayAdapter extends ArrayAdapter<cAuditpartnerItem> 
{
    private static final String RED = "#FF0000";
    private static final String BLACK = "#000000";
    private static final String TAG = "cA.P.ArrayAdapter";

	/**
	 * No backing array is passed to the base class; the overrides below supply the count and the
	 * items from the current audit session.
	 */
	public cAuditPartnerListArrayAdapter(Context context) {
		super(context, R.layout.list_auditpartner);
	}
	
	@Override
	public int getCount()
	{   
		// A null partner list counts as zero rows, and any exception while reaching the shared
		// data also gives zero.
		int count = 0;
		
		try {
			ArrayList<cAuditpartnerItem> marrAuditPartnerItem = null;
			marrAuditPartnerItem = cApplicationData.sharedApplicationData(getContext()).getCurrentAuditSession(getContext()).getAuditPartnerList();

			if(marrAuditPartnerItem != null)
			    count = marrAuditPartnerItem.size();

		} catch (Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getCount", getContext(), ex);
			return 0;
		}
		
		return count;
	}

    @Override
    public cAuditpartnerItem getItem(int position) {
        try {

            // An out-of-range position returns null instead of throwing. The size is checked again
            // against the list fetched just below.
            if (position < getCount()) {
                ArrayList<cAuditpartnerItem> marrAuditPartnerItem = null;

                marrAuditPartnerItem = cApplicationData.sharedApplicationData(getContext()).getCurrentAuditSession(getContext()).getAuditPartnerList();

                if (marrAuditPartnerItem != null && position < marrAuditPartnerItem.size()) {
                    return marrAuditPartnerItem.get(position);
                } else
                    return null;
            } else
                return null;

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getItem", getContext(), ex);

        }

        return null;
    }

    @Override
    public boolean isEnabled(int position) {

        try {
            cAuditpartnerItem auditpartnerItem = getItem(position);

            // Signed partners are disabled so they cannot be chosen again, and a position with no
            // item is disabled too. For example, HasSignature false gives true, and true gives
            // false.
            if (auditpartnerItem != null && !auditpartnerItem.HasSignature)
                return true;
            else
                return false;
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getItem", getContext(), ex);
            // If an exception reaches here, the row is left enabled.
            return true;
        }


    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
	   try {

		   // The layout is inflated and the holder is built only for a new row; recycled views
		   // reuse the tag set here.
		   if (convertView == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_auditpartner, null);
				
				ViewHolder viewHolder = new ViewHolder();

				viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.auditpartner_list_lblpartner); // title
		        viewHolder.lblStar = (TextView) convertView.findViewById(R.id.auditpartner_list_lblMandatoryField); // mandatory marker
		        viewHolder.imgTick = (ImageView) convertView.findViewById(R.id.auditpartner_list_tick); // signed tick

				convertView.setTag(viewHolder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			ArrayList<cAuditpartnerItem> marrAuditPartnerItem = cApplicationData.sharedApplicationData(getContext()).getCurrentAuditSession(getContext()).getAuditPartnerList();
			// Unlike getItem, this index is not bounds-checked. An out-of-range position throws,
			// is caught below, and the view is returned without being bound.
			cAuditpartnerItem auditpartneritem = marrAuditPartnerItem.get(position);
            holder.lblTitle.setText(auditpartneritem.Name);
            // The star appears only for required partners. Optional partners get INVISIBLE, which
            // keeps the star's layout space.
            if (auditpartneritem.Required == cAuditpartner.eRequiredEnumerator.YES){
                holder.lblStar.setVisibility(View.VISIBLE);
                if (!auditpartneritem.HasSignature){
                    holder.lblStar.setTextColor(Color.parseColor(RED));
                }
                else
                    holder.lblStar.setTextColor(Color.parseColor(BLACK));
            }
            else
                holder.lblStar.setVisibility(View.INVISIBLE);
            
            // INVISIBLE rather than GONE keeps the tick's space reserved on unsigned rows.
            if (auditpartneritem.HasSignature)
                holder.imgTick.setVisibility(View.VISIBLE);
            else
            	holder.imgTick.setVisibility(View.INVISIBLE);

	   } catch (Exception ex){
           cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getView", getContext(), ex);
			
	   }		
		
		return convertView;
	}
	
    private static class ViewHolder {
        public TextView lblTitle;
        public TextView lblStar;
        public ImageView imgTick;
    }
    
}
