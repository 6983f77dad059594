package com.cisco.uc;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * This structure represents a file that is being sent.
 */
public class SendFile {

    /**
     * Defaults mark values that were not given: empty strings, a null image, and -1 for the giphy
     * dimensions. Only the six-argument constructor sets the URLs and sizes.
     */
    private String fileName = "";
    private String fileUrl = "";
    private String thumbnailUrl = "";
    private Bitmap image = null;
    private int giphySize = -1;
    private int giphyWidth = -1;
    private int giphyHeight = -1;

    /**
     * Initializes a file that is being sent.
     *
     * @param fileUrl Url of the image
     * @param fileName A name (including extension) of the file.
     */
    public SendFile(String fileUrl, String thumbnailUrl, String fileName, int fileSize, int fileWidth, int fileHeight) {

        this.giphySize = fileSize;
        this.giphyWidth  = fileWidth;
        this.giphyHeight = fileHeight;
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.thumbnailUrl = thumbnailUrl;
    }
    /**
     * Initializes a file that is being sent.
     *
     * @param fileName A name (including extension) of the file.
     */
    public SendFile(String fileName) {

        this.fileName = fileName;
    }

    /**
     * Initializes a file that is being sent.
     *
     * @param image Image of the file.
     * @param fileName A name (including extension) of the file.
     */
    public SendFile(Bitmap image, String fileName) {
        this.image = image;
        this.fileName = fileName;
    }

    /**
     * file name getter
     * @return - the name of the file
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * file URL getter
     * @return - the URL of the file
     */
    public String getFileUrl() {
        return this.fileUrl;
    }

    /**
     * Thumbnail URL getter
     * @return - the thumbnail URL, empty string if none was given
     */
    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    int getGiphySize(){
        return giphySize;
    }

    int getGiphyWidth(){
        return giphyWidth;
    }

    int getGiphyHeight(){
        return giphyHeight;
    }

    byte[] getByteArray() {

        // Files created from a name or URL have no image, so both byte-array getters return null
        // for them.
        if (image != null) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Recompresses on every call as JPEG at quality 50. JPEG has no alpha channel, so
            // transparency in the bitmap is lost.
            image.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            return stream.toByteArray();
        }
        // In case of no image, return null.
        return null;
    }

    byte[] getThumbnailByteArray() {

        if (image != null) {
            // Also recomputed on every call, from the same bitmap as getByteArray.
            return ImageHelper.getBitmapByteStream(image, 128).toByteArray();
        }
        // In case of no image, return null.
        return null;
    }
}
