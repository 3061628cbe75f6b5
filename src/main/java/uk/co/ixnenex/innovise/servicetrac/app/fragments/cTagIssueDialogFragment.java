/*
 * Shows a dialog with no title bar listing three tag issue entries, and passes the clicked entry's
 * view to the hosting activity through iTagIssueListener. One click listener serves all three
 * entries, so the activity tells them apart by the view it receives. A flag set on click lets
 * onDismiss tell a selection from a cancel, and onTagIssue_Dismiss is called only for a cancel.
 * onStart stretches the dialog to the full width of its parent.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

// *******************************************************************
//  Dialog to display and select tag issue options
// *******************************************************************
public class cTagIssueDialogFragment  extends DialogFragment {
    private static final String kTAG ="cTagIssueDilgFrgmt";

    public interface iTagIssueListener {
        /**
         * Receives the clicked TextView itself, so the receiver must identify the entry from that
         * view, for example by its id.
         */
        void onTagIssue_Selected(View oView);
        void onTagIssue_Dismiss();

    }

    private TextView mtxtTagIssue1;
    private TextView mtxtTagIssue2;
    private TextView mtxtTagIssue3;

    /**
     * Becomes true once an entry is picked; only onDismiss reads it.
     */
    private boolean mblnTagIssueClicked = false;

    public static cTagIssueDialogFragment newInstance(){
        return new cTagIssueDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Remove the dialog title bar
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Get the view
            View view = inflater.inflate(R.layout.dialogfragment_tag_issue, container, false);
            // Get the view controls
            mtxtTagIssue1 = view.findViewById(R.id.tagissue_lblIssue1);
            mtxtTagIssue2 = view.findViewById(R.id.tagissue_lblIssue2);
            mtxtTagIssue3 = view.findViewById(R.id.tagissue_lblIssue3);
            // Add the OnClickListener to each of our text views
            mtxtTagIssue1.setOnClickListener(TagIssueClickListener);
            mtxtTagIssue2.setOnClickListener(TagIssueClickListener);
            mtxtTagIssue3.setOnClickListener(TagIssueClickListener);
            return view;
        }catch (Exception oEx){
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG,"onCreateView",getActivity(),oEx);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public View.OnClickListener TagIssueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View oView) {
            try {
                Log.d(kTAG, "Apply button click");
                // The flag is set before the callback, so the dismiss() below does not also report
                // onTagIssue_Dismiss.
                if (getActivity() instanceof iTagIssueListener) {
                    mblnTagIssueClicked = true;
                    ((iTagIssueListener) getActivity()).onTagIssue_Selected(oView);
                }

                // Runs whether or not the activity is a listener, so a click always closes this
                // dialog.
                dismiss();
            } catch (Exception oEx) {
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG, "oLevelItemClickListener", getActivity(), oEx);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Sets the width to match the parent and lets the height wrap the three entries.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // No entry was clicked, so the dialog was closed some other way, such as a back press.
            if (!mblnTagIssueClicked){                                                           // user may hit cancel
                if (getActivity() instanceof iTagIssueListener) {
                    ((iTagIssueListener) getActivity()).onTagIssue_Dismiss();
                }
            }

        }catch (Exception oEx){
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG,"onDismiss",getActivity(),oEx);
        }
        // Called outside the try, so the base dismissal runs even if the listener call throws.
        super.onDismiss(dialog);
    }
}
