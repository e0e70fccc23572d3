// Stand-in for the Cosmic platform: the id of an entity's header or entry table, as BOTP link rows name it
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** the header (the entity number itself) or the entry key */
    public String getEntityKey() {
        return entityKey;
    }
}
