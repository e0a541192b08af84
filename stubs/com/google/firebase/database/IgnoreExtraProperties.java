// Stands in for Firebase Realtime Database's @IgnoreExtraProperties (com.google.firebase:firebase-database,
// not served): on a model class, stored keys with no matching field or setter are skipped without a warning.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
