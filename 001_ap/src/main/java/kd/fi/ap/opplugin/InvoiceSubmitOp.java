/*
 * Serves as the submit operation plugin for AP invoices. It adds validators, including an amount
 * validator that is added only when a system parameter forces amount checks, and lists the fields
 * the submit needs. At the start of the transaction it repairs data and keeps the invoice type
 * reference field and the legacy invoice type text field in step. At the end it may register an
 * invoice-image pull service and runs a tolerance check. After the transaction it clears the
 * cached header totals that InvoiceSaveOp keeps for very large entries.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.validator.BillToleranceValidator;
import kd.fi.ap.validator.FinApInvoiceSubmitAmountValidator;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.ap.validator.InvoiceSubmitValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.BillPriceValidator;

/**
 * @description:提交操作
 */
public class InvoiceSubmitOp extends ArapBaseOp {

    private static Log logger = LogFactory.getLog(InvoiceSubmitOp.class);

    /**
     * Row threshold for removeCache: only bills with more than this many entry rows have their
     * cached header totals cleared.
     */
    private static final int rowCountOneBatch = 2000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //提交单据基础校验
        InvoiceSubmitValidator v = new InvoiceSubmitValidator();
        // The base validator is bound to the ap_invoice entity key before it is added.
        v.setEntityKey("ap_invoice");
        e.addValidator(v);

        //含税单价校验
        e.addValidator(new BillPriceValidator());

        //发票收票提交校验
        e.addValidator(new InvoiceSrcCollectValidator());

        //强制校验金额时，增加发票提交金额校验器
        if (SystemParameterHelper.isForceValidateAmt()) {
            e.addValidator(new FinApInvoiceSubmitAmountValidator());
        }

        //禁用校验器
        e.addValidator(new BaseDataEnableValidator());

        //必录项校验器
        e.addValidator(new MustInputValidator());

        // Calls super last, so the base class's validators are added after the ones above.
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Loads the fields read by the validators and the later steps, such as serialno and
        // invoicecode for pullInvImage, invoicetypef7 and invoicetype for the type sync, and entry
        // for removeCache.
        List<String> list = e.getFieldKeys();

        list.add("buyer");
        list.add("asstact");
        list.add("invoicetype");
        list.add("pricetaxtotal");
        list.add("asstacttype");
        list.add("entry");
        list.add("material");
        list.add("quantity");
        list.add("measureunit");
        list.add("expenseitem");
        list.add("invoiceno");
        list.add("asstactname");
        list.add("expense");
        list.add("imageno");
        list.add("e_sourcebillid");
        list.add("e_sourcebillentryid");

        list.add("org"); // 组织
        list.add("billno");
        list.add("creator");
        list.add("modifier");
        list.add("createtime");
        list.add("modifytime");
        list.add("ispresent");
        list.add("price");//单价
        list.add("e_tax");//税额
        list.add("e_amount");//金额
        list.add("serialno");//电票流水号
        list.add("quantity");
        list.add("discountamt");
        list.add("e_pricetaxtotal");//含税金额
        list.add("isreffin");
        list.add("sourcebillid");
        list.add("sourcebilltype");
        list.add("buyertin");
        list.add("corebillno");
        list.add("corebillid");
        list.add("corebillentryseq");
        list.add("corebillentryid");
        list.add("e_relatedamt");
        list.add("e_unrelatedamt");
        list.add("unrelatedamt"); //关联开票(台账)金额
        list.add("e_unmatchamt");
        list.add("unmatchamt");
        list.add("billstatus");
        list.add("basecurrency");
        list.add("e_amountbase");
        list.add("discountamt");//折扣原币
        list.add("discountlocalamt");//折扣本币
        list.add("e_pricetaxtotalbase");//计算本位币合计值
        list.add("pricetaxtotalbase"); //本币含税金额
        list.add("amount");
        list.add("amountbase");
        list.add("exchangerate");
        list.add("entry.seq");
        list.add("e_relatedamt");
        list.add("currency");
        list.add("receivablessupp");
        list.add("exratetable");
        list.add("invoicetypef7");
        list.add("tax");
        list.add("businesssource");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only delegates to the base class.
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("InvoiceSubmitOp beginOperationTransaction begin .");
        DynamicObject[] invs = e.getDataEntities();

