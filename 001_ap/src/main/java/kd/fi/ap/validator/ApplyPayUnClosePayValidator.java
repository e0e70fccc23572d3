/*
 * Rejects reopening a payment application unless its status is D and, when its header source type
 * is ap_finapbill, the linked payable lines still hold enough unlocked amount to cover what the
 * application would lock again. For the whole batch, the code first gathers the BOTP source rows
 * of every application line in one pass. It also loads the source payable bills with their detail
 * and plan unlocked amounts. Each application is then checked against these shared lookups in
 * memory. A per-organization settlement parameter, cached for the life of the validator, decides
 * which of the two unlocked amounts is summed.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 付款申请单 - 反关闭
 */
@Deprecated
public class ApplyPayUnClosePayValidator extends AbstractValidator {

    /**
     * Cache from settlement organization id to its AP settlement parameter, filled lazily by
     * judgeSourceBill so that each organization is looked up only once per validator instance.
     */
    private Map<Long, Integer> settleParam = new HashMap<>(8);

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Loading is done once for the whole batch, so the per-bill checks below only filter data
        // already in memory.
        Tuple<List<BFRow>, DynamicObject[]> tuple = prepareSrcData(datas);
        List<BFRow> bfRows = tuple.item1;
        DynamicObject[] finBills = tuple.item2;
        // 应付单分录与账务待锁定金额
        Map<Object, BigDecimal> entryUnLockMap = Stream.of(finBills)
            .map(v -> v.getDynamicObjectCollection("detailentry"))
            .flatMap(Collection::stream)
            .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getBigDecimal("unlockamt")));
        // 应付单分录与资金待锁定金额
        Map<Object, BigDecimal> planUnLockMap = Stream.of(finBills)
            .map(v -> v.getDynamicObjectCollection("planentity"))
            .flatMap(Collection::stream)
            .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getBigDecimal("unplanlockamt")));
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // A status other than D gets the error whose text says only closed payment
            // applications may be reopened, and the amount check is skipped for that bill.
            if (!bill.getString("billstatus").equals("D")) {
                this.addErrorMessage(data,
                    ResManager.loadKDString("只有关闭状态的付款申请允许反关闭。", "ApplyPayUnClosePayValidator_0", "fi-ap-opplugin", new Object[0]));
            } else if ("ap_finapbill".equals(bill.getString("sourcebilltype"))) {
                // Only applications generated from payable bills are checked against upstream
                // amounts; other source types pass once the status is right.
                if (this.judgeSourceBill(bill, bfRows, entryUnLockMap, planUnLockMap)) {
                    this.addErrorMessage(data, ResManager.loadKDString("上游额度不够，不允许反关闭付款申请。", "ApplyPayUnClosePayValidator_1",
                        "fi-ap-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns true when some application line with an outstanding amount cannot be covered by the
     * unlocked amount of its source payable lines. For each line, the amount to lock is approved
     * minus paid. The unlocked amounts of all source rows linked to that line are summed, and the
     * first line that falls short ends the check. Example: approved 100 and paid 30 give 70 to
     * lock; source rows holding 40 and 20 unlocked sum to 60, which is below 70, so the method
     * returns true.
     */
    private boolean judgeSourceBill(DynamicObject info, List<BFRow> bfRows, Map<Object, BigDecimal> entryUnLockMap,
                                    Map<Object, BigDecimal> planUnLockMap) {
        Long orgPk = info.getLong("settleorg.id");
        Integer param = settleParam.get(orgPk);
        // 按结算组织缓存结算参数
        if (param == null) {
            param = ArApHelper.getApSettleParam(orgPk);
            settleParam.put(orgPk, param);
        }
        // BOTP rows for the whole batch are shared across calls, so they are narrowed here to this
        // application by its bill id.
        List<BFRow> curBfRows = bfRows.stream()
            .filter(v -> v.getId().getBillId().compareTo(info.getLong("id")) == 0)
            .collect(Collectors.toList());

        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            BigDecimal lockamt = entry.getBigDecimal("e_approvedamt").subtract(entry.getBigDecimal("e_paidamt"));
            // A fully paid line locks nothing, so it cannot fail the check.
            if (lockamt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            List<BFRow> entryRows = curBfRows.stream()
                .filter(v -> v.getId().getEntryId().longValue() == entry.getLong("id"))
                .collect(Collectors.toList());
            BigDecimal unlockamt = BigDecimal.ZERO;
            // 在此判断利用待锁定金额
            for (BFRow entryRow : entryRows) {
                // The source-side entry id keys the unlocked amount maps; a source row that is not
                // a loaded payable detail or plan row adds zero.
                Long entryId = entryRow.getSId().getEntryId();
                // 结算参数为1时取明细待锁定金额，否则取计划待锁定金额
                if (1 == param) {
                    unlockamt = unlockamt.add(entryUnLockMap.getOrDefault(entryId, BigDecimal.ZERO));
                } else {
                    unlockamt = unlockamt.add(planUnLockMap.getOrDefault(entryId, BigDecimal.ZERO));
                }
            }
            // Only a strictly smaller sum fails; an equal sum is enough.
            if (unlockamt.compareTo(lockamt) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the primary keys of every application line in the batch, fetches their BOTP source
     * rows, and loads only the payable bills those rows point to. Returns the full row list
     * together with the payable bills, which carry only the detail and plan unlocked amounts.
     */
    private Tuple<List<BFRow>, DynamicObject[]> prepareSrcData(ExtendedDataEntity[] datas) {
        List<Object> entryPks = Stream.of(datas)
            .map(ExtendedDataEntity::getDataEntity)
            .map(v -> v.getDynamicObjectCollection("entry"))
            .flatMap(Collection::stream)
            .map(DataEntityBase::getPkValue)
            .collect(Collectors.toList());
        List<BFRow> bfRows = BOTPHelper.loadSourceRowIds("ap_payapply", "entry", entryPks.toArray(new Long[0]));
        // The payable bill's table definition is used to keep only source rows whose source main
        // table is the payable table, since lines may be linked to other source types.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine("ap_finapbill", "ap_finapbill");

        // 关联应付单id
        Set<Long> srcFinBillIds = bfRows.stream()
            .filter(v -> v.getSId().getMainTableId().compareTo(tableDefine.getTableId()) == 0)
            .map(v -> v.getSId().getBillId())
            .collect(Collectors.toSet());
        QFilter qf = new QFilter("id", "in", srcFinBillIds);
        // Only the two unlocked amount fields are selected, which is all that validate reads from
        // these bills.
        DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill", "detailentry.unlockamt,planentity.unplanlockamt", new QFilter[]{qf});
        return Tuple.create(bfRows, finBills);
    }
}
