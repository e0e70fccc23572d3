// Stand-in for the Cosmic platform: services looked up by name in the services.properties files on the classpath
package kd.bos.host;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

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
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(target, convert(m.getParameterTypes(), a));
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " for " + a.length + " arguments on " + target.getClass().getName());
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = box(types[i]);
            boolean number = args[i] instanceof Number && Number.class.isAssignableFrom(t);
            boolean set = args[i] instanceof java.util.List && t == java.util.Set.class;
            if (args[i] != null && !t.isInstance(args[i]) && !number && !set) {
                return false;
            }
        }
        return true;
    }

    /** numbers given as JSON (Integer, BigDecimal) become the parameter's number type, a JSON array a Set where one is asked */
    private static Object[] convert(Class<?>[] types, Object[] args) {
        Object[] out = args.clone();
        for (int i = 0; i < out.length; i++) {
            Class<?> t = box(types[i]);
            if (out[i] instanceof java.util.List && t == java.util.Set.class) {
                out[i] = new java.util.LinkedHashSet<>((java.util.List<?>) out[i]);
            }
            if (out[i] instanceof Number && !t.isInstance(out[i])) {
                Number n = (Number) out[i];
                out[i] = t == Long.class ? (Object) n.longValue() : t == Integer.class ? (Object) n.intValue()
                        : t == Double.class ? (Object) n.doubleValue() : new java.math.BigDecimal(n.toString());
            }
        }
        return out;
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
