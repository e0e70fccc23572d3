// Stand-in for the Cosmic platform: creates objects of classes named in settings
package kd.bos.dataentity;

import kd.bos.host.Operations;

public final class TypesContainer {
    private TypesContainer() {
    }

    public static Object createInstance(String className) {
        return Operations.newInstance(className);
    }
}
