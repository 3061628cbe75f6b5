package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * Spinner adapter over a cursor with "inno_name" and "inno_description" columns, reporting title
 * and info-button clicks by cursor position.
 */
public class cFailureReasonSpinnerCursorAdapter extends SimpleCursorAdapter {

// Interfaces
	/**@interface OnClickInfoButtonListener
	 * Interface used to notify hosting Code when the Info Button in the spinner is click (To give the user more information )
	 *
	 */
	public interface OnClickInfoButtonListener {

		/**@method onClickInfoButton
		 *Called when the Info Button is clicked
		 *@param intPosition - the position in the list of the item whos info button was clicked
		 */
		void onClickInfoButton(int intPosition);

	}//end OnClickInfoButtonListener

	/**@interface OnClickTitleListener
	 * Interface used to notify hosting Code when the Title of the spinner item is clicked
	 *
	 */
	public interface OnClickTitleListener {

		/**@method onClickTitle
		 *Called when the Title is clicked
		 *@param intPosition - the position in the list of the relevent position
		 */
		void onClickTitle(int intPosition);

	}//end OnClickTitleListener

// Class Variables
	private static final String kDEBUG_TAG = "cFailReasonCrsrAdptr";

// Member Variables
	private OnClickInfoButtonListener clickInfoButtonListener;
	private OnClickTitleListener clickTitleListener;

// Public Methods

	/** Constructor
	 * Constructs a new adapter using the multiline spinner dropdown item layout
	 * @param context - the context where the ListView associated with this
	 *                  SimpleCursorAdapter is running
	 * @param c - The database cursor.  Can be null if the cursor is not available yet
	 * @param from - A list of column names representing the data to bind to
	 *               the UI.  Can be null if the cursor is not available yet.
	 * @param to - The views that should display column in the "from" parameter.
	 *             These should all be TextViews. The first N views in this list
	 *             are given the values of the first N columns in the from
	 *             parameter.  Can be null if the cursor is not available yet.
	 * @param flags - Flags used to determine the behaviour of the adapter,
	 * 				as per CursorAdapter(Context, Cursor, int)
	 * @param clickInfoButtonListener - Callback object to notify the hosting Activity or Fragment
	 *   	when the Info Button on the Spinner Dropdown item has been selected (used to display more info)
	 * @param clickTitleListener - Callback object to notify the hosting Activity or Fragment
	 *   	when the Title Button of the Spinner Dropdown item has been selected
	 */
	public cFailureReasonSpinnerCursorAdapter(
			Context context,
			Cursor c,
			String[] from,
			int[] to,
			int flags,
			OnClickInfoButtonListener clickInfoButtonListener,
			OnClickTitleListener clickTitleListener) {

	// Call base class constructor
		super(context, R.layout.spinner_dropdown_item_multiline, c, from, to, flags);

	// Finished initialising, so set member variables
		this.clickInfoButtonListener = clickInfoButtonListener;
		this.clickTitleListener = clickTitleListener;

	}//end cFailureReasonSpinnerCursorAdapter

