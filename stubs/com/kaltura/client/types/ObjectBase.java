// Stand-in for the API client's base object type (the real client is not available here).
package com.kaltura.client.types;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

// Objects travel as JSON with their bean property names and "objectType" = the simple class name.
public class ObjectBase {

    /**
     * The JSON is built by reflection. Each public, non-static, parameterless getter becomes a key
     * (getStartTime gives startTime), getClass is skipped, and putOpt leaves out null values. The
     * public API client's ObjectBase instead builds its request parameters through generated code
     * in each type.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("objectType", getClass().getSimpleName());
            for (Method method : getClass().getMethods()) {
                String key = property(method, "get", 0);
                if (key != null && !key.equals("class")) {
                    json.putOpt(key, toJsonValue(method.invoke(this)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static Object toJsonValue(Object value) {
        if (value instanceof ObjectBase) {
            return ((ObjectBase) value).toJson();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return value;
    }

    public static <O> O parse(JSONObject json, Class<O> type) throws Exception {
        Class<?> actual = type;
        String objectType = json.optString("objectType", null);
        if (objectType != null) {
            try {
                Class<?> named = Class.forName(ObjectBase.class.getName().replace("ObjectBase", objectType));
                if (type.isAssignableFrom(named)) {
                    actual = named;
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        O object = type.cast(actual.getDeclaredConstructor().newInstance());
        for (Method method : actual.getMethods()) {
            String key = property(method, "set", 1);
            if (key != null && json.has(key)) {
                method.invoke(object, fromJsonValue(json.get(key), method.getGenericParameterTypes()[0]));
            }
        }
        return object;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJsonValue(Object value, Type type) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i), itemType));
            }
            return list;
        }
        Class<?> cls = (Class<?>) type;
        if (ObjectBase.class.isAssignableFrom(cls)) {
            return parse((JSONObject) value, cls);
        }
        if (cls.isEnum()) {
            return Enum.valueOf((Class<Enum>) cls, value.toString());
        }
        if (cls == Integer.class) {
            return ((Number) value).intValue();
        }
        if (cls == Long.class) {
            return ((Number) value).longValue();
        }
        if (cls == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (cls == String.class) {
            return value.toString();
        }
        return value;
    }

    private static String property(Method method, String prefix, int parameters) {
        String name = method.getName();
        if (!name.startsWith(prefix) || name.length() == prefix.length() || method.getParameterTypes().length != parameters
                || Modifier.isStatic(method.getModifiers())) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
    }
}
