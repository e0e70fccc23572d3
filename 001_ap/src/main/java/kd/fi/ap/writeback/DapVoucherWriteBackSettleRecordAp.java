package kd.fi.ap.writeback;

import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @desc 应付结算记录生成凭证回写
 */
public class DapVoucherWriteBackSettleRecordAp extends AbstractDapVoucherWriteBack {

}
