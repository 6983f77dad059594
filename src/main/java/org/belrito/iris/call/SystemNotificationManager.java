/*
 * Keeps an in-memory list of system notifications and reports changes to two audiences.
 * LineListener callbacks receive the affected entry, or null after a removal. ContentObservers get
 * a change dispatched with the "update_system_notification" URI. Entries are found by equals
 * through indexOf, and getNotification searches with a HistoryEntry built from a key alone. The
 * list is static and is created together with the singleton, so getInstance must run before it is
 * used; reset empties the list and drops the instance, and the next getInstance makes a new list.
 */
package org.belrito.iris.call;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.util.AppUtils;

public class SystemNotificationManager {

    private final Context context;
    private List<ContentObserver> observers;
    /**
     * Static, yet assigned only in getInstance, so it stays null until the first getInstance call.
     */
    private static ArrayList<HistoryEntry> notifications;
    private static SystemNotificationManager instance = null;
    private ArrayList<LineListener> listeners;

    private SystemNotificationManager(final Context context) {
        this.context = context;
        observers = new ArrayList<>();
        listeners = new ArrayList<>();
    }

    public static SystemNotificationManager getInstance() {
        if (instance == null) {
            instance = new SystemNotificationManager(AppUtils.getAppContext());
            notifications = new ArrayList<>();
        }
        return instance;
    }

    // registers a listener and notifies listeners of pending notifications
    public void addListener(LineListener listener) {
        // Duplicates are allowed: a listener added twice is called twice for each event.
        listeners.add(listener);
        notifyPendingNotifications();
    }

    //get system notifications
    public ArrayList<HistoryEntry> getNotifications() {
        return notifications;
    }

    //add a notification, passed in historyEntry object will contain information to be displayed
    public void raiseNotification(final HistoryEntry historyEntry) {
        // Entries without detail text are dropped, since the detail is what gets logged and
        // tracked.
        if(historyEntry == null || TextUtils.isEmpty(historyEntry.getDetail())) {
            return;
        }
        Logger2.logDebug("SystemNotificationManager", "Raised System Notification with the message : "+ historyEntry.getDetail() + " ID : "+historyEntry.getKey());
        Analytics.getInstance().getTracker().trackEvent(historyEntry.getDetail(),"raise");
        // An entry with key 1018 is replaced rather than updated: the old one is cleared first, so
        // the new one is added below with a sound and an observer update.
        if(1018 == historyEntry.getKey() && getNotification(1018)!= null) {
            clearNotification(1018,false);
        }
        //If there is no notification already, add one
        int indexOf = notifications.indexOf(historyEntry);
        // A new entry plays a sound (key 1004 gets failed_message, all others
        // system_notification), is appended, and notifies both listeners and observers. An
        // existing equal entry only takes the new timestamp and title and notifies listeners, so
        // observers see no change.
        if (indexOf == -1)
        {
            if (historyEntry.getKey() == 1004) {
                AppUtils.playNotificationSound(R.raw.failed_message);
            } else {
                AppUtils.playNotificationSound(R.raw.system_notification);
            }
            notifications.add(historyEntry);
            notifyListeners(historyEntry);
            //notify observers so UI can be updated
            notifyObservers();
        } else {
            HistoryEntry entry = notifications.get(indexOf);
            entry.setTimestamp(historyEntry.getTimestamp());
            entry.setTitle(historyEntry.getTitle());
            notifyListeners(entry);
        }
    }

    // clear a specific notification, used to stop displaying certain notifications
    public void clearNotification(final int key,final boolean clearSession) {
        // A key with no entry does nothing. A removal notifies observers and then listeners with
        // null, because there is no single entry to report.
        final HistoryEntry notification = getNotification(key);
        if(notification != null) {
            Analytics.getInstance().getTracker().trackEvent(notification.getDetail(),"clear");
            notifications.remove(notification);
            notifyObservers();
            notifyListeners(null);
        }
    }

    // get specific notification
    public HistoryEntry getNotification(final int tag) {
        if (notifications != null) {
            // A temporary entry built from the key alone is the probe that indexOf compares
            // against.
            HistoryEntry searchEntry = new HistoryEntry(tag);
            int indexOf = notifications.indexOf(searchEntry);
            if (indexOf != -1)
            {
                return notifications.get(indexOf);
            }
        }
        return null;
    }

    //get notification count
    public int getNotificationCount(){
        if(notifications != null) {
            return notifications.size();
        }
        return 0;
    }

    //clear/remove all system notifications
    public void removeAllNotifications() {
        // Empties the list without notifying listeners or observers.
        notifications.clear();
    }

    //Reset all notified values to Default(-1)
    public void resetNotificationIds() {
        if(notifications != null) {
            for (HistoryEntry entry : notifications) {
                // Only each entry's state changes; the list and its order stay the same.
                entry.setState(-1);
            }
        }
    }

    //Reset system notification instance
    public static void reset() {
        if (instance != null){
            // The shared list is emptied before the instance is dropped, so callers still holding
            // it from getNotifications see it empty.
            instance.removeAllNotifications();
        }
        instance = null;
    }

    // notifies all registered listeners of the pending system notifications
    public void notifyPendingNotifications() {
        if (notifications != null && notifications.size() > 0) {
            Logger2.logVerbose("SystemNotificationManager", "notify pending message");
            //notify all listeners of all notification
            for (HistoryEntry notification : notifications) {
                // Every pending entry goes to every listener, so adding one listener also repeats
                // the entries to listeners that were already registered.
                notifyListeners(notification);
            }
        }
    }

    //update all the observers
    public void notifyObservers() {
        if (observers != null) {
            for (ContentObserver observer : observers) {
                observer.dispatchChange(true, Uri.parse("update_system_notification"));
            }
        }
    }

    // register an observer for notification changes
    public void registerObserver(ContentObserver observer) {
        // Observers are kept unique, unlike listeners.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    // unregister an observer
    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    private void notifyListeners(HistoryEntry notification) {
        for (LineListener listener : listeners) {
            if (listener != null) {
                listener.onLineSelected(notification);
            }
        }
    }

    // unregister a listener
    public void removeListener(LineListener listener) {
        if (listeners != null && listeners.size() > 0) {
            listeners.remove(listener);
        }
    }

    public void clearNetworkErrorNotification() {
        if (notifications != null && notifications.size() > 0) {
            HistoryEntry entry = null;
            // Below API 24 streams are unavailable, so a loop finds the first entry whose detail
            // is "Network error" ignoring case. Both branches pick the same entry, which is then
            // cleared by its key.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                for (HistoryEntry entryObj : notifications) {
                    if ("Network error".equalsIgnoreCase(entryObj.getDetail())) {
                        entry = entryObj;
                        break;
                    }
                }
            } else {
                entry = notifications.stream().filter(notification -> isNetworkErrorNotification(notification)).findFirst().orElse(null);
            }
            if (entry != null) {
                clearNotification(entry.getKey(),false);
            }
        }
    }

    private static boolean isNetworkErrorNotification(HistoryEntry notification) {
        return "Network error".equalsIgnoreCase(notification.getDetail());
    }

}
