/*
 * Applies the platform sans-serif face in normal weight when the view is inflated from XML, which
 * is the only constructor shown.
 */
package com.test.user.customviews.typefaces;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text in the app's regular sans-serif face.
 */
public class TypeFaceGoogle extends TextView {
    public TypeFaceGoogle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    }
}
