package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * Screen for entering or editing the long text answer of the selected question in the current
 * audit session. The edit goes to the question's result only when Done is pressed.
 */
public class FrmLongTextAnswerActivity extends aFrmNfcActivity
{
	private static final String TAG = "FrmLTAnsActivity";

	private String mstrTitle;

	private EditText txtLTAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		try
		{
			setContentView(R.layout.activity_longtextanswer);

			//Use the selected question's name as the title
			mstrTitle = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion().getQuestion().Name;

			//Set up the action bar
			mSetupActionBar();

			txtLTAnswer = (EditText) findViewById(R.id.LongTextAns_txtAnswer);

			//Determine whether we have an answer to display
			String strLongTextAnswer = mGetLongTextAnswer();
			//If there is an answer to display then display it
			if(!TextUtils.isEmpty(strLongTextAnswer))
				txtLTAnswer.setText(strLongTextAnswer);
		}
		catch(Exception ex)
		{
			// Any failure while loading is logged and the screen stays open with whatever was set
			// up before the failure.
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);				
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back discards the typed text without asking, because nothing is written to the question
		// result until Done.
		setResult(RESULT_CANCELED); //User has cancelled the changes
		finish();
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
					onBackPressed();
					return true;
				}

				case R.id.action_done: 
				{
					//Obtain the long text answer
					try
					{
						// Empty text is not saved and the screen stays open, so Done cannot clear
						// an existing answer.
						String strLongTextAnswer = txtLTAnswer.getText().toString();
						//Determine whether we have longtext answer to save
						if(!TextUtils.isEmpty(strLongTextAnswer))
						{
							//Save the longtext answer
							if(mSaveLongTextAnswer(strLongTextAnswer)) //Save succeeded
							{
								Intent result = new Intent();
					    		// The caller gets RESULT_OK with this data only after a successful
					    		// save. Every other exit returns RESULT_CANCELED.
					    		result.setData(Uri.parse("answer updated"));
					    		
					            setResult(RESULT_OK, result);
					            finish();
							}
							else
							{
								//Unable to save the longtext answer
								Log_Debug(TAG, "Unable to save note");
							}
						}
					}
					catch(Exception ex)
					{
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "imgDone_click()", this, ex);		
					}

					// Done breaks out and still falls through to the super call below rather than
					// returning true.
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
		actionBar.setTitle(mstrTitle);
	}

	/**
	 * Returns the active answer text, or "" when there is none. Returns null when the question is
	 * not LONGTEXT or on an exception, and onCreate treats null and "" alike.
	 */
	private String mGetLongTextAnswer()
	{
		try
		{
			//Obtain the selected question
			cQuestionItem oQuestionItem = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();

			//Determine whether the question allows the entry of longtext
			if(oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.LONGTEXT)
			{
				//Obtain the question's longText answer item
				cQuestionresult oLongTextAnswerItem = oQuestionItem.QuestionResult;
				//Determine whether the question has an answerItem
				if((oLongTextAnswerItem == null) || (oLongTextAnswerItem.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE))
				{
					//Create an empty answer item
					oLongTextAnswerItem = oQuestionItem.CreateEmptyResult(this);
				}
				//Update the answerItem's overriddencreatedon date to the current time
				oLongTextAnswerItem.Overriddencreatedon = cServerTime.Now(this);

				//Determine whether the longtext answer item is active
				if(oLongTextAnswerItem.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE)
				{
					//Obtain the answerItem's answer text
					return oLongTextAnswerItem.Textanswer;
				}
				else
				{
					//No answer has been entered for this question so return an empty string
					return "";
				}
			}
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mGetLongTextAnswer()", this, ex);
		}

		return null;
	}

	/**
	 * Returns false for non-LONGTEXT questions, so the caller keeps the screen open.
	 */
	private boolean mSaveLongTextAnswer(String strLongTextAnswer)
	{
		try
		{
			//Obtain the selected question
			cQuestionItem oQuestionItem = cApplicationData.sharedApplicationData(this).getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();

			//Determine whether the question allows the entry of longtext
			if(oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.LONGTEXT)
			{
				//Obtain the question's longText answer item
				cQuestionresult oLongTextAnswerItem = oQuestionItem.QuestionResult;
				//Determine whether the question has an answerItem
				if((oLongTextAnswerItem == null) || (oLongTextAnswerItem.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE))
				{
					//Create an empty answer item
					oLongTextAnswerItem = oQuestionItem.CreateEmptyResult(this);
					oQuestionItem.QuestionResult = oLongTextAnswerItem;
				}
				//Make sure the item is flagged as active
				oLongTextAnswerItem.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
				//Update the answerItem's overriddencreatedon date to the current time
				oLongTextAnswerItem.Overriddencreatedon = cServerTime.Now(this);
				//Update the answer item's text
				oLongTextAnswerItem.Textanswer = strLongTextAnswer;

				return true; //Answer saved successfully
			}
		}
		catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mSaveLongTextAnswer()", this, ex);
		}

		return false; //Answer not saved
	}
}
