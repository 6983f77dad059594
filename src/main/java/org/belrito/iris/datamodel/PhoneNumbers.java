/*
 * Extends DirectoryEntry with separate home and work number strings, each null until set through
 * its setter.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.xsilibrary.directory.DirectoryEntry;

public class PhoneNumbers extends DirectoryEntry {
    private String home;
    private String work;

    public void setHome(String home) {
        this.home = home;
    }

    public String getHome() {
        return home;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getWork() {
        return work;
    }
}
