package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One rendition of a Giphy image (url, size in pixels and bytes). A phrase preview also carries the search
 * phrase it was found for, shown as its title.
 */
public class GiphyImage implements Parcelable {

    public static final Creator<GiphyImage> CREATOR = new Creator<GiphyImage>() {
        public GiphyImage createFromParcel(Parcel parcel) {
            return new GiphyImage(parcel);
        }

        public GiphyImage[] newArray(int i) {
            return new GiphyImage[i];
        }
    };

    private String url;
    private int width;
    private int height;
    private int size;
    private String searchPhrase;

    private GiphyImage(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
        size = in.readInt();
        searchPhrase = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSize() {
        return size;
    }

    public String getTitle() {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(size);
        parcel.writeString(searchPhrase);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
