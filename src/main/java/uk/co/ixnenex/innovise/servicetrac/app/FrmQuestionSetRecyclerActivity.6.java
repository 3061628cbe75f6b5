package uk.co.ixnenex.innovise.servicetrac.app;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayRecyclerViewAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cAttachment;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditlocationschedule;
import uk.co.ixnenex.innovise.servicetrac.database.cCasetemplate;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cFailureresult;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.database.cSampleAuditPeriod;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cFailureResultItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * An QuestionSet.
 */
public class FrmQuestionSetRecyclerActivity extends aFrmNfcActivity implements
        cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener,
        iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        BubbleDialog.ShowListener, cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick


{
    //region Fields
    private String ErrorMessage;

    private cQuestionItemArrayRecyclerViewAdapter marrQuestionItemAdapter;

    private boolean mblnAnswerUpdated;

    private Location moLocation = null;

    public Date qsOpenedOn = null;

    private UUID accessDeniedTargetALS = null;
    //endregion

    private boolean mAuditResultsSave_InBackground(boolean blnDraft) throws Exception {
        // Cleared at the start of every save attempt. ErrorMessage is emptied so any early return
        // below reports only its own message.
        mblnAnswerUpdated = false;
        ErrorMessage = "";
        cAuditSessionWrapper currentAuditSession;
        // Everything below runs in one transaction. It is marked successful only after the session
        // is saved, and every early return false still reaches endTransaction in the finally
        // block.
        cDatabaseManager.getInstance().beginTransaction(this.getApplicationContext());
        Cursor oCur = null;
        try {
            // delete answers for hidden questions
            marrQuestionItemAdapter.RemoveHiddenConditionalAnswers();

            cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
            currentAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());
            cAudit currentAudit = marrQuestionItemAdapter.getCurrentAudit();
            // With no current audit there is nothing to save, and the empty-result message is
            // returned to the caller.
            if (currentAudit == null) {
                ErrorMessage=getString(R.string.frmquestionset_result_empty);
                return false;
            }
            // Note and photo validation applies only to a final save of a QSR that has no previous
            // QSR id. Drafts and follow-up QSRs skip it.
            if (blnDraft == false && currentAudit.Questionsetresult_previousqsrid == null) {
                if (!mValidateNoteAndPhoto_InBackground()) {
                    return false;
                }
            }

            //the case that user came back to edit draft QSR vs. new QSR
            boolean blnQsrWasTemp = (currentAudit.Istemp != null && currentAudit.Istemp && blnDraft == false);

            // Istemp mirrors the kind of save requested, so a draft save marks the QSR temporary
            // and a final save clears it.
            currentAudit.Istemp = blnDraft;

            //session has no name yet or still carries the draft title
            boolean blnIsUnNamedAuditSession = TextUtils.isEmpty(currentAuditSession.Name)
                    || currentAuditSession.Name.equals(getString(R.string.DraftQsrStartedTitle));

            //true when the session has been saved and added to the operation queue as draft here
            boolean blnSessionAddedAsDraft = false;
            // The session is saved here only if it has not started yet or has no real name.
            // Unnamed sessions, or a temp QSR being finalised, go to the queue as drafts.
            // Otherwise draft saves skip the queue and final saves use Save.
            if (!currentAuditSession.checkIfAuditSessionStarted(this.getApplicationContext()) || blnIsUnNamedAuditSession) {
                if (!blnQsrWasTemp && (!blnIsUnNamedAuditSession || blnDraft)) {
                    if (blnDraft)
                        currentAuditSession.SaveWithoutOperationQueue(this.getApplicationContext());
                    else
                        currentAuditSession.Save(this.getApplicationContext());
                } else {
                    currentAuditSession.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
                    // Records that the session already went to the queue as a draft, so the save
                    // near the end does not add it a second time.
                    blnSessionAddedAsDraft = true;
                }
                oAppData.saveCurrentSessionIds(this.getApplicationContext());
            }

            cAuditlocationscheduleItem oAuditlocationschedule = null;
            // The schedule is loaded only for a non-empty id. Otherwise oAuditlocationschedule
            // stays null, and every later schedule step is skipped.
            if (!cApplicationData.IsEmptyUUID(currentAudit.Auditlocationschedule))
                oAuditlocationschedule = cAuditlocationscheduleItem.Load(currentAudit.Auditlocationschedule,
                        this.getApplicationContext());
            if (oAuditlocationschedule != null) {
                currentAudit.Auditdue = oAuditlocationschedule.Nextauditdate;
            }


            boolean blnTagSaveRequired = false;
            // The tag is copied onto the QSR only when the session scanned both a location and a
            // tag, and the scanned location is this QSR's location.
            if (!cApplicationData.IsEmptyUUID(currentAuditSession.getScanned_LocationId())) {
                if (!cApplicationData.IsEmptyUUID(currentAuditSession
                        .getScanned_TagId())) {
                    if (currentAuditSession
                            .getScanned_LocationId()
                            .equals(currentAudit.Questionsetresult_locationid)) {
                        blnTagSaveRequired = true;
                    }
                }
            }
            if (blnTagSaveRequired) {
                currentAudit.Questionsetresult_tagid = currentAuditSession
                        .getScanned_TagId();
                if (blnDraft == false) {
                    cScanauditlog oLocationScanAduitLog = currentAuditSession
                            .getLocationScanAuditLog();
                    if (oLocationScanAduitLog != null) {
                        // The location scan log is linked to this session only once, on a final
                        // save, and then detached from the session so it is not saved again.
                        if (cApplicationData.IsEmptyUUID(oLocationScanAduitLog.Auditsessionid)) {
                            oLocationScanAduitLog.Auditsessionid = currentAuditSession
                                    .getAuditsessionid();
                            oLocationScanAduitLog.Save(this.getApplicationContext());
                            currentAuditSession.setLocationScanAuditLog(null);
                        }
                    }
                }
            }

            // Calculate QSR duration
            if (qsOpenedOn != null) {
                // Whole seconds since the QS was opened or last saved, with a negative clock
                // difference clamped to 0. Resetting qsOpenedOn makes repeated saves add only new
                // time. For example, 90 s, then 30 s more, gives a total of 120.
                long duration = (cServerTime.Now(this.getApplicationContext()).getTime() - qsOpenedOn
                        .getTime()) / 1000;
                if (duration < 0)
                    duration = 0;
                qsOpenedOn = cServerTime.Now(this.getApplicationContext());
                try {
                    if (currentAudit.Questionsetresult_duration != null) {
                        currentAudit.Questionsetresult_duration += safeLongToInt(duration);
                    } else {
                        currentAudit.Questionsetresult_duration = safeLongToInt(duration);
                    }
                } catch (Exception e) {
                    // duration stays unchanged
                }
            }

            // The QSR is saved before its question results are processed. This happens again after
            // scoring, so the QSR exists when results refer to its local id.
            if (blnQsrWasTemp)
                currentAudit.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
            else if (blnDraft)
                currentAudit.SaveWithoutOperationQueue(this.getApplicationContext());
            else
                currentAudit.Save(this.getApplicationContext());

            // geodata save
            if (blnDraft == false
                    && moLocation != null
                    && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())
                    && cSyncAgentSettings.getCaptureGpsData(this.getApplicationContext())) {
                cGeocoordlog oGeocoordlog = new cGeocoordlog();
                oGeocoordlog.Lat = new BigDecimal(moLocation.getLatitude());
                oGeocoordlog.Long = new BigDecimal(moLocation.getLongitude());

                cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(this.getApplicationContext());
                if (oMobileDevice != null)
                    oGeocoordlog.Mobiledeviceid = oMobileDevice
                            .getMobiledeviceid();
                oGeocoordlog.Mobileuserid = oAppData.getUserId();
                oGeocoordlog.Overriddencreatedon = cServerTime
                        .Now(this.getApplicationContext());
                oGeocoordlog.Eventtype = cGeocoordlog.eEventtypeEnumerator.QUESTIONSETRESULTSAVE;
                oGeocoordlog.Questionsetresultid = currentAudit
                        .getLocalId();
                // The session id is set on the log only when the session has been saved. Otherwise
                // the log carries no session link.
                if (currentAuditSession.isSaved())
                    oGeocoordlog.Auditsessionid = currentAuditSession
                            .getAuditsessionid();
                oGeocoordlog.Save(this.getApplicationContext());
            }

            // Totals start from zero on every save. A draft keeps these zeros, because only a
            // final save adds question scores.
            currentAudit.Percentage = new BigDecimal(0);
            currentAudit.Maximumscore = new BigDecimal(0);
            currentAudit.Actualscore = new BigDecimal(0);
            if (blnDraft == false) {
                Iterator<cQuestionItem> iterator = currentAudit.Questions
                        .iterator();
                while (iterator.hasNext()) {
                    cQuestionItem oTempQuestionItem = iterator.next();
                    // Scores are refreshed before the results loop, on final saves only.
                    oTempQuestionItem.UpdateScores();
                }
            }

            Iterator<cQuestionItem> iterator = currentAudit.Questions
                    .iterator();
            while (iterator.hasNext()) {
                final cQuestionItem oQuestionItem = iterator.next();

                //inactivate question results in databse which are linked with
                //non-HEADING type question item which are no longer displayed on screen
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    continue;
                // Collects results changed for this question only. They are saved after the cursor
                // is closed, and their failures are deactivated after each save.
                ArrayList<cQuestionresult> arrChangedQuestionResult = new ArrayList<cQuestionresult>();
                cQuestionresult oQuestionresult = null;
                oCur = cDatabaseManager.getInstance().query("inno_questionresult", null,
                        "inno_question=? AND inno_questionresult_questionsetresulid=?",
                        new String[]{oQuestionItem.getQuestion().getLocalId().toString(),
                                currentAudit.getLocalId().toString()}, null,
                        this.getApplicationContext());
                if (oCur != null && oCur.getCount() > 0) {
                    oCur.moveToFirst();
                    while (!oCur.isAfterLast()) {
                        oQuestionresult = new cQuestionresult(oCur);
                        // A stored result is inactivated when it is still not INACTIVE and either
                        // belongs to a different record than the current one, or is the current
                        // record stored ACTIVE while the item now holds it INACTIVE.
                        if (oQuestionresult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE
                                && (!oQuestionItem.QuestionResult.getQuestionresultid()
                                .equals(oQuestionresult.getQuestionresultid()) || oQuestionresult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE
                                && oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)) {
                            oQuestionresult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                            arrChangedQuestionResult.add(oQuestionresult);
                            // For conditional-score questions, the follow-up questions reached
                            // from the previously saved answer lose their active results, because
                            // that answer is no longer the selected one.
                            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                                //detect selection in conditional question whose behavior has changed
                                cAnswer oAnswerToSelect = null;
                                Iterator<cAnswer> iteratorAnswers = oQuestionItem.getAnswerList().iterator();
                                while (iteratorAnswers.hasNext()) {
                                    cAnswer oAnswer = iteratorAnswers.next();
                                    // Matching is by answer Name against the saved Textanswer. If
                                    // nothing matches, oAnswerToSelect stays null and is passed on
                                    // as null.
                                    if (oAnswer.Name.equals(oQuestionresult.Textanswer)){
                                        //answer that matches the saved result
                                        oAnswerToSelect = oAnswer;
                                        break;
                                    }
                                }
                                //inactivate the active results of the questions linked to this answer
                                Iterator<cQuestionItem> iteratorGoToQuestionItem = LoadGoToQuestionForConditionalQuestion(this.getApplicationContext(), oQuestionItem, currentAudit, oAnswerToSelect).iterator();
                                while (iteratorGoToQuestionItem.hasNext()) {
                                    cQuestionItem oQuestionItemToSelect = iteratorGoToQuestionItem.next();
                                    if (oQuestionItemToSelect.getQuestion().HasResult == true) {
                                        if (oQuestionItemToSelect.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                            //inactivate related question
                                            oQuestionItemToSelect.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                                            arrChangedQuestionResult.add(oQuestionItemToSelect.QuestionResult);
                                        }
                                    }
                                }
                            }
                        }
                        else if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                            //in case when user selected saved previously selected answer
                            if (oQuestionresult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                //detect selection in conditional question whose behavior has changed
                                Iterator<cAnswer> iteratorAnswers = oQuestionItem.getAnswerList().iterator();
                                while (iteratorAnswers.hasNext()) {
                                    cAnswer oAnswer = iteratorAnswers.next();
                                    // Skips the selected answer only, so the questions reached
                                    // from it keep their results.
                                    if (oAnswer.Name.equals(oQuestionItem.QuestionResult.Textanswer)) {
                                        //answer that matches the current selection
                                        continue;
                                    }
                                    //inactivate the active results of the questions linked to the other answers
                                    Iterator<cQuestionItem> iteratorGoToQuestionItem = LoadGoToQuestionForConditionalQuestion(this.getApplicationContext(), oQuestionItem, currentAudit, oAnswer).iterator();
                                    while (iteratorGoToQuestionItem.hasNext()) {
                                        cQuestionItem oQuestionItemToSelect = iteratorGoToQuestionItem.next();
                                        if (oQuestionItemToSelect.getQuestion().HasResult == true) {
                                            if (oQuestionItemToSelect.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                                //inactivate related question
                                                oQuestionItemToSelect.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                                                arrChangedQuestionResult.add(oQuestionItemToSelect.QuestionResult);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        oCur.moveToNext();
                    }
                    oCur.close();
                    oCur = null;
                }
                else if (oQuestionItem.hasDefaultResult()) {
                    //no saved result: mark the default result as cleared
                    oQuestionItem.setIsDefaultClearedByUser(this.getApplicationContext(), true);
                }
                // Closes the cursor on paths where the loop above did not, such as an empty
                // result, so the next question's query can reuse oCur.
                if (oCur != null) {
                    oCur.close();
                    oCur = null;
                }
                Iterator<cQuestionresult> questionresultIterator = arrChangedQuestionResult.iterator();
                while (questionresultIterator.hasNext()) {
                    cQuestionresult questionresultToSave = questionresultIterator.next();

                    // A temp QSR being finalised queues its active records as drafts and saves
                    // inactive ones locally only. A draft saves locally only. A final save uses
                    // Save.
                    if (blnQsrWasTemp == true) {
                        if (questionresultToSave.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE)
                            questionresultToSave.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
                        else
                            questionresultToSave.SaveWithoutOperationQueue(this.getApplicationContext());
                    }
                    else if (blnDraft == true)
                        questionresultToSave.SaveWithoutOperationQueue(this.getApplicationContext());
                    else
                        questionresultToSave.Save(this.getApplicationContext());
                    DeactivateFailures(questionresultToSave,blnDraft,blnQsrWasTemp);

                }
            }
            iterator = currentAudit.Questions.iterator();
            while (iterator.hasNext()) {
                final cQuestionItem oQuestionItem = iterator.next();
                // For headings only the checked state is stored, through the default-cleared flag.
                // Nothing else is saved for them.
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    oQuestionItem.setIsDefaultClearedByUser(this.getApplicationContext(), oQuestionItem.isChecked);
                    continue;
                }
                // Unanswered questions save no result, failures, note or photos.
                if (oQuestionItem.IsAnswered() == false)
                    continue;

                if (blnDraft == false) {
                    oQuestionItem.QuestionResult.Group = oQuestionItem
                            .getQuestion().Group;


                    if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE
                            || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                        // Only non-N/A score and conditional-score answers add to the totals. A
                        // null score on either side leaves the total unchanged.
                        if (oQuestionItem.IsNA() == false) {
                            if (oQuestionItem.QuestionResult.Maximumscore != null
                                    && currentAudit.Maximumscore != null) {
                                currentAudit.Maximumscore = currentAudit.Maximumscore
                                        .add(oQuestionItem.QuestionResult.Maximumscore);
                            }
                            if (oQuestionItem.QuestionResult.Actualscore != null
                                    && currentAudit.Actualscore != null) {
                                currentAudit.Actualscore = currentAudit.Actualscore
                                        .add(oQuestionItem.QuestionResult.Actualscore);
                            }
                        }
                    }
                }


                if (blnQsrWasTemp == true)
                    oQuestionItem.QuestionResult
                            .SaveAndAddDraftToOperationQueue(this.getApplicationContext());
                else if (blnDraft == true)
                    oQuestionItem.QuestionResult
                            .SaveWithoutOperationQueue(this.getApplicationContext());
                else
                    oQuestionItem.QuestionResult.Save(this.getApplicationContext());


                // Failures are kept when no answer is selected or the answer allows failures. When
                // the answer requires none, a final save deactivates them instead.
                if (oQuestionItem.getSelectedAnswer() == null
                        || oQuestionItem.getSelectedAnswer().Failurerequired != cAnswer.eFailurerequiredEnumerator.NO) {
                    Iterator<cFailureResultItem> iteratorFailure = oQuestionItem.FailureResults
                            .iterator();
                    while (iteratorFailure.hasNext()) {
                        cFailureResultItem oFailureResult = iteratorFailure
                                .next();
                        // Each failure is relinked to the current result's local id before saving,
                        // so it follows the result record.
                        oFailureResult.Failureresult_questionresultid = oQuestionItem.QuestionResult
                                .getLocalId();

                        if (blnQsrWasTemp) {
                            if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE)
                                oFailureResult.SaveAndAddDraftToOperationQueue(this
                                        .getApplicationContext());
                            else
                                oFailureResult.SaveWithoutOperationQueue(this
                                        .getApplicationContext());
                        }
                        else if (blnDraft)
                            oFailureResult.SaveWithoutOperationQueue(this
                                    .getApplicationContext());
                        else
                            oFailureResult.Save(this.getApplicationContext());

                        // Called for every failure before the case block, with the same draft
                        // flags as the save above.
                        CancelCaseOrJob(blnDraft, blnQsrWasTemp,
                                oFailureResult);

                        if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE)   {
                            // create cases for failures that require them
                            if (oFailureResult.Case == null && cSyncAgentSettings.isWebserviceVersion_05_00_orAbove(this.getApplicationContext())==false) {
                                cCasetemplate oCasetemplate = null;

                                oCur = cDatabaseManager.getInstance().query("AuditSaveCaseTemplate", null, null,
                                        new String[]{oFailureResult.Failureresult_failureid.toString()}, null,
                                        this.getApplicationContext());
                                if (oCur != null) {
                                    if (oCur.getCount() > 0) {
                                        oCur.moveToFirst();
                                        oCasetemplate = new cCasetemplate(oCur);
                                        oCur.close();
                                        oCur = null;
                                    }
                                }
                                if (oCur != null) {
                                    oCur.close();
                                    oCur = null;
                                }

                                if (oCasetemplate != null) {
                                    oFailureResult.Case = cApplicationData
                                            .CreateCase(
                                                    this.getApplicationContext(),
                                                    oCasetemplate,
                                                    oQuestionItem.getLocationId(),
                                                    oQuestionItem.getQuestion().Ownerid,
                                                    oFailureResult.Failureresult_teamid,
                                                    getString(
                                                            R.string.casenameforfailure,
                                                            oFailureResult.Failure),
                                                    getString(R.string.casecreated_status),
                                                    oFailureResult.getLocalId());
                                }
                            }
                            if (oFailureResult.Case != null) {
                                // The title is rebuilt on every save, for example "Failure: Leak,
                                // Question: Roof". When Locationinfo is set, ", Location Info:
                                // ..." is appended.
                                oFailureResult.Case.Title = "Failure: "+ oFailureResult.Failure +", Question: "+oQuestionItem.getQuestion().Name;
                                if (!TextUtils.isEmpty(oFailureResult.Locationinfo)) {
                                    oFailureResult.Case.Title += ", Location Info: " + oFailureResult.Locationinfo;
                                }

                                // The status source is written as "D" on every save of a failure
                                // case.
                                oFailureResult.Case.Statussource = "D";
                                if (blnQsrWasTemp) {
                                    oFailureResult.Case.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
                                }
                                else if (blnDraft)
                                    oFailureResult.Case
                                            .SaveWithoutOperationQueue(this
                                                    .getApplicationContext());
                                else
                                    oFailureResult.Case.Save(this.getApplicationContext());

                                // save geodata with case status update
                                if (blnDraft == false
                                        && moLocation != null
                                        && oFailureResult.Case != null
                                        && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())
                                        && cSyncAgentSettings.getCaptureGpsData(this.getApplicationContext())) {
                                    cGeocoordlog oGeocoordlog = new cGeocoordlog();
                                    oGeocoordlog.Lat = new BigDecimal(
                                            moLocation.getLatitude());
                                    oGeocoordlog
                                            .Long = new BigDecimal(
                                            moLocation.getLongitude());

                                    cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(this.getApplicationContext());
                                    if (oMobileDevice != null)
                                        oGeocoordlog.Mobiledeviceid = oMobileDevice
                                                .getMobiledeviceid();
                                    oGeocoordlog.Mobileuserid = oAppData
                                            .getUserId();
                                    oGeocoordlog.Overriddencreatedon = cServerTime
                                            .Now(this.getApplicationContext());
                                    // log time is set three seconds later than now
                                    {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(oGeocoordlog.Overriddencreatedon);
                                        // Adding 3 s puts this case-status log after the QSR save
                                        // log, which was stamped with Now and no offset.
                                        cal.add(Calendar.SECOND, 3);
                                        oGeocoordlog.Overriddencreatedon = cal.getTime();
                                    }
                                    oGeocoordlog.Eventtype = cGeocoordlog.eEventtypeEnumerator.CASESTATUSUPDATE;
                                    oGeocoordlog.Questionsetresultid = currentAudit
                                            .getLocalId();
                                    if(currentAuditSession.isSaved())
                                        oGeocoordlog.Auditsessionid = currentAuditSession.getAuditsessionid();
                                    oGeocoordlog.Incidentid = oFailureResult.Case.getIncidentid();
                                    oGeocoordlog.Save(this.getApplicationContext());
                                }
                            }

                            // save photo attached to failure results
                            if (oAppData.getAttachmentsFolder().exists()) {
                                File oFailureFile = oAppData
                                        .GetPhotoAttachementFile(
                                                currentAuditSession
                                                        .getAuditsessionid(),
                                                oFailureResult.getLocalId()
                                                        .toString());

                                if (oFailureFile.exists()) {
                                    oCur = cDatabaseManager.getInstance().query("attachments", null,
                                            "RelatedEntityID=?",
                                            new String[]{oFailureResult
                                                    .getLocalId().toString()}, null,
                                            this.getApplicationContext());
                                    if (oCur != null && oCur.getCount() > 0) {
                                        oCur.moveToFirst();
                                        cAttachment failurePhoto = new cAttachment();
                                        failurePhoto.LoadFromCursor(oCur);
                                        failurePhoto.FileName = oFailureFile
                                                .getName();
                                        failurePhoto.ServerFileName = oFailureFile
                                                .getName();
                                        if (blnQsrWasTemp == true)
                                            failurePhoto
                                                    .SaveAndAddDraftToOperationQueue(this
                                                            .getApplicationContext());
                                        else if (blnDraft == true)
                                            failurePhoto
                                                    .SaveWithoutOperationQueue(this
                                                            .getApplicationContext());
                                        else
                                            failurePhoto.Save(this.getApplicationContext());
                                        oCur.close();
                                        oCur = null;
                                    } else {
                                        if (oCur != null) {
                                            oCur.close();
                                            oCur = null;
                                        }
                                        cAttachment failurePhoto = new cAttachment();
                                        failurePhoto.FileName = oFailureFile
                                                .getName();
                                        failurePhoto.ServerFileName = oFailureFile
                                                .getName();
                                        failurePhoto.Type = cAttachment.eTypeEnumerator.PHOTO;
                                        failurePhoto.MimeType = "image/jpg";
                                        failurePhoto.DocBody = "";
                                        failurePhoto.Subject = "Failure attachment";
                                        failurePhoto.RelatedEntityID = oFailureResult
                                                .getLocalId();
                                        failurePhoto.RelatedEntityLogicalName = "inno_failureresult";

                                        if (blnQsrWasTemp == true)
                                            failurePhoto
                                                    .SaveAndAddDraftToOperationQueue(this
                                                            .getApplicationContext());
                                        else if (blnDraft == true)
                                            failurePhoto
                                                    .SaveWithoutOperationQueue(this
                                                            .getApplicationContext());
                                        else
                                            failurePhoto.Save(this.getApplicationContext());
                                    }
                                }
                            }
                        }
                    }
                } else if (blnDraft == false) {
                    // A final save for an answer that requires no failures deactivates any
                    // failures already stored for it.
                    DeactivateFailures(oQuestionItem.QuestionResult,blnDraft,blnQsrWasTemp);
                }

                // save note
                if (TextUtils.isEmpty(oQuestionItem.getNote()) == false) {
                    oCur = cDatabaseManager.getInstance().query("attachments", null,
                            "RelatedEntityID=? AND Type=?",
                            new String[]{oQuestionItem.QuestionResult.getLocalId().toString(),
                                    cAttachment.eTypeEnumerator.NOTE.getEnumIdAsString()}, null,
                            this.getApplicationContext());
                    // Updates the stored note only when the text changed. When a temp QSR is being
                    // finalised, a new note attachment is always created, even if one is stored.
                    if (oCur != null && oCur.getCount() > 0 && blnQsrWasTemp == false) {
                        oCur.moveToFirst();
                        cAttachment oAttachment = new cAttachment();
                        oAttachment.LoadFromCursor(oCur);
                        oCur.close();
                        oCur = null;
                        if (oAttachment.DocBody.equals(oQuestionItem
                                .getNote()) == false) {
                            oAttachment.DocBody = oQuestionItem.getNote();
                            // The file name is derived from the attachment's own local id, for
                            // example "<id>.txt".
                            oAttachment.FileName = oAttachment.getLocalId()
                                    .toString() + ".txt";
                            oAttachment.ServerFileName = oAttachment.FileName;

                            if (blnQsrWasTemp == true)
                                oAttachment
                                        .SaveAndAddDraftToOperationQueue(this
                                                .getApplicationContext());
                            else if (blnDraft == true)
                                oAttachment
                                        .SaveWithoutOperationQueue(this
                                                .getApplicationContext());
                            else
                                oAttachment.Save(this.getApplicationContext());
                        }
                    } else {
                        if (oCur != null) {
                            oCur.close();
                            oCur = null;
                        }
                        cAttachment oAttachment = new cAttachment();
                        oAttachment.FileName = oAttachment.getLocalId()
                                .toString() + ".txt";
                        oAttachment.ServerFileName = oAttachment.FileName;
                        oAttachment.Type = cAttachment.eTypeEnumerator.NOTE;
                        oAttachment.MimeType = "text/plain";
                        oAttachment.DocBody = oQuestionItem.getNote();
                        oAttachment.Subject = "Note attachment";
                        oAttachment.RelatedEntityID = oQuestionItem.QuestionResult.getLocalId();
                        oAttachment.RelatedEntityLogicalName = "inno_questionresult";

                        if (blnQsrWasTemp == true)
                            oAttachment
                                    .SaveAndAddDraftToOperationQueue(this
                                            .getApplicationContext());
                        else if (blnDraft == true)
                            oAttachment
                                    .SaveWithoutOperationQueue(this
                                            .getApplicationContext());
                        else
                            oAttachment.Save(this.getApplicationContext());
                    }

                }

                // Photos are written only for active results. Inactive results keep their old
                // attachments untouched.
                if (oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                    // save image taken or selected as an answer
                    int intPhotoCount = 0;
                    // check if any photos are submitted as 'result'
                    if (oQuestionItem.getQuestion().Answertype
                            == cQuestion.eAnswertypeEnumerator.IMAGE
                            || oQuestionItem.getQuestion().Answertype
                            == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
                        if (!TextUtils.isEmpty(oQuestionItem.QuestionResult.Textanswer))
                            //the first character of the answer holds the number of answer images
                            intPhotoCount = Integer.parseInt(oQuestionItem.QuestionResult.Textanswer.substring(0, 1));
                    }
                    // Pass j = 0 handles the photo taken in the question. Passes 1 to
                    // intPhotoCount handle the answer images. With a count of 2, the loop runs
                    // three times.
                    for (int j = 0; j < intPhotoCount + 1; j++) {
                        boolean blnSavePhotoAnswerOnly = j != 0;

                        // the first pass saves the photo taken in the question,
                        // the following ones the images given as the answer
                        String strPrefix = blnSavePhotoAnswerOnly ? "image_" : "photo_";
                        String strSubject = blnSavePhotoAnswerOnly ? "Image Attachment" : "Photo attachment";
                        if (blnSavePhotoAnswerOnly) {
                            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
                                strPrefix = "signa_";
                                strSubject = "Signature Attachment";
                            }
                        }

                        String strExtension = ".jpg";
                        if (blnSavePhotoAnswerOnly) {
                            // new String(new char[j]) is j NUL characters, and replace turns them
                            // into j underscores. For j = 2 the extension becomes "__.jpg", so
                            // each answer image gets its own suffix.
                            strExtension = new String(new char[j]).replace("\0", "_") + strExtension;
                        }
                        // On pass 0 every underscore is removed from the temp file name. On pass j
                        // each underscore is replaced by j underscores, which matches the naming
                        // of the answer-image temp files.
                        File oTempFile = new File(
                                oAppData.getTempPhotoFolderPath()
                                        + File.separator
                                        + (blnSavePhotoAnswerOnly
                                        ? oQuestionItem.getPhotoTempFileName().replace("_",
                                        new String(new char[j]).replace("\0", "_"))
                                        : oQuestionItem.getPhotoTempFileName().replace("_", "")));

                        File oAttachmentFile = new File(
                                oAppData.getTempPhotoFolderPath()
                                        + File.separator
                                        + (blnSavePhotoAnswerOnly
                                        ? oQuestionItem.getPhotoUniqueFileName().replace("_",
                                        new String(new char[j]).replace("\0", "_"))
                                        : oQuestionItem.getPhotoUniqueFileName().replace("_", "")));

                        if (oTempFile.exists()) {
                            cFile.copyFile(oTempFile, oAttachmentFile);

                            // A plain draft save keeps the temp file so a later save can copy it
                            // again. It is deleted only on a final save or when a temporary QSR is
                            // being completed.
                            if(blnDraft == false || blnQsrWasTemp)
                            {
                                cFile.deleteRecursive(oTempFile);
                            }

                            // Looks up an existing PHOTO attachment of this result by file name
                            // ending with strExtension. This lets each pass update the attachment
                            // it wrote on an earlier save instead of inserting a duplicate.
                            oCur = cDatabaseManager.getInstance().query("attachments", null,
                                    "RelatedEntityID=? AND Type=? AND FileName LIKE '%\\' || ? || '' ESCAPE '\\'",
                                    new String[]{oQuestionItem.QuestionResult.getLocalId().toString(),
                                            cAttachment.eTypeEnumerator.PHOTO.getEnumIdAsString(), strExtension}, null,
                                    this.getApplicationContext());
                            cAttachment oPhotoAttachment = null;
                            if (oCur != null && oCur.getCount() > 0) {
                                // update
                                oCur.moveToFirst();
                                oPhotoAttachment = new cAttachment();
                                oPhotoAttachment.LoadFromCursor(oCur);
                                oPhotoAttachment.FileName = strPrefix + oPhotoAttachment.getLocalId()
                                        .toString() + strExtension;
                                oPhotoAttachment.ServerFileName = strPrefix + oPhotoAttachment.getLocalId()
                                        .toString() + strExtension;

                                if (blnQsrWasTemp == true)
                                    oPhotoAttachment
                                            .SaveAndAddDraftToOperationQueue(this
                                                    .getApplicationContext());
                                else if (blnDraft == true)
                                    oPhotoAttachment.SaveWithoutOperationQueue(this
                                            .getApplicationContext());
                                else
                                    oPhotoAttachment.Save(this.getApplicationContext());

                                oCur.close();
                                oCur = null;
                            } else {
                                if (oCur != null) {
                                    oCur.close();
                                    oCur = null;
                                }
                                // insert
                                oPhotoAttachment = new cAttachment();
                                oPhotoAttachment.FileName = strPrefix + oPhotoAttachment.getLocalId()
                                        .toString() + strExtension;
                                oPhotoAttachment.ServerFileName = strPrefix + oPhotoAttachment.getLocalId()
                                        .toString() + strExtension;
                                oPhotoAttachment.Type = cAttachment.eTypeEnumerator.PHOTO;
                                oPhotoAttachment.MimeType = "image/jpg";
                                oPhotoAttachment.DocBody = "";
                                oPhotoAttachment.Subject = strSubject;
                                oPhotoAttachment.RelatedEntityID = oQuestionItem.QuestionResult
                                        .getLocalId();
                                oPhotoAttachment.RelatedEntityLogicalName = "inno_questionresult";

                                if (blnQsrWasTemp == true)
                                    oPhotoAttachment.SaveAndAddDraftToOperationQueue(this
                                            .getApplicationContext());
                                else if (blnDraft == true)
                                    oPhotoAttachment.SaveWithoutOperationQueue(this
                                            .getApplicationContext());
                                else
                                    oPhotoAttachment.Save(this.getApplicationContext());
                            }

                            // The file is copied under the attachment's own FileName, which holds
                            // the prefix, local id and extension. The stored name and the file on
                            // disk therefore always agree.
                            if (oPhotoAttachment != null) {
                                // copy from temp folder to attachment folder
                                cFile.copyFile(oAttachmentFile, new File(oAppData.getAttachmentsFolderPath()
                                        + File.separator + oPhotoAttachment.FileName));
                            }
                        } else {
                            // When no temp file exists for this pass, any leftover unique-named
                            // copy is removed, so it is never copied into the attachments folder.
                            cFile.deleteRecursive(oAttachmentFile);
                        }
                    }
                }
            }

            if (blnDraft == false) {
                // Percentage is Actualscore / Maximumscore × 100, so 7 of 10 gives 70. When
                // Maximumscore is 0 or null, the zero set earlier stays in place.
                if (currentAudit.Maximumscore != null
                        && currentAudit.Maximumscore.floatValue() > 0.00) {
                    if (currentAudit.Actualscore != null)
                        currentAudit.Percentage = new BigDecimal(
                                (currentAudit.Actualscore.floatValue() / currentAudit.Maximumscore
                                        .floatValue()) * 100);
                    else
                        currentAudit.Percentage = new BigDecimal(0);
                }
                currentAuditSession.CalculateAuditSessionPercentage();
            }

            if (blnDraft == true)
                currentAudit.SaveWithoutOperationQueue(this.getApplicationContext());
            else {
                // The sample period count is raised only the first time a final save links this
                // QSR to a period, because the id is stored right after. After an access-denied
                // visit, the target schedule's period is counted instead.
                if (cApplicationData.IsEmptyUUID(currentAudit.Questionsetresult_sampleauditperiodid) &&
                        oAuditlocationschedule != null && oAuditlocationschedule.SampleAuditPeriodid != null) {
                    cSampleAuditPeriod sampleAuditPeriod = mGetSampleAuditPeriod(this.getApplicationContext(), oAuditlocationschedule.SampleAuditPeriodid);
                    if (sampleAuditPeriod != null) {
                        sampleAuditPeriod.AuditCount++;
                        sampleAuditPeriod.SaveWithoutOperationQueue(this.getApplicationContext());
                    }
                    currentAudit.Questionsetresult_sampleauditperiodid = oAuditlocationschedule.SampleAuditPeriodid;
                } else if (this.accessDeniedTargetALS != null) {
                    cAuditlocationschedule auditlocationschedule = cAuditlocationschedule.Load(this.accessDeniedTargetALS, this.getApplicationContext());
                    cSampleAuditPeriod sampleAuditPeriod = mGetSampleAuditPeriod(this.getApplicationContext(), auditlocationschedule.SampleAuditPeriodid);
                    if (sampleAuditPeriod != null) {
                        sampleAuditPeriod.AuditCount++;
                        sampleAuditPeriod.SaveWithoutOperationQueue(this.getApplicationContext());
                    }
                }

                currentAudit.Save(this.getApplicationContext());
            }

            if (blnDraft == false) {
                // update schedule with last QSR data
                if (oAuditlocationschedule != null) {
                    oAuditlocationschedule.Lastauditdate = cServerTime.Now(this.getApplicationContext());
                    //reset the audit frequency to 1
                    if(cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(this.getApplicationContext()))
                    {
                        // On web service 16.00 or above, every final save sets the schedule
                        // frequency back to 1.
                        if(oAuditlocationschedule.Auditfrequency == null || oAuditlocationschedule.Auditfrequency != 1)
                        {
                            oAuditlocationschedule.Auditfrequency = 1;
                        }
                    }
                    oAuditlocationschedule.Save(this.getApplicationContext());
                }

                // update session name and link the task to the session
                if (currentAuditSession.AuditMode == eAuditMode.NORMAL) {
                    String strTmp = currentAuditSession.Name;
                    // For an existing generated name only the count is refreshed. Text from "
                    // Question" onward is kept and the new count is put in front, so "2 Question
                    // Set(s) starting at X" becomes "3 Question Set(s) starting at X".
                    if (!TextUtils.isEmpty(strTmp) && strTmp.contains("starting at")) {
                        int startIndex = strTmp.indexOf(" Question");
                        int endIndex = strTmp.length();
                        if (startIndex >= 0
                                && startIndex < strTmp.length()
                                && endIndex >= 0
                                && endIndex <= strTmp.length()
                                && endIndex > startIndex) {
                            strTmp = strTmp.substring(startIndex, endIndex);
                            currentAuditSession.Name = currentAuditSession
                                    .getCountOfQuestionSetResults() + strTmp;
                        }
                    } else {
                        // A new name uses the scheduled location's path. Without a schedule it
                        // uses the QSR location's path, and without a location it uses the count
                        // only.
                        if (oAuditlocationschedule != null) {
                            oCur = cDatabaseManager.getInstance().query("AuditSessionName", null, null,
                                    new String[]{oAuditlocationschedule.getLocalId().toString()}, null,
                                    this.getApplicationContext());
                            if (oCur != null) {
                                if (oCur.getCount() > 0) {
                                    oCur.moveToFirst();
                                    strTmp = oCur.getString(oCur.getColumnIndex("inno_path"));
                                    currentAuditSession.Name = currentAuditSession
                                            .getCountOfQuestionSetResults()
                                            + " Question Set(s) starting at " + strTmp;
                                    oCur.close();
                                    oCur = null;
                                }
                            }
                            if (oCur != null) {
                                oCur.close();
                                oCur = null;
                            }
                        } else {
                            if (cApplicationData.IsEmptyUUID(currentAudit.Questionsetresult_locationid) == false) {
                                cLocation oLocation = cLocation.Load(currentAudit.Questionsetresult_locationid, this.getApplicationContext());
                                currentAuditSession.Name = currentAuditSession
                                        .getCountOfQuestionSetResults() + " Question Set(s) starting at "
                                        + (oLocation != null ? oLocation.Path : "");
                            } else
                                currentAuditSession.Name = currentAuditSession
                                        .getCountOfQuestionSetResults() + " Question Set(s)";
                        }
                    }
                } else if (currentAuditSession.AuditMode == eAuditMode.TASKUPDATE_CASE
                        || currentAuditSession.AuditMode == eAuditMode.TASKUPDATE_SA) {
                    cTaskItem oTask = cTaskItem.Load(this.getApplicationContext(), currentAuditSession.CurrentTaskType,
                            currentAuditSession.CurrentTaskId);
                    if (oTask != null) {
                        String strTaskName = "Case";
                        if (oTask.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                            cLocation oLocation = cLocation.Load(oTask.getIncident().Location, this.getApplicationContext());
                            // On web service 18.1 or above, task types get the newer names. A
                            // case-task name carries no count.
                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                                strTaskName = "Reactive Job";
                            currentAuditSession.Name = "Question Set for "
                                    + strTaskName + " starting at "
                                    + (oLocation != null ? oLocation.Path : "");
                            if (oTask.getIncident() != null) {
                                oTask.getIncident().Sessionid = currentAuditSession.getAuditsessionid();
                                oTask.getIncident().Save(this);
                            }
                        } else if (oTask.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                            cLocation oLocation = cLocation.Load(oTask.getServiceAppointment().Location, this.getApplicationContext());

                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(this.getApplicationContext()))
                                strTaskName = "Planned Job";
                            else
                                strTaskName = "Service Activity";

                            currentAuditSession.Name = currentAuditSession
                                    .getCountOfQuestionSetResults()
                                    + " Question Set(s) for "
                                    + strTaskName
                                    + " starting at "
                                    + (oLocation != null ? oLocation.Path : "");

                            if (oTask.getServiceAppointment() != null) {
                                oTask.getServiceAppointment().Sessionid = currentAuditSession.getAuditsessionid();
                                oTask.getServiceAppointment().Save(this);
                            }
                        }

                    } else
                        currentAuditSession.Name = "1 Question Set for Closed Job";
                }
            } else {
                // A draft keeps any existing name and gets the draft title only when it has none.
                if (currentAuditSession.Name == null || TextUtils.isEmpty(currentAuditSession.Name))
                    currentAuditSession.Name = getString(R.string.DraftQsrStartedTitle);
            }
            if (oCur != null) {
                oCur.close();
                oCur = null;
            }

            // Set duration text for the session
            long duration = (cServerTime.Now(this.getApplicationContext()).getTime() - currentAuditSession.Overriddencreatedon
                    .getTime()) / 1000;
            currentAuditSession.Duration = String.format("%02d:%02d:%02d",
                    duration / 3600, (duration % 3600) / 60, (duration % 3600) % 60);
            currentAuditSession.Modifiedon = cServerTime.Now(this.getApplicationContext());

            // The draft enqueue is skipped when the session was already queued as a draft earlier
            // in this method.
            if (blnQsrWasTemp == true && blnSessionAddedAsDraft == false)
                currentAuditSession.SaveAndAddDraftToOperationQueue(this.getApplicationContext());
            else if (blnDraft == true)
                currentAuditSession.SaveWithoutOperationQueue(this.getApplicationContext());
            else
                currentAuditSession.Save(this.getApplicationContext());
            oAppData.saveCurrentSessionIds(this.getApplicationContext());

            ErrorMessage="";
            // Commits only after every record and the session have been saved. The sync below
            // starts after this point, so it never sees partial data.
            cDatabaseManager.getInstance().setTransactionSuccessful(this.getApplicationContext());

            // start sync
            if (blnDraft == false && cSyncAdaptor.getIsSyncRunning() == false) {
                if( cSyncAgentSettings.getAutoUploadSync(this.getApplicationContext()) != 0)
                {
                    if (cHTTPHelper.checkConnectivity(this.getApplicationContext())) {
                        cSyncAdaptor.StartSyncImmediately(this.getApplicationContext(), true, false, false);
                    }
                    else {
                        cSyncAdaptor.showCloudNotificationFromApp(this.getApplicationContext(), true, R.string.error_no_internet_connection);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception ends the save with false. The finally block then ends the transaction
            // without it being marked successful and closes any open cursor.
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mAuditResultsSave_InBackground()", this, e);
            return false;
        } finally {
            cDatabaseManager.getInstance().endTransaction(this.getApplicationContext());
            if (oCur != null)
                oCur.close();
        }

        return true;
    }
}
