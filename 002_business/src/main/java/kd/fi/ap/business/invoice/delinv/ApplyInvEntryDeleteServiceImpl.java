/*
 * Unlinks invoices from payment application bills. executeDelete loads all referenced invoices
 * once and walks each bill's inventry rows. A row is removed only when its invoice is in that
 * bill's requested set and has no other business: its source is ap_payapply, its unrelated amount
 * equals its tax-inclusive total, and it has no voucher and no match. Collected invoices are
 * either reset or later deleted through the delete operation, and assigned invoices lose their
 * business source. After the loop, the delete operation runs first, then the bill save, the
 * invoice save, and finally the link removal.
 */
package kd.fi.ap.business.invoice.delinv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 删除付款申请单上已关联发票行(标记删除)
 */
public class ApplyInvEntryDeleteServiceImpl extends AbstractInvEntryDeleteService {

    @Override
    protected void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills) {
        // Invoices not found by the load are absent from the map, and rows pointing to them are
        // skipped by the null check below.
        Map<Long, DynamicObject> invoiceMap = getInvoiceMap(deleteParam);
        Set<Long> deleteOpInvIds = new HashSet<>(8);
        List<DynamicObject> needSaveInvoices = new ArrayList<>(8);
        List<Map<String, Long>> paramList = new ArrayList<>(8);
        for (DynamicObject applyBill : bills) {
            long applyId = applyBill.getLong("id");
            // Looked up by bill id; a bill whose entry is missing or empty keeps all its rows.
            Set<Long> deleteInvEntryIds = deleteParam.getBill4InvoiceMap().get(applyId);
            if (ObjectUtils.isEmpty(deleteInvEntryIds)){
                continue;
            }
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            Iterator<DynamicObject> iterator = invEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject invRow = iterator.next();
                long invId = invRow.getLong("invid");
                DynamicObject invoice = invoiceMap.get(invId);
                // The set is compared with invid, so it holds invoice ids. A row is kept unless
                // the invoice is requested for this bill and was loaded.
                if (!deleteInvEntryIds.contains(invId) || invoice == null) {
                    continue;
                }
                boolean removed = false;
                // 发票无其他业务数据
                boolean isNoBusiness = "ap_payapply".equals(invoice.getString("businesssource"))
                        && invoice.getBigDecimal("unrelatedamt").compareTo(invoice.getBigDecimal("pricetaxtotal")) == 0
                        && !invoice.getBoolean("isvoucher") && !invoice.getBoolean("ismatched");
                // Only the two source types below can remove a row; rows of any other type stay,
                // though their sync status may still change.
                String iSrcType = invRow.getString("i_srctype");

                if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType)) {
                    // 发票同步数据删除分录
                    if (invoice.getBoolean("isreffin") && isNoBusiness) {
                        // A closed bill keeps the invoice but clears isreffin and sets the source
                        // to a single space. An open bill queues the invoice for the delete
                        // operation instead.
                        if (deleteParam.isBillClose()){
                            // 单据关闭
                            invoice.set("isreffin", Boolean.FALSE);
                            invoice.set("businesssource", " ");
                            needSaveInvoices.add(invoice);
                        }else {
                            // 单据没关闭
                            deleteOpInvIds.add(invId);
                        }
                        iterator.remove(); // 删除申请单关联发票行(集合迭代器时需通过该方式删除)
                        removed = true;
                    }
                } else if (ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue().equals(iSrcType)) {
                    // 指定关联的发票，删除业务来源
                    if (!invoice.getBoolean("isreffin") && isNoBusiness) {
                        invoice.set("businesssource", " ");
                        needSaveInvoices.add(invoice);
                        iterator.remove(); // 删除申请单关联发票行(集合迭代器时需通过该方式删除)
                        removed = true;
                    }
                }
                // 已生效的发票需要删除关系
                if (removed && "C".equals(invoice.getString("billstatus"))) {
                    Map<String, Long> paramMap = new HashMap<>(2);
                    paramMap.put("srcBillId",invId);
                    paramMap.put("tarBillId",applyBill.getLong("id"));
                    paramList.add(paramMap);
                }
                // 相关业务数据变更，需将已同步状态变更为待同步
                if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                    invoice.set("synstatus", "waitsynchro");
                    invoice.set("changesynstatustime", new Date());
                }
            }
        }
        // The delete operation runs before the bills are saved, and any failure it reports aborts
        // everything through the transaction.
        if (!deleteOpInvIds.isEmpty()) {
            // 标记删除
            invoiceExecuteDeleteOp(deleteOpInvIds.toArray(new Long[0]));
        }
        // Removed rows are persisted on the bills only when isSave is true.
        if (deleteParam.isSave()) {
            SaveServiceHelper.save(bills);
        }

        // The same invoice object can be queued twice if two bills link it, because every row
        // shares the object from invoiceMap.
        if (!needSaveInvoices.isEmpty()) {
            SaveServiceHelper.save(needSaveInvoices.toArray(new DynamicObject[0]));
        }
        // 删除关系数据
        deleteBOTPRelation("ap_payapply",paramList);

    }

    /**
     * 执行发票单据删除操作
     *
     * @param invoiceIds 要删除的发票ID集合
     */
    private void invoiceExecuteDeleteOp(Long[] invoiceIds) {
        // The delete operation reads these option variables, and each value is passed as a string.
        OperateOption option = OperateOption.create();
        // 设置操作选项
        option.setVariableValue("isreffin", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        // 执行删除操作
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_invoice", invoiceIds, option);
        // 断言操作结果
        OperationHelper.assertResult(result);

    }

    /**
     * 获取详情 Id=> 发票实体
     *
     * @param params 参数
     * @return 详情
     */
    private Map<Long, DynamicObject> getInvoiceMap(InvEntryDeleteParam params) {
        Set<Long> invoiceIds = new HashSet<>(8);
        for (Map.Entry<Long, Set<Long>> entrySet : params.getBill4InvoiceMap().entrySet()) {
            invoiceIds.addAll(entrySet.getValue());
        }

        // This list must cover every invoice field that executeDelete reads or sets.
        String selectors = "isreffin,businesssource,unrelatedamt,isvoucher,ismatched,pricetaxtotal,billstatus,synstatus,changesynstatustime,serialno";
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors, new QFilter[]{new QFilter("id", "in", invoiceIds)});
        return Arrays.stream(invoices).collect(Collectors.toMap(i -> i.getLong("id"), Function.identity()));
    }

    @Override
    protected String getBillSelectors() {
        // executeDelete reads id, invid and i_srctype from these fields.
        return "id,invid,i_srctype,i_billno,i_serialno";
    }

    @Override
    protected String getEntityName() {
        // This name also keys the concurrency control in the parent class.
        return "ap_payapply";
    }
}
