/*
 * Undoes the assignment of financial payable bills to received invoices. The validator rejects
 * invoices that have no assigned payables in finentry. Inside the transaction, each invoice's
 * finentry amounts are totalled per payable bill, and the invoice's unrelated amounts are
 * restored. The matching invoice rows are removed from the loaded payable bills, and their
 * paper-ticket flag and uninvoiced amounts are rebuilt. The helper then adjusts payment terms,
 * both sides are saved, and the source/target links between each invoice and payable are deleted.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.mservice.helper.UpdateTermsdateHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OrmFacade;

/**
 * 收票单反指定插件
 */
public class InvoiceAntiAssignOp extends ArapBaseOp {

    /**
     * Used both to load the affected payable bills and to save them and the invoices.
     */
    private OrmFacade ormFacade = new OrmFacade();    //常用数据库操作facade

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                // Only an empty finentry is rejected. Invoices with at least one assigned payable
                // row pass.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    DynamicObjectCollection finentry = info.getDynamicObjectCollection("finentry");
                    if (finentry.isEmpty()) {
                        // The two messages depend on whether the whole price-tax total is still
                        // unrelated. The second message adds that any remaining release must be
                        // done from the downstream payable bill.
                        if (info.getBigDecimal("unrelatedamt").compareTo(info.getBigDecimal("pricetaxtotal")) == 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("没有指定应付，无需取消指定。", "InvoiceAntiAssignOp_0", "fi-ap-opplugin", new Object[0]));
                        } else {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("没有指定应付，无需取消指定。若需释放应付，请下查到财务应付单进行处理。", "InvoiceAntiAssignOp_1", "fi-ap-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These are the invoice header, entry and finentry fields that endOperationTransaction and
        // deductInvAmt read or write.
        List<String> lst = e.getFieldKeys();
        lst.add("unrelatedamt");
        lst.add("pricetaxtotal");
        lst.add("entry.e_relatedamt");
        lst.add("entry.e_unrelatedamt");
        lst.add("entry.e_pricetaxtotal");
        lst.add("finentry.finid");
        lst.add("finentry.f_usedamt");
        lst.add("synstatus");
        lst.add("changesynstatustime");
        lst.add("serialno");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        List<DynamicObject> invocieList = new ArrayList<>(entities.length);
        for (DynamicObject invoice : entities) {
            //有流水号的发票：流转状态置为待同步
            String serialNo = invoice.getString("serialno");
            // Only invoices with a serial number are flagged for resync, with a timestamp. All
            // invoices still go into the list saved later.
            if (EmptyUtils.isNotEmpty(serialNo)) {
                invoice.set("synstatus", "waitsynchro");
                invoice.set("changesynstatustime", new Date());
            }

            invocieList.add(invoice);
        }

        List<Long> finPks = new ArrayList<>(entities.length);
        //key: 财务应付单id, value：指定（关联）的金额
        Map<Long, BigDecimal> finMap = new HashMap<>();
        List<Map<String, Object>> paramList = new ArrayList<>(entities.length);

        for (DynamicObject entity : entities) {
            BigDecimal relatedamt = BigDecimal.ZERO;
            DynamicObjectCollection finEntrys = entity.getDynamicObjectCollection("finentry");
            for (DynamicObject finEntry : finEntrys) {
                long finPk = finEntry.getLong("finid");
                finPks.add(finPk);
                BigDecimal usedAmt = finMap.get(finPk);
                if (!ObjectUtils.isEmpty(usedAmt))
                    finMap.put(finPk, usedAmt.add(finEntry.getBigDecimal("f_usedamt")));
                else
                    finMap.put(finPk, finEntry.getBigDecimal("f_usedamt"));

                relatedamt = relatedamt.add(finEntry.getBigDecimal("f_usedamt"));

                // One source/target pair is recorded per finentry row, for the relation deletion
                // at the end.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("srcBillId", entity.getLong("id"));
                paramMap.put("tarBillId", finPk);
                paramList.add(paramMap);
            }
            // Clearing happens only after the amounts are summed. The cleared collection is what
            // marks the invoice as no longer assigned once it is saved.
            finEntrys.clear();
            //已关联金额回加到收票单的未关联金额
            entity.set("unrelatedamt", entity.getBigDecimal("unrelatedamt").add(relatedamt));

            // The same total that went back into the header is spread over the invoice entries.
            this.deductInvAmt(entity, relatedamt);
        }

        DynamicObject[] finapbills = this.ormFacade.load("ap_finapbill", "haspaperticket,uninvoicedamt, detailentry.e_pricetaxtotal, detailentry.e_invoicedamt, " +
                "detailentry.e_uninvoicedamt,paycond,termsdate,currency,pricetaxtotal,planentity,planduedate,duedate,bizdate,inventry.i_srctype,inventry.invid,inventry.i_invoicetypef7", new QFilter[]{new QFilter("id", "in", finPks.toArray())});

        List<DynamicObject> finApBillList = new ArrayList<>(finapbills.length);
        // 解除指定时根据指定来源单据字段判断
        Set<Long> allInvoiceId = paramList.stream().map(param -> (Long) param.get("srcBillId")).collect(Collectors.toSet());
        for (DynamicObject finapBill : finapbills) {
            finApBillList.add(finapBill);
            // 去除指定应付单，更新是否有纸质发票
            DynamicObjectCollection invEntry = finapBill.getDynamicObjectCollection("inventry");
            // Iterating backwards keeps the indexes valid while rows are removed.
            for (int i = invEntry.size() - 1; i >= 0; i--) {
                DynamicObject invEntryRow = invEntry.get(i);
                String invSrcType = invEntryRow.getString("i_srctype");
                if (allInvoiceId.contains(invEntryRow.getLong("invid")) && (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(invSrcType) || InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invSrcType))){
                    invEntry.remove(i);
                }
            }
            // Paper status is true only if a remaining invoice row has an invoice type whose
            // is_ele_invoice is "0". With no rows left it is false.
            if (invEntry!=null && invEntry.size()>0) {
                Set<DynamicObject> hasPaperSet = invEntry.stream().filter(t -> "0".equals(t.getString("i_invoicetypef7.is_ele_invoice"))).collect(Collectors.toSet());
                if (hasPaperSet.size() > 0) {
                    finapBill.set("haspaperticket", true);
                } else {
                    finapBill.set("haspaperticket", false);
                }
            } else {
                finapBill.set("haspaperticket", false);
            }
        }

        // Amounts are restored before the terms-date helper runs, and saving comes after the
        // helper, so its changes to these objects are persisted.
        this.deductAmt(finMap, finapbills);
        UpdateTermsdateHelper.antiAssign(invocieList, finApBillList);
        this.ormFacade.save(finApBillList);
        this.ormFacade.save(invocieList);

        // Each recorded invoice/payable pair has its link removed after both sides are saved.
        for (int i = 0; i < paramList.size(); i++) {
            Map<String, Object> paramMap = paramList.get(i);
            Long srcBillId = (Long) paramMap.get("srcBillId");
            Long tarBillId = (Long) paramMap.get("tarBillId");
            BOTPHelper.deleteRelation("ap_finapbill", tarBillId, srcBillId);
        }
    }

