/*
 * Validates the adjustment arguments carried by each push parameter, then pushes the source
 * payables into target bills under one fixed adjustment rule. checkParam runs the parent's checks,
 * then clears the instance field pushArgsMap and refills it from each parameter's adjust map once
 * isCheckAmtRules accepts that map. getPushArgsMap hands the merged map back. The map belongs to
 * the instance and is rebuilt on every checkParam call, so it holds only the most recent call's
 * arguments.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

public class FinApAdjustServiceImpl extends PushFinApBillServiceImpl {
    /** 调整下推规则 */
    private String adjustRuleId = "646082310541694976";
    private Map<String, String> pushArgsMap= new HashMap<>(8);

    @Override
    protected void checkParam(String sourBillType, String entryKey, List<AssignBillPushParam> params, boolean entryLevel) {
        super.checkParam(sourBillType,entryKey,params,entryLevel);
        // Clearing drops arguments left from an earlier call. With several params, putAll lets a
        // later map overwrite the same keys from an earlier one.
        pushArgsMap.clear();
        for (AssignBillPushParam param : params) {
            long sourceId = param.getSourBillId();
            Map<String, String> adjustPushArgsMap = param.getAdjustPushArgsMap();

            // One missing map stops the whole batch, and the message reports that parameter's
            // source id.
            if(adjustPushArgsMap == null){
                throw new KDBizException(ResManager.loadKDString("源单id为:%s，的应付单下推调整没有下推参数，请检查。",
                        "FinApAdjustMaterialServiceImpl_0", "fi-arapcommon",new Object[]{sourceId}));
            }
            //检查下推参数中金额与选择的调整类型是否一致
            if(isCheckAmtRules(adjustPushArgsMap)){
                pushArgsMap.putAll(adjustPushArgsMap);
            }
        }
    }

    /**
     * description: 校验调整规则
     *  	    调整类型为扣罚款/返利折扣，调整总金额、调整总税额不可为正数；
     * 			调整类型为逾期利息，调整总金额、调整总税额不可为负数；
     *	    调整总金额、调整总税额不可都为零；
     * @Param [adjustPushArgsMap]
     * @return boolean 校验通过返回true，否则抛出异常
     */
    public boolean isCheckAmtRules(Map<String, String> adjustPushArgsMap) {

        // If a total key is absent, the BigDecimal constructor throws NullPointerException.
        // Non-numeric text throws NumberFormatException.
        String adjustType = adjustPushArgsMap.get("adjusttype");
        // 调整总金额
        BigDecimal adjusTtotalAmt = new BigDecimal(adjustPushArgsMap.get("adjusttotalamt"));
        // 调整总税额
        BigDecimal adjusTtotalTaxAmt = new BigDecimal(adjustPushArgsMap.get("adjusttotaltaxamt"));

        // compareTo ignores scale, so "0.00" and "0" both count as zero. For example, amount 0
        // with tax 0 fails here, while amount -100 with tax 0 passes on to the type checks.
        if(adjusTtotalAmt.compareTo(BigDecimal.ZERO) == 0 && adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) == 0){
            throw new KDBizException(ResManager.loadKDString("调整总金额、调整总税额、不可都为空，请修改。",
                    "FinApAdjustMaterialServiceImpl_5", "fi-arapcommon"));
        }

        // Zero passes these sign checks. Types other than buckle, rebate and overdue get only the
        // both-zero check above.
        if("buckle".equals(adjustType) || "rebate".equals(adjustType)){
            if(adjusTtotalAmt.compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为扣罚款/返利折扣，调整总金额必须为负数。",
                        "FinApAdjustMaterialServiceImpl_1", "fi-arapcommon"));
            }
        	if(adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为扣罚款/返利折扣，调整总税额必须为负数。",
                        "FinApAdjustMaterialServiceImpl_2", "fi-arapcommon"));
            }
        }

        if("overdue".equals(adjustType)){
            if(adjusTtotalAmt.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为逾期利息，调整总金额必须为正数。",
                        "FinApAdjustMaterialServiceImpl_3", "fi-arapcommon"));
            }
            if(adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为逾期利息，调整总税额必须为正数。",
                        "FinApAdjustMaterialServiceImpl_4", "fi-arapcommon"));
            }
        }

        // Every failed rule throws, so false is never returned.
        return true;
    }

    /**
     * 按调整下推规则根据参数生成目标单据。
     * @param sourBillType 源单据类型
     * @param params 业务单据数据
     * @return List<Object> 单据ID列表
     */
    public List<Object> assignBillPush(String sourBillType, List<AssignBillPushParam> params) {
        return super.assignBillPush(sourBillType, params ,adjustRuleId);
    }

    @Override
    public List<Object> assignBillPush(String sourBillType, List<AssignBillPushParam> params, String ruleId) {
        // The ruleId argument is ignored, and both overloads push with adjustRuleId.
        return super.assignBillPush(sourBillType, params ,adjustRuleId);
    }

    /**
     * 下推所需要的自定义参数放到map中
     */
    @Override
    protected Map<String, String> getPushArgsMap() {
        // Returns the field itself rather than a copy, so callers see changes made by later
        // checkParam calls.
        return pushArgsMap;
    }
}
