/*
 * Marks a type, method or field with an integer version value that is stored in class files but
 * not kept for runtime reflection.
 */
package com.torbedor.iReader.reject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface VersionCode {
    // Applies whenever the annotation is written without an explicit value.
    int value() default 78116;

}
