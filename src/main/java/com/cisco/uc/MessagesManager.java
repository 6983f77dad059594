package com.cisco.uc;

import android.os.Looper;

/**
 * Declares messaging operations keyed by a string conversation id. A message is addressed either
 * by its message id or by an int index, and both getMessageAt and getMessageRange have an overload
 * for each. Many results and callback arguments are plain ints drawn from the nested constant
 * classes below, so any int can arrive and each toString has a fallback text. Classes nested in an
 * interface are implicitly public and static, so FetchResult, MessageTypes and AttachmentType are
 * usable without a MessagesManager instance.
 */
public interface MessagesManager {

    /**
     * A class tha holds the constants for fetch result.
     */
    class FetchResult {

        /**
         * Fetch result success.
         */
        public static final int FetchMessage_Success = 0;

        /**
         * Fetch result failed - invalid state. This might happen if you are looking for a range of messages, that already been cleared.
         */
        public static final int FetchMessage_InvalidState = 101;

        /**
         * Fetch result failed - marker message not found.
         */
        public static final int FetchMessage_LastMessageNotFound = 102;

        /**
         * The function converts fetch result enumeration values to string representation
         *
         * @param i The fetch result value
         *
         * @return Returns fetch result string representation.
         */
        public static String toString(int i) {

            // Fallback for any code outside the three constants, so an unexpected code still
            // yields printable text instead of failing.
            String ret = "Error state";

            // The cases repeat the constant values as literals rather than naming them, so
            // changing a constant also means changing its case here. Example: toString(101) gives
            // "FetchMessage_InvalidState", while toString(1) falls through to "Error state".
            switch (i) {
            case 0:
                ret = "FetchMessage_Success";
                break;
            case 101:
                ret = "FetchMessage_InvalidState";
                break;
            case 102:
                ret = "FetchMessage_LastMessageNotFound";
                break;
            }
            return ret;
        }
    }

    /**
     * A class tha holds the constants for message types
     */
    class MessageTypes {

        /**
         * Types run without gaps from 0 to 26 and toString maps each one. A new type needs a
         * matching case, or it prints as "Error type".
         */
        public final static int MessageTypeUnknownMessage = 0;
        public final static int MessageTypeNormalMessage = 1;
        public final static int MessageTypeParticipantAddedMessage = 2;
        public final static int MessageTypeParticipantRemovedMessage = 3;
        public final static int MessageTypeConversationTitleUpdatedMessage = 4;
        public final static int MessageTypeLocusSummaryHadGroupCall = 5;
        public final static int MessageTypeLocusSummaryMissedGroupCall = 6;
        public final static int MessageTypeLocusSummaryUnavailableForGroupCall = 7;
        public final static int MessageTypeLocusSummaryHadCall = 8;
        public final static int MessageTypeLocusSummaryMissedCall = 9;
        public final static int MessageTypeLocusSummaryOtherMissedCall = 10;
        public final static int MessageTypeLocusSummaryUnavailableForCall = 11;
        public final static int MessageTypeLocusSummaryNoOneJoinedCall = 12;
        public final static int MessageTypeRoomCreated = 13;
        public final static int MessageTypeTeamRoomCreated = 14;
        public final static int MessageTypeTombStone = 15;
        public final static int MessageTypeEventScheduled = 16;
        public final static int MessageTypeEventUpdated = 17;
        public final static int MessageTypeEventCancelled = 18;
        public final static int MessageTypeRoomAvatarUpdated = 19;
        public final static int MessageTypeDummy = 20;
        public final static int MessageTypeNoop = 21;
        public final static int MessageTypeNoMoreMessages = 22;
        public final static int MessageTypeRecordingAdded = 23;
        public final static int MessageTypeAnnouncementSet = 24;
        public final static int MessageTypeAnnouncementUnset = 25;
        public final static int MessageTypePurged = 26;


