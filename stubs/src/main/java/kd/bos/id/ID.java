// Stand-in for the Cosmic platform: new unique ids
package kd.bos.id;

import kd.bos.host.Store;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return Store.get().nextId();
    }
}
