/* Stand-in for the platform's configuration repository (GR) client interface (written from its callers). */
package com.evvirex.system.gr.slave;

import com.evvirex.system.gr.common.GRException;

import java.util.Iterator;
import java.util.Set;

/**
 * Values live under dotted paths ("evvirex.epm.epm1") by name. With inheritance a value missing at a
 * path is looked up at its parent paths, nearest first.
 */
public interface IGRSlave {

    void registerNotification(INotificationHandler handler, String... pathRoots) throws GRException;

    void unregisterNotification(INotificationHandler handler);

    /**
     * @return the value (String, Integer, Long, Boolean, String[], int[] or byte[]), or null when absent
     */
    Object queryValue(String path, String name, boolean useInheritance) throws GRException;

    <T> T queryValue(String path, String name, boolean useInheritance, T defaultValue) throws GRException;

    /**
     * The names holding a value directly at the path.
     */
    Iterator<String> enumerateNames(String path) throws GRException;

    /**
     * The full dotted paths one level below parentPath.
     */
    Iterator<String> enumeratePaths(String parentPath);

    interface INotificationHandler {

        /**
         * Called with the changed (path, name) pairs under the roots the handler registered for.
         */
        void onChange(Set<ChangePath> changePaths);

        final class ChangePath {
            private final String path;
            private final String name;

            public ChangePath(String path, String name) {
                this.path = path;
                this.name = name;
            }

            public String getPath() {
                return path;
            }

            public String getName() {
                return name;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof ChangePath)) {
                    return false;
                }
                ChangePath other = (ChangePath) o;
                return path.equals(other.path) && name.equals(other.name);
            }

            @Override
            public int hashCode() {
                return path.hashCode() * 31 + name.hashCode();
            }

            @Override
            public String toString() {
                return path + "/" + name;
            }
        }
    }
}
