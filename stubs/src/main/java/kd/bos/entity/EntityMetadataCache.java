// Stand-in for the Cosmic platform: entity types by number, BOTP table ids and link sub-entries
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Botp;
import kd.bos.host.Schemas;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Schemas.type(entityNumber);
    }

    /** the table id of the header (entityKey = entity number) or an entry */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return Botp.table(entityNumber, entityKey);
    }

    /** the entity's BOTP link sub-entries: those whose key ends with "_lk" */
    public static LinkSetElement getLinkSet(String entityNumber) {
        List<LinkSetItemElement> items = new ArrayList<>();
        for (DynamicObjectType t : Schemas.type(entityNumber).getAllEntities().values()) {
            if (t.getName().endsWith("_lk")) {
                items.add(new LinkSetItemElement(t.getName()));
            }
        }
        return new LinkSetElement(items);
    }
}
