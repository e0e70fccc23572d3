/*
 * Passes payment amounts on to the material handling of payable bills when a payment is saved or
 * deleted. Payment entries are grouped by source apply bill, and each apply bill is loaded. The
 * payable amounts of entries that match one of its rows are added on save or subtracted on delete.
 * When that apply bill's source is a payable bill, the total goes to the material helper for its
 * source bill id.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.helper.DisposeMaterialHelper;

public class ApplyPayService
{
	public void save(DynamicObject paymentInfo) {
		doexcet(paymentInfo,true);
	}

	public void delete(DynamicObject paymentInfo) {
		doexcet(paymentInfo,false);
	}

	@SuppressWarnings("unchecked")
	public void doexcet(DynamicObject paymentInfo,boolean ispay) {
		DynamicObjectCollection payEntryColl=(DynamicObjectCollection)paymentInfo.getDynamicObjectCollection("entry");
		Map<Long,List<Map<Long,Long>>> map=new HashMap<>();
		for(int i=0;i<payEntryColl.size();i++) {
			Map<Long,BigDecimal> entrymap=new HashMap<>();
			DynamicObject payEntry=payEntryColl.get(i);
			long billId=payEntry.getLong("e_sourcebillid");
			long entryId=payEntry.getLong("e_sourcebillentryid");
			BigDecimal amount=payEntry.getBigDecimal("e_payableamt");
			entrymap.put(entryId, amount);
			Object target;
			if((target=map.get(billId))!=null) {
				((List)target).add(entrymap);
			}else{
				List entry=new ArrayList<>();
				entry.add(entrymap);
				map.put(billId, entry);
			}
		}
		Iterator<Map.Entry<Long, List<Map<Long, Long>>>> iterator=map.entrySet().iterator();
		while(iterator.hasNext()) {
			BigDecimal payAmount=BigDecimal.ZERO;
			Map.Entry<Long, List<Map<Long, Long>>> entry=iterator.next();
			// Loads one apply bill per group, so there is one query for each distinct source bill.
			DynamicObject applypay=BusinessDataServiceHelper.loadSingle(entry.getKey(),"ap_payapply");
			DynamicObjectCollection applyEntryCol=applypay.getDynamicObjectCollection("entry");
			List entryvalueList =entry.getValue();
			for(int i=0;i<entryvalueList.size();i++) {
				Map entryvaluemap =(Map)entryvalueList.get(i);
				for(int a=0;a<applyEntryCol.size();a++) {
					DynamicObject entryInfo=applyEntryCol.get(a);
					Set keyset =entryvaluemap.keySet();
					List list =new ArrayList(keyset);
					// An entry id that matches no row adds nothing; rows paying 50 and 30 give 80
					// on save and -80 on delete.
					if(entryInfo.getPkValue().equals(list.get(0))) {
						if(ispay) {
							payAmount=payAmount.add((BigDecimal)entryvaluemap.get(list.get(0)));
						}else {
							payAmount=payAmount.subtract((BigDecimal)entryvaluemap.get(list.get(0)));
						}
						break;
					}
				}
			}
			// Only a payable-bill source reaches the material helper; for any other source type
			// the total is not passed on.
			if(applypay.getString("sourcebilltype").equals("ap_finapbill")) {
				DisposeMaterialHelper.disposeMaterial(applypay.get("sourcebillid"), payAmount, "ap_finapbill");
			}
		}
	}
}
