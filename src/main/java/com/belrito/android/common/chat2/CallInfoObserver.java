/*
 * Lets a caller register a CallInfoUpdateListener for one conversation id.
 */
package com.belrito.android.common.chat2;

import com.belrito.android.common.calls.CallInfoUpdateListener;

public interface CallInfoObserver {

	public void registerCallInfoListener(String conversationId, CallInfoUpdateListener listener);
	
}
