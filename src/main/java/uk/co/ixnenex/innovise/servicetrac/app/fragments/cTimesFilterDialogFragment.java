/*
 * Shows a dialog where the user picks an hourly start and end time for a time filter, saves it to
 * the shared application data, or clears it. Refresh reads any saved filter and fills two
 * spinners: a 24-entry start list, and an end list that covers only the hours allowed by the sync
 * settings' maximum minutes. Picking a start hour rebuilds the end list from that hour. A help
 * bubble may appear over the title. While it shows, a tap on the root view or on either button
 * only hides the bubble. Apply and Remove store the result, notify the host activity if it
 * implements iTimesFilterListener, and dismiss.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class cTimesFilterDialogFragment extends DialogFragment {

	private static final String kTAG = "cTimesFilter";

	/**
	 * Key used to ask whether the help bubble may be shown and to record the user's choice not to
	 * show it again.
	 */
	private static final String mstrResourceKey = "times_filter_bubble_text";
	private LinearLayout mBubbleDialog;
	/**
	 * Every click listener checks this first, so the first tap while the bubble is visible only
	 * hides it.
	 */
	private boolean mblnBubbleDialogShowing;
	
	private TextView mlblFilterTitle;
	private Spinner spStartTime;
	private Spinner spEndTime;
	private Button btnRemove;
	private Button btnApply;
	
	private ArrayAdapter<String> madpStartTime;
	private ArrayAdapter<String> madpEndTime;
	
	/**
	 * Default start and end used when nothing is saved; Refresh overwrites them with saved or
	 * computed values.
	 */
	private String mstrStartTime = "06:00";
	private String mstrEndTime = "18:00";
		
	/**
	 * Position in the 24-hour start list. mGetEndTimeValues reads it so the end list begins one
	 * hour after the chosen start.
	 */
	private int mintStartTimeIndex;
	/**
	 * Position in the end list. It is clamped into range whenever the end adapter is rebuilt.
	 */
	private int mintEndTimeIndex;
	
    public View.OnClickListener lytDialogClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (cTimesFilterDialogFragment.this.mblnBubbleDialogShowing) {
                    cTimesFilterDialogFragment.this.mHideBubbleDialog();
                }
            } catch (Exception ex) {
            	cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "lytDialogClickListener",
                        cTimesFilterDialogFragment.this.getActivity(), ex);
            }
        }
    };
    
    
    public View.OnClickListener oApplyButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
            	
            	
            	if (cTimesFilterDialogFragment.this.mblnBubbleDialogShowing) {
                    cTimesFilterDialogFragment.this.mHideBubbleDialog();
                } else {
                	// Selected items are strings such as "06:00", taken straight from the spinner
                	// adapters.
                	String strStartTime = (String) spStartTime.getSelectedItem();
                	String strEndTime = (String)spEndTime.getSelectedItem();
                	cApplicationData.sharedApplicationData(getActivity()).setTimeFilter(getActivity(), strStartTime, strEndTime);
                	if (getActivity() instanceof iTimesFilterListener) {
                		iTimesFilterListener listener = (iTimesFilterListener) getActivity();
                		listener.onTimesFilterSet();
                	}
                	dismiss();
                }

            } catch (Exception ex) {
            	cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "btnApply.oApplyButtonClickListener",
                        cTimesFilterDialogFragment.this.getActivity(), ex);
            }
        }
    };
    
    
    public View.OnClickListener oRemoveButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
            	if (cTimesFilterDialogFragment.this.mblnBubbleDialogShowing) {
                    cTimesFilterDialogFragment.this.mHideBubbleDialog();
                } else {
                	// Passing null for both times clears the filter.
                	cApplicationData.sharedApplicationData(getActivity()).setTimeFilter(getActivity(), null, null);
                	if (getActivity() instanceof iTimesFilterListener) {
                		iTimesFilterListener listener = (iTimesFilterListener) getActivity();
                		listener.onTimesFilterSet();
                	}
                	dismiss();
                }
                

            } catch (Exception ex) {
            	cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "btnRemove.oRemoveButtonClickListener",
                        cTimesFilterDialogFragment.this.getActivity(), ex);
            }
        }
    };
    
    