        /**
         * The function converts message type enumeration values to string representation
         *
         * @param messageType The message type value
         *
         * @return Returns message type string representation.
         */
        public static String toString(int messageType) {
            // Returned for any value outside 0 to 26, for example -1 or 27.
            String ret = "Error type";
            // Literal cases mirror the constants above in the same order. Renumbering a constant
            // without editing its case silently gives the wrong name.
            switch (messageType) {
            case 0:
                ret = "MessageTypeUnknownMessage";
                break;
            case 1:
                ret = "MessageTypeNormalMessage";
                break;
            case 2:
                ret = "MessageTypeParticipantAddedMessage";
                break;
            case 3:
                ret = "MessageTypeParticipantRemovedMessage";
                break;
            case 4:
                ret = "MessageTypeConversationTitleUpdatedMessage";
                break;
            case 5:
                ret = "MessageTypeLocusSummaryHadGroupCall";
                break;
            case 6:
                ret = "MessageTypeLocusSummaryMissedGroupCall";
                break;
            case 7:
                ret = "MessageTypeLocusSummaryUnavailableForGroupCall";
                break;
            case 8:
                ret = "MessageTypeLocusSummaryHadCall";
                break;
            case 9:
                ret = "MessageTypeLocusSummaryMissedCall";
                break;
            case 10:
                ret = "MessageTypeLocusSummaryOtherMissedCall";
                break;
            case 11:
                ret = "MessageTypeLocusSummaryUnavailableForCall";
                break;
            case 12:
                ret = "MessageTypeLocusSummaryNoOneJoinedCall";
                break;
            case 13:
                ret = "MessageTypeRoomCreated";
                break;
            case 14:
                ret = "MessageTypeTeamRoomCreated";
                break;
            case 15:
                ret = "MessageTypeTombStone";
                break;
            case 16:
                ret = "MessageTypeEventScheduled";
                break;
            case 17:
                ret = "MessageTypeEventUpdated";
                break;
            case 18:
                ret = "MessageTypeEventCancelled";
                break;
            case 19:
                ret = "MessageTypeRoomAvatarUpdated";
                break;
            case 20:
                ret = "MessageTypeDummy";
                break;
            case 21:
                ret = "MessageTypeNoop";
                break;
            case 22:
                ret = "MessageTypeNoMoreMessages";
                break;
            case 23:
                ret = "MessageTypeRecordingAdded";
                break;
            case 24:
                ret = "MessageTypeAnnouncementSet";
                break;
            case 25:
                ret = "MessageTypeAnnouncementUnset";
                break;
            case 26:
                ret = "MessageTypePurged";
                break;
            }

            return ret;
        }
    }

    /**
     * Attachment types start at 1, so 0 is not a defined type and toString(0) returns "Wrong
     * type".
     */
    class AttachmentType {

        public final static int Image = 1;
        public final static int Sticky = 2;
        public final static int Whiteboard = 3;
        public final static int Unfurl = 4;
        public final static int Giphy = 5;
        public final static int Ecm_link = 6;

        public static String toString(int attachmentType) {
            String ret = "Wrong type";

            // Unlike the other toString methods, these cases name the constants, so renumbering a
            // constant is picked up here automatically. Giving two constants the same value would
            // stop this switch compiling because of duplicate case labels.
            switch (attachmentType) {
            case Image:
                ret = "Image";
                break;
            case Sticky:
                ret = "Sticky";
                break;
            case Whiteboard:
                ret = "Whiteboard";
                break;
            case Unfurl:
                ret = "Unfurl";
                break;
            case Giphy:
                ret = "Giphy";
                break;
            case Ecm_link:
                ret = "Ecm_link";
                break;

            }

            return ret;
        }
    }

    /**
     * Callback set installed through setDelegate; a later setDelegate call replaces it, per the
     * documentation. Every callback passes the conversation id first, so one delegate can serve
     * all conversations. The documentation describes the index arrays as positions in the
     * conversation's message list. After onAllMessagesInvalidated that list is described as empty,
     * so indexes received earlier should not be reused against it.
     */
    interface MessagesManagerDelegate {

