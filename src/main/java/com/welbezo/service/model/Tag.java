/*
 * Tag model that can move between Android components as a Parcelable, be Java-serialized, be
 * cloned, or be built from its database counterpart RTag. Gson reads type_id and subtype_id into
 * typeId and subtypeId. equals compares only id, so tags with the same id but different names
 * count as equal.
 */
package com.welbezo.service.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welbezo.db.model.RTag;

import java.io.Serializable;

/**
 * A tag label, identified by its id.
 * The state property gives more info about the status of the tag.
 */
public class Tag implements Parcelable, Serializable, Cloneable {

    private static final long serialVersionUID = 48L;

    public int id;
    public String name;
    public String state;
    public boolean isFilter;
    @SerializedName("type_id")
    public int typeId;
    @SerializedName("subtype_id")
    public int subtypeId;

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns zero.
        return 0;
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    public Tag() {

    }

    /**
     * A null RTag yields a tag with default values: id 0, null strings and false isFilter.
     */
    public Tag(RTag rtag) {
        if (rtag != null) {
            this.id = rtag.getId();
            this.name = rtag.getName();
            this.state = rtag.getState();
            this.typeId = rtag.getTypeId();
            this.subtypeId = rtag.getSubtypeId();
            this.isFilter = rtag.isFilter();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts every later field.
     */
    protected Tag(Parcel in) {
        id = in.readInt();
        name = in.readString();
        state = in.readString();
        typeId = in.readInt();
        subtypeId = in.readInt();
        isFilter = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tag tag = (Tag) o;

        return (id == tag.id);
    }

    @Override
    public String toString() {
        String stringValue = "Tag={id: " + id + " | name: " + name + " | " +
                "state: " + state + " | isFilter: " + isFilter;

        return stringValue;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(state);
        dest.writeInt(typeId);
        dest.writeInt(subtypeId);
        // The boolean is written as one byte, 1 or 0, which the parcel constructor reads back with
        // readByte() != 0.
        dest.writeByte((byte) (isFilter ? 1 : 0));
    }

    @Override
    public Tag clone() throws CloneNotSupportedException {
        // Shallow copy; the two strings are shared, which is harmless because strings are
        // immutable and every other field is primitive.
        return (Tag) super.clone();
    }

}
