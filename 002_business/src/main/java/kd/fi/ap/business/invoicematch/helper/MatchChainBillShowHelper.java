/*
 * Opens a list form for one chain bill, restricted by the given QFilters. Its close callback
 * returns the result to pluginName under actionId.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class MatchChainBillShowHelper {

	public static void showChainBill(String billEntity, IFormView view, String pluginName, String actionId,
			List<QFilter> filters) {
		// Does nothing when billEntity is null or empty, so no form is opened.
		if (StringUtils.isEmpty(billEntity)) {
			return;
		}
		ListShowParameter lsp = ShowFormHelper.createShowListForm(billEntity, true, 2);
		ListFilterParameter lfp = new ListFilterParameter();
		lfp.setQFilters(filters);
		lsp.setCustomParam("ismergerows", Boolean.FALSE);
		lsp.setListFilterParameter(lfp);
		// The actionId lets the calling plugin tell this list's close event apart from its other
		// callbacks.
		CloseCallBack closeCallBack = new CloseCallBack(pluginName, actionId);
		lsp.setCloseCallBack(closeCallBack);
		view.showForm(lsp);
	}

}
