/*
 * Keeps one history record identified by an int key, with optional title, detail, timestamp and
 * state; equality uses the key alone.
 */
package org.belrito.iris.datamodel;

public class HistoryEntry {

    /**
     * -1 means no state has been set yet; setState replaces it.
     */
    private int state = -1;
    private String title;
    private String detail;
    private long timestamp;
    private int key;

    public HistoryEntry(int k) {
        key = k;
    }

    public HistoryEntry(int k, String detail, long timestamp) {
        key = k;
        this.detail = detail;
        this.timestamp = timestamp;
    }

    public int getKey() {
        return key;
    }

    public String getDetail() {
        return detail;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Compares only the key, so two entries with the same key but different detail or timestamp
     * are equal, which lets list lookups such as indexOf find an entry by key.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof HistoryEntry) {
            HistoryEntry e = (HistoryEntry) o;
            return e.getKey() == key;
        }
        return false;
    }
}
