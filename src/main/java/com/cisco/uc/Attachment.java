/*
 * Read-only properties of an attachment: id, numeric type, size, display name, URL and preview
 * page count.
 */
package com.cisco.uc;

public interface Attachment {
  //Attachment properties
  String getAttachmentId();
  int getType();
  long getFileSize();
  String getDisplayName();
  String getFileUrl();
  int getPreviewPages();

}
