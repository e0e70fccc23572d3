/*
 * Unverify write-back step that forwards the disposeList entries from its parameter to the
 * inventory service IdemAPUnVerifyService in app scmc, module im. It logs through the logger it
 * inherits from its superclass.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.kdtx.ec.service.VerifyWbImBillECService;

/**
 * @description: 反核销回写，调用库存反写接口
 */
public class ApUnVerifyWBPurECService extends VerifyWbImBillECService{

	@Override
	protected void invoke(Object param, Object lastParam) {
		CommonParam ecParam =  (CommonParam) param;
		// The whole list goes to the remote execute method as one argument.
		List<Map<String,Object>>  disposeList = (List<Map<String,Object>>)ecParam.get("disposeList");
		logger.info("反核销开始调用库存反写接口-IdemAPUnVerifyService:"+disposeList);
		//调用库存反写接口
		DispatchServiceHelper.invokeBizService("scmc","im","IdemAPUnVerifyService",
				"execute",
				new Object[]{disposeList});
		logger.info("核销调用库存反写接口完成-IdemAPUnVerifyService");
	}
}
