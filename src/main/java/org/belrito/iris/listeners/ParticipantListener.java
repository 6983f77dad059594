/*
 * Callback for participant changes: a whole loaded list, one added entry, a cleared list and an
 * empty list.
 */
package org.belrito.iris.listeners;

import java.util.ArrayList;

import com.belrito.android.xsilibrary.directory.DirectoryEntry;

public interface ParticipantListener {
    void onParticipantsLoaded(final ArrayList<DirectoryEntry> contacts);

    void onParticipantAdded(final DirectoryEntry contact);

    void onParticipantsCleared();

    void onParticipantsEmpty();
}
