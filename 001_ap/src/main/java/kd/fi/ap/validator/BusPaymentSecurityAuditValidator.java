/*
 * Checks estimated payable bills against the purchase orders, contracts, outsourcing orders and
 * simple outsourcing orders their rows are linked to. For each linked source line it compares the
 * accumulated price-tax total and base quantity with that line's limits. validate reads two
 * exec-control switches and stops when both are off, then records which source types have a
 * quantity tolerance scheme. It fetches source-line limits from the supply-chain services, keyed
 * "billId_entryId". getCtrlBillInfo regroups these by source line, org and supplier, adding rows
 * from the bills in this batch and from saved bills read from the database. A tolerance service
 * and doValidate then decide which rows get messages; the flag fields are written by validate's
 * first two calls and read by doValidate, so that order must hold.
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
 *      暂估应付单审核校验：
 *      1. 按关联核心单据行、组织、供应商汇总的暂估应付单价税合计，不允许超过核心单据价税合计（或超出容差范围）
 *      2. 按关联核心单据行、组织、供应商汇总的暂估应付单基本数量，不允许超过核心单据基本数量上限（或超出容差范围）
 *
 * */
public class BusPaymentSecurityAuditValidator extends AbstractExecControlValidator {

    private static final Log logger = LogFactory.getLog(BusPaymentSecurityAuditValidator.class);

    /**
     * 基本数量
     * */
    private boolean isValidataQty;

    /**
     * 价税合计
     * */
    private boolean isValidataAmt;

    /**
     * 订单没有公差档案
     * */
    private boolean noOrderQtyTol;

    /**
     * 合同没有公差档案
     * */
    private boolean noConQtyTol;

    /**
     * 委外采购订单没有公差档案
     * */
    private boolean noScpoQtyTol;

    /**
     * 简单委外订单没有公差档案
     * */
    private boolean noPmomQtyTol;

    /**
     * Adds the entry material, base unit and expense-bill tag fields to the properties prepared
     * for the bills under check. getCtrlBillInfo reads the material and the base unit precision,
     * and every pass over the bills reads the tag to skip expense estimates.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("entry.e_material");
        fields.add("entry.e_baseunit");
        fields.add("entry.e_expensebillids_tag");
        return fields;
    }

    /**
     * The steps run in a fixed order. The switch flags come first, so a disabled control returns
     * before any query or service call. The tolerance flags come next because doValidate branches
     * on them. Grouping needs the source-line map, and the tolerance service needs the grouping.
     */
    @Override
    public void validate() {
        this.initValidataLevel();
        // With both controls off nothing is queried and no message is added.
        if(!isValidataQty && !isValidataAmt) {
            logger.info("execcontrol is disable");
            return;
        }

        // 核心单据对应公差档案情况
        this.initToleranceScheme();
        // Keys are "coreBillId_coreBillEntryId", one per source line returned by the services,
        // holding its limits, currency, org, supplier and overpay flag.
        Map<String, CoreBillInfo> coreBillInfoMap = this.queryCoreBill();

        // 按关联单据行、组织、供应商分组汇总金额和数量，供后面校验使用
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = getCtrlBillInfo(coreBillInfoMap);

        // 计算容差校验结果
        Map<String, List<String>> toleranceResult = PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(coreBillInfoGroupByOrg, isValidataQty, isValidataAmt, "ap_busbill");

        // doValidate reads the lists stored under "qty" and "amt" in the service result and tests
        // them for the four-part grouped keys.
        this.doValidate(coreBillInfoGroupByOrg, toleranceResult);
    }

