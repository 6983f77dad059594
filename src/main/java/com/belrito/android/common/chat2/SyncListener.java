/*
 * Three callbacks for a sync run: start, progress reported per entity id as a long, and stop.
 */
package com.belrito.android.common.chat2;

public interface SyncListener {
    void onStart();

    void onUpdate(String entityId, long progress);

    void onStop();
}
