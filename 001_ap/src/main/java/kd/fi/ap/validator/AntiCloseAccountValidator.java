/*
 * Checks, for each close-account record being anti-closed, that the AP initialisation of its
 * organisation is finished and that the target date held in antiCloseDate falls in an allowed
 * window. That date must not be before the date DateUtils.getLastDay derives from the start date,
 * must be strictly before the record's current date, and its next day must not be before the start
 * of the current AP period. A caller must call setAntiCloseDate before validate runs, since every
 * record is compared against that one shared date.
 */
package kd.fi.ap.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.helper.InitHelper;

/** 
 * 反关账操作，进行校验
 */
public class AntiCloseAccountValidator extends AbstractValidator {
	
	/**
	 * Target date of the anti-close, shared by all records in one validation run and set from
	 * outside through setAntiCloseDate.
	 */
	private Date antiCloseDate;
	
	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();
		for (ExtendedDataEntity data : datas) {
			// 1.判断是否完成期初业务初始化
			DynamicObject closeAccountsInfo = data.getDataEntity();
			DynamicObject org = closeAccountsInfo.getDynamicObject("org");
			boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
			// There is no continue here, so a record that has not finished initialisation still
			// goes through the date checks and can collect more than one error.
			if(!isFinishInit) {
				String message = String.format(ResManager.loadKDString("组织“%s”未结束初始化，无法进行反关账操作。",
						"AntiCloseAccountValidator_0", "fi-ap-opplugin", new Object[0]),org.getString("name"));
				this.addErrorMessage(data, message);
			}
			// 2.1 反关账到的日期不能小于组织启用日期的前一天
			Date startDate = closeAccountsInfo.getDate("startdate");
			// Checks 2.1 and 2.2 skip the rest of the record when they fail, so the period lookup
			// below only runs for dates already inside the start/current window.
			if(this.antiCloseDate.compareTo(DateUtils.getLastDay(startDate, 1)) < 0) {
				String message = String.format(ResManager.loadKDString("组织%s:反关账到的日期不能小于组织启用日期的前一天，请重新维护！",
						"AntiCloseAccountValidator_1", "fi-ap-opplugin", new Object[0]),org.getString("name"));
				this.addErrorMessage(data, message);
				continue;
			}
			// 2.2 反关账到的日期应小于当前日期
			Date currentDate = closeAccountsInfo.getDate("currentdate");
			// Using >= makes equality fail, so the anti-close date must be strictly earlier than
			// currentdate.
			if(this.antiCloseDate.compareTo(currentDate) >= 0 ) {
				String message = String.format(ResManager.loadKDString("组织%s:反关账到的日期应该小于当前日期，请重新维护！",
						"AntiCloseAccountValidator_2", "fi-ap-opplugin", new Object[0]),org.getString("name"));
				this.addErrorMessage(data, message);
				continue;
			}
			// 3.反关账到的日期的后一天不能小于当前期间的开始日期
			InitHelper helper = new InitHelper((Long)org.getPkValue(), "ap_init");
			DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(helper.getCurperiodId(), "bd_period");
			if(DateUtils.getNextDay(antiCloseDate, 1).compareTo(currPeriod.getDate("begindate")) < 0) {
				String message = String.format(ResManager.loadKDString("组织%s已结账,反关账到的日期应该大于当前期间的开始日期！",
						"AntiCloseAccountValidator_3", "fi-ap-opplugin", new Object[0]),org.getString("name"));
				this.addErrorMessage(data, message);
			}
		}
	}

	public Date getAntiCloseDate() {
		return antiCloseDate;
	}

	public void setAntiCloseDate(Date antiCloseDate) {
		this.antiCloseDate = antiCloseDate;
	}
}
