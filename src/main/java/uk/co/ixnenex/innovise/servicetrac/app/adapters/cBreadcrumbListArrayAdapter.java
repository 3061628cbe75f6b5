/*
 * Renders a horizontal breadcrumb trail of sites from a list that the caller supplies. The adapter
 * keeps that list by reference and does not copy it. Each crumb shows the site name, and every
 * crumb except the first is preceded by a '>' arrow. Text colour follows the app login mode, which
 * is read from the sync settings on each getView. setSelectedItem highlights one position with the
 * accent background, and turnOffHighlighting restores the 999 sentinel.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class cBreadcrumbListArrayAdapter extends ArrayAdapter<cSite> {

    private static final String TAG = "cB.C.ArrayAdapter";
    private ArrayList<cSite> marrBreadcrumb;
    /**
     * The current non-highlight text colour resource, overwritten in each getView according to the
     * login mode.
     */
    int intTextColour = android.R.color.black;
    int intTextColour_Highlight = android.R.color.white;
    /**
     * Adapter position to highlight; 999 is the sentinel for no highlight.
     */
    private int selectedItem = 999;
    
    public cBreadcrumbListArrayAdapter(Context context, ArrayList<cSite> arrBreadcrumb) {
        super(context, R.layout.horizontallist_breadcrumb_item);
        marrBreadcrumb = arrBreadcrumb;
        
    }

    @Override
    public int getCount() {
        try {
            // A null list gives zero crumbs.
            if (marrBreadcrumb != null)
                return marrBreadcrumb.size();

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getCount", getContext(), ex);
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            // The layout is inflated and the holder is built only for new views; recycled views
            // reuse their tag.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                convertView = inflater.inflate(R.layout.horizontallist_breadcrumb_item, null);
  
                ViewHolder viewHolder = new ViewHolder();

                viewHolder.lblArrow = (TextView) convertView.findViewById(R.id.arrow_breadcrumb);
                viewHolder.lblTitle = (TextView) convertView.findViewById(R.id.text_breadcrumb);


                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            cSite site = marrBreadcrumb.get(position);

            holder.lblTitle.setText(site.Name);
            // The first crumb gets an empty arrow so the trail starts with a name. For example,
            // sites A, B, C render as 'A', '> B', '> C'.
            if (position == 0) {
                holder.lblArrow.setText("");
            } else {
                holder.lblArrow.setText(">");
                
            }
            
            // The login mode is read again for every row. The two team LV-only modes grey the
            // text, and every other mode uses black.
            eAppLoginModeEnumerator eAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(parent.getContext()));
            if  (eAppLoginMode == eAppLoginModeEnumerator.TEAM_LV_ONLY || eAppLoginMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY){
            
            	intTextColour = android.R.color.darker_gray;
            	            	
            } else {
            	intTextColour = android.R.color.black;
            }
            
            // The arrow always uses the non-highlight colour, even on the selected crumb.
            holder.lblArrow.setTextColor(ContextCompat.getColor(parent.getContext(), intTextColour));
                        
            // Every branch sets both the background and the text colour, because a recycled view
            // may still carry the highlight from another position.
            if (selectedItem != 999) {
		    	if (position == selectedItem) {
		    		// Set Highlight Colours
	                holder.lblTitle.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.accent));
	                holder.lblTitle.setTextColor(ContextCompat.getColor(parent.getContext(), intTextColour_Highlight));
		            
		    	} else {
		    		// Clear Highlight
		    		holder.lblTitle.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.zxing_transparent));
                	holder.lblTitle.setTextColor(ContextCompat.getColor(parent.getContext(), intTextColour));
		    	}
            } else {
            	// Clear Highlight
	    		holder.lblTitle.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.zxing_transparent));
            	holder.lblTitle.setTextColor(ContextCompat.getColor(parent.getContext(), intTextColour));
            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getView", getContext(), ex);

        }

        return convertView;
    }
    
    /**
     * Stores the adapter position to highlight. It takes effect the next time each row goes
     * through getView.
     */
    public void setSelectedItem(int id) {
        
    	this.selectedItem = id;
    
    }
    
    public void turnOffHighlighting() {
    	
    	this.selectedItem = 999;
    	
    }

    private static class ViewHolder {

        public TextView lblArrow;
        public TextView lblTitle;
    }

}
