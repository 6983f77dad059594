package com.cisco.uc;

import android.os.Looper;

import java.util.Date;

/**
 * Entry point for listing, creating and changing conversations and their settings.
 */
@SuppressWarnings("JavaDoc")
public interface ConversationManager {

  /**
   * Fetches list of conversations
   * @return an array of conversation objects
   */
  Conversation[] getList();

  /**
   * Sets conversation manager delegate used to inform about conversation changes
   * @param delegate conversation manager delegate
   * @param handler in which callback to delegate will be done
   */
  void setDelegate(ConversationManagerDelegate delegate, Looper handler);

  /**
   * Values for setGlobalNotificationsSettings and getGlobalNotificationsSettings.
   */
  int GlobalNotificationsAllMessages = 0;
  int GlobalNotificationsMentionsOnly = 1;
  int GlobalNotificationsOff = 2;
  /**
   * Sets the global notifications setting used as default for the mobile app
   * @param setting possible values are GlobalNotificationsAllMessages, GlobalNotificationsMentionsOnly and GlobalNotificationsOff
   */
  void setGlobalNotificationsSettings(int setting);

  /**
   * Will return current global notifications setting
   * @return will return either GlobalNotificationsAllMessages or GlobalNotificationsMentionsOnly or GlobalNotificationsOff
   */
  int getGlobalNotificationsSettings();

  /**
   * Tri-state ints: 1 for on, 0 for off, and -1 when no value is set.
   */
  int TRUE_VAL = 1;
  int FALSE_VAL = 0;
  int NOT_SET = -1;
  /**
   * Allows to get position of the last read message in conversation
   * @param conversationId conversation which should be requested
   * @return UTC based timestamp indicating point last seen in conversation
   */
  Date getConversationLastSeen(String conversationId);
  /**
   * Allows to mark this conversation as read
   * @param conversationId Conversation Id
   * @return true is success
   */
  boolean markConversationAsRead(String conversationId);

  /**
   * Allows to mark this conversation as favorite
   * @param conversationId
   * @param flag
   */
  void toggleConversationFavorite(String conversationId, boolean flag);

  /**
   * Allows to mute a particular conversation
   * @param conversationId
   * @param flag
   */
  void toggleConversationMute(String conversationId, boolean flag);

  /**
   * Gives list of users who read message
   * @param messageId message id to fetch the list for
   * @return list of users represented as an array of containers
   */
  Contact[] getReaders(String messageId);

  /**
   * Will return conversation notification setting for a particular conversation
   * @param conversationId Conversation for which you want to get the notification setting
   * @return will return ConversationNotificationsGlobal or ConversationNotificationsAllMessages or ConversationNotificationsMentionsOnly or ConversationNotificationsOff
   */
  int getConversationNotificationsSettings(String conversationId);

  /**
   * Per-conversation values, where 0 defers to the global setting. The numbering differs from the
   * global constants, so do not mix them: global MentionsOnly is 1, but 1 here means AllMessages.
   */
  int ConversationNotificationsGlobal = 0;
  int ConversationNotificationsAllMessages = 1;
  int ConversationNotificationsMentionsOnly = 2;
  int ConversationNotificationsOff = 3;
  /**
   * Specify notification settings for the mobile app for particular conversation
   * @param conversationId Unique identifier of a conversation. Use getConversation to get conversationId
   * @param setting possible options are ConversationNotificationsGlobal,
   *   ConversationNotificationsAllMessages,
   *   ConversationNotificationsMentionsOnly,
   *   ConversationNotificationsOff
   */
  void setConversationNotificationsSettings(String conversationId, int setting);

  /**
   * Will perform either provide conversation or create a new conversation with the supplied is id - 'null' if conversation could not be created
   * @param contactId contactId of one-on-one contact that created conversation is separate with.
   *  Use 'getContactByID' to get contact ID
   * @param autocreate if set to 'false' and there is no conversation - will return 'null'
   * @param completion complete can return:
   *   - NULL completion will be called with 'true' to indicate success
   *   - conversation
   */
  void getConversationByContact(String contactId, boolean autocreate, ConversationCreate completion);

  /**
   * Completion gets either onSuccess with a conversation or onError with one of these codes. 101
   * stands apart from the 1 to 4 range.
   */
  interface ConversationCreate {
      public static final int ConversationCreateErrorNoError = 0;
      public static final int ConversationCreateErrorFailed = 1;
      public static final int ConversationCreateErrorUserBlockedFromExternal = 2;
      public static final int ConversationCreateErrorExternalBlockedFromUser = 3;
      public static final int ConversationCreateErrorUserNotInCI = 4;
      public static final int ConversationCreateErrorInvalidObject = 101;

      void onSuccess(Conversation conversation);
      void onError(int code);
  }

  /**
   * Will perform either provide conversation or create a new conversation with the supplied is id - 'null' if conversation could not be created
   * @param email email of contact that created conversation is separate with.
   *  Use 'getContactByID' to get contact ID or contact.getEmail
   * @param autocreate if set to 'false' and there is no conversation - will return 'null'
   * @param completion complete can return:
   *   - NULL completion will be called with 'true' to indicate success
   *   - conversation
   */
  void getConversationByEmail(String email, boolean autocreate, ConversationCreate completion);

  /**
   * Checks whether participants can be added to or removed from a conversation
   * @return true if participants may be added or removed
   */
  boolean canAddOrRemoveParticipant(String conversationId);

