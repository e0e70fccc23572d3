/*
 * Removes invoice links from business bills inside one transaction. deleteInvoiceRow checks the
 * input and adds concurrency controls under one operation key, first on every invoice id and then
 * on every bill id. It then loads the bills using the subclass's entity name and field list, and
 * passes them to executeDelete. Any exception marks the transaction for rollback and is rethrown
 * as KDBizException carrying only the original message. Subclasses supply the entity, the fields
 * and the deletion rules, and can call deleteBOTPRelation to drop link records.
 */
package kd.fi.ap.business.invoice.delinv;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * 删除发票关联单据行的抽象父类
 */
public abstract class AbstractInvEntryDeleteService implements IInvoiceEntryDeleteService {

    protected static final Log logger = LogFactory.getLog(AbstractInvEntryDeleteService.class);

    @Override
    public void deleteInvoiceRow(InvEntryDeleteParam deleteParam) {
        // A null parameter or an empty bill-to-invoice map returns before any transaction or
        // concurrency control is started.
        if (ObjectUtils.isEmpty(deleteParam) || ObjectUtils.isEmpty(deleteParam.getBill4InvoiceMap())) {
            return;
        }
        logger.info("AbstractInvEntryDeleteService deleteInvoiceRow begin,deleteParam is : " + deleteParam);
        // The concurrency controls and the subclass's saves and operations all run in this
        // transaction, so markRollback undoes them together.
        try (TXHandle txHandle = TX.required()) {
            try {
                Map<Long, Set<Long>> bill4InvoiceMap = deleteParam.getBill4InvoiceMap();
                // 添加冲突自动控制
                addCtrlControl(bill4InvoiceMap);
                logger.info("AbstractInvEntryDeleteService deleteInvoiceRow bill4InvoiceMap.size = " + bill4InvoiceMap.size());
                // Bills are loaded only after the controls are added, so the rows read here belong
                // to the locked state.
                DynamicObject[] bills = getBizBills(bill4InvoiceMap.keySet());
                executeDelete(deleteParam, bills);
            } catch (Exception ex) {
                txHandle.markRollback();
                // Only the message survives; the original exception type and cause are not
                // attached.
                throw new KDBizException(ex.getMessage());
            }
        }
        logger.info("AbstractInvEntryDeleteService deleteInvoiceRow end");

    }

    /**
     * 获取实现类实体名称
     *
     * @return 实体名称
     */
    protected abstract String getEntityName();

    /**
     * 获取实现类业务实体查询字段
     *
     * @return 查询字段
     */
    protected abstract String getBillSelectors();

    /**
     * 删除执行方法
     *
     * @param deleteParam 删除参数
     * @param bills       申请单/付款单
     */
    protected abstract void executeDelete(InvEntryDeleteParam deleteParam, DynamicObject[] bills);

    /**
     * 添加并发控制
     *
     * @param bill4InvoiceMap 单据发票id
     */
    private void addCtrlControl(Map<Long, Set<Long>> bill4InvoiceMap) {
        // Invoice ids from every bill are merged, so an invoice linked to two bills is controlled
        // once.
        Set<Long> invoiceIds = new HashSet<>(32);
        for (Map.Entry<Long, Set<Long>> entrySet : bill4InvoiceMap.entrySet()) {
            invoiceIds.addAll(entrySet.getValue());
        }
        // 添加发票并发控制
        ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", "ap_delete_invRow", invoiceIds, false);

        // 添加业务实体并发控制
        ConcurrencyCtrlUtil.addCtrlInTX(this.getEntityName(), "ap_delete_invRow", new HashSet<>(bill4InvoiceMap.keySet()), false);
    }

    /**
     * 获取单据类数组
     *
     * @param billIds 单据id
     * @return 单据数组
     */
    private DynamicObject[] getBizBills(Set<Long> billIds) {
        // Ids with no matching bill are simply absent from the array, so executeDelete can receive
        // fewer bills than map keys.
        return BusinessDataServiceHelper.load(this.getEntityName(), this.getBillSelectors(), new QFilter[]{new QFilter("id", "in", billIds)});
    }

    /**
     * 删除申请单或付款单的关系
     *
     * @param targetName 付款申请单 / 付款单
     * @param paramList  参数List
     */
    protected void deleteBOTPRelation(String targetName, List<Map<String, Long>> paramList) {
        // A null or empty list returns without touching any link.
        if (ObjectUtils.isEmpty(paramList)){
            return;
        }
        for (Map<String, Long> paramMap : paramList) {
            // Both keys must be present, because unboxing a missing value to long throws; inside
            // deleteInvoiceRow that failure causes a rollback.
            long srcBillId = paramMap.get("srcBillId");
            long tarBillId = paramMap.get("tarBillId");
            BOTPHelper.deleteRelation(targetName, tarBillId, srcBillId);
        }
    }

}
