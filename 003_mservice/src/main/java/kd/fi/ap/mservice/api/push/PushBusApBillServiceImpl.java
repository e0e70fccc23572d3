/*
 * Pushes business payable bills and seeds each new bill's open-balance fields so that the full
 * amount starts as not yet invoiced and not yet written off. The entry and header reset hooks run
 * the parent's resets first, then copy the freshly calculated totals into the uninvoiced and
 * unwritten-off fields at the same level. After the push, if any param sets a target quantity,
 * every entry of every target bill has its base-unit quantity and open quantities rebuilt from
 * that quantity.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.bos.script.annotations.KSObject;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.model.BusApBillModel;

/**
 * 提供各个业务下推生成业务应付单的服务，并重置未开票、未核销金额及数量
 */
@KSObject
public class PushBusApBillServiceImpl extends AbstractPushBillService {

    /**
     * Supplies the field keys for the business payable bill that the set calls below write to.
     */
    protected BusApBillModel busApBillModel = new BusApBillModel();

    @Override
    protected void resetEntryAmtField(PriceLocalCalculator priceLocalCalculator, DynamicObject targetBillEntry, List<AssignBillPushParam> params) {
        super.resetEntryAmtField(priceLocalCalculator, targetBillEntry, params);
        // Values come from the calculator after the parent reset, so a line with a price-tax total
        // of 113 and tax of 13 starts with 113 uninvoiced, 113 unwritten-off, 100 untaxed and 13
        // tax open.
        targetBillEntry.set(busApBillModel.E_UNINVOICEDAMT, priceLocalCalculator.getPricetaxtotal());
        targetBillEntry.set(busApBillModel.E_UNINVOICEDLOCAMT, priceLocalCalculator.getPricetaxtotallocal());
        targetBillEntry.set(busApBillModel.E_UNWOFFAMT,  priceLocalCalculator.getPricetaxtotal());
        targetBillEntry.set(busApBillModel.E_UNWOFFLOCAMT, priceLocalCalculator.getPricetaxtotallocal());
        targetBillEntry.set(busApBillModel.E_UNWOFFNOTAXAMT,  priceLocalCalculator.getAmount());
        targetBillEntry.set(busApBillModel.E_UNWOFFNOTAXLOCAMT,  priceLocalCalculator.getAmountlocal());
        targetBillEntry.set(busApBillModel.E_UNWOFFTAX,  priceLocalCalculator.getTax());
        targetBillEntry.set(busApBillModel.E_UNWOFFTAXLOCAL,  priceLocalCalculator.getTaxlocal());
        targetBillEntry.set(busApBillModel.E_UNINVNOTAXAMT, priceLocalCalculator.getAmount());
        targetBillEntry.set(busApBillModel.E_UNINVNOTAXLOCALAMT, priceLocalCalculator.getAmountlocal());
    }

    @Override
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        super.resetHeadAmtField(targetBill, billHeadAmtParam);
        // Header totals come from billHeadAmtParam rather than being summed here, so they match
        // whatever the parent computed for the bill head.
        targetBill.set(busApBillModel.HEAD_UNINVOICEDAMT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(busApBillModel.HEAD_UNINVOICEDLOCAMT, billHeadAmtParam.getPriceTaxTotalLocal());
        targetBill.set(busApBillModel.HEAD_UNWOFFAMT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(busApBillModel.HEAD_UNWOFFLOCAMT, billHeadAmtParam.getPriceTaxTotalLocal());
        targetBill.set(busApBillModel.HEAD_UNWOFFNOTAXAMT, billHeadAmtParam.getAmount());
        targetBill.set(busApBillModel.HEAD_UNWOFFNOTAXLOCAMT, billHeadAmtParam.getAmountLocal());
        targetBill.set(busApBillModel.HEAD_UNWOFFTAX, billHeadAmtParam.getTaxAmt());
        targetBill.set(busApBillModel.HEAD_UNWOFFTAXLOCAL, billHeadAmtParam.getTaxAmtLocal());
    }

    @Override
    protected void afterPush(String sourceEntityNumber, String sourceEntryKey, List<AssignBillPushParam> params, String ruleId, List<DynamicObject> targetBillIds) {
        super.afterPush(sourceEntityNumber, sourceEntryKey, params, ruleId, targetBillIds);
        // 修改数量字段的值
        Optional<AssignBillPushParam> entryPushParamOptional = params.stream().filter(x -> x.getTarFieldValueMap().get(billModel.E_QUANTITY) != null).findAny();
        if(entryPushParamOptional.isPresent()){
            reSetEntryQty(targetBillIds);
        }
    }

    protected String getTargetEntity() {
        return "ap_busbill";
    }


    /**
     * Runs after the parent's afterPush, so it sees quantities already written into the entries.
     */
    private void reSetEntryQty(List<DynamicObject> targetBillIds) {
        for (DynamicObject targetBill : targetBillIds) {
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                DynamicObject baseunit = entry.getDynamicObject(busApBillModel.E_BASEUNIT);
                BigDecimal quantity = entry.getBigDecimal(busApBillModel.E_QUANTITY);
                BigDecimal covertRate = entry.getBigDecimal(busApBillModel.E_UNITCOEFFICIENT);
                // Base-unit quantity is derived from the entry quantity, its unit coefficient and
                // the base unit, so it follows any quantity changed during the push.
                BigDecimal baseQty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseunit);
                entry.set(busApBillModel.E_BASEUNITQTY, baseQty);
                // Both open quantities restart at the full entry quantity, matching the full open
                // amounts set in resetEntryAmtField.
                entry.set(busApBillModel.E_UNWOFFQTY, quantity);
                entry.set(busApBillModel.E_UNINVOICEDQTY, quantity);
            }
        }
    }

    public String getServiceName() {
        return ServiceNameEnum.PUSHBUSAP.getValue();
    }
}
