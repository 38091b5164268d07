package it.brinobex.tracking_online.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan che disegna il testo con un Typeface caricato dagli asset (titolo dell'action bar).
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applicaFont(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applicaFont(paint, newType);
    }

    private static void applicaFont(Paint paint, Typeface tf) {
        // mantiene grassetto e corsivo dello stile precedente
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
        if ((fake & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
        paint.setTypeface(tf);
    }
}
