/*
 * A spinner that opens a multiple-choice dialog of key rings instead of a dropdown. setItems
 * supplies the list and sizes a parallel flag array; setSelection marks items by key ring id. The
 * spinner's own adapter holds a single string, the selected names joined by line breaks. Entry 0
 * acts as a default: choosing it clears the others, choosing any other entry clears it, and the
 * dialog's click handler re-selects it when nothing else remains. getSelectedItems reads the flags
 * back, and the dialog's OK and cancel report to an optional listener.
 */
package uk.co.ixnenex.innovise.servicetrac.app.customview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.FrmKeyItemListActivity;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cKeyRingsListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;

public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

	/**
	 * Created again each time the dialog opens, over items.
	 */
	cKeyRingsListArrayAdapter dialogAdapter;
	ArrayList<cKeyRing_SpinnerWrapper> items = null;
	ArrayAdapter adapter;
	/**
	 * selection[i] belongs to items.get(i); it stays null until setItems runs.
	 */
	boolean[] selection = null;
	Context mContext;

	public MultiSelectionSpinner(Context context) {
		super(context);
		mContext = context;
		// The spinner shows this adapter's single entry, the summary string.
		adapter = new ArrayAdapter(context, R.layout.spinner_item_multiline);
		super.setAdapter(adapter);
	}

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		adapter = new ArrayAdapter(context, R.layout.spinner_item_multiline);
		super.setAdapter(adapter);
	}

	/**
	 * Follows the same rules for entry 0 as the dialog's click handler, but does not restore the
	 * default or touch the items' selected fields. Throws when no array exists or which is out of
	 * range.
	 */
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (selection != null && which < selection.length) {
			if (which == 0 && isChecked) {
				for (int i = 1; i < selection.length; i++) {
					selection[i] = false;
				}

			} else {
				selection[0] = false;
				selection[which] = isChecked;
			}

			adapter.clear();
			adapter.add(buildSelectedItemString());
		} else {
			throw new IllegalArgumentException(
					"Argument 'which' is out of bounds.");
		}
	}

	@Override
	public boolean performClick() {
		// A plain tap opens the dialog with no listener.
		return performClick(null, 0);
	}
	
	/**
	 * Returns false without a dialog until setItems has run. OK reports nextAction, and cancelling
	 * reports 0.
	 */
	public boolean performClick(final iKeyRingsSelectedistener keyRingsSelectedistener, final int nextAction) {
		if (items == null)
			return false;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (keyRingsSelectedistener != null)
							keyRingsSelectedistener.KeyRingsSelected(nextAction);
					}
				});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (keyRingsSelectedistener != null)
					keyRingsSelectedistener.KeyRingsSelected(0);
			}
		});

		// The context must be an Activity, as it must also be for the image and detail launches
		// below.
		dialogAdapter = new cKeyRingsListArrayAdapter((Activity) mContext, this.items);
		dialogAdapter.setMultiSelectMode(true);
		dialogAdapter.setListener(new cKeyRingsListArrayAdapter.cKeyRingsListArrayAdapterListener() {
			
			@Override
			public void onShowImage(String imgURL) {
				// Opens the image URL in any app that handles VIEW; if none exists, the error is
				// logged.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse(imgURL));
				
				try {
					((Activity) mContext).startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					cApplicationData.LogExceptionInGoogleAnalytics("MultiSelectionSpinner", "onShowImage", mContext, e);
				}
			}
			
			@Override
			public void onItemDisclosure(int position) {
				cKeyRing_SpinnerWrapper oKeyRing = dialogAdapter.getItem(position);
				
				if (oKeyRing != null) {
				
					Intent intent = new Intent(MultiSelectionSpinner.this.mContext, FrmKeyItemListActivity.class );
					// Passes the key ring id as a string and its name to the detail screen.
					intent.putExtra(mContext.getString(R.string.KeyRing), oKeyRing.getKeyRingId().toString());
					intent.putExtra(mContext.getString(R.string.KeyRingName), oKeyRing.Name);
					((Activity) mContext).startActivityForResult(intent, Activity.RESULT_OK);
				}
			}

			
		});
		
		// custom adapter so that check state is set properly
		builder.setAdapter(dialogAdapter, null);

		AlertDialog dialog = builder.create(); 
		// The dialog's list view is set up before show, so this adapter, multi-choice mode and
		// click handler take effect.
		ListView listView = dialog.getListView(); 
		try 
		{ 
		    listView.setAdapter(dialogAdapter); 
     
		    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); 
     
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
     
		    	@Override 
		        public void onItemClick(AdapterView<?> parent, View view, 
		                int position, long id) { 
		            // Example with items [default, A, B], default selected: tapping A gives
		            // [F,T,F]; tapping A again gives [F,F,F], and the count of 0 restores [T,F,F].
		            selection[position] = !selection[position]; 
		            
		            // Tapping the default while it is selected toggles it off, but with no other
		            // entry chosen the count check turns it back on.
		            if (position == 0&& selection[position]) {
		    			for (int i = 1; i < selection.length; i++) {
		    				selection[i] = false;
		    				dialogAdapter.getItem(i).selected = false;
		    			} 
		    		} else {
		    			selection[0] = false;
		    			
		    			dialogAdapter.getItem(0).selected = false;
		    		}
		            
		            // Keeps the item's own flag in step with the array.
		            dialogAdapter.getItem(position).selected = selection[position];
		    		
		    		int intCount = 0;
		    		for (int i = 1; i < selection.length; i++) {
		    			if (selection[i] == true)
		    				intCount = intCount + 1;
		    		}
		    		
		    		// select default 
		    		if (intCount == 0) {
		    			selection[0] = true;
		    			dialogAdapter.getItem(0).selected = true;
		    		}
		    		
		            // Redraws the list and then rewrites the spinner's summary.
		            dialogAdapter.notifyDataSetChanged(); 
		             
		            adapter.clear();
		        	adapter.add(buildSelectedItemString());
		        } 
		    }); 
		} 
		catch (Exception e) 
		{ 
			// A setup failure is only printed, and the dialog is still shown.
			e.printStackTrace();
		} 

		dialog.show();
		
		return true;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Outside callers cannot swap the adapter; the constructors use super.setAdapter.
		throw new RuntimeException(
				"setAdapter is not supported by MultiSelectSpinner.");
	}

	/**
	 * Null is ignored. Otherwise all flags reset to false and the summary is emptied, so
	 * setSelection must follow setItems.
	 */
	public void setItems(ArrayList<cKeyRing_SpinnerWrapper> items) {
		if (items == null)
			return;
		
		this.items = items;
		selection = new boolean[this.items.size()];
		adapter.clear();
		adapter.add("");

		Arrays.fill(selection, false);
	}

	/**
	 * Has no effect before setItems. Entries are matched by getKeyRingId equality, and an entry
	 * with no match is skipped.
	 */
	public void setSelection(ArrayList<cKeyRing_SpinnerWrapper> selection) {
		if (items == null)
			return;
		
		// Clears this flag array and the selected fields already set on items.
		Arrays.fill(this.selection, false);
		for (cKeyRing_SpinnerWrapper item : items) {
			item.selected = false;
		}

		for (cKeyRing_SpinnerWrapper sel : selection) {
			for (int j = 0; j < items.size(); ++j) {
				if (items.get(j).getKeyRingId().equals(sel.getKeyRingId())) {
					items.get(j).selected = true;
					this.selection[j] = true;
				}
			}
		}

		adapter.clear();
		adapter.add(buildSelectedItemString());
	}

	/**
	 * Names of the selected items in list order, separated by " \n", e.g. A and C give "A \nC"; no
	 * selection gives "".
	 */
	private String buildSelectedItemString() {
		if (items == null)
			return "";
		
		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;

		for (int i = 0; i < items.size(); ++i) {
			if (selection[i] == true) {
				if (foundOne) {
					sb.append(" \n");
				}
				foundOne = true;

				sb.append(items.get(i).Name);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a new list in item order, which is empty before setItems.
	 */
	public ArrayList<cKeyRing_SpinnerWrapper> getSelectedItems() {
		ArrayList<cKeyRing_SpinnerWrapper> selection = new ArrayList<cKeyRing_SpinnerWrapper>();
		
		if (items == null)
			return selection;
		
		for (int i = 0; i < items.size(); ++i) {
			if (this.selection[i] == true) {
				selection.add(items.get(i));
			}
		}

		return selection;
	}
	
	/**
	 * Receives nextAction from performClick on OK, and 0 on cancel.
	 */
	public interface iKeyRingsSelectedistener {
		void KeyRingsSelected(int nextAction);
	}		
}
