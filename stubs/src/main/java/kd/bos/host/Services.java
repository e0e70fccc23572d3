// Stand-in for the Cosmic platform: services looked up by name in the services.properties files on the classpath
package kd.bos.host;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Services {
    private static Properties names;
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private Services() {
    }

    private static synchronized Properties names() {
        if (names == null) {
            Properties p = new Properties();
            try {
                Enumeration<URL> files = Services.class.getClassLoader().getResources("services.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        p.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            names = p;
        }
        return names;
    }

    /** the class registered under a name such as fi.ap.apPaySettleApi, or null */
    public static String className(String name) {
        return names().getProperty(name);
    }

    /** the one instance of the service registered under that name */
    public static Object get(String name) {
        String cls = className(name);
        if (cls == null) {
            throw new IllegalArgumentException("No service registered as '" + name + "' in services.properties");
        }
        return INSTANCES.computeIfAbsent(name, k -> Operations.newInstance(cls));
    }

    /** calls the public method of that name whose parameters take the arguments */
    public static Object invoke(Object target, String methodName, Object... args) {
        return call(target.getClass(), target, methodName, args);
    }

    /** calls the public static method of that name whose parameters take the arguments */
    public static Object invokeStatic(Class<?> type, String methodName, Object... args) {
        return call(type, null, methodName, args);
    }

    private static Object call(Class<?> type, Object target, String methodName, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(target, beanLists(m.getGenericParameterTypes(), convert(m.getParameterTypes(), a)));
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " for " + a.length + " arguments on " + type.getName());
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = box(types[i]);
            boolean number = args[i] instanceof Number && Number.class.isAssignableFrom(t);
            boolean array = args[i] instanceof java.util.List && (t.isArray() || t == java.util.Set.class);
            boolean bean = args[i] instanceof JSONObject && (t == DynamicObject[].class || !t.isArray() && !t.getName().startsWith("java."));
            boolean date = t == java.util.Date.class && (args[i] instanceof String || args[i] instanceof Number);
            if (args[i] != null && !t.isInstance(args[i]) && !number && !array && !bean && !date) {
                return false;
            }
        }
        return true;
    }

    /**
     * numbers given as JSON (Integer, BigDecimal) become the parameter's number type; a JSON object becomes the parameter's
     * bean, or for data entities, {entity: [numbers]}, those saved bills (the first for one); a JSON array a Set where one is asked
     */
    private static Object[] convert(Class<?>[] types, Object[] args) {
        Object[] out = args.clone();
        for (int i = 0; i < out.length; i++) {
            Class<?> t = box(types[i]);
            if (out[i] instanceof java.util.List && t == java.util.Set.class) {
                out[i] = new java.util.LinkedHashSet<>((java.util.List<?>) out[i]);
            } else if (out[i] instanceof JSONObject && (t == DynamicObject[].class || t == DynamicObject.class)) {
                List<DynamicObject> bills = new ArrayList<>();
                ((JSONObject) out[i]).forEach((entity, nos) -> ((List<?>) nos).forEach(no -> bills.add(BusinessDataServiceHelper.loadSingle(
                        Runner.idByNumber(entity, (String) no), entity))));
                out[i] = t == DynamicObject.class ? bills.get(0) : bills.toArray(new DynamicObject[0]);
            } else if (out[i] instanceof JSONObject && t == Map.class) {
                // a map of parameters: {entity: number} is that bill's id, {entity: [numbers], ..} the set of their ids
                JSONObject map = new JSONObject(true);
                ((JSONObject) out[i]).forEach((k, v) -> map.put(k, ids(v)));
                out[i] = map;
            } else if (out[i] instanceof JSONObject && !t.isInstance(out[i])) {
                out[i] = ((JSONObject) out[i]).toJavaObject(t);
            }
            if (t == java.util.Date.class && out[i] != null && !t.isInstance(out[i])) {
                // a date string or epoch milliseconds given to a Date parameter
                out[i] = com.alibaba.fastjson.util.TypeUtils.castToDate(out[i]);
            } else if (out[i] instanceof Number && !t.isInstance(out[i])) {
                Number n = (Number) out[i];
                out[i] = t == Long.class ? (Object) n.longValue() : t == Integer.class ? (Object) n.intValue()
                        : t == Double.class ? (Object) n.doubleValue() : new java.math.BigDecimal(n.toString());
            } else if (out[i] instanceof java.util.List && t.isArray()) {
                // a JSON array given to an array parameter (Long[] ids ...)
                java.util.List<?> list = (java.util.List<?>) out[i];
                Object array = java.lang.reflect.Array.newInstance(t.getComponentType(), list.size());
                for (int j = 0; j < list.size(); j++) {
                    java.lang.reflect.Array.set(array, j, convert(new Class<?>[]{t.getComponentType()}, new Object[]{list.get(j)})[0]);
                }
                out[i] = array;
            }
        }
        return out;
    }

    private static Object ids(Object v) {
        if (!(v instanceof JSONObject) || ((JSONObject) v).isEmpty() || !((JSONObject) v).keySet().stream().allMatch(Schemas::exists)) {
            return v;
        }
        java.util.Set<Object> ids = new java.util.LinkedHashSet<>();
        for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
            if (e.getValue() instanceof String) {
                return Runner.idByNumber(e.getKey(), (String) e.getValue());
            }
            ((List<?>) e.getValue()).forEach(no -> ids.add(Runner.idByNumber(e.getKey(), (String) no)));
        }
        return ids;
    }

    /**
     * a JSON array of objects given to a List&lt;bean&gt; parameter (List&lt;AssignBillPushParam&gt; ...) becomes a list of those
     * beans; in a List&lt;Map&gt; each map is read as a Map argument is ({entity: [numbers]} the set of their ids)
     */
    private static Object[] beanLists(java.lang.reflect.Type[] types, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof com.alibaba.fastjson.JSONArray && types[i] instanceof java.lang.reflect.ParameterizedType) {
                java.lang.reflect.Type item = ((java.lang.reflect.ParameterizedType) types[i]).getActualTypeArguments()[0];
                if (item instanceof java.lang.reflect.ParameterizedType && ((java.lang.reflect.ParameterizedType) item).getRawType() == Map.class) {
                    ((List<?>) args[i]).forEach(o -> ((JSONObject) o).replaceAll((k, v) -> ids(v)));
                } else if (item instanceof Class && !((Class<?>) item).getName().startsWith("java.")) {
                    List<Object> beans = new ArrayList<>();
                    for (Object o : (com.alibaba.fastjson.JSONArray) args[i]) {
                        beans.add(bean((JSONObject) o, (Class<?>) item));
                    }
                    args[i] = beans;
                }
            }
        }
        return args;
    }

    /** the bean of a JSON object; one made by its constructor (AssignBillPushParam) gets the other properties by their setters */
    private static Object bean(JSONObject json, Class<?> type) {
        Object bean = json.toJavaObject(type);
        for (java.lang.reflect.Method m : type.getMethods()) {
            String name = m.getName();
            if (name.startsWith("set") && name.length() > 3 && m.getParameterCount() == 1) {
                String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                if (json.containsKey(key)) {
                    try {
                        Object value = com.alibaba.fastjson.util.TypeUtils.cast(json.get(key), m.getGenericParameterTypes()[0],
                                com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
                        m.invoke(bean, value);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return bean;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        return Object.class;
    }
}
