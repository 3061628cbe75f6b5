/*
 * Shows the questions of the audit held in the current session as rows of a RecyclerView and turns
 * taps on those rows into answer changes. resetFromSession reads the session, audit, mode and temp
 * photo folder into shared fields. It then replays conditional-branch visibility so hidden rows
 * match stored answers. onBindViewHolder draws each cQuestionItem by answer type and tags its
 * controls with the row position, which the listeners read back to find the item in
 * currAudit.Questions. Score popups, the clear-answer dialog, heading checkboxes and heading
 * titles all change the items in place, then call notifyDataSetChanged and mNotifyListener so the
 * list and the host activity both refresh.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSetAnswerListener;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class cQuestionItemArrayRecyclerViewAdapter extends RecyclerView.Adapter<cQuestionItemArrayRecyclerViewAdapter.QuestionViewHolder> {
    /**
     * Row-click callback the hosting Activity may implement; the constructor picks it up through
     * an instanceof check, and each bound row reports the adapter position it was bound at.
     */
    public interface QuestionItemClick {
        void onItemClick(int position);
    }
    private static final String TAG = "cQsArrayAdapter";
    private static final String kDEBUG_TAG = "cQuestSetArrAdapter";

    /**
     * Colour strings parsed with Color.parseColor during binding: blue for the selected question,
     * black for other questions, red for a missing mandatory answer, note or photo, and green once
     * it is present.
     */
    private static final String BLUE = "#262055";
    private static final String BLACK = "#000000";
    private static final String RED = "#FF0000";
    private static final String GREEN = "#7CB828";
    /**
     * Name of the extra answer appended to header popups; UpdateQuestionAnswer recognises it by
     * Name equality against this same field, so the label and the check always agree.
     */
    private final String ClearAnswersOption = "Clear Answers";

    private Context context;
    private cAudit currAudit;
    private cAuditSessionWrapper currAuditSession;
    private iQuestionSetAnswerListener moQuestionSetAnswerListener;
    private QuestionItemClick clickHandler;

    /**
     * When false, ticking a heading checkbox marks its section not applicable instead of opening a
     * score popup; the setting is read only once, in the constructor.
     */
    private boolean headerWorkflowAllowed = true;
    /**
     * The cancel control last tapped, stored by CancelClickListener just before the confirm dialog
     * opens; its tag gives the row the dialog clears when it is not in header mode.
     */
    private TextView mImgCurrentCancel;
    /**
     * Holds the one open score popup so that mShowPopupMenu can dismiss it before opening another.
     */
    private ListPopupWindow moPopup;
    /**
     * When true, binding the selected SCORE or CONDITIONAlSCORE row opens its answer popup; every
     * answer or heading action sets it back to false, so the rebinding from notifyDataSetChanged
     * does not reopen the popup.
     */
    public boolean ShowScorePopup;

    /**
     * Folder joined with each item's photo temp file name to build the path passed to clearAnswer.
     */
    private String currTempFilePath;

    /**
     * Only NORMAL, TASKUPDATE_SA and TASKUPDATE_CASE get the styled binding; rows in any other
     * mode skip it and only get their listeners.
     */
    private eAuditMode currAuditMode;

    /**
     * The Activity is kept as the Context for resources, dialogs and database calls;
     * resetFromSession runs last, so a current audit session must exist before construction or the
     * fields stay unset.
     */
    public cQuestionItemArrayRecyclerViewAdapter(Activity context,  iQuestionSetAnswerListener oListener) {

        this.context = context;
        ShowScorePopup = false;
        this.moQuestionSetAnswerListener = oListener;

        if(!cSyncAgentSettings.getAllowHeaderWorkflow(context)){
            headerWorkflowAllowed = false;
        }
        if(context instanceof QuestionItemClick){
            clickHandler = (QuestionItemClick)context;
        }

        resetFromSession();
    }

    /**
     * Can be called again whenever the session changes, to re-read the session, audit, mode and
     * temp photo path. For each CONDITIONAlSCORE question it replays the branch logic with the
     * currently selected answer. Any exception, such as a missing session, only logs an info line,
     * and fields assigned before the failure keep their new values.
     */
    public void resetFromSession(){
        try {
            cApplicationData data = cApplicationData.sharedApplicationData(context);
            currAuditSession = data.getCurrentAuditSession(context);
            currAudit = currAuditSession.getSelectedQuestionSetResult();
            // Reads the mode from a second getCurrentAuditSession call rather than from
            // currAuditSession; both calls take the same route through the shared application
            // data.
            currAuditMode = data.getCurrentAuditSession(context).AuditMode;

            currTempFilePath = data.getTempPhotoFolderPath();

            // Questions are visited in list order, and nested conditional questions are handled by
            // the recursion inside LoadGoToQuestionsForConditionalQuestion.
            for (cQuestionItem questionItem : currAudit.Questions) {
                if (questionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                    // Stays null for an unanswered conditional question, so every branch linked to
                    // it is hidden.
                    UUID curAnswerID = null;
                    if(questionItem.getSelectedAnswer() != null){
                        curAnswerID = questionItem.getSelectedAnswer().ConditionalAnswerId;
                    }
                    LoadGoToQuestionsForConditionalQuestion(questionItem, curAnswerID);
                }
            }
        } catch (Exception e) {
            Log.i("cQuestionItemArrayRecyclerViewAdapter", "Current Audit not Found");
        }
    }

    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One row layout serves both headings and questions; onBindViewHolder switches the
        // sub-layouts between VISIBLE and GONE.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_questionset, parent, false);

        return new QuestionViewHolder(view);
    }

    public cAuditSessionWrapper getCurrentAuditSession() {
        return currAuditSession;
    }

    public cAudit getCurrentAudit() {
        return currAudit;
    }

    /**
     * Counts every question, hidden ones included; hidden rows are bound as GONE rather than
     * removed, so an adapter position is always the same as an index into currAudit.Questions. A
     * null audit is caught and logged, and 0 is returned.
     */
    @Override
    public int getItemCount() {
        try {
            return currAudit.Questions.size();
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getCount", context, e);
        }
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(@NonNull final QuestionViewHolder holder, int position) {
        try {
            boolean blnMandatory = false;
            boolean blnAttachphoto = false;
            boolean blnAttachNote = false;
            String strAnswerDisplay = null;
            // The icon font is loaded from assets on every bind and applied below to the icon
            // labels and the heading checkbox.
            Typeface oFontAwesome = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_path));
            cQuestionItem oQuestionItem = currAudit.Questions.get(position);

            // Hidden rows return here, before any tag or listener is updated, so a collapsed or
            // conditionally hidden row keeps whatever its recycled holder last had.
            if(oQuestionItem.IsHidden() || oQuestionItem.isConditionalHidden()){
                //Hide Row;
                holder.rlWrapper.setVisibility(View.GONE);
                return;
            } else {
                //Show Row
                holder.rlWrapper.setVisibility(View.VISIBLE);
            }

            //All the questions information
            blnMandatory = oQuestionItem.getQuestion().Mandatory;
            blnAttachphoto = oQuestionItem.getQuestion().Attachphoto == cQuestion.eAttachphotoEnumerator.YES;
            blnAttachNote = oQuestionItem.getQuestion().Attachnote == cQuestion.eAttachnoteEnumerator.YES;

            //Set the tags for these compound controls to support position
            holder.imgCancel.setTag(position);
            // Each tag stores the adapter position; the click listeners read it back with
            // Integer.parseInt(getTag().toString()) to find the question.
            holder.lblImage.setTag(position);
            holder.lblSignature.setTag(position);
            holder.lblScan.setTag(position);
            holder.lblHeading.setTag(position);

            //Reset the hidden controls
            holder.lytHeading.setVisibility(View.GONE);
            // Holders are recycled between headings and questions, so every optional part is reset
            // to its question-row default before the type-specific code shows what it needs.
            holder.lblExpand.setVisibility(View.GONE);
            holder.lytQuestion.setVisibility(View.VISIBLE);
            holder.lytAnswer.setVisibility(View.VISIBLE);
            holder.lblImage.setVisibility(View.GONE);
            holder.lblSignature.setVisibility(View.GONE);
            holder.lblScan.setVisibility(View.GONE);

            // Styling and answer text are applied only in these three modes.
            if (currAuditMode == eAuditMode.NORMAL || currAuditMode == eAuditMode.TASKUPDATE_SA || currAuditMode == eAuditMode.TASKUPDATE_CASE) {
                // For an answered question, the switch below works out the text to show in
                // strAnswerDisplay, or for the icon types sets their colour and visibility.
                if (oQuestionItem.IsAnswered()) {
                    //Question has been answered
                    //Allow it to be cleared
                    switch (oQuestionItem.getQuestion().Answertype) {
                        case TEXT:
                        case LONGTEXT:
                            if (oQuestionItem.QuestionResult != null) {
                                strAnswerDisplay = oQuestionItem.QuestionResult.Textanswer;
                            }
                            break;
                        // Prefers the text form of the answer and falls back to String.valueOf of
                        // Numberanswer only when Textanswer is null or empty.
                        case NUMBER:
                            if (oQuestionItem.QuestionResult != null) {
                                if (!TextUtils.isEmpty(oQuestionItem.QuestionResult.Textanswer)) {
                                    strAnswerDisplay = oQuestionItem.QuestionResult.Textanswer;
                                } else {
                                    strAnswerDisplay = String.valueOf(oQuestionItem.QuestionResult.Numberanswer);
                                }
                            }
                            break;
                        case DATE:
                            if (oQuestionItem.QuestionResult != null) {
                                if (oQuestionItem.QuestionResult.Dateanswer != null) {

                                    // Uses the device's locale date format, so the same stored
                                    // date shows differently on differently configured devices.
                                    java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);


                                    strAnswerDisplay = dateFormat.format(oQuestionItem.QuestionResult.Dateanswer);
                                }
                            }
                            break;
                        case CONDITIONAlSCORE:
                        case SCORE:
                            if (oQuestionItem.getSelectedAnswer() != null) {
                                strAnswerDisplay =oQuestionItem.getSelectedAnswer().Name;
                                // A Value of -1 marks a not-applicable answer; for example,
                                // choosing such an answer on a question that needs a note and a
                                // photo hides both markers. UpdateQuestionResult gives the same -1
                                // a score of zero.
                                boolean isNa = oQuestionItem.getSelectedAnswer().Value == -1;
                                if(blnAttachNote){
                                    blnAttachNote = !isNa;
                                }
                                if(blnAttachphoto){
                                    blnAttachphoto = !isNa;
                                }
                            }
                            break;
                        // An answered heading is drawn as a heading only when it has a
                        // QuestionResult; otherwise it keeps the question-row defaults set above.
                        case HEADING:
                            if (oQuestionItem.QuestionResult != null) {
                                holder.lblHeading.setText(String.valueOf(oQuestionItem.getQuestion().Name).toUpperCase());
                                holder.chkHeading.setTag(position);
                                if (oQuestionItem.IsCollapsed()) {
                                    holder.lblExpand.setText("\ue3b1");
                                } else {
                                    holder.lblExpand.setText("\ue3b2");
                                }

                                // Without removing the listener first, restoring the saved checked
                                // state on a recycled holder would fire
                                // HeadingCheckChangedListener and open a popup or toggle
                                // not-applicable answers.
                                holder.chkHeading.setOnCheckedChangeListener(null); //Remove the listener so it does not get fired

                                holder.chkHeading.setChecked(oQuestionItem.isChecked);

                                holder.chkHeading.setOnCheckedChangeListener(HeadingCheckChangedListener);
                                holder.lblHeading.setOnClickListener(HeadingTitleClickedListener);

                                holder.lytHeading.setVisibility(View.VISIBLE);
                                holder.lblExpand.setVisibility(View.VISIBLE);
                                holder.lytQuestion.setVisibility(View.GONE);
                                holder.lytAnswer.setVisibility(View.GONE);
                                holder.lblLongAnswer.setVisibility(View.GONE);
                            }
                            break;
                        case SIGNATURE:
                            if (oQuestionItem.QuestionResult != null && oQuestionItem.QuestionResult.Textanswer != null) {
                                holder.lblSignature.setTextColor(ContextCompat.getColor(context, R.color.blue_text));
                            } else {
                                holder.lblSignature.setTextColor(ContextCompat.getColor(context, R.color.medium_gray));
                            }
                            holder.lblSignature.setVisibility(View.VISIBLE);
                            holder.lblAnswer.setVisibility(View.GONE);
                            holder.lblLongAnswer.setVisibility(View.GONE);
                            break;
                        case IMAGE:
                            if (oQuestionItem.QuestionResult != null && oQuestionItem.QuestionResult.Textanswer != null) {
                                holder.lblImage.setTextColor(ContextCompat.getColor(context, R.color.blue_text));
                            } else {
                                holder.lblImage.setTextColor(ContextCompat.getColor(context, R.color.medium_gray));
                            }
                            holder.lblImage.setVisibility(View.VISIBLE);
                            holder.lblAnswer.setVisibility(View.GONE);
                            holder.lblLongAnswer.setVisibility(View.GONE);
                            break;
                        case SCAN:
                            if (oQuestionItem.QuestionResult != null) {
                                strAnswerDisplay = oQuestionItem.QuestionResult.Textanswer;
                                // An answered scan shows its text in lblAnswer instead of the scan
                                // icon.
                                holder.lblScan.setVisibility(View.GONE);
                                holder.lblAnswer.setVisibility(View.VISIBLE);
                            } else {
                                holder.lblScan.setTextColor(ContextCompat.getColor(context, R.color.medium_gray));
                                holder.lblScan.setVisibility(View.VISIBLE);
                                holder.lblAnswer.setVisibility(View.GONE);
                            }
                            holder.lblLongAnswer.setVisibility(View.GONE);
                            break;

                        // The exception is caught by the outer catch and logged, so the row keeps
                        // whatever was bound up to this point.
                        default:
                            throw new UnsupportedOperationException("Answertype is not valid");
                    }
                    // Only answered rows show the clear control, and their mandatory asterisk
                    // turns green.
                    holder.imgCancel.setTypeface(oFontAwesome);
                    holder.imgCancel.setVisibility(View.VISIBLE);
                    holder.lblMandatory.setTextColor(Color.parseColor(GREEN));
                } else {
                    //Question has not been answered
                    //Do not allow it to be cleared
                    if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                        String itemHeading = String.valueOf(oQuestionItem.getQuestion().Name).toUpperCase();
                        SpannableString content = new SpannableString(itemHeading);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        holder.imgCancel.setVisibility(View.INVISIBLE);
                        holder.lblHeading.setText(content);
                        holder.chkHeading.setTag(position);
                        // As in the answered branch, the listener is detached so that setChecked
                        // does not trigger header logic while the holder is being rebound.
                        holder.chkHeading.setOnCheckedChangeListener(null);
                        holder.chkHeading.setChecked(oQuestionItem.isChecked);
                        if (holder.chkHeading.isChecked()) {
                            holder.chkHeading.setText(R.string.icon_checkbox_checked);
                        } else {
                            holder.chkHeading.setText(R.string.icon_checkbox_unchecked);
                        }
                        if (oQuestionItem.IsCollapsed()) {
                            holder.lblExpand.setText("\ue3b1");
                        } else {
                            holder.lblExpand.setText("\ue3b2");
                        }
                        holder.chkHeading.setTypeface(oFontAwesome);
                        holder.lblExpand.setTypeface(oFontAwesome);

                        holder.chkHeading.setOnCheckedChangeListener(HeadingCheckChangedListener);
                        holder.lblHeading.setOnClickListener(HeadingTitleClickedListener);

                        holder.lytHeading.setVisibility(View.VISIBLE);
                        holder.lblExpand.setVisibility(View.VISIBLE);
                        holder.lytQuestion.setVisibility(View.GONE);
                        holder.lytAnswer.setVisibility(View.GONE);
                        holder.lblLongAnswer.setVisibility(View.GONE);
                    } else {
                        // INVISIBLE rather than GONE keeps the space of the clear control, so
                        // answered and unanswered rows stay aligned.
                        holder.imgCancel.setVisibility(View.INVISIBLE);
                        holder.lblMandatory.setTextColor(Color.parseColor(RED));
                    }
                }


                holder.lblMandPhoto.setTypeface(oFontAwesome);
                holder.lblMandNote.setTypeface(oFontAwesome);

                // The asterisk uses INVISIBLE to keep its slot, while the note and photo markers
                // collapse with GONE.
                holder.lblMandatory.setVisibility(blnMandatory ? View.VISIBLE : View.INVISIBLE);
                holder.lblMandNote.setVisibility(blnAttachNote ? View.VISIBLE : View.GONE);
                holder.lblMandPhoto.setVisibility(blnAttachphoto ? View.VISIBLE : View.GONE);

                // The note marker is green once any note text exists, and red when the note is
                // null or empty.
                if (!TextUtils.isEmpty(oQuestionItem.getNote())) {
                    holder.lblMandNote.setTextColor(Color.parseColor(GREEN));
                } else {
                    holder.lblMandNote.setTextColor(Color.parseColor(RED));
                }

                if (oQuestionItem.getPhotoTaken()) {
                    holder.lblMandPhoto.setTextColor(Color.parseColor(GREEN));
                } else {
                    holder.lblMandPhoto.setTextColor(Color.parseColor(RED));
                }

                // The asterisk gets weight 1 when a note or photo marker shares the column or the
                // question is optional; a mandatory question with neither marker gets weight 2.
                if (blnAttachNote || blnAttachphoto || !blnMandatory) {
                    holder.lblMandatory.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));
                } else {
                    //otherwise it uses the full row for the asterisk field and does not allign with other fields
                    holder.lblMandatory.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2));
                }


                holder.lblQuestion.setText(oQuestionItem.getQuestion().Name);

                // Text answers go to lblLongAnswer, cut to the first 80 characters, so a
                // 120-character answer shows characters 0 to 79; lblAnswer is blanked for these
                // types.
                if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.LONGTEXT || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.TEXT) {
                    holder.lblAnswer.setText("");
                    if (!TextUtils.isEmpty(strAnswerDisplay)) {
                        if (strAnswerDisplay != null && strAnswerDisplay.length() > 80) {
                            holder.lblLongAnswer.setText(strAnswerDisplay.substring(0, 80));
                        } else {
                            holder.lblLongAnswer.setText(strAnswerDisplay);
                        }
                        holder.lblLongAnswer.setVisibility(View.VISIBLE);
                    } else {
                        holder.lblLongAnswer.setText("");
                        holder.lblLongAnswer.setVisibility(View.GONE);
                    }
                } else if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.IMAGE) {
                    if (oQuestionItem.QuestionResult != null && oQuestionItem.IsAnswered()) {
                        holder.lblImage.setTextColor(ContextCompat.getColor(context, R.color.blue_text));
                    } else {
                        holder.lblImage.setTextColor(ContextCompat.getColor(context, R.color.medium_gray));
                    }
                    holder.lblImage.setTypeface(oFontAwesome);
                    holder.lblImage.setVisibility(View.VISIBLE);
                    holder.lblAnswer.setVisibility(View.GONE);
                    holder.lblLongAnswer.setVisibility(View.GONE);
                } else if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SIGNATURE) {
                    if (oQuestionItem.QuestionResult != null && oQuestionItem.IsAnswered()) {
                        holder.lblSignature.setTextColor(ContextCompat.getColor(context, R.color.blue_text));
                    } else {
                        holder.lblSignature.setTextColor(ContextCompat.getColor(context, R.color.medium_gray));
                    }
                    holder.lblSignature.setTypeface(oFontAwesome);
                    holder.lblSignature.setVisibility(View.VISIBLE);
                    holder.lblAnswer.setVisibility(View.GONE);
                    holder.lblLongAnswer.setVisibility(View.GONE);

                } else if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCAN) {
                    // An answered scan has its icon font removed and shows the scanned text; an
                    // unanswered one shows the grey scan icon instead.
                    if (oQuestionItem.QuestionResult != null && oQuestionItem.IsAnswered()) {
                        holder.lblScan.setTypeface(null);
                        holder.lblAnswer.setText(strAnswerDisplay);
                        holder.lblScan.setVisibility(View.GONE);
                        holder.lblAnswer.setVisibility(View.VISIBLE);

                    } else {
                        holder.lblScan.setTextColor(ContextCompat.getColor(context, R.color.medium_gray));
                        holder.lblScan.setTypeface(oFontAwesome);
                        holder.lblScan.setVisibility(View.VISIBLE);
                        holder.lblAnswer.setVisibility(View.GONE);
                    }
                    holder.lblLongAnswer.setVisibility(View.GONE);

                } else {
                    // Every other type shows strAnswerDisplay in lblAnswer, which is null for an
                    // unanswered question.
                    holder.lblAnswer.setText(strAnswerDisplay);
                    holder.lblAnswer.setVisibility(View.VISIBLE);
                    holder.lblLongAnswer.setText("");
                    holder.lblLongAnswer.setVisibility(View.GONE);
                }

                //Highlight the selected question item
                if (position == currAudit.SelectedIndex) {
                    holder.lblQuestion.setTextColor(Color.parseColor(BLUE));
                    holder.lblQuestion.setTypeface(null, Typeface.BOLD);

                    if (!TextUtils.isEmpty(oQuestionItem.getQuestion().Longname)) {
                        holder.lblDescription.setTextColor(Color.parseColor(BLUE));
                        holder.lblDescription.setText(oQuestionItem.getQuestion().Longname);
                        holder.lblDescription.setVisibility(View.VISIBLE);
                    }

                    holder.lblAnswer.setTypeface(null, Typeface.BOLD);

                    // The score popup is opened from inside binding; the question label height
                    // sizes the popup and the description length decides whether it is shifted up.
                    if (oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE || oQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                        //show popup
                        if (ShowScorePopup) {
                            mShowPopupMenu(holder.itemView, position, oQuestionItem.getAnswerList(), false,holder.lblQuestion.getHeight(),holder.lblDescription.length());
                        }
                    }
                } else {
                    holder.lblQuestion.setTextColor(Color.parseColor(BLACK));
                    holder.lblQuestion.setTypeface(null, Typeface.NORMAL);
                    holder.lblDescription.setVisibility(View.GONE);
                    holder.lblAnswer.setTypeface(null, Typeface.NORMAL);
                }
            }
            // Listeners are attached on every visible row, including rows in modes that skip the
            // styling above.
            holder.imgCancel.setOnClickListener(CancelClickListener);
            holder.lblImage.setOnClickListener(ImageClickListener);
            holder.lblSignature.setOnClickListener(SignatureClickListener);
            holder.lblScan.setOnClickListener(ScanClickListener);
            holder.chkHeading.setOnCheckedChangeListener(HeadingCheckChangedListener);
            holder.lblHeading.setOnClickListener(HeadingTitleClickedListener);

            // The row click reports the position passed to this bind call, captured by the
            // anonymous listener.
            if( clickHandler != null){
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickHandler.onItemClick(position);
                    }
                });
            }

        } catch (Exception e) {
            // Any failure while binding is logged under the name "getView", and the row is left as
            // far as it got.
            cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "getView", context, e);
        }

    }

    /**
     * Asks for confirmation before clearing answers. In header mode it clears every question
     * between the heading at headerPosition and the next heading, then unticks the heading.
     * Otherwise it clears the question whose clear control was last tapped and hides all of its
     * conditional branches. Either way it then selects that position, refreshes the list and
     * notifies the listener.
     */
    private void mShowPopOver(final boolean isFromHeader, final int headerPosition) {
        try {
            final Dialog oCustomAlert = new Dialog(context);
            oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            oCustomAlert.setContentView(R.layout.custom_alert);
            oCustomAlert.setCancelable(true);
            oCustomAlert.setCanceledOnTouchOutside(true);
            TextView lblCustomAlertMessage = oCustomAlert.findViewById(R.id.customalert_message);

            if (isFromHeader) {
                lblCustomAlertMessage.setText(context.getString(R.string.qstsetreslt_page_confirmbulkdelete));
            } else {
                lblCustomAlertMessage.setText(context.getString(R.string.qstsetreslt_page_confirmationother));
            }

            Button btnPositive = oCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        oCustomAlert.dismiss();
                        int intPosition = 0;

                        if (isFromHeader) {
                            intPosition = headerPosition;
                        } else {
                            // In question mode the row comes from the tag set in onBindViewHolder
                            // on the stored clear control.
                            intPosition = Integer.parseInt(mImgCurrentCancel.getTag().toString());
                        }

                        cQuestionItem oQuestionItem = currAudit.Questions.get(intPosition);


                        if (isFromHeader) {
                            // Header mode does nothing unless the row is actually a heading.
                            if (oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) {
                                return;
                            } else {
                                // The section ends at the next heading; with headings at 2 and 6,
                                // items 3, 4 and 5 are cleared, and with no later heading it runs
                                // to the end of the list.
                                for (int intOuterIndex = intPosition + 1; intOuterIndex < currAudit.Questions.size(); intOuterIndex++) {
                                    cQuestionItem oOuterQuestionItem = currAudit.Questions.get(intOuterIndex);
                                    if (oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                                        //When we get to the next heading, finish
                                        break;
                                    }
                                    ClearQuestionItem(oOuterQuestionItem);
                                }
                                oQuestionItem.isChecked=false;
                            }
                        } else {
                            //Clear the current Question
                            ClearQuestionItem(oQuestionItem);
                            //Clear Any Conditional questions.
                            LoadGoToQuestionsForConditionalQuestion(oQuestionItem, null);
                        }

                        // The cleared question, or the heading, becomes the selected question
                        // before the list is redrawn.
                        currAuditSession.setSelectedQuestion(intPosition);

                        notifyDataSetChanged();
                        mNotifyListener();
                    } catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "CustomAlert.btnPositive", context, e);
                    }
                }
            });

            Button btnNegative = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
            btnNegative.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        oCustomAlert.dismiss();
                    } catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "CustomAlert.btnNegative", context, e);
                    }
                }
            });
            oCustomAlert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the temp photo path from the shared folder and the item's file name and passes it to
     * clearAnswer. A failure is logged per item, so the header loops go on to the next question.
     */
    private void ClearQuestionItem(cQuestionItem oQuestionItem) {
        if (oQuestionItem != null) {
            try {
                oQuestionItem.clearAnswer(currTempFilePath + File.separator + oQuestionItem.getPhotoTempFileName());
            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ClearQuestionItem", context, e);
            }
        }
    }

    /**
     * Picks the answer with the greatest Value; the strict comparison keeps the earliest one on
     * ties, so Values [2, 5, 5] select index 1. isFromHeader is false, so the bound checked in
     * UpdateQuestionAnswer is the question's full answer list size.
     */
    public void setHighestValueAnswer(int intPosition, final ArrayList<cAnswer> arrAnswerList) {
        try {
            if (arrAnswerList != null && arrAnswerList.size() > 0) {
                cAnswer oHighestAnswer = arrAnswerList.get(0);
                for (cAnswer oItem : arrAnswerList) {
                    if (oItem.Value > oHighestAnswer.Value) {
                        oHighestAnswer = oItem;
                    }
                }
                int intIndexOfHighestVal = arrAnswerList.indexOf(oHighestAnswer);
                UpdateQuestionAnswer(intIndexOfHighestVal, arrAnswerList, intPosition,false,0,null);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "setHighestValueAnswer", context, e);
        }

    }

    public void setSmallestValueAnswer(int intPosition, final ArrayList<cAnswer> arrAnswerList) {
        try {
            if (arrAnswerList != null && arrAnswerList.size() > 0) {
                cAnswer oSmallestAnswer = arrAnswerList.get(0);
                for (cAnswer oItem : arrAnswerList) {
                    // Negative values such as -1 are skipped as candidates; a negative first
                    // answer is only kept when no non-negative value follows it.
                    if (oItem.Value >= 0 && (oSmallestAnswer.Value < 0 || oItem.Value < oSmallestAnswer.Value)) {
                        oSmallestAnswer = oItem;
                    }
                }
                // For Values [-1, 3, 1], the start is -1, then 3 replaces it because the current
                // value is negative, then 1 replaces 3, so index 2 is applied.
                int intIndexOfSmallestVal = arrAnswerList.indexOf(oSmallestAnswer);
                UpdateQuestionAnswer(intIndexOfSmallestVal, arrAnswerList, intPosition,false,0,null);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "setSmallestValueAnswer", context, e);
        }
    }

    /**
     * Keeps at most one popup open. The width is fixed at 650 pixels, and a height is set only for
     * seven or more answers: answer count times questionHeight, capped at 500. For example, 8
     * answers at 50 give 400, while 8 at 80 give 640 and are capped to 500. Header calls pass 0,
     * so their height is 500.
     */
    protected void mShowPopupMenu(View oView, final int intPosition, final ArrayList<cAnswer> arrAnswerList,  final boolean isFromHeader, int questionHeight, int descriptionChars ) {
        try {
            if (moPopup != null) {
                moPopup.dismiss();
                moPopup = null;
            }



            LayoutInflater oLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ListPopupWindow oListPopupWindowWindow = new ListPopupWindow(context);
            oListPopupWindowWindow.setWidth(650);


            if (arrAnswerList != null && arrAnswerList.size() >= 7) {
                int newHeight = arrAnswerList.size() * questionHeight;
                oListPopupWindowWindow.setHeight(newHeight > 500 || newHeight <= 0 ? 500 : newHeight);
                // Long descriptions of more than 170 characters push the row content down, so the
                // popup is lifted by 50 pixels.
                if(descriptionChars > 170){
                    oListPopupWindowWindow.setVerticalOffset(-50);
                }
            }

            final List<cAnswer> answersList = new ArrayList<>();
            // Counts the entries put into answersList, so it ends equal to that list's size;
            // UpdateQuestionAnswer uses it as the valid-index bound for header popups.
            int clearAnswerPosition = 0;

            if(arrAnswerList != null) {
                for (cAnswer item : arrAnswerList) {
                    // From a header, answers marked as needing failure details are left out;
                    // UpdateQuestionResult filters the same way, so popup indexes match each
                    // question's filtered list. For example, 4 answers with one needing failure
                    // details give 3 entries plus the clear option, a count of 4.
                    if(!isFromHeader || item.Failurerequired != cAnswer.eFailurerequiredEnumerator.YES) {
                        answersList.add(item);
                        clearAnswerPosition++;
                    }
                }
            }
            if(isFromHeader){
                //Add a clear answer option for when coming from the header logic.
                cAnswer clearAnswer = new cAnswer();
                clearAnswer.Name = ClearAnswersOption;
                answersList.add(clearAnswer);
                clearAnswerPosition++;
            }

            oListPopupWindowWindow.setAnchorView(oView);
            final int finalClearAnswerPosition = clearAnswerPosition;
            oListPopupWindowWindow.setAdapter(new cListPopupWindowAdapter(oLayoutInflater, answersList,
                    new cListPopupWindowAdapter.OnClickInfoButtonListener() {
                        @Override
                        public void onClickInfoButton(int position) {
                            // The info button shows the tapped answer's Name and Description in a
                            // plain alert.
                            if (answersList != null) {
                                final cAnswer answer = answersList.get(position);
                                if(answer != null) {
                                    new AlertDialog.Builder(context)
                                            .setTitle(answer.Name)
                                            .setMessage(answer.Description)
                                            .setNeutralButton(android.R.string.ok, null)
                                            .setIcon(R.drawable.ic_info)
                                            .show();
                                }
                            }
                        }
                    }, new cListPopupWindowAdapter.OnClickTitleListener() {
                @Override
                public void onClickTitle(int position) {
                    // A title tap applies the answer at that index of the filtered list, then
                    // closes the popup if it is still showing.
                    if(answersList != null && answersList.size() > 0) {
                        UpdateQuestionAnswer(position, answersList, intPosition, isFromHeader, finalClearAnswerPosition, oListPopupWindowWindow);
                        if (oListPopupWindowWindow.isShowing()) {
                            oListPopupWindowWindow.dismiss();
                        }
                    }else {
                        oListPopupWindowWindow.dismiss();
                    }
                }
            }));
            oListPopupWindowWindow.show();
            // Stored only after show succeeds, so the next call can dismiss it.
            moPopup = oListPopupWindowWindow;
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopupMenu-onMenuItemClick()", context, e);
        }
    }

    /**
     * Applies the answer at position in items to the question at intPosition, or to a whole
     * heading section. For header popups, items is the filtered list with the clear option last.
     */
    private void UpdateQuestionAnswer(final int position, final List<cAnswer> items, final int intPosition, final boolean isFromHeader,
                                      final int finalClearAnswerPosition, final ListPopupWindow oListPopupWindowWindow) {
        try{
            cAnswer answer = items.get(position);
            cAnswer clearAnswer = items.get(items.size() - 1);
            String number = null;
            UUID oAnswerUuid = null;
            if (answer != null) {
                number = answer.Name;
                cQuestionItem questionItem = currAudit.Questions.get(intPosition);
                oAnswerUuid = answer.ConditionalAnswerId;
                // Compares object references, so picking the answer that is already selected
                // changes nothing and sends no notification.
                boolean updateAnswer = questionItem.getSelectedAnswer() != answer;


                // Header popups are bounded by their own filtered count; single questions are
                // bounded by their unfiltered answer list.
                int answerCount = isFromHeader ? finalClearAnswerPosition : questionItem.getAnswerList().size();


                if (updateAnswer && position >= 0 && answerCount > position) {

                    // A heading spreads the chosen answer to each SCORE question until the next
                    // HEADING or CONDITIONAlSCORE. The clear option is checked inside the loop, so
                    // it only takes effect when at least one question follows the heading.
                    if (questionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                        for (int intOuterIndex = intPosition + 1; intOuterIndex < currAudit.Questions.size(); intOuterIndex++) {
                            if (number.equals(ClearAnswersOption)) {

                                //Don't update the answer and clear all the questions when the user clicks on the clear all option
                                if (oListPopupWindowWindow != null) {
                                    oListPopupWindowWindow.dismiss();
                                }
                                // The popup is closed and the bulk-clear confirmation takes over;
                                // nothing is updated here.
                                mShowPopOver(true, intPosition);
                                return;
                            }

                            cQuestionItem oOuterQuestionItem = currAudit.Questions.get(intOuterIndex);
                            if (oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING ||
                                    oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                                //When we get to the next heading, finish
                                break;
                            } else if (oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE) {
                                // Each section question refilters its own answers and accepts the
                                // index only if the names match. If the heading picked index 1
                                // "Yes" but a question's index 1 is "No", that question keeps its
                                // old answer.
                                UpdateQuestionResult(position, oOuterQuestionItem, intPosition, number, true);
                            }
                        }
                        //Select Header CheckBox
                        questionItem.isChecked = true;

                    } else {
                        UpdateQuestionResult(position, questionItem, intPosition, number, false);
                        // Choosing a conditional answer re-runs branch visibility so that only the
                        // chosen answer's questions are shown.
                        if (questionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                            LoadGoToQuestionsForConditionalQuestion(questionItem, oAnswerUuid);
                        }
                    }
                    notifyDataSetChanged();
                    ShowScorePopup = false;
                    //Notify the activity that a checkbox has been selected and that the question set has been updated.
                    mNotifyListener();
                }
            }
        }catch (Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopupMenu-onMenuItemClick()", context, e);
        }
    }

    /**
     * For each answer that has a ConditionalAnswer, walks currAudit.Questions from that answer's
     * GoToquestionId and marks each question hidden, or shown when the answer matches oAnswerUuid.
     * A walk ends after the StopAtquestionId question, or at the next GoTo, conditional or heading
     * question when the audit has no conditional StopAt. Exceptions are swallowed, and the method
     * always returns true.
     */
    private boolean LoadGoToQuestionsForConditionalQuestion(final cQuestionItem oQuestionItem, UUID oAnswerUuid) throws Exception {
        //Show the questions belonging to the selected answer and hide the ones associated with the other answers
        try {
            for (cAnswer item :
                    oQuestionItem.getAnswerList()) {
                if (item.ConditionalAnswer == null) continue;
                boolean shouldHideQuestion = true;
                // Only the branch of the selected answer is shown. With answers A going to Q5 and
                // B going to Q8, choosing B hides A's questions and shows B's, and a null id hides
                // both.
                if (oAnswerUuid != null && item.ConditionalAnswerId.equals(oAnswerUuid)) {
                    shouldHideQuestion = false;
                }

                boolean hasReachedConditionalQuestion = false;
                int intPosCount = 0;

                for (cQuestionItem oInnerDialogQuestionItem : currAudit.Questions) {
                    // check if we have reached the question which updated the conditional flow
                    if (oInnerDialogQuestionItem.getQuestion().getQuestionid() != null && oInnerDialogQuestionItem.getQuestion().getQuestionid().equals(item.ConditionalAnswer.GoToquestionId)) {
                        hasReachedConditionalQuestion = true;
                    }

                    // if conditional flow has started then mark the questions between conditional question and StopAt question as hidden or visible
                    if (hasReachedConditionalQuestion) {

                        // intPosCount > 0 keeps the GoTo target itself, which may be a GoTo or
                        // conditional question, from ending its own branch.
                        if (!currAudit.hasConditionalStopAt && (intPosCount > 0 && (
                                oInnerDialogQuestionItem.getQuestion().IsGoToQuestion
                                        || oInnerDialogQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE
                                        || oInnerDialogQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING))) {
                            //reached the end of the conditional children so end the conditional question.
                            break;
                        }
                        //mark/ unmark them as visible or hidden as conditional.
                        oInnerDialogQuestionItem.hideConditionalQuestion(shouldHideQuestion);

                        intPosCount++;

                        // Nested conditional questions are handled recursively; when the parent
                        // branch is hidden they get a null id, so all of their branches are hidden
                        // whatever their stored answer.
                        if (oInnerDialogQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                            UUID curAnswerID = null;
                            if(!shouldHideQuestion && oInnerDialogQuestionItem.getSelectedAnswer() != null){
                                curAnswerID = oInnerDialogQuestionItem.getSelectedAnswer().ConditionalAnswerId;
                            }
                            LoadGoToQuestionsForConditionalQuestion(oInnerDialogQuestionItem, curAnswerID);
                        }

                        // The check comes after marking, so the StopAt question itself is included
                        // in the branch.
                        if (item.ConditionalAnswer.StopAtquestionId != null && oInnerDialogQuestionItem.getQuestion().getQuestionid().equals(item.ConditionalAnswer.StopAtquestionId))
                            break;
                    }
                }

            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Loads the question set behind the audit result and runs the named question query with three
     * arguments: the result id, the set's local id and the owner id. When Ownerid is empty, a
     * fixed UUID string fills the owner argument, so the argument count never changes.
     */
    private boolean LoadAllQuestions(cAudit oCurrentQuestionSetResult) throws Exception {
        Cursor cursor = null;
        try {
            cQuestionset oQuestionSet = cQuestionset.Load(oCurrentQuestionSetResult.Questionsetresult_questionsetid, context);
            String[] args = null;
            if (!cApplicationData.IsEmptyUUID(oQuestionSet.Ownerid)) {
                args = new String[]{oCurrentQuestionSetResult.getQuestionsetresultid().toString(), oQuestionSet.getLocalId().toString(), oQuestionSet.Ownerid.toString()};
            } else {
                args = new String[]{oCurrentQuestionSetResult.getQuestionsetresultid().toString(), oQuestionSet.getLocalId().toString(), "00000000-0000-0000-0000-000000000000"};
            }
            cursor = cDatabaseManager.getInstance().query("query_load_questions", null, null, args, null, context);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        new cQuestion(cursor);

                    } while (cursor.moveToNext());
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        } finally {
            // The finally block closes the cursor on both the normal and the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matches on the question's local id and skips null entries. A null collection, no match, or
     * an exception (which is logged) all give false.
     */
    public boolean containsQuestion(Collection<cQuestionItem> collection, UUID questionId) {
        if (collection != null) {
            try {
                for (cQuestionItem item : collection) {
                    if (item == null) {
                        continue;
                    }
                    if (item.getQuestion().getLocalId().equals(questionId)) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "containsQuestion", context, e);
            }
        }
        return false;
    }

    /**
     * Clears the stored answers of questions hidden by conditional logic; it neither unhides them
     * nor calls notifyDataSetChanged.
     */
    public void RemoveHiddenConditionalAnswers() {
        for (cQuestionItem item : currAudit.Questions) {
            if (item.isConditionalHidden()) {
                ClearQuestionItem(item);
            }
        }
    }

    /**
     * Clears and hides the questions that follow intPosition and belong to the current question's
     * conditional answers. If intPosition is the last index, or no answer has a ConditionalAnswer,
     * the resulting exception is swallowed and nothing changes.
     */
    private void RemoveQuestionsFromPreviousConditionalAnswer(int intPosition, final cQuestionItem oCurrentQuestionItem) throws Exception {
        try {
            //Clear and hide the questions that follow the current question and belong to its conditional answers.
            cQuestionItem oNextQuestionItem = currAudit.Questions.get(intPosition + 1);

            UUID stopAtQuestion = null;
            cConditionalAnswer oAnswer = null;
            // The loop keeps overwriting, so the last answer that has a ConditionalAnswer supplies
            // the StopAt used to find the outer bound.
            for (cAnswer oQuestionAnswer : oCurrentQuestionItem.getAnswerList()) {
                if (oQuestionAnswer.ConditionalAnswer != null) {
                    oAnswer = oQuestionAnswer.ConditionalAnswer;
                }
            }

            if (oAnswer.StopAtquestionId != null) {
                // The outer bound is the question right after the StopAt question; if the StopAt
                // question is last, no outer bound is set.
                for (int intLoopIndex = 0; intLoopIndex < currAudit.Questions.size(); intLoopIndex++) {
                    cQuestionItem item = currAudit.Questions.get(intLoopIndex);
                    if ((item.getQuestion().getQuestionid().equals(oAnswer.StopAtquestionId))
                            && intLoopIndex + 1 < currAudit.Questions.size()) {
                        stopAtQuestion = currAudit.Questions.get(intLoopIndex + 1).getQuestion().getQuestionid();
                        break;
                    }
                }
            }

            int intHiddenCount = 0;
            for (cAnswer oQuestionAnswer : oCurrentQuestionItem.getAnswerList()) {

                // Only answers whose GoTo target is the immediately following question, compared
                // by local id, start a clearing walk.
                if (oQuestionAnswer.ConditionalAnswer != null && oNextQuestionItem.getQuestion().getLocalId().equals(oQuestionAnswer.ConditionalAnswer.GoToquestionId)) {
                        for (int intInnerIndex = intPosition + 1; intInnerIndex < currAudit.Questions.size(); intInnerIndex++) {
                            cQuestionItem oInnerDialogQuestionItem = currAudit.Questions.get(intInnerIndex);
                            if (oInnerDialogQuestionItem != null) {
                                // The walk ends at a heading, or at a conditional question that is
                                // not itself a GoTo target.
                                if ((!oInnerDialogQuestionItem.getQuestion().IsGoToQuestion &&
                                        oInnerDialogQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) ||
                                                oInnerDialogQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                                    break;
                                }
                                // The answer's own StopAt question is cleared and hidden as well,
                                // and then the walk ends.
                                if (oQuestionAnswer.ConditionalAnswer.StopAtquestionId != null && oQuestionAnswer.ConditionalAnswer.StopAtquestionId.toString().equals(oInnerDialogQuestionItem.getQuestion().getQuestionid().toString())) {
                                    ClearQuestionItem(oInnerDialogQuestionItem);
                                    //Update the UI and the row to show the user a hidden state
                                    oInnerDialogQuestionItem.hideConditionalQuestion(true);
                                    intHiddenCount++;
                                    break;
                                }
                                if (stopAtQuestion != null && oInnerDialogQuestionItem.getQuestion().getQuestionid().equals(stopAtQuestion)) {
                                    //Reached the end of the stop at seqnum
                                    break;
                                } else {
                                    ClearQuestionItem(oInnerDialogQuestionItem);
                                    //Update the UI and the row to show the user a hidden state
                                    oInnerDialogQuestionItem.hideConditionalQuestion(true);
                                    intHiddenCount++;
                                }

                            }
                        }
                }
            }
            // The list is redrawn only when at least one question was hidden.
            if (intHiddenCount > 0) {
                notifyDataSetChanged();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Sets the selected answer and builds its result. The index refers to the question's answer
     * list, filtered the same way as header popups when isFromHeader is true; an index past the
     * end, or a name that does not match, leaves the question untouched.
     */
    private void UpdateQuestionResult(final int intSelectedAnswerIndex,
                                      final cQuestionItem oQuestionItem,
                                      final int intPosition, String strAnswerName,
                                      boolean isFromHeader) throws Exception {
        try {
            cQuestion oQuestion = oQuestionItem.getQuestion();

            final ArrayList<cAnswer> items = new ArrayList<cAnswer>();
            for (cAnswer item : oQuestionItem.getAnswerList()) {
                if(!isFromHeader || item.Failurerequired != cAnswer.eFailurerequiredEnumerator.YES) {
                    items.add(item);
                }
            }

            if (items.size() <= intSelectedAnswerIndex) return;

            cAnswer oAnswer = items.get(intSelectedAnswerIndex);

            // The name check stops a header index from applying a different answer to a question
            // whose filtered list is ordered differently.
            if (!oAnswer.Name.equals(strAnswerName)) {
                return;
            }

            //Set the new answer.
            oQuestionItem.setSelectedAnswer(oAnswer);
            oQuestion.Question_answerid = oAnswer.getLocalId();
            // On the header path this is the heading's position, so the heading row becomes the
            // selected one.
            currAudit.SelectedIndex = intPosition;

            cQuestionresult oQuestionResult = oQuestionItem.QuestionResult;

            // A missing or INACTIVE result is replaced by a fresh empty one before being
            // reactivated.
            if (oQuestionResult == null || oQuestionResult.Statecode == cQuestionresult.eStatecodeEnumerator.INACTIVE) {
                oQuestionResult = oQuestionItem.CreateEmptyResult(context);
            }

            oQuestionResult.Statecode = cQuestionresult.eStatecodeEnumerator.ACTIVE;

            // The timestamp comes from server time rather than the device clock.
            oQuestionResult.Overriddencreatedon = cServerTime.Now(context);

            switch (oQuestion.Answertype) {
                case CONDITIONAlSCORE:
                case SCORE:
                    oQuestionResult.Textanswer = oAnswer.Name;
                    oQuestionResult.Weight = oQuestion.Weight;
                    // Not-applicable answers score zero out of zero, so they add nothing to either
                    // the actual or the maximum score.
                    if (oAnswer.Value == -1) {
                        //Does not apply
                        oQuestionResult.Actualscore = new BigDecimal(0);
                        oQuestionResult.Maximumscore = new BigDecimal(0);
                    } else {
                        // Actual score is weight times answer value; a weight of 2 and a value of
                        // 3 give 6, measured against the item's maximum score.
                        oQuestionResult.Actualscore = oQuestion.Weight.multiply(new BigDecimal(oAnswer.Value));
                        oQuestionResult.Maximumscore = oQuestionItem.getMaxScore();
                    }
                    break;
                case TEXT:
                    break;
                default:
                    break;
            }
            oQuestionItem.QuestionResult = oQuestionResult;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "UpdateQuestionResult", context, e);
        }
    }



    /***** Control Events ****/
    public CompoundButton.OnCheckedChangeListener HeadingCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {

                // The tag holds the position set during binding.
                int intHeaderIndex = Integer.parseInt(buttonView.getTag().toString());
                if (!headerWorkflowAllowed) {
                    mToggleNACheckedForHeader(intHeaderIndex,isChecked,context);
                    ShowScorePopup = false;
                    notifyDataSetChanged();
                    //Notify the activity that a checkbox has been selected and that the question set has been updated.
                    mNotifyListener();
                    return;
                }

                cQuestionItem oQuestionItem =  currAudit.Questions.get(intHeaderIndex);
                if (oQuestionItem != null) {
                    if (oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) return;

                    ArrayList<cAnswer> arrAnswerList = null;

                    for (int intOuterIndex = intHeaderIndex + 1; intOuterIndex < currAudit.Questions.size(); intOuterIndex++) {
                        cQuestionItem oOuterQuestionItem = currAudit.Questions.get(intOuterIndex);
                        if (oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING || oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.CONDITIONAlSCORE) {
                            //When we get to the next heading, finish
                            arrAnswerList = null;
                            break;
                        }
                        if (oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.SCORE) {
                            arrAnswerList = oOuterQuestionItem.getAnswerList();
                            break;
                        }
                    }
                    if (arrAnswerList != null) {
                        mShowPopupMenu(buttonView, intHeaderIndex, arrAnswerList, true,0,0);
                    }
                }
            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "onCheckedChanged", context, e);
            }

        }
    };

    public View.OnClickListener HeadingTitleClickedListener = new View.OnClickListener() {
        // Toggles the heading's collapsed state and the hidden flag of each question up to the
        // next heading, then redraws and notifies.
        @Override
        public void onClick(View v) {
            try {
                int intHeaderIndex = Integer.parseInt(v.getTag().toString());
                mToggleHiddenQuestionsForHeader(intHeaderIndex,context);
                ShowScorePopup = false;
                notifyDataSetChanged();
                //Notify the activity that a checkbox has been selected and that the question set has been updated.
                mNotifyListener();
            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "HeadingTitleClickListener", context, e);
            }

        }
    };

    public View.OnClickListener CancelClickListener = new View.OnClickListener() {
        // Remembers which clear control was tapped so that the confirm dialog can read its row
        // position.
        @Override
        public void onClick(View v) {
            try {
                mImgCurrentCancel = (TextView) v;
                mShowPopOver(false,0);
            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "CancelClickListener", context, e);
            }

        }
    };

    public View.OnClickListener ImageClickListener = new View.OnClickListener() {
        // Selects the tapped image question in the session and leaves the follow-up to the
        // listener.
        @Override
        public void onClick(View v) {
            try {
                TextView oTxt = (TextView) v;
                int intIndex = Integer.parseInt(oTxt.getTag().toString());

                currAuditSession.setSelectedQuestion(intIndex);

                mNotifyListener();
            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "ImageClickListener", context, e);
            }

        }
    };

    public View.OnClickListener SignatureClickListener = new View.OnClickListener() {
        // Same as the image handler: selects the signature question by its tag and notifies the
        // listener.
        @Override
        public void onClick(View v) {
            try {
                TextView oTxt = (TextView) v;
                int intIndex = Integer.parseInt(oTxt.getTag().toString());

                currAuditSession.setSelectedQuestion(intIndex);

                mNotifyListener();
            } catch (Exception e) {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "SignatureClickListener", context, e);
            }

        }
    };

    public View.OnClickListener ScanClickListener = new View.OnClickListener() {
        // Same as the image handler: selects the scan question by its tag and notifies the
        // listener.
        @Override
        public void onClick(View view) {
            try {
                TextView oTxt = (TextView) view;
                int intIndex = Integer.parseInt(oTxt.getTag().toString());

                currAuditSession.setSelectedQuestion(intIndex);

                mNotifyListener();
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(kDEBUG_TAG, "ScanClickListener", context, ex);
            }
        }
    };

    /***** Notify all the listeners when an answer has been updated *******/
    protected boolean mNotifyListener(){
        // Returns the listener's own result; false when no listener is set or the call throws,
        // which is logged.
        boolean blnRetValue = false;
        try{

            if (moQuestionSetAnswerListener != null) {
                blnRetValue =  moQuestionSetAnswerListener.QuestionSetAnswerUpdated();
            }

        }catch (Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics("cQsArrayAdapter", "mNotifyListener",context,ex);
        }
        return blnRetValue;
    }

    /**
     * Sets the heading's checked flag and applies notApplicableAnswer with the same flag to every
     * question up to the next heading. Unlike the popup path, a CONDITIONAlSCORE question does not
     * end the section here.
     */
    private void mToggleNACheckedForHeader(int intHeaderIndex, boolean blnChecked, Context oContext) throws Exception {
        try {
            cQuestionItem oQuestionItem = currAudit.Questions.get(intHeaderIndex);
            if (oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) return;
            oQuestionItem.isChecked = blnChecked;
            for (int intOuterIndex = intHeaderIndex  + 1; intOuterIndex < currAudit.Questions.size(); intOuterIndex++) {
                cQuestionItem oOuterQuestionItem = currAudit.Questions.get(intOuterIndex);
                if (oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    //When we get to the next heading, finish
                    break;
                }
                oOuterQuestionItem.notApplicableAnswer(oContext, blnChecked);
            }

        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mToggleNACheckedForHeader", context, e);
        }
    }

    /**
     * Toggles the heading's collapsed state and calls hideQuestion on each question up to the next
     * heading; the bind code then draws those rows as GONE.
     */
    private void mToggleHiddenQuestionsForHeader(int intHeaderIndex, Context oContext) throws Exception {
        try {
            cQuestionItem oQuestionItem = currAudit.Questions.get(intHeaderIndex);
            if (oQuestionItem.getQuestion().Answertype != cQuestion.eAnswertypeEnumerator.HEADING) return;
            oQuestionItem.collapseHeader();
            for (int intOuterIndex = intHeaderIndex + 1; intOuterIndex < currAudit.Questions.size(); intOuterIndex++) {
                cQuestionItem oOuterQuestionItem = currAudit.Questions.get(intOuterIndex);
                if (oOuterQuestionItem.getQuestion().Answertype == cQuestion.eAnswertypeEnumerator.HEADING) {
                    //When we get to the next heading, finish
                    break;
                }
                oOuterQuestionItem.hideQuestion();
            }

        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mToggleHiddenQuestionsForHeader", context, e);
        }
    }

    /**
     * Looks up each row's views once per inflated layout, so binding works only with these cached
     * references.
     */
    public static class QuestionViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public RelativeLayout rlWrapper;
        public TextView lblQuestion;
        public TextView lblDescription;
        public TextView lblAnswer;
        public TextView lblImage;
        public TextView lblSignature;
        public TextView lblScan;
        public TextView lblLongAnswer;
        public TextView lblMandatory;
        public TextView imgCancel;
        public RelativeLayout lytHeading;

        public TextView lblHeading;
        public CheckBox chkHeading;
        public RelativeLayout lytQuestion;
        public RelativeLayout lytAnswer;
        public LinearLayout lytQuestionRow;

        public TextView lblExpand;
        public TextView lblMandPhoto;
        public TextView lblMandNote;
        public QuestionViewHolder(@NonNull View oRowView) {
            super(oRowView);

            rlWrapper = oRowView.findViewById(R.id.questionset_list_wrapper);
            lblQuestion = oRowView.findViewById(R.id.questionset_list_lblQuestion);
            lblDescription = oRowView.findViewById(R.id.questionset_list_lblDescription);
            lblAnswer = oRowView.findViewById(R.id.questionset_list_lblAnswer);
            lblImage = oRowView.findViewById(R.id.questionset_list_image_question);
            lblSignature = oRowView.findViewById(R.id.questionset_list_signature_question);
            lblScan = oRowView.findViewById(R.id.questionset_list_scan_question);
            lblLongAnswer = oRowView.findViewById(R.id.questionset_list_lblLongAnswer);
            lblMandatory = oRowView.findViewById(R.id.questionset_list_lblMandatoryField);
            imgCancel = oRowView.findViewById(R.id.questionset_list_cancel);
            lytHeading = oRowView.findViewById(R.id.questionset_list_lytheading);

            lblHeading = oRowView.findViewById(R.id.questionset_list_lblheading);
            chkHeading = oRowView.findViewById(R.id.questionset_list_chkheading);
            lytQuestion = oRowView.findViewById(R.id.questionset_list_lytQuestion);
            lytAnswer = oRowView.findViewById(R.id.questionset_list_lytAnswer);
            lytQuestionRow = oRowView.findViewById(R.id.questionset_list_lytQuestionAnswer);

            lblExpand = oRowView.findViewById(R.id.questionset_list_lblExpand);
            lblMandPhoto = oRowView.findViewById(R.id.questionset_list_lblMandatoryPhoto);
            lblMandNote = oRowView.findViewById(R.id.questionset_list_lblMandatoryNote);
        }

    }
}
