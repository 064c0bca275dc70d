// Stand-in for Realm's RealmObject (io.realm), the base of stored models in the in-memory store
// that replaces Realm, whose native library cannot run on the JVM.
package io.realm;

public abstract class RealmObject {

    /** The realm holding this object, set when it is stored. */
    transient Realm realm;

    public void removeFromRealm() {
        realm.remove(this);
    }
}
