/*
 * Handles the generate-exchange-adjustment operation. It loads the organization and current-date
 * fields, and after the transaction checks each organization's date against the start of the
 * current period. The finished-initialization records that pass are then handed to apAdjExch,
 * keyed by organization.
 */
package kd.fi.ap.opplugin.adjexch;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.ApBaseBillOp;

/**
 * description: 调汇单生成
 */
public class ApAdjExchOp extends ApBaseBillOp {
    protected final static Log logger = LogFactory.getLog(ApAdjExchOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // closeAccountDateValidator reads both of these fields.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("currentdate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Other operation keys that share this plugin skip the check and the generation.
        if (!"genadjexch".equals(e.getOperationKey())) {
            return;
        }

        // 校验关账日期与调汇期间
        Map<Long, DynamicObject> initData = closeAccountDateValidator(e.getDataEntities());
        apAdjExch(initData);
    }

    private void apAdjExch(Map<Long, DynamicObject> initArr) {

    }

    /**
     * 校验关账日期晚于当前调汇期间的开始日期，返回各组织的初始化数据
     */
    private Map<Long, DynamicObject> closeAccountDateValidator(DynamicObject[] closeAccountDataEntity) {
        // 封装关账日期数据
        Map<Long, Date> closeAccountDateMap = new HashMap<>(16);
        for (DynamicObject rowData : closeAccountDataEntity) {
            // If several entities have the same organization, the last entity's date is the one
            // kept.
            Long orgId = (Long) rowData.getDynamicObject("org").getPkValue();
            Date currentDate = rowData.getDate("currentdate");
            closeAccountDateMap.put(orgId, currentDate);
        }

        // 只取已结束初始化的组织
        Set<Long> orgIds = closeAccountDateMap.keySet();
        // Organizations that have not finished initialization get no ap_init record, so they are
        // left out of the returned map.
        QFilter orgFilter = new QFilter("org", "in", orgIds)
                .and(new QFilter("isfinishinit", "=", Boolean.TRUE));
        DynamicObject[] initArr = BusinessDataServiceHelper.load("ap_init", "id,org,startperiod,curperiod,standardcurrency,settlemodel",
                orgFilter.toArray());

        Map<Long, DynamicObject> initData = new HashMap<>(16);
        for (DynamicObject periodData : initArr) {
            Long currentOrg = (Long) periodData.getDynamicObject("org").getPkValue();
            Date currentDate = closeAccountDateMap.get(currentOrg);
            // The start date comes from the begin date of the init record's current period.
            Date periodStartDate = periodData.getDynamicObject("curperiod").getDate("begindate");
            // 关账日期 <= 调汇期间的开始日期
            if (currentDate.compareTo(periodStartDate) <= 0) {
                throw new KDBizException(ResManager.loadKDString("当前组织“%s”，关账日期小于调汇期间的开始日期，请检查。",
                        "ApAdjExchOp_2", "fi-ap-opplugin",
                        periodData.getString("org.name")));
            }
            // The whole init record is kept for each organization, including its periods, standard
            // currency and settlement model.
            initData.put(currentOrg, periodData);
        }
        return initData;
    }
}