	/**
	 * Null view, context or cursor leaves the view unbound.
	 */
	public void bindView(View oView, Context oContext, final Cursor oCursor) {
		if ((oView == null) || (oContext == null) || (oCursor == null))
			return;

        //Call base class method
		super.bindView(oView, oContext, oCursor);

        /*Perform more specific initialisation*/
		ViewHolder oViewHolder;
		int intTitle_ColumnIndex;

		try {

			// A plain TextView (the closed spinner) only gets the title; no ViewHolder or
			// listeners are attached.
			if (oView instanceof TextView) {

				//Simple case, just display the title in text box
				intTitle_ColumnIndex = oCursor.getColumnIndexOrThrow("inno_name");
				// getColumnIndexOrThrow throws rather than returning -1 for a missing column, so a
				// missing column ends up in the catch block and is logged.
				if (intTitle_ColumnIndex > -1) {
					((TextView)oView).setText(oCursor.getString(intTitle_ColumnIndex));
				}
				else {
					((TextView)oView).setText("ERROR!");
				}
				return;
			}

			//Advanced layout requires custom logic
			oViewHolder = (ViewHolder)oView.getTag();
			// Column indices are cached on first bind of each view, which assumes every cursor
			// later bound to this view has the same column layout.
			if (oViewHolder == null) {

				//Create new ViewHolder object to store views
				oViewHolder = new ViewHolder();

				//Get references to child button and text views
				oViewHolder.lblTitle = (TextView)oView.findViewById(R.id.text_dropdown_multiline);
				oViewHolder.btnInfo = (ImageButton)oView.findViewById(R.id.button_info);

				//Get column indices
				oViewHolder.Title_ColumnIndex = oCursor.getColumnIndexOrThrow("inno_name");
				oViewHolder.Description_ColumnIndex = oCursor.getColumnIndexOrThrow("inno_description");

				oView.setTag(oViewHolder);
			}

			//Update title text box
			if ((oViewHolder.lblTitle != null) && (oViewHolder.Title_ColumnIndex > -1)) {

			// Display string from given column
				final int position = oCursor.getPosition();
				String strTitle = oCursor.getString(oViewHolder.Title_ColumnIndex);
				oViewHolder.lblTitle.setText(strTitle);

			// Register Listener on title text view to notify hosting code when it's clicked
				oViewHolder.lblTitle.setOnClickListener(new View.OnClickListener() {
					public void onClick(View oView) {

						// Throws if the adapter was built with a null title listener.
						cFailureReasonSpinnerCursorAdapter.this.clickTitleListener.onClickTitle(position);

					}//end onClick

				});//end anonymous OnClickListener

			}//end if

			//Update info button
			if ((oViewHolder.btnInfo != null) && (oViewHolder.Description_ColumnIndex > -1)) {

			// Display button if there is an info String
				final int position = oCursor.getPosition();
				String strDescription = oCursor.getString(oViewHolder.Description_ColumnIndex);
				// INVISIBLE keeps the button's space so titles stay aligned whether or not a row
				// has a description.
				if (!TextUtils.isEmpty(strDescription)) {

				// There is an info String, so show
					oViewHolder.btnInfo.setVisibility(View.VISIBLE);

				}
				else {

				// Simply hide
					oViewHolder.btnInfo.setVisibility(View.INVISIBLE);

				}//end if

			// Register Listener on button to notify hosting code when it's clicked
				oViewHolder.btnInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View oView) {

						// Throws if the adapter was built with a null info listener.
						cFailureReasonSpinnerCursorAdapter.this.clickInfoButtonListener.onClickInfoButton(position);

					}//end onClick

				});//end anonymous OnClickListener

			}//end if

		}
		catch (Exception e) {
			// Logged under the name "getView" although this is bindView.
			cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", oContext, e);

		}

	}//end bindView

	/** getDropDownView
	 * Returns a dropdown view for the position index in the list
	 * @param position - the position of the item whose view is going to be returned
	 * @return oConvertView - a configured view for the given position
	 */
	@Override
	public View getDropDownView(final int position, View oConvertView, ViewGroup oParent) {

		try {

			// Call base class method to allocate initial view
			oConvertView = super.getDropDownView(position, oConvertView, oParent);

			// Find references to child views so values can be set
			final TextView lblDropDownItem = (TextView)oConvertView.findViewById(R.id.text_dropdown_multiline);
			ImageButton btnInfo = (ImageButton)oConvertView.findViewById(R.id.button_info);

			// Fill in the item from the cursor's current row
			Cursor oCursor = this.getCursor();
			// Reads the cursor's current row, which the base getDropDownView has already moved to
			// this position.
			if ((oCursor != null) && (oCursor.getCount() > 0)) {

				// Display string from column
				String strTitle = oCursor.getString(this.getCursor().getColumnIndexOrThrow("inno_name"));
				String strDescription = oCursor.getString(this.getCursor().getColumnIndexOrThrow("inno_description"));
				lblDropDownItem.setText(strTitle);

				// Display info button if we have a description
				if (!TextUtils.isEmpty(strDescription)) {

					// Make visible
					btnInfo.setVisibility(View.VISIBLE);

				}
				else {

					// Make invisible, but with position retained
					btnInfo.setVisibility(View.INVISIBLE);

				}//end if

			}//end if

			// Post a Runnable object to run when the spinner drops down
			lblDropDownItem.post(new Runnable() {

				// Posted so it runs after the view is laid out and attached, letting long titles
				// wrap.
				@Override
				public void run() {

					// Make text display on multiple lines
					lblDropDownItem.setSingleLine(false);

				}//end run

			});//end anonymous Runnable

		}
		catch (Exception e) {

		}

		// Any exception is dropped silently and the view is returned as far as it was set up.
		return oConvertView;

	}//end getDropDownView


// Inner Classes

	/**
	 * Class used to store views whilst in loop to avoid initialising views multiple times
	 */
	private static class ViewHolder {

	//Member Variables
		public TextView lblTitle;
		public ImageButton btnInfo;
		public int Title_ColumnIndex;
		public int Description_ColumnIndex;

	}//end ViewHolder

}//end cFailureReasonSpinnerCursorAdapter
