package com.belrito.android.common.activity;

/**
 * Class for displaying list items
 */
public class ListItem {

    /**
     * the text of the item
     */
    private CharSequence text;

    /**
     * resID of the icon
     */
    private int iconResId = -1;

    /**
     * determines whether this item should be enabled or not
     */
    private boolean enabled = true;

    /**
     * sort order of this item
     */
    private int sortOrder = -1;

    /**
     * Constructor
     *
     * @param text   text to disply
     * @param iconId iconId
     */
    public ListItem(CharSequence text, int iconId) {
        // Leaves enabled true; sortOrder stays -1 with either constructor.
        this.text = text;
        // Stored only: ListItemAdapter shows the text and enabled state but not this icon.
        this.iconResId = iconId;
    }

    /**
     * Constructor
     *
     * @param text    text to display
     * @param iconId  iconId
     * @param enabled enabled
     */
    public ListItem(CharSequence text, int iconId, boolean enabled) {
        this.text = text;
        this.iconResId = iconId;
        this.enabled = enabled;
    }

    /**
     * Get the item text
     *
     * @return item text
     */
    public CharSequence getText() {
        return this.text;
    }

    /**
     * Get the item icon
     *
     * @return item icon
     */
    public int getIconResId() {
        return this.iconResId;
    }

    /**
     * Get whether the item is enabled or not
     *
     * @return true if item is enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }
}
