/*
 * Route entry that travels between Android components as a Parcel, holding a label, a checkbox
 * state and the route's bus tags. writeToParcel writes the text, a one-byte flag and the typed Tag
 * list. The Parcel constructor reads them back in that same order, so the two methods must change
 * together.
 */
package com.welbezo.smartpublict.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welbezo.service.model.Tag;

import java.util.ArrayList;

public class RouteItem implements Parcelable {

    private String text;
    // Model for checkBox state
    private boolean checked;
    private ArrayList<Tag> busItemList;

    /**
     * A fresh item has empty text, is unchecked and has an empty list, so none of its getters
     * returns null.
     */
    public RouteItem() {
        text = "";
        checked = false;
        busItemList = new ArrayList<>();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public ArrayList<Tag> getBusItemList() {
        return busItemList;
    }

    public void setBusItemList(ArrayList<Tag> busItemList) {
        this.busItemList = busItemList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        // The flag travels as byte 1 or 0; on reading, any non-zero byte counts as checked.
        dest.writeByte((byte) (this.checked ? 1 : 0));
        dest.writeTypedList(this.busItemList);
    }

    protected RouteItem(Parcel in) {
        this.text = in.readString();
        this.checked = in.readByte() != 0;
        // Rebuilds each Tag through Tag.CREATOR; a list written as null by writeTypedList comes
        // back as null.
        this.busItemList = in.createTypedArrayList(Tag.CREATOR);
    }

    public static final Parcelable.Creator<RouteItem> CREATOR = new Parcelable.Creator<RouteItem>() {
        @Override
        public RouteItem createFromParcel(Parcel source) {
            return new RouteItem(source);
        }

        @Override
        public RouteItem[] newArray(int size) {
            return new RouteItem[size];
        }
    };
}
