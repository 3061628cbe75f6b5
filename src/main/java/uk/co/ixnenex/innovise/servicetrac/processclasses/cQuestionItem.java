/*
 * Ties one checklist question to its answer set, loaded answers, chosen answer, stored result,
 * failure results, note and photo state, and keeps the result's score fields in step with the
 * chosen answer. Load_AnswersAndResults must run first. It fixes the question-set-result id that
 * photo file names and the preference key are built from. It also fills the answer list and the
 * default and not-applicable answers that defaultAnswer, notApplicableAnswer, getMaxScore and
 * UpdateScores read. A redo load copies the stored result and its failure results under fresh ids,
 * and a per-question "default cleared by user" flag lives in a private SharedPreferences file.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswerset;
import uk.co.ixnenex.innovise.servicetrac.database.cAttachment;
import uk.co.ixnenex.innovise.servicetrac.database.cConditionalAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cFailureresult;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.io.cFile;

/* cQuestionItem
 * use to join Question, Answerset, CaseReason and answers
 * 			QUESTION
 * |
 * ANSWERSET
 * |   |
 * LANG  ANSWERS
*/

public class cQuestionItem {
	/**
	 * Also the name of the SharedPreferences file that holds the cleared-default flags; it has the
	 * same value as kPREFS_NAME, so resetClearedDefaults wipes this same file.
	 */
	private static final String TAG = "cQuestionItem";
	
	public String getTeamId() {
		return mstrTeamId;
	}
	public void setTeamId(String _mstrTeamId) {
		this.mstrTeamId = _mstrTeamId;
	}
	public String getLocationId() {
		return mstrLocationId;
	}
	public void setLocationId(String locationId) {
		this.mstrLocationId = locationId;
	}
	private String mstrTeamId;	

    private String mstrLocationId;
        
	private cQuestion moQuestion = null;	
	private cAnswerset moAnswerSet = null;
	/**
	 * Starts as an empty list from the constructor and is replaced whole only when the answer
	 * query returns rows.
	 */
	private ArrayList <cAnswer> mlstAnswers = null; 
    /**
     * Set from the question's default answer, from the stored result, or by the default and
     * not-applicable actions; null means no answer is chosen.
     */
    private cAnswer moSelectedAnswer = null;
    /**
     * Stays null until loading finds a stored row or builds an empty one; a heading with no stored
     * row keeps it null.
     */
    public cQuestionresult QuestionResult = null;
    /**
     * For a heading with no stored result, loading copies the cleared-by-user flag into this.
     */
    public boolean isChecked = false;
    /**
     * Set to true while loading once any answer carries a conditional answer.
     */
    private boolean hasConditionalAnswers;
    /**
     * Set to true while loading once a conditional answer has a stop-at question.
     */
    private boolean hasConditionalStopAt;
    private boolean hidden = false;
    private boolean conditionalHidden = false;
    private boolean collapsed = false;
    private boolean photoTaken = false;

     /**
      * Used for new results, photo names and the preference key; on a redo it is the new id, not
      * the one the queries read from.
      */
     private UUID moQuestionSetResultId;
        
    
    public cQuestion getQuestion()
    {
    	return moQuestion;
    }
    
    public void setQuestion(cQuestion _questionRecord)
    {  
    	moQuestion = _questionRecord; 
    }
    
    public cAnswerset getAnswerSet()
    {
    	return moAnswerSet;
    }
    
    public void setAnswerSet(cAnswerset _answersetRecord)
    {
    	moAnswerSet = _answersetRecord; 
    }
    
    public ArrayList <cAnswer> getAnswerList()
    {
    	return mlstAnswers;
    }
    
    public void setAnswerList(ArrayList <cAnswer> _answerlist)
    {
    	mlstAnswers = _answerlist; 
    }
    
    public boolean hasConditionalAnswers()
    {
    	return hasConditionalAnswers;
    }
    
    public boolean hasConditionalStopAt()
    {
    	return hasConditionalStopAt;
    }
    
