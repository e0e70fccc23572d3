/*
 * Supplies the ap_liquidation target entity and the PUSHAPLIQUIDATION service name to the shared
 * liquidation push logic.
 */
package kd.fi.ap.mservice.api.push;

import kd.bos.script.annotations.KSObject;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushLiquidationService;

/**
 * 提供下推生成应付清分单的服务
 */
@KSObject
public class PushApLiquidationBillServiceImpl extends AbstractPushLiquidationService {

	protected String getTargetEntity() {
		return "ap_liquidation";
	}

	public String getServiceName() {
		return ServiceNameEnum.PUSHAPLIQUIDATION.getValue();
	}
}
