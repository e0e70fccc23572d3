/*
 * Loader for another source bill type in the match chain. It differs from the others only in its
 * columns, which include received and invoiced quantities, each with an amount derived from it.
 * Sorting is left unset, and rows are filtered by the supplier chosen on the form.
 */
package kd.fi.ap.business.invoicematch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;

/**
 * @描述 采购订单匹配源单加载数据实现类
 */
public class PurOrderMatchBillLoader extends AbstractMatchBillLoader{

	public PurOrderMatchBillLoader(MatchBillLoaderParam loaderParam) {
		super(loaderParam);
	}

	@Override
	public List<String> getBillSelectors() {
		List<String> selectors = new ArrayList<>(64);
		// Each amount is quantity × price per row, for example invqty 3 at price 5 gives invamt
		// 15. The constant columns start every row with 0 matched and unmatched totals and a null
		// match quantity and amount.
		Collections.addAll(selectors, "billno","billentry.seq","billentry.material.masterid","billentry.qty","billentry.unit","billentry.price","billentry.priceandtax","billentry.amountandtax","billentry.receiveqty","billentry.receiveqty * billentry.price as receiveamt","billentry.invqty","billentry.invqty * billentry.price as invamt","0 as matchedqty","0 as matchedamt","0 as unmatchqty","0 as unmatchamt","null as matchqty","null as matchamt","id","billentry.id");
		return selectors;
	}

	@Override
	protected String getOrderBys() {
		return null;
	}

	@Override
	public void addCustomFilter(List<QFilter> filters) {
		// Requires "receivablessupp" to hold a value, because a null value throws
		// NullPointerException here. The filter keeps only bills of that supplier.
		Object customerPk = ((DynamicObject)loaderParam.getModel().getValue("receivablessupp")).getPkValue();
		filters.add(new QFilter("supplier","=",customerPk));		
	}
}
