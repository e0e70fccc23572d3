/*
 * Verifies purchase receiving bills against payable bills. Main bills load from im_purreceivebill
 * with the parent's main selector and the same id and logisticsbill filters, while the assisting
 * side and its selector stay as inherited.
 */
package kd.fi.ap.mservice.api.verify;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.verify.ApPurRecedVerifyService;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 采购收货单自动核销接口
 */
public class ApPurRecedAutoVerifyServiceImpl extends ApPurInVerifyServiceImpl {

    /**
     * Pairs the receiving bills with ApPurRecedVerifyService, creating a new instance per call.
     */
    @Override
    protected AbstractVerifyTemplate getService() {
        return new ApPurRecedVerifyService();
    }

    @Override
    protected DynamicObject[] getMainBills(Set<Long> billIds) {
        DynamicObject[] mainBills = BusinessDataServiceHelper.load("im_purreceivebill", getMainSelector(),
                new QFilter[] {
                        new QFilter("id", QCP.in, billIds)
                        , new QFilter("billentry.logisticsbill", QCP.equals, false)
                });
        return mainBills;
    }
}
