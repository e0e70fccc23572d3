/*
 * Writes a bulk-edit dialog's returned rows back into the parent payable form. After the base
 * class runs, each changed returned row is spread over the parent entries listed for its e_key.
 * Entries whose price terms match the returned row keep their stored amounts, and the others are
 * recalculated through the price calculators. The difference between new and old amounts is
 * gathered across the loop and added to the header totals and open-balance fields. Header fields
 * are set between beginInit and endInit, and pricetaxtotal is set only after endInit.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.service.EditInBulkService;

/**
 * Extends the shared bulk-edit service with payable-specific write-back of entry and header
 * amounts.
 */
public class BusApEditInBulkService extends EditInBulkService {
    public BusApEditInBulkService(IFormView parentView, String pluginName) {
        super(parentView, pluginName);
    }

    public BusApEditInBulkService(IFormView view) {
        super(view);
    }

    @Override
    public void returnParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {
        // Base processing runs first; parentEntrys used below is inherited and is indexed by the
        // row numbers held in srcEntryRowMap.
        super.returnParent(returnEntrys, srcEntryRowMap);

        IDataModel parentModel = this.parentView.getModel();
        // 获取含税标识、币别精度与汇率
        boolean includeTax = (boolean) parentModel.getValue("isincludetax");
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
        // Document currency precision goes to the price calculators, while localprecision rounds
        // every amount that is multiplied by the exchange rate.
        int precision = currency.getInt("amtprecision");
        BigDecimal rate = (BigDecimal) parentModel.getValue("exchangerate");
        DynamicObject basecurrency = (DynamicObject) parentModel.getValue("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        // 表头金额的差额
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocalamt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        for (int row = 0; row < returnEntrys.size(); row++) {
            DynamicObject returnEntry = returnEntrys.get(row);
            // 只处理有变更的行
            if (!returnEntry.getBoolean("e_ischange")) {
                continue;
            }
            BigDecimal newtax = returnEntry.getBigDecimal("e_tax");
            BigDecimal newamount = returnEntry.getBigDecimal("e_amount");
            BigDecimal newpricetaxtotal = returnEntry.getBigDecimal("e_pricetaxtotal");
            // The returned row's whole amount is added once here, before it is split across its
            // source entries.
            tax = tax.add(newtax);
            amount = amount.add(newamount);
            pricetaxtotal = pricetaxtotal.add(newpricetaxtotal);

            String key = returnEntry.getString("e_key");
            // Every changed row's key is expected in srcEntryRowMap, and its list holds indices
            // into parentEntrys.
            List<Integer> srcEntryRowList = srcEntryRowMap.get(key);
            // 一行对应多条源分录时，倒序处理，第一条分录承接剩余差额
            for (int i = srcEntryRowList.size() - 1; i >= 0; i--) {
                DynamicObject parentEntry = parentEntrys.get(srcEntryRowList.get(i));
                // Quantity comes from the parent entry and every price term from the returned row,
                // so each source entry keeps its own quantity.
                BigDecimal qty = parentEntry.getBigDecimal("e_quantity");
                BigDecimal unitPrice = returnEntry.getBigDecimal("e_unitprice");
                BigDecimal taxRate = returnEntry.getBigDecimal("e_taxrate");
                BigDecimal taxUnitPrice = returnEntry.getBigDecimal("e_taxunitprice");
                String discountMode = returnEntry.getString("e_discountmode");
                BigDecimal discountRate = returnEntry.getBigDecimal("e_discountrate");
                // 主表金额先减去原始分录的金额
                BigDecimal e_newTax = parentEntry.getBigDecimal("e_tax");
                BigDecimal e_newTaxLocalAmt = parentEntry.getBigDecimal("e_taxlocalamt");
                BigDecimal e_newAmount = parentEntry.getBigDecimal("e_amount");
                BigDecimal e_newLocalAmt = parentEntry.getBigDecimal("e_localamt");
                BigDecimal e_newPricetaxtotal = parentEntry.getBigDecimal("e_pricetaxtotal");
                BigDecimal e_newPricetaxtotalbase = parentEntry.getBigDecimal("e_pricetaxtotalbase");
                // Old amounts leave the accumulators here; new local amounts are added back at the
                // end of either branch below.
                tax = tax.subtract(e_newTax);
                taxlocalamt = taxlocalamt.subtract(e_newTaxLocalAmt);
                amount = amount.subtract(e_newAmount);
                localamt = localamt.subtract(e_newLocalAmt);
                pricetaxtotal = pricetaxtotal.subtract(e_newPricetaxtotal);
                pricetaxtotalbase = pricetaxtotalbase.subtract(e_newPricetaxtotalbase);

                // 单价、税率、含税单价、折扣方式、折扣率完全相同，以原来的金额为基准直接赋值
                if (unitPrice.compareTo(parentEntry.getBigDecimal("e_unitprice")) == 0
                        && taxRate.compareTo(parentEntry.getBigDecimal("e_taxrate")) == 0
                        && taxUnitPrice.compareTo(parentEntry.getBigDecimal("e_taxunitprice")) == 0
                        && discountMode.equals(parentEntry.getString("e_discountmode"))
                        && discountRate.compareTo(parentEntry.getBigDecimal("e_discountrate")) == 0) {
                    // With identical price terms the calculators are skipped: index 0 takes the
                    // remaining returned amounts and their converted local values, while other
                    // entries keep their stored amounts and only reduce the remainder.
                    if (i == 0) {
                        parentEntry.set("e_tax", newtax);
                        // Local amounts are the document amount times the rate, rounded half-up to
                        // base precision, e.g. 12.345 × 7.1 = 87.6495, which becomes 87.65 at
                        // precision 2.
                        e_newTaxLocalAmt = newtax.multiply(rate)
                                .setScale(localprecision, RoundingMode.HALF_UP);
                        parentEntry.set("e_taxlocalamt", e_newTaxLocalAmt);
                        parentEntry.set("e_amount", newamount);
                        e_newLocalAmt = newamount.multiply(rate)
                                .setScale(localprecision, RoundingMode.HALF_UP);
                        parentEntry.set("e_localamt", e_newLocalAmt);
                        parentEntry.set("e_pricetaxtotal", newpricetaxtotal);
                        e_newPricetaxtotalbase = newpricetaxtotal.multiply(rate)
                                .setScale(localprecision, RoundingMode.HALF_UP);
                        parentEntry.set("e_pricetaxtotalbase", e_newPricetaxtotalbase);
                        // Uninvoiced and unwritten-off balances are overwritten with the new
                        // amounts rather than adjusted by the difference.
                        parentEntry.set("e_uninvoicedamt", newpricetaxtotal);
                        parentEntry.set("e_uninvoicedlocamt", e_newPricetaxtotalbase);
                        parentEntry.set("e_unwoffamt", newpricetaxtotal);
                        parentEntry.set("e_unwofflocamt", e_newPricetaxtotalbase);
                        parentEntry.set("e_unwoffnotaxamt", newamount);
                        parentEntry.set("e_unwoffnotaxlocamt", e_newLocalAmt);
                        parentEntry.set("e_unwofftax", newtax);
                        parentEntry.set("e_unwofftaxlocal", e_newTaxLocalAmt);
                        parentEntry.set("e_uninvnotaxamt", newamount);
                        parentEntry.set("e_uninvnotaxlocalamt", e_newLocalAmt);
                    } else {
                        newtax = newtax.subtract(e_newTax);
                        newamount = newamount.subtract(e_newAmount);
                        newpricetaxtotal = newpricetaxtotal.subtract(e_newPricetaxtotal);
                    }
                    // Adds this entry's final local values: recomputed ones for index 0, the
                    // stored ones otherwise, which exactly cancels the earlier subtraction.
                    taxlocalamt = taxlocalamt.add(e_newTaxLocalAmt);
                    localamt = localamt.add(e_newLocalAmt);
                    pricetaxtotalbase = pricetaxtotalbase.add(e_newPricetaxtotalbase);

                    continue;
                }

                // 计算器
                AbstractPriceCalculator calculator = null;
                // Tax-inclusive documents derive amounts from the tax unit price, others from the
                // net unit price; both round to the document precision.
                if (includeTax) {
                    calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
                } else {
                    calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
                }
                // 本位币计算
                PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate) calculator, rate, localprecision);
                localCalculator.calculate();
                // 价格信息变化时，同步更新分录字段
                parentEntry.set("e_unitprice", unitPrice);
                parentEntry.set("e_taxunitprice", taxUnitPrice);
                // taxrateid takes the returned row's e_taxrateid object so the rate reference
                // stays in step with e_taxrate.
                parentEntry.set("taxrateid", returnEntry.getDynamicObject("e_taxrateid"));
                parentEntry.set("e_taxrate", taxRate);
                parentEntry.set("e_discountmode", discountMode);
                parentEntry.set("e_discountrate", discountRate);
                parentEntry.set("e_actunitprice", localCalculator.getActunitprice());
                parentEntry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                parentEntry.set("e_discountamount", localCalculator.getDiscountamount());
                parentEntry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());

                e_newTax = localCalculator.getTax();
                e_newTaxLocalAmt = localCalculator.getTaxlocal();
                e_newAmount = localCalculator.getAmount();
                e_newLocalAmt = localCalculator.getAmountlocal();
                e_newPricetaxtotal = localCalculator.getPricetaxtotal();
                e_newPricetaxtotalbase = localCalculator.getPricetaxtotallocal();

                // 第一行承接剩余差额，其余行按计算结果赋值
                if (i == 0) {
                    e_newTax = newtax;
                    e_newTaxLocalAmt = newtax.multiply(rate)
                            .setScale(localprecision, RoundingMode.HALF_UP);
                    e_newAmount = newamount;
                    e_newLocalAmt = e_newAmount.multiply(rate)
                            .setScale(localprecision, RoundingMode.HALF_UP);
                    e_newPricetaxtotal = newpricetaxtotal;
                    e_newPricetaxtotalbase = e_newPricetaxtotal.multiply(rate)
                            .setScale(localprecision, RoundingMode.HALF_UP);
                } else {
                    newtax = newtax.subtract(e_newTax);
                    newamount = newamount.subtract(e_newAmount);
                    newpricetaxtotal = newpricetaxtotal.subtract(e_newPricetaxtotal);
                }
                parentEntry.set("e_tax", e_newTax);
                parentEntry.set("e_taxlocalamt", e_newTaxLocalAmt);
                parentEntry.set("e_amount", e_newAmount);
                parentEntry.set("e_localamt", e_newLocalAmt);
                parentEntry.set("e_pricetaxtotal", e_newPricetaxtotal);
                parentEntry.set("e_pricetaxtotalbase", e_newPricetaxtotalbase);

                // As in the matching-price branch, open balances are overwritten with the entry's
                // new totals.
                parentEntry.set("e_uninvoicedamt", e_newPricetaxtotal);
                parentEntry.set("e_uninvoicedlocamt", e_newPricetaxtotalbase);
                parentEntry.set("e_unwoffamt", e_newPricetaxtotal);
                parentEntry.set("e_unwofflocamt", e_newPricetaxtotalbase);
                parentEntry.set("e_unwoffnotaxamt", e_newAmount);
                parentEntry.set("e_unwoffnotaxlocamt", e_newLocalAmt);
                parentEntry.set("e_unwofftax", e_newTax);
                parentEntry.set("e_unwofftaxlocal", e_newTaxLocalAmt);
                parentEntry.set("e_uninvnotaxamt", e_newAmount);
                parentEntry.set("e_uninvnotaxlocalamt", e_newLocalAmt);

                // 累加本位币税额/本位币不含税金额/本位币价税合计
                taxlocalamt = taxlocalamt.add(e_newTaxLocalAmt);
                localamt = localamt.add(e_newLocalAmt);
                pricetaxtotalbase = pricetaxtotalbase.add(e_newPricetaxtotalbase);
            }
        }
        // 统计金额
        parentModel.beginInit();
        BigDecimal newtax = tax.add((BigDecimal) parentModel.getValue("tax"));
        BigDecimal newtaxloc = taxlocalamt.add((BigDecimal) parentModel.getValue("taxlocamt"));
        parentModel.setValue("tax", newtax);
        parentModel.setValue("taxlocamt", newtaxloc);
        BigDecimal newamount = amount.add((BigDecimal) parentModel.getValue("amount"));
        BigDecimal newlocamount = localamt.add((BigDecimal) parentModel.getValue("localamt"));
        parentModel.setValue("amount", newamount);
        parentModel.setValue("localamt", newlocamount);

        BigDecimal newpricetaxtotal = pricetaxtotal.add((BigDecimal) parentModel.getValue("pricetaxtotal"));
        BigDecimal newpricetaxtotalbase = pricetaxtotalbase.add((BigDecimal) parentModel.getValue("pricetaxtotalbase"));
        // The open-balance header fields are set from the new totals, not from their own previous
        // values.
        parentModel.setValue("pricetaxtotalbase", newpricetaxtotalbase);
        parentModel.setValue("uninvoicedamt", newpricetaxtotal);
        parentModel.setValue("uninvoicedlocamt", newpricetaxtotalbase);
        parentModel.setValue("unwoffamt", newpricetaxtotal);
        parentModel.setValue("unwofflocamt", newpricetaxtotalbase);
        parentModel.setValue("unwoffnotaxamt", newamount);
        parentModel.setValue("unwoffnotaxlocamt", newlocamount);
        parentModel.setValue("unwofftax", newtax);
        parentModel.setValue("unwofftaxlocal", newtaxloc);
        parentModel.endInit();
        // 价税合计在endInit之后赋值
        parentModel.setValue("pricetaxtotal", newpricetaxtotal);
    }
}
