/*
 * Defines an element-free marker annotation that can be placed only on type declarations.
 */
package com.alvero.t;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With SOURCE retention, the compiler discards it, so reflection can never detect it.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface a {
}
