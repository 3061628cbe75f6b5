package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayRecyclerViewAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmQuestionSetRecyclerActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener,iQuestionSetAnswerListener,cQuestionItemArrayRecyclerViewAdapter.QuestionItemClick, iQuestionSwipedListener, cTagIssueDialogFragment.iTagIssueListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener, BubbleDialog.ShowListener
{
	private Dialog moCustomAlert;
	private int moCustomAlert_Tag;
	private boolean mblnAnswerUpdated;

	private UUID mstrConfLocId;

	/**
	 * Builds the location note shown to the user. If the setting is on, contact information is
	 * appended. Where the location row has no contact information, it falls back to the nearest
	 * ancestor that has it. Errors are swallowed, so the caller gets whatever text was built
	 * before the failure.
	 */
	private String mGetLocationNote(UUID UUIDCurrentLocId)
	{
		String strNote = "";
		String tstrLocationId = UUIDCurrentLocId.toString();

		Cursor oCursor = null;

		try
		{
			String[] lstrValues = { tstrLocationId };

			oCursor = cDatabaseManager.getInstance().query("query_location_note", null, null, lstrValues, null, getApplicationContext());

			if ((oCursor != null) && (oCursor.getCount() > 0))
			{
				oCursor.moveToFirst();

				int intNoteColumnIndex = oCursor.getColumnIndex("inno_note");
				String tstrNote = oCursor.getString(intNoteColumnIndex);

				if (tstrNote != null) strNote = tstrNote;

				if (cSyncAgentSettings.getShowLocationContactInfo(getApplicationContext()))
				{
					int intContactColumnIndex = oCursor.getColumnIndex("inno_contactinformation");
					String strContactInfo = oCursor.getString(intContactColumnIndex);

					if (TextUtils.isEmpty(strContactInfo)) strContactInfo = mGetConfidentialNote(UUIDCurrentLocId, false, true);

					if (!TextUtils.isEmpty(strContactInfo))
					{
						// The result looks like "note\n\nContact Information:\nvalue". With an
						// empty note, it starts with the blank lines.
						strNote+= "\n\n" + "Contact Information:" + "\n" + strContactInfo;
					}
				}
			}
		}
		catch (Exception oEx)
		{
			;
		}
		finally
		{
			if (oCursor != null) oCursor.close();
		}

		return strNote;
	}

	/**
	 * Looks up the confidential note, the site operator instructions or the contact information
	 * for a location. If the location has no value of its own, the query can take it from one of
	 * its ancestors. Site operator info wins when both flags are set. On servers below 19.1, or on
	 * any error, the result is "".
	 */
	private String mGetConfidentialNote(UUID UUIDCurrentLocId, boolean aGetSiteOperatorInfo, boolean aGetContactInfo)
	{
		boolean blnSupportsNotification = cSyncAgentSettings.isWebserviceVersion_19_1_orAbove(getApplicationContext());
		Cursor oCursor = null;

		String strNote = "";

		UUID UUIDLocationId = null;

		if (blnSupportsNotification)
		{
			String strQueryName = "query_location_conf_note";

			if (aGetSiteOperatorInfo)
			{
				strQueryName = "query_location_site_op_info";
			}
			else if (aGetContactInfo)
			{
				strQueryName = "query_location_contact_info";
			}

			try
			{
				// The location id comes first, followed by the ancestor paths. The named query
				// relies on this parameter order.
				ArrayList<String> lstrValues = new ArrayList<>();

				if (UUIDCurrentLocId != null)
				{
					lstrValues.add(UUIDCurrentLocId.toString());

					ArrayList<String> lParentPaths = null;

					lParentPaths = mGetSiteParentInternalPaths(getApplicationContext(), UUIDCurrentLocId);

					if ((lParentPaths != null) && (lParentPaths.size() > 0)) lstrValues.addAll(lParentPaths);
				}

				String[] lstrParams = lstrValues.toArray(new String[lstrValues.size()]);

				oCursor = cDatabaseManager.getInstance().query(strQueryName, null, null, lstrParams, null, getApplicationContext());

				if ((oCursor != null) && (oCursor.getCount() > 0))
				{
					oCursor.moveToFirst();

					int lintConfLocColumnIndex = oCursor.getColumnIndex("inno_confidential");

					if (aGetSiteOperatorInfo) lintConfLocColumnIndex = oCursor.getColumnIndex("inno_siteoperatorinstructions");
					else if (aGetContactInfo) lintConfLocColumnIndex = oCursor.getColumnIndex("inno_contactinformation");

					int lintConfLocLocIdColumnIndex = oCursor.getColumnIndex("inno_locationid");

					strNote = oCursor.getString(lintConfLocColumnIndex);

					// This is the id of the row that actually held the value, which may be an
					// ancestor rather than the location that was asked about.
					UUIDLocationId = UUID.fromString(oCursor.getString(lintConfLocLocIdColumnIndex));
				}
			}
			catch (Exception oEx)
			{
				;
			}
			finally
			{
				if (oCursor != null) oCursor.close();
			}
		}

		// They are looking for confidential location note, not site operator instructions / contact information, so set the location Id variable
		if ((!aGetSiteOperatorInfo) && (!aGetContactInfo) && (!TextUtils.isEmpty(strNote)) && (UUIDLocationId != null))
		{
			mstrConfLocId = UUIDLocationId;
		}

		return strNote;
	}

	/**
	 * Returns the internal paths of every ancestor, root first, because each one is inserted at
	 * index 0. The location's own path is never included. For a chain Site > Building > Room
	 * started at Room, the result is [Site path, Building path].
	 */
	private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception
	{
		ArrayList<String> listParentPaths = new ArrayList<String>();

		if (oLocationId == null) return listParentPaths;

		cLocation oLocation = cLocation.Load(oLocationId, oContext);

		if (oLocation == null) return listParentPaths;

		// The walk stops at a null parent, at the empty UUID parent that marks the top, or when a
		// parent cannot be loaded.
		while ((oLocation != null) && (oLocation.Parent != null) && (!oLocation.Parent.equals(aDatabaseTable.kEMPTY_UUID)))
		{
			oLocation = cLocation.Load(oLocation.Parent, oContext);

			if (oLocation != null) listParentPaths.add(0, oLocation.Internalpath);
		}

		return listParentPaths;
	}

	private Dialog oOperatorInfoAlert;

	public void btnOpInfoClose_click (View view)
	{
		if (oOperatorInfoAlert != null) oOperatorInfoAlert.cancel();
	}

	View.OnClickListener CustomAlert_DeleteDraftButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			DeleteDraftQsr();
		}
	};

	/**
	 * Configures and shows the shared custom alert for a tag. 101 confirms cancel, 102 confirms
	 * saving an incomplete set, 103 is the mandatory-answers notice, and 104 confirms discarding
	 * the draft. The tag is stored so the button handlers can tell which prompt was answered.
	 */
	private void mShowPopOver(int intTag)
	{
		try
		{
			moCustomAlert_Tag = intTag;
			TextView lTextView = (TextView) moCustomAlert.findViewById(R.id.customalert_message);
			Button lPositiveButton = (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);
			lPositiveButton.setOnClickListener(CustomAlert_PostitiveButton);
			Button lNegativeButton = (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);
			lNegativeButton.setOnClickListener(CustomAlert_NegativeButton);
			Button lDeleteDraftButton = (Button) moCustomAlert.findViewById(R.id.customalert_btnDeleteDraft);
			lDeleteDraftButton.setOnClickListener(CustomAlert_DeleteDraftButton);
			TextView ltxtWarningMessage2 = (TextView) moCustomAlert.findViewById(R.id.customalert_extramessage2);

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oSession =  oApplicationData.getCurrentAuditSession(getApplicationContext());

			boolean lblnIsDraft = oSession.getSelectedQuestionSetResult().Istemp;

			// On a draft, every prompt except 102 and 104 also offers the discard button. 104 is
			// itself the discard confirmation, so it hides both the button and the extra warning.
			if (lblnIsDraft)
			{
				switch (moCustomAlert_Tag)
				{
					case 102:
					case 104:
						break;
					default:
						lDeleteDraftButton.setVisibility(Button.VISIBLE);
						ltxtWarningMessage2.setVisibility(TextView.VISIBLE);
						ltxtWarningMessage2.setText("The discard draft action cannot be undone.");
						break;
				}
			}

			switch (moCustomAlert_Tag)
			{
				case 101:
					lTextView.setText(R.string.qstsetreslt_page_confirmation_cancel);
					lPositiveButton.setText(R.string.yes_label);
					lNegativeButton.setText(R.string.no_label);
					break;
				case 102:
					lTextView.setText(R.string.qstsetreslt_page_confirmations_save_incomplete);
					lPositiveButton.setText(R.string.yes_label);
					lNegativeButton.setText(R.string.no_label);
					break;
				case 103:
					lTextView.setText(R.string.audit_mandatory_dialog);
					lPositiveButton.setText(R.string.customalert_Ok);

					if (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE)
					{
						// 8 is View.GONE. In task update case mode the exit option is removed,
						// leaving only OK.
						lNegativeButton.setVisibility(8);
					}
					else
					{
						lNegativeButton.setText(R.string.frmaudithome_exit);
					}

					break;
				case 104:
					lTextView.setText("The discard draft action cannot be undone. Are you sure you want to continue?");
					lPositiveButton.setText(R.string.yes_label);
					lNegativeButton.setText(R.string.no_label);
					lDeleteDraftButton.setVisibility(Button.GONE);
					ltxtWarningMessage2.setVisibility(TextView.GONE);
					break;
				default:
					// An unknown tag leaves the dialog unshown, although the buttons and the
					// stored tag have already been changed.
					return;
			}
			moCustomAlert.show();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Shows the mandatory toast at most once when any non-heading question is mandatory. Whether
	 * that question is answered is not checked.
	 */
	protected void mShowMandatoryToast() throws Exception
	{
		try
		{
			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oCurrentAuditSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

			if (oCurrentAuditSession != null)
			{
				for (int lintLoopCount = 0; lintLoopCount < oCurrentAuditSession.getSelectedQuestionSetResult().Questions.size(); lintLoopCount++)
				{
					cQuestionItem oQuestionItem = oCurrentAuditSession.getSelectedQuestionSetResult().Questions.get(lintLoopCount);
					cQuestion oQuestion = oQuestionItem.getQuestion();

					if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
					{
						if (oQuestion.Mandatory)
						{
							cApplicationData.ShowToast(this, R.string.qststresult_page_mandatory_answer);
							break;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mShowMandatoryToast", getApplicationContext(), ex);
		}
	}

	private boolean mCanScanQuestionSetBarCode(cAuditSessionWrapper oSession)
	{
		boolean lblnCanScanBarcode = false;
		lblnCanScanBarcode = getShowBarcodeScanButton(getApplicationContext());
		return lblnCanScanBarcode;
	}

	/**
	 * Returns true when at least one non-heading question is answered. With the flag set, it also
	 * requires an answer change in this screen and a result not yet fully saved in the database.
	 * Any exception yields false.
	 */
	private boolean mCanSaveQuestionSet(boolean blnIncludeCheckIfDraftIsNew)
	{
		boolean blnVisible = false;

		try
		{
			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

			if (oSession != null)
			{
				if (oSession.getSelectedQuestionSetResult() != null)
				{
					if (blnIncludeCheckIfDraftIsNew)
					{
						if (!mblnAnswerUpdated) return false;

						boolean lblnCanSaveDraft = checkCanSaveDraft(oSession);

						if (!lblnCanSaveDraft) return false;
					}

					for (int lintLoopCount = 0; lintLoopCount < oSession.getSelectedQuestionSetResult().Questions.size(); lintLoopCount++)
					{
						cQuestionItem oQuestionItem = oSession.getSelectedQuestionSetResult().Questions.get(lintLoopCount);
						cQuestion oQuestion = oQuestionItem.getQuestion();

						if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
						{
							if (oQuestionItem.IsAnswered())
							{
								blnVisible = true;
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mCanSaveQuestionSet()", FrmQuestionSetRecyclerActivity.this, e);
		}
		return blnVisible;
	}

	/**
	 * Access denied is offered only when the setting is on, an inspection item is given, and its
	 * audit type is normal ALS or one of the two task update types. If no session exists yet, it
	 * is allowed. If the selected question set is itself the access denied set, it is refused.
	 */
	private boolean mCanDoAccessDenied(cInspectionItem oInspectionItem)
	{
		boolean lblnCanDo = true;

		try
		{
			if (!cSyncAgentSettings.getEnableAccessDenied(getApplicationContext()))
			{
				return false;
			}

			if (oInspectionItem != null)
			{
				if ((oInspectionItem.getAuditType() != cInspectionItem.eAuditType.NORMAL_ALS) &&
						(oInspectionItem.getAuditType() != cInspectionItem.eAuditType.TASKUPDATE_CASE) &&
						(oInspectionItem.getAuditType() != cInspectionItem.eAuditType.TASKUPDATE_SA_DIRECT))
				{
					lblnCanDo = false;
				}
				else
				{
					Cursor oCursor = null;
					cApplicationData oApplicationData = null;
					cAuditSessionWrapper oSession = null;

					try
					{
						oApplicationData = cApplicationData.sharedApplicationData(this);
						oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

						if (oSession == null)
						{
							lblnCanDo = true;
						}
						else if (oSession.getSelectedQuestionSetResult() == null)
						{
							lblnCanDo = checkCanSaveDraft(oSession);
						}
						else
						{
							{
								oCursor = cDatabaseManager.getInstance().query("query_accessdeniedqs", null, null, null, null, getApplicationContext());

								if (oCursor != null)
								{
									// Only the first row of the access denied query is compared.
									if (oCursor.getCount() > 0)
									{
										oCursor.moveToFirst();
										cAdhocItem oAdhocItem = new cAdhocItem(oCursor);

										if (oAdhocItem.getLocalId().equals(oSession.getSelectedQuestionSetResult().Questionsetresult_questionsetid))
										{
											lblnCanDo = false;
										}
									}
								}
							}

							if(lblnCanDo)
							{
								lblnCanDo = checkCanSaveDraft(oSession);
							}
						}
					}
					catch (Exception oEx)
					{
						cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mCanDoAccessDenied()", FrmQuestionSetRecyclerActivity.this, oEx);
					}
					finally
					{
						if (oCursor != null) oCursor.close();
					}
				}
			}
			else
			{
				lblnCanDo = false;
			}
		}
		catch (Throwable ex)
		{
			throw rethrow$(ex);
		}

		return lblnCanDo;
	}

	/**
	 * True only when the selected result is not yet fully saved in the database. A null session is
	 * replaced by the current one first. If none can be obtained, the result is false.
	 */
	private boolean checkCanSaveDraft(cAuditSessionWrapper oSession)
	{
		boolean lblnCanSaveDraft = false;

		if (oSession == null)
		{
			try
			{
				cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
				oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());
			}
			catch (Exception ex)
			{
			}
		}

		if (oSession != null)
		{
			String lstrQuestionSetResultId = oSession.getSelectedQuestionSetResult().getQuestionsetresultid();
			boolean lblnQuestionSetFullyInDb = oSession.isQsrFullySavedInDb(lstrQuestionSetResultId);

			if(!lblnQuestionSetFullyInDb)
			{
				lblnCanSaveDraft = true;
			}
		}

		return lblnCanSaveDraft;
	}

	private void mSetActionButtonEnabled(MenuItem mnuAction, boolean blnEnabled)
	{
		if (mnuAction != null)
		{
			if (blnEnabled)
			{
				// mutate() gives this icon its own drawable state, so the alpha change does not
				// spread to other users of the same drawable. 255 is fully opaque, and 70 dims the
				// icon while it is disabled.
				mnuAction.getIcon().mutate().setAlpha(255);
				mnuAction.setEnabled(true);
			}
			else
			{
				mnuAction.getIcon().mutate().setAlpha(70);
				mnuAction.setEnabled(false);
			}
		}
	}

	private void mGoToFailureScreen()
	{
		try
		{
			try
			{
				Intent oIntent;
				cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
				cAuditSessionWrapper oAuditSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

				cQuestionItem oSelectedQuestionItem = oAuditSession.getSelectedQuestion();

				// Existing failure results open the list screen (request 101). Otherwise a new
				// failure is started (request 102).
				if (oSelectedQuestionItem.FailureResults != null && oSelectedQuestionItem.FailureResults.size() > 0)
				{
					oIntent = new Intent(this, FrmFailureListActivity.class);
					startActivityForResult(oIntent, 101);
				}
				else
				{
					// The static fields are cleared so that a new failure does not start with
					// values left from an earlier one.
					FrmFailureActivity.SelectedReason = null;
					FrmFailureActivity.LocationInfo = null;
					FrmFailureActivity.SelectedTeam = null;
					FrmFailureActivity.FailureResult = null;

					oIntent = new Intent(this, FrmFailureActivity.class);
					startActivityForResult(oIntent, 102);
				}
			}
			catch (Exception e)
			{
				cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity2", "mGoToFailureScreen()", FrmQuestionSetRecyclerActivity.this,  e);
			}
		}
		finally
		{

		}
	}
}
