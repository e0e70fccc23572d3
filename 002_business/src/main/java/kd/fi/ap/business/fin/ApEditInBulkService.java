/*
 * Writes rows edited in a bulk-edit form back into the parent bill's entries and keeps the bill
 * header's totals in step. After the base class returns the rows, each changed row is spread over
 * the parent entry rows listed for its key. Rows whose price, tax rate, discount mode or discount
 * rate differ are repriced through a unit-price or tax-unit-price calculator wrapped in a
 * local-currency calculator, while other rows keep their stored amounts. The last parent row
 * handled for a key takes whatever is left of the edited amounts, so rounding differences end
 * there. Header totals are then moved by the accumulated difference between new and old row
 * amounts.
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
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.service.EditInBulkService;

/**
 * 批量编辑
 */
public class ApEditInBulkService extends EditInBulkService {

    /**
     * Both constructors only pass their arguments on to the base service; parentView, used below,
     * is the view whose model receives the written-back values.
     */
    public ApEditInBulkService(IFormView parentView, String pluginName) {
        super(parentView, pluginName);
    }

    public ApEditInBulkService(IFormView view) {
        super(view);
    }

    /**
     * The base write-back runs first, then the amounts of every changed row are redistributed over
     * its parent entries and the header is adjusted.
     */
    @Override
    public void returnParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {
        super.returnParent(returnEntrys, srcEntryRowMap);
        IDataModel parentModel = parentView.getModel();
        // Header settings are read once and shared by every row: includeTax picks the calculator,
        // and the two currency precisions fix rounding of original and local amounts.
        boolean includeTax = (Boolean)parentModel.getValue("isincludetax");
        DynamicObject currency = (DynamicObject)parentModel.getValue("currency");
        int precision = currency.getInt("amtprecision");
        BigDecimal rate = (BigDecimal)parentModel.getValue("exchangerate");
        String quotation = (String)parentModel.getValue("quotation");
        // A zero exchange rate forces quotation "0", so local amounts below take the multiply
        // branch and come out as zero instead of dividing by zero.
        if(rate.compareTo(BigDecimal.ZERO) == 0){
            quotation = "0";
        }
        DynamicObject basecurrency = (DynamicObject)parentModel.getValue("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");

        // These six sums are deltas, not totals: each changed row adds its new values and
        // subtracts the old values of its parent rows, and the results are added to the header at
        // the end. For example, a row edited to amount 100 whose three parent rows held 30 each
        // leaves amount at 100 - 90 = 10.
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal taxlocalamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        
        for (int row = 0; row < returnEntrys.size(); ++row) {
            DynamicObject returnEntry = returnEntrys.get(row);
            // Rows the user did not change are skipped, leaving their parent rows and the header
            // untouched.
            if (!returnEntry.getBoolean("e_ischange")){
            	continue;
            }
            // newtax, newamount and newpricetaxtotal start as the edited row's full values and
            // shrink as each earlier parent row takes its share, ending as the remainder for the
            // last one.
            BigDecimal newtax = returnEntry.getBigDecimal("e_tax");
            BigDecimal newamount = returnEntry.getBigDecimal("e_amount");
            BigDecimal newpricetaxtotal = returnEntry.getBigDecimal("e_pricetaxtotal");
            tax = tax.add(newtax);
            amount = amount.add(newamount);        	
            //pricetaxtotal
            pricetaxtotal = pricetaxtotal.add(newpricetaxtotal);
            // e_key links the edited row to the indexes of the parent rows it came from; the map
            // must hold a list for every changed row's key.
            String key = returnEntry.getString("e_key");
            List<Integer> srcEntryRowList = srcEntryRowMap.get(key);
            // Walking the indexes backwards means index 0 is handled last and absorbs the
            // remainder. For 100.00 over three rows each computed at 33.33: i=2 leaves 66.67, i=1
            // leaves 33.34, and i=0 is set to 33.34.
            for (int i = srcEntryRowList.size() - 1; i >= 0; i--) {
                //开启存在多行分录根据比例回写的情况,保证只有最后一行包含所有金额尾差
                DynamicObject parentEntry = parentEntrys.get(srcEntryRowList.get(i));
                BigDecimal qty = parentEntry.getBigDecimal("quantity");
                BigDecimal unitPrice = returnEntry.getBigDecimal("e_unitprice");
                BigDecimal taxRate = returnEntry.getBigDecimal("e_taxrate");
                BigDecimal taxUnitPrice = returnEntry.getBigDecimal("e_taxunitprice");
                String discountMode = returnEntry.getString("e_discountmode");
                BigDecimal discountRate = returnEntry.getBigDecimal("e_discountrate");
                BigDecimal e_newTax = parentEntry.getBigDecimal("e_tax");
                BigDecimal e_newTaxLocAmt = parentEntry.getBigDecimal("e_taxlocalamt");
                BigDecimal e_newAmount = parentEntry.getBigDecimal("e_amount");
                BigDecimal e_newLocalAmt = parentEntry.getBigDecimal("e_amountbase");
                BigDecimal e_newPricetaxtotal = parentEntry.getBigDecimal("e_pricetaxtotal");
                //pricetaxtotalbase
                BigDecimal e_newPricetaxtotalbase = parentEntry.getBigDecimal("e_pricetaxtotalbase");
                // The parent row's old values leave the deltas before its new values are known;
                // the local-currency ones are added back after the branch below.
                tax = tax.subtract(e_newTax);
                amount = amount.subtract(e_newAmount);
                localamt = localamt.subtract(e_newLocalAmt);
                pricetaxtotal = pricetaxtotal.subtract(e_newPricetaxtotal);
                taxlocalamt = taxlocalamt.subtract(e_newTaxLocAmt);
                pricetaxtotalbase = pricetaxtotalbase.subtract(e_newPricetaxtotalbase);

                // 判断价格相关字段是否有修改
                if (!(unitPrice.compareTo(parentEntry.getBigDecimal("price"))==0
                        	&& taxRate.compareTo(parentEntry.getBigDecimal("taxrate")) == 0
                        	&& taxUnitPrice.compareTo(parentEntry.getBigDecimal("pricetax")) == 0
                            && discountMode.equals(parentEntry.getString("discountmode"))
                            && discountRate.compareTo(parentEntry.getBigDecimal("discountrate")) == 0)) {
                	
                    // 重算是参考的是回写实体
                    AbstractPriceCalculator calculator = null;
                    // Price-related fields differ, so this parent row is repriced from the edited
                    // row's values and its own quantity: a tax-inclusive bill starts from the tax
                    // unit price, otherwise from the unit price.
                    if (includeTax) {
                        calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode,
                                discountRate, precision);
                    } else {
                        calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate,
                                precision);
                    }
                    // The local calculator wraps the price calculator and converts with the bill's
                    // rate and quotation at the base currency precision.
                    PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision,
                            quotation);
                    localCalculator.calculate();
					// 业务数据重新计算保存
                    parentEntry.set("price", unitPrice);
                    parentEntry.set("pricetax", taxUnitPrice);
                    parentEntry.set("taxrateid", returnEntry.getDynamicObject("e_taxrateid"));
                    parentEntry.set("taxrate", taxRate);
                    parentEntry.set("discountmode", discountMode);
                    parentEntry.set("discountrate", discountRate);
                    parentEntry.set("actprice", localCalculator.getActunitprice());
                    parentEntry.set("actpricetax", localCalculator.getActtaxunitprice());
                    parentEntry.set("discountamount", localCalculator.getDiscountamount());
                    parentEntry.set("discountlocalamt", localCalculator.getDiscountamountlocal());
                    e_newTax = localCalculator.getTax();
                    e_newTaxLocAmt = localCalculator.getTaxlocal();
                    e_newAmount = localCalculator.getAmount();
                    e_newLocalAmt = localCalculator.getAmountlocal();
                    e_newPricetaxtotal = localCalculator.getPricetaxtotal();
                    //pricetaxtotaltbase
                    e_newPricetaxtotalbase = localCalculator.getPricetaxtotallocal();
                    // For the last parent row, the calculated amounts are replaced by the
                    // remaining edited amounts, and local amounts are recomputed from them:
                    // quotation "1" divides by the rate, anything else multiplies. With amount 100
                    // and rate 7 at precision 2, that gives 14.29 or 700.00.
                    if (i == 0) {
                        e_newTax = newtax;
                        e_newAmount = newamount;
                        //pricetaxtotal
                        e_newPricetaxtotal = newpricetaxtotal;
                        if("1".equals(quotation)){
                            e_newLocalAmt = e_newAmount.divide(rate,localprecision,RoundingMode.HALF_UP);
                            e_newTaxLocAmt = e_newTax.divide(rate,localprecision,RoundingMode.HALF_UP);
                            //pricetaxtotaltbase
                            e_newPricetaxtotalbase = e_newPricetaxtotal.divide(rate,localprecision,RoundingMode.HALF_UP);
                        }else {
                            e_newLocalAmt = e_newAmount.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                            e_newTaxLocAmt = e_newTax.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                            //pricetaxtotaltbase
                            e_newPricetaxtotalbase = e_newPricetaxtotal.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                        }
                    } else {
                        // Earlier parent rows keep their calculated amounts and reduce the
                        // remainder by that much.
                        newtax = newtax.subtract(e_newTax);
                        newamount = newamount.subtract(e_newAmount);
                        //pricetaxtotal,pricetaxtotalbase自动按倒挤金额处理
                        newpricetaxtotal = newpricetaxtotal.subtract(e_newPricetaxtotal);
                    }
                    // Unverified, unsettled, unlocked and uninvoiced balances are set to the same
                    // new values as the amounts they follow.
                    parentEntry.set("e_tax", e_newTax);
                    parentEntry.set("e_amount", e_newAmount);
                    parentEntry.set("e_unverifyamount", e_newAmount);
                    parentEntry.set("e_amountbase", e_newLocalAmt);
                    parentEntry.set("e_taxlocalamt", e_newTaxLocAmt);
                    parentEntry.set("e_pricetaxtotal", e_newPricetaxtotal);
                    parentEntry.set("unsettleamt", e_newPricetaxtotal);
                    parentEntry.set("unlockamt", e_newPricetaxtotal);
                    parentEntry.set("e_pricetaxtotalbase", e_newPricetaxtotalbase);
                    parentEntry.set("unsettleamtbase", e_newPricetaxtotalbase);
                    parentEntry.set("e_uninvoicedamt", e_newPricetaxtotal);
                }else {
                    // With prices unchanged, only the last parent row is rewritten; it takes the
                    // remainder, and its local amounts are derived the same way as in the
                    // repricing branch.
                    if (i == 0) {
                        parentEntry.set("e_tax", newtax);
                        parentEntry.set("e_amount", newamount);
                        parentEntry.set("e_unverifyamount",newamount);
                        if("1".equals(quotation)){
                            e_newLocalAmt = newamount.divide(rate,localprecision,RoundingMode.HALF_UP);
                            e_newTaxLocAmt = newtax.divide(rate,localprecision,RoundingMode.HALF_UP);
                            //pricetaxtotaltbase
                            e_newPricetaxtotalbase = newpricetaxtotal.divide(rate,localprecision,RoundingMode.HALF_UP);
                        }else {
                            e_newLocalAmt = newamount.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                            e_newTaxLocAmt = newtax.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                            //pricetaxtotaltbase
                            e_newPricetaxtotalbase = newpricetaxtotal.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP);
                        }
                        parentEntry.set("e_amountbase", e_newLocalAmt);
                        parentEntry.set("e_taxlocalamt", e_newTaxLocAmt);
                        parentEntry.set("e_pricetaxtotal",newpricetaxtotal);
                        parentEntry.set("unsettleamt",newpricetaxtotal);
                        parentEntry.set("unlockamt",newpricetaxtotal);
                        parentEntry.set("e_pricetaxtotalbase",e_newPricetaxtotalbase);
                        parentEntry.set("unsettleamtbase",e_newPricetaxtotalbase);
                        parentEntry.set("e_uninvoicedamt",newpricetaxtotal);
                    } else {
                        // 不涉及价格相关字段修改
                        newtax = newtax.subtract(e_newTax);
                        // Earlier rows keep their stored amounts and reduce the remainder by them;
                        // their local values are still the old ones here, so the later add cancels
                        // the earlier subtract.
                        newamount = newamount.subtract(e_newAmount);
                        //pricetaxtotal,pricetaxtotalbase自动按倒挤金额处理
                        newpricetaxtotal = newpricetaxtotal.subtract(e_newPricetaxtotal);
                    }
                }
                // Adds the row's final local amounts, so each local delta ends as new minus old
                // across all parent rows of the key.
                localamt = localamt.add(e_newLocalAmt);
                taxlocalamt = taxlocalamt.add(e_newTaxLocAmt);
                //pricetaxtotaltbase
                pricetaxtotalbase = pricetaxtotalbase.add(e_newPricetaxtotalbase);
            }
        }
        // All header writes except pricetaxtotal sit between beginInit and endInit, and each adds
        // its delta to the value currently on the header.
        parentModel.beginInit();
        parentModel.setValue("tax", tax.add((BigDecimal)parentModel.getValue("tax")));
        // amount and unverifyamount receive the same sum; unsettleamount and uninvoicedamt share
        // the new price-tax total, and pricetaxtotalbase and unsettleamountbase share its local
        // form.
        BigDecimal newamount = amount.add((BigDecimal)parentModel.getValue("amount"));
        parentModel.setValue("amount",newamount);
        parentModel.setValue("unverifyamount",newamount);
        parentModel.setValue("amountbase", localamt.add((BigDecimal)parentModel.getValue("amountbase")));
        parentModel.setValue("taxlocamt", taxlocalamt.add((BigDecimal)parentModel.getValue("taxlocamt")));
        //pricetaxtotal
        BigDecimal newpricetaxtotal = pricetaxtotal.add((BigDecimal)parentModel.getValue("pricetaxtotal"));
        parentModel.setValue("unsettleamount",newpricetaxtotal);
        BigDecimal newpricetaxtotalbase = pricetaxtotalbase.add((BigDecimal)parentModel.getValue("pricetaxtotalbase"));
        parentModel.setValue("pricetaxtotalbase", newpricetaxtotalbase);
        parentModel.setValue("unsettleamountbase",newpricetaxtotalbase);
        parentModel.setValue("uninvoicedamt", newpricetaxtotal);
        parentModel.endInit();
        // pricetaxtotal is the only header value written after endInit; its new value was computed
        // from the header value read before the bracket closed.
        parentModel.setValue("pricetaxtotal", newpricetaxtotal);
    }

}
