/*
 * Draws person mentions in the primary-button color with fake bold, as a ClickableSpan whose
 * onClick does nothing. HtmlFormatter creates one for spark-mention elements of data-object-type
 * person.
 */
package com.belrito.android.common.spans;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat2.ChatManager;

public class PersonMentionSpan extends ClickableSpan {
    private final int color;

    public PersonMentionSpan(Context context) {
        final ColorScheme dataStore = ChatManager.getInstance().getDataStore();
        color = dataStore.getPrimaryButton(context);
    }

    /**
     * Does not call the superclass, so ClickableSpan's default link color and underline are not
     * applied; the color was captured once in the constructor.
     */
    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(color);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void onClick(@NonNull View widget) {
        // Clicks on mentions are ignored.
    }
}
