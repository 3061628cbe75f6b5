package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cKey;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * ArrayAdapter listing key items
 *
 */
public class cKeyItemsListArrayAdapter extends ArrayAdapter<cKey> {

// Class Variables
	private static final String kDEBUG_TAG = "cKeyRingLstAdapter";

// Member variables
	private ArrayList<cKey> marrKeyItems;



	/*cKeyItemsListArrayAdapter constructor
	- Constructs new adapter using given arrKeyRings as source data
	 */
	public cKeyItemsListArrayAdapter(Activity oContext, ArrayList<cKey> arrKeyRings ) {
		// The base adapter gets the same list, so its getItem fallback and this class read one
		// list.
		super(oContext, R.layout.list_keyringslist, arrKeyRings);

		//Save source data
		this.marrKeyItems = arrKeyRings;

	}//end cKeyItemsListArrayAdapter

	public int getCount() {

		int intCount = 0;

		try {

			// A null source list shows as empty.
			if (this.marrKeyItems != null) {

				//Return number of key items
				intCount = this.marrKeyItems.size();

			}
			else {

				//No key items, return default
				intCount = 0;

			}

		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getCount", getContext(), e);

		}

		return intCount;

	}//end getCount

	public cKey getItem(int intIndex)
	{
		if ((this.marrKeyItems != null) && (intIndex >= 0) && (this.marrKeyItems.size() > intIndex))
		{
			//return key item at index
			return this.marrKeyItems.get(intIndex);
		}

		// Out of range or null list falls back to the base adapter's own lookup.
		return super.getItem(intIndex);

	}//end getItem


	public View getView(int intPosition, View oConvertView, ViewGroup oParent) {

		View oRowView = oConvertView;

		try {

			if (oRowView == null) {

				// Layout inflater used to create new views from layout xml
				LayoutInflater oInflater = ((Activity)this.getContext()).getLayoutInflater();

				oRowView = oInflater.inflate(R.layout.list_keyitemslist, null);

				// a view holder object allows for more efficient access to views
				ViewHolder oViewHolder = new ViewHolder();

				// decrease number of call to findViewById() improving performance
				oViewHolder.lblName = (TextView)oRowView.findViewById(R.id.list_keyitemslist_name);
				oViewHolder.lblType = (TextView)oRowView.findViewById(R.id.list_keyitemslist_type);
				oViewHolder.lblPurpose = (TextView)oRowView.findViewById(R.id.list_keyitemslist_purpose);
				oViewHolder.lblIdentifier = (TextView)oRowView.findViewById(R.id.list_keyitemslist_identifier);
				oViewHolder.lblDateReceived = (TextView)oRowView.findViewById(R.id.list_keyitemslist_date_received);
				oViewHolder.btnShowImage = (Button)oRowView.findViewById(R.id.list_keyitemslist_view_image);

				// Set once per inflated row; the URI comes from the button tag at click time, so
				// it follows whichever key the recycled row now shows.
				oViewHolder.btnShowImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent oIntent = new Intent(Intent.ACTION_VIEW);
						// The tag holds getImageUrl() from the last bind; the button is only
						// visible when that is non-null.
						Uri oDocumentUri = Uri.parse(v.getTag().toString());

						oIntent.setData(oDocumentUri);
						// startActivity throws if no app handles the URI; that happens in the
						// click handler, outside the getView catch, so it is caught and logged here.
						try {
							cKeyItemsListArrayAdapter.this.getContext().startActivity(oIntent);
						} catch (ActivityNotFoundException e) {
							cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "onClick", cKeyItemsListArrayAdapter.this.getContext(), e);
						}
					}
				});







				oRowView.setTag(oViewHolder);
			}

			ViewHolder oViewHolder = (ViewHolder)oRowView.getTag();

			// Uses marrKeyItems directly, so a null list or bad position is caught and logged,
			// leaving the row unfilled.
			cKey oKeyItem = marrKeyItems.get(intPosition);

			//Set the value of the name label
			oViewHolder.lblName.setText("Name: " + oKeyItem.getName());

			//Set the value of the type label
			oViewHolder.lblType.setText("Type: " + (oKeyItem.getKeyType() == null ? "" : oKeyItem.getKeyType().getName()));

			//Set the value of the purpose label
			oViewHolder.lblPurpose.setText("Purpose: " + (oKeyItem.getPurpose() == null ? "" : oKeyItem.getPurpose()));

			//Set the value of the identifier label
			oViewHolder.lblIdentifier.setText("Identifier: " + (oKeyItem.getIdentifier() == null ? "" : oKeyItem.getIdentifier()));

			//Set the value of the date received label
			String strDateTime = "";
			if (oKeyItem.getDateRecieved() != null)
			{
				// Date and time follow the device's locale and 12/24-hour settings.
				java.text.DateFormat oDateFormat = android.text.format.DateFormat.getDateFormat(((Activity)this.getContext()).getApplicationContext());
				java.text.DateFormat oTimeFormat = android.text.format.DateFormat.getTimeFormat(((Activity)this.getContext()).getApplicationContext());
				// Example: a date and time give "dd/mm/yyyy hh:mm" style text, joined by one
				// space.
				strDateTime = oDateFormat.format(oKeyItem.getDateRecieved()) + " " + oTimeFormat.format(oKeyItem.getDateRecieved());
			}
			oViewHolder.lblDateReceived.setText("Date Received: " + strDateTime);

			//Show the show image button only if there is a path for it
			if (oKeyItem.getImageUrl() == null)
			{
				// GONE frees the row space; the stale tag is left on the button but cannot be
				// clicked.
				oViewHolder.btnShowImage.setVisibility(View.GONE);
			}
			else
			{
				oViewHolder.btnShowImage.setVisibility(View.VISIBLE);
				oViewHolder.btnShowImage.setTag(oKeyItem.getImageUrl());
			}

		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", getContext(), e);

		}

		return oRowView;

	}//end getView



	/* Holds references to the child views of a row
	*/
	private static class ViewHolder {

		public TextView lblName;
		public TextView lblType;
		public TextView lblPurpose;
		public TextView lblIdentifier;
		public TextView lblDateReceived;
		public Button btnShowImage;

	}//end ViewHolder


}//end cKeyItemsListArrayAdapter
