// Stand-in for Realm's RealmQuery (io.realm), over the in-memory store that replaces Realm (its
// native library cannot run on the JVM). Field names are the models' Java field names; conditions
// AND together, or() binds looser, groups nest.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private static final String OR = "or", BEGIN = "(", END = ")";

    private final List<E> source;
    /** OR, BEGIN, END, or a condition {field, value, sign} (sign 0: equal, -1: <=, 1: >=). */
    private final List<Object> tokens = new ArrayList<>();
    private int pos;

    RealmQuery(List<E> source) {
        this.source = new ArrayList<>(source);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(new Object[]{field, value, 0});
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(new Object[]{field, value, 0});
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(new Object[]{field, value, 0});
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(new Object[]{field, value, 0});
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) {
        return add(new Object[]{field, value, -1});
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return add(new Object[]{field, value, 1});
    }

    public RealmQuery<E> beginGroup() {
        return add(BEGIN);
    }

    public RealmQuery<E> endGroup() {
        return add(END);
    }

    public RealmQuery<E> or() {
        return add(OR);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public synchronized RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (E object : source) {
            pos = 0;
            if (anyOf(object)) results.add(object);
        }
        return results;
    }

    private RealmQuery<E> add(Object token) {
        tokens.add(token);
        return this;
    }

    /** Terms joined by or(), up to the end of the group. */
    private boolean anyOf(E object) {
        boolean match = allOf(object);
        while (pos < tokens.size() && tokens.get(pos) == OR) {
            pos++;
            match |= allOf(object);
        }
        return match;
    }

    /** Conditions and groups joined by and, up to the next or() or end of group. */
    private boolean allOf(E object) {
        boolean match = true;
        while (pos < tokens.size() && tokens.get(pos) != OR && tokens.get(pos) != END) {
            Object token = tokens.get(pos++);
            if (token == BEGIN) {
                match &= anyOf(object);
                pos++;
            } else {
                match &= test(object, (Object[]) token);
            }
        }
        return match;
    }

    private static boolean test(Object object, Object[] condition) {
        Object value = Realm.get(object, (String) condition[0]);
        Object wanted = condition[1];
        int sign = (Integer) condition[2];
        if (value == null || wanted == null) return sign == 0 && value == wanted;
        int c = value instanceof Number && wanted instanceof Number
                ? Long.compare(((Number) value).longValue(), ((Number) wanted).longValue())
                : value instanceof Date ? ((Date) value).compareTo((Date) wanted)
                : value.equals(wanted) ? 0 : 1;
        return sign == 0 ? c == 0 : c * sign >= 0;
    }
}
