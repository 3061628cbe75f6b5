/*
 * Builds an AlertDialog list from the title and choices that newInstance stores in the fragment
 * arguments, and passes the tapped position to an optional listener. Only a tap reports anything:
 * Back or a tap outside closes the dialog with no callback. The listener is not kept in the
 * arguments, so it must be set again on a dialog the framework rebuilds.
 */
package uk.co.ixnenex.innovise.servicetrac.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a title and a list of choices, and hands the index of the tapped choice to the listener.
 */
public class SelectChoiceDialog extends DialogFragment {

    private static final String kARG_TITLE = "title";
    private static final String kARG_CHOICES = "choices";

    private OnChoiceDialogListener onChoiceDialogListener;

    public SelectChoiceDialog() {
    }

    public static SelectChoiceDialog newInstance(String title, String... choices) {
        SelectChoiceDialog dialog = new SelectChoiceDialog();
        Bundle args = new Bundle();
        args.putString(kARG_TITLE, title);
        args.putStringArray(kARG_CHOICES, choices);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setTitle(getArguments().getString(kARG_TITLE))
                .setItems(getArguments().getStringArray(kARG_CHOICES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onChoiceDialogListener != null) {
                            // which is the zero-based position in the choices array, so tapping
                            // the second of three choices gives 1.
                            onChoiceDialogListener.onChoiceSelected(which);
                        }
                    }
                }).create();
    }

    public void setOnChoiceDialogListener(OnChoiceDialogListener listener) {
        onChoiceDialogListener = listener;
    }

    public interface OnChoiceDialogListener {
        void onChoiceSelected(int which);
    }
}
