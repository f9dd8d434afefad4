/* Stand-in for the platform's marker of classes that GRMappingLoader fills from the configuration repository (written from its callers). */
package com.evvirex.system.gr.jcr.om.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GRObjectMapped {
}
