/*
 * Reverses invoice assignment when payable bills are unaudited. It reloads the bills, gives back
 * the amounts they used on assigned, matched or collected invoices, and writes those amounts to
 * both the bills and the invoices. It then unaudits collected invoices that no other active bill
 * still uses, deletes the invoices of written-off bills and removes stored document relations.
 * endOperationTransaction sets the order: gather invoice ids, load invoices, take the relation
 * list, release amounts, save, unaudit, delete, and finally delete each relation pair.
 * onPreparePropertys and getLatestDynamicObject both use the list from getPreparePropertys, so
 * in-memory and reloaded bills carry the same fields.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.FinApBillAnti4AssignValidator;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * @Description 分配发票 反审核插件
 */
public class FinApBillAnti4AssignOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinApBillAnti4AssignValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Written-off bills are not reloaded and keep their in-memory objects, so these fields
        // must be requested here for later steps to read them.
        e.getFieldKeys().addAll(getPreparePropertys());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The batch is replaced by the set from getLatestDynamicObject. Bills with no invoice rows
        // and no difference amounts are dropped, and the rest follow that method's order, not the
        // order of the incoming entities.
        DynamicObject[] dataEntities = getLatestDynamicObject(e.getDataEntities());
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // allInvoiceIds holds distinct ids only from rows with an assignment, matching or
        // collected source type. writeOffInvList takes every invoice id of a written-off bill,
        // whatever its source type.
        Set<Long> allInvoiceIds = new HashSet<>(64);
        List<Long> writeOffInvList = new ArrayList<>(64);
        Set<String> invoiceSrcTypeEnums = InvoiceHelper.getCollectInvoiceSrcTypeEnums(true);
        for (DynamicObject finBill : dataEntities) {
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                String iSrcType = invRow.getString("i_srctype");
                if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                        || InvoiceSrcTypeEnum.INVOICEMATCH.getValue().equals(iSrcType)
                        || invoiceSrcTypeEnums.contains(iSrcType)) {
                    allInvoiceIds.add(invId);
                }
            }
            if (finBill.getBoolean("iswrittenoff")) {
                writeOffInvList.addAll(invEntry.stream().map(row -> row.getLong("invid")).collect(Collectors.toList()));
            }
        }
        QFilter qfilter = new QFilter("id", "in", allInvoiceIds);
        // These invoice objects are changed in memory by antiAssignInvoice and saved further down,
        // so they need the amount and sync-status fields listed here.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,unrelatedamt,e_pricetaxtotal,e_unrelatedamt,e_relatedamt,serialno,synstatus,changesynstatustime", new QFilter[]{qfilter});
        // 仅保留实际存在的发票id
        if (allInvoiceIds.size() != invoices.length) {
            // The count check is the only test. For example, if ids {1, 2, 3} were collected but
            // only invoices 1 and 3 load, the set becomes {1, 3}, so unAuditInvoices ignores rows
            // that point at invoice 2.
            allInvoiceIds = Arrays.stream(invoices).map(inv -> inv.getLong("id")).collect(Collectors.toSet());
        }
        // These are the same three groups of source types used to pick rows above, so relations
        // are taken only for invoice rows this plugin releases.
        List<String> needDeleteSrcTypes = new ArrayList<>(16);
        // 分配，分摊发票
        needDeleteSrcTypes.add(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
        needDeleteSrcTypes.add(InvoiceSrcTypeEnum.INVOICEMATCH.getValue());
        needDeleteSrcTypes.addAll(invoiceSrcTypeEnums);
        // 删除分配发票转发票的关联关系
        List<Map<String, Long>> paramList = InvoiceHelper.deleteBOTPRelation(dataEntities, needDeleteSrcTypes);
        // Only in-memory objects change here; the saves on the next lines persist them, so this
        // call must come first.
        antiAssignInvoice(dataEntities, invoices, invoiceSrcTypeEnums);
        // 保存应付单与内部发票
        DynamicObject[] notWriteOffBills = Arrays.stream(dataEntities).filter(bill -> !bill.getBoolean("iswrittenoff")).toArray(DynamicObject[]::new);
        InvoiceHelper.saveFinAndWriteBack(notWriteOffBills);
        if (!ObjectUtils.isEmpty(invoices)) {
            SaveServiceHelper.save(invoices);
        }
        // 反审核专用生成的发票
        unAuditInvoices(dataEntities, allInvoiceIds, invoiceSrcTypeEnums);
        // 删除冲销的分配发票
        if (!writeOffInvList.isEmpty()) {
            // The delete runs with isStrict set to false. Its result goes through
            // OperationHelper.assertResult before the relation pairs below are removed.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ap_invoice", writeOffInvList.toArray(new Long[0]), option);
            OperationHelper.assertResult(deleteResult);
        }

        // Every map is expected to hold both srcBillId and tarBillId, because unboxing a missing
        // value to long throws a NullPointerException.
        for (Map<String, Long> paramMap : paramList) {
            long srcBillId = paramMap.get("srcBillId");
            long tarBillId = paramMap.get("tarBillId");
            // BOTPHelper.deleteRelation takes the target id before the source id, which is the
            // reverse of how the map is read.
            BOTPHelper.deleteRelation("ap_finapbill", tarBillId, srcBillId);
        }
    }

    private void antiAssignInvoice(DynamicObject[] dataEntities, DynamicObject[] invoices, Set<String> invoiceSrcTypeEnums) {
        // 存放发票已使用金额
        Map<Long, BigDecimal> invoiceUseAmtMap = new HashMap<>(32);
        for (DynamicObject finBill : dataEntities) {
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            // 当前应付单释放的发票使用金额
            BigDecimal subUsedAmt = BigDecimal.ZERO;
            for (DynamicObject invRow : invEntry) {
                String iSrcType = invRow.getString("i_srctype");
                if (InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)
                        || InvoiceSrcTypeEnum.INVOICEMATCH.getValue().equals(iSrcType)
                        || invoiceSrcTypeEnums.contains(iSrcType)) {
                    long invId = invRow.getLong("invid");
                    BigDecimal usedAmt = invRow.getBigDecimal("i_usedamt");
                    BigDecimal totalUsedAmt = invoiceUseAmtMap.getOrDefault(invId, BigDecimal.ZERO);
                    totalUsedAmt = totalUsedAmt.add(usedAmt);
                    invoiceUseAmtMap.put(invId, totalUsedAmt);


                    subUsedAmt = subUsedAmt.add(usedAmt);
                    invRow.set("i_usedamt", BigDecimal.ZERO);
                }
            }
            // A bill whose qualifying rows used nothing, or that has no qualifying rows, is
            // skipped by repairFinBill.
            if (subUsedAmt.compareTo(BigDecimal.ZERO) != 0) {
                InvoiceCollectHelper.repairFinBill(subUsedAmt, finBill);
            }
        }
        if (!ObjectUtils.isEmpty(invoices)) {
            // 对已释放内部发票做修复
            InvoiceCollectHelper.repairInvoice(invoiceUseAmtMap, invoices);
            for (DynamicObject invoice : invoices) {
                String serialNo = invoice.getString("serialno");
                // Only invoices with a serial number are marked waitsynchro and stamped with the
                // current time.
                if (!ObjectUtils.isEmpty(serialNo)) {
                    //更新发票同步状态
                    invoice.set("synstatus", "waitsynchro");
                    //更新发票状态变更时间
                    invoice.set("changesynstatustime", new Date());
                }
            }
        }

        // The rollback runs for every bill in the batch. This includes bills reloaded only for
        // their difference amounts, and it still runs when no invoices were loaded.
        InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACK);
        InvoiceAdjustDiffService diffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        diffService.executeAdjustDiff(dataEntities, invoiceAdjustParam);
    }

    /**
     * Unaudit is limited to invoices that still exist and appear on a row with a collected source
     * type. A coordinate-invoice row counts only when its invoice id was also gathered in
     * endOperationTransaction.
     */
    private void unAuditInvoices(DynamicObject[] dataEntities, Set<Long> allInvoiceIds, Set<String> invoiceSrcTypeEnums) {
        if (ObjectUtils.isEmpty(allInvoiceIds)) {
            return;
        }
        Set<Long> coordinateInvIds = new HashSet<>(64);
        Set<Long> finApBillIds = new HashSet<>(64);
        Set<Long> orgIds = new HashSet<>(64);
        Set<Long> needOperateInvIds = new HashSet<>(64);

        for (DynamicObject finBill : dataEntities) {
            finApBillIds.add(finBill.getLong("id"));
            // The organisations of the batch limit the lookup of other bills that use the same
            // coordinate invoices.
            orgIds.add(finBill.getLong("org.id"));
            DynamicObjectCollection invEntry = finBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                long invId = invRow.getLong("invid");
                if (!allInvoiceIds.contains(invId)) {
                    continue;
                }
                String iSrcType = invRow.getString("i_srctype");
                if (invoiceSrcTypeEnums.contains(iSrcType)) {
                    needOperateInvIds.add(invId);
                }
                if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(iSrcType)) {
                    coordinateInvIds.add(invId);
                }
            }
        }
        // 如果配置了暂估调差应付单，需要找出是否有其他正在使用中的发票，有则不操作反审核
        if (!coordinateInvIds.isEmpty()) {
            // The query finds payable bills in the same organisations that reference these
            // invoices as coordinate invoices.
            QFilter filter = new QFilter("inventry.invid", "in", coordinateInvIds);
            // 内部发票引用关系，调差发票
            filter.and(new QFilter("inventry.i_srctype", "=", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()));
            filter.and(new QFilter("org", "in", orgIds));
            DynamicObjectCollection coordinateApBills = QueryServiceHelper.query("ap_finapbill", "id,billstatus,inventry.invid", new QFilter[]{filter});

            for (DynamicObject coordinateApBill : coordinateApBills) {
                // A bill outside this batch with a billstatus other than "A" keeps its invoice
                // from being unaudited. For example, if invoice 9 is queued and bill 500, which is
                // not in the batch, has status "C" and references 9, then 9 is removed; with
                // status "A" it stays queued.
                if (!finApBillIds.contains(coordinateApBill.getLong("id")) && !"A".equals(coordinateApBill.getString("billstatus"))) {
                    needOperateInvIds.remove(coordinateApBill.getLong("inventry.invid"));
                }
            }
        }

        if (!needOperateInvIds.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            // Invoices are unaudited through the nocheckunaudit operation with isStrict set to
            // false. A failed result goes through OperationHelper.assertResult.
            OperationResult unAudit = OperationServiceHelper.executeOperate("nocheckunaudit", "ap_invoice", needOperateInvIds.toArray(), option);
            OperationHelper.assertResult(unAudit);
        }

    }

    /**
     * 非冲销的单据从数据库重新加载，冲销单据沿用当前数据。
     *
     * @param dataEntities
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] getLatestDynamicObject(DynamicObject[] dataEntities) {
        // There are three cases. A bill with no invoice rows is reloaded only if a detail row has
        // a nonzero tax, amount or price-tax difference; otherwise it is left out. A written-off
        // bill with invoice rows keeps its in-memory object. Any other bill is reloaded. In the
        // result, kept objects come first and reloaded bills after them.
        List<DynamicObject> latestDynamics = new ArrayList<>(64);
        List<Long> finApBillIds = new ArrayList<>(64);
        for (DynamicObject dataEntity : dataEntities) {
            // 无发票分录时，仅当明细存在差异金额才重新加载
            if (dataEntity.getDynamicObjectCollection("inventry").isEmpty()) {
                DynamicObjectCollection detailEntry = dataEntity.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : detailEntry) {
                    if (detail.getBigDecimal("e_taxdiffamt").signum() != 0
                            || detail.getBigDecimal("e_amountdiffamt").signum() != 0
                            || detail.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                        finApBillIds.add(dataEntity.getLong("id"));
                        // One nonzero difference is enough to reload the bill, so the loop stops
                        // at the first match.
                        break;
                    }
                }
            } else if (dataEntity.getBoolean("iswrittenoff")) {
                latestDynamics.add(dataEntity);
            } else {
                // 非冲销的账单都以数据库中的数据为准
                finApBillIds.add(dataEntity.getLong("id"));
            }
        }
        if (!ObjectUtils.isEmpty(finApBillIds)) {
            // The reload uses the same selector list as onPreparePropertys, joined with commas. A
            // bill whose id no longer matches in the database is simply missing from the result.
            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", getPreparePropertys()), new QFilter[]{new QFilter("id", "in", finApBillIds)});
            latestDynamics.addAll(Arrays.asList(finApBills));
        }
        return latestDynamics.toArray(new DynamicObject[0]);
    }

    private List<String> getPreparePropertys() {
        // A new list is built on each call, so callers may change it freely.
        List<String> selectors = new ArrayList<>(64);
        // The inventry fields are read in every loop over invoice rows: invid for the ids,
        // i_srctype for the source type and i_usedamt for the released amount.
        selectors.add("inventry.invid");
        selectors.add("inventry.i_usedamt");
        selectors.add("inventry.i_srctype");
        selectors.add("uninvoicedamt");
        selectors.add("e_pricetaxtotal");
        selectors.add("e_uninvoicedamt");
        selectors.add("e_invoicedamt");

        //发票汇总
        selectors.add("inventry.invid");
        selectors.add("inventry.i_usedamt");
        selectors.add("inventry.i_invoiceno");
        selectors.add("inventry.i_invoicecode");

        //计划汇总
        selectors.add("paycond");
        selectors.add("termsdate");
        selectors.add("currency");
        selectors.add("pricetaxtotal");
        selectors.add("planentity");
        selectors.add("planduedate");
        selectors.add("duedate");
        selectors.add("bizdate");
        // iswrittenoff decides whether a bill is reloaded, saved back, or has its invoices
        // deleted.
        selectors.add("iswrittenoff");
        selectors.add("sourcebilltype");
        selectors.add("detailentry.seq");
        // These three difference fields decide whether a bill without invoice rows is reloaded.
        selectors.add("e_pricetaxdiffamt");
        selectors.add("e_taxdiffamt");
        selectors.add("e_amountdiffamt");
        selectors.add("e_tax");
        selectors.add("tax");
        selectors.add("amount");
        selectors.add("quantity");

        //凭证
        selectors.add("isvoucher");

        selectors.add("e_adjustamount");

        selectors.add("e_unverifyamount");

        selectors.add("e_uninvoicedamt");

        //未冲销金额
        selectors.add("unsettleamt");

        //未核销金额
        selectors.add("unverifyamount");

        selectors.add("unsettleamount");

        //未开票金额
        selectors.add("uninvoicedamt");
        //未锁定金额
        selectors.add("unlockamt");
        //计划未锁定金额
        selectors.add("unplanlockamt");
        selectors.add("i_tax");
        selectors.add("i_amount");
        selectors.add("i_pricetaxtotal");
        selectors.add("e_taxlocalamt");
        //不含税本位币金额
        selectors.add("e_amountbase");
        selectors.add("e_pricetaxtotal");
        selectors.add("e_pricetaxtotalbase");
        selectors.add("splitscheme");
        selectors.add("planpricetax");
        selectors.add("unplansettleamt");
        selectors.add("taxlocamt");
        selectors.add("amountbase");
        selectors.add("pricetaxtotalbase");
        selectors.add("planpricetaxloc");
        selectors.add("unplansettlelocamt");
        selectors.add("basecurrency");
        selectors.add("quotation");
        selectors.add("exchangerate");
        selectors.add("settlementtype");
        selectors.add("unsettleamtbase");
        selectors.add("planentity.seq");
        selectors.add("planentity.plansettletype");
        selectors.add("planentity.e_freezestate");
        selectors.add("unsettleamountbase");
        selectors.add("lockedamt");
        selectors.add("isinvoicematch");
        selectors.add("material");
        selectors.add("planmaterial");
        selectors.add("iswrittenoff");
        selectors.add("ispremium");
        selectors.add("istanspay");
        selectors.add("settleamount");
        selectors.add("e_farmproducts");
        selectors.add("deductiblerate");
        selectors.add("taxrate");
        selectors.add("invoicebiztype");
        selectors.add("curdeductibleamt");
        selectors.add("intercostamt");
        selectors.add("e_unallocatedamt");
        selectors.add("istaxdeduction");
        selectors.add("isexpensealloc");
        selectors.add("allocatebyper");
        selectors.add("isintax");
        selectors.add("a_allocationamt");
        selectors.add("a_localamt");
        selectors.add("a_allocationper");
        selectors.add("planentity.seq");
        //单据状态

        selectors.add("billstatus");
        // org is read as org.id in unAuditInvoices to limit the coordinate-invoice query.
        selectors.add("org");
        // 是否发票匹配
        selectors.add("isinvoicematch");
        selectors.add("relationpay");

        selectors.add("preentry");
        selectors.add("preentry.y_settleamt");
        selectors.add("preentry.y_unsettleamt");
        selectors.add("preentry.y_amount");
        selectors.add("preentry.y_billtype");
        selectors.add("preentry.y_billid");
        selectors.add("isincludetax");
        // 价税合计
        selectors.add("ispricetotal");
        //折扣方式
        selectors.add("discountmode");
        //折扣比例
        selectors.add("discountrate");
        //折扣金额
        selectors.add("discountamount");

        //单价
        selectors.add("price");
        //溢价金额
        selectors.add("premiumamt");
        //溢价比例
        selectors.add("premiumrate");
        //单据编号
        selectors.add("billno");
        //已核销
        selectors.add("verifyamount");
        //已结算金额
        selectors.add("settledamt");
        //已结算本位币金额
        selectors.add("settledamtbase");
        selectors.add("e_amount");
        //核心单据
        selectors.add("corebillno");
        selectors.add("corebillid");
        selectors.add("plancorebillno");
        selectors.add("plancorebillid");
        //计划拆分方案所需字段
        Set<String> properties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
        selectors.addAll(properties);
        Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
        selectors.addAll(invoiceAdjustSelectors);
        return selectors;
    }
}
