/*
 * Refuses to save a payment request change bill when a payment request it derives from already has
 * another change bill whose status is not "C". The change bills' entry rows name source request
 * entries, which lead to the request bills. BOTP then gives every change bill targeting each
 * request, and one query fetches all their statuses. Two maps, request id -> change ids and change
 * id -> request ids, let each bill in the batch be checked through its own links. A bill without
 * links is checked against every change bill found.
 */
package kd.fi.ap.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

//付款申请变更单保存校验：关联的申请单存在其他在途变更单时不允许保存
public class ApplayChangeSaveValidator extends AbstractValidator {
    @Override
    public void validate(){
        ExtendedDataEntity[] datas = getDataEntities();
        Set<Long> changeEntryIds = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity data : datas){
            DynamicObject changBill = data.getDataEntity();
            DynamicObjectCollection entrys = changBill.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entrys )  {
                String srcEntryIdStr = entry.getString("e_srcentryids");
                // e_srcentryids holds comma-separated entry ids. Each piece goes to
                // Long.parseLong, which throws NumberFormatException on an empty or non-numeric
                // piece.
                String[] srcEntryIdsArry = srcEntryIdStr.split(",");
                for(String entryId : srcEntryIdsArry){
                    changeEntryIds.add(Long.parseLong(entryId));
                }
            }
        }
        // 查询申请单信息
        DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply", "id,enty.id", new QFilter[]{new QFilter("entry.id", "in", changeEntryIds)});
        // Deduplicates the request ids so each is passed to BOTP once.
        Set<Long> applyIds = Arrays.stream(applyBills).map(applyBill -> applyBill.getLong("id")).collect(Collectors.toSet());
        // 申请单->变更单找出以下信息：申请单id->变更单单据id集合
        Map<Long, Set<Long>> applyChangeMap = BOTPHelper.findDirtTargetBillIds("ap_payapply",
                applyIds.toArray(new Long[0]), "ap_payapplychange", "ap_payapplychange");
        // 申请单->变更单找出以下信息：变更单单据id->申请单id集合
        Map<Long, Set<Long>> applyChangKeyMap = new HashMap<>(8);
        // Inverts applyChangeMap into change bill id -> request ids, so a change bill already
        // linked in BOTP can find its own requests. For example, {1:[7,8]} gives {7:[1], 8:[1]}.
        for (Map.Entry<Long, Set<Long>> applyTarMap : applyChangeMap.entrySet()) {
            Set<Long> changeSet = applyTarMap.getValue();
            Iterator it = changeSet.iterator();
            while (it.hasNext()){
                Long linkchangeId = (Long) it.next();
                Set<Long> changeBillSet = applyChangKeyMap.get(linkchangeId);
                if(changeBillSet != null){
                    changeBillSet.add(applyTarMap.getKey());
                    applyChangKeyMap.put(linkchangeId,changeBillSet);
                }else{
                    changeBillSet = new HashSet<>(1);
                    changeBillSet.add(applyTarMap.getKey());
                    applyChangKeyMap.put(linkchangeId,changeBillSet);
                }
            }
        }
        // Union of every change bill that targets any of the requests, so all statuses come from
        // one query.
        Set<Long> changeTarBillIds = new HashSet<>(10);
        for(Map.Entry<Long, Set<Long>> changeBill : applyChangeMap.entrySet()){
            changeTarBillIds.addAll(changeBill.getValue());
        }
        // 查询付款申请变更单信息
        DynamicObjectCollection applyChangeBills = QueryServiceHelper.query("ap_payapplychange", "id,billstatus", new QFilter[]{new QFilter("id", "in", changeTarBillIds)});
        // 变更单状态的map<变更单据id,变更单状态>
        Map<Long, String> applyStuMap = applyChangeBills.stream()
                .collect(Collectors.toMap(applyChange -> applyChange.getLong("id"), applyChange -> applyChange.getString("billstatus")));
        // 循环需要变更的单据
        for(ExtendedDataEntity data : datas){
            DynamicObject changBill = data.getDataEntity();
            boolean isChange = false;
            Long changeId = changBill.getLong("id");
            // 当前变更单关联的申请单id集合
            Set<Long> apllyBillSet = applyChangKeyMap.get(changeId);
            // No BOTP link records this change bill, so every change bill of every request found
            // is checked and none is excluded.
            if(apllyBillSet == null){
                // 对现在所有单据进行轮循
                for (Map.Entry<Long, Set<Long>> applyTarMap : applyChangeMap.entrySet()) {
                    if(isChange){
                        // 已存在状态不为C的变更单,直接跳出循环
                        break;
                    }
                    Set<Long> tarChangset = applyTarMap.getValue();
                    Iterator it = tarChangset.iterator();
                    while (it.hasNext()){
                        Long tarChangeId = (Long)it.next();
                        // A change bill missing from the status map yields null, which is not "C",
                        // so it also counts as in progress.
                        String status  = applyStuMap.get(tarChangeId);
                        if(!"C".equals(status)){
                            // 有变更单状态不为C
                            isChange = true;
                            break;
                        }
                    }
                }
            }else{
                Iterator it = apllyBillSet.iterator();
                while (it.hasNext() && !isChange){
                    Long applyId = (Long)it.next();
                    Set<Long> changeSet = applyChangeMap.get(applyId);
                    // 除去当前的变更单
                    changeSet.remove(changeId);
                    Iterator changeIt = changeSet.iterator();
                    while (changeIt.hasNext()){
                        Long tarChangeId = (Long)changeIt.next();
                        String status  = applyStuMap.get(tarChangeId);
                        if(!"C".equals(status)){
                            isChange = true;
                            break;
                        }
                    }
                }
            }
            // A single in-progress change bill on any linked request is enough to reject this
            // bill.
            if(isChange){
                // 当前变更单所关联的申请单存在在途的变更单不允许变更。
                addErrorMessage(data, String.format(
                        ResManager.loadKDString("当前变更单所关联的申请单存在在途的变更单不允许变更。", "ApplayChangeSaveValidator_0", "fi-ap-opplugin")));
            }
        }
    }

}
