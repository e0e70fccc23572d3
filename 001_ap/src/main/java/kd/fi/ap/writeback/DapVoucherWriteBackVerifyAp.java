package kd.fi.ap.writeback;

import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @desc 应付核销生成凭证回写
 */
public class DapVoucherWriteBackVerifyAp extends AbstractDapVoucherWriteBack {

}
