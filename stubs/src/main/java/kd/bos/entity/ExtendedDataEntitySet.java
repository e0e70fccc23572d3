// Stand-in for the Cosmic platform: the header and entry rows of bills, grouped by entity key
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        for (int i = 0; i < dataEntities.length; i++) {
            add(dataEntities[i], type, i, 0);
        }
    }

    private void add(DynamicObject o, DynamicObjectType type, int billIndex, int rowIndex) {
        byKey.computeIfAbsent(type.getName(), k -> new ArrayList<>()).add(new ExtendedDataEntity(o, billIndex, rowIndex));
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                int r = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    add(row, ((EntryProp) p).getDynamicCollectionItemPropertyType(), billIndex, r++);
                }
            }
        }
    }

    /** the rows of the header, an entry or a sub-entry by its key (empty when there are none) */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
