/*
 * Refreshes invoice statuses from the invoice cloud after the operation's transaction and saves
 * the changed bills. For invoices whose new status is non-empty and not "0", it then runs the
 * sendinvmsgwarn operation on related ap_finapbill and ap_payapply bills. The validator is added
 * only when isSynchInvoiceCloud is not "false". endOperationTransaction queries the cloud, writes
 * back statuses, saves, and passes the collected invoice and org ids to updateApInvStatus. That
 * method sends warnings unless the sendwarnmsg option variable is "false".
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.UpdateInvStatusValidator;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class UpdateInvoiceStatusOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(UpdateInvoiceStatusOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("serialno");
        fieldKeys.add("invoicestatus");
        fieldKeys.add("synstatus");
        fieldKeys.add("billno");
        fieldKeys.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String isSynchInvoiceCloud = StdConfig.get("isSynchInvoiceCloud");
        // The comparison ignores case, and a null setting still adds the validator.
        if ("false".equalsIgnoreCase(isSynchInvoiceCloud)) {
            return;
        }
        UpdateInvStatusValidator invStuValidator = new UpdateInvStatusValidator();
        e.addValidator(invStuValidator);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取组织和其对应的发票流水号
        Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(dataEntities);
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        // An empty or null result leaves the bills untouched. Otherwise statuses are keyed by
        // serial number, and Collectors.toMap throws IllegalStateException if two returned
        // invoices share a serial number.
        if (ObjectUtils.isEmpty(invoiceVOS)) {
            return;
        }
        // 组织发票数据
        Map<String, String> invoiceVoMap = invoiceVOS.stream().collect(
                Collectors.toMap(InvoiceVO::getSerialNo, InvoiceVO::getInvoiceStatus));
        Set<Long> invoiceIds = new HashSet<>(32);
        Set<Long> orgIds = new HashSet<>(8);
        List<DynamicObject> needSaveInvoices = new ArrayList<>(32);
        for (DynamicObject invoice : dataEntities) {
            String serialNo = invoice.getString("serialno");
            // Only bills whose serial number maps to a non-empty cloud status are updated and
            // saved.
            if (StringUtils.isNotEmpty(invoiceVoMap.get(serialNo))) {
                String invStatus = invoiceVoMap.get(serialNo);
                invoice.set("invoicestatus", invStatus);
                needSaveInvoices.add(invoice);
                // A status of "0" is saved but triggers no warning, while any other status, such
                // as "2", adds the invoice id and its org to the warning inputs.
                if (!"0".equals(invStatus) && StringUtils.isNotEmpty(invStatus)) {
                    invoiceIds.add(invoice.getLong("id"));
                    orgIds.add(invoice.getLong("org.id"));
                }
            }
        }
        if (needSaveInvoices.isEmpty()) {
            return;
        }
        // Statuses are saved before the warning step runs.
        SaveServiceHelper.save(needSaveInvoices.toArray(new DynamicObject[0]));
        // 更新应付发票状态
        updateApInvStatus(invoiceIds, orgIds);

    }

    /**
     * Finds payables and payment applications linked to the given invoices within the given orgs,
     * and runs sendinvmsgwarn on each group it finds.
     */
    private void updateApInvStatus(Set<Long> invoiceIds, Set<Long> orgIds) {

        // 处理发送预警消息得操作
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // The value comes from this operation's option variables. Only the exact string "false"
        // suppresses warnings, so an absent variable still sends them.
        String isTaskSys = variables.get("sendwarnmsg");

        logger.info("查询应付发票开始，isTaskSys：" + isTaskSys);

        if (!"false".equals(isTaskSys)) {
            // 应付
            QFilter filter = new QFilter("org", "in", orgIds);
            filter.and(new QFilter("inventry.invid", "in", invoiceIds));
            DataSet finApDataSet = QueryServiceHelper.queryDataSet("query_finap_id", "ap_finapbill", "id",
                    new QFilter[]{filter}, "");

            // The operation is invoked only when the query returns at least one bill id.
            if (finApDataSet.hasNext()) {
                List<Long> finApBillIds = new ArrayList<>(8);
                for (Row finApRow : finApDataSet) {
                    finApBillIds.add(finApRow.getLong("id"));
                }
                logger.info("财务应付单发送预警消息开始" + finApBillIds);

                // A fresh OperateOption is used, so this operation's variables, including
                // sendwarnmsg, are not passed on.
                OperationServiceHelper.executeOperate("sendinvmsgwarn", "ap_finapbill",
                        finApBillIds.toArray(new Long[0]), OperateOption.create());

                logger.info("财务应付单发送预警消息结束");
            }

            QFilter filter11 = new QFilter("settleorg", "in", orgIds);
            filter11.and(new QFilter("inventry.invid", "in", invoiceIds));
            DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply_id", "ap_payapply", "id",
                    new QFilter[]{filter11}, "");

            // As with payables, the operation runs only when at least one payment application
            // matches.
            if (applyDataSet.hasNext()) {
                List<Long> applyIds = new ArrayList<>(8);
                for (Row applyRow : applyDataSet) {
                    applyIds.add(applyRow.getLong("id"));
                }
                logger.info("付款申请单发送预警消息开始" + applyIds);

                OperationServiceHelper.executeOperate("sendinvmsgwarn", "ap_payapply",
                        applyIds.toArray(new Long[0]), OperateOption.create());

                logger.info("付款申请单发送预警消息结束");
            }
        }

    }

}