    public cAnswer getSelectedAnswer()
    {
    	return moSelectedAnswer;
    }
    
    public void setSelectedAnswer(cAnswer _selectedAnswer)
    {
    	moSelectedAnswer = _selectedAnswer; 
    }
    
    //##################### QUESTIONS Phototaken MANAGEMENT ########################
    public String getPhotoUniqueFileName(){

    	// Image and signature questions get an extra underscore before the extension, e.g.
    	// "<set>_<q>_.jpg" against "<set>_<q>.jpg"; this throws until loading has set the
    	// result-set id.
    	if( moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.IMAGE || moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE)
    		return moQuestionSetResultId.toString() + "_" + moQuestion.getQuestionid().toString() + "_" + ".jpg";
    	else
    		return moQuestionSetResultId.toString() + "_" + moQuestion.getQuestionid().toString() + ".jpg";
    }

    public String getPhotoTempFileName(){
    	
    	// Same split without the result-set id; clearAnswer builds its file-name variants on the
    	// "_.jpg" ending produced here.
    	if( moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.IMAGE || moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE)
    		return moQuestion.getQuestionid().toString() + "_" + ".jpg";
    	else
    		return moQuestion.getQuestionid().toString() + ".jpg";
    	
    }
    
    public String getNote() {
		return mstrNote;
	}
    
    public boolean getPhotoTaken() 
	{
		return photoTaken;
	}

	public void setNote(String _note) {
		mstrNote = _note;
	}
	
	public void setPhotoTaken(boolean _photo) {
		photoTaken = _photo;
	}

    private String mstrNote;
        
    /*##################### BASIC-CONSTRUCTOR ###############################*/
    public cQuestionItem()
    {
    	// Both lists exist from construction, so the loading loops and getMaxScore can iterate
    	// them when nothing was found.
    	this.mlstAnswers = new ArrayList <cAnswer> ();
        FailureResults = new ArrayList <cFailureResultItem>(); 
    }
    
    /**
     * True only when loading matched an answer to the question's own answer id outside a redo.
     */
    public boolean hasDefaultResult()
    {
        if (moDefaultAnswer != null) 
            return true; 
        return false; 
    }

    private cAnswer moDefaultAnswer;
    /**
     * The answer whose value is -1; reset at the start of each load, so a reload without such an
     * answer leaves it null.
     */
    private cAnswer moNotApplicableAnswer;

