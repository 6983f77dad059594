package com.cisco.uc;

import android.os.Looper;

import java.util.Date;
import java.util.List;

/**
 * This protocol allows the developer to set the current user's presence state and listen to presence notifications for all the contacts of the
 * current user. The current user will only receive presence notification of a contact in the user's contact list. In other words, if the user
 * adds a contact from a different domain (that has the correct privacy settings to subscribe to their presence) to the contact list, then that
 * contact's presence is automatically subscribed.
 */
public interface PresenceManager {

    /**
     * Presence states 0 to 8 are the values Presence.getPresenceState returns. Categories 0 to 4
     * below are a separate numbering, returned by getPresenceCategory and taken by setPresence.
     * The two sets overlap in value but not in meaning. Example: 2 is Active in both sets, but 3
     * is Inactive as a state and Busy as a category, and 4 is Dnd as a state and Away as a
     * category. Passing a state where a category is expected therefore compiles and still sends a
     * valid-looking number. The public static final modifiers are implied for interface fields and
     * change nothing. No toString is provided for these values, so logging shows only the raw
     * number. Callbacks for watches, setPresence and getUserPresenceEnabled run on the looper
     * given to setNotificationLooper, or the main looper when none was set, according to the
     * documentation. startWatching documents that its contact list must not be empty.
     */
    public static final int PresenceStateUnknown = 0;
    public static final int PresenceStatePending = 1;
    public static final int PresenceStateActive = 2;
    public static final int PresenceStateInactive = 3;
    public static final int PresenceStateDnd = 4;
    public static final int PresenceStateOutOfOffice = 5;
    public static final int PresenceStateCall = 6;
    public static final int PresenceStateMeeting = 7;
    /**
     * Highest defined state. A larger value has no name here, and code that switches over states
     * needs a default branch for it.
     */
    public static final int PresenceStatePresenting = 8;

    /**
     * External enum to represent the presence category.
     */
    /** Unknown value, cannot determine correct category */
    public static final int PresenceCategoryUnknown = 0;
    /** Presence Signed in not on-the-phone eligible for a call */
    public static final int PresenceCategoryIdle = 1;
    /** Presence Active */
    public static final int PresenceCategoryActive = 2;
    /** Presence Busy */
    public static final int PresenceCategoryBusy = 3;
    /** Presence signed out Unavailable */
    public static final int PresenceCategoryAway = 4;

    /**
     * Provides the last cached presence state for the contact.  <br>
     * Delegate callback: The relevant notification delegate callback will be invoked for each contact that you are watching automatically once the
     * presence changes for such a contact.
     *
     * @param contactID The ID of the contact, this is a unique id across all contacts in a user's contact book.
     *
     * @return Returns the presence notification of the watched contact, or null if the contact was not cached previously.
     */
    Presence getCachedPresence(String contactID);

    /**
     * Start watching presence for the provided contacts.   <br>
     *  Note: This function will result in immediate presence notification callbacks for the provided contactIDs, which means that the SDK will immediately
     * consult its cache to provide the last known presence for the contact in question and then will proceed to publish the same presence information through the callback.
     * <br> The main benefit of this process is to make sure that a {@link PresenceNotification#onPresenceUpdated} <br> callback will always follow each call passing and ID to be watched.
     * This implies that the application should not look for presence information itself, regardless if the SDK has any presence information for that contact.
     *  That will allow the developer simplify the app logic and state holding.
     *
     * @param contactIDs The array of the user's contact IDs whose presence is of interest to you. The array must not be empty.
     * @param delegate set notification listener for this operation.
     *
     * @return Returns the ID of the watch operation, to be passed to {@link #stopWatching}.
     */
    String startWatching(List<String> contactIDs, PresenceNotification delegate);

