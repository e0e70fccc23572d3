/*
 * Builds main-side verification candidates for manual verification, with AP bill entries as the
 * main side. The selected rows supply the bill and entry ids, and the AP bill entries are queried
 * again, limited to bills in status C. Each queried entry is paired with every row that has the
 * same entry id, and one BillVerifyVO is built per pair. Descriptive fields come from the row and
 * amounts or quantities from the query, with the row's requested quantity capped at the entry's
 * remaining quantity.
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

/** 应付单手工核销服务类：以财务应付单分录作为主单 */
public class ApSelfManualVerifyService extends ApPurManualVrifyService {
	@Override
	protected List<BillVerifyVO> getMainVOList(DynamicObject[] mainRows, ManualVerifyParam manualParam) {
		List<BillVerifyVO> mainList = new ArrayList<>();
	    // Sets collapse duplicate ids before they go into the "in" filters.
	    Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
	    Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
	    for(DynamicObject main : mainRows){
		    mainBillIdSet.add(main.getLong("main_id"));
		    mainEntryIdSet.add(main.getLong("main_entryid"));
	    }

		// 仅取单据状态为C的应付单
		String selector = "id,asstacttype,detailentry.id,detailentry.e_pricetaxtotal,detailentry.quantity,"
				+ "detailentry.e_baseunitqty,detailentry.unverifyquantity,detailentry.e_unverifyamount,detailentry.ispresent,detailentry.actpricetax";
	    // The query returns only entries matching both id sets whose bill is in status C, ordered
	    // by bizdate and material. Rows whose bill is in any other status produce no VO.
	    DataSet mainDS = QueryServiceHelper.queryDataSet("manual_reloadmain","ap_finapbill",selector
		    ,new QFilter[]{
		    		new QFilter("id","in",mainBillIdSet),
				new QFilter("detailentry.id", "in", mainEntryIdSet),
					new QFilter("billstatus","=","C")}
			,"bizdate,detailentry.material");//重新获取
	    // An empty result skips the loop, so an empty list is returned.
	    if(mainDS.hasNext()){
			for(Iterator<Row> iterator = mainDS.iterator();iterator.hasNext();){
				Row dataSetRow = iterator.next();
				// Every row is scanned for each queried entry, so two rows with the same entry id
				// yield two VOs.
				for (DynamicObject mainRow : mainRows) {
					long entryId = mainRow.getLong("main_entryid");// 主单分录
					if (entryId == dataSetRow.getLong("detailentry.id").longValue()) { // 匹配查询出的应付单分录
						BillVerifyVO vo = new BillVerifyVO();
						vo.setOrgId(manualParam.getOrgId());
						vo.setAsstActType("bd_supplier");
						// Org and supplier come from the manual parameters for every VO, not from
						// the row.
						vo.setAsstActId(manualParam.getSupplierId());
						vo.setEntryId(entryId);
						// 以应付单作为主单
						vo.setBillType("ap_finapbill");
						vo.setId(mainRow.getLong("main_id"));
						vo.setBillNo(mainRow.getString("main_billno"));
						vo.setBizdate(mainRow.getDate("main_bizdate"));
						vo.setCurrencyId(mainRow.getLong("main_currency.id"));
						vo.setEntryUnSettleAmt(mainRow.getBigDecimal("main_curverifyamt"));
						vo.setEntryMaterialId(mainRow.getLong("main_material.id"));
						vo.setEntryMeasureUnitId(mainRow.getLong("main_measureunit.id"));
						vo.setEntryMeasureUnit(mainRow.getDynamicObject("main_measureunit"));
						vo.setEntryBaseUnitId(mainRow.getLong("main_baseunit.id"));
						vo.setEntryBaseUnit(mainRow.getDynamicObject("main_baseunit"));
						vo.setUnitCoefficient(mainRow.getBigDecimal("main_convertrate"));
						vo.setPrice(mainRow.getBigDecimal("main_unitprice"));
						// Temporary value; it is replaced below by the capped verify quantity.
						vo.setEntryUnSettleQty(mainRow.getBigDecimal("main_curverifyamt"));

						// Payable amount, quantity and base quantity come from the freshly queried
						// entry rather than the row.
						vo.setEntryPayableAmt(dataSetRow.getBigDecimal("detailentry.e_pricetaxtotal"));
						vo.setEntryQty(dataSetRow.getBigDecimal("detailentry.quantity"));
						vo.setBaseUnitQty(dataSetRow.getBigDecimal("detailentry.e_baseunitqty"));

						BigDecimal curVerifyQty = mainRow.getBigDecimal("main_curverifyqty");
						BigDecimal remainQty = dataSetRow.getBigDecimal("detailentry.unverifyquantity");
						// Compared by absolute value and capped to the remaining quantity with its
						// sign, e.g. requested -10 and remaining -4 gives -4, while requested 3
						// and remaining 5 keeps 3.
						if (remainQty.abs().compareTo(curVerifyQty.abs()) < 0) {
							curVerifyQty = remainQty;
						}
						vo.setEntryUnSettleQty(curVerifyQty);
						vo.setPresent(dataSetRow.getBoolean("detailentry.ispresent"));
						vo.setQuotation(mainRow.getString("main_quotation"));
						vo.setExchangeRate(mainRow.getBigDecimal("main_exchangerate"));
						vo.setBaseCurrencyId(mainRow.getLong("main_basecurrency.id"));
						vo.setPriceTax(dataSetRow.getBigDecimal("detailentry.actpricetax"));
						vo.setPrecision(mainRow.getInt("main_currency.amtprecision"));
						vo.setBasePrecision(mainRow.getInt("main_basecurrency.amtprecision"));
						vo.setEntryEntityName(mainRow.getDataEntityType().getName());
						vo.setEntryMaterialVersion(mainRow.getLong("main_materialversion.id"));
						vo.setEntryMaterialSpecType(mainRow.getString("main_modelnum"));
						vo.setEntryMaterialAuxProp(mainRow.getString("main_assistantattr"));
						vo.setEntryMaterialConfigNumber(mainRow.getLong("main_configuredcode.id"));
						vo.setEntryMaterialTrackNumber(mainRow.getLong("main_tracknumber.id"));
						mainList.add(vo);
					}
				}
			}
		}
		// The DataSet is closed once the VOs are built.
		mainDS.close();
		return mainList;
	}
}
