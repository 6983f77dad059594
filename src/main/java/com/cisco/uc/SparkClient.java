package com.cisco.uc;

import android.os.Looper;

import java.util.Map;

/**
 * Entry point of the SDK. It returns the manager objects and reports sign-in, network and
 * initialization events to registered delegates on the Looper passed to registerDelegate. Each
 * constant set starts from 0 on its own: NETWORK_LOST, FAIL_REASON_UNKNOWN and ABOUT_TO_SLEEP are
 * all 0. A value only has meaning alongside the callback or method that carries it. Network status
 * has ten defined values, 0 to 9, although the onNetworkStatusChanged documentation lists only
 * two, so handlers should expect any of them. According to its documentation, handlePowerEvent
 * ignores values other than 0 and 1. init and handlePushNotification report success as a boolean
 * rather than throwing. Initialization failures are also delivered through onInitializationFailed
 * with one of three reasons. registerDelegate and unregisterDelegate take the delegate instance,
 * so unregistering needs the same object that was registered.
 */
public interface SparkClient {

    /**
     * Stores the first power event constant.
     **/
    public static final int ABOUT_TO_SLEEP = 0;

    /**
     * Stores the second power event constant.
     **/
    public static final int RESUMED_FROM_SLEEP = 1;

    /**
     * A callback interface of SparkClient.
     */
    public interface SparkClientDelegate {

        /**
         * Initialization failure reason - Unknown error.
         */
        int FAIL_REASON_UNKNOWN = 0;
        /**
         * Initialization failure reason - encryption key error.
         */
        int FAIL_REASON_DATABASE_KEY_ERROR = 1;
        /**
         * Initialization failure reason - Database error.
         */
        int FAIL_REASON_DATABASE_ERROR = 2;

        /**
         * Network status - Network lost.
         */
        int NETWORK_LOST = 0;

        /**
         * Network status - Network restored.
         */
        int NETWORK_RESTORED = 1;

        /**
         * Network status - Internet restored.
         */
        int INTERNET_RESTORED = 2;

        /**
         * Network status - User authenticated.
         */
        int USER_AUTHENTICATED = 3;

        /**
         * Network status - Network proxy settings changed.
         */
        int NETWORK_PROXY_SETTINGS_CHANGED = 4;

        /**
         * Network status - Mercury connection lost.
         */
        int MERCURY_CONNECTION_LOST = 5;

        /**
         *
         * Network status - Mercury connection certificates rejected.
         */
        int MERCURY_CERTS_REJECTED = 6;

        /**
         * Network status - Mercury connection restored.
         */
        int MERCURY_CONNECTION_RESTORED = 7;

        /**
         * Network status - Mercury is connecting.
         */
        int MERCURY_CONNECTING = 8;

        /**
         * Network status - User not authenticated.
         */
        int USER_NOT_AUTHENTICATED = 9;

        /**
         * Notifies about user sign in completion.
         */
        void onSignedIn();

        /**
         * Notifies about user sign out.
         */
        void onSignedOut();

        /**
         * Informs the application about call/text events.
         *
         * @param conversationId The ID of the conversation.
         * @param sender  sender of the message.
         * @param message The callback message event.
         * @param callbackNumber The number to use when handling callback messages.
         * @param timeStamp When the message event occurred.
         */
        void onReceivedMessage(String conversationId, String sender, String message, String callbackNumber, String timeStamp);

        /**
         * Informs the application about network state changes. The application should use this to inform user about current connection status.
         *
         * @param networkStatus The network status value: {@link #NETWORK_LOST} or {@link #NETWORK_RESTORED}.
         */
        void onNetworkStatusChanged(final int networkStatus);

        /**
         * Notifies about initialization failure.
         *
         * @param initializationFailureReason The initialization failure reason that might be: <br> {@link #FAIL_REASON_UNKNOWN} <br>
         * {@link #FAIL_REASON_DATABASE_KEY_ERROR} <br>
         * {@link #FAIL_REASON_DATABASE_ERROR}.
         */
        void onInitializationFailed(int initializationFailureReason);

        /**
         * Notifies about re-auth request.
         */
        void onReAuthRequired();
    }

    /**
     * Function to check the user database.
     *
     * @return Returns true if corrupted.
     */
    boolean checkIsUserDBCorrupt();

    /**
     * Function to remove the user database.
     */
    void removeUserDatabase();

    /**
     * Function to register a SparkClient Delegate.
     *
     * @param sparkClientDelegate The delegate to register.
     */
    void registerDelegate(SparkClientDelegate sparkClientDelegate, Looper looper);

    /**
     * Function to unregister a SparkClient Delegate.
     *
     * @param delegate The delegate to unregister.
     */
    void unregisterDelegate(SparkClientDelegate delegate);

    /**
     * Handles the push notification.
     *
     * @param notificationData The payload of the notification.
     *
     * @return Returns true if successful, false otherwise.
     */
    boolean handlePushNotification(final Map<String, String> notificationData, String id);

    /**
     * Function to handle power events.
     *
     * @param value The value of the event , can be {@link #ABOUT_TO_SLEEP}, {@link #RESUMED_FROM_SLEEP}, else it will be ignored.
     */
    void handlePowerEvent(int value);

    /**
     * Function to register device token.
     *
     * @param token The device token.
     */
    void registerPushNotificationToken(String token);

    /**
     * Functions to check the SDK sign-in status.
     *
     * @return Returns SDK sign-in status. The status is true if signed in.
     */
    boolean isLoggedIn();

    /**
     * Functions to check the SDK signing-in status.
     *
     * @return Returns SDK signing-in status. The status is true while signing in.
     */
    boolean isLoggingIn();

    /**
     * Functions to check if mercury is connected.
     *
     * @return Returns true if mercury is connected, otherwise false.
     */
    boolean isMercuryConnected();

    /**
     * Terminates the SparkClient module, cleans up all objects related to the sdk.
     */
    void terminate();

    /**
     * Returns the authentication manager object.
     */
    Authenticator getAuthenticator();

    /**
     * Create the search helper.
     *
     * @return Returns a search helper object.
     */
    SearchHelper createSearchHelper();

    /**
     * Initialize this SparkClient.
     *
     * @return Returns true if initialization was successful, otherwise false.
     */
    boolean init();

    /**
     * Get ContactManager.
     *
     * @return contact manager.
     */
    ContactManager getContactManager();

    /**
     * @return ConversationManager.
     */
    ConversationManager getConversationManager();

    /**
     * @return MessagesManager.
     */
    MessagesManager getMessagesManager();

    /**
     * @return ImageManager.
     */
    ImageManager getImageManager();


    /**
     * @return PresenceManager.
     */
    PresenceManager getPresenceManager();
}
