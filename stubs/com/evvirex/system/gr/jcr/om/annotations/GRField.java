/* Stand-in for the platform's mark of a field filled from the configuration repository (written from its callers). */
package com.evvirex.system.gr.jcr.om.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GRField {

    /**
     * The value's name, optionally below sub-paths ("alerts/timeInSeconds"); empty means the field's name.
     */
    String value() default "";
}
