// Stand-in for the Cosmic platform: an EC service that tells how its calls are recognised as repeated
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {
    IdempotentProperties getIdempotentProperties(Object param, Object lastParam);
}
