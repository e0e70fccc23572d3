/*
 * Turns chosen detail rows of existing payable bills ("ap_finapbill") into new payable bills
 * through a transfer, and does it all in one transaction. assignBillEntryPush first validates the
 * parameters in checkParam. transferLogic then builds a "transferpaybill" object from the loaded
 * source bills and the caller's field values. PayTransfer splits that object into target bills,
 * either as one summary bill or as dispersed bills. The code then fills head and entry fields,
 * derives head due dates, checks decimals and saves or submits the bills. Last, it locks the
 * source bills, checks the amounts against their unlocked amounts and writes back to them. Both
 * whole-bill assignBillPush overloads throw on every call.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.fin.PayTransfer;
import kd.fi.ap.consts.Constants;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.PushApSetSupplierFiledHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.ApTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.DecimalScopeValidator;

/**
 * 应付结算单基于已有源单ID生成转应付单
 */
@KSObject
public class FinApTransferServiceImpl extends PushFinApBillServiceImpl{

    /**
     * 不支持单据头整单转入
     */
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        // Whole-bill push is rejected without looking at the arguments; only the row-level
        // assignBillEntryPush overloads do any work.
        throw new KDBizException("not support");
    }

    /**
     * 不支持单据头整单转入
     */
    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId){
        // Rejected in the same way as the overload without ruleId.
        throw new KDBizException("not support");
    }

    /**
     * 应付结算单转应付单
     * 目前只支持在源单选中明细行，进行对接扔进来
     */
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        // Passes a null ruleId, so transferLogic skips setRuleId and sets no rule on PayTransfer.
        return assignBillEntryPush( sourEntity,  sourEntryEntity,  paramList, null);
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,
                                            String ruleId) {
        // assignEntry is true here, so every row must use "summary" or "dispersed" and all rows
        // must use the same type. The source bills also go through the "transpay" operation before
        // any transfer data is built.
        checkParam(sourEntity, sourEntryEntity, paramList, true);
        return transferLogic(sourEntity, sourEntryEntity, paramList, ruleId);
    }

    private List<Object> transferLogic(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,
                                       String ruleId) {
        // Building, saving and writing back all share this transaction handle, so a failure in the
        // final writeback also rolls back target bills that are already saved.
        try (final TXHandle txHandle = TX.required()) {
            try {
                //1.参数转动态对象
                DynamicObject transferInfo = this.paramCovertDynamicObject(paramList);
                //2.实例化业务拆分类
                PayTransfer payTransfer = (PayTransfer)BeanFactory.getBean(PayTransfer.class);
                if(StringUtils.isNotEmpty(ruleId)){
                    payTransfer.setRuleId(ruleId);
                }
                //3.转付
                List<DynamicObject> transferBills ;
                // methodtype is copied from the first parameter's transfer type. Summary mode
                // returns one bill, which is wrapped in a list so that the later steps can treat
                // both modes the same way.
                if ("summary".equals(transferInfo.getString("methodtype"))) {
                    DynamicObject transferBill = payTransfer.transferSummly(transferInfo);
                    transferBills = Collections.singletonList(transferBill) ;
                }else {
                    //4.进行分开分拆
                    transferBills = payTransfer.transferDispersedly(transferInfo);
                }
                //5.转应付单
                this.setHeadFieldByParam(transferBills, paramList);
                // Runs on all target bills at once, after the head fields are set and before the
                // entry fields are set.
                PushApSetSupplierFiledHelper.setInvoiceType(transferBills.toArray(new DynamicObject[0]),true);
                this.setEntryFieldByParam(transferBills, paramList);

                // The head due date is derived only after the field values are applied, because
                // setHeadDueDate starts from whatever "duedate" the bill carries at this point.
                for (DynamicObject transferBill : transferBills) {
                    this.setHeadDueDate(transferBill);
                }

                // Each bill's decimal fields are checked before saving, so a value out of range
                // aborts the push before anything is persisted.
                DecimalScopeValidator decimalScopeValidator = new DecimalScopeValidator();
                for (DynamicObject bill : transferBills) {
                    decimalScopeValidator.validate(bill);
                }
                // Saving comes before dispose, because dispose reads the saved bills' rows
                // (e_sourcebillentryid, e_pricetaxtotal) to check and write back the source
                // amounts.
                List<Object> successIds = saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, transferBills);
                //7.结算处理
                dispose(transferInfo, transferBills);
                return successIds;
            } catch (Exception ex) {
                // The transaction is marked for rollback before the rethrow. The new
                // KDBizException keeps only the message text and drops the original cause and
                // exception type.
                txHandle.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {

        // An empty or null list is rejected here, before the parent class checks run.
        if (ObjectUtils.isEmpty(paramList)) {
            throw new KDBizException(
                    ResManager.loadKDString("转入明细不允许为空，请修改。", "FinApTransferServiceImpl_12", "fi-ap-mservice", new Object[0])
            );
        }
        //应付结算单校验
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);

        // Distinct source bill ids. In row mode, repeats are normal, since several rows can come
        // from one bill. In whole-bill mode, three parameters with only two distinct ids would
        // fail this check.
        Set<Long> srcBillIds = paramList.stream().map(AssignBillPushParam::getSourBillId).collect(Collectors.toSet());
        if( !assignEntry  && srcBillIds.size() != paramList.size() ){
            throw new KDBizException(
                    ResManager.loadKDString("整单转付时，输入的源单id不可重复。", "FinApTransferServiceImpl_8", "fi-ap-mservice", new Object[0])
            );
        }

        // Collects the distinct transfer types so that mixed modes can be detected after the loop.
        Set<String> transferTypes = new HashSet<>(2);

        for (AssignBillPushParam assignBillPushParam : paramList) {
            String transferType = assignBillPushParam.getTransferType();
            if (StringUtils.isEmpty(transferType)) {
                throw new KDBizException(
                        ResManager.loadKDString("请输入转付方式。", "FinApTransferServiceImpl_9", "fi-ap-mservice", new Object[0])
                );
            }

            // The allowed-value check applies only to row mode; whole-bill mode requires only a
            // non-empty type.
            if (assignEntry && !"summary".equals(transferType) && !"dispersed".equals(transferType) ) {
                throw new KDBizException(
                        ResManager.loadKDString("当前转付方式不支持，请重新输入。", "FinApTransferServiceImpl_10", "fi-ap-mservice", new Object[0])
                );
            }
            transferTypes.add(transferType);
        }

        // For example, one row with "summary" and another with "dispersed" give a set of size 2,
        // and the call is rejected.
        if( assignEntry && transferTypes.size() != 1){
            throw new KDBizException(
                    ResManager.loadKDString("按行转付调用时只支持汇总转入/分散转入，不支持混合调用。", "FinApTransferServiceImpl_11", "fi-ap-mservice", new Object[0]));
        }

        //按行转付与整单转付分别执行源单的校验操作
        if (assignEntry) {
            // The source bills must pass the "transpay" operation in row mode or "transferall" in
            // whole-bill mode. Each result goes to OperationHelper.assertResult before the custom
            // control call runs.
            OperationResult result = OperationServiceHelper.executeOperate("transpay", sourEntity, srcBillIds.toArray(new Long[0]), OperateOption.create());
            OperationHelper.assertResult(result);
        } else {
            OperationResult result = OperationServiceHelper.executeOperate("transferall", sourEntity, srcBillIds.toArray(new Long[0]), OperateOption.create());
            OperationHelper.assertResult(result);
        }

        // The custom control service receives the set of distinct source bill ids as its only
        // argument.
        ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[] {srcBillIds});

    }

    private DynamicObject paramCovertDynamicObject(List<AssignBillPushParam> paramList) {
        // Loads only the requested bills, with a condition that the detail rows' unlocked amount
        // is non-zero. If nothing matches, the method throws before any transfer data exists.
        Set<Long> srcApBills = paramList.stream().map(AssignBillPushParam::getSourBillId).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", srcApBills);
        qFilter.and(new QFilter("detailentry.unlockamt", "!=", Constants.ZERO));
        DynamicObject[] finBills= BusinessDataServiceHelper.load("ap_finapbill",
                String.join(",", getSourceBillSelectors()),
                new QFilter[] {qFilter}
        );
        if (EmptyUtils.isEmpty(finBills)){
            throw new KDBizException("Query source bill data is empty.");
        }
        // Source rows are indexed by entry id and bills by bill id, so that each parameter can be
        // matched to its bill and row by direct lookup.
        Map<Long, DynamicObject> finEntryMap = new HashMap<>(64);
        Map<Long, DynamicObject> finBillMap = new HashMap<>(64);
        for (DynamicObject finApBill : finBills) {
            DynamicObjectCollection entry = finApBill.getDynamicObjectCollection(finApBillModel.ENTRY);
            for (DynamicObject detailRow : entry) {
                finEntryMap.put(detailRow.getLong("id"), detailRow);
            }
            finBillMap.put(finApBill.getLong("id"), finApBill);
        }

        DynamicObject transferInfo = BusinessDataServiceHelper.newDynamicObject("transferpaybill");
        //依据表单选的第一张结算单赋值
        DynamicObject billObj = finBills[0];
        InitHelper init = new InitHelper(billObj.getLong(finApBillModel.HEAD_ORG + ".id"), "ap_init");
        transferInfo.set("org", billObj.getDynamicObject(finApBillModel.HEAD_ORG));
        // Both dates start as today. The blocks below can replace either of them.
        transferInfo.set("transdate", DateUtils.getDataFormat(new Date(), true));
        transferInfo.set("exratedate", DateUtils.getDataFormat(new Date(), true));
        //汇率日期
        Set<Date> dates = new HashSet<>(2);
        for (DynamicObject fin : finBills) {
            dates.add(fin.getDate("exratedate"));
            if (dates.size() > 1) {
                break;
            }
        }
        if (dates.size() == 1){
            transferInfo.set("exratedate", billObj.getDate("exratedate"));
        }
        //汇率表
        Set<Long> exratetableIds = new HashSet<>(2);
        for (DynamicObject fin : finBills) {
            Long exratetableId = fin.getLong("exratetable.id");
            exratetableIds.add(exratetableId);
            if (exratetableIds.size() > 1) {
                break;
            }
        }
        if (exratetableIds.size() == 1){
            transferInfo.set("exratetable", billObj.getDynamicObject("exratetable"));
        }else {
            transferInfo.set("exratetable", init.getExrateTable());
        }
        // Uses the init current date, or the start date when the current date is empty. If that
        // date is later than now, the business date moves forward to it.
        Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
        Date bizDate = new Date();
        //业务日期
        if (currentDate.after(bizDate)) {
            transferInfo.set("transdate", currentDate);
        }
        AssignBillPushParam assignBillPushParam = paramList.get(0);
        Map<String, Object> tarFieldValueMap = assignBillPushParam.getTarFieldValueMap();
        // A business date in the first parameter overrides the computed one. The due date is taken
        // only from the first parameter and may be null.
        transferInfo.set("transdate", tarFieldValueMap.get(finApBillModel.HEAD_BIZDATE) == null ? transferInfo.getDate("transdate") : tarFieldValueMap.get(finApBillModel.HEAD_BIZDATE));
        transferInfo.set("duedate", tarFieldValueMap.get(finApBillModel.HEAD_DUEDATE));

        transferInfo.set("fincurrency", billObj.getDynamicObject("currency"));
        transferInfo.set("basecurrency", billObj.getDynamicObject("basecurrency"));
        //本位币汇率
        Object exchangeRate = tarFieldValueMap.get(finApBillModel.HEAD_EXCHANGERATE);

        // When settlement and base currency match, the rate is 1 with quotation "0", and any rate
        // the caller supplied is ignored. Otherwise the quote type from the table lookup sets the
        // quotation, and the caller's rate wins over the looked-up rate. If the lookup returns
        // null, no rate is set and checkTranInfo rejects the empty rate.
        if(billObj.getLong("currency.id") == billObj.getLong("basecurrency.id")){
            transferInfo.set("head_exchangerate", BigDecimal.ONE);
            transferInfo.set("quotation","0");
        }else {
            long srcCurrencyId = transferInfo.getLong("fincurrency.id");
            long destCurrencyId = transferInfo.getLong("basecurrency.id");
            long exrateTableId = transferInfo.getLong("exratetable.id");
            Date exrateDate = transferInfo.getDate("exratedate");
            Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId, srcCurrencyId, destCurrencyId, exrateDate);
            if (exrateMap != null) {
                boolean quoteType = (boolean) exrateMap.get("quoteType");
                String quotation = quoteType ? "1" : "0";
                transferInfo.set("quotation", quotation);
                if (EmptyUtils.isNotEmpty(exchangeRate)){
                    transferInfo.set("head_exchangerate", exchangeRate);
                }else {
                    exchangeRate = exrateMap.get("exchangeRate");
                    if (EmptyUtils.isNotEmpty(exchangeRate)){
                        transferInfo.set("head_exchangerate", exchangeRate);
                    }
                }
            }
        }
        Set<Object> currencySet = new HashSet<>(2);
        Set<Object> billTypeSet = new HashSet<>(2);
        // Extension field names are keyed by section: "head", "detailentry" and "planentity". Each
        // set is copied from the caller's maps further down.
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");
        Set<String> headExtendFields = extendFieldMap.get("head");
        Set<String> materialExtendFields = extendFieldMap.get("detailentry");
        Set<String> planExtendFields = extendFieldMap.get("planentity");

        //转付明细
        DynamicObjectCollection transferEntry = transferInfo.getDynamicObjectCollection("entry");
        // One transfer row is added per parameter whose bill id and entry id were both found among
        // the loaded data. A parameter whose bill was filtered out by the query adds no row and
        // raises no error.
        for (AssignBillPushParam pushParam : paramList) {
            Map<String, Object> fieldValueMap = pushParam.getTarFieldValueMap();
            DynamicObject finApBill = finBillMap.get(pushParam.getSourBillId());
            DynamicObject detailRow = finEntryMap.get(pushParam.getSourBillEntryId());

            if(finApBill != null && detailRow != null){
                DynamicObject addNew = transferEntry.addNew();
                addNew.set("finbillid", finApBill.getLong("id"));
                addNew.set("finentryid", detailRow.getLong("id"));
                // Quantity, tax rate, amount and tax each take the caller's value when it is
                // non-null, and otherwise the source row's value.
                addNew.set("transqty", fieldValueMap.get(finApBillModel.E_QUANTITY) == null ? detailRow.getBigDecimal(finApBillModel.E_QUANTITY) : fieldValueMap.get(finApBillModel.E_QUANTITY));
                addNew.set("taxrateid", fieldValueMap.get(finApBillModel.E_TAXRATEID) == null ? detailRow.getDynamicObject(finApBillModel.E_TAXRATEID) : fieldValueMap.get(finApBillModel.E_TAXRATEID));
                addNew.set("transamount", fieldValueMap.get(finApBillModel.E_AMOUNT) == null ? detailRow.getBigDecimal(finApBillModel.E_AMOUNT) : fieldValueMap.get(finApBillModel.E_AMOUNT));
                addNew.set("transtax", fieldValueMap.get(finApBillModel.E_TAX) == null ? detailRow.getBigDecimal(finApBillModel.E_TAX) : fieldValueMap.get(finApBillModel.E_TAX));
                // The transfer total is always amount plus tax. For example, 100 and 13 give 113,
                // whether those values came from the caller or from the source row.
                addNew.set("transpricetaxtotal", addNew.getBigDecimal("transamount").add(addNew.getBigDecimal("transtax")));
                //业务拆分维度
                addNew.set("e_splitdimensionid", fieldValueMap.get("e_splitdimensionid") == null ? Integer.valueOf(detailRow.getInt("e_splitdimensionid")) : fieldValueMap.get("e_splitdimensionid"));
                
                // The currency and bill type of each matched bill are collected so that mixed
                // sources can be flagged below.
                currencySet.add(finApBill.getLong(finApBillModel.HEAD_CURRENCY+".id"));
                billTypeSet.add(finApBill.getLong(finApBillModel.HEAD_BILLTYPE+".id"));


                // Entry extension fields are copied from the caller map; a field missing from the
                // map is set to null.
                for (String materialExtendField : materialExtendFields) {
                    addNew.set(materialExtendField, fieldValueMap.get(materialExtendField));
                }
            }

        }


        // Differing currencies or differing bill types set isdfcurrency. For example, two bills in
        // one currency but of two bill types still set it, and summary mode is then refused in
        // checkTranInfo.
        if (billTypeSet.size() > 1 || currencySet.size() > 1){
            transferInfo.set("isdfcurrency", Boolean.TRUE);
        }

        //单据头字段带入
        Map<String, Object> fieldValueMap = paramList.get(0).getTarFieldValueMap();
        transferInfo.set("methodtype", paramList.get(0).getTransferType());
        transferInfo.set("payeebanknum", fieldValueMap.get(finApBillModel.HEAD_PAYEEBANKNUM));
        transferInfo.set("bebank", fieldValueMap.get(finApBillModel.HEAD_BEBANK));
        transferInfo.set("asstacttype", fieldValueMap.get(finApBillModel.HEAD_ASSTACTTYPE));
        transferInfo.set("asstact", fieldValueMap.get(finApBillModel.HEAD_ASSTACT));
        transferInfo.set("payproperty", fieldValueMap.get(finApBillModel.HEAD_PAYPROPERTY));
        transferInfo.set("paycond", fieldValueMap.get(finApBillModel.HEAD_PAYCOND));
        transferInfo.set("settlementtype", fieldValueMap.get(finApBillModel.HEAD_SETTLEMENTTYPE));

        //付款计划处理
        List<AssignBillPushParam> containsPlanParams = paramList.stream().filter(param -> !ObjectUtils.isEmpty(param.getTarInvEntrys())).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(containsPlanParams)){
            DynamicObjectCollection transferPlanEntry = transferInfo.getDynamicObjectCollection("planentry");

            for (AssignBillPushParam containsPlanParam : containsPlanParams) {

                List<Map<String, Object>> transPlanRows = containsPlanParam.getTarInvEntrys();
                for (Map<String, Object> transPlanRowMap : transPlanRows) {
                    DynamicObject newPlanRow = transferPlanEntry.addNew();
                    newPlanRow.set("p_billno", transPlanRowMap.get("p_billno"));
                    newPlanRow.set("p_billid", transPlanRowMap.get("p_billid"));
                    newPlanRow.set("p_transpricetaxtotal", transPlanRowMap.get("p_transpricetaxtotal"));
                    newPlanRow.set("p_entryid", transPlanRowMap.get("p_entryid"));
                    newPlanRow.set("p_splitdimensionid", transPlanRowMap.get("p_splitdimensionid"));
                    newPlanRow.set("p_payrate", transPlanRowMap.get("p_payrate"));

                    for (String fieldName : planExtendFields){
                        newPlanRow.set(fieldName, transPlanRowMap.get(fieldName));
                    }
                }
            }
        }

        // Head extension fields also come only from the first parameter's map.
        for (String headExtendField : headExtendFields) {
            transferInfo.set(headExtendField, fieldValueMap.get(headExtendField));
        }

        // The checks run only after the transfer object is fully built, so they see its final
        // rate, mode and currency flag.
        return checkTranInfo(transferInfo, finEntryMap);
    }

    /**
     * Sets the head due date to the latest of the existing head due date and every plan row's
     * planduedate, ignoring null plan dates. For example, a head date of day 15 with plan dates of
     * day 10 and day 20 gives day 20. A null head date with no plan rows stays null.
     */
    private void setHeadDueDate(DynamicObject finApBill) {
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // While no date is known yet, the plan date is taken even if it is also null; the next
            // non-null plan date then replaces it.
            if (planMaxDuedate == null){
                planMaxDuedate = planEntryDueDate;
            }else if(planEntryDueDate != null){
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finApBill.set("duedate", planMaxDuedate);
    }

    /**
     * 转付单检查
     * @param transferInfo 转付明细
     * @param finEntryMap 源单分录
     */
    private DynamicObject checkTranInfo(DynamicObject transferInfo, Map<Long, DynamicObject> finEntryMap) {
        //校验本位币汇率，汇总转付校验币别
        if (EmptyUtils.isEmpty(transferInfo.getBigDecimal("head_exchangerate"))){
            // The base-currency rate must be present in every mode; the summary-only currency rule
            // is checked after it.
            throw new KDBizException(ResManager.loadKDString("该结算币别汇率为空！", "FinApTransferServiceImpl_0", "fi-ap-mservice", new Object[0]));
        }
        if("summary".equals(transferInfo.getString("methodtype")) && transferInfo.getBoolean("isdfcurrency")){
            throw new KDBizException(
                    ResManager.loadKDString("汇总转付必须币别一致,单据类型一致。", "FinApTransferServiceImpl_7", "fi-ap-mservice", new Object[0]));
        }

        DecimalScopeValidator decimalScopeValidator = new DecimalScopeValidator();
        // Checks the decimal fields of the transfer object itself, separately from the check
        // applied later to each target bill.
        decimalScopeValidator.validate(transferInfo);

        return transferInfo;
    }

    /**
     * 源单锁定金额转付
     * @param transferInfo 转付明细
     * @param transferBills 转付的应付单
     */
    private void dispose(DynamicObject transferInfo, List<DynamicObject> transferBills) {
        // Distinct source bill ids are taken from the transfer rows, not from paramList, so
        // parameters that were skipped during matching are not locked here.
        DynamicObjectCollection transferDetailEntry = transferInfo.getDynamicObjectCollection("entry");
        Set<Long> sourceBillIds = transferDetailEntry.stream().map(row -> row.getLong("finbillid")).collect(Collectors.toSet());
        //加锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(sourceBillIds, "ap_finapbill", false);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", sourceBillIds)};
        String selectors = String.join(",",FinApBillHandleHelper.getLockWBSelector());

        // The source bills are reloaded after the lock, so the unlocked amounts checked below
        // reflect the locked state and not the earlier query.
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ap_finapbill", selectors, filters);
        //校验应付金额不超过源单未锁定金额
        this.validateSrcLockedAmtOver(sourceBills , transferBills);

        // Writeback runs only after every source row has passed the amount check.
        ApTransferWBFinBillServiceHelper.directWriteBack(sourceBills, transferBills);
    }

    /**
     * 校验应付金额不超过源单未锁定金额
     * @param sourceBills 源单
     * @param transferBills 转付单
     */
    private void validateSrcLockedAmtOver(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        // Maps each source detail row id to its unlocked amount.
        Map<Long,BigDecimal> srcEntryIdToUnLockAmt = new HashMap<>(sourceBills.length);

        //1.查询源单未锁定金额,组装 <srcEntryId , unLockAmt>
        for (DynamicObject sourceBill : sourceBills) {
            DynamicObjectCollection detailEntries = sourceBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                srcEntryIdToUnLockAmt.put(detailEntry.getLong("id"),detailEntry.getBigDecimal("unlockamt"));
            }
        }
        //2.组装转应付 <srcEntryId , needWBAmt>
        Map<Long,BigDecimal> transferSrcEntryIdToNeedWBAmt = new HashMap<>(transferBills.size());
        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                long srcEntryId = detailEntry.getLong("e_sourcebillentryid");
                BigDecimal detailEntryPriceTaxTotal = detailEntry.getBigDecimal("e_pricetaxtotal");
                // Sums e_pricetaxtotal per source row, because a dispersed transfer can spread one
                // source row over several target rows. For example, rows of 60 and 50 from a
                // source row with 100 unlocked sum to 110 and fail the check below.
                transferSrcEntryIdToNeedWBAmt.merge(srcEntryId, detailEntryPriceTaxTotal, BigDecimal::add);
            }
        }

        for (Map.Entry<Long, BigDecimal> entrySet : transferSrcEntryIdToNeedWBAmt.entrySet()) {
            Long srcEntryId = entrySet.getKey();
            BigDecimal needWBAmt = entrySet.getValue();
            BigDecimal unLockAmt = srcEntryIdToUnLockAmt.get(srcEntryId);
            // Absolute values are compared, so negative amounts are handled too: -110 against -100
            // unlocked also throws. A source row id missing from the reloaded bills is not
            // checked.
            if(unLockAmt != null && needWBAmt.abs().compareTo(unLockAmt.abs()) > 0){
                throw new KDBizException(
                        ResManager.loadKDString("转付单的应付金额超过了源单的未锁定金额，请检查。", "FinApTransferServiceImpl_13", "fi-ap-mservice", new Object[0])
                );
            }
        }
    }

    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        // The "isTransferasSaved" setting equal to "true" selects "save"; any other value,
        // including none, selects "submit". Only the primary keys that succeeded are returned.
        String OpKey = "true".equals( StdConfig.get("isTransferasSaved")) ? "save" : "submit";
        OperationResult saveResult = OperationServiceHelper.executeOperate(OpKey, this.getTargetEntity(), targetBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(saveResult);
        return saveResult.getSuccessPkIds();
    }

    @Override
    protected List<String> canModifyFields(){

        // Extends the parent's list of fields the caller may set with the counterparty, bank,
        // amount, tax, remark, purchasing and payment-term fields used by this service.
        List<String> fields = super.canModifyFields();
        fields.add(finApBillModel.HEAD_ASSTACT); //对方账户
        fields.add(finApBillModel.HEAD_PAYEEBANKNUM); //对方账号
        fields.add(finApBillModel.HEAD_BEBANK); //对方银行
        fields.add(finApBillModel.HEAD_PAYPROPERTY); //收款性质

        fields.add(finApBillModel.E_AMOUNT);
        fields.add(finApBillModel.E_TAX);

        fields.add(finApBillModel.HEAD_REMARK);
        fields.add(finApBillModel.E_TAXRATEID);

        //采购部门，采购员，采购组织
        fields.add(billModel.HEAD_PURDEPT);
        fields.add(billModel.HEAD_PURCHASER);
        fields.add(billModel.HEAD_PURORG);
        //付款条件, 付款方式
        fields.add(billModel.HEAD_PAYCOND);
        fields.add(billModel.HEAD_SETTLEMENTTYPE);
        fields.add(billModel.P_PLANSETTLETYPE);

        // Head and detail extension fields are added, but the plan extension fields are not.
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");
        fields.addAll(extendFieldMap.get("head"));
        fields.addAll(extendFieldMap.get("detailentry"));
        return fields;
    }

    @Override
    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    /**
     * 获取源单选择器
     */
    private List<String> getSourceBillSelectors(){
        // Selects the fields that paramCovertDynamicObject reads from the source bills: head
        // currency, rate, bill type and date values; row quantity, amounts and tax; lock amounts;
        // and split dimensions.
        ArrayList<String> selectors = new ArrayList<>(32);
        selectors.add(finApBillModel.HEAD_BILLNO);
        selectors.add(finApBillModel.HEAD_ORG);
        selectors.add(finApBillModel.HEAD_ASSTACT);
        selectors.add(finApBillModel.HEAD_ASSTACTTYPE);
        //结算币别
        selectors.add(finApBillModel.HEAD_CURRENCY);
        //本位币
        selectors.add(finApBillModel.HEAD_BASECURRENCY);
        //汇率表信息
        selectors.add(finApBillModel.HEAD_EXRATETABLE);
        selectors.add(finApBillModel.HEAD_EXRATEDATE);
        //业务单据类型
        selectors.add(finApBillModel.HEAD_BILLTYPE);
        //本位币汇率
        selectors.add(finApBillModel.HEAD_EXCHANGERATE);
        selectors.add(finApBillModel.E_SPECTYPE);
        selectors.add(finApBillModel.E_MATERIAL);//物料
        selectors.add(finApBillModel.E_ASSISTANTATTR);
        selectors.add(finApBillModel.E_EXPENSEITEM);
        //选中的分录得拿
        selectors.add(finApBillModel.E_QUANTITY);
        selectors.add(finApBillModel.E_UNLOCKAMT);
        selectors.add(finApBillModel.E_LOCKEDAMT);//付款申请锁定
        selectors.add(finApBillModel.P_PLANLOCKEDAMT);//付款计划锁定金额
        selectors.add(finApBillModel.P_UNPLANLOCKAMT);//未计划付款计划锁定金额
        selectors.add(finApBillModel.HEAD_PRICETAXTOTAL);
        selectors.add(finApBillModel.HEAD_PREMIUMAMT);
        selectors.add(finApBillModel.HEAD_BIZDATE);
        selectors.add(finApBillModel.HEAD_DUEDATE);
        selectors.add(finApBillModel.E_MEASUREUNIT);
        selectors.add(finApBillModel.E_TAXRATE);
        selectors.add(finApBillModel.E_TAXRATEID);
        selectors.add(finApBillModel.HEAD_QUOTATION);
        selectors.add(finApBillModel.E_AMOUNT);
        selectors.add(finApBillModel.E_TAX);
        selectors.add(finApBillModel.E_SPLITDIMENSION_ID);
        selectors.add(finApBillModel.P_SPLITDIMENSION_ID);
        return selectors;
    }

    @Override
    public String getServiceName() {
        // Returns the service name registered for this transfer service.
        return ServiceNameEnum.FINAPTRANSFER.getValue();
    }


}
