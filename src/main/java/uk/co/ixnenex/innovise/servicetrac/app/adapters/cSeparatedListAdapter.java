package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.ixnenex.innovise.servicetrac.R;

// DESCRIPTION
// cSeparatedList is used to allow sectioning of listview items and permit the use of multiple adapters
// in a single listview.

public class cSeparatedListAdapter extends BaseAdapter {
    // Static Values
	public final static int TYPE_SECTION_HEADER = 0;
	
	/**
	 * LinkedHashMap keeps the insertion order, and that order is the on-screen section order. The
	 * i-th key must match header i in headers, or getView shows the wrong title.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<>();
	public final ArrayAdapter<String> headers;
	private LayoutInflater moInflater = null;
	private final int mintHeaderLayout;
	private final int mintSectionLayout;
	
	public cSeparatedListAdapter(Context oContext, int intHeaderlayout, int intSectionLayout){
        moInflater = ((Activity)oContext).getLayoutInflater();
		headers = new ArrayAdapter<> (oContext, intHeaderlayout);
		mintHeaderLayout = intHeaderlayout;
		mintSectionLayout = intSectionLayout;
	}

    public cSeparatedListAdapter(Context oContext, int intHeaderlayout, int intSectionLayout, ArrayAdapter<String> oAdapter){
        moInflater = ((Activity)oContext).getLayoutInflater();
        mintHeaderLayout = intHeaderlayout;
        mintSectionLayout = intSectionLayout;
        headers = oAdapter;
    }

	public void addSection(String section, Adapter adapter){
		headers.add(section);
		sections.put(section, adapter);
	}

	public void resetSection(String section, Adapter adapter) {
		sections.put(section,adapter);
	}

	/**
	 * The flat position counts one header row followed by that section's items. For example,
	 * sections of 2 and 3 items give: 0 = header A, 1-2 = A's items, 3 = header B, 4-6 = B's
	 * items.
	 */
	public Object getItem(int intPosition){
		for(Object oSection : this.sections.keySet()){
			Adapter oAdapter = sections.get(oSection);
			int intSize = oAdapter.getCount() + 1;

			// check if position inside this section
			if(intPosition == 0)
				return oSection;
			// intSize includes the header row, so positions 1..count map to the section's item
			// position - 1.
			if(intPosition < intSize)
				return oAdapter.getItem(intPosition - 1);
			
			// otherwise jump into next section
			intPosition -= intSize;
		}
        // A position past the last section returns null.
        return null;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for(Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	/**
	 * Type 0 is reserved for headers. Each section then gets its own contiguous block of type
	 * numbers after it.
	 */
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for(Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	/**
	 * Type numbering starts at 1 after the header type. For example, if the first section has 2
	 * view types it uses types 1-2, and the second section starts at 3.
	 */
	public int getItemViewType(int intPosition) {
		int intType = 1;
		for(Object oSection : this.sections.keySet()){
			Adapter adapter = sections.get(oSection);
			int intSize = adapter.getCount() + 1;
						
			if(intPosition == 0) 
				return 0;
			if(intPosition < intSize) 
				return intType + adapter.getItemViewType(intPosition - 1);

			// otherwise jump into next section
			intPosition -= intSize;
			intType += adapter.getViewTypeCount();
		}
        // A position past the end gives -1.
        return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isEnabled(int intPosition) {
		// Header rows are type 0, so they are disabled and cannot be clicked.
		return (getItemViewType(intPosition) != TYPE_SECTION_HEADER);
	}

	public View getView(int intPosition, View convertView, ViewGroup parent) {
		int intSectionPosition = 0;
		for (Object oSection : this.sections.keySet()) {
			Adapter adapter = sections.get(oSection);
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (intPosition == 0) {
				// a recycled view that is not a header view cannot be reused for a header
				if (convertView != null) {
					// The list may hand back either kind of row. The presence of list_header_title
					// is what tells a header view apart from an item view.
					TextView txtParentText = (TextView) convertView.findViewById(R.id.list_header_title);
					if (txtParentText == null)
						convertView = moInflater.inflate(mintHeaderLayout, null);
				}

				// intSectionPosition counts the sections already skipped, so it indexes headers in
				// the same order as sections.
				return (headers.getView(intSectionPosition, convertView, parent));
			}
			if (intPosition < size) {
				// a recycled header view cannot be reused for a section item
				if (convertView != null) {
					TextView txtParentText = (TextView) convertView.findViewById(R.id.list_header_title);
					if (txtParentText != null)
						convertView = moInflater.inflate(mintSectionLayout, null);
				}

				return adapter.getView(intPosition - 1, convertView, parent);
			}
			// otherwise jump into next section
			intPosition -= size;
			intSectionPosition++;
		}
        return null;
	}

	/**
	 * The id is only the flat position, so ids shift when sections are added or resized.
	 */
	public long getItemId(int position) {
		return position;
	}
}
