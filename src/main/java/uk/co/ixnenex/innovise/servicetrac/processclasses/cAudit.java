package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cConditionalAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionsetresult;

/**
 * Questionset result that also holds its loaded questions, the selected one, and the extra
 * AuditPartnerID column.
 */
public class cAudit extends cQuestionsetresult
{
	private static final String TAG = "cQ.S.ResultWrapper";

	public boolean IsSaved = false;

	public boolean AreQuestionsAndResultsLoaded = false;

	public ArrayList<cQuestionItem> Questions = new ArrayList<cQuestionItem>();

	/**
	 * Not bounds-checked when set. getSelectedQuestion returns null for any index outside
	 * Questions.
	 */
	public int SelectedIndex = 0;

	public cQuestionItem getSelectedQuestion()
	{
		if(SelectedIndex >= 0 && SelectedIndex < Questions.size())
		{
			return Questions.get(SelectedIndex);
		}
		else
		{
			return null;
		}
	}

	public boolean hasConditionalQuestions = false;
	public boolean hasConditionalStopAt = false;

	public cAudit()
	{

	}

	public cAudit(Cursor oCursor)
			throws ParseException
	{
		this();
		LoadFromCursor(oCursor);
	}

	/**
	 * Load the questions and results this QSR relates to from the local database
	 */
	public boolean Load_Questions(Context oContext, cAuditSessionWrapper oSession, boolean isRedo, UUID newQsrId)
			throws Exception
	{
		// Ensure they have been unloaded
		Unload_QuestionsAndResults();

		// the questionset for this qsr
		cQuestionset Qs = cQuestionset.Load(Questionsetresult_questionsetid, oContext);

		// the returned questions
		Cursor oCursor = null;
		try
		{
			// get the query
			String strQuery = "query_load_questions";
			String[] strArg;

			// for query question set bank
			if (!cApplicationData.IsEmptyUUID(Qs.Ownerid))
			{
				strArg = new String[] { this.getQuestionsetresultid().toString(), this.Questionsetresult_questionsetid.toString(), Qs.Ownerid.toString() };
			}
			else
			{
				// dont look for a question set bank
				strArg = new String[] { this.getQuestionsetresultid().toString(), this.Questionsetresult_questionsetid.toString(), "00000000-0000-0000-0000-000000000000" };
			}

			// get results result
			oCursor = cDatabaseManager.getInstance().query(strQuery, null, null, strArg, null, oContext);

			// check there are some questions and move to the first object
			if (oCursor != null && oCursor.getCount() > 0)
			{
				// convert each row to a object and add them to the collection
				oCursor.moveToFirst();
				do
				{
					// create the question wrapper object
					// and load the data
					cQuestionItem oQuestionWrapper = new cQuestionItem();
					// Needs Ownerid and Questionsetresult_locationid to be non-null, otherwise
					// toString throws and the load stops partway.
					oQuestionWrapper.setTeamId(this.Ownerid.toString());
					oQuestionWrapper.setLocationId(this.Questionsetresult_locationid.toString());
					oQuestionWrapper.setQuestion(new cQuestion(oCursor));
					oQuestionWrapper.Load_AnswersAndResults(oContext, this.getQuestionsetresultid(), isRedo, newQsrId);

					if(oQuestionWrapper.hasConditionalAnswers())
					{
						// These flags are only ever set to true here. Unload does not reset them,
						// so they carry over between loads on the same instance.
						hasConditionalQuestions = true;
					}
					if(oQuestionWrapper.hasConditionalStopAt())
					{
						hasConditionalStopAt = true;
					}

					// add to the collection
					Questions.add(oQuestionWrapper);

					// Runs after the unconditional add above, so the check always finds the item
					// and never adds a second copy.
					if (!containsQuestion(Questions, oQuestionWrapper.getQuestion().getLocalId()))
					{
						Questions.add(oQuestionWrapper);
					}

				} while (oCursor.moveToNext());

				// it has all loaded
				AreQuestionsAndResultsLoaded = true;

				return true;
			} // end of emptiness check
			else
			{
				// no questions
				oSession.ErrorMessage = oContext.getString(R.string.auditschedules_page_no_questions);
			}
		} // end of the try keyword
		finally
		{
			if (oCursor != null)
			{
				oCursor.close();
			}
		}

		return false;
	}

