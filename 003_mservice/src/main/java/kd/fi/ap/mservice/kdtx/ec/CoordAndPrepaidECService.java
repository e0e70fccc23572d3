/*
 * Runs receipt-payment coordination and prepaid push-to-AR operations on AP or AR bills as a
 * transaction step. It reads the pk lists and the entity key from the CommonParam. It then drops
 * the bills whose counterpart bill already exists and runs each operation only on a non-empty
 * remaining list. A failed result is raised through OperationHelper.assertResult.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class CoordAndPrepaidECService extends BaseECService {
    private static final Log logger = LogFactory.getLog(CoordAndPrepaidECService.class);

    /**
     * There is no local transaction or catch here, so a failed assertion propagates straight to
     * the caller.
     */
    protected DtxResponse doExecute(Object param, Object extra) {
        CommonParam commonParam = (CommonParam) param;//获取事务参数
        @SuppressWarnings("unchecked")
        List<Long> coordFinPks = (List<Long>) commonParam.get("coordFinPks");
        @SuppressWarnings("unchecked")
        Set<Long> prePaidPks = (Set<Long>) commonParam.get("prePaidPks");
        String entityKey = (String) commonParam.get("entityKey");
        // 剔除对方已生成关联单据的单据，不再执行以下操作
        kickOutExceutTarBills(coordFinPks, prePaidPks, entityKey);
        if (coordFinPks != null && coordFinPks.size() > 0) {
            OperateOption opOption = OperateOption.create();
            // Coordination runs before push-to-AR, and a failure here means the push is never
            // attempted.
            OperationResult opResult = OperationServiceHelper.executeOperate("recpaycoordination", entityKey, coordFinPks.toArray(), opOption);
            OperationHelper.assertResult(opResult);
        }
        if (prePaidPks != null && prePaidPks.size() > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("pushtoar", entityKey, prePaidPks.toArray(), OperateOption.create());
            OperationHelper.assertResult(result);
        }
        logger.info("CoordAndPrepaidECService doExcute end ");
        return null;
    }

    /**
     * Queries counterpart bills whose sourcebillid is among the given ids and removes those ids.
     * For ap_finapbill, it matches AR bills with relationpay true for coordination, and AR bills
     * of type arfin_other_BT_S with relationpay false for prepaid. For ar_finarbill it checks AP
     * bills for coordination only, and for ap_busbill it checks ar_busbill of type
     * ar_busbill_other_BT_S for prepaid only. Any other key removes nothing. For example, with
     * coordFinPks [1,2] and an AR bill whose sourcebillid is 2 and relationpay is true, the list
     * becomes [1].
     */
    private void kickOutExceutTarBills(List<Long> coordFinPks, Set<Long> prePaidPks, String entityKey) {
        DynamicObjectCollection coorArbills;
        DynamicObjectCollection preArbills;
        List<Long> arIds;
        Set<Long> arIds1;
        switch (entityKey) {
            case "ap_finapbill":
                if (coordFinPks != null) {
                    // 查询被反审核的应付数据生成的应收单。
                    coorArbills = QueryServiceHelper.query("ar_finarbill", "sourcebillid,relationpay", new QFilter[]{new QFilter("sourcebillid", QCP.in,
                            coordFinPks.stream().map(t -> String.valueOf(t)).collect(Collectors.toList())).and("relationpay", QCP.equals, true)});
                    if (coorArbills.size() > 0) {
                        arIds = coorArbills.stream().map(t -> t.getLong("sourcebillid")).collect(Collectors.toList());
                        coordFinPks.removeAll(arIds);
                    }
                }
                if (prePaidPks != null) {
                    // 查询被反审核的应付数据生成的应收单。
                    preArbills = QueryServiceHelper.query("ar_finarbill", "sourcebillid,relationpay", new QFilter[]{new QFilter("sourcebillid", QCP.in, prePaidPks.
                            stream().map(t -> String.valueOf(t)).collect(Collectors.toSet())).
                            and("billtype.number", QCP.equals, "arfin_other_BT_S").and("relationpay",
                            QCP.equals, false)});
                    // Unlike the coordination branch, there is no size check; an empty result
                    // simply removes nothing.
                    arIds1 = preArbills.stream().map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
                    prePaidPks.removeAll(arIds1);
                }
                break;
            case "ar_finarbill":
                if (coordFinPks != null) {
                    // 应收数据被反审核。
                    coorArbills = QueryServiceHelper.query("ap_finapbill", "sourcebillid,relationpay", new QFilter[]{new QFilter("sourcebillid", QCP.in,
                            coordFinPks).and("relationpay", QCP.equals, true)});
                    if (coorArbills.size() > 0) {
                        arIds = coorArbills.stream().map(t -> t.getLong("sourcebillid")).collect(Collectors.toList());
                        coordFinPks.removeAll(arIds);
                    }
                }
                break;
            case "ap_busbill":
                if (prePaidPks != null) {
                    // 业务应付数据被反审核
                    preArbills = QueryServiceHelper.query("ar_busbill", "sourcebillid", new QFilter[]{new QFilter("sourcebillid",
                            QCP.in, prePaidPks.stream().map(t -> String.valueOf(t)).collect(Collectors.toSet())).
                            and("billtype.number", QCP.equals, "ar_busbill_other_BT_S")});
                    arIds1 = preArbills.stream().map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
                    prePaidPks.removeAll(arIds1);
                }
                break;
            default:
                break;
        }
    }
}
