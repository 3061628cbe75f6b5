/*
 * Binds the question items of the current audit session's selected question set result to list
 * rows, and turns taps on those rows into answer changes. getCount and getView read the shared
 * Questions list through cApplicationData on every call instead of the base adapter's own items,
 * so code that edits that list must call notifyDataSetChanged afterwards. A score answer goes from
 * a ListPopupWindow through UpdateQuestionAnswer into UpdateQuestionResult. A conditional score
 * answer then inserts its go-to questions after the answered row, and
 * RemoveQuestionsFromPreviousConditionalAnswer strips the rows an earlier answer inserted. Heading
 * rows check, bulk-answer, clear or collapse the items up to the next heading, and the caller sets
 * ShowScorePopup and the swipe flags for getView to act on at the selected row.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cConditionalAnswer;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionresult;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAudit;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * The String items of the base ArrayAdapter are never supplied. getCount and getView ignore them
 * and index straight into the session's Questions list, so a row position and a question index are
 * the same number throughout this class.
 */
public class cQuestionItemArrayAdapter extends ArrayAdapter<String>
{
    private static final String TAG = "cQsArrayAdapter";
    /**
     * Each colour string is parsed with Color.parseColor where it is used. BLUE marks the row at
     * SelectedIndex, BLACK every other row, and RED and GREEN colour the mandatory, note and photo
     * markers and the swipe flashes.
     */
    private static final String BLUE = "#262055"; // Current
    private static final String BLACK = "#000000"; // Normal
    private static final String GREEN = "#7CB828"; // Question done
    private static final String RED = "#FF0000"; // Question not done
    private static final String kDEBUG_TAG = "cQuestSetArrAdapter";
    /**
     * Filled by LoadAllQuestions with every question of the question set, in query order, when
     * RemoveQuestionsFromPreviousConditionalAnswer finds it null. It is reused for later calls
     * while it stays non-null, and it is only used to find the question that follows a StopAt
     * question.
     */
    List<cQuestion> lstAllQuestions;
    /**
     * Holds the answer popup that is showing now. mShowPopupMenu dismisses it before opening
     * another, so this adapter has at most one answer list open at a time.
     */
    private ListPopupWindow moPopup;
    /**
     * Label of the extra entry that header popups add last. UpdateQuestionAnswer recognises that
     * entry only by comparing the selected answer's Name with this text.
     */
    private final String ClearAnswersOption = "Clear Answers";
    /**
     * Set from the sync settings in the constructor. When it is false, the heading checkbox marks
     * its section not applicable. When it is true, the checkbox opens a score popup that answers
     * the whole section at once.
     */
    private boolean headerWorkflowAllowed = true;

    /**
     * When true, each bind of the selected SCORE or CONDITIONAlSCORE row opens its answer popup.
     * getView does not clear the flag; UpdateQuestionAnswer and the heading listeners set it back
     * to false.
     */
    public boolean ShowScorePopup = false;
    /**
     * Set by the caller before a refresh. getView flashes the selected score row red for a left
     * swipe or green for a right swipe, runs the matching animation, and clears both flags at once
     * so the animation plays only once.
     */
    public boolean DoLeftSwipeAnimation = false;
    public boolean DoRightSwipeAnimation = false;
    /**
     * In this class the two hint flags are only cleared, which happens after an answer is chosen.
     */
    public boolean ShowLeftSwipeHintAnimation = false;
    public boolean ShowRightSwipeHintAnimation = false;

    //Set the VIEW HOLDER
    private static class ViewHolder
    {
        /**
         * One holder is created and filled when a row is inflated, then stored as the row's tag. A
         * reused row gets the same holder back through getTag, which avoids repeated findViewById
         * calls.
         */
        public TextView lblQuestion;
        public TextView lblDescription;
        public TextView lblAnswer;
        public TextView imgCancel;
        public TextView lblHeading;
        public TextView lblImage;
        public TextView lblSignature;
        public TextView lblScan;
        public RelativeLayout lytHeading;
        public LinearLayout lytQuestionRow;
        public RelativeLayout lytQuestion;
        public RelativeLayout lytAnswer;
        public TextView lblExpand;
        public TextView lblLongAnswer;
        public CheckBox chkHeading;
        public TextView lblMandatory;
        public TextView lblMandPhoto;
        public TextView lblMandNote;
    }

    /**
     * The cancel (x) view tapped most recently. The confirm dialog's positive button reads this
     * view's tag only when it is pressed, so a later tap on another cancel view changes which row
     * gets cleared.
     */
    private TextView mImgCurrentCancel;

    //Listener
    private iQuestionSetAnswerListener moQuestionSetAnswerListener;

    //Click listener added to heading to check/uncheck all questions under it
    public CompoundButton.OnCheckedChangeListener HeadingCheckChangedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            try
            {
                // getView sets the row position as the checkbox's tag. Here it is parsed back and
                // used as the heading's index in Questions.
                int headerTag = Integer.parseInt(buttonView.getTag().toString());
                // N/A mode marks the heading and every item up to the next heading as not
                // applicable, or reverses that when unchecked. The popup and swipe flags are
                // cleared so that the refresh neither reopens a popup nor replays an animation,
                // and the listener is then told of the change.
                if (!headerWorkflowAllowed)
                {
                    mToggleNACheckedForHeader(headerTag, isChecked, getContext());
                    ShowScorePopup = false;
                    DoLeftSwipeAnimation = false;
                    DoRightSwipeAnimation = false;
                    notifyDataSetChanged();
                    mNotifyListener();
                }
                else
                {
                    // Bulk-answer mode changes nothing directly. It offers the answers of the
                    // section's first SCORE question in a popup, and UpdateQuestionAnswer later
                    // applies the choice to every SCORE item in the section.
                    cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getContext());
                    cAudit oCurrentQS = oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult();
                    cQuestionItem oQuestionItem = oCurrentQS.Questions.get(headerTag);
                    if (oQuestionItem != null)
                    {
                        // A tag that points at an item that is not a heading is ignored.
                        if (oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
                            return;

                        // Fetch next score question answer and show with pop-up
                        cQuestionItem oNextQuestion;
                        ArrayList<cAnswer> arrAnswerList = null;
                        // The scan stops at the next HEADING or CONDITIONAlSCORE. For example,
                        // with the heading at 3, a TEXT item at 4 and a SCORE item at 5, the
                        // answers of item 5 are offered; if item 4 were a CONDITIONAlSCORE, no
                        // popup would open.
                        for (int index = headerTag + 1; index < oCurrentQS.Questions.size(); index++)
                        {
                            oNextQuestion = oCurrentQS.Questions.get(index);
                            if (oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING ||
                                    oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)
                                break;
                            if (oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE)
                            {
                                arrAnswerList = oNextQuestion.getAnswerList();
                                break;
                            }
                        }
                        // A section with no SCORE item before the stop opens no popup. The
                        // checkbox keeps the user's toggle until the next bind restores it from
                        // isChecked.
                        if (arrAnswerList != null)
                        {
                            // Passing true makes the popup drop failure-required answers and add
                            // the Clear Answers entry. With a question height of 0, seven or more
                            // answers get the 500 pixel maximum height, because an actual height
                            // of 0 counts as unset.
                            mShowPopupMenu(buttonView, headerTag, arrAnswerList, true, 0, 0);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Errors are logged and swallowed, for example a tag that is not numeric or a
                // missing session, so a tap can never crash the list.
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG,  "onCheckedChanged", getContext(), ex);
            }
        }
    };

