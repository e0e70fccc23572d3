/*
 * Checks that each bill's link back to its source AP or AR finance bill points at a source row
 * that fits the settlement model set for the bill's settlement org. validate first gathers the
 * source bill ids of the whole batch, split by source type. buildSrcBillMap then loads those
 * source bills once, with only their entry and plan row ids, into one map keyed by id. The private
 * validate overload checks each bill against that shared map, reads the org's settlement
 * parameter, and adds an error when the linked source row is not in the collection that parameter
 * selects.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class SettleModelValidator extends AbstractExecControlValidator {
  @Override
  public void validate() {
    // 源单据Id集合
    Set<Long> sourceApIdSet = new HashSet<>(64);
    Set<Long> sourceArIdSet = new HashSet<>(64);
    // 组装源应付单和源应收单Id集合
    buildSrcIdSet(sourceApIdSet, sourceArIdSet);
    // 组装源单
    Map<Long, DynamicObject> srcBillMap = buildSrcBillMap(sourceApIdSet, sourceArIdSet);
    // When no source bill was found, the per-bill check would skip every bill anyway, because its
    // guard returns on a missing source bill, so the loop is avoided.
    if (srcBillMap.size() > 0) {
      // 循环校验
      for (ExtendedDataEntity dataEntity : this.dataEntities) {
        DynamicObject bill = dataEntity.getDataEntity();
        this.validate(bill, srcBillMap, dataEntity);
      }
    }
  }

  // 组装源应付单和源应收单Id集合
  private void buildSrcIdSet(Set<Long> sourceApIdSet, Set<Long> sourceArIdSet) {
    // A bill whose source type is neither the AP nor the AR finance bill goes into neither set, so
    // its source is never loaded and the bill is later skipped.
    for (ExtendedDataEntity dataEntity : this.dataEntities) {
      DynamicObject bill = dataEntity.getDataEntity();
      final String sourceBillType = bill.getString("sourcebilltype");
      final Long sourceBillId = bill.getLong("sourcebillid");
      if ("ap_finapbill".equals(sourceBillType)) {
        sourceApIdSet.add(sourceBillId);
      } else if ("ar_finarbill".equals(sourceBillType)) {
        sourceArIdSet.add(sourceBillId);
      }
    }
  }

  // 组装源单
  private Map<Long, DynamicObject> buildSrcBillMap(Set<Long> sourceApIdSet, Set<Long> sourceArIdSet) {
    Map<Long, DynamicObject> srcBillMap = new HashMap<>(64);
    if (sourceApIdSet.size() > 0) {
      // Only row ids are loaded, since the check below compares row ids alone.
      DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill",
          "detailentry.id,planentity.id",
          new QFilter[] {new QFilter("id", "in", sourceApIdSet.toArray())});
      for (DynamicObject bill : bills) {
        srcBillMap.put(bill.getLong("id"), bill);
      }
    }
    if (sourceArIdSet.size() > 0) {
      // AR finance bills keep their detail rows under entry rather than detailentry, which is why
      // the selected fields differ from the AP load.
      DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill",
          "entry.id,planentity.id",
          new QFilter[] {new QFilter("id", "in", sourceArIdSet.toArray())});
      for (DynamicObject bill : bills) {
        srcBillMap.put(bill.getLong("id"), bill);
      }
    }
    return srcBillMap;
  }

  // 校验
  private void validate(DynamicObject bill, Map<Long, DynamicObject> srcBillMap,
      ExtendedDataEntity dataEntity) {
    final String sourceBillType = bill.getString("sourcebilltype");
    final Long sourceBillId = bill.getLong("sourcebillid");
    final DynamicObject settleOrg = bill.getDynamicObject("settleorg");
    // A null here means the source bill was not among those loaded, which the guard below treats
    // as nothing to check.
    final DynamicObject sourceBill = srcBillMap.get(sourceBillId);
    // 非空
    if (!StringUtils.isNotEmpty(sourceBillType) || !(sourceBillId != 0) || !EmptyUtils.isNotEmpty(sourceBill)
        || !EmptyUtils.isNotEmpty(settleOrg)) {
      return;
    }
    // Any source type other than the AP finance bill selects the AR settlement parameter and the
    // AR entry name.
    final boolean isAp = "ap_finapbill".equals(sourceBillType);
    final Long orgPk = settleOrg.getLong("id");
    // 获取结算模型参数
    final int settleParam = isAp ? ArApHelper.getApSettleParam(orgPk)
        : ArApHelper.getArSettleParam(orgPk);
    DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
    Long entryId = 0L;
    // 取关联的源单分录id
    for (DynamicObject row : entry) {
      DynamicObjectCollection entryLk = row.getDynamicObjectCollection("entry_lk");
      if (!EmptyUtils.isNotEmpty(entryLk)) {
        continue;
      }
      Long entryLkSrcId = entryLk.get(0).getLong("entry_lk_sbillid");
      if (sourceBillId.equals(entryLkSrcId)) {
        entryId = ((DynamicObject) entryLk.get(0)).getLong("entry_lk_sid");
        break;
      }
    }
    // A zero entry id means no row linked to the source bill, and the bill passes without an
    // error.
    if (entryId != 0) {
      // 按明细分录
      if (1 == settleParam) {
        String entryName = isAp ? "detailentry" : "entry";
        DynamicObjectCollection sourceEntry = sourceBill
            .getDynamicObjectCollection(entryName);
        // 源单分录中存在则通过
        for (DynamicObject row : sourceEntry) {
          if (entryId.equals(row.getLong("id"))) {
            return;
          }
        }
      } else if (2 == settleParam) { // 按计划分录
        DynamicObjectCollection sourceEntry = sourceBill
            .getDynamicObjectCollection("planentity");
        // 源单计划分录中存在则通过
        for (DynamicObject row : sourceEntry) {
          if (entryId.equals(row.getLong("id"))) {
            return;
          }
        }
      }
      // 提供错误信息
      this.addErrorMessage(dataEntity,
          ResManager.loadKDString("转换关系中“关联实体”的匹配值不满足结算模型要求，请联系管理员修改“转换规则配置”。", "SettleModelValidator_0", "fi-ap-opplugin"));
    }
  }

  /**
   * Lists the bill fields the checks above read, including the entry link subfields used to find
   * the source row.
   */
  public Set<String> preparePropertys() {
    Set<String> set = new HashSet<>(8);
    set.add("id");
    set.add("sourcebilltype");
    set.add("sourcebillid");
    set.add("settleorg");
    set.add("entry_lk_sbillid");
    set.add("entry_lk_sid");
    set.add("entry_lk");
    return set;
  }

}
