package com.talrerex.homeport.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view used for the big label of the menu tiles (menu_complex_button); it behaves like a
 * plain TextView.
 */
public class LayoutedTextView extends TextView {

    /**
     * Layout inflation uses this two-argument constructor for a view declared in XML.
     */
    public LayoutedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
