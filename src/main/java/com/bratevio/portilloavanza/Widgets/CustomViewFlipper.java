/*
 * ViewFlipper subclass that only forwards its two constructors; the one taking an attribute set is
 * what lets layouts inflate it.
 */
package com.bratevio.portilloavanza.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper de las imágenes del mensaje emergente (OnBoarding).
 */
public class CustomViewFlipper extends ViewFlipper {

    public CustomViewFlipper(Context context) {
        super(context);
    }

    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
