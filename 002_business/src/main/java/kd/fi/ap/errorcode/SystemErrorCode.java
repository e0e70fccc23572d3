/*
 * Factory methods for accounts-payable error codes; each call builds a new ErrorCode with a fixed
 * code and a localized message whose %s the caller fills with an organisation name.
 */
package kd.fi.ap.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 应付系统错误码，消息中的 %s 为组织名称
 */
public class SystemErrorCode {

    private SystemErrorCode() {
    }

    public static ErrorCode ORGNAME_NOT_FINISHSET() {
        return new ErrorCode("ap.system.001", ResManager.loadKDString("组织%s未完成应付初始化设置。", "SystemErrorCode_0", "fi-ap-business", new Object[0]));
    }

    public static ErrorCode EXISTS_CLOSEACC_CANNOT_ANITCLOSE() {
        return new ErrorCode("ap.system.002", ResManager.loadKDString("组织：%s已经关账，不能反初始化！", "SystemErrorCode_1", "fi-ap-business", new Object[0]));
    }
}