	/**
	 * Matches by the question's local id. Null entries are skipped, but each item's getQuestion()
	 * must be non-null.
	 */
	public static boolean containsQuestion( Collection<cQuestionItem> oCollection, UUID oQuestionId )
	{
		for( cQuestionItem oQuestion : oCollection )
		{
			if (oQuestion != null && oQuestion.getQuestion().getLocalId().equals(oQuestionId))
			{
				return true;
			}
		}
		return false;
	}

	/** Load the questions starting at the goTo question of the selected answer's conditional answer
	* @param oQuestionItem
	* @throws Exception
	*/
	private void LoadGoToQuestionForConditionalQuestionDefaultAnswer(Context oContext, cQuestionItem oQuestionItem)
			throws Exception
	{
		// temporary variable to hold the added questions
		ArrayList<cQuestionItem> oAdditionalQuestions = new ArrayList<cQuestionItem>();

		Cursor oCursor = null;
		try
		{
			//Check there is a questionset and the conditional answer for the default answer
			UUID conditionalAnswerId = null;
			UUID goToQuestionsetId = null;
			UUID questionsetResultItemId = null;

			// All links down to ConditionalAnswerId must be present. If any is null, nothing is
			// loaded.
			if(oQuestionItem != null
					&& oQuestionItem.getQuestion() != null
					&& oQuestionItem.QuestionResult != null
					&& oQuestionItem.getSelectedAnswer() != null
					&& oQuestionItem.getSelectedAnswer().ConditionalAnswerId != null)
			{
				conditionalAnswerId = oQuestionItem.getSelectedAnswer().ConditionalAnswerId;
				goToQuestionsetId = oQuestionItem.getQuestion().Question_questionsetid;
				questionsetResultItemId = oQuestionItem.QuestionResult.Questionresult_questionsetresulid;
			}
			// empty check
			if (conditionalAnswerId != null)
			{
				//retrieve the conditional answer and check it was valid
				cConditionalAnswer conditionalAnswer = cConditionalAnswer.Load(conditionalAnswerId, oContext);
				if(conditionalAnswer != null)
				{
					//Find the question set identified by the default answer
					cQuestionset oQuestionset = cQuestionset.Load(goToQuestionsetId, oContext);

					// get the query
					String strQuery = "query_load_questions";
					String[] strArg;

					// for query question set bank
					if (!cApplicationData.IsEmptyUUID(oQuestionset.Ownerid))
					{
						// A fourth argument, the GoTo question id, is passed here, unlike in
						// Load_Questions.
						strArg = new String[] { questionsetResultItemId.toString(), oQuestionset.getLocalId().toString(), oQuestionset.Ownerid.toString(), conditionalAnswer.GoToquestionId.toString()};
					}
					else
					{
						// dont look for a question set bank
						strArg = new String[] { questionsetResultItemId.toString(), oQuestionset.getLocalId().toString(), "00000000-0000-0000-0000-000000000000", conditionalAnswer.GoToquestionId.toString() };
					}

					// get results result
					oCursor = cDatabaseManager.getInstance().query(strQuery, null, null, strArg, null, oContext);

					// check there are some questions and move to the first object
					if (oCursor != null && oCursor.getCount() > 0)
					{
						// convert each row to a object and add them to the collection
						oCursor.moveToFirst();
						do
						{
							// create the question wrapper object
							// and load the data
							cQuestionItem oQuestionWrapper = new cQuestionItem();
							oQuestionWrapper.setTeamId(oQuestionItem.QuestionResult.Ownerid.toString());
							oQuestionWrapper.setLocationId(oQuestionItem.getLocationId());
							oQuestionWrapper.setQuestion(new cQuestion(oCursor));

							oQuestionWrapper.Load_AnswersAndResults(oContext, oQuestionItem.QuestionResult.Questionresult_questionsetresulid,
										false, null);

							// check the collection doesn't already contain it
							if (Questions != null && !Questions.contains(oQuestionWrapper))
							{
								// the question matching the goTo question id
								if (conditionalAnswer.GoToquestionId.equals(oQuestionWrapper.getQuestion().getLocalId()))
								{
									// add it
									oAdditionalQuestions.add(oQuestionWrapper);

									// if this new question is a conditional score then stop loading more questions
									if (oQuestionWrapper.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)
									{
										break;
									}

									// stop once a further 'GoTo' question has been added
									else if (oAdditionalQuestions.size() > 1 && oQuestionWrapper.getQuestion().IsGoToQuestion)
									{
										break;
									}
								}
								else
								{
									// another 'GoTo' or conditional score question ends the group
									if (oQuestionWrapper.getQuestion().IsGoToQuestion
											|| oQuestionWrapper.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)
									{
										break;
									}
									else
									{
										// add it and carry on with the next row
										oAdditionalQuestions.add(oQuestionWrapper);
									}
								}
							}

						} while (oCursor.moveToNext());

						// now we have all question for this question set
						Questions.addAll(oAdditionalQuestions);
					}
				}
			}// end of the undefined QS check
		} // end of the init try block
		catch (Exception oExcep)
		{
			// errors are ignored, no further questions are added
		}
		finally
		{
			if (oCursor != null)
			{
				oCursor.close();
			}

			// Clears only the temporary list. The wrappers already copied into Questions stay.
			oAdditionalQuestions.clear();
		}
	}

