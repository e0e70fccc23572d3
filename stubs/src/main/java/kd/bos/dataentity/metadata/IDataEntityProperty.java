// Stand-in for the Cosmic platform: kd.bos.dataentity.metadata.IDataEntityProperty
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty extends IMetadata {
    DynamicObjectType getParent();

    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
