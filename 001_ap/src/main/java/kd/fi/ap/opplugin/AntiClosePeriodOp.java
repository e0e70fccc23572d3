/*
 * Reopens the last closed period of each selected AP init record, inside the operation's
 * transaction. A record is skipped when initialisation is not finished or its current period does
 * not begin after the start period. Otherwise getPrePeriod finds the period to reopen. Exchange
 * adjustment for the current period is then cancelled, and the org's close records and balances
 * from the reopened period on are deleted. The stored init record is then saved with that period
 * as current, and the operation's own entity is given the same value.
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.AdjExchService;

/**
 * 应付初始化反结账操作插件：重新打开组织最后一个已结账期间
 */
public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AdjExchService adjExchService = new AdjExchService("ap");
        for (DynamicObject info : e.getDataEntities()) {
            // The stored init record is read by the entity's key, and this loaded copy is the one
            // saved below.
            DynamicObject init = BusinessDataServiceHelper.loadSingle(info.getPkValue(), "ap_init");
            DynamicObject curPeriod = init.getDynamicObject("curperiod");
            DynamicObject startPeriod = init.getDynamicObject("startperiod");
            // 未结束初始化或仍在启用期间：没有已结账的期间
            if (!init.getBoolean("isfinishinit")
                    || curPeriod.getDate("begindate").compareTo(startPeriod.getDate("begindate")) <= 0) {
                continue;
            }
            // For example, a current period 3 of a monthly period type yields period 2 of that
            // type.
            DynamicObject lastPeriod = getPrePeriod(curPeriod);
            DynamicObject org = init.getDynamicObject("org");
            // The same org filter limits both deletions, so other orgs' close records and balances
            // stay untouched.
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            // 1、取消当前期间的调整汇兑（调汇单及调汇记录）
            adjExchService.cancelAdj(org, curPeriod, true);
            // 2、删除重新打开期间期末及之后的关账记录、期间开始之后的余额
            DeleteServiceHelper.delete("ap_closerecord",
                    new QFilter[]{orgFilter, new QFilter("closedate", ">=", lastPeriod.getDate("enddate"))});
            // Close records dated on or after the reopened period's end date go, which includes
            // that period's own close. Balances starting at or after its begin date go too,
            // including its own.
            DeleteServiceHelper.delete("ap_newbalance",
                    new QFilter[]{orgFilter, new QFilter("startdate", ">=", lastPeriod.getDate("begindate"))});
            // 3、当前期间回到上一期间
            init.set("curperiod", lastPeriod);
            SaveServiceHelper.save(new DynamicObject[]{init});
            // This keeps the operation's data entity in step with the saved init record for later
            // stages of the operation.
            info.set("curperiod", lastPeriod);
        }
    }

    /** 同期间类型下的上一个非调整期间 */
    private DynamicObject getPrePeriod(DynamicObject period) {
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype.id"))
                .and("begindate", "<", period.getDate("begindate"))
                .and("isadjustperiod", "=", Boolean.FALSE);
        // Sorting by begindate descending and loading one row gives the nearest earlier period.
        // Adjustment periods are filtered out, so the reopened period is a regular one.
        return BusinessDataServiceHelper.load("bd_period", "id,begindate,enddate", filter.toArray(), "begindate desc", 1)[0];
    }
}
