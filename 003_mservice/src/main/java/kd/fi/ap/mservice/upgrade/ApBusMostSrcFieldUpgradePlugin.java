/*
 * For AP write-off business bills flagged as adjustments, resets the most-source fields so they
 * point past the adjustment bill to that bill's own source. afterExecuteSqlWithResult skips the
 * work when queryApIsNotInit() is true; otherwise it calls upgrade(), which handles only the
 * ap_busbill entity. upgradeBusBills loads all matching bills once and indexes both the bills and
 * their entry rows by id. For each bill whose source bill is also in the loaded set, it copies
 * that source's source ids into the header and the matching rows. Only those bills are saved, in
 * one call.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 存量数据升级核销业务单据的最源头业务单据字段
 *
 */
public class ApBusMostSrcFieldUpgradePlugin implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        String log = "";
        boolean success = true;
        String info = "";

        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }

        // 生成初始化日志
        Map<String, Object> resultMap = new HashMap<>(4);
        log = "ArApBusMostSrcFieldUpgradePlugin Upgrade SUCCESS!";
        info = log;
        resultMap.put("success", success);
        resultMap.put("log",     log);
        resultMap.put("el",      "");
        resultMap.put("info",    info);

        // 开始升级
        try {
            this.upgrade();
        } catch (Exception e) {
            // The map still says success true; only log and info carry the stack trace.
            log = ArApHelper.getStackTraceMessage(e);
            info = log;
            resultMap.put("success", success);
            resultMap.put("log",     log);
            resultMap.put("el",      "");
            resultMap.put("info",    info);
        }
        return new UpgradeResult(resultMap);
    }

    private void upgrade() {

        // ap
        this.upgradeBusBills(false);
    }

    /**
     * isAr picks the entity. Both header filters must hold, so only write-off bills that are also
     * adjustments are loaded.
     */
    private void upgradeBusBills(boolean isAr) {
        String billEntity = isAr ? "ar_busbill" : "ap_busbill";
        QFilter filter = new QFilter("writeoffbusiness", "=", Boolean.TRUE);
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        String selector = "id,sourcebillid,entry.id,entry.e_srcentryid,entry.e_srcbillid,mostsrcbusbillid"
                + ",entry.e_mostsrcbusentryid,entry.e_mostsrcbusbillid";
        // The selector loads only the id fields this method reads or writes.
        DynamicObject[] allWriteOffBill = BusinessDataServiceHelper.load(billEntity, selector, new QFilter[] { filter });
        if (allWriteOffBill.length == 0) {
            return;
        }

        Map<Long, DynamicObject> allWriteOffBillMap = new HashMap<>(64);
        // 单据分录行，也需要缓存起来，提高性能，后面更新行源头的时候不用遍历
        Map<Long, DynamicObject> busBillRowMap = new HashMap<>(64);
        for (DynamicObject busBill : allWriteOffBill) {
            allWriteOffBillMap.put(busBill.getLong("id"), busBill);
            // 缓存分录行
            DynamicObjectCollection entry = busBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                busBillRowMap.put(row.getLong("id"), row);
            }
        }

        // 收集符合条件的要保存的数据
        List<DynamicObject> toSaveWriteOffBills = new ArrayList<>(allWriteOffBill.length);
        Iterator<Map.Entry<Long, DynamicObject>> iterator = allWriteOffBillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject writeOffBill = iterator.next().getValue();
            Long sourceBillId = writeOffBill.getLong("sourcebillid");
            // The source is looked up only within the loaded set. A bill whose source is not
            // itself a loaded adjusted write-off bill is skipped unchanged.
            DynamicObject srcAdjustBill = allWriteOffBillMap.get(sourceBillId);
            // 上游单据未找到
            if (srcAdjustBill == null) {
                continue;
            }

            // 调整单的重点在于，需要修改核销业务单据的最源头业务单据字段
            writeOffBill.set("mostsrcbusbillid", srcAdjustBill.getLong("sourcebillid"));
            DynamicObjectCollection entry = writeOffBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // 修改最源头业务单据的上游行ID和单据ID
                DynamicObject srcAdjustRow = busBillRowMap.get(row.getLong("e_srcentryid"));
                if (srcAdjustRow != null) {
                    row.set("e_mostsrcbusentryid", srcAdjustRow.get("e_srcentryid"));
                    row.set("e_mostsrcbusbillid", srcAdjustRow.get("e_srcbillid"));
                }
            }
            // A bill is queued for saving once its source bill is found, even if none of its rows
            // matched.
            toSaveWriteOffBills.add(writeOffBill);
        }

        // Skips the save call when no bill had a loaded source.
        if (EmptyUtils.isNotEmpty(toSaveWriteOffBills)) {
            // 只保存修改后的数据
            SaveServiceHelper.save(toSaveWriteOffBills.toArray(new DynamicObject[0]));
        }
    }
}