        /**
         * A notification indicating list of messages in a conversation were updated.  <br>
         * **Note:** Callbacks from this method are dispatched on the looper provided during registration through {@link #setDelegate}. If none is provided, <br>
         * callbacks are dispatched on the main looper.
         *
         * @param conversationId The global identifier of the conversation.
         * @param messageIndexes The zero based indexes of the updated messages.
         */
        void onMessagesUpdated(String conversationId, int[] messageIndexes);

        /**
         * A notification indicating that all messages from a conversation were invalidated. This happens usually after app goes to the background
         * and then foreground again (thus ending with an empty message list).  <br>
         * **Note:** Callbacks from this method are dispatched on the looper provided during registration through {@link #setDelegate}. If none is provided, <br>
         * callbacks are dispatched on the main looper.
         *
         * @param conversationId The global identifier of the conversation.
         */
        void onAllMessagesInvalidated(String conversationId);

        /**
         * A notification indicating messages were added to a conversation.  <br>
         * **Note:** Callbacks from this method are dispatched on the looper provided during registration through {@link #setDelegate}. If none is provided, <br>
         * callbacks are dispatched on the main looper.
         *
         * @param conversationId The global identifier of the conversation.
         * @param messageIndexes The list of indexes of the newly added messages.
         */
        void onMessagesArrived(String conversationId, int[] messageIndexes);

        /**
         * A notification indicating the status of a posted message.  <br>
         * **Note:** Callbacks from this method are dispatched on the looper provided during registration through {@link #setDelegate}. If none is provided, <br>
         * callbacks are dispatched on the main looper.
         *
         * @param conversationId The global identifier of the conversation.
         * @param status Message to indicate the success or failure of the operation.
         * @param messageId The successfully posted message identifier.
         * @param temporaryTrackingId The tracking id provided with the message request if the messageId is empty.
         */
        void onMessageSent(String conversationId, int status, String messageId, String temporaryTrackingId);

        /**
         * A notification indicating the completion of the file download operation.  <br>
         * This method is required and will be called only when file receive event occurred
         * as a reaction to the {@link #downloadAttachment} method called by the application.
         **Note:** Callbacks from this method are dispatched on the looper provided during registration through {@link #setDelegate}. If none is provided, <br>
         * callbacks are dispatched on the main looper.
         * @param conversationId The global identifier of the conversation.
         * @param messageId The global identifier of the message
         * @param type The AttachmentType.
         */
        void onDownloadComplete(String conversationId, String messageId, int type, final String filePath);

        /**
         * A notification indicating the progress of the file download operation.  <br>
         * This method is required and will be called only when file receive event occurred
         * as a reaction to the {@link #downloadAttachment} method called by the application.
         ** Note:** Callbacks from this method are dispatched on the looper provided during registration through {@link #setDelegate}. If none is provided, <br>
         * callbacks are dispatched on the main looper.
         * @param conversationId The global identifier of the conversation.
         * @param messageId The global identifier of the message
         * @param type The AttachmentType.
         * @param progressValue of attachment.
         */
        void onDownloadProgress(String conversationId, String messageId, int type, final int progressValue);

        /**
         * A notification indicating that the download operation failed .  <br>
         * This method is required and will be called only when file receive event occurred
         * as a reaction to the {@link #downloadAttachment} method called by the application.
         * * **Note:** Callbacks from this method are dispatched on the looper provided during registration through {@link #setDelegate}. If none is provided, <br>
         * callbacks are dispatched on the main looper.
         * @param conversationId The global identifier of the conversation.
         * @param messageId The global identifier of the message
         * @param type The AttachmentType.
         * @param errorCode Error code .
         */
        void onDownloadFailed(String conversationId, String messageId, int type, final int errorCode);

