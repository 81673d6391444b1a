// Stand-in for ActiveAndroid (com.activeandroid, not served): marks a Model field stored as a column; the
// column is named after the field unless a name is given.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String name() default "";

    /** Whether the column gets an index. */
    boolean index() default false;
}
