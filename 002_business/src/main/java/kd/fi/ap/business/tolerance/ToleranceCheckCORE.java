/*
 * Check service for the CORE mark. Its VoTest constructor is what the factory needs, and display
 * does nothing.
 */
package kd.fi.ap.business.tolerance;

public class ToleranceCheckCORE extends AbstractToleranceCheck {
    public ToleranceCheckCORE(VoTest vtest){

    }
    @Override
    public void display(){
    }
}
