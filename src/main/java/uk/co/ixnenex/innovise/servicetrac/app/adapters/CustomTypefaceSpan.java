package uk.co.ixnenex.innovise.servicetrac.app.adapters;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the text it covers in the given typeface, such as the icon font.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface moTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        moTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Both overrides set the same typeface, so the text is measured and drawn alike. The
        // family given to the constructor plays no part in either.
        ds.setTypeface(moTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(moTypeface);
    }
}
