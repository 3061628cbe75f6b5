/*
 * Builds an editor for a Paint as a scrolling vertical list of labelled controls, each seeded from
 * the current paint's values. The helper methods each append a label and a control to the shared
 * layout and return the control, so onCreateDialog can read it back when OK is pressed. On OK the
 * control values are written into a fresh copy of the paint, and the copy goes to the listener if
 * one is set. Cancel just closes the dialog, and the caller's paint is only read, never changed.
 */
package uk.co.ixnenex.innovise.servicetrac.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

/**
 * Edits a copy of the drawing paint: colour, alpha, style, dither, stroke width, anti-alias, line
 * cap, typeface and text size. OK hands the edited paint to the listener. Callers must set the
 * paint and the listener before the dialog is shown; neither is kept in saved state.
 */
public class DrawAttribsDialog extends DialogFragment {

    /**
     * Parallel arrays: a typeface spinner position indexes both, so they must keep the same length
     * and order.
     */
    private static final String[] kTYPEFACE_NAMES = { "Default", "Sans serif", "Serif", "Monospace" };
    private static final Typeface[] kTYPEFACES = { Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE };

    private Paint mPaint;
    /**
     * May be null; OK then builds the edited paint but nobody receives it.
     */
    private OnCustomViewDialogListener onCustomViewDialogListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DrawAttribsDialog() {
    }

    public static DrawAttribsDialog newInstance() {
        return new DrawAttribsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Because this is a copy, attributes with no control here (for example the shader) carry
        // over unchanged, and the caller's paint stays as it was.
        final Paint oPaint = new Paint(mPaint);

        LinearLayout lytAttribs = new LinearLayout(getContext());
        lytAttribs.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px.
        int intPadding = (int) (16 * getResources().getDisplayMetrics().density);
        lytAttribs.setPadding(intPadding, intPadding, intPadding, intPadding);

        final SeekBar sbRed = mAddSeekBar(lytAttribs, "Red", 255, Color.red(mPaint.getColor()));
        final SeekBar sbGreen = mAddSeekBar(lytAttribs, "Green", 255, Color.green(mPaint.getColor()));
        final SeekBar sbBlue = mAddSeekBar(lytAttribs, "Blue", 255, Color.blue(mPaint.getColor()));
        final SeekBar sbAlpha = mAddSeekBar(lytAttribs, "Alpha", 255, mPaint.getAlpha());
        // The cast truncates, so a stroke width of 2.7 starts the bar at 2 and OK saves a whole
        // number.
        final SeekBar sbStrokeWidth = mAddSeekBar(lytAttribs, "Stroke width", 100, (int) mPaint.getStrokeWidth());
        final SeekBar sbTextSize = mAddSeekBar(lytAttribs, "Text size", 200, (int) mPaint.getTextSize());
        // Spinner positions equal enum ordinals because mNames lists values() in declaration
        // order, and OK maps the position back through values().
        final Spinner spStyle = mAddSpinner(lytAttribs, "Style", mNames(Paint.Style.values()), mPaint.getStyle().ordinal());
        final Spinner spCap = mAddSpinner(lytAttribs, "Line cap", mNames(Paint.Cap.values()), mPaint.getStrokeCap().ordinal());
        final Spinner spTypeface = mAddSpinner(lytAttribs, "Typeface", kTYPEFACE_NAMES,
                Math.max(0, Arrays.asList(kTYPEFACES).indexOf(mPaint.getTypeface())));
        final CheckBox chkDither = mAddCheckBox(lytAttribs, "Dither", mPaint.isDither());
        final CheckBox chkAntiAlias = mAddCheckBox(lytAttribs, "Anti-alias", mPaint.isAntiAlias());

        // The scroll view lets the whole list be reached on short screens.
        ScrollView oScroller = new ScrollView(getContext());
        oScroller.addView(lytAttribs);

        return new AlertDialog.Builder(getContext())
                .setView(oScroller)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Color.rgb gives a fully opaque colour, so setAlpha must come after it or
                        // the chosen alpha would be lost.
                        oPaint.setColor(Color.rgb(sbRed.getProgress(), sbGreen.getProgress(), sbBlue.getProgress()));
                        oPaint.setAlpha(sbAlpha.getProgress());
                        oPaint.setStrokeWidth(sbStrokeWidth.getProgress());
                        oPaint.setTextSize(sbTextSize.getProgress());
                        oPaint.setStyle(Paint.Style.values()[spStyle.getSelectedItemPosition()]);
                        oPaint.setStrokeCap(Paint.Cap.values()[spCap.getSelectedItemPosition()]);
                        // The chosen position always indexes kTYPEFACES, since the spinner lists
                        // kTYPEFACE_NAMES of the same length.
                        oPaint.setTypeface(kTYPEFACES[spTypeface.getSelectedItemPosition()]);
                        oPaint.setDither(chkDither.isChecked());
                        oPaint.setAntiAlias(chkAntiAlias.isChecked());
                        if (onCustomViewDialogListener != null) {
                            onCustomViewDialogListener.onRefreshPaint(oPaint);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    /**
     * Adds a label showing the value, then a seek bar from 0 to intMax.
     */
    private SeekBar mAddSeekBar(LinearLayout lytParent, final String strLabel, int intMax, int intValue) {
        final TextView lblLabel = new TextView(getContext());
        // Shows the starting value until the user moves the bar.
        lblLabel.setText(strLabel + ": " + intValue);
        lytParent.addView(lblLabel);

        SeekBar sbValue = new SeekBar(getContext());
        sbValue.setMax(intMax);
        sbValue.setProgress(intValue);
        // The listener is attached after setProgress, so the initial setProgress does not call it.
        sbValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label in step with every progress change, whether from touch or from
                // code.
                lblLabel.setText(strLabel + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        lytParent.addView(sbValue);
        return sbValue;
    }

    private Spinner mAddSpinner(LinearLayout lytParent, String strLabel, String[] astrItems, int intSelected) {
        TextView lblLabel = new TextView(getContext());
        lblLabel.setText(strLabel);
        lytParent.addView(lblLabel);

        Spinner spValue = new Spinner(getContext());
        ArrayAdapter<String> oAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, astrItems);
        oAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spValue.setAdapter(oAdapter);
        // intSelected must be a valid index into astrItems.
        spValue.setSelection(intSelected);
        lytParent.addView(spValue);
        return spValue;
    }

    private CheckBox mAddCheckBox(LinearLayout lytParent, String strLabel, boolean blnChecked) {
        CheckBox chkValue = new CheckBox(getContext());
        chkValue.setText(strLabel);
        chkValue.setChecked(blnChecked);
        lytParent.addView(chkValue);
        return chkValue;
    }

    /**
     * Returns enum names in declaration order, so entry i is the constant with ordinal i.
     */
    private static String[] mNames(Enum<?>[] aeValues) {
        String[] astrNames = new String[aeValues.length];
        for (int i = 0; i < aeValues.length; i++) {
            astrNames[i] = aeValues[i].name();
        }
        return astrNames;
    }

    /**
     * Keeps the reference only; onCreateDialog copies it when the dialog is built.
     */
    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public void setOnCustomViewDialogListener(OnCustomViewDialogListener listener) {
        onCustomViewDialogListener = listener;
    }

    public interface OnCustomViewDialogListener {
        /**
         * Receives the edited copy, a different Paint object from the one passed to setPaint.
         */
        void onRefreshPaint(Paint paint);
    }
}
