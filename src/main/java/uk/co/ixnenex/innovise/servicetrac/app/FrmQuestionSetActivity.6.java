package uk.co.ixnenex.innovise.servicetrac.app;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cAttachment;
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
 * Question set screen. Saving writes the audit session, the question set result, its question
 * results, failures, cases, attachments and geo logs, all in one database transaction.
 */
public class FrmQuestionSetActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener, iQuestionSwipedListener, cTagIssueDialogFragment.iTagIssueListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener, BubbleDialog.ShowListener {

    private boolean mblnAnswerUpdated;
    private String ErrorMessage;

    /**
     * Saves the current question set result as a draft (isDraft true) or as a final result.
     * Returns true only after the transaction is committed. Any exception is logged and rolls back
     * every write, and false is returned. ErrorMessage is cleared at the start and set only for an
     * empty result here; the validation step may leave its own message.
     */
    private boolean mAuditResultsSave_InBackground(final boolean isDraft) throws Exception {
        boolean success = false;
        boolean isSavingDraftAsInstance = false;
        mblnAnswerUpdated = false;
        ErrorMessage = "";
        // The transaction begins before the try so that the finally block always ends it. The
        // early returns at the result check and at validation end it without
        // setTransactionSuccessful, so nothing written up to that point is kept.
        cDatabaseManager.getInstance().beginTransaction(getApplicationContext());
        Cursor oCursor = null;
        try {
            cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());

            final cAudit oQuestionSetResult = oAuditSession.getSelectedQuestionSetResult();
            if (oQuestionSetResult == null) {
                ErrorMessage = getString(R.string.frmquestionset_result_empty);
                return false;
            }

            // Note and photo validation runs only for a final save of a result that has no
            // previous result id. Drafts and follow-up results skip it.
            if (!isDraft && oQuestionSetResult.Questionsetresult_previousqsrid == null) {
                final boolean ret = mValidateNoteAndPhoto_InBackground();
                if (!ret) {
                    return ret;
                }
            }

            // True only when the stored result was a draft (Istemp true) and is now being saved as
            // final. A null Istemp is treated as not a draft. This flag decides whether records go
            // onto the operation queue as a promoted draft.
            if (oQuestionSetResult.Istemp != null) {
                if (oQuestionSetResult.Istemp && !isDraft) {
                    isSavingDraftAsInstance = true;
                }
            }
            oQuestionSetResult.Istemp = isDraft;

            boolean checkForDraftName = false;
            // An empty session name or the placeholder draft title means the session has not yet
            // been given a real name.
            if (TextUtils.isEmpty(oAuditSession.Name) || oAuditSession.Name.equals(getString(R.string.DraftQsrStartedTitle))) {
                checkForDraftName = true;
            }

            boolean blnAddToOperationQueue = true;
            // A session that has already started and has a real name is not saved again here.
            // Otherwise it is saved now, with or without the operation queue, so the session ids
            // stored below refer to a saved session.
            if (oAuditSession.checkIfAuditSessionStarted(getApplicationContext()) && !checkForDraftName) {
                blnAddToOperationQueue = false;
            } else {
                // Plain Save or SaveWithoutOperationQueue is used unless a draft is being
                // promoted, or a final save is made for a session that still carries the draft
                // name. Those cases go through SaveAndAddDraftToOperationQueue, and
                // blnAddToOperationQueue stays true.
                if (!isSavingDraftAsInstance && (!checkForDraftName || isDraft)) {
                    if (isDraft) {
                        oAuditSession.SaveWithoutOperationQueue(getApplicationContext());
                    } else {
                        oAuditSession.Save(getApplicationContext());
                    }
                    blnAddToOperationQueue = false;
                } else {
                    oAuditSession.SaveAndAddDraftToOperationQueue(getApplicationContext());
                }

                oAppData.saveCurrentSessionIds(getApplicationContext());
            }

            cAuditlocationscheduleItem localoAuditLocationSchedule = null;
            // The schedule is loaded only for a non-empty id. It is reused later for the due date,
            // the sample audit period, the last audit date and the session name, so a null here
            // skips all of those.
            if (!cApplicationData.IsEmptyUUID(oQuestionSetResult.Auditlocationschedule))
                localoAuditLocationSchedule = cAuditlocationscheduleItem.Load(oQuestionSetResult.Auditlocationschedule, getApplicationContext());
            if (localoAuditLocationSchedule != null) {
                oQuestionSetResult.Auditdue = localoAuditLocationSchedule.Nextauditdate;
            }

            // The scanned tag is copied only when the scanned location matches the result's
            // location. On a final save, a scan log that has no session yet is linked to this
            // session, and then dropped from the session so it is not linked twice.
            if (!cApplicationData.IsEmptyUUID(oAuditSession.getScanned_LocationId()) && !cApplicationData.IsEmptyUUID(oAuditSession.getScanned_TagId())) {
                if (oAuditSession.getScanned_LocationId().equals(oQuestionSetResult.Questionsetresult_locationid)) {
                    oQuestionSetResult.Questionsetresult_tagid = oAuditSession.getScanned_TagId();
                    if (!isDraft) {
                        cScanauditlog locationScanLog = oAuditSession.getLocationScanAuditLog();
                        if (locationScanLog != null && cApplicationData.IsEmptyUUID(locationScanLog.Auditsessionid)) {
                            locationScanLog.Auditsessionid = oAuditSession.getAuditsessionid();
                            locationScanLog.Save(getApplicationContext());
                            oAuditSession.setLocationScanAuditLog(null);
                        }
                    }
                }
            }

            // Adds the time since the screen was opened, or since the last save, to the stored
            // duration. For example, opened at 10:00:00 and saved at 10:02:30 adds 150 seconds.
            // qsOpenedOn is reset to now, so a later save counts only the time after this one.
            if (qsOpenedOn != null) {
                Date now = cServerTime.Now(getApplicationContext());
                long diff = now.getTime() - qsOpenedOn.getTime();
                long seconds = diff / 1000;

                // A negative gap, when server time is earlier than the recorded start, is counted
                // as zero.
                if (seconds < 0)
                    seconds = 0;

                qsOpenedOn = cServerTime.Now(getApplicationContext());

                // qsOpenedOn has already been reset at this point, so if the conversion to int
                // throws, those seconds are lost rather than added later.
                try {
                    if (oQuestionSetResult.Questionsetresult_duration != null) {
                        oQuestionSetResult.Questionsetresult_duration += safeLongToInt(seconds);
                    } else {
                        oQuestionSetResult.Questionsetresult_duration = safeLongToInt(seconds);
                    }
                } catch (Exception e) {
                    // the duration is left unchanged
                }
            }

            if (isSavingDraftAsInstance) {
                oQuestionSetResult.SaveAndAddDraftToOperationQueue(getApplicationContext());
            } else if (isDraft) {
                oQuestionSetResult.SaveWithoutOperationQueue(getApplicationContext());
            } else {
                oQuestionSetResult.Save(getApplicationContext());
            }

            // A GPS log is written only for final saves when a location fix exists and the web
            // service version and settings allow GPS capture. It is linked to the session only
            // once the session has been saved.
            if (!isDraft && (moLocation != null && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))) {
                cGeocoordlog oGeoCoordLog = new cGeocoordlog();
                oGeoCoordLog.Lat = new BigDecimal(moLocation.getLatitude());
                oGeoCoordLog.Long = new BigDecimal(moLocation.getLongitude());
                cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                if (oMobileDevice != null) {
                    oGeoCoordLog.Mobiledeviceid = oMobileDevice.getMobiledeviceid();
                }
                oGeoCoordLog.Mobileuserid = oAppData.getUserId();
                oGeoCoordLog.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                oGeoCoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.QUESTIONSETRESULTSAVE;
                oGeoCoordLog.Questionsetresultid = oQuestionSetResult.getLocalId();
                if (oAuditSession.isSaved())
                    oGeoCoordLog.Auditsessionid = oAuditSession.getAuditsessionid();
                oGeoCoordLog.Save(getApplicationContext());
            }

