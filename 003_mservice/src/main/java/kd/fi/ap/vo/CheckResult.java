/*
 * Holds a pass flag and a message, both fixed once in the constructor.
 */
package kd.fi.ap.vo;

/**
 * 校验结果
 */
public class CheckResult {
    private final boolean ispass;
    private final String message;

    public CheckResult(boolean ispass, String message) {
        this.ispass = ispass;
        this.message = message;
    }

    public boolean isIspass() {
        return ispass;
    }

    public String getMessage() {
        return message;
    }
}
