/*
 * Holds one Spark SDK client and exposes its authenticator and its conversation, message, image,
 * contact and presence managers through thin delegating methods. initialize must run first: it
 * builds the client, installs the SDK log hook and sends power event 1, and if construction
 * throws, the client stays null. isConnected, isAuthorized2 and setPowerState check for a null
 * client, and the sign-in methods turn any exception into a false result; the other methods assume
 * initialize succeeded. Delegates set through the set*Delegate methods get their callbacks on the
 * main looper.
 */
package com.belrito.android.common.spark;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import com.belrito.android.log.Logger2;
import com.cisco.uc.Authenticator;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Image;
import com.cisco.uc.ImageManager;
import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SendFile;
import com.cisco.uc.SparkClient;
import com.cisco.uc.VersionInfo;
import com.cisco.uc.impl.SparkClientContext;
import com.cisco.uc.impl.SparkClientImpl;
import com.cisco.uc.impl.SparkLogging;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/*
 * Provides a simplified API for the Cisco Spark SDK.
 */
public class SparkClientWrapper {
    /**
     * Null until initialize succeeds, and also null if construction throws; isConnected reports
     * exactly this.
     */
    private SparkClientImpl client = null;
    /**
     * Last power state sent to the SDK. It starts at 1 to match the handlePowerEvent(1) that
     * initialize sends, so setPowerState only forwards changes.
     */
    private int powerState = 1;
    /**
     * Created on the first getSearchHelper call and reused afterwards.
     */
    private SearchHelper searchHelper;

    /**
     * Carries the SDK log hook: initialize points it at logSparkMessage, and onDeauthorized
     * replaces it with a no-op.
     */
    private SparkLogging sparkLogging = new SparkLogging();

    /**
     * Exceptions from the client constructor are logged and leave client null instead of
     * propagating. The version is logged and the log hook installed either way, but the initial
     * power event is sent only when a client exists.
     */
    public void initialize(Context context, SparkClientContext clientContext) {
        try {
            client = new SparkClientImpl(context, new Authenticator(), clientContext);
        } catch (Exception e) {
            Logger2.logError("SCFApplication", "Error: " + e.toString());
            client = null;
        }
        Logger2.logDebug("SCFApplication", "Version: " + VersionInfo.formatVersion());

        sparkLogging.setLogging(SparkClientWrapper::logSparkMessage);
        if (client != null) {
            client.handlePowerEvent(1);
        }
    }

    // Only errors from the SDK are forwarded to the application log
    private static void logSparkMessage(int level, String logTag, String message) {
        switch (level) {
            case Log.ERROR:
                Logger2.logError(logTag, message);
                break;
            default:
                break;
        }
    }

    /**
     * True only when a client exists and its authenticator reports authorized; a null client gives
     * false instead of an exception.
     */
    public boolean isAuthorized2() {
        return client != null && client.getAuthenticator().isAuthorized();
    }

    /**
     * Any exception thrown while starting authorization, including when client is null, is
     * reported through onComplete as false instead of propagating; otherwise the authenticator
     * calls onComplete itself.
     */
    public void signInWithRefreshToken(String emailAddress, String refreshToken, Authenticator.Complete onComplete) {
        try {
            client.getAuthenticator().authorizeWithRefreshToken(emailAddress, refreshToken, onComplete);
        } catch (Exception ex) {
            onComplete.complete(false);
        }
    }

    /**
     * Same error handling as signInWithRefreshToken, using the authenticator's fast sign-in path.
     */
    public void signInFast(Authenticator.Complete onComplete) {
        try {
            client.getAuthenticator().tryFastSignIn(onComplete);
        } catch (Exception ex) {
            onComplete.complete(false);
        }
    }

    /**
     * Completion goes to onDeauthorized, which silences SDK logging whatever the result.
     */
    public void deauthorize2() {
        client.getAuthenticator().deauthorize(this::onDeauthorized);
    }

    private void onDeauthorized(boolean result) {
        // From here on every SDK log message, errors included, is dropped until initialize
        // installs the hook again.
        sparkLogging.setLogging((level, logTag, message) -> { /* ignore */ });
        Logger2.logDebug("deauthorize", "onDeauthorized " + result);
    }

