// Stand-in for the Cosmic platform: the type of a main entity (bill or base data) with its entries
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** every field of the header and of all entries, by name */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collectFields(this, all);
        return all;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectFields(((EntryProp) p).getDynamicCollectionItemPropertyType(), all);
            } else {
                all.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** the entity itself and every entry type, by name */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, DynamicObjectType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectEntities(((EntryProp) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }

    /** a field or entry of the header or of any entry */
    public DynamicProperty findProperty(String name) {
        return findProperty(this, name);
    }

    private static DynamicProperty findProperty(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : type.getProperties()) {
            if (e instanceof EntryProp) {
                p = findProperty(((EntryProp) e).getDynamicCollectionItemPropertyType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
