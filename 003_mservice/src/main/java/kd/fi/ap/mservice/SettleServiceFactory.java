/*
 * Looks up the settlement service for a settlement relation key, such as payrecsettle, and builds
 * it from a class name through TypesContainer.createInstance. It has two fixed tables: one with 16
 * keys for AbstractSettleTemplate services and one with 6 keys for IManualSettleService services.
 * Both tables are filled once in the static initializer.
 */
package kd.fi.ap.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.IManualSettleService;

public class SettleServiceFactory {

    /**
     * Key is the settlement relation value and value is a fully qualified class name; nothing
     * shown writes to it after the static block.
     */
    private static Map<String,String> serviceMap = new HashMap<String,String>();
    // 手动结算服务映射
    private static Map<String,String> manualServiceMap = new HashMap<String,String>();

    static{
        serviceMap.put("appaysettle", "kd.fi.ap.mservice.ApPaySettleService");
        serviceMap.put("apself", "kd.fi.ap.mservice.ApSelfSettleService");
        serviceMap.put("payself", "kd.fi.ap.mservice.PaySelfSettleService");
        serviceMap.put("apverify", "kd.fi.ap.mservice.ApVerifyService");
        serviceMap.put("liqsettle", "kd.fi.ap.mservice.LiquidationSettleService");
        serviceMap.put("paytrans", "kd.fi.ap.mservice.TranspaySettleService");
        serviceMap.put("aparsettle", "kd.fi.ap.mservice.ApArSettleService");
        serviceMap.put("payrecsettle", "kd.fi.ap.mservice.PayRecSettleService");
        serviceMap.put("recpaysettle", "kd.fi.ap.mservice.RecPay4UnAutoSettleService");
        serviceMap.put("arapsettle", "kd.fi.ap.mservice.ArAp4UnAutoSettleService");
        serviceMap.put("apwriteoff", "kd.fi.ap.mservice.ApFinWriteOffSettleService");
        serviceMap.put("aprecsettle", "kd.fi.ap.mservice.ApRec4UnAutoSettleService");
        serviceMap.put("apreceivesettle", "kd.fi.ap.mservice.ApRecSettleService");
        serviceMap.put("transwar", "kd.fi.ap.mservice.PremSettleService");
        serviceMap.put("arpaysettle", "kd.fi.ap.mservice.ArPay4UnAutoSettleService");
        serviceMap.put("payclearing", "kd.fi.ap.mservice.PayClearingSettleService");


		manualServiceMap.put("appaysettle",
				"kd.fi.ap.mservice.ApPayManualSettleService");
		manualServiceMap.put("aparsettle",
				"kd.fi.ap.mservice.ApArManualSettleService");
		manualServiceMap.put("payrecsettle",
				"kd.fi.ap.mservice.PayRecManualSettleService");
		manualServiceMap.put("aprecsettle",
				"kd.fi.ap.mservice.ApRecManualSettleService");
		manualServiceMap.put("apself",
				"kd.fi.ap.mservice.ApSelfManualSettleService");
		manualServiceMap.put("payself",
				"kd.fi.ap.mservice.PaySelfManualSettleService");
	}

	/**
	 * 根据结算关系获取结算服务
	 */
	public static AbstractSettleTemplate getService(String serviceName){
		String className = serviceMap.get(serviceName);
		if(className == null){
			// The missing key is put into the localized message through %s so the caller sees
			// which relation failed.
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "SettleServiceFactory_0", "fi-ap-mservice",new Object[0]),serviceName));
		}
		// The cast fails with ClassCastException if a mapped class does not extend
		// AbstractSettleTemplate.
		return (AbstractSettleTemplate) TypesContainer.createInstance(className);
	}

	/**
	 * 获取手动结算服务
	 */
	public static IManualSettleService getManualService(String serviceName) {
		String className = manualServiceMap.get(serviceName);
		if(className == null){
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "SettleServiceFactory_0", "fi-ap-mservice",new Object[0]),serviceName));
		}
		// Same lookup as getService, but cast to IManualSettleService.
		return (IManualSettleService) TypesContainer.createInstance(className);
    }
}
