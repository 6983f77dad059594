/*
 * Keeps weakly referenced delegates, each with an optional Handler, and delivers a notification to
 * every live one, posting it to that delegate's looper or calling it directly on the notifying
 * thread. Register, unregister and notify are synchronized on the instance and drop entries whose
 * delegate was garbage collected, so registering never keeps a delegate alive.
 */
package com.cisco.uc.impl;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class MultiCastDelegate<E>
{
	static class Entry<E>
	{
		WeakReference<E> m_delegate;
		Handler m_handler;
		
		Entry(E delegate, Looper l)
		{
			m_delegate = new WeakReference<E>(delegate);
			m_handler = (l != null ? new Handler(l) : null); // looper will be null for calls on the notifying thread
		}
	};
	
	private ArrayList<Entry<E>> m_delegates = new ArrayList<Entry<E>>();

	public synchronized void register(E delegate, Looper l)
	{
		m_delegates.add(new Entry<E>(delegate,l));
		
		cleanDead();
	}
	
	public synchronized boolean unregister(E delegate)
	{
		cleanDead();
		
		for(Entry<E> e : m_delegates)
		{
			// Matching is by identity, and only the first matching entry is removed, so a delegate
			// registered twice needs two calls; returning right after the removal ends the loop
			// before the iterator is used again.
			if (e.m_delegate.get() == delegate)
			{
				m_delegates.remove(e);
				return true;
			}
		}
		
		return false;
	}
	
	public interface Notification<E>
	{
		void notify(E obj);
	}
	
	public synchronized void notify(final Notification notification)
	{
		if ( null == notification )
			return;
	    
		ArrayList<Entry<E>> toRemove = null;
		
		// Iterating a copy lets a directly called delegate register or unregister during
		// notification without disturbing this loop.
		for(Entry<E> e : new ArrayList<Entry<E>>(m_delegates))
		{
			// The strong local keeps the delegate alive until a posted runnable runs.
			final E delegate = e.m_delegate.get();
			
			if (null != delegate)
			{
				if (e.m_handler != null)
				{
					e.m_handler.post(new Runnable() {
		                @Override
		                public void run() {
		                	notification.notify(delegate);
		                }
					});
				}
				else
				{
					// calling back on the same thread
					notification.notify(delegate);
				}
			}
			else
			{
				if (null == toRemove)
				{
					toRemove = new ArrayList<Entry<E>>();
				}
				toRemove.add(e);
			}
		}
		
		// remove dead entries
		if (null != toRemove)
		{
			for (Entry<E> d : toRemove)
			{
				m_delegates.remove(d);
			}
		}
	}
	
	private synchronized void cleanDead()
	{
		ArrayList<Entry<E>> toRemove = null;

		// look for dead entries
		for(Entry<E> e : m_delegates)
		{
			if (e.m_delegate.get() == null )
			{
				if (null == toRemove)
				{
					toRemove = new ArrayList<Entry<E>>();
				}
				toRemove.add(e);
			}			
		}

		// remove dead entries
		if (null != toRemove)
		{
			for (Entry<E> d : toRemove)
			{
				m_delegates.remove(d);
			}
		}	
	}
}