    /**
     * Fills the item for one question-set result in four steps: answers, stored result, failure
     * results, then note and photo flag. The old set id drives every query, while uuidNewQsrId, on
     * a redo, becomes the id the copies are moved to.
     */
    public void Load_AnswersAndResults(Context oContext, UUID oQuestionSetResultId, boolean blnIsRedoQsr, UUID uuidNewQsrId) throws Exception
    {
    	Cursor oCursor = null;
        try
        {  
            // The new id is only stored here; the result query below still uses
            // oQuestionSetResultId so the old records are read.
            if (blnIsRedoQsr && uuidNewQsrId != null)
                moQuestionSetResultId = uuidNewQsrId;
            else
                moQuestionSetResultId = oQuestionSetResultId;

            moNotApplicableAnswer = null;

            // Answers are looked at only when the question names an answer set or is a conditional
            // score question.
            if (moQuestion != null
                && ( !cApplicationData.IsEmptyUUID( moQuestion.Question_answersetid ) 
                    || moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE 
                    ))
            {
                boolean blnIsConditionalScore = false;
                if (moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                    blnIsConditionalScore = true;
                }
                
                moAnswerSet = cAnswerset.Load(moQuestion.Question_answersetid, oContext); 
                // A plain SCORE question needs an active answer set, a conditional score question
                // skips that check, and other answer types load no answers at all.
                if ( ( (moAnswerSet != null && moAnswerSet.Statecode == cAnswerset.eStatecodeEnumerator.ACTIVE) || blnIsConditionalScore)
                    && (moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SCORE || blnIsConditionalScore == true)
                    )
                {
                	
                    if (blnIsConditionalScore == false) {
                        /* ----------------- LOAD ANSWERS ------------------------- */
                        String strOrderBy = "inno_value";
                        
                        // Newer web service versions sort by inno_order with inno_value as
                        // tie-breaker; older ones sort by value only.
                        if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(oContext)) {
                            strOrderBy = "inno_order, inno_value";
                        }
                        
                        oCursor = cDatabaseManager.getInstance().query("inno_answer", null, "inno_answer_answersetid = ? AND statecode = ? " , new String[] { moAnswerSet.getLocalId().toString(), cAnswer.eStatecodeEnumerator.ACTIVE.getEnumIdAsString() } , strOrderBy, oContext);
                    } else {
                        // Conditional answers come from a named query whose only argument is the
                        // question's local id.
                        oCursor = cDatabaseManager.getInstance().query("query_conditional_answers", null, null , new String[] { moQuestion.getLocalId().toString() }, null, oContext);

                    }                			
                    
                	
                    if (oCursor != null && oCursor.getCount() > 0)
                    {
                        oCursor.moveToFirst();
                        ArrayList <cAnswer> lstAnswers = new ArrayList <cAnswer>(); 
                        
                        do
                        {
                            cAnswer answer = new cAnswer(oCursor);
                            if (answer.ConditionalAnswerId != null) {
                                answer.ConditionalAnswer = cConditionalAnswer.Load(answer.ConditionalAnswerId, oContext);
                                hasConditionalAnswers = true;
                                if (answer.ConditionalAnswer.StopAtquestionId != null) {
                                    hasConditionalStopAt = true;
                                }
                            }
                            
                            lstAnswers.add(answer);
                            
                            // On a redo the default is not preselected, so the selection can only
                            // come from the copied result below.
                            if (!blnIsRedoQsr) {
                                if (answer.getAnswerid().equals(moQuestion.Question_answerid)) {
                                    moDefaultAnswer = answer;
                                    moSelectedAnswer = answer;
                                }
                            }
                            
                            // Value -1 marks the not-applicable answer; if several rows have it,
                            // the last one read wins.
                            if (answer.Value.doubleValue() == -1)
                                moNotApplicableAnswer = answer;
                        }while(oCursor.moveToNext());
                        
                        // Replaced only when rows came back; with no rows the earlier list stays.
                        mlstAnswers = lstAnswers;
                    }
                    if (oCursor != null) {
                        oCursor.close();
                        oCursor = null;
                    }
                    /* ----------------- /.LOAD ANSWERS ------------------------ */
                }
            }
            /* ----------------- LOAD RESULT ------------------------ */
            oCursor = cDatabaseManager.getInstance().query("inno_questionresult", null, 
                        "inno_questionresult_questionsetresulid = ? AND inno_question = ? "
                        , new String[] { oQuestionSetResultId.toString(), moQuestion.getLocalId().toString()} 
                        , "statecode ASC", oContext);                
            // Id of the stored result that notes and failure results hang off, captured from the
            // row before a redo gives the copy a new id.
            UUID oOldQuestionResultSetId = null;
            // Rows come sorted by statecode ascending. The first row is loaded, then the loop
            // reloads later rows into the same object while the current one is not ACTIVE. For
            // rows [INACTIVE, ACTIVE, INACTIVE] it stops on the second; with no ACTIVE row it ends
            // on the last.
            if (oCursor != null && oCursor.getCount() > 0)
            {
                oCursor.moveToFirst();
                QuestionResult = new cQuestionresult();
                QuestionResult.Dateanswer = null;
                QuestionResult.Numberanswer = null;
                QuestionResult.Textanswer = null;
                QuestionResult.LoadFromCursor(oCursor);
                if (blnIsRedoQsr) {
                    oOldQuestionResultSetId = QuestionResult.getLocalId();
                    // The copy gets a random id and, when given, the new set id, so it belongs to
                    // the new question-set result.
                    QuestionResult.setQuestionresultid( UUID.randomUUID() );
                    if (uuidNewQsrId != null)
                        QuestionResult.Questionresult_questionsetresulid = uuidNewQsrId;
                    // Reset inactive record!!!
                }
                oCursor.moveToNext();
                while (!oCursor.isAfterLast() && QuestionResult.Statecode != cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                    QuestionResult.LoadFromCursor(oCursor);

                    oOldQuestionResultSetId = QuestionResult.getLocalId();
                    if (blnIsRedoQsr) {
                        QuestionResult.setQuestionresultid(UUID.randomUUID());
                        if (uuidNewQsrId != null)
                            QuestionResult.Questionresult_questionsetresulid = uuidNewQsrId;
                        // Reset inactive record!!!
                    }

                    oCursor.moveToNext();
                } //WHILE LOOP

                // Restores the chosen answer only for an ACTIVE score-type result.
                if (QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE &&
                 (moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SCORE || moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)) {
                	 
                    if (mlstAnswers != null) {
                        for (cAnswer ans : mlstAnswers) {
                            // A name match wins and ends the search. Otherwise an answer whose
                            // weight times value equals the stored score is taken, later matches
                            // replacing earlier ones: weight 2 and a stored score of 6 pick the
                            // answer with value 3. BigDecimal.equals also compares scale, so 6 and
                            // 6.0 do not match.
                            if (QuestionResult.Textanswer.equalsIgnoreCase(ans.Name)) {
                                moSelectedAnswer = ans;
                                break;
                            }
                            else if (QuestionResult.Actualscore.equals(moQuestion.Weight.multiply(new BigDecimal(ans.Value.doubleValue())))) {
                                moSelectedAnswer = ans;
                            }
                        }
                    }
                }
            	
            }
            if (oCursor != null) {
                oCursor.close();
                oCursor = null;
            }
            /* ----------------- /.LOAD RESULT ------------------------ */
            if (QuestionResult != null)
            {
                // With a single row outside a redo nothing was captured, so the current result's
                // own id is used.
                if ( oOldQuestionResultSetId == null )
                 oOldQuestionResultSetId = QuestionResult.getLocalId();

                /* ----------------- LOAD FAILURERESULTS ------------------------ */
                oCursor = cDatabaseManager.getInstance().query("inno_failureresult", null,
                    "inno_failureresult_questionresultid=? AND statecode<>? "
                    , new String[] { oOldQuestionResultSetId.toString(), cFailureresult.eStatecodeEnumerator.INACTIVE.getEnumIdAsString() }, null, oContext);
                // Only failure results that are not INACTIVE and belong to the old result are
                // read.
                if (oCursor != null && oCursor.getCount() > 0)
                {
                    oCursor.moveToFirst();
                    do
                    {
                        cFailureResultItem oResultItem = new cFailureResultItem(oCursor);
                        FailureResults.add(oResultItem);
                        if(blnIsRedoQsr){
                            oResultItem.setFailureresultid(UUID.randomUUID());
                            oResultItem.Failureresult_questionresultid = QuestionResult.getLocalId();
                        }
                    }while(oCursor.moveToNext());
                }
                if (oCursor != null) {
                    oCursor.close();
                    oCursor = null;
                }
                // Each failure result loads its case and reason. On a redo the fresh id and the
                // link to the new result are set again afterwards, so the copies end up pointing
                // at the copied result.
                for (cFailureResultItem oResultItem : FailureResults)
                {
                    oResultItem.Load_CaseAndReason(oContext);
                    if(blnIsRedoQsr){
                        oResultItem.setFailureresultid(UUID.randomUUID());
                        oResultItem.Failureresult_questionresultid = QuestionResult.getLocalId();
                    }
                    // Falls back to a manual case when no case was found through the reason.
                    if (oResultItem.Case == null)
                    {
                        oResultItem.Load_ManualCase(oContext);
                    }
                }
                /* ----------------- /.LOAD FAILURERESULTS ------------------------ */
            }
            // With no stored result, a new empty one is built. It is prefilled from the default
            // answer only for score types, and only when the user has not cleared the default.
            if (QuestionResult == null && moQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
            {
                // new QUESTIONRESULT
                boolean blnIsDefaultClearedByUser = mGetIsDefaultClearedByUser(oContext);
                QuestionResult = CreateEmptyResult(oContext);
                if (moSelectedAnswer != null 
                        && ( moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SCORE 
                        || moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE )
                        && !blnIsDefaultClearedByUser)
                {
                    QuestionResult.Textanswer = moSelectedAnswer.Name;
                    QuestionResult.Weight = moQuestion.Weight;
                    // Weight times answer value, e.g. weight 1.5 and value 4 give 6.0.
                    QuestionResult.Actualscore = moQuestion.Weight.multiply(new BigDecimal(moSelectedAnswer.Value.doubleValue() ) );
                    QuestionResult.Maximumscore = getMaxScore();
                    QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
                }
                else
                {
                    QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                    // Dropping the default selection makes IsAnswered report false for the cleared
                    // question.
                    if (blnIsDefaultClearedByUser)
                        moSelectedAnswer = null;
                }
            }
            else if (QuestionResult == null && moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.HEADING  ){
                // Headings never get a result; the cleared flag is kept in isChecked instead.
                boolean blnIsDefaultClearedByUser = mGetIsDefaultClearedByUser(oContext);
                isChecked = blnIsDefaultClearedByUser;
            }

            /* ----------------- LOAD NOTES ------------------------ */
            mLoadNote(oContext,oOldQuestionResultSetId);
            // The note is looked up under the old result id so a redo copy shows the original
            // note; both loaders do nothing unless the result is ACTIVE.
            mLoadPhotoTaken(oContext);

            /* ----------------- /.LOAD NOTES ------------------------ */
        }
        
        finally
        {
            // Closes whichever cursor was still open if a step threw partway through.
            if (oCursor != null) {
                oCursor.close();
                oCursor=null;
            }
        }
    }
    

