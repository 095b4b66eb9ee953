/*
 * Stand-in for xUtils' @Id (xUtils is not served by any registry): marks the row id field; a
 * numeric one is assigned by SQLite on insert.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    String column() default "";
}
