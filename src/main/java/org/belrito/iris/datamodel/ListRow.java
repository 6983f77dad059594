/*
 * Models a list row with an int type, label, title, subtitle, selection and enabled flags, a text
 * color resource and an optional Location2. getDisplayText builds the secondary text from the
 * subtitle and, for some types, the Location2's formatted time.
 */
package org.belrito.iris.datamodel;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.datamodel.db.Location2;

public class ListRow {

    /**
     * This default only survives the no-argument and type-only constructors; the label
     * constructors pass -1 or an explicit color instead, e.g. new ListRow(1, "x") leaves textColor
     * at -1.
     */
    private int textColor = R.color.PrimaryContentText;
    private int type;
    private CharSequence label;
    private String subtitle;
    private String title;
    private boolean selected;
    private boolean enabled = true;
    private long sortOrder = Integer.MIN_VALUE;
    private Location2 number;

    public ListRow() {
    }

    public ListRow(int kind) {
        type = kind;
    }

    public ListRow(int kind, CharSequence label, String subtitle, int textColor) {

        this.label = label;
        this.subtitle = subtitle;
        this.type = kind;
        this.textColor = textColor;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ListRow(int kind, CharSequence label) {
        this(kind, label, null, -1);
    }

    public ListRow(int kind, CharSequence label, String subtitle) {
        this(kind, label, subtitle, -1);
    }

    public ListRow(int kind, CharSequence label, int textColor) {
        this(kind, label, null, textColor);
    }

    public int getType() {
        return type;
    }

    public int getTextColor() {
        return textColor;
    }

    public CharSequence getLabel() {
        return label;
    }

    /**
     * Without a Location2 this returns the subtitle. With one: type 3 gives subtitle, a space and
     * the formatted time, e.g. subtitle "Home" and time text T give "Home T"; type 4 gives the
     * subtitle plus a trailing space; type 6 gives the time alone; other types give the subtitle.
     * A null subtitle is concatenated as the text "null" in types 3 and 4.
     */
    public String getDisplayText() {
        if (number != null) {
            switch (type) {
                case 3:
                    if (number != null) {
                        return subtitle + " " + number.getFormattedTime();
                    } else {
                        return subtitle;
                    }

                case 4:
                    return subtitle + " ";
                case 6:
                    return number.getFormattedTime();
                default:
                    return subtitle;
            }
        } else {
            return subtitle;
        }
    }

    /**
     * Returns an empty string rather than null when no Location2 is set, so callers can show the
     * result directly.
     */
    public String getNumberText() {
        if (number != null) {
            return number.getFormattedTime();
        } else {
            return "";
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setNumber(Location2 number) {
        this.number = number;
    }

    public Location2 getNumber() {
        return number;
    }

}
