// Stand-in for the AR/AP common module: push-bill API that makes liquidation bills; the subclass names the target
package kd.fi.arapcommon.api.push;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.helper.OperationHelper;

public abstract class AbstractPushLiquidationService implements IPushBillService {

    protected abstract String getTargetEntity();

    public abstract String getServiceName();

    /** pushes by the default rule */
    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return assignBillEntryPush(sourEntity, sourEntryEntity, paramList, null);
    }

    /**
     * pushes the params' source rows to getTargetEntity() by the rule (none: the pair's default rule), sets on each row the
     * values its param gives, and saves the targets; returns their ids
     */
    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        List<DynamicObject> targets = AbstractPushBillService.push(sourEntity, sourEntryEntity, getTargetEntity(), paramList, ruleId,
                new HashMap<>());
        for (DynamicObject target : targets) {
            for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(p.getName() + "_lk") != null) {
                    setRowValues(target.getDynamicObjectCollection(p.getName()), p.getName() + "_lk", paramList,
                            target.getBigDecimal("exchangerate"));
                }
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", getTargetEntity(), targets.toArray(new DynamicObject[0]),
                OperateOption.create());
        OperationHelper.assertResult(result);
        return result.getSuccessPkIds();
    }

    /** the values of the param of the source row each pushed row is linked to; the local amount follows an amount set, at the rate */
    private static void setRowValues(List<DynamicObject> rows, String lk, List<AssignBillPushParam> paramList, BigDecimal rate) {
        for (DynamicObject row : rows) {
            for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                for (AssignBillPushParam param : paramList) {
                    if (String.valueOf(param.getSourBillEntryId()).equals(String.valueOf(link.get(lk + "_sid")))) {
                        param.getTarFieldValueMap().forEach((k, v) -> {
                            if (row.containsProperty(k)) {
                                row.set(k, v);
                            }
                        });
                        if (param.getTarFieldValueMap().containsKey("unsettleamt") && !param.getTarFieldValueMap().containsKey("lqdlocalamt")) {
                            row.set("lqdlocalamt", row.getBigDecimal("unsettleamt").multiply(rate).setScale(2, RoundingMode.HALF_UP));
                        }
                    }
                }
            }
        }
    }
}
