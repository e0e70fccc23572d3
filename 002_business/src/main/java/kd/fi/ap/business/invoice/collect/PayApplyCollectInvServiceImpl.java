/*
 * Collects cloud invoices for payment apply bills in two modes. In form mode, the cloud return
 * data is resolved into invoices. Those clashing with the form's invoice entry or its settlement
 * currency are dropped, the rest are appended as new inventry rows, and the view is refreshed. In
 * operation mode, invoice-collect rows whose serial is not yet in ap_invoice are removed from
 * non-prepay bills, or generated and saved for prepay bills. Rows pointing at deleted invoices are
 * then relinked by serial number. Finally, invoices are audited on submit, the bills saved, prepay
 * bills reassigned and the invoice rows of non-prepay bills deleted.
 */
package kd.fi.ap.business.invoice.collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * 付款申请单发票采集服务
 */
public class PayApplyCollectInvServiceImpl extends AbstractCollectInvoiceService {
    @Override
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        logger.info("PayApplyCollectInvServiceImpl analysisInvoiceData begin.");
        // Form mode replaces this list with the resolve service's result; operation mode fills it
        // with the invoices saved by payApplyOperateToSaveInv.
        List<DynamicObject> invoices = new ArrayList<>(64);
        String actionId = collectParam.getActionId();
        Map<String, String> returnData = collectParam.getReturnData();
        if (isForm) {
            Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
            invoices = resolveService.importInvoice4Cloud(collectParam.getFormView(), returnData, actionId);
        } else {
            //将发票采集需要处理的分录，下载到发票写入数据库
            List<DynamicObject> savedInvoices = payApplyOperateToSaveInv(entities);
            invoices.addAll(savedInvoices);
        }
        // A repeated serial number makes toMap throw IllegalStateException.
        return invoices.stream().collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
    }

    @Override
    protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("PayApplyCollectInvServiceImpl beforeCollectInvoice begin.");
        if (isForm) {
            //校验发票是否已存在于界面分录，以及币别是否一致
            checkInvoice(invoiceMap);
        }
    }

    @Override
    protected void writeBackBills(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("PayApplyCollectInvServiceImpl writeBackBills begin.");
        // By this point checkInvoice has removed duplicates and currency mismatches from
        // invoiceMap, so exactly one new inventry row is added per remaining invoice.
        if (isForm && !invoiceMap.isEmpty()) {
            DynamicObject finApBill = (DynamicObject) collectParam.getFormView().getModel().getDataEntity(true);
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            Map<String, DynamicObject> invoiceTypeMap = InvoiceTypeHelper.getInvoiceTypeMap();
            for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
                DynamicObject newInvRow = invEntry.addNew();
                DynamicObject downloadInv = entrySet.getValue();

                newInvRow.set("i_serialno", downloadInv.getString("serialno"));
                newInvRow.set("i_srctype", ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue());
                newInvRow.set("invid", downloadInv.getLong("id"));
                newInvRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(downloadInv));
                String invoicetype = downloadInv.getString("invoicetype");
                String typeNo = InvoiceType.getTypeNo(invoicetype);
                // The lookup key is the type number from InvoiceType.getTypeNo; when that returns
                // null, the raw invoicetype value itself is used as the key into the type map.
                DynamicObject invTypeF7 = invoiceTypeMap.get(typeNo == null ? invoicetype : typeNo);
                newInvRow.set("i_invoicetypef7", invTypeF7);
                newInvRow.set("i_invoicecode", downloadInv.getString("invoicecode"));

                newInvRow.set("i_currency", downloadInv.getDynamicObject("currency"));
                newInvRow.set("i_invoiceno", downloadInv.getString("invoiceno"));
                newInvRow.set("i_invoicedate", downloadInv.getDate("issuedate"));
                newInvRow.set("i_pricetaxtotal", downloadInv.getBigDecimal("pricetaxtotal"));
                newInvRow.set("i_tax", downloadInv.getBigDecimal("tax"));
                newInvRow.set("i_amount", downloadInv.getBigDecimal("amount"));
                newInvRow.set("i_asstactname", downloadInv.getString("asstactname"));
                newInvRow.set("i_buyername", downloadInv.getString("buyername"));
                newInvRow.set("i_istaxdeduction", downloadInv.getBoolean("istaxdeduction"));
                newInvRow.set("i_remark", downloadInv.getString("remark"));
                newInvRow.set("i_invoicestatus", downloadInv.getString("invoicestatus"));
            }
        }
        if (!isForm) {
            //校验发票分录关联的发票是否已被删除，已删除的则关联新保存的发票
            Set<Long> invoiceIds = new HashSet<>(32);
            for (DynamicObject applyBill : entities) {
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                        invoiceIds.add(invRow.getLong("invid"));
                    }
                }
            }
            // With no invoice-collect rows there is nothing to relink, and the database query is
            // skipped.
            if (invoiceIds.isEmpty()) {
                return;
            }
            DynamicObjectCollection hasExistInvoices = QueryServiceHelper.query("ap_invoice", "id", new QFilter[]{new QFilter("id", "in", invoiceIds)});
            Set<Long> hasExistInvIds = hasExistInvoices.stream().map(inv -> inv.getLong("id")).collect(Collectors.toSet());
            for (DynamicObject applyBill : entities) {
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    String iSrcType = invRow.getString("i_srctype");
                    long invId = invRow.getLong("invid");
                    // Only invoice-collect rows whose linked invoice no longer exists in
                    // ap_invoice are relinked, to the invoice saved under the same serial number
                    // in this run.
                    if (ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(iSrcType) && !hasExistInvIds.contains(invId)) {

                        String serialNo = invRow.getString("i_serialno");
                        DynamicObject savedInvoice = invoiceMap.get(serialNo);
                        // No invoice was saved for that serial in this run; the error text names
                        // the operation, using the save label for operate key "save" and the
                        // submit label for anything else.
                        if (savedInvoice == null) {
                            String opKey = "save".equals(collectParam.getOperateKey()) ?
                                    ResManager.loadKDString("保存", "PayApplyCollectInvServiceImpl_4", "fi-ap-business", new Object[0]) :
                                    ResManager.loadKDString("提交", "PayApplyCollectInvServiceImpl_5", "fi-ap-business", new Object[0]);
                            throw new KDBizException(ResManager.loadKDString("已存在相同发票号码、发票代码的收票单，%s失败。", "PayApplyCollectInvServiceImpl_6", "fi-ap-business", new Object[]{opKey}));
                        }
                        invRow.set("invid", savedInvoice.getLong("id"));
                    }
                }
            }
        }
    }

    @Override
    protected void afterCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("PayApplyCollectInvServiceImpl afterCollectInvoice begin.");
        // Refreshes the invoice entry so the rows appended in writeBackBills become visible, and
        // only when something was appended.
        if (isForm && !invoiceMap.isEmpty()) {
            collectParam.getFormView().updateView("inventry");
            invoiceAsstactWarn(invoiceMap);
        }
        if (!isForm) {
            //1、需要解除发票与分录的关联关系
            Map<Long, Set<Long>> apply4InvoiceMap = new HashMap<>(8);

            //针对于预付申请单需要处理的发票数据
            Map<Long, String> needAuditInvoiceMap = new HashMap<>(8);
            //针对于预付申请需要重新分配的数据
            Set<Long> needAssignApplyIds = new HashSet<>(8);

            for (DynamicObject applyBill : entities) {
                long applyId = applyBill.getLong("id");
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // The prepay flag belongs to the bill, so every row of a bill takes the same
                    // branch. Non-prepay bills queue every inventry row for deletion, whatever its
                    // source type.
                    if (applyBill.getBoolean("isprepayinvoice")) {
                        //a.仅在提交操作时，对采集的发票进行审核
                        if ("submit".equals(collectParam.getOperateKey()) && ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                            // Both key and value are the row's invid; the value is just its string
                            // form.
                            needAuditInvoiceMap.put(invRow.getLong("invid"), String.valueOf(invRow.getLong("invid")));
                            //需要将单据上的发票再次重分配一次
                            needAssignApplyIds.add(applyId);
                        }
                        //b.预付发票无需清除分录的发票数据
                    } else {
                        //c.非预付发票，则需要删除发票
                        //c.1）删除付款申请单分录单据的发票数据
                        Set<Long> deleteInvoiceIds = apply4InvoiceMap.getOrDefault(applyId, new HashSet<>(8));
                        deleteInvoiceIds.add(invRow.getLong("invid"));
                        apply4InvoiceMap.put(applyId, deleteInvoiceIds);
                    }
                }
            }
            //进行发票审核处理
            executeAuditForInvoice(needAuditInvoiceMap, entities);
            //对付款申请单进行保存
            SaveServiceHelper.save(entities);
            //实现发票的重分配
            if (!needAssignApplyIds.isEmpty()) {
                AssignInvoiceParam assignInvoiceParam = new AssignInvoiceParam();
                // Reassignment uses automatic assignment for every prepay bill that had an
                // invoice-collect row on submit.
                assignInvoiceParam.setAutoAssign(true)
                        .setBillIds(new ArrayList<>(needAssignApplyIds));
                IAssignInvoiceService assignInvoiceService = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue());
                assignInvoiceService.assign(assignInvoiceParam);
            }

            if (!apply4InvoiceMap.isEmpty()) {
                InvEntryDeleteParam deleteParam = new InvEntryDeleteParam();
                deleteParam.setBill4InvoiceMap(apply4InvoiceMap);
                IInvoiceEntryDeleteService deleteService = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());

                deleteService.deleteInvoiceRow(deleteParam);
            }
        }
    }

    /**
     * 将发票采集需要处理的分录，下载到发票写入数据库
     */
    private List<DynamicObject> payApplyOperateToSaveInv(DynamicObject[] payApplyBills) {
        // Returns an empty list, without calling the cloud, for an empty bill array or when the
        // cloud query returns no invoices.
        logger.info("PayApplyCollectInvServiceImpl payApplyOperateToSaveInv begin");
        List<DynamicObject> savedInvoices = new ArrayList<>(64);
        if (ObjectUtils.isEmpty(payApplyBills)) {
            return savedInvoices;
        }
        //按结算组织汇总流水号
        Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(payApplyBills);
        logger.info("PayApplyCollectInvServiceImpl payApplyOperateToSaveInv orgForSerialMap : " + orgForSerialMap);
        //从发票云查询发票
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        if (ObjectUtils.isEmpty(invoiceVOS)) {
            return savedInvoices;
        }
        //将发票根据流水号分组
        Map<String, InvoiceVO> invoiceVOMap = invoiceVOS.stream().collect(Collectors.toMap(InvoiceVO::getSerialNo, Function.identity()));

        //查询数据库中已存在的发票流水号
        Set<String> hasInDbInvoiceSerialNos = getHasInDbInvoiceSerialNos(payApplyBills);
        for (DynamicObject payApplyBill : payApplyBills) {
            boolean isPrePayInvoice = payApplyBill.getBoolean("isprepayinvoice");
            //按单据维度记录需要生成发票的流水号与发票id
            Map<String, Long> serialNoToIdMap = new HashMap<>(8);
            DynamicObjectCollection invEntry = payApplyBill.getDynamicObjectCollection("inventry");
            for (Iterator<DynamicObject> iterator = invEntry.iterator(); iterator.hasNext(); ) {
                DynamicObject invRow = iterator.next();
                if (!ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue().equals(invRow.getString("i_srctype"))) {
                    continue;
                }

                String serialNo = invRow.getString("i_serialno");
                // For each invoice-collect row whose serial is not in ap_invoice: a non-prepay
                // bill loses the row, and a prepay bill with a non-empty serial queues serial to
                // invid. E.g. serial S1 absent from the database is removed from a non-prepay bill
                // but queued on a prepay bill. Rows whose serial is already stored are left
                // untouched. A non-prepay row with an empty serial is also removed, because empty
                // serials never enter the database set.
                if (!isPrePayInvoice && !hasInDbInvoiceSerialNos.contains(serialNo)) {
                    //非预付发票，同时流水号不存在于数据库中，则移除该发票分录
                    iterator.remove();
                } else if (!ObjectUtils.isEmpty(serialNo) && !hasInDbInvoiceSerialNos.contains(serialNo)) {
                    serialNoToIdMap.put(serialNo, invRow.getLong("invid"));
                }
            }
            //如果单据上没有需要处理的发票，则跳过即可
            if (serialNoToIdMap.isEmpty()) {
                continue;
            }
            //过滤出需要处理的发票
            List<InvoiceVO> tempInvoiceVOs = invoiceVOMap.
                    entrySet()
                    .stream()
                    .filter(e -> serialNoToIdMap.containsKey(e.getKey()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
            if (tempInvoiceVOs.isEmpty()) {
                continue;
            }
            DynamicObjectCollection entry = payApplyBill.getDynamicObjectCollection("entry");
            // The counterparty type and counterparty come from the first row of the bill's entry
            // collection, so that row must exist and have e_asstact set.
            String asstactType = entry.get(0).getString("e_asstacttype");
            DynamicObject asstact = entry.get(0).getDynamicObject("e_asstact");
            Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
            InvoiceResolveParam resolveParam = new InvoiceResolveParam();
            resolveParam.setAppId(collectParam.getAppId())
                    .setOrgId(payApplyBill.getLong("settleorg.id"))
                    .setBizType("bd_supplier".equals(asstactType) ? "PUR" : "FEE")
                    .setSerialNoMap(serialNoToIdMap)
                    .setAsstactType(asstactType)
                    .setAsstactId(asstact.getLong("id"))
                    .setSrcCollect(true)
                    .setNeedSave(true)
                    .setInvoiceOrigin("ap_payapply");
            savedInvoices.addAll(resolveService.genInvoice(resolveParam, tempInvoiceVOs));
            // Marking these serials as stored keeps a later bill in the same batch from generating
            // them again. E.g. a second prepay bill with S1 no longer queues it, and a second
            // non-prepay bill keeps its S1 row instead of removing it.
            hasInDbInvoiceSerialNos.addAll(serialNoToIdMap.keySet());
        }
        logger.info("PayApplyCollectInvServiceImpl payApplyOperateToSaveInv savedInvoices size : " + savedInvoices.size());
        return savedInvoices;
    }


    /**
     * Validates form-mode downloads in place: invoices already on the form or in a different
     * currency than settlecurrency are removed from invoiceMap. Serials returned by the cloud but
     * not downloaded are reported as already existing. All messages are shown in one error
     * notification.
     */
    private void checkInvoice(Map<String, DynamicObject> invoiceMap) {
        // Each downloaded serial is removed from this list in the loop, so what remains afterwards
        // are serials in the return data that produced no downloaded invoice.
        List<String> originalSerialNos = getOriginalSerialNos(collectParam.getReturnData());
        List<String> needRemoveSerialNos = new ArrayList<>(2);

        IDataModel model = collectParam.getFormView().getModel();


        DynamicObject currency = (DynamicObject) model.getValue("settlecurrency");
        DynamicObjectCollection inventry = model.getEntryEntity("inventry");

        // 检查发票是否已经添加
        Set<String> serialNoSet = inventry.stream().map(invEntry -> invEntry.getString("i_serialno")).collect(Collectors.toSet());
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
            DynamicObject invoice = entrySet.getValue();
            String invoiceNo = invoice.getString("invoiceno");
            String invoiceCode = invoice.getString("invoicecode");
            // Invoices without an invoice code are identified by number alone; others by both
            // number and code.
            String invoiceMessage = ObjectUtils.isEmpty(invoiceCode) ?
                    String.format(ResManager.loadKDString("发票号码%1$s", "PayApplyCollectInvServiceImpl_0", "fi-ap-business", new Object[0]), invoiceNo) :
                    String.format(ResManager.loadKDString("发票号码%1$s，发票代码%2$s", "PayApplyCollectInvServiceImpl_1", "fi-ap-business", new Object[0]), invoiceNo, invoiceCode);
            String serialNo = invoice.getString("serialno");
            originalSerialNos.remove(serialNo);
            if (!inventry.isEmpty() && serialNoSet.contains(serialNo)) {
                builder.append(String.format(ResManager.loadKDString("%1$s：发票已存在，不允许采集。", "PayApplyCollectInvServiceImpl_2", "fi-ap-business", new Object[0]), invoiceMessage));
                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }

            // Compares currency ids, so the form's settlecurrency must be set. An invoice that
            // both duplicates a row and mismatches currency is listed twice for removal, which is
            // harmless.
            if (invoice.getLong("currency.id") != currency.getLong("id")) {
                builder.append(String.format(
                        ResManager.loadKDString("%1$s：付款申请结算币别[%2$s]与发票币别[%3$s]不一致，请修改。", "PayApplyCollectInvServiceImpl_3", "fi-ap-business", new Object[0]),
                        invoiceMessage, currency.getString("name"), invoice.getString("currency.name")));

                builder.append('\n');
                needRemoveSerialNos.add(serialNo);
            }
        }
        // 未下载到的流水号，查询发票云并提示发票已存在
        if (!originalSerialNos.isEmpty()) {
            originalSerialNos.removeIf(invoiceMap::containsKey);
            if (!originalSerialNos.isEmpty()) {
                DynamicObject settleOrg = (DynamicObject) model.getValue("settleorg");
                Map<Long, String> orgForSerialMap = new HashMap<>(2);
                // All leftover serials are sent as one comma-joined string under the form's
                // settlement organisation.
                orgForSerialMap.put(settleOrg.getLong("id"), String.join(",", originalSerialNos));
                List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
                for (InvoiceVO invoiceVO : invoiceVOS) {
                    String invoiceNo = invoiceVO.getInvoiceNo();
                    String invoiceCode = invoiceVO.getInvoiceCode();
                    String invoiceMessage = ObjectUtils.isEmpty(invoiceCode) ?
                            String.format(ResManager.loadKDString("发票号码%1$s", "PayApplyCollectInvServiceImpl_0", "fi-ap-business", new Object[0]), invoiceNo) :
                            String.format(ResManager.loadKDString("发票号码%1$s，发票代码%2$s", "PayApplyCollectInvServiceImpl_1", "fi-ap-business", new Object[0]), invoiceNo, invoiceCode);
                    builder.append(String.format(ResManager.loadKDString("%1$s：发票已存在，不允许采集。", "PayApplyCollectInvServiceImpl_2", "fi-ap-business", new Object[0]), invoiceMessage));
                    builder.append('\n');
                }
            }

        }
        // Messages from both checks are joined with newlines into a single notification, shown
        // only if at least one problem was found.
        if (builder.length() > 0) {
            collectParam.getFormView().showErrorNotification(String.valueOf(builder));
        }
        // Removal happens after the loop so the map is not modified while its entry set is being
        // iterated. Removed invoices get no inventry row in writeBackBills.
        for (String removeSerialNo : needRemoveSerialNos) {
            invoiceMap.remove(removeSerialNo);
        }
    }

    /**
     * 查询发票分录中已存在于数据库的发票流水号
     */
    private Set<String> getHasInDbInvoiceSerialNos(DynamicObject[] payApplyBills) {
        // Gathers non-empty serials from every bill's invoice entry, whatever the row's source
        // type. One query then finds which of them already exist in ap_invoice.
        Set<String> serialNos = new HashSet<>(8);
        for (DynamicObject payApplyBill : payApplyBills) {
            DynamicObjectCollection invEntry = payApplyBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                if (ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
                    continue;
                }
                serialNos.add(invRow.getString("i_serialno"));
            }
        }
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("queryInvoice",
                "ap_invoice", "id,serialno", new QFilter[]{new QFilter("serialno", "in", serialNos)}, "");
        Set<String> hasInDbSerialNos = new HashSet<>(8);
        // Only serials that matched a stored invoice are returned, so callers treat any absent
        // serial as not yet saved.
        for (Row invoice : invoiceDataSet) {
            hasInDbSerialNos.add(invoice.getString("serialno"));
        }
        return hasInDbSerialNos;
    }

}
