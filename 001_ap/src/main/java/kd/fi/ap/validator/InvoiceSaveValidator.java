/*
 * Warns when a new invoice being saved has already been reimbursed as an expense. Entities with a
 * serial number are keyed by it, and those whose serial number already exists in ap_invoice are
 * dropped. The rest go through getHasExpenseInvMap, which reads either a local expense relation
 * table or the invoice cloud, depending on a config switch. Each remaining entity whose serial
 * number comes back gets a message.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.ErStdConfig;

/**
 * 发票保存校验器
 */
public class InvoiceSaveValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(InvoiceSaveValidator.class);

    @Override
    public void validate() {
        // Keyed by serial number. When two entities share one, the later replaces the earlier, so
        // only it can get a message. Entities with an empty serial number are never checked.
        Map<String, ExtendedDataEntity> needValidatorInvoiceMap = new HashMap<>(64);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invoice = dataEntity.getDataEntity();
            if(!ObjectUtils.isEmpty(invoice.getString("serialno")))
                needValidatorInvoiceMap.put(invoice.getString("serialno"), dataEntity);
        }
        logger.info("InvoiceSaveValidator needValidatorInvoiceMap size :" + needValidatorInvoiceMap.size());
        if (needValidatorInvoiceMap.isEmpty())
            return;
        DataSet invoiceDatSet = QueryServiceHelper.queryDataSet("queryInvoiceIds",
                "ap_invoice", "serialno", new QFilter[]{new QFilter("serialno", "in", needValidatorInvoiceMap.keySet())}, "");
        // Serial numbers already in ap_invoice belong to stored invoices, so only unstored ones go
        // on to the expense check.
        for (Row invRow : invoiceDatSet) {
            needValidatorInvoiceMap.remove(invRow.getString("serialno"));
        }
        if (needValidatorInvoiceMap.isEmpty())
            return;
        logger.info("InvoiceSaveValidator needValidatorInvoiceMap size :" + needValidatorInvoiceMap.size());
        Set<String> hasExpenseInvSerialNos = getHasExpenseInvMap(needValidatorInvoiceMap.values());
        logger.info("InvoiceSaveValidator hasExpenseInvMap :" + hasExpenseInvSerialNos);
        if (ObjectUtils.isEmpty(hasExpenseInvSerialNos))
            return;
        for (ExtendedDataEntity dataEntity : needValidatorInvoiceMap.values()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            if (hasExpenseInvSerialNos.contains(invoice.getString("serialno")))
                addMessage(dataEntity, String.format(ResManager.loadKDString("发票重复报销（发票号码：%1$s；发票代码：%2$s）。", "InvoiceSaveValidator_0", "fi-ap-opplugin", new Object[0]), invoice.getString("invoiceno"), invoice.getString("invoicecode")));
        }
    }

    /**
     * Returns those serial numbers of the given invoices that are reported as used by an expense.
     * InvoiceHelper.getSerialMap groups them under Long keys. A flat list is built for the table
     * query, and a comma-joined string per key is built for the cloud call.
     */
    private Set<String> getHasExpenseInvMap(Collection<ExtendedDataEntity> needValidatorInvoices) {
        logger.info("InvoiceSaveValidator getHasExpenseInvMap begin .");
        DynamicObject[] invoices = needValidatorInvoices.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        List<String> serialNos = new ArrayList<>(64);
        Map<Long, List<String>> orgForSerialsMap = InvoiceHelper.getSerialMap(invoices);
        Map<Long, String> tempOrgForSerialsMap = new HashMap<>(64);
        for (Map.Entry<Long, List<String>> entrySet : orgForSerialsMap.entrySet()) {
            tempOrgForSerialsMap.put(entrySet.getKey(), String.join(",", entrySet.getValue()));
            serialNos.addAll(entrySet.getValue());
        }
        Set<String> hasExpenseInvSerialNos = new HashSet<>(64);
        // Only the exact string "true" selects the table query. Any other value, null included,
        // goes to the cloud call.
        String isCollectInv = ErStdConfig.get("invoicecloud.invoicecloudxh");
        if ("true".equals(isCollectInv)) {
            logger.info("InvoiceSaveValidator getHasExpenseInvMap serialNos is : " + serialNos);
            QFilter filter = new QFilter("serial_no", "in", serialNos);
            // Only relations in these listed status codes count as reimbursed.
            filter.and("status", "in", Arrays.asList("30", "60", "65", "70"));
            DataSet hasExpenseInvDataSet = QueryServiceHelper.queryDataSet("queryHasExpenseInv",
                    "rim_expense_relation", "serial_no", new QFilter[]{filter}, "");
            for (Row hasExpenseInvRow : hasExpenseInvDataSet) {
                hasExpenseInvSerialNos.add(hasExpenseInvRow.getString("serial_no"));
            }
        } else {
            logger.info("InvoiceSaveValidator getHasExpenseInvMap tempOrgForSerialsMap is :" + tempOrgForSerialsMap);
            List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(tempOrgForSerialsMap);
            // An empty cloud answer returns the empty set, so the caller adds no message.
            if(ObjectUtils.isEmpty(invoiceVOS))
                return hasExpenseInvSerialNos;
            for(InvoiceVO invoiceVO : invoiceVOS)
            if (!"1".equals(invoiceVO.getExpenseStatus()))
                 hasExpenseInvSerialNos.add(invoiceVO.getSerialNo());
        }
        return hasExpenseInvSerialNos;
    }
}
