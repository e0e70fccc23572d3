/*
 * Moves payables initialisation records to a later period. For each record it checks three things:
 * that initialisation has finished, that the target period starts later, and that closing has
 * reached it. The target is option reachperiod, otherwise the period after curperiod. A record
 * that passes gets a close record at the end of each skipped period, a balance rebuild and the new
 * curperiod, plus an adjustment record where its organisation takes part in exchange adjustment.
 * Records that fail are reported through addError and dropped from the operation's data entities.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.service.AdjExchService;

/**
 * 应付初始化结账操作插件：结到期间 reachperiod（缺省为下一期间），其前各期间须已关账；
 * 各结账期间期末记关账记录并重建余额，参与汇兑调整的组织记录新期间的调汇
 */
public class ClosePeriodOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AdjExchService adjExchService = new AdjExchService("ap");
        // The participation flags are fetched once for all organisations before the loop.
        Map<Long, Boolean> adjExchOrgs = adjExchService.getIsParticipateInAdjExchMap(adjExchService.getOrgIds(e.getDataEntities()));
        String reachPeriodId = getOption().getVariableValue("reachperiod", null);
        List<DynamicObject> closed = new ArrayList<>();
        for (DynamicObject info : e.getDataEntities()) {
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject curPeriod = info.getDynamicObject("curperiod");
            if (!info.getBoolean("isfinishinit")) {
                addError(info, ResManager.loadKDString("%s：组织未结束初始化，不能结账。", "ClosePeriodOp_0", "fi-ap-opplugin", org.getString("name")));
                continue;
            }
            // A reachperiod value is read as a bd_period primary key.
            DynamicObject reachPeriod = reachPeriodId == null ? PeriodHelper.getNextPeriod(curPeriod.getLong("id"))
                    : BusinessDataServiceHelper.loadSingle(Long.valueOf(reachPeriodId), "bd_period");
            // currentdate must not be earlier than the target period's start, e.g. for target P3 a
            // currentdate equal to P3's first day passes and one day earlier fails.
            Date reachDate = reachPeriod.getDate("begindate");
            if (!reachDate.after(curPeriod.getDate("begindate"))) {
                addError(info, ResManager.loadKDString("%s：结账到的期间应晚于当前期间。", "ClosePeriodOp_1", "fi-ap-opplugin", org.getString("name")));
                continue;
            }
            // 关账日期（当前日期的前一天）须不早于结账期间的期末
            if (info.getDate("currentdate").before(reachDate)) {
                addError(info, ResManager.loadKDString("%s：结账期间未完成关账，不能结账。", "ClosePeriodOp_2", "fi-ap-opplugin", org.getString("name")));
                continue;
            }
            // Example: with current period P1 and target P3, records are added at the end dates of
            // P1 and P2; the loop stops at P3 because its start is not before the target start.
            for (DynamicObject period = curPeriod; period.getDate("begindate").before(reachDate);
                    period = PeriodHelper.getNextPeriod(period.getLong("id"))) {
                addCloseRecord(org, period.getDate("enddate"));
            }
            // Balances are rebuilt from the start of the old current period, before curperiod
            // moves.
            new BalanceRebuildService((Long) org.getPkValue(), curPeriod.getDate("begindate"), "ap").rebuild();
            info.set("curperiod", reachPeriod);
            SaveServiceHelper.save(new DynamicObject[]{info});
            if (Boolean.TRUE.equals(adjExchOrgs.get((Long) org.getPkValue()))) {
                adjExchService.insertAdjExchRecord(info, true);
            }
            closed.add(info);
        }
        // Only records that passed every check stay in the operation; the rest already carry
        // errors.
        e.setDataEntities(closed.toArray(new DynamicObject[0]));
    }

    private void addCloseRecord(DynamicObject org, Date closeDate) {
        QFilter[] filters = {new QFilter("org", "=", org.getPkValue()), new QFilter("closedate", "=", closeDate)};
        // An existing record for the same organisation and date is kept and not added again.
        if (!QueryServiceHelper.exists("ap_closerecord", filters)) {
            DynamicObject close = BusinessDataServiceHelper.newDynamicObject("ap_closerecord");
            close.set("org", org);
            close.set("closedate", closeDate);
            SaveServiceHelper.save(new DynamicObject[]{close});
        }
    }

    private void addError(DynamicObject info, String message) {
        // Each error is tied to the record's primary key, and any single error marks the whole
        // result as failed.
        OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, info.getPkValue());
        error.setMessage(message);
        operationResult.addErrorInfo(error);
        operationResult.setSuccess(false);
    }
}
