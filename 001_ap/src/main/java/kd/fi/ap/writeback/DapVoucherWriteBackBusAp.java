package kd.fi.ap.writeback;

import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @desc 应付单生成凭证回写
 */
public class DapVoucherWriteBackBusAp extends AbstractDapVoucherWriteBack {

}