        /**
         * Notifies the delegate about the progress of a file upload operation.  <br>
         * This method is called for each of the files that are being uploaded/sent.  <br>
         * **Note:** Callbacks from this method are dispatched on the looper provided during registration through {@link #setDelegate}. If none is provided, <br>
         * callbacks are dispatched on the main looper.
         *
         * @param conversationId The global identifier of the conversation.
         * @param messageId The message identifier.
         * @param status The upload result.
         * @param progressInPercent The percentage of already uploaded file.
         *
         */
        void onUploadProgress(String conversationId, String messageId, int status, int progressInPercent);
    }

    /**
     * A callback that is used in the asynchronous methods, {@link #postMessageToEmail}, {@link #postMessageToConversation} to get executed upon
     * completion of the method or the failure of the method. May execute on a spark thread, or on the thread from which the method was called. <br>
     * **Note:** Callbacks from this method are dispatched on the main looper.
     */
    interface SendMessageComplete {

        // no error happened
        int SendMessageFailedNoError = 0;

        // unknown error occurred
        int SendMessageFailedUnknownError = 1;

        // empty message body (nor text message nor file)
        int SendMessageFailedEmptyMessage = 2;

        // message too long
        int SendMessageFailedMessageTooLong = 3;

        // unknown conversation (conversation id doesn't exist)
        int SendMessageFailedUnknownConversation = 4;

        // no file data
        int SendMessageFailedNoFileData = 5;

        // mentioned user does not exist
        int SendMessageFailedMentionedUserDoesNotExist = 6;

        /**
         * Codes 101 to 104 form a second range, separate from 0 to 6. Code that checks for a
         * failure by range has to cover both. Interface fields are implicitly public static final,
         * so these act as constants like the commented ones above.
         */
        int SendMessageFailedInvalidObject = 101;
        int SendMessageFailedCreateConversationError = 102;
        int SendMessageFailedMessageNotReceived = 103;

        // failed calling postMessageToConversation or postMessageToEmail
        int SendMessageFailedCantSendMessage = 104;

        /**
         * Upon the completion of sending a message, called with the messageID for a message that has been posted successfully.
         *
         * @param messageID The identifier of the message posted.
         */
        void onSuccess(final String messageID);

        /**
         * Upon the completion of posting a message with an error or a failure, called with the error code.
         *
         * @param errorCode The reason for onFailed: {@link #SendMessageFailedNoError}, {@link #SendMessageFailedUnknownError}, <br> {@link #SendMessageFailedEmptyMessage},
         * {@link #SendMessageFailedMessageTooLong},{@link #SendMessageFailedUnknownConversation},<br> {@link #SendMessageFailedNoFileData}.
         */
        void onFailed(final int errorCode);
    }

    /**
     * Sets a delegate to receive event notifications. Overrides any previously set delegate.  <br>
     * **Note:** Callbacks from this method are dispatched on the looper provided.
     *
     * @param delegate Object that is conformed to {@link MessagesManagerDelegate} delegate.
     *
     * @param looper looper to be used for dispatching delegate's callbacks.
     */
    void setDelegate(MessagesManagerDelegate delegate, Looper looper);



    /**
     * Downloads the content of the attachment with content type {@link AttachmentType#Sticky} or  {@link AttachmentType#Whiteboard}.
     *
     * @param conversationId The global identifier of the conversation.
     * @param messageId The message identifier.
     * @param attachmentId The attachment identifier.
     * @param attachmentType Type of the attachment.
     */
    void downloadAttachment(String conversationId, String messageId, int attachmentType, String attachmentId);

    /**
     * Retries the sending of a previously failed to arrive message.
     *
     * @param conversationId The global identifier of the conversation.
     * @param messageId The ID of the previously failed message.
     */
    void retrySendMessage(String conversationId, String messageId);

