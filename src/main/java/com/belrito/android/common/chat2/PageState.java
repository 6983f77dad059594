/*
 * Plain holder for a paging window: a position and a limit, both starting at 0, plus a name and a
 * version, all set through setters without any checks.
 */
package com.belrito.android.common.chat2;

public class PageState {

    private int version;
    private int position = 0;
    private int limit = 0;
    private String name;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
