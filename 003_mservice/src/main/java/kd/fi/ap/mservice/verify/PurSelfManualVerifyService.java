/*
 * Builds the assistant-side verification list for manual matching against purchase receipt entries
 * (im_purinbill). It collects bill and entry ids from the selected rows, then reloads matching
 * entries that are in status C. For each reloaded entry it creates one VO per selected row with
 * that entry id. Header, unit and material fields come from the selected row; quantities, amounts,
 * tax price and the present flag come from the reloaded entry. The requested verify quantity is
 * capped at the entry's remaining unverified quantity.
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
import kd.fi.ap.vo.ManualVerifyParam;
import kd.fi.arapcommon.vo.BillVerifyVO;

/**
 * 本期采购发票与本期采购入库的手工核销逻辑处理类
 *
 */
public class PurSelfManualVerifyService extends ApPurManualVrifyService {
    @Override
    protected List<BillVerifyVO> getAsstVOList(DynamicObject[] asstRows, ManualVerifyParam manualParam) {
        List<BillVerifyVO> asstList = new ArrayList<>();
        // Sets remove duplicate ids before they go into the query's in filters.
        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
        for (DynamicObject asst : asstRows) {
            asstBillIdSet.add(asst.getLong("asst_id"));
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }
        String selector = "id,billentry.id,billentry.qty,billentry.baseqty,billentry.ispresent,billentry.amountandtax," +
                "billentry.unverifyqty,billentry.actualtaxprice";
        String orderBy = "biztime,billentry.material";

        // A selected row whose bill is not in status C, or whose entry no longer exists, has no
        // matching query row and yields no VO. Results are ordered by business time, then
        // material.
        DataSet asstDS = QueryServiceHelper.queryDataSet("manual_reloadmain",
                "im_purinbill", selector,
                new QFilter[]{
                        new QFilter("id", "in", asstBillIdSet),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("billentry.id", "in", asstEntryIdSet),
                }, orderBy);
        // An empty result skips the loop, so the method returns an empty list.
        if (asstDS.hasNext()) {
            for (Iterator<Row> iterator = asstDS.iterator(); iterator.hasNext(); ) {
                Row dataSetRow = iterator.next();
                // Each query row is compared with every selected row. Two selected rows with the
                // same entry id each produce their own VO.
                for (DynamicObject asstRow : asstRows) {
                    long entryId = asstRow.getLong("asst_entryid");
                    if (entryId == dataSetRow.getLong("billentry.id")) {
                        BillVerifyVO vo = new BillVerifyVO();

                        // Org and supplier come from the manual-verify parameters, not from the
                        // bill.
                        vo.setOrgId(manualParam.getOrgId());
                        vo.setAsstActId(manualParam.getSupplierId());
                        vo.setAsstActType("bd_supplier");

                        vo.setId(asstRow.getLong("asst_id"));
                        vo.setBillNo(asstRow.getString("asst_billno"));
                        vo.setCurrencyId(asstRow.getLong("asst_currency.id"));
                        vo.setBizdate(asstRow.getDate("asst_bizdate"));
                        vo.setPrice(asstRow.getBigDecimal("asst_unitprice"));

                        // This value is replaced further down by the capped verify quantity.
                        vo.setEntryUnSettleQty(asstRow.getBigDecimal("asst_curverifyamt"));
                        vo.setEntryId(entryId);
                        vo.setEntryMaterialId(asstRow.getLong("asst_material.id"));
                        vo.setUnitCoefficient(asstRow.getBigDecimal("asst_convertrate"));
                        vo.setEntryMeasureUnitId(asstRow.getLong("asst_measureunit.id"));
                        vo.setEntryMeasureUnit(asstRow.getDynamicObject("asst_measureunit"));
                        vo.setEntryBaseUnitId(asstRow.getLong("asst_baseunit.id"));
                        vo.setEntryBaseUnit(asstRow.getDynamicObject("asst_baseunit"));
                        vo.setEntryQty(dataSetRow.getBigDecimal("billentry.qty"));
                        vo.setBaseUnitQty(dataSetRow.getBigDecimal("billentry.baseqty"));

                        // The payable amount comes from the entry's amountandtax as stored, not
                        // from the selected row.
                        vo.setEntryPayableAmt(dataSetRow.getBigDecimal("billentry.amountandtax"));

                        // Comparing absolute values makes the cap work for negative quantities
                        // too. With a requested -10 and a remaining -6, |-6| < |-10|, so -6 is
                        // used.
                        BigDecimal curVerifyQty = asstRow.getBigDecimal("asst_curverifyqty");
                        BigDecimal remainQty = dataSetRow.getBigDecimal("billentry.unverifyqty");
                        if (remainQty.abs().compareTo(curVerifyQty.abs()) < 0) {
                            // 剩余核销不可能小于当前，所以在此处以防万一特地进行处理
                            curVerifyQty = remainQty;
                        }
                        vo.setEntryUnSettleQty(curVerifyQty);

                        // The bill type is fixed to the queried entity, while the entry entity
                        // name is read from the selected row's own type.
                        vo.setBillType("im_purinbill");
                        vo.setPresent(dataSetRow.getBoolean("billentry.ispresent"));
                        vo.setBaseCurrencyId(asstRow.getLong("asst_basecurrency.id"));
                        vo.setQuotation(asstRow.getString("asst_quotation"));
                        vo.setExchangeRate(asstRow.getBigDecimal("asst_exchangerate"));

                        vo.setPriceTax(dataSetRow.getBigDecimal("billentry.actualtaxprice"));
                        vo.setPrecision(asstRow.getInt("asst_currency.amtprecision"));
                        vo.setBasePrecision(asstRow.getInt("asst_basecurrency.amtprecision"));

                        vo.setEntryEntityName(asstRow.getDataEntityType().getName());

                        vo.setEntryMaterialVersion(asstRow.getLong("asst_materialversion.id"));
                        // Spec and aux property are copied as-is, so they stay null when the row
                        // has no value.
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
}
