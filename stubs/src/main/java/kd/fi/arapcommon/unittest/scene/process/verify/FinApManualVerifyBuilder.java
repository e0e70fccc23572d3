// Stand-in for the AR/AP common module: the page rows of a financial payable bill for a manual verify
package kd.fi.arapcommon.unittest.scene.process.verify;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FinApManualVerifyBuilder {
    private static final String[][] FIELDS = {{"billno", "billno"}, {"bizdate", "bizdate"}, {"currency", "currency"},
        {"basecurrency", "basecurrency"}, {"exchangerate", "exchangerate"}, {"quotation", "quotation"},
        {"material", "material"}, {"materialversion", "e_materialversion"}, {"configuredcode", "configuredcode"},
        {"tracknumber", "tracknumber"}, {"assistantattr", "e_assistantattr"}, {"measureunit", "measureunit"},
        {"baseunit", "e_baseunit"}, {"unitprice", "actprice"}, {"curverifyqty", "unverifyquantity"},
        {"curverifyamt", "e_unverifyamount"}, {"convertrate", "e_unitconvertrate"}};

    private FinApManualVerifyBuilder() {
    }

    /** one row per detail row: its unverified quantity and amount */
    public static List<Map<String, Object>> build(long billId) {
        return PurBillManualVerifyBuilder.rows(BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill"), "detailentry", FIELDS);
    }
}
