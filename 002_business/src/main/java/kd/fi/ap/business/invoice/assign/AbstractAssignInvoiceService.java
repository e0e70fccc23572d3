/*
 * Assigns invoices to bills and undoes that assignment. Each public entry point skips a null param
 * or one with no bill ids, then opens or joins a transaction. Inside it, the entry point locks the
 * invoices through addCtrlControl and hands off to one of four abstract steps, chosen by the
 * auto-assign flag. Any exception inside marks the transaction for rollback and is rethrown as a
 * KDBizException that carries only its message. Subclasses reuse getInvoiceMap to load invoices
 * and createBOTPRelation to record invoice-to-bill links.
 */
package kd.fi.ap.business.invoice.assign;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * @descripiton: 指定发票服务抽象类
 */
public abstract class AbstractAssignInvoiceService implements IAssignInvoiceService {

    protected static final Log logger = LogFactory.getLog(AbstractAssignInvoiceService.class);

    @Override
    public void assign(AssignInvoiceParam assignInvoiceParam) {
        if (ObjectUtils.isEmpty(assignInvoiceParam) || ObjectUtils.isEmpty(assignInvoiceParam.getBillIds())) {
            return;
        }
        logger.info("AbstractAssignInvoiceService assign isAutoAssign " + assignInvoiceParam.isAutoAssign());
        // TX.required joins a running transaction or starts one. Locking happens inside this
        // block, so a failure while locking is caught and rolled back like a failure in the step
        // itself.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 增加单据锁，管控发票和申请单的顺序
                this.addCtrlControl(assignInvoiceParam, "ap_assign_invoice");
                if (assignInvoiceParam.isAutoAssign()) {
                    this.autoAssign(assignInvoiceParam);
                } else {
                    this.handleAssign(assignInvoiceParam);
                }
            } catch (Exception ex) {
                // Rollback is marked before rethrowing, so the saves the subclass step made are
                // undone when the handle closes.
                txHandle.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
        logger.info("AbstractAssignInvoiceService assign end ");
    }

    @Override
    public void antiAssign(AssignInvoiceParam assignInvoiceParam) {
        if (ObjectUtils.isEmpty(assignInvoiceParam) || ObjectUtils.isEmpty(assignInvoiceParam.getBillIds())) {
            return;
        }
        logger.info("AbstractAssignInvoiceService antiAssign isAutoAssign " + assignInvoiceParam.isAutoAssign());
        // Uses the same transaction, lock and rollback pattern as assign. Only the business key
        // passed to the lock and the two dispatched steps differ.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 增加单据锁，管控发票和申请单的顺序
                this.addCtrlControl(assignInvoiceParam, "ap_antiassign_invoice");
                if (assignInvoiceParam.isAutoAssign()) {
                    this.autoAntiAssign(assignInvoiceParam);
                } else {
                    this.handleAntiAssign(assignInvoiceParam);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }

        logger.info("AbstractAssignInvoiceService antiAssign end ");
    }

    /**
     * Locks the invoice ids under the given business key; with no invoice ids nothing is locked
     * here. The apply bill override calls this first, so invoices are locked before bills.
     */
    protected void addCtrlControl(AssignInvoiceParam assignInvoiceParam, String bizString) {
        // 增加发票单锁
        if (!ObjectUtils.isEmpty(assignInvoiceParam.getInvoiceIds())) {
            ConcurrencyCtrlUtil.addCtrlInTX("ap_invoice", bizString,
                    new HashSet<>(assignInvoiceParam.getInvoiceIds()), false);
        }
    }

    protected abstract void autoAssign(AssignInvoiceParam assignInvoiceParam);

    protected abstract void handleAssign(AssignInvoiceParam assignInvoiceParam);

    protected abstract void autoAntiAssign(AssignInvoiceParam assignInvoiceParam);

    protected abstract void handleAntiAssign(AssignInvoiceParam assignInvoiceParam);

    /**
     * Loads only the fields the assign steps read or change and keys each invoice by id. For
     * example, ids [5, 9] give {5: invoice5, 9: invoice9}, and an id that matches no invoice is
     * simply absent.
     */
    protected Map<Long, DynamicObject> getInvoiceMap(List<Long> invoiceIds) {
        String selectors = "id,serialno,isreffin,businesssource,synstatus,changesynstatustime";
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors,
                new QFilter[]{new QFilter("id", "in", invoiceIds)});

        return Arrays.stream(invoices).collect(Collectors.toMap(i -> i.getLong("id"), Function.identity()));
    }

    /**
     * @param targetEntityName: 目的类型
     * @param needSaveBotpMap   void
     * @description: 创建botp关系
     */
    protected void createBOTPRelation(String targetEntityName, Map<Long, List<Long>> needSaveBotpMap) {
        if (ObjectUtils.isEmpty(needSaveBotpMap)) {
            return;
        }
        // Each map entry is a target bill id with its source invoice ids. For {100: [1, 2]}, one
        // saveRelation call links invoices 1 and 2 to target bill 100. A null or empty map returns
        // before any builder is made.
        BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ap_invoice", targetEntityName);
        for (Map.Entry<Long, List<Long>> entrySet : needSaveBotpMap.entrySet()) {
            billRelationBuilder.saveRelation(entrySet.getValue(), entrySet.getKey());
        }
    }
}
