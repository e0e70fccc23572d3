/*
 * Checks financial payable bills against the purchase orders, contracts and outsourcing orders
 * their detail rows link to, and adds a message when the linked totals run over. validate reads
 * two exec-control switches and the quantity tolerance schemes. It then fetches amount and
 * quantity limits for each linked core entry through remote services (queryCoreBill). Next it
 * totals the current bills with other stored payable bills per core entry, org and supplier
 * (getCtrlBillInfo), gets tolerance results for those totals, and compares row by row in
 * doValidate. The instance fields carry the switches, the tolerance flags and the operation key
 * between these steps, so the steps must run in this order.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.validator.validatorService.PaymentSecurityToleranceValidatorService;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.ToleranceHepler;

/**
 * 财务应付单付款安全性校验：按核心单据分录累计应付金额不能超过核心单据价税合计（允许超付时按容差校验），
 * 累计应付基本数量不能超过核心单据基本数量上限（有容差方案时按容差校验）。
 */
public class FinPaymentSecurityAuditValidator extends AbstractExecControlValidator{

    private final static Log logger = LogFactory.getLog(FinPaymentSecurityAuditValidator.class);
    /**
     * 是否控制数量
     */
    private boolean isValidataQty;
    /**
     * 是否控制金额
     */
    private boolean isValidataAmt;
    /**
     * 操作标识
     */
    private String operateKey;

    /**
     * True when no quantity tolerance scheme exists from ap_finapbill to pm_purorderbill;
     * doValidate then compares the sum directly with the upper limit instead of using the
     * tolerance result. Set in initToleranceScheme.
     */
    private boolean noOrderQtyTol;

    /**
     * Same flag for conm_purcontract, whose limit comes from the contract's baseqty.
     */
    private boolean noConQtyTol;

    /**
     * Same flag for sctm_scpo.
     */
    private boolean noScpoQtyTol;

    /**
     * Same flag for pm_om_purorderbill.
     */
    private boolean noPmomQtyTol;

    /**
     * Lists the bill and detail-entry fields that the checks read, including reference fields such
     * as biztype, payproperty, currency, material and e_baseunit, whose sub-properties
     * (biztype.number, payproperty.isbasedonamt, currency.amtprecision, e_baseunit.precision) are
     * read later; a new read in these methods needs its field here.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> lst = new HashSet<>(16);
        lst.add("billno");
        lst.add("org");
        lst.add("iswrittenoff");
        lst.add("ispremium");
        lst.add("istanspay");
        lst.add("asstact");
        lst.add("payproperty");
        lst.add("currency");
        lst.add("detailentry.corebillid");
        lst.add("detailentry.corebillentryid");
        lst.add("detailentry.corebilltype");
        lst.add("detailentry.seq");
        lst.add("detailentry.e_pricetaxtotal");
        lst.add("detailentry.e_baseunitqty");
        lst.add("biztype");
        lst.add("detailentry.material");
        lst.add("detailentry.e_baseunit");
        lst.add("detailentry.e_expensebillids_tag");
        return lst;
    }

    /**
     * Switches are read before anything else, so when both controls are off no tolerance lookup or
     * remote query runs. operateKey is assigned before queryCoreBill and getCtrlBillInfo because
     * both branch on "delete".
     */
    @Override
    public void validate() {

        initValidataLevel();

        if (!isValidataQty && !isValidataAmt) {
            logger.info("execcontrol is disable");
            return;
        }

        initToleranceScheme();

        // 单据操作所属的操作类型
        operateKey = this.getOperateKey();
        DynamicObject finApBill = this.dataEntities[0].getDataEntity();
        // Only the first bill in the batch decides this: on save, the whole batch is skipped
        // unless that bill is written off; any other operation always goes on to the checks.
        if (!finApBill.getBoolean("iswrittenoff") && "save".equals(operateKey)) {
            return;
        }
        Map<String, CoreBillInfo> coreBillInfoMap = queryCoreBill();
        // Turns per-core-entry limits into per-core-entry, org and supplier totals; the keys of
        // this map are the keys the tolerance lists and doValidate use.
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = getCtrlBillInfo(coreBillInfoMap);
        // The returned map is read under "qty" and "amt", each a list of aggregate keys;
        // doValidate treats a key found in a list as out of tolerance.
        Map<String, List<String>> toleranceResult = PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(coreBillInfoGroupByOrg,isValidataQty, isValidataAmt,"ap_finapbill");
        doValidate(coreBillInfoGroupByOrg,toleranceResult);

    }

