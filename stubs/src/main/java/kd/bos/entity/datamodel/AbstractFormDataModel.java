// Stand-in for the Cosmic platform: a form's data model over its data entity (no UI, no change events)
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Header fields are read and set on the data entity, entry fields on the given row of their entry (row 0 when none is
 * given, as no row has the focus without a UI); a sub-entry is the one of its parent entry's first row.
 */
public class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** entries are always part of the data entity here */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    public void setValue(String key, Object value, int row) {
        holder(key, row).set(key, basedataRows(getDataEntityType().findProperty(key), value));
    }

    /** base data set on a multi-select base data field (rows of fbasedataid) become its rows */
    private static Object basedataRows(DynamicProperty p, Object value) {
        if (!(p instanceof EntryProp) || !(value instanceof Collection)) {
            return value;
        }
        DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
        List<DynamicObject> rows = new ArrayList<>();
        for (Object v : (Collection<?>) value) {
            DynamicObject row = (DynamicObject) v;
            if (row.getDataEntityType() != rowType && rowType.getProperty("fbasedataid") != null) {
                row = new DynamicObject(rowType);
                row.set("fbasedataid", v);
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicProperty p = getDataEntityType().findProperty(entryKey);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException("'" + entryKey + "' is not an entry of entity '" + getDataEntityType().getName() + "'");
        }
        DynamicObjectType parent = p.getParent();
        DynamicObject owner = parent.getParent() == null ? dataEntity : getEntryEntity(parent.getName()).get(0);
        return owner.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** new rows at the end of the entry, with the setter's values; answers their indexes */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[values.getRows().size()];
        for (int r = 0; r < added.length; r++) {
            DynamicObject row = rows.addNew();
            Object[] v = values.getRows().get(r);
            for (int f = 0; f < v.length; f++) {
                row.set(values.getFields().get(f), v[f]);
            }
            added[r] = rows.size() - 1;
        }
        renumber(rows);
        return added;
    }

    /** the rows inserted into the entry at that index; answers their indexes */
    public int[] batchInsertEntryRow(EntryProp entryProp, int insertRow, DynamicObjectCollection newRows) {
        DynamicObjectCollection rows = getEntryEntity(entryProp.getName());
        int[] added = new int[newRows.size()];
        for (int i = 0; i < added.length; i++) {
            rows.add(insertRow + i, newRows.get(i));
            added[i] = insertRow + i;
        }
        renumber(rows);
        return added;
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (i == sorted.length - 1 || sorted[i] != sorted[i + 1]) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** no change events are raised here, so there is nothing to hold back */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /** the model lives in memory only, there is no page cache to write */
    @Override
    public void updateCache() {
    }

    private DynamicObject holder(String key, int row) {
        DynamicProperty p = getDataEntityType().findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("Field '" + key + "' is not declared on entity '" + getDataEntityType().getName() + "'");
        }
        DynamicObjectType owner = p.getParent();
        return owner.getParent() == null ? dataEntity : getEntryEntity(owner.getName()).get(row);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
