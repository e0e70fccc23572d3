// Stand-in for the AR/AP common module: tax data of AP/AR bills (tax log; what the tax cloud asks of them)
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class TaxHelper {
    private static final Log LOG = LogFactory.getLog(TaxHelper.class);

    private TaxHelper() {
    }

    /** writes the tax rate and tax of each bill row to the tax log */
    public static void recordTaxLog(DynamicObject[] bills, boolean isAr) {
        for (DynamicObject bill : bills) {
            String entryKey = bill.containsProperty("detailentry") ? "detailentry" : "entry";
            StringBuilder sb = new StringBuilder("tax log ").append(bill.getDataEntityType().getName()).append(' ')
                    .append(bill.getString("billno")).append(':');
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                String rate = row.containsProperty("taxrate") ? "taxrate" : "e_taxrate";
                sb.append(" [").append(row.get("seq")).append(" rate=").append(row.get(rate)).append(" tax=").append(row.get("e_tax")).append(']');
            }
            LOG.info(sb.toString());
        }
    }

    /** the tax code of each row of the bill (fin / bus AP bill, invoice), for the tax cloud */
    public static List<TaxMaterialLineVo> listTaxCode(DynamicObject bill) {
        List<TaxMaterialLineVo> lines = new ArrayList<>();
        for (DynamicObject row : rows(bill)) {
            TaxMaterialLineVo line = new TaxMaterialLineVo();
            fill(line, row);
            lines.add(line);
        }
        return lines;
    }

    /** the tax lines of the bill: each row's tax code with its amount, tax and total, for the tax cloud */
    public static List<TaxAmountMaterialLineVo> listAllTaxLine(DynamicObject bill) {
        List<TaxAmountMaterialLineVo> lines = new ArrayList<>();
        for (DynamicObject row : rows(bill)) {
            TaxAmountMaterialLineVo line = new TaxAmountMaterialLineVo();
            fill(line, row);
            line.setAmount(row.getBigDecimal("e_amount"));
            line.setTax(row.getBigDecimal("e_tax"));
            line.setPriceTaxTotal(row.getBigDecimal("e_pricetaxtotal"));
            lines.add(line);
        }
        return lines;
    }

    /** whether the tax cloud supplies the organisation's tax codes: its AP (AR) parameter ap_taxc (ar_taxc) */
    public static boolean isNeedTax(long orgId, boolean isAr) {
        return Boolean.parseBoolean(String.valueOf(SystemParameterHelper.getAppParameter(isAr ? SystemParameterHelper.AR_APP
                : SystemParameterHelper.AP_APP, orgId, isAr ? "ar_taxc" : "ap_taxc")));
    }

    private static List<DynamicObject> rows(DynamicObject bill) {
        return bill.getDynamicObjectCollection(bill.containsProperty("detailentry") ? "detailentry" : "entry");
    }

    private static void fill(TaxMaterialLineVo line, DynamicObject row) {
        line.setEntryId((Long) row.getPkValue());
        DynamicObject material = row.getDynamicObject(row.containsProperty("material") ? "material" : "e_material");
        line.setMaterialId(material == null ? null : (Long) material.getPkValue());
        DynamicObject taxRate = row.containsProperty("taxrateid") ? row.getDynamicObject("taxrateid") : null;
        line.setTaxRateId(taxRate == null ? null : (Long) taxRate.getPkValue());
        line.setTaxRate(row.getBigDecimal(row.containsProperty("taxrate") ? "taxrate" : "e_taxrate"));
    }
}
