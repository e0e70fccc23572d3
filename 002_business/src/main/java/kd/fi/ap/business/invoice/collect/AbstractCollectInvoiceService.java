/*
 * Collects invoices onto a business bill as a fixed template: collectInvoice stores the request,
 * has the subclass build a map of invoices keyed by serial number, runs three hooks in order, and
 * reports the map's keys as removed serial numbers. Protected helpers give subclasses more steps.
 * They can submit and audit invoices still in status "A", and turn failed results into errors
 * naming the bill that references the invoice. They can also read serial numbers from a returned
 * map and show a label when the counterparty name differs from the invoicing company. The
 * collectParam and isForm fields are per-instance state set by collectInvoice.
 */
package kd.fi.ap.business.invoice.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.util.StringUtils;

/**
 *
 * 发票采集抽象类
 *
 */
public abstract class AbstractCollectInvoiceService implements ICollectInvoiceService {

    protected static final Log logger = LogFactory.getLog(AbstractCollectInvoiceService.class);
    /**
     * Assigned at the start of every collectInvoice call; executeAuditForInvoice and
     * invoiceAsstactWarn read it, so they only work once a collection has begun.
     */
    protected InvoiceCollectParam collectParam;
    /**
     * Set to true only by the single-argument overload and never reset here, so once that path
     * runs it stays true for this instance.
     */
    protected boolean isForm = false;

