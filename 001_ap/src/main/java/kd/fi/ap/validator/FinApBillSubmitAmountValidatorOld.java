/*
 * Checks bills whose status equals the saved value, making sure that nothing has yet been
 * verified, settled or locked on them and that their amounts agree row by row and in total. The
 * validate method takes each bill through three stages in a fixed order: the detail entries, then
 * the plan rows, then the header fields. It stops at the first failed rule, so each bill gets at
 * most one error. Row errors go through a private overload that puts the row's entity name and seq
 * in front of the text, while total errors use the inherited message call. getRequiredFields lists
 * the field names these checks read, including the seq fields the row messages need.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * Both check helpers are public and count a value that ObjectUtils.isEmpty reports as empty as a
 * match rather than a failure. Only BigDecimal.compareTo decides the other cases, so differences
 * of scale never raise an error.
 */
@Deprecated
public class FinApBillSubmitAmountValidatorOld extends AbstractValidator {

    @Override
    public void validate() {
        // Each bill is checked on its own, and an error on one bill does not stop the checks on
        // the others.
        ExtendedDataEntity[] datas = this.getDataEntities();
        // 每张单据只报第一个错误，报错后直接校验下一张单据
        nextBill:
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // Bills in any other status are skipped with no message at all.
            if (BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                // Header values are read once and reused by three stages: the entry totals, the
                // plan totals and the final header chain. pricetaxtotal is held as recamount, the
                // payable total that most of the comparisons below are measured against.
                BigDecimal amount = bill.getBigDecimal("amount");
                BigDecimal tax = bill.getBigDecimal("tax");
                BigDecimal recamount = bill.getBigDecimal("pricetaxtotal");
                BigDecimal unsettleamount = bill.getBigDecimal("unsettleamount");
                BigDecimal unverifyamount = bill.getBigDecimal("unverifyamount");
                BigDecimal localamt = bill.getBigDecimal("amountbase");
                BigDecimal reclocalamt = bill.getBigDecimal("pricetaxtotalbase");
                BigDecimal unsettlelocalamt = bill.getBigDecimal("unsettleamountbase");
                // 调整金额和税额
                BigDecimal adjustamount = bill.getBigDecimal("adjustamount");
                BigDecimal adjustlocalamt = bill.getBigDecimal("adjustlocalamt");
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
                // An empty entry collection skips every row check and every row-total check, and
                // control falls through to the plan rows.
                if (!ObjectUtils.isEmpty(entrys)) {
                    BigDecimal amountSum = BigDecimal.ZERO;// 金额总额
                    BigDecimal recamountSum = BigDecimal.ZERO;// 应付金额总额
                    BigDecimal unsettleamtSum = BigDecimal.ZERO;// 未结算金额总额
                    BigDecimal localamtSum = BigDecimal.ZERO;// 金额本位币总额
                    BigDecimal reclocalamtSum = BigDecimal.ZERO;// 应付金额本位币总额
                    BigDecimal unsettlelocalamtSum = BigDecimal.ZERO;// 未结算金额本位币总额
                    BigDecimal taxSum = BigDecimal.ZERO;
                    BigDecimal adjustamountSum = BigDecimal.ZERO;
                    BigDecimal adjustlocalamtSum = BigDecimal.ZERO;
                    // Each row's values are added to the running sums before that row's own checks
                    // run. This cannot leak a bad row into the totals, because any failed check
                    // leaves the bill, so the sums are only compared once every row has passed.
                    for (DynamicObject entry : entrys) {
                        BigDecimal e_unverifyamt = entry.getBigDecimal("e_unverifyamount");// 未核销金额
                        BigDecimal e_unverifyqty = entry.getBigDecimal("unverifyquantity");// 未核销数量
                        BigDecimal e_unsettleamt = entry.getBigDecimal("unsettleamt");// 未结算金额
                        // 未锁定（未请款）金额
                        BigDecimal e_unlockamt = entry.getBigDecimal("unlockamt");
                        BigDecimal e_quantity = entry.getBigDecimal("quantity");// 数量

                        BigDecimal e_amount = entry.getBigDecimal("e_amount");// 金额
                        BigDecimal e_tax = entry.getBigDecimal("e_tax");// 税额
                        BigDecimal e_recamount = entry.getBigDecimal("e_pricetaxtotal");// 应付金额
                        BigDecimal e_verifiedamt = entry.getBigDecimal("verifyamount");// 已核销金额
                        BigDecimal e_verifiedqty = entry.getBigDecimal("verifyquantity");// 已核销数量
                        BigDecimal e_settledamt = entry.getBigDecimal("settledamt");// 已结算金额
                        BigDecimal e_lockedamt = entry.getBigDecimal("lockedamt");// 已锁定（请款）金额
                        BigDecimal e_unsettlelocalamt = entry.getBigDecimal("unsettleamtbase");// 未结算金额（本位币）
                        BigDecimal e_settledlocalamt = entry.getBigDecimal("settledamtbase");// 已结算金额（本位币）
                        BigDecimal e_reclocalamt = entry.getBigDecimal("e_pricetaxtotalbase");// 应付金额（本位币）
                        BigDecimal e_localamt = entry.getBigDecimal("e_amountbase");// 金额（本位币）
                        // 调整金额和税额
                        BigDecimal e_adjustamount = entry.getBigDecimal("e_adjustamount");// 调整金额和税额
                        BigDecimal e_adjustlocalamt = entry.getBigDecimal("e_adjustlocalamt");// 调整金额和税额（本位币）
                        // 合计
                        amountSum = amountSum.add(e_amount);// 金额
                        recamountSum = recamountSum.add(e_recamount);// 应付金额
                        unsettleamtSum = unsettleamtSum.add(e_unsettleamt);// 未结算金额
                        localamtSum = localamtSum.add(e_localamt);// 金额本位币
                        reclocalamtSum = reclocalamtSum.add(e_reclocalamt);// 应付金额本位币
                        unsettlelocalamtSum = unsettlelocalamtSum.add(e_unsettlelocalamt);// 未结算金额本位币
                        taxSum = taxSum.add(e_tax);// 税额
                        // 合计调整金额和税额
                        adjustamountSum = adjustamountSum.add(e_adjustamount);
                        adjustlocalamtSum = adjustlocalamtSum.add(e_adjustlocalamt);

                        // When istanspay is true, both verify checks on this row are skipped, so
                        // the unverified amount and quantity may differ from the amount and
                        // quantity. The settle, lock and sum checks below still apply.
                        if (!bill.getBoolean("istanspay") && !this.checkAmountEquals(e_unverifyamt, e_amount)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("未核销金额与金额不相等,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_0", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        if (!bill.getBoolean("istanspay") && !this.checkAmountEquals(e_unverifyqty, e_quantity)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("未核销数量与数量不相等,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_1", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        // For each row, the open settle amount and the open unlock amount must
                        // both equal the full payable amount of the row.
                        if (!this.checkAmountEquals(e_unsettleamt, e_recamount)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("未结算金额与应付金额不相等,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_2", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        // This check is against the payable amount, not the unsettled amount. For
                        // example, a row with payable 113, unsettleamt 113 and unlockamt 100
                        // passes the check above but fails here with message _3.
                        if (!this.checkAmountEquals(e_unlockamt, e_recamount)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("未锁定金额与应付金额不相等,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_3", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        // The same open-equals-payable rule, repeated in local currency for the
                        // settle side only.
                        if (!this.checkAmountEquals(e_unsettlelocalamt, e_reclocalamt)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString(
                                    "未结算金额(本位币)与应付金额(本位币)不相等,请检查!", "FinApBillSubmitAmountValidatorOld_4",
                                    "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        // e_amount 100 plus e_tax 13 plus e_adjustamount 0 gives 113, which must
                        // match e_pricetaxtotal. With an adjustment of -0.50 the row needs a
                        // payable amount of 112.50. No local-currency form of this sum is checked
                        // per row.
                        if (!this.checkAmountEquals(e_amount.add(e_tax).add(e_adjustamount), e_recamount)) {
                            // The message names the adjustment only when the adjustment is not
                            // zero, so a row without one gets the simpler text.
                            if (BigDecimal.ZERO.compareTo(e_adjustamount) == 0) {
                                this.addErrorMessage(data, entry, ResManager.loadKDString("金额与税额相加不等于应付金额,请检查!",
                                        "FinApBillSubmitAmountValidatorOld_5", "fi-ap-opplugin", new Object[0]));
                            } else {
                                this.addErrorMessage(data, entry, ResManager.loadKDString("金额与税额、调整金额相加不等于应付金额,请检查!",
                                        "FinApBillSubmitAmountValidatorOld_6", "fi-ap-opplugin", new Object[0]));
                            }
                            continue nextBill;
                        }
                        // The done-side values must all be zero: the verified amount and quantity,
                        // the settled amount in both currencies, and the locked amount. Unlike the
                        // verify checks above, these verified checks do not look at istanspay.
                        if (!this.checkAmountEqualsZero(e_verifiedamt)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("已核销金额应等于0,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_7", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        if (!this.checkAmountEqualsZero(e_verifiedqty)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("已核销数量应等于0,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_8", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        if (!this.checkAmountEqualsZero(e_settledamt)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("已结算金额应等于0,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_9", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        if (!this.checkAmountEqualsZero(e_lockedamt)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("已锁定金额应等于0,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_10", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        if (!this.checkAmountEqualsZero(e_settledlocalamt)) {
                            this.addErrorMessage(data, entry, ResManager.loadKDString("已结算金额(本位币)应等于0,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_11", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                    }
                    // This point is reached only when every row has passed. Each plain continue
                    // here acts on the outer bill loop, because the row loop has already ended. So
                    // the first header-versus-total mismatch ends all checks for this bill,
                    // including the plan and header stages. For example, a header amount of 300
                    // against rows of 100 and 150 (sum 250) gives message _12.
                    if (!this.checkAmountEquals(amount, amountSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头金额与分录金额总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_12", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(recamount, recamountSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头应付金额与分录应付金额总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_13", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(unsettleamount, unsettleamtSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头未结算金额与分录未结算金额总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_14", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(localamt, localamtSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头金额折本币与分录金额折本币总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_15", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(reclocalamt, reclocalamtSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString(
                                "表头应付金额折本币与分录应付金额折本币总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_16", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(unsettlelocalamt, unsettlelocalamtSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString(
                                "表头未结算金额折本币与分录未结算金额折本币总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_17", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(tax, taxSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头税额与分录税额总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_18", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    // The adjustment totals are compared last, so a bill with several mismatched
                    // totals reports the earlier field in this sequence.
                    if (!this.checkAmountEquals(adjustamount, adjustamountSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头调整金额与分录调整金额总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_19", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(adjustlocalamt, adjustlocalamtSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString(
                                "表头调整金额折本币与分录调整金额折本币总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_20", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                }
                // 校验计划行
                DynamicObjectCollection planentitys = bill.getDynamicObjectCollection("planentity");
                // Plan rows are checked whether or not the bill has detail entries. An empty plan
                // collection skips straight to the header stage.
                if (!ObjectUtils.isEmpty(planentitys)) {
                    BigDecimal planpricetaxSum = BigDecimal.ZERO;// 计划行金额税额合计
                    BigDecimal planpricetaxlocSum = BigDecimal.ZERO;// 计划行金额税额（本位币）合计
                    BigDecimal unplanlockamtSum = BigDecimal.ZERO;// 计划行未锁定金额合计
                    BigDecimal unplansettleamtSum = BigDecimal.ZERO;// 计划行未结算金额合计
                    // Each plan row must be untouched: its settled and locked amounts must be
                    // zero, and both of its open amounts must equal its planpricetax. As with the
                    // entries, sums are added before the checks, and a failure leaves the bill.
                    for (DynamicObject plan : planentitys) {
                        BigDecimal plansettledamt = plan.getBigDecimal("plansettledamt");
                        BigDecimal unplansettleamt = plan.getBigDecimal("unplansettleamt");
                        BigDecimal planlockedamt = plan.getBigDecimal("planlockedamt");
                        BigDecimal unplanlockamt = plan.getBigDecimal("unplanlockamt");
                        BigDecimal planpricetax = plan.getBigDecimal("planpricetax");
                        BigDecimal planpricetaxloc = plan.getBigDecimal("planpricetaxloc");
                        planpricetaxSum = planpricetaxSum.add(planpricetax);
                        planpricetaxlocSum = planpricetaxlocSum.add(planpricetaxloc);
                        unplansettleamtSum = unplansettleamtSum.add(unplansettleamt);
                        unplanlockamtSum = unplanlockamtSum.add(unplanlockamt);
                        if (!this.checkAmountEqualsZero(plansettledamt)) {
                            this.addErrorMessage(data, plan, ResManager.loadKDString("计划行已结算金额应等于0,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_21", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        if (!this.checkAmountEqualsZero(planlockedamt)) {
                            this.addErrorMessage(data, plan, ResManager.loadKDString("计划行已锁定金额应等于0,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_22", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        // The open amounts are compared in original currency only; planpricetaxloc
                        // is used solely in the local total below.
                        if (!this.checkAmountEquals(unplanlockamt, planpricetax)) {
                            this.addErrorMessage(data, plan, ResManager.loadKDString("计划行未锁定金额与计划行应付金额不相等,请检查!",
                                    "FinApBillSubmitAmountValidatorOld_23", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                        if (!this.checkAmountEquals(unplansettleamt, planpricetax)) {
                            this.addErrorMessage(data, plan,
                                    ResManager.loadKDString("计划行未结算金额与计划行应付金额不相等,请检查!",
                                            "FinApBillSubmitAmountValidatorOld_24", "fi-ap-opplugin", new Object[0]));
                            continue nextBill;
                        }
                    }
                    // The plan totals must add back to the header payable amount. A header of 113
                    // with plan rows of 60 and 53 passes, while 60 and 50 gives message _25. The
                    // local total is compared with the header local payable amount, and the unlock
                    // and unsettle totals with the original-currency payable amount.
                    if (!this.checkAmountEquals(recamount, planpricetaxSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头应付金额与计划行应付金额总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_25", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(reclocalamt, planpricetaxlocSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString(
                                "表头应付金额(本位币)与计划行应付金额(本位币)总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_26", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(recamount, unplanlockamtSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头应付金额与计划行未锁定金额总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_27", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    if (!this.checkAmountEquals(recamount, unplansettleamtSum)) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头应付金额与计划行未结算金额总和不相等,请检查!",
                                "FinApBillSubmitAmountValidatorOld_28", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                }
                // 校验表头
                if (!this.checkAmountEquals(unsettleamount, recamount)) {
                    this.addErrorMessage(data, ResManager.loadKDString("表头未结算金额与表头应付金额不相等,请检查!",
                            "FinApBillSubmitAmountValidatorOld_29", "fi-ap-opplugin", new Object[0]));
                } else if (!bill.getBoolean("istanspay") && !this.checkAmountEquals(unverifyamount, amount)) {
                    this.addErrorMessage(data, ResManager.loadKDString("表头未核销金额与表头金额不相等,请检查!",
                            "FinApBillSubmitAmountValidatorOld_30", "fi-ap-opplugin", new Object[0]));
                } else if (!this.checkAmountEquals(unsettlelocalamt, reclocalamt)) {
                    this.addErrorMessage(data, ResManager.loadKDString(
                            "表头未结算金额(本位币)与表头应付金额(本位币)不相等,请检查!",
                            "FinApBillSubmitAmountValidatorOld_31", "fi-ap-opplugin", new Object[0]));
                } else if (!this.checkAmountEquals(amount.add(tax).add(adjustamount), recamount)) {
                    if (BigDecimal.ZERO.compareTo(adjustamount) == 0) {
                        this.addErrorMessage(data, ResManager.loadKDString("表头金额与税额相加不等于表头应付金额,请检查!",
                                "FinApBillSubmitAmountValidatorOld_32", "fi-ap-opplugin", new Object[0]));
                    } else {
                        this.addErrorMessage(data, ResManager.loadKDString("表头金额与税额、调整金额相加不等于表头应付金额,请检查!",
                                "FinApBillSubmitAmountValidatorOld_33", "fi-ap-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 构建错误提示信息，需要返回错误行信息，展示在错误提示的开头
     * 
     * @param dataEntity 需要校验的数据实体
     * @param row 错误所在数据实体具体行
     * @param content 错误具体内容
     */
    private void addErrorMessage(final ExtendedDataEntity dataEntity, final DynamicObject row, final String content) {
        // The row's entity type name and its seq fill the first two slots of the resource pattern,
        // and content fills the third. The seq must therefore be loaded, and getRequiredFields
        // adds detailentry.seq and planentity.seq for this reason.
        String displayName = row.getDataEntityType().getDisplayName().getLocaleValue();// 业务对象名称
        Object seq = row.get("seq");// 错误分录行序号
        String message = String.format(ResManager.loadKDString("%1$s第%2$s行,%3$s",
                "FinApBillSubmitAmountValidatorOld_34", "fi-ap-opplugin", new Object[0]), displayName, seq, content);
        // 从其父类继承的方法
        super.addErrorMessage(dataEntity, message);
    }

    /**
     * Returns true when either side is empty, so a missing value never fails a comparison.
     * Otherwise compareTo decides, and it ignores scale: 12.50 and 12.5 count as equal, whereas
     * BigDecimal.equals would treat them as different.
     */
    public boolean checkAmountEquals(BigDecimal amount1, BigDecimal amount2) {
        if (ObjectUtils.isEmpty(amount1) || ObjectUtils.isEmpty(amount2)) {
            return true;
        }
        return amount1.compareTo(amount2) == 0;
    }

    /**
     * Follows the same empty-means-pass rule. Otherwise 0.00 and 0 both count as zero, and any
     * nonzero value, positive or negative, fails.
     */
    public boolean checkAmountEqualsZero(BigDecimal amount1) {
        if (ObjectUtils.isEmpty(amount1)) {
            return true;
        }
        return amount1.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 获取校验必需字段
     */
    public static List<String> getRequiredFields() {
        // A new list is built on each call and filled in a fixed order: header, detail, local
        // currency, adjustment and plan fields. Changes a caller makes to one result therefore do
        // not carry over to the next call.
        List<String> lst = new LinkedList<>();
        lst.add("istanspay");
        // 单据状态
        lst.add("billstatus");
        // 表头
        lst.add("amount");
        lst.add("pricetaxtotal");
        lst.add("tax");
        lst.add("unsettleamount");
        lst.add("amountbase");
        lst.add("pricetaxtotalbase");
        lst.add("unsettleamountbase");
        // 表头未核销金额
        lst.add("unverifyamount");
        lst.add("adjustamount");
        lst.add("adjustlocalamt");

        // 分录
        lst.add("e_unverifyamount");// 未核销金额
        lst.add("unverifyquantity");// 未核销数量
        lst.add("unsettleamt");// 未结算金额
        lst.add("unlockamt");// 未锁定（未请款）金额
        lst.add("quantity");// 数量
        lst.add("e_amount");// 金额
        lst.add("e_tax");// 税额
        lst.add("e_pricetaxtotal");// 应付金额
        lst.add("verifyamount");// 已核销金额
        lst.add("verifyquantity");// 已核销数量
        lst.add("settledamt");// 已结算金额
        lst.add("lockedamt");// 已锁定（请款）金额
        // 本位币
        lst.add("unsettleamtbase");// 未结算金额（本位币）
        lst.add("settledamtbase");// 已结算金额（本位币）
        lst.add("e_pricetaxtotalbase");// 应付金额（本位币）
        lst.add("settledamt");// 已结算金额
        lst.add("e_amountbase");// 金额（本位币）
        // 调整金额及税额
        lst.add("e_adjustamount");// 调整金额和税额
        lst.add("e_adjustlocalamt");// 调整金额和税额（本位币）

        // 计划行
        lst.add("unplansettleamt");// 未结算金额
        lst.add("plansettledamt");// 已结算金额
        lst.add("planlockedamt");// 已锁定金额
        lst.add("unplanlockamt");// 未锁定金额
        lst.add("planpricetax");// 金额（原币）
        lst.add("planpricetaxloc");// 金额（本位币）

        // 错误提示seq
        lst.add("detailentry.seq");
        lst.add("planentity.seq");
        return lst;
    }
}
