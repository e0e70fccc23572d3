/*
 * Holds one string, aa, which can only be set.
 */
package kd.fi.ap.business.tolerance;

/**
 * 容差校验服务的入参（反射构造测试用）
 */
public class VoTest {
    private String aa;

    public void setAa(String aa) {
        this.aa = aa;
    }
}
