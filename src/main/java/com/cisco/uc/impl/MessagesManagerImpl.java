package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.SendFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The MessagesManager class manages messages. 
 * The messages manager allows dealing with conversations in the form of "Messages" and "Attachments".   
 * An attachment is a sub-entity of a message and can be upload files or download content to disk.
 * Basic functions include sending and retrieving a message, downloading/uploading the message attachments.
 */
class MessagesManagerImpl implements MessagesManager
{
	private long m_handle;

    /**
     * A list of weakly held delegates, so registering does not keep a delegate alive. Collected
     * entries are pruned on add and after any notification that met one. There is no locking here.
     */
    static class WeakMulticastDelegate
    {
        private ArrayList<WeakReference<MessagesManagerDelegate>> weakDelegateList = new ArrayList<WeakReference<MessagesManagerDelegate>>();

        public WeakMulticastDelegate()
        {
        }

        public void add(MessagesManagerDelegate delegate)
        {
            // Duplicates are not checked, so adding the same delegate twice makes it receive every
            // event twice.
            weakDelegateList.add(new WeakReference<MessagesManagerDelegate>(delegate));

            tryCleanDelegateList();
        }

        private void tryCleanDelegateList()
        {
            // Dead references are gathered first and removed afterwards. Removing from
            // weakDelegateList inside its own for-each loop would throw
            // ConcurrentModificationException.
            ArrayList<WeakReference<MessagesManagerDelegate>> lst = null;
            for( WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList )
            {
                MessagesManagerDelegate d = weakRef.get();
                if( d == null )
                {
                    if (lst == null)
                    {
                        lst = new ArrayList<WeakReference<MessagesManagerDelegate>>();
                    }
                    lst.add(weakRef);
                }
            }
            if (lst != null)
            {
	            for( WeakReference<MessagesManagerDelegate> weakRef : lst )
	            {
	                weakDelegateList.remove(weakRef);
	            }
            }
        }

        /**
         * Runs at once on the caller's thread. The list is neither copied nor locked, so it must
         * not be modified (for example by add) while this loop is running.
         */
        void onMessagesArrived(String conversationId, int[] indexes)
        {
            boolean deadRef = false;
            for( WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList )
            {
                MessagesManagerDelegate d = weakRef.get();
                if( d != null )
                {
                    d.onMessagesArrived(conversationId, indexes);
                }
                else
                {
                    deadRef = true;
                }
            }
            // cleanup list
            if( deadRef )
            {
                tryCleanDelegateList();
            }
        }

        /**
         * Same pattern as onMessagesArrived: live delegates are called in registration order, then
         * dead entries are pruned.
         */
        void onMessagesUpdated(String conversationId, int[] indexes)
        {
            boolean deadRef = false;
            for( WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList )
            {
                MessagesManagerDelegate d = weakRef.get();
                if( d != null )
                {
                    d.onMessagesUpdated(conversationId, indexes);
                }
                else
                {
                    deadRef = true;
                }
            }
            // cleanup list
            if( deadRef )
            {
                tryCleanDelegateList();
            }
        }

        void onMessageSent(String conversationId, int index, String newMessageId, String oldMessageId)
        {
            boolean deadRef = false;
            for( WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList )
            {
                MessagesManagerDelegate d = weakRef.get();
                if( d != null )
                {
                    d.onMessageSent(conversationId, index, newMessageId, oldMessageId);
                }
                else
                {
                    deadRef = true;
                }
            }
            // cleanup list
            if( deadRef )
            {
                tryCleanDelegateList();
            }
        }

        void onAllMessagesInvalidated(String conversationId)
        {
            boolean deadRef = false;
            for( WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList )
            {
                MessagesManagerDelegate d = weakRef.get();
                if( d != null )
                {
                    d.onAllMessagesInvalidated(conversationId);
                }
                else
                {
                    deadRef = true;
                }
            }
            // cleanup list
            if( deadRef )
            {
                tryCleanDelegateList();
            }
        }

        interface DelegateEnumerator
        {
            void onEnumerate(MessagesManagerDelegate delegate);
        }

