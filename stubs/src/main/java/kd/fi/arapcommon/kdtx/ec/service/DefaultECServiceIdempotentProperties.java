// Stand-in for the AR/AP common module: default idempotence of an EC service (its class and param)
package kd.fi.arapcommon.kdtx.ec.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public final class DefaultECServiceIdempotentProperties {

    private DefaultECServiceIdempotentProperties() {
    }

    public static IdempotentProperties generate(String serviceClass, Object param) {
        return new IdempotentProperties();
    }
}
