/* Stand-in for the platform's ClassUtils (written from its callers). */
package com.evvirex.system.common.utils;

public class ClassUtils {

    /**
     * The class name without its package, e.g. "Outer$Inner" for com.x.Outer.Inner.
     */
    public static String getClassShortName(Class<?> clazz) {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