	/**
	 * Release the loaded questions and results
	 */
	public void Unload_QuestionsAndResults()
	{
		AreQuestionsAndResultsLoaded = false;

		Questions.clear();
	}

	public final static String kNAME_OF_COL_AuditPartnerID = "eigo_AuditPartnerID";

	private final static String kTYPE_OF_COL_AuditPartnerID = "VARCHAR(36)";

	public UUID AuditPartnerID = null;

	@Override
	public void LoadFromCursor(Cursor oCursor)
			throws ParseException
	{
		super.LoadFromCursor(oCursor);

		// Older databases may lack this column, so a missing column reads as null.
		if(oCursor.getColumnIndex(kNAME_OF_COL_AuditPartnerID) != -1
				&& !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_AuditPartnerID)))
		{
			AuditPartnerID = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_AuditPartnerID)));
		}
		else
		{
			AuditPartnerID = null;
		}
	}

	@Override
	protected ContentValues toContentValues()
	{
		ContentValues Result = super.toContentValues();

		// Writes an explicit NULL, so saving clears any stored partner id.
		if(AuditPartnerID == null)
		{
			Result.putNull(kNAME_OF_COL_AuditPartnerID);
		}
		else
		{
			Result.put(kNAME_OF_COL_AuditPartnerID, AuditPartnerID.toString());
		}

		return Result;
	}

	/**
	 * Loads this object from the local database
	 * @param guidLocalId The local database id of this object
	 * @return The object loaded from database
	 */
	public static cAudit Load(UUID guidLocalId, Context oContext)
			throws Exception
	{
		return (cAudit)cDatabaseManager.getInstance().Load(guidLocalId, new cAudit(), oContext);
	}

	public static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
		//First of all - does the base table exist?
		cQuestionsetresult.CreateTableIfMissing(oDatabase);

		Cursor oCursor = null;
		try
		{
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
					new String[] { "inno_questionsetresult"});
			//If the table exists then make sure it is up to date
			if(oCursor != null && oCursor.getCount() != 0)
			{
				if(oCursor != null)
				{
					oCursor.close();
				}
				oCursor = null;

				oCursor = oDatabase.rawQuery("PRAGMA table_info(inno_questionsetresult)", null);

				if(oCursor != null && oCursor.getCount() > 0)
				{
					//if missing, create the column
					mCreateColumnIfMissing(oDatabase, oCursor, "inno_questionsetresult", kNAME_OF_COL_AuditPartnerID, kTYPE_OF_COL_AuditPartnerID);
				}
			}
		}
		finally
		{
			if(oCursor != null)
			{
				oCursor.close();
			}
		}
	}

}
