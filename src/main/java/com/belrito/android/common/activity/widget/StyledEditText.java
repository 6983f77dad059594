package com.belrito.android.common.activity.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

import com.belrito.android.common.branding.DynamicBranding;

/**
 * An EditText in the app's branding (as DynamicBranding styles edit fields).
 */
public class StyledEditText extends AppCompatEditText {

    public StyledEditText(Context context) {
        super(context);
        DynamicBranding.applyEditTextBranding2(this);
    }
}
