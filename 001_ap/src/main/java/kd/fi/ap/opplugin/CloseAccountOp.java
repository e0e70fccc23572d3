/*
 * Operation plugin for closing and reopening payables accounts by date. The operation key chooses
 * the mode: closeaccount adds CloseAccountValidator and anything else adds
 * AntiCloseAccountValidator, each given the closedate option. Inside the transaction, each
 * organisation's close records and balances are added or removed, and its current date is moved to
 * the day after closedate and saved.
 */
package kd.fi.ap.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.validator.AntiCloseAccountValidator;
import kd.fi.ap.validator.CloseAccountValidator;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 应付关账（closeaccount，关到选项 closedate 当天）与反关账（anticloseaccount，反关到选项 closedate 当天）操作插件：
 * 关账记录与余额随之增删，当前日期为关账日期的后一天
 */
public class CloseAccountOp extends AbstractOperationServicePlugIn {

    private Date getCloseDate() {
        // closedate is read as text in yyyy-MM-dd form and parsed again on each call.
        return DateUtils.parseDate(getOption().getVariableValue("closedate"), "yyyy-MM-dd");
    }

    private boolean isClose() {
        // Any key other than closeaccount is treated as reopening.
        return "closeaccount".equals(operateMeta.get("key"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        if (isClose()) {
            CloseAccountValidator validator = new CloseAccountValidator();
            validator.setCloseDate(getCloseDate());
            e.addValidator(validator);
        } else {
            AntiCloseAccountValidator validator = new AntiCloseAccountValidator();
            validator.setAntiCloseDate(getCloseDate());
            e.addValidator(validator);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Date closeDate = getCloseDate();
        for (DynamicObject info : e.getDataEntities()) {
            long orgId = info.getLong("org.id");
            QFilter orgFilter = new QFilter("org", "=", orgId);
            if (isClose()) {
                // The record for that date is created only once, so closing again on the same date
                // adds no duplicate; balances are then rebuilt from closedate.
                if (!QueryServiceHelper.exists("ap_closerecord", new QFilter[]{orgFilter, new QFilter("closedate", "=", closeDate)})) {
                    DynamicObject close = BusinessDataServiceHelper.newDynamicObject("ap_closerecord");
                    close.set("org", orgId);
                    close.set("closedate", closeDate);
                    SaveServiceHelper.save(new DynamicObject[]{close});
                }
                new BalanceRebuildService(orgId, closeDate, "ap").rebuild();
            } else {
                // Reopening removes close records dated after closedate and balances whose
                // stopdate is after it; the record on closedate itself remains.
                DeleteServiceHelper.delete("ap_closerecord", new QFilter[]{orgFilter, new QFilter("closedate", ">", closeDate)});
                DeleteServiceHelper.delete("ap_newbalance", new QFilter[]{orgFilter, new QFilter("stopdate", ">", closeDate)});
            }
            // Both modes set currentdate to closedate plus one day, e.g. closing on the last day
            // of a month makes the first of the next month current.
            info.set("currentdate", DateUtils.getNextDay(closeDate, 1));
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
    }
}