    /**
     * Stores the flag under a key tied to this question and set id; commit writes synchronously
     * and needs loading to have run first.
     */
    public void setIsDefaultClearedByUser(Context oContext, boolean blnValue)
    {
    	SharedPreferences oSettings = oContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oSettings.edit();
        
        oEditor.putBoolean(mPrefs_Key_IsDefaultClearedByUser(), blnValue);
        oEditor.commit();
    }
    
    /**
     * Builds an INACTIVE result tied to the current set id and question, with the question's owner
     * copied into both Ownerid and Owningteam and the creation time taken from server time.
     */
    public cQuestionresult CreateEmptyResult(Context oContext)
    {  
        cQuestionresult oQuestionResult = new cQuestionresult();
        oQuestionResult.Questionresult_questionsetresulid = moQuestionSetResultId;
        oQuestionResult.Question = moQuestion.getLocalId();
        oQuestionResult.Ownerid = moQuestion.Ownerid;
        oQuestionResult.Owningteam = moQuestion.Ownerid;
        oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
        oQuestionResult.Overriddencreatedon = cServerTime.Now(oContext);
        oQuestionResult.Name = moQuestion.Name;
        
        oQuestionResult.Dateanswer = null;
        oQuestionResult.Numberanswer = null;
        oQuestionResult.Textanswer = null;

        return oQuestionResult;
    }
    
    
    /* PUBLIC FAILURERESULTS */
    public ArrayList<cFailureResultItem> FailureResults;
    /**
     * Max starts at 0, so the -1 not-applicable value never lowers it and an empty list gives 0.
     * Values {-1, 1, 3} with weight 2 give 6. Values pass through float before multiplying.
     */
    public BigDecimal getMaxScore() {
        // Weight multiplied by the highest answer value
        float Max = 0F;
        for ( cAnswer oAnswer : mlstAnswers)
        {
            if (oAnswer.Value != null) {
                Max = Math.max(Max, oAnswer.Value.floatValue());
            }
        }
        return (moQuestion.Weight.multiply( new BigDecimal( Max)));
    }
    /* ------------------------ Business LOGIC ---------------- */
    /* PUBLIC Update Scores */
    public void UpdateScores()
    {
        // Not-applicable or an optional unanswered question scores 0 of 0. Otherwise only the
        // maximum is refreshed and the actual score stays as the answer selection set it.
        if (QuestionResult != null)
        {
            if (getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE || getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                // Set Scores
                if (IsNA())
                {
                    QuestionResult.Actualscore = new BigDecimal(0);
                    QuestionResult.Maximumscore = new BigDecimal(0);
                }
                else if (!getQuestion().Mandatory && !IsAnswered()) {
                    QuestionResult.Actualscore = new BigDecimal(0);
                    QuestionResult.Maximumscore = new BigDecimal(0);
                }
                else {
                    QuestionResult.Maximumscore = getMaxScore();
                }
            }
            else
            {
                // Reset Points for non-score questions
                QuestionResult.Actualscore = new BigDecimal(0);
                // Non-score questions always carry zero actual and maximum scores.
                QuestionResult.Maximumscore = new BigDecimal(0);

            }
        }
    }

