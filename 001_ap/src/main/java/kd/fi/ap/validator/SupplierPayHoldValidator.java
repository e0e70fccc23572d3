/*
 * Stops the audit or submit of AP finance bills and payment applications whose supplier is on
 * payment hold. validate picks a check by entity key. Each check gathers the supplier ids of the
 * batch, looks them up in one cached query limited to suppliers with the pay hold flag set, then
 * walks the bills again to report each one that uses a held supplier. Finance bills are checked on
 * their header counterparty, payment applications on each entry row's counterparty.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款冻结校验
 * 
 *
 */
public class SupplierPayHoldValidator extends AbstractValidator {

  @Override
  public void validate() {
    String entityKey = this.entityKey;
    // Entity keys other than these two are not checked.
    if ("ap_finapbill".equals(entityKey)) {
      this.check4FinApBill();
    } else if ("ap_payapply".equals(entityKey)) {
      this.check4PayApplyBill();
    }
  }

  private void check4FinApBill() {
    final ExtendedDataEntity[] datas = this.getDataEntities(); // 单据
    // Any operate key other than submit is named as audit in the message.
    String operateKey = ResManager.loadKDString("审核", "SupplierPayHoldValidator_1", "fi-ap-opplugin");
    if ("submit".equals(this.getOperateKey())) {
      operateKey = ResManager.loadKDString("提交", "SupplierPayHoldValidator_2", "fi-ap-opplugin");
    }
    // 获取所有的供应商ID
    List<Long> asstactList = new ArrayList<>(8);
    for (ExtendedDataEntity data : datas) {
      final DynamicObject bill = data.getDataEntity();
      // 付款供应商
      if ("bd_supplier".equals(bill.getString("asstacttype"))) {
        DynamicObject asstact = bill.getDynamicObject("asstact");
        if (ObjectUtils.isEmpty(asstact)) {
          continue;
        }
        Long id = asstact.getLong("id");
        asstactList.add(id);
      }
    }
    // 取所有的冻结供应商
    Map<Object, DynamicObject> asstactRes = BusinessDataServiceHelper.loadFromCache("bd_supplier",
        "id", new QFilter[] {new QFilter("id", "in", asstactList).and("payhold", "=", Boolean.TRUE)});
    // No held supplier in the batch means no bill can be reported, so the second pass is skipped.
    if (ObjectUtils.isEmpty(asstactRes)) {
      return;
    }
    for (ExtendedDataEntity data : datas) {
      final DynamicObject bill = data.getDataEntity();
      // 付款供应商
      if ("bd_supplier".equals(bill.getString("asstacttype"))) {
        // 收付款单位为空则跳过
        DynamicObject asstact = bill.getDynamicObject("asstact");
        if (ObjectUtils.isEmpty(asstact)) {
          continue;
        }
        // A finance bill gets at most one message, naming its bill number, its supplier and the
        // operation.
        if (asstactRes.containsKey(asstact.getLong("id"))) {
          String billno = bill.getString("billno");
          String asstactName = asstact.getString("name");
          String message = String.format(
              ResManager.loadKDString("单据编号%1$s：结算供应商“%2$s”已付款冻结，不允许%3$s。",
                  "SupplierPayHoldValidator_0", "fi-ap-opplugin"),
              billno, asstactName, operateKey);
          this.addMessage(data, message);
        }
      }
    }
  }

  private void check4PayApplyBill() {
    final ExtendedDataEntity[] datas = this.getDataEntities(); // 单据
    String operateKey = ResManager.loadKDString("审核", "SupplierPayHoldValidator_1", "fi-ap-opplugin");
    if ("submit".equals(this.getOperateKey())) {
      operateKey = ResManager.loadKDString("提交", "SupplierPayHoldValidator_2", "fi-ap-opplugin");
    }
    // 获取所有的供应商ID
    List<Long> asstactIdList = new ArrayList<>();
    for (ExtendedDataEntity data : datas) {
      final DynamicObject bill = data.getDataEntity();
      final DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
      // Every row is read, so the same supplier id may be added several times, which only repeats
      // a value in the in filter.
      for (DynamicObject entry : entries) {
        // 收款供应商
        if ("bd_supplier".equals(entry.getString("e_asstacttype"))) {
          DynamicObject asstact = entry.getDynamicObject("e_asstact");
          if (ObjectUtils.isEmpty(asstact)) {
            continue;
          }
          asstactIdList.add(asstact.getLong("id"));
        }
      }
    }
    // 取所有的冻结供应商
    Map<Object, DynamicObject> asstactRes = BusinessDataServiceHelper.loadFromCache("bd_supplier",
        "id",
        new QFilter[] {new QFilter("id", "in", asstactIdList).and("payhold", "=", Boolean.TRUE)});
    // 提示付款冻结供应商信息
    if (ObjectUtils.isEmpty(asstactRes)) {
      return;
    }
    for (ExtendedDataEntity data : datas) {
      // Messages for all held rows of one bill are joined into one text, so a bill gets at most
      // one message however many rows fail.
      StringBuilder totalMsg = new StringBuilder();
      final DynamicObject bill = data.getDataEntity();
      final DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
      boolean isPayHold = false;
      for (int i = 0; i < entries.size(); i++) {
        DynamicObject entry = entries.get(i);
        // 收款供应商
        if ("bd_supplier".equals(entry.getString("e_asstacttype"))) {
          DynamicObject asstact = entry.getDynamicObject("e_asstact");
          if (ObjectUtils.isEmpty(asstact)) {
            continue;
          }
          if (asstactRes.containsKey(asstact.getLong("id"))) {
            String asstactName = asstact.getString("name");
            String errorMessageTemplate = ResManager.loadKDString(
                "分录第%1$d行，收款供应商“%2$s”已付款冻结，不允许%3$s。",
                "SupplierPayHoldValidator_3", "fi-ap-opplugin");
            // The row number is the 1-based index in the entry collection; the third row is
            // reported as row 3.
            totalMsg.append(String.format(errorMessageTemplate, i + 1, asstactName, operateKey));
            isPayHold = true;
          }
        }
        if (i < entries.size() - 2) {
          totalMsg.append('\n').append(data.getBillNo()).append("： ");
        }
      }
      // Only bills with at least one held row get a message.
      if (isPayHold) {
        this.addMessage(data, totalMsg.toString());
      }
    }
  }
}
