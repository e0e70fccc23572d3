// Stand-in for the Cosmic platform: the parameters of a distributed-transaction (EC) service call
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }
}
