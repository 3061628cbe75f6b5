/*
 * Shows a proof-of-presence dialog with no title bar. It offers a tag-issue button and, when the
 * sync settings allow it, a scan button, and reports the user's choice to the hosting activity
 * through iProofOfPresenceListener. newInstance picks the title text, and onCreateView builds the
 * view and wires the two click handlers. Each handler sets its flag, notifies the activity and
 * dismisses, and onDismiss reads those flags so the activity gets onPOP_Dismiss only when neither
 * button was pressed. If the host activity does not implement the interface, it gets no callbacks
 * and button clicks leave the dialog open.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

// *******************************************************************
//  Dialog to display Proof Of Presence options
// *******************************************************************
public class cProofOfPresenceDialogFragment  extends DialogFragment {
    private static final String kTAG ="cPoPDialogFragment";
    /**
     * Static, so every instance shares it. Whatever the latest newInstance call stored is what any
     * instance shows when its view is built, and null leaves the layout's own title text.
     */
    private static String mStringTextTitle;
    /**
     * A button click calls its own method and suppresses onPOP_Dismiss; any other way of closing
     * the dialog calls onPOP_Dismiss.
     */
    public interface iProofOfPresenceListener {
        void onPOP_TagIssue_Click();
        void onPOP_Scan_Click();
        void onPOP_Dismiss();
    }
    /**
     * Set just before a button's callback and dismiss(), so onDismiss can tell a chosen option
     * from a cancel.
     */
    private boolean mblnTagIssueClicked = false;
    private boolean mblnScanClicked = false;

    // *******************************************************************
    // Class Initialisation
    // *******************************************************************
    public static cProofOfPresenceDialogFragment newInstance(boolean ScanQuestion){
        // For example, newInstance(true) sets the title to "Scan Tag", while newInstance(false)
        // clears it so the layout's default title stays.
        if (ScanQuestion){
            mStringTextTitle = "Scan Tag";
        } else {
            mStringTextTitle = null;
        }
        return new cProofOfPresenceDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before content is added to the dialog window, which is why it
        // comes first here.
        try {
            // Remove the dialog title bar
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Get the view
            View view = inflater.inflate(R.layout.dialogfragment_proofofpresence, container, false);
            // Set controls onClick listeners
            AppCompatButton oTagIssueButton = view.findViewById(R.id.pop_btnTagIssue);
            AppCompatButton oScanButton = view.findViewById(R.id.pop_btnScan);
            TextView otxtWarning = view.findViewById(R.id.pop_txtmessage);
            TextView otxtTitle= view.findViewById(R.id.pop_titletxt);
            // The title text is only replaced when newInstance supplied one.
            if( mStringTextTitle != null){
                otxtTitle.setText(mStringTextTitle);
            }
            oTagIssueButton.setOnClickListener(btnTagIssue_Click);
            oScanButton.setOnClickListener(btnScan_Click);
            // Set the Scan button visibility based on whether the Scan button is enabled in the settings
            if(cSyncAgentSettings.getShowBarcodeScanButton(getContext())){
                otxtWarning.setText(R.string.pop_message);
                oScanButton.setVisibility(View.VISIBLE);
            }else {
                otxtWarning.setText(R.string.pop_message_nfc);
                oScanButton.setVisibility(View.INVISIBLE);
            }
            return view;
        }catch (Exception oEx){
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG,"onCreateView",getActivity(),oEx);
        }
        // Reached only when building the view threw and was logged; the base implementation's view
        // is returned instead.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // calls the onPOP_TagIssue_Click function on the listener activity
    private View.OnClickListener btnTagIssue_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The activity is checked on every click rather than cached. The flag is set
                // before the callback so the dismiss() that follows does not also report
                // onPOP_Dismiss.
                if (getActivity() instanceof cProofOfPresenceDialogFragment.iProofOfPresenceListener) {
                    mblnTagIssueClicked = true;
                    ((cProofOfPresenceDialogFragment.iProofOfPresenceListener) getActivity()).onPOP_TagIssue_Click();
                    dismiss();
                }
            }catch (Exception oEx){
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG,"btnTagIssue_Click",getActivity(),oEx);
            }
        }
    };
    // calls the onPOP_Scan_Click function on the listener activity
    private View.OnClickListener btnScan_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Same order as the tag-issue handler: flag, then callback, then dismiss.
                if (getActivity() instanceof cProofOfPresenceDialogFragment.iProofOfPresenceListener) {
                    mblnScanClicked = true;
                    ((cProofOfPresenceDialogFragment.iProofOfPresenceListener) getActivity()).onPOP_Scan_Click();
                    dismiss();
                }
            }catch (Exception oEx){
                cApplicationData.LogExceptionInGoogleAnalytics(kTAG,"btnScan_Click",getActivity(),oEx);
            }
        }
    };

    // if user dismisses without choosing an option, call onPOP_Dismiss on the activity
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Both flags false means the dialog closed without either button being chosen.
            if (!mblnScanClicked && !mblnTagIssueClicked){
                if (getActivity() instanceof cProofOfPresenceDialogFragment.iProofOfPresenceListener) {
                    ((cProofOfPresenceDialogFragment.iProofOfPresenceListener) getActivity()).onPOP_Dismiss();
                }
            }
        }catch (Exception oEx){
            cApplicationData.LogExceptionInGoogleAnalytics(kTAG,"onDismiss",getActivity(),oEx);
        }
        // Called outside the try, so the base dismissal runs even if the listener call throws.
        super.onDismiss(dialog);
    }
}