    //Expand or collapse question details on Heading click
    public View.OnClickListener HeadingTitleClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // The heading's label carries the row position as its tag, set in getView.
                int headerTag = Integer.parseInt(v.getTag().toString());
                // Collapses or expands the section. The flags are cleared so the redraw does not
                // open a popup or animate. Unlike the checkbox in N/A mode, this listener does not
                // notify the answer listener.
                mToggleHiddenQuestionsForHeader(headerTag, getContext());
                ShowScorePopup = false;
                DoLeftSwipeAnimation = false;
                DoRightSwipeAnimation = false;
                notifyDataSetChanged();
            }
            catch(Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG,  "HeadingTitleClickListener", getContext(), ex);
            }
        }
    };

    //click listener added to Cancel (x) next to answer to clear answer
    public View.OnClickListener CancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // The view is kept so that the dialog's positive button can read its position tag
                // later.
                mImgCurrentCancel = (TextView) v;
                // False selects the single-question message and the clear-one-item path, so the
                // header position of 0 is not used.
                mShowPopOver(false, 0);
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "CancelClickListener", getContext(), ex);
            }
        }
    };

    public View.OnClickListener ImageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                cApplicationData oApplicationData = null;
                // Image, signature and scan taps only select the tapped question and notify the
                // listener. The list is not refreshed here, so acting on the selection is left to
                // the listener.
                oApplicationData = cApplicationData.sharedApplicationData(getContext());
                TextView oImageTextView = (TextView) v;
                int position = Integer.parseInt(oImageTextView.getTag().toString());
                oApplicationData.getCurrentAuditSession(getContext()).setSelectedQuestion(position);
                mNotifyListener();
            }
            catch(Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG,  "ImageClickListener", getContext(), ex);
            }
        }
    };


    public View.OnClickListener SignatureClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                cApplicationData oApplicationData = null;
                oApplicationData = cApplicationData.sharedApplicationData(getContext());

                TextView oImageTextView = (TextView) v;
                // The tag is the row position, refreshed on every bind in getView.
                int intCurrentIndex = Integer.parseInt(oImageTextView.getTag().toString());

                oApplicationData.getCurrentAuditSession(getContext()).setSelectedQuestion(intCurrentIndex);
                mNotifyListener();
            }
            catch(Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG,  "SignatureClickListener", getContext(), ex);
            }
        }
    };

    public View.OnClickListener ScanClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                cApplicationData oApplicationData = null;
                oApplicationData = cApplicationData.sharedApplicationData(getContext());

                TextView oScanTextView = (TextView) v;
                // Same path as the image and signature taps: the position from the tag becomes the
                // session's selected question.
                int intCurrentIndex = Integer.parseInt(oScanTextView.getTag().toString());

                oApplicationData.getCurrentAuditSession(getContext()).setSelectedQuestion(intCurrentIndex);
                mNotifyListener();
            }
            catch(Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG,  "ScanClickListener", getContext(), ex);
            }
        }
    };

    public cQuestionItemArrayAdapter(Activity context, iQuestionSetAnswerListener oListener)
    {
        // The layout is passed only to satisfy the base constructor. getView inflates its own rows
        // and never calls the base implementation.
        super(context, R.layout.list_questionset);
        moQuestionSetAnswerListener = oListener;
        // The header workflow setting is read once, when the adapter is built. A change to the
        // setting takes effect only for an adapter created after it.
        boolean allowHeaderResponseControl = cSyncAgentSettings.getAllowHeaderWorkflow(getContext());
        if(!allowHeaderResponseControl)
            headerWorkflowAllowed = false;
    }

    @Override
    public int getCount() {
        // The count is the size of the session's selected Questions list. It is 0 when the
        // session, the selected result or the list is null, and also when any lookup throws.
        int intCount = 0;
        try {
            cApplicationData applicationData = cApplicationData.sharedApplicationData(getContext());
            if (applicationData.getCurrentAuditSession(getContext()) != null && applicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult() != null
                    && applicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().Questions != null)
                intCount = applicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().Questions.size();
            return intCount;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getCount", getContext(),e);
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh holder is made on each call. It is replaced by the row's stored holder when a
        // laid-out convertView is reused.
        View rowView = null;
        ViewHolder viewHolder = new ViewHolder();

        try
        {
            //Get the Question.
            Typeface tfRaleway = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_path));
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getContext());
            // Positions run from 0 to getCount() minus 1 and index straight into Questions, so the
            // list must not change between getCount and getView without a notifyDataSetChanged.
            cQuestionItem oQuestionItem = oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().Questions.get(position);

            // Items hidden under a collapsed heading get a newly inflated blank layout without a
            // holder, returned before any binding happens.
            if(oQuestionItem.IsHidden())
            {
                rowView = inflater.inflate(R.layout.blank_layout, parent, false);
                return rowView;
            }
            else if(convertView != null && convertView.getHeight() != 0)
            {
                // Only reuse a view that has been laid out
                rowView = convertView;
            }
            // A new row is inflated, its children are looked up, and its click listeners are
            // attached once. The holder is then stored as the row's tag so that reuse can skip
            // this work.
            if (rowView == null)
            {
                if (inflater != null)
                {
                    rowView = inflater.inflate(R.layout.list_questionset, parent, false);
                    if (rowView != null)
                    {
                        viewHolder.lblQuestion = (TextView) rowView.findViewById(R.id.questionset_list_lblQuestion);
                        viewHolder.lblDescription = (TextView) rowView.findViewById(R.id.questionset_list_lblDescription);
                        viewHolder.lblAnswer = (TextView) rowView.findViewById(R.id.questionset_list_lblAnswer);
                        viewHolder.lblImage = (TextView) rowView.findViewById(R.id.questionset_list_image_question);
                        viewHolder.lblSignature = (TextView) rowView.findViewById(R.id.questionset_list_signature_question);
                        viewHolder.lblScan = (TextView) rowView.findViewById(R.id.questionset_list_scan_question);
                        viewHolder.lblLongAnswer = (TextView) rowView.findViewById(R.id.questionset_list_lblLongAnswer);
                        viewHolder.lblMandatory = (TextView) rowView.findViewById(R.id.questionset_list_lblMandatoryField);
                        viewHolder.imgCancel = (TextView) rowView.findViewById(R.id.questionset_list_cancel);
                        viewHolder.lytHeading = (RelativeLayout) rowView.findViewById(R.id.questionset_list_lytheading);
                        viewHolder.lblHeading = (TextView) rowView.findViewById(R.id.questionset_list_lblheading);
                        viewHolder.chkHeading = (CheckBox) rowView.findViewById(R.id.questionset_list_chkheading);
                        viewHolder.lytQuestion = (RelativeLayout) rowView.findViewById(R.id.questionset_list_lytQuestion);
                        viewHolder.lytAnswer = (RelativeLayout) rowView.findViewById(R.id.questionset_list_lytAnswer);
                        viewHolder.lytQuestionRow = (LinearLayout) rowView.findViewById(R.id.questionset_list_lytQuestionAnswer);
                        viewHolder.lblExpand = (TextView) rowView.findViewById(R.id.questionset_list_lblExpand);
                        viewHolder.lblMandPhoto = (TextView) rowView.findViewById(R.id.questionset_list_lblMandatoryPhoto);
                        viewHolder.lblMandNote = (TextView) rowView.findViewById(R.id.questionset_list_lblMandatoryNote);

                        viewHolder.imgCancel.setOnClickListener(CancelClickListener);
                        viewHolder.lblImage.setOnClickListener(ImageClickListener);
                        viewHolder.lblSignature.setOnClickListener(SignatureClickListener);
                        viewHolder.lblScan.setOnClickListener(ScanClickListener);
                        viewHolder.chkHeading.setOnCheckedChangeListener(HeadingCheckChangedListener);
                        viewHolder.lblHeading.setOnClickListener(HeadingTitleClickedListener);
                        rowView.setTag(viewHolder);
                    }
                }
            } else
            {
                // A reused row carries the holder that was stored when it was first inflated.
                viewHolder = (ViewHolder) rowView.getTag();
            }

            boolean isMandatory = oQuestionItem.getQuestion().Mandatory;
            // These two may be turned off further down for an answer marked not applicable, which
            // hides the note and photo markers on that row.
            boolean enablePhoto = oQuestionItem.getQuestion().Attachphoto == cQuestion.eAttachphotoEnumerator.YES;
            boolean enableNote = oQuestionItem.getQuestion().Attachnote == cQuestion.eAttachnoteEnumerator.YES;

            String strAnswerText = null;
            // Tags are set again on every bind because rows are recycled across positions, and
            // every click listener parses them to find its question.
            viewHolder.imgCancel.setTag(position);
            viewHolder.lblImage.setTag(position);
            viewHolder.lblSignature.setTag(position);
            viewHolder.lblScan.setTag(position);
            viewHolder.lblHeading.setTag(position);
            // Visibilities go back to the plain question row before the type-specific branches
            // run, so a recycled heading row or image row does not keep its old layout.
            viewHolder.lytHeading.setVisibility(View.GONE);
            viewHolder.lblExpand.setVisibility(View.GONE);
            viewHolder.lytQuestion.setVisibility(View.VISIBLE);
            viewHolder.lytAnswer.setVisibility(View.VISIBLE);
            viewHolder.lblImage.setVisibility(View.GONE);
            viewHolder.lblSignature.setVisibility(View.GONE);
            viewHolder.lblScan.setVisibility(View.GONE);


            // Only the NORMAL, TASKUPDATE_SA and TASKUPDATE_CASE modes bind text and colours. Any
            // other mode returns the row with just the tags and default visibilities set above.
            if(oApplicationData.getCurrentAuditSession(getContext()).AuditMode == eAuditMode.NORMAL ||
                    oApplicationData.getCurrentAuditSession(getContext()).AuditMode == eAuditMode.TASKUPDATE_SA ||
                    oApplicationData.getCurrentAuditSession(getContext()).AuditMode == eAuditMode.TASKUPDATE_CASE)
            {
                // Unanswered headings are drawn in full and returned here. Other unanswered items
                // hide the cancel view and colour the mandatory marker RED before the common code
                // below.
                if(!oQuestionItem.IsAnswered())
                {
                    if(oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    {
                        // The heading name is upper-cased and underlined over its full length.
                        // String.valueOf turns a null name into "null", which then shows as NULL.
                        final String heading ="" + String.valueOf(oQuestionItem.getQuestion().Name).toUpperCase();
                        SpannableString spanString= new SpannableString(heading);
                        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                        viewHolder.imgCancel.setVisibility(View.INVISIBLE);
                        viewHolder.lblHeading.setText(spanString);
                        viewHolder.chkHeading.setTag(position);
                        // The listener is removed before setChecked so that restoring isChecked on
                        // a bind does not fire HeadingCheckChangedListener, which would toggle N/A
                        // or open a popup. It is attached again further down.
                        viewHolder.chkHeading.setOnCheckedChangeListener(null);
                        viewHolder.chkHeading.setChecked(oQuestionItem.isChecked);
                        // The checkbox shows an icon string that matches its state, drawn in the
                        // asset typeface set just below.
                        if(viewHolder.chkHeading.isChecked())
                            viewHolder.chkHeading.setText(R.string.icon_checkbox_checked);
                        else
                            viewHolder.chkHeading.setText(R.string.icon_checkbox_unchecked);

                        // The expand label's glyph depends on IsCollapsed and is drawn in the
                        // asset typeface.
                        if(oQuestionItem.IsCollapsed())
                            viewHolder.lblExpand.setText("\uE3B1");
                        else
                            viewHolder.lblExpand.setText("\uE3B2");

                        viewHolder.chkHeading.setTypeface(tfRaleway);
                        viewHolder.lblExpand.setTypeface(tfRaleway);

                        viewHolder.chkHeading.setOnCheckedChangeListener(HeadingCheckChangedListener);
                        viewHolder.lblHeading.setOnClickListener(HeadingTitleClickedListener);

                        // Only the heading layout and the expand label are shown. Returning here
                        // skips the mandatory, note, photo and selection colouring that applies to
                        // question rows.
                        viewHolder.lytHeading.setVisibility(View.VISIBLE);
                        viewHolder.lblExpand.setVisibility(View.VISIBLE);
                        viewHolder.lytQuestion.setVisibility(View.GONE);
                        viewHolder.lytAnswer.setVisibility(View.GONE);
                        viewHolder.lblLongAnswer.setVisibility(View.GONE);
                        return rowView;
                    }
                    viewHolder.imgCancel.setVisibility(View.INVISIBLE);
                    viewHolder.lblMandatory.setTextColor(Color.parseColor(RED));
                } else
                {
                    // Answered items build strAnswerText according to their answer type. An
                    // unknown type throws, the outer catch logs it, and the row is returned as far
                    // as it was bound.
                    switch (oQuestionItem.getQuestion().Answertype)
                    {
                        case TEXT:
                        case LONGTEXT:
                            if(oQuestionItem.QuestionResult != null)
                            {
                                // Text answers are only collected here; the TEXT and LONGTEXT
                                // branch below shows them in lblLongAnswer, cut to 80 characters.
                                strAnswerText = oQuestionItem.QuestionResult.Textanswer;
                            }
                            break;
                        case SCORE:
                        case CONDITIONAlSCORE:
                            if (oQuestionItem.getSelectedAnswer() != null)
                            {
                                cAnswer oAnswer = oQuestionItem.getSelectedAnswer();
                                // An answer whose Value is -1 is treated as not applicable. The
                                // note and photo markers are hidden for it, and
                                // UpdateQuestionResult scores it as 0 out of 0.
                                boolean isNA = oAnswer.Value == -1;
                                strAnswerText = oAnswer.Name;
                                if (enableNote)
                                    enableNote = !isNA;
                                if (enablePhoto)
                                    enablePhoto = !isNA;
                                break;
                            }
                            break;
                        case NUMBER:
                            if(oQuestionItem.QuestionResult != null)
                            {
                                // Textanswer is preferred. Numberanswer is shown through
                                // String.valueOf only when Textanswer is null or empty.
                                if (TextUtils.isEmpty(oQuestionItem.QuestionResult.Textanswer))
                                    strAnswerText = String.valueOf(oQuestionItem.QuestionResult.Numberanswer);
                                else
                                    strAnswerText = oQuestionItem.QuestionResult.Textanswer;
                            }
                            break;
                        case DATE:
                            // The date uses the device's locale date format. With no result or no
                            // date, the answer text stays null.
                            if(oQuestionItem.QuestionResult != null && oQuestionItem.QuestionResult.Dateanswer != null)
                                strAnswerText = DateFormat.getDateFormat(getContext()).format(oQuestionItem.QuestionResult.Dateanswer);
                            break;
                        case SCAN:
                            // A scanned value is shown as answer text, and an unscanned item shows
                            // the grey scan icon instead. The check after the switch repeats this
                            // and also requires IsAnswered.
                            if (oQuestionItem.QuestionResult != null)
                            {
                                strAnswerText = oQuestionItem.QuestionResult.Textanswer;
                                viewHolder.lblScan.setVisibility(View.GONE);
                                viewHolder.lblAnswer.setVisibility(View.VISIBLE);
                            } else
                            {
                                viewHolder.lblScan.setTextColor(ContextCompat.getColor(getContext(), R.color.medium_gray));
                                viewHolder.lblScan.setVisibility(View.VISIBLE);
                                viewHolder.lblAnswer.setVisibility(View.GONE);
                            }
                            viewHolder.lblLongAnswer.setVisibility(View.GONE);
                            break;
                        case HEADING:
                            // An answered heading with a result is drawn like an unanswered one,
                            // but without the underline, the checkbox icon text and the typeface.
                            // With no QuestionResult it falls through and is drawn as an ordinary
                            // question row.
                            if (oQuestionItem.QuestionResult != null)
                            {
                                String headingText = "" + String.valueOf(oQuestionItem.getQuestion().Name).toUpperCase();
                                viewHolder.lblHeading.setText(headingText);
                                viewHolder.chkHeading.setTag(position);
                                if (oQuestionItem.IsCollapsed())
                                    viewHolder.lblExpand.setText("\uE3B1");
                                else
                                    viewHolder.lblExpand.setText("\uE3B2");
                                // The listener is detached around setChecked for the same reason
                                // as in the unanswered heading branch.
                                viewHolder.chkHeading.setOnCheckedChangeListener(null);
                                viewHolder.chkHeading.setChecked(oQuestionItem.isChecked);
                                viewHolder.chkHeading.setOnCheckedChangeListener(HeadingCheckChangedListener);
                                viewHolder.lblHeading.setOnClickListener(HeadingTitleClickedListener);
                                viewHolder.lytHeading.setVisibility(View.VISIBLE);
                                viewHolder.lblExpand.setVisibility(View.VISIBLE);
                                viewHolder.lytQuestion.setVisibility(View.GONE);
                                viewHolder.lytAnswer.setVisibility(View.GONE);
                                viewHolder.lblLongAnswer.setVisibility(View.GONE);
                                return rowView;
                            }
                            break;
                        case IMAGE:
                            // The image icon is blue once a Textanswer is stored and grey before
                            // that. The block after the switch sets this colour again from
                            // IsAnswered.
                            if(oQuestionItem.QuestionResult != null && oQuestionItem.QuestionResult.Textanswer != null)
                                viewHolder.lblImage.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_text));
                            else
                                viewHolder.lblImage.setTextColor(ContextCompat.getColor(getContext(), R.color.medium_gray));
                            viewHolder.lblImage.setVisibility(View.VISIBLE);
                            viewHolder.lblAnswer.setVisibility(View.GONE);
                            viewHolder.lblLongAnswer.setVisibility(View.GONE);
                            break;
                        case SIGNATURE:
                            if(oQuestionItem.QuestionResult != null && oQuestionItem.QuestionResult.Textanswer != null)
                                viewHolder.lblSignature.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_text));
                            else
                                viewHolder.lblSignature.setTextColor(ContextCompat.getColor(getContext(), R.color.medium_gray));
                            viewHolder.lblSignature.setVisibility(View.VISIBLE);
                            viewHolder.lblAnswer.setVisibility(View.GONE);
                            viewHolder.lblLongAnswer.setVisibility(View.GONE);
                            break;
                        default:
                            // The throw ends binding for this row; the outer catch logs it and the
                            // partly bound row is returned.
                            throw new UnsupportedOperationException("Answertype is not valid");
                    }

                    // Answered rows show the cancel (x) so that CancelClickListener can clear the
                    // answer, and the mandatory marker turns GREEN.
                    viewHolder.imgCancel.setTypeface(tfRaleway);
                    viewHolder.imgCancel.setVisibility(View.VISIBLE);
                    viewHolder.lblMandatory.setTextColor(Color.parseColor(GREEN));
                }
            }
            else
            {
                // Other audit modes leave the rest of the row as it is
                return rowView;
            }
            // From here on only non-heading rows are bound, in the three audit modes listed above.
            viewHolder.lblMandPhoto.setTypeface(tfRaleway);
            viewHolder.lblMandNote.setTypeface(tfRaleway);

            // INVISIBLE keeps the mandatory marker's space in the row, while the note and photo
            // markers use GONE and give their space back.
            viewHolder.lblMandatory.setVisibility(isMandatory ? View.VISIBLE : View.INVISIBLE);
            viewHolder.lblMandNote.setVisibility(enableNote ? View.VISIBLE : View.GONE);
            viewHolder.lblMandPhoto.setVisibility(enablePhoto ? View.VISIBLE : View.GONE);
            // The note marker is green once a non-empty note exists and red otherwise. The photo
            // marker follows getPhotoTaken in the same way.
            if(oQuestionItem.getNote() != null && !TextUtils.isEmpty(oQuestionItem.getNote()))
            {
                viewHolder.lblMandNote.setTextColor(Color.parseColor(GREEN));
            } else
            {
                viewHolder.lblMandNote.setTextColor(Color.parseColor(RED));
            }
            if(oQuestionItem.getPhotoTaken())
            {
                viewHolder.lblMandPhoto.setTextColor(Color.parseColor(GREEN));
            } else
            {
                viewHolder.lblMandPhoto.setTextColor(Color.parseColor(RED));
            }
            // The marker's height is 0 so that its layout weight sets its share of the parent
            // LinearLayout. It gets weight 2 when it is the only marker and weight 1 when a note
            // or photo marker shares the space.
            if (!enableNote && !enablePhoto && isMandatory)
                viewHolder.lblMandatory.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 2));
            else
                viewHolder.lblMandatory.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
            viewHolder.lblQuestion.setText(oQuestionItem.getQuestion().Name);

            // Text answers go to lblLongAnswer and lblAnswer is blanked. For example, a
            // 120-character answer shows its first 80 characters, and an empty answer hides the
            // label.
            if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.LONGTEXT || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.TEXT)
            {
                viewHolder.lblAnswer.setText("");

                if (!TextUtils.isEmpty(strAnswerText))
                {
                    if (strAnswerText != null && strAnswerText.length() > 80)
                    {
                        viewHolder.lblLongAnswer.setText(strAnswerText.substring(0, 80));
                    } else
                        viewHolder.lblLongAnswer.setText(strAnswerText);
                    viewHolder.lblLongAnswer.setVisibility(View.VISIBLE);
                } else
                {
                    viewHolder.lblLongAnswer.setText("");
                    viewHolder.lblLongAnswer.setVisibility(View.GONE);
                }
            } else
            {
                // This second pass for IMAGE, SIGNATURE and SCAN requires both a result and
                // IsAnswered, and it overrides the colours set in the switch. It also sets the
                // icon typeface, which the switch does not.
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.IMAGE)
                {
                    if(oQuestionItem.QuestionResult != null && oQuestionItem.IsAnswered())
                        viewHolder.lblImage.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_text));
                    else
                        viewHolder.lblImage.setTextColor(ContextCompat.getColor(getContext(), R.color.medium_gray));
                    viewHolder.lblImage.setTypeface(tfRaleway);
                    viewHolder.lblImage.setVisibility(View.VISIBLE);
                    viewHolder.lblAnswer.setVisibility(View.GONE);
                    viewHolder.lblLongAnswer.setVisibility(View.GONE);
                } else if(oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE)
                {
                    if(oQuestionItem.QuestionResult != null && oQuestionItem.IsAnswered())
                        viewHolder.lblSignature.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_text));
                    else
                        viewHolder.lblSignature.setTextColor(ContextCompat.getColor(getContext(), R.color.medium_gray));
                    viewHolder.lblSignature.setTypeface(tfRaleway);
                    viewHolder.lblSignature.setVisibility(View.VISIBLE);
                    viewHolder.lblAnswer.setVisibility(View.GONE);
                    viewHolder.lblLongAnswer.setVisibility(View.GONE);
                } else if(oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCAN)
                {
                    if (oQuestionItem.QuestionResult != null && oQuestionItem.IsAnswered())
                    {
                        // A scanned value is shown in the default typeface in place of the scan
                        // icon.
                        viewHolder.lblScan.setTypeface(null);
                        viewHolder.lblAnswer.setText(strAnswerText);
                        viewHolder.lblScan.setVisibility(View.GONE);
                        viewHolder.lblAnswer.setVisibility(View.VISIBLE);
                    } else
                    {
                        viewHolder.lblScan.setTextColor(ContextCompat.getColor(getContext(), R.color.medium_gray));
                        viewHolder.lblScan.setTypeface(tfRaleway);
                        viewHolder.lblScan.setVisibility(View.VISIBLE);
                        viewHolder.lblAnswer.setVisibility(View.GONE);
                    }
                    viewHolder.lblLongAnswer.setVisibility(View.GONE);
                }
                else
                {
                    // All other types, including SCORE, NUMBER, DATE and unanswered items, show
                    // strAnswerText in lblAnswer. A null text leaves the label empty.
                    viewHolder.lblAnswer.setText(strAnswerText);
                    viewHolder.lblAnswer.setVisibility(View.VISIBLE);
                    viewHolder.lblLongAnswer.setText("");
                    viewHolder.lblLongAnswer.setVisibility(View.GONE);
                }
            }

            // Highlight the selected question
            if (position == oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().SelectedIndex)
            {
                // The selected row is drawn bold and BLUE. Its Longname is shown as a description
                // only when it is not empty.
                viewHolder.lblQuestion.setTextColor(Color.parseColor(BLUE));
                viewHolder.lblQuestion.setTypeface(null, Typeface.BOLD);

                if (!TextUtils.isEmpty(oQuestionItem.getQuestion().Longname))
                {
                    viewHolder.lblDescription.setTextColor(Color.parseColor(BLUE));
                    viewHolder.lblDescription.setText(oQuestionItem.getQuestion().Longname);
                    viewHolder.lblDescription.setVisibility(View.VISIBLE);
                }
                viewHolder.lblAnswer.setTypeface(null, Typeface.BOLD);

                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE ||
                        oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)
                {
                    // Every bind of this row opens the popup while the flag stays true. Because
                    // mShowPopupMenu dismisses the previous popup first, repeated binds replace
                    // the popup instead of stacking them.
                    if (ShowScorePopup)
                    {
                        // Show pop over
                        int questionHeight  = viewHolder.lblQuestion.getHeight();
                        int descriptionChars = viewHolder.lblDescription.length();
                        mShowPopupMenu(rowView, position, oQuestionItem.getAnswerList(), false, questionHeight, descriptionChars);
                    }
                    else if (DoLeftSwipeAnimation || DoRightSwipeAnimation)
                    {
                        // A left swipe flashes the question and description red and a right swipe
                        // flashes them green. The matching animation runs on the whole row, and
                        // its end listener restores BLUE.
                        if (DoLeftSwipeAnimation)
                        {
                            viewHolder.lblQuestion.setTextColor(Color.parseColor(RED));
                            viewHolder.lblDescription.setTextColor(Color.parseColor(RED));
                        }
                        else
                        {
                            viewHolder.lblQuestion.setTextColor(Color.parseColor(GREEN));
                            viewHolder.lblDescription.setTextColor(Color.parseColor(GREEN));
                        }

                        // load the animation
                        Animation animation = AnimationUtils.loadAnimation(getContext(), DoLeftSwipeAnimation ? R.anim.left_swipe : R.anim.right_swipe);

                        // The holder is copied into a final local so that the animation listener
                        // can reach it when the animation ends.
                        final ViewHolder animationHolder = viewHolder;

                        // set animation listener
                        animation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                animationHolder.lblQuestion.setTextColor(Color.parseColor(BLUE));
                                animationHolder.lblDescription.setTextColor(Color.parseColor(BLUE));
                            }
                        });

                        // start the animation
                        rowView.startAnimation(animation);
                        // Clearing the flags here makes later binds of this row skip the animation
                        // until the caller sets a flag again.
                        DoLeftSwipeAnimation = false;
                        DoRightSwipeAnimation = false;
                    }
                }
            } else
            {
                // Unselected rows go back to black, normal-weight text with no description. A
                // recycled row that was selected before is reset this way.
                viewHolder.lblQuestion.setTextColor(Color.parseColor(BLACK));
                viewHolder.lblQuestion.setTypeface(null, Typeface.NORMAL);
                viewHolder.lblDescription.setVisibility(View.GONE);
                viewHolder.lblAnswer.setTypeface(null, Typeface.NORMAL);
            }

        } catch (Exception e)
        {
            // Any error while binding is logged, and the row built so far is still returned.
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", getContext(),e);
        }
        // If no row was made, because of an early error or a null inflater, a blank layout is
        // returned so that the list never receives null.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.blank_layout, parent, false);
        }
        return rowView;
    }

    private void mShowPopOver(final boolean isFromHeader, final int headerPosition)
    {
        try {
            // A new title-less dialog is built on each call, and it can be dismissed with back or
            // a touch outside. The negative button only closes it.
            final Dialog oCustomAlert = new Dialog(this.getContext());
            oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            oCustomAlert.setContentView(R.layout.custom_alert);
            oCustomAlert.setCancelable(true);
            oCustomAlert.setCanceledOnTouchOutside(true);
            TextView txtMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
            // The header message asks to confirm clearing a whole section, and the other message
            // asks to confirm clearing one answer.
            if(isFromHeader)
                txtMessage.setText(getContext().getString(R.string.qstsetreslt_page_confirmbulkdelete));
            else
                txtMessage.setText(getContext().getString(R.string.qstsetreslt_page_confirmationother));

            Button btnPositive = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog is dismissed first, so it closes even if clearing throws
                        // afterwards.
                        oCustomAlert.dismiss();
                        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getContext());
                        int intCurrentIndex = 0;
                        if(isFromHeader)
                            intCurrentIndex = headerPosition;
                        else
                            intCurrentIndex = Integer.parseInt(mImgCurrentCancel.getTag().toString());
                        cAudit oCurrentQS = oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult();
                        cQuestionItem oQuestionItem = oCurrentQS.Questions.get(intCurrentIndex);

                        if(isFromHeader)
                        {
                            if(oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
                                return;
                            cQuestionItem oNextQuestion;
                            // A header clear covers every item up to the next HEADING, including
                            // CONDITIONAlSCORE and non-score items. Bulk answering, by contrast,
                            // stops at the first CONDITIONAlSCORE. Afterwards the heading is
                            // unchecked.
                            for (int index = intCurrentIndex + 1; index < oCurrentQS.Questions.size(); index++) {
                                oNextQuestion = oCurrentQS.Questions.get(index);
                                if (oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                                    break;
                                ClearQuestionItem(oApplicationData, oNextQuestion);
                            }
                            oQuestionItem.isChecked = false;
                        } else {
                            ClearQuestionItem(oApplicationData, oQuestionItem);
                            // The cleared item's own answer list is passed so that go-to questions
                            // inserted by one of its conditional answers are removed as well.
                            RemoveQuestionsFromPreviousConditionalAnswer(oApplicationData, intCurrentIndex, oCurrentQS, oQuestionItem.getAnswerList());
                        }
                        // Set last selected question
                        oApplicationData.getCurrentAuditSession(getContext()).setSelectedQuestion(intCurrentIndex);
                        notifyDataSetChanged();
                        mNotifyListener();
                    } catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "CustomAlert.btnPositive", getContext(), e);
                    }
                }
            });

            Button btnNegative = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        oCustomAlert.dismiss();
                    } catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "CustomAlert.btnNegative", getContext(), e);
                    }
                }
            });
            oCustomAlert.show();
        }
        catch(Exception e)
        {

        }
    }


    private void ClearQuestionItem(cApplicationData oApplicationData, cQuestionItem oQuestionItem)
    {
        try
        {
            // The temporary photo path is built as the temp folder, a separator and the item's
            // temp file name, then handed to clearAnswer. A null item is skipped and errors are
            // logged.
            String strPhotoPath = "";
            if (oQuestionItem != null)
            {
                strPhotoPath = oApplicationData.getTempPhotoFolderPath() + File.separator + oQuestionItem.getPhotoTempFileName();

                oQuestionItem.clearAnswer(strPhotoPath);
            }
        }
        catch(Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ClearQuestionItem", getContext(),ex);
        }
    }

    // Method to automatically pick highest value answer
    @SuppressWarnings("unused")
    public void setHighestValueAnswer(int intPosition, ArrayList<cAnswer> arrAnswerList)
    {
        try
        {
            // The highest Value wins, and ties keep the earliest answer because the comparison is
            // strict. For example, values 1, 3, 3 select index 1, which is then applied as a
            // non-header answer to intPosition.
            if (arrAnswerList != null && arrAnswerList.size() > 0)
            {
                cAnswer oHighestValueAnswer = arrAnswerList.get(0);
                for (cAnswer oAnswer : arrAnswerList)
                {
                    if (oAnswer.Value > oHighestValueAnswer.Value)
                        oHighestValueAnswer = oAnswer;
                }
                int intHighestValueIndex = arrAnswerList.indexOf(oHighestValueAnswer);
                // Selecting to highest value automatically
                UpdateQuestionAnswer(intHighestValueIndex, arrAnswerList, intPosition, false, 0, null);
             }
        } catch (Exception e)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "setHighestValueAnswer", getContext(),e);
        }
    }

    // Method to automatically pick smallest value answer
    @SuppressWarnings("unused")
    public void setSmallestValueAnswer(int intPosition, ArrayList<cAnswer> arrAnswerList)
    {
        try
        {
            // The scan starts from the first answer and only a non-negative, smaller Value
            // replaces it. For example, values 3, -1, 1 select the 1, while values -1, 2, 0 keep
            // the -1 because nothing is smaller than it.
            if (arrAnswerList != null && arrAnswerList.size() > 0)
            {
                cAnswer oSmallestValueAnswer = arrAnswerList.get(0);
                for (cAnswer oAnswer : arrAnswerList)
                {
                    if (oAnswer.Value >= 0 && oAnswer.Value < oSmallestValueAnswer.Value)
                        oSmallestValueAnswer = oAnswer;
                }
                // Selecting to lowest value automatically
                int intSmallestValueIndex = arrAnswerList.indexOf(oSmallestValueAnswer);
                UpdateQuestionAnswer(intSmallestValueIndex, arrAnswerList, intPosition, false, 0, null);
            }
        }
        catch (Exception e)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "setSmallestValueAnswer", getContext(), e);
        }
    }

    // Method to display pop-up menu for score question
    protected void mShowPopupMenu(final View oView, final int intPosition, final ArrayList<cAnswer> arrAnswerList, final boolean isFromHeader, int questionHeight, int descriptionChars)
    {
        // Builds and shows the answer list for one score question or one heading. The position of
        // the chosen entry goes to UpdateQuestionAnswer together with this filtered list, so a
        // position always refers to answersList and not to the question's full answer list.
        try
        {
            // Close any popup that is already open
            if(moPopup != null)
            {
                moPopup.dismiss();
                moPopup = null;
            }

            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ListPopupWindow oListPopupWindow = new ListPopupWindow(getContext());

            // The width is fixed at 650 px. A height is set only for seven or more answers, with
            // 500 px as the maximum, so shorter lists keep the ListPopupWindow's default sizing.
            final int POPUP_WIDTH = 650;
            final int POPUP_HEIGHT = 500;

            oListPopupWindow.setWidth(POPUP_WIDTH);

            if (arrAnswerList != null && arrAnswerList.size() >= 7)
            {
                int actualHeight = arrAnswerList.size() * questionHeight;
                oListPopupWindow.setHeight(actualHeight > POPUP_HEIGHT || actualHeight <= 0 ? POPUP_HEIGHT : actualHeight);
                if(descriptionChars > 170)
                {
                    oListPopupWindow.setVerticalOffset(-50);
                }
            }

            // A one-element array lets the anonymous listener read the final count. The count ends
            // equal to answersList.size(), including any Clear Answers entry, and
            // UpdateQuestionAnswer uses it as the upper bound for header selections.
            final int[] finalClearAnswerPosition = {0};
            final List<cAnswer> answersList = new ArrayList<>();

            if (arrAnswerList != null)
            {
                for (cAnswer oAnswer : arrAnswerList)
                {
                    // Header popups drop answers that have Failurerequired set to YES.
                    // UpdateQuestionResult applies the same filter to each question, so an index
                    // chosen here points to the same place in every question's filtered list.
                    if (isFromHeader && oAnswer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES)
                        continue;
                    answersList.add(oAnswer);
                    finalClearAnswerPosition[0]++;
                }
            }

            if (isFromHeader)
            {
                // The Clear Answers entry is a bare cAnswer with only a Name. It is always last,
                // so a real answer's index never moves because of it.
                cAnswer oAnswer = new cAnswer();
                oAnswer.Name = ClearAnswersOption;
                answersList.add(oAnswer);
                finalClearAnswerPosition[0]++;
            }


            oListPopupWindow.setAnchorView(oView);

            oListPopupWindow.setAdapter(new cListPopupWindowAdapter(inflater, answersList,
                    new cListPopupWindowAdapter.OnClickInfoButtonListener()
                    {
                        @Override
                        public void onClickInfoButton(int position)
                        {
                            // The info button shows the answer's Name and Description in an alert,
                            // without selecting the answer.
                            if(answersList != null)
                            {
                                final cAnswer answer = answersList.get(position);
                                if (answer != null)
                                {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle(answer.Name)
                                            .setMessage(answer.Description)
                                            .setNeutralButton(android.R.string.ok, null)
                                            .setIcon(R.drawable.ic_info)
                                            .show();                                }
                            }
                        }
                    }, new cListPopupWindowAdapter.OnClickTitleListener() {
                        @Override
                        public void onClickTitle(int position) {
                            if(answersList != null && answersList.size() > 0)
                            {
                                // Applies the chosen entry, then closes the popup if it is still
                                // open. UpdateQuestionAnswer may already have dismissed it when
                                // Clear Answers opens the confirm dialog.
                                UpdateQuestionAnswer(position, answersList, intPosition, isFromHeader, finalClearAnswerPosition[0], oListPopupWindow);
                                if(oListPopupWindow.isShowing())
                                    oListPopupWindow.dismiss();
                            }else{
                                oListPopupWindow.dismiss();
                            }
                        }
                    }));

            oListPopupWindow.show();
            // The popup is kept so that the next call can dismiss it before opening another.
            moPopup = oListPopupWindow;
        } catch (Exception e) {
            cApplicationData
                    .LogExceptionInGoogleAnalytics(TAG,
                            "mShowPopupMenu-onMenuItemClick()",
                            getContext(), e);
        }
    }

    /**
     * Applies the answer at selectedAnswerIndex of answersList to the item at intPosition. A
     * heading passes it to each SCORE item in its section, and any other item takes it directly
     * and, as a CONDITIONAlSCORE, pulls in its go-to questions. It then resets the popup and
     * animation flags, refreshes the list and notifies the listener.
     */
    private void UpdateQuestionAnswer(int selectedAnswerIndex, List<cAnswer> answersList, int intPosition, boolean isFromHeader, int finalClearAnswerPosition, ListPopupWindow oListPopupWindow){
        try
        {
            boolean isGoToQuestion = false;
            cAnswer oSelectedAnswer = answersList.get(selectedAnswerIndex);
            cAnswer oMenuItemAnswer = answersList.get(answersList.size() - 1);

            if (oSelectedAnswer != null)
            {
                String strSelectedAnswerText = oSelectedAnswer.Name;
                cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getContext());
                cAudit oCurrentQuestionSetResult = oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult();
                cQuestionItem oQuestionItem = oCurrentQuestionSetResult.Questions.get(intPosition);
                UUID conditionalAnswerId = oSelectedAnswer.ConditionalAnswerId;
                // This is a reference comparison, so tapping the answer object that is already
                // selected changes nothing.
                boolean isUpdateQuestionResult = !(oQuestionItem.getSelectedAnswer() == oSelectedAnswer);
                // The upper bound is the filtered popup count for headers and the question's full
                // answer count otherwise. For example, with 4 header entries, index 4 is rejected
                // and indexes 0 to 3 are accepted.
                int count = isFromHeader ? finalClearAnswerPosition : oQuestionItem.getAnswerList().size();
                if(isUpdateQuestionResult && selectedAnswerIndex >= 0 && count > selectedAnswerIndex)
                {
                    if(oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    {
                        cQuestionItem oNextQuestion;
                        for (int index = intPosition + 1; index < oCurrentQuestionSetResult.Questions.size(); index++)
                        {
                            // The Clear Answers check sits inside the loop, so it only runs when
                            // at least one item follows the heading. Choosing it closes the popup
                            // and asks for confirmation instead of answering.
                            if (strSelectedAnswerText.equals(ClearAnswersOption))
                            {
                                if (oListPopupWindow != null)
                                    oListPopupWindow.dismiss();
                                mShowPopOver(true, intPosition);
                                return;
                            }
                            oNextQuestion = oCurrentQuestionSetResult.Questions.get(index);
                            if (oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING ||
                                    oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)
                                break;
                            // Each SCORE item in the section gets the answer at the same filtered
                            // index. UpdateQuestionResult skips any item whose answer at that
                            // index has a different Name.
                            if (oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE)
                                UpdateQuestionResult(selectedAnswerIndex, oApplicationData, oNextQuestion, intPosition, strSelectedAnswerText, true);
                        }
                        // The heading shows as checked after a bulk answer; a header clear sets it
                        // back to false.
                        oQuestionItem.isChecked = true;
                    }
                    else
                    {
                        UpdateQuestionResult(selectedAnswerIndex, oApplicationData, oQuestionItem, intPosition, strSelectedAnswerText, false);

                        // Only a CONDITIONAlSCORE answer that carries a ConditionalAnswerId
                        // inserts go-to questions; other answers leave the list's length as it is.
                        if(oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE &&  conditionalAnswerId != null)
                        {
                            isGoToQuestion = LoadGoToQuestionsForConditionalQuestion(oApplicationData, oQuestionItem, conditionalAnswerId, intPosition, oCurrentQuestionSetResult, answersList);
                        }
                    }

                    notifyDataSetChanged();
                    ShowScorePopup = false;
                    DoLeftSwipeAnimation = false;
                    DoRightSwipeAnimation = false;
                    ShowRightSwipeHintAnimation = false;
                    ShowLeftSwipeHintAnimation = false;

                    // The listener reports whether it moved the selection itself. If it did not
                    // and go-to questions were inserted, the first inserted question at
                    // intPosition + 1 is selected and the listener is notified again.
                    boolean isMoved = mNotifyListener();
                    // If the listener did not move on and go-to questions were loaded, select the next question
                    if (!isMoved && isGoToQuestion)
                    {
                        oApplicationData.getCurrentAuditSession(getContext()).setSelectedQuestion(intPosition + 1);
                        this.notifyDataSetChanged();
                        mNotifyListener();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopupMenu-onMenuItemClick()", getContext(), ex);
        }
    }

    // Inserts the go-to questions of a conditional answer after the current question
    private boolean LoadGoToQuestionsForConditionalQuestion(cApplicationData oApplicationData,
                                                            cQuestionItem oQuestionItem, UUID conditionalAnswerId,
                                                            int intPosition, cAudit oCurrentQuestionSetResult,
                                                            List<cAnswer> answersList)
            throws Exception {
        // Inserts after intPosition the questions that the chosen conditional answer leads to. The
        // rows an earlier answer inserted are removed first. The query rows are then read in
        // order, and any question already in Questions is skipped. It returns true only when at
        // least one question was inserted.
        boolean isLoading = false;
        List<cQuestionItem> lstQuestions = new ArrayList<cQuestionItem>();

        Cursor c = null;

        if (conditionalAnswerId != null)
        {
            try {
                cConditionalAnswer oConditionalAnswerResult = cConditionalAnswer.Load(conditionalAnswerId, getContext());

                if (oConditionalAnswerResult != null)
                {
                    // Removing first means that switching between conditional answers replaces the
                    // inserted block instead of adding a second one.
                    RemoveQuestionsFromPreviousConditionalAnswer(oApplicationData, intPosition,oCurrentQuestionSetResult, answersList);

                    // Fetch in-scope questions from go to question onwards
                    cQuestionset oQuestionset = cQuestionset.Load(oCurrentQuestionSetResult.Questionsetresult_questionsetid, getContext());

                    String[] selectionArgs = null;

                    // The owner argument is Ownerid when it is not empty and a fixed string
                    // otherwise. The fourth argument is the go-to question's id, which the
                    // three-argument query in LoadAllQuestions does not have.
                    if (!cApplicationData.IsEmptyUUID(oQuestionset.Ownerid))
                        selectionArgs = new String[]{oCurrentQuestionSetResult.getQuestionsetresultid().toString(), oQuestionset.getLocalId().toString(),
                                oQuestionset.Ownerid.toString(),
                                oConditionalAnswerResult.GoToquestionId.toString()};
                    else
                        selectionArgs = new String[]{oCurrentQuestionSetResult.getQuestionsetresultid().toString(), oQuestionset.getLocalId().toString(),
                                "00000000-0000-0000-0000-000000000000",
                                oConditionalAnswerResult.GoToquestionId.toString()};
                    c = cDatabaseManager.getInstance().query("query_load_questions", null, null, selectionArgs, null, getContext());

                    if (c != null && c.getCount() > 0)
                    {
                        c.moveToFirst();

                        while (true)
                        {
                            cQuestion oQuestion = new cQuestion(c);
                            cQuestionItem oItem = new cQuestionItem();

                            // The team and question set result ids come from the answered item's
                            // QuestionResult, which UpdateQuestionResult set just before this
                            // call.
                            oItem.setTeamId(oQuestionItem.QuestionResult.Ownerid.toString());
                            oItem.setLocationId(oQuestionItem.getLocationId());
                            oItem.setQuestion(oQuestion);
                            oItem.Load_AnswersAndResults(getContext(), oQuestionItem.QuestionResult.Questionresult_questionsetresulid, false, null);

                            if (oCurrentQuestionSetResult != null)
                            {
                                // The go-to question is added and ends the scan if it is a
                                // CONDITIONAlSCORE. Any other row is added unless it is a
                                // different go-to question or a CONDITIONAlSCORE, which end the
                                // scan. For example, rows G, a TEXT, a SCORE and then another
                                // go-to question insert G and the two items after it.
                                if (!containsQuestion(oCurrentQuestionSetResult.Questions, oItem.getQuestion().getLocalId()))
                                {
                                    if (oConditionalAnswerResult.GoToquestionId.equals(oItem.getQuestion().getLocalId()))
                                    {
                                        lstQuestions.add(oItem);
                                        if (oItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)
                                            break;
                                        if (lstQuestions.size() > 1 && oItem.getQuestion().IsGoToQuestion)
                                            break;

                                    } else if (oItem.getQuestion().IsGoToQuestion)
                                    {
                                        break;
                                    }
                                    else if (oItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE)
                                    {
                                        break;
                                    }
                                    else {
                                        lstQuestions.add(oItem);
                                    }
                                }
                            }

                            if (!c.moveToNext())
                                break;
                        }
                        //add questions to Questionset to populate on screen
                        oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().Questions.addAll(intPosition + 1, lstQuestions);
                        if (lstQuestions != null && lstQuestions.size() > 0)
                            isLoading = true;
                    }
                }
            }
            catch (Exception e){
                // Errors are ignored; the result so far is returned
            } finally {
                // The cursor is closed on every path, including an error partway through the rows.
                if (c != null){
                    c.close();
                }
                lstQuestions.clear();
            }
        }
        return isLoading;
    }

    private boolean LoadAllQuestions(cAudit oCurrentQuestionSetResult)
            throws Exception {
        // Runs the same named query as the go-to loader with only three arguments and keeps every
        // returned question in lstAllQuestions, in cursor order.
        boolean isLoading = false;
        // The list is replaced before the query runs, so a failed query leaves it empty but
        // non-null and later calls do not load it again.
        lstAllQuestions = new ArrayList<cQuestion>();

        Cursor c = null;
        try{

            cQuestionset oQuestionset = cQuestionset.Load(oCurrentQuestionSetResult.Questionsetresult_questionsetid, getContext());
            String[] selectionArgs = null;

            if (!cApplicationData.IsEmptyUUID(oQuestionset.Ownerid))
                selectionArgs = new String[]{oCurrentQuestionSetResult.getQuestionsetresultid().toString(), oQuestionset.getLocalId().toString(),
                        oQuestionset.Ownerid.toString()};
            else
                selectionArgs = new String[]{oCurrentQuestionSetResult.getQuestionsetresultid().toString(), oQuestionset.getLocalId().toString(),
                        "00000000-0000-0000-0000-000000000000"};

            c = cDatabaseManager.getInstance().query("query_load_questions", null, null, selectionArgs, null, getContext());

            if (c != null && c.getCount() > 0)
            {
                c.moveToFirst();
                cQuestion question = null;
                do
                {
                    question = new cQuestion(c);
                    lstAllQuestions.add(question);
                } while (c.moveToNext());

                if (lstAllQuestions != null && lstAllQuestions.size() > 0)
                    isLoading = true;
            }
        }
        catch (Exception e){
            // Errors are ignored; the result so far is returned
        } finally {
            if (c != null){
                c.close();
                c = null;
            }
        }

        return isLoading;
    }

    public boolean containsQuestion(Collection<cQuestionItem> c, UUID questionId)
    {
        // Items are matched by question local id and null items are skipped. An error is logged
        // and the method answers false.
        try
        {
            if (c != null)
            {
                for (cQuestionItem oQuestionItem : c)
                {
                    if (oQuestionItem != null && oQuestionItem.getQuestion().getLocalId().equals(questionId))
                    {
                        return true;
                    }
                }
            }
        }catch(Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "containsQuestion", getContext(), ex); }
        return false;
    }

    private void RemoveQuestionsFromPreviousConditionalAnswer(cApplicationData oApplicationData,int intPosition, cAudit oCurrentQuestionSetResult, List<cAnswer> answersList) throws Exception
    {
        // The loop walks a snapshot of Questions and collects matches, and they are removed from
        // the live list in one removeAll at the end. Clearing and removal apply only when the item
        // right after intPosition is the go-to question of one of the answers in answersList.
        List<cQuestionItem> createCopy = new ArrayList<>(oCurrentQuestionSetResult.Questions);
        List<cQuestionItem> objectsToRemove = new ArrayList<>();

        try
        {
            if (lstAllQuestions == null)
                LoadAllQuestions(oCurrentQuestionSetResult);

            cQuestionItem oNextQuestion;
            cConditionalAnswer oConditionalAnswer;

            // When intPosition is the last item, this lookup throws, the error is swallowed below,
            // and nothing is removed.
            cQuestionItem oCurrentQuestion = createCopy.get(intPosition + 1);
            // Only the last answer's conditional answer sets the stop-after target. For example,
            // if its StopAt question is Q2 in the full list Q1, Q2, Q3, removal stops before Q3
            // without removing it; if Q2 were last, no such target would exist.
            UUID oLastConditionalAnswerId = answersList.get(answersList.size() - 1).ConditionalAnswerId;
            oConditionalAnswer = (oLastConditionalAnswerId != null) ? cConditionalAnswer.Load(oLastConditionalAnswerId, getContext()) : null;
            UUID stopAtQuestionId = null;

            if(oConditionalAnswer != null && oConditionalAnswer.StopAtquestionId != null){
                for(int i = 0; i < lstAllQuestions.size(); i++)
                {
                    // The stop ids are compared with getQuestionid, while the go-to match below
                    // uses getLocalId.
                    if (lstAllQuestions.get(i).getQuestionid().equals(oConditionalAnswer.StopAtquestionId))
                    {
                        if(i+1 < lstAllQuestions.size()) {
                            stopAtQuestionId = lstAllQuestions.get(i + 1).getQuestionid(); // save question id from list all questions
                            break;
                        }
                    }
                }
            }

            for (cAnswer answer: answersList)
            {
                if (answer.ConditionalAnswerId != null)
                {
                    oConditionalAnswer = cConditionalAnswer.Load(answer.ConditionalAnswerId, getContext());
                    if (oConditionalAnswer != null)
                    {
                        if (oCurrentQuestion.getQuestion().getLocalId().equals(oConditionalAnswer.GoToquestionId)) {
                            for (int index = intPosition + 1; index < createCopy.size(); index++)
                            {
                                oNextQuestion = createCopy.get(index);
                                if (oNextQuestion != null) {
                                    // A HEADING, or a CONDITIONAlSCORE that is not itself a go-to
                                    // question, ends the block without being removed.
                                    if ((oNextQuestion.getQuestion().IsGoToQuestion == false && oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) ||
                                            oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                                    {
                                        break;
                                    }
                                    // The answer's own StopAt question is the last row of its
                                    // block. It is cleared and removed, and the walk stops there.
                                    if (oConditionalAnswer.StopAtquestionId != null && oConditionalAnswer.StopAtquestionId.toString().equals(oNextQuestion.getQuestion().getQuestionid().toString()))
                                    {
                                        ClearQuestionItem(oApplicationData, oNextQuestion);
                                        objectsToRemove.add(oNextQuestion);
                                        break;
                                    }
                                    else
                                    {
                                        if(stopAtQuestionId != null && oNextQuestion.getQuestion().getQuestionid().equals(stopAtQuestionId))
                                            break;
                                        else
                                        {
                                            // Every other row in the block is cleared before
                                            // removal so that no answer remains on it.
                                            ClearQuestionItem(oApplicationData, oNextQuestion);
                                            objectsToRemove.add(oNextQuestion);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only a non-empty removal refreshes the list.
            if (objectsToRemove.size() > 0) {
                oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().Questions.removeAll(objectsToRemove);
                this.notifyDataSetChanged();
            }
        }catch(Exception ex){

        } finally {
            createCopy.clear();
            objectsToRemove.clear();
        }
    }

    /**
     * Rebuilds the question's answer list with the same failure-required filter as the popup, then
     * applies the answer at that index only if its Name equals the chosen text. It records the
     * selection, sets SelectedIndex to intPosition, which is the heading's row in a bulk answer,
     * and marks the result active with the server time.
     */
    private void UpdateQuestionResult(int intSelectedAnswerIndex, cApplicationData oApplicationData, cQuestionItem oQuestionItem, int intPosition, String strSelectedAnswerText, boolean isFromHeader) throws Exception
    {
        try {
            cQuestion oQuestion = oQuestionItem.getQuestion();
            ArrayList<cAnswer> answerList = new ArrayList<>();

            for(cAnswer answer : oQuestionItem.getAnswerList())
            {
                if(isFromHeader && answer.Failurerequired == cAnswer.eFailurerequiredEnumerator.YES)
                    continue;
                answerList.add(answer);
            }

            if (answerList.size() > intSelectedAnswerIndex)
            {
                cAnswer oAnswer = answerList.get(intSelectedAnswerIndex);
                if (oAnswer.Name.equals(strSelectedAnswerText)) {
                    //set the QuestionItem Answer
                    oQuestionItem.setSelectedAnswer(oAnswer);

                    //Set the Question to Answer
                    oQuestion.Question_answerid = oAnswer.getLocalId();
                    //set the Selected Question Index
                    oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult().SelectedIndex = intPosition;

                    //Set the question result
                    cQuestionresult oQuestionResult = oQuestionItem.QuestionResult;
                    // A null or INACTIVE result is replaced by a new empty one from
                    // CreateEmptyResult; otherwise the existing result is updated in place.
                    if (oQuestionResult == null || oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE)
                        oQuestionResult = oQuestionItem.CreateEmptyResult(getContext());

                    oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;
                    oQuestionResult.Overriddencreatedon = cServerTime.Now(getContext());

                    switch (oQuestion.Answertype) {
                        case SCORE:
                        case CONDITIONAlSCORE:
                            oQuestionResult.Textanswer = oAnswer.Name;
                            oQuestionResult.Weight = oQuestion.Weight;
                            // A Value of -1 scores 0 out of 0. Any other answer scores Weight
                            // times Value against getMaxScore; for example, weight 2 and value 3
                            // give an actual score of 6.
                            if (oAnswer.Value == -1) {
                                oQuestionResult.Actualscore = new BigDecimal(0);
                                oQuestionResult.Maximumscore = new BigDecimal(0);
                            } else {
                                oQuestionResult.Actualscore = oQuestion.Weight.multiply(new BigDecimal(oAnswer.Value));
                                oQuestionResult.Maximumscore = oQuestionItem.getMaxScore();
                            }
                            break;
                        default:
                            break;
                    }
                    oQuestionItem.QuestionResult = oQuestionResult;
                }
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "UpdateQuestionResult", getContext(), ex);
        }
    }

    protected boolean mNotifyListener()
    {
        // Returns whatever QuestionSetAnswerUpdated reports, which callers read as whether the
        // selection moved. It returns false when there is no listener or when the listener throws.
        boolean isMoved = false;
        try
        {
            // Notify the listener
            if (moQuestionSetAnswerListener != null)
                isMoved= moQuestionSetAnswerListener.QuestionSetAnswerUpdated();
        } catch (Exception e)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mNotifyListener", getContext(), e);
        }
        return isMoved;
    }

    private void mToggleNACheckedForHeader(int intHeaderIndex, boolean blnChecked, Context oContext) throws Exception
    {
        try
        {
            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);
            cAudit oCurrentQS = oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult();
            cQuestionItem oQuestionItem = oCurrentQS.Questions.get(intHeaderIndex);

            if(oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
                return;

            // The heading's check state is stored first. Then each item up to the next HEADING is
            // passed to notApplicableAnswer with the same flag, so unchecking reverses the
            // section.
            oQuestionItem.isChecked =blnChecked;
            cQuestionItem oNextQuestion;
            for (int index = intHeaderIndex + 1; index < oCurrentQS.Questions.size(); index++)
            {
                oNextQuestion = oCurrentQS.Questions.get(index);
                if (oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    break;

                oNextQuestion.notApplicableAnswer(oContext, blnChecked);
            }
        } catch (Exception e)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mToggleNACheckedForHeader", getContext(), e);
        }
    }

    private void mToggleHiddenQuestionsForHeader(int intHeaderIndex, Context oContext) throws Exception
    {
        try
        {
            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);
            cAudit oCurrentQS = oApplicationData.getCurrentAuditSession(getContext()).getSelectedQuestionSetResult();
            cQuestionItem oQuestionItem = oCurrentQS.Questions.get(intHeaderIndex);

            if(oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING)
                return;

            // The heading's collapse state changes first, then hideQuestion is called on each item
            // up to the next HEADING. getView reads IsCollapsed for the expand glyph and IsHidden
            // to draw blank rows.
            oQuestionItem.collapseHeader();
            cQuestionItem oNextQuestion;
            for (int index = intHeaderIndex + 1; index < oCurrentQS.Questions.size(); index++)
            {
                oNextQuestion = oCurrentQS.Questions.get(index);
                if (oNextQuestion.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING)
                    break;

                oNextQuestion.hideQuestion();
            }
        } catch (Exception e)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mToggleHiddenQuestionsForHeader", getContext(), e);
        }
    }

}
