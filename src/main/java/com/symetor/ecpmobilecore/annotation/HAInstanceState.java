/*
 * Marks a screen field that is saved as text under name and restored, converted by type.
 */
package com.symetor.ecpmobilecore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HAInstanceState {
    String name();

    BundleType type() default BundleType.STRING;
}
