/*
 * Configures the shared submit amount validation for payment-application bills by returning
 * parameter lists rather than checking anything itself. Row-level rules cover the paid, locked,
 * applied and approved amounts of the entry collection. Sum rules tie each header amount to the
 * total of its row counterpart with the correct flag set, and no whole-bill rules are given. The
 * map keys must match the single entry key from entryKeys.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

public class ApplyPaySubmitAmountValidator extends AbstractBillSubmitAmountValidator {
    /**
     * Only the entry collection is named; this key string must equal the map keys used by the two
     * builder methods below.
     */
    protected List<String> entryKeys() {
        List<String> entryKeys = new ArrayList<>(2);
        entryKeys.add("entry");
        return entryKeys;
    }

    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>(16);
        List<ValidateAndCorrectParam> entryParams = new ArrayList<>(10);
        entryParamMap.put("entry", entryParams);
        // These two params set only a source key and a message, with no target keys or strategy;
        // their messages require paid and locked amounts of zero.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_paidamt").setValidateInfo(ResManager.loadKDString("分录已付款金额应等于0，请检查。", "ApplyPaySubmitValidator_3", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("lockedamt").setValidateInfo(ResManager.loadKDString("请确认分录的“已锁定金额”是否等于0。", "ApplyPaySubmitValidator_4", "fi-ap-opplugin", new Object[0])));
        // The bill-currency amount is the source and its settlement-currency amount the target,
        // checked with the NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO strategy; the messages say the
        // settlement value must not be zero.
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_applyamount").setTarKeys(new String[]{"e_appseleamount"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("申请金额折结算币别不应等于0，请检查。", "ApplyPaySubmitValidator_9", "fi-ap-opplugin", new Object[0])));
        entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_approvedamt").setTarKeys(new String[]{"e_approvedseleamt"}).setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance()).setValidateInfo(ResManager.loadKDString("“核准金额折结算币别”不应等于0，请检查。", "ApplyPaySubmitValidator_10", "fi-ap-opplugin", new Object[0])));
        return entryParamMap;
    }

    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>(16);
        List<ValidateAndCorrectParam> params = new ArrayList<>(10);
        paramMap.put("entry", params);
        // Each param pairs a header field (source) with the row field (target) whose total over
        // the entry rows the message says it must equal; setCorrectFlag(true) is passed on all
        // four.
        params.add(ValidateAndCorrectParam.New().setSrcKey("applyamount").setTarKeys(new String[]{"e_applyamount"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头的“申请金额”与分录的“申请金额”总和不相等，请检查。", "ApplyPaySubmitValidator_5", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("appseleamount").setTarKeys(new String[]{"e_appseleamount"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头的“申请金额折结算币别”与分录的“申请金额折结算币别”总和不相等，请检查。", "ApplyPaySubmitValidator_6", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("approvalamount").setTarKeys(new String[]{"e_approvedamt"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头的“核准金额与”分录的“核准金额”总和不相等，请检查。", "ApplyPaySubmitValidator_7", "fi-ar-opplugin", new Object[0])));
        params.add(ValidateAndCorrectParam.New().setSrcKey("aprseleamount").setTarKeys(new String[]{"e_approvedseleamt"}).setCorrectFlag(true).setValidateInfo(ResManager.loadKDString("表头的“核准金额折结算币别”与分录的“核准金额折结算币别”总和不相等，请检查。", "ApplyPaySubmitValidator_8", "fi-ar-opplugin", new Object[0])));
        return paramMap;
    }

    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
        // Empty list: no total-level amounts are validated.
        List<ValidateAndCorrectParam> params = new ArrayList<>(0);
        return params;
    }

    /**
     * Static and rebuilt on each call, so each caller gets its own list. Beyond the keys in this
     * class's params it includes e_payamount, which ApplyPaySubmit4RedRowValidator reads.
     */
    public static List<String> getRequiredFields() {
        List<String> lst = new LinkedList<>();
        lst.add("e_approvedamt");
        lst.add("e_applyamount");
        lst.add("e_approvedseleamt");
        lst.add("e_appseleamount");
        lst.add("e_applyamount");
        lst.add("e_payamount");
        lst.add("e_paidamt");
        lst.add("lockedamt");
        lst.add("applyamount");
        lst.add("appseleamount");
        lst.add("approvalamount");
        lst.add("aprseleamount");
        return lst;
    }
}
