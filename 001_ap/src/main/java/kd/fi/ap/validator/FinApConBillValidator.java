/*
 * Requires a contract on payable detail rows whose upstream purchase order already has a purchase
 * contract, and throws one KDBizException that lists every failing row. The check is skipped
 * unless the control record is enabled. A first pass collects order ids and entry ids from
 * uncontracted rows sourced from purchase orders. BOTPNewHelper then maps those orders to
 * near-source purchase contracts. A second pass reports uncontracted, non-expense rows whose order
 * appears in that map.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 应付单物料明细合同编号校验
 */
public class FinApConBillValidator {

    public void validate(DynamicObject[] bills) {

        // A missing or disabled control record turns the whole validation off.
        boolean validatorOpen = validataOpen();
        if(!validatorOpen){
            return;
        }
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> coreBillEntryIds = new HashSet<>(16);

        // 1.获取物料明细分录上游为采购订单并且该分录未选择合同的
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("corebilltype");
                if(!"pm_purorderbill".equals(coreBillType)){
                    continue;
                }
                long coreBillId = row.getLong("corebillid");
                long coreBillEntryId = row.getLong("corebillentryid");
                // A row missing either the order id or the entry id cannot be traced and is
                // skipped.
                if(coreBillId == 0 || coreBillEntryId == 0){
                    continue;
                }
                long conBillId = row.getLong("e_conbillid");
                if(conBillId == 0){
                    coreBillIds.add(coreBillId);
                    coreBillEntryIds.add(coreBillEntryId);

                }
            }
        }
        // 2.根据上游采购查询下游采购合同,校验合同是否有值 有值则校验不通过
        if (coreBillIds.size() == 0 || coreBillEntryIds.size() == 0) {
            return;
        }

        // The ids and entry ids are passed as two separate sets. The result is keyed by
        // purchase-order id and is used below only to test whether a key is present.
        Map<Long, List<Long>> purBillIdToconBillIds = BOTPNewHelper.loadNearSourceBillIds("pm_purorderbill", "billentry", coreBillIds.toArray(new Long[]{}),
                coreBillEntryIds.toArray(new Long[]{}), "conm_purcontract");
        if(purBillIdToconBillIds.size() == 0){
            return;
        }


        // 3.组装校验不成功的提示赋值
        List<String> messages = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");

            for (DynamicObject row : entry) {

                // 费用类单据不校验
                String expenseBillIds = row.getString("e_expensebillids_tag");
                // Only this second pass skips expense rows (a non-empty tag), so such rows may add
                // ids to the lookup but never produce a message.
                boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
                if (isExpenseBill){
                    continue;
                }

                String coreBillType = row.getString("corebilltype");
                if(!"pm_purorderbill".equals(coreBillType)){
                    continue;
                }
                long coreBillId = row.getLong("corebillid");
                long conBillId = row.getLong("e_conbillid");
                int seq = row.getInt("seq");
                // For example, seq 3 of bill X with e_conbillid 0, whose order id has an entry in
                // the map, yields a message naming X and row 3.
                if(conBillId == 0 && purBillIdToconBillIds.get(coreBillId) != null){
                    String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，上游存在采购合同时，明细行的合同编号不允许为空,请检查。",
                            "FinApConBillValidator_0", "fi-ap-opplugin", new Object[]{}), billNo, seq);
                    messages.add(msg);
                }
            }
        }

        if(messages.size() > 0){
            // All messages are joined with newlines, so the caller sees every failing row at once.
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }

    /**
     * 校验参数是否开启
     */
    private boolean validataOpen() {
        // 查询参数表是否启用
        DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable",
                new QFilter[]{new QFilter("number", "in",
                        new String[]{"SZJK-PRE-0081"})});
        // queryOne returns null when no control record has that number.
        if(execcontrol == null){
            return false;
        }
        return execcontrol.getBoolean("enable");

    }
}
