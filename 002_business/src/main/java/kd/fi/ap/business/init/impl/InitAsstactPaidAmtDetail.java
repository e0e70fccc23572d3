/*
 * Sums the actual paid amount of one organization's paid bills per payee and currency, leaving out
 * bills with status A. The rows are first summed by payee type, payee and currency. They are then
 * joined to the base data that getAsstDataSet returns for the payee types found, and summed again
 * by master id. Each resulting row becomes an InitEntryInfo whose InitAmtPair carries only the
 * paid amount.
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
 * 应付的已付款金额：按核算维度、币别汇总付款单的实付金额
 */
public class InitAsstactPaidAmtDetail extends AbstractInitAsstactDetail{
	public InitAsstactPaidAmtDetail(long orgPk) {
		super("ap_paidbill",orgPk);
	}

	public String getSelector() {
		return "payeetype, payee, currency, actpayamt";
	}

	public String [] getGroupBys() {
		return new String [] {"payeetype","payee","currency"};
	}

	@Override
	protected String getAmountField() {
		return "actpayamt";
	}
	
	@Override
	public List<InitEntryInfo> getAsstDetail(){
		//付款单的实付金额
		List<InitEntryInfo> result = new ArrayList<InitEntryInfo>();
		
		//查询付款单
		QFilter filters[] = {
				new QFilter("org","=",orgPk),//所属组织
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
			// The copy is reduced to the distinct payee types, which getAsstDataSet needs, while
			// bizDS is kept for the join.
			DataSet asstactTypeDS = bizDS.copy();//维度类型
			asstactTypeDS = asstactTypeDS.groupBy(new String [] {"payeetype"}).finish();
			asstactTypeDS.forEach((row)->asstTypes.add(row.getString("payeetype")));		
			
			// With no matching bills there are no payee types, so the join is skipped and an empty
			// list is returned.
			if(asstTypes.isEmpty() == false) {				
				DataSet bdDS = getAsstDataSet(asstTypes);
				
		        // Each payee id is matched to a base data id and replaced by its masterid, and the
		        // second grouping adds up payees that share one master. Example: payees 11 and 12
		        // both have master 100, with amounts 30 and 20 in currency 1, giving one row
		        // 100/1/50.
		        ds = bizDS.leftJoin(bdDS).on("payee", "id")
		        			.select(new String[] {"payeetype","masterid","currency",getAmountField()}).finish();
		        //按主数据维度币别求和
		        ds = ds.groupBy(new String[] {"payeetype","masterid","currency"}).sum(getAmountField()).finish();
					
				ds.forEach((row)->{
					String asstactType = row.getString("payeetype");
					long asstact = row.getLong("masterid");
					long currency = row.getLong("currency");
					BigDecimal paidAmt = row.getBigDecimal(getAmountField());
					
					MergeKey mergeKey = new MergeKey(asstactType,asstact,currency);
					
					// The payable and business slots stay null so that merge can fill them later
					// through addAndGet.
					AmtPair pair = new InitAmtPair(null,null,paidAmt);
					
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
