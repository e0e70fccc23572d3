/*
 * Checks, inside one required transaction, that the amounts a downstream bill wants to process
 * against source bill entries would not push any entry over its limit. validate parses a JSON
 * array of parameters and indexes the requested amount by source entry id. It then loads the
 * source bills with the fields getSelectors lists for the source type, and validateBill compares
 * locked amount plus requested amount with each entry's cap. Any exception is logged, the
 * transaction is marked for rollback and an exception result is returned.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.DisposeValidateParam;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.vo.Result;

/**
 * 下游处理资源时做校验调整
 */
public class DisposeValidateApi {
    private static final Log logger = LogFactory.getLog(DisposeValidateApi.class);

    public Result validate(String paramJson) {
        // The handle is closed by try-with-resources; the markRollback in the catch is the only
        // path that asks for a rollback.
        try (TXHandle tx = TX.required("validateApi")){
            try {
                logger.info("DisposeValidateApi.validate param:" + paramJson);
                // fastjson maps each array element onto DisposeValidateParam; malformed JSON
                // throws and ends in the catch below.
                List<DisposeValidateParam> params = JSON.parseArray(paramJson, DisposeValidateParam.class);
                // The source type comes from the first parameter only, so all parameters are
                // expected to share it. An empty array makes get(0) throw, which also ends in the
                // catch.
                String sourceType = params.get(0).getSourceType();

                // Keyed by source entry id: if two parameters name the same entry, the later
                // amount replaces the earlier one instead of adding to it.
                Map<Long, DisposerInfo> billMap = new HashMap<>(8);
                Set<Long> sourceIdSet = new HashSet<>(params.size());
                for (DisposeValidateParam param : params) {
                    Long sourceEntryId = param.getSourceEntryId();
                    Long sourceId = param.getSourceId();
                    BigDecimal disposeAmt = param.getEntryRefundAmt();
                    // getEntryRefundAmt supplies the amount to add on top of what the entry
                    // already has locked.
                    billMap.put(sourceEntryId, new DisposerInfo(sourceId, disposeAmt));
                    sourceIdSet.add(sourceId);
                }

                // One load fetches every referenced source bill; entries are matched to requests
                // later by id.
                DynamicObject[] bills =
                        BusinessDataServiceHelper.load(sourceType, String.join(",", getSelectors(sourceType)),
                                new QFilter[]{new QFilter("id", "in", sourceIdSet.toArray())});
                boolean validateResult = validateBill(billMap, bills, sourceType);
                logger.info("DisposeValidateApi.validate result:sourceType:" + sourceType + "---validateResult");
                // A single over-limit entry fails the whole request with code 999.
                if (!validateResult) {
                    return Result.fail("999", ResManager.loadKDString("付款申请单.单据体.已付款金额需≤付款申请单.单据体.核准金额，请检查后操作。", "DisposeValidateApi_0", "fi-ap-mservice", new Object[0]));
                } else {
                    return Result.success();
                }
            } catch (Exception e) {
                logger.error(e);
                // Rolling back undoes whatever was done in this transaction scope when parsing,
                // loading or checking fails.
                tx.markRollback();
                return Result.ex(e);
            }
        }
    }

    /**
     * Returns false as soon as one requested entry would go over its cap, and true otherwise.
     * Entries of loaded bills that were not requested are skipped, and a source type with no case
     * here always passes.
     */
    private boolean validateBill(Map<Long, DisposerInfo> billMap, DynamicObject[] bills, String sourceType) {
        switch (sourceType) {
            case "ap_payapply":
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        Long entryId = entry.getLong("id");
                        DisposerInfo disposerInfo = billMap.get(entryId);
                        if (disposerInfo != null) {
                            BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                            // Example: lockedamt 80 plus a request of 30 gives 110, which exceeds
                            // an e_approvedamt of 100, so the check fails. A request of 20 gives
                            // exactly 100 and passes.
                            BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                            if (expectAmt.compareTo(entry.getBigDecimal("e_approvedamt")) > 0) {
                                return false;
                            }
                        }
                    }
                }
                break;
            case "ar_finarbill":
                for (DynamicObject bill : bills) {
                    Long orgId = bill.getLong("org.id");
                    // The org's settle parameter picks the entry set. Value 1 checks entry against
                    // e_recamount; any other value checks the plan entries against planpricetax.
                    if (ArApHelper.getArSettleParam(orgId) == 1) {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("e_lockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("e_recamount")) > 0) {
                                    return false;
                                }
                            }
                        }
                    } else {
                        // Plan entries compare planlockedamt plus the request with planpricetax;
                        // for example, 500 locked plus 100 requested against a plan of 550 fails.
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("planpricetax")) > 0) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
            case "ap_finapbill":
                for (DynamicObject bill : bills) {
                    Long orgId = bill.getLong("org.id");
                    // As for receivables, a settle parameter of 1 uses detailentry with
                    // e_pricetaxtotal as the cap; otherwise the plan entries and planpricetax are
                    // used.
                    if (ArApHelper.getApSettleParam(orgId) == 1) {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("e_pricetaxtotal")) > 0) {
                                    return false;
                                }
                            }
                        }
                    } else {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("planentity");
                        for (DynamicObject entry : entries) {
                            Long entryId = entry.getLong("id");
                            DisposerInfo disposerInfo = billMap.get(entryId);
                            if (disposerInfo != null) {
                                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                                BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                                if (expectAmt.compareTo(entry.getBigDecimal("planpricetax")) > 0) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Reached when no entry failed, including when no loaded entry matched any request.
        return true;
    }

    /**
     * Lists exactly the fields validateBill reads for each source type. It includes org.id where
     * the settle parameter decides which entries apply, and an unknown type yields an empty list.
     */
    private List<String> getSelectors(String sourceType) {
        List<String> selectors = new ArrayList<>(4);
        switch (sourceType) {
            case "ap_payapply":
                selectors.add("id");
                selectors.add("entry.id");
                selectors.add("entry.e_approvedamt");
                selectors.add("entry.lockedamt");
                break;
            case "ar_finarbill":
            selectors.add("id");
            selectors.add("org.id");
            selectors.add("entry.e_recamount");
            selectors.add("entry.e_lockedamt");
            selectors.add("planentity.planpricetax");
            selectors.add("planentity.planlockedamt");
                break;
            case "ap_finapbill":
            selectors.add("id");
            selectors.add("org.id");
            selectors.add("detailentry.e_pricetaxtotal");
            selectors.add("detailentry.lockedamt");
            selectors.add("planentity.planpricetax");
            selectors.add("planentity.planlockedamt");
                break;
        }
        return selectors;
    }

    /**
     * Pairs a source bill id with the amount requested for one of its entries.
     */
    private static class DisposerInfo {
        private Long sourceId;
        private BigDecimal disposeAmt;

        public DisposerInfo(Long sourceId, BigDecimal disposeAmt) {
            this.sourceId = sourceId;
            this.disposeAmt = disposeAmt;
        }

        public Long getSourceId() {
            return sourceId;
        }

        public void setSourceId(Long sourceId) {
            this.sourceId = sourceId;
        }

        public BigDecimal getDisposeAmt() {
            return disposeAmt;
        }

        public void setDisposeAmt(BigDecimal disposeAmt) {
            this.disposeAmt = disposeAmt;
        }
    }
}
