/*
 * Builds an object from JSON by reflection. convertBeanByJson parses the text and hands it to
 * fill, which creates the instance through its no-argument constructor and copies each matching
 * value into the field of the same name, recursing for nested objects. Any failure, such as
 * malformed JSON or a missing constructor, makes convertBeanByJson return null.
 */
package com.welteren.core.utils;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 按字段名把 JSON 填入对象：字符串与数字字段取同名键，对象字段递归填入。
 */
public class FieldUtils {

    public static Object convertBeanByJson(Class<?> clazz, String json) {
        try {
            return fill(clazz, new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Object fill(Class<?> clazz, JSONObject obj) throws Exception {
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        // Only fields declared by this class itself are visited; inherited fields stay at their
        // defaults.
        for (Field field : clazz.getDeclaredFields()) {
            String name = field.getName();
            // Static fields, absent keys and explicit JSON nulls are skipped, so those fields keep
            // whatever the constructor set.
            if (Modifier.isStatic(field.getModifiers()) || !obj.has(name) || obj.isNull(name)) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(bean, obj.optString(name));
            } else if (type == int.class || type == Integer.class) {
                field.set(bean, obj.optInt(name));
            } else if (type == long.class || type == Long.class) {
                field.set(bean, obj.optLong(name));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(bean, obj.optBoolean(name));
            } else if (type == double.class || type == Double.class) {
                field.set(bean, obj.optDouble(name));
            } else if (obj.optJSONObject(name) != null) {
                field.set(bean, fill(type, obj.optJSONObject(name)));
            }
        }
        return bean;
    }
}
