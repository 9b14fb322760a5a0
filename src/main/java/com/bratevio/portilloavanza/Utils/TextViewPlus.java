/*
 * TextView subclass that adds no behaviour of its own: each of its three constructors passes its
 * arguments straight to the matching TextView constructor, so layouts inflate it like a plain
 * TextView.
 */
package com.bratevio.portilloavanza.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView usado como etiqueta en los layouts.
 */
public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
