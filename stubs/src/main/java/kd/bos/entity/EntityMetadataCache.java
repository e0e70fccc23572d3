// Stand-in for the Cosmic platform: entity types by number
package kd.bos.entity;

import kd.bos.host.Schemas;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Schemas.type(entityNumber);
    }
}
