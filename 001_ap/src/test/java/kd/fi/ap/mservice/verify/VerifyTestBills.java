package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;
import kd.fi.ap.vo.ManualVerifyParam;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurInBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.scene.process.verify.FinApManualVerifyBuilder;
import kd.fi.arapcommon.unittest.scene.process.verify.ManualVerifyUnitTestHelper;
import kd.fi.arapcommon.unittest.scene.process.verify.PurBillManualVerifyBuilder;

/** bills of the verification tests: audited in-stock bills and AP bills of one org and supplier, price 1 */
final class VerifyTestBills {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private VerifyTestBills() {
    }

    /** an audited purchase in-stock bill with a row per quantity */
    static DynamicObject inBill(String billNo, int... qtys) {
        // Row numbers start at 1. Price 1 makes every amount equal its quantity.
        List<PurInBillDataDetailVO> rows = new ArrayList<>();
        for (int i = 0; i < qtys.length; i++) {
            rows.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.ONE).setQuantity(BigDecimal.valueOf(qtys[i])).setSeq(i + 1));
        }
        DynamicObject bill = PurInBillDataTestProvider.buildByEntryPriceAndQty(PurInBillDataVO.New().setBillNo(billNo).setBillStatus("C"), rows);
        // The bill is saved at once, because the other helpers reload bills by id.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** an audited purchase AP bill with a row per quantity (negative: a red bill) */
    static DynamicObject apBill(String billNo, int... qtys) {
        List<FinApBillDataDetailVO> rows = new ArrayList<>();
        for (int i = 0; i < qtys.length; i++) {
            rows.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.ONE).setQuantity(BigDecimal.valueOf(qtys[i])).setSeq(i + 1));
        }
        // The bill is built for the organisation from getDetailInitOrg.
        DynamicObject bill = FinApBillTestDataProvider.buildByPriceAndQuantity(billNo, BaseDataTestProvider.getDetailInitOrg(), rows);
        // The bill type is set by its number before the save.
        bill.set("billtypeid", TestData.base("bos_billtype", "ApFin_pur_BT_S"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** each row of the bill comes from the row of the same position of the source bill */
    static void linkRows(DynamicObject bill, String sourceType, DynamicObject source, String sourceEntry) {
        // Rows are paired by position. The source needs at least as many rows as the bill, or
        // get(i) is out of range.
        bill.set("sourcebilltype", sourceType);
        bill.set("sourcebillid", source.getPkValue());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("e_sourcebillid", source.getPkValue());
            rows.get(i).set("e_sourcebillentryid", source.getDynamicObjectCollection(sourceEntry).get(i).getPkValue());
        }
        // The links must be stored before an audit reads them.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** what the manual verify page hands over: every row of the in-stock bill against every row of the AP bill */
    static void manualVerify(DynamicObject inBill, DynamicObject apBill, boolean allVerify, BigDecimal... typedQtys) {
        // Main rows come in the order the builder returns them. Typed quantity i replaces row i's
        // curverifyqty, and rows past the typed ones keep the builder's value.
        List<java.util.Map<String, Object>> mainRows = PurBillManualVerifyBuilder.build("im_purinbill", inBill.getLong("id"));
        for (int i = 0; i < typedQtys.length; i++) {
            mainRows.get(i).put("curverifyqty", typedQtys[i]);
        }
        ManualVerifyParam param = new ManualVerifyParam();
        // Org and supplier come from the in-stock bill, so the AP bill has to share both.
        param.setOrgId(inBill.getLong("org.id"));
        param.setSupplierId(inBill.getLong("supplier.id"));
        // The same relation picks the manual service and fills the parameter.
        param.setVerifyRelation(VerifyRelationEnum.APPURIN.getValue());
        param.setAllVerify(allVerify);
        VerifyServiceFactory.getManualService(VerifyRelationEnum.APPURIN.getValue()).manualVerify(
                ManualVerifyUnitTestHelper.buildMainRows(mainRows, false),
                ManualVerifyUnitTestHelper.buildAsstRows(FinApManualVerifyBuilder.build(apBill.getLong("id")), false), param);
    }

    /** the unverified quantity of each row of a saved in-stock bill */
    static List<Integer> openQtys(DynamicObject inBill) {
        List<Integer> qtys = new ArrayList<>();
        for (DynamicObject row : PurInBillDataTestProvider.loadSingle(inBill.getLong("id")).getDynamicObjectCollection("billentry")) {
            // intValueExact throws if a quantity has a fraction, so a fractional result fails
            // loudly instead of being truncated.
            qtys.add(row.getBigDecimal("unverifyqty").intValueExact());
        }
        return qtys;
    }

    /** the unverified quantity of each row of a saved AP bill */
    static List<Integer> apOpenQtys(DynamicObject apBill) {
        List<Integer> qtys = new ArrayList<>();
        for (DynamicObject row : FinApBillTestDataProvider.loadSingle(apBill.getLong("id")).getDynamicObjectCollection("detailentry")) {
            qtys.add(row.getBigDecimal("unverifyquantity").intValueExact());
        }
        return qtys;
    }

    /** the verify records with this main bill */
    static DynamicObject[] records(DynamicObject mainBill) {
        // Only records whose main bill is this bill are loaded, sorted by id so that index 0 is
        // the first saved.
        return BusinessDataServiceHelper.load("ap_verifyrecord",
                "id,verifyseq,verifytype,verifyrelation,verifyqty,verifyamount,hadwrittenoff,entry.e_billid,entry.e_verifyqty,entry.e_iswrittenoff",
                new QFilter[]{new QFilter("billid", "=", mainBill.getPkValue())}, "id");
    }
}
