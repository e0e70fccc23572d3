/*
 * Stops a payable bill from being unaudited when its related provisional payable (ap_busbill) has
 * already been revalued, as flagged by hadrevaluation. Bills sourced directly from an ap_busbill
 * are checked through their sourcebillid. Bills with any other non-null source type are checked
 * indirectly, by finding ap_busbill rows that point back to them through srcfinbillid and testing
 * those rows' own sources. Bills without a source type are not checked. Each path queries in batch
 * and then marks the matching bills with the same error, which names the bill number.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FinApBillUnAuditSrcBusRevalValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Long> directSrcBusIds = new ArrayList<>(2);
        List<Long> sameSrcFinIds = new ArrayList<>(2);
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String srcType = bill.getString("sourcebilltype");
            if(srcType == null) {
                continue;
            } else if("ap_busbill".equals(srcType)) {
                directSrcBusIds.add(bill.getLong("sourcebillid"));
            } else {
                sameSrcFinIds.add(bill.getLong("id"));
            }
        }
        // Direct path: finds which source provisional payables are already revalued.
        if(directSrcBusIds.size() > 0) {
            DynamicObjectCollection hadRevalBusBill = QueryServiceHelper.query("ap_busbill", "id",
                new QFilter[] {new QFilter("id", "in", directSrcBusIds),
                    new QFilter("hadrevaluation", "=", true)});
            List<Long> hadRevalBusIds = hadRevalBusBill.stream().map(v -> v.getLong("id"))
                .collect(Collectors.toList());
            for(ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                String billNo = bill.getString("billno");
                Long sourcebillId = bill.getLong("sourcebillid");
                // Matched on sourcebillid against the revalued ids; for example, with source ids
                // [5, 7] and only 7 revalued, the bills whose sourcebillid is 7 get the error.
                if(hadRevalBusIds.contains(sourcebillId)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("单据编号%s：对应的暂估应付单已重估，不允许反审核。",
                            "FinApBillUnAuditSrcBusRevalValidator_0", "fi-ap-opplugin", new Object[] {billNo}));
                }
            }
        }
        if(sameSrcFinIds.size() > 0) {
            List<Long> hadSrcRevalBusIds = new ArrayList<>(2);
            // Indirect path: loads ap_busbill rows whose srcfinbillid is one of these bills, along
            // with each row's own source.
            DynamicObjectCollection sameWoffBills = QueryServiceHelper.query("ap_busbill",
                "id,srcfinbillid,sourcebillid", new QFilter[]{new QFilter("srcfinbillid", "in", sameSrcFinIds)});
            List<Long> srcBusIds = new ArrayList<>(sameSrcFinIds.size());
            for (DynamicObject woffBill : sameWoffBills) {
                // sourcebillid is read as text and parsed, so it must hold numeric text.
                Long srcBusId = Long.valueOf(woffBill.getString("sourcebillid"));
                srcBusIds.add(srcBusId);
            }
            if(srcBusIds.size() > 0) {
                DynamicObjectCollection hadRevalSameSrcBills = QueryServiceHelper.query("ap_busbill", "id",
                    new QFilter[] {new QFilter("id", "in", srcBusIds),
                        new QFilter("hadrevaluation", "=", true)});
                // With no revalued source, no bill on this path can fail; returning ends validate
                // because nothing follows this block.
                if(hadRevalSameSrcBills == null || hadRevalSameSrcBills.size() == 0) {
                    return;
                }
                List<Long> hadRevalBillIds = hadRevalSameSrcBills.stream().map(v -> v.getLong("id"))
                        .collect(Collectors.toList());
                for(DynamicObject woffBill : sameWoffBills) {
                    // Maps a revalued source back to the bill; for example, a row with
                    // srcfinbillid 100 and sourcebillid 7, where 7 is revalued, adds 100, so bill
                    // 100 gets the error.
                    if(hadRevalBillIds.contains(Long.valueOf(woffBill.getString("sourcebillid")))) {
                        hadSrcRevalBusIds.add(woffBill.getLong("srcfinbillid"));
                    }
                }
            }
            if(hadSrcRevalBusIds.size() > 0) {
                for(ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    String billNo = bill.getString("billno");
                    if(hadSrcRevalBusIds.contains(bill.getLong("id"))) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("单据编号%s：对应的暂估应付单已重估，不允许反审核。",
                                        "FinApBillUnAuditSrcBusRevalValidator_0", "fi-ap-opplugin", new Object[] {billNo}));
                    }
                }
            }
        }
    }
}