    /**
     * Walks the same bills as getCtrlBillInfo with the same skip rules and rebuilds the four-part
     * key for each linked row. It adds one message per failed check, so a single row can receive
     * both an amount message and a quantity message.
     */
    private void doValidate(Map<String, CoreBillInfo> coreBillInfoGroupByOrg, Map<String, List<String>> toleranceResult) {
        // An empty grouping means no row had a source line with a matching currency, so there is
        // nothing to compare.
        if(coreBillInfoGroupByOrg.size() == 0) {
            return;
        }

        // Either list may be null; every use below checks for null first.
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");
        for(ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String billNo = bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entry");
            // The expense tag is taken from the first entry row only. An empty entry yields null,
            // so such a bill is not treated as an expense estimate.
            String expenseBillIds = billEntry.size() == 0 ? null : billEntry.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);

            //调整单据、重估单据、费用暂估单以及业务类型114-1的单据不做校验
            if(bill.getBoolean("isadjust")
                    || bill.getBoolean("isrevaluation")
                    || isExpenseBill
                    || "114-1".equals(bizTypeNum)) {
                continue;
            }

            // Org and supplier are read exactly as in getCtrlBillInfo so the rebuilt key matches
            // the grouped one.
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                // A zero source bill id or source line id marks an unlinked row; such rows are
                // neither grouped nor checked.
                if(coreBillId.longValue() == 0L || coreBillEntryId.longValue() == 0L) {
                    continue;
                }
                // The source type chooses the display name used in the messages. For any other
                // type the name stays null, and such rows find no grouped info because
                // queryCoreBill only asks about these four types.
                String coreBillType = row.getString("e_corebilltype");
                String coreBillName = null;
                if("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单","BusPaymentSecurityAuditValidator_0","fi-ap-opplugin", new Object[0]);
                } else if("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同","BusPaymentSecurityAuditValidator_1","fi-ap-opplugin", new Object[0]);
                } else if("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单","BusPaymentSecurityAuditValidator_2","fi-ap-opplugin", new Object[0]);
                } else if("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单","BusPaymentSecurityAuditValidator_3","fi-ap-opplugin", new Object[0]);
                }

                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_"  + supplierId;
                // Info is absent when the services returned nothing for the line or when the
                // source currency differed from this bill's currency.
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                if(info == null) { // 无汇总信息，无需做校验
                    continue;
                }
                if(isValidataAmt) {
                    // 不允许超付
                    if(!info.isAllowOverPay()) {
                        // Without overpay, any excess fails. A source total of 1000.00 against an
                        // accumulated 1000.01 makes compareTo return -1 and adds a message, while
                        // equal values pass.
                        if (info.getCoreBillAmt().compareTo(info.getSumAmt()) < 0) {
                            String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计应付金额，超过%3$s价税合计，请检查。"
                                            , "BusPaymentSecurityAuditValidator_4", "fi-ap-opplugin", new Object[0])
                                    , billNo, row.getInt("seq"), coreBillName);
                            addMessage(data, msg);
                        }
                    } else {
                        // With overpay allowed, only the tolerance service decides; a key absent
                        // from the "amt" list passes.
                        if(amtToleranceRs != null && amtToleranceRs.contains(key)) {
                            String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计应付金额与"
                                                    + "%3$s价税合计的差异超过容差范围，请检查。"
                                            , "BusPaymentSecurityAuditValidator_5", "fi-ap-opplugin", new Object[0])
                                    , billNo, row.getInt("seq"), coreBillName);
                            addMessage(data, msg);
                        }
                    }
                }

                // 付款属性非按金额时才校验基本数量
                if(isValidataQty && !isAmtBase) {
                    if("pm_purorderbill".equals(coreBillType)) {
                        if(noOrderQtyTol) {
                            if(info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购订单查询的暂估应付单累计"
                                                                + "基本数量超过采购订单收货上限基本数量，请检查。"
                                        , "BusPaymentSecurityAuditValidator_6", "fi-ap-opplugin", new Object[0])
                                        , billNo, row.getInt("seq"));
                                addMessage(data, msg);
                            }
                        } else {
                            if(qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购订单查询的暂估应付单累计基本"
                                                                + "数量与采购订单收货上限基本数量的差异超过容差范围，请检查。"
                                        , "BusPaymentSecurityAuditValidator_7", "fi-ap-opplugin", new Object[0])
                                        , billNo, row.getInt("seq"));
                                addMessage(data, msg);
                            }
                        }
                    } else if("conm_purcontract".equals(coreBillType)) {
                        // For contracts the scheme is looked up against "baseqty" in
                        // initToleranceScheme, matching the message wording about base quantity
                        // rather than a receipt upper limit.
                        if(noConQtyTol) {
                            if(info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购合同查询的暂估应付单累计"
                                                                + "基本数量超过采购合同基本数量，请检查。"
                                        , "BusPaymentSecurityAuditValidator_8", "fi-ap-opplugin", new Object[0])
                                        , billNo, row.getInt("seq"));
                                addMessage(data, msg);
                            }
                        } else {
                            if(qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购合同查询的暂估应付单累计基本"
                                                                + "数量与采购合同基本数量的差异超过容差范围，请检查。"
                                        , "BusPaymentSecurityAuditValidator_9", "fi-ap-opplugin", new Object[0])
                                        , billNo, row.getInt("seq"));
                                addMessage(data, msg);
                            }
                        }
                    } else if("sctm_scpo".equals(coreBillType)) {
                        // Same two-way choice for outsourcing purchase orders, using noScpoQtyTol.
                        if(noScpoQtyTol) {
                            if(info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按委外采购订单查询的暂估应付单累计"
                                                                + "基本数量超过委外采购订单收货上限基本数量，请检查。"
                                        , "BusPaymentSecurityAuditValidator_10", "fi-ap-opplugin", new Object[0])
                                        , billNo, row.getInt("seq"));
                                addMessage(data, msg);
                            }
                        } else {
                            if(qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按委外采购订单查询的暂估应付单累计基本"
                                                                + "数量与委外采购订单收货上限基本数量的差异超过容差范围，请检查。"
                                        , "BusPaymentSecurityAuditValidator_11", "fi-ap-opplugin", new Object[0])
                                        , billNo, row.getInt("seq"));
                                addMessage(data, msg);
                            }
                        }
                    } else if("pm_om_purorderbill".equals(coreBillType)) {
                        // Same two-way choice for simple outsourcing orders, using noPmomQtyTol.
                        if(noPmomQtyTol) {
                            if(info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按简单委外订单查询的暂估应付单累计"
                                                                + "基本数量超过简单委外订单收货上限基本数量，请检查。"
                                        , "BusPaymentSecurityAuditValidator_12", "fi-ap-opplugin", new Object[0])
                                        , billNo, row.getInt("seq"));
                                addMessage(data, msg);
                            }
                        } else {
                            if(qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按简单委外订单查询的暂估应付单累计基本"
                                                                + "数量与简单委外订单收货上限基本数量的差异超过容差范围，请检查。"
                                        , "BusPaymentSecurityAuditValidator_13", "fi-ap-opplugin", new Object[0])
                                        , billNo, row.getInt("seq"));
                                addMessage(data, msg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 按关联单据、关联单据行、组织、供应商汇总（关联单据币别需与本单一致）
     * */
    private Map<String,  CoreBillInfo> getCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfo) {
        // Builds a total per source line, org and supplier. Rows of the bills in this batch are
        // added first, then rows of saved bills read from the database. Each group copies the
        // source line's limits, currency and overpay flag, so the checks only need this map and
        // the tolerance lists.
        Map<String,  CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);
        // Without source info the result is empty, and no database query runs with empty id sets.
        if(coreBillInfo.size() == 0) {
            return coreBillInfoGroupByOrg;
        }

        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> curBillIds = new HashSet<>(16);
        // The operate key is read once; "delete" changes how totals are seeded below.
        String operateKey = this.getOperateKey();

        Set<Long> orgIds = new HashSet<>(16);
        for(ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            if(entry.size() == 0) {
                continue;
            }
            String expenseBillIds = entry.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);

            //调整单据、重估单据、费用暂估单以及业务类型114-1的单据不做校验
            if(bill.getBoolean("isadjust")
                    || bill.getBoolean("isrevaluation")
                    || isExpenseBill
                    || "114-1".equals(bill.getString("biztype.number"))) {
                continue;
            }

            // These ids let the database pass skip saved copies of bills in this batch, so their
            // current in-memory rows are counted once and stored values are ignored.
            curBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");
            int amtPrecision = bill.getInt("currency.amtprecision");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id");
            for(DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if(coreBillId.longValue() == 0L || coreBillEntryId.longValue() == 0L) {
                    continue;
                }

                // Looks up the two-part key built by setCoreBillInfoMap.
                String coreKey = coreBillId + "_" + coreBillEntryId;
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if(info == null) {
                    continue;
                }

                Long coreCurrencyId = info.getCurrencyId();
                // 关联单据币别要等于暂估单币别
                if(!coreCurrencyId.equals(currencyId)) {
                    continue;
                }


                // Only source bills of kept rows narrow the history query below.
                coreBillIds.add(coreBillId);
                int qtyPrecision = row.getInt("e_baseunit.precision");
                Long materialId = row.getLong("e_material.id");
                // Org and supplier are part of the key, so one source line used by two orgs or
                // suppliers gets separate totals. Each total is compared with the full source line
                // limits.
                String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                if(ctrlInfo == null) {
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setCoreBillType(info.getCoreBillType());
                    ctrlInfo.setSupplierId(supplierId);
                    ctrlInfo.setMaterialId(materialId);
                    ctrlInfo.setOrgId(orgId);
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                    ctrlInfo.setCurrencyId(coreCurrencyId);
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                    ctrlInfo.setQtyPrecision(qtyPrecision);
                    ctrlInfo.setAmtPrecision(amtPrecision);
                    // On delete, totals start at zero and later rows with the same key are
                    // skipped. The bill being deleted then adds nothing, and only saved bills from
                    // the database fill the totals.
                    if("delete".equals(operateKey)) {
                        ctrlInfo.setSumAmt(BigDecimal.ZERO);
                        ctrlInfo.setSumBaseQty(BigDecimal.ZERO);
                    } else {
                        ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                        ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                    }
                    coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
                } else {
                    if("delete".equals(operateKey)) {
                        continue;
                    }
                    // Rows sharing a key add up across rows and bills: 30 and 20 units linked to
                    // the same line and org and supplier give 50.
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
                }
            }
        }

        // 读库补充单据已保存数据
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter coreBillIdFilter = new QFilter("entry.corebillid", "in", coreBillIds);
        // The filters match the in-memory skips: saved bills in the same orgs and source bills
        // whose status is not "A", excluding adjustments, revaluations, already revalued originals
        // and business type 114-1.
        QFilter statusFilter = new QFilter("billstatus", "!=", "A");
        QFilter woffFilter = new QFilter("isadjust", "=", Boolean.FALSE);
        // 过滤掉重估单据和已重估的原始单据
        QFilter revalFilter = new QFilter("isrevaluation", "=", Boolean.FALSE)
                .and(new QFilter("hadrevaluation", "=", Boolean.FALSE));
        QFilter bizTypeFilter = new QFilter("biztype.number", "!=", "114-1");
        // Entry fields are selected under aliases, so each returned record carries one entry row's
        // source ids, base quantity and amount.
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_busbill"
                , "id,org,asstact,currency,biztype.number,entry.corebillid corebillid,entry.corebillentryid corebillentryid,entry.e_corebillentryseq corebillseq,entry.e_baseunitqty baseqty,entry.e_pricetaxtotal amt,entry.e_expensebillids_tag"
                , new QFilter[] {orgFilter, coreBillIdFilter, statusFilter, woffFilter, revalFilter, bizTypeFilter});
        for(DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            // Bills in this batch were already counted from memory.
            if(curBillIds.contains(billId)) {
                continue;
            }

            // The tag is read per returned record here, whereas the in-memory passes read it from
            // the first entry row.
            String expenseBillIds = bill.getString("entry.e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);

            //费用暂估单不做校验
            if(isExpenseBill) {
                continue;
            }

            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long coreBillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_"  + asstactId;
            // A record counts only when its source bill, line, org and supplier all match a group
            // built above; other records are ignored.
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if(info == null) {
                continue;
            }

            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            // Records in another currency are not added. A saved row of 200 in a different
            // currency leaves the total unchanged.
            if(infoCurrencyId.equals(historyCurrencyId)) {
                info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
                info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
            }
        }

        return coreBillInfoGroupByOrg;
    }

    /**
     * 关联单据信息
     * */
    private Map<String, CoreBillInfo> queryCoreBill() {
        // Collects, per source type, a map from source bill id to the set of its linked line ids.
        // Each map is sent to the matching service, and the answers are merged into one map keyed
        // "billId_entryId".
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        for(ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            if(entry.size() == 0) {
                continue;
            }

            String expenseBillIds = entry.get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);

            boolean isAdjust = bill.getBoolean("isadjust");
            boolean isReval = bill.getBoolean("isrevaluation");

            if(isAdjust || isReval
                    || isExpenseBill) {
                continue;
            }

            for(DynamicObject row : entry) {
                BigDecimal qty = row.getBigDecimal("e_baseunitqty");
                // During delete, only rows with a base quantity at or below zero are requested.
                // Rows with a positive quantity get no source info, so getCtrlBillInfo skips them.
                if("delete".equals(getOperateKey()) && qty.compareTo(BigDecimal.ZERO) > 0) {
                    continue;
                }
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if(coreBillId.longValue() == 0L || coreBillEntryId.longValue() == 0L) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                // Sets keep each line id once even when several rows link to the same source line.
                if("pm_purorderbill".equals(coreBillType)){
                    Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if(coreOrderBillEntryIds == null) {
                        coreOrderBillEntryIds = new HashSet<>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
                    } else {
                        coreOrderBillEntryIds.add(coreBillEntryId);
                    }
                } else if("conm_purcontract".equals(coreBillType)) {
                    Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if(coreConBillEntryIds == null) {
                        coreConBillEntryIds = new HashSet<>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId, coreConBillEntryIds);
                    } else {
                        coreConBillEntryIds.add(coreBillEntryId);
                    }
                } else if("sctm_scpo".equals(coreBillType)) {
                    Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if(coreOmBillEntryIds == null) {
                        coreOmBillEntryIds = new HashSet<>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
                    } else {
                        coreOmBillEntryIds.add(coreBillEntryId);
                    }
                } else if("pm_om_purorderbill".equals(coreBillType)) {
                    Set<Long> corePmOmBillEntryIds = corePmOmBillInfo.get(coreBillId);
                    if(corePmOmBillEntryIds == null) {
                        corePmOmBillEntryIds = new HashSet<>(16);
                        corePmOmBillEntryIds.add(coreBillEntryId);
                        corePmOmBillInfo.put(coreBillId, corePmOmBillEntryIds);
                    } else {
                        corePmOmBillEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }

        // Each service is called only when its map is non-empty, and all results go into the same
        // map.
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        if(coreOrderBillInfo.size() > 0) {
            // invokeBizService returns an Object, which is cast to a list of maps. The type tag
            // passed along records which kind of source bill each entry came from.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("scmc","pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[] {coreOrderBillInfo});
            this.setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
        }


        if(coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc","conm","PurConmService","queryOverPayParamAndAmount", new Object[] { coreConBillInfo });
            this.setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }

        if(coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc","sctm","ScPoService","queryOverPayParamAndAmount", new Object[] {coreOmBillInfo});
            this.setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
        }

        if(corePmOmBillInfo.size() > 0) {
            // Simple outsourcing orders use a different service method, but their result is read
            // with the same keys by setCoreBillInfoMap.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("scmc","pm", "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[] {corePmOmBillInfo});
            this.setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
        }
        return coreBillInfoMap;
    }

    /**
     * Creates one CoreBillInfo per entry line of each returned source bill. The overpay flag, bill
     * id, supplier and currency come from the header map, while org, sequence, amount and quantity
     * limit come from each entry map. Unboxing a missing "isallowoverpay" or "seq" value throws
     * NullPointerException.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params, String coreBillType) {
        for(Map<String, Object> map : params) {
            boolean isAllowOverPay = (Boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("invoicesupplier");
            CoreBillInfo info;
            // Header currency and supplier are shared by all entry lines of the bill; org is read
            // per entry from "settleorg".
            Long currencyId = (Long) map.get("settlecurrency");
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");

            for(Map<String, Object> entry : entrys) {
                info = new CoreBillInfo();
                int seq = (Integer) entry.get("seq");
                Long entryId = (Long) entry.get("entryid");
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setCoreBillEntryId(entryId);
                info.setAllowOverPay(isAllowOverPay);
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setCoreBillEntrySeq(seq);
                info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));

                // 优先取收货上限基本数量，没有时取基本数量
                Object baseQty = entry.get("receivebaseqtyup");
                if(baseQty == null) {
                    baseQty = entry.get("baseqty");
                }

                // Example: an entry without "receivebaseqtyup" but with "baseqty" 40 gets a limit
                // of 40.
                info.setCoreBaseQtyUp((BigDecimal) baseQty);
                // A repeated key overwrites the earlier entry.
                String key = id + "_" + entryId;
                coreBillInfoMap.put(key, info);
            }
        }
    }

    /**
     * SZJK-PRE-0085--暂估应付单关联核心单据超付控制
     * SZJK-PRE-0086--暂估应付单关联核心单据基本数量超收控制
     * */
    private void initValidataLevel() {
        // Reads both control records by number. The loop only ever sets a flag to true, so a
        // disabled or missing record leaves that flag unchanged.
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol"
                , "number,enable"
                , new QFilter[] {new QFilter("number", "in", new String[] {"SZJK-PRE-0085", "SZJK-PRE-0086"})});
        for(DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if("SZJK-PRE-0085".equals(number)) {
                if(ctrl.getBoolean("enable")) {
                    isValidataAmt = true;
                }
                // A record matched as the amount control is not tested against the quantity
                // control number.
                continue;
            }
            if("SZJK-PRE-0086".equals(number)) {
                if(ctrl.getBoolean("enable")) {
                    isValidataQty = true;
                }
            }
        }
    }

    /**
     * 初始化公差档案模式情况
     * */
    private void  initToleranceScheme() {
        // Each flag is true when no tolerance scheme exists for this bill type, source type and
        // field pair. Contracts compare against "baseqty" and the other three against
        // "receivebaseqtyup". doValidate uses the flags to choose between a plain upper-limit
        // comparison and the tolerance list.
        noOrderQtyTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "pm_purorderbill","e_baseunitqty", "receivebaseqtyup");
        noConQtyTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "conm_purcontract","e_baseunitqty", "baseqty");
        noScpoQtyTol=  !ToleranceHepler.haveToleranceScheme("ap_busbill", "sctm_scpo","e_baseunitqty", "receivebaseqtyup");
        noPmomQtyTol=  !ToleranceHepler.haveToleranceScheme("ap_busbill", "pm_om_purorderbill","e_baseunitqty", "receivebaseqtyup");
    }
}
