/*
 * Builds the verification input for manual matching of bills of the type given by
 * VerifyServiceHelper.getOmInBillKey(). For each side, it gathers the bill and entry ids from the
 * selected rows (fields prefixed main_ or asst_) and queries the stored entries of bills with
 * status C. It then joins every query row to the selected rows by entry id. Each VO mixes values
 * from the selected row (currency, unit price, units, rates, precisions) with stored entry values
 * (quantity, base quantity, amount with tax, remaining unverified quantity, tax price, present
 * flag). The requested quantity is capped at the stored remainder: the main side compares signed
 * values, the auxiliary side absolute values.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.vo.ManualVerifyParam;
import kd.fi.arapcommon.vo.BillVerifyVO;

/**
 * Org and supplier come from ManualVerifyParam, not from each bill, and the counterparty type is
 * always bd_supplier, so every VO on both sides shares them.
 */
public class OminSelfManualVerifyService extends ApPurManualVrifyService {

    @Override
    protected List<BillVerifyVO> getMainVOList(DynamicObject[] mainRows, ManualVerifyParam manualParam) {

        List<BillVerifyVO> mainList = new ArrayList<>();

        Set<Long> mainBillIdSet = new HashSet<Long>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<Long>(mainRows.length);

        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("main_id"));
            mainEntryIdSet.add(main.getLong("main_entryid"));
        }
        String selector = "id,billentry.id,billentry.qty,billentry.ispresent,billentry.amountandtax,billentry.unverifyqty,billentry.actualtaxprice,billentry.baseqty";
        String orderBy = "biztime,billentry.material";

        String omInbillkey = VerifyServiceHelper.getOmInBillKey();
        // Bill ids and entry ids are filtered as separate "in" sets, so only entries whose own id
        // was selected are returned, even when their bill holds other entries.
        DataSet mainDS = QueryServiceHelper.queryDataSet("manual_reloadmain",
                omInbillkey, selector,
                new QFilter[] { new QFilter("id", "in", mainBillIdSet),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("billentry.id", "in", mainEntryIdSet) },
                orderBy);

        // An empty result skips the loop and yields an empty list.
        if (mainDS.hasNext()) {
            Iterator<Row> iterator = mainDS.iterator();
            while (iterator.hasNext()) {

                Row dataSetRow = iterator.next();
                // Each query row is checked against every selected row. An entry selected twice
                // produces two VOs, and a selected row with no matching stored entry produces
                // none.
                for (DynamicObject mainRow : mainRows) {
                    long entryId = mainRow.getLong("main_entryid");
                    if (entryId != dataSetRow.getLong("billentry.id")) {
                        continue;
                    }

                    BillVerifyVO vo = new BillVerifyVO();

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
                    vo.setEntryMaterialId(mainRow.getLong("main_material.id"));
                    vo.setUnitCoefficient(mainRow.getBigDecimal("main_convertrate"));

                    // 设置核销数量基本计量单位
                    vo.setEntryMeasureUnitId(mainRow.getLong("main_measureunit.id"));
                    vo.setEntryMeasureUnit(mainRow.getDynamicObject("main_measureunit"));
                    vo.setEntryBaseUnitId(mainRow.getLong("main_baseunit.id"));
                    vo.setEntryBaseUnit(mainRow.getDynamicObject("main_baseunit"));

                    vo.setEntryQty(dataSetRow.getBigDecimal("billentry." + "qty"));
                    vo.setBaseUnitQty(dataSetRow.getBigDecimal("billentry." + "baseqty"));
                    vo.setEntryPayableAmt(dataSetRow.getBigDecimal("billentry.amountandtax"));

                    // 本次核销数量不超过分录剩余可核销数量
                    BigDecimal curVerifyQty = mainRow.getBigDecimal("main_curverifyqty");
                    BigDecimal remainQty = dataSetRow.getBigDecimal("billentry." + "unverifyqty");
                    // Example: requested 8 with 5 remaining gives 5; requested 3 with 5 remaining
                    // keeps 3. The comparison is signed, so the smaller signed value wins.
                    if (remainQty.compareTo(curVerifyQty) < 0) {
                        curVerifyQty = remainQty;
                    }

                    // This capped quantity replaces the unsettled quantity set earlier from
                    // main_curverifyamt, so the capped value is what the VO carries.
                    vo.setEntryUnSettleQty(curVerifyQty);

                    // 设置核销业务主单据
                    vo.setBillType(omInbillkey);
                    boolean present = dataSetRow.getBoolean("billentry.ispresent");
                    vo.setPresent(present);
                    vo.setQuotation(mainRow.getString("main_quotation"));
                    vo.setExchangeRate(mainRow.getBigDecimal("main_exchangerate"));
                    vo.setBaseCurrencyId(mainRow.getLong("main_basecurrency.id"));
                    vo.setPriceTax(dataSetRow.getBigDecimal("billentry.actualtaxprice"));

                    vo.setPrecision(mainRow.getInt("main_currency.amtprecision"));
                    vo.setBasePrecision(mainRow.getInt("main_basecurrency.amtprecision"));
                    vo.setEntryEntityName(mainRow.getDataEntityType().getName());
                    // Material version, model number, auxiliary attribute, configured code and
                    // track number are filled only on the main side; auxiliary VOs leave them at
                    // their defaults.
                    vo.setEntryMaterialVersion(mainRow.getLong("main_materialversion.id"));
                    vo.setEntryMaterialSpecType(mainRow.getString("main_modelnum"));
                    vo.setEntryMaterialAuxProp(mainRow.getString("main_assistantattr"));
                    vo.setEntryMaterialConfigNumber(mainRow.getLong("main_configuredcode.id"));
                    vo.setEntryMaterialTrackNumber(mainRow.getLong("main_tracknumber.id"));
                    mainList.add(vo);
                }
            }
        }

        return mainList;
    }

    @Override
    protected List<BillVerifyVO> getAsstVOList(DynamicObject[] asstRows, ManualVerifyParam manualParam) {

        List<BillVerifyVO> asstList = new ArrayList<>();

        Set<Long> asstBillIdSet = new HashSet<Long>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<Long>(asstRows.length);

        for (DynamicObject asst : asstRows) {
            asstBillIdSet.add(asst.getLong("asst_id"));
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }
        String selector = "id,billentry.id,billentry.qty,billentry.baseqty,billentry.ispresent,billentry.amountandtax,billentry.unverifyqty,billentry.actualtaxprice";
        String orderBy = "biztime,billentry.material";

        String omInbillkey = VerifyServiceHelper.getOmInBillKey();
        DataSet asstDS = QueryServiceHelper.queryDataSet("manual_reloadmain",
                omInbillkey, selector,
                new QFilter[] { new QFilter("id", "in", asstBillIdSet),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("billentry.id", "in", asstEntryIdSet) },
                orderBy);

        // No matching audited entries means an empty auxiliary list.
        if (asstDS.hasNext()) {
            Iterator<Row> iterator = asstDS.iterator();
            while (iterator.hasNext()) {

                Row dataSetRow = iterator.next();
                for (DynamicObject asstRow : asstRows) {
                    long entryId = asstRow.getLong("asst_entryid");
                    if (entryId != dataSetRow.getLong("billentry.id")) {
                        continue;
                    }

                    BillVerifyVO vo = new BillVerifyVO();

                    vo.setOrgId(manualParam.getOrgId());
                    vo.setAsstActId(manualParam.getSupplierId());
                    vo.setAsstActType("bd_supplier");
                    vo.setId(asstRow.getLong("asst_id"));
                    vo.setBillNo(asstRow.getString("asst_billno"));
                    vo.setCurrencyId(asstRow.getLong("asst_currency.id"));
                    vo.setBizdate(asstRow.getDate("asst_bizdate"));
                    vo.setPrice(asstRow.getBigDecimal("asst_unitprice"));
                    vo.setEntryUnSettleQty(asstRow.getBigDecimal("asst_curverifyamt"));
                    vo.setEntryId(entryId);
                    vo.setEntryMaterialId(asstRow.getLong("asst_material.id"));
                    vo.setUnitCoefficient(asstRow.getBigDecimal("asst_convertrate"));

                    // 设置核销数量基本计量单位
                    vo.setEntryMeasureUnitId(asstRow.getLong("asst_measureunit.id"));
                    vo.setEntryMeasureUnit(asstRow.getDynamicObject("asst_measureunit"));
                    vo.setEntryBaseUnitId(asstRow.getLong("asst_baseunit.id"));
                    vo.setEntryBaseUnit(asstRow.getDynamicObject("asst_baseunit"));

                    vo.setEntryQty(dataSetRow.getBigDecimal("billentry." + "qty"));
                    vo.setBaseUnitQty(dataSetRow.getBigDecimal("billentry." + "baseqty"));
                    vo.setEntryPayableAmt(dataSetRow.getBigDecimal("billentry.amountandtax"));

                    // 本次核销数量的绝对值不超过分录剩余可核销数量的绝对值
                    BigDecimal curVerifyQty = asstRow.getBigDecimal("asst_curverifyqty");
                    BigDecimal remainQty = dataSetRow.getBigDecimal("billentry." + "unverifyqty");
                    // Example: requested -8 with -5 remaining gives -5, because 5 < 8. Requested 3
                    // with -2 remaining gives -2, because 2 < 3, so the capped value takes the
                    // sign of the stored remainder.
                    if (remainQty.abs().compareTo(curVerifyQty.abs()) < 0) {
                        curVerifyQty = remainQty;
                    }

                    // The capped quantity overrides the asst_curverifyamt value set earlier.
                    vo.setEntryUnSettleQty(curVerifyQty);

                    // 设置核销业务主单据
                    vo.setBillType(omInbillkey);
                    boolean present = dataSetRow.getBoolean("billentry.ispresent");
                    vo.setPresent(present);

                    vo.setBaseCurrencyId(asstRow.getLong("asst_basecurrency.id"));
                    vo.setQuotation(asstRow.getString("asst_quotation"));
                    vo.setExchangeRate(asstRow.getBigDecimal("asst_exchangerate"));
                    vo.setPriceTax(dataSetRow.getBigDecimal("billentry.actualtaxprice"));

                    vo.setPrecision(asstRow.getInt("asst_currency.amtprecision"));
                    vo.setBasePrecision(asstRow.getInt("asst_basecurrency.amtprecision"));
                    // The entity name comes from the selected row's type, not from the queried
                    // bill entity.
                    vo.setEntryEntityName(asstRow.getDataEntityType().getName());
                    asstList.add(vo);
                }
            }
        }

        return asstList;
    }

}
