package com.belrito.android.common.chat2;

/**
 * What the app's contact lookup (AvatarCache.lookupContact) answers for a chat contact.
 */
public class ContactDetails {
}
