/*
 * Check service for the BOTP mark. Its VoTest constructor is what the factory needs, and display
 * does nothing.
 */
package kd.fi.ap.business.tolerance;

public class ToleranceCheckBOTP extends AbstractToleranceCheck {

    public ToleranceCheckBOTP(VoTest vtest){

    }
    @Override
    public void display(){
    }
}
