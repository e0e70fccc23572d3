/*
 * Describes a link from an entry of one entity to an entry of another, with a direction string and
 * the invoice it belongs to. The five link fields are fixed when the object is built; invPk alone
 * is set later, and it also counts toward equality.
 */
package kd.fi.ap.vo;

import java.util.Objects;

/**
 * 单据分录间的关联关系（源单分录 → 目标单分录，及方向）
 */
public class Relation {
    private final String entityKey;
    private final Long entryId;
    private final String targetKey;
    private final Long targetEntryId;
    private final String direction;
    private Long invPk;

    public Relation(String entityKey, Long entryId, String targetKey, Long targetEntryId, String direction) {
        this.entityKey = entityKey;
        this.entryId = entryId;
        this.targetKey = targetKey;
        this.targetEntryId = targetEntryId;
        this.direction = direction;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public Long getTargetEntryId() {
        return targetEntryId;
    }

    public String getDirection() {
        return direction;
    }

    /** 关系所属发票 */
    public void setInvPk(Long invPk) {
        this.invPk = invPk;
    }

    /** 同一发票下同一对分录、同一方向即为同一关系 */
    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so the method returns false.
        if (!(o instanceof Relation)) {
            return false;
        }
        Relation other = (Relation) o;
        // All six fields must match, invPk included, so the same entry pair recorded under two
        // invoices counts as two relations; a null field equals only null.
        return Objects.equals(entityKey, other.entityKey) && Objects.equals(entryId, other.entryId)
                && Objects.equals(targetKey, other.targetKey) && Objects.equals(targetEntryId, other.targetEntryId)
                && Objects.equals(direction, other.direction) && Objects.equals(invPk, other.invPk);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares.
        return Objects.hash(entityKey, entryId, targetKey, targetEntryId, direction, invPk);
    }
}
