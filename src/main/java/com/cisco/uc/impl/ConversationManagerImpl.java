/*
 * Fronts a native conversation manager: most queries and commands are native methods, and a few
 * Java wrappers adapt their results. Lookups by email, contact or group wrap the caller's callback
 * in the inner ConversationCreate, which turns the conversation ID reported on success into a
 * Conversation via getConversationByID. Change events reach the caller through
 * ConversationManagerDelegateImpl, which setDelegate registers. It either posts each event to a
 * Handler on the given Looper or runs the event immediately, and it resolves IDs only while this
 * manager is still reachable.
 */
package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

import java.lang.ref.WeakReference;
import java.util.Date;

class ConversationManagerImpl implements ConversationManager
{
    private native Conversation[] getListNative();
    /**
     * Inside this class the name ConversationCreate means the inner wrapper class, not the
     * interface's callback type, so these native methods receive the wrapper.
     */
    private native void getConversationByEmailNative(String email, boolean createIfMissing, ConversationCreate callback);
    private native void getConversationByContactNative(String contactId, boolean createIfMissing, ConversationCreate callback);
    /**
     * Shares its name with the public getGroupConversation. The call there resolves to this native
     * overload because its last argument has the inner ConversationCreate type.
     */
    private native void getGroupConversation(String title, String[] participants, boolean createIfMissing, ConversationCreate callback);
    private native long getConversationLastSeenNative(String conversationId);
    private native void setDelegateNative(ConversationManagerDelegateImpl delegate);

    @Override
    public native Conversation getConversationByID(String conversationId);
    @Override
    public native void toggleConversationFavorite(String conversationId, boolean enable);
    @Override
    public native void toggleConversationMute(String conversationId, boolean enable);
    @Override
    public native void addParticipant(String conversationId, String contactId, GenericCallbackWithError completionHandler);
    @Override
    public native void removeParticipant(String conversationId, String contactId, GenericCallback completionHandler);

    @Override
    public native void renameConversation(String conversationId, String title);
    @Override
    public native boolean markConversationAsRead(String conversation_id);
    @Override
    public native void leaveConversation(String conversationId, GenericCallbackWithError completionHandler);
    @Override
    public native int getConversationNotificationsSettings(String conversationId);
    @Override
    public native void setConversationNotificationsSettings(String conversationId, int notificationsType);
    @Override
    public native int getGlobalNotificationsSettings();
    @Override
    public native void setGlobalNotificationsSettings(int _notifications);
    @Override
    public native void assignModerator(String conversationId, String contactId);
    @Override
    public native void removeModerator(String conversationId, String contactId);
    @Override
    public native boolean canAddOrRemoveParticipant(String conversationId);
    @Override
    public native boolean isModerationEnabled();
    @Override
    public native Contact[] getReaders(String conversationId);
    @Override
    public native int getUnreadCounter(int filter);

    // The handle member is populated by native code.
    private long m_handle;

    /**
     * Holds the wrapper last passed to native code. Each setDelegate call replaces it with a new
     * one.
     */
    ConversationManagerDelegateImpl conversationManagerDelegate;

    @Override
    public void setDelegate(final ConversationManagerDelegate delegate, Looper looper)
    {
        conversationManagerDelegate = new ConversationManagerDelegateImpl(delegate, this);
        // With a null looper no Handler is created, so delegate events run synchronously on
        // whatever thread delivers them.
        conversationManagerDelegate.delegateHandler = looper != null ? new Handler(looper) : null;

        // delegateHandler is assigned before the wrapper is handed to native code, so the routing
        // chosen here is in place from registration onward.
        setDelegateNative(conversationManagerDelegate);
    }

    @Override
    public Conversation[] getList()
    {
        Conversation[] conversations = getListNative();

        // Turns a null native result into an empty array, so callers can iterate without a null
        // check.
        if(conversations != null)
            return conversations;
        else
            return new Conversation[0];
    }

    @Override
    public void getConversationByEmail(String email, boolean create, ConversationManager.ConversationCreate callback)
    {
        // The callback is wrapped so that on success it receives a Conversation object instead of
        // the bare ID.
        getConversationByEmailNative(email, create, new ConversationCreate(callback));
    }

    @Override
    public void getConversationByContact(String contactId, boolean create, ConversationManager.ConversationCreate callback)
    {
        getConversationByContactNative(contactId, create, new ConversationCreate(callback));
    }

    @Override
    public void getGroupConversation(String groupName, String[] participants, boolean create, ConversationManager.ConversationCreate callback)
    {
        getGroupConversation(groupName, participants, create, new ConversationCreate(callback));
    }

