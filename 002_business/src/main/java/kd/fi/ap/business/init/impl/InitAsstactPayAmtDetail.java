/*
 * Sums pricetaxtotal per dimension type, dimension and currency over the opening bills of one
 * entity and one organization. Only bills flagged isperiod whose status is not A are counted. The
 * sums are joined to base data from getAsstDataSet to swap each dimension id for its masterid,
 * then summed again by master id, and each row becomes an InitEntryInfo. The entity name decides
 * which slot of the InitAmtPair receives the amount, so one class serves both the financial and
 * the business opening bills.
 */
package kd.fi.ap.business.init.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.arapcommon.init.AbstractInitAsstactDetail;
import kd.fi.arapcommon.init.info.AmtPair;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * 应付的应付金额和进入业务的期初报表的金额：取pricetaxtotal
 */
public class InitAsstactPayAmtDetail extends AbstractInitAsstactDetail{
	/**
	 * entityName is the bill entity to query; ApInitHelper passes either ap_finapbill or
	 * ap_busbill.
	 */
	public InitAsstactPayAmtDetail(String entityName, long orgPk) {
		super(entityName,orgPk);
	}

	@Override
	protected String getAmountField() {
		return "pricetaxtotal";
	}

	public String[] getGroupBys() {
		return new String [] {"asstacttype","asstact","currency"};
	}

	public String getSelector() {
		return "asstacttype, asstact, currency, pricetaxtotal";
	}
	
	@Override
	public List<InitEntryInfo> getAsstDetail(){
		//期初单据的金额
		List<InitEntryInfo> result = new ArrayList<InitEntryInfo>();
		
		//查询期初单据
		QFilter filters[] = {
				new QFilter("org","=",orgPk),//所属组织
				new QFilter("isperiod","=",true),//启用期初
				new QFilter("billstatus","!=","A")//排除暂存
		};
		
		DataSet ds = null;
		try
		{
			DataSet bizDS = QueryServiceHelper.queryDataSet(InitAsstactPayAmtDetail.class.toString(), entityName,
					getSelector(), filters, null);
			
			//分维度币别求和
			bizDS = bizDS.groupBy(getGroupBys()).sum(getAmountField()).finish();
			
			//获取维度类型
			List<String> asstTypes = new ArrayList<String>();
			// The copy is reduced to the distinct dimension types needed by getAsstDataSet, while
			// bizDS stays intact for the join below.
			DataSet asstactTypeDS = bizDS.copy();//维度类型
			asstactTypeDS = asstactTypeDS.groupBy(new String [] {"asstacttype"}).finish();
			asstactTypeDS.forEach((row)->asstTypes.add(row.getString("asstacttype")));		
			
			// No bills means no dimension types, so nothing is joined and the method returns an
			// empty list.
			if(asstTypes.isEmpty() == false) {
				
				DataSet bdDS = getAsstDataSet(asstTypes);
				
		        // Dimension ids that map to the same masterid collapse in the next grouping.
		        // Example: ids 5 and 6 under master 200, both in currency 1, with 70 and 30, give
		        // one row 200/1/100.
		        ds = bizDS.leftJoin(bdDS).on("asstact", "id")
		        			.select(new String[] {"asstacttype","masterid","currency",getAmountField()}).finish();
		        //按主数据维度币别求和
		        ds = ds.groupBy(new String[] {"asstacttype","masterid","currency"}).sum(getAmountField()).finish();
					
				ds.forEach((row)->{
					String asstactType = row.getString("asstacttype");
					long asstact = row.getLong("masterid");
					long currency = row.getLong("currency");
					BigDecimal payAmt = row.getBigDecimal(getAmountField());
					
					MergeKey mergeKey = new MergeKey(asstactType,asstact,currency);
					
					AmtPair pair = null;
					// Amounts from ap_finapbill go to finAmt. Any other entity, such as
					// ap_busbill, fills bizAmt, which is the slot merge reads from the business
					// list.
					if("ap_finapbill".equals(entityName)) {
						pair = new InitAmtPair(payAmt,null,null);
					}else {
						pair = new InitAmtPair(null,payAmt,null);
					}
					
					InitEntryInfo info = new InitEntryInfo(mergeKey,pair);
					
					result.add(info);
				});	
			}
			
			
		}
		finally
		{
			if(ds != null) ds.close();
		}	
		return result;
	}
}
