// Stand-in for the AR/AP common module: a bill row picked for a manual settle by row, with the amount to settle
package kd.fi.arapcommon.unittest.scene.process.settle;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryRowVO {
    final DynamicObject bill;
    final DynamicObject entry;
    final BigDecimal amount;

    public EntryRowVO(DynamicObject bill, DynamicObject entry, BigDecimal amount) {
        this.bill = bill;
        this.entry = entry;
        this.amount = amount;
    }
}
