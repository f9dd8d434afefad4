/* Stand-in for the platform's servlet description: documents who calls a servlet and what for (written from its callers). */
package com.evvirex.webappcore.restapi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServletDescription {
    RestConsumer consumer();

    String description();
}