    /**
     * Stop watching for presence notification.
     *
     * @param watchID ID of the watch operation returned by {@link #startWatching}.
     *
     * @return Returns true if the watcher ID was valid and the contact was no longer being watched for presence, otherwise false if the watcher ID
     * was invalid or the contact was already not being watched.
     */
    boolean stopWatching(String watchID);

    /**
     * Stop all presence watch operations started with {@link #startWatching}.
     */
    void stopWatchingAll();

    /**
     * **Note** -  This is a synchronous method.
     *
     * @return return true if user presence opt out is enabled. false otherwise
     */
    boolean isPresenceOptOutEnabled();

    /**
     * this is a synchronous method.
     *
     * @return return true if presence is available in this locale . false otherwise
     */
    boolean isVisualisationEnabled();

    /**
     * **Note** - This is all synchronous function.
     *
     * @return return true if user activity presence is available in this region. false otherwise
     */
    boolean isUserActivtyPresenceAvailable();

    /**
     * **Note** - This is all synchronous function.
     *
     * @return return true if user quite time is enabled. false otherwise
     */
    boolean isQuietTimeAvailable();

    /**
     * this is synchronous method
     *
     * @return return true if user presence is enabled. false otherwise
     */
    boolean isPresenceAvailable();

    /**
     * Set the persistent user presence visibility to enable or disable.
     *
     * @param enable boolean to either enable or disable the user presence status visibility to contacts.
     */
    void setUserPresenceEnabled(boolean enable);

    /**
     * Requests whether the user presence status visibility is enabled; the result is passed to the callback.
     *
     * @param completionCallback indicates whether user presence status visibility is disabled or enabled.
     *
     * @return Returns true if operation was successful, false otherwise
     */
    boolean  getUserPresenceEnabled(GetUserPresenceCallback completionCallback);

    /**
     * set user presence. if not online, please not this will not be updated
     *
     * @param presenceCategory the presence category.
     * @param expiryUTCTimestamp expiry timestamp.
     * @param expirationDate end date.
     * @param setPresenceCallback A callback that is triggered when the method is completed.
     *
     * @return Returns true if operation was successful, false otherwise.
     */
    boolean  setPresence(int presenceCategory, int expiryUTCTimestamp, Date expirationDate, SetPresenceCallback setPresenceCallback);

    /**
     * Sets the looper for delegate notifications, by default, the application's main looper will be used.
     *
     * @param looper looper to be used for dispatching delegate's callbacks
     */
    void setNotificationLooper(Looper looper);

    /**
     * This interface is used when calling setPresence. <br>
     *  **Note:** The {@link #onCompleted} function will be executed in the looper provided via {@link #setNotificationLooper}, if no looper was provided, the
     * application's main looper will be used.
     */
    interface SetPresenceCallback {

        /**
         * This method is called when execution of setPresence API has completed.
         *
         * @param wasSuccessful indicates if set status operation was successful, false otherwise.
         */
        void onCompleted(boolean wasSuccessful);
    }

    /**
     * This interface is used when calling getUserPresenceEnabled. <br>
     *  **Note:** The {@link #onCompleted} function will be executed in the looper provided via {@link #setNotificationLooper}, if no looper was provided, the
     * application's main looper will be used.
     */
    interface GetUserPresenceCallback {

        /**
         * This method is called when execution of getUserPresenceEnabled API has completed.
         *
         * @param wasSuccessful indicates if operation was successful, false otherwise.
         * @param enabledValue  the user presence enabled value
         */
        void onCompleted (boolean wasSuccessful, int enabledValue);
    }

    /**
     * Presence notification that is used to notify presence updates for watched contacts.   <br>
     *  **Note:** Callback functions defined in this interface are receiving for {@link PresenceManager} are invoked on the looper provided via {@link #setNotificationLooper}.
     */
    interface PresenceNotification {

        /**
         * Presence notification, informs the application about presence updates for watched contacts.
         *
         * @param presence Presence object containing updated information.
         */
        void onPresenceUpdated(Presence presence);
    }
}
