/*
 * Application subclass that opens a Realm instance bound to this application context.
 */
package com.welbezo.smartpublict;

import android.app.Application;

import io.realm.Realm;

public class SPTApplication extends Application {

    public Realm getRealmInstance() {
        return Realm.getInstance(this);
    }

}
