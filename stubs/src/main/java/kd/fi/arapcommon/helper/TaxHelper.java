// Stand-in for the AR/AP common module: tax data of AP/AR bills (tax log; the tax-cloud interface)
package kd.fi.arapcommon.helper;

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

    /** the tax codes of the bill's rows, for the tax cloud: another application's interface, a later job */
    public static List<TaxMaterialLineVo> listTaxCode(DynamicObject bill) {
        throw new UnsupportedOperationException("not yet");
    }

    /** the tax lines of the bill, for the tax cloud: another application's interface, a later job */
    public static List<TaxAmountMaterialLineVo> listAllTaxLine(DynamicObject bill) {
        throw new UnsupportedOperationException("not yet");
    }

    /** whether the tax cloud supplies the organisation's tax rates: another application's interface, a later job */
    public static boolean isNeedTax(long orgId, boolean isAr) {
        throw new UnsupportedOperationException("not yet");
    }
}
