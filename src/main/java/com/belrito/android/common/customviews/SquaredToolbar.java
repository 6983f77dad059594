/*
 * Routes title and subtitle calls to child TextViews found by id when the layout provides them,
 * and falls back to the standard Toolbar behavior when it does not. The child lookups are cached
 * in two fields and retried lazily, because children defined in XML may not be attached yet when
 * the constructor runs. The subtitle view is shown or hidden to match the text it is given.
 */
package com.belrito.android.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.AppResources;

public class SquaredToolbar extends Toolbar {
    private TextView titleView;
    private TextView subtitleView;
    
    public SquaredToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // May leave either field null; hasTitleView and hasSubtitleView look again later.
        findViews();
    }
    
    private void findViews() {
        titleView = (TextView) findViewById(AppResources.Ids.title_text);
        subtitleView = (TextView) findViewById(AppResources.Ids.subtitle_text);
    }
    
    @Override
    public void setTitle(int resId) {
        if(hasTitleView()) {
            titleView.setText(resId);
        } else {
            super.setTitle(resId);
        }
    }
    
    @Override
    public void setTitle(CharSequence title) {
        // A null title goes to the superclass, so the custom view keeps its previous text.
        if(hasTitleView() && title != null) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }
    
    @Override
    public void setTitleTextAppearance(Context context, int resId) {
        if(hasTitleView()) {
            titleView.setTextAppearance(context, resId);
        } else {
            super.setTitleTextAppearance(context, resId);
        }
    }
    
    @Override
    public void setTitleTextColor(int color) {
        if(hasTitleView()) {
            titleView.setTextColor(color);
        } else {
            super.setTitleTextColor(color);
        }
    }
    
    @Override
    public void setSubtitle(int resId) {
        if(hasSubtitleView()) {
            // Resource subtitles always make the view visible, without the blank check that string
            // subtitles get.
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(resId);
        } else {
            super.setSubtitle(resId);
        }
    }
    
    @Override
    public void setSubtitle(CharSequence subtitle) {
        if(hasSubtitleView() && subtitle != null) {
            subtitleView.setText(subtitle);
            // Whitespace-only text hides the view: "  \t" is blank, so the view becomes GONE.
            subtitleView.setVisibility(isBlank(subtitle.toString()) ? View.GONE : View.VISIBLE);
        } else {
            // For a null subtitle or a missing custom view, any custom view is hidden and Toolbar
            // then handles the value.
            if(subtitleView != null) {
                subtitleView.setVisibility(View.GONE);
            }
            super.setSubtitle(subtitle);
        }
    }
    
    /**
     * Counts only space, tab, newline, form feed and carriage return as blank; other Unicode
     * spaces count as content.
     */
    private boolean isBlank(String string) {
        if (string == null || string.length() == 0) {
            return true;
        }
        int l = string.length();
        for (int i = 0; i < l; i++) {
            if (!isWhitespaceCodePoint(string.codePointAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean isWhitespaceCodePoint(int cp) {
        return cp == ' '
                || cp == '\t'
                || cp == '\n'
                || cp == '\f'
                || cp == '\r';
    }

    
    @Override
    public void setSubtitleTextAppearance(Context context, int resId) {
        if(hasSubtitleView()) {
            subtitleView.setTextAppearance(context, resId);
        } else {
            super.setSubtitleTextAppearance(context, resId);
        }
    }
    
    @Override
    public void setSubtitleTextColor(int color) {
        if(hasSubtitleView()) {
            subtitleView.setTextColor(color);
        } else {
            super.setSubtitleTextColor(color);
        }
    }
    
    private boolean hasTitleView() {
        // Retries the lookup on each call until the view is found, then keeps the cached
        // reference.
        if(titleView == null) {
            titleView = (TextView) findViewById(AppResources.Ids.title_text);
        }
        return titleView != null;
    }
    
    private boolean hasSubtitleView() {
        if(subtitleView == null) {
            subtitleView = (TextView) findViewById(AppResources.Ids.subtitle_text);
        }
        return subtitleView != null;
    }
    
    @Override
    public CharSequence getTitle() {
       // Reports the custom view's text when that view exists, so the result matches what setTitle
       // wrote.
       return hasTitleView() ? titleView.getText() : super.getTitle();
    }
}
