/*
 * Assigns a batch of payable invoices to financial payable bills once the operation's transaction
 * ends. The bill ids come as a JSON list in the operate option "finpks". Each bill, in load order,
 * consumes each invoice's unrelated amount in array order. deductInvoice drains invoice entry
 * lines and adds what it took to the shared usedAmt field, and deductFinBill then spreads that
 * total over the bill's detail lines. Every consumption is recorded as a finentry row on the
 * invoice, which updateFinBillInvEntry mirrors into the bill's invoice entry. Relations are then
 * saved and both invoices and bills are persisted.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.mservice.helper.UpdateTermsdateHelper;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.validator.AssginInvoiceValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OrmFacade;

public class InvoiceAssignOp extends ArapBaseOp {
    /**
     * Running total taken from invoices for the bill currently being processed; deductAmt resets
     * it to zero per bill and deductInvoice adds to it, so it is only meaningful inside that
     * per-bill loop.
     */
    private BigDecimal usedAmt;
    private OrmFacade ormFacade = new OrmFacade();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields listed here are loaded onto the data entities; any field the later steps read or
        // write on an invoice must be included, or it is not available in endOperationTransaction.
        List<String> lst = e.getFieldKeys();
        lst.add("isreffin");
        lst.add("finentry.finid");
        lst.add("finentry.seq");
        lst.add("finentry.f_usedamt");
        lst.add("entry.e_unrelatedamt");
        lst.add("entry.e_relatedamt");
        lst.add("entry.e_pricetaxtotal");
        lst.add("entry.taxrate");
        lst.add("finentry.seq");
        lst.add("unrelatedamt");
        lst.add("issuedate");
        lst.add("receivedate");
        lst.add("invoicetype");
        lst.add("invoicetypef7");
        lst.add("istaxdeduction");
        lst.add("synstatus");
        lst.add("changesynstatustime");
        lst.add("serialno");// 发票唯一标识
        lst.add("invoicecode");
        lst.add("invoiceno");
        lst.add("pricetaxtotal");
        lst.add("tax");
        lst.add("billno");
        lst.add("asstactname");
        lst.add("buyername");
        lst.add("currency");
        lst.add("remark");
        lst.add("billstatus");
        lst.add("ismatched");
        lst.add("invoicestatus");
        lst.add("org");
        lst.add("asstacttype");
        lst.add("receivablessupp");
        lst.add("businesssource");
        lst.add("isprepayinv");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AssginInvoiceValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        String jsonPks = this.ormFacade.getVariableValue(this.operateOption, "finpks");
        // The option value is expected to be a JSON array of bill ids; it is used directly as the
        // "in" filter values for loading the bills.
        List<Long> finPks = (List) JSONObject.parseObject(jsonPks, List.class);
        // Includes the inventry fields that updateFinBillInvEntry fills and the detailentry
        // amounts that deductFinBill changes, since only selected fields are loaded.
        String selector = "haspaperticket,uninvoicedamt,detailentry.e_pricetaxtotal, detailentry.e_invoicedamt, detailentry.e_uninvoicedamt,paycond,termsdate,currency,pricetaxtotal,planentity,planduedate,duedate,istaxdeduction,org,billstatus,inventry.invid,inventry.i_billno,inventry.i_invoicetype,inventry.i_invoicetypef7,inventry.i_invoicecode,inventry.i_invoiceno,inventry.i_invoicedate,inventry.i_pricetaxtotal,inventry.i_taxrate,inventry.i_tax,inventry.i_srctype,inventry.i_amount,inventry.i_asstactname,inventry.i_buyername,inventry.i_istaxdeduction,inventry.i_remark,inventry.i_canuseamt,inventry.i_usedamt,inventry.i_serialno,inventry.i_issupplement,inventry.seq,i_currency,isprepayinv";
        DynamicObject[] finapbills = this.ormFacade.load("ap_finapbill", selector, new QFilter[]{new QFilter("id", "in", finPks.toArray())});
        // Order matters: the tax-deduction flag is synced first, deductAmt then changes amounts
        // and appends finentry rows, and updateFinBillInvEntry reads those new rows, so it must
        // run after deductAmt.
        this.updateBillFieldValue(entities, finapbills);
        List<DynamicObject> invList = this.deductAmt(entities, finapbills);
        this.updateFinBillInvEntry(invList, finapbills);
        // For each changed invoice, links it to every finid in its finentry, including rows loaded
        // with the invoice, so the target list can repeat an id.
        Iterator invIterator = invList.iterator();

        while (invIterator.hasNext()) {
            DynamicObject invbill = (DynamicObject) invIterator.next();
            List<Long> trgPks = new ArrayList();
            DynamicObjectCollection invEntrys = invbill.getDynamicObjectCollection("finentry");
            Iterator finEntryIterator = invEntrys.iterator();

            while (finEntryIterator.hasNext()) {
                DynamicObject invEntry = (DynamicObject) finEntryIterator.next();
                trgPks.add(invEntry.getLong("finid"));
            }

            BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", "ap_finapbill");
            billRelationBuilder.saveRelation(invbill.getLong("id"), trgPks);
        }

        // Both sides are saved only after all in-memory changes are complete.
        this.ormFacade.save(Arrays.stream(entities).collect(Collectors.toList()));
        this.ormFacade.save(Arrays.stream(finapbills).collect(Collectors.toList()));
    }

    /**
     * Takes istaxdeduction from the first loaded bill only and copies it to every invoice,
     * collecting those whose flag changed; e.g. bill true, invoice false gives invoice true and it
     * is collected. Every invoice with a non-empty serialno is marked waitsynchro with the current
     * time, whether or not its flag changed. With no bills loaded nothing is touched.
     */
    private void updateBillFieldValue(DynamicObject[] invoices, DynamicObject[] finApBills) {
        if (!EmptyUtils.isEmpty(finApBills)) {
            List<DynamicObject> taxDeductionChangedInvoices = new ArrayList(64);
            DynamicObject[] invoiceArray = invoices;
            int invoiceCount = invoices.length;

            for (int index = 0; index < invoiceCount; ++index) {
                DynamicObject invoice = invoiceArray[index];
                boolean oldTaxDeduction = invoice.getBoolean("istaxdeduction");
                boolean isTaxDeduction = finApBills[0].getBoolean("istaxdeduction");
                if (oldTaxDeduction != isTaxDeduction) {
                    invoice.set("istaxdeduction", isTaxDeduction);
                    taxDeductionChangedInvoices.add(invoice);
                }

                String serialNo = invoice.getString("serialno");
                if (EmptyUtils.isNotEmpty(serialNo)) {
                    invoice.set("synstatus", "waitsynchro");
                    invoice.set("changesynstatustime", new Date());
                }
            }

            if (!taxDeductionChangedInvoices.isEmpty()) {
                // Sets the cache flag before the change is registered through updateTaxDeduction.
                ConfigCache.put("finBillUpdateTaxDeduction", "finBillUpdateTaxDeduction", "true");
                this.updateTaxDeduction(taxDeductionChangedInvoices.toArray(new DynamicObject[0]));
            }

        }
    }

    /**
     * For every bill and invoice pair, sums the invoice's f_usedamt per finid and, when the sum
     * for this bill is nonzero, appends one inventry row built from the invoice header. New seq
     * values continue from the bill's existing row count plus one. Example: pricetaxtotal 100,
     * unrelated amount already cut from 100 to 40 by deductAmt, finentry sum for this bill 60
     * gives i_canuseamt 40+60=100, i_usedamt 60 and i_amount 100 minus tax.
     */
    private void updateFinBillInvEntry(List<DynamicObject> invList, DynamicObject[] finApBills) {
        if (!EmptyUtils.isEmpty(invList) && !EmptyUtils.isEmpty(finApBills)) {
            Map<Long, BigDecimal> finEntryMap = new HashMap();
            DynamicObject[] finApBillArray = finApBills;
            int finApBillCount = finApBills.length;

            for (int index = 0; index < finApBillCount; ++index) {
                DynamicObject finApBill = finApBillArray[index];
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                int i = invEntry.size() + 1;
                Iterator invoiceIterator = invList.iterator();

                while (invoiceIterator.hasNext()) {
                    DynamicObject invoice = (DynamicObject) invoiceIterator.next();
                    DynamicObjectCollection finEntry = invoice.getDynamicObjectCollection("finentry");
                    // Cleared per invoice so one invoice's sums never carry into the next.
                    finEntryMap.clear();
                    Iterator finRowIterator = finEntry.iterator();

                    while (finRowIterator.hasNext()) {
                        DynamicObject finRow = (DynamicObject) finRowIterator.next();
                        Long finId = finRow.getLong("finid");
                        BigDecimal fUsedAmt = finEntryMap.get(finId);
                        if (fUsedAmt != null) {
                            fUsedAmt = fUsedAmt.add(finRow.getBigDecimal("f_usedamt"));
                        } else {
                            fUsedAmt = finRow.getBigDecimal("f_usedamt");
                        }

                        finEntryMap.put(finRow.getLong("finid"), fUsedAmt);
                    }

                    BigDecimal useAmt = finEntryMap.get(finApBill.getLong("id"));
                    if (useAmt != null && useAmt.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal priceTaxTotal = invoice.getBigDecimal("pricetaxtotal");
                        // The unrelated amount is already reduced at this point, so the amount
                        // used by this bill is added back to give what was available before it.
                        BigDecimal canUseAmt = invoice.getBigDecimal("unrelatedamt").add(finEntryMap.get(finApBill.getLong("id")));
                        BigDecimal tax = invoice.getBigDecimal("tax");
                        BigDecimal amount = priceTaxTotal.subtract(tax);
                        DynamicObject invEntryRow = invEntry.addNew();
                        invEntryRow.set("seq", i);
                        invEntryRow.set("i_invoicetype", invoice.getString("invoicetype"));
                        invEntryRow.set("i_invoicetypef7", invoice.get("invoicetypef7"));
                        //若发票不是电子发票，则设置必录纸质票据
                        if("0".equals(invoice.getString("invoicetypef7.is_ele_invoice"))){
                            finApBill.set("haspaperticket",Boolean.TRUE);
                        }
                        invEntryRow.set("i_invoicecode", invoice.getString("invoicecode"));
                        invEntryRow.set("i_invoiceno", invoice.getString("invoiceno"));
                        invEntryRow.set("i_invoicedate", invoice.getDate("issuedate"));
                        invEntryRow.set("i_pricetaxtotal", priceTaxTotal);
                        invEntryRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
                        invEntryRow.set("i_tax", tax);
                        invEntryRow.set("i_amount", amount);
                        invEntryRow.set("i_asstactname", invoice.getString("asstactname"));
                        invEntryRow.set("i_buyername", invoice.getString("buyername"));
                        invEntryRow.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
                        invEntryRow.set("i_remark", invoice.getString("remark"));
                        invEntryRow.set("i_canuseamt", canUseAmt);
                        invEntryRow.set("i_usedamt", finEntryMap.get(finApBill.getLong("id")));
                        invEntryRow.set("i_srctype", InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue());
                        invEntryRow.set("i_billno", invoice.getString("billno"));
                        // Marked as a supplement ("1") only when the invoice's billstatus is "C".
                        invEntryRow.set("i_issupplement", "C".equals(invoice.getString("billstatus")) ? "1" : "0");
                        invEntryRow.set("invid", invoice.getLong("id"));
                        invEntryRow.set("i_serialno", invoice.getString("serialno"));
                        invEntryRow.set("i_currency", invoice.getDynamicObject("currency"));
                        // True only when the invoice's businesssource is "ap_payapply".
                        invEntryRow.set("isprepayinv", "ap_payapply".equals(invoice.getString("businesssource")));
                        ++i;
                    }
                }
            }

        }
    }

    /**
     * Bills form the outer loop, so an earlier bill consumes invoice amounts first and later bills
     * see only what remains. When a pair changes the invoice's unrelated amount, the new value is
     * stored and a finentry row records finid and the amount taken; each invoice enters the
     * returned list once, tracked by idSet. The seq counter restarts at 1 per bill and counts only
     * invoices that bill touched.
     */
    private List<DynamicObject> deductAmt(DynamicObject[] invoices, DynamicObject[] finbills) {
        Set<Long> idSet = new HashSet();
        List<DynamicObject> invList = new ArrayList();
        List<DynamicObject> finList = new ArrayList();
        DynamicObject[] finbillArray = finbills;
        int finbillCount = finbills.length;

        for (int finIndex = 0; finIndex < finbillCount; ++finIndex) {
            DynamicObject finbill = finbillArray[finIndex];
            int i = 1;
            this.usedAmt = BigDecimal.ZERO;
            DynamicObject[] invoiceArray = invoices;
            int invoiceCount = invoices.length;

            for (int invIndex = 0; invIndex < invoiceCount; ++invIndex) {
                DynamicObject invoice = invoiceArray[invIndex];
                BigDecimal unrelateAmt = invoice.getBigDecimal("unrelatedamt");
                BigDecimal surplusUnrelateAmt = this.deductInvoice(finbill, invoice);
                // An unchanged amount means this bill took nothing from the invoice, so no
                // finentry row is added.
                if (unrelateAmt.compareTo(surplusUnrelateAmt) != 0) {
                    invoice.set("unrelatedamt", surplusUnrelateAmt);
                    DynamicObjectCollection invEntrys = invoice.getDynamicObjectCollection("finentry");
                    DynamicObject invEntry = new DynamicObject(invEntrys.getDynamicObjectType());
                    invEntry.set("finid", finbill.getPkValue());
                    invEntry.set("f_usedamt", unrelateAmt.subtract(surplusUnrelateAmt));
                    invEntry.set("seq", i++);
                    invEntrys.add(invEntry);
                    if (!idSet.contains(invoice.getLong("id"))) {
                        invList.add(invoice);
                        idSet.add(invoice.getLong("id"));
                    }
                }
            }

            // Only bills that actually consumed something get their detail lines reduced and are
            // passed on for terms-date handling.
            if (this.usedAmt.compareTo(BigDecimal.ZERO) != 0) {
                this.deductFinBill(this.usedAmt, finbill);
                finList.add(finbill);
            }
        }

        // Expects at least one invoice to have been consumed, since get(0) throws on an empty
        // list; the first changed invoice in processing order is passed.
        UpdateTermsdateHelper.assignFinapBills(finList, invList.get(0));
        return invList;
    }

    private BigDecimal deductInvoice(DynamicObject finbill, DynamicObject invbill) {
        BigDecimal deductAmt = finbill.getBigDecimal("uninvoicedamt");
        BigDecimal unrelatedAmt = BigDecimal.ZERO;
        Iterator entryIterator = invbill.getDynamicObjectCollection("entry").iterator();

        while (entryIterator.hasNext()) {
            DynamicObject entry = (DynamicObject) entryIterator.next();
            BigDecimal applyAmt = entry.getBigDecimal("e_unrelatedamt");
            // Compared by absolute value so negative amounts follow the same path; once deductAmt
            // reaches zero every later line takes this branch and subtracts zero.
            if (applyAmt.abs().compareTo(deductAmt.abs()) >= 0) {
                entry.set("e_unrelatedamt", applyAmt.subtract(deductAmt));
                entry.set("e_relatedamt", entry.getBigDecimal("e_pricetaxtotal").subtract(entry.getBigDecimal("e_unrelatedamt")));
                this.usedAmt = this.usedAmt.add(deductAmt);
                deductAmt = BigDecimal.ZERO;
            } else if (applyAmt.abs().compareTo(deductAmt.abs()) < 0) {
                // A line smaller than the remainder is emptied completely and the rest carries on
                // to the next line.
                entry.set("e_unrelatedamt", applyAmt.subtract(applyAmt));
                entry.set("e_relatedamt", entry.getBigDecimal("e_pricetaxtotal").subtract(entry.getBigDecimal("e_unrelatedamt")));
                deductAmt = deductAmt.subtract(applyAmt);
                this.usedAmt = this.usedAmt.add(applyAmt);
            }

            unrelatedAmt = unrelatedAmt.add(entry.getBigDecimal("e_unrelatedamt"));
        }

        finbill.set("uninvoicedamt", deductAmt);
        return unrelatedAmt;
    }

    /**
     * Opposite-sign rows are fully invoiced first and their uninvoiced amount is added to the
     * amount to spread. Example: usedAmt 100 with rows +150 and -20 makes the -20 row fully
     * invoiced and decompAmt 120. The +150 row then drops to 30 uninvoiced.
     */
    private void deductFinBill(BigDecimal usedAmt, DynamicObject finbill) {
        BigDecimal decompAmt = usedAmt;
        DynamicObjectCollection entry = finbill.getDynamicObjectCollection("detailentry");
        Iterator rowIterator = entry.iterator();

        // 先将与核销金额方向相反的行全部开票，再按剩余金额依次扣减其余行
        while (true) {
            DynamicObject row;
            BigDecimal priceTaxTotal;
            BigDecimal uninvoicedAmt;
            do {
                // After the first pass ends, a second pass over a fresh iterator spreads decompAmt
                // over rows that are not of opposite sign, then the method returns.
                if (!rowIterator.hasNext()) {
                    Iterator detailIterator = finbill.getDynamicObjectCollection("detailentry").iterator();

                    while (detailIterator.hasNext()) {
                        DynamicObject detail = (DynamicObject) detailIterator.next();
                        BigDecimal applyAmt = detail.getBigDecimal("e_uninvoicedamt");
                        BigDecimal rowPriceTaxTotal = detail.getBigDecimal("e_pricetaxtotal");
                        if (!this.isNegativeRow(decompAmt, rowPriceTaxTotal)) {
                            if (applyAmt.abs().compareTo(decompAmt.abs()) >= 0) {
                                detail.set("e_uninvoicedamt", applyAmt.subtract(decompAmt));
                                detail.set("e_invoicedamt", detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_uninvoicedamt")));
                                // This row absorbs the whole remainder, so the loop ends and the
                                // method returns.
                                break;
                            }

                            if (applyAmt.abs().compareTo(decompAmt.abs()) < 0) {
                                detail.set("e_uninvoicedamt", applyAmt.subtract(applyAmt));
                                detail.set("e_invoicedamt", detail.getBigDecimal("e_pricetaxtotal").subtract(detail.getBigDecimal("e_uninvoicedamt")));
                                decompAmt = decompAmt.subtract(applyAmt);
                            }
                        }
                    }

                    return;
                }

                row = (DynamicObject) rowIterator.next();
                priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
                uninvoicedAmt = row.getBigDecimal("e_uninvoicedamt");
            } while (uninvoicedAmt.compareTo(BigDecimal.ZERO) == 0);

            if (this.isNegativeRow(decompAmt, priceTaxTotal)) {
                row.set("e_uninvoicedamt", BigDecimal.ZERO);
                row.set("e_invoicedamt", priceTaxTotal);
                // Adding the negated uninvoiced amount enlarges the remainder, e.g. 100 plus the
                // negation of -20 gives 120.
                decompAmt = decompAmt.add(uninvoicedAmt.negate());
            }
        }
    }

    /**
     * True only when the two signs are strictly opposite; a zero on either side gives false, e.g.
     * (100, -20) true, (100, 0) false.
     */
    private boolean isNegativeRow(BigDecimal deductAmt, BigDecimal priceTaxTotal) {
        return deductAmt.compareTo(BigDecimal.ZERO) > 0 && priceTaxTotal.compareTo(BigDecimal.ZERO) < 0 || deductAmt.compareTo(BigDecimal.ZERO) < 0 && priceTaxTotal.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Only invoices with a non-empty serialno are sent. Their ids and "invoiceno_invoicecode" keys
     * are kept in matching order and passed with a freshly generated global id as uniquekey to the
     * registered "ApUpdateTaxDeductionECService" call. If none qualify, nothing is registered.
     */
    private void updateTaxDeduction(DynamicObject[] invoices) {
        if (!ObjectUtils.isEmpty(invoices)) {
            List<Object> invoiceIds = new ArrayList(64);
            List<Object> invNoAndCodes = new ArrayList(64);
            DynamicObject[] invoiceArray = invoices;
            int invoiceCount = invoices.length;

            for (int index = 0; index < invoiceCount; ++index) {
                DynamicObject invoice = invoiceArray[index];
                if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                    invoiceIds.add(invoice.getPkValue());
                    invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
                }
            }

            if (!ObjectUtils.isEmpty(invoiceIds)) {
                CommonParam param = new CommonParam();
                param.put("invoiceIds", invoiceIds);
                param.put("uniquekey", DB.genGlobalLongId());
                param.put("invNoAndCodes", invNoAndCodes);
                param.put("operate", "invoiceassign");
                ECServiceHelper.beginAndRegisterWithBusInfo("ap_updatetaxdeduction", null, "fi", "ap", "ApUpdateTaxDeductionECService", param, "", invoiceIds);
            }

        }
    }
}
