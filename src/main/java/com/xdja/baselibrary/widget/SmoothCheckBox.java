/*
 * CheckBox whose change listener receives the SmoothCheckBox itself rather than a plain
 * CompoundButton. It does this by wrapping the given listener inside the platform one.
 */
package com.xdja.baselibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 选择框，选中状态改变时回调 OnCheckedChangeListener
 */
public class SmoothCheckBox extends CheckBox {

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        // Passes this rather than buttonView. The listener must not be null, because the wrapper
        // calls it on every state change without a check.
        super.setOnCheckedChangeListener((buttonView, isChecked) -> listener.onCheckedChanged(this, isChecked));
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }
}
