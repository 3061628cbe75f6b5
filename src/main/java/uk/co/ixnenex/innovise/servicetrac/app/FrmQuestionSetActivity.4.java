package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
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
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cConfidentialHistory;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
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

public class FrmQuestionSetActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener,
		iQuestionSetAnswerListener, iQuestionSwipedListener, cTagIssueDialogFragment.iTagIssueListener,
		cProofOfPresenceDialogFragment.iProofOfPresenceListener, BubbleDialog.ShowListener {

	private boolean mblnAnswerUpdated;

	private EditText txtTextualAnswer;

	private String ErrorMessage;

	private String mstrLocInfo;
    private String mstrLocSiteInfo;
	private UUID mstrConfLocId;
	private String mstrLocConfInfo;
	private Dialog oOperatorInfoAlert;

	private cQuestionItemArrayAdapter marrQuestionItemAdapter;

	private boolean mCheckMandatoryPhoto(boolean blnShowCameraActitiy) throws Exception {
		boolean blnReturnValue = false;
		cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
		cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
		// Sets that carry a previous result id skip the mandatory photo check entirely and return
		// false.
		if (oSession.getSelectedQuestionSetResult().Questionsetresult_previousqsrid != null) return blnReturnValue;
		cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
		if ((oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) && (oQuestionItem.IsAnswered()) && (oQuestionItem.QuestionResult.Textanswer != null) && !oQuestionItem.QuestionResult.Textanswer.isEmpty() && (oQuestionItem.getQuestion().Attachphoto == cQuestion.eAttachphotoEnumerator.YES)) {
			// An answer value of -1 marks N/A. N/A answers never require a photo.
			boolean blnNonNACheck =  !(oQuestionItem.getSelectedAnswer() != null && oQuestionItem.getSelectedAnswer().Value.doubleValue() == -1.0);
			if (blnNonNACheck) {
				// Underscores are stripped from the temp file name before checking whether the
				// photo exists.
				File oTmpFile = new File(oAppData.getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoTempFileName().replace("_",""));
				if (!oTmpFile.exists()) {
					cApplicationData.ShowToast(this, "Question: " + oQuestionItem.getQuestion().Name + ", requires a mandatory photo");
					if (blnShowCameraActitiy) {
						// Returns true only when the camera was launched. Callers can use this to
						// know the user has been sent away to take the photo.
						mCameraAction(oAppData, oSession);
						blnReturnValue = true;
					} else {
						oQuestionItem.setPhotoTaken(false);
					}
				} else {
					oQuestionItem.setPhotoTaken(true);
				}
			}
		}
		return blnReturnValue;
	}

	private void mToggleNACheckedForHeader(int intHeaderIndex, boolean blnChecked) throws Exception {

		try {
			cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
			cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
			cAudit oQuestionSetResult = oSession.getSelectedQuestionSetResult();
			// intHeaderIndex must be a valid index into Questions, otherwise get throws and the
			// error is logged below.
			cQuestionItem oParent = oQuestionSetResult.Questions.get(intHeaderIndex);
			// An index that is not a heading leaves everything unchanged.
			if (oParent.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) return;
			oParent.isChecked = blnChecked;
			int intTempIndex = intHeaderIndex;
			// A header's children are the items after it up to the next HEADING or the end of the
			// list.
			while (++intTempIndex < oQuestionSetResult.Questions.size()) {
				cQuestionItem oChild = oQuestionSetResult.Questions.get(intTempIndex);
				if (oChild.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) break;
				oChild.notApplicableAnswer(getApplicationContext(), blnChecked);
			}
		} catch (Exception ex) {
			// Errors are logged and swallowed here, so callers never see an exception despite the
			// throws clause.
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mToggleNACheckedForHeader", getApplicationContext(), ex);
		}
	}


	private cSampleAuditPeriod mGetSampleAuditPeriod(Context oContext, UUID oSampleAuditPeriodId) throws Exception {
		if (oSampleAuditPeriodId == null) return null;
		cSampleAuditPeriod oSampleAuditPeriod = cSampleAuditPeriod.Load(oSampleAuditPeriodId, oContext);
		if (oSampleAuditPeriod == null) return null;
		// A negative stored count is treated as 0.
		if (oSampleAuditPeriod.AuditCount < 0) {
			oSampleAuditPeriod.AuditCount = 0;
		}
		// The period is returned only while audits remain. For example, count 3 with target 5
		// returns it, while 5 with 5 returns null.
		if (oSampleAuditPeriod.AuditCount < oSampleAuditPeriod.TargetAuditCount) {
			return oSampleAuditPeriod;
		} else return null;
	}

    private String mGetSelectedQuestionAnswer()  {
        String value = "";
        try {
            cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
            cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
            // Only an ACTIVE result yields its text. Any failure, or an inactive result, gives "".
            if (oQuestionItem.QuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.ACTIVE)
                value = oQuestionItem.QuestionResult.Textanswer;
        } catch (Exception ex) {}
        return value;
    }

    private String mGetSelectedQuestionTitle(){
        try {
            cApplicationData  oAppData = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
            cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
            return (oQuestionItem.getQuestion().Name);
        } catch (Exception ex) {
        }
        return("");
    }

	private void mSetTextualAnswer(String strAnswer) throws Exception {
		cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
		cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
		cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
		cQuestion oQuestion = oQuestionItem.getQuestion();
		cQuestionresult oQuestionResult = oQuestionItem.QuestionResult;
		// A missing or inactive result is replaced with a fresh empty one before the new answer is
		// written.
		if ((oQuestionResult == null) || (oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)) {
			oQuestionResult = oQuestionItem.CreateEmptyResult(this);
		}
		oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
		oQuestionResult.Overriddencreatedon = cServerTime.Now(this);

		switch (oQuestion.Answertype) {
			case SCORE:
			case CONDITIONAlSCORE:
				throw new Exception("mSetTextualAnswer() SCORE not supported for this method");
			case NUMBER:
				try {
					// Values above 100000000000 are rejected and the answer is left unchanged
					if (new BigDecimal(strAnswer).compareTo(new BigDecimal(100000000000L)) == 1) {
						cApplicationData.ShowToast(this, getString(R.string.frmquestionset_number_answer_max_error));
						break;
					} else {
						oQuestionResult.Numberanswer = new BigDecimal(strAnswer);
					}
				} catch (NumberFormatException e) {
					// A NumberFormatException can come from either BigDecimal constructor above.
					// Non-numeric input such as "abc" stores 0 as the number but keeps the raw
					// text in Textanswer.
					oQuestionResult.Numberanswer = new BigDecimal(0);
				}
				oQuestionResult.Textanswer = strAnswer;
				break;
			case LONGTEXT:
			case TEXT:
				oQuestionResult.Textanswer = strAnswer;
				break;
			case DATE:
				// DATE answers must arrive as epoch milliseconds in a string. A non-numeric string
				// throws NumberFormatException out of this method, after the result was already
				// marked ACTIVE.
				Date oParsedAnswer = new Date(Long.parseLong(strAnswer));
				oQuestionResult.Dateanswer = oParsedAnswer;
				break;
			default:
				break;
		}
		oQuestionItem.QuestionResult = oQuestionResult;
		mblnAnswerUpdated = true;
		marrQuestionItemAdapter.notifyDataSetChanged();
		supportInvalidateOptionsMenu();

		// The failure screen check runs before the photo check, and the photo check may open the
		// camera.
		mCheckAndShowFailureScreen();
		mCheckMandatoryPhoto(true);
	}

	private boolean getShowBarcodeScanButton(Context oContext) {
		return cSyncAgentSettings.getShowBarcodeScanButton(oContext.getApplicationContext());
	}

	private boolean mValidateNoteAndPhoto_InBackground() throws Exception {
		cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
		cAuditSessionWrapper oSession = oAppData.getCurrentAuditSession(getApplicationContext());
		// intIndex counts only answered, non-NA, non-heading items. SelectedIndex is therefore a
		// position in that filtered sequence, not an index into Questions. For example, with
		// [heading, answered, unanswered, answered], a failure on the last item sets SelectedIndex
		// to 1.
		int intIndex = -1;

		for (cQuestionItem item : oSession.getSelectedQuestionSetResult().Questions) {
			if (item.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
				continue;
			}
			if (item.IsAnswered() && !item.IsNA()) {
				intIndex++;
				cQuestion question = item.getQuestion();

				String strNote = item.getNote();
				String strPhotoPath = oAppData.getTempPhotoFolderPath() + File.separator + item.getPhotoTempFileName();

				if ((question.Attachnote == cQuestion.eAttachnoteEnumerator.YES) && (TextUtils.isEmpty(strNote))) {
					this.ErrorMessage = "Cannot proceed due to a question missing a note. Question: " + question.Name;

					oSession.getSelectedQuestionSetResult().SelectedIndex = intIndex;

					return false;
				} else if ((question.Attachphoto == cQuestion.eAttachphotoEnumerator.YES) && (!TextUtils.isEmpty(strPhotoPath)) && (!new File(strPhotoPath).exists())) {
					this.ErrorMessage = "Cannot proceed due to a question missing a photo. Question: " + question.Name;

					oSession.getSelectedQuestionSetResult().SelectedIndex = intIndex;

					return false;
				}
			}
		}
		return true;
	}

	protected void mShowKeyboardForAnswer() {
		txtTextualAnswer.requestFocus();
		InputMethodManager oIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		oIMM.showSoftInput(txtTextualAnswer, 0);
	}

	private void hideKeyboard() {
		InputMethodManager oIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		oIMM.hideSoftInputFromWindow(txtTextualAnswer.getWindowToken(), 0);
	}

	private void mShowOperatorInfoAlert(String strOperatorInfoMessage)
	{
		oOperatorInfoAlert = new Dialog(this);
		oOperatorInfoAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		oOperatorInfoAlert.setContentView(R.layout.custom_alert_operatorinfo);
		oOperatorInfoAlert.setCancelable(true);
		oOperatorInfoAlert.setCanceledOnTouchOutside(true);

		final TextView lblMessage = (TextView) oOperatorInfoAlert.findViewById(R.id.customalert_operinfo_message);
		final Button btnOpInfoTitle = (Button) oOperatorInfoAlert.findViewById(R.id.customalert_operinfo_title);
		final Button btnLocInfoTitle = (Button) oOperatorInfoAlert.findViewById(R.id.customalert_locinfo_title);
		final Button btnConfidentialInfoTitle = (Button) oOperatorInfoAlert.findViewById(R.id.customalert_confidentialinfo_title);

		btnLocInfoTitle.setVisibility(View.VISIBLE);

		// Show the confidential tab only when a location has confidential info
		if (mstrConfLocId != null && (!TextUtils.isEmpty(mstrLocConfInfo))) {
			btnConfidentialInfoTitle.setVisibility(View.VISIBLE);
		} else {
			btnConfidentialInfoTitle.setVisibility(View.GONE);
		}

        boolean blnWebServiceVersion_19_2_orAbove = cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(getApplicationContext());

		final cCustomLinkMovementMethod moLinkMovementMethod = new cCustomLinkMovementMethod();
		String[] arrOperatorInfo;

        String strOperatorInfoMessageTidy = strOperatorInfoMessage;
        String strLocInfoTidy = mstrLocInfo;

        if(!TextUtils.isEmpty(strOperatorInfoMessage)){
            // Only the text after the first closing STCRM_INFO tag is shown. A message without the
            // tag is used whole.
            arrOperatorInfo = strOperatorInfoMessage.split("</STCRM_INFO>");
            if(arrOperatorInfo != null){
                if(arrOperatorInfo.length > 1){
                    strOperatorInfoMessageTidy = arrOperatorInfo[1];
                }
            }
        }

        if(strOperatorInfoMessageTidy == null){
            strOperatorInfoMessageTidy = "";
        }

        // Site info is appended only when isWebserviceVersion_19_2_orAbove reports true.
        if (blnWebServiceVersion_19_2_orAbove && (!TextUtils.isEmpty(mstrLocSiteInfo))){
            strOperatorInfoMessageTidy += "\n\n" +  mstrLocSiteInfo;
        }

		if (!TextUtils.isEmpty(strOperatorInfoMessageTidy)) {
			lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(strOperatorInfoMessageTidy));
			lblMessage.setMovementMethod(moLinkMovementMethod);
		}

		final String finalLocInfo = strLocInfoTidy;
		final String finalOpInfo = strOperatorInfoMessageTidy;

		String strConfidentialInfoTidy = "";

		if (mstrConfLocId != null && (!TextUtils.isEmpty(mstrLocConfInfo))){
			if (!TextUtils.isEmpty(mstrLocConfInfo)) {
				XCrypto oCrypto = new XCrypto();
				try {
					// If decryption fails, the tab shows an empty text instead of stopping the
					// dialog.
					strConfidentialInfoTidy =  oCrypto.decrypt(mstrLocConfInfo, true);
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "[xCrypto.decrypt]", this, e);
					strConfidentialInfoTidy = "";
				}
			}
		}

		final String finalConfidentialInfo = strConfidentialInfoTidy;

		btnOpInfoTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (finalOpInfo != null) {
						lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalOpInfo));
						lblMessage.setMovementMethod(moLinkMovementMethod);
					} else {
						lblMessage.setText("No Operator Information Available");
					}

					btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
					btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
					btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mShowOperatorInfoAlert", FrmQuestionSetActivity.this, e);
				}
			}
		});

		btnLocInfoTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (finalLocInfo != null) {
						lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalLocInfo));
						lblMessage.setMovementMethod(moLinkMovementMethod);
					} else {
						lblMessage.setText("No Location Information Available");
					}

					btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
					btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
					btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mShowOperatorInfoAlert", FrmQuestionSetActivity.this, e);
				}
			}
		});

		btnConfidentialInfoTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// finalConfidentialInfo is never null, since it falls back to "". Every tap on
					// this tab therefore saves a new "View" history record.
					if (finalConfidentialInfo != null) {
						lblMessage.setText(moLinkMovementMethod.LinkifyInnovise(finalConfidentialInfo));
						lblMessage.setMovementMethod(moLinkMovementMethod);

						// Record View in Confidential History
						cConfidentialHistory oConfidentialHistory = new cConfidentialHistory();
						oConfidentialHistory.UserId = cApplicationData.sharedApplicationData(getApplicationContext()).getUserId();
						cMobileDeviceItem oMobileDevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
						if (oMobileDevice != null) {
							// MobileDeviceId stays unset when no device record is found.
							oConfidentialHistory.MobileDeviceId = oMobileDevice.getMobiledeviceid();
						}
						oConfidentialHistory.LocationId = mstrConfLocId;
						oConfidentialHistory.Details = "Viewed through Servicetrac mobile app: Question Set Page";
						oConfidentialHistory.Name = "View";
						oConfidentialHistory.Overriddencreatedon = cServerTime.Now(getApplicationContext());
						oConfidentialHistory.Save(getApplicationContext());
					} else {
						lblMessage.setText("No Confidential Information Available");
					}

					btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
					btnLocInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
					btnConfidentialInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "mShowOperatorInfoAlert", FrmQuestionSetActivity.this, e);
				}
			}
		});

		// The operator tab starts highlighted because its text is loaded into lblMessage first.
		btnOpInfoTitle.setPaintFlags(btnOpInfoTitle.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

		oOperatorInfoAlert.show();
	}

	private String mGetLocationNote(UUID UUIDCurrentLocId) {
		Cursor oLocNoteCursor = null;
		String strNote = "";
		// A null id throws here, outside the try, so callers must pass a location id.
		String CurrentLocID = UUIDCurrentLocId.toString();
		try {
			String[] oArrNoteParameters = { CurrentLocID };
			oLocNoteCursor = cDatabaseManager.getInstance().query("query_location_note", null, null, oArrNoteParameters, null,  getApplicationContext());
			if (oLocNoteCursor != null){
				if(oLocNoteCursor.getCount() > 0){
					oLocNoteCursor.moveToFirst();
					if (oLocNoteCursor != null) {
						strNote = oLocNoteCursor.getString(oLocNoteCursor.getColumnIndex("inno_note"));
						if(strNote == null){
							strNote = "";
						}

						if (cSyncAgentSettings.getShowLocationContactInfo(getApplicationContext())) {
							// Contact info is added only when the setting allows it. When the
							// location row has none, mGetConfidentialNote is asked for it instead.
							String contactInfo = oLocNoteCursor.getString(oLocNoteCursor.getColumnIndex("inno_contactinformation")) ;
							if (TextUtils.isEmpty(contactInfo)) {
								contactInfo = mGetConfidentialNote(UUIDCurrentLocId, false, true);
							}
							if (!TextUtils.isEmpty(contactInfo)){
								// The note and contact block are separated by a blank line. With
								// an empty note, the result starts with the blank line.
								strNote = strNote + ("\n\nContact Information:\n" + contactInfo);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (oLocNoteCursor != null) {
				oLocNoteCursor.close();
			}
		}
		return strNote;
	}

}
