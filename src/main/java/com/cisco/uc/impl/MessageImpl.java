package com.cisco.uc.impl;

import com.cisco.uc.Attachment;
import com.cisco.uc.Contact;
import com.cisco.uc.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Message class holds information related to Messages
 */
public class MessageImpl implements Message
{
	// the handle to the object maintained by the core layer
	protected long m_handle;
	
	/**
	 * Called by the garbage collector. It passes the core object behind m_handle to the native
	 * destructor, so this wrapper must stay reachable while any native getter on it may still run.
	 */
	protected void finalize()
	{
		destructor();
	}
	
	/**
	 * Get this item's unique id
	 * @return item id
	 */
	@Override
	public String getMessageId()
	{
		return getMessageIdNative();
	}
	/**
	 * Get this item's conversation id
	 * @return conversation id
	 */
	@Override
	public String getConversationId()
	{
		return getConversationIdNative();
	}
	/**
	 * Get the date and time the message was originally sent
	 * @return date and time sent
	 */
	@Override
	public Date getSentTime()
	{
		// The native value is read as milliseconds since the epoch, as Date(long) expects. A new
		// Date is built on every call, so callers may modify the one they get.
		return new Date(getSentTimeNative());
	}
	/**
	 * Get the message text for this message. Attachments may be included in 
	 * the message within image tags (in the same manner as HTML)
	 * @return message text
	 */
	@Override
	public String getMessageText()
	{
		return getMessageTextNative();
	}
	
	/**
	 * Get failed state
	 * @return failed state
	 */
	@Override
	public boolean getFailed()
	{
		return getFailedNative();
	}
	
	/**
	 * Get encrypted state
	 * @return encrypted state
	 */
	@Override
	public boolean getEncrypted()
	{
		return getEncryptedNative();
	}

	/**
	 * Get provisional state
	 * @return provisional state
	 */
	@Override
	public boolean getProvisional()
	{
		return getProvisionalNative();
	}
	/**
	 * Get message type
	 * @return message type
	 */
	@Override
	public int getType()
	{
		return getTypeNative();
	}
	/**
	 * Get the contact associated with this message
	 * @return contact
	 */
	@Override
	public Contact getContact()
	{
		return getContactNative();
	}
	/**
	 * Get the secondary contact associated with this message
	 * For conference events this contact represents the user performing 
	 * the conference action i.e. adding/removing participant etc.
	 * @return contact
	 */
	@Override
	public Contact getExtraContact()
	{
		return getExtraContactNative();
	}
	/**
	 * Display name for extra contact, this contact is the user performing 
	 * the conference action i.e adding/removing participant etc.
	 * @return extra contact display name
	 */
	@Override
	public String getExtraEventDisplayName()
	{
		return getExtraEventDisplayNameNative();
	}	
	/**
	 * Get the attachments associated with this message
	 * @return list of attachments with attribute/value pair
	 */
	@Override
	public List<Attachment> getAttachments()
	{
		// A null array from the core gives null here, not an empty list. An empty array gives an
		// empty list.
		Attachment[] got_items = getAttachmentsNative();
		if (null != got_items)
		{
			int count = got_items.length;

			// Capacity is set to the exact count, and items keep the core's order, index for
			// index.
			ArrayList<Attachment> list = new ArrayList<Attachment>(count);
			for(int i=0 ; i < count ; i++)
			{
				list.add(i, got_items[i]);
			}
			
			return list;
		}
		return null;
	}
	/**
	 * Get flag status
	 * @return true if message is flagged
	 */
	@Override
	public boolean getFlagged()
	{
		return getFlaggedNative();
	}
	private final native String getConversationIdNative();
	private final native long getSentTimeNative();
	private final native String getMessageIdNative();
	private final native String getMessageTextNative();
	private final native boolean getFailedNative();
	private final native boolean getEncryptedNative();
	private final native boolean getProvisionalNative();
	private final native int getTypeNative();
	private final native Contact getContactNative();
	private final native Contact getExtraContactNative();
	private final native String getExtraEventDisplayNameNative();
	private final native Attachment[] getAttachmentsNative();
	private final native boolean getFlaggedNative();
	    
	public native void destructor();
}