    /**
     * 收票单分录【核算】剩余金额扣减处理
     */
    private void deductInvAmt(DynamicObject entity, BigDecimal relatedamt) {
        // Spreads the released amount across entries in order. Entries that cannot absorb it all
        // become fully unrelated, and the first entry that can absorb the rest stops the loop.
        // Example: release 150, entry A related 100 of total 100, entry B related 80 of total 80.
        // A becomes unrelated 100, related 0, and the remainder is 50. B becomes unrelated 50,
        // related 80-50=30, and the loop stops.
        for (DynamicObject entry : entity.getDynamicObjectCollection("entry")) {
            BigDecimal e_unrelatedamt = entry.getBigDecimal("e_unrelatedamt");
            BigDecimal e_relatedamt = entry.getBigDecimal("e_relatedamt");
            BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");

            if (e_relatedamt.abs().compareTo(relatedamt.abs()) >= 0) {
                entry.set("e_unrelatedamt", e_unrelatedamt.add(relatedamt));
                entry.set("e_relatedamt", e_pricetaxtotal.subtract(entry.getBigDecimal("e_unrelatedamt")));
                break;
            } else {
                entry.set("e_unrelatedamt", e_pricetaxtotal);
                entry.set("e_relatedamt", e_pricetaxtotal.subtract(entry.getBigDecimal("e_unrelatedamt")));

                relatedamt = relatedamt.subtract(e_relatedamt);
            }
        }

    }

