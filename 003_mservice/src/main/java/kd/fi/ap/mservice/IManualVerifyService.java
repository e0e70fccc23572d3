/*
 * Declares manual verification of chosen main rows against assistant rows, steered by a
 * ManualVerifyParam.
 */
package kd.fi.ap.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.vo.ManualVerifyParam;

/**
 * 应付手工核销服务
 */
public interface IManualVerifyService {
    void manualVerify(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualVerifyParam manualParam);
}
