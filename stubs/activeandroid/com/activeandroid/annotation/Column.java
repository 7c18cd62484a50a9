// Stand-in for ActiveAndroid (maker's fork), written from the app's calls: a stored field, with the
// fork's column default (attribute spelt "defalut" as the app writes it).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	String name() default "";

	/** SQL default of the column, written as is into CREATE TABLE; empty means none. */
	String defalut() default "";
}
