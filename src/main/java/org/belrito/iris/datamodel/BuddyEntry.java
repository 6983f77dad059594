/*
 * Holds one row of a buddy list: an int kind plus whichever of count, label, detail, checked flag,
 * directory contact and presence the chosen constructor fills in. Fields a constructor does not
 * set keep Java defaults (0, false, null), and only the checked flag can change after
 * construction.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;

public class BuddyEntry {
    private int kind;
    private int count;
    private String label;
    private String detail;
    private boolean checked;
    private String name;
    private PresenceBean presence;
    private DirectoryEntry contact;

    public BuddyEntry() {
    }

    public BuddyEntry(int kind) {
        this.kind = kind;
    }

    public BuddyEntry(int kind, DirectoryEntry contact) {
        this.kind = kind;
        this.contact = contact;
    }

    /**
     * Pairs a directory contact with its presence; presence stays null when the entry is built
     * through the two-argument form.
     */
    public BuddyEntry(int kind, DirectoryEntry contact, PresenceBean pb) {
        this.kind = kind;
        this.contact = contact;
        this.presence = pb;
    }

    public BuddyEntry(int kind, int count, String label) {
        this.count = count;
        this.label = label;
        this.kind = kind;
    }

    public BuddyEntry(int kind, int count, String label, String detail) {
        this.count = count;
        this.label = label;
        this.kind = kind;
        this.detail = detail;
    }

    /**
     * Count-plus-checkbox form; label and detail stay null, so getLabel returns null for entries
     * built this way.
     */
    public BuddyEntry(int kind, int count, boolean checked) {
        this.count = count;
        this.checked = checked;
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public DirectoryEntry getContact() {
        return contact;
    }

    public PresenceBean getPresence() {
        return presence;
    }
}
