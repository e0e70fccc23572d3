/*
 * Blocks submission of business payable bills whose lines come from purchase inbound lines but
 * differ from them in measurement unit or unit price, when the bill's organization has the
 * ap_estimation parameter on. Bills marked adjust, revaluation, had revaluation or write-off
 * business are skipped in both steps. First, the source inbound lines of all qualifying bills are
 * queried in one call and keyed by entry id. Then each bill line whose line type matches its
 * source line is compared. The parameter is read once per organization and cached in a map.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 组织启用应付暂估时，关联采购入库单的业务应付单提交时计量单位、单价须与上游采购入库单一致
 */
public class BusApBillSumbitPurinBillValidator extends AbstractValidator {

    /**
     * Cache from organization id to the ap_estimation flag, so that each organization's parameter
     * is read once per validator instance.
     */
    private final Map<Long, Boolean> calParam = new HashMap<>(2);

    @Override
    public void validate() {
        // An empty map means no bill has a usable source line, so validation ends without reading
        // any parameter.
        Map<Long, DynamicObject> purEntrys = this.getSourPurBus();
        if (purEntrys.size() > 0) {
            this.validateData(purEntrys);
        }
    }

    /**
     * 获取来源采购入库单行信息
     *
     * @return 行id，实体数据
     */
    private Map<Long, DynamicObject> getSourPurBus() {
        Map<Long, DynamicObject> purBillEntrys = new HashMap<>(2);
        List<Long> purBillIds = new ArrayList<>(2);
        List<Long> purEntryIds = new ArrayList<>(2);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject busBill = data.getDataEntity();
            String sourceBillType = busBill.getString("sourcebilltype");
            // Only bills whose header source type is a purchase inbound bill contribute lines, and
            // the same four flags used in validateData exclude a bill here too.
            if ("im_purinbill".equals(sourceBillType)) {
                boolean isadjust = busBill.getBoolean("isadjust");
                boolean isReval = busBill.getBoolean("isrevaluation");
                boolean hadReval = busBill.getBoolean("hadrevaluation");
                boolean writeoffbusiness = busBill.getBoolean("writeoffbusiness");
                if (isadjust || isReval || hadReval || writeoffbusiness) {
                    continue;
                }
                DynamicObjectCollection entrys = busBill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entrys) {
                    Long purBillId = row.getLong("e_srcbillid");
                    Long purEntryId = row.getLong("e_srcentryid");
                    // A line without a source entry id has nothing to compare against.
                    if (purEntryId == null || purEntryId == 0) {
                        continue;
                    }
                    purEntryIds.add(purEntryId);
                    purBillIds.add(purBillId);
                }
            }
        }
        if (purEntryIds.size() > 0) {
            // Filtering on bill ids and entry ids together returns one flattened row per matching
            // inbound entry with its billentry fields, so each row can be keyed by its entry id.
            DynamicObjectCollection purBills = QueryServiceHelper.query("im_purinbill", "billentry.id,billentry.linetype,billentry.unit.id,billentry.price",
                    new QFilter[]{new QFilter("id", "in", purBillIds), new QFilter("billentry.id", "in", purEntryIds)});
            for (DynamicObject purBill : purBills) {
                purBillEntrys.put(purBill.getLong("billentry.id"), purBill);
            }
        }
        return purBillEntrys;
    }

    /**
     * Adds one error per line whose unit or price differs, so a bill with several differing lines
     * gets several messages carrying its bill number.
     */
    private void validateData(Map<Long, DynamicObject> purEntrys) {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject busBill = data.getDataEntity();
            String billNo = busBill.getString("billno");
            boolean isadjust = busBill.getBoolean("isadjust");
            boolean isReval = busBill.getBoolean("isrevaluation");
            boolean hadReval = busBill.getBoolean("hadrevaluation");
            boolean writeoffbusiness = busBill.getBoolean("writeoffbusiness");
            if (isadjust || isReval || hadReval || writeoffbusiness) {
                continue;
            }
            Long orgId = busBill.getLong("org.id");
            Boolean param = this.calParam.get(orgId);
            if (param == null) {
                param = this.getCalParam(orgId);
                this.calParam.put(orgId, param);
            }
            // With the parameter off for the bill's organization, the bill is not checked at all.
            if (!param) {
                continue;
            }
            DynamicObjectCollection busEntrys = busBill.getDynamicObjectCollection("entry");
            for (DynamicObject busEntry : busEntrys) {
                Long purEntryId = busEntry.getLong("e_srcentryid");
                if (purEntryId == null || purEntryId == 0) {
                    continue;
                }
                DynamicObject purEntry = purEntrys.get(purEntryId);
                // Source lines the query did not return are not checked.
                if (purEntry == null) {
                    continue;
                }
                // 业务行类型
                DynamicObject busLineType = busEntry.getDynamicObject("linetype");
                // 采购行类型
                Long purLinTypeId = purEntry.getLong("billentry.linetype");

                // The comparison applies only when both lines have a line type and the types are
                // the same; a source line type of 0, or a different type, skips the line.
                if (busLineType == null || purLinTypeId == 0 || !purLinTypeId.equals(busLineType.getLong("id"))) {
                    continue;
                }
                // 业务单位
                Long busEntryUnit = busEntry.getLong("e_measureunit.id");
                // 业务单价
                BigDecimal busEntryprice = busEntry.getBigDecimal("e_unitprice");
                // 采购单位
                Long purEntryUnit = purEntry.getLong("billentry.unit.id");
                // 采购单价
                BigDecimal purEntryprice = purEntry.getBigDecimal("billentry.price");
                // The price is compared with compareTo so that scale does not count: 10.0 and
                // 10.00 are equal here, while equals would treat them as different.
                if (busEntryUnit.equals(purEntryUnit) && busEntryprice.compareTo(purEntryprice) == 0) {
                    continue;
                }
                this.addErrorMessage(data,
                        String.format(ResManager.loadKDString("单据编号%s：计量单位、单价必须与上游采购入库单一致，若需修改请关闭存货核算系统参数”启用应付暂估“后再提交。", "BusApBillSumbitPurinBillValidator_0", "fi-ap-opplugin", new Object[0]), billNo));
            }
        }
    }

    /**
     * Reads ap_estimation from the cached application parameter of the given organization; a
     * missing value counts as off.
     */
    private Boolean getCalParam(Long orgId) {
        AppParam appParam = new AppParam("/KIUHEXROK3D", orgId);
        appParam.setViewType("10");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ap_estimation");
        if (value == null) {
            return Boolean.FALSE;
        }
        return (Boolean) value;
    }
}
