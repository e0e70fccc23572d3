// Stand-in for the Cosmic platform: a reference to a base data or bill entity
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    /** the target's field that the stored value names (an entity object by its number); null: its id */
    private String keyProp;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "ref");
        this.baseEntityId = baseEntityId;
    }

    /** entity number of the referenced type */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getKeyProp() {
        return keyProp;
    }

    public void setKeyProp(String keyProp) {
        this.keyProp = keyProp;
    }

    /**
     * Always "name" in this stub; the platform gives the reference's configured display field.
     */
    public String getDisplayProp() {
        return "name";
    }
}
