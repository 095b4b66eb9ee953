/*
 * Stand-in for xUtils' @Table (xUtils is not served by any registry): names the SQLite table that
 * com.dalrolor.db.DbUtil stores an entity in.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name() default "";
}
