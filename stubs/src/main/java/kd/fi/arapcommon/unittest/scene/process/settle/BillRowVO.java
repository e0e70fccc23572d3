// Stand-in for the AR/AP common module: a bill picked for a whole-bill manual settle, with the amount to settle
package kd.fi.arapcommon.unittest.scene.process.settle;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BillRowVO {
    final DynamicObject bill;
    final BigDecimal amount;

    public BillRowVO(DynamicObject bill, BigDecimal amount) {
        this.bill = bill;
        this.amount = amount;
    }
}
