/*
 * Tracks presence for a list of contacts and forwards only real state changes, and turns list
 * scrolling into debounced refresh callbacks for subclasses. subscribe seeds a cache with each
 * contact's current presence from ChatManager and registers a notifier. The notifier compares each
 * update with the cache and calls onPresenceChanged only when the state differs. unsubscribe
 * cancels the notifier, clears the cache and drops the ChatManager subscription. Scroll events
 * restart a one-second timer thread that calls onRefresh once scrolling pauses.
 */
package com.belrito.android.common.chat2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import java.util.HashMap;
import java.util.List;

public abstract class PresenceTracker {

    private String subscriptionId;
    private HashMap<String, Presence> presenceCache = new HashMap<String, Presence>();

    private PresenceNotifier listener;


    public synchronized void subscribe(List<String> contactIds) {

        // Only one subscription is kept; a new call drops the old one first, including its cache
        // and notifier.
        if(!TextUtils.isEmpty(subscriptionId)) {
            unsubscribe();
        }

        // An empty list leaves the tracker unsubscribed with an empty cache.
        if(contactIds.size() > 0) {
            // A fresh notifier for each subscription lets cancel() silence callbacks that still
            // arrive for the old one.
            listener = new PresenceNotifier();
            for (String id: contactIds) {
                // Seeding the cache before subscribing means a first update that carries the same
                // state is not reported.
                presenceCache.put(id, ChatManager.getInstance().getPresence(id));
            }
            subscriptionId = ChatManager.getInstance().subscribePresence(contactIds, listener);
        }
    }

    public synchronized void unsubscribe() {
        if(listener != null) {
            // Cancelling first makes any callback still in flight return early instead of
            // refilling the cache that is cleared next.
            listener.cancel();
            listener = null;
        }
        presenceCache.clear();
        if(subscriptionId != null) {
            ChatManager.getInstance().unsubscribePresence(subscriptionId);
            subscriptionId = null;
        }
    }

    private RefreshTimer refreshTimer;
    /**
     * Each call adds a new listener, and all of them share the single pending refresh timer.
     */
    public void attachScrollListener(RecyclerView recyclerView) {
        ScrollListener scrollListener = new ScrollListener();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * onRefresh runs on the timer thread, not the UI thread; onPresenceChanged runs on whatever
     * thread the presence manager calls back on.
     */
    public abstract void onRefresh();
    public abstract void onPresenceChanged(Presence presence);

    private void startRefreshTimer() {
        if(refreshTimer == null) {
            refreshTimer = new RefreshTimer();
            refreshTimer.start();
        }
    }

    private void cancelRefreshTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        public ScrollListener() {
            super();
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Restarting the timer on every scroll event debounces: with events at 0, 300 and 800
            // ms, only the timer started at 800 ms survives, and onRefresh runs near 1800 ms.
            cancelRefreshTimer();
            startRefreshTimer();
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    private class RefreshTimer extends Thread {

        private boolean cancelled;

        RefreshTimer() {
            cancelled = false;
        }

        /**
         * Only sets a flag; the thread still sleeps out its second and then exits without calling
         * onRefresh.
         */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}

            if(cancelled) {
                return;
            }

            onRefresh();
        }
    }

    private class PresenceNotifier implements PresenceManager.PresenceNotification {

        private boolean cancelled;

        PresenceNotifier() {
            this.cancelled = false;
        }

        void cancel() {
            this.cancelled = true;
        }

        @Override
        public void onPresenceUpdated(Presence presence) {
            if(cancelled) return;
            Presence cachedPresence = presenceCache.get(presence.getContactId());
            // Only the presence state is compared, so an update with the same state but other
            // changed fields is dropped.
            if (cachedPresence == null || cachedPresence.getPresenceState() != presence.getPresenceState()) {
                presenceCache.put(presence.getContactId(), presence);
                onPresenceChanged(presence);
            }
        }
    }
}
