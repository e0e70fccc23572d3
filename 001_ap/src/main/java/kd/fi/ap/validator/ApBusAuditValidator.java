/*
 * Checks AP business bills that are revaluations (isrevaluation set, isadjust not set) before
 * audit. A first pass collects their ids, organisations, source bill ids and entry ids. One
 * service call then fetches each organisation's inventory-costing period start, one query loads
 * the source bills' entries whose unwritten-off quantity is not zero, and two BOTP lookups link
 * both the revaluation rows and those source rows to purchase-in rows. A second pass checks each
 * revaluation bill's book date against the costing period and the source bill, and matches each
 * row through its purchase-in row back to a source row with the same quantity.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApBusAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		List<Long> revalBusIds = new ArrayList<>(2);
		List<Long> srcBusIds = new ArrayList<>(2);
		List<Long> revalBusEnIds = new ArrayList<>(2);
		Set<Long> revalOrgIds = new HashSet<>(2);
		DynamicObject[] apBusbills = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity)
				.collect(Collectors.toList()).toArray(new DynamicObject[this.dataEntities.length]);
		// BookDateHelper.setBookDate is applied to all bills here, before the second pass reads
		// bookdate from them.
		BookDateHelper.setBookDate(apBusbills, false);
		for (DynamicObject busBill : apBusbills) {
			boolean isReval = busBill.getBoolean("isrevaluation");
			boolean isAdjust = busBill.getBoolean("isadjust");
			// 1.收集重估单
			if (isReval && !isAdjust) {
				revalOrgIds.add(busBill.getLong("org.id"));
				revalBusIds.add(busBill.getLong("id"));
				srcBusIds.add(busBill.getLong("revaluasrcbusbillid"));
				DynamicObjectCollection entry = busBill.getDynamicObjectCollection("entry");
				for (DynamicObject row : entry) {
					revalBusEnIds.add(row.getLong("id"));
				}
			}
		}
		// The map stays empty when no revaluation bill was found; the service result is keyed by
		// organisation id, and the reads below take its first array element as the period start
		// date.
		Map<Long, Object[]> calAccountMap = new HashMap<>(1);
		// 2.获取财务组织核算成本当前期间的开始日期
		if (revalOrgIds.size() > 0) {
			calAccountMap = (Map<Long, Object[]>) DispatchServiceHelper.invokeBizService("fi",
					"cal", "CalCloseService", "getAcctPeriodStartDate", new Object[] {revalOrgIds});
		}
		// 3.查询被重估的源单据中未冲回数量不为0的明细
		DynamicObjectCollection srcBusBills = QueryServiceHelper.query("ap_busbill",
				"id,entry.id,bookdate,entry.e_unwoffqty,entry.seq",
				new QFilter[] {new QFilter("id", "in", srcBusIds),
						new QFilter("entry.e_unwoffqty", "!=", BigDecimal.ZERO)});
		// Source rows are already filtered to a non-zero unwritten-off quantity, so fully
		// written-off source rows never enter the maps below and cannot be matched later.
		List<Long> srcBusEnIds = srcBusBills.stream().map(v -> v.getLong("entry.id")).collect(Collectors.toList());
		// The query returns one row per entry, so a bill id can repeat; the merge keeps the last
		// value, which is the same header bookdate.
		Map<Long, Date> srcBusBookDates = srcBusBills.stream()
				.collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getDate("bookdate"), (value1, value2) -> {return value2;}));
		// The map is keyed by entry id with no merge function, relying on each entry id appearing
		// once in the query result.
		Map<Long, DynamicObject> srcBusEntryMap = srcBusBills.stream()
				.collect(Collectors.toMap(v -> v.getLong("entry.id"), v -> v));
		// 4.查询单据到采购入库单的关联关系
		Map<Long, Long> revalToPurMap = BOTPHelper.loadSourceRowIdsMap("ap_busbill", "entry", revalBusIds.toArray(new Long[0]),
				revalBusEnIds.toArray(new Long[0]), "im_purinbill");
		Map<Long, Long> srcBusToPurMap = BOTPHelper.loadSourceRowIdsMap("ap_busbill", "entry", srcBusIds.toArray(new Long[0]),
				srcBusEnIds.toArray(new Long[0]), "im_purinbill");
		// 反向关联
		Map<Long, Long> purToSrcBusMap = new HashMap<>(srcBusToPurMap.size());
		// Inverts source row → purchase-in row into purchase-in row → source row; if two source
		// rows point to the same purchase-in row, the later one in iteration order wins.
		for (Map.Entry<Long, Long> entrySet : srcBusToPurMap.entrySet()) {
			purToSrcBusMap.put(entrySet.getValue(), entrySet.getKey());
		}
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject busBill = dataEntity.getDataEntity();
			if (revalBusIds.contains(busBill.getLong("id"))) {
				// 重估单
				String revalBillNo = busBill.getString("billno");
				String srcBillNo = busBill.getString("revaluasrcbusbillno");
				Long revalSrcId = busBill.getLong("revaluasrcbusbillid");
				Date srcBookDate = srcBusBookDates.get(revalSrcId);
				Long orgId = busBill.getLong("org.id");
				// 5.成本核算账户当前期间的开始日期
				Object[] calAccountInfo = calAccountMap.get(orgId);
				// 5.1获取重估单的记账日期
				Date bookDate = busBill.getDate("bookdate");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// A missing organisation entry and a null start date produce the same message, and
				// both stop further checks on this bill.
				if (EmptyUtils.isEmpty(calAccountInfo)) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("单据编号%1$s：存货核算未结束初始化，请结束初始化后再审核。",
											"ApBusAuditValidator_0", "fi-ap-opplugin",
											new Object[0]),
									revalBillNo));
					continue;
				} else {
					Date calDate = (Date) calAccountInfo[0];
					if (EmptyUtils.isEmpty(calDate)) {
						this.addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("单据编号%1$s：存货核算未结束初始化，请结束初始化后再审核。",
												"ApBusAuditValidator_0", "fi-ap-opplugin",
												new Object[0]),
										revalBillNo));
						continue;
					} else {
						// 5.2记账日期应大于等于核算成本账簿当前期间的开始日期
						if (bookDate.before(calDate)) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString(
											"单据编号%1$s：记账日期应大于等于存货核算成本账簿当前期间的开始日期%2$s，请修改后再审核。",
											"ApBusAuditValidator_1", "fi-ap-opplugin",
											new Object[0]),
											revalBillNo,sdf.format(calDate)));
							continue;
						}
					}
				}
				// 6.记账日期应大于等于源暂估应付单的记账日期
				if (srcBookDate != null && bookDate.before(srcBookDate)) {
					this.addErrorMessage(dataEntity,
							String.format(ResManager.loadKDString(
									"单据编号%1$s：记账日期应大于等于源暂估应付单的记账日期%2$s，请修改后再审核。",
									"ApBusAuditValidator_2", "fi-ap-opplugin",
									new Object[0]),
									revalBillNo,sdf.format(srcBookDate)));
					continue;
				}
				DynamicObjectCollection entry = busBill.getDynamicObjectCollection("entry");
				// 7.单据到暂估的行可以对应
				for (DynamicObject row : entry) {
					Long entryId = row.getLong("id");
					// 获取入库单明细
					Long purENtryId = revalToPurMap.get(entryId);
					if (purENtryId == null) {
						this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString(
										"单据编号%1$s与暂估单%2$s未冲回的明细行不完全一致，请删除后重新重估。",
										"ApBusAuditValidator_3", "fi-ap-opplugin",
										new Object[0]),
										revalBillNo, srcBillNo));
						continue;
					}
					Long srcBusEntryId = purToSrcBusMap.get(purENtryId);
					if (srcBusEntryId == null) {
						this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString(
										"单据编号%1$s与暂估单%2$s未冲回的明细行不完全一致，请删除后重新重估。",
										"ApBusAuditValidator_3", "fi-ap-opplugin",
										new Object[0]),
										revalBillNo, srcBillNo));
						continue;
					}
					DynamicObject srcEntry = srcBusEntryMap.get(srcBusEntryId);
					BigDecimal revalQty = row.getBigDecimal("e_quantity");
					int revalSeq = row.getInt("seq");
					BigDecimal srcQty = srcEntry.getBigDecimal("entry.e_unwoffqty");
					int srcSeq = srcEntry.getInt("entry.seq");
					// compareTo ignores scale, so 10 and 10.00 match; a revaluation quantity of 8
					// against an unwritten-off quantity of 10 reports both row seq numbers.
					if(revalQty.compareTo(srcQty) != 0) {
						this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString(
										"单据编号%1$s：第%2$s行数量不等于暂估应付单%3$s第%4$s行的未冲回数量，请删除后重新重估。",
										"ApBusAuditValidator_4", "fi-ap-opplugin",
										new Object[0]),
										revalBillNo,revalSeq, srcBillNo,srcSeq));
					}
				}
			}
		}
	}
}