        /**
         * With a handler, the whole loop is posted and runs later on that handler's looper. With
         * null, it runs at once on the calling thread. Captured values must be final and stay
         * valid until the posted loop runs.
         */
        void enumerateDelegates(final DelegateEnumerator enumerator, Handler delegateHandler)
        {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    boolean deadRef = false;
                    for (WeakReference<MessagesManagerDelegate> weakRef : weakDelegateList) {
                        MessagesManagerDelegate d = weakRef.get();
                        if (d != null) {
                            enumerator.onEnumerate(d);
                        } else {
                            deadRef = true;
                        }
                    }
                    // cleanup list
                    if (deadRef) {
                        tryCleanDelegateList();
                    }
                }
            };
            if (delegateHandler != null)
            {
                delegateHandler.post(runnable);
            }
            else
            {
                runnable.run();
            }
        }
    }

    /**
     * This object is handed to the core through setDelegateNative. Core callbacks arrive here and
     * are forwarded to the registered delegates, on delegateHandler's looper when one is set.
     */
    private static class MessagesManagerDelegateImpl {
        private Handler delegateHandler = null;
        WeakMulticastDelegate weakMulticastDelegate = new WeakMulticastDelegate();
        private WeakReference<MessagesManagerImpl> messagesManager;
        public MessagesManagerDelegateImpl(MessagesManagerImpl messagesManagerImplRef)
        {
            // hold weak ref on parent so it is not kept alive by the delegate
            messagesManager = new WeakReference<MessagesManagerImpl>(messagesManagerImplRef);
        }

        void addDelegate(MessagesManagerDelegate delegate)
        {
            weakMulticastDelegate.add(delegate);
        }

        void handleFreezeAndDifference(String conversationId)
        {
            // If the manager has already been collected, the event is dropped without notifying
            // anyone.
            MessagesManagerImpl messagesManagerImplRef = messagesManager.get();
            if ( messagesManagerImplRef == null )
                return;

            // Index [0] holds arrived positions and [1] holds updated positions; either may be
            // null. A null result means the cached list is no longer valid, so delegates get
            // onAllMessagesInvalidated instead of per-index events.
            int[][] arrived_and_updated = messagesManagerImplRef.freezeAndDifference(conversationId);
            if( arrived_and_updated == null )
            {
                SparkLogging.d("MessageManager", "handleFreezeAndDifference call onAllMessagesInvalidated");
                weakMulticastDelegate.onAllMessagesInvalidated(conversationId);
            }
            else
            {
                // Arrived indexes are always reported before updated ones.
                if( arrived_and_updated[0] != null )
                {
                    SparkLogging.d("MessageManager", "handleFreezeAndDifference call onMessagesArrived");
                    weakMulticastDelegate.onMessagesArrived(conversationId, arrived_and_updated[0]);
                }
                if( arrived_and_updated[1] != null )
                {
                    SparkLogging.d("MessageManager", "handleFreezeAndDifference call onMessagesUpdated");
                    weakMulticastDelegate.onMessagesUpdated(conversationId, arrived_and_updated[1]);
                }
            }
        }

        void onConversationsArrived(final String[] conversations)
        {
            // Without a looper, the core is still asked to freeze each conversation, but the
            // difference it returns is discarded and no delegate is notified.
            if( delegateHandler == null )
            {
                SparkLogging.d("MessageManager", "onConversationsArrived invalid looper");
                MessagesManagerImpl messagesManagerImplRef = messagesManager.get();
                if ( messagesManagerImplRef == null )
                    return;

                for (String conversationId : conversations)
                {
                    messagesManagerImplRef.freezeAndDifference(conversationId);
                }
            }
            else
            {
                SparkLogging.d("MessageManager", "onConversationsArrived post to looper");
                // The conversations array is read when the runnable runs on the looper, not when
                // it is posted.
                delegateHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        SparkLogging.d("MessageManager", "onConversationsArrived post to delegates");
                        for(String conversationId : conversations)
                        {
                            handleFreezeAndDifference(conversationId);
                        }
                    }
                });
            }
        }

        /**
         * messages_ids is not used; the arrived positions come from freezeAndDifference.
         */
        void onMessagesArrived(final String conversationId, final String[] messages_ids)
        {
            if( delegateHandler == null )
            {
                SparkLogging.d("MessageManager", "onMessagesArrived invalid looper");
                MessagesManagerImpl messagesManagerImplRef = messagesManager.get();
                if ( messagesManagerImplRef == null )
                    return;

                messagesManagerImplRef.freezeAndDifference(conversationId);
            }
            else
            {
                SparkLogging.d("MessageManager", "onMessagesArrived post to looper");
                delegateHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        SparkLogging.d("MessageManager", "onMessagesArrived post to delegates");

                        MessagesManagerImpl messagesManagerImplRef = messagesManager.get();
                        if ( messagesManagerImplRef == null )
                            return;

                        handleFreezeAndDifference(conversationId);
                    }
                });
            }
        }

        void onMessagesChanged(final String conversationId, final String[] messages_ids)
        {
            if( delegateHandler == null )
            {
                SparkLogging.d("MessageManager", "onMessagesChanged invalid looper");
                MessagesManagerImpl messagesManagerImplRef = messagesManager.get();
                if ( messagesManagerImplRef == null )
                    return;

                messagesManagerImplRef.freezeAndUpdate(conversationId, messages_ids);
            }
            else
            {
                SparkLogging.d("MessageManager", "onMessagesChanged post to looper");
                delegateHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        SparkLogging.d("MessageManager", "onMessagesArrived post to delegates");

                        MessagesManagerImpl messagesManagerImplRef = messagesManager.get();
                        if ( messagesManagerImplRef == null )
                            return;

                        // When the core accepts the in-place update, each id is mapped to its
                        // current position. Otherwise the full difference is computed and reported
                        // instead.
                        if( messagesManagerImplRef.freezeAndUpdate(conversationId, messages_ids) )
                        {
                            // we know the messages ids changed
                            //
                            ArrayList<Integer> lstUpdated = new ArrayList<Integer>(messages_ids.length);
                            for( int i=0; i<messages_ids.length; ++i )
                            {
                                int pos = messagesManagerImplRef.getMessagePosition(conversationId, messages_ids[i]);
                                // A negative position means the id is not in the cached list, and
                                // that id is skipped. If no id is found, no update event is sent
                                // at all.
                                if( pos >= 0 )
                                    lstUpdated.add(pos);
                                else
                                    SparkLogging.d("MessageManager", String.format("onMessagesChanged warning (probably sending message). Message %s not found", messages_ids[i]));
                            }

                            if( lstUpdated.size() > 0 )
                            {
                                int updated[] = new int[lstUpdated.size()];
                                for(int i=0; i< lstUpdated.size(); ++i)
                                    updated[i] = lstUpdated.get(i);

                                weakMulticastDelegate.onMessagesUpdated(conversationId, updated);
                            }

                        }
                        else
                        {
                            handleFreezeAndDifference(conversationId);
                        }
                    }
                });
            }
        }

        void onMessageIdChanged(final String conversationId, final String new_messageId, final String old_messageId)
        {
            if( delegateHandler == null )
            {
                SparkLogging.d("MessageManager", "onMessageIdChanged invalid looper");
                MessagesManagerImpl messagesManagerImplRef = messagesManager.get();
                if ( messagesManagerImplRef == null )
                    return;

                messagesManagerImplRef.freezeAndUpdateId(conversationId, new_messageId, old_messageId);
            }
            else
            {
                SparkLogging.d("MessageManager", "onMessageIdChanged post to looper");
                delegateHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        SparkLogging.d("MessageManager", "onMessageIdChanged post to delegates");

                        MessagesManagerImpl messagesManagerImplRef = messagesManager.get();
                        if ( messagesManagerImplRef == null )
                            return;

                        // A successful id swap is reported as onMessageSent with the message's new
                        // position. If the new id cannot be found (-1), the whole list is reported
                        // as invalid instead.
                        if( messagesManagerImplRef.freezeAndUpdateId(conversationId, new_messageId, old_messageId) )
                        {
                            // we know the message id changed
                            //
                            int pos = messagesManagerImplRef.getMessagePosition(conversationId, new_messageId);
                            if( pos == -1)
                            {
                                // signal message list invalidation
                                weakMulticastDelegate.onAllMessagesInvalidated(conversationId);
                            }
                            else
                            {
                                weakMulticastDelegate.onMessageSent(conversationId, pos, new_messageId, old_messageId);
                            }

                        }
                        else
                        {
                            handleFreezeAndDifference(conversationId);
                        }

                    }
                });
            }
        }

        /**
         * Unlike the other core callbacks, purges are not acted on at all when no looper is set.
         * With a looper, each purged conversation is re-diffed through handleFreezeAndDifference.
         */
        void onConversationsPurged(final String[] conversations)
        {
            if( delegateHandler != null )
            {
                delegateHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        for(String conversationId : conversations)
                        {
                            handleFreezeAndDifference(conversationId);
                        }
                    }
                });
            }
        }

        /**
         * Progress, completion and failure events carry no list changes. They skip the freeze step
         * and go straight to the delegates, posted to delegateHandler when it is set.
         */
        void onDownloadProgress(final String conversationId, final String messageId
                , final int attachment_index, final int percentProgress)
        {
            weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
                @Override
                public void onEnumerate(MessagesManagerDelegate delegate) {
                    delegate.onDownloadProgress(conversationId, messageId, attachment_index, percentProgress);
                }
            }, delegateHandler);
        }

        void onUploadProgress(final String conversationId, final String messageId
                , final int attachment_index, final int percentProgress)
        {
            weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
                @Override
                public void onEnumerate(MessagesManagerDelegate delegate) {
                    delegate.onUploadProgress(conversationId, messageId, attachment_index, percentProgress);
                }
            }, delegateHandler);
        }

        void onDownloadComplete(final String conversationId, final String messageId
                , final int attachment_index, final String downloadFileName)
        {
            weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
                @Override
                public void onEnumerate(MessagesManagerDelegate delegate) {
                    delegate.onDownloadComplete(conversationId, messageId, attachment_index, downloadFileName);
                }
            }, delegateHandler);
        }

        void onDownloadFailed(final String conversationId, final String messageId
                , final int attachment_index, final int errorCode)
        {
            weakMulticastDelegate.enumerateDelegates(new WeakMulticastDelegate.DelegateEnumerator() {
                @Override
                public void onEnumerate(MessagesManagerDelegate delegate) {
                    delegate.onDownloadFailed(conversationId, messageId, attachment_index, errorCode);
                }
            }, delegateHandler);
        }
    }

	/**
	 * Null until enableDelegate() runs. setDelegate() dereferences it, so enableDelegate() must be
	 * called first.
	 */
	private MessagesManagerDelegateImpl messagesManagerDelegate = null;

    private ConversationManagerImpl conversationManager;

    /**
	 * Set a delegate to receive message arrival and event notifications
	 * @param delegate delegate
	 * @param looper thread to post notifications to (null - post on calling thread)
	 */
	@Override
	public void setDelegate(MessagesManagerDelegate delegate, Looper looper)
	{
        messagesManagerDelegate.addDelegate(delegate);
        // A single handler is shared by all delegates, so each call replaces the looper for every
        // delegate added earlier too. A null looper makes later notifications run on the thread
        // that delivers the event.
        messagesManagerDelegate.delegateHandler = ( looper != null ? new Handler(looper) : null);
	}
    @Override
    public void enableDelegate()
    {
        // Creates and registers the bridge only once; later calls do nothing, so the core receives
        // a single delegate object.
        if( messagesManagerDelegate == null )
        {
            messagesManagerDelegate = new MessagesManagerDelegateImpl(this);
            setDelegateNative(messagesManagerDelegate);
        }
    }

    /**
	 * Get specific message at index
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @param index index of the message in the conversation history
	 * @return (null if invalidated) a temporary reference of the message, use it immediately (it might get deleted)
	 */
	@Override
	public Message getMessageAt(String message_hist_name, int index)
	{
		return getMessageAtNative1(message_hist_name, index);
	}
	
	/**
	 * Get specific message by id
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @param msg_id msg_id of the message in the conversation history
	 * @return (null if not found or invalidated) a temporary reference of the message, use it immediately (it might get deleted)
	 */
	@Override
	public Message getMessageAt(String message_hist_name, String msg_id)
	{
		return getMessageAtNative2(message_hist_name, msg_id);
	}
	
	/**
	 * Get a range of messages from the history. If the history was invalidated null is returned.
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @param start_index first index of the message to get
	 * @param count_of_messages Number of messages to retrieve starting from index
	 * @return list of messages in the range that were retrieved from the cache
	 */
	@Override
	public Message[] getMessageRange(String message_hist_name, int start_index, int count_of_messages)
	{
		return getMessageRangeNative1(message_hist_name, start_index, count_of_messages);
	}

	/**
	 * Get a range of messages from the history. If the history was invalidated null is returned.
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @param msg_id id of the first message to get
	 * @param count_of_messages Number of messages to retrieve starting from that message
	 * @return list of messages in the range that were retrieved from the cache
	 */
	@Override
	public Message[] getMessageRange(String message_hist_name, String msg_id, int count_of_messages)
	{
		return getMessageRangeNative2(message_hist_name, msg_id, count_of_messages);
	}

	/**
	 * Get the last message in a conversation
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @return a reference of the last message in conversation
	 */
	@Override
	public native Message getLastMessage(String message_hist_name);
	
	/**
	 * Get the position of a message in the conversation
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @param msg_id id of the message
	 * @return position of the message
	 */
	@Override
	public int getMessageIndex(String message_hist_name, String msg_id)
	{
	    // Callers in this class treat a negative result as not found.
	    return getMessagePosition(message_hist_name, msg_id);
	}

	/**
	 * Get current number of messages for a conversation
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @return current core cache count
	 */
	@Override
	public native int getMessagesCount(String message_hist_name);

	/**
	 * Get message from server if not found in cache
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @param msg_id call id for the IM message to get from server
	 * @return message if it was retrieved from server, otherwise null
	 */
	@Override
	public native Message getRealTimeMessage(String message_hist_name, String msg_id);

	/**
	 * Get the last read message in a conversation
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @return a reference of the last read message in conversation
	 */
	@Override
	public native Message getLastReadMessage(String message_hist_name);
	
	/**
	 * Fetch more older messages
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @return number of messages fetched <0: error code
	 */
	@Override
	public native int fetchMoreOldMessages(String message_hist_name);

	/**
	 * Toggle flag status for message
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @param msg_id call id for the IM message to flag
	 */
	@Override
	public native void toggleMessageFlag(String message_hist_name, String msg_id);
	
    /**
	 * Delete a message
	 * @param msg_id call id for the IM message to delete
	 */
	@Override
	public native void deleteMessage(String msg_id);
	
	/**
	 * Send a message to a conversation
	 * @param conv_id id of the conversation
	 * @param msg_body message body
	 * @param attachments list of attachment for sending file(s)
	 * @param listener call back to be reached to confirm delivery or failure
	 */
	@Override
	public native void postMessageToConversation(String conv_id, String msg_body, SendFile[] attachments, SendMessageComplete listener);
	
	/**
	 * Send a message to a e-mail
	 * @param member_uri e-mail address to send the email
	 * @param msg_body message body to send
	 * @param attachments list of attachment for sending file(s)
	 * @param listener call back to be reached to confirm delivery or failure
	 */
	@Override
	public native void postMessageToEmail(String member_uri, String msg_body, SendFile[] attachments, SendMessageComplete listener);
	
	/**
	 * Retry a message that failed to be delivered
	 * @param conv_id id of the conversation
	 * @param msg_id message id that was failed
	 */
	@Override
	public native void retrySendMessage(String conv_id, String msg_id);
	
	/**
	 * Download an attachment
	 * @param conv_id id of the conversation
	 * @param msg_id id of the message to download attachment from
	 * @param attachment_idx index in the attachment list of the attachment to download
     * @param destination_file path with filename
	 */
	@Override
	public native void downloadAttachment(String conv_id, String msg_id, int attachment_idx,String destination_file);



	private native Message getMessageAtNative1(String message_hist_name, int index);

	private native Message getMessageAtNative2(String message_hist_name, String msg_id);

	private native Message[] getMessageRangeNative1(String message_hist_name, int start_index, int count_of_messages);

	private native Message[] getMessageRangeNative2(String message_hist_name, String msg_id, int count_of_messages);

	private native int getMessagePosition(String message_hist_name, String msg_id);

	/**
	 * Replace message with updated version
	 * @param message_hist_name ID of conversation to access e.g. conversation ID
	 * @param message_ids list of updated messages
	 * @return true if success
	 */
	private native boolean freezeAndUpdate(String message_hist_name, String[] message_ids);


    /**
     * Replace message with updated version, the message ID has been updated
     * @param message_hist_name ID of conversation to access e.g. conversation ID
     * @param new_message_id new ID of the message
     * @param old_message_id old ID of the message
     * @return true if success
     */
    private native boolean freezeAndUpdateId(String message_hist_name, String new_message_id, String old_message_id);

    // returns arrived indexes at [0] and updated indexes at [1], or null if all messages are invalidated
    private native int[][] freezeAndDifference(String message_hist_name);

	private native void setDelegateNative(MessagesManagerDelegateImpl del);
}
