/*
 * Ends AP initialization. Before the transaction, each init object gets entry rows built from
 * merged amounts of financial bills, business bills and paid amounts. At transaction start,
 * reconciliation data is rebuilt, and for orgs with parameter ap_008 on, "aftersubmit" runs on the
 * same entity. Objects it rejects are dropped from the data entities, and their errors are copied
 * into this result. At transaction end, the close service processes each remaining object and,
 * where the org takes part in exchange adjustment, inserts an adjustment record.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.init.ApInitHelper;
import kd.fi.ap.business.init.impl.InitAsstactPaidAmtDetail;
import kd.fi.ap.business.init.impl.InitAsstactPayAmtDetail;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.ap.business.service.factory.InitFactory;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.init.IInitAsstactDetail;
import kd.fi.arapcommon.init.InitReconcileService;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.service.IOpService;
import kd.fi.arapcommon.validator.DecimalScopeValidator;
import kd.fi.arapcommon.validator.InitBillValidator;
import kd.fi.arapcommon.validator.ReconcileBaseValidator;

/**
 * 应付初始化结束初始化操作插件
 * 
 */
public class InitCloseOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(InitCloseOp.class);
    /**
     * The factory's close service supplies the fields to load and does the closing in
     * endOperationTransaction.
     */
    private IOpService iService = InitFactory.getCloseService();

    public InitCloseOp() {
        super();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.addAll(iService.getSelector());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // Entry rows are appended to each object's entryentity in memory before the
            // transaction begins.
            buildEntry(info);
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InitBillValidator());
        e.addValidator(new ReconcileBaseValidator());
        e.addValidator(new DecimalScopeValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] inits = e.getDataEntities();
        //1、重建结束初始化的对账数据
        InitReconcileService recService = new InitReconcileService(false);
        recService.rebuild(inits);
        // Init objects keyed by id; errors from aftersubmit remove their key, and the values left
        // become the data entities passed on.
        Map<Long, DynamicObject> initMap =
                Stream.of(inits).collect(Collectors.toMap(i -> i.getLong("id"), i -> i));
        List<Long> orgIds =
                Stream.of(inits).map(i -> i.getLong("org.id")).collect(Collectors.toList());
        Map<Long, Object> orgMap =
                SystemParameterHelper.batchGetAppParameter(false, orgIds, "ap_008");
        logger.info("ap_008 param : " + JSONObject.toJSONString(orgMap));
        List<Long> orgPks = orgMap.entrySet().stream().filter(es -> isReconcile(es.getValue()))
                .map(es -> es.getKey()).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(orgPks)) {
            // Only inits whose org has ap_008 on go to aftersubmit; the others pass through
            // untouched.
            List<DynamicObject> infos =
                    Stream.of(inits).filter(i -> orgPks.contains(i.getLong("org.id")))
                            .collect(Collectors.toList());
            //2、对启用对账的组织执行结束初始化后操作
            OperationResult afResult = OperationServiceHelper.executeOperate("aftersubmit",
                    this.billEntityType.getName(),
                    infos.toArray(new DynamicObject[] {}),
                    OperateOption.create());
            if (!afResult.isSuccess()) {
                List<IOperateInfo> recOpErrors = afResult.getAllErrorOrValidateInfo();
                for (IOperateInfo errorInfo : recOpErrors) {
                    // Removing the failing pk keeps that object out of endOperationTransaction;
                    // its error is copied into this result, which is then marked failed.
                    initMap.remove(errorInfo.getPkValue());
                    operationResult.addErrorInfo((OperateErrorInfo)errorInfo);
                }
                operationResult.setSuccess(false);
            } else {
                int size = operationResult.getBillCount();
                // The success message is set only when aftersubmit succeeded for as many bills as
                // this operation holds; with one bill, it is prefixed with that bill's org name.
                if (size == afResult.getSuccessPkIds().size()) {
                    StringBuilder message = new StringBuilder();
                    if (size == 1) {
                        DynamicObject org = inits[0].getDynamicObject("org");
                        message.append(ResManager.loadKDString("结算组织“%s”：", "InitCloseOp_0",
                                "fi-ap-opplugin",
                                org.getLocaleString("name").getLocaleValue()));
                    }

                    message.append(ResManager.loadKDString("结束初始化成功，与总账对账平衡。",
                            "InitCloseOp_1", "fi-ap-opplugin"));
                    operationResult.setMessage(message.toString());
                }
            }
        }
        // maintain datas
        e.setDataEntities(initMap.values().toArray(new DynamicObject[] {}));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        AdjExchService adjExchService = new AdjExchService("ap");
        List<Long> orgIds=adjExchService.getOrgIds(e.getDataEntities());
        // Org id mapped to its adjustment flag; the check below treats a missing or null value as
        // false.
        Map<Long, Boolean> orgAndParamMap=adjExchService.getIsParticipateInAdjExchMap(orgIds);//获取组织是否参与汇兑调整
        for (DynamicObject info : e.getDataEntities()) {
            // Closing runs before the adjustment record is inserted for the same object.
            iService.process(info);//结束初始化
            Long orgId=(Long)info.getDynamicObject("org").getPkValue();
            if(orgAndParamMap.get(orgId)!=null&&orgAndParamMap.get(orgId)){
                adjExchService.insertAdjExchRecord(info,true);//插入期末重估数据
            }            
        }
    }

    /**
     * Adds one entryentity row per merged key (asstacttype, asstact, currency) from the three
     * amount sources, keeping each raw amount plus a total.
     */
    private void buildEntry(DynamicObject info) {
        long orgPk = (Long)info.getDynamicObject("org").getPkValue();
        // 1、财务单据发票与欠款金额
        IInitAsstactDetail finAmtDetail = new InitAsstactPayAmtDetail("ap_finapbill", orgPk);
        // 2、业务单据发票与欠款金额
        IInitAsstactDetail bizAmtDetail = new InitAsstactPayAmtDetail("ap_busbill", orgPk);
        // 3、已付与预付金额
        IInitAsstactDetail paidAmtDetail = new InitAsstactPaidAmtDetail(orgPk);
        List<InitEntryInfo> entries = ApInitHelper.merge(finAmtDetail.getAsstDetail(),
                bizAmtDetail.getAsstDetail(), paidAmtDetail.getAsstDetail());
        if (!entries.isEmpty()) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (InitEntryInfo entryInfo : entries) {
                DynamicObject entry = new DynamicObject(entrys.getDynamicObjectType());
                MergeKey mergeKey = entryInfo.getMergeKey();
                entry.set("asstacttype", mergeKey.getAsstActType());
                entry.set("asstact", mergeKey.getAsst());
                entry.set("currency", mergeKey.getCurrency());

                entry.set("invoiceamount", ((InitAmtPair)entryInfo.getAmtPair()).getFinAmt());
                entry.set("businessamount", ((InitAmtPair)entryInfo.getAmtPair()).getBizAmt());
                entry.set("paymentamount", ((InitAmtPair)entryInfo.getAmtPair()).getPaidAmt());
                // 计算
                BigDecimal finAmt = ObjectUtils.isEmpty(((InitAmtPair)entryInfo.getAmtPair()).getFinAmt())
                        ? BigDecimal.ZERO
                        : ((InitAmtPair)entryInfo.getAmtPair()).getFinAmt();
                BigDecimal bizAmt = ObjectUtils.isEmpty(((InitAmtPair)entryInfo.getAmtPair()).getBizAmt())
                        ? BigDecimal.ZERO
                        : ((InitAmtPair)entryInfo.getAmtPair()).getBizAmt();
                BigDecimal paidAmt = ObjectUtils.isEmpty(((InitAmtPair)entryInfo.getAmtPair()).getPaidAmt())
                        ? BigDecimal.ZERO
                        : ((InitAmtPair)entryInfo.getAmtPair()).getPaidAmt();

                // The total is invoiced plus business minus paid; for example, 100 + 20 − 30 = 90.
                entry.set("totalamount", finAmt.add(bizAmt).subtract(paidAmt));

                entrys.add(entry);
            }
        }
    }

    private boolean isReconcile(Object param) {
        // A null parameter means reconciliation is off; any other value is cast to boolean.
        boolean ap008 = param == null ? false : (boolean)param;
        return ap008;
    }
}
