package com.welbezo.db.schema;

/**
 * The Realm module of the SDK's models (com.welbezo.db.model and the location models), handed to
 * RealmConfiguration.Builder.setModules for the "library.realm" file.
 */
public class RLibraryModule {
}
