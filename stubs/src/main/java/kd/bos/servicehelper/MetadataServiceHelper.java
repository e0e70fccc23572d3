// Stand-in for the Cosmic platform: entity types by number
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Schemas;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Schemas.type(entityNumber);
    }
}
