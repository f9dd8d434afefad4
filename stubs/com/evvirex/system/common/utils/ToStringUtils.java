/* Stand-in for the platform's ToStringUtils: short renderings of collections, maps and documents (written from its callers). */
package com.evvirex.system.common.utils;

import com.evvirex.system.common.xml.XMLUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

public class ToStringUtils {

    /**
     * The elements in iteration order, separated by commas, e.g. "1,2,3"; "" for an empty or null
     * collection.
     */
    public static String collectionToSimpleString(Collection<?> collection) {
        StringBuilder sb = new StringBuilder();
        if (collection != null) {
            for (Iterator<?> it = collection.iterator(); it.hasNext();) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
        }
        return sb.toString();
    }

    /**
     * One "key=value" per entry, e.g. "{1=a, 2=b}".
     */
    public static String getMapString(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> entry = it.next();
            sb.append(entry.getKey()).append('=').append(entry.getValue());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append('}').toString();
    }

    public static String getDocumentString(Document document) {
        return XMLUtil.toString(document);
    }
}
