/*
 * Keeps the parent's loading and selectors for purchase inbound and payable bills, and swaps in
 * only the purchase return verify template.
 */
package kd.fi.ap.mservice.api.verify;

import kd.fi.ap.mservice.verify.ApPurreturnVerifyService;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 *
 * 应付采购退料单核销接口实现
 *
 */
public class ApPurOutVerifyServiceImpl extends ApPurInVerifyServiceImpl {

    @Override
    protected AbstractVerifyTemplate getService() {
        return new ApPurreturnVerifyService();
    }

}
