/*
 * Pushes source bills into payable bills (ap_finapbill) as write-offs through
 * AbstractPushBillService, always using the fixed rule id held in writeOffRuleId. checkParam
 * extends the parent's validation by running WriteoffVerify on the distinct source bill ids, and a
 * failed check throws its message as a KDBizException. Both entry-level push methods refuse the
 * request with a localized business exception under the key ApWriteOffServiceImpl_0.
 */
package kd.fi.ap.mservice.api.writeoff;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;

public class ApWriteOffServiceImpl extends AbstractPushBillService {

    /**
     * This conversion rule is used for every whole-bill push; the three-argument overload ignores
     * its own ruleId in favour of this value.
     */
    private String writeOffRuleId = "520819751337865216";

    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        return assignBillPush(sourEntity,paramList,writeOffRuleId);
    }

    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // Any rule id the caller passes is replaced, so both overloads push with the same rule.
        ruleId = writeOffRuleId;
        return super.assignBillPush(sourEntity, paramList, ruleId);
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        throw new KDBizException(ResManager.loadKDString("\u5e94\u4ed8\u5355\u51b2\u9500\u4e0d\u652f\u6301\u6307\u5b9a\u6e90\u5355\u5206\u5f55\u51b2\u9500\uff01", "ApWriteOffServiceImpl_0", "fi-ap-mservice", new Object[0]));
    }

    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        throw new KDBizException(ResManager.loadKDString("\u5e94\u4ed8\u5355\u51b2\u9500\u4e0d\u652f\u6301\u6307\u5b9a\u6e90\u5355\u5206\u5f55\u51b2\u9500\uff01", "ApWriteOffServiceImpl_0", "fi-ap-mservice", new Object[0]));
    }

    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        // Collecting into a set removes duplicate source ids when several params name the same
        // bill.
        Set<Long> srcBillIds = paramList.stream().map(e -> e.getSourBillId()).collect(Collectors.toSet());
        // An empty parameter list skips WriteoffVerify entirely.
        if(srcBillIds.size()>0) {
            CheckResult result = WriteoffVerify.check(srcBillIds.toArray());
            if (!result.isIspass()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }

    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    public String getServiceName() {
        return ServiceNameEnum.FINAPWRITEOFF.getValue();
    }
}
