// Stand-in for the AR/AP common module: hands out beans, one instance per class unless the class is a prototype
package kd.fi.arapcommon.dev;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;

public final class BeanFactory {
    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    private BeanFactory() {
    }

    public static Object getBean(Class<?> cls) {
        Service service = cls.getAnnotation(Service.class);
        if (service != null && service.scope() == Scope.Prototype) {
            return create(cls);
        }
        return BEANS.computeIfAbsent(cls, BeanFactory::create);
    }

    private static Object create(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create bean " + cls.getName(), e);
        }
    }
}
