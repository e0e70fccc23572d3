// Stand-in for the Cosmic platform: calls a micro-service of an application by name
package kd.bos.servicehelper;

import kd.bos.host.Services;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /** the service registered as cloud.app.service in services.properties */
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = Services.get(cloudId + "." + appId + "." + serviceName);
        return (T) Services.invoke(service, methodName, params);
    }
}
