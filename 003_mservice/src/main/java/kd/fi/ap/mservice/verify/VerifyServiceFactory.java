/*
 * Maps verification relation values to implementation class names and creates an instance by name
 * on each request. Two maps are filled once in the static initializer: serviceMap for automatic
 * verification templates and manualServiceMap for manual verification services. Several manual
 * relations share one class. The written-off relations exist only in serviceMap, so
 * getManualService rejects them.
 */
package kd.fi.ap.mservice.verify;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ap.mservice.IManualVerifyService;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;

public class VerifyServiceFactory {
	
	/**
	 * Each key is a VerifyRelationEnum value and each value a fully qualified class name. Only the
	 * static block writes to either map.
	 */
	private static Map<String, String> serviceMap = new HashMap<String, String>();
	private static Map<String, String> manualServiceMap = new HashMap<>();
	
	static {
		serviceMap.put(VerifyRelationEnum.APPURIN.getValue(), "kd.fi.ap.mservice.verify.ApPurinVerifyService");
		serviceMap.put(VerifyRelationEnum.APPURRETURN.getValue(), "kd.fi.ap.mservice.verify.ApPurreturnVerifyService");
		serviceMap.put(VerifyRelationEnum.APFINSELF.getValue(), "kd.fi.ap.mservice.verify.ApSelfVerifyService");
		serviceMap.put(VerifyRelationEnum.PURSELF.getValue(), "kd.fi.ap.mservice.verify.PurSelfVerifyService");
		serviceMap.put(VerifyRelationEnum.APPURRECED.getValue(), "kd.fi.ap.mservice.verify.ApPurRecedVerifyService");


		manualServiceMap.put(VerifyRelationEnum.APPURIN.getValue(), "kd.fi.ap.mservice.verify.ApPurManualVrifyService");
		manualServiceMap.put(VerifyRelationEnum.APPURRETURN.getValue(), "kd.fi.ap.mservice.verify.ApPurManualVrifyService");
		manualServiceMap.put(VerifyRelationEnum.APPURRECED.getValue(), "kd.fi.ap.mservice.verify.ApPurManualVrifyService");
		manualServiceMap.put(VerifyRelationEnum.PURSELF.getValue(), "kd.fi.ap.mservice.verify.PurSelfManualVerifyService");
		manualServiceMap.put(VerifyRelationEnum.APFINSELF.getValue(), "kd.fi.ap.mservice.verify.ApSelfManualVerifyService");

		serviceMap.put(VerifyRelationEnum.APOMIN.getValue(), "kd.fi.ap.mservice.verify.ApOminVerifyService");
		serviceMap.put(VerifyRelationEnum.APOMINRETURN.getValue(), "kd.fi.ap.mservice.verify.ApOminreturnVerifyService");
		serviceMap.put(VerifyRelationEnum.OMINSELF.getValue(), "kd.fi.ap.mservice.verify.OminSelfVerifyService");
		
		manualServiceMap.put(VerifyRelationEnum.APOMIN.getValue(), "kd.fi.ap.mservice.verify.ApOminManualVrifyService");
		manualServiceMap.put(VerifyRelationEnum.APOMINRETURN.getValue(), "kd.fi.ap.mservice.verify.ApOminManualVrifyService");
		manualServiceMap.put(VerifyRelationEnum.OMINSELF.getValue(), "kd.fi.ap.mservice.verify.OminSelfManualVerifyService");

		serviceMap.put(VerifyRelationEnum.FINAPWRITTENOFF.getValue(), "kd.fi.ap.mservice.writtenoffverify.ApFinWrittenOffVerifyService");
		serviceMap.put(VerifyRelationEnum.PURWRITTENOFF.getValue(), "kd.fi.ap.mservice.writtenoffverify.PurWrittenOffVerifyService");
		serviceMap.put(VerifyRelationEnum.PURRETURNWRITTENOFF.getValue(), "kd.fi.ap.mservice.writtenoffverify.PurReturnWrittenOffVerifyService");
		serviceMap.put(VerifyRelationEnum.PURRECEDWRITTENOFF.getValue(), "kd.fi.ap.mservice.writtenoffverify.PurRecedWrittenOffVerifyService");
	}
	
	/**
	 * An unknown relation throws a RuntimeException whose localized message contains the name. A
	 * known one returns an instance from TypesContainer cast to AbstractVerifyTemplate, so a
	 * mapped class of another type fails here with ClassCastException.
	 */
	public static AbstractVerifyTemplate getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "VerifyServiceFactory_0", "fi-ap-mservice", new Object[0]), serviceName));

		}
		
		return (AbstractVerifyTemplate) TypesContainer.createInstance(className);
	}


	/**
	 * Works like getService against manualServiceMap. For example, APPURIN, APPURRETURN and
	 * APPURRECED all yield an ApPurManualVrifyService instance, while a written-off relation such
	 * as PURWRITTENOFF throws.
	 */
	public static IManualVerifyService getManualService(String serviceName) {
		String className = manualServiceMap.get(serviceName);
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "VerifyServiceFactory_0", "fi-ap-mservice", new Object[0]), serviceName));

		}

		return (IManualVerifyService) TypesContainer.createInstance(className);
	}

}
