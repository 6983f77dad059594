/*
 * Read-only message record: id, send time, numeric type, text, sender and extra contact,
 * attachments, conversation id and status flags.
 */
package com.cisco.uc;

import java.util.Date;
import java.util.List;

public interface Message {
  String getMessageId();
  Date getSentTime();
  int getType();
  String getMessageText();
  Contact getContact();
  Contact getExtraContact();
  List<Attachment> getAttachments();
  String getConversationId();
  boolean getFlagged();
  boolean getProvisional();
  boolean getFailed();
  boolean getEncrypted();
  String getExtraEventDisplayName();
}
