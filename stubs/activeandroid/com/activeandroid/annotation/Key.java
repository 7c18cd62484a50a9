// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: marks the column(s) that
// identify a row, so saving a model whose key is already stored updates that row.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Key {
}
