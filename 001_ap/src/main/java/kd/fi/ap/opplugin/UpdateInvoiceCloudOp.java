/*
 * After the operation's transaction, sends qualifying invoice ids to the invoice cloud pool,
 * unless the isSynchInvoiceCloud setting is "false". An invoice qualifies when its synstatus is
 * waitsynchro, it has a serial number, and one of two conditions holds. Either its org has an
 * enabled er_bd_kdinvoicecloudcfg record, or its seller tax number has an enabled
 * er_bd_kdinvoicecloudcfgct record. onPreparePropertys loads every field these checks read.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public class UpdateInvoiceCloudOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(UpdateInvoiceCloudOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("serialno");
        fieldKeys.add("istaxdeduction");
        fieldKeys.add("synstatus");
        fieldKeys.add("billno");
        fieldKeys.add("changesynstatustime");
        fieldKeys.add("buyertin");
        fieldKeys.add("org");
        fieldKeys.add("sellertin");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String isSynchInvoiceCloud = StdConfig.get("isSynchInvoiceCloud");
        // The comparison ignores case, and any other value, including null, lets synchronization
        // proceed.
        if ("false".equalsIgnoreCase(isSynchInvoiceCloud)) {
            return;
        }
        List<Long> invoiceIds = hasConfigCloudOrgIds(dataEntities);
        if (ObjectUtils.isEmpty(invoiceIds)) {
            logger.info("There is no qualified ap_invoice bill .");
            return;
        }
        CallCloudHelper.updateCloudInvoicePool(invoiceIds);
        // The success message is set only when at least one id was sent.
        getOperationResult().setMessage("updateCloud_is_success");
    }

    /**
     * Returns the ids of qualifying invoices, or an empty list when none pass.
     */
    private List<Long> hasConfigCloudOrgIds(DynamicObject[] dataEntities) {
        // 待同步状态且有流水号的才符合发票云同步
        dataEntities = Arrays.stream(dataEntities)
                .filter(bill -> "waitsynchro".equals(bill.getString("synstatus")))
                .filter(bill -> EmptyUtils.isNotEmpty(bill.getString("serialno")))
                .toArray(DynamicObject[]::new);
        // When no bill is waiting with a serial number, both config lookups are skipped.
        if (EmptyUtils.isEmpty(dataEntities)) {
            return new ArrayList<>(2);
        }
        // 收集组织和销方税号
        Set<Long> orgIds = new HashSet<>(64);
        Set<Object> sellertins = new HashSet<>(64);
        for (DynamicObject dataEntity : dataEntities) {
            // The sets remove duplicates, so each org and each seller tax number appears once in
            // the "in" filters.
            orgIds.add(dataEntity.getLong("org.id"));
            sellertins.add(dataEntity.get("sellertin"));
        }
        Map<Long, Boolean> hasEnableOrgMap = new HashMap<>(64);
        // Only enabled config records are loaded, and the loop records just which orgs have one.
        Map<Object, DynamicObject> cloudConfigs = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfg", "org", new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("enable", "=", Boolean.TRUE),
        });
        for (Map.Entry<Object, DynamicObject> entrySet : cloudConfigs.entrySet()) {
            hasEnableOrgMap.put(entrySet.getValue().getLong("org.id"), true);
        }
        Map<String, Boolean> hasEnableTaxNumMap = new HashMap<>(64);
        Map<Object, DynamicObject> cloudGroupConfigs = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct", "taxregnum", new QFilter[]{
                new QFilter("taxregnum", "in", sellertins),
                new QFilter("enable", "=", Boolean.TRUE)
        });
        for (Map.Entry<Object, DynamicObject> entrySet : cloudGroupConfigs.entrySet()) {
            hasEnableTaxNumMap.put(entrySet.getValue().getString("taxregnum"), Boolean.TRUE);
        }

        // The two tests are joined by OR. For example, a bill whose org has no enabled config
        // still qualifies if its sellertin matches an enabled group config. Missing keys default
        // to FALSE.
        return Arrays.stream(dataEntities)
                .filter(entity -> hasEnableOrgMap.getOrDefault(entity.getLong("org.id"), Boolean.FALSE)
                        || hasEnableTaxNumMap.getOrDefault(entity.getString("sellertin"), Boolean.FALSE))
                .map(inv -> inv.getLong("id")).collect(Collectors.toList());
    }

}
