/*
 * Builds BOTP and CORE check services through the reflective factory, passing both the same
 * VoTest, then calls display on each and common on the BOTP service only.
 */
package kd.fi.ap.business.tolerance;

public class Client {
    public static void main(String[] args) {
        VoTest voTest = new VoTest();
        voTest.setAa("");
        // 关于类反射生成对象的测试
        IToleranceCheckService toleranceCheckBOTP = ToleranceCheckFactory.createCheckService("BOTP",voTest);
        IToleranceCheckService toleranceCheckCORE = ToleranceCheckFactory.createCheckService("CORE",voTest);
        toleranceCheckBOTP.display();
        toleranceCheckCORE.display();
        toleranceCheckBOTP.common();
    }
}
