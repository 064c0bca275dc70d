/*
 * Holds an app record and makes it Parcelable by writing and reading its fields in one fixed
 * order; equality uses only id.
 */
package com.welbezo.service.model.web;

import android.os.Parcel;
import android.os.Parcelable;

public class BluemixApp implements Parcelable {

    public int id;
    public String name;
    public String route;
    public String app_key;
    public String app_secret;
    public String status;
    public String app_bundle_id;
    public boolean is_production;
    public String created_at;
    public String updated_at;

    public BluemixApp() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, dropping or reordering
     * a field on one side without the other shifts every later read.
     */
    protected BluemixApp(Parcel in) {
        id = in.readInt();
        name = in.readString();
        route = in.readString();
        app_key = in.readString();
        app_secret = in.readString();
        status = in.readString();
        app_bundle_id = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        is_production = in.readByte() != 0;
        created_at = in.readString();
        updated_at = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BluemixApp bluemixApp = (BluemixApp) o;

        // Two instances with the same id are equal even if every other field differs.
        return id == bluemixApp.id;

    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(route);
        dest.writeString(app_key);
        dest.writeString(app_secret);
        dest.writeString(status);
        dest.writeString(app_bundle_id);
        dest.writeByte((byte) (is_production ? 1 : 0));
        dest.writeString(created_at);
        dest.writeString(updated_at);
    }

    // Parcelable Creator for read the object from Parcelable
    public static final Creator<BluemixApp> CREATOR = new Creator<BluemixApp>() {

        @Override
        public BluemixApp createFromParcel(Parcel source) {
            // Android calls this to rebuild an instance, and it delegates to the Parcel
            // constructor.
            return new BluemixApp(source);
        }

        @Override
        public BluemixApp[] newArray(int size) {
            return new BluemixApp[size];
        }

    };
}
