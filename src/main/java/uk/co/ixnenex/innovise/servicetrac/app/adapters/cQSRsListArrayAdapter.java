package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;

public class cQSRsListArrayAdapter extends ArrayAdapter<cAudit>
{

	private static final String kDEBUG_TAG = "cQSRsArrAdapter";
	
	private ArrayList<cAudit> marrAudits;

	// constructor
	public cQSRsListArrayAdapter(Activity context,
			ArrayList<cAudit> arrAudits) {
		super(context, R.layout.list_qsrlist, arrAudits);
		marrAudits = arrAudits;
	}
	
	@Override
	public int getCount() {
		
		try
		{
			if (null != marrAudits)
				return marrAudits.size();
			else
				return 0;
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getCount", getContext(), e);

			return 0;
		}
		
	}

	@Override
	public cAudit getItem(int position)
	{
		if (null != marrAudits && position >= 0 && (marrAudits.size() > position))
			return marrAudits.get(position);
		else
			return super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			if (convertView == null) {
				
				// Get a new instance of the row layout view
				LayoutInflater inflater = ((Activity) this.getContext())
						.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_qsrlist, null);

				// Hold the view objects in an object, that
				// way the don't need to be "re-retrieved"
				ViewHolder holder = new ViewHolder();
				holder.lblTime = (TextView) convertView.findViewById(
						R.id.list_qsrlist_txtTime);

				convertView.setTag(holder);
			}

			// Get view holder
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			// Get the current audit
			cAudit a = marrAudits.get(position);

			// Set up the item view
			StringBuilder oContent = new StringBuilder((position + 1) + ".");
			// A new formatter is built per row; a null creation date is shown as an empty date.
			String szDate = (null != a.Overriddencreatedon)
					? new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.getDefault()).format(a.Overriddencreatedon)
					: "";
			oContent.append(" " + szDate);

			// Istemp is a nullable Boolean, so it is checked for null before unboxing.
			if (a.Istemp != null && a.Istemp) {
				oContent.append(" - DRAFT");
			}

			holder.lblTime.setText(oContent.toString());

		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", getContext(), e);
		}

		return convertView;
	}
	
	/**
	 * Hold the view objects in an object, that
	 * way the don't need to be "re-retrieved"
	 */
	private static class ViewHolder
	{

		// Text views
		public TextView lblTime;
   	
	}
}
