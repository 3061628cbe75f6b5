/*
 * Drives an editable list of email addresses shown inside a dialog. Each row has a text field, an
 * add/remove button and an OK button. Filled rows are locked and show '-', while empty rows stay
 * editable and show '+' together with OK. The button runs validateInputEmailAddress, which either
 * accepts the typed address and appends a fresh empty row or removes the row. OK validates and
 * then dismisses the dialog. Leaving the last row's field with text in it triggers the add, and
 * each bound row asks for focus and the soft keyboard after half a second.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

public class cEmailListAdapter extends BaseAdapter implements ListAdapter  
{
	/**
	 * Caller-owned list that is changed in place. An accepted address is followed by an appended
	 * empty Email, which becomes the next entry row.
	 */
	public ArrayList<Email> listEmails;
	/**
	 * A one-element array so the anonymous click listeners can update the time of the last
	 * accepted tap. It starts at construction time, so taps within 500 ms of creating the adapter
	 * are ignored.
	 */
	private final Timestamp[] mLastClickTime = { new Timestamp(System.currentTimeMillis()) };
	private Context context;
	/**
	 * The dialog that the OK button dismisses.
	 */
	private Dialog customAlert;

	public cEmailListAdapter(Context context, ArrayList<Email> listEmails, Dialog oCustomAlert) 
	{
		this.context = context;
		this.listEmails = listEmails;
		this.customAlert = oCustomAlert;
	}
	
	@Override
	public int getCount()
	{
		// A null list throws here.
		return listEmails.size();
	}

	@Override
	public Email getItem(int pos) 
	{
		// Positions past the end give null, and getView then returns the row without binding it.
		if (pos < listEmails.size())
			return listEmails.get(pos);
		else
			return null;
	}

	@Override
	public long getItemId(int pos) 
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) 
	{
		EmailListViewHolder holder = null;
		
		try {
			// A new holder is made on each call, but it is kept only when a new view is inflated;
			// a recycled view replaces it with its tag.
			holder = new EmailListViewHolder();
			
	        if (convertView == null)
	        {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if (inflater == null)
	            	return null;
	            
            	// Inflating against the parent with attachToRoot false gives the row the list's
            	// layout params without adding the row to the parent here.
            	convertView = inflater.inflate(R.layout.list_emailaddressview, parent, false);
	            
		        if (convertView == null)
		        {
		        	return null;
		        }
		        
		        holder.edTextEmailName = (EditText) convertView.findViewById(R.id.editTextEmailName);
		        holder.btnAccept = (Button) convertView.findViewById(R.id.btnEmailAccept);
		        holder.btnOK = (Button) convertView.findViewById(R.id.btnEmailOk);
				
				convertView.setTag(holder);	        	
	        } else {
	        	holder = (EmailListViewHolder) convertView.getTag();
	        }
	        	        
	        final Email email = getItem(position);
			if(holder == null || email == null) return convertView;
			
	        holder.edTextEmailName.setText(email.EmailName);
	        holder.edTextEmailName.setFocusableInTouchMode(true);

	        if (!TextUtils.isEmpty(holder.edTextEmailName.getText().toString()))
	        {
	        	holder.btnAccept.setText("-"); 
	        	holder.edTextEmailName.setEnabled(false); 
	        	holder.btnOK.setVisibility(View.GONE);
	        }
	        else
	        {
	        	holder.btnAccept.setText("+"); 
	        	holder.edTextEmailName.setEnabled(true); 
	        	holder.btnOK.setVisibility(View.VISIBLE);
	        }

	        // A final copy is needed so the anonymous listeners below can capture the holder.
	        final EmailListViewHolder finalEmailListViewHolder = holder;

	        holder.btnAccept.setOnClickListener(new View.OnClickListener()
	        {            	
	        	@Override
	            public void onClick(View v)
	            {
	    			// Manual debouncing to prevent duplicate taps
	    			Timestamp timeNow = new Timestamp(System.currentTimeMillis());
	    			// A tap counts only if it comes more than 500 ms after the last counted tap.
	    			// For example, with the last tap accepted at 1000 ms, a tap at 1400 ms is
	    			// dropped and a tap at 1600 ms is accepted.
	    			if (timeNow.after(new java.sql.Timestamp(mLastClickTime[0].getTime() + 500) ))
	    				mLastClickTime[0] = timeNow;
	    			else
	    				return;
	    			
	    			validateInputEmailAddress(finalEmailListViewHolder, email, position);
	            }
	        });
	        
	        holder.btnOK.setOnClickListener(new View.OnClickListener()
	        {            	
	        	@Override
	            public void onClick(View v)
	            {
	    			
	    			// OK skips the debounce and calls validation directly.
	    			validateInputEmailAddress(finalEmailListViewHolder, email, position);
	            	
    				// The dialog is dismissed whether or not validation succeeded.
    				customAlert.dismiss();
	            }
	        });
	        
			holder.edTextEmailName.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		    {
		        @Override
		        public void onFocusChange(final View view, boolean hasFocus)
		        {
		            if (!hasFocus) 
		            {
		                // Only the last row adds on blur, and only when its field has text. Going
		                // through performClick applies the debounce.
		                if (position == listEmails.size()-1) {
		                	if (!TextUtils.isEmpty(finalEmailListViewHolder.edTextEmailName.getText())) {
		                		finalEmailListViewHolder.btnAccept.performClick();
		                	}
		                }
		                
		            }
		        }
		    });
			
			// After 500 ms the field requests focus if it lacks it. The soft keyboard is shown
			// only if focus was actually granted.
			holder.edTextEmailName.postDelayed(new Runnable() 
			{
		        @Override
		        public void run() 
		        {
		            if (!finalEmailListViewHolder.edTextEmailName.hasFocus()) 
		            {
		            	finalEmailListViewHolder.edTextEmailName.requestFocus();
		            	if (finalEmailListViewHolder.edTextEmailName.hasFocus()) {
		                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		                    if (imm != null)
		                    	imm.showSoftInput(finalEmailListViewHolder.edTextEmailName, 0);
		            	}		            	
		            }
		        }
		    }, 500);
			
		} catch (Exception ex){}
		
        return convertView;
	}

	/**
	 * Returns true when the list changed. With '+' it checks the format, rejects exact duplicates
	 * and a combined comma-joined length over 250, then stores the address and appends an empty
	 * row. With '-' it clears the row and removes the item at position.
	 */
	private boolean validateInputEmailAddress(EmailListViewHolder finalEmailListViewHolder, Email email, int position) 
	{
		// Becomes true once the input has passed validation and the list is being updated
		boolean result = false;
		try {
			// Blank or whitespace-only text does nothing, even when the button shows '-'.
			if (TextUtils.isEmpty(finalEmailListViewHolder.edTextEmailName.getText().toString().trim()))  
				return false;
			
	    	// The button label is the row's state: '+' means add, anything else means remove.
	    	if (finalEmailListViewHolder.btnAccept.getText().equals("+"))
	    	{
				String input_value = finalEmailListViewHolder.edTextEmailName.getText().toString().trim();
				if (!mIsValidEmail(input_value))
				{
					cApplicationData.ShowToast(this.context,"Please enter a valid email address");
					notifyDataSetChanged();
					return false;
				} else {

					StringBuilder strbldr = new StringBuilder();
					for (int i=0; i<listEmails.size(); i++)
					{
						if (!TextUtils.isEmpty(listEmails.get(i).EmailName))
							strbldr.append(listEmails.get(i).EmailName.concat(","));

				        if (listEmails.get(i).EmailName.equals(input_value))
						{
				        	cApplicationData.ShowToast(this.context,"Email address already added.");
				        	notifyDataSetChanged();
				        	return false;
				        }                
					}

	        		strbldr.append(input_value);
	        		if (strbldr.toString().length() > 250)
	        		{
	        			cApplicationData.ShowToast(this.context,"You have entered too many email addresses.\nNo more allowed.");
	    				notifyDataSetChanged();
	        			return false;
	        		}

					result = true;
					// The bound Email is updated in place before the empty entry row is appended,
					// so the new address keeps its position.
					email.EmailName = input_value;
					finalEmailListViewHolder.btnAccept.setText("-");
					finalEmailListViewHolder.btnOK.setVisibility(View.GONE);
	        		listEmails.add(new Email(""));
				}
	    	}
	    	else 
	    	{
				result = true;
				email.EmailName = "";
				finalEmailListViewHolder.btnAccept.setText("+");
				// Removes by the position captured when the row was bound, which assumes the list
				// has not shifted since then.
				listEmails.remove(position);
	    	}
			
			notifyDataSetChanged();
			return true;
		}
		catch (Exception ex)
		{
			// On an exception, this returns whether the change had already started; the list may
			// be partly updated by then.
			return result;
		}
	}

	private boolean mIsValidEmail(CharSequence sEmail) 
	{
		String EMAIL_REGEX2 = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
		Pattern pattern2 = Pattern.compile(EMAIL_REGEX2);
		Matcher matcher2 = pattern2.matcher(sEmail);
		return matcher2.matches();
	}
}
