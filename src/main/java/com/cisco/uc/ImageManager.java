/*
 * Supplies avatars, conversation avatars and attachment thumbnails, and uploads or removes
 * avatars. The getters return an Image directly, while changes, previews and download failures are
 * reported to the delegate registered with a Looper in setDelegate.
 */
package com.cisco.uc;

import android.graphics.Bitmap;
import android.os.Looper;

public interface ImageManager {
  interface ImageManagerDelegate {
    void onAvatarChanged(String contactId);
    void onConversationAvatarChanged(String conversationId);
    void onThumbnailChanged(String msgId, String attachmentId, int size);
    void onThumbnailPreviewChanged(String msgId, String attachmentId, int page, int size, Image image, boolean lastPreview);
    void onThumbnailDownloadFailed(String msgId, String attachmentId, int size);
  }
  interface UploadAvatarProgress {
    int UploadStatus_InProgress = 0;
    int UploadStatus_Completed = 1;
    int UploadStatus_Failed = 2;
    /**
     * status takes one of the three UploadStatus_ constants declared above.
     */
    void onStatusChange(int status, int completion);
  }
  Image getAvatar(String contactId, boolean scaled);
  void uploadAvatar(Bitmap image, UploadAvatarProgress completion);
  void uploadConversationAvatar(String conversationID, Bitmap image, UploadAvatarProgress completion);
  Image getConversationAvatar(String conversationID);
  Image getMessageAttachmentThumbnail(String msgId, String attachmentId, int size);
  /**
   * Returns nothing; onThumbnailPreviewChanged carries the same msgId, attachmentId, page and
   * size, along with the Image and a lastPreview flag.
   */
  void getMessageAttachmentPreview(String msgId, String attachmentId, int page, int size);
  void removeConversationAvatar(String conversationID);
  void setDelegate(ImageManagerDelegate delegate, Looper handler);
}
