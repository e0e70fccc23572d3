// Stand-in for the AR/AP common module: one amount check (source field against the sum of target fields) of the submit amount validator
package kd.fi.arapcommon.validator.amount;

public class ValidateAndCorrectParam {
    private String srcKey;
    private String[] tarKeys;
    private AmountValidator validateStrategy;
    private String validateInfo;
    private boolean correctFlag;

    public static ValidateAndCorrectParam New() {
        return new ValidateAndCorrectParam();
    }

    public String getSrcKey() {
        return srcKey;
    }

    public ValidateAndCorrectParam setSrcKey(String srcKey) {
        this.srcKey = srcKey;
        return this;
    }

    /** the fields whose sum the source must equal; none means the source must be 0 */
    public String[] getTarKeys() {
        return tarKeys == null ? new String[0] : tarKeys;
    }

    public ValidateAndCorrectParam setTarKeys(String[] tarKeys) {
        this.tarKeys = tarKeys;
        return this;
    }

    public AmountValidator getValidateStrategy() {
        return validateStrategy;
    }

    public ValidateAndCorrectParam setValidateStrategy(AmountValidator validateStrategy) {
        this.validateStrategy = validateStrategy;
        return this;
    }

    public String getValidateInfo() {
        return validateInfo;
    }

    public ValidateAndCorrectParam setValidateInfo(String validateInfo) {
        this.validateInfo = validateInfo;
        return this;
    }

    /** a header total that differs from its rows is corrected to their sum instead of refused */
    public boolean isCorrectFlag() {
        return correctFlag;
    }

    public ValidateAndCorrectParam setCorrectFlag(boolean correctFlag) {
        this.correctFlag = correctFlag;
        return this;
    }
}
