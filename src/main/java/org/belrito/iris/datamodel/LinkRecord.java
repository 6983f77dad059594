/*
 * Describes one link item by a fixed key, kind and rank, plus mutable layout and state values
 * (active, priority, span, offset, visibility, subtitle resource) and an optional LinkBean.Link;
 * equality depends on the key alone.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

public class LinkRecord {
    private int retries = 0;
    private int key;
    private int kind;
    private int rank;
    private boolean active;
    private int priority;
    private int span;
    private LinkBean.Link link;
    private int offset;
    /**
     * Items start visible; active starts false, and priority, span, offset and subtitle start at 0
     * until their setters run.
     */
    private boolean visible = true;
    private int subtitle;

    public LinkRecord(int key, int kind, int rank) {
        this.key = key;
        this.kind = kind;
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public int getKey() {
        return key;
    }

    public int getKind() {
        return kind;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Matches on key only; a null argument returns false, and the argument must be a LinkRecord or
     * null because the unchecked cast throws ClassCastException for any other type.
     */
    @Override
    public boolean equals(Object obj) {
        LinkRecord r = (LinkRecord) obj;
        return (r != null && r.getKey() == this.key);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public int getSpan() {
        return span;
    }

    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** String resource shown under the item's title (0: none), e.g. the DND state of the call-type item. */
    public void setSubtitle(int subtitle) {
        this.subtitle = subtitle;
    }

    public int getSubtitle() {
        return subtitle;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
