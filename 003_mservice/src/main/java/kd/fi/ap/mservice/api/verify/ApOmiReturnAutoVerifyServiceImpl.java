/*
 * Supplies the verification base class with a return-specific verify template. Main bills load
 * from the entity whose key VerifyServiceHelper provides, using the parent's selectors, while the
 * payable-bill side is inherited unchanged.
 */
package kd.fi.ap.mservice.api.verify;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.ApOminreturnVerifyService;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 *
 * 采购组织者模式 - 采购退货单核销接口实现
 * 
 */
public class ApOmiReturnAutoVerifyServiceImpl extends ApPurInVerifyServiceImpl {

    @Override
    protected AbstractVerifyTemplate getService() {
        return new ApOminreturnVerifyService();
    }

    @Override
    protected DynamicObject[] getMainBills(Set<Long> billIds) {
        // The entity key is looked up on each call rather than fixed, so it follows whatever
        // VerifyServiceHelper returns.
        String omInbillkey = VerifyServiceHelper.getOmInBillKey();
        DynamicObject[] mainBills = BusinessDataServiceHelper.load(omInbillkey, getMainSelector(),
            new QFilter[] {
                new QFilter("id", QCP.in, billIds) ,
                new QFilter("billentry.logisticsbill", QCP.equals, false)
            });
        return mainBills;
    }
}
