/*
 * Test helpers that build the data the AP invoice tests need, using the same save, submit and
 * audit operations a user would run. org prepares an organisation, its base data, AP init and
 * invoice cloud connection under a name prefix, and every other helper refers to that data as
 * prefix plus a suffix such as "-SUP" or "-CUR". Invoices and fin AP bills are built from JSON
 * text through TestData, run through operations, and reloaded so callers see stored values.
 * giveCloud and cloudInvoice talk to the organisation's invoice cloud through the configured API.
 */
package kd.fi.ap;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/** invoices, fin AP bills and an organisation connected to the invoice cloud (the stand-in of this process), made as a user would */
public final class InvoiceTestData {
    private InvoiceTestData() {
    }

    /** an organisation with AP started, its currency, a supplier and a connection to the invoice cloud; names take the prefix */
    public static DynamicObject org(String p) {
        // base returns an existing record with that number, so calling org twice with one prefix
        // reuses the same organisation.
        DynamicObject org = TestData.base("bos_org", p + "-ORG");
        TestData.operate("save", "bd_currency", TestData.of("bd_currency", "{number:'" + p + "-CUR',name:'" + p + "',amtprecision:2,priceprecision:4}"));
        TestData.base("bd_exratetable", p + "-ER");
        TestData.base("bd_measureunits", p + "-PCS");
        TestData.operate("save", "bd_material", TestData.of("bd_material", "{number:'" + p + "-MAT',name:'Bolt',baseunit:'" + p + "-PCS'}"));
        // tx_register_no here is the seller tax number that cloud invoices in the tests refer to
        // as "-SUPTAX".
        TestData.operate("save", "bd_supplier", TestData.of("bd_supplier", "{number:'" + p + "-SUP',name:'" + p + " Supplier',"
                + "tx_register_no:'" + p + "-SUPTAX',enable:true,status:'C'}"));
        TestData.base("bos_billtype", "ApFin_pur_BT_S");
        TestData.operate("save", "ap_init", TestData.of("ap_init", "{org:'" + p + "-ORG',startdate:'2026-01-01',standardcurrency:'"
                + p + "-CUR',exratetable:'" + p + "-ER'}"));
        TestData.operate("save", "er_bd_kdinvoicecloudcfg", TestData.of("er_bd_kdinvoicecloudcfg",
                "{org:'" + p + "-ORG',taxregnum:'" + p + "-TAX',enable:'1'}"));
        // The permission row for saving ap_invoice is inserted only when no row for that entity
        // exists, so it is written once per store whatever prefix is used.
        if (!QueryServiceHelper.exists("bos_funcpermission", new QFilter[]{new QFilter("entity", "=", "ap_invoice")})) {
            Store.get().execute("INSERT INTO t_bos_funcpermission (fid, fuserid, fapp, fentity, fpermitem) VALUES (?, 0, 'ap', 'ap_invoice', 'save')",
                    Store.get().nextId());
        }
        return org;
    }

    public static long id(String entity, String number) {
        // The id comes from the host's lookup by number and is cast to Long, so the entity's keys
        // must be Long.
        return (Long) kd.bos.host.Runner.idByNumber(entity, number);
    }

    /** gives the invoices (JSON array, without buyer) to the organisation's invoice cloud */
    public static void giveCloud(String p, String invoices) {
        // The cloud configuration is found by the org's id, so org must have run for this prefix
        // first.
        InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfig(id("bos_org", p + "-ORG"));
        JSONArray list = JSON.parseArray(invoices);
        // Each invoice gets the org's tax number as buyer, which is why the callers' JSON leaves
        // the buyer out.
        list.forEach(inv -> ((JSONObject) inv).put("buyerTaxNo", cfg.getTaxRegnum()));
        JSONObject body = new JSONObject();
        body.put("invoices", list);
        APIHelper.call(cfg, "/invoice/add", body);
    }

    /** the invoice the cloud keeps under that serial number */
    public static JSONObject cloudInvoice(String p, String serialNo) {
        InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfig(id("bos_org", p + "-ORG"));
        JSONObject body = new JSONObject();
        body.put("taxNo", cfg.getTaxRegnum());
        body.put("serialNos", serialNo);
        // The query is made by the org's tax number and the serial number, and it returns the
        // first hit or null when the data array is empty.
        List<JSONObject> found = APIHelper.call(cfg, "/invoice/query", body).getJSONArray("data").toJavaList(JSONObject.class);
        return found.isEmpty() ? null : found.get(0);
    }

