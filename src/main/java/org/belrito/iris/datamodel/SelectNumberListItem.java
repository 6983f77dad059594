/*
 * Carries a phone number and display name between Android components as a Parcelable.
 */
package org.belrito.iris.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectNumberListItem implements Parcelable {
    private String number;
    private String name;

    public SelectNumberListItem(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes number then name; the Parcel constructor reads in the same order, so both must change
     * together or the two fields swap.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(name);
    }

    protected SelectNumberListItem(Parcel in) {
        number = in.readString();
        name = in.readString();

    }

    /**
     * Android uses this static CREATOR to rebuild single items and arrays from a Parcel, so it
     * must stay public, static, final and named CREATOR.
     */
    public static final Creator<SelectNumberListItem> CREATOR = new Creator<SelectNumberListItem>() {
        @Override
        public SelectNumberListItem createFromParcel(Parcel source) {
            return new SelectNumberListItem(source);
        }

        @Override
        public SelectNumberListItem[] newArray(int size) {
            return new SelectNumberListItem[size];
        }
    };
}
