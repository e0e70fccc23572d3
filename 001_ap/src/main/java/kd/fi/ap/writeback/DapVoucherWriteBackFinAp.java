/*
 * Runs the shared write-back in a new transaction of its own. It then regroups the bill-to-voucher
 * map so that each voucher id points to the set of bill ids it covers, and keeps a second map from
 * voucher id to voucher number. Both maps go to the payable write-back service along with the
 * operation. Finally, a bill-to-voucher-id map is passed to the voucher generation extension hook,
 * together with the operation value and entity number.
 */
package kd.fi.ap.writeback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.fi.ap.mservice.DapVoucherWriteBackFinApService;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * @desc 财务应付单生成凭证回写
 */
public class DapVoucherWriteBackFinAp extends AbstractDapVoucherWriteBack {

    @Override
    public void writeBack(VoucherOperation voucherOperation, String entityNumber, Map<Long, Voucher> billToVch) {

        // The inherited write-back runs inside a transaction opened by TX.requiresNew, which is
        // closed when the try block ends, apart from any transaction the caller holds.
        try (TXHandle h = TX.requiresNew()) {
            super.writeBack(voucherOperation, entityNumber, billToVch);
        }

        Voucher vch;
        long billId;
        // 重新按照凭证分组
        Set<Map.Entry<Long, Voucher>> entrySet = billToVch.entrySet();
        Iterator<Map.Entry<Long, Voucher>> iterator = entrySet.iterator();
        Map<Long, Set<Long>> vchIdToBillIdsMap = new HashMap();
        Map<Long, String> vchIdToVchNoMap = new HashMap();
        while (iterator.hasNext()) {
            Map.Entry<Long, Voucher> entry = iterator.next();
            vch = entry.getValue();
            billId = entry.getKey();

            // For example, bills 1 and 2 on voucher 10 give {10: {1, 2}}. The voucher number is
            // stored only the first time a voucher id is seen.
            if (vchIdToBillIdsMap.containsKey(vch.getId())) {
                vchIdToBillIdsMap.get(vch.getId()).add(billId);
            } else {
                Set<Long> billIdSet = new HashSet<>();
                billIdSet.add(billId);
                vchIdToBillIdsMap.put(vch.getId(), billIdSet);
                vchIdToVchNoMap.put(vch.getId(), vch.getVoucherNo());
            }
        }

        // 按凭证回写财务应付单
        DapVoucherWriteBackFinApService service = new DapVoucherWriteBackFinApService();
        service.writeBackFinAp(vchIdToBillIdsMap, vchIdToVchNoMap, voucherOperation);

        // 凭证生成扩展
        Map<Long, Long> billPkMap = new HashMap(8);
        (billToVch).forEach((key, value) -> {
            billPkMap.put(key, value.getId());
        });
        BizExtendHelper.afterGenerateVoucherApExt(voucherOperation.getValue(), entityNumber, billPkMap);
    }
}