    /** a saved invoice of the supplier: one row of the material, total = amount + tax; extra JSON fields are added */
    public static DynamicObject invoice(String p, String invoiceNo, String amount, String tax, String extra) {
        DynamicObject inv = newInvoice(p, invoiceNo, amount, tax, extra);
        // assertOk fails the test on any error. The invoice is reloaded so the caller sees what
        // the save stored.
        assertOk(TestData.operate("save", "ap_invoice", inv));
        return BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "ap_invoice");
    }

    /** a new invoice, not yet saved */
    public static DynamicObject newInvoice(String p, String invoiceNo, String amount, String tax, String extra) {
        // For example, amount "100" and tax "13" give total "113". BigDecimal and toPlainString
        // keep the sum exact and free of exponent notation.
        String total = new java.math.BigDecimal(amount).add(new java.math.BigDecimal(tax)).toPlainString();
        // Unrelated and unmatched amounts start at the full total and the single row has quantity
        // 1 priced at the whole amount. extra must be JSON fields without braces, and a comma is
        // put before it only when it is non-empty.
        DynamicObject inv = TestData.of("ap_invoice", "{org:'" + p + "-ORG',asstacttype:'bd_supplier',asstact:'" + p + "-SUP',"
                + "receivablessupp:'" + p + "-SUP',currency:'" + p + "-CUR',basecurrency:'" + p + "-CUR',exchangerate:1,invoicetype:'1',"
                + "invoicecode:'C01',invoiceno:'" + invoiceNo + "',issuedate:'2026-12-01',pricetaxtotal:" + total + ",pricetaxtotalbase:" + total
                + ",amount:" + amount + ",amountbase:" + amount + ",tax:" + tax + ",unrelatedamt:" + total + ",unmatchamt:" + total
                + (extra.isEmpty() ? "" : "," + extra) + ",entry:[{material:'" + p + "-MAT',measureunit:'" + p + "-PCS',quantity:1,price:"
                + amount + ",taxrate:13,e_amount:" + amount + ",e_tax:" + tax + ",e_pricetaxtotal:" + total + ",e_unrelatedamt:" + total
                + ",e_unmatchamt:" + total + ",e_unmatchqty:1}]}");
        return inv;
    }

    /** an invoice saved, submitted and audited */
    public static DynamicObject auditedInvoice(String p, String invoiceNo, String amount, String tax) {
        DynamicObject inv = invoice(p, invoiceNo, amount, tax, "");
        assertOk(TestData.operate("submit", "ap_invoice", inv));
        // Submit changes the stored bill, so audit runs on a fresh load rather than on the object
        // saved earlier.
        assertOk(TestData.operate("audit", "ap_invoice", reload(inv)));
        return reload(inv);
    }

    /** a submitted fin AP bill of the supplier: two pieces of the material at 100 + 13% tax */
    public static DynamicObject submittedFinApBill(String p) {
        // The figures agree with each other: 2 × 100 = 200, 13% tax = 26, total 226, all still
        // uninvoiced.
        DynamicObject bill = TestData.of("ap_finapbill", "{org:'" + p + "-ORG',settleorg:'" + p + "-ORG',billtypeid:'ApFin_pur_BT_S',"
                + "bizdate:'2026-12-01',asstacttype:'bd_supplier',asstact:'" + p + "-SUP',currency:'" + p + "-CUR',basecurrency:'" + p + "-CUR',"
                + "exchangerate:1,pricetaxtotal:226,pricetaxtotalbase:226,amount:200,amountbase:200,tax:26,taxlocamt:26,uninvoicedamt:226,"
                + "detailentry:[{material:'" + p + "-MAT',measureunit:'" + p + "-PCS',e_baseunit:'" + p + "-PCS',quantity:2,e_baseunitqty:2,"
                + "price:100,pricetax:113,taxrate:13,e_amount:200,e_amountbase:200,e_tax:26,e_taxlocalamt:26,e_pricetaxtotal:226,"
                + "e_pricetaxtotalbase:226,e_uninvoicedamt:226}]}");
        assertOk(TestData.operate("save", "ap_finapbill", bill));
        assertOk(TestData.operate("submit", "ap_finapbill", reload(bill)));
        return reload(bill);
    }

    public static DynamicObject reload(DynamicObject bill) {
        // The bill is reloaded by its own entity type name, so one helper serves invoices, pay
        // applies and fin AP bills alike.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    public static void assertOk(OperationResult result) {
        // On failure the message shows the validation details followed by the operation's message.
        org.junit.Assert.assertTrue(String.valueOf(result.getAllErrorOrValidateInfo()) + result.getMessage(), result.isSuccess());
    }

    /** the messages of the operation's errors */
    public static String errors(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        // Messages are joined without a separator, and the result is an empty string when the
        // operation had no errors.
        result.getAllErrorOrValidateInfo().forEach(info -> sb.append(info.getMessage()));
        return sb.toString();
    }
}
