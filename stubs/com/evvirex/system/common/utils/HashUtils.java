/* Stand-in for the platform's HashUtils: hash codes of collections that do not depend on element order (written from its callers). */
package com.evvirex.system.common.utils;

import java.util.Collection;

public class HashUtils {

    public interface HashCodeProvider<T> {
        int getHashCode(T obj);
    }

    /**
     * The sum of the elements' hash codes; 0 for a null collection, 0 for a null element.
     */
    public static int nonOrderedHashCode(Collection<?> collection) {
        int hash = 0;
        if (collection != null) {
            for (Object element : collection) {
                hash += element == null ? 0 : element.hashCode();
            }
        }
        return hash;
    }

    /**
     * As above, with each element's hash code taken from the provider.
     */
    public static <T> int nonOrderedHashCode(Collection<? extends T> collection, HashCodeProvider<T> provider) {
        int hash = 0;
        if (collection != null) {
            for (T element : collection) {
                hash += element == null ? 0 : provider.getHashCode(element);
            }
        }
        return hash;
    }
}
