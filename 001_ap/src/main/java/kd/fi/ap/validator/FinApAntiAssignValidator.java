/*
 * Validates cancelling invoice assignment on payable bills. It rejects bills in status "A" and
 * bills with no invoice entries. It also rejects status "C" bills when the org's ap_033 parameter
 * is on, and bills with no invoice row sourced as an assigned invoice. The ap_033 value is read
 * once per org and cached in a map for the rest of this validate call.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应付单取消指定发票的校验
 */
public class FinApAntiAssignValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, Boolean> paramMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // A status "A" bill gets only this message, because continue skips every later check.
            if ("A".equals(info.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("暂存态不允许取消指定。", "FinApAntiAssignValidator_3", "fi-ap-opplugin", new Object[0]));
                continue;
            }
            String billStatus = info.getString("billstatus");
            long orgPk = info.getLong("org.id");

            // 按组织缓存应付参数 ap_033
            Boolean param = paramMap.get(orgPk);

            // The parameter is fetched only on the first bill of each org, and later bills of the
            // same org reuse the cached value.
            if(param == null){
                param = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_033");
                paramMap.put(orgPk, param);
            }

           DynamicObjectCollection invEntrys = info.getDynamicObjectCollection("inventry");

            // 收集发票明细的行来源
            Set<String> entrySrctypes = new HashSet<>(8);
            for (DynamicObject invEntry : invEntrys) {
                entrySrctypes.add(invEntry.getString("i_srctype"));
            }

            // An empty invoice entry leaves nothing to release, so the remaining checks are
            // skipped.
            if (invEntrys.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("没有指定发票，无需取消指定。", "FinApAntiAssignValidator_0", "fi-ap-opplugin", new Object[0]));
                continue;
            }

            // There is no continue here, so an audited bill can also get the row-source message
            // below.
            if (param && "C".equals(billStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已审核，不允许释放发票。如需释放发票，请先反审核单据。", "FinApAntiAssignValidator_1", "fi-ap-opplugin", new Object[0]));
            }

            // One invoice row with the ASSIGNINVOICE source value is enough for the cancellation
            // to pass this check.
            boolean contains = entrySrctypes.contains(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue());
            if (!contains) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("发票明细的行来源不为“应付指定发票”，无需取消指定。\n" +
                        "若需释放发票请按以下内容处理：" +
                        "行来源为“发票采集”、“应收协同”、“供应商协同”，需删除发票行；" +
                        "行来源为“发票指定应付”，需找到对应收票单进行取消指定；" +
                        "行来源为“发票下推”、“发票匹配”，需删除应付单。", "FinApAntiAssignValidator_2", "fi-ap-opplugin", new Object[0]));
            }
        }
    }
}