    /* PUBLIC Determine IF ANSWER HAVE BEEN GIVEN FOR THIS QUESTION */
    public boolean IsAnswered(){
        // Only an ACTIVE result counts. Each answer type checks its own field, headings are always
        // false, and any type not listed throws.
        if (getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING){
            if (QuestionResult != null && (QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE)) {
                switch (getQuestion().Answertype) {
                    case DATE:
                        return (QuestionResult != null && QuestionResult.Dateanswer != null);
                    case NUMBER:
                        return (QuestionResult != null && QuestionResult.Numberanswer != null);
                    case TEXT:
                    case LONGTEXT:
                    case SCAN:
                    case SIGNATURE:
                    case IMAGE:
                        return (QuestionResult != null && !TextUtils.isEmpty(QuestionResult.Textanswer));
                    case CONDITIONAlSCORE:
                    case SCORE:
                        return (moSelectedAnswer != null && !TextUtils.isEmpty(moSelectedAnswer.Name));
                    case HEADING:
                        return false;
                    default:
                        throw new UnsupportedOperationException("cQuestionItem IsAnswered() Answertype is not valid");
                }
            } else {
                return false;
            }
        }else return false;
    }

    /* PUBLIC Determine Question is Not-Applicable */
    public boolean IsNA(){
        // Relies on the -1 value convention that loading also uses to find the not-applicable
        // answer.
        return  moSelectedAnswer != null && moSelectedAnswer.Value.doubleValue() == -1;
    }

