/*
 * Sets up payable initialization for one organization and reads back its initial entries. initSet
 * parses the ids, then checks the organization, currency, rate table, period type, start period,
 * settlement model, permission, finish state and existing bills in that order, and stops at the
 * first failure. It returns a JSON object holding issuccess plus errorMsg or successMsg. Only when
 * every check passes does it save a new init record inside a transaction. The entity name comes
 * from getInitEntity, and the permission app id is derived from it.
 */
package kd.fi.ap.business.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.init.ApInitHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.init.info.InitEntryInfo;

public class ApInitService {

	/**
	 * Permission item id passed to the permission check for the finish-initialization right.
	 */
	private static final String PERMISSION_FINISH_INIT = "4730fc9f000005ae";

	/**
	 * Each id argument goes through Long.parseLong, so a null or non-numeric string throws
	 * NumberFormatException; the outer catch turns that into issuccess false with the exception
	 * text. No error escapes this method, so callers must read issuccess.
	 */
	public JSONObject initSet(String orgPK, String currencyPK, String exratetablePK, String periodtypePK, String startPeriodPK, String settleModel) {
		JSONObject result = new JSONObject();
		try {
			String initEntity = getInitEntity();
			long orgId = Long.parseLong(orgPK);
			long currencyId = Long.parseLong(currencyPK);
			long exratetableId = Long.parseLong(exratetablePK);
			long periodtypeId = Long.parseLong(periodtypePK);
			long startPeriodId = Long.parseLong(startPeriodPK);

			//判断组织是否存在
			DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
			if (orgDym == null) {
				result.put("errorMsg", ResManager.loadKDString("结算组织不存在。", "InitService_0", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//判断币别是否存在
			DynamicObject currencyDym = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
			if (currencyDym == null) {
				result.put("errorMsg", ResManager.loadKDString("结算币别不存在。", "InitService_1", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//判断汇率表是否存在
			DynamicObject exratetableDym = BusinessDataServiceHelper.loadSingleFromCache(exratetableId, "bd_exratetable");
			if (exratetableDym == null) {
				result.put("errorMsg", ResManager.loadKDString("汇率表不存在。", "InitService_2", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//判断期间类型是否存在
			DynamicObject periodtypeDym = BusinessDataServiceHelper.loadSingleFromCache(periodtypeId, "bd_period_type");
			if (periodtypeDym == null) {
				result.put("errorMsg", ResManager.loadKDString("期间类型不存在。", "InitService_3", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//判断会计期间是否存在
			DynamicObject startPeriodDym = BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, "bd_period");
			if (startPeriodDym == null) {
				result.put("errorMsg", ResManager.loadKDString("会计期间不存在。", "InitService_4", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//期间是否调整期
			boolean isAdjustPeriod = startPeriodDym.getBoolean("isadjustperiod");
			if (isAdjustPeriod) {
				result.put("errorMsg", ResManager.loadKDString("请传入非调整期的期间。", "InitService_5", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//期间与期间类型是否匹配
			long typeId = startPeriodDym.getLong("periodtype.id");
			// The start period must belong to the given period type. For example, a period whose
			// periodtype.id is 10 fails when periodtypePK is "11".
			if (typeId != periodtypeId) {
				result.put("errorMsg", ResManager.loadKDString("期间与期间类型不匹配。", "InitService_6", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//结算模型
			if (StringUtils.isEmpty(settleModel) || (!"1".equals(settleModel) && !"2".equals(settleModel))) {
				result.put("errorMsg", ResManager.loadKDString("结算模型参数传入值不符合规范，物料行结算传'1'，计划行结算传'2'。", "InitService_7", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}

			//判断“结束初始化”操作权限
			String appId = "ap_init".equals(initEntity) ? "ap" : "ar";
			if (!BaseDataHelper.checkCurrentUserPermission(orgId, appId, initEntity, PERMISSION_FINISH_INIT)) {
				result.put("errorMsg", ResManager.loadKDString("您没有“结束初始化”操作的功能权限。", "InitService_10", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//判断组织是否已经存在初始化设置数据
			DynamicObject initDym = BusinessDataServiceHelper.loadSingleFromCache(getInitEntity(),
					new QFilter[]{new QFilter("org", "=", orgId)});
			// An existing setting that is not yet finished does not block the call; the method
			// goes on to build and save a fresh init record.
			if (initDym != null && initDym.getBoolean("isfinishinit")) {
				result.put("errorMsg", ResManager.loadKDString("该组织已结束初始化，无法重新设置。", "InitService_11", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//判断组织下是否有期初单据
			if(existBizBill(orgId, true)) {
				result.put("errorMsg", ResManager.loadKDString("该组织存在期初单据，不能重新设置！", "InitService_12", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}
			//判断组织下是否有业务单据
			if(existBizBill(orgId, false)) {
				result.put("errorMsg", ResManager.loadKDString("该组织存在业务单据，不能重新设置！", "InitService_13", "fi-arapcommon"));
				result.put("issuccess", Boolean.FALSE);
				return result;
			}

			//初始化设置
			try(final TXHandle tx = TX.required("doInitSet")) {
				try {
					//保存组织初始化设置
					doInitSet(orgDym, currencyDym, exratetableDym, startPeriodDym, settleModel);
					//返回成功
					result.put("successMsg", ResManager.loadKDString("组织初始设置成功。", "InitService_14", "fi-arapcommon"));
					result.put("issuccess", Boolean.TRUE);
				} catch (Throwable e1) {
					tx.markRollback();
					throw e1;
				}
			}
		}catch (Throwable e) {
			//返回错误信息
			result.put("errorMsg", ResManager.loadKDString("初始设置失败：%s", "InitService_15", "fi-arapcommon", new Object[]{ e.toString() }));
			result.put("issuccess", Boolean.FALSE);
		}
		return result;
	}

	/**
	 * Returns an empty list when the organization does not exist or the helper's list is empty,
	 * and the helper's own list otherwise. A non-numeric orgId throws NumberFormatException, which
	 * is not caught here.
	 */
	public List<InitEntryInfo> getInitEntryInfo(String orgId) {
		List<InitEntryInfo> result = new ArrayList<>(1);
		long orgPK = Long.parseLong(orgId);
		DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache(orgPK, "bos_org");
        if (orgDym == null) {
            return result;
        }
		List<InitEntryInfo> initEntryList = ApInitHelper.getInitEntryList(orgPK);
		if (ObjectUtils.isEmpty(initEntryList)) {
			return result;
		}
		return initEntryList;
	}

	/**
	 * 判断组织下是否有单据
	 */
	protected boolean existBizBill(long orgPk, boolean isPeriod){
		boolean exist = false;
		QFilter qFilter=new QFilter("org","=",orgPk);
		QFilter pFilter=new QFilter("isperiod","=",isPeriod);
		if(QueryServiceHelper.exists("ap_finapbill", new QFilter[] {qFilter,pFilter})||
				QueryServiceHelper.exists("ap_busbill", new QFilter[] {qFilter,pFilter})||
				QueryServiceHelper.exists("ap_paidbill", new QFilter[] {qFilter})){
			exist = true;
		}
		return exist;
	}

	/**
	 * Builds a new init record marked not finished, taking the period type and start date from the
	 * start period and the creator from the current request user. The save goes through the
	 * standard save operation, and its result is handed to OperationHelper.assertResult. Any
	 * exception on this path propagates to initSet, which rolls back.
	 */
	protected void doInitSet(DynamicObject org, DynamicObject currency, DynamicObject exratetable, DynamicObject startPeriodDym, String settleModel) {
		//保存组织初始化设置
		String initEntity = getInitEntity();
		DynamicObject init = BusinessDataServiceHelper.newDynamicObject(initEntity);
		init.set("org", org);
		init.set("isfinishinit", Boolean.FALSE);
		init.set("standardcurrency", currency);
		init.set("exratetable", exratetable);
		init.set("periodtype", startPeriodDym.getDynamicObject("periodtype"));
		init.set("startperiod", startPeriodDym);
		init.set("startdate", startPeriodDym.getDate("begindate"));
		init.set("creator", RequestContext.get().getCurrUserId());
		init.set("createtime", new Date());
		init.set("settlemodel", settleModel);
		OperationResult saveOpResult = OperationServiceHelper.executeOperate("save", getInitEntity(), new DynamicObject[]{init}, OperateOption.create());
		OperationHelper.assertResult(saveOpResult);
	}

	/**
	 * Subclasses can override this to point the whole flow, including the permission app id, at
	 * another init entity.
	 */
	protected String getInitEntity() {return "ap_init";}
}
