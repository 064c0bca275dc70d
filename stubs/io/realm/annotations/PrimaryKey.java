// Stand-in for Realm's @PrimaryKey (io.realm.annotations): marks the field by which the in-memory
// store (which replaces Realm, whose native library cannot run on the JVM) replaces rows.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
