// Stand-in for the AR/AP common module: entity types for partial loads
package kd.fi.arapcommon.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** The host loads whole objects, so the entity's own type serves every field list. */
public final class EntityMetadataUtils {
    private EntityMetadataUtils() {
    }

    public static DynamicObjectType getSubEntityType(String entity, String fields) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
