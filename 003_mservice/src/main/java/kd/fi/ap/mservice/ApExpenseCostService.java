/*
 * For payable bills of fee types created from im_saloutbill or im_purinbill, traces their lineage
 * through BOTP and records source bill ids and source entry ids as JSON for each entry.
 * ExpenseIdsByBotp chooses a filter by the first bill's entity type. The filter keeps only bills
 * with a matching bill type and source type. setExpenseIdsBySrcBotp then queries the links, groups
 * them by target entry, and writes the JSON to each entry's e_expensebillids_tag field. It also
 * puts the same JSON into the returned map, keyed by entry id.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 生成费用单关联应付费用页签的记录
 *
 */
public class ApExpenseCostService {

    public ApExpenseCostService() {}

    /**
     * 设置应付单或应付业务单上关联费用的值
     *
	 * @param apBills 应付或应付业务单
     */
	public Map<Long, String> ExpenseIdsByBotp(DynamicObject[] apBills) {

        // Null or empty input yields null rather than an empty map, and so does any entity type
        // other than the two handled.
        if (apBills == null || apBills.length <= 0)
            return null;

        // Routing uses element zero only, so every bill in the array is treated as that entity
        // type.
        String entityName = apBills[0].getDataEntityType().getName();
        if ("ap_finapbill".equals(entityName)) {
			return setExpenseIdsByAp(apBills);
        } else if ("ap_busbill".equals(entityName)) {
			return setExpenseIdsByBus(apBills);
        }

        return null;
	}

    private Map<Long, String> setExpenseIdsByAp(DynamicObject[] dataEntities) {

        Set<DynamicObject> expenseBills = new HashSet<>(8);
        for (DynamicObject apBill : dataEntities) {
            String billTypeNum = apBill.getString("billtypeid.number");
            String srcBillType = apBill.getString("sourcebilltype");
            // A bill is kept only when its source bill type is im_saloutbill or im_purinbill and
            // its bill type number is one of the two fee types listed; the bus variant below
            // applies the same rule with its own field and type numbers.
            if (("im_saloutbill".equals(srcBillType) || "im_purinbill".equals(srcBillType)) &&
                    ("ApFin_purfee_BT_S".equals(billTypeNum) || "ApFin_salefee_BT_S".equals(billTypeNum))) {
                expenseBills.add(apBill);
            }
        }
		Map<Long, String> expenseFiledMap = new HashMap<>(16);
        // When no bill matches, the empty map is returned, not null.
        if (expenseBills.size() > 0) {
			expenseFiledMap = setExpenseIdsBySrcBotp(expenseBills.toArray(new DynamicObject[0]),
					expenseFiledMap);
        }
		return expenseFiledMap;
    }

    private Map<Long, String> setExpenseIdsByBus(DynamicObject[] dataEntities) {

        Set<DynamicObject> expenseBills = new HashSet<>(8);
        for (DynamicObject apBill : dataEntities) {
            String billTypeNum = apBill.getString("billtype.number");
            String srcBillType = apBill.getString("sourcebilltype");
            if (("im_saloutbill".equals(srcBillType) || "im_purinbill".equals(srcBillType)) && ("ap_busbill_purfee_BT_S".equals(billTypeNum)
                || "ap_busbill_salefee_BT_S".equals(billTypeNum))) {
                expenseBills.add(apBill);
            }
        }
		Map<Long, String> expenseFiledMap = new HashMap<>(16);
        if (expenseBills.size() > 0) {
			expenseFiledMap = setExpenseIdsBySrcBotp(expenseBills.toArray(new DynamicObject[0]),
					expenseFiledMap);
        }
		return expenseFiledMap;
    }


	private Map<Long, String> setExpenseIdsBySrcBotp(DynamicObject[] entities,
													 Map<Long, String> expenseFiledMap) {
        String entityName = entities[0].getDataEntityType().getName();
        // 通过botp找到费用单的ID设置到应付单或应付业务单上
        String entryName, materialName;

		// ap_finapbill keeps its lines in detailentry with field material; any other entity, here
		// ap_busbill, uses entry and e_material.
		if ("ap_finapbill".equals(entityName)) {
			entryName = "detailentry";
			materialName = "material";
		} else {
			entryName = "entry";
			materialName = "e_material";
		}

        Set<Long> headIds = new HashSet<>(16);
		Map<Long, Map<String, Set<Long>>> srcEntryMap = new HashMap<>(16);
        for (DynamicObject bill : entities) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
				// Tagged entries are skipped, but one untagged entry is enough to add its bill to
				// the query. All linked entries of that bill are then rewritten, including those
				// already tagged.
				String expenseTag = entry.getString("e_expensebillids_tag");
				if (StringUtils.isNotEmpty(expenseTag)) {
					continue;
                }
                headIds.add(bill.getLong("id"));
            }
        }

        if (headIds.size() > 0) {
			// The rows give, per bill id, links from target entries to source rows; grouping is by
			// target entry id, so rows from every bill share one map.
			Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper
					.findDirtSourceBills(entityName, headIds.toArray(new Long[0]));
            for (Map.Entry<Long, List<BFRow>> entry : dirtSourceBills.entrySet()) {
				List<BFRow> bfRows = entry.getValue();
				for (BFRow bfRow : bfRows) {
					BFRowId SrcRowId = bfRow.getSId();
					BFRowId rowId = bfRow.getId();
					Long apEntryId = rowId.getEntryId();
					Map<String, Set<Long>> srcJsonMap = srcEntryMap.get(apEntryId);
					Long srcBillId = SrcRowId.getBillId();
					Long srcEntryId = SrcRowId.getEntryId();
					// The first link for an entry creates the id and entryid sets, and later links
					// add to them. For example, links from bill 10 entries 1 and 2 give id {10}
					// and entryid {1,2}.
					if (srcJsonMap == null) {
						srcJsonMap = new HashMap<>(8);
						Set<Long> srcIdSet = new HashSet<>(1);
						Set<Long> srcEntryIdSet = new HashSet<>(1);
						srcIdSet.add(srcBillId);
						srcEntryIdSet.add(srcEntryId);
						srcJsonMap.put("id", srcIdSet);
						srcJsonMap.put("entryid", srcEntryIdSet);
					} else {
						srcJsonMap.get("id").add(srcBillId);
						srcJsonMap.get("entryid").add(srcEntryId);
                    }
					srcEntryMap.put(apEntryId, srcJsonMap);
                }
            }
        }

        for (DynamicObject apBill : entities) {
			DynamicObjectCollection entrys = apBill.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
				Map<String, Set<Long>> entryMap = srcEntryMap.get(entry.getLong("id"));
				if (entryMap == null)
					continue;
				DynamicObject material = entry.getDynamicObject(materialName);
                // Without a material, only the source bill ids stay in the JSON.
                if (material == null) {
					entryMap.remove("entryid");
                }
				// Entries with no link were skipped above and keep their current tag.
				entry.set("e_expensebillids_tag", JSON.toJSONString(entryMap));
				expenseFiledMap.put(entry.getLong("id"), JSON.toJSONString(entryMap));
            }
        }
		return expenseFiledMap;
	}

}