            // Scores start at zero on every save. Drafts never add to them, so a draft is stored
            // with zero scores and percentage. Final saves add up the per-question scores further
            // down.
            oQuestionSetResult.Percentage = new BigDecimal(0);
            oQuestionSetResult.Maximumscore = new BigDecimal(0);
            oQuestionSetResult.Actualscore = new BigDecimal(0);

            if (!isDraft) {
                for (cQuestionItem oQuestionItem : oQuestionSetResult.Questions) {
                    oQuestionItem.UpdateScores();
                }
            }

            // deactivate stored question results that have been replaced, together with the
            // results of the questions reached through a conditional answer that no longer applies
            for (cQuestionItem oQuestionItem : oQuestionSetResult.Questions) {
                // Headings have no results to deactivate.
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    continue;
                }

                ArrayList<cQuestionresult> lstQuestionResultsToSave = new ArrayList<>();
                oCursor = cDatabaseManager.getInstance().query("inno_questionresult", null, "inno_question=? AND inno_questionresult_questionsetresulid=?",
                        new String[]{oQuestionItem.getQuestion().getLocalId().toString(), oQuestionSetResult.getLocalId().toString()}, null, getApplicationContext());
                // The cursor is shared with the finally block, so an exception during the loop
                // still closes it.
                if (oCursor != null && oCursor.getCount() > 0) {
                    oCursor.moveToFirst();
                    while (!oCursor.isAfterLast()) {
                        cQuestionresult oStoredQuestionResult = new cQuestionresult(oCursor);
                        // A stored result is deactivated when it is not already inactive, and
                        // either it is not the result now held for the question, or it is the same
                        // result but stored as active while the held copy is inactive. Java's &&
                        // binds tighter than ||, which gives that grouping.
                        if (oStoredQuestionResult.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE
                                && (!oQuestionItem.QuestionResult.getQuestionresultid().equals(oStoredQuestionResult.getQuestionresultid())
                                || oStoredQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE
                                && oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)) {
                            oStoredQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                            lstQuestionResultsToSave.add(oStoredQuestionResult);

                            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                                cAnswer oStoredAnswer = null;
                                for (cAnswer oAnswer : oQuestionItem.getAnswerList()) {
                                    // Finds the answer stored on the old result by name. It stays
                                    // null if no answer name matches, and that null is what is
                                    // passed on to load the follow-up questions.
                                    if (oAnswer.Name.equals(oStoredQuestionResult.Textanswer)) {
                                        oStoredAnswer = oAnswer;
                                        break;
                                    }
                                }

                                // The follow-up questions reached through the old answer lose
                                // their active results, because the conditional branch they belong
                                // to is no longer the stored one.
                                for (cQuestionItem oGoToQuestionItem : LoadGoToQuestionForConditionalQuestion(getApplicationContext(), oQuestionItem, oQuestionSetResult, oStoredAnswer)) {
                                    if (oGoToQuestionItem.getQuestion().HasResult && oGoToQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                        oGoToQuestionItem.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                                        lstQuestionResultsToSave.add(oGoToQuestionItem.QuestionResult);
                                    }
                                }
                            }
                        } else if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE
                                && oStoredQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                            // The same result is kept active, so results under every answer other
                            // than the one now chosen are deactivated. This clears branches left
                            // over from an earlier choice.
                            for (cAnswer oAnswer : oQuestionItem.getAnswerList()) {
                                if (!oAnswer.Name.equals(oQuestionItem.QuestionResult.Textanswer)) {
                                    for (cQuestionItem oGoToQuestionItem : LoadGoToQuestionForConditionalQuestion(getApplicationContext(), oQuestionItem, oQuestionSetResult, oAnswer)) {
                                        if (oGoToQuestionItem.getQuestion().HasResult && oGoToQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                                            oGoToQuestionItem.QuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.INACTIVE;
                                            lstQuestionResultsToSave.add(oGoToQuestionItem.QuestionResult);
                                        }
                                    }
                                }
                            }
                        }
                        oCursor.moveToNext();
                    }
                    oCursor.close();
                    oCursor = null;
                } else {
                    // When nothing is stored yet for the question, a question with a default
                    // result is marked as having had its default cleared by the user.
                    if (oQuestionItem.hasDefaultResult()) {
                        oQuestionItem.setIsDefaultClearedByUser(getApplicationContext(), true);
                    }
                }
                if (oCursor != null) {
                    oCursor.close();
                    oCursor = null;
                }

                // Deactivated results are saved, and their failures are deactivated, before the
                // active results are written in the next loop.
                for (cQuestionresult oQuestionResultToSave : lstQuestionResultsToSave) {
                    // When a draft is promoted, only records that are not inactive are queued.
                    // Inactive ones are stored locally only.
                    if (isSavingDraftAsInstance) {
                        if (oQuestionResultToSave.Statecode != cQuestionresult.eStatecodeEnumerator.INACTIVE) {
                            oQuestionResultToSave.SaveAndAddDraftToOperationQueue(getApplicationContext());
                        } else {
                            oQuestionResultToSave.SaveWithoutOperationQueue(getApplicationContext());
                        }
                    } else if (isDraft) {
                        oQuestionResultToSave.SaveWithoutOperationQueue(getApplicationContext());
                    } else {
                        oQuestionResultToSave.Save(getApplicationContext());
                    }
                    DeactivateFailures(oQuestionResultToSave, isDraft, isSavingDraftAsInstance);
                }
            }

            final List<cQuestionItem> questionItems = oQuestionSetResult.Questions;

            // The second pass writes the current answers. Headings only store their checked state,
            // and unanswered questions are skipped entirely, so nothing is saved for them.
            for (cQuestionItem oQuestionItem : questionItems) {
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    oQuestionItem.setIsDefaultClearedByUser(getApplicationContext(), oQuestionItem.isChecked);
                    continue;
                }

                if (!oQuestionItem.IsAnswered()) {
                    continue;
                }

                if (!isDraft) {
                    oQuestionItem.QuestionResult.Group = oQuestionItem.getQuestion().Group;

                    // Only SCORE and CONDITIONAlSCORE questions that are not N/A add to the
                    // totals. A null score on either side leaves that total unchanged.
                    if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                        if (!oQuestionItem.IsNA()) {
                            if (oQuestionItem.QuestionResult.Maximumscore != null) {
                                if (oQuestionSetResult.Maximumscore != null)
                                    oQuestionSetResult.Maximumscore = oQuestionSetResult.Maximumscore.add(oQuestionItem.QuestionResult.Maximumscore);
                            }

                            if (oQuestionItem.QuestionResult.Actualscore != null) {
                                if (oQuestionSetResult.Actualscore != null)
                                    oQuestionSetResult.Actualscore = oQuestionSetResult.Actualscore.add(oQuestionItem.QuestionResult.Actualscore);
                            }
                        }
                    }
                }

                if (isSavingDraftAsInstance) {
                    oQuestionItem.QuestionResult.SaveAndAddDraftToOperationQueue(getApplicationContext());
                } else if (isDraft) {
                    oQuestionItem.QuestionResult.SaveWithoutOperationQueue(getApplicationContext());
                } else {
                    oQuestionItem.QuestionResult.Save(getApplicationContext());
                }

                // Failures are saved when no answer is selected or the selected answer requires a
                // failure. Otherwise the result's failures are deactivated, but only on a final
                // save.
                if (oQuestionItem.getSelectedAnswer() == null || oQuestionItem.getSelectedAnswer().Failurerequired != cAnswer.eFailurerequiredEnumerator.NO) {
                    for (cFailureResultItem oFailureResult : oQuestionItem.FailureResults) {
                        // Each failure points at the local id of the question result that was just
                        // saved.
                        oFailureResult.Failureresult_questionresultid = oQuestionItem.QuestionResult.getLocalId();

                        if (isSavingDraftAsInstance) {
                            if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE) {
                                oFailureResult.SaveAndAddDraftToOperationQueue(getApplicationContext());
                            } else {
                                oFailureResult.SaveWithoutOperationQueue(getApplicationContext());
                            }
                        } else if (isDraft) {
                            oFailureResult.SaveWithoutOperationQueue(getApplicationContext());
                        } else {
                            oFailureResult.Save(getApplicationContext());
                        }

                        // This runs after the failure is saved, for both active and inactive
                        // failures.
                        CancelCaseOrJob(isDraft, isSavingDraftAsInstance, oFailureResult);

                        if (oFailureResult.Statecode != cFailureresult.eStatecodeEnumerator.INACTIVE) {
                            // A case is created locally only for web services older than 5.00. It
                            // is made only for an active failure without a case, using the case
                            // template found for the failure id.
                            if (oFailureResult.Case == null && !cSyncAgentSettings.isWebserviceVersion_05_00_orAbove(getApplicationContext())) {
                                cCasetemplate oCaseTemplate = null;
                                oCursor = cDatabaseManager.getInstance().query("AuditSaveCaseTemplate", null, null, new String[]{oFailureResult.Failureresult_failureid.toString()}, null, getApplicationContext());
                                if (oCursor != null && oCursor.getCount() > 0) {
                                    oCursor.moveToFirst();
                                    oCaseTemplate = new cCasetemplate(oCursor);
                                    oCursor.close();
                                    oCursor = null;
                                }
                                if (oCursor != null) {
                                    oCursor.close();
                                    oCursor = null;
                                }

                                if (oCaseTemplate != null) {
                                    oFailureResult.Case = cApplicationData.CreateCase(getApplicationContext(), oCaseTemplate, oQuestionItem.getLocationId(), oQuestionItem.getQuestion().Ownerid, oFailureResult.Failureresult_teamid, getString(R.string.casenameforfailure, oFailureResult.Failure), getString(R.string.casecreated_status), oFailureResult.getLocalId());
                                }
                            }

                            if (oFailureResult.Case != null) {
                                // The title is rebuilt on every save from the failure, the
                                // question name and any location info.
                                oFailureResult.Case.Title = "Failure: " + oFailureResult.Failure + ", Question: " + oQuestionItem.getQuestion().Name;
                                if (!TextUtils.isEmpty(oFailureResult.Locationinfo)) {
                                    oFailureResult.Case.Title += (", Location Info: " + oFailureResult.Locationinfo);
                                }
                                oFailureResult.Case.Statussource = "D";

                                if (isSavingDraftAsInstance) {
                                    oFailureResult.Case.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                } else if (isDraft) {
                                    oFailureResult.Case.SaveWithoutOperationQueue(getApplicationContext());
                                } else {
                                    oFailureResult.Case.Save(getApplicationContext());
                                }

                                if (!isDraft && (moLocation != null && oFailureResult.Case != null && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext()))) {
                                    cGeocoordlog oGeoCoordLog = new cGeocoordlog();
                                    oGeoCoordLog.Lat = new BigDecimal(moLocation.getLatitude());
                                    oGeoCoordLog.Long = new BigDecimal(moLocation.getLongitude());
                                    cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                                    if (oMobileDevice != null) {
                                        oGeoCoordLog.Mobiledeviceid = oMobileDevice.getMobiledeviceid();
                                    }
                                    oGeoCoordLog.Mobileuserid = oAppData.getUserId();
                                    oGeoCoordLog.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(oGeoCoordLog.Overriddencreatedon);
                                    // The case status log is stamped 3 seconds after the current
                                    // server time, so it is later than the question set save log
                                    // written above.
                                    cal.add(Calendar.SECOND, 3);
                                    oGeoCoordLog.Overriddencreatedon = cal.getTime();
                                    oGeoCoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.CASESTATUSUPDATE;
                                    oGeoCoordLog.Questionsetresultid = oQuestionSetResult.getLocalId();
                                    if (oAuditSession.isSaved())
                                        oGeoCoordLog.Auditsessionid = oAuditSession.getAuditsessionid();
                                    oGeoCoordLog.Incidentid = oFailureResult.Case.getIncidentid();
                                    oGeoCoordLog.Save(getApplicationContext());
                                }
                            }

                            // photo attachment for the failure result
                            if (oAppData.getAttachmentsFolder().exists()) {
                                final File photoFile = oAppData.GetPhotoAttachementFile(oAuditSession.getAuditsessionid(), oFailureResult.getLocalId().toString());
                                if (photoFile.exists()) {
                                    String[] params = new String[]{oFailureResult.getLocalId().toString()};
                                    oCursor = cDatabaseManager.getInstance().query("attachments", null, "RelatedEntityID=?", params, null, getApplicationContext());
                                    if (oCursor != null && oCursor.getCount() > 0) {
                                        oCursor.moveToFirst();
                                        cAttachment oAttachment = new cAttachment();
                                        oAttachment.LoadFromCursor(oCursor);
                                        oAttachment.FileName = photoFile.getName();
                                        oAttachment.ServerFileName = photoFile.getName();
                                        if (isSavingDraftAsInstance) {
                                            oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                        } else if (isDraft) {
                                            oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                                        } else {
                                            oAttachment.Save(getApplicationContext());
                                        }
                                        oCursor.close();
                                        oCursor = null;
                                    } else {
                                        if (oCursor != null) {
                                            oCursor.close();
                                            oCursor = null;
                                        }

                                        cAttachment oAttachment = new cAttachment();
                                        oAttachment.FileName = photoFile.getName();
                                        oAttachment.ServerFileName = photoFile.getName();
                                        oAttachment.Type = cAttachment.eTypeEnumerator.PHOTO;
                                        oAttachment.MimeType = "image/jpg";
                                        oAttachment.DocBody = "";
                                        oAttachment.Subject = "Failure attachment";
                                        oAttachment.RelatedEntityID = oFailureResult.getLocalId();
                                        oAttachment.RelatedEntityLogicalName = "inno_failureresult";
                                        if (isSavingDraftAsInstance) {
                                            oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                        } else if (isDraft) {
                                            oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                                        } else {
                                            oAttachment.Save(getApplicationContext());
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (!isDraft) {
                        DeactivateFailures(oQuestionItem.QuestionResult, isDraft, isSavingDraftAsInstance);
                    }
                }

                final boolean hasNote = !TextUtils.isEmpty(oQuestionItem.getNote());
                if (hasNote) {
                    final String[] params = new String[]{oQuestionItem.QuestionResult.getLocalId().toString(), cAttachment.eTypeEnumerator.NOTE.getEnumIdAsString()};
                    oCursor = cDatabaseManager.getInstance().query("attachments", null, "RelatedEntityID=? AND Type=?", params, null, getApplicationContext());
                    // When a draft is promoted, an existing note attachment is not reused, and a
                    // new note attachment is created instead.
                    if (oCursor != null && oCursor.getCount() > 0 && !isSavingDraftAsInstance) {
                        oCursor.moveToFirst();
                        cAttachment oAttachment = new cAttachment();
                        oAttachment.LoadFromCursor(oCursor);
                        oCursor.close();
                        oCursor = null;
                        // An existing note is rewritten only when its text has changed, so an
                        // unchanged note is not saved again.
                        if (!oAttachment.DocBody.equals(oQuestionItem.getNote())) {
                            oAttachment.DocBody = oQuestionItem.getNote();
                            oAttachment.FileName = oAttachment.getLocalId().toString() + ".txt";
                            oAttachment.ServerFileName = oAttachment.FileName;
                            if (isSavingDraftAsInstance) {
                                oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                            } else if (isDraft) {
                                oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                            } else {
                                oAttachment.Save(getApplicationContext());
                            }
                        }
                    } else {
                        if (oCursor != null) {
                            oCursor.close();
                            oCursor = null;
                        }

                        cAttachment oAttachment = new cAttachment();
                        oAttachment.FileName = oAttachment.getLocalId().toString() + ".txt";
                        oAttachment.ServerFileName = oAttachment.FileName;
                        oAttachment.Type = cAttachment.eTypeEnumerator.NOTE;
                        oAttachment.MimeType = "text/plain";
                        oAttachment.DocBody = oQuestionItem.getNote();
                        oAttachment.Subject = "Note attachment";
                        oAttachment.RelatedEntityID = oQuestionItem.QuestionResult.getLocalId();
                        oAttachment.RelatedEntityLogicalName = "inno_questionresult";
                        if (isSavingDraftAsInstance) {
                            oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                        } else if (isDraft) {
                            oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                        } else {
                            oAttachment.Save(getApplicationContext());
                        }
                    }
                }

                // Photos are handled only for active results.
                if (oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE) {
                    int length = 0;
                    String baseString = "photo_";
                    String subject = "Photo attachment";
                    if ((oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.IMAGE || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) && !TextUtils.isEmpty(oQuestionItem.QuestionResult.Textanswer)) {
                        String photoLastNumberSeq = oQuestionItem.QuestionResult.Textanswer;
                        // The first character of the answer text is read as the number of extra
                        // images. For example, "3…" gives 3, so the loop runs for i = 0 to 3. A
                        // non-digit first character throws and rolls back the whole save.
                        photoLastNumberSeq = photoLastNumberSeq.substring(0, 1);
                        length = Integer.parseInt(photoLastNumberSeq);
                    }

                    // i = 0 is the photo file, with its underscores removed. Each i ≥ 1 is an
                    // image or signature file whose underscores are widened to i underscores.
                    for (int i = 0; i < length + 1; i++) {
                        boolean blnAdd = false;

                        if (i == 0) {
                            blnAdd = false;
                        } else {
                            blnAdd = true;
                        }

                        String postfix = ".jpg";
                        if (blnAdd) {
                            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
                                baseString = "signa_";
                                subject = "Signature Attachment";
                            } else {
                                baseString = "image_";
                                subject = "Image Attachment";
                            }
                        }

                        int iIndex = 0;
                        if (blnAdd) {
                            iIndex = i - 1;
                        } else {
                            iIndex = i;
                        }

                        String strUnderscoreToAdd;
                        // Builds a run of iIndex + 1 underscores. For example, iIndex 0 gives "_"
                        // and iIndex 2 gives "___".
                        strUnderscoreToAdd = new String(new char[iIndex + 1]).replace("\0", "_");

                        // Every underscore in the name is replaced, not just the first one.
                        String strTempFileNameToCheck = oQuestionItem.getPhotoTempFileName().replace("_", strUnderscoreToAdd);
                        String strPhotoUniqueFileName = oQuestionItem.getPhotoUniqueFileName().replace("_", strUnderscoreToAdd);
                        if (!blnAdd) {
                            strTempFileNameToCheck = oQuestionItem.getPhotoTempFileName().replace("_", "");
                            strPhotoUniqueFileName = oQuestionItem.getPhotoUniqueFileName().replace("_", "");
                        }

                        File tempFileToCheck = new File(oAppData.getTempPhotoFolderPath() + File.separator + strTempFileNameToCheck);
                        File photoFile = new File(oAppData.getTempPhotoFolderPath() + File.separator + strPhotoUniqueFileName);

                        if (tempFileToCheck.exists()) {
                            // copy photo from temp to the final result
                            cFile.copyFile(tempFileToCheck, photoFile);

                            // For drafts the temp file is kept so that the photo is still there
                            // when the draft is reopened. Final saves and promoted drafts remove
                            // it.
                            if (!isDraft || isSavingDraftAsInstance) {
                                cFile.deleteRecursive(tempFileToCheck);
                            }

                            if (blnAdd) {
                                // For example, i = 2 gives the postfix "__.jpg". The postfix also
                                // decides which existing attachment the query below matches.
                                postfix = strUnderscoreToAdd + ".jpg";
                            }

                            // Matches a photo attachment whose file name ends with the postfix.
                            // The first character of the postfix is escaped so that a leading
                            // underscore is matched literally. The first match is reused and
                            // renamed, and otherwise a new attachment is created.
                            oCursor = cDatabaseManager.getInstance().query("attachments",
                                    null,
                                    "RelatedEntityID=? AND Type=? AND FileName LIKE '%\\' || ? || '' ESCAPE '\\'",
                                    new String[]{oQuestionItem.QuestionResult.getLocalId().toString(), cAttachment.eTypeEnumerator.PHOTO.getEnumIdAsString(), postfix},
                                    null,
                                    getApplicationContext());
                            cAttachment oAttachment = null;

                            if (oCursor != null && oCursor.getCount() > 0) {
                                oCursor.moveToFirst();
                                oAttachment = new cAttachment();
                                oAttachment.LoadFromCursor(oCursor);
                                oAttachment.FileName = baseString + oAttachment.getLocalId().toString() + postfix;
                                oAttachment.ServerFileName = baseString + oAttachment.getLocalId().toString() + postfix;
                                if (isSavingDraftAsInstance) {
                                    oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                } else if (isDraft) {
                                    oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                                } else {
                                    oAttachment.Save(getApplicationContext());
                                }
                                oCursor.close();
                                oCursor = null;
                            } else {
                                if (oCursor != null) {
                                    oCursor.close();
                                    oCursor = null;
                                }

                                oAttachment = new cAttachment();
                                oAttachment.FileName = baseString + oAttachment.getLocalId().toString() + postfix;
                                oAttachment.ServerFileName = baseString + oAttachment.getLocalId().toString() + postfix;
                                oAttachment.Type = cAttachment.eTypeEnumerator.PHOTO;
                                oAttachment.MimeType = "image/jpg";
                                oAttachment.DocBody = "";
                                oAttachment.Subject = subject;
                                oAttachment.RelatedEntityID = oQuestionItem.QuestionResult.getLocalId();
                                oAttachment.RelatedEntityLogicalName = "inno_questionresult";
                                if (isSavingDraftAsInstance) {
                                    oAttachment.SaveAndAddDraftToOperationQueue(getApplicationContext());
                                } else if (isDraft) {
                                    oAttachment.SaveWithoutOperationQueue(getApplicationContext());
                                } else {
                                    oAttachment.Save(getApplicationContext());
                                }
                            }

                            if (oAttachment != null) {
                                // The attachment file is a copy in the attachments folder, named
                                // after the attachment's local id.
                                cFile.copyFile(photoFile, new File(oAppData.getAttachmentsFolderPath() + File.separator + oAttachment.FileName));
                            }
                        } else {
                            // With no temp file, any earlier unique copy for this index is
                            // removed.
                            cFile.deleteRecursive(photoFile);
                        }
                    }
                }
            }

            if (!isDraft) {
                if (oQuestionSetResult.Maximumscore != null) {
                    // The percentage is set only when the maximum is above zero; otherwise it
                    // stays at zero. Float division is used, so for example 7 out of 10 gives 70,
                    // possibly with float rounding in the stored BigDecimal.
                    if (oQuestionSetResult.Maximumscore.floatValue() > 0.0f) {
                        if (oQuestionSetResult.Actualscore != null)
                            oQuestionSetResult.Percentage = new BigDecimal((oQuestionSetResult.Actualscore.floatValue() / oQuestionSetResult.Maximumscore.floatValue()) * 100.0f);
                        else
                            oQuestionSetResult.Percentage = new BigDecimal(0);
                    }
                }

                oAuditSession.CalculateAuditSessionPercentage();
            }

            if (isDraft) {
                oQuestionSetResult.SaveWithoutOperationQueue(getApplicationContext());
            } else {
                // The sample audit period is counted only once per result. After the result is
                // linked to the period, later saves skip the increment.
                if (cApplicationData.IsEmptyUUID(oQuestionSetResult.Questionsetresult_sampleauditperiodid) && localoAuditLocationSchedule != null && localoAuditLocationSchedule.SampleAuditPeriodid != null) {
                    cSampleAuditPeriod oSampleAuditPeriod = mGetSampleAuditPeriod(getApplicationContext(), localoAuditLocationSchedule.SampleAuditPeriodid);

                    if (oSampleAuditPeriod != null) {
                        oSampleAuditPeriod.AuditCount++;

                        oSampleAuditPeriod.SaveWithoutOperationQueue(getApplicationContext());
                    }

                    oQuestionSetResult.Questionsetresult_sampleauditperiodid = localoAuditLocationSchedule.SampleAuditPeriodid;
                }

                oQuestionSetResult.Save(getApplicationContext());
            }

            if (!isDraft) {
                if (localoAuditLocationSchedule != null) {
                    localoAuditLocationSchedule.Lastauditdate = cServerTime.Now(getApplicationContext());

                    if (cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(getApplicationContext())) {
                        // From web service 16.00, the schedule's audit frequency is always stored
                        // as 1.
                        if (localoAuditLocationSchedule.Auditfrequency == null || localoAuditLocationSchedule.Auditfrequency != 1) {
                            localoAuditLocationSchedule.Auditfrequency = 1;
                        }
                    }

                    localoAuditLocationSchedule.Save(getApplicationContext());
                }

                if (oAuditSession.AuditMode == eAuditMode.NORMAL) {
                    // Names without "starting at" are rebuilt from the schedule path or the
                    // location path. Names that already contain it keep their text and only get a
                    // new leading count.
                    if (TextUtils.isEmpty(oAuditSession.Name) || !oAuditSession.Name.contains("starting at")) {
                        if (localoAuditLocationSchedule != null) {
                            String name = "";

                            oCursor = cDatabaseManager.getInstance().query("AuditSessionName", null, null, new String[]{localoAuditLocationSchedule.getLocalId().toString()}, null, getApplicationContext());
                            if (oCursor != null && oCursor.getCount() > 0) {
                                oCursor.moveToFirst();
                                int index = oCursor.getColumnIndex("inno_path");
                                name = oCursor.getString(index);
                                oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + " Question Set(s) starting at " + name;
                                oCursor.close();
                                oCursor = null;
                            }
                            if (oCursor != null) {
                                oCursor.close();
                                oCursor = null;
                            }
                        } else {
                            if (cApplicationData.IsEmptyUUID(oQuestionSetResult.Questionsetresult_locationid)) {
                                oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + " Question Set(s)";
                            } else {
                                cLocation oLocation = cLocation.Load(oQuestionSetResult.Questionsetresult_locationid, getApplicationContext());
                                oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + " Question Set(s)" + " starting at " + (oLocation != null ? oLocation.Path : "");
                            }
                        }
                    } else {
                        // Replaces the leading count. For example, "2 Question Set(s) starting at
                        // X" becomes "3 Question Set(s) starting at X". A name without " Question"
                        // is left as it is.
                        String tempPath = oAuditSession.Name;
                        String findStr = " Question";
                        int firstIndex = tempPath.indexOf(findStr);
                        int lastIndex = tempPath.length();
                        if (firstIndex >= 0 && (firstIndex < tempPath.length() && lastIndex >= 0 && lastIndex <= tempPath.length() && lastIndex > firstIndex)) {
                            String endStr = tempPath.substring(firstIndex, lastIndex);
                            oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + endStr;
                        }
                    }
                } else if (oAuditSession.AuditMode == eAuditMode.TASKUPDATE_CASE || oAuditSession.AuditMode == eAuditMode.TASKUPDATE_SA) {
                    // In task mode the task is reloaded. If it can no longer be loaded, the
                    // session gets a fixed closed job name.
                    cTaskItem oTaskItem = cTaskItem.Load(getApplicationContext(), oAuditSession.CurrentTaskType, oAuditSession.CurrentTaskId);

                    if (oTaskItem != null) {
                        String sCase = "Case";
                        if (oTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                            cLocation oLocation = cLocation.Load(oTaskItem.getIncident().Location, getApplicationContext());

                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                                sCase = "Reactive Job";
                            }

                            oAuditSession.Name = "Question Set for " + sCase + " starting at " + (oLocation != null ? oLocation.Path : "");

                            // The incident is linked to this session and saved, so the task refers
                            // back to the audit.
                            if (oTaskItem.getIncident() != null) {
                                oTaskItem.getIncident().Sessionid = oAuditSession.getAuditsessionid();
                                oTaskItem.getIncident().Save(this);
                            }
                        } else if (oTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                            cLocation oLocation = cLocation.Load(oTaskItem.getServiceAppointment().Location, getApplicationContext());

                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                                sCase = "Planned Job";
                            } else {
                                sCase = "Service Activity";
                            }

                            oAuditSession.Name = oAuditSession.getCountOfQuestionSetResults() + " Question Set(s) for " + sCase + " starting at " + (oLocation != null ? oLocation.Path : "");

                            if (oTaskItem.getServiceAppointment() != null) {
                                oTaskItem.getServiceAppointment().Sessionid = oAuditSession.getAuditsessionid();
                                oTaskItem.getServiceAppointment().Save(this);
                            }
                        }
                    } else {
                        oAuditSession.Name = "1 Question Set for Closed Job";
                    }
                }
            } else {
                // Drafts keep any name they have; an empty name gets the placeholder title, which
                // the check near the top recognises on the next save.
                if (oAuditSession.Name == null || TextUtils.isEmpty(oAuditSession.Name))
                    oAuditSession.Name = getString(R.string.DraftQsrStartedTitle);
            }

            oCursor = null;

            Date now = cServerTime.Now(getApplicationContext());
            // The session duration is measured from the session's creation time and not from the
            // screen timer. For example, 3725 seconds gives "01:02:05". Hours are not capped at
            // 24.
            long diff = now.getTime() - oAuditSession.Overriddencreatedon.getTime();
            long diffSeconds = diff / 1000;
            long hours = diffSeconds / 3600;
            long minutes = (diffSeconds % 3600) / 60;
            long seconds = ((diffSeconds % 3600) % 60);
            oAuditSession.Duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            oAuditSession.Modifiedon = cServerTime.Now(getApplicationContext());

            // The session is queued as a promoted draft only when it was not already saved through
            // the queue above.
            if (isSavingDraftAsInstance && !blnAddToOperationQueue) {
                oAuditSession.SaveAndAddDraftToOperationQueue(getApplicationContext());
            } else if (isDraft) {
                oAuditSession.SaveWithoutOperationQueue(getApplicationContext());
            } else {
                oAuditSession.Save(getApplicationContext());
            }

            // save the current session ids
            oAppData.saveCurrentSessionIds(getApplicationContext());

            ErrorMessage = "";
            // Everything above is committed here. The upload below starts only after the commit,
            // only for final saves, and only when no sync is running and auto upload is not 0.
            cDatabaseManager.getInstance().setTransactionSuccessful(getApplicationContext());

            if (!isDraft && !cSyncAdaptor.getIsSyncRunning()) {
                if (cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0) {
                    // start auto upload
                    if (cHTTPHelper.checkConnectivity(getApplicationContext())) {
                        cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
                    } else {
                        cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
                    }
                }
            }

            success = true;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mAuditResultsSave_InBackground()", this, e);
        } finally {
            cDatabaseManager.getInstance().endTransaction(getApplicationContext());
            if (oCursor != null)
                oCursor.close();
        }

        return success;
    }

    /**
     * Start time for the duration added on each save. Null means no time is added.
     */
    public Date qsOpenedOn = null;

    /**
     * The latest location fix. Null means no GPS logs are written on save.
     */
    private Location moLocation = null;
}