private AdapterView.OnItemSelectedListener oStartTimeItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			
			try {
				// This must be set before mGetEndTimeValues runs, because that method builds the
				// end list from this index.
				mintStartTimeIndex = position;
				madpEndTime = new ArrayAdapter<String>(getActivity(),
						R.layout.simple_spinner_item,
						mGetEndTimeValues());
				madpEndTime
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spEndTime.setAdapter(madpEndTime);
				// The end list always has the same length (maximum minutes / 60), so the old end
				// position normally carries over. If the list is empty, the index becomes -1 and
				// is then raised to 0.
				if (mintEndTimeIndex >= madpEndTime.getCount())
					mintEndTimeIndex = madpEndTime.getCount() - 1;
				if (mintEndTimeIndex < 0)
					mintEndTimeIndex = 0;
				spEndTime.setSelection(mintEndTimeIndex);
				
				
			} catch (Exception ex) {
            	cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "btnRemove.oStartTimeItemSelectedListener",
                        cTimesFilterDialogFragment.this.getActivity(), ex);
            }
			
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

    
	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment cTimesFilterDialogFragment.
	 */
	public static cTimesFilterDialogFragment newInstance() {
		// The arguments bundle stays empty; the dialog reads all its state from the application
		// data.
		cTimesFilterDialogFragment fragment = new cTimesFilterDialogFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
        	// request a window without the title
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View rootView = inflater.inflate(R.layout.dialogfragment_timesfilter, container, false);
            // A tap anywhere on the root view hides the help bubble if it is showing.
            rootView.setOnClickListener(lytDialogClickListener);
            mBubbleDialog = (LinearLayout) rootView.findViewById(R.id.bubbleContainer);
            mlblFilterTitle = (TextView) rootView.findViewById(R.id.timesfilter_title);
            spStartTime =  (Spinner) rootView.findViewById(R.id.timesfilter_spstarttime);   
            spEndTime =  (Spinner) rootView.findViewById(R.id.timesfilter_spendtime); 
            btnRemove = (Button) rootView.findViewById(R.id.timesfilter_btnremove);
            btnApply = (Button)rootView.findViewById(R.id.timesfilter_btnapply);
            btnApply.setOnClickListener(oApplyButtonClickListener);
            btnRemove.setOnClickListener(oRemoveButtonClickListener);     
            spStartTime.setOnItemSelectedListener(oStartTimeItemSelectedListener);
            // Passing true both fills the spinners and selects the saved or default times.
            Refresh(true);
            return rootView;
        }  catch (Exception ex) {
        	cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onCreateView", getActivity(), ex);
        	// If setup fails, an empty view is returned so the dialog still has content.
        	return new View(getActivity());
        }
    }
	
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
        	cApplicationData data = cApplicationData.sharedApplicationData(getActivity());
            if (data.CanShowBubbleOnDialogFragment(getActivity(), mstrResourceKey)) {
                // The bubble layout is inflated into the bubble container, which mHideBubbleDialog
                // later empties.
                View view1 = LinearLayout.inflate(getActivity(), R.layout.bubble_dialog, mBubbleDialog);
                // The showing flag follows the result, so the click listeners intercept taps only
                // when the bubble really appeared.
                this.mblnBubbleDialogShowing = data.ShowBubbleOnDialogFragment(getActivity(), view1, mlblFilterTitle, R.string.times_filter_bubble_text, mstrResourceKey);
                if(mblnBubbleDialogShowing) {
                	((CheckBox)view1.findViewById(R.id.bubble_chkDontShowAgain))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (TextUtils.isEmpty(cTimesFilterDialogFragment.mstrResourceKey)) {
                                throw new IllegalStateException(cTimesFilterDialogFragment.this.getString(R.string.bubble_resource_key_error));
                            }

                            try {
                            	cTimesFilterDialogFragment.this.mHideBubbleDialog();
                                // Any change to the checkbox hides the bubble. Only a checked box
                                // records that the bubble must not be shown again for this key.
                                if (isChecked) {
                                	cApplicationData.sharedApplicationData(cTimesFilterDialogFragment.this.getActivity()).DoNotShowBubbleAgain(
                                        	cTimesFilterDialogFragment.this.getActivity(), cTimesFilterDialogFragment.mstrResourceKey);
                                }
                            } catch (Exception ex) {
                            	cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onCheckedChanged",
                                        cTimesFilterDialogFragment.this.getActivity(), ex);
                            }
                        }
                    });
                }
                
            }
        } catch (Exception ex) {
        	cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "onViewCreated", getActivity(), ex);
        }
    }
	
	
	@Override
    public void onStart() {
        super.onStart();
        // The window is sized in onStart, once the dialog's window exists, so the dialog spans the
        // full width and wraps its height.
        getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
	
	/**
	 * Loads the saved filter, derives a default end time, and rebuilds both spinner adapters. When
	 * blnSetSelection is true, it also selects the current start and end values.
	 */
	public void Refresh(boolean blnSetSelection) {
		try {
			cApplicationData data = cApplicationData.sharedApplicationData(getActivity());
			String strStartTime = data.getTimeFilterStartTime();
			// An empty saved start keeps the previous start value, which begins as "06:00".
			if (!TextUtils.isEmpty(strStartTime)) {
				mstrStartTime = strStartTime;
			}
			String strEndTime = data.getTimeFilterEndTime();
			
			int intDuration = cSyncAgentSettings.getTimesFilterMaxMins(getActivity());
			if (intDuration > 0) {
				// Integer division drops partial hours: 90 minutes gives 1 hour.
				int hours = (intDuration / 60);
				// The length check makes sure substring(0, 2) has two characters to read.
				if (mstrStartTime.length() > 2) {
					// Calculate the end time based on the start time and the max selection allowed.
					String strHour = mstrStartTime.substring(0, 2);
					int newEndHour = Integer.parseInt(strHour) + hours;
					// Example: 720 minutes gives 12 hours, and a "06:00" start gives 6 + 12 = 18,
					// so the end becomes "18:00". A "14:00" start gives 26, which is out of range,
					// so the end stays unchanged.
					if (newEndHour > 00 && newEndHour < 24) {
						mstrEndTime = (newEndHour < 10 ? "0" : "") + newEndHour + ":00";
					}
				}
			}
			
			// A saved end time overrides the one computed from the duration.
			if (!TextUtils.isEmpty(strEndTime)) {
				mstrEndTime = strEndTime;
			}
			
			// Remove is hidden only when neither time is saved; if either one is present, the user
			// can clear the filter.
			if (strEndTime == null && strStartTime == null) {
				btnRemove.setVisibility(View.GONE);
			} else {
				btnRemove.setVisibility(View.VISIBLE);
			}
			
			// Besides building the list, this call updates mintStartTimeIndex, so it must come
			// before mGetEndTimeValues.
			ArrayList<String> values = mGetTimeValuesForSpinnerAndSelectionIndex();
			madpStartTime = new ArrayAdapter<String>(getActivity(),
					R.layout.simple_spinner_item, values);
			madpStartTime
					.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spStartTime.setAdapter(madpStartTime);
			
			ArrayList<String> endValues = mGetEndTimeValues();
			madpEndTime = new ArrayAdapter<String>(getActivity(),
					R.layout.simple_spinner_item, endValues);
			madpEndTime
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spEndTime.setAdapter(madpEndTime);
			
			
			if (blnSetSelection) {
				// Clamps the index so it can never exceed the 24-entry start list.
				if (mintStartTimeIndex >= madpStartTime.getCount() || mintStartTimeIndex < 0)
	    			mintStartTimeIndex = 0;
				spStartTime.setSelection(mintStartTimeIndex);
				
				// Looks for the desired end time in the end list. If nothing matches, the previous
				// index stays. Example: start "06:00" with 12 hours gives "07:00".."18:00", so
				// "18:00" is found at index 11.
				for (int i=0; i<endValues.size();i++ ) {
					if (!TextUtils.isEmpty(mstrEndTime)) {
						if (endValues.get(i).equals(mstrEndTime)) {
							mintEndTimeIndex = i;
						}	
					}
				}
				
				// Clamped again in case the end list is shorter than the stored index, or empty.
				if (mintEndTimeIndex >= madpEndTime.getCount())
					mintEndTimeIndex = madpEndTime.getCount() - 1;
				if (mintEndTimeIndex < 0)
					mintEndTimeIndex = 0;
				spEndTime.setSelection(mintEndTimeIndex);
			}		
		
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "Refresh", getActivity(), ex);
		}
	}
	
	
	
	/**
	 * Builds "00:00" through "23:00". It also sets mintStartTimeIndex to the entry equal to
	 * mstrStartTime, and leaves it unchanged when nothing matches.
	 */
	private ArrayList<String> mGetTimeValuesForSpinnerAndSelectionIndex() {
		
		ArrayList<String> values = new ArrayList<String>();
		
		for (int i=0; i<24;i++) {
			String hour = String.valueOf(i) + ":00";
			if (i<10) {
				hour = "0" + String.valueOf(i) + ":00";
			}
			if (!TextUtils.isEmpty(mstrStartTime)) {
				// Each hour is zero-padded to match the "HH:00" format of the stored times.
				if (hour.equals(mstrStartTime)) {
					mintStartTimeIndex = i;
				}	
		}
			
			values.add(hour);
		}
		
		return values;
		
	}

	
	/**
	 * Builds one entry per allowed hour, starting one hour after the selected start and wrapping
	 * past midnight. Example: start index 20 with 6 hours gives 21:00, 22:00, 23:00, then 24 % 24
	 * = 0 gives 00:00, followed by 01:00 and 02:00. Fewer than 60 minutes gives an empty list.
	 */
	private ArrayList<String> mGetEndTimeValues() {
		
		ArrayList<String> values = new ArrayList<String>();
		int intDuration = cSyncAgentSettings.getTimesFilterMaxMins(getActivity());
		int hours = (intDuration / 60);
		int currentHour = mintStartTimeIndex + 1;
		
		for (int i=0; i<hours;i++) {
				
			if (currentHour > 23) {
				int offset = Math.abs(currentHour);
				currentHour = offset % 24;
			}
			
			String hour = String.valueOf(currentHour) + ":00";
			if (currentHour < 10) {
				hour = "0" + String.valueOf(currentHour) + ":00";
			}
			values.add(hour);
			
			currentHour += 1;
		}
		
		return values;
		
	}
	
	
	private void mHideBubbleDialog() {
        // The container is set in onCreateView. Before that point, nothing is removed and the
        // showing flag is left as it was.
        if (this.mBubbleDialog != null) {
            this.mBubbleDialog.removeAllViews();
            this.mBubbleDialog.setVisibility(View.GONE);
            this.mblnBubbleDialogShowing = false;
        }
    }

	
	
	 /**
	  * Implemented by the host activity to learn that the filter was applied or removed, so it can
	  * reload its data.
	  */
	 public interface iTimesFilterListener {
        public void onTimesFilterSet();
    }

}
