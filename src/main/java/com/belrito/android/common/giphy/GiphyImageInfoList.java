/*
 * Holds the renditions for one result: original still, original, fixed-width downsampled and
 * 480-wide still. Gson @SerializedName maps the JSON keys to these fields, and original is matched
 * by its field name. The class is Parcelable, and the constructor reads the four images in the
 * same order that writeToParcel writes them, so changing one order without the other mixes up the
 * fields.
 */
package com.belrito.android.common.giphy;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GiphyImageInfoList implements Parcelable {

    /**
     * Uses the same delegation pattern as the CREATOR in GiphyImageInfo.
     */
    public static final Creator<GiphyImageInfoList> CREATOR = new Creator() {
        public GiphyImageInfoList createFromParcel(Parcel parcel) {
            return this.createInfoList(parcel);
        }

        public GiphyImageInfoList[] newArray(int i) {
            return this.createInfoListArray(i);
        }

        public GiphyImageInfoList createInfoList(Parcel parcel) {
            return new GiphyImageInfoList(parcel);
        }

        public GiphyImageInfoList[] createInfoListArray(int i) {
            return new GiphyImageInfoList[i];
        }
    };

    /**
     * These annotations are needed because JSON keys such as "480w_still" differ from the field
     * names or cannot be Java identifiers.
     */
    @SerializedName("original_still")
    private GiphyImage originalStill;
    private GiphyImage original;
    @SerializedName("fixed_width_downsampled")
    private GiphyImage fixedWidthDownsampled;
    @SerializedName("480w_still")
    private GiphyImage still480w;


    private GiphyImageInfoList(Parcel in) {
        // Each readParcelable uses GiphyImage's class loader and yields null where null was
        // written.
        originalStill = in.readParcelable(GiphyImage.class.getClassLoader());
        original = in.readParcelable(GiphyImage.class.getClassLoader());
        fixedWidthDownsampled = in.readParcelable(GiphyImage.class.getClassLoader());
        still480w = in.readParcelable(GiphyImage.class.getClassLoader());
    }

    public GiphyImage getOriginalStill() {
        return originalStill;
    }

    public GiphyImage getOriginal() {
        return original;
    }

    public GiphyImage getFixedWidthDownsampled() {
        return fixedWidthDownsampled;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here defines the layout that the Parcel constructor depends on.
        parcel.writeParcelable(originalStill, i);
        parcel.writeParcelable(original, i);
        parcel.writeParcelable(fixedWidthDownsampled, i);
        parcel.writeParcelable(still480w, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
