/*
 * Holds a row's text, type code and enabled flag; ItemListAdapter reads these to label rows and to
 * enable or disable them.
 */
package com.belrito.android.common.ui;

public class ListItem {
    private CharSequence text;
    private int type = -1;
    private boolean enabled = true;
    private int extraData = -1;
    
    public ListItem(CharSequence text, int type) {
        super();
        this.text = text;
        this.type = type;
    }

    public CharSequence getText() {
        return text;
    }
    
    public int getType() {
        return type;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
}
