/*
 * Holds one search result: ids and URLs, its set of image renditions and a selection flag, made
 * Parcelable so it can travel in Android Bundles and Intents. writeToParcel and the private Parcel
 * constructor must keep the same field order, and CREATOR routes unparcelling to that constructor.
 */
package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

public class GiphyImageInfo implements Parcelable {

    /**
     * createFromParcel and newArray only delegate to the helper methods below, which build an
     * object from the Parcel or allocate a typed array.
     */
    public static final Creator<GiphyImageInfo> CREATOR = new Creator() {
        public GiphyImageInfo createFromParcel(Parcel parcel) {
            return this.createInfo(parcel);
        }

        public GiphyImageInfo[] newArray(int i) {
            return this.createInfoArray(i);
        }

        public GiphyImageInfo createInfo(Parcel parcel) {
            return new GiphyImageInfo(parcel);
        }

        public GiphyImageInfo[] createInfoArray(int i) {
            return new GiphyImageInfo[i];
        }
    };

    private String id;
    private String sourceUrl;
    private String previewUrl;
    private String url;

    private GiphyImageInfoList images;

    private boolean selected;

    private GiphyImageInfo(Parcel in) {
        id = in.readString();
        sourceUrl = in.readString();
        previewUrl = in.readString();
        url = in.readString();
        // Uses GiphyImageInfoList's class loader so the nested Parcelable can be resolved when
        // reading.
        images = in.readParcelable(GiphyImageInfoList.class.getClassLoader());
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
        selected = in.readByte() != 0;
    }

    public String getUrl() {
        return url;
    }

    public GiphyImageInfoList getImages() {
        return images;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(sourceUrl);
        parcel.writeString(previewUrl);
        parcel.writeString(url);
        parcel.writeParcelable(images, i);
        parcel.writeByte((byte) (selected ? 1 : 0));

    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