    /**
     * 扣减财务应付单明细的已开票金额
     */
    private void deductAmt(Map<Long, BigDecimal> finMap, DynamicObject[] finapbills) {

        for (DynamicObject finbill : finapbills) {
            // This is the per-payable sum built from finentry. Released amounts are added back to
            // uninvoicedamt.
            BigDecimal decompAmt = finMap.get(finbill.getPkValue());
            BigDecimal uninvoicedAmt = finbill.getBigDecimal("uninvoicedamt").add(decompAmt);
            finbill.set("uninvoicedamt", uninvoicedAmt);
            DynamicObjectCollection entry = finbill.getDynamicObjectCollection("detailentry");
            // Full release means the bill's uninvoiced amount now equals its price-tax total
            // again.
            boolean isFullAmt = finbill.getBigDecimal("pricetaxtotal").compareTo(uninvoicedAmt) == 0;
            // 发票明细行是红票，全额解除指定时改发票明细行发票全额
            for(DynamicObject row : entry){
                BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
                if(isFullAmt && isNegativeRow(decompAmt, priceTaxTotal)){
                    row.set("e_invoicedamt", BigDecimal.ZERO);
                    row.set("e_uninvoicedamt", priceTaxTotal);
                    decompAmt = decompAmt.add(priceTaxTotal.negate());
                }
            }

            // Rows are reduced from the last one backwards, skipping rows of opposite sign.
            // Example: decompAmt 120. The last row has invoiced 50 of total 50, so it drops to 0
            // and 70 remains. The row before has invoiced 90 of total 100, so it becomes invoiced
            // 20 and uninvoiced 80, and the loop stops.
            for (int i = entry.size() - 1; i >= 0; i--) {
                DynamicObject row = (DynamicObject) entry.get(i);
                BigDecimal e_invoicedamt = row.getBigDecimal("e_invoicedamt");
                BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
                // 跳过与解除金额正负相反的行
                if(isNegativeRow(decompAmt, e_pricetaxtotal)){
                    continue;
                }
                if (e_invoicedamt.abs().compareTo(decompAmt.abs()) >= 0) {
                    row.set("e_invoicedamt", e_invoicedamt.subtract(decompAmt));
                    row.set("e_uninvoicedamt", e_pricetaxtotal.subtract(row.getBigDecimal("e_invoicedamt")));
                    break;
                }else{
                    row.set("e_invoicedamt", e_invoicedamt.subtract(e_invoicedamt));
                    row.set("e_uninvoicedamt", e_pricetaxtotal.subtract(row.getBigDecimal("e_invoicedamt")));
                    decompAmt = decompAmt.subtract(e_invoicedamt);
                }


            }
        }
    }

    /**
     * 判断解除指定金额与发票明细行金额是否需要正负抵消
     * @param deductAmt 解除指定金额
     * @param priceTaxTotal 发票明细行价税合计
     * @return boolean
     */
    private boolean isNegativeRow(BigDecimal deductAmt, BigDecimal priceTaxTotal ){
        // The result is true only when the two values are strictly of opposite sign. A zero on
        // either side gives false, so that row is not skipped.
        return (deductAmt.compareTo(BigDecimal.ZERO) > 0 && priceTaxTotal.compareTo(BigDecimal.ZERO) < 0) ||
                (deductAmt.compareTo(BigDecimal.ZERO) < 0 && priceTaxTotal.compareTo(BigDecimal.ZERO) > 0);
    }


}