    /**
     * Acts only when a result exists. The result becomes INACTIVE with a zero actual score, but
     * its weight and maximum are left as they were; the note and photo flag reset only in memory.
     */
    public void clearAnswer(String strTemporaryPhotoPath)
    {
        if (QuestionResult != null) {
            setSelectedAnswer(null); 
            QuestionResult.Dateanswer = null;
            QuestionResult.Numberanswer = null;
            QuestionResult.Textanswer = null;
            QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;    
            QuestionResult.Actualscore = new BigDecimal(0);
            setNote("");
            setPhotoTaken(false);

	        // Deletes the given path and four variants with one to four extra underscores before
	        // "_.jpg": "x_.jpg" also tries "x__.jpg" up to "x_____.jpg". A path without "_.jpg"
	        // yields the same name five times.
	        if (!TextUtils.isEmpty(strTemporaryPhotoPath)) {
		        File oTmpFile = null;
	            for (int i = 0; i < 5; i++) {
                    String strTmpFileName = strTemporaryPhotoPath;
		            if (i == 1)  strTmpFileName = strTmpFileName.replace("_.jpg","_" + "_.jpg");
		            if (i == 2)  strTmpFileName = strTmpFileName.replace("_.jpg", "__" + "_.jpg");
		            if (i == 3)  strTmpFileName = strTmpFileName.replace("_.jpg","___" + "_.jpg");
                    if (i == 4)  strTmpFileName = strTmpFileName.replace("_.jpg","____" + "_.jpg");
        		
		            oTmpFile = new File(strTmpFileName);
        		
		            if (oTmpFile.exists())
		            {
		                cFile.deleteRecursive(oTmpFile);
		                oTmpFile = null;
		            }
	            }
            	
	        }

        }
    }

