// Stand-in for the Cosmic platform: a reference to a base data or bill entity
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "ref");
        this.baseEntityId = baseEntityId;
    }

    /** entity number of the referenced type */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getDisplayProp() {
        return "name";
    }
}
