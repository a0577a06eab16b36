// Stand-in for the Cloud Firestore SDK's object mapper (no server here): turns maps and bean-style
// objects into the plain values the in-memory store keeps (String, Long, Double, Boolean,
// Timestamp, DocumentReference, Map, List) and maps stored values back onto classes.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class CustomClassMapper {

    private static final String TAG = "Firestore";
    private static final int MAX_DEPTH = 500;
    private static final Map<Class<?>, BeanMapper> MAPPERS = new ConcurrentHashMap<>();
    /** Put for a null @ServerTimestamp property; replaced by the commit time when written. */
    static final Object SERVER_TIMESTAMP = new Object();

    private CustomClassMapper() {
    }

    /** Converts a document's data (a Map or a bean) to a plain map. */
    static Map<String, Object> convertToDocument(Object data) {
        if (data == null) {
            throw new NullPointerException("Provided data must not be null.");
        }
        Object converted = serialize(data, 0);
        if (!(converted instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: " + data.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) converted;
        return map;
    }

    /** Converts a single field value to a plain value. */
    static Object convertToPlainJavaTypes(Object value) {
        return serialize(value, 0);
    }

    static <T> T convertToCustomClass(Object value, Class<T> clazz) {
        @SuppressWarnings("unchecked")
        T result = (T) deserialize(value, clazz);
        return result;
    }

    /** Copies maps and lists so stored data and handed-out data never share containers. */
    static Object deepCopy(Object value) {
        return resolve(value, null);
    }

    /** A deep copy in which server timestamps become the given commit time. */
    static Object resolve(Object value, Timestamp commitTime) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put((String) entry.getKey(), resolve(entry.getValue(), commitTime));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(resolve(item, commitTime));
            }
            return copy;
        }
        if (value == SERVER_TIMESTAMP && commitTime != null) {
            return commitTime;
        }
        return value;
    }

    private static Object serialize(Object o, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Exceeded maximum depth of " + MAX_DEPTH + ", which likely indicates there's an object cycle");
        }
        if (o == null) {
            return null;
        }
        // Only these types pass through unchanged, while the real SDK also passes GeoPoint, Blob
        // and FieldValue sentinels through. Here any such object falls to the bean mapper at the
        // end and is read through its getters and fields.
        if (o instanceof String || o instanceof Boolean || o instanceof Timestamp || o instanceof DocumentReference) {
            return o;
        }
        if (o instanceof Number) {
            if (o instanceof Long || o instanceof Integer) {
                return ((Number) o).longValue();
            }
            if (o instanceof Double || o instanceof Float) {
                return ((Number) o).doubleValue();
            }
            throw new IllegalArgumentException("Numbers of type " + o.getClass().getSimpleName() + " are not supported, please use an int, long, float or double");
        }
        if (o instanceof Character) {
            throw new IllegalArgumentException("Characters are not supported, please use Strings");
        }
        if (o instanceof Date) {
            return new Timestamp((Date) o);
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                result.put((String) entry.getKey(), serialize(entry.getValue(), depth + 1));
            }
            return result;
        }
        if (o instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) o) {
                result.add(serialize(item, depth + 1));
            }
            return result;
        }
        if (o instanceof Collection) {
            throw new IllegalArgumentException("Serializing Collections is not supported, please use Lists instead");
        }
        if (o.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        return mapperFor(o.getClass()).serialize(o, depth);
    }

    private static Object deserialize(Object o, Type type) {
        if (o == null) {
            return null;
        }
        if (type instanceof Class) {
            return deserializeToClass(o, (Class<?>) type);
        }
        if (type instanceof ParameterizedType) {
            return deserializeToParameterizedType(o, (ParameterizedType) type);
        }
        if (type instanceof WildcardType) {
            // Only the upper bound is used, so a lower-bounded wildcard such as "? super Foo"
            // becomes Object and gets a plain deep copy. The real SDK rejects lower-bounded
            // wildcards with an error.
            return deserialize(o, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return deserialize(o, ((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof GenericArrayType) {
            throw new IllegalArgumentException("Generic Arrays are not supported, please use Lists instead");
        }
        throw new IllegalArgumentException("Unknown type encountered: " + type);
    }

    private static Object deserializeToParameterizedType(Object o, ParameterizedType type) {
        Class<?> rawType = (Class<?>) type.getRawType();
        Type[] args = type.getActualTypeArguments();
        if (List.class.isAssignableFrom(rawType)) {
            return toList(o, args[0]);
        }
        if (Map.class.isAssignableFrom(rawType)) {
            if (!String.class.equals(args[0])) {
                throw new IllegalArgumentException("Only Maps with string keys are supported, but found Map with key type " + args[0]);
            }
            return toMap(o, args[1]);
        }
        if (Collection.class.isAssignableFrom(rawType)) {
            throw new IllegalArgumentException("Collections are not supported, please use Lists instead");
        }
        return deserializeToClass(o, rawType);
    }

    private static List<Object> toList(Object o, Type itemType) {
        if (!(o instanceof List)) {
            throw new IllegalArgumentException("Expected a List while deserializing, but got a " + o.getClass().getName());
        }
        List<Object> result = new ArrayList<>();
        for (Object item : (List<?>) o) {
            result.add(deserialize(item, itemType));
        }
        return result;
    }

    private static Map<String, Object> toMap(Object o, Type valueType) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("Expected a Map while deserializing, but got a " + o.getClass().getName());
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
            result.put((String) entry.getKey(), deserialize(entry.getValue(), valueType));
        }
        return result;
    }

    private static Object deserializeToClass(Object o, Class<?> clazz) {
        if (clazz == Object.class) {
            return deepCopy(o);
        }
        if (clazz == String.class) {
            if (o instanceof String) {
                return o;
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz == Boolean.class || clazz == boolean.class) {
            if (o instanceof Boolean) {
                return o;
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz == Integer.class || clazz == int.class) {
            if (o instanceof Number) {
                double value = ((Number) o).doubleValue();
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return ((Number) o).intValue();
                }
                throw new IllegalArgumentException("Numeric value out of 32-bit integer range: " + value + ". Did you mean to use a long or double instead of an int?");
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz == Long.class || clazz == long.class) {
            if (o instanceof Number) {
                double value = ((Number) o).doubleValue();
                if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) {
                    return ((Number) o).longValue();
                }
                throw new IllegalArgumentException("Numeric value out of 64-bit long range: " + value + ". Did you mean to use a double instead of a long?");
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz == Double.class || clazz == double.class) {
            if (o instanceof Number) {
                return ((Number) o).doubleValue();
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz == Float.class || clazz == float.class) {
            if (o instanceof Number) {
                return ((Number) o).floatValue();
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz == Short.class || clazz == short.class || clazz == Byte.class || clazz == byte.class
                || clazz == Character.class || clazz == char.class) {
            throw new IllegalArgumentException("Deserializing values to " + clazz.getSimpleName() + " is not supported");
        }
        if (clazz == Timestamp.class) {
            if (o instanceof Timestamp) {
                return o;
            }
            if (o instanceof Date) {
                return new Timestamp((Date) o);
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz == Date.class) {
            if (o instanceof Timestamp) {
                return ((Timestamp) o).toDate();
            }
            if (o instanceof Date) {
                return o;
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz == DocumentReference.class) {
            if (o instanceof DocumentReference) {
                return o;
            }
            throw failedToConvert(o, clazz);
        }
        if (clazz.isArray()) {
            throw new IllegalArgumentException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (List.class.isAssignableFrom(clazz)) {
            return toList(o, Object.class);
        }
        if (Map.class.isAssignableFrom(clazz)) {
            return toMap(o, Object.class);
        }
        if (clazz.isEnum()) {
            if (o instanceof String) {
                for (Object constant : clazz.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(o)) {
                        return constant;
                    }
                }
                throw new IllegalArgumentException("Could not find enum value of " + clazz.getName() + " for value \"" + o + "\"");
            }
            throw failedToConvert(o, clazz);
        }
        if (o instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) o;
            return mapperFor(clazz).deserialize(map);
        }
        throw failedToConvert(o, clazz);
    }

    private static IllegalArgumentException failedToConvert(Object o, Class<?> clazz) {
        return new IllegalArgumentException("Failed to convert value of type " + o.getClass().getName() + " to " + clazz.getName());
    }

    private static BeanMapper mapperFor(Class<?> clazz) {
        BeanMapper mapper = MAPPERS.get(clazz);
        if (mapper == null) {
            mapper = new BeanMapper(clazz);
            MAPPERS.put(clazz, mapper);
        }
        return mapper;
    }

    /** Bean-style properties of one class: public getters/isX and public fields, minus @Exclude. */
    private static final class BeanMapper {
        private final Class<?> clazz;
        private final Map<String, String> properties = new LinkedHashMap<>();
        private final Map<String, Method> getters = new HashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new HashMap<>();
        private final Set<String> serverTimestamps = new HashSet<>();

        BeanMapper(Class<?> clazz) {
            this.clazz = clazz;
            for (Method method : clazz.getMethods()) {
                if (isGetter(method)) {
                    String name = propertyName(method.getName());
                    if (name.isEmpty() || getters.containsKey(name)) {
                        continue;
                    }
                    // If two properties differ only in case, such as getFoo and getFOO or a field
                    // "foo" beside getter "Foo", the later one silently replaces the earlier here.
                    // The real SDK throws on properties with conflicting case sensitivity.
                    properties.put(name.toLowerCase(), name);
                    method.setAccessible(true);
                    getters.put(name, method);
                    // The property's type is not checked, so @ServerTimestamp on a String or long
                    // is accepted here. The real SDK allows it only on Date or Timestamp
                    // properties and throws for any other type.
                    if (method.isAnnotationPresent(ServerTimestamp.class)) {
                        serverTimestamps.add(name);
                    }
                }
            }
            for (Field field : clazz.getFields()) {
                if (isPublicField(field)) {
                    String name = field.getName();
                    properties.put(name.toLowerCase(), name);
                    field.setAccessible(true);
                    fields.put(name, field);
                    if (field.isAnnotationPresent(ServerTimestamp.class)) {
                        serverTimestamps.add(name);
                    }
                }
            }
            Class<?> current = clazz;
            while (current != null && current != Object.class) {
                for (Method method : current.getDeclaredMethods()) {
                    if (isSetter(method)) {
                        String name = propertyName(method.getName());
                        if (name.equals(properties.get(name.toLowerCase())) && !setters.containsKey(name)) {
                            method.setAccessible(true);
                            setters.put(name, method);
                            if (method.isAnnotationPresent(ServerTimestamp.class)) {
                                serverTimestamps.add(name);
                            }
                        }
                    }
                }
                for (Field field : current.getDeclaredFields()) {
                    String name = field.getName();
                    if (!Modifier.isStatic(field.getModifiers()) && name.equals(properties.get(name.toLowerCase()))
                            && !fields.containsKey(name)) {
                        field.setAccessible(true);
                        fields.put(name, field);
                        if (field.isAnnotationPresent(ServerTimestamp.class)) {
                            serverTimestamps.add(name);
                        }
                    }
                }
                current = current.getSuperclass();
            }
        }

        Map<String, Object> serialize(Object o, int depth) {
            if (properties.isEmpty()) {
                throw new IllegalArgumentException("No properties to serialize found on class " + clazz.getName());
            }
            Map<String, Object> result = new HashMap<>();
            for (String name : properties.values()) {
                Object value;
                try {
                    Method getter = getters.get(name);
                    value = getter != null ? getter.invoke(o) : fields.get(name).get(o);
                } catch (Exception e) {
                    throw new RuntimeException("Could not read property " + name + " of " + clazz.getName(), e);
                }
                if (value == null && serverTimestamps.contains(name)) {
                    result.put(name, SERVER_TIMESTAMP);
                } else {
                    result.put(name, CustomClassMapper.serialize(value, depth + 1));
                }
            }
            return result;
        }

        Object deserialize(Map<String, Object> values) {
            Object instance;
            try {
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Class " + clazz.getName() + " does not define a no-argument constructor.");
            } catch (Exception e) {
                throw new RuntimeException("Could not create an instance of " + clazz.getName(), e);
            }
            // Keys are matched to property names exactly. There is no @PropertyName renaming and
            // no @DocumentId filling here, while the real SDK applies both when it maps a document
            // onto a class.
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String name = entry.getKey();
                Method setter = setters.get(name);
                Field field = fields.get(name);
                try {
                    if (setter != null) {
                        Type type = setter.getGenericParameterTypes()[0];
                        Object value = CustomClassMapper.deserialize(entry.getValue(), type);
                        if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                            setter.invoke(instance, value);
                        }
                    } else if (field != null) {
                        Object value = CustomClassMapper.deserialize(entry.getValue(), field.getGenericType());
                        if (value != null || !field.getType().isPrimitive()) {
                            field.set(instance, value);
                        }
                    } else {
                        // An unknown key is always only logged and skipped here. The real SDK
                        // throws instead when the class is annotated @ThrowOnExtraProperties.
                        Log.w(TAG, "No setter/field for " + name + " found on class " + clazz.getName());
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
            return instance;
        }

        private static boolean isGetter(Method method) {
            String name = method.getName();
            if (!name.startsWith("get") && !name.startsWith("is")) {
                return false;
            }
            if (name.equals("getClass") || method.getDeclaringClass() == Object.class) {
                return false;
            }
            int modifiers = method.getModifiers();
            return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !method.isBridge()
                    && method.getReturnType() != Void.TYPE && method.getParameterTypes().length == 0
                    && !method.isAnnotationPresent(Exclude.class);
        }

        private static boolean isSetter(Method method) {
            if (!method.getName().startsWith("set") || method.getDeclaringClass() == Object.class) {
                return false;
            }
            return !Modifier.isStatic(method.getModifiers()) && !method.isBridge()
                    && method.getReturnType() == Void.TYPE && method.getParameterTypes().length == 1
                    && !method.isAnnotationPresent(Exclude.class);
        }

        private static boolean isPublicField(Field field) {
            int modifiers = field.getModifiers();
            return field.getDeclaringClass() != Object.class && Modifier.isPublic(modifiers)
                    && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                    && !field.isAnnotationPresent(Exclude.class);
        }

        /** getFooBar / isFooBar / setFooBar -> fooBar; leading capitals are lowered (getURL -> url). */
        private static String propertyName(String methodName) {
            String prefix = methodName.startsWith("is") ? "is" : methodName.substring(0, 3);
            char[] chars = methodName.substring(prefix.length()).toCharArray();
            int pos = 0;
            while (pos < chars.length && Character.isUpperCase(chars[pos])) {
                chars[pos] = Character.toLowerCase(chars[pos]);
                pos++;
            }
            return new String(chars);
        }
    }
}
