// Stand-in for the Cosmic platform: what an EC service answers
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
