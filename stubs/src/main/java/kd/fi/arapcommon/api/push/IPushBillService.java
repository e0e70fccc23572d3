// Stand-in for the AR/AP common module: push-bill API that other modules reach through ArApServiceAPIFactory
package kd.fi.arapcommon.api.push;

import java.util.List;

import kd.fi.arapcommon.api.param.AssignBillPushParam;

public interface IPushBillService {
    List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList);

    List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId);
}
