// Stand-in for Realm's RealmList (io.realm), a list field of a stored model; a plain list here,
// since the in-memory store replaces Realm, whose native library cannot run on the JVM.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
}
