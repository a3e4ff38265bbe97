package com.galtelio.jonasapp;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws and measures its text with the Typeface it is given, instead of
 * looking a typeface up by family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    /**
     * The family is passed only to the superclass. Drawing and measuring both use the given
     * typeface.
     */
    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        // The typeface is also set when measuring, so the measured width matches the drawn text.
        textPaint.setTypeface(mTypeface);
    }
}
