/*
 * Checks ap_busbill bills before the reversal operation. A bill is rejected if a downstream
 * ap_finapbill is in status "A" or "B", or if every one of its entries already has e_iswriteoff
 * set. beginOperationTransaction then empties the batch when the bill count in operationResult
 * differs from the number of entities that reached the transaction.
 */
package kd.fi.ap.opplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.ap.validator.BusBillWoffRevaluaTionValidator;

/**
 * @Description:	应付单冲回
 */
public class ApBusBillWoffOp extends ArapBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // e_iswriteoff must be loaded here because validate reads it from each entry.
        List<String> lst = e.getFieldKeys();
        lst.add("org");//主组织
        lst.add("e_uninvoicedamt");//核销日志-未请款金额
        lst.add("e_taxrate");//核销日志-税率
        lst.add("e_uninvoicedqty");//核销日志-未开票数量
        lst.add("e_iswriteoff");//核销日志-冲销标志
        lst.add("isrevaluation");//是否重估
        lst.add("sourcebillid");//源单
        lst.add("hadrevaluation");//是否重估其他单据

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BusBillWoffRevaluaTionValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();

                    // Maps each target entity key to that entity's bill ids for this one bill;
                    // only the ap_finapbill ids are checked.
                    Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ap_busbill", (Long) info.getLong("id"));

                    Set<String> keySet = targetBills.keySet();
                    if (keySet.contains("ap_finapbill")) {
                        HashSet<Long> finBillSet = targetBills.get("ap_finapbill");
                        Iterator<Long> iterator = finBillSet.iterator();
                        while (iterator.hasNext()) {
                            // Each downstream bill is loaded separately for its billstatus, one
                            // query per id. The first bill in status "A" or "B" adds the error and
                            // ends the loop.
                            DynamicObject finBill = BusinessDataServiceHelper.loadSingle(iterator.next(), "ap_finapbill", "billstatus");
                            if ("A".equals(finBill.getString("billstatus")) || "B".equals(finBill.getString("billstatus"))) {
                                // 如果下游存在保存状态和提交状态的，则不能进行业务冲回操作
                                addErrorMessage(dataEntity, ResManager.loadKDString("存在在途的财务应付单，无法冲回。", "ApBusBillWoffOp_1", "fi-ap-opplugin", new Object[0]));
                                break;
                            }
                        }
                    }

                    // Starts true, so a bill with an empty entry collection is also reported as
                    // already reversed. Example: entries flagged true then false set it to false,
                    // and no error is added.
                    boolean isWriteoff = true;
                    DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        if (!entry.getBoolean("e_iswriteoff")) {
                            isWriteoff = false;
                            break;
                        }
                    }
                    if (isWriteoff) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("已经被冲回的明细分录不需要再次冲回。", "ApBusBillWoffOp_2", "fi-ap-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // When the two counts differ, the transaction step gets an empty array and proceeds with
        // no bills from this batch.
        if (operationResult.getBillCount() != e.getDataEntities().length) {
            e.setDataEntities(new DynamicObject[0]);
        }
    }
}
