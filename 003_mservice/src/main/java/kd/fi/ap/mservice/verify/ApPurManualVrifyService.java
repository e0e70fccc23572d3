/*
 * Runs a manual verification between selected purchase-side entry rows and selected payable
 * finance-bill entry rows for one supplier. manualVerify picks a verify template from the verify
 * relation in the parameter. It turns each side's selected rows into BillVerifyVO objects by
 * re-querying their entries from the database, then hands both lists and a manual settle scheme to
 * the template. Each VO mixes values from the selected row (ids, currency, units, price, amount to
 * verify) with values reloaded from the database (quantities, payable amount, present flag, tax
 * price, link fields). The quantity to verify is capped at the entry's remaining unverified
 * quantity, and the record keys left in the scheme are copied back into the parameter.
 */
package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.IManualVerifyService;
import kd.fi.ap.vo.ManualVerifyParam;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPurManualVrifyService implements IManualVerifyService {
    /**
     * The template is resolved before the VO lists are built, so an unknown relation is met by the
     * factory before any query runs. The parameter is also the output channel: its record keys are
     * overwritten at the end.
     */
    public void manualVerify(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualVerifyParam manualParam) throws KDBizException {
        AbstractVerifyTemplate service = getService(manualParam);
        List<BillVerifyVO> mainList = this.getMainVOList(mainRows, manualParam);
        List<BillVerifyVO> asstList = this.getAsstVOList(asstRows, manualParam);
        // Settle and manual are always on for this path, and only the all-verify flag comes from
        // the caller.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setAllVerify(manualParam.isAllVerify());
        service.verifyByVO(mainList, asstList, scheme, VerifyModeEnum.MANUAL.getValue());
        // This is read only after verifyByVO returns, so the caller gets the record keys the
        // scheme holds once verification has run.
        manualParam.setRecordPks(scheme.getRecordPks());
    }

    /**
     * Builds the main-side VOs. A VO is produced only for a selected row whose entry comes back
     * from the query. Selected rows that fail a filter are dropped without error. The list follows
     * the query order (biztime, then material), not the order of mainRows.
     */
    protected List<BillVerifyVO> getMainVOList(DynamicObject[] mainRows, ManualVerifyParam manualParam) {
        List<BillVerifyVO> mainList = new ArrayList();
        // The sets remove duplicate ids before they become the IN filters below. Several selected
        // entries of one bill add that bill id only once.
        Set<Long> mainBillIdSet = new HashSet(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet(mainRows.length);
        DynamicObject[] idRows = mainRows;
        int idRowCount = mainRows.length;

        for(int idIndex = 0; idIndex < idRowCount; ++idIndex) {
            DynamicObject main = idRows[idIndex];
            mainBillIdSet.add(main.getLong("main_id"));
            mainEntryIdSet.add(main.getLong("main_entryid"));
        }

        String selector = "id,billentry.id,billentry.qty,billentry.baseqty,billentry.ispresent,billentry.amountandtax,billentry.unverifyqty,billentry.actualtaxprice,billentry.mainbillentity,billentry.mainbillnumber,billentry.mainbillid,billentry.mainbillentryid,billentry.mainbillentryseq,billentry.conbillentity,billentry.conbillnumber,billentry.conbillrownum,billentry.conbillid,billentry.conbillentryid";
        String orderBy = "biztime,billentry.material";
        String entity;
        // The verify relation chooses which purchase bill is re-queried: APPURRECED reads
        // im_purreceivebill, and any other relation reads im_purinbill. The same entity name is
        // later stored as each VO's bill type.
        if (VerifyRelationEnum.APPURRECED.getValue().equals(manualParam.getVerifyRelation())) {
            entity = "im_purreceivebill";
        } else {
            entity = "im_purinbill";
        }

        // All three filters must hold: bill id among the selected bills, bill status "C", and
        // entry id among the selected entries. Filtering on both ids keeps unselected entries of a
        // selected bill out.
        DataSet mainDS = QueryServiceHelper.queryDataSet("manual_reloadmain", entity, selector, new QFilter[]{new QFilter("id", "in", mainBillIdSet), new QFilter("billstatus", "=", "C"), new QFilter("billentry.id", "in", mainEntryIdSet)}, orderBy);
        // When the query returns no rows, the method returns an empty list and the template
        // receives no main rows.
        if (mainDS.hasNext()) {
            Iterator<Row> iterator = mainDS.iterator();

            while(iterator.hasNext()) {
                Row dataSetRow = iterator.next();
                DynamicObject[] rows = mainRows;
                int rowCount = mainRows.length;

                // Each database row is compared against every selected row by entry id, so the
                // cost is rows times selections. Two selected rows with the same entry id would
                // each yield their own VO.
                for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                    DynamicObject mainRow = rows[rowIndex];
                    long entryId = mainRow.getLong("main_entryid");
                    if (entryId == dataSetRow.getLong("billentry.id")) {
                        BillVerifyVO vo = new BillVerifyVO();
                        // Organization and supplier come from the parameter rather than the row,
                        // and the counterparty type is fixed to bd_supplier for every VO.
                        vo.setOrgId(manualParam.getOrgId());
                        vo.setAsstActId(manualParam.getSupplierId());
                        vo.setAsstActType("bd_supplier");
                        vo.setId(mainRow.getLong("main_id"));
                        vo.setBillNo(mainRow.getString("main_billno"));
                        vo.setCurrencyId(mainRow.getLong("main_currency.id"));
                        vo.setBizdate(mainRow.getDate("main_bizdate"));
                        vo.setPrice(mainRow.getBigDecimal("main_unitprice"));
                        vo.setEntryUnSettleQty(mainRow.getBigDecimal("main_curverifyamt"));
                        vo.setEntryId(entryId);
                        // The amount to verify is taken as the user entered it on the selected
                        // row; it is not checked against the database here.
                        vo.setEntryUnSettleAmt(mainRow.getBigDecimal("main_curverifyamt"));
                        vo.setEntryMaterialId(mainRow.getLong("main_material.id"));
                        vo.setUnitCoefficient(mainRow.getBigDecimal("main_convertrate"));
                        vo.setEntryMeasureUnitId(mainRow.getLong("main_measureunit.id"));
                        vo.setEntryMeasureUnit(mainRow.getDynamicObject("main_measureunit"));
                        vo.setEntryBaseUnitId(mainRow.getLong("main_baseunit.id"));
                        vo.setEntryBaseUnit(mainRow.getDynamicObject("main_baseunit"));
                        // Entry quantity, base-unit quantity and payable amount come from the
                        // database row, not the selected row.
                        vo.setEntryQty(dataSetRow.getBigDecimal("billentry.qty"));
                        vo.setBaseUnitQty(dataSetRow.getBigDecimal("billentry.baseqty"));
                        vo.setEntryPayableAmt(dataSetRow.getBigDecimal("billentry.amountandtax"));
                        BigDecimal curVerifyQty = mainRow.getBigDecimal("main_curverifyqty");
                        BigDecimal remainQty = dataSetRow.getBigDecimal("billentry.unverifyqty");
                        // Magnitudes are compared, and the remaining quantity wins only when it is
                        // strictly smaller. For example, entered 10 with 4 remaining gives 4,
                        // while entered -5 with -3 remaining gives -3.
                        if (remainQty.abs().compareTo(curVerifyQty.abs()) < 0) {
                            curVerifyQty = remainQty;
                        }

                        // The capped quantity is the unsettled quantity the VO carries into the
                        // template.
                        vo.setEntryUnSettleQty(curVerifyQty);
                        vo.setBillType(entity);
                        vo.setPresent(dataSetRow.getBoolean("billentry.ispresent"));
                        vo.setQuotation(mainRow.getString("main_quotation"));
                        vo.setExchangeRate(mainRow.getBigDecimal("main_exchangerate"));
                        vo.setBaseCurrencyId(mainRow.getLong("main_basecurrency.id"));
                        vo.setPriceTax(dataSetRow.getBigDecimal("billentry.actualtaxprice"));
                        vo.setPrecision(mainRow.getInt("main_currency.amtprecision"));
                        vo.setBasePrecision(mainRow.getInt("main_basecurrency.amtprecision"));
                        // The entry entity name is the data-entity type name of the selected row
                        // itself.
                        vo.setEntryEntityName(mainRow.getDataEntityType().getName());
                        vo.setEntryMaterialVersion(mainRow.getLong("main_materialversion.id"));
                        vo.setEntryMaterialSpecType(mainRow.getString("main_modelnum"));
                        vo.setEntryMaterialAuxProp(mainRow.getString("main_assistantattr"));
                        vo.setEntryMaterialConfigNumber(mainRow.getLong("main_configuredcode.id"));
                        vo.setEntryMaterialTrackNumber(mainRow.getLong("main_tracknumber.id"));
                        // The main-bill and contract link fields are copied from the queried entry
                        // so the template sees the purchase entry's upstream references.
                        vo.setMainBillEntity(dataSetRow.getString("billentry.mainbillentity"));
                        vo.setMainBillNumber(dataSetRow.getString("billentry.mainbillnumber"));
                        vo.setMainBillId(dataSetRow.getLong("billentry.mainbillid"));
                        vo.setMainBillEntryId(dataSetRow.getLong("billentry.mainbillentryid"));
                        vo.setMainBillEntrySeq(dataSetRow.getLong("billentry.mainbillentryseq"));
                        vo.setConBillEntity(dataSetRow.getString("billentry.conbillentity"));
                        vo.setConBillNumber(dataSetRow.getString("billentry.conbillnumber"));
                        vo.setConBillRowNum(dataSetRow.getString("billentry.conbillrownum"));
                        vo.setConBillId(dataSetRow.getLong("billentry.conbillid"));
                        vo.setConBillEntryId(dataSetRow.getLong("billentry.conbillentryid"));
                        mainList.add(vo);
                    }
                }
            }
        }

        return mainList;
    }

    /**
     * Builds the supplier-side VOs from payable finance bills (ap_finapbill) using the same
     * select, match and cap pattern as getMainVOList. No entity choice is made here. Entry entity
     * name and link fields are not set, and the list follows bizdate and then material order.
     */
    protected List<BillVerifyVO> getAsstVOList(DynamicObject[] asstRows, ManualVerifyParam manualParam) {
        List<BillVerifyVO> asstList = new ArrayList();
        Set<Long> asstBillIdSet = new HashSet(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet(asstRows.length);
        DynamicObject[] idRows = asstRows;
        int idRowCount = asstRows.length;

        for(int idIndex = 0; idIndex < idRowCount; ++idIndex) {
            DynamicObject asst = idRows[idIndex];
            asstBillIdSet.add(asst.getLong("asst_id"));
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }

        String selector = "id,asstacttype,detailentry.id,detailentry.e_pricetaxtotal,detailentry.quantity,detailentry.e_baseunitqty,detailentry.unverifyquantity,detailentry.e_unverifyamount,detailentry.ispresent,detailentry.actpricetax";
        // Matches only entries whose id and bill id were selected and whose bill status is "C";
        // other selected rows produce no VO.
        DataSet asstDS = QueryServiceHelper.queryDataSet("manual_reloadasst", "ap_finapbill", selector, new QFilter[]{new QFilter("id", "in", asstBillIdSet), new QFilter("detailentry.id", "in", asstEntryIdSet), new QFilter("billstatus", "=", "C")}, "bizdate,detailentry.material");
        if (asstDS.hasNext()) {
            Iterator<Row> iterator = asstDS.iterator();

            while(iterator.hasNext()) {
                Row dataSetRow = iterator.next();
                DynamicObject[] rows = asstRows;
                int rowCount = asstRows.length;

                for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                    DynamicObject asstRow = rows[rowIndex];
                    long entryId = asstRow.getLong("asst_entryid");
                    // A nested scan by entry id, as on the main side: duplicate selected entry ids
                    // give duplicate VOs.
                    if (entryId == dataSetRow.getLong("detailentry.id")) {
                        BillVerifyVO vo = new BillVerifyVO();
                        vo.setOrgId(manualParam.getOrgId());
                        vo.setAsstActType("bd_supplier");
                        vo.setAsstActId(manualParam.getSupplierId());
                        vo.setEntryId(entryId);
                        vo.setBillType("ap_finapbill");
                        vo.setId(asstRow.getLong("asst_id"));
                        vo.setCurrencyId(asstRow.getLong("asst_currency.id"));
                        vo.setBillNo(asstRow.getString("asst_billno"));
                        vo.setBizdate(asstRow.getDate("asst_bizdate"));
                        // The entered amount to verify is taken directly from the selected row.
                        vo.setEntryUnSettleAmt(asstRow.getBigDecimal("asst_curverifyamt"));
                        vo.setEntryMaterialId(asstRow.getLong("asst_material.id"));
                        vo.setEntryMeasureUnitId(asstRow.getLong("asst_measureunit.id"));
                        vo.setEntryMeasureUnit(asstRow.getDynamicObject("asst_measureunit"));
                        vo.setEntryBaseUnitId(asstRow.getLong("asst_baseunit.id"));
                        vo.setEntryBaseUnit(asstRow.getDynamicObject("asst_baseunit"));
                        vo.setUnitCoefficient(asstRow.getBigDecimal("asst_convertrate"));
                        vo.setPrice(asstRow.getBigDecimal("asst_unitprice"));
                        vo.setEntryUnSettleQty(asstRow.getBigDecimal("asst_curverifyamt"));
                        vo.setEntryPayableAmt(dataSetRow.getBigDecimal("detailentry.e_pricetaxtotal"));
                        vo.setEntryQty(dataSetRow.getBigDecimal("detailentry.quantity"));
                        vo.setBaseUnitQty(dataSetRow.getBigDecimal("detailentry.e_baseunitqty"));
                        BigDecimal curVerifyQty = asstRow.getBigDecimal("asst_curverifyqty");
                        BigDecimal remainQty = dataSetRow.getBigDecimal("detailentry.unverifyquantity");
                        // Uses the same cap as the main side. With 8 entered and 12 still
                        // unverified, 8 is kept because the remainder is not smaller.
                        if (remainQty.abs().compareTo(curVerifyQty.abs()) < 0) {
                            curVerifyQty = remainQty;
                        }

                        vo.setEntryUnSettleQty(curVerifyQty);
                        vo.setPresent(dataSetRow.getBoolean("detailentry.ispresent"));
                        vo.setQuotation(asstRow.getString("asst_quotation"));
                        vo.setExchangeRate(asstRow.getBigDecimal("asst_exchangerate"));
                        vo.setBaseCurrencyId(asstRow.getLong("asst_basecurrency.id"));
                        vo.setPriceTax(dataSetRow.getBigDecimal("detailentry.actpricetax"));
                        vo.setPrecision(asstRow.getInt("asst_currency.amtprecision"));
                        vo.setBasePrecision(asstRow.getInt("asst_basecurrency.amtprecision"));
                        vo.setEntryMaterialVersion(asstRow.getLong("asst_materialversion.id"));
                        vo.setEntryMaterialSpecType(asstRow.getString("asst_modelnum"));
                        vo.setEntryMaterialAuxProp(asstRow.getString("asst_assistantattr"));
                        vo.setEntryMaterialConfigNumber(asstRow.getLong("asst_configuredcode.id"));
                        vo.setEntryMaterialTrackNumber(asstRow.getLong("asst_tracknumber.id"));
                        asstList.add(vo);
                    }
                }
            }
        }

        return asstList;
    }

    /**
     * Delegates to VerifyServiceFactory with the parameter's verify relation. Being protected, a
     * subclass can return another template without changing manualVerify.
     */
    protected AbstractVerifyTemplate getService(ManualVerifyParam manualParam) {
        return VerifyServiceFactory.getService(manualParam.getVerifyRelation());
    }
}
