// Stand-in for the Cosmic platform: settings for serializing data entities of a type
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    private boolean serializeDefaultValue;

    /** the serializer writes each object by its own type */
    public DynamicObjectSerializationBinder(DynamicObjectType type) {
    }

    /** every property of the host's entities is stored, so this changes nothing in the output */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }

    boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }
}