    /**
     * An ACTIVE result is reused, while a missing or INACTIVE one is replaced by a fresh result.
     * The result is then marked ACTIVE and restamped. Only score types get answer fields set;
     * other types keep what they had.
     */
    public void defaultAnswer(Context oContext)
    {
        
        if(hasDefaultResult())
        {    
            if (QuestionResult == null || QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)
                QuestionResult = CreateEmptyResult( oContext );
            QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
            QuestionResult.Overriddencreatedon = cServerTime.Now(oContext);

            switch (moQuestion.Answertype) {
                case TEXT:
                case NUMBER:
                case LONGTEXT:
                case DATE:
                    break;
                case CONDITIONAlSCORE:
                case SCORE:
                    setSelectedAnswer(moDefaultAnswer);
                    QuestionResult.Textanswer = moDefaultAnswer.Name;
                    QuestionResult.Weight = moQuestion.Weight;
                    QuestionResult.Actualscore = moQuestion.Weight.multiply(new BigDecimal(moDefaultAnswer.Value.doubleValue()));
                    QuestionResult.Maximumscore = getMaxScore();
                    break;
            }
        } else {
            // Passing null means no temporary photo files are deleted.
            clearAnswer(null);
        }
    }
    /* PUBLIC NON APPLICABLE */
    public void notApplicableAnswer(Context oContext, boolean blnSetNA)
    {
        // Does nothing unless the question is a score type and loading found a not-applicable
        // answer.
        if((moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SCORE || moQuestion.Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)
        && moNotApplicableAnswer != null)
        {
            if (blnSetNA) {
                if (QuestionResult == null || QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)
                    QuestionResult = CreateEmptyResult(oContext);
                QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
                QuestionResult.Overriddencreatedon = cServerTime.Now(oContext);
                setSelectedAnswer(moNotApplicableAnswer);
                QuestionResult.Textanswer = moNotApplicableAnswer.Name;
                QuestionResult.Weight = moQuestion.Weight;
                // A not-applicable answer adds nothing to either the actual or the maximum score.
                QuestionResult.Actualscore = new BigDecimal(0);
                QuestionResult.Maximumscore = new BigDecimal(0);
            } else {
                // Turning not-applicable off restores the default answer, or clears the answer
                // when there is none.
                defaultAnswer(oContext);
            }


        }
    }

    /* PUBLIC hide question / hide question*/
    public void hideQuestion(){
        // Each call flips the state, so two calls restore it.
        if (hidden)
            hidden = false;
        else
            hidden = true;
    }
    // check whether a question/header is hidden
    public boolean IsHidden(){
        return hidden;
    }

    /* PUBLIC hide question / hide question*/
    public void hideConditionalQuestion(boolean hideQuestion){
    	// Sets the state outright, unlike the toggling hideQuestion.
    	conditionalHidden = hideQuestion;
    }

    // check whether a question is hidden conditionally
    public boolean isConditionalHidden(){
    	return conditionalHidden;
    }

    
    /* PUBLIC collapse header */
    public void collapseHeader()
    {
        if (collapsed)
            collapsed = false;
        else
            collapsed = true;
    }

    // check whether a header is collapsed
    public boolean IsCollapsed(){
        return collapsed;
    }

