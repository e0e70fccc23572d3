/*
 * Check service for the SELF mark. Its VoTest constructor is what the factory needs, and display
 * does nothing.
 */
package kd.fi.ap.business.tolerance;

public class ToleranceCheckSELF extends AbstractToleranceCheck {

    public ToleranceCheckSELF(VoTest vtest){

    }
    @Override
    public void display(){
    }
}
