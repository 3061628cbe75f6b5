package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayRecyclerViewAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cConfidentialHistory;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.database.cSampleAuditPeriod;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cCustomLinkMovementMethod;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.io.cFile;

public class FrmQuestionSetRecyclerActivity extends aFrmNfcActivity
        implements cDatePickerFragment.iDatePickedListener,
        iQuestionSetAnswerListener,
        iQuestionSwipedListener,
        cTagIssueDialogFragment.iTagIssueListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        BubbleDialog.ShowListener,
        cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick {

    private cQuestionItemArrayRecyclerViewAdapter marrQuestionItemAdapter;
    private EditText txtTextualAnswer;

    private boolean mblnAnswerUpdated;

     private String ErrorMessage;
     
     private String mstrLocInfo;   
     
     private String mstrLocSiteInfo;
     
     // location confidential info
     private String mstrLocConfInfo;   

     private UUID mstrConfLocId;
     
     private Dialog oOperatorInfoAlert;

    /**
     * Returns true when another screen or dialog was opened for the selected question. Callers can
     * then stop their own handling. Returns false for every answer type other than image,
     * signature and scan, and also for an answered scan question.
     */
    private boolean mCheckAndShowImageAnswerScreenOrScanPopup() throws Exception {
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
        cQuestionItem oSelectedQuestionItem = oApplicationData.getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();

        cQuestion oSelectedQuestion = oSelectedQuestionItem.getQuestion();
        if (oSelectedQuestion.Answertype == cQuestion.eAnswertypeEnumerator.IMAGE
                || oSelectedQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {

            // An unanswered image or signature question goes straight to the draw screen with
            // request code 106. An answered one prunes surplus images and then opens the image
            // list with request code 107.
            if (!oSelectedQuestionItem.IsAnswered()) {
                String strFullFileName =
                        oApplicationData.getTempPhotoFolderPath();
                strFullFileName += File.separator + (oSelectedQuestionItem.getPhotoTempFileName());

                Intent oIntent = new Intent(this, FrmDrawActivity.class);
                oIntent.putExtra("photopath", strFullFileName);
                this.startActivityForResult(oIntent, 106);

                return true;
            }

            String strFullFileName =
                    oApplicationData.getTempPhotoFolderPath();
            strFullFileName += File.separator + (oSelectedQuestionItem.getPhotoTempFileName());

            if (!TextUtils.isEmpty(strFullFileName) && !TextUtils.isEmpty(oSelectedQuestionItem.QuestionResult.Textanswer)) {
                // delete the image files beyond the selected number
                int selectedNumberAnswer = Integer.parseInt(oSelectedQuestionItem.QuestionResult.Textanswer.substring(0, 1));
                // Only files numbered above the chosen count and below 5 are removed. The count is
                // the first character of Textanswer, so a count of 2 removes images 3 and 4.
                // Counts of 4 or more delete nothing.
                for (int i = selectedNumberAnswer + 1; i < 5; i++) {
                    String postfix = null;
                    switch (i) {
                        case 1:
                            postfix = "_" + "_.jpg";
                            break;
                        case 2:
                            postfix = "__" + "_.jpg";
                            break;
                        case 3:
                            postfix = "___" + "_.jpg";
                            break;
                        case 4:
                            postfix = "____" + "_.jpg";
                            break;
                        default:
                            postfix = "_.jpg";
                            break;
                    }

                    // Each image number gets a longer run of underscores before "_.jpg" in the
                    // base temp name. Image 1 inserts one extra underscore, image 4 inserts four.
                    // The number-to-postfix mapping must stay in step with the names the image
                    // screens write.
                    String strFileNameExcludingExtension = strFullFileName.replace("_.jpg", postfix);
                    File f = new File(strFileNameExcludingExtension);
                    if (f.exists()) {
                        cFile.deleteRecursive(f);
                    }
                }

            }



            Intent oIntent = new Intent(this, FrmImageListActivity.class);
            oIntent.putExtra("isSignature", oSelectedQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE);

            this.startActivityForResult(oIntent, 107);


            return true;
        }
        // Scan question
        if (oSelectedQuestion.Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {

            // An unanswered scan question opens the proof-of-presence dialog first. An answered
            // one only refreshes the list so its scanned barcodes are shown.
            if (!oSelectedQuestionItem.IsAnswered()) {

                mShowProofOfPresenceDialog();
                return true;
            } else {

                // display the scanned barcodes
                marrQuestionItemAdapter.notifyDataSetChanged();
            }

        }
        return false;
    }

    // Check mandatory photo
    private boolean mCheckMandatoryPhoto(boolean bln) throws Exception {
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
        cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

        
        // check if we are on a follow up
        if (oSession.getSelectedQuestionSetResult().Questionsetresult_previousqsrid != null) {
            return false;
        }
        cQuestionItem oCurrentQuestionItem = oSession.getSelectedQuestion();

        cQuestion oSelectedQuestion = oCurrentQuestionItem.getQuestion();

        boolean blnCheckPhoto = false;

        // only answered, non-heading questions are checked
        if (oSelectedQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
            if (oCurrentQuestionItem.IsAnswered()) {
                if (oCurrentQuestionItem.QuestionResult.Textanswer != null
                && !oCurrentQuestionItem.QuestionResult.Textanswer.isEmpty()) {
                    // question requires a photo
                    if (oSelectedQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES) {
                                    // A selected answer whose value is -1 is the N/A answer. N/A
                                    // answers never require a photo.
                                    boolean blnIsNA = (oCurrentQuestionItem.getSelectedAnswer() != null &&
                                            oCurrentQuestionItem.getSelectedAnswer().Value.doubleValue() == -1);
                                    blnCheckPhoto = blnIsNA ? false : true;
                                    if (blnCheckPhoto) {
                                        String strFullFileName = oApplicationData.getTempPhotoFolderPath();
                                                // Every underscore is stripped from the temp file
                                                // name here. This path is therefore not the same as
                                                // the underscore-suffixed image paths used
                                                // elsewhere.
                                                strFullFileName += File.separator  +oCurrentQuestionItem.getPhotoTempFileName().replace("_", "");
                                                File oPhotoFile = new File(strFullFileName);
                                                if (oPhotoFile.exists()) {
                                                    oCurrentQuestionItem.setPhotoTaken(true);
                                                }
                                                else {
                                                    cApplicationData.ShowToast(this, "Question: " + oCurrentQuestionItem.getQuestion().Name + ", requires a mandatory photo");
                                                    // When bln is true, a missing photo opens the camera
                                                    // and the method returns true. Otherwise it only
                                                    // clears the photo-taken flag and returns false.
                                                    if (bln) {
                                                            mCameraAction(oApplicationData, oSession);
                                                            return true;
                                                    } else {
                                                        oCurrentQuestionItem.setPhotoTaken(false);
                                               }
                                                }
                                    }
                                }
                            }

                        }
                    
        }
        return false;
    }
    // Toggle N/A check box
    private void mToggleNACheckedForHeader(int intHeaderIndex, boolean blnChecked) throws Exception {
        try {
            // get container
            cAudit oAudit = cApplicationData.sharedApplicationData(getApplicationContext())
                    .getCurrentAuditSession(getApplicationContext()).getSelectedQuestionSetResult();

            // get the heading item
            cQuestionItem oQuestionItem = oAudit.Questions.get(intHeaderIndex);
            // Only heading rows can toggle N/A for a group. Any other index is ignored.
            if (oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
                return;
            }

            // Save check box state
            oQuestionItem.isChecked = blnChecked;

            // mark children up to the next heading
            ++intHeaderIndex;
            while (intHeaderIndex < oAudit.Questions.size()) {

                oQuestionItem = oAudit.Questions.get(intHeaderIndex);
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    return;

                oQuestionItem.notApplicableAnswer(getApplicationContext(), blnChecked);
                ++intHeaderIndex;
            }
        } catch (Exception oExec) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2",
                    "mToggleNACheckedForHeader", getApplicationContext(), oExec);
        }
    }
    
    private cSampleAuditPeriod mGetSampleAuditPeriod(Context oContext, UUID oSampleAuditPeriodId) throws Exception {
        
        if (oSampleAuditPeriodId == null) {return null;}
        
        cSampleAuditPeriod oSampleAuditPeriod = cSampleAuditPeriod.Load(oSampleAuditPeriodId, oContext);
        
        if (oSampleAuditPeriod == null) {return null;}
        
        // A negative audit count is treated as zero before comparing it with the target.
        if (oSampleAuditPeriod.AuditCount < 0) { oSampleAuditPeriod.AuditCount = 0;}
        
        // The period is returned only while its audit count is still below the target. When the
        // target is reached, or the id or record is missing, the result is null.
        if (oSampleAuditPeriod.AuditCount < oSampleAuditPeriod.TargetAuditCount)
        {
            return oSampleAuditPeriod;
        }
        else { return null; }
    }

    private String mGetSelectedQuestionAnswer() {
       String strAnswer = "";
        try {
            cQuestionItem oQuestionItem = cApplicationData.sharedApplicationData(this).
                    getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
            // Only an active result yields its text. An inactive result, or any exception, gives
            // an empty string. The text itself can still be null when the result is active.
            if(oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE)
               strAnswer = oQuestionItem.QuestionResult.Textanswer;
        }
        catch (Exception oExep) {
        }
        return strAnswer;
    }

    private String mGetSelectedQuestionTitle() {
        try {
            cQuestionItem oQuestionItem = cApplicationData.sharedApplicationData(this).
                    getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();
            return oQuestionItem.getQuestion().Name;
        }
        catch (Exception oExep) {

        }
        return "";
    }


    private void mSetTextualAnswer(String strTextualAnswer) throws Exception {
        cQuestionItem oSelectedQuestionItem = cApplicationData.sharedApplicationData(this).
                getCurrentAuditSession(getApplicationContext()).getSelectedQuestion();

        cQuestion oSelectedQuestion = oSelectedQuestionItem.getQuestion();

        // get current result
        cQuestionresult oQuestionResult = oSelectedQuestionItem.QuestionResult;
        // A missing or inactive result is replaced by a fresh empty one, so an inactive answer is
        // never reused.
        if (oQuestionResult == null || oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
            oQuestionResult = oSelectedQuestionItem.CreateEmptyResult(this);
        }
        
        // set textual result
        oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
        oQuestionResult.Overriddencreatedon = cServerTime.Now(this);

        switch (oSelectedQuestion.Answertype) {
            case SCORE:
            case CONDITIONAlSCORE:
                // Score questions must be answered through their selected answer, not as text.
                throw new Exception("mSetTextualAnswer() SCORE not supported for this method");


            case NUMBER:
                try {
                    BigDecimal compareNumber = new BigDecimal(strTextualAnswer);
                    BigDecimal maxAllowedNumber = new BigDecimal(100000000000L);

                    // Values above 100,000,000,000 are rejected with a toast. The break leaves
                    // both the number and the text unchanged, but the result is still marked
                    // active and saved below.
                    if (compareNumber.compareTo(maxAllowedNumber) == +1) {
                        cApplicationData.ShowToast(this, getString(R.string.frmquestionset_number_answer_max_error));
                        break;
                    } else {
                        oQuestionResult.Numberanswer = new BigDecimal(strTextualAnswer);
                    }
                } catch (NumberFormatException ex) {
                    // Text that is not a number is stored as zero. The raw string is still kept as
                    // the text answer.
                    oQuestionResult.Numberanswer = new BigDecimal(0);
                }
                // keep the string alive so we don't get an application error
                oQuestionResult.Textanswer = strTextualAnswer;
                break;

            case LONGTEXT:
            case TEXT:
                oQuestionResult.Textanswer = strTextualAnswer;
                break;

            case DATE:
                // A date answer is expected as epoch milliseconds in a string. Any other text
                // throws NumberFormatException to the caller.
                Date dtmDate = new Date(Long.parseLong(strTextualAnswer));
                oQuestionResult.Dateanswer = dtmDate;
                break;
            
            default:
                break;
        }

        // save result
        oSelectedQuestionItem.QuestionResult = oQuestionResult;
        
        // UI change required
        mblnAnswerUpdated = true;

        // Refresh the list and menu before the failure and photo checks. Those checks may move to
        // another screen.
        marrQuestionItemAdapter.notifyDataSetChanged();
        supportInvalidateOptionsMenu();
        // Check failure after textual answer
        mCheckAndShowFailureScreen();
        // Check mandatory photo
        mCheckMandatoryPhoto(true);
    }

    private boolean getShowBarcodeScanButton(Context oContext) {
        return(cSyncAgentSettings.getShowBarcodeScanButton(
                oContext.getApplicationContext()));
    }

    /**
     * Returns false at the first answered question that lacks a required note or photo. In that
     * case ErrorMessage is set and the selection is moved to that question. Returns true when none
     * fail.
     */
    private boolean mValidateNoteAndPhoto_InBackground() throws Exception {
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
        cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

        
         // The index counts only answered rows that are neither headings nor N/A. It is the
         // position written to SelectedIndex when a note or photo is missing.
         int intQuestionSetAnswerIndex = -1;
         
         for (cQuestionItem oQuestionItem : oSession.getSelectedQuestionSetResult().Questions) {
             
             if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                 continue;
             }
                          
             if (oQuestionItem.IsAnswered()) {
                 
                 if (oQuestionItem.IsNA()) {
                     continue;   
                 }
                 ++intQuestionSetAnswerIndex;
                 
                 cQuestion oQuestion = oQuestionItem.getQuestion();
                 
                 String strNote = oQuestionItem.getNote();
                 String strPhotoFilePathName = oApplicationData.getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoTempFileName();

                 if (oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.YES && TextUtils.isEmpty(strNote)) {
                     ErrorMessage = "Cannot proceed due to a question missing a note. Question: " + oQuestion.Name;
                     oSession.getSelectedQuestionSetResult().SelectedIndex= intQuestionSetAnswerIndex;
                     return false;   
                 }
                 
                 // The path always contains the folder and a separator, so the emptiness test
                 // never skips the file check.
                 if (oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES && !TextUtils.isEmpty(strPhotoFilePathName)) {
                     
                     File oPhotoFile = new File(strPhotoFilePathName);
                     if (!oPhotoFile.exists()) {
                         
                         ErrorMessage = "Cannot proceed due to a question missing a photo. Question: " + oQuestion.Name;
                         oSession.getSelectedQuestionSetResult().SelectedIndex= intQuestionSetAnswerIndex;
                         
                         return false;
                     }
                 }                 
             }
         }
         
         return true;
     }

     protected void mShowKeyboardForAnswer() {

        txtTextualAnswer.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtTextualAnswer, 0);
    }

     private void hideKeyboard() {
         InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(txtTextualAnswer.getWindowToken(), 0);
     }

     /**
      * Shows operator info
      */
    private void mShowOperatorInfoAlert(final String strOperatorInfoMessage) {
        oOperatorInfoAlert = new Dialog(this);
        oOperatorInfoAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oOperatorInfoAlert.setContentView(R.layout.custom_alert_operatorinfo);
        oOperatorInfoAlert.setCancelable(true);
        oOperatorInfoAlert.setCanceledOnTouchOutside(true);
        final TextView lblMessage = (TextView)oOperatorInfoAlert.findViewById(R.id.customalert_operinfo_message);
        final Button btnOpInfoTitle = (Button)oOperatorInfoAlert.findViewById(R.id.customalert_operinfo_title);
        final Button btnLocInfoTitle = (Button)oOperatorInfoAlert.findViewById(R.id.customalert_locinfo_title);
        // confidential info tab
        final Button btnConfidentialInfoTitle = (Button)oOperatorInfoAlert.findViewById((R.id.customalert_confidentialinfo_title));

        btnLocInfoTitle.setVisibility(View.VISIBLE);

        // The confidential tab appears only when both a location id and encrypted text exist.
        if (mstrConfLocId == null || TextUtils.isEmpty(mstrLocConfInfo)) {
            btnConfidentialInfoTitle.setVisibility(View.GONE);
        }
        else {
            btnConfidentialInfoTitle.setVisibility(View.VISIBLE);
        }

        final boolean isWebserviceVersion_19_2_orAbove = cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(getApplicationContext());

        final cCustomLinkMovementMethod moLinkMovementMethod = new cCustomLinkMovementMethod();

        String strOperatorInfo = strOperatorInfoMessage;

        if (!TextUtils.isEmpty(strOperatorInfoMessage)) {
            // Only the text after the first "</STCRM_INFO>" marker is shown. Without the marker,
            // the whole message is used.
            String[] split = strOperatorInfo.split("</STCRM_INFO>");
            if (split != null && split.length > 1) {
                strOperatorInfo = split[1];
            }
        }
        if (strOperatorInfo == null) { strOperatorInfo = "";}

        // append site info
        if (isWebserviceVersion_19_2_orAbove && !TextUtils.isEmpty(mstrLocSiteInfo)) {
            strOperatorInfo += "\n\n" + mstrLocSiteInfo;
        }

        if (!TextUtils.isEmpty(strOperatorInfo)) {
            lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(strOperatorInfo));
            lblMessage.setMovementMethod(moLinkMovementMethod);
        }

        // show location confidential info
        String strLocationConsfidentialInfo = "";
        if (mstrConfLocId != null && !TextUtils.isEmpty(mstrLocConfInfo)) {
            String strConfidentialInfo = mstrLocConfInfo;
            if (!TextUtils.isEmpty(strConfidentialInfo)) {

                XCrypto oCrypto = new XCrypto();
                try {
                    // If decryption fails, the exception is logged and the confidential text stays
                    // empty.
                    strLocationConsfidentialInfo = oCrypto.decrypt(strConfidentialInfo, true);
                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "[xCrypto.decrypt]",
                            this, e);
                }


            }
        }


        final String finalOpInfo = strOperatorInfo;
        final String finalLocInfo = mstrLocInfo;
        final String finalConfidentialInfo = strLocationConsfidentialInfo;

        btnOpInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (finalOpInfo != null) {
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalOpInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                    } else {
                        lblMessage.setText("No Operator Information Available");
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

                    // Each tab's flags are derived from the operator tab's current flags, not its
                    // own. The style bits are added to the active tab and cleared from the others.
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                } catch (Exception oExec) {

                    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mShowOperatorInfoAlert"
                            , FrmQuestionSetRecyclerActivity.this, oExec);
                }

            }
        });

        btnLocInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (finalLocInfo != null) {
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalLocInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);
                    } else {
                        lblMessage.setText("No Location Information Available");
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);

                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                } catch (Exception oExec) {

                    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mShowOperatorInfoAlert"
                            , FrmQuestionSetRecyclerActivity.this, oExec);
                }
            }
        });

        // Confidential information; viewing it is recorded in the history
        btnConfidentialInfoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // This value is never null, since it starts as an empty string. Every click on
                    // this tab therefore saves a view record, even when the shown text is empty.
                    if (finalConfidentialInfo != null) {
                        lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalConfidentialInfo));
                        lblMessage.setMovementMethod(moLinkMovementMethod);

                        // Each view of the confidential text is saved as a history record. The
                        // record carries the user, the device when known, the location and the
                        // server time.
                        cConfidentialHistory confidentialHistory = new cConfidentialHistory();

                        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
                        confidentialHistory.UserId = oApplicationData.getUserId();

                        cMobileDeviceItem moMobileDeviceItem = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                        if (moMobileDeviceItem != null) {
                            confidentialHistory.MobileDeviceId = moMobileDeviceItem.getMobiledeviceid();
                        }

                        confidentialHistory.LocationId = mstrConfLocId;
                        confidentialHistory.Details = "Viewed through Servicetrac mobile app: Question Set Page";

                        confidentialHistory.Name = "View";

                        confidentialHistory.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                        confidentialHistory.Save(getApplicationContext());

                    } else {
                        lblMessage.setText("No Confidential Information Available");
                    }
                    btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                    btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
                    btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

                } catch (Exception oExec) {

                    cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mShowOperatorInfoAlert"
                            , FrmQuestionSetRecyclerActivity.this, oExec);
                }
            }
        });
        // The operator tab starts as the highlighted one, matching the message shown on open.
        btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        oOperatorInfoAlert.show();
    }
}
