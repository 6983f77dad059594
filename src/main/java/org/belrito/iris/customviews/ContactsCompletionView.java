package org.belrito.iris.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.tokenautocomplete.TokenCompleteTextView;

/** The recipients field of a new chat: each chosen DirectoryEntry shows as a token (tokenautocomplete's view). */
public class ContactsCompletionView extends TokenCompleteTextView<DirectoryEntry> {

    private int maxTokens = -1;
    private int defaultTextColor;
    private int limitColor;
    private boolean autoCompleteEnabled = true;
    private boolean singleTokenMode;

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxTokenLimit(int limit) {
        maxTokens = limit;
        setTokenLimit(limit);
    }

    public void setDefaultTextColor(int color) {
        defaultTextColor = color;
        setTextColor(color);
    }

    public void setLimitColor(int color) {
        limitColor = color;
    }

    public void setAutoCompleteEnabled(boolean enabled) {
        autoCompleteEnabled = enabled;
    }

    public void setSingleTokenMode(boolean singleTokenMode) {
        this.singleTokenMode = singleTokenMode;
    }

    public void setEditable(boolean editable) {
        setFocusable(editable);
        setFocusableInTouchMode(editable);
        setCursorVisible(editable);
    }

    @Override
    public boolean enoughToFilter() {
        return autoCompleteEnabled && super.enoughToFilter();
    }

    @Override
    public void addObject(DirectoryEntry object) {
        if (singleTokenMode) clear();
        super.addObject(object);
        if (maxTokens > 0) setTextColor(getObjects().size() + 1 >= maxTokens ? limitColor : defaultTextColor);
    }

    @Override
    protected View getViewForObject(DirectoryEntry entry) {
        TextView token = new TextView(getContext());
        token.setText(TextUtils.isEmpty(entry.getDisplayName()) ? entry.getNumber() : entry.getDisplayName());
        token.setTextColor(defaultTextColor);
        token.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        token.setPadding(pad, 0, pad, 0);
        return token;
    }

    @Override
    protected DirectoryEntry defaultObject(String completionText) {
        if (TextUtils.isEmpty(completionText)) return null;
        DirectoryEntry entry = new DirectoryEntry();
        entry.setDisplayName(completionText);
        entry.setNumber(completionText);
        return entry;
    }
}
