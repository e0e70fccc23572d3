/*
 * Unaudits payable business bills (ap_busbill). A validator maps each bill to its downstream
 * target bills. It rejects bills that have targets other than cal_costestimatebill unless an entry
 * is prepaid, and it hands bills with cost estimate targets to the remote CalCheckService. Those
 * bills are kept in the calCheck field, so validation must run before
 * afterExecuteOperationTransaction, which asks CalBizService to delete their cost estimates.
 * Before that, ar_busbill bills in status "A" sourced from these bills are deleted, and after the
 * transaction antiWriteOff runs on the bills and on the adjusting revaluation bills tied to them.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.validator.ApRevalBusBillUnAuditValidator;
import kd.fi.ap.validator.BusApBillUnAuditPushValidator;
import kd.fi.ap.validator.validatorService.ApValidatorService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.helper.BusBillServiceHelper;

/**
 * @Description:应付单反审核
 */
public class ApBusBillUnauditOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(ApBusBillUnauditOp.class);
    /**
     * Holds the bills that validation found to have downstream cal_costestimatebill targets.
     * Validation sends them to CalCheckService, and after the transaction they go to
     * CalBizService, filtered to the bills still in the operation. A bill is recorded here even
     * when it also receives an error.
     */
    private List<DynamicObject> calCheck = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The fields added here are loaded onto the bills, so the later reads of isrevaluation,
        // isadjust, revaluasrcbusbillid and entry.e_prepaid rely on this list.
        List<String> lst = e.getFieldKeys();
        lst.add("org");// 主组织
        lst.add("isadjust");// 核销日志 - 冲回标志
        lst.add("sourcebillid");// 核销日志 - 源单id
        lst.add("srcfinbillid");// 核销日志 - 目标单id
        lst.add("e_quantity");// 核销日志 - 数量
        lst.add("e_srcentryid");// 核销日志 - 源单分录ID
        lst.add("e_srcbillid");// 核销日志 - 原始单据
        lst.add("bizdate");
        lst.add("bookdate");
        lst.add("isrevaluation");
        lst.add("revaluasrcbusbillid");
        lst.add("isverifybusiness");
        lst.add("hadrevaluation");
        lst.add("srcfinbillid");
        lst.add("billno");
        lst.add("entry.e_prepaid");// 分录 - 预付款
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApRevalBusBillUnAuditValidator());
        e.addValidator(new BusApBillUnAuditPushValidator());
        // Works in three passes: collect the cost estimate target ids for the whole batch, check
        // each bill against its own targets, then submit the recorded bills to the cost service in
        // one call.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                //下游出入库暂估单收集
                List<Long> billIdList = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Long billId = (Long) dataEntity.getBillPkId();
                    billIdList.add(billId);
                }

                // Keyed by bill id; each value maps a target entity key to the target bill ids,
                // e.g. {1001 -> {"cal_costestimatebill" -> {5, 6}}}.
                Map<Long, Map<String, Set<Long>>> batchDirtTargetBillMap = BOTPHelper.findDirtTargetBillMap(entityKey, billIdList.toArray(new Long[0]));
                Set<Long> costBillIds = new HashSet<>(8);
                Set<Map.Entry<Long, Map<String, Set<Long>>>> batchEntries = batchDirtTargetBillMap.entrySet();
                for (Map.Entry<Long, Map<String, Set<Long>>> batchMapEntry : batchEntries) {
                    Map<String, Set<Long>> singleTarBillMap = batchMapEntry.getValue();
                    if (singleTarBillMap == null || singleTarBillMap.isEmpty()) {
                        continue;
                    }
                    Set<Map.Entry<String, Set<Long>>> singleEntries = singleTarBillMap.entrySet();
                    for (Map.Entry<String, Set<Long>> singleEntry : singleEntries) {
                        String tarBillEntity = singleEntry.getKey();
                        if ("cal_costestimatebill".equals(tarBillEntity)) {
                            Set<Long> tarBillIds = singleEntry.getValue();
                            costBillIds.addAll(tarBillIds);
                        }
                    }
                }
                //加载下游非保存状态的费用暂估单
                DynamicObject[] costBills = null;
                // Skipped when the batch has no cost estimate targets. costBills then stays null,
                // which the per-target test below treats as meaning every target is a
                // non-cost-estimate one.
                if (!costBillIds.isEmpty()) {
                    // Only ids whose billstatus is not "A" come back, so any target id found in
                    // costBills blocks the unaudit.
                    costBills = BusinessDataServiceHelper.load("cal_costestimatebill", "id", new QFilter[]{new QFilter("id", "in", costBillIds), new QFilter("billstatus", "<>", "A")});
                }

                //预留批量操作的id和数据包的对应关系
                Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>();

                ApValidatorService vService = new ApValidatorService();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // A non-empty message from the period-close check rejects the bill and skips
                    // all of its downstream checks.
                    String errorMessageOther = vService.closeAccountValidate(dataEntity, "ap_busbill", "bookdate");
                    if (!"".equals(errorMessageOther)) {
                        addErrorMessage(dataEntity, errorMessageOther);
                        continue;
                    }

                    Long billId = (Long) dataEntity.getBillPkId();
                    Map<String, Set<Long>> singleTarBillMap = batchDirtTargetBillMap.get(billId);
                    // A bill with no entry in the target map has no downstream bills and passes.
                    if (singleTarBillMap == null) {
                        continue;
                    }
                    Set<Map.Entry<String, Set<Long>>> singleEntries = singleTarBillMap.entrySet();
                    for (Map.Entry<String, Set<Long>> singleEntry : singleEntries) {
                        String singleTarEntity = singleEntry.getKey();
                        // This branch runs for any target other than a cost estimate bill, or for
                        // every target when costBills is null. The bill passes if some entry has
                        // e_prepaid set and otherwise gets the "downstream bill exists" error.
                        // Either way the break ends the scan, so target entities later in this
                        // bill's map are not examined.
                        if (costBills == null || !"cal_costestimatebill".equals(singleTarEntity)) {

                            DynamicObjectCollection entryColl = dataEntity.getDataEntity().getDynamicObjectCollection("entry");

                            boolean isPrePaid = false;
                            for (DynamicObject entry : entryColl) {
                                isPrePaid = entry.getBoolean("e_prepaid");
                                if (isPrePaid) {
                                    break;
                                }
                            }
                            //有预付生成的应付单可以反审核
                            if (isPrePaid) {
                                break;
                            }

                            addErrorMessage(dataEntity, ResManager.loadKDString("已存在下游单据，不能反审核。", "ApBusBillUnauditOp_1", "fi-ap-opplugin", new Object[0]));
                            break;
                        }
                        //有下游费用暂估单时记录下来，交由成本服务校验和删除
                        calCheck.add(dataEntity.getDataEntity());
                        // Keying by bill id lets the CalCheckService result, which is looked up by
                        // bill id below, be routed back to this bill's data entity.
                        dataEntityMap.put(billId, dataEntity);
                        Set<Long> singleTarBillIds = singleEntry.getValue();
                        // Example: targets {5, 6} with costBills holding only id 6 add the
                        // not-saved error once; the break stops it from repeating for other cost
                        // bills.
                        for (DynamicObject costBill : costBills) {
                            long costBillId = costBill.getLong("id");
                            if (singleTarBillIds.contains(costBillId)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("下游费用暂估单不是保存状态，不能反审核。", "ApBusBillUnauditOp_0", "fi-ap-opplugin", new Object[0]));
                                break;
                            }
                        }
                    }
                }

                logger.info("ApBusBillUnauditOp onAddValidators calCheck size : " + calCheck.size());
                if (calCheck.size() > 0) {
                    Map<String, String> param = new HashMap<>();
                    param.put("entrykey", "entry");
                    // The cost service receives the entry collection key "entry" and every
                    // recorded bill in one call. A null or empty result means no objections.
                    Map<Object, Object> result = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService", new Object[]{"COSTESTIMATEDELETE", param, calCheck.toArray(new DynamicObject[calCheck.size()])});
                    if (result == null || result.isEmpty()) {
                        return;
                    }
                    //当存在errormessage的时候直接报错
                    String error = (String) result.get("error");
                    // A non-blank "error" value is treated as a failure of the whole call and
                    // copied to every bill in dataEntityMap.
                    if (!ObjectUtils.isEmpty(error)) {
                        //系统异常的时候，全部添加错误信息
                        for (Map.Entry<Long, ExtendedDataEntity> entry : dataEntityMap.entrySet()) {
                            addErrorMessage(entry.getValue(), error);
                        }
                    }
                    // Result keys are looked up in dataEntityMap as bill ids, and their values are
                    // attached as error messages to the matching bills.
                    for (Map.Entry<Object, Object> entry : result.entrySet()) {
                        Object key = entry.getKey();
                        ExtendedDataEntity dataEntity = dataEntityMap.get(key);
                        addErrorMessage(dataEntity, (String) entry.getValue());
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 反审核时删除由本单生成的保存状态的其他应收单
        DynamicObject[] busBills = e.getDataEntities();

        // Runs at the start of the transaction step, before afterExecuteOperationTransaction
        // reverses write-offs.
        deleteOtherBusArBill(busBills);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] busBills = e.getDataEntities();
        // antiWriteOff is called with false on every bill of the operation before the cost
        // estimate deletion and the revaluation handling below.
        BusBillServiceHelper.getInstance().antiWriteOff(busBills, false);
        logger.info("ApBusBillUnauditOp afterExecuteOperationTransaction calCheck size : " + calCheck.size());
        // Only bills still present in the operation's data entities are sent for cost estimate
        // deletion, so recorded bills missing here are dropped.
        Set<Long> passedIds = Arrays.stream(busBills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> passedCalCheck = calCheck.stream().filter(bill -> passedIds.contains(bill.getLong("id"))).collect(Collectors.toList());
        if (passedCalCheck.size() > 0) {
            Map<String, String> param = new HashMap<>();
            param.put("entrykey", "entry");
            // Sends the same COSTESTIMATEDELETE request as validation, but to CalBizService
            // instead of CalCheckService.
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{"COSTESTIMATEDELETE", param, passedCalCheck.toArray(new DynamicObject[passedCalCheck.size()])});//删除下游费用暂估单
        }

        List<String> srcBusBillIds = new ArrayList<>(busBills.length);
        // Starts empty, so the length test below is false when no revaluation bill qualifies.
        DynamicObject[] woffBills = new DynamicObject[0];

        for (DynamicObject busBill : busBills) {
            boolean isRevalua = busBill.getBoolean("isrevaluation");
            boolean isadjust = busBill.getBoolean("isadjust");
            if (!isRevalua) {
                continue;
            }
            // Only revaluation bills that are not adjusting ones contribute their source bill id,
            // stored as a string to match the sourcebillid filter.
            if (!isadjust) {
                Long srcBillId = busBill.getLong("revaluasrcbusbillid");
                srcBusBillIds.add(srcBillId.toString());
            }

        }
        if (srcBusBillIds.size() > 0) {
            // 重估单冲回源始单据
            QFilter idFilter = new QFilter("sourcebillid", "in", srcBusBillIds);
            QFilter woffFilter = new QFilter("isadjust", "=", true);
            QFilter revaluaFilter = new QFilter("isrevaluation", "=", true);
            woffBills = BusinessDataServiceHelper.load("ap_busbill",
                    "id,isadjust,srcfinbillid,entry.e_srcbillid", new QFilter[]{idFilter, woffFilter, revaluaFilter});
        }

        if (woffBills.length > 0) {
            BusBillServiceHelper.getInstance().antiWriteOff(woffBills, false);
        }

    }


    private void deleteOtherBusArBill(DynamicObject[] busBills) {
        // Collecting into a set turns duplicate bills into one id; the ids are then converted to
        // strings for the sourcebillid filter.
        Set<Long> pks = Arrays.stream(busBills).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        QFilter qf = new QFilter("sourcebilltype", "=", "ap_busbill");
        qf.and(new QFilter("sourcebillid", "in", pks.stream().map(String::valueOf).collect(Collectors.toList())));
        // Narrows the query to ar_busbill of bill type number ar_busbill_other_BT_S in billstatus
        // "A" whose source is ap_busbill.
        qf.and(new QFilter("billtype.number", "=", "ar_busbill_other_BT_S"));
        qf.and(new QFilter("billstatus", "=", "A"));
        DynamicObjectCollection busArColl = QueryServiceHelper.query("ar_busbill", "id", new QFilter[]{qf});
        // Returning on an empty query avoids calling delete with no ids.
        if (ObjectUtils.isEmpty(busArColl)) {
            return;
        }
        List<Long> busArPks = ArApHelper.getPks(busArColl);
        // 调用删除操作
        OperateOption option = OperateOption.create();
        // Runs the standard delete operation on ar_busbill with a fresh default OperateOption.
        OperationServiceHelper.executeOperate("delete", "ar_busbill", busArPks.toArray(), option);
    }

}
