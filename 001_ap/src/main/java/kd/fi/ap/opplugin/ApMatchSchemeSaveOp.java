/*
 * Checks and normalizes match schemes when they are saved or submitted. For each scheme it rejects
 * the batch if two entry rows use the same match field, then marks the scheme audited and enabled.
 * When the scheme is flagged as default, it clears the default flag on the other stored schemes of
 * the same creating org. A map shared across the loop handles several default schemes of one org
 * in the same batch, where the last one keeps the flag.
 */
package kd.fi.ap.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 匹配方案保存|提交
 *
 */
public class ApMatchSchemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Keyed by creating org id; holds the latest default scheme seen so far in this batch.
        Map<Long, DynamicObject> batchDefaults = new HashMap<>();
        for (DynamicObject dataEntity : e.getDataEntities()) {
        DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection("entry");
        //获取匹配字段枚举
        DynamicObjectType entryListDynamicObjectType = entryList.getDynamicObjectType();
        DataEntityPropertyCollection properties = entryListDynamicObjectType.getProperties();
        ComboProp comboMatchFieldProp = (ComboProp) properties.get("matchfield");

        // 判断是否存在相同的字段
        Set<String> isRepeat = new HashSet<>(6);
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = (DynamicObject) entryList.get(i);
            String matchfield = entry.getString("matchfield");
            //获取字段枚举对应的中文注解
            String itemByName = comboMatchFieldProp.getItemByName(matchfield);
            // For example, rows with fields A, B, A fail on the third row, and the message names
            // A's display text.
            if (isRepeat.contains(matchfield)) {
                throw new KDBizException(String.format(ResManager.loadKDString("匹配字段%s存在重复，请检查。", "ApMatchSchemeSaveOp_0", "fi-ap-opplugin", new Object[0]), itemByName));
            } else {
                isRepeat.add(matchfield);
            }
        }

        //状态设置为已审核 是否启用设置为启用
        dataEntity.set("status", "C");
        dataEntity.set("enable", 1);

        //同一创建组织下，不能有2个是否默认收票匹配方案都为是
        Map<Object, DynamicObject> matchschemeMap =
                BusinessDataServiceHelper.loadFromCache("ap_matchscheme",
                        new QFilter[] {new QFilter("createorg", "=", dataEntity.getLong("createorg.id")),
                                new QFilter("isdefault", "=", Boolean.TRUE),
                                new QFilter("number", "!=", dataEntity.get("number"))});
        Boolean isdefault = dataEntity.getBoolean("isdefault");
        if (isdefault) {
            // A second default scheme for the same org in the batch takes the flag from the
            // earlier one.
            DynamicObject earlier = batchDefaults.put(dataEntity.getLong("createorg.id"), dataEntity);
            if (earlier != null) {
                earlier.set("isdefault", Boolean.FALSE);
            }
            for (Map.Entry<Object, DynamicObject> entry : matchschemeMap.entrySet()) {
                DynamicObject scheme = entry.getValue();
                scheme.set("isdefault", Boolean.FALSE);
            }
            //将其他默认匹配方案的isdefault更新为false
            SaveServiceHelper.update(matchschemeMap.values().toArray(new DynamicObject[0]));
        }
        }
    }
}
