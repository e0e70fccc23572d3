/*
 * Reverses the end of payables initialisation for one organisation. validate allows this only
 * while the organisation's current date is not after its start date and its current period, if
 * set, is still the start period. process then walks the audited bills of three payable entities
 * in batches. The finance and business bills are limited to those flagged isperiod. Each bill with
 * no voucher, no settle record and no downstream bill goes back to submitted and loses its
 * journals. Finally process clears the period, date, finish flag and entries, the close-account
 * entries, the close records and the balances of the organisation.
 */
package kd.fi.ap.business.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.AbstractOpService;
import kd.fi.arapcommon.service.BalanceService;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 应付反结束初始化
 *
 */
public class InitAntiCloseImpl extends AbstractOpService {

    /**
     * Batch size, read from InitServiceHelper on the first updateBill call and kept for this
     * instance; while it is 0 it is read again on each call.
     */
    private int BATCHCOUNT = 0;

    /**
     * Fields that process and validate read from info; entryentity is loaded so process can clear
     * it.
     */
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();

        lst.add("org");
        lst.add("isfinishinit");
        lst.add("startperiod");
        lst.add("curperiod");
        lst.add("startdate");
        lst.add("currentdate");
        lst.add("entryentity");

        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        super.validate(info);

        DynamicObject org = info.getDynamicObject("org");
        Date currentDate = info.getDate("currentdate");
        Date startDate = info.getDate("startdate");
        // Because && binds tighter than ||, this rejects either a start date earlier than a
        // non-empty current date, or a current period that differs from the start period; a null
        // current date together with a null current period passes.
        if (!ObjectUtils.isEmpty(currentDate) && startDate.compareTo(currentDate) < 0
                || (info.getDynamicObject("curperiod") != null && !info.getDynamicObject("startperiod").getPkValue().equals(info.getDynamicObject("curperiod").getPkValue()))) {
            throw new KDBizException(SystemErrorCode.EXISTS_CLOSEACC_CANNOT_ANITCLOSE(), org.getLocaleString("name").getLocaleValue());
        }
    }

    @Override
    public void process(DynamicObject info) {
        // Bills are reverted before any header field changes, so an exception while reverting
        // stops before the header is saved.
        super.process(info);

        // 所属组织
        final Object orgPk = info.getDynamicObject("org").getPkValue();
        // 应付财务单据
        updateBill(orgPk, "ap_finapbill", true);
        // 应付业务单据
        updateBill(orgPk, "ap_busbill", true);
        // 应付付款单
        updateBill(orgPk, "ap_paidbill", false);

        // 取消关账
        info.set("curperiod", null);
        info.set("currentdate", null);
        info.set("isfinishinit", Boolean.FALSE);
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
        if (!entrys.isEmpty()) {
            entrys.clear();
        }
        SaveServiceHelper.save(new DynamicObject[]{info});

        // 关账记录信息
        DynamicObject closeAccountInfo = BusinessDataServiceHelper.loadSingle(info.getPkValue(),
                "ap_closeaccount", "failedmessage");
        // Loads the close-account record with the same primary key and empties its entry
        // collection, so failed messages from earlier closes go away.
        closeAccountInfo.set("entryentity", null);
        SaveServiceHelper.save(closeAccountInfo.getDataEntityType(), new DynamicObject[]{closeAccountInfo});

        // 删除关账记录
        CloseRecordService closeRecordService = new CloseRecordService("ap");
        // The casts here and below need the organisation's primary key to be a Long.
        closeRecordService.deleteCloseRecordByAntiInit((Long) orgPk);

        // 删除对应的余额
        BalanceService balanceService = new BalanceService("ap");
        balanceService.deleteBalanceByInit((Long) orgPk);
    }

    /**
     * Queries the ids of audited bills of entityKey for the organisation, adding the isperiod
     * condition when isPeriod is true, and passes them to doUpdateStatus in chunks of BATCHCOUNT,
     * with any remainder in one last call; e.g. 2,500 ids with a batch of 1,000 give calls of
     * 1,000, 1,000 and 500.
     */
    private void updateBill(Object orgPk, String entityKey, boolean isPeriod) {
        // 审核状态
        QFilter qFilter = new QFilter("org", "=", orgPk);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        if (isPeriod) {
            qFilter.and(new QFilter("isperiod", "=", true));
        }
        List<Long> ids = new LinkedList<>();
        if (BATCHCOUNT == 0) {
            BATCHCOUNT = InitServiceHelper.getInitBatchHandleCount();
        }
        try (DataSet billDataSet = QueryServiceHelper.queryDataSet("fi.ap.InitAntiCloseImpl", entityKey, "id",
                qFilter.toArray(), null)) {
            for (Row bill : billDataSet) {
                ids.add(bill.getLong("id"));
                // With a batch size of 0 this never matches after an add, so all ids go to the
                // final call.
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
     * 撤销审核状态
     */
    private void doUpdateStatus(List<Long> ids, String entityKey) {
        // Loads only the fields that this method reads or writes, so the save below touches just
        // these fields.
        DynamicObjectType subEntityType = EntityMetadataUtils.getSubEntityType(entityKey,
                "billstatus, auditdate,auditor,bookdate,isvoucher");
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), subEntityType);

        List<Long> pks = ArApHelper.getPks(bills);
        // 查询是否操作了核销
        List<Long> settleList = new ArrayList<>(64);
        // Bills found on either the main or the assistant side of a settle record count as
        // settled.
        List<Long> mainSettleIds =
                SettleRecordQueryHelper.getBillIdsHadSettlesByMain("ap_settlerecord", entityKey, ids.toArray());
        settleList.addAll(mainSettleIds);
        List<Long> asstSettleIds =
                SettleRecordQueryHelper.getBillIdsHadSettlesByAsst("ap_settlerecord", entityKey, ids.toArray());
        settleList.addAll(asstSettleIds);
        // 下游是否已经操作
        Map<Long, List<BFRow>> pushMap = BFTrackerServiceHelper.findDirtTargetBills(entityKey, pks.toArray(new Long[0]));
        List<DynamicObject> billList = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            boolean exists = !ObjectUtils.isEmpty(pushMap) && !ObjectUtils.isEmpty(pushMap.get(pk));
            // 是否已生成凭证
            boolean isVucher = false;
            // isvoucher is read only when the loaded subtype has that property; otherwise the bill
            // is treated as not vouchered.
            if (EmptyUtils.isNotEmpty(bill.getDataEntityType().getProperties().get("isvoucher"))) {
                isVucher = bill.getBoolean("isvoucher");
            }
            // A vouchered, settled or pushed bill simply stays audited; no error is raised for it.
            if (!isVucher && !settleList.contains(pk) && !exists) {
                bill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                bill.set("auditdate", null);
                bill.set("auditor", null);
                billList.add(bill);
            }

        }
        // Journals are deleted only for the bills that were actually reverted, after they are
        // saved.
        if (!ObjectUtils.isEmpty(billList)) {
            DynamicObject[] billArray = billList.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(billArray);
            // 删除日记账
            new JournalService().deleteJournals(billArray);
        }
    }

}
