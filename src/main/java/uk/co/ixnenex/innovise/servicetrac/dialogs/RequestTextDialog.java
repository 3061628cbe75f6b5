/*
 * Shows an AlertDialog holding one EditText prefilled from the text given to newInstance, and
 * reports the outcome through an optional listener. The prefill travels in the fragment arguments,
 * but the listener is only a field. A dialog rebuilt by the framework therefore calls back nobody
 * until setOnRequestTextListener is called again.
 */
package uk.co.ixnenex.innovise.servicetrac.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Asks for a line of text. OK hands the typed text to the listener; Cancel, Back or a tap outside
 * tells the listener the request was cancelled.
 */
public class RequestTextDialog extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the prefill and onCreateDialog reads it back.
     */
    private static final String kARG_TEXT = "text";

    private OnRequestTextListener onRequestTextListener;

    public RequestTextDialog() {
    }

    /**
     * Use this instead of the bare constructor: onCreateDialog reads getArguments(), which is null
     * when no arguments were set.
     */
    public static RequestTextDialog newInstance(String text) {
        RequestTextDialog dialog = new RequestTextDialog();
        Bundle args = new Bundle();
        args.putString(kARG_TEXT, text);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText txtText = new EditText(getContext());
        // Confirming an untouched field hands back the prefill unchanged.
        txtText.setText(getArguments().getString(kARG_TEXT));

        return new AlertDialog.Builder(getContext())
                .setView(txtText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onRequestTextListener != null) {
                            onRequestTextListener.onRequestTextConfirmed(txtText.getText().toString());
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button press dismisses the dialog rather than cancelling it, so
                        // onCancel does not fire as well and the listener hears of the cancel
                        // once.
                        if (onRequestTextListener != null) {
                            onRequestTextListener.onRequestTextCancelled();
                        }
                    }
                }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onRequestTextListener != null) {
            onRequestTextListener.onRequestTextCancelled();
        }
    }

    public void setOnRequestTextListener(OnRequestTextListener listener) {
        onRequestTextListener = listener;
    }

    public interface OnRequestTextListener {
        void onRequestTextConfirmed(String text);

        void onRequestTextCancelled();
    }
}
