// Stand-in for Realm (io.realm): an in-memory object store, because Realm's native library cannot
// run on the JVM. One store per realm file; stored objects are handed out as they are. Like Realm it
// counts the instances opened and not yet closed, and refuses a second write transaction on a thread.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    private static final Map<String, Realm> REALMS = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    private final ThreadLocal<Map<Class<?>, List<RealmObject>>> saved = new ThreadLocal<>();

    private int instances;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getInstance(Context context) {
        return getInstance(new RealmConfiguration.Builder(context).build());
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Realm realm = REALMS.get(configuration.path);
        if (realm == null) {
            realm = new Realm();
            REALMS.put(configuration.path, realm);
        }
        realm.instances++;
        return realm;
    }

    public static synchronized int getGlobalInstanceCount(RealmConfiguration configuration) {
        Realm realm = REALMS.get(configuration.path);
        return realm == null ? 0 : realm.instances;
    }

    public void close() {
        synchronized (Realm.class) {
            if (instances == 0) throw new IllegalStateException("This Realm instance has already been closed.");
            instances--;
        }
    }

    public boolean isClosed() {
        synchronized (Realm.class) {
            return instances == 0;
        }
    }

    /**
     * The query reads a copy of the table taken now, so later writes do not show in it, unlike
     * Realm's live queries and results.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(rows(clazz));
    }

    /** Writes go straight to the store; a transaction keeps a copy of the tables to cancel to. */
    public synchronized void beginTransaction() {
        if (saved.get() != null) throw new IllegalStateException("The Realm is already in a write transaction.");
        Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        saved.set(copy);
    }

    public void commitTransaction() {
        saved.remove();
    }

    public synchronized void cancelTransaction() {
        if (saved.get() == null) throw new IllegalStateException("No write transaction is in progress.");
        tables.clear();
        tables.putAll(saved.get());
        saved.remove();
    }

    /**
     * Only runs the transaction, unlike Realm, which begins a write transaction around it, commits
     * it afterwards and cancels it if the transaction throws.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /** Stores the object itself, replacing the row with the same primary key. */
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Needs no write transaction here, unlike Realm, which throws outside one.
        fillLists(object);
        List<RealmObject> table = table(object.getClass());
        Field key = null;
        for (Class<?> c = object.getClass(); key == null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
            }
        }
        // Without a @PrimaryKey field no row matches and each call appends, where Realm throws for
        // such a class; Realm also returns a managed copy, not the object passed in.
        int i = 0;
        while (i < table.size() && (key == null || !Objects.equals(get(table.get(i), key), get(object, key)))) i++;
        if (i < table.size()) table.set(i, object);
        else table.add(object);
        object.realm = this;
        return object;
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) stored.add(copyToRealmOrUpdate(object));
        return stored;
    }

    synchronized void remove(RealmObject object) {
        List<RealmObject> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) table.remove(i--);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <E extends RealmObject> List<E> rows(Class<E> clazz) {
        return new ArrayList<>((List<E>) table(clazz));
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /** A stored object's lists are never null, nested objects' lists included. */
    private static void fillLists(Object object) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Object value = get(object, f);
                if (value == null && f.getType() == RealmList.class) set(object, f, new RealmList<>());
                else if (value instanceof RealmObject) fillLists(value);
            }
        }
    }

    static Object get(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return get(object, c.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist.");
    }

    private static Object get(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object object, Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