    /**
     * Posts a message to a conversation.
     *
     * @param conversationId The global identifier of the conversation.
     * @param messageText The text of the message with enriched items.
     * @param files list of files to send.
     * @param sendMessageComplete A callback that is executed upon completion of the method.
     */
    void postMessageToConversation(String conversationId, String messageText, SendFile[] files,
            SendMessageComplete sendMessageComplete);

    /**
     * Posts a message to a new conversation with a single participant. If the conversation between the current user and the participant already exists,
     * the message will be posted to the existing conversation.Note: Email address does not have to belong to an existing contact. This is a helper method.internal, it
     * will first create a new conversation and then will post the message to the newly created conversation.
     *
     * @param email The email address of the single participant.
     * @param messageText The text of the message with enriched items.
     * @param files list of files to send.
     * @param sendMessageComplete A callback that is executed upon completion of the method.

     */
    void postMessageToEmail(String email, String messageText, SendFile[] files, SendMessageComplete sendMessageComplete);

    /**
     * Finds message using the message id in the given conversation.
     *
     * @param conversationId The cboversation id to look for the message id in.
     * @param messageId The message id to search for.
     *
     * @return Returns the message object if found, or null if not found.
     */
    Message getMessageAt(String conversationId, String messageId);

    /**
     * Finds message using the index in a given conversation.
     *
     * @param conversationId The conversation id to look for the message id in.
     * @param index The index to search for.
     *
     * @return Returns the message object if found, or null if not found.
     */
    Message getMessageAt(String conversationId, int index);

    /**
     * Finds a message by its id in the given conversation.
     *
     * @param conversationId The conversation id to look for the message id in.
     * @param messageId The message id to search for.
     *
     * @return Returns the message object if found, or null if not found.
     */
    Message getRealTimeMessage(String conversationId, String messageId);

    /**
     * Sets the message flag in a given conversation.
     *
     * @param conversationId The global identifier of the conversation.
     * @param messageId The message identifier to set the flag on.
     */
    void toggleMessageFlag(String conversationId, String messageId);

    /**
     * Deletes a message in a given conversation.
     *
     * @param conversationId The conversation id to look for the message id in.
     */
    void deleteMessage(String conversationId);

    /**
     * Retrieves messages in a given range.
     *
     * @param conversationId The global identifier of the conversation.
     * @param firstRecord The index of the first record
     * @param recordCount The number of records required
     *
     * @return Returns array of messages.
     */
    Message[] getMessageRange(String conversationId, int firstRecord, int recordCount);

    /**
     * Retrieves messages in a given range.
     *
     * @param conversationId The global identifier of the conversation.
     * @param messageId The id of the first record
     * @param recordCount The number of records required
     *
     * @return Returns array of messages.
     */
    Message[] getMessageRange(String conversationId, String messageId, int recordCount);

    /**
     * Returns the number of messages in a given conversation.
     *
     * @param conversationId The global identifier of the conversation.
     *
     * @return The number of messages.
     */
    int getMessagesCount(String conversationId);

    /**
     * Returns the index of message in a given conversation.
     *
     * @param conversationId The global identifier of the conversation.
     * @param messageId The message identifier.
     *
     * @return The index of message.
     */
    int getMessageIndex(String conversationId, String messageId);

    /**
     * Returns last message in a conversation. In case of an error, the result will be null.
     *
     * @param conversationId The global identifier of the conversation.
     *
     * @return The last message.
     */
    Message getLastMessage(String conversationId);

    /**
     * Returns last read message in a conversation. In case of an error, the result will be null.
     *
     * @param conversationId The global identifier of the conversation.
     *
     * @return The last read message.
     */
    Message getLastReadMessage(String conversationId);

    /**
     * Retrieves older messages for a given conversation.
     *
     * @param conversationId The global identifier of the conversation.
     *
     * @return A {@link FetchResult} value.
     */
    int fetchMoreOldMessages(String conversationId);

    void enableDelegate();
}