    /**
     * Runs analysis, beforeCollectInvoice, writeBackBills, afterCollectInvoice and processResultVO
     * strictly in that order, all sharing the same map; entities is null when reached through the
     * form overload.
     */
    @Override
    public CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam, DynamicObject[] entities) {
        logger.info("InvoiceCollectService collectInvoice_1 begin ");
        logger.info("InvoiceCollectService collectInvoice isForm : " + this.isForm);
        this.collectParam = collectParam;
        // The map must be non-null, since its keySet is logged next and processResultVO calls
        // isEmpty on it.
        Map<String, DynamicObject> invoiceMap = analysisInvoiceData(entities);

        logger.info("InvoiceCollectService collectInvoice invoiceMap is : " + invoiceMap.keySet());

        beforeCollectInvoice(entities, invoiceMap);

        writeBackBills(entities, invoiceMap);

        afterCollectInvoice(entities, invoiceMap);

        return processResultVO(entities, invoiceMap);

    }

    /**
     * Entry point used from a form: marks the instance as form-driven and delegates with no
     * entities, so subclasses must take their data from collectParam instead.
     */
    @Override
    public CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam) {
        logger.info("InvoiceCollectService collectInvoice_2 begin ");
        this.isForm = true;
        return collectInvoice(collectParam, null);
    }

    /**
     * Subclasses build the invoice map here; every key ends up in the result's
     * removed-serial-number list.
     */
    protected abstract Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities);

    /**
     * Default does nothing; subclasses override to prepare data before bills are written back.
     */
    protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        // 用户自定义预处理操作
    }

    /**
     * Default does nothing; subclasses override to fill invoice data into the bills.
     */
    protected void writeBackBills(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        // 用户自定义回填单据
    }

    /**
     * Default does nothing; subclasses override for follow-up work such as auditing.
     */
    protected void afterCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        // 用户自定义后置处理操作
    }

    /**
     * For example, a map with keys "S1" and "S2" yields a result whose removed list contains both;
     * an empty map gives an empty result.
     */
    protected CloudInvoiceResultVO processResultVO(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        CloudInvoiceResultVO resultVO = new CloudInvoiceResultVO();
        if (!invoiceMap.isEmpty()) {
            resultVO.getHasRemoveSerialNos().addAll(invoiceMap.keySet());
        }
        return resultVO;
    }


    /**
     * Keys are invoice ids; the caller's map is changed in place, since ids not in status "A" are
     * removed from it.
     */
    protected void executeAuditForInvoice(Map<Long, String> needAuditInvoiceMap, DynamicObject[] entities) {
        if (ObjectUtils.isEmpty(needAuditInvoiceMap)) {
            return ;
        }
        // 0. 判断发票单据是否存在 如果当前发票单被删除了，则不跑后续逻辑
        QFilter filter = new QFilter("id", "in", needAuditInvoiceMap.keySet());
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,billno,billstatus", new QFilter[] {filter});
        // Any non-empty message aborts the whole step before anything is submitted.
        String errorMessage = InvoiceHelper.validatorInvoiceExist(needAuditInvoiceMap, invoices.toArray(new DynamicObject[0]));

        if (!ObjectUtils.isEmpty(errorMessage)) {
            throw new KDBizException(errorMessage);
        }

        // 1.判断单据是否是暂存，保存 待审核如果不是则移除
        for (DynamicObject invoice : invoices) {
            // Only status "A" invoices go on; for ids {1, 2} where 2 has another status, only 1 is
            // submitted and audited.
            if (!"A".equals(invoice.getString("billstatus"))) {
                needAuditInvoiceMap.remove(invoice.getLong("id"));
            }
        }

        if (!needAuditInvoiceMap.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            // The same options are reused for both submit and audit.
            operateOption.setVariableValue("currbizappid", this.collectParam.getAppId());
            operateOption.setVariableValue("isreffin", "true");
            operateOption.setVariableValue("WF",String.valueOf(false));
            // 设置当前进行发票采集的财务应付单/付款申请单
            operateOption.setVariableValue("finBillno", entities[0].getString("billno"));
            OperationResult submitResult = OperationServiceHelper.executeOperate(
                    "submit", "ap_invoice",
                    needAuditInvoiceMap.keySet().toArray(new Long[]{}), operateOption
            );
            // assertResult throws on failure, so audit runs only after every invoice submitted
            // successfully.
            assertResult(submitResult, entities);

            OperationResult auditResult = OperationServiceHelper.executeOperate(
                    "audit", "ap_invoice",
                    needAuditInvoiceMap.keySet().toArray(new Long[]{}), operateOption
            );
            assertResult(auditResult, entities);
        }
    }

    /**
     * Returns silently on success; otherwise always throws, either with detailed per-invoice lines
     * or with the result's general message.
     */
    private void assertResult(OperationResult result, DynamicObject[] entities) {
        if (result.isSuccess()) {
            return;
        }

        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        if (validateInfos != null && !validateInfos.isEmpty()) {
            // 由于可以采集的业务单据是用例多引用关系，可能出现非当前处理单据引用的发票出现校验错误却被抛出来
            // 这里需要选对单据进行处理
            String entityName = entities[0].getDataEntityType().getName();
            // Payment applications match one source type; other bills match either of two, so only
            // entries this collection created are used to pick the bill number.
            Set<String> invSrcTypes = new HashSet<>(4);
            if ("ap_payapply".equals(entityName)) {
                invSrcTypes.add(ApplyInvSrcTypeEnum.INVOICECOLLECT.getValue());
            } else {
                invSrcTypes.add(InvoiceSrcTypeEnum.INVOICECOLLECT.getValue());
                invSrcTypes.add(InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
            }

            StringBuilder sb = new StringBuilder();
            for (IOperateInfo err : validateInfos) {
                // The unboxed value is compared with each entry's invid as a long.
                Long pkValue = (Long) err.getPkValue();
                // 修改错误消息，添加单据编码
                String billNo = "";
                for (DynamicObject bill : entities) {
                    DynamicObjectCollection inventries = bill.getDynamicObjectCollection("inventry");
                    List<DynamicObject> errorPks = inventries.stream()
                            .filter(inventry -> inventry.getLong("invid") == pkValue && invSrcTypes.contains(inventry.getString("i_srctype")))
                            .collect(Collectors.toList());
                    if (!errorPks.isEmpty()) {
                        billNo = "ap_payapply".equals(entityName)
                                ? ResManager.loadKDString("付款申请单编号%s对应的收票单", "AbstractCollectInvoiceService_1", "fi-ap-business")
                                : ResManager.loadKDString("财务应付单编号%s对应的收票单", "AbstractCollectInvoiceService_0", "fi-ap-business");
                        billNo = String.format(billNo, bill.getString("billno"));
                        break;
                    }
                }
                // One line per error, in the order the result lists them.
                sb.append(billNo).append(err.getMessage()).append('\n');
            }

            ErrorCode errorCode = new ErrorCode("ARAP_OPERATION_RESULT", sb.toString());
            throw new KDBizException(errorCode, new Object[0]);
        }

        // Reached only when the result failed but carried no error or validation details.
        throw new KDBizException(result.getMessage());
    }

    /**
     * Prefers the comma-separated "msg" value; otherwise joins the serialNo of each invoiceData
     * element.
     */
    protected List<String> getOriginalSerialNos(Map<String, String> returnData) {
        String serialNosStr = returnData.get("msg");
        if (StringUtils.isEmpty(serialNosStr)) { //没有msg
            StringBuilder buf = new StringBuilder();
            // Serialising and re-parsing turns whatever list form the value has into a JSONArray.
            JSONArray invoiceData = JSON.parseArray(JSON.toJSONString(returnData.get("invoiceData")));
            if (invoiceData != null && invoiceData.size() > 0) {
                for (Object invoiceDatum : invoiceData) {
                    JSONObject invoice = (JSONObject) invoiceDatum;
                    if (invoice != null) {
                        String serialNo = invoice.get("serialNo").toString();
                        buf.append(serialNo);
                        buf.append(',');
                    }
                }
                // For elements "A" and "B" this gives "A,B,"; split drops the trailing empty
                // piece, returning ["A", "B"].
                serialNosStr = buf.toString();
            }
        }
        logger.info("AbstractCollectInvoiceService getOriginalSerialNos---返回的发票流水号是" + serialNosStr);
        // An empty or missing value gives an empty list.
        if (ObjectUtils.isEmpty(serialNosStr)) {
            return new ArrayList<>(2);
        }
        return Arrays.stream(serialNosStr.split(",")).collect(Collectors.toList());
    }

    /**
     * Requires collectParam to carry a form view, as it reads the model and controls from it.
     */
    protected void invoiceAsstactWarn(Map<String, DynamicObject> invoiceMap) {
        IDataModel model = this.collectParam.getFormView().getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String entityName = model.getDataEntityType().getName();
        String asstName = null;
        // Payable bills hold the counterparty on the header; other bills use the first entry row
        // only.
        if ("ap_finapbill".equals(entityName)) {
            asstName = dataEntity.getString("asstact.name");
        } else {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
            if (!entry.isEmpty()) {
                asstName = entry.get(0).getString("e_asstact.name");
            }
        }

        // With no counterparty name, such as an empty entry list, no warning is shown.
        if (asstName == null) {
            return ;
        }
        for (Map.Entry<String, DynamicObject> entrySet : invoiceMap.entrySet()) {
            DynamicObject invoice = entrySet.getValue();
            // Names are compared after trimming, so surrounding spaces do not trigger the warning.
            if (!asstName.trim().equals(invoice.getString("asstactname").trim())) {
                String showMessage = "ap_finapbill".equals(entityName)
                        ? ResManager.loadKDString("应付单往来户与发票开票公司不一致。", "AbstractCollectInvoiceService_2", "fi-ap-business")
                        : ResManager.loadKDString("付款申请单收款供应商与开票公司不一致，请关注。", "AbstractCollectInvoiceService_3", "fi-ap-business");

                Label label = (Label) this.collectParam.getFormView().getControl("invasstactinfo_labelap");
                label.setText(showMessage);
                this.collectParam.getFormView().setVisible(Boolean.TRUE, "invasstactinfoflex");
                // One mismatch is enough to show the label, so remaining invoices are not checked.
                break;
            }
        }
    }
}
