/*
 * Checks a settlement execution scheme before save: it must have at least one rule row and at
 * least one applicable-org row with an org set, and no org may appear twice. Rows whose org is
 * empty are removed from the bill in place before the org checks, so the entity no longer holds
 * them afterwards.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 结算执行方案保存校验
 *
 */
public class SettleSchemeSaveValidator extends AbstractValidator {

  @Override
  public void validate() {
    final ExtendedDataEntity[] datas = this.getDataEntities();
    // The list is reused across bills and cleared at the start of each one, so duplicates are only
    // detected within a single bill.
    final List<Object> orgPkList = new ArrayList<>(datas.length);
    for (ExtendedDataEntity data : datas) {
      orgPkList.clear();
      final DynamicObject info = data.getDataEntity();
      // 结算执行规则分录
      final DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");
      // An empty rule entry adds an error but does not stop the org checks for the same bill.
      if (ruleEntry == null || ruleEntry.size() == 0) {
        this.addErrorMessage(data,
            ResManager.loadKDString("结算执行规则分录无有效数据。", "SettleSchemeSaveValidator_0", "fi-ap-opplugin"));
      }
      // 适用组织
      final DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");
      if (orgEntry != null && orgEntry.size() > 0) {
        // Iterating from the end lets rows be removed without shifting the indices still to be
        // visited.
        for (int i = orgEntry.size() - 1; i >= 0; i--) {
          DynamicObject entry = orgEntry.get(i);
          if (entry.getDynamicObject("org") == null) {
            orgEntry.remove(i);
          }
        }
      }
      if (orgEntry == null || orgEntry.size() == 0) {
        this.addErrorMessage(data,
            ResManager.loadKDString("“适用组织”分录无有效数据。", "SettleSchemeSaveValidator_1", "fi-ap-opplugin"));
        // With no org rows left there is nothing to check for duplicates.
        continue;
      }
      int size = orgEntry.size();
      for (int i = 0; i < size; i++) {
        final DynamicObject entry = orgEntry.get(i);
        final DynamicObject org = entry.getDynamicObject("org");
        // The first repeated org primary key adds a single error and ends the scan; orgs A, B, A,
        // B give one message, not two.
        if (orgPkList.contains(org.getPkValue())) {
          this.addErrorMessage(data,
              ResManager.loadKDString("“适用组织”分录有重复数据，请检查。", "SettleSchemeSaveValidator_2", "fi-ap-opplugin"));
          break;
        } else {
          orgPkList.add(org.getPkValue());
        }
      }
    }
  }
}
