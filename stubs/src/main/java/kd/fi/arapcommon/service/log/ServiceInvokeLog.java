// Stand-in for the AR/AP common module: marks a service method whose invocations are logged
package kd.fi.arapcommon.service.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceInvokeLog {
}
