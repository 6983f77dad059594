package com.belrito.android.umslibrary.model;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

/**
 * this class contains configuration for the EditText
 */
public class EditTextStyle {

    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    /**
     * display icon
     */
    private Drawable icon;

    /**
     * minimum width of the edit view.
     */
    private int minWidth;

    /**
     * height of the edit view.
     */
    private int height;

    /**
     * text to display
     */
    private String text;

    /**
     * sets whether value is editable
     */
    private boolean editable;

    /**
     * default constructor
     */
    public EditTextStyle() {
        super();
        // Values start as editable. The enabled flag is not set here, so it starts as false until
        // setEnabled is called.
        this.editable = true;
    }

    /**
     * sets if the value is enabled for editing.
     *
     * @param enabled - indicates the enabled state.
     */
    public void setEnabled(boolean enabled) {
        // The enabled state is kept apart from editable, and changing one does not change the
        // other.
        this.enabled = enabled;
    }

    /**
     * indicate if the textview is enabled.
     *
     * @return return the enabled state of the control.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * hint to display.
     */
    private String hint;
    /**
     * max number of lines of editing.
     */
    private int maxLines;
    /**
     * sets the enabled state.
     */
    private boolean enabled;
    /**
     * fulfills the actions.
     */
    private TextView.OnEditorActionListener editorActionListener;
    /**
     * fulfills the focus actions.
     */
    private View.OnFocusChangeListener focusChangeListener;

    /**
     * returns the constraint on the input to be entered in to the text view.
     *
     * @return the input type
     * @see InputType - InputType passed to the edit view.
     */
    public int getInputType() {
        return inputType;
    }

    /**
     * input type of the edit view.
     */
    private int inputType;

    /**
     * sets the input type; plain text and password types make the value not editable.
     *
     * @param inputType the input type
     */
    public void setInputType(int inputType) {
        // Only exact matches clear editable. A combined value such as TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD (1 | 0x80 = 129) leaves editable unchanged. No input type
        // sets editable back to true, and a later setEditable call overrides what this method did.
        this.inputType = inputType;
        if (this.inputType == InputType.TYPE_CLASS_TEXT || this.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            this.editable = false;
        }
    }

    /**
     * sets the text
     *
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * returns the text.
     *
     * @return String
     */
    public String getText() {
        return this.text;
    }

    /**
     * sets the input hint
     *
     * @param hint
     */
    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * returns the text hint
     *
     * @return String
     */
    public String getHint() {
        return this.hint;
    }

    /**
     * returns the max number of lines to display.
     */
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * sets number of lines.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    private String subtitle;
    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getMinWidth() {
        return this.minWidth;
    }

    public void setEditorActionListener(TextView.OnEditorActionListener l) {
        this.editorActionListener = l;
    }

    public TextView.OnEditorActionListener getEditorActionListener() {
        return this.editorActionListener;
    }

    private int width;
    public int getWidth() {
        return width;
    }

    public void setFocusChangeListener(View.OnFocusChangeListener l) {
        this.focusChangeListener = l;
    }

    public View.OnFocusChangeListener getFocusChangeListener() {
        return this.focusChangeListener;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
