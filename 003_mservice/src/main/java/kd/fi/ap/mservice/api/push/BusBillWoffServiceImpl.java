/*
 * Pushes ap_busbill source bills into write-off target bills, then checks and totals what was
 * pushed. Whole-bill pushes run the batchwoff operation on the distinct source bill ids and return
 * the ap_busbill target ids found for those sources. Entry-level pushes run woff during parameter
 * checking, then go through the parent's push flow with this class's rule id. The save options and
 * the push arguments both carry isselfwoff=true. After the push, checkAfterPush validates each
 * caller's target-field values against the bill's amount or quantity basis, and
 * reCalculateEntryField rebuilds entry amounts and sums them into per-bill head totals.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class BusBillWoffServiceImpl extends PushBusApBillServiceImpl {

    /**
     * Rule id supplied by both convenience overloads and passed to the parent on every entry push.
     */
    private String woffRuleId = "712748085842822144";

    /**
     * Convenience overload that supplies woffRuleId as the rule.
     */
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        return assignBillPush(sourEntity, paramList, woffRuleId);
    }

    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // An empty entry entity and assignEntry=false are passed, so only the base checks run and
        // the woff step in checkParam is skipped; the write-off here is done by batchwoff instead.
        checkParam(sourEntity, "", paramList,false );

        // Collecting to a set means several params that share a source bill trigger the operation
        // only once for that bill.
        Set<Long> billIdSet = paramList.stream().map(assignBillPushParam -> assignBillPushParam.getSourBillId()).collect(Collectors.toSet());
        OperationResult woffOpResult = OperationServiceHelper.executeOperate("batchwoff", "ap_busbill", billIdSet.toArray(), OperateOption.create());
        // assertResult stops the flow on a failed operation before any target lookup.
        OperationHelper.assertResult(woffOpResult);

        // Targets are looked up by BOTPHelper from the source bill ids rather than taken from a
        // save result.
        Map<String, HashSet<Long>> tarBusBillMap = BOTPHelper.findTargetBills("ap_busbill", billIdSet.toArray(new Long[0]));

        List<Object> result = new ArrayList<>(billIdSet.size());
        HashSet<Long> tarIds = tarBusBillMap.get("ap_busbill");
        // When no ap_busbill target is found, the empty list, sized to the source count, is
        // returned.
        if(!ObjectUtils.isEmpty(tarIds)){
            result =  new ArrayList<>(tarIds);
        }
        return result;
    }

    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return assignBillEntryPush(sourEntity, sourEntryEntity, paramList, woffRuleId);
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // The ruleId argument is replaced by woffRuleId, so entry pushes use the write-off rule
        // whatever the caller passes.
        return super.assignBillEntryPush(sourEntity, sourEntryEntity, paramList, woffRuleId);
    }

    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        // 基本检查
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);

        // Entry-level pushes write off the source bills here, once the base validation has passed;
        // a failed woff aborts the push through assertResult.
        if(assignEntry) {
            Set<Long> billIdSet = paramList.stream().map(assignBillPushParam -> assignBillPushParam.getSourBillId()).collect(Collectors.toSet());
            OperationResult result = OperationServiceHelper.executeOperate("woff", "ap_busbill", billIdSet.toArray(), OperateOption.create());
            OperationHelper.assertResult(result);
        }
    }

    /**
     * Saves the built targets through the target entity's save operation with isselfwoff set,
     * asserts success, and returns the primary keys that saved.
     */
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isselfwoff", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", getTargetEntity(), targetBills.toArray(new DynamicObject[0]) , option);
        OperationHelper.assertResult(saveResult);
        return saveResult.getSuccessPkIds();
    }

    @Override
    public String getServiceName() {
        return ServiceNameEnum.BUSAPWOFF.getValue();
    }

    @Override
    protected Map<String, String> getPushArgsMap() {
        // The map starts from the parent's push arguments, and isselfwoff is then added so the
        // push carries the same flag as the save.
        Map<String, String> paramMap = super.getPushArgsMap();
        // 赋值isselfwoff
        paramMap.put("isselfwoff", "true");
        return paramMap;
    }

    /**
     * Builds one BillHeadAmtParam per target bill, keyed by the bill id, and adds each entry's
     * values onto it as the bill's entries are processed.
     */
    protected List<BillHeadAmtParam> reCalculateEntryField(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        List<BillHeadAmtParam> billHeadAmtParamList = new ArrayList<>(targetBills.size());

        for(DynamicObject targetBill : targetBills){
            BillHeadAmtParam billHeadAmtParam = new BillHeadAmtParam(targetBill.getLong("id"));
            //获取行节点
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            DynamicObject payproperty = targetBill.getDynamicObject(billModel.HEAD_PAYPROPERTY);
            // The amount-basis flag is read once per bill from its payment property and, together
            // with islast, decides whether entries are recalculated.
            boolean isBaseAmt = payproperty.getBoolean("isbasedonamt");

            for(DynamicObject targetBillEntry : targetBillEntries){
                // 根据源单分录获取数据
                long srcEntryId = targetBillEntry.getLong("e_srcentryid");
                // Each target entry is matched to the first param whose source entry id equals its
                // e_srcentryid; if none matches, get() throws NoSuchElementException.
                Optional<AssignBillPushParam> entryParamOptional = paramList.stream().filter(entryPushParam -> srcEntryId == entryPushParam.getSourBillEntryId()).findFirst();
                AssignBillPushParam entryPushParam = entryParamOptional.get();
                Map<String, Object> tarFieldValueMap = entryPushParam.getTarFieldValueMap();

                // Only presence is tested, so any non-null islast value, even false, counts as
                // set.
                Object islast = tarFieldValueMap.get("islast");
                // 最后一次冲回且非金额基准时直接累加分录金额，否则重新计算分录金额
                if(islast == null || isBaseAmt){
                    CalculatorParam calParam = genCalculatorParam(targetBill,targetBillEntry);
                    // The four branches below cover every combination of include-tax and
                    // price-total, so o is always assigned before the local calculator wraps it.
                    Object o=null;
                    /**
                     * 构建价税计算器
                     * 1.根据是否含税和是否总价，构建不同的价税计算器(含税单价、不含税单价、含税总价或不含税总价）
                     */
                    if (calParam.isIncludeTax() && !calParam.isPriceTotal()) {
                        BigDecimal taxUnitPrice = calParam.getTaxUnitPrice();
                        o=new TaxUnitPriceCalculator(calParam.getQty(), taxUnitPrice, calParam.getTaxRate(), calParam.getDiscountMode(), calParam.getDiscountRate(), calParam.getCurrencyPrecision(), calParam.getAdjustAmt(), calParam.getDiscountAmt());
                    } else if (!calParam.isIncludeTax() && !calParam.isPriceTotal()) {
                        BigDecimal unitPrice = calParam.getUnitPrice();
                        o=new UnitPriceCalculator(calParam.getQty(), unitPrice, calParam.getTaxRate(), calParam.getDiscountMode(), calParam.getDiscountRate(), calParam.getCurrencyPrecision(), calParam.getAdjustAmt(), calParam.getDiscountAmt());
                    } else if (!calParam.isIncludeTax() && calParam.isPriceTotal()) {
                        BigDecimal amount = calParam.getAmount();
                        o=new PriceTotalCalculator(calParam.getQty(), amount, calParam.getTaxRate(), calParam.getDiscountMode(), calParam.getDiscountRate(), calParam.getCurrencyPrecision(), calParam.getAdjustAmt(), calParam.getDiscountAmt());
                    } else if (calParam.isIncludeTax() && calParam.isPriceTotal()) {
                        BigDecimal priceTaxTotal = calParam.getPriceTaxTotal();
                        o=new PriceTaxTotalCalculator(calParam.getQty(), priceTaxTotal, calParam.getTaxRate(), calParam.getDiscountMode(), calParam.getDiscountRate(), calParam.getCurrencyPrecision(), calParam.getAdjustAmt(), calParam.getDiscountAmt());
                    }
                    /**
                     * 构建本位币计算器，根据汇率计算本位币金额
                     */
                    PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate) o, calParam.getExchangeRate(), calParam.getBaseCurrencyPrecision(), calParam.getQuotation());
                    // The local calculator wraps the chosen price calculator and applies the
                    // exchange rate, base currency precision and quotation; calculate runs before
                    // resetEntryAmtField and the getters below read its results.
                    localCalculator.calculate();
                    // The calculator, the entry and the params are handed to resetEntryAmtField
                    // before the computed values are added to the head totals.
                    resetEntryAmtField(localCalculator, targetBillEntry, paramList);
                    // 累加金额
                    billHeadAmtParam.setAmount(billHeadAmtParam.getAmount().add(localCalculator.getAmount()));
                    billHeadAmtParam.setAmountLocal(billHeadAmtParam.getAmountLocal().add(localCalculator.getAmountlocal()));
                    billHeadAmtParam.setPriceTaxTotal(billHeadAmtParam.getPriceTaxTotal().add(localCalculator.getPricetaxtotal()));
                    billHeadAmtParam.setPriceTaxTotalLocal(billHeadAmtParam.getPriceTaxTotalLocal().add(localCalculator.getPricetaxtotallocal()));
                    billHeadAmtParam.setTaxAmt(billHeadAmtParam.getTaxAmt().add(localCalculator.getTax()));
                    billHeadAmtParam.setTaxAmtLocal(billHeadAmtParam.getTaxAmtLocal().add(localCalculator.getTaxlocal()));
                    // Adjust amounts are summed only on this recalculated path; the branch below
                    // adds none.
                    billHeadAmtParam.setAdjustAmt(billHeadAmtParam.getAdjustAmt().add(localCalculator.getAdjustamt()));
                    billHeadAmtParam.setAdjustAmtLocal(billHeadAmtParam.getAdjustAmtLocal().add(localCalculator.getAdjustamtlocal()));

                }else{
                    // Stored entry values are added as they stand, with no recalculation.
                    billHeadAmtParam.setAmount(billHeadAmtParam.getAmount().add(targetBillEntry.getBigDecimal(billModel.E_AMOUNT)));
                    billHeadAmtParam.setAmountLocal(billHeadAmtParam.getAmountLocal().add(targetBillEntry.getBigDecimal(billModel.E_LOCALAMT)));
                    billHeadAmtParam.setPriceTaxTotal(billHeadAmtParam.getPriceTaxTotal().add(targetBillEntry.getBigDecimal(billModel.E_PRICETAXTOTAL)));
                    billHeadAmtParam.setPriceTaxTotalLocal(billHeadAmtParam.getPriceTaxTotalLocal().add(targetBillEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC)));
                    billHeadAmtParam.setTaxAmt(billHeadAmtParam.getTaxAmt().add(targetBillEntry.getBigDecimal(billModel.E_TAX)));
                    billHeadAmtParam.setTaxAmtLocal(billHeadAmtParam.getTaxAmtLocal().add(targetBillEntry.getBigDecimal(billModel.E_TAXLOCALAMT)));
                }

            }

            // A bill with no entries still gets a head param, with nothing added to its totals.
            billHeadAmtParamList.add(billHeadAmtParam);
        }
        return billHeadAmtParamList;
    }

    @Override
    protected void checkAfterPush(List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {
        // 按金额基准或数量基准检查推单传入的字段
        for (DynamicObject targetBill : targetBills) {
            // Each target bill is checked against every param whose source bill id equals the
            // bill's source bill id, so a param is checked once for each target bill sharing that
            // source.
            DynamicObject payproperty = targetBill.getDynamicObject(billModel.HEAD_PAYPROPERTY);
            // 源单
            Long sourceBillId = Long.valueOf(targetBill.getString(billModel.HEAD_SOURCEBILLID));
            boolean isBaseAmt = payproperty.getBoolean("isbasedonamt");

            boolean isIncludeTax = targetBill.getBoolean(billModel.HEAD_ISINCLUDETAX);
            boolean isPricetotal = targetBill.getBoolean(billModel.HEAD_ISPRICETOTAL);

            for(AssignBillPushParam param : paramList){
                Long paramBillId = param.getSourBillId();
                // compareTo compares the two boxed Long values by value rather than by reference.
                if(sourceBillId.compareTo(paramBillId) == 0){
                    Map<String, Object> tarFieldValueMap = param.getTarFieldValueMap();
                    Object priceTaxTotal = tarFieldValueMap.get(billModel.E_PRICETAXTOTAL);
                    Object amount = tarFieldValueMap.get(billModel.E_AMOUNT);

                    Object price = tarFieldValueMap.get(billModel.E_UNITPRICE);
                    Object taxPrice = tarFieldValueMap.get(billModel.E_TAXUNITPRICE);

                    // 金额基准：含税且总价，价税合计必填；含税非总价，含税单价必填；不含税且总价，金额必填；不含税非总价，单价必填
                    if(isBaseAmt){
                        if(tarFieldValueMap.get(billModel.E_QUANTITY) != null){
                            // The quantity must be a BigDecimal when present, or the cast throws
                            // ClassCastException.
                            BigDecimal qty = (BigDecimal)tarFieldValueMap.get(billModel.E_QUANTITY);
                            // abs() lets both directions through: 1 and -1 pass, 1.00 passes
                            // because compareTo ignores scale, and 0, 2 or 0.5 throw.
                            if(qty.abs().compareTo(BigDecimal.ONE) != 0){
                                throw new KDBizException(ResManager.loadKDString("金额基准下，冲回单数量只能为1或-1。", "PushBusApBillServiceImpl_0","fi-arapcommon",new Object[0]));
                            }
                        }

                        // Exactly one field is required for each combination of include-tax and
                        // price-total; the other price and amount fields may be absent.
                        if(isIncludeTax){ // 含税
                            if(isPricetotal){
                                if(priceTaxTotal == null){
                                    throw new KDBizException(ResManager.loadKDString("录入总价打开、录入含税价打开需传入价税合计。", "PushBusApBillServiceImpl_1", "fi-arapcommon",new Object[0]));
                                }
                            }else{
                                if(taxPrice == null){
                                    throw new KDBizException(ResManager.loadKDString("录入总价打开、录入含税价关闭需传入含税单价。", "PushBusApBillServiceImpl_2", "fi-arapcommon",new Object[0]));
                                }
                            }
                        }else{
                            if(isPricetotal){
                                if(amount == null){
                                    throw new KDBizException(ResManager.loadKDString("录入总价打开、录入含税价关闭需传入金额。", "PushBusApBillServiceImpl_3", "fi-arapcommon",new Object[0]));
                                }
                            }else{
                                if(price == null){
                                    throw new KDBizException(ResManager.loadKDString("录入总价关闭、录入含税价关闭需传入单价。", "PushBusApBillServiceImpl_4", "fi-arapcommon",new Object[0]));
                                }
                            }
                        }
                    }else{
                        // Under quantity basis, passing a price-tax total or an amount fails,
                        // while unit prices are not checked here.
                        if(priceTaxTotal != null || amount != null){
                            throw new KDBizException(ResManager.loadKDString("数量基准部分冲回只允许修改数量。", "PushBusApBillServiceImpl_4", "fi-arapcommon",new Object[0]));
                        }
                    }
                }
            }
        }
    }
}
