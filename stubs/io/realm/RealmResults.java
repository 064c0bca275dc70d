// Stand-in for Realm's RealmResults (io.realm): a snapshot of the stored objects a query matched,
// from the in-memory store that replaces Realm (its native library cannot run on the JVM).
// Removing from it deletes from the store.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    public E first() {
        return get(0);
    }

    @Override
    public E remove(int index) {
        E object = super.remove(index);
        object.removeFromRealm();
        return object;
    }

    @Override
    public void clear() {
        for (E object : this) object.removeFromRealm();
        super.clear();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }
}
