/*
 * Stand-in for the platform's object mapper of the configuration repository (GR): fills @GRObjectMapped
 * classes from a slash path (written from its callers).
 *
 * Mapping: load("/a/b", C) reads the path "a.b". Each @GRField of C and its superclasses names a value
 * (the field's name when empty) at that path; "x/y/name" names the value "name" at "a.b.x.y". Values are
 * read without inheritance and converted to the field's type (numbers, booleans, Strings, enums,
 * String[], int[], byte[]); an absent value leaves the field as the constructor set it. A field whose
 * type is @GRObjectMapped is loaded from the sub-path "a.b.<name>". A List/Set (or array) of a
 * @GRObjectMapped type gets one element per child path of "a.b.<name>" ("a.b.<name>.<any>", in name
 * order); a List/Set of plain values is read from a String[]/int[] value. When the loaded object is an
 * UpdatableGRObject, a repository change at or below the path loads a fresh object and passes it to the
 * first one's update().
 */
package com.evvirex.system.gr.jcr.om;

import com.evvirex.system.gr.common.GRException;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.evvirex.system.gr.slave.IGRSlave;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GRMappingLoader {
    private static final Logger LOG = LoggerFactory.getLogger(GRMappingLoader.class);

    private final GRResolverSlave resolver;

    public GRMappingLoader(GRResolverSlave resolver) {
        this.resolver = resolver;
    }

    @SuppressWarnings("unchecked")
    public <T> T load(String path, final Class<T> type) throws GRException {
        final String dotted = GRResolverSlave.toDottedPath(path);
        T object = loadObject(dotted, type);
        if (object instanceof UpdatableGRObject) {
            final UpdatableGRObject<T> updatable = (UpdatableGRObject<T>) object;
            resolver.getSlave().registerNotification(new IGRSlave.INotificationHandler() {
                @Override
                public void onChange(Set<ChangePath> changePaths) {
                    LOG.info("reloading {} from {}", type.getName(), dotted);
                    updatable.update(loadObject(dotted, type));
                }
            }, dotted);
        }
        return object;
    }

    private <T> T loadObject(String path, Class<T> type) {
        T object = instantiate(type);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                GRField annotation = field.getAnnotation(GRField.class);
                if (annotation == null) {
                    continue;
                }
                String key = annotation.value().isEmpty() ? field.getName() : annotation.value();
                String fieldPath = path;
                String name = key;
                int slash = key.lastIndexOf('/');
                if (slash >= 0) {
                    fieldPath = join(path, GRResolverSlave.toDottedPath(key.substring(0, slash)));
                    name = key.substring(slash + 1);
                }
                Object value;
                try {
                    value = read(fieldPath, name, field.getGenericType(), field.getType());
                } catch (RuntimeException e) {
                    throw new GRException("cannot map " + fieldPath + "/" + name + " to " + c.getName() + "." + field.getName(), e);
                }
                if (value != null) {
                    try {
                        field.setAccessible(true);
                        field.set(object, value);
                    } catch (IllegalAccessException e) {
                        throw new GRException("cannot set " + c.getName() + "." + field.getName(), e);
                    }
                }
            }
        }
        return object;
    }

    private Object read(String path, String name, Type genericType, Class<?> type) {
        IGRSlave slave = resolver.getSlave();
        String subPath = join(path, name);
        if (type.isAnnotationPresent(GRObjectMapped.class)) {
            return exists(subPath) ? loadObject(subPath, type) : null;
        }
        if (type.isArray() && type.getComponentType().isAnnotationPresent(GRObjectMapped.class)) {
            List<Object> items = loadChildren(subPath, type.getComponentType());
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(type)) {
            Class<?> elementType = Object.class;
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                elementType = arg instanceof Class ? (Class<?>) arg : (Class<?>) ((ParameterizedType) arg).getRawType();
            }
            Collection<Object> collection = Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
            if (elementType.isAnnotationPresent(GRObjectMapped.class)) {
                collection.addAll(loadChildren(subPath, elementType));
                return collection;
            }
            Object raw = slave.queryValue(path, name, false);
            if (raw == null) {
                return null;
            }
            if (raw instanceof String) {
                raw = ((String) raw).isEmpty() ? new String[0] : ((String) raw).split(",");
            }
            for (int i = 0; i < Array.getLength(raw); i++) {
                collection.add(convert(Array.get(raw, i), elementType));
            }
            return collection;
        }
        Object raw = slave.queryValue(path, name, false);
        return raw == null ? null : convert(raw, type);
    }

    private List<Object> loadChildren(String path, Class<?> type) {
        List<Object> items = new ArrayList<>();
        Iterator<String> children = resolver.getSlave().enumeratePaths(path);
        while (children != null && children.hasNext()) {
            items.add(loadObject(children.next(), type));
        }
        return items;
    }

    private boolean exists(String path) {
        Iterator<String> names = resolver.getSlave().enumerateNames(path);
        Iterator<String> children = resolver.getSlave().enumeratePaths(path);
        return (names != null && names.hasNext()) || (children != null && children.hasNext());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object raw, Class<?> type) {
        Class<?> target = wrap(type);
        if (target.isInstance(raw)) {
            return raw;
        }
        String text = raw instanceof byte[] ? new String((byte[]) raw, StandardCharsets.UTF_8) : String.valueOf(raw).trim();
        if (target == String.class) {
            return text;
        }
        if (target == Integer.class) {
            return raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(text);
        }
        if (target == Long.class) {
            return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(text);
        }
        if (target == Double.class) {
            return raw instanceof Number ? ((Number) raw).doubleValue() : Double.valueOf(text);
        }
        if (target == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (target.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) target, text);
        }
        if (target == byte[].class) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        if (target == String[].class) {
            return text.isEmpty() ? new String[0] : text.split("\\s*,\\s*");
        }
        throw new GRException("cannot convert " + raw.getClass().getSimpleName() + " to " + type.getName());
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        throw new GRException("unsupported field type " + type);
    }

    private static <T> T instantiate(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new GRException("cannot create " + type.getName(), e);
        }
    }

    private static String join(String path, String name) {
        return path.isEmpty() ? name : name.isEmpty() ? path : path + "." + name;
    }
}
