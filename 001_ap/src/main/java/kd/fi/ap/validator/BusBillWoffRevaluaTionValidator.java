/*
 * Rejects manual write-off of business payable bills in two cases: the bill itself is a
 * revaluation bill, or its source bill has already been revalued. The batch's source bill ids are
 * collected first, and one load finds those marked hadrevaluation. Both checks then run over every
 * bill, so one bill can receive both messages.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusBillWoffRevaluaTionValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<Long, String> srcBusBillNo = this.getHadRevaluaTionSrcBusBill();
        this.isRevalValidate();
        this.hadRevalValidate(srcBusBillNo);
    }

    /**
     * A bill is flagged when its sourcebillid, parsed as a long, is a key in the map of revalued
     * source bills; the message names both bill numbers.
     */
    private void hadRevalValidate(Map<Long, String> srcBusBillNo) {
        if (srcBusBillNo.size() > 0) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject busBill = dataEntity.getDataEntity();
                String srcBillId = busBill.getString("sourcebillid");
                // Bills without a source id are skipped, in the same way
                // getHadRevaluaTionSrcBusBill collects ids.
                if (srcBillId == null || "".equals(srcBillId)) {
                    continue;
                }
                String busBillNo = busBill.getString("billno");
                String srcBillNo = srcBusBillNo.get(Long.valueOf(srcBillId));
                if (srcBillNo != null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadResFormat("单据编号%1$s：上游暂估单%2$s已重估，不允许手工冲回。", "BusBillWoffRevaluaTionValidator_1", "fi-ap-opplugin", new Object[0]), busBillNo, srcBillNo));
                }
            }
        }
    }

    private void isRevalValidate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject busBill = dataEntity.getDataEntity();
            String busBillNo = busBill.getString("billno");
            boolean isReval = busBill.getBoolean("isrevaluation");
            if (isReval) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据编号%s：重估业务暂估单不允许手工冲回。若重估错误请使用重估功能。", "BusBillWoffRevaluaTionValidator_0", "fi-ap-opplugin", new Object[]{busBillNo}));
            }
        }
    }

    /**
     * Returns a map from source bill id to bill number that holds only sources with hadrevaluation
     * true; with no source ids it returns an empty map without querying.
     */
    private Map<Long, String> getHadRevaluaTionSrcBusBill() {
        Map<Long, String> srcBusBillNo = new HashMap<>(2);
        List<Long> srcIds = new ArrayList<>(2);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject busBill = dataEntity.getDataEntity();
            String srcBillId = busBill.getString("sourcebillid");
            if (srcBillId != null && !"".equals(srcBillId)) {
                srcIds.add(Long.valueOf(srcBillId));
            }
        }
        if (srcIds.size() == 0) {
            return srcBusBillNo;
        }
        // Both filters apply together, so source bills that have not been revalued are left out of
        // the map.
        DynamicObject[] hadRevalBusBills = BusinessDataServiceHelper.load("ap_busbill", "id,billno", new QFilter[]{new QFilter("id", "in", srcIds), new QFilter("hadrevaluation", "=", Boolean.TRUE)});
        for (DynamicObject bill : hadRevalBusBills) {
            srcBusBillNo.put(bill.getLong("id"), bill.getString("billno"));
        }
        return srcBusBillNo;
    }
}
