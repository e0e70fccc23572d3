/*
 * Reverses the end of AP initialization. After validation, each init object first has its
 * exchange-rate adjustments cancelled with no period, then those of its current period. The
 * anti-close service then processes it. The service from the factory also supplies the fields to
 * load and is passed to one validator.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ap.business.service.factory.InitFactory;
import kd.fi.ap.validator.CommonOpValidator;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.service.IOpService;
import kd.fi.arapcommon.validator.CancelAdjExchValidator;
import kd.fi.arapcommon.validator.InitAntiValidator;

/**
 * 应付初始化反结束初始化操作插件
 * 
 *
 */
public class InitAntiCloseOp extends AbstractOperationServicePlugIn {
	private IOpService iService = InitFactory.getAntiCloseService();

	public InitAntiCloseOp() {
		super();
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.addAll(iService.getSelector());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new InitAntiValidator());
		// Added through getValidators() instead of addValidator, with the same service and entity
		// "ap_init".
		e.getValidators().add(new CommonOpValidator(iService, "ap_init"));
		e.addValidator(new CancelAdjExchValidator(false, false));
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		AdjExchService adjExchService = new AdjExchService("ap");
        // Both cancellations finish before process is called for the same object.
        for (DynamicObject info : e.getDataEntities()) {
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject period = info.getDynamicObject("curperiod");
            // 1.取消调整汇兑（不指定期间）
            adjExchService.cancelAdj(org, null, true);
            //2、取消当前期间的调整汇兑
            adjExchService.cancelAdj(org, period, false);
            // 3、反结束初始化
            iService.process(info);
        }
	}
}