        //第三方临时数据修复
        ArApDataRepairHelper.repairApInvoiceDatas(invs);

        //提交时同步发票类型
        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        for (DynamicObject inv : invs) {
            Object invoicetype =  inv.get("invoicetypef7");

            // A null value or 0L counts as unset. The legacy text type is converted to a number,
            // and that number's primary key is written; an unknown number yields 0L, which
            // computeIfAbsent also stores in the map.
            if(invoicetype==null || invoicetype.equals(0L)){

                String invoicetypeStr = inv.getString("invoicetype");//发票类型"专用发票" "普通发票" 其他发票"
                //发票类型基础资料的pk
                Long pk = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(invoicetypeStr), v -> 0L);

                inv.set("invoicetypef7", pk);

            }else{

                // 如果新字段
                if(invoicetype instanceof DynamicObject ){

                    String number = ((DynamicObject) invoicetype).getString("number");
                    String value = InvoiceType.getValue(number);
                    if(value == null){
                        value = number;
                    }
                    inv.set("invoicetype",value);// 将基础资料中的值赋值到老字段中
                }
            }
        }
        logger.info("InvoiceSubmitOp beginOperationTransaction end .");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // Image pull registration runs before the tolerance check on the same entities.
        pullInvImage(dataEntities);

        BillToleranceValidator.busAmtValidator(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        removeCache(e.getDataEntities());
    }

    /**
     * Clears the "appendentryrows" cache entry keyed by bill id, the same key that
     * InvoiceSaveOp.appendHeadAmt writes. This happens only when the entry has more than 2000
     * rows: 2001 rows clears it, 2000 keeps it.
     */
    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            //单据体大于2000行 清除缓存
            if(rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

    /**
     * Does nothing unless the invoicecloud.invoicecloudxh setting is "false" or the pullimagexh
     * setting is "true". Otherwise it selects invoices with a serialno, as the save plugin does,
     * and registers ApInvoicePullImageECService on ap_pullinvimage. If no invoice qualifies,
     * nothing is registered.
     */
    private void pullInvImage(DynamicObject[] dataEntities) {
        //按配置决定是否拉取发票影像
        if ("false".equals(ErStdConfig.get("invoicecloud.invoicecloudxh")) || "true".equals(StdConfig.get("pullimagexh"))) {
            //走注册异步事务
            List<Object> invoiceIds = new ArrayList<>(64);
            //获取查验用参数（发票号码_发票代码）
            List<Object> invNoAndCodes = new ArrayList<>(64);
            //筛选电子发票(含流水号)
            for (DynamicObject invoice : dataEntities) {
                if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                    invoiceIds.add(invoice.getPkValue());
                    invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
                }
            }
            logger.info("InvoiceSubmitOp pullInvImage invoiceIds : " + invoiceIds);
            if (ObjectUtils.isEmpty(invoiceIds)) {
                return;
            }
            CommonParam param = new CommonParam();
            param.put("invoiceIds", invoiceIds);
            // finBillno is set as an option variable by the coordination path of InvoiceSaveOp; on
            // other submits this entry is null.
            param.put("finBillNo", getOption().getVariables().get("finBillno"));
            // Each registration gets a freshly generated global id as its uniquekey.
            param.put("uniquekey", DB.genGlobalLongId());
            param.put("invNoAndCodes", invNoAndCodes);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_pullinvimage", null, "fi", "ap",
                    "ApInvoicePullImageECService", param, "", invoiceIds);
        }
    }

}
