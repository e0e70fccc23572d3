// Stand-in for the AR/AP common module: journal rows of settle records
package kd.fi.arapcommon.journal.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SettleRecordPushJournalConverter extends JournalConverter {

    /** settlement engine: the journal rows a settlement makes (a later job) */
    @Override
    public List<DynamicObject> convert(DynamicObject[] settleRecords) {
        throw new UnsupportedOperationException("not yet");
    }
}
