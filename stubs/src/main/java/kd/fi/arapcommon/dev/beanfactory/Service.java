// Stand-in for the AR/AP common module: marks a bean class and its scope for BeanFactory
package kd.fi.arapcommon.dev.beanfactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    Scope scope();
}