  /**
   * Selectors for getUnreadCounter, numbered 0 to 19. Each value picks a different count, not a
   * bit flag.
   */
  int UnreadCounterUnreadAll = 0;
  int UnreadCounterUnreadSpaces = 1;
  int UnreadCounterNotificationUnreadAll = 2;
  int UnreadCounterNotificationsUnreadPeople = 3;
  int UnreadCounterNotificationsUnreadSpaces = 4;
  int UnreadCounterUnreadOneOnOne = 5;
  int UnreadCounterUnreadFavorites = 6;
  int UnreadCounterUnreadFavoritesOneToOne = 7;
  int UnreadCounterUnreadFavoritesSpaces = 8;
  int UnreadCounterUnreadMentions = 9;
  int UnreadCounterUnreadMentionsMe = 10;
  int UnreadCounterUnreadMentionsAll = 11;
  int UnreadCounterUnreadIgnored = 12;
  int UnreadCounterUnreadIgnoredOneToOne = 13;
  int UnreadCounterUnreadIgnoredSpaces = 14;
  int UnreadCounterDraftsNumber = 15;
  int UnreadCounterDraftsOneToOneNumber = 16;
  int UnreadCounterDraftsSpaceNumber = 17;
  int UnreadCounterFlagsNumber = 18;
  int UnreadCounterUnreadThreads = 19;
  /**
   * Allows to retreive informaiton about conversation counters for unread and drafts
   * @param counterType how many unread should be returned. Example: type=ConversationUnreadCounterNotificationUnreadAll - will return number badge count of unread including mentions
   * @return number of unread messages depending of type requested
   */
  int getUnreadCounter(int counterType);

  /**
   * Returns conversation by provided id
   * @param conversationId conversation id requested
   * @return activityConversation if found otherwise nil
   */
  Conversation getConversationByID(String conversationId);

  /**
   * Will remove user, if allowed, as participant for the supplied conversation
   * @param conversationId conversation for which to allow remove
   * @param contactId contact to remove.  Use getContactByID to get contact ID
   * @param completion will be called with indication of success
   */
  void removeParticipant(String conversationId, String contactId, GenericCallback completion);

  /**
   * Reports only success or failure, with no error detail.
   */
  interface GenericCallback {
    void onCompleted(boolean success);
  }

  /**
   * Error codes start at 1. The message carries text alongside the code.
   */
  interface GenericCallbackWithError {
    public static final int AddParticipantNotAllowedToAddParticipant = 1;
    public static final int AddParticipantUserDoesntExistInOrg = 2;
    public static final int AddParticipantUserCannotCommunicateWithExternal = 3;
    public static final int AddParticipantExternalCannotCommunicateWithUser = 4;
    public static final int AddParticipantUserCannotAddExternal = 5;
    public static final int AddParticipantExternalCannotBeAdded = 6;
    public static final int AddParticipantFailed = 7;
    void onCompleted(boolean success, int errorCode, String message);
  }

  /**
   * Adds a participant to a provided group.
   * @param conversationId conversation id to which contact is added
   * @param contactId contact id of a contact to be added
   * @param handler will be called with indication of success or error if fail
   */
  void addParticipant(String conversationId, String contactId, GenericCallbackWithError handler);

  /**
   * Allows checking state of moderation on the server
   * @return YES if moderation mode is enabled
   */
  boolean isModerationEnabled();

  /**
   * Error constants here are passed as errorCode to onConversationErrorHappened.
   */
  interface ConversationManagerDelegate {
      public static final int FailedToRemoveMessage = 0;
      public static final int FailedToAssignModerator = 1;
      public static final int FailedToRemoveModerator = 2;
      public static final int FailedToLeaveRoom = 3;
      public static final int FailedToAddFlagLimitExceeded = 4;
      public static final int FailedToFlagUnflagErrorUnknown = 5;
      public static final int FailedToRemoveAvatar = 6;
      public static final int FailedToMuteRoom = 7;
      public static final int FailedToCreateConversationOnServer = 8;
      public static final int FailedToToggleAnnouncementSpace = 9;
      void onConversationsChanged(String[] conversationIds);
      void onConversationsReceived(Conversation[] conversations);
      void onConversationsRemoved(String[] conversationIds, boolean removedByServer);
      void onUnreadCountersChanged();
      void onConversationErrorHappened(String conversationId, String errMessage, int errorCode);
      /**
       * Holders of data keyed by the old id need to move it to the new one.
       */
      void onConversationIdChanged(String oldConversationId, String newConversationId);
      void onReadersChange(Conversation conversation);
  }

  /**
   * Allows retrieving a conversation if one exists - if not we will create one.
   * @param title title of the conversation you want to find/create
   * @param participantEmails list of email addresses to be included in this conversation
   * @param create YES - If you want to decide if you want to create the conversation if it is not found YES/NO.  If you pass NO and conversation does not exist - you will get nil
   *   YES: conversation will be created
   *   NO: conversation will not be create
   * @param handler callback function that will be called with conversation object
   */

  void getGroupConversation(String title, String[] participantEmails, boolean create, ConversationCreate handler);

  /**
   *
   * @param conversationId conversation id
   * @param participantId participant to make moderator
   */
  void assignModerator(String conversationId, String participantId);

  /**
   *
   * @param conversationId conversation id
   * @param participantId participant to revoke moderator
   */
  void removeModerator(String conversationId, String participantId);

  /**
   * Allows to user to leave (delete) this particular conversation
   * @param conversationId conversation id
   * @param completion  will provide callback if operation succeds
   */
  void leaveConversation(String conversationId, GenericCallbackWithError completion);

  /**
   * Allows to rename group
   * @param conversationId
   * @param newName
   */
  void renameConversation(String conversationId, String newName);
}
