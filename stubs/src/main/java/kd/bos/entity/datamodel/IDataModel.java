// Stand-in for the Cosmic platform: the data of a form (its data entity, header fields and entries)
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void beginInit();

    void endInit();

    void updateCache();
}
