/*
 * Validates AP business bills on import. Disabled settlement types are loaded once and a default
 * enabled settlement type is looked up once. Each bill without a settlement type gets that default
 * (or null), and a bill with a disabled type gets a message. Bills whose source type is IMPORT
 * then have each entry checked for measure unit, configuration number and business-type material
 * flags, and their business date is checked against the AP initialisation of their organisation
 * through dataCheck, whose result becomes an error message.
 */
package kd.fi.ap.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class ApBusBillImportValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] datas = this.dataEntities;
		// Caches InitHelper per organisation id across bills; only helpers with a non-empty init
		// id are stored, so organisations without one get a new helper for each bill.
		Map<Long, InitHelper> initMap = new HashMap<>();
		// Maps material id to usable unit ids and is shared by all bills; checkMeasureUnitRange is
		// given this map before the row loop reads from it.
		Map<Long, Set<Long>> measureUnitIds = new HashMap<>();
		QFilter filter = new QFilter("enable","=",false);
		// The map holds only disabled types (enable = false), so a hit on the id means the chosen
		// type is disabled.
		Map<Object, DynamicObject> settlementTypeMap =
				BusinessDataServiceHelper.loadFromCache("bd_settlementtype",
						"id,number,enable",filter.toArray());
		DynamicObject defaultSettlement = BusinessDataServiceHelper.loadSingleFromCache(
				"bd_settlementtype", "id",
				new QFilter[] {new QFilter("isdefault", "=", true), new QFilter("enable", "=", true)});
		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			long orgPk = (Long) bill.getDynamicObject("org").getPkValue();
			String billSrctype = bill.getString("billsrctype");
			DynamicObject bizType=bill.getDynamicObject("biztype");

			// The bill is changed in place here: an empty settlement type becomes the default
			// enabled one, or stays null when no default exists.
			if(ObjectUtils.isEmpty(bill.getDynamicObject("settlementtype"))) {
				if(ObjectUtils.isEmpty(defaultSettlement)) {
					bill.set("settlementtype", null);
				}else {
					bill.set("settlementtype", defaultSettlement);
				}
			}else {
				DynamicObject settlementType=bill.getDynamicObject("settlementtype");
				Long id=settlementType.getLong("id");
				if(settlementTypeMap.containsKey(id)) {
					String message = String.format(ResManager.loadKDString("单据“结算方式”状态为禁用。",
							"ApBusBillImportValidator_10", "fi-ap-opplugin", new Object[0]));
					// These settlement and row findings go through addMessage, while only the
					// dataCheck result uses addErrorMessage.
					this.addMessage(data, message);
				}
			}
			if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
				FormServiceHelper.checkMeasureUnitRange(entries, "e_material", measureUnitIds);
				for (int i = 0; i < entries.size(); i++) {
					DynamicObject row = (DynamicObject) entries.get(i);
					DynamicObject material = row.getDynamicObject("e_material");
					DynamicObject measureUnit = row.getDynamicObject("e_measureunit");
					if (material != null && measureUnit != null) {
						Long materialId = material.getLong("id");
						Set<Long> usableUnitIds = measureUnitIds.get(materialId);
						// Row numbers in messages are i + 1, so the first entry is reported as row
						// 1.
						if (!usableUnitIds.contains(measureUnit.getLong("id"))) {
							String message = String.format(ResManager.loadKDString(
									"第%s行分录，计价单位不在物料可用的计量单位范围内。", "ApBusBillImportValidator_4",
									"fi-ap-opplugin", new Object[0]),
									i + 1);
							this.addMessage(data, message);
						}
					}
					if (material != null) {
						String configproperty = material.getString("configproperties");
						DynamicObject configuredcode = row.getDynamicObject("configuredcode");
						// Configuration property "2" requires a configured code whose material
						// number equals the row material's number; for any other value, an
						// existing configured code is cleared from the row.
						if ("2".equals(configproperty)) {
							if (EmptyUtils.isNotEmpty(configuredcode)) {
								if (!material.getString("number")
										.equals(configuredcode.getString("material.number"))) {
									String message = String.format(
											ResManager.loadKDString("【明细】第%s行,引入的【配置号】与物料不匹配。",
													"ApBusBillImportValidator_6", "fi-ap-opplugin",
													new Object[0]),
											i + 1);
									this.addMessage(data, message);
								}
							} else {
								String message = String.format(ResManager.loadKDString("【明细】第%s行【配置号】不能为空。",
										"ApBusBillImportValidator_7", "fi-ap-opplugin", new Object[0]), i + 1);
								this.addMessage(data, message);
							}
						} else if (EmptyUtils.isNotEmpty(configuredcode)) {
							row.set("configuredcode", null);
						}
						// Business types 604 and 6041 need a material with enableproduct set, and
						// 115 and 1151 need one with enableoutsource set; other business types get
						// no material-flag check here.
						if (EmptyUtils.isNotEmpty(bizType)) {
							if (("604".equals(bizType.getString("number"))
									|| "6041".equals(bizType.getString("number")))
									&& (!material.getBoolean("enableproduct"))) {
								String message = String.format(ResManager.loadKDString(
										"第%s行分录，业务类型为工序委外或工序委外退货时，引入的物料必须为【可生产】物料。",
										"ApBusBillImportValidator_8", "fi-ap-opplugin", new Object[0]), i+1);
								this.addMessage(data, message);
							}
							if (("115".equals(bizType.getString("number"))
									|| "1151".equals(bizType.getString("number")))
									&& (!material.getBoolean("enableoutsource"))) {
								String message = String.format(ResManager.loadKDString(
										"第%s行分录，业务类型为委外采购或委外采购退货时，引入的物料必须为【可委外】物料。",
										"ApBusBillImportValidator_9", "fi-ap-opplugin", new Object[0]), i + 1);
								this.addMessage(data, message);
							}
						}
					}
				}
				InitHelper init = null;
				if (!initMap.containsKey(orgPk)) {
					init = new InitHelper(orgPk, "ap_init");
					if (!ObjectUtils.isEmpty(init.getInitId()))
						initMap.put(orgPk, init);
				} else {
					init = initMap.get(orgPk);
				}
				String message = dataCheck(bill, init);
				if (!StringUtils.isEmpty(message)){
					this.addErrorMessage(data, message);
				}
			}
		}
	}

	// 引入时数据校验
	private String dataCheck(DynamicObject bill, InitHelper init) {
		// Returns null when every check passes; each failing check throws KDBizException, so only
		// the first failure's message is returned.
		String message = null;
		try {
			Date bizDate = bill.getDate("bizdate");
			// Opening bills (isperiod) are refused once initialisation is finished, and their
			// business date must be earlier than the start date; other bills need a business date
			// on or after the start date. An empty start date skips the date comparison in both
			// branches.
			if (bill.getBoolean("isperiod")) {
				// 期初单据
				// 如果已结束初始化，不允许引入期初单据
				if (init.isFinishInit()) {
					throw new KDBizException(ResManager.loadKDString("已结束初始化不允许导入期初单据。",
							"ApBusBillImportValidator_1", "fi-ap-opplugin", new Object[0]));
				}
				// 单据的业务日期需小于启用日期
				if (!ObjectUtils.isEmpty(init.getStartDate()) && DateUtils.compareTo(bizDate, init.getStartDate()) >= 0) {
					throw new KDBizException(ResManager.loadKDString("业务日期不能大于等于启用日期(%s)。",
							"ApBusBillImportValidator_2", "fi-ap-opplugin", new Object[] {init.getStartDate()}));
				}
			} else {
				Date startDate = init.getStartDate();
				if (!ObjectUtils.isEmpty(startDate) && DateUtils.compareTo(bizDate, startDate) < 0) {
					throw new KDBizException(ResManager.loadKDString("业务日期不能小于当前日期(%s)。",
							"ApBusBillImportValidator_3", "fi-ap-opplugin", new Object[] {startDate}));
				}
			}
		} catch (KDBizException e) {
			message = e.getMessage();
		}
		return message;
	}

}
