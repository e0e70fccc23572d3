/*
 * Ends payables initialisation for one organisation. Submitted bills of three payable entities are
 * audited in batches; for the finance and business bills only those flagged isperiod are included.
 * The organisation's current period and date are then set to its start period and date and it is
 * marked finished. That header state is exactly what InitAntiCloseImpl.validate accepts for
 * reversing.
 */
package kd.fi.ap.business.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.service.AbstractOpService;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 应付结束初始化（过账日期取业务日期）
 */
public class InitCloseImpl extends AbstractOpService {

    /**
     * Batch size from InitServiceHelper, fetched on the first updateBill call and cached; a value
     * of 0 makes it be fetched again.
     */
    private int BATCHCOUNT = 0;

    /**
     * Header fields plus the entry amounts loaded into info for this operation.
     */
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();

        lst.add("org");
        lst.add("isfinishinit");
        lst.add("periodtype");
        lst.add("startperiod");
        lst.add("curperiod");
        lst.add("startdate");
        lst.add("currentdate");
        lst.add("standardcurrency");
        lst.add("exratetable");
        lst.add("entryentity.asstacttype");
        lst.add("entryentity.asstact");
        lst.add("entryentity.currency");
        lst.add("entryentity.invoiceamount");
        lst.add("entryentity.businessamount");
        lst.add("entryentity.paymentamount");
        lst.add("entryentity.totalamount");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        super.validate(info);
    }

    @Override
    public void process(DynamicObject info) {
        // Bills are audited first; the header is only marked finished after all batches saved
        // without an exception.
        super.process(info);

        // 所属组织
        final Object orgPk = info.getDynamicObject("org").getPkValue();
        // 应付财务单据
        updateBill(orgPk, "ap_finapbill", true);
        // 应付业务单据
        updateBill(orgPk, "ap_busbill", true);
        // 应付付款单
        updateBill(orgPk, "ap_paidbill", false);

        // 关账
        info.set("curperiod", info.getDynamicObject("startperiod"));
        info.set("currentdate", info.getDate("startdate"));
        info.set("isfinishinit", Boolean.TRUE);
        // update is used rather than save, writing back the changed header fields.
        SaveServiceHelper.update(new DynamicObject[]{info});
    }

    /**
     * Finds the ids of submitted bills of entityKey for the organisation, adding the isperiod
     * condition when isPeriod is true, and audits them in chunks of BATCHCOUNT plus a final
     * remainder.
     */
    private void updateBill(Object orgPk, String entityKey, boolean isPeriod) {
        // 提交状态
        QFilter qFilter = new QFilter("org", "=", orgPk);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
        if (isPeriod) {
            qFilter.and(new QFilter("isperiod", "=", true));
        }
        List<Long> ids = new LinkedList<>();
        if (BATCHCOUNT == 0) {
            BATCHCOUNT = InitServiceHelper.getInitBatchHandleCount();
        }
        try (DataSet billDataSet = QueryServiceHelper.queryDataSet("fi.ap.InitCloseImpl", entityKey, "id", qFilter.toArray(),
                null)) {
            for (Row bill : billDataSet) {
                ids.add(bill.getLong("id"));
                // If the batch size is 0 this never matches, and every id is handled by the final
                // call.
                if (ids.size() == BATCHCOUNT) {
                    doUpdateStatus(ids, entityKey);
                    ids.clear();
                }
            }
        }

        if (!ids.isEmpty()) {
            doUpdateStatus(ids, entityKey);
        }
    }

    /**
     * 更新为审核状态
     */
    private void doUpdateStatus(List<Long> ids, String entityKey) {
        // bizdate is loaded only so it can be copied into bookdate.
        DynamicObjectType subEntityType = EntityMetadataUtils.getSubEntityType(entityKey,
                "billstatus, auditdate,auditor,bizdate,bookdate");
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), subEntityType);
        for (DynamicObject bill : bills) {
            bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            bill.set("auditdate", new Date());
            // Every bill in the batch gets the same auditor, the current user, with an audit date
            // taken at each loop step.
            bill.set("auditor", RequestContext.get().getCurrUserId());
            // Payment bills keep their bookdate; the other two entities take the business date as
            // the posting date.
            if (!"ap_paidbill".equals(entityKey)) {
                // 业务日期
                Date bizDate = bill.getDate("bizdate");
                bill.set("bookdate", bizDate);
            }
        }
        SaveServiceHelper.save(bills);
    }

}