    /**
     * Adapts the native ID-based result to the public callback. onSuccess looks the ID up on the
     * enclosing manager, and onError passes the error code through unchanged.
     */
    class ConversationCreate
    {
        ConversationCreate(ConversationManager.ConversationCreate callback)
        {
            this.callback = callback;
        }

        void onSuccess(String conversationId)
        {
            // The lookup runs on whichever thread calls onSuccess, and its result reaches the
            // callback without a null check.
            callback.onSuccess(getConversationByID(conversationId));
        }

        void onError(int error)
        {
            callback.onError(error);
        }

        ConversationManager.ConversationCreate callback;
    }

    @Override
    public Date getConversationLastSeen(String conversationId)
    {
        long dateLong = getConversationLastSeenNative(conversationId);
        // Zero or below means there is no last-seen time and maps to null. A positive value is
        // read as epoch milliseconds, so 1000 becomes one second after the epoch.
        return dateLong > 0 ? new Date(dateLong) : null;
    }

    /**
     * This class is static, so it refers to the manager only through the WeakReference while
     * holding the delegate strongly. Once the manager has been collected, callbacks that need it
     * to resolve IDs stop silently, while callbacks that pass IDs only still reach the delegate.
     */
    private static class ConversationManagerDelegateImpl
    {
        ConversationManagerDelegateImpl(final ConversationManagerDelegate delegate, ConversationManagerImpl manager)
        {
            this.conversationManagerWeakReference = new WeakReference<>(manager);
            this.delegate = delegate;
        }

        /**
         * Every ID is resolved inside the Runnable, so when a looper is set the lookups run on the
         * looper's thread. The result array keeps the length and order of the ID array.
         */
        void onConversationsReceived(final String[] conversations)
        {
            notifyDelegate(new Runnable() {
                @Override
                public void run() {
                    ConversationManagerImpl conversationManager = ConversationManagerDelegateImpl.this.conversationManagerWeakReference.get();
                    if(conversationManager == null)
                        return;

                    Conversation[] result = new Conversation[conversations.length];
                    for(int i = 0; i < conversations.length; ++i)
                        result[i] = conversationManager.getConversationByID(conversations[i]);

                    delegate.onConversationsReceived(result);
                }
            });
        }

        void onReadersChanged(final String conversationId)
        {
            notifyDelegate(new Runnable() {
                @Override
                public void run() {
                    ConversationManagerImpl conversationManager = ConversationManagerDelegateImpl.this.conversationManagerWeakReference.get();
                    if(conversationManager == null)
                        return;

                    delegate.onReadersChange(conversationManager.getConversationByID(conversationId));
                }
            });
        }

        /**
         * Passes the IDs straight through, so this callback does not depend on the manager still
         * being reachable.
         */
        void onConversationsRemoved(final String[] conversationIds, final boolean isUserInitiated)
        {
            notifyDelegate(new Runnable() {
                @Override
                public void run() {
                    delegate.onConversationsRemoved(conversationIds, isUserInitiated);
                }
            });
        }

        void onConversationsChanged(final String[] conversationIds)
        {
            notifyDelegate(new Runnable() {
                @Override
                public void run() {
                    delegate.onConversationsChanged(conversationIds);
                }
            });
        }

        void onConversationIdChanged(final String newConversationId, final String oldConversationId)
        {
            notifyDelegate(new Runnable () {
                @Override
                public void run(){
                delegate.onConversationIdChanged(newConversationId, oldConversationId);
                }
            });

        }

        void onConversationErrorHappened(final String primaryId, final String secondaryId, final int conversationError)
        {
            notifyDelegate(new Runnable() {
                @Override
                public void run() {
                    delegate.onConversationErrorHappened(primaryId, secondaryId, conversationError);
                }
            });
        }

        void onUnreadCountersChanged()
        {
            notifyDelegate(new Runnable() {
                @Override
                public void run() {
                    delegate.onUnreadCountersChanged();
                }
            });
        }

        /**
         * With a Handler, the Runnable is queued on its looper and this method returns at once.
         * Without one, the delegate is called synchronously before this method returns.
         */
        void notifyDelegate(Runnable r)
        {
            if (delegateHandler != null)
                delegateHandler.post(r);
            else
                r.run();
        }

        Handler delegateHandler = null;
        private final ConversationManagerDelegate delegate;
        private final WeakReference<ConversationManagerImpl> conversationManagerWeakReference;
    }
}
