package kd.fi.ap.business.invoice.collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * 财务应付单发票采集服务（FINAPCOLLECT）：应付单提交、指定保存时，将票源中采集的发票从发票云下载生成收票单并关联；
 * 提交时审核采集的收票单，并按票源自动开票
 */
public class FinApCollectInvServiceImpl extends AbstractCollectInvoiceService {

    @Override
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        Set<String> hasInDbSerialNos = new HashSet<>(8);
        Set<String> serialNos = new HashSet<>(8);
        for (DynamicObject finApBill : entities) {
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                if (!ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
                    serialNos.add(invRow.getString("i_serialno"));
                }
            }
        }
        // One query covers the serial numbers of all bills in the batch.
        for (DynamicObject invoice : QueryServiceHelper.query("ap_invoice", "serialno", new QFilter[]{new QFilter("serialno", "in", serialNos)})) {
            hasInDbSerialNos.add(invoice.getString("serialno"));
        }
        List<DynamicObject> savedInvoices = new ArrayList<>(8);
        for (DynamicObject finApBill : entities) {
            // 采集的、尚未生成收票单的流水号 -> 分录上的发票id
            Map<String, Long> serialNoToIdMap = new HashMap<>(8);
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                String serialNo = invRow.getString("i_serialno");
                if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))
                        && !ObjectUtils.isEmpty(serialNo) && !hasInDbSerialNos.contains(serialNo)) {
                    // If two rows of one bill share a serial number, the later row's invid is
                    // kept.
                    serialNoToIdMap.put(serialNo, invRow.getLong("invid"));
                }
            }
            if (serialNoToIdMap.isEmpty()) {
                continue;
            }
            Map<Long, String> orgForSerialMap = new HashMap<>(2);
            // One org per call, with its serial numbers joined by commas, for example "SN1,SN2".
            orgForSerialMap.put(finApBill.getLong("org.id"), String.join(",", serialNoToIdMap.keySet()));
            List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
            if (invoiceVOS.isEmpty()) {
                continue;
            }
            String asstactType = finApBill.getString("asstacttype");
            InvoiceResolveParam resolveParam = new InvoiceResolveParam();
            // When no app id is given, it defaults to "ap".
            resolveParam.setAppId(collectParam.getAppId() == null ? "ap" : collectParam.getAppId())
                    .setOrgId(finApBill.getLong("org.id"))
                    .setBizType("bd_supplier".equals(asstactType) ? "PUR" : "FEE")
                    .setSerialNoMap(serialNoToIdMap)
                    .setAsstactType(asstactType)
                    .setAsstactId(finApBill.getLong("asstact.id"))
                    .setSrcCollect(true)
                    .setNeedSave(true)
                    .setInvoiceOrigin("ap_finapbill");
            Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
            savedInvoices.addAll(resolveService.genInvoice(resolveParam, invoiceVOS));
            // A later bill in the same batch with these serial numbers skips them, so no invoice
            // is generated twice. Collectors.toMap below throws IllegalStateException on a
            // duplicate key.
            hasInDbSerialNos.addAll(serialNoToIdMap.keySet());
        }
        return savedInvoices.stream().collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
    }

    /**
     * 采集分录关联生成的收票单
     */
    @Override
    protected void writeBackBills(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        for (DynamicObject finApBill : entities) {
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                DynamicObject invoice = invoiceMap.get(invRow.getString("i_serialno"));
                // Rows whose serial number was already stored find no entry here and keep their
                // invid.
                if (invoice != null && InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                    invRow.set("invid", invoice.getLong("id"));
                    invRow.set("i_billno", invoice.getString("billno"));
                }
            }
        }
        // Every bill is saved, including bills with no row changed.
        SaveServiceHelper.save(entities);
    }

    /**
     * 提交时审核采集的收票单，再按票源自动开票（扣减应付单与收票单金额）
     */
    @Override
    protected void afterCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        // Only the submit audits and assigns; the other operations stop after the write-back.
        if (!"submit".equals(collectParam.getOperateKey())) {
            return;
        }
        Set<Object> finIdSet = new HashSet<>(8);
        for (DynamicObject finApBill : entities) {
            Map<Long, String> needAuditInvoiceMap = new HashMap<>(8);
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                // Collected rows still without an invoice id (0) are neither audited nor assigned.
                if (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype")) && invRow.getLong("invid") != 0L) {
                    needAuditInvoiceMap.put(invRow.getLong("invid"), invRow.getString("i_billno"));
                    finIdSet.add(finApBill.getPkValue());
                }
            }
            // 每张应付单审核自己采集的收票单（影像归到该应付单）
            executeAuditForInvoice(needAuditInvoiceMap, new DynamicObject[]{finApBill});
        }
        // 只有采集了发票的应付单才自动开票（如收票单下推的应付单不再指定）
        if (finIdSet.isEmpty()) {
            return;
        }
        OperateOption assignOption = OperateOption.create();
        assignOption.setVariableValue("invPks", "");
        Object[] finIds = finIdSet.toArray();
        // One assign runs for all bills that had collected invoices.
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("assign", "ap_finapbill", finIds, assignOption));
    }
}
