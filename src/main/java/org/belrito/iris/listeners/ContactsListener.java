/*
 * Extends the directory listener with one callback that delivers a list of directory entries
 * together with a query ID string.
 */
package org.belrito.iris.listeners;

import java.util.ArrayList;

import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;

public interface ContactsListener extends DirectoryListener {

    void onContactsLoaded(ArrayList<DirectoryEntry> contactsList, String queryID);

}