    /**
     * Walks every row of every bill and looks up its aggregate by the same four-part key built in
     * getCtrlBillInfo. Rows with no aggregate add no message, so filtering done earlier (currency,
     * premium, expense bills) also silences the checks here. Messages are added per row, so one
     * row can get both an amount and a quantity message.
     */
    private void doValidate(Map<String, CoreBillInfo> coreBillInfoGroupByOrg,Map<String,List<String>> toleranceResult) {
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");
        // No aggregates means no row can match, so the loop is skipped entirely.
        if (coreBillInfoGroupByOrg.size() == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            // Premium and transfer-pay bills and bills whose business type number is 114-1 get no
            // messages, even though their rows may have been aggregated.
            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || "114-1".equals(bizTypeNum)) {
                continue;
            }
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            // When the payment property is amount-based, only the amount check runs for this
            // bill's rows.
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                // A zero id means the row has no core link; such rows were also left out of the
                // aggregates.
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                String coreBillName = null;
                // The display name fills the %3$s placeholder of the amount messages; the quantity
                // messages name the core bill type in their own text instead.
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "FinPaymentSecurityAuditValidator_0", "fi-ap-opplugin");
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "FinPaymentSecurityAuditValidator_1", "fi-ap-opplugin");
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "FinPaymentSecurityAuditValidator_2", "fi-ap-opplugin");
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "FinPaymentSecurityAuditValidator_3", "fi-ap-opplugin");
                }

                // Example: core bill 101, entry 202, org 1, supplier 5 gives "101_202_1_5"; the
                // same row in getCtrlBillInfo built the same key.
                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                // Null when the core entry was not returned by the services, its currency differs
                // from the bill's, or the bill was skipped during aggregation.
                if (info == null) {
                    continue;
                }
                // 容差规则校验金额
                if (isValidataAmt) {
                    // Without overpay permission the check is strict: core amount 1000 with summed
                    // payable amount 1000.01 gives compareTo < 0 and a message, while exactly 1000
                    // passes.
                    if (!info.isAllowOverPay()) {
                        if (info.getCoreBillAmt().compareTo(info.getSumAmt()) < 0) {
                            String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计应付金额，超过%3$s价税合计，请检查。", "FinPaymentSecurityAuditValidator_4", "fi-ap-opplugin"), billNo, row.getInt("seq"), coreBillName);
                            addMessage(dataEntity, msg);
                        }
                    } else {
                        // amtToleranceRs 中包含该分录 则代表金额差异超过容差范围
                        if (amtToleranceRs != null && amtToleranceRs.contains(key)) {
                            String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计应付金额与%3$s价税合计的差异超过容差范围，请检查。", "FinPaymentSecurityAuditValidator_5", "fi-ap-opplugin"), billNo, row.getInt("seq"), coreBillName);
                            addMessage(dataEntity, msg);
                        }
                    }
                }
                // 如果不是按金额付款 校验数量
                if (isValidataQty && !isAmtBase) {
                    if ("pm_purorderbill".equals(coreBillType)) {
                        // 如果没有容差方案 则直接比较累计数量与上限 如果有容差方案 则按容差校验结果
                        if (noOrderQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购订单查询的财务应付单累计基本数量超过采购订单收货上限基本数量，请检查。", "FinPaymentSecurityAuditValidator_6", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        } else {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购订单查询的财务应付单累计基本数量与采购订单收货上限基本数量的差异超过容差范围，请检查。", "FinPaymentSecurityAuditValidator_7", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        }

                    } else if ("conm_purcontract".equals(coreBillType)) {
                        if (noConQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购合同查询的财务应付单累计基本数量超过采购合同基本数量，请检查。", "FinPaymentSecurityAuditValidator_8", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        } else {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购合同查询的财务应付单累计基本数量与采购合同基本数量的差异超过容差范围，请检查。", "FinPaymentSecurityAuditValidator_9", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        }

                    } else if ("sctm_scpo".equals(coreBillType)) {
                        if (noScpoQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按委外采购订单查询的财务应付单累计基本数量超过委外采购订单收货上限基本数量，请检查。", "FinPaymentSecurityAuditValidator_10", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        } else {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按委外采购订单查询的财务应付单累计基本数量与委外采购订单收货上限基本数量的差异超过容差范围，请检查。", "FinPaymentSecurityAuditValidator_11", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        }
                    } else if ("pm_om_purorderbill".equals(coreBillType)) {
                        if (noPmomQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按简单委外订单查询的财务应付单累计基本数量超过简单委外订单收货上限基本数量，请检查。", "FinPaymentSecurityAuditValidator_12", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        } else {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按简单委外订单查询的财务应付单累计基本数量与简单委外订单收货上限基本数量的差异超过容差范围，请检查。", "FinPaymentSecurityAuditValidator_13", "fi-ap-opplugin"), billNo, row.getInt("seq"));
                                addMessage(dataEntity, msg);
                            }
                        }
                    }
                }

            }
        }


    }

    /**
     * Builds one aggregate per core entry, org and supplier. It starts from the current bills'
     * rows and then adds amounts and quantities from other stored payable bills. Example: two
     * current rows on the same key with 300 and 200 give 500; a stored bill row with 400 on that
     * key raises SumAmt to 900, which doValidate compares with the core amount.
     */
    private Map<String, CoreBillInfo> getCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfo) {
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);
        // No core limits means nothing to aggregate; the history query is skipped too.
        if (coreBillInfo.size() == 0) {
            return coreBillInfoGroupByOrg;
        }
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> curBillIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Bills without rows are skipped here as well, which also keeps get(0) below from
            // failing on an empty entry.
            if (bill.getDynamicObjectCollection("detailentry").isEmpty()) {
                continue;
            }
            // The expense tag of the first row decides for the whole bill; here a non-empty tag
            // excludes the bill, and in the history loop the tag is checked per row.
            String expenseBillIds = bill.getDynamicObjectCollection("detailentry").get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || isExpenseBill) {
                continue;
            }
            // Remembered so the history query below does not add these bills a second time from
            // stored values.
            curBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");
            int amtPrecision = bill.getInt("currency.amtprecision");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    continue;
                }
                String coreKey = coreBillId + "_" + coreBillEntryId;
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if (info == null) {
                    continue;
                }
                Long coreCurrencyId = info.getCurrencyId();
                // A core entry in a different currency than the bill is not aggregated, so amounts
                // are only ever summed within one currency.
                if (!coreCurrencyId.equals(currencyId)) {
                    continue;
                }
                // Only core bills that matched a limit enter the history filter, which keeps the
                // history query to linked core bills.
                coreBillIds.add(coreBillId);
                int qtyPrecision = row.getInt("e_baseunit.precision");
                Long materialId = row.getLong("material.id");
                String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                if (ctrlInfo == null) {
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setSupplierId(supplierId);
                    ctrlInfo.setOrgId(orgId);
                    ctrlInfo.setCoreBillType(info.getCoreBillType());
                    ctrlInfo.setMaterialId(materialId);
                    ctrlInfo.setCurrencyId(coreCurrencyId);
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                    ctrlInfo.setQtyPrecision(qtyPrecision);
                    ctrlInfo.setAmtPrecision(amtPrecision);
                    // On delete the current bills must not count, so a new aggregate starts at
                    // zero and, below, later rows on the same key are skipped; the totals then
                    // hold only the other stored bills.
                    if ("delete".equals(operateKey)) {
                        ctrlInfo.setSumAmt(BigDecimal.ZERO);
                        ctrlInfo.setSumBaseQty(BigDecimal.ZERO);
                    } else {
                        ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                        ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                    }
                    coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
                } else {
                    if ("delete".equals(operateKey)) {
                        continue;
                    }
                    // Summing both quantity and amount on every non-delete row lets several rows,
                    // or several bills in one batch, share one aggregate.
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
                }
            }
        }
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter coreBillIdFilter = new QFilter("detailentry.corebillid", "in", coreBillIds);
        // Stored bills with billstatus A are left out of the history totals, as are premium and
        // transfer-pay bills.
        QFilter statusFilter = new QFilter("billstatus", "!=", "A");
        QFilter premFilter = new QFilter("ispremium", "=", false);
        QFilter transFilter = new QFilter("istanspay", "=", false);
        // 查询历史付款类单据中核心单据 核心单据分录 金额 基本数量
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_finapbill", "id,org,asstact,currency,detailentry.corebillid corebillid,detailentry.corebillentryseq corebillseq,detailentry.e_baseunitqty baseqty,detailentry.e_pricetaxtotal amt,detailentry.corebillentryid corebillentryid,detailentry.e_expensebillids_tag", new QFilter[]{orgFilter, coreBillIdFilter, statusFilter, premFilter, transFilter});
        for (DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            // Current bills are already counted from their in-memory rows, which may differ from
            // what is stored; counting them again would double their share.
            if (curBillIds.contains(billId)) {
                continue;
            }
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (isExpenseBill) {
                continue;
            }
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long corebillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            // The key is built the same way as ctrlCoreKey; history rows for an org, supplier or
            // core entry that no current row touches find no aggregate and are dropped.
            String key = corebillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if (info == null) {
                continue;
            }
            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            // History rows in another currency than the aggregate are ignored, matching the
            // currency rule for current rows.
            if (infoCurrencyId.equals(historyCurrencyId)) {
                info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
                info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
            }
        }
        return coreBillInfoGroupByOrg;
    }


    /**
     * 查询核心单据信息
     */
    private Map<String, CoreBillInfo> queryCoreBill() {
        // 付款类单据中的  核心单据 各个核心单据明细
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        // Each map holds core bill id to the set of linked entry ids for one core bill type; sets
        // drop duplicate entries from several rows or bills.
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            boolean isPremium = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            if (entry.size() == 0) {
                continue;
            }
            String expenseBillIds = entry.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            // Premium, transfer-pay and expense-tagged bills are skipped here, so their rows never
            // reach the remote services.
            if (isPremium || isTanspay || isExpenseBill) {
                continue;
            }
            for (DynamicObject row : entry) {
                BigDecimal qty = row.getBigDecimal("e_baseunitqty");
                // On delete, rows with a positive base quantity are not looked up, so only rows
                // with zero or negative quantity can get limits and be checked.
                if ("delete".equals(operateKey) && qty.compareTo(BigDecimal.ZERO) > 0) {
                    continue;
                }
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0 || coreBillEntryId == 0) {
                    continue;
                }
                String coreBillType = row.getString("corebilltype");
                // Only these four core bill types are collected; rows linked to any other type get
                // no limits and are never checked.
                if ("pm_purorderbill".equals(coreBillType)) {
                    Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if (coreOrderBillEntryIds == null) {
                        coreOrderBillEntryIds = new HashSet<>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
                    } else {
                        coreOrderBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("conm_purcontract".equals(coreBillType)) {
                    Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if (coreConBillEntryIds == null) {
                        coreConBillEntryIds = new HashSet<>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId, coreConBillEntryIds);
                    } else {
                        coreConBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("sctm_scpo".equals(coreBillType)) {
                    Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if (coreOmBillEntryIds == null) {
                        coreOmBillEntryIds = new HashSet<>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
                    } else {
                        coreOmBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    Set<Long> corePmOmBillEntryIds = corePmOmBillInfo.get(coreBillId);
                    if (corePmOmBillEntryIds == null) {
                        corePmOmBillEntryIds = new HashSet<>(16);
                        corePmOmBillEntryIds.add(coreBillEntryId);
                        corePmOmBillInfo.put(coreBillId, corePmOmBillEntryIds);
                    } else {
                        corePmOmBillEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }
        // Keyed by core bill id and entry id ("101_202"); getCtrlBillInfo looks limits up with
        // that same key.
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        // 查询各核心单据中的金额数量并进行封装
        if (coreOrderBillInfo.size() > 0) {
            logger.info(coreOrderBillInfo.toString());
            // Each service receives its id-to-entry-ids map and returns one map per core bill with
            // an entryinfo list, which setCoreBillInfoMap unpacks.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            logger.info(orderInfo.toString());
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }
        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
        }
        if (corePmOmBillInfo.size() > 0) {
            // Simple outsourcing orders are served by a method with a different name, but its
            // result is read with the same keys as the others.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[]{corePmOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
        }
        return coreBillInfoMap;
    }

    /**
     * Flattens service results into one CoreBillInfo per core entry: bill-level values (overpay
     * permission, supplier, currency) are copied onto each entry, while org, amount and quantity
     * limit come from the entry. An existing key is overwritten by a later result with the same
     * bill and entry ids.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params, String coreBillType) {
        String key;
        for (Map<String, Object> map : params) {
            boolean isAllowOverPay = (Boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("invoicesupplier");
            Long currencyId = (Long) map.get("settlecurrency");
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            for (Map<String, Object> entry : entrys) {
                CoreBillInfo info = new CoreBillInfo();
                Long entryId = (Long) entry.get("entryid");
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setCoreBillEntryId(entryId);
                info.setAllowOverPay(isAllowOverPay);
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                // Orders supply receivebaseqtyup; when it is absent, as for contracts, baseqty is
                // used, matching the target fields passed to the tolerance scheme lookup.
                Object baseQty = entry.get("receivebaseqtyup");
                if (baseQty == null) {
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal) baseQty);
                key = id + "_" + entryId;
                coreBillInfoMap.put(key, info);
            }
        }
    }

    /**
     * 判断该校验控制的严禁水平
     */
    private void initValidataLevel() {
        // SZJK-PRE-0087 switches on the amount check and SZJK-PRE-0088 the quantity check. The
        // flags are only ever set to true here, so a control that is missing or disabled leaves
        // its check off.
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable", new QFilter[]{new QFilter("number", "in", new String[]{"SZJK-PRE-0087", "SZJK-PRE-0088"})});
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0087".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataAmt = true;
                }
            } else if ("SZJK-PRE-0088".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataQty = true;
                }
            }
        }
    }

    /**
     * Each flag is the negation of the scheme lookup for ap_finapbill against one core bill type,
     * comparing e_baseunitqty with the same limit field that setCoreBillInfoMap reads for that
     * type.
     */
    private void initToleranceScheme() {
        noOrderQtyTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill","pm_purorderbill","e_baseunitqty","receivebaseqtyup");
        noConQtyTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill","conm_purcontract","e_baseunitqty","baseqty");
        noScpoQtyTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill","sctm_scpo","e_baseunitqty","receivebaseqtyup");
        noPmomQtyTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill","pm_om_purorderbill","e_baseunitqty","receivebaseqtyup");
    }

}
