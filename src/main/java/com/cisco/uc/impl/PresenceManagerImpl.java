/*
 * Connects the presence API to native methods. Most queries are native calls. The watch,
 * set-presence and get-enabled calls first wrap the caller's listener in a callback object and
 * then hand that object to native code. Each wrapper captures the handler that is current at call
 * time and a weak reference to this manager. When native code fires the wrapper, the result is
 * posted to that handler's looper, or it runs at once on the calling thread if there is no
 * handler. If the manager has already been garbage collected, the listener is skipped without
 * notice.
 */
package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

class PresenceManagerImpl implements PresenceManager {
	private long m_handle;
	
	/**
	 * Read by every wrapper created after it is set. When null, callbacks run on whichever thread
	 * native code invokes them from.
	 */
	Handler m_delegateHandler = null;
	
	
	@Override
	public void setNotificationLooper(Looper notificationLooper){
		// Replacing the handler does not change wrappers that already exist, because each one
		// copies the reference in its constructor. Call this before starting requests whose
		// callbacks should arrive on that looper.
		m_delegateHandler = notificationLooper != null ? new Handler(notificationLooper) : null;		
	}				
	
	@Override
	public native boolean isPresenceAvailable();

	@Override
	public native boolean isQuietTimeAvailable();

	@Override
	public native boolean isUserActivtyPresenceAvailable();

	@Override
	public native boolean isPresenceOptOutEnabled();

	
	@Override
	public native void setUserPresenceEnabled(boolean  enabled);

	@Override
	public native boolean isVisualisationEnabled();

	@Override
	public native Presence getCachedPresence(String requestedUserId);

	private native String startWatchingInternal(String[] userIds, PresenceNotificationImpl delegate);
									
	@Override
	public String startWatching(List<String> userIds, PresenceNotification delegate) {
		String subscriptionHandle = null;
		// A null list skips the native call entirely, and the method returns null instead of a
		// subscription handle.
		if (userIds != null) {
			// The list is copied into an array sized exactly to it, so three ids give a String[3].
			subscriptionHandle = startWatchingInternal(userIds.toArray(new String[userIds.size()]),
					new PresenceNotificationImpl(delegate, m_delegateHandler, this));	
		}
		return subscriptionHandle;
	}

	@Override
	public native boolean stopWatching(String subscriptionId);
	
	private native boolean setPresenceInternal(int status, int visualisation, long timeMs, SetPresenceCallbackImpl sp);

	@Override
	public boolean setPresence(int status, int visualisation, Date timeMs, SetPresenceCallback callback){
		// A null date is passed as 0. Otherwise Date.getTime() supplies epoch milliseconds.
		return setPresenceInternal(status, visualisation, timeMs != null ? timeMs.getTime() : 0L,
				new SetPresenceCallbackImpl(callback, m_delegateHandler, this));
	}
	
	@Override
	public native void stopWatchingAll();
		
	private native boolean getUserPresenceEnabledInternal(
			GetUserPresenceCallbackImpl gup);
	
	@Override
	public boolean getUserPresenceEnabled(GetUserPresenceCallback callback){
		return getUserPresenceEnabledInternal(new GetUserPresenceCallbackImpl(callback, m_delegateHandler, this));
	}
	

	private static class CallbackBase {
		/**
		 * Held weakly so that a pending callback does not keep the manager reachable. Each run()
		 * checks it before calling the listener.
		 */
		final WeakReference<PresenceManagerImpl> weakRef;
		final Handler delegateHandler;

		public CallbackBase(Handler delegateHandler,PresenceManagerImpl client) 
		{
			weakRef = new WeakReference<PresenceManagerImpl>(client);
			this.delegateHandler = delegateHandler;
		}

		/**
		 * Posting returns at once and the listener runs later on the looper's thread. The direct
		 * run() path blocks the native caller until the listener returns.
		 */
		void notify(final Runnable runnable) {
			if(delegateHandler !=null){
				delegateHandler.post(runnable);
			}
			else{
				runnable.run();				
			}
		}
	}
	
	private static class SetPresenceCallbackImpl extends CallbackBase {

		private final PresenceManager.SetPresenceCallback delegate;
		
		public SetPresenceCallbackImpl(
				PresenceManager.SetPresenceCallback sp,Handler delegateHandler,
				PresenceManagerImpl client) {
			super(delegateHandler, client);
			delegate = sp;
		}
		void onCompleted(final boolean result){
			notify(new Runnable() {
				@Override
				public void run() {
					final PresenceManagerImpl client = weakRef.get();
					// The manager has been collected, so the result is dropped without reaching
					// the listener. The same check guards the other two wrappers.
					if (client == null){
						return;
					}

					delegate.onCompleted(result);
				}
			});
		}
		
	}
	
	private static class GetUserPresenceCallbackImpl extends CallbackBase 
	{

		private final PresenceManager.GetUserPresenceCallback delegate;
		
		public GetUserPresenceCallbackImpl(
				PresenceManager.GetUserPresenceCallback gup,Handler delegateHandler,
				PresenceManagerImpl client) {
			super(delegateHandler,client);
			delegate = gup;
		}

		void onCompleted(final boolean enabled,final int resultHttpCode){
			notify(new Runnable() {
				@Override
				public void run() {
					final PresenceManagerImpl client = weakRef.get();
					if (client == null) {
						return;
					}

					delegate.onCompleted(enabled,resultHttpCode);
				}
			});
		}
		
	}
	
	
	private static class PresenceNotificationImpl extends CallbackBase 
	{

		private final PresenceManager.PresenceNotification delegate;
		public PresenceNotificationImpl(
				PresenceManager.PresenceNotification cp,Handler delegateHandler,
				PresenceManagerImpl client) {
			super(delegateHandler,client);
			delegate = cp;
		}

		/**
		 * The presence object is passed through to the listener as is, after the same handler and
		 * weak-reference checks.
		 */
		void onPresenceUpdated(final PresenceImpl presence){
			notify(new Runnable() {
				@Override
				public void run() {
					
					final PresenceManagerImpl client = weakRef.get();
					if (client == null) {
						return;
					}
					delegate.onPresenceUpdated(presence);
				}
			});
		}

	}
			
}
