package kd.fi.ap.writeback;

import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @desc 汇兑损益单生成凭证回写
 */
public class DapVoucherWriteBackAdjExch extends AbstractDapVoucherWriteBack {

}