    public void registerPushToken(String token) {
        Logger2.logDebug("registerPushNotificationToken", "start");
        client.registerPushNotificationToken(token);
        Logger2.logDebug("registerPushNotificationToken", "end");
    }

    public boolean handlePushNotification(HashMap<String, String> dict, String host) {
        return client.handlePushNotification(dict, host);
    }

    /**
     * Returns an empty string, not null, when the contact manager has no self contact.
     */
    public String getSelfEmail() {
        Contact contact = client.getContactManager().getSelfContact();
        if (contact != null) {
            return contact.getEmail();
        } else {
            return "";
        }
    }

    /**
     * Same empty-string fallback as getSelfEmail.
     */
    public String getSelfContactId() {
        Contact contact = client.getContactManager().getSelfContact();
        if (contact != null) {
            return contact.getContactId();
        } else {
            return "";
        }
    }

    /**
     * Skips the SDK call when client is null or the state equals the last one sent. For example,
     * right after initialize, setPowerState(1) does nothing, while any other value is forwarded
     * and remembered.
     */
    public void setPowerState(int state) {
        if (client != null && powerState != state) {
            powerState = state;
            client.handlePowerEvent(state);
        }
    }

    /* Call Manager */
    public void registerDelegate(SparkClient.SparkClientDelegate delegate) {
        // Passes null as the second argument, unlike the set*Delegate methods, which pass the main
        // looper.
        client.registerDelegate(delegate, null);
    }

    /* Search Helper */
    public SearchHelper getSearchHelper() {
        // The client must be set by the first call, since the helper is built from it once.
        if (searchHelper == null) {
            searchHelper = client.createSearchHelper();
        }
        return searchHelper;
    }

    /* Conversation Manager */
    public Conversation getConversationById(String id) {
        return client.getConversationManager().getConversationByID(id);
    }

    public void getConversationByContact2(String contactId, boolean chatBubblesNow, ConversationManager.ConversationCreate callback) {
        client.getConversationManager().getConversationByContact(contactId, chatBubblesNow, callback);
    }

    public void getConversationByEmail2(String email, boolean chatBubblesNow, ConversationManager.ConversationCreate callback) {
        client.getConversationManager().getConversationByEmail(email, chatBubblesNow, callback);
    }

    public void leaveConversation2(String conversationId) {
        // The completion callback ignores the outcome, so callers learn nothing about success or
        // failure from this method.
        client.getConversationManager().leaveConversation(conversationId, SparkClientWrapper::onLeaveConversationResult);
    }

    private static void onLeaveConversationResult(boolean isSuccessful, int responseCode, String conversationId) {
        // do nothing
    }

    public void markConversationAsRead2(String conversationId) {
        client.getConversationManager().markConversationAsRead(conversationId);
    }

    public Conversation[] getConversations() {
        return client.getConversationManager().getList();
    }

    public Date getConversationLastSeen2(String conversationId) {
        return client.getConversationManager().getConversationLastSeen(conversationId);
    }

    public void setConversationDelegate(ConversationManager.ConversationManagerDelegate delegate) {
        client.getConversationManager().setDelegate(delegate, Looper.getMainLooper());
    }

    public void getGroupConversation2(final String newName, final String[] personEmails, final boolean chatNow,
                                      final ConversationManager.ConversationCreate callback) {
        client.getConversationManager().getGroupConversation(newName, personEmails, chatNow, callback);
    }

    public int getConversationNotificationsSetting(String contactId) {
        return client.getConversationManager().getConversationNotificationsSettings(contactId);
    }

    public int getGlobalNotificationsSetting() {
        return client.getConversationManager().getGlobalNotificationsSettings();
    }

    public void setGlobalNotificationsSetting(int setting) {
        client.getConversationManager().setGlobalNotificationsSettings(setting);
    }

    public void setConversationNotificationsSetting(final String contactId, int newSetting) {
        client.getConversationManager().setConversationNotificationsSettings(contactId, newSetting);
    }

    /**
     * Looks the id up with getConversationById and reads that conversation's favorite flag.
     */
    public boolean isConversationFavorite(final String contactId) {
        return getConversationById(contactId).getIsFavorite();
    }

    /**
     * Reads the current flag and sends its negation as an explicit value; e.g. a conversation that
     * is a favorite is sent false.
     */
    public void toggleConversationFavorite2(String contactId) {
        boolean current = isConversationFavorite(contactId);
        boolean newValue = !current;
        client.getConversationManager().toggleConversationFavorite(contactId, newValue);
    }

