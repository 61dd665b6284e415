/*
 * Marks a type with one required string value, kept at runtime so reflection can read it.
 */
package com.huawei.bsp.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Serializer {
    String value();
}
