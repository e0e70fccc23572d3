// Stand-in for the Cosmic platform: deep copies of data entities
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** onlyDbProperty: every property of the host's entities is stored, so all are copied either way */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** a copy of the object with copies of its entry rows; references are shared */
    public Object clone(Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty ip : source.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (!("pk".equals(p.getKind()) && clearPrimaryKeyValue)) {
                copy.set(p.getName(), source.getRaw(p.getName()));
            }
        }
        if (!clearPrimaryKeyValue) {
            copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        }
        return copy;
    }
}
