/*
 * Finds and handles premium bills created from a finance payable. gettargetFinPrem returns full
 * ap_finapbill objects for a source's premium bills that are neither write-off bills nor written
 * off, for use in a write-off push-down. writeOff undoes the write-off of premium bills whose
 * sources are cancelling theirs. It finds the premium bills already written off and the write-off
 * bills pointing at them, unaudits those bills in one operation, then writes the premium bills
 * back to their sources.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;

/**
 * 财务应付单的质保金单据（由源单生成、ispremium）在冲销中的处理
 */
public class FinapPremHelper {

    private FinapPremHelper() {
    }

    /** 源单生成的、尚未冲销的质保金单据（完整数据包，供冲销下推） */
    public static List<DynamicObject> gettargetFinPrem(DynamicObject srcBill) {
        List<Object> ids = new ArrayList<>(2);
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "id", new QFilter[]{
                new QFilter("sourcebillid", "=", srcBill.getPkValue()), new QFilter("ispremium", "=", Boolean.TRUE),
                new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.FALSE)})) {
            ids.add(row.getLong("id"));
        }
        // When no premium bill matches, a new empty list is returned without calling load.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        return Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("ap_finapbill")));
    }

    /**
     * 源单取消冲销时，一并取消其质保金单据的冲销：反审核质保金单据的冲销单（冲销单反审核会红冲结算、恢复被冲销标识并删除冲销单）
     *
     * @param srcBillIds 取消冲销的源单
     */
    public static void writeOff(List<Long> srcBillIds) {
        List<Long> premIds = new ArrayList<>(2);
        // Premium bills already written off (hadwrittenoff) but not themselves write-off bills are
        // the ones to restore.
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "id", new QFilter[]{
                new QFilter("sourcebillid", "in", srcBillIds), new QFilter("ispremium", "=", Boolean.TRUE),
                new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.TRUE)})) {
            premIds.add(row.getLong("id"));
        }
        // The method returns early when there are no such premium bills or no write-off bills for
        // them, so nothing is unaudited or written back.
        if (premIds.isEmpty()) {
            return;
        }
        List<Object> writeOffIds = new ArrayList<>(premIds.size());
        // Write-off bills are those whose source is one of these premium bills and whose
        // iswrittenoff flag is set.
        for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "id", new QFilter[]{
                new QFilter("sourcebillid", "in", premIds), new QFilter("iswrittenoff", "=", Boolean.TRUE)})) {
            writeOffIds.add(row.getLong("id"));
        }
        if (writeOffIds.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("fiap_unaduit_mode", "true");
        // The unaudit runs as one batch over all write-off bills, with the option variables set
        // above.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", writeOffIds.toArray(), option);
        OperationHelper.assertResult(result);
        // 质保金单据恢复后重新锁定源单金额（冲销时已释放）
        PremiumWBFinBillServiceHelper.writeBackSources(Arrays.asList(BusinessDataServiceHelper.load(premIds.toArray(),
                EntityMetadataCache.getDataEntityType("ap_finapbill"))), 1);
    }
}
