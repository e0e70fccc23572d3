// Stand-in for the AR/AP common module: turns source bills into journal rows
package kd.fi.arapcommon.journal.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class JournalConverter {

    public abstract List<DynamicObject> convert(DynamicObject[] sourceBills);
}
