// Stand-in for the AR/AP common module: push-bill API template (check, push, set fields, recalculate, save)
package kd.fi.arapcommon.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

public abstract class AbstractPushBillService implements IPushBillService {

    protected BillModel billModel = BillModelFactory.getModel(getTargetEntity());

    protected abstract String getTargetEntity();

    public abstract String getServiceName();

    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        checkParam(sourEntity, null, paramList, false);
        List<DynamicObject> targetBills = pushTargetBillsBySourBill(sourEntity, paramList, ruleId);
        return completeAndSave(sourEntity, null, paramList, ruleId, targetBills);
    }

    /** pushes by the default rule */
    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return assignBillEntryPush(sourEntity, sourEntryEntity, paramList, null);
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        checkParam(sourEntity, sourEntryEntity, paramList, true);
        List<DynamicObject> targetBills = pushTargetBillsBySourEntry(sourEntity, sourEntryEntity, paramList, ruleId);
        return completeAndSave(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
    }

    private List<Object> completeAndSave(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,
            String ruleId, List<DynamicObject> targetBills) {
        setHeadFieldByParam(targetBills, paramList);
        setEntryFieldByParam(targetBills, paramList);
        checkAfterPush(paramList, targetBills);
        List<BillHeadAmtParam> heads = reCalculateEntryField(targetBills, paramList);
        for (int i = 0; i < targetBills.size(); i++) {
            resetHeadAmtField(targetBills.get(i), heads.get(i));
        }
        afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        return saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
    }

    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        if (sourEntity == null || sourEntity.isEmpty() || paramList == null || paramList.isEmpty()) {
            throw new KDBizException("The source entity and the push params must not be empty.");
        }
        for (AssignBillPushParam param : paramList) {
            if (param.getSourBillId() == null || (assignEntry && param.getSourBillEntryId() == null)) {
                throw new KDBizException("Each push param needs its source bill id" + (assignEntry ? " and source entry id." : "."));
            }
        }
    }

    /** BOTP push of whole source bills by the rule (none: the pair's default rule); the targets are not saved */
    protected List<DynamicObject> pushTargetBillsBySourBill(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        return push(sourEntity, null, getTargetEntity(), paramList, ruleId, getPushArgsMap());
    }

    /** BOTP push of the chosen source entries by the rule (none: the pair's default rule); the targets are not saved */
    protected List<DynamicObject> pushTargetBillsBySourEntry(String sourEntity, String sourEntryEntity,
            List<AssignBillPushParam> paramList, String ruleId) {
        return push(sourEntity, sourEntryEntity, getTargetEntity(), paramList, ruleId, getPushArgsMap());
    }

    /** the targets pushed from the params' source bills (or, with an entry key, their source rows); a failed push refuses with its reports */
    static List<DynamicObject> push(String sourEntity, String sourEntryEntity, String targetEntity, List<AssignBillPushParam> paramList,
            String ruleId, Map<String, String> pushArgs) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        List<ListSelectedRow> rows = new ArrayList<>(paramList.size());
        for (AssignBillPushParam param : paramList) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(param.getSourBillId());
            if (sourEntryEntity != null) {
                row.setEntryEntityKey(sourEntryEntity);
                row.setEntryPrimaryKeyValue(param.getSourBillEntryId());
            }
            rows.add(row);
        }
        args.setSelectedRows(rows);
        pushArgs.forEach(args::addCustomParam);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result.loadTargetDataObjects(null, null);
    }

    /** custom arguments handed to the BOTP push */
    protected Map<String, String> getPushArgsMap() {
        return new HashMap<>(8);
    }

    /** the target fields that a push param may set */
    protected List<String> canModifyFields() {
        return new ArrayList<>(Arrays.asList(billModel.E_QUANTITY, billModel.E_UNITPRICE, billModel.E_TAXUNITPRICE,
                billModel.E_AMOUNT, billModel.E_PRICETAXTOTAL, "bizdate", "duedate", "exchangerate"));
    }

    protected String getTargetEntryEntity() {
        return billModel.ENTRY;
    }

    /** the entry field holding the source bill id */
    protected String getTargetSourIdKey() {
        return "ap_busbill".equals(getTargetEntity()) ? "e_srcbillid" : "e_sourcebillid";
    }

    private String getTargetSourEntryIdKey() {
        return "ap_busbill".equals(getTargetEntity()) ? "e_srcentryid" : "e_sourcebillentryid";
    }

    protected void setHeadFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        List<String> fields = canModifyFields();
        for (DynamicObject bill : targetBills) {
            List<DynamicObject> entries = bill.getDynamicObjectCollection(getTargetEntryEntity());
            Object sourBillId = entries.isEmpty() ? null : entries.get(0).get(getTargetSourIdKey());
            for (AssignBillPushParam param : paramList) {
                if (sourBillId != null && String.valueOf(param.getSourBillId()).equals(String.valueOf(sourBillId))) {
                    setFields(bill, param.getTarFieldValueMap(), fields);
                }
            }
        }
    }

    protected void setEntryFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        List<String> fields = canModifyFields();
        for (DynamicObject bill : targetBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(getTargetEntryEntity())) {
                String sourEntryId = String.valueOf(entry.get(getTargetSourEntryIdKey()));
                for (AssignBillPushParam param : paramList) {
                    if (param.getSourBillEntryId() != null && String.valueOf(param.getSourBillEntryId()).equals(sourEntryId)) {
                        setFields(entry, param.getTarFieldValueMap(), fields);
                    }
                }
            }
        }
    }

    private static void setFields(DynamicObject target, Map<String, Object> values, List<String> fields) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (fields.contains(e.getKey()) && target.containsProperty(e.getKey())) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }

    protected void checkAfterPush(List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {
        if (targetBills == null || targetBills.isEmpty()) {
            throw new KDBizException("The push made no target bill.");
        }
    }

    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        return new CalculatorParam(targetBill, targetBillEntry, billModel);
    }

    /** recalculates every entry with the price-tax calculators and sums the head amounts per bill */
    protected List<BillHeadAmtParam> reCalculateEntryField(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        List<BillHeadAmtParam> heads = new ArrayList<>(targetBills.size());
        for (DynamicObject bill : targetBills) {
            BillHeadAmtParam head = new BillHeadAmtParam(bill.getLong("id"));
            for (DynamicObject entry : bill.getDynamicObjectCollection(getTargetEntryEntity())) {
                CalculatorParam p = genCalculatorParam(bill, entry);
                IPriceCalculate calculator;
                if (p.isIncludeTax() && !p.isPriceTotal()) {
                    calculator = new TaxUnitPriceCalculator(p.getQty(), p.getTaxUnitPrice(), p.getTaxRate(), p.getDiscountMode(),
                            p.getDiscountRate(), p.getCurrencyPrecision(), p.getAdjustAmt(), p.getDiscountAmt());
                } else if (!p.isIncludeTax() && !p.isPriceTotal()) {
                    calculator = new UnitPriceCalculator(p.getQty(), p.getUnitPrice(), p.getTaxRate(), p.getDiscountMode(),
                            p.getDiscountRate(), p.getCurrencyPrecision(), p.getAdjustAmt(), p.getDiscountAmt());
                } else if (!p.isIncludeTax()) {
                    calculator = new PriceTotalCalculator(p.getQty(), p.getAmount(), p.getTaxRate(), p.getDiscountMode(),
                            p.getDiscountRate(), p.getCurrencyPrecision(), p.getAdjustAmt(), p.getDiscountAmt());
                } else {
                    calculator = new PriceTaxTotalCalculator(p.getQty(), p.getPriceTaxTotal(), p.getTaxRate(), p.getDiscountMode(),
                            p.getDiscountRate(), p.getCurrencyPrecision(), p.getAdjustAmt(), p.getDiscountAmt());
                }
                PriceLocalCalculator local = new PriceLocalCalculator(calculator, p.getExchangeRate(), p.getBaseCurrencyPrecision(), p.getQuotation());
                local.calculate();
                resetEntryAmtField(local, entry, paramList);
                head.setAmount(head.getAmount().add(local.getAmount()));
                head.setAmountLocal(head.getAmountLocal().add(local.getAmountlocal()));
                head.setPriceTaxTotal(head.getPriceTaxTotal().add(local.getPricetaxtotal()));
                head.setPriceTaxTotalLocal(head.getPriceTaxTotalLocal().add(local.getPricetaxtotallocal()));
                head.setTaxAmt(head.getTaxAmt().add(local.getTax()));
                head.setTaxAmtLocal(head.getTaxAmtLocal().add(local.getTaxlocal()));
                head.setAdjustAmt(head.getAdjustAmt().add(nz(local.getAdjustamt())));
                head.setAdjustAmtLocal(head.getAdjustAmtLocal().add(nz(local.getAdjustamtlocal())));
            }
            heads.add(head);
        }
        return heads;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry, List<AssignBillPushParam> paramList) {
        targetBillEntry.set(billModel.E_AMOUNT, localCalculator.getAmount());
        targetBillEntry.set(billModel.E_LOCALAMT, localCalculator.getAmountlocal());
        targetBillEntry.set(billModel.E_PRICETAXTOTAL, localCalculator.getPricetaxtotal());
        targetBillEntry.set(billModel.E_PRICETAXTOTALLOC, localCalculator.getPricetaxtotallocal());
        targetBillEntry.set(billModel.E_TAX, localCalculator.getTax());
        targetBillEntry.set(billModel.E_TAXLOCALAMT, localCalculator.getTaxlocal());
    }

    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam headAmt) {
        targetBill.set(billModel.HEAD_AMOUNT, headAmt.getAmount());
        targetBill.set(billModel.HEAD_LOCALAMT, headAmt.getAmountLocal());
        targetBill.set(billModel.HEAD_PRICETAXTOTAL, headAmt.getPriceTaxTotal());
        targetBill.set(billModel.HEAD_PRICETAXTOTALBASE, headAmt.getPriceTaxTotalLocal());
        targetBill.set(billModel.HEAD_TAX, headAmt.getTaxAmt());
        targetBill.set(billModel.HEAD_TAXLOCAMT, headAmt.getTaxAmtLocal());
    }

    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId,
            List<DynamicObject> targetBills) {
    }

    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,
            String ruleId, List<DynamicObject> targetBills) {
        OperationResult result = OperationServiceHelper.executeOperate("save", getTargetEntity(),
                targetBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(result);
        return result.getSuccessPkIds();
    }
}
