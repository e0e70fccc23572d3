// Stand-in for the Cosmic platform: a reference whose target entity is named by another field
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    /** the field that holds the target entity number */
    public String getTypePropName() {
        return typePropName;
    }
}
