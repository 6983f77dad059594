/*
 * Read-only view of one conversation: id, title, moderation, mute, favorite, read, notify and
 * encryption flags, participants, moderators and last readable activity date.
 */
package com.cisco.uc;

import java.util.Date;
import java.util.List;

public interface Conversation {
  String getConversationId();
  String getTitle();
  boolean getIsModerated();
  boolean getIsMuted();
  boolean getIsFavorite();
  boolean getIsRead();
  boolean getIsNotifiable();
  boolean getOneToOne();
  boolean getIsEphemeral();
  List<Contact> getContactList();
  Date getLastReadableActivityDate();
  boolean getIsEncrypted();
  List<Contact> getModeratorList();
  boolean getIsAnnouncement();
  int getIsMessageNotifications();
  int getIsMentionNotifications();
}