    public void removeParticipant2(final String conversationId, final String email, final ConversationManager.GenericCallback callback) {
        client.getConversationManager().removeParticipant(conversationId, email, callback);
    }

    public void addParticipant2(final String contactId, final String email, final ConversationManager.GenericCallbackWithError callback) {
        client.getConversationManager().addParticipant(contactId, email, callback);
    }

    public void renameConversation2(final String contactId, final String newName) {
        client.getConversationManager().renameConversation(contactId, newName);
    }

    /* Contact Manager */
    public Contact getContactById2(String contactId) {
        return client.getContactManager().getContactById(contactId);
    }

    /* Messages Manager */
    public Message getLastMessage2(String contactId) {
        return client.getMessagesManager().getLastMessage(contactId);
    }

    public Message getRealTimeMessage2(final String conversationId, final String activityId) {
        return client.getMessagesManager().getRealTimeMessage(conversationId, activityId);
    }

    public void fetchOlderMessages(final String conversationId) {
        client.getMessagesManager().fetchMoreOldMessages(conversationId);
    }

    public void postMessage(String plainText, String formattedText, SendFile[] files, MessagesManager.SendMessageComplete onComplete) {
        client.getMessagesManager().postMessageToConversation(plainText, formattedText, files, onComplete);
    }

    public void deleteMessage2(final String messageId) {
        client.getMessagesManager().deleteMessage(messageId);
    }

    public void toggleMessageFlag2(final String messageId, String flag) {
        client.getMessagesManager().toggleMessageFlag(messageId, flag);
    }

    public void setMessagesDelegate(MessagesManager.MessagesManagerDelegate delegate) {
        client.getMessagesManager().setDelegate(delegate, Looper.getMainLooper());
    }

    public int getMessagesCount2(String conversationId) {
        return client.getMessagesManager().getMessagesCount(conversationId);
    }

    public Message getMessageAt2(String conversationId, int messageIndex) {
        return client.getMessagesManager().getMessageAt(conversationId, messageIndex);
    }

    public void downloadAttachment2(final String activityId, final String conversationId, int index, final String destination) {
        client.getMessagesManager().downloadAttachment(activityId, conversationId, index, destination);
    }

    /* Image Manager */
    public Image getConversationAvatar2(String conversationId) {
        return client.getImageManager().getConversationAvatar(conversationId);
    }

    /**
     * Passes true as getAvatar's second argument; getAvatarWithoutDefault makes the same lookup
     * with false.
     */
    public Image getAvatarWithDefault(String contactId) {
        return client.getImageManager().getAvatar(contactId, true);
    }

    public Image getAvatarWithoutDefault(String contactId) {
        return client.getImageManager().getAvatar(contactId, false);
    }

    public void setImageDelegate(ImageManager.ImageManagerDelegate delegate) {
        client.getImageManager().setDelegate(delegate, Looper.getMainLooper());
    }

    public void uploadAvatar2(Bitmap bitmap, ImageManager.UploadAvatarProgress onProgress) {
        client.getImageManager().uploadAvatar(bitmap, onProgress);
    }

    public Image getAttachmentThumbnail(String conversationId, String activityId, int index) {
        return client.getImageManager().getMessageAttachmentThumbnail(conversationId, activityId, index);
    }

    /**
     * Reports only that a client object exists after initialize, not network reachability or
     * sign-in state.
     */
    public boolean isConnected() {
        return (client != null);
    }

    /* Presence Manager */
    public Presence getCachedPresence2(String email) {
        return client.getPresenceManager().getCachedPresence(email);
    }

    /**
     * Returns a watch id, which stopWatching2 takes to end this watch.
     */
    public String startWatching2(List<String> emails, PresenceManager.PresenceNotification presenceNotification) {
        return client.getPresenceManager().startWatching(emails, presenceNotification);
    }

    public void stopWatching2(String watchID) {
        client.getPresenceManager().stopWatching(watchID);
    }

    public void setPresence2(int status, int duration, Date endTime, PresenceManager.SetPresenceCallback callback) {
        client.getPresenceManager().setPresence(status, duration, endTime, callback);
    }
}
