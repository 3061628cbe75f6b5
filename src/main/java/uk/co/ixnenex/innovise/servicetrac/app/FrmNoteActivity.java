package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * Screen for editing the selected question's note. The note is written to the question only when
 * Done is pressed.
 */
public class FrmNoteActivity extends aFrmNfcActivity
{
	private static final String TAG = "FrmNoteActivity";

	private EditText txtNotes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		try
		{
			setContentView(R.layout.activity_note);
			
			//Set up the action bar
			mSetupActionBar();
			
			txtNotes = (EditText) findViewById(R.id.note_txtNotes);
			
			//Determine whether we have note text to display
			String strNoteText = mGetNoteText();
			//If there is a note then display it
			if(!TextUtils.isEmpty(strNoteText))
				txtNotes.setText(strNoteText);
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);				
		}
	}

	/**
	 * Unlike the long text screen, leaving asks for confirmation first, because leaving drops the
	 * typed text.
	 */
	@Override
	public void onBackPressed() 
	{
		//Display a popover to inform the user that their change will be undone
		mShowPopOver();
	}

	//Menu Items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		try
		{
			//Inflate the menu; this adds items to the action bar if it is present
			getMenuInflater().inflate(R.menu.frm_note, menu); //Note: Notes and Long Text Answer share the same menu
			//Update the HP icon visibility
			menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
		}

		// Returning true keeps the menu shown even if inflating or setting the icon visibility
		// failed.
		return true;
	}

	//In response to a call to invalidateOptionsMenu() redisplay the menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
		{
			//Update the HP icon visibility
			menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);

			return super.onPrepareOptionsMenu(menu);
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, ex);

			// Returning false hides the menu for this pass when the visibility update fails.
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		try
		{
			switch(item.getItemId())
			{
				case android.R.id.home: //Back button
				{
					mShowPopOver();
					return true;
				}

				case R.id.action_done: 
				{
					//Obtain the question's note
					try
					{
						// Empty text is saved only when it clears an existing note; otherwise the
						// screen stays open.
						String strNoteText = txtNotes.getText().toString();
						//Determine whether we have note text to save, or an existing note to clear
						if(!TextUtils.isEmpty(strNoteText) || !TextUtils.isEmpty(mGetNoteText()))
						{
							//Save the note
							if(mSaveNoteText(strNoteText)) //Save succeeded
							{
								Intent result = new Intent();
					    		// This is the same result data the long text screen sends, so the
					    		// caller can handle both screens alike.
					    		result.setData(Uri.parse("answer updated"));
					    		
					            setResult(RESULT_OK, result);
					            finish();
							}
							else
							{
								//Unable to save the note
								Log_Debug(TAG, "Unable to save note");
							}
						}
					}
					catch(Exception ex)
					{
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "imgDone_click()", this, ex);		
					}

					// Done breaks out and still falls through to the super call below.
					break;
				}

				case R.id.action_hptask: 
				{
					// There is no break or return here, so control reaches the super call after
					// the switch.
					gotoHelpdeskHighPriority();
				}
			}
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, ex);
		}

		return super.onOptionsItemSelected(item);
	}

	//Helpers
	private void mSetupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		//Show the back button
		actionBar.setDisplayHomeAsUpEnabled(true);
		//Show/Hide the logo
		actionBar.setDisplayUseLogoEnabled(true);
		//Set the action bar's title
		actionBar.setTitle(getString(R.string.questionnote_page_note));
	}

	private String mGetNoteText()
	{
		try
		{
			//Obtain the selected question's note
			return cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion().getNote();
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mGetNoteText()", this, ex);
		}

		// Reached only when reading the note throws. onCreate then leaves the field empty.
		return null;
	}

	private boolean mSaveNoteText(String strNote)
	{
		try
		{
			//Set the selected question's note
			cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion().setNote(strNote);
		
			// Success means only that setNote did not throw.
			return true; //Note saved successfully
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mSaveNoteText()", this, ex);
		}

		return false; //Note not saved
	}

	private void mShowPopOver()
	{
		try
		{
			final Dialog oCustomAlert = new Dialog(this);
		    oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    oCustomAlert.setContentView(R.layout.custom_alert);
			// Cancelling through the back key or an outside touch acts like No: the dialog closes
			// and the user stays on the note.
			oCustomAlert.setCancelable(true);
			oCustomAlert.setCanceledOnTouchOutside(true);
			
			//Setup the message text
			TextView lblMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
			lblMessage.setText(getString(R.string.notes_page_removenote));
			
			//Setup the yes button
			//Wire up the button's click event
			Button btnYes = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
			btnYes.setOnClickListener(new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View v) 
			    {
			    	try
			    	{
				    	oCustomAlert.dismiss();
				    	
				    	// Yes leaves without saving, so the question's note keeps its earlier
				    	// value.
				    	setResult(RESULT_CANCELED);
				    	finish();
			    	}
			    	catch(Exception ex)
			    	{
			    		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver - Yes clicked", FrmNoteActivity.this, ex);
			    	}
			    }
			});
			
			//Setup the no button
			//Wire up the button's click event
			Button btnNo = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
			btnNo.setOnClickListener(new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View v) 
			    {
			    	try
			    	{
				    	oCustomAlert.dismiss();
			    	}
			    	catch(Exception ex)
			    	{
			    		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver - No clicked", FrmNoteActivity.this, ex);
			    	}
			    }
			});
		    
			oCustomAlert.show();
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver()", this, ex);
		}
	}
}
