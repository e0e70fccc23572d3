package kd.fi.ap.writeback;

import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @desc 其它应付单生成凭证回写
 */
public class DapVoucherWriteBackOtherBill extends AbstractDapVoucherWriteBack {

}
