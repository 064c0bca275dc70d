/*
 * Bus entry that holds a label, a checkbox state and a Tag. It can be passed between Android
 * components as a Parcelable or as a Serializable.
 */
package com.welbezo.smartpublict.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welbezo.service.model.Tag;

import java.io.Serializable;

public class BusItem implements Serializable, Parcelable, Cloneable {


    private String text;
    // Model for checkBox state
    private boolean checked;
    private Tag tag;

    public BusItem() {
        text = "";
        checked = false;
        tag = null;
    }

    /**
     * The tag stays null here, so getTag returns null until setTag is called.
     */
    public BusItem(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
    }

    /**
     * Copies the fields, but the Tag reference is shared with the source item.
     */
    public BusItem(BusItem bi) {
        this.text = bi.getText();
        this.checked = bi.getChecked();
        this.tag = bi.getTag();

    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getChecked() {
        return checked;
    }

    /**
     * Returns the value just stored, so the call can be used inline.
     */
    public boolean setChecked(boolean checked) {
        this.checked = checked;
        return checked;
    }

    @Override
    public String toString() {
        return "[ text: " + this.text + ", checked: " + this.checked + "]";
    }

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (text, checked, tag) must match the read order in the Parcel
        // constructor. Otherwise the fields come back mixed up.
        dest.writeString(this.text);
        // A parcel has no boolean write here, so the flag travels as a byte: 1 for true, 0 for
        // false. Any non-zero byte reads back as true.
        dest.writeByte((byte) (this.checked ? 1 : 0));
        dest.writeSerializable(this.tag);
    }

    protected BusItem(Parcel in) {
        this.text = in.readString();
        this.checked = in.readByte() != 0;
        this.tag = (Tag) in.readSerializable();

    }

    public static final Parcelable.Creator<BusItem> CREATOR = new Parcelable.Creator<BusItem>() {
        @Override
        public BusItem createFromParcel(Parcel source) {
            return new BusItem(source);
        }

        @Override
        public BusItem[] newArray(int size) {
            return new BusItem[size];
        }
    };

    @Override
    public BusItem clone() throws CloneNotSupportedException {
        return (BusItem) super.clone();
    }
}
