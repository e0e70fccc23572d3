/*
 * Rejects unsubmit of invoices that have invoice match records pointing at payable bills. It loads
 * the "invoice_match_record" rows for all selected invoices at once, merges the non-zero apbillid
 * values of each record's match entries into one set per invoice, then turns those ids into bill
 * numbers with a single query on "ap_finapbill". Each invoice whose set is not empty gets one
 * error listing those bill numbers joined by commas.
 */
package kd.fi.ap.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 撤销提交校验：
 * 1.发票存在已匹配生成的应付单，不可撤销
 */
public class InvoiceUnsubmitValidator4Match extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Long[] invoiceBillPks = Stream.of(dataEntities).map(inv -> (Long) inv.getBillPkId()).toArray(Long[]::new);
        // Maps each pk to its entity so an error found by pk can be attached to the right entity.
        Map<Long, ExtendedDataEntity> billMap = Stream.of(dataEntities)
                .collect(Collectors.toMap(inv -> (Long) inv.getBillPkId(), bill -> bill));
        if (ArrayUtils.isNotEmpty(invoiceBillPks)) {
            QFilter qFilter = new QFilter("invoicebill", "in", invoiceBillPks);
            DynamicObject[] matchRecords = BusinessDataServiceHelper.load("invoice_match_record", "invoicebill,matchentry.apbillid", qFilter.toArray());
            if (matchRecords.length > 0) {
                Map<Long, HashSet<Long>> relationMap = new HashMap<>(64);
                for (DynamicObject matchRecord : matchRecords) {
                    Set<Long> apBillPks = matchRecord.getDynamicObjectCollection("matchentry").stream()
                            .map(entry -> entry.getLong("apbillid")).collect(Collectors.toSet());
                    // An apbillid of 0 is treated as empty and removed; an invoice whose records
                    // hold only 0 ends with an empty set and is skipped below.
                    apBillPks.remove(0L);
                    Long invoicePk = matchRecord.getLong("invoicebill");
                    // One invoice can have several match records, so their sets are merged under
                    // the same invoice pk.
                    HashSet<Long> orDefault = relationMap.getOrDefault(invoicePk,new HashSet<>(0));
                    orDefault.addAll(apBillPks);
                    relationMap.put(invoicePk,orDefault);
                }
                DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill","id,billno",
                        new QFilter("id", "in", relationMap.values().stream().flatMap(Collection::stream).distinct().toArray()).toArray());
                Map<Long, String> apBillMap = apBills.stream().collect(Collectors.toMap(bill -> bill.getLong("id"),bill -> bill.getString("billno")));
                for (Map.Entry<Long, HashSet<Long>> keyVal : relationMap.entrySet()) {
                    HashSet<Long> apBillPks = keyVal.getValue();
                    if (apBillPks.isEmpty()) {
                        continue;
                    }
                    ExtendedDataEntity extendedDataEntity = billMap.get(keyVal.getKey());
                    // Bill numbers follow HashSet order, so their order in the message is not
                    // fixed.
                    String apBillNos = apBillPks.stream().map(apBillMap::get).collect(Collectors.joining(","));
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("\u5df2\u5b58\u5728\u6536\u7968\u5339\u914d\u751f\u6210\u7684\u5e94\u4ed8\u5355\uff08%s\uff09\u3002", "InvoiceUnsubmitValidator4Match_0",
                            "fi-ap-opplugin", new Object[]{}), apBillNos));
                }
            }
        }
    }

}
