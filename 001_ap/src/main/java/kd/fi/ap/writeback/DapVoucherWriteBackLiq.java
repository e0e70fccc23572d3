package kd.fi.ap.writeback;

import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @desc 清账单生成凭证回写
 */
public class DapVoucherWriteBackLiq extends AbstractDapVoucherWriteBack {

}
