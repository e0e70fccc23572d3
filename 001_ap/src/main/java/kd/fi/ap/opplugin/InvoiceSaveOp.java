/*
 * Serves as the save operation plugin for AP invoices. It adds three validators, lists the fields
 * the save must load, and hooks three transaction phases. At the start of the transaction it adds
 * cached header amounts when rows are appended in batches, then repairs data, sets amount
 * precision and, for coordination-sourced saves, builds financial-bill entries. At the end of the
 * transaction it registers an asynchronous cloud-update service for invoices that have a serial
 * number. After the transaction, a coordination save submits and audits the first invoice, then
 * runs assign on each matching payable bill in status B.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.piaozone.InvoiceCloudHelper;
import kd.fi.ap.validator.InvoiceSaveValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArapAmountPropHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.validator.BillPriceValidator;

/**
 * @description:应付发票保存操作
 */
public class InvoiceSaveOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(InvoiceSaveOp.class);

    /**
     * Calls super first, so the base class's validators are added before these three.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillPriceValidator());
        //禁用校验器
        e.addValidator(new BaseDataEnableValidator());
        //额外的保存前校验
        e.addValidator(new InvoiceSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("InvoiceSaveOp beginOperationTransaction begin .");
        DynamicObject[] invoices = e.getDataEntities();
        logger.info("InvoiceSaveOp.beginOperationTransaction appendHeadAmt start");
        // Header totals are accumulated before the repair and precision steps below, so those
        // steps see the summed amounts.
        appendHeadAmt(invoices);
        logger.info("InvoiceSaveOp.beginOperationTransaction appendHeadAmt end");
        //第三方临时数据修复
        ArApDataRepairHelper.repairApInvoiceDatas(invoices);
        // The "source" option variable is read again in afterExecuteOperationTransaction; only the
        // exact value "coordination" turns on the extra paths, and an absent value skips them.
        Map<String, String> param = getOption().getVariables();
        String source = param.get("source");
        for (DynamicObject inv : invoices) {
            //金额字段精度特殊处理
            ArapAmountPropHelper.setPrecision(inv);

            if ("coordination".equals(source)) {
                InvoiceCloudHelper.genFinInvEntry(inv);
            }
        }
        logger.info("InvoiceSaveOp beginOperationTransaction end .");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("InvoiceSaveOp endOperationTransaction begin .");
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs at the end of the transaction, so only entities that reached this phase are passed
        // to the asynchronous cloud update.
        updateInvoiceCloud(dataEntities);
        logger.info("InvoiceSaveOp endOperationTransaction end .");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] invoices = e.getDataEntities();
        Map<String, String> param = getOption().getVariables();
        String source = param.get("source");

        //协同来源的才需要提交、审核并反写
        if ("coordination".equals(source)) {
            // Only the first entity's id is read, so the query, submit, audit and assign steps all
            // act on that one invoice.
            Long invoiceId = invoices[0].getLong("id");

            // 查询对应应付单
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,billno",
                    new QFilter[]{ new QFilter("inventry.invid", "=", invoiceId),
                            new QFilter("billstatus", "=", "B")});

            // When no matching payable bill is found, the invoice is neither submitted nor
            // audited.
            if (finApBills.size() > 0) {
                // The first bill's number goes to the submit as "finBillno";
                // InvoiceSubmitOp.pullInvImage copies it into the image-pull service parameters.
                String finBillno = finApBills.get(0).getString("billno");
                List<Object> finPks = finApBills.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

                // One option object is shared by submit and audit, so both operations see the same
                // isreffin, WF and finBillno values.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("isreffin", "true");
                operateOption.setVariableValue("WF", "false");
                operateOption.setVariableValue("finBillno", finBillno);
                //提交
                OperationResult result = OperationServiceHelper.executeOperate(
                        "submit", "ap_invoice", new Long[]{invoiceId}, operateOption);
                // The submit result is checked before the audit, and the audit receives only the
                // ids that submit reported as successful.
                OperationHelper.assertResult(result);
                //审核
                OperationResult auditResult = OperationServiceHelper.executeOperate(
                        "audit", "ap_invoice", result.getSuccessPkIds().toArray(), operateOption);
                OperationHelper.assertResult(auditResult);

                // The assign operation gets its own option carrying the coordination flag and an
                // empty invPks value, separate from the submit and audit option.
                OperateOption assginOption = OperateOption.create();
                assginOption.setVariableValue("invPks", ""); // 暂时 置空
                assginOption.setVariableValue("source", "coordination"); // 设置反写标识
                for (Object finId : finPks) {
                    assginInvoice(finId, assginOption);
                }
            }
        }
    }

    /**
     * Runs one assign operation for a single payable bill id and checks its result, so a loop over
     * several bills handles them one call at a time.
     */
    private void assginInvoice(Object finId, OperateOption assginOption) {
        OperationResult assignResult = OperationServiceHelper.executeOperate(
                "assign", "ap_finapbill", new Object[]{finId}, assginOption);
        OperationHelper.assertResult(assignResult);
    }

    /**
     * Collects the primary key and an "invoiceno_invoicecode" string for each entity with a
     * non-empty serialno, adding to both lists in the same order (e.g. number 123 and code 456
     * give "123_456"). If no entity qualifies, it returns without registering anything. Otherwise
     * it registers ApInvoiceUpdateCloudECService on ap_employinvcloud with operate "updatecloud".
     */
    private void updateInvoiceCloud(DynamicObject[] dataEntities) {
        List<Object> invoiceIds = new ArrayList<>(64);
        List<Object> invNoAndCodes = new ArrayList<>(64);
        //筛选电子发票(含流水号)
        for (DynamicObject invoice : dataEntities) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoiceIds.add(invoice.getPkValue());
                invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
            }
        }
        logger.info("InvoiceSaveOp updateInvoiceCloud invoiceIds : " + invoiceIds);
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }
        //走注册异步事务
        CommonParam param = new CommonParam();
        param.put("invoiceIds", invoiceIds);
        param.put("invNoAndCodes", invNoAndCodes);
        param.put("operate", "updatecloud");
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_employinvcloud", null, "fi", "ap",
                "ApInvoiceUpdateCloudECService", param, "", invoiceIds);
    }

    /********************** 追加分录行保存时累加表头金额 start *********************/

    private static final ReentrantLock lock = new ReentrantLock(); // 高并发锁
    /**
     * The seven header amount fields that appendHeadAmt adds to the cached totals and stores back
     * under each bill id.
     */
    private final String[] filedKeys = {"pricetaxtotal","pricetaxtotalbase","amount","amountbase","tax","unrelatedamt","unmatchamt"};

    /**
     * Works only when the option bos_save_appendentryrows is "true". For each entity it looks up
     * cached JSON under "appendentryrows" and the entity id, adds the cached values to the current
     * header amounts, then stores the resulting totals back. Example: a first batch with
     * pricetaxtotal 100 finds no cache and stores 100; a second batch whose header holds 50
     * becomes 150 and stores 150. InvoiceSubmitOp removes this cache entry after submit.
     */
    private void appendHeadAmt(DynamicObject[] datas){

        Map<String,String> paramMap = getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        if("true".equals(isAppend)){
            try {
                // The lock is static, so the read-add-write of the cache is serialized across
                // every instance of this plugin in one JVM.
                lock.lock();
                for (DynamicObject data : datas) {

                    String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
                    Map<String, BigDecimal> amtMap = new HashMap<>(16);
                    if (amtJson != null) {
                        amtMap = SerializationUtils.fromJsonString(amtJson,Map.class);
                        for (String filedKey : filedKeys) {
                            // A key missing from the cached map adds zero, so the header value
                            // stays unchanged.
                            data.set(filedKey,data.getBigDecimal(filedKey).add(amtMap.getOrDefault(filedKey,BigDecimal.ZERO)));
                        }
                    }
                    // Runs even when no cache existed, so the first batch seeds the cache with its
                    // own header amounts.
                    buildAmtMap(amtMap,data);
                    // 方法执行回存一次,保证表头统计字段每次执行与数据库数据保持一致
                    ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
                }
            }finally {
                lock.unlock();
            }
        }
    }

    /**
     * Overwrites each of the seven keys in the given map with the entity's current header value;
     * it mutates the map that is passed in.
     */
    private void buildAmtMap(Map<String, BigDecimal> amtMap,DynamicObject data){

        for (String filedKey : filedKeys) {
            amtMap.put(filedKey, data.getBigDecimal(filedKey));
        }

    }
    /********************** 追加分录行保存时累加表头金额 end ***********************/

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the fields readable by the later steps: serialno, invoiceno and the
        // amount fields feed updateInvoiceCloud and appendHeadAmt.
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("billno");
        keys.add("imageno");
        keys.add("creator");
        keys.add("modifier");
        keys.add("createtime");
        keys.add("modifytime");
        keys.add("ispresent");
        keys.add("price");
        keys.add("serialno");

        keys.add("buyertin");
        keys.add("isincludetax");
        //摘取属性
        keys.add("entry.corebilltype");
        keys.add("entry.corebillno");
        keys.add("entry.corebillentryseq");
        keys.add("e_relatedamt");
        keys.add("entry.e_inventryseq");
        //币别和金额
        keys.add("currency");
        //含税金额
        keys.add("pricetaxtotal");
        //关联开票(台账)金额
        keys.add("unrelatedamt");
        //开票(单据)金额
        keys.add("e_pricetaxtotal");
        keys.add("exchangerate");
        //未关联或未开票金额
        keys.add("e_unrelatedamt");
        keys.add("pricetaxtotalbase");
        keys.add("amountbase");
        keys.add("amount");
        keys.add("e_amountbase");
        keys.add("e_amount");
        //已折扣金额
        keys.add("discountlocalamt");
        //已折扣原币
        keys.add("discountamt");
        //本位币含税金额
        keys.add("e_pricetaxtotalbase");

        // 发票状态
        keys.add("invoicestatus");

        keys.add("tax");
        keys.add("e_tax");
        keys.add("businesssource");
    }
}
