/*
 * Draws group mentions in the color scheme's primary-button color with fake bold, without making
 * them clickable. HtmlFormatter creates one for each spark-mention element whose data-object-type
 * is groupMention.
 */
package com.belrito.android.common.spans;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat2.ChatManager;

public class GroupMentionSpan extends CharacterStyle implements UpdateAppearance {
    public static String ALL_MENTION_KEYWORD = "all";
    public static String HERE_MENTION_KEYWORD = "here";

    private int color;

    /**
     * Reads the color once from the chat data store, so an existing span keeps the color it was
     * built with.
     */
    GroupMentionSpan(Context context) {
        final ColorScheme dataStore = ChatManager.getInstance().getDataStore();
        color = dataStore.getPrimaryButton(context);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(color);
        textPaint.setFakeBoldText(true);
    }
}
