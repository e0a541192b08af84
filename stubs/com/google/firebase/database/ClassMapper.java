// Part of the stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not
// served): maps stored values into model classes and back, bean-style (public fields, getters and
// setters, a no-argument constructor), as DataSnapshot.getValue(Class) and setValue do.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ClassMapper {

    /** Converts a plain value (String, Long, Double, Boolean, Map, List) into type. */
    static Object convert(Object value, Type type) {
        if (value == null) return null;
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] arguments = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (raw == Object.class) return value;
        if (raw == String.class) return expect(value, String.class, raw);
        if (raw == Boolean.class || raw == boolean.class) return expect(value, Boolean.class, raw);
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) return toNumber((Number) expect(value, Number.class, raw), raw);
        if (Collection.class.isAssignableFrom(raw)) {
            List<Object> list = raw.isInterface() ? new ArrayList<>() : (List<Object>) newInstance(raw);
            for (Object item : (List<?>) expect(value, List.class, raw)) {
                list.add(convert(item, arguments == null ? Object.class : arguments[0]));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = raw.isInterface() ? new HashMap<>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) expect(value, Map.class, raw)).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue(), arguments == null ? Object.class : arguments[1]));
            }
            return map;
        }
        // An enum reaches this line and fails for want of a no-argument constructor; the real
        // mapper reads an enum from its name string.
        Object bean = newInstance(raw);
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) expect(value, Map.class, raw)).entrySet()) {
            if (!setProperty(bean, entry.getKey(), entry.getValue()) && !raw.isAnnotationPresent(IgnoreExtraProperties.class)) {
                Log.w("ClassMapper", "No setter/field for " + entry.getKey() + " found on class " + raw.getName());
            }
        }
        return bean;
    }

    /** The properties of a model object: its public fields and getters, by name. */
    static Map<String, Object> toMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Annotations such as @Exclude and @PropertyName are not consulted here, unlike in the
        // real mapper.
        for (Method method : bean.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0
                    || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) continue;
            try {
                map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Fields are read after the getters, so a public field replaces a getter's value of the
        // same name; the real mapper reads the getter in that case.
        for (Field field : bean.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
            try {
                map.put(field.getName(), field.get(bean));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static boolean setProperty(Object bean, String name, Object value) {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            for (Method method : bean.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    method.invoke(bean, convert(value, method.getGenericParameterTypes()[0]));
                    return true;
                }
            }
            Field field = bean.getClass().getField(name);
            if (Modifier.isStatic(field.getModifiers())) return false;
            field.set(bean, convert(value, field.getGenericType()));
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object toNumber(Number number, Class<?> type) {
        if (type == Long.class || type == long.class) return number.longValue();
        if (type == Double.class || type == double.class || type == Number.class) return number.doubleValue();
        if (type == Float.class || type == float.class) return number.floatValue();
        if (type == Integer.class || type == int.class) {
            if (number.doubleValue() < Integer.MIN_VALUE || number.doubleValue() > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Numeric value out of 32-bit integer range: " + number);
            }
            return number.intValue();
        }
        throw new IllegalArgumentException("Cannot convert a number to " + type.getName());
    }

    private static Object expect(Object value, Class<?> expected, Class<?> target) {
        // Failed conversions throw IllegalArgumentException here, whereas the real mapper throws
        // DatabaseException.
        if (!expected.isInstance(value)) {
            throw new IllegalArgumentException("Failed to convert value of type " + value.getClass().getName() + " to " + target.getName());
        }
        return value;
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class " + type.getName() + " needs a no-argument constructor", e);
        }
    }
}
