/*
 * Removes chosen invoice-source rows from payable bills and repairs the amounts and links those
 * rows held. delApInvEntrys loads the invoice of every row on every bill and trims the rows whose
 * invoice id is in the delete set. It gives the used amounts back to the bill and, for submitted
 * or audited bills, to the invoices. It then passes the removed rows to processInvoice for cleanup
 * by source type and calls collInvResetAssign to zero and re-claim the remaining collected rows.
 * Bills and invoices are saved only once, at the end. initDelParam must be called first, and
 * collectInvRowTypes is filled inside delApInvEntrys before either helper reads it.
 */
package kd.fi.ap.mservice.assign;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.ApInvDeleteParam;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApDeleteInvEntryService {

    /**
     * 票源类型为发票归集及扩展票源类型的票源信息分录
     */
    private final Set<String> collectInvRowTypes = new HashSet<>(8);

    /**
     * Supplies the ids to delete and the view-mode flag; it stays null until initDelParam runs, so
     * delApInvEntrys must not be called before that.
     */
    private ApInvDeleteParam apInvDeleteParam;

    public void initDelParam(ApInvDeleteParam delParam) {
        apInvDeleteParam = delParam;
    }

    /**
     * 删除应付单上指定票源的票源信息分录，并修复应付单与票源的金额及关联关系
     */
    public void delApInvEntrys(DynamicObject[] apBills) {
        //1.获取某应付单下的票源信息分录
        Set<Long> invoiceIds = new HashSet<>(64);
        // Collects the invoice ids of all bills so that a single query loads them; the loaded
        // invoices are shared by every later step and saved at the end.
        for (DynamicObject finApBill : apBills) {
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invEntry : invEntries) {
                long invId = invEntry.getLong("invid");
                invoiceIds.add(invId);
            }
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                "businesssource,unrelatedamt,entry.e_relatedamt,entry.e_unrelatedamt,entry.e_pricetaxtotal,isreffin,synstatus,changesynstatustime,serialno,finentry.finid",
                new QFilter[] {new QFilter("id", "in", invoiceIds)});

        //2.构建票源信息map
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));

        //3.delRowIds:需要执行删除逻辑的行
        Set<Long> delRowIds = apInvDeleteParam.getDelRowIds();

        InvoiceAdjustDiffService adjustDiffService =
            (InvoiceAdjustDiffService)ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());

        // Maps an invoice id to the used amount being given back. It is created once and never
        // cleared between bills, so each repairInvoice call also receives the entries added for
        // earlier bills.
        Map<Long, BigDecimal> paramMap = new HashMap<>(8);
        collectInvRowTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
        List<String> extendRowType = InvoiceHelper.getExtendSrcTypes();
        collectInvRowTypes.addAll(extendRowType);

        // 4.遍历要删除的分录，根据票源类型执行删除操作
        for (DynamicObject finApBill : apBills) {
            List<DynamicObject> repairInvs = new ArrayList<>(10);
            // 已使用金额为0的票源收集起来，后续用于构建关联关系
            Set<Long> unOccupyAmtInvIds = new HashSet<>(16);
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
            Set<DynamicObject> deleteInvRows = new HashSet<>(16);
            BigDecimal sumUsedAmt = BigDecimal.ZERO;
            long finBillId = finApBill.getLong("id");
            String billStatus = finApBill.getString("billstatus");
            for (DynamicObject invEntry : invEntries) {
                Long invPk = invEntry.getLong("invid");
                DynamicObject repairInv = invoiceMap.get(invPk);
                // This runs before the delete test, so a zero-used row that is deleted is still
                // recorded; step 9 only looks at rows that remain.
                if (invEntry.getBigDecimal("i_usedamt").signum() == 0) {
                    unOccupyAmtInvIds.add(invPk);
                }
                if (delRowIds.contains(invPk)) {
                    deleteInvRows.add(invEntry);
                    BigDecimal usedAmt = invEntry.getBigDecimal("i_usedamt");
                    sumUsedAmt = sumUsedAmt.add(usedAmt);
                    // Only submitted or audited bills queue the invoice for amount repair and drop
                    // the stored link between the bill and the invoice; for other statuses the row
                    // is simply removed.
                    if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)
                        || BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                        paramMap.put(invPk, usedAmt);
                        if (repairInv != null) {
                            repairInvs.add(repairInv);
                        }
                        BOTPHelper.deleteRelation("ap_finapbill", finBillId, invPk);
                    }
                } 
            }

            // 已提交、已审批状态进行修复
            if (repairInvs.size() > 0) {
                InvoiceCollectHelper.repairInvoice(paramMap, repairInvs.toArray(new DynamicObject[0]));
            }

            // 修复最终应付上发票金额
            InvoiceCollectHelper.repairFinBill(sumUsedAmt, finApBill);

            // The rows are removed only after repairFinBill has used their amounts; from here on,
            // invEntries holds only the kept rows, which the steps below read.
            invEntries.removeIf(invEntry -> delRowIds.contains(invEntry.getLong("invid")));

            if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                // 已提交
                // 构建一个回退然后调整的异动实体
                InvoiceAdjustParam invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
                invoiceAdjustParam.setOperateKey("deleteinventry");
                adjustDiffService.executeAdjustDiff(new DynamicObject[] {finApBill}, invoiceAdjustParam);
            }

            // Receives the removed rows, which are no longer in invEntries. In view mode it also
            // drops deleted invoices from invoiceMap, so they are neither re-claimed nor saved
            // below.
            processInvoice(finApBill, invoiceMap, deleteInvRows);

            //8.剩余的归集类票源重置认领金额后重新认领
            collInvResetAssign(finApBill, invoiceMap);

            // 9.原已使用金额为零、现已占用金额的票源需要构建票源与应付单的关联关系
            if (!unOccupyAmtInvIds.isEmpty()) {
                // Example: an invoice whose row showed i_usedamt 0 before re-claim and 300 after
                // gets a link to this bill saved. Rows still at 0 get no link.
                List<Long> needBuildRelationInvIds = new ArrayList<>(16);
                for (DynamicObject invRow : invEntries) {
                    long invId = invRow.getLong("invid");
                    if (invRow.getBigDecimal("i_usedamt").signum() != 0 && unOccupyAmtInvIds.contains(invId)) {
                        needBuildRelationInvIds.add(invId);
                    }
                }
                if (!needBuildRelationInvIds.isEmpty()) {
                    BillRelationBuilder billRelationBuilder =
                        new BillRelationBuilder("ap_invoice", "ap_finapbill");
                    billRelationBuilder.saveRelation(needBuildRelationInvIds, finApBill.getLong("id"));
                }
            }

            //10.更新应付单上的是否有纸票
            if (invEntries != null && invEntries.size() > 0) {
                // A row counts as paper when its invoice type has is_ele_invoice equal to "0". One
                // such row sets haspaperticket to true; a bill with no rows left gets false.
                Set<DynamicObject> hasPaperSet =
                    invEntries.stream().filter(t -> "0".equals(t.getString("i_invoicetypef7.is_ele_invoice")))
                        .collect(Collectors.toSet());
                if (hasPaperSet.size() > 0) {
                    finApBill.set("haspaperticket", true);
                } else {
                    finApBill.set("haspaperticket", false);
                }

            } else {
                finApBill.set("haspaperticket", false);
            }
        }
        // 11.保存应付单，票源信息
        boolean isByView = apInvDeleteParam.isByView();

        // View mode saves through InvoiceHelper.saveFinAndWriteBack, otherwise a plain save is
        // used. Invoices deleted in view mode are no longer in invoiceMap and are not saved.
        if (isByView) {
            InvoiceHelper.saveFinAndWriteBack(apBills);
        } else {
            SaveServiceHelper.save(apBills);
        }
        if (!invoiceMap.isEmpty()) {
            SaveServiceHelper.save(invoiceMap.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Handles the rows removed from one bill. A loaded invoice with a serial number is marked
     * waitsynchro with the current time. Rows assigned from this bill drop the invoice's fin entry
     * for it, and collect rows clear isreffin outside view mode. Collect-like invoices are
     * unaudited and deleted in view mode, and coordination invoices are released only when no
     * other bill in the same org still holds them.
     */
    private void processInvoice(DynamicObject finApBill, Map<Long, DynamicObject> invoiceMap,
        Set<DynamicObject> deleteInvRows) {
        Set<Long> invPksByColl = new HashSet<>(8);
        Set<Long> invPksByCoord = new HashSet<>(8);
        String billStatus = finApBill.getString("billstatus");
        long finBillId = finApBill.getLong("id");
        boolean isByView = apInvDeleteParam.isByView();
        //5.要处理的是票源信息
        for (DynamicObject deleteRowForInv : deleteInvRows) {
            String rowSrcType = deleteRowForInv.getString("i_srctype");
            Long invPk = deleteRowForInv.getLong("invid");
            DynamicObject invoice = invoiceMap.get(invPk);

            if (invoice != null) {
                String serialNo = invoice.getString("serialno");
                if (EmptyUtils.isNotEmpty(serialNo)) {
                    //修改速记同步状态
                    invoice.set("synstatus", "waitsynchro");
                    //更改状态时间
                    invoice.set("changesynstatustime", new Date());
                }
                //更新票源信息（移除应付单信息）
                if (InvoiceSrcTypeEnum.ASSIGNFINAPBILL.getValue().equals(rowSrcType)) {
                    DynamicObjectCollection invoiceFinEntry = invoice.getDynamicObjectCollection("finentry");
                    Long apId = finApBill.getLong("id");
                    invoiceFinEntry.removeIf(invEntry -> apId.equals(invEntry.getLong("finid")));
                }

                // 清除是否占用票源发票标识
                if (!isByView && InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(rowSrcType)) {
                    invoice.set("isreffin", false);
                }
            }

            // A row whose type is neither collect-like nor coordination gets only the invoice
            // updates above.
            if (collectInvRowTypes.contains(rowSrcType)) {
                invPksByColl.add(invPk);
                if (isByView) { // 该票源随后被删除，不再参与后面的保存
                    invoiceMap.remove(invPk);
                }
            } else if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(rowSrcType)) {
                invPksByCoord.add(invPk);
            }
        }
        //5.1.1 删除票源
        if (invPksByColl.size() > 0 && isByView) {
            // The invoices are first unaudited without checks so that delete can run;
            // OperationHelper.assertResult checks that result before delete is attempted.
            OperationResult unAuditResult =
                OperationServiceHelper.executeOperate("nocheckunaudit", "ap_invoice",
                    invPksByColl.toArray(), OperateOption.create());
            OperationHelper.assertResult(unAuditResult);

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("currbizappid", apInvDeleteParam.getAppNumber());
            operateOption.setVariableValue("isreffin", "true");
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ap_invoice",
                invPksByColl.toArray(), operateOption);
            // For submitted bills the link was removed in delApInvEntrys, so when the delete fails
            // it is rebuilt before the delete result is checked.
            if (!deleteResult.isSuccess() && BillStatusEnum.SUBMIT.getValue().equals(billStatus)) { // 删除失败且已提交时恢复应付与票源关联关系
                BillRelationBuilder billRelationBuilder =
                    new BillRelationBuilder("ap_invoice", "ap_finapbill");
                billRelationBuilder.saveRelation(invPksByColl, finBillId);
            }
            OperationHelper.assertResult(deleteResult);
        }

        //5.2.1 票据来源=票据协同，仅被当前应付单关联的票源释放占用标识
        if (invPksByCoord.size() > 0) {
            // The query reads stored bills, and the current bill is saved only at the end of
            // delApInvEntrys, so its own rows still count. A count of 1 therefore means this bill
            // is the only one in the org holding the invoice as a coordination row. Such an
            // invoice gets isreffin cleared and businesssource set to a single blank.
            QFilter filter = new QFilter("inventry.invid", "in", invPksByCoord);
            filter.and(new QFilter("inventry.i_srctype", "=", InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue()));
            filter.and(new QFilter("org", "=", finApBill.getLong("org.id")));
            DataSet rawDataSet = QueryServiceHelper.queryDataSet("queryapbyinv", "ap_finapbill",
                "id,inventry.invid", new QFilter[] {filter}, "id");
            GroupbyDataSet groupDataSet = rawDataSet.groupBy(new String[] {"inventry.invid"}).count();
            DataSet groupRawDataSet = groupDataSet.finish();
            for (Row row : groupRawDataSet) {
                if (row.getInteger("count") == 1) {
                    DynamicObject deleteRowForInv = invoiceMap.get(row.getLong("inventry.invid"));
                    deleteRowForInv.set("isreffin", false);
                    deleteRowForInv.set("businesssource", " ");
                }
            }
        }
    }

    /**
     * Runs for submitted bills, and for audited bills that still have rows. Each remaining
     * collect-type row gives its used amount back to the bill through repairFinBill, is
     * remembered, and is set to 0. The invoices' amounts are then restored and re-claimed by
     * automatic assignment. Example: a collected row using 200 returns 200 to the bill, drops to
     * 0, and is claimed again up to what deductAmt allows.
     */
    private void collInvResetAssign(DynamicObject finApBill, Map<Long, DynamicObject> invoiceMap) {
        String billStatus = finApBill.getString("billstatus");
        DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
        if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)
            || (BillStatusEnum.AUDIT.getValue().equals(billStatus) && !invEntries.isEmpty())) {
            Map<Long, BigDecimal> invUseAmtMap = new HashMap<>(8);
            Map<Long, String> invoiceBillNoMap = new HashMap<>(8);
            for (DynamicObject invEntry : invEntries) {
                long invId = invEntry.getLong("invid");
                if (!collectInvRowTypes.contains(invEntry.getString("i_srctype"))) {
                    continue;
                }
                InvoiceCollectHelper.repairFinBill(invEntry.getBigDecimal("i_usedamt"), finApBill);
                invUseAmtMap.put(invId, invEntry.getBigDecimal("i_usedamt"));
                invoiceBillNoMap.put(invId, invEntry.getString("i_billno"));
                invEntry.set("i_usedamt", BigDecimal.ZERO);
            }
            if (!invoiceBillNoMap.isEmpty()) {
                // Any non-empty message from validatorInvoiceExist stops the run with
                // KDBizException; nothing has been saved yet, since saving happens after the loop
                // in delApInvEntrys.
                String errorMessage = InvoiceHelper.validatorInvoiceExist(invoiceBillNoMap,
                    invoiceMap.values().toArray(new DynamicObject[0]));
                if (!ObjectUtils.isEmpty(errorMessage)) {
                    throw new KDBizException(errorMessage);
                }

                // Only invoices still in invoiceMap are passed, so invoices deleted in view mode
                // are left out.
                DynamicObject[] remainCollectInvs = invoiceMap.entrySet().stream()
                    .filter(e -> invUseAmtMap.containsKey(e.getKey())).map(t -> t.getValue())
                    .toArray(DynamicObject[]::new);

                if (!ObjectUtils.isEmpty(remainCollectInvs)) {
                    //只处理要重置认领金额的发票，如果不存在则不处理
                    InvoiceCollectHelper.repairInvoice(invUseAmtMap, remainCollectInvs);
                    //此处仅重置，不调用归集的方法，故直接用普通认领逻辑处理
                    AbstractAssignService assignService = new AutoAssignService();
                    // deductAmt re-claims every row of this bill whose used amount is zero and
                    // looks up its invoice among remainCollectInvs.
                    assignService.deductAmt(new DynamicObject[] {finApBill}, remainCollectInvs);
                }
            }
        }
    }

}
