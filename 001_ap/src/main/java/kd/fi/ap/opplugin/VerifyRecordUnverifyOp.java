/*
 * Reverses verification records in payables. It adds a validator to the base class's checks. After
 * the operation transaction, it groups the records by relation key, then runs a purchase-side
 * check that can stop the whole operation. Only then does it pass each group to the verify service
 * registered for that key. The check asks the SCM purchase service whether stock-in bill entries
 * belonging to suppliers with supplier collaboration may be unverified, and it throws with the
 * blocked bill numbers if not.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.VerifyServiceFactory;
import kd.fi.ap.validator.VerifyRecordUnVerifyValidator;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.opplugin.VerifyRecordBaseUnVerifyOp;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.util.EmptyUtils;

 /**
 * 反核销
 *
 */
public class VerifyRecordUnverifyOp extends VerifyRecordBaseUnVerifyOp {

    /**
     * Keeps the base class's validators and adds the unverify validator after them.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        VerifyRecordUnVerifyValidator validator = new VerifyRecordUnVerifyValidator();
        e.addValidator(validator);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base class handles its part of the transaction end first, and then the full records
        // are loaded from the operation's entities.
        super.endOperationTransaction(e);
        DynamicObject[] entities = getAllData(e.getDataEntities());
        // Each key in this map serves two purposes: it selects the group to check, and it selects
        // the service used for unverify.
        Map<String, List<DynamicObject>> map = VerifyServiceHelper.classfyByRelation(entities);
        //调用SCM校验是否允许反核销
        purSelfUnverifyCheck(map);
        // The check runs before any group is unverified, so a rejection throws before any
        // service.unVerify call is made.
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            AbstractVerifyTemplate service = VerifyServiceFactory.getService(entry.getKey());
            service.unVerify(entry.getValue().toArray(new DynamicObject[] {}));
        }
    }

    private void purSelfUnverifyCheck(Map<String, List<DynamicObject>> map) {
        // A global SCM setting turns the check on. When it returns false, the method exits and no
        // record is checked.
        Boolean isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig", new Object[] {});
        if(!isCQConfig) {
        	return;
        }
    	// Only records in the purchase self-relation group are checked; every other group goes to
    	// unverify without any SCM call.
    	List<DynamicObject> purSelfList = map.get(VerifyRelationEnum.PURSELF.getValue());
    	//类型为自身关联时反核销前校验
    	if(EmptyUtils.isNotEmpty(purSelfList)) {
    		//获取供应商信息，只有启用供应商协同的供应商才对入库单进行校验
    		Set<Long> asstactIds = new HashSet<Long>(64);
    		// A set gathers the suppliers, so several records for the same supplier cause a single
    		// lookup.
    		purSelfList.forEach(entry ->{
    			asstactIds.add(entry.getLong("asstact.id"));
    		});
    		List<Long> ispremiumIds = new ArrayList<>(64);
    		DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,issuppcolla", new QFilter[] {new QFilter("id","in",asstactIds)});
    		// Only suppliers flagged with issuppcolla are kept, so records of other suppliers are
    		// never sent to SCM.
    		Arrays.stream(suppliers).filter(supplier -> supplier.getBoolean("issuppcolla")).forEach(supplier -> {
    			ispremiumIds.add(supplier.getLong("id"));
    		});
    		if(ispremiumIds.size() > 0) {
    			Map<Long,List<Long>> dataMap = new HashMap<Long,List<Long>>(64);
    			Map<Long,String> billidMappingBillno = new HashMap<Long,String>(64);//主键和单据编号映射
    			for(DynamicObject purself : purSelfList) {
    				long ispremiumId = purself.getLong("asstact.id");
    				// Only records whose supplier is in the collaborating list add their bill and
    				// entry ids to the request.
    				if(ispremiumIds.contains(ispremiumId)) {
    					buildParamAndMapping(dataMap,purself,billidMappingBillno);
    				}
    			}
    			//调用scm接口
    			Map<String,Object> paramMap = new HashMap<String,Object>(64);
    			// SCM receives a map of bill id to entry ids, together with the stock-in bill
    			// entity and its entry key.
    			paramMap.put("billIds", dataMap);
    			paramMap.put("entityName", "im_purinbill");
    			paramMap.put("entryKey", "billentry");
    			//开启一个新事务
    			try(TXHandle tx = TX.requiresNew("unVerifyinvokeScm")){
    				// The call runs in a new transaction of its own, separate from the one this
    				// operation ends.
    				Map<String,Object> resultMap = (Map<String,Object>) DispatchServiceHelper.invokeBizService("scm", "pur", "ICancelVerifyService", "CanCancelVerify", new Object[] { paramMap });
    				// An empty result counts as allowed. Only a non-empty result with succed false
    				// stops the operation.
    				if(resultMap.size() > 0) {
    					Boolean isSucced = (Boolean) resultMap.get("succed");
    					if (!isSucced) {
    						Map<Long,List<Long>> resultdataMap = (Map<Long,List<Long>>) resultMap.get("data");
    						Set<String> billnos = new HashSet<String>(2);
    						// The bill ids that SCM rejected are mapped back to bill numbers
    						// through the mapping built in buildParamAndMapping. The set removes
    						// duplicate numbers.
    						for(Long billid : resultdataMap.keySet()) {
    							billnos.add(billidMappingBillno.get(billid));
    						}
        					throw new KDBizException(ResManager.loadKDString("反核销失败，所选单据%s已由供应商协同对账，不允许反核销。", "VerifyRecordUnverifyOp_0", "fi-ap-opplugin", new Object[] {String.join(",", billnos)}));
    					}
    				}
    				
    			}
    			
    		}
    	}
		
	}

	/**
	 * Adds the record's own bill and entry pair, then one pair for each row of its entry
	 * collection, grouping entry ids under their bill id. Example: a record with (10,101) and rows
	 * (10,102) and (20,201) gives {10:[101,102], 20:[201]}. Repeated entry ids are kept.
	 */
	private void buildParamAndMapping(Map<Long, List<Long>> dataMap, DynamicObject purself,Map<Long,String> billidMappingBillno) {
		Long billid = purself.getLong("billid");
	    Long entryid = purself.getLong("billentryid");
	    String billno = purself.getString("billno");
	    // If the bill id already has a list, the entry id is appended to it; otherwise a new list
	    // is started. Either way the bill number mapping is set.
	    if(dataMap.get(billid) != null) {
	    	List<Long> entryids = dataMap.get(billid);
	    	entryids.add(entryid);
	    	dataMap.put(billid, entryids);
	    	billidMappingBillno.put(billid, billno);
	    }else {
	    	List<Long> entryids = new ArrayList<Long>(8);
	    	entryids.add(entryid);
	    	dataMap.put(billid, entryids);
	    	billidMappingBillno.put(billid, billno);
	    }
	    DynamicObjectCollection entry = purself.getDynamicObjectCollection("entry");
	    // Entry rows use the e_-prefixed fields but are grouped the same way as the header pair.
	    for(DynamicObject row : entry) {
	    	billid = row.getLong("e_billid");
	        entryid =  row.getLong("e_billentryid");
	        billno = row.getString("e_billno");
	        if(dataMap.get(billid) != null) {
	        	List<Long> entryids = dataMap.get(billid);
		    	entryids.add(entryid);
		    	dataMap.put(billid, entryids);
		    	billidMappingBillno.put(billid, billno);
		    }else {
		    	List<Long> entryids = new ArrayList<Long>(8);
		    	entryids.add(entryid);
		    	dataMap.put(billid, entryids);
		    	billidMappingBillno.put(billid, billno);
		    }
	    }
		
	}
}
