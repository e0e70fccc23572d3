// Stand-in for the Cosmic platform: what makes two calls of an idempotent EC service the same call
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {
}
