/*
 * Stand-in for xUtils' @Column (xUtils is not served by any registry): marks a field that
 * com.dalrolor.db.DbUtil stores, under the given column name.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String column() default "";
}
