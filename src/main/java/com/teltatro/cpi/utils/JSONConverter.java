/*
 * Builds an object of any class that has a no-argument constructor from a JSONObject, matching
 * declared field names to JSON keys through reflection.
 */
package com.teltatro.cpi.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

public class JSONConverter {
    /** A new T whose fields take the JSON's values of the same names; other fields keep their defaults. */
    public static <T> T toObject(JSONObject jo, Class<T> type) throws Exception {
        T object = type.getDeclaredConstructor().newInstance();
        for ( Field field : type.getDeclaredFields() ) {
            // Static fields are skipped; superclass fields are never set, since getDeclaredFields
            // lists only the class's own.
            if ( Modifier.isStatic(field.getModifiers()) || ! jo.has(field.getName()) ) continue;
            field.setAccessible(true);
            // getString turns a JSON number into text for a String field. Other fields take the
            // raw JSON value, which must fit the field's type or set throws.
            if ( field.getType() == String.class ) field.set(object, jo.getString(field.getName()));
            else field.set(object, jo.get(field.getName()));
        }
        return object;
    }
}
