/*
 * Declares automatic verification of payable bills, as main or assistant side or by main and
 * assistant id sets under a scheme, and its undoing by keys.
 */
package kd.fi.ap.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付自动核销服务
 */
public interface IAutoVerifyService {
    void autoVerify(DynamicObject[] objArr, boolean isMain);

    void autoVerify(Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme);

    void unAutoVerify(Object[] pks, boolean isMain);

    void unAutoVerifyByEntity(Object[] pks, String entityName);
}
