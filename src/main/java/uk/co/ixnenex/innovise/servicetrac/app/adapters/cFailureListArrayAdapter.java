package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cFailureresult;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cFailureResultItem;

/**
 * ArrayAdapter listing the active failure results of the selected question
 *
 */
public class cFailureListArrayAdapter extends ArrayAdapter<cFailureresult> {

// Class Variables
	private static final String kDEBUG_TAG = "cF.L.ArrayAdapter";

	private static final String kDEBUG_STYLE_COLOR_BLACK = "#000000";
	private static final String kDEBUG_STYLE_COLOR_GREEN = "#262055";

// Member variables
	private int mintSelectedItemIndex;



	/*cFailureListArrayAdapter constructor
	- Constructs new adapter, source data is read from the current audit session
	 */
	public cFailureListArrayAdapter(Context oContext) {
		super(oContext, R.layout.list_failurelist);

	}//end cFailureListArrayAdapter

	/**
	 * Counts only failures whose Statecode is not INACTIVE, walking the selected question's
	 * FailureResults on every call; getItem must apply the same filter so positions line up.
	 */
	public int getCount() {

		int intCount = 0;

		try {

			for(cFailureResultItem storeitem : cApplicationData.sharedApplicationData(getContext()).getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().getSelectedQuestion().FailureResults){
				// Each cFailureResultItem is treated as a cFailureresult here, which is where
				// Statecode is read.
				final cFailureresult failure = storeitem;

				if(failure.Statecode!= cFailureresult.eStatecodeEnumerator.INACTIVE) {
					intCount = intCount + 1;
				}
			}

		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getCount", getContext(), e);
			// Any failure in the session lookup chain yields an empty list rather than a crash.
			intCount = 0;

		}



		return intCount;

	}//end getCount

	public View getView(int intPosition, View oConvertView, ViewGroup oParent) {

		View oRowView = oConvertView;

		try {

			if (oRowView == null) {

				// Layout inflater used to create new views from layout xml
				LayoutInflater oInflater = ((Activity)this.getContext()).getLayoutInflater();

				oRowView = oInflater.inflate(R.layout.list_failurelist, null);

				// a view holder object allows for more efficient access to views
				ViewHolder oViewHolder = new ViewHolder();

				// decrease number of call to findViewById() improving performance
				oViewHolder.lblTitle = (TextView)oRowView.findViewById(R.id.list_failurelist_txtName);

				oRowView.setTag(oViewHolder);
			}

			ViewHolder oViewHolder = (ViewHolder)oRowView.getTag();

			cFailureResultItem oFailureItemSpinnerItem = this.getItem(intPosition);


			if (oFailureItemSpinnerItem != null) {

				String strTitle = oFailureItemSpinnerItem.Failure;

				//Set the value of the title
				oViewHolder.lblTitle.setText(strTitle);

			}

			// mintSelectedItemIndex starts at 0, so the first row shows bold until
			// SetSelectedItemIndex is called.
			if (this.mintSelectedItemIndex == intPosition) {
				//Highlight the selected item - change style to Bold
				oViewHolder.lblTitle.setTypeface(null, Typeface.BOLD);
			}
			else {
				oViewHolder.lblTitle.setTypeface(null, Typeface.NORMAL);
			}

			return oRowView;


		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", getContext(), e);

		}

		return oRowView;

	}//end getView

	/**
	 * Maps a list position onto the Nth active failure, skipping INACTIVE ones. Example: states
	 * ACTIVE, INACTIVE, ACTIVE give position 1 as the third stored item.
	 */
	@Override
	public cFailureResultItem getItem(int position) {

		int intCount = 0;

		try {

			for(cFailureResultItem storeitem : cApplicationData.sharedApplicationData(getContext()).getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().getSelectedQuestion().FailureResults){
				final cFailureresult failure = storeitem;

				if(failure.Statecode!=cFailureresult.eStatecodeEnumerator.INACTIVE) {
					intCount = intCount +1;
				}

				// An INACTIVE item never matches: the count is not raised for it, so intCount-1
				// still equals the previous active position, which has already returned.
				if(position == intCount-1){
					return storeitem;
				}
			}

		}catch (Exception e) {

			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getItem", getContext(), e);



		}


		// Reached when the position is past the last active failure or the lookup threw; getView
		// skips setting the title in that case.
		return null;
	}



	/* Holds references to the child views of a row
	*/
	private static class ViewHolder {

		public TextView lblTitle;

	}//end ViewHolder


	/*SetSelectedItemIndex
	- Sets the given index as the current selected item
	- adapter will "highlight" the item in the list
	 */
	public void SetSelectedItemIndex(int intIndex) {
		this.mintSelectedItemIndex = intIndex;
	}//end SetSelectedItemIndex


}//end cFailureListArrayAdapter
