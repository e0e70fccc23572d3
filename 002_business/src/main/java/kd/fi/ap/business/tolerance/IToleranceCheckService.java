package kd.fi.ap.business.tolerance;

/**
 * ToleranceCheckFactory creates implementations by reflection, so each needs a public VoTest
 * constructor.
 */
public interface IToleranceCheckService {
    void display();
    void common();
}
