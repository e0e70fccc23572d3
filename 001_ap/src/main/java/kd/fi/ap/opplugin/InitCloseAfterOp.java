/*
 * Adds a reconciliation validator to its operation and loads org and startperiod for it; it
 * defines no other steps.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.arapcommon.validator.ReconciliationValidator;

/**
 * 结束初始化后操作对账
 * 
 */
public class InitCloseAfterOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.add("org");
		lst.add("startperiod");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ReconciliationValidator());
	}
	
}