    /**
     * Answers without a conditional answer throw on the lookup; the catch skips them. Returns the
     * first match, or null.
     */
    public cConditionalAnswer getConditionalAnswer(UUID _uuidConditionalAnswerId) {
    	
    	for(cAnswer oAnswer : mlstAnswers) {
    		try {
    			if (oAnswer.ConditionalAnswer.getConditionalnswerid().equals(_uuidConditionalAnswerId)) {
    				return oAnswer.ConditionalAnswer;
    			}
    		} catch (Exception e) {
    			
    		}
    	}
    	
    	return null;
    	
    }

	/**
	 * Same value as TAG, so both name the one preferences file.
	 */
	private static final String kPREFS_NAME = "cQuestionItem";
	
    /**
     * Returns false when no flag was ever stored for this question and set.
     */
    public boolean mGetIsDefaultClearedByUser(Context oContext)
    {
        SharedPreferences oSettings = oContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        
        // Restore preferences
        return oSettings.getBoolean(mPrefs_Key_IsDefaultClearedByUser(), false);
    }
    
    private String mPrefs_Key_IsDefaultClearedByUser()
    {
    	// The key has the form "QSR[<set id>]Q[<question local id>]"; on a redo the flag is keyed
    	// under the new set id.
    	return "QSR["+moQuestionSetResultId.toString()+"]Q["+moQuestion.getLocalId().toString()+"]";
    }
    
    /**
     * Reads the first NOTE attachment linked to the result and takes its DocBody as the note;
     * without a row the note is left unchanged.
     */
    private void mLoadNote(Context _ctxContext, UUID uuidOldQrId) throws Exception {
        if (QuestionResult != null && QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
            Cursor oCursor = null;
            try
            {
                UUID uuid = uuidOldQrId;
                if (uuid == null)
                    uuid = QuestionResult.getLocalId();
                oCursor = cDatabaseManager.getInstance().query("attachments"
                    , null
                        , "RelatedEntityID=? AND Type=?"
                        , new String[]{
                        uuid.toString(),
                       cAttachment.eTypeEnumerator.NOTE.getEnumIdAsString()
                    }, null, _ctxContext);
                if (oCursor != null && oCursor.getCount() > 0) {
                    oCursor.moveToFirst();
                    cAttachment oAttachment = new cAttachment();
                    oAttachment.LoadFromCursor(oCursor);
                    oCursor.close();
                    mstrNote = oAttachment.DocBody;
                }
            }
            finally
            {
                if (oCursor != null)
                    oCursor.close();
                oCursor = null;
            }
        }
    }
    
    /**
     * Looks in the temp photo folder for the temp name, then the unique name, each with every
     * underscore removed; any exception leaves the flag as set so far.
     */
    private void mLoadPhotoTaken(Context _ctxContext) throws Exception {
    	if (QuestionResult != null && QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
    		
    		// Check Temp location
    		try {
    			
    			cApplicationData oAppData = cApplicationData.sharedApplicationData(_ctxContext);
    			
    			// Stripping underscores turns "<q>_.jpg" into "<q>.jpg", so both answer-type
    			// variants map to one file name.
    			File oPhotoFile = new File(oAppData.getTempPhotoFolderPath() + File.separator + getPhotoTempFileName().replace("_", "") );
    			
    			setPhotoTaken( oPhotoFile != null && oPhotoFile.exists());
    			
    			if (!photoTaken) {
    			
	    			oPhotoFile = new File(oAppData.getTempPhotoFolderPath() + File.separator + getPhotoUniqueFileName().replace("_", "") );
	    			
	    			setPhotoTaken( oPhotoFile != null && oPhotoFile.exists());
    			
    			}
    			
    			
    		} catch (Exception e) {
    			
    		}
    		    		
    	}
    	
    }

    /**
     * Clears the cleared-default flags for every question and set at once.
     */
    public static void resetClearedDefaults(Context oContext) {

        SharedPreferences oSettings = oContext.getSharedPreferences(cQuestionItem.kPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oSettings.edit();
        oEditor.clear();
        oEditor.commit();
    }

}
