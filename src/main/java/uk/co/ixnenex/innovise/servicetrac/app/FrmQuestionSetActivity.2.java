package uk.co.ixnenex.innovise.servicetrac.app;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cQuestionItemArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmQuestionSetActivity extends aFrmNfcActivity implements cDatePickerFragment.iDatePickedListener, iQuestionSetAnswerListener, iQuestionSwipedListener,
                                                                       cTagIssueDialogFragment.iTagIssueListener, cProofOfPresenceDialogFragment.iProofOfPresenceListener,
                                                                       BubbleDialog.ShowListener
{
	private cQuestionItemArrayAdapter marrQuestionItemAdapter;
	public Date qsOpenedOn = null;
    public Date qsNavigatedAwayOn = null;
    private String mstrOperatorInfo;
    private boolean mCanShowOperatorInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            // An intent carrying the data string "answer updated" marks the answers as changed for
            // any request code, before the request-specific handling below.
            if (data != null)
            {
                if (data.getData() != null)
                {
                    if (data.getData().toString().equals("answer updated"))
                    {
                        mblnAnswerUpdated = true;
                    }
                }
            }

            // Request code 102 always clears the static failure selections, whatever the result
            // code, and skips the rest of the handling.
            if (requestCode == 102)
            {
                FrmFailureActivity.SelectedReason = null;
                FrmFailureActivity.LocationInfo = null;
                FrmFailureActivity.SelectedTeam = null;
                FrmFailureActivity.FailureResult = null;
                return;
            }
            else if (resultCode == RESULT_OK)
            {
                if (requestCode == 106)
                {
                    marrQuestionItemAdapter.notifyDataSetChanged();
                }
                else if (requestCode == 107)
                {
                    mblnAnswerUpdated = true;
                    marrQuestionItemAdapter.notifyDataSetChanged();
                }
                else if (requestCode == 100)
                {
                	mCheckMandatoryPhoto(false);
                    marrQuestionItemAdapter.notifyDataSetChanged();
                }
                else if (requestCode == 105)
                {
                    marrQuestionItemAdapter.notifyDataSetChanged();
                    supportInvalidateOptionsMenu();
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                if (requestCode == 1002)
                {
                    // Location is requested again after a cancel only when the web service
                    // supports it and GPS capture is turned on.
                    boolean isHPRequired = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext());
                    if(isHPRequired)
                        requestLocation(310);
                }else if(requestCode == 2001)
                {
                    // Only set when the high priority action was chosen from the menu, so a cancel
                    // from request code 2001 without that step leaves the opening time as it was.
                    if(qsNavigatedAwayOn != null)
                    {
                        // Shift the opening time by the time spent away from the question set
                        long inDiffInSeconds = (cServerTime.Now(getApplicationContext()).getTime() - qsNavigatedAwayOn.getTime()) / 1000;
                        // Moves the opening time forward by the seconds spent away, so time spent
                        // on the high priority screen does not count towards this question set.
                        // For example, away for 90 seconds with qsOpenedOn at 10:00:00 gives
                        // 10:01:30. The difference is narrowed to an int before being added.
                        qsOpenedOn = addSeconds(qsOpenedOn, safeLongToInt(inDiffInSeconds));
                        // Cleared so a later cancelled return from the same request code does not
                        // shift the opening time a second time.
                        qsNavigatedAwayOn = null;
                    }
                }
            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onActivityResult()", this, oEx);
        }
    }

    private boolean mblnAnswerUpdated;

    private boolean mShowQuestionSwipeHintBubble() throws Exception
    {
        cApplicationData oAppData = cApplicationData.sharedApplicationData(this);
        return (oAppData.ShowBubble(this, txtTextualAnswer, R.string.qs_swipe_hint, "qs_swipe_hint", true));
    }

    private EditText txtTextualAnswer;

    private boolean mblnIsSaving;

    @Override
    public void onBackPressed()
    {
        try
        {
            // Back is ignored while a save is in progress so the user cannot leave mid-save.
            if (mblnIsSaving)
            {
                return;
            }
            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = oApplicationData.getCurrentAuditSession(getApplicationContext());
            cInspectionItem oInspectionItem = oSession.getInspectionItem();
            // In task update case mode, pop-over 101 is used only for NORMAL_AP inspection items;
            // a missing item or any other audit type gets 103.
            if (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE)
            {
                if ((oInspectionItem == null) || (oInspectionItem.getAuditType() != cInspectionItem.eAuditType.NORMAL_AP))
                {
                    mShowPopOver(103);
                }
                else
                {
                    mShowPopOver(101);
                }
            }
            else
            {
                mShowPopOver(101);
            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onBackPressed()", this, oEx);
        }
    }

    @Override
    public void onPause()
    {
        // A draft save is attempted on every pause, and only when the set can currently be saved
        // as a draft; failures are logged, not raised.
        super.onPause();
        try
        {
            // The sync listener is removed here so sync events are not delivered while the
            // activity is paused.
            cSyncAdaptor.removeOnSyncEventListener(this);
            boolean bCanSave = mCanSaveQuestionSet(true);
            if (bCanSave)
            {
                mAuditResultsSave_InBackground(true);
            }

        }
        catch (Exception oEx) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onPause Draft Save - FAILED", this, oEx);
        }

    }

    private boolean getShowKeyringsOption()
    {
        // After the first evaluation the cached value is returned without touching the database.
        if(!evalKeyringsOption)
        {
            return showKeyringsOption;
        }
        Cursor oCursor = null;
        try
        {
            cSite oSelectedLocation =  getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedLocation(getApplicationContext());
            ArrayList<String> locations = new ArrayList<String>();
            // The user id is always the first query parameter, followed by the selected location's
            // internal path and then its parents' paths, when there is a location.
            locations.add(getApplicationData().getUserId().toString());
            if (oSelectedLocation != null)
            {
                locations.add(oSelectedLocation.Internalpath);
                ArrayList<String> parentsInternalParts =  mGetSiteParentInternalPaths(getApplicationContext(), oSelectedLocation.getLocationid());
                if(parentsInternalParts != null && parentsInternalParts.size() > 0)
                {
                    locations.addAll(parentsInternalParts);
                }
            }
            String[] params= locations.toArray(new String[locations.size()]);
            oCursor = cDatabaseManager.getInstance().query("query_key_ring_items", null, null, params, null, getApplicationContext());
            // Keyrings are offered only when the query returns more than one row; a single row or
            // no cursor hides the option.
            showKeyringsOption = oCursor != null && oCursor.getCount() > 1;
        }
        catch(Exception ex)
        {
            showKeyringsOption = false;
        }
        finally
        {
            if(oCursor != null)
            {
                // Closed in finally so the cursor is released whether the query succeeded or
                // threw.
                oCursor.close();
            }
        }
        // The result is cached after the first evaluation, including a failed one that set it to
        // false, so the query runs at most once per activity instance.
        evalKeyringsOption = false;
        return showKeyringsOption;
    }

    private boolean showKeyringsOption = false;
    private boolean evalKeyringsOption = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            cApplicationData application = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = application.getCurrentAuditSession(getApplicationContext());

            // The full menu with operator info is used only in task update modes and when operator
            // info may be shown; all other cases get the normal audit menu.
            if (mCanShowOperatorInfo && (oSession.AuditMode == eAuditMode.TASKUPDATE_CASE || oSession.AuditMode == eAuditMode.TASKUPDATE_SA))
            {
                getMenuInflater().inflate(R.menu.frm_questionset, menu);
            }
            else
            {
                getMenuInflater().inflate(R.menu.frm_questionset_normalaudit, menu);
            }

            mSetActionButtonEnabled(menu.findItem(R.id.action_scan), mCanScanQuestionSetBarCode(oSession));
            mSetActionButtonEnabled(menu.findItem(R.id.action_save), mCanSaveQuestionSet(false));
            mSetActionButtonEnabled(menu.findItem(R.id.action_save_draft), mCanSaveQuestionSet(true));
            MenuItem mnuActionDeleteDraft = menu.findItem(R.id.action_delete_draft);
            // The delete draft item is left unchanged when there is no selected result, and is
            // enabled only for a temporary one.
            if(oSession.getSelectedQuestionSetResult() != null)
            {
                mSetActionButtonEnabled(mnuActionDeleteDraft, oSession.getSelectedQuestionSetResult().Istemp);
            }

            MenuItem mnuActionIsMultiResponse = menu.findItem(R.id.action_saveandnew);
            MenuItem mnuActionDecline = menu.findItem(R.id.action_cancel);
            MenuItem mnuActionOperatorInfo = menu.findItem(R.id.action_operatorinfo);
            MenuItem mnuActionOperatorInfoMain = menu.findItem(R.id.action_operatorinfo_main);
            // Only one of the two operator info items is shown, depending on the high priority icon
            if (mnuActionOperatorInfo != null && mnuActionOperatorInfoMain != null)
            {
                mnuActionOperatorInfoMain.setVisible(!ShowHPicon);
                // Exactly one of the two operator info items is visible at a time, and the main
                // one gives way when the high priority icon shows.
                mnuActionOperatorInfo.setVisible(!mnuActionOperatorInfoMain.isVisible());
            }
            // Hidden by default; shown only for SA, ALS and ad hoc audit types when multiple
            // responses are enabled in settings.
            mnuActionIsMultiResponse.setVisible(false);
            mnuActionDecline.setVisible(false);
            cInspectionItem oInspectionItem = oSession.getInspectionItem();
            if (oInspectionItem != null)
            {
                if (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA ||
                        oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ALS ||
                        oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ADHOC)
                {
                    if (cSyncAgentSettings.getMultiQsr(getApplicationContext())) {
                        mnuActionIsMultiResponse.setVisible(true);
                        mnuActionDecline.setVisible(true);
                        mSetActionButtonEnabled(mnuActionIsMultiResponse, mCanSaveQuestionSet(false));
                    }
                }
            }

            // Camera, failure and note start disabled and are enabled below only from the selected
            // question's settings.
            MenuItem mnuActionCamera = menu.findItem(R.id.action_camera);
            mnuActionCamera.setTitle(cApplicationData.CapitalizeWords(getString(R.string.appbar_photo)));
            mSetActionButtonEnabled(mnuActionCamera, false);
            MenuItem mnuActionFailure = menu.findItem(R.id.action_fail);
            mnuActionFailure.setTitle(cApplicationData.CapitalizeWords(getString(R.string.appbar_failure)));
            mSetActionButtonEnabled(mnuActionFailure, false);
            MenuItem mnuActionNote = menu.findItem(R.id.action_note);
            mnuActionNote.setTitle(cApplicationData.CapitalizeWords(getString(R.string.appbar_note)));
            mSetActionButtonEnabled(mnuActionNote, false);

            // The access denied state is not changed while saving, so it keeps whatever it had.
            if (!mblnIsSaving)
            {
                MenuItem mnuActionAccessDenied = menu.findItem(R.id.action_access_denied);

                // Access denied needs a web service at or above the checked version, and is
                // disabled whenever the item is missing.
                if ((mnuActionAccessDenied != null) && (cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext())))
                {
                    if (mCanDoAccessDenied(oInspectionItem))
                    {
                        mSetActionButtonEnabled(mnuActionAccessDenied, true);
                    }
                    else
                    {
                        mSetActionButtonEnabled(mnuActionAccessDenied, false);
                    }
                }
                else
                {
                    mSetActionButtonEnabled(mnuActionAccessDenied, false);
                }
            }

            if (oSession.getSelectedQuestion() != null)
            {
                cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
                cQuestion oQuestion = oQuestionItem.getQuestion();
                cAnswer oAnswer = oQuestionItem.getSelectedAnswer();
                // Heading questions never enable failure, note or photo actions.
                if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
                    if (oAnswer != null)
                    {
                        // Failure is offered only once an answer with a non-empty name is
                        // selected, and only when that answer makes failure required or optional.
                        if (!oAnswer.Name.isEmpty())
                        {
                            if ((oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES)
                                    || (oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.OPTIONAL))
                            {
                                mSetActionButtonEnabled(mnuActionFailure, true);
                            }
                        }
                    }
                    if ((oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.YES)
                            || (oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.OPTIONAL))
                    {
                        mSetActionButtonEnabled(mnuActionNote, true);
                    }
                    if ((oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES)
                            || (oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.OPTIONAL))
                    {
                        mSetActionButtonEnabled(mnuActionCamera, true);
                    }
                }
            }

            MenuItem mnuHp = menu.findItem(R.id.action_hptask);
            mnuHp.setVisible(ShowHPicon);

            MenuItem mnuActionKeysManagement = menu.findItem(R.id.action_keys_management);

            // Keys management needs both a helpdesk key user and more than one keyring result.
            if(this.getApplicationData().getIsHelpdeskKeyUser() && getShowKeyringsOption())
            {
                mnuActionKeysManagement.setVisible(true);
            }
            else
            {
                mnuActionKeysManagement.setVisible(false);
            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onCreateOptionsMenu()", this, oEx);
        }
        // Returns true even after an exception so the menu is still shown, possibly partly set up.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            cApplicationData application = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = application.getCurrentAuditSession(getApplicationContext());

            // Repeats the enable and visibility rules from onCreateOptionsMenu on every refresh,
            // so both methods must change together.
            mSetActionButtonEnabled(menu.findItem(R.id.action_scan), mCanScanQuestionSetBarCode(oSession));
            mSetActionButtonEnabled(menu.findItem(R.id.action_save), mCanSaveQuestionSet(false));
            mSetActionButtonEnabled(menu.findItem(R.id.action_save_draft), mCanSaveQuestionSet(true));
            MenuItem mnuActionDeleteDraft = menu.findItem(R.id.action_delete_draft);
            if(oSession.getSelectedQuestionSetResult() != null)
            {
                mSetActionButtonEnabled(mnuActionDeleteDraft, oSession.getSelectedQuestionSetResult().Istemp);
            }

            MenuItem mnuActionIsMultiResponse = menu.findItem(R.id.action_saveandnew);
            MenuItem mnuActionDecline = menu.findItem(R.id.action_cancel);
            mnuActionIsMultiResponse.setVisible(false);
            mnuActionDecline.setVisible(false);
            cInspectionItem oInspectionItem = oSession.getInspectionItem();
            if (oInspectionItem != null)
            {
                if (oInspectionItem.getAuditType() == cInspectionItem.eAuditType.TASKUPDATE_SA ||
                        oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ALS ||
                        oInspectionItem.getAuditType() == cInspectionItem.eAuditType.NORMAL_ADHOC)
                {
                    if (cSyncAgentSettings.getMultiQsr(getApplicationContext())) {
                        mnuActionIsMultiResponse.setVisible(true);
                        mnuActionDecline.setVisible(true);
                        mSetActionButtonEnabled(mnuActionIsMultiResponse, mCanSaveQuestionSet(false));
                    }
                }
            }

            MenuItem mnuActionCamera = menu.findItem(R.id.action_camera);
            mSetActionButtonEnabled(mnuActionCamera, false);
            MenuItem mnuActionFailure = menu.findItem(R.id.action_fail);
            mSetActionButtonEnabled(mnuActionFailure, false);
            MenuItem mnuActionNote = menu.findItem(R.id.action_note);
            mSetActionButtonEnabled(mnuActionNote, false);

            if (oSession.getSelectedQuestion() != null)
            {
                cQuestionItem oQuestionItem = oSession.getSelectedQuestion();
                cQuestion oQuestion = oQuestionItem.getQuestion();
                cAnswer oAnswer = oQuestionItem.getSelectedAnswer();
                if (oQuestion.Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
                    if (oAnswer != null)
                    {
                        if (!oAnswer.Name.isEmpty())
                        {
                            if ((oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES)
                                    || (oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.OPTIONAL))
                            {
                                mSetActionButtonEnabled(mnuActionFailure, true);
                            }
                        }
                    }
                    if ((oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.YES)
                            || (oQuestion.Attachnote == cQuestion.eAttachnoteEnumerator.OPTIONAL))
                    {
                        mSetActionButtonEnabled(mnuActionNote, true);
                    }
                    if ((oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.YES)
                            || (oQuestion.Attachphoto == cQuestion.eAttachphotoEnumerator.OPTIONAL))
                    {
                        mSetActionButtonEnabled(mnuActionCamera, true);
                    }
                }
            }

            MenuItem mnuHp = menu.findItem(R.id.action_hptask);

            mnuHp.setVisible(ShowHPicon);

            return super.onPrepareOptionsMenu(menu);
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onPrepareOptionsMenu()", this, oEx);
        }
        // False after an exception stops the menu being displayed for this pass.
        return false;
    }

    private boolean mblnSaveAndNew;

    private void mShowTagIssueDialog()
    {
        cTagIssueDialogFragment oDialog = cTagIssueDialogFragment.newInstance();
        oDialog.show(getSupportFragmentManager(), "TagIssueDialog");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // Repeated taps are swallowed so one action does not run twice.
            if (alreadyTapped()) return true;
            cApplicationData application = cApplicationData.sharedApplicationData(this);
            cAuditSessionWrapper oSession = application.getCurrentAuditSession(getApplicationContext());
            // Reset on every selection so only the save and new item leaves it true when the save
            // runs.
            mblnSaveAndNew = false;
            Intent intNext;
            int id = item.getItemId();

            switch (id)
            {
                case R.id.action_operatorinfo:
                case R.id.action_operatorinfo_main:
                    mShowOperatorInfoAlert(mstrOperatorInfo);
                    break;
                case R.id.action_scan:
                    super.startBarcodeScannner();
                    break;
                case R.id.action_delete_draft:
                    mShowPopOver(104);
                    break;
                case R.id.action_save:
                    imgSave_click(null);
                    break;
                case R.id.action_saveandnew:
                    mblnSaveAndNew = true;
                    imgSave_click(null);
                    break;
                case R.id.action_cancel:
                    onBackPressed();
                    break;
                case R.id.action_save_draft:
                    imgSaveDraft_click(null);
                    break;
                case R.id.action_camera:
                    mCameraAction(application, oSession);
                    break;
                case R.id.action_note:
                    if (oSession.getSelectedQuestion() != null)
                    {
                        startActivityForResult(new Intent(this, FrmNoteActivity.class), 104);
                    }
                    break;
                case R.id.action_fail:
                    if (oSession.getSelectedQuestion() != null)
                    {
                        mGoToFailureScreen();
                    }
                    break;
                case R.id.action_access_denied:
                    // Returns to the caller with an extra asking it to record access denied,
                    // instead of saving.
                    intNext = new Intent();
                    intNext.putExtra("query_accessdeniedqs", true);
                    setResult(RESULT_OK, intNext);
                    finish();
                    break;
                case android.R.id.home:
                    onBackPressed();
                    // Returns straight away so the home press is not passed to the superclass
                    // handler as well.
                    return true;
                case R.id.action_keys_management:

                    intNext = new Intent(getApplicationContext(), FrmKeyRingListActivity.class);

                    String locationId = null;

                    try
                    {
                        // Any missing link in this chain leaves the location id null, which is
                        // still passed on as the extra.
                        locationId = oSession.getInspectionItem().getLocation().getLocationid().toString();
                    }
                    catch (Exception e)
                    {
                    }

                    intNext.putExtra(getString(R.string.jobLocationId), locationId);

                    startActivityForResult(intNext, 108);
                    break;
                case R.id.action_hptask:
                    // Recorded before leaving so onActivityResult can take the time away out of
                    // the question set duration when request code 2001 comes back cancelled.
                    qsNavigatedAwayOn = cServerTime.Now(getApplicationContext());
                    gotoHelpdeskHighPriority();
                    break;
            }


        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmQuestionSetActivity", "onOptionsItemSelected()", this, oEx);
        }

        // Handled items still reach the superclass, except home, which returns early.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns a new Date; the argument is left unchanged. Negative seconds move the time
     * backwards.
     */
    public static Date addSeconds(Date date, Integer seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

}
