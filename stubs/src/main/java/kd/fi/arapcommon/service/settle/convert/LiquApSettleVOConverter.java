// Stand-in for the AR/AP common module: settle rows of liquidation bills
package kd.fi.arapcommon.service.settle.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;

public final class LiquApSettleVOConverter {

    private LiquApSettleVOConverter() {
    }

    /**
     * one settle row per liquidation row: what it has left to settle, in the bill's currency and rate; the row's source bill
     * (the payment it clears) goes in its ext field sourcebillid, so that the row only meets that bill
     */
    public static List<BillSettleVO> convert2VO(DynamicObject[] bills) {
        List<BillSettleVO> list = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                BillSettleVO vo = new BillSettleVO();
                vo.setId(bill.getLong("id"));
                vo.setOrgId(bill.getLong("org.id"));
                vo.setEntryId(row.getLong("id"));
                vo.setEntryPayableAmt(row.getBigDecimal("unsettleamt"));
                vo.setEntryUnSettleAmt(row.getBigDecimal("unsettleamt"));
                vo.setBillEntity(bill.getDataEntityType().getName());
                vo.setBillNo(bill.getString("billno"));
                vo.setCurrencyId(bill.getLong("basecurrency.id"));
                vo.setExchangeRate(bill.getBigDecimal("exchangerate"));
                vo.setSettleEntry(1);
                vo.getExtFields().put("sourcebillid", row.getLong("sourcebillid"));
                list.add(vo);
            }
        }
        return list;
    }
}
